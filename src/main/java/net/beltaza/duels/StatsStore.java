/*
 * Keeps each player's duel record in memory, updates it on every fight or admin change, and writes
 * changed records to the storage backend. Every change replaces the player's immutable record
 * through compute, refreshes the lower-case name index and marks the id dirty. save builds string
 * maps of the dirty records, or of all of them, on the caller's thread, then queues them on one
 * background writer thread, waiting for the write or not. A failed write sets writeFailed, which
 * makes the next save a full one. load must run first because it clears and refills the maps;
 * startAutoSave schedules incremental saves, and shutdown stops them, writes everything once more
 * while waiting, and drains the writer.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.storage.Storage;

/**
 * Duel statistics, kept in memory and written to the storage backend.
 *
 * <p>Saving can run off the main thread, shutdown writes everything
 * once more, and a broken record is skipped on load instead of failing
 * the rest.
 *
 * <p>Records carry the player's name as well, so that the leader board
 * can print something readable for players who are offline.
 */
public final class StatsStore {

    /** One fighter record. Immutable - updates replace the entry. */
    public record Record(String name, int wins, int losses, int streak, int best, String regions) {
        /** A record without streak and regions. */
        Record(String name, int wins, int losses) {
            // Streak and best start at zero, and regions start as the empty string, which
            // regions(UUID) reads as having no regions.
            this(name, wins, losses, 0, 0, "");
        }

        /** Wins per loss; a loss-free record is its own ratio. */
        public double ratio() {
            // For example, 6 wins and 0 losses give 6.0, and 6 wins and 4 losses give 1.5; the
            // cast to double keeps the division from truncating.
            return losses <= 0 ? wins : (double) wins / losses;
        }

        /** Fights decided so far. */
        public int fights() {
            return wins + losses;
        }
    }

    /** The namespace in the storage backend. */
    private static final String NS = "stats";

    private final DuelsPlugin plugin;
    private final Storage storage;

    /** Records by id. Concurrent - also read from the save thread. */
    private final Map<UUID, Record> byPlayer = new ConcurrentHashMap<>();
    /** Lower-case name to id. */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    /** Ids whose record changed since the last save - the only ones that need writing. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /** Writes stay ordered, so an older snapshot cannot finish after a newer one. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKDuels-Save"));

    /**
     * Set by a write that may run on the writer thread and read by the next save on the caller's
     * thread, hence volatile; while it is true, every save writes all records.
     */
    private volatile boolean writeFailed;
    /**
     * Null whenever no periodic save is scheduled; only startAutoSave and stopAutoSave change it.
     */
    private Scheduler.Task saveTask;

