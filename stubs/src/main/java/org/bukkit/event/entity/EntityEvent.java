/*
 * Stand-in for the server API's EntityEvent (org.bukkit.event.entity.EntityEvent); not part of the
 * plug-in. Base of the events about one entity.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * An event about one entity.
 */
public abstract class EntityEvent extends Event {

    /** The entity the event is about. */
    protected Entity entity;

    /** An event about the given entity. */
    protected EntityEvent(Entity what) {
        this.entity = what;
    }

    /** The entity the event is about. */
    public Entity getEntity() {
        return entity;
    }
}
