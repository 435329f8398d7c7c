// Stands in for Minecraft's net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = fromRegistries(Map.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey);

    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>registry(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(RegistryEntry::key);
    }

    default Frozen freeze() {
        RegistryAccess self = this;
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                return self.registry(registryKey);
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return self.registries();
            }
        };
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @SuppressWarnings("unchecked")
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                return Optional.ofNullable((Registry<E>) registries.get(registryKey.location()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return registries.stream().<RegistryEntry<?>>map(r -> RegistryEntry.fromUntyped(r));
            }
        };
    }

    private static Frozen fromRegistries(Map<ResourceLocation, Registry<?>> registries) {
        return new Frozen() {
            @SuppressWarnings("unchecked")
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                return Optional.ofNullable((Registry<E>) registries.get(registryKey.location()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return registries.values().stream().<RegistryEntry<?>>map(r -> RegistryEntry.fromUntyped(r));
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        private static <T> RegistryEntry<T> fromUntyped(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }
}
