/*
 * Stand-in for the server API (org.bukkit.entity.AnimalTamer), not part of the plug-in: who can
 * own a tamed animal.
 */
package org.bukkit.entity;

import java.util.UUID;

/** An owner of tamed animals. */
public interface AnimalTamer {

    /** The name. */
    String getName();

    /** The unique id. */
    UUID getUniqueId();
}
