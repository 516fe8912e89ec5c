/*
 * Runs team duel lobbies from creation until the duel starts or the lobby is dissolved. open seeds
 * a lobby with the challenger on side 0 and the target on side 1, and can auto-invite their
 * teammates. invite records invitations, and join turns an invitation into a seat. Once both sides
 * reach the pick's size, join unlists the lobby and start hands both player lists to startSides.
 * leave, the expiry timer and clear dissolve lobbies. The lobby list and each lobby's sides and
 * invitations change only under this manager's monitor, while messages are built afterwards and
 * delivered on each player's entity scheduler.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Lobbies for team duels. Challenger and target each lead one side; team mates are
 * invited and join with {@code /duel join <leader>}. Once both sides are full, the duel
 * begins.
 */
public final class LobbyManager {

    private final DuelsPlugin plugin;

    /** A lobby with both sides and its pending invitations. */
    static final class Lobby {
        final UUID id = UUID.randomUUID();
        /**
         * Supplies the seats per side through size() and the stake that join checks and
         * invitations display.
         */
        final DuelManager.Pick pick;
        /** Side 0 is the challenger's, side 1 the target's. */
        final List<UUID> sideA = new ArrayList<>();
        /**
         * Both sides keep joining order, so index 0 is the leader placed by open. A leader is only
         * taken out by dissolving the whole lobby, so leader() never reads an empty list while the
         * lobby is listed.
         */
        final List<UUID> sideB = new ArrayList<>();
        /** Names of everyone involved, for messages even after they log out. */
        final Map<UUID, String> names = new HashMap<>();
        /** Open invitations per player: the sides they may join. */
        final Map<UUID, Set<Integer>> invited = new HashMap<>();
        /**
         * Timer handle, set only after the lobby is listed and null once cancelled; volatile
         * because it is read and cleared outside the lock.
         */
        volatile Scheduler.Task expiry;

        Lobby(DuelManager.Pick pick) {
            this.pick = pick;
        }

        int size() {
            return pick.size();
        }

        /**
         * Any index other than 0 selects sideB, so callers pass only 0, 1 or a sideOf result that
         * was checked first.
         */
        List<UUID> side(int index) {
            return index == 0 ? sideA : sideB;
        }

        /**
         * Returns -1 for anyone not seated, including players who are only invited.
         */
        int sideOf(UUID player) {
            if (sideA.contains(player)) {
                return 0;
            }
            return sideB.contains(player) ? 1 : -1;
        }

        UUID leader(int side) {
            return side(side).get(0);
        }

        /**
         * Both sides must reach the seat count; with size 2, sideA [challenger, mate] and sideB
         * [target] is not yet full.
         */
        boolean full() {
            return sideA.size() >= size() && sideB.size() >= size();
        }

        /**
         * A fresh list with side 0 first, so callers can iterate it after releasing the lock.
         */
        List<UUID> everyone() {
            List<UUID> all = new ArrayList<>(sideA);
            all.addAll(sideB);
            return all;
        }

        String name(UUID player) {
            return names.getOrDefault(player, "?");
        }
    }

    /**
     * Open lobbies in creation order, guarded by this manager's monitor; find and byLeaderName
     * scan it linearly and return the first match.
     */
    private final List<Lobby> lobbies = new ArrayList<>();

