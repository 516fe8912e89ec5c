/*
 * Stand-in for the server API (org.bukkit.command.Command), not part of the plug-in: a named
 * command with aliases, usage and permission.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command. */
public abstract class Command {

    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;
    private String permission;

    /** A command with its description, usage text and aliases. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usage = usageMessage == null ? "" : usageMessage;
        this.aliases = List.copyOf(aliases == null ? List.of() : aliases);
    }

    /** Runs the command; false when it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument: by default the online players whose names start with it. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    /** The name. */
    public String getName() {
        return name;
    }

    /** The label it is registered under (its name). */
    public String getLabel() {
        return name;
    }

    /** The other names. */
    public List<String> getAliases() {
        return aliases;
    }

    /** The description. */
    public String getDescription() {
        return description;
    }

    /** The usage text, with {@code <command>} standing for the label used. */
    public String getUsage() {
        return usage;
    }

    /** The permission needed to run it, or null. */
    public String getPermission() {
        return permission;
    }

    /** Sets the permission needed to run it. */
    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Whether the sender may run it; tells the sender when not. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        target.sendMessage("You do not have permission to use /" + name + ".");
        return false;
    }
}
