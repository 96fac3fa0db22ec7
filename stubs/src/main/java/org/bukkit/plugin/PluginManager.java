/*
 * Lacks Bukkit's permission-subscription and plug-in loading methods.
 */
package org.bukkit.plugin;

import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Stand-in for Bukkit's plug-in manager. */
public interface PluginManager {
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    void callEvent(Event event);

    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    Permission getPermission(String name);

    void addPermission(Permission perm);

    void removePermission(String name);

    Set<Permission> getDefaultPermissions(boolean op);
}
