/*
 * Reads every kit under the kits section into a map keyed by lower-cased id in config order,
 * adding the own-backpack kit only when none could be read. Lookups lower-case the requested id
 * the same way, and fallback returns the first kit when the id misses.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The configured kits in config order - the first one is the fallback.
 */
public final class Kits {

    private final Map<String, Kit> byId = new LinkedHashMap<>();

    private Kits() {}

    /** Reads the `kits` section of settings.yml. Never empty: at least the own backpack. */
    public static Kits read(ConfigurationSection section, Logger log) {
        Kits kits = new Kits();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection kitSection = section.getConfigurationSection(id);
                if (kitSection == null) {
                    log.warning("kits." + id + " is not a section - it was skipped.");
                    continue;
                }
                String lower = id.toLowerCase(Locale.ROOT);
                // Ids that differ only in case share one key; the later section replaces the
                // earlier kit but keeps the first one's position.
                kits.byId.put(lower, Kit.read(lower, kitSection, log));
            }
        }
        if (kits.byId.isEmpty()) {
            log.warning("No usable kit in settings.yml - duels are fought with whatever the players are carrying.");
            Kit own = Kit.ownBackpack();
            kits.byId.put(own.id(), own);
        }
        return kits;
    }

    /** null if there is no kit with this id. */
    public Kit get(String id) {
        // "PvP" and "pvp" find the same kit.
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns a new list on every call, so callers can change it without touching the map.
     */
    public List<Kit> all() { return new ArrayList<>(byId.values()); }

    public int count() { return byId.size(); }

    /**
     * The requested kit or - if the id is null or unknown - the first in the config.
     */
    public Kit fallback(String id) {
        Kit kit = get(id);
        // read is the only way to build Kits and never leaves byId empty, so next() always has a
        // kit to return.
        return kit != null ? kit : byId.values().iterator().next();
    }
}
