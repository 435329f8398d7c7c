/*
 * Builds the scene data that the FE Ponder chapters draw, all from the fixed coordinates in
 * FeStage: timed lists of block reveals, cable and wire paths, flow streams whose per-tick rates
 * read a recorded simulation, dashboard rows, caption anchor points, and for each caption the
 * points it must keep clear of. Every member is static and holds no state, and each call rebuilds
 * its result from FeStage and the recording passed in. The stream and row builders share one step:
 * a scene tick t goes through the run's Warp and then the recording's at() to become an index into
 * the recorded arrays. Rates are clamped or split by sign so that each stream draws a single
 * direction. How a wire hangs is left to the caller's Hang, LegHang and PortHang callbacks.
 */
package com.alsator.client.ponder.fe;

import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderController;
import com.alsator.power.ponder.FePonderDeal;
import com.alsator.power.ponder.FePonderGrid;
import com.alsator.power.ponder.FePonderPlant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Positions, deploy reveals, flow streams and dash rows for the FE Ponder
 * chapters, all derived from {@link FeStage}.
 */
public final class FeLayout {

    /**
     * Evaluates to 40.
     */
    public static final int UPPER = 4 * 10;

    /**
     * Never instantiated, because every member is static.
     */
    private FeLayout() {}

    public static final int[][] REASON = {{-18, 2, 0}, {-18, 2, 0}, {2, 2, 1}, {-18, 2, 0}, {6, 2, 0}};
    public static final int LADDER_STEP = 6;
    public static final int LAMP_STEP = 3;

    // =====================================================================
    // Anchors
    // =====================================================================

    private static Vec3 top(BlockPos p, double above) {
        // Takes the horizontal centre of the block at a height `above` its base, so 0.5 lands at
        // the block's centre and 1.0 on its top face.
        return new Vec3(p.getX() + 0.5, p.getY() + above, p.getZ() + 0.5);
    }

    private static Vec3 centre(BlockPos p) {
        // Same as top(p, 0.5).
        return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }

    // =====================================================================
    // What a beat touches, and when
    // =====================================================================

    /**
     * One beat's worth of revealed blocks, and the pause that follows it.
     */
    public record Reveal(List<BlockPos> blocks, int then) {

        /**
         * Copies the blocks into an array, in list order, for calls that take BlockPos[].
         */
        public BlockPos[] array() {
            return blocks.toArray(BlockPos[]::new);
        }
    }

    @FunctionalInterface
    public interface Hang {
        /**
         * Supplies the path of a wire strung between two blocks at the given tension, so this
         * class never computes sag itself.
         */
        FePaths.Path between(BlockPos a, BlockPos b, WireTension tension);
    }

    @FunctionalInterface
    public interface LegHang {
        /**
         * Supplies the path from one numbered leg of a machine out to a block.
         */
        FePaths.Path between(BlockPos machine, int leg, BlockPos range);
    }

    @FunctionalInterface
    public interface PortHang {
        /**
         * Supplies the path from a point, such as a controller terminal, to a machine block.
         */
        FePaths.Path between(Vec3 range, BlockPos machine);
    }

    private static Reveal reveal(int then, BlockPos... blocks) {
        // List.of makes the list immutable and throws on a null block, so every FeStage position
        // passed here must be set.
        return new Reveal(List.of(blocks), then);
    }

    /**
     * Covers an inclusive box at height y, with x in the outer loop and z in the inner. For
     * example, row(2, 6, 1, 5, 5) yields five blocks from (2,1,5) to (6,1,5), and an empty list
     * comes back when x0 > x1 or z0 > z1.
     */
    private static List<BlockPos> row(int x0, int x1, int y, int z0, int z1) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    /**
     * The floor under every bench run block is collected first, so it can appear as a single beat
     * before any run block is shown.
     */
    public static List<Reveal> benchBuild() {
        List<BlockPos> under = new ArrayList<>();
        for (BlockPos p : FeStage.BENCH_RUN) under.add(p.below());
        // Build order is motor, dynamo, floor, pedestal, fan motor, fan. The last beat pauses 0
        // because nothing follows it.
        return List.of(
                reveal(3, FeStage.BENCH_MOTOR),
                reveal(4, FeStage.BENCH_DYNAMO),
                new Reveal(under, 4),
                reveal(3, FeStage.BENCH_PEDESTAL),
                reveal(3, FeStage.BENCH_FAN_MOTOR),
                reveal(0, FeStage.BENCH_FAN));
    }

    public static List<Reveal> benchRoute() {
        List<Reveal> out = new ArrayList<>();
        // Starts at index 1, so BENCH_RUN[0] gets no reveal here, and each further run block gets
        // its own beat with a 2-tick pause.
        for (int i = 1; i < FeStage.BENCH_RUN.length; i++) out.add(reveal(2, FeStage.BENCH_RUN[i]));
        return out;
    }

    // =====================================================================
    // The ladder
    // =====================================================================

    /** One rung's floor. */
    public static List<BlockPos> ladderRow(int rung) {
        // Five blocks at x 2 to 6 and y 1, on the single z that LADDER_Z gives for the rung. A
        // rung outside LADDER_Z throws ArrayIndexOutOfBoundsException.
        return row(2, 6, 1, FeStage.LADDER_Z[rung], FeStage.LADDER_Z[rung]);
    }

    // =====================================================================
    // The plant
    // =====================================================================

