/*
 * Part of the stand-in server, not of the plug-in: the services manager
 * (org.bukkit.plugin.ServicesManager), providers per service class, the highest priority first.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services of the stand-in server. */
public final class StandInServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    /**
     * Unlike Bukkit's own services manager, which fires a ServiceRegisterEvent for each
     * registration, this stub fires no event.
     */
    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // Stable sort: among equal priorities the first registered stays first.
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // Bukkit fires a ServiceUnregisterEvent for each provider it removes here; this stub
        // removes them without any event.
        providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized Collection<Class<?>> getKnownServices() {
        return List.copyOf(providers.keySet());
    }
}
