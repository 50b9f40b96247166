package net.welvazo.worldferry.net;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.welvazo.worldferry.WorldFerryLog;
import net.welvazo.worldferry.sync.SafePaths;

/**
 * Moves world files over an authenticated connection, the same way for a pull
 * and a push.
 *
 * <p>For each file the sender writes a {@link Wire#FILE_HEADER} with its path and
 * size, the bytes in {@link Wire#FILE_CHUNK} frames of at most
 * {@value Wire#CHUNK_SIZE} bytes, then {@link Wire#FILE_END}; after the last file
 * it writes {@link Wire#TRANSFER_END}.
 */
public final class FileTransfer {
	private FileTransfer() {
	}

	/**
	 * Sends the given files from {@code worldDir}, then {@link Wire#TRANSFER_END}.
	 *
	 * @param paths paths relative to the world folder, with forward slashes
	 * @throws IOException when a path is not syncable, a file cannot be read, or the
	 *                     connection fails
	 */
	public static void sendFiles(DataOutputStream out, Path worldDir, List<String> paths,
								 TransferProgress progress) throws IOException {
		byte[] buffer = new byte[Wire.CHUNK_SIZE];

		for (String path : paths) {
			if (!SafePaths.isSyncable(path)) {
				throw new IOException("Refusing to send " + path + ": it isn't a world file that may be synced");
			}

			Path file = worldDir.resolve(path);
			progress.startFile(path);

			JsonObject header = new JsonObject();
			header.addProperty("path", path);
			header.addProperty("size", Files.size(file));
			Wire.writeJson(out, Wire.FILE_HEADER, header);

			try (InputStream input = Files.newInputStream(file)) {
				int read;
				// A read never returns more than the buffer holds, so no chunk exceeds CHUNK_SIZE.
				while ((read = input.read(buffer)) > 0) {
					Wire.writeRaw(out, Wire.FILE_CHUNK, buffer, 0, read);
					progress.addBytes(read);
				}
			}

			Wire.writeEmpty(out, Wire.FILE_END);
			progress.finishFile();
		}

		Wire.writeEmpty(out, Wire.TRANSFER_END);
	}

	/**
	 * Reads files until {@link Wire#TRANSFER_END}, writing each one into
	 * {@code worldDir} and creating folders as needed.
	 *
	 * @throws IOException when the peer sends an {@link Wire#ERROR} (carrying its
	 *                     message), a path that is not syncable or a malformed stream,
	 *                     or when a file cannot be written
	 */
	public static void receiveFiles(DataInputStream in, Path worldDir, TransferProgress progress) throws IOException {
		while (true) {
			Wire.Frame frame = next(in);
			if (frame.type() == Wire.TRANSFER_END) {
				return;
			}
			if (frame.type() != Wire.FILE_HEADER) {
				throw new IOException("Expected a file but got frame type " + frame.type());
			}

			// Checked again on this side: the sender's check protects the sender, this one
			// protects the folder being written.
			String path = frame.json().get("path").getAsString();
			if (!SafePaths.isSyncable(path)) {
				throw new IOException("Refusing " + path + " from the other device: it isn't a world file that may be synced");
			}

			Path target = worldDir.resolve(path);
			Files.createDirectories(target.getParent());
			progress.startFile(path);

			try (OutputStream output = Files.newOutputStream(target)) {
				while (true) {
					Wire.Frame chunk = next(in);
					if (chunk.type() == Wire.FILE_END) {
						break;
					}
					if (chunk.type() != Wire.FILE_CHUNK) {
						throw new IOException("Expected data for " + path + " but got frame type " + chunk.type());
					}
					output.write(chunk.payload());
					progress.addBytes(chunk.payload().length);
				}
			}

			progress.finishFile();
		}
	}

	/**
	 * Deletes the given files from {@code worldDir}. A file that is already gone is no
	 * error; a path that is not syncable is skipped with a warning.
	 *
	 * @throws IOException when an existing file cannot be deleted
	 */
	public static void applyDeletions(Path worldDir, List<String> paths) throws IOException {
		for (String path : paths) {
			if (!SafePaths.isSyncable(path)) {
				WorldFerryLog.LOGGER.warn("Not deleting {}: it isn't a world file that may be synced", path);
				continue;
			}
			Files.deleteIfExists(worldDir.resolve(path));
		}
	}

	/**
	 * Reads the next frame, turning an {@link Wire#ERROR} from the peer into an exception
	 * with its message, as {@link Wire#expect} does.
	 */
	private static Wire.Frame next(DataInputStream in) throws IOException {
		Wire.Frame frame = Wire.read(in);
		if (frame.type() == Wire.ERROR) {
			throw new IOException(frame.json().get("message").getAsString());
		}
		return frame;
	}
}
