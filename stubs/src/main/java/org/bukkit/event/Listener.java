/*
 * Stand-in for the server API's Listener (org.bukkit.event.Listener); not part of the plug-in.
 * Marks a class whose @EventHandler methods receive events.
 */
package org.bukkit.event;

/**
 * A class with event handler methods.
 */
public interface Listener {
}
