package net.welvazo.worldferry.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.welvazo.worldferry.WorldFerryLog;

/**
 * Remembers, per world, what the two sides agreed on last time, so conflicts can be told apart
 * from plain newer-on-one-side. Stored in {@code sync-state.json}.
 *
 * <p>The baseline (the last aggregate hash both sides agreed on) is what makes the three-way
 * decision possible: if local equals the baseline the remote moved, if remote equals it local
 * moved, and if both have moved off it that's a {@linkplain SyncState#CONFLICT conflict}.
 *
 * <p>"In flight" records a transfer that was begun but not finished, by direction; while it is
 * set, the side that was sending is treated as the newer one.
 */
public final class SyncStateStore {
    private static final String FILE_NAME = "sync-state.json";

    private record Baseline(String aggregateHash, long syncedAt) {}

    private final Map<String, Baseline> baselines = new ConcurrentHashMap<>();
    /** worldId -> direction of the transfer in flight ("push" when pushing, "pull" when pulling). */
    private final Map<String, String> inFlight = new ConcurrentHashMap<>();
    private final Path file;

    public SyncStateStore(Path file) {
        this.file = file;
    }

    /** Load from {@code configDir/sync-state.json}; a missing or unreadable file leaves no baselines. */
    public static SyncStateStore open(Path configDir) {
        SyncStateStore store = new SyncStateStore(configDir.resolve(FILE_NAME));
        store.load();
        return store;
    }

    /** The aggregate hash both sides had the last time they reconciled, or null if never synced. */
    public String baselineHash(String worldId) {
        Baseline baseline = baselines.get(worldId);
        return baseline == null ? null : baseline.aggregateHash();
    }

    /** When this world last recorded an agreement with the remote, 0 for never. */
    public long lastSyncedAt(String worldId) {
        Baseline baseline = baselines.get(worldId);
        return baseline == null ? 0L : baseline.syncedAt();
    }

    /** Remember that both sides agreed on {@code aggregateHash}. */
    public void record(String worldId, String aggregateHash) {
        // syncedAt is this device's wall-clock time when the agreement was recorded.
        baselines.put(worldId, new Baseline(aggregateHash, System.currentTimeMillis()));
        save();
    }

    /** Forget everything about a world. */
    public void forget(String worldId) {
        // Both maps are cleared, but the file is written only if one of them held the world.
        boolean wasInFlight = inFlight.remove(worldId) != null;
        if (baselines.remove(worldId) != null || wasInFlight) {
            save();
        }
    }

    /** A transfer started. {@code pulling} is true when this device is receiving, false when it's sending. */
    public void beginTransfer(String worldId, boolean pulling) {
        // Replaces any earlier direction for the world and is persisted at once, so it survives a
        // restart.
        inFlight.put(worldId, pulling ? "pull" : "push");
        save();
    }

    /** The transfer ended cleanly. */
    public void finishTransfer(String worldId) {
        if (inFlight.remove(worldId) != null) {
            save();
        }
    }

    /** An earlier transfer for this world never finished. */
    public boolean isIncomplete(String worldId) {
        return inFlight.containsKey(worldId);
    }

    /**
     * Decide the state from the two aggregate hashes (either may be null) and what is recorded.
     * When the two sides agree, the baseline is quietly advanced to the shared hash.
     */
    public SyncState classify(String worldId, String local, String remote) {
        if (local == null && remote == null) return SyncState.UNKNOWN;
        // One null hash means the world exists on one side only, whatever the baseline says.
        if (remote == null) return SyncState.LOCAL_ONLY;
        if (local == null) return SyncState.REMOTE_ONLY;

        // Matching hashes count as agreement even without a baseline; rewriting only when the
        // baseline differs keeps repeated checks from touching the file.
        if (local.equals(remote)) {
            if (!local.equals(baselineHash(worldId))) {
                record(worldId, local);
            }
            // Copies that agree leave nothing of an interrupted transfer to finish.
            finishTransfer(worldId);
            return SyncState.IN_SYNC;
        }

        // Checked before the baseline so an interrupted transfer decides the direction even if the
        // baseline points the other way; this call does not clear the entry.
        String interrupted = inFlight.get(worldId);
        if (interrupted != null) {
            return interrupted.equals("pull") ? SyncState.REMOTE_NEWER : SyncState.LOCAL_NEWER;
        }

        String baseline = baselineHash(worldId);
        if (baseline == null) {
            // never agreed before: neither side can be told to be the newer one
            return SyncState.CONFLICT;
        }
        // Here local differs from remote, so at most one of them can still equal the baseline.
        boolean localMoved = !local.equals(baseline);
        boolean remoteMoved = !remote.equals(baseline);
        if (localMoved && remoteMoved) {
            return SyncState.CONFLICT;
        }
        // Exactly one side moved; e.g. baseline "a", local "a", remote "b" gives REMOTE_NEWER.
        return localMoved ? SyncState.LOCAL_NEWER : SyncState.REMOTE_NEWER;
    }

    /**
     * True when the local copy changed since the last agreement (cheap: 2 hashes compared, no
     * file walk). A world with no baseline, or no local hash, is not locally dirty.
     */
    public boolean isLocallyDirty(String worldId, String localHash) {
        String baseline = baselineHash(worldId);
        // Unlike classify, which reports CONFLICT without a baseline, this treats a never-synced
        // world as clean.
        return baseline != null && localHash != null && !baseline.equals(localHash);
    }

    public void load() {
        if (!Files.exists(file)) return;
        try {
            JsonObject json = JsonParser
                    .parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // In a flat file every top-level key is taken as a world id.
            JsonObject baselinesJson = json.has("baselines")
                    ? json.getAsJsonObject("baselines") : json; // accept a flat file too
            for (String worldId : baselinesJson.keySet()) {
                JsonObject entry = baselinesJson.getAsJsonObject(worldId);
                baselines.put(worldId, new Baseline(entry.get("aggregateHash").getAsString(), entry.get("syncedAt").getAsLong()));
            }
            if (json.has("inFlight")) {
                JsonObject inFlightJson = json.getAsJsonObject("inFlight");
                inFlightJson.keySet().forEach(worldId -> inFlight.put(worldId, inFlightJson.get(worldId).getAsString()));
            }
        } catch (Exception e) {
            WorldFerryLog.LOGGER.warn("Couldn't read {}; sync baselines have been reset", file, e);
            baselines.clear();
        }
    }

    /**
     * Rewrites the whole file from both maps on every change. A failed write is only logged and
     * the in-memory state stays as it is.
     */
    private synchronized void save() { // serialises concurrent writes of the file
        JsonObject baselinesJson = new JsonObject();
        baselines.forEach((worldId, baseline) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("aggregateHash", baseline.aggregateHash());
            entry.addProperty("syncedAt", baseline.syncedAt());
            baselinesJson.add(worldId, entry);
        });
        JsonObject inFlightJson = new JsonObject();
        inFlight.forEach(inFlightJson::addProperty);
        JsonObject json = new JsonObject();
        json.add("baselines", baselinesJson);
        json.add("inFlight", inFlightJson);
        try {
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't write {}", file, e);
        }
    }
}
