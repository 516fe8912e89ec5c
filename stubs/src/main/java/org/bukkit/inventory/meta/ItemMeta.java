/*
 * Stand-in for the server API's ItemMeta (org.bukkit.inventory.meta.ItemMeta); not part of the
 * plug-in. The extra data of an item: display name, lore, enchantments, hidden tooltip parts and
 * persistent data. The implementation is standin.StandInItemMeta.
 */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * The meta of an item.
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {

    /** Whether a display name is set. */
    boolean hasDisplayName();

    /** The display name; empty if none is set. */
    String getDisplayName();

    /** Sets the display name (null removes it). */
    void setDisplayName(String name);

    /** Whether lore lines are set. */
    boolean hasLore();

    /** A copy of the lore lines, or null if none are set. */
    List<String> getLore();

    /** Sets the lore lines (null or an empty list removes them). */
    void setLore(List<String> lore);

    /** Whether the enchantment is on the item. */
    boolean hasEnchant(Enchantment ench);

    /** The level of the enchantment, 0 if it is missing. */
    int getEnchantLevel(Enchantment ench);

    /** A copy of the enchantments and their levels. */
    Map<Enchantment, Integer> getEnchants();

    /**
     * Adds the enchantment.
     *
     * @param ignoreLevelRestriction whether a level above the enchantment's maximum is allowed
     * @return whether the item changed
     */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    /** Hides the tooltip parts. */
    void addItemFlags(ItemFlag... itemFlags);

    /** A copy of the hidden tooltip parts. */
    Set<ItemFlag> getItemFlags();

    /** Whether the tooltip part is hidden. */
    boolean hasItemFlag(ItemFlag flag);

    /** A deep copy. */
    ItemMeta clone();
}
