/*
 * Connects the world-select and multiplayer screens to the sync manager that WorldFerry holds. It
 * merges cached remote-only worlds into the local world list, reports each world's sync state and
 * badge tooltip, and handles sync button presses. Every entry point first fetches the manager.
 * When the manager is null, each one stops early or returns a neutral result. A world sync press
 * takes one of three paths: queueing when no peer is visible, a trust prompt and pairing when the
 * peer is untrusted, or a transfer or conflict dialog otherwise. Results from pair and sync
 * futures go through client.execute before they show toasts or change screens.
 */
package net.welvazo.worldferry.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.device.TrustedDevice;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.net.RemoteWorldInfo;
import net.welvazo.worldferry.net.TransferProgress;
import net.welvazo.worldferry.world.RemoteLevelSummary;
import net.welvazo.worldferry.world.SyncState;
import net.welvazo.worldferry.world.WorldSyncManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.storage.LevelSummary;

import org.jspecify.annotations.Nullable;

/**
 * UI glue between the world-select screen and the sync manager.
 */
public final class WorldFerryUi {
    private WorldFerryUi() {}

    /**
     * Appends cached remote-only worlds to the summary list shown by the
     * world-select screen.
     */
    public static List<LevelSummary> withRemoteWorlds(List<LevelSummary> local) {
        WorldSyncManager manager = WorldFerry.syncManager();
        if (manager == null) return local;
        WorldSyncManager.Snapshot snapshot = manager.snapshot();
        Peer peer = snapshot.peer();
        // With no visible peer or no cached remote worlds, the caller's list itself is returned,
        // not a copy.
        if (peer == null || snapshot.remoteWorlds().isEmpty()) return local;

        // These are the ids of the local worlds. A remote world whose worldId equals a local
        // levelId is skipped, so a world present on both devices shows only once, as its local
        // row.
        Set<String> present = new HashSet<>();
        for (LevelSummary summary : local) {
            present.add(summary.getLevelId());
        }
        List<LevelSummary> combined = new ArrayList<>(local);
        for (RemoteWorldInfo info : snapshot.remoteWorlds().values()) {
            if (present.contains(info.worldId())) continue;
            combined.add(new RemoteLevelSummary(info, peer.deviceName(), manager.cachedIconPath(info.worldId())));
        }
        // Sorting with LevelSummary's own ordering places the remote rows among the local ones
        // instead of leaving them at the end.
        Collections.sort(combined);
        // The result is an unmodifiable copy, so callers can't add to it.
        return List.copyOf(combined);
    }

    /** Sync state of a levelId for badge rendering; UNKNOWN when inactive. */
    public static SyncState stateOf(@Nullable LevelSummary summary) {
        WorldSyncManager manager = WorldFerry.syncManager();
        // A null summary (nothing selected) or an inactive manager gives UNKNOWN, which isn't
        // actionable.
        if (manager == null || summary == null) return SyncState.UNKNOWN;
        return manager.snapshot().stateOf(summary.getLevelId());
    }

    /** Badge tooltip; names the other device for the states whose text refers to it. */
    public static Component tooltipFor(SyncState state) {
        WorldSyncManager manager = WorldFerry.syncManager();
        if (manager == null) return Component.translatable(state.tooltipKey());
        Peer peer = manager.snapshot().peer();
        // The name comes from the visible peer first, then from the most recently trusted device,
        // and is an empty string if neither exists.
        String peerName = "";
        if (peer != null) {
            peerName = peer.deviceName();
        } else {
            TrustedDevice remembered = manager.trustStore().mostRecent();
            if (remembered != null) peerName = remembered.deviceName();
        }
        return switch (state) {
            // Only these four states pass the device name as a format argument. Every other key
            // gets no argument.
            case REMOTE_ONLY, LOCAL_NEWER, REMOTE_NEWER, QUEUED ->
                    Component.translatable(state.tooltipKey(), peerName);
            default -> Component.translatable(state.tooltipKey());
        };
    }

