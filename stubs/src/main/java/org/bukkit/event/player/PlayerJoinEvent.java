/*
 * Stand-in for the server API's PlayerJoinEvent (org.bukkit.event.player.PlayerJoinEvent); not
 * part of the plug-in. A player joins the server.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player has joined.
 */
public class PlayerJoinEvent extends PlayerEvent {

    private String joinMessage;

    /** The player joins; the message is shown to everyone (null for none). */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    /** The message shown to everyone, or null. */
    public String getJoinMessage() {
        return joinMessage;
    }

    /** Changes the message shown to everyone (null for none). */
    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage;
    }
}
