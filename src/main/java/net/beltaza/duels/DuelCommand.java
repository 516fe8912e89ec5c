/*
 * Executor and tab completer of /duel and /draw. A table of sub-commands gives each one its usage
 * line, the permission setting it needs and whether only a player may run it. After those two
 * checks the handler calls the manager that does the work, and the managers send their own errors.
 * A first word that names no sub-command is taken as the player to challenge. joinQueue is also
 * called by the region menu. Answers to work that finishes later (snapshots, verify) reach a
 * player on his own scheduler.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.duels.lib.platform.Players;
import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The {@code /duel} and {@code /draw} commands: they only dispatch to the managers.
 */
final class DuelCommand implements CommandExecutor, TabCompleter {

    /** Which permission setting a sub-command needs. */
    private enum Need { USE, STATS, ADMIN }

    /** One sub-command: its word, its usage line, its permission and whether only a player may run it. */
    private record Sub(String word, String usage, Need need, boolean playerOnly) {}

    /** The sub-commands of /duel; the empty word is the challenge, /duel &lt;player&gt;. */
    private static final List<Sub> SUBS = List.of(
            new Sub("", "/duel <player>", Need.USE, true),
            new Sub("accept", "/duel accept [player]", Need.USE, true),
            new Sub("deny", "/duel deny [player]", Need.USE, true),
            new Sub("cancel", "/duel cancel [player]", Need.USE, true),
            new Sub("draw", "/duel draw", Need.USE, true),
            new Sub("invite", "/duel invite <player>", Need.USE, true),
            new Sub("join", "/duel join <leader>", Need.USE, true),
            new Sub("leave", "/duel leave", Need.USE, true),
            new Sub("queue", "/duel queue", Need.USE, true),
            new Sub("stats", "/duel stats [player]", Need.STATS, false),
            new Sub("top", "/duel top", Need.STATS, false),
            new Sub("reload", "/duel reload", Need.ADMIN, false),
            new Sub("wand", "/duel wand", Need.ADMIN, true),
            new Sub("arena", "/duel arena", Need.ADMIN, false));

    /** The sub-commands of /duel arena. */
    private static final List<Sub> ARENA_SUBS = List.of(
            new Sub("create", "/duel arena create <name>", Need.ADMIN, false),
            new Sub("delete", "/duel arena delete <name>", Need.ADMIN, false),
            new Sub("list", "/duel arena list", Need.ADMIN, false),
            new Sub("setspawn", "/duel arena setspawn <name>", Need.ADMIN, true),
            new Sub("teamspawn", "/duel arena teamspawn <name> <1|2>", Need.ADMIN, true),
            new Sub("clearteamspawns", "/duel arena clearteamspawns <name> <1|2>", Need.ADMIN, false),
            new Sub("area", "/duel arena area <name>", Need.ADMIN, true),
            new Sub("region", "/duel arena region <name> [region]", Need.ADMIN, false),
            new Sub("snapshot", "/duel arena snapshot <name> [ms]", Need.ADMIN, false),
            new Sub("verify", "/duel arena verify <slot>", Need.ADMIN, false),
            new Sub("clone", "/duel arena clone <name> <copies>", Need.ADMIN, false),
            new Sub("recopy", "/duel arena recopy <name>", Need.ADMIN, false),
            new Sub("stopclone", "/duel arena stopclone [name]", Need.ADMIN, false));

    private final DuelsPlugin plugin;

