/*
 * Stand-in for the server API's ItemMergeEvent (org.bukkit.event.entity.ItemMergeEvent); not part
 * of the plug-in. Two dropped items merge into one.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/**
 * A dropped item is about to merge into another.
 */
public class ItemMergeEvent extends EntityEvent implements Cancellable {

    private final Item target;
    private boolean cancelled;

    /** The item merges into the target. */
    public ItemMergeEvent(Item item, Item target) {
        super(item);
        this.target = target;
    }

    /** The item that merges away. */
    @Override
    public Item getEntity() {
        return (Item) entity;
    }

    /** The item it merges into. */
    public Item getTarget() {
        return target;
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
