/*
 * Describes the single world that holds arena copies and maps cell numbers to places on a grid in
 * it. configure sets and rounds the layout, ensure loads or creates the world as an empty one with
 * spawn, mobs and weather turned off, and baseX, baseZ, dx and dz turn a cell and a source box
 * into block offsets.
 */
package net.beltaza.duels;

import java.util.Collection;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;

/**
 * The shared world every arena copy lives in.
 *
 * <p>Cells are laid out on a fixed grid, {@code spacing} blocks apart, in rows of
 * {@code columns} cells starting at the origin.
 */
final class ArenaWorld {

    private final DuelsPlugin plugin;

    private volatile String name;
    private volatile int spacing;
    private volatile int columns;
    private volatile int originX;
    private volatile int originZ;
    private volatile boolean create;

    /**
     * Set by the first warning and never cleared, so only one warning of either kind is ever
     * logged by an instance.
     */
    private volatile boolean warned;

    ArenaWorld(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Applies the arena world settings, clamping and chunk-aligning the numbers. */
    void configure(String name, int spacing, int columns, int originX, int originZ, boolean create) {
        this.name = name == null || name.isBlank() ? "skduels_arenas" : name.trim();
        // Spacing is chunk-aligned and at least 512 blocks.
        this.spacing = Math.max(512, (spacing >> 4) << 4);
        this.columns = Math.max(1, Math.min(256, columns));
        // The arithmetic shift rounds toward negative infinity, so -5 becomes -16 and 37 becomes
        // 32.
        this.originX = (originX >> 4) << 4;
        this.originZ = (originZ >> 4) << 4;
        this.create = create;
    }

    String name() {
        return name;
    }

    int spacing() {
        return spacing;
    }

    /** The world if it is loaded; never loads it. */
    World world() {
        return Bukkit.getWorld(name);
    }

    /**
     * Loads the world, creating it when allowed. Returns null, warning once, when
     * the world is not loaded and cannot be created.
     */
    World ensure() {
        World world = Bukkit.getWorld(name);
        if (world != null) return world;
        if (!create) {
            warnOnce("arena-world.name '" + name + "' is not loaded and arena-world.create"
                    + " is false - copies cannot be made or fought on until the world is loaded.");
            return null;
        }
        // LinkageError is caught as well, so a class or method missing from the server API also
        // ends in the warning and a null result.
        try {
            World created = new WorldCreator(name)
                    .generator(new Empty())
                    .environment(World.Environment.NORMAL)
                    .generateStructures(false)
                    .createWorld();
            if (created != null) {
                quiet(created);
                plugin.getLogger().info("Arena world '" + name + "' is ready.");
            }
            return created;
        } catch (RuntimeException | LinkageError e) {
            warnOnce("Could not create the arena world '" + name + "' (" + e + "). On Folia set"
                    + " arena-world.name to a world the server already loads.");
            return null;
        }
    }

    /** Moves the spawn far away and turns off mob spawning and the weather cycle. */
    private void quiet(World world) {
        // Each call has its own try, so one failure does not skip the remaining settings.
        try { world.setSpawnLocation(-50000, 100, -50000); } catch (Throwable ignored) {}
        try { world.setSpawnFlags(false, false); } catch (Throwable ignored) {}
        try { world.setGameRule(GameRule.DO_MOB_SPAWNING, false); } catch (Throwable ignored) {}
        try { world.setGameRule(GameRule.DO_WEATHER_CYCLE, false); } catch (Throwable ignored) {}
    }

    private void warnOnce(String message) {
        if (!warned) {
            warned = true;
            plugin.getLogger().warning(message);
        }
    }

    /** Where a cell's block (0,0) lands. */
    int baseX(int cell) {
        // Cells fill a row along X first: with 4 columns, spacing 512 and origin 0, cell 6 is
        // column 2, row 1, so baseX is 1024 and baseZ is 512.
        return originX + (cell % columns) * spacing;
    }

    int baseZ(int cell) {
        return originZ + (cell / columns) * spacing;
    }

    /** Shift from a copy's source location to its cell, chunk-aligned. */
    int dx(Cuboid source, int cell) {
        // The source minimum is floored to its chunk, so a copy keeps its offset inside the chunk:
        // minX 37 floors to 32, and with baseX 1024 dx is 992, putting the copy's minX at 1029.
        return baseX(cell) - ((source.minX() >> 4) << 4);
    }

    int dz(Cuboid source, int cell) {
        return baseZ(cell) - ((source.minZ() >> 4) << 4);
    }

    /** The lowest cell not taken. */
    static int freeCell(Collection<Integer> taken) {
        // Counts up from 0, so taken {0, 1, 3} gives 2; gaps are reused before higher numbers.
        int cell = 0;
        while (taken.contains(cell)) cell++;
        return cell;
    }

    /** A world with nothing in it: no noise, surface, bedrock, caves, decorations, mobs, or structures. */
    static final class Empty extends ChunkGenerator {

        @Override public boolean shouldGenerateNoise() { return false; }
        @Override public boolean shouldGenerateSurface() { return false; }
        @Override public boolean shouldGenerateBedrock() { return false; }
        @Override public boolean shouldGenerateCaves() { return false; }
        @Override public boolean shouldGenerateDecorations() { return false; }
        @Override public boolean shouldGenerateMobs() { return false; }
        @Override public boolean shouldGenerateStructures() { return false; }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            // The centre of block (0, 0) at Y 100; ensure moves the spawn itself once the world
            // exists.
            return new Location(world, 0.5, 100, 0.5);
        }
    }
}
