/*
 * Stand-in for the server API's EventPriority (org.bukkit.event.EventPriority); not part of the
 * plug-in. Handlers run from LOWEST to MONITOR.
 */
package org.bukkit.event;

/**
 * The order in which handlers see an event, first to last.
 */
public enum EventPriority {
    /** Runs first. */
    LOWEST,
    /** Runs after LOWEST. */
    LOW,
    /** The default. */
    NORMAL,
    /** Runs after NORMAL. */
    HIGH,
    /** The last that should change the outcome. */
    HIGHEST,
    /** Runs last, only to watch the outcome. */
    MONITOR
}
