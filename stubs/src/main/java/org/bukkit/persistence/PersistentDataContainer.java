/*
 * Stand-in for the server API's PersistentDataContainer
 * (org.bukkit.persistence.PersistentDataContainer); not part of the plug-in. Plug-in data under
 * namespaced keys, each value stored with a data type. The implementation is
 * standin.StandInPersistentDataContainer.
 */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * A map of plug-in data.
 */
public interface PersistentDataContainer {

    /** Stores the value under the key, replacing what was there. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Whether a value of the type's stored class is under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** Whether any value is under the key. */
    boolean has(NamespacedKey key);

    /**
     * The value under the key, or null.
     *
     * @throws IllegalArgumentException if the value there is stored as another type
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value under the key, or the default if there is none of that type. */
    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    /** A copy of the keys. */
    Set<NamespacedKey> getKeys();

    /** Removes the value under the key. */
    void remove(NamespacedKey key);

    /** Whether no value is stored. */
    boolean isEmpty();

    /** The context for data type conversions. */
    PersistentDataAdapterContext getAdapterContext();
}
