package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's plug-in manager: plug-ins by name, event dispatch and permissions. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Listener listener,
            EventExecutor executor, Plugin plugin) {
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    List<Plugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.log("SEVERE", "Server", "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            try {
                java.setEnabled(false);
            } catch (Throwable t) {
                server.log("SEVERE", "Server", "Error occurred while disabling " + plugin.getName(), t);
            }
            // No PluginDisableEvent is fired and the plug-in's registered services stay, unlike
            // Bukkit's disable, which fires that event and unregisters them.
            server.scheduler().cancelTasks(plugin);
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (Handler h : handlers) {
            // A handler gets every event that is an instance of its type, so one registered for a
            // parent event also hears subclass events; Bukkit instead calls only the handler list
            // of the fired event's own class.
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()
                    || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.executor.execute(h.listener, event);
            } catch (Throwable t) {
                server.log("SEVERE", "Server", "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), t instanceof EventException && t.getCause() != null ? t.getCause() : t);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned; Bukkit also takes the
        // listener class's own private and protected handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            registerEvent(type, listener, annotation.priority(), (l, event) -> {
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, plugin, annotation.ignoreCancelled());
        }
    }

    @Override
    public synchronized void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            // IllegalStateException here, where Bukkit throws IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.add(new Handler(event, priority, ignoreCancelled, listener, executor, plugin));
        sorted.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        if (permissions.putIfAbsent(perm.getName().toLowerCase(Locale.ROOT), perm) != null) {
            throw new IllegalArgumentException("The permission " + perm.getName() + " is already defined!");
        }
        server.recalculatePermissions();
    }

    @Override
    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
        server.recalculatePermissions();
    }

    @Override
    public Set<Permission> getDefaultPermissions(boolean op) {
        Set<Permission> out = new HashSet<>();
        for (Permission perm : permissions.values()) {
            if (perm.getDefault().getValue(op)) {
                out.add(perm);
            }
        }
        return out;
    }
}
