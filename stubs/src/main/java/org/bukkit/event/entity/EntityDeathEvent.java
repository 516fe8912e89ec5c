/*
 * Stand-in for the server API's EntityDeathEvent (org.bukkit.event.entity.EntityDeathEvent); not
 * part of the plug-in. A living entity dies; its drops and dropped experience can be edited.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * A living entity dies.
 */
public class EntityDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;
    private int droppedExp;

    /** The entity dies and drops the given items and experience. */
    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops, int droppedExp) {
        super(what);
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    /** The dying entity. */
    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** The items that will drop; the list can be edited. */
    public List<ItemStack> getDrops() {
        return drops;
    }

    /** The experience that will drop. */
    public int getDroppedExp() {
        return droppedExp;
    }

    /** Changes the experience that will drop. */
    public void setDroppedExp(int exp) {
        this.droppedExp = exp;
    }
}
