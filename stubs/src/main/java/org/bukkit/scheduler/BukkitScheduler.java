/*
 * Stand-in for the server API (org.bukkit.scheduler.BukkitScheduler), not part of the plug-in:
 * runs tasks on server ticks or on a thread pool. Implemented by standin.StandInScheduler.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Schedules tasks; delays and periods are in server ticks. */
public interface BukkitScheduler {

    /** Runs a task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs a task after a delay (at least one tick). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs a task after a delay, then every period ticks until cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs a task at once on a pool thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Cancels every task of a plug-in. */
    void cancelTasks(Plugin plugin);
}
