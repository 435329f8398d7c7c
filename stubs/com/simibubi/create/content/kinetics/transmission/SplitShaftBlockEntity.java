// Stands in for Create's com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity.
package com.simibubi.create.content.kinetics.transmission;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SplitShaftBlockEntity extends KineticBlockEntity {

    public SplitShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract float getRotationSpeedModifier(Direction face);

    public Direction getSourceFacing() {
        if (source == null)
            return null;
        BlockPos localSource = source.subtract(getBlockPos());
        return Direction.getNearest(localSource.getX(), localSource.getY(), localSource.getZ());
    }
}
