// Stands in for Create's com.simibubi.create.foundation.utility.BlockHelper.
package com.simibubi.create.foundation.utility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class BlockHelper {

    public static boolean hasBlockSolidSide(BlockState state, LevelReader level, BlockPos pos, Direction direction) {
        return !state.isAir() && state.isFaceSturdy(level, pos, direction);
    }
}
