/*
 * Part of the host stand-in, not of the plug-in: a player's inventory. 41 slots: 0-35 storage
 * (0-8 the hotbar), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 the off hand, and the
 * selected hotbar slot. addItem, first and firstEmpty look at the storage slots only.
 */
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory kept in memory.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    /** Number of storage slots (hotbar and main inventory). */
    public static final int STORAGE = 36;
    /** Slot of the boots; leggings, chestplate and helmet follow. */
    public static final int BOOTS = 36;
    /** Slot of the leggings. */
    public static final int LEGGINGS = 37;
    /** Slot of the chestplate. */
    public static final int CHESTPLATE = 38;
    /** Slot of the helmet. */
    public static final int HELMET = 39;
    /** Slot of the off hand. */
    public static final int OFF_HAND = 40;

    private int heldSlot;

    /** The empty inventory of the player. */
    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, InventoryType.PLAYER.getDefaultTitle());
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {
            getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)
        };
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) {
            throw new IllegalArgumentException("Invalid armor array length: " + items.length);
        }
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(getItem(index(slot)));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    /** The slot number of a hand or armour slot. */
    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            default -> throw new IllegalArgumentException("Not a player slot: " + slot);
        };
    }

    /** The stack, or an air stack for an empty slot. */
    private static ItemStack orAir(ItemStack stack) {
        return stack == null ? new ItemStack(Material.AIR, 0) : stack;
    }
}
