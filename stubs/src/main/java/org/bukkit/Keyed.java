/*
 * Stand-in for the server API (org.bukkit.Keyed), not part of the plug-in: something with a
 * namespaced key.
 */
package org.bukkit;

/** An object identified by a namespaced key. */
public interface Keyed {

    /** The key, e.g. {@code minecraft:plains}. */
    NamespacedKey getKey();
}
