/*
 * Reads one configuration section into a fixed set of values and hands them out through plain
 * accessors and a few helpers built on them. The only way in is read, which runs the private
 * constructor. The constructor goes through every setting in turn, gives each a default when the
 * key is missing, pulls out-of-range numbers back to their bounds, and logs a warning whenever an
 * entry is skipped or replaced. Lists, sets and maps are stored in unmodifiable form, so every
 * reader shares the same settings and cannot change them. exit is worked out again against the
 * live server on each call, while allowed, clock and shortTime need no instance.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Settings {

    /** How a region is shown in the menu: its display name and icon. */
    public record RegionLook(String name, Material icon) {}

    /** How one rule may be offered in the request dialog, and whether it is on at first. */
    public record Option(boolean offered, boolean byDefault) {}

    /** Who may share a team: the SKTeam roster, the own invite, or whatever is usable. */
    public enum MateSource { AUTO, SKTEAM, INVITE }

    /* ---- Requests ---- */
    private final int expireSeconds;
    /**
     * Set from expireSeconds times 1000L, so the product is a long: 60 becomes 60000.
     */
    private final long expireMillis;
    private final int cooldownSeconds;
    private final int maxOutgoing;
    private final boolean refuseDuplicates;
    private final boolean cancelOnQuit;
    private final boolean respectVanish;

    /* ---- Duel ---- */
    private final DuelMode mode;
    private final int countdownSeconds;
    private final int maxSeconds;
    /** The choosable round limits in seconds. */
    private final List<Integer> timeLimits;
    private final int lootSeconds;
    private final boolean lootEndWhenCollected;
    private final boolean lootLeftoverGive;
    private final boolean lootExperience;
    private final boolean freezeDuringCountdown;
    private final boolean healOnStart;
    private final boolean feedOnStart;
    private final boolean clearEffectsOnStart;
    private final boolean restoreHealth;
    private final boolean fallbackToFreeArena;
    private final boolean returnToExit;
    private final boolean whitelistCommands;
    /**
     * Command roots in lower case with no leading slash. Only one of the two lists is checked,
     * chosen by whitelistCommands.
     */
    private final List<String> allowedCommands;
    private final List<String> blockedCommands;
    /**
     * Never below 5000, because the configured seconds have a floor of 5 before they become
     * milliseconds.
     */
    private final long drawOfferMillis;

    /* ---- Arena sources ---- */
    private final int padding;
    /**
     * Kept as the raw text and parsed again on every exit() call: a world name, optionally
     * followed by x y z and then yaw and pitch, split on whitespace.
     */
    private final String exitSpec;
    private final Set<Material> protectedBlocks;
    private final int protectedBottomLayers;
    private final double moveTolerance;

    /* ---- Arena world ---- */
    private final String worldName;
    private final boolean worldCreate;
    private final int worldSpacing;
    private final int worldColumns;
    private final int worldOriginX;
    private final int worldOriginZ;

    /* ---- Cloning ---- */
    private final int cloneBlocksPerTick;
    /**
     * Lies between 1 and 45 milliseconds, held in nanoseconds. resetBudgetNanos follows the same
     * rule for resets.
     */
    private final long cloneBudgetNanos;

    /* ---- Reset ---- */
    private final long resetDelayTicks;
    private final int resetBlocksPerTick;
    private final long resetBudgetNanos;
    private final int keepSnapshotMinutes;
    private final int maxTrackedBlocks;
    private final boolean snapshotOnArea;

    /* ---- Display ---- */
    private final boolean bossBar;
    /**
     * Kept exactly as configured; nothing here checks it against a real colour.
     */
    private final String bossBarColour;
    private final boolean actionBar;
    private final boolean titles;

    /* ---- Queue ---- */
    private final boolean queueEnabled;
    private final boolean queueAnnounce;

    /* ---- Teams ---- */
    private final boolean teamsEnabled;
    private final int teamMaxSize;
    private final MateSource mateSource;
    private final int lobbySeconds;
    private final boolean spectate;

    /* ---- Wager ---- */
    private final boolean wagerEnabled;
    private final boolean wagerMoney;
    private final boolean wagerItems;
    /** The choosable money stakes in ascending order, 0 included. */
    private final List<Double> moneySteps;
    /** The largest single choosable stake; 0 = unlimited. */
    private final double maxMoney;
    private final int maxStakeItems;
    private final List<String> wagerBlockedCommands;

    /* ---- Rules / regions / look ---- */
    private final Map<String, Option> options;
    /**
     * Keys are the Arena.label form of each config key, in the order the config lists them.
     */
    private final Map<String, RegionLook> regions;
    private final boolean menuEnabled;
    private final long clickDelayMillis;
    private final String defaultKit;

    /* ---- Data ---- */
    private final int saveIntervalSeconds;
    private final int topSize;

    /* ---- Permissions ----
     * Empty node = allowed for everyone. */
    private final String permUse;
    private final String permStats;
    private final String permAdmin;
    private final String permTeam;
    private final String permWager;

    private final Sounds sounds;

    /**
     * Every read supplies a default, so a missing key never throws. Math.max and Math.min then fix
     * each number into its range, for example a negative expire-seconds becomes 0.
     */
    private Settings(ConfigurationSection c, Logger log) {
        this.expireSeconds = Math.max(0, c.getInt("requests.expire-seconds", 60));
        this.expireMillis = expireSeconds * 1000L;
        this.cooldownSeconds = Math.max(0, c.getInt("requests.cooldown-seconds", 10));
        this.maxOutgoing = Math.max(0, c.getInt("requests.max-outgoing", 3));
        this.refuseDuplicates = c.getBoolean("requests.refuse-duplicates", true);
        this.cancelOnQuit = c.getBoolean("requests.cancel-on-quit", true);
        this.respectVanish = c.getBoolean("requests.respect-vanish", true);

        // DuelMode.parse returns null for an unknown value. That value is logged and own-gear is
        // used in its place.
        DuelMode m = DuelMode.parse(c.getString("duel.mode", "own-gear"));
        if (m == null) {
            log.warning("duel.mode: '" + c.getString("duel.mode")
                    + "' is neither own-gear nor kit - own-gear is used.");
            m = DuelMode.OWN_GEAR;
        }
        this.mode = m;
        this.countdownSeconds = Math.max(0, c.getInt("duel.countdown-seconds", 5));
        this.maxSeconds = Math.max(0, c.getInt("duel.max-seconds", 300));
        // Each entry goes through String.valueOf and trim before parseInt, so both numbers and
        // quoted numbers are accepted. Non-positive values and duplicates are dropped with no
        // warning, while anything that cannot be parsed is warned about. For example [60, "90",
        // 60, -5, "x"] gives [60, 90] and one warning; 60.0 fails parseInt and is warned as well.
        List<Integer> limits = new ArrayList<>();
        for (Object o : c.getList("duel.time-limits", List.of())) {
            try {
                int s = Integer.parseInt(String.valueOf(o).trim());
                if (s > 0 && !limits.contains(s)) {
                    limits.add(s);
                }
            } catch (NumberFormatException ex) {
                log.warning("duel.time-limits: '" + o + "' is not a number of seconds - skipped.");
            }
        }
        this.timeLimits = List.copyOf(limits);
        this.lootSeconds = Math.max(0, c.getInt("duel.loot-timeout-seconds", 180));
        this.lootEndWhenCollected = c.getBoolean("duel.loot-end-when-collected", true);
        // Only "give" in any letter case turns this on; every other value means false.
        this.lootLeftoverGive = "give".equalsIgnoreCase(c.getString("duel.loot-leftover", "destroy").trim());
        this.lootExperience = c.getBoolean("duel.loot-drop-experience", true);
        this.freezeDuringCountdown = c.getBoolean("duel.freeze-during-countdown", true);
        this.healOnStart = c.getBoolean("duel.heal-on-start", true);
        this.feedOnStart = c.getBoolean("duel.feed-on-start", true);
        this.clearEffectsOnStart = c.getBoolean("duel.clear-effects-on-start", false);
        this.restoreHealth = c.getBoolean("duel.restore-health", true);
        this.fallbackToFreeArena = c.getBoolean("duel.fallback-to-free-arena", true);
        // Only "exit" in any letter case sets returnToExit; anything else leaves it false.
        this.returnToExit = "exit".equalsIgnoreCase(c.getString("duel.return-to", "previous").trim());
        this.whitelistCommands = "whitelist".equalsIgnoreCase(c.getString("duel.command-mode", "blacklist").trim());
        this.allowedCommands = commandList(c.getStringList("duel.allowed-commands"));
        this.blockedCommands = commandList(c.getStringList("duel.blocked-commands"));
        // The floor is applied before scaling: 2 becomes 5 seconds, which is 5000 ms.
        this.drawOfferMillis = Math.max(5, c.getInt("duel.draw-offer-seconds", 30)) * 1000L;

        // Clamped to the range 4 to 64, so 100 becomes 64 and 1 becomes 4.
        this.padding = Math.max(4, Math.min(64, c.getInt("arena.padding", 16)));
        this.exitSpec = c.getString("arena.exit", "");
        // Names are trimmed and upper-cased before Material.matchMaterial. Unknown names are
        // warned about and skipped, and the EnumSet absorbs duplicates.
        Set<Material> protect = EnumSet.noneOf(Material.class);
        for (String name : c.getStringList("arena.protected-blocks")) {
            Material mat = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
            if (mat == null) {
                log.warning("arena.protected-blocks: unknown block '" + name + "' - skipped.");
                continue;
            }
            protect.add(mat);
        }
        this.protectedBlocks = Collections.unmodifiableSet(protect);
        this.protectedBottomLayers = Math.max(0, Math.min(64, c.getInt("arena.protected-bottom-layers", 1)));
        // Clamped to the range 0 to 4 blocks.
        this.moveTolerance = Math.max(0, Math.min(4, c.getDouble("arena.move-tolerance", 0.5)));

        this.worldName = c.getString("arena-world.name", "skduels_arenas");
        this.worldCreate = c.getBoolean("arena-world.create", true);
        // The arena-world grid values are read as they are; ArenaWorld.configure clamps them.
        this.worldSpacing = c.getInt("arena-world.spacing", 1024);
        this.worldColumns = c.getInt("arena-world.columns", 16);
        this.worldOriginX = c.getInt("arena-world.origin-x", 0);
        this.worldOriginZ = c.getInt("arena-world.origin-z", 0);

        // Never below 1000 blocks per tick.
        this.cloneBlocksPerTick = Math.max(1000, c.getInt("clone.blocks-per-tick", 200_000));
        // Clamped to 1 to 45 before multiplying by 1,000,000: 8 gives 8,000,000 ns and 100 gives
        // 45,000,000 ns.
        this.cloneBudgetNanos = Math.max(1, Math.min(45, c.getInt("clone.budget-ms", 8))) * 1_000_000L;

        // At least one tick, so a configured 0 or a negative value becomes 1.
        this.resetDelayTicks = Math.max(1, c.getLong("reset.delay-ticks", 20L));
        this.resetBlocksPerTick = Math.max(1000, c.getInt("reset.blocks-per-tick", 200_000));
        this.resetBudgetNanos = Math.max(1, Math.min(45, c.getInt("reset.budget-ms", 5))) * 1_000_000L;
        this.keepSnapshotMinutes = Math.max(1, c.getInt("reset.keep-snapshot-minutes", 30));
        this.maxTrackedBlocks = Math.max(1000, c.getInt("reset.max-tracked-blocks", 50_000));
        this.snapshotOnArea = c.getBoolean("reset.snapshot-when-area-set", true);

        this.bossBar = c.getBoolean("display.boss-bar", true);
        this.bossBarColour = c.getString("display.boss-bar-colour", "GREEN");
        this.actionBar = c.getBoolean("display.action-bar", false);
        this.titles = c.getBoolean("display.titles", true);

        this.queueEnabled = c.getBoolean("queue.enabled", true);
        this.queueAnnounce = c.getBoolean("queue.announce", false);

        this.teamsEnabled = c.getBoolean("teams.enabled", true);
        // Team size is clamped to the range 2 to 8.
        this.teamMaxSize = Math.max(2, Math.min(8, c.getInt("teams.max-size", 4)));
        // Trimmed and lower-cased first, so aliases such as "Team" or "party" match. Anything
        // unrecognised warns and falls back to AUTO.
        String mates = c.getString("teams.mates", "auto").trim().toLowerCase(Locale.ROOT);
        this.mateSource = switch (mates) {
            case "auto" -> MateSource.AUTO;
            case "skteam", "team" -> MateSource.SKTEAM;
            case "invite", "invites", "party" -> MateSource.INVITE;
            default -> {
                log.warning("teams.mates: '" + mates + "' is not auto, skteam or invite - auto is used.");
                yield MateSource.AUTO;
            }
        };
        // The lobby time is clamped to the range 10 to 600 seconds.
        this.lobbySeconds = Math.max(10, Math.min(600, c.getInt("teams.lobby-seconds", 60)));
        this.spectate = c.getBoolean("teams.spectate", true);

        this.wagerEnabled = c.getBoolean("wager.enabled", true);
        this.wagerMoney = c.getBoolean("wager.money", true);
        this.wagerItems = c.getBoolean("wager.items", true);
        // A cap that is NaN, infinite, zero or negative is stored as 0, which means no cap.
        double cap = c.getDouble("wager.max-money", 0);
        this.maxMoney = Double.isFinite(cap) && cap > 0 ? cap : 0;
        // 0.0 always goes in first. Finite positive values at or below the cap are added without
        // duplicates, and the list is then sorted. For example, with a cap of 100, [50, "10", 500,
        // 10] gives [0.0, 10.0, 50.0]; 500 and the repeated 10 are dropped without a warning.
        List<Double> steps = new ArrayList<>();
        steps.add(0.0);
        for (Object o : c.getList("wager.money-steps", List.of())) {
            try {
                double d = Double.parseDouble(String.valueOf(o).trim());
                if (Double.isFinite(d) && d > 0 && !steps.contains(d)
                        && (maxMoney <= 0 || d <= maxMoney)) {
                    steps.add(d);
                }
            } catch (NumberFormatException ex) {
                log.warning("wager.money-steps: '" + o + "' is not an amount - skipped.");
            }
        }
        Collections.sort(steps);
        this.moneySteps = List.copyOf(steps);
        // The number of stake items is clamped to the range 1 to 27.
        this.maxStakeItems = Math.max(1, Math.min(27, c.getInt("wager.max-items", 9)));
        this.wagerBlockedCommands = commandList(c.getStringList("wager.blocked-commands"));

        // Both offer and default are true for any rule the config does not mention.
        Map<String, Option> opt = new LinkedHashMap<>();
        for (String key : Rules.KEYS) {
            opt.put(key, new Option(c.getBoolean("options." + key + ".offer", true),
                    c.getBoolean("options." + key + ".default", true)));
        }
        this.options = Collections.unmodifiableMap(opt);

        Map<String, RegionLook> reg = new LinkedHashMap<>();
        // The regions section is optional. When it is missing, the map stays empty.
        ConfigurationSection rs = c.getConfigurationSection("regions");
        if (rs != null) {
            for (String key : rs.getKeys(false)) {
                // An empty label means the key was rejected and the entry is skipped. Accepted
                // entries are stored under the label, not under the raw key.
                String label = Arena.label(key);
                if (label.isEmpty()) {
                    log.warning("regions." + key
                            + ": a region name may only use a-z, 0-9, - and _ - skipped.");
                    continue;
                }
                // The display name falls back to the raw key.
                String title = rs.getString(key + ".name", key);
                Material icon = Material.matchMaterial(
                        rs.getString(key + ".icon", "GRASS_BLOCK").toUpperCase(Locale.ROOT));
                // Unknown materials, non-items and air are all replaced by GRASS_BLOCK.
                if (icon == null || !icon.isItem() || icon.isAir()) {
                    log.warning("regions." + key + ".icon is not an item - GRASS_BLOCK is shown.");
                    icon = Material.GRASS_BLOCK;
                }
                reg.put(label, new RegionLook(title, icon));
            }
        }
        this.regions = Collections.unmodifiableMap(reg);
        this.menuEnabled = c.getBoolean("menu.enabled", true);
        this.clickDelayMillis = Math.max(0, c.getLong("menu.click-delay-ms", 300L));
        this.defaultKit = c.getString("defaults.kit", "own");
        // The save interval is at least 30 seconds; the top list size is clamped to the range 1
        // to 50.
        this.saveIntervalSeconds = Math.max(30, c.getInt("data.save-interval-seconds", 300));
        this.topSize = Math.max(1, Math.min(50, c.getInt("data.top-size", 10)));

        // use and stats default to an empty node, which lets everyone in. admin, team and wager
        // default to named nodes.
        this.permUse = c.getString("permissions.use", "");
        this.permStats = c.getString("permissions.stats", "");
        this.permAdmin = c.getString("permissions.admin", "skduels.admin");
        this.permTeam = c.getString("permissions.team", "skduels.team");
        this.permWager = c.getString("permissions.wager", "skduels.wager");

        // The section is passed on as found, which is null when there is no sounds key.
        this.sounds = Sounds.read(c.getConfigurationSection("sounds"), log);
    }

    /**
     * Skips null and blank entries, trims, lower-cases and removes one leading slash, so " /Spawn
     * " becomes "spawn". The trim comes first so that a slash after leading spaces is still
     * removed. Returns an immutable list.
     */
    private static List<String> commandList(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw) {
            if (s == null || s.isBlank()) {
                continue;
            }
            String c = s.trim().toLowerCase(Locale.ROOT);
            out.add(c.startsWith("/") ? c.substring(1) : c);
        }
        return List.copyOf(out);
    }

    /**
     * Every call reads the section again and builds a new, independent instance.
     */
    public static Settings read(ConfigurationSection c, Logger log) {
        return new Settings(c, log);
    }

    /**
     * A null or empty node allows everyone; any other node asks the player's permissions.
     */
    public static boolean allowed(Player player, String node) {
        return node == null || node.isEmpty() || player.hasPermission(node);
    }

    /** Whether a command may be used during a duel. */
    public boolean commandAllowed(String root) {
        // duel, duels and draw always pass, whichever list mode is set. root must be non-null and
        // already lower-case with no slash, or it will not match the stored lists.
        if (root.equals("duel") || root.equals("duels") || root.equals("draw")) {
            return true;
        }
        return whitelistCommands ? allowedCommands.contains(root) : !blockedCommands.contains(root);
    }

    /** The exit spot, or null when neither the configured world nor the main world exists. */
    public Location exit() {
        // The fallback is the first world in Bukkit.getWorlds(), used whenever the spec is blank
        // or names a world that is not loaded.
        World fallback = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (exitSpec == null || exitSpec.isBlank()) {
            return fallback == null ? null : fallback.getSpawnLocation();
        }
        // For example "arena 10 64 -5 90" gives world arena at (10, 64, -5) with yaw 90 and pitch
        // 0. Fewer than four parts, or any part that will not parse, gives that world's spawn
        // instead.
        String[] p = exitSpec.trim().split("\\s+");
        World w = Bukkit.getWorld(p[0]);
        if (w == null) {
            return fallback == null ? null : fallback.getSpawnLocation();
        }
        if (p.length < 4) {
            return w.getSpawnLocation();
        }
        try {
            return new Location(w,
                    Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                    p.length > 4 ? Float.parseFloat(p[4]) : 0f,
                    p.length > 5 ? Float.parseFloat(p[5]) : 0f);
        } catch (NumberFormatException ex) {
            return w.getSpawnLocation();
        }
    }

    /**
     * Returns the configured name, or otherwise the key with its first letter upper-cased
     * ("desert" becomes "Desert"). A null or empty region gives "".
     */
    public String regionName(String region) {
        if (region == null || region.isEmpty()) {
            return "";
        }
        RegionLook r = regions.get(region);
        return r != null ? r.name() : Character.toUpperCase(region.charAt(0)) + region.substring(1);
    }

    /**
     * A null region, or one with no configured look, returns the caller's fallback.
     */
    public Material regionIcon(String region, Material fallback) {
        RegionLook r = region == null ? null : regions.get(region);
        return r == null ? fallback : r.icon();
    }

    /** Seconds as a plain clock, e.g. 90 => "1:30". */
    public static String clock(int seconds) {
        // Negative input is treated as 0. 5 gives "0:05" and 3600 gives "60:00", since minutes
        // never roll over into hours.
        int s = Math.max(0, seconds);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** A round limit in words, e.g. 60 => "1m", 90 => "1m 30s" - "-" stands for no limit. */
    public static String shortTime(int seconds) {
        // Whole minutes return early: 120 gives "2m"; 45 gives "45s".
        if (seconds <= 0) {
            return "-";
        }
        if (seconds % 60 == 0) {
            return (seconds / 60) + "m";
        }
        return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    public int expireSeconds() { return expireSeconds; }

    public long expireMillis() { return expireMillis; }

    public int cooldownSeconds() { return cooldownSeconds; }

    public int maxOutgoing() { return maxOutgoing; }

    public boolean refuseDuplicates() { return refuseDuplicates; }

    public boolean cancelOnQuit() { return cancelOnQuit; }

    public boolean respectVanish() { return respectVanish; }


    public DuelMode mode() { return mode; }

    public int countdownSeconds() { return countdownSeconds; }

    public int maxSeconds() { return maxSeconds; }

    /** The choosable round limits in seconds. */
    public List<Integer> timeLimits() { return timeLimits; }

    public int lootSeconds() { return lootSeconds; }

    public boolean lootEndWhenCollected() { return lootEndWhenCollected; }

    public boolean lootLeftoverGive() { return lootLeftoverGive; }

    public boolean lootExperience() { return lootExperience; }

    public boolean freezeDuringCountdown() { return freezeDuringCountdown; }

    public boolean healOnStart() { return healOnStart; }

    public boolean feedOnStart() { return feedOnStart; }

    public boolean clearEffectsOnStart() { return clearEffectsOnStart; }

    public boolean restoreHealth() { return restoreHealth; }

    public boolean fallbackToFreeArena() { return fallbackToFreeArena; }

    public boolean returnToExit() { return returnToExit; }

    public boolean whitelistCommands() { return whitelistCommands; }

    public long drawOfferMillis() { return drawOfferMillis; }


    public int padding() { return padding; }

    public Set<Material> protectedBlocks() { return protectedBlocks; }

    public int protectedBottomLayers() { return protectedBottomLayers; }

    public double moveTolerance() { return moveTolerance; }


    public String worldName() { return worldName; }

    public boolean worldCreate() { return worldCreate; }

    public int worldSpacing() { return worldSpacing; }

    public int worldColumns() { return worldColumns; }

    public int worldOriginX() { return worldOriginX; }

    public int worldOriginZ() { return worldOriginZ; }


    public int cloneBlocksPerTick() { return cloneBlocksPerTick; }

    public long cloneBudgetNanos() { return cloneBudgetNanos; }


    public long resetDelayTicks() { return resetDelayTicks; }

    public int resetBlocksPerTick() { return resetBlocksPerTick; }

    public long resetBudgetNanos() { return resetBudgetNanos; }

    public int keepSnapshotMinutes() { return keepSnapshotMinutes; }

    public int maxTrackedBlocks() { return maxTrackedBlocks; }

    public boolean snapshotOnArea() { return snapshotOnArea; }


    public boolean bossBar() { return bossBar; }

    public String bossBarColour() { return bossBarColour; }

    public boolean actionBar() { return actionBar; }

    public boolean titles() { return titles; }


    public boolean queueEnabled() { return queueEnabled; }

    public boolean queueAnnounce() { return queueAnnounce; }


    public boolean teamsEnabled() { return teamsEnabled; }

    public int teamMaxSize() { return teamMaxSize; }

    public MateSource mateSource() { return mateSource; }

    public int lobbySeconds() { return lobbySeconds; }

    public boolean spectate() { return spectate; }


    public boolean wagerEnabled() { return wagerEnabled; }

    /**
     * Both true only when the wager master switch is also on; wagerEnabled alone ignores the two
     * sub-switches.
     */
    public boolean wagerMoney() { return wagerEnabled && wagerMoney; }

    public boolean wagerItems() { return wagerEnabled && wagerItems; }

    /**
     * Ascending order with 0.0 first, and every entry within maxMoney when a cap is set.
     */
    public List<Double> moneySteps() { return moneySteps; }

    public double maxMoney() { return maxMoney; }

    public int maxStakeItems() { return maxStakeItems; }

    /**
     * root must be in the same form commandList stores: lower case with no slash.
     */
    public boolean wagerCommandBlocked(String root) { return wagerBlockedCommands.contains(root); }


    public Map<String, Option> options() { return options; }

    /** All rules, with each option's configured default applied. */
    public Rules defaultRules() {
        // Starts from Rules.all() and applies each option's byDefault in the order of the options
        // map, reassigning r to the value each with call returns.
        Rules r = Rules.all();
        for (Map.Entry<String, Option> e : options.entrySet()) {
            r = r.with(e.getKey(), e.getValue().byDefault());
        }
        return r;
    }

    public Map<String, RegionLook> regionLooks() { return regions; }

    public boolean menuEnabled() { return menuEnabled; }

    public long clickDelayMillis() { return clickDelayMillis; }

    public String defaultKit() { return defaultKit; }


    public int saveIntervalSeconds() { return saveIntervalSeconds; }

    public int topSize() { return topSize; }


    public String permUse() { return permUse; }

    public String permStats() { return permStats; }

    public String permAdmin() { return permAdmin; }

    public String permTeam() { return permTeam; }

    public String permWager() { return permWager; }


    public Sounds sounds() { return sounds; }
}
