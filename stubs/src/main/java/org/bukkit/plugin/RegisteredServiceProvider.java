/*
 * Stand-in for the server API (org.bukkit.plugin.RegisteredServiceProvider), not part of the
 * plug-in: one registered provider of a service.
 */
package org.bukkit.plugin;

/** A provider registered for a service class. */
public class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    /** A registration. */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    /** The service class. */
    public Class<T> getService() {
        return service;
    }

    /** The provider. */
    public T getProvider() {
        return provider;
    }

    /** The priority. */
    public ServicePriority getPriority() {
        return priority;
    }

    /** The plug-in that registered it. */
    public Plugin getPlugin() {
        return plugin;
    }
}
