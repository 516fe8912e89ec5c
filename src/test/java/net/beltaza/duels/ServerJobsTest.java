/*
 * The server-wide jobs on the stand-in server, driven by console lines: the placeholders, the
 * reload, what a restart keeps and upgrades, and the delivery of owed items into a full inventory.
 */
package net.beltaza.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Placeholders, reload, restart and parcels.
 */
class ServerJobsTest {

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

    /** Job 11: the placeholders give each player's record, his duel and the arena counts; unknown ones stay. */
    @Test
    void placeholdersShowRecordsAndArenas() {
        server.arena("a1");
        server.duel("Bob", "Carl");
        server.run("tick 140");
        assertEquals("[server] papi: true Carl 0 1",
                server.run("papi Bob %skduels_in_duel% %skduels_opponent% %skduels_slots_free% %skduels_running%"));
        server.run("kill Carl", "tick 100");
        assertEquals("[server] papi: 1 0 1 1 1 %skduels_nope%\n[server] papi: 0 1 0",
                server.run("papi Bob %skduels_wins% %skduels_losses% %skduels_streak% %skduels_arenas% "
                        + "%skduels_slots% %skduels_nope%",
                        "papi Carl %skduels_wins% %skduels_losses% %skduels_streak%"));
    }

    /** Job 12: a reload closes open menus, calls running duels off and puts changed settings in force. */
    @Test
    void reloadEndsDuelsAndAppliesChangedSettings() throws Exception {
        server.arena("a1");
        server.duel("Bob", "Carl");
        server.run("join Dan", "join Eve", "Dan: /duel Eve", "wait 0.4");
        settings("messages.reloaded", "&aFresh settings.", "requests.expire-seconds", 15);
        String out = server.run("Admin: /duel reload", "tick 1");
        assertTrue(out.contains("[Dan] close: Duel - Eve"), out);
        assertTrue(out.contains("[Bob] chat: [Duels] The duel in a1 was called off."), out);
        assertTrue(out.contains("[Carl] chat: [Duels] The duel in a1 was called off."), out);
        assertTrue(out.contains("[Admin] chat: [Duels] Fresh settings."), out);
        assertEquals("[server] papi: false", server.run("papi Bob %skduels_in_duel%"));

        int confirm = server.plugin().menuConfig().slotsOfAction("confirm").get(0);
        out = server.run("Dan: /duel Eve", "wait 0.4", "click Dan " + confirm);
        assertTrue(out.contains("They have 15s to answer."), out);
    }

    /** Job 13: stats, arenas, a kit-mode inventory owed to a player who quit, and parcels outlive a restart. */
    @Test
    void aRestartKeepsStatsArenasAndWhatIsOwed() throws Exception {
        server.arena("a1");
        // Kit mode, and an exit off the arena, which lies around the world spawn.
        settings("duel.mode", "kit", "arena.exit", "world 40 65 40");
        server.run("/duel reload", "join Carl", "give Carl GOLD_INGOT 3");
        server.duel("Bob", "Carl");
        server.run("tick 140", "quit Carl", "tick 100");
        server.run("join Dan");
        server.plugin().parcels().add(server.server().player("Dan").getUniqueId(), "Dan",
                List.of(new ItemStack(Material.EMERALD, 3)));
        server.run("quit Dan");

        server.restart();
        String out = server.run("/duel arena list", "/duel stats Bob", "join Carl", "join Dan", "tick 60",
                "inv Carl", "inv Dan");
        assertTrue(out.contains("a1 - region any region, 1/1 free, copies 0"), out);
        assertTrue(out.contains("Bob: 1 won, 0 lost"), out);
        assertTrue(out.contains("[Carl] chat: [Duels] Your inventory is back."), out);
        assertTrue(out.contains("GOLD_INGOT x3"), out);
        assertTrue(out.contains("[Dan] chat: [Duels] Items you were owed were put in your inventory."), out);
        assertTrue(out.contains("EMERALD x3"), out);
    }

    /**
     * Job 13: at start an old menu layout left as shipped is replaced by the current default; an
     * old layout that was edited is kept.
     */
    @Test
    void anUntouchedOldMenuLayoutIsUpgradedAtStart() throws IOException {
        server.stop();
        File duelMenu = server.data("lang/en/menu-duels.yml");
        Files.writeString(duelMenu.toPath(), shipped("menu-duels.yml")
                .replaceFirst("(?s)  layout:.*?\n  arena-symbol",
                        "  layout:\n    - \"---------\"\n    - \"-r--t--o-\"\n    - \"--x---c--\"\n  arena-symbol"));
        String edited = "  layout:\n    - \"---------\"\n    - \"-p-g-d-b-\"\n    - \"<--------\"\n";
        File optionsMenu = server.data("lang/en/menu-duel-options.yml");
        Files.writeString(optionsMenu.toPath(), shipped("menu-duel-options.yml")
                .replaceFirst("(?s)  layout:\n(    - [^\n]*\n)+", edited));

        server = TestServer.start(folder);
        assertTrue(Files.readString(duelMenu.toPath()).contains("-r-t-o-n-"));
        assertTrue(Files.readString(optionsMenu.toPath()).contains(edited));
        String out = server.run("join Bob", "join Carl", "Bob: /duel Carl", "tick 1");
        assertTrue(out.contains("[Bob] open: Duel - Carl (6 rows)"), out);
    }

    /** Issue 6: a parcel of several stacks for a full inventory drops every stack at the player. */
    @Test
    void aParcelForAFullInventoryDropsEveryStack() {
        server.run("join Pat", "give Pat STONE 2304");
        server.plugin().parcels().add(server.server().player("Pat").getUniqueId(), "Pat", List.of(
                new ItemStack(Material.DIAMOND, 64), new ItemStack(Material.EMERALD, 64),
                new ItemStack(Material.GOLD_INGOT, 5)));
        String out = server.run("quit Pat", "join Pat", "tick 41", "items");
        assertTrue(out.contains("Items you were owed were put in your inventory."), out);
        assertTrue(out.contains("item DIAMOND x64"), out);
        assertTrue(out.contains("item EMERALD x64"), out);
        assertTrue(out.contains("item GOLD_INGOT x5"), out);
        assertTrue(out.contains("3 dropped items in world"), out);
        assertFalse(server.plugin().parcels().has(server.server().player("Pat").getUniqueId()));
    }

    /** Sets values in the data folder's settings.yml, as an admin edits it. */
    private void settings(Object... pairs) throws Exception {
        File file = server.data("lang/en/settings.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < pairs.length; i += 2) yaml.set((String) pairs[i], pairs[i + 1]);
        yaml.save(file);
    }

    /** The shipped language file. */
    private static String shipped(String name) throws IOException {
        try (InputStream in = ServerJobsTest.class.getResourceAsStream("/lang/en/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
