// Stands in for Create's com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ItemVaultBlockEntity extends SmartBlockEntity {

    protected BlockPos controller;
    protected int width = 1;
    protected int height = 1;

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isController() {
        return controller == null || controller.equals(worldPosition);
    }

    public ItemVaultBlockEntity getControllerBE() {
        if (isController())
            return this;
        if (level == null)
            return null;
        BlockEntity blockEntity = level.getBlockEntity(controller);
        return blockEntity instanceof ItemVaultBlockEntity vault ? vault : null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
