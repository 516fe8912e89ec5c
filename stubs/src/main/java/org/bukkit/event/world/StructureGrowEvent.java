/*
 * Stand-in for the server API's StructureGrowEvent (org.bukkit.event.world.StructureGrowEvent);
 * not part of the plug-in. A tree or huge mushroom grows from a sapling; the real event also names
 * the tree type, which nothing here reads, so it is left out.
 */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A structure (tree, huge mushroom) is about to grow.
 */
public class StructureGrowEvent extends Event implements Cancellable {

    private final Location location;
    private final boolean bonemeal;
    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /**
     * The structure grows at the location, by bone meal of a player (or null) or not, and
     * changes the given blocks.
     */
    public StructureGrowEvent(Location location, boolean bonemeal, Player player,
            List<BlockState> blocks) {
        this.location = location;
        this.bonemeal = bonemeal;
        this.player = player;
        this.blocks = blocks;
    }

    /** Where the structure grows. */
    public Location getLocation() {
        return location;
    }

    /** Whether bone meal made it grow. */
    public boolean isFromBonemeal() {
        return bonemeal;
    }

    /** The player who used bone meal, or null. */
    public Player getPlayer() {
        return player;
    }

    /** The blocks that will change. */
    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
