/*
 * Stand-in for the server API (org.bukkit.plugin.PluginManager), not part of the plug-in: the
 * loaded plug-ins and the event dispatch. Implemented by standin.StandInPluginManager.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Manages plug-ins and their listeners. */
public interface PluginManager {

    /** The loaded plug-in with this name, or null. */
    Plugin getPlugin(String name);

    /** Every loaded plug-in. */
    Plugin[] getPlugins();

    /** Whether the named plug-in is loaded and enabled. */
    boolean isPluginEnabled(String name);

    /** Registers the {@code @EventHandler} methods of a listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Passes an event to every handler for it. */
    void callEvent(Event event);

    /** Enables a plug-in. */
    void enablePlugin(Plugin plugin);

    /** Disables a plug-in: its tasks, listeners and services go with it. */
    void disablePlugin(Plugin plugin);
}
