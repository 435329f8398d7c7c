package com.alsator.stormcoil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Loader;

/** Issue 14: a strike routed through ServerLevelStormCoilMixin, woven into ServerLevel at the start, finds the coil through StormCoilIndex. */
class StormCoilStrikeTest {

    @Test
    void aStrikeNearABuiltCoilGoesToItsCrownUnlessARodIsNearer() {
        Loader.Report report = Loader.start(false);
        ServerLevel level = report.level;
        BlockPos base = new BlockPos(40, 64, 40);
        BlockPos strike = base.offset(3, 0, 1);
        assertEquals(strike, level.findLightningTargetAround(strike), "no coil, no rod: vanilla's answer stands");
        level.setBlock(base, ModBlocks.STORM_COIL.get().defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 5; i++) report.server.tickServer(() -> true);
        BlockPos crown = ((StormCoilBE) level.getBlockEntity(base)).crown();
        assertEquals(crown.above(), level.findLightningTargetAround(strike), "the built coil takes the strike, one above its crown");
        level.setBlock(strike, Blocks.LIGHTNING_ROD.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(strike.above(), level.findLightningTargetAround(strike), "a rod under the strike is nearer than the crown and keeps it");
    }
}
