/*
 * Stand-in for the server API's Enchantment (org.bukkit.enchantments.Enchantment); not part of
 * the plug-in. The common enchantments as constants with their key and maximum level, found
 * again by key.
 */
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * An enchantment.
 */
public abstract class Enchantment implements Keyed {

    /** Every enchantment by key, filled by the constructor; declared before the constants. */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    /** Protection. */
    public static final Enchantment PROTECTION = new Enchantment("protection", 4) { };
    /** Fire Protection. */
    public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection", 4) { };
    /** Feather Falling. */
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4) { };
    /** Blast Protection. */
    public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection", 4) { };
    /** Projectile Protection. */
    public static final Enchantment PROJECTILE_PROTECTION =
            new Enchantment("projectile_protection", 4) { };
    /** Thorns. */
    public static final Enchantment THORNS = new Enchantment("thorns", 3) { };
    /** Sharpness. */
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5) { };
    /** Knockback. */
    public static final Enchantment KNOCKBACK = new Enchantment("knockback", 2) { };
    /** Fire Aspect. */
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", 2) { };
    /** Efficiency. */
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5) { };
    /** Unbreaking. */
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3) { };
    /** Power. */
    public static final Enchantment POWER = new Enchantment("power", 5) { };
    /** Punch. */
    public static final Enchantment PUNCH = new Enchantment("punch", 2) { };
    /** Flame. */
    public static final Enchantment FLAME = new Enchantment("flame", 1) { };
    /** Infinity. */
    public static final Enchantment INFINITY = new Enchantment("infinity", 1) { };
    /** Mending. */
    public static final Enchantment MENDING = new Enchantment("mending", 1) { };
    /** Curse of Binding. */
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", 1) { };
    /** Curse of Vanishing: the item disappears when its holder dies. */
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse", 1) { };

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        BY_KEY.put(this.key, this);
    }

    /** The enchantment's key, e.g. {@code minecraft:sharpness}. */
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The highest level an enchanting table or anvil gives. */
    public int getMaxLevel() {
        return maxLevel;
    }

    /** The enchantment with the key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
