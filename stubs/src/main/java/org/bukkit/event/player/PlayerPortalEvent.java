/*
 * Stand-in for the server API's PlayerPortalEvent (org.bukkit.event.player.PlayerPortalEvent); not
 * part of the plug-in. A player goes through a portal.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A player is about to go through a portal.
 */
public class PlayerPortalEvent extends PlayerTeleportEvent {

    /** The player goes through a portal of the given cause. */
    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to, cause);
    }
}
