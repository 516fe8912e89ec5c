/*
 * Resets duel slots after a match and recovers slots left in use when the server stopped. An arena
 * with a snapshot is compared against it over the chunk columns the duel changed; an arena without
 * one is restored by replaying the duel's block journal. In both cases entities are then cleared
 * one chunk column at a time on location-bound tasks, and a completion callback runs exactly once,
 * with a 30-second watchdog as a fallback. A persisted in-use mark per slot is written before a
 * duel and removed after a reset; load must fill the in-memory set before recoverAll walks it.
 * Snapshots are read off the tick thread, cached with a time-based expiry, and written by a
 * capture job while the arena is claimed.
 */
package net.beltaza.duels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.storage.Storage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Resets duel slots after use - from the arena snapshot when there is one,
 * otherwise from the block journal - and recovers slots that were still in
 * use when the server went down.
 */
public final class ResetService {

    /**
     * Storage section for in-use marks, keyed by slot id; entries hold "since" and, after a
     * shutdown of an arena with a snapshot, a "columns" list.
     */
    private static final String DIRTY = "dirty";

    private final DuelsPlugin plugin;
    private final Storage storage;
    /** Claim holders used by startup recovery and by snapshot capture. */
    static final UUID RECOVERY = new UUID(0L, 1L);
    /**
     * Distinct fixed claim holders, so recovery and capture claims cannot be mistaken for each
     * other or for a duel's holder.
     */
    static final UUID CAPTURE = new UUID(0L, 2L);
    private final File snapshots;
    private final File journals;
    /**
     * Concurrent set that mirrors the slot ids stored under DIRTY; recoverAll walks it, and
     * markDirty and markClean keep it in step with storage.
     */
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();

    /**
     * Set after the chunk-ticket message has been logged, so it appears only once per service.
     */
    private volatile boolean ticketWarned;

    ResetService(DuelsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.snapshots = new File(plugin.getDataFolder(), "snapshots");
        // Journals live under data/journals inside the plugin folder; snapshots and their biome
        // sidecars live under snapshots.
        this.journals = new File(plugin.getDataFolder(), "data" + File.separator + "journals");
    }

    void load() {
        // Cleared first so a repeated load reflects only what storage holds now.
        dirty.clear();
        dirty.addAll(storage.readAll(DIRTY).keySet());
    }

    // ----- dirty marks -----

