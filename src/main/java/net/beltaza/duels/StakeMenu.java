/*
 * An inventory menu, opened from a DuelMenu, in which the viewer edits that duel's stake; the
 * money and the staged stacks (keyed by player inventory slot) live in the parent, and this menu
 * only shows and changes them. draw() renders the configured layout, covers switched-off buttons
 * and fills the stake row, recording in shown which source slot each picture stands for. onClick
 * uses that map to unstage an item, runs the configured button actions, or hands clicks in the
 * player inventory to pickFromInventory. Every change plays the select sound and then calls
 * refresh().
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.duels.lib.gui.ItemSpec;
import net.beltaza.duels.lib.gui.Menu;
import net.beltaza.duels.lib.gui.MenuConfig;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The menu for the stake of a duel: money and items.
 *
 * <h2>Switches</h2>
 * The money buttons appear when {@code wager.money} is on and an economy is
 * available; the item row appears when {@code wager.items} is on. Otherwise the
 * buttons are covered with the filler.
 *
 * <h2>How the items are staked</h2>
 * Clicking a stack in the player inventory stages it for the stake, clicking it
 * again (or its picture in the stake row) removes it. Display-only items are not
 * staked.
 */
public final class StakeMenu extends Menu {

    private final DuelsPlugin plugin;
    private final MenuConfig config;
    /** The duel menu this stake belongs to; clicks do nothing without it. */
    private final DuelMenu parent;
    /** Menu slot in the stake row - inventory slot of the original stack. */
    private final Map<Integer, Integer> shown = new HashMap<>();

