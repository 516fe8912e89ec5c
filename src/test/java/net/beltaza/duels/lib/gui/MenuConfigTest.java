/*
 * Checks how a menu file maps slots to symbols and actions: row-major slots, actions defaulting to
 * the item key, no action for the filler, for tray symbols without an item and outside the layout.
 */
package net.beltaza.duels.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MenuConfigTest {

    @Test
    void mapsSlotsToActions() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("""
                menu:
                  title: "&8Duel %player%"
                  layout:
                    - "-r--a-a-c"
                    - "c---a----"
                items:
                  filler:
                    symbol: "-"
                    material: GRAY_STAINED_GLASS_PANE
                  region:
                    symbol: "r"
                    material: COMPASS
                  go:
                    symbol: "c"
                    material: LIME_STAINED_GLASS_PANE
                    action: confirm
                  stake-empty:
                    material: BARRIER
                """);

        // The second argument names the layout list inside the YAML; each of its two strings
        // becomes a row.
        MenuConfig config = MenuConfig.load(yaml, "menu.layout", Logger.getLogger("test"));

        assertEquals(2, config.rows());
        assertEquals("&8Duel %player%", config.title());
        // Slot 1 is the 'r' in row 0, and the region item sets no action, so its action is the
        // item key.
        assertEquals("region", config.actionAt(1));
        // Slots run row-major, nine per row, so slot 9 is the 'c' that opens row 1, whose item
        // sets action confirm.
        assertEquals("confirm", config.actionAt(9));
        // Slot 0 holds the filler symbol, which gets no action.
        assertNull(config.actionAt(0));
        // Slot 4 holds 'a', which no item names.
        assertNull(config.actionAt(4));
        // Two rows make slots 0 to 17, so 18 is outside the layout.
        assertNull(config.actionAt(18));
        assertEquals(List.of(8, 9), config.slotsOfAction("confirm"));
        // An explicit action replaces the item key, so the key 'go' finds no slots.
        assertEquals(List.of(), config.slotsOfAction("go"));
        // Row 0 gives 4 and 6; row 1 gives 9 + 4 = 13.
        assertEquals(List.of(4, 6, 13), config.layout().slotsOf('a'));
        // An item with no symbol still loads under its key.
        assertNotNull(config.item("stake-empty"));
        assertNull(config.item("missing"));
    }
}
