package net.welvazo.worldferry.sync;

/**
 * Decides which relative paths may take part in a sync. Every path that is listed,
 * compared, sent, written or deleted passes through here, whether it came from the
 * local walk or from a peer.
 */
public final class SafePaths {
	/** The lock the game holds on an open world; the sync takes the same lock. */
	private static final String LOCK_FILE = "session.lock";

	private SafePaths() {
	}

	/**
	 * True only for a path relative to the world folder, with forward slashes, that stays
	 * inside it on Windows and on Unix, and that is not the lock file.
	 */
	public static boolean isSyncable(String relativePath) {
		// A backslash is a separator on Windows, so "region\..\..\x" would climb out there even
		// though it is one harmless name on Unix. A colon makes "C:x" a drive on Windows.
		if (relativePath.indexOf('\\') >= 0 || relativePath.indexOf(':') >= 0) {
			return false;
		}

		// The -1 limit keeps trailing empty segments, so "", "a/", "a//b" and a leading "/" (an
		// absolute path, or "//server/share" on Windows) all produce an empty segment.
		String[] segments = relativePath.split("/", -1);

		for (String segment : segments) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
				return false;
			}
		}

		// Like WorldBackup, a session.lock is skipped in every folder, not just at the root.
		return !segments[segments.length - 1].equals(LOCK_FILE);
	}
}
