/*
 * Stand-in for the server API's DoubleChest (org.bukkit.block.DoubleChest); not part of the
 * plug-in. The holder of a double chest's inventory, which is no block state itself; its halves
 * are. The stand-in world builds no double chests.
 */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Two chests side by side that share one inventory.
 */
public class DoubleChest implements InventoryHolder {

    private final InventoryHolder left;
    private final InventoryHolder right;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder left, InventoryHolder right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    /** The left half, a chest block state. */
    public InventoryHolder getLeftSide() {
        return left;
    }

    /** The right half, a chest block state. */
    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
