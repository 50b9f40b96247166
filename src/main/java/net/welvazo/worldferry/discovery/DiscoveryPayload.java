/*
 * Builds and parses the UDP discovery beacon: a packet is the four `MAGIC` bytes, one version
 * byte, then a UTF-8 JSON object carrying the record's six fields. `encode` writes that layout,
 * and `decode` checks it again before it trusts the body. `decode` also checks that the port is in
 * range, that the key parses, and that the announced device id is the one `DeviceKeys.deviceIdFor`
 * derives from that key. It cleans the device name with `sanitiseName` before building the record.
 */
package net.welvazo.worldferry.discovery;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.UUID;

import net.welvazo.worldferry.device.DeviceKeys;

public record DiscoveryPayload(
        UUID deviceId,
        String deviceName,
        String modVersion,
        UUID accountId,
        String publicKey,
        int controlPort
) {

    public byte[] encode() {
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", deviceId.toString());
        json.addProperty("deviceName", deviceName);
        json.addProperty("modVersion", modVersion);
        json.addProperty("accountId", accountId.toString());
        json.addProperty("publicKey", publicKey);
        json.addProperty("controlPort", controlPort);
        // The body is UTF-8, so its length is in bytes, not characters.
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);

        // Header is the magic length plus one version byte; a 200-byte body gives a 205-byte
        // packet.
        byte[] packet = new byte[DiscoveryProtocol.MAGIC.length + 1 + body.length];
        System.arraycopy(DiscoveryProtocol.MAGIC, 0, packet, 0, DiscoveryProtocol.MAGIC.length);
        // VERSION is an int but is written as one byte, so only its low eight bits go on the wire.
        packet[DiscoveryProtocol.MAGIC.length] = (byte) DiscoveryProtocol.VERSION;
        System.arraycopy(body, 0, packet, DiscoveryProtocol.MAGIC.length + 1, body.length);
        return packet;
    }

    /**
     * Decodes a received datagram. Returns null if it isn't a valid WorldFerry
     * beacon, and throws nothing, so a malformed packet can't break the
     * listener thread.
     */
    public static DiscoveryPayload decode(byte[] data, int length) {
        // Five bytes of header with the four-byte magic; anything shorter cannot hold even an
        // empty body.
        int headerLength = DiscoveryProtocol.MAGIC.length + 1;
        // `length` comes from the received packet, not from `data.length`, because the buffer is
        // larger than the datagram it holds.
        if (length < headerLength || length > DiscoveryProtocol.MAX_PACKET_BYTES) {
            return null;
        }
        if (!Arrays.equals(data, 0, DiscoveryProtocol.MAGIC.length, DiscoveryProtocol.MAGIC, 0, DiscoveryProtocol.MAGIC.length)) {
            return null;
        }
        if (data[DiscoveryProtocol.MAGIC.length] != DiscoveryProtocol.VERSION) {
            return null;
        }
        try {
            // Only the `length - headerLength` bytes after the header are read, so stale bytes
            // left in a reused buffer are never parsed.
            String body = new String(data, headerLength, length - headerLength, StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();

            // A missing field makes `json.get` return null; the exception that follows lands in
            // the catch and yields null, like any other malformed field.
            int controlPort = json.get("controlPort").getAsInt();
            if (controlPort < 1 || controlPort > 65535) {
                return null;
            }
            String encodedKey = json.get("publicKey").getAsString();
            // Parsing the key proves it is a real key, and binding the device id
            // to it stops anyone from announcing somebody else's identity.
            PublicKey publicKey = DeviceKeys.decodePublic(encodedKey);
            UUID deviceId = UUID.fromString(json.get("deviceId").getAsString());
            if (!DeviceKeys.deviceIdFor(publicKey).equals(deviceId)) {
                return null;
            }
            // The stored key is the original string, not a re-encoding of the parsed key.
            return new DiscoveryPayload(
                    deviceId,
                    sanitiseName(json.get("deviceName").getAsString()),
                    json.get("modVersion").getAsString(),
                    UUID.fromString(json.get("accountId").getAsString()),
                    encodedKey,
                    controlPort
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A name arrives from another machine, so it is untrusted input: strip
     * control and formatting codes and bound its length.
     */
    private static String sanitiseName(String raw) {
        StringBuilder out = new StringBuilder();
        // The filter runs before the limit, so up to 48 code points are kept after removal, and
        // trimming can shorten that further. A name of only control characters or spaces becomes
        // "Unknown PC".
        raw.codePoints()
                .filter(cp -> !Character.isISOControl(cp) && cp != '§')
                .limit(48)
                .forEach(out::appendCodePoint);
        String name = out.toString().trim();
        return name.isEmpty() ? "Unknown PC" : name;
    }
}
