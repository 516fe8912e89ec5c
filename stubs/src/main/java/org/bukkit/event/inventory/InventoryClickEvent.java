/*
 * Stand-in for the server API's InventoryClickEvent
 * (org.bukkit.event.inventory.InventoryClickEvent); not part of the plug-in. A player clicks in an
 * inventory window (or outside it: raw slot -999).
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicked in an inventory window.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    /**
     * A click of the given kind on the raw slot of the window (numbered over the top inventory,
     * then the bottom one; -999 is outside the window).
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot,
            ClickType click, InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
    }

    /** The player who clicked. */
    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }

    /** The clicked inventory, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }

    /** The slot number in the window as a whole. */
    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot number within the clicked inventory. */
    public int getSlot() {
        return transaction.convertSlot(rawSlot);
    }

    /** What kind of slot was clicked. */
    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    /** The stack in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        if (slotType == InventoryType.SlotType.OUTSIDE) {
            return null;
        }
        return transaction.getItem(rawSlot);
    }

    /** Puts a stack into the clicked slot. */
    public void setCurrentItem(ItemStack stack) {
        if (slotType != InventoryType.SlotType.OUTSIDE) {
            transaction.setItem(rawSlot, stack);
        }
    }

    /** How the player clicked. */
    public ClickType getClick() {
        return click;
    }

    /** Whether it was a left click. */
    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    /** Whether it was a right click. */
    public boolean isRightClick() {
        return click.isRightClick();
    }

    /** Whether shift was held. */
    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** What the click would do. */
    public InventoryAction getAction() {
        return action;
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
