/*
 * Runs the plug-in on the stand-in server in-process, as its tests need it: a server in a folder
 * with the plug-in loaded from the test class path, console lines fed one by one with what they
 * printed returned without colour codes, and the usual arena built the way an admin builds it.
 */
package net.beltaza.duels;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Console;
import standin.StandInServer;

/**
 * The stand-in server with the duels plug-in, driven by console lines.
 */
final class TestServer {

    private final File folder;
    private Console console;

    private TestServer(File folder) {
        this.folder = folder;
        this.console = Console.start(folder, TestServer.class.getClassLoader());
    }

    /** Starts a server in the folder; a folder used before keeps what the last run saved. */
    static TestServer start(File folder) {
        return new TestServer(folder);
    }

    /** Stops the server and starts it again in the same folder, returning the shutdown lines. */
    String restart() {
        String lines = String.join("\n", plain(console.stop()));
        console = Console.start(folder, TestServer.class.getClassLoader());
        return lines;
    }

    /** Runs the lines in order and returns all they printed, one text, without colour codes. */
    String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(plain(console.feed(line)));
        return String.join("\n", out);
    }

    /** The data folder of the plug-in. */
    File data(String path) {
        return new File(folder, "plugins/Duels/" + path);
    }

    /** The running plug-in. */
    DuelsPlugin plugin() {
        return (DuelsPlugin) server().getPluginManager().getPlugin("Duels");
    }

    StandInServer server() {
        return console.server();
    }

    void stop() {
        if (!console.stopped()) console.stop();
    }

    /**
     * Makes the arena 'name' as an admin does: the wand's two corners around the origin (x and z
     * from -8 to 8, y 60 to 75), spawns 1 and 2 at x -4 and 4, the area and its snapshot. The
     * admin 'Admin' joins (an operator) and walks off to x 40 afterwards.
     */
    String arena(String name) {
        return run("join Admin", "op Admin", "Admin: /duel wand", "hold Admin 0",
                "interact Admin left -8 60 -8", "interact Admin right 8 75 8",
                "Admin: /duel arena create " + name,
                "tp Admin -4 65 0", "Admin: /duel arena setspawn " + name,
                "tp Admin 4 65 0", "Admin: /duel arena setspawn " + name,
                "Admin: /duel arena area " + name, "tick 40", "clear Admin", "tp Admin 40 65 40");
    }

    /**
     * Bob challenges Carl through the menu with its defaults and Carl accepts; returns what the
     * accept printed. Both join first.
     */
    String duel(String challenger, String target) {
        run("join " + challenger, "join " + target, challenger + ": /duel " + target, "wait 0.4");
        int confirm = plugin().menuConfig().slotsOfAction("confirm").get(0);
        return run("click " + challenger + " " + confirm, target + ": /duel accept " + challenger);
    }

    /**
     * Edits the plug-in's settings.yml as an admin does by hand, then runs /duel reload and returns
     * what it printed. Takes pairs: a dotted path such as "duel.mode" (each key on its own line,
     * two blanks deeper per level) and the new value as YAML text, e.g. "kit" or "[spawn]".
     */
    String settings(String... pathsAndValues) {
        File file = data("lang/en/settings.yml");
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
            for (int i = 0; i < pathsAndValues.length; i += 2) {
                String[] keys = pathsAndValues[i].split("\\.");
                int at = -1;
                for (int depth = 0; depth < keys.length; depth++) {
                    String head = "  ".repeat(depth) + keys[depth] + ":";
                    do at++; while (!lines.get(at).startsWith(head));
                }
                lines.set(at, lines.get(at).substring(0, lines.get(at).indexOf(':') + 1) + " " + pathsAndValues[i + 1]);
            }
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return run("/duel reload");
    }

    /** How often the text holds the part. */
    static int count(String text, String part) {
        int count = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) count++;
        return count;
    }

    /** The lines without the server's colour codes. */
    private static List<String> plain(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.add(line.replaceAll("§.", ""));
        return out;
    }
}
