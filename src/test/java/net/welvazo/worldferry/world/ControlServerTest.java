/*
 * Exercises the other device's ControlServer over loopback sockets. It covers a pull and a push
 * through a PeerSession, a push refused because the world is open there, handshake refusals, and a
 * declined pairing. Each test starts both devices through Devices. Most tests call pair first, so
 * sessions open without a trust prompt. The handshake test also speaks the wire protocol directly
 * with a hand-built hello, to send values the real client would not.
 */
package net.welvazo.worldferry.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;
import net.welvazo.worldferry.net.GameVersion;
import net.welvazo.worldferry.net.PeerSession;
import net.welvazo.worldferry.net.RemoteWorldInfo;
import net.welvazo.worldferry.net.TransferProgress;
import net.welvazo.worldferry.net.Wire;
import net.welvazo.worldferry.sync.WorldManifest;
import net.minecraft.client.User;
import net.minecraft.util.DirectoryLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlServerTest {
	@TempDir
	Path dir;

	/**
	 * Scans a folder under the id "w" and returns its aggregate hash, so two copies compare equal
	 * when the scanner sees the same contents. The caller passes the manager of the side the
	 * folder belongs to.
	 */
	private static String hash(WorldSyncManager manager, Path world) throws IOException {
		return manager.scanner().scan("w", world).aggregateHash();
	}

	@Test
	void aPullIntoAnEmptyFolderAndAPushWithADeletionAndABackupLeaveBothCopiesEqual() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Path theirs = Devices.world(devices.otherSaves(), "w", 1L, "old region");
			Path mine = devices.saves().resolve("w");
			devices.pair();
			// The last argument is false because the devices are already paired; the pairing test
			// below passes true to ask for a prompt.
			try (PeerSession session = devices.manager.openSession(devices.otherPeer(), false)) {
				// Against an empty manifest every remote file counts as new, so the whole world is
				// copied into the folder mine, which does not exist yet.
				session.pull("w", mine, WorldManifest.empty("w"), new TransferProgress());
				assertEquals(hash(devices.other, theirs), hash(devices.manager, mine));

				// Deleting r.0.0 and writing r.1.0 gives the push both a removal and an addition
				// to carry.
				Files.delete(mine.resolve("region/r.0.0.mca"));
				Files.writeString(mine.resolve("region/r.1.0.mca"), "new region");
				// The push is sent with its final argument true; the checks below expect the
				// replaced remote copy to be kept as a timestamped backup.
				session.push("w", mine, devices.manager.scanner().scan("w", mine), new TransferProgress(), true);
			}
			// Compared after the session is closed, so the push has been fully handled on the
			// other side.
			assertEquals(hash(devices.manager, mine), hash(devices.other, theirs));
			// The removal must reach the other side; a push that only added files would leave
			// r.0.0 there.
			assertFalse(Files.exists(theirs.resolve("region/r.0.0.mca")));
			List<Path> backups;
			try (Stream<Path> saves = Files.list(devices.otherSaves())) {
				// The backup name is the world id, "_conflict_", then date and time to the second,
				// separated by dashes and an underscore, as the pattern requires.
				backups = saves.filter(path -> path.getFileName().toString()
						.matches("w_conflict_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d")).toList();
			}
			assertEquals(1, backups.size());
			assertEquals("old region", Files.readString(backups.getFirst().resolve("region/r.0.0.mca")));
		}
	}

	@Test
	void aPushToAWorldOpenOnTheDesktopIsRefusedAsInUse() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			Path theirs = Devices.world(devices.otherSaves(), "w", 1L, "desktop region");
			Path mine = Devices.world(devices.saves(), "w", 2L, "laptop region");
			devices.pair();
			// Creating a DirectoryLock on the other device's world folder makes it look open in
			// the game there, which is what the refusal and the locked flag test.
			try (DirectoryLock open = DirectoryLock.create(theirs);
				 PeerSession session = devices.manager.openSession(devices.otherPeer(), false)) {
				WorldManifest manifest = devices.manager.scanner().scan("w", mine);
				// The refusal arrives as an IOException whose message names the world and the
				// other device by name.
				IOException refused = assertThrows(IOException.class,
						() -> session.push("w", mine, manifest, new TransferProgress(), false));
				assertEquals("\"w\" is in use on desktop - close it there and try again", refused.getMessage());
				// The session is still usable, and the world is listed as locked.
				List<RemoteWorldInfo> worlds = session.listWorlds();
				assertEquals(List.of("w"), worlds.stream().map(RemoteWorldInfo::worldId).toList());
				assertTrue(worlds.getFirst().locked());
			}
			// The other copy keeps its content, so the refused push changed nothing there.
			assertEquals("desktop region", Files.readString(theirs.resolve("region/r.0.0.mca")));
		}
	}

	@Test
	void theHandshakeRefusesAnotherAccountGameVersionProtocolAndAForgedIdReadably() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			devices.pair();
			// A User with another name gives a different profile id; connect receives it as the
			// account this side expects the other device to be signed in to.
			UUID otherAccount = new User("Someone else").getProfileId();
			IOException account = assertThrows(IOException.class, () -> PeerSession.connect(devices.otherPeer(),
					devices.manager.identity(), devices.manager.trustStore(), otherAccount, false));
			assertEquals("That device is signed in to a different Minecraft account", account.getMessage());

			// Both devices share GameVersion in one JVM, so another version is announced by a hand-made hello.
			assertEquals("That device is running Minecraft 0.0.1, this one is " + GameVersion.current()
							+ " - worlds can't be synced between different versions",
					refusal(devices, hello -> hello.addProperty("gameVersion", "0.0.1")));
			// For the protocol field only part of the message is checked.
			assertTrue(refusal(devices, hello -> hello.addProperty("version", 2)).contains("protocol mismatch"));
			// The hello carries the other device's real id but the stranger's public key, so the
			// id does not match the key.
			assertEquals("Device id does not match the public key it arrived with",
					refusal(devices, hello -> hello.addProperty("deviceId", devices.otherIdentity.deviceId().toString())));
		}
	}

	/** The error a hello from a new device of this account, changed by {@code change}, is refused with. */
	private static String refusal(Devices devices, Consumer<JsonObject> change) throws Exception {
		// A newly generated identity is a device the server has never trusted, signed in to the
		// same account as this device.
		DeviceIdentity stranger = new DeviceIdentity("stranger", DeviceKeys.generate());
		JsonObject hello = new JsonObject();
		hello.addProperty("version", 1);
		hello.addProperty("deviceId", stranger.deviceId().toString());
		hello.addProperty("deviceName", "stranger");
		hello.addProperty("accountId", devices.client.getUser().getProfileId().toString());
		hello.addProperty("publicKey", DeviceKeys.encodePublic(stranger.publicKey()));
		hello.addProperty("gameVersion", GameVersion.current());
		hello.addProperty("nonce", Base64.getEncoder().encodeToString(new byte[32]));
		change.accept(hello);
		// Connects straight to the other device's server port on loopback, bypassing PeerSession,
		// so the edited hello goes out as written.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), devices.otherServer.port())) {
			// A five-second read timeout keeps the test from hanging if the server never answers.
			socket.setSoTimeout(5000);
			Wire.writeJson(new DataOutputStream(socket.getOutputStream()), Wire.HELLO, hello);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Wire.expect throws an IOException when HELLO_ACK does not come back; its message is
			// what the callers compare.
			return assertThrows(IOException.class, () -> Wire.expect(in, Wire.HELLO_ACK)).getMessage();
		}
	}

	@Test
	void anUnpairedDeviceIsRefusedWhenTheDesktopsPlayerDeclines() throws Exception {
		try (Devices devices = Devices.start(dir)) {
			// With true, openSession asks the other device to pair and waits for its player's
			// answer, so it runs in a FutureTask on a thread of its own.
			FutureTask<PeerSession> pairing = new FutureTask<>(() -> devices.manager.openSession(devices.otherPeer(), true));
			new Thread(pairing).start();
			devices.tickUntil(() -> devices.other.pendingTrustPrompt() != null);
			// The pending prompt is an array read here with index 1 as the requesting device's
			// name and index 2 as its fingerprint.
			Object[] prompt = devices.other.pendingTrustPrompt();
			assertEquals(devices.manager.identity().deviceName(), prompt[1]);
			assertEquals(devices.manager.identity().fingerprint(), prompt[2]);
			devices.other.answerTrustPrompt(false);

			// FutureTask.get wraps the IOException thrown by openSession in an ExecutionException,
			// so the message is read from its cause.
			ExecutionException failed = assertThrows(ExecutionException.class, pairing::get);
			assertEquals("The other device declined the pairing request", failed.getCause().getMessage());
			// Trust is checked by device id together with the encoded public key, and neither side
			// may have stored it after the decline.
			assertFalse(devices.other.trustStore().isTrusted(devices.manager.identity().deviceId(),
					DeviceKeys.encodePublic(devices.manager.identity().publicKey())));
			assertFalse(devices.manager.isPeerTrusted(devices.otherPeer()));
		}
	}
}
