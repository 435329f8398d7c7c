// Stands in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);

    default void checkBlock(BlockPos pos) {
    }
}