    /** One instance serves /duel and /draw, as executor and as tab completer. */
    DuelCommand(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs /draw, or the /duel sub-command named by the first word; always handled. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every sub-command that uses player is player-only, so ready() keeps the console from it.
        Player player = sender instanceof Player p ? p : null;
        if (command.getName().equalsIgnoreCase("draw")) {
            if (ready(sender, find(SUBS, "draw"))) plugin.duels().offerDraw(player);
            return true;
        }
        if (args.length == 0) {
            usage(sender, SUBS);
            return true;
        }
        // A first word that is no sub-command names the player to challenge.
        Sub sub = find(SUBS, args[0].toLowerCase(Locale.ROOT));
        if (sub == null) sub = find(SUBS, "");
        if (!ready(sender, sub)) return true;
        String name = args.length > 1 ? args[1] : null;
        switch (sub.word()) {
            case "" -> challenge(player, args[0]);
            case "accept" -> plugin.requests().accept(player, name);
            case "deny" -> plugin.requests().deny(player, name);
            case "cancel" -> plugin.requests().cancel(player, name);
            case "draw" -> plugin.duels().offerDraw(player);
            case "invite" -> {
                if (name == null) usage(sender, List.of(sub));
                else plugin.lobbies().invite(player, name);
            }
            case "join" -> {
                if (name == null) usage(sender, List.of(sub));
                else plugin.lobbies().join(player, name);
            }
            case "leave" -> leave(player);
            case "queue" -> {
                // With the queue off, joinQueue answers queue-off, so the menu never opens then.
                if (plugin.settings().queueEnabled() && plugin.settings().menuEnabled()) {
                    RegionMenu.open(player, plugin);
                } else {
                    // The saved choice, without regions no longer configured, as the region menu starts.
                    Set<String> saved = plugin.stats().regions(player.getUniqueId());
                    saved.retainAll(plugin.arenas().regions());
                    joinQueue(player, saved);
                }
            }
            case "stats" -> stats(sender, name, sub);
            case "top" -> top(sender);
            case "reload" -> {
                plugin.reload();
                plugin.send(sender, "reloaded", Map.of());
            }
            case "wand" -> {
                player.getInventory().addItem(plugin.selection().wand());
                plugin.send(player, "wand-given", Map.of());
            }
            case "arena" -> arena(sender, player, args);
            default -> { /* every word of SUBS is handled above */ }
        }
        return true;
    }

    /** Challenges a visible online player: through the duel menu, or at once with the menu's defaults. */
    private void challenge(Player player, String name) {
        Settings settings = plugin.settings();
        Player target = Bukkit.getPlayerExact(name);
        // A player hidden from the challenger is reported like an unknown one, as the menu does.
        if (target == null || settings.respectVanish() && !player.canSee(target)) {
            plugin.fail(player, "player-not-found", Map.of("player", name));
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.fail(player, "cannot-duel-self", Map.of());
            return;
        }
        if (settings.menuEnabled()) {
            DuelMenu.open(player, plugin, target.getUniqueId());
            return;
        }
        // The time the duel menu starts from: the default if it is listed, else the first option.
        int time = settings.timeLimits().isEmpty() || settings.timeLimits().contains(settings.maxSeconds())
                ? settings.maxSeconds() : settings.timeLimits().get(0);
        plugin.requests().submit(player, target, new DuelManager.Pick(null, null, settings.defaultKit(), time,
                settings.defaultRules()));
    }

    /** Leaves a watched duel or loot window, else a lobby, else the queue. */
    private void leave(Player player) {
        UUID uuid = player.getUniqueId();
        // Both managers tell the player themselves when they let him go.
        if (plugin.duels().leave(player) || plugin.lobbies().leave(uuid)) return;
        if (plugin.queue().queued(uuid)) {
            plugin.queue().leave(uuid, true);
            plugin.send(player, "queue-left", Map.of());
        } else {
            plugin.fail(player, "nothing-to-leave", Map.of());
        }
    }

