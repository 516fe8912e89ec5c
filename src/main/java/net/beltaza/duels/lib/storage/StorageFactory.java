/*
 * Builds the storage backend the "storage" section of the settings asks for. Only "yaml" exists:
 * one YAML file per scope under data/ in the plug-in's data folder. A missing section means yaml.
 */
package net.beltaza.duels.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Creates the configured {@link Storage}.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    /**
     * @param plugin  the plug-in whose data folder holds the files
     * @param section the {@code storage} section, or null when the settings have none
     * @return the backend, not shared with anyone else
     * @throws IllegalArgumentException for a type other than {@code yaml}
     */
    public static Storage build(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        if (!"yaml".equals(type.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unknown storage type '" + type + "' - only yaml is supported");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), "data"));
    }
}
