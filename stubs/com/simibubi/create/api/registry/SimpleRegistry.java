// Stands in for Create's com.simibubi.create.api.registry.SimpleRegistry.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleRegistry<K, V> {

    @FunctionalInterface
    public interface Provider<K, V> {
        V get(K object);
    }

    private final Map<K, V> registered = new LinkedHashMap<>();
    private final List<Provider<K, V>> providers = new ArrayList<>();

    public static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>();
    }

    public void register(K object, V value) {
        registered.put(object, value);
    }

    public void addProvider(Provider<K, V> provider) {
        providers.add(provider);
    }

    public V get(K object) {
        V value = registered.get(object);
        if (value != null)
            return value;
        for (int i = providers.size() - 1; i >= 0; i--) {
            value = providers.get(i).get(object);
            if (value != null)
                return value;
        }
        return null;
    }

    public Map<K, V> registered() {
        return Collections.unmodifiableMap(registered);
    }

    public List<Provider<K, V>> providers() {
        return Collections.unmodifiableList(providers);
    }
}
