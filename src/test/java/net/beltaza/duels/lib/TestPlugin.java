/*
 * A bare plug-in for the lib's tests: a JavaPlugin initialised by hand with a data folder and no
 * server, whose jar resources are the test class path.
 */
package net.beltaza.duels.lib;

import java.io.File;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in with a data folder, for tests.
 */
public final class TestPlugin extends JavaPlugin {

    /**
     * @param dataFolder the plug-in's data folder
     * @return the initialised plug-in
     */
    public static TestPlugin in(File dataFolder) {
        TestPlugin plugin = new TestPlugin();
        plugin.init(null, new PluginDescriptionFile("LibTest", "1.0", TestPlugin.class.getName()), dataFolder);
        return plugin;
    }
}
