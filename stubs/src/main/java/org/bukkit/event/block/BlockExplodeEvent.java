/*
 * Stand-in for the server API's BlockExplodeEvent (org.bukkit.event.block.BlockExplodeEvent); not
 * part of the plug-in. A block (a bed or respawn anchor) explodes; the list of blocks it destroys
 * can be edited.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/**
 * A block explodes.
 */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    /** The block explodes and destroys the given blocks (the list is kept, not copied). */
    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
        this.yield = yield;
    }

    /** The blocks the explosion destroys; removing one spares it. */
    public List<Block> blockList() {
        return blocks;
    }

    /** The share of destroyed blocks that drop as items. */
    public float getYield() {
        return yield;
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
