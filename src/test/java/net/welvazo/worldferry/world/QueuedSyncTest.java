/*
 * Checks the queue of syncs asked for while the other device cannot be reached. Both devices are
 * paired and share a recorded baseline, but the other device is not shown at first. A Sync press
 * therefore queues the world in pending-sync.json, and a second press takes it off again. Once
 * showOther makes the other device visible, queued worlds are worked off. A one-sided change is
 * transferred, while a conflict or an already matching world leaves the queue without a transfer.
 */
package net.welvazo.worldferry.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

class QueuedSyncTest {
	@TempDir
	Path dir;

	@Test
	void syncWhileDesktopAwayQueuesTogglesAndRunsWhenItAppears() throws Exception {
		try (Devices d = Devices.start(dir)) {
			d.pair();
			Path mine = Devices.world(d.saves(), "Meadow", 1000L, "v1");
			Path theirs = Devices.world(d.otherSaves(), "Meadow", 1000L, "v1");
			recordBaseline(d, "Meadow");
			Path pending = pendingFile();
			Console console = new Console(d.client);
			console.execute("worlds");
			// The other device has not been shown yet, so this device has no peer and a Sync press
			// cannot start a transfer.
			console.execute("select Meadow");

			// Without a peer, Sync toggles the world in the queue; this first press adds it.
			assertEquals("Pressed Sync", console.execute("click Sync"));
			assertEquals("WorldFerry: Meadow will sync when desktop is back", lastToast(d));
			assertTrue(Files.readString(pending).contains("\"Meadow\""));

			assertEquals("Pressed Sync", console.execute("click Sync"));
			assertEquals("WorldFerry: Meadow is no longer waiting to sync", lastToast(d));
			// An empty queue is written as the JSON object "{}".
			assertEquals("{}", Files.readString(pending));

			console.execute("click Sync");
			assertTrue(d.manager.pendingSync().isQueued("Meadow"));
			// The desktop plays on: its copy moves past the baseline, the laptop's does not.
			Devices.world(d.otherSaves(), "Meadow", 2000L, "v2");
			// Making the desktop visible is what lets the queued sync run.
			d.showOther();
			d.tickUntil(() -> d.client.gui.toastManager().shown().contains("WorldFerry: Synced Meadow with desktop"));

			// Compares every file by path and full byte content, so the two folders must match
			// exactly.
			assertEquals(files(theirs), files(mine));
			assertEquals("v2", Files.readString(mine.resolve("region/r.0.0.mca")));
			assertEquals(List.of(), d.manager.pendingSync().all());
			assertEquals("{}", Files.readString(pending));
		}
	}

	@Test
	void queuedConflictAndInSyncWorldsLeaveTheQueueWithoutATransfer() throws Exception {
		try (Devices d = Devices.start(dir)) {
			d.pair();
			Path mine = Devices.world(d.saves(), "Ridge", 1000L, "v1");
			Path theirs = Devices.world(d.otherSaves(), "Ridge", 1000L, "v1");
			recordBaseline(d, "Ridge");
			// Still gets no baseline; its copies are written with identical inputs, and the test
			// expects the world to leave the queue with no transfer.
			Devices.world(d.saves(), "Still", 1000L, "same");
			Devices.world(d.otherSaves(), "Still", 1000L, "same");
			// Both copies of Ridge moved off the baseline since.
			Devices.world(d.saves(), "Ridge", 2000L, "laptop edit");
			Devices.world(d.otherSaves(), "Ridge", 3000L, "desktop edit");
			// Queued directly through the API rather than by button presses.
			d.manager.pendingSync().queue("Ridge");
			d.manager.pendingSync().queue("Still");

			d.showOther();
			// Waits both for the queue to empty and for the failure toast for Ridge, since either
			// alone could come before the other.
			d.tickUntil(() -> d.manager.pendingSync().all().isEmpty() && d.client.gui.toastManager().shown()
					.contains("WorldFerry: sync failed: Ridge changed on both devices: sync it by hand"));

			assertEquals("{}", Files.readString(pendingFile()));
			assertEquals("laptop edit", Files.readString(mine.resolve("region/r.0.0.mca")));
			assertEquals("desktop edit", Files.readString(theirs.resolve("region/r.0.0.mca")));
			// No toast says "Synced", so neither Ridge nor Still was transferred.
			assertTrue(d.client.gui.toastManager().shown().stream().noneMatch(t -> t.contains("Synced")));
		}
	}

	/** Both devices agreed on the world as it is now, as after an earlier sync. */
	private static void recordBaseline(Devices d, String worldId) throws IOException {
		// Both stores get this hash; it is taken from this device's copy, and the other copy was
		// written with the same inputs.
		String hash = d.manager.scanner().scan(worldId, d.saves().resolve(worldId)).aggregateHash();
		d.manager.stateStore().record(worldId, hash);
		d.other.stateStore().record(worldId, hash);
	}

	private Path pendingFile() {
		// The queue file sits in the config folder under the "laptop" game directory that Devices
		// boots this device in.
		return dir.resolve("laptop/config/worldferry/pending-sync.json");
	}

	private static String lastToast(Devices d) {
		return d.client.gui.toastManager().shown().getLast();
	}

	private static Map<String, String> files(Path world) throws IOException {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(world)) {
			for (Path file : walk.filter(Files::isRegularFile).toList()) {
				if (!file.endsWith("session.lock")) {
					// Maps each path relative to the world to its hex content. The TreeMap sorts
					// by path so walk order doesn't matter, and session.lock is left out of the
					// comparison.
					files.put(world.relativize(file).toString(), HexFormat.of().formatHex(Files.readAllBytes(file)));
				}
			}
		}
		return files;
	}
}
