/*
 * Stand-in for the server API's EntitySpawnEvent (org.bukkit.event.entity.EntitySpawnEvent); not
 * part of the plug-in. An entity is about to appear in a world; the base of creature spawns and
 * projectile launches.
 */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity is about to spawn.
 */
public class EntitySpawnEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    /** The entity spawns. */
    public EntitySpawnEvent(Entity spawnee) {
        super(spawnee);
    }

    /** Where the entity spawns. */
    public Location getLocation() {
        return getEntity().getLocation();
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
