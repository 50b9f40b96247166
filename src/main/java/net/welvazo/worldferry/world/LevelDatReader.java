/*
 * Reads a world folder's level.dat as compressed NBT and pulls the name, last-played time and
 * version name out of its Data compound. It returns null when the file is missing or can't be
 * read.
 */
package net.welvazo.worldferry.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.welvazo.worldferry.WorldFerryLog;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reads the world name, last-played time and version out of a world's
 * {@code level.dat}.
 */
public final class LevelDatReader {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the budget given to the NBT accounter for this read.
     */
    private static final long NBT_LIMIT_BYTES = 8L * 1024 * 1024;

    private LevelDatReader() {}

    public record Summary(String name, long lastPlayed, String version) {}

    /**
     * Missing fields get defaults. A LevelName that is blank after trim, such as "  ", falls back
     * to fallbackName. A missing LastPlayed becomes -1, and a missing Version.Name becomes "".
     */
    public static Summary read(Path worldDir, String fallbackName) {
        Path levelDat = worldDir.resolve("level.dat");
        if (!Files.isRegularFile(levelDat)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(levelDat, NbtAccounter.create(NBT_LIMIT_BYTES));
            CompoundTag data = root.getCompoundOrEmpty("Data");
            String name = data.getStringOr("LevelName", "").trim();
            long lastPlayed = data.getLongOr("LastPlayed", -1L);
            String version = data.getCompoundOrEmpty("Version").getStringOr("Name", "");
            return new Summary(name.isEmpty() ? fallbackName : name, lastPlayed, version);
        } catch (final IOException | RuntimeException e) {
            WorldFerryLog.LOGGER.warn("Couldn't read {}", levelDat, e);
            return null;
        }
    }
}
