/*
 * Stand-in for the server API (org.bukkit.generator.WorldInfo), not part of the plug-in: the
 * basic facts of a world.
 */
package org.bukkit.generator;

/** Name and height range of a world. */
public interface WorldInfo {

    /** The world's name. */
    String getName();

    /** The lowest block y (inclusive). */
    int getMinHeight();

    /** The highest block y (exclusive). */
    int getMaxHeight();
}
