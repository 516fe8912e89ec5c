/*
 * Guards items tagged with a duel id: the tag is read from the persistent data container under the
 * duel manager's loot key and resolved to a running duel. Pickups are filtered at LOWEST priority,
 * and at MONITOR a fully taken stack is reported to the duel as collected. Hoppers are refused and
 * merges across duels are blocked. When entities load, tagged items of vanished duels and
 * non-player entities in arena copies without an active duel are removed.
 */
package net.beltaza.duels;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Guards marked duel loot and clears leftovers in arena copies without a running duel.
 *
 * <p>Only the winner may pick up loot, in the loot phase; loot without its duel is
 * removed.
 */
public final class LootGuard implements Listener {

    private final DuelsPlugin plugin;

    public LootGuard(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    private String lootDuelId(Item item) {
        // Null for untagged items; otherwise the id passed to duelById.
        return item.getPersistentDataContainer().get(plugin.duels().lootKey(), PersistentDataType.STRING);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        String id = lootDuelId(event.getItem());
        if (id == null) {
            return;
        }
        Duel duel = plugin.duels().duelById(id);
        // A tag with no running duel marks leftovers, which are removed on first contact.
        if (duel == null) {
            event.setCancelled(true);
            event.getItem().remove();
            return;
        }
        // Only a winner of this duel, during its LOOT phase, gets past this; mobs and losers are
        // refused.
        if (!(event.getEntity() instanceof Player player) || duel.phase() != Duel.Phase.LOOT
                || !duel.isWinner(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        UUID owner = duel.originOf(event.getItem());
        // Items whose recorded origin is a winner stay blocked even for winners.
        if (owner != null && duel.isWinner(owner)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickedUp(EntityPickupItemEvent event) {
        String id = lootDuelId(event.getItem());
        // A positive remainder means only part of the stack was taken, so the item is not yet
        // reported as collected.
        if (id == null || event.getRemaining() > 0) {
            return;
        }
        Duel duel = plugin.duels().duelById(id);
        if (duel != null) {
            duel.collected(event.getItem().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onHopper(InventoryPickupItemEvent event) {
        // Hoppers and similar inventories take no duel loot.
        if (lootDuelId(event.getItem()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        String source = lootDuelId(event.getEntity());
        String target = lootDuelId(event.getTarget());
        if (source == null && target == null) {
            return;
        }
        // Only loot of the same duel may merge.
        if (source == null || !source.equals(target)) {
            // Also cancels when only one item is tagged, since a non-null source never equals a
            // null target, so tagged and untagged items never merge.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Players are never removed, even inside an arena copy.
            if (entity instanceof Player) {
                continue;
            }
            if (entity instanceof Item item) {
                String id = lootDuelId(item);
                if (id != null && plugin.duels().duelById(id) == null) {
                    item.remove();
                    continue;
                }
            }

            // Entities in arena copies where no duel is running are removed.
            Location at = entity.getLocation();
            // Tagged items of a running duel reach this check too, so they are kept only where an
            // active duel occupies the spot.
            String world = at.getWorld().getName();
            Slot slot = plugin.arenas().slotAt(world, at.getBlockX(), at.getBlockY(), at.getBlockZ());
            if (slot != null && slot.isCopy()
                    && plugin.arenas().activeAt(world, at.getBlockX(), at.getBlockY(), at.getBlockZ()) == null) {
                entity.remove();
            }
        }
    }
}
