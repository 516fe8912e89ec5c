/*
 * Stand-in for the server API (org.bukkit.Registry), not part of the plug-in: key look-up of
 * registered values; only the biome registry is called.
 */
package org.bukkit;

import org.bukkit.block.Biome;

/** Values of one kind looked up by key. */
public interface Registry<T extends Keyed> {

    /** Every biome of the stand-in, by its {@code minecraft:} key. */
    Registry<Biome> BIOME = key -> {
        for (Biome biome : Biome.values()) {
            if (biome.getKey().equals(key)) {
                return biome;
            }
        }
        return null;
    };

    /** The value with this key, or null when there is none. */
    T get(NamespacedKey key);
}
