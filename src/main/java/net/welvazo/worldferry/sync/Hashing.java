package net.welvazo.worldferry.sync;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 helpers shared by manifests, the hash cache and device keys. Every
 * hash leaves here as lowercase hex, two characters a byte.
 */
public final class Hashing {
	/** Large enough to keep the per-read overhead low on region files, small enough to stay cheap. */
	private static final int BUFFER_SIZE = 64 * 1024;

	private Hashing() {
	}

	/** A fresh SHA-256 digest; each caller gets its own, since digests are not thread-safe. */
	public static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to ship SHA-256, so this only fires on a broken JVM.
			throw new IllegalStateException("SHA-256 is unavailable on this JVM", e);
		}
	}

	/** Lowercase hex, e.g. bytes {0x0f, 0xa0} give "0fa0". */
	public static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * The hex SHA-256 of a file's contents. The file is streamed, so a region file of any
	 * size is hashed without being held in memory.
	 *
	 * @throws IOException when the file cannot be opened or read
	 */
	public static String hashFile(Path file) throws IOException {
		MessageDigest digest = sha256();
		byte[] buffer = new byte[BUFFER_SIZE];

		try (InputStream in = Files.newInputStream(file)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		}

		return toHex(digest.digest());
	}

	/** The hex SHA-256 of the string's UTF-8 bytes. */
	public static String hashString(String text) {
		return toHex(sha256().digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
