/*
 * Part of the stand-in server, not of the plug-in: stands in for the PlaceholderAPI plug-in, so
 * that the server has a plug-in of that name. The expansion registry itself is
 * me.clip.placeholderapi.PlaceholderAPI; the console resolves text through it with "papi".
 */
package standin;

import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in PlaceholderAPI plug-in. */
public final class StandInPlaceholderAPI extends JavaPlugin {

    /** The plug-in's name, as plug-ins look it up. */
    public static final String NAME = "PlaceholderAPI";
}
