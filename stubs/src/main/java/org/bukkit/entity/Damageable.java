/*
 * Stand-in for the server API (org.bukkit.entity.Damageable), not part of the plug-in: an entity
 * with health.
 */
package org.bukkit.entity;

/** An entity with health. */
public interface Damageable extends Entity {

    /** Takes damage; health does not drop below 0 and at 0 the entity is dead. No event is fired. */
    void damage(double amount);

    /** Takes damage from a source; as {@link #damage(double)}. */
    void damage(double amount, Entity source);

    /** The health, from 0 to the maximum. */
    double getHealth();

    /** Sets the health (0 to the maximum); 0 kills. */
    void setHealth(double health);

    /** The maximum health. */
    @Deprecated
    double getMaxHealth();
}
