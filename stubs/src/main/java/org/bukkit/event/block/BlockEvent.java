/*
 * Stand-in for the server API's BlockEvent (org.bukkit.event.block.BlockEvent); not part of the
 * plug-in. Base of the events about one block.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * An event about one block.
 */
public abstract class BlockEvent extends Event {

    /** The block the event is about. */
    protected Block block;

    /** An event about the given block. */
    protected BlockEvent(Block theBlock) {
        this.block = theBlock;
    }

    /** The block the event is about. */
    public final Block getBlock() {
        return block;
    }
}
