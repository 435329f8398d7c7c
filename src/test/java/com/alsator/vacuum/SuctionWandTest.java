package com.alsator.vacuum;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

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
    void wandLiftsSandButNotAirOrStone() {
        BlockPos pos = new BlockPos(0, 64, 0);
        assertTrue(SuctionEngine.loose(level, pos, Blocks.SAND.defaultBlockState()));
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
