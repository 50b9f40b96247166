/*
 * After vanilla draws each world list entry, dims the entry if its summary is a remote world, and
 * otherwise looks up the world's sync state in the sync manager's snapshot by level id and draws a
 * badge sprite in the entry's top-right corner when that state needs one. Reads only the entry's
 * shadowed summary field and the current snapshot, so the badge follows whatever snapshot is
 * current when the entry is drawn.
 */
package net.welvazo.worldferry.mixin;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.world.RemoteLevelSummary;
import net.welvazo.worldferry.world.SyncState;
import net.welvazo.worldferry.world.WorldSyncManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Decorates Select World list entries:
 *
 * <ul>
 *   <li>remote worlds are dimmed;</li>
 *   <li>local worlds whose sync state needs it get the "dirty" badge.</li>
 * </ul>
 */
@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.WorldSelectionList$WorldListEntry")
public abstract class WorldListEntryMixin {

    /**
     * Colour passed to fill over the whole content box of a remote entry.
     */
    private static final int DIM_OVERLAY = 0x99101010;

    /** Badge sprite, drawn top-right of the entry. */
    private static final Identifier BADGE =
            WorldFerry.id("badge_dirty");
    /**
     * Width and height of the badge, and its offset from the content's right edge.
     */
    private static final int BADGE_SIZE = 10;

    @Shadow @Final private LevelSummary summary;

    @Inject(method = "extractContent", at = @At("TAIL"))
    private void worldferry$decorate(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                     boolean hovered, float partialTicks, CallbackInfo info) {
        // The double cast is needed because this class does not extend the entry type; at runtime
        // the mixin is applied to a WorldListEntry, so the cast holds.
        WorldSelectionList.Entry self = (WorldSelectionList.Entry) (Object) this;

        if (summary instanceof RemoteLevelSummary) {
            // Remote world: make it obviously not a local candidate.
            graphics.fill(self.getContentX(), self.getContentY(),
                    self.getContentRight(), self.getContentBottom(), DIM_OVERLAY);
            // Returning here means a remote entry is never badged.
            return;
        }

        // Local worlds only past here.
        WorldSyncManager manager = WorldFerry.syncManager();
        // No manager means no state to read, so no badge.
        if (manager == null) return;
        SyncState state = manager.snapshot().stateOf(summary.getLevelId());
        if (!state.needsBadge()) return;

        // With content right at 300, x is 290, so the badge's right edge sits on the content's
        // right edge.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BADGE,
                self.getContentRight() - BADGE_SIZE, self.getContentY(),
                BADGE_SIZE, BADGE_SIZE);
    }
}
