/*
 * Stand-in for the server API's PlayerDeathEvent (org.bukkit.event.entity.PlayerDeathEvent); not
 * part of the plug-in. A player dies; whether the inventory and level are kept, the new level and
 * experience, and the death message can be set.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player dies.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    private String deathMessage;
    private int newExp;
    private int newTotalExp;
    private int newLevel;
    private boolean keepLevel;
    private boolean keepInventory;

    /** The player dies with the given drops, experience and death message. */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp,
            String deathMessage) {
        this(player, drops, droppedExp, 0, 0, 0, deathMessage);
    }

    /**
     * The player dies with the given drops, experience and death message, and comes back with
     * the given experience progress, total and level.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, int newExp,
            int newTotalExp, int newLevel, String deathMessage) {
        super(player, drops, droppedExp);
        this.newExp = newExp;
        this.newTotalExp = newTotalExp;
        this.newLevel = newLevel;
        this.deathMessage = deathMessage;
    }

    /** The dying player. */
    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    /** The message shown to everyone, or null for none. */
    public String getDeathMessage() {
        return deathMessage;
    }

    /** Changes the message shown to everyone (null for none). */
    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    /** Whether the player keeps the inventory (then nothing of it drops). */
    public boolean getKeepInventory() {
        return keepInventory;
    }

    /** Sets whether the player keeps the inventory. */
    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    /** Whether the player keeps level and experience (then the new values are ignored). */
    public boolean getKeepLevel() {
        return keepLevel;
    }

    /** Sets whether the player keeps level and experience. */
    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    /** The experience progress the player respawns with. */
    public int getNewExp() {
        return newExp;
    }

    /** Sets the experience progress the player respawns with. */
    public void setNewExp(int exp) {
        this.newExp = exp;
    }

    /** The total experience the player respawns with. */
    public int getNewTotalExp() {
        return newTotalExp;
    }

    /** Sets the total experience the player respawns with. */
    public void setNewTotalExp(int totalExp) {
        this.newTotalExp = totalExp;
    }

    /** The level the player respawns with. */
    public int getNewLevel() {
        return newLevel;
    }

    /** Sets the level the player respawns with. */
    public void setNewLevel(int level) {
        this.newLevel = level;
    }
}
