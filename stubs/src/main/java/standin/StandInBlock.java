/*
 * Part of the stand-in server, not of the plug-in: a Block (org.bukkit.block.Block), a live
 * handle on one position of a StandInWorld; equal when world and position are.
 */
package standin;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** One block position of a world. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    /** The block at a position of a world. */
    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    /** Not in the real API's Block as called: sets the type with its default data. */
    public void setType(Material type) {
        world.setBlockData(x, y, z, StandInBlockData.of(type, java.util.Map.of()));
    }

    @Override
    public BlockState getState() {
        return StandInBlockState.of(this);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "=" + getBlockData() + "}";
    }
}
