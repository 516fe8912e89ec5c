/*
 * Part of the host stand-in, not of the plug-in: the event bus behind the stand-in's plugin
 * manager. It finds the @EventHandler methods of a listener, and calls them for every event of
 * their parameter's class or a subclass (but teleports, which have their own list), by priority and then in registration order, skipping
 * ignoreCancelled handlers for cancelled events; a handler's exception is logged and the others
 * still run. HandlerList reaches the active bus through current().
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Registers listeners and dispatches events to them.
 */
public final class EventBus {

    /**
     * Event classes with a handler list of their own, as on a real server: the handlers of their
     * super-classes do not see them (a PlayerMoveEvent handler sees no teleport).
     */
    private static final Set<Class<?>> OWN_LIST = Set.of(PlayerTeleportEvent.class, PlayerPortalEvent.class);

    /** The bus HandlerList talks to. */
    private static volatile EventBus current;

    private final Logger log;
    private final List<Handler> handlers = new ArrayList<>();
    private long sequence;

    /**
     * A bus that logs handler failures to the given logger. The first bus made becomes the
     * {@link #current()} one until {@link #use} names another.
     */
    public EventBus(Logger log) {
        this.log = log;
        synchronized (EventBus.class) {
            if (current == null) {
                current = this;
            }
        }
    }

    /** The active bus, or null if none was made yet. */
    public static EventBus current() {
        return current;
    }

    /** Makes the given bus the active one. */
    public static void use(EventBus bus) {
        current = bus;
    }

    /**
     * Registers every method of the listener (and its super-classes) that carries
     * {@code @EventHandler} and takes exactly one parameter of an event type.
     *
     * @throws IllegalArgumentException if an annotated method takes anything else
     */
    public void register(Listener listener, Plugin plugin) {
        List<Method> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            Method[] declared = type.getDeclaredMethods();
            // Declaration order is not given by reflection; sorting keeps the order fixed.
            Arrays.sort(declared, Comparator.comparing(Method::getName)
                    .thenComparing(m -> m.getParameterTypes().length == 1
                            ? m.getParameterTypes()[0].getName() : ""));
            for (Method method : declared) {
                EventHandler mark = method.getAnnotation(EventHandler.class);
                if (mark == null || method.isBridge() || method.isSynthetic()
                        || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException(listener.getClass().getName() + "."
                            + method.getName() + " is no valid event handler");
                }
                // An override in a sub-class hides the super-class method.
                if (!seen.add(method.getName() + "(" + params[0].getName() + ")")) {
                    continue;
                }
                method.setAccessible(true);
                found.add(method);
            }
        }
        synchronized (handlers) {
            for (Method method : found) {
                EventHandler mark = method.getAnnotation(EventHandler.class);
                handlers.add(new Handler(listener, plugin, method,
                        method.getParameterTypes()[0].asSubclass(Event.class),
                        mark.priority().ordinal(), mark.ignoreCancelled(), sequence++));
            }
        }
    }

    /** Removes every handler of the listener. */
    public void unregister(Listener listener) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.listener == listener);
        }
    }

    /** Removes every handler the plug-in registered. */
    public void unregister(Plugin plugin) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    /**
     * Calls every handler whose event class is the event's class or a super-class of it, from
     * LOWEST to MONITOR and in registration order within one priority.
     *
     * @return the same event, as the handlers left it
     */
    public <T extends Event> T call(T event) {
        List<Handler> due = new ArrayList<>();
        synchronized (handlers) {
            for (Handler h : handlers) {
                if (h.type.isInstance(event) && reaches(h.type, event.getClass())) {
                    due.add(h);
                }
            }
        }
        due.sort(Comparator.comparingInt((Handler h) -> h.priority)
                .thenComparingLong(h -> h.order));
        for (Handler h : due) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + pluginName(h.plugin) + " (" + h.listener.getClass().getName() + "."
                        + h.method.getName() + ")", e.getCause());
            } catch (IllegalAccessException e) {
                log.log(Level.SEVERE, "Could not call " + h.method, e);
            }
        }
        return event;
    }

    private static String pluginName(Plugin plugin) {
        return plugin == null ? "?" : plugin.getName();
    }

    /** One registered handler method. */
    private record Handler(Listener listener, Plugin plugin, Method method,
            Class<? extends Event> type, int priority, boolean ignoreCancelled, long order) {
    }

    /** Whether a handler of the handled class sees an event of the fired class, a subclass of it. */
    private static boolean reaches(Class<?> handled, Class<?> fired) {
        for (Class<?> c = fired; c != handled; c = c.getSuperclass()) {
            if (OWN_LIST.contains(c)) {
                return false;
            }
        }
        return true;
    }
}
