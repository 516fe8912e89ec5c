/*
 * Finds another installed plug-in by its name, so that soft links to it need no compile-time
 * dependency. Nothing is cached: each call asks the plug-in manager again.
 */
package net.beltaza.duels.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Lookup of installed plug-ins.
 */
public final class SKLookup {

    private SKLookup() {
    }

    /**
     * @param name the plug-in's name as in its plugin.yml
     * @return the installed plug-in with that name, enabled or not, or null when there is none
     */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
