/*
 * Stand-in for the server API's EntityDamageByEntityEvent
 * (org.bukkit.event.entity.EntityDamageByEntityEvent); not part of the plug-in. An entity takes
 * damage from another entity.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * An entity is about to take damage from another entity.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    /** The damager hurts the damagee. */
    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause,
            double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The entity that deals the damage (for a projectile: the projectile). */
    public Entity getDamager() {
        return damager;
    }
}
