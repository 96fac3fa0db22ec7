package org.bukkit;

import standin.item.StandInRegistry;

/** Stand-in for Bukkit's Registry: keyed server objects looked up by key. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = StandInRegistry.sounds();

    T get(NamespacedKey key);
}