    /**
     * Puts the player into the open queue for these regions (none means any) and tells him; with
     * queue.announce everyone else online is told too. Also called by the region menu.
     */
    void joinQueue(Player player, Set<String> regions) {
        if (!plugin.settings().queueEnabled()) {
            plugin.fail(player, "queue-off", Map.of());
            return;
        }
        UUID uuid = player.getUniqueId();
        // join refuses a player who is queued already or busy; the queue tells which.
        if (!plugin.queue().join(player, regions)) {
            if (plugin.queue().queued(uuid)) {
                plugin.fail(player, "queue-already", Map.of("regions", regionNames(plugin.queue().regionsOf(uuid))));
            } else {
                plugin.fail(player, "self-busy", Map.of());
            }
            return;
        }
        // join may have matched the player at once; then he is no longer waiting.
        if (!plugin.queue().queued(uuid)) return;
        String names = regionNames(regions);
        plugin.send(player, "queue-joined", Map.of("regions", names,
                "size", String.valueOf(plugin.queue().size())));
        if (plugin.settings().queueAnnounce()) {
            Map<String, String> values = Map.of("player", player.getName(), "regions", names);
            Players.each(plugin, other -> {
                if (!other.getUniqueId().equals(uuid)) plugin.send(other, "queue-announce", values);
            });
        }
    }

    /** The regions' display names joined by commas, or the any-region word when there are none. */
    private String regionNames(Set<String> regions) {
        if (regions.isEmpty()) return plugin.word("region-any");
        List<String> names = new ArrayList<>();
        for (String region : regions) names.add(plugin.settings().regionName(region));
        return String.join(", ", names);
    }

    /** A player's record: the sender's own, an online player's, or one found by name. */
    private void stats(CommandSender sender, String name, Sub sub) {
        UUID uuid;
        String shown;
        if (name == null) {
            // The console has no record of its own and must name a player.
            if (!(sender instanceof Player self)) {
                usage(sender, List.of(sub));
                return;
            }
            uuid = self.getUniqueId();
            shown = self.getName();
        } else {
            Player online = Bukkit.getPlayerExact(name);
            uuid = online != null ? online.getUniqueId() : plugin.stats().findByName(name);
            shown = online != null ? online.getName() : name;
        }
        if (uuid == null) {
            plugin.fail(sender, "player-not-found", Map.of("player", name));
            return;
        }
        StatsStore.Record record = plugin.stats().of(uuid, shown);
        plugin.send(sender, "stats", Map.of(
                "player", record.name(),
                "wins", String.valueOf(record.wins()),
                "losses", String.valueOf(record.losses()),
                "fights", String.valueOf(record.fights()),
                "ratio", ratio(record),
                "streak", String.valueOf(record.streak()),
                "best", String.valueOf(record.best())));
    }

    /** The leader board, data.top-size lines long. */
    private void top(CommandSender sender) {
        List<Map.Entry<UUID, StatsStore.Record>> top = plugin.stats().top(plugin.settings().topSize());
        if (top.isEmpty()) {
            plugin.send(sender, "top-empty", Map.of());
            return;
        }
        plugin.send(sender, "top-header", Map.of());
        for (int i = 0; i < top.size(); i++) {
            StatsStore.Record record = top.get(i).getValue();
            plugin.send(sender, "top-line", Map.of(
                    "rank", String.valueOf(i + 1),
                    "player", record.name(),
                    "wins", String.valueOf(record.wins()),
                    "losses", String.valueOf(record.losses()),
                    "ratio", ratio(record)));
        }
    }

    /** The ratio as the placeholder expansion writes it: '-' without fights, else two decimals. */
    private static String ratio(StatsStore.Record record) {
        return record.fights() == 0 ? "-" : String.format(Locale.ROOT, "%.2f", record.ratio());
    }

