/*
 * Stand-in for the server API's BlockMultiPlaceEvent
 * (org.bukkit.event.block.BlockMultiPlaceEvent); not part of the plug-in. One placement sets
 * several blocks (a bed, a door); every replaced state is listed.
 */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player places something that takes more than one block.
 */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    private final List<BlockState> states;

    /**
     * The player places several blocks at once; the first replaced state is the main one.
     */
    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand,
            Player thePlayer, boolean canBuild) {
        super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, thePlayer, canBuild,
                EquipmentSlot.HAND);
        this.states = Collections.unmodifiableList(new ArrayList<>(states));
    }

    /** The states of all blocks before they were replaced. */
    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
