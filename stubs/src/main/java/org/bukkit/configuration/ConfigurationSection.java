/*
 * Stand-in for the server API (org.bukkit.configuration.ConfigurationSection), not part of the
 * plug-in: a section of a configuration, addressed by dotted paths.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map of keys to values and sub-sections, addressed by paths such as {@code a.b.c}. */
public interface ConfigurationSection {

    /** The keys of this section; with deep, the paths of every nested key too. */
    Set<String> getKeys(boolean deep);

    /** Whether the path holds a value. */
    boolean contains(String path);

    /** Whether the path holds a value (the stand-in has no defaults). */
    boolean isSet(String path);

    /** The full path of this section from the root ("" for the root). */
    String getCurrentPath();

    /** The last key of this section's path ("" for the root). */
    String getName();

    /** The value at the path, or null. */
    Object get(String path);

    /** The value at the path, or the default. */
    Object get(String path, Object def);

    /** Sets the value at the path; null removes the key, a Map becomes a section. */
    void set(String path, Object value);

    /** Creates an empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    /** The text at the path (any value as text), or null. */
    String getString(String path);

    /** The text at the path (any value as text), or the default. */
    String getString(String path, String def);

    /** The number at the path as int, or 0. */
    int getInt(String path);

    /** The number at the path as int, or the default. */
    int getInt(String path, int def);

    /** The boolean at the path, or false. */
    boolean getBoolean(String path);

    /** The boolean at the path, or the default. */
    boolean getBoolean(String path, boolean def);

    /** The number at the path as double, or 0. */
    double getDouble(String path);

    /** The number at the path as double, or the default. */
    double getDouble(String path, double def);

    /** The number at the path as long, or 0. */
    long getLong(String path);

    /** The number at the path as long, or the default. */
    long getLong(String path, long def);

    /** The list at the path, or null. */
    List<?> getList(String path);

    /** The list at the path, or the default. */
    List<?> getList(String path, List<?> def);

    /** The texts and plain values of the list at the path (empty when there is none). */
    List<String> getStringList(String path);

    /** The numbers of the list at the path as ints (empty when there is none). */
    List<Integer> getIntegerList(String path);

    /** The maps in the list at the path (empty when there is none). */
    List<Map<?, ?>> getMapList(String path);

    /** Whether the path holds a section. */
    boolean isConfigurationSection(String path);

    /** The section at the path, or null. */
    ConfigurationSection getConfigurationSection(String path);

    /** The comment lines above the key at the path (null entries are blank lines); empty when none. */
    List<String> getComments(String path);

    /** Sets the comment lines above the key at the path (if the key exists). */
    void setComments(String path, List<String> comments);

    /** The comments after the value at the path on the same line; empty when none. */
    List<String> getInlineComments(String path);

    /** Sets the comments after the value at the path on the same line (if the key exists). */
    void setInlineComments(String path, List<String> comments);
}
