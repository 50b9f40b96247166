// Stand-in for Minecraft's Screen: a titled set of widgets that the client inits, ticks and draws.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    /**
     * Each screen builds its own fixed-width Font in this stub, unlike the game, whose screens
     * measure text with the client's shared font.
     */
    protected final Font font = new Font();
    protected Minecraft minecraft;
    private final List<Renderable> children = new ArrayList<>();
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Lays the screen out: builds its widgets the first time, repositions them after that. */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.width = width;
        this.height = height;
        if (!initialized) {
            initialized = true;
            init();
        } else {
            repositionElements();
        }
    }

    protected void init() {
    }

    protected void repositionElements() {
    }

    public List<Renderable> children() {
        return children;
    }

    protected <T extends Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void tick() {
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        for (Renderable child : children) {
            child.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        }
    }
}
