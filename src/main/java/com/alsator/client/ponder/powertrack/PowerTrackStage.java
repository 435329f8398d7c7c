/*
 * Describes two fixed demo layouts as block coordinates and turns them into rail graphs. Constants
 * fix the stations, insulator, car and camera for the straight line (stage A) and the yard (stage
 * B). lineNode and yardNode map node ids to points on the rail centre line. line() and yard()
 * chain those points into edges, place insulator cuts and feeder taps at distances measured from
 * each edge's first node, and hand edges and cuts to RailLayout.build. Curve supplies the yard's
 * one bent edge as a cubic Bézier with its own length and samples, and the remaining helpers place
 * models relative to a feeder's cable or the car's bogies.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailMesher;
import com.alsator.powertrack.core.SectionGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Geometry of the ponder power-track stages, as data: where track, feeders,
 * cables, banks, insulators and the car sit, and the rail graphs built from them.
 */
public final class PowerTrackStage {

    /** Height of the track nodes. */
    public static final int TRACK_Y = 1;
    /** Track centre lines run along z = 7.5. */
    public static final int LINE_Z = 7;

    // --- Stage A: straight line, split by one insulated joint ---
    public static final int[] LINE_FLOOR = {21, 15};
    public static final int LINE_PLATE = 15;
    public static final int LINE_PLATE_X = 6;
    /** Block x range of the straight track. */
    public static final int[] LINE_X = {6, 20};
    // feeder / cable / bank stations
    public static final int[] FEEDER_A = { 9, 1, 5 };
    /**
     * Stations are {x, y, z} blocks; in stage A the cable and bank follow the feeder at x + 1 and
     * x + 2, all at z 5, two blocks below the track's z.
     */
    public static final int[] CABLE_A = { 10, 1, 5 };
    public static final int[] BANK_A = { 11, 1, 5 };
    public static final int[] FEEDER_B = { 17, 1, 5 };
    public static final int[] CABLE_B = { 18, 1, 5 };
    public static final int[] BANK_B = { 19, 1, 5 };
    /**
     * Its x picks the cut point: lineAt(13) is 7.5 along the 15-long straight.
     */
    public static final int[] INSULATOR = { 13, 1, 5 };
    public static final int LINE_CAR_X = 0;
    /** Bogie x offsets within the car. */
    public static final int[] CAR_BOGIES = { 0, 6 };
    public static final int[] CAR_COLLECTORS = { 2, 4 };
    /**
     * Seven blocks span offsets 0 to 6, so the bogies sit at the two ends of the car.
     */
    public static final int CAR_LENGTH = 7;
    public static final int CAR_DECK_Y = 3;
    public static final int CAR_BANK_X = 3;
    // camera
    public static final float LINE_SCALE = 0.6f;
    public static final float LINE_OFFSET_Y = -1.0f;
    public static final float LINE_YAW = 145f;
    public static final float LINE_PITCH = -30f;

    // --- Stage B: the yard (switch / curve / branch / slope) ---
    public static final int[] YARD_FLOOR = {21, 15};
    public static final int YARD_PLATE = 15;
    public static final int YARD_PLATE_X = 3;
    /** Block x range of the yard's main straight. */
    public static final int[] YARD_X = {0, 20};
    /**
     * In stage B the cable and bank follow the feeder along +z instead, at z + 1 and z + 2, and
     * onDoor turns its frame to match.
     */
    public static final int[] YARD_FEEDER_A = {1, 1, 9};
    public static final int[] YARD_CABLE_A = {1, 1, 10};
    public static final int[] YARD_BANK_A = {1, 1, 11};
    public static final int[] YARD_FEEDER_B = {18, 1, 9};
    public static final int[] YARD_CABLE_B = {18, 1, 10};
    public static final int[] YARD_BANK_B = {18, 1, 11};
    /**
     * At x 4 this falls on the west edge, 4.5 from the west end.
     */
    public static final int[] YARD_INSULATOR = {4, 1, 5};
    /** The corner turn from the switch to the branch, and the branch's end. */
    public static final int[] YARD_TURN_FROM = {8, 1, 7};
    /**
     * yardNode centres the tip in block x 14 and puts it on the far face of block z 1, giving
     * (14.5, 1, 2).
     */
    public static final int[] YARD_TURN_TO = {14, 1, 1};
    public static final int[] YARD_BRANCH_END = {14, 1, 0};
    /** Slope along +X at z = 12: a low run, a rise, and a high run at YARD_SLOPE_TOP_Y. */
    public static final int YARD_SLOPE_Z = 12;
    /**
     * yardNode takes the slope start from LOW[0], the foot from RISE[0], the crest from RISE[1] +
     * 1 and the end from HIGH[1] + 1, so the rise climbs 4 in y over 4 in x.
     */
    public static final int[] YARD_SLOPE_LOW = {6, 10};
    public static final int[] YARD_SLOPE_RISE = {11, 14};
    public static final int[] YARD_SLOPE_HIGH = {15, 20};
    public static final int YARD_SLOPE_TOP_Y = 5;
    public static final int YARD_CAR_X = 6;
    // camera
    public static final float YARD_SCALE = 0.5f;
    public static final float YARD_OFFSET_Y = -1.5f;
    public static final float YARD_YAW = 160f;
    public static final float YARD_PITCH = -32f;

