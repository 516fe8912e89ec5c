/*
 * Decides, for every block and entity change the server reports, whether it may happen in or near
 * a duel arena slot, and journals each allowed change inside an active fight so the arena can be
 * restored. Each handler first finds the active duel whose slot holds the affected position, if
 * any, through at(); positions in a slot with no running fight are handled separately through
 * inSlot(). Player actions all go through refuse(), which returns a message key that is
 * passed to plugin.fail() when the event is cancelled. Non-player sources (explosions, fluids,
 * pistons, sponges, dispensers) are clipped to the fight's own box instead. Blocks are recorded
 * through mark() before the event applies, while they still hold their old state.
 */
package net.beltaza.duels;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Single source of truth for "is this block / entity allowed to change right here".
 *
 * <p>Two regimes:</p>
 * <ul>
 *   <li><b>Participant in an active duel</b> — may build/break only inside their own
 *   arena, only during the FIGHT phase, only if the ruleset allows, and may never break
 *   the shell. Everything else is refused with a reason key.</li>
 *   <li><b>Everyone else</b> — may change nothing inside any <i>active</i> arena, and
 *   nothing inside the merely-reserved slots (only admins may override).</li>
 * </ul>
 *
 * <p>This also catches changes from non-player sources — entities, block physics, fluids
 * and pistons.
 */
public final class ArenaGuard implements Listener {

    /**
     * Shared source of the arena registry, duel lookup and settings; every check reads them live,
     * so setting changes apply on the next event.
     */
    private final DuelsPlugin plugin;

    public ArenaGuard(DuelsPlugin plugin) {
        this.plugin = plugin;
    }

    // ====================================================================== helpers

    /**
     * The active duel occupying the slot containing this block, or {@code null}.
     */
    private ArenaManager.Active at(Block b) {
        // anyActiveIn() is checked first so that worlds with no running fight never reach the
        // per-coordinate lookup in activeAt().
        String world = b.getWorld().getName();
        if (!plugin.arenas().anyActiveIn(world)) return null;
        return plugin.arenas().activeAt(world, b.getX(), b.getY(), b.getZ());
    }

