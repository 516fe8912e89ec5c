/*
 * Stand-in for the server API (org.bukkit.boss.BarStyle), not part of the plug-in: boss bar
 * styles.
 */
package org.bukkit.boss;

/** Whether and how a boss bar is split into segments. */
public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
