/*
 * Surveys a path against the world one sample at a time. For each sample it finds the ground
 * below, and marks spots that are unloaded, have no floor, hold fluid, or have a blocked corridor.
 * It then paints the shape findings from SegmentCheck onto the samples and turns runs of equal
 * sample verdicts into extra findings. One mutable cursor is passed from check into groundAt and
 * corridor, so every call moves it and no caller may rely on its position afterwards.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.Corner;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.SegmentCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ground survey of a pathway — one surveyed height per sample along its
 * path, and the traffic lights over them.
 */
public final class PathwayChecks {

    /** how far below a sample to search for ground */
    public static final int DROP = 5;

    /** step across the corridor between checked columns */
    private static final double CORRIDOR_SPAN = 1;

    /** how many blocks above the deck the corridor check reaches */
    private static final int CORRIDOR_HEIGHT = 3;

    /**
     * ground and levels have one entry per sample, so their length is sampleCount. findings holds
     * the shape check's findings plus one entry per listed run.
     */
    public record Result(double[] ground, SegmentCheck.Level[] levels,
                         List<SegmentCheck.Finding> findings) {}

    private PathwayChecks() {}

    /**
     * Survey every sample of {@code spline} against {@code level} and judge the
     * lot as a single path.
     *
     * @param reach samples farther than this from ({@code centreX}, {@code centreZ})
     *              are not surveyed; an infinite reach surveys everything
     */
    public static Result check(net.minecraft.world.level.Level level, Pathway pathway,
                               PathSpline spline, double width, double corridorHalfWidth,
                               double centreX, double centreZ, double reach) {
        int n = spline.sampleCount();
        double[] ground = new double[n];
        SegmentCheck.Level[] levels = new SegmentCheck.Level[n];
        // This holds the reason text for each sample, and stays null where nothing was flagged;
        // the run pass at the end groups samples on it.
        String[] cited = new String[n];
        Arrays.fill(levels, SegmentCheck.Level.FINE);

        // One position is reused for every world lookup in the loop and in the helpers, so no
        // position is allocated per probe.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            double x = spline.sampleX(i);
            double z = spline.sampleZ(i);

            // a sample beyond the reach is not surveyed
            if (Double.isFinite(reach)
                    && (x - centreX) * (x - centreX)
                            + (z - centreZ) * (z - centreZ) > reach * reach) {
                // The NaN ground is passed on to the shape check. Since no reason is cited, the
                // run pass never lists this sample.
                ground[i] = Double.NaN;
                levels[i] = SegmentCheck.Level.UNKNOWN;
                continue;
            }

            double g = groundAt(level, x, spline.sampleY(i), z, cursor);
            ground[i] = g;
            // groundAt gives NaN both for an unloaded column and for no floor within reach, so
            // loaded status is checked again here to tell the two apart.
            if (Double.isNaN(g)) {
                // an unloaded spot is unknown — only a missing floor is red
                if (!level.isLoaded(cursor.set(x, spline.sampleY(i), z))) {
                    levels[i] = SegmentCheck.Level.UNKNOWN;
                    cited[i] = "not loaded here";
                } else {
                    levels[i] = SegmentCheck.Level.RED;
                    cited[i] = "a drop: no ground within " + DROP + " blocks";
                }
                continue;
            }

            // what is in the cell the deck occupies
            BlockState deck = level.getBlockState(cursor.set(
                    Math.floor(x), Math.floor(g - 0.01), Math.floor(z)));
            // The deck is probed just below the ground height and the fluid in the cell holding it.
            // With g = 64.0, the deck cell is y 63 and the fluid cell is y 64.
            FluidState fluid = level.getFluidState(cursor.set(
                    Math.floor(x), Math.floor(g), Math.floor(z)));

            // Lava is tested before water. A fluid sample is marked RED and skips the corridor and
            // air-deck checks.
            if (fluid.is(FluidTags.LAVA)) { levels[i] = SegmentCheck.Level.RED; cited[i] = "lava"; }
            else if (fluid.is(FluidTags.WATER)) { levels[i] = SegmentCheck.Level.RED; cited[i] = "water"; }
            else if (i % 2 == 0) { // the corridor is checked on every second sample
                String blocked = corridor(level, spline, i, g, corridorHalfWidth, cursor);
                if (blocked != null) {
                    levels[i] = SegmentCheck.Level.RED;
                    cited[i] = blocked;
                }
                // An air deck cell is combined with AMBER through worst, and this happens only on
                // the even samples checked here.
                if (deck.isAir()) levels[i] = levels[i].worst(SegmentCheck.Level.AMBER);
            }
        }

        // the sharp nodes ride with the samples, then everything is judged as one path
        List<Double> sharps = new ArrayList<>();
        // The loop stops at the shorter of the node list and the spline's node count, so a
        // mismatch cannot index past either one.
        for (int i = 0; i < pathway.nodes().size() && i < spline.nodeCount(); i++) {
            Corner c = pathway.nodes().get(i).corner();
            if (c == Corner.SHARP) sharps.add(spline.nodeS(i));
        }
        double[] sharpS = new double[sharps.size()];
        for (int i = 0; i < sharpS.length; i++) sharpS[i] = sharps.get(i);

        // The shape check gets the ground heights, NaN entries included, and the arc positions of
        // the sharp nodes.
        List<SegmentCheck.Finding> found = new ArrayList<>(SegmentCheck.shape(spline, width, ground, sharpS));

