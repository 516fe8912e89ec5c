/*
 * Stand-in for the server API's InventoryOpenEvent
 * (org.bukkit.event.inventory.InventoryOpenEvent); not part of the plug-in. A player opens an
 * inventory window.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * A player is about to open an inventory window.
 */
public class InventoryOpenEvent extends InventoryEvent implements Cancellable {

    private boolean cancelled;

    /** The window's player opens it. */
    public InventoryOpenEvent(InventoryView transaction) {
        super(transaction);
    }

    /** The player opening the window. */
    public HumanEntity getPlayer() {
        return transaction.getPlayer();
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
