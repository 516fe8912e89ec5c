/*
 * One YAML file in the plug-in's data folder. Language files live at lang/<language>/<file>,
 * shared files at the folder's root; either way the shipped default is the jar resource at the
 * same relative path. A missing file is copied from that resource. Loading with merge on adds the
 * keys the user's file lacks from the shipped default (with their comments), never changes a value
 * the user has, and leaves the named sections alone, then saves the file if anything was added.
 */
package net.beltaza.duels.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A configuration file with a shipped default.
 */
public final class ConfigFile {

    /** The language that is always shipped, and taken when the server's language is not. */
    private static final String ENGLISH = "en";

    private final Plugin plugin;
    /** Path relative to the data folder and to the jar root, with '/' separators. */
    private final String relativePath;
    private YamlConfiguration yaml = new YamlConfiguration();

    /**
     * A language file: {@code lang/<language>/<fileName>}, the language from {@link #language}.
     *
     * @param plugin   the plug-in whose data folder and jar hold the file
     * @param fileName the file's name, e.g. {@code settings.yml}
     */
    public ConfigFile(Plugin plugin, String fileName) {
        this(plugin, fileName, false);
    }

    private ConfigFile(Plugin plugin, String fileName, boolean shared) {
        this.plugin = plugin;
        this.relativePath = shared ? fileName : "lang/" + language(plugin) + "/" + fileName;
    }

    /**
     * A file that does not depend on the language, at the root of the data folder.
     *
     * @param plugin   the plug-in whose data folder and jar hold the file
     * @param fileName the file's name, e.g. {@code arenas.yml}
     * @return the file, not loaded yet
     */
    public static ConfigFile shared(Plugin plugin, String fileName) {
        return new ConfigFile(plugin, fileName, true);
    }

    /**
     * The language of the language files: the server's locale language when the jar ships a
     * {@code settings.yml} for it, else English.
     *
     * @param plugin the plug-in whose jar is asked
     * @return a language code such as {@code en}
     */
    public static String language(Plugin plugin) {
        String local = Locale.getDefault().getLanguage();
        if (local.isEmpty() || local.equals(ENGLISH)) return ENGLISH;
        try (InputStream in = plugin.getResource("lang/" + local + "/settings.yml")) {
            return in == null ? ENGLISH : local;
        } catch (IOException e) {
            return ENGLISH;
        }
    }

    /**
     * Reads the file from disk into this instance, first copying the shipped default when the
     * file does not exist.
     *
     * @param merge        whether keys missing from the file are added from the shipped default
     * @param userSections sections (full paths) whose content belongs to the user and is never
     *                     merged, e.g. {@code kits}
     * @return this file
     * @throws UncheckedIOException  when the file cannot be created or read
     * @throws IllegalStateException when the file is not valid YAML (it is left as it is)
     */
    public ConfigFile load(boolean merge, String... userSections) {
        File file = file();
        if (!file.isFile()) copyDefault(file);
        YamlConfiguration loaded = new YamlConfiguration();
        if (file.isFile()) {
            try {
                loaded.load(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + relativePath, e);
            } catch (InvalidConfigurationException e) {
                throw new IllegalStateException(relativePath + " is not valid YAML: " + e.getMessage(), e);
            }
        }
        yaml = loaded;
        if (merge) {
            YamlConfiguration shipped = shipped();
            if (shipped != null && addMissing(shipped, loaded, "", Set.of(userSections))) save();
        }
        return this;
    }

    /**
     * @return the file's content as last loaded; callers may change it and {@link #save()} it
     */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /**
     * Writes {@link #yaml()} to the file. A failure is logged, and the file stays as it was.
     */
    public void save() {
        File file = file();
        try {
            Files.createDirectories(file.toPath().getParent());
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + relativePath + ": " + e);
        }
    }

    /**
     * @return the path of the file relative to the data folder, which is also the path of its
     *         shipped default in the jar, e.g. {@code lang/en/settings.yml}
     */
    public String relativePath() {
        return relativePath;
    }

    private File file() {
        return new File(plugin.getDataFolder(), relativePath);
    }

    /** Copies the jar resource to the file; without a resource no file is made. */
    private void copyDefault(File file) {
        try (InputStream in = plugin.getResource(relativePath)) {
            if (in == null) return;
            Files.createDirectories(file.toPath().getParent());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + relativePath, e);
        }
    }

    /** @return the shipped default, or null when the jar has none */
    private YamlConfiguration shipped() {
        try (InputStream in = plugin.getResource(relativePath)) {
            return in == null ? null
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the shipped " + relativePath, e);
        }
    }

    /**
     * Adds every key of {@code from} that {@code into} lacks, with its comments. A key the user
     * has is kept whatever its value, and so is everything below it unless both are sections.
     *
     * @return whether anything was added
     */
    private static boolean addMissing(ConfigurationSection from, ConfigurationSection into,
                                      String prefix, Set<String> skip) {
        boolean added = false;
        for (String key : from.getKeys(false)) {
            if (skip.contains(prefix + key)) continue;
            boolean section = from.isConfigurationSection(key);
            if (!into.contains(key)) {
                if (section) {
                    into.createSection(key);
                } else {
                    into.set(key, from.get(key));
                }
                List<String> comments = from.getComments(key);
                if (!comments.isEmpty()) into.setComments(key, comments);
                added = true;
            }
            if (section && into.isConfigurationSection(key)) {
                added |= addMissing(from.getConfigurationSection(key), into.getConfigurationSection(key),
                        prefix + key + ".", skip);
            }
        }
        return added;
    }
}
