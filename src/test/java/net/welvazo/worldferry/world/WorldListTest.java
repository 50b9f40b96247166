/*
 * Checks how the Select World list shows worlds from the paired desktop, and the rule that picks
 * each world's sync state. A remote-only world is placed by last-played time among the local ones,
 * dimmed, drawn from a cached icon and cannot be played. SyncStateStore.classify is traced through
 * the cases with and without a baseline and with an interrupted transfer. The Sync button's
 * tooltip and pull sprite, and the badge on a world changed here, follow the selected world's
 * state.
 */
package net.welvazo.worldferry.world;

import static net.welvazo.worldferry.world.SyncState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class WorldListTest {
	@TempDir
	Path dir;

	@Test
	void remoteOnlyWorldIsListedByLastPlayedDimmedWithItsIconCachedAndNoPlay() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Devices.world(devices.saves(), "Newest", 3000L, "n");
			Devices.world(devices.saves(), "Oldest", 1000L, "o");
			// Arbitrary bytes, compared byte for byte with the cached copy.
			byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
			Files.write(Devices.world(devices.otherSaves(), "Middle", 2000L, "m").resolve("icon.png"), icon);
			devices.pair();
			devices.showOther();
			Console console = new Console(devices.client);
			console.execute("worlds");
			// Three rows: two local worlds and the desktop-only Middle.
			devices.tickUntil(() -> ((SelectWorldScreen) devices.client.gui.screen()).list().children().size() == 3);

			String shown = console.execute("show");
			// Rows go by last played, newest first: Newest (3000), Middle (2000), Oldest (1000),
			// with the remote row labelled as desktop-only.
			assertTrue(shown.matches("(?s).*row \"Newest\".*\n  row \"Middle\" - Only on desktop\n  row \"Oldest\".*"), shown);
			// Exactly one fill of this colour: one for the single remote-only row.
			assertEquals(1, count(shown, "colour 99101010"), shown);
			Path cached = devices.manager.cachedIconPath("Middle");
			// The icon is copied under the laptop's config folder and then drawn from that copy.
			assertTrue(cached.startsWith(dir.resolve("laptop/config/worldferry/remote-icons")), cached.toString());
			assertArrayEquals(icon, Files.readAllBytes(cached));
			assertTrue(shown.contains("icon " + cached + " - found"), shown);

			console.execute("select Middle");
			assertTrue(console.execute("show").contains("button \"Play Selected World\" inactive"));
		}
	}

	@Test
	void classifyDecidesFromBothHashesTheBaselineAndAnInterruptedTransfer() {
		SyncStateStore store = SyncStateStore.open(dir);
		// With no baseline, one missing hash gives the side that has the world, two different
		// hashes give CONFLICT, and equal ones give IN_SYNC and record that hash as the baseline.
		assertEquals(LOCAL_ONLY, store.classify("w", "a", null));
		assertEquals(REMOTE_ONLY, store.classify("w", null, "a"));
		assertEquals(CONFLICT, store.classify("w", "a", "b"));
		assertEquals(IN_SYNC, store.classify("w", "a", "a"));
		assertEquals("a", store.baselineHash("w"));
		// With baseline "a", the side still at "a" is the old one: local a / remote b is
		// REMOTE_NEWER, b / a is LOCAL_NEWER, and b / c (both changed) is CONFLICT.
		assertEquals(REMOTE_NEWER, store.classify("w", "a", "b"));
		assertEquals(LOCAL_NEWER, store.classify("w", "b", "a"));
		assertEquals(CONFLICT, store.classify("w", "b", "c"));
		assertEquals(IN_SYNC, store.classify("w", "d", "d"));
		// Reopening the store from disk still gives "d", so each IN_SYNC result is stored.
		assertEquals("d", SyncStateStore.open(dir).baselineHash("w"));

		// An unfinished push (false) forces LOCAL_NEWER, though local d against remote e with
		// baseline d would otherwise be REMOTE_NEWER.
		store.beginTransfer("w", false);
		assertEquals(LOCAL_NEWER, store.classify("w", "d", "e"));
		// An unfinished pull (true) forces REMOTE_NEWER, where e / f with baseline d would
		// otherwise be CONFLICT.
		store.beginTransfer("w", true);
		assertEquals(REMOTE_NEWER, store.classify("w", "e", "f"));
	}

	@Test
	void syncButtonAndBadgeFollowTheSelectedWorldsState() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Devices.world(devices.saves(), "Ahead", 3000L, "ahead, changed here");
			Path aheadThere = Devices.world(devices.otherSaves(), "Ahead", 3000L, "ahead");
			Path behind = Devices.world(devices.saves(), "Behind", 2000L, "behind");
			Devices.world(devices.otherSaves(), "Behind", 2000L, "behind, changed there");
			Devices.world(devices.saves(), "Same", 1000L, "same");
			Devices.world(devices.otherSaves(), "Same", 1000L, "same");
			// Ahead's baseline is the desktop's hash, so it is LOCAL_NEWER. Behind's baseline is
			// the local hash, so it is REMOTE_NEWER. Same has no baseline but equal hashes, so it
			// is IN_SYNC.
			devices.manager.stateStore().record("Ahead", devices.other.scanner().scan("Ahead", aheadThere).aggregateHash());
			devices.manager.stateStore().record("Behind", devices.manager.scanner().scan("Behind", behind).aggregateHash());
			devices.pair();
			devices.showOther();
			Console console = new Console(devices.client);
			console.execute("worlds");
			devices.tickUntil(() -> devices.manager.snapshot().stateOf("Behind") == REMOTE_NEWER);
			devices.rebuildScreen();
			// With no world selected, Sync is inactive and its tooltip asks for a selection.
			assertTrue(console.execute("show").contains("button \"Sync\" inactive, tooltip \"Select a world to sync\""));
			assertEquals(LOCAL_NEWER, devices.manager.snapshot().stateOf("Ahead"));
			assertEquals(IN_SYNC, devices.manager.snapshot().stateOf("Same"));

			console.execute("select Behind");
			String shown = console.execute("show");
			assertTrue(shown.contains("button \"Sync\" active, tooltip \"Newer on desktop: sync to bring it here\""), shown);
			assertTrue(shown.contains("sprite worldferry:sync_pull"), shown);
			// The badge line must come two lines after Ahead's text line, which puts it in Ahead's
			// row; Same, being in sync, has none.
			assertTrue(shown.matches("(?s).*text \"Ahead\"[^\n]*\n[^\n]*\n  sprite worldferry:badge_dirty .*"), shown);
			assertFalse(shown.matches("(?s).*text \"Same\"[^\n]*\n[^\n]*\n  sprite worldferry:badge_dirty .*"), shown);

			console.execute("select Same");
			assertTrue(console.execute("show").contains("button \"Sync\" inactive, tooltip \"In sync\""));
		}
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a text ending in the part still counts:
		// "x,y," split on "," gives 3 pieces, so 2 matches.
		return text.split(Pattern.quote(part), -1).length - 1;
	}
}