    /**
     * Deploy reveals for the whole plant, in build order. {@code withPdu}
     * adds the PDU after the duct.
     */
    public static List<Reveal> plant(boolean withPdu) {
        // Each entry is one beat, so the order of the add calls is the build order shown on
        // screen.
        List<Reveal> out = new ArrayList<>();
        // The whole drivetrain, from motor through the shafts, clutch and gearboxes to the lever
        // base, appears in one beat.
        out.add(reveal(4, FeStage.MOTOR, FeStage.GEARBOX_A, FeStage.SHAFT_AB, FeStage.CLUTCH, FeStage.GEARBOX_B,
                FeStage.SHAFT_BC, FeStage.GEARBOX_C, FeStage.LEVER_BASE));
        // DYNAMOS is an array and is passed as the varargs, so every dynamo appears together.
        out.add(reveal(3, FeStage.DYNAMOS));
        out.add(reveal(3, FeStage.LEVER));
        // The floor is the column x=9 for z 3 to 9 (seven blocks), plus x 7 to 8 at z=3 (two
        // blocks), plus the pedestal, for ten blocks in one beat.
        List<BlockPos> floor = new ArrayList<>(row(9, 9, 1, 3, 9));
        floor.addAll(row(7, 8, 1, 3, 3));
        floor.add(FeStage.PEDESTAL);
        out.add(new Reveal(floor, 4));
        out.add(reveal(4, FeStage.DUCT));
        // The PDU beat is inserted only when withPdu is set, which moves every later reveal up one
        // index. Callers that pick a reveal by position must allow for this.
        if (withPdu) out.add(reveal(4, FeStage.PDU));
        out.add(reveal(3, FeStage.FAN_MOTOR, FeStage.FAN));
        out.add(reveal(3, FeStage.REPELLER, FeStage.REPELLER_CONN));
        out.add(reveal(3, FeStage.RANGE, FeStage.RANGE_CONN));
        out.add(reveal(3, FeStage.MILL_MOTOR, FeStage.MILL));
        out.add(reveal(3, FeStage.LAMP, FeStage.LAMP_CONN));
        return out;
    }

    // =====================================================================
    // The bench run
    // =====================================================================

    /** Where the run starts: the dynamo's west face. */
    public static Vec3 benchAnchor() {
        // Both bench paths start from this point on the dynamo's west face.
        return FePaths.faceCentre(FeStage.BENCH_DYNAMO, Direction.WEST);
    }

    /** Where it ends: the fan motor's east face. */
    public static Vec3 benchMachine() {
        // The bench run ends at this point on the fan motor's east face.
        return FePaths.faceCentre(FeStage.BENCH_FAN_MOTOR, Direction.EAST);
    }

    public static FePaths.Path benchRun() {
        // A surface-tier path from the dynamo face, through every BENCH_RUN block in array order,
        // to the fan motor face.
        return FePaths.floorRun(benchAnchor(), FeStage.BENCH_RUN, benchMachine(), CableTier.SURFACE);
    }

    /** A branch from the third run block to the lamp's south face. */
    public static FePaths.Path benchLampRun() {
        // Starts half a block below the centre of run block 2, which is level with that block's
        // base. It runs over just that one block and ends at the lamp's south face.
        return FePaths.floorRun(centre(FeStage.BENCH_RUN[2]).add(0, -0.5, 0),
                new BlockPos[]{FeStage.BENCH_RUN[2]},
                FePaths.faceCentre(FeStage.BENCH_LAMP, Direction.SOUTH), CableTier.SURFACE);
    }

    public static Vec3 benchGoggles() {
        // Just above the base of the first run block. The lay and goggles captions also keep clear
        // of this point.
        return top(FeStage.BENCH_RUN[0], 0.2);
    }

    // =====================================================================
    // Caption positions
    // =====================================================================

    public static Vec3 ladderTag(int rung) {
        // Placed at x=7, one block east of the rung's last floor block at x=6, and centred on the
        // rung's z.
        return new Vec3(7, 1.1, FeStage.LADDER_Z[rung] + 0.5);
    }

    public static java.util.Map<String, Vec3> cables() {
        // A fresh mutable map on every call, keyed by caption id.
        Map<String, Vec3> m = new HashMap<>();
        Vec3 anchor = benchAnchor();
        m.put("lay_caption", anchor);
        // Midpoint of the bench run
        FePaths.Path run = benchRun();
        // Samples the path halfway along its length, e.g. a run 8 long gives the point 4 along it.
        // The caption then sits 0.2 above the cable's middle.
        Vec3 mid = run.at(run.length() * 0.5);
        m.put("flow_caption", mid.add(0, 0.2, 0));
        // Reads LADDER_Z[3], so LADDER_Z must hold at least four rungs.
        m.put("ladder_caption", new Vec3(6.5, 1.2, FeStage.LADDER_Z[3] + 0.5));
        m.put("lamp_caption", top(FeStage.BENCH_LAMP, 0.6));
        m.put("goggles_caption", benchGoggles());
        return m;
    }

    // =====================================================================
    // The trunk
    // =====================================================================

    /**
     * One dynamo's leg to the PDU, from the duct block at that dynamo down to
     * the port.
     */
    public static FePaths.Path trunk(int dyno) {
        // Takes the duct blocks from this dynamo's entry point to the end of the duct. For
        // example, DUCT_AT_DYNAMO[dyno] = 2 with six duct blocks gives DUCT[2..5], so the legs of
        // later dynamos run along the same final duct blocks.
        BlockPos[] tail = Arrays.copyOfRange(FeStage.DUCT, FeStage.DUCT_AT_DYNAMO[dyno], FeStage.DUCT.length);
        // A duct-tier path from the dynamo's west face, along that tail, to the PDU's east face.
        return FePaths.floorRun(FePaths.faceCentre(FeStage.DYNAMOS[dyno], Direction.WEST),
                tail, FePaths.faceCentre(FeStage.PDU, Direction.EAST), CableTier.DUCT);
    }

    /**
     * One leg's share of the recorded intake, weighted by that dynamo's
     * potential against the whole fleet's.
     */
    public static double trunkRate(FePonderPlant.Recording rec, int dyno, int at) {
        // Adds up the potential of every dynamo at this recorded index. rec.rpm holds one row per
        // dynamo.
        int sum = 0;
        for (int i = 0; i < rec.rpm.length; i++) sum += FePonderPlant.potentialOf(rec.rpm[i][at], rec.setup.tuning());
        int mine = FePonderPlant.potentialOf(rec.rpm[dyno][at], rec.setup.tuning());
        // Splits the intake in proportion to potential. With potentials 30, 10 and 0 and an intake
        // of 80, the legs get 60, 20 and 0, so the shares always add back to the intake. A
        // non-positive total returns 0 instead of dividing by zero.
        return sum <= 0 ? 0 : rec.intake[at] * ((double) mine / sum);
    }

    // =====================================================================
    // The PDU demonstration
    // =====================================================================