    /** /duel arena: defines, lists, snapshots, verifies and copies arenas. */
    private void arena(CommandSender sender, Player player, String[] args) {
        Sub sub = args.length > 1 ? find(ARENA_SUBS, args[1].toLowerCase(Locale.ROOT)) : null;
        if (sub == null) {
            usage(sender, ARENA_SUBS);
            return;
        }
        if (!ready(sender, sub)) return;
        ArenaManager arenas = plugin.arenas();
        String name = args.length > 2 ? args[2] : null;
        // The sub-commands that take no arena, or an optional one.
        switch (sub.word()) {
            case "list" -> {
                list(sender);
                return;
            }
            case "stopclone" -> {
                // The queue holds arena names lower-cased; no name stops every copy.
                String arena = name == null ? null : name.toLowerCase(Locale.ROOT);
                plugin.clones().stop(arena);
                plugin.send(sender, "clone-stopped", Map.of("arena", arena == null ? plugin.word("arena-any") : arena));
                return;
            }
            default -> { /* the rest need a name */ }
        }
        if (name == null) {
            usage(sender, List.of(sub));
            return;
        }
        if (sub.word().equals("create")) {
            if (!ArenaManager.validName(name)) {
                plugin.fail(sender, "arena-invalid-name", Map.of("arena", name));
            } else if (arenas.get(name) != null) {
                plugin.fail(sender, "arena-exists", Map.of("arena", name.toLowerCase(Locale.ROOT)));
            } else {
                // getOrCreate neither rebuilds nor saves; changed does both.
                Arena arena = arenas.getOrCreate(name);
                arenas.changed();
                plugin.send(sender, "arena-created", Map.of("arena", arena.name()));
            }
            return;
        }
        if (sub.word().equals("verify")) {
            Slot slot = arenas.slot(name);
            if (slot == null) {
                plugin.fail(sender, "arena-unknown", Map.of("arena", name));
                return;
            }
            // A negative count of differing blocks means no world, no snapshot, or a failed walk.
            plugin.resets().verify(slot, (blocks, differ) -> reply(sender, differ < 0,
                    differ < 0 ? "verify-failed" : "verify-result", Map.of("slot", slot.id(),
                            "blocks", String.valueOf(blocks), "differ", String.valueOf(differ))));
            return;
        }
        Arena arena = arenas.get(name);
        if (arena == null) {
            plugin.fail(sender, "arena-unknown", Map.of("arena", name));
            return;
        }
        String extra = args.length > 3 ? args[3] : null;
        Map<String, String> named = Map.of("arena", arena.name());
        switch (sub.word()) {
            case "delete" -> {
                // Refused while a duel, a capture or a re-copy holds the arena or one of its copies.
                boolean busy = arenas.isBusy(arena.name());
                for (Slot slot : arenas.slots()) busy |= slot.arena() == arena && arenas.isBusy(slot.id());
                if (busy) {
                    plugin.fail(sender, "arena-busy", named);
                    return;
                }
                plugin.clones().stop(arena.name());
                arenas.remove(arena);
                plugin.resets().deleteFiles(arena.name());
                plugin.resets().forget(arena.name());
                plugin.send(sender, "arena-deleted", named);
            }
            case "setspawn" -> {
                int spawn = arena.setNext(player.getLocation());
                arenas.changed();
                plugin.send(sender, "arena-spawn-set", Map.of("arena", arena.name(), "spawn", String.valueOf(spawn)));
                if (arena.spawnOutsideArea()) plugin.send(sender, "arena-spawn-outside", named);
            }
            case "teamspawn", "clearteamspawns" -> {
                if (!"1".equals(extra) && !"2".equals(extra)) {
                    usage(sender, List.of(sub));
                    return;
                }
                int team = Integer.parseInt(extra);
                if (sub.word().equals("teamspawn")) {
                    arena.addTeamSpawn(team, Arena.Spot.of(player.getLocation()));
                    arenas.changed();
                    plugin.send(sender, "arena-team-spawn-added", Map.of("arena", arena.name(), "team", extra,
                            "count", String.valueOf(arena.extraSpawns(team).size())));
                } else {
                    arena.clearTeamSpawns(team);
                    arenas.changed();
                    plugin.send(sender, "arena-team-spawns-cleared", Map.of("arena", arena.name(), "team", extra));
                }
            }
            case "area" -> {
                Cuboid box = plugin.selection().get(player);
                if (box == null) {
                    plugin.fail(sender, "selection-missing", Map.of());
                    return;
                }
                arena.area(box);
                arenas.changed();
                plugin.send(sender, "arena-area-set", Map.of("arena", arena.name(), "size", box.size()));
                if (arena.spawnOutsideArea()) plugin.send(sender, "arena-spawn-outside", named);
                if (plugin.settings().snapshotOnArea()) snapshot(sender, arena, 0);
            }
            case "region" -> {
                // No region, or one that is no usable label, clears it.
                arena.region(extra);
                arenas.changed();
                plugin.send(sender, "arena-region-set", Map.of("arena", arena.name(),
                        "region", arena.region().isEmpty() ? plugin.word("region-any") : arena.region()));
            }
            case "snapshot" -> {
                int millis = extra == null ? 0 : number(extra);
                if (millis < 0) {
                    usage(sender, List.of(sub));
                    return;
                }
                snapshot(sender, arena, millis);
            }
            case "clone" -> {
                int total = extra == null ? -1 : number(extra);
                if (total < 0) {
                    usage(sender, List.of(sub));
                    return;
                }
                String problem = plugin.clones().request(arena, total, sender);
                if (problem == null) {
                    plugin.send(sender, "clone-queued", Map.of("arena", arena.name(), "total", String.valueOf(total)));
                } else {
                    problem(sender, problem);
                }
            }
            case "recopy" -> {
                String problem = plugin.clones().refresh(arena, sender);
                if (problem == null) {
                    plugin.send(sender, "clone-queued", Map.of("arena", arena.name(),
                            "total", String.valueOf(arena.copies().size())));
                } else {
                    problem(sender, problem);
                }
            }
            default -> { /* every word of ARENA_SUBS is handled above */ }
        }
    }

