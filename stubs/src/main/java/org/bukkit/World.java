/*
 * Stand-in for the server API (org.bukkit.World), not part of the plug-in: a loaded world with
 * blocks, biomes, chunks, entities and spawn.
 */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** A loaded world. */
public interface World extends RegionAccessor, WorldInfo {

    /** The block at a position (loading its chunk). */
    Block getBlockAt(int x, int y, int z);

    /** Whether a chunk is loaded. */
    boolean isChunkLoaded(int x, int z);

    /** The chunk at chunk coordinates, loaded if needed. */
    Chunk getChunkAt(int x, int z);

    /** Loads a chunk; with generate false only a chunk that exists already is loaded. */
    boolean loadChunk(int x, int z, boolean generate);

    /** Keeps a chunk loaded for a plug-in; true when the ticket is new. */
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    /** Drops a plug-in's ticket on a chunk; true when there was one. */
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    /** Drops an item entity at a location. */
    Item dropItem(Location location, ItemStack item);

    /** Drops an item entity at a location as a broken block would. */
    Item dropItemNaturally(Location location, ItemStack item);

    /** The world's spawn. */
    Location getSpawnLocation();

    /** Moves the world's spawn. */
    boolean setSpawnLocation(int x, int y, int z);

    /** Whether hostile and peaceful mobs may spawn. */
    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);

    /** Sets a game rule. */
    <T> boolean setGameRule(GameRule<T> rule, T value);

    /** The kind of dimension. */
    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
