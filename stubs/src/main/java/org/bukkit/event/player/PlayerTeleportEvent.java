/*
 * Stand-in for the server API's PlayerTeleportEvent (org.bukkit.event.player.PlayerTeleportEvent);
 * not part of the plug-in. A player is teleported, with the cause; portals are a sub-class.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A player is about to be teleported.
 */
public class PlayerTeleportEvent extends PlayerMoveEvent {

    /** Why a player is teleported. */
    public enum TeleportCause {
        /** A thrown ender pearl. */
        ENDER_PEARL,
        /** A command. */
        COMMAND,
        /** A plug-in. */
        PLUGIN,
        /** A nether portal. */
        NETHER_PORTAL,
        /** An end portal. */
        END_PORTAL,
        /** A spectator entering an entity's view. */
        SPECTATE,
        /** An end gateway. */
        END_GATEWAY,
        /** Eating a chorus fruit. */
        CHORUS_FRUIT,
        /** Leaving a vehicle. */
        DISMOUNT,
        /** Leaving a bed. */
        EXIT_BED,
        /** Anything else. */
        UNKNOWN
    }

    private final TeleportCause cause;

    /** The player is teleported for an unknown cause. */
    public PlayerTeleportEvent(Player player, Location from, Location to) {
        this(player, from, to, TeleportCause.UNKNOWN);
    }

    /** The player is teleported for the given cause. */
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    /** Why the player is teleported. */
    public TeleportCause getCause() {
        return cause;
    }
}