    public LobbyManager(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized boolean inLobby(UUID player) {
        return find(player) != null;
    }

    /**
     * The caller must hold the monitor; only seated players are found, so an invited player gets
     * null.
     */
    private Lobby find(UUID player) {
        for (Lobby lobby : lobbies) {
            if (lobby.sideOf(player) >= 0) {
                return lobby;
            }
        }
        return null;
    }

    /** Opens a lobby for challenger and target. */
    void open(Player challenger, Player target, DuelManager.Pick pick) {
        // The lobby is filled completely before it is added to the list under the lock, so other
        // threads never see it half built.
        Lobby lobby = new Lobby(pick);
        lobby.sideA.add(challenger.getUniqueId());
        lobby.sideB.add(target.getUniqueId());
        lobby.names.put(challenger.getUniqueId(), challenger.getName());
        lobby.names.put(target.getUniqueId(), target.getName());

        /*
         * Except in the invite-only mode, team members of both leaders who are online and
         * not busy are invited to their leader's side automatically.
         */
        Map<UUID, Integer> promptSides = new HashMap<>();
        if (plugin.settings().mateSource() != Settings.MateSource.INVITE && TeamBridge.available()) {
            for (int side = 0; side < 2; side++) {
                UUID leader = side == 0 ? challenger.getUniqueId() : target.getUniqueId();
                for (UUID mate : TeamBridge.mates(leader)) {
                    // The two leaders already head a side and are skipped, as are offline or busy
                    // mates.
                    if (mate.equals(challenger.getUniqueId()) || mate.equals(target.getUniqueId())) {
                        continue;
                    }
                    Player online = plugin.online(mate);
                    if (online == null || plugin.duels().busy(mate)) {
                        continue;
                    }
                    // A mate on both leaders' teams is invited to both sides, but promptSides
                    // keeps only the later put, so they are prompted for side 1.
                    lobby.invited.computeIfAbsent(mate, k -> new LinkedHashSet<>()).add(side);
                    lobby.names.put(mate, online.getName());
                    promptSides.put(mate, side);
                }
            }
        }

        synchronized (this) {
            lobbies.add(lobby);
        }
        // Ticks at 20 per second, so 60 configured seconds give 1200 ticks.
        lobby.expiry = Scheduler.later(plugin, () -> expire(lobby), plugin.settings().lobbySeconds() * 20L);

        Map<String, String> values = values(lobby);
        for (UUID player : List.of(challenger.getUniqueId(), target.getUniqueId())) {
            tell(player, "lobby-opened", values);
            // SKTEAM mode skips the hint, since available teammates were already invited above.
            if (plugin.settings().mateSource() != Settings.MateSource.SKTEAM) {
                tell(player, "lobby-invite-hint", values);
            }
        }
        // Prompts go out only after the lobby is listed, so a mate clicking the join button at
        // once can find it by leader name.
        for (Map.Entry<UUID, Integer> entry : promptSides.entrySet()) {
            prompt(lobby, entry.getKey(), entry.getValue());
        }
    }

    /** Invites a player to one's own side; only the side's leader may do that. */
    void invite(Player player, String name) {
        UUID actor = player.getUniqueId();
        Player target = name == null ? null : Bukkit.getPlayerExact(name);
        // With respectVanish, a target the inviter cannot see is reported as not found, exactly
        // like an unknown name.
        if (target != null && plugin.settings().respectVanish() && !player.canSee(target)) {
            target = null;
        }
        if (target == null) {
            plugin.fail(player, "player-not-found", Map.of("player", String.valueOf(name)));
            return;
        }
        UUID targetId = target.getUniqueId();
        Lobby lobby;
        int side;
        synchronized (this) {
            lobby = find(actor);
            side = lobby == null ? -1 : lobby.sideOf(actor);
            // Only the first member of a side may invite; when lobby is null, the short-circuit
            // keeps leader from being called with -1.
            if (lobby == null || !lobby.leader(side).equals(actor)) {
                plugin.fail(player, "lobby-not-leader", Map.of());
                return;
            }
            if (targetId.equals(actor) || lobby.sideOf(targetId) >= 0) {
                plugin.fail(player, "lobby-already-in", Map.of("player", target.getName()));
                return;
            }
            // Only seated members count here, not open invitations, so more players than seats can
            // be invited and join checks the seat again.
            if (lobby.side(side).size() >= lobby.size()) {
                plugin.fail(player, "lobby-side-full", Map.of("player", lobby.name(actor)));
                return;
            }
            if (plugin.settings().mateSource() == Settings.MateSource.SKTEAM
                    && !TeamBridge.sameTeam(actor, targetId)) {
                // In SKTEAM mode only team members may be invited.
                plugin.fail(player, "lobby-not-teammate", Map.of("player", target.getName()));
                return;
            }
            // Rejects targets seated in any lobby or busy in a duel; invitations from other
            // lobbies do not block a new one.
            if (find(targetId) != null || plugin.duels().busy(targetId)) {
                plugin.fail(player, "target-busy", Map.of("player", target.getName()));
                return;
            }
            // Invitations are per-side sets, so a repeated invite adds nothing; the confirmation
            // and prompt run after the lock is released.
            lobby.invited.computeIfAbsent(targetId, k -> new LinkedHashSet<>()).add(side);
            lobby.names.put(targetId, target.getName());
        }
        plugin.send(player, "lobby-invite-sent", Map.of("player", target.getName()));
        prompt(lobby, targetId, side);
    }

    private void prompt(Lobby lobby, UUID player, int side) {
        Player online = plugin.online(player);
        if (online == null) {
            return;
        }
        Map<String, String> values = values(lobby);
        // Placeholders follow the invited side: for side 1, leader is the target and enemy the
        // challenger.
        values.put("leader", lobby.name(lobby.leader(side)));
        values.put("enemy", lobby.name(lobby.leader(1 - side)));
        String leaderName = lobby.name(lobby.leader(side));
        Scheduler.atEntity(plugin, online, () -> {
            plugin.send(online, "lobby-invite", values);
            if (!lobby.pick.stake().none()) {
                plugin.send(online, "lobby-invite-stake", values);
            }
            // The button runs join with this side's leader name, which is how join resolves the
            // side.
            ClickLine.send(plugin, online, values, "lobby-join-button",
                    "/duel join " + leaderName,
                    "lobby-join-hover", null, null, null);
            plugin.settings().sounds().play(online, "request-received");
        });
    }

    /** Accepts an invitation; if the lobby is then full, the duel begins. */
    void join(Player player, String inviter) {
        UUID actor = player.getUniqueId();
        if (plugin.duels().busy(actor)) {
            plugin.fail(player, "self-busy", Map.of());
            return;
        }
        /*
         * Whether the stake can be paid is checked outside the lock; after that it is
         * checked that the lobby is still the same.
         */
        Lobby peek;
        synchronized (this) {
            peek = byLeaderName(inviter);
        }
        if (peek == null) {
            plugin.fail(player, "lobby-not-found", Map.of("player", String.valueOf(inviter)));
            return;
        }
        // cannotPay returns a message key when the stake cannot be covered, otherwise null; it
        // runs without the lock held.
        String broke = peek.pick.stake().cannotPay(player, plugin);
        if (broke != null) {
            plugin.fail(player, broke, stakeValues(peek.pick.stake()));
            return;
        }
        Lobby lobby;
        int side;
        boolean full;
        synchronized (this) {
            lobby = byLeaderName(inviter);
            // Looked up again under the lock and compared by reference, so if the lobby was
            // replaced by another with the same leader name, the earlier payment check no longer
            // counts.
            if (lobby != peek) {
                plugin.fail(player, "lobby-not-found", Map.of("player", String.valueOf(inviter)));
                return;
            }
            if (find(actor) != null) {
                plugin.fail(player, "lobby-already", Map.of());
                return;
            }
            // The side follows from the leader name given.
            side = lobby.name(lobby.leader(0)).equalsIgnoreCase(inviter) ? 0 : 1;
            // Invitations are per side, so a player invited only by the target cannot get in by
            // naming the challenger.
            if (!lobby.invited.getOrDefault(actor, Set.of()).contains(side)) {
                plugin.fail(player, "lobby-not-invited", Map.of("player", lobby.name(lobby.leader(side))));
                return;
            }
            // Seats are rechecked because invite does not reserve them, and the last seat goes to
            // whoever joins first.
            if (lobby.side(side).size() >= lobby.size()) {
                plugin.fail(player, "lobby-side-full", Map.of("player", lobby.name(lobby.leader(side))));
                return;
            }
            lobby.side(side).add(actor);
            lobby.names.put(actor, player.getName());
            // Drops all of this player's invitations in the lobby, both sides included.
            lobby.invited.remove(actor);
            full = lobby.full();
            // A full lobby leaves the list inside the lock, so no other join, leave or expiry can
            // reach it before start runs.
            if (full) {
                lobbies.remove(lobby);
            }
        }
        // Whoever joins a lobby leaves the queue.
        plugin.queue().leave(actor, false);

        Map<String, String> values = values(lobby);
        values.put("player", player.getName());
        values.put("leader", lobby.name(lobby.leader(side)));
        values.put("count", String.valueOf(lobby.side(side).size()));
        // Everyone seated, the new member included, is told; count is the joined side's new size,
        // for example "2" once a mate joins a leader.
        for (UUID notify : lobby.everyone()) {
            tell(notify, "lobby-joined", values);
        }
        if (full) {
            start(lobby);
        }
    }

    /**
     * The caller must hold the monitor; a null name matches nothing, and either leader matches
     * ignoring case.
     */
    private Lobby byLeaderName(String name) {
        if (name == null) {
            return null;
        }
        for (Lobby lobby : lobbies) {
            if (lobby.name(lobby.leader(0)).equalsIgnoreCase(name)
                    || lobby.name(lobby.leader(1)).equalsIgnoreCase(name)) {
                return lobby;
            }
        }
        return null;
    }

    private void start(Lobby lobby) {
        // Cancelled first so expire cannot fire for a lobby being started.
        cancelExpiry(lobby);
        List<Player> teamA = new ArrayList<>();
        List<Player> teamB = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            for (UUID id : lobby.side(side)) {
                Player online = plugin.online(id);
                // One offline member aborts the start: everyone is told who is missing, and the
                // lobby, already unlisted, is dropped.
                if (online == null) {
                    for (UUID notify : lobby.everyone()) {
                        tell(notify, "lobby-cancelled", Map.of("player", lobby.name(id)));
                    }
                    return;
                }
                (side == 0 ? teamA : teamB).add(online);
            }
        }
        for (UUID notify : lobby.everyone()) {
            tell(notify, "lobby-complete", values(lobby));
        }
        // teamA holds side 0, the challenger's team, and teamB holds side 1, each in joining order.
        plugin.requests().startSides(teamA, teamB, lobby.pick);
    }

