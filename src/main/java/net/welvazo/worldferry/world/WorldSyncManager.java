package net.welvazo.worldferry.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.WorldFerryLog;
import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.discovery.DiscoveryProtocol;
import net.welvazo.worldferry.discovery.DiscoveryService;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.net.ControlServer;
import net.welvazo.worldferry.net.PeerSession;
import net.welvazo.worldferry.net.RemoteWorldInfo;
import net.welvazo.worldferry.net.SyncBackend;
import net.welvazo.worldferry.net.TransferProgress;
import net.welvazo.worldferry.net.WorldLock;
import net.welvazo.worldferry.sync.HashCache;
import net.welvazo.worldferry.sync.Hashing;
import net.welvazo.worldferry.sync.ManifestScanner;
import net.welvazo.worldferry.sync.WorldBackup;
import net.welvazo.worldferry.sync.WorldManifest;
import net.welvazo.worldferry.ui.WorldFerryToasts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.chat.Component;
import net.minecraft.util.DirectoryLock;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jspecify.annotations.Nullable;

/**
 * Coordinates the local world list, the snapshot the screens read, pairing prompts and transfers
 * with one peer. At most one transfer, of a world or of the server list, runs at a time.
 */
public final class WorldSyncManager {

    /** A snapshot older than this is rebuilt by {@link #refreshIfStale()}. */
    private static final long SNAPSHOT_MAX_AGE_MS = 8_000L;

    private final DeviceIdentity identity;
    private final TrustStore trustStore;
    private final SyncStateStore stateStore;
    private final PendingSyncStore pendingSync;
    private final ServersMerge serversMerge;
    private final HashCache hashCache;
    private final ManifestScanner scanner;
    private final Path configDir;
    private final Path iconCacheDir;
    private final DiscoveryService discovery;
    private final ControlServer controlServer;

    // Three single-thread executors so the three kinds of work below stay out of
    // each other's way: the filesystem scan, the network transfer, and the run of
    // queued syncs.
    private final ExecutorService scanExecutor = single("WorldFerry Scan");
    private final ExecutorService transferExecutor = single("WorldFerry Transfer");
    private final ExecutorService autoSyncExecutor = single("WorldFerry Queued Sync");

    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(Snapshot.empty());
    /** Bumped whenever something the UI might display has changed. */
    private final AtomicInteger revision = new AtomicInteger();
    /** Recently measured per-world summaries, reused when describing worlds to a peer. */
    private final Map<String, LocalSummary> localSummaries = new ConcurrentHashMap<>();
    /** The in-flight transfer, or {@code null} when idle - also what makes syncs exclusive. */
    private final AtomicReference<TransferProgress> activeTransfer = new AtomicReference<>();
    /** Parked pairing request awaiting the on-screen prompt. */
    private final AtomicReference<PendingTrust> pendingTrust = new AtomicReference<>();
    /**
     * Directory locks we hold for the duration of a transfer. Each entry is the same
     * {@code session.lock} lock Minecraft takes when it opens the world, so while
     * one of these is held the game itself refuses to load that world.
     */
    private final Map<String, DirectoryLock> heldLocks = new ConcurrentHashMap<>();

    private volatile boolean refreshInFlight;
    private volatile long lastRefreshAt;

