/*
 * Stand-in for the server API's BukkitObjectOutputStream
 * (org.bukkit.util.io.BukkitObjectOutputStream); not part of the plug-in. An object stream that
 * can also write ItemStacks, which are not serialisable themselves: each is replaced by a Wrapper
 * holding its plain map.
 */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.inventory.ItemStack;

/**
 * An object output stream that carries item stacks.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    /** A stream writing to the given one. */
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    /** Writes an ItemStack as a Wrapper of its plain map. */
    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (!(obj instanceof Serializable) && obj instanceof ItemStack item) {
            return new Wrapper(item.serialize());
        }
        return super.replaceObject(obj);
    }
}
