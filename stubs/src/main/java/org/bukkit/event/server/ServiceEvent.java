package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

/** Stand-in for Bukkit's service event. */
public abstract class ServiceEvent extends ServerEvent {
    private final RegisteredServiceProvider<?> provider;

    protected ServiceEvent(RegisteredServiceProvider<?> provider) {
        this.provider = provider;
    }

    public RegisteredServiceProvider<?> getProvider() {
        return provider;
    }
}
