/*
 * Part of the stand-in server, not of the plug-in: stands in for the WorldEdit plug-in, as far as
 * the plug-in's Selection reads it through reflection. A player holding a wooden axe sets position
 * 1 with a left click on a block and position 2 with a right click (the click is cancelled and the
 * player told the point); getSession(player).getSelection(world) gives the box of both positions,
 * and throws while the player has no complete selection in that world. Sessions live in memory.
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in WorldEdit plug-in. */
public final class StandInWorldEdit extends JavaPlugin implements Listener {

    /** The plug-in's name, as plug-ins look it up. */
    public static final String NAME = "WorldEdit";

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** Listens for the selection clicks. */
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** The player's session, made at the first use. */
    public Session getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new Session());
    }

    /** A wooden axe's click on a block sets position 1 (left) or 2 (right). */
    @EventHandler
    public void onClick(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        Block block = event.getClickedBlock();
        if (item == null || item.getType() != Material.WOODEN_AXE || block == null) {
            return;
        }
        int position;
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            position = 1;
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            position = 2;
        } else {
            return;
        }
        Point point = new Point(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        getSession(event.getPlayer()).positions[position - 1] = point;
        event.setCancelled(true);
        event.getPlayer().sendMessage("Position " + position + " set to (" + point.x() + ", " + point.y() + ", "
                + point.z() + ").");
    }

    /** A block position in a world. */
    public record Point(String world, int x, int y, int z) {
    }

    /** A player's selection: the two positions, each null until set. */
    public static final class Session {

        private final Point[] positions = new Point[2];

        /** The box of both positions when both lie in the world; throws otherwise. */
        public Region getSelection(com.sk89q.worldedit.world.World world) {
            Point one = positions[0];
            Point two = positions[1];
            if (one == null || two == null || !one.world().equals(world.getName())
                    || !two.world().equals(world.getName())) {
                throw new IllegalStateException("Make a region selection first.");
            }
            return new Region(new Point(world.getName(), Math.min(one.x(), two.x()), Math.min(one.y(), two.y()),
                    Math.min(one.z(), two.z())), new Point(world.getName(), Math.max(one.x(), two.x()),
                    Math.max(one.y(), two.y()), Math.max(one.z(), two.z())));
        }
    }

    /** A selected box by its lowest and highest corner. */
    public record Region(Point min, Point max) {

        /** The lowest corner. */
        public Point getMinimumPoint() {
            return min;
        }

        /** The highest corner. */
        public Point getMaximumPoint() {
            return max;
        }
    }
}
