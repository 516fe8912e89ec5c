/*
 * Runs a task about one tick later in the way the server supports: a plain one-tick delay off
 * Folia, otherwise the region scheduler's runDelayed for the location, reached through reflection.
 * The method is resolved once at class load. If it is missing, or invoking it fails, the task goes
 * to Scheduler.atLocation without the extra tick.
 */
package net.beltaza.duels;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Runs a task on the next tick, on Folia through the region scheduler of the location.
 */
final class NextTick {

    private NextTick() {
    }

    /**
     * The region scheduler's {@code runDelayed} method, found by reflection; {@code null}
     * outside Folia or when it was not found.
     */
    private static final Method RUN_DELAYED = find();

    private static Method find() {
        if (!Scheduler.folia()) {
            return null;
        }
        try {
            Object regions = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            // Looked up on the scheduler object's runtime class; setAccessible lets it be invoked
            // even if that class is not public.
            Method run = regions.getClass().getMethod("runDelayed",
                    Plugin.class, Location.class, Consumer.class, long.class);
            run.setAccessible(true);
            return run;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    static void at(Plugin plugin, Location location, Runnable task) {
        if (!Scheduler.folia()) {
            Scheduler.later(plugin, task, 1L);
            return;
        }
        if (RUN_DELAYED == null) {
            // Without the delayed form, run at the location directly.
            Scheduler.atLocation(plugin, location, task);
            return;
        }
        try {
            Object regions = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            // Adapts the runnable to the Consumer the scheduler expects and ignores the
            // scheduled-task argument.
            Consumer<Object> consumer = scheduled -> task.run();
            RUN_DELAYED.invoke(regions, plugin, location, consumer, 1L);
        } catch (ReflectiveOperationException ignored) {
            Scheduler.atLocation(plugin, location, task);
        }
    }
}
