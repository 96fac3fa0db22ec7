package org.bukkit.event;

/** Stand-in for Bukkit's event priorities, in calling order. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
