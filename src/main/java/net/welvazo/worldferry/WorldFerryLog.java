package net.welvazo.worldferry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single logger for the client mod.
 */
public final class WorldFerryLog {

    /**
     * WorldFerry.LOGGER refers to this same instance.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("worldferry");

    private WorldFerryLog() {
    }
}
