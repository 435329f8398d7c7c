// Stands in for Create's com.simibubi.create.content.kinetics.fan.AirCurrent.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class AirCurrent {

    public Direction direction;
    public boolean pushing;
    public float maxDistance;

    public AirCurrent(Direction direction) {
        this.direction = direction;
    }

    public static float getFlowLimit(Level level, BlockPos start, float max, Direction facing) {
        for (int i = 1; i <= (int) max; i++) {
            BlockPos pos = start.relative(facing, i);
            if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir())
                return i - 1;
        }
        return max;
    }
}
