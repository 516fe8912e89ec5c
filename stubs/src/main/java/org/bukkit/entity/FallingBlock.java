/*
 * Stand-in for the server API (org.bukkit.entity.FallingBlock), not part of the plug-in: a
 * falling block.
 */
package org.bukkit.entity;

/** A falling block. */
public interface FallingBlock extends Entity {
}
