package org.bukkit.plugin;

/** Stand-in for Bukkit's service priorities. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
