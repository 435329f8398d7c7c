/*
 * Flags stretches of a spline that a curvature-limited, slew-limited steering model cannot follow
 * within CUT metres. deviation drives the model along the spline in STEP increments and records,
 * for each sample, the largest absolute cross-track error. of thresholds that array and scans runs
 * of bad samples, starting from an on-line sample on closed loops. It widens each run to where the
 * error drops below ON_LINE and summarises the widened span as a Bend with its tightest radius,
 * summed turn, worst deviation and nearest node id. averaged supplies smoothed curvature to the
 * model, the seeding and radiusAt.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds bends too tight to follow. A simple steering model is driven along the
 * spline, and every run of samples where it strays further than {@link #CUT}
 * from the centerline is marked impossible.
 */
public final class TightBends {
    /** Largest deviation from the centerline that still counts as passable, metres. */
    public static final double CUT = 1.0;

    /** Travel over which the steering may swing through its whole curvature limit, metres. */
    static final double LOCK_TRAVEL = 0.75;

    /** Curvature averaging half-window for seeding a closed scan, and the run-out past an open end, metres. */
    static final double CRAWL = 2.0;

    /** Simulation step, metres. */
    static final double STEP = 0.1;

    /** Deviation below which a sample counts as back on the line, metres. */
    static final double ON_LINE = 0.15;

    /** A run of impossible samples with its tightest radius, total turn, worst deviation and nearest node id. */
    public record Bend(double from, double to, double radius, double turn, double cut, int node) {
        /**
         * On a closed spline the span may cross the seam, with to below from, so the midpoint is
         * taken half the ahead distance past from and then wrapped, rather than as the plain
         * average.
         */
        public double middle(PathSpline spline) {
            if (!spline.closed()) return (from + to) / 2.0;
            return spline.wrap(from + spline.ahead(from, to) / 2.0);
        }
    }

    /**
     * All arrays are indexed by spline sample: radius holds a bend's tightest radius on every
     * sample of that bend and 0 elsewhere, and deviation is the model's per-sample error.
     */
    public record Result(boolean[] impossible, double[] radius, List<Bend> bends, double[] deviation) {}

    private TightBends() {}

    /**
     * Measures the deviation along the spline and groups every run of impossible
     * samples, widened until the model is back on the line, into a bend.
     */
    public static Result of(Pathway pathway, PathSpline spline, double scale) {
        int samples = spline.sampleCount();
        boolean[] impossible = new boolean[samples];
        double[] radius = new double[samples];
        List<Bend> bends = new ArrayList<>();
        // Too few samples, a non-positive or NaN scale (the negated comparison also catches NaN),
        // or a spline under 2 m returns all-clear arrays without running the model.
        if (samples < 3 || !(scale > 0) || spline.length() < 2.0) {
            return new Result(impossible, radius, bends, new double[samples]);
        }
        double[] dev = deviation(pathway, spline, scale);
        boolean[] bad = new boolean[samples];
        // The comparison is strict, so a deviation of exactly CUT still passes.
        for (int i = 0; i < samples; i++) bad[i] = dev[i] > CUT;
        // On a closed spline, start scanning at a sample that is on the line so no
        // run is split by the wrap.
        final double onLine = ON_LINE;
        int start = 0;
        if (spline.closed()) {
            start = -1;
            // start becomes the first sample below ON_LINE; the scan offset i is then counted from
            // it, so on a loop the scan begins on the line and, after wrapping, ends on it.
            for (int i = 0; i < samples; i++) if (dev[i] < onLine) { start = i; break; }
            if (start < 0) {
                // Never on the line anywhere: the whole loop is one bend.
                java.util.Arrays.fill(impossible, true);
                double r = Double.POSITIVE_INFINITY;
                for (int i = 0; i < samples; i++) r = Math.min(r, radiusAt(spline, spline.sampleS(i)));
                java.util.Arrays.fill(radius, r);
                // The single bend covers the whole length with a full turn of 2π and the maximum
                // deviation; the node id falls back to -1 when the pathway has no nodes.
                bends.add(new Bend(0, spline.length(), r, 2 * Math.PI, max(dev),
                        pathway.nodes().isEmpty() ? -1 : pathway.nodes().get(0).id()));
                return new Result(impossible, radius, bends, dev);
            }
        }

        int i = 0;
        while (i < samples) {
            // at maps the scan offset to a real sample index; on open splines the two are the
            // same.
            int at = spline.closed() ? (start + i) % samples : i;
            if (!bad[at]) { i++; continue; }
            // runEnd is exclusive: it is the first offset after the bad run, or samples.
            int runEnd = i;
            while (runEnd < samples && bad[spline.closed() ? (start + runEnd) % samples : runEnd]) runEnd++;
            // Widening stops at offset 0 even on a closed loop, because offset 0 is the on-line
            // start sample.
            int spanBegin = i;
            // Widen the run both ways until the model is back on the line, capped at 160 samples.
            while (spanBegin > 0 && dev[spline.closed() ? (start + spanBegin - 1) % samples
                    : spanBegin - 1] >= onLine && i - spanBegin < 160) spanBegin--;
            int spanEnd = runEnd;
            while (spanEnd < samples && dev[spline.closed() ? (start + spanEnd) % samples : spanEnd]
                    >= onLine && spanEnd - runEnd < 160) spanEnd++;

            // cells collects real sample indices in scan order, so its first and last entries give
            // the span's ends even when the span crosses the seam.
            List<Integer> cells = new ArrayList<>();
            double r = Double.POSITIVE_INFINITY;
            double turn = 0;
            double cut = 0;
            for (int k = spanBegin; k < spanEnd; k++) {
                int c = spline.closed() ? (start + k) % samples : k;
                cells.add(c);
                double s = spline.sampleS(c);
                r = Math.min(r, radiusAt(spline, s));
                // turn sums signed curvature times step, so opposite bends inside one span cancel
                // before Math.abs is applied at the Bend.
                turn += spline.curvatureAt(s) * spline.step();
                cut = Math.max(cut, dev[c]);
            }
            for (int c : cells) {
                impossible[c] = true;
                radius[c] = r;
            }
            double sFrom = spline.sampleS(cells.get(0));
            double sTo = spline.sampleS(cells.get(cells.size() - 1));
            // The nearest spline node index is translated to that pathway node's id, or to -1 when
            // it lies outside the pathway's node list.
            int node = spline.nearestNode(spline.closed()
                    ? spline.wrap(sFrom + spline.ahead(sFrom, sTo) / 2.0)
                    : (sFrom + sTo) / 2.0);
            bends.add(new Bend(sFrom, sTo, r, Math.abs(turn), cut,
                    node >= 0 && node < pathway.nodes().size() ? pathway.nodes().get(node).id() : -1));
            // Scanning resumes after the widened span so its samples are not grouped again;
            // spanEnd is never below runEnd.
            i = Math.max(spanEnd, runEnd);
        }
        return new Result(impossible, radius, bends, dev);
    }

