/*
 * Part of the host stand-in, not of the plug-in: an open inventory window. Raw slots count the
 * top inventory first, then the player's inventory as the game shows it: main inventory (player
 * slots 9-35), then the hotbar (0-8). A window whose top is the player's own crafting grid also
 * shows the armour (raw 5-8, helmet first) and the off hand (raw 45). Raw slot -999 is outside
 * the window.
 */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An inventory window kept in memory.
 */
public final class StandInInventoryView implements InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private String title;

    /** A window showing the top inventory above the bottom one, to the player, with a title. */
    public StandInInventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) {
            return null;
        }
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            throw new IllegalArgumentException("Slot " + rawSlot + " is outside the window");
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize || !(bottom instanceof PlayerInventory)) {
            return rawSlot < topSize ? rawSlot : rawSlot - topSize;
        }
        if (ownWindow()) {
            if (rawSlot < 9) {
                // Armour, shown helmet first: raw 5 is slot 39, raw 8 is slot 36.
                return StandInPlayerInventory.HELMET - (rawSlot - topSize);
            }
            if (rawSlot == 45) {
                return StandInPlayerInventory.OFF_HAND;
            }
            return rawSlot < 36 ? rawSlot : rawSlot - 36;
        }
        int slot = rawSlot - topSize;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot < 0 || slot >= countSlots()) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (ownWindow()) {
            if (slot == 0) {
                return InventoryType.SlotType.RESULT;
            }
            if (slot < 5) {
                return InventoryType.SlotType.CRAFTING;
            }
            if (slot < 9) {
                return InventoryType.SlotType.ARMOR;
            }
        }
        if (slot >= top.getSize() && bottom instanceof PlayerInventory) {
            int own = convertSlot(slot);
            if (own < 9) {
                return InventoryType.SlotType.QUICKBAR;
            }
        }
        return InventoryType.SlotType.CONTAINER;
    }

    @Override
    public int countSlots() {
        if (!(bottom instanceof PlayerInventory)) {
            return top.getSize() + bottom.getSize();
        }
        return ownWindow() ? 46 : top.getSize() + 36;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /** Whether this is the player's own inventory window (top: the 2x2 crafting grid). */
    private boolean ownWindow() {
        return top.getType() == InventoryType.CRAFTING && bottom instanceof PlayerInventory;
    }
}
