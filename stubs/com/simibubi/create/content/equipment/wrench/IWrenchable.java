// Stands in for Create's com.simibubi.create.content.equipment.wrench.IWrenchable.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IWrenchable {

    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.isClientSide)
            level.destroyBlock(pos, false);
        return InteractionResult.SUCCESS;
    }

    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        return originalState;
    }

    static void playRotateSound(Level level, BlockPos pos) {
    }
}
