/*
 * Removes leftover entities from the part of an arena that falls in one chunk and reports how many
 * were removed. The caller supplies the chunk and the area, so clearing a whole arena means
 * calling clean once per chunk the area covers. An entity is removed when it lies inside the area
 * and is debris, is listed among the fight's entities, or the general flag is set. Players are
 * skipped in every case.
 */
package net.beltaza.duels;

import java.util.Set;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;

/**
 * Removes debris inside an arena: dropped items, orbs, projectiles, falling blocks, primed TNT,
 * lingering clouds, and given fight entities.
 *
 * Players are never touched here.
 */
final class ArenaCleaner {

    private ArenaCleaner() {
    }

    /**
     * Removes junk and the given fight entities inside the area in one loaded chunk.
     */
    static int clean(World world, int chunkX, int chunkZ, Cuboid area, Set<UUID> fightEntities) {
        return clean(world, chunkX, chunkZ, area, fightEntities, false);
    }

    /**
     * @param general remove every non-player entity inside the area, not only junk and the
     *        given fight entities.
     */
    static int clean(World world, int chunkX, int chunkZ, Cuboid area, Set<UUID> fightEntities, boolean general) {
        // An unloaded chunk is not loaded just to clean it; the call counts nothing and returns 0.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
            // Players are skipped before any other test, so even a general clean never removes
            // them.
            if (entity instanceof Player || !area.contains(entity.getLocation())) {
                continue;
            }
            // fightEntities may be null, which then matches nothing.
            if (general || junk(entity) || fightEntities != null && fightEntities.contains(entity.getUniqueId())) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    static boolean junk(Entity entity) {
        // Each listed kind, including every Projectile subtype, counts as debris.
        return entity instanceof Item
                || entity instanceof ExperienceOrb
                || entity instanceof Projectile
                || entity instanceof FallingBlock
                || entity instanceof TNTPrimed
                || entity instanceof AreaEffectCloud;
    }
}
