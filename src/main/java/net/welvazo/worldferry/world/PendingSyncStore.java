package net.welvazo.worldferry.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.welvazo.worldferry.WorldFerryLog;

/**
 * Worlds the player has asked to sync, waiting for the other device to show
 * up on the network.
 *
 * Entries expire after a week. Persisted to a tiny JSON file in the config
 * dir, so the queue survives restarts.
 */
public final class PendingSyncStore {
    private static final String FILE_NAME = "pending-sync.json";
    /**
     * 7 days = 604,800,000 ms.
     */
    private static final long EXPIRY_MS = TimeUnit.DAYS.toMillis(7);

    /** worldId -> queue timestamp (epoch millis). */
    private final Map<String, Long> requestedAt = new ConcurrentHashMap<>();
    private final Path file;

    public PendingSyncStore(Path file) {
        this.file = file;
    }

    public static PendingSyncStore open(Path configDir) {
        PendingSyncStore store = new PendingSyncStore(configDir.resolve(FILE_NAME));
        store.load();
        return store;
    }

    /** Marks a world as waiting to sync once the other device is back. */
    public void queue(String worldId) {
        // Re-queuing overwrites the timestamp, which restarts the week.
        requestedAt.put(worldId, System.currentTimeMillis());
        save();
        WorldFerryLog.LOGGER.info("Queued {} to sync when the other device is back", worldId);
    }

    /** Takes a world off the queue. */
    public void cancel(String worldId) {
        if (requestedAt.remove(worldId) != null) {
            save();
            WorldFerryLog.LOGGER.info("No longer waiting to sync {}", worldId);
        }
    }

    public boolean isQueued(String worldId) {
        Long when = requestedAt.get(worldId);
        // An expired entry reads as not queued but stays in the map until all() prunes it.
        return when != null && !hasExpired(when);
    }

    /** Snapshot of the live worldIds, pruning expired entries as it goes. */
    public List<String> all() {
        // The file is rewritten only when something was actually pruned.
        if (requestedAt.values().removeIf(PendingSyncStore::hasExpired)) save();
        return List.copyOf(requestedAt.keySet());
    }

    public boolean isEmpty() {
        return all().isEmpty();
    }

    private static boolean hasExpired(long requestedAt) {
        // The comparison is strict: an entry exactly 7 days old is still live.
        return System.currentTimeMillis() - requestedAt > EXPIRY_MS;
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String worldId : json.keySet()) {
                requestedAt.put(worldId, json.get(worldId).getAsLong());
            }
        } catch (final Exception e) {
            // Any failure, such as bad JSON or a non-numeric value, drops every entry, including
            // those read before it.
            WorldFerryLog.LOGGER.warn("Couldn't read {}; queued syncs have been forgotten", file, e);
            requestedAt.clear();
        }
    }

    /**
     * Synchronized so concurrent callers don't interleave writes to the file. A failed write is
     * only logged and the in-memory queue stays as it is.
     */
    private synchronized void save() {
        JsonObject json = new JsonObject();
        requestedAt.forEach(json::addProperty);
        try {
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't write {}", file, e);
        }
    }
}
