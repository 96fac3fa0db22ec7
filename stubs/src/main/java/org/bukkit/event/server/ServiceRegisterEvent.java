package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

/** Stand-in for Bukkit's service registration event. */
public class ServiceRegisterEvent extends ServiceEvent {
    public ServiceRegisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
