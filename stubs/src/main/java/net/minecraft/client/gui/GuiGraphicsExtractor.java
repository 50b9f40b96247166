// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen draws (texts, fills, sprites) for the console.
package net.minecraft.client.gui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();

    /** What was drawn, one line a draw call, in order. */
    public List<String> drawn() {
        return drawn;
    }

    /**
     * This stub records x as given, whereas the game centres the text by shifting x left by half
     * its width.
     */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence line, int x, int y, int color) {
        drawn.add(String.format("text \"%s\"%s at (%d, %d)", line.text(),
                line.style() == null ? "" : " " + line.style().name().toLowerCase(), x, y));
    }

    /**
     * The colour argument is dropped from the record; only the text, its style and its position
     * appear.
     */
    public void text(Font font, Component text, int x, int y, int color) {
        var style = text instanceof MutableComponent mutable ? mutable.style() : null;
        centeredText(font, new FormattedCharSequence(text.getString(), style), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill (%d, %d)-(%d, %d) colour %08X", x1, y1, x2, y2, color));
    }

    public void blitSprite(RenderPipelines.Pipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, 0xFFFFFFFF);
    }

    public void blitSprite(RenderPipelines.Pipeline pipeline, Identifier sprite, int x, int y, int width, int height, int tint) {
        String resource = "assets/" + sprite.namespace() + "/textures/gui/sprites/" + sprite.path() + ".png";
        boolean exists = GuiGraphicsExtractor.class.getClassLoader().getResource(resource) != null;
        drawn.add(String.format("sprite %s at (%d, %d) %dx%d tint %08X - %s", sprite, x, y, width, height, tint,
                exists ? "found" : "MISSING " + resource));
    }

    /** A texture read from a file, such as a world's icon. */
    public void blitFile(@Nullable Path file, int x, int y, int width, int height) {
        drawn.add(String.format("icon %s at (%d, %d) %dx%d", file == null ? "none"
                : file + (Files.isRegularFile(file) ? " - found" : " - missing"), x, y, width, height));
    }
}
