// Stands in for Minecraft's net.minecraft.world.level.block.AttachedStemBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class AttachedStemBlock extends BushBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public AttachedStemBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends AttachedStemBlock> codec() {
        return simpleCodec(AttachedStemBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