    // --- node ids ---
    /** Stage A nodes: 1 = west end, 2 = east end. */
    public static final int LINE_WEST = 1, LINE_EAST = 2;
    /** Stage B nodes: 1 = west end, 2 = switch, 3 = east end, 4 = turn tip, 5 = branch end, 6..9 = the slope going up. */
    public static final int YARD_WEST = 1, YARD_JUNCTION = 2, YARD_EAST = 3,
            YARD_CURVE_END = 4, YARD_BRANCH = 5, YARD_SLOPE_START = 6,
            YARD_SLOPE_FOOT = 7, YARD_SLOPE_CREST = 8, YARD_SLOPE_END = 9;

    private PowerTrackStage() {}

    /** The west or east end of the line. */
    public static double[] lineNode(int node) {
        // Any id other than LINE_WEST gives the east end; the ends sit on block faces x 6 and 21,
        // so blocks 6 to 20 are fully covered.
        return node == LINE_WEST
                ? new double[]{LINE_X[0], TRACK_Y, LINE_Z + 0.5}
                : new double[]{LINE_X[1] + 1, TRACK_Y, LINE_Z + 0.5};
    }

    /** Length of the straight. */
    public static double lineLength() {
        // 20 + 1 - 6 = 15, the distance between the two nodes.
        return LINE_X[1] + 1 - LINE_X[0];
    }

    /** Distance along the line to the centre of block x. */
    public static double lineAt(int blockX) {
        // Measured from the west node: feeder A at x 9 gives 3.5, feeder B at x 17 gives 11.5.
        return blockX + 0.5 - LINE_X[0];
    }

    /**
     * The stage A rail graph: one straight edge, optionally split at the insulator,
     * with a tap per feeder on the side its station lies.
     */
    public static Stage line(boolean split) {
        double[] a = lineNode(LINE_WEST), b = lineNode(LINE_EAST);
        // A single west-to-east edge whose samples are only its two end points.
        List<RailLayout.EdgeIn> edges = List.of(
                new RailLayout.EdgeIn(LINE_WEST, LINE_EAST, lineLength(), true, straight(a, b)));
        // With split false no cut is made, but both taps are still placed.
        List<SectionGraph.Cut> cuts = split
                ? List.of(new SectionGraph.Cut(LINE_WEST, LINE_EAST, lineAt(INSULATOR[0])))
                : List.of();
        // Both feeders lie at z 5, below LINE_Z, so side() gives 1 for each.
        List<Tap> taps = List.of(
                new Tap(LINE_WEST, LINE_EAST, lineAt(FEEDER_A[0]), side(FEEDER_A, LINE_Z)),
                new Tap(LINE_WEST, LINE_EAST, lineAt(FEEDER_B[0]), side(FEEDER_B, LINE_Z)));
        // The cuts go to the layout and are also kept on the Stage for callers.
        return new Stage(RailLayout.build(edges, cuts), taps, cuts);
    }

