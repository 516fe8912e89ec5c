/*
 * Stand-in for the server API's Inventory (org.bukkit.inventory.Inventory); not part of the
 * plug-in. A fixed number of slots holding item stacks; empty slots read as null. The
 * implementation is standin.StandInInventory.
 */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * An inventory.
 */
public interface Inventory {

    /** The number of slots. */
    int getSize();

    /** The stack in the slot, or null if it is empty. */
    ItemStack getItem(int index);

    /** Puts a copy of the stack into the slot (null or air empties it). */
    void setItem(int index, ItemStack item);

    /**
     * Adds the stacks: first onto similar stacks up to their maximum size, then into empty
     * slots.
     *
     * @return what did not fit, keyed by the index of the argument it came from
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /**
     * Removes as many items similar to each stack as its amount says.
     *
     * @return what could not be removed, keyed by the index of the argument it came from
     */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** All slots, in a new array; empty slots are null. */
    ItemStack[] getContents();

    /**
     * Replaces all slots by the array's entries (missing entries empty the slot).
     *
     * @throws IllegalArgumentException if the array is longer than the inventory
     */
    void setContents(ItemStack[] items);

    /** The slots that hold ordinary items (for a player: not armour or off hand). */
    ItemStack[] getStorageContents();

    /** Whether a stored stack is of the kind. */
    boolean contains(Material material);

    /** Whether a stored stack equals the stack, amount included. */
    boolean contains(ItemStack item);

    /** The first stored slot with a stack of the kind, or -1. */
    int first(Material material);

    /** The first stored slot with a stack equal to this one, amount included, or -1. */
    int first(ItemStack item);

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    /** Whether every slot is empty. */
    boolean isEmpty();

    /** Empties one slot. */
    void clear(int index);

    /** Empties every slot. */
    void clear();

    /** The players looking at this inventory in an open window. */
    List<HumanEntity> getViewers();

    /** The kind of inventory. */
    InventoryType getType();

    /** The owner, or null. */
    InventoryHolder getHolder();
}