    /**
     * Writes the in-use mark and flushes it to storage.
     * <p>
     * Returns whether that worked. If it did not, the duel must not start.
     */
    boolean markDirty(String slotId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("since", String.valueOf(System.currentTimeMillis()));
        try {
            storage.write(DIRTY, slotId, fields);
            // The flush must succeed before the mark counts; only then is the slot added to the
            // in-memory set, so the set never claims a mark that storage lacks.
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not mark slot " + slotId
                    + " as in use - the duel was not started.", e);
            return false;
        }
        dirty.add(slotId);
        return true;
    }

    /**
     * Deletes the slot's journal and clears its in-use mark.
     */
    void markClean(String slotId) {
        File journal = journalFile(slotId);
        // The journal is removed whether or not the slot has a mark, so an old file cannot be
        // replayed by a later recovery.
        if (journal.exists() && !journal.delete()) {
            plugin.getLogger().warning("Could not delete " + journal.getName());
        }
        // Removing from the set first makes a repeated call a no-op for storage; if the storage
        // delete below fails, the mark stays on disk and load brings it back on the next start.
        if (!dirty.remove(slotId)) {
            // not marked - nothing to remove from storage
            return;
        }
        try {
            storage.delete(DIRTY, slotId);
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not clear the in-use mark of slot " + slotId + ": " + e);
        }
    }

    // ----- files -----

    /** Decodes a mark's "x:z,x:z" column list; null when it has none or an
     *  entry is not a number, in which case the whole slot is compared. */
    private static Set<Long> columnsOf(String encoded) {
        // No column list was written, so the whole slot is compared.
        if (encoded == null) {
            return null;
        }
        Set<Long> out = new HashSet<>();
        // For "3:-2,4:-2" this yields the keys of columns (3,-2) and (4,-2); parts without exactly
        // one colon are skipped, while a non-numeric coordinate rejects the whole list.
        for (String part : encoded.split(",")) {
            String[] pair = part.split(":");
            if (pair.length == 2) {
                try {
                    out.add(Cuboid.key(Integer.parseInt(pair[0].trim()), Integer.parseInt(pair[1].trim())));
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return out;
    }

    File snapshotFile(String arenaName) {
        return new File(snapshots, arenaName + Snapshot.SUFFIX);
    }

    File biomeFile(String arenaName) {
        return new File(snapshots, arenaName + ".biomes");
    }

    boolean hasSnapshot(String arenaName) {
        return snapshotFile(arenaName).isFile();
    }

    File journalFile(String slotId) {
        // Shutdown writes this file when it cannot reset a slot that has no snapshot, and
        // recoverAll replays it.
        return new File(journals, slotId + ".skdj");
    }

    /** Removes an arena's snapshot and its biome sidecar. */
    void deleteFiles(String arenaName) {
        // The delete results are ignored, so a missing file is not an error.
        snapshotFile(arenaName).delete();
        biomeFile(arenaName).delete();
    }

    // ----- after a duel -----

    /**
     * Resets a slot after its duel, then runs {@code done}.
     * <p>
     * An arena that has a snapshot is compared with it over the columns the
     * duel changed; one that does not is put back from the journal.
     */
    void afterDuel(Slot slot, UUID matchId, Duel duel, Runnable done) {
        BlockJournal journal = duel.journal();
        // Nothing can be written to an unloaded world, but done still runs so the caller's
        // follow-up is never skipped.
        if (Bukkit.getWorld(slot.world()) == null) {
            done.run();
            return;
        }
        if (!hasSnapshot(slot.arena().name())) {
            // An overflowing journal stopped recording at its limit, so only the recorded part of
            // the duel can be undone without a snapshot.
            if (journal.overflow()) {
                plugin.getLogger().warning("Slot " + slot.id()
                        + ": more blocks changed than reset.max-tracked-blocks and arena "
                        + slot.arena().name() + " has no snapshot - only the first "
                        + journal.size() + " are put back.");
            }
            revert(journal, done);
            return;
        }
        // The snapshot path needs only the columns the duel touched, which bounds the work to the
        // area actually changed.
        compare(slot, duel.dirtyColumns(), journal, done);
    }

    /**
     * Compares a slot with its arena snapshot and writes back what differs,
     * then clears the slot's entities. {@code onlyColumns} (world chunk
     * columns) limits the compare; null compares the whole slot.
     */
    void compare(Slot slot, Set<Long> onlyColumns, BlockJournal journal, Runnable done) {
        World world = Bukkit.getWorld(slot.world());
        // Checked again because recoverAll calls compare directly, not through afterDuel.
        if (world == null) {
            done.run();
            return;
        }
        Set<Long> columns = null;
        if (onlyColumns != null) {
            // The columns are world coordinates; the snapshot is compared in
            // slot-local ones, so the slot's offset is taken off.
            columns = new HashSet<>();
            // Block offsets become chunk offsets through an arithmetic shift, which floors
            // negatives. Example: dx 160 and dz -32 give 10 and -2, so world column (10, 5)
            // becomes local column (0, 7).
            int dcx = slot.dx() >> 4;
            int dcz = slot.dz() >> 4;
            for (long k : onlyColumns) {
                // Column keys hold x in the high 32 bits and z in the low 32, as this unpacking
                // shows.
                columns.add(Cuboid.key((int) (k >> 32) - dcx, (int) k - dcz));
            }
        }
        // Effectively final copy so the lambda below can capture it.
        Set<Long> shifted = columns;
        cached(slot.arena().name(), snapshot -> {
            // cached hands over null only when the snapshot file could not be read; a snapshot of
            // another area than the arena's, set since without a new snapshot, is none either.
            Cuboid area = slot.arena().area();
            if (snapshot == null || area == null || !sameBox(area, snapshot.box())) {
                // Without a snapshot the journal is the only record left.
                if (journal != null) {
                    revert(journal, done);
                } else {
                    done.run();
                }
                return;
            }
            // Runs after the block compare: chest contents are restored from the journal when one
            // exists, then entities are cleared; during recovery the journal is null, so only
            // entities are cleared. In copy slots every non-player entity is removed.
            Runnable sweep = () -> {
                if (journal != null) {
                    applyChestsAnywhere(world, journal);
                }
                sweep(world, slot.box(), journal == null ? null : journal.spawned(),
                        slot.isCopy(), done);
            };
            // An empty set means the duel changed no columns, so the block compare is skipped;
            // null, by contrast, compares the whole slot.
            if (shifted != null && shifted.isEmpty()) {
                sweep.run();
                return;
            }
            // The job writes differing snapshot blocks at the slot's offset, limited to the
            // shifted columns and paced by the reset settings for blocks per tick and time budget.
            new CloneJob(plugin, snapshot, null, world, slot.dx(), slot.dz(), false,
                    plugin.settings().resetBlocksPerTick(), plugin.settings().resetBudgetNanos(),
                    shifted, new CloneJob.Listener() {
                @Override public void progress(int done, int total) { }
                @Override public void finished(String error) {
                    // After a failed compare the journal is the better source when there is one;
                    // without one the sweep still runs so done is reached.
                    if (error != null) {
                        plugin.getLogger().warning("Slot " + slot.id()
                                + ": comparing with the template failed (" + error + ").");
                        if (journal != null) {
                            revert(journal, done);
                            return;
                        }
                    }
                    sweep.run();
                }
            }).start(0);
        });
    }

    /**
     * Walks a slot against its snapshot without changing anything and reports
     * the blocks visited and the blocks that differ; -1 as the second value
     * when there is no world or snapshot, or the walk failed.
     */
    void verify(Slot slot, BiConsumer<Long, Long> done) {
        World world = Bukkit.getWorld(slot.world());
        if (world == null) {
            done.accept(0L, -1L);
            return;
        }
        cached(slot.arena().name(), snapshot -> {
            if (snapshot == null) {
                done.accept(0L, -1L);
                return;
            }
            // Held in an array so the listener can read the job's counters.
            CloneJob[] job = new CloneJob[1];
            // The same kind of job as in compare, but countOnly is applied before start(0) so the
            // walk counts differences instead of writing them; written() then gives the number of
            // blocks that differ.
            job[0] = new CloneJob(plugin, snapshot, null, world, slot.dx(), slot.dz(),
                    false, plugin.settings().resetBlocksPerTick(),
                    plugin.settings().resetBudgetNanos(), null, new CloneJob.Listener() {
                @Override public void progress(int done, int total) { }
                @Override public void finished(String error) {
                    done.accept(job[0].visited(), error == null ? job[0].written() : -1L);
                }
            }).countOnly();
            job[0].start(0);
        });
    }

    /**
     * Puts the recorded chest contents back, one task per chunk column they
     * are in.
     */
    private void applyChestsAnywhere(World world, BlockJournal journal) {
        // Nothing to restore; no tasks are scheduled.
        if (journal.containers().isEmpty()) {
            return;
        }
        Map<Long, List<Map.Entry<Long, ItemStack[]>>> byChunk = new LinkedHashMap<>();
        for (Map.Entry<Long, ItemStack[]> entry : journal.containers().entrySet()) {
            long pos = entry.getKey();
            // Blocks are grouped by chunk column (block x and z shifted right by 4), so each
            // column's chests are handled by a single task.
            byChunk.computeIfAbsent(Cuboid.key(BlockJournal.x(pos) >> 4, BlockJournal.z(pos) >> 4),
                    k -> new ArrayList<>()).add(entry);
        }
        for (Map.Entry<Long, List<Map.Entry<Long, ItemStack[]>>> group : byChunk.entrySet()) {
            long key = group.getKey();
            // The task is placed at the column's centre: column (-2, 3) gives block x -24 and z
            // 56. Unlike revert, this does not check whether the column is loaded.
            Scheduler.atLocation(plugin, new Location(world,
                            ((int) (key >> 32) << 4) + 8, 64, ((int) key << 4) + 8),
                    () -> applyChests(world, group.getValue()));
        }
    }

    /** Clears the entities in the loaded chunks of {@code box}, then runs {@code done}. */
    void sweep(World world, Cuboid box, Set<UUID> spawned, boolean removeEveryEntity, Runnable done) {
        // Only chunks that are loaded now are swept; unloaded chunks of the box get no task.
        List<Cuboid.Part> targets = new ArrayList<>();
        for (Cuboid.Part part : box.parts()) {
            if (loaded(world, part.chunkX(), part.chunkZ())) {
                targets.add(part);
            }
        }
        if (targets.isEmpty()) {
            done.run();
            return;
        }
        AtomicInteger pending = new AtomicInteger(targets.size());
        // pending counts the outstanding tasks, and landed makes sure done runs once, whether the
        // last task or the watchdog gets there first.
        AtomicBoolean landed = new AtomicBoolean();
        for (Cuboid.Part part : targets) {
            Scheduler.atLocation(plugin, part.center(world), () -> {
                try {
                    // A failing chunk is logged but still counted down, so one bad column cannot
                    // hold the slot forever.
                    ArenaCleaner.clean(world, part.chunkX(), part.chunkZ(), box, spawned, removeEveryEntity);
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Clearing entities in chunk "
                            + part.chunkX() + "," + part.chunkZ() + " failed", e);
                }
                if (pending.decrementAndGet() == 0 && landed.compareAndSet(false, true)) {
                    done.run();
                }
            });
        }
        // Watchdog: the slot is released after 30s even if a task never ran.
        Scheduler.later(plugin, () -> {
            if (landed.compareAndSet(false, true)) {
                plugin.getLogger().warning("Clearing a duel slot did not finish within 30s - released anyway.");
                done.run();
            }
        }, 20L * 30L);
    }

    /** A loaded template and when it was last in use. */
    private record Cached(Snapshot snapshot, long usedAtMillis) {}

    /** Loaded templates by arena name, dropped after sitting unused for a while. */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    /**
     * Hands over an arena's template - from the cache, or read off the tick
     * thread and then passed on a global-scheduler tick. Null when the file
     * could not be read.
     */
    void cached(String arenaName, Consumer<Snapshot> done) {
        Cached hit = cache.get(arenaName);
        if (hit != null) {
            // A fresh record replaces the old one instead of changing it; expire removes only the
            // exact record it read, so this refresh keeps the entry alive.
            cache.put(arenaName, new Cached(hit.snapshot(), System.currentTimeMillis()));
            done.accept(hit.snapshot());
            return;
        }
        File file = snapshotFile(arenaName);
        // On a cache hit done runs on the caller's thread; on a miss the file is read
        // asynchronously and done always runs on a global-scheduler task, with null when the read
        // failed.
        Scheduler.async(plugin, () -> {
            Snapshot snapshot;
            try {
                snapshot = Snapshot.read(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not read the snapshot of "
                        + arenaName + ": " + e.getMessage());
                Scheduler.global(plugin, () -> done.accept(null));
                return;
            }
            Scheduler.global(plugin, () -> {
                // Resolved on the global task before caching, so every cached template has already
                // been resolved.
                snapshot.resolve(plugin.getLogger());
                cache.put(arenaName, new Cached(snapshot, System.currentTimeMillis()));
                long keepMinutes = plugin.settings().keepSnapshotMinutes();
                // One expiry check is scheduled per load, never sooner than 20 ticks: 5 minutes
                // gives 6000 ticks, and 0 minutes gives 20.
                Scheduler.later(plugin, () -> expire(arenaName),
                        Math.max(20L, keepMinutes * 60L * 20L));
                done.accept(snapshot);
            });
        });
    }

    /** Drops a cached template once it has sat unused for the TTL. */
    private void expire(String arenaName) {
        Cached hit = cache.get(arenaName);
        if (hit == null) {
            return;
        }
        long keepMillis = plugin.settings().keepSnapshotMinutes() * 60_000L;
        // Example: with a 5-minute TTL (300000 ms) and last use 120000 ms ago, 180000 ms remain,
        // which reschedules the check 3600 ticks ahead at 50 ms per tick.
        long remaining = keepMillis - (System.currentTimeMillis() - hit.usedAtMillis());
        if (remaining <= 0L) {
            // conditional remove so a copy refreshed in the meantime stays
            cache.remove(arenaName, hit);
            return;
        }
        // used since - look again when it would expire
        Scheduler.later(plugin, () -> expire(arenaName), Math.max(20L, remaining / 50L));
    }

    /** Forgets a cached template, freeing its memory. */
    void forget(String arenaName) {
        // Removes whatever is there; a pending expiry then finds no entry and stops.
        cache.remove(arenaName);
    }

    /**
     * Puts back what {@code journal} recorded and clears the entities of the
     * journal's box, then runs {@code done}.
     */
    void revert(BlockJournal journal, Runnable done) {
        Cuboid box = journal.box();
        World world = Bukkit.getWorld(box.world());
        if (world == null) {
            done.run();
            return;
        }
        // Journal entries come grouped by column key; the lookups below use part.key(), so both
        // use the same packing.
        Map<Long, List<Map.Entry<Long, BlockData>>> byChunk = journal.byChunk();
        // Chests are grouped by chunk column so they ride on the same per-chunk tasks.
        Map<Long, List<Map.Entry<Long, ItemStack[]>>> chestsByChunk = new LinkedHashMap<>();
        for (Map.Entry<Long, ItemStack[]> entry : journal.containers().entrySet()) {
            long key = entry.getKey();
            chestsByChunk.computeIfAbsent(Cuboid.key(BlockJournal.x(key) >> 4, BlockJournal.z(key) >> 4),
                    c -> new ArrayList<>()).add(entry);
        }
        // Touched columns are the union of the columns with block entries and those with chest
        // entries.
        Set<Long> touched = new HashSet<>(byChunk.keySet());
        touched.addAll(chestsByChunk.keySet());
        List<Cuboid.Part> targets = new ArrayList<>();
        for (Cuboid.Part part : box.parts()) {
            // Columns the duel touched, plus any that are loaded anyway.
            if (touched.contains(part.key()) || loaded(world, part.chunkX(), part.chunkZ())) {
                targets.add(part);
            }
        }
        if (targets.isEmpty()) {
            done.run();
            return;
        }
        // Keep the touched columns loaded until the work is done.
        ticket(world, touched, true);
        // pending counts the per-column tasks; finish releases the tickets and runs done at most
        // once, whether the last task or the watchdog calls it.
        AtomicInteger pending = new AtomicInteger(targets.size());
        AtomicBoolean landed = new AtomicBoolean();
        Runnable finish = () -> {
            if (landed.compareAndSet(false, true)) {
                ticket(world, touched, false);
                done.run();
            }
        };
        for (Cuboid.Part part : targets) {
            Scheduler.atLocation(plugin, part.center(world), () -> {
                try {
                    // Blocks go back before chests, because applyChests skips positions that are
                    // no longer containers; either list may be null when the column has no entries
                    // of that kind.
                    applyBlocks(world, byChunk.get(part.key()));
                    applyChests(world, chestsByChunk.get(part.key()));
                    ArenaCleaner.clean(world, part.chunkX(), part.chunkZ(), box, journal.spawned());
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Resetting chunk "
                            + part.chunkX() + "," + part.chunkZ() + " of a slot failed", e);
                }
                // Reached on failure too, since the catch only logs, so the count always falls to
                // zero once every task has run.
                if (pending.decrementAndGet() == 0) {
                    finish.run();
                }
            });
        }
        // Watchdog: the slot is released after 30s even if a task never ran.
        Scheduler.later(plugin, () -> {
            // finish guards itself as well, so a task that finishes at the same time cannot run
            // done twice.
            if (!landed.get()) {
                plugin.getLogger().warning("A duel slot reset in " + box.world()
                        + " did not finish within 30s (" + pending.get()
                        + " chunk columns waiting) - released anyway.");
                finish.run();
            }
        }, 20L * 30L);
    }

    /** Writes the recorded block data back, skipping blocks that already match. */
    private static void applyBlocks(World world, List<Map.Entry<Long, BlockData>> entries) {
        // The column had no journal entries.
        if (entries == null) {
            return;
        }
        for (Map.Entry<Long, BlockData> entry : entries) {
            long key = entry.getKey();
            Block block = world.getBlockAt(BlockJournal.x(key), BlockJournal.y(key), BlockJournal.z(key));
            BlockData current = block.getBlockData();
            BlockData recorded = entry.getValue();
            // Blocks that already match are left alone; false turns off the physics update for the
            // write.
            if (!current.equals(recorded)) {
                block.setBlockData(recorded, false);
            }
        }
    }

    /**
     * Refills the recorded containers in the given entries; a null list means the column recorded
     * none.
     */
    private static void applyChests(World world, List<Map.Entry<Long, ItemStack[]>> entries) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<Long, ItemStack[]> entry : entries) {
            long key = entry.getKey();
            org.bukkit.block.BlockState state = world.getBlockAt(
                    BlockJournal.x(key), BlockJournal.y(key), BlockJournal.z(key)).getState();
            if (!(state instanceof Container container)) {
                continue; // not a container any more; nothing to refill
            }
            ItemStack[] contents = entry.getValue();
            // Put back into the slots they were recorded from (BlockJournal.inventory).
            Inventory inventory = BlockJournal.inventory(container);
            // Every slot is written; slots beyond the recorded array are emptied.
            int size = inventory.getSize();
            for (int i = 0; i < size; i++) {
                // Example: a 27-slot record in a 54-slot container fills slots 0-26 and empties
                // 27-53, while a longer record is cut at the container's size. Stacks are cloned
                // so the journal's own objects are never placed in the inventory.
                ItemStack stack = i < contents.length ? contents[i] : null;
                inventory.setItem(i, stack == null ? null : stack.clone());
            }
        }
    }

    /** Whether a chunk is loaded, treating an inconclusive answer as loaded. */
    private static boolean loaded(World world, int chunkX, int chunkZ) {
        try {
            return world.isChunkLoaded(chunkX, chunkZ);
        } catch (RuntimeException e) {
            // A failing check counts as loaded, so the column is processed rather than skipped.
            return true;
        }
    }

    /**
     * Adds or removes this plugin's chunk tickets on the given columns. A
     * server that does not support them is reported once and the reset goes on.
     */
    private void ticket(World world, Set<Long> columns, boolean add) {
        if (columns.isEmpty()) {
            return;
        }
        // Throwable is caught, so errors stop the loop as well as exceptions; they are reported
        // once and the reset goes on without tickets.
        try {
            for (long key : columns) {
                // Same column-key packing as elsewhere: x in the high 32 bits, z in the low 32.
                int cx = (int) (key >> 32);
                int cz = (int) key;
                if (add) {
                    world.addPluginChunkTicket(cx, cz, plugin);
                } else {
                    world.removePluginChunkTicket(cx, cz, plugin);
                }
            }
        } catch (Throwable t) {
            chunkTicketFailed(t);
        }
    }

    /** Says once that the server does not support chunk tickets. */
    void chunkTicketFailed(Throwable cause) {
        if (ticketWarned) {
            return;
        }
        ticketWarned = true;
        plugin.getLogger().info("This server does not let a plugin hold chunks loaded from here ("
                + cause + "). Resets and copies still work while the chunks are loaded.");
    }

    // ----- shutdown -----

    /**
     * Resets a slot synchronously during shutdown. With a snapshot the
     * changed columns are noted first so the next start compares only those;
     * without one, a failed reset leaves the journal on disk for the next start.
     */
    void shutdown(Slot slot, Duel duel) {
        BlockJournal journal = duel.journal();
        boolean hasSnapshot = hasSnapshot(slot.arena().name());
        // The column note is written before the reset is tried, so even if the reset throws, the
        // next start compares only these columns; it replaces the mark written by markDirty.
        if (hasSnapshot) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("since", String.valueOf(System.currentTimeMillis()));
            StringBuilder chunks = new StringBuilder();
            for (long key : duel.dirtyColumns()) {
                if (chunks.length() > 0) {
                    chunks.append(',');
                }
                // Writes the world-coordinate columns as "x:z" pairs joined by commas, the form
                // columnsOf reads back; compare later shifts them to slot-local columns.
                chunks.append((int) (key >> 32)).append(':').append((int) key);
            }
            fields.put("columns", chunks.toString());
            try {
                storage.write(DIRTY, slot.id(), fields);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not note the changed columns of " + slot.id()
                        + " - the whole slot is compared on the next start: " + e);
            }
        }
        try {
            World world = Bukkit.getWorld(journal.box().world());
            if (world == null) {
                // Thrown so that a missing world takes the same path as a failed reset.
                throw new IllegalStateException("world not loaded");
            }
            for (List<Map.Entry<Long, BlockData>> group : journal.byChunk().values()) {
                applyBlocks(world, group);
            }
            // Chests are done after every block group, so their containers exist again first.
            applyChests(world, new ArrayList<>(journal.containers().entrySet()));
            for (Cuboid.Part part : journal.box().parts()) {
                ArenaCleaner.clean(world, part.chunkX(), part.chunkZ(), journal.box(), journal.spawned(), slot.isCopy());
            }
            // With a snapshot the mark is kept even after a good reset, so the next start still
            // compares the noted columns; an overflowing journal also keeps the mark.
            if (!hasSnapshot && !journal.overflow()) {
                markClean(slot.id());
            }
        } catch (RuntimeException e) {
            // The column note written above is all the next start needs.
            if (hasSnapshot) {
                plugin.getLogger().info("Slot " + slot.id() + " could not be reset during shutdown ("
                        + e.getMessage() + ") - it is compared with its template on the next start.");
                return;
            }
            try {
                // Without a snapshot, the journal file is the only way recoverAll can restore the
                // slot; if it cannot be written, the mark stays but nothing is left to restore
                // from.
                journal.write(journalFile(slot.id()));
                plugin.getLogger().info("Slot " + slot.id() + " could not be reset during shutdown ("
                        + e.getMessage() + ") - it is reset on the next start.");
            } catch (IOException e1) {
                plugin.getLogger().warning("Slot " + slot.id()
                        + " could not be reset during shutdown and its journal could not be written (" + e1 + ").");
            }
        }
    }

    // ----- snapshots -----

    /**
     * Captures an arena's area to its snapshot file, then hands {@code done}
     * null or an error. {@code budgetMillis} is the time per tick; 0 or less
     * uses the configured clone budget. A template world that is not loaded
     * is loaded for the capture and unloaded again afterwards.
     */
    void capture(Arena arena, int budgetMillis, Consumer<String> done) {
        Cuboid box = arena.area();
        if (box == null) {
            done.accept("no-area");
            return;
        }
        World world = Bukkit.getWorld(box.world());
        boolean loadedTemplate = false;
        if (world == null) {
            world = loadTemplateWorld(box.world());
            // True only when this call loaded the world, so only a world this call loaded is
            // unloaded afterwards.
            loadedTemplate = world != null;
        }
        if (world == null) {
            done.accept("world '" + box.world() + "' is not loaded");
            return;
        }
        // A failed claim means another holder has the arena, and the capture is refused as "busy".
        if (!plugin.arenas().claim(arena.name(), CAPTURE)) {
            // A world this call loaded is unloaded again, as after a capture.
            if (loadedTemplate) Bukkit.unloadWorld(world, false);
            done.accept("busy");
            return;
        }
        Cuboid area = box.clampTo(world);
        // A caller budget of 5 ms becomes 5,000,000 ns.
        long budget = budgetMillis > 0
                ? budgetMillis * 1_000_000L : plugin.settings().cloneBudgetNanos();
        World finalWorld = world;
        boolean finalLoadedTemplate = loadedTemplate;
        // Makes sure the snapshots folder exists before the job writes into it.
        snapshots.mkdirs();
        // The job starts from a global-scheduler task and uses four times the configured clone
        // blocks per tick.
        Scheduler.global(plugin, () -> new CaptureJob(plugin, area, snapshotFile(arena.name()),
                biomeFile(arena.name()), plugin.settings().cloneBlocksPerTick() * 4, budget, true,
                result -> {
            // The claim is released first and on every outcome, so a failed capture does not leave
            // the arena busy.
            plugin.arenas().release(arena.name(), CAPTURE);
            // The next duel must read the new file, not a cached copy of the old one.
            forget(arena.name());
            if (result.ok()) {
                plugin.getLogger().info("Snapshot of arena " + arena.name() + ": "
                        + result.blocks() + " blocks, " + result.palette()
                        + " kinds, " + result.fileBytes() + " bytes on disk, "
                        + result.millis() + " ms.");
            }
            if (finalLoadedTemplate) {
                try {
                    // false unloads the world without saving it.
                    Bukkit.unloadWorld(finalWorld, false);
                } catch (RuntimeException e) {
                    plugin.getLogger().fine("Template world stays loaded: " + e);
                }
            }
            done.accept(result.ok() ? null : result.error());
        }).start());
    }

    /**
     * Loads a world whose folder exists in the world container or under the
     * main world's dimensions/minecraft folder; null when there is no such
     * folder or loading fails.
     */
    private World loadTemplateWorld(String name) {
        File folder = Bukkit.getWorldContainer();
        // The main world is the first loaded world, or "world" when none is loaded; its
        // dimensions/minecraft folder is the second place a template folder is looked for.
        String mainWorld = Bukkit.getWorlds().isEmpty()
                ? "world" : Bukkit.getWorlds().get(0).getName();
        File inContainer = new File(folder, name);
        File inMainWorld = new File(folder,
                mainWorld + File.separator + "dimensions" + File.separator + "minecraft" + File.separator + name);
        if (!inContainer.isDirectory() && !inMainWorld.isDirectory()) {
            return null;
        }
        try {
            plugin.getLogger().info("Loading template world '" + name + "' for the snapshot.");
            return new WorldCreator(name).createWorld();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Could not load template world '" + name + "': " + e);
            return null;
        }
    }

    private static boolean sameBox(Cuboid a, Cuboid b) {
        return a.world().equals(b.world())
                && a.minX() == b.minX() && a.maxX() == b.maxX()
                && a.minZ() == b.minZ() && a.maxZ() == b.maxZ()
                && b.minY() >= a.minY() && b.maxY() <= a.maxY();
    }

    // ----- startup recovery -----

    /**
     * Restores slots left marked in use by a previous run: from the journal
     * when one was written, otherwise by comparing with the arena snapshot.
     */
    void recoverAll() {
        // Iterates over a copy because markClean removes entries from the set during the loop.
        for (String slotId : List.copyOf(dirty)) {
            Slot slot = plugin.arenas().slot(slotId);
            if (slot == null) {
                // The slot no longer exists, so its mark and any journal are dropped.
                markClean(slotId);
                continue;
            }
            if (!plugin.arenas().claim(slotId, RECOVERY)) {
                // A slot someone else holds is skipped and keeps its mark for a later pass.
                continue;
            }
            // Runs after any outcome: it clears the mark, releases the recovery claim, and lets
            // the queue try matching now that the slot is free.
            Runnable after = () -> {
                markClean(slotId);
                plugin.arenas().release(slotId, RECOVERY);
                plugin.queue().tryMatch();
            };
            File journal = journalFile(slotId);
            // A journal written at shutdown takes precedence over the snapshot; an unreadable one
            // falls through to the snapshot path below.
            if (journal.isFile()) {
                try {
                    BlockJournal saved = BlockJournal.read(journal);
                    plugin.getLogger().info("Slot " + slotId + " was in use at the last shutdown - putting back "
                            + saved.size() + " blocks.");
                    revert(saved, after);
                    continue;
                } catch (IOException e) {
                    plugin.getLogger().warning("The journal of slot " + slotId + " could not be read ("
                            + e.getMessage() + ") - using the template.");
                }
            }
            if (hasSnapshot(slot.arena().name())) {
                // The column list noted at shutdown, if any, limits the compare.
                Set<Long> changed = columnsOf(storage.read(DIRTY, slotId).get("columns"));
                plugin.getLogger().info("Slot " + slotId + " was in use when the server went down -"
                        + (changed == null ? " comparing all of it"
                        : " comparing " + changed.size() + " chunk columns") + " with its template.");
                compare(slot, changed, null, after);
                continue;
            }
            plugin.getLogger().warning("Slot " + slotId + " was in use when the server went down "
                    + "and its arena has no snapshot - blocks changed in that duel stay changed. "
                    + "/duel arena snapshot " + slot.arena().name() + " prevents this.");
            // Nothing can be restored, but the mark is still cleared and the slot released so it
            // can be used again.
            after.run();
        }
    }
}
