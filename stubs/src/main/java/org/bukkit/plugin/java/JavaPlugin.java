/*
 * Stand-in for the server API (org.bukkit.plugin.java.JavaPlugin), not part of the plug-in: the
 * base class of a plug-in's main class. The stand-in's plugin manager creates the instance and
 * hands it server, description and data folder through init.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/** A plug-in written in Java. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Created by the plugin manager (no-arg constructor of the main class). */
    public JavaPlugin() {
    }

    /**
     * Not in the real API: called by the stand-in's plugin manager once, right after creating the
     * instance. Builds the logger and the commands declared in plugin.yml.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = new PluginLogger(this);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> values = e.getValue();
            List<String> aliases = new ArrayList<>();
            if (values.get("aliases") instanceof List<?> list) {
                list.forEach(a -> aliases.add(String.valueOf(a)));
            } else if (values.get("aliases") != null) {
                aliases.add(String.valueOf(values.get("aliases")));
            }
            String name = e.getKey().toLowerCase(Locale.ROOT);
            commands.put(name, new PluginCommand(name, this, text(values.get("description")),
                    text(values.get("usage")), aliases, text(values.get("permission"))));
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** The command with this name declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables (calling onEnable) or disables (calling onDisable) the plug-in when the state
     * changes. Public here (protected in the real API) so the stand-in's plugin manager can call it.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
