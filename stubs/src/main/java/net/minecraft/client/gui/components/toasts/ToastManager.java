// Stand-in for Minecraft's ToastManager: prints every toast as it is shown and keeps it for tests.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ToastManager {
    private final List<String> shown = new CopyOnWriteArrayList<>();

    void show(SystemToast.SystemToastId id, Component title, Component message) {
        String toast = title.getString() + ": " + message.getString();
        shown.add(toast);
        System.out.println("[toast] " + toast);
    }

    /** Every toast shown so far, as "title: message". */
    public List<String> shown() {
        return shown;
    }
}
