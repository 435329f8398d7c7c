// Stands in for Create's com.simibubi.create.content.kinetics.saw.SawBlockEntity.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class SawBlockEntity extends KineticBlockEntity {

    public ItemStackHandler inventory = new ItemStackHandler(10);

    public SawBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
