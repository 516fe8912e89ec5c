/*
 * Stakes and team duels on the stand-in server, driven as players do it: money and items put at
 * stake through the stake menu, held at the start and paid out or handed back at the end, and a
 * 2v2 gathered in a team lobby, with the team plug-in's mates invited or refused.
 */
package net.beltaza.duels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.beltaza.duels.lib.gui.MenuConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 6 and 7 of issue 6: stakes, and team duels through the lobby.
 */
class DuelStakesTeamsTest {

    /** Bob's click on his first hotbar slot under the five-row stake menu: stakes that stack. */
    private static final String STAKE_HOTBAR_0 = "click Bob " + (45 + 27);

    @TempDir
    File folder;

    private TestServer server;

    @BeforeEach
    void start() {
        server = TestServer.start(folder);
        server.arena("a1");
        server.run("join Bob", "join Carl", "tp Bob 30 65 30", "tp Carl 32 65 30");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Asserts that the output holds each of the lines (or parts of lines). */
    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing: " + line + "\n--- in ---\n" + out);
        }
    }

    /** The console line that clicks the first slot of the action in the open menu. */
    private static String click(String player, MenuConfig menu, String action) {
        return "click " + player + " " + menu.slotsOfAction(action).get(0);
    }

    /**
     * Bob opens the duel menu against Carl, raises the money at stake to 100 in the stake menu
     * (the shipped steps: 10, then 100), clicks there what is given (such as STAKE_HOTBAR_0) and
     * sends the challenge.
     */
    private void challengeWithStake(String... stakeClicks) {
        server.settings("duel.countdown-seconds", "1", "wager.blocked-commands", "[pay]");
        MenuConfig duel = server.plugin().menuConfig();
        MenuConfig stake = server.plugin().stakeMenuConfig();
        List<String> lines = new ArrayList<>(List.of("Bob: /duel Carl", "wait 0.4", click("Bob", duel, "stake"), "tick 1",
                click("Bob", stake, "more"), click("Bob", stake, "more")));
        lines.addAll(List.of(stakeClicks));
        lines.addAll(List.of(click("Bob", stake, "back"), "tick 1", click("Bob", duel, "confirm"), "tick 1"));
        server.run(lines.toArray(String[]::new));
    }

    @Test
    void stakesAreHeldAtTheStartAndPaidToTheWinner() {
        server.run("give Bob DIRT 5", "give Carl DIRT 5", "money Bob 150", "money Carl 120");
        challengeWithStake(STAKE_HOTBAR_0);

        String start = server.run("Carl: /duel accept Bob", "tick 1");
        has(start, "[Bob] chat: [Duels] Your stake of 100.00 and 5x Dirt is held until the duel ends.");
        assertFalse(server.run("inv Carl").contains("DIRT"), "Carl's staked dirt is held");

        has(server.run("tick 60", "Bob: /pay"), "[Bob] chat: [Duels] You cannot use /pay while money is at stake.");
        String end = server.run("hit Bob Carl 30", "tick 1", "money Bob", "money Carl");
        has(end, "[Bob] chat: [Duels] You won 100.00 and 5x Dirt from Carl.",
                "[Carl] chat: [Duels] You lost your stake of 100.00 and 5x Dirt.", "money Bob: 250.00", "money Carl: 20.00");

        has(server.run("tick 100", "tick 100"), "[Bob] chat: [Duels] Stake items handed to you: ");
        has(server.run("inv Bob"), "DIRT x10");
    }

    @Test
    void aLoserWhoSpentHisMoneyPaysWhatIsLeft() {
        server.run("money Bob 150", "money Carl 120");
        challengeWithStake();
        server.run("Carl: /duel accept Bob", "tick 61", "money Carl 30.559");

        String out = server.run("hit Bob Carl 30", "tick 1", "money Bob", "money Carl");
        has(out, "[Bob] chat: [Duels] You won 30.55 from Carl.", "[Bob] chat: [Duels] Carl could only pay 30.55 of 100.00.",
                "money Bob: 180.55", "money Carl: 0.01");
    }

    @Test
    void aShortBalanceIsRefusedAndACalledOffDuelHandsTheStakesBack() {
        server.run("give Bob DIRT 5", "give Carl DIRT 5", "money Bob 150", "money Carl 50");
        challengeWithStake(STAKE_HOTBAR_0);

        has(server.run("Carl: /duel accept Bob"), "[Carl] chat: [Duels] You do not have 100.00.");

        // Carl has the money when he accepts, and spends it before the duel takes his stake.
        String out = server.run("money Carl 120", "Carl: /duel accept Bob", "money Carl 10", "tick 1", "tick 1");
        has(out, "[Carl] chat: [Duels] You do not have 100.00.", "[Bob] chat: [Duels] The duel in a1 was called off.",
                "[Bob] chat: [Duels] No winner - your stake of 100.00 and 5x Dirt is returned.",
                "[Bob] teleport: world 30.00 65.00 30.00");
        has(server.run("tick 100", "money Bob"), "money Bob: 150.00");
        has(server.run("inv Bob"), "0: DIRT x5");
        has(server.run("inv Carl"), "0: DIRT x5");
    }

    @Test
    void aTwoAgainstTwoGathersInTheLobbyAndTheLastSideStandingWins() {
        server.settings("duel.countdown-seconds", "1");
        server.run("join Dave", "join Eve", "tp Dave 30 65 32", "tp Eve 32 65 32", "give Bob GOLD_INGOT 3",
                "Bob: /duel Carl", "wait 0.4");
        MenuConfig menu = server.plugin().menuConfig();
        server.run(click("Bob", menu, "size"), click("Bob", menu, "confirm"), "tick 1");

        String lobby = server.run("Carl: /duel accept Bob", "tick 1", "Bob: /duel invite Dave", "Carl: /duel invite Eve",
                "Dave: /duel join Bob", "Eve: /duel join Carl", "tick 1");
        has(lobby, "[Bob] chat: [Duels] Team lobby: 2v2 - Bob against Carl.",
                "[Dave] chat: [Duels] Bob invites you to a 2v2 duel against the team of Carl.",
                "[Carl] chat: [Duels] Both teams are complete: Bob, Dave vs Carl, Eve",
                "[Dave] teleport: world -4.00 65.00 0.00", "[Eve] teleport: world 4.00 65.00 0.00",
                "[Eve] chat: [Duels] Team duel 2v2: you and Carl against Bob, Dave in a1");

        has(server.run("tick 60", "hit Dave Bob 5"), "the hit was cancelled");
        String out = server.run("hit Carl Bob 30", "tick 1", "respawn Bob", "tick 21");
        has(out, "[Eve] chat: [Duels] Bob is out (killed) - 1 left on that team.",
                "[Bob] chat: [Duels] You are out (killed). Watch the rest, or /duel leave.");
        has(server.run("inv Bob"), "SPECTATOR, world -4.00 65.00 0.00");

        String end = server.run("hit Dave Carl 30", "hit Dave Eve 30", "tick 100");
        has(end, "[Admin] chat: [Duels] Bob, Dave beat Carl, Eve in a 2v2 duel in a1.",
                "[Dave] chat: [Duels] You beat Carl, Eve!", "[Bob] teleport: world 30.00 65.00 30.00",
                "[Bob] chat: [Duels] Items you were owed were put in your inventory.");
        has(server.run("inv Bob"), "SURVIVAL, world 30.00 65.00 30.00", "0: GOLD_INGOT x3");
    }

    @Test
    void theTeamPluginsMatesAreInvitedAndOthersRefused() {
        server.settings("teams.mates", "skteam");
        server.run("join Dave", "join Eve", "tp Dave 30 65 32", "tp Eve 32 65 32", "team Bob Dave", "Bob: /duel Carl",
                "wait 0.4");
        MenuConfig menu = server.plugin().menuConfig();
        server.run(click("Bob", menu, "size"), click("Bob", menu, "confirm"), "tick 1");

        String lobby = server.run("Carl: /duel accept Bob", "tick 1");
        has(lobby, "[Dave] chat: [Duels] Bob invites you to a 2v2 duel against the team of Carl.",
                "[Dave] chat: [Duels] [Join] [click: /duel join Bob]");
        assertFalse(lobby.contains("Invite your teammates"), lobby);

        has(server.run("Bob: /duel invite Eve"), "[Bob] chat: [Duels] Eve is not in your team.");
        has(server.run("Dave: /duel join Bob", "tick 1"), "[Dave] chat: [Duels] Dave joined the team of Bob (2/2).");
    }
}
