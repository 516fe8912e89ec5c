/*
 * Stand-in for the server API (org.bukkit.entity.HumanEntity), not part of the plug-in: a human
 * with inventory, open view, game mode and hunger.
 */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human entity. */
public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {

    @Override
    String getName();

    @Override
    PlayerInventory getInventory();

    /** Opens an inventory; null when the open was cancelled. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; its own crafting view when nothing else is open. */
    InventoryView getOpenInventory();

    /** Closes the open inventory (back to the crafting view). */
    void closeInventory();

    /** The item held on the cursor, or null. */
    ItemStack getItemOnCursor();

    /** Sets the item held on the cursor. */
    void setItemOnCursor(ItemStack item);

    /** The game mode. */
    GameMode getGameMode();

    /** Sets the game mode. */
    void setGameMode(GameMode mode);

    /** The food level, 0 to 20. */
    int getFoodLevel();

    /** Sets the food level. */
    void setFoodLevel(int level);

    /** The saturation. */
    float getSaturation();

    /** Sets the saturation. */
    void setSaturation(float saturation);
}
