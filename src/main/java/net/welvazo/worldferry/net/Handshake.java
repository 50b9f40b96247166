package net.welvazo.worldferry.net;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import net.welvazo.worldferry.WorldFerryLog;
import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;
import net.welvazo.worldferry.device.TrustStore;

/**
 * The mutual authentication that runs on a new connection before any other
 * frame is exchanged.
 *
 * <p>Four messages, two round trips: each side sends its identity and a random
 * nonce, both derive the same {@linkplain DeviceKeys#sessionKey session key},
 * then each side proves to the other that it holds the private half of the key
 * it announced.
 *
 * <p>On the accepting side an unknown device of the same account is only
 * trusted after {@link SyncBackend#requestTrust} approves it; otherwise the
 * connection is refused with an error frame.
 */
public final class Handshake {
	/**
	 * One shared SecureRandom supplies every nonce. Fresh, unpredictable nonces stop a proof
	 * recorded on one connection from being accepted on another.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int NONCE_BYTES = 32;

	private static final String CLIENT_LABEL = "worldferry-client";
	private static final String SERVER_LABEL = "worldferry-server";

	private Handshake() {
	}

	/** The outcome of a successful handshake. */
	public record Result(UUID deviceId, String deviceName, byte[] sessionKey) {
	}

	/**
	 * Accepts an inbound connection: reads the client's hello, decides whether
	 * the device is trusted (asking the user if not), and proves our own
	 * identity.
	 */
	public static Result serverSide(DataInputStream in, DataOutputStream out, DeviceIdentity self,
									TrustStore trust, SyncBackend backend) throws IOException {
		JsonObject hello = Wire.expect(in, Wire.HELLO).json();

		// The version is checked before anything else in the hello is read, so a peer speaking
		// another version gets a readable error frame.
		int version = hello.get("version").getAsInt();
		if (version != 1) {
			Wire.writeError(out, "WorldFerry protocol mismatch: the other device speaks version " + version);
			throw new IOException("Protocol version mismatch: " + version);
		}

		String publicKeyText = hello.get("publicKey").getAsString();
		// A key that fails to decode is reported to the peer with an error frame before the
		// IOException is thrown.
		PublicKey clientKey = decode(out, publicKeyText);
		UUID clientId = UUID.fromString(hello.get("deviceId").getAsString());
		// The id must be the one derived from the announced key. Otherwise a peer could present
		// its own key under another device's id and inherit that device's trust.
		if (!DeviceKeys.deviceIdFor(clientKey).equals(clientId)) {
			Wire.writeError(out, "Device id does not match the public key it arrived with");
			throw new IOException("Peer claimed an id not derived from its key");
		}
		// A hello without gameVersion is checked as "unknown" rather than skipped.
		String clientGame = hello.has("gameVersion") ? hello.get("gameVersion").getAsString() : GameVersion.UNKNOWN;
		if (!GameVersion.isCompatibleWith(clientGame)) {
			Wire.writeError(out, "That device is running Minecraft " + clientGame
					+ ", this one is " + GameVersion.current() + " - worlds can't be synced between different versions");
			throw new IOException("Minecraft version mismatch: " + clientGame + " vs " + GameVersion.current());
		}

		String clientName = hello.get("deviceName").getAsString();
		UUID clientAccount = UUID.fromString(hello.get("accountId").getAsString());

		// Only devices signed in to the same account may connect at all.
		UUID ourAccount = backend.accountId();
		// A null local account means nobody is signed in, and every inbound connection is refused.
		if (ourAccount == null || !ourAccount.equals(clientAccount)) {
			Wire.writeError(out, "That device is signed in to a different Minecraft account");
			throw new IOException("Account mismatch from " + clientId);
		}

		// Trust is looked up by id together with the exact key text sent. A device is trusted only
		// after approval, and a declined one is asked again on its next attempt.
		if (!trust.isTrusted(clientId, publicKeyText)) {
			WorldFerryLog.LOGGER.info("Device {} ({}) is asking to pair", clientName, DeviceKeys.fingerprint(clientKey));
			if (!backend.requestTrust(clientId, clientName, DeviceKeys.fingerprint(clientKey))) {
				Wire.writeError(out, "The other device declined the pairing request");
				throw new IOException("Pairing declined for " + clientId);
			}
			trust.trust(clientId, clientName, publicKeyText);
		}

		byte[] clientNonce = Base64.getDecoder().decode(hello.get("nonce").getAsString());
		byte[] serverNonce = nonce();

		JsonObject ack = new JsonObject();
		ack.addProperty("deviceId", self.deviceId().toString());
		ack.addProperty("deviceName", self.deviceName());
		ack.addProperty("publicKey", DeviceKeys.encodePublic(self.publicKey()));
		ack.addProperty("gameVersion", GameVersion.current());
		ack.addProperty("nonce", Base64.getEncoder().encodeToString(serverNonce));
		Wire.writeJson(out, Wire.HELLO_ACK, ack);

		// Both sides pass the nonces in the same order (client, then server), so both derive the
		// same session key.
		byte[] sessionKey = agree(out, self, clientKey, clientNonce, serverNonce);

		// The client proves first; only after that do we send our own proof.
		String clientProof = Wire.expect(in, Wire.AUTH).json().get("proof").getAsString();
		// The client's proof covers the server's fresh nonce under the client label. It cannot be
		// replayed from an older connection or echoed back as a server proof.
		String expectedClient = mac(out, sessionKey, CLIENT_LABEL, serverNonce);
		if (!DeviceKeys.proofMatches(expectedClient, clientProof)) {
			Wire.writeError(out, "Authentication failed");
			throw new IOException("Peer " + clientId + " failed to prove its key");
		}

		JsonObject result = new JsonObject();
		// Our proof is sent only after the client's proof has checked out. A peer that cannot
		// authenticate never receives a proof from us.
		result.addProperty("proof", mac(out, sessionKey, SERVER_LABEL, clientNonce));
		Wire.writeJson(out, Wire.AUTH_RESULT, result);

		WorldFerryLog.LOGGER.info("Authenticated inbound connection from {}", clientName);
		return new Result(clientId, clientName, sessionKey);
	}

