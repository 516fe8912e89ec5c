/*
 * Stand-in for the server API (org.bukkit.boss.BarFlag), not part of the plug-in: extra boss
 * bar effects.
 */
package org.bukkit.boss;

/** An extra effect of a boss bar. */
public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
