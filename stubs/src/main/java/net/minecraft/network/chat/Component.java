// Stand-in for Minecraft's Component: a text, literal or translated through the en_us.json files on the class path.
package net.minecraft.network.chat;

public interface Component {
    /** The text as the player reads it. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
