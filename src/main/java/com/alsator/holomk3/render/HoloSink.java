/*
 * Abstracts where hologram geometry and labels go, so one painter can draw both to the world and
 * to a flat screen panel. Implementations supply triangle, solid-triangle and text primitives,
 * plus the camera frame and sizing metrics. The default methods build quads and aligned text on
 * top of those primitives, offsetting along right() so alignment follows the camera. tri and solid
 * are kept separate because solid triangles may be deferred for depth sorting rather than drawn at
 * once.
 */
package com.alsator.holomk3.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * The surface that {@link HoloPainter} draws into. Implementations map it onto their own
 * buffers (world pass or 2D screen).
 */
@OnlyIn(Dist.CLIENT)
public interface HoloSink {
    /** A triangle in local paint space. */
    void tri(float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
             float x3, float y3, float z3, int c3);

    /** A triangle belonging to a solid volume; sinks may depth-sort these. */
    void solid(float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
               float x3, float y3, float z3, int c3);

    /** A quad as two triangles. */
    default void quad(final float ax, final float ay, final float az, final int ac,
                      final float bx, final float by, final float bz, final int bc,
                      final float cx, final float cy, final float cz, final int cc,
                      final float dx, final float dy, final float dz, final int dc) {
        // Split along the a–c diagonal into a,b,c and a,c,d. Vertices must be given in order
        // around the quad, or the two halves overlap instead of tiling it.
        tri(ax, ay, az, ac, bx, by, bz, bc, cx, cy, cz, cc);
        tri(ax, ay, az, ac, cx, cy, cz, cc, dx, dy, dz, dc);
    }

    /** A quad as two solid triangles. */
    default void solidQuad(final float ax, final float ay, final float az, final int ac,
                           final float bx, final float by, final float bz, final int bc,
                           final float cx, final float cy, final float cz, final int cc,
                           final float dx, final float dy, final float dz, final int dc) {
        // Uses the same a–c split as quad, but routes both halves through solid so they take part
        // in any depth sort.
        solid(ax, ay, az, ac, bx, by, bz, bc, cx, cy, cz, cc);
        solid(ax, ay, az, ac, cx, cy, cz, cc, dx, dy, dz, dc);
    }

    /** Draws {@code text} anchored at a local position. */
    void text(String text, float x, float y, float z, int color, float scale);

    /** Measured width of {@code text} in the same local metrics as {@link #text}. */
    float textWidth(String text, float scale);

    /** Centres {@code text} on {@code x} along the camera right axis. */
    default void textCenter(final String s, final float x, final float y, final float z,
                            final int color, final float scale) {
        // Moves the anchor back by half the measured width along right(). For example, a width of
        // 20 shifts it 10 units against the right axis.
        final float half = textWidth(s, scale) * 0.5F;
        final Vector3f right = right();
        text(s, x - right.x * half, y - right.y * half, z - right.z * half, color, scale);
    }

    /** Right-aligns {@code text} on {@code x} along the camera right axis. */
    default void textRight(final String s, final float x, final float y, final float z,
                           final int color, final float scale) {
        // Moves the anchor back by the full width along right(), so the string ends at the given
        // point.
        final float width = textWidth(s, scale);
        final Vector3f right = right();
        text(s, x - right.x * width, y - right.y * width, z - right.z * width, color, scale);
    }

    /** Camera position in this sink's own space. */
    Vector3f eye();

    /** Camera right axis in this sink's local paint space. */
    Vector3f right();

    /** Camera up axis in this sink's local paint space. */
    Vector3f up();

    /** Rim band thickness in local units. */
    float feather();

    /** World size of one window pixel at the primary volume, for label/grid LOD decisions. */
    float pixel();
}
