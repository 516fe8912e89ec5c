/*
 * Holds two waiting lists guarded by the instance's monitor: solo, whose insertion order is the
 * join order, and pairs, fixed pairings oldest first. join and waitFor add entries, leave removes
 * them, and tryMatch turns whatever can start into matches. Every method touching the lists locks
 * on this, while player messages and duel starts are handed to the platform Scheduler after the
 * lock is released, so begin is never called with the lock held.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.entity.Player;

/**
 * <p><strong>The queues: an open one for single players, one for fixed teams.</strong></p>
 *
 * <p>In the open queue, players are paired in join order with someone who shares a region with a free arena.
 * An empty region set means any region.</p>
 *
 * <p>In the team queue, both teams and the pick are already fixed; the entry only waits until an arena
 * in the picked region is free.</p>
 */
public final class QueueManager {

    private final DuelsPlugin plugin;

    /** One player waiting in the open queue. */
    private record Solo(UUID id, String name, Set<String> regions, long since) {}

    /**
     * A fixed pairing: two teams and their pick, waiting for a free arena.
     */
    private record Pair(List<UUID> one, List<UUID> two, DuelManager.Pick pick, long since) {

        boolean has(UUID id) {
            return one.contains(id) || two.contains(id);
        }

        /**
         * Team one followed by team two, in a new list the caller may change.
         */
        List<UUID> everyone() {
            List<UUID> out = new ArrayList<>(one);
            out.addAll(two);
            return out;
        }
    }

    /** A match ready to be started. */
    private record Match(List<UUID> one, List<UUID> two, DuelManager.Pick pick) {}

    /**
     * The insertion order of this map is the join order that tryMatch pairs by.
     */
    private final Map<UUID, Solo> solo = new LinkedHashMap<>();
    /**
     * Oldest first; tryMatch inserts at index 0 when a duel found no slot.
     */
    private final List<Pair> pairs = new ArrayList<>();

