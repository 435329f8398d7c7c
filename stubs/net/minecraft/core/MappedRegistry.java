// Stands in for Minecraft's net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> keysByValue = new IdentityHashMap<>();
    private final Map<T, Integer> idsByValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized T register(ResourceKey<T> entryKey, T value) {
        T old = byKey.put(entryKey, value);
        byLocation.put(entryKey.location(), value);
        if (old != null && old != value) {
            keysByValue.remove(old);
            Integer oldId = idsByValue.remove(old);
            if (oldId != null) {
                byId.set(oldId, value);
                idsByValue.put(value, oldId);
            }
        }
        keysByValue.put(value, entryKey);
        if (!idsByValue.containsKey(value)) {
            idsByValue.put(value, byId.size());
            byId.add(value);
        }
        return value;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceKey<T> k = keysByValue.get(value);
        return k == null ? null : k.location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(keysByValue.get(value));
    }

    @Override
    public int getId(T value) {
        Integer id = idsByValue.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    /** As NeoForge's registry extension: an old id that lookups resolve to its target. */
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.putIfAbsent(from, to);
    }

    public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation target = id;
        for (int hops = 0; hops < 16 && !byLocation.containsKey(target) && aliases.containsKey(target); hops++) {
            target = aliases.get(target);
        }
        return target;
    }

    @Override
    public T get(ResourceLocation id) {
        return id == null ? null : byLocation.get(resolve(id));
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? null : byKey.get(entryKey);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return Collections.unmodifiableSet(byKey.entrySet());
    }

    @Override
    public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public synchronized Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        List<Pair<TagKey<T>, HolderSet.Named<T>>> list = new ArrayList<>();
        tags.forEach((k, v) -> list.add(Pair.of(k, v)));
        return list.stream();
    }

    @Override
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        tags.clear();
        newTags.forEach((k, v) -> tags.put(k, new HolderSet.Named<>(k, v)));
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(byId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + " (" + byLocation.size() + ")]";
    }
}
