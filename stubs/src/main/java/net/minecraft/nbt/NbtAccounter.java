// Stand-in for Minecraft's NbtAccounter: the most bytes one NBT read may take.
package net.minecraft.nbt;

public record NbtAccounter(long limit) {
    public static NbtAccounter create(long limit) {
        return new NbtAccounter(limit);
    }
}
