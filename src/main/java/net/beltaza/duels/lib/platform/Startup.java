/*
 * Logs one line when the plug-in has started: its name, version, and the platform and Java version
 * it runs on. It never throws, since it runs inside the start-up that a failure would abort.
 */
package net.beltaza.duels.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The start-up report.
 */
public final class Startup {

    private Startup() {
    }

    /**
     * Logs the start-up line; a failure to build it is ignored.
     */
    public static void report(Plugin plugin) {
        try {
            plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                    + " enabled on " + (Scheduler.folia() ? "Folia" : "Bukkit") + ", Java "
                    + Runtime.version().feature() + ".");
        } catch (RuntimeException e) {
            // Only a report: nothing depends on it.
        }
    }
}
