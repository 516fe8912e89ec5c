/*
 * Stand-in for the server API (org.bukkit.entity.Entity), not part of the plug-in: anything that
 * exists in a world apart from blocks. Implemented by standin.StandInEntity.
 */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/** An entity in a world. */
public interface Entity extends CommandSender, PersistentDataHolder {

    /** The entity's unique id. */
    UUID getUniqueId();

    /** The world it is in. */
    World getWorld();

    /** A copy of its location. */
    Location getLocation();

    /** Moves it (cause PLUGIN); false when the move was refused. */
    boolean teleport(Location location);

    /** Moves it for a cause; false when the move was refused. */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    /** Whether it is dead (or removed). */
    boolean isDead();

    /** Whether it is alive and still in its world. */
    boolean isValid();

    /** Removes it from its world. */
    void remove();

    /** Sets how many ticks it keeps burning. */
    void setFireTicks(int ticks);

    /** Sets the distance it has fallen. */
    void setFallDistance(float distance);

    /** Makes it immune to damage or not. */
    void setInvulnerable(boolean flag);

    /** Sets its velocity. */
    void setVelocity(Vector velocity);
}
