package org.bukkit;

/** Stand-in for Bukkit's Keyed: something named by a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
