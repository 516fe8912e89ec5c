/*
 * Requests a chunk and puts a plugin chunk ticket on it, using getChunkAtAsync when the server's
 * World class has it and adding the ticket directly otherwise. The method is looked up once by
 * reflection when the class loads; ticket failures go to the given ResetService, and release drops
 * a ticket while ignoring every failure.
 */
package net.beltaza.duels;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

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

    private static Method find() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Fordert {@code (x, z)} an und legt das Ticket.
     *
     * @param onto wohin die Ausnahme gemeldet wird, falls kein Ticket gesetzt werden kann - bei
     *             {@code null} stumm.
     */
    static void request(Plugin plugin, World world, int x, int z, ResetService onto) {
        if (ASYNC != null) {
            try {
                Object result = ASYNC.invoke(world, x, z, true);
                if (result instanceof CompletableFuture<?> future) {
                    // thenAccept runs only when the future completes normally, so a failed load
                    // adds no ticket.
                    future.thenAccept(chunk -> ticket(plugin, world, x, z, onto));
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the direct ticket below.
            }
        }
        // Reached when the method is missing, the call threw, or its result is not a
        // CompletableFuture.
        ticket(plugin, world, x, z, onto);
    }

    private static void ticket(Plugin plugin, World world, int x, int z, ResetService onto) {
        try {
            world.addPluginChunkTicket(x, z, plugin);
        } catch (Throwable e) {
            // With a null ResetService the failure is dropped.
            if (onto != null) onto.chunkTicketFailed(e);
        }
    }

    /** Drops the plugin-ticket. */
    static void release(Plugin plugin, World world, int x, int z) {
        // Every failure is swallowed, so release never throws.
        try {
            world.removePluginChunkTicket(x, z, plugin);
        } catch (Throwable ignored) {
        }
    }
}
