/*
 * Stand-in for the server API's PlayerEvent (org.bukkit.event.player.PlayerEvent); not part of the
 * plug-in. Base of the events about one player.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * An event about one player.
 */
public abstract class PlayerEvent extends Event {

    /** The player the event is about. */
    protected Player player;

    /** An event about the given player. */
    protected PlayerEvent(Player who) {
        this.player = who;
    }

    /** The player the event is about. */
    public final Player getPlayer() {
        return player;
    }
}
