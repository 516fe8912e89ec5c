/*
 * Part of the stand-in for the server API's object streams (org.bukkit.util.io); not part of the
 * plug-in. The serialisable form an ItemStack takes inside a BukkitObjectOutputStream: the plain
 * map of ItemStack.serialize.
 */
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item stack as a serialisable map.
 */
final class Wrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The map ItemStack.serialize gave. */
    final LinkedHashMap<String, Object> map;

    Wrapper(Map<String, Object> map) {
        this.map = new LinkedHashMap<>(map);
    }
}
