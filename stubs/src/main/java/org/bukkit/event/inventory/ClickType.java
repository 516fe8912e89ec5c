/*
 * Stand-in for the server API's ClickType (org.bukkit.event.inventory.ClickType); not part of the
 * plug-in. The ways a player can click in an inventory window.
 */
package org.bukkit.event.inventory;

/**
 * How a player clicked in an inventory window.
 */
public enum ClickType {
    /** Left mouse button. */
    LEFT,
    /** Shift and left mouse button. */
    SHIFT_LEFT,
    /** Right mouse button. */
    RIGHT,
    /** Shift and right mouse button. */
    SHIFT_RIGHT,
    /** Left click on the window border. */
    WINDOW_BORDER_LEFT,
    /** Right click on the window border. */
    WINDOW_BORDER_RIGHT,
    /** Middle mouse button. */
    MIDDLE,
    /** A number key (hotbar swap). */
    NUMBER_KEY,
    /** A double click. */
    DOUBLE_CLICK,
    /** The drop key. */
    DROP,
    /** Control and the drop key. */
    CONTROL_DROP,
    /** Any click in creative mode. */
    CREATIVE,
    /** The off-hand swap key. */
    SWAP_OFFHAND,
    /** Anything else. */
    UNKNOWN;

    /** Whether it is a left click (plain, shifted, double or creative). */
    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT || this == DOUBLE_CLICK || this == CREATIVE;
    }

    /** Whether it is a right click (plain or shifted). */
    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    /** Whether shift was held. */
    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }

    /** Whether it came from the keyboard. */
    public boolean isKeyboardClick() {
        return this == NUMBER_KEY || this == DROP || this == CONTROL_DROP || this == SWAP_OFFHAND;
    }
}
