/*
 * Part of the stand-in server, not of the plug-in: loads the plug-ins of a server as it starts.
 * First the four stand-in plug-ins (PlaceholderAPI, Vault with an economy, SKTeam, WorldEdit), then
 * every jar in <folder>/plugins/ (by file name; one that cannot be loaded is logged and skipped), then
 * plug-ins whose classes and plugin.yml a class loader holds (the tests' class path); then it
 * enables them all, each after what it depends on.
 */
package standin;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads and enables the plug-ins of a server. */
final class Loader {

    /** The version the stand-in plug-ins report. */
    private static final String VERSION = "stand-in";

    private Loader() {
    }

    /** Loads the stand-in plug-ins, the jars in plugins/ and the plug-ins of the class loaders, then enables them. */
    static void loadAll(StandInServer server, ClassLoader... loaders) {
        StandInPluginManager manager = server.getPluginManager();
        manager.load(StandInPlaceholderAPI.class, new PluginDescriptionFile(
                StandInPlaceholderAPI.NAME, VERSION, StandInPlaceholderAPI.class.getName()));
        manager.load(StandInEconomy.class, new PluginDescriptionFile(
                StandInEconomy.NAME, VERSION, StandInEconomy.class.getName()));
        manager.load(StandInTeams.class, new PluginDescriptionFile(
                StandInTeams.NAME, VERSION, StandInTeams.class.getName()));
        manager.load(StandInWorldEdit.class, new PluginDescriptionFile(
                StandInWorldEdit.NAME, VERSION, StandInWorldEdit.class.getName()));

        File folder = new File(server.folder(), "plugins");
        folder.mkdirs();
        File[] jars = folder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars, Comparator.comparing(File::getName));
            for (File jar : jars) {
                try {
                    manager.loadJar(jar);
                } catch (Exception | LinkageError e) {
                    server.getLogger().log(Level.SEVERE, "Could not load plugins/" + jar.getName(), e);
                }
            }
        }
        for (ClassLoader loader : loaders) {
            manager.load(loader);
        }
        manager.enablePlugins();
    }
}
