package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's event executor. */
public interface EventExecutor {
    /**
     * Lacks Bukkit's static create factory that builds an executor from a handler method.
     */
    void execute(Listener listener, Event event) throws EventException;
}
