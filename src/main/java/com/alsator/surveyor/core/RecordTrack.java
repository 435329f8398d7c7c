/*
 * Builds a driven course from a stream of truck samples fed in drive order. sample() keeps the
 * first sample as the anchor and its heading, then lays a point {x, y, z, peak speed} each time
 * the truck has moved SPACING in x–z from the last kept point. Alongside, it counts slow samples
 * to log one stop per still spell. nearStart() and cruise() read the kept points while driving or
 * after it. finish() simplifies them, trims a closing duplicate when looping, ties each stop to a
 * node and gives every node a half-rounded segment speed.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A course recorded by driving it. Samples of the truck's position and speed
 * are laid down as points at a fixed spacing, and spots where the truck stood
 * still long enough are remembered as stops. {@link #finish(boolean)} turns the
 * drive into path nodes.
 */
public final class RecordTrack {
    /** Lay a point no closer than this along the track. */
    public static final double SPACING = 1.0;
    /** Ticks below the still speed that read as a stop. */
    public static final int STILL_TICKS = 60;
    /** Speed (b/s) under which we read the truck as stopped. */
    public static final double STILL_SPEED = 0.3;
    /** Radius (blocks) within which a return to the start closes the loop. */
    public static final double CLOSE_REACH = 6.0;
    /** Largest angle (degrees) between headings for closing a loop. */
    public static final double CLOSE_DEGREES = 45.0;
    /** Cap on track length, so a forgotten recorder cannot grow forever. */
    public static final int MAX_POINTS = 8192;

    /** Recorded points: {x, y, z, peak speed}, in drive order. */
    private final List<double[]> points = new ArrayList<>();
    /** Stops seen during the drive ({x, y, z, pointIndex}). */
    private final List<double[]> stops = new ArrayList<>();
    /**
     * Heading from the first sample; nearStart treats the dot product with it as a cosine, which
     * holds only when both heading vectors have unit length.
     */
    private double startHx, startHz;
    /**
     * Position of the last kept point, so spacing is measured from it and not from the previous
     * sample; lastZ means nothing until the first sample arrives.
     */
    private double lastX = Double.NaN, lastZ;
    private double peak;         // peak speed (b/s) since the last kept point
    /**
     * Consecutive samples under STILL_SPEED; any faster sample zeroes it.
     */
    private int stillTicks;
    /**
     * Set once a stop is logged for the current still spell, so a long wait yields one stop, not
     * one per tick past STILL_TICKS.
     */
    private boolean stopMarked;
    /** True once the track hit MAX_POINTS and stopped recording. */
    private boolean full;

    /** Feed one sample of the truck: position, heading and speed. */
    public void sample(double x, double y, double z, double hx, double hz, double speedBps) {
        // A sample with a non-finite x or z is dropped whole, leaving peak and the still count
        // untouched; y is not checked.
        if (!Double.isFinite(x) || !Double.isFinite(z)) return;
        double speed = Math.abs(speedBps);
        // Every sample feeds the peak, including ones too close to lay, so each laid point carries
        // the fastest speed seen since the previous kept point.
        peak = Math.max(peak, speed);

        // The first sample is laid with its own speed and is the only point that needs no spacing
        // test.
        if (points.isEmpty()) {
            // The very first sample anchors the track and the close test.
            points.add(new double[]{x, y, z, speed});
            startHx = hx;
            startHz = hz;
            lastX = x;
            lastZ = z;
            return;
        }

        // Stop detection: held still long enough reads as a stop.
        if (speed < STILL_SPEED) {
            stillTicks++;
            // With STILL_TICKS at 60, the stop is logged on the 60th slow sample in a row. The
            // index stored is the last kept point, so the stop belongs after that point in drive
            // order.
            if (stillTicks >= STILL_TICKS && !stopMarked) {
                stops.add(new double[]{x, y, z, points.size() - 1});
                stopMarked = true;
            }
        } else {
            // Moving again re-arms stop logging for the next still spell.
            stillTicks = 0;
            stopMarked = false;
        }

        // Lay a point once we have moved SPACING since the last kept point.
        double dx = x - lastX, dz = z - lastZ;
        // Only the horizontal distance counts: two moves of 0.6 along x lay nothing after the
        // first and a point after the second, at 1.2 blocks.
        if (dx * dx + dz * dz >= SPACING * SPACING) {
            // Once full, no more points are laid, but peaks and stops keep updating, and stops
            // then point at the final kept point.
            if (points.size() >= MAX_POINTS) {
                full = true;
                return;
            }
            points.add(new double[]{x, y, z, peak});
            // Restarting from the current speed instead of 0 counts this sample toward the next
            // segment as well.
            peak = speed;
            lastX = x;
            lastZ = z;
        }
    }

    public int size() { return points.size(); }
    /**
     * The live list itself is returned, so callers see later samples and any change they make
     * reaches finish().
     */
    public List<double[]> points() { return points; }
    public int stopCount() { return stops.size(); }
    public boolean full() { return full; }

