/*
 * Drives the mod through StandInClient in a temporary folder. The first test boots repeatedly over
 * the same folder: the identity in config/worldferry/device.json is kept across boots, and a fresh
 * one is written when that file is unreadable. The second test runs a full start and stop. It
 * checks the log output, that the control port is bound, that a peer on another account is
 * refused, that the hash cache is saved on stop, and that the port is closed afterwards.
 * controlPort reads the manager's private control server by reflection to learn which port it
 * bound.
 */
package net.welvazo.worldferry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.discovery.DiscoveryPayload;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.net.ControlServer;
import net.welvazo.worldferry.net.PeerSession;
import net.welvazo.worldferry.world.Devices;
import net.welvazo.worldferry.world.WorldSyncManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import standin.StandInClient;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldFerryTest {
	/**
	 * Each test gets a fresh folder; device.json, the hash cache and the saves are all created
	 * under it.
	 */
	@TempDir
	Path dir;

	@Test
	void bootKeepsTheDeviceIdentityAndReplacesAnUnreadableOne() throws Exception {
		// The first boot creates device.json; the stored private key must decode, and the id
		// derived from the stored public key must be the one the sync manager reports.
		StandInClient.boot(dir, "Player");
		Path file = dir.resolve("config/worldferry/device.json");
		JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertFalse(json.get("deviceName").getAsString().isBlank());
		DeviceKeys.decodePrivate(json.get("privateKey").getAsString());
		UUID first = DeviceKeys.deviceIdFor(DeviceKeys.decodePublic(json.get("publicKey").getAsString()));
		assertEquals(first, WorldFerry.syncManager().identity().deviceId());

		// Booting again over the same folder must load the stored identity rather than generate a
		// new one.
		StandInClient.boot(dir, "Player");
		assertEquals(first, WorldFerry.syncManager().identity().deviceId());

		// With the file no longer valid JSON, boot makes a new key pair and rewrites the file, so
		// the id changes and again matches the stored public key.
		Files.writeString(file, "{not json");
		StandInClient.boot(dir, "Player");
		UUID replaced = WorldFerry.syncManager().identity().deviceId();
		assertNotEquals(first, replaced);
		json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(replaced, DeviceKeys.deviceIdFor(DeviceKeys.decodePublic(json.get("publicKey").getAsString())));
	}

	/** The one test that starts the mod: discovery's UDP bind is made to fail first, so nothing is broadcast. */
	@Test
	void startServesTheControlPortStopClosesItAndSavesTheHashCacheVerifyModeLogs() throws Exception {
		// Holding UDP 25585 on loopback makes discovery's own bind fail, which is checked in the
		// log below; when another program already holds the port, the test is aborted instead.
		DatagramSocket blocker;
		try {
			blocker = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25585));
		} catch (BindException taken) {
			Assumptions.abort("UDP 25585 is in use; discovery can't be kept from broadcasting");
			return;
		}
		// The control server gets 25586 only when it is free and otherwise binds any free port, so
		// the probe decides whether the exact port can be asserted.
		boolean preferredFree;
		try (ServerSocket probe = new ServerSocket(25586)) {
			preferredFree = true;
		} catch (IOException taken) {
			preferredFree = false;
		}
		// System.err is captured only around boot and start, because the bind failure and the
		// verify lines appear there; the inner finally restores it even if boot throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Set before boot so the verify lines are written, and cleared in the outer finally so
		// later tests don't inherit it.
		System.setProperty("worldferry.verifyMixins", "true");
		Minecraft client = null;
		try (blocker) {
			System.setErr(new PrintStream(log, true));
			try {
				client = StandInClient.boot(dir, "Player");
				StandInClient.started(client);
			} finally {
				System.setErr(err);
			}
			String text = log.toString();
			assertTrue(text.contains("Couldn't bind UDP port 25585"), text);
			for (String target : new String[]{"worldselection.SelectWorldScreen", "worldselection.WorldSelectionList",
					"worldselection.WorldSelectionList$WorldListEntry", "multiplayer.JoinMultiplayerScreen"}) {
				assertTrue(text.contains("[verify] mixins applied cleanly to net.minecraft.client.gui.screens." + target), text);
			}
			// The coordinates are matched with \d+, so any position passes as long as the button
			// is reported in the action bar.
			assertTrue(text.matches("(?s).*SelectWorldScreen sync button at \\(\\d+, \\d+\\) - in the action bar.*"), text);
			assertTrue(text.matches("(?s).*JoinMultiplayerScreen sync button at \\(\\d+, \\d+\\) - in the action bar.*"), text);

			WorldSyncManager manager = WorldFerry.syncManager();
			int port = controlPort(manager);
			if (preferredFree) assertEquals(25586, port);
			// The peer carries this device's own id, key and bound port but a different account,
			// and connecting to it as "stranger" must fail with the account mismatch message.
			DeviceIdentity stranger = new DeviceIdentity("stranger", DeviceKeys.generate());
			UUID otherAccount = new User("Someone else").getProfileId();
			Peer self = new Peer(new DiscoveryPayload(manager.identity().deviceId(), "laptop", "1.0.0", otherAccount,
					DeviceKeys.encodePublic(manager.identity().publicKey()), port), InetAddress.getLoopbackAddress(),
					System.nanoTime());
			IOException refused = assertThrows(IOException.class, () -> PeerSession.connect(self, stranger,
					new TrustStore(dir.resolve("stranger.json")), otherAccount, true));
			assertTrue(refused.getMessage().contains("signed in to a different Minecraft account"), refused.getMessage());

			// The scan fills the hash cache without writing it; the file appears only when
			// stopping saves it, and it must then list the world's region file.
			Path world = Devices.world(dir.resolve("saves"), "w", 1L, "region");
			manager.scanner().scan("w", world);
			Path cache = dir.resolve("config/worldferry/hash-cache.json");
			assertFalse(Files.exists(cache));

			StandInClient.stopping(client);
			assertTrue(Files.readString(cache).contains("region/r.0.0.mca"));
			// Once stopped, the control port must refuse connections, so opening a socket to it
			// throws.
			assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
		} finally {
			System.clearProperty("worldferry.verifyMixins");
			// Stops the client when an assertion above failed before the regular stop.
			if (client != null) StandInClient.stopping(client); // a second stop does nothing
		}
	}

	/**
	 * WorldSyncManager keeps its ControlServer in the private field controlServer; port() returns
	 * 0 when the server isn't listening.
	 */
	private static int controlPort(WorldSyncManager manager) throws ReflectiveOperationException {
		Field field = WorldSyncManager.class.getDeclaredField("controlServer");
		field.setAccessible(true);
		return ((ControlServer) field.get(manager)).port();
	}
}
