package org.bukkit.event;

/** Stand-in for Bukkit's event exception. */
public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
