package org.bukkit.command;

import java.util.List;

/** Stand-in for Bukkit's command. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Abstract here; Bukkit gives it a body that completes player names.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
