// Stand-in for Minecraft's SharedConstants: only the running game version the mod records.
package net.minecraft;

public final class SharedConstants {
    /** The version name this stand-in client reports; -Dminecraft.version sets another. */
    private static final Version CURRENT = new Version(System.getProperty("minecraft.version", "1.21.11"));

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(String name) {
    }
}
