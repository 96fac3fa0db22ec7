package org.bukkit;

/** Stand-in for Bukkit's sound categories. */
public enum SoundCategory {
    MASTER
}
