/*
 * Stand-in for the server API (org.bukkit.entity.ThrownPotion), not part of the plug-in: a
 * thrown splash or lingering potion.
 */
package org.bukkit.entity;

/** A thrown splash or lingering potion. */
public interface ThrownPotion extends Projectile {
}
