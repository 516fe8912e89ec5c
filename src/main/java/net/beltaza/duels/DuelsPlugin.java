/*
 * Boots and tears down the duels plugin. start() reads the configuration and menu files, then
 * builds the storage-backed subsystems in dependency order. It then registers listeners and the
 * /duel and /draw commands, and schedules delayed recovery of resets, clones and owed escrow.
 * stop() undoes this, ending with the vault and then the tracked listeners. reload() ends running
 * duels and re-reads settings, kits, menu layouts, world values and arenas without rebuilding
 * storage or listeners. Other classes reach every subsystem and setting through the accessors,
 * while send, fail, word and text turn config keys into player-facing text.
 */
package net.beltaza.duels;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.duels.lib.config.ConfigFile;
import net.beltaza.duels.lib.economy.EconomyHook;
import net.beltaza.duels.lib.gui.MenuConfig;
import net.beltaza.duels.lib.gui.MenuListener;
import net.beltaza.duels.lib.gui.Menus;
import net.beltaza.duels.lib.platform.Players;
import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.storage.Storage;
import net.beltaza.duels.lib.storage.StorageFactory;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * The plugin itself. All wiring and lifecycle happen in {@code start()} and
 * {@code stop()}; everything configurable is re-read in {@code reload()}.
 */
public final class DuelsPlugin extends DuelsBase {

    /** Settings, kits and the duel menu layout - everything reload() re-reads. */
    private Settings settings;
    private Kits kits;
    private MenuConfig menuConfig;
    /** Layouts of the options, region and stake menus - re-read on reload like the duel menu. */
    private MenuConfig optionsMenuConfig;
    private MenuConfig regionMenuConfig;
    private MenuConfig stakeMenuConfig;
    /** Alphabet symbols - re-read on reload like the layouts. */
    private char arenaSymbol = 'a';
    private char kitSymbol = 'k';
    private char regionSymbol = 'r';
    /** Alphabet symbol of the stake picker. */
    private char stakeSymbol = 's';

    /** The durable subsystems - constructed in dependency order in {@link #start()}. */
    private Storage storage;
    private Vault vault;
    private ReturnPoints returns;
    private Parcels parcels;
    private EconomyHook economy;
    private Escrow escrow;
    private LobbyManager lobbies;
    private StatsStore stats;

    /** The arena machinery: the column world, the slots on it, and how they get their terrain. */
    private ArenaWorld arenaWorld;
    private ArenaManager arenas;
    private ResetService resets;
    private CloneService clones;

    private RequestManager requests;
    private QueueManager queue;
    private DuelManager duels;
    private Selection selection;
    private DuelCommand commands;

    /** Registered listeners - tracked so stop() can unregister them targeted. */
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    protected void start() {
        // Must run first: the settings supply the save interval and world values used below, and
        // storage is built from a section of the same config.
        readConfiguration();

        // One LockedStorage instance is shared by every persistent subsystem below. Each load()
        // runs right after its constructor, so data is in memory before any listener or command
        // can reach it.
        storage = new LockedStorage(StorageFactory.build(this, config().yaml().getConfigurationSection("storage")));
        vault = new Vault(this, storage);
        vault.load();
        returns = new ReturnPoints(this, storage);
        returns.load();
        parcels = new Parcels(this, storage);
        parcels.load();
        economy = new EconomyHook(this);
        escrow = new Escrow(this, storage, economy);
        escrow.load();
        stats = new StatsStore(this, storage);
        stats.load();
        // Uses the interval from the settings just read; reload() calls this again with the
        // re-read value.
        stats.startAutoSave(settings.saveIntervalSeconds());

        arenaWorld = new ArenaWorld(this);
        // configure runs before ensure() below, so a column world created at startup uses the
        // configured name, spacing, columns and origin.
        configureWorld();
        resets = new ResetService(this, storage);
        resets.load();
        clones = new CloneService(this, storage);
        arenas = new ArenaManager(this);
        arenas.load();
        // A template arena needs the column world; create it at startup rather than
        // at the first challenge.
        boolean anyTemplate = false;
        // The |= keeps the flag true once any arena is a template; with three arenas where only
        // the second is a template, anyTemplate still ends true.
        for (Arena arena : arenas.all()) anyTemplate |= arena.isTemplate();
        if (anyTemplate) arenaWorld.ensure();

        // Listeners and commands are registered only after these managers exist, so no event or
        // command arrives while these fields are still null.
        duels = new DuelManager(this);
        requests = new RequestManager(this);
        queue = new QueueManager(this);
        lobbies = new LobbyManager(this);
        selection = new Selection(this);

        listen(new DuelListener(this));
        listen(new ArenaGuard(this));
        listen(new LootGuard(this));
        listen(selection);
        listen(new MenuListener(this));

        // The expansion is attempted only when PlaceholderAPI is present; a refused registration
        // logs a warning and startup carries on.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (DuelsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skduels_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        commands = new DuelCommand(this);
        // Both commands share one DuelCommand as executor and tab completer. A name missing from
        // plugin.yml is skipped with a warning instead of aborting startup.
        for (String name : new String[]{"duel", "draw"}) {
            PluginCommand command = getCommand(name);
            if (command == null) {
                getLogger().warning("Command /" + name + " is not declared in plugin.yml.");
            } else {
                command.setExecutor(commands);
                command.setTabCompleter(commands);
            }
        }

        // Recover interrupted arena resets from the previous session, then resume pending clones.
        Scheduler.later(this, resets::recoverAll, 60L);
        Scheduler.later(this, clones::resume, 200L);

        // Retry owed escrow money and deliver what online players are still owed.
        if (escrow.count() > 0) Scheduler.later(this, () -> {
            escrow.retryMoney(null);
            Players.each(this, duels::deliverOwed);
        }, 100L);

        // Reports arena count, slot count, mode key and loot window from the freshly loaded state.
        getLogger().info("Duels ready - " + arenas.count() + " arenas, "
                + arenas.slotCount() + " places to fight, mode " + settings.mode().key()
                + ", loot window " + settings.lootSeconds() + "s.");
    }

