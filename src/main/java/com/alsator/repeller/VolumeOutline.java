/*
 * Builds wireframe outlines centred on the origin as lists of polylines. Each polyline is a flat
 * array of x, y, z triples. A sphere is made of latitude rings plus pole-to-pole meridian arcs,
 * and a column is made of evenly spaced horizontal rings plus vertical posts.
 */
package com.alsator.repeller;

import java.util.ArrayList;
import java.util.List;

public final class VolumeOutline {

    private VolumeOutline() {
    }

    public static List<double[]> sphere(double radius, int rings, int meridians, int ringSegments) {
        List<double[]> polylines = new ArrayList<>();
        for (int i = 1; i <= rings; i++) {
            // The latitude range is split into rings + 1 bands, so neither pole gets a degenerate
            // ring. For example, rings = 3 gives latitudes of -45°, 0° and 45°.
            double lat = -Math.PI / 2 + Math.PI * i / (rings + 1);
            polylines.add(ring(radius * Math.cos(lat), radius * Math.sin(lat), ringSegments));
        }
        // Each arc spans half a turn, so it gets half the ring's segment count, with a minimum of
        // 2.
        int meridianSegments = Math.max(2, ringSegments / 2);
        for (int m = 0; m < meridians; m++) {
            double lon = 2 * Math.PI * m / meridians;
            double[] arc = new double[(meridianSegments + 1) * 3];
            for (int i = 0; i <= meridianSegments; i++) {
                double lat = -Math.PI / 2 + Math.PI * i / meridianSegments;
                arc[i * 3] = radius * Math.cos(lat) * Math.cos(lon);
                arc[i * 3 + 1] = radius * Math.sin(lat);
                arc[i * 3 + 2] = radius * Math.cos(lat) * Math.sin(lon);
            }
            polylines.add(arc);
        }
        return polylines;
    }

    public static List<double[]> column(double radius, double minY, double maxY,
                                        int rings, int posts, int ringSegments) {
        List<double[]> polylines = new ArrayList<>();
        // At least two rungs keeps the divisor rungs - 1 non-zero and always draws both the bottom
        // ring and the top ring.
        int rungs = Math.max(2, rings);
        for (int i = 0; i < rungs; i++) {
            double y = minY + (maxY - minY) * i / (rungs - 1);
            polylines.add(ring(radius, y, ringSegments));
        }
        for (int p = 0; p < posts; p++) {
            double angle = 2 * Math.PI * p / posts;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            // Each post is a single two-point line from minY to maxY. With posts = 0 no posts are
            // drawn.
            polylines.add(new double[]{x, minY, z, x, maxY, z});
        }
        return polylines;
    }

    public static double[] ring(double radius, double y, int segments) {
        // Fewer than 3 segments is raised to 3. The array holds seg + 1 points because the last
        // point repeats the first.
        int seg = Math.max(3, segments);
        double[] pts = new double[(seg + 1) * 3];
        for (int i = 0; i <= seg; i++) {
            // Using i % seg makes the final point use angle 0 exactly, so the loop closes without
            // a floating-point gap.
            double angle = 2 * Math.PI * (i % seg) / seg;
            pts[i * 3] = radius * Math.cos(angle);
            pts[i * 3 + 1] = y;
            pts[i * 3 + 2] = radius * Math.sin(angle);
        }
        return pts;
    }
}