    /**
     * The sync button was pressed for {@code selected}. Runs the pairing flow
     * if needed, then kicks off the transfer (behind the progress screen) or
     * the conflict dialog as appropriate.
     */
    public static void onSyncPressed(Screen parent, @Nullable LevelSummary selected) {
        Minecraft client = Minecraft.getInstance();
        WorldSyncManager manager = WorldFerry.syncManager();
        // A press with nothing selected, or with the sync manager inactive, is silently ignored.
        if (client == null || manager == null || selected == null) return;

        Peer peer = manager.snapshot().peer();
        if (peer == null) {
            // Other device absent: a click queues the world (or cancels an
            // existing queue entry) to sync the next time it shows up.
            queueOrCancel(client, manager, selected);
            return;
        }
        if (!manager.isPeerTrusted(peer)) {
            promptThenSync(client, manager, peer, parent, selected);
            return;
        }
        beginSync(client, manager, parent, selected);
    }

    /**
     * Works as a toggle. A world that is still queued (isQueued treats expired entries as not
     * queued) is taken off the queue. Otherwise it is queued, but only when some trusted device is
     * remembered.
     */
    private static void queueOrCancel(Minecraft client, WorldSyncManager manager, LevelSummary selected) {
        String worldId = selected.getLevelId();
        if (manager.pendingSync().isQueued(worldId)) {
            manager.pendingSync().cancel(worldId);
            manager.refreshNow();
            WorldFerryToasts.success(client, Component.translatable(
                    "worldferry.toast.queue_cancelled", selected.getLevelName()));
            return;
        }
        // If no device has ever been trusted, there is nobody to wait for, so the queue is left
        // untouched and a failure toast is shown.
        TrustedDevice other = manager.trustStore().mostRecent();
        if (other == null) {
            WorldFerryToasts.failure(client, Component.translatable("worldferry.sync.unknown"));
            return;
        }
        manager.pendingSync().queue(worldId);
        manager.refreshNow();
        WorldFerryToasts.success(client, Component.translatable(
                "worldferry.toast.queued", selected.getLevelName(), other.deviceName()));
    }

    private static void promptThenSync(Minecraft client, WorldSyncManager manager, Peer peer,
                                       Screen parent, LevelSummary selected) {
        // The prompt sits on top of parent. A refusal does nothing more. An acceptance pairs, and
        // pair's future yields an error string, or null on success.
        client.gui.setScreen(new TrustPromptScreen(
                Component.translatable("worldferry.trust.local_title", peer.deviceName()),
                peer.deviceName(), peer.fingerprint(),
                Component.translatable("worldferry.trust.local_hint"),
                accepted -> {
                    if (!accepted) return;
                    // The pair future may complete off the client thread, so the toasts and the
                    // beginSync screen change are run through client.execute.
                    manager.pair(peer).thenAccept(error -> client.execute(() -> {
                        if (error != null) {
                            WorldFerryToasts.failure(client, Component.literal(error));
                            return;
                        }
                        WorldFerryToasts.success(client,
                                Component.translatable("worldferry.toast.paired", peer.deviceName()));
                        // beginSync reads the world's state again from a fresh snapshot rather
                        // than reusing any state seen before pairing.
                        beginSync(client, manager, parent, selected);
                    }));
                },
                parent));
    }

    private static void beginSync(Minecraft client, WorldSyncManager manager,
                                  Screen parent, LevelSummary selected) {
        String worldId = selected.getLevelId();
        SyncState state = manager.snapshot().stateOf(worldId);
        String worldName = selected.getLevelName();

        // Both choices pass the conflict on. Keeping this copy pushes with no local backup, so the
        // other device backs its copy up first; keeping the other's backs up locally, then pulls.
        if (state == SyncState.CONFLICT) {
            Peer peer = manager.snapshot().peer();
            // The peer can vanish between the press and this read. In that case the dialog gets an
            // empty name.
            String peerName = peer == null ? "" : peer.deviceName();
            // The first callback passes backupFirst=false and the second passes true. Both send
            // CONFLICT as the state.
            client.gui.setScreen(new ConflictScreen(
                    worldName,
                    peerName,
                    () -> startTransfer(client, manager, parent, worldId, worldName, SyncState.CONFLICT, false),
                    () -> startTransfer(client, manager, parent, worldId, worldName, SyncState.CONFLICT, true),
                    parent));
            return;
        }
        // LOCAL_ONLY, IN_SYNC, BUSY and UNKNOWN stop here. REMOTE_ONLY, LOCAL_NEWER, REMOTE_NEWER
        // and QUEUED go on to a transfer.
        if (!state.isActionable()) return;

        startTransfer(client, manager, parent, worldId, worldName, state, false);
    }

