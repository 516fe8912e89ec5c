/*
 * Stand-in for the server API (org.bukkit.entity.AreaEffectCloud), not part of the plug-in: a
 * lingering potion cloud.
 */
package org.bukkit.entity;

/** A lingering potion cloud. */
public interface AreaEffectCloud extends Entity {
}
