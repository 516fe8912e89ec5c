/*
 * Keeps the arena definitions read from arenas.yml and turns them into slots, the boxes duels are
 * fought in: one slot for each placed copy in the arena world, or one in place for a complete
 * arena with no copies. load, getOrCreate and remove replace the arena map; load, remove and
 * changed call rebuild, which swaps in fresh slot lists and indexes. Readers use whichever
 * snapshot is current without locking. Duels claim a slot by id and register as active in its
 * world so block lookups find the fight, then deactivate and release it. Cells of deleted arenas
 * are kept as retired and saved with the arenas.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.beltaza.duels.lib.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;

public final class ArenaManager {

    /**
     * Checked against the lower-cased name, so mixed-case input passes validName as long as it is
     * 1 to 24 letters, digits or underscores.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,24}");

    private final DuelsPlugin plugin;
    private final ConfigFile file;

    /** name -> arena. Writes copy the map and swap. */
    private volatile Map<String, Arena> arenas = Map.of();
    /**
     * Only synchronized methods replace these snapshot fields, always with unmodifiable
     * collections, so an unsynchronized reader sees either the old or the new whole structure,
     * never a half-built one.
     */
    private volatile List<Slot> slots = List.of();
    private volatile Map<String, Slot> slotById = Map.of();
    /**
     * Slots grouped by world for slotAt; slots without a box are left out.
     */
    private volatile Map<String, List<Slot>> byWorld = Map.of();

    /** Cells that held a deleted arena. */
    private final Set<Integer> retired = ConcurrentHashMap.newKeySet();

    /** slot id -> holder, for slots a duel has claimed. */
    private final Map<String, UUID> busy = new ConcurrentHashMap<>();
    /** world -> live fights. */
    private final Map<String, List<Active>> active = new ConcurrentHashMap<>();

    public record Active(Slot slot, Duel duel) {}

    public ArenaManager(DuelsPlugin plugin) {
        this.plugin = plugin;
        this.file = ConfigFile.shared(plugin, "arenas.yml").load(false);
    }

    /**
     * Re-reads arenas from the yaml already in memory, not from disk; reload re-reads the file
     * first. Keys are lower-cased, so a later key differing only in case replaces an earlier one.
     * Incomplete arenas are kept and counted for the log line.
     */
    public synchronized void load() {
        Map<String, Arena> read = new LinkedHashMap<>();
        ConfigurationSection root = file.yaml().getConfigurationSection("arenas");
        int incomplete = 0;
        if (root != null) {
            for (String key : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) continue;
                Arena arena = Arena.read(key.toLowerCase(Locale.ROOT), section);
                read.put(arena.name(), arena);
                if (!arena.complete()) incomplete++;
            }
        }

        retired.clear();
        // Values are turned into trimmed strings, so both plain and quoted numbers load; anything
        // unparseable is dropped without a message.
        for (Object cell : file.yaml().getList("retired-cells", List.of())) {
            try { retired.add(Integer.parseInt(String.valueOf(cell).trim())); }
            catch (NumberFormatException ignored) {}
        }

        // Arenas must be published before rebuild, which reads this field.
        arenas = Collections.unmodifiableMap(read);
        rebuild();

        plugin.getLogger().info("Loaded " + read.size() + " arenas with " + slots.size() + " places to fight"
                + (incomplete > 0 ? " (" + incomplete + " still missing a spawn)" : "") + ".");
    }

    // ------------------------------------------------------------------ persistence

    public synchronized void save() {
        // Snapshot before set(null): reading back after the wipe would capture the blank.
        List<String> comments = file.yaml().getComments("arenas");
        // Wiping the whole section also drops arenas deleted since the last save, which writing
        // each arena over its old section would leave behind.
        file.yaml().set("arenas", null);
        ConfigurationSection root = file.yaml().createSection("arenas");
        file.yaml().setComments("arenas", comments);
        for (Arena arena : arenas.values()) {
            arena.write(root.createSection(arena.name()));
        }
        // Stored sorted; an empty set removes the key instead of writing an empty list.
        file.yaml().set("retired-cells", retired.isEmpty() ? null : new ArrayList<>(new TreeSet<>(retired)));
        file.save();
    }

    // ------------------------------------------------------------------ slots

    synchronized void rebuild() {
        // Builds into local collections and assigns them only at the end. An in-place slot uses
        // the arena name as its id, copy number 0, cell -1 and no shift; copy slots are numbered
        // from 1, so an arena "pit" with copies [4, 7] yields "pit-1" on cell 4 and "pit-2" on
        // cell 7.
        List<Slot> built = new ArrayList<>();
        Map<String, Slot> index = new LinkedHashMap<>();
        ArenaWorld arenaWorld = plugin.arenaWorld();
        int padding = plugin.settings().padding();

        for (Arena arena : arenas.values()) {
            List<Integer> copies = arena.copies();
            // An incomplete arena gets no slot at all, even when it has copies; only complete ones
            // get the in-place slot.
            if (copies.isEmpty() || arena.area() == null || !arena.complete()) {
                // Marked where it stands: fights the world's own blocks.
                if (arena.complete()) {
                    Slot slot = new Slot(arena.name(), arena, 0, -1, arena.spawn1().world(),
                            arena.box(padding), arena.spawn1(), arena.spawn2(), 0, 0,
                            arena.extraSpawns(1), arena.extraSpawns(2));
                    built.add(slot);
                    index.put(slot.id(), slot);
                }
                continue;
            }
            Cuboid area = arena.area();
            for (int i = 0; i < copies.size(); i++) {
                int cell = copies.get(i);
                int dx = arenaWorld.dx(area, cell);
                int dz = arenaWorld.dz(area, cell);
                // Only X and Z move: the copy keeps the source's heights, and both spawns and all
                // extra spawns shift by the same dx and dz into the arena world.
                Cuboid shifted = new Cuboid(arenaWorld.name(),
                        area.minX() + dx, area.minY(), area.minZ() + dz,
                        area.maxX() + dx, area.maxY(), area.maxZ() + dz);
                Slot slot = new Slot(arena.name() + "-" + (i + 1), arena, i + 1, cell,
                        arenaWorld.name(), shifted,
                        arena.spawn1().moved(arenaWorld.name(), dx, dz),
                        arena.spawn2().moved(arenaWorld.name(), dx, dz),
                        dx, dz,
                        moved(arena.extraSpawns(1), arenaWorld.name(), dx, dz),
                        moved(arena.extraSpawns(2), arenaWorld.name(), dx, dz));
                built.add(slot);
                index.put(slot.id(), slot);
            }
        }

        Map<String, List<Slot>> grouped = new LinkedHashMap<>();
        for (Slot slot : built) {
            // A slot without a box cannot contain coordinates, so it stays out of the per-world
            // lookup while still counting in slots.
            if (slot.box() == null) continue;
            grouped.computeIfAbsent(slot.world(), world -> new ArrayList<>()).add(slot);
        }

        this.slots = List.copyOf(built);
        this.slotById = Collections.unmodifiableMap(index);
        this.byWorld = Collections.unmodifiableMap(grouped);
    }

    private static List<Arena.Spot> moved(List<Arena.Spot> in, String world, int dx, int dz) {
        List<Arena.Spot> out = new ArrayList<>();
        for (Arena.Spot spot : in) out.add(spot.moved(world, dx, dz));
        return out;
    }

    // ------------------------------------------------------------------ arenas

    public Arena get(String name) {
        return name == null ? null : arenas.get(name.toLowerCase(Locale.ROOT));
    }

    public List<Arena> all() {
        return new ArrayList<>(arenas.values());
    }

    public int count() {
        return arenas.size();
    }

    public static boolean validName(String name) {
        return name != null && NAME.matcher(name.toLowerCase(Locale.ROOT)).matches();
    }

    /**
     * Adds an empty arena under the lower-cased name but neither rebuilds nor saves, so it has no
     * slot and is not on disk until changed() runs. An existing arena with that name is returned
     * as it is.
     */
    public synchronized Arena getOrCreate(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Arena existing = arenas.get(key);
        if (existing != null) return existing;
        Map<String, Arena> copy = new LinkedHashMap<>(arenas);
        Arena arena = new Arena(key);
        copy.put(key, arena);
        arenas = Collections.unmodifiableMap(copy);
        return arena;
    }

    public synchronized void remove(Arena arena) {
        Map<String, Arena> copy = new LinkedHashMap<>(arenas);
        copy.remove(arena.name());
        arenas = Collections.unmodifiableMap(copy);
        // The cells are collected before clearCopies empties the list, so their numbers stay
        // recorded as retired after the arena is gone.
        retired.addAll(arena.copies());
        arena.clearCopies();
        rebuild();
        save();
    }

    public synchronized void changed() {
        rebuild();
        save();
    }

    // ------------------------------------------------------------------ cells

    public boolean retired(int cell) {
        return retired.contains(cell);
    }

    synchronized void unretire(int cell) {
        retired.remove(cell);
    }

    synchronized void retire(int cell) {
        retired.add(cell);
    }

    /** Every cell in use anywhere, by an arena or by a clone. */
    public Set<Integer> usedCells() {
        // Retired cells are not added here; retired(int) answers for those.
        Set<Integer> used = new HashSet<>();
        for (Arena arena : arenas.values()) used.addAll(arena.copies());
        used.addAll(plugin.clones().reservedCells());
        return used;
    }

    // ------------------------------------------------------------------ slots

    public List<Slot> slots() {
        return slots;
    }

    public Slot slot(String id) {
        return id == null ? null : slotById.get(id.toLowerCase(Locale.ROOT));
    }

    public int slotCount() {
        return slots.size();
    }

    public boolean free(Slot slot) {
        return slot.usable() && !busy.containsKey(slot.id());
    }

    /**
     * Picks a random usable, free slot, optionally within an arena or region.
     * Returns null when none is free.
     */
    public Slot pick(String arenaName, String region) {
        // The arena filter compares against the stored name exactly, and the region filter needs
        // an equal region string; null skips either filter. Every free candidate is equally
        // likely.
        List<Slot> candidates = new ArrayList<>();
        for (Slot slot : slots) {
            if (arenaName != null && !slot.arena().name().equals(arenaName)) continue;
            if (region != null && !region.equals(slot.region())) continue;
            if (!free(slot)) continue;
            candidates.add(slot);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    /** How many slots are free right now, optionally within a region. */
    public int freeCount(String region) {
        int free = 0;
        for (Slot slot : slots) {
            if (region != null && !region.equals(slot.region())) continue;
            if (free(slot)) free++;
        }
        return free;
    }

    public int freeCount() {
        return freeCount(null);
    }

    public List<String> regions() {
        TreeSet<String> found = new TreeSet<>();
        for (Slot slot : slots) {
            // Slots with an empty region string are left out, and the list comes back sorted.
            if (!slot.region().isEmpty()) found.add(slot.region());
        }
        return new ArrayList<>(found);
    }

    public boolean regionExists(String region) {
        for (Slot slot : slots) {
            // region must not be null.
            if (region.equals(slot.region())) return true;
        }
        return false;
    }

    public boolean isBusy(String slotId) {
        return slotId != null && busy.containsKey(slotId);
    }

    // ------------------------------------------------------------------ claims

    /** Claims a slot for a duel; false when it is already held. */
    public boolean claim(String slotId, UUID duelId) {
        // putIfAbsent makes the claim atomic: of two duels racing for the same id, only one sees
        // null and wins.
        return busy.putIfAbsent(slotId, duelId) == null;
    }

    public void release(String slotId, UUID duelId) {
        // Removes only while this duel id still holds the slot, so a late release from a finished
        // duel cannot free a slot another duel has since claimed.
        if (slotId != null) busy.remove(slotId, duelId);
    }

    public UUID holder(String slotId) {
        return slotId == null ? null : busy.get(slotId);
    }

    public void releaseAll() {
        // Drops every claim and every active fight at once without touching the duels themselves.
        busy.clear();
        active.clear();
    }

    // ------------------------------------------------------------------ active fights

    void activate(Slot slot, Duel duel) {
        // Copy-on-write lists let activeAt iterate while another thread adds or removes fights
        // without a ConcurrentModificationException.
        active.computeIfAbsent(slot.world(), world -> new CopyOnWriteArrayList<>())
                .add(new Active(slot, duel));
    }

    void deactivate(Duel duel) {
        for (List<Active> list : active.values()) {
            // Matches by identity and checks every world's list, since the duel's world is not
            // known here.
            list.removeIf(entry -> entry.duel() == duel);
        }
    }

    /** The live fight whose slot contains this block, if any. */
    public Active activeAt(String world, int x, int y, int z) {
        // Scans only the fights registered in that world and returns the first whose slot box
        // contains the block.
        List<Active> list = active.get(world);
        if (list == null || list.isEmpty()) return null;
        for (Active entry : list) {
            if (entry.slot().box().contains(world, x, y, z)) return entry;
        }
        return null;
    }

    /** True when any live fight is in this world. */
    public boolean anyActiveIn(String world) {
        List<Active> list = active.get(world);
        return list != null && !list.isEmpty();
    }

    /** Whether the coordinates lie inside any slot. */
    public boolean inSlot(String world, int x, int y, int z) {
        return slotAt(world, x, y, z) != null;
    }

    /** The slot containing the coordinates, if any. */
    public Slot slotAt(String world, int x, int y, int z) {
        // Only slots with a box are indexed; where boxes overlap, the first in build order wins.
        List<Slot> list = byWorld.get(world);
        if (list == null) return null;
        for (Slot slot : list) {
            if (slot.box().contains(world, x, y, z)) return slot;
        }
        return null;
    }

    /** Files on disk win, as on a fresh start. */
    public void reload() {
        // Unsaved in-memory changes are lost: the file is reloaded, then load replaces arenas,
        // retired cells and slots. Claims and active fights are left as they are.
        file.load(false);
        load();
    }
}
