/*
 * Part of the stand-in server, not of the plug-in: the plugin manager
 * (org.bukkit.plugin.PluginManager). Loads plug-ins (from a class loader's plugin.yml, a jar, or
 * a main class with a description), enables them after what they depend on, hands events to the
 * EventBus, and on disable cancels a plug-in's tasks and drops its listeners, services and
 * chunk tickets.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins of the stand-in server. */
public final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    /** The plugin manager of a server. */
    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ loading (not in the real API)

    /** Loads the plug-in whose plugin.yml the class loader holds (not enabled yet). */
    public JavaPlugin load(ClassLoader loader) {
        URL yml = loader instanceof URLClassLoader urls ? urls.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml in " + loader);
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + yml, e);
        }
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            return load(main, description);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot find main class " + description.getMain(), e);
        }
    }

    /** Loads the plug-in in a jar (not enabled yet). */
    public JavaPlugin loadJar(File jar) throws IOException {
        return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /**
     * Creates a plug-in from its main class and description, hands it server, description and
     * data folder (plugins/&lt;name&gt;), and calls onLoad (not enabled yet).
     */
    public <T extends JavaPlugin> T load(Class<T> main, PluginDescriptionFile description) {
        if (plugins.containsKey(description.getName())) {
            throw new IllegalArgumentException("A plug-in named " + description.getName() + " is loaded already");
        }
        T plugin;
        try {
            plugin = main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + main.getName(), e);
        }
        plugin.init(server, description, new File(new File(server.folder(), "plugins"), description.getName()));
        plugins.put(description.getName(), plugin);
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error initializing " + description.getFullName(), t);
        }
        return plugin;
    }

    /** Enables every loaded plug-in after those it (soft-)depends on; one missing a hard dependency stays disabled. */
    public void enablePlugins() {
        List<JavaPlugin> order = new ArrayList<>();
        Set<JavaPlugin> seen = new HashSet<>();
        plugins.values().forEach(p -> visit(p, order, seen));
        // Kept in this order from now on, so disablePlugins goes the other way round.
        plugins.clear();
        order.forEach(p -> plugins.put(p.getName(), p));
        for (JavaPlugin plugin : order) {
            List<String> missing = plugin.getDescription().getDepend().stream()
                    .filter(d -> !isPluginEnabled(d)).toList();
            if (missing.isEmpty()) {
                enablePlugin(plugin);
            } else {
                server.getLogger().severe("Could not enable " + plugin.getName() + ": missing dependencies " + missing);
            }
        }
    }

    private void visit(JavaPlugin plugin, List<JavaPlugin> order, Set<JavaPlugin> seen) {
        if (!seen.add(plugin)) {
            return;
        }
        List<String> before = new ArrayList<>(plugin.getDescription().getDepend());
        before.addAll(plugin.getDescription().getSoftDepend());
        for (String name : before) {
            JavaPlugin other = plugins.get(name);
            if (other != null) {
                visit(other, order, seen);
            }
        }
        order.add(plugin);
    }

    /** Disables every plug-in, the last enabled first (each before what it depends on). */
    public void disablePlugins() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    // ------------------------------------------------------------------ PluginManager

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        server.events().register(listener, plugin);
    }

    @Override
    public void callEvent(Event event) {
        server.events().call(event);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            if (plugin instanceof JavaPlugin java) {
                java.setEnabled(true);
            } else {
                plugin.onEnable();
            }
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            // A plug-in that failed to enable is disabled again; the server goes on.
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            if (plugin instanceof JavaPlugin java) {
                java.setEnabled(false);
            } else {
                plugin.onDisable();
            }
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.events().unregister(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.worlds().forEach(world -> world.removeTickets(plugin));
    }

    /** The default a loaded plug-in declares for a permission, or null when none declares it. */
    String permissionDefault(String permission) {
        for (JavaPlugin plugin : plugins.values()) {
            String def = plugin.getDescription().getPermissionDefault(permission);
            if (def != null) {
                return def;
            }
        }
        return null;
    }

    /** The enabled plug-in command with this name or alias (case-insensitive), or null. */
    PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            if (!plugin.isEnabled()) {
                continue;
            }
            for (String name : plugin.getDescription().getCommands().keySet()) {
                PluginCommand command = plugin.getCommand(name);
                if (command.getName().equalsIgnoreCase(label)
                        || command.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
                    return command;
                }
            }
        }
        return null;
    }
}
