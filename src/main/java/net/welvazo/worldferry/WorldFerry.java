/*
 * Sets up client-side world syncing: it records the running game version, loads or creates this
 * device's identity and trust store, and builds one WorldSyncManager around them. That manager is
 * kept in a static field and also captured by lifecycle callbacks, which start it when the client
 * has started and stop it when the client is stopping. At the end of every client tick it shows
 * any pending trust prompt and ticks the current screen if that screen implements SyncScreenHook.
 * Two diagnostic passes run only when the system property worldferry.verifyMixins is true. The
 * mixin check runs during init, and the sync button layout check runs after the manager has
 * started.
 */
package net.welvazo.worldferry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.welvazo.worldferry.device.DeviceIdentity;
import net.welvazo.worldferry.device.TrustStore;
import net.welvazo.worldferry.net.GameVersion;
import net.welvazo.worldferry.ui.SyncButton;
import net.welvazo.worldferry.ui.SyncScreenHook;
import net.welvazo.worldferry.ui.WorldFerryUi;
import net.welvazo.worldferry.world.WorldSyncManager;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Client-side entry point.
 */
public class WorldFerry implements ClientModInitializer {

    public static final String MOD_ID = "worldferry";
    public static final Logger LOGGER = WorldFerryLog.LOGGER;

    /**
     * Stays null until onInitializeClient assigns it, so every caller of syncManager() must handle
     * null.
     */
    @Nullable
    private static WorldSyncManager syncManager;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Shipping your worlds across devices since {}", modVersion());

        // Record the running game version for the network code.
        GameVersion.set(SharedConstants.getCurrentVersion().name());

        // The device identity is generated once and persisted.
        DeviceIdentity identity = DeviceIdentity.loadOrCreate();
        TrustStore trustStore = TrustStore.openDefault();

        // If the config directory can't be created, the game directory is used instead, so a
        // manager is still built.
        Path configDir;
        try {
            configDir = DeviceIdentity.configDir();
        } catch (IOException e) {
            LOGGER.error("Couldn't open the config directory", e);
            configDir = FabricLoader.getInstance().getGameDir();
        }

        // Kept as a local so the callbacks below capture a non-null reference instead of reading
        // the nullable static field.
        WorldSyncManager manager = new WorldSyncManager(identity, trustStore, configDir);
        syncManager = manager;

        // Starting is deferred to CLIENT_STARTED and stopping is tied to CLIENT_STOPPING, so the
        // manager runs only while the client is running.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            manager.start();
            verifyButtonLayout();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> manager.stop());

        verifyMixinTargets();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            WorldFerryUi.showPendingTrustPrompt(client);
            Screen screen = client.gui.screen();
            if (screen instanceof SyncScreenHook listScreen) {
                listScreen.worldferry$tick();
            }
        });
    }

    private static void verifyMixinTargets() {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case; otherwise the check is skipped silently.
        if (!Boolean.getBoolean("worldferry.verifyMixins")) return;
        String[] targets = {
                "net.minecraft.client.gui.screens.worldselection.SelectWorldScreen",
                "net.minecraft.client.gui.screens.worldselection.WorldSelectionList",
                "net.minecraft.client.gui.screens.worldselection.WorldSelectionList$WorldListEntry",
                "net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen",
        };
        for (String target : targets) {
            try {
                // Passing false loads each class without running its static initialisers.
                // Throwable is caught rather than Exception, so errors raised while loading one
                // target are logged and the loop still checks the rest.
                Class.forName(target, false, WorldFerry.class.getClassLoader());
                LOGGER.info("[verify] mixins applied cleanly to {}", target);
            } catch (Throwable t) {
                LOGGER.error("[verify] MIXIN FAILURE on {}", target, t);
            }
        }
    }

    /**
     * Builds a throwaway instance of each screen, lays it out and logs whether
     * the sync button landed in the action bar or is still at the default corner.
     */
    private static void verifyButtonLayout() {
        if (!Boolean.getBoolean("worldferry.verifyMixins")) return;

        checkLayout("SelectWorldScreen", () -> new SelectWorldScreen(null));
        checkLayout("JoinMultiplayerScreen", () -> new JoinMultiplayerScreen(null));
    }

    private static void checkLayout(String name, Supplier<Screen> factory) {
        // The screens are laid out at a fixed virtual size of 854 by 480, whatever the real window
        // is.
        int width = 854;
        int height = 480;
        try {
            Screen screen = factory.get();
            screen.init(width, height);
            for (var child : screen.children()) {
                if (child instanceof SyncButton button) {
                    // A button counts as placed only when x > 0 and y is in the lower half. With
                    // height 480, y must exceed 240, so a button left at (0, 0) reports NOT
                    // PLACED.
                    boolean placed = button.getX() > 0 && button.getY() > height / 2;
                    LOGGER.info("[verify] {} sync button at ({}, {}) - {}",
                            name, button.getX(), button.getY(),
                            placed ? "in the action bar" : "NOT PLACED, still at the default corner");
                    // Only the first SyncButton among the children is reported.
                    return;
                }
            }
            // Reached only when no child of the laid-out screen is a SyncButton.
            LOGGER.warn("[verify] {} has no sync button at all", name);
        } catch (Throwable t) {
            // Failures in construction or init are logged as warnings and not rethrown, so this
            // check can't abort client startup.
            LOGGER.warn("[verify] couldn't lay out {}", name, t);
        }
    }

    @Nullable
    public static WorldSyncManager syncManager() {
        return syncManager;
    }

    public static String modVersion() {
        // Returns "unknown" when no mod container with this id is found.
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    /**
     * Builds an Identifier in the worldferry namespace, for example id("sync") gives
     * worldferry:sync.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
