/*
 * Keeps an in-memory map from device UUID to TrustedDevice. openDefault fills it once from
 * trusted.json, and every trust or forget then rewrites the whole file. A device is trusted only
 * if its id is present and its stored public key string matches the one presented. Reads touch
 * only the map. Writes go through a synchronized save, so whole-file rewrites never run at the
 * same time.
 */
package net.welvazo.worldferry.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.welvazo.worldferry.WorldFerryLog;

import org.jspecify.annotations.Nullable;

/** Devices this installation has trusted, persisted as JSON. */
public final class TrustStore {

    private static final String FILE_NAME = "trusted.json";

    /**
     * A concurrent map lets lookups run while another thread trusts or forgets a device. A save
     * may include changes made after the put that triggered it.
     */
    private final Map<UUID, TrustedDevice> trusted = new ConcurrentHashMap<>();
    private final Path file;

    public TrustStore(Path file) {
        this.file = file;
    }

    public static TrustStore openDefault() {
        Path path;
        try {
            path = DeviceIdentity.configDir().resolve(FILE_NAME);
        } catch (IOException e) {
            WorldFerryLog.LOGGER.error("Couldn't open the config directory; trust decisions won't be remembered", e);
            // This relative fallback path resolves against the process working directory.
            path = Path.of(FILE_NAME);
        }
        TrustStore store = new TrustStore(path);
        store.load();
        return store;
    }

    public boolean isTrusted(UUID deviceId, String publicKey) {
        TrustedDevice known = trusted.get(deviceId);
        // The same id presented with a different key string returns false, as does an unknown id.
        return known != null && known.publicKey().equals(publicKey);
    }

    /**
     * Returns null for an unknown id.
     */
    public TrustedDevice get(UUID deviceId) {
        return trusted.get(deviceId);
    }

    public List<TrustedDevice> all() {
        // Returns an unmodifiable snapshot, so later trust or forget calls don't change it.
        return List.copyOf(trusted.values());
    }

    /** The most recently trusted device, or null if there is none. */
    @Nullable
    public TrustedDevice mostRecent() {
        // Ties on trustedAt resolve by the map's iteration order, which is unspecified.
        return trusted.values().stream()
                .max(Comparator.comparingLong(TrustedDevice::trustedAt))
                .orElse(null);
    }

    public void trust(UUID deviceId, String deviceName, String publicKey) {
        // Replaces any existing entry for the same id, refreshing its name, key and timestamp.
        trusted.put(deviceId, new TrustedDevice(deviceId, deviceName, publicKey, System.currentTimeMillis()));
        save();
        WorldFerryLog.LOGGER.info("Trusting device '{}' ({})", deviceName, deviceId);
    }

    public void forget(UUID deviceId) {
        // An unknown id is a no-op and does not rewrite the file.
        if (trusted.remove(deviceId) != null) {
            save();
            WorldFerryLog.LOGGER.info("Forgot device {}", deviceId);
        }
    }

    /**
     * A missing file leaves the map as it is. Entries read from the file are added to whatever the
     * map already holds.
     */
    public void load() {
        if (!Files.exists(file)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : json.keySet()) {
                JsonObject value = json.getAsJsonObject(key);
                // A malformed UUID key or a missing field throws, and the catch below handles it.
                UUID deviceId = UUID.fromString(key);
                trusted.put(deviceId, new TrustedDevice(
                        deviceId,
                        value.get("deviceName").getAsString(),
                        value.get("publicKey").getAsString(),
                        value.get("trustedAt").getAsLong()));
            }
        } catch (Exception e) {
            WorldFerryLog.LOGGER.error("Couldn't read {}; every device will be treated as new", file, e);
            // Clears entries already read before the failure too, so a partly valid file leaves no
            // devices trusted.
            trusted.clear();
        }
    }

    private synchronized void save() {
        // Rebuilds the full JSON object from the current map and overwrites the file in one write.
        JsonObject json = new JsonObject();
        trusted.forEach((deviceId, device) -> {
            JsonObject value = new JsonObject();
            value.addProperty("deviceName", device.deviceName());
            value.addProperty("publicKey", device.publicKey());
            value.addProperty("trustedAt", device.trustedAt());
            json.add(deviceId.toString(), value);
        });
        try {
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The in-memory entry stays, so the decision still holds until restart.
            WorldFerryLog.LOGGER.error("Couldn't write {}; this trust decision won't survive a restart", file, e);
        }
    }
}
