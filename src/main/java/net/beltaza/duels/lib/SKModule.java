/*
 * The base class of the plug-in's main class: a JavaPlugin that can switch itself off, which the
 * enable sequence does when starting fails.
 */
package net.beltaza.duels.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in module of the library.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Disables this plug-in through the server's plug-in manager, which calls {@code onDisable()}.
     * Safe to call from inside {@code onEnable()}.
     */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
