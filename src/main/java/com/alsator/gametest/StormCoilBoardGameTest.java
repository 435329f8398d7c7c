/*
 * Runs a long game test in which a power distribution unit feeds two Storm Coils through one
 * connector on a single stud, while husks are kept in reach as targets. Setup places and links
 * every block. A per-tick callback then pumps energy into the unit's two side inputs and swaps the
 * stud's wire tier at tick 1400. It also counts trip ticks and arcs per coil and phase into small
 * arrays, which the callback and the final check share. Phase 1 is checked inside the tick
 * callback just before the swap, and phase 2 in a callback scheduled at tick 2800, which also ends
 * the test.
 */
package com.alsator.gametest;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.StormCoilBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Game tests for Storm Coils fed from a Power Distribution Unit stud.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class StormCoilBoardGameTest {
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    private StormCoilBoardGameTest() {}

    /**
     * Stud index used by every leg query, relink and log call, so the wire swap and the trip
     * checks all address the same stud.
     */
    private static final int LEG = 6;

    /**
     * Two Storm Coils hang off stud 6 of a distribution unit through one connector,
     * with two husks kept in reach. For the first 1,400 ticks the stud runs on a
     * Shielded Wire, then on a Copper Wire; in both phases the leg must never trip
     * and both coils must keep arcing, and in the first phase the stage 4 coil must
     * strike both husks in one volley.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 3000)
    public static void theOwnersCoil(GameTestHelper helper) {
        BlockPos coilPos = new BlockPos(16, 1, 16);
        // stone platform the husks stand on
        BlockPos groundPos = new BlockPos(12, 0, 10);
        // Second coil, facing east and linked with Copper Wire; its arcs are counted in slot 1 of
        // the per-coil arrays.
        BlockPos brokenCoilPos = new BlockPos(9, 1, 11);
        BlockPos connectorPos = new BlockPos(8, 2, 6);
        BlockPos pduPos = new BlockPos(3, 1, 3);
        helper.setBlock(pduPos, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
            .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        // Stone under the connector gives it a block to stand on before it is placed facing up.
        helper.setBlock(connectorPos.below(), Blocks.STONE);
        helper.setBlock(connectorPos, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
            .setValue(PowerConnectorBlock.FACING, Direction.UP));
        helper.setBlock(coilPos, ModBlocks.STORM_COIL.get().defaultBlockState()
            .setValue(StormCoilBlock.FACING, Direction.NORTH));
        // Fills a 5 by 5 stone square, offsets -2 to 2 on both axes, centred on groundPos.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                helper.setBlock(groundPos.offset(dx, 0, dz), Blocks.STONE);
            }
        }
        helper.setBlock(brokenCoilPos, ModBlocks.STORM_COIL.get().defaultBlockState()
            .setValue(StormCoilBlock.FACING, Direction.EAST));
        // The casts assume the block entities exist as soon as setBlock returns; a different block
        // here would end the test with a ClassCastException.
        PowerDistributionUnitBE pdu = (PowerDistributionUnitBE) helper.getBlockEntity(pduPos);
        PowerConnectorBE conn = (PowerConnectorBE) helper.getBlockEntity(connectorPos);
        StormCoilBE coil = (StormCoilBE) helper.getBlockEntity(coilPos);
        StormCoilBE broken = (StormCoilBE) helper.getBlockEntity(brokenCoilPos);
        // a second connector, on a stone pedestal, for stud 0
        BlockPos lathePos = new BlockPos(6, 2, 1);
        helper.setBlock(lathePos.below(), Blocks.STONE);
        helper.setBlock(lathePos, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
            .setValue(PowerConnectorBlock.FACING, Direction.UP));
        FeWireTerminal lathe = (FeWireTerminal) helper.getBlockEntity(lathePos);
        // Stud 0 carries a Copper Wire to the second connector, so the unit has a link besides the
        // coil leg.
        pdu.linkStud(0, lathe, WireTier.COPPER);
        pdu.linkStud(LEG, conn, WireTier.SHIELDED);  // stud 6, the coil leg
        // Both coils link port 0 to the same connector, so the single stud LEG must supply them
        // together.
        coil.linkStud(0, conn, WireTier.SHIELDED);
        broken.linkStud(0, conn, WireTier.COPPER);
        // Sets the first coil's height to 4 by reflection; the failure messages call this the
        // stage 4 coil.
        setHeight(coil, 4);
        pdu.setMode(PduMode.AUTO);
        // the two side inputs of the distribution unit, fed every tick
        Direction back = pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        IEnergyStorage left = pdu.inputHandle(back.getClockWise());
        IEnergyStorage right = pdu.inputHandle(back.getCounterClockWise());
        // phase 1 runs on a Shielded Wire, phase 2 on a Copper Wire
        final long threat = 70 * 20;
        final long swapAt = 70 * 20;
        // Arrays let the tick lambda update counts, since captured locals must be effectively
        // final; indices are [coil][phase], coil 0 being the stage 4 coil.
        final int[][] studBites = {{0, 0}, {0, 0}};
        final int[] trips = {0, 0};
        final int[] widestVolley = {0};
        // Seeded with Long.MIN_VALUE to match a coil that has never arced, so its first real zap
        // shows up as a change.
        final long[] lastBite = {Long.MIN_VALUE, Long.MIN_VALUE};
        final StormCoilBE[] coils = {coil, broken};
        helper.onEachTick(() -> {
            long tick = helper.getTick();
            // Offers 150,000 to each side input every tick; the handles may accept less.
            left.receiveEnergy(150_000, false);
            right.receiveEnergy(150_000, false);
            // keep two husks on the platform for the coils to strike
            if (tick % 20 == 0) {
                keepHusks(helper, groundPos);
            }
            if (tick == 1400) {
                // same bank, same socket, same coils: the only change is the wire
                pdu.dropStudWires(LEG);
                pdu.linkStud(LEG, conn, WireTier.COPPER);
            }
            // p is 0 for ticks up to 1399 and 1 from the swap tick on.
            int p = tick < swapAt ? 0 : 1;
            if (pdu.isLegTripped(LEG)) {
                trips[p]++;
            }
            // count strikes per coil and phase from changes of lastZap
            for (int b = 0; b < coils.length; b++) {
                // A strike is seen only as a change in lastZap between ticks; for example 400
                // becoming 415 counts one arc, and two zaps within one tick count once.
                if (coils[b].lastZap() != lastBite[b]) {
                    lastBite[b] = coils[b].lastZap();
                    // A change back to Long.MIN_VALUE updates the tracker but is not counted.
                    if (lastBite[b] != Long.MIN_VALUE) {
                        studBites[b][p]++;
                        if (b == 0) {
                            // Only coil 0's volley size is tracked; the phase 1 check needs it to
                            // reach 2.
                            widestVolley[0] = Math.max(widestVolley[0], coils[b].volleySize());
                        }
                    }
                }
            }
            // Logs once a second, offset by 10 ticks from the husk refresh.
            if (tick % 20 == 10) {
                LOG.info("[COIL-GT] t={} big {} cap={} in={} | small cap={} in={} | stud7 ceil={} adm={}/{} {} | reasons {} | arcs big {}/{} small {}/{} | trips {}/{}",
                        tick, coil.stage(), coil.shownCapacitor(), coil.shownIn(), broken.shownCapacitor(), broken.shownIn(),
                        pdu.legCeiling(LEG), pdu.legAdmitted(LEG), pdu.legDemand(LEG),
                        pdu.isLegTripped(LEG) ? "TRIP" : pdu.isLegClosed(LEG) ? "" : "OPEN", reasons(pdu, coil, broken),
                        studBites[0][0], studBites[0][1], studBites[1][0], studBites[1][1],
                        trips[0], trips[1]);
            }
            // Tick 1399 is the last phase 1 tick, so the counts here cover phase 1 only.
            if (tick == 1400 - 1) {
                LOG.info("[COIL-GT] END phase 1: arcs big {} small {}, trip ticks {}", studBites[0][0], studBites[1][0], trips[0]);
                if (trips[0] > 0) {
                    helper.fail("stud 7 tripped for " + trips[0]
                        + " ticks under the owner's stage 4 coil (" + studBites[0][0] + " arcs)");
                }
                // Phase 1 needs at least 20 arcs from coil 0 and 10 from coil 1 over 70 seconds.
                if (studBites[0][0] < 20 || studBites[1][0] < 10) {
                    helper.fail("in " + (1400 / 20) + " s with husks in reach the coils arced " + studBites[0][0]
                        + " and " + studBites[1][0] + " times");
                }
                if (widestVolley[0] < 2) {
                    helper.fail("the stage 4 coil never struck both husks in one volley (widest " + widestVolley[0] + ")");
                }
            }
        });
        // the same fight on a Copper stud, checked at the end of phase 2
        helper.runAtTickTime(threat * 2, () -> {
            LOG.info("[COIL-GT] END phase 2: arcs big {} small {}, trip ticks {}", studBites[0][1], studBites[1][1], trips[1]);
            if (trips[1] > 0) {
                helper.fail("stud 7 in Copper Wire tripped for " + trips[1] + " ticks under two coils");
            }
            if (studBites[0][1] < 15 || studBites[1][1] < 10) {
                helper.fail("on a Copper stud the coils arced " + studBites[0][1] + " and " + studBites[1][1]
                    + " times in 70 s: the stud's 8,192 should keep both fighting");
            }
            helper.succeed();
        });
    }

    /**
     * Reads the unit's private lastReasons map by reflection and looks up each coil's entry by its
     * packed block position; an absent key prints as null, and any reflection or cast failure
     * returns "?" so logging cannot break the test.
     */
    private static String reasons(PowerDistributionUnitBE pdu, StormCoilBE a, StormCoilBE b) {
        try {
            var f = PowerDistributionUnitBE.class.getDeclaredField("lastReasons");
            f.setAccessible(true);
            var m = (Map<?, ?>) f.get(pdu);
            return m.get(a.getBlockPos().asLong()) + "/" + m.get(b.getBlockPos().asLong());
        } catch (ReflectiveOperationException | ClassCastException e) {
            return "?";
        }
    }

    /**
     * Keep {@value #REQUIRED_HUSKS} living husks around the platform, spawning
     * the missing ones in a row above it.
     */
    private static final int REQUIRED_HUSKS = 2;

    /**
     * Counts living husks within 3 blocks of the platform centre on every axis and spawns one for
     * each missing. With 0 alive, i runs 0 and 1 and spawns at x offsets -1 and 0; with 1 alive
     * only offset 0 is used.
     */
    private static void keepHusks(GameTestHelper helper, BlockPos center) {
        // absolutePos is needed because getEntitiesOfClass takes world coordinates while center is
        // relative to the test structure.
        AABB area = new AABB(helper.absolutePos(center)).inflate(3, 3, 3);
        int alive = helper.getLevel().getEntitiesOfClass(Husk.class, area, LivingEntity::isAlive).size();
        for (int i = alive; i < REQUIRED_HUSKS; i++) {
            helper.spawnWithNoFreeWill(EntityType.HUSK, center.above().offset(i - REQUIRED_HUSKS / 2, 0, 0));
        }
    }

    /**
     * A missing field throws, so the test fails at setup rather than running at the default
     * height.
     */
    private static void setHeight(StormCoilBE coil, int height) {
        try {
            var f = StormCoilBE.class.getDeclaredField("height");
            f.setAccessible(true);
            ((ScrollValueBehaviour) f.get(coil)).setValue(height);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Height behaviour on the Storm Coil", e);
        }
    }
}
