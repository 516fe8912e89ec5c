/*
 * Stand-in for the server API's EntityDamageEvent (org.bukkit.event.entity.EntityDamageEvent); not
 * part of the plug-in. An entity takes damage, with the cause and amount;
 * EntityDamageByEntityEvent is its sub-class.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity is about to take damage.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    /** What causes damage. */
    public enum DamageCause {
        /** Touching a block (cactus, berry bush ...). */
        CONTACT,
        /** A melee attack of an entity. */
        ENTITY_ATTACK,
        /** A sweep attack. */
        ENTITY_SWEEP_ATTACK,
        /** A projectile. */
        PROJECTILE,
        /** Being inside a block. */
        SUFFOCATION,
        /** Falling. */
        FALL,
        /** Standing in fire. */
        FIRE,
        /** Burning. */
        FIRE_TICK,
        /** Melting (snow golems). */
        MELTING,
        /** Standing in lava. */
        LAVA,
        /** Running out of air. */
        DROWNING,
        /** An exploding block. */
        BLOCK_EXPLOSION,
        /** An exploding entity. */
        ENTITY_EXPLOSION,
        /** Falling into the void. */
        VOID,
        /** A lightning strike. */
        LIGHTNING,
        /** Killing oneself. */
        SUICIDE,
        /** Hunger. */
        STARVATION,
        /** Poison. */
        POISON,
        /** Magic (potions). */
        MAGIC,
        /** The wither effect. */
        WITHER,
        /** A falling block. */
        FALLING_BLOCK,
        /** Thorns. */
        THORNS,
        /** Dragon breath. */
        DRAGON_BREATH,
        /** Flying into a wall. */
        FLY_INTO_WALL,
        /** A magma block. */
        HOT_FLOOR,
        /** A campfire. */
        CAMPFIRE,
        /** Too many entities in one place. */
        CRAMMING,
        /** Freezing in powder snow. */
        FREEZE,
        /** The /kill command. */
        KILL,
        /** The world border. */
        WORLD_BORDER,
        /** A plug-in. */
        CUSTOM
    }

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    /** The entity takes the given damage for the given cause. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    /** What causes the damage. */
    public DamageCause getCause() {
        return cause;
    }

    /** The damage, in half hearts. */
    public double getDamage() {
        return damage;
    }

    /** Changes the damage. */
    public void setDamage(double damage) {
        this.damage = damage;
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
