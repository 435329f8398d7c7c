// Stands in for Create's com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity.
package com.simibubi.create.content.kinetics.gauge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StressGaugeBlockEntity extends GaugeBlockEntity {

    public StressGaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        super.updateFromNetwork(maxStress, currentStress, networkSize);
        dialTarget = maxStress == 0 ? 0 : currentStress / maxStress;
    }

    public float getNetworkStress() {
        return stress;
    }

    public float getNetworkCapacity() {
        return capacity;
    }
}
