/*
 * Stand-in for the server API (org.bukkit.entity.Tameable), not part of the plug-in: an animal
 * that can be tamed.
 */
package org.bukkit.entity;

/** A tameable animal. */
public interface Tameable extends Entity {

    /** Whether it is tamed. */
    boolean isTamed();

    /** Its owner, or null. */
    AnimalTamer getOwner();
}
