/*
 * Stand-in for the server API's Action (org.bukkit.event.block.Action); not part of the plug-in.
 * The kinds of click a PlayerInteractEvent reports.
 */
package org.bukkit.event.block;

/**
 * What a player did with the hand.
 */
public enum Action {
    /** Left click on a block. */
    LEFT_CLICK_BLOCK,
    /** Right click on a block. */
    RIGHT_CLICK_BLOCK,
    /** Left click into the air. */
    LEFT_CLICK_AIR,
    /** Right click into the air. */
    RIGHT_CLICK_AIR,
    /** Stepping on a pressure plate, tripwire or farmland. */
    PHYSICAL
}
