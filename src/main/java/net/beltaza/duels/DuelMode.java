/*
 * Names the two duel modes and maps the text found in settings to one of them, returning null for
 * anything unrecognised.
 */
package net.beltaza.duels;

import java.util.Locale;

/** How a duel is fought: with the duelists' own gear or with kits. */
public enum DuelMode {

    /**
     * The duelists keep their own inventory, and the loser drops everything for the winner.
     */
    OWN_GEAR("own-gear"),

    /**
     * The 1.0.x kit duels: everything is handed back afterwards.
     */
    KIT("kit");

    private final String key;

    DuelMode(String key) {
        this.key = key;
    }

    /** How this shows up in settings.yml. */
    public String key() {
        return key;
    }

    /**
     * Reads a mode leniently, accepting a few aliases. Unknown answers are null.
     */
    public static DuelMode parse(String input) {
        if (input == null) return null;
        // Normalised first, so 'OWN_GEAR', ' Own-Gear ' and 'own_gear' all become the key
        // 'own-gear'.
        String key = input.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (DuelMode mode : values()) if (mode.key.equals(key)) return mode;
        // Aliases are matched after the same normalisation, so 'own_inventory' also gives
        // OWN_GEAR.
        return switch (key) {
            case "own", "owngear", "own-inventory", "loot" -> OWN_GEAR;
            case "kits" -> KIT;
            default -> null;
        };
    }
}
