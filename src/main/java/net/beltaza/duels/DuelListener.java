/*
 * Applies duel restrictions to Bukkit player events, reading all state through the plugin's duel,
 * arena, settings, vault, returns, escrow and request services. The movement and teleport handlers
 * first sort the player into duellist, spectator or bystander, then correct or cancel the event.
 * putBack depends on the last in-box position that the move handlers record through inside(). The
 * damage, consume and launch handlers check the duel phase and rules. Respawn and join defer their
 * returns and deliveries through Scheduler.later followed by Scheduler.atEntity, with tick delays.
 * Warnings share one per-player timestamp map, which onQuit clears.
 */
package net.beltaza.duels;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.platform.Teleports;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Guards duels: movement (freeze, then arena bounds), teleports and portals, damage between
 * players, rules on golden apple, potion and pearl use, death, respawn, quit, join and the
 * commands a duellist or spectator may run.
 */
public final class DuelListener implements Listener {

    /** Squared distance a frozen player may drift from the freeze anchor before being pulled back. */
    private static final double FREEZE_TOLERANCE_SQUARED = 0.04;

    /**
     * Every handler reads duel, arena and settings state through this reference; the only state
     * this listener keeps itself is the warned map.
     */
    private final DuelsPlugin plugin;

    /** Time of the last warning per player, to rate-limit warning messages; cleared on quit. */
    private final Map<UUID, Long> warned = new ConcurrentHashMap<>();

    public DuelListener(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    /* ================================================================== */
    /*  Movement: freeze, then arena bounds                                */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Without a destination world nothing can be checked, so the event is left as it is.
        Location to = event.getTo();
        if (to == null || to.getWorld() == null) {
            return;
        }
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Duellists are handled separately.
        Duel duel = plugin.duels().duelOf(id);
        // A duellist returns here and never reaches the spectator or bystander branches below.
        if (duel != null) {
            moveInDuel(event, player, duel, to);
            return;
        }

        // A spectator is fenced inside the watch area.
        Duel watching = plugin.duels().spectatedBy(id);
        if (watching != null) {
            Cuboid watch = watching.slot().box();
            // The fence applies only in the box's world; a destination in another world is neither
            // pulled back nor recorded.
            if (to.getWorld().getName().equals(watch.world()) && !watch.contains(to)) {
                putBack(event, player, to);
            } else if (!sameBlock(event.getFrom(), to) && watch.contains(to)) {
                plugin.duels().inside(id, to.clone());
            }
            return;
        }

        // A bystander entering an arena that is in use.
        String world = to.getWorld().getName();
        // anyActiveIn is a world-wide check made before any per-block lookup, and moves that stay
        // within one block are skipped because arena membership is decided by block coordinates.
        if (!plugin.arenas().anyActiveIn(world) || sameBlock(event.getFrom(), to)) {
            return;
        }
        ArenaManager.Active active = plugin.arenas().activeAt(world, to.getBlockX(), to.getBlockY(), to.getBlockZ());
        if (active == null) {
            return;
        }
        Location from = event.getFrom();
        // Compared by reference, so a player already standing in this same active arena may keep
        // moving inside it; only crossing into an arena, including from a different active arena,
        // is refused.
        if (plugin.arenas().activeAt(world, from.getBlockX(), from.getBlockY(), from.getBlockZ()) == active) {
            return;
        }
        // The destination is replaced with the origin rather than the event being cancelled.
        event.setTo(from);
        warn(player, "arena-closed");
    }

