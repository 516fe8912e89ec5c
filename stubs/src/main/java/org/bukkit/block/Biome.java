/*
 * Stand-in for the server API (org.bukkit.block.Biome), not part of the plug-in: a few biomes,
 * each with its minecraft: key.
 */
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A biome. */
public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, TAIGA, SWAMP, JUNGLE, SAVANNA, BADLANDS, SNOWY_PLAINS, BEACH, RIVER,
    OCEAN, MUSHROOM_FIELDS, NETHER_WASTES, THE_END, THE_VOID;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
