/*
 * Requests a chunk and puts a plugin chunk ticket on it, using getChunkAtAsync when the server's
 * World class has it and adding the ticket directly otherwise. The method is looked up once by
 * reflection when the class loads; ticket failures go to the given ResetService, and release calls
 * off the ticket of a load still pending and drops a ticket while ignoring every failure.
 */
package net.beltaza.duels;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Chunk loading that does not block the sweep.
 *
 * <p>Where {@code getChunkAtAsync(int, int, boolean)} exists, the chunk is loaded asynchronously
 * and a plugin-ticket is added once it is there; otherwise the ticket is added right away.</p>
 */
final class ChunkLoader {

    private ChunkLoader() {
    }

    /**
     * null when the method does not exist, which sends every request down the direct ticket path.
     */
    private static final Method ASYNC = find();

    /** Tickets still waiting for their chunk, by world name, x and z, so release can call them off. */
    private static final Map<List<Object>, CompletableFuture<?>> PENDING = new ConcurrentHashMap<>();

    private static Method find() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Requests {@code (x, z)} and adds the ticket.
     *
     * @param reportTo where the exception is reported if no ticket can be added; silent when
     *             {@code null}.
     */
    static void request(Plugin plugin, World world, int x, int z, ResetService reportTo) {
        if (ASYNC != null) {
            try {
                Object result = ASYNC.invoke(world, x, z, true);
                if (result instanceof CompletableFuture<?> future) {
                    // thenAccept runs only when the future completes normally, so a failed load,
                    // or one whose ticket was released meanwhile, adds no ticket.
                    PENDING.put(List.of(world.getName(), x, z),
                            future.thenAccept(chunk -> ticket(plugin, world, x, z, reportTo)));
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the direct ticket below.
            }
        }
        // Reached when the method is missing, the call threw, or its result is not a
        // CompletableFuture.
        ticket(plugin, world, x, z, reportTo);
    }

    private static void ticket(Plugin plugin, World world, int x, int z, ResetService reportTo) {
        try {
            world.addPluginChunkTicket(x, z, plugin);
        } catch (Throwable e) {
            // With a null ResetService the failure is dropped.
            if (reportTo != null) reportTo.chunkTicketFailed(e);
        }
    }

    /** Calls off a ticket whose chunk is still loading, so it is not added after its release. */
    static void forget(World world, int x, int z) {
        CompletableFuture<?> pending = PENDING.remove(List.of(world.getName(), x, z));
        if (pending != null) pending.cancel(false);
    }

    /** Drops the plugin-ticket. */
    static void release(Plugin plugin, World world, int x, int z) {
        forget(world, x, z);
        // Every failure is swallowed, so release never throws.
        try {
            world.removePluginChunkTicket(x, z, plugin);
        } catch (Throwable ignored) {
        }
    }
}
