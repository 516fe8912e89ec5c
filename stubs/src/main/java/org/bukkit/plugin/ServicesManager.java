/*
 * Stand-in for the server API (org.bukkit.plugin.ServicesManager), not part of the plug-in:
 * services that plug-ins provide to each other. Implemented by standin.StandInServicesManager.
 */
package org.bukkit.plugin;

import java.util.Collection;

/** Registry of services. */
public interface ServicesManager {

    /** Registers a provider of a service. */
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority registration of a service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** The highest-priority provider of a service, or null. */
    <T> T load(Class<T> service);

    /** Drops every registration of a plug-in. */
    void unregisterAll(Plugin plugin);

    /** The service classes that have a provider. */
    Collection<Class<?>> getKnownServices();
}
