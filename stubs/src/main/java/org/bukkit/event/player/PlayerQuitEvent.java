/*
 * Stand-in for the server API's PlayerQuitEvent (org.bukkit.event.player.PlayerQuitEvent); not
 * part of the plug-in. A player leaves the server.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player is leaving.
 */
public class PlayerQuitEvent extends PlayerEvent {

    private String quitMessage;

    /** The player leaves; the message is shown to everyone (null for none). */
    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    /** The message shown to everyone, or null. */
    public String getQuitMessage() {
        return quitMessage;
    }

    /** Changes the message shown to everyone (null for none). */
    public void setQuitMessage(String quitMessage) {
        this.quitMessage = quitMessage;
    }
}
