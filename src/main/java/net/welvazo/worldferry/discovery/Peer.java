package net.welvazo.worldferry.discovery;

import java.net.InetAddress;
import java.util.UUID;

import net.welvazo.worldferry.device.DeviceKeys;

/**
 * A device that has announced itself on the LAN. Immutable; a re-seen peer is
 * represented by a fresh instance rather than mutation.
 *
 * @param lastSeen a System.nanoTime value, meaningful only as a difference from another such
 *                 reading, not as a clock time
 */
public record Peer(DiscoveryPayload payload, InetAddress address, long lastSeen) {

    public UUID deviceId() {
        return payload.deviceId();
    }

    public String deviceName() {
        return payload.deviceName();
    }

    public int controlPort() {
        return payload.controlPort();
    }

    /** The fingerprint of this peer's public key. */
    public String fingerprint() {
        try {
            // The key is decoded again on every call, and any failure yields "unknown" rather than
            // an exception.
            return DeviceKeys.fingerprint(DeviceKeys.decodePublic(payload.publicKey()));
        } catch (Exception e) {
            // The payload was already validated on arrival, so this should not happen.
            return "unknown";
        }
    }

    /** A human-readable label: name and address. */
    public String describe() {
        return deviceName() + " (" + address.getHostAddress() + ")";
    }
}
