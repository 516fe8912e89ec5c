/*
 * Stand-in for the server API's ItemStack (org.bukkit.inventory.ItemStack); not part of the
 * plug-in. A kind, an amount and an item meta (name, lore, enchantments, flags, persistent data).
 * getItemMeta hands out a copy that only setItemMeta writes back; equality is by kind, amount and
 * meta. serialize/deserialize give the plain map the object streams of org.bukkit.util.io carry.
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/**
 * A stack of items.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    /** Null while the stack has no meta worth keeping. */
    private StandInItemMeta meta;

    /** One item of the kind. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** The given number of items of the kind. */
    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    /** A copy of another stack, meta included. */
    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    /** The kind. */
    public Material getType() {
        return type;
    }

    /** Changes the kind; the meta stays. */
    public void setType(Material type) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
    }

    /** The number of items. */
    public int getAmount() {
        return amount;
    }

    /** Changes the number of items. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** How many items of this kind fit in one stack. */
    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Whether the stack has a meta that is not empty. */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (an empty one if none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    /**
     * Stores a copy of the meta (null removes it).
     *
     * @return false for air, which takes no meta
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        if (!(itemMeta instanceof StandInItemMeta own)) {
            throw new IllegalArgumentException("Unknown item meta: " + itemMeta.getClass());
        }
        meta = own.isEmpty() ? null : own.clone();
        return true;
    }

    /** Whether the stack carries the enchantment. */
    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    /** The level of the enchantment, 0 if it is missing. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Adds the enchantment at any level, whether or not it fits the item. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        StandInItemMeta changed = meta == null ? new StandInItemMeta() : meta;
        changed.addEnchant(enchantment, level, true);
        meta = changed;
    }

    /** Whether the other stack is of the same kind and meta; the amount does not matter. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && Objects.equals(meta, stack.meta);
    }

    /** Same kind, amount and meta. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = type.hashCode();
        hash = hash * 31 + amount;
        return hash * 31 + (meta == null ? 0 : meta.hashCode());
    }

    /** A copy, meta included. */
    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The stack as a plain map: {@code type}, {@code amount} and, if set, {@code meta}. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    /**
     * A stack from the map {@link #serialize} gives.
     *
     * @throws IllegalArgumentException if the map names no known kind
     */
    public static ItemStack deserialize(Map<String, Object> args) {
        Object typeName = args.get("type");
        Material type = typeName == null ? null : Material.matchMaterial(typeName.toString());
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + typeName);
        }
        Object amount = args.get("amount");
        ItemStack stack = new ItemStack(type, amount instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof Map<?, ?> meta) {
            stack.setItemMeta(StandInItemMeta.deserialize(meta));
        }
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount
                + (meta == null ? "" : ", " + meta) + "}";
    }
}
