/*
 * Stand-in for the server API's PotionEffectType (org.bukkit.potion.PotionEffectType); not part
 * of the plug-in. The common effect kinds as constants with their key, found again by key.
 */
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * A kind of potion effect.
 */
public abstract class PotionEffectType implements Keyed {

    /** Every kind by key, filled by the constructor; declared before the constants. */
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    /** Speed. */
    public static final PotionEffectType SPEED = new PotionEffectType("speed") { };
    /** Slowness. */
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness") { };
    /** Haste. */
    public static final PotionEffectType HASTE = new PotionEffectType("haste") { };
    /** Strength. */
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength") { };
    /** Instant Health. */
    public static final PotionEffectType INSTANT_HEALTH =
            new PotionEffectType("instant_health") { };
    /** Instant Damage. */
    public static final PotionEffectType INSTANT_DAMAGE =
            new PotionEffectType("instant_damage") { };
    /** Jump Boost. */
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost") { };
    /** Regeneration. */
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration") { };
    /** Resistance. */
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance") { };
    /** Fire Resistance. */
    public static final PotionEffectType FIRE_RESISTANCE =
            new PotionEffectType("fire_resistance") { };
    /** Invisibility. */
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility") { };
    /** Blindness. */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness") { };
    /** Weakness. */
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness") { };
    /** Poison. */
    public static final PotionEffectType POISON = new PotionEffectType("poison") { };
    /** Wither. */
    public static final PotionEffectType WITHER = new PotionEffectType("wither") { };
    /** Absorption. */
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption") { };
    /** Saturation. */
    public static final PotionEffectType SATURATION = new PotionEffectType("saturation") { };
    /** Glowing. */
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing") { };
    /** Slow Falling. */
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling") { };

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
        BY_KEY.put(this.key, this);
    }

    /** The kind's key, e.g. {@code minecraft:speed}. */
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The kind with the key, or null. */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