    /** Every arena with its region, its state as the duel menu shows it, and its copies; then the copy queue. */
    private void list(CommandSender sender) {
        List<Arena> all = plugin.arenas().all();
        if (all.isEmpty()) plugin.send(sender, "arena-list-empty", Map.of());
        for (Arena arena : all) {
            int slots = 0;
            int free = 0;
            for (Slot slot : plugin.arenas().slots()) {
                if (slot.arena() != arena) continue;
                slots++;
                if (plugin.arenas().free(slot)) free++;
            }
            String state = slots == 0 ? plugin.word("arena-incomplete")
                    : free == 0 ? plugin.word("arena-busy")
                    : free + "/" + slots + " " + plugin.word("arena-free");
            plugin.send(sender, "arena-list-line", Map.of("arena", arena.name(),
                    "region", arena.region().isEmpty() ? plugin.word("region-any") : arena.region(),
                    "state", state, "copies", String.valueOf(arena.copies().size())));
        }
        String status = plugin.clones().status();
        if (!status.isEmpty()) plugin.send(sender, "clone-status", Map.of("status", status));
    }

    /** Captures the arena's snapshot and reports when it is written. */
    private void snapshot(CommandSender sender, Arena arena, int millis) {
        String name = arena.name();
        plugin.send(sender, "snapshot-started", Map.of("arena", name));
        plugin.resets().capture(arena, millis, error -> reply(sender, error != null,
                error == null ? "snapshot-done" : "snapshot-failed",
                Map.of("arena", name, "reason", error == null ? "" : error)));
    }

    /** Sends a clone-* key from CloneService, its ":value" suffix as %value%. */
    private void problem(CommandSender sender, String problem) {
        int colon = problem.indexOf(':');
        plugin.fail(sender, colon < 0 ? problem : problem.substring(0, colon),
                Map.of("value", colon < 0 ? "" : problem.substring(colon + 1)));
    }

    /** An answer from a callback: to a player on his own scheduler, to anyone else at once. */
    private void reply(CommandSender to, boolean failed, String key, Map<String, String> values) {
        Runnable send = () -> {
            if (failed) plugin.fail(to, key, values);
            else plugin.send(to, key, values);
        };
        if (to instanceof Player player) Scheduler.atEntity(plugin, player, send);
        else send.run();
    }

