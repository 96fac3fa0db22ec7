package org.bukkit;

/** Stand-in for Bukkit's Sound (an interface since 1.21.3): a sound event named by its key. */
public interface Sound extends Keyed {
}
