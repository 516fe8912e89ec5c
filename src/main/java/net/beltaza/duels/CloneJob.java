/*
 * Replays a snapshot's encoded chunk columns into a target world, shifted by dx and dz, and
 * spreads the work over ticks so that each tick stays within a block count and a nanosecond
 * budget. start sets the part index, and schedule requests chunk tickets up to LOOKAHEAD parts
 * ahead and queues slice at the destination column. slice drives a Worker through one column,
 * carries on to further columns in the same tick while budget remains, and otherwise reschedules
 * itself. Finishing a column applies biomes and releases its ticket. end runs once, releases the
 * outstanding tickets and reports the reason to the Listener.
 */
package net.beltaza.duels;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Streams a {@link Snapshot} back into the world one column at a time. */
final class CloneJob {

  /**
   * progress is called after each finished column with the count finished so far, and finished is
   * called once, from end.
   */
  interface Listener {
    void progress(int doneColumns, int totalColumns);

    /** {@code reason} is {@code null} when the clone completed normally. */
    void finished(String reason);
  }

  /**
   * At index 10, tickets cover parts 10 through 42, clamped to the last part.
   */
  private static final int LOOKAHEAD = 32;

  private final DuelsPlugin plugin;
  private final Snapshot snapshot;
  private final BiomeMap biomes;
  private final World target;
  /**
   * The chunk offset is dx >> 4, which floors, so a dx of -20 gives -2.
   */
  private final int dx;
  private final int dz;
  /** Skip air writes, for a freshly generated target. */
  private final boolean fresh;

  private final List<Cuboid.Part> parts;
  private final int blocksPerSlice;
  private final long budgetNanos;
  private final Listener listener;

  /** True for palette entries which are air - these are skipped on a fresh clone. */
  private final boolean[] air;

  /**
   * index is the next unfinished part; ticketedUpTo is the highest part already given a ticket,
   * with -1 meaning none.
   */
  private int index;
  private int ticketedUpTo = -1;
  private boolean countOnly;
  private final AtomicLong visited = new AtomicLong();
  /**
   * cancel may come from another thread and is polled at every slice and schedule step.
   */
  private volatile boolean cancelled;
  private volatile boolean ended;
  /** Blocks that differed from the snapshot and were (or, when only counting, would be) written. */
  private final AtomicLong written = new AtomicLong();
  /** Real time at which the clone was started, for reporting the duration. */
  private final long startedAt = System.currentTimeMillis();

  CloneJob(
      DuelsPlugin plugin,
      Snapshot snapshot,
      BiomeMap biomes,
      World target,
      int dx,
      int dz,
      boolean fresh,
      int blocksPerSlice,
      long budgetNanos,
      Listener listener) {
    this(plugin, snapshot, biomes, target, dx, dz, fresh, blocksPerSlice, budgetNanos, null, listener);
  }

  /**
   * @param onlyChunks chunk keys of the parts to copy, or {@code null} for every part.
   */
  CloneJob(
      DuelsPlugin plugin,
      Snapshot snapshot,
      BiomeMap biomes,
      World target,
      int dx,
      int dz,
      boolean fresh,
      int blocksPerSlice,
      long budgetNanos,
      Set<Long> onlyChunks,
      Listener listener) {
    this.plugin = plugin;
    this.snapshot = snapshot;
    this.biomes = biomes;
    this.target = target;
    this.dx = dx;
    this.dz = dz;
    this.fresh = fresh;
    // The filter edits the list returned by parts() in place, keeping a part only when its key is
    // in onlyChunks.
    List<Cuboid.Part> all = snapshot.box().parts();
    if (onlyChunks != null) {
      all.removeIf(part -> !onlyChunks.contains(part.key()));
    }
    this.parts = all;
    // The clamps ensure that every slice can make progress: at least one block and at least half a
    // millisecond.
    this.blocksPerSlice = Math.max(1, blocksPerSlice);
    this.budgetNanos = Math.max(500_000L, budgetNanos);
    this.listener = listener;
    // A palette index counts as air when its data is null or its material is air, so a fresh clone
    // skips both cases.
    this.air = new boolean[snapshot.paletteSize()];
    for (int i = 0; i < air.length; i++) {
      BlockData data = snapshot.data(i);
      air[i] = data == null || data.getMaterial().isAir();
    }
  }

  int totalParts() {
    return parts.size();
  }

  long written() {
    return written.get();
  }

  long visited() {
    return visited.get();
  }

