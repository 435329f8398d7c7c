/*
 * Builds line segments that outline the scan's lower hemisphere for drawing: four dashed
 * horizontal circles from the rim downward, and twelve dashed meridians from the rim to the lowest
 * point. Each stroke is returned as six coordinates relative to the centre.
 */
package com.alsator.seismic;

import java.util.ArrayList;
import java.util.List;

/**
 * The survey bowl, as a dashed mesh — a lower hemisphere whose equatorial
 * plane is the scanner's own.
 *
 * <p>One vertex pair per stroke. Pure geometry, with no Minecraft in it.</p>
 */
public final class SurveyBowl {
    /** Horizontal bands, rim first. */
    static final int RINGS = 4;

    /** Meridians, round the axis. */
    static final int MERIDIANS = 12;

    private SurveyBowl() {
    }

    /**
     * The dashed mesh's strokes for a bowl of {@code radius}.
     *
     * <p>Every band is a dashed circle — odd bands skewed half a dash — plus
     * dashed meridians from the rim to the bottom.</p>
     *
     * @return {@code x1, y1, z1, x2, y2, z2} per stroke, {@code y ≤ 0}
     */
    public static List<double[]> dashes(double radius, int segments) {
        List<double[]> out = new ArrayList<>();
        // A non-positive radius or fewer than 8 segments yields an empty list.
        if (radius <= 0 || segments < 8) {
            return out;
        }
        int seg = segments - segments % 2; // even, so a half-skew is a dash
        for (int ring = 0; ring < RINGS; ring++) {
            // Band latitudes are 0, π/8, π/4 and 3π/8. The rim is therefore a full-radius circle
            // at y = 0, and the lowest band sits above the bottom point, which only the meridians
            // reach.
            double lat = Math.PI / 2 * ring / RINGS;
            double y = -radius * Math.sin(lat);
            double rr = radius * Math.cos(lat);
            double skew = ring % 2 == 0 ? 0 : Math.PI / seg;
            // Each band draws every other arc of size 2π/seg: 32 segments give 16 dashes per band,
            // and odd bands are rotated by π/32.
            for (int i = 0; i < seg; i += 2) {
                double a0 = 2 * Math.PI * i / seg + skew;
                double a1 = 2 * Math.PI * (i + 1) / seg + skew;
                out.add(new double[]{rr * Math.cos(a0), y, rr * Math.sin(a0),
                        rr * Math.cos(a1), y, rr * Math.sin(a1)});
            }
        }
        // Each meridian is cut into seg/4 steps, with a minimum of 4, and every other step is
        // drawn. For example, 32 segments give 8 steps, with dashes starting at steps 0, 2, 4 and
        // 6.
        int steps = Math.max(4, seg / 4);
        for (int m = 0; m < MERIDIANS; m++) {
            double a = 2 * Math.PI * m / MERIDIANS;
            double cos = Math.cos(a), sin = Math.sin(a);
            for (int i = 0; i < steps; i += 2) {
                double p0 = Math.PI / 2 * i / steps;
                double p1 = Math.PI / 2 * Math.min(steps, i + 1) / steps;
                out.add(new double[]{radius * Math.cos(p0) * cos, -radius * Math.sin(p0),
                        radius * Math.cos(p0) * sin,
                        radius * Math.cos(p1) * cos, -radius * Math.sin(p1),
                        radius * Math.cos(p1) * sin});
            }
        }
        return out;
    }
}
