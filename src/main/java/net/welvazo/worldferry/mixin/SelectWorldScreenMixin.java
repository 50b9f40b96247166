package net.welvazo.worldferry.mixin;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.discovery.Peer;
import net.welvazo.worldferry.ui.SyncButton;
import net.welvazo.worldferry.ui.SyncScreenHook;
import net.welvazo.worldferry.ui.WorldFerryUi;
import net.welvazo.worldferry.world.RemoteLevelSummary;
import net.welvazo.worldferry.world.SyncState;
import net.welvazo.worldferry.world.WorldSyncManager;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the sync button to {@link SelectWorldScreen} and keeps it in step
 * with the highlighted world and the sync manager's snapshot.
 */
@Mixin(SelectWorldScreen.class)
public abstract class SelectWorldScreenMixin extends Screen implements SyncScreenHook {

    private static final int GAP = 4;

    @Shadow private @Nullable WorldSelectionList list;
    @Shadow private @Nullable Button playWorldButton;

    private @Nullable SyncButton worldferry$syncButton;
    /**
     * Both start empty. The button key always contains "/", so the first update never matches it
     * and always runs.
     */
    private String worldferry$lastSignature = "";
    private String worldferry$lastButtonKey = "";

    private SelectWorldScreenMixin() {
        super(null);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void worldferry$addSyncButton(CallbackInfo info) {
        SyncButton button = new SyncButton(b -> {
            LevelSummary selected = worldferry$selectedSummary();
            WorldFerryUi.onSyncPressed(this, selected);
        });
        button.setState(SyncState.UNKNOWN);
        worldferry$syncButton = addRenderableWidget(button);

        WorldSyncManager manager = WorldFerry.syncManager();
        if (manager != null) {
            // The signature is captured after this refresh, so a later tick reloads the list only
            // when the snapshot changes after init.
            manager.refreshNow();
            worldferry$lastSignature = manager.snapshot().contentSignature();
        }
        // A re-init builds a new button, so its first update must get through too.
        worldferry$lastButtonKey = "";
        worldferry$placeSyncButton();
        worldferry$updateSyncButton();
    }

    // Keep the button pinned to Play when the layout changes.
    @Inject(method = "repositionElements", at = @At("TAIL"))
    private void worldferry$positionSyncButton(CallbackInfo info) {
        worldferry$placeSyncButton();
    }

    private void worldferry$placeSyncButton() {
        // Same placement as the multiplayer screen: one button height plus GAP left of Play, never
        // closer than GAP to the left edge.
        if (worldferry$syncButton == null || playWorldButton == null) return;
        int x = playWorldButton.getX() - Button.DEFAULT_HEIGHT - GAP;
        worldferry$syncButton.setPosition(Math.max(GAP, x), playWorldButton.getY());
    }

    // Runs whenever vanilla updates its button state for the selected world.
    @Inject(method = "updateButtonStatus", at = @At("TAIL"))
    private void worldferry$onSelectionChanged(@Nullable LevelSummary summary, CallbackInfo info) {
        // The guard runs after the button update and after vanilla's own Play state, so it has the
        // last word on Play.
        worldferry$updateSyncButton();
        worldferry$guardIncompleteWorld(summary);
    }

    /**
     * Disables Play for a world marked incomplete in the state store. Runs
     * at TAIL so it overrides the state vanilla just set.
     */
    private void worldferry$guardIncompleteWorld(@Nullable LevelSummary summary) {
        if (summary == null || playWorldButton == null) return;
        WorldSyncManager manager = WorldFerry.syncManager();
        // The incomplete flag is looked up by level id, so it follows the world folder, not its
        // display name.
        if (manager == null || !manager.stateStore().isIncomplete(summary.getLevelId())) return;
        playWorldButton.active = false;
        playWorldButton.setTooltip(Tooltip.create(
                Component.translatable("worldferry.world.incomplete")));
    }

    // === SyncScreenHook ===

    @Override
    public void worldferry$tick() {
        WorldSyncManager manager = WorldFerry.syncManager();
        if (manager == null) return;
        // The refresh happens first, so the button update and the signature check in this tick
        // both see the refreshed snapshot.
        manager.refreshIfStale();
        worldferry$updateSyncButton();

        // Snapshot changed underneath the list: rebuild the entries so new
        // states render.
        String signature = manager.snapshot().contentSignature();
        if (!signature.equals(worldferry$lastSignature)) {
            worldferry$lastSignature = signature;
            // The new signature is stored even when the list is null, so the reload is not retried
            // on later ticks.
            if (list != null) list.reloadWorldList();
        }
    }

    /**
     * The selection-dependent state of the button. This runs every tick
     * (via {@link #worldferry$tick}) but does its work only when the
     * selection, its sync state or the busy flag changes.
     */
    private void worldferry$updateSyncButton() {
        SyncButton button = worldferry$syncButton;
        if (button == null) return;
        WorldSyncManager manager = WorldFerry.syncManager();
        LevelSummary selected = worldferry$selectedSummary();
        // The key joins level id, sync state and busy flag, e.g. "-/-/false" with no manager and
        // nothing selected. A change in any part forces a full update.
        String key = (selected == null ? "-" : selected.getLevelId()) + "/"
                + (manager == null ? "-" : WorldFerryUi.stateOf(selected)) + "/"
                + (manager != null && manager.isBusy());
        if (key.equals(worldferry$lastButtonKey)) return;
        worldferry$lastButtonKey = key;

        // Busy takes precedence over selection: while a sync runs, the button is disabled whatever
        // is highlighted.
        if (manager != null && manager.isBusy()) {
            // A sync is running: disable and wait.
            button.setState(SyncState.UNKNOWN);
            button.active = false;
            button.setTooltip(null);
            return;
        }
        if (selected == null) {
            button.setState(SyncState.UNKNOWN);
            button.setTooltip(Tooltip.create(
                    Component.translatable("worldferry.sync.no_selection")));
            return;
        }
        // stateOf is used for both the key and the state shown, so they stay consistent.
        SyncState state = WorldFerryUi.stateOf(selected);
        button.setState(state);
        // No peer in the snapshot yet but a trusted one on record: keep the
        // button pressable for local worlds. An untrusted peer in view keeps it
        // pressable too, so that a press can pair with it.
        Peer peer = manager == null ? null : manager.snapshot().peer();
        if (!state.isActionable() && manager != null
                && (peer == null ? manager.trustStore().mostRecent() != null : !manager.isPeerTrusted(peer))
                && !(selected instanceof RemoteLevelSummary)) {
            button.active = true;
        }
        button.setTooltip(Tooltip.create(WorldFerryUi.tooltipFor(state)));
    }

    /**
     * Returns null when the list is absent or nothing is highlighted.
     */
    private @Nullable LevelSummary worldferry$selectedSummary() {
        if (list == null) return null;
        return list.getSelectedOpt()
                .map(WorldSelectionList.WorldListEntry::getLevelSummary)
                .orElse(null);
    }
}
