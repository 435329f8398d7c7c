// Stands in for Create's com.simibubi.create.content.kinetics.belt.BeltBlockEntity.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class BeltBlockEntity extends KineticBlockEntity {

    public int beltLength;
    public int index;
    public Direction lastInsert;
    protected BlockPos controller;
    protected BeltInventory inventory;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isController() {
        return controller != null && controller.equals(worldPosition);
    }

    public BeltBlockEntity getControllerBE() {
        if (controller == null || level == null)
            return null;
        BlockEntity blockEntity = level.getBlockEntity(controller);
        return blockEntity instanceof BeltBlockEntity belt ? belt : null;
    }

    public BeltInventory getInventory() {
        if (!isController()) {
            BeltBlockEntity controllerBE = getControllerBE();
            return controllerBE == null || controllerBE == this ? inventory : controllerBE.getInventory();
        }
        if (inventory == null)
            inventory = new BeltInventory(this);
        return inventory;
    }

    public Direction getMovementFacing() {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.SOUTH;
        return getSpeed() < 0 ? facing.getOpposite() : facing;
    }

    public Vec3i getBeltChainDirection() {
        return getMovementFacing().getNormal();
    }

    public float getBeltMovementSpeed() {
        return getSpeed() / 480f;
    }

    public float getDirectionAwareBeltMovementSpeed() {
        return getBeltMovementSpeed();
    }
}
