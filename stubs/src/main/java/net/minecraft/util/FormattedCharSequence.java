// Stand-in for Minecraft's FormattedCharSequence: one wrapped line of a text.
package net.minecraft.util;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public record FormattedCharSequence(String text, @Nullable ChatFormatting style) {
}
