// Stand-in for Minecraft's WorldSelectionList: the rows of Select World, loaded from saves/, newest first.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.DirectoryLock;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import org.jspecify.annotations.Nullable;

/**
 * Unlike the game, which loads summaries on a background thread, each level.dat is read on the
 * calling thread and the future comes back already complete, so fillLevels and the screen's button
 * update have run before reloadWorldList returns.
 */
public class WorldSelectionList implements Renderable {
    private static final int ROW_WIDTH = 270;
    private static final int ROW_HEIGHT = 36;
    private static final int TOP = 48;
    private static final Font FONT = new Font();

    private final SelectWorldScreen screen;
    private final Minecraft minecraft;
    private final EntryType entryType;
    private final int width;
    private final List<WorldListEntry> entries = new ArrayList<>();
    private @Nullable WorldListEntry selected;

    public WorldSelectionList(SelectWorldScreen screen, Minecraft minecraft, int width) {
        this.screen = screen;
        this.minecraft = minecraft;
        this.width = width;
        this.entryType = EntryType.SINGLEPLAYER;
        reloadWorldList();
    }

    public void reloadWorldList() {
        loadLevels().thenAccept(this::fillLevels).exceptionally(e -> {
            System.out.println("Couldn't list the worlds: " + e);
            return null;
        });
    }

    private CompletableFuture<List<LevelSummary>> loadLevels() {
        LevelStorageSource source = minecraft.getLevelSource();
        List<LevelSummary> levels = new ArrayList<>();
        try {
            for (LevelStorageSource.LevelDirectory candidate : source.findLevelCandidates()) {
                // One unreadable level.dat fails the whole listing, which leaves the previous rows
                // in place, while the game still lists the other worlds.
                levels.add(readSummary(candidate.path()));
            }
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        levels.sort(null);
        return CompletableFuture.completedFuture(levels);
    }

    private static LevelSummary readSummary(Path dir) throws IOException {
        CompoundTag data = NbtIo.readCompressed(dir.resolve("level.dat"), NbtAccounter.defaultQuota())
                .getCompoundOrEmpty("Data");
        String id = dir.getFileName().toString();
        Path icon = dir.resolve("icon.png");
        // Conversion, experimental and hardcore are always passed as false, so every world counts
        // as compatible and only the session lock can make Play inactive; the game works these out
        // from the world's data.
        return new LevelSummary(new LevelSummary.LevelSettings(data.getStringOr("LevelName", id)),
                new LevelSummary.LevelVersion(data.getLongOr("LastPlayed", -1L),
                        data.getCompoundOrEmpty("Version").getStringOr("Name", "")),
                id, false, DirectoryLock.isLocked(dir), false, false, Files.isRegularFile(icon) ? icon : null);
    }

    private void fillLevels(List<LevelSummary> levels) {
        String keep = selected == null ? null : selected.summary.getLevelId();
        entries.clear();
        selected = null;
        for (LevelSummary summary : levels) {
            WorldListEntry entry = new WorldListEntry(this, summary);
            entries.add(entry);
            if (summary.getLevelId().equals(keep)) selected = entry;
        }
        screen.updateButtonStatus(selected == null ? null : selected.summary);
    }

    public List<WorldListEntry> children() {
        return entries;
    }

    public Optional<WorldListEntry> getSelectedOpt() {
        return Optional.ofNullable(selected);
    }

    public void setSelected(@Nullable WorldListEntry entry) {
        selected = entry;
        screen.updateButtonStatus(entry == null ? null : entry.summary);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        int left = (width - ROW_WIDTH) / 2;
        for (int i = 0; i < entries.size(); i++) {
            WorldListEntry entry = entries.get(i);
            // Rows are placed at a fixed 36-pixel step from y 48, with no scrolling or clipping as
            // the game's list has, so rows past the screen's height are still drawn.
            entry.setContentBounds(left, TOP + i * ROW_HEIGHT, ROW_WIDTH, ROW_HEIGHT - 4);
            entry.extractContent(graphics, mouseX, mouseY, entry == selected, partialTicks);
        }
    }

    public enum EntryType {
        SINGLEPLAYER, UPLOAD_WORLD
    }

    public abstract static class Entry {
        private int contentX;
        private int contentY;
        private int contentWidth;
        private int contentHeight;

        void setContentBounds(int x, int y, int width, int height) {
            contentX = x;
            contentY = y;
            contentWidth = width;
            contentHeight = height;
        }

        public int getContentX() {
            return contentX;
        }

        public int getContentY() {
            return contentY;
        }

        public int getContentRight() {
            return contentX + contentWidth;
        }

        public int getContentBottom() {
            return contentY + contentHeight;
        }
    }

    public static final class WorldListEntry extends Entry {
        private final WorldSelectionList list;
        private final LevelSummary summary;

        WorldListEntry(WorldSelectionList list, LevelSummary summary) {
            this.list = list;
            this.summary = summary;
        }

        public LevelSummary getLevelSummary() {
            return summary;
        }

        /** Play Selected World: opens the world unless its summary says it can't be played. */
        public void joinWorld() {
            if (!summary.primaryActionActive()) return;
            try {
                list.minecraft.openWorld(summary.getLevelId());
                System.out.println("Opened world " + summary.getLevelId() + "; 'leave' leaves it");
            } catch (IOException e) {
                SystemToast.addOrUpdate(list.minecraft.gui.toastManager(), new SystemToast.SystemToastId(5000),
                        Component.literal("Can't open the world"), Component.literal(e.getMessage()));
            }
        }

        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTicks) {
            graphics.blitFile(summary.getIcon(), getContentX(), getContentY(), 32, 32);
            graphics.text(FONT, Component.literal(summary.getLevelName()), getContentX() + 35, getContentY() + 1, 0xFFFFFFFF);
            graphics.text(FONT, summary.getInfo(), getContentX() + 35, getContentY() + 12, 0xFF808080);
        }
    }
}
