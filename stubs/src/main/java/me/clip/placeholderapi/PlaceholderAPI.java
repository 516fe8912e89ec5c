/*
 * Stand-in for PlaceholderAPI's static entry point (me.clip.placeholderapi.PlaceholderAPI); not
 * part of the plug-in. Holds the registered expansions by identifier and fills
 * %<identifier>_<params>% placeholders in a text through them; a placeholder no expansion
 * answers stays as it is.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Placeholder replacement.
 */
public final class PlaceholderAPI {

    /** {@code %identifier_params%}: the identifier runs to the first underscore. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * Replaces every {@code %identifier_params%} in the text by what the expansion with that
     * identifier answers for the player; unknown identifiers and null answers stay as they are.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = getExpansion(m.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Registers the expansion under its (lower-cased) identifier, replacing any other.
     *
     * @return false if the identifier is null or blank
     */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isBlank()) {
            return false;
        }
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /**
     * Removes the expansion if it is the one registered under its identifier.
     *
     * @return whether it was removed
     */
    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        return id != null && EXPANSIONS.remove(id.toLowerCase(Locale.ROOT), expansion);
    }

    /** The expansion registered under the identifier (any case), or null. */
    private static PlaceholderExpansion getExpansion(String identifier) {
        return identifier == null ? null : EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** Whether an expansion is registered under the identifier (any case). */
    public static boolean isRegistered(String identifier) {
        return getExpansion(identifier) != null;
    }
}
