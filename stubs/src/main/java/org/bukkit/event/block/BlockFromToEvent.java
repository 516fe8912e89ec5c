/*
 * Stand-in for the server API's BlockFromToEvent (org.bukkit.event.block.BlockFromToEvent); not
 * part of the plug-in. Water or lava flows from one block into the next (or a dragon egg
 * teleports).
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * A liquid is about to flow from a block into another.
 */
public class BlockFromToEvent extends BlockEvent implements Cancellable {

    private final BlockFace face;
    private Block to;
    private boolean cancelled;

    /** The liquid flows from the block to its neighbour in the given direction. */
    public BlockFromToEvent(Block block, BlockFace face) {
        super(block);
        this.face = face;
    }

    /** The liquid flows from the block into the target block. */
    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.face = BlockFace.SELF;
        this.to = toBlock;
    }

    /** The direction of the flow. */
    public BlockFace getFace() {
        return face;
    }

    /** The block flowed into. */
    public Block getToBlock() {
        if (to == null) {
            to = block.getRelative(face);
        }
        return to;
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