    public StakeMenu(Player viewer, DuelsPlugin plugin, DuelMenu parent) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.stakeMenuConfig();
        this.parent = parent;
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), values());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /**
     * The placeholder values for title and items.
     */
    private Map<String, String> values() {
        Map<String, String> v = new HashMap<>();
        // Without a parent, every placeholder falls back to a neutral value.
        v.put("player", parent == null ? "?" : parent.opponentName());
        double money = parent == null ? 0.0 : parent.money();
        // Zero or negative money shows the configured stake-none word instead of an amount.
        v.put("money", money > 0 ? plugin.requests().moneyText(money) : plugin.word("stake-none"));
        // Shows "-" when there is no economy, so the placeholder is never empty.
        v.put("balance", plugin.economy().available()
                ? plugin.requests().moneyText(plugin.economy().balance(viewer)) : "-");
        v.put("stake", parent == null ? plugin.word("stake-none")
                : plugin.requests().stakeText(parent.stake()));
        // Counts staged slots, not merged kinds, so two slots of the same item show 2 here while
        // the limit in pickFromInventory counts them as 1.
        v.put("count", String.valueOf(parent == null ? 0 : parent.stakeItems().size()));
        v.put("max", String.valueOf(plugin.settings().maxStakeItems()));
        return v;
    }

    /** Whether money can be staked at all. */
    private boolean moneyOffered() {
        return plugin.settings().wagerMoney() && plugin.economy().available();
    }

    @Override
    protected void draw() {
        Map<String, String> v = values();
        Inventory inv = getInventory();
        // Rendered first; the fill calls below then overwrite the slots of buttons that are
        // switched off.
        config.render(inv, v, plugin.stakeSymbol());

        // Buttons that do not apply are covered with the filler.
        if (!moneyOffered()) {
            config.fill(inv, "less");
            config.fill(inv, "money");
            config.fill(inv, "more");
        }
        if (!plugin.settings().wagerItems()) {
            config.fill(inv, "clear");
        }

        // Rebuilt on every draw so that no mapping from an earlier layout survives.
        shown.clear();
        List<Integer> stakeSlots = config.layout().slotsOf(plugin.stakeSymbol());
        // The i-th stake-row slot shows the i-th staged source in the map's key iteration order.
        List<Integer> sources = parent == null ? List.of()
                : new ArrayList<>(parent.stakeItems().keySet());
        for (int i = 0; i < stakeSlots.size(); i++) {
            int slot = stakeSlots.get(i);
            // Layout slots outside the inventory are skipped instead of throwing.
            if (slot < 0 || slot >= inv.getSize()) {
                continue;
            }
            // With item wagering off, the row gets the filler and no mapping, so clicks there fall
            // through to the action lookup.
            if (!plugin.settings().wagerItems()) {
                ItemSpec filler = config.item("filler");
                inv.setItem(slot, filler == null ? null : filler.build(v));
                continue;
            }
            // Example: 9 row slots and 3 staged stacks give 3 pictures and 6 stake-empty panes;
            // staged stacks beyond the row length are not shown.
            if (i < sources.size()) {
                shown.put(slot, sources.get(i));
                inv.setItem(slot, picture(parent.stakeItems().get(sources.get(i)), v));
            } else {
                ItemSpec pane = config.item("stake-empty");
                inv.setItem(slot, pane == null ? null : pane.build(v));
            }
        }
    }

    /**
     * Display copy of a staked stack, with the lore of the config's
     * {@code stake-item} appended and the real amount as placeholder.
     */
    private ItemStack picture(ItemStack original, Map<String, String> outer) {
        ItemStack pic = original.clone();
        // Clamped to between 1 and the maximum stack size; for example, 128 stone shows as 64
        // while the amount placeholder in the lore says 128.
        pic.setAmount(Math.max(1, Math.min(pic.getMaxStackSize(), original.getAmount())));
        ItemMeta meta = pic.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() && meta.getLore() != null
                    ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            Map<String, String> v = new HashMap<>(outer);
            v.put("amount", String.valueOf(original.getAmount()));
            ItemSpec stakeItem = config.item("stake-item");
            if (stakeItem != null) {
                ItemMeta built = stakeItem.build(v).getItemMeta();
                if (built != null && built.hasLore() && built.getLore() != null) {
                    lore.addAll(built.getLore());
                }
            }
            meta.setLore(lore);
            pic.setItemMeta(meta);
        }
        // Marked display-only, and pickFromInventory refuses to stake such items.
        return Menu.displayOnly(pic);
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        if (parent == null) {
            return;
        }
        if (!clickedTopInventory(e)) {
            pickFromInventory(e);
            return;
        }
        int slot = e.getSlot();
        Integer source = shown.get(slot);
        // A staked picture takes precedence over any action configured on the same slot.
        if (source != null) {
            // Any click on a staked stack removes it from the stake.
            parent.stakeItems().remove(source);
            plugin.settings().sounds().play(viewer, "menu-select");
            refresh();
            return;
        }
        String id = config.actionAt(slot);
        if (id == null) {
            return;
        }
        // Only less and more use this flag; the money button never jumps.
        boolean shift = e.getClick() == ClickType.SHIFT_LEFT || e.getClick() == ClickType.SHIFT_RIGHT;
        switch (id) {
            case "back" -> {
                plugin.settings().sounds().play(viewer, "menu-select");
                later(parent::open);
            }
            case "less", "more" -> {
                // Checked again at click time so that a covered money button cannot change the
                // amount.
                if (!moneyOffered()) {
                    return;
                }
                parent.money(step(parent.money(), id.equals("more"), shift));
                plugin.settings().sounds().play(viewer, "menu-select");
                refresh();
            }
            case "money" -> {
                if (!moneyOffered()) {
                    return;
                }
                // Right click steps down, any other click steps up.
                boolean down = e.getClick() == ClickType.RIGHT
                        || e.getClick() == ClickType.SHIFT_RIGHT;
                // Steps one stage at a time; shift is not passed on, so this button never jumps to
                // the highest step or to 0.
                parent.money(step(parent.money(), !down, false));
                plugin.settings().sounds().play(viewer, "menu-select");
                refresh();
            }
            case "clear" -> {
                // Removes every staged stack; the money amount stays as it is.
                parent.stakeItems().clear();
                plugin.settings().sounds().play(viewer, "menu-select");
                refresh();
            }
            default -> { }
        }
    }

    /**
     * Clicks on the player's own inventory: a staged slot is removed from the
     * stake, any other stack is staged unless that would exceed the item limit.
     */
    private void pickFromInventory(InventoryClickEvent e) {
        if (!plugin.settings().wagerItems()) {
            return;
        }
        // Limits clicks to the viewer's own inventory; a click outside the window has no clicked
        // inventory and fails this test too.
        if (!(e.getClickedInventory() instanceof PlayerInventory)) {
            return;
        }
        int slot = e.getSlot();
        ItemStack item = e.getCurrentItem();
        // Checked before the item itself so that a staged slot can be unstaged even if it is now
        // empty.
        if (parent.stakeItems().containsKey(slot)) {
            parent.stakeItems().remove(slot);
            plugin.settings().sounds().play(viewer, "menu-select");
            refresh();
            return;
        }
        if (item == null || item.getType().isAir() || Menu.isDisplayOnly(item)) {
            return;
        }
        // The limit counts kinds after merging, not staged slots.
        List<ItemStack> next = new ArrayList<>(parent.stakeItems().values());
        next.add(item);
        if (Stake.merge(next).size() > plugin.settings().maxStakeItems()) {
            plugin.fail(viewer, "stake-too-many",
                    Map.of("max", String.valueOf(plugin.settings().maxStakeItems())));
            return;
        }
        // The clone keeps the stack as it was at click time; later changes in that slot are not
        // reflected.
        parent.stakeItems().put(slot, item.clone());
        plugin.settings().sounds().play(viewer, "menu-select");
        refresh();
    }

    /**
     * Next amount on the configured money steps. Up gives the first step above the
     * current amount (or the highest), down the last step below it (or 0). Shift
     * jumps to the highest step or to 0.
     */
    private double step(double current, boolean up, boolean shift) {
        // Example: with steps 10, 100, 1000 and a current amount of 50, up gives 100 and down
        // gives 10; with shift, up gives 1000 and down gives 0.
        List<Double> stages = plugin.settings().moneySteps();
        // With no steps configured, any click resets the money to 0.
        if (stages.isEmpty()) {
            return 0;
        }
        if (shift) {
            return up ? stages.get(stages.size() - 1) : 0;
        }
        if (up) {
            for (double stage : stages) {
                if (stage > current) {
                    return stage;
                }
            }
            // At or above the highest step, going up stays on the highest step.
            return stages.get(stages.size() - 1);
        }
        // Keeps the last stage below the current amount in list order; if none is below, the
        // result is 0, for example when the amount is 5 with the steps above.
        double lower = 0;
        for (double stage : stages) {
            if (stage < current) {
                lower = stage;
            }
        }
        return lower;
    }
}
