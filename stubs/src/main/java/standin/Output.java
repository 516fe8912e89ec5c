/*
 * Part of the stand-in server, not of the plug-in: the one place every line shown to a player or
 * to the console sender goes. Each line is printed to standard output and kept in a buffer that
 * the console and tests drain.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** Lines shown to players and the console. */
public final class Output {

    private static final List<String> BUFFER = new ArrayList<>();

    private Output() {
    }

    /**
     * A line shown to a player; kind is chat, title, subtitle, actionbar, bossbar, sound, open,
     * close or teleport. Printed as {@code [<name>] <kind>: <text>}.
     */
    public static void player(String name, String kind, String text) {
        line("[" + name + "] " + kind + ": " + text);
    }

    /** A line shown to the console sender, printed as {@code [console] chat: <text>}. */
    public static void console(String text) {
        line("[console] chat: " + text);
    }

    /** Not a player's line: a line of the server itself (a log record, a console answer), printed and buffered as it is. */
    public static void print(String line) {
        line(line);
    }

    private static synchronized void line(String line) {
        System.out.println(line);
        BUFFER.add(line);
    }

    /** Every line since the last drain, oldest first; empties the buffer. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(BUFFER);
        BUFFER.clear();
        return lines;
    }
}
