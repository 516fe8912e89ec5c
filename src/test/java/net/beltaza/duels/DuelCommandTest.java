/*
 * Tests of /duel and /draw on the stand-in server: one per job that the command starts, driven by
 * console lines the way players and admins type them, plus a refused permission and bad arguments.
 */
package net.beltaza.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sub-commands of /duel, each through the managers it calls. */
class DuelCommandTest {

    /**
     * JUnit makes a fresh temporary directory for each test and injects it here; the server is
     * started in it, so settings files, snapshots and arenas written by one test never reach the
     * next.
     */
    @TempDir
    File folder;

    /**
     * Built anew in start and stopped in stop, so each test begins with no players, no arenas and
     * the shipped settings.
     */
    private TestServer server;

    @BeforeEach
    void start() {
        server = TestServer.start(folder);
    }

    @AfterEach
    void stop() {
        // JUnit runs this after every test, including one whose assertion failed, so a failing
        // test still shuts its server down.
        server.stop();
    }

    /**
     * Bob fills in the duel menu for Carl: clicks the first button of each action given (such as
     * "size", up to 2v2), then confirms; returns what the clicks printed.
     */
    private String challenge(String... actions) {
        // The joins and the menu opening run in their own call, and only the clicks' output is
        // returned; the clicks follow the wait so they land in the menu that /duel Carl opened.
        server.run("join Bob", "join Carl", "Bob: /duel Carl", "wait 0.4");
        List<String> clicks = new ArrayList<>();
        // Slots are looked up in the loaded duel menu config rather than written as numbers, so
        // moving a button in the shipped menu keeps the test working; get(0) fails if the action
        // has no slot. For example, challenge("size") clicks the size button once and gives a 2v2.
        for (String action : actions) clicks.add("click Bob " + server.plugin().menuConfig().slotsOfAction(action).get(0));
        // Confirm always comes after the chosen actions; challenge() with no actions sends the
        // defaults, 1v1, any region and 5m, as denyRefusesTheChallenge checks.
        clicks.add("click Bob " + server.plugin().menuConfig().slotsOfAction("confirm").get(0));
        return server.run(clicks.toArray(String[]::new));
    }

    /** Opens the queue menu for the player and confirms it. */
    private String queue(String player) {
        // The queue menu reads its confirm slot from regionMenuConfig, not from the duel menu's
        // config used in challenge.
        int confirm = server.plugin().regionMenuConfig().slotsOfAction("confirm").get(0);
        // The closing tick lets messages sent on the next server tick, such as a match being made,
        // appear in the returned output.
        return server.run(player + ": /duel queue", "wait 0.4", "click " + player + " " + confirm, "tick");
    }

    @Test
    void challengeThroughTheMenuStartsTheDuelOnAccept() {
        // The built arena puts spawn 1 at x -4 and spawn 2 at x 4, as the teleport lines below
        // show.
        server.arena("a1");
        // The returned output covers the accept only; the duel itself starts on the next tick.
        String accepted = server.duel("Bob", "Carl");
        assertTrue(accepted.contains("[Carl] chat: [Duels] You accepted the challenge from Bob."), accepted);
        String started = server.run("tick");
        assertTrue(started.contains("[Bob] chat: [Duels] Carl accepted your challenge."), started);
        assertTrue(started.contains("[Bob] teleport: world -4.00 65.00 0.00"), started);
        assertTrue(started.contains("[Carl] teleport: world 4.00 65.00 0.00"), started);
        // An arena without a region shows the any-region word, as the request and the menu do.
        assertTrue(started.contains("[Bob] chat: [Duels] Duel against Carl in a1 (any region), time 5m."), started);
        // 160 ticks run past the default countdown, so the Fight! line is in this output.
        String fight = server.run("tick 160");
        assertTrue(fight.contains("[Carl] chat: [Duels] Fight! Time: 5m"), fight);
    }

    @Test
    void denyRefusesTheChallenge() {
        server.arena("a1");
        String sent = challenge();
        assertTrue(sent.contains("[Bob] chat: [Duels] You challenged Carl (1v1, any region, 5m)."), sent);
        // Each side hears of the refusal only after the tick.
        String denied = server.run("Carl: /duel deny Bob", "tick");
        assertTrue(denied.contains("[Carl] chat: [Duels] You refused Bob."), denied);
        assertTrue(denied.contains("[Bob] chat: [Duels] Carl refused your challenge."), denied);
        // The refused challenge is gone: it can no longer be accepted, and no duel starts.
        String late = server.run("Carl: /duel accept Bob", "tick 5");
        assertTrue(late.contains("[Carl] chat: [Duels] Nobody has challenged you."), late);
        assertFalse(late.contains("teleport"), late);
    }

