/*
 * Stand-in for the server API's BlockBurnEvent (org.bukkit.event.block.BlockBurnEvent); not part
 * of the plug-in. Fire destroys a block.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/**
 * A block is about to burn away.
 */
public class BlockBurnEvent extends BlockEvent implements Cancellable {

    private final Block ignitingBlock;
    private boolean cancelled;

    /** The block burns, set alight by the igniting block (may be null). */
    public BlockBurnEvent(Block block, Block ignitingBlock) {
        super(block);
        this.ignitingBlock = ignitingBlock;
    }

    /** The fire block that burns this one, or null. */
    public Block getIgnitingBlock() {
        return ignitingBlock;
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
