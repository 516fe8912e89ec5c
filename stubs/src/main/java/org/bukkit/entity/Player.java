/*
 * Stand-in for the server API (org.bukkit.entity.Player), not part of the plug-in: an online
 * player. Implemented by standin.StandInPlayer.
 */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {

    /** Runs a command line (without the slash) as this player. */
    boolean performCommand(String command);

    /** Shows a title and subtitle (times in ticks). */
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Plays a sound from an entity to this player. */
    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);

    /** Whether this player can see another. */
    boolean canSee(Player player);

    /** Re-sends the inventory to the client. */
    void updateInventory();

    /** Writes the player's data to storage. */
    void saveData();

    /** The experience level. */
    int getLevel();

    /** Sets the experience level. */
    void setLevel(int level);

    /** The progress to the next level, 0 to 1. */
    float getExp();

    /** Sets the progress to the next level. */
    void setExp(float exp);

    /** The chat component side of the player. */
    Spigot spigot();

    /** Chat component messages (BungeeCord chat). */
    class Spigot {

        /** Sends chat components as one chat line. */
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /** Sends chat components to a chat position (chat, system or action bar). */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
