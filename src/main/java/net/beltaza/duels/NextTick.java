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
            Method getter = Bukkit.class.getMethod("getRegionScheduler");
            Object regions = getter.invoke(null);
            // Looked up on the scheduler object's runtime class; setAccessible lets it be invoked
            // even if that class is not public.
            Method run = regions.getClass().getMethod("runDelayed",
                    Plugin.class, Location.class, Consumer.class, long.class);
            run.setAccessible(true);
            return run;
        } catch (ReflectiveOperationException gone) {
            return null;
        }
    }

    static void at(Plugin plugin, Location at, Runnable block) {
        if (!Scheduler.folia()) {
            Scheduler.later(plugin, block, 1L);
            return;
        }
        if (RUN_DELAYED == null) {
            // Without the delayed form, run at the location directly.
            Scheduler.atLocation(plugin, at, block);
            return;
        }
        try {
            Object regions = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            // Adapts the runnable to the Consumer the scheduler expects and ignores the
            // scheduled-task argument.
            Consumer<Object> task = scheduled -> block.run();
            RUN_DELAYED.invoke(regions, plugin, at, task, 1L);
        } catch (ReflectiveOperationException lost) {
            Scheduler.atLocation(plugin, at, block);
        }
    }
}
