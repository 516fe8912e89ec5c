/*
 * Stand-in for the server API (org.bukkit.plugin.ServicePriority), not part of the plug-in: the
 * order among providers of one service.
 */
package org.bukkit.plugin;

/** Priority of a service provider; the highest wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
