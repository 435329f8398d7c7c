package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.BlastShutterBE;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Blast shutters: a column grows by a middle part, and an uncharged bank cannot seal. */
class BlastShutterTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void columnGrowsUpAndAnUnchargedBankStaysOpen() {
        BlockPos pos = new BlockPos(90, 71, 90);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        BlockState lower = ModBlocks.blastShutter(ShutterTier.BLAST).get().defaultBlockState()
                .setValue(BlastShutterBlock.FACING, Direction.NORTH);
        level.setBlock(pos.above(), lower.setValue(BlastShutterBlock.HALF, ShutterSegment.UPPER), Block.UPDATE_CLIENTS);
        level.setBlock(pos, lower.setValue(BlastShutterBlock.HALF, ShutterSegment.LOWER), Block.UPDATE_CLIENTS);
        assertEquals(2, BlastShutterBlock.heightOf(level, pos));

        assertTrue(BlastShutterBlock.grow(level, pos.above(), true));
        assertEquals(3, BlastShutterBlock.heightOf(level, pos));
        assertEquals(ShutterSegment.MIDDLE, level.getBlockState(pos.above()).getValue(BlastShutterBlock.HALF));
        assertEquals(ShutterSegment.UPPER, level.getBlockState(pos.above(2)).getValue(BlastShutterBlock.HALF));

        BlastShutterBE be = BlastShutterBE.at(level, pos);
        assertFalse(be.canAffordCycle());
        BlastShutterBlock.driveBank(level, pos, true);
        assertFalse(be.isSealed());
        assertFalse(level.getBlockState(pos).getValue(BlastShutterBlock.SEALED));
    }
}
