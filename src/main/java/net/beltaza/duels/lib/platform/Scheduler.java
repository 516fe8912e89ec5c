/*
 * Schedules work the way the server supports it. Off Folia everything goes to the Bukkit scheduler
 * and runs on the main thread, except async work. On Folia the global region, region, entity and
 * async schedulers are reached through reflection, as NextTick does, so the plug-in compiles
 * against the plain Bukkit API; whether the server is Folia is decided once, when the class loads.
 */
package net.beltaza.duels.lib.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Thread-correct scheduling on Bukkit, Paper and Folia.
 */
public final class Scheduler {

    /** Whether this server is Folia, with regions ticking on their own threads. */
    private static final boolean FOLIA = detectFolia();

    private Scheduler() {
    }

    /**
     * A scheduled task that can be cancelled; cancelling twice, or from inside the task, is fine.
     */
    public interface Task {

        /** Stops the task; a repeating task does not run again. */
        void cancel();
    }

    /**
     * @return whether the server is Folia
     */
    public static boolean folia() {
        return FOLIA;
    }

    /**
     * Runs the task once after a delay, on the main thread (on Folia: the global region).
     *
     * @param delayTicks the delay in server ticks
     */
    public static Task later(Plugin plugin, Runnable task, long delayTicks) {
        if (!FOLIA) {
            BukkitTask scheduled = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            return scheduled::cancel;
        }
        Object scheduled = invoke(globalScheduler(), "runDelayed",
                new Class<?>[]{Plugin.class, Consumer.class, long.class},
                plugin, consumer(task), Math.max(1L, delayTicks));
        return () -> invoke(scheduled, "cancel", new Class<?>[0]);
    }

    /**
     * Runs the task repeatedly, on the main thread (on Folia: the global region).
     *
     * @param delayTicks  ticks before the first run
     * @param periodTicks ticks between runs
     */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (!FOLIA) {
            BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
            return scheduled::cancel;
        }
        Object scheduled = invoke(globalScheduler(), "runAtFixedRate",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class},
                plugin, consumer(task), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        return () -> invoke(scheduled, "cancel", new Class<?>[0]);
    }

    /**
     * Runs the task on the main thread (on Folia: the global region), on a later tick.
     */
    public static void global(Plugin plugin, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        invoke(globalScheduler(), "execute", new Class<?>[]{Plugin.class, Runnable.class}, plugin, task);
    }

    /**
     * Runs the task off the server's tick threads, at once.
     */
    public static void async(Plugin plugin, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return;
        }
        invoke(bukkit("getAsyncScheduler"), "runNow", new Class<?>[]{Plugin.class, Consumer.class},
                plugin, consumer(task));
    }

    /**
     * Runs the task on the thread that owns the entity (off Folia: the main thread), on a later
     * tick. On Folia an entity removed in the meantime skips the task.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        Object entityScheduler = invoke(entity, "getScheduler", new Class<?>[0]);
        invoke(entityScheduler, "run", new Class<?>[]{Plugin.class, Consumer.class, Runnable.class},
                plugin, consumer(task), null);
    }

    /**
     * Runs the task on the thread that owns the location's region (off Folia: the main thread).
     */
    public static void atLocation(Plugin plugin, Location location, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        invoke(bukkit("getRegionScheduler"), "execute",
                new Class<?>[]{Plugin.class, Location.class, Runnable.class}, plugin, location, task);
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Folia's schedulers take a Consumer of their task handle; the handle is not needed. */
    private static Consumer<Object> consumer(Runnable task) {
        return handle -> task.run();
    }

    private static Object globalScheduler() {
        return bukkit("getGlobalRegionScheduler");
    }

    /** Calls a static getter of Bukkit that only Folia has. */
    private static Object bukkit(String getter) {
        try {
            return Bukkit.class.getMethod(getter).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia's Bukkit." + getter + " is not reachable", e);
        }
    }

    /**
     * Calls a method of a Folia API object, looked up on its runtime class and made accessible, as
     * NextTick does. An exception thrown by the method itself is passed on as it is.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia's " + name + " is not reachable", e);
        }
    }
}
