/*
 * Checks the Universal Power Coupler in a live world. Each test builds a small rig in the fe_bench
 * template, lets the server tick, and then reads Coupler state, CouplerBench store levels or
 * dropped items, logging a [COUPLER-GT] line along the way. The static helpers place the parts:
 * coupler, standIn, wire, cable and floor. The shape method drives the four transfer cases, and
 * click drives the lever. Positions are relative to the template until they go through
 * absolutePos, which is needed for Coupler links, CouplerBench.reset, capability lookups and
 * entity searches. Values sampled inside lambdas live in one-element arrays so the per-tick and
 * final callbacks can share them.
 */
package com.alsator.gametest;

import com.alsator.block.CableBlock;
import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.power.CouplerFault;
import com.alsator.power.CouplerLever;
import com.alsator.power.CouplerSockets;
import com.alsator.power.NewAgeFeed;
import com.alsator.power.PowerCouplerMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModItems;
import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link UniversalPowerCouplerBE Universal Power Coupler}, in-game.
 *
 * Each test places real blocks, waits real ticks, and reads either a result
 * line off the {@code [COUPLER-GT]} log or the behaviour itself.
 *
 * The stand-in grid ends and their stores come from {@link CouplerBench}.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class CouplerGameTest {

    /**
     * The class only holds static test methods and helpers, so it is never instantiated.
     */
    private CouplerGameTest() {
    }

    /**
     * Every result line carries the [COUPLER-GT] tag so test output can be filtered from the rest
     * of the server log.
     */
    static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    /**
     * A Coupler, facing {@code toward}, in {@code mode}, placed directly with
     * {@code setBlock}.
     */
    static UniversalPowerCouplerBE coupler(GameTestHelper helper, BlockPos pos,
                                           Direction toward, PowerCouplerMode mode) {
        // FACING and MODE are set in the placed state itself, so the Coupler starts in the
        // requested orientation and mode without a second state change.
        helper.setBlock(pos, ModBlocks.UNIVERSAL_POWER_COUPLER.get().defaultBlockState()
                .setValue(UniversalPowerCouplerBlock.FACING, toward)
                .setValue(UniversalPowerCouplerBlock.MODE, mode));
        // getBlockEntity takes the relative position. The cast holds because the block just placed
        // is the Coupler, and any other block entity here would throw ClassCastException.
        return (UniversalPowerCouplerBE) helper.getBlockEntity(pos);
    }

    /**
     * A stand-in as the grid end, behind a fresh {@link CouplerBench.Store}.
     * Invalidates the capability cache at the position afterwards.
     */
    static CouplerBench.Store standIn(GameTestHelper helper, BlockPos pos, CouplerBench.Kind kind) {
        // The switch expression covers all four Kind constants, so adding a Kind without a block
        // here fails to compile instead of placing nothing.
        Block block = switch (kind) {
            case SINK -> CouplerBench.SINK_BLOCK;
            case SOURCE -> CouplerBench.SOURCE_BLOCK;
            case BATTERY -> CouplerBench.BATTERY_BLOCK;
            case BANK -> CouplerBench.BANK_BLOCK;
        };
        helper.setBlock(pos, block);
        BlockPos abs = helper.absolutePos(pos);
        // Unlike setBlock, CouplerBench.reset is given the absolute position, and it returns the
        // fresh store that the tests then read and set.
        CouplerBench.Store store = CouplerBench.reset(helper.getLevel(), abs, kind);
        // Invalidating the capability caches at this position makes neighbours that look up energy
        // here see the new store rather than one cached from an earlier block.
        helper.getLevel().invalidateCapabilities(abs);
        return store;
    }

    /** Run a copper seam wire from the Coupler to {@code pos}. */
    static void wire(GameTestHelper helper, UniversalPowerCouplerBE be, BlockPos pos) {
        // addLink works in world coordinates, so the relative position is converted first. Every
        // link made here is COPPER tier, which is also the wire item the refund test searches for.
        be.addLink(helper.absolutePos(pos), WireTier.COPPER);
    }

    /** A surface Cable segment lying on a stone block placed beneath it. */
    static void cable(GameTestHelper helper, BlockPos pos) {
        // The stone goes down before the cable so the cable's DOWN face has a block to lie on when
        // it is placed.
        helper.setBlock(pos.below(), Blocks.STONE);
        // Only the DOWN face property is switched on, giving a cable segment that lies flat on the
        // block below.
        helper.setBlock(pos,
                ModBlocks.SURFACE_CABLE.get().defaultBlockState()
                        .setValue(CableBlock.faceProperty(Direction.DOWN), true));
    }

    /** A square of stone at y=0 around {@code pos}, {@code radius} blocks each way. */
    static void floor(GameTestHelper helper, BlockPos pos, int radius) {
        // Both loops are inclusive, so a radius of 3 lays a 7 by 7 square of 49 blocks. The y
        // coordinate is always 0, whatever pos.getY() is.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                helper.setBlock(new BlockPos(pos.getX() + dx, 0, pos.getZ() + dz), Blocks.STONE);
            }
        }
    }

    /**
     * Writes one structured line per measured case. The boolean becomes PASS or FAIL, and the
     * detail text is appended as given.
     */
    static void report(String mod, String name, String version, String caseName,
                       boolean passed, String detail) {
        LOG.info("[COUPLER-GT] mod={} name=\"{}\" version={} case=\"{}\" result={} {}",
                mod, name, version, caseName, passed ? "PASS" : "FAIL", detail);
    }

    // ---------------------------------------------------------------------
    // Seams.
    // ---------------------------------------------------------------------

    /**
     * Two Couplers facing each other open no seam: neither exposes an energy
     * capability on its foreign face, and asking must not recurse. Both then
     * read {@link CouplerFault#FOREIGN_REFUSED}.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 100)
    public static void faceToFaceNeverRecurses(GameTestHelper helper) {
        // The Couplers sit side by side, a facing EAST and b facing WEST, so each one's foreign
        // face points straight at the other.
        UniversalPowerCouplerBE a = coupler(helper, new BlockPos(5, 1, 5), Direction.EAST, PowerCouplerMode.PULL);
        UniversalPowerCouplerBE b = coupler(helper, new BlockPos(6, 1, 5), Direction.WEST, PowerCouplerMode.PUSH);
        ServerLevel level = helper.getLevel();
        try {
            // Each Coupler is asked for an energy capability on its own foreign face. A non-null
            // answer from either would mean a seam opened onto the other Coupler.
            IEnergyStorage fromA = level.getCapability(Capabilities.EnergyStorage.BLOCK, a.getBlockPos(), a.foreignFace());
            IEnergyStorage fromB = level.getCapability(Capabilities.EnergyStorage.BLOCK, b.getBlockPos(), b.foreignFace());
            // The seam check is made from a's side only. a's foreign face touches b, which covers
            // the pair.
            boolean seam = NewAgeFeed.isForeignSeam(level, a.getBlockPos(), a.foreignFace());
            if (fromA != null || fromB != null || seam) {
                helper.fail("a Coupler against a Coupler opened a seam");
            }
        } catch (StackOverflowError overflow) {
            // Caught so a recursion is reported as this test's failure.
            helper.fail("two Couplers face to face recursed until the stack overflowed (KI-201)");
            return;
        }

        // The faults are read at tick 45, after the Couplers have ticked. helper.fail throws, so
        // succeed is reached only when both read FOREIGN_REFUSED.
        helper.runAtTickTime(45L, () -> {
            boolean faults = a.fault() == CouplerFault.FOREIGN_REFUSED
                    && b.fault() == CouplerFault.FOREIGN_REFUSED;
            // Both faults are logged before the check, so a failing run still records what each
            // Coupler read.
            LOG.info("[COUPLER-GT] faceToFace a={} b={}", a.fault(), b.fault());
            if (!faults) {
                helper.fail("face to face should read FOREIGN_REFUSED on both, read "
                        + a.fault() + " and " + b.fault());
            }
            helper.succeed();
        });
    }

    /**
     * Our own cable on the foreign face opens no seam and is refused, and a
     * Capacitor Bank of ours is not accepted as a seam wire's far end.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 100)
    public static void oursIsNeverForeign(GameTestHelper helper) {
        UniversalPowerCouplerBE be = coupler(helper, new BlockPos(5, 1, 5), Direction.EAST, PowerCouplerMode.PULL);
        cable(helper, new BlockPos(6, 1, 5)); // its own cable, on the foreign face
        // The Capacitor Bank sits four blocks south and does not touch the Coupler. It is only
        // used through the static isSeamTarget query below.
        helper.setBlock(new BlockPos(5, 1, 9), ModBlocks.CAPACITOR_BANK.get().defaultBlockState());

        helper.runAtTickTime(45L, () -> {
            ServerLevel level = helper.getLevel();
            // A non-null capability on the foreign face would mean the cable next to it had been
            // taken for a foreign network.
            boolean seam = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    be.getBlockPos(), be.foreignFace()) != null;
            // isSeamTarget is static and takes a world position, so the bank's relative position
            // is converted before the call.
            boolean bankIsTarget = UniversalPowerCouplerBE.isSeamTarget(level, helper.absolutePos(new BlockPos(5, 1, 9)));
            LOG.info("[COUPLER-GT] ours: seam={} fault={} bankIsTarget={}", seam, be.fault(), bankIsTarget);
            if (seam || be.fault() != CouplerFault.FOREIGN_REFUSED) {
                helper.fail("our cable on the foreign face opened the seam or was not refused: " + be.fault());
            }
            if (bankIsTarget) {
                helper.fail("a Capacitor Bank of ours was accepted as a seam wire's far end");
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------
    // The spine. Both directions, bolted and wired.
    // ---------------------------------------------------------------------

    /** Bolted PUSH: the Coupler feeds a sink on its foreign face. */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 260)
    public static void boltedPushPumpsAPlainSink(GameTestHelper helper) {
        // pull=false and wired=false: a PUSH Coupler with the sink directly on its east face.
        shape(helper, false, false, "bolted PUSH");
    }

    /** Bolted PULL: the Coupler draws from a source on its foreign face. */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 260)
    public static void boltedPullPumpsAPlainSource(GameTestHelper helper) {
        // pull=true and wired=false: the source sits directly on the Coupler's east face.
        shape(helper, true, false, "bolted PULL");
    }

    /** Wired PUSH: the sink sits at the far end of a seam wire. */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 260)
    public static void wiredPushReachesAFarSink(GameTestHelper helper) {
        // pull=false and wired=true: the sink sits at (9,1,8) and is reached only by the copper
        // link.
        shape(helper, false, true, "wired PUSH");
    }

    /** Wired PULL: the source sits at the far end of a seam wire. */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 260)
    public static void wiredPullDrawsAFarSource(GameTestHelper helper) {
        // pull=true and wired=true: the source sits at (9,1,8) and is reached only by the copper
        // link.
        shape(helper, true, true, "wired PULL");
    }

    /**
     * One measurement over four shapes: {@code pull} picks the direction,
     * {@code wired} whether the far end is adjacent or reached by a seam wire.
     * Passes when FE moved, nothing was created or lost, no tick crossed more
     * than the rating, and the Coupler reads no fault.
     */
    private static void shape(GameTestHelper helper, boolean pull, boolean wired, String caseName) {
        // One Coupler faces EAST, so its foreign face is east and the grid side is the west
        // neighbour.
        BlockPos pos = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE be = coupler(helper, pos, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        // Wired, the far end is four blocks east and three south, so only the link reaches it.
        // Bolted, it touches the east face.
        BlockPos theirsPos = wired ? new BlockPos(9, 1, 8) : pos.east();
        // Our side always sits on the west face, opposite the foreign face.
        BlockPos oursPos = pos.west();
        // pulling, the far end is the source; pushing, it is the sink
        CouplerBench.Store theirs = standIn(helper, theirsPos, pull ? CouplerBench.Kind.SOURCE : CouplerBench.Kind.SINK);
        // Our store takes the opposite role from theirs, so one side always gives and the other
        // receives through the Coupler.
        CouplerBench.Store ours = standIn(helper, oursPos, pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        if (wired) {
            // The link is made after the far end's block and store exist at that position.
            wire(helper, be, theirsPos);
        }
        // The baselines are read during setup, before any tick has run, so every later change
        // comes from the Coupler.
        long before = theirs.getEnergyStored();
        long oursBefore = ours.getEnergyStored();
        // These are one-element arrays because the per-tick lambda cannot reassign captured
        // locals.
        int[] peak = {0};
        int[] overRating = {0};
        // Runs every tick. It records the highest crossing rate for the report and counts the
        // ticks whose rate exceeded the Coupler's rating.
        helper.onEachTick(() -> {
            int rate = be.crossingFePerTick();
            peak[0] = Math.max(peak[0], rate);
            if (rate > be.ratingFePerTick()) {
                overRating[0]++;
            }
        });
        // The final read happens at tick 240, twenty ticks inside the 260-tick timeout.
        helper.runAtTickTime(240L, () -> {
            // moved is the source's loss as a positive number. Pulling, the source is theirs;
            // pushing, it is ours. A source that went from 10000 to 5000 FE gives 5000.
            long moved = Math.abs(pull ? theirs.getEnergyStored() - before : ours.getEnergyStored() - oursBefore);
            long theirsChanged = theirs.getEnergyStored() - before;
            long oursChanged = ours.getEnergyStored() - oursBefore;
            // what left one store either arrived in the other or is held by the Coupler
            long stored = be.storedFe();
            // The Coupler's whole store is counted, not a change from a baseline, so the sum is
            // zero only if the Coupler held nothing when placed. For example, a source change of
            // -5000, a sink change of +4800 and 200 FE held give 0.
            long conservationError = (theirs.getEnergyStored() - before) + (ours.getEnergyStored() - oursBefore) + stored;
            // To pass, FE must be conserved exactly, something must have moved, no tick may exceed
            // the rating, and the fault must be NONE.
            boolean pass = conservationError == 0 && moved > 0 && overRating[0] == 0
                    && be.fault() == CouplerFault.NONE;
            // The result is reported before the check, so failing cases are logged too.
            report("create_stats_bench", "stand-in", "-", caseName, pass,
                    "moved=%d theirs=%+d ours=%+d store=%d error=%d peak=%d rating=%d over=%d fault=%s endpoint=%s"
                            .formatted(moved, theirsChanged, oursChanged, stored, conservationError,
                                    peak[0], be.ratingFePerTick(), overRating[0], be.fault(), be.foreignEndpoint()));
            if (!pass) {
                helper.fail("%s: moved %d, conservation error %d, ticks over the rating %d, fault %s".formatted(
                        caseName, moved, conservationError, overRating[0], be.fault()));
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------
    // Failure modes.
    // ---------------------------------------------------------------------

    /**
     * A seam span whose far end is removed is kept through the first miss,
     * then let go, and its wire item is dropped back.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 200)
    public static void aDeadSeamSpanIsRefunded(GameTestHelper helper) {
        // Lays stone at y=0 from x 2 to 8 and z 2 to 8 around the Coupler. The refunded wire item
        // is searched for within three blocks of the Coupler.
        floor(helper, new BlockPos(5, 0, 5), 3);
        UniversalPowerCouplerBE be = coupler(helper, new BlockPos(5, 1, 5), Direction.EAST, PowerCouplerMode.PUSH);
        // The host is not next to the Coupler, so the copper link is its only connection.
        BlockPos host = new BlockPos(9, 1, 8);
        standIn(helper, host, CouplerBench.Kind.SINK);
        wire(helper, be, host);
        // remove the far end from under the wire
        helper.runAtTickTime(25L, () -> helper.setBlock(host, Blocks.AIR));
        // a single miss must not drop the span yet
        helper.runAtTickTime(30L, () -> {
            // This runs five ticks after the host was removed. A null wiredSeamPos here means the
            // span was already dropped.
            if (be.wiredSeamPos() == null) {
                helper.fail("the seam span was dropped on the first miss, not after three");
            }
        });
        // By tick 140 the span must be gone and a copper wire item must be lying near the Coupler.
        helper.runAtTickTime(140L, () -> {
            // be.getBlockPos() is already a world position, so the box needs no conversion. It
            // reaches three blocks in every direction.
            AABB near = new AABB(be.getBlockPos()).inflate(3.0);
            boolean refunded = helper.getLevel().getEntitiesOfClass(ItemEntity.class, near).stream()
                    .anyMatch(entity -> entity.getItem().is(ModItems.wireItem(WireTier.COPPER)));
            LOG.info("[COUPLER-GT] deadSpan: link={} refunded={}", be.wiredSeamPos(), refunded);
            if (be.wiredSeamPos() != null || !refunded) {
                helper.fail("a seam span whose far end was mined must be let go and refunded (link "
                        + be.wiredSeamPos() + ", refunded " + refunded + ")");
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------
    // The store moves with the block.
    // ---------------------------------------------------------------------

    /**
     * Break a charged Coupler with drops and check that the dropped Coupler
     * items together carry exactly what the block held.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 120)
    public static void theStoreTravelsInTheItem(GameTestHelper helper) {
        BlockPos pos = new BlockPos(5, 1, 5);
        floor(helper, new BlockPos(5, 0, 5), 3);
        // The source touches the foreign face and nothing sits on the grid side. The test requires
        // that the Coupler's store has grown above zero by tick 40.
        UniversalPowerCouplerBE be = coupler(helper, pos, Direction.EAST, PowerCouplerMode.PULL);
        standIn(helper, pos.east(), CouplerBench.Kind.SOURCE);
        int[] charged = {0};
        helper.runAtTickTime(40L, () -> {
            // The stored amount is read in the same callback, just before the block is broken, so
            // no tick can change it in between.
            charged[0] = be.storedFe();
            // Passing true to destroyBlock makes the broken block drop its item.
            helper.getLevel().destroyBlock(helper.absolutePos(pos), true);
        });
        // Five ticks later the drops are searched for within two blocks of where the Coupler
        // stood.
        helper.runAtTickTime(45L, () -> {
            // sum the stored FE over every Coupler item dropped near the spot
            int itemStored = 0;
            // The search sums over every matching item entity, so the FE still counts if it ends
            // up spread across more than one dropped stack.
            for (net.minecraft.world.entity.item.ItemEntity entity : helper.getLevel().getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(helper.absolutePos(pos)).inflate(2.0))) {
                ItemStack item = entity.getItem();
                if (item.is(ModBlocks.UNIVERSAL_POWER_COUPLER.get().asItem())) {
                    // An item without the STORED_FE component adds 0 through getOrDefault.
                    itemStored += item.getOrDefault(ModDataComponents.STORED_FE.get(), 0);
                }
            }
            LOG.info("[COUPLER-GT] storeInItem: stored={} carried={}", charged[0], itemStored);
            // The check fails if the Coupler held nothing, since 0 equal to 0 would otherwise pass
            // without proving anything, or if the items carry a different total.
            if (charged[0] <= 0 || itemStored != charged[0]) {
                helper.fail("the Coupler held " + charged[0] + " FE and its item carries " + itemStored);
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------
    // Configuration: the wrench turns the block, the lever flips the mode.
    // ---------------------------------------------------------------------

    /**
     * The wrench turns the Coupler clockwise and keeps its mode, block entity
     * and store; a click on the lever flips the mode and dates the throw; a
     * click on the grid socket leaves the mode alone.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 100)
    public static void wrenchTurnsLeverFlips(GameTestHelper helper) {
        BlockPos pos = new BlockPos(5, 1, 5);
        // Starts in PULL facing EAST, so the later checks can see both the turn to SOUTH and the
        // flip to PUSH.
        UniversalPowerCouplerBE be = coupler(helper, pos, Direction.EAST, PowerCouplerMode.PULL);
        standIn(helper, pos.east(), CouplerBench.Kind.SOURCE);
        standIn(helper, new BlockPos(9, 1, 8), CouplerBench.Kind.SINK);
        helper.runAtTickTime(30L, () -> {
            // The store is read before the wrench so it can be compared with the store afterwards.
            int stored = be.storedFe();

            // the wrench turns it
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            BlockPos at = helper.absolutePos(pos);
            BlockState state = helper.getLevel().getBlockState(at);
            // This hit at the block centre on the UP face is passed to onWrenched through the
            // UseOnContext.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
            ((UniversalPowerCouplerBlock) state.getBlock()).onWrenched(state,
                    new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND,
                            new ItemStack(AllItems.WRENCH.get()), hit));
            // One clockwise turn seen from above takes EAST to SOUTH. The mode must still be PULL.
            BlockState spun = helper.getLevel().getBlockState(at);
            // The block entity is compared by reference, so a wrench that replaced it with a new
            // object would fail even if the store matched.
            UniversalPowerCouplerBE couplerAfter = (UniversalPowerCouplerBE) helper.getBlockEntity(pos);
            if (spun.getValue(UniversalPowerCouplerBlock.FACING) != Direction.SOUTH
                    || spun.getValue(UniversalPowerCouplerBlock.MODE) != PowerCouplerMode.PULL
                    || couplerAfter != be || couplerAfter.storedFe() != stored) {
                helper.fail("the wrench must turn the Coupler clockwise and keep its mode and store: "
                        + spun + " stored " + couplerAfter.storedFe() + " of " + stored);
            }

            // the lever, where it sits after the turn, flips the mode
            Vec3 knob = CouplerLever.local(Direction.SOUTH).getCenter()
                    .add(at.getX(), at.getY(), at.getZ());
            // The knob is the centre of the lever box for the new SOUTH facing, moved into world
            // coordinates, because the lever's place follows FACING.
            spun.useWithoutItem(helper.getLevel(), player, new BlockHitResult(knob, Direction.UP, at, false));
            BlockState flipped = helper.getLevel().getBlockState(at);
            // The flip must be stamped with the current game time, so the mode change is dated in
            // the same tick as the click.
            if (flipped.getValue(UniversalPowerCouplerBlock.MODE) != PowerCouplerMode.PUSH
                    || be.modeChangedAt() != helper.getLevel().getGameTime()) {
                helper.fail("the lever did not flip the mode and date the throw: "
                        + flipped + " at " + be.modeChangedAt());
            }

            // a click on the grid socket must not change the mode
            Vec3 plug = CouplerSockets.anchor(flipped, CouplerSockets.End.GRID)
                    .add(at.getX(), at.getY(), at.getZ());
            // The click lands on the GRID socket anchor of the flipped state. The mode must stay
            // PUSH afterwards.
            flipped.useWithoutItem(helper.getLevel(), player, new BlockHitResult(plug, Direction.NORTH, at, false));
            if (helper.getLevel().getBlockState(at).getValue(UniversalPowerCouplerBlock.MODE)
                    != PowerCouplerMode.PUSH) {
                helper.fail("a click on the grid socket flipped the mode");
            }

            LOG.info("[COUPLER-GT] wrenchLever: ok");
            helper.succeed();
        });
    }

    /**
     * A sneaking click on the lever switches the Coupler off: nothing moves,
     * the fault reads SWITCHED_OFF, the price is 0 and the direction is
     * remembered. A plain click brings it back to PUSH and it carries again.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 140)
    public static void offMovesNothingAndComesBack(GameTestHelper helper) {
        BlockPos pos = new BlockPos(5, 1, 5);
        // PUSH with a sink east and a source west, so FE is moving before the switch.
        UniversalPowerCouplerBE be = coupler(helper, pos, Direction.EAST, PowerCouplerMode.PUSH);
        CouplerBench.Store theirs = standIn(helper, pos.east(), CouplerBench.Kind.SINK);
        CouplerBench.Store ours = standIn(helper, pos.west(), CouplerBench.Kind.SOURCE);
        // Holds theirs, ours and the Coupler's store, read at tick 32.
        long[] t = new long[3];

        // t=30: carrying, then the switch. t=32: baseline. t=80: nothing may
        // have moved; switch back. t=110: carrying again.
        helper.runAtTickTime(30L, () -> {
            // A positive export rate at tick 30 shows there was a transfer to stop.
            if (be.exportFePerTick() <= 0) {
                helper.fail("the exporting Coupler was not carrying before the switch");
            }
            // A sneaking click on the lever should set the mode to OFF.
            click(helper, pos, true);
            if (be.mode() != PowerCouplerMode.OFF) {
                helper.fail("a sneaking click on the lever did not switch the Coupler off: " + be.mode());
            }
        });
        // The baseline is taken two ticks after the switch, so the check below covers only ticks
        // spent fully in OFF.
        helper.runAtTickTime(32L, () -> {
            t[0] = theirs.getEnergyStored();
            t[1] = ours.getEnergyStored();
            t[2] = be.storedFe();
        });
        // That leaves 48 ticks in OFF. Any change in either store or in the Coupler's store fails
        // the test.
        helper.runAtTickTime(80L, () -> {
            long theyGained = theirs.getEnergyStored() - t[0];
            long weGave = ours.getEnergyStored() - t[1];
            long ourStoreChanged = be.storedFe() - t[2];
            LOG.info("[COUPLER-GT] off: theirs={} ours={} store={} held={} fault={} price={} remembered={}",
                    theyGained, weGave, ourStoreChanged, be.storedFe(), be.fault(),
                    be.ratedDrawFePerTick(), be.rememberedDirection());
            if (theyGained != 0 || weGave != 0 || ourStoreChanged != 0) {
                helper.fail("OFF moved FE: theirs " + theyGained + ", ours " + weGave
                        + ", store " + ourStoreChanged);
            }
            // OFF must read the SWITCHED_OFF fault and a rated draw of 0, and must keep PUSH as
            // the remembered direction.
            if (be.fault() != CouplerFault.SWITCHED_OFF || be.ratedDrawFePerTick() != 0
                    || be.rememberedDirection() != PowerCouplerMode.PUSH) {
                helper.fail("OFF should read SWITCHED_OFF, price 0 and remember PUSH: "
                        + be.fault() + ", " + be.ratedDrawFePerTick() + ", " + be.rememberedDirection());
            }

            // A plain click from OFF should restore the remembered PUSH and stamp the current game
            // time.
            click(helper, pos, false);
            if (be.mode() != PowerCouplerMode.PUSH
                    || be.modeChangedAt() != helper.getLevel().getGameTime()) {
                helper.fail("a click from OFF must return to PUSH and date the throw: "
                        + be.mode() + " at " + be.modeChangedAt());
            }
        });
        // Thirty ticks after switching back, the export rate must be positive again.
        helper.runAtTickTime(110L, () -> {
            if (be.exportFePerTick() <= 0) {
                helper.fail("back in PUSH the Coupler did not carry again");
            }
            helper.succeed();
        });
    }

    /** Click the lever with a plain (or sneaking) mock player. */
    private static void click(GameTestHelper helper, BlockPos pos, boolean sneaking) {
        // Each call makes a fresh mock player, so the sneaking flag never carries over from an
        // earlier click.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The shift key state is the only thing that separates switching off from a plain flip.
        player.setShiftKeyDown(sneaking);
        BlockPos at = helper.absolutePos(pos);
        BlockState state = helper.getLevel().getBlockState(at);
        // The lever box is taken from the current FACING, so the click still lands on the knob if
        // the block has been turned.
        Vec3 knob = CouplerLever.local(state.getValue(UniversalPowerCouplerBlock.FACING))
                .getCenter().add(at.getX(), at.getY(), at.getZ());
        state.useWithoutItem(helper.getLevel(), player, new BlockHitResult(knob, Direction.UP, at, false));
    }

    // ---------------------------------------------------------------------
    // Loops.
    // ---------------------------------------------------------------------

    /**
     * A battery reached both by our cable and by the seam wire makes a loop,
     * and the fault is {@link CouplerFault#LOOPED}.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 140)
    public static void aBatteryOnOurCircuitIsALoop(GameTestHelper helper) {
        // The Coupler faces EAST, so the cable run on its west side sits on the grid side.
        UniversalPowerCouplerBE be = coupler(helper, new BlockPos(5, 1, 5), Direction.EAST, PowerCouplerMode.PULL);
        // our cable runs from x=4 to x=2...
        for (int x = 4; x >= 2; x--) {
            // Each segment gets its own stone block underneath through cable().
            cable(helper, new BlockPos(x, 1, 5));
        }
        // ...to a battery that is also the seam wire's far end
        BlockPos at = new BlockPos(1, 1, 5);
        // The battery sits at x=1, the end of the cable run.
        standIn(helper, at, CouplerBench.Kind.BATTERY);
        // The same battery is also the link's far end, so it is reached both through our cable and
        // through the seam.
        wire(helper, be, at);

        helper.runAtTickTime(110L, () -> {
            // The cable state next to the Coupler is logged, so a failing run shows whether the
            // run was connected.
            LOG.info("[COUPLER-GT] batteryLoop: looped={} fault={} gridFace={} cable={}",
                    be.isLooped(), be.fault(), be.gridFaceLive(),
                    helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, 1, 5))));
            // Both the isLooped flag and the LOOPED fault are required.
            if (!be.isLooped() || be.fault() != CouplerFault.LOOPED) {
                helper.fail("a battery reached by our cable and by the seam wire must read as a loop, read "
                        + be.fault());
            }
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------
    // Priced at what they take.
    // ---------------------------------------------------------------------

    /**
     * A sink kept 200 FE short of full: the export's price must be positive
     * and no more than 400 FE/t.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = 160)
    public static void anExportIsPricedAtWhatTheyTake(GameTestHelper helper) {
        BlockPos pos = new BlockPos(5, 1, 5);
        // PUSH with a source on the grid side, so there is FE to export.
        UniversalPowerCouplerBE be = coupler(helper, pos, Direction.EAST, PowerCouplerMode.PUSH);
        CouplerBench.Store theirs = standIn(helper, pos.east(), CouplerBench.Kind.SINK);
        standIn(helper, pos.west(), CouplerBench.Kind.SOURCE);
        // The sink starts 200 FE short of full.
        theirs.set(theirs.getMaxEnergyStored() - 200);
        // cap the sink again every tick so its headroom stays at least 200 FE
        helper.onEachTick(() -> theirs.set(Math.min(theirs.getEnergyStored(), theirs.getMaxEnergyStored() - 200)));

        // The price is read at tick 130, thirty ticks inside the 160-tick timeout.
        helper.runAtTickTime(130L, () -> {
            int price = be.ratedDrawFePerTick();
            LOG.info("[COUPLER-GT] pushPrice: price={} rating={} export={}",
                    price, be.ratingFePerTick(), be.exportFePerTick());
            // The accepted range is 1 to 400 FE/t, which is positive and at most twice the 200 FE
            // headroom. A price of 200 passes, while 0 or 401 fails.
            if (price <= 0 || price > 400) {
                helper.fail("a 200 FE/t sink should price near 200, priced " + price + " (the rating is "
                        + be.ratingFePerTick() + ")");
            }
            helper.succeed();
        });
    }

}
