package net.welvazo.worldferry.sync;

/**
 * One file entry in a {@link WorldManifest}. The path is the file's location relative to
 * the world root, with forward slashes regardless of the host platform.
 */
public record FileEntry(String path, long size, long mtime, String hash) {
}