    /** The stage B nodes (see the YARD_* comments). */
    public static double[] yardNode(int node) {
        return switch (node) {
            case YARD_WEST -> new double[]{YARD_X[0], TRACK_Y, LINE_Z + 0.5};
            // The switch sits on the face just east of YARD_TURN_FROM's block, at x 9, on the same
            // z 7.5 line as stage A.
            case YARD_JUNCTION -> new double[]{YARD_TURN_FROM[0] + 1, TRACK_Y, LINE_Z + 0.5};
            case YARD_EAST -> new double[]{YARD_X[1] + 1, TRACK_Y, LINE_Z + 0.5};
            case YARD_CURVE_END -> new double[]{YARD_TURN_TO[0] + 0.5, TRACK_Y, YARD_TURN_TO[2] + 1};
            case YARD_BRANCH -> new double[]{YARD_BRANCH_END[0] + 0.5, TRACK_Y, YARD_BRANCH_END[2]};
            case YARD_SLOPE_START -> new double[]{YARD_SLOPE_LOW[0], TRACK_Y, YARD_SLOPE_Z + 0.5};
            case YARD_SLOPE_FOOT -> new double[]{YARD_SLOPE_RISE[0], TRACK_Y, YARD_SLOPE_Z + 0.5};
            // The crest and the end both sit at y 5.
            case YARD_SLOPE_CREST -> new double[]{YARD_SLOPE_RISE[1] + 1, YARD_SLOPE_TOP_Y, YARD_SLOPE_Z + 0.5};
            case YARD_SLOPE_END -> new double[]{YARD_SLOPE_HIGH[1] + 1, YARD_SLOPE_TOP_Y, YARD_SLOPE_Z + 0.5};
            // Unknown ids fail at once rather than producing a point.
            default -> throw new IllegalArgumentException("no yard node " + node);
        };
    }

    /** The corner arc from the switch to the turn tip. */
    public static Curve yardCurve() {
        // Leaves the switch heading +x and reaches the tip with heading +z, which points back into
        // the arc, so the corner is a quarter turn.
        return new Curve(yardNode(YARD_JUNCTION), new double[]{1, 0, 0},
                yardNode(YARD_CURVE_END), new double[]{0, 0, 1});
    }

    /** Distances to the centre of block x along the west edge and along the switch-east edge. */
    public static double yardWestAt(int blockX) {
        // From the west node at x 0: the insulator at x 4 gives 4.5, feeder A at x 1 gives 1.5.
        return blockX + 0.5 - YARD_X[0];
    }

    public static double yardEastAt(int blockX) {
        // From the switch at x 9: feeder B at x 18 gives 9.5; blocks west of the switch would give
        // negative values.
        return blockX + 0.5 - yardNode(YARD_JUNCTION)[0];
    }

    /**
     * The stage B rail graph: main straight split at the switch, curved turn to the branch,
     * and the three-edge slope; one insulator on the west edge, feeder A tapping the west edge
     * and feeder B the switch-east edge.
     */
    public static Stage yard() {
        double[] w = yardNode(YARD_WEST), j = yardNode(YARD_JUNCTION), e = yardNode(YARD_EAST),
                sc = yardNode(YARD_CURVE_END), br = yardNode(YARD_BRANCH),
                s0 = yardNode(YARD_SLOPE_START), s1 = yardNode(YARD_SLOPE_FOOT),
                s2 = yardNode(YARD_SLOPE_CREST), s3 = yardNode(YARD_SLOPE_END);
        Curve curve = yardCurve();
        // Lengths: west to switch 9, switch to east 12, curve about 8.64, tip to branch 2, then
        // slope pieces 5, 4√2 ≈ 5.66 and 6; the slope nodes 6 to 9 share no node with the other
        // edges.
        List<RailLayout.EdgeIn> edges = List.of(
                new RailLayout.EdgeIn(YARD_WEST, YARD_JUNCTION, dist(w, j), true, straight(w, j)),
                new RailLayout.EdgeIn(YARD_JUNCTION, YARD_EAST, dist(j, e), true, straight(j, e)),
                new RailLayout.EdgeIn(YARD_JUNCTION, YARD_CURVE_END, curve.length(), true, curve.samples()),
                new RailLayout.EdgeIn(YARD_CURVE_END, YARD_BRANCH, dist(sc, br), true, straight(sc, br)),
                new RailLayout.EdgeIn(YARD_SLOPE_START, YARD_SLOPE_FOOT, dist(s0, s1), true, straight(s0, s1)),
                new RailLayout.EdgeIn(YARD_SLOPE_FOOT, YARD_SLOPE_CREST, dist(s1, s2), true, straight(s1, s2)),
                new RailLayout.EdgeIn(YARD_SLOPE_CREST, YARD_SLOPE_END, dist(s2, s3), true, straight(s2, s3)));
        // Only the west edge is cut; the switch-east edge, the curve and the slope carry no cut.
        List<SectionGraph.Cut> cuts = List.of(
                new SectionGraph.Cut(YARD_WEST, YARD_JUNCTION, yardWestAt(YARD_INSULATOR[0])));
        // Yard feeders lie at z 9, above LINE_Z, so side() gives -1 for both.
        List<Tap> taps = List.of(
                new Tap(YARD_WEST, YARD_JUNCTION, yardWestAt(YARD_FEEDER_A[0]), side(YARD_FEEDER_A, LINE_Z)),
                new Tap(YARD_JUNCTION, YARD_EAST, yardEastAt(YARD_FEEDER_B[0]), side(YARD_FEEDER_B, LINE_Z)));
        return new Stage(RailLayout.build(edges, cuts), taps, cuts);
    }

