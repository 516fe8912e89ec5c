/*
 * Part of the stand-in server, not of the plug-in: stands in for Vault together with an economy
 * plug-in behind it. A plug-in named "Vault" that, while enabled, registers an in-memory economy
 * as the Vault Economy service (net.milkbowl.vault.economy.Economy). Accounts are keyed by
 * player id and start at 0; the console shows and sets them with "money".
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in economy plug-in. */
public final class StandInEconomy extends JavaPlugin {

    /** The plug-in's name, as a server with Vault has it. */
    public static final String NAME = "Vault";

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final Bank bank = new Bank();

    /** Registers the economy service. */
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
    }

    /** The balance of an account. */
    public double balance(UUID id) {
        return balances.getOrDefault(id, 0.0);
    }

    /** Sets the balance of an account. */
    public void setBalance(UUID id, double amount) {
        balances.put(id, amount);
    }

    /** The economy service. */
    private final class Bank implements Economy {
        @Override
        public boolean isEnabled() {
            return StandInEconomy.this.isEnabled();
        }

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balance(player.getUniqueId());
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return balance(player.getUniqueId()) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            synchronized (balances) {
                double now = balance(player.getUniqueId());
                if (amount < 0) {
                    return new EconomyResponse(amount, now, ResponseType.FAILURE, "Cannot withdraw negative funds");
                }
                if (now < amount) {
                    return new EconomyResponse(amount, now, ResponseType.FAILURE, "Insufficient funds");
                }
                setBalance(player.getUniqueId(), now - amount);
                return new EconomyResponse(amount, now - amount, ResponseType.SUCCESS, null);
            }
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            synchronized (balances) {
                double now = balance(player.getUniqueId());
                if (amount < 0) {
                    return new EconomyResponse(amount, now, ResponseType.FAILURE, "Cannot deposit negative funds");
                }
                setBalance(player.getUniqueId(), now + amount);
                return new EconomyResponse(amount, now + amount, ResponseType.SUCCESS, null);
            }
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "$%.2f", amount);
        }
    }
}