    /**
     * Movement for a duellist: held at the freeze anchor while frozen, out of the fight on falling
     * below the floor, and kept inside the box otherwise.
     */
    private void moveInDuel(PlayerMoveEvent event, Player player, Duel duel, Location to) {
        UUID id = player.getUniqueId();
        Location hold = plugin.duels().freezeAnchor(id);
        // A non-null anchor means frozen, and freezing is checked before arrival, phase and
        // bounds.
        if (hold != null) {
            // Frozen: the player may look around but not move away from the anchor.
            if (hold.getWorld() != null && hold.getWorld().equals(to.getWorld()) && to.distanceSquared(hold) > FREEZE_TOLERANCE_SQUARED) {
                Location pinned = hold.clone();
                pinned.setYaw(to.getYaw());
                pinned.setPitch(to.getPitch());
                event.setTo(pinned);
            }
            return;
        }
        // Before the player arrives, and once the duel is closing or closed, bounds are not
        // enforced.
        if (!duel.hasArrived(id) || duel.phase() == Duel.Phase.CLOSING || duel.phase() == Duel.Phase.CLOSED) {
            return;
        }

        Cuboid box = duel.slot().box();
        if (!to.getWorld().getName().equals(box.world())) {
            return;
        }

        // Below the floor: an undecided fight is lost, otherwise the player is put back.
        if (to.getY() < box.minY()) {
            // While the fight is undecided, falling below minY ends it for this player through
            // fellOut; after the result, the player is only returned to the box.
            if (duel.undecided()) {
                plugin.duels().fellOut(player);
            } else {
                putBack(event, player, to);
            }
            return;
        }

        double tolerance = plugin.settings().moveTolerance();
        // Max edges get one extra block plus the tolerance. For example, with minX 0, maxX 10 and
        // tolerance 0.5, x may range from -0.5 to 11.5. The floor is handled above, so only the
        // top is checked for Y.
        if (to.getX() < box.minX() - tolerance || to.getX() > box.maxX() + 1 + tolerance
                || to.getZ() < box.minZ() - tolerance || to.getZ() > box.maxZ() + 1 + tolerance
                || to.getY() > box.maxY() + 1 + tolerance) {
            putBack(event, player, to);
            return;
        }

        // Inside the box: remember the last position known to be inside.
        if (!sameBlock(event.getFrom(), to) && box.contains(to)) {
            plugin.duels().inside(id, to.clone());
        }
    }

    /** Sends the player back to the last position known to be inside, keeping their own look. */
    private void putBack(PlayerMoveEvent event, Player player, Location to) {
        // With no recorded inside position, the player falls back to where this move started.
        Location back = plugin.duels().lastInside(player.getUniqueId());
        if (back == null) {
            back = event.getFrom();
        }
        Location corrected = back.clone();
        corrected.setYaw(to.getYaw());
        corrected.setPitch(to.getPitch());
        event.setTo(corrected);

        // Velocity is zeroed and gliding stopped so that momentum does not carry the player
        // straight back over the edge on the next move.
        player.setVelocity(new Vector(0, 0, 0));
        if (player.isGliding()) {
            player.setGliding(false);
        }
        warn(player, "arena-edge");
    }

    /** Throttled so that walking along the wall is not followed by a chat line per block. */
    private void warn(Player player, String key) {
        // The window is 3000 ms and the timestamp is updated only when a message is sent. Warnings
        // at t=0 and t=2000 send one line, and t=3001 sends another. The map is shared across
        // keys, so one key suppresses any other key within the window.
        long now = System.currentTimeMillis();
        Long last = warned.get(player.getUniqueId());
        if (last == null || now - last > 3000L) {
            warned.put(player.getUniqueId(), now);
            plugin.fail(player, key, Map.of());
        }
    }

