/*
 * Stand-in for the server API (org.bukkit.entity.TNTPrimed), not part of the plug-in: primed TNT.
 */
package org.bukkit.entity;

/** Primed TNT. */
public interface TNTPrimed extends Entity {
}
