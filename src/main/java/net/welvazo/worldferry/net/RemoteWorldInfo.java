package net.welvazo.worldferry.net;

import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * What one device tells another about a world before any file is copied.
 *
 * @param locked whether the world is currently busy on the sending device
 * @param icon the world's icon bytes, or null if it has none
 */
public record RemoteWorldInfo(String worldId, String name, long lastPlayed, String info,
							  String aggregateHash, long totalBytes, int fileCount, boolean locked,
							  byte[] icon) {
	/** Largest icon accepted off the wire. */
	public static final int MAX_ICON_BYTES = 256 * 1024;

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("worldId", worldId);
		json.addProperty("name", name);
		json.addProperty("lastPlayed", lastPlayed);
		json.addProperty("info", info);
		json.addProperty("aggregateHash", aggregateHash);
		json.addProperty("totalBytes", totalBytes);
		json.addProperty("fileCount", fileCount);
		json.addProperty("locked", locked);
		// The icon key is omitted when there is no icon, and fromJson reads its absence as null.
		if (icon != null) {
			json.addProperty("icon", Base64.getEncoder().encodeToString(icon));
		}
		return json;
	}

	public static RemoteWorldInfo fromJson(JsonObject json) {
		byte[] icon = null;
		if (json.has("icon")) {
			try {
				// The limit applies after decoding: 262,144 bytes of icon arrive as about 349,528
				// Base64 characters. The frame as a whole is bounded by Wire.MAX_CONTROL_FRAME.
				byte[] decoded = Base64.getDecoder().decode(json.get("icon").getAsString());
				// A malformed or oversized icon is dropped rather than failing
				// the whole listing.
				if (decoded.length <= MAX_ICON_BYTES) {
					icon = decoded;
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
		// Every other field is required. A missing one makes json.get return null, and the call on
		// it throws.
		return new RemoteWorldInfo(
				json.get("worldId").getAsString(),
				json.get("name").getAsString(),
				json.get("lastPlayed").getAsLong(),
				json.get("info").getAsString(),
				json.get("aggregateHash").getAsString(),
				json.get("totalBytes").getAsLong(),
				json.get("fileCount").getAsInt(),
				json.get("locked").getAsBoolean(),
				icon);
	}
}
