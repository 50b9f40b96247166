// Stand-in for Minecraft's SystemToast: a toast with a title and a message, replaced by the next one of the same id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private SystemToast() {
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.show(id, title, message);
    }

    /** Which toast a new one replaces; the display time is not modelled. */
    public static final class SystemToastId {
        public SystemToastId(long displayTime) {
        }
    }
}
