/*
 * Stand-in for the server API's BlockGrowEvent (org.bukkit.event.block.BlockGrowEvent); not part
 * of the plug-in. A block grows (crops, sugar cane ...); the base of the form and spread events.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/**
 * A block is about to grow into a new state.
 */
public class BlockGrowEvent extends BlockEvent implements Cancellable {

    private final BlockState newState;
    private boolean cancelled;

    /** The block grows into the new state. */
    public BlockGrowEvent(Block block, BlockState newState) {
        super(block);
        this.newState = newState;
    }

    /** The state the block grows into. */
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
