/*
 * Stand-in for the server API (org.bukkit.block.BlockState), not part of the plug-in: a snapshot
 * of a block taken when it was asked for.
 */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block's type and data at the time of the snapshot. */
public interface BlockState {

    /** The live block at the snapshot's position. */
    Block getBlock();

    /** The world. */
    World getWorld();

    /** The x coordinate. */
    int getX();

    /** The y coordinate. */
    int getY();

    /** The z coordinate. */
    int getZ();

    /** The type when the snapshot was taken. */
    Material getType();

    /** The data when the snapshot was taken. */
    BlockData getBlockData();
}
