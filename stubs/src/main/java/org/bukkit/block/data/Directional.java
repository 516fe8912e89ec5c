/*
 * Stand-in for the server API (org.bukkit.block.data.Directional), not part of the plug-in:
 * block data with a facing property.
 */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data that faces a direction. */
public interface Directional extends BlockData {

    /** The direction the block faces. */
    BlockFace getFacing();
}