    /**
     * Point-in-time picture of the local worlds and the visible remote peer. Never mutated in place;
     * the background thread builds a new one and publishes it.
     */
    public record Snapshot(
            Map<String, String> localHashes,
            Map<String, RemoteWorldInfo> remoteWorlds,
            Map<String, SyncState> states,
            @Nullable Peer peer,
            @Nullable String error,
            long takenAt) {

        public static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), Map.of(), null, null, 0L);
        }

        public SyncState stateOf(String worldId) {
            return states.getOrDefault(worldId, SyncState.UNKNOWN);
        }

        /**
         * Compact view of the per-world states and the remote world ids. Screens can
         * compare this instead of rebuilding their rows for every new snapshot. No
         * timestamps in here on purpose.
         */
        public String contentSignature() {
            StringBuilder signature = new StringBuilder();
            // TreeMap and TreeSet fix the order, so the same content always gives the same string
            // whatever order the maps hold. Example: states {b=IN_SYNC, a=LOCAL_ONLY} with remote
            // world a gives "a=LOCAL_ONLY;b=IN_SYNC;a,".
            new TreeMap<>(states).forEach((worldId, state) -> signature
                    .append(worldId).append('=').append(state).append(';'));
            new TreeSet<>(remoteWorlds.keySet()).forEach(worldId -> signature
                    .append(worldId).append(','));
            return signature.toString();
        }
    }

    /** A pairing request waiting on the on-screen prompt. */
    private record PendingTrust(UUID deviceId, String deviceName, String fingerprint,
                                CompletableFuture<Boolean> answer) {
    }

    public WorldSyncManager(DeviceIdentity identity, TrustStore trustStore, Path configDir) {
        this.identity = identity;
        this.trustStore = trustStore;
        this.configDir = configDir;
        this.iconCacheDir = configDir.resolve("remote-icons");
        this.stateStore = SyncStateStore.open(configDir);
        this.pendingSync = PendingSyncStore.open(configDir);
        this.serversMerge = new ServersMerge(configDir);
        this.hashCache = new HashCache(configDir.resolve("hash-cache.json"));
        // Loaded before the scanner that reads through it is built.
        this.hashCache.load();
        this.scanner = new ManifestScanner(hashCache);

        SyncBackend backend = new WorldFerryBackend(this);
        this.controlServer = new ControlServer(identity, trustStore, backend, DiscoveryProtocol.CONTROL_PORT);
        this.discovery = new DiscoveryService(identity, WorldFerry.modVersion(),
                WorldSyncManager::currentAccountId, controlServer::port);
        discovery.peers().onPeerAppeared(this::onPeerAppeared);
    }

    // --- lifecycle ----------------------------------------------------------------------------

    public void start() {
        controlServer.start();
        discovery.start();
    }

    public void stop() {
        // Discovery and the control server stop before the executors. shutdownNow then interrupts
        // running work, and the hash cache is saved last.
        discovery.close();
        controlServer.close();
        scanExecutor.shutdownNow();
        transferExecutor.shutdownNow();
        autoSyncExecutor.shutdownNow();
        hashCache.saveIfDirty();
    }

    // --- accessors ----------------------------------------------------------------------------

    public DeviceIdentity identity() {
        return identity;
    }

    public TrustStore trustStore() {
        return trustStore;
    }

    public SyncStateStore stateStore() {
        return stateStore;
    }

    public PendingSyncStore pendingSync() {
        return pendingSync;
    }

    public ManifestScanner scanner() {
        return scanner;
    }

    public HashCache hashCache() {
        return hashCache;
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    public int revision() {
        return revision.get();
    }

    public @Nullable TransferProgress activeTransfer() {
        return activeTransfer.get();
    }

    public boolean isBusy() {
        return activeTransfer.get() != null;
    }

    public @Nullable Peer visiblePeer() {
        List<Peer> peers = discovery.peers().visible();
        // With several peers visible, only the first is used.
        return peers.isEmpty() ? null : peers.getFirst();
    }

    public boolean isPeerTrusted(Peer peer) {
        return trustStore.isTrusted(peer.deviceId(), peer.payload().publicKey());
    }

    // --- snapshot refresh ---------------------------------------------------------------------

    /** Cheap and safe to call every frame. */
    public void refreshIfStale() {
        long age = System.currentTimeMillis() - lastRefreshAt;
        // lastRefreshAt starts at 0, so the first call always refreshes. Example: the last refresh
        // ended at 10_000 and the clock reads 17_999, so the age is 7_999, under 8_000, and
        // nothing happens.
        if (refreshInFlight || age < SNAPSHOT_MAX_AGE_MS) return;
        refreshNow();
    }

    public void refreshNow() {
        if (refreshInFlight) return;
        // Cleared only in the finally below, after the new snapshot has been published.
        refreshInFlight = true;
        discovery.probeNow();
        scanExecutor.execute(() -> {
            try {
                publish(buildSnapshot());
            } catch (Exception e) {
                WorldFerryLog.LOGGER.error("Sync refresh failed", e);
                // On failure the lists are emptied, but the visible peer and the message are kept
                // so the screen can show them.
                publish(new Snapshot(Map.of(), Map.of(), Map.of(), visiblePeer(), e.getMessage(),
                        System.currentTimeMillis()));
            } finally {
                refreshInFlight = false;
                // Taken when the scan ends, so the 8 s window counts from the end of a slow scan,
                // not from its start.
                lastRefreshAt = System.currentTimeMillis();
                hashCache.saveIfDirty();
            }
        });
    }

    private void publish(Snapshot next) {
        snapshot.set(next);
        revision.incrementAndGet();
    }

    private Snapshot buildSnapshot() {
        // Hash this machine's worlds first; it is slow but runs on a background thread.
        Map<String, String> localHashes = scanLocalWorlds();

        // Then list the other machine's worlds, when it is around and trusted.
        Peer peer = visiblePeer();
        Map<String, RemoteWorldInfo> remote = new LinkedHashMap<>();
        String error = null;
        if (peer != null && isPeerTrusted(peer)) {
            try (PeerSession session = openSession(peer, false)) {
                for (RemoteWorldInfo info : session.listWorlds()) {
                    remote.put(info.worldId(), info);
                    cacheIcon(info);
                }
            } catch (Exception e) {
                error = e.getMessage();
                WorldFerryLog.LOGGER.warn("Couldn't read the world list from {}: {}",
                        peer.deviceName(), e.getMessage());
            }
        }

        Map<String, SyncState> states = new HashMap<>();
        // Decide each world's state from the two copies, so the list can show whether
        // this machine or the other one holds the newer version.
        for (String worldId : localWorldIds()) {
            RemoteWorldInfo info = remote.get(worldId);
            if (!localHashes.containsKey(worldId)) {
                // Listed but not scanned: in use or unreadable.
                states.put(worldId, SyncState.BUSY);
                continue;
            }
            if (info != null && info.locked()) {
                states.put(worldId, SyncState.BUSY);
                continue;
            }
            if (peer == null || !isPeerTrusted(peer)) {
                // Nothing to compare against: show a queued sync, or whether this copy
                // has changed since it was last in step.
                if (pendingSync.isQueued(worldId)) {
                    states.put(worldId, SyncState.QUEUED);
                } else {
                    states.put(worldId, stateStore.isLocallyDirty(worldId, localHashes.get(worldId))
                            ? SyncState.LOCAL_NEWER : SyncState.LOCAL_ONLY);
                }
                continue;
            }
            // The remote hash is null when the peer does not list this world.
            states.put(worldId, stateStore.classify(worldId, localHashes.get(worldId),
                    info == null ? null : info.aggregateHash()));
        }
        // A world that exists only on the other machine is waiting to be pulled.
        for (Map.Entry<String, RemoteWorldInfo> entry : remote.entrySet()) {
            // putIfAbsent keeps any state decided from the local copy. Only ids unknown on this
            // machine get REMOTE_ONLY or BUSY.
            states.putIfAbsent(entry.getKey(),
                    entry.getValue().locked() ? SyncState.BUSY : SyncState.REMOTE_ONLY);
        }
        return new Snapshot(localHashes, remote, states, peer, error, System.currentTimeMillis());
    }

    private Map<String, String> scanLocalWorlds() {
        Map<String, String> hashes = new LinkedHashMap<>();
        for (String worldId : localWorldIds()) {
            Path dir = worldDir(worldId);
            // Busy worlds are left out of the result, and buildSnapshot turns that absence into
            // BUSY.
            if (dir == null || !Files.isDirectory(dir) || isWorldBusy(worldId)) continue;
            try {
                WorldManifest manifest = scanner.scan(worldId, dir);
                hashes.put(worldId, manifest.aggregateHash());
                // Remember the numbers so describing worlds to a peer can reuse them.
                localSummaries.put(worldId, new LocalSummary(manifest.aggregateHash(),
                        manifest.totalBytes(), manifest.files().size(), System.currentTimeMillis()));
            } catch (IOException e) {
                // Only an IOException is absorbed per world. Any other exception ends the whole
                // refresh in refreshNow's error path.
                WorldFerryLog.LOGGER.warn("Couldn't scan world {}", worldId, e);
            }
        }
        return hashes;
    }

    /** Describe the local worlds for the peer; busy worlds are listed without numbers. */
    List<RemoteWorldInfo> describeLocalWorlds() {
        List<RemoteWorldInfo> described = new ArrayList<>();
        for (String worldId : localWorldIds()) {
            Path dir = worldDir(worldId);
            if (dir == null || !Files.isDirectory(dir)) continue;
            boolean busy = isWorldBusy(worldId);
            String aggregate = null;
            long size = 0;
            int files = 0;
            // A busy world is still listed, with an empty hash, zero size, zero files and locked
            // set.
            if (!busy) {
                LocalSummary cached = localSummaries.get(worldId);
                if (cached != null && cached.isFresh()) {
                    aggregate = cached.aggregateHash();
                    size = cached.totalBytes();
                    files = cached.fileCount();
                } else {
                    try {
                        WorldManifest manifest = scanner.scan(worldId, dir);
                        aggregate = manifest.aggregateHash();
                        size = manifest.totalBytes();
                        files = manifest.files().size();
                        localSummaries.put(worldId, new LocalSummary(aggregate,
                                size, files, System.currentTimeMillis()));
                    } catch (IOException e) {
                        WorldFerryLog.LOGGER.warn("Couldn't scan {} for a peer", worldId, e);
                        // A world that fails to scan is left out of the list entirely.
                        continue;
                    }
                }
            }
            LevelDatReader.Summary summary = LevelDatReader.read(dir, worldId);
            byte[] icon = readIcon(dir);
            // Without a readable summary, the directory name stands in for the name, -1 for last
            // played and "" for the version.
            described.add(new RemoteWorldInfo(
                    worldId,
                    summary == null ? worldId : summary.name(),
                    summary == null ? -1L : summary.lastPlayed(),
                    summary == null ? "" : summary.version(),
                    aggregate == null ? "" : aggregate, size, files, busy, icon));
        }
        return described;
    }

    /** The world icon, or {@code null} if it is missing, unreadable or larger than 256 KiB. */
    private static byte @Nullable [] readIcon(Path worldDir) {
        Path icon = worldDir.resolve("icon.png");
        try {
            // A bigger icon is not sent, as the other device would drop it.
            if (!Files.isRegularFile(icon) || Files.size(icon) > RemoteWorldInfo.MAX_ICON_BYTES) return null;
            return Files.readAllBytes(icon);
        } catch (IOException e) {
            return null;
        }
    }

    /** The current local manifest of a world, if its directory exists. */
    Optional<WorldManifest> manifestFor(String worldId) throws IOException {
        Path dir = worldDir(worldId);
        if (dir == null || !Files.isDirectory(dir)) return Optional.empty();
        return Optional.of(scanner.scan(worldId, dir));
    }

    /** Forgets cached state for a world whose files changed and forces a refresh. */
    void onWorldChanged(String worldId) {
        hashCache.forget(worldId);
        localSummaries.remove(worldId);
        // Zero makes the age huge, so the next refreshIfStale rebuilds at once.
        lastRefreshAt = 0L;
        revision.incrementAndGet();
    }

    // --- local worlds helpers -----------------------------------------------------------------

    /** Directory names of the singleplayer worlds on disk. */
    public List<String> localWorldIds() {
        LevelStorageSource source = levelSource();
        if (source == null) return List.of();
        try {
            List<String> ids = new ArrayList<>();
            for (LevelStorageSource.LevelDirectory candidate : source.findLevelCandidates()) {
                ids.add(candidate.directoryName());
            }
            return ids;
        } catch (Exception e) {
            // Any failure while listing yields an empty list, so the snapshot shows no local
            // worlds.
            WorldFerryLog.LOGGER.warn("Couldn't list local worlds", e);
            return List.of();
        }
    }

    /** The {@code saves/<worldId>} directory, or {@code null} if the id does not look like one. */
    public @Nullable Path worldDir(String worldId) {
        LevelStorageSource source = levelSource();
        if (source == null || worldId.isBlank()) return null;
        // Reject anything that could change the world's parent folder when used to build a path.
        if (worldId.contains("/") || worldId.contains("\\") || worldId.contains("..")) return null;
        return source.getBaseDir().resolve(worldId);
    }

    /** True if the game has the world open, or it is locked by something else. */
    public boolean isWorldBusy(String worldId) {
        if (heldLocks.containsKey(worldId)) return true; // we ourselves mid-transfer
        Path dir = worldDir(worldId);
        // A world with no folder is never reported busy, unless this manager holds its lock.
        if (dir == null || !Files.isDirectory(dir)) return false;
        try {
            return DirectoryLock.isLocked(dir);
        } catch (IOException | RuntimeException e) {
            WorldFerryLog.LOGGER.warn("Couldn't check session.lock for {}; treating it as in use", dir, e);
            return true; // can't prove it free, so treat it as in use
        }
    }

    /**
     * Claim the {@code session.lock} for the duration of a transfer - the same lock
     * Minecraft takes when it loads the world, so the game will not open it mid-write.
     *
     * @throws IOException if the world is in use or the lock cannot be taken
     */
    public WorldLock lockWorld(String worldId) throws IOException {
        Path dir = worldDir(worldId);
        if (dir == null) throw new IOException("Unusable world name: " + worldId);
        // The check, the create and the put happen under one monitor, so two threads cannot both
        // take the lock for the same world.
        synchronized (heldLocks) {
            if (heldLocks.containsKey(worldId)) {
                throw new IOException("That world is already being synced");
            }
            DirectoryLock lock;
            try {
                lock = DirectoryLock.create(dir);
            } catch (IOException | RuntimeException e) {
                throw new IOException("That world is in use: " + worldId, e);
            }
            heldLocks.put(worldId, lock);
        }
        // Closing the returned lock more than once does nothing further, because the second remove
        // finds no entry.
        return () -> releaseLock(worldId);
    }

    private void releaseLock(String worldId) {
        DirectoryLock lock = heldLocks.remove(worldId);
        // No lock is held for this world, so there is nothing to release.
        if (lock == null) return;
        try {
            lock.close();
        } catch (IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't release the lock on {}", worldId, e);
        }
    }

    /** Minecraft's own server list, at {@code <game>/servers.dat}. */
    public @Nullable Path serversFile() {
        var client = Minecraft.getInstance();
        return client == null ? null : client.gameDirectory.toPath().resolve("servers.dat");
    }

    public ServersMerge serversMerge() {
        return serversMerge;
    }

    public Path iconCacheDir() {
        return iconCacheDir;
    }

    /** Where an icon fetched for {@code worldId} is cached on this machine, keyed by a hash of the id. */
    public Path cachedIconPath(String worldId) {
        // The remote id itself never becomes part of the file name.
        return iconCacheDir.resolve(Hashing.hashString(worldId) + ".png");
    }

    /** Cache a remote world's icon, if it sent one. */
    private void cacheIcon(RemoteWorldInfo info) {
        if (info.icon() == null) return;
        try {
            Files.createDirectories(iconCacheDir);
            Files.write(cachedIconPath(info.worldId()), info.icon());
        } catch (IOException e) {
            // An icon that can't be cached costs only the picture. The world list still loads.
            WorldFerryLog.LOGGER.debug("Couldn't cache the icon for {}", info.worldId(), e);
        }
    }

    // --- sessions -----------------------------------------------------------------------------

    /**
     * @param allowNewPairing whether the session may pair with a device that is not trusted yet
     */
    public PeerSession openSession(Peer peer, boolean allowNewPairing) throws IOException {
        UUID account = currentAccountId();
        // Without an account no connection is attempted.
        if (account == null) throw new IOException("Not signed in to a Minecraft account yet");
        return PeerSession.connect(peer, identity, trustStore, account, allowNewPairing);
    }

    /** Pairs with a peer, then refreshes so the list shows what is now possible. */
    public CompletableFuture<String> pair(Peer peer) {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Pairing runs on the transfer thread, so it waits behind a running transfer, but it does
        // not claim activeTransfer.
        transferExecutor.execute(() -> {
            try {
                try (PeerSession session = openSession(peer, true)) {
                    WorldFerryLog.LOGGER.info("Paired with {}", session.peerName());
                }
                // Rebuilt before the result, so a sync that goes on after pairing reads the states
                // against the newly trusted device.
                publish(buildSnapshot());
                result.complete(null);
            } catch (Exception e) {
                WorldFerryLog.LOGGER.warn("Pairing with {} failed: {}", peer.deviceName(), e.getMessage());
                // Null means success. An exception without a message is reported by its toString.
                result.complete(e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                refreshNow();
            }
        });
        return result;
    }

    // --- queued syncs -------------------------------------------------------------------------

    /**
     * When a trusted peer appears, the worlds queued for it are synced on the
     * queued-sync thread, one after another.
     */
    private void onPeerAppeared(Peer peer) {
        if (!isPeerTrusted(peer)) return;
        try {
            autoSyncExecutor.execute(() -> {
                // Checked when the task runs, not when the peer appeared.
                if (!pendingSync.isEmpty()) {
                    runQueuedSyncs(peer);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // executor already shut down
        }
    }

    /** Drains the queue against {@code peer}; see {@link #onPeerAppeared}. */
    private void runQueuedSyncs(Peer peer) {
        var client = Minecraft.getInstance();
        // With a world open or a transfer running, the whole queue waits for the peer's next
        // appearance. So does it while another device is first in view, since every sync goes to
        // the first one.
        Peer first = visiblePeer();
        if (client == null || client.level != null || isBusy()
                || first == null || !first.deviceId().equals(peer.deviceId())) return;
        Map<String, RemoteWorldInfo> remote = new LinkedHashMap<>();
        try (PeerSession session = openSession(peer, false)) {
            for (RemoteWorldInfo info : session.listWorlds()) {
                remote.put(info.worldId(), info);
            }
        } catch (Exception e) {
            WorldFerryLog.LOGGER.warn("Couldn't reach {} to run queued syncs: {}",
                    peer.deviceName(), e.getMessage());
            return;
        }
        for (String worldId : pendingSync.all()) {
            if (isWorldBusy(worldId)) continue; // stays queued until the world is closed
            RemoteWorldInfo info = remote.get(worldId);
            if (info != null && info.locked()) continue; // remote world in use
            // Rescanned here instead of taken from the snapshot, which may be up to 8 s old.
            String localHash = localAggregate(worldId);
            SyncState state = stateStore.classify(worldId, localHash,
                    info == null ? null : info.aggregateHash());
            if (state == SyncState.IN_SYNC) {
                pendingSync.cancel(worldId); // already matches - nothing to do
                continue;
            }
            if (state == SyncState.CONFLICT) {
                // A conflict needs the user to choose a direction, so it leaves the queue.
                pendingSync.cancel(worldId);
                notify(client, false, Component.translatable("worldferry.toast.queued_conflict", worldId));
                continue;
            }
            if (!state.isActionable()) continue; // try again next appearance
            WorldFerryLog.LOGGER.info("Running queued sync of {} now that {} is back",
                    worldId, peer.deviceName());
            // join blocks the queued-sync thread, so queued worlds go one at a time. Queued syncs
            // never take a backup.
            String error = syncWorld(worldId, state, false).join();
            if (error == null) {
                pendingSync.cancel(worldId);
                notify(client, true, Component.translatable("worldferry.toast.queued_done", worldId, peer.deviceName()));
            } else {
                // The queue entry stays, so the next appearance retries it.
                notify(client, false, Component.literal(error));
            }
        }
    }

    /** The world's current aggregate hash, or null when it is gone or unreadable. */
    private @Nullable String localAggregate(String worldId) {
        Path dir = worldDir(worldId);
        if (dir == null || !Files.isDirectory(dir)) return null;
        try {
            return scanner.scan(worldId, dir).aggregateHash();
        } catch (IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't scan {}", worldId, e);
            return null;
        }
    }

    /** Shows a result toast on the client thread. */
    private static void notify(Minecraft client, boolean success, Component message) {
        // Toasts are shown on the client thread, while this may be called from the queued-sync
        // thread.
        client.execute(() -> {
            if (success) {
                WorldFerryToasts.success(client, message);
            } else {
                WorldFerryToasts.failure(client, message);
            }
        });
    }

    // --- the pairing prompt -------------------------------------------------------------------

    /** @return the parked request as {@code {uuid, name, fingerprint}}, or {@code null} */
    public @Nullable Object[] pendingTrustPrompt() {
        PendingTrust pending = pendingTrust.get();
        // The order is fixed: device id, device name, fingerprint.
        return pending == null ? null : new Object[]{pending.deviceId(), pending.deviceName(),
                pending.fingerprint()};
    }

    public void answerTrustPrompt(boolean accepted) {
        // getAndSet hands the answer to at most one caller. With no prompt parked this does
        // nothing.
        PendingTrust pending = pendingTrust.getAndSet(null);
        if (pending != null) pending.answer().complete(accepted);
    }

    /**
     * Parks the request and blocks the connection thread until the prompt is
     * answered or times out. Refused with no dialog when a world is open.
     */
    boolean requestTrust(UUID deviceId, String deviceName, String fingerprint) {
        var client = Minecraft.getInstance();
        if (client == null) return false;
        if (client.level != null) {
            WorldFerryLog.LOGGER.info("Refusing a pairing request from {} because a world is open",
                    deviceName);
            return false;
        }
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        PendingTrust mine = new PendingTrust(deviceId, deviceName, fingerprint, answer);
        // Only one prompt at a time. A second request is refused at once rather than replacing the
        // one on screen.
        if (!pendingTrust.compareAndSet(null, mine)) {
            return false; // a prompt is already on screen
        }
        // Screens redraw on revision changes, so bump it to show the prompt.
        revision.incrementAndGet();
        try {
            // Blocks this connection thread for up to 90 s. An interrupt or any other failure also
            // counts as a refusal.
            return answer.get(90_000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            WorldFerryLog.LOGGER.info("Pairing request from {} timed out", deviceName);
            return false;
        } catch (Exception interrupted) {
            return false;
        } finally {
            // Clears only this request, never one parked after it was answered.
            pendingTrust.compareAndSet(mine, null);
        }
    }

    // --- the high-level operations ------------------------------------------------------------

    /**
     * Sync one world with the visible trusted peer in whichever direction makes it
     * match. Runs on the transfer thread and completes with {@code null} on success
     * or an error message.
     */
    public CompletableFuture<String> syncWorld(String worldId, SyncState state, boolean backupFirst) {
        TransferProgress progress = new TransferProgress();
        // Claimed before anything is queued, so a second world sync or a server sync started
        // meanwhile is refused at once instead of waiting on the transfer thread.
        if (!activeTransfer.compareAndSet(null, progress)) {
            return CompletableFuture.completedFuture("A sync is already running");
        }
        CompletableFuture<String> result = new CompletableFuture<>();
        transferExecutor.execute(() -> {
            try {
                result.complete(runSync(worldId, state, backupFirst, progress));
            } catch (Exception e) {
                WorldFerryLog.LOGGER.error("Sync of {} failed", worldId, e);
                result.complete(e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                // Cleared on every outcome (success, error message or exception), because no later
                // sync could start while it is set.
                activeTransfer.set(null);
                hashCache.saveIfDirty();
                refreshNow();
            }
        });
        return result;
    }

    private String runSync(String worldId, SyncState state, boolean backupFirst, TransferProgress progress)
            throws IOException {
        Peer peer = visiblePeer();
        if (peer == null) return "Couldn't find your other device";
        Path dir = worldDir(worldId);
        if (dir == null) return "Unusable world name";
        // A first pull creates the directory mid-transfer and must remove it if
        // the transfer fails; an existing directory is left untouched.
        boolean wasNew = !Files.isDirectory(dir);

        // Claim the directory, as Minecraft would if it were loading the world.
        WorldLock lock;
        try {
            lock = lockWorld(worldId);
        } catch (IOException e) {
            return "That world is open right now";
        }

        // Resources close in reverse order, the session before the lock, and both close before the
        // catch below runs. By then the directory lock is released, so discardEmptyWorld can
        // delete its session.lock file.
        try (lock; PeerSession session = openSession(peer, false)) {

            // && binds tighter than ||, so a conflict pulls only when a backup is asked for. Every
            // other state pushes, including a conflict without a backup.
            boolean pulling = state == SyncState.REMOTE_ONLY || state == SyncState.REMOTE_NEWER
                    || state == SyncState.CONFLICT && backupFirst;

            // Record that a transfer of this world has begun.
            stateStore.beginTransfer(worldId, pulling);

            // Only pulls take a backup. A push never copies the local world aside.
            if (pulling && backupFirst) {
                progress.stage("backing_up");
                WorldBackup.copyAside(dir);
            }

            progress.stage("scanning");
            // A first pull starts from an empty manifest because the folder does not exist yet.
            WorldManifest local = Files.isDirectory(dir) ? scanner.scan(worldId, dir)
                    : WorldManifest.empty(worldId);
            // Pushing over a conflict overwrites the other device's changes.
            boolean peerLosesChanges = state == SyncState.CONFLICT && !backupFirst;
            WorldManifest agreed = pulling
                    ? session.pull(worldId, dir, local, progress)
                    : session.push(worldId, dir, local, progress, peerLosesChanges);

            progress.stage("verifying");
            // Drop the cached hashes first, so the rescan reads the bytes just written rather than
            // hashes remembered from before the transfer.
            hashCache.forget(worldId);
            WorldManifest confirmed = scanner.scan(worldId, dir);
            // Only a pull is checked against the agreed manifest. On this early return neither
            // record nor finishTransfer runs.
            if (!confirmed.aggregateHash().equals(agreed.aggregateHash()) && pulling) {
                WorldFerryLog.LOGGER.warn("{} still differs from the other device after a pull", worldId);
                return "Synced, but the copies still differ - try again";
            }
            // Record the hash of what is now on this device, as freshly rescanned.
            stateStore.record(worldId, confirmed.aggregateHash());
            stateStore.finishTransfer(worldId);
            return null;
        } catch (IOException e) {
            // A directory this attempt created out of nothing is removed again.
            discardEmptyWorld(worldId, dir, wasNew);
            throw e;
        }
    }

    /**
     * Remove the folder a first pull created, once the transfer has failed and
     * nothing reached it. Anything carrying a real file is left alone.
     */
    private void discardEmptyWorld(String worldId, Path dir, boolean wasNew) {
        // Only a folder this attempt created is considered for removal.
        if (!wasNew || !Files.isDirectory(dir)) return;
        try (Stream<Path> entries = Files.list(dir)) {
            // An empty folder passes too, since allMatch over no entries is true. Any other entry
            // keeps the folder.
            if (!entries.allMatch(path -> path.getFileName().toString().equals("session.lock"))) return;
        } catch (IOException e) {
            return;
        }
        try {
            Files.deleteIfExists(dir.resolve("session.lock"));
            Files.deleteIfExists(dir); // empty, so this refuses to take anything real
            stateStore.finishTransfer(worldId); // no world left to track
            WorldFerryLog.LOGGER.info("Removed the empty folder left by a failed first pull of {}", worldId);
        } catch (IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't clean up the empty folder for {}", worldId, e);
        }
    }

    /** Merges {@code servers.dat} with the peer and writes the result back to both sides. */
    public CompletableFuture<String> syncServers() {
        TransferProgress progress = new TransferProgress();
        if (!activeTransfer.compareAndSet(null, progress)) {
            return CompletableFuture.completedFuture("A sync is already running");
        }
        CompletableFuture<String> result = new CompletableFuture<>();
        // Unlike syncWorld, this neither saves the hash cache nor refreshes the snapshot.
        transferExecutor.execute(() -> {
            try {
                result.complete(runServerSync(progress));
            } catch (Exception e) {
                WorldFerryLog.LOGGER.error("Server list sync failed", e);
                result.complete(e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                activeTransfer.set(null);
            }
        });
        return result;
    }

    private String runServerSync(TransferProgress progress) throws IOException {
        Peer peer = visiblePeer();
        if (peer == null) return "Couldn't find your other device";
        Path file = serversFile();
        if (file == null) return "Nowhere to write a server list";

        // A single unit of progress, which addBytes(1L) below marks complete.
        progress.begin("merging", 1L, 1L);
        try (PeerSession session = openSession(peer, false)) {
            // A missing local servers.dat is passed to the merge as null.
            byte[] localNbt = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            byte[] remoteNbt = session.fetchServers();
            ServersMerge.Outcome outcome = serversMerge.merge(localNbt, remoteNbt);
            // The merged list goes to a sibling temp file first and is then moved over
            // servers.dat, so a failed write leaves the old file whole. The local file is replaced
            // before the peer is sent the result.
            Path temporary = file.resolveSibling("servers.dat.wftmp");
            Files.write(temporary, outcome.merged());
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            session.sendServers(outcome.merged());
            progress.addBytes(1L);
            WorldFerryLog.LOGGER.info("Merged server lists: {} added, {} removed, {} total",
                    outcome.added(), outcome.removed(), outcome.total());
            return null;
        }
    }

    // --- helpers ------------------------------------------------------------------------------

    static @Nullable LevelStorageSource levelSource() {
        var client = Minecraft.getInstance();
        return client == null ? null : client.getLevelSource();
    }

    /** The logged-in account, fresh on every call so account switches are reflected. */
    public static @Nullable UUID currentAccountId() {
        var client = Minecraft.getInstance();
        if (client == null) return null;
        try {
            User user = client.getUser();
            // Any exception here is reported as not signed in.
            return user == null ? null : user.getProfileId();
        } catch (Exception e) {
            return null;
        }
    }

    private static ExecutorService single(String name) {
        // Daemon threads, so a running scan or transfer does not keep the game process alive at
        // exit.
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * A remembered local summary.
     *
     * @param takenAt {@code System.currentTimeMillis()} when these numbers were measured
     */
    private record LocalSummary(String aggregateHash, long totalBytes, int fileCount, long takenAt) {
        /** How long measured numbers are reused before the world is scanned again. */
        private static final long FRESH_FOR_MS = 2_000L;

        boolean isFresh() {
            // Example: a summary with takenAt 1_000 is reused until the clock reads 2_999. At
            // 3_000 the world is scanned again.
            return System.currentTimeMillis() - takenAt < FRESH_FOR_MS;
        }
    }
}
