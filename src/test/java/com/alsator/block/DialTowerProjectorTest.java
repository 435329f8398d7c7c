package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.DataDialBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.StatusTowerLightSettings;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Stats readouts that read a Create fluid tank next to them: the Data Dial, the
 * Status Tower Light and the Holographic Projector, placed in the level and run by ticking the server.
 */
class DialTowerProjectorTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void dataDialShowsTheFillOfTheTankBehindItOnItsNeedleAndComparator() {
        BlockPos pos = new BlockPos(0, 70, 150);
        tank(pos.north(), 4000);
        level.setBlockAndUpdate(pos, ModBlocks.DATA_DIAL.get().defaultBlockState());
        DataDialBE dial = (DataDialBE) level.getBlockEntity(pos);
        tick(2);
        // 50% full scales to 7.5 of 15, rounded up.
        assertEquals(8, dial.getAnalogOutputSignal());
        assertTrue(level.getBlockState(pos).getValue(DataDialBlock.ACTIVE));

        // Switched to linked mode with no link, the dial drops the tank and goes dark.
        dial.cycleSourceMode();
        tick(1);
        assertEquals(0, dial.getAnalogOutputSignal());
        assertFalse(level.getBlockState(pos).getValue(DataDialBlock.ACTIVE));
    }

    @Test
    void statusTowerLightShowsTheTanksSeverityOnlyWhilePowered() {
        BlockPos pos = new BlockPos(6, 71, 150);
        tank(pos.below(), 6400);
        level.setBlockAndUpdate(pos, ModBlocks.STATUS_TOWER_LIGHT.get().defaultBlockState());
        StatusTowerLightBE tower = (StatusTowerLightBE) level.getBlockEntity(pos);
        tower.getSettings().setLogicMode(StatusTowerLightSettings.LogicMode.THRESHOLD);

        tick(3);
        assertEquals(StatusTowerLightBE.SignalState.OFF, tower.getSignalState());
        assertEquals(StatusTowerLightBlock.Glow.OFF, level.getBlockState(pos).getValue(StatusTowerLightBlock.GLOW));

        for (int i = 0; i < 3; i++) {
            tower.feConsumer().receiveEnergy(tower.feConsumer().getMaxEnergyStored(), false);
            tick(1);
        }
        // 80% full: past the 75% warning line, short of the 90% critical line.
        assertEquals(StatusTowerLightBE.SignalState.WARNING, tower.getSignalState());
        assertEquals(80f, tower.getActiveMetricValue(), 0.01f);
        assertEquals(StatusTowerLightBlock.Glow.MID, level.getBlockState(pos).getValue(StatusTowerLightBlock.GLOW));
        assertEquals(10, tower.comparatorLevel());
    }

    @Test
    void holographicProjectorScansANearbyTankIntoAChannelAndDrivesRedstone() {
        BlockPos pos = new BlockPos(12, 70, 150);
        BlockPos tankPos = pos.east(3);
        tank(tankPos, 2000);
        level.setBlockAndUpdate(pos, ModBlocks.HOLOGRAPHIC_PROJECTOR.get().defaultBlockState());
        HolographicProjectorBE projector = (HolographicProjectorBE) level.getBlockEntity(pos);
        projector.setScanEnabled(true);
        projector.setRedstoneEnabled(true);
        projector.setRedstoneChannelId("src_fluid_tank_1_auto_tank_fill");
        projector.setRedstoneThreshold(20f);

        // Unpowered, nothing is scanned.
        tick(3);
        assertTrue(projector.getActiveChannels().isEmpty());

        for (int i = 0; i < 4; i++) {
            projector.feConsumer().receiveEnergy(projector.feConsumer().getMaxEnergyStored(), false);
            tick(1);
        }
        HolographicProjectorBE.DataChannel fill = projector.getChannel("src_fluid_tank_1_auto_tank_fill");
        assertNotNull(fill, "channels: " + projector.getAllChannels().keySet());
        assertEquals(25f, fill.getStore().getLatestValue(), 0.01f);
        assertEquals(tankPos, projector.getSourceRegistry().get("fluid_tank_1").getSourcePos());
        assertTrue(level.getBlockState(pos).getValue(HolographicProjectorBlock.ACTIVE));
        assertEquals(15, projector.getRedstonePower());
    }

    private static void tank(BlockPos pos, int mb) {
        Block block = AllBlocks.FLUID_TANK.get();
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        FluidTankBlockEntity tank = new FluidTankBlockEntity(null, pos, block.defaultBlockState());
        level.setBlockEntity(tank);
        tank.getTankInventory().fill(new FluidStack(Fluids.WATER, mb), IFluidHandler.FluidAction.EXECUTE);
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }
}
