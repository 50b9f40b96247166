package net.welvazo.worldferry.net;

/**
 * The version of the running game, as both sides of a handshake announce it.
 * World files are only exchanged between devices running the same version.
 */
public final class GameVersion {
	/** What a device reports before its version is known, and what a hello without one is read as. */
	static final String UNKNOWN = "unknown";

	/** Set once at start-up on the client thread and read from connection threads. */
	private static volatile String current = UNKNOWN;

	private GameVersion() {
	}

	/** Records the running game's version name, e.g. "1.21.10". A null or blank name is ignored. */
	public static void set(String versionName) {
		if (versionName != null && !versionName.isBlank()) {
			current = versionName;
		}
	}

	/** The running game's version name, or "unknown" until {@link #set} was called. */
	public static String current() {
		return current;
	}

	/**
	 * True only when {@code other} names exactly this version. Worlds saved by a newer game
	 * may not load in an older one, so nearby versions are not treated as compatible either.
	 */
	public static boolean isCompatibleWith(String other) {
		return current.equals(other);
	}
}
