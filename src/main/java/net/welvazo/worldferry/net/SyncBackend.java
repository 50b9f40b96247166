package net.welvazo.worldferry.net;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.welvazo.worldferry.sync.WorldManifest;

/**
 * Everything the sync layer needs from the game.
 */
public interface SyncBackend {
	/** Snapshot of the local world list. */
	List<RemoteWorldInfo> listWorlds();

	/** Manifest for one world. */
	WorldManifest manifest(String worldId) throws IOException;

	/**
	 * Resolves a world id to its directory. Unlike manifest, it declares no IOException.
	 */
	Path worldDir(String worldId);

	/** True while the world is in use. */
	boolean isWorldBusy(String worldId);

	/**
	 * Locks the world for the duration of a transfer, or throws if it cannot be
	 * locked. Released by closing the returned lock.
	 */
	WorldLock lockWorld(String worldId) throws IOException;

	/** Called after a world's files changed. */
	void afterWorldChanged(String worldId);

	/** Location of servers.dat. */
	Path serversFile();

	/** Called after servers.dat was rewritten. */
	void afterServersChanged();

	/**
	 * Asks the user whether an unknown device may be trusted.
	 */
	boolean requestTrust(UUID deviceId, String deviceName, String fingerprint);

	/** The local account id, used to refuse devices of a different account. */
	UUID accountId();
}