    /** Leaves the lobby. If a side's leader leaves it, the whole lobby is dissolved. */
    boolean leave(UUID player) {
        Lobby lobby;
        boolean captain;
        String name;
        synchronized (this) {
            // Returns false when the player is not seated; invitations are left untouched.
            lobby = find(player);
            if (lobby == null) {
                return false;
            }
            int side = lobby.sideOf(player);
            captain = lobby.leader(side).equals(player);
            name = lobby.name(player);
            // A leaving leader dissolves the lobby but keeps the sides intact for the notices,
            // while a member is simply removed from their side.
            if (captain) {
                lobbies.remove(lobby);
            } else {
                lobby.side(side).remove(player);
            }
        }
        if (captain) {
            cancelExpiry(lobby);
            for (UUID notify : lobby.everyone()) {
                if (!notify.equals(player)) {
                    tell(notify, "lobby-cancelled", Map.of("player", name));
                }
            }
            tell(player, "lobby-you-left", Map.of());
        } else {
            // The member is already removed, so everyone() lists only those remaining, and the
            // leaver is told separately.
            for (UUID notify : lobby.everyone()) {
                tell(notify, "lobby-left", Map.of("player", name));
            }
            tell(player, "lobby-you-left", Map.of());
        }
        return true;
    }

    private void expire(Lobby lobby) {
        synchronized (this) {
            // Removal succeeds only while the lobby is listed, so a lobby already started,
            // dissolved or cleared gets no expiry message.
            if (!lobbies.remove(lobby)) {
                return;
            }
        }
        for (UUID id : lobby.everyone()) {
            tell(id, "lobby-expired", Map.of());
        }
    }

