/*
 * Stand-in for the server API's BlockPistonEvent (org.bukkit.event.block.BlockPistonEvent); not
 * part of the plug-in. Base of the piston events: the piston block and its direction.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * A piston moves.
 */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {

    private final BlockFace direction;
    private boolean cancelled;

    /** The piston block moves in the given direction. */
    protected BlockPistonEvent(Block block, BlockFace direction) {
        super(block);
        this.direction = direction;
    }

    /** The direction the blocks move in. */
    public BlockFace getDirection() {
        return direction;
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
