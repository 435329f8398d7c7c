// Stands in for Minecraft's net.minecraft.core.component.DataComponentPatch.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                if (id == null || entry.getKey().isTransient()) {
                    continue;
                }
                if (entry.getValue().isEmpty()) {
                    out.put(ops.createString("!" + id), ops.emptyMap());
                } else {
                    Optional<T> value = encodeValue(entry.getKey(), entry.getValue().get(), ops);
                    value.ifPresent(v -> out.put(ops.createString(id.toString()), v));
                }
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).map(entries -> {
                Builder builder = builder();
                entries.forEach(pair -> ops.getStringValue(pair.getFirst()).result().ifPresent(name -> {
                    boolean removed = name.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? name.substring(1) : name);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) {
                        return;
                    }
                    if (removed) {
                        builder.remove(type);
                    } else {
                        decodeInto(builder, type, ops, pair.getSecond());
                    }
                }));
                return Pair.of(builder.build(), input);
            });
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    private static <V, T> Optional<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        @SuppressWarnings("unchecked")
        V typed = (V) value;
        return type.codec().encodeStart(ops, typed).result();
    }

    private static <V, T> void decodeInto(Builder builder, DataComponentType<V> type, DynamicOps<T> ops, T input) {
        if (type.codec() != null) {
            type.codec().parse(ops, input).result().ifPresent(v -> builder.set(type, v));
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(map.entrySet());
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public DataComponentPatch forget(java.util.function.Predicate<DataComponentType<?>> predicate) {
        Map<DataComponentType<?>, Optional<?>> copy = new LinkedHashMap<>(map);
        copy.keySet().removeIf(predicate);
        return new DataComponentPatch(copy);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DataComponentPatch other && map.equals(other.map));
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        map.forEach((type, value) -> parts.add((value.isPresent() ? "" : "!") + type + (value.isPresent() ? "=>" + value.get() : "")));
        return "{" + String.join(", ", parts) + "}";
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new IdentityHashMap<>();

        Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public <T> Builder set(TypedDataComponent<T> component) {
            return set(component.type(), component.value());
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
