/*
 * Part of the host stand-in, not of the plug-in: the item meta behind ItemStack.getItemMeta.
 * Display name, lore, enchantments, hidden tooltip parts and a persistent data container, with
 * value equality, a deep clone, and a plain map form for the object streams.
 */
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The meta of an item.
 */
public final class StandInItemMeta implements ItemMeta {

    private String displayName;
    /** Null while no lore is set; never an empty list. */
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    /** An empty meta. */
    public StandInItemMeta() {
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // This stub takes 1 as the lowest allowed level, where Bukkit compares against the
        // enchantment's own start level; both check the maximum level and skip the check when
        // ignoreLevelRestriction is true.
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether nothing at all is set, so an item need not keep this meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = getItemFlags();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The meta as a plain map: {@code display-name}, {@code lore}, {@code enchants} (key to
     * level), {@code flags} and {@code data} (the persistent data), each only when set.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((ench, level) -> levels.put(ench.getKey().toString(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            flags.forEach(flag -> names.add(flag.name()));
            map.put("flags", names);
        }
        if (!data.isEmpty()) {
            map.put("data", data.serialize());
        }
        return map;
    }

    /** A meta from the map {@link #serialize} gave; unknown enchantments and flags are skipped. */
    public static StandInItemMeta deserialize(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("display-name") != null) {
            meta.displayName = map.get("display-name").toString();
        }
        if (map.get("lore") instanceof List<?> lines) {
            List<String> text = new ArrayList<>();
            lines.forEach(line -> text.add(String.valueOf(line)));
            meta.setLore(text);
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((key, level) -> {
                NamespacedKey parsed = key == null || key.toString().isEmpty()
                        ? null : NamespacedKey.fromString(key.toString());
                Enchantment ench = parsed == null ? null : Enchantment.getByKey(parsed);
                if (ench != null && level instanceof Number n) {
                    meta.enchants.put(ench, n.intValue());
                }
            });
        }
        if (map.get("flags") instanceof List<?> names) {
            for (Object name : names) {
                for (ItemFlag flag : ItemFlag.values()) {
                    if (flag.name().equals(String.valueOf(name))) {
                        meta.flags.add(flag);
                    }
                }
            }
        }
        if (map.get("data") instanceof Map<?, ?> values) {
            meta.data = StandInPersistentDataContainer.deserialize(values);
        }
        return meta;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta m
                && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants)
                && flags.equals(m.flags)
                && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, data);
    }

    @Override
    public String toString() {
        return "meta" + serialize();
    }
}
