/*
 * Stand-in for the server API's PlayerInventory (org.bukkit.inventory.PlayerInventory); not part
 * of the plug-in. A player's 41 slots: 0-35 storage (0-8 the hotbar), 36-39 boots, leggings,
 * chestplate and helmet, 40 the off hand. The implementation is standin.StandInPlayerInventory.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A player's inventory.
 */
public interface PlayerInventory extends Inventory {

    /** Boots, leggings, chestplate, helmet, in a new array; empty ones are null. */
    ItemStack[] getArmorContents();

    /**
     * Sets boots, leggings, chestplate and helmet from the array (missing entries empty them).
     *
     * @throws IllegalArgumentException if the array has more than four entries
     */
    void setArmorContents(ItemStack[] items);

    /** The helmet, or null. */
    ItemStack getHelmet();

    /** Sets the helmet (null empties it). */
    void setHelmet(ItemStack helmet);

    /** The chestplate, or null. */
    ItemStack getChestplate();

    /** Sets the chestplate (null empties it). */
    void setChestplate(ItemStack chestplate);

    /** The leggings, or null. */
    ItemStack getLeggings();

    /** Sets the leggings (null empties them). */
    void setLeggings(ItemStack leggings);

    /** The boots, or null. */
    ItemStack getBoots();

    /** Sets the boots (null empties them). */
    void setBoots(ItemStack boots);

    /** The item in the main hand; air if the hand is empty. */
    ItemStack getItemInMainHand();

    /** Puts the item into the main hand (null empties it). */
    void setItemInMainHand(ItemStack item);

    /** The item in the off hand; air if the hand is empty. */
    ItemStack getItemInOffHand();

    /** Puts the item into the off hand (null empties it). */
    void setItemInOffHand(ItemStack item);

    /** The selected hotbar slot, 0-8. */
    int getHeldItemSlot();

    /**
     * Selects a hotbar slot.
     *
     * @throws IllegalArgumentException if the slot is not 0-8
     */
    void setHeldItemSlot(int slot);

    /** The item in the hand or armour slot; air if it is empty. */
    ItemStack getItem(EquipmentSlot slot);

    /** Puts the item into the hand or armour slot (null empties it). */
    void setItem(EquipmentSlot slot, ItemStack item);

    /** The player. */
    @Override
    HumanEntity getHolder();
}
