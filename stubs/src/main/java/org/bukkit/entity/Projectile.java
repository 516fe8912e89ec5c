/*
 * Stand-in for the server API (org.bukkit.entity.Projectile), not part of the plug-in: a
 * launched projectile with its shooter.
 */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile. */
public interface Projectile extends Entity {

    /** Who launched it, or null. */
    ProjectileSource getShooter();

    /** Sets who launched it. */
    void setShooter(ProjectileSource source);
}
