/*
 * Does something for every online player, on the thread that owns that player: inline off Folia,
 * through the player's entity scheduler on Folia.
 */
package net.beltaza.duels.lib.platform;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Iteration over online players.
 */
public final class Players {

    private Players() {
    }

    /**
     * Applies the action to every player online now; off Folia before this returns.
     */
    public static void each(Plugin plugin, Consumer<? super Player> action) {
        // A copy, so an action that makes a player leave does not disturb the iteration.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> action.accept(player));
            } else {
                action.accept(player);
            }
        }
    }
}
