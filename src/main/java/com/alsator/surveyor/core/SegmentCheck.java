/*
 * Flags stretches of a sampled curve where a train's turning radius, per-step climb or two-block
 * grade would be exceeded, without changing the curve. shape first grades each sample into a Level
 * array from curvature. It then grades from heights compared a fixed number of samples ahead,
 * keeping only a worse level and its note, and finally merges runs of equal level and note into
 * Findings by arc length. worst folds a list of findings into its single highest level.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Whether a resampled curve is one a Create train can actually sustain, and where it fails. This is a
 * finding, not an edit: nothing here moves or rejects anything.
 *
 * <p>Three limits are checked:
 * <ul>
 *   <li><b>Turning radius.</b> A bend tighter than the vehicle's radius is red; within one and a half
 *       times the radius it is amber. A tight bend within a block and a half of an anchor is taken as an
 *       intended corner and reported as amber only.</li>
 *   <li><b>Per-step climb.</b> Height change over half a block, amber above {@link #STEP_AMBER} and red
 *       above {@link #STEP_RED}.</li>
 *   <li><b>Grade.</b> Slope over two blocks of travel, amber above 0.45 and red above
 *       {@link #GRADE_RED}.</li>
 * </ul>
 */
public final class SegmentCheck {

    /**
     * Declaration order is severity order: worst compares ordinals, so RED beats AMBER, AMBER
     * beats UNKNOWN and UNKNOWN beats FINE, and a null other keeps this.
     */
    public enum Level {
        FINE, UNKNOWN, AMBER, RED;

        public Level worst(Level other) {
            return other != null && other.ordinal() > ordinal() ? other : this;
        }
    }

    /** One stretch of the curve that needs a look, by arc length. */
    public record Finding(Level level, double from, double to, String why) {}

    /** Turning radius assumed when the vehicle's is half a block or less. */
    public static final double DEFAULT_RADIUS = 4.0;

    /** How close to an anchor, in blocks of travel, a tight bend counts as an intended corner. */
    private static final double NEAR = 1.5;

    /** Height change over half a block above which a step is amber, and red. */
    public static final double STEP_AMBER = 0.55;
    public static final double STEP_RED = 1.05;

    /** Grade above which the wheels will not hold, around 45 degrees. */
    public static final double GRADE_RED = 1.0;

    private SegmentCheck() {}

