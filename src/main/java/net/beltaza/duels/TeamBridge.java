/*
 * Answers team questions by finding the SKTeam plugin by name on every call and invoking its
 * teamMembersOf(UUID) method through reflection. A missing or disabled plugin, a return value that
 * is not a List, or any reflective or linkage failure all end in an empty list, so sameTeam then
 * answers false instead of throwing.
 */
package net.beltaza.duels;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.beltaza.duels.lib.SKLookup;

import org.bukkit.plugin.Plugin;

/**
 * A soft link to SKTeam, so that nobody ever duels a party member.
 *
 * <p>The link is by name and through reflection: without SKTeam every
 * query simply answers "no teammates".
 *
 * <p>Team relations are read live on every call.
 */
final class TeamBridge {

    /**
     * Only static helpers; never instantiated.
     */
    private TeamBridge() {
    }

    /**
     * @return SKTeam, when it is installed and enabled
     */
    private static Plugin teams() {
        Plugin plugin = SKLookup.find("SKTeam");
        // A plugin that is installed but disabled counts as absent.
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    /**
     * @return whether team relations can be consulted
     */
    static boolean available() {
        return teams() != null;
    }

    /**
     * The players who share a team with the given player - never the
     * player itself, never anyone without a team.
     *
     * @param uuid player id
     * @return teammates, empty when SKTeam is absent or the player has no team
     */
    static List<UUID> mates(UUID uuid) {
        Plugin plugin = teams();
        if (plugin == null) {
            return List.of();
        }
        try {
            // The method is looked up anew on every call; nothing is cached.
            Method method = plugin.getClass().getMethod("teamMembersOf", UUID.class);
            Object members = method.invoke(plugin, uuid);
            // Null or any value other than a List means no teammates.
            if (!(members instanceof List<?> list)) {
                return List.of();
            }
            List<UUID> mates = new ArrayList<>();
            for (Object member : list) {
                // Elements that are not UUIDs are ignored, and the player's own id is filtered
                // out.
                if (member instanceof UUID id && !id.equals(uuid)) {
                    mates.add(id);
                }
            }
            return mates;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    /**
     * @param a one player
     * @param b another player
     * @return whether they are on the same team
     */
    static boolean sameTeam(UUID a, UUID b) {
        // sameTeam(a, a) is false, because mates never contains the player itself.
        return mates(a).contains(b);
    }
}
