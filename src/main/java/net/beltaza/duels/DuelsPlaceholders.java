/*
 * Answers PlaceholderAPI requests for %skduels_<what>% with duel statistics, queue and request
 * figures. Server-wide figures are answered without a player; every other key loads the player's
 * stats record first and then takes its answer from the stats, the queue, running duels or pending
 * requests.
 */
package net.beltaza.duels;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * {@code %skduels_<what>%}
 * <pre>
 * wins            losses           fights          ratio             streak
 * best_streak     queued           in_duel         opponent          seconds
 * arenas          arenas_free      slots           slots_free        running
 * queue_size      incoming         cooldown        challenger        outgoing
 * </pre>
 */
final class DuelsPlaceholders extends PlaceholderExpansion {

    private final DuelsPlugin plugin;

    private DuelsPlaceholders(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(DuelsPlugin plugin) {
        // Returns PlaceholderAPI's result, false when the expansion could not be registered.
        return new DuelsPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() { return "skduels"; }

    @Override public String getAuthor() { return "Example Studio"; }

    @Override public String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {

        // Server-wide figures first - they do not need a player.
        switch (params.toLowerCase(Locale.ROOT)) {
            case "arenas"      -> { return String.valueOf(plugin.arenas().count()); }
            case "arenas_free" -> { return String.valueOf(plugin.arenas().freeCount()); }
            case "running"     -> { return String.valueOf(plugin.duels().running()); }
            case "slots"       -> { return String.valueOf(plugin.arenas().slotCount()); }
            case "slots_free"  -> { return String.valueOf(plugin.arenas().freeCount()); }
            case "queue_size"  -> { return String.valueOf(plugin.queue().size()); }
            default -> { /* player dependent - handled below */ }
        }

        // Player keys without a player give an empty string, not null, so the placeholder is still
        // replaced.
        if (offline == null) return "";

        UUID playerId = offline.getUniqueId();
        String playerName = offline.getName() == null ? "?" : offline.getName();
        // The record is fetched for every player key, including the ones that do not use it.
        StatsStore.Record record = plugin.stats().of(playerId, playerName);
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "wins"        -> String.valueOf(record.wins());
            case "losses"      -> String.valueOf(record.losses());
            case "fights"      -> String.valueOf(record.fights());
            // With no fights the ratio shows '-'; otherwise it has two decimals and a dot, so 1.5
            // becomes '1.50'.
            case "ratio"       -> record.fights() == 0 ? "-"
                    : String.format(Locale.ROOT, "%.2f", record.ratio());
            case "streak"      -> String.valueOf(record.streak());
            case "best_streak" -> String.valueOf(record.best());
            case "queued"      -> String.valueOf(plugin.queue().queued(playerId));
            case "in_duel"     -> String.valueOf(plugin.duels().inDuel(playerId));
            case "opponent"    -> plugin.duels().opponentOf(playerId);
            case "seconds"     -> String.valueOf(plugin.duels().secondsFought(playerId));

            // Pending requests and the request cooldown.
            case "incoming"    -> String.valueOf(plugin.requests().incomingCount(playerId));
            case "outgoing"    -> String.valueOf(plugin.requests().outgoingCount(playerId));
            case "challenger"  -> {
                DuelRequest newest = plugin.requests().newestIncoming(playerId);
                yield newest == null ? "" : newest.fromName();
            }
            // The cooldown needs an online Player; an offline one always reads '0'.
            case "cooldown"    -> offline instanceof Player player
                    ? String.valueOf(plugin.requests().cooldownRemaining(player)) : "0";
            // Unknown keys return null, which PlaceholderAPI treats as an unhandled placeholder.
            default            -> null;
        };
    }
}
