/*
 * Stand-in for the server API (org.bukkit.block.Block), not part of the plug-in: a live handle
 * on one block position of a world.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position; reads and writes go to the world. */
public interface Block {

    /** The world. */
    World getWorld();

    /** The x coordinate. */
    int getX();

    /** The y coordinate. */
    int getY();

    /** The z coordinate. */
    int getZ();

    /** The location of the block's lower corner. */
    Location getLocation();

    /** The block's type. */
    Material getType();

    /** The block's data. */
    BlockData getBlockData();

    /** Replaces the block's data; physics is not simulated either way. */
    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of the block's state (a Container for blocks with an inventory). */
    BlockState getState();

    /** The neighbour in a direction. */
    Block getRelative(BlockFace face);
}
