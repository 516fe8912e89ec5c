/*
 * Walks a cuboid part by part in time-limited slices, each scheduled through NextTick at the
 * part's center, calling the subclass hooks per block and at the start and end of each part. pump
 * keeps up to parallel parts active, pre-requests chunks of upcoming parts when keepLoaded is set,
 * and triggers end exactly once when nothing is active and the queue is empty or the job is
 * cancelled. A slice waits for its chunk, handles up to blocksPerSlice blocks within budgetNanos,
 * then reschedules itself or frees its place and pumps again.
 */
package net.beltaza.duels;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.duels.Cuboid.Part;
import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Walks a {@link Cuboid} in slices; {@link NextTick} gives each slice its thread.
 *
 * <h2>Requesting chunks</h2>
 * <p>With {@code keepLoaded} an unloaded chunk is requested from the server and held by a
 * ticket; if the chunk has not turned up after {@link #PATIENCE} tries, it is loaded outright.</p>
 */
public abstract class ChunkJob<W extends ChunkJob.Worker> {

    /** How many attempts a chunk may be waited for before it is forcibly loaded. */
    private static final int PATIENCE = 100;

    /** How many queued parts ahead get their chunk requested. */
    private static final int REQUEST_AHEAD = 6;

    /** A piece of a part in progress; the caller hangs its own state on it (track, counters). */
    public static class Worker {
        public final Part part;
        /**
         * Current position; advance moves x fastest, then z, then y.
         */
        public int x, y, z;
        /**
         * Whether the part's start (partStarted) is still due; cleared when it runs, so it does
         * not run again after every pause.
         */
        boolean first = true;
        /** Tries on an unloaded chunk before it is loaded by hand. */
        int waited;
        /**
         * Set by advance after the last position or by skipRest; slice stops handling blocks once
         * it is true.
         */
        private boolean done;

        protected Worker(Part part) {
            this.part = part;
            this.x = part.minX();
            this.y = part.minY();
            this.z = part.minZ();
        }

        public boolean done() {
            return done;
        }

        /** Ends the part right away. */
        protected void skipRest() {
            done = true;
        }

        /**
         * For a part spanning x and z 0..15: after x=15, x goes back to 0 and z steps; after z=15
         * as well, y steps; once y passes maxY the part is done and the position is no longer
         * inside it.
         */
        void advance() {
            if (++x <= part.maxX()) return;
            x = part.minX();
            if (++z <= part.maxZ()) return;
            z = part.minZ();
            if (++y > part.maxY()) done = true;
        }
    }

    protected final DuelsPlugin plugin;
    protected final Cuboid box;

    /**
     * Parts not yet started, taken from the front by pump under the lock on this.
     */
    private final Deque<Part> queue;
    private final int parallel;
    private final int blocksPerSlice;
    private final long budgetNanos;
    private final boolean keepLoaded;
    private final long total;

    /** Bereits bearbeitete Bloecke. */
    private final AtomicLong done = new AtomicLong();

    private volatile boolean cancelled;

    /** Whether {@link #start} was called; before that nothing may be unanchored. */
    private boolean started;
    /** Sorgt dafuer, dass {@link #end} genau einmal laeuft. */
    private boolean ended;
    private World world;
    /**
     * Parts in flight; changed only while holding the lock on this, in pump and partDone.
     */
    private int active;

    /** Chunks whose load was already requested. */
    private final Set<Long> requested = ConcurrentHashMap.newKeySet();
    /**
     * Updated after every slice that handled blocks; a slice still waiting for its chunk leaves it
     * unchanged.
     */
    private volatile long lastProgress = System.currentTimeMillis();

    /** Which chunk the job last waited on; written from the sweep. */
    private volatile String waitingFor = "";

    /** When did this job start? */
    private final long startedAt = System.currentTimeMillis();

    protected ChunkJob(DuelsPlugin plugin, Cuboid box, int parallel, int blocksPerSlice, long budgetNanos, boolean keepLoaded) {
        this.plugin = plugin;
        this.box = box;
        this.queue = new ArrayDeque<>(box.parts());
        // Settings are raised to at least 1 part, 1 block and 100000 ns (0.1 ms), so a zero or
        // negative value cannot stall the sweep.
        this.parallel = Math.max(1, parallel);
        this.blocksPerSlice = Math.max(1, blocksPerSlice);
        this.budgetNanos = Math.max(100_000, budgetNanos);
        this.keepLoaded = keepLoaded;
        // Used by percent against done, e.g. 50 of 200 blocks gives 25.
        this.total = box.volume();
    }

    /** A fresh part-specific worker - {@link CaptureJob} uses it to carry its own run track. */
    protected abstract W newWorker(Part part);

    /** Handles the worker's current block. */
    protected abstract void block(World world, W worker);

    /** A part is worked on for the first time (see {@link Worker#first}). */
    protected void partStarted(World world, W worker) {
    }

    protected void partFinished(World world, W worker) {
    }

    /** Called exactly once at the end; {@code problem} is {@code null} on success. */
    protected abstract void finished(String problem);

    /** Kicks off the work. */
    public final void start() {
        this.world = Bukkit.getWorld(box.world());
        // If the world is missing, end runs with started still false, so no tickets are removed.
        if (world == null) {
            end("world '" + box.world() + "' is not loaded");
            return;
        }
        started = true;
        pump();
    }

    public final void cancel() {
        cancelled = true;
    }

    public final boolean cancelled() {
        return cancelled;
    }

    public final long doneBlocks() {
        return done.get();
    }

    public final long totalBlocks() {
        return total;
    }

    public final int percent() {
        if (total <= 0) return 100;
        // Capped at 100, and an empty cuboid counts as complete.
        return (int) Math.min(100, done.get() * 100 / total);
    }

    /** How long ago did the job last make progress? */
    public final long millisSinceProgress() {
        return System.currentTimeMillis() - lastProgress;
    }

    /** How long the job has been running. */
    public final long runtimeMillis() {
        return System.currentTimeMillis() - startedAt;
    }

    /** On which chunk (as {@code x,z}) did the job last wait? Empty if it never waited. */
    public final String waitingFor() {
        return waitingFor;
    }

    /** Keeps the parts supplied with slices; synchronized, so nothing is handed out twice. */
    private void pump() {
        boolean end = false;
        synchronized (this) {
            // A cancelled job starts no new parts; parts in flight still return through partDone
            // and pump.
            while (!cancelled && active < parallel && !queue.isEmpty()) {
                Part part = queue.poll();
                active++;
                plan(newWorker(part));
            }
            // Preload: up to REQUEST_AHEAD chunks of the parts that come next.
            if (keepLoaded && world != null) {
                // asked counts parts looked at, not requests sent, so only the first REQUEST_AHEAD
                // queued parts are considered; the requested set keeps a chunk from being asked
                // for twice.
                int asked = 0;
                for (Part part : queue) {
                    if (asked++ >= REQUEST_AHEAD) break;
                    if (requested.add(part.key())) {
                        ChunkLoader.request(plugin, world, part.chunkX(), part.chunkZ(), plugin.resets());
                    }
                }
            }
            // Not twice: a failure in slice calls pump again, but finished may only
            // run once. One run, one end.
            if (!ended && active == 0 && (cancelled || queue.isEmpty())) end = ended = true;
        }
        // end is called outside the lock, so finished and its callback do not run while this job's
        // monitor is held.
        if (end) end(cancelled ? "cancelled" : null);
    }

    /** Frees the part's place for the next one - synchronized, because slices of other parts run in parallel. */
    private synchronized void partDone() {
        active--;
    }

    /** Schedules a worker's next slice on the thread that owns it. */
    private void plan(W worker) {
        NextTick.at(plugin, worker.part.center(world), () -> slice(worker));
    }

    private void slice(W worker) {
        // A cancelled worker gives up its place, and pump ends the job once the last active part
        // has done so.
        if (cancelled) {
            partDone();
            pump();
            return;
        }

        try {
            // A waiting slice is rescheduled without handling blocks, recording the chunk in
            // waitingFor and leaving lastProgress unchanged.
            if (!loadChunk(worker)) {
                // Chunk not there yet: try again later.
                waitingFor = worker.part.chunkX() + "," + worker.part.chunkZ();
                plan(worker);
                return;
            }
            if (worker.first) {
                worker.first = false;
                partStarted(world, worker);
            }

            long start = System.nanoTime();
            int handled = 0;
            while (handled < blocksPerSlice && !worker.done()) {
                block(world, worker);
                worker.advance();
                handled++;
                // The budget is only checked every 64 blocks, so it may be exceeded slightly.
                if ((handled & 63) == 0 && System.nanoTime() - start > budgetNanos) break;
            }
            done.addAndGet(handled);
            lastProgress = System.currentTimeMillis();

            // partFinished runs before partDone, so the subclass sees the finished part before
            // pump can plan the next one.
            if (worker.done()) {
                partFinished(world, worker);
                partDone();
                pump();
            } else {
                plan(worker);
            }
        } catch (RuntimeException e) {
            // An exception in this slice is reported and the run stopped, instead of being swallowed.
            plugin.getLogger().log(Level.WARNING, "A slice of arena chunk "
                    + worker.part.chunkX() + "," + worker.part.chunkZ()
                    + " failed - the run is stopped", e);
            // Setting cancelled makes pump start nothing new and end the job with "cancelled" once
            // all active parts have returned.
            cancelled = true;
            partDone();
            pump();
        }
    }

    /**
     * Is a slice's chunk there?
     *
     * <p>On Folia there is no waiting. Otherwise, with {@code keepLoaded}, the chunk is requested
     * once and loaded outright after {@link #PATIENCE} tries.</p>
     */
    private boolean loadChunk(W worker) {
        int x = worker.part.chunkX();
        int z = worker.part.chunkZ();
        if (world.isChunkLoaded(x, z)) return true;

        // On Folia the slice proceeds without waiting.
        if (Scheduler.folia()) {
            return true;
        }

        // The request is sent only on the first wait, and only if pump has not already asked for
        // this part's chunk.
        if (worker.waited == 0 && keepLoaded && requested.add(worker.part.key())) {
            ChunkLoader.request(plugin, world, x, z, plugin.resets());
        }

        // On the 100th attempt the chunk is loaded directly with generation allowed, and
        // loadChunk's result decides whether the slice proceeds.
        if (++worker.waited < PATIENCE) return false;
        return world.loadChunk(x, z, true);
    }

    private void end(String problem) {
        // Cancelling, finishing and every early stop pass through here.
        if (keepLoaded && started) anchor(false);
        finished(problem);
    }

    /** @param enabled {@code true} -> Ticket setzen, {@code false} -> Ticket entfernen. */
    private void anchor(boolean enabled) {
        // Any Throwable stops the loop and goes to plugin.chunkTicketFailed, so parts after the
        // failing one are left as they are.
        try {
            for (Part part : box.parts()) {
                if (enabled) world.addPluginChunkTicket(part.chunkX(), part.chunkZ(), plugin);
                else {
                    ChunkLoader.forget(world, part.chunkX(), part.chunkZ());
                    world.removePluginChunkTicket(part.chunkX(), part.chunkZ(), plugin);
                }
            }
        } catch (Throwable e) {
            // It is reported in one place.
            plugin.chunkTicketFailed(e);
        }
    }
}
