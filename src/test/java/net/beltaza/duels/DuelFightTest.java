/*
 * The duel itself on the stand-in server, the way players and admins drive it: the start (slot,
 * inventory, kit, heal, teleport), the countdown and the clock, the rules during the fight, the
 * death and the win with its loot window, and a quit with what the quitter gets on rejoining.
 */
package net.beltaza.duels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 5 of issue 6: duel start, countdown and clock, rules, death and win, quit.
 */
class DuelFightTest {

    /** Ticks from the accept to the first beat of the fight with the default countdown of 5. */
    private static final String TO_FIGHT = "tick 141";

    /**
     * A fresh temporary directory per test keeps each server's files apart.
     */
    @TempDir
    File folder;

    /**
     * Built anew for each test and stopped in stop.
     */
    private TestServer server;

    @BeforeEach
    void start() {
        server = TestServer.start(folder);
        // The arena is built before Bob and Carl join, so they join inside it.
        server.arena("a1");
        // They join at the world spawn, inside the arena, and are sent to the exit 20 ticks later.
        server.run("join Bob", "join Carl", "tick 21", "tp Bob 30 65 30", "tp Carl 32 65 30");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Bob challenges Carl, Carl accepts, and the countdown runs out. */
    private void fight() {
        // After the countdown ticks, the fight rules below are in force.
        server.duel("Bob", "Carl");
        server.run(TO_FIGHT);
    }

    /** What "inv name" printed. */
    private String inv(String name) {
        // The output holds slots, armour, health, food, game mode and location, as the assertions
        // show.
        return server.run("inv " + name);
    }

    /** Asserts that the output holds each of the lines (or parts of lines). */
    private static void has(String out, String... lines) {
        for (String line : lines) {
            // The message is built only on failure and shows the whole output.
            assertTrue(out.contains(line), () -> "missing: " + line + "\n--- in ---\n" + out);
        }
    }

    @Test
    void startClaimsTheArenaKeepsOwnGearHealsFeedsAndTeleports() {
        // Bob's sword must survive the start, and the hit of 6 on Carl must be healed by it.
        server.run("give Bob DIAMOND_SWORD", "hit Bob Carl 6");
        server.server().player("Carl").setFoodLevel(4);

        // One tick lets the duel start, so the list shows a1 busy.
        String out = server.duel("Bob", "Carl") + server.run("tick 1", "Admin: /duel arena list");

        has(out, "[Bob] teleport: world -4.00 65.00 0.00", "[Carl] teleport: world 4.00 65.00 0.00",
                "[Bob] chat: [Duels] Duel against Carl in a1", "[Carl] chat: [Duels] Duel against Bob in a1",
                "[Admin] chat: [Duels] a1 - region any region, busy");
        // Outside kit mode each fighter keeps his own gear.
        has(inv("Bob"), "0: DIAMOND_SWORD x1");
        // The start restored full health and food, from 14 health and food 4.
        has(inv("Carl"), "health 20.0/20.0, food 20,");
    }

    @Test
    void kitDuelHandsOutTheKitAndGivesBothTheirInventoryBack() {
        server.settings("duel.mode", "kit");
        server.run("give Bob DIRT 3", "give Carl STONE 2");

        server.duel("Bob", "Carl");
        server.run("tick 1");
        // After one tick Bob holds the kit instead of his own items.
        String kit = inv("Bob");
        has(kit, "0: IRON_SWORD x1", "helmet: IRON_HELMET x1", "off-hand: SHIELD x1");
        assertFalse(kit.contains("DIRT"), kit);

        // The hit of 30 kills Carl; no items drop in kit mode, and Carl must respawn to get his
        // inventory back.
        String out = server.run(TO_FIGHT, "hit Bob Carl 30", "items", "tick 1", "respawn Carl", "tick 5");
        has(out, "0 dropped items in world", "[Carl] chat: [Duels] You lost against Bob. Your inventory is given back.",
                "[Bob] chat: [Duels] Your inventory is back.", "[Bob] teleport: world 30.00 65.00 30.00",
                "[Carl] chat: [Duels] Your inventory is back.");
        String bob = inv("Bob");
        has(bob, "0: DIRT x3");
        assertFalse(bob.contains("IRON_SWORD"), bob);
        has(inv("Carl"), "0: STONE x2");
    }

    @Test
    void countdownFreezesAndBlocksHitsThenTheClockRunsOutInADraw() {
        // An empty list of time limits leaves the 3 s maximum as the only clock.
        server.settings("duel.max-seconds", "3", "duel.time-limits", "[]", "display.action-bar", "true");

        // Inside the countdown Bob's move is undone and Carl's hit is cancelled.
        String countdown = server.duel("Bob", "Carl") + server.run("tick 21", "move Bob -2 65 0", "hit Carl Bob 5",
                "tick 20");
        has(countdown, "Bob is at world -4.00 65.00 0.00", "the hit was cancelled",
                "[Bob] chat: [Duels] Fight in 5...", "[Bob] title: 5");

        // Past the countdown the same move is allowed.
        String fight = server.run("tick 100", "move Bob -2 65 0", "tick 20");
        has(fight, "[Bob] chat: [Duels] Fight! Time: 3s", "[Carl] title: Fight!", "Bob is at world -2.00 65.00 0.00",
                "[Bob] bossbar: Duel - 0:02 left", "[Carl] actionbar: Duel - 0:02 left");

        // 60 ticks, 3 s, later the clock runs out and ends the fight as a draw.
        has(server.run("tick 60"), "[Bob] chat: [Duels] The duel in a1 ended in a draw after 3s.",
                "[Carl] title: Draw", "[Bob] bossbar: (hidden)", "[Bob] teleport: world 30.00 65.00 30.00");
    }

    @Test
    void theArenaHoldsTheFightersAndRefusesBlockedCommandsAndBystanders() {
        server.settings("duel.blocked-commands", "[spawn]");
        // Dave stays a bystander; Bob holds the pearl in slot 0.
        server.run("join Dave", "give Bob ENDER_PEARL", "hold Bob 0");
        fight();

        // Moving to x -20, out of the arena, sends Bob back to his spawn.
        has(server.run("move Bob -20 65 0"), "[Bob] chat: [Duels] You cannot leave the arena during the duel.",
                "Bob is at world -4.00 65.00 0.00");
        has(server.run("tp Carl 40 65 40"), "[Carl] chat: [Duels] You cannot teleport out of the duel.",
                "the teleport was refused");
        has(server.run("Carl: /spawn"), "[Carl] chat: [Duels] You cannot use /spawn during a duel.");
        // /duel itself is not blocked during the fight.
        has(server.run("Carl: /duel stats"), "[Carl] chat: [Duels] Carl: 0 won");
        has(server.run("hit Dave Bob 5"), "the hit was cancelled");
        // Fighters may hit each other, 20 minus 5 leaves 15, and pearls are allowed by default.
        has(server.run("hit Carl Bob 5", "launch Bob"), "Bob has 15.0 health", "Bob threw ENDER_PEARL");
    }

    @Test
    void forbiddenPearlsApplesPotionsBuildingAndCommandsAreRefused() {
        server.settings("options.ender-pearls.default", "false", "options.golden-apples.default", "false",
                "options.potions.default", "false", "options.building.default", "false",
                "duel.command-mode", "whitelist", "duel.allowed-commands", "[msg]");
        server.run("give Bob ENDER_PEARL", "give Bob GOLDEN_APPLE", "give Bob POTION", "give Bob SPLASH_POTION",
                "give Bob DIRT");
        fight();

        // Each hold picks the slot of the item given in that order: 0 pearl, 1 apple, 2 potion, 3
        // splash potion, 4 dirt.
        String out = server.run("hold Bob 0", "launch Bob", "hold Bob 1", "eat Bob", "hold Bob 2", "eat Bob",
                "hold Bob 3", "launch Bob", "hold Bob 4", "place Bob -4 66 1 DIRT");
        has(out, "[Bob] chat: [Duels] Ender pearls are not allowed in this duel.",
                "the throw of ENDER_PEARL was cancelled",
                "[Bob] chat: [Duels] Golden apples are not allowed in this duel.", "Bob may not consume GOLDEN_APPLE",
                "[Bob] chat: [Duels] Potions are not allowed in this duel.", "Bob may not consume POTION",
                "the throw of SPLASH_POTION was cancelled",
                "[Bob] chat: [Duels] Building is not allowed in this duel.", "placing DIRT at -4 66 1 was cancelled");
        has(server.run("Carl: /spawn"), "[Carl] chat: [Duels] You cannot use /spawn during a duel.");
        // /msg passes the whitelist and reaches the server, which lacks that command.
        has(server.run("Carl: /msg"), "[Carl] chat: Unknown command.");
    }

    @Test
    void fallingBelowTheFloorLosesTheDuel() {
        server.run("give Carl DIRT 2");
        fight();

        // y 58 is below the floor, and one tick ends the duel.
        String out = server.run("move Carl 4 58 0", "tick 1");
        has(out, "[Bob] chat: [Duels] You beat Carl! Collect the loot within 3m.",
                "[Carl] chat: [Duels] You lost against Bob. Your items are on the ground for the winner.");
        // The items lie at Carl's spawn 4 65 0, not where he fell.
        has(server.run("items"), "item DIRT x2 at world 4.00 65.00 0.00");
    }

    @Test
    void theLoserDiesAndTheWinnerAloneCollectsTheLoot() {
        // Dave stands at the world spawn, inside the arena, next to where Carl will fall.
        server.run("join Dave", "give Carl DIRT 5");
        fight();

        // Moving Carl to 1 65 0 drops his items next to Dave.
        String death = server.run("move Carl 1 65 0", "hit Bob Carl 30", "tick 1");
        has(death, "Carl has 0.0 health", "[Dave] chat: [Duels] Bob beat Carl in a duel in a1.",
                "[Bob] chat: [Duels] You beat Carl! Collect the loot within 3m.",
                "[Carl] chat: [Duels] You lost against Bob. Your items are on the ground for the winner.");

        // Bob reaches the loot at 1 65 0; once all is picked up the loot time ends early.
        String loot = server.run("tick 20", "pickup Dave", "tp Bob 1 65 0", "pickup Bob", "tick 60");
        has(loot, "Dave may not pick up DIRT x5", "Bob picked up DIRT x5",
                "[Bob] chat: [Duels] The loot time is over: all loot collected.",
                "[Bob] teleport: world 30.00 65.00 30.00");
        has(inv("Bob"), "DIRT x5");
        has(server.run("/duel stats Bob", "/duel stats Carl"), "Bob: 1 won, 0 lost", "Carl: 0 won, 1 lost");
    }

    @Test
    void lootLeftAtTheTimeoutReachesTheWinnerAsAParcel() {
        // A 2 s loot window whose leftover goes to the winner.
        server.settings("duel.loot-timeout-seconds", "2", "duel.loot-leftover", "give");
        server.run("give Carl DIRT 5");
        fight();

        // 60 ticks run past the 2 s window, and 100 more let the leftover reach Bob.
        String out = server.run("hit Bob Carl 30", "tick 60", "tick 100");
        has(out, "[Bob] chat: [Duels] The loot time is over: time is up.", "[Bob] teleport: world 30.00 65.00 30.00",
                "[Bob] chat: [Duels] Items you were owed were put in your inventory.");
        has(inv("Bob"), "0: DIRT x5");
    }

    @Test
    void aKitQuitterLosesAndGetsHisInventoryBackOnRejoining() {
        server.settings("duel.mode", "kit");
        server.run("give Carl STONE 2");
        fight();

        // Quitting in a kit fight counts as losing.
        has(server.run("quit Carl", "tick 1"), "[Bob] chat: [Duels] You beat Carl after ", "s (left the game).");
        // On rejoining, Carl gets his inventory back and returns to 32 65 30.
        has(server.run("tick 100", "join Carl", "tick 30"), "[Carl] chat: [Duels] Your inventory is back.",
                "[Carl] teleport: world 32.00 65.00 30.00");
        has(inv("Carl"), "0: STONE x2");
    }

    @Test
    void quittersAreSentBackOnRejoiningAndTheWinnerGetsTheLeftLoot() {
        server.settings("duel.loot-leftover", "give");
        server.run("give Carl DIRT 5");
        fight();

        // A quitter loses as if killed; his items still drop as loot.
        has(server.run("quit Carl", "tick 1"), "[Bob] chat: [Duels] You beat Carl! Collect the loot within 3m.");
        // Bob quits 120 ticks, 6 s, into the 3m loot window, leaving the DIRT uncollected.
        server.run("tick 20", "quit Bob", "tick 100");

        has(server.run("join Carl", "tick 30"), "[Carl] teleport: world 32.00 65.00 30.00");
        // The dropped DIRT went to the winner, not back to Carl.
        assertFalse(inv("Carl").contains("DIRT"));
        // The leftover is given to Bob on his return.
        has(server.run("join Bob", "tick 80"), "[Bob] teleport: world 30.00 65.00 30.00",
                "[Bob] chat: [Duels] Items you were owed were put in your inventory.");
        has(inv("Bob"), "0: DIRT x5");
    }
}
