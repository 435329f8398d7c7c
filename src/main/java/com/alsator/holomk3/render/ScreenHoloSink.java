/*
 * Projects the painter's 3D paint-space geometry onto a flat PanelSurface, using a pinhole camera
 * built from an eye and a target. tri and text draw immediately. Solid triangles are queued with
 * their centroid distance and drawn farthest first only when flushSolids runs, so a caller must
 * call flushSolids after painting or no solids appear. Points at or behind the near limit are
 * dropped, and the whole triangle or label goes with them.
 */
package com.alsator.holomk3.render;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * A 2D sink: the same painter, projected with perspective into a PanelSurface.
 */
@OnlyIn(Dist.CLIENT)
public final class ScreenHoloSink implements HoloSink {
    private final PanelSurface out;
    private final Rect area;
    private final Vector3f eye;
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final float focal;
    private final float pixelSize;
    /**
     * Queued solid triangles: filled by solid and emptied only by flushSolids.
     */
    private final List<Solid> solids = new ArrayList<>();

    /**
     * Keeps the untransformed vertices so projection happens at flush time. depth is the distance
     * from the eye to the centroid.
     */
    private record Solid(float[] xyz, int c1, int c2, int c3, float depth) {
    }

    /**
     * {@code fovDegrees} is the vertical field of view; the pixel size used for LOD is derived
     * from it and the eye-to-target distance.
     */
    public ScreenHoloSink(final PanelSurface out, final Rect area, final Vector3f eye,
                          final Vector3f target, final float fovDegrees) {
        this.out = out;
        this.area = area;
        this.eye = new Vector3f(eye);
        // Builds the camera basis: right is forward crossed with world up, and up is right crossed
        // with forward, each normalised.
        forward.set(target).sub(eye).normalize();
        right.set(forward).cross(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        up.set(right).cross(forward).normalize();
        // Pixel distance at which half the area height spans half the FOV. For example, a height
        // of 200 at 90 degrees gives 100 / tan 45° = 100.
        focal = (float) (area.h * 0.5 / Math.tan(Math.toRadians(fovDegrees) * 0.5));
        // World height visible at the target distance, divided by the pixel rows. For example, 90
        // degrees, distance 4 and height 200 give 2 × 1 × 4 / 200 = 0.04. The row count is clamped
        // to at least 1.
        pixelSize = 2.0F * (float) Math.tan(Math.toRadians(fovDegrees) * 0.5)
                * eye.distance(target) / Math.max(1.0F, area.h);
    }

    /**
     * Returns panel x, panel y and forward depth, or null when depth is 0.02 or less. The vertical
     * offset is subtracted because panel y grows downward while up points upward.
     */
    private float[] project(final float x, final float y, final float z) {
        final float dx = x - eye.x, dy = y - eye.y, dz = z - eye.z;
        final float depth = dx * forward.x + dy * forward.y + dz * forward.z;
        if (depth <= 0.02F) {
            return null;
        }
        final float screenX = dx * right.x + dy * right.y + dz * right.z;
        final float screenY = dx * up.x + dy * up.y + dz * up.z;
        return new float[]{area.centerX() + screenX * focal / depth,
                area.centerY() - screenY * focal / depth, depth};
    }

    @Override
    public void tri(final float x1, final float y1, final float z1, final int c1,
                    final float x2, final float y2, final float z2, final int c2,
                    final float x3, final float y3, final float z3, final int c3) {
        final float[] a = project(x1, y1, z1);
        final float[] b = project(x2, y2, z2);
        final float[] c = project(x3, y3, z3);
        // There is no clipping: one vertex past the near limit drops the whole triangle.
        if (a != null && b != null && c != null) {
            out.tri(a[0], a[1], c1, b[0], b[1], c2, c[0], c[1], c3);
        }
    }

    @Override
    public void solid(final float x1, final float y1, final float z1, final int c1,
                      final float x2, final float y2, final float z2, final int c2,
                      final float x3, final float y3, final float z3, final int c3) {
        // Sort depth is the straight-line distance to the centroid, not the forward depth that
        // project computes.
        final float depth = eye.distance((x1 + x2 + x3) / 3.0F, (y1 + y2 + y3) / 3.0F,
                (z1 + z2 + z3) / 3.0F);
        solids.add(new Solid(new float[]{x1, y1, z1, x2, y2, z2, x3, y3, z3}, c1, c2, c3, depth));
    }

    /** Emits the queued solid triangles back to front, then clears them. */
    public void flushSolids() {
        // Sorted by descending distance so nearer triangles are drawn over farther ones.
        solids.sort(Comparator.comparingDouble(Solid::depth).reversed());
        for (final Solid solid : solids) {
            final float[] v = solid.xyz;
            final float[] a = project(v[0], v[1], v[2]);
            final float[] b = project(v[3], v[4], v[5]);
            final float[] c = project(v[6], v[7], v[8]);
            if (a != null && b != null && c != null) {
                out.tri(a[0], a[1], solid.c1, b[0], b[1], solid.c2, c[0], c[1], solid.c3);
            }
        }
        // Cleared so the next flush does not draw these triangles again.
        solids.clear();
    }

    @Override
    public void text(final String text, final float x, final float y, final float z,
                     final int color, final float scale) {
        final float[] p = project(x, y, z);
        if (p == null) {
            return;
        }
        // Skip labels whose projected height is too small to read.
        final float pixels = scale * 9.0F * focal / p[2];
        if (pixels < 3.0F) {
            return;
        }
        out.text(text, p[0], p[1] - pixels * 0.5F, color, pixels / 9.0F);
    }

    @Override
    public float textWidth(final String text, final float scale) {
        // Measured at panel scale 1 and multiplied by scale, so width uses the same units as
        // text's scale argument before projection.
        return out.textWidth(text, 1.0F) * scale;
    }

    @Override
    public Vector3f eye() {
        // The internal vectors are returned directly, so callers must not modify them.
        return eye;
    }

    @Override
    public Vector3f right() {
        return right;
    }

    @Override
    public Vector3f up() {
        return up;
    }

    @Override
    public float feather() {
        // On the screen path the rim band is fixed at one local unit.
        return 1F;
    }

    @Override
    public float pixel() {
        return pixelSize;
    }
}
