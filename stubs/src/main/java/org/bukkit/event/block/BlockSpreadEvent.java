/*
 * Stand-in for the server API's BlockSpreadEvent (org.bukkit.event.block.BlockSpreadEvent); not
 * part of the plug-in. A block spreads from a source (fire, grass, mushrooms, vines ...).
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * A block is about to be formed by spreading from another block.
 */
public class BlockSpreadEvent extends BlockFormEvent {

    private final Block source;

    /** The block becomes the new state, spread from the source block. */
    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block, newState);
        this.source = source;
    }

    /** The block it spreads from. */
    public Block getSource() {
        return source;
    }
}
