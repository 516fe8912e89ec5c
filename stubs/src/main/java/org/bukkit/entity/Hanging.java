/*
 * Stand-in for the server API (org.bukkit.entity.Hanging), not part of the plug-in: an item
 * frame or painting.
 */
package org.bukkit.entity;

/** An item frame or painting. */
public interface Hanging extends Entity {
}
