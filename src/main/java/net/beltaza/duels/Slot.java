/*
 * Holds everything about one fight location: its arena, copy number and grid cell, the world and
 * box, the offsets dx and dz, and the main and extra spawn spots for each of the two sides. spot
 * spreads team members over a side's spots, and usable checks that the slot can host a fight.
 */
package net.beltaza.duels;

import java.util.List;

/**
 * One place to fight: an arena or one of its copies in the arena world.
 */
public record Slot(String id, Arena arena, int copy, int cell, String world, Cuboid box,
                   Arena.Spot spawn1, Arena.Spot spawn2, int dx, int dz,
                   List<Arena.Spot> extra1, List<Arena.Spot> extra2) {

    public Slot {
        // Null extra lists become empty ones, and the rest are copied so that later changes to the
        // caller's lists never reach the slot. List.copyOf rejects null elements.
        extra1 = extra1 == null ? List.of() : List.copyOf(extra1);
        extra2 = extra2 == null ? List.of() : List.copyOf(extra2);
    }

    public String region() {
        return arena.region();
    }

    /** The spawn spot a slot of a team fights on: the first is the main one. */
    public Arena.Spot spot(int side, int index) {
        Arena.Spot main = side == 0 ? spawn1 : spawn2;
        List<Arena.Spot> extra = side == 0 ? extra1 : extra2;
        // Cycles through the main spot and then the extras. With two extras, slots 0, 1, 2 and 3
        // give main, first extra, second extra, main; floorMod also wraps negative slots. Any
        // side other than 0 selects side two.
        int i = Math.floorMod(index, extra.size() + 1);
        return i == 0 ? main : extra.get(i - 1);
    }

    /** Whether this slot is a copy cell, not the one the arena was saved in. */
    public boolean isCopy() {
        // A negative cell marks the slot where the arena was saved.
        return cell >= 0;
    }

    /** Whether the slot has everything a fight needs (a complete arena). */
    public boolean usable() {
        // Both spawns must also turn into a location, not merely be present.
        return spawn1 != null && spawn2 != null
                && spawn1.toLocation() != null && spawn2.toLocation() != null && box != null;
    }
}
