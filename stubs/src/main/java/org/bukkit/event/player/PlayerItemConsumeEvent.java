/*
 * Stand-in for the server API's PlayerItemConsumeEvent
 * (org.bukkit.event.player.PlayerItemConsumeEvent); not part of the plug-in. A player eats or
 * drinks an item.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player is about to finish eating or drinking an item.
 */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {

    private ItemStack item;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /** The player consumes the item held in the given hand. */
    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
        this.hand = hand;
    }

    /** A copy of the consumed item. */
    public ItemStack getItem() {
        return item.clone();
    }

    /** Changes the item that is consumed. */
    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** The hand holding the item. */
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
