// Stand-in for Minecraft's NbtIo: the NBT file format, handed on to adventure-nbt (level.dat gzip-compressed, servers.dat not).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        return new CompoundTag(BinaryTagIO.reader(accounter.limit()).read(in));
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        BinaryTagIO.writer().write(tag.binary(), out);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        return new CompoundTag(BinaryTagIO.reader(accounter.limit()).read(file, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        BinaryTagIO.writer().write(tag.binary(), file, BinaryTagIO.Compression.GZIP);
    }
}
