/*
 * Stand-in for the server API (org.bukkit.SoundCategory), not part of the plug-in: the sound
 * channels a sound can be played on.
 */
package org.bukkit;

/** The channel a sound is played on. */
public enum SoundCategory {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
