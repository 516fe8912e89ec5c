/*
 * Stand-in for the server API (org.bukkit.entity.Item), not part of the plug-in: a dropped item
 * stack lying in the world. Implemented by standin.StandInItem.
 */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {

    /** The stack it carries (live: changes go to the entity). */
    ItemStack getItemStack();

    /** Sets who alone may pick it up (null: anyone). */
    void setOwner(UUID owner);

    /** Who alone may pick it up, or null. */
    UUID getOwner();

    /** Sets the ticks before it can be picked up. */
    void setPickupDelay(int delay);

    /** The ticks before it can be picked up. */
    int getPickupDelay();

    /** Sets whether it never despawns. */
    void setUnlimitedLifetime(boolean unlimited);

    /** Whether it never despawns. */
    boolean isUnlimitedLifetime();
}
