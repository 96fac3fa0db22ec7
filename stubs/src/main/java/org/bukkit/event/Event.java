/*
 * Bukkit events must also supply getHandlers, which this stub does not require.
 */
package org.bukkit.event;

/** Stand-in for Bukkit's event base class. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
