/*
 * Stand-in for the server API's Event base class (org.bukkit.event.Event); not part of the
 * plug-in. The stand-in's event bus dispatches by class, so events carry no handler lists.
 */
package org.bukkit.event;

/**
 * Base of every event.
 */
public abstract class Event {

    /** An event fired on the main thread. */
    protected Event() {
    }

    /** The event's name: its simple class name. */
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
