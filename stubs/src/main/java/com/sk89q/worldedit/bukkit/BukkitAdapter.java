/*
 * Stand-in for WorldEdit's adapter (com.sk89q.worldedit.bukkit.BukkitAdapter), not part of the
 * plug-in: turns a server world into WorldEdit's world type.
 */
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Adapts server types to WorldEdit's. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /** WorldEdit's world for the server world. */
    public static World adapt(org.bukkit.World world) {
        return new World(world.getName());
    }
}
