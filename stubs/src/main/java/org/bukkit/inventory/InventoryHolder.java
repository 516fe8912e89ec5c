/*
 * Stand-in for the server API's InventoryHolder (org.bukkit.inventory.InventoryHolder); not part
 * of the plug-in. Whatever owns an inventory: a player, a container block, a plug-in's menu.
 */
package org.bukkit.inventory;

/**
 * Something that has an inventory.
 */
public interface InventoryHolder {

    /** The inventory. */
    Inventory getInventory();
}
