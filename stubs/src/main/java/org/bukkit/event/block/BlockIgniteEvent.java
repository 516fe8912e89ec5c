/*
 * Stand-in for the server API's BlockIgniteEvent (org.bukkit.event.block.BlockIgniteEvent); not
 * part of the plug-in. A block is set on fire, with the cause.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * A block is about to catch fire.
 */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    /** Why a block catches fire. */
    public enum IgniteCause {
        /** Nearby lava. */
        LAVA,
        /** A player's flint and steel. */
        FLINT_AND_STEEL,
        /** Fire spreading from a nearby block. */
        SPREAD,
        /** A lightning strike. */
        LIGHTNING,
        /** A fireball. */
        FIREBALL,
        /** An end crystal. */
        ENDER_CRYSTAL,
        /** An explosion. */
        EXPLOSION,
        /** A burning arrow. */
        ARROW
    }

    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private final Block ignitingBlock;
    private boolean cancelled;

    /** The block catches fire from an entity (may be null). */
    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        this(theBlock, cause, ignitingEntity, null);
    }

    /** The block catches fire from another block (may be null). */
    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Block ignitingBlock) {
        this(theBlock, cause, null, ignitingBlock);
    }

    /** The block catches fire from an entity or a block (either may be null). */
    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity,
            Block ignitingBlock) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    /** Why the block catches fire. */
    public IgniteCause getCause() {
        return cause;
    }

    /** The entity that set the fire, or null. */
    public Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    /** The block that set the fire, or null. */
    public Block getIgnitingBlock() {
        return ignitingBlock;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
