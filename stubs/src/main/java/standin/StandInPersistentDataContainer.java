/*
 * Part of the host stand-in, not of the plug-in: the persistent data container of item metas and
 * entities. An ordered map from key to the value's stored (primitive) form; has/get check the
 * stored class against the data type. copy() and the plain map of serialize() let an item meta
 * carry it along.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A persistent data container kept in memory.
 */
public final class StandInPersistentDataContainer implements PersistentDataContainer {

    private static final PersistentDataAdapterContext CONTEXT = StandInPersistentDataContainer::new;

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /** An empty container. */
    public StandInPersistentDataContainer() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.toPrimitive(value, CONTEXT));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + stored.getClass().getSimpleName() + ", not a "
                    + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        return has(key, type) ? get(key, type) : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return CONTEXT;
    }

    /** A container with the same values. */
    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** The values as a plain map from {@code namespace:key} to the stored form. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.toString(), value));
        return map;
    }

    /** A container with the values of a map {@link #serialize} gave; bad keys are skipped. */
    public static StandInPersistentDataContainer deserialize(Map<?, ?> map) {
        StandInPersistentDataContainer container = new StandInPersistentDataContainer();
        map.forEach((key, value) -> {
            NamespacedKey parsed = key == null || key.toString().isEmpty()
                    ? null : NamespacedKey.fromString(key.toString());
            if (parsed != null && value != null) {
                container.values.put(parsed, value);
            }
        });
        return container;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPersistentDataContainer c && values.equals(c.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
