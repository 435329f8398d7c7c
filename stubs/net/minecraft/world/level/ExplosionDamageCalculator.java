// Stands in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.isAir() && fluid.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Math.max(state.getBlock().getExplosionResistance(), 0.0F));
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }
}
