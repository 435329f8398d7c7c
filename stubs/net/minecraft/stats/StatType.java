// Stands in for Minecraft's net.minecraft.stats.StatType.
package net.minecraft.stats;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new LinkedHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public boolean contains(T value) {
        return map.containsKey(value);
    }

    public Stat<T> get(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public Collection<Stat<T>> getAll() {
        return map.values();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
