/*
 * Stand-in for the server API's Cancellable (org.bukkit.event.Cancellable); not part of the
 * plug-in. An event whose effect a handler can stop.
 */
package org.bukkit.event;

/**
 * An event that can be cancelled.
 */
public interface Cancellable {

    /** Whether the event is cancelled, so the server will not carry it out. */
    boolean isCancelled();

    /** Cancels the event or lifts a cancellation. */
    void setCancelled(boolean cancel);
}
