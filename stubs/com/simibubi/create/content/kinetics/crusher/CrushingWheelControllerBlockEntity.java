// Stands in for Create's com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CrushingWheelControllerBlockEntity extends SmartBlockEntity {

    public Entity processingEntity;
    public ItemStackHandler inventory = new ItemStackHandler(10);
    public float crushingspeed;

    public CrushingWheelControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isOccupied() {
        if (processingEntity != null)
            return true;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (!inventory.getStackInSlot(slot).isEmpty())
                return true;
        }
        return false;
    }
}
