/*
 * Value type for one side of a duel wager: money rounded down to whole cents, plus an unmodifiable
 * list of merged item stacks in plain form. The static helpers strip the worth marker and its lore
 * from stacks, and count, missing and take compare held stacks to staked ones in that same plain
 * form. cannotPay checks the economy, the balance and the inventory before a duel. take changes
 * the inventory only after missing() confirms that every staked kind is fully there.
 */
package net.beltaza.duels;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * What one side of a duel stakes: money and items.
 */
public record Stake(double money, List<ItemStack> items) {

    /** No stake at all. */
    public static final Stake NONE = new Stake(0.0, List.of());

    /** Inventory slot number of the offhand slot; the main inventory is 0-35. */
    static final int OFF_HAND = 40;

    public Stake {
        // Non-finite or non-positive amounts count as no money; the rest is cut
        // down to whole cents. The items are merged into plain stacks.
        double safeMoney = Double.isFinite(money) && money > 0
                ? cents(money) : 0;   // floor(): never asks for more than shown
        // Runs on every construction, so withMoney and withItems normalize again; merging an
        // already merged list gives the same stacks.
        items = merge(items);
        // Example: 12.349 becomes 12.34 and 0.29 stays 0.29; -5, NaN and infinity become 0.
        money = safeMoney;
    }

    /**
     * Cut down to whole cents on the decimal form, so 0.29, whose money * 100 is a hair below 29,
     * stays 0.29.
     */
    static double cents(double money) {
        return BigDecimal.valueOf(money).setScale(2, RoundingMode.FLOOR).doubleValue();
    }

    public boolean none() {
        // NONE, and any stake with zero money and no items, counts as none.
        return money <= 0 && items.isEmpty();
    }

    public boolean hasMoney() {
        return money > 0;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public Stake withMoney(double newMoney) {
        return new Stake(newMoney, items);
    }

    public Stake withItems(List<ItemStack> newItems) {
        return new Stake(money, newItems);
    }

    /**
     * Copies of the staked stacks, so that edits to them do not reach this stake.
     */
    public List<ItemStack> itemCopies() {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack item : items) {
            copies.add(item.clone());
        }
        return copies;
    }

    /**
     * The sksell keys, written as strings: the worth marker and the number of
     * worth lore lines sksell added to a stack.
     */
    private static final NamespacedKey WORTH = NamespacedKey.fromString("sksell:worth_lore");
    private static final NamespacedKey WORTH_LINES =
            NamespacedKey.fromString("sksell:worth_lore_lines");

    /**
     * The plain form of a stack: a stack carrying the sksell worth marker comes
     * back as a copy without the marker and without the worth lore lines. Any
     * other stack is returned as-is.
     */
    static ItemStack plain(ItemStack original) {
        // NamespacedKey.fromString returns null for a string it cannot parse; in that case every
        // stack is treated as already plain.
        if (original == null || !original.hasItemMeta()
                || WORTH == null || WORTH_LINES == null) {
            return original;
        }
        ItemMeta meta = original.getItemMeta();
        // Only a marker stored with the DOUBLE type counts; a stack with the marker under another
        // type comes back unchanged.
        if (meta == null
                || !meta.getPersistentDataContainer().has(WORTH, PersistentDataType.DOUBLE)) {
            return original;
        }
        ItemStack copy = original.clone();
        ItemMeta copyMeta = copy.getItemMeta();
        List<String> lore = copyMeta.getLore();
        Integer worthLines = copyMeta.getPersistentDataContainer()
                .get(WORTH_LINES, PersistentDataType.INTEGER);
        List<String> kept = lore != null && worthLines != null && worthLines < lore.size()
                ? new ArrayList<>(lore.subList(Math.max(0, worthLines), lore.size()))
                : List.of();
        // An empty result removes the lore entirely instead of leaving an empty list.
        copyMeta.setLore(kept.isEmpty() ? null : kept);
        copyMeta.getPersistentDataContainer().remove(WORTH);
        copyMeta.getPersistentDataContainer().remove(WORTH_LINES);
        copy.setItemMeta(copyMeta);
        return copy;
    }

    /**
     * Whether a held stack matches a staked one, compared in its {@link #plain}
     * form.
     */
    static boolean same(ItemStack held, ItemStack staked) {
        // Only held is turned into plain form; staked must already be plain, as the entries of
        // items are after merge.
        return plain(held).isSimilar(staked);
    }

