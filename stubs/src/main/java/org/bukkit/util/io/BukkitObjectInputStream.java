/*
 * Stand-in for the server API's BukkitObjectInputStream
 * (org.bukkit.util.io.BukkitObjectInputStream); not part of the plug-in. Reads what a
 * BukkitObjectOutputStream wrote, turning each Wrapper back into its ItemStack.
 */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

/**
 * An object input stream that carries item stacks.
 */
public class BukkitObjectInputStream extends ObjectInputStream {

    /** A stream reading from the given one. */
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    /** Turns a Wrapper back into its ItemStack. */
    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper wrapper) {
            try {
                return ItemStack.deserialize(wrapper.map);
            } catch (IllegalArgumentException e) {
                throw new IOException("Failed to read an item stack", e);
            }
        }
        return super.resolveObject(obj);
    }
}
