// Stands in for Create's com.simibubi.create.content.redstone.DirectedDirectionalBlock.
package com.simibubi.create.content.redstone;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class DirectedDirectionalBlock extends HorizontalDirectionalBlock {

    public DirectedDirectionalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static Direction getTargetDirection(BlockState state) {
        return state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(DirectedDirectionalBlock::new);
    }
}
