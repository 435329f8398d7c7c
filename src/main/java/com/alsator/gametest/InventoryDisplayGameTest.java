/*
 * A game test that builds a Power Distribution Unit, an Item Vault, hoppers and a two-block
 * Inventory Display, then drives them for 4400 ticks. Each tick the lambda supplies energy,
 * restocks the feed hopper, counts stud trips and, once per game second, records vault and chest
 * counts on a tape. fillOnly and draining each read a one-minute window from that tape and compare
 * it with the display's face. After the lock the lambda watches for the display going dark, and
 * the END task asserts the final relay, comparator and block states. Mutable state lives in
 * one-element arrays so the tick lambda can change it.
 */
package com.alsator.gametest;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.PowerDistributionUnitBlock;
import com.alsator.block.ProductionDetectorBlock;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.inventory.core.BinCardLedger;
import com.alsator.power.FeLock;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlocks;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Inventory Display watching an Item Vault while a Power Distribution Unit feeds
 * it over copper wire.
 *
 * Three phases. The vault is only filled by a hopper until FILL_ONLY_END. Then a
 * second hopper drains it into a chest until DRAIN_END: gross rates are lower bounds,
 * and the books still balance. Then the display's power is locked off, and it has to
 * run down its buffer, go dark and drop its LOW relay, comparator and POWERED state.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class InventoryDisplayGameTest {
    /**
     * Every log line from this test starts with [INV-GT], so a run's trace can be filtered out of
     * the server log.
     */
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    /** Tick at which draining starts, tick at which the display is locked off, and the final check tick. */
    private static final long FILL_ONLY_END = 1700, DRAIN_END = 3500, END = 4400;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private InventoryDisplayGameTest() {
    }

    /**
     * The timeout leaves 200 ticks after END, the tick at which the final checks run and call
     * succeed.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 4600)
    public static void aVaultFilledAndDrained(GameTestHelper helper) {
        // Positions are relative to the fe_bench template. The PDU faces NORTH, and that facing
        // later picks its two input sides.
        final BlockPos pdu = new BlockPos(3, 1, 3);
        helper.setBlock(pdu, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));

        // The feed hopper above, the drain hopper below and the display to the south are all
        // placed relative to this position.
        final BlockPos vault = new BlockPos(10, 2, 10);
        helper.setBlock(vault, AllBlocks.ITEM_VAULT.getDefaultState());

        /* Feed hopper on top of the vault, pointing down into it. */
        final BlockPos feed = vault.above();
        helper.setBlock(feed, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN));

        // The display is two blocks tall. The stone gives the lower half support, and both halves
        // get the same FACING so they form one block.
        final BlockPos disp = new BlockPos(10, 2, 11);
        helper.setBlock(disp.below(), Blocks.STONE);
        final BlockState dispLo = ModBlocks.PRODUCTION_DETECTOR.get().defaultBlockState()
                .setValue(ProductionDetectorBlock.FACING, Direction.NORTH)
                .setValue(ProductionDetectorBlock.HALF, DoubleBlockHalf.LOWER);
        helper.setBlock(disp, dispLo);
        helper.setBlock(disp.above(), dispLo.setValue(ProductionDetectorBlock.HALF, DoubleBlockHalf.UPPER));

        // The stud east of the lower half, facing EAST, is the display's power connection and is
        // linked to leg 0 below.
        final BlockPos studA = disp.east();
        helper.setBlock(studA, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.EAST));

        // The second stud is only a separate wire endpoint on its own stone, linked to leg 1.
        final BlockPos studB = new BlockPos(6, 2, 1);
        helper.setBlock(studB.below(), Blocks.STONE);
        helper.setBlock(studB, ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP));

        final PowerDistributionUnitBE pduBe = (PowerDistributionUnitBE) helper.getBlockEntity(pdu);
        // Leg 0 feeds the display; isLegTripped(0) is what the tick loop counts as trip windows.
        pduBe.linkStud(0, (FeWireTerminal) helper.getBlockEntity(studA), WireTier.COPPER);
        pduBe.linkStud(1, (FeWireTerminal) helper.getBlockEntity(studB), WireTier.COPPER);
        pduBe.setMode(PduMode.AUTO);

        // Inputs are taken from the sides clockwise and counter-clockwise of the facing. For NORTH
        // that is EAST and WEST.
        final Direction power = pduBe.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        final IEnergyStorage wireA = pduBe.inputHandle(power.getClockWise());
        final IEnergyStorage wireB = pduBe.inputHandle(power.getCounterClockWise());

        final ProductionDetectorBE display = (ProductionDetectorBE) helper.getBlockEntity(disp);
        // fillOnly expects the LOW relay to be on while the vault is far below the 90 mark.
        display.setMarks("container", 90, 95);

        /** Per game second: items in the vault and, once draining, items in the chest below. */
        final Map<Long, long[]> tape = new HashMap<>();
        // Each single-element array is shared state mutated by the tick lambda and read by the END
        // task.
        final int[] tripWindows = { 0 };
        final boolean[] fillDone = { false, false };
        // Long.MIN_VALUE is the sentinel for "not dark yet". It is overwritten only on the first
        // unpowered tick after DRAIN_END.
        final long[] darkAt = { Long.MIN_VALUE };
        // This starts true and is ANDed with the relay on every powered tick after the lock. One
        // tick with the relay off clears it for good.
        final boolean[] lowRelayHeld = { true };
        // The chest sits two below the vault so the drain hopper fits between them at
        // vault.below().
        final BlockPos container = vault.below(2);

        helper.onEachTick(() -> {
            // t is the test-relative tick used for phase boundaries. g is absolute game time, used
            // so samples land on whole game seconds.
            final long t = helper.getTick();
            final long g = helper.getLevel().getGameTime();

            /* Keep both PDU inputs supplied. */
            wireA.receiveEnergy(150000, false);
            wireB.receiveEnergy(150000, false);

            /* Keep the feed hopper stocked with iron ingots. */
            final HopperBlockEntity hopper = (HopperBlockEntity) helper.getBlockEntity(feed);
            // Restocking below 16 keeps the hopper from running dry. It replaces slot 0 with a
            // fresh stack of 64, so inflow stays steady.
            if (hopper.getItem(0).getCount() < 16) {
                hopper.setItem(0, new ItemStack(Items.IRON_INGOT, 64));
            }

            if (pduBe.isLegTripped(0)) {
                tripWindows[0]++;
            }

            // The tape is keyed by game second, for example g=1660 maps to 83. The chest column is
            // 0 before FILL_ONLY_END because the chest does not exist yet.
            if (g % 20 == 0) {
                tape.put(g / 20, new long[] { count(helper, vault), t >= FILL_ONLY_END ? count(helper, container) : 0 });
            }

            // Placing the blocks on exactly this tick starts the drain phase. Tape samples from
            // here on include the chest count.
            if (t == FILL_ONLY_END) {
                /* From here a hopper under the vault drains it into a chest. */
                helper.setBlock(container, Blocks.CHEST);
                helper.setBlock(vault.below(), Blocks.HOPPER.defaultBlockState()
                        .setValue(HopperBlock.FACING, Direction.DOWN));
            }

            // A null face means the display shows nothing. The log prints "-" for it and the phase
            // checks fail on it.
            final InventoryFace face = display.serverFace();

            // A status line every 100 ticks.
            if (t % 100 == 0) {
                LOG.info("[INV-GT] t={} powered={} lock={} page={} fill={} in={} out={} vault={} relay={} comp={} trips={}",
                        t, display.feConsumer().isPowered(), display.feConsumer().lock(),
                        face == null ? "-" : face.page, face == null ? "-" : face.fill,
                        face == null ? "-" : face.inPerMinute, face == null ? "-" : face.outPerMinute,
                        count(helper, vault), display.lowRelayOn(), display.comparatorLevel(), tripWindows[0]);
            }

            /* Check each phase once, shortly before it ends, on a half-second tick. */
            if (!fillDone[0] && t >= FILL_ONLY_END - 40 && g % 20 == 10) {
                // The flag is set before the check so it runs once. On g%20==10, g/20 points at
                // the sample taken 10 ticks earlier. For example, g=1670 reads key 83, recorded at
                // g=1660.
                fillDone[0] = true;
                fillOnly(helper, display, face, tape, g / 20);
            }
            // Starting at t=3460, the 60-second window reaches back to about t=2260, after
            // draining began. The chest column is therefore live across the whole window.
            if (!fillDone[1] && t >= DRAIN_END - 40 && g % 20 == 10) {
                fillDone[1] = true;
                draining(helper, display, face, tape, g / 20, vault);
            }

            /* Lock the display's power off; it has to run down its buffer and go dark. */
            if (t == DRAIN_END) {
                // FORCE_OFF is set on the last tick of the drain phase. Every tick after that is
                // checked by the branch below.
                display.feConsumer().setLock(FeLock.FORCE_OFF);
            }
            if (t > DRAIN_END) {
                // While the buffer still powers the display, the LOW relay must stay on. The first
                // unpowered tick is recorded once, as darkAt.
                if (display.feConsumer().isPowered()) {
                    lowRelayHeld[0] &= display.lowRelayOn();
                } else if (darkAt[0] == Long.MIN_VALUE) {
                    darkAt[0] = t;
                }
            }
        });

        helper.runAtTickTime(END, () -> {
            final BlockPos abs = helper.absolutePos(disp);
            // The redstone signal is read at the lower half from the EAST side and must be 0 once
            // the display is dark.
            final int signal = helper.getLevel().getSignal(abs, Direction.EAST);
            final BlockState block = helper.getLevel().getBlockState(abs);
            final BlockState upper = helper.getLevel().getBlockState(abs.above());
            LOG.info("[INV-GT] END dark at t={} relay={} signal={} comparator={} powered {} / {} trips={}",
                    darkAt[0], display.lowRelayOn(), signal, display.comparatorLevel(),
                    block.getValue(ProductionDetectorBlock.POWERED), upper.getValue(ProductionDetectorBlock.POWERED),
                    tripWindows[0]);

            // Any tripped tick on leg 0 during the run fails the test, even if every other check
            // passes.
            if (tripWindows[0] > 0) {
                helper.fail("the display's stud tripped for " + tripWindows[0] + " ticks");
            }
            // Still MIN_VALUE here means isPowered stayed true for all 900 ticks after the lock.
            if (darkAt[0] == Long.MIN_VALUE) {
                helper.fail("locked off at t " + DRAIN_END + ", the display never went dark: its buffer is"
                        + " 96,000 FE at 150 FE/t");
            }
            if (!lowRelayHeld[0]) {
                helper.fail("the LOW relay dropped while the display still had power: it should coast on its buffer");
            }
            // Both the relay flag and the world signal must be off.
            if (display.lowRelayOn() || signal != 0) {
                helper.fail("dark since t " + darkAt[0] + ", the display still asserts its LOW relay (signal "
                        + signal + "): DI-3");
            }
            if (display.comparatorLevel() != 0) {
                helper.fail("dark, the comparator still reads " + display.comparatorLevel());
            }
            if (block.getValue(ProductionDetectorBlock.POWERED) || upper.getValue(ProductionDetectorBlock.POWERED)) {
                helper.fail("dark, the block still says POWERED (a relay is on)");
            }
            helper.succeed();
        });
    }

    /**
     * Fails unless the display is powered, shows a face and has both tape samples a minute apart.
     * gatherSeconds must also be negative, otherwise there is no full minute to compare. Inflow is
     * then compared with the vault's rise, with a tolerance of one item.
     */
    private static void fillOnly(GameTestHelper helper, ProductionDetectorBE display, InventoryFace face,
            Map<Long, long[]> tape, long second) {
        if (face == null || !display.feConsumer().isPowered()) {
            helper.fail("at the end of the fill the display is " + (face == null ? "blank" : "unpowered"));
            return;
        }

        final long[] now = tape.get(second);
        final long[] before = tape.get(second - 60);
        if (now == null || before == null || face.gatherSeconds >= 0) {
            helper.fail("no full minute to compare (gathering " + face.gatherSeconds + " s)");
            return;
        }
        // With nothing draining, the vault's rise over the minute is the whole inflow. If it rose
        // 180, IN must read between 179 and 181.
        final long moved = now[0] - before[0];
        LOG.info("[INV-GT] FILL: display in {} out {}, the vault rose {} in the same minute",
                face.inPerMinute, face.outPerMinute, moved);

        if (Math.abs(face.inPerMinute - moved) > 1) {
            helper.fail("filling, the display reads IN " + face.inPerMinute + " a minute; the vault rose " + moved);
        }
        if (face.outPerMinute > 0) {
            helper.fail("filling only, the display reads OUT " + face.outPerMinute + " a minute");
        }
        if (!display.lowRelayOn()) {
            helper.fail("the vault is far below its LOW mark of 90 percent and the LOW relay is off");
        }
    }

    /**
     * Checks the drain minute. The display's net rate must match the vault's change, gross rates
     * must not exceed what moved, and the ledger, the display's reading and the vault must agree.
     */
    private static void draining(GameTestHelper helper, ProductionDetectorBE display, InventoryFace face,
            Map<Long, long[]> tape, long second, BlockPos vault) {
        if (face == null || !display.feConsumer().isPowered()) {
            helper.fail("at the end of the drain the display is " + (face == null ? "blank" : "unpowered"));
            return;
        }

        final long[] now = tape.get(second);
        final long[] before = tape.get(second - 60);
        if (now == null || before == null) {
            helper.fail("no full minute to compare while draining");
            return;
        }

        final long net = now[0] - before[0];
        final long drained = now[1] - before[1];
        // Everything that entered is the vault's change plus what left into the chest. If the
        // vault rose 100 while the chest gained 300, 400 entered.
        final long entered = net + drained;
        // The display's net is IN minus OUT, computed as a float and compared with the vault's net
        // within one item.
        final float reported = face.inPerMinute - face.outPerMinute;
        LOG.info("[INV-GT] DRAIN: display in {} out {} net {}; moved in {} out {} net {}",
                face.inPerMinute, face.outPerMinute, reported, entered, drained, net);

        /* The display's net rate matches the vault's change over the same minute. */
        if (Math.abs(reported - net) > 1) {
            helper.fail("draining, the display reads NET " + reported + " a minute; the vault changed by " + net);
        }

        /* Gross rates may not exceed what actually moved. */
        if (face.inPerMinute > entered + 1 || face.outPerMinute > drained + 1) {
            helper.fail("gross rates are lower bounds, yet the display reads IN " + face.inPerMinute
                    + " OUT " + face.outPerMinute + " against " + entered + " and " + drained + " moved");
        }
        // Draining is active, so a zero or negative OUT means the display missed the outflow
        // entirely.
        if (face.outPerMinute <= 0) {
            helper.fail("a hopper drains the vault and the display reads no OUT");
        }

        /* The ledger's balance matches what the display read, and that matches the vault. */
        final BinCardLedger books = ledger(display);
        // The ledger balance must equal getTotalItemsSeen exactly, with no tolerance.
        final long fromTheBooks = books.total().balance();
        final long read = display.getTotalItemsSeen();
        final long inVault = count(helper, vault);
        LOG.info("[INV-GT] BOOKS: balance {} read {} vault {}", fromTheBooks, read, inVault);
        if (fromTheBooks != read) {
            helper.fail("the books do not balance: " + fromTheBooks + " on the card against " + read + " read");
        }
        /* Allow one item of slack between the display's reading and the vault. */
        if (Math.abs(read - inVault) > 1) {
            helper.fail("the display read " + read + " items; the vault holds " + inVault);
        }
    }

    /**
     * Sums stack counts over every slot of the block's item handler capability, queried at the
     * absolute position with a null side. Returns 0 when no handler is there, as with the chest
     * position before the drain phase.
     */
    private static long count(GameTestHelper helper, BlockPos local) {
        final IItemHandler items = helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(local), null);
        long n = 0;
        if (items != null) {
            for (int slot = 0; slot < items.getSlots(); slot++) {
                n += items.getStackInSlot(slot).getCount();
            }
        }
        return n;
    }

    /** Reads the display's private ledger field by reflection. */
    private static BinCardLedger ledger(ProductionDetectorBE display) {
        // A missing or inaccessible field surfaces as an IllegalStateException, which aborts the
        // test rather than failing one check.
        try {
            final Field f = ProductionDetectorBE.class.getDeclaredField("ledger");
            f.setAccessible(true);
            return (BinCardLedger) f.get(display);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no ledger on the Inventory Display", e);
        }
    }
}
