/*
 * Stand-in for the server API (org.bukkit.command.PluginCommand), not part of the plug-in: a
 * command declared in a plug-in's plugin.yml, run by its executor.
 */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A plug-in's command. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * A command of a plug-in, as declared in its plugin.yml. Public here (protected in the real
     * API) so that the stand-in's JavaPlugin can create it.
     */
    public PluginCommand(String name, Plugin owner, String description, String usage,
                         List<String> aliases, String permission) {
        super(name, description, usage, aliases);
        this.owner = owner;
        setPermission(permission);
    }

    /** Checks the permission, runs the executor, and shows the usage when it returns false. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!testPermission(sender)) {
            return true;
        }
        boolean ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    /** The completer's suggestions, or the player names when it has none. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    /** Sets who runs the command. */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Who runs the command, or null. */
    public CommandExecutor getExecutor() {
        return executor;
    }

    /** Sets who completes the command. */
    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Who completes the command, or null. */
    public TabCompleter getTabCompleter() {
        return completer;
    }

    /** The plug-in that owns the command. */
    public Plugin getPlugin() {
        return owner;
    }
}
