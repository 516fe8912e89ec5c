/*
 * Stand-in for the server API's EntityPickupItemEvent
 * (org.bukkit.event.entity.EntityPickupItemEvent); not part of the plug-in. A living entity picks
 * up a dropped item.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * A living entity is about to pick up an item.
 */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {

    private final Item item;
    private final int remaining;
    private boolean cancelled;

    /** The entity picks up the item; the given number stays on the ground. */
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        super(entity);
        this.item = item;
        this.remaining = remaining;
    }

    /** The entity picking up. */
    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** The item picked up. */
    public Item getItem() {
        return item;
    }

    /** How many stay on the ground. */
    public int getRemaining() {
        return remaining;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
