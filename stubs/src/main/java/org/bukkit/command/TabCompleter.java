/*
 * Stand-in for the server API (org.bukkit.command.TabCompleter), not part of the plug-in:
 * suggests completions for a command's last argument.
 */
package org.bukkit.command;

import java.util.List;

/** Suggests completions for a command. */
public interface TabCompleter {

    /** The suggestions for the last argument, or null for the default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
