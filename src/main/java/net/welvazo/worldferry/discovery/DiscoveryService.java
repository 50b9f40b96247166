/*
 * Runs LAN discovery over one UDP socket shared by two daemon threads. `start` binds the socket on
 * the fixed discovery port and sets `running` before it launches both threads. The listener
 * decodes each datagram, drops this device's own beacons and beacons from other accounts, and
 * records the rest in `PeerRegistry`. The announcer rebuilds a beacon from the suppliers and
 * broadcasts it to each interface every interval. `close` clears `running`, wakes the announcer,
 * and closes the socket to unblock the listener. It then empties the registry and the set of
 * devices already logged for a mismatched account.
 */
package net.welvazo.worldferry.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.welvazo.worldferry.WorldFerryLog;
import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.DeviceKeys;

/**
 * Finds other WorldFerry installs on the local network via periodic UDP
 * broadcasts on a fixed port.
 *
 * Beacons whose account id does not match the one from
 * {@code accountIdSupplier} are ignored and never enter the peer registry.
 */
public final class DiscoveryService implements AutoCloseable {

    private final DeviceIdentity identity;
    private final String modVersion;
    /**
     * Read on every packet and every announcement, so a change of account takes effect without
     * restarting discovery.
     */
    private final Supplier<UUID> accountIdSupplier;
    private final IntSupplier controlPortSupplier;
    private final PeerRegistry peers = new PeerRegistry();
    /**
     * Device ids already logged for a different account; the listener thread adds to it while
     * `close` may clear it from another thread, hence a concurrent set.
     */
    private final Set<UUID> mismatchedAccountsSeen = ConcurrentHashMap.newKeySet();

    /**
     * Both fields are volatile because the daemon threads read them while `start` and `close`
     * write them on the caller's thread.
     */
    private volatile DatagramSocket socket;
    private volatile boolean running;
    private Thread listenThread;
    private Thread announceThread;

    public DiscoveryService(
            DeviceIdentity identity,
            String modVersion,
            Supplier<UUID> accountIdSupplier,
            IntSupplier controlPortSupplier
    ) {
        this.identity = identity;
        this.modVersion = modVersion;
        this.accountIdSupplier = accountIdSupplier;
        this.controlPortSupplier = controlPortSupplier;
    }

    public PeerRegistry peers() {
        return peers;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        DatagramSocket bound = null;
        try {
            // The socket is created unbound so that address reuse can be switched on before
            // `bind`; the option is not reliably applied to a socket that is already bound.
            bound = new DatagramSocket(null);
            bound.setReuseAddress(true);
            bound.setBroadcast(true);
            bound.bind(new InetSocketAddress(DiscoveryProtocol.PORT));
            this.socket = bound;
        } catch (IOException e) {
            // On failure `running` stays false, so a later `start` can try again.
            if (bound != null) bound.close();
            WorldFerryLog.LOGGER.error(
                    "Couldn't bind UDP port {} for discovery; WorldFerry won't find your other device",
                    DiscoveryProtocol.PORT, e);
            return;
        }
        // `running` must be true before the threads start, or both loops would exit on their first
        // check.
        running = true;
        listenThread = startDaemon("WorldFerry Discovery Listener", this::listenLoop);
        announceThread = startDaemon("WorldFerry Discovery Announcer", this::announceLoop);
        WorldFerryLog.LOGGER.info("Discovery listening on UDP {} as '{}'",
                DiscoveryProtocol.PORT, identity.deviceName());
    }

    /** Re-broadcast immediately rather than waiting for the next interval. */
    public void probeNow() {
        // The interrupt ends the announcer's sleep early. If it lands during a send, it stays
        // pending and the next sleep throws at once, so an announcement still follows straight
        // away.
        if (announceThread != null) {
            announceThread.interrupt();
        }
    }

    @Override
    public synchronized void close() {
        if (!running) {
            return;
        }
        // Cleared before the socket is closed, so the listener treats the resulting exception as a
        // shutdown and does not log it as an error.
        running = false;
        if (announceThread != null) {
            announceThread.interrupt();
        }
        DatagramSocket open = socket;
        if (open != null) {
            // Closing the socket is what unblocks the listener's `receive`; it has no interrupt of
            // its own.
            open.close();
        }
        peers.clear();
        mismatchedAccountsSeen.clear();
        WorldFerryLog.LOGGER.info("Discovery stopped");
    }