    /** Cable block next to a feeder (stage A: same z, stage B: same x). */
    public static int[] cableOf(int[] station) {
        // Stations are matched by contents with Arrays.equals, so a copy of a station array works;
        // any other array, including a cable or bank, throws.
        for (int[][] pair : new int[][][]{
                {FEEDER_A, CABLE_A}, {FEEDER_B, CABLE_B},
                {YARD_FEEDER_A, YARD_CABLE_A}, {YARD_FEEDER_B, YARD_CABLE_B}}) {
            if (Arrays.equals(pair[0], station)) {
                return pair[1];
            }
        }
        throw new IllegalArgumentException("no station at " + Arrays.toString(station));
    }

    /** A point (u, y, w) in a feeder block's local frame, turned by the direction toward its cable. */
    public static double[] onDoor(int[] station, double u, double y, double w) {
        int[] cable = cableOf(station);
        // The steps point from the cable to the station, so a cable at +x gives stepX -1.
        int stepX = station[0] - cable[0];
        int stepZ = station[2] - cable[2];
        double bigU;
        double bigW;
        // Each case turns the unit block so local w points toward the cable, and u and w in 0..1
        // stay inside the station block. Example: FEEDER_A, whose cable is at +x, with u 0.2, y
        // 0.5, w 0.9 gives (9.9, 1.5, 5.8).
        if (stepZ < 0) { bigU = u; bigW = w; }
        else if (stepX < 0) { bigU = w; bigW = 1 - u; }
        else if (stepZ > 0) { bigU = 1 - u; bigW = 1 - w; }
        else { bigU = 1 - w; bigW = u; }
        return new double[]{station[0] + bigU, station[1] + y, station[2] + bigW};
    }

    /** Side of the track at z = edgeZ a station lies on: 1 at or below edgeZ, else -1. */
    public static int side(int[] stationOrPole, int edgeZ) {
        // The +0.5 terms cancel, so perp is station z minus edgeZ, and z equal to edgeZ counts as
        // side 1. FEEDER_A at z 5 against 7 gives 1; YARD_FEEDER_A at z 9 gives -1.
        double perp = stationOrPole[2] + 0.5 - (edgeZ + 0.5);
        return -perp >= 0 ? 1 : -1;
    }

    /** Two-point samples of a straight edge. */
    public static double[] straight(double[] from, double[] to) {
        // Same packed xyz layout as Curve.samples, with only the two end points.
        return new double[]{from[0], from[1], from[2], to[0], to[1], to[2]};
    }

