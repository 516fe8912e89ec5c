/*
 * Keeps each duel stake as an entry keyed by payer and duel, mirrored row by row into the "escrow"
 * namespace of Storage and also kept in memory. An entry starts held when hold takes a player's
 * stake items. settle, refund or refundOne then release it to a new owner, and deliver hands it
 * out once that owner is online. Money is credited through EconomyHook by payMoney, and items go
 * into the inventory. hold and load write their rows directly; every other change goes through
 * persist and is followed by flushQuietly. load must run first so that entries left held by a
 * stopped server go back to their payers. All entry points synchronize on the instance because
 * they share the entries map.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.beltaza.duels.lib.economy.EconomyHook;
import net.beltaza.duels.lib.storage.Storage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The stakes of running and paid-out duels.
 *
 * <p>Held while a duel runs; afterwards they are owed to their new owner, money
 * is credited right away, items are handed out when the owner joins.
 */
final class Escrow {

    /**
     * Namespace under which every entry row is read, written and deleted.
     */
    private static final String NS = "escrow";

    enum Result {
        /** Everything taken. */
        OK,
        /** Money is to be taken, but no economy plugin is available. */
        NO_ECONOMY,
        /** Not enough money. */
        NO_MONEY,
        /** A stake item is missing from the inventory. */
        NO_ITEMS,
        /** Saving failed - the stake was put back in full. */
        FAILED;
    }

    /** What is handed out to a joining player. */
    record Delivery(double money, List<ItemStack> items) {}

    /**
     * One stake of one payer in one duel. While held is true the stake belongs to a running duel.
     * Once it is false, owner is who receives the remaining money and items, and the entry goes
     * away when both reach zero. payer and duel never change, so the key stays the same when the
     * owner is reassigned.
     */
    private static final class Entry {
        final UUID payer;
        final String payerName;
        final String duel;
        UUID owner;
        String ownerName;
        boolean held;
        double money;
        List<ItemStack> items;
        /**
         * Creation time in epoch milliseconds; it is only stored and restored.
         */
        final long at;

        Entry(UUID payer, String payerName, String duel, UUID owner, String ownerName,
                boolean held, double money, List<ItemStack> items, long at) {
            this.payer = payer; this.payerName = payerName; this.duel = duel;
            this.owner = owner; this.ownerName = ownerName; this.held = held;
            this.money = money; this.items = items; this.at = at;
        }

        /**
         * The key is built from payer and duel, never from owner, so reassigning the owner keeps
         * the entry in the same map slot and storage row.
         */
        String key() { return Escrow.key(payer, duel); }

        /**
         * An entry is empty when no positive money and no items remain; persist removes released
         * entries in this state.
         */
        boolean empty() { return money <= 0.0 && items.isEmpty(); }
    }

    private final DuelsPlugin plugin;
    private final Storage storage;
    private final EconomyHook economy;

    /**
     * In-memory copy of every open entry by key; LinkedHashMap keeps load and creation order, so
     * settle, deliver and retryMoney visit entries in that order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    Escrow(DuelsPlugin plugin, Storage storage, EconomyHook economy) {
        this.plugin = plugin;
        this.storage = storage;
        this.economy = economy;
    }

    private static String key(UUID player, String duel) { return player + "@" + duel; }

    // --- loading / recovery -------------------------------------------------

    /**
     * Loads data/escrow.yml.
     * Stakes of duels that were still running go back to the payer.
     */
    synchronized void load() {
        // Clearing first makes a second load replace the entries instead of merging with them.
        entries.clear();
        int returned = 0;
        int unreadable = 0;
        for (Map.Entry<String, Map<String, String>> raw : storage.readAll(NS).entrySet()) {
            Entry entry = read(raw.getValue());
            if (entry == null) {
                unreadable++;
                continue;
            }
            // The row is rewritten at once as owed to the payer. A failed write is only logged,
            // and the in-memory entry is still released.
            if (entry.held) {
                // The duel does not exist any more: the stake goes back.
                entry.held = false;
                entry.owner = entry.payer;
                entry.ownerName = entry.payerName;
                returned++;
                try { storage.write(NS, entry.key(), row(entry)); }
                catch (RuntimeException e) {
                    plugin.getLogger().warning("Could not mark the stake of "
                            + entry.payerName + " as returned: " + e);
                }
            }
            // Unreadable rows are skipped above and left in storage untouched; only readable ones
            // enter the map.
            entries.put(entry.key(), entry);
        }
        // One flush covers every row rewritten in the loop.
        flushQuietly();

        if (returned > 0) {
            plugin.getLogger().warning(returned + " stake(s) of duels that were running when "
                    + "the server last went down are handed back to the players who paid them.");
        }
        if (!entries.isEmpty()) {
            plugin.getLogger().info(entries.size() + " stake(s) are waiting to be handed out - "
                    + "money shortly after the start, items when the player joins.");
        }
        if (unreadable > 0) {
            plugin.getLogger().warning(unreadable + " unreadable entries in data/escrow.yml were skipped.");
        }
    }

