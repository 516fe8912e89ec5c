/*
 * Stand-in for the server API (org.bukkit.projectiles.ProjectileSource), not part of the
 * plug-in: whatever can launch a projectile.
 */
package org.bukkit.projectiles;

/** A source of projectiles. */
public interface ProjectileSource {
}
