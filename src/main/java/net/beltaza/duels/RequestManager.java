/*
 * Keeps the open duel challenges between players and takes each one through its life: submit
 * checks a challenge and records it, then accept, deny, cancel, the scheduled expiry, or forget
 * and clear remove it. Every request is stored twice, in the target's incoming list and the
 * sender's outgoing list, and add, remove and removeFrom keep the two maps in step. The public
 * entry points synchronize on the manager. Messages to other players go through tell or
 * Scheduler.atEntity, so they run on that player's scheduler. A successful accept either opens a
 * team lobby or starts the fight through startSides, which falls back to the queue when no arena
 * slot is free.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.duels.lib.economy.EconomyHook;
import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.entity.Player;

/**
 * Everything about asking somebody to duel: sending, receiving, accepting, refusing, cancelling, when requests run
 * out, and the cooldown a challenger must wait out.
 */
public final class RequestManager {
    private final DuelsPlugin plugin;

    /** Both lists keyed by player; a request lives in both at once. */
    private final Map<UUID, List<DuelRequest>> incoming = new HashMap<>();
    /**
     * Lists keep insertion order, so the last element is always the newest request; the default
     * choice in accept, deny and cancel relies on this.
     */
    private final Map<UUID, List<DuelRequest>> outgoing = new HashMap<>();

    /** When each player last sent a request. Read and written only under the manager's own lock. */
    private final Map<UUID, Long> lastSent = new HashMap<>();

