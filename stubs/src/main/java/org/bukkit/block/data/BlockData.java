/*
 * Stand-in for the server API (org.bukkit.block.data.BlockData), not part of the plug-in: a
 * block's material and state properties, compared by value.
 */
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's material and properties; equal when both are equal. */
public interface BlockData {

    /** The material. */
    Material getMaterial();

    /** The text form, e.g. {@code minecraft:chest[facing=north]}. */
    String getAsString();
}
