// Stand-in for Minecraft's MutableComponent: a literal or translatable text with an optional colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
    private final @Nullable String text;
    private final @Nullable String key;
    private final Object[] args;
    private @Nullable ChatFormatting style;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    public @Nullable ChatFormatting style() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        if (text != null) return text;
        // An unknown key shows the key itself, as the game does.
        String pattern = Language.get(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int from = 0;
        // Only a plain %s is filled in, taking the arguments in order, with an empty text for each
        // one that is missing. Positional %1$s and %% stay as written, where the game would format
        // them.
        for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", from)) {
            out.append(pattern, from, at);
            Object arg = next < args.length ? args[next++] : "";
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            from = at + 2;
        }
        return out.append(pattern.substring(from)).toString();
    }
}