    /**
     * Worst lateral deviation per sample of a simple steering model driven along
     * the spline: it projects itself onto the centerline, steers toward the
     * averaged curvature just ahead with cross-track and heading correction, and
     * is limited in both curvature and steering rate. Crossing a sharp node
     * re-seeds it square on the line.
     */
    public static double[] deviation(Pathway pathway, PathSpline spline, double scale) {
        double[] out = new double[spline.sampleCount()];
        final double dt = STEP;
        final double maxCurve = 1.0 / scale;                   // tightest curvature the model can steer
        final double width = CRAWL;
        // For example, scale 10 gives maxCurve 0.1 and a slew of 0.1 / 0.75 × 0.1 ≈ 0.0133 per
        // step, so a full swing takes 7.5 steps.
        final double steerRate = maxCurve / LOCK_TRAVEL * dt;  // slew per step
        // This always evaluates to 3.0.
        final double wheelbase = Math.max(3.0, 2.2);

        // Records the arc positions of SHARP nodes, limited to indices present in both the pathway
        // and the spline.
        List<Double> sharp = new ArrayList<>();
        for (int i = 0; i < pathway.nodes().size() && i < spline.nodeCount(); i++)
            if (pathway.nodes().get(i).corner() == Corner.SHARP)
                sharp.add(spline.nodeS(i));

        double seed = 0;
        if (spline.closed()) {
            // Start a closed scan where the spline is straightest.
            double bestD = Double.POSITIVE_INFINITY;
            // Coarse 1 m scan; the seed is the position whose curvature, averaged over ±CRAWL, is
            // smallest in magnitude.
            for (double s = 0; s < spline.length(); s += 1.0) {
                double d = Math.abs(averaged(spline, s, width));
                if (d < bestD) { bestD = d; seed = s; }
            }
        }
        double pos = seed;
        double x = spline.x(pos);
        double z = spline.z(pos);
        double[] tt = spline.tangent(pos);
        double heading = PathSpline.heading(tt[0], tt[1]);
        // The initial steer is the local curvature, clamped, so the model starts already turning
        // with the line.
        double steer = clamp(averaged(spline, pos, 1.0), maxCurve);

        // A closed loop gets two laps, the first discarded through startS; an open spline gets its
        // length plus CRAWL, though the loop exits once the projection reaches the end.
        double budget = spline.closed() ? 2 * spline.length() : spline.length() + width;
        // On a closed spline the first lap only settles the model.
        double startS = spline.closed() ? spline.length() : 0;
        for (double traveled = 0; traveled < budget; traveled += dt) {
            double last = pos;
            // project searches only from 1 m behind to 2 m ahead of the previous position, so the
            // model must stay close enough for that window to find it.
            pos = project(spline, x, z, pos);
            if (!spline.closed() && pos >= spline.length() - 1e-6) break;
            // Crossing a sharp node re-seeds the model square on the line just past it.
            for (double node : sharp) {
                // On a loop a node counts as crossed when it lies no further ahead of last than
                // pos does and the step itself is shorter than CRAWL.
                boolean crossed = spline.closed()
                        ? spline.ahead(last, node) <= spline.ahead(last, pos) && spline.ahead(last, pos) < width
                        : last < node && pos >= node;
                if (crossed) {
                    // Jumping 0.05 m past the node makes the next step's last already lie beyond
                    // it, so the node is not crossed twice.
                    pos = spline.wrap(node + 0.05);
                    x = spline.x(pos);
                    z = spline.z(pos);
                    double[] seedTan = spline.tangent(pos);
                    heading = PathSpline.heading(seedTan[0], seedTan[1]);
                    steer = 0;
                }
            }
            double onX = spline.x(pos);
            double onZ = spline.z(pos);
            double[] tan = spline.tangent(pos);
            // The offset is projected on the normal (-tz, tx), and the sign tells which side of
            // the line the model is on.
            double ct = (x - onX) * -tan[1] + (z - onZ) * tan[0];   // signed
            double eh = PathSpline.wrapAngle(heading - PathSpline.heading(tan[0], tan[1]));
            // Steer toward the curvature slightly ahead, corrected for cross-track and heading error.
            double lookahead = 0.3;
            double ke = 1.7;
            // The target is the averaged curvature 0.3 m ahead minus cross-track and heading terms
            // scaled by the wheelbase; clamping enforces the curvature limit and the next line
            // enforces the slew limit.
            double desired = clamp(averaged(spline, pos + lookahead, 1.0) - ct / (wheelbase * wheelbase)
                    - ke * eh / wheelbase, maxCurve);
            steer += clamp(desired - steer, steerRate);
            heading += steer * dt;
            // The model moves at unit speed, so each step advances STEP metres, and heading 0
            // points toward -z.
            x += Math.sin(heading) * dt;
            z -= Math.cos(heading) * dt;
            // Each cell keeps the maximum |ct| seen, with ct measured at the projected position
            // before this step's move.
            if (traveled + dt >= startS) {
                int cell = index(spline, pos);
                out[cell] = Math.max(out[cell], Math.abs(ct));
            }
        }
        return out;
    }

