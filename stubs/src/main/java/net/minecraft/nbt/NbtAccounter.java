// Stand-in for Minecraft's NbtAccounter: the most bytes one NBT read may take.
package net.minecraft.nbt;

public record NbtAccounter(long limit) {
    /** The limit the game reads its own files with. */
    public static NbtAccounter defaultQuota() {
        return create(8L * 1024 * 1024);
    }

    public static NbtAccounter create(long limit) {
        return new NbtAccounter(limit);
    }
}
