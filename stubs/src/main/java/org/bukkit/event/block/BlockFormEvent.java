/*
 * Stand-in for the server API's BlockFormEvent (org.bukkit.event.block.BlockFormEvent); not part
 * of the plug-in. A block forms by itself (snow, ice, concrete, obsidian from lava ...).
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * A block is about to form.
 */
public class BlockFormEvent extends BlockGrowEvent {

    /** The block forms into the new state. */
    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }
}
