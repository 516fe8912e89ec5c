/*
 * Records, for each position inside one arena cuboid, the block data and container contents as
 * they were before the first change, plus the ids of entities spawned inside it, and saves or
 * loads that record as a gzip file. The record methods filter by the cuboid, pack the coordinates
 * into one long key and keep only the first value per key. byChunk and containers hand the stored
 * data out for a restore, and write and read serialise it with a palette of block-state strings.
 * The maps are concurrent so recording may come from several threads; the limit caps only
 * originals and sets the overflow flag once reached.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A journal of the original state of an arena cuboid.
 *
 * <p>There is exactly one entry per position - the block as it was before the first change.</p>
 *
 * <p>Positions pack into 26|12|26 bits (x and z range over +/-33M blocks, y over 12 bits).</p>
 */
public final class BlockJournal {

    /**
     * Every record call is filtered against this cuboid by world name and coordinates; it is also
     * written into the file header and rebuilt from it by read.
     */
    private final Cuboid box;
    /**
     * Upper bound on stored originals; read passes Integer.MAX_VALUE, and container contents never
     * count toward it.
     */
    private final int limit;

    /** key &rarr; original data. The first write wins and later writes for the same position are ignored. */
    private final Map<Long, BlockData> originals = new ConcurrentHashMap<>();
    /** key &rarr; original inventory contents of every container that was touched. */
    private final Map<Long, ItemStack[]> containers = new ConcurrentHashMap<>();
    /** Entities spawned inside the arena. */
    private final Set<UUID> spawned = ConcurrentHashMap.newKeySet();

    /**
     * Set once a new position is refused because the limit was reached; nothing here resets it, so
     * callers can tell the journal is incomplete.
     */
    private volatile boolean overflow;

    BlockJournal(Cuboid box, int limit) {
        this.box = box;
        this.limit = limit;
    }

    Cuboid box() {
        return box;
    }

    /**
     * A null block counts as outside the cuboid.
     */
    boolean covers(Block block) {
        return block != null && box.contains(block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ());
    }

    /** Remembers the pre-change state of a block; every later write for the same position is ignored. */
    void record(Block block) {
        if (!covers(block)) return;
        // Block data is stored before container contents; both steps keep only the first value, so
        // recording again after the block changed leaves the original intact.
        remember(block.getX(), block.getY(), block.getZ(), block.getBlockData());
        if (block.getState() instanceof Container container) {
            rememberContents(block.getX(), block.getY(), block.getZ(), container);
        }
    }

    /**
     * Unlike record(Block) this stores only the block data, never container contents, and it
     * checks the cuboid against the state's own world and coordinates.
     */
    void record(BlockState state) {
        if (state == null || !box.contains(state.getWorld().getName(),
                state.getX(), state.getY(), state.getZ())) return;
        remember(state.getX(), state.getY(), state.getZ(), state.getBlockData());
    }

    /** Remembers only the contents of a container, if none are stored for its position yet. */
    void recordContents(Block block) {
        if (!covers(block)) return;
        if (block.getState() instanceof Container container) {
            rememberContents(block.getX(), block.getY(), block.getZ(), container);
        }
    }

    private void remember(int x, int y, int z, BlockData data) {
        long key = pack(x, y, z);
        // The existence check comes before the limit check, so positions already stored never set
        // the overflow flag, even when the journal is full.
        if (originals.containsKey(key)) return;
        if (originals.size() >= limit) {
            overflow = true;
            return;
        }
        // putIfAbsent keeps the first value if two threads pass the containsKey check for the same
        // key at once.
        originals.putIfAbsent(key, data);
    }

    private void rememberContents(int x, int y, int z, Container container) {
        long key = pack(x, y, z);
        if (containers.containsKey(key)) return;
        ItemStack[] contents = inventory(container).getContents();
        // Each stack is cloned so later changes to the live inventory do not alter the stored
        // copy; null slots stay null.
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        containers.putIfAbsent(key, copy);
    }

    /**
     * The slots a container's contents are recorded from and put back into: a chest's own half of
     * a double chest, whose inventory is both halves.
     */
    static Inventory inventory(Container container) {
        return container instanceof Chest chest ? chest.getBlockInventory()
                : container.getInventory();
    }

    void track(Entity entity) {
        // Only entities whose location lies in the cuboid are tracked; the set ignores repeated
        // ids.
        if (entity != null && box.contains(entity.getLocation())) spawned.add(entity.getUniqueId());
    }

    Set<UUID> spawned() {
        return spawned;
    }

    boolean overflow() {
        return overflow;
    }

    public int size() {
        return originals.size();
    }

    boolean isEmpty() {
        // A journal holding only container contents is still not empty.
        return originals.isEmpty() && containers.isEmpty();
    }

    /** The journal grouped by chunk. */
    Map<Long, List<Map.Entry<Long, BlockData>>> byChunk() {
        Map<Long, List<Map.Entry<Long, BlockData>>> chunks = new HashMap<>();
        for (Map.Entry<Long, BlockData> entry : originals.entrySet()) {
            long key = entry.getKey();
            // Shifting by 4 gives the chunk coordinate rounded toward negative infinity, e.g. x=-1
            // maps to chunk -1 and x=17 to chunk 1.
            chunks.computeIfAbsent(Cuboid.key(x(key) >> 4, z(key) >> 4),
                    k -> new ArrayList<>()).add(entry);
        }
        return chunks;
    }

