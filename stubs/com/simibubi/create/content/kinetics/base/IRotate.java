// Stands in for Create's com.simibubi.create.content.kinetics.base.IRotate.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate extends IWrenchable {

    enum StressImpact {
        LOW, MEDIUM, HIGH, OVERSTRESSED;

        public static boolean isEnabled() {
            return true;
        }
    }

    boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);
}
