/*
 * Shows one toggle per rule key and flips that rule on the parent duel menu when clicked, then
 * redraws. The rules are kept on the parent, so changes remain when the back slot reopens it.
 */
package net.beltaza.duels;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.duels.lib.gui.ItemSpec;
import net.beltaza.duels.lib.gui.Menu;
import net.beltaza.duels.lib.gui.MenuConfig;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Submenu of the duel menu that toggles the offered rules. */
public final class OptionsMenu extends Menu {

    private final DuelsPlugin plugin;
    private final MenuConfig config;
    private final DuelMenu parent;

    public OptionsMenu(Player viewer, DuelsPlugin plugin, DuelMenu parent) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.optionsMenuConfig();
        this.parent = parent;
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), Map.of("player", parent.opponentName()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> base = new HashMap<>();
        base.put("player", parent.opponentName());
        Inventory inventory = getInventory();
        // The configured layout is rendered first with the opponent's name, and option slots are
        // overwritten afterwards.
        config.render(inventory, base);

        for (String action : Rules.KEYS) {
            Settings.Option option = plugin.settings().options().get(action);
            // Missing, not offered and pointless options get filler, and onClick ignores them
            // under the same test.
            if (option == null || !option.offered() || pointless(action)) {
                // Options that are not offered or have no effect get the filler.
                config.fill(inventory, action);
                continue;
            }
            Map<String, String> values = new HashMap<>(base);
            boolean on = parent.rules().allows(action);
            values.put("state", plugin.word(on ? "option-on" : "option-off"));
            for (int slot : config.slotsOfAction(action)) {
                // The item key follows the state: "loot" when on, "loot-off" when off, falling
                // back to "loot" if no off item exists; with neither, the slot keeps what render
                // placed.
                ItemSpec spec = config.item(on ? action : action + "-off");
                if (spec == null) {
                    spec = config.item(action);
                }
                if (spec != null) {
                    inventory.setItem(slot, spec.build(values));
                }
            }
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        String action = config.actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        if (action.equals("back")) {
            plugin.settings().sounds().play(viewer, "menu-select");
            // Reopening the parent goes through later instead of being called directly inside
            // the click handler.
            later(parent::open);
            return;
        }
        Settings.Option option = plugin.settings().options().get(action);
        if (option != null && option.offered() && !pointless(action)) {
            // The flipped rule set from with is stored on the parent, and refresh redraws from it.
            parent.rules(parent.rules().with(action, !parent.rules().allows(action)));
            plugin.settings().sounds().play(viewer, "menu-select");
            refresh();
        }
    }

    /** The loot option has no effect in kit mode. */
    private boolean pointless(String action) {
        return action.equals("loot") && plugin.settings().mode() == DuelMode.KIT;
    }
}
