// Stand-in of Bukkit's ServicesManager interface: providers of a service type (such as Vault's
// Economy), the one of highest priority handed out. The console server stand-in implements it.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
