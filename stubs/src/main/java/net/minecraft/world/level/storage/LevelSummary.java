// Stand-in for Minecraft's LevelSummary: one world as the Select World list shows it, newest first.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

public class LevelSummary implements Comparable<LevelSummary> {
    private final @Nullable LevelSettings settings;
    private final @Nullable LevelVersion levelVersion;
    private final String levelId;
    private final boolean requiresManualConversion;
    private final boolean locked;
    private final @Nullable Path icon;

    public LevelSummary(@Nullable LevelSettings settings, @Nullable LevelVersion levelVersion, String levelId,
                        boolean requiresManualConversion, boolean locked, boolean experimental, boolean hardcore,
                        @Nullable Path icon) {
        this.settings = settings;
        this.levelVersion = levelVersion;
        this.levelId = levelId;
        this.requiresManualConversion = requiresManualConversion;
        // The experimental and hardcore arguments are dropped, while the game keeps both and shows
        // them in the list.
        this.locked = locked;
        this.icon = icon;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return settings == null ? levelId : settings.levelName();
    }

    public long getLastPlayed() {
        return levelVersion == null ? -1L : levelVersion.lastPlayed();
    }

    public @Nullable Path getIcon() {
        return icon;
    }

    /** The row's second line: folder, version and whether another game holds the world. */
    public Component getInfo() {
        String info = levelId + " - " + getWorldVersionName().getString();
        return Component.literal(locked ? info + " (in use)" : info);
    }

    public MutableComponent getWorldVersionName() {
        return levelVersion == null || levelVersion.versionName().isEmpty()
                ? Component.translatable("selectWorld.versionUnknown")
                : Component.literal(levelVersion.versionName());
    }

    public BackupStatus backupStatus() {
        // This always gives NONE, where the game picks a status by comparing the world's version
        // with the running one.
        return BackupStatus.NONE;
    }

    public boolean isCompatible() {
        return !requiresManualConversion;
    }

    public boolean primaryActionActive() {
        return !locked && isCompatible();
    }

    public boolean canEdit() {
        return !locked;
    }

    public boolean canRecreate() {
        return !locked;
    }

    public boolean canDelete() {
        return !locked;
    }

    public boolean canUpload() {
        return !locked;
    }

    @Override
    public int compareTo(LevelSummary other) {
        int byTime = Long.compare(other.getLastPlayed(), getLastPlayed());
        return byTime != 0 ? byTime : levelId.compareTo(other.levelId);
    }

    public enum BackupStatus {
        NONE
    }

    public record LevelSettings(String levelName) {
    }

    public record LevelVersion(long lastPlayed, String versionName) {
    }
}