    public static java.util.Map<String, Vec3> pdu() {
        // Three caption anchors, all on or over the PDU block.
        Map<String, Vec3> m = new HashMap<>();
        m.put("place_caption", FePaths.faceCentre(FeStage.PDU, Direction.EAST));
        m.put("legs_caption", top(FeStage.PDU, 1.2));
        m.put("tiers_caption", FePaths.faceCentre(FeStage.PDU, Direction.NORTH));
        return m;
    }

    // =====================================================================
    // The wire plant
    // =====================================================================

    public static List<Reveal> spansBuild() {
        // Of the SPANS_A posts, only SPANS_A[0] is revealed here.
        return List.of(
                reveal(3, FeStage.SPANS_MOTOR),
                reveal(3, FeStage.SPANS_DYNAMO),
                reveal(4, FeStage.SPANS_A[0]),
                reveal(3, FeStage.SPANS_RANGE),
                reveal(0, FeStage.SPANS_B));
    }

    /** One reveal per rack slot: both posts' bases and tops together. */
    public static List<Reveal> rack() {
        // RACK_EAST sets the number of slots, so RACK_WEST must be at least as long.
        List<Reveal> out = new ArrayList<>();
        for (int i = 0; i < FeStage.RACK_EAST.length; i++) {
            // Each beat shows both posts and the blocks beneath them, four blocks in all.
            out.add(new Reveal(java.util.List.of(
                    FeStage.RACK_EAST[i].below(), FeStage.RACK_WEST[i].below(),
                    FeStage.RACK_EAST[i], FeStage.RACK_WEST[i]), 3));
        }
        return out;
    }

    /**
     * Two beats: the lamp with SPANS_C, then the SPANS_D post with SPANS_D itself.
     */
    public static List<Reveal> pair() {
        return List.of(
                reveal(3, FeStage.SPANS_LAMP, FeStage.SPANS_C),
                reveal(0, FeStage.SPANS_D_POST, FeStage.SPANS_D));
    }

    /** The label over a wire on the rack: its name and per-tick rate. */
    public static String rackWireWords(int i) {
        // The slot index is a WireTier position in declaration order, and an index past the last
        // tier throws. The label is the tier's display name followed by its per-tick rate.
        WireTier t = WireTier.values()[i];
        return t.getDisplayName() + " " + FeRates.perTick(FeRates.wire(t));
    }

    /**
     * The label over a connector on the rack, or null for a slot without one.
     * Link counts other than four are spelled out.
     */
    public static String rackConnectorWords(int i) {
        // Only slots 1 to 3 map to a connector tier. Slot 0 and any other index give null, and the
        // caller has to skip that slot.
        ConnectorTier t = switch (i) {
            case 1 -> ConnectorTier.POWER;
            case 2 -> ConnectorTier.ADVANCED;
            case 3 -> ConnectorTier.INDUSTRIAL;
            default -> null;
        };
        if (t == null) return null;
        // POWER keeps its full display name. The other tiers have the text " Power Connector"
        // removed, and a name without that text is left unchanged.
        String name = t == ConnectorTier.POWER ? t.getDisplayName()
                : t.getDisplayName().replace(" Power Connector", "");
        // The link count is appended only when it differs from four; a connector with 8 links, for
        // example, ends in ", 8 wires".
        return name + " " + FeRates.perTick(FeRates.connector(t))
                + (t.maxLinks() != 4 ? ", " + t.maxLinks() + " wires" : "");
    }

    public static Vec3 rackWireTag(int i) {
        // Wire labels sit over the east posts and connector labels over the west posts, both at
        // the same height.
        return top(FeStage.RACK_EAST[i], 0.45);
    }

    public static Vec3 rackConnectorTag(int i) {
        return top(FeStage.RACK_WEST[i], 0.45);
    }

    /** Halfway along the first span, slightly raised. */
    public static Vec3 spansMiddle() {
        // The midpoint of the straight line between the two block centres, raised 0.1. It ignores
        // the wire's sag.
        return centre(FeStage.SPANS_A[0]).lerp(centre(FeStage.SPANS_B), 0.5).add(0, 0.1, 0);
    }

    public static Vec3 spansGoggles() {
        return top(FeStage.SPANS_B, 0.7);
    }

    /**
     * The wire plant's streams. The span from the first post is re-hung at
     * each tension in turn, each hanging its own stream chained to the next;
     * the other spans join once landed. The recorded flow is split evenly
     * over the spans hung at that tick.
     */
    public static List<FeFlow.Stream> spanStreams(Hang ship, FePonderGrid.Recording rec) {
        List<FeFlow.Stream> out = new ArrayList<>();
        BlockPos[] spans = FeStage.SPANS_A;
        // Splits flow[1] evenly over the spans hung at that tick, after clamping negative flow to
        // 0. For example, a flow of 120 with three spans hung gives 40 each, and 0 spans hung
        // gives 0.
        FeFlow.Rate shareOf = at -> {
            int n = FePonderChapters.Spans.spansAt(at);
            return n == 0 ? 0 : (double) Math.max(0, rec.flow[1][rec.at(at)]) / n;
        };

        WireTension[] re = FePonderChapters.Spans.REHUNG;
        // Runs REHUNG.length + 1 times. k=0 is the first span at standard tension, and each later
        // k is one re-hang. With two re-hangs the windows are [0,910), [910,935) and [935, end),
        // so they tile the timeline with no gap or overlap. The last tension stays up for good.
        for (int k = 0; k <= re.length; k++) {
            int lo = k == 0 ? 0 : 910 + 25 * (k - 1);
            int hi = k == re.length ? Integer.MAX_VALUE : 910 + 25 * k;
            // On top of its time window, each stream also needs span 0 to be hung at that tick.
            IntPredicate gate = at -> at >= lo && at < hi && hung(0, at);
            FeFlow.Stream fat = FeFlow.Stream.wire(
                    ship.between(spans[0], FeStage.SPANS_B,
                            k == 0 ? WireTension.STANDARD : re[k - 1]),
                    at -> gate.test(at) ? shareOf.at(at) : 0,
                    WireTier.COPPER, gate);
            // Before this add, out.size() is the stream's own index, so size + 1 chains it to the
            // stream the next pass adds. The last tension has nothing after it and stays
            // unchained.
            out.add(k < re.length ? fat.then(out.size() + 1) : fat);
        }
        // Spans 1 and later hang at standard tension only, and each shows once hung() holds for
        // it.
        for (int i = 1; i < spans.length; i++) {
            final int span = i;
            IntPredicate gate = at -> hung(span, at);
            out.add(FeFlow.Stream.wire(ship.between(spans[i], FeStage.SPANS_B, WireTension.STANDARD),
                    at -> gate.test(at) ? shareOf.at(at) : 0, WireTier.COPPER, gate));
        }
        // The pair carries its own recorded flow, always shown.
        FeFlow.Rate pair = at -> Math.max(0, rec.flow[2][rec.at(at)]);
        // Both legs of the pair draw the same full flow[2] rate, which is not split. Their gate
        // never closes.
        out.add(FeFlow.Stream.wire(ship.between(spans[0], FeStage.SPANS_D, WireTension.STANDARD),
                pair, WireTier.COPPER, at -> true));
        out.add(FeFlow.Stream.wire(
                ship.between(FeStage.SPANS_D, FeStage.SPANS_C, WireTension.STANDARD),
                pair, WireTier.COPPER, at -> true));
        return out;
    }