	/**
	 * Connects outbound: announces ourselves, learns who we are talking to, and
	 * either trusts them, pairs with them (when {@code allowNewPairing} is set)
	 * or refuses.
	 */
	public static Result clientSide(DataInputStream in, DataOutputStream out, DeviceIdentity self,
									TrustStore trust, UUID accountId, boolean allowNewPairing) throws IOException {
		byte[] clientNonce = nonce();

		JsonObject hello = new JsonObject();
		hello.addProperty("version", 1);
		hello.addProperty("deviceId", self.deviceId().toString());
		hello.addProperty("deviceName", self.deviceName());
		hello.addProperty("accountId", accountId.toString());
		hello.addProperty("publicKey", DeviceKeys.encodePublic(self.publicKey()));
		hello.addProperty("gameVersion", GameVersion.current());
		hello.addProperty("nonce", Base64.getEncoder().encodeToString(clientNonce));
		Wire.writeJson(out, Wire.HELLO, hello);

		JsonObject ack = Wire.expect(in, Wire.HELLO_ACK).json();
		String publicKeyText = ack.get("publicKey").getAsString();
		PublicKey serverKey = decode(out, publicKeyText);
		UUID serverId = UUID.fromString(ack.get("deviceId").getAsString());
		String serverName = ack.get("deviceName").getAsString();
		// On the client side, mismatches throw without sending an error frame, and the caller
		// closes the socket.
		if (!DeviceKeys.deviceIdFor(serverKey).equals(serverId)) {
			throw new IOException("Peer claimed an id not derived from its key");
		}
		String serverGame = ack.has("gameVersion") ? ack.get("gameVersion").getAsString() : GameVersion.UNKNOWN;
		if (!GameVersion.isCompatibleWith(serverGame)) {
			throw new IOException("That device is running Minecraft " + serverGame + ", this one is "
					+ GameVersion.current() + " - worlds can't be synced between different versions");
		}

		if (!trust.isTrusted(serverId, publicKeyText)) {
			// With allowNewPairing set, an unknown server is trusted without asking the user.
			if (!allowNewPairing) {
				throw new IOException("That device is not paired with this one yet");
			}
			trust.trust(serverId, serverName, publicKeyText);
		}

		byte[] serverNonce = Base64.getDecoder().decode(ack.get("nonce").getAsString());
		byte[] sessionKey = agree(out, self, serverKey, clientNonce, serverNonce);

		JsonObject auth = new JsonObject();
		auth.addProperty("proof", mac(out, sessionKey, CLIENT_LABEL, serverNonce));
		Wire.writeJson(out, Wire.AUTH, auth);

		String serverProof = Wire.expect(in, Wire.AUTH_RESULT).json().get("proof").getAsString();
		String expectedServer = mac(out, sessionKey, SERVER_LABEL, clientNonce);
		if (!DeviceKeys.proofMatches(expectedServer, serverProof)) {
			throw new IOException("The other device failed to prove its key");
		}

		WorldFerryLog.LOGGER.info("Authenticated outbound connection to {}", serverName);
		return new Result(serverId, serverName, sessionKey);
	}

	/**
	 * Each nonce is NONCE_BYTES (32) random bytes, one per connection and per side.
	 */
	private static byte[] nonce() {
		byte[] bytes = new byte[NONCE_BYTES];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Any decoding failure becomes an IOException, so callers only handle one exception type.
	 */
	private static PublicKey decode(DataOutputStream out, String text) throws IOException {
		try {
			return DeviceKeys.decodePublic(text);
		} catch (Exception e) {
			Wire.writeError(out, "Unreadable public key");
			throw new IOException("Peer sent an unreadable public key", e);
		}
	}

	private static byte[] agree(DataOutputStream out, DeviceIdentity self, PublicKey peer,
								byte[] clientNonce, byte[] serverNonce) throws IOException {
		try {
			return DeviceKeys.sessionKey(self.privateKey(), peer, clientNonce, serverNonce);
		} catch (Exception e) {
			Wire.writeError(out, "Key agreement failed");
			throw new IOException("Key agreement failed", e);
		}
	}

	/** Computes the proof for {@code label} over the given nonce with the session key. */
	private static String mac(DataOutputStream out, byte[] sessionKey, String label, byte[] nonce) throws IOException {
		try {
			return DeviceKeys.proof(sessionKey, label, nonce);
		} catch (Exception e) {
			Wire.writeError(out, "Key agreement failed");
			throw new IOException("Couldn't compute an authentication proof", e);
		}
	}
}
