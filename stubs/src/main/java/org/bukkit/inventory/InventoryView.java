/*
 * Stand-in for the server API's InventoryView (org.bukkit.inventory.InventoryView, an interface
 * as in the 1.21 API); not part of the plug-in. An open window: the top inventory and the
 * player's inventory below it, with raw slots numbered over both. The implementation is
 * standin.StandInInventoryView.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * An open inventory window.
 */
public interface InventoryView {

    /** The raw slot number of a click outside the window. */
    int OUTSIDE = -999;

    /** The upper inventory. */
    Inventory getTopInventory();

    /** The lower inventory, the player's own. */
    Inventory getBottomInventory();

    /** The player looking at the window. */
    HumanEntity getPlayer();

    /** The kind of the upper inventory. */
    InventoryType getType();

    /** The stack in the raw slot, or null. */
    ItemStack getItem(int slot);

    /** Puts a stack into the raw slot. */
    void setItem(int slot, ItemStack item);

    /**
     * The inventory the raw slot belongs to; null for a click outside the window.
     *
     * @throws IllegalArgumentException for any other slot outside the window's range
     */
    Inventory getInventory(int rawSlot);

    /** The slot number within its own inventory for a raw slot of the window. */
    int convertSlot(int rawSlot);

    /** What kind of slot the raw slot is. */
    InventoryType.SlotType getSlotType(int slot);

    /** The number of raw slots. */
    int countSlots();

    /** The window's title. */
    String getTitle();

    /** Changes the window's title. */
    void setTitle(String title);
}