    // --- holding the stake --------------------------------------------------

    /**
     * Takes the stake items of a player for a duel.
     * Money is only checked against the balance; only stake items are held.
     *
     * <p>If storing fails, everything taken is put back where it came from.
     */
    synchronized Result hold(Duel duel, Player player, Stake stake) {
        // A null or empty stake holds nothing and counts as success.
        if (stake == null || stake.none()) return Result.OK;
        UUID uuid = player.getUniqueId();
        String duelId = duel.id().toString();
        String key = key(uuid, duelId);
        // A second hold for the same player and duel changes nothing, so repeated calls cannot
        // take items twice.
        if (entries.containsKey(key)) return Result.OK;

        double money = stake.money();
        // A balance of 40 against a stake of 50 gives NO_MONEY. The test is written negated, so a
        // NaN balance also fails.
        if (money > 0) {
            if (!economy.available()) return Result.NO_ECONOMY;
            if (!(economy.balance(player) >= money)) return Result.NO_MONEY;
        }
        // All items are checked before any is taken, so a failing check leaves the inventory
        // untouched.
        if (stake.missing(player.getInventory()) != null) return Result.NO_ITEMS;

        // A money-only stake creates no entry and returns OK.
        if (!stake.hasItems()) return Result.OK;
        List<ItemStack> taken = stake.take(player.getInventory());
        // take can still return null after the missing check passed; then no entry is created.
        if (taken == null) return Result.NO_ITEMS;
        player.updateInventory();
        // The player file is saved right after the items leave the inventory, before the escrow
        // row is written.
        save(player);
        // The entry gets its own unmodifiable list, separate from taken, which is still used below
        // to hand the items back on failure.
        List<ItemStack> items = List.copyOf(taken);
        Entry entry = new Entry(uuid, player.getName(), duelId, uuid, player.getName(),
                true, 0.0, items, System.currentTimeMillis());
        // The row is flushed before the entry enters the map, so OK is returned only after the
        // stake is written.
        try {
            storage.write(NS, key, row(entry));
            storage.flush();
        } catch (RuntimeException e) {
            try { storage.delete(NS, key); } catch (RuntimeException ignored) {
                // rollback attempt - the stake is put back by hand right below
            }
            plugin.getLogger().log(Level.SEVERE, "Could not store the stake of " + player.getName()
                    + " - it was handed back and the duel is called off.", e);
            // On failure the items go back to the player, dropped at their feet where the
            // inventory is full, and no entry is kept.
            giveItems(player, taken);
            save(player);
            return Result.FAILED;
        }
        entries.put(key, entry);
        return Result.OK;
    }

    // --- pay-out and refund ---------------------------------------------------

    /**
     * Hands all held entries of a duel to their new owners and pays out their money.
     *
     * @param owners who should receive the stake of whom - payer -> new owner;
     *               anyone not in the map gets the stake back
     * @return the paying players, so the caller can refresh them
     */
    synchronized List<UUID> settle(Duel duel, Map<UUID, UUID> owners) {
        String duelId = duel.id().toString();
        List<Entry> settled = new ArrayList<>();
        // Matching entries are collected first because persist may remove entries from the map,
        // which would break iteration over it.
        for (Entry entry : entries.values()) {
            if (entry.held && entry.duel.equals(duelId)) settled.add(entry);
        }
        List<UUID> payers = new ArrayList<>();
        if (settled.isEmpty()) return payers;

        for (Entry entry : settled) {
            // With owners {A -> B} and held stakes of A and C, A's stake goes to B and C's goes
            // back to C.
            UUID owner = owners.getOrDefault(entry.payer, entry.payer);
            entry.held = false;
            entry.owner = owner;
            entry.ownerName = duel.nameOf(owner);
            persist(entry);
            // payers gets one id per settled entry, in map order.
            payers.add(entry.payer);
        }
        // One flush covers all ownership changes before any money moves.
        flushQuietly();
        // The money is paid only after the file is written.
        for (Entry entry : settled) payMoney(entry);
        return payers;
    }

