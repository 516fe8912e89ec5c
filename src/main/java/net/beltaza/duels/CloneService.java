/*
 * Queues arena copy tasks and runs them one at a time, each laying a template arena's saved
 * snapshot (plus its biome map when that file exists) into a grid cell of the arena world, either
 * as a new copy or as a re-copy over an existing one. Requests put Tasks on the queue and
 * startNext takes the head, reads the files on an async thread and hands them to begin, which
 * builds a CloneJob whose listener calls progressed and done. done records the outcome and
 * schedules the next task. The queue and the running task's progress index are kept in storage
 * under one namespace, so resume can rebuild the queue after a restart and continue the first task
 * part-way.
 */
package net.beltaza.duels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.storage.Storage;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class CloneService {

    /**
     * fresh is passed straight to CloneJob; refresh marks a re-copy of a cell that is already a
     * copy and is run under a recovery claim on its slot; persist decides whether the task is
     * written to storage, and every task created here sets it.
     */
    private record Task(String arena, int cell, boolean fresh, boolean refresh, boolean persist) {}

    private final DuelsPlugin plugin;
    private final Storage storage;
    private static final String NS = "clone";

    private final Deque<Task> queue = new ArrayDeque<>();
    /**
     * Players who asked for copies, keyed by name so repeat requests keep one entry; they get
     * every later announcement while online, and nothing shown here removes them.
     */
    private final Map<String, UUID> starters = new LinkedHashMap<>();
    private Task current;
    private CloneJob job;
    /** The current task stopped while its snapshot was read; begin ends it as cancelled. */
    private Task stopped;
    /**
     * resumeFrom, resumeArena and resumeCell are set by resume and used once by startNext, only
     * for the task whose arena and cell both match.
     */
    private int resumeFrom;
    private String resumeArena;
    private int resumeCell = -1;
    /**
     * Time of the last background flush started by progressed, which limits those flushes to one
     * per five seconds.
     */
    private long lastFlush;

    /**
     * Last tenth of progress announced; begin resets it to -1 so each job announces again from the
     * start.
     */
    private int lastTenth = -1;
    private volatile String runningLabel = "";
    private volatile int percent;

    CloneService(DuelsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Returns null when tasks were queued, or a message key, some with a ":value" suffix. settled
     * counts existing copies plus queued new copies, so with 2 copies, 1 queued and total 5,
     * settled is 3 and tasks for copies 4 and 5 are added.
     */
    synchronized String request(Arena arena, int total, CommandSender sender) {
        String problem = checkTemplate(arena);
        if (problem != null) return problem;
        int settled = arena.copies().size() + queued(arena.name());
        if (total <= settled) return "clone-enough:" + settled;

        // Every name the new copies would use, such as "name-4" and "name-5", must not already
        // belong to an arena, or nothing is queued.
        for (int want = settled + 1; want <= total; want++)
            if (plugin.arenas().get(arena.name() + "-" + want) != null)
                return "clone-name-taken:" + arena.name() + "-" + want;

        // The set grows inside the loop, so each freeCell call also sees the cells handed to
        // earlier tasks of this request.
        Set<Integer> reserved = new HashSet<>(plugin.arenas().usedCells());
        for (int i = settled; i < total; i++) {
            int cell = ArenaWorld.freeCell(reserved);
            reserved.add(cell);

            // A cell that was retired gets fresh set to false.
            boolean fresh = !plugin.arenas().retired(cell);
            queue.add(new Task(arena.name(), cell, fresh, false, true));
        }
        remember(sender);
        persistQueue();
        startNext();
        return null;
    }

    /**
     * Queues a re-copy of every existing copy; nothing checks for tasks already queued, so calling
     * it twice queues each cell twice.
     */
    synchronized String refresh(Arena arena, CommandSender sender) {
        String problem = checkTemplate(arena);
        if (problem != null) return problem;
        if (arena.copies().isEmpty()) return "clone-none";
        for (int cell : arena.copies()) queue.add(new Task(arena.name(), cell, false, true, true));
        remember(sender);
        persistQueue();
        startNext();
        return null;
    }

    private String checkTemplate(Arena arena) {
        if (arena.area() == null) return "clone-no-area";
        if (!arena.complete()) return "clone-no-spawns";
        if (!plugin.resets().hasSnapshot(arena.name())) return "clone-no-snapshot";
        Cuboid area = arena.area();
        int spacing = plugin.arenaWorld().spacing();
        // The template plus a 16-block margin must fit inside the grid spacing on both axes; with
        // spacing 200, a 190-wide area gives 206 and is refused.
        if (area.sizeX() + 16 > spacing || area.sizeZ() + 16 > spacing)
            return "clone-too-wide:" + spacing;
        if (plugin.arenaWorld().ensure() == null) return "clone-no-world";
        return null;
    }

    private void remember(CommandSender sender) {
        if (sender instanceof Player player) starters.put(player.getName(), player.getUniqueId());
    }

    /**
     * A null arena clears the whole queue. Only the running job is cancelled here, or, before begin
     * has made it, the current task is marked for begin to end as cancelled; current stays set
     * until the job, or begin, reports back through done.
     */
    synchronized void stop(String arena) {

        queue.removeIf(task -> arena == null || task.arena().equals(arena));
        if (current != null && (arena == null || current.arena().equals(arena))) {
            if (job != null) job.cancel();
            else stopped = current;
        }
        persistQueue();
    }

    /**
     * Runs at most one task: it returns while current is set, and only done clears it.
     */
    private void startNext() {
        if (current != null) return;
        Task next = queue.poll();
        if (next == null) return;
        current = next;
        // The stored offset applies only to the exact arena and cell resume recorded, and is
        // cleared after use so no later task starts part-way.
        int from = next.arena().equals(resumeArena) && next.cell() == resumeCell ? resumeFrom : 0;
        if (from > 0) {
            resumeFrom = 0;
            resumeCell = -1;
        }
        Arena arena = plugin.arenas().get(next.arena());
        // The template is gone or has no area, so the task is ended through done and the next one
        // is scheduled.
        if (arena == null || arena.area() == null) {
            done(null);
            return;
        }

        // A re-copy claims the copy's slot under RECOVERY so the slot is not handed out while its
        // blocks are rewritten.
        if (next.refresh()) {
            Slot slot = slotOfCell(arena, next.cell());
            // The copy's slot is in use; try again later.
            if (slot != null && !plugin.arenas().claim(slot.id(), ResetService.RECOVERY)) {
                // The task goes to the back of the queue and current is cleared, so the queue is
                // not stuck behind a busy slot; a retry is scheduled with a delay of 200.
                queue.addLast(next);
                current = null;
                Scheduler.later(plugin, this::startNextSync, 200L);
                return;
            }
        }
        File snapshotFile = plugin.resets().snapshotFile(arena.name());
        File biomeFile = plugin.resets().biomeFile(arena.name());
        // File reading runs off the main thread; the result or the read error is handed back
        // through the global scheduler.
        Scheduler.async(plugin, () -> {
            BiomeMap biomes = null;
            Snapshot snapshot;
            try {
                snapshot = Snapshot.read(snapshotFile);
                if (biomeFile.isFile()) biomes = BiomeMap.read(biomeFile);
            } catch (IOException failure) {
                Scheduler.global(plugin, () -> done("snapshot: " + failure.getMessage()));
                return;
            }
            // Effectively final copy of biomes for the lambda below.
            BiomeMap loadedBiomes = biomes;
            Scheduler.global(plugin, () -> begin(arena, next, snapshot, loadedBiomes, from));
        });
    }

    private synchronized void startNextSync() {
        startNext();
    }

    /**
     * Synchronized because it runs from a scheduler callback. The copy's offset comes from the
     * cell, and the work per tick is bounded by the block count and nanosecond budget from
     * settings.
     */
    private synchronized void begin(Arena arena, Task task, Snapshot snapshot, BiomeMap biomes, int from) {
        if (stopped == task) {
            done("cancelled");
            return;
        }
        World world = plugin.arenaWorld().ensure();
        if (world == null) {
            done("arena world not loaded");
            return;
        }
        snapshot.resolve(plugin.getLogger());
        if (biomes != null) biomes.resolve();
        int dx = plugin.arenaWorld().dx(arena.area(), task.cell());
        int dz = plugin.arenaWorld().dz(arena.area(), task.cell());
        int number = copyNumber(arena, task);
        runningLabel = arena.name() + " #" + number;
        lastTenth = -1;
        percent = 0;

        job = new CloneJob(plugin, snapshot, biomes, world, dx, dz, task.fresh(),
                plugin.settings().cloneBlocksPerTick(), plugin.settings().cloneBudgetNanos(),
                new CloneJob.Listener() {
                    @Override public void progress(int done, int total) { CloneService.this.progressed(task, done, total); }
                    @Override public void finished(String failure) { CloneService.this.done(failure); }
                });
        if (from > 0) {
            // Percent reached by the stored offset, e.g. from 30 of 120 parts gives 25; Math.max
            // keeps a zero part count from dividing by zero.
            say("clone-resumed", Map.of("arena", arena.name(), "copy", String.valueOf(number),
                    "percent", String.valueOf(from * 100 / Math.max(1, job.totalParts()))));
        } else {
            say("clone-started", Map.of("arena", arena.name(), "copy", String.valueOf(number),
                    "cells", String.valueOf(task.cell())));
        }
        job.start(from);
    }

    /**
     * One-based position of the cell among the template's copies; a cell not yet recorded gets the
     * next number, so copies [4, 9] give 2 for cell 9 and 3 for cell 12.
     */
    private int copyNumber(Arena arena, Task task) {
        List<Integer> copies = arena.copies();
        int i = copies.indexOf(task.cell());
        return i >= 0 ? i + 1 : copies.size() + 1;
    }

    /**
     * Called from the job's listener. With done 47 of 120, percent is 39 and tenth is 3, announced
     * as "30"; tenths 0 and 10 are never announced, and each tenth only once per job.
     */
    private synchronized void progressed(Task task, int done, int total) {
        percent = done * 100 / Math.max(1, total);

        int tenth = done * 10 / Math.max(1, total);
        if (tenth != lastTenth && tenth < 10) {
            lastTenth = tenth;
            if (tenth > 0) say("clone-progress", Map.of("arena", task.arena(),
                    "percent", String.valueOf(tenth * 10),
                    "seconds", String.valueOf(job == null ? 0L : job.runtimeMillis() / 1000L)));
        }
        // The row written holds the cell list and the part index reached, which persistQueue and
        // resume read back; writing happens on every call, flushing at most every five seconds on
        // an async thread.
        if (!task.persist()) return;
        try {
            storage.write(NS, task.arena(), queueRow(task, done));
            long now = System.currentTimeMillis();
            if (now - lastFlush > 5000L) {
                lastFlush = now;
                Scheduler.async(plugin, () -> {
                    try { storage.flush(); } catch (RuntimeException failure) {
                        plugin.getLogger().warning("Could not save the copy progress: " + failure);
                    }
                });
            }
        } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not note the copy progress", failure);
        }
    }

    /**
     * current and job are cleared first so the next startNext can run; with no task there is
     * nothing to record and no next task is scheduled.
     */
    private synchronized void done(String failure) {
        Task task = current;
        CloneJob ran = job;
        current = null;
        job = null;
        runningLabel = "";
        if (task == null) return;

        Arena arena = plugin.arenas().get(task.arena());
        if (failure == null && arena != null) {
            long seconds = ran == null ? 0L : ran.runtimeMillis() / 1000L;
            long wrote = ran == null ? 0L : ran.written();
            // A new copy is added to the template's copies and its cell unretired; a re-copy
            // instead releases its slot's recovery claim and marks the slot clean.
            if (!task.refresh()) {
                arena.addCopy(task.cell());
                plugin.arenas().unretire(task.cell());
                plugin.arenas().changed();
            } else {
                Slot slot = slotOfCell(arena, task.cell());
                if (slot != null) {

                    plugin.arenas().release(slot.id(), ResetService.RECOVERY);
                    plugin.resets().markClean(slot.id());
                }
            }
            say("clone-done", Map.of("arena", task.arena(), "copy", String.valueOf(copyNumber(arena, task)),
                    "seconds", String.valueOf(seconds), "blocks", String.valueOf(wrote),
                    "left", String.valueOf(queued(task.arena()))));
            plugin.getLogger().info("Copy of " + task.arena() + " in cell " + task.cell() + ": " + wrote
                    + " blocks in " + (ran == null ? 0L : ran.runtimeMillis()) + " ms.");
            persistQueue();
            // A finished copy can mean a free arena, so matchmaking is tried again.
            plugin.queue().tryMatch();
        } else if (failure != null) {

            // A cancellation while the plugin is disabled returns before announcing or rewriting
            // the queue, leaving the stored rows for resume.
            if ("cancelled".equals(failure) && !plugin.isEnabled()) return;
            // A new copy ended part-way may have left blocks in its cell, so the cell is retired:
            // the next copy there writes air too.
            if (!task.refresh()) {
                plugin.arenas().retire(task.cell());
                plugin.arenas().save();
            } else if (arena != null) {

                Slot slot = slotOfCell(arena, task.cell());
                if (slot != null) plugin.arenas().release(slot.id(), ResetService.RECOVERY);
            }
            say("clone-failed", Map.of("arena", task.arena(), "reason", failure));
            persistQueue();
        }

        // The next task is scheduled rather than started here, and only while the plugin is
        // enabled.
        if (plugin.isEnabled()) Scheduler.global(plugin, this::startNextSync);
    }

    /**
     * Matches slots by the same Arena instance and the cell; null when the copy has no slot.
     */
    private Slot slotOfCell(Arena arena, int cell) {
        for (Slot slot : plugin.arenas().slots())
            if (slot.arena() == arena && slot.cell() == cell) return slot;
        return null;
    }

    private void say(String message, Map<String, String> values) {
        plugin.send(Bukkit.getConsoleSender(), message, values);
        // Iterates over a copy of the values; each player's message is sent through that player's
        // entity scheduler.
        for (UUID uuid : new ArrayList<>(starters.values())) {
            Player player = plugin.online(uuid);
            if (player != null) Scheduler.atEntity(plugin, player, () -> plugin.send(player, message, values));
        }
    }

    /**
     * Empty string when idle, otherwise the running copy's label and percent plus the queue
     * length.
     */
    synchronized String status() {
        if (current == null) return queue.isEmpty() ? "" : queue.size() + " waiting";
        return runningLabel + " " + percent + "%, " + queue.size() + " more waiting";
    }

    /**
     * Cells about to become new copies; re-copies are left out because their cells already belong
     * to copies.
     */
    synchronized Set<Integer> reservedCells() {
        Set<Integer> cells = new HashSet<>();
        for (Task task : queue) if (!task.refresh()) cells.add(task.cell());
        if (current != null && !current.refresh()) cells.add(current.cell());
        return cells;
    }

    /**
     * Counts new copies still pending for the arena, including the running one; re-copies are not
     * counted.
     */
    private int queued(String arena) {
        int count = 0;
        for (Task task : queue) if (task.arena().equals(arena) && !task.refresh()) count++;
        if (current != null && current.arena().equals(arena) && !current.refresh()) count++;
        return count;
    }

    /**
     * Builds the running arena's storage row: the running task first, then that arena's queued
     * tasks, as "cell:flags" entries such as "12:fn,13:or", where f/o is fresh and r/n is refresh.
     */
    private Map<String, String> queueRow(Task running, int progress) {
        Map<String, String> row = new LinkedHashMap<>();
        StringBuilder cells = new StringBuilder();

        List<Task> order = new ArrayList<>();
        if (running != null) order.add(running);
        for (Task task : queue) {
            if (running != null && !task.arena().equals(running.arena())) continue;
            order.add(task);
        }
        for (Task task : order) {
            if (!task.persist()) continue;
            if (cells.length() > 0) cells.append(',');
            cells.append(task.cell()).append(':')
                    .append(task.fresh() ? 'f' : 'o')
                    .append(task.refresh() ? 'r' : 'n');
        }
        row.put("cells", cells.toString());
        row.put("index", String.valueOf(progress));
        return row;
    }

    /**
     * Rewrites storage to match the queue: rows for arenas with no persisted tasks are deleted,
     * and each remaining arena gets one row in the same format as queueRow.
     */
    private void persistQueue() {
        Map<String, List<Task>> byArena = new LinkedHashMap<>();
        if (current != null && current.persist()) byArena.computeIfAbsent(current.arena(), k -> new ArrayList<>()).add(current);
        for (Task task : queue)
            if (task.persist()) byArena.computeIfAbsent(task.arena(), k -> new ArrayList<>()).add(task);
        try {
            for (String old : storage.readAll(NS).keySet())
                if (!byArena.containsKey(old)) storage.delete(NS, old);
            for (Map.Entry<String, List<Task>> entry : byArena.entrySet()) {
                Task head = entry.getValue().get(0);
                Map<String, String> row = new LinkedHashMap<>();
                StringBuilder cells = new StringBuilder();
                for (Task task : entry.getValue()) {
                    if (cells.length() > 0) cells.append(',');
                    cells.append(task.cell()).append(':')
                            .append(task.fresh() ? 'f' : 'o')
                            .append(task.refresh() ? 'r' : 'n');
                }
                row.put("cells", cells.toString());
                // Only the row headed by the running task keeps its progress, read back from what
                // progressed wrote; every other row starts at 0.
                row.put("index", head == current ? String.valueOf(currentIndex()) : "0");
                storage.write(NS, entry.getKey(), row);
            }
            // Flushed synchronously here; a storage failure is only logged and the queue in memory
            // stays as it is.
            storage.flush();
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Could not save the copy queue: " + failure);
        }
    }

    /**
     * Returns the last index stored for the running task, or 0 when there is no row, no index or a
     * value that does not parse.
     */
    private int currentIndex() {
        Map<String, String> row = current == null ? Map.of() : storage.read(NS, current.arena());
        try { return Integer.parseInt(row.getOrDefault("index", "0")); } catch (NumberFormatException broken) { return 0; }
    }

    /**
     * Rebuilds the queue from storage after a restart. An entry without flags defaults to "fn",
     * cells that already are copies skip their new-copy tasks, duplicates are skipped, and a
     * malformed entry is dropped alone.
     */
    synchronized void resume() {
        Map<String, Map<String, String>> all = storage.readAll(NS);
        boolean resumePending = true;
        for (Map.Entry<String, Map<String, String>> entry : all.entrySet()) {
            Arena arena = plugin.arenas().get(entry.getKey());
            if (arena == null) continue;
            Map<String, String> row = entry.getValue();
            boolean first = true;
            for (String part : row.getOrDefault("cells", "").split(",")) {
                boolean firstOfArena = first;
                first = false;
                String[] bits = part.split(":");
                try {
                    int cell = Integer.parseInt(bits[0].trim());
                    String mode = bits.length > 1 ? bits[1] : "fn";
                    boolean refresh = mode.indexOf('r') >= 0;
                    if (!refresh && arena.copies().contains(cell)) continue;
                    if (alreadyQueued(arena.name(), cell)) continue;
                    queue.add(new Task(arena.name(), cell, mode.indexOf('f') >= 0, refresh, true));
                    // The stored index belongs to the head of a row, so only the first row head
                    // that is queued gets the resume offset.
                    if (firstOfArena && resumePending) {
                        resumeArena = arena.name();
                        resumeCell = cell;
                        try { resumeFrom = Integer.parseInt(row.getOrDefault("index", "0")); }
                        catch (NumberFormatException broken) { resumeFrom = 0; }
                        resumePending = false;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (!queue.isEmpty()) {
            plugin.getLogger().info("Resuming " + queue.size() + " unfinished arena copies.");
            startNext();
        }
    }

    /**
     * Compares arena and cell only, so a new copy and a re-copy of the same cell count as
     * duplicates.
     */
    private boolean alreadyQueued(String arena, int cell) {
        if (current != null && current.arena().equals(arena) && current.cell() == cell) return true;
        for (Task task : queue) if (task.arena().equals(arena) && task.cell() == cell) return true;
        return false;
    }

    /**
     * Cancels the running job and flushes whatever progress has been written so far.
     */
    synchronized void shutdown() {
        if (job != null) job.cancel();
        try { storage.flush(); } catch (RuntimeException ignored) {}
    }
}
