/*
 * Stand-in for the server API's EquipmentSlot (org.bukkit.inventory.EquipmentSlot); not part of
 * the plug-in. The hands and armour slots of an entity.
 */
package org.bukkit.inventory;

/**
 * The slots an entity holds or wears items in.
 */
public enum EquipmentSlot {
    /** The main hand. */
    HAND,
    /** The off hand. */
    OFF_HAND,
    /** The boots slot. */
    FEET,
    /** The leggings slot. */
    LEGS,
    /** The chestplate slot. */
    CHEST,
    /** The helmet slot. */
    HEAD,
    /** The body armour of an animal. */
    BODY
}
