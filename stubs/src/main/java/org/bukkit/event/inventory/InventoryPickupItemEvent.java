/*
 * Stand-in for the server API's InventoryPickupItemEvent
 * (org.bukkit.event.inventory.InventoryPickupItemEvent); not part of the plug-in. A hopper (or
 * hopper minecart) picks up a dropped item.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * An inventory is about to pick up a dropped item.
 */
public class InventoryPickupItemEvent extends Event implements Cancellable {

    private final Inventory inventory;
    private final Item item;
    private boolean cancelled;

    /** The inventory picks up the item. */
    public InventoryPickupItemEvent(Inventory inventory, Item item) {
        this.inventory = inventory;
        this.item = item;
    }

    /** The picking inventory. */
    public Inventory getInventory() {
        return inventory;
    }

    /** The picked item. */
    public Item getItem() {
        return item;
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
