/*
 * Part of the stand-in server, not of the plug-in: the base of every entity
 * (org.bukkit.entity.Entity): id, location, removal, fire, fall distance, velocity and
 * persistent data. Non-player entities are listed by their world.
 */
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity of the stand-in server. */
public abstract class StandInEntity implements Entity {

    private final UUID id;
    private volatile Location location;
    private volatile boolean removed;
    private int fireTicks;
    private float fallDistance;
    private boolean invulnerable;
    private Vector velocity = new Vector(0, 0, 0);
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    /** An entity with an id at a location (whose world must be a StandInWorld). */
    protected StandInEntity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (removed) {
            return false;
        }
        moveTo(location);
        return true;
    }

    /**
     * Not in the real API: moves the entity without any event, moving it between the worlds'
     * lists (players are not listed) and loading the chunk it lands in.
     */
    public void moveTo(Location to) {
        World before = location.getWorld();
        location = to.clone();
        StandInWorld after = (StandInWorld) to.getWorld();
        after.loadChunk(to.getBlockX() >> 4, to.getBlockZ() >> 4, true);
        if (before != after && !(this instanceof StandInPlayer) && !removed) {
            ((StandInWorld) before).track(this, false);
            after.track(this, true);
        }
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead();
    }

    @Override
    public void remove() {
        removed = true;
        ((StandInWorld) getWorld()).track(this, false);
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    /** The ticks it keeps burning. */
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    /** The distance it has fallen. */
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    /** Whether it is immune to damage. */
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /** Its velocity. */
    public Vector getVelocity() {
        return velocity;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** One server tick (nothing for a plain entity). */
    void tick() {
    }

    // An entity is a command sender without permissions that shows no messages.

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getName() {
        return getClass().getSimpleName().replace("StandIn", "");
    }

    @Override
    public boolean hasPermission(String name) {
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean op) {
    }

    @Override
    public String toString() {
        return getName() + "{" + id + "}";
    }
}
