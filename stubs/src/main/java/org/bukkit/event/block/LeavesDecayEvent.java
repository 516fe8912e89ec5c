/*
 * Stand-in for the server API's LeavesDecayEvent (org.bukkit.event.block.LeavesDecayEvent); not
 * part of the plug-in. Leaves far from a log decay.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/**
 * Leaves are about to decay.
 */
public class LeavesDecayEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    /** The leaves block decays. */
    public LeavesDecayEvent(Block block) {
        super(block);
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
