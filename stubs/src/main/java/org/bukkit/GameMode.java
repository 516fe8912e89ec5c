/*
 * Stand-in for the server API (org.bukkit.GameMode), not part of the plug-in: the four game modes.
 */
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
