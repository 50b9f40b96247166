/*
 * Checks discovery beacons and the peer registry. A beacon must decode back to an equal payload. A
 * beacon is rejected and decodes to null when its device id isn't derived from its key, when the
 * byte after the magic is altered, or when its port is 0 or 65536. The registry reports a peer as
 * new only on first sight and again after it has timed out, and it calls the appeared listener
 * each time.
 */
package net.welvazo.worldferry.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;

import org.junit.jupiter.api.Test;

class DiscoveryTest {
	/**
	 * One shared account, so every beacon here claims the same signed-in player.
	 */
	private static final UUID ACCOUNT = UUID.randomUUID();

	/**
	 * The device id is a separate argument, so a test can pair one device's key with another
	 * device's id.
	 */
	private static DiscoveryPayload beacon(DeviceIdentity identity, UUID deviceId, int port) {
		return new DiscoveryPayload(deviceId, identity.deviceName(), "1.0.0", ACCOUNT,
				DeviceKeys.encodePublic(identity.publicKey()), port);
	}

	/**
	 * The whole array is passed as the packet, so its length is the received length.
	 */
	private static DiscoveryPayload decode(byte[] packet) {
		return DiscoveryPayload.decode(packet, packet.length);
	}

	@Test
	void aBeaconDecodesWithItsFieldsAndAForgedOrForeignOneDecodesToNull() throws Exception {
		DeviceIdentity desktop = new DeviceIdentity("desktop", DeviceKeys.generate());
		DeviceIdentity laptop = new DeviceIdentity("laptop", DeviceKeys.generate());
		DiscoveryPayload sent = beacon(desktop, desktop.deviceId(), 40000);
		assertEquals(sent, decode(sent.encode()));

		assertNull(decode(beacon(desktop, laptop.deviceId(), 40000).encode()), "id not derived from the key");
		byte[] otherVersion = sent.encode();
		// The byte right after MAGIC is incremented, and the changed value must make decode reject
		// the packet.
		otherVersion[DiscoveryProtocol.MAGIC.length]++;
		assertNull(decode(otherVersion), "other protocol version");
		assertNull(decode(beacon(desktop, desktop.deviceId(), 0).encode()), "port 0");
		assertNull(decode(beacon(desktop, desktop.deviceId(), 65536).encode()), "port 65536");
	}

	@Test
	void aPeerAppearsOnceUntilItExpiresAndThenAppearsAgain() throws Exception {
		DeviceIdentity desktop = new DeviceIdentity("desktop", DeviceKeys.generate());
		DiscoveryPayload payload = beacon(desktop, desktop.deviceId(), 40000);
		InetAddress address = InetAddress.getLoopbackAddress();
		PeerRegistry registry = new PeerRegistry();
		AtomicInteger appeared = new AtomicInteger();
		registry.onPeerAppeared(peer -> appeared.incrementAndGet());

		// update returns true only for a peer not already visible, so repeating it returns false
		// and the listener has fired once.
		assertTrue(registry.update(new Peer(payload, address, System.nanoTime())));
		assertFalse(registry.update(new Peer(payload, address, System.nanoTime())));
		assertEquals(1, appeared.get());
		assertEquals(1, registry.visible().size());

		// Last seen 9 s ago: past the 8 s timeout.
		registry.update(new Peer(payload, address, System.nanoTime() - 9_000_000_000L));
		// An update with an old last-seen time leaves the peer expired, so the next fresh update
		// counts as a new appearance and fires the listener a second time.
		assertEquals(List.of(), registry.visible());
		assertTrue(registry.update(new Peer(payload, address, System.nanoTime())));
		assertEquals(2, appeared.get());
	}
}
