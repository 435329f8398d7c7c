// Stands in for Create's com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity.
package com.simibubi.create.content.redstone.thresholdSwitch;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ThresholdSwitchBlockEntity extends SmartBlockEntity {

    public enum ThresholdType {
        UNSUPPORTED, ITEM, FLUID, CUSTOM
    }

    public int onWhenAbove = 128;
    public int offWhenBelow = 64;
    protected int currentMinLevel;
    protected int currentLevel;
    protected int currentMaxLevel;
    private boolean redstoneState;
    private ThresholdType typeOfCurrentTarget = ThresholdType.UNSUPPORTED;

    public ThresholdSwitchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void updateCurrentLevel() {
        if (currentLevel >= onWhenAbove)
            redstoneState = true;
        else if (currentLevel <= offWhenBelow)
            redstoneState = false;
    }

    public boolean isPowered() {
        return redstoneState;
    }

    public float getMinLevel() {
        return currentMinLevel;
    }

    public float getStockLevel() {
        return currentLevel;
    }

    public float getMaxLevel() {
        return currentMaxLevel;
    }

    public ThresholdType getTypeOfCurrentTarget() {
        return typeOfCurrentTarget;
    }
}
