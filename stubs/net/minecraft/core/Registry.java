// Stands in for Minecraft's net.minecraft.core.Registry.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    T register(ResourceKey<T> key, T value);

    default int size() {
        return keySet().size();
    }

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key() + ": " + key);
        }
        return value;
    }

    default boolean containsKey(ResourceKey<T> key) {
        return key.registry().equals(key().location()) && containsKey(key.location());
    }

    default boolean containsValue(T value) {
        return getResourceKey(value).isPresent();
    }

    default Set<ResourceKey<T>> registryKeySet() {
        java.util.Set<ResourceKey<T>> keys = new java.util.LinkedHashSet<>();
        for (Map.Entry<ResourceKey<T>, T> entry : entrySet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    default Stream<T> stream() {
        return entrySet().stream().map(Map.Entry::getValue);
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        T value = get(key);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(this, key, value));
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create(key(), id));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Holder<T> wrapAsHolder(T value) {
        Optional<ResourceKey<T>> key = getResourceKey(value);
        return key.<Holder<T>>map(k -> new Holder.Reference<>(this, k, value)).orElseGet(() -> Holder.direct(value));
    }

    default Stream<Holder.Reference<T>> holders() {
        return entrySet().stream().map(e -> new Holder.Reference<>(this, e.getKey(), e.getValue()));
    }

    default Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.empty();
    }

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(set -> set).orElse(Collections.emptyList());
    }

    default Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return Stream.empty();
    }

    default Stream<TagKey<T>> getTagNames() {
        return getTags().map(Pair::getFirst);
    }

    default void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
    }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.xmap(this::get, this::getKey);
    }

    default <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        return Collections.emptyMap();
    }

    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return self.getHolder(key);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return self.holders();
            }
        };
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        registry.register(key, value);
        return new Holder.Reference<>(registry, key, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
