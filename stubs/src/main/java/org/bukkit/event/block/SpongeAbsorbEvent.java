/*
 * Stand-in for the server API's SpongeAbsorbEvent (org.bukkit.event.block.SpongeAbsorbEvent); not
 * part of the plug-in. A sponge soaks up water; the list of water blocks can be edited.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/**
 * A sponge is about to absorb water.
 */
public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {

    private final List<BlockState> blocks;
    private boolean cancelled;

    /** The sponge block absorbs the given water blocks (the list is kept, not copied). */
    public SpongeAbsorbEvent(Block block, List<BlockState> waterblocks) {
        super(block);
        this.blocks = waterblocks;
    }

    /** The water blocks that will be removed; removing an entry spares that block. */
    public List<BlockState> getBlocks() {
        return blocks;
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
