package net.welvazo.worldferry.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.welvazo.worldferry.WorldFerryLog;
import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.sync.FileEntry;
import net.welvazo.worldferry.sync.WorldManifest;

/**
 * One authenticated connection to a peer: the client side of the protocol.
 */
public final class PeerSession implements AutoCloseable {
	/**
	 * This limit covers only the TCP connect. Reads use the separate 30 s socket timeout.
	 */
	private static final int CONNECT_TIMEOUT_MS = 8000;

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final Handshake.Result peer;

	private PeerSession(Socket socket, DataInputStream in, DataOutputStream out, Handshake.Result peer) {
		this.socket = socket;
		this.in = in;
		this.out = out;
		this.peer = peer;
	}

	/**
	 * Connects to a peer and completes the handshake.
	 *
	 * @param allowNewPairing true to trust a device that is not paired yet
	 */
	public static PeerSession connect(Peer target, DeviceIdentity self, TrustStore trust,
									  UUID accountId, boolean allowNewPairing) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(target.address(), target.controlPort()), CONNECT_TIMEOUT_MS);
			// A generous read timeout guards against a peer that vanished mid-transfer.
			socket.setSoTimeout(30_000);
			// Every frame is flushed on its own, so disabling Nagle's algorithm keeps small
			// request/response round trips from being delayed.
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			Handshake.Result peer = Handshake.clientSide(in, out, self, trust, accountId, allowNewPairing);
			return new PeerSession(socket, in, out, peer);
		} catch (IOException | RuntimeException e) {
			// Closing the socket on a failed connect or handshake, a malformed reply included, keeps
			// it from leaking. A close failure is ignored so the original exception reaches the caller.
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	public String peerName() {
		return peer.deviceName();
	}

	public UUID peerDeviceId() {
		return peer.deviceId();
	}

	/**
	 * Requests share one stream and each waits for its response, so calls on one session must not
	 * overlap.
	 */
	public List<RemoteWorldInfo> listWorlds() throws IOException {
		Wire.writeEmpty(out, Wire.REQ_WORLDS);
		JsonObject response = Wire.expect(in, Wire.RES_WORLDS).json();
		List<RemoteWorldInfo> worlds = new ArrayList<>();
		JsonArray array = response.getAsJsonArray("worlds");
		for (JsonElement element : array) {
			worlds.add(RemoteWorldInfo.fromJson(element.getAsJsonObject()));
		}
		return worlds;
	}

	/** Asks the peer for the manifest of one of its worlds. */
	public WorldManifest remoteManifest(String worldId) throws IOException {
		JsonObject request = new JsonObject();
		request.addProperty("worldId", worldId);
		Wire.writeJson(out, Wire.REQ_MANIFEST, request);
		return WorldManifest.fromJson(Wire.expect(in, Wire.RES_MANIFEST).json());
	}

	/**
	 * Pulls the peer's world into a local directory: fetches the manifest,
	 * requests only the files that differ, and applies the peer's deletions.
	 * Returns the peer's manifest.
	 */
	public WorldManifest pull(String worldId, Path localWorldDir, WorldManifest localManifest,
							  TransferProgress progress) throws IOException {
		progress.stage("comparing");
		WorldManifest remote = remoteManifest(worldId);

		List<FileEntry> needed = remote.filesMissingFrom(localManifest);
		List<String> deletions = remote.pathsDeletedSince(localManifest);

		// Progress is sized in bytes. Files of 100, 200 and 50 bytes give a total of 350.
		long totalBytes = needed.stream().mapToLong(FileEntry::size).sum();
		progress.begin("downloading", needed.size(), totalBytes);
		WorldFerryLog.LOGGER.info("Pulling {}: {} file(s), {} bytes, {} deletion(s)",
				worldId, needed.size(), totalBytes, deletions.size());

		JsonArray paths = new JsonArray();
		for (FileEntry file : needed) {
			paths.add(file.path());
		}
		JsonObject request = new JsonObject();
		request.addProperty("worldId", worldId);
		request.add("paths", paths);
		Wire.writeJson(out, Wire.REQ_FILES, request);

		FileTransfer.receiveFiles(in, localWorldDir, progress);
		// Deletions run only after every file was received. A failed download throws first and
		// leaves the local files still present.
		FileTransfer.applyDeletions(localWorldDir, deletions);
		return remote;
	}

	/**
	 * Pushes a local world to the peer: sends the deletions and every file the
	 * peer is missing. Returns the manifest that was pushed.
	 */
	public WorldManifest push(String worldId, Path localWorldDir, WorldManifest localManifest,
							  TransferProgress progress, boolean requestBackup) throws IOException {
		progress.stage("comparing");
		WorldManifest remote = remoteManifest(worldId);

		// The comparison runs the other way from pull: the local manifest is compared against the
		// remote one.
		List<FileEntry> needed = localManifest.filesMissingFrom(remote);
		List<String> deletions = localManifest.pathsDeletedSince(remote);

		long totalBytes = needed.stream().mapToLong(FileEntry::size).sum();
		progress.begin("uploading", needed.size(), totalBytes);
		WorldFerryLog.LOGGER.info("Pushing {}: {} file(s), {} bytes, {} deletion(s)",
				worldId, needed.size(), totalBytes, deletions.size());

		JsonArray deleteArray = new JsonArray();
		for (String path : deletions) {
			deleteArray.add(path);
		}
		JsonObject header = new JsonObject();
		header.addProperty("worldId", worldId);
		header.add("delete", deleteArray);
		header.addProperty("backup", requestBackup);
		// The header carries the deletions and the backup flag ahead of any file data.
		Wire.writeJson(out, Wire.PUSH_BEGIN, header);

		List<String> paths = needed.stream().map(FileEntry::path).toList();
		FileTransfer.sendFiles(out, localWorldDir, paths, progress);

		// Push returns only after the peer acknowledges. The result payload is not read.
		Wire.expect(in, Wire.PUSH_RESULT);
		// The local manifest is returned as is, not re-read from the peer.
		return localManifest;
	}

	/** Fetches the peer's raw servers.dat, or null if it has none. */
	public byte[] fetchServers() throws IOException {
		Wire.writeEmpty(out, Wire.REQ_SERVERS);
		JsonObject response = Wire.expect(in, Wire.RES_SERVERS).json();
		// A response without "nbt" means the peer has no servers.dat.
		if (!response.has("nbt")) {
			return null;
		}
		return Base64.getDecoder().decode(response.get("nbt").getAsString());
	}

	public void sendServers(byte[] nbt) throws IOException {
		JsonObject request = new JsonObject();
		request.addProperty("nbt", Base64.getEncoder().encodeToString(nbt));
		Wire.writeJson(out, Wire.PUT_SERVERS, request);
		Wire.expect(in, Wire.SERVERS_RESULT);
	}

	@Override
	public void close() {
		try {
			// BYE is best effort; the socket is closed regardless.
			Wire.writeEmpty(out, Wire.BYE);
		} catch (IOException ignored) {
			// The peer may already be gone; there is nothing left to say.
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
