/*
 * Stand-in for the server API's PlayerMoveEvent (org.bukkit.event.player.PlayerMoveEvent); not
 * part of the plug-in. A player moves; the target can be changed or the move stopped. Teleports
 * are a sub-class.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A player is about to move.
 */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private Location from;
    private Location to;
    private boolean cancelled;

    /** The player moves from one location to another. */
    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    /** Where the player comes from. */
    public Location getFrom() {
        return from;
    }

    /** Changes where the player counts as coming from. */
    public void setFrom(Location from) {
        this.from = from;
    }

    /** Where the player goes. */
    public Location getTo() {
        return to;
    }

    /** Changes where the player goes. */
    public void setTo(Location to) {
        this.to = to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
