/*
 * Stand-in for WorldEdit's world type (com.sk89q.worldedit.world.World), not part of the plug-in:
 * the world a selection is asked for, as BukkitAdapter.adapt makes it from a server world. It
 * carries only the server world's name.
 */
package com.sk89q.worldedit.world;

/** A world as WorldEdit names it. */
public final class World {

    private final String name;

    /** The world of this name. */
    public World(String name) {
        this.name = name;
    }

    /** The world's name. */
    public String getName() {
        return name;
    }
}
