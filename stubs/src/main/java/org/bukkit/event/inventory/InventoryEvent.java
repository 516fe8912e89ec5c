/*
 * Stand-in for the server API's InventoryEvent (org.bukkit.event.inventory.InventoryEvent); not
 * part of the plug-in. Base of the events about an open inventory window.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * An event about an inventory window.
 */
public abstract class InventoryEvent extends Event {

    /** The window. */
    protected InventoryView transaction;

    /** An event about the given window. */
    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    /** The window. */
    public InventoryView getView() {
        return transaction;
    }

    /** The window's upper inventory. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
