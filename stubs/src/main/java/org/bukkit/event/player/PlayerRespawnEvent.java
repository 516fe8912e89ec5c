/*
 * Stand-in for the server API's PlayerRespawnEvent (org.bukkit.event.player.PlayerRespawnEvent);
 * not part of the plug-in. A player respawns; the respawn location can be changed.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A player is respawning.
 */
public class PlayerRespawnEvent extends PlayerEvent {

    private Location respawnLocation;
    private final boolean isBedSpawn;

    /** The player respawns at the location, at a bed or not. */
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
        this.isBedSpawn = isBedSpawn;
    }

    /** Where the player respawns. */
    public Location getRespawnLocation() {
        return respawnLocation;
    }

    /** Changes where the player respawns. */
    public void setRespawnLocation(Location respawnLocation) {
        if (respawnLocation == null || respawnLocation.getWorld() == null) {
            throw new IllegalArgumentException("Respawn location and its world must not be null");
        }
        this.respawnLocation = respawnLocation;
    }

    /** Whether the player respawns at a bed. */
    public boolean isBedSpawn() {
        return isBedSpawn;
    }
}
