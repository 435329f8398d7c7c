// Stands in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final LightEngine<?, ?> blockEngine;
    private final LightEngine<?, ?> skyEngine;
    private final boolean hasSkyLight;

    public LevelLightEngine(BlockGetter level, boolean hasBlockLight, boolean hasSkyLight) {
        this.blockEngine = new BlockLightEngine(level);
        this.skyEngine = new LightEngine<>(level, LightLayer.SKY);
        this.hasSkyLight = hasSkyLight;
    }

    public void checkBlock(BlockPos pos) {
        blockEngine.checkBlock(pos);
        skyEngine.checkBlock(pos);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        if (layer == LightLayer.BLOCK) {
            return blockEngine;
        }
        return hasSkyLight ? skyEngine : pos -> 0;
    }

    public int getRawBrightness(BlockPos pos, int amount) {
        int sky = getLayerListener(LightLayer.SKY).getLightValue(pos) - amount;
        int block = blockEngine.getLightValue(pos);
        return Math.max(block, sky);
    }
}
