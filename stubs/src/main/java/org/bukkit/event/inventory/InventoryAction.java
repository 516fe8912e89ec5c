/*
 * Stand-in for the server API's InventoryAction (org.bukkit.event.inventory.InventoryAction); not
 * part of the plug-in. What a click in an inventory window would do if it goes through.
 */
package org.bukkit.event.inventory;

/**
 * The effect a click would have.
 */
public enum InventoryAction {
    /** Nothing happens. */
    NOTHING,
    /** The whole stack goes to the cursor. */
    PICKUP_ALL,
    /** Part of the stack goes to the cursor. */
    PICKUP_SOME,
    /** Half the stack goes to the cursor. */
    PICKUP_HALF,
    /** One item goes to the cursor. */
    PICKUP_ONE,
    /** All of the cursor goes into the slot. */
    PLACE_ALL,
    /** Part of the cursor goes into the slot. */
    PLACE_SOME,
    /** One item of the cursor goes into the slot. */
    PLACE_ONE,
    /** Cursor and slot swap. */
    SWAP_WITH_CURSOR,
    /** The cursor is dropped. */
    DROP_ALL_CURSOR,
    /** One item of the cursor is dropped. */
    DROP_ONE_CURSOR,
    /** The slot's stack is dropped. */
    DROP_ALL_SLOT,
    /** One item of the slot is dropped. */
    DROP_ONE_SLOT,
    /** The stack moves to the other inventory (shift click). */
    MOVE_TO_OTHER_INVENTORY,
    /** The slot swaps with a hotbar slot, the hotbar item going elsewhere. */
    HOTBAR_MOVE_AND_READD,
    /** The slot swaps with a hotbar slot. */
    HOTBAR_SWAP,
    /** A copy of the stack goes to the cursor (creative). */
    CLONE_STACK,
    /** Similar items are gathered onto the cursor. */
    COLLECT_TO_CURSOR,
    /** Not known. */
    UNKNOWN
}
