/*
 * Checks the sync package's path guards. A local scan lists only the world's own regular files,
 * with forward slashes. A manifest from a peer keeps only paths that SafePaths accepts.
 */
package net.welvazo.worldferry.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncPackageTest {
	@TempDir
	Path dir;

	@Test
	void aScanListsOnlyTheWorldsOwnRegularFilesWithForwardSlashes() throws Exception {
		// createDirectories returns w/region, so getParent gives the world folder w.
		Path world = Files.createDirectories(dir.resolve("w/region")).getParent();
		Files.writeString(world.resolve("level.dat"), "level");
		Files.writeString(world.resolve("region/r.0.0.mca"), "region");
		Files.writeString(world.resolve("session.lock"), "");
		Path outside = Files.writeString(dir.resolve("secret.txt"), "secret");
		// Links to a file and to a folder outside the world must be left out, along with inner.dat
		// reached through the folder link; session.lock is excluded as well.
		Files.createSymbolicLink(world.resolve("linked.txt"), outside);
		Files.createSymbolicLink(world.resolve("linked-dir"), Files.createDirectories(dir.resolve("elsewhere")));
		Files.writeString(dir.resolve("elsewhere/inner.dat"), "inner");

		WorldManifest manifest = new ManifestScanner(new HashCache(dir.resolve("cache.json"))).scan("w", world);

		assertEquals(List.of("level.dat", "region/r.0.0.mca"),
				manifest.files().stream().map(FileEntry::path).toList());
	}

	@Test
	void aPeersManifestLosesEveryPathThatCouldLeaveTheWorldFolder() {
		JsonArray files = new JsonArray();
		// The rejected entries are a "..", a leading slash, a drive colon, a backslash and the
		// lock file; only region/r.0.0.mca may survive fromJson.
		for (String path : List.of("../x", "/etc/passwd", "a/../../b", "C:/x", "a\\b", "session.lock", "region/r.0.0.mca")) {
			JsonObject entry = new JsonObject();
			entry.addProperty("path", path);
			entry.addProperty("size", 1);
			entry.addProperty("mtime", 1);
			entry.addProperty("hash", "00");
			files.add(entry);
		}
		JsonObject json = new JsonObject();
		json.addProperty("worldId", "w");
		json.add("files", files);

		assertEquals(List.of("region/r.0.0.mca"),
				WorldManifest.fromJson(json).files().stream().map(FileEntry::path).toList());
	}
}
