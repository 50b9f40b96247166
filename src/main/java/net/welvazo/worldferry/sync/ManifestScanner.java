package net.welvazo.worldferry.sync;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.welvazo.worldferry.WorldFerryLog;

/**
 * Walks a world folder into a {@link WorldManifest}, hashing what it can and tolerating
 * what it cannot: an unreadable file is skipped with a warning rather than failing the
 * whole scan.
 */
public final class ManifestScanner {
	private final HashCache cache;

	public ManifestScanner(HashCache cache) {
		this.cache = cache;
	}

	/**
	 * Scans {@code worldDir}.
	 *
	 * @param worldId the world's id, used to key the hash cache
	 */
	public WorldManifest scan(String worldId, Path worldDir) throws IOException {
		List<FileEntry> files = new ArrayList<>();
		// Relative paths are taken against this absolute, normalized base, so the same folder
		// gives the same keys however worldDir was written.
		Path base = worldDir.toAbsolutePath().normalize();

		Files.walkFileTree(base, Set.of(), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				// Symlinked files are skipped even when they point at regular files, so the
				// manifest only lists data inside the world folder.
				if (!attrs.isRegularFile() || Files.isSymbolicLink(file)) {
					return FileVisitResult.CONTINUE;
				}

				// Windows separators become forward slashes, e.g. "region\r.0.0.mca" becomes
				// "region/r.0.0.mca", so manifests from different platforms compare equal.
				String relative = base.relativize(file).toString().replace('\\', '/');

				if (!SafePaths.isSyncable(relative)) {
					return FileVisitResult.CONTINUE;
				}

				long size = attrs.size();
				long mtime = attrs.lastModifiedTime().toMillis();
				// A hit needs both size and millisecond mtime to match; otherwise the file is
				// hashed again.
				String hash = cache.lookup(worldId, relative, size, mtime);

				if (hash == null) {
					try {
						hash = Hashing.hashFile(file);
						// Only a hash that was actually computed is cached; a failed read leaves
						// the cache untouched.
						cache.store(worldId, relative, size, mtime, hash);
					} catch (IOException e) {
						// Locked or unreadable right now — leave it out of this round
						// rather than abort the whole scan over one file.
						WorldFerryLog.LOGGER.warn("Skipping unreadable file {}", file, e);
						return FileVisitResult.CONTINUE;
					}
				}

				files.add(new FileEntry(relative, size, mtime, hash));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				WorldFerryLog.LOGGER.warn("Couldn't stat {} while scanning {}", file, worldId, e);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				// Never follow directory symlinks out of the world folder.
				if (!dir.equals(base) && Files.isSymbolicLink(dir)) {
					return FileVisitResult.SKIP_SUBTREE;
				}

				return FileVisitResult.CONTINUE;
			}
		});

		// The manifest constructor sorts the entries, so the walk order doesn't matter.
		return new WorldManifest(worldId, files);
	}
}
