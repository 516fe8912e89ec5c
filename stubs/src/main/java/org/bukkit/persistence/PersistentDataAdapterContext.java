/*
 * Stand-in for the server API's PersistentDataAdapterContext
 * (org.bukkit.persistence.PersistentDataAdapterContext); not part of the plug-in. Handed to a
 * PersistentDataType when it converts values.
 */
package org.bukkit.persistence;

/**
 * What a data type may use while converting values.
 */
public interface PersistentDataAdapterContext {

    /** A new, empty container. */
    PersistentDataContainer newPersistentDataContainer();
}
