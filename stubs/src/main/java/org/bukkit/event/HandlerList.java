/*
 * Stand-in for the server API's HandlerList (org.bukkit.event.HandlerList); not part of the
 * plug-in. Only the static unregistering of a listener is kept; it goes to the active event bus.
 */
package org.bukkit.event;

import standin.EventBus;

/**
 * Access to the registered handlers.
 */
public final class HandlerList {

    private HandlerList() {
    }

    /** Removes every handler of the listener from every event. */
    public static void unregisterAll(Listener listener) {
        EventBus bus = EventBus.current();
        if (bus != null) {
            bus.unregister(listener);
        }
    }
}
