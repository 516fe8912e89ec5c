/*
 * Part of the stand-in server, not of the plug-in: a boss bar (org.bukkit.boss.BossBar). Shows
 * "<title> (<percent>%)" through Output to a player when added and to all its players when the
 * title or the rounded percent changes, and "(hidden)" when it is taken away; nothing to a
 * player who is offline.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar. */
public final class StandInBossBar implements BossBar {

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private volatile String title;
    private volatile double progress = 1.0;
    private volatile String shown;

    /** A bar with a title, colour and style, shown to nobody yet. */
    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
        shown = line();
    }

    /** What the bar shows: "<title> (<percent>%)". */
    private String line() {
        return title + " (" + Math.round(progress * 100) + "%)";
    }

    /** Shows the bar to a player who is online. */
    private void show(Player player) {
        if (player.isOnline()) {
            Output.player(player.getName(), "bossbar", line());
        }
    }

    /** Shows the bar to all its players when its line differs from the one shown last. */
    private void changed() {
        String line = line();
        if (!line.equals(shown)) {
            shown = line;
            players.forEach(this::show);
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    /** The title. */
    public String getTitle() {
        return title;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
        changed();
    }

    /** The fill, 0 to 1. */
    public double getProgress() {
        return progress;
    }

    /** The colour. */
    public BarColor getColor() {
        return color;
    }

    /** The style. */
    public BarStyle getStyle() {
        return style;
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override
    public void removeAll() {
        for (Player player : players) {
            if (player.isOnline()) {
                Output.player(player.getName(), "bossbar", "(hidden)");
            }
        }
        players.clear();
    }
}
