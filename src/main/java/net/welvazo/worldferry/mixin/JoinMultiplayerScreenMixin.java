package net.welvazo.worldferry.mixin;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.ui.SyncButton;
import net.welvazo.worldferry.ui.SyncScreenHook;
import net.welvazo.worldferry.ui.WorldFerryUi;
import net.welvazo.worldferry.world.SyncState;
import net.welvazo.worldferry.world.WorldSyncManager;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the "sync servers" button to {@link JoinMultiplayerScreen}, sitting
 * just left of Select Server, and keeps it in step with the sync manager.
 *
 * <p>The button is greyed out until a peer is known and the sync manager is
 * not busy.
 */
@Mixin(JoinMultiplayerScreen.class)
public abstract class JoinMultiplayerScreenMixin extends Screen implements SyncScreenHook {

    private static final int GAP = 4;

    @Shadow private @Nullable Button selectButton;

    private @Nullable SyncButton worldferry$syncButton;
    private boolean worldferry$lastReady;
    private boolean worldferry$everUpdated;

    private JoinMultiplayerScreenMixin() {
        super(null);
    }

    /**
     * Runs at TAIL, after vanilla has built its own widgets, so selectButton is already set when
     * the sync button is placed.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void worldferry$addSyncButton(CallbackInfo info) {
        SyncButton button = new SyncButton(b -> WorldFerryUi.onSyncServersPressed(this));
        // updateSyncButton never calls setState, so this state stays fixed for this screen; only
        // active and the tooltip change later.
        button.setState(SyncState.LOCAL_NEWER);
        button.setTooltip(Tooltip.create(Component.translatable("worldferry.button.sync_servers")));
        worldferry$syncButton = addRenderableWidget(button);

        // Only refresh when the snapshot is stale.
        WorldSyncManager manager = WorldFerry.syncManager();
        if (manager != null) manager.refreshIfStale();
        // Placing and updating here gives the button its position and readiness before the first
        // tick runs. A re-init builds a new button, so its first update must get through too.
        worldferry$everUpdated = false;
        worldferry$placeSyncButton();
        worldferry$updateSyncButton();
    }

    // Keep the button pinned to Select Server when the layout changes.
    @Inject(method = "repositionElements", at = @At("TAIL"))
    private void worldferry$positionSyncButton(CallbackInfo info) {
        worldferry$placeSyncButton();
    }

    private void worldferry$placeSyncButton() {
        if (worldferry$syncButton == null || selectButton == null) return;
        // Sits one button height plus GAP left of Select Server, e.g. Select at x=200 with a
        // height of 20 gives 200 - 20 - 4 = 176. Math.max keeps it at least GAP from the left
        // edge.
        int x = selectButton.getX() - Button.DEFAULT_HEIGHT - GAP;
        worldferry$syncButton.setPosition(Math.max(GAP, x), selectButton.getY());
    }

    @Override
    public void worldferry$tick() {
        // A device that appears or leaves while this screen is open reaches the snapshot only
        // through a refresh.
        WorldSyncManager manager = WorldFerry.syncManager();
        if (manager != null) manager.refreshIfStale();
        worldferry$updateSyncButton();
    }

    private void worldferry$updateSyncButton() {
        SyncButton button = worldferry$syncButton;
        if (button == null) return;

        WorldSyncManager manager = WorldFerry.syncManager();
        // Ready needs all three: a manager, no sync in progress, and a peer in the snapshot.
        boolean ready = manager != null && !manager.isBusy()
                && manager.snapshot().peer() != null;
        // Runs every tick; only touch the button when readiness flips.
        if (worldferry$everUpdated && ready == worldferry$lastReady) return;
        // The first call always gets through, even when ready is false and matches the default
        // lastReady, so the initial active state and tooltip are always set.
        worldferry$everUpdated = true;
        worldferry$lastReady = ready;
        button.active = ready;
        button.setTooltip(Tooltip.create(ready
                ? Component.translatable("worldferry.button.sync_servers")
                : Component.translatable("worldferry.sync.unknown")));
    }
}
