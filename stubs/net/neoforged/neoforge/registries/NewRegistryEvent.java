// Stands in for NeoForge's net.neoforged.neoforge.registries.NewRegistryEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class NewRegistryEvent extends Event implements IModBusEvent {
    private final List<Registry<?>> added = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void register(Registry<T> registry) {
        if (BuiltInRegistries.REGISTRY.get(registry.key().location()) == null) {
            Registry.register((Registry<Registry<?>>) BuiltInRegistries.REGISTRY, registry.key().location(), registry);
        }
        added.add(registry);
    }

    public List<Registry<?>> getAdded() {
        return Collections.unmodifiableList(added);
    }
}
