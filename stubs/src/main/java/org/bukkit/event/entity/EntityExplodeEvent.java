/*
 * Stand-in for the server API's EntityExplodeEvent (org.bukkit.event.entity.EntityExplodeEvent);
 * not part of the plug-in. An entity (creeper, TNT, fireball ...) explodes; the list of blocks it
 * destroys can be edited.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity explodes.
 */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private final Location location;
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    /** The entity explodes at the location and destroys the given blocks (the list is kept). */
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.location = location;
        this.blocks = blocks;
        this.yield = yield;
    }

    /** Where the explosion is. */
    public Location getLocation() {
        return location;
    }

    /** The blocks the explosion destroys; removing one spares it. */
    public List<Block> blockList() {
        return blocks;
    }

    /** The share of destroyed blocks that drop as items. */
    public float getYield() {
        return yield;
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