    /**
     * Does this block sit anywhere inside ANY carved slot (active or reserved)?
     */
    private boolean inSlot(Block b) {
        // Matches active and reserved slots alike, so it is true wherever at() is non-null and
        // also in slots with no fight.
        return plugin.arenas().inSlot(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
    }

    private boolean dedicated(String world) {
        // Only counts when the configured duel world is both named here and set to be created; a
        // world that merely has the same name but no worldCreate flag behaves like any other
        // world.
        return world.equals(plugin.settings().worldName()) && plugin.settings().worldCreate();
    }

    /**
     * Stamp a changed column. Cheap enough to call per block.
     */
    private static void mark(ArenaManager.Active a, Block b) {
        // The journal gets the block in its current state, so callers must run before the change
        // lands; touch() then flags the x/z column of the fight as modified.
        a.duel().journal().record(b);
        a.duel().touch(b.getX(), b.getZ());
    }

    /**
     * Same as the Block overload, for events that hand over a snapshot of the replaced state
     * rather than the live block.
     */
    private static void mark(ArenaManager.Active a, BlockState state) {
        a.duel().journal().record(state);
        a.duel().touch(state.getX(), state.getZ());
    }

    /**
     * True when a block belongs to the arena shell: one of the protected materials, or
     * within the protected bottom layers of the slot.
     */
    private boolean shell(Slot slot, Block b) {
        // A block counts as shell by material anywhere in the slot, or by height alone. Example:
        // with minY 64 and 2 protected layers, y 64 and 65 are shell and y 66 is not.
        return plugin.settings().protectedBlocks().contains(b.getType())
                || b.getY() < slot.box().minY() + plugin.settings().protectedBottomLayers();
    }

    private boolean admin(Player p) {
        // Both the permission check and a non-empty configured node are required, so when no admin
        // node is configured no player counts as admin.
        return Settings.allowed(p, plugin.settings().permAdmin())
                && !plugin.settings().permAdmin().isEmpty();
    }

    // ---------------- the participant regime ----------------

    /**
     * @return the failure reason key if {@code p} may not change {@code b} right now, or
     *         {@code null} when the change should be allowed.
     */
    private String refuse(Player p, Block b, boolean breaking) {
        // The order of checks sets which key the player sees. A participant is judged only against
        // their own duel: wrong phase, then building off, then outside the slot box, then shell.
        // Example: a fighter in FIGHT with building on who breaks a block one layer above minY,
        // with 3 protected layers, gets "build-protected". The shell check applies only when
        // breaking, so placing against the shell is allowed.
        Duel d = plugin.duels().duelOf(p.getUniqueId());
        if (d != null) {
            if (d.phase() != Duel.Phase.FIGHT) return "build-not-now";
            if (!d.rules().building()) return "build-off";
            Slot s = d.slot();
            if (!s.box().contains(b.getWorld().getName(), b.getX(), b.getY(), b.getZ())) {
                return "build-outside";
            }
            if (breaking && shell(s, b)) return "build-protected";
            return null;                 // own arena, fight on-going, allowed -> recorded by caller
        }
        // not in a duel: the arena is sacred
        if (at(b) != null) return "build-busy-slot";
        if (inSlot(b) && !admin(p)) return "build-arena-world";
        return null;
    }

    // ====================================================================== block changes

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        // Breaking is checked with breaking=true, so the shell rule applies.
        String reason = refuse(e.getPlayer(), b, true);
        if (reason != null) {
            e.setCancelled(true);
            plugin.fail(e.getPlayer(), reason, Map.of());
            return;
        }
        // allowed: if it belongs to an active fight, journal it before it disappears
        ArenaManager.Active a = at(b);
        if (a != null) {
            mark(a, b);
            // The block above is journaled too, since a block resting on the broken one can drop
            // or fall once its support is gone.
            mark(a, b.getRelative(BlockFace.UP));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Block b = e.getBlock();
        String reason = refuse(e.getPlayer(), b, false);
        // Multi-block placements are all-or-nothing: the first refused part stops the loop and its
        // reason is used for the whole event.
        if (reason == null && e instanceof BlockMultiPlaceEvent m) {
            // a multi-block structure spilling outside the arena must not be placed at all
            for (BlockState s : m.getReplacedBlockStates()) {
                reason = refuse(e.getPlayer(), s.getBlock(), false);
                if (reason != null) break;
            }
        }
        if (reason != null) {
            e.setCancelled(true);
            plugin.fail(e.getPlayer(), reason, Map.of());
            return;
        }
        // Whether to journal is decided by the placed block's position alone. The replaced states
        // are recorded, not the new blocks, because they hold what must be put back.
        ArenaManager.Active a = at(b);
        if (a == null) return;
        if (e instanceof BlockMultiPlaceEvent m) {
            for (BlockState s : m.getReplacedBlockStates()) mark(a, s);
        } else {
            mark(a, e.getBlockReplacedState());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent e) {
        Block b = e.getBlock();
        // Emptying a bucket counts as placing, so a participant may pour onto the shell.
        String reason = refuse(e.getPlayer(), b, false);
        if (reason != null) {
            e.setCancelled(true);
            plugin.fail(e.getPlayer(), reason, Map.of());
            return;
        }
        ArenaManager.Active a = at(b);
        if (a != null) mark(a, b);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucket(PlayerBucketFillEvent e) {
        Block b = e.getBlock();
        // Scooping counts as breaking, so shell fluid cannot be taken.
        String reason = refuse(e.getPlayer(), b, true);
        if (reason != null) {
            e.setCancelled(true);
            plugin.fail(e.getPlayer(), reason, Map.of());
            return;
        }
        ArenaManager.Active a = at(b);
        if (a != null) mark(a, b);
    }

    /**
     * Capture a container's contents the moment its UI opens inside an active arena, so
     * whatever is looted or dumped afterwards can be undone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        // Only block-backed inventories (chests, barrels and the like) have a BlockState holder;
        // entity or virtual inventories are skipped. A double chest's holder is no BlockState, but
        // each of its two halves is, and each half is recorded.
        InventoryHolder holder = e.getInventory().getHolder();
        InventoryHolder[] holders = holder instanceof DoubleChest chest
                ? new InventoryHolder[] {chest.getLeftSide(), chest.getRightSide()}
                : new InventoryHolder[] {holder};
        for (InventoryHolder each : holders) {
            if (!(each instanceof BlockState bs)) continue;
            ArenaManager.Active a = at(bs.getBlock());
            // MONITOR priority with ignoreCancelled means the contents are captured only for
            // openings that actually go ahead.
            if (a != null) a.duel().journal().recordContents(bs.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        filterExplosion(e.getLocation(), e.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent e) {
        filterExplosion(e.getBlock().getLocation(), e.blockList());
    }

    private void filterExplosion(Location loc, List<Block> blocks) {
        // The blast origin, not each block, decides which regime applies.
        if (loc.getWorld() == null) return;
        String world = loc.getWorld().getName();
        // Same lookup as at(), done on the blast location rather than on a Block.
        ArenaManager.Active a = plugin.arenas().anyActiveIn(world)
                ? plugin.arenas().activeAt(world, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())
                : null;
        if (a == null) {
            // With no fight at the origin, every block in any slot is dropped from the blast list
            // and everything outside slots is left as is.
            blocks.removeIf(this::inSlot);
            return;
        }
        // a fight in progress: the blast scars the arena (which is fine — they will be
        // restored afterwards) but never the shell, and never anything outside the wall
        for (Iterator<Block> it = blocks.iterator(); it.hasNext(); ) {
            Block b = it.next();
            if (a.slot().box().contains(world, b.getX(), b.getY(), b.getZ())
                    && !shell(a.slot(), b)) {
                mark(a, b);
                // The block above is journaled as well, for blocks that lose their support in the
                // blast.
                mark(a, b.getRelative(BlockFace.UP));
            } else {
                it.remove();
            }
        }
    }

    /**
     * Water and lava follow physics, not players — so it is the regime that decides:
     * <ul>
     *   <li>inside an active duel: flow is allowed, but it must never leave its own arena;</li>
     *   <li>everywhere else: flow from or into a slot is always cancelled, other flow is
     *   untouched.</li>
     * </ul>
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        Block from = e.getBlock(), to = e.getToBlock();
        // The regime is chosen by the source block; the target is only checked against the
        // source's box.
        ArenaManager.Active a = at(from);
        if (a == null) {
            // With no fight at the source, flow is cancelled if either end is in a slot, so fluid
            // neither leaves nor enters a reserved slot.
            if (inSlot(from) || inSlot(to)) e.setCancelled(true);
            return;
        }
        if (!a.slot().box().contains(to.getWorld().getName(), to.getX(), to.getY(), to.getZ())) {
            e.setCancelled(true);              // don't drain arena water all over the map
            return;
        }
        // The target is recorded before the fluid replaces it.
        mark(a, to);                           // lava flow destroys blocks — keep it recoverable
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent e) {
        // Both piston directions share one check; a false result cancels the whole move.
        if (!piston(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPiston(BlockPistonRetractEvent e) {
        if (!piston(e.getBlock(), e.getBlocks(), e.getDirection())) e.setCancelled(true);
    }

    /**
     * A piston moves a whole line of blocks at once. Every block that will be moved (and its
     * destination) is checked; if ANY of them leaves the arena or is part of the shell, the
     * whole event is refused. All-or-nothing keeps the line from being torn in half.
     */
    private boolean piston(Block piston, List<Block> moved, BlockFace dir) {
        // The piston block's position picks the regime, not the blocks it moves.
        ArenaManager.Active a = at(piston);
        if (a == null) {
            // outside any fight: never anything inside a reserved slot, either end
            if (inSlot(piston) || inSlot(piston.getRelative(dir))) return false;
            for (Block b : moved) {
                if (inSlot(b) || inSlot(b.getRelative(dir))) return false;
            }
            return true;
        }
        Cuboid box = a.slot().box();
        Block front = piston.getRelative(dir);
        // The block in front of the piston must stay inside the fight's box.
        if (!box.contains(front.getWorld().getName(), front.getX(), front.getY(), front.getZ())) {
            return false;
        }
        for (Block b : moved) {
            Block dest = b.getRelative(dir);
            String world = b.getWorld().getName();
            // Each moved block must start and end inside the box and must not be shell.
            if (!box.contains(world, b.getX(), b.getY(), b.getZ())
                    || !box.contains(world, dest.getX(), dest.getY(), dest.getZ())
                    || shell(a.slot(), b)) {
                return false;
            }
        }
        // allowed — journal the piston block itself, its front, and everything being moved
        mark(a, piston);
        mark(a, front);
        for (Block b : moved) {
            mark(a, b);
            mark(a, b.getRelative(dir));
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        Block b = e.getBlock();
        BlockIgniteEvent.IgniteCause cause = e.getCause();
        // spread, lava and lightning never ignite anything in a slot; other causes are
        // allowed inside an active arena
        if (inSlot(b) && (cause == BlockIgniteEvent.IgniteCause.SPREAD
                || cause == BlockIgniteEvent.IgniteCause.LAVA
                || cause == BlockIgniteEvent.IgniteCause.LIGHTNING)) {
            e.setCancelled(true);
            return;
        }
        // A player's fire, such as from flint and steel, goes through refuse() like a placed block.
        if (e.getIgnitingEntity() instanceof Player p) {
            String reason = refuse(p, b, false);
            if (reason != null) {
                e.setCancelled(true);
                plugin.fail(p, reason, Map.of());
                return;
            }
        }
        // Remaining causes are journaled inside a running fight and refused in an idle slot.
        ArenaManager.Active a = at(b);
        if (a != null) mark(a, b);
        else if (inSlot(b)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        // Burning never destroys slot blocks, so burn damage never needs journaling.
        if (inSlot(e.getBlock())) e.setCancelled(true);
    }

    /**
     * No block spreading (fire, grass, mycelium, ...) inside any slot.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent e) {
        if (inSlot(e.getBlock())) e.setCancelled(true);
    }

    /**
     * Blocks inside a slot never fade on their own; only fire may burn out, and inside an
     * active arena that is journaled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFade(BlockFadeEvent e) {
        Block b = e.getBlock();
        // Outside any slot the event is left alone.
        if (!inSlot(b)) return;
        Material m = b.getType();
        // Fire is the only fading allowed, so flames can burn out; during a fight the fire block
        // is journaled first.
        if (m == Material.FIRE || m == Material.SOUL_FIRE) {
            ArenaManager.Active a = at(b);
            if (a != null) mark(a, b);
            return;
        }
        // Every other fade in a slot, such as melting ice, is cancelled.
        e.setCancelled(true);
    }

    /**
     * Snow and ice forming, and entity-made blocks, are always refused in a slot. Other
     * forming inside an active duel is let through (the journal rolls it back); elsewhere in
     * a slot it is off.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onForm(BlockFormEvent e) {
        if (!inSlot(e.getBlock())) return;
        Material m = e.getNewState().getType();
        // EntityBlockFormEvent is a BlockFormEvent subtype, so it is tested before the material
        // rule to refuse entity-made blocks regardless of material.
        if (e instanceof EntityBlockFormEvent) {
            e.setCancelled(true);
            return;
        }
        if (m == Material.ICE || m == Material.SNOW || m == Material.SNOW_BLOCK
                || m == Material.POWDER_SNOW || m == Material.FROSTED_ICE) {
            e.setCancelled(true);
            return;
        }
        // Any other forming is journaled during a fight and cancelled in an idle slot.
        ArenaManager.Active a = at(e.getBlock());
        if (a != null) mark(a, e.getBlock());
        else e.setCancelled(true);
    }

    /**
     * Leaves inside a slot never decay.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDecay(LeavesDecayEvent e) {
        // Cancelled in active and reserved slots alike.
        if (inSlot(e.getBlock())) e.setCancelled(true);
    }

    /**
     * Nothing grows inside a slot, active or not.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent e) {
        // Covers crop and other single-block growth; multi-block structures go through
        // StructureGrowEvent.
        if (inSlot(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGrow(StructureGrowEvent e) {
        // trees / giant mushrooms growing from inside a slot
        Location loc = e.getLocation();
        // Only the sapling or mushroom origin is checked; the blocks of the grown structure are
        // not tested one by one.
        if (loc.getWorld() != null && plugin.arenas().inSlot(loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent e) {
        // Bone meal use is refused anywhere in a slot, during a fight or not.
        if (inSlot(e.getBlock())) e.setCancelled(true);
    }

    /** A sponge sucks up water — keep it inside and record the damage. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSponge(SpongeAbsorbEvent e) {
        ArenaManager.Active a = at(e.getBlock());
        if (a == null) {
            // An idle slot absorbs nothing.
            if (inSlot(e.getBlock())) e.setCancelled(true);
            return;
        }
        Cuboid box = a.slot().box();
        // Water outside the fight's box is taken off the list so the sponge leaves it in place.
        e.getBlocks().removeIf(s -> !box.contains(
                s.getWorld().getName(), s.getX(), s.getY(), s.getZ()));
        mark(a, e.getBlock());
        for (BlockState s : e.getBlocks()) {
            a.duel().touch(s.getX(), s.getZ());
            // The live block is recorded here, which still holds its water because the event has
            // not yet applied.
            a.duel().journal().record(s.getBlock());
        }
    }

    /**
     * Entities changing blocks (falling blocks, endermen, ...): journaled inside an active
     * arena; refused elsewhere in a slot unless the entity is a player.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChange(EntityChangeBlockEvent e) {
        Block b = e.getBlock();
        ArenaManager.Active a = at(b);
        if (a != null) {
            // Inside a fight every entity change is allowed and journaled, whoever causes it.
            mark(a, b);
        } else if (inSlot(b) && !(e.getEntity() instanceof Player)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) {
        ArenaManager.Active a = at(e.getBlock());
        if (a == null) return;
        // a dispenser inside an active arena may only act on a block inside that arena
        BlockFace facing = BlockFace.SELF;
        if (e.getBlock().getBlockData() instanceof Directional dir) {
            facing = dir.getFacing();
        }
        Block beyond = e.getBlock().getRelative(facing);
        if (!a.slot().box().contains(beyond.getWorld().getName(),
                beyond.getX(), beyond.getY(), beyond.getZ())) {
            e.setCancelled(true);
            return;
        }
        // The target is recorded before the dispensed item can change it.
        mark(a, beyond);
    }

    // ====================================================================== entities

    /**
     * Track what the fight summons, so it can be cleared from the arena after it ends.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent e) {
        Location loc = e.getLocation();
        // MONITOR priority with ignoreCancelled means only spawns that really happen are tracked.
        if (loc.getWorld() == null || !plugin.arenas().anyActiveIn(loc.getWorld().getName())) return;
        ArenaManager.Active a = plugin.arenas().activeAt(loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (a != null) a.duel().journal().track(e.getEntity());
    }

    /**
     * Mobs: in the dedicated duel world and inside any slot only eggs, custom and command
     * spawns are allowed. Elsewhere the world behaves normally.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCreature(CreatureSpawnEvent e) {
        Location loc = e.getLocation();
        if (loc.getWorld() == null) return;
        String world = loc.getWorld().getName();
        // The whole dedicated world counts, plus any slot in other worlds.
        boolean inTerritory = dedicated(world)
                || plugin.arenas().inSlot(world, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (!inTerritory) return;

        // Only spawn eggs, dispensed eggs, plugin-made and command spawns pass; natural, spawner
        // and breeding spawns are cancelled. LOW priority runs this before most other listeners.
        switch (e.getSpawnReason()) {
            case SPAWNER_EGG, DISPENSE_EGG, CUSTOM, COMMAND -> { }
            default -> e.setCancelled(true);
        }
    }

    /** Hanging entities in an active arena may only break if they were spawned during the fight. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHanging(HangingBreakEvent e) {
        Entity ent = e.getEntity();
        Location loc = ent.getLocation();
        if (loc.getWorld() == null || !plugin.arenas().anyActiveIn(loc.getWorld().getName())) return;
        ArenaManager.Active a = plugin.arenas().activeAt(loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // Only hanging entities tracked by the journal may break, so frames and paintings that
        // were there before the fight survive it.
        if (a != null && !a.duel().journal().spawned().contains(ent.getUniqueId())) {
            e.setCancelled(true);
        }
    }
}
