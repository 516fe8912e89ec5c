/*
 * Stand-in for the server API (org.bukkit.plugin.PluginDescriptionFile), not part of the
 * plug-in: the contents of a plug-in's plugin.yml.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Name, version, main class, dependencies, commands and permissions of a plug-in. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** Reads plugin.yml; throws IllegalArgumentException when name, version or main is missing. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> e : declared.entrySet()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> values) {
                    values.forEach((k, v) -> entry.put(String.valueOf(k), v));
                }
                commands.put(String.valueOf(e.getKey()), entry);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> e : declared.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> values ? values.get("default") : null;
                permissionDefaults.put(String.valueOf(e.getKey()),
                        def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
            }
        }
    }

    /** A description without commands, dependencies or permissions. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return String.valueOf(value);
    }

    /** A list of names from a list or a single value. */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(o -> result.add(String.valueOf(o)));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return List.copyOf(result);
    }

    /** The plug-in's name. */
    public String getName() {
        return name;
    }

    /** The version. */
    public String getVersion() {
        return version;
    }

    /** The main class. */
    public String getMain() {
        return main;
    }

    /** Plug-ins that must be enabled first. */
    public List<String> getDepend() {
        return depend;
    }

    /** Plug-ins that are enabled first when present. */
    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** The commands: name to their keys (aliases, description, usage, permission ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /**
     * The default of a declared permission ("true", "false", "op" or "not op"), or null when it is
     * not declared. Not in the real API (which returns Permission objects).
     */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    /** Name and version. */
    public String getFullName() {
        return name + " v" + version;
    }
}