    private static boolean hung(int span, int at) {
        // A span counts as hung once its landing tick has passed and the number of spans hung at
        // that tick is greater than its index. For example, spansAt == 2 shows spans 0 and 1 but
        // not span 2.
        return at >= FePonderChapters.Spans.landed(span) && FePonderChapters.Spans.spansAt(at) > span;
    }

    public static java.util.Map<String, Vec3> wires() {
        // A fresh map of the wire chapter's caption anchors.
        Map<String, Vec3> m = new HashMap<>();
        m.put("string_caption", top(FeStage.SPANS_A[0], 0.8));
        m.put("power_caption", spansMiddle());
        m.put("grades_caption", top(FeStage.RACK_WEST[0], 0.3));
        m.put("pair_caption", top(FeStage.SPANS_D, 0.7));
        return m;
    }

    // =====================================================================
    // The bank
    // =====================================================================

    public static List<Reveal> bankBuild() {
        // The floor under the bank run is gathered so it can appear as one beat, before the run
        // blocks themselves.
        List<BlockPos> under = new ArrayList<>();
        for (BlockPos p : FeStage.BANK_RUN) under.add(p.below());
        // Order is motor, dynamo, range with its base, floor, run, then the spare with both of its
        // bases in the final beat.
        return List.of(
                reveal(3, FeStage.BANK_MOTOR),
                reveal(3, FeStage.BANK_DYNAMO),
                reveal(3, FeStage.BANK_RANGE_BASE, FeStage.BANK_RANGE),
                new Reveal(under, 4),
                new Reveal(java.util.List.of(FeStage.BANK_RUN), 4),
                reveal(0, FeStage.SPARE_BASE, FeStage.SPARE_LINK_BASE, FeStage.SPARE));
    }

    public static Vec3 bankFace() {
        // Reads BANK_BLOCKS[6], so the bank needs at least seven blocks. bankCharge and bankCover
        // both meet the bank at this face.
        return FePaths.faceCentre(FeStage.BANK_BLOCKS[6], Direction.EAST);
    }

    public static Vec3 bankTop() {
        // A fixed world point, not taken from FeStage.
        return new Vec3(2, 3, 4);
    }

    /** Dynamo to the range, over the first three run blocks. */
    public static FePaths.Path bankFeed() {
        // Uses only run blocks 0 to 2, so the feed turns off toward the range before it reaches
        // the bank.
        return FePaths.floorRun(FePaths.faceCentre(FeStage.BANK_DYNAMO, Direction.WEST),
                java.util.Arrays.copyOfRange(FeStage.BANK_RUN, 0, 3),
                FePaths.faceCentre(FeStage.BANK_RANGE, Direction.NORTH), CableTier.SURFACE);
    }

    /** Dynamo to the bank's face. */
    public static FePaths.Path bankCharge() {
        // Runs the whole BANK_RUN from the dynamo to the bank's east face.
        return FePaths.floorRun(FePaths.faceCentre(FeStage.BANK_DYNAMO, Direction.WEST),
                FeStage.BANK_RUN, bankFace(), CableTier.SURFACE);
    }

    /** Bank to the range. */
    public static FePaths.Path bankCover() {
        // Goes back along run blocks 3 and then 2, so this path heads from the bank toward the
        // range.
        return FePaths.floorRun(bankFace(),
                new BlockPos[]{FeStage.BANK_RUN[3], FeStage.BANK_RUN[2]},
                FePaths.faceCentre(FeStage.BANK_RANGE, Direction.NORTH), CableTier.SURFACE);
    }

    public static FePaths.Path spareCover() {
        // Runs from the spare's south face, through its link block, onto run blocks 1 and 2, and
        // on to the range.
        return FePaths.floorRun(FePaths.faceCentre(FeStage.SPARE, Direction.SOUTH),
                new BlockPos[]{FeStage.SPARE_LINK, FeStage.BANK_RUN[1], FeStage.BANK_RUN[2]},
                FePaths.faceCentre(FeStage.BANK_RANGE, Direction.NORTH), CableTier.SURFACE);
    }

    public static List<FeFlow.Stream> bankStreams(FePonderChapters.Bank.Run run) {
        var rec = run.rec();
        FePonderChapters.Warp warp = run.warp();
        // Maps a scene tick through the warp and then to a recording index. Every rate below reads
        // the recording through this mapping.
        IntUnaryOperator at = t -> rec.at(warp.tick(t));
        // Every stream reads flow[0] to flow[3] at the same mapped index.
        return List.of(
                // In from the dynamo, up to what the range takes.
                new FeFlow.Stream(bankFeed(), t ->
                        Math.min(Math.max(0, rec.flow[1][at.applyAsInt(t)]),
                                 Math.max(0, -rec.flow[0][at.applyAsInt(t)]))),
                // In to the bank: the bank absorbing surplus.
                new FeFlow.Stream(bankCharge(),
                        t -> Math.max(0, rec.flow[2][at.applyAsInt(t)])),
                // Out to the range: the bank covering a shortfall.
                new FeFlow.Stream(bankCover(),
                        t -> Math.max(0, -rec.flow[2][at.applyAsInt(t)])),
                // The spare discharging into the range, only while it stands.
                new FeFlow.Stream(spareCover(),
                        t -> Math.max(0, -rec.flow[3][at.applyAsInt(t)]), 1.0 / 13, t -> t >= 560 && t < 720, -1));
    }

