// Stands in for Create's com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public float getGeneratedSpeed() {
        return 0;
    }

    @Override
    public boolean isSource() {
        return getGeneratedSpeed() != 0;
    }

    public void notifyStressCapacityChange(float capacity) {
        KineticNetwork network = getOrCreateNetwork();
        if (network != null)
            network.updateCapacityFor(this, capacity);
    }

    public void updateGeneratedRotation() {
        float previous = getTheoreticalSpeed();
        float generated = getGeneratedSpeed();
        if (previous == generated)
            return;
        setSpeed(generated);
        onSpeedChanged(previous);
        sendData();
    }
}
