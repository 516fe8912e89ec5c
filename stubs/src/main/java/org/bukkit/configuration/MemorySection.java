/*
 * Stand-in for the server API (org.bukkit.configuration.MemorySection), not part of the
 * plug-in: a configuration section kept in memory as an ordered map of keys to values,
 * sub-sections and the comments of each key.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An in-memory section; the root (a configuration) has no parent. */
public class MemorySection implements ConfigurationSection {

    /** One key's value and comments. */
    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inline = List.of();

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    /** A root section. */
    protected MemorySection() {
        this(null, "");
    }

    private MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** Empties the section. */
    protected void clear() {
        map.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue().value instanceof MemorySection sub) {
                for (String k : sub.getKeys(true)) {
                    keys.add(e.getKey() + "." + k);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        if (parent == null) {
            return "";
        }
        String up = parent.getCurrentPath();
        return up.isEmpty() ? name : up + "." + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        Entry e = entry(path);
        return e == null ? def : e.value;
    }

    /** The entry at a path, or null. */
    private Entry entry(String path) {
        MemorySection section = this;
        // Paths are always split on '.' here, whereas Bukkit's MemorySection uses the path
        // separator set in the root configuration's options.
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            Entry e = section.map.get(keys[i]);
            if (e == null || !(e.value instanceof MemorySection sub)) {
                return null;
            }
            section = sub;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    /** The section holding the last key of a path, creating missing sections on the way. */
    private MemorySection owner(String path) {
        MemorySection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            Entry e = section.map.get(keys[i]);
            if (e == null || !(e.value instanceof MemorySection)) {
                section = (MemorySection) section.createSection(keys[i]);
            } else {
                section = (MemorySection) e.value;
            }
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        // A Map is turned into a sub-section here, key by key; Bukkit's MemorySection.set stores
        // the Map itself, and only createSection(path, map) converts one.
        if (value instanceof Map<?, ?> values) {
            MemorySection section = (MemorySection) createSection(path);
            for (Map.Entry<?, ?> e : values.entrySet()) {
                section.set(String.valueOf(e.getKey()), e.getValue());
            }
            return;
        }
        if (value == null && entry(path) == null) {
            return;
        }
        MemorySection owner = owner(path);
        String key = last(path);
        if (value == null) {
            owner.map.remove(key);
            return;
        }
        Entry e = owner.map.get(key);
        if (e == null) {
            owner.map.put(key, new Entry(value));
        } else {
            e.value = value;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a section at an empty path");
        }
        MemorySection owner = owner(path);
        String key = last(path);
        MemorySection section = new MemorySection(owner, key);
        Entry e = owner.map.get(key);
        if (e == null) {
            owner.map.put(key, new Entry(section));
        } else {
            e.value = section;
        }
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object o : getList(path, List.of())) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object o : getList(path, List.of())) {
            if (o instanceof Number n) {
                result.add(n.intValue());
            } else if (o instanceof Character c) {
                result.add((int) c);
            } else if (o instanceof String s) {
                try {
                    // The text is trimmed first, so " 5 " gives 5; Bukkit's MemorySection passes
                    // the text to Integer.valueOf untrimmed, so the same entry is skipped there.
                    result.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object o : getList(path, List.of())) {
            if (o instanceof Map<?, ?> m) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.comments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.comments = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : e.inline;
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.inline = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public String toString() {
        // Only the path is shown; Bukkit's MemorySection also names the root's class.
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']";
    }
}
