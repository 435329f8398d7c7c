// Stands in for Create's com.simibubi.create.content.fluids.tank.FluidTankBlockEntity.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class FluidTankBlockEntity extends SmartBlockEntity {

    public BoilerData boiler = new BoilerData();
    protected FluidTank tankInventory = new FluidTank(8000);
    protected BlockPos controller;
    protected int width = 1;
    protected int height = 1;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isController() {
        return controller == null || controller.equals(worldPosition);
    }

    public FluidTankBlockEntity getControllerBE() {
        if (isController())
            return this;
        if (level == null)
            return null;
        BlockEntity blockEntity = level.getBlockEntity(controller);
        return blockEntity instanceof FluidTankBlockEntity tank ? tank : null;
    }

    public FluidTank getTankInventory() {
        return tankInventory;
    }

    public float getFillState() {
        int capacity = tankInventory.getCapacity();
        return capacity == 0 ? 0 : (float) tankInventory.getFluidAmount() / capacity;
    }

    public int getTotalTankSize() {
        return width * width * height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