    public static List<FeDash.Row> bankRows(FePonderChapters.Bank.Run recorded, FePonderChapters.Bank.Stock stock) {
        var rec = recorded.rec();
        FePonderChapters.Warp warp = recorded.warp();
        IntUnaryOperator at = t -> rec.at(warp.tick(t));
        // The bank row appears at tick 60 and the spare row only from 550 to just before 720.
        return List.of(
                // While the bank is still being built the row reports its
                // capacity; after that, its fill and flow.
                new FeDash.Row(t -> rec.fill(2, at.applyAsInt(t)), t -> {
                    // Before tick 170 the label shows the bank's capacity at the size built so
                    // far, while the bar already tracks the recorded fill.
                    if (t < 170) return builtWords(FePonderChapters.Bank.builtAt(t), stock);
                    int c = at.applyAsInt(t);
                    // From tick 170 on, the label shows the recorded fill and signed flow at the
                    // mapped index.
                    return FeDash.rowWords("bank", rec.fill(2, c), rec.flow[2][c]);
                }, t -> t >= 60),
                new FeDash.Row(t -> rec.fill(3, at.applyAsInt(t)),
                        t -> {
                            int c = at.applyAsInt(t);
                            return FeDash.rowWords("spare", rec.fill(3, c), rec.flow[3][c]);
                        },
                        t -> t >= 550 && t < 720));
    }

    /**
     * The capacity of a bank of {@code size} blocks, and for more than one
     * block, what the same count of separate blocks would hold.
     */
    public static String builtWords(int size, FePonderChapters.Bank.Stock stock) {
        // Any size of 1 or less, including 0 or a negative size, gets the single-block line.
        if (size <= 1) return String.format(Locale.ROOT, "1 block holds %,d FE", stock.capacity(1));
        // Compares the merged bank with the same number of single blocks. For example, capacity(1)
        // = 1000 and capacity(3) = 5000 give "3 blocks hold 5,000 FE, not 3,000". Locale.ROOT
        // keeps the comma as the grouping mark.
        return String.format(Locale.ROOT, "%d blocks hold %,d FE, not %,d",
                size, stock.capacity(size), size * stock.capacity(1));
    }

    public static java.util.Map<String, Vec3> bank() {
        // A fresh empty map on every call.
        return new HashMap<>();
    }

    // =====================================================================
    // The yard
    // =====================================================================

    public static List<Reveal> yardBuild() {
        // Both arrays are indexed [board][leg], so two boards with two machines each are required.
        BlockPos[][] mach = FeStage.BOARD_MACHINES;
        BlockPos[][] ends = FeStage.BOARD_ENDS;
        // Build order is the controller, each bank with its end, then each board with its feed
        // followed by its two machines and their ends.
        return List.of(
                reveal(4, FeStage.YC),
                reveal(3, FeStage.YARD_BANKS[0], FeStage.YARD_BANK_ENDS[0]),
                reveal(3, FeStage.YARD_BANKS[1], FeStage.YARD_BANK_ENDS[1]),
                reveal(3, FeStage.BOARDS[0], FeStage.BOARD_FEEDS[0]),
                reveal(3, mach[0][0], ends[0][0], mach[0][1], ends[0][1]),
                reveal(3, FeStage.BOARDS[1], FeStage.BOARD_FEEDS[1]),
                reveal(0, mach[1][0], ends[1][0], mach[1][1], ends[1][1]));
    }

    /** The feed from the controller's terminal {@code 3 + board} to that board. */
    public static FePaths.Path boardFeed(PortHang ride, int board) {
        // Board 0 uses terminal 3 and board 1 uses terminal 4.
        return ride.between(FeStage.terminal(FeStage.YC, 3 + board), FeStage.BOARD_FEEDS[board]);
    }

    public static List<FeFlow.Stream> yardStreams(
            PortHang ride, LegHang legHang, FePonderChapters.Deal.Run run) {
        var rec = run.rec();
        FePonderChapters.Warp warp = run.warp();
        IntUnaryOperator at = t -> rec.at(warp.tick(t));
        // Stream order is the two bank lines, the two board feeds, then the four legs, grouped by
        // board.
        java.util.List<FeFlow.Stream> out = new ArrayList<>();
        // Bank lines run from the bank to the controller, drawn only while
        // the bank is discharging.
        for (int b = 0; b < 2; b++) {
            int bank = b;
            // The path goes from controller terminal 1 + b out to the bank's end and is then
            // reversed, so flow is drawn from the bank toward the controller. Only the negative
            // part of bankFlow draws, and the gate is always open, so the line shows only while
            // its rate is above zero.
            out.add(FeFlow.Stream.wire(reversed(ride.between(
                    FeStage.terminal(FeStage.YC, 1 + b), FeStage.YARD_BANK_ENDS[b])),
                    t -> Math.max(0, -rec.bankFlow[bank][at.applyAsInt(t)]),
                    WireTier.COPPER, t -> true));
        }
        for (int bd = 0; bd < 2; bd++) {
            int board = bd;
            // The board's intake is drawn as recorded, with no clamping.
            out.add(FeFlow.Stream.wire(boardFeed(ride, board),
                    t -> rec.intake[board][at.applyAsInt(t)],
                    WireTier.COPPER, t -> true));
        }
        for (int b = 0; b < 2; b++) {
            for (int leg = 0; leg < 2; leg++) {
                final int board = b, end = leg;
                // Each board leg draws rec.fed[board][leg] along the path LegHang gives.
                out.add(FeFlow.Stream.wire(legHang.between(
                        FeStage.BOARDS[b], leg, FeStage.BOARD_ENDS[b][leg]),
                        t -> rec.fed[board][end][at.applyAsInt(t)], WireTier.COPPER, t -> true));
            }
        }
        return out;
    }

