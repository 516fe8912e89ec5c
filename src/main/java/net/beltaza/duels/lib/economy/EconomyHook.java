/*
 * Reaches the economy that another plug-in registers as the Vault economy service, through the
 * server's services manager and reflection only, so that the plug-in has no compile-time link to
 * Vault. The service is looked up again on every call, so an economy that appears or goes away
 * while the server runs is seen at once. Nothing here throws: failures come back as NaN balances or
 * as bookings that were not done.
 */
package net.beltaza.duels.lib.economy;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money through the Vault economy service, when there is one.
 */
public final class EconomyHook {

    /** The Vault API's economy interface, as registered with the services manager. */
    private static final String ECONOMY = "net.milkbowl.vault.economy.Economy";

    private final Plugin plugin;

    /**
     * @param plugin the plug-in whose server's services manager is asked
     */
    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The result of a debit or credit.
     *
     * @param done    whether the money moved
     * @param outcome what the economy answered, for logs
     */
    public record Booking(boolean done, String outcome) {
    }

    /** The economy interface and its registered provider. */
    private record Service(Class<?> type, Object provider) {
    }

    /**
     * @return whether an economy is registered right now
     */
    public boolean available() {
        return service() != null;
    }

    /**
     * @return the player's balance; NaN when there is no economy or it failed to answer
     */
    public double balance(OfflinePlayer player) {
        Service service = service();
        if (service == null) return Double.NaN;
        try {
            Object balance = service.type().getMethod("getBalance", OfflinePlayer.class)
                    .invoke(service.provider(), player);
            return balance instanceof Number number ? number.doubleValue() : Double.NaN;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return Double.NaN;
        }
    }

    /**
     * Takes money from the player's account.
     */
    public Booking debit(OfflinePlayer player, double amount) {
        return book("withdrawPlayer", player, amount);
    }

    /**
     * Puts money into the player's account.
     */
    public Booking credit(OfflinePlayer player, double amount) {
        return book("depositPlayer", player, amount);
    }

    /**
     * @return the amount with two decimals, e.g. {@code 12.50}; the currency is the caller's text
     */
    public static String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Calls a withdraw or deposit method and reads its EconomyResponse. */
    private Booking book(String method, OfflinePlayer player, double amount) {
        Service service = service();
        if (service == null) return new Booking(false, "no economy");
        try {
            Object response = service.type().getMethod(method, OfflinePlayer.class, double.class)
                    .invoke(service.provider(), player, amount);
            boolean done = (Boolean) response.getClass().getMethod("transactionSuccess").invoke(response);
            Object error = response.getClass().getField("errorMessage").get(response);
            return new Booking(done, done ? "ok" : error == null || error.toString().isEmpty()
                    ? "refused" : error.toString());
        } catch (InvocationTargetException e) {
            return new Booking(false, String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return new Booking(false, e.toString());
        }
    }

    /** @return the registered economy, or null when Vault or a provider is missing */
    private Service service() {
        try {
            Class<?> type = Class.forName(ECONOMY);
            RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(type);
            Object provider = registration == null ? null : registration.getProvider();
            return provider == null ? null : new Service(type, provider);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
