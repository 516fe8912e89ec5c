/*
 * Stand-in for the server API (org.bukkit.Location), not part of the plug-in: a position with
 * direction in a world.
 */
package org.bukkit;

import java.util.Objects;

/** A mutable position (x, y, z, yaw, pitch) in a world; the world may be null. */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    /** A position looking straight ahead. */
    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    /** A position with yaw and pitch. */
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The world, or null. */
    public World getWorld() {
        return world;
    }

    /** The x coordinate. */
    public double getX() {
        return x;
    }

    /** The y coordinate. */
    public double getY() {
        return y;
    }

    /** The z coordinate. */
    public double getZ() {
        return z;
    }

    /** The block x coordinate (floored). */
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    /** The block y coordinate (floored). */
    public int getBlockY() {
        return (int) Math.floor(y);
    }

    /** The block z coordinate (floored). */
    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** The yaw in degrees. */
    public float getYaw() {
        return yaw;
    }

    /** Sets the yaw in degrees. */
    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    /** The pitch in degrees. */
    public float getPitch() {
        return pitch;
    }

    /** Sets the pitch in degrees. */
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /** The squared distance to another location in the same world. */
    public double distanceSquared(Location other) {
        if (other == null || other.world == null || world == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between locations in different worlds");
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(world, l.world)
                && Double.compare(x, l.x) == 0 && Double.compare(y, l.y) == 0 && Double.compare(z, l.z) == 0
                && Float.compare(yaw, l.yaw) == 0 && Float.compare(pitch, l.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName())
                + ",x=" + x + ",y=" + y + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