    /** A whole number of at least 0, or -1. */
    private static int number(String text) {
        try {
            return Math.max(-1, Integer.parseInt(text));
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    /**
     * Whether the sender may run the sub-command; if not, he is told why: the console that it is
     * for players, a player which permission he lacks.
     */
    private boolean ready(CommandSender sender, Sub sub) {
        if (!(sender instanceof Player player)) {
            if (sub.playerOnly()) plugin.send(sender, "players-only", Map.of());
            return !sub.playerOnly();
        }
        String node = node(sub.need());
        if (Settings.allowed(player, node)) return true;
        plugin.fail(player, "no-permission", Map.of("permission", node));
        return false;
    }

    /** Whether the sender may run the sub-command, without telling him anything. */
    private boolean may(CommandSender sender, Sub sub) {
        return sender instanceof Player player ? Settings.allowed(player, node(sub.need())) : !sub.playerOnly();
    }

    /** The permission node that the settings give for this need; empty means everyone. */
    private String node(Need need) {
        Settings settings = plugin.settings();
        return switch (need) {
            case USE -> settings.permUse();
            case STATS -> settings.permStats();
            case ADMIN -> settings.permAdmin();
        };
    }

    /** One usage line per sub-command of the list that the sender may run. */
    private void usage(CommandSender sender, List<Sub> subs) {
        for (Sub sub : subs) {
            if (may(sender, sub)) plugin.send(sender, "usage", Map.of("usage", sub.usage()));
        }
    }

    /** The sub-command with this word, or null. */
    private static Sub find(List<Sub> subs, String word) {
        for (Sub sub : subs) {
            if (sub.word().equals(word)) return sub;
        }
        return null;
    }

    /** Offers what the sender may type next, filtered by what he has typed of the last word. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("draw") || args.length == 0) return List.of();
        // Player-only sub-commands are offered to players alone, so player is set where it is used.
        Player player = sender instanceof Player p ? p : null;
        String first = args[0].toLowerCase(Locale.ROOT);
        Sub sub = find(SUBS, first);
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            for (Sub each : SUBS) {
                if (!each.word().isEmpty() && may(sender, each)) options.add(each.word());
            }
            if (may(sender, find(SUBS, ""))) options.addAll(names(sender));
        } else if (sub != null && may(sender, sub)) {
            if (args.length == 2) {
                switch (first) {
                    case "accept", "deny" -> options.addAll(plugin.requests().incomingNames(player.getUniqueId()));
                    case "cancel" -> options.addAll(plugin.requests().outgoingNames(player.getUniqueId()));
                    case "join" -> options.addAll(plugin.lobbies().invitesFor(player.getUniqueId()));
                    case "invite", "stats" -> options.addAll(names(sender));
                    case "arena" -> {
                        for (Sub each : ARENA_SUBS) {
                            if (may(sender, each)) options.add(each.word());
                        }
                    }
                    default -> { /* no argument to complete */ }
                }
            } else if (first.equals("arena")) {
                Sub arenaSub = find(ARENA_SUBS, args[1].toLowerCase(Locale.ROOT));
                if (arenaSub != null && may(sender, arenaSub)) {
                    String word = arenaSub.word();
                    if (args.length == 3 && word.equals("verify")) {
                        for (Slot slot : plugin.arenas().slots()) options.add(slot.id());
                    } else if (args.length == 3 && !word.equals("create") && !word.equals("list")) {
                        for (Arena arena : plugin.arenas().all()) options.add(arena.name());
                    } else if (args.length == 4 && (word.equals("teamspawn") || word.equals("clearteamspawns"))) {
                        options.addAll(List.of("1", "2"));
                    }
                }
            }
        }
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    /** Names of the online players the sender can see (all of them unless requests.respect-vanish). */
    private List<String> names(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!(sender instanceof Player viewer) || !plugin.settings().respectVanish() || viewer.canSee(other)) {
                names.add(other.getName());
            }
        }
        return names;
    }
}
