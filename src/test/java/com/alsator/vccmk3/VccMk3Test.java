package com.alsator.vccmk3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.registry.ModBlocks;
import com.alsator.vccmk3.model.ControlAxis;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The VCC Mk III console placed in the level: its rack, pilot demands and the disarm that centres them. */
class VccMk3Test {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void aPlacedConsoleHasItsRackAndDisarmingCentresTheControls() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(8);
        level.setBlock(pos, ModBlocks.VCC_MK3.get().defaultBlockState(), Block.UPDATE_ALL);
        VccMk3BlockEntity console = (VccMk3BlockEntity) level.getBlockEntity(pos);
        assertEquals(48, console.inventory().getSlots());
        assertFalse(level.getBlockState(pos).getValue(VccMk3Block.ARMED));

        console.setArmed(true);
        console.setAxisDemand(ControlAxis.FORWARD, 1.7);
        console.setAxisDemand(ControlAxis.FORWARD, Double.NaN);
        for (int tick = 0; tick < 5; tick++) report.server.tickServer(() -> true);
        assertTrue(console.isArmed());
        assertEquals(1.0, console.axisDemand(ControlAxis.FORWARD), "clamped, and NaN ignored");

        console.setArmed(false);
        assertEquals(0.0, console.axisDemand(ControlAxis.FORWARD), "disarm centres the axes");
    }
}
