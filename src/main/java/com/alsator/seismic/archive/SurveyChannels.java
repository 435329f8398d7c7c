/*
 * Turns archived blows into per-target chip figures and tells whether any blow is recent. compute
 * walks every cell of every blow and skips cells whose echo time has not yet come. It folds the
 * remaining cells into one running array per target. hot and warm share one window test and differ
 * only in the grace added after listening ends.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.SurveyShells;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-target numbers behind the survey chips, and whether a set of blows is still being heard.
 *
 * <p>A cell counts only once its echo has come back: {@code at} plus the echo time for its distance.
 */
public final class SurveyChannels {
    private SurveyChannels() {
    }

    /** How long after its echo has come back a cell still counts as heard just now. */
    public static final long HEARD_TICKS = 100;

    /** How long after its echo has come back a cell still counts as new. */
    public static final long NEW_TICKS = 12000;

    /** One target's figures: the nearest heard cell, and how many cells were heard in all, lately and just now.
     *  The nearest is measured on x and z only. */
    public record Figures(String target, double nearest, int nearestX, int nearestY, int nearestZ, int nearestKind,
                          long blocks, long fresh, long heard) {
    }

    /**
     * What these blows have heard by {@code now}, per target, measured from {@code (fromX, fromZ)}: the
     * nearest heard cell and how many cells were heard in total, within {@link #NEW_TICKS} and within
     * {@link #HEARD_TICKS}.
     */
    public static Map<String, Figures> compute(List<ArchiveBlow> blows, double fromX, double fromZ, long now) {
        // double[8]: { nearest distance (NaN = none), y, kind, blocks, fresh, heard,
        //              nearest x, nearest z }
        Map<String, double[]> byTarget = new LinkedHashMap<>();
        // Targets keep the order in which they first appear among the blows; several blows of one
        // target pool into the same array.
        for (ArchiveBlow blow : blows) {
            double[] agg = byTarget.computeIfAbsent(
                    blow.target, k -> new double[] { Double.NaN, 0, 0, 0, 0, 0, 0, 0 });
            for (int stored : blow.cells()) {
                int packed = ArchiveBlow.packedOf(stored);
                int dx = SurveyShells.dx(packed);
                int dy = SurveyShells.dy(packed);
                int dz = SurveyShells.dz(packed);
                long heardAt = blow.at + SeismicWave.echoTick(SurveyShells.distanceOf(dx, dy, dz));
                // Example: a cell whose echo landed 50 ticks before now counts in blocks, fresh
                // and heard, while one that landed 500 ticks before counts in blocks and fresh
                // only.
                if (now < heardAt) continue;
                agg[3]++;
                if (now - heardAt <= NEW_TICKS) agg[4]++;
                if (now - heardAt <= HEARD_TICKS) agg[5]++;
                // Distance is measured to the cell's centre on x and z only; a tie keeps the cell
                // found first because the test below is strict.
                double bdx = blow.x + dx + 0.5 - fromX, bdz = blow.z + dz + 0.5 - fromZ;
                double planar = Math.sqrt(bdx * bdx + bdz * bdz);
                if (Double.isNaN(agg[0]) || planar < agg[0]) {
                    agg[0] = planar;
                    agg[1] = blow.y + dy;
                    agg[2] = ArchiveBlow.kindOf(stored);
                    agg[6] = blow.x + dx;
                    agg[7] = blow.z + dz;
                }
            }
        }
        Map<String, Figures> out = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : byTarget.entrySet()) {
            double[] a = e.getValue();
            // A target with no heard cell yet still appears, with nearest NaN and zero for its
            // coordinates, kind and counts.
            out.put(e.getKey(), new Figures(e.getKey(), a[0], (int) a[6], (int) a[1], (int) a[7], (int) a[2],
                    (long) a[3], (long) a[4], (long) a[5]));
        }
        return out;
    }

    /** Whether any of these blows is still listening, or stopped less than {@link #HEARD_TICKS} ago. */
    public static boolean hot(List<ArchiveBlow> blows, long now) {
        return within(blows, now, HEARD_TICKS);
    }

    /** Whether any of these blows is still listening, or stopped less than {@link #NEW_TICKS} ago. */
    public static boolean warm(List<ArchiveBlow> blows, long now) {
        return within(blows, now, NEW_TICKS);
    }

    private static boolean within(List<ArchiveBlow> blows, long now, long ticks) {
        for (ArchiveBlow blow : blows) {
            // True from the blow's start through listenTicks(reach) plus the grace, both ends
            // included; a blow that starts after now never counts.
            if (now >= blow.at && now - blow.at <= SeismicWave.listenTicks(blow.reach)
                    + ticks) return true;
        }
        return false;
    }
}
