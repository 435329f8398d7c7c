// Stands in for Minecraft's net.minecraft.world.level.block.IronBarsBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties properties) {
        super(1.0F, 1.0F, 16.0F, 16.0F, 16.0F, properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    @Override
    protected MapCodec<? extends IronBarsBlock> codec() {
        return simpleCodec(IronBarsBlock::new);
    }
}
