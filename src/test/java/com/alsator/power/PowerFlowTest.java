package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.PowerMeterBlock;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.LampBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.registry.ModBlocks;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/**
 * The FE grid in the stand-in level: a generator, wires, a Power Distribution Unit, a meter and a load, placed
 * through the level and ticked the way the server ticks them.
 */
class PowerFlowTest {
    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    private static void place(BlockPos pos, BlockState state) {
        report.level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    private static BlockState connector(Direction facing) {
        return ModBlocks.POWER_CONNECTOR.get().defaultBlockState().setValue(PowerConnectorBlock.FACING, facing);
    }

    private static PowerDistributionUnitBE pdu(BlockPos pos) {
        place(pos, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        return (PowerDistributionUnitBE) report.level.getBlockEntity(pos);
    }

    /** Server ticks, each with the tick events tickServer posts. */
    private static void tick(int ticks) {
        MinecraftServer server = report.server;
        BooleanSupplier haveTime = () -> true;
        for (int i = 0; i < ticks; i++) {
            server.tickServer(haveTime);
        }
    }

    /**
     * A row of solar arrays at noon feeds a connector wired to a second connector on the PDU's input boss. The
     * PDU's stud 0 is wired to a connector on a power meter's input face, and the meter passes FE on to a lamp.
     */
    @Test
    void generatorFeedsThePduWhichPassesFeThroughTheMeterToALoad() {
        ServerLevel level = report.level;
        level.setDayTime(6000);
        BlockPos pduPos = new BlockPos(0, 64, 0);
        PowerDistributionUnitBE pdu = pdu(pduPos);
        Direction in = pdu.inputFace();

        // Panels (six, so they out-produce the PDU's upkeep) -> connector A on the last panel -> copper wire
        // -> connector B mounted on the input boss.
        BlockPos panelPos = pduPos.relative(in, 6);
        for (int i = 0; i < 6; i++) place(panelPos.relative(in, i), ModBlocks.PHOTOVOLTAIC_ARRAY.get().defaultBlockState());
        BlockPos aPos = panelPos.relative(in.getOpposite());
        BlockPos bPos = pduPos.relative(in);
        place(aPos, connector(in.getOpposite()));
        place(bPos, connector(in));
        ((PowerConnectorBE) level.getBlockEntity(aPos)).addLink(bPos, WireTier.COPPER);
        ((PowerConnectorBE) level.getBlockEntity(bPos)).addLink(aPos, WireTier.COPPER);

        // Stud 0 -> connector C mounted on the meter's input face -> meter -> lamp on its output face.
        BlockPos meterPos = pduPos.relative(Direction.NORTH, 5);
        place(meterPos, ModBlocks.POWER_METER.get().defaultBlockState().setValue(PowerMeterBlock.FACING, Direction.EAST));
        BlockPos cPos = meterPos.east();
        place(cPos, connector(Direction.EAST));
        place(meterPos.west(), ModBlocks.PANEL_LAMP.get().defaultBlockState());
        pdu.linkStud(0, (FeWireTerminal) level.getBlockEntity(cPos), WireTier.COPPER);
        PowerMeterBE meter = (PowerMeterBE) level.getBlockEntity(meterPos);
        LampBE lamp = (LampBE) level.getBlockEntity(meterPos.west());

        tick(40);
        int before = pdu.storedEnergy();
        tick(1);
        int[] intake = pdu.completedBossIntakes();
        int delivered = pdu.completedPortTraffic()[0][0];

        assertTrue(intake[0] > 0, "no generator FE reached the PDU's input boss");
        // What the PDU keeps is what came in, less its upkeep and what its leg passed on.
        assertEquals(intake[0] + intake[1] - pdu.upkeepFePerTick() - delivered, pdu.storedEnergy() - before);
        assertTrue(pdu.storedEnergy() > before, "the PDU's store did not rise");
        assertTrue(delivered > 0, "the PDU's leg passed no FE on");
        assertTrue(lamp.isLit() && lamp.energyHandle().getEnergyStored() > 0, "the lamp received no FE");
        assertEquals(delivered, meter.getLastTickFe(), "the meter does not read what the leg passed on");
        assertTrue(meter.getRateFePerTick() > 0 && meter.getTotalFe() > 0, "the meter reads no flow");
    }

    /**
     * Through the capability the grid uses: the two side bosses take FE in, the front and top take none, the
     * back boss only gives, and it gives nothing while the store is at the reserve floor; above the restore mark
     * it gives its allowance once per tick.
     */
    @Test
    void bossesFollowTheirFacesAndTheBackHoldsTheReserveFloor() {
        ServerLevel level = report.level;
        BlockPos pos = new BlockPos(40, 64, 40);
        PowerDistributionUnitBE pdu = pdu(pos);
        BlockPos studPos = pos.north(4);
        place(studPos, connector(Direction.UP));
        pdu.linkStud(0, (FeWireTerminal) level.getBlockEntity(studPos), WireTier.COPPER);
        tick(2);

        for (Direction side : new Direction[] {Direction.EAST, Direction.WEST}) {
            IEnergyStorage boss = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
            assertTrue(boss.canReceive() && boss.receiveEnergy(1000, true) == 1000 && boss.extractEnergy(1000, true) == 0,
                    side + " boss is not an input");
        }
        // Each boss is rated on its own: filling one for this tick leaves the other open.
        IEnergyStorage east = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.EAST);
        east.receiveEnergy(Integer.MAX_VALUE, false);
        assertEquals(0, east.receiveEnergy(1000, true), "a boss took more than its rate in one tick");
        assertEquals(1000, level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.WEST).receiveEnergy(1000, true),
                "one boss's intake closed the other");
        assertNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH));
        assertNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP));
        IEnergyStorage back = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, pdu.backFace());
        assertFalse(back.canReceive() || back.receiveEnergy(1000, true) > 0, "the back boss takes FE in");

        tick(1);
        fill(pdu, pdu.capacity() / 10);
        tick(1);
        assertEquals(0, back.extractEnergy(Integer.MAX_VALUE, false), "export below the reserve floor");
        assertEquals(FeReserveReport.Stance.CRITICAL, pdu.exportReport().stance());

        fill(pdu, pdu.capacity() * 9 / 10);
        tick(1);
        int allowance = pdu.exportReport().allowance();
        int stored = pdu.storedEnergy();
        int taken = back.extractEnergy(Integer.MAX_VALUE, false);
        assertTrue(taken > 0 && taken == allowance, "export above the restore mark: " + taken + " of " + allowance);
        assertEquals(stored - taken, pdu.storedEnergy());
        assertEquals(0, back.extractEnergy(Integer.MAX_VALUE, false), "the allowance was spent twice in one tick");
    }

    /** A PDU just placed is synced before its first tick: its update tag carries an empty topology. */
    @Test
    void aPduJustPlacedGivesItsUpdateTag() {
        PowerDistributionUnitBE pdu = pdu(new BlockPos(-40, 64, 40));
        assertTrue(pdu.getUpdateTag(report.level.registryAccess()).contains("Topo"));
    }

    /** Supply seen at the bosses fades to nothing within a minute once the intake stops. */
    @Test
    void observedSupplyFallsToZeroWithoutIntake() {
        PowerDistributionUnitBE pdu = pdu(new BlockPos(-40, 64, -40));
        tick(1);
        pdu.inputHandle(pdu.inputFace()).receiveEnergy(1000, false);
        tick(1);
        assertTrue(pdu.supplyBreakdown().observed() > 0, "the intake was not observed");
        tick(1200);
        assertEquals(0, pdu.supplyBreakdown().observed());
    }

    /**
     * A battery controller wired to a connector on the PDU's back, the only conductor out, draws from a full board.
     */
    @Test
    void aControllerOnTheBackConnectorDrawsFromAFullBoard() {
        ServerLevel level = report.level;
        BlockPos pos = new BlockPos(80, 64, -40);
        PowerDistributionUnitBE pdu = pdu(pos);
        BlockPos backPos = pos.relative(pdu.backFace());
        place(backPos, connector(pdu.backFace()));
        BlockPos controllerPos = backPos.relative(pdu.backFace(), 4);
        place(controllerPos, ModBlocks.FE_BATTERY_CONTROLLER.get().defaultBlockState());
        BatteryControllerBE controller = (BatteryControllerBE) level.getBlockEntity(controllerPos);
        controller.linkStud(0, (FeWireTerminal) level.getBlockEntity(backPos), WireTier.COPPER);
        tick(2);
        fill(pdu, pdu.capacity() * 9 / 10);
        tick(2);
        assertTrue(controller.inputFlow(0) > 0, "the controller drew nothing");
    }

    /** Fills the whole cell, the handle the capability gives without a side, up to {@code target}. */
    private static void fill(PowerDistributionUnitBE pdu, int target) {
        // Each call takes at most one boss's rate.
        for (int i = 0; i < 1000 && pdu.storedEnergy() < target; i++) {
            pdu.energyHandle().receiveEnergy(target - pdu.storedEnergy(), false);
        }
    }
}
