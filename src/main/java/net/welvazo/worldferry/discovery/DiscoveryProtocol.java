package net.welvazo.worldferry.discovery;

import java.time.Duration;

/**
 * Wire constants for UDP discovery.
 */
public final class DiscoveryProtocol {

    /**
     * Every install both sends to and listens on this port, so changing it separates this install
     * from installs using the old value.
     */
    public static final int PORT = 25585;

    /** Distinguishes our beacons from any other traffic that happens to hit the port. */
    public static final byte[] MAGIC = {'W', 'F', 'R', 'Y'};

    /** Wire format version. */
    public static final int VERSION = 1;

    /** Largest datagram we will read. */
    public static final int MAX_PACKET_BYTES = 4096;

    public static final int CONTROL_PORT = 25586;

    /** How often we re-broadcast our presence. */
    public static final Duration ANNOUNCE_INTERVAL = Duration.ofSeconds(2);

    /** If no beacon arrives for this long the peer is treated as gone. */
    public static final Duration PEER_TIMEOUT = Duration.ofSeconds(8);

    private DiscoveryProtocol() {
    }
}
