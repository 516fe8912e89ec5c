/*
 * Saves each fighter's inventory, position, health, food and experience before a duel and gives
 * them back afterwards. keep copies the player's state, encodes it, writes and flushes it to the
 * "vault" namespace, and only then adds it to the in-memory map; restoreInventory and backLocation
 * read that entry, and drop removes it from memory and storage. The usual order is keep, then
 * restore, then drop. After a restart, load rebuilds the map from every stored entry, using write
 * and read to turn a Backup into string values and back.
 */
package net.beltaza.duels;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.beltaza.duels.lib.storage.Storage;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The place a fighter's kit is kept for the duration of a duel, and given
 * back afterwards.
 *
 * <p>Each backup is held in memory for the live duel and written to the
 * storage backend, so that a crash during a duel is survivable.
 */
public final class Vault {

    /** The namespace of the backups in the storage backend (data/vault.yml). */
    private static final String NS = "vault";

    private final DuelsPlugin plugin;
    private final Storage storage;

    /**
     * One player's kit and body, captured before a duel.
     *
     * @param name the player's name
     * @param contents every inventory slot, in order
     * @param back where the player stood when the backup was taken
     * @param health current health
     * @param food current food level
     * @param saturation current saturation
     * @param xpLevel current level
     * @param xpProgress progress to the next level
     * @param at when the backup was taken
     */
    public record Backup(String name, ItemStack[] contents, Arena.Spot back,
            double health, int food, float saturation, int xpLevel, float xpProgress, long at) {
    }

    /** Players owed their kit back. */
    private final Map<UUID, Backup> owed = new ConcurrentHashMap<>();

    /**
     * @param plugin owning plugin
     * @param storage where the backups are written
     */
    public Vault(DuelsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Read every open backup from {@code data/}.
     *
     * <p>A broken entry is counted and skipped, so it never keeps an intact
     * backup from loading.
     */
    public void load() {
        // Memory is cleared first so it holds exactly what storage has.
        owed.clear();
        int skipped = 0;
        for (var part : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(part.getKey());
            } catch (IllegalArgumentException e) {
                skipped++;
                continue;
            }
            // read returns null only for a missing or empty value map; such entries are counted as
            // skipped, like bad ids.
            Backup backup = read(part.getValue());
            if (backup == null) {
                skipped++;
                continue;
            }
            owed.put(id, backup);
        }
        // Any entry still stored here is one that drop never removed.
        if (!owed.isEmpty()) {
            plugin.getLogger().warning(owed.size() + " player(s) were in a duel when the server last went "
                    + "down - their items are waiting and are handed back when they next join.");
        }
        if (skipped > 0) {
            plugin.getLogger().warning(skipped + " unreadable entries in data/vault.yml were skipped.");
        }
    }

