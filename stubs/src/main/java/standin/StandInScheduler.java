/*
 * Part of the stand-in server, not of the plug-in: the task scheduler
 * (org.bukkit.scheduler.BukkitScheduler). Sync tasks run only when the server ticks, in order
 * of due tick and then of submission; async tasks start at once on a small thread pool. A
 * disabled plug-in cannot schedule (IllegalStateException).
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The scheduler of the stand-in server. */
public final class StandInScheduler implements BukkitScheduler {

    /** A scheduled task. */
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long due, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            // Only sets the flag; the task stays queued until runDue polls it or cancelTasks
            // sweeps the queue.
            cancelled = true;
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final List<Task> async = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });

    /** The scheduler of a server. */
    public StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException in this stub, where Bukkit throws
            // its own IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    private BukkitTask sync(Plugin plugin, Runnable body, long delay, long period) {
        check(plugin, body);
        Task task = new Task(plugin, body, true, server.currentTick() + Math.max(1, delay), period);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes this stub repeat the task every tick, unlike Bukkit, which runs
        // a task with a negative period only once.
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        check(plugin, body);
        Task task = new Task(plugin, body, false, server.currentTick(), 0);
        synchronized (async) {
            async.add(task);
        }
        pool.execute(() -> {
            try {
                if (!task.cancelled) {
                    task.run();
                }
            } finally {
                synchronized (async) {
                    async.remove(task);
                    async.notifyAll();
                }
            }
        });
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.owner == plugin) {
                    t.cancelled = true;
                }
                return t.cancelled;
            });
        }
        synchronized (async) {
            async.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
        }
    }

    /** Runs every sync task due at or before a tick, in order; timers are queued again. */
    void runDue(long tick) {
        while (true) {
            Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > tick) {
                    return;
                }
                queue.poll();
            }
            if (task.cancelled) {
                continue;
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                task.due = tick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    /** Not in the real API: waits (up to a time in milliseconds) until no async task runs; false on timeout. */
    public boolean awaitAsync(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (async) {
            while (!async.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                async.wait(left);
            }
        }
        return true;
    }

    /** Stops the thread pool, waiting briefly for running async tasks. */
    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}
