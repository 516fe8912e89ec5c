/*
 * Part of the stand-in server, not of the plug-in: a BlockState (org.bukkit.block.BlockState),
 * a snapshot of a block's data; blocks with an inventory give a Container whose inventory is
 * the block's live one.
 */
package standin;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/** A block snapshot. */
public class StandInBlockState implements BlockState {

    private final StandInBlock block;
    private final BlockData data;

    private StandInBlockState(StandInBlock block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    /** The snapshot of a block now (a Container when the block has an inventory). */
    public static BlockState of(StandInBlock block) {
        BlockData data = block.getBlockData();
        return StandInWorld.containerType(data.getMaterial()) != null
                ? new OfContainer(block, data) : new StandInBlockState(block, data);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data;
    }

    /** The state of a block with an inventory. */
    public static final class OfContainer extends StandInBlockState implements Container {

        OfContainer(StandInBlock block, BlockData data) {
            super(block, data);
        }

        /** The block's live inventory (null once the block no longer has one). */
        @Override
        public Inventory getInventory() {
            return ((StandInWorld) getWorld()).inventory(getX(), getY(), getZ());
        }
    }
}
