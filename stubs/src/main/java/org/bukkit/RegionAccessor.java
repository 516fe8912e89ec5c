/*
 * Stand-in for the server API (org.bukkit.RegionAccessor), not part of the plug-in: block and
 * biome access by coordinates.
 */
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/** Reads and writes blocks and biomes by coordinates. */
public interface RegionAccessor {

    /** The biome at a position. */
    Biome getBiome(int x, int y, int z);

    /** Sets the biome at a position (the 4x4x4 cell holding it). */
    void setBiome(int x, int y, int z, Biome biome);

    /** The block type at a position. */
    Material getType(int x, int y, int z);

    /** The block data at a position. */
    BlockData getBlockData(int x, int y, int z);
}
