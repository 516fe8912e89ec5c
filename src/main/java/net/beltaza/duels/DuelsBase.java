/*
 * Runs the enable and disable sequence for subclasses, which supply start() and stop(). Enabling
 * first detects a settings file written before the mode setting existed, then loads settings.yml,
 * caches the prefix, warns about the mode change when needed and calls start(). Any exception from
 * start() is logged and the plugin disables itself.
 */
package net.beltaza.duels;

import java.io.File;

import net.beltaza.duels.lib.SKModule;
import net.beltaza.duels.lib.config.ConfigFile;
import net.beltaza.duels.lib.platform.Startup;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Module skeleton: loads the settings, then starts the plugin.
 */
public abstract class DuelsBase extends SKModule {

    /** Set when an existing settings file has no 'duel.mode', i.e. a 1.0.x config. */
    private boolean upgradedFromKits;

    private ConfigFile config;
    private String prefix = "";

    /**
     * Called only after settings and prefix are loaded; an exception thrown here disables the
     * plugin.
     */
    protected abstract void start() throws Exception;

    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // Checked before the config is loaded: a settings file without 'duel.mode' is from 1.0.x.
        File settingsFile = new File(getDataFolder(),
                "lang" + File.separator + ConfigFile.language(this) + File.separator + "settings.yml");
        // A fresh install has no file yet, so the flag stays false and no warning is logged.
        upgradedFromKits = settingsFile.isFile()
                && !YamlConfiguration.loadConfiguration(settingsFile).contains("duel.mode");

        config = new ConfigFile(this, "settings.yml").load(true, "kits");
        // An absent prefix key gives an empty prefix rather than null.
        prefix = config.yaml().getString("prefix", "");

        if (upgradedFromKits) {
            getLogger().warning("SKDuels 1.1.0 changes how duels work: players now fight with their "
                    + "OWN inventory and the loser drops everything for the winner. The 1.0.x kit duels "
                    + "(everything handed back) are still there - set duel.mode: kit in "
                    + config.relativePath() + " to keep them.");
        }

        try {
            start();
            Startup.report(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /**
     * Needed after the config has been reloaded, since the prefix is read only here and in
     * onEnable.
     */
    protected void reloadPrefix() {
        prefix = config.yaml().getString("prefix", "");
    }

    protected String prefix() {
        return prefix;
    }
}
