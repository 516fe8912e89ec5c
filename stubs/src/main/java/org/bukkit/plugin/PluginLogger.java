/*
 * Stand-in for the server API (org.bukkit.plugin.PluginLogger), not part of the plug-in: a
 * plug-in's logger, printing "[<name>] <message>" to standard output.
 */
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;
import standin.StandInServer;

/** The logger of one plug-in. */
public class PluginLogger extends Logger {

    /** The logger of a plug-in, named after it. */
    public PluginLogger(Plugin context) {
        super(context.getName(), null);
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        addHandler(new StandInServer.Lines("[" + context.getName() + "] "));
    }
}
