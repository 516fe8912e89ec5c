/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion
 * (me.clip.placeholderapi.expansion.PlaceholderExpansion); not part of the plug-in. An expansion
 * answers %<identifier>_<params>% placeholders; register() puts it into the registry that
 * PlaceholderAPI.setPlaceholders reads, replacing an expansion with the same identifier.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A placeholder expansion.
 */
public abstract class PlaceholderExpansion {

    /** The identifier, the part of a placeholder before the first underscore. */
    public abstract String getIdentifier();

    /** Who wrote the expansion. */
    public abstract String getAuthor();

    /** The expansion's version. */
    public abstract String getVersion();

    /** Whether the expansion stays registered when the expansions are reloaded. */
    public boolean persist() {
        return false;
    }

    /** Whether the expansion may be registered now. */
    public boolean canRegister() {
        return true;
    }

    /**
     * Registers the expansion, replacing one with the same identifier.
     *
     * @return false if {@link #canRegister()} says no
     */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    /**
     * Removes the expansion from the registry.
     *
     * @return whether it was registered
     */
    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    /**
     * The value of the placeholder {@code %<identifier>_<params>%} for the player (may be null).
     *
     * @return null to leave the placeholder as it is
     */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    /**
     * The value of the placeholder for an online player (or null); the default answers nothing.
     *
     * @return null to leave the placeholder as it is
     */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