    @Test
    void theClockButtonPicksTheNextShippedTimeLimit() {
        server.arena("a1");
        // One click on the time button raises the limit from the default 5m to 10m.
        String sent = challenge("time");
        assertTrue(sent.contains("[Bob] chat: [Duels] You challenged Carl (1v1, any region, 10m)."), sent);
    }

    @Test
    void cancelWithdrawsTheChallenge() {
        server.arena("a1");
        challenge();
        String cancelled = server.run("Bob: /duel cancel Carl", "tick");
        assertTrue(cancelled.contains("[Bob] chat: [Duels] You withdrew your challenge to Carl."), cancelled);
        assertTrue(cancelled.contains("[Carl] chat: [Duels] Bob withdrew the challenge."), cancelled);
        // The challenge is gone for both sides: Carl has nothing to accept, and a second cancel
        // finds nothing to withdraw.
        String late = server.run("Carl: /duel accept Bob", "Bob: /duel cancel Carl");
        assertTrue(late.contains("[Carl] chat: [Duels] Nobody has challenged you."), late);
        assertTrue(late.contains("[Bob] chat: [Duels] You have no open challenges."), late);
    }

    @Test
    void drawEndsTheFightWhenBothOfferIt() {
        server.arena("a1");
        server.duel("Bob", "Carl");
        // During the countdown there is nothing to draw yet.
        String early = server.run("tick", "Bob: /duel draw");
        assertTrue(early.contains("[Bob] chat: [Duels] You can only offer a draw during a fight."), early);
        // Runs past the countdown, so the offer below falls inside the fight.
        server.run("tick 160");
        String offered = server.run("Bob: /duel draw", "tick");
        assertTrue(offered.contains("[Bob] chat: [Duels] You offered Carl a draw."), offered);
        assertTrue(offered.contains("[Carl] chat: [Duels] Bob offers a draw - accept within 30s."), offered);
        // Carl answers Bob's open offer with the short /draw, and the fight ends on the next tick.
        String ended = server.run("Carl: /draw", "tick");
        assertTrue(ended.contains("[Carl] chat: [Duels] The duel in a1 ended in a draw after"), ended);
        // After the draw Bob is sent to 0.50 65.00 0.50, not back to a spawn.
        assertTrue(ended.contains("[Bob] teleport: world 0.50 65.00 0.50"), ended);
    }

    @Test
    void lobbyInviteJoinAndLeave() {
        server.arena("a1");
        // One click on size turns the default 1v1 into a 2v2.
        String sent = challenge("size");
        assertTrue(sent.contains("You challenged Carl (2v2"), sent);
        // Dave joins before the accept, so he is online when Bob invites him.
        String opened = server.run("join Dave", "Carl: /duel accept Bob", "tick");
        assertTrue(opened.contains("[Bob] chat: [Duels] Team lobby: 2v2 - Bob against Carl."), opened);
        String invited = server.run("Bob: /duel invite Dave", "tick");
        assertTrue(invited.contains("[Bob] chat: [Duels] You invited Dave."), invited);
        // The invite carries a [Join] button whose click runs /duel join Bob.
        assertTrue(invited.contains("[Dave] chat: [Duels] [Join] [click: /duel join Bob]"), invited);
        String joined = server.run("Dave: /duel join Bob", "tick");
        // The notice reaches the other side too; 2/2 counts Bob and Dave as a full team of two.
        assertTrue(joined.contains("[Carl] chat: [Duels] Dave joined the team of Bob (2/2)."), joined);
        String left = server.run("Dave: /duel leave", "tick");
        assertTrue(left.contains("[Dave] chat: [Duels] You left the lobby."), left);
        assertTrue(left.contains("[Bob] chat: [Duels] Dave left the lobby."), left);
        // A second leave finds neither a lobby nor a queue to leave.
        String nothing = server.run("Dave: /duel leave");
        assertTrue(nothing.contains("[Dave] chat: [Duels] There is nothing to leave."), nothing);
    }

