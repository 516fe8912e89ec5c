/*
 * Stand-in for the server API's HangingEvent (org.bukkit.event.hanging.HangingEvent); not part of
 * the plug-in. Base of the events about a hanging entity (painting, item frame).
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

/**
 * An event about a hanging entity.
 */
public abstract class HangingEvent extends Event {

    /** The hanging entity. */
    protected Hanging hanging;

    /** An event about the given hanging entity. */
    protected HangingEvent(Hanging painting) {
        this.hanging = painting;
    }

    /** The hanging entity. */
    public Hanging getEntity() {
        return hanging;
    }
}
