package net.welvazo.worldferry.discovery;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.welvazo.worldferry.WorldFerryLog;

/**
 * Thread-safe in-memory set of devices seen on the LAN, with staleness expiry.
 */
public final class PeerRegistry {

    private final Map<UUID, Peer> peers = new ConcurrentHashMap<>();
    private final List<Consumer<Peer>> onPeerAppeared = new CopyOnWriteArrayList<>();

    public void onPeerAppeared(Consumer<Peer> listener) {
        onPeerAppeared.add(listener);
    }

    /** Records a sighting. Returns true if this is a newly appeared (or reappeared) peer. */
    public boolean update(Peer peer) {
        // The new sighting is stored first. A previous entry that had already expired, but that
        // visible() has not yet removed, still counts as a reappearance.
        Peer previous = peers.put(peer.deviceId(), peer);
        boolean isNew = previous == null || isExpired(previous);
        if (isNew) {
            WorldFerryLog.LOGGER.info("Found device {} running WorldFerry {}", peer.describe(), peer.payload().modVersion());
            // Listeners run on the thread calling update, which is the discovery listener thread,
            // so a slow listener delays packet handling.
            for (Consumer<Peer> listener : onPeerAppeared) {
                listener.accept(peer);
            }
        }
        return isNew;
    }

    /** Live peers, expiring any that have gone quiet. */
    public List<Peer> visible() {
        // Expiry happens only here; stale peers stay in the map until visible() is called.
        peers.values().removeIf(peer -> {
            if (isExpired(peer)) {
                WorldFerryLog.LOGGER.info("Lost sight of device {}", peer.describe());
                return true;
            }
            return false;
        });
        return List.copyOf(peers.values());
    }

    public void clear() {
        peers.clear();
    }

    private static boolean isExpired(Peer peer) {
        // The difference form keeps working if nanoTime wraps. With an 8 s timeout, a peer expires
        // once more than 8,000,000,000 ns pass without a sighting.
        return System.nanoTime() - peer.lastSeen() > DiscoveryProtocol.PEER_TIMEOUT.toNanos();
    }
}
