/*
 * Stand-in for the server API's InventoryCloseEvent
 * (org.bukkit.event.inventory.InventoryCloseEvent); not part of the plug-in. A player closes an
 * inventory window.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/**
 * A player closed an inventory window.
 */
public class InventoryCloseEvent extends InventoryEvent {

    /** The window's player closed it. */
    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }

    /** The player who closed the window. */
    public HumanEntity getPlayer() {
        return transaction.getPlayer();
    }
}
