/*
 * Records the biome at every 4-block grid point of each registered cuboid part, stores the results
 * as palette indexes in a gzipped file, and replays them onto a shifted copy. A Builder samples
 * parts from a live world and produces the map; write and read move it to and from disk. resolve
 * must run before apply, which otherwise does nothing. Sampling, count and apply all walk the same
 * y, z, x order, so a sample's position is given only by its index.
 */
package net.beltaza.duels;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Biome;

/**
 * Biomes for a cuboid part, quantized to the 4-block grid Minecraft stores them on.
 *
 * <p>File format (gzipped):
 * <pre>
 * int magic = 0x534B4442 ("SKDB")
 * byte version = 1
 * int paletteSize
 * String[paletteSize]            -- namespaced keys, writeUTF
 * int entryCount
 * entry: long cellKey, int sampleCount, short[sampleCount] indices
 * </pre>
 * cellKey is {@code Cuboid.Part.key()}. Samples within an entry run x fastest, then
 * z, then y - the same order {@link #apply} reads them back in.
 */
final class BiomeMap {

    private static final int MAGIC = 0x534B4442;
    private static final int VERSION = 1;

    /** Biome keys, in file order. */
    private final String[] palette;
    /** cuboid-part key -> sample indices into {@link #palette}. */
    private final Map<Long, short[]> cells;
    /** Resolved per palette slot. Null until {@link #resolve()} runs. */
    private volatile Biome[] resolved;

    private BiomeMap(String[] palette, Map<Long, short[]> cells) {
        this.palette = palette;
        this.cells = cells;
    }

    /** Builds the palette and samples as each part registers. */
    static final class Builder {

        private final Map<String, Integer> palette = new LinkedHashMap<>();
        /**
         * Caches each Biome object's palette index so its key string is built only once; two biome
         * objects with the same key still share one index through palette.
         */
        private final Map<Object, Integer> known = new HashMap<>();
        private final Map<Long, short[]> cells = new HashMap<>();

        void sample(World world, Cuboid.Part part) {
            short[] samples = new short[count(part)];
            int i = 0;
            for (int y = floor4(part.minY()); y <= part.maxY(); y += 4) {
                for (int z = floor4(part.minZ()); z <= part.maxZ(); z += 4) {
                    for (int x = floor4(part.minX()); x <= part.maxX(); x += 4) {
                        // The first layer is clamped up to the part's own minY.
                        Biome biome = world.getBiome(x, Math.max(y, part.minY()), z);
                        Integer index = known.get(biome);
                        if (index == null) {
                            // A biome that is not Keyed is stored under the plains key.
                            String key = biome instanceof Keyed keyed
                                    ? keyed.getKey().toString() : "minecraft:plains";
                            // A new key takes the palette size before insertion as its index, so
                            // indexes run 0, 1, 2 in file order.
                            index = palette.computeIfAbsent(key, k -> palette.size());
                            known.put(biome, index);
                        }
                        samples[i++] = (short) index.intValue();
                    }
                }
            }
            // Sampling the same part again replaces its earlier samples.
            cells.put(part.key(), samples);
        }

        BiomeMap build() {
            return new BiomeMap(palette.keySet().toArray(new String[0]), cells);
        }
    }

    /** Floors to the 4-block biome grid. */
    private static int floor4(int value) {
        // Clearing the two low bits floors negatives too: -3 becomes -4 and 7 becomes 4.
        return value & ~3;
    }

    /** Mirrors the sampling loops in the builder - the two must never disagree. */
    private static int count(Cuboid.Part part) {
        // For minX 5 and maxX 18: the start floors to 4, (18 - 4) >> 2 is 3, plus 1 gives 4
        // samples at x 4, 8, 12 and 16, exactly what the loop visits.
        int xs = ((part.maxX() - floor4(part.minX())) >> 2) + 1;
        int ys = ((part.maxY() - floor4(part.minY())) >> 2) + 1;
        int zs = ((part.maxZ() - floor4(part.minZ())) >> 2) + 1;
        return xs * ys * zs;
    }

    /**
     * Maps palette slots to live {@link Biome} values. A key this server does not
     * know resolves to null and is skipped on apply.
     */
    void resolve() {
        // Runs once; a later call keeps the first result.
        if (resolved != null) return;
        Biome[] out = new Biome[palette.length];
        for (int i = 0; i < palette.length; i++) {
            NamespacedKey key = NamespacedKey.fromString(palette[i]);
            out[i] = key == null ? null : Registry.BIOME.get(key);
        }
        resolved = out;
    }

    /**
     * Replays a part's sampled biomes, shifted by dx and dz. An unsampled part, or a
     * palette key this server lacks, is left untouched.
     */
    void apply(World world, Cuboid.Part part, int dx, int dz) {
        // Returns without change when resolve has not run yet.
        short[] samples = cells.get(part.key());
        Biome[] biomes = resolved;
        if (samples == null || biomes == null) return;
        int i = 0;
        for (int y = floor4(part.minY()); y <= part.maxY(); y += 4) {
            for (int z = floor4(part.minZ()); z <= part.maxZ(); z += 4) {
                for (int x = floor4(part.minX()); x <= part.maxX(); x += 4) {
                    // Stops when the stored samples run out, as when a part is larger than it was
                    // at sampling time.
                    if (i >= samples.length) return;
                    short index = samples[i++];
                    Biome biome = index >= 0 && index < biomes.length ? biomes[index] : null;
                    if (biome == null) continue;
                    // Only x and z shift; y uses the same clamped height as sampling.
                    world.setBiome(x + dx, Math.max(y, part.minY()), z + dz, biome);
                }
            }
        }
    }

    /** Writes to a temporary file first, then replaces the target with it. */
    void write(File file) throws IOException {
        // The temporary file sits beside the target, so the rename stays within one directory. If
        // writing throws, the target is untouched and the .tmp file remains.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))) {
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            out.writeInt(palette.length);
            for (String key : palette) out.writeUTF(key);
            out.writeInt(cells.size());
            for (Map.Entry<Long, short[]> cell : cells.entrySet()) {
                out.writeLong(cell.getKey());
                out.writeInt(cell.getValue().length);
                for (short s : cell.getValue()) out.writeShort(s);
            }
        }
        // The delete comes first because renameTo does not replace an existing file on every
        // platform; between the delete and the rename, no file exists under the target name.
        if (file.exists() && !file.delete()) throw new IOException("could not replace " + file.getName());
        if (!tmp.renameTo(file)) throw new IOException("could not rename " + tmp.getName());
    }

    static BiomeMap read(File file) throws IOException {
        try (FileInputStream source = new FileInputStream(file); DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(source)))) {
            // Rejects other files and other format versions before reading any lengths.
            if (in.readInt() != MAGIC || in.readByte() != VERSION) {
                throw new IOException(file.getName() + " is not an SKDuels biome file");
            }
            String[] palette = new String[in.readInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = in.readUTF();
            int count = in.readInt();
            // Sized at twice the entry count so the map does not grow while it fills.
            Map<Long, short[]> cells = new HashMap<>(Math.max(16, count * 2));
            for (int i = 0; i < count; i++) {
                long key = in.readLong();
                short[] samples = new short[in.readInt()];
                for (int s = 0; s < samples.length; s++) samples[s] = in.readShort();
                cells.put(key, samples);
            }
            return new BiomeMap(palette, cells);
        }
    }
}
