/*
 * Stores survey readings for each sample of a spline and turns them into distances, terrain arrays
 * and warning ranges. Each sample index owns one slot in several parallel arrays: heights below
 * and to each side, a ground class byte, clamped headroom and a timestamp. A stamp of
 * Long.MIN_VALUE marks a sample as never surveyed. set fills one slot at a time, while grade,
 * crossSlope and bump read neighbouring heights through offset, which wraps on closed splines.
 * firstWall and firstUnknown walk forward by arc length, terrain packs per-sample values for
 * SpeedPlan, and issues classifies every sample and then merges equal neighbours into ranges.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public final class PathSurvey {
    /**
     * crossSlope divides the left-minus-right height by twice this value; for example, a left side
     * 1.0 higher than the right gives 1.0 / 3.0 ≈ 0.33, which is above CROSS_AMBER.
     */
    public static final double TRACK = 1.5;
    public static final double BUMP = 0.3;
    /**
     * set clamps headroom to -1..HEADROOM_MAX, and both headroom checks treat -1 and HEADROOM_MAX
     * itself as never blocking.
     */
    public static final int HEADROOM_MAX = 8;
    /**
     * These are tan limits: 0.3 is about 17 degrees and turns a sample amber, and 0.6 is about 31
     * degrees and turns it red.
     */
    public static final double CROSS_AMBER = 0.3;
    public static final double CROSS_RED = 0.6;

    private final long version;
    private final PathSpline sp;
    private final int n;

    /**
     * All height arrays start as NaN, which offset and crossSlope treat as "no reading".
     */
    private final float[] ground;
    private final float[] left;
    private final float[] right;
    private final byte[] cls;
    private final byte[] head;
    /**
     * Long.MIN_VALUE is the single "unsurveyed" marker that every reader checks before trusting
     * cls or head.
     */
    private final long[] stamp;
    /**
     * Holds free text only for samples whose last set call had non-empty text.
     */
    private final Map<Integer, String> detail = new HashMap<>();
    private int surveyed;

    public PathSurvey(long version, PathSpline sp) {
        this.version = version;
        this.sp = sp;
        this.n = sp.sampleCount();
        this.ground = new float[n];
        this.left = new float[n];
        this.right = new float[n];
        this.cls = new byte[n];
        this.head = new byte[n];
        this.stamp = new long[n];
        Arrays.fill(ground, Float.NaN);
        Arrays.fill(left, Float.NaN);
        Arrays.fill(right, Float.NaN);
        Arrays.fill(head, (byte) -1);
        Arrays.fill(stamp, Long.MIN_VALUE);
    }

    public long version() {
        return version;
    }

    public PathSpline spline() {
        return sp;
    }

    public int size() {
        return n;
    }

    public int surveyedCount() {
        return surveyed;
    }

    public boolean complete() {
        return surveyed >= n;
    }

    public void set(int index, double directlyBelowY, double leftSideY, double rightSideY,
            Ground g, int ceilingHeadroom, String text, long when) {
        if (index < 0 || index >= n) return;
        // Only the first fill of a slot counts, so resurveying a sample never pushes surveyed past
        // n.
        if (stamp[index] == Long.MIN_VALUE) surveyed++;
        ground[index] = (float) directlyBelowY;
        left[index] = (float) leftSideY;
        right[index] = (float) rightSideY;
        cls[index] = (byte) g.ordinal();
        // Out-of-range headroom is clamped, so 12 becomes 8 and -5 becomes -1.
        head[index] = (byte) Math.max(-1, Math.min(HEADROOM_MAX, ceilingHeadroom));
        stamp[index] = when;
        // Null or empty text removes older wording, so a resurvey never keeps stale detail.
        if (text != null && !text.isEmpty()) detail.put(index, text); else detail.remove(index);
    }

    public Ground ground(int index) {
        // An unsurveyed slot still holds byte 0, so it must report UNKNOWN rather than the
        // ordinal-0 ground.
        if (index < 0 || index >= n || stamp[index] == Long.MIN_VALUE) return Ground.UNKNOWN;
        return Ground.byOrdinal(cls[index]);
    }

    public double groundY(int index) {
        return index < 0 || index >= n ? Double.NaN : ground[index];
    }

    public int headroom(int index) {
        return index < 0 || index >= n ? -1 : head[index];
    }

    public long stamp(int index) {
        return index < 0 || index >= n ? Long.MIN_VALUE : stamp[index];
    }

    /**
     * Gives rise over run between samples four back and four ahead; both must have heights, so on
     * an open spline b - a is always 8. For example, a step of 0.5 and a rise of 1.0 give a run of
     * 4 and a grade of 0.25. The guard returns 0 when the step is zero.
     */
    public double grade(int index) {
        int a = offset(index, -4);
        int b = offset(index, 4);
        if (a < 0 || b < 0) return Double.NaN;
        double run = sp.closed() ? 8 * sp.step() : (b - a) * sp.step();
        return run < 1.0e-6 ? 0.0 : (ground[b] - ground[a]) / run;
    }

    public double crossSlope(int index) {
        if (index < 0 || index >= n || Float.isNaN(left[index]) || Float.isNaN(right[index])) {
            return Double.NaN;
        }
        // The result is positive when the left side is higher.
        return (left[index] - right[index]) / (2 * TRACK);
    }

    /**
     * Compares the height to the mean of the samples two either side; for example, 5.4 against
     * neighbours of 5.0 gives 0.4, which exceeds BUMP.
     */
    public double bump(int index) {
        int a = offset(index, -2);
        int b = offset(index, 2);
        if (a < 0 || b < 0 || Float.isNaN(ground[index])) return Double.NaN;
        return ground[index] - 0.5 * (ground[a] + ground[b]);
    }

    /**
     * Returns -1 past the ends of an open spline or when the neighbour has no height; on a closed
     * spline -1 wraps to n - 1.
     */
    private int offset(int index, int by) {
        int j = index + by;
        if (sp.closed()) j = Math.floorMod(j, n);
        else if (j < 0 || j >= n) return -1;
        return Float.isNaN(ground[j]) ? -1 : j;
    }

    /**
     * Steps forward by one sample spacing and returns the first surveyed ground wall or low
     * ceiling, with ahead measured from fromS. Unsurveyed samples are skipped, not treated as
     * walls. It returns null at maxMetres or at the end of an open spline.
     */
    public Wall firstWall(double fromS, double maxMetres, boolean amphibious, double clearance,
            @Nullable Pathway named) {
        if (n == 0) return null;
        double step = sp.step();
        for (double d = 0; d <= maxMetres; d += step) {
            double s = fromS + d;
            // The small tolerance keeps a sample exactly at the spline's length from being lost to
            // rounding.
            if (!sp.closed() && s > sp.length() + 1.0e-9) break;
            int i = index(s);
            if (stamp[i] == Long.MIN_VALUE) continue;
            Ground g = Ground.byOrdinal(cls[i]);
            if (g.wallFor(amphibious)) {
                return new Wall(d, i, g, words(i, g, named));
            }
            // For example, headroom 2 with clearance 2.5 blocks, while headroom 3 does not.
            if (head[i] >= 0 && head[i] < HEADROOM_MAX && head[i] + 1.0e-9 < clearance) {
                return new Wall(d, i, Ground.BLOCKED,
                        "a ceiling " + head[i] + " blocks up " + near(i, named));
            }
        }
        return null;
    }

    /**
     * Returns the distance to the first never-surveyed sample, or infinity if every sample within
     * range is surveyed.
     */
    public double firstUnknown(double fromS, double maxMetres) {
        if (n == 0) return Double.POSITIVE_INFINITY;
        double step = sp.step();
        for (double d = 0; d <= maxMetres; d += step) {
            double s = fromS + d;
            if (!sp.closed() && s > sp.length() + 1.0e-9) break;
            if (stamp[index(s)] == Long.MIN_VALUE) return d;
        }
        return Double.POSITIVE_INFINITY;
    }

    public double grip(int index) {
        return ground(index).grip;
    }

    /**
     * Unknown samples get grip 1.0 and NaN shape values, while known ones use their ground grip
     * and the derived grade, cross slope and bump.
     */
    public SpeedPlan.Terrain terrain() {
        double[] g = new double[n];
        double[] s = new double[n];
        double[] c = new double[n];
        double[] b = new double[n];
        for (int i = 0; i < n; i++) {
            boolean known = stamp[i] != Long.MIN_VALUE;
            g[i] = known ? Ground.byOrdinal(cls[i]).grip : 1.0;
            s[i] = known ? grade(i) : Double.NaN;
            c[i] = known ? crossSlope(i) : Double.NaN;
            b[i] = known ? bump(i) : Double.NaN;
        }
        return new SpeedPlan.Terrain(g, s, c, b);
    }

    /**
     * Rounds to the nearest sample; for example, a step of 0.5 and s = 1.3 give floor(2.6 + 0.5) =
     * 3. Closed splines wrap the index and open ones clamp it to 0..n-1.
     */
    public int index(double s) {
        if (n <= 1) return 0;
        int i = (int) Math.floor(sp.wrap(s) / sp.step() + 0.5);
        return sp.closed() ? Math.floorMod(i, n) : Math.max(0, Math.min(n - 1, i));
    }

    private String words(int index, Ground g, @Nullable Pathway named) {
        String said = detail.get(index);
        // For BLOCKED, stored detail replaces the whole message, including the place.
        if (g == Ground.BLOCKED && said != null) return said;
        String place = near(index, named);
        String what = switch (g) {
            case WATER -> "water " + place;
            case LAVA -> "lava " + place;
            case DROP -> "a drop " + place;
            case HURT -> (said != null ? said : "a block that hurts") + " " + place;
            case BLOCKED -> "a block in the way " + place;
            default -> g.key + " " + place;
        };
        return what;
    }

    /**
     * Names the pathway node nearest the sample, or gives an empty string when there is no pathway
     * or the spline node has no matching pathway node.
     */
    private String near(int index, @Nullable Pathway named) {
        if (named == null) return "";
        int node = sp.nearestNode(sp.sampleS(index));
        if (node < 0 || node >= named.nodes().size()) return "";
        return "at " + named.label(named.nodes().get(node).id());
    }

    /**
     * The first pass gives each sample a level, reason and suggested fix; the second merges runs
     * into Issue ranges.
     */
    public List<Issue> issues(@Nullable Pathway named, boolean amphibious, double clearance) {
        SegmentCheck.Level[] level = new SegmentCheck.Level[n];
        String[] reason = new String[n];
        Fix[] fix = new Fix[n];
        Arrays.fill(level, SegmentCheck.Level.FINE);
        Arrays.fill(fix, Fix.NONE);
        for (int i = 0; i < n; i++) {
            if (stamp[i] == Long.MIN_VALUE) {
                level[i] = SegmentCheck.Level.UNKNOWN;
                reason[i] = "not surveyed yet";
                continue;
            }
            Ground g = Ground.byOrdinal(cls[i]);
            // Water for an amphibious vehicle is checked before the wall test, so it is only
            // amber.
            if (g == Ground.WATER && amphibious) {
                level[i] = SegmentCheck.Level.AMBER;
                reason[i] = "water: amphibious vehicles only";
            } else if (g.wall) {
                level[i] = SegmentCheck.Level.RED;
                reason[i] = words(i, g, named);
                fix[i] = switch (g) {
                    case WATER, LAVA, DROP, HURT -> Fix.MOVE_NODE;
                    case BLOCKED -> Fix.CLEAR;
                    default -> Fix.NONE;
                };
            } else if (head[i] >= 0 && head[i] < HEADROOM_MAX && head[i] < clearance) {
                level[i] = SegmentCheck.Level.RED;
                reason[i] = "a ceiling " + head[i] + " blocks up " + near(i, named);
                fix[i] = Fix.MOVE_NODE;
            } else if (g == Ground.SLIPPERY) {
                level[i] = SegmentCheck.Level.AMBER;
                reason[i] = "ice: a tenth of the grip, slow and early";
            } else if (g == Ground.SOFT) {
                level[i] = SegmentCheck.Level.AMBER;
                reason[i] = "soft ground: a third of the grip";
            }
            double cross = crossSlope(i);
            // This relies on the declaration order of Level, so cross slope replaces only levels
            // ordered before AMBER. For example, 0.5 gives amber with "a 27 degree lean".
            if (Double.isFinite(cross) && Math.abs(cross) > CROSS_AMBER
                    && level[i].ordinal() < SegmentCheck.Level.AMBER.ordinal()) {
                boolean red = Math.abs(cross) > CROSS_RED;
                level[i] = red ? SegmentCheck.Level.RED : SegmentCheck.Level.AMBER;
                reason[i] = String.format(java.util.Locale.ROOT,
                        "a %.0f degree lean across the road",
                        Math.toDegrees(Math.atan(Math.abs(cross))));
                fix[i] = red ? Fix.MOVE_NODE : Fix.NONE;
            }
            double b = bump(i);
            // A bump or dip only marks samples that are still FINE.
            if (Double.isFinite(b) && Math.abs(b) > BUMP
                    && level[i] == SegmentCheck.Level.FINE) {
                level[i] = SegmentCheck.Level.AMBER;
                reason[i] = b > 0 ? "a bump" : "a dip";
            }
        }
        // A run is consecutive samples with an equal level and reason. The loop goes up to n so
        // that the last run is flushed, FINE runs are dropped, and runs never join across the wrap
        // of a closed spline.
        List<Issue> out = new ArrayList<>();
        int runStart = -1;
        for (int i = 0; i <= n; i++) {
            boolean same = i < n && runStart >= 0
                    && level[i] == level[runStart] && eq(reason[i], reason[runStart]);
            if (same) continue;
            if (runStart >= 0 && level[runStart] != SegmentCheck.Level.FINE) {
                int last = Math.min(i, n) - 1;
                int node = -1;
                if (fix[runStart] == Fix.MOVE_NODE) node = nodeOn(named, runStart, last);
                Fix move = fix[runStart];
                // A move suggestion without a nearby node is downgraded to no fix.
                if (move == Fix.MOVE_NODE && node < 0) move = Fix.NONE;
                out.add(new Issue(level[runStart], sp.sampleS(runStart),
                        sp.sampleS(last), reason[runStart], move, node));
            }
            runStart = i < n ? i : -1;
        }
        return out;
    }

    /**
     * Returns the id, not the index, of the node lying inside [s0, s1] (gap 0) or else the nearest
     * one within 3.0 of either end. On equal gaps the earliest node wins.
     */
    private int nodeOn(@Nullable Pathway named, int a, int b) {
        if (named == null) return -1;
        double s0 = sp.sampleS(a);
        double s1 = sp.sampleS(b);
        int best = -1;
        double bestGap = 3.0;
        for (int i = 0; i < named.nodes().size() && i < sp.nodeCount(); i++) {
            double ns = sp.nodeS(i);
            double gap = ns >= s0 && ns <= s1 ? 0.0
                    : Math.min(Math.abs(sp.signedDelta(ns, s0)), Math.abs(sp.signedDelta(ns, s1)));
            if (gap < bestGap) {
                bestGap = gap;
                best = named.nodes().get(i).id();
            }
        }
        return best;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * ahead is the distance from the search start, and sample is the index that stopped the
     * search.
     */
    public record Wall(double ahead, int sample, Ground ground, String what) {}

    public enum Fix { NONE, MOVE_NODE, FAIR, AMPHIBIOUS, CLEAR, WIDEN }

    public record Issue(SegmentCheck.Level level, double from, double to, String why,
            Fix fix, int node) {}
}