    public RequestManager(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Send a challenge from one player to another.
     *
     * @return whether the request went out. On failure the sender was already told why.
     */
    public synchronized boolean submit(Player from, Player to, DuelManager.Pick pick) {
        Settings settings = plugin.settings();

        // Busy checks come first, so a player already in a duel gets that reason before any team
        // or stake message.
        if (plugin.duels().busy(from.getUniqueId())) {
            plugin.fail(from, "self-busy", Map.of());
            return false;
        }
        if (plugin.duels().busy(to.getUniqueId())) {
            plugin.fail(from, "target-busy", Map.of("player", to.getName()));
            return false;
        }

        // The team checks only run for a pick larger than one; a 1v1 skips them entirely.
        if (pick.size() > 1) {
            if (!settings.teamsEnabled()) {
                plugin.fail(from, "team-off", Map.of());
                return false;
            }
            if (!Settings.allowed(from, settings.permTeam())) {
                plugin.fail(from, "no-permission", Map.of("permission", settings.permTeam()));
                return false;
            }
            if (pick.size() > settings.teamMaxSize()) {
                plugin.fail(from, "team-too-big", Map.of("size", String.valueOf(settings.teamMaxSize())));
                return false;
            }
            if (settings.mateSource() == Settings.MateSource.SKTEAM && !TeamBridge.available()) {
                plugin.fail(from, "team-needs-skteam", Map.of());
                return false;
            }
        }

        Stake stake = pick.stake();
        if (!stake.none()) {
            if (!Settings.allowed(from, settings.permWager())) {
                plugin.fail(from, "no-permission", Map.of("permission", settings.permWager()));
                return false;
            }
            // && binds tighter than ||, so this refuses when money is staked while money wagers
            // are off, or when items are staked while item wagers are off.
            if (stake.hasMoney() && !settings.wagerMoney() || stake.hasItems() && !settings.wagerItems()) {
                plugin.fail(from, "stake-off", Map.of());
                return false;
            }
            // A maxMoney of zero or less means there is no cap.
            if (settings.maxMoney() > 0 && stake.money() > settings.maxMoney()) {
                plugin.fail(from, "stake-too-much", Map.of("money", moneyText(settings.maxMoney())));
                return false;
            }
            /* The sender must be able to pay the stake before the request goes out. */
            String problem = stake.cannotPay(from, plugin);
            if (problem != null) {
                plugin.fail(from, problem, stakeValues(stake));
                return false;
            }
        }

        /* Refuse a second open request to the same player. */
        if (settings.refuseDuplicates() && pendingBetween(from.getUniqueId(), to.getUniqueId()) != null) {
            plugin.fail(from, "request-already-pending", Map.of("player", to.getName()));
            return false;
        }

        int openSent = outgoing.getOrDefault(from.getUniqueId(), List.of()).size();
        // A maxOutgoing of zero or less means there is no limit; with a limit of 3, a fourth open
        // request is refused when openSent is 3.
        if (settings.maxOutgoing() > 0 && openSent >= settings.maxOutgoing()) {
            plugin.fail(from, "too-many-outgoing", Map.of("limit", String.valueOf(settings.maxOutgoing())));
            return false;
        }

        // The cooldown is checked late, so a request refused earlier never tells the sender about
        // waiting time.
        long waitLeft = cooldownRemaining(from);
        if (waitLeft > 0) {
            plugin.fail(from, "cooldown", Map.of("seconds", String.valueOf(waitLeft)));
            return false;
        }

        /* Refuse up front when there is no arena at all, or the chosen region does not exist. */
        if (plugin.arenas().slotCount() == 0) {
            plugin.fail(from, "no-arena", Map.of());
            return false;
        }
        if (pick.region() != null && !plugin.arenas().regionExists(pick.region())) {
            plugin.fail(from, "region-unknown", Map.of("region", pick.region()));
            return false;
        }

        DuelRequest request = new DuelRequest(from.getUniqueId(), from.getName(), to.getUniqueId(), to.getName(),
                pick, System.currentTimeMillis());
        // The cooldown clock starts only once every check has passed, so a refused attempt never
        // adds waiting time.
        lastSent.put(from.getUniqueId(), System.currentTimeMillis());
        add(request);
        // The request is added before its expiry is armed, so the expiry task always finds it in
        // incoming unless something else removed it first.
        armExpiry(request);

        Map<String, String> senderValues = describe(pick, to.getName());
        plugin.send(from, "request-sent", senderValues);
        plugin.settings().sounds().play(from, "request-sent");

        // Both maps come from describe; {player} names the other side, which is the target for the
        // sender and the sender for the target.
        Map<String, String> targetValues = describe(pick, from.getName());
        /* Kit mode, or rules with loot off, use the "keep" variant of the rules line. */
        boolean rulesKept = plugin.settings().mode() == DuelMode.KIT
                || (pick.rules() != null && !pick.rules().loot());
        // Everything the target sees is queued on the target's own entity scheduler, so it may
        // arrive after submit has already returned true.
        Scheduler.atEntity(plugin, to, () -> {
            /* Team requests get their own message. */
            plugin.send(to, pick.size() > 1 ? "request-received-team" : "request-received", targetValues);
            plugin.send(to, rulesKept ? "request-received-rules-keep" : "request-received-rules", targetValues);
            if (!pick.stake().none()) {
                plugin.send(to, "request-received-stake", targetValues);
            }
            // The buttons carry the sender's name, and accept and deny later match it
            // case-insensitively against fromName in pickIncoming.
            ClickLine.send(
                    plugin, to, targetValues,
                    "request-accept-button", "/duel accept " + from.getName(), "request-accept-hover",
                    "request-deny-button", "/duel deny " + from.getName(), "request-deny-hover");
            plugin.settings().sounds().play(to, "request-received");
        });
        return true;
    }

    /** Placeholder values for request messages, with {@code {player}} set to {@code who}. */
    Map<String, String> describe(DuelManager.Pick pick, String who) {
        Map<String, String> values = new HashMap<>();
        values.put("player", who);
        // A null region or arena means any, so the "any" word appears instead of a name.
        values.put("region", pick.region() == null ? plugin.word("region-any")
                : plugin.settings().regionName(pick.region()));
        values.put("arena", pick.arena() == null ? plugin.word("arena-any") : pick.arena());
        values.put("time", Settings.shortTime(pick.timeLimit()));
        values.put("seconds", String.valueOf(plugin.settings().expireSeconds()));
        values.put("rules", rules(pick.rules()));
        Kit kit = plugin.kits().get(pick.kit());
        // When the kit id has no matching kit, the raw id is shown as text, which may be "null".
        values.put("kit", kit == null ? String.valueOf(pick.kit()) : kit.displayName());
        /* {size} is the team size as text, {mates} one less than it. */
        values.put("size", DuelManager.size(pick.size()));
        // For a team pick of size 3, {mates} becomes "2"; for a 1v1 it becomes "0".
        values.put("mates", String.valueOf(pick.size() - 1));
        values.putAll(stakeValues(pick.stake()));
        return values;
    }

    /* The words a stake appears under: {stake} is the whole stake, {money} the money alone, {items} the items alone
       or the "none" word. */
    Map<String, String> stakeValues(Stake stake) {
        Map<String, String> values = new HashMap<>();
        values.put("stake", stakeText(stake));
        values.put("money", moneyText(stake.money()));
        // Items are listed with the rules separator between them, or the none word when nothing is
        // staked.
        values.put("items", stake.hasItems()
                ? Stake.describeItems(stake.items(), plugin.word("rules-separator"))
                : plugin.word("stake-none"));
        return values;
    }

    /** {@code {stake}} as a string: money and items joined, or the "none" word. */
    String stakeText(Stake stake) {
        // A null stake is accepted here and gives the same text as an empty one.
        if (stake == null || stake.none()) {
            return plugin.word("stake-none");
        }
        StringBuilder text = new StringBuilder();
        if (stake.hasMoney()) {
            text.append(moneyText(stake.money()));
        }
        if (stake.hasItems()) {
            // The joining word is only added when money came first; with money and items the
            // result is money text, then the stake-and word, then the item list.
            if (text.length() > 0) {
                text.append(plugin.word("stake-and"));
            }
            text.append(Stake.describeItems(stake.items(), plugin.word("rules-separator")));
        }
        return text.toString();
    }

    String moneyText(double money) {
        return plugin.text("words.stake-money", Map.of("amount", EconomyHook.format(money)));
    }

    /**
     * The rules an offer turns off, written out and joined by the separator; the "all" word when nothing is off.
     */
    String rules(Rules rules) {
        // Both a null rules object and an empty off set mean every rule is on.
        if (rules == null || rules.off().isEmpty()) {
            return plugin.word("rules-all");
        }
        StringBuilder text = new StringBuilder();
        for (String off : rules.off()) {
            /* Loot is not listed in Kit mode. */
            if (off.equals("loot") && plugin.settings().mode() == DuelMode.KIT) {
                continue;
            }
            if (text.length() > 0) {
                text.append(plugin.word("rules-separator"));
            }
            text.append(plugin.word("rule-off-" + off));
        }
        // When loot was the only rule off and the mode is Kit, the text stays empty, so the "all"
        // word is returned.
        return text.length() == 0 ? plugin.word("rules-all") : text.toString();
    }

    /** Schedules the request to expire; the milliseconds are turned into ticks. */
    private void armExpiry(DuelRequest request) {
        long expireMillis = plugin.settings().expireMillis();
        // An expire time of zero or less disables expiry, so such a request only ends through
        // accept, deny, cancel, forget or clear.
        if (expireMillis <= 0) {
            return;
        }
        // One tick is 50 ms, so 30000 ms becomes 600 ticks; any leftover below 50 ms is dropped by
        // integer division.
        request.expiry(Scheduler.later(plugin, () -> expire(request), expireMillis / 50L));
    }

    private void expire(DuelRequest request) {
        synchronized (this) {
            List<DuelRequest> mine = incoming.get(request.to());
            // The identity check stops the task from acting on a request that was already
            // accepted, denied, cancelled or forgotten before it ran.
            if (mine == null || !contains(mine, request)) {
                return; /* accepted, cancelled, or expired another way */
            }
            remove(request);
        }
        // The notices are sent after the lock is released; tell hands them to each player's
        // scheduler, and offline players are skipped.
        tell(request.from(), "expired-sender", Map.of("player", request.toName()));
        tell(request.to(), "expired-target", Map.of("player", request.fromName()));
    }

    private void tell(UUID uuid, String key, Map<String, String> values) {
        // Offline players get nothing; the message is queued on the player's own entity scheduler.
        Player player = plugin.online(uuid);
        if (player != null) {
            Scheduler.atEntity(plugin, player, () -> plugin.send(player, key, values));
        }
    }

    /** Seconds this challenger must still wait, rounded up — 0 when they may send. Admins and a zero cooldown are exempt. */
    public synchronized long cooldownRemaining(Player player) {
        Settings settings = plugin.settings();
        // A player holding the admin permission is never held back, even right after sending.
        if (settings.cooldownSeconds() <= 0 || Settings.allowed(player, settings.permAdmin())) {
            return 0;
        }
        Long lastTime = lastSent.get(player.getUniqueId());
        if (lastTime == null) {
            return 0;
        }
        // The result is rounded up; with a 10 s cooldown and 2500 ms since the last send, left is
        // 7500 and (7500 + 999) / 1000 gives 8.
        long left = settings.cooldownSeconds() * 1000L - (System.currentTimeMillis() - lastTime);
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /**
     * Accept a request. {@code fromHint} names who; null takes the newest.
     */
    public synchronized void accept(Player target, String fromHint) {
        DuelRequest request = pickIncoming(target, fromHint);
        if (request == null) {
            return;
        }
        // A sender who is offline, or hidden from the target while respectVanish is on, makes the
        // request useless, so it is dropped.
        Player from = onlineParticipant(request.from(), target);
        if (from == null) {
            remove(request);
            plugin.fail(target, "player-not-found", Map.of("player", request.fromName()));
            return;
        }
        // When either side is busy, or the target cannot pay below, the request is left in place,
        // so it can be accepted later.
        if (plugin.duels().busy(from.getUniqueId())) {
            plugin.fail(target, "target-busy", Map.of("player", from.getName()));
            return;
        }
        if (plugin.duels().busy(target.getUniqueId())) {
            plugin.fail(target, "self-busy", Map.of());
            return;
        }

        // The target must be able to cover the same stake that the sender was checked against in
        // submit.
        String problem = request.pick().stake().cannotPay(target, plugin);
        if (problem != null) {
            plugin.fail(target, problem, stakeValues(request.pick().stake()));
            return;
        }

        remove(request);
        // This clears the requests the accepting player had sent to others, and tells each of
        // their targets.
        forgetOutgoingOf(target.getUniqueId()); /* accepting invalidates everything else this player sent */
        plugin.send(target, "accepted-target", Map.of("player", from.getName()));
        plugin.settings().sounds().play(target, "accepted");
        tell(from.getUniqueId(), "accepted-sender", Map.of("player", target.getName()));

        // For a team pick, both leaders leave the queue and a lobby opens, and the lobby is then
        // responsible for starting the fight.
        if (request.pick().size() > 1) {
            plugin.queue().leave(from.getUniqueId(), false);
            plugin.queue().leave(target.getUniqueId(), false);
            plugin.lobbies().open(from, target, request.pick());
            return;
        }
        start(from, target, request.pick());
    }

    /**
     * Start a 1v1 between the two players.
     */
    void start(Player one, Player two, DuelManager.Pick pick) {
        startSides(List.of(one), List.of(two), pick);
    }

    /**
     * Start a fight between two sides. With no free arena both sides wait in the queue and are told their place.
     */
    void startSides(List<Player> one, List<Player> two, DuelManager.Pick pick) {
        // One queue place is computed for the whole pairing and sent to every player on both
        // sides.
        if (plugin.duels().begin(one, two, pick) == DuelManager.Start.NO_SLOT) {
            Map<String, String> values = Map.of("place", String.valueOf(plugin.queue().waitFor(one, two, pick)));
            for (Player player : one) {
                tell(player.getUniqueId(), "all-busy-waiting", values);
            }
            for (Player player : two) {
                tell(player.getUniqueId(), "all-busy-waiting", values);
            }
        }
    }

    /** Refuse a request, naming a sender or taking the newest. */
    public synchronized void deny(Player target, String fromHint) {
        DuelRequest request = pickIncoming(target, fromHint);
        if (request == null) {
            return;
        }
        // The request is removed before anyone is told, so a second deny finds nothing.
        remove(request);
        plugin.send(target, "denied-target", Map.of("player", request.fromName()));
        plugin.settings().sounds().play(target, "denied");
        // The sender is only told when they are online and visible to the target.
        Player from = onlineParticipant(request.from(), target);
        if (from != null) {
            Scheduler.atEntity(plugin, from, () -> {
                plugin.send(from, "denied-sender", Map.of("player", target.getName()));
                plugin.settings().sounds().play(from, "denied");
            });
        }
    }

    /** Withdraw one of our outgoing requests, naming the target or taking the newest. */
    public synchronized void cancel(Player from, String toHint) {
        List<DuelRequest> mine = outgoing.get(from.getUniqueId());
        if (mine == null || mine.isEmpty()) {
            plugin.fail(from, "no-outgoing-requests", Map.of());
            return;
        }
        DuelRequest found = null;
        if (toHint != null) {
            for (DuelRequest request : mine) {
                // The first request whose target name matches, ignoring case, is the one
                // withdrawn.
                if (request.toName().equalsIgnoreCase(toHint)) {
                    found = request;
                    break;
                }
            }
            if (found == null) {
                plugin.fail(from, "no-outgoing-to", Map.of("player", toHint));
                return;
            }
        } else {
            // With no name given, the last entry, which is the newest, is taken.
            found = mine.get(mine.size() - 1);
        }
        remove(found);
        plugin.send(from, "cancelled-sender", Map.of("player", found.toName()));
        plugin.settings().sounds().play(from, "cancelled");
        // The target's notice goes through the same online and vanish filter that accept and deny
        // use.
        Player to = onlineParticipant(found.to(), from);
        if (to != null) {
            tell(to.getUniqueId(), "cancelled-target", Map.of("player", from.getName()));
        }
    }

    /** The incoming request to act on, or null after the player was told why there is none. */
    private DuelRequest pickIncoming(Player target, String fromHint) {
        List<DuelRequest> mine = incoming.get(target.getUniqueId());
        if (mine == null || mine.isEmpty()) {
            plugin.fail(target, "no-requests", Map.of());
            return null;
        }
        DuelRequest found = null;
        if (fromHint != null) {
            for (DuelRequest request : mine) {
                if (request.fromName().equalsIgnoreCase(fromHint)) {
                    found = request;
                    break;
                }
            }
            if (found == null) {
                plugin.fail(target, "no-request-from", Map.of("player", fromHint));
                return null;
            }
        } else {
            // With no name given, the newest incoming request is used.
            found = mine.get(mine.size() - 1);
        }
        // This catches a request that is past its age but whose scheduled expiry has not run yet,
        // or was never armed.
        if (found.expired(plugin.settings().expireMillis())) {
            remove(found);
            plugin.fail(target, "request-expired", Map.of("player", found.fromName()));
            return null;
        }
        return found;
    }

    /* ---------------------------------------------------------------------- lifecycle ---- */

    /** Drop everything touching a player who is going away. */
    public synchronized void forget(UUID uuid) {
        // The list is copied before looping, because removeFrom may change the lists in the other
        // map.
        List<DuelRequest> out = outgoing.remove(uuid);
        if (out != null) {
            for (DuelRequest request : new ArrayList<>(out)) {
                request.cancelExpiry();
                // Each request the player sent is also taken out of its target's incoming list,
                // and each one they received is taken out of its sender's outgoing list.
                removeFrom(incoming, request.to(), request);
            }
        }
        List<DuelRequest> in = incoming.remove(uuid);
        if (in != null) {
            for (DuelRequest request : new ArrayList<>(in)) {
                request.cancelExpiry();
                removeFrom(outgoing, request.from(), request);
            }
        }
        // The cooldown entry goes too, so a player who leaves and returns can send again at once.
        lastSent.remove(uuid);
    }

    /** Withdraws every request this player sent and tells each target. */
    private void forgetOutgoingOf(UUID uuid) {
        List<DuelRequest> out = outgoing.remove(uuid);
        if (out == null) {
            return;
        }
        for (DuelRequest request : new ArrayList<>(out)) {
            request.cancelExpiry();
            removeFrom(incoming, request.to(), request);
            tell(request.to(), "cancelled-target", Map.of("player", request.fromName()));
        }
    }

    /** Drop every request without telling anyone. */
    public synchronized void clear() {
        // Walking incoming alone reaches every request, because each one is in both maps.
        for (List<DuelRequest> requests : incoming.values()) {
            for (DuelRequest request : requests) {
                request.cancelExpiry();
            }
        }
        incoming.clear();
        outgoing.clear();
        lastSent.clear();
    }

    /* ---------------------------------------------------------------------- inspection + internals ---- */

    /** Names of the players whose requests this one has. */
    public synchronized List<String> incomingNames(UUID uuid) {
        List<String> names = new ArrayList<>();
        // Names come out in arrival order, oldest first.
        for (DuelRequest request : incoming.getOrDefault(uuid, List.of())) {
            names.add(request.fromName());
        }
        return names;
    }

    /** Names of the players who this one has asked. */
    public synchronized List<String> outgoingNames(UUID uuid) {
        List<String> names = new ArrayList<>();
        for (DuelRequest request : outgoing.getOrDefault(uuid, List.of())) {
            names.add(request.toName());
        }
        return names;
    }

    /** How many asks are waiting on this player. */
    public synchronized int incomingCount(UUID uuid) {
        return incoming.getOrDefault(uuid, List.of()).size();
    }

    /** How many asks this player has sent and not heard back on. */
    public synchronized int outgoingCount(UUID uuid) {
        return outgoing.getOrDefault(uuid, List.of()).size();
    }

    /** The newest request waiting on this player, or null. */
    public synchronized DuelRequest newestIncoming(UUID uuid) {
        List<DuelRequest> mine = incoming.get(uuid);
        // The last element is the newest request, or null when the list is missing or empty.
        return mine == null || mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    private DuelRequest pendingBetween(UUID from, UUID to) {
        // The first open request from this sender to this target is returned, or null when there
        // is none.
        for (DuelRequest request : outgoing.getOrDefault(from, List.of())) {
            if (request.to().equals(to)) {
                return request;
            }
        }
        return null;
    }

    /** The participant to hand to {@code viewer} — not when the other side has vanished from their view. */
    private Player onlineParticipant(UUID uuid, Player viewer) {
        Player player = plugin.online(uuid);
        if (player == null) {
            return null;
        }
        // The vanish check only applies when a viewer is given and respectVanish is on.
        if (plugin.settings().respectVanish() && viewer != null && !viewer.canSee(player)) {
            return null;
        }
        return player;
    }

    private void add(DuelRequest request) {
        // Lists are created on first use; removeFrom deletes them once empty, so a present key
        // always has at least one request.
        incoming.computeIfAbsent(request.to(), unused -> new ArrayList<>()).add(request);
        outgoing.computeIfAbsent(request.from(), unused -> new ArrayList<>()).add(request);
    }

    private void remove(DuelRequest request) {
        // Cancelling the expiry first keeps the scheduled task from firing for a request that is
        // gone; expire also checks for this on its own.
        request.cancelExpiry();
        removeFrom(incoming, request.to(), request);
        removeFrom(outgoing, request.from(), request);
    }

    private static void removeFrom(Map<UUID, List<DuelRequest>> map, UUID key, DuelRequest request) {
        List<DuelRequest> list = map.get(key);
        if (list == null) {
            return;
        }
        // Requests are removed by reference and not by equals, so only this exact request leaves
        // the list.
        list.removeIf(other -> other == request);
        // Empty lists are dropped, so the null checks elsewhere mean "no requests" and the maps do
        // not keep stale keys.
        if (list.isEmpty()) {
            map.remove(key);
        }
    }

    private static boolean contains(List<DuelRequest> list, DuelRequest wanted) {
        for (DuelRequest request : list) {
            // Reference equality matches how removeFrom removes, so a request counts as present
            // only while this same object is still stored.
            if (request == wanted) {
                return true;
            }
        }
        return false;
    }
}
