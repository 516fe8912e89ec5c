/*
 * Stand-in for the server API (org.bukkit.scheduler.BukkitTask), not part of the plug-in: a
 * scheduled task.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {

    /** The task's id. */
    int getTaskId();

    /** The plug-in that scheduled it. */
    Plugin getOwner();

    /** Whether it runs on the server thread. */
    boolean isSync();

    /** Whether it was cancelled. */
    boolean isCancelled();

    /** Cancels it; a running task finishes its current run. */
    void cancel();
}
