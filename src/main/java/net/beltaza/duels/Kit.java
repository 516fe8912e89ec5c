/*
 * Holds one kit parsed from settings: an icon, a display name, items by main-inventory slot, four
 * armour pieces and an off-hand item, or a flag that leaves the duelist's own inventory in place.
 * read builds a kit through stack and material, which skip bad entries with a warning instead of
 * failing, so a partly wrong section still gives a usable kit. apply clears a player inventory and
 * fills it with copies of the stored stacks, so the stored stacks themselves are never handed out.
 */
package net.beltaza.duels;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A kit as defined under `kits` in settings.yml.
 */
public final class Kit {
    /**
     * Id of the kit built by ownBackpack.
     */
    public static final String OWN = "own";

    private final String id;
    private final String displayName;
    private final Material icon;
    private final boolean ownInventory;
    /** slot 0..35 - main inventory, hotbar 0..8 */
    private final Map<Integer, ItemStack> items;
    /** helmet, chestplate, leggings, boots */
    private final ItemStack[] armour;
    private final ItemStack offhand;

    private Kit(String id, String displayName, Material icon, boolean ownInventory,
                Map<Integer, ItemStack> items, ItemStack[] armour, ItemStack offhand) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.ownInventory = ownInventory;
        this.items = items;
        this.armour = armour;
        this.offhand = offhand;
    }

    /** Synthetic kit without content: duelists fight with their own backpack. */
    static Kit ownBackpack() {
        // The armour array holds four nulls and there is no offhand, so size() is 0 and apply
        // returns at once because ownInventory is true.
        return new Kit(OWN, "Your own backpack", Material.CHEST, true,
                Map.of(), new ItemStack[4], null);
    }

    /** Reads one kit from its `kits.<id>` section. */
    static Kit read(String id, ConfigurationSection section, Logger log) {
        String name = section.getString("display-name", id);

        Material icon = material(section.getString("icon", "IRON_SWORD"),
                section.getCurrentPath() + ".icon", log);
        // An unknown icon, or one that exists only as a block, falls back to IRON_SWORD.
        if (icon == null || !icon.isItem()) icon = Material.IRON_SWORD;

        boolean ownInventory = section.getBoolean("own-inventory", false);

        // items as a section: slot -> material and amount
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        ConfigurationSection itemSection = section.getConfigurationSection("items");
        if (itemSection != null) {
            // Keys are read one level deep, and each must be a slot number.
            for (String key : itemSection.getKeys(false)) {
                int slot;
                try {
                    slot = Integer.parseInt(key.trim());
                } catch (NumberFormatException e) {
                    log.warning("kits." + id + ".items: '" + key
                            + "' is not a slot number - the entry was skipped.");
                    continue;
                }
                // "9" is kept, while "36" and "-1" are skipped with a warning.
                if (slot < 0 || slot > 35) {
                    log.warning("kits." + id + ".items: slot " + slot
                            + " is outside 0-35 - armour goes under `armour`, the off hand under `offhand`.");
                    continue;
                }
                ItemStack stack = stack(itemSection.getString(key, ""),
                        "kits." + id + ".items." + key, log);
                // A null stack means the material or text was unusable; that slot stays empty.
                if (stack != null) items.put(slot, stack);
            }
        }

        // armour
        ItemStack[] armour = new ItemStack[4];
        ConfigurationSection armourSection = section.getConfigurationSection("armour");
        // The spelling "armor" is accepted when "armour" is absent.
        if (armourSection == null) armourSection = section.getConfigurationSection("armor");
        if (armourSection != null) {
            armour[0] = stack(armourSection.getString("helmet", ""), "kits." + id + ".armour.helmet", log);
            armour[1] = stack(armourSection.getString("chestplate", ""), "kits." + id + ".armour.chestplate", log);
            armour[2] = stack(armourSection.getString("leggings", ""), "kits." + id + ".armour.leggings", log);
            armour[3] = stack(armourSection.getString("boots", ""), "kits." + id + ".armour.boots", log);
        }

        // A missing or blank offhand gives null, so the off hand is emptied by apply.
        ItemStack offhand = stack(section.getString("offhand", ""), "kits." + id + ".offhand", log);

        return new Kit(id, name, icon, ownInventory, items, armour, offhand);
    }

    /**
     * Reads `<material> <quantity>` - quantity is optional and defaults to 1.
     * The quantity is clamped to 1..max stack size; unknown materials and
     * non-items are left out with a warning.
     */
    private static ItemStack stack(String raw, String path, Logger log) {
        if (raw == null || raw.isBlank()) return null;
        // "  diamond_sword   1 " splits into "diamond_sword" and "1"; words after the amount are
        // ignored.
        String[] parts = raw.trim().split("\\s+");
        Material material = material(parts[0], path, log);
        if (material == null) return null;
        if (!material.isItem() || material.isAir()) {
            log.warning(path + ": '" + parts[0] + "' exists as a block but not as an item"
                    + " - it was left out of the kit.");
            return null;
        }
        int amount = 1;
        if (parts.length > 1) {
            try {
                amount = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                log.warning(path + ": '" + parts[1] + "' is not a number - 1 is used.");
            }
        }
        // An amount above the material's max stack size is cut to that size, so 100 of a 64-stack
        // item gives 64; 0 or a negative amount gives 1.
        amount = Math.max(1, Math.min(material.getMaxStackSize(), amount));
        return new ItemStack(material, amount);
    }

    /** null for a blank or unknown name - the entry is then left out. */
    private static Material material(String name, String path, Logger log) {
        if (name == null || name.isBlank()) return null;
        // The lookup uses the trimmed, upper-cased name, so "iron_sword" and "IRON_SWORD" match
        // the same material.
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        if (material == null) {
            log.warning(path + ": unknown material '" + name + "' - it was left out.");
        }
        return material;
    }

    public String id() { return id; }

    public String displayName() { return displayName; }

    public Material icon() { return icon; }

    /** Whether the duelist fights with his own backpack. */
    public boolean keepsOwnInventory() { return ownInventory; }

    /** Number of configured stacks. */
    public int size() {
        // Counts stacks, not items: two slot entries, a helmet and an offhand give 4.
        int n = items.size() + (offhand == null ? 0 : 1);
        for (ItemStack piece : armour) if (piece != null) n++;
        return n;
    }

    /** Hands the kit to a duelist. A kit that keeps the own inventory leaves it untouched. */
    void apply(PlayerInventory inventory) {
        if (ownInventory) return;
        // Armour and off hand are emptied explicitly as well as through clear(), so slots the kit
        // leaves empty end up empty.
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);
        inventory.clear();
        // clone: the configured stacks must not be shared between two players
        items.forEach((slot, stack) -> inventory.setItem(slot, stack.clone()));
        // copy() returns null for an empty armour slot, which empties that slot on the player.
        inventory.setHelmet(copy(armour[0]));
        inventory.setChestplate(copy(armour[1]));
        inventory.setLeggings(copy(armour[2]));
        inventory.setBoots(copy(armour[3]));
        inventory.setItemInOffHand(copy(offhand));
    }

    private static ItemStack copy(ItemStack stack) {
        return stack == null ? null : stack.clone();
    }
}
