/*
 * Part of the stand-in server, not of the plug-in: stands in for the team plug-in "SKTeam" that
 * the plug-in's TeamBridge finds by name and asks through reflection (teamMembersOf). Teams live
 * in memory; the console forms one with "team".
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in team plug-in. */
public final class StandInTeams extends JavaPlugin {

    /** The plug-in's name, as TeamBridge looks it up. */
    public static final String NAME = "SKTeam";

    private final Map<UUID, List<UUID>> teams = new ConcurrentHashMap<>();

    /** The members of the player's team, the player included; empty when the player has none. */
    public List<UUID> teamMembersOf(UUID player) {
        return teams.getOrDefault(player, List.of());
    }

    /** Forms one team of these players, taking each out of the team it was in; one player alone ends up in none. */
    public synchronized void form(List<UUID> members) {
        for (UUID member : members) {
            List<UUID> old = teams.remove(member);
            if (old != null) {
                List<UUID> rest = old.stream().filter(id -> !members.contains(id)).toList();
                rest.forEach(id -> {
                    if (rest.size() > 1) {
                        teams.put(id, rest);
                    } else {
                        teams.remove(id);
                    }
                });
            }
        }
        if (members.size() > 1) {
            List<UUID> team = List.copyOf(members);
            team.forEach(id -> teams.put(id, team));
        }
    }
}
