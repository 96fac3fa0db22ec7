/*
 * Lacks Bukkit's load, getRegistrations, isProvidedFor and unregisterAll.
 */
package org.bukkit.plugin;

/** Stand-in for Bukkit's services manager. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Object provider);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
