/*
 * Stand-in for the server API's BlockPlaceEvent (org.bukkit.event.block.BlockPlaceEvent); not part
 * of the plug-in. A player places a block; BlockMultiPlaceEvent is its sub-class.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player is about to place a block.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final BlockState replacedBlockState;
    private final Block placedAgainst;
    private final ItemStack itemInHand;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean canBuild;
    private boolean cancelled;

    /**
     * The player places a block, replacing the given state, against a block, with the item in
     * the given hand.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst,
            ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.placedAgainst = placedAgainst;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    /** The player placing the block. */
    public Player getPlayer() {
        return player;
    }

    /** The placed block. */
    public Block getBlockPlaced() {
        return getBlock();
    }

    /** The state of the block before it was replaced. */
    public BlockState getBlockReplacedState() {
        return replacedBlockState;
    }

    /** The block placed against. */
    public Block getBlockAgainst() {
        return placedAgainst;
    }

    /** The item in the placing hand. */
    public ItemStack getItemInHand() {
        return itemInHand;
    }

    /** The placing hand. */
    public EquipmentSlot getHand() {
        return hand;
    }

    /** Whether the server lets the player build here (spawn protection and the like). */
    public boolean canBuild() {
        return canBuild;
    }

    /** Overrides whether the player may build here. */
    public void setBuild(boolean canBuild) {
        this.canBuild = canBuild;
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