        // colour the samples the shape check judged, so the rail draws with the text
        for (SegmentCheck.Finding f : found) {
            // Finding bounds are arc distances. Dividing by step gives sample indices, and floor
            // and ceil widen them to whole samples. For example, from 2.5 to 4.1 with step 1
            // covers samples 2 to 5, clamped to 0 to n-1.
            int from = (int) Math.floor(f.from() / spline.step());
            int to = (int) Math.ceil(f.to() / spline.step());
            for (int i = Math.max(0, from); i <= Math.min(n - 1, to); i++) {
                // A finding overrides a sample only when its level has a higher ordinal, so this
                // relies on the declaration order of SegmentCheck.Level.
                if (f.level().ordinal() > levels[i].ordinal()) {
                    levels[i] = f.level();
                    cited[i] = f.why();
                }
            }
        }

        // the ground's own stretches join the findings, so one run lists once
        // rather than sample by sample
        int run = -1;
        // run is the index where the current run began. The loop goes to n inclusive so that the
        // last run is flushed when i equals n.
        for (int i = 0; i <= n; i++) {
            boolean same = i < n && run >= 0
                    && levels[i] == levels[run] && eq(cited[i], cited[run]);
            if (same) continue;
            String why = run >= 0 ? cited[run] : null;
            // A run is listed only if it has a reason, is not FINE, and no finding already carries
            // the same text. Findings painted from the shape check are therefore not repeated, and
            // a later run with the same reason is also skipped because the first one was already
            // added to found.
            if (run >= 0 && why != null && levels[run] != SegmentCheck.Level.FINE
                    && found.stream().noneMatch(f -> eq(f.why(), why))) {
                // The run spans from its first sample to sample i, or to the last sample when i
                // equals n.
                found.add(new SegmentCheck.Finding(levels[run], spline.sampleS(run),
                        spline.sampleS(Math.min(i, n - 1)), cited[run]));
            }
            run = i < n ? i : -1;
        }

        return new Result(ground, levels, found);
    }

    /**
     * The ground under a point, in world space: the top of the first solid
     * block below it, or {@link Double#NaN} where there is nothing within
     * {@link #DROP} or the spot is not loaded. A fluid counts as ground.
     */
    public static double groundAt(net.minecraft.world.level.Level level, double x, double y, double z,
                                  BlockPos.MutableBlockPos cursor) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // For example, y = 64.3 gives top 66.
        int top = (int) Math.floor(y) + 2; // headroom above the rail

        cursor.set(bx, top, bz);
        // Only the top cell of the column is tested for being loaded.
        if (!level.isLoaded(cursor)) return Double.NaN;

        // The scan covers DROP + 3 cells from top downward, so top 66 scans y 66 down to 59.
        for (int by = top; by >= top - 2 - DROP; by--) {
            cursor.set(bx, by, bz);
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) continue;

            VoxelShape shape = state.getCollisionShape(level, cursor);
            // The result is the top of the collision shape. A half-height shape in cell 63 gives
            // 63.5.
            if (!shape.isEmpty()) return by + shape.max(Direction.Axis.Y);

            // a fluid has no collision shape but still counts as ground
            FluidState fluid = state.getFluidState();
            // A fluid cell returns a fixed height of 0.9 above its base.
            if (!fluid.isEmpty()) return by + 0.9;
        }
        return Double.NaN;
    }

    /**
     * The first solid block in the corridor across the path, up to
     * {@link #CORRIDOR_HEIGHT} above the deck, named with its position; null
     * when the corridor is clear.
     */
    private static String corridor(net.minecraft.world.level.Level level, PathSpline spline, int i,
                                   double ground, double halfWidth, BlockPos.MutableBlockPos cursor) {
        double tx = spline.tangentX(i), tz = spline.tangentZ(i);
        // The normal is the tangent turned a quarter turn in the horizontal plane, so the offsets
        // step across the path.
        double nx = -tz, nz = tx;
        double cx = spline.sampleX(i), cz = spline.sampleZ(i);
        // The small offset keeps a ground height that is exactly a block top in the block below it,
        // the deck cell that check probes. Ground 64.0 gives deck 63, so the cells checked are y 64
        // to 66.
        int deck = (int) Math.floor(ground - 0.01);

        // The offsets run from -halfWidth+0.5 to halfWidth-0.5 in unit steps, with a tolerance for
        // rounding. halfWidth 2 gives -1.5, -0.5, 0.5 and 1.5, halfWidth 0.5 checks only the
        // centre, and anything below 0.5 checks nothing.
        for (double s = -halfWidth + 0.5; s <= halfWidth - 0.5 + 1.0e-6; s += CORRIDOR_SPAN) {
            int bx = (int) Math.floor(cx + nx * s);
            int bz = (int) Math.floor(cz + nz * s);
            for (int k = 1; k <= CORRIDOR_HEIGHT; k++) {
                cursor.set(bx, deck + k, bz);
                BlockState state = level.getBlockState(cursor);
                // A block with an empty collision shape does not block the corridor.
                if (!state.isAir() && !state.getCollisionShape(level, cursor).isEmpty()) {
                    // The text becomes the sample's cited reason. Because it includes coordinates,
                    // each blocking position forms its own run.
                    return state.getBlock().getName().getString().toLowerCase(java.util.Locale.ROOT)
                            + " at " + bx + " " + (deck + k) + " " + bz;
                }
            }
        }
        return null;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
