package net.welvazo.worldferry.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.welvazo.worldferry.ui.SyncButton;
import net.welvazo.worldferry.ui.SyncProgressScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import standin.Console;

class ServersSyncTest {
	@TempDir
	Path dir;

	@Test
	void syncButtonMergesBothServerLists() throws Exception {
		try (Devices d = Devices.start(dir)) {
			// Each device's servers.dat sits directly in its own game directory.
			Path mine = d.client.gameDirectory.toPath().resolve("servers.dat");
			Path theirs = d.otherClient.gameDirectory.toPath().resolve("servers.dat");
			Devices.servers(mine, "Home", "home.example.net", "Laptop Realm", "realm.example.net");
			Devices.servers(theirs, "Desktop Realm", "realm.example.net", "Work", "work.example.net");
			Console console = new Console(d.client);
			console.execute("servers");
			// No peer is visible yet, so the button on the multiplayer screen starts inactive.
			assertFalse(syncButton(d).active);
			// Re-running init rebuilds the widgets, and the click below goes through the rebuilt
			// button, which must still be inactive.
			d.rebuildScreen();
			assertEquals("\"Sync\" is inactive", console.execute("click Sync"));

			d.pair();
			d.showOther();
			d.tickUntil(() -> {
				// refreshNow is called on every poll, so the snapshot is rebuilt until it reports
				// the other device as peer.
				d.manager.refreshNow();
				return d.manager.snapshot().peer() != null;
			});
			SyncButton button = syncButton(d);
			assertEquals("Sync", button.getMessage().getString());
			assertTrue(button.active);
			assertEquals("Pressed Sync", console.execute("click Sync"));
			assertInstanceOf(SyncProgressScreen.class, d.client.gui.screen());
			d.tickUntil(() -> d.client.gui.screen() instanceof JoinMultiplayerScreen);

			assertEquals("WorldFerry: Sync of the server list", d.client.gui.toastManager().shown().getLast());
			byte[] merged = Files.readAllBytes(mine);
			assertArrayEquals(merged, Files.readAllBytes(theirs));
			// Both lists have realm.example.net, and the local name "Laptop Realm" is kept, so
			// four entries merge into three.
			assertEquals(List.of("Home", "Laptop Realm", "Work"), ServersMerge.namesIn(merged));
		}
	}

	@Test
	void mergeIsAUnionThenDropsWhatOneSideRemovedSinceTheBaseline() throws Exception {
		ServersMerge merge = new ServersMerge(dir);
		ServersMerge.Outcome first = merge.merge(
				nbt("A", "a.net", "B", "b.net"),
				nbt("B remote", "b.net", "C", "c.net"));
		// b.net is on both sides and the local name "B" wins over "B remote", so the union by
		// address is A, B, C.
		assertEquals(List.of("A", "B", "C"), ServersMerge.namesIn(first.merged()));

		// Since then the laptop dropped a.net and added d.net; the desktop dropped c.net and added e.net.
		ServersMerge.Outcome second = merge.merge(
				nbt("B", "b.net", "C", "c.net", "D", "d.net"),
				nbt("A", "a.net", "B", "b.net", "E", "e.net"));
		// After the first merge the baseline holds a, b and c. The laptop removed a and added d;
		// the desktop removed c and added e. The union is a to e; dropping a and c leaves B, D, E,
		// and removed counts those 2.
		assertEquals(List.of("B", "D", "E"), ServersMerge.namesIn(second.merged()));
		assertEquals(2, second.removed());
	}

	private static SyncButton syncButton(Devices d) {
		// Picks the first SyncButton among the current screen's children and throws if the screen
		// has none.
		return d.client.gui.screen().children().stream().filter(SyncButton.class::isInstance)
				.map(SyncButton.class::cast).findFirst().orElseThrow();
	}

	private byte[] nbt(String... nameIp) throws IOException {
		// Writes the list through Devices.servers into a temp file under dir and reads back the
		// raw NBT bytes that merge takes.
		Path file = Files.createTempFile(dir, "servers", ".dat");
		Devices.servers(file, nameIp);
		return Files.readAllBytes(file);
	}
}
