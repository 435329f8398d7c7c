// Stands in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    void bind(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry != null) {
                value = (T) registry.get(key.location());
            }
        }
        return value;
    }

    @Override
    public T get() {
        T found = lookup();
        if (found == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return found;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    public Holder<R> getDelegate() {
        return this;
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Holder<?> holder && holder.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
