/*
 * For the singleplayer list only, replaces the future that loadLevels returns with one that passes
 * the loaded level list through WorldFerryUi.withRemoteWorlds once it completes. Other list types
 * and a null future keep the vanilla result.
 */
package net.welvazo.worldferry.mixin;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.welvazo.worldferry.ui.WorldFerryUi;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends remote worlds to the singleplayer world list by wrapping the
 * future returned from {@code loadLevels}.
 */
@Mixin(WorldSelectionList.class)
public abstract class WorldSelectionListMixin {

    /**
     * Decides which lists get remote worlds appended.
     */
    @Shadow @Final private WorldSelectionList.EntryType entryType;

    @Inject(method = "loadLevels", at = @At("RETURN"), cancellable = true)
    private void worldferry$appendRemoteWorlds(
            CallbackInfoReturnable<CompletableFuture<List<LevelSummary>>> info) {
        // Only the singleplayer list gets remote worlds.
        if (entryType != WorldSelectionList.EntryType.SINGLEPLAYER) return;
        CompletableFuture<List<LevelSummary>> original = info.getReturnValue();
        if (original == null) return;
        // thenApply runs after the vanilla load finishes; if that load fails, the failure passes
        // through and withRemoteWorlds is not called.
        info.setReturnValue(original.thenApply(WorldFerryUi::withRemoteWorlds));
    }
}
