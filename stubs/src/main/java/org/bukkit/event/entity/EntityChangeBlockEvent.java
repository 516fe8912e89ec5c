/*
 * Stand-in for the server API's EntityChangeBlockEvent
 * (org.bukkit.event.entity.EntityChangeBlockEvent); not part of the plug-in. An entity changes a
 * block (an enderman, a falling block landing, a sheep eating grass ...).
 */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity is about to change a block.
 */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private final Block block;
    private final BlockData to;
    private boolean cancelled;

    /** The entity changes the block into the given data. */
    public EntityChangeBlockEvent(Entity what, Block block, BlockData to) {
        super(what);
        this.block = block;
        this.to = to;
    }

    /** The changed block. */
    public Block getBlock() {
        return block;
    }

    /** What the block becomes. */
    public BlockData getBlockData() {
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
