package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

/** Stand-in for Bukkit's service unregistration event. */
public class ServiceUnregisterEvent extends ServiceEvent {
    public ServiceUnregisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
