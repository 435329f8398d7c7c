package com.alsator.stormcoil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Loader;

/** A strike routed through ServerLevelStormCoilMixin, woven into ServerLevel at the start, finds the coil through StormCoilIndex; and a volley hurts what it strikes. */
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

    @Test
    void aVolleyHurtsAHuskInReach() {
        Loader.Report report = Loader.start(false);
        BlockPos base = new BlockPos(80, 64, 80);
        report.level.setBlock(base, ModBlocks.STORM_COIL.get().defaultBlockState(), Block.UPDATE_ALL);
        StormCoilBE coil = (StormCoilBE) report.level.getBlockEntity(base);
        Husk husk = EntityType.HUSK.create(report.level);
        husk.moveTo(base.getX() + 3.5, base.getY(), base.getZ() + 0.5);
        report.level.addFreshEntity(husk);
        for (int t = 0; t < 100 && husk.getHealth() == husk.getMaxHealth(); t++) {
            coil.portFor(0).receiveEnergy(50_000, false);
            report.server.tickServer(() -> true);
        }
        assertTrue(husk.getHealth() < husk.getMaxHealth(), "last zap at " + coil.lastZap() + ", burning " + husk.isOnFire());
    }
}
