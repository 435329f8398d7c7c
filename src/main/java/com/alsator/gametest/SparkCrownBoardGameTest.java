/*
 * Runs one scripted game test of a spark crown fed through a power distribution unit (PDU) by two
 * HV wire chains, with a battery controller feeding the PDU's side inputs. Bench builds the layout
 * once, and its tick() is then called every game tick from the test's onEachTick hook to add chunk
 * picks, set the owner and count leg trips. The test lambda closes, opens and rewires the PDU
 * studs at fixed ticks and checks the crown's picks and held count. Crown and PDU state is read
 * through the reflective field helper, so a missing or renamed private field shows up as "?name"
 * or -1, never as an exception.
 */
package com.alsator.gametest;

import com.alsator.block.BatteryControllerBlock;
import com.alsator.block.MainBreakerBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.SparkCrownBlock;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.MainBreakerBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.power.FeStationFeed;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduLegPlan;
import com.alsator.power.PduMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The spark crown fed by a PDU over two HV chains, with its studs opened and closed
 * over the course of the test while the crown's held chunks are checked.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class SparkCrownBoardGameTest {

    /**
     * Shared by every log line, so all test output is filtered under one logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    private SparkCrownBoardGameTest() {}

    /**
     * The 3800-tick timeout leaves a margin over the final check at tick 3700.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 3800)
    public static void theOwnersEvening(GameTestHelper helper) {
        // Studs are zero-based here: 2 and 1 are the PDU's studs 3 and 2. Chain A goes to the
        // first of them.
        Bench b = Bench.buildControllerFed(helper, 2, 1);
        // A one-element array so the tick lambda can lower it. If no tick falls in the 1901 to
        // 2100 window it stays at MAX_VALUE and the final check passes.
        int[] heldMin = {Integer.MAX_VALUE};

        helper.onEachTick(() -> {
            // Runs before the scripted checks, so a pick added on this tick is already counted
            // when they run.
            b.tick();
            long t = helper.getTick();

            if (t == 790) {
                // By tick 790 tick() has tried a pick every 20 ticks since tick 20, that is 39
                // times. The test still expects exactly 24 picks, all held, while the crown sits
                // on studs 3 and 2.
                if (b.picks() != 24 || b.held() != 24) {
                    helper.fail("on studs 3 and 2 (98,304 FE/t) the crown should hold 24 and refuse the 25th; it has "
                            + b.held() + " of " + b.picks());
                }
                b.assertBoardLegs(1, 2);
            }
            // Move the crown's first chain from stud 3 to stud 1.
            if (t == 800) { b.pdu.dropStudWires(2); b.pdu.linkStud(0, b.studConnA, WireTier.HV); }
            if (t == 1100) b.pdu.setLegClosed(0, true);
            if (t == 1300) b.pdu.setLegClosed(1, true);
            if (t == 1500) {
                // Closing an already closed leg is repeated on purpose, right before the board is
                // checked against the new pair, studs 1 and 2.
                b.pdu.setLegClosed(0, true);
                b.assertBoardLegs(0, 1);
            }
            if (t == 1900) b.pdu.setLegClosed(1, false);
            // Lowest hold while stud 2 is open.
            if (t > 1900 && t <= 2100) heldMin[0] = Math.min(heldMin[0], b.held());
            if (t == 2100) b.pdu.setLegClosed(1, true);
            // Opens both of the crown's studs. After 200 ticks, at 2500, the crown must hold
            // nothing, and then both studs are closed again for the recovery run.
            if (t == 2300) { b.pdu.setLegClosed(0, false); b.pdu.setLegClosed(1, false); }
            if (t == 2500) {
                if (b.held() != 0) {
                    helper.fail("both studs open for ten seconds and the crown still holds " + b.held());
                }
                b.pdu.setLegClosed(0, true);
                b.pdu.setLegClosed(1, true);
            }

            // Called every tick, but log() returns early except when the tick mod 20 equals 10.
            b.log("evening");
        });

        // Runs after the last switch at 2500, leaving 1200 ticks for the crown to pick and hold
        // its 25 chunks again.
        helper.runAtTickTime(3700, () -> {
            b.end("evening");
            // Trip ticks are counted for all three PDU legs, including stud 3, which the crown
            // leaves at tick 800.
            b.assertNoTrip(0);
            b.assertNoTrip(1);
            b.assertNoTrip(2);
            if (heldMin[0] < 25) {
                helper.fail("with stud 2 open the crown fell to " + heldMin[0] + " chunks; fed stud 1's 65,536 it should ride its store through ten seconds");
            }
            b.assertHeld(25);
            helper.succeed();
        });
    }

    /**
     * Holds the built layout and the handles the test needs: the PDU, the crown, chain A's first
     * connector for relinking, a fake owner and the PDU's two side inputs.
     */
    private static final class Bench {
        final GameTestHelper h;
        final PowerDistributionUnitBE pdu;
        final SparkCrownBE crown;
        final PowerConnectorBE studConnA;
        final ServerPlayer player;
        final IEnergyStorage inCw, inCcw;
        /**
         * One counter per PDU leg, indexed 0 to 2, raised by one for every tick that leg reports
         * tripped.
         */
        final int[] trips = new int[3];
        // When set, tick() pushes energy straight into the PDU's side inputs.
        boolean inject = true;
        BatteryControllerBE controller;
        /**
         * Non-null only in the controller-fed layout, where it is filled once on tick 1.
         */
        IEnergyStorage bank;

        private Bench(GameTestHelper helper, PowerDistributionUnitBE pdu, SparkCrownBE crown,
                PowerConnectorBE a) {
            this.h = helper;
            this.pdu = pdu;
            this.crown = crown;
            this.studConnA = a;
            // A random UUID gives each run a fresh owner profile, which is later set as the
            // crown's owner and used for every pick toggle.
            this.player = FakePlayerFactory.get(helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "crown_tester"));
            // The side inputs are found relative to the PDU's facing: with NORTH, clockwise is
            // EAST and counterclockwise is WEST.
            Direction facing = pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
            this.inCw = pdu.inputHandle(facing.getClockWise());
            this.inCcw = pdu.inputHandle(facing.getCounterClockWise());
        }

        /**
         * Both chains run PDU stud, near connector, far connector, crown, each span being an HV
         * link added on both ends. Stone is placed under every connector before the connector
         * itself.
         */
        static Bench build(GameTestHelper h, int studA, int studB) {
            BlockPos pPdu = new BlockPos(3, 1, 3);
            h.setBlock(pPdu, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
            BlockPos pA  = new BlockPos( 6, 2,  2);
            BlockPos pB  = new BlockPos( 6, 2,  4);
            BlockPos pCA = new BlockPos(14, 2, 12);
            BlockPos pCB = new BlockPos(14, 2, 14);
            for (BlockPos p : new BlockPos[]{pA, pB, pCA, pCB}) {
                h.setBlock(p.below(), Blocks.STONE);
                h.setBlock(p, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                        .setValue(PowerConnectorBlock.FACING, Direction.UP));
            }
            BlockPos pCrown = new BlockPos(17, 1, 13);
            h.setBlock(pCrown, ModBlocks.SPARK_CROWN.get().defaultBlockState()
                    .setValue(SparkCrownBlock.FACING, Direction.SOUTH));

            PowerDistributionUnitBE pdu = (PowerDistributionUnitBE) h.getBlockEntity(pPdu);
            PowerConnectorBE cA  = (PowerConnectorBE) h.getBlockEntity(pA);
            PowerConnectorBE cB  = (PowerConnectorBE) h.getBlockEntity(pB);
            PowerConnectorBE cCA = (PowerConnectorBE) h.getBlockEntity(pCA);
            PowerConnectorBE cCB = (PowerConnectorBE) h.getBlockEntity(pCB);
            SparkCrownBE crown = (SparkCrownBE) h.getBlockEntity(pCrown);

            pdu.linkStud(studA, cA, WireTier.HV);
            span(cA, cCA);
            span(cCA, crown);
            pdu.linkStud(studB, cB, WireTier.HV);
            span(cB, cCB);
            span(cCB, crown);
            // AUTO mode is set only after both studs are linked, so the PDU starts with both
            // chains already in place.
            pdu.setMode(PduMode.AUTO);
            return new Bench(h, pdu, crown, cA);
        }

        /**
         * Builds the base bench, then adds two powered creative main breakers, each wired to its
         * own plug, and a capacitor bank under a connector. It also adds connectors on the PDU's
         * side faces, all wired into the battery controller.
         */
        static Bench buildControllerFed(GameTestHelper h, int studA, int studB) {
            Bench b = build(h, studA, studB);
            b.inject = false;

            BlockPos pBrk = new BlockPos(1, 1, 20);
            h.setBlock(pBrk, ModBlocks.CREATIVE_MAIN_BREAKER.get().defaultBlockState()
                    .setValue(MainBreakerBlock.FACING, Direction.NORTH)
                    .setValue(MainBreakerBlock.POWERED, true));
            BlockPos pPlug = new BlockPos(3, 2, 18);
            BlockPos pBank = new BlockPos(9, 1, 21);
            BlockPos pBankTop = pBank.above();
            h.setBlock(pPlug.below(), Blocks.STONE);
            h.setBlock(pPlug, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                    .setValue(PowerConnectorBlock.FACING, Direction.UP));
            h.setBlock(pBank, ModBlocks.CAPACITOR_BANK.get().defaultBlockState());
            h.setBlock(pBankTop, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                    .setValue(PowerConnectorBlock.FACING, Direction.UP));
            BlockPos pCtl = new BlockPos(6, 1, 18);
            h.setBlock(pCtl, ModBlocks.FE_BATTERY_CONTROLLER.get().defaultBlockState()
                    .setValue(BatteryControllerBlock.FACING, Direction.NORTH));

            Direction facing = b.pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
            // Must match the PDU position in build(), since the side connectors have to touch the
            // PDU's faces.
            BlockPos pPdu = new BlockPos(3, 1, 3);
            BlockPos pSideCw = pPdu.relative(facing.getClockWise());
            BlockPos pSideCcw = pPdu.relative(facing.getCounterClockWise());
            // Each side connector faces away from the PDU in the direction of its side, for
            // example EAST for the clockwise side of a north-facing PDU.
            h.setBlock(pSideCw, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                    .setValue(PowerConnectorBlock.FACING, facing.getClockWise()));
            h.setBlock(pSideCcw, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                    .setValue(PowerConnectorBlock.FACING, facing.getCounterClockWise()));

            BlockPos pBrk2 = new BlockPos(1, 1, 12);
            BlockPos pPlug2 = new BlockPos(3, 2, 14);
            h.setBlock(pBrk2, ModBlocks.CREATIVE_MAIN_BREAKER.get().defaultBlockState()
                    .setValue(MainBreakerBlock.FACING, Direction.NORTH)
                    .setValue(MainBreakerBlock.POWERED, true));
            h.setBlock(pPlug2.below(), Blocks.STONE);
            h.setBlock(pPlug2, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                    .setValue(PowerConnectorBlock.FACING, Direction.UP));

            MainBreakerBE brk = (MainBreakerBE) h.getBlockEntity(pBrk);
            MainBreakerBE brk2 = (MainBreakerBE) h.getBlockEntity(pBrk2);
            PowerConnectorBE plug2 = (PowerConnectorBE) h.getBlockEntity(pPlug2);
            BatteryControllerBE ctl = (BatteryControllerBE) h.getBlockEntity(pCtl);
            b.controller = ctl;
            PowerConnectorBE plug = (PowerConnectorBE) h.getBlockEntity(pPlug);
            PowerConnectorBE bankTop = (PowerConnectorBE) h.getBlockEntity(pBankTop);
            PowerConnectorBE sideCw = (PowerConnectorBE) h.getBlockEntity(pSideCw);
            PowerConnectorBE sideCcw = (PowerConnectorBE) h.getBlockEntity(pSideCcw);
            brk.linkStud(0, plug, WireTier.HV);
            // Both breaker plugs are linked to controller stud 0, so two supplies share one
            // controller input.
            ctl.linkStud(0, plug, WireTier.HV);
            brk2.linkStud(0, plug2, WireTier.HV);
            ctl.linkStud(0, plug2, WireTier.HV);
            ctl.linkStud(2, bankTop, WireTier.HV);
            // Controller studs 3 and 4 drive the PDU's clockwise and counterclockwise side
            // connectors.
            ctl.linkStud(3, sideCw, WireTier.HV);
            ctl.linkStud(4, sideCcw, WireTier.HV);

            // Looked up at the bank's absolute position with a null side. If no energy capability
            // is found it stays null, and tick() skips the fill.
            b.bank = h.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                    h.absolutePos(pBank), null);
            return b;
        }

        void tick() {
            long t = h.getTick();
            if (inject) {
                // 150,000 FE is offered to each side every tick. Whatever the inputs refuse is
                // simply dropped.
                inCw.receiveEnergy(150_000, false);
                inCcw.receiveEnergy(150_000, false);
            }
            if (bank != null && t == 1) {
                // Fill the bank, at most eight attempts.
                for (int g = 0; g < 8 && bank.receiveEnergy(Integer.MAX_VALUE, false) > 0; g++)
                    LOG.trace("[CROWN-GT] bank charge {}", g);
            }
            // The owner is set at tick 5, before the first pick attempt at tick 20.
            if (t == 5) crown.setOwner(player.getUUID(), player.getGameProfile().getName());
            // Adds at most one chunk every 20 ticks until 25 are picked. For example, ticks 20, 40
            // and so on to 500 give 25 attempts.
            if (t >= 20 && t % 20 == 0 && picks() < 25) {
                BlockPos c = crown.getBlockPos();
                // Block coordinates shift right by 4 to chunk coordinates, so block x 17 becomes
                // chunk 1. The spiral search skips chunks the crown already has.
                CrownRegion.nextInSpiral(c.getX() >> 4, c.getZ() >> 4,
                        l -> !crown.hasPick(l)).ifPresent(l -> crown.togglePick(player, l));
            }
            for (int i = 0; i < trips.length; i++)
                if (pdu.isLegTripped(i)) trips[i]++;
        }

        void log(String phase) {
            long t = h.getTick();
            // Logs once per second, at tick 10 mod 20. Controller state is added only every third
            // time, at tick 10 mod 60.
            if (t % 20 != 10) return;
            StringBuilder legs = new StringBuilder();
            // Each leg is written as its one-based stud number, ceiling, admitted/demand, then
            // OPEN when not closed and TRIP when tripped.
            for (int i = 0; i < 3; i++)
                legs.append(" | ").append(i + 1).append(':').append(pdu.legCeiling(i))
                        .append(' ').append(pdu.legAdmitted(i)).append('/').append(pdu.legDemand(i))
                        .append(pdu.isLegClosed(i) ? "" : " OPEN")
                        .append(pdu.isLegTripped(i) ? " TRIP" : "");
            if (t % 60 == 10) LOG.info("[CROWN-GT {}] t={} controller {}", phase, t, controllerState());
            // The PDU's private budgets are read reflectively and show as "?name" if a field is
            // absent.
            LOG.info("[CROWN-GT {}] t={} picks={} held={} store={}/{} in={}{} | blocked={} | report={} | buf={} admit={} crit={} dealSupply={} deal={}",
                    phase, t, picks(), held(),
                    crown.crown().storedFe(), crown.crown().capacityFe(),
                    crown.crown().intakeFePerTick(), legs, blocked(), report(),
                    field(pdu, "energy"), field(pdu, "lastAdmitBudget"),
                    field(pdu, "lastCriticalBudget"), field(pdu, "lastDealSupply"), field(pdu, "lastDeal"));
        }

        String controllerState() {
            if (controller == null) return "-";
            // Reads the controller's saved NBT. Absent int keys read as 0, and absent compound
            // keys are left out.
            CompoundTag tag = controller.saveWithoutMetadata(h.getLevel().registryAccess());
            StringBuilder sb = new StringBuilder();
            for (String key : new String[]{"In0", "In1", "In2", "Out0", "Out1", "Out2"})
                if (tag.contains(key)) sb.append(key).append(tag.getCompound(key)).append(' ');
            sb.append("Reserve=").append(tag.getInt("Reserve")).append('/').append(tag.getInt("ReserveCap"))
                    .append(" Gen=").append(tag.getInt("Gen"))
                    .append(" Delivered=").append(tag.getInt("Delivered"))
                    .append(" Sustain=").append(tag.getInt("Sustain"));
            return sb.toString();
        }

        void end(String phase) {
            LOG.info("[CROWN-GT {}] END picks={} held={} tripTicks 1={} 2={} 3={}",
                    phase, picks(), held(), trips[0], trips[1], trips[2]);
        }

        /**
         * Takes a zero-based leg index but reports the stud one-based.
         */
        void assertNoTrip(int stud) {
            if (trips[stud] > 0) h.fail("stud " + (stud + 1) + " tripped for " + trips[stud] + " ticks");
        }

        /**
         * Leg order is ignored, so (1, 2) matches a feed reporting 2 and 1. Only the first fresh
         * feed is checked, then the method returns. It fails when there is no feed array or no
         * fresh feed.
         */
        void assertBoardLegs(int a, int b) {
            Object feeds = field(crown, "boardFeeds");
            if (!(feeds instanceof FeStationFeed[] fs)) {
                h.fail("no board report on the crown");
                return;
            }
            for (FeStationFeed f : fs) {
                if (f == null || !f.fresh(h.getLevel().getGameTime())) continue;
                if (!((f.legA() == a && f.legB() == b) || (f.legA() == b && f.legB() == a)))
                    h.fail("the board reports the crown on studs " + (f.legA() + 1) + " and "
                            + (f.legB() + 1) + ", expected " + (a + 1) + " and " + (b + 1));
                return;
            }
            h.fail("no fresh board report on the crown");
        }

        void assertHeld(int min) {
            if (held() < min) h.fail("the crown holds " + held() + " of " + picks());
        }

        int picks() {
            // Returns -1 when the picks field is absent or not a List.
            return field(crown, "picks") instanceof List<?> l ? l.size() : -1;
        }

        int held() {
            // Returns -1 when held is unreadable. A -1 would drive heldMin below 25 and fail the
            // held checks.
            return field(crown, "held") instanceof Integer i ? i : -1;
        }

        /**
         * Joins every fresh feed into one string. An x after a stud number marks that side as not
         * live, and "-" means no fresh feed.
         */
        String report() {
            Object feeds = field(crown, "boardFeeds");
            if (!(feeds instanceof FeStationFeed[] fs)) return "-";
            StringBuilder sb = new StringBuilder();
            for (FeStationFeed f : fs) {
                if (f == null || !f.fresh(h.getLevel().getGameTime())) continue;
                sb.append("A=").append(f.legA() + 1).append(f.liveA() ? "" : "x").append(':')
                        .append(f.shareA()).append(" B=").append(f.legB() + 1)
                        .append(f.liveB() ? "" : "x").append(':').append(f.shareB())
                        .append(" carry=").append(f.carried()).append(" cost=").append(f.cost())
                        .append(' ').append(f.reason());
            }
            return sb.length() == 0 ? "-" : sb.toString();
        }

        Object blocked() {
            Object s = field(pdu, "lastScreened");
            // Null when the PDU has no screened plan of the expected type.
            return s instanceof PduLegPlan.Screened sc ? sc.blocked() : null;
        }
    }

    /**
     * Adds the HV link on both terminals, so each end records the other's position.
     */
    private static void span(FeWireTerminal a, FeWireTerminal b) {
        a.addLink(b.terminalPos(), WireTier.HV);
        b.addLink(a.terminalPos(), WireTier.HV);
    }

    /** Reads a private field reflectively; returns "?name" when it cannot be read. */
    private static Object field(Object o, String name) {
        try {
            // getDeclaredField only searches the object's own runtime class, so a field declared
            // in a superclass also yields "?name".
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            return "?" + name;
        }
    }
}
