/*
 * Stand-in for the server API's EntitiesLoadEvent (org.bukkit.event.world.EntitiesLoadEvent); not
 * part of the plug-in. The entities of a chunk have been loaded.
 */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * The entities of a chunk were loaded.
 */
public class EntitiesLoadEvent extends Event {

    private final Chunk chunk;
    private final List<Entity> entities;

    /** The chunk's entities were loaded. */
    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = entities;
    }

    /** The chunk. */
    public Chunk getChunk() {
        return chunk;
    }

    /** The loaded entities. */
    public List<Entity> getEntities() {
        return entities;
    }
}
