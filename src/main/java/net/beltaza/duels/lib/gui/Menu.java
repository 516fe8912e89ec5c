/*
 * The base of the plug-in's inventory menus. A menu is the holder of its own inventory, so clicks
 * can be traced back to it; the inventory is built anew on each open(), from the subclass's title,
 * rows and draw(), because subclasses set their fields only after this constructor. MenuListener
 * cancels every click in a menu's view and hands it to onClick, and tells the menu its plug-in,
 * which {@link #later} needs to defer work past the click. Items can be stamped display-only, a mark kept
 * in the item itself.
 */
package net.beltaza.duels.lib.gui;

import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * An inventory menu shown to one player.
 */
public abstract class Menu implements InventoryHolder {

    /** The mark of display-only items. */
    private static final NamespacedKey DISPLAY_ONLY = new NamespacedKey("duels", "display-only");

    /** The player the menu is shown to. */
    protected final Player viewer;

    /** Built by {@link #open()}; null before. */
    private Inventory inventory;

    /** The plug-in whose listener hands clicks to this menu; set before each {@link #onClick}. */
    Plugin plugin;

    /**
     * @param viewer the player the menu is for
     */
    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /**
     * @return the title, with '&' colour codes
     */
    protected abstract String title();

    /**
     * @return the number of rows of nine slots, 1 to 6
     */
    protected abstract int rows();

    /** Puts the items into {@link #getInventory()}. */
    protected abstract void draw();

    /**
     * A click anywhere in the menu's view, already cancelled.
     */
    protected abstract void onClick(InventoryClickEvent event);

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Builds the inventory anew from title, rows and draw, and shows it to the viewer. Call it on
     * the viewer's thread, and not from inside a click (use {@link #later}).
     */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /**
     * Empties the inventory and draws it again from the menu's fields.
     */
    protected void refresh() {
        inventory.clear();
        draw();
    }

    /**
     * Runs the work on the viewer's thread after the current click has been handled, e.g. to open
     * another menu or close this one. Only valid from inside {@link #onClick}.
     */
    protected void later(Runnable work) {
        Scheduler.atEntity(plugin, viewer, work);
    }

    /**
     * @return whether the click was in this menu's own inventory rather than the player's
     */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        Inventory clicked = event.getClickedInventory();
        return clicked != null && clicked.getHolder() == this;
    }

    /**
     * Marks the stack as a picture that must never be taken for real.
     *
     * @return the same stack
     */
    public static ItemStack displayOnly(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(DISPLAY_ONLY, PersistentDataType.BYTE, (byte) 1);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * @return whether the stack carries the display-only mark; false for null and air
     */
    public static boolean isDisplayOnly(ItemStack stack) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(DISPLAY_ONLY, PersistentDataType.BYTE);
    }
}
