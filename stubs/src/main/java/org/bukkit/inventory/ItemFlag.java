/*
 * Stand-in for the server API's ItemFlag (org.bukkit.inventory.ItemFlag); not part of the
 * plug-in. Parts of an item's tooltip that its meta can hide.
 */
package org.bukkit.inventory;

/**
 * Tooltip parts an item can hide.
 */
public enum ItemFlag {
    /** Hides the enchantments. */
    HIDE_ENCHANTS,
    /** Hides the attribute modifiers (damage, armour ...). */
    HIDE_ATTRIBUTES,
    /** Hides "Unbreakable". */
    HIDE_UNBREAKABLE,
    /** Hides what the item can break. */
    HIDE_DESTROYS,
    /** Hides what the item can be placed on. */
    HIDE_PLACED_ON,
    /** Hides extra lines such as potion effects and book authors. */
    HIDE_ADDITIONAL_TOOLTIP,
    /** Hides the dye colour of leather armour. */
    HIDE_DYE,
    /** Hides the armour trim. */
    HIDE_ARMOR_TRIM,
    /** Hides the stored enchantments of an enchanted book. */
    HIDE_STORED_ENCHANTS
}
