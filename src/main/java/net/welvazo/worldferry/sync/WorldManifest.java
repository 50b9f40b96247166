package net.welvazo.worldferry.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The file listing for one world. Paths are sorted so two manifests of the same folder
 * compare equal byte for byte.
 */
public record WorldManifest(String worldId, List<FileEntry> files) {
	public WorldManifest {
		// Sorts with String's natural order and keeps an unmodifiable copy, so later changes to
		// the caller's list don't reach the manifest.
		files = files.stream()
				.sorted(Comparator.comparing(FileEntry::path))
				.toList();
	}

	public static WorldManifest empty(String worldId) {
		return new WorldManifest(worldId, List.of());
	}

	/** A digest over every path and hash, for a compact "are these two identical" question. */
	public String aggregateHash() {
		// The digest follows the sorted order, so equal file sets give equal digests whatever
		// order they were scanned in.
		MessageDigest digest = Hashing.sha256();

		for (FileEntry file : this.files) {
			digest.update(file.path().getBytes(StandardCharsets.UTF_8));
			// The NUL after the path and the newline after the hash keep entry boundaries
			// unambiguous. Path "a" with hash "bc" can't hash like path "ab" with hash "c".
			digest.update((byte) 0);
			digest.update(file.hash().getBytes(StandardCharsets.UTF_8));
			digest.update((byte) '\n');
		}

		return Hashing.toHex(digest.digest());
	}

	public long totalBytes() {
		return this.files.stream().mapToLong(FileEntry::size).sum();
	}

	/** Entries keyed by relative path; the first one wins on duplicates. */
	public Map<String, FileEntry> byPath() {
		// Without the merge function, toMap would throw IllegalStateException on a duplicate path.
		return this.files.stream().collect(Collectors.toMap(FileEntry::path, Function.identity(), (a, b) -> a));
	}

	/**
	 * Files this manifest has that are missing from {@code other} or whose content differs.
	 * This is the set that must be transferred for {@code other} to converge to this side.
	 */
	public List<FileEntry> filesMissingFrom(WorldManifest other) {
		Map<String, FileEntry> theirs = other.byPath();
		List<FileEntry> needed = new ArrayList<>();

		for (FileEntry file : this.files) {
			FileEntry match = theirs.get(file.path());

			// Only hashes are compared; a differing size or mtime with an equal hash needs no
			// transfer.
			if (match == null || !match.hash().equals(file.hash())) {
				needed.add(file);
			}
		}

		return needed;
	}

	/** Paths that exist in {@code other} but not here. */
	public List<String> pathsDeletedSince(WorldManifest other) {
		// Example: this side has {a}, other has {a, b}, so the result is [b].
		Map<String, FileEntry> mine = this.byPath();
		return other.files().stream()
				.map(FileEntry::path)
				.filter(path -> !mine.containsKey(path))
				.toList();
	}

	public JsonObject toJson() {
		JsonArray array = new JsonArray();

		for (FileEntry file : this.files) {
			JsonObject entry = new JsonObject();
			entry.addProperty("path", file.path());
			entry.addProperty("size", file.size());
			entry.addProperty("mtime", file.mtime());
			entry.addProperty("hash", file.hash());
			array.add(entry);
		}

		JsonObject json = new JsonObject();
		json.addProperty("worldId", this.worldId);
		json.add("files", array);
		return json;
	}

	public static WorldManifest fromJson(JsonObject json) {
		List<FileEntry> files = new ArrayList<>();

		for (JsonElement element : json.getAsJsonArray("files")) {
			JsonObject entry = element.getAsJsonObject();
			String path = entry.get("path").getAsString();

			// Defence in depth: a malicious peer must not smuggle traversal paths in here.
			if (!SafePaths.isSyncable(path)) {
				// Rejected entries are simply left out, so the rest of the manifest still loads.
				continue;
			}

			files.add(new FileEntry(
					path,
					entry.get("size").getAsLong(),
					entry.get("mtime").getAsLong(),
					entry.get("hash").getAsString()
			));
		}

		// The constructor re-sorts, so a peer's entry order has no effect.
		return new WorldManifest(json.get("worldId").getAsString(), files);
	}
}
