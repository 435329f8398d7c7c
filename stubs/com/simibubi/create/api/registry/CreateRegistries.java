// Stands in for Create's com.simibubi.create.api.registry.CreateRegistries.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreateRegistries {

    public static final ResourceKey<Registry<DisplaySource>> DISPLAY_SOURCE = key("display_source");
    public static final ResourceKey<Registry<DisplayTarget>> DISPLAY_TARGET = key("display_target");
    public static final ResourceKey<Registry<ArmInteractionPointType>> ARM_INTERACTION_POINT_TYPE =
            key("arm_interaction_point_type");

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", name));
    }
}
