// Stands in for Create's com.simibubi.create.content.fluids.pump.PumpBlockEntity.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PumpBlockEntity extends KineticBlockEntity {

    public PumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected void distributePressureTo(Direction side) {
    }
}