    /**
     * Store a player's kit and remember where to send them back.
     *
     * <p>The in-memory backup is only kept once the write to storage went
     * through.
     *
     * @param player the player
     * @return whether the backup is safe, false when the duel must not start
     */
    public boolean keep(Player player) {
        UUID uuid = player.getUniqueId();
        Location back = player.getLocation();
        ItemStack[] contents = player.getInventory().getContents();
        // Each stack is cloned, so changes to the live items during the duel leave the backup
        // unchanged; empty slots stay null.
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        Backup backup = new Backup(player.getName(), copy, Arena.Spot.of(back),
                player.getHealth(), player.getFoodLevel(), player.getSaturation(),
                player.getLevel(), player.getExp(), System.currentTimeMillis());
        Map<String, String> values;
        try {
            // Encoding comes before any storage call, so a codec failure leaves storage untouched.
            values = write(backup);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not encode the inventory of " + player.getName()
                    + " - the duel was called off, nothing was touched.", e);
            return false;
        }
        try {
            storage.write(NS, uuid.toString(), values);
            // Flushed immediately, so the backup is written before keep reports success.
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not store the inventory of " + player.getName()
                    + " - the duel was called off, nothing was touched.", e);
            return false;
        }
        // Registered only after write and flush succeeded; on failure owes stays false.
        owed.put(uuid, backup);
        return true;
    }

    /**
     * @param uuid player id
     * @return whether the player has a backup waiting
     */
    public boolean owes(UUID uuid) {
        return owed.containsKey(uuid);
    }

    /**
     * @return the number of players whose kit is still held
     */
    public int pendingCount() {
        return owed.size();
    }

    /**
     * Where the player stood when the backup was taken.
     *
     * @param uuid player id
     * @return the place to go back to, or null
     */
    public Location backLocation(UUID uuid) {
        Backup backup = owed.get(uuid);
        // Null when there is no backup or no stored position, since read leaves the position null
        // when the world key is missing.
        return backup == null || backup.back() == null ? null : backup.back().toLocation();
    }

    /**
     * Give the player's kit back into the slots it came from, with the
     * experience it had and, when configured, health and food.
     *
     * <p>The backup itself stays in place; it is removed by {@link #drop(UUID)}.
     *
     * @param player the player
     * @return true when the kit is back, false when there was no backup
     */
    public boolean restoreInventory(Player player) {
        Backup backup = owed.get(player.getUniqueId());
        if (backup == null) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        // Walks the current inventory size: slots beyond the saved length are cleared and saved
        // slots beyond the size are ignored, so 41 saved slots restore fully into a 41-slot
        // inventory.
        int size = inventory.getSize();
        ItemStack[] saved = backup.contents();
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, i < saved.length ? saved[i] : null);
        }
        if (plugin.settings().restoreHealth()) {
            // Clamped to between 0.5 and the current maximum: a stored 0 becomes 0.5, so restoring
            // never kills, and a stored 30 with a maximum of 20 becomes 20.
            player.setHealth(Math.max(0.5, Math.min(player.getMaxHealth(), backup.health())));
            player.setFoodLevel(backup.food());
            player.setSaturation(backup.saturation());
        }
        // Experience is restored every time, whatever the restoreHealth setting.
        player.setLevel(backup.xpLevel());
        player.setExp(backup.xpProgress());
        player.updateInventory();
        return true;
    }

    /**
     * Drop a backup from memory and from storage.
     *
     * @param uuid player id
     */
    public void drop(UUID uuid) {
        // Removed from memory first; a failed storage delete is only logged, so the stored entry
        // would load again after a restart.
        owed.remove(uuid);
        try {
            storage.delete(NS, uuid.toString());
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not clear the vault record of " + uuid + ": " + e);
        }
    }

    /**
     * Close the storage backend at shutdown.
     */
    public void close() {
        try {
            storage.close();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not close the duel storage: " + e);
        }
    }

    /**
     * Encode a backup into string values; empty slots are left out.
     *
     * @param backup backup to encode
     * @return the value map
     */
    private static Map<String, String> write(Backup backup) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("name", backup.name());
        // The slot count is stored so read can rebuild the array with the empty slots in place.
        values.put("slots", String.valueOf(backup.contents().length));
        for (int i = 0; i < backup.contents().length; i++) {
            ItemStack stack = backup.contents()[i];
            // Null and air stacks get no key; the others are stored under "i" plus the slot index,
            // so slot 5 becomes "i5".
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            values.put("i" + i, ItemCodec.encode(stack));
        }
        Arena.Spot spot = backup.back();
        // With no position, no world key is written, which is how read knows to leave the position
        // null.
        if (spot != null) {
            values.put("world", spot.world());
            values.put("x", String.valueOf(spot.x()));
            values.put("y", String.valueOf(spot.y()));
            values.put("z", String.valueOf(spot.z()));
            values.put("yaw", String.valueOf(spot.yaw()));
            values.put("pitch", String.valueOf(spot.pitch()));
        }
        values.put("health", String.valueOf(backup.health()));
        values.put("food", String.valueOf(backup.food()));
        values.put("saturation", String.valueOf(backup.saturation()));
        values.put("xp-level", String.valueOf(backup.xpLevel()));
        values.put("xp-progress", String.valueOf(backup.xpProgress()));
        values.put("at", String.valueOf(backup.at()));
        return values;
    }

    /**
     * Decode a backup.
     *
     * @param values stored values
     * @return the backup, or null when there are no values
     */
    private static Backup read(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        // A missing slot count defaults to 41 and is held to 0 through 64: "100" gives 64, "-2"
        // gives 0, and "40.9" is truncated to 40.
        int slots = Math.max(0, Math.min(64, (int) number(values.get("slots"), 41)));
        ItemStack[] contents = new ItemStack[slots];
        for (int i = 0; i < slots; i++) {
            // A slot with no stored key passes null to ItemCodec.decode.
            contents[i] = ItemCodec.decode(values.get("i" + i));
        }
        Arena.Spot back = null;
        // A position is rebuilt only when a world is stored; missing coordinates fall back to 0, y
        // to 64, and yaw and pitch to 0.
        if (values.get("world") != null) {
            back = new Arena.Spot(values.get("world"), number(values.get("x"), 0),
                    number(values.get("y"), 64), number(values.get("z"), 0),
                    (float) number(values.get("yaw"), 0), (float) number(values.get("pitch"), 0));
        }
        // Missing values fall back to health 20, food 20, saturation 5, experience 0 and a time of
        // 0.
        return new Backup(values.getOrDefault("name", "?"), contents, back,
                number(values.get("health"), 20), (int) number(values.get("food"), 20),
                (float) number(values.get("saturation"), 5), (int) number(values.get("xp-level"), 0),
                (float) number(values.get("xp-progress"), 0), (long) number(values.get("at"), 0));
    }

    /**
     * Parses a double and returns the fallback for null, blank or unparsable input; unlike
     * StatsStore.number, it never clamps.
     */
    private static double number(String value, double fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
