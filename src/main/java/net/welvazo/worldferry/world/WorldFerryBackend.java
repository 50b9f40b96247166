/*
 * Serves the network layer's SyncBackend by forwarding each call to one WorldSyncManager, the only
 * state it holds; two calls adapt the manager's answer rather than passing it straight through, as
 * noted at each.
 */
package net.welvazo.worldferry.world;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.welvazo.worldferry.net.RemoteWorldInfo;
import net.welvazo.worldferry.net.SyncBackend;
import net.welvazo.worldferry.net.WorldLock;
import net.welvazo.worldferry.sync.WorldManifest;

/** {@link SyncBackend} that delegates to the {@link WorldSyncManager}. */
final class WorldFerryBackend implements SyncBackend {
    private final WorldSyncManager manager;

    WorldFerryBackend(WorldSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public List<RemoteWorldInfo> listWorlds() {
        return manager.describeLocalWorlds();
    }

    @Override
    public WorldManifest manifest(String worldId) throws IOException {
        // An empty Optional from the manager becomes null, so callers of manifest must handle null
        // for a world that has no manifest.
        return manager.manifestFor(worldId).orElse(null);
    }

    @Override
    public Path worldDir(String worldId) {
        return manager.worldDir(worldId);
    }

    @Override
    public boolean isWorldBusy(String worldId) {
        return manager.isWorldBusy(worldId);
    }

    @Override
    public WorldLock lockWorld(String worldId) throws IOException {
        return manager.lockWorld(worldId);
    }

    @Override
    public void afterWorldChanged(String worldId) {
        manager.onWorldChanged(worldId);
    }

    @Override
    public Path serversFile() {
        return manager.serversFile();
    }

    @Override
    public void afterServersChanged() {
        // Servers-file changes reuse the world-changed hook with an empty world id instead of a
        // separate manager method.
        manager.onWorldChanged("");
    }

    @Override
    public boolean requestTrust(UUID deviceId, String deviceName, String fingerprint) {
        return manager.requestTrust(deviceId, deviceName, fingerprint);
    }

    @Override
    public UUID accountId() {
        // Read from a static on WorldSyncManager, not from the held manager instance.
        return WorldSyncManager.currentAccountId();
    }
}
