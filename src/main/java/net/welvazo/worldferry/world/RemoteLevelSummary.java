/*
 * A LevelSummary subclass for a world that only the peer has; withRemoteWorlds builds one for each
 * remote world missing locally. The name and last-played time come from RemoteWorldInfo. The info
 * line is a gray translatable text naming the peer, and the version shows as unknown with no
 * backup status. Every local action is reported as unavailable.
 */
package net.welvazo.worldferry.world;

import java.nio.file.Path;

import net.welvazo.worldferry.net.RemoteWorldInfo;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * Presentation-only {@link LevelSummary} for a world that exists only on the
 * other device. It can't be loaded locally, so Edit/Recreate/Delete/Upload
 * are denied.
 */
public class RemoteLevelSummary extends LevelSummary {
    private final RemoteWorldInfo info;
    private final String peerName;

    public RemoteLevelSummary(RemoteWorldInfo info, String peerName, Path iconFile) {
        // The worldId is used as the levelId, so withRemoteWorlds' duplicate check and stateOf
        // look this row up by the same key as local worlds.
        super(null, null, info.worldId(), false, false,
                false, false, iconFile);
        this.info = info;
        this.peerName = peerName;
    }

    public RemoteWorldInfo info() {
        return info;
    }

    @Override
    public String getLevelName() {
        return info.name();
    }

    @Override
    public long getLastPlayed() {
        return info.lastPlayed();
    }

    @Override
    public Component getInfo() {
        return Component.translatable("worldferry.world.remote_only", peerName)
                .withStyle(ChatFormatting.GRAY);
    }

    @Override
    public MutableComponent getWorldVersionName() {
        return Component.translatable("selectWorld.versionUnknown");
    }

    @Override
    public LevelSummary.BackupStatus backupStatus() {
        return LevelSummary.BackupStatus.NONE;
    }

    @Override
    public boolean isCompatible() {
        // The row reports itself compatible even though getWorldVersionName returns the
        // unknown-version text.
        return true;
    }

    // Nothing is local to load, edit, delete, or upload.
    @Override
    public boolean primaryActionActive() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean canRecreate() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canUpload() {
        return false;
    }
}