    @Test
    void queueMatchesTwoWaitingPlayers() {
        server.arena("a1");
        // Players who join inside the arena are moved to the exit after 20 ticks, closing menus.
        server.settings("queue.announce", "true");
        // 21 ticks rather than 20, so the move to the exit, which closes menus, is done before the
        // queue menu opens.
        server.run("join Bob", "join Carl", "tick 21");
        String joined = queue("Bob");
        assertTrue(joined.contains("[Bob] chat: [Duels] You joined the queue for any region (1 waiting)."), joined);
        assertTrue(joined.contains("[Carl] chat: [Duels] Bob is looking for a duel"), joined);
        // The same /duel leave used for lobbies also takes a player out of the queue.
        String left = server.run("Bob: /duel leave");
        assertTrue(left.contains("[Bob] chat: [Duels] You left the queue."), left);
        String again = queue("Bob");
        assertTrue(again.contains("[Bob] chat: [Duels] You joined the queue for any region (1 waiting)."), again);
        // Carl's output and five more ticks are joined, so the match and the duel start are
        // checked in one string.
        String matched = queue("Carl") + server.run("tick 5");
        assertTrue(matched.contains("[Carl] chat: [Duels] Match found: Bob!"), matched);
        // Matched at once, Carl is neither told he waits nor announced as looking for a duel.
        assertFalse(matched.contains("[Carl] chat: [Duels] You joined the queue"), matched);
        assertFalse(matched.contains("Carl is looking for a duel"), matched);
        assertTrue(matched.contains("[Bob] chat: [Duels] Duel against Carl in a1"), matched);
    }

    @Test
    void statsAndTopShowTheRecords() {
        server.arena("a1");
        // A line without a player name runs as the console, answered as [console].
        String empty = server.run("/duel top");
        assertTrue(empty.contains("[console] chat: [Duels] Nobody has fought a duel yet."), empty);
        server.duel("Bob", "Carl");
        // Past the countdown, a hit of 30 kills Carl (20 health at most), and the five ticks let
        // the result be recorded.
        server.run("tick 160", "hit Bob Carl 30", "tick 5");
        String own = server.run("Bob: /duel stats");
        // The ratio is won over fought: 1 of 1 gives 1.00.
        assertTrue(own.contains("[Bob] chat: [Duels] Bob: 1 won, 0 lost of 1 (ratio 1.00), streak 1 (best 1)"), own);
        String top = server.run("/duel top");
        assertTrue(top.contains("[console] chat: [Duels] 1. Bob - 1 won, 0 lost (ratio 1.00)"), top);
        // Ranked by record: Carl with 0 of 1 gives 0.00 and comes after Bob.
        assertTrue(top.contains("[console] chat: [Duels] 2. Carl - 0 won, 1 lost (ratio 0.00)"), top);
        // A player who is offline is found by name.
        String offline = server.run("quit Carl", "/duel stats Carl", "/duel stats Nobody");
        assertTrue(offline.contains("[console] chat: [Duels] Carl: 0 won, 1 lost of 1 (ratio 0.00), streak 0"), offline);
        assertTrue(offline.contains("[console] chat: [Duels] Nobody is not online."), offline);
    }

    @Test
    void reloadReadsChangedSettings() throws IOException {
        server.arena("a1");
        File settings = server.data("lang/en/settings.yml");
        String text = Files.readString(settings.toPath());
        // Checks the exact text the replace below looks for, so a changed shipped layout fails
        // here instead of leaving the queue on without notice.
        assertTrue(text.contains("queue:\n  enabled: true"), "the shipped settings have the queue on");
        Files.writeString(settings.toPath(), text.replace("queue:\n  enabled: true", "queue:\n  enabled: false"));
        String reloaded = server.run("/duel reload");
        assertTrue(reloaded.contains("[console] chat: [Duels] Settings, menus and arenas reloaded."), reloaded);
        // After the reload the queue setting is read from the edited file and the queue refuses
        // Bob.
        String off = server.run("join Bob", "Bob: /duel queue", "tick");
        assertTrue(off.contains("[Bob] chat: [Duels] The queue is switched off."), off);
        // The arena survives the reload: 1 of 1 place free and no copies.
        String list = server.run("/duel arena list");
        assertTrue(list.contains("a1 - region any region, 1/1 free, copies 0"), list);
    }

