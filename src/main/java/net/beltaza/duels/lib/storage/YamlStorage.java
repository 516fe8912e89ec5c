/*
 * The YAML storage backend: scope S lives in <folder>/S.yml, each top-level key an id holding a flat
 * map of string fields. A scope is read on first use and kept in memory; writes and deletes change
 * the memory copy and mark the scope, and flush rewrites each marked file through a temporary file
 * that then replaces it. Not thread-safe: the caller serialises access.
 */
package net.beltaza.duels.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file per scope.
 */
final class YamlStorage implements Storage {

    private final File folder;
    /** Scopes read so far: id to fields, in file order and then creation order. */
    private final Map<String, Map<String, Map<String, String>>> scopes = new HashMap<>();
    /** Scopes changed since the last flush. */
    private final Set<String> changed = new LinkedHashSet<>();

    /**
     * @param folder the folder of the scope files; created on the first flush
     */
    YamlStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public Map<String, String> read(String scope, String id) {
        Map<String, String> fields = scope(scope).get(id);
        return fields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fields);
    }

    /**
     * @throws IllegalArgumentException for an id with a '.', which YAML paths would split
     */
    @Override
    public void write(String scope, String id, Map<String, String> fields) {
        if (id.indexOf('.') >= 0) throw new IllegalArgumentException("A storage id must not contain '.': " + id);
        scope(scope).put(id, new LinkedHashMap<>(fields));
        changed.add(scope);
    }

    @Override
    public void delete(String scope, String id) {
        if (scope(scope).remove(id) != null) changed.add(scope);
    }

    @Override
    public Map<String, Map<String, String>> readAll(String scope) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        scope(scope).forEach((id, fields) -> copy.put(id, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public void flush() {
        for (String scope : Set.copyOf(changed)) {
            YamlConfiguration yaml = new YamlConfiguration();
            scopes.get(scope).forEach((id, fields) -> {
                ConfigurationSection record = yaml.createSection(id);
                fields.forEach(record::set);
            });
            write(file(scope).toPath(), yaml.saveToString());
            changed.remove(scope);
        }
    }

    @Override
    public void close() {
        flush();
        scopes.clear();
    }

    /** The scope's records, read from its file on first use. */
    private Map<String, Map<String, String>> scope(String scope) {
        return scopes.computeIfAbsent(scope, this::load);
    }

    private Map<String, Map<String, String>> load(String scope) {
        Map<String, Map<String, String>> records = new LinkedHashMap<>();
        File file = file(scope);
        if (!file.isFile()) return records;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        } catch (InvalidConfigurationException e) {
            throw new IllegalStateException(file + " is not valid YAML: " + e.getMessage(), e);
        }
        for (String id : yaml.getKeys(false)) {
            ConfigurationSection record = yaml.getConfigurationSection(id);
            if (record == null) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : record.getKeys(false)) fields.put(field, record.getString(field));
            records.put(id, fields);
        }
        return records;
    }

    private File file(String scope) {
        return new File(folder, scope + ".yml");
    }

    /** Writes the text to a temporary file beside the target, then moves it over the target. */
    private static void write(Path target, String text) {
        try {
            Files.createDirectories(target.getParent());
            Path scratch = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(scratch, text, StandardCharsets.UTF_8);
            Files.move(scratch, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + target, e);
        }
    }
}
