/*
 * Part of the host stand-in, not of the plug-in: the inventory of chests, menus and other
 * containers. A slot array; setItem stores a copy, getItem hands out the stored stack itself (so
 * changing it changes the slot, as on the server), and a stack of air or of no items reads as an
 * empty slot. addItem and removeItem follow the server's rules and report what is left over by
 * argument index.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory kept in memory.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] slots;
    private final String title;

    /** A chest-type inventory of the given size, owner (may be null) and window title. */
    public StandInInventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    /** An inventory of the given type with its usual size and title. */
    public StandInInventory(InventoryHolder holder, InventoryType type) {
        this(holder, type, type.getDefaultSize(), type.getDefaultTitle());
    }

    /** An inventory of the given type, size, owner (may be null) and window title. */
    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative inventory size: " + size);
        }
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    /** The title of a window showing this inventory. */
    public String getTitle() {
        return title;
    }

    /** The number of slots that hold ordinary items, counted from slot 0. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && empty(stack)) {
            // Emptied through the handed-out stack: the slot is empty now.
            slots[index] = null;
            return null;
        }
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            if (empty(item)) {
                continue;
            }
            int max = Math.max(1, item.getMaxStackSize());
            int toAdd = item.getAmount();
            while (toAdd > 0) {
                int partial = firstPartial(item, max);
                if (partial >= 0) {
                    ItemStack held = slots[partial];
                    int moved = Math.min(toAdd, max - held.getAmount());
                    held.setAmount(held.getAmount() + moved);
                    toAdd -= moved;
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(toAdd);
                    leftover.put(i, rest);
                    break;
                }
                ItemStack put = item.clone();
                put.setAmount(Math.min(toAdd, max));
                slots[free] = put;
                toAdd -= put.getAmount();
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            int toDelete = item.getAmount();
            while (toDelete > 0) {
                int slot = firstSimilar(item);
                if (slot < 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(toDelete);
                    leftover.put(i, rest);
                    break;
                }
                ItemStack held = slots[slot];
                if (held.getAmount() <= toDelete) {
                    toDelete -= held.getAmount();
                    slots[slot] = null;
                } else {
                    held.setAmount(held.getAmount() - toDelete);
                    toDelete = 0;
                }
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = getItem(i);
        }
        return copy;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length
                    + "); expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public boolean contains(ItemStack item) {
        return item != null && first(item) >= 0;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getType() == material) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int first(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            if (view != null && view.getTopInventory() == this) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The first storage slot with a similar stack that is not full yet, or -1. */
    private int firstPartial(ItemStack item, int max) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first storage slot with a similar stack, or -1. */
    private int firstSimilar(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the stack stands for an empty slot. */
    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    @Override
    public String toString() {
        return type + "[" + title + ", " + slots.length + " slots]";
    }
}
