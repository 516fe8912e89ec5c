/*
 * Lets an admin mark an arena's two opposite corners by clicking blocks with a tagged blaze rod,
 * keeping the marks per player UUID until they quit. get builds a Cuboid from the two marks when
 * both lie in one world. Otherwise it falls back to the player's WorldEdit or FastAsyncWorldEdit
 * selection, reached through reflection so neither plugin is needed to compile. onWand turns left
 * and right block clicks into set calls. set records a corner and messages the player its block
 * coordinates and the size of the box so far.
 */
package net.beltaza.duels;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.duels.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The arena selection tool: a wand and a cuboid.
 *
 * <p>Left-click marks one corner, right-click the other. Without both marks,
 * the player's WorldEdit selection is used if WorldEdit is present.
 */
final class Selection implements Listener {

    private final DuelsPlugin plugin;
    /**
     * Key of the persistent tag that marks an item as a wand; isWand checks for it, so a plain
     * blaze rod does nothing.
     */
    private final NamespacedKey wandKey;

    /** One marked corner block. */
    private record Corner(String world, int x, int y, int z) {}

    /**
     * Each player's array has two slots, index 0 for corner 1 and index 1 for corner 2; a slot
     * stays null until marked.
     */
    private final Map<UUID, Corner[]> corners = new ConcurrentHashMap<>();

    Selection(DuelsPlugin plugin) {
        this.plugin = plugin;
        this.wandKey = new NamespacedKey(plugin, "wand");
    }

    /** A new selection wand, tagged so it can be recognised. */
    ItemStack wand() {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.item(plugin.text("messages.wand-name", Map.of())));
            meta.setLore(List.of(
                    Text.item(plugin.text("messages.wand-lore-1", Map.of())),
                    Text.item(plugin.text("messages.wand-lore-2", Map.of()))));
            // The byte value is never read back; isWand checks only that the key is present with
            // the BYTE type.
            meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
            wand.setItemMeta(meta);
        }
        return wand;
    }

    /** Only a blaze rod carrying the wand tag counts. */
    private boolean isWand(ItemStack item) {
        if (item == null || item.getType() != Material.BLAZE_ROD || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    /** Mark <b>{@code 1}</b> or <b>{@code 2}</b>, and say so. */
    void set(Player player, int corner, Location where) {
        // corner must be 1 or 2, since it indexes the two-slot array; marking the same corner
        // again replaces it.
        corners.computeIfAbsent(player.getUniqueId(), u -> new Corner[2])[corner - 1] =
                new Corner(where.getWorld().getName(), where.getBlockX(), where.getBlockY(), where.getBlockZ());
        plugin.send(player, "selection-point", Map.of(
                "point", String.valueOf(corner),
                "x", String.valueOf(where.getBlockX()),
                "y", String.valueOf(where.getBlockY()),
                "z", String.valueOf(where.getBlockZ()),
                "size", size(player)));
    }

    private String size(Player player) {
        Cuboid c = marked(player);
        // The size text is "-" until both corners are set in the same world.
        return c == null ? "-" : c.size();
    }

    /** The wand's own two marks, once both are in - or none of them if the worlds disagree. */
    private Cuboid marked(Player player) {
        Corner[] made = corners.get(player.getUniqueId());
        if (made == null || made[0] == null || made[1] == null) return null;
        // Marks in different worlds give null, so get falls back to WorldEdit instead of mixing
        // worlds.
        if (!made[0].world().equals(made[1].world())) return null;
        return new Cuboid(made[0].world(),
                made[0].x(), made[0].y(), made[0].z(),
                made[1].x(), made[1].y(), made[1].z());
    }

    /** The wand's selection, else WorldEdit's. */
    Cuboid get(Player player) {
        Cuboid own = marked(player);
        return own != null ? own : worldEdit(player);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onWand(PlayerInteractEvent event) {
        // Only the main hand, so each click is handled once.
        if (event.getHand() != EquipmentSlot.HAND || !isWand(event.getItem())) return;
        Player player = event.getPlayer();
        // Players failing the admin check keep their normal click, since the event is left
        // uncancelled.
        if (!Settings.allowed(player, plugin.settings().permAdmin())) return;
        Block block = event.getClickedBlock();
        // Clicks on air carry no block and are ignored.
        if (block == null) return;

        int corner;
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) corner = 1;
        else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) corner = 2;
        else return;

        set(player, corner, block.getLocation());
        // Cancelling keeps the click from breaking or using the marked block.
        event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Marks are dropped on quit, so the map holds only online players' selections.
        corners.remove(event.getPlayer().getUniqueId());
    }

    /**
     * WorldEdit's player selection, read by reflection so WorldEdit stays optional.
     */
    private static Cuboid worldEdit(Player player) {
        Plugin we = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (we == null) we = Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit");
        if (we == null || !we.isEnabled()) return null;
        try {
            ClassLoader cl = we.getClass().getClassLoader();
            // Each step is looked up by name and invoked reflectively, with classes loaded through
            // WorldEdit's own class loader.
            Object session = we.getClass().getMethod("getSession", Player.class).invoke(we, player);

            Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl);
            Class<?> weWorld = Class.forName("com.sk89q.worldedit.world.World", true, cl);
            World world = player.getWorld();
            Object adapted = adapter.getMethod("adapt", World.class).invoke(null, world);

            // The selection is read for the player's current world only; an exception thrown
            // inside any invoked method arrives wrapped in an InvocationTargetException and is
            // caught below.
            Object region = session.getClass().getMethod("getSelection", weWorld).invoke(session, adapted);
            Object min = region.getClass().getMethod("getMinimumPoint").invoke(region);
            Object max = region.getClass().getMethod("getMaximumPoint").invoke(region);

            return new Cuboid(world.getName(),
                    coord(min, "x"), coord(min, "y"), coord(min, "z"),
                    coord(max, "x"), coord(max, "y"), coord(max, "z"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null; // No usable selection.
        }
    }

    /** Reads an axis by trying the accessor names {@code x}, {@code getX} and {@code getBlockX} in turn. */
    private static int coord(Object vector, String axis) throws ReflectiveOperationException {
        String up = axis.toUpperCase();
        // The first accessor that exists is used; for axis "y" it tries y, then getY, then
        // getBlockY, and the number is truncated to an int.
        for (String name : new String[] {axis, "get" + up, "getBlock" + up}) {
            try {
                return ((Number) vector.getClass().getMethod(name).invoke(vector)).intValue();
            } catch (NoSuchMethodException ignored) {}
        }
        // Reached only when none of the three names exists; worldEdit turns this into null.
        throw new NoSuchMethodException(axis);
    }
}
