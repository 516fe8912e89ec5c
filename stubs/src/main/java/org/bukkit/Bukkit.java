/*
 * Stand-in for the server API (org.bukkit.Bukkit), not part of the plug-in: static access to
 * the one running server; every method hands on to the Server set with setServer.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static facade of the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** The running server. */
    public static Server getServer() {
        return server;
    }

    /** Sets the running server (the stand-in allows replacing it, e.g. between tests). */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /** The plug-in manager. */
    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** The task scheduler. */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** The services manager. */
    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    /** Every online player. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player with this id, or null. */
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    /** The online player whose name starts with this text (case-insensitive), or null. */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    /** The online player with exactly this name (case-insensitive), or null. */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /** The player with this id, online or not. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    /** The player with this name, online or not. */
    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    /** The loaded world with this name, or null. */
    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    /** Every loaded world, the main world first. */
    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    /** Creates or loads a world. */
    public static World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    /** Unloads a world; false when it cannot be (players in it, or the main world). */
    public static boolean unloadWorld(World world, boolean save) {
        return server.unloadWorld(world, save);
    }

    /** The folder the world folders live in. */
    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    /** Default block data of a block material. */
    public static BlockData createBlockData(Material material) {
        return server.createBlockData(material);
    }

    /** Parses block data such as {@code minecraft:chest[facing=north]}. */
    public static BlockData createBlockData(String data) {
        return server.createBlockData(data);
    }

    /** A new boss bar, shown to nobody yet. */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }

    /** A new inventory with a holder, size and title. */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    /** The entity with this id in any loaded world, or null. */
    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    /** The server's logger. */
    public static Logger getLogger() {
        return server.getLogger();
    }

    /** The console as a command sender. */
    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    /** Runs a command line (without the slash) as a sender; false when the command is unknown. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    /** Whether the caller runs on the server (tick) thread. */
    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    /** Sends a message to every online player and the console; returns how many players got it. */
    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