    private void listenLoop() {
        // One buffer is reused for every datagram; `decode` copies what it keeps into new strings,
        // so overwriting the buffer is harmless.
        byte[] buffer = new byte[DiscoveryProtocol.MAX_PACKET_BYTES];
        while (running) {
            try {
                // A fresh packet on each pass resets its length to the full buffer; a reused
                // packet would shrink to the size of the previous datagram.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handlePacket(packet);
            } catch (IOException e) {
                if (running) {
                    WorldFerryLog.LOGGER.warn("Discovery listener error", e);
                }
                // close() tears the socket down, which surfaces here as an
                // exception; that is the normal way to leave this loop.
                if (socket == null || socket.isClosed()) {
                    return;
                }
            } catch (RuntimeException e) {
                if (running) {
                    WorldFerryLog.LOGGER.error("Discovery listener recovered from an unexpected error", e);
                }
            }
        }
    }

    private void handlePacket(DatagramPacket packet) {
        DiscoveryPayload payload = DiscoveryPayload.decode(packet.getData(), packet.getLength());
        if (payload == null) {
            return;
        }
        if (payload.deviceId().equals(identity.deviceId())) {
            // We hear our own broadcasts; never list ourselves as a peer.
            return;
        }

        UUID ourAccount = accountIdSupplier.get();
        if (ourAccount == null) {
            // No account id known yet, so there is nothing to match against.
            return;
        }
        if (!ourAccount.equals(payload.accountId())) {
            // Different account: ignore entirely. Logged at most once per
            // device until discovery is stopped, to keep the log readable.
            if (mismatchedAccountsSeen.add(payload.deviceId())) {
                WorldFerryLog.LOGGER.info(
                        "Ignoring device {} at {}: it is signed in to a different Minecraft account ({} rather than {})",
                        payload.deviceName(), packet.getAddress().getHostAddress(),
                        payload.accountId(), ourAccount);
            }
            return;
        }

        // Each beacon replaces the stored peer with a fresh `System.nanoTime()` stamp. With a
        // 2-second interval and an 8-second timeout, a peer stays listed while at least one beacon
        // in about four gets through.
        peers.update(new Peer(payload, packet.getAddress(), System.nanoTime()));
    }

    private void announceLoop() {
        while (running) {
            try {
                // Announcing before sleeping means the first beacon goes out as soon as discovery
                // starts.
                announceOnce();
                Thread.sleep(DiscoveryProtocol.ANNOUNCE_INTERVAL);
            } catch (InterruptedException e) {
                // probeNow() or close() woke the loop early.
                Thread.interrupted();
            } catch (Exception e) {
                WorldFerryLog.LOGGER.warn("Discovery announcement failed", e);
            }
        }
    }

    private void announceOnce() {
        UUID accountId = accountIdSupplier.get();
        // Until an account id is known this device sends nothing, so others cannot see it yet.
        if (accountId == null) {
            return;
        }
        // The beacon is rebuilt every round, so a new name or control port is announced on the
        // next cycle.
        DiscoveryPayload payload = new DiscoveryPayload(
                identity.deviceId(),
                identity.deviceName(),
                modVersion,
                accountId,
                DeviceKeys.encodePublic(identity.publicKey()),
                controlPortSupplier.getAsInt()
        );
        byte[] data = payload.encode();
        // Copied once, so the closed check and every send use the same socket even if `close` runs
        // meanwhile.
        DatagramSocket open = socket;
        if (open == null || open.isClosed()) {
            return;
        }
        for (InetAddress target : broadcastAddresses()) {
            try {
                open.send(new DatagramPacket(data, data.length, target, DiscoveryProtocol.PORT));
            } catch (IOException e) {
                // A failure on one address is logged and the remaining addresses are still tried.
                WorldFerryLog.LOGGER.debug("Couldn't announce to {}", target, e);
            }
        }
    }

    /**
     * Directed broadcast addresses for every usable interface, falling back to
     * 255.255.255.255 when none are found.
     */
    private static List<InetAddress> broadcastAddresses() {
        List<InetAddress> targets = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                // IPv6 addresses report no broadcast address, so only IPv4 interfaces that are up
                // and not loopback add targets.
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    if (broadcast != null) {
                        targets.add(broadcast);
                    }
                }
            }
        } catch (Exception e) {
            WorldFerryLog.LOGGER.warn("Couldn't enumerate network interfaces for discovery", e);
        }
        // Used when enumeration fails or finds nothing, for example when only loopback or IPv6 is
        // available.
        if (targets.isEmpty()) {
            try {
                targets.add(InetAddress.getByName("255.255.255.255"));
            } catch (IOException ignored) {
            }
        }
        return targets;
    }

    private static Thread startDaemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        // Daemon threads, so discovery never keeps the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
