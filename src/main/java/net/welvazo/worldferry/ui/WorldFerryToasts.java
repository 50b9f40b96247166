package net.welvazo.worldferry.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The small toasts WorldFerry shows for sync results. Toasts with the same id replace one
 * another, so a rapid sequence of syncs doesn't stack a wall of toasts.
 */
public final class WorldFerryToasts {
	/**
	 * Success and failure use separate ids, so a failure never replaces a success toast, or the
	 * reverse. Repeats of the same kind update each other.
	 */
	private static final SystemToast.SystemToastId SYNC = new SystemToast.SystemToastId(6000);
	private static final SystemToast.SystemToastId FAILURE = new SystemToast.SystemToastId(10000);

	private WorldFerryToasts() {
	}

	public static void success(@Nullable Minecraft client, Component message) {
		// With no client, nothing is shown and no error is raised.
		if (client != null) {
			SystemToast.addOrUpdate(client.gui.toastManager(), SYNC, Component.translatable("worldferry.toast.synced"), message);
		}
	}

	public static void failure(@Nullable Minecraft client, Component message) {
		if (client != null) {
			SystemToast.addOrUpdate(client.gui.toastManager(), FAILURE, Component.translatable("worldferry.toast.failed"), message);
		}
	}
}
