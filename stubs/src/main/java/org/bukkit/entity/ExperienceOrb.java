/*
 * Stand-in for the server API (org.bukkit.entity.ExperienceOrb), not part of the plug-in: an
 * experience orb.
 */
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb extends Entity {
}
