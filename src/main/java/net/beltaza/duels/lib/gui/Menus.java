/*
 * Closes the menus that online players have open, chosen by their holder. While the plug-in is
 * enabled on Folia the close goes through each player's own thread; otherwise, and always while the
 * plug-in is disabling (when no task can be scheduled), it happens at once.
 */
package net.beltaza.duels.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Operations on open menus.
 */
public final class Menus {

    private Menus() {
    }

    /**
     * Closes every open inventory whose holder the filter accepts; other inventories stay open.
     *
     * @param which tested with the holder of each player's open top inventory (may be null)
     */
    public static void closeAll(Plugin plugin, Predicate<? super InventoryHolder> which) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (!which.test(player.getOpenInventory().getTopInventory().getHolder())) continue;
            if (Scheduler.folia() && plugin.isEnabled()) {
                Scheduler.atEntity(plugin, player, player::closeInventory);
            } else {
                player.closeInventory();
            }
        }
    }
}
