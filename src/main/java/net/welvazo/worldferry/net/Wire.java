package net.welvazo.worldferry.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The WorldFerry wire format.
 *
 * <p>One frame is:
 *
 * <pre>
 *   [int length][byte type][payload ...]
 * </pre>
 *
 * {@code length} counts the type byte and the payload and is capped at
 * {@value #MAX_CONTROL_FRAME} bytes. An {@link #ERROR} frame carries a JSON
 * object with a {@code message} that is surfaced by {@link #expect}.
 */
public final class Wire {
	/** Handshake. */
	public static final byte HELLO = 1;
	/**
	 * These type numbers are the protocol itself. Renumbering breaks talking to any peer built
	 * with the old values.
	 */
	public static final byte HELLO_ACK = 2;
	public static final byte AUTH = 3;
	public static final byte AUTH_RESULT = 4;

	/** Read-only requests. */
	public static final byte REQ_WORLDS = 10;
	public static final byte RES_WORLDS = 11;
	public static final byte REQ_MANIFEST = 12;
	public static final byte RES_MANIFEST = 13;

	/** Pull. */
	public static final byte REQ_FILES = 14;

	/** Per-file transfer, shared by pull and push. */
	public static final byte FILE_HEADER = 15;
	public static final byte FILE_CHUNK = 16;
	public static final byte FILE_END = 17;
	public static final byte TRANSFER_END = 18;

	/** Push. */
	public static final byte PUSH_BEGIN = 20;
	public static final byte PUSH_END = 21;
	public static final byte PUSH_RESULT = 22;

	/** servers.dat exchange. */
	public static final byte REQ_SERVERS = 30;
	public static final byte RES_SERVERS = 31;
	public static final byte PUT_SERVERS = 32;
	public static final byte SERVERS_RESULT = 33;

	/** Terminal. */
	public static final byte ERROR = 40;
	public static final byte BYE = 41;

	/** Largest frame accepted. */
	public static final int MAX_CONTROL_FRAME = 32 * 1024 * 1024;
	/** Chunk size for raw file data. */
	public static final int CHUNK_SIZE = 256 * 1024;

	private Wire() {
	}

	public record Frame(byte type, byte[] payload) {
		public JsonObject json() {
			// Payloads are decoded as UTF-8, and the result must be a JSON object.
			return JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	public static void writeJson(DataOutputStream out, byte type, JsonObject json) throws IOException {
		writeRaw(out, type, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void writeEmpty(DataOutputStream out, byte type) throws IOException {
		writeRaw(out, type, new byte[0]);
	}

	public static void writeRaw(DataOutputStream out, byte type, byte[] payload) throws IOException {
		writeRaw(out, type, payload, 0, payload.length);
	}

	public static void writeRaw(DataOutputStream out, byte type, byte[] payload, int offset, int length) throws IOException {
		// The length includes the type byte: an empty payload writes 1, and a full 256 KiB chunk
		// writes 262,145. Nothing here enforces MAX_CONTROL_FRAME; the reader does.
		out.writeInt(length + 1);
		out.writeByte(type);
		out.write(payload, offset, length);
		// Flushing each frame matters because the streams are buffered. An unflushed request would
		// leave both sides waiting.
		out.flush();
	}

	public static Frame read(DataInputStream in) throws IOException {
		int length = in.readInt();
		// 1 is the smallest valid length (type only). The 32 MiB cap is checked before the payload
		// array is allocated.
		if (length < 1 || length > MAX_CONTROL_FRAME) {
			throw new IOException("Refusing a frame of " + length + " bytes");
		}
		byte type = in.readByte();
		byte[] payload = new byte[length - 1];
		// This blocks until the whole payload arrives, or throws EOFException if the stream ends
		// early.
		in.readFully(payload);
		return new Frame(type, payload);
	}

	/**
	 * Reads the next frame and insists it is {@code expected}, but turns an
	 * {@link #ERROR} frame from the peer into an exception carrying its message.
	 */
	public static Frame expect(DataInputStream in, byte expected) throws IOException {
		Frame frame = read(in);
		// ERROR is checked before the expected type, so the peer's own message surfaces whatever
		// frame was expected.
		if (frame.type() == ERROR) {
			throw new IOException(frame.json().get("message").getAsString());
		}
		if (frame.type() != expected) {
			throw new IOException("Expected frame type " + expected + " but got " + frame.type());
		}
		return frame;
	}

	/** Sends an error frame carrying {@code message} to the peer. */
	public static void writeError(DataOutputStream out, String message) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("message", message);
		writeJson(out, ERROR, json);
	}
}
