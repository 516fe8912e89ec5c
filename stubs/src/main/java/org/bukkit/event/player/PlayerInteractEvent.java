/*
 * Stand-in for the server API's PlayerInteractEvent (org.bukkit.event.player.PlayerInteractEvent);
 * not part of the plug-in. A player clicks with a hand, on a block or into the air.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicks with a hand.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /** The player clicks with the main hand. */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock,
            BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    /** The player clicks with the given hand, holding the item, on a block (or null). */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock,
            BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
    }

    /** What kind of click it is. */
    public Action getAction() {
        return action;
    }

    /** The item in the clicking hand, or null. */
    public ItemStack getItem() {
        return item;
    }

    /** The clicked block, or null for a click into the air. */
    public Block getClickedBlock() {
        return clickedBlock;
    }

    /** The clicked face of the block. */
    public BlockFace getBlockFace() {
        return blockFace;
    }

    /** The clicking hand. */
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
