// Stands in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface BuiltinStructures {
    ResourceKey<Structure> FORTRESS = createKey("fortress");
    ResourceKey<Structure> VILLAGE_PLAINS = createKey("village_plains");

    private static ResourceKey<Structure> createKey(String name) {
        return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
