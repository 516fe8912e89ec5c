/*
 * A menu read from its file: the layout (one string of nine symbols per row, slot = row * 9 +
 * column), the title beside it, and the items under items.<key>, each with an optional symbol, a
 * material, a name, lore and an action that defaults to its key. The item called "filler" covers
 * slots that have nothing to offer, and its slots have no action. Problems in the file are logged
 * and the menu is built from what is usable; loading never throws.
 */
package net.beltaza.duels.lib.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Layout, title and items of one menu.
 */
public final class MenuConfig {

    /** The key of the item that covers unused slots. */
    private static final String FILLER = "filler";

    private final String title;
    private final Layout layout;
    private final Map<String, ItemSpec> items;
    /** Item key to its action. */
    private final Map<String, String> actions;
    /** Layout symbol to the key of the item it stands for. */
    private final Map<Character, String> keys;

    private MenuConfig(String title, Layout layout, Map<String, ItemSpec> items,
                       Map<String, String> actions, Map<Character, String> keys) {
        this.title = title;
        this.layout = layout;
        this.items = items;
        this.actions = actions;
        this.keys = keys;
    }

    /**
     * The symbols of the layout, slot by slot.
     */
    public static final class Layout {

        private final char[] symbols;

        private Layout(char[] symbols) {
            this.symbols = symbols;
        }

        /**
         * @return the slots holding the symbol, row by row from the top left
         */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < symbols.length; slot++) {
                if (symbols[slot] == symbol) slots.add(slot);
            }
            return slots;
        }
    }

    /**
     * Reads a menu file.
     *
     * @param yaml       the file's content
     * @param layoutPath the path of the layout list, e.g. {@code menu.layout}; the title is the
     *                   {@code title} beside it
     * @param log        where problems are reported
     * @return the menu
     */
    public static MenuConfig load(ConfigurationSection yaml, String layoutPath, Logger log) {
        List<String> rows = yaml.getStringList(layoutPath);
        if (rows.isEmpty()) {
            log.warning(layoutPath + " has no rows - the menu is one empty row.");
            rows = List.of("");
        } else if (rows.size() > 6) {
            log.warning(layoutPath + " has " + rows.size() + " rows - only the first 6 are used.");
            rows = rows.subList(0, 6);
        }
        char[] symbols = new char[rows.size() * 9];
        Arrays.fill(symbols, ' ');
        for (int row = 0; row < rows.size(); row++) {
            String line = rows.get(row);
            if (line.length() != 9) {
                log.warning("Row " + (row + 1) + " of " + layoutPath + " has " + line.length()
                        + " symbols instead of 9.");
            }
            for (int column = 0; column < Math.min(9, line.length()); column++) {
                symbols[row * 9 + column] = line.charAt(column);
            }
        }

        Map<String, ItemSpec> items = new HashMap<>();
        Map<String, String> actions = new HashMap<>();
        Map<Character, String> keys = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        for (String key : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(key);
            String materialName = item == null ? null : item.getString("material");
            Material material = materialName == null ? null : Material.matchMaterial(materialName);
            if (material == null) {
                log.warning("items." + key + " has no known material ('" + materialName + "') - it is left out.");
                continue;
            }
            items.put(key, new ItemSpec(material, item.getString("name"), item.getStringList("lore")));
            actions.put(key, item.getString("action", key));
            String symbol = item.getString("symbol", "");
            if (!symbol.isEmpty() && keys.putIfAbsent(symbol.charAt(0), key) != null) {
                log.warning("items." + key + " has the symbol of items." + keys.get(symbol.charAt(0))
                        + " - the symbol stays with that one.");
            }
        }
        int dot = layoutPath.lastIndexOf('.');
        String title = yaml.getString(layoutPath.substring(0, dot + 1) + "title", "");
        return new MenuConfig(title, new Layout(symbols), items, actions, keys);
    }

    /**
     * @return the title as written, with placeholders and '&' codes
     */
    public String title() {
        return title;
    }

    /**
     * @return the number of rows, 1 to 6
     */
    public int rows() {
        return layout.symbols.length / 9;
    }

    /**
     * @return the layout's symbols
     */
    public Layout layout() {
        return layout;
    }

    /**
     * @return the item with that key, whether or not the layout shows it; null when not defined
     */
    public ItemSpec item(String key) {
        return items.get(key);
    }

    /**
     * @return the action of the item whose symbol is at the slot; null for a symbol without an
     *         item, for the filler, and for a slot outside the layout
     */
    public String actionAt(int slot) {
        if (slot < 0 || slot >= layout.symbols.length) return null;
        String key = keys.get(layout.symbols[slot]);
        return key == null || key.equals(FILLER) ? null : actions.get(key);
    }

    /**
     * @return the slots whose item has this action, row by row from the top left
     */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < layout.symbols.length; slot++) {
            if (action.equals(actionAt(slot))) slots.add(slot);
        }
        return slots;
    }

    /**
     * Puts each symbol's item, built with the values, into the symbol's slots; slots of the
     * skipped symbols and of symbols without an item are not touched.
     *
     * @param skip symbols whose slots the menu fills itself
     */
    public void render(Inventory inventory, Map<String, String> values, char... skip) {
        for (int slot = 0; slot < layout.symbols.length; slot++) {
            char symbol = layout.symbols[slot];
            if (new String(skip).indexOf(symbol) >= 0) continue;
            String key = keys.get(symbol);
            if (key != null) put(inventory, slot, items.get(key).build(values));
        }
    }

    /**
     * Covers every slot of the action with the filler item, or empties them without a filler.
     */
    public void fill(Inventory inventory, String action) {
        ItemSpec filler = items.get(FILLER);
        for (int slot : slotsOfAction(action)) {
            put(inventory, slot, filler == null ? null : filler.build(Map.of()));
        }
    }

    /** Sets the slot, if the inventory has it; an air stack empties it. */
    private static void put(Inventory inventory, int slot, ItemStack stack) {
        if (slot >= inventory.getSize()) return;
        inventory.setItem(slot, stack == null || stack.getType().isAir() ? null : stack);
    }
}
