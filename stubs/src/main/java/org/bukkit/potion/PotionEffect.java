/*
 * Stand-in for the server API's PotionEffect (org.bukkit.potion.PotionEffect); not part of the
 * plug-in. An effect kind with a duration in ticks and an amplifier (0 = level I).
 */
package org.bukkit.potion;

import java.util.Objects;

/**
 * A potion effect on an entity.
 */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /** The effect kind for the given ticks at the given amplifier (0 = level I). */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        if (type == null) {
            throw new IllegalArgumentException("effect type cannot be null");
        }
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    /** The effect kind. */
    public PotionEffectType getType() {
        return type;
    }

    /** The remaining duration in ticks. */
    public int getDuration() {
        return duration;
    }

    /** The amplifier, 0 for level I. */
    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect e && type == e.type && duration == e.duration
                && amplifier == e.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + ":" + duration + "t-x" + amplifier;
    }
}
