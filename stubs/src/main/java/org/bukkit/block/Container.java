/*
 * Stand-in for the server API (org.bukkit.block.Container), not part of the plug-in: the state
 * of a block with an inventory (chest, barrel, hopper ...).
 */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/**
 * A block state with an inventory; {@link #getInventory()} is the block's live inventory.
 */
public interface Container extends BlockState, InventoryHolder {
}
