/*
 * Stand-in for the server API's PlayerBucketEmptyEvent
 * (org.bukkit.event.player.PlayerBucketEmptyEvent); not part of the plug-in. A player empties a
 * bucket (places water, lava, powder snow ...).
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player is about to empty a bucket.
 */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    /**
     * The player uses the bucket on the clicked block's face, changing the given block, holding
     * the item in the given hand.
     */
    public PlayerBucketEmptyEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
            Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(who, block, blockClicked, blockFace, bucket, itemInHand, hand);
    }
}
