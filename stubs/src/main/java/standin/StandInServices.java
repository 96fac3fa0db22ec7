package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Stand-in for Bukkit's services manager: one provider per service, with register events. */
final class StandInServices implements ServicesManager {
    private final StandInServer server;
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

    StandInServices(StandInServer server) {
        this.server = server;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        // Replaces any earlier provider of the service, whatever its priority, unlike Bukkit,
        // which keeps every provider and gives back the one with the highest priority.
        providers.put(service, registration);
        server.getPluginManager().callEvent(new ServiceRegisterEvent(registration));
    }

    @Override
    public void unregister(Object provider) {
        for (RegisteredServiceProvider<?> registration : providers.values()) {
            if (registration.getProvider() == provider && providers.remove(registration.getService(), registration)) {
                server.getPluginManager().callEvent(new ServiceUnregisterEvent(registration));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
