/*
 * Stand-in for the server API (org.bukkit.Chunk), not part of the plug-in: a 16x16 column of a
 * world.
 */
package org.bukkit;

import org.bukkit.entity.Entity;

/** One chunk column of a world. */
public interface Chunk {

    /** The entities (players included) standing in this chunk. */
    Entity[] getEntities();
}