    /** m:ss of a tick count, for the dash's forecast line. */
    public static String clock(int ticks) {
        // Negative tick counts clamp to 0, and at 20 ticks per second the remainder is dropped.
        // For example, 1530 ticks is 76 s, shown as "1:16", and minutes are never wrapped into
        // hours.
        int s = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    public static List<FeDash.Row> yardRows(FePonderChapters.Deal.Run run) {
        var rec = run.rec();
        FePonderChapters.Warp warp = run.warp();
        IntUnaryOperator at = t -> rec.at(warp.tick(t));
        FeReserveBand.Band band = rec.setup.band();
        // The reserve row comes first, then one row per board.
        java.util.List<FeDash.Row> out = new ArrayList<>();
        // The three band percentages go to the row in the order floor, ceiling, healthy.
        out.add(new FeDash.Row(t -> rec.fill(at.applyAsInt(t)),
                t -> reserveWords(rec, at.applyAsInt(t)),
                t -> true,
                new int[]{band.floorPct(), band.ceilingPct(), band.healthyPct()}));
        // Fullness is what the board got against what it asked.
        for (int b = 0; b < 2; b++) {
            int board = b;
            out.add(new FeDash.Row(t -> {
                        int c = at.applyAsInt(t);
                        // Gives the fraction of its request the board was granted. For example,
                        // granted 30 of an asked 40 gives 0.75, and an ask of 0 or less gives 0.
                        return rec.asked(board, c) <= 0 ? 0 : (double) rec.granted(board, c) / rec.asked(board, c);
                    },
                    t -> String.format(Locale.ROOT, "board %d gets %,d of %,d FE/t",
                            board + 1, rec.granted(board, at.applyAsInt(t)), rec.asked(board, at.applyAsInt(t))),
                    t -> true));
        }
        return out;
    }

    /** The reserve line the dash shows, with the recorded time until short. */
    public static String reserveWords(FePonderDeal.Recording rec, int at) {
        // Reads socPct, stance and shortIn at the same recording index, so all three arrays must
        // cover it.
        String shown = String.format(Locale.ROOT, "reserve %d%%, %s",
                rec.socPct[at], rec.stance[at].label());
        int will = rec.shortIn[at];
        // Negative means no shortfall is forecast.
        if (will < 0) return shown;
        // Zero means a shortfall right now. A positive count goes through clock, so 600 ticks
        // reads "short in 0:30".
        if (will == 0) return shown + ", short now";
        return shown + ", short in " + clock(will);
    }

    /** Above each board. */
    public static Vec3 boardTag(int board) {
        // 1.3 above the board's base. The split caption also keeps clear of board 1's tag.
        return top(FeStage.BOARDS[board], 1.3);
    }

    public static java.util.Map<String, Vec3> yard() {
        // A fresh empty map on every call.
        return new HashMap<>();
    }

    // =====================================================================
    // The controller
    // =====================================================================

    /**
     * The controller's build: the controller, its motor, then each device
     * with its wire end.
     */
    public static List<Reveal> controllerBuild() {
        // Both arrays need six entries, one per controller port, and dev[i] pairs with ends[i].
        BlockPos[] ends = FeStage.BC_ENDS;
        BlockPos[] dev = FeStage.BC_DEVICES;
        return List.of(
                reveal(4, FeStage.BC),
                reveal(3, FeStage.BC_MOTOR),
                reveal(3, dev[0], ends[0]),
                reveal(3, dev[1], ends[1]),
                reveal(4, dev[2], ends[2]),
                reveal(3, dev[3], ends[3]),
                reveal(3, dev[4], ends[4]),
                reveal(0, dev[5], ends[5]));
    }

    public static Vec3 inputsTag() {
        // Terminal 1 raised 0.3. terminal(int) already returns a point.
        return FeStage.terminal(1).add(0, 0.3, 0);
    }

    public static Vec3 outputsTag() {
        // Terminal 4 raised 0.3, the same way as inputsTag.
        return FeStage.terminal(4).add(0, 0.3, 0);
    }

    public static Vec3 floorTag() {
        // Over device 5. The floor caption also keeps clear of this device.
        return top(FeStage.BC_DEVICES[5], 1.0);
    }

    public static Vec3 criticalTag() {
        // Over device 4. The critical caption also keeps clear of this device.
        return top(FeStage.BC_DEVICES[4], 1.0);
    }

    /** The same path walked the other way. */
    public static FePaths.Path reversed(FePaths.Path p) {
        // The points go into a new list before reversing, so the path passed in keeps its order.
        var pts = new java.util.ArrayList<>(p.points());
        Collections.reverse(pts);
        return new FePaths.Path(pts);
    }

    /**
     * The controller's streams. Each bank's wire carries two streams, one per
     * direction, each drawing the magnitude of its own sign.
     */
    public static List<FeFlow.Stream> controllerStreams(
            PortHang ride, FePonderChapters.Controller.Run run) {
        var rec = run.rec();
        FePonderChapters.Warp warp = run.warp();
        IntUnaryOperator at = t -> rec.at(warp.tick(t));
        java.util.List<FeFlow.Stream> out = new ArrayList<>();
        FePaths.Path[] paths = new FePaths.Path[6];
        // Path p always runs from controller terminal p out to end p. Port 0 is generation, ports
        // 1 and 2 are the banks, and ports 3 to 5 are the three devices.
        for (int p = 0; p < 6; p++) paths[p] = ride.between(FeStage.terminal(p), FeStage.BC_ENDS[p]);
        // Each stream shows from the tick its wire is laid.
        IntFunction<IntPredicate> wired =
                port -> t -> t >= FePonderChapters.Controller.wired(port);
        // Generation, flowing in to the controller.
        out.add(FeFlow.Stream.wire(reversed(paths[0]),
                t -> rec.generation[at.applyAsInt(t)], WireTier.COPPER, wired.apply(0)));
        for (int b = 0; b < 2; b++) {
            int bank = b;
            // Positive bankFlow is drawn outward along the path and negative bankFlow along the
            // reversed path. Only one of the pair draws at a time, and both share the port's gate.
            out.add(FeFlow.Stream.wire(paths[1 + b],
                    t -> Math.max(0, rec.bankFlow[bank][at.applyAsInt(t)]),
                    WireTier.COPPER, wired.apply(1 + b)));
            out.add(FeFlow.Stream.wire(reversed(paths[1 + b]),
                    t -> Math.max(0, -rec.bankFlow[bank][at.applyAsInt(t)]),
                    WireTier.COPPER, wired.apply(1 + b)));
        }
        // Devices 0 to 2 sit on ports 3 to 5 and draw their recorded flow unclamped.
        for (int i = 0; i < 3; i++) {
            final int dev = i;
            out.add(FeFlow.Stream.wire(paths[3 + i],
                    t -> rec.flow[dev][at.applyAsInt(t)], WireTier.COPPER,
                    wired.apply(3 + i)));
        }
        return out;
    }

    public static List<FeDash.Row> controllerRows(FePonderChapters.Controller.Run run) {
        var rec = run.rec();
        FePonderChapters.Warp warp = run.warp();
        IntUnaryOperator at = t -> rec.at(warp.tick(t));
        FeReserveBand.Band band = rec.setup.band();
        // The range's full draw, used both as the bar's denominator and in the output label.
        int held = FePonderController.Load.RANGE.draw();
        return List.of(
                new FeDash.Row(t -> rec.fill(at.applyAsInt(t)),
                        t -> String.format(Locale.ROOT, "reserve %d%%, %s",
                                rec.socPct[at.applyAsInt(t)], rec.stance[at.applyAsInt(t)].label()),
                        t -> t >= FePonderChapters.Controller.wired(2),
                        new int[]{band.floorPct(), band.ceilingPct(), band.healthyPct()}),
                // The first output's grant against the range's full draw.
                new FeDash.Row(t -> (double) rec.flow[0][at.applyAsInt(t)] / held,
                        t -> outputWords(rec, at.applyAsInt(t)),
                        t -> t >= FePonderChapters.Controller.wired(3)));
    }

    public static String outputWords(FePonderController.Recording rec, int at) {
        // The reason and flow are both read for output index 0 at the same recording index.
        BatteryControllerPlan.Reason why = rec.why[0][at];
        String got = String.format(Locale.ROOT, "output 1: %,d of %,d FE/t",
                rec.flow[0][at], FePonderController.Load.RANGE.draw());
        // A served output shows only the numbers. Any other reason has its label appended.
        if (why == BatteryControllerPlan.Reason.SERVED) return got;
        return got + ", " + why.label();
    }

    public static java.util.Map<String, Vec3> controller() {
        // A fresh empty map on every call.
        return new HashMap<>();
    }

    /**
     * Per caption id of the given module, the positions its caption must keep
     * clear of. Unknown modules get an empty map.
     */
    public static java.util.Map<String, List<Vec3>> keepClear(String module) {
        // Builds a fresh map on each call. Because it is a Java switch on a String, a null module
        // throws NullPointerException.
        java.util.Map<String, List<Vec3>> m = new HashMap<>();
        switch (module) {
            case "fe_cables" -> {
                // One point just above each bench run block. Several captions start from this
                // list.
                List<Vec3> labTags = new ArrayList<>();
                for (BlockPos o : FeStage.BENCH_RUN) labTags.add(top(o, 0.2));
                // lay, flow and rip each get a copy before extra points are added, so labTags
                // itself stays with the run points alone. dye_caption holds labTags directly.
                m.put("lay_caption", new ArrayList<>(labTags));
                m.get("lay_caption").addAll(
                        List.of(benchAnchor(), benchMachine(), top(FeStage.BENCH_FAN, 1.0)));
                m.put("flow_caption", new ArrayList<>(labTags));
                m.get("flow_caption").addAll(List.of(top(FeStage.BENCH_FAN, 1.0)));
                // Avoids both gauge ends and the midpoint between them.
                m.put("gauge_caption", List.of(FeStage.GAUGE_FROM, FeStage.GAUGE_TO,
                        FeStage.GAUGE_FROM.lerp(FeStage.GAUGE_TO, 0.5)));
                List<Vec3> ladderTags = new ArrayList<>();
                for (int i = 0; i < FeStage.LADDER_Z.length; i++) {
                    ladderTags.add(ladderTag(i));
                    // Two points per rung: its tag at x=7 and a second point at x=2.5 on the same
                    // z.
                    ladderTags.add(new Vec3(2.5, 1.1, FeStage.LADDER_Z[i] + 0.5));
                }
                m.put("ladder_caption", ladderTags);
                m.put("lamp_caption", List.of(top(FeStage.BENCH_LAMP, 0.9),
                        top(FeStage.BENCH_RUN[2], 0.2)));
                m.put("goggles_caption", List.of(benchGoggles(), top(FeStage.BENCH_RUN[1], 0.2)));
                m.put("dye_caption", labTags);
                m.put("rip_caption", new ArrayList<>(labTags));
                m.get("rip_caption").addAll(List.of(top(FeStage.BENCH_FAN, 1.0)));
            }
            case "fe_pdu" -> {
                // Avoids the PDU's top, its east face and the last duct block, where the trunk
                // comes in.
                m.put("place_caption", List.of(top(FeStage.PDU, 1.0),
                        FePaths.faceCentre(FeStage.PDU, Direction.EAST),
                        top(FeStage.DUCT[FeStage.DUCT.length - 1], 0.3)));
                List<Vec3> span = new ArrayList<>();
                span.add(top(FeStage.PDU, 1.2));
                // Avoids the PDU's top and a point over every LEG_END.
                for (var e : FeStage.LEG_END) span.add(top(e, 0.8));
                m.put("legs_caption", span);
                List<Vec3> chips = new ArrayList<>();
                // One chip point per MACHINE entry. power_caption and triage_caption hold this
                // same list, so it must not be changed in place.
                for (int i = 0; i < FeStage.MACHINE.length; i++) chips.add(FeStage.chipPoint(i));
                // tiers_caption gets a copy, so adding the PDU's north face does not spread to the
                // shared chips list.
                m.put("tiers_caption", new ArrayList<>(chips));
                m.get("tiers_caption").add(FePaths.faceCentre(FeStage.PDU, Direction.NORTH));
                m.put("power_caption", chips);
                m.put("triage_caption", chips);
                m.put("payoff_caption", List.of(FeStage.chipPoint(0),
                        top(FeStage.FAN, 0.9), FeStage.chipPoint(2)));
                m.put("screen_caption", List.of(
                        FePaths.faceCentre(FeStage.PDU, Direction.NORTH), top(FeStage.PDU, 1.0)));
            }
            case "fe_wires" -> {
                // Each wire caption avoids the posts and blocks it talks about, most of them 0.5
                // above their base.
                m.put("string_caption", List.of(top(FeStage.SPANS_A[0], 0.5),
                        top(FeStage.SPANS_DYNAMO, 0.5), top(FeStage.SPANS_B, 0.5)));
                m.put("power_caption", List.of(spansMiddle(),
                        top(FeStage.SPANS_RANGE, 1.0), top(FeStage.SPANS_B, 0.5)));
                m.put("goggles_caption", List.of(top(FeStage.SPANS_B, 0.5), spansMiddle()));
                m.put("second_caption", List.of(top(FeStage.SPANS_A[1], 0.5), top(FeStage.SPANS_B, 0.5)));
                m.put("third_caption", List.of(top(FeStage.SPANS_A[2], 0.5), top(FeStage.SPANS_B, 0.5)));
                List<Vec3> revels = new ArrayList<>();
                // Avoids every rack post on both sides, at the height the rack labels use.
                for (int i = 0; i < FeStage.RACK_EAST.length; i++) {
                    revels.add(top(FeStage.RACK_EAST[i], 0.3));
                    revels.add(top(FeStage.RACK_WEST[i], 0.3));
                }
                m.put("grades_caption", revels);
                m.put("pair_caption", List.of(top(FeStage.SPANS_C, 0.5),
                        top(FeStage.SPANS_D, 0.5), top(FeStage.SPANS_LAMP, 0.6)));
                m.put("tension_caption", List.of(spansMiddle(), top(FeStage.SPANS_B, 0.5)));
                m.put("strip_caption", List.of(top(FeStage.SPANS_B, 0.5), top(FeStage.SPANS_RANGE, 1.0)));
            }
            case "fe_capacitor_bank" -> {
                // Points shared by several bank captions: the feed's run block, the range, and the
                // spare.
                Vec3 feed = top(FeStage.BANK_RUN[1], 0.2);
                Vec3 load = top(FeStage.BANK_RANGE, 1.0);
                Vec3 spareTag = top(FeStage.SPARE, 1.0);
                m.put("place_caption", List.of(bankTop(), bankFace()));
                m.put("power_caption", List.of(feed, load, bankTop()));
                m.put("stop_caption", List.of(top(FeStage.BANK_DYNAMO, 1.0), bankTop(), load));
                m.put("never_caption", List.of(spareTag, top(FeStage.SPARE_LINK, 0.2), bankTop(), load));
                m.put("break_caption", List.of(spareTag, load));
                m.put("merge_caption", List.of(bankTop(), bankFace(), feed));
            }
            case "fe_battery_controller" -> {
                // node is the spot over the controller, which most of these captions avoid. device3
                // is the spot over device 3.
                Vec3 node = top(FeStage.BC, 1.2);
                Vec3 device3 = top(FeStage.BC_DEVICES[3], 1.0);
                m.put("terminals_caption", List.of(node, inputsTag(), outputsTag()));
                List<Vec3> live = new ArrayList<>();
                // One point over each wire end, so the wires caption avoids all six ports.
                for (BlockPos e : FeStage.BC_ENDS) live.add(top(e, 0.6));
                m.put("wires_caption", live);
                m.put("power_caption", List.of(top(FeStage.BC_DYNAMO, 1.0), node));
                m.put("floor_caption", List.of(top(FeStage.BC_DEVICES[5], 0.9), node));
                m.put("stop_caption", List.of(node, device3));
                m.put("droop_caption", List.of(device3, node));
                m.put("critical_caption", List.of(top(FeStage.BC_DEVICES[4], 0.9), device3));
                m.put("refill_caption", List.of(device3, node, top(FeStage.BC_DYNAMO, 1.0)));
                m.put("screen_caption", List.of(node, FePaths.faceCentre(FeStage.BC, Direction.NORTH)));
            }
            case "fe_board_and_reserve" -> {
                // Every board and reserve caption avoids the point over the yard controller.
                Vec3 plant = top(FeStage.YC, 1.2);
                m.put("ask_caption", List.of(top(FeStage.BOARDS[0], 1.0),
                        top(FeStage.BOARDS[1], 1.0), plant));
                m.put("answer_caption", List.of(top(FeStage.BOARDS[0], 1.0),
                        top(FeStage.BOARDS[1], 1.0), plant));
                m.put("forecast_caption", List.of(plant));
                // Avoids board 1's second machine, board 0's first machine and board 1's tag.
                m.put("split_caption", List.of(top(FeStage.BOARD_MACHINES[1][1], 1.0),
                        top(FeStage.BOARD_MACHINES[0][0], 1.0), boardTag(1)));
                m.put("floor_caption", List.of(top(FeStage.BOARD_MACHINES[0][0], 1.0), plant));
                m.put("feed_caption", List.of(top(FeStage.BOARD_FEEDS[0], 0.7),
                        top(FeStage.BOARDS[0], 1.0), top(FeStage.BOARD_FEEDS[1], 0.7), plant));
            }
            case "fe_pdu_auto" -> {
                List<Vec3> blocks = new ArrayList<>();
                // strip, mark, skip, deeper and restored all hold this same list. ride and locks
                // each get a copy before adding their own points.
                for (int i = 0; i < FeStage.MACHINE.length; i++) blocks.add(FeStage.chipPoint(i));
                m.put("strip_caption", blocks);
                m.put("ride_caption", new ArrayList<>(blocks));
                m.get("ride_caption").addAll(List.of(top(FeStage.LEVER, 0.5), top(FeStage.PDU, 1.0)));
                m.put("mark_caption", blocks);
                m.put("skip_caption", blocks);
                m.put("deeper_caption", blocks);
                m.put("restored_caption", blocks);
                m.put("locks_caption", new ArrayList<>(blocks));
                m.get("locks_caption").add(FePaths.faceCentre(FeStage.PDU, Direction.NORTH));
            }
            // Unknown modules fall through with the empty map.
            default -> { }
        }
        return m;
    }
}