    @Test
    void wandAndArenaCommandsBuildAndCheckTheArena() {
        String built = server.arena("a1");
        assertTrue(built.contains("[Admin] chat: [Duels] Left-click a block for point 1, right-click for point 2."), built);
        // 17x16x17 makes 4624 blocks, the count that verify reports below.
        assertTrue(built.contains("[Admin] chat: [Duels] Point 2 at 8 75 8. Selection: 17x16x17"), built);
        assertTrue(built.contains("[Admin] chat: [Duels] Arena a1 created."), built);
        assertTrue(built.contains("[Admin] chat: [Duels] Spawn 2 of a1 set."), built);
        assertTrue(built.contains("[Admin] chat: [Duels] Area of a1 set: 17x16x17"), built);
        assertTrue(built.contains("[Admin] chat: [Duels] Snapshot of a1 saved."), built);
        assertTrue(server.data("snapshots/a1.skduel").isFile());
        // Verify spans ticks, so until keeps ticking until the line with "differ" appears.
        String same = until("differ", "Admin: /duel arena verify a1");
        assertTrue(same.contains("[Admin] chat: [Duels] Place a1: 4624 blocks checked, 0 differ from the snapshot."), same);
        // Placing one stone inside the area makes exactly one block differ.
        String changed = until("differ", "setblock 0 70 0 STONE", "Admin: /duel arena verify a1");
        assertTrue(changed.contains("Place a1: 4624 blocks checked, 1 differ from the snapshot."), changed);
        // A new snapshot takes the changed block in.
        String taken = until("Snapshot of a1 ", "Admin: /duel arena snapshot a1");
        assertTrue(taken.contains("[Admin] chat: [Duels] Taking a snapshot of a1..."), taken);
        assertTrue(taken.contains("[Admin] chat: [Duels] Snapshot of a1 saved."), taken);
        String again = until("differ", "Admin: /duel arena verify a1");
        assertTrue(again.contains("Place a1: 4624 blocks checked, 0 differ from the snapshot."), again);
    }

    @Test
    void cloneCopiesTheArenaIntoTheArenaWorld() {
        server.arena("a1");
        // One command queues both copies.
        String queued = server.run("Admin: /duel arena clone a1 2");
        assertTrue(queued.contains("[Admin] chat: [Duels] Copies of a1 queued - 2 in all."), queued);
        String done = until("[Admin] chat: [Duels] Copy 2 of a1 done");
        assertTrue(done.contains("[Admin] chat: [Duels] Copy 2 of a1 done"), done);
        String list = server.run("/duel arena list");
        // The two copies count as places: 2 of 2 free, copies 2.
        assertTrue(list.contains("a1 - region any region, 2/2 free, copies 2"), list);
        // Each copy matches the snapshot block for block, so the copies exist in the arena world.
        String verified = until("Place a1-1", "/duel arena verify a1-1") + until("Place a1-2", "/duel arena verify a1-2");
        assertTrue(verified.contains("Place a1-1: 4624 blocks checked, 0 differ from the snapshot."), verified);
        assertTrue(verified.contains("Place a1-2: 4624 blocks checked, 0 differ from the snapshot."), verified);
    }

    @Test
    void aCopyStoppedPartWayLeavesNoBlocksInTheNextCopyOfItsCell() {
        server.arena("a1");
        // At most 1000 blocks a tick means the 4624 blocks need at least five ticks, so after two
        // ticks the copy is part-way when it is stopped.
        server.settings("clone.blocks-per-tick", "1000", "clone.budget-ms", "45");
        String stopped = server.run("Admin: /duel arena clone a1 1", "tick 1", "tick 1",
                "Admin: /duel arena stopclone a1", "tick 5");
        // The failure of the stopped copy is reported to the console.
        assertTrue(stopped.contains("[console] chat: [Duels] Copy of a1 failed: cancelled"), stopped);
        // Grass the stopped copy may have written becomes air in the template.
        server.run("break Admin -4 64 -4", "break Admin 4 64 -4", "break Admin -4 64 4", "break Admin 4 64 4");
        until("Snapshot of a1 saved", "Admin: /duel arena snapshot a1");
        until("[Admin] chat: [Duels] Copy 1 of a1 done", "Admin: /duel arena clone a1 1");
        String verified = until("Place a1-1", "/duel arena verify a1-1");
        // No differing block shows the new copy overwrote all that the stopped copy left in its
        // cell.
        assertTrue(verified.contains("Place a1-1: 4624 blocks checked, 0 differ from the snapshot."), verified);
    }

    @Test
    void aCopyStoppedWhileItsSnapshotIsReadIsNotMade() {
        server.arena("a1");
        // No tick between clone and stopclone, so the stop lands while the snapshot is still being
        // read.
        String stopped = server.run("Admin: /duel arena clone a1 1", "Admin: /duel arena stopclone a1");
        assertTrue(stopped.contains("[Admin] chat: [Duels] Copying stopped: a1."), stopped);
        String failed = until("[Admin] chat: [Duels] Copy of a1 failed");
        assertTrue(failed.contains("[Admin] chat: [Duels] Copy of a1 failed: cancelled"), failed);
        // The 100 ticks leave room for any late copy work; the arena still has no copies.
        String list = server.run("tick 100", "/duel arena list");
        assertTrue(list.contains("a1 - region any region, 1/1 free, copies 0"), list);
    }