    /**
     * Finds the nearest point by brute force: tries about 61 offsets from -1 to +2 m around hint
     * in 0.05 m steps and compares squared distance; open splines skip offsets past the ends,
     * leaving hint if all are skipped.
     */
    private static double project(PathSpline spline, double x, double z, double hint) {
        double best = hint;
        double bestD = Double.POSITIVE_INFINITY;
        for (double ds = -1.0; ds <= 2.0; ds += 0.05) {
            double s = hint + ds;
            if (!spline.closed() && (s < 0 || s > spline.length())) continue;
            double d = square(spline.x(s) - x) + square(spline.z(s) - z);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return spline.closed() ? spline.wrap(best) : best;
    }

    private static int index(PathSpline spline, double s) {
        int count = spline.sampleCount();
        // Rounds to the nearest sample: with step 0.5, s = 1.3 gives floor(2.6 + 0.5) = 3. Closed
        // splines wrap the index and open ones clamp it to the ends.
        int i = (int) Math.floor(spline.wrap(s) / spline.step() + 0.5);
        return spline.closed() ? Math.floorMod(i, count) : Math.max(0, Math.min(count - 1, i));
    }

    private static double radiusAt(PathSpline spline, double s) {
        // Near-zero averaged curvature is treated as straight, giving an infinite radius.
        double k = Math.abs(averaged(spline, s, 1.0));
        return k < 1e-9 ? Double.POSITIVE_INFINITY : 1.0 / k;
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    private static double square(double value) {
        return value * value;
    }

    private static double max(double[] values) {
        // out starts at 0, so an empty array yields 0.
        double out = 0;
        for (double v : values) out = Math.max(out, v);
        return out;
    }

    /** Curvature averaged over {@code half} metres either side of {@code s}. */
    public static double averaged(PathSpline spline, double s, double half) {
        double sum = 0;
        int n = 0;
        // Steps by the spline step across [-half, half]; the 1e-9 keeps the last endpoint despite
        // floating drift. Open splines skip points past the ends and return 0 when none remain.
        for (double t = -half; t <= half + 1e-9; t += spline.step()) {
            double at = s + t;
            if (!spline.closed() && (at < 0 || at > spline.length())) continue;
            sum += spline.curvatureAt(at);
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }
}
