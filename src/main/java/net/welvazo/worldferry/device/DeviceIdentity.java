package net.welvazo.worldferry.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.UUID;

import net.welvazo.worldferry.WorldFerryLog;
import net.fabricmc.loader.api.FabricLoader;

/**
 * This device's long-lived identity: a display name and an X25519 key pair,
 * from whose public key the device UUID is derived. Persisted in the config
 * directory.
 */
public final class DeviceIdentity {

    private static final String FILE_NAME = "device.json";

    /**
     * Overrides the device name for this launch without rewriting the identity on
     * disk.
     */
    private static final String NAME_PROPERTY = "worldferry.deviceName";

    /**
     * Separates this instance from others on the same PC. It picks the config
     * folder, so each identity lives in its own directory, and is appended to the
     * default device name.
     */
    private static final String INSTANCE_PROPERTY = "worldferry.instance";

    private final UUID deviceId;
    private final String deviceName;
    private final KeyPair keyPair;

    public DeviceIdentity(String deviceName, KeyPair keyPair) {
        // The id always follows from the public key, so the same key pair always yields the same
        // id.
        this.deviceId = DeviceKeys.deviceIdFor(keyPair.getPublic());
        this.deviceName = deviceName;
        this.keyPair = keyPair;
    }

    public UUID deviceId() {
        return deviceId;
    }

    public String deviceName() {
        return deviceName;
    }

    public PublicKey publicKey() {
        return keyPair.getPublic();
    }

    public PrivateKey privateKey() {
        return keyPair.getPrivate();
    }

    public String fingerprint() {
        return DeviceKeys.fingerprint(keyPair.getPublic());
    }

    /**
     * This instance's WorldFerry config directory, after {@link #INSTANCE_PROPERTY}
     * is applied; created if missing. The device file and {@link TrustStore} live
     * here.
     */
    public static Path configDir() throws IOException {
        // An unset or blank property selects the plain "worldferry" folder.
        String instance = System.getProperty(INSTANCE_PROPERTY, "").trim();
        // For example, instance "Laptop 2!" gives folder "worldferry-Laptop2".
        String folder = instance.isEmpty() ? "worldferry" : "worldferry-" + sanitiseFolder(instance);
        Path dir = FabricLoader.getInstance().getConfigDir().resolve(folder);
        Files.createDirectories(dir);
        return dir;
    }

    public static DeviceIdentity loadOrCreate() {
        try {
            Path file = configDir().resolve(FILE_NAME);

            if (Files.exists(file)) {
                DeviceIdentity existing = read(file);
                if (existing != null) {
                    WorldFerryLog.LOGGER.info("This device is '{}' ({})", existing.deviceName, existing.fingerprint());
                    return existing;
                }
                // Falling through overwrites the file with a new key pair, so the old device id is
                // gone for good.
                WorldFerryLog.LOGGER.warn("{} was unreadable, generating a new device identity", file);
            }

            DeviceIdentity fresh = new DeviceIdentity(defaultDeviceName(true), DeviceKeys.generate());
            // The file keeps the name without the per-launch override.
            fresh.write(file, defaultDeviceName(false));
            WorldFerryLog.LOGGER.info("Generated device identity '{}' ({})", fresh.deviceName, fresh.fingerprint());
            return fresh;
        } catch (Exception e) {
            // This identity is never written, so every launch that lands here gets a new key and
            // id.
            WorldFerryLog.LOGGER.error("Couldn't persist a device identity, falling back to a temporary one", e);
            try {
                // Still functional for this session, just not remembered.
                return new DeviceIdentity(defaultDeviceName(true), DeviceKeys.generate());
            } catch (Exception fatal) {
                // Only reached when key generation itself fails.
                throw new IllegalStateException("X25519 is unavailable on this JVM", fatal);
            }
        }
    }

    private static DeviceIdentity read(Path file) {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            PublicKey publicKey = DeviceKeys.decodePublic(json.get("publicKey").getAsString());
            PrivateKey privateKey = DeviceKeys.decodePrivate(json.get("privateKey").getAsString());
            // The name override applies on read but is never written back. Dropping the property
            // restores the stored name.
            String override = System.getProperty(NAME_PROPERTY, "").trim();
            String stored = json.get("deviceName").getAsString();
            String name = !override.isEmpty() ? override
                    : stored.isBlank() ? defaultDeviceName(true) : stored;
            return new DeviceIdentity(name, new KeyPair(publicKey, privateKey));
        } catch (Exception e) {
            // A missing field, bad Base64 or undecodable key all land here.
            return null; // caller regenerates
        }
    }

    private void write(Path file, String storedName) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("deviceName", storedName);
        json.addProperty("publicKey", DeviceKeys.encodePublic(keyPair.getPublic()));
        json.addProperty("privateKey", DeviceKeys.encodePrivate(keyPair.getPrivate()));
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
    }

    private static String defaultDeviceName(boolean applyOverride) {
        String override = System.getProperty(NAME_PROPERTY, "").trim();
        if (applyOverride && !override.isEmpty()) return override;

        String instance = System.getProperty(INSTANCE_PROPERTY, "").trim();
        String host = "Unknown PC";
        try {
            String resolved = InetAddress.getLocalHost().getHostName();
            if (resolved != null && !resolved.isBlank()) host = resolved;
        } catch (Exception ignored) {
            // Keep the fallback name.
        }
        // Host "desk" with instance "alt" gives "desk (alt)". The instance is not sanitised here,
        // unlike in the folder name.
        return instance.isEmpty() ? host : host + " (" + instance + ")";
    }

    /** The instance name as it appears in a folder name: filesystem-safe, short. */
    private static String sanitiseFolder(String raw) {
        StringBuilder safe = new StringBuilder();
        // Stops after 16 kept characters. Disallowed characters are dropped and don't count toward
        // the limit.
        for (int i = 0; i < raw.length() && safe.length() < 16; i++) {
            char c = raw.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                safe.append(c);
            }
        }
        // For example, "!!!" keeps nothing and becomes "alt".
        return safe.isEmpty() ? "alt" : safe.toString();
    }
}
