/*
 * Stores the block states of one cuboid as a string palette, holding each distinct state once,
 * plus one packed byte array per chunk, and moves them to and from a gzipped binary file. A
 * Builder hands out palette indices and collects chunk arrays, and build() fixes them together
 * with a timestamp. write() emits header, palette and chunk entries in a fixed order, and read()
 * consumes them in exactly that order. After a snapshot is built or read, resolve() must run
 * before data(), because data() indexes the parsed array that resolve() fills.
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
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * One arena capture: the block states inside a {@link Cuboid}.
 *
 * <h2>Palette</h2>
 * The states are kept once each as strings in a palette; per chunk the slice of
 * the cuboid that lies in it is stored as packed bytes. The file is written
 * through a GZip layer.
 *
 * <h2>Versioning</h2>
 * The header carries a magic number and a format version; palette strings are
 * parsed by Bukkit itself.
 */
public final class Snapshot {

    /**
     * read() checks this value first and rejects any file that starts with anything else.
     */
    private static final int MAGIC = 0x534B4455;   // "SKDU"
    /**
     * Written as a single byte; read() accepts only this exact value, so any change to the layout
     * in write() must go together with a new value here.
     */
    private static final int VERSION = 1;
    /** The file ending of saved snapshots. */
    public static final String SUFFIX = ".skduel";

    private final Cuboid box;
    /**
     * Position i holds the state that Builder.index returned i for, because build() copies the
     * keys of an insertion-ordered map.
     */
    private final String[] palette;
    /** Per chunk: the packed cuboid slice that lies in it. */
    private final Map<Long, byte[]> chunks;
    /**
     * Sum of the counts passed to Builder.put; it is stored and read back as is, never recomputed
     * from the chunk bytes.
     */
    private final long blocks;
    /**
     * Milliseconds from System.currentTimeMillis() at build(); read() restores the stored value
     * instead of taking a new one.
     */
    private final long savedAt;

    /** {@link BlockData} objects, parsed once per snapshot and then merely handed out. */
    private volatile BlockData[] resolved;

    private Snapshot(Cuboid box, String[] palette, Map<Long, byte[]> chunks,
            long blocks, long savedAt) {
        this.box = box;
        this.palette = palette;
        this.chunks = chunks;
        this.blocks = blocks;
        this.savedAt = savedAt;
    }

    public Cuboid box() {
        return box;
    }

    public long blocks() {
        return blocks;
    }

    public long savedAt() {
        return savedAt;
    }

    public int paletteSize() {
        return palette.length;
    }

    /** The packed bytes for one chunk, or {@code null} if nothing is saved in it. */
    public byte[] chunk(long chunkKey) {
        return chunks.get(chunkKey);
    }

    /**
     * Makes the palette usable by Bukkit. Idempotent; returns the number of states
     * Bukkit does not know so that the log can say why an arena is missing a
     * block - such states are restored as air.
     */
    public int resolve(Logger log) {
        // Only the first call reports unknown states; any later call returns 0 even if the first
        // one found some.
        if (resolved != null) {
            return 0;
        }
        BlockData[] out = new BlockData[palette.length];
        // One shared air instance stands in for every entry that does not parse.
        BlockData air = Bukkit.createBlockData(Material.AIR);
        int unknown = 0;
        for (int i = 0; i < palette.length; i++) {
            try {
                out[i] = Bukkit.createBlockData(palette[i]);
            } catch (IllegalArgumentException e) {
                log.warning("Unknown block '" + palette[i]
                        + "' in a saved arena - it is restored as air.");
                out[i] = air;
                unknown++;
            }
        }
        // Assigned only after every entry is filled, and the volatile write makes the complete
        // array visible to threads that read it afterwards.
        resolved = out;
        return unknown;
    }

    /** The palette entry behind an index, or {@code null} if there is none. */
    public String paletteAt(int index) {
        // Negative or too-large indices give null instead of throwing.
        return index >= 0 && index < palette.length ? palette[index] : null;
    }

    /** The parsed block data behind an index. Requires {@link #resolve}. */
    public BlockData data(int index) {
        // Indices map one to one onto the palette; entries that failed to parse hand out the
        // shared air instance.
        return index >= 0 && index < resolved.length ? resolved[index] : null;
    }

    /**
     * Whether a palette entry is a plain block state without bracket properties.
     */
    public boolean plain(int index) {
        // Example: "minecraft:stone" gives true, "minecraft:oak_stairs[facing=north]" gives false;
        // an out-of-range index also gives false.
        return index >= 0 && index < palette.length && palette[index].indexOf('[') < 0;
    }

    /**
     * Collects blocks chunk by chunk and palettes them at the same time.
     */
    public static final class Builder {

        private final Cuboid box;
        /** Palette entry - index, in first-occurrence order. */
        private final Map<String, Integer> palette = new LinkedHashMap<>();
        private final Map<Long, byte[]> chunks = new HashMap<>();
        private long blocks;