    /**
     * True when (x, z) is back at the start heading the way it left: within
     * CLOSE_REACH and inside CLOSE_DEGREES. At least 12 points have to exist
     * first, so the opening moves do not close the loop right away.
     */
    public boolean nearStart(double x, double z, double dirX, double dirZ) {
        // At SPACING 1.0, 12 points means about 11 blocks driven.
        if (points.size() < 12) return false;
        double[] start = points.get(0);
        double ex = x - start[0], ez = z - start[2];
        if (ex * ex + ez * ez > CLOSE_REACH * CLOSE_REACH) return false;
        double cos = dirX * startHx + dirZ * startHz;
        // The cosine of 45° is about 0.707, so any heading within 45° of the start heading passes.
        return cos >= Math.cos(Math.toRadians(CLOSE_DEGREES));
    }

    /** The fastest moment of the drive, rounded up to the nearest half b/s and kept within 1..40. */
    public double cruise() {
        double max = 0;
        for (double[] p : points) max = Math.max(max, p[3]);
        // Example: a peak of 7.2 gives ceil(14.4) / 2 = 7.5; a drive with no motion still gives
        // 1.0, and 55 is held at 40.
        return Math.max(1.0, Math.min(40.0, Math.ceil(max * 2.0) / 2.0));
    }

    /**
     * Finish the track into a node list: simplify the recorded points, drop a
     * last node that lands on the first when looping, mark the stops on nearby
     * nodes or insert new ones for them, and give each node the peak speed of
     * its segment.
     */
    public List<PathNode> finish(boolean looping) {
        // Simplify: each entry is {x, y, z, speed, pointIndex}.
        List<double[]> t = new ArrayList<>(points.size());
        // Each entry is tagged with its point index, which finish reads back as field 4 to find
        // segment speeds and stop order.
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            t.add(new double[]{p[0], p[1], p[2], p[3], i});
        }
        // The entries that come back are read below as five-field arrays, with field 4 as an index
        // into points.
        t = StrokeSimplify.simplify(t, 0.4, 1.0);

        if (looping && t.size() > 3) {
            double[] a = t.get(0), b = t.get(t.size() - 1);
            // A squared distance under 9 means the last node is within 3 blocks of the first; the
            // trim only runs with more than 3 nodes.
            if ((a[0] - b[0]) * (a[0] - b[0]) + (a[2] - b[2]) * (a[2] - b[2]) < 9) {
                t.remove(t.size() - 1);
            }
        }

        // Stops: mark the closest node within 1.5 blocks, or insert a node
        // for the stop in drive order when none is that close.
        List<double[]> nodes = new ArrayList<>(t);
        // Parallel to nodes, and kept in step when a stop node is inserted.
        List<Boolean> stopped = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) stopped.add(false);
        for (double[] rs : stops) {
            int best = -1;
            // Starts at 1.5 blocks squared, so only nodes within 1.5 blocks can be chosen; with
            // <=, a later node at an equal distance wins.
            double bestD = 1.5 * 1.5;
            for (int i = 0; i < nodes.size(); i++) {
                double[] n = nodes.get(i);
                double d = (n[0] - rs[0]) * (n[0] - rs[0]) + (n[2] - rs[2]) * (n[2] - rs[2]);
                if (d <= bestD) { bestD = d; best = i; }
            }
            // Two stops that both pick the same node mark it once.
            if (best >= 0) {
                stopped.set(best, true);
            } else {
                int at = nodes.size();
                // A missing stop goes before the first node whose point index is past the stop's
                // index, or at the end; later stops can then attach to this inserted node.
                for (int i = 0; i < nodes.size(); i++) {
                    if (nodes.get(i)[4] > rs[3]) { at = i; break; }
                }
                // The inserted node has speed 0 and takes the stop's point index as its own.
                nodes.add(at, new double[]{rs[0], rs[1], rs[2], 0.0, rs[3]});
                stopped.add(at, true);
            }
        }

        // Node speed: the peak recorded speed up to the next node, rounded up to a half b/s.
        List<PathNode> out = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            double[] n = nodes.get(i);
            // The segment runs from this node's point index to the next node's; the last node runs
            // to the final point.
            int pointIdx = (int) n[4];
            int next = i + 1 < nodes.size() ? (int) nodes.get(i + 1)[4] : this.points.size() - 1;
            double segMax = 0;
            // When the next index is not larger, as with an inserted stop that shares its index,
            // the range holds only this node's own point.
            for (int k = Math.max(0, pointIdx); k <= Math.min(this.points.size() - 1, Math.max(pointIdx, next)); k++) {
                segMax = Math.max(segMax, this.points.get(k)[3]);
            }
            // Under 0.5 b/s the node gets 0; otherwise at least 1.5, rounded up to a half: 0.7
            // gives 1.5 and 3.2 gives 3.5.
            double board = segMax < 0.5 ? 0 : Math.max(1.5, Math.ceil(segMax * 2.0) / 2.0);
            // Node ids are list positions after trimming and insertion, and speeds are held to 40.
            out.add(new PathNode(i, n[0], n[1], n[2], "", Math.min(40, board),
                    Corner.SMOOTH, stopped.get(i) ? Stop.DEFAULT : null));
        }
        return out;
    }
}
