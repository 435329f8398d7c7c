// Stands in for Minecraft's net.minecraft.world.level.BlockAndTintGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    default float getShade(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    default float getShade(float normalX, float normalY, float normalZ, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        float x = normalX * normalX;
        float y = normalY * normalY;
        float z = normalZ * normalZ;
        float up = normalY > 0.0F ? 1.0F : 0.5F;
        return Math.min(x * 0.6F + y * up + z * 0.8F, 1.0F);
    }

    LevelLightEngine getLightEngine();

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        return getLightEngine().getRawBrightness(pos, amount);
    }

    default boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= getMaxLightLevel();
    }
}
