package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's plug-in command: runs its executor and tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // This stub throws IllegalStateException where Bukkit throws CommandException, and it
        // checks no permission and sends no usage message on a false result.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName()
                    + " - plugin is disabled.");
        }
        // A missing executor counts as success in this stub, while Bukkit falls back to the owning
        // plugin as executor.
        return executor == null || executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer != null ? completer
                : executor instanceof TabCompleter t ? t : null;
        List<String> out = owner.isEnabled() && tab != null ? tab.onTabComplete(sender, this, alias, args) : null;
        return out == null ? List.of() : out;
    }
}
