/*
 * Stand-in for the server API's Chest (org.bukkit.block.Chest); not part of the plug-in. A
 * chest's block state: as half of a double chest, its inventory is the whole double chest and
 * its block inventory its own half. The stand-in world's chests are plain containers.
 */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/**
 * A chest block state.
 */
public interface Chest extends Container {

    /** The slots of this chest block alone, half of a double chest's. */
    Inventory getBlockInventory();
}
