/*
 * Stand-in for the server API's PersistentDataHolder (org.bukkit.persistence.PersistentDataHolder);
 * not part of the plug-in. Anything that carries plug-in data: entities and item metas.
 */
package org.bukkit.persistence;

/**
 * Something that carries a persistent data container.
 */
public interface PersistentDataHolder {

    /** The holder's own container; changes to it are kept. */
    PersistentDataContainer getPersistentDataContainer();
}