    /**
     * Registers the listener with Bukkit and remembers it, so stop() unregisters exactly these
     * listeners and no others.
     */
    private void listen(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, this);
        listeners.add(listener);
    }

    private void configureWorld() {
        // All six world values come from the current settings, so calling this after
        // readConfiguration applies re-read values.
        arenaWorld.configure(settings.worldName(), settings.worldSpacing(), settings.worldColumns(),
                settings.worldOriginX(), settings.worldOriginZ(), settings.worldCreate());
    }

    @Override
    protected void stop() {
        // Menus close first, so no open inventory outlives the managers shut down below.
        closeOpenMenus();

        // Null checks let stop() run even when start() did not assign every field.
        if (requests != null) requests.clear();
        if (lobbies != null) lobbies.clear();

        // Duels are stopped before arenas are released, so no running duel still holds a slot when
        // releaseAll runs.
        if (queue != null) queue.clear();
        if (clones != null) clones.shutdown();
        if (duels != null) duels.stopAll();
        if (arenas != null) arenas.releaseAll();

        if (stats != null) stats.shutdown();
        // Closed last, after the other subsystems have shut down.
        if (vault != null) vault.close();

        // Unregisters only the tracked listeners, then empties the list so a later start() begins
        // without stale entries.
        for (Listener listener : listeners) HandlerList.unregisterAll(listener);
        listeners.clear();
    }

    /**
     * Ends running duels, clears requests and lobbies, and re-reads the
     * configuration, the menus, the world settings and the arenas.
     */
    public void reload() {
        // Close menus first: they were built from the config that is about to be re-read.
        closeOpenMenus();
        // Running duels end with the reason "reload" before the configuration changes under them;
        // requests and lobbies are dropped for the same reason.
        if (duels != null) duels.endAll("reload");
        if (requests != null) requests.clear();
        if (lobbies != null) lobbies.clear();

        // The main config is re-read from disk before readConfiguration parses it; storage,
        // economy and listeners are kept as they are.
        config().load(true, "kits");
        readConfiguration();
        // World values are re-applied from the new settings before arenas reload, so the arenas
        // see the updated world configuration.
        configureWorld();
        if (arenas != null) arenas.reload();
        // The new save interval is passed to startAutoSave again, because the interval set at
        // startup would otherwise stay in use.
        if (stats != null) stats.startAutoSave(settings.saveIntervalSeconds());
    }

    private void readConfiguration() {
        reloadPrefix();
        // Settings and kits are parsed from the same YAML, the kits from its "kits" section, with
        // problems logged through the plugin logger.
        settings = Settings.read(config().yaml(), getLogger());
        kits = Kits.read(config().yaml().getConfigurationSection("kits"), getLogger());
        // Each menu file is loaded and, where listed, upgraded before MenuConfig.load parses it,
        // so the parsed layout already reflects any upgrade.
        ConfigFile duelMenuFile = new ConfigFile(this, "menu-duels.yml").load(true);
        // Old shipped defaults left untouched are replaced by the current defaults;
        // edited values are never overwritten.
        upgradeIfUntouched(duelMenuFile, "menu.layout", List.of(OLD_DUEL_LAYOUT));
        // Acts only when the layout still equals OLD_LIST_LAYOUT, a different list from
        // OLD_DUEL_LAYOUT, so at most one of the two upgrades changes the file.
        upgradeOldListLayout(duelMenuFile);
        upgradeIfUntouched(duelMenuFile, "items.confirm.lore", List.of(OLD_CONFIRM_EN, OLD_CONFIRM_DE));
        menuConfig = MenuConfig.load(duelMenuFile.yaml(), "menu.layout", getLogger());
        // Symbols are read from the same file as the layout they appear in.
        arenaSymbol = symbol(duelMenuFile, "menu.arena-symbol", 'a');
        kitSymbol = symbol(duelMenuFile, "menu.kit-symbol", 'k');

        ConfigFile optionsMenuFile = new ConfigFile(this, "menu-duel-options.yml").load(true);
        upgradeIfUntouched(optionsMenuFile, "menu.layout", List.of(OLD_OPTIONS_LAYOUT));
        optionsMenuConfig = MenuConfig.load(optionsMenuFile.yaml(), "menu.layout", getLogger());

        ConfigFile regionMenuFile = new ConfigFile(this, "menu-duel-regions.yml").load(true);
        // The region and stake menus have no upgrade step; their layouts are parsed as found.
        regionMenuConfig = MenuConfig.load(regionMenuFile.yaml(), "menu.layout", getLogger());
        regionSymbol = symbol(regionMenuFile, "menu.region-symbol", 'r');

        ConfigFile stakeMenuFile = new ConfigFile(this, "menu-duel-stake.yml").load(true);
        stakeMenuConfig = MenuConfig.load(stakeMenuFile.yaml(), "menu.layout", getLogger());
        stakeSymbol = symbol(stakeMenuFile, "menu.stake-symbol", 's');
    }

    /** Old shipped default layout of menu-duels.yml. */
    private static final List<String> OLD_DUEL_LAYOUT = List.of(
            "---------", "-r--t--o-", "--x---c--");

    /** Old shipped default layout of menu-duel-options.yml. */
    private static final List<String> OLD_OPTIONS_LAYOUT = List.of(
            "---------", "-p-g-d-b-", "----<----");

    /** Old shipped confirm-button lore, in English and German. */
    private static final List<String> OLD_CONFIRM_EN = List.of(
            "&7Region  &f%region%", "&7Time    &f%time%", "&7Rules   &f%rules%",
            "&f", "&#FF2121The loser drops everything.", "&#71F521\u25b6 &fClick to challenge %player%");
    private static final List<String> OLD_CONFIRM_DE = List.of(
            "&7Region  &f%region%", "&7Zeit    &f%time%", "&7Regeln  &f%rules%",
            "&f", "&#FF2121Der Verlierer laesst alles fallen.", "&#71F521\u25b6 &fKlick, um %player% herauszufordern");

    /** Old shipped list layout of menu-duels.yml: arena row and kit row. */
    private static final List<String> OLD_LIST_LAYOUT = List.of(
            "---------", "-aaaaaaa-", "---------", "-kkkkkkk-",
            "---------", "---c-x---");

    /** Replaces the unused kit row of an unchanged old list layout with the team-size and stake buttons. */
    private void upgradeOldListLayout(ConfigFile config) {
        // Exact list equality: any edited row, or a layout with a different number of rows, leaves
        // the file as it is.
        if (!OLD_LIST_LAYOUT.equals(config.yaml().getStringList("menu.layout"))) return;
        List<String> layout = new ArrayList<>(OLD_LIST_LAYOUT);
        // Index 3 is the fourth row, the kit row of OLD_LIST_LAYOUT; the other five rows are kept
        // unchanged.
        layout.set(3, "--n---m--");
        config.yaml().set("menu.layout", layout);
        // Saved at once, so on later starts the layout no longer equals the old one and the
        // upgrade does not repeat.
        config.save();
        getLogger().info("Updated menu.layout in " + config.relativePath()
                + ": the unused kit row now holds the team-size and stake buttons of 1.2.0.");
    }

    /** Replaces the list at path with the shipped default if it still equals one of the old defaults. */
    private void upgradeIfUntouched(ConfigFile config, String path,
                                    List<List<String>> oldDefaults) {
        List<String> current = config.yaml().getStringList(path);
        // oldDefaults holds whole lists; the current value must equal one of them entirely, for
        // example the full English or German confirm lore, or nothing changes.
        if (!oldDefaults.contains(current)) return;
        // The default copy is read from the plugin jar at the same relative path as the file on
        // disk; if there is no such resource, nothing changes.
        try (InputStream in = getResource(config.relativePath())) {
            if (in == null) return;
            List<String> shipped = YamlConfiguration
                    .loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getStringList(path);
            // An empty or identical default is not written, so the file is neither saved nor
            // logged.
            if (!shipped.isEmpty() && !shipped.equals(current)) {
                config.yaml().set(path, shipped);
                config.save();
                getLogger().info("Updated " + path + " in " + config.relativePath()
                        + " to the 1.2.0 default (it was unchanged)"
                        + " - team and stake buttons are in it now.");
            }
        } catch (IOException e) {
            // A read failure is only logged, and the user's file stays as it is.
            getLogger().warning("Could not read the shipped " + config.relativePath() + ": " + e);
        }
    }

    /** First character of a menu config value, with fallback if it is missing or empty. */
    private static char symbol(ConfigFile config, String path, char fallback) {
        // Only the first character counts, so "arena" gives 'a'; a missing key yields the fallback
        // as text, and a null or empty value returns the fallback directly.
        String raw = config.yaml().getString(path, String.valueOf(fallback));
        return raw == null || raw.isEmpty() ? fallback : raw.charAt(0);
    }

    /** Closes this plugin's open menus - for reload and shutdown alike. */
    private void closeOpenMenus() {
        // Only inventories whose holder is one of the four menu types are closed; any other open
        // inventory stays open.
        Menus.closeAll(this, holder -> holder instanceof DuelMenu
                || holder instanceof OptionsMenu
                || holder instanceof RegionMenu
                || holder instanceof StakeMenu);
    }

    /** Deliver a message from the config's messages section with prefix. */
    public void send(CommandSender to, String key, Map<String, String> values) {
        // A missing or empty message sends nothing, so a message can be silenced by setting it to
        // an empty text in the config.
        String message = config().yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) return;
        // The prefix is joined to the message before placeholders are filled, then Text.chat
        // formats the whole line.
        to.sendMessage(Text.chat(Text.apply(prefix() + message, values)));
    }

    /** Error feedback: the configured message plus the configurable error sound. */
    public void fail(CommandSender to, String key, Map<String, String> values) {
        send(to, key, values);
        // Only players hear the error sound; a console sender gets just the message.
        if (to instanceof Player p) settings.sounds().play(p, "error");
    }

    /** UI words from the config's 'words:' section; returns missing keys unchanged. */
    public String word(String key) {
        // A missing word falls back to the key itself, so word("arena") returns "arena" when
        // words.arena is unset.
        return config().yaml().getString("words." + key, key);
    }

    /**
     * A config text with placeholders filled in - no prefix.
     * Missing keys yield an empty text.
     */
    public String text(String path, Map<String, String> values) {
        String template = config().yaml().getString(path, "");
        // A null template becomes an empty text instead of reaching Text.apply.
        return template == null ? "" : Text.apply(template, values);
    }

    /** The plain messages prefix, for composed server-wide system messages. */
    public String chatPrefix() {
        return prefix();
    }

    public Settings settings() {
        return settings;
    }

    public Kits kits() {
        return kits;
    }

    public MenuConfig menuConfig() {
        return menuConfig;
    }

    MenuConfig optionsMenuConfig() {
        return optionsMenuConfig;
    }

    MenuConfig regionMenuConfig() {
        return regionMenuConfig;
    }

    public char arenaSymbol() {
        return arenaSymbol;
    }

    public char kitSymbol() {
        return kitSymbol;
    }

    char regionSymbol() {
        return regionSymbol;
    }

    MenuConfig stakeMenuConfig() {
        return stakeMenuConfig;
    }

    char stakeSymbol() {
        return stakeSymbol;
    }

    public EconomyHook economy() {
        return economy;
    }

    /** Package-private: only code in this package may touch Escrow. */
    Escrow escrow() {
        return escrow;
    }

    public LobbyManager lobbies() {
        return lobbies;
    }

    public Vault vault() {
        return vault;
    }

    ReturnPoints returns() {
        return returns;
    }

    Parcels parcels() {
        return parcels;
    }

    public StatsStore stats() {
        return stats;
    }

    ArenaWorld arenaWorld() {
        return arenaWorld;
    }

    public ArenaManager arenas() {
        return arenas;
    }

    ResetService resets() {
        return resets;
    }

    CloneService clones() {
        return clones;
    }

    public RequestManager requests() {
        return requests;
    }

    public QueueManager queue() {
        return queue;
    }

    public DuelManager duels() {
        return duels;
    }

    Selection selection() {
        return selection;
    }

    DuelCommand commands() {
        return commands;
    }

    /** Stand-in players by UUID, consulted by online() when the real player is not online. */
    public static final Map<UUID, Player> STANDINS = new ConcurrentHashMap<>();

    /** The online player with this UUID, or its registered stand-in, or null. */
    public Player online(UUID uuid) {
        // The real online player always wins. STANDINS is consulted only when Bukkit finds nobody
        // and the map is non-empty, so an entry there never replaces an online player.
        Player real = Bukkit.getPlayer(uuid);
        if (real == null && !STANDINS.isEmpty()) real = STANDINS.get(uuid);
        return real;
    }

    /** A chunk ticket could not be obtained - forwarded to the ResetService. */
    void chunkTicketFailed(Throwable cause) {
        // Forwards to resets, so this relies on start() having created the ResetService.
        resets.chunkTicketFailed(cause);
    }
}