    /**
     * Gives back all held stakes of a duel.
     *
     * @return the paying players, so the caller can refresh them
     */
    List<UUID> refund(Duel duel) { return settle(duel, Map.of()); }

    /** Gives back a single held stake. */
    synchronized void refundOne(Duel duel, UUID payer) {
        // The key is built from the payer, so the stake goes back to the player who paid it.
        Entry entry = entries.get(key(payer, duel.id().toString()));
        // Missing or already released entries are ignored, so a second call changes nothing.
        if (entry == null || !entry.held) return;
        entry.held = false;
        entry.owner = payer;
        entry.ownerName = entry.payerName;
        persist(entry);
        flushQuietly();
        payMoney(entry);
    }

    /** True if a stake of the duel is still held. */
    synchronized boolean holds(Duel duel) {
        String duelId = duel.id().toString();
        for (Entry entry : entries.values()) {
            if (entry.held && entry.duel.equals(duelId)) return true;
        }
        return false;
    }

    /** True if the player has something waiting (money or items). */
    synchronized boolean owes(UUID player) {
        for (Entry entry : entries.values()) {
            // Only released entries count; a stake still tied to a running duel is owed to no one.
            if (!entry.held && player.equals(entry.owner)) return true;
        }
        return false;
    }

    // --- delivery on join -----------------------------------------------------

    /**
     * Hands out everything waiting for the player.
     * Held entries are not touched.
     *
     * @return null if nothing was handed out
     */
    synchronized Delivery deliver(Player player) {
        UUID uuid = player.getUniqueId();
        List<Entry> owed = new ArrayList<>();
        // Collected first because payMoney and persist may remove entries from the map during the
        // loop below.
        for (Entry entry : entries.values()) {
            if (!entry.held && uuid.equals(entry.owner)) owed.add(entry);
        }
        if (owed.isEmpty()) return null;

        double money = 0.0;
        List<ItemStack> items = new ArrayList<>();
        for (Entry entry : owed) {
            // payMoney returns 0.0 when there is no money, no economy or a failed booking, so the
            // total counts only amounts actually credited.
            money += payMoney(entry);
            if (!entry.items.isEmpty()) {
                // Items are handed over before the list is emptied and persisted; if no money is
                // left either, persist removes the entry.
                giveItems(player, entry.items);
                items.addAll(entry.items);
                entry.items = List.of();
                persist(entry);
            }
        }
        flushQuietly();
        if (!items.isEmpty()) {
            player.updateInventory();
            save(player);
        }
        // An entry whose only content is money with a failed booking gives 0 money and no items,
        // so null is returned although the entry stays.
        if (money <= 0 && items.isEmpty()) return null;
        return new Delivery(money, items);
    }

    /**
     * Tries to pay again money that could not be delivered.
     *
     * @param player null for all, otherwise just this player
     */
    synchronized void retryMoney(UUID player) {
        // Iterates over a copy because payMoney can remove entries that become empty.
        for (Entry entry : new ArrayList<>(entries.values())) {
            // Held entries and entries without money are skipped; item-only entries wait for
            // deliver.
            if (entry.held || entry.money <= 0) continue;
            if (player == null || player.equals(entry.owner)) payMoney(entry);
        }
    }

    /** Number of open entries. */
    synchronized int count() { return entries.size(); }

    // --- internals ------------------------------------------------------------

    /**
     * Credits the money of a no longer held entry to the current owner.
     * The entry is written without the money before the booking.
     */
    private double payMoney(Entry entry) {
        // Only released entries with positive money are paid. Without an economy the money stays
        // in place for retryMoney or the next deliver.
        if (entry.held || entry.money <= 0) return 0.0;
        if (!economy.available()) return 0.0;
        double amount = entry.money;
        // The zeroed amount is written and flushed before the credit, so a crash after crediting
        // cannot pay the same money a second time.
        entry.money = 0.0;
        persist(entry);
        flushQuietly();
        EconomyHook.Booking booking = economy.credit(Bukkit.getOfflinePlayer(entry.owner), amount);
        if (booking.done()) return amount;
        // The booking failed - the amount is restored.
        entry.money = amount;
        // The restored amount is written back so retryMoney or the next deliver can try again.
        persist(entry);
        flushQuietly();
        plugin.getLogger().warning("Could not pay " + EconomyHook.format(amount)
                + " of a duel stake to " + entry.ownerName + " (" + booking.outcome()
                + ") - tried again when he joins.");
        // A 50.0 entry whose booking fails keeps money 50.0, and the method returns 0.0.
        return 0.0;
    }

