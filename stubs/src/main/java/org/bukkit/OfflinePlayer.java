/*
 * Stand-in for the server API (org.bukkit.OfflinePlayer), not part of the plug-in: a player who
 * may or may not be online.
 */
package org.bukkit;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.permissions.ServerOperator;

/** A player known to the server, online or not. */
public interface OfflinePlayer extends ServerOperator, AnimalTamer {

    /** Whether the player is online now. */
    boolean isOnline();
}
