/*
 * Sweeps an arena cuboid block by block, turning each block's data into a palette index appended
 * to a run-length track per part, and optionally samples biomes per part. ChunkJob drives the
 * sweep, calling block for every position and partFinished once per part. finished then builds the
 * Snapshot, writes it and the biome file on an async thread and reports a Result through the
 * global scheduler. Only one part runs at a time because the constructor passes 1 as the
 * parallelism.
 */
package net.beltaza.duels;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Makes a {@link Snapshot}, and optionally a {@link BiomeMap}, of an arena.
 */
public final class CaptureJob extends ChunkJob<CaptureJob.CaptureWorker> {

    /** Each part gets not only its blocks but also its own run-length track. */
    public static final class CaptureWorker extends ChunkJob.Worker {
        /**
         * Indices are added in sweep order; finish turns them into the part's track when the part
         * ends.
         */
        final Runs.Writer runs = new Runs.Writer();
        /**
         * Blocks handled in this part, handed to the builder together with the track.
         */
        long count;

        CaptureWorker(Cuboid.Part part) {
            super(part);
        }
    }

    private final Snapshot.Builder builder;
    private final File file;
    private final File biomeFile;
    private final Consumer<Result> callback;

    /** Palette index of every block state seen so far. */
    private final Map<BlockData, Integer> known = new HashMap<>(256);
    private final BiomeMap.Builder biomes = new BiomeMap.Builder();

    public CaptureJob(DuelsPlugin plugin, Cuboid box, File file, File biomeFile, int blocksPerSlice, long budgetNanos, boolean keepLoaded,
                      Consumer<Result> callback) {
        super(plugin, box, 1, blocksPerSlice, budgetNanos, keepLoaded);
        this.builder = new Snapshot.Builder(box);
        this.file = file;
        this.biomeFile = biomeFile;
        this.callback = callback;
    }

    /**
     * On failure blocks, palette and fileBytes are 0; millis is taken when the Result is built, so
     * on success it includes writing the files.
     */
    public record Result(boolean ok, String error, long blocks, int palette, long fileBytes, long millis) {
    }

    @Override
    protected CaptureWorker newWorker(Cuboid.Part part) {
        return new CaptureWorker(part);
    }

    @Override
    protected void block(World world, CaptureWorker worker) {
        BlockData data = world.getBlockData(worker.x, worker.y, worker.z);

        Integer index = known.get(data);
        if (index == null) {
            index = builder.index(data.getAsString());
            known.put(data, index);
        }
        worker.runs.add(index);
        worker.count++;
    }

    @Override
    protected void partFinished(World world, CaptureWorker worker) {
        builder.put(worker.part.key(), worker.runs.finish(), worker.count);
        // Biomes are sampled only when a biome file was given.
        if (biomeFile != null) biomes.sample(world, worker.part);
    }

    @Override
    protected void finished(String problem) {
        // A problem from the sweep, such as cancellation or a missing world, is reported without
        // writing any file.
        if (problem != null) {
            callback.accept(new Result(false, problem, 0, 0, 0, runtimeMillis()));
            return;
        }

        Snapshot snapshot = builder.build();

        // Writing runs on an async thread; the callback is then invoked through Scheduler.global
        // instead of on that thread.
        Scheduler.async(plugin, () -> {
            String err = null;
            long bytes = 0;
            try {
                snapshot.write(file);
                bytes = file.length();
                if (biomeFile != null) biomes.build().write(biomeFile);
            } catch (IOException e) {
                // Some IOExceptions carry no message; toString then supplies at least the class
                // name.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String message = err;
            final long size = bytes;
            Scheduler.global(plugin, () -> callback.accept(new Result(message == null,
                    message, snapshot.blocks(), snapshot.paletteSize(), size, runtimeMillis())));
        });
    }
}
