/*
 * Thins a stroke of 3D points by horizontal spacing, then runs Ramer-Douglas-Peucker over what is
 * left and returns the surviving points in order. Points with fewer than three coordinates or a
 * non-finite X or Z are skipped. Y is carried along but never measured, and the result holds the
 * caller's own arrays rather than copies.
 */
package com.alsator.surveyor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Reduces a stroke of sampled points to the shape it describes.
 *
 *  <p>Two passes:
 *  <ol>
 *    <li><b>Thin.</b> Points closer than the spacing (horizontally) to the
 *        previously kept point are dropped. The stroke's last point is always
 *        kept, replacing the previous kept point when the two are that close.</li>
 *    <li><b>Fit.</b> Ramer-Douglas-Peucker over the thinned points, keeping a
 *        point when it lies further than the tolerance from the chord between
 *        the kept vertices around it.</li>
 *  </ol>
 *  Distances are measured in the XZ plane only.
 */
public final class StrokeSimplify {

    private StrokeSimplify() {}

    /** Default tolerance: the most a resolved point may sit off the chord. */
    public static final double EPSILON = 0.4;

    /** Default horizontal distance below which consecutive points are thinned. */
    public static final double MIN_SPACING = 1.0;

    /** @param points    {x, y, z} points in stroke order.
     *  @param tolerance the most a dropped point may sit off the result, blocks.
     *  @param spacing   horizontal distance below which consecutive points are
     *      thinned.
     *  @return a new list of the same arrays, first and last included. */
    public static List<double[]> simplify(List<double[]> points, double tolerance, double spacing) {
        List<double[]> kept = new ArrayList<>(points.size());
        // Squared distances are compared throughout, so no square root is needed; with spacing
        // 1.0, any point within one block of the last kept one is dropped.
        double stepSq = spacing * spacing;
        for (double[] p : points) {
            if (p == null || p.length < 3 || !Double.isFinite(p[0]) || !Double.isFinite(p[2])) {
                continue;
            }
            if (!kept.isEmpty()) {
                double[] last = kept.get(kept.size() - 1);
                // Each point is compared with the last kept point, not the previous input point,
                // so a slow drift is kept once it has moved a full spacing.
                if (sq(p[0] - last[0]) + sq(p[2] - last[2]) < stepSq) {
                    continue;
                }
            }
            kept.add(p);
        }
        // With zero or one point kept, the end is not revisited, so a stroke that never leaves the
        // spacing returns only its first valid point.
        if (!points.isEmpty() && kept.size() > 1) {
            double[] end = points.get(points.size() - 1);
            double[] last = kept.get(kept.size() - 1);
            /* Keep the stroke's real end point: replace the last kept point when
               it is within the spacing, otherwise append it. */
            if (end != last && end != null && end.length >= 3
                    && sq(end[0] - last[0]) + sq(end[2] - last[2]) > 0.04) {
                // An end within 0.2 blocks (0.04 squared) of the last kept point counts as the
                // same spot and is ignored. Between that and the spacing, the end replaces that
                // point; beyond the spacing it is appended.
                if (sq(end[0] - last[0]) + sq(end[2] - last[2]) < stepSq) {
                    kept.set(kept.size() - 1, end);
                } else {
                    kept.add(end);
                }
            }
        }
        // Two points have nothing between them to test, so they are returned as they are.
        if (kept.size() <= 2) {
            return kept;
        }
        boolean[] keep = new boolean[kept.size()];
        keep[0] = true;
        keep[kept.size() - 1] = true;
        rdp(kept, 0, kept.size() - 1, tolerance, keep);
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < kept.size(); i++) {
            if (keep[i]) {
                out.add(kept.get(i));
            }
        }
        return out;
    }

    /* Iterative Ramer-Douglas-Peucker; marks the points to keep. */
    private static void rdp(List<double[]> p, int lo, int hi, double tol, boolean[] keep) {
        // An explicit stack replaces recursion, so long strokes cannot overflow the call stack.
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{lo, hi});
        while (!stack.isEmpty()) {
            int[] span = stack.pop();
            lo = span[0];
            hi = span[1];
            // Spans with no interior point need no test.
            if (hi - lo < 2) {
                continue;
            }
            double[] from = p.get(lo);
            double[] to = p.get(hi);
            double worst = -1;
            int at = -1;
            for (int i = lo + 1; i < hi; i++) {
                double d = distanceToSegment(p.get(i), from, to);
                if (d > worst) {
                    worst = d;
                    at = i;
                }
            }
            // Only the farthest interior point beyond tolerance is kept, and both halves are
            // queued. If none exceeds the tolerance, every interior point of the span stays
            // dropped.
            if (worst > tol && at > 0) {
                keep[at] = true;
                stack.push(new int[]{lo, at});
                stack.push(new int[]{at, hi});
            }
        }
    }

    /** XZ-plane distance from {@code p} to the segment {@code a-b}. */
    static double distanceToSegment(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dz = b[2] - a[2];
        double lenSq = dx * dx + dz * dz;
        // A zero-length chord measures to its start point. t is the projection onto the chord,
        // clamped so that points past either end measure to that end: chord (0,0) to (10,0) with
        // point (5,3) gives t 0.5 and distance 3.
        double t = lenSq < 1e-12 ? 0 : ((p[0] - a[0]) * dx + (p[2] - a[2]) * dz) / lenSq;
        t = Math.max(0, Math.min(1, t));
        return Math.sqrt(sq(a[0] + t * dx - p[0]) + sq(a[2] + t * dz - p[2]));
    }

    private static double sq(double v) {
        return v * v;
    }
}
