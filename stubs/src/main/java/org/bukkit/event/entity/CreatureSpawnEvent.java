/*
 * Stand-in for the server API's CreatureSpawnEvent (org.bukkit.event.entity.CreatureSpawnEvent);
 * not part of the plug-in. A living creature spawns, with the reason.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * A creature is about to spawn.
 */
public class CreatureSpawnEvent extends EntitySpawnEvent {

    /** Why a creature spawns. */
    public enum SpawnReason {
        /** Natural spawning. */
        NATURAL,
        /** Generated with a new chunk. */
        CHUNK_GEN,
        /** From a mob spawner. */
        SPAWNER,
        /** From a thrown egg. */
        EGG,
        /** From a spawn egg used by a player. */
        SPAWNER_EGG,
        /** From a spawn egg shot by a dispenser. */
        DISPENSE_EGG,
        /** From a lightning strike. */
        LIGHTNING,
        /** A built snow golem. */
        BUILD_SNOWMAN,
        /** A built iron golem. */
        BUILD_IRONGOLEM,
        /** A built wither. */
        BUILD_WITHER,
        /** Born from breeding. */
        BREEDING,
        /** A slime that split. */
        SLIME_SPLIT,
        /** Reinforcements of a zombie. */
        REINFORCEMENTS,
        /** Through a nether portal. */
        NETHER_PORTAL,
        /** From a thrown ender pearl. */
        ENDER_PEARL,
        /** By a raid. */
        RAID,
        /** By a patrol. */
        PATROL,
        /** By a command. */
        COMMAND,
        /** By a plug-in. */
        CUSTOM,
        /** Any other reason. */
        DEFAULT
    }

    private final SpawnReason spawnReason;

    /** The creature spawns for the given reason. */
    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    /** The spawning creature. */
    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** Why the creature spawns. */
    public SpawnReason getSpawnReason() {
        return spawnReason;
    }
}
