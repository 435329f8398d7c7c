// Stands in for Create's com.simibubi.create.api.registry.CreateBuiltInRegistries.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class CreateBuiltInRegistries {

    public static final Registry<DisplaySource> DISPLAY_SOURCE = lookup(CreateRegistries.DISPLAY_SOURCE);
    public static final Registry<DisplayTarget> DISPLAY_TARGET = lookup(CreateRegistries.DISPLAY_TARGET);
    public static final Registry<ArmInteractionPointType> ARM_INTERACTION_POINT_TYPE =
            lookup(CreateRegistries.ARM_INTERACTION_POINT_TYPE);

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> lookup(ResourceKey<Registry<T>> key) {
        Registry<?> existing = BuiltInRegistries.REGISTRY.get(key.location());
        if (existing != null)
            return (Registry<T>) existing;
        MappedRegistry<T> created = new MappedRegistry<>(key);
        Registry.register((Registry<Registry<?>>) BuiltInRegistries.REGISTRY, key.location(), created);
        return created;
    }
}
