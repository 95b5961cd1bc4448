// Stand-in of Bukkit's ServicesManager: providers of a service type (such as Vault's Economy),
// the one of highest priority handed out.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>())
                 .add(new RegisteredServiceProvider<>(provider, plugin, priority));
    }

    public void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(provider -> provider.getPlugin() == plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> provider : providers.getOrDefault(service, List.of()))
            if (best == null || provider.getPriority().compareTo(best.getPriority()) > 0) best = provider;
        return (RegisteredServiceProvider<T>) best;
    }
}