    private static void cancelExpiry(Lobby lobby) {
        // Clears the field before cancelling, so a second call finds null and does nothing.
        Scheduler.Task task = lobby.expiry;
        lobby.expiry = null;
        if (task != null) {
            task.cancel();
        }
    }

    public synchronized void clear() {
        // Every timer is cancelled before the list is emptied, and no players are notified.
        for (Lobby lobby : lobbies) {
            cancelExpiry(lobby);
        }
        lobbies.clear();
    }

    /** Names of the leaders who invited this player. */
    public synchronized List<String> invitesFor(UUID player) {
        List<String> names = new ArrayList<>();
        for (Lobby lobby : lobbies) {
            // One name per invited side, so a player invited to both sides of a lobby gets both
            // leader names.
            for (Integer side : lobby.invited.getOrDefault(player, Set.of())) {
                names.add(lobby.name(lobby.leader(side)));
            }
        }
        return names;
    }

    private Map<String, String> values(Lobby lobby) {
        // Starts from the request description for the pick and the target's name, then adds lobby
        // keys on top; the map is mutable so callers can add leader or player.
        Map<String, String> values = new HashMap<>(plugin.requests().describe(lobby.pick, lobby.name(lobby.leader(1))));
        values.put("challenger", lobby.name(lobby.leader(0)));
        values.put("accepter", lobby.name(lobby.leader(1)));
        values.put("need", String.valueOf(lobby.size()));
        values.put("team_a", namesOf(lobby, 0));
        values.put("team_b", namesOf(lobby, 1));
        // The configured lobby duration, not the time remaining.
        values.put("seconds", String.valueOf(plugin.settings().lobbySeconds()));
        return values;
    }

    private Map<String, String> stakeValues(Stake stake) {
        return Map.of(
                "stake", plugin.requests().stakeText(stake),
                "money", plugin.requests().moneyText(stake.money()),
                "items", Stake.describeItems(stake.items(), plugin.word("rules-separator")));
    }

    private static String namesOf(Lobby lobby, int side) {
        // Comma-joined in side order, for example "Alex, Sam"; an empty side gives an empty
        // string.
        StringBuilder names = new StringBuilder();
        for (UUID id : lobby.side(side)) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(lobby.name(id));
        }
        return names.toString();
    }

    /** Sends the message on the player's scheduler, if they are online. */
    private void tell(UUID player, String key, Map<String, String> values) {
        // Offline players are skipped without notice.
        Player online = plugin.online(player);
        if (online != null) {
            Scheduler.atEntity(plugin, online, () -> plugin.send(online, key, values));
        }
    }
}
