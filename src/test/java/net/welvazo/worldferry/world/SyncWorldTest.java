/*
 * Runs two simulated clients, this laptop and a paired desktop, through the Select World screen by
 * typed console commands, and checks what Sync does to the saves on both sides. The first test
 * pulls a world that exists only on the desktop and pushes one changed only here, then checks that
 * both copies hash alike and that the baseline is stored. The second checks the guards: an open
 * world, a second sync while one runs, a world left incomplete by a transfer, a world locked on
 * the desktop, and a finished but unmarked pull.
 */
package net.welvazo.worldferry.world;

import static net.welvazo.worldferry.world.SyncState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.util.DirectoryLock;
import net.welvazo.worldferry.ui.SyncProgressScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class SyncWorldTest {
	@TempDir
	Path dir;

	@Test
	void syncPullsARemoteOnlyWorldAndPushesALocalNewerOne() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			// Fresh exists only on the desktop; the 50,000 zero bytes give the pull a region file
			// to carry besides the world's own files.
			Path fresh = Devices.world(devices.otherSaves(), "Fresh", 2000L, "fresh");
			Files.write(fresh.resolve("region/r.1.0.mca"), new byte[50_000]);
			// Mine has the same last-played time on both sides, so only content and the baseline
			// can tell the copies apart.
			Devices.world(devices.saves(), "Mine", 1000L, "mine, played here");
			Path mineThere = Devices.world(devices.otherSaves(), "Mine", 1000L, "mine");
			// stale.dat exists only on the desktop; the push has to delete it there (checked after
			// the loop).
			Files.writeString(mineThere.resolve("stale.dat"), "deleted here since");
			// The baseline is the desktop's current hash, so only the local copy has changed
			// since: LOCAL_NEWER, a push.
			devices.manager.stateStore().record("Mine", devices.other.scanner().scan("Mine", mineThere).aggregateHash());
			devices.pair();
			Console console = open(devices, 2);
			assertEquals(REMOTE_ONLY, devices.manager.snapshot().stateOf("Fresh"));
			assertEquals(LOCAL_NEWER, devices.manager.snapshot().stateOf("Mine"));

			for (String world : new String[]{"Fresh", "Mine"}) {
				devices.showOther();
				console.execute("select " + world);
				console.execute("click Sync");
				// Sync swaps to the progress screen at once; the transfer then runs while the test
				// ticks, until Select World returns.
				assertInstanceOf(SyncProgressScreen.class, devices.client.gui.screen());
				devices.tickUntil(() -> devices.client.gui.screen() instanceof SelectWorldScreen);
				assertTrue(devices.client.gui.toastManager().shown().contains("WorldFerry: Sync of " + world));
				devices.tickUntil(() -> devices.manager.snapshot().stateOf(world) == IN_SYNC);
				// Once IN_SYNC, both copies must hash alike, and the baseline read back from the
				// laptop's config folder must hold that same hash, so it was written to disk.
				String hash = devices.manager.scanner().scan(world, devices.saves().resolve(world)).aggregateHash();
				assertEquals(hash, devices.other.scanner().scan(world, devices.otherSaves().resolve(world)).aggregateHash());
				assertEquals(hash, SyncStateStore.open(dir.resolve("laptop/config/worldferry")).baselineHash(world));
			}
			assertFalse(Files.exists(mineThere.resolve("stale.dat")));
		}
	}

	@Test
	void openWorldsRunningSyncsIncompleteWorldsAndFailedFirstPullsAreGuarded() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			WorldSyncManager manager = devices.manager;
			Devices.world(devices.saves(), "Open", 3000L, "open");
			Devices.world(devices.saves(), "Half", 2000L, "half");
			Devices.world(devices.otherSaves(), "Half", 2000L, "half and the rest");
			Devices.world(devices.otherSaves(), "Locked", 1000L, "locked");
			Devices.world(devices.saves(), "Done", 500L, "done");
			Devices.world(devices.otherSaves(), "Done", 500L, "done");
			devices.pair();
			devices.showOther();
			devices.client.openWorld("Open");
			// The five-second limit makes a refusal that never completes fail the test instead of
			// hanging it.
			assertEquals("That world is open right now", manager.syncWorld("Open", LOCAL_NEWER, false).get(5, TimeUnit.SECONDS));
			devices.client.leaveWorld();

			// Marks a pull of Half and of Done as begun and never finished; Half's content differs
			// between the sides, Done's does not.
			manager.stateStore().beginTransfer("Half", true);
			manager.stateStore().beginTransfer("Done", true);
			Console console = open(devices, 4);
			// Equal last-played times, yet the unfinished pull makes Half REMOTE_NEWER, the
			// direction of the interrupted transfer.
			assertEquals(REMOTE_NEWER, manager.snapshot().stateOf("Half"));
			console.execute("select Half");
			assertTrue(console.execute("show").contains("button \"Play Selected World\" inactive, tooltip "
					+ "\"The last sync of this world did not finish: sync it again before playing\""));
			console.execute("click Sync");
			// While Half's sync runs, a second request is refused at once, so join() does not wait
			// on the first transfer.
			assertEquals("A sync is already running", manager.syncWorld("Open", LOCAL_NEWER, false).join());
			devices.tickUntil(() -> devices.client.gui.screen() instanceof SelectWorldScreen
					&& manager.snapshot().stateOf("Half") == IN_SYNC);
			// A finished sync clears the incomplete mark, which re-enables Play.
			assertFalse(manager.stateStore().isIncomplete("Half"));
			console.execute("select Half");
			assertTrue(console.execute("show").contains("button \"Play Selected World\" active"));

			devices.showOther();
			console.execute("select Locked");
			// The lock on the desktop's copy is held for the whole sync, so the pull has to fail
			// with an in-use message.
			try (DirectoryLock lock = DirectoryLock.create(devices.otherSaves().resolve("Locked"))) {
				console.execute("click Sync");
				devices.tickUntil(() -> devices.client.gui.screen() instanceof SelectWorldScreen);
			}
			assertTrue(devices.client.gui.toastManager().shown().contains("WorldFerry: sync failed: "
					+ "\"Locked\" is in use on desktop - close it there and try again"), devices.client.gui.toastManager().shown().toString());
			// The failed first pull must leave neither a partial copy here nor an incomplete mark
			// behind.
			assertFalse(Files.exists(devices.saves().resolve("Locked")));
			assertFalse(manager.stateStore().isIncomplete("Locked"));

			// Interrupted after the last file: the copies match, yet Play or Sync must stay usable.
			console.execute("select Done");
			String shown = console.execute("show");
			// The assertion fails only when Play and Sync are both inactive, which would leave no
			// way to use Done.
			assertFalse(shown.contains("\"Play Selected World\" inactive") && shown.contains("\"Sync\" inactive"), "Done is stuck: " + shown);
		}
	}

	/** Select World with the desktop's worlds listed. */
	private static Console open(Devices devices, int rows) throws Exception {
		devices.showOther();
		Console console = new Console(devices.client);
		console.execute("worlds");
		// Waits until a peer is known, its worlds have arrived, and Select World shows exactly the
		// expected number of rows; the cast assumes the "worlds" command left that screen open.
		devices.tickUntil(() -> devices.manager.snapshot().peer() != null && !devices.manager.snapshot().remoteWorlds().isEmpty()
				&& ((SelectWorldScreen) devices.client.gui.screen()).list().children().size() == rows);
		return console;
	}
}
