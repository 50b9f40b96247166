// Stand-in for Minecraft's CompoundTag: a mutable view over adventure-nbt's CompoundBinaryTag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class CompoundTag implements Tag {
    private CompoundBinaryTag tag;

    public CompoundTag() {
        this(CompoundBinaryTag.empty());
    }

    CompoundTag(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    @Override
    public CompoundBinaryTag binary() {
        return tag;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        // Changes made to the returned child never reach this tag, since it wraps an immutable
        // value; the game instead returns the nested tag itself.
        return tag.get(key) instanceof CompoundBinaryTag compound ? new CompoundTag(compound) : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tag.get(key) instanceof ListBinaryTag list ? new ListTag(list) : new ListTag();
    }

    public String getStringOr(String key, String fallback) {
        return tag.getString(key, fallback);
    }

    public long getLongOr(String key, long fallback) {
        return tag.getLong(key, fallback);
    }

    public void put(String key, Tag value) {
        tag = tag.put(key, value.binary());
    }

    public void putString(String key, String value) {
        tag = tag.putString(key, value);
    }

    public void putLong(String key, long value) {
        tag = tag.putLong(key, value);
    }
}
