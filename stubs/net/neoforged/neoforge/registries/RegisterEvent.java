// Stands in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;
    private final List<ResourceLocation> registered = new ArrayList<>();
    private final List<ResourceKey<? extends Registry<?>>> requested = new ArrayList<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this(registryKey, registryFor(registryKey));
    }

    @SuppressWarnings("unchecked")
    public static Registry<?> registryFor(ResourceKey<? extends Registry<?>> registryKey) {
        Registry<?> found = BuiltInRegistries.REGISTRY.get(registryKey.location());
        if (found == null) {
            MappedRegistry<Object> created = new MappedRegistry<>((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) registryKey);
            Registry.register((Registry<Registry<?>>) BuiltInRegistries.REGISTRY, registryKey.location(), created);
            found = created;
        }
        return found;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) {
            put(name, valueSupplier.get());
        } else if (!requested.contains(key)) {
            requested.add(key);
        }
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            consumer.accept(this::put);
        } else if (!requested.contains(key)) {
            requested.add(key);
        }
    }

    @SuppressWarnings("unchecked")
    private void put(ResourceLocation name, Object value) {
        Registry.register((Registry<Object>) registry, name, value);
        registered.add(name);
    }

    public List<ResourceLocation> getRegistered() {
        return Collections.unmodifiableList(registered);
    }

    public List<ResourceKey<? extends Registry<?>>> getRequestedOtherKeys() {
        return Collections.unmodifiableList(requested);
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        default void register(String name, T value) {
            register(ResourceLocation.parse(name), value);
        }

        default void register(ResourceKey<T> key, T value) {
            register(key.location(), value);
        }
    }
}
