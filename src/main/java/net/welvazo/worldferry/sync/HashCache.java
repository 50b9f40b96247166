package net.welvazo.worldferry.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.welvazo.worldferry.WorldFerryLog;

/**
 * A persisted map from file identity to its content hash, keyed by world + relative path.
 * An entry is valid only while the file's size and modification time still match, so
 * rescanning a world only re-hashes what actually changed.
 */
public final class HashCache {
	/** NULs cannot appear in a relative path, so the joined key has no collisions. */
	private static final String KEY_SEPARATOR = "\u0000";

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();
	private final Path file;
	private volatile boolean dirty;

	public HashCache(Path file) {
		this.file = file;
	}

	/** The cached hash, or null when the file changed since it was recorded (or was never hashed). */
	public String lookup(String worldId, String relativePath, long size, long mtime) {
		Entry entry = this.entries.get(key(worldId, relativePath));
		if (entry == null || entry.size != size || entry.mtime != mtime) {
			return null;
		}

		return entry.hash;
	}

	public void store(String worldId, String relativePath, long size, long mtime, String hash) {
		this.entries.put(key(worldId, relativePath), new Entry(size, mtime, hash));
		this.dirty = true;
	}

	/** Drops every entry for a world. */
	public void forget(String worldId) {
		String prefix = worldId + KEY_SEPARATOR;

		if (this.entries.keySet().removeIf(key -> key.startsWith(prefix))) {
			this.dirty = true;
		}
	}

	public void load() {
		if (!Files.exists(this.file)) {
			return;
		}

		try {
			JsonObject json = JsonParser.parseString(Files.readString(this.file, StandardCharsets.UTF_8)).getAsJsonObject();

			for (String key : json.keySet()) {
				JsonObject value = json.getAsJsonObject(key);
				this.entries.put(key, new Entry(
						value.get("size").getAsLong(),
						value.get("mtime").getAsLong(),
						value.get("hash").getAsString()
				));
			}
		} catch (Exception e) {
			WorldFerryLog.LOGGER.warn("Couldn't read the hash cache, starting from empty", e);
			this.entries.clear();
		}
	}

	/** Writes the cache to disk if anything changed since the last save. */
	public synchronized void saveIfDirty() {
		if (!this.dirty) {
			return;
		}

		JsonObject json = new JsonObject();
		this.entries.forEach((key, entry) -> {
			JsonObject value = new JsonObject();
			value.addProperty("size", entry.size);
			value.addProperty("mtime", entry.mtime);
			value.addProperty("hash", entry.hash);
			json.add(key, value);
		});

		try {
			Files.writeString(this.file, json.toString(), StandardCharsets.UTF_8);
			this.dirty = false;
		} catch (IOException e) {
			WorldFerryLog.LOGGER.warn("Couldn't write the hash cache", e);
		}
	}

	private static String key(String worldId, String relativePath) {
		return worldId + KEY_SEPARATOR + relativePath;
	}

	private record Entry(long size, long mtime, String hash) {
	}
}
