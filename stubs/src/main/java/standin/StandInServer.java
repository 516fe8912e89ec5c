/*
 * Part of the stand-in server, not of the plug-in: the server (org.bukkit.Server). Holds the
 * folder, worlds, online players, plug-ins, event bus, scheduler and services, and exposes what
 * the console and tests drive: join/quit of players, ticks, worlds, shutdown. Creating one sets
 * it as Bukkit's server and creates the main world "world" (flat ground, grass top at y=64, with
 * what was saved in its folder); shutdown saves every world into its folder.
 */
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The stand-in server. */
public final class StandInServer implements Server {

    /** A log handler printing each record as "<prefix><message>" (and its stack trace) through Output.print. */
    public static final class Lines extends Handler {
        private final String prefix;
        private final SimpleFormatter formatter = new SimpleFormatter();

        /** A handler with a prefix such as "[Duels] ". */
        public Lines(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            StringBuilder text = new StringBuilder(prefix).append(formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                text.append(System.lineSeparator()).append(trace.toString().stripTrailing());
            }
            Output.print(text.toString());
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }

    /** The server's own terrain: bedrock, stone, dirt and a grass top at y=64. */
    public static final class FlatTerrain extends ChunkGenerator {
        @Override
        public boolean shouldGenerateNoise() {
            return true;
        }

        @Override
        public boolean shouldGenerateSurface() {
            return true;
        }

        @Override
        public boolean shouldGenerateBedrock() {
            return true;
        }
    }

