/*
 * Stand-in for the server API (org.bukkit.WorldCreator), not part of the plug-in: the options a
 * world is created or loaded with.
 */
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** Builder for creating or loading a world by name. */
public class WorldCreator {

    private final String name;
    private ChunkGenerator generator;
    private World.Environment environment = World.Environment.NORMAL;
    private boolean structures = true;

    /** Options for the world with this name. */
    public WorldCreator(String name) {
        if (name == null) {
            throw new IllegalArgumentException("World name cannot be null");
        }
        this.name = name;
    }

    /** The world's name. */
    public String name() {
        return name;
    }

    /** Sets the generator that fills new chunks (null: nothing, the world stays empty). */
    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    /** The generator, or null. */
    public ChunkGenerator generator() {
        return generator;
    }

    /** Sets the dimension type. */
    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    /** The dimension type. */
    public World.Environment environment() {
        return environment;
    }

    /** Sets whether structures are generated. */
    public WorldCreator generateStructures(boolean generate) {
        this.structures = generate;
        return this;
    }

    /** Whether structures are generated. */
    public boolean generateStructures() {
        return structures;
    }

    /** Creates the world, or returns it when it is loaded already. */
    public World createWorld() {
        return Bukkit.getServer().createWorld(this);
    }
}