    /**
     * Only block coordinates are compared; worlds are not.
     */
    private static boolean sameBlock(Location a, Location b) {
        return a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /* ================================================================== */
    /*  Teleports: a duel owns the duellist's location                    */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Teleports that the duel manager marks as its own pass through without any checks.
        if (plugin.duels().ownTeleport(id)) {
            return;
        }
        Location to = event.getTo();
        if (to == null || to.getWorld() == null) {
            return;
        }

        // A duellist may be teleported anywhere inside their own box, no further.
        Duel duel = plugin.duels().duelOf(id);
        // A duellist whose duel is closing or closed falls through to the spectator and bystander
        // checks.
        if (duel != null && duel.phase() != Duel.Phase.CLOSING && duel.phase() != Duel.Phase.CLOSED) {
            // Before arrival any destination is allowed; once arrived, only destinations inside
            // the slot box are.
            if (duel.hasArrived(id) && !duel.slot().box().contains(to)) {
                event.setCancelled(true);
                warn(player, "teleport-blocked");
            }
            return;
        }

        // A spectator is held inside the watch area too, and a bystander may not teleport in.
        Duel watching = plugin.duels().spectatedBy(id);
        if (watching != null) {
            // Any destination outside the watched box is cancelled, with no separate world
            // comparison as in onMove.
            if (!watching.slot().box().contains(to)) {
                event.setCancelled(true);
                warn(player, "teleport-blocked");
            }
            return;
        }

        String world = to.getWorld().getName();
        // Unlike onMove, there is no check on where the player starts: any teleport landing in an
        // active arena is refused to a bystander.
        if (plugin.arenas().anyActiveIn(world)
                && plugin.arenas().activeAt(world, to.getBlockX(), to.getBlockY(), to.getBlockZ()) != null) {
            event.setCancelled(true);
            warn(player, "arena-closed");
        }
    }

    /**
     * Runs at HIGHEST without ignoreCancelled, so it sees cancellations from onTeleport and other
     * listeners and lifts them for teleports that exitTeleport reports.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTeleportForce(PlayerTeleportEvent event) {
        if (!event.isCancelled()) {
            return;
        }
        if (plugin.duels().exitTeleport(event.getPlayer().getUniqueId())) {
            event.setCancelled(false);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // Portals are refused in every phase while inDuel reports the player.
        if (plugin.duels().inDuel(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /* ================================================================== */
    /*  Damage                                                             */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Duel duel = plugin.duels().duelOf(player.getUniqueId());

        // A duellist takes no harm from anything, the world included, outside the fight itself.
        if (duel != null) {
            Duel.Phase phase = duel.phase();
            // Any damage cause, the world included, is cancelled in these phases; other phases
            // continue to the player-versus-player checks.
            if (phase == Duel.Phase.STARTING || phase == Duel.Phase.COUNTDOWN
                    || phase == Duel.Phase.LOOT || phase == Duel.Phase.CLOSING) {
                event.setCancelled(true);
                return;
            }
        }

        // Damage with no entity source is allowed past this point during the fight.
        if (!(event instanceof EntityDamageByEntityEvent byEntity)) {
            return;
        }
        Player attacker = attacker(byEntity.getDamager());
        // Damage with no resolvable player behind it, or damage to oneself, is left alone.
        if (attacker == null || attacker.equals(player)) {
            return;
        }