    Map<Long, ItemStack[]> containers() {
        return containers;
    }

    /**
     * x and z keep their low 26 bits and y its low 12 bits; e.g. pack(1, -1, 2) is 1<<38 | 2<<12 |
     * 4095. Values outside about ±2^25 for x and z or -2048..2047 for y wrap around.
     */
    static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFFL);
    }

    static int x(long key) {
        // The arithmetic shift restores the sign, so a stored x of -1 (top 26 bits all set)
        // decodes back to -1.
        return (int) (key >> 38);
    }

    static int y(long key) {
        // Moving the low 12 bits to the top and shifting back sign-extends them, so 4095 decodes
        // to -1.
        return (int) ((key << 52) >> 52);
    }

    static int z(long key) {
        // The left shift drops the x bits, then the arithmetic right shift brings z's 26 bits down
        // with their sign.
        return (int) ((key << 26) >> 38);
    }

    private static final int MAGIC = 0x534B444A; // "SKDJ"
    private static final int VERSION = 1;

    /** Writes the journal to a temp file first and then moves it over the target. */
    void write(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();

        // Palette instead of one string per position.
        Map<String, Integer> palette = new LinkedHashMap<>();
        List<long[]> cells = new ArrayList<>();
        for (Map.Entry<Long, BlockData> entry : originals.entrySet()) {
            // States are numbered in order of first appearance, so the LinkedHashMap's key order
            // matches the indices; states A, B, A become palette [A, B] and cells 0, 1, 0.
            int index = palette.computeIfAbsent(entry.getValue().getAsString(), k -> palette.size());
            cells.add(new long[]{entry.getKey(), index});
        }

        // Written next to the target so the finished file can be renamed over it.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))) {
            // Field order, which read expects exactly: magic, version byte, world name, min and
            // max corners, palette strings, cells as key plus palette index, then containers with
            // one string per slot.
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            out.writeUTF(box.world());
            out.writeInt(box.minX());
            out.writeInt(box.minY());
            out.writeInt(box.minZ());
            out.writeInt(box.maxX());
            out.writeInt(box.maxY());
            out.writeInt(box.maxZ());

            out.writeInt(palette.size());
            for (String data : palette.keySet()) out.writeUTF(data);

            out.writeInt(cells.size());
            for (long[] cell : cells) {
                out.writeLong(cell[0]);
                out.writeInt((int) cell[1]);
            }

            out.writeInt(containers.size());
            for (Map.Entry<Long, ItemStack[]> entry : containers.entrySet()) {
                out.writeLong(entry.getKey());
                ItemStack[] contents = entry.getValue();
                out.writeInt(contents.length);
                for (ItemStack stack : contents) {
                    // Empty and air slots are written as an empty string so the slot count and
                    // order are preserved.
                    out.writeUTF(stack == null || stack.getType().isAir()
                            ? "" : ItemCodec.encode(stack));
                }
            }
        }

        // The old file is removed only after the new one is complete.
        if (target.exists() && !target.delete()) {
            throw new IOException("could not replace " + target.getName());
        }
        if (!tmp.renameTo(target)) {
            throw new IOException("could not rename " + tmp.getName());
        }
    }

    static BlockJournal read(File source) throws IOException {
        try (FileInputStream file = new FileInputStream(source); DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(file)))) {
            if (in.readInt() != MAGIC) throw new IOException(source.getName()
                    + " is not an SKDuels journal");
            // readByte is signed, so only the exact VERSION value passes.
            int version = in.readByte();
            if (version != VERSION) throw new IOException(source.getName()
                    + " has an unknown version");

            Cuboid box = new Cuboid(in.readUTF(), in.readInt(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt());

            int paletteSize = in.readInt();
            // Entries stay null when the stored string no longer parses as block data.
            BlockData[] palette = new BlockData[paletteSize];
            for (int i = 0; i < paletteSize; i++) {
                String data = in.readUTF();
                try {
                    palette[i] = Bukkit.createBlockData(data);
                } catch (IllegalArgumentException ignored) {
                    // An unknown block state; positions using it are skipped below.
                }
            }

            // The loaded journal has no limit; cells are put straight into the map, bypassing
            // remember and its first-write check.
            BlockJournal journal = new BlockJournal(box, Integer.MAX_VALUE);
            int cells = in.readInt();
            for (int i = 0; i < cells; i++) {
                long key = in.readLong();
                int index = in.readInt();
                // Cells with an out-of-range index or an unparsable state are dropped, so the
                // loaded journal may hold fewer cells than were written.
                if (index >= 0 && index < palette.length && palette[index] != null) {
                    journal.originals.put(key, palette[index]);
                }
            }

            int inventories = in.readInt();
            for (int i = 0; i < inventories; i++) {
                long key = in.readLong();
                int size = in.readInt();
                // The slot count is clamped to 0..256 before the array is allocated, so a negative
                // or huge stored length cannot size the array.
                ItemStack[] contents = new ItemStack[Math.max(0, Math.min(256, size))];
                for (int j = 0; j < contents.length; j++) {
                    contents[j] = ItemCodec.decode(in.readUTF());
                }
                journal.containers.put(key, contents);
            }
            return journal;
        }
    }
}
