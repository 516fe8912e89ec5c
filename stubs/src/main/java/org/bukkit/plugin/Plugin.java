/*
 * Stand-in for the server API (org.bukkit.plugin.Plugin), not part of the plug-in: a loaded
 * plug-in.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A plug-in. */
public interface Plugin {

    /** The name from plugin.yml. */
    String getName();

    /** Whether it is enabled. */
    boolean isEnabled();

    /** The contents of plugin.yml. */
    PluginDescriptionFile getDescription();

    /** The plug-in's own folder (plugins/&lt;name&gt;). */
    File getDataFolder();

    /** The plug-in's logger. */
    Logger getLogger();

    /** The server. */
    Server getServer();

    /** A resource of the plug-in's jar, or null when there is none. */
    InputStream getResource(String filename);

    /** Called after loading, before any plug-in is enabled. */
    void onLoad();

    /** Called when the plug-in is enabled. */
    void onEnable();

    /** Called when the plug-in is disabled. */
    void onDisable();
}
