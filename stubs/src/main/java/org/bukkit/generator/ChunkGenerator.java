/*
 * Stand-in for the server API (org.bukkit.generator.ChunkGenerator), not part of the plug-in:
 * says which layers the server generates in new chunks. The stand-in server's own terrain is
 * flat: bedrock at the bottom, stone up to y=60 ("noise"), dirt and a grass top at y=64
 * ("surface").
 */
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

/** Chooses what the server generates in a world's new chunks. */
public abstract class ChunkGenerator {

    /** Whether the server's base terrain (stone) is generated. */
    public boolean shouldGenerateNoise() {
        return false;
    }

    /** Whether the server's surface (dirt and grass) is generated. */
    public boolean shouldGenerateSurface() {
        return false;
    }

    /** Whether the bottom bedrock layer is generated. */
    public boolean shouldGenerateBedrock() {
        return false;
    }

    /** Whether caves are carved (the stand-in has none). */
    public boolean shouldGenerateCaves() {
        return false;
    }

    /** Whether decorations are placed (the stand-in has none). */
    public boolean shouldGenerateDecorations() {
        return false;
    }

    /** Whether mobs are spawned with the chunk (the stand-in has none). */
    public boolean shouldGenerateMobs() {
        return false;
    }

    /** Whether structures are generated (the stand-in has none). */
    public boolean shouldGenerateStructures() {
        return false;
    }

    /** A fixed spawn for the world, or null to let the server choose. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }
}