    /**
     * @param plugin owning plugin
     * @param storage where the records live
     */
    public StatsStore(DuelsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * @param uuid player id
     * @param name online name, used only as a fallback
     * @return the record, or a zero one for a player never seen before
     */
    public Record of(UUID uuid, String name) {
        Record record = byPlayer.get(uuid);
        // The zero fallback is neither stored nor marked dirty, so known still answers false for
        // this player afterwards.
        return record != null ? record : new Record(name, 0, 0);
    }

    /**
     * @param uuid player id
     * @return the region ids stored for the player, possibly empty
     */
    public Set<String> regions(UUID uuid) {
        Record record = byPlayer.get(uuid);
        Set<String> out = new LinkedHashSet<>();
        if (record != null && !record.regions().isEmpty()) {
            // Regions are stored as one comma-joined string; "a, ,b" yields a and b, because blank
            // pieces are skipped and the others trimmed, and the LinkedHashSet keeps their order.
            for (String id : record.regions().split(",")) {
                if (!id.isBlank()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    /**
     * Store a player's region ids.
     *
     * @param uuid player id
     * @param name current name
     * @param regions the full set to store
     */
    public void regions(UUID uuid, String name, Set<String> regions) {
        String joined = String.join(",", regions);
        // Keeps the old name, counts and streaks and replaces only the region string; an unseen
        // player gets a zero record under the given name, and byName is left unchanged.
        byPlayer.compute(uuid, (id, old) -> old == null
                ? new Record(name, 0, 0, 0, 0, joined)
                : new Record(old.name(), old.wins(), old.losses(), old.streak(), old.best(), joined));
        dirty.add(uuid);
    }

    /**
     * @param uuid player id
     * @return whether the player has ever been recorded locally
     */
    public boolean known(UUID uuid) {
        return byPlayer.containsKey(uuid);
    }

    /**
     * @param name online name
     * @return the best-known id for that name, or null
     */
    public UUID findByName(String name) {
        // Keys are lower-cased with Locale.ROOT on both put and get, so lookup ignores case; when
        // two ids used the same name, the last one stored wins.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @param limit how many to return
     * @return the overall leader board: most wins, then fewest losses, then name
     */
    public List<Map.Entry<UUID, Record>> top(int limit) {
        // Sorts a copy of the entries, so the live map is never reordered; every call sorts all
        // records.
        List<Map.Entry<UUID, Record>> all = new ArrayList<>(byPlayer.entrySet());
        // For example, A with 10 wins and 2 losses, B with 10 and 1, and C with 12 and 9 come out
        // as C, B, A; only full ties on both counts fall through to the name.
        Comparator<Map.Entry<UUID, Record>> order = Comparator
                .<Map.Entry<UUID, Record>>comparingInt(e -> e.getValue().wins()).reversed()
                .thenComparingInt(e -> e.getValue().losses())
                .thenComparing(e -> e.getValue().name());
        all.sort(order);
        // The result is a view of the sorted copy; limit must not be negative, or subList throws.
        return all.subList(0, Math.min(limit, all.size()));
    }

    /**
     * @return how many players have a record
     */
    public int size() {
        return byPlayer.size();
    }

    /**
     * Record the outcome of a duel.
     *
     * @param winnerId winner id
     * @param winnerName winner name
     * @param loserId loser id
     * @param loserName loser name
     */
    public void record(UUID winnerId, String winnerName, UUID loserId, String loserName) {
        // Each side goes through bump, so the winner's streak grows and the loser's streak resets.
        bump(winnerId, winnerName, 1, 0);
        bump(loserId, loserName, 0, 1);
    }

    /**
     * Apply a delta to one player's record.
     *
     * <p>The win streak rides along: a win extends it, a loss breaks it to
     * zero, and no change leaves it as it is. The longest streak ever is
     * kept beside it.
     *
     * @param id player id
     * @param name current name
     * @param wins win delta
     * @param losses loss delta
     */
    private void bump(UUID id, String name, int wins, int losses) {
        byPlayer.compute(id, (uuid, old) -> {
            if (old == null) {
                // A first record takes the delta as its streak, so a first win starts streak and
                // best at 1 and a first loss leaves both at 0.
                return new Record(name, wins, losses, wins, wins, "");
            }
            // For example, streak 3 and best 5: a win gives 4, best stays 5; a loss then gives 0,
            // best still 5; a delta of 0 wins and 0 losses keeps the streak at 3.
            int streak = wins > 0 ? old.streak() + wins : (losses > 0 ? 0 : old.streak());
            // The stored name is replaced with the current one here, while add and regions keep
            // the old name.
            return new Record(name, old.wins() + wins, old.losses() + losses, streak,
                    Math.max(old.best(), streak), old.regions());
        });
        // A renamed player's old lower-case name stays in byName, still pointing to the same id.
        byName.put(name.toLowerCase(Locale.ROOT), id);
        dirty.add(id);
    }

    /**
     * Add wins and losses to a player directly, without invoking the duel
     * flow.
     *
     * @param id player id
     * @param name current name
     * @param wins win delta
     * @param losses loss delta
     */
    public void add(UUID id, String name, int wins, int losses) {
        // Deltas are added as given, so negative values lower the counts; streak and best are
        // carried over unchanged, and a new record starts them at zero even when wins is positive.
        byPlayer.compute(id, (uuid, old) -> old == null
                ? new Record(name, wins, losses)
                : new Record(old.name(), old.wins() + wins, old.losses() + losses,
                        old.streak(), old.best(), old.regions()));
        byName.put(name.toLowerCase(Locale.ROOT), id);
        dirty.add(id);
    }

    /**
     * Read the stored records.
     *
     * <p>A record with an unreadable id is skipped rather than fatal.
     */
    public void load() {
        // Clearing dirty drops any unsaved changes, so load belongs before the first update, not
        // after.
        byPlayer.clear();
        byName.clear();
        dirty.clear();
        int broken = 0;
        for (var row : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                broken++;
                continue;
            }
            // Records without a name get "?", and all of them then share the byName key "?".
            String name = row.getValue().getOrDefault("name", "?");
            // Every count goes through number, so a missing, blank, unparsable or negative stored
            // value becomes 0.
            Record record = new Record(name, number(row.getValue().get("wins")),
                    number(row.getValue().get("losses")), number(row.getValue().get("streak")),
                    number(row.getValue().get("best-streak")), row.getValue().getOrDefault("regions", ""));
            byPlayer.put(id, record);
            byName.put(name.toLowerCase(Locale.ROOT), id);
        }
        plugin.getLogger().info("Loaded duel statistics for " + byPlayer.size() + " players"
                + (broken > 0 ? " (" + broken + " unreadable entries skipped)" : "") + ".");
    }

    /**
     * For example, " 7 " gives 7, "-3" gives 0, "abc" gives 0 and null gives 0.
     */
    private static int number(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @param key one-time migration key
     * @return whether that migration already ran
     */
    public boolean imported(String key) {
        // Any stored value under the key counts as done; what it holds is never checked.
        return !storage.read("imports", key).isEmpty();
    }

    /**
     * Mark a one-time migration as done.
     *
     * @param key key to mark
     */
    public void markImported(String key) {
        // The stored time is informational; imported only checks that something is there.
        storage.write("imports", key, Map.of("at", String.valueOf(System.currentTimeMillis())));
    }

    /**
     * Start the periodic save.
     *
     * @param seconds interval in seconds
     */
    public void startAutoSave(int seconds) {
        // Cancels any earlier timer first, so repeated calls never run two periodic saves.
        stopAutoSave();
        // The interval is raised to at least 30 seconds and multiplied by 20: 45 gives 900, and 10
        // is raised to 30 and gives 600. The first run waits one full period.
        long period = Math.max(30, seconds) * 20L;
        // Periodic saves are incremental and queued on the writer, so the timer never waits on
        // storage.
        saveTask = Scheduler.timer(plugin, () -> save(false, false), period, period);
    }

    /**
     * Stop the periodic save.
     */
    public void stopAutoSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Write records to the storage backend.
     *
     * <p>Only records that changed since the last save are written, unless
     * a whole save is asked for or the previous write failed. The snapshot
     * is taken up front, on the caller's thread, so that what gets written
     * is exactly what was current at that moment.
     *
     * @param whole write every record when true, only the changed ones otherwise
     * @param wait finish before returning when true, queue and return otherwise
     */
    public void save(boolean whole, boolean wait) {
        // A failed save already removed its ids from dirty, so only a full rewrite gets those
        // records stored again.
        if (writeFailed) {
            whole = true;
        }
        // Returns before building a snapshot when nothing changed and no full save is needed.
        if (!whole && dirty.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        for (var entry : byPlayer.entrySet()) {
            // remove both tests the flag and clears it, so an id marked dirty after this check
            // stays dirty for the next save.
            if (whole || dirty.remove(entry.getKey())) {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("name", entry.getValue().name());
                values.put("wins", String.valueOf(entry.getValue().wins()));
                values.put("losses", String.valueOf(entry.getValue().losses()));
                values.put("streak", String.valueOf(entry.getValue().streak()));
                values.put("best-streak", String.valueOf(entry.getValue().best()));
                // Empty regions are left out; load reads the missing key back as the empty string.
                if (!entry.getValue().regions().isEmpty()) {
                    values.put("regions", entry.getValue().regions());
                }
                // Keyed by the id's string form, which load turns back with UUID.fromString.
                snapshot.put(entry.getKey().toString(), values);
            }
        }
        if (whole) {
            // Clears flags the full snapshot already covered, so the next incremental save starts
            // empty.
            dirty.clear();
        }
        if (snapshot.isEmpty()) {
            return;
        }
        // writeFailed is cleared only after every write and the flush of a whole snapshot succeed,
        // as an incremental one lacks the records a failed one held; a RuntimeException stops the
        // remaining writes of this snapshot.
        boolean full = whole;
        Runnable task = () -> {
            try {
                snapshot.forEach((id, values) -> storage.write(NS, id, values));
                storage.flush();
                if (full) writeFailed = false;
            } catch (RuntimeException e) {
                writeFailed = true;
                plugin.getLogger().log(Level.SEVERE, "Could not save duel statistics - will retry on the next save", e);
            }
        };
        // When waiting, the task still runs on the writer, after the snapshots queued before it, and
        // the caller waits for it.
        if (wait) {
            CompletableFuture.runAsync(task, writer).join();
        } else {
            // The single writer thread runs queued snapshots one at a time, in the order they were
            // submitted.
            writer.execute(task);
        }
    }

    /**
     * Stop the periodic save and write one last, complete set.
     */
    public void shutdown() {
        // Stopping the timer first keeps a periodic save from being queued after the final one.
        stopAutoSave();
        save(true, true);
        // Tasks already queued still run after shutdown; awaitTermination gives them up to 10
        // seconds.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Duel statistics did not finish saving within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
