/*
 * Drives the world list through the console to check how two paired devices resolve a conflicting
 * world. It builds two kinds of conflict: Clash, which both sides changed after a recorded
 * baseline, and Split, which exists on both sides but was never synced. After pairing and showing
 * the other device, it waits for both worlds to reach CONFLICT. It then cancels once and resolves
 * each world with a different choice. Each time it checks that the overwritten copy survives as a
 * "_conflict_" backup folder on the side that lost.
 */
package net.welvazo.worldferry.world;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.welvazo.worldferry.ui.ConflictScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class ConflictTest {
	@TempDir
	Path dir;

	@Test
	void conflictScreenCancelsOrKeepsEitherCopyWithABackupOfTheOther() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Path clash = Devices.world(devices.saves(), "Clash", 2000L, "base");
			// Records the hash of the "base" content as the last agreed state for Clash. Rewriting
			// both copies afterwards then leaves each side off the baseline, which is what the
			// manager reports as CONFLICT.
			devices.manager.stateStore().record("Clash", devices.manager.scanner().scan("Clash", clash).aggregateHash());
			Devices.world(devices.saves(), "Clash", 2000L, "clash, played here");
			Devices.world(devices.otherSaves(), "Clash", 2000L, "clash, played there");
			// Split has no recorded baseline, so the two differing copies give the manager nothing
			// to tell which side changed, and it also ends up as CONFLICT.
			Devices.world(devices.saves(), "Split", 1000L, "split, never synced, here");
			Devices.world(devices.otherSaves(), "Split", 1000L, "split, never synced, there");
			devices.pair();
			devices.showOther();
			Console console = new Console(devices.client);
			console.execute("worlds");
			// The states come from the manager's snapshot, which is filled in while the client
			// ticks, so the test polls instead of asserting once.
			devices.tickUntil(() -> devices.manager.snapshot().stateOf("Clash") == SyncState.CONFLICT
					&& devices.manager.snapshot().stateOf("Split") == SyncState.CONFLICT);

			console.execute("select Clash");
			console.execute("click Sync");
			assertInstanceOf(ConflictScreen.class, devices.client.gui.screen());
			// Cancel returns to the world list without a transfer; the played contents checked
			// below are still in place on both sides.
			console.execute("click Cancel");
			assertInstanceOf(SelectWorldScreen.class, devices.client.gui.screen());
			// Keeping this device's copy pushes it over the other one, so the backup appears only
			// in the other device's saves.
			resolve(devices, console, "Clash", "Keep this device's copy");
			List<Path> backups = backups(devices.otherSaves(), "Clash");
			assertEquals(1, backups.size());
			assertEquals("clash, played there", Files.readString(backups.getFirst().resolve("region/r.0.0.mca")));
			assertEquals(List.of(), backups(devices.saves(), "Clash"));
			assertEquals("clash, played here", Files.readString(devices.otherSaves().resolve("Clash/region/r.0.0.mca")));

			// The button names the other device, "desktop"; keeping its copy pulls it here, so
			// this time the backup lands in this device's saves.
			resolve(devices, console, "Split", "Keep the copy from desktop");
			backups = backups(devices.saves(), "Split");
			assertEquals(1, backups.size());
			assertEquals("split, never synced, here", Files.readString(backups.getFirst().resolve("region/r.0.0.mca")));
			assertEquals("split, never synced, there", Files.readString(devices.saves().resolve("Split/region/r.0.0.mca")));
		}
	}

	/** Sync on a conflicting world, then the given choice; both copies match afterwards. */
	private static void resolve(Devices devices, Console console, String world, String choice) throws Exception {
		// The other device's beacon is handed to the peer registry again before each Sync press,
		// so the press finds it as the current peer.
		devices.showOther();
		console.execute("select " + world);
		console.execute("click Sync");
		assertInstanceOf(ConflictScreen.class, devices.client.gui.screen());
		// The console answers a click with "Pressed " plus the label, so this also proves the
		// conflict screen has a button with that label.
		assertEquals("Pressed " + choice, console.execute("click " + choice));
		// The transfer ends after the click returns, so this waits for both the world list and the
		// IN_SYNC state.
		devices.tickUntil(() -> devices.client.gui.screen() instanceof SelectWorldScreen
				&& devices.manager.snapshot().stateOf(world) == SyncState.IN_SYNC);
		assertTrue(devices.client.gui.toastManager().shown().contains("WorldFerry: Sync of " + world));
		// Each folder is scanned by its own device's scanner; equal aggregate hashes mean both
		// copies now match.
		assertEquals(devices.manager.scanner().scan(world, devices.saves().resolve(world)).aggregateHash(),
				devices.other.scanner().scan(world, devices.otherSaves().resolve(world)).aggregateHash());
	}

	private static List<Path> backups(Path saves, String world) throws IOException {
		try (Stream<Path> dirs = Files.list(saves)) {
			// Backups are sibling folders named after the world followed by "_conflict_", so a
			// prefix match finds them whatever follows.
			return dirs.filter(path -> path.getFileName().toString().startsWith(world + "_conflict_")).toList();
		}
	}
}
