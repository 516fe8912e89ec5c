/*
 * Stand-in for the server API's PlayerCommandPreprocessEvent
 * (org.bukkit.event.player.PlayerCommandPreprocessEvent); not part of the plug-in. A player sends
 * a command, before it is run; the text can be changed or the command stopped.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A player is about to run a command.
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private String message;
    private boolean cancelled;

    /** The player sends the command line, starting with a slash. */
    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The command line, starting with a slash. */
    public String getMessage() {
        return message;
    }

    /** Changes the command line that will run. */
    public void setMessage(String command) {
        this.message = command;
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
