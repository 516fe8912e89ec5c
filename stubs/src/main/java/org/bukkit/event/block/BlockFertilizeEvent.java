/*
 * Stand-in for the server API's BlockFertilizeEvent (org.bukkit.event.block.BlockFertilizeEvent);
 * not part of the plug-in. Bone meal makes a block grow.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A block is fertilised with bone meal.
 */
public class BlockFertilizeEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /** The block is fertilised by the player (may be null) and changes the given blocks. */
    public BlockFertilizeEvent(Block theBlock, Player player, List<BlockState> blocks) {
        super(theBlock);
        this.player = player;
        this.blocks = blocks;
    }

    /** The player who fertilised, or null (a dispenser). */
    public Player getPlayer() {
        return player;
    }

    /** The blocks that will change. */
    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
