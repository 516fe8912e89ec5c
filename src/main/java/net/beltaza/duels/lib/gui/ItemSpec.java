/*
 * One configured menu item: material, name and lore as written in the menu file. build() makes a
 * fresh stack from it, with the placeholders filled and the colours applied; a material of AIR
 * builds to an air stack without meta, which callers treat as an empty slot.
 */
package net.beltaza.duels.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.duels.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The template of a menu item.
 */
public final class ItemSpec {

    private final Material material;
    /** Null when the item keeps the game's own name. */
    private final String name;
    private final List<String> lore;

    ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
    }

    /**
     * @param values placeholder values for name and lore; not changed
     * @return a new stack of the configured material
     */
    public ItemStack build(Map<String, String> values) {
        return build(values, null, null);
    }

    /**
     * @param values   placeholder values for name and lore; not changed
     * @param name     a name to show instead of the configured one, or null
     * @param material a material to use instead of the configured one, or null
     * @return a new stack
     */
    public ItemStack build(Map<String, String> values, String name, Material material) {
        ItemStack stack = new ItemStack(material != null ? material : this.material);
        ItemMeta meta = stack.getType().isAir() ? null : stack.getItemMeta();
        if (meta == null) return stack;
        String shown = name != null ? name : this.name;
        if (shown != null) meta.setDisplayName(Text.item(Text.apply(shown, values)));
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (String line : lore) lines.add(Text.item(Text.apply(line, values)));
            meta.setLore(lines);
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