  /** Make this a dry run: compute what a reset would write, but do not write it. */
  CloneJob countOnly() {
    this.countOnly = true;
    return this;
  }

  /** Real time the clone has been running (or ran), in milliseconds. */
  long runtimeMillis() {
    return System.currentTimeMillis() - startedAt;
  }

  void cancel() {
    this.cancelled = true;
  }

  void start(int startIndex) {
    // A start index past the end makes schedule end at once with a null reason.
    this.index = Math.max(0, Math.min(parts.size(), startIndex));
    schedule();
  }

  /** Destination chunk coordinates of a part, accounting for the clone offset. */
  private int tx(Cuboid.Part part) {
    return part.chunkX() + (dx >> 4);
  }

  private int tz(Cuboid.Part part) {
    return part.chunkZ() + (dz >> 4);
  }

  private void schedule() {
    if (cancelled) {
      end("cancelled");
      return;
    }
    if (index >= parts.size()) {
      end(null);
      return;
    }
    tickets();

    Cuboid.Part part = parts.get(index);
    // The task is placed at the centre of the destination column, so chunk 3 gives block x 56.
    Location at = new Location(target, (tx(part) << 4) + 8, part.minY(), (tz(part) << 4) + 8);
    Worker worker = new Worker(part, snapshot.chunk(part.key()));
    NextTick.at(plugin, at, () -> slice(worker));
  }

  /** Requests chunk tickets for the parts about to be cloned. */
  private void tickets() {
    int until = Math.min(parts.size() - 1, index + LOOKAHEAD);
    // Starting after ticketedUpTo means each part is requested only once. With index 6,
    // ticketedUpTo 37 and enough parts, only part 38 is requested.
    for (int i = Math.max(index, ticketedUpTo + 1); i <= until; i++) {
      Cuboid.Part part = parts.get(i);
      ChunkLoader.request(plugin, target, tx(part), tz(part), plugin.resets());
      ticketedUpTo = i;
    }
  }

  private void release(Cuboid.Part part) {
    ChunkLoader.release(plugin, target, tx(part), tz(part));
  }

  private void slice(Worker worker) {
    if (cancelled) {
      end("cancelled");
      return;
    }
    // An unloaded chunk retries with the same worker next tick, keeping its waited count.
    if (!loaded(worker)) {
      Worker to = worker;
      Location at = new Location(target, (tx(to.part) << 4) + 8, to.part.minY(), (tz(to.part) << 4) + 8);
      NextTick.at(plugin, at, () -> slice(to));
      return;
    }

    long started = System.nanoTime();
    int done = 0;
    try {
      while (true) {
        // Only the remaining budget is passed, so all columns handled in this tick share
        // blocksPerSlice.
        done += worker.run(started, blocksPerSlice - done);
        if (!worker.done()) break;
        finishPart(worker.part);
        index++;
        listener.progress(index, parts.size());
        // Breaking here leaves the worker done, so the code below falls through to schedule, which
        // ends the job.
        if (cancelled || index >= parts.size()) break;
        Cuboid.Part part = parts.get(index);
        // On Folia, a next column outside the current region also stops the loop, so schedule
        // requeues it at its own location.
        boolean exhausted =
            done >= blocksPerSlice
                || System.nanoTime() - started > budgetNanos
                || !owned(tx(part), tz(part));
        if (exhausted) break;
        tickets();
        worker = new Worker(part, snapshot.chunk(part.key()));
        if (!loaded(worker)) {
          Worker to = worker;
          Location at = new Location(target, (tx(part) << 4) + 8, part.minY(), (tz(part) << 4) + 8);
          NextTick.at(plugin, at, () -> slice(to));
          return;
        }
      }
    } catch (RuntimeException e) {
      plugin.getLogger().log(Level.WARNING,
          "Copying chunk column " + worker.part.chunkX() + "," + worker.part.chunkZ() + " failed - the copy is stopped", e);
      cancelled = true;
      end(e.toString());
      return;
    }
    // The budget ran out mid-column, so the same cursor resumes next tick.
    if (!worker.done() && !cancelled) {
      Worker to = worker;
      Location at = new Location(target, (tx(to.part) << 4) + 8, to.part.minY(), (tz(to.part) << 4) + 8);
      NextTick.at(plugin, at, () -> slice(to));
      return;
    }
    schedule();
  }