    public QueueManager(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------ //

    /** Adds someone to the open queue; false if they are already queued or busy. */
    public boolean join(Player player, Set<String> regions) {
        synchronized (this) {
            UUID id = player.getUniqueId();
            // A player already in either queue or busy in a duel is refused, so nobody waits
            // twice.
            if (solo.containsKey(id) || inPair(id) || plugin.duels().busy(id)) return false;

            // The regions are copied into an ordered set, so later changes to the caller's set do
            // not reach the queue and commonFreeRegion tries them in the player's order.
            solo.put(id, new Solo(id, player.getName(), new LinkedHashSet<>(regions), System.currentTimeMillis()));
        }

        // Called after the lock is released; tryMatch takes the lock itself and then schedules
        // work.
        tryMatch();
        return true;
    }

    /** Queues a fixed one-versus-one pairing. */
    public synchronized int waitFor(Player a, Player b, DuelManager.Pick pick) {
        return waitFor(List.of(a), List.of(b), pick);
    }

    /**
     * Queues two fixed teams with their pick.
     *
     * <p>All players are taken out of the open queue. Returns the number of waiting pairings.</p>
     */
    public synchronized int waitFor(List<Player> one, List<Player> two, DuelManager.Pick pick) {
        List<UUID> ids1 = new ArrayList<>();
        List<UUID> ids2 = new ArrayList<>();

        // Removing from solo keeps a player from waiting in both queues at once.
        for (Player p : one) {
            solo.remove(p.getUniqueId());
            ids1.add(p.getUniqueId());
        }

        for (Player p : two) {
            solo.remove(p.getUniqueId());
            ids2.add(p.getUniqueId());
        }

        pairs.add(new Pair(List.copyOf(ids1), List.copyOf(ids2), pick, System.currentTimeMillis()));
        // The count includes the new pairing, so with two already waiting this returns 3. No match
        // is attempted here; the pairing waits for the next tryMatch.
        return pairs.size();
    }

    /**
     * Takes someone out of every queue.
     *
     * <p>Any fixed pairing they belong to is dropped as a whole; if {@code tell} is set,
     * the other players of that pairing are told.</p>
     */
    public void leave(UUID id, boolean tell) {
        List<UUID> stranded = new ArrayList<>();

        synchronized (this) {
            solo.remove(id);
            Iterator<Pair> it = pairs.iterator();
            while (it.hasNext()) {
                Pair pair = it.next();
                if (!pair.has(id)) continue;

                // Every pairing containing the player is dropped whole; its other members are
                // collected here, once per dropped pairing.
                for (UUID other : pair.everyone()) if (!other.equals(id)) stranded.add(other);
                it.remove();
            }
        }

        if (!tell) return;

        for (UUID partner : stranded) {
            Player p = plugin.online(partner);
            // Each message runs on that player's entity scheduler; players already offline are
            // skipped.
            if (p != null) Scheduler.atEntity(plugin, p, () -> plugin.send(p, "queue-partner-left", Map.of()));
        }
    }

    // ------------------------------------------------------------------ //

    /** Whether the player is in any queue. */
    public synchronized boolean queued(UUID id) {
        return solo.containsKey(id) || inPair(id);
    }

    /** How many players are waiting. */
    public synchronized int size() {
        // Each pairing counts as two players whatever its team sizes, so 3 solo players and 2
        // pairings give 7.
        return solo.size() + pairs.size() * 2;
    }

    /** Regions the player chose in the open queue. */
    public synchronized Set<String> regionsOf(UUID id) {
        Solo entry = solo.get(id);
        // An empty set comes back both for players not in the open queue and for those who chose
        // any region.
        return entry == null ? Set.of() : Set.copyOf(entry.regions());
    }

    private boolean inPair(UUID id) {
        for (Pair pair : pairs) if (pair.has(id)) return true;
        return false;
    }

    private boolean allOnline(List<UUID> ids) {
        for (UUID id : ids) if (plugin.online(id) == null) return false;
        return true;
    }

    /**
     * Starts every match that can start now. Players are told on their entity scheduler;
     * a match that finds no slot is put back at the front of the team queue.
     */
    public void tryMatch() {
        List<Match> matches = new ArrayList<>();

        synchronized (this) {
            /*
             * fixed pairings: drop those with a player offline, start those
             * whose picked region has a free arena.
             */
            Iterator<Pair> pit = pairs.iterator();
            while (pit.hasNext()) {
                Pair pair = pit.next();
                // A pairing with anyone offline is discarded without telling the others.
                if (!allOnline(pair.everyone())) {
                    pit.remove();
                    continue;
                }

                // A pairing whose region has no free arena keeps its place and waits for a later
                // call.
                if (plugin.arenas().freeCount(pair.pick().region()) <= 0) continue;

                pit.remove();
                matches.add(new Match(pair.one(), pair.two(), pair.pick()));
            }

            /* open queue: pair players in join order by a common
             * region with a free arena. */
            List<Solo> list = new ArrayList<>(solo.values());
            Set<UUID> matched = new LinkedHashSet<>();

            // Greedy pass in join order: each unmatched player takes the first later unmatched
            // player with a common free region. With A wanting north, B south and C any region, A
            // and B share nothing, so A is matched with C if north has a free arena, and B keeps
            // waiting.
            for (int i = 0; i < list.size(); i++) {
                Solo first = list.get(i);
                if (matched.contains(first.id())) continue;

                for (int j = i + 1; j < list.size(); j++) {
                    Solo second = list.get(j);
                    if (matched.contains(second.id())) continue;

                    String region = commonFreeRegion(first.regions(), second.regions());
                    if (region == null) continue; // no battlefield for both

                    matched.add(first.id());
                    matched.add(second.id());
                    solo.remove(first.id());
                    solo.remove(second.id());

                    // Open-queue matches get a pick with a null first value, the shared region or
                    // null for any, and the kit, time limit and rules from settings.
                    matches.add(new Match(
                        List.of(first.id()), List.of(second.id()),
                        new DuelManager.Pick(null, region.isEmpty() ? null : region,
                            plugin.settings().defaultKit(), plugin.settings().maxSeconds(),
                            plugin.settings().defaultRules())));
                    break;
                }
            }
        }

        // Free counts are only read here, not reserved, so two matches may count on the same
        // arena; begin then reports NO_SLOT and the match is queued again below.
        for (Match match : matches) {
            List<Player> one = players(match.one());
            List<Player> two = players(match.two());
            // A match whose players went offline since matching is dropped; they were already
            // removed from the queues.
            if (one == null || two == null) continue;

            Scheduler.global(plugin, () -> {
                for (Player p : one) tell(p, "queue-matched", Map.of("player", names(two)));
                for (Player p : two) tell(p, "queue-matched", Map.of("player", names(one)));

                // A match without a slot goes back to the front of pairs as a fixed pairing, so it
                // is tried first on the next tryMatch, even if it came from the open queue.
                if (plugin.duels().begin(one, two, match.pick()) == DuelManager.Start.NO_SLOT) {
                    synchronized (this) {
                        pairs.add(0, new Pair(match.one(), match.two(), match.pick(), System.currentTimeMillis()));
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ //

    /** Translates UUIDs to online players - or null if one is gone. */
    private List<Player> players(List<UUID> ids) {
        List<Player> out = new ArrayList<>();
        for (UUID id : ids) {
            Player p = plugin.online(id);
            if (p == null) return null;
            out.add(p);
        }
        return out;
    }

    /**
     * Joins display names with ", ", so two players give "A, B".
     */
    private static String names(List<Player> players) {
        StringBuilder sb = new StringBuilder();
        for (Player p : players) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(p.getName());
        }
        return sb.toString();
    }

    /**
     * The first region with a free arena that suits both. An empty set of regions means "any";
     * if both are empty, an empty string is returned when any arena is free. Returns {@code null} if
     * there is none - then both continue to wait.
     */
    private String commonFreeRegion(Set<String> a, Set<String> b) {
        // When both accept any region the empty string stands for any arena, and tryMatch turns it
        // into a null region in the pick.
        if (a.isEmpty() && b.isEmpty()) return plugin.arenas().freeCount(null) > 0 ? "" : null;

        Set<String> candidates = new LinkedHashSet<>();
        if (a.isEmpty()) candidates.addAll(b);
        else if (b.isEmpty()) candidates.addAll(a);
        else for (String region : a) if (b.contains(region)) candidates.add(region);

        for (String region : candidates) {
            if (plugin.arenas().freeCount(region) > 0) return region;
        }
        return null;
    }

    private void tell(Player player, String key, Map<String, String> values) {
        // The message and then the "accepted" sound run on the player's entity scheduler.
        Scheduler.atEntity(plugin, player, () -> {
            plugin.send(player, key, values);
            plugin.settings().sounds().play(player, "accepted");
        });
    }

    /** Empties both queues. */
    public synchronized void clear() {
        // Waiting players are dropped without being told.
        solo.clear();
        pairs.clear();
    }
}
