/*
 * Stand-in for the server API's EntityBlockFormEvent
 * (org.bukkit.event.block.EntityBlockFormEvent); not part of the plug-in. An entity forms a block
 * (frost walker ice, a snow golem's snow).
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/**
 * An entity is about to form a block.
 */
public class EntityBlockFormEvent extends BlockFormEvent {

    private final Entity entity;

    /** The entity forms the block into the given state. */
    public EntityBlockFormEvent(Entity entity, Block block, BlockState blockstate) {
        super(block, blockstate);
        this.entity = entity;
    }

    /** The entity forming the block. */
    public Entity getEntity() {
        return entity;
    }
}
