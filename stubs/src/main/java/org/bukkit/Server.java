/*
 * Stand-in for the server API (org.bukkit.Server), not part of the plug-in: the server as the
 * plug-in reaches it. Implemented by standin.StandInServer.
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

/** The running server. */
public interface Server {

    /** The plug-in manager. */
    PluginManager getPluginManager();

    /** The task scheduler. */
    BukkitScheduler getScheduler();

    /** The services manager. */
    ServicesManager getServicesManager();

    /** Every online player. */
    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The online player whose name starts with this text (case-insensitive), or null. */
    Player getPlayer(String name);

    /** The online player with exactly this name (case-insensitive), or null. */
    Player getPlayerExact(String name);

    /** The player with this id, online or not. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** The player with this name, online or not. */
    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    /** The loaded world with this name, or null. */
    World getWorld(String name);

    /** Every loaded world, the main world first. */
    List<World> getWorlds();

    /** Creates or loads a world. */
    World createWorld(WorldCreator creator);

    /** Unloads a world; false when it cannot be (players in it, or the main world). */
    boolean unloadWorld(World world, boolean save);

    /** The folder the world folders live in. */
    File getWorldContainer();

    /** Default block data of a block material. */
    BlockData createBlockData(Material material);

    /** Parses block data such as {@code minecraft:chest[facing=north]}. */
    BlockData createBlockData(String data);

    /** A new boss bar, shown to nobody yet. */
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    /** A new inventory with a holder, size and title. */
    Inventory createInventory(InventoryHolder owner, int size, String title);

    /** The entity with this id in any loaded world, or null. */
    Entity getEntity(UUID id);

    /** The server's logger. */
    Logger getLogger();

    /** The console as a command sender. */
    ConsoleCommandSender getConsoleSender();

    /** Runs a command line (without the slash) as a sender; false when the command is unknown. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Whether the caller runs on the server (tick) thread. */
    boolean isPrimaryThread();

    /** Sends a message to every online player and the console; returns how many players got it. */
    int broadcastMessage(String message);
}
