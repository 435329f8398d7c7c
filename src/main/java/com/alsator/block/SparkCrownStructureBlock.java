/*
 * A cell of a Spark Crown's lattice. FACING points to the cell's structural parent, so following it
 * from any cell leads down and back to the crown itself (master). Cells have no item and drop
 * nothing; the crown places and removes them.
 */
package com.alsator.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.Nullable;

public class SparkCrownStructureBlock extends DirectionalBlock {

    /** More steps than the largest lattice's longest path back to its crown. */
    private static final int MAX_STEPS = 32;

    public SparkCrownStructureBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    /** The crown this cell belongs to, following each cell's FACING back to it; null when the chain breaks. */
    @Nullable
    public static BlockPos master(Level level, BlockPos pos, BlockState state) {
        BlockPos at = pos;
        BlockState here = state;
        for (int i = 0; i < MAX_STEPS && here.getBlock() instanceof SparkCrownStructureBlock; i++) {
            at = at.relative(here.getValue(FACING));
            here = level.getBlockState(at);
            if (here.getBlock() instanceof SparkCrownBlock) return at;
        }
        return null;
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(SparkCrownStructureBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