    /**
     * Drops empty stacks, turns the rest into their {@link #plain} form and merges
     * similar ones; the result is unmodifiable.
     */
    static List<ItemStack> merge(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            return List.of();
        }
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            ItemStack plainItem = plain(item);
            ItemStack into = null;
            for (ItemStack candidate : merged) {
                // Matching against the plain form lets marked and unmarked copies merge; for
                // example, 10 marked diamonds and 5 plain ones become one stack of 15.
                if (candidate.isSimilar(plainItem)) {
                    into = candidate;
                    break;
                }
            }
            if (into == null) {
                // Cloned because plain may return the caller's own stack, and the setAmount below
                // must not change it.
                merged.add(plainItem.clone());
            } else {
                // The total can exceed the maximum stack size; for example, 64 and 64 dirt give a
                // single entry of 128.
                into.setAmount(into.getAmount() + item.getAmount());
            }
        }
        // The list cannot be modified, but its ItemStack entries can; itemCopies hands out clones
        // for that reason.
        return Collections.unmodifiableList(merged);
    }

    // ---------------------------------------------------- withdrawal of the items

    /** How many of this kind the inventory holds in total. */
    static int count(PlayerInventory inv, ItemStack item) {
        int total = 0;
        // Counts the hotbar, the main inventory and the offhand; armor slots are not counted.
        for (int slot : slots()) {
            ItemStack held = inv.getItem(slot);
            if (held != null && !held.getType().isAir() && same(held, item)) {
                total += held.getAmount();
            }
        }
        return total;
    }

    /** The first staked kind that is no longer fully present; {@code null} if all are there. */
    ItemStack missing(PlayerInventory inv) {
        // Example: a stake of 20 arrows against 12 plus 5 held gives 17, so the arrow stack is
        // returned.
        for (ItemStack item : items) {
            if (count(inv, item) < item.getAmount()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes the staked items from the inventory. Nothing happens if something
     * is missing.
     *
     * @return the removed stacks, or {@code null}
     */
    List<ItemStack> take(PlayerInventory inv) {
        // Checked up front so a withdrawal never stops halfway with only some items removed.
        if (missing(inv) != null) {
            return null;
        }
        List<ItemStack> taken = new ArrayList<>();
        for (ItemStack item : items) {
            int left = item.getAmount();
            for (int slot : slots()) {
                if (left <= 0) {
                    break;
                }
                ItemStack held = inv.getItem(slot);
                if (held == null || held.getType().isAir() || !same(held, item)) {
                    continue;
                }
                // Example: 20 needed with slots of 12 and 16; the first slot is emptied, and the
                // second keeps 8 after 8 are taken.
                int grab = Math.min(left, held.getAmount());
                // The returned parts are clones of the held stacks, so they keep any worth marker
                // the player's stacks carry rather than the plain form.
                ItemStack part = held.clone();
                part.setAmount(grab);
                taken.add(part);
                if (held.getAmount() - grab <= 0) {
                    inv.setItem(slot, null);
                } else {
                    ItemStack rest = held.clone();
                    rest.setAmount(held.getAmount() - grab);
                    inv.setItem(slot, rest);
                }
                left -= grab;
            }
        }
        return taken;
    }

    /**
     * The inventory range the duel stakes come from: the hotbar and main inventory
     * (0-35) plus the offhand slot. Armor is not included.
     */
    private static int[] slots() {
        // Built fresh on each call, hotbar and main inventory first and the offhand last, so take
        // drains slots in that order.
        int[] slots = new int[37];
        for (int i = 0; i < 36; i++) {
            slots[i] = i;
        }
        slots[36] = OFF_HAND;
        return slots;
    }

    /**
     * Readable description of a bundle, e.g. {@code "3x Diamond Sword, 16x Sand"}.
     */
    public static String describeItems(List<ItemStack> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (ItemStack item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // The amount is the merged total, which may exceed one stack.
            sb.append(item.getAmount()).append("x ").append(itemName(item));
        }
        return sb.toString();
    }

    /** Display name of an item, or a readable substitute without a custom name. */
    public static String itemName(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        // Example: DIAMOND_SWORD becomes "Diamond Sword".
        String[] words = item.getType().name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- checks

    /**
     * Whether the player can cover their side of the stake at all.
     *
     * @return the name of the reason ({@code stake-no-economy}, {@code stake-no-money}
     *         or {@code stake-no-items}), or {@code null} if everything is in order
     */
    String cannotPay(Player player, DuelsPlugin plugin) {
        if (hasMoney()) {
            // A missing economy is reported before the balance is looked at.
            if (!plugin.economy().available()) {
                return "stake-no-economy";
            }
            // Written as a negated >= so that a NaN balance also counts as not enough.
            if (!(plugin.economy().balance(player) >= money)) {
                return "stake-no-money";
            }
        }
        // Items are checked only after the money checks pass, so at most one reason is returned.
        if (hasItems() && missing(player.getInventory()) != null) {
            return "stake-no-items";
        }
        return null;
    }
}
