/*
 * An immutable box of blocks in one world, given by its inclusive minimum and maximum corners; the
 * constructor takes two corners in any order and sorts them. It splits into one Part per chunk
 * column it touches, each clipped to that column in x and z and spanning the whole height, in a
 * fixed order (chunk x, then chunk z, ascending). A chunk column's key holds its x in the high 32
 * bits and its z in the low 32, as the snapshot and journal files store them.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A box of blocks, both corners included.
 *
 * @param world the world's name
 */
public record Cuboid(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /**
     * Takes two opposite corners in any order; the components hold the smaller and larger of each.
     */
    public Cuboid {
        int x = minX;
        int y = minY;
        int z = minZ;
        minX = Math.min(x, maxX);
        minY = Math.min(y, maxY);
        minZ = Math.min(z, maxZ);
        maxX = Math.max(x, maxX);
        maxY = Math.max(y, maxY);
        maxZ = Math.max(z, maxZ);
    }

    /**
     * The part of a cuboid inside one chunk column.
     *
     * @param chunkX the column's chunk x
     * @param chunkZ the column's chunk z
     */
    public record Part(int chunkX, int chunkZ, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /**
         * @return the column's key, as {@link Cuboid#key(int, int)}
         */
        long key() {
            return Cuboid.key(chunkX, chunkZ);
        }

        /**
         * @return the number of blocks in the part
         */
        long volume() {
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }

        /**
         * @return the middle of the part, a location inside its chunk
         */
        Location center(World world) {
            return new Location(world, (minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
        }
    }

    /**
     * @return the key of a chunk column: x in the high 32 bits, z in the low 32
     */
    static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * @return whether the block is inside, in the world of that name
     */
    boolean contains(String world, int x, int y, int z) {
        return world != null && world.equals(this.world)
                && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * @return whether the location's block is inside, in this cuboid's world
     */
    boolean contains(Location location) {
        World in = location.getWorld();
        return in != null && contains(in.getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * @return this cuboid grown by the amounts on both sides of each axis
     */
    Cuboid grow(int dx, int dy, int dz) {
        return new Cuboid(world, minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /**
     * @return this cuboid with its height cut to the world's build height
     */
    Cuboid clampTo(World in) {
        int bottom = in.getMinHeight();
        int top = in.getMaxHeight() - 1;
        return new Cuboid(world, minX, Math.clamp(minY, bottom, top), minZ,
                maxX, Math.clamp(maxY, bottom, top), maxZ);
    }

    /**
     * @return the dimensions as x by y by z blocks, e.g. {@code 21x8x21}
     */
    String size() {
        return sizeX() + "x" + (maxY - minY + 1) + "x" + sizeZ();
    }

    /**
     * @return the width in x, in blocks
     */
    int sizeX() {
        return maxX - minX + 1;
    }

    /**
     * @return the width in z, in blocks
     */
    int sizeZ() {
        return maxZ - minZ + 1;
    }

    /**
     * @return the number of blocks, the sum of the parts' volumes
     */
    long volume() {
        return (long) sizeX() * (maxY - minY + 1) * sizeZ();
    }

    /**
     * @return a new list with one part per chunk column touched, by chunk x and then chunk z
     */
    List<Part> parts() {
        List<Part> parts = new ArrayList<>();
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                parts.add(new Part(cx, cz, Math.max(minX, cx << 4), minY, Math.max(minZ, cz << 4),
                        Math.min(maxX, (cx << 4) + 15), maxY, Math.min(maxZ, (cz << 4) + 15)));
            }
        }
        return parts;
    }
}
