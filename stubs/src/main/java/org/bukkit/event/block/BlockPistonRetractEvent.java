/*
 * Stand-in for the server API's BlockPistonRetractEvent
 * (org.bukkit.event.block.BlockPistonRetractEvent); not part of the plug-in. A piston retracts and
 * pulls blocks.
 */
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * A piston is about to retract and move blocks.
 */
public class BlockPistonRetractEvent extends BlockPistonEvent {

    private final List<Block> blocks;

    /** The piston moves the given blocks in the given direction. */
    public BlockPistonRetractEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, direction);
        this.blocks = blocks;
    }

    /** The blocks that move (unmodifiable). */
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }
}
