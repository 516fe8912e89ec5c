/*
 * Stand-in for the server API's ProjectileLaunchEvent
 * (org.bukkit.event.entity.ProjectileLaunchEvent); not part of the plug-in. A projectile (arrow,
 * pearl, potion ...) is launched.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

/**
 * A projectile is about to be launched.
 */
public class ProjectileLaunchEvent extends EntitySpawnEvent {

    /** The projectile is launched. */
    public ProjectileLaunchEvent(Entity what) {
        super(what);
    }

    /** The launched projectile. */
    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }
}
