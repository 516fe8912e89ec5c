/*
 * Stand-in for the server API (org.bukkit.command.CommandExecutor), not part of the plug-in:
 * runs a command.
 */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** Runs the command; false shows the command's usage to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
