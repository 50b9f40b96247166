package net.welvazo.worldferry.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.welvazo.worldferry.WorldFerryLog;
import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.sync.WorldBackup;
import net.welvazo.worldferry.sync.WorldManifest;

/**
 * The listening side of the protocol: accepts connections from peers, runs the
 * {@linkplain Handshake#serverSide handshake}, then answers the requests a
 * {@link PeerSession} makes until the peer says {@link Wire#BYE} or hangs up.
 *
 * <p>Anything that can't be served is answered with an {@link Wire#ERROR} frame
 * whose message names the cause, because the asking device shows it to the user.
 */
public final class ControlServer implements AutoCloseable {
	private final DeviceIdentity identity;
	private final TrustStore trust;
	private final SyncBackend backend;
	private final int preferredPort;
	/** Open connections, so close() can end them. */
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

	private volatile ServerSocket serverSocket;
	private volatile boolean closed;

	public ControlServer(DeviceIdentity identity, TrustStore trust, SyncBackend backend, int preferredPort) {
		this.identity = identity;
		this.trust = trust;
		this.backend = backend;
		this.preferredPort = preferredPort;
	}

	/**
	 * Listens on all interfaces, on the preferred port when it is free and on any free
	 * port otherwise, e.g. for a second client on the same PC. Discovery announces
	 * whichever port was bound.
	 */
	public void start() {
		ServerSocket socket;
		try {
			socket = new ServerSocket(this.preferredPort);
		} catch (IOException taken) {
			try {
				socket = new ServerSocket(0);
				WorldFerryLog.LOGGER.info("Port {} is taken, probably by another client on this PC; listening on port {} instead",
						this.preferredPort, socket.getLocalPort());
			} catch (IOException e) {
				WorldFerryLog.LOGGER.error("Couldn't listen for WorldFerry connections; other devices won't reach this one", e);
				return;
			}
		}

		this.serverSocket = socket;
		WorldFerryLog.LOGGER.info("Listening for WorldFerry connections on port {}", socket.getLocalPort());

		Thread acceptor = new Thread(this::acceptLoop, "WorldFerry Control Server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The bound port, or 0 while the server is not listening. */
	public int port() {
		ServerSocket socket = this.serverSocket;
		return socket == null ? 0 : socket.getLocalPort();
	}

	/** Stops accepting and closes every open connection. */
	@Override
	public void close() {
		this.closed = true;

		ServerSocket socket = this.serverSocket;
		if (socket != null) {
			closeQuietly(socket);
		}

		// Closing a socket wakes its connection thread with an exception, which then ends quietly
		// because closed is set.
		for (Socket connection : this.connections) {
			closeQuietly(connection);
		}
	}

	private void acceptLoop() {
		while (!this.closed) {
			Socket connection;
			try {
				connection = this.serverSocket.accept();
			} catch (IOException e) {
				if (!this.closed) {
					WorldFerryLog.LOGGER.warn("Couldn't accept a connection", e);
				}
				continue;
			}

			this.connections.add(connection);
			// Each connection gets its own thread: a pairing request blocks it for up to 90 s
			// while the user decides, and other peers must not wait behind that.
			Thread handler = new Thread(() -> handle(connection),
					"WorldFerry Connection " + connection.getInetAddress().getHostAddress());
			handler.setDaemon(true);
			handler.start();
		}
	}

	private void handle(Socket socket) {
		String from = socket.getInetAddress().getHostAddress();

		try (socket) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			// The handshake sends its own error frame where it has something to say.
			Handshake.Result peer = Handshake.serverSide(in, out, this.identity, this.trust, this.backend);
			serve(in, out, peer.deviceName());
		} catch (IOException | RuntimeException e) {
			if (!this.closed) {
				WorldFerryLog.LOGGER.warn("Connection from {} ended: {}", from, e.getMessage());
			}
		} finally {
			this.connections.remove(socket);
		}
	}

	/**
	 * Answers requests, one at a time, until the peer says goodbye or hangs up. A request
	 * that can't be served throws, and its message becomes the error frame; by then the
	 * stream is back between requests, so the connection stays usable. A failure of the
	 * connection itself makes writing the error fail too, which ends the connection.
	 */
	private void serve(DataInputStream in, DataOutputStream out, String peerName) throws IOException {
		while (true) {
			Wire.Frame request = Wire.read(in);
			if (request.type() == Wire.BYE) {
				return;
			}

			try {
				switch (request.type()) {
					case Wire.REQ_WORLDS -> answerWorlds(out);
					case Wire.REQ_MANIFEST -> answerManifest(out, request);
					case Wire.REQ_FILES -> answerFiles(out, request);
					case Wire.PUSH_BEGIN -> receivePush(in, out, request);
					case Wire.REQ_SERVERS -> answerServers(out);
					case Wire.PUT_SERVERS -> receiveServers(out, request);
					default -> throw new IOException("Unexpected request " + request.type());
				}
			} catch (IOException | RuntimeException e) {
				String message = e.getMessage() == null ? e.toString() : e.getMessage();
				WorldFerryLog.LOGGER.warn("Couldn't answer {}: {}", peerName, message);
				Wire.writeError(out, message);
			}
		}
	}

	private void answerWorlds(DataOutputStream out) throws IOException {
		JsonArray worlds = new JsonArray();
		for (RemoteWorldInfo world : this.backend.listWorlds()) {
			worlds.add(world.toJson());
		}

		JsonObject json = new JsonObject();
		json.add("worlds", worlds);
		Wire.writeJson(out, Wire.RES_WORLDS, json);
	}

	/**
	 * Sends the manifest of one world. A world that isn't on this device is answered with
	 * an empty manifest, because a push of a world the other side has and this one lacks
	 * starts by asking for it; an id that can't be a world folder is an error.
	 */
	private void answerManifest(DataOutputStream out, Wire.Frame request) throws IOException {
		String worldId = request.json().get("worldId").getAsString();
		usableWorldDir(worldId);

		WorldManifest manifest;
		try {
			manifest = this.backend.manifest(worldId);
		} catch (IOException e) {
			throw new IOException(this.identity.deviceName() + " couldn't read \"" + worldId + "\": " + e.getMessage(), e);
		}

		Wire.writeJson(out, Wire.RES_MANIFEST, (manifest == null ? WorldManifest.empty(worldId) : manifest).toJson());
	}

	/**
	 * Sends the requested files of a world. The world is locked while they go out, so
	 * the game can't open it and change files mid-read.
	 */
	private void answerFiles(DataOutputStream out, Wire.Frame request) throws IOException {
		JsonObject json = request.json();
		String worldId = json.get("worldId").getAsString();
		List<String> paths = new ArrayList<>();
		for (JsonElement path : json.getAsJsonArray("paths")) {
			paths.add(path.getAsString());
		}

		Path dir = usableWorldDir(worldId);
		if (!Files.isDirectory(dir)) {
			throw new IOException(this.identity.deviceName() + " doesn't have the world \"" + worldId + "\"");
		}

		// A failure after some files went out still ends in an error frame, which the receiver
		// reads in place of the next frame.
		try (WorldLock lock = lock(worldId)) {
			FileTransfer.sendFiles(out, dir, paths, new TransferProgress());
		}
	}

	/**
	 * Takes a pushed world: with the world locked throughout, backs it up when asked,
	 * applies the deletions and writes the files. A push that is refused or fails still
	 * has its remaining file frames read through {@link Wire#TRANSFER_END} before the
	 * error is sent, so the pusher, which only reads once it has sent everything, gets
	 * the reason rather than a broken pipe.
	 */
	private void receivePush(DataInputStream in, DataOutputStream out, Wire.Frame request) throws IOException {
		JsonObject json = request.json();
		String worldId = json.get("worldId").getAsString();
		List<String> deletions = new ArrayList<>();
		for (JsonElement path : json.getAsJsonArray("delete")) {
			deletions.add(path.getAsString());
		}
		boolean backup = json.get("backup").getAsBoolean();

		Path dir;
		boolean existed;
		WorldLock lock;
		try {
			dir = usableWorldDir(worldId);
			existed = Files.isDirectory(dir);
			lock = lock(worldId);
		} catch (IOException e) {
			drainTransfer(in);
			throw e;
		}

		try (lock) {
			// A world that is new here has nothing to keep, and copying the folder the lock just
			// created would only leave an empty backup behind.
			if (backup && existed) {
				WorldBackup.copyAside(dir);
			}
			FileTransfer.applyDeletions(dir, deletions);
			FileTransfer.receiveFiles(in, dir, new TransferProgress());
		} catch (IOException | RuntimeException e) {
			// After a failure inside receiveFiles the stream is at a frame boundary, so reading
			// on to TRANSFER_END works from there.
			drainTransfer(in);
			String failure = e.getMessage() == null ? e.toString() : e.getMessage();
			throw new IOException(this.identity.deviceName() + " couldn't take \"" + worldId + "\": " + failure, e);
		} finally {
			// Runs after the lock is released, and after a failure too: some files may have
			// changed before it.
			this.backend.afterWorldChanged(worldId);
		}

		WorldFerryLog.LOGGER.info("Received a push of {}", worldId);
		Wire.writeJson(out, Wire.PUSH_RESULT, new JsonObject());
	}

	private void answerServers(DataOutputStream out) throws IOException {
		Path file = this.backend.serversFile();
		JsonObject json = new JsonObject();

		// An empty object tells the peer there is no server list here.
		if (file != null && Files.isRegularFile(file)) {
			byte[] nbt;
			try {
				nbt = Files.readAllBytes(file);
			} catch (IOException e) {
				throw new IOException(this.identity.deviceName() + " couldn't read its server list: " + e.getMessage(), e);
			}
			json.addProperty("nbt", Base64.getEncoder().encodeToString(nbt));
		}

		Wire.writeJson(out, Wire.RES_SERVERS, json);
	}

	/**
	 * Replaces servers.dat whole with the merged list the peer sent. It is written to a
	 * temporary file that is then moved over servers.dat, so a failed write leaves the
	 * old list intact.
	 */
	private void receiveServers(DataOutputStream out, Wire.Frame request) throws IOException {
		byte[] nbt = Base64.getDecoder().decode(request.json().get("nbt").getAsString());

		Path file = this.backend.serversFile();
		if (file == null) {
			throw new IOException(this.identity.deviceName() + " has nowhere to write a server list");
		}

		try {
			// A unique name, so this can't collide with a server sync this device runs itself at
			// the same moment, which writes servers.dat.wftmp.
			Path temporary = Files.createTempFile(file.toAbsolutePath().getParent(), "servers.dat.", ".wftmp");
			Files.write(temporary, nbt);
			Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IOException(this.identity.deviceName() + " couldn't save the server list: " + e.getMessage(), e);
		}

		this.backend.afterServersChanged();
		WorldFerryLog.LOGGER.info("Replaced the server list with the one from the other device");
		Wire.writeJson(out, Wire.SERVERS_RESULT, new JsonObject());
	}

	/** The world's folder, or an error naming the id when it can't be one. */
	private Path usableWorldDir(String worldId) throws IOException {
		Path dir = this.backend.worldDir(worldId);
		if (dir == null) {
			throw new IOException("\"" + worldId + "\" isn't a usable world name on " + this.identity.deviceName());
		}
		return dir;
	}

	/** Locks a world, with a message that says it is open when that is why it can't be. */
	private WorldLock lock(String worldId) throws IOException {
		// Checked first for the clearer message; lockWorld refuses a busy world by itself too.
		if (this.backend.isWorldBusy(worldId)) {
			throw new IOException("\"" + worldId + "\" is in use on " + this.identity.deviceName()
					+ " - close it there and try again");
		}

		try {
			return this.backend.lockWorld(worldId);
		} catch (IOException e) {
			throw new IOException("Couldn't lock \"" + worldId + "\" on " + this.identity.deviceName()
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads and discards the rest of a push through {@link Wire#TRANSFER_END}. A closed
	 * connection ends it with an exception, since then nobody is waiting for an answer.
	 */
	private static void drainTransfer(DataInputStream in) throws IOException {
		while (Wire.read(in).type() != Wire.TRANSFER_END) {
			// Discarded.
		}
	}

	private static void closeQuietly(AutoCloseable closeable) {
		try {
			closeable.close();
		} catch (Exception ignored) {
		}
	}
}
