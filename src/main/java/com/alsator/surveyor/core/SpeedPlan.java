/*
 * Computes a per-sample target speed along a PathSpline and answers lookups by arc length. build
 * starts every sample at the clamped cruise speed, then lowers it for authored segment limits,
 * bends, grades, terrain and stop or end approaches, each through lower so that only a smaller
 * speed wins. passes then spreads every limit backwards by braking distance and forwards by
 * acceleration distance. Alongside each speed the plan records a Cause and the index of the sample
 * whose limit set it, and the sweeps carry both along. The spline is kept for its step and wrap,
 * so every lookup assumes the same sampling.
 */
package com.alsator.surveyor.core;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * The speed a vehicle should hold at each point of the ground path. Every limit lowers a per-sample
 * target, and braking and acceleration sweeps then bind each limit to the stretch leading into and out
 * of it.
 *
 * <p>The plan is indexed exactly as {@link PathSpline#sampleS} is, so a carriage looks up the limit for
 * its own position by arc length.
 */
public final class SpeedPlan {

    /** Speeds keep a floor so integration always covers ground, in blocks per tick. */
    public static final double CREEP = 1.25;

    /** Distance before a stop, or the end of an open path, that is held to the creep speed. */
    public static final double APPROACH = 3.0;

    /** Distance either side of a sample over which the worst curvature sets its speed. */
    public static final double BEND_WINDOW = 1.5;

    /** Grade above which speed drops to 70% of cruise. */
    public static final double STEEP = 0.25;

    /** Grade above which speed drops to 35% of cruise. */
    public static final double VERY_STEEP = 0.45;

    /** Speed held over a bump. */
    public static final double BUMP_SPEED = 3.0;

    public static final double LEAN_SHARE = 0.6;

    /** A plan with no samples. */
    public static final SpeedPlan EMPTY = new SpeedPlan(PathSpline.EMPTY, new double[0], new byte[0], new int[0]);

    /**
     * at, indexAt and seconds use this spline's step and wrap, so it must be the spline the arrays
     * were sized from.
     */
    private final PathSpline path;
    private final double[] speeds;
    /**
     * Cause ordinals, one byte per sample; a fresh array of zeros reads as CRUISE.
     */
    private final byte[] causes;
    /**
     * For each sample, the index of the sample whose limit produced its speed; a speed lowered by
     * a sweep takes its neighbour's entry.
     */
    private final int[] sources;

    /**
     * What set this sample's speed. Recorded rather than re-derived at report time so the answer cannot
     * contradict the plan.
     */
    public enum Cause {
        CRUISE, LIMIT, BEND, GRADE, STOP, END, SURFACE, BUMP, LEAN;
        /**
         * Cached because values() returns a new array on every call.
         */
        static final Cause[] ALL = values();
    }

    /** Per-sample ground conditions: grip, grade, cross-slope and bump. Used only when every array has one
        value per sample. */
    public record Terrain(double[] grip, double[] grade, double[] cross, double[] bump) {
        /**
         * Any null or wrong-length array makes build ignore the terrain entirely rather than index
         * past it.
         */
        boolean fits(int samples) {
            return grip != null && grip.length == samples && grade != null && grade.length == samples
                && cross != null && cross.length == samples && bump != null && bump.length == samples;
        }
        double gripAt(int i) {
            double g = grip[i];
            // Grip is clamped to 0.05..1, and a non-finite reading counts as full grip, so a
            // missing reading costs no speed.
            return Double.isFinite(g) ? Math.max(0.05, Math.min(1.0, g)) : 1.0;
        }
    }

    private SpeedPlan(PathSpline path, double[] speeds, byte[] causes, int[] sources) {
        this.path = path;
        this.speeds = speeds;
        this.causes = causes;
        this.sources = sources;
    }

    /** The plan for a pathway at its own cruise speed and comfort, with no terrain. */
    public static SpeedPlan of(PathSpline spline, Pathway pathway) {
        return build(spline, pathway, pathway.cruise(), pathway.comfort());
    }

    public static SpeedPlan build(PathSpline spline, Pathway pathway, double cruise, Comfort comfort) {
        return build(spline, pathway, cruise, comfort, null);
    }

    /**
     * Build the plan. Every limit lowers a shared per-sample array, then a backward and forward pass bind
     * limits to the approaches that need them, so leaving a fast straight into a tight bend slows the
     * train early enough rather than braking inside it.
     *
     * <p>Closed paths wrap both sweeps across the seam.
     */
    public static SpeedPlan build(PathSpline spline, Pathway pathway, double cruise, Comfort comfort, @Nullable Terrain terrain) {
        int n = spline.sampleCount();
        // Every empty spline gets the shared EMPTY plan.
        if (n == 0) return EMPTY;
        Terrain t = terrain != null && terrain.fits(n) ? terrain : null;

        // Cruise is held between CREEP and 40, so 60 becomes 40 and 0 becomes 1.25.
        double top = Math.max(CREEP, Math.min(40.0, cruise));
        double[] speeds = new double[n];
        Arrays.fill(speeds, top);
        byte[] causes = new byte[n];
        int[] sources = new int[n];
        // Every sample is its own source until a limit says otherwise.
        for (int i = 0; i < n; i++) sources[i] = i;

        double step = spline.step();
        int nodes = spline.nodeCount();

        // Per-segment authored limits, from the pathway's own nodes.
        for (int i = 0; i < nodes && i < pathway.nodes().size(); i++) {
            double limit = pathway.nodes().get(i).speedLimit();
            if (limit <= 0) continue;
            double from = spline.nodeS(i);
            double to = i + 1 < nodes ? spline.nodeS(i + 1) : (spline.closed() ? spline.length() : spline.length());
            if (i + 1 < nodes || spline.closed())
                limitRange(spline, speeds, causes, sources, from, to, Math.max(CREEP, limit), Cause.LIMIT);
        }

        // Curvature. The speed a lateral acceleration allows on a curve is sqrt(a / k), taken against the
        // worst curvature within BEND_WINDOW blocks either side.
        double[] bend = worstCurvature(spline, (int) Math.ceil(BEND_WINDOW / step));
        for (int i = 0; i < n; i++) {
            double k = bend[i];
            double grip = t == null ? 1.0 : t.gripAt(i);
            if (k > 1e-6) {
                // Lower grip lowers the bend speed, never below the creep speed.
                lower(speeds, causes, sources, i, Math.max(CREEP, Math.sqrt(comfort.lateral * grip / k)),
                    grip < 0.99 ? Cause.SURFACE : Cause.BEND, i);
            }

            // Steep grades hold a share of the cruise speed; the measured grade wins over the curve's own.
            double g = t == null ? Double.NaN : t.grade()[i];
            // Falls back to the spline's own grade when there is no terrain or its reading is not
            // finite.
            if (!Double.isFinite(g)) g = spline.grade(spline.sampleS(i));
            // Example with top 10: a grade of 0.5 holds 3.5 and a grade of 0.3 holds 7.
            if (Math.abs(g) > VERY_STEEP) lower(speeds, causes, sources, i, Math.max(CREEP, top * 0.35), Cause.GRADE, i);
            else if (Math.abs(g) > STEEP) lower(speeds, causes, sources, i, Math.max(CREEP, top * 0.7), Cause.GRADE, i);

            // Bumps and cross-slope, from measured terrain only.
            if (t != null) {
                double bump = t.bump()[i];
                // A bump over 0.3 holds 3, or less if something lower is already set, since lower
                // only ever reduces.
                if (Double.isFinite(bump) && Math.abs(bump) > 0.3)
                    lower(speeds, causes, sources, i, Math.max(CREEP, BUMP_SPEED), Cause.BUMP, i);
                double cross = t.cross()[i];
                // Cross-slope over 0.6 drops to creep, and between 0.3 and 0.6 to 60% of cruise.
                if (Double.isFinite(cross) && Math.abs(cross) > 0.6)
                    lower(speeds, causes, sources, i, CREEP, Cause.LEAN, i);
                else if (Double.isFinite(cross) && Math.abs(cross) > 0.3)
                    lower(speeds, causes, sources, i, Math.max(CREEP, top * LEAN_SHARE), Cause.LEAN, i);
            }
        }

        // Crawl over the last stretch before each stop and, on an open path, before its end.
        for (int i = 0; i < nodes && i < pathway.nodes().size(); i++) {
            if (!pathway.nodes().get(i).isStop()) continue;
            double s = spline.nodeS(i);
            // Covers three blocks before the stop node up to half a step past it, so the stop's
            // own sample is included.
            limitRange(spline, speeds, causes, sources, s - APPROACH, s + step * 0.5, CREEP, Cause.STOP);
        }
        if (!spline.closed())
            limitRange(spline, speeds, causes, sources, spline.length() - APPROACH, spline.length() + 1, CREEP, Cause.END);

        // Spread each limit backwards to where its braking must begin, then forwards to where it may rise.
        passes(spline, speeds, causes, sources, comfort, t);
        return new SpeedPlan(spline, speeds, causes, sources);
    }

    private static void lower(double[] speeds, byte[] causes, int[] sources, int i, double target, Cause cause, int source) {
        // Only a strictly lower target changes anything, so among equal limits the first keeps its
        // cause and source.
        if (target < speeds[i]) {
            speeds[i] = target;
            causes[i] = (byte) cause.ordinal();
            sources[i] = source;
        }
    }

    private static void limitRange(PathSpline spline, double[] speeds, byte[] causes, int[] sources,
                                   double from, double to, double target, Cause cause) {
        int n = speeds.length;
        double step = spline.step();
        // The range is samples from floor(from/step) up to but not including ceil(to/step).
        // Example: with step 0.5, from 1.0 to 2.2 gives samples 2, 3 and 4.
        int begin = (int) Math.floor(from / step);
        int end = (int) Math.ceil(to / step);
        // The range's last sample is named as the source for all of it, which is 4 in that
        // example.
        int source = spline.closed() ? Math.floorMod(end - 1, n) : Math.max(0, Math.min(n - 1, end - 1));
        for (int i = begin; i < end; i++) {
            // A closed path wraps indices, so a range below zero or past the length lands across
            // the seam, while an open path drops them.
            int index = spline.closed() ? Math.floorMod(i, n) : i;
            if (index < 0 || index >= n) continue;
            lower(speeds, causes, sources, index, target, cause, source);
        }
    }

    /** The largest absolute curvature within {@code reach} samples either side of each sample, wrapping on
        a closed curve. */
    static double[] worstCurvature(PathSpline spline, int reach) {
        int n = spline.sampleCount();
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double worst = 0;
            // Costs n times (2 × reach + 1) reads; near the ends of an open curve only the samples
            // that exist are used.
            for (int d = -reach; d <= reach; d++) {
                int j = i + d;
                if (spline.closed()) j = Math.floorMod(j, n);
                else if (j < 0 || j >= n) continue;
                worst = Math.max(worst, Math.abs(spline.curvature(j)));
            }
            out[i] = worst;
        }
        return out;
    }

    private static void passes(PathSpline spline, double[] speeds, byte[] causes, int[] sources,
                               Comfort comfort, @Nullable Terrain terrain) {
        int n = speeds.length;
        double step = spline.step();
        // The squared-speed change of a step is fixed per step: v^2 = u^2 + 2ad.
        double dv = 2 * comfort.decel * step;
        double av = 2 * comfort.accel * step;

        // The first sweep runs against travel using decel and the second runs with travel using
        // accel, and grip scales both by the weaker of the two samples.
        if (spline.closed()) {
            // Two laps let limits carry across the seam of a loop.
            for (int lap = 0; lap < 2; lap++) {
                for (int i = n - 1; i >= 0; i--) {
                    int j = (i + 1) % n;
                    ramp(speeds, causes, sources, i, j, dv * grip(terrain, i, j));
                }
            }
            for (int lap = 0; lap < 2; lap++) {
                for (int i = 0; i < n; i++) {
                    int j = Math.floorMod(i - 1, n);
                    ramp(speeds, causes, sources, i, j, av * grip(terrain, i, j));
                }
            }
            return;
        }

        // On an open path the last sample has no downstream and the first has no upstream, so each
        // sweep starts one sample in.
        for (int i = n - 2; i >= 0; i--) ramp(speeds, causes, sources, i, i + 1, dv * grip(terrain, i, i + 1));
        for (int i = 1; i < n; i++) ramp(speeds, causes, sources, i, i - 1, av * grip(terrain, i, i - 1));
    }

    /** The weaker grip of two neighbours. */
    private static double grip(@Nullable Terrain t, int a, int b) {
        return t == null ? 1.0 : Math.min(t.gripAt(a), t.gripAt(b));
    }

    private static void ramp(double[] speeds, byte[] causes, int[] sources, int i, int downstream, double cost) {
        // The fastest speed at this sample from which the neighbour's speed is still reachable
        // over one step.
        double allowed = Math.sqrt(speeds[downstream] * speeds[downstream] + cost);
        if (allowed < speeds[i]) {
            speeds[i] = allowed;
            // Whatever forces this braking owns the sample.
            causes[i] = causes[downstream];
            sources[i] = sources[downstream];
        }
    }

    /** The target speed at an arc-length, wrapped onto the path. */
    public double at(double s) {
        int n = speeds.length;
        if (n == 0) return 0;
        // A single sample gives a constant plan.
        if (n == 1) return speeds[0];
        double wrapped = path.wrap(s);
        double step = path.step();
        // Interpolate between the neighbouring samples: a train does not advance a whole number of
        // samples per tick.
        double fi = wrapped / step;
        // Example: with step 0.5 and a wrapped s of 1.2, fi is 2.4, so the result lies 40% of the
        // way from sample 2 to sample 3.
        int i = (int) Math.floor(fi);
        double frac = fi - i;
        if (path.closed()) {
            i = Math.floorMod(i, n);
            // On a closed path the last sample interpolates toward sample 0.
            return speeds[i] + (speeds[(i + 1) % n] - speeds[i]) * frac;
        }
        // On an open path, anything from the last sample on holds the last speed.
        if (i >= n - 1) return speeds[n - 1];
        return speeds[i] + (speeds[i + 1] - speeds[i]) * frac;
    }

    /** The plan's value at one sample. */
    public double sample(int i) {
        return speeds[i];
    }

    /** What set the speed at a sample, or {@link Cause#CRUISE} outside the plan. */
    public Cause cause(int sample) {
        // The stored byte is always an ordinal written by lower or ramp, so it indexes ALL.
        return sample >= 0 && sample < causes.length ? Cause.ALL[causes[sample]] : Cause.CRUISE;
    }

    /** The sample that actually set this one's speed. */
    public int source(int sample) {
        // A sample outside the plan is reported as its own source.
        return sample >= 0 && sample < sources.length ? sources[sample] : sample;
    }

    /** The sample index at an arc-length, or {@code -1} for an empty plan. */
    public int indexAt(double s) {
        int n = speeds.length;
        if (n == 0) return -1;
        int i = (int) Math.floor(path.wrap(s) / path.step());
        // A closed path wraps the index, and an open path clamps it to the first or last sample.
        return path.closed() ? Math.floorMod(i, n) : Math.max(0, Math.min(n - 1, i));
    }

    public int size() {
        return speeds.length;
    }

    /**
     * Predicted time to cover the ground from {@code from} over {@code ahead}, by dividing each step's
     * ground by the speed the plan wants there.
     */
    public double seconds(double from, double ahead) {
        // A plan with fewer than two samples predicts zero.
        if (speeds.length < 2) return 0;
        double span = path.ahead(from, ahead);
        if (span <= 0) return 0;
        double step = path.step();
        double total = 0;
        double position = from;
        // Walks in step-sized pieces with a shorter final one; step 0.5 over a span of 1.2 gives
        // pieces 0.5, 0.5 and 0.2.
        for (double covered = span; covered > 1e-9; ) {
            double piece = Math.min(step, covered);
            // Read the speed at the middle of the piece.
            double v = at(position + piece * 0.5);
            // The floor of 0.625 keeps each division finite; a piece of 0.5 at speed 2 adds 0.25.
            total += piece / Math.max(CREEP * 0.5, v);
            position += piece;
            covered -= piece;
        }
        return total;
    }
}
