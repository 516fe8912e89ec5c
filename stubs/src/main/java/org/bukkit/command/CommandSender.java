/*
 * Stand-in for the server API (org.bukkit.command.CommandSender), not part of the plug-in:
 * whoever runs a command (a player or the console).
 */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/** The sender of a command. */
public interface CommandSender extends Permissible {

    /** Shows a message to the sender. */
    void sendMessage(String message);

    /** The sender's name. */
    String getName();
}
