/*
 * The arena jobs on the stand-in server, driven by console lines as players and admins do them:
 * protection of arena ground, the reset after a duel and after a stop, and copies in the arena
 * world.
 */
package net.beltaza.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arena protection, arena reset and arena copies.
 */
class ArenaJobsTest {

    @TempDir
    File folder;

    private TestServer server;

    @BeforeEach
    void start() {
        server = TestServer.start(folder);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Job 8: outside a duel only admins change arena ground; in the fight the fighters build in their box. */
    @Test
    void arenaGroundIsGuardedAndFightersBuildOnlyInTheFight() {
        server.arena("a1");
        String out = server.run("join Dan", "break Dan 1 64 1", "give Dan STONE 1", "hold Dan 0",
                "place Dan 1 65 1 STONE");
        assertEquals(2, TestServer.count(out, "This is arena ground."), out);
        assertTrue(server.run("break Admin 2 64 2").contains("Admin broke GRASS_BLOCK at 2 64 2"));

        server.duel("Bob", "Carl");
        out = server.run("tick 20", "break Bob -4 64 1");
        assertTrue(out.contains("You can only build while the fight is on."), out);
        server.run("tick 120");
        out = server.run("break Bob -4 64 1", "break Bob -4 60 1", "break Bob -9 64 0", "break Dan 1 64 1");
        assertTrue(out.contains("Bob broke GRASS_BLOCK at -4 64 1"), out);
        assertTrue(out.contains("This block belongs to the arena."), out);
        assertTrue(out.contains("You can only build inside your arena."), out);
        assertTrue(out.contains("[Dan] chat: [Duels] A duel is running here."), out);
        assertEquals("[server] world 1 64 1: minecraft:grass_block\n[server] world -4 60 1: minecraft:stone",
                server.run("block 1 64 1", "block -4 60 1"));
    }

    /** Job 8, the building rule: switched off in the rules menu, the fighters may not build either. */
    @Test
    void fightersMayNotBuildWhenTheRulesForbidIt() {
        server.arena("a1");
        server.run("join Bob", "join Carl", "Bob: /duel Carl", "wait 0.4");
        click("Bob", server.plugin().menuConfig(), "options");
        click("Bob", server.plugin().optionsMenuConfig(), "building");
        click("Bob", server.plugin().optionsMenuConfig(), "back");
        server.run("wait 0.4");
        click("Bob", server.plugin().menuConfig(), "confirm");
        server.run("Carl: /duel accept Bob", "tick 140");
        String out = server.run("break Bob -4 64 1");
        assertTrue(out.contains("Building is not allowed in this duel."), out);
        assertTrue(server.run("block -4 64 1").contains("grass_block"));
    }

    /** Job 9: what the fighters broke and placed is back after the duel, here from the snapshot. */
    @Test
    void fightChangesAreUndoneFromTheSnapshot() {
        server.arena("a1");
        assertTrue(server.data("snapshots/a1.skduel").isFile());
        fight();
        assertEquals("[server] world -4 64 1: minecraft:grass_block\n[server] world -3 65 0: minecraft:air",
                server.run("block -4 64 1", "block -3 65 0"));
    }

    /** Job 9: an area set since the snapshot, with no new one taken, is put back from the journal. */
    @Test
    void anAreaSetSinceTheSnapshotIsUndoneFromTheJournal() {
        server.arena("a1");
        server.settings("reset.snapshot-when-area-set", "false");
        server.run("Admin: /duel wand", "hold Admin 0", "interact Admin left -8 60 -8",
                "interact Admin right 12 75 8", "Admin: /duel arena area a1");
        server.duel("Bob", "Carl");
        assertTrue(server.run("tick 140", "break Bob 10 64 1").contains("Bob broke GRASS_BLOCK at 10 64 1"));
        server.run("kill Carl", "tick 200");
        assertEquals("[server] world 10 64 1: minecraft:grass_block", server.run("block 10 64 1"));
    }

    /** Job 9: an arena without a snapshot is put back from the duel's block journal. */
    @Test
    void fightChangesAreUndoneFromTheJournalWithoutASnapshot() {
        // Spawns alone, no area: the box is guessed around them and no snapshot is taken.
        server.run("join Admin", "op Admin", "Admin: /duel arena create a1", "tp Admin -4 65 0",
                "Admin: /duel arena setspawn a1", "tp Admin 4 65 0", "Admin: /duel arena setspawn a1",
                "tp Admin 40 65 40");
        fight();
        assertFalse(server.data("snapshots/a1.skduel").exists());
        assertEquals("[server] world -4 64 1: minecraft:grass_block\n[server] world -3 65 0: minecraft:air",
                server.run("block -4 64 1", "block -3 65 0"));
    }

    /**
     * Job 9 after a stop: the slot of a duel running at the stop is compared with the snapshot on
     * the next start. The stop itself puts the block back, so the test breaks it again, as a
     * world saved before that (a crash) would still hold it.
     */
    @Test
    void aSlotInUseAtTheStopIsRestoredOnTheNextStart() {
        server.arena("a1");
        server.duel("Bob", "Carl");
        server.run("tick 140", "break Bob -4 64 1");
        server.restart();
        server.run("setblock -4 64 1 AIR");
        String out = server.run("tick 70");
        assertTrue(out.contains("Slot a1 was in use when the server went down"), out);
        assertTrue(server.run("block -4 64 1").contains("grass_block"));
    }

    /** Job 10: two copies in the arena world, identical to the snapshot, and duels fight there. */
    @Test
    void copiesAreMadeInTheArenaWorldAndUsedByDuels() {
        server.run("setblock 0 65 0 GOLD_BLOCK");
        server.arena("a1");
        String out = server.run("Admin: /duel arena clone a1 2", "tick 100");
        assertTrue(out.contains("Copies of a1 queued - 2 in all."), out);
        assertTrue(out.contains("Copy 2 of a1 done"), out);
        out = server.run("Admin: /duel arena verify a1-1", "Admin: /duel arena verify a1-2", "tick 20");
        assertTrue(out.contains("Place a1-1: 4624 blocks checked, 0 differ from the snapshot."), out);
        assertTrue(out.contains("Place a1-2: 4624 blocks checked, 0 differ from the snapshot."), out);
        assertTrue(server.run("block 16 65 16 skduels_arenas").contains("gold_block"));

        // A changed block in a copy is found by verify.
        server.run("setblock 16 65 16 AIR skduels_arenas");
        out = server.run("Admin: /duel arena verify a1-1", "tick 20");
        assertTrue(out.contains("Place a1-1: 4624 blocks checked, 1 differ from the snapshot."), out);

        server.duel("Bob", "Carl");
        out = server.run("tick 1", "inv Bob");
        assertTrue(out.contains("SURVIVAL, skduels_arenas "), out);
    }

    /** Job 10, refusals: a copy needs a number above the copies there are, an area and both spawns. */
    @Test
    void copiesAreRefusedWithoutWhatTheyNeed() {
        server.arena("a1");
        String out = server.run("Admin: /duel arena clone a1", "Admin: /duel arena clone a1 0",
                "Admin: /duel arena clone nope 1", "Admin: /duel arena verify nope",
                "Admin: /duel arena create b1", "Admin: /duel arena clone b1 1",
                "Admin: /duel arena area b1", "tick 40", "Admin: /duel arena clone b1 1", "tick 100");
        assertTrue(out.contains("Usage: /duel arena clone <name> <copies>"), out);
        assertTrue(out.contains("There are already 0 copies, queued ones included."), out);
        assertEquals(2, TestServer.count(out, "There is no arena nope."), out);
        assertTrue(out.contains("That arena has no area yet."), out);
        assertTrue(out.contains("That arena needs both spawns first."), out);
        assertFalse(out.contains("Copying"), out);
    }

    /** The area from the admin's WorldEdit selection without wand points; with both, the wand's points win. */
    @Test
    void theAreaComesFromWorldEditWithoutWandPoints() {
        // One position alone is no selection yet.
        String out = server.run("join Admin", "op Admin", "Admin: /duel arena create pit", "give Admin WOODEN_AXE",
                "hold Admin 0", "interact Admin left 5 70 -3", "Admin: /duel arena area pit");
        assertTrue(out.contains("[Admin] chat: Position 1 set to (5, 70, -3)."), out);
        assertTrue(out.contains("[Admin] chat: [Duels] Mark two corners with the wand (or WorldEdit) first."), out);
        out = server.run("interact Admin right -2 62 4", "Admin: /duel arena area pit");
        assertTrue(out.contains("-2 62 4 (cancelled)"), out);
        assertTrue(out.contains("[Admin] chat: [Duels] Area of pit set: 8x9x8"), out);
        assertEquals(new Cuboid("world", -2, 62, -3, 5, 70, 4), server.plugin().arenas().get("pit").area());

        server.run("Admin: /duel wand", "hold Admin 1", "interact Admin left 0 60 0", "interact Admin right 3 63 3",
                "Admin: /duel arena area pit");
        assertEquals(new Cuboid("world", 0, 60, 0, 3, 63, 3), server.plugin().arenas().get("pit").area());
    }

    /** Bob and Carl fight in a1: Bob breaks a block and places one, then Carl dies and the slot is reset. */
    private void fight() {
        server.duel("Bob", "Carl");
        String out = server.run("tick 140", "give Bob STONE 1", "hold Bob 0", "break Bob -4 64 1",
                "place Bob -3 65 0 STONE");
        assertTrue(out.contains("Bob placed STONE at -3 65 0"), out);
        server.run("kill Carl", "tick 200");
    }

    /** Clicks the first slot of the action in the player's open menu; a menu it opens is there a tick later. */
    private void click(String player, net.beltaza.duels.lib.gui.MenuConfig menu, String action) {
        server.run("click " + player + " " + menu.slotsOfAction(action).get(0), "tick 1");
    }
}
