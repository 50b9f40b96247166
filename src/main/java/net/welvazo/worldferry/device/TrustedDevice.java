/*
 * Trust record; trustedAt holds epoch milliseconds from System.currentTimeMillis or the file.
 */
package net.welvazo.worldferry.device;

import java.util.UUID;

public record TrustedDevice(UUID deviceId, String deviceName, String publicKey, long trustedAt) {
}
