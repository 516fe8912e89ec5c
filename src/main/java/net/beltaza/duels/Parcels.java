/*
 * Keeps items owed to players in a concurrent map keyed by UUID and mirrors each player's list
 * into storage as one record. load rebuilds the map from storage, add merges new items into a
 * player's list and rewrites the whole record, and deliver puts the list into the inventory and
 * removes it from memory and storage. add and deliver synchronize on the instance, so a merge and
 * a hand-over do not interleave.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.beltaza.duels.lib.storage.Storage;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * <strong>Duel items owed to players.</strong>
 *
 * <p>Items are kept in memory and written to storage, so they survive a restart.
 * They are handed over when the player next joins.</p>
 *
 * <p>A second parcel for the same player is added to the first instead of replacing it.</p>
 */
public final class Parcels {

    private static final String NS = "parcels";

    private final DuelsPlugin plugin;
    private final Storage storage;

    /** Items owed to each player, kept in memory. */
    private final Map<UUID, List<ItemStack>> owed = new ConcurrentHashMap<>();

    public Parcels(DuelsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Reads from storage which players are owed which items. */
    public void load() {
        // Clearing first means a reload drops entries that are no longer in storage instead of
        // keeping stale ones.
        owed.clear();

        for (var entry : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException bad) {
                // Keys that are not UUIDs are skipped instead of failing the whole load.
                continue;
            }

            List<ItemStack> items = new ArrayList<>();
            // The stored count is parsed leniently and clamped to 0..4096 before the int cast, so
            // "12.7" reads as 12, "-3" as 0 and unparseable text as 0.
            int count = (int) Math.max(0.0, Math.min(4096.0, number(entry.getValue().get("count"))));

            for (int i = 0; i < count; i++) {
                ItemStack item = ItemCodec.decode(entry.getValue().get("i" + i));
                // Entries that fail to decode are dropped; if none survive, the player is left out
                // of the map entirely.
                if (item != null) items.add(item);
            }

            if (!items.isEmpty()) owed.put(id, items);
        }

        if (!owed.isEmpty()) {
            plugin.getLogger().info(owed.size() + " player(s) are owed duel items - handed over when they next join.");
        }
    }

    /**
     * Records items owed to a player.
     *
     * <p>Adds to whatever they are already owed. Null and air items are skipped.</p>
     */
    public synchronized void add(UUID id, String name, List<ItemStack> items) {
        if (items == null || items.isEmpty()) return;

        // A new list is built from the current one, so the map value is replaced whole, not
        // mutated in place; 2 owed plus 3 new gives a list of 5.
        List<ItemStack> all = new ArrayList<>(owed.getOrDefault(id, List.of()));

        for (ItemStack item : items)
            if (item != null && !item.getType().isAir()) all.add(item.clone());
        // Also returns when all given items were null or air and nothing was owed before, so no
        // empty record is written.
        if (all.isEmpty()) return;

        Map<String, String> record = new LinkedHashMap<>();
        record.put("name", name);
        record.put("count", String.valueOf(all.size()));
        // The record always holds the full merged list: with 5 items it has count "5" and keys i0
        // to i4, matching what load reads back.
        for (int i = 0; i < all.size(); i++) record.put("i" + i, ItemCodec.encode(all.get(i)));

        // Memory is updated before the write, so a failed write still leaves the items deliverable
        // until restart.
        owed.put(id, all);

        try {
            storage.write(NS, id.toString(), record);
            storage.flush();
        } catch (RuntimeException broken) {
            plugin.getLogger().log(Level.SEVERE,
                "Could not write the duel parcel of " + name
                    + " to disk - it is kept in memory until the next restart.", broken);
        }
    }

    /** Has the player something waiting? */
    public boolean has(UUID id) {
        return owed.containsKey(id);
    }

    /**
     * Gives the player what they are owed into their inventory.
     *
     * <p>Nothing happens while the player is dead. Items that do not fit are dropped at the player.
     * Afterwards the parcel is removed from memory and from storage.</p>
     */
    public synchronized boolean deliver(Player player) {
        List<ItemStack> items = owed.get(player.getUniqueId());
        if (items == null) return false;

        // Returning false here leaves the parcel in place for a later call once the player is
        // alive.
        if (player.isDead()) return false;

        List<ItemStack> leftover = new ArrayList<>();
        // Clones go into the inventory so the owed list itself is never altered; what addItem
        // reports as not fitting (each call keys it by argument index 0) is gathered here and
        // dropped below.
        for (ItemStack item : items)
            leftover.addAll(player.getInventory().addItem(item.clone()).values());

        for (ItemStack lost : leftover)
            player.getWorld().dropItemNaturally(player.getLocation(), lost);

        owed.remove(player.getUniqueId());

        try {
            storage.delete(NS, player.getUniqueId().toString());
            storage.flush();
        } catch (RuntimeException broken) {
            plugin.getLogger().warning("Could not clear the duel parcel of " + player.getName() + " on disk: " + broken);
        }

        return true;
    }

    /** How many players are waiting. */
    public int count() {
        return owed.size();
    }

    private static double number(String raw) {
        if (raw == null || raw.isBlank()) return 0.0;
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException bad) {
            return 0.0;
        }
    }
}
