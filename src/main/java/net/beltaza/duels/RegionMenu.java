/*
 * A Menu where the viewer picks regions for the open queue. The constructor seeds chosen from the
 * player's saved regions; draw renders the configured layout and puts one pane per configured
 * region into the slots marked by the region symbol; onClick edits chosen and calls refresh to
 * redraw. regionSlots is rebuilt by every draw and read by onClick, so a click maps to the region
 * drawn in that slot. Confirming saves chosen to stats and passes it to the queue.
 */
package net.beltaza.duels;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.beltaza.duels.lib.gui.ItemSpec;
import net.beltaza.duels.lib.gui.Menu;
import net.beltaza.duels.lib.gui.MenuConfig;
import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * <p><strong>The region menu: select which regions someone wants to duel in.</strong></p>
 *
 * <p>Each region pane shows how many arenas are free there. No selection means any region.
 * Confirming saves the choice and joins the queue with it.</p>
 */
public final class RegionMenu extends Menu {

    private final DuelsPlugin plugin;
    private final MenuConfig config;

    /**
     * Ordered selection, saved regions first and later toggles appended; empty means any region.
     */
    private final Set<String> chosen;

    /** Menu slot to the region shown there. */
    private final Map<Integer, String> regionSlots = new LinkedHashMap<>();

    /** When the menu opened; confirm clicks within the click delay are ignored. */
    private final long openedAt = System.currentTimeMillis();

    public RegionMenu(Player viewer, DuelsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.regionMenuConfig();

        /* start from the player's saved choice */
        this.chosen = new LinkedHashSet<>(plugin.stats().regions(viewer.getUniqueId()));
        this.chosen.retainAll(plugin.arenas().regions()); // drop regions no longer configured
    }

    // ------------------------------------------------------------------ //

    @Override
    protected String title() {
        return Text.apply(config.title(), values());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    // ------------------------------------------------------------------ //

    private Map<String, String> values() {
        // Placeholders shared by the title and every item, with stats from the viewer's record.
        var stats = plugin.stats().of(viewer.getUniqueId(), viewer.getName());

        Map<String, String> v = new HashMap<>();
        v.put("player", viewer.getName());
        v.put("wins", String.valueOf(stats.wins()));
        v.put("losses", String.valueOf(stats.losses()));
        v.put("streak", String.valueOf(stats.streak()));
        v.put("best", String.valueOf(stats.best()));
        v.put("queued", String.valueOf(plugin.queue().size()));
        v.put("free", String.valueOf(plugin.arenas().freeCount()));
        // Shows the "region-any" word when nothing is chosen, otherwise the display names joined
        // by names.
        v.put("chosen", chosen.isEmpty() ? plugin.word("region-any") : names(chosen));
        return v;
    }

    private String names(Set<String> regions) {
        StringBuilder sb = new StringBuilder();
        for (String region : regions) {
            if (sb.length() > 0) sb.append("&7, ");
            sb.append(plugin.settings().regionName(region));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ //

    @Override
    protected void draw() {
        Map<String, String> values = values();
        Inventory inv = getInventory();
        // Region panes go into the layout slots marked with this character.
        char symbol = plugin.regionSymbol();

        config.render(inv, values, symbol);

        /* "any" shows as selected when no region is chosen. */
        for (int slot : config.slotsOfAction("any")) {
            put(inv, slot, chosen.isEmpty() ? "any-selected" : "any", values, null);
        }

        /* region panes; a region's own icon, if configured, is passed to the item. */
        regionSlots.clear();
        List<Integer> slots = config.layout().slotsOf(symbol);
        List<String> regions = plugin.arenas().regions();

        int index = 0;
        for (String region : regions) {
            // Regions beyond the marked slots get no pane: with 5 slots and 7 regions only the
            // first 5 are shown; with 5 slots and 3 regions the last 2 slots get filler.
            if (index >= slots.size()) break;

            // A copy, so "free" is overridden with this region's own count for this pane only.
            Map<String, String> rv = new HashMap<>(values);
            rv.put("region", plugin.settings().regionName(region));
            rv.put("free", String.valueOf(plugin.arenas().freeCount(region)));

            int slot = slots.get(index++);
            put(inv, slot,
                chosen.contains(region) ? "region-selected" : "region",
                rv, plugin.settings().regionIcon(region, null));
            regionSlots.put(slot, region);
        }

        /* remaining region slots get the filler item. */
        while (index < slots.size()) {
            put(inv, slots.get(index++), "filler", values, null);
        }
    }

    private void put(Inventory inv, int slot, String key, Map<String, String> values, Material icon) {
        ItemSpec spec = config.item(key);
        // Nothing is placed when the item key is not configured or the slot lies outside the
        // inventory.
        if (spec == null || slot < 0 || slot >= inv.getSize()) return;

        ItemStack stack = spec.build(values, null, icon);
        // An item that builds to air empties the slot.
        inv.setItem(slot, stack.getType().isAir() ? null : stack);
    }

    // ------------------------------------------------------------------ //

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        int slot = event.getSlot();

        /* region pane? toggle it */
        String region = regionSlots.get(slot);
        if (region != null) {
            // remove returns false when the region was not selected, so one click turns it on or
            // off.
            if (!chosen.remove(region)) chosen.add(region);
            plugin.settings().sounds().play(viewer, "menu-select");
            // Redrawing also rebuilds regionSlots from the current regions.
            refresh();
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) return;

        switch (action.toLowerCase(Locale.ROOT)) {
            case "any" -> {
                chosen.clear();
                plugin.settings().sounds().play(viewer, "menu-select");
                refresh();
            }
            case "cancel" -> {
                later(viewer::closeInventory);
                plugin.settings().sounds().play(viewer, "cancelled");
            }
            // A confirm within clickDelayMillis of opening does nothing: with a delay of 500 ms, a
            // click 300 ms after opening leaves the menu open.
            case "confirm" -> {
                /* ignore confirm clicks right after opening */
                if (System.currentTimeMillis() - openedAt < plugin.settings().clickDelayMillis()) return;

                later(viewer::closeInventory);
                // The choice is saved before joining, so it comes back next time even if the join
                // is refused; the same chosen set is then passed to joinQueue.
                plugin.stats().regions(viewer.getUniqueId(), viewer.getName(), chosen);
                plugin.commands().joinQueue(viewer, chosen);
            }
            default -> { /* unknown action: ignored */ }
        }
    }

    // ------------------------------------------------------------------ //

    /**
     * Opens the menu on the player's entity scheduler, if the player is still online.
     */
    static void open(Player player, DuelsPlugin plugin) {
        Scheduler.atEntity(plugin, player, () -> {
            // Checked when the task runs, since the player may leave between scheduling and
            // running.
            if (!player.isOnline()) return;
            new RegionMenu(player, plugin).open();
            plugin.settings().sounds().play(player, "menu-open");
        });
    }
}
