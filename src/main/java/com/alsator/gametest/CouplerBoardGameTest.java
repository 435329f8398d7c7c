/*
 * Runs two game tests that pair a universal power coupler with a power distribution unit in AUTO
 * mode. In the first, a PUSH coupler is wired through a connector on board leg LEG and feeds a
 * sink machine. In the second, a PULL coupler sits beside the board with a source behind it, and
 * leg LEG wires the board to a sink machine. Both tests build the board with board(), drain the
 * machine by DRAW each tick with consume(), and count tripped-leg ticks and active-coupler ticks
 * after WARMUP in a per-tick callback. They then judge those counts once, at tick RUN.
 */
package com.alsator.gametest;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduMode;
import com.alsator.power.PowerCouplerMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The coupler running against a real distribution board's {@code Auto} setting, exporting onto a
 * board leg and importing into the board.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class CouplerBoardGameTest {

    /**
     * Board stud index that both tests wire to the connector serving the machine; stud 0 is
     * already taken by the connector that board() places.
     */
    private static final int LEG = 6;
    /** FE/t the stand-in machine consumes each tick. */
    private static final int DRAW = 2000;

    /**
     * Tick at which the verdict runs; the timeout of RUN + 40 (640 ticks) leaves 40 ticks of
     * margin after it.
     */
    private static final int RUN = 600;
    /**
     * Ticks ignored by the carrying and price counts, so the coupler can settle first; this leaves
     * RUN - WARMUP = 480 judged ticks.
     */
    private static final int WARMUP = 120;

    private CouplerBoardGameTest() {}

    /** Board at (3,1,3) facing north, its stud 0 wired to a power connector at (6,2,1). */
    private static PowerDistributionUnitBE board(GameTestHelper helper) {
        // The importing test rebuilds this same position to place its coupler beside the board, so
        // the two must stay in step.
        BlockPos boardPos = new BlockPos(3, 1, 3);
        helper.setBlock(boardPos, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        PowerDistributionUnitBE pdu = (PowerDistributionUnitBE) helper.getBlockEntity(boardPos);

        BlockPos box = new BlockPos(6, 2, 1);
        // The connector needs a block beneath it, so stone is placed one block below it first.
        helper.setBlock(box.below(), Blocks.STONE);
        helper.setBlock(box, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP));
        // The board must exist before this cast, since getBlockEntity returns whatever block
        // entity sits at the position.
        pdu.linkStud(0, (FeWireTerminal) helper.getBlockEntity(box), WireTier.COPPER);
        return pdu;
    }

    private static void consume(CouplerBench.Store store) {
        // Lowers the stored energy to at most max - DRAW without ever raising it. With max 10000,
        // a full store of 10000 drops to 8000, a 2000 draw. A store already at 7000 keeps its 7000
        // and counts as drawing nothing, so the per-tick draw equals whatever was refilled above
        // the cap, up to DRAW.
        store.set(Math.min(store.getEnergyStored(), store.getMaxEnergyStored() - DRAW));
    }

    private static CouplerBench.Store machine(GameTestHelper helper, BlockPos upper) {
        CouplerBench.Store machine = CouplerGameTest.standIn(helper, upper, CouplerBench.Kind.SINK);
        // Starts the store at exactly max - DRAW, so nothing is drawn until something refills it.
        machine.set(machine.getMaxEnergyStored() - DRAW);
        return machine;
    }

    // =========== A coupler exporting through a power connector under Active Auto ======

    @GameTest(templateNamespace = "create_stats", template = "fe_bench", timeoutTicks = RUN + 40)
    public static void anExportingCouplerOnAnActiveAutoLeg(GameTestHelper helper) {
        PowerDistributionUnitBE pdu = board(helper);

        // The coupler's own power line: a Power Connector at (8,2,6) on a stone base
        BlockPos upper = new BlockPos(8, 2, 6);
        helper.setBlock(upper.below(), Blocks.STONE);
        helper.setBlock(upper, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP));
        PowerConnectorBE connector = (PowerConnectorBE) helper.getBlockEntity(upper);

        BlockPos couplerPos = new BlockPos(12, 1, 6);
        // The coupler faces east, so its machine is placed at couplerPos.east(), which is
        // (13,1,6).
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, couplerPos, Direction.EAST, PowerCouplerMode.PUSH);
        CouplerBench.Store machine = machine(helper, couplerPos.east());

        pdu.linkStud(LEG, connector, WireTier.COPPER);
        // The link is recorded on both the coupler and the connector, so the wire is known from
        // each end.
        coupler.addLink(connector.getBlockPos(), WireTier.COPPER);
        connector.addLink(coupler.getBlockPos(), WireTier.COPPER);
        // AUTO is set only after every stud and wire link is in place.
        pdu.setMode(PduMode.AUTO);

        Direction facing = pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Gets the board's input handles on the clockwise and counter-clockwise sides of its
        // facing, which are east and west for a north-facing board.
        IEnergyStorage inCw = pdu.inputHandle(facing.getClockWise());
        IEnergyStorage inCcw = pdu.inputHandle(facing.getCounterClockWise());

        // Single-element arrays let the tick lambda update counters, because captured locals must
        // be effectively final.
        int[] trippedTicks = {0};
        int[] exportingTicks = {0};
        long[] delivered = {0};
        int[] priceWhenExporting = {0};

        helper.onEachTick(() -> {
            long tick = helper.getTick();
            // Each side is offered 150,000 FE every tick, a real transfer rather than a
            // simulation, so up to 300,000 FE/t is available to the board.
            inCw.receiveEnergy(150_000, false);
            inCcw.receiveEnergy(150_000, false);

            int before = machine.getEnergyStored();
            consume(machine);
            // Only a fall in stored energy counts as delivered, so a tick where consume() leaves
            // the store unchanged adds zero.
            delivered[0] += Math.max(0, before - machine.getEnergyStored());

            if (pdu.isLegTripped(LEG)) {
                trippedTicks[0]++;
            }
            if (tick > WARMUP) {
                // Keeps the highest rated draw seen after warmup on every tick, whether or not the
                // coupler is exporting on that tick.
                priceWhenExporting[0] = Math.max(priceWhenExporting[0], coupler.ratedDrawFePerTick());
                if (coupler.exportFePerTick() > 0) {
                    exportingTicks[0]++;
                }
            }
            // Logs once every 40 ticks to keep output short.
            if (tick % 40 == 0) {
                CouplerGameTest.LOG.info("[COUPLER-GT] board PUSH t={} export={} price={} fault={} stored={} "
                                + "leg {}/{} {}",
                        tick, coupler.exportFePerTick(), coupler.ratedDrawFePerTick(), coupler.fault(),
                        coupler.storedFe(), pdu.legAdmitted(LEG), pdu.legDemand(LEG),
                        pdu.isLegTripped(LEG) ? "TRIP" : "");
            }
        });

        helper.runAtTickTime(RUN, () -> {
            // Pass: no trips, exporting on at least 80% of the ticks after warmup, and a price no higher than 4000
            int total = RUN - WARMUP;
            boolean clean = trippedTicks[0] == 0;
            // Integer arithmetic: 480 * 8 / 10 = 384 exporting ticks are needed to pass.
            boolean carried = exportingTicks[0] >= total * 8 / 10;
            // 4000 is twice the machine's DRAW of 2000 FE/t.
            boolean priceHeld = priceWhenExporting[0] <= 4000;
            boolean ok = clean && carried && priceHeld;
            CouplerGameTest.report("create_stats_board", "Power Distribution Unit", "-", "board PUSH", ok,
                    String.format("trips=%d carrying=%d/%d delivered=%d maxPrice=%d rating=%d",
                            trippedTicks[0], exportingTicks[0], total, delivered[0],
                            priceWhenExporting[0], coupler.ratingFePerTick()));
            if (!ok) {
                // fail throws, so succeed below runs only when every check passed.
                helper.fail("PUSH under Active Auto: trip ticks " + trippedTicks[0]
                        + ", exporting " + exportingTicks[0] + " of " + total + " ticks, highest price "
                        + priceWhenExporting[0] + " for a 2000 FE/t machine");
            }
            helper.succeed();
        });
    }

    // ================ The reverse path: an importing coupler feeding a board ==========

    @GameTest(templateNamespace = "create_stats", template = "fe_bench", timeoutTicks = RUN + 40)
    public static void anImportingCouplerFeedingAnActiveAutoBoard(GameTestHelper helper) {
        PowerDistributionUnitBE pdu = board(helper);

        Direction cw = pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING).getClockWise();
        // The board faces north, so clockwise is east and the coupler lands at (4,1,3), facing
        // away from the board. Its source goes one block further east, at (5,1,3).
        BlockPos couplerPos = new BlockPos(3, 1, 3).relative(cw);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, couplerPos, cw, PowerCouplerMode.PULL);
        CouplerGameTest.standIn(helper, couplerPos.relative(cw), CouplerBench.Kind.SOURCE);

        BlockPos upper = new BlockPos(8, 2, 8);
        // The sink sits at (8,1,8) and also serves as the base beneath the connector placed above
        // it at (8,2,8).
        CouplerBench.Store machine = machine(helper, upper.below());
        helper.setBlock(upper, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP));
        pdu.linkStud(LEG, (FeWireTerminal) helper.getBlockEntity(upper), WireTier.COPPER);
        pdu.setMode(PduMode.AUTO);

        int[] trippedTicks = {0};
        int[] importingTicks = {0};
        long[] delivered = {0};

        helper.onEachTick(() -> {
            long tick = helper.getTick();
            int before = machine.getEnergyStored();
            consume(machine);
            delivered[0] += Math.max(0, before - machine.getEnergyStored());

            if (pdu.isLegTripped(LEG)) {
                trippedTicks[0]++;
            }
            // Warmup and import activity are checked together, so importing ticks before tick 121
            // are not counted.
            if (tick > WARMUP && coupler.importFePerTick() > 0) {
                importingTicks[0]++;
            }
            if (tick % 40 == 0) {
                CouplerGameTest.LOG.info("[COUPLER-GT] board PULL t={} import={} supply={} fault={} stored={} "
                                + "leg {}/{} {}",
                        tick, coupler.importFePerTick(), coupler.supplyFePerTick(), coupler.fault(),
                        coupler.storedFe(), pdu.legAdmitted(LEG), pdu.legDemand(LEG),
                        pdu.isLegTripped(LEG) ? "TRIP" : "");
            }
        });

        helper.runAtTickTime(RUN, () -> {
            int total = RUN - WARMUP;
            boolean clean = trippedTicks[0] == 0;
            boolean carried = importingTicks[0] >= total * 8 / 10;
            // The feed check asks only for some energy to reach the machine over the whole run,
            // warmup included; it sets no minimum rate.
            boolean fed = delivered[0] > 0;
            boolean ok = clean && carried && fed;
            CouplerGameTest.report("create_stats_board", "Power Distribution Unit", "-", "board PULL", ok,
                    String.format("trips=%d carrying=%d/%d delivered=%d supply=%d rating=%d",
                            trippedTicks[0], importingTicks[0], total, delivered[0],
                            coupler.supplyFePerTick(), coupler.ratingFePerTick()));
            if (!ok) {
                helper.fail("PULL into Active Auto: trip ticks " + trippedTicks[0]
                        + ", importing " + importingTicks[0] + " of " + total + " ticks, delivered " + delivered[0]);
            }
            helper.succeed();
        });
    }
}