        public Builder(Cuboid box) {
            this.box = box;
        }

        /**
         * Index of a state in the palette, adding it on first occurrence.
         */
        public int index(String data) {
            // A repeated state keeps its first index; for example, the states A, B, A get 0, 1, 0.
            Integer hit = palette.get(data);
            if (hit != null) {
                return hit;
            }
            // The new index equals the current size, so indices stay dense from 0 to n-1 and match
            // the iteration order of keySet.
            int fresh = palette.size();
            palette.put(data, fresh);
            return fresh;
        }

        /**
         * Putting the same key twice replaces the bytes but still adds the count, so blocks is the
         * sum of every count passed.
         */
        public void put(long chunkKey, byte[] packed, long count) {
            chunks.put(chunkKey, packed);
            blocks += count;
        }

        public Snapshot build() {
            // The LinkedHashMap keySet iterates in insertion order, so each array position equals
            // the index handed out; the chunk map object itself is passed on, so later put calls
            // on this builder show up in the built snapshot.
            return new Snapshot(box, palette.keySet().toArray(new String[0]), chunks, blocks,
                    System.currentTimeMillis());
        }
    }

    /**
     * Writes the file via a side file that then replaces the target by rename, so
     * the target is never left half-written.
     *
     * @throws IOException the disk write, the replacement or the rename fails
     */
    public void write(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Side file in the same directory as the target, named with ".tmp" appended; a null parent
        // makes both paths relative in the same way.
        File scratch = new File(target.getParentFile(), target.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(scratch), 1 << 16)))) {
            // The order and types of these writes are the file format; read() must mirror them one
            // for one.
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            // writeUTF uses modified UTF-8 with a two-byte length prefix, so each string is
            // limited to 65535 encoded bytes.
            out.writeUTF(box.world());
            out.writeInt(box.minX());
            out.writeInt(box.minY());
            out.writeInt(box.minZ());
            out.writeInt(box.maxX());
            out.writeInt(box.maxY());
            out.writeInt(box.maxZ());
            out.writeLong(savedAt);
            out.writeLong(blocks);
            out.writeInt(palette.length);
            for (String state : palette) {
                out.writeUTF(state);
            }
            out.writeInt(chunks.size());
            for (Map.Entry<Long, byte[]> chunk : chunks.entrySet()) {
                long key = chunk.getKey();
                // The high 32 bits are written first, then the low 32; read() passes them back to
                // Cuboid.key in that order, as cx and cz.
                out.writeInt((int) (key >> 32));
                out.writeInt((int) key);
                // The length prefix lets read() allocate the exact array and fill it with
                // readFully.
                out.writeInt(chunk.getValue().length);
                out.write(chunk.getValue());
            }
        }
        // By this point the try block has closed the stream, which finishes the gzip trailer; the
        // old file is deleted first because File.renameTo behaves differently across platforms
        // when the target exists.
        if (target.exists() && !target.delete()) {
            throw new IOException("could not replace " + target.getName());
        }
        if (!scratch.renameTo(target)) {
            throw new IOException("could not rename " + scratch.getName());
        }
    }

    /**
     * Reads a file written by {@link #write}.
     *
     * @throws IOException for corrupt data, a foreign magic number or a version
     *                     this code does not know
     */
    public static Snapshot read(File source) throws IOException {
        try (FileInputStream file = new FileInputStream(source); DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(file, 1 << 16)))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                throw new IOException(source.getName() + " is not an SKDuels snapshot");
            }
            // readByte is signed, so a stored byte above 127 reads as negative; only the exact
            // VERSION passes.
            int version = in.readByte();
            if (version != VERSION) {
                throw new IOException(source.getName() + " was written by format version "
                        + version + ", this plugin reads " + VERSION);
            }
            // Java evaluates arguments left to right, so the six ints are read in the order
            // write() emitted them.
            Cuboid box = new Cuboid(in.readUTF(),
                    in.readInt(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt());
            long savedAt = in.readLong();
            long blocks = in.readLong();
            String[] palette = new String[in.readInt()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = in.readUTF();
            }
            int chunkCount = in.readInt();
            // A capacity of twice the count, and at least 16, avoids rehashing; for example, 40
            // chunks give a capacity of 80.
            Map<Long, byte[]> chunks = new HashMap<>(Math.max(16, chunkCount * 2));
            for (int i = 0; i < chunkCount; i++) {
                int cx = in.readInt();
                int cz = in.readInt();
                byte[] packed = new byte[in.readInt()];
                in.readFully(packed);
                chunks.put(Cuboid.key(cx, cz), packed);
            }
            // The parsed palette is still unset here, so callers must call resolve before data.
            return new Snapshot(box, palette, chunks, blocks, savedAt);
        }
    }
}
