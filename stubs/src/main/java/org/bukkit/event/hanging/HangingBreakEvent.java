/*
 * Stand-in for the server API's HangingBreakEvent (org.bukkit.event.hanging.HangingBreakEvent);
 * not part of the plug-in. A painting or item frame breaks, with the cause.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;

/**
 * A hanging entity is about to break.
 */
public class HangingBreakEvent extends HangingEvent implements Cancellable {

    /** Why a hanging entity breaks. */
    public enum RemoveCause {
        /** An entity broke it. */
        ENTITY,
        /** An explosion. */
        EXPLOSION,
        /** A block was placed where it hangs. */
        OBSTRUCTION,
        /** The block it hangs on is gone. */
        PHYSICS,
        /** Any other cause. */
        DEFAULT
    }

    private final RemoveCause cause;
    private boolean cancelled;

    /** The hanging entity breaks for the given cause. */
    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    /** Why it breaks. */
    public RemoveCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
