// Stand-in for Fabric API's Event: register() collects callbacks that the stand-in client fires.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** A new game start: the host drops the callbacks of the last one. */
    public void clear() {
        listeners.clear();
    }

    public List<T> listeners() {
        return listeners;
    }
}
