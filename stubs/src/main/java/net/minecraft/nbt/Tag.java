// Stand-in for Minecraft's NBT Tag: a value that hands on to adventure-nbt's BinaryTag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

public interface Tag {
    BinaryTag binary();
}
