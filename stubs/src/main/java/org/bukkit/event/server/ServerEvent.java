package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Stand-in for Bukkit's server event. */
public abstract class ServerEvent extends Event {
}
