// Stands in for Registrate's com.tterrag.registrate.util.entry.RegistryEntry.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.util.nullness.NonNullSupplier;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryEntry<R, T extends R> implements NonNullSupplier<T> {

    private final ResourceKey<R> key;
    private final Supplier<T> value;

    public RegistryEntry(ResourceKey<R> key, Supplier<T> value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public T get() {
        return value.get();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public boolean isBound() {
        return value.get() != null;
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(value.get());
    }

    public boolean is(Object other) {
        T current = value.get();
        return current != null && current == other;
    }

    @Override
    public String toString() {
        return "RegistryEntry[" + key.location() + "]";
    }
}