    /**
     * Items are added one at a time; whatever addItem cannot fit is dropped at the player's
     * location, so nothing is lost to a full inventory.
     */
    private static void giveItems(Player player, List<ItemStack> items) {
        Map<Integer, ItemStack> leftover = new HashMap<>();
        for (ItemStack item : items) {
            // clone: the stored stack stays untouched
            leftover.putAll(player.getInventory().addItem(item.clone()));
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
            // The leftover map is cleared after each item so no stack is dropped twice.
            leftover.clear();
        }
    }

    /**
     * A failed player save is logged at fine level only and never stops the caller.
     */
    private void save(Player player) {
        try { player.saveData(); }
        catch (RuntimeException e) {
            plugin.getLogger().fine("Could not save " + player.getName() + ": " + e);
        }
    }

    /** Writes an entry or - when empty and no longer held - removes it. */
    private void persist(Entry entry) {
        // Held entries are always kept, even when empty. A released entry with no money and no
        // items is removed from both map and storage. Write failures are logged, and the in-memory
        // entry stays as changed.
        try {
            if (entry.held || !entry.empty()) {
                entries.put(entry.key(), entry);
                storage.write(NS, entry.key(), row(entry));
            } else {
                entries.remove(entry.key());
                storage.delete(NS, entry.key());
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not write the stake of " + entry.payerName + ": " + e);
        }
    }

    /**
     * A flush failure is logged, not thrown, so callers carry on with the in-memory state.
     */
    private void flushQuietly() {
        try { storage.flush(); }
        catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not write data/escrow.yml - the stakes are kept in memory until the next successful write.", e);
        }
    }

    // --- (de)serialization: flat string map -> one row in escrow.yml ----------

    private static Map<String, String> row(Entry e) {
        // Every value is a string; money, count and at go through String.valueOf so that read can
        // parse them back with number.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("payer", e.payer.toString());
        map.put("payer-name", e.payerName);
        map.put("owner", e.owner.toString());
        // A null owner name is written as "?", the same placeholder read uses for a missing name.
        map.put("owner-name", e.ownerName == null ? "?" : e.ownerName);
        map.put("duel", e.duel);
        map.put("state", e.held ? "held" : "owed");
        map.put("money", String.valueOf(e.money));
        // items as i0..iN, one per key
        map.put("count", String.valueOf(e.items.size()));
        for (int i = 0; i < e.items.size(); i++) {
            // encode throws IllegalStateException for an item it cannot serialize; the
            // RuntimeException catch in hold, load or persist receives it.
            map.put("i" + i, ItemCodec.encode(e.items.get(i)));
        }
        map.put("at", String.valueOf(e.at));
        return map;
    }

    /** @return null for corrupted or unreadable values */
    private Entry read(Map<String, String> row) {
        try {
            // A missing or malformed payer makes UUID.fromString throw, and the catch below turns
            // that into null.
            UUID payer = UUID.fromString(row.get("payer"));
            // Entries without owner belong to the payer.
            String rawOwner = row.get("owner");
            UUID owner = rawOwner == null ? payer : UUID.fromString(rawOwner);
            String duel = row.getOrDefault("duel", "?");
            double money = number(row.get("money"));
            // "9999" reads at most 4096 item keys, while "-3" or "abc" reads none.
            int count = (int) Math.max(0, Math.min(4096, number(row.get("count"))));
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ItemStack item = ItemCodec.decode(row.get("i" + i));
                // An undecodable item is left out, and the entry keeps the rest.
                if (item != null) items.add(item);
                else plugin.getLogger().warning("A stake item of " + row.get("payer-name")
                        + " could not be read and is skipped.");
            }
            // Any state other than "owed", including a missing one, is read as held, so load gives
            // such a stake back to its payer. Negative, infinite or NaN money becomes 0.0.
            return new Entry(payer, row.getOrDefault("payer-name", "?"), duel,
                    owner, row.getOrDefault("owner-name", "?"),
                    !"owed".equals(row.get("state")),
                    Double.isFinite(money) && money > 0 ? money : 0.0,
                    items, (long) number(row.get("at")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Blank or unparsable text yields 0.0 instead of an exception: " 12.5 " gives 12.5 and "x"
     * gives 0.0.
     */
    private static double number(String raw) {
        if (raw == null || raw.isBlank()) return 0.0;
        try { return Double.parseDouble(raw.trim()); } catch (NumberFormatException e) { return 0.0; }
    }
}