    public static double dist(double[] a, double[] b) {
        // A full 3D distance, so slope edges count their climb: foot to crest is sqrt(16 + 16).
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0])
                + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    /** Whether a block lies in an inclusive box given as {min, max}. */
    public static boolean inside(int[][] box, int x, int y, int z) {
        // Every bound is inclusive; box[0] must hold the minimum corner, or nothing matches.
        return x >= box[0][0] && x <= box[1][0]
                && y >= box[0][1] && y <= box[1][1]
                && z >= box[0][2] && z <= box[1][2];
    }

    /** 1 if x is at or past its nearest bogie, else -1. */
    public static int trailSign(int x) {
        int bestDist = Integer.MAX_VALUE;
        int nearest = 0;
        for (int bogie : CAR_BOGIES) {
            int d = Math.abs(bogie - x);
            // Strict < keeps the first bogie on a tie. With bogies at 0 and 6, offset 3 counts as
            // nearer 0 and gives +1, 5 gives -1, 6 gives +1 and -1 gives -1.
            if (d < bestDist) {
                bestDist = d;
                nearest = bogie;
            }
        }
        return x >= nearest ? +1 : -1;
    }

    /** A stage's rail layout with its taps and cuts. */
    public record Stage(RailLayout layout, List<Tap> taps, List<SectionGraph.Cut> cuts) {
        public List<RailMesher.Tap> meshTaps() {
            // Builds a new list on each call, one RailMesher.Tap per tap, in the same order.
            List<RailMesher.Tap> out = new ArrayList<>();
            for (Tap tap : taps) {
                out.add(tap.mesh());
            }
            return out;
        }
    }

    /** A feeder tap on the edge lo-hi, at a distance along it, on the given side. */
    public record Tap(int lo, int hi, double at, int side) {
        public RailMesher.Tap mesh() {
            // Copies the four values straight across.
            return new RailMesher.Tap(lo, hi, at, side);
        }
    }

    /** A cubic Bézier corner between two points with given headings. */
    public static final class Curve {
        /**
         * The control points lie on each end's heading, handle away from that end.
         */
        private final double[] startPoint, endPoint, startControl, endControl;
        private final double handle, length;

        /** s0, s1: headings at the start and the end, pointing away from each end point. */
        public Curve(double[] start, double[] s0, double[] end, double[] s1) {
            // Cloned so that later changes to the caller's arrays cannot move the curve.
            this.startPoint = start.clone();
            this.endPoint = end.clone();
            // unit returns a zero heading unchanged.
            double[] startHeading = unit(s0), endHeading = unit(s1);
            this.handle = handleLength(start, end, startHeading, endHeading);
            this.startControl = new double[]{start[0] + startHeading[0] * handle, start[1] + startHeading[1] * handle, start[2] + startHeading[2] * handle};
            this.endControl = new double[]{end[0] + endHeading[0] * handle, end[1] + endHeading[1] * handle, end[2] + endHeading[2] * handle};
            // arc length as the sum of 16 chords
            double sum = 0;
            // Both control points must be set before this loop, because at() reads them.
            double[] prev = at(0);
            // For the yard's quarter turn of radius 5.5 this gives about 8.64, close to the true
            // arc π/2 · 5.5.
            for (int k = 1; k <= 16; k++) {
                double[] p = at(k / 16.0);
                sum += dist(p, prev);
                prev = p;
            }
            this.length = sum;
        }

        /**
         * Control handle length: 4/3 * tan(turn / 4) * radius for a turning arc,
         * with fallbacks for S-curves, no turn and parallel normals.
         */
        private static double handleLength(double[] start, double[] end,
                                           double[] startHeading, double[] endHeading) {
            // The angle from the start heading to the reversed end heading, wrapped into [0, 2π)
            // and then folded to the shorter way round, so it ends in [0, π]. For the yard, the
            // reversed end heading -z has atan2 -π/2 and the start has 0, giving 3π/2, folded to
            // π/2.
            double turn = (Math.atan2(-endHeading[2], -endHeading[0])
                    - Math.atan2(startHeading[2], startHeading[0])
                    + 2 * Math.PI) % (2 * Math.PI);
            if (Math.abs(2 * Math.PI - turn) < Math.abs(turn)) {
                turn = 2 * Math.PI - turn;
            }
            // The normals are the headings turned a quarter in the xz plane; y is ignored.
            double[] startNormal = {-startHeading[2], 0, startHeading[0]};
            double[] endNormal = {-endHeading[2], 0, endHeading[0]};
            // A zero turn means the end heading is the exact reverse of the start heading:
            // parallel ends, straight or S-shaped.
            if (Math.abs(turn) < 1e-5) {
                // cc[0] is the distance along the start heading and cc[1] the distance along the
                // end normal to where the two lines meet.
                double[] cc = intersect(start, end, startHeading, endNormal);
                if (cc != null) {
                    double near = Math.min(Math.abs(cc[0]), Math.abs(cc[1]));
                    double far = Math.max(Math.abs(cc[0]), Math.abs(cc[1]));
                    // Only an offset with near above 1.2 and a far-to-near ratio below 3 uses far
                    // - near; every other case falls back to a third of the chord.
                    if (near > 1.2 && far / near > 1.0 && far / near < 3.0) {
                        return far - near; // S-curve
                    }
                }
                return dist(start, end) / 3; // no turn: a third of the chord
            }
            // n is turns per full circle, so π/(2n) equals turn/4; for the yard n is 4 and k = 4/3
            // · tan(π/8) ≈ 0.552.
            double n = 2 * Math.PI / turn;
            final double kCircle = 4.0 / 3.0;
            double k = kCircle * Math.tan(Math.PI / (2 * n));
            // center[1] is the distance along the end normal to where both normals meet, i.e. the
            // radius. For the yard, normals from (9, 7.5) along +z and from (14.5, 2) along -x
            // meet at (9, 2), so u is 5.5 and the handle is about 3.04.
            double[] center = intersect(start, end, startNormal, endNormal);
            if (center == null) {
                return dist(start, end) / 3; // parallel normals: a third of the chord
            }
            double knob = Math.abs(center[1]) * k;
            // A near-zero radius gets a fixed handle of 1.
            return Math.abs(knob) < 1e-5 ? 1.0 : knob; // zero radius
        }

        /** Parameters t, u where p + t*d meets q + u*e in the xz plane, or null when they are parallel. */
        private static double[] intersect(double[] p, double[] q, double[] d, double[] e) {
            // Solves t·d - u·e = q - p by Cramer's rule on the x and z components; y is ignored.
            double rhsX = q[0] - p[0], rhsZ = q[2] - p[2];
            double det = d[0] * e[2] - d[2] * e[0];
            // Near-parallel directions return null, and each caller then falls back to a third of
            // the chord or skips the S-curve case.
            if (Math.abs(det) < 1e-5) {
                return null;
            }
            double t = rhsX * (e[2] / det) - rhsZ * (e[0] / det);
            double u = rhsX * (d[2] / det) - rhsZ * (d[0] / det);
            return new double[]{t, u};
        }

        public double handle() {
            return handle;
        }

        public double length() {
            return length;
        }

        /** Point at fraction t. */
        public double[] at(double t) {
            // De Casteljau: three rounds of linear interpolation between the four points; t 0
            // gives the start point, and t outside 0..1 extrapolates.
            double[] ab = lerp(t, startPoint, startControl);
            double[] bc = lerp(t, startControl, endControl);
            double[] cd = lerp(t, endControl, endPoint);
            return lerp(t, lerp(t, ab, bc), lerp(t, bc, cd));
        }

        /** Packed xyz samples, about four per block of length and at least three. */
        public double[] samples() {
            // Samples are evenly spaced in t, not in distance, with the first at t 0 and the last
            // at t 1; the yard curve of length about 8.64 gives ceil(34.56) + 1 = 36 points.
            int n = Math.max(3, (int) Math.ceil(length * 4) + 1);
            double[] out = new double[3 * n];
            for (int k = 0; k < n; k++) {
                double[] p = at(k / (double) (n - 1));
                out[3 * k] = p[0];
                out[3 * k + 1] = p[1];
                out[3 * k + 2] = p[2];
            }
            return out;
        }

        private static double[] lerp(double t, double[] a, double[] b) {
            return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
        }

        private static double[] unit(double[] v) {
            double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            // A near-zero vector comes back as a copy of itself instead of being divided by almost
            // nothing.
            return length < 1e-9 ? v.clone() : new double[]{v[0] / length, v[1] / length, v[2] / length};
        }
    }
}
