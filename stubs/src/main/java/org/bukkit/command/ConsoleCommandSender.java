/*
 * Stand-in for the server API (org.bukkit.command.ConsoleCommandSender), not part of the
 * plug-in: the server console as a command sender.
 */
package org.bukkit.command;

/** The console. */
public interface ConsoleCommandSender extends CommandSender {
}
