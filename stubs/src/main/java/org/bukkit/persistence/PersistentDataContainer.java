/*
 * Lacks Bukkit's getAdapterContext, so no nested containers can be created through it.
 */
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's PersistentDataContainer: typed values under namespaced keys. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
