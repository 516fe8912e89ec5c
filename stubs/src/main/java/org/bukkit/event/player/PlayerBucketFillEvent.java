/*
 * Stand-in for the server API's PlayerBucketFillEvent
 * (org.bukkit.event.player.PlayerBucketFillEvent); not part of the plug-in. A player fills a
 * bucket (takes water, lava, milk ...).
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player is about to fill a bucket.
 */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    /**
     * The player uses the bucket on the clicked block's face, changing the given block, holding
     * the item in the given hand.
     */
    public PlayerBucketFillEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
            Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(who, block, blockClicked, blockFace, bucket, itemInHand, hand);
    }
}
