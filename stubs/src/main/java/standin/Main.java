/*
 * Part of the stand-in server, not of the plug-in: the entry point of the runnable stand-in
 * server. Starts a server in the folder given as the first argument (default "server"), with
 * the plug-in jars in its plugins/ folder, and runs console lines from standard input until
 * "stop" or the input's end.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts the stand-in server on standard input. */
public final class Main {

    private Main() {
    }

    /** Runs the server in the folder args[0] (default "server") on standard input, then exits. */
    public static void main(String[] args) throws IOException {
        Console console = Console.start(new File(args.length > 0 ? args[0] : "server"));
        System.out.println("[server] ready; type console lines (join <name>, <name>: /<command>, tick, stop ...)");
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }
}
