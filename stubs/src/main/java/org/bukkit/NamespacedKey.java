/*
 * Stand-in for the server API's NamespacedKey (org.bukkit.NamespacedKey); not part of the
 * plug-in. A key made of a namespace and a name, written "namespace:key", with the server's
 * character rules; fromString gives null for text that is no valid key.
 */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * A namespaced key such as {@code minecraft:stone} or {@code myplugin:wand}.
 */
public final class NamespacedKey {

    /** The namespace of the game's own keys. */
    public static final String MINECRAFT = "minecraft";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * A key in the given namespace.
     *
     * @throws IllegalArgumentException if either part has characters outside the allowed ones
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException(
                    "Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /**
     * A key in the plug-in's namespace (its name in lower case).
     *
     * @throws IllegalArgumentException if the key has characters outside the allowed ones
     */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /** A key in the {@code minecraft} namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * Parses {@code namespace:key}, {@code :key} or {@code key} (the last two in the
     * {@code minecraft} namespace).
     *
     * @return null if the text is no valid key
     * @throws IllegalArgumentException if the text is null or empty
     */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) {
            return null;
        }
        String ns = parts.length == 2 ? parts[0] : MINECRAFT;
        String k = parts.length == 2 ? parts[1] : parts[0];
        if (ns.isEmpty()) {
            ns = MINECRAFT;
        }
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) {
            return null;
        }
        return new NamespacedKey(ns, k);
    }

    /** The namespace part. */
    public String getNamespace() {
        return namespace;
    }

    /** The key part. */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && namespace.equals(k.namespace)
                && key.equals(k.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    /** {@code namespace:key}. */
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
