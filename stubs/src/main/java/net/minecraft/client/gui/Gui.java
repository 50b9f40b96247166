// Stand-in for Minecraft's Gui: the open screen (null is the title screen) and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
    /** The window size the stand-in lays every screen out at. */
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    private final ToastManager toastManager = new ToastManager();
    private volatile @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(WIDTH, HEIGHT);
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
