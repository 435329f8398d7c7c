// Stands in for Create's com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity.
package com.simibubi.create.content.trains.bogey;

import com.simibubi.create.foundation.blockEntity.CachedRenderBBBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBogeyBlockEntity extends CachedRenderBBBlockEntity {

    protected float wheelAngle;

    public AbstractBogeyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void animate(float distanceMoved) {
        wheelAngle = (wheelAngle + distanceMoved * 360f / ((float) Math.PI * 2)) % 360;
    }

    public float getWheelAngle() {
        return wheelAngle;
    }
}