    private static void startTransfer(Minecraft client, WorldSyncManager manager, Screen parent,
                                      String worldId, String worldName, SyncState state, boolean backupFirst) {
        // The outcome future yields an error message, or null on success.
        CompletableFuture<String> outcome = manager.syncWorld(worldId, state, backupFirst);
        // activeTransfer must be read after syncWorld returns. It is null when the call did not
        // start a transfer.
        TransferProgress progress = manager.activeTransfer();
        if (progress == null) {
            // No transfer started; report the error, if any.
            outcome.thenAccept(error -> client.execute(() -> {
                if (error != null) {
                    WorldFerryToasts.failure(client, Component.literal(error));
                }
            }));
            return;
        }
        // The progress screen is given both the live progress and the outcome future, with parent
        // as the screen to return to.
        client.gui.setScreen(new SyncProgressScreen(
                Component.translatable("worldferry.progress.title", worldName),
                progress, outcome, parent));
    }

    /** Syncs the multiplayer server list, pairing first if needed. */
    public static void onSyncServersPressed(Screen parent) {
        Minecraft client = Minecraft.getInstance();
        WorldSyncManager manager = WorldFerry.syncManager();
        if (client == null || manager == null) return;

        Peer peer = manager.snapshot().peer();
        // Unlike a world sync, a server list sync isn't queued when the peer is absent. It only
        // fails with a toast.
        if (peer == null) {
            WorldFerryToasts.failure(client, Component.translatable("worldferry.sync.unknown"));
            return;
        }
        if (!manager.isPeerTrusted(peer)) {
            client.gui.setScreen(new TrustPromptScreen(
                    Component.translatable("worldferry.trust.local_title", peer.deviceName()),
                    peer.deviceName(), peer.fingerprint(),
                    Component.translatable("worldferry.trust.local_hint"),
                    accepted -> {
                        // After pairing completes, this whole method runs again on the client
                        // thread, whatever the pairing result. That reruns the peer and trust
                        // checks from the start.
                        if (accepted) {
                            manager.pair(peer)
                                    .thenAccept(error -> client.execute(() -> onSyncServersPressed(parent)));
                        }
                    },
                    parent));
            return;
        }
        // As with worlds, syncServers must run before activeTransfer is read, so the null check
        // reflects this call.
        CompletableFuture<String> outcome = manager.syncServers();
        TransferProgress progress = manager.activeTransfer();
        // When no transfer started, no screen opens, so only the error, if any, is reported.
        if (progress != null) {
            client.gui.setScreen(new SyncProgressScreen(
                    Component.translatable("worldferry.progress.servers"),
                    progress, outcome, parent));
        } else {
            outcome.thenAccept(error -> client.execute(() -> {
                if (error != null) {
                    WorldFerryToasts.failure(client, Component.literal(error));
                }
            }));
        }
    }

    /**
     * Opens a pending trust prompt on top of whatever screen is current, if
     * no prompt is already shown.
     */
    public static void showPendingTrustPrompt(Minecraft client) {
        WorldSyncManager manager = WorldFerry.syncManager();
        // Checking the current screen keeps a second prompt from stacking on one that is already
        // open.
        if (manager == null || client.gui.screen() instanceof TrustPromptScreen) return;
        // Elements 1 and 2 of the pending array are cast to String and passed as the device name
        // and fingerprint. Element 0 isn't used here.
        Object[] pending = manager.pendingTrustPrompt();
        if (pending == null) return;
        // The current screen becomes the prompt's parent, and the user's answer goes to
        // manager.answerTrustPrompt.
        Screen parent = client.gui.screen();
        client.gui.setScreen(new TrustPromptScreen(
                Component.translatable("worldferry.trust.title"),
                (String) pending[1], (String) pending[2],
                Component.translatable("worldferry.trust.hint"),
                manager::answerTrustPrompt,
                parent));
    }
}