    /** The console as a command sender: an operator whose messages go to Output.console. */
    private static final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n", -1)) {
                Output.console(line);
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean op) {
            throw new UnsupportedOperationException("Cannot change the operator status of the console");
        }
    }

    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final EventBus events;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInServicesManager services = new StandInServicesManager();
    private final Console console = new Console();
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> lastSessions = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private volatile long tick;
    private volatile Thread mainThread = Thread.currentThread();

    /** A server in a folder (created if missing); becomes Bukkit's server and creates "world". */
    public StandInServer(File folder) {
        this.folder = folder;
        folder.mkdirs();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Lines("[Server] "));
        events = new EventBus(logger);
        EventBus.use(events);
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world").generator(new FlatTerrain()));
    }

    // ------------------------------------------------------------------ for the console and tests

    /** The server folder (world folders and plugins/ live in it). */
    public File folder() {
        return folder;
    }

    /** Makes the calling thread the server's main thread (the console's, until the next tick). */
    void claimMainThread() {
        mainThread = Thread.currentThread();
    }

    /** The event bus. */
    public EventBus events() {
        return events;
    }

    /** The number of ticks run so far. */
    public long currentTick() {
        return tick;
    }

    /** Runs one tick on the calling thread: the sync tasks due, then the entities of every world. */
    public void tick() {
        mainThread = Thread.currentThread();
        tick++;
        scheduler.runDue(tick);
        worlds.forEach(StandInWorld::tick);
    }

    /** Runs a number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** The loaded worlds, the main world first. */
    public List<StandInWorld> worlds() {
        return List.copyOf(worlds);
    }

    /** The online players in the order they joined. */
    public List<StandInPlayer> players() {
        return List.copyOf(online);
    }

    /** The online player with this name (case-insensitive), or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Brings a player online in a new session: with the data of the last session (where it left
     * off, if that world is loaded) or new at the main world's spawn. Fires no event; the console
     * fires PlayerJoinEvent.
     */
    public StandInPlayer join(String name) {
        if (player(name) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        UUID id = offlineId(name);
        StandInPlayer last = lastSessions.get(id);
        World world = last == null ? null : getWorld(last.getWorld().getName());
        Location left = last == null ? null : last.getLocation();
        Location at = world != null ? new Location(world, left.getX(), left.getY(), left.getZ(), left.getYaw(), left.getPitch())
                : worlds.get(0).getSpawnLocation();
        StandInPlayer player = new StandInPlayer(this, name, id, at);
        if (last != null) {
            player.restore(last);
        }
        online.add(player);
        return player;
    }

    /**
     * Ends a player's session (after the console's PlayerQuitEvent): closes the open inventory,
     * goes offline and keeps a copy of the player's data for the next join, as a real server
     * saves it then (later changes to the offline player object are lost).
     */
    public void quit(StandInPlayer player) {
        player.closeInventory();
        online.remove(player);
        player.quit();
        StandInPlayer saved = new StandInPlayer(this, player.getName(), player.getUniqueId(), player.getLocation());
        saved.restore(player);
        saved.quit();
        lastSessions.put(player.getUniqueId(), saved);
    }

    /** Disables every plug-in, stops the async pool and saves every world. */
    public void shutdown() {
        plugins.disablePlugins();
        try {
            scheduler.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        worlds.forEach(StandInWorld::save);
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    String permissionDefault(String permission) {
        return plugins.permissionDefault(permission);
    }

    /** The completions for a command line (without the slash); empty for an unknown command. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = plugins.command(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ------------------------------------------------------------------ Server

    @Override
    public StandInPluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (StandInPlayer player : online) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        StandInPlayer last = lastSessions.get(id);
        return new StandInOfflinePlayer(this, id, last == null ? null : last.getName());
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (StandInPlayer last : lastSessions.values()) {
            if (last.getName().equalsIgnoreCase(name)) {
                return new StandInOfflinePlayer(this, last.getUniqueId(), last.getName());
            }
        }
        return new StandInOfflinePlayer(this, offlineId(name), name);
    }

    @Override
    public World getWorld(String name) {
        for (StandInWorld world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /**
     * Returns the loaded world of that name, or creates it (and its folder) with the creator's
     * generator and reads back what was saved in its folder, if anything.
     */
    @Override
    public synchronized World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        if (loaded != null) {
            return loaded;
        }
        StandInWorld world = new StandInWorld(this, creator.name(), creator.generator(), creator.environment());
        world.load();
        new File(folder, creator.name()).mkdirs();
        worlds.add(world);
        return world;
    }

    /** Unloads a world, saving it first if asked, unless it is the main world or a player is in it. */
    @Override
    public synchronized boolean unloadWorld(World world, boolean save) {
        if (!(world instanceof StandInWorld w) || worlds.indexOf(w) <= 0) {
            return false;
        }
        for (StandInPlayer player : online) {
            if (player.getWorld() == w) {
                return false;
            }
        }
        if (save) {
            w.save();
        }
        worlds.remove(w);
        return true;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material, Map.of());
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandInBossBar(title, color, style);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Entity getEntity(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        for (StandInWorld world : worlds) {
            for (Entity entity : world.entities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a plug-in command (name or alias, case-insensitive). An unknown command is told to the
     * sender (false); an exception from the command is logged and the sender told of an error.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = parts.length == 0 ? null : plugins.command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public int broadcastMessage(String message) {
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    /**
     * Not in the real API: a player's health reached 0. PlayerDeathEvent with the inventory as
     * drops; unless the event keeps them the inventory is cleared (and unless it keeps the level,
     * the level is reset); the drops are dropped where the player died, and the death message
     * goes to everyone.
     */
    public void die(StandInPlayer player, Entity killer) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) {
                drops.add(item.clone());
            }
        }
        String message = player.getName() + (killer == null ? " died" : " was slain by " + killer.getName());
        PlayerDeathEvent event = events().call(
                new PlayerDeathEvent(player, drops, Math.min(player.getLevel() * 7, 100), message));
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
        }
        if (!event.getKeepLevel()) {
            player.setLevel(event.getNewLevel());
            player.setExp(0);
        }
        player.closeInventory();
        Location at = player.getLocation();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.getType().isAir()) {
                at.getWorld().dropItemNaturally(at, drop);
            }
        }
        if (event.getDeathMessage() != null) {
            broadcastMessage(event.getDeathMessage());
        }
    }
}
