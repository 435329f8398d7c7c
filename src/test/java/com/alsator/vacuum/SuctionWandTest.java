package com.alsator.vacuum;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/** The Suction Wand's loose-block test (SuctionEngine.loose) and the rule under it. */
class SuctionWandTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = Loader.start(false).level;
    }

    @Test
    void wandLiftsASoftFallingBlockButNotAirOrStone() {
        BlockPos pos = new BlockPos(0, 64, 0);
        Block grain = new FallingBlock(BlockBehaviour.Properties.of().strength(0.5F)) {
            @Override protected MapCodec<? extends FallingBlock> codec() { return null; }
        };
        assertTrue(SuctionEngine.loose(level, pos, grain.defaultBlockState()));
        assertFalse(SuctionEngine.loose(level, pos, Blocks.AIR.defaultBlockState()));
        assertFalse(SuctionEngine.loose(level, pos, Blocks.STONE.defaultBlockState()));
    }

    @Test
    void looseRuleRefusesBlockEntitiesUnbreakableAndHardGrains() {
        assertTrue(LooseBlocks.isLoose(true, false, false, 3.0F));
        assertFalse(LooseBlocks.isLoose(true, false, true, 0.5F));
        assertFalse(LooseBlocks.isLoose(true, false, false, Float.NaN));
        assertFalse(LooseBlocks.isLoose(false, true, false, 1.5F));
    }
}
