/*
 * Stand-in for the server API (org.bukkit.entity.LivingEntity), not part of the plug-in: a
 * living entity with potion effects.
 */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity. */
public interface LivingEntity extends Damageable, ProjectileSource {

    /** Adds an effect, replacing one of the same type. */
    boolean addPotionEffect(PotionEffect effect);

    /** The effects it has now. */
    Collection<PotionEffect> getActivePotionEffects();

    /** Removes the effect of a type. */
    void removePotionEffect(PotionEffectType type);

    /** Whether it is gliding with elytra. */
    boolean isGliding();

    /** Starts or stops gliding. */
    void setGliding(boolean gliding);
}
