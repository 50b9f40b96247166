/*
 * Checks pairing from both ends through the console. In the first test this device runs its own
 * ControlServer. Other identities connect to it through a Peer built from this device's own beacon
 * data. Each request opens a TrustPromptScreen that the console accepts or denies, and a request
 * that comes while a world is being played is declined with no prompt. The second test starts from
 * a Sync press toward an unpaired device. This device's player is asked first, then the other
 * device's player, and once both accept, the sync goes on to the conflict screen.
 */
package net.welvazo.worldferry.world;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.discovery.DiscoveryPayload;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.net.ControlServer;
import net.welvazo.worldferry.net.PeerSession;
import net.welvazo.worldferry.ui.ConflictScreen;
import net.welvazo.worldferry.ui.TrustPromptScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

class PairingTest {
	/**
	 * The connecting side gets this message both after a Deny and when it is refused while a world
	 * is open.
	 */
	private static final String DECLINED = "The other device declined the pairing request";

	@TempDir
	Path dir;

	@Test
	void inboundRequestIsPromptedAcceptedDeniedAndRefusedWhileAWorldIsOpen() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Devices.world(devices.saves(), "Home", 1000L, "home");
			WorldSyncManager laptop = devices.manager;
			// A server for this device's own manager, on a free port (0), so requests can come in
			// to this device and raise its prompt.
			ControlServer server = new ControlServer(laptop.identity(), laptop.trustStore(), new WorldFerryBackend(laptop), 0);
			server.start();
			try {
				Console console = new Console(devices.client);
				UUID account = devices.client.getUser().getProfileId();
				DeviceIdentity self = laptop.identity();
				// Describes this device as a discovery beacon would, pointing at the new server's
				// port, so other identities can connect to it.
				Peer peer = new Peer(new DiscoveryPayload(self.deviceId(), self.deviceName(), "1.0.0", account,
						DeviceKeys.encodePublic(self.publicKey()), server.port()), InetAddress.getLoopbackAddress(), System.nanoTime());

				// The handshake waits for the answer to the prompt, which only comes from ticking
				// and clicking here, so connect runs on its own thread.
				CompletableFuture<String> accepted = connect(peer, devices.otherIdentity, devices.other.trustStore(), account);
				devices.tickUntil(() -> devices.client.gui.screen() instanceof TrustPromptScreen);
				String prompt = console.execute("show");
				assertTrue(prompt.contains("Device: desktop"), prompt);
				assertTrue(prompt.contains("Fingerprint: " + devices.otherIdentity.fingerprint()), prompt);
				console.execute("click Accept");
				// A null result means the session opened, that is, pairing succeeded.
				assertNull(accepted.get(5, TimeUnit.SECONDS));
				assertTrue(trusts(laptop.trustStore(), devices.otherIdentity));
				// Accepting stores trust on both sides: here for the desktop's identity, and on
				// the desktop for this device.
				assertTrue(trusts(devices.other.trustStore(), self));

				DeviceIdentity stranger = new DeviceIdentity("tablet", DeviceKeys.generate());
				// The stranger gets its own trust file, apart from both devices, so it starts
				// trusting nobody.
				TrustStore strangerTrust = new TrustStore(dir.resolve("tablet-trusted.json"));
				CompletableFuture<String> denied = connect(peer, stranger, strangerTrust, account);
				devices.tickUntil(() -> devices.client.gui.screen() instanceof TrustPromptScreen);
				console.execute("click Deny");
				assertEquals(DECLINED, denied.get(5, TimeUnit.SECONDS));
				assertFalse(trusts(laptop.trustStore(), stranger));

				console.execute("worlds");
				// The world list may not show Home yet, so selection is retried on every tick
				// until it succeeds.
				devices.tickUntil(() -> select(console, "Home"));
				console.execute("click Play Selected World");
				// Playing the selected world sets client.level, which the next refusal depends on.
				assertNotNull(devices.client.level);
				// While a world is open, the connection is declined without waiting for any answer
				// from the player.
				assertEquals(DECLINED, connect(peer, stranger, strangerTrust, account).get(5, TimeUnit.SECONDS));
				// A few extra ticks would give a queued prompt time to open; none may appear.
				for (int i = 0; i < 5; i++) devices.client.tick();
				assertFalse(devices.client.gui.screen() instanceof TrustPromptScreen);
				assertNull(laptop.pendingTrustPrompt());
				assertEquals("Left the world", console.execute("leave"));
			} finally {
				// This server was started by the test, so it is closed here; closing Devices only
				// stops the other device's server.
				server.close();
			}
		}
	}

	@Test
	void syncWithAnUntrustedDeviceAsksBothSidesThenPairs() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Devices.world(devices.saves(), "Home", 1000L, "home");
			Devices.world(devices.otherSaves(), "Home", 1000L, "desktop home");
			devices.showOther();
			Console console = new Console(devices.client);
			console.execute("worlds");
			// Sync needs the other device as the snapshot's peer, so the test waits for that and
			// for Home to be selectable.
			devices.tickUntil(() -> devices.manager.snapshot().peer() != null
					&& select(console, "Home"));
			console.execute("click Sync");
			// A Sync press toward an untrusted peer opens this device's prompt first, before
			// anything is sent.
			assertInstanceOf(TrustPromptScreen.class, devices.client.gui.screen());
			String prompt = console.execute("show");
			assertTrue(prompt.contains("Pair with desktop?"), prompt);
			assertTrue(prompt.contains("Device: desktop"), prompt);
			assertTrue(prompt.contains("Fingerprint: " + devices.otherIdentity.fingerprint()), prompt);

			console.execute("click Accept");
			// Accepting here sends the pairing request, which then waits on the other device's own
			// prompt.
			devices.tickUntil(() -> devices.other.pendingTrustPrompt() != null);
			Object[] request = devices.other.pendingTrustPrompt();
			assertEquals(devices.manager.identity().deviceName(), request[1]);
			assertEquals(devices.manager.identity().fingerprint(), request[2]);
			devices.other.answerTrustPrompt(true);
			// Ticked without a pause, so the client takes the pairing result as soon as it comes.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& !devices.client.gui.toastManager().shown().contains("WorldFerry: Paired with desktop"); ) {
				devices.client.tick();
			}
			assertTrue(devices.client.gui.toastManager().shown().contains("WorldFerry: Paired with desktop"));
			assertTrue(trusts(devices.manager.trustStore(), devices.otherIdentity));
			assertTrue(trusts(devices.other.trustStore(), devices.manager.identity()));
			// Never synced and different: once paired, the sync goes on to the Conflict screen.
			devices.tickUntil(() -> devices.manager.snapshot().stateOf("Home") == SyncState.CONFLICT);
			// A few ticks let the sync that follows pairing open its screen.
			for (int i = 0; i < 5; i++) devices.client.tick();
			assertInstanceOf(ConflictScreen.class, devices.client.gui.screen(), "the sync goes on after pairing");
		}
	}

	/**
	 * True only when the console replies with "Selected". The IOException is rethrown unchecked
	 * because this runs inside BooleanSupplier conditions.
	 */
	private static boolean select(Console console, String world) {
		try {
			return console.execute("select " + world).startsWith("Selected");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static boolean trusts(TrustStore store, DeviceIdentity device) {
		return store.isTrusted(device.deviceId(), DeviceKeys.encodePublic(device.publicKey()));
	}

	/** Connects from another device on a thread of its own: null once paired, or the failure. */
	private static CompletableFuture<String> connect(Peer peer, DeviceIdentity self, TrustStore trust, UUID account) {
		CompletableFuture<String> result = new CompletableFuture<>();
		new Thread(() -> {
			// Passing true lets the handshake ask for pairing. The session is closed at once,
			// because only whether it opens matters.
			try (PeerSession session = PeerSession.connect(peer, self, trust, account, true)) {
				result.complete(null);
			} catch (IOException e) {
				// On failure the exception's message becomes the result, so callers compare text
				// instead of catching.
				result.complete(e.getMessage());
			}
		}).start();
		return result;
	}
}
