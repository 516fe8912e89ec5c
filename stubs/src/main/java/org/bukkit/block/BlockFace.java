/*
 * Stand-in for the server API (org.bukkit.block.BlockFace), not part of the plug-in: the
 * directions from a block to its neighbours.
 */
package org.bukkit.block;

/** A direction, as a step in block coordinates. */
public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0),
    NORTH_EAST(1, 0, -1), NORTH_WEST(-1, 0, -1), SOUTH_EAST(1, 0, 1), SOUTH_WEST(-1, 0, 1),
    SELF(0, 0, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    /** The x step. */
    public int getModX() {
        return modX;
    }

    /** The y step. */
    public int getModY() {
        return modY;
    }

    /** The z step. */
    public int getModZ() {
        return modZ;
    }
}
