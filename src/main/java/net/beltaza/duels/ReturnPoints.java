/*
 * Keeps each duelist's starting place, and optionally their game mode, in the "return" namespace
 * of Storage. Three in-memory maps keyed by player UUID mirror it: points holds the place, modes
 * the noted game mode and rows the exact row last written. load rebuilds all three from disk, keep
 * writes a fresh row, keepMode and restoreMode add and remove its mode field, and drop forgets it.
 * keep and keepMode write and flush before touching memory. restoreMode must run before drop,
 * because drop leaves everything in place while a mode is noted.
 */
package net.beltaza.duels;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.beltaza.duels.lib.storage.Storage;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Where each duelist stood when their duel began, kept on disk so players
 * still in an arena when the server goes down are sent back when they next join.
 */
public final class ReturnPoints {

    private static final String NS = "return";

    private final DuelsPlugin plugin;
    private final Storage storage;
    private final Map<UUID, Arena.Spot> points = new ConcurrentHashMap<>();
    private final Map<UUID, GameMode> modes = new ConcurrentHashMap<>();
    /** The whole row as it is on disk, kept so noting a mode can rewrite it
     *  without losing the place. */
    private final Map<UUID, Map<String, String>> rows = new ConcurrentHashMap<>();

    public ReturnPoints(DuelsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Read the points a previous run left behind. */
    public void load() {
        // Clearing first makes a repeated load reflect only what is on disk now.
        points.clear();
        modes.clear();
        rows.clear();
        for (Map.Entry<String, Map<String, String>> e : storage.readAll(NS).entrySet()) {
            try {
                UUID uuid = UUID.fromString(e.getKey());
                Map<String, String> row = e.getValue();
                // A row without a world cannot make a place, so it is skipped and neither its mode
                // nor its row is kept.
                if (row.get("world") == null) continue;
                // Missing or unreadable coordinates become 0 through number(), so a row holding
                // only a world still loads, placed at 0, 0, 0 facing yaw 0 and pitch 0.
                points.put(uuid, new Arena.Spot(
                        row.get("world"),
                        number(row.get("x")), number(row.get("y")), number(row.get("z")),
                        (float) number(row.get("yaw")), (float) number(row.get("pitch"))));
                rows.put(uuid, new LinkedHashMap<>(row));
                // An unknown or blank mode name yields null and is simply not noted.
                GameMode mode = mode(row.get("mode"));
                if (mode != null) modes.put(uuid, mode);
            } catch (IllegalArgumentException ignored) {
                // Skip rows whose key is not a UUID.
            }
        }
        if (!points.isEmpty()) {
            plugin.getLogger().info(points.size()
                    + " player(s) were in an arena when the server last went down -"
                    + " they are sent back when they next join.");
        }
    }

    /** Remember where this player stands and keep it across restarts. */
    public boolean keep(Player player) {
        // The new row replaces any earlier row for this player whole, so an older mode note is
        // dropped on disk and, further down, in modes.
        Arena.Spot spot = Arena.Spot.of(player.getLocation());
        Map<String, String> row = new LinkedHashMap<>();
        row.put("name", player.getName());
        row.put("world", spot.world());
        row.put("x", String.valueOf(spot.x()));
        row.put("y", String.valueOf(spot.y()));
        row.put("z", String.valueOf(spot.z()));
        row.put("yaw", String.valueOf(spot.yaw()));
        row.put("pitch", String.valueOf(spot.pitch()));
        row.put("at", String.valueOf(System.currentTimeMillis()));
        // The maps change only after the write and flush succeed, so a failed write leaves memory
        // as it was and the false return tells the caller the point was not kept.
        try {
            storage.write(NS, player.getUniqueId().toString(), row);
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not store where " + player.getName() + " came from - the duel was called off.", e);
            return false;
        }
        points.put(player.getUniqueId(), spot);
        rows.put(player.getUniqueId(), row);
        modes.remove(player.getUniqueId());
        return true;
    }

    /**
     * Note a player's game mode in their stored row so it can be put back later.
     * A mode already noted is not noted again.
     */
    public boolean keepMode(UUID uuid, GameMode mode) {
        // Works only on a row made by keep or load; a player without one gets false.
        Map<String, String> row = rows.get(uuid);
        if (row == null || mode == null) return false;
        // The first noted mode wins: a player noted as SURVIVAL and later switched to SPECTATOR
        // keeps SURVIVAL, and the call still reports true.
        if (modes.containsKey(uuid)) return true;
        Map<String, String> updated = new LinkedHashMap<>(row);
        updated.put("mode", mode.name());
        try {
            storage.write(NS, uuid.toString(), updated);
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not note the game mode of " + uuid
                    + " - he is sent back instead of watching: " + e);
            return false;
        }
        rows.put(uuid, updated);
        modes.put(uuid, mode);
        return true;
    }

    /** Put a player's noted game mode back and remove the note from the stored row. */
    public void restoreMode(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing the note first means a second call returns at once without touching the player.
        GameMode mode = modes.remove(uuid);
        if (mode == null) return;
        player.setGameMode(mode);
        Map<String, String> row = rows.get(uuid);
        if (row == null) return;
        // The rewritten row still holds the place, so the player can be sent back after their mode
        // is restored.
        Map<String, String> updated = new LinkedHashMap<>(row);
        updated.remove("mode");
        try {
            storage.write(NS, uuid.toString(), updated);
            storage.flush();
            rows.put(uuid, updated);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not clear the game mode note of "
                    + player.getName() + ": " + e);
        }
    }

    public boolean hasMode(UUID uuid) {
        return modes.containsKey(uuid);
    }

    private static GameMode mode(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return GameMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public boolean has(UUID uuid) {
        return points.containsKey(uuid);
    }

    public Location get(UUID uuid) {
        Arena.Spot spot = points.get(uuid);
        return spot == null ? null : spot.toLocation();
    }

    /** Forget a point once the player has been sent home. */
    public void drop(UUID uuid) {
        // While a game mode is still noted, the row is kept.
        if (modes.containsKey(uuid)) return;
        // With no mode noted, the row is cleared, and the disk entry is deleted only if a place
        // was held; a failed delete is logged while memory is already cleared.
        rows.remove(uuid);
        if (points.remove(uuid) == null) return;
        try {
            storage.delete(NS, uuid.toString());
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not clear the return point of " + uuid + ": " + e);
        }
    }

    public int count() {
        return points.size();
    }

    /**
     * Blank, missing or non-numeric text reads as 0 instead of failing the load.
     */
    private static double number(String value) {
        if (value == null || value.isBlank()) return 0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
