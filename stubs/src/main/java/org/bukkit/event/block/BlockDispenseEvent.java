/*
 * Stand-in for the server API's BlockDispenseEvent (org.bukkit.event.block.BlockDispenseEvent);
 * not part of the plug-in. A dispenser or dropper throws out an item.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A dispenser or dropper is about to dispense an item.
 */
public class BlockDispenseEvent extends BlockEvent implements Cancellable {

    private final ItemStack item;
    private final Vector velocity;
    private boolean cancelled;

    /** The block dispenses the item with the given velocity. */
    public BlockDispenseEvent(Block block, ItemStack dispensed, Vector velocity) {
        super(block);
        this.item = dispensed;
        this.velocity = velocity;
    }

    /** A copy of the dispensed item. */
    public ItemStack getItem() {
        return item == null ? null : item.clone();
    }

    /** The velocity the item leaves with. */
    public Vector getVelocity() {
        return velocity;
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
