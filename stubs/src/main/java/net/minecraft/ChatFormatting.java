// Stand-in for Minecraft's ChatFormatting: the colours the mod styles its texts with.
package net.minecraft;

public enum ChatFormatting {
    WHITE, GRAY, DARK_GRAY, YELLOW
}
