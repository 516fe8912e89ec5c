/*
 * Stand-in for the server API's BlockFadeEvent (org.bukkit.event.block.BlockFadeEvent); not part
 * of the plug-in. A block fades, melts or disappears by itself (ice, snow, fire, coral ...).
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/**
 * A block is about to fade into another state.
 */
public class BlockFadeEvent extends BlockEvent implements Cancellable {

    private final BlockState newState;
    private boolean cancelled;

    /** The block fades into the new state. */
    public BlockFadeEvent(Block block, BlockState newState) {
        super(block);
        this.newState = newState;
    }

    /** The state the block fades into. */
    public BlockState getNewState() {
        return newState;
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