    @Test
    void refusedPermission() {
        server.run("join Bob");
        // Both admin commands are refused with the same line, hence a count of 2.
        String refused = server.run("Bob: /duel arena create x", "Bob: /duel reload");
        assertEquals(2, TestServer.count(refused, "[Bob] chat: [Duels] You lack the permission skduels.admin."), refused);
        // The usage lines leave out what Bob may not run.
        String usage = server.run("Bob: /duel");
        assertTrue(usage.contains("Usage: /duel queue"), usage);
        assertFalse(usage.contains("/duel reload"), usage);
        // wand needs a player, while arena list also answers the console.
        String console = server.run("/duel wand", "/duel arena list");
        assertTrue(console.contains("[console] chat: [Duels] Only players can do that."), console);
        assertTrue(console.contains("There are no arenas yet."), console);
        // Once Bob holds the permission, the command refused above goes through.
        String granted = server.run("perm Bob skduels.admin true", "Bob: /duel arena create x");
        assertTrue(granted.contains("[Bob] chat: [Duels] Arena x created."), granted);
    }

    @Test
    void badArgumentsAreAnswered() {
        // Op gives Admin every permission, so only the arguments are answered: "two" is no number,
        // the hyphen makes an invalid name, A1 clashes with a1, team spawn 3 is out of range,
        // invite lacks a player. The final wait would let a wrongly opened menu show.
        String answers = server.run("join Admin", "op Admin", "Admin: /duel arena create a1",
                "Admin: /duel arena clone a1 two", "Admin: /duel arena create bad-name",
                "Admin: /duel arena create A1", "Admin: /duel arena teamspawn a1 3",
                "Admin: /duel invite", "Admin: /duel Nobody", "Admin: /duel arena verify nowhere",
                "Admin: /duel Admin", "wait 0.4");
        assertTrue(answers.contains("[Admin] chat: [Duels] Usage: /duel arena clone <name> <copies>"), answers);
        assertTrue(answers.contains("'bad-name' is not a valid arena name"), answers);
        // The answer to create A1 names a1, so arena names clash whatever their case.
        assertTrue(answers.contains("[Admin] chat: [Duels] Arena a1 already exists."), answers);
        assertTrue(answers.contains("[Admin] chat: [Duels] Usage: /duel arena teamspawn <name> <1|2>"), answers);
        assertTrue(answers.contains("[Admin] chat: [Duels] Usage: /duel invite <player>"), answers);
        assertTrue(answers.contains("[Admin] chat: [Duels] Nobody is not online."), answers);
        assertTrue(answers.contains("[Admin] chat: [Duels] There is no arena nowhere."), answers);
        // Nobody may challenge himself: no menu opens.
        assertTrue(answers.contains("[Admin] chat: [Duels] You cannot challenge yourself."), answers);
        assertFalse(answers.contains("[Admin] open:"), answers);
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayType() {
        server.arena("a1");
        // The open challenge from Bob is what makes Bob a completion for Carl.
        challenge();
        String first = server.run("tab Carl /duel ");
        assertTrue(first.contains("[server] tab: [accept, deny, cancel, draw, invite, join, leave, queue, stats, top, "), first);
        // Carl lacks the admin permission, so reload is not offered but player names are.
        assertTrue(first.contains("Bob") && !first.contains("reload"), first);
        String answers = server.run("tab Carl /duel accept ", "tab Bob /duel cancel ", "tab Carl /duel arena ",
                "tab Admin /duel arena s", "tab Admin /duel arena verify ", "tab Admin /duel arena teamspawn a1 ");
        // Comparing the whole joined text checks each list and their order: accept offers only the
        // challenger, cancel only Bob's target, Carl gets no arena sub-commands, the "s" prefix
        // leaves three admin words, verify offers the arena, teamspawn offers 1 and 2.
        assertEquals(String.join("\n", "[server] tab: [Bob]", "[server] tab: [Carl]", "[server] tab: []",
                "[server] tab: [setspawn, snapshot, stopclone]", "[server] tab: [a1]", "[server] tab: [1, 2]"), answers);
    }

    /** Runs the lines, then ticks one by one (10 s at most) until what they printed holds the part; returns it all. */
    private String until(String part, String... lines) {
        String out = server.run(lines);
        // 200 ticks at 20 a second makes the 10 s; the check covers all output so far, including
        // the lines' own, and the loop ends without failing, leaving the caller's assertion to
        // report a missing part.
        for (int tick = 0; tick < 200 && !out.contains(part); tick++) out += "\n" + server.run("tick");
        return out;
    }
}