    /**
     * Check the shape of a curve. {@code heights}, when given, replaces the curve's own sample heights.
     * {@code anchors} are arc lengths near which a tight bend is an intended corner.
     */
    public static List<Finding> shape(PathSpline curve, double vehicleRadius,
                                      @Nullable double[] heights, double[] anchors) {
        int n = curve.sampleCount();
        List<Finding> out = new ArrayList<>();
        // Fewer than two samples leave no bend or climb to measure, so the list comes back empty.
        if (n < 2) return out;

        // A radius of half a block or less counts as unset, so 0 becomes 4.
        double radius = vehicleRadius > 0.5 ? vehicleRadius : DEFAULT_RADIUS;
        Level[] level = new Level[n];
        String[] why = new String[n];
        for (int i = 0; i < n; i++) level[i] = Level.FINE;

        // Turning radius against the vehicle's.
        for (int i = 0; i < n; i++) {
            double k = Math.abs(curve.curvature(i));
            // Near-zero curvature is a straight; skipping it also avoids dividing by zero.
            if (k <= 1e-6) continue;
            double r = 1.0 / k;
            boolean intended = nearAny(curve, curve.sampleS(i), anchors, NEAR);
            // Example with radius 4: a 3-block bend is RED, but near an anchor it falls through
            // and, being under 6, becomes an AMBER intended corner. A 5-block bend is AMBER and a
            // 7-block bend is FINE.
            if (r < radius && !intended) {
                level[i] = Level.RED;
                why[i] = String.format(Locale.ROOT, "bend of %.1f blocks, tighter than the vehicle's %.1f", r, radius);
            } else if (r < radius * 1.5) {
                level[i] = Level.AMBER;
                why[i] = intended ? "sharp corner, crawled round"
                    : String.format(Locale.ROOT, "tight bend of %.1f blocks", r);
            }
        }

        // Height change over half a block, and grade over two blocks.
        double step = curve.step();
        // About half a block of samples, never fewer than one; a step of 0.25 gives 2.
        int rise = Math.max(1, (int) Math.round(0.5 / step));
        // An open curve stops once i + rise runs off the end, while a closed one checks every
        // sample with j wrapped.
        for (int i = 0; i + rise < n || (curve.closed() && i < n); i++) {
            int j = curve.closed() ? (i + rise) % n : i + rise;
            if (j >= n) break;
            double ai = height(curve, heights, i), aj = height(curve, heights, j);
            // Non-finite heights, such as a NaN in the overriding array, skip the sample rather
            // than flag it.
            if (!Double.isFinite(ai) || !Double.isFinite(aj)) continue;

            double climb = aj - ai;
            double span = rise * step;
            Level worst = Level.FINE;
            String note = null;
            // Example: a climb of 0.8 across the span is AMBER and one of 1.2 is RED.
            if (Math.abs(climb) > STEP_RED) {
                worst = Level.RED;
                note = String.format(Locale.ROOT, "a step of %.1f blocks", Math.abs(climb));
            } else if (Math.abs(climb) > STEP_AMBER) {
                worst = Level.AMBER;
                note = String.format(Locale.ROOT, "a step of %.1f blocks", Math.abs(climb));
            }

            // Grade over two blocks of travel rather than the raw sample.
            int length = (int) Math.round(2.0 / step);
            double grade = gradeOver(curve, heights, i, length);
            if (Double.isFinite(grade)) {
                // A grade over 1.0 upgrades an AMBER step to RED with the grade note, while a
                // grade over 0.45 only marks a sample that no step has already flagged.
                if (Math.abs(grade) > GRADE_RED && worst != Level.RED) {
                    worst = Level.RED;
                    note = String.format(Locale.ROOT, "%d%% grade, steeper than any wheel holds",
                        Math.round(Math.abs(grade) * 100));
                } else if (Math.abs(grade) > 0.45 && worst == Level.FINE) {
                    worst = Level.AMBER;
                    note = String.format(Locale.ROOT, "%d%% grade", Math.round(Math.abs(grade) * 100));
                }
            }

            // Only a strictly worse level replaces the bend verdict and its note, so on a tie the
            // bend's reason stays.
            if (worst.ordinal() > level[i].ordinal()) {
                level[i] = worst;
                why[i] = note;
            }

            if (span <= 0) break;
        }

        // Coalesce adjacent samples with the same verdict so the strip shows spans, not a mosaic.
        int start = -1;
        // Running i up to n flushes the final run. Example: levels FINE, RED, RED, FINE give one
        // RED finding from sampleS(1) to sampleS(3), ending where the next run starts or at the
        // last sample.
        for (int i = 0; i <= n; i++) {
            // Level and note must both match, so two amber stretches with different reasons stay
            // separate findings.
            boolean same = i < n && start >= 0 && level[i] == level[start] && eq(why[i], why[start]);
            if (!same) {
                if (start >= 0 && level[start] != Level.FINE) {
                    out.add(new Finding(level[start], curve.sampleS(start),
                        curve.sampleS(Math.min(i, n - 1)), why[start]));
                }
                start = i < n ? i : -1;
            }
        }
        return out;
    }

    /** The worst level in a set of findings, for the one-line summary. */
    public static Level worst(List<Finding> findings) {
        Level worst = Level.FINE;
        for (Finding f : findings) worst = worst.worst(f.level());
        return worst;
    }

    private static double height(PathSpline curve, @Nullable double[] heights, int i) {
        // The override applies only as far as the array reaches; later samples use the curve's own
        // height.
        return heights != null && i < heights.length ? heights[i] : curve.sampleY(i);
    }

    private static double gradeOver(PathSpline curve, @Nullable double[] heights, int i, int length) {
        int n = curve.sampleCount();
        // An open curve clamps the far sample to its last one and divides by the shortened run,
        // while a closed curve wraps and keeps the full run.
        int j = curve.closed() ? (i + length) % n : Math.min(n - 1, i + length);
        // This happens at the last sample of an open curve, or on a closed one when length is a
        // multiple of n, and the caller skips the resulting NaN.
        if (j == i) return Double.NaN;
        double rise = height(curve, heights, j) - height(curve, heights, i);
        double run = (curve.closed() ? length : j - i) * curve.step();
        if (run < 1e-6) return Double.NaN;
        return rise / run;
    }

    private static boolean nearAny(PathSpline curve, double s, double[] anchors, double blocks) {
        for (double anchor : anchors)
            if (Math.abs(curve.signedDelta(anchor, s)) <= blocks) return true;
        return false;
    }

    private static boolean eq(@Nullable String a, @Nullable String b) {
        // Unflagged samples have a null note, so null must equal null for them to coalesce.
        return a == null ? b == null : a.equals(b);
    }
}
