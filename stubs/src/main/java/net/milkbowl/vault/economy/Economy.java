/*
 * Stand-in for Vault's economy API (net.milkbowl.vault.economy.Economy), not part of the
 * plug-in: the service an economy plug-in registers with the server's services manager. Only
 * the members the plug-in's EconomyHook reaches by reflection are here; the stand-in economy
 * (standin.StandInEconomy) implements it.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy: balances of players' accounts. */
public interface Economy {

    /** Whether the economy is running. */
    boolean isEnabled();

    /** The economy's name. */
    String getName();

    /** The balance of the player's account. */
    double getBalance(OfflinePlayer player);

    /** Whether the player's account holds at least the amount. */
    boolean has(OfflinePlayer player, double amount);

    /** Takes the amount from the player's account; fails when it is negative or the balance is short. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** Puts the amount into the player's account; fails when it is negative. */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** The amount as text for players. */
    String format(double amount);
}
