package org.bukkit.command;

import java.util.List;

/** Stand-in for a command declared in plugin.yml: runs its executor and its tab completer. */
public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** A false from the executor sends the usage line, as the server does. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No executor: false, no usage; Paper falls back to the plugin.
        if (executor == null) {
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
