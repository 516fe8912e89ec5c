/*
 * Stand-in for the server API (org.bukkit.boss.BarColor), not part of the plug-in: boss bar
 * colours.
 */
package org.bukkit.boss;

/** The colour of a boss bar. */
public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
