// Stands in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapsUpdatedEvent.
package net.neoforged.neoforge.registries.datamaps;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class DataMapsUpdatedEvent extends Event {
    private final RegistryAccess registries;
    private final Registry<?> registry;
    private final UpdateCause cause;

    public DataMapsUpdatedEvent(RegistryAccess registries, Registry<?> registry, UpdateCause cause) {
        this.registries = registries;
        this.registry = registry;
        this.cause = cause;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    public RegistryAccess getRegistries() {
        return registries;
    }

    public UpdateCause getCause() {
        return cause;
    }

    public enum UpdateCause {
        SERVER_RELOAD,
        CLIENT_SYNC
    }
}
