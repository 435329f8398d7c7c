// Stands in for Create's com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity.
package com.simibubi.create.content.kinetics.gauge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpeedGaugeBlockEntity extends GaugeBlockEntity {

    public SpeedGaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        dialTarget = Math.min(1, Math.abs(getSpeed()) / 256f);
    }
}
