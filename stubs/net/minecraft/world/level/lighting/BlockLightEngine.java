// Stands in for Minecraft's net.minecraft.world.level.lighting.BlockLightEngine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockLightEngine extends LightEngine<Object, Object> {

    public BlockLightEngine(BlockGetter level) {
        super(level, LightLayer.BLOCK);
    }

    @Override
    protected int emission(BlockPos pos) {
        return getEmission(pos.asLong(), level.getBlockState(pos));
    }

    /** The light the block at the position gives off, the lookup every block light query goes through. */
    private int getEmission(long packedPos, BlockState state) {
        return state.getLightEmission(level, BlockPos.of(packedPos));
    }
}
