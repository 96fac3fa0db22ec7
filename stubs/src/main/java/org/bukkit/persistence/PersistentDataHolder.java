package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataHolder: something carrying custom tagged data. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
