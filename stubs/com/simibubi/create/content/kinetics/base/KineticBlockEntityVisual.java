// Stands in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntityVisual<T extends KineticBlockEntity> extends AbstractBlockEntityVisual<T> {

    public KineticBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }

    protected final Direction.Axis rotationAxis() {
        return rotationAxis(blockState);
    }

    public static Direction.Axis rotationAxis(BlockState blockState) {
        return blockState.getBlock() instanceof IRotate rotate ? rotate.getRotationAxis(blockState)
                : Direction.Axis.Y;
    }
}
