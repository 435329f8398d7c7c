/*
 * Reads the recorded series of every train on one line, finds each moment a train passes one
 * chosen interior stop, and turns those moments into headways, waiting figures, a grade and the
 * share of samples spent in each of four states. report calls of once per line. of asks
 * RailHistory for the line's chainage and for each train's series, passes every series through
 * collect, then reduces the collected crossings with headways and waits. The helpers after that
 * only read a finished Report to build text or timetable figures, and worst depends on the order
 * that report sorts into.
 */
package com.alsator.train.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Turns the recorded {@link RailHistory.Series} of a line's trains into a report on how evenly
 * the trains pass one fixed point of the line.
 *
 * <p>The measuring point is an interior stop near the middle of the line, measured in chain units
 * ({@link LineChainage}). Every crossing of it is taken from the recorded track, and consecutive
 * crossings in one direction give the headways. From them follows the extra average wait that
 * uneven gaps cost a passenger arriving at a random moment:
 * {@code excess = <h^2> / (2*<h>) - <h>/2 = <h>/2 * (cv^2)}, in seconds, shown beside the
 * coefficient of variation {@code cv}.
 *
 * <p>The grade is a threshold test on the coefficient of variation: up to {@link #REGULAR_CV} is a
 * regular line, up to {@link #BUNCHED_CV} uneven, and more is bunched.
 */
@OnlyIn(Dist.CLIENT)
public final class RailPerformance {

    private RailPerformance() {
    }

    /** The judged grade. {@link #UNKNOWN} while too little history for a judgement. */
    public enum Grade {
        REGULAR, UNEVEN, BUNCHED, UNKNOWN
    }

    /** The minimum crossings from which a grade is given. */
    public static final int MIN_CROSSINGS = 3;

    /** cv up to this is a regular line. */
    public static final float REGULAR_CV = 0.30f;
    /** cv above this is a bunched line. */
    public static final float BUNCHED_CV = 0.55f;

    /**
     * Everything the overview shows about one line.
     *
     * @param headways       consecutive headways at the measuring point, in seconds, in order
     * @param meanHeadway    the mean headway
     * @param worstHeadway   the largest gap
     * @param bestHeadway    the smallest gap
     * @param cv             standard deviation of the headways over their mean
     * @param scheduledWait  mean/2: the wait with perfectly even gaps
     * @param actualWait     <h^2>/(2*<h>): what an arrival at a random moment really gets
     * @param excessWait     the addition that uneven gaps cost, in seconds;
     *                       actualWait - scheduledWait
     * @param cycleTime      the mean time one train takes to go round the line once
     * @param dwellShare     fraction of the recorded samples spent at a platform
     */
    public record Report(int lineIndex, String label, Grade grade, int trains, int crossings,
                         float[] headways, float meanHeadway, float worstHeadway, float bestHeadway,
                         float cv, float scheduledWait, float actualWait, float excessWait,
                         float cycleTime, float movingShare, float dwellShare,
                         float heldShare, float faultShare, String cutPoint) {

        /** Whether a grade is given at all. */
        public boolean measured() {
            // The only UNKNOWN report comes from of when there are fewer than two headways,
            // because grade never returns UNKNOWN.
            return grade != Grade.UNKNOWN;
        }

        /** The fraction of the samples that was spent standing still somewhere. */
        public float stoppedShare() {
            // When at least one state sample was counted, the four shares add up to 1, so this
            // equals 1 minus movingShare.
            return dwellShare + heldShare + faultShare;
        }
    }

    /**
     * The report for every line of the map: judged lines first, then by the largest excess wait.
     */
    public static List<Report> report(RailMap map) {
        // Lines for which of returns null are dropped, so the list can be shorter than
        // map.lines(), and each report keeps its original position in lineIndex.
        List<Report> out = new ArrayList<>();
        for (int i = 0; i < map.lines().size(); i++) {
            Report r = of(map, i);
            if (r != null) out.add(r);
        }
        // Measured reports come first, and within each group the larger excess wait goes first.
        // Unmeasured reports all carry excessWait 0, so they compare equal and, because List.sort
        // is stable, stay in line order.
        out.sort((a, b) -> {
            if (a.measured() != b.measured()) return a.measured() ? -1 : 1;
            return Float.compare(b.excessWait(), a.excessWait());
        });
        return out;
    }

    /**
     * Builds the report of one line. {@code null} when the line has no trains, fewer than two
     * nodes or no usable chainage.
     */
    public static Report of(RailMap map, int lineIndex) {
        if (map == null || lineIndex < 0 || lineIndex >= map.lines().size()) return null;
        RailMap.Line line = map.lines().get(lineIndex);
        if (line.trains.isEmpty() || line.nodes.size() < 2) return null;

        // A total of 1 or less counts as no usable length. collect tests jumps against half of
        // this total.
        LineChainage chain = RailHistory.chainage(map, lineIndex);
        if (chain.isEmpty() || chain.total <= 1f) return null;

        // Measure at an interior stop near the middle of the line.
        int cut = Math.max(1, Math.min(chain.stopCount() - 2, chain.stopCount() / 2));
        // cut takes stop index stopCount/2 but keeps it between 1 and stopCount-2, so the end
        // stops are avoided where possible. For example, 6 stops give min(4, 3) = 3, and 5 stops
        // give 2. mid is the chain position that every series is tested against.
        float mid = chain.chain[cut];
        RailMap.Node stop = chain.node(cut);
        String cutName = stop == null ? "the midpoint" : stop.name;

        // The crossings of all trains go into one list, so the headways are gaps between
        // successive trains and not within one train.
        List<float[]> passings = new ArrayList<>();   // {time, 1 if crossed upward else 0}
        // lap timing: summed time between seam crossings + number of laps
        float[] dwell = {0f, 0f};
        // Only trains whose series has at least two samples are counted. The same count later
        // serves as N in idealHeadway.
        int trainsHeard = 0;
        // The Report maps index 0 to moving, 1 to at a platform, 2 to held and 3 to faulted,
        // matching stoppedState.
        int[] states = new int[4];                    // indexed by series.state(i)
        for (UUID id : line.trains) {
            RailHistory.Series s = RailHistory.of(id);
            if (s == null || s.size() < 2) continue;
            trainsHeard++;
            collect(s, chain.total, mid, passings, dwell, states);
        }

        // There is one gap fewer than the crossings kept in the chosen direction, so two gaps need
        // three same-direction crossings.
        float[] gaps = headways(passings);
        int samples = states[0] + states[1] + states[2] + states[3];
        // collect fills dwell with the summed lap time and the lap count. Their quotient becomes
        // the report's cycleTime, and it is 0 when no lap was closed.
        float meanDwell = dwell[1] > 0 ? dwell[0] / dwell[1] : 0f;
        // With fewer than two gaps no spread can be judged. The report keeps the counts, shares
        // and cycle time, but every headway figure is zero.
        if (gaps.length < 2) {
            return new Report(lineIndex, line.label(map), Grade.UNKNOWN, trainsHeard,
                    passings.size(), gaps, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    meanDwell, share(states[0], samples), share(states[1], samples),
                    share(states[2], samples), share(states[3], samples), cutName);
        }

        Waits waits = waits(gaps);
        float worst = 0f;
        float best = Float.MAX_VALUE;
        for (float g : gaps) {
            worst = Math.max(worst, g);
            best = Math.min(best, g);
        }
        return new Report(lineIndex, line.label(map), grade(waits.cv()),
                trainsHeard, passings.size(), gaps, waits.mean(), worst, best, waits.cv(),
                waits.scheduled(), waits.actual(), waits.excess(),
                meanDwell, share(states[0], samples), share(states[1], samples),
                share(states[2], samples), share(states[3], samples), cutName);
    }

    /** Waiting times around a mean headway. */
    public record Waits(float mean, float cv, float scheduled, float actual, float excess) {}

    /**
     * What a set of headways means in waiting time. For perfectly regular headways {@code actual}
     * equals {@code scheduled}; uneven headways raise {@code actual} at the same mean headway.
     */
    public static Waits waits(float[] gaps) {
        if (gaps == null || gaps.length == 0) return new Waits(0f, 0f, 0f, 0f, 0f);
        float sum = 0f, sq = 0f;
        for (float g : gaps) {
            sum += g;
            sq += g * g;
        }
        float mean = sum / gaps.length;
        if (mean <= 0f) return new Waits(0f, 0f, 0f, 0f, 0f);
        // This is the population variance, computed as the mean of the squares minus the square of
        // the mean. Float rounding can push it just below zero for equal gaps, so it is clamped
        // before the square root.
        float variance = Math.max(0f, sq / gaps.length - mean * mean);
        float cv = (float) Math.sqrt(variance) / mean;
        float scheduled = mean * 0.5f;
        // Worked example for gaps {60, 120}: sum 180, sq 18000, mean 90, variance 900, cv 0.333,
        // scheduled 45, actual 18000/2/180 = 50, excess 5 seconds. grade then gives UNEVEN.
        float actual = sq / gaps.length / (2f * mean);       // = mean/2 * (1 + cv^2)
        return new Waits(mean, cv, scheduled, actual, Math.max(0f, actual - scheduled));
    }

    /** Coefficient of variation -> grade. */
    public static Grade grade(float cv) {
        // Both bounds are inclusive, so a cv of exactly 0.30 is REGULAR and exactly 0.55 is
        // UNEVEN. A NaN cv fails both tests and falls through to BUNCHED.
        if (cv <= REGULAR_CV) return Grade.REGULAR;
        if (cv <= BUNCHED_CV) return Grade.UNEVEN;
        return Grade.BUNCHED;
    }

    // ---- internals -----------------------------------------------------------------------

    /**
     * Walks a series: counts the sample states, collects all crossings of {@code cut} as
     * {@code {time, crossedUpward}} and sums up the lap times between seam crossings.
     */
    private static void collect(RailHistory.Series s, float total, float cut,
                                List<float[]> passings, float[] dwell, int[] states) {
        // Each seam jump after the first adds the time since stayStart as one lap and restarts it.
        // The stretches before the first seam and after the last seam are never added.
        float stayStart = Float.NaN;     // time of the last seam crossing; NaN = none yet
        for (int i = 0; i < s.size(); i++) {
            byte st = s.state(i);
            // States outside 0 to 3 are ignored, so they don't enlarge the sample total that the
            // shares divide by.
            if (st >= 0 && st < states.length) states[st]++;

            if (i == 0) continue;
            float t0 = s.time(i - 1), t1 = s.time(i);
            // Steps where time does not advance are dropped, so every interpolated crossing lies
            // inside an increasing time interval.
            if (t1 <= t0) continue;                      // time did not advance
            float c0 = s.chain(i - 1), c1 = s.chain(i);
            // A jump larger than half the line length is taken as wrapping round the end, e.g.
            // total 1000 going from 990 to 10. Interpolating across it would invent crossings, so
            // the step only closes a lap.
            if (Math.abs(c1 - c0) > total * 0.5f) {
                // jumped across the cycle seam: close the lap, link nothing through it
                if (!Float.isNaN(stayStart)) {
                    dwell[0] += t1 - stayStart;
                    dwell[1]++;
                }
                stayStart = t1;
                continue;
            }

            // The half-open tests are mutually exclusive. A sample exactly at cut counts as
            // reached going up and as left going down.
            boolean forward = c0 < cut && c1 >= cut;
            boolean backward = c0 >= cut && c1 < cut;
            if (forward || backward) {
                // Example: cut 400 between c0 380 at time 10 and c1 420 at time 12 gives frac 0.5
                // and a crossing at 11. Either test holding implies c1 differs from c0, so the
                // division is defined.
                float frac = (cut - c0) / (c1 - c0);
                passings.add(new float[]{t0 + frac * (t1 - t0), forward ? 1f : 0f});
            }
        }
    }

    /**
     * <b>One direction only</b>: takes the crossings of the more frequent direction, sorts them by
     * time and returns the gaps between consecutive ones.
     */
    private static float[] headways(List<float[]> passings) {
        int rising = 0;
        for (float[] p : passings) if (p[1] > 0.5f) rising++;
        // Ties go to the rising direction: 3 up and 3 down give 6 >= 6. Keeping one direction
        // avoids pairing trains that run opposite ways.
        boolean takeRising = rising * 2 >= passings.size();
        List<Float> times = new ArrayList<>();
        for (float[] p : passings) if ((p[1] > 0.5f) == takeRising) times.add(p[0]);
        // The crossings were appended train by train, so only sorting by time makes the
        // differences gaps between successive trains, each zero or more.
        times.sort(Float::compare);
        if (times.size() < 2) return new float[0];
        float[] h = new float[times.size() - 1];
        for (int i = 0; i < h.length; i++) h[i] = times.get(i + 1) - times.get(i);
        return h;
    }

    private static float share(int part, int all) {
        return all <= 0 ? 0f : part / (float) all;
    }

    /** A short, verdict-style description without time units. */
    public static String describe(Report r) {
        if (r == null || !r.measured()) return "not enough passings yet";
        return switch (r.grade()) {
            case REGULAR -> "running to an even gap";
            case UNEVEN -> "gaps are uneven";
            case BUNCHED -> "trains are running in convoy";
            default -> "";
        };
    }

    /** Seconds -> clock ("1m 30s", "2m", "45s"). */
    public static String clock(float seconds) {
        // NaN fails the <= test, so it is checked separately. Zero, negative and NaN values all
        // print as a dash.
        if (seconds <= 0f || Float.isNaN(seconds)) return "-";
        int sec = Math.round(seconds);
        if (sec < 60) return sec + "s";
        int min = sec / 60;
        int rest = sec % 60;
        // Under an hour, whole minutes drop the seconds: 120 gives 2m and 90 gives 1m 30s. From an
        // hour on, seconds are discarded: 3725 is 62 minutes and prints 1h 2m.
        if (min < 60) return rest == 0 ? min + "m" : min + "m " + rest + "s";
        return (min / 60) + "h " + (min % 60) + "m";
    }

    /** The ideal headway of a balanced timetable: C/N. */
    public static float idealHeadway(Report r) {
        // Example: a 600 second cycle with 4 trains gives 150 seconds. Zero trains or no closed
        // lap give 0.
        return r == null || r.trains() <= 0 || r.cycleTime() <= 0f ? 0f : r.cycleTime() / r.trains();
    }

    /** The headway that one train more would bring: C/(N+1). */
    public static float headwayWithOneMore(Report r) {
        // 600 seconds with 4 trains gives 120. Because trains is a count starting at zero, N+1 is
        // never zero.
        return r == null || r.cycleTime() <= 0f ? 0f : r.cycleTime() / (r.trains() + 1);
    }

    /** The first judged line of a list, or {@code null} when nothing is judged. */
    public static Report worst(List<Report> all) {
        // After report, the first measured entry is the judged line with the largest excess wait.
        for (Report r : all) if (r.measured()) return r;
        return null;
    }

    /** Whether a sample state is a stopped one (at a platform, held or faulted). */
    public static boolean stoppedState(byte state) {
        return state == 1 || state == 2 || state == 3;
    }
}
