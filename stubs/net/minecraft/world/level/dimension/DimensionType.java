// Stands in for Minecraft's net.minecraft.world.level.dimension.DimensionType.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceLocation;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height,
                            int logicalHeight, ResourceLocation effectsLocation, float ambientLight) {
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final ResourceLocation NETHER_EFFECTS = ResourceLocation.withDefaultNamespace("the_nether");
    public static final ResourceLocation END_EFFECTS = ResourceLocation.withDefaultNamespace("the_end");
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, false,
            -64, 384, 384, OVERWORLD_EFFECTS, 0.0F);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8.0, false, true,
            0, 256, 128, NETHER_EFFECTS, 0.1F);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, false, false, 1.0, false, false,
            0, 256, 256, END_EFFECTS, 0.0F);

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) {
            return root;
        }
        if (dimension == Level.END) {
            return root.resolve("DIM1");
        }
        if (dimension == Level.NETHER) {
            return root.resolve("DIM-1");
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    public int moonPhase(long dayTime) {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}
