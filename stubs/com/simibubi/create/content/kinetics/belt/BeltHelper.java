// Stands in for Create's com.simibubi.create.content.kinetics.belt.BeltHelper.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BeltHelper {

    public static BeltBlockEntity getSegmentBE(LevelAccessor world, BlockPos pos) {
        if (world == null)
            return null;
        BlockEntity blockEntity = world.getBlockEntity(pos);
        return blockEntity instanceof BeltBlockEntity belt ? belt : null;
    }
}
