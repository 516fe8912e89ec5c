/*
 * Stand-in for the server API (org.bukkit.boss.BossBar), not part of the plug-in: a boss bar
 * shown to a set of players. Implemented by standin.StandInBossBar.
 */
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

/** A boss bar and the players who see it. */
public interface BossBar {

    /** Changes the title. */
    void setTitle(String title);

    /** Sets the fill, from 0 to 1. */
    void setProgress(double progress);

    /** The players who see the bar. */
    List<Player> getPlayers();

    /** Shows the bar to a player. */
    void addPlayer(Player player);

    /** Hides the bar from everyone. */
    void removeAll();
}
