/*
 * Immutable set of five duel switches addressed by the string keys in KEYS: allows reads one, with
 * returns a copy with one changed, and off lists the forbidden keys.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.List;

/**
 * What a duel allows: ender pearls, golden apples, potions, building and loot.
 */
public record Rules(boolean pearls, boolean goldenApples, boolean potions, boolean building, boolean loot) {

    public static final List<String> KEYS = List.of("ender-pearls", "golden-apples", "potions", "building", "loot");

    /** Everything allowed. */
    public static Rules all() {
        return new Rules(true, true, true, true, true);
    }

    public boolean allows(String key) {
        return switch (key) {
            case "ender-pearls" -> pearls;
            case "golden-apples" -> goldenApples;
            case "potions" -> potions;
            case "building" -> building;
            case "loot" -> loot;
            // Any key outside KEYS counts as allowed, and with leaves the rules unchanged for it.
            default -> true;
        };
    }

    public Rules with(String key, boolean allowed) {
        return switch (key) {
            case "ender-pearls" -> new Rules(allowed, goldenApples, potions, building, loot);
            case "golden-apples" -> new Rules(pearls, allowed, potions, building, loot);
            case "potions" -> new Rules(pearls, goldenApples, allowed, building, loot);
            case "building" -> new Rules(pearls, goldenApples, potions, allowed, loot);
            case "loot" -> new Rules(pearls, goldenApples, potions, building, allowed);
            default -> this;
        };
    }

    /** The keys this rule set forbids, in a fixed order. */
    public List<String> off() {
        List<String> off = new ArrayList<>();
        // Walking KEYS fixes the order: Rules.all().with("loot", false).with("potions",
        // false).off() gives [potions, loot].
        for (String key : KEYS) if (!allows(key)) off.add(key);
        return off;
    }
}
