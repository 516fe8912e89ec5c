/*
 * Runs every duel from start to reset. begin claims an arena slot, marks it dirty, registers the
 * players and schedules each player's entry: stake hold, inventory save, kit and teleport. A
 * heartbeat about once a second then moves the duel through STARTING, COUNTDOWN, FIGHT and an
 * optional LOOT window. Deaths, quits, draw offers and timeouts all end in eliminate or finish,
 * which record the result, settle stakes and either open the loot window or call close. close
 * parcels the loot, sends players out and frees the slot after the reset delay. The concurrent
 * maps and sets below are shared with the listeners through package-private accessors, and stopAll
 * is the synchronous path used on shutdown.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.duels.lib.economy.EconomyHook;
import net.beltaza.duels.lib.platform.Players;
import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.platform.Teleports;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

public final class DuelManager {

    /** How many heartbeats the players get to arrive in the arena before the duel is aborted. */
    private static final int ARRIVAL_TIMEOUT = 10;

    private final DuelsPlugin plugin;
    /**
     * Persistent-data key stamped on every spawned loot item, holding the duel id as a string;
     * liveLoot and duelById match that string back to a duel.
     */
    private final NamespacedKey lootKey;

    /** A finished filter from the matchmaking screen or the queue. */
    public record Pick(String arena, String region, String kit, int timeLimit, Rules rules, int size,
            Stake stake) {
        /**
         * The canonical constructor normalises before assigning: a size below 1 becomes 1 and a
         * null stake becomes Stake.NONE, so later code can call stake().none() without a null
         * check. For example, size 0 is stored as 1.
         */
        public Pick(String arena, String region, String kit, int timeLimit, Rules rules, int size,
                Stake stake) {
            size = Math.max(1, size);
            stake = stake == null ? Stake.NONE : stake;
            this.arena = arena;
            this.region = region;
            this.kit = kit;
            this.timeLimit = timeLimit;
            this.rules = rules;
            this.size = size;
            this.stake = stake;
        }

        /**
         * Shorthand for a single-player pick with no stake, so size is 1 and the stake is
         * Stake.NONE.
         */
        public Pick(String arena, String region, String kit, int timeLimit, Rules rules) {
            this(arena, region, kit, timeLimit, rules, 1, Stake.NONE);
        }
    }

    /** The outcome of a start, so every caller can tell the players in words. */
    public enum Start {
        /**
         * STARTED means entry has been scheduled, NO_SLOT means no free slot was found, and FAILED
         * means a player was busy or the slot could not be marked dirty; in both FAILED cases
         * begin has already told each player why.
         */
        STARTED, NO_SLOT, FAILED
    }

    // The duel each fighting player belongs to.
    private final Map<UUID, Duel> byPlayer = new ConcurrentHashMap<>();
    // Where players are held during the countdown.
    private final Map<UUID, Location> frozen = new ConcurrentHashMap<>();
    /**
     * Last location seen inside the arena for each fighter; it is seeded on arrival and updated
     * through inside, and it is cleared wherever a player leaves byPlayer.
     */
    private final Map<UUID, Location> lastInside = new ConcurrentHashMap<>();
    // Teleports started by the plugin itself, so the guards let them through.
    private final Set<UUID> ownTeleports = ConcurrentHashMap.newKeySet();
    // Teleports that take a player out of the arena.
    private final Set<UUID> exitTeleports = ConcurrentHashMap.newKeySet();
    // Players already caught falling out - falling again does nothing more.
    private final Set<UUID> falling = ConcurrentHashMap.newKeySet();
    // The live duels on their own list, so a shutdown finds every one of them even if no
    // player sits in it any more.
    private final Set<Duel> live = ConcurrentHashMap.newKeySet();
    // The duel each spectator is watching.
    private final Map<UUID, Duel> spectating = new ConcurrentHashMap<>();
    // Spectators still to be brought to their viewpoint, with the beats tried so far.
    private final Map<UUID, Integer> toWatch = new ConcurrentHashMap<>();
    /**
     * Spectators whose teleport to their viewpoint is still in flight; settleSpectators skips them
     * so that no second teleport is stacked on the first, and the teleport callback removes them.
     */
    private final Set<UUID> movingIn = ConcurrentHashMap.newKeySet();
    /**
     * With the counter starting at 0, beats with tried 0 to 9 attempt bringIn, and the beat that
     * finds tried at 10 sends the spectator out.
     */
    private static final int WATCH_TRIES = 10;

    public DuelManager(DuelsPlugin plugin) {
        this.plugin = plugin;
        this.lootKey = new NamespacedKey(plugin, "loot");
    }

    // ---------- state ----------

    public boolean inDuel(UUID uuid) {
        // True from begin until the player is knocked out, leaves the loot window or the duel
        // closes; spectators are never put into byPlayer.
        return byPlayer.containsKey(uuid);
    }

    public Duel duelOf(UUID uuid) {
        return byPlayer.get(uuid);
    }

    /**
     * Counts through duels(), so a duel whose players have all left byPlayer, for example one
     * waiting for its reset, is not counted, although it is still in live.
     */
    public int running() {
        return duels().size();
    }

    /** How long the player has been in his duel - 0 outside one. */
    public int secondsFought(UUID uuid) {
        Duel duel = byPlayer.get(uuid);

        return duel == null ? 0 : duel.elapsed();
    }

    /** The names of whoever he is fighting, or an empty string outside a duel. */
    public String opponentOf(UUID uuid) {
        Duel duel = byPlayer.get(uuid);
        if (duel == null) {
            return "";
        }

        // The enemies' names come from the duel and are joined with a comma and a space, so two
        // enemies give "A, B".
        return duel.namesOf(duel.enemiesOf(uuid), ", ");
    }

    public boolean spectating(UUID uuid) {
        return spectating.containsKey(uuid);
    }

    Duel spectatedBy(UUID uuid) {
        return spectating.get(uuid);
    }

    /** A spectator respawned - the heartbeat brings him to his viewpoint. */
    void respawnedToWatch(UUID uuid) {
        // Only current spectators are queued. The counter restarts at 0, so each respawn gets a
        // fresh budget of WATCH_TRIES beats.
        if (spectating.containsKey(uuid)) {
            toWatch.put(uuid, 0);
        }
    }

    /**
     * Walks every spectator still waiting towards his viewpoint; after {@link #WATCH_TRIES}
     * beats he is sent out instead.
     */
    private void settleSpectators(Duel duel) {
        // Spectators that are not in toWatch are already placed and are skipped.
        for (UUID uuid : duel.spectators()) {
            Integer tried = toWatch.get(uuid);
            if (tried == null) {
                continue;
            }

            // An offline spectator is skipped without using up a try.
            Player player = plugin.online(uuid);
            if (player == null) {
                continue;
            }

            // The counter is raised before the check, so the beat on which tried already equals
            // WATCH_TRIES is the one that gives up.
            toWatch.put(uuid, tried + 1);
            if (tried >= WATCH_TRIES) {
                toWatch.remove(uuid);
                movingIn.remove(uuid);

                // Like every other player action here, leave is run through Scheduler.atEntity and
                // not directly from the heartbeat.
                Scheduler.atEntity(plugin, player, () -> leave(player));

                continue;
            }

            // While a teleport is still in flight nothing new is scheduled, but the beat still
            // counted as a try.
            if (movingIn.contains(uuid)) {
                continue;
            }

            Scheduler.atEntity(plugin, player, () -> bringIn(player, duel));
        }

    }

    /** Turns a spectator inside the arena into spectator mode, or moves him to his side's spot. */
    private void bringIn(Player player, Duel duel) {
        // Re-checked inside the entity task because things may have changed since the heartbeat
        // queued it: the player may have quit, died, moved to another duel or already been placed.
        UUID uuid = player.getUniqueId();
        if (!player.isOnline() || player.isDead() || spectating.get(uuid) != duel
                || !toWatch.containsKey(uuid)) {
            return;
        }

        // Already inside the arena box, so he counts as placed. toWatch is cleared first, and his
        // current game mode is saved through keepMode before the switch to SPECTATOR so that
        // restoreMode can undo it later.
        if (duel.slot().box().contains(player.getLocation())) {
            toWatch.remove(uuid);
            if (!plugin.returns().keepMode(uuid, player.getGameMode())) {
                // His game mode could not be saved - he leaves instead of watching.
                leave(player);

                return;
            }

            player.setGameMode(GameMode.SPECTATOR);
            plugin.send(player, "spectating", Map.of());

            return;
        }

        // A negative side or index from sideOf or indexOf is clamped to 0, so such a spectator is
        // sent to spot 0 of side 0.
        Arena.Spot spot = duel.slot().spot(Math.max(0, duel.sideOf(uuid)), Math.max(0, duel.indexOf(uuid)));
        Location target = spot == null ? null : spot.toLocation();
        // No spot for him - he leaves instead of watching.
        if (target == null) {
            toWatch.remove(uuid);
            leave(player);

            return;
        }

        // Marked before the teleport so that the next beats skip him. The callback clears the mark
        // whether or not the teleport worked, and a later beat checks the box again.
        movingIn.add(uuid);
        Teleports.to(plugin, player, target, ok -> movingIn.remove(uuid));
    }

    /** Fighting, watching or waiting in a lobby. */
    public boolean busy(UUID uuid) {
        // The lobby check only runs when plugin.lobbies() is not null.
        return byPlayer.containsKey(uuid)
                || spectating.containsKey(uuid)
                || (plugin.lobbies() != null && plugin.lobbies().inLobby(uuid));
    }

    /** Where a frozen player is to be held - or null for everyone else. */
    public Location freezeAnchor(UUID uuid) {
        // Filled on arrival only when freezing is enabled and the countdown is positive; it is
        // emptied when the fight starts and at every ending.
        return frozen.get(uuid);
    }

    /** A teleport started by the plugin itself. */
    boolean ownTeleport(UUID uuid) {
        // The mark is set just before a plugin teleport and removed in its callback, so it covers
        // the whole teleport, which finishes later.
        return ownTeleports.contains(uuid);
    }

    /** A teleport taking the player out of the arena. */
    boolean exitTeleport(UUID uuid) {
        // Set together with ownTeleports by sendBack and returnEverything, and removed in the same
        // teleport callback.
        return exitTeleports.contains(uuid);
    }

    /** The key every contested item carries. */
    NamespacedKey lootKey() {
        return lootKey;
    }

    /** Whether the duel with this id is still running and not closed. */
    boolean liveLoot(String id) {
        // Only duels that still have a player in byPlayer are searched, so the loot of a duel that
        // has already emptied byPlayer counts as not live.
        for (Duel duel : duels()) {
            if (duel.id().toString().equals(id) && duel.phase() != Duel.Phase.CLOSED) {
                return true;
            }
        }

        return false;
    }

    /** The duel with this id - null if there is none. */
    Duel duelById(String id) {
        // A linear scan over duels(), so it only finds a duel while at least one of its players is
        // still in byPlayer.
        for (Duel duel : duels()) {
            if (duel.id().toString().equals(id)) {
                return duel;
            }
        }

        return null;
    }

    // ---------- start ----------

    public Start begin(Player challenger, Player target, Pick pick) {
        // One-on-one shortcut in which each player becomes a side of one.
        return begin(List.of(challenger), List.of(target), pick);
    }

    public Start begin(List<Player> sideA, List<Player> sideB, Pick pick) {
        // Everyone on both sides must be free.
        List<Player> all = new ArrayList<>(sideA);
        all.addAll(sideB);
        // If anyone is fighting or spectating, every player on both sides is told who is busy.
        // Nothing has been claimed yet at this point, so failing here needs no cleanup.
        for (Player player : all) {
            if (inDuel(player.getUniqueId()) || spectating(player.getUniqueId())) {
                for (Player recipient : all) {
                    plugin.fail(recipient, "target-busy", Map.of("player", player.getName()));
                }

                return Start.FAILED;
            }
        }

        // NO_SLOT is returned without a message, so the caller has to explain it.
        Slot slot = pickSlot(pick);
        if (slot == null) {
            return Start.NO_SLOT;
        }

        // A kit is only looked up in KIT mode, and an unknown kit name falls back to the
        // configured default kit; other modes pass a null kit.
        DuelMode mode = plugin.settings().mode();
        Kit kit = null;
        if (mode == DuelMode.KIT) {
            kit = plugin.kits().get(pick.kit());
            if (kit == null) {
                kit = plugin.kits().fallback(plugin.settings().defaultKit());
            }
        }

        List<UUID> idsA = new ArrayList<>();
        List<UUID> idsB = new ArrayList<>();
        Map<UUID, String> names = new HashMap<>();
        for (Player player : sideA) {
            idsA.add(player.getUniqueId());
            names.put(player.getUniqueId(), player.getName());
        }

        for (Player player : sideB) {
            idsB.add(player.getUniqueId());
            names.put(player.getUniqueId(), player.getName());
        }

        // Unset parts of the pick fall back to the settings: null rules use defaultRules, and a
        // time limit of 0 or less uses maxSeconds. For example, a pick with timeLimit 0 fights for
        // settings().maxSeconds().
        Duel duel = new Duel(idsA, idsB, names, slot, mode, kit,
                pick.rules() == null ? plugin.settings().defaultRules() : pick.rules(),
                pick.timeLimit() > 0 ? pick.timeLimit() : plugin.settings().maxSeconds(),
                plugin.settings().countdownSeconds(),
                plugin.settings().maxTrackedBlocks(),
                pick.stake());

        // Claim the slot first - two duels must never get the same one. If someone else got it
        // in the meantime, try again with another slot.
        if (!plugin.arenas().claim(slot.id(), duel.id())) {
            // The duel built above is thrown away, and begin starts over from the busy check with
            // a fresh pick. The recursion goes on only while pickSlot still finds a slot.
            if (pickSlot(pick) == null) {
                return Start.NO_SLOT;
            }

            return begin(sideA, sideB, pick);
        }

        // The slot may only be used once it is marked dirty for the reset.
        if (!plugin.resets().markDirty(slot.id())) {
            // The claim is undone before failing, so the slot is not left held by a duel that
            // never starts.
            plugin.arenas().release(slot.id(), duel.id());

            for (Player player : all) {
                plugin.fail(player, "start-failed", Map.of());
            }

            return Start.FAILED;
        }

        // Players are registered only after both the claim and the dirty mark have succeeded, so a
        // failed start leaves byPlayer untouched.
        for (UUID uuid : duel.everyone()) {
            byPlayer.put(uuid, duel);
        }

        // live keeps the duel reachable for stopAll even after byPlayer has lost all of its
        // players.
        live.add(duel);
        plugin.arenas().activate(slot, duel);

        for (Player player : all) {
            // Started players are taken out of the matchmaking queue; the rest of their pairing is
            // not told.
            plugin.queue().leave(player.getUniqueId(), false);
        }

        // Each player to his own spot of his side.
        for (int index = 0; index < sideA.size(); index++) {
            // The list position becomes the spot index, so the second player of side B goes to
            // spot(1, 1).
            enter(duel, sideA.get(index), slot.spot(0, index));
        }
        for (int index = 0; index < sideB.size(); index++) {
            enter(duel, sideB.get(index), slot.spot(1, index));
        }

        // The heartbeat runs every 20 ticks after a first delay of 20 ticks. pulse cancels it
        // itself once the duel is closing.
        duel.task(Scheduler.timer(plugin, () -> pulse(duel), 20L, 20L));

        // STARTED only means entry is scheduled; any player can still abort the duel inside enter.
        return Start.STARTED;
    }

    private Slot pickSlot(Pick pick) {
        // begin calls this twice: once at the start and once more after a lost claim.
        Slot slot = plugin.arenas().pick(pick.arena(), pick.region());
        // The asked arena has no free slot - any free arena will do if allowed.
        if (slot == null && pick.arena() != null && plugin.settings().fallbackToFreeArena()) {
            slot = plugin.arenas().pick(null, pick.region());
        }

        return slot;
    }

    private void enter(Duel duel, Player player, Arena.Spot spot) {
        UUID uuid = player.getUniqueId();

        // All of a player's entry runs on that player's scheduler. The phase check at the start
        // stops tasks that arrive after another player has already aborted the duel.
        Scheduler.atEntity(plugin, player, () -> {
            if (duel.phase() != Duel.Phase.STARTING) {
                return;
            }

            if (!player.isOnline()) {
                // Someone who does not show up cancels the whole duel.
                abort(duel, "quit");

                return;
            }

            if (!duel.stake().none()) {
                // The stake is held before anything else is touched.
                player.closeInventory();

                // Every result other than OK is turned into a message key, with any other result
                // falling back to stake-failed. The whole duel is then aborted, and abort leads
                // through settleStake to a refund of everything held for the duel.
                Escrow.Result result = plugin.escrow().hold(duel, player, duel.stake());
                if (result != Escrow.Result.OK) {
                    String key = switch (result) {
                        case NO_MONEY -> "stake-no-money";
                        case NO_ITEMS -> "stake-no-items";
                        case NO_ECONOMY -> "stake-no-economy";

                        default -> "stake-failed";
                    };

                    plugin.fail(player, key, plugin.requests().stakeValues(duel.stake()));
                    abort(duel, "stake-failed");

                    return;
                }
            }

            if (duel.mode() == DuelMode.KIT) {
                // In KIT mode the real inventory goes into the vault; in other modes only the
                // return point is saved through returns().keep. Either failure aborts the duel,
                // and this player's stake is refunded separately afterwards.
                if (!plugin.vault().keep(player)) {
                    plugin.fail(player, "inventory-not-saved", Map.of());
                    abort(duel, "inventory-not-saved");

                    plugin.escrow().refundOne(duel, uuid);

                    return;
                }
            } else {
                if (!plugin.returns().keep(player)) {
                    plugin.fail(player, "start-failed", Map.of());
                    abort(duel, "start-failed");

                    plugin.escrow().refundOne(duel, uuid);

                    return;
                }
            }

            if (duel.phase() != Duel.Phase.STARTING) {
                // The duel ended while the inventory was being saved.
                plugin.escrow().refundOne(duel, uuid);

                // The inventory or return point was saved a moment ago, so sendBack is needed to
                // hand it back.
                sendBack(player, duel);

                return;
            }

            // The kit is applied only after the real inventory has been saved, so these steps must
            // stay in this order.
            if (duel.mode() == DuelMode.KIT && duel.kit() != null) {
                duel.kit().apply(player.getInventory());
            }

            prepare(player);

            // A null target aborts the whole duel after the player's inventory has already been
            // saved and prepared.
            Location target = spot.toLocation();
            if (target == null) {
                plugin.fail(player, "teleport-failed", Map.of());
                abort(duel, "teleport-failed");

                return;
            }

            // Lets the teleport guards pass this teleport. The mark is removed first thing in the
            // callback, whatever the outcome.
            ownTeleports.add(uuid);

            Teleports.to(plugin, player, target, ok -> {
                ownTeleports.remove(uuid);

                // Only an explicit FALSE counts as failure; a null result carries on as an
                // arrival.
                if (Boolean.FALSE.equals(ok)) {
                    plugin.fail(player, "teleport-failed", Map.of());
                    abort(duel, "teleport-failed");

                    return;
                }

                // The duel may have been decided while he was travelling, and then he is sent
                // straight back out.
                if (!duel.undecided()) {
                    sendBack(player, duel);

                    return;
                }

                // Freezing needs both the setting and a positive countdown, because with
                // countdownSeconds at 0 there is nothing to wait through.
                if (plugin.settings().freezeDuringCountdown() && plugin.settings().countdownSeconds() > 0) {
                    frozen.put(uuid, target.clone());
                }

                // Seeds lastInside with the spot itself.
                lastInside.put(uuid, target.clone());

                // The heartbeat needs allArrived, which this feeds, before the duel can leave
                // STARTING.
                duel.arrived(uuid);

                // The enemies appear under both player and enemies, team lists only his mates, and
                // team duels use their own message key.
                Map<String, String> values = new HashMap<>();
                values.put("arena", duel.slot().arena().name());
                values.put("slot", duel.slot().id());
                values.put("region", duel.slot().region().isEmpty() ? plugin.word("region-any")
                        : plugin.settings().regionName(duel.slot().region()));
                values.put("player", duel.namesOf(duel.enemiesOf(uuid), ", "));
                values.put("time", Settings.shortTime(duel.timeLimit()));
                values.put("size", size(duel.size()));
                values.put("team", duel.namesOf(duel.matesOf(uuid), ", "));
                values.put("enemies", duel.namesOf(duel.enemiesOf(uuid), ", "));

                plugin.send(player, duel.team() ? "duel-started-team" : "duel-started", values);

                if (!duel.stake().none()) {
                    plugin.send(player, "stake-held", plugin.requests().stakeValues(duel.stake()));
                }
            });
        });
    }

    /** "1v1", "2v2" and so on. */
    static String size(int perSide) {
        // Uses the size of one side only, so size 3 gives "3v3".
        return perSide + "v" + perSide;
    }

    /**
     * Runs after the kit is applied and before the teleport. Healing, feeding and clearing effects
     * each depend on their own setting, while fire, fall distance and the open inventory are
     * always reset.
     */
    private void prepare(Player player) {
        if (plugin.settings().healOnStart()) {
            player.setHealth(player.getMaxHealth());
        }

        if (plugin.settings().feedOnStart()) {
            // 20 is a full food bar, and saturation is set to 5 at the same time.
            player.setFoodLevel(20);
            player.setSaturation(5f);
        }

        if (plugin.settings().clearEffectsOnStart()) {
            // A copy of the list - it must not change while it is being walked through.
            for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
                player.removePotionEffect(effect.getType());
            }
        }

        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.closeInventory();
    }

    // ---------- heartbeat ----------

    private void pulse(Duel duel) {
        // The phase is read once, so the whole beat works from one snapshot even if another task
        // moves the duel in the meantime.
        Duel.Phase phase = duel.phase();
        // close cancels the timer as well; this check catches a beat that was already queued when
        // the duel ended.
        if (phase == Duel.Phase.CLOSING || phase == Duel.Phase.CLOSED) {
            duel.cancelTask();

            return;
        }

        // Spectators are settled on every beat of every running phase, including the loot window.
        settleSpectators(duel);

        if (phase == Duel.Phase.LOOT) {
            List<Player> winners = new ArrayList<>();
            for (UUID uuid : duel.winners()) {
                // A winner who has moved on to another duel is out of this loot window.
                Player player = byPlayer.get(uuid) == duel ? plugin.online(uuid) : null;

                if (player != null) {
                    winners.add(player);
                }
            }

            // No winner is still online and in this duel, so the window closes with winner-quit,
            // which skips the loot-over message.
            if (winners.isEmpty()) {
                closeLoot(duel, "winner-quit");

                return;
            }

            // lootLeft starts at lootSeconds in finish and drops by one per beat. With lootSeconds
            // 30, the window closes on the thirtieth beat, when left reaches 0.
            int left = duel.lootLeft() - 1;
            duel.lootLeft(left);

            if (left <= 0) {
                closeLoot(duel, "loot-timeout");

                return;
            }

            // The elapsed loot time is lootSeconds minus left. With 30 configured, left must be 27
            // or less before the window can end early.
            if (plugin.settings().lootEndWhenCollected() && duel.lootCollected()
                    && plugin.settings().lootSeconds() - left >= 3) {
                // Ends early once everything is collected, but not within the first three seconds.
                closeLoot(duel, "loot-collected");

                return;
            }

            // The bar shows the share of time left, so 15 of 30 gives 0.5; the divisor is kept at
            // least 1.
            String line = plugin.text("display.loot-bar", Map.of("time", Settings.clock(left)));
            double progress = (double) left / Math.max(1, plugin.settings().lootSeconds());
            for (Player winner : winners) {
                show(duel, winner, line, progress);
            }

            return;
        }

        // Players who went offline are out - or cancel the duel if they never arrived.
        for (UUID uuid : duel.aliveAll()) {
            // A player who went offline before arriving aborts the whole duel; afterwards he is
            // knocked out as quit.
            if (plugin.online(uuid) == null) {
                if (phase == Duel.Phase.STARTING && !duel.hasArrived(uuid)) {
                    abort(duel, "quit");
                } else {
                    eliminate(duel, uuid, "quit", false);
                }

                // Each removal may decide the duel, and then the rest of this beat is skipped.
                if (!duel.undecided()) {
                    return;
                }
            }
        }

        // Only living fighters who are online get messages and bars below.
        List<Player> alive = new ArrayList<>();
        for (UUID uuid : duel.aliveAll()) {
            Player player = plugin.online(uuid);
            if (player != null) {
                alive.add(player);
            }
        }

        if (phase == Duel.Phase.STARTING) {
            // The countdown only runs once all players have arrived.
            if (duel.allArrived()) {
                // move only succeeds from STARTING, so a duel that has changed phase in the
                // meantime is not pushed into COUNTDOWN.
                duel.move(Duel.Phase.STARTING, Duel.Phase.COUNTDOWN);
            } else if (duel.waitedAnotherBeat() > ARRIVAL_TIMEOUT) {
                // Reached once the duel's wait counter exceeds ARRIVAL_TIMEOUT; the abort reuses
                // the teleport-failed reason.
                abort(duel, "teleport-failed");
            }

            return;
        }

        // ---- COUNTDOWN ----

        if (phase == Duel.Phase.COUNTDOWN) {
            // The value is shown first and lowered afterwards, so a countdown of 3 shows 3, 2 and
            // 1 on three beats and the fourth beat starts the fight. A countdown of 0 starts it on
            // the first COUNTDOWN beat.
            if (duel.countdown() > 0) {
                int left = duel.countdown();
                Map<String, String> values = Map.of("seconds", String.valueOf(left));
                for (Player player : alive) {
                    tell(player, "countdown", values, "countdown-tick");
                    title(player, "countdown", values);
                }

                duel.countdown(left - 1);
            } else if (duel.move(Duel.Phase.COUNTDOWN, Duel.Phase.FIGHT)) {
                for (UUID uuid : duel.everyone()) {
                    frozen.remove(uuid);
                }
                Map<String, String> values = Map.of(
                        "time", Settings.shortTime(duel.timeLimit()));

                // Own gear without loot gets a title of its own.
                String key = duel.mode() == DuelMode.OWN_GEAR && !duel.rules().loot()
                        ? "fight-keep" : "fight";
                for (Player player : alive) {
                    tell(player, "fight", values, "fight");
                    title(player, key, values);
                }
            }

            return;
        }

        // ---- FIGHT ----

        int tick = duel.tick();

        // With a limit of 0 or less the fight never times out, and the bar counts up instead of
        // down.
        int limit = duel.timeLimit();
        // Reaching the limit ends the duel with no winner and the reason timeout, which finish
        // reports as a draw.
        if (limit > 0 && tick >= limit) {
            finish(duel, -1, "timeout");

            return;
        }

        String line = limit > 0
                ? plugin.text("display.fight-bar", Map.of("time", Settings.clock(limit - tick)))
                : plugin.text("display.fight-bar-open", Map.of("time", Settings.clock(tick)));
        // With a limit the bar drains: after 90 of 120 seconds the progress is 0.25. Open-ended
        // fights show a full bar.
        double progress = limit > 0 ? (double) (limit - tick) / limit : 1.0;

        for (Player player : alive) {
            show(duel, player, line, progress);
        }
    }

    /**
     * The message and its sound go out together on the player's scheduler; the sound is looked up
     * by key in the settings.
     */
    private void tell(Player player, String key, Map<String, String> values, String sound) {
        Scheduler.atEntity(plugin, player, () -> {
            plugin.send(player, key, values);
            plugin.settings().sounds().play(player, sound);
        });
    }

    /**
     * Both lines are read from titles.<key>.title and titles.<key>.subtitle. If both are empty
     * nothing is sent, so an empty entry switches that title off. The fade-in, stay and fade-out
     * times are 5, 40 and 10 ticks.
     */
    private void title(Player player, String key, Map<String, String> values) {
        if (!plugin.settings().titles() || player == null) {
            return;
        }

        String title = plugin.text("titles." + key + ".title", values);
        String subtitle = plugin.text("titles." + key + ".subtitle", values);
        if (title.isEmpty() && subtitle.isEmpty()) {
            return;
        }

        Scheduler.atEntity(plugin, player,
                () -> player.sendTitle(Text.chat(title), Text.chat(subtitle), 5, 40, 10));
    }

    /**
     * The action bar is sent every beat, while the boss bar is created once per player in
     * duel.bars() and afterwards only has its title and progress updated.
     */
    private void show(Duel duel, Player player, String line, double progress) {
        if (player == null) {
            return;
        }

        Scheduler.atEntity(plugin, player, () -> {
            if (plugin.settings().actionBar()) {
                Text.actionBar(player, line);
            }

            if (!plugin.settings().bossBar()) {
                return;
            }

            BossBar bar = duel.bars().computeIfAbsent(player.getUniqueId(),
                    key -> Bukkit.createBossBar(Text.chat(line), colour(), BarStyle.SOLID));

            bar.setTitle(Text.chat(line));
            // Clamped to 0 to 1, because Bukkit boss bars reject progress outside that range.
            bar.setProgress(Math.max(0, Math.min(1, progress)));

            // The player is added only if he is not already on the bar. Errors while adding are
            // swallowed, and the next beat tries again.
            try {
                if (!bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    private BarColor colour() {
        // The configured name is trimmed and upper-cased, so " red " matches RED; an unknown name
        // gives GREEN.
        try {
            return BarColor.valueOf(
                    plugin.settings().bossBarColour().trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return BarColor.GREEN;
        }
    }

    private void hideBar(Duel duel, UUID uuid) {
        // Removing the bar from the map first makes a second call for the same player do nothing.
        BossBar bar = duel.bars().remove(uuid);
        if (bar == null) {
            return;
        }

        // Offline player or plugin shutting down - no entity task can be scheduled.
        Player player = plugin.online(uuid);
        if (player == null || !plugin.isEnabled()) {
            try {
                bar.removeAll();
            } catch (RuntimeException ignored) {
            }

            return;
        }

        // Otherwise removal runs on the player's scheduler.
        Scheduler.atEntity(plugin, player, bar::removeAll);
    }

    // ---------- endings ----------

    /** @return true only when this call ended the duel. */
    private boolean finish(Duel duel, int winningSide, String reason) {
        // A winningSide of -1 means no winner. In that case both lists are empty.
        boolean won = winningSide >= 0;
        List<UUID> winners = won ? duel.side(winningSide) : List.of();
        List<UUID> losers = won ? duel.side(1 - winningSide) : List.of();

        // A loot fight is an own-gear duel whose rules allow loot, and only such a duel can open a
        // loot window.
        boolean lootFight = won && duel.mode() == DuelMode.OWN_GEAR && duel.rules().loot();

        // A loot window only makes sense if at least one winner is still there.
        boolean winnerOnline = false;
        // A winner only counts while byPlayer still points him at this duel, so a winner who has
        // moved on to another duel keeps no window open.
        for (UUID winner : winners) {
            if (byPlayer.get(winner) == duel && plugin.online(winner) != null) {
                winnerOnline = true;

                break;
            }
        }

        boolean loot = lootFight && plugin.settings().lootSeconds() > 0 && winnerOnline;

        // decide lets only one caller end the duel; any later or concurrent finish returns false
        // and changes nothing.
        if (!duel.decide(loot ? Duel.Phase.LOOT : Duel.Phase.CLOSING)) {
            return false;
        }

        duel.result(winningSide, reason);

        // No winner left to collect the loot - it is handed out as leftover.
        if (lootFight && !winnerOnline) {
            duel.giveLeftover();
        }

        // frozen is cleared for everyone, but byPlayer and lastInside only for the losers here.
        // Winners stay registered for a loot window, and close clears them otherwise.
        for (UUID uuid : duel.everyone()) {
            frozen.remove(uuid);
        }

        for (UUID loser : losers) {
            byPlayer.remove(loser, duel);
            lastInside.remove(loser);

            hideBar(duel, loser);
        }

        int seconds = duel.elapsed();

        if (won) {
            // Stats pair winners and losers by position. In a 2v1 only index 0 of each side is
            // recorded.
            for (int index = 0; index < Math.min(winners.size(), losers.size()); index++) {
                plugin.stats().record(
                        winners.get(index), duel.nameOf(winners.get(index)),
                        losers.get(index), duel.nameOf(losers.get(index)));
            }

            // Sent to the winners - names the losers.
            Map<String, String> aboutLosers = new HashMap<>();
            aboutLosers.put("player", duel.namesOf(losers, ", "));
            aboutLosers.put("arena", duel.slot().arena().name());
            aboutLosers.put("seconds", String.valueOf(seconds));
            aboutLosers.put("loot", Settings.shortTime(plugin.settings().lootSeconds()));
            aboutLosers.put("reason", plugin.word("reason-" + reason));
            aboutLosers.put("size", size(duel.size()));

            // Sent to the losers - names the winners.
            Map<String, String> aboutWinners = new HashMap<>();
            aboutWinners.put("player", duel.namesOf(winners, ", "));
            aboutWinners.put("arena", duel.slot().arena().name());
            aboutWinners.put("seconds", String.valueOf(seconds));
            aboutWinners.put("reason", plugin.word("reason-" + reason));
            aboutWinners.put("size", size(duel.size()));

            // lostMessage picks the losers' chat message from the kit, loot or keep variant, and
            // lostTitle picks their title.
            String lostMessage = duel.mode() == DuelMode.KIT ? "you-lost-kit"
                    : (lootFight ? "you-lost" : "you-lost-keep");

            String lostTitle = duel.mode() == DuelMode.OWN_GEAR && !lootFight ? "lost-keep" : "lost";

            for (UUID winner : winners) {
                // Winners get the loot message and the won title only when a window opens;
                // otherwise they get you-won and the won-kit title.
                message(winner, loot ? "you-won-loot" : "you-won", aboutLosers, "won");
                titleTo(winner, loot ? "won" : "won-kit", aboutLosers);
            }
            for (UUID loser : losers) {
                message(loser, lostMessage, aboutWinners, "lost");
                titleTo(loser, lostTitle, aboutWinners);
            }

            broadcast(duel, winners, losers);
        } else {
            Map<String, String> values = Map.of(
                    "arena", duel.slot().arena().name(),
                    "seconds", String.valueOf(seconds));

            // Only timeout, draw-agreed and quit are reported as draws and get a title. Any other
            // ending without a winner is announced as cancelled.
            boolean draw = "timeout".equals(reason) || "draw-agreed".equals(reason) || "quit".equals(reason);
            for (UUID uuid : duel.everyone()) {
                message(uuid, draw ? "draw" : "duel-cancelled", values, "draw");

                if (draw) {
                    titleTo(uuid, "draw", values);
                }
            }
        }

        // Stakes are settled after the result messages and before the loot handling and close.
        settleStake(duel, winningSide);

        // In a team duel the winners' own dropped items go back to them.
        if (won && duel.team()) {
            returnWinnersLoot(duel);
        }

        // With a loot window the duel stays open. The heartbeat then counts lootLeft down, and
        // closeLoot does the closing.
        if (loot) {
            duel.lootLeft(plugin.settings().lootSeconds());

            return true;
        }

        close(duel);

        return true;
    }

    /** Hands the stake to the winners - or back to everyone if there is no winner. */
    private void settleStake(Duel duel, int winningSide) {
        // Messages use the stake values from the request handling, with the money swapped for what
        // was actually paid.
        Stake stake = duel.stake();
        if (stake.none()) {
            return;
        }

        // Without a winner, everything held for the duel is refunded and everyone is told the
        // stake is void.
        if (winningSide < 0) {
            plugin.escrow().refund(duel);
            for (UUID uuid : duel.everyone()) {
                message(uuid, "stake-void", plugin.requests().stakeValues(stake), "accepted");
            }

            return;
        }

        // Which winner collects from which loser.
        Map<UUID, UUID> against = new HashMap<>();
        // Each loser is paired with his counterpart on the winning side; a loser without one is
        // left out of the map and pays nobody.
        for (UUID loser : duel.side(1 - winningSide)) {
            UUID partner = duel.counterpart(loser);
            if (partner != null) {
                against.put(loser, partner);
            }
        }

        // The pairs go to the escrow first; after that, each pair is worked through for the money
        // and the messages.
        plugin.escrow().settle(duel, against);

        for (var entry : against.entrySet()) {
            UUID loser = entry.getKey();
            UUID winner = entry.getValue();

            double money = stake.hasMoney() ? transfer(loser, winner, stake.money(), duel) : 0.0;

            Map<String, String> values = plugin.requests().stakeValues(
                    stake.withMoney(money));

            // The won and lost messages are skipped only when a money-only stake moved nothing. In
            // that case only stake-short goes out.
            if (!stake.hasMoney() || money > 0 || stake.hasItems()) {
                Map<String, String> wonValues = new HashMap<>(values);
                wonValues.put("player", duel.nameOf(loser));

                message(winner, "stake-won", wonValues, "won");
                message(loser, "stake-lost", values, "lost");
            }

            // The loser could not pay the full money stake.
            if (stake.hasMoney() && money + 0.009 < stake.money()) {
                // The check above allows 0.009 for the rounding down to the cent: a stake of
                // 10.005 pays 10.00, and 10.009 is not below 10.005, so no shortfall is reported.
                message(winner, "stake-short", Map.of(
                        "player", duel.nameOf(loser),
                        "money", plugin.requests().moneyText(money),
                        "stake", plugin.requests().moneyText(stake.money())), "lost");
            }
        }
    }

    /**
     * Moves as much of the money stake as the loser has to the winner, rounded down to the cent.
     * Returns the sum that actually changed hands.
     */
    private double transfer(UUID loser, UUID winner, double amount, Duel duel) {
        // Every failure returns 0, so the caller reports a shortfall.
        if (!plugin.economy().available()) {
            plugin.getLogger().warning("No economy any more - the money stake of "
                    + duel.nameOf(loser) + " was not paid to " + duel.nameOf(winner) + ".");

            return 0;
        }

        OfflinePlayer loserPlayer = Bukkit.getOfflinePlayer(loser);
        OfflinePlayer winnerPlayer = Bukkit.getOfflinePlayer(winner);

        double balance = plugin.economy().balance(loserPlayer);
        // A negative or non-finite balance counts as 0. An amount of 50 with a balance of 12.347
        // gives 12.347, which is floored to 12.34.
        double sum = Math.min(amount, Double.isFinite(balance) ? Math.max(0, balance) : 0);
        sum = Stake.cents(sum);
        // Written as a negated comparison so that a NaN sum also returns 0.
        if (!(sum > 0)) {
            return 0;
        }

        EconomyHook.Booking taken = plugin.economy().debit(loserPlayer, sum);
        if (!taken.done()) {
            plugin.getLogger().warning("The money stake of " + duel.nameOf(loser)
                    + " could not be taken (" + taken.outcome() + ") - "
                    + duel.nameOf(winner) + " gets none of it.");

            return 0;
        }

        // The debit has already happened, so a refused credit must book the sum back to the loser.
        EconomyHook.Booking paid = plugin.economy().credit(winnerPlayer, sum);
        if (!paid.done()) {
            // The winner's account refused it - the sum goes back to the loser.
            plugin.economy().credit(loserPlayer, sum);

            plugin.getLogger().warning("The money stake for " + duel.nameOf(winner)
                    + " was refused (" + paid.outcome() + ") - it went back to "
                    + duel.nameOf(loser) + ".");

            return 0;
        }

        return sum;
    }

    /** Puts the items dropped by winners into parcels for them. */
    private void returnWinnersLoot(Duel duel) {
        // Only items that came from a winner are parcelled here; the losers' drops stay on the
        // ground as loot.
        for (Item item : duel.loot()) {
            UUID owner = duel.originOf(item);
            if (owner == null || !duel.isWinner(owner)) {
                continue;
            }

            // Runs on the item's scheduler; an item that is no longer valid has been picked up or
            // removed.
            Scheduler.atEntity(plugin, item, () -> {
                if (!item.isValid()) {
                    // Already picked up.
                    return;
                }

                plugin.parcels().add(owner, duel.nameOf(owner), List.of(item.getItemStack()));

                item.remove();
                // Recorded in the duel as collected.
                duel.collected(item.getUniqueId());
            });
        }
    }

    /**
     * Offline players get no title, and nothing is queued for later.
     */
    private void titleTo(UUID uuid, String key, Map<String, String> values) {
        Player player = plugin.online(uuid);
        if (player != null) {
            title(player, key, values);
        }
    }

    /**
     * Offline players are skipped without a message.
     */
    private void message(UUID uuid, String key, Map<String, String> values, String sound) {
        Player player = plugin.online(uuid);
        if (player != null) {
            tell(player, key, values, sound);
        }
    }

    /**
     * Sent to every online player through Players.each, not only to the fighters.
     */
    private void broadcast(Duel duel, List<UUID> winners, List<UUID> losers) {
        Map<String, String> values = Map.of(
                "winner", duel.namesOf(winners, ", "),
                "loser", duel.namesOf(losers, ", "),
                "arena", duel.slot().arena().name(),
                "seconds", String.valueOf(duel.elapsed()),
                "size", size(duel.size()));

        String key = duel.team() ? "broadcast-win-team" : "broadcast-win";

        Players.each(plugin, player -> plugin.send(player, key, values));
    }

    /** Ends the duel without a winner. */
    void abort(Duel duel, String reason) {
        // If the duel is already decided, finish returns false and this does nothing.
        finish(duel, -1, reason);
    }

    /** Ends the loot window and closes the duel. */
    void closeLoot(Duel duel, String reason) {
        // Only the first caller gets out of LOOT; later calls return here.
        if (!duel.move(Duel.Phase.LOOT, Duel.Phase.CLOSING)) {
            return;
        }

        // A dead winner or a shutdown marks the remaining loot as leftover, which close then hands
        // out.
        if ("winner-died".equals(reason) || "shutdown".equals(reason)) {
            duel.giveLeftover();
        }

        // After winner-quit there is no winner left to tell.
        if (!"winner-quit".equals(reason)) {
            for (UUID winner : duel.winners()) {
                message(winner, "loot-over", Map.of(
                        "reason", plugin.word("reason-" + reason)), "draw");
            }
        }

        close(duel);
    }

    /**
     * Reached once per duel, from finish or from closeLoot.
     */
    private void close(Duel duel) {
        duel.cancelTask();

        // Players still mapped to this duel are collected before they are removed, so in own-gear
        // mode only they are sent out; knocked-out players were dealt with when they died or quit.
        List<UUID> stillFighting = new ArrayList<>();
        for (UUID uuid : duel.everyone()) {
            if (byPlayer.get(uuid) == duel) {
                stillFighting.add(uuid);
            }

            byPlayer.remove(uuid, duel);
            frozen.remove(uuid);
            lastInside.remove(uuid);

            hideBar(duel, uuid);
        }

        removePearls(duel);

        // Leftover loot is given if the duel asked for it or the settings always give it.
        boolean leftoverGiven = duel.givesLeftover() || plugin.settings().lootLeftoverGive();

        // Remaining loot goes into parcels for its receiver, or is removed.
        for (Item item : duel.loot()) {
            // The receiver is worked out now, before the entity task runs.
            UUID receiver = lootReceiver(duel, item, leftoverGiven);

            Scheduler.atEntity(plugin, item, () -> {
                if (!item.isValid()) {
                    // Already picked up.
                    return;
                }

                if (receiver != null) {
                    plugin.parcels().add(receiver, duel.nameOf(receiver),
                            List.of(item.getItemStack()));
                }

                item.remove();
            });
        }

        // In KIT mode every participant, knocked out or not, gets his vault inventory back,
        // because kit items never dropped.
        if (duel.mode() == DuelMode.KIT) {
            for (UUID uuid : duel.everyone()) {
                handBack(uuid);
            }
        } else {
            for (UUID uuid : stillFighting) {
                Player player = plugin.online(uuid);
                if (player != null) {
                    Scheduler.atEntity(plugin, player, () -> sendBack(player, duel));
                }
            }
        }

        // Spectators leave right away.
        for (UUID watcher : new ArrayList<>(duel.spectators())) {
            // spectating is only cleared if it still points at this duel, and the queued placement
            // state is dropped with it.
            spectating.remove(watcher, duel);
            toWatch.remove(watcher);
            movingIn.remove(watcher);

            Player player = plugin.online(watcher);
            if (player != null) {
                Scheduler.atEntity(plugin, player, () -> sendBack(player, duel));
            }
        }
        // The loop above walked a copy, which allows the list to be cleared here.
        duel.spectators().clear();

        // Parcels and stakes are delivered 60 ticks later so the teleports out can finish;
        // deliverOwed still refuses anyone standing in an arena.
        List<UUID> everyone = duel.everyone();
        Scheduler.later(plugin, () -> {
            for (UUID uuid : everyone) {
                Player player = plugin.online(uuid);
                if (player != null) {
                    Scheduler.atEntity(plugin, player, () -> deliverOwed(player));
                }
            }
        }, 60L);

        Slot slot = duel.slot();
        // After resetDelayTicks the reset runs. Only its callback ends the duel for good: it
        // becomes CLOSED and leaves live.
        Scheduler.later(plugin, () -> plugin.resets().afterDuel(slot, duel.id(), duel, () -> {
            // The reset is done - the slot is free for the next duel.
            plugin.arenas().deactivate(duel);
            duel.closed();

            live.remove(duel);

            // Only release the slot if this duel still holds it.
            if (duel.id().equals(plugin.arenas().holder(slot.id()))) {
                // The slot is marked clean before it is released.
                plugin.resets().markClean(slot.id());

                plugin.arenas().release(slot.id(), duel.id());
            }

            // A freed slot may let queued players be matched.
            plugin.queue().tryMatch();
        }), plugin.settings().resetDelayTicks());
    }

    /** Removes the ender pearls still in flight. */
    private void removePearls(Duel duel) {
        // Each tracked pearl id is looked up, and pearls that are already gone come back null and
        // are skipped.
        for (UUID id : duel.pearls()) {
            Entity pearl = Bukkit.getEntity(id);
            if (pearl != null) {
                Scheduler.atEntity(plugin, pearl, pearl::remove);
            }
        }

        duel.pearls().clear();
    }

    /**
     * Sends a player out of the arena. In kit mode his saved inventory is given back and he is
     * taken to where he came from.
     */
    void sendBack(Player player, Duel duel) {
        UUID uuid = player.getUniqueId();

        // KIT mode hands back the vault inventory and the exit teleport through returnEverything.
        if (duel != null && duel.mode() == DuelMode.KIT) {
            returnEverything(player, true);

            return;
        }

        // A dead player only gets his game mode back here.
        plugin.returns().restoreMode(player);

        if (player.isDead()) {
            return;
        }

        // Nothing saved and not in the arena - only deliver what he is owed.
        if (duel != null && !plugin.returns().has(uuid) && !duel.slot().box().contains(player.getLocation())) {
            deliverOwed(player);

            return;
        }

        // With no destination at all, the saved return point is dropped and he stays where he is.
        Location destination = destination(uuid);
        if (destination == null) {
            plugin.returns().drop(uuid);

            return;
        }

        // Both marks are needed: the guards let the teleport through and treat it as leaving the
        // arena.
        ownTeleports.add(uuid);
        exitTeleports.add(uuid);

        player.setFallDistance(0f);
        player.setFireTicks(0);

        Teleports.to(plugin, player, destination, ok -> {
            ownTeleports.remove(uuid);
            exitTeleports.remove(uuid);

            // The return point is dropped only on success; after a failure it is kept for his next
            // join.
            if (Boolean.TRUE.equals(ok)) {
                plugin.returns().drop(uuid);

                if (owes(uuid)) {
                    // Delivery is tried 40 ticks after the teleport so that he has arrived first.
                    Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> deliverOwed(player)), 40L);
                }
            } else {
                plugin.getLogger().warning("Could not send " + player.getName()
                        + " out of the arena - he is sent back when he next joins.");
            }
        });
    }

    /** Whether parcels or stakes are waiting for him. */
    boolean owes(UUID uuid) {
        return plugin.parcels().has(uuid) || plugin.escrow().owes(uuid);
    }

    /** Delivers waiting parcels and stakes - but not inside an arena or during a duel. */
    void deliverOwed(Player player) {
        UUID uuid = player.getUniqueId();

        // Nothing is delivered while he fights, watches or still has an inventory waiting in the
        // vault.
        if (!player.isOnline() || player.isDead()
                || inDuel(uuid) || spectating(uuid) || plugin.vault().owes(uuid)) {
            return;
        }

        Location at = player.getLocation();
        // Standing inside any arena slot also blocks delivery.
        if (at.getWorld() != null && plugin.arenas().slotAt(
                at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ()) != null) {
            return;
        }

        if (plugin.parcels().deliver(player)) {
            plugin.send(player, "parcel-delivered", Map.of());
        }

        Escrow.Delivery stake = plugin.escrow().deliver(player);
        if (stake == null || stake.items().isEmpty()) {
            return;
        }

        plugin.send(player, "stake-delivered", Map.of(
                "money", plugin.requests().moneyText(stake.money()),
                "items", Stake.describeItems(stake.items(),
                        plugin.word("rules-separator"))));
    }

    /** The configured exit, or the saved return point, or the exit as fallback. */
    Location destination(UUID uuid) {
        // returnToExit prefers the configured exit. Otherwise the saved point wins, and the exit
        // is the last fallback, which may itself be null.
        if (plugin.settings().returnToExit()) {
            Location exit = plugin.settings().exit();
            if (exit != null) {
                return exit;
            }
        }

        Location saved = plugin.returns().get(uuid);

        return saved != null ? saved : plugin.settings().exit();
    }

    // ---------- death ----------

    public void handleDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();
        // A death clears the fall-out mark, so the next fall is caught again.
        falling.remove(uuid);

        Duel duel = byPlayer.get(uuid);
        if (duel == null) {
            // His real inventory is still in the vault - nothing may drop.
            if (plugin.vault().owes(uuid)) {
                // Clearing the drops and the experience keeps the kit and its experience from
                // dropping while his real inventory is still in the vault.
                event.getDrops().clear();
                event.setDroppedExp(0);
            } else if (spectating(uuid)) {
                keepEverything(event);

            }

            return;
        }

        // Kit items never drop.
        if (duel.mode() == DuelMode.KIT) {
            event.getDrops().clear();
            event.setDroppedExp(0);

            // Only an undecided duel knocks him out; a death after the result changes nothing.
            if (duel.undecided()) {
                eliminate(duel, uuid, "death", false);
            }

            return;
        }

        // A winner dying during the loot window keeps his inventory as a parcel.
        if (duel.phase() == Duel.Phase.LOOT && duel.isWinner(uuid)) {
            // takeInventory stops the items from dropping, and the copies go into his parcel, not
            // onto the ground.
            plugin.parcels().add(uuid, player.getName(), takeInventory(player, event));

            leaveLoot(duel, uuid, "winner-died");

            return;
        }

        if (!duel.undecided()) {
            return;
        }

        // Dying before arriving cancels the duel.
        if (duel.phase() == Duel.Phase.STARTING && !duel.hasArrived(uuid)) {
            abort(duel, "teleport-failed");

            return;
        }

        // Without loot rules the death costs nothing; with them the inventory drops as loot. In a
        // 1v1 the loot is owned by his counterpart, in team duels by nobody.
        if (!duel.rules().loot()) {
            keepEverything(event);
        } else {
            dropLoot(duel, player, takeInventory(player, event),
                    duel.team() ? null : duel.counterpart(uuid));
        }

        // He only stays on as a spectator in team duels with spectating enabled and only when
        // Scheduler.folia() is false.
        eliminate(duel, uuid, "death", duel.team() && plugin.settings().spectate() && !Scheduler.folia());
    }

    /** A death that costs nothing: items and experience are kept. */
    private static void keepEverything(PlayerDeathEvent event) {
        // Keeping both the inventory and the level, with no drops and no experience, makes the
        // death cost nothing.
        event.setKeepInventory(true);
        event.getDrops().clear();

        event.setKeepLevel(true);
        event.setDroppedExp(0);
    }

    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        falling.remove(uuid);

        // Spectators simply drop out and get their game mode back; no teleport is needed for
        // someone leaving the server.
        Duel watched = spectating.remove(uuid);
        toWatch.remove(uuid);
        movingIn.remove(uuid);

        if (watched != null) {
            watched.spectators().remove(uuid);
            plugin.returns().restoreMode(player);

            return;
        }

        Duel duel = byPlayer.get(uuid);
        if (duel == null) {
            return;
        }

        if (duel.phase() == Duel.Phase.LOOT) {
            leaveLoot(duel, uuid, "winner-quit");

            return;
        }

        if (!duel.undecided()) {
            return;
        }

        // In KIT mode nothing drops on quit; he is only knocked out.
        if (duel.mode() == DuelMode.KIT) {
            eliminate(duel, uuid, "quit", false);

            return;
        }

        // Quitting before arriving cancels the duel.
        if (duel.phase() == Duel.Phase.STARTING && !duel.hasArrived(uuid)) {
            abort(duel, "quit");

            return;
        }

        // Quitting during the fight counts as a defeat.
        if (duel.rules().loot()) {
            // With a null event, takeInventory only copies and clears the items, without touching
            // death settings.
            dropLoot(duel, player, takeInventory(player, null),
                    duel.team() ? null : duel.counterpart(uuid));
        }

        eliminate(duel, uuid, "quit", false);
    }

    /** Knocks a player out; the other side wins once his side has nobody left. */
    private void eliminate(Duel duel, UUID uuid, String reason, boolean spectate) {
        // knockOut returns false for someone already out, so no player is knocked out twice.
        if (!duel.knockOut(uuid)) {
            return;
        }

        byPlayer.remove(uuid, duel);
        frozen.remove(uuid);
        lastInside.remove(uuid);

        hideBar(duel, uuid);

        int side = duel.sideOf(uuid);
        // His side is now empty, so the other side wins with his reason; the last 2v2 player
        // quitting gives a quit win.
        if (duel.aliveOn(side) == 0) {
            finish(duel, 1 - side, reason);

            return;
        }

        // He only watches while the duel is still undecided.
        if (spectate && duel.undecided()) {
            spectating.put(uuid, duel);
            duel.spectators().add(uuid);
        }

        Map<String, String> values = Map.of(
                "player", duel.nameOf(uuid),
                "alive", String.valueOf(duel.aliveOn(side)),
                "reason", plugin.word("reason-" + reason));

        // Everyone else is told, including players who are already out; alive is the count left on
        // his side.
        for (UUID other : duel.everyone()) {
            if (!other.equals(uuid)) {
                message(other, "player-out", values, "countdown-tick");
            }
        }

        message(uuid, spectate ? "you-are-out-watch" : "you-are-out", values, "lost");

    }

    /** A winner leaves the loot window; if he was the last one, the window closes. */
    private void leaveLoot(Duel duel, UUID uuid, String reason) {
        // The window stays open as long as any winner is still mapped to this duel.
        byPlayer.remove(uuid, duel);
        lastInside.remove(uuid);

        hideBar(duel, uuid);

        for (UUID winner : duel.winners()) {
            if (byPlayer.get(winner) == duel) {
                return;
            }
        }

        closeLoot(duel, reason);
    }

    // ---------- draw ----------

    /** Offers the other side a draw - and ends the duel as soon as both want it. */
    public void offerDraw(Player player) {
        // Draws can only be offered in FIGHT, not during the countdown or the loot window.
        Duel duel = byPlayer.get(player.getUniqueId());
        if (duel == null || duel.phase() != Duel.Phase.FIGHT) {
            plugin.fail(player, "draw-not-fighting", Map.of());

            return;
        }

        List<UUID> opponents = duel.enemiesOf(player.getUniqueId());
        // A true result means both sides now want the draw, so the duel ends at once.
        if (duel.offerDraw(player.getUniqueId(), plugin.settings().drawOfferMillis())) {
            finish(duel, -1, "draw-agreed");

            return;
        }

        plugin.send(player, "draw-offered", Map.of(
                "player", duel.namesOf(opponents, ", ")));

        // Only the enemies still in the duel hear the offer.
        for (UUID uuid : opponents) {
            Player enemy = byPlayer.get(uuid) == duel ? plugin.online(uuid) : null;
            if (enemy == null) {
                continue;
            }

            Scheduler.atEntity(plugin, enemy, () -> {
                // The offer lifetime is shown in whole seconds, so 30000 ms becomes 30 and any
                // remainder is dropped.
                plugin.send(enemy, "draw-received", Map.of(
                        "player", player.getName(),
                        "seconds", String.valueOf(plugin.settings().drawOfferMillis() / 1000L)));
                ClickLine.send(plugin, enemy, "draw-accept-button", "/duel draw", "draw-accept-hover", null, null,
                        null);
                plugin.settings().sounds().play(enemy, "request-received");
            });
        }
    }

    // ---------- leave ----------

    /** Leaves voluntarily: a spectator at any time, a winner out of his loot window. */
    public boolean leave(Player player) {
        // Spectators may leave at any time, fighters only as a winner during LOOT.
        UUID uuid = player.getUniqueId();

        Duel watched = spectating.remove(uuid);
        toWatch.remove(uuid);
        movingIn.remove(uuid);
        if (watched != null) {
            watched.spectators().remove(uuid);
            sendBack(player, watched);

            return true;
        }

        Duel duel = byPlayer.get(uuid);
        if (duel == null || duel.phase() != Duel.Phase.LOOT || !duel.isWinner(uuid)) {
            return false;
        }

        // leaveLoot may close the window before he is sent out.
        leaveLoot(duel, uuid, "left");
        sendBack(player, duel);

        return true;
    }

    // ---------- inventory ----------

    /** Takes everything off the player and returns copies of it. */
    List<ItemStack> takeInventory(Player player, PlayerDeathEvent event) {
        // Copies the contents, the cursor and the crafting grid, then clears them all so that
        // nothing stays on the player.
        ArrayList<ItemStack> contested = new ArrayList<>();
        PlayerInventory inventory = player.getInventory();

        for (ItemStack stack : inventory.getContents()) {
            keep(contested, stack);
        }

        // The item on the cursor counts as well.
        ItemStack cursor = player.getItemOnCursor();
        if (cursor != null && !cursor.getType().isAir()) {
            keep(contested, cursor);
            player.setItemOnCursor(null);
        }

        // So do the items in the crafting grid.
        try {
            InventoryView view = player.getOpenInventory();
            if (view != null && view.getTopInventory() != null
                    && view.getTopInventory().getType() == InventoryType.CRAFTING) {
                // Slot zero is the result slot.
                for (int slot = 1; slot < view.getTopInventory().getSize(); slot++) {
                    keep(contested, view.getTopInventory().getItem(slot));
                    view.getTopInventory().setItem(slot, null);
                }
            }
        } catch (RuntimeException ignored) {
        }

        inventory.clear();
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);

        // The items are already copied, so the inventory is kept and the normal drops are cleared;
        // the copies are dropped as loot instead.
        if (event != null) {
            event.setKeepInventory(true);
            event.getDrops().clear();

            if (plugin.settings().lootExperience()) {
                event.setKeepLevel(false);
                // Seven experience points per level, capped at 100: level 10 drops 70 and level 20
                // drops 100. The player's level and experience then reset to 0.
                event.setDroppedExp(Math.min(player.getLevel() * 7, 100));
                event.setNewLevel(0);
                event.setNewExp(0);
                event.setNewTotalExp(0);
            } else {
                event.setKeepLevel(true);
                event.setDroppedExp(0);
            }
        }

        player.updateInventory();

        return contested;
    }

    /**
     * Null, air and empty stacks are skipped, and the rest are cloned so that clearing the
     * inventory does not touch the copies.
     */
    private static void keep(List<ItemStack> contested, ItemStack stack) {
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
            return;
        }

        // Items with the curse of vanishing are not kept.
        if (stack.containsEnchantment(Enchantment.VANISHING_CURSE)) {
            return;
        }

        // Only clones are kept, never the stacks still in the inventory.
        contested.add(stack.clone());
    }

    /** Drops the loot where the player stands, or at his spot if he is outside the arena. */
    private void dropLoot(Duel duel, Player player, List<ItemStack> contested, UUID receiver) {
        // An empty list spawns nothing and creates no parcel.
        if (contested.isEmpty()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        Location at = player.getLocation();
        Cuboid box = duel.slot().box();

        // Inside the box and at least one block above its floor counts as a good place to drop.
        if (box.contains(at) && at.getY() >= box.minY() + 1) {
            spawnLoot(duel, at, contested, receiver, uuid);

            return;
        }

        Arena.Spot spot = duel.slot().spot(duel.sideOf(uuid), Math.max(0, duel.indexOf(uuid)));
        Location target = spot == null ? null : spot.toLocation();
        if (target == null) {
            UUID owner = receiver != null ? receiver : uuid;
            // Without a spot the loot becomes a parcel for the receiver, or for the player himself
            // when there is no receiver.
            plugin.parcels().add(owner, duel.nameOf(owner), contested);

            return;
        }

        // Spawned through the scheduler of the spot's location.
        Scheduler.atLocation(plugin, target, () -> spawnLoot(duel, target, contested, receiver, uuid));

    }

    /** Spawns the loot items, marked with the duel id. */
    private void spawnLoot(Duel duel, Location at, List<ItemStack> contested,
            UUID receiver, UUID origin) {
        // Without a world nothing is spawned, and the loot is not recorded anywhere.
        World world = at.getWorld();
        if (world == null) {
            return;
        }

        String id = duel.id().toString();

        for (ItemStack stack : contested) {
            // Each drop gets a 20-tick pickup delay, never despawns, cannot be destroyed and
            // carries the duel id under lootKey.
            Item drop = world.dropItemNaturally(at, stack);

            if (receiver != null) {
                drop.setOwner(receiver);
            }

            drop.setPickupDelay(20);
            drop.setUnlimitedLifetime(true);
            drop.setInvulnerable(true);
            drop.getPersistentDataContainer().set(lootKey, PersistentDataType.STRING, id);

            // Recording who lost the item lets returnWinnersLoot and lootReceiver find its owner.
            duel.lootFrom(drop, origin);
            duel.loot().add(drop);
        }
    }

    // ---------- arena bounds ----------

    /** The last location where the player was seen inside the arena. */
    Location lastInside(UUID uuid) {
        return lastInside.get(uuid);
    }

    void inside(UUID uuid, Location location) {
        lastInside.put(uuid, location);
    }

    /** The player fell out of the arena - he dies, but only once. */
    void fellOut(Player player) {
        // add returns false for a player already marked. handleDeath and handleQuit remove the
        // mark.
        if (!falling.add(player.getUniqueId())) {
            return;
        }

        // Setting the health to 0 kills him, and the death then goes through handleDeath.
        player.setHealth(0.0);
    }

    /** Gives an online, living player his saved inventory back. */
    private void handBack(UUID uuid) {
        // Dead players are skipped, so their vault inventory stays saved; so are players gone by
        // the time the task runs (a quitter is still online during his quit event).
        Player player = plugin.online(uuid);
        if (player == null) {
            return;
        }

        Scheduler.atEntity(plugin, player, () -> {
            if (player.isDead() || !player.isOnline()) {
                return;
            }

            returnEverything(player, true);
        });
    }

    /**
     * Restores the saved inventory.
     *
     * @param exit whether to teleport the player back to the saved location
     */
    void returnEverything(Player player, boolean exit) {
        UUID uuid = player.getUniqueId();

        // The back location is read before restoring, because drop clears the vault entry
        // afterwards.
        Location back = plugin.vault().backLocation(uuid);
        if (!plugin.vault().restoreInventory(player)) {
            return;
        }

        plugin.vault().drop(uuid);
        plugin.send(player, "inventory-returned", Map.of());

        // Without an exit or a back location, delivery is tried where he stands.
        if (exit && back != null) {
            ownTeleports.add(uuid);
            exitTeleports.add(uuid);
            Teleports.to(plugin, player, back, ok -> {
                ownTeleports.remove(uuid);
                exitTeleports.remove(uuid);

                if (owes(uuid) && plugin.isEnabled()) {
                    Scheduler.atEntity(plugin, player, () -> deliverOwed(player));
                }
            });
        } else {
            deliverOwed(player);
        }
    }

    // ---------- cleanup ----------

    /** Ends every running duel. */
    public void endAll(String reason) {
        // Loot windows close with the shutdown reason, which gives the leftovers out; every other
        // duel is aborted with the given reason.
        for (Duel duel : duels()) {
            if (duel.phase() == Duel.Phase.LOOT) {
                closeLoot(duel, "shutdown");

                continue;
            }

            abort(duel, reason);
        }
    }

    /**
     * Ends all duels synchronously on plugin shutdown: bars removed, loot and inventories handed
     * back, players sent out, slots released.
     */
    public void stopAll() {
        // Walks a copy of live, so duels without any player in byPlayer are ended too.
        for (Duel duel : new ArrayList<>(live)) {
            // The phase is read before closed() changes it, so everything below follows the old
            // phase.
            Duel.Phase phase = duel.phase();
            duel.cancelTask();
            duel.closed();

            for (UUID uuid : duel.everyone()) {
                BossBar bar = duel.bars().remove(uuid);
                if (bar == null) {
                    continue;
                }

                try {
                    bar.removeAll();
                } catch (RuntimeException ignored) {
                }
            }

            // Already closed duels only needed their bars removed.
            if (phase == Duel.Phase.CLOSED) {
                continue;
            }

            if (duel.mode() == DuelMode.KIT) {
                for (UUID uuid : duel.everyone()) {
                    handBackInline(uuid);
                }
            } else {
                lootInline(duel, phase);
                for (UUID uuid : duel.everyone()) {
                    // Only living fighters are sent out; knocked-out players were dealt with
                    // earlier.
                    if (duel.alive(uuid)) {
                        sendBackInline(uuid, duel);
                    }
                }
            }

            for (UUID uuid : new ArrayList<>(duel.spectators())) {
                // Each spectator leaves spectating and gets his game mode back, or a warning is
                // logged, before being sent out.
                spectating.remove(uuid, duel);
                Player player = plugin.online(uuid);
                if (player != null) {
                    try {
                        plugin.returns().restoreMode(player);
                    } catch (RuntimeException exception) {
                        plugin.getLogger().warning("Could not give " + player.getName() + " his game mode"
                                + " back on shutdown - he gets it when he next joins: " + exception);
                    }

                    sendBackInline(uuid, duel);
                }
            }

            // Stakes still held are only logged here.
            if (plugin.escrow().holds(duel)) {
                plugin.getLogger().info("The stakes of the duel in " + duel.slot().id()
                        + " are handed back to their players on the next start.");
            }

            // The reset and the release run directly here, with no delay.
            plugin.resets().shutdown(duel.slot(), duel);
            plugin.arenas().release(duel.slot().id(), duel.id());
        }

        // All shared state is emptied at the end, whichever duels were reached.
        live.clear();
        byPlayer.clear();
        frozen.clear();
        lastInside.clear();
        spectating.clear();
        toWatch.clear();
        movingIn.clear();

    }

    /**
     * Who receives this loot item: its owner, unless a winner exists and the owner is not one of
     * them - then the winner, if leftovers are given, otherwise nobody.
     */
    private static UUID lootReceiver(Duel duel, Item item, boolean leftoverGiven) {
        UUID owner = duel.originOf(item);

        // With a winner, an item whose owner is unknown or not a winner goes to the duel's winner
        // or to the owner's counterpart, but only when leftovers are given. Without a winner every
        // item goes back to its owner.
        if (duel.winningSide() >= 0 && (owner == null || !duel.isWinner(owner))) {
            if (!leftoverGiven) {
                return null;
            }

            return owner == null ? duel.winner() : duel.counterpart(owner);
        }

        return owner;
    }

    private void lootInline(Duel duel, Duel.Phase oldPhase) {
        // Items are grouped by receiver, so each receiver gets a single parcel.
        Map<UUID, List<ItemStack>> byReceiver = new HashMap<>();

        for (Item item : duel.loot()) {
            try {
                if (!item.isValid()) {
                    continue;
                }

                UUID receiver = lootReceiver(duel, item, true);
                ItemStack stack = item.getItemStack();
                item.remove();

                if (receiver != null) {
                    byReceiver.computeIfAbsent(receiver, key -> new ArrayList<>()).add(stack);
                }
            } catch (RuntimeException ignored) {
            }
        }

        for (var entry : byReceiver.entrySet()) {
            UUID uuid = entry.getKey();
            List<ItemStack> left = new ArrayList<>();

            // A winner still in his loot window gets the items straight into his inventory.
            Player player = oldPhase == Duel.Phase.LOOT && byPlayer.get(uuid) == duel
                    ? plugin.online(uuid) : null;
            for (ItemStack stack : entry.getValue()) {
                if (player != null) {
                    try {
                        // addItem returns whatever did not fit, and that goes into the parcel.
                        left.addAll(player.getInventory().addItem(stack).values());

                        continue;
                    } catch (RuntimeException ignored) {
                    }
                }

                left.add(stack);
            }

            // Called for every receiver in the map, even when the list is empty.
            plugin.parcels().add(uuid, duel.nameOf(uuid), left);
        }
    }

    /** Synchronous version of {@link #sendBack} for the shutdown. */
    private void sendBackInline(UUID uuid, Duel duel) {
        Player player = plugin.online(uuid);
        if (player == null) {
            return;
        }

        try {
            // As in sendBack, someone with no saved point who is outside the box is left where he
            // is.
            if (!plugin.returns().has(uuid) && !duel.slot().box().contains(player.getLocation())) {
                return;
            }

            Location back = destination(uuid);
            if (back == null || player.isDead()) {
                return;
            }

            // A plain teleport, with no ownTeleports or exitTeleports marks set.
            player.teleport(back);
            plugin.returns().drop(uuid);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not send " + player.getName()
                    + " out of the arena on shutdown - he is sent back when he next joins: "
                    + exception);
        }
    }

    private void handBackInline(UUID uuid) {
        Player player = plugin.online(uuid);
        // Only online players whose inventory is still in the vault are handled.
        if (player == null || !plugin.vault().owes(uuid)) {
            return;
        }

        try {
            Location back = plugin.vault().backLocation(uuid);

            // When restoring fails, the inventory stays in the vault for his next join.
            if (!plugin.vault().restoreInventory(player)) {
                return;
            }

            plugin.vault().drop(uuid);
            if (back == null) {
                return;
            }

            try {
                player.teleport(back);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not send " + player.getName()
                        + " back out of the arena on shutdown (his items are back): " + exception);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not hand " + player.getName() + " his inventory back"
                    + " on shutdown - it stays in the vault and he gets it the next time he joins:"
                    + " " + exception);
        }
    }

    // ---------- helpers ----------

    /** Every duel with players in it, once each. */
    List<Duel> duels() {
        // Deduplicated by duel id because every player maps to his duel. The result is a new list,
        // so callers can walk it while duels end and byPlayer changes.
        Map<UUID, Duel> unique = new HashMap<>();
        for (Duel duel : byPlayer.values()) {
            unique.put(duel.id(), duel);
        }

        return new ArrayList<>(unique.values());
    }
}
