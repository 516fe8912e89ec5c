/*
 * Stand-in for the server API (org.bukkit.util.Vector), not part of the plug-in: a 3D vector.
 */
package org.bukkit.util;

/** A 3D vector. */
public class Vector {

    private final double x;
    private final double y;
    private final double z;

    /** A vector from its components. */
    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The x component. */
    public double getX() {
        return x;
    }

    /** The y component. */
    public double getY() {
        return y;
    }

    /** The z component. */
    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
