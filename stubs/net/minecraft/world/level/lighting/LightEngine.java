// Stands in for Minecraft's net.minecraft.world.level.lighting.LightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

public class LightEngine<M, S> implements LayerLightEventListener {
    public static final int MAX_LEVEL = 15;
    protected final BlockGetter level;
    private final LightLayer layer;

    public LightEngine(BlockGetter level, LightLayer layer) {
        this.level = level;
        this.layer = layer;
    }

    @Override
    public int getLightValue(BlockPos pos) {
        if (level == null) {
            return layer == LightLayer.SKY ? MAX_LEVEL : 0;
        }
        if (layer == LightLayer.SKY) {
            if (level instanceof net.minecraft.world.level.Level world) {
                return pos.getY() >= world.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? MAX_LEVEL : 0;
            }
            return MAX_LEVEL;
        }
        int light = emission(pos);
        for (Direction direction : Direction.values()) {
            light = Math.max(light, emission(pos.relative(direction)) - 1);
        }
        return Math.max(0, Math.min(MAX_LEVEL, light));
    }

    protected int emission(BlockPos pos) {
        return level.getLightEmission(pos);
    }

    @Override
    public void checkBlock(BlockPos pos) {
    }
}
