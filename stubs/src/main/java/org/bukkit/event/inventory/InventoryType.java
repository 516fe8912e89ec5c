/*
 * Stand-in for the server API's InventoryType (org.bukkit.event.inventory.InventoryType); not part
 * of the plug-in. The kinds of inventory, with their usual size and title; SlotType tells what a
 * slot is.
 */
package org.bukkit.event.inventory;

/**
 * The kinds of inventory.
 */
public enum InventoryType {
    /** A chest or a plug-in's inventory (a multiple of 9 slots). */
    CHEST(27, "Chest"),
    /** A dispenser. */
    DISPENSER(9, "Dispenser"),
    /** A dropper. */
    DROPPER(9, "Dropper"),
    /** A furnace: ingredient, fuel, result. */
    FURNACE(3, "Furnace"),
    /** A crafting table: result and 3x3 grid. */
    WORKBENCH(10, "Crafting"),
    /** The player's own crafting grid: result and 2x2 grid. */
    CRAFTING(5, "Crafting"),
    /** An enchanting table. */
    ENCHANTING(2, "Enchanting"),
    /** A brewing stand. */
    BREWING(5, "Brewing"),
    /** A player's inventory: 36 storage, 4 armour, 1 off-hand slot. */
    PLAYER(41, "Player"),
    /** An ender chest. */
    ENDER_CHEST(27, "Ender Chest"),
    /** An anvil. */
    ANVIL(3, "Repairing"),
    /** A hopper. */
    HOPPER(5, "Item Hopper"),
    /** A shulker box. */
    SHULKER_BOX(27, "Shulker Box"),
    /** A barrel. */
    BARREL(27, "Barrel"),
    /** A blast furnace. */
    BLAST_FURNACE(3, "Blast Furnace"),
    /** A smoker. */
    SMOKER(3, "Smoker");

    /** What a slot of an inventory window is. */
    public enum SlotType {
        /** The result slot of a crafting grid or furnace. */
        RESULT,
        /** A slot of a crafting grid. */
        CRAFTING,
        /** An armour slot. */
        ARMOR,
        /** An ordinary slot. */
        CONTAINER,
        /** A slot of the hotbar. */
        QUICKBAR,
        /** Outside the window. */
        OUTSIDE,
        /** A furnace's fuel slot. */
        FUEL
    }

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    /** The usual number of slots. */
    public int getDefaultSize() {
        return size;
    }

    /** The usual window title. */
    public String getDefaultTitle() {
        return title;
    }
}
