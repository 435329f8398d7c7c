// Stands in for Create's com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint.
package com.simibubi.create.content.trains.signal;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class SingleBlockEntityEdgePoint extends TrackEdgePoint {

    public ResourceKey<Level> blockEntityDimension;
    public BlockPos blockEntityPos;

    public BlockPos getBlockEntityPos() {
        return blockEntityPos;
    }

    public ResourceKey<Level> getBlockEntityDimension() {
        return blockEntityDimension;
    }
}
