/*
 * Stand-in for the server API (org.bukkit.entity.EnderPearl), not part of the plug-in: a thrown
 * ender pearl.
 */
package org.bukkit.entity;

/** A thrown ender pearl. */
public interface EnderPearl extends Projectile {
}