        Duel attackerDuel = plugin.duels().duelOf(attacker.getUniqueId());
        // Ordinary combat between two players outside duels is untouched.
        if (duel == null && attackerDuel == null) {
            return;
        }
        // When the two duels differ, the first test short-circuits, so duel.phase() is reached
        // only when both are the same non-null duel.
        if (duel != attackerDuel || duel.phase() != Duel.Phase.FIGHT) {
            // Damage across duels, or outside the fight phase, is blocked.
            event.setCancelled(true);
            return;
        }
        // Friendly fire is blocked only in team duels, by comparing the sides of the two players.
        if (duel.team() && duel.sideOf(attacker.getUniqueId()) == duel.sideOf(player.getUniqueId())) {
            event.setCancelled(true); // friendly fire
        }
    }

    /** Resolves the player behind a melee, projectile or pet source. */
    private static Player attacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            // Projectiles from dispensers, mobs or no shooter resolve to null.
            return projectile.getShooter() instanceof Player player ? player : null;
        }
        if (damager instanceof Tameable tameable && tameable.isTamed()
                && tameable.getOwner() instanceof Player player) {
            return player;
        }
        return null;
    }

    /* ================================================================== */
    /*  Rules: consumables                                                 */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Duel duel = plugin.duels().duelOf(event.getPlayer().getUniqueId());
        // Rules apply only while the duel is undecided.
        if (duel == null || !duel.undecided()) {
            return;
        }
        Material material = event.getItem().getType();

        // Golden apples are checked first. Material.POTION covers drinkable potions only; thrown
        // potions are handled in onLaunch.
        if (!duel.rules().goldenApples()
                && (material == Material.GOLDEN_APPLE || material == Material.ENCHANTED_GOLDEN_APPLE)) {
            event.setCancelled(true);
            plugin.fail(event.getPlayer(), "rule-golden-apples", Map.of());
        } else if (!duel.rules().potions() && material == Material.POTION) {
            event.setCancelled(true);
            plugin.fail(event.getPlayer(), "rule-potions", Map.of());
        }
    }

    /* ================================================================== */
    /*  Rules: projectiles                                                 */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof Player player)) {
            return;
        }
        Duel duel = plugin.duels().duelOf(player.getUniqueId());
        if (duel == null) {
            return;
        }

        // Accepted pearls are recorded by projectile UUID in the duel's pearl set.
        if (projectile instanceof EnderPearl) {
            // Pearls may only be launched once the fight is actually running.
            if (!duel.rules().pearls() || duel.phase() != Duel.Phase.FIGHT) {
                event.setCancelled(true);
                plugin.fail(player, "rule-pearls", Map.of());
            } else {
                duel.pearls().add(projectile.getUniqueId());
            }
        } else if (projectile instanceof ThrownPotion && !duel.rules().potions()) {
            event.setCancelled(true);
            plugin.fail(player, "rule-potions", Map.of());
        }
    }

    /* ================================================================== */
    /*  Death                                                              */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        // Runs at LOWEST and without ignoreCancelled, so the duel manager receives every death
        // before handlers at higher priorities.
        plugin.duels().handleDeath(event);
    }

    /* ================================================================== */
    /*  Respawn                                                            */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Items held by the vault: respawn at the stored location and return everything.
        if (plugin.vault().owes(id)) {
            // A vault debt takes precedence over every other respawn case.
            var back = plugin.vault().backLocation(id);
            if (back != null) {
                event.setRespawnLocation(back);
            }
            // Deferred one tick and then run on the player's own scheduler; the online check
            // covers a player who leaves in the meantime.
            Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> {
                if (player.isOnline()) {
                    plugin.duels().returnEverything(player, false);
                }
            }), 1L);
            return;
        }

        // Nothing to do for a player still in a duel.
        if (plugin.duels().inDuel(id)) {
            // A duellist's respawn location is left unchanged here.
            return;
        }

        // A spectator of a running match is sent back to their watching spot.
        Duel match = plugin.duels().spectatedBy(id);
        if (match != null) {
            respawnWatching(event, player, match);
            return;
        }

        // Pending return: respawn at the destination and deliver anything owed.
        if (plugin.returns().has(id) || plugin.settings().returnToExit() && plugin.duels().owes(id)) {
            Location exit = plugin.duels().destination(id);
            if (exit != null && plugin.returns().has(id)) {
                event.setRespawnLocation(exit);
            }
            // After two ticks the pending return is dropped and then owed items are delivered,
            // with no online check here.
            Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> {
                plugin.returns().drop(id);
                plugin.duels().deliverOwed(player);
            }), 2L);
            return;
        }

        if (plugin.duels().owes(id)) {
            // Owed items are still delivered when no return is pending, after the same two-tick
            // delay.
            Scheduler.later(plugin,
                    () -> Scheduler.atEntity(plugin, player, () -> plugin.duels().deliverOwed(player)), 2L);
        }
    }

    /** Puts a spectator back at their watching spot in the duel's slot. */
    private void respawnWatching(PlayerRespawnEvent event, Player player, Duel duel) {
        UUID id = player.getUniqueId();
        // Negative side or index results are clamped to 0, so a spectator with no side or index
        // uses the first spot.
        int side = Math.max(0, duel.sideOf(id));
        int spot = Math.max(0, duel.indexOf(id));
        Location watch = duel.slot().spot(side, spot).toLocation();
        // When the spot has no resolvable location, the event keeps the server's respawn point.
        if (watch == null) {
            return;
        }
        event.setRespawnLocation(watch);
        plugin.duels().respawnedToWatch(id);
    }

    /* ================================================================== */
    /*  Quit, join                                                         */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // Duel quit handling runs first, before the lobby and queue are left; requests are
        // forgotten only when cancelOnQuit is set.
        plugin.duels().handleQuit(event.getPlayer());
        plugin.lobbies().leave(event.getPlayer().getUniqueId());
        plugin.queue().leave(event.getPlayer().getUniqueId(), true);
        warned.remove(event.getPlayer().getUniqueId());
        if (plugin.settings().cancelOnQuit()) {
            plugin.requests().forget(event.getPlayer().getUniqueId());
        }
    }

    /**
     * At MONITOR the event is not modified; the work is only scheduled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Retry any pending money transfer.
        Scheduler.atEntity(plugin, player, () -> plugin.escrow().retryMoney(id));

        // Items held by the vault are returned once the player is in the world.
        if (plugin.vault().owes(id)) {
            // After 20 ticks, items are returned only if the player is online and alive.
            Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> {
                if (player.isOnline() && !player.isDead()) {
                    plugin.duels().returnEverything(player, true);
                }
            }), 20L);
            // Returning here skips the arena-slot check and the owed delivery for this join.
            return;
        }

        // Pending return outside a duel: restore the player's mode and send them back.
        if (plugin.returns().has(id) && !plugin.duels().inDuel(id)) {
            // The mode is restored even for a dead player, but sendBack runs only for a living
            // one.
            Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                plugin.returns().restoreMode(player);
                if (!player.isDead()) {
                    plugin.duels().sendBack(player, null);
                }
            }), 20L);
            return;
        }

        // Joined inside an arena slot while not in a duel: move to the exit.
        Location here = player.getLocation();
        // A player who joins standing inside any arena slot while not duelling is moved to the
        // configured exit after 20 ticks.
        if (here.getWorld() != null && !plugin.duels().inDuel(id)
                && plugin.arenas().slotAt(here.getWorld().getName(), here.getBlockX(), here.getBlockY(), here.getBlockZ()) != null) {
            Location exit = plugin.settings().exit();
            if (exit != null) {
                Scheduler.later(plugin,
                        () -> Scheduler.atEntity(plugin, player, () -> Teleports.to(plugin, player, exit, null)),
                        20L);
            }
        }

        // Deliver anything still owed.
        if (plugin.duels().owes(id)) {
            // Scheduled at 40 ticks, after the 20-tick exit teleport above.
            Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> plugin.duels().deliverOwed(player)),
                    40L);
        }
    }

    /* ================================================================== */
    /*  Commands                                                           */
    /* ================================================================== */

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Only duellists and spectators are filtered.
        if (!plugin.duels().inDuel(id) && !plugin.duels().spectating(id)) {
            return;
        }
        // The leading slash is dropped, and a bare "/" gives an empty label. For example,
        // "/Foo:Bar x" becomes "foo:bar", and the namespace is then stripped to "bar".
        String label = event.getMessage().length() > 1 ? event.getMessage().substring(1) : "";
        label = label.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        if (colon >= 0) {
            label = label.substring(colon + 1);
        }

        // The player's own duel is checked before a watched one.
        Duel match = plugin.duels().duelOf(id);
        if (match == null) {
            match = plugin.duels().spectatedBy(id);
        }
        // A wager-blocked command is refused while money is staked and the duel is undecided; this
        // takes precedence over the general allow list.
        if (match != null && match.stake().hasMoney() && match.undecided()
                && plugin.settings().wagerCommandBlocked(label)) {
            event.setCancelled(true);
            plugin.fail(event.getPlayer(), "blocked-command-stake", Map.of("command", label));
            return;
        }
        // The general allow list applies to duellists and spectators alike.
        if (!plugin.settings().commandAllowed(label)) {
            event.setCancelled(true);
            plugin.fail(event.getPlayer(), "blocked-command", Map.of("command", label));
        }
    }

}
