// Stands in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import net.minecraft.world.entity.MobCategory;

public abstract class Structure {
    private final Map<MobCategory, StructureSpawnOverride> spawnOverrides;

    protected Structure(Map<MobCategory, StructureSpawnOverride> spawnOverrides) {
        this.spawnOverrides = spawnOverrides;
    }

    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() {
        return spawnOverrides;
    }
}