  /** True once the destination chunk is loaded, always on Folia, and after 100 failed checks. */
  private boolean loaded(Worker worker) {
    if (Scheduler.folia()) return true;
    try {
      if (target.isChunkLoaded(tx(worker.part), tz(worker.part))) return true;
    } catch (RuntimeException e) {
      return true;
    }
    // The 101st failed check returns true, and the writes proceed anyway.
    return ++worker.waited > 100;
  }

  private void finishPart(Cuboid.Part part) {
    if (biomes != null) biomes.apply(target, part, dx, dz);
    release(part);
  }

  private void end(String reason) {
    if (ended) return;
    ended = true;
    // Parts before index already released their tickets in finishPart.
    for (int i = Math.max(0, index); i <= ticketedUpTo && i < parts.size(); i++) {
      release(parts.get(i));
    }
    listener.finished(reason);
  }

  /** Decoding and writing cursor for one column. */
  private final class Worker {
    final Cuboid.Part part;
    private final Runs.Reader runs;
    private final int sx;
    /**
     * Positions run x fastest, then z, then y. With sx 16 and sxz 256, p 300 gives lx 12, lz 2 and
     * ly 1.
     */
    private final int sxz;
    private long pos;
    private final long size;
    private boolean done;
    int waited;

    Worker(Cuboid.Part part, byte[] encoded) {
      this.part = part;
      this.runs = new Runs.Reader(encoded);
      this.sx = part.maxX() - part.minX() + 1;
      this.sxz = sx * (part.maxZ() - part.minZ() + 1);
      this.size = part.volume();
      // No encoded data means there is nothing to write.
      this.done = encoded == null;
    }

    boolean done() {
      return done;
    }

    /** Processes positions until the block budget or the time slice runs out; returns blocks handled. */
    int run(long started, int budget) {
      int handled = 0;
      int ops = 0;
      // pos survives between calls, so a later run continues where this one stopped.
      while (pos < size) {
        if (handled >= budget) return handled;
        // Check the clock only every 64 iterations.
        if ((++ops & 63) == 0 && System.nanoTime() - started > budgetNanos) return handled;
        int paletteIndex = runs.next();
        // A negative index from the reader ends the column even when pos is below size.
        if (paletteIndex < 0) break;
        long p = pos++;

        // Skipped air adds nothing to handled or visited, so on a fresh clone the budget limits
        // only non-air blocks.
        if (fresh && paletteIndex < air.length && air[paletteIndex]) continue; // already AIR

        int lx = (int) (p % sx);
        int lz = (int) ((p / sx) % (sxz / sx));
        int ly = (int) (p / sxz);
        BlockData data = snapshot.data(paletteIndex);
        if (data == null) continue;

        // Every inspected block counts against the budget, including ones found unchanged below.
        handled++;
        visited.incrementAndGet();

        // For a non-fresh target, a plain palette entry needs only a material match, and any other
        // entry needs equal full block data before it is skipped.
        if (!fresh) {
          Material current = target.getType(part.minX() + lx + dx, part.minY() + ly, part.minZ() + lz + dz);
          if (current.isAir() && data.getMaterial().isAir()) continue;
          if (current == data.getMaterial()) {
            if (snapshot.plain(paletteIndex)) continue;
            if (target.getBlockData(part.minX() + lx + dx, part.minY() + ly, part.minZ() + lz + dz)
                .equals(data)) continue;
          }
        }
        written.incrementAndGet();
        // A dry run still reads the world and counts written, but never sets a block.
        if (countOnly) continue;
        // Passing false to setBlockData applies the data without triggering physics updates.
        target
            .getBlockAt(part.minX() + lx + dx, part.minY() + ly, part.minZ() + lz + dz)
            .setBlockData(data, false);
      }
      done = true;
      return handled;
    }
  }

  /**
   * Looked up once when the class loads, and left null when Bukkit lacks the method.
   */
  private static final java.lang.reflect.Method OWNED = findOwned();

  private static java.lang.reflect.Method findOwned() {
    try {
      return Bukkit.class.getMethod("isOwnedByCurrentRegion", World.class, int.class, int.class);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * True when the given destination chunk is owned by the current region task. Always true off
   * Folia; the method is looked up reflectively since it may be missing.
   */
  private boolean owned(int cx, int cz) {
    if (!Scheduler.folia()) return true;
    // Without the method on Folia, every slice stops after one column and reschedules at the next
    // column's location.
    if (OWNED == null) return false;
    try {
      return Boolean.TRUE.equals(OWNED.invoke(null, target, cx, cz));
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }
}
