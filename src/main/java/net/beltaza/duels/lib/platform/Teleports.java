/*
 * Teleports a player and reports the outcome once the teleport has happened. Where the server has
 * Paper's Entity.teleportAsync (found by reflection, once), that is used, and it is the only legal
 * way on Folia; elsewhere the plain synchronous teleport runs and the callback follows it at once.
 * The callback runs exactly once, whatever happens.
 */
package net.beltaza.duels.lib.platform;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Teleports with a completion callback.
 */
public final class Teleports {

    /** Paper's {@code teleportAsync(Location)}, or null on a server without it. */
    private static final Method TELEPORT_ASYNC = find();

    private Teleports() {
    }

    /**
     * Teleports the player to the target, then calls {@code done} with whether it worked.
     *
     * @param plugin the plug-in, whose log gets failures
     * @param done   called exactly once, after the teleport and its event; may be null
     */
    public static void to(Plugin plugin, Player player, Location target, Consumer<Boolean> done) {
        Consumer<Boolean> callback = done == null ? ok -> { } : done;
        if (TELEPORT_ASYNC != null) {
            CompletableFuture<?> future;
            try {
                future = (CompletableFuture<?>) TELEPORT_ASYNC.invoke(player, target);
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning("Teleport of " + player.getName() + " failed: " + e);
                callback.accept(Boolean.FALSE);
                return;
            }
            future.whenComplete((ok, error) -> callback.accept(error == null && Boolean.TRUE.equals(ok)));
            return;
        }
        boolean ok;
        try {
            ok = player.teleport(target);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Teleport of " + player.getName() + " failed: " + e);
            ok = false;
        }
        callback.accept(ok);
    }

    private static Method find() {
        try {
            return Entity.class.getMethod("teleportAsync", Location.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
