package net.welvazo.worldferry.sync;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.welvazo.worldferry.WorldFerryLog;

/**
 * Preserves a local world's files before they are replaced during a sync:
 * {@link #copyAside} keeps a timestamped sibling copy next to the world.
 */
public final class WorldBackup {
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
	/** Highest numbered suffix tried before giving up on finding a free backup name. */
	private static final int MAX_ATTEMPTS = 100;

	private WorldBackup() {
	}

	/**
	 * Copies {@code worldDir} to a sibling folder named {@code <world>_conflict_<stamp>}.
	 * Files that cannot be visited are logged and skipped, and the lock file is not
	 * copied at all.
	 *
	 * @return the backup folder, or null when the world was not on disk to begin with
	 */
	public static Path copyAside(Path worldDir) throws IOException {
		if (!Files.isDirectory(worldDir)) {
			return null;
		}

		// The name is chosen before anything is copied, so the whole walk writes into one fresh
		// folder.
		Path destination = availableName(worldDir);

		Files.walkFileTree(worldDir, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// For the root, the relative path is empty and resolves to the destination itself,
				// which creates the backup folder.
				Files.createDirectories(destination.resolve(worldDir.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Any file named session.lock is skipped, in every subfolder, not just at the
				// root.
				if (file.getFileName().toString().equals("session.lock")) {
					return FileVisitResult.CONTINUE;
				}

				// Keeps the source timestamps on the copy. An IOException thrown here stops the
				// walk and leaves the files copied so far in place.
				Files.copy(file, destination.resolve(worldDir.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				WorldFerryLog.LOGGER.warn("Couldn't back up {}", file, e);
				return FileVisitResult.CONTINUE;
			}
		});

		WorldFerryLog.LOGGER.info("Backed up {} to {}", worldDir.getFileName(), destination.getFileName());
		return destination;
	}

	private static Path availableName(Path worldDir) throws IOException {
		Path parent = worldDir.getParent();
		// The stamp has one-second resolution, so two backups in the same second share a stem and
		// need a suffix.
		String stem = worldDir.getFileName() + "_conflict_" + LocalDateTime.now().format(STAMP);
		Path candidate = parent.resolve(stem);

		// Tries the stem, then stem_2 up to stem_100, which is 100 names in all, and throws once
		// all of them exist.
		for (int i = 2; Files.exists(candidate); i++) {
			if (i > MAX_ATTEMPTS) {
				throw new IOException("Couldn't find a free name for a backup of " + worldDir);
			}

			candidate = parent.resolve(stem + "_" + i);
		}

		return candidate;
	}
}
