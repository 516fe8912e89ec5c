/*
 * Stand-in for the server API's PlayerBucketEvent (org.bukkit.event.player.PlayerBucketEvent); not
 * part of the plug-in. Base of the bucket events: the block, the clicked block and face, the
 * bucket and the hand.
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player uses a bucket.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private final ItemStack itemStack;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /**
     * The player uses the bucket on the clicked block's face, changing the given block, holding
     * the item in the given hand.
     */
    protected PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
            Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
        this.itemStack = itemInHand;
        this.hand = hand;
    }

    /** The block that is filled or emptied. */
    public Block getBlock() {
        return block;
    }

    /** The block the player clicked. */
    public Block getBlockClicked() {
        return blockClicked;
    }

    /** The face of the clicked block. */
    public BlockFace getBlockFace() {
        return blockFace;
    }

    /** The bucket kind used. */
    public Material getBucket() {
        return bucket;
    }

    /** The item the player holds afterwards. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The hand holding the bucket. */
    public EquipmentSlot getHand() {
        return hand;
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
