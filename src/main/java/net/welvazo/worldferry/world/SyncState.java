package net.welvazo.worldferry.world;

import java.util.Locale;

/**
 * Where one world stands between this device and the paired remote, from this
 * device's point of view.
 */
public enum SyncState {
    /** Only on this device; nothing to do. */
    LOCAL_ONLY(false),
    /** Both sides present and equal; nothing to do. */
    IN_SYNC(false),
    /** The remote has it and we don't. */
    REMOTE_ONLY(true),
    /** Both have it, ours is newer. */
    LOCAL_NEWER(true),
    /** Both have it, the remote's is newer. */
    REMOTE_NEWER(true),
    /** The two copies conflict; the user chooses. */
    CONFLICT(true),
    /** A transfer is in flight; no actions. */
    BUSY(false),
    /** Waiting to sync once the other device shows up on the network. */
    QUEUED(true),
    /** State can't be determined. */
    UNKNOWN(false);

    /**
     * Drives both the button state and beginSync's early return.
     */
    private final boolean actionable;

    SyncState(final boolean actionable) {
        this.actionable = actionable;
    }

    /** Whether the sync button should be active in this state. */
    public boolean isActionable() {
        return actionable;
    }

    /** Whether the world exists only on the other device. */
    public boolean isRemoteOnly() {
        return this == REMOTE_ONLY;
    }

    /** Whether the sync badge should show on the row. */
    public boolean needsBadge() {
        // REMOTE_ONLY gets no badge; its row text from RemoteLevelSummary names the device
        // instead.
        return this == LOCAL_NEWER || this == REMOTE_NEWER || this == CONFLICT || this == QUEUED;
    }

    /** Tooltip translation key; for some states {@code %s} is filled with the other device's name. */
    public String tooltipKey() {
        // For example, REMOTE_NEWER maps to "worldferry.sync.remote_newer", so renaming a constant
        // changes its key. Locale.ROOT keeps the lowercasing independent of the default locale.
        return "worldferry.sync." + name().toLowerCase(Locale.ROOT);
    }
}
