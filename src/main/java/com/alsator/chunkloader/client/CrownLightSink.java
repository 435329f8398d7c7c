/*
 * Turns the light primitives that CrownFx sends through its Sink interface into raw
 * position-colour vertices. Every group of four vertices forms one quad. A caller must first call
 * begin to set the consumer, matrix, mode and billboard basis, then drive the Sink callbacks, then
 * call end. In MODE_LIGHT only glow, stroke, flare, star and front emit geometry; in MODE_FLOOR
 * only band does, so the same effect pass can be replayed once per mode. spark never draws
 * anything: while collect is set it records positions into the public sparks array. The floor mask
 * is public state that the caller fills before clipped bands are drawn.
 */
package com.alsator.chunkloader.client;

import com.alsator.chunkloader.look.CrownFx;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The LIGHT primitive renderer: glows, strokes, flares, stars and front quads
 * become camera-facing colored quads in {@link #MODE_LIGHT}, while
 * {@link #MODE_FLOOR} draws the horizontal ring bands of the floor decals.
 * All vertices are transformed by the model matrix given to {@link #begin}.
 */
@OnlyIn(Dist.CLIENT)
public final class CrownLightSink implements CrownFx.Sink {

    public static final int MODE_LIGHT = 0;
    public static final int MODE_FLOOR = 1;
    /**
     * Upper bound on captured sparks. spark() ignores any call once this many are stored, and the
     * sparks array holds three doubles for each one.
     */
    public static final int MAX_SPARKS = 8;

    /** 5x5 grid of floor cells around the block; clipped ring segments are
     *  only drawn over cells marked true. */
    public final boolean[] floor = new boolean[25];
    /** Spark positions captured via spark() while collecting, three values
     *  per spark. */
    public final double[] sparks = new double[MAX_SPARKS * 3];
    /**
     * Number of valid sparks in the sparks array. Only a begin with collect set resets it to zero,
     * so a pass that does not collect leaves the last capture readable.
     */
    public int sparkCount;

    /**
     * Scratch output for transformPosition, reused by every vertex so no vector is allocated per
     * vertex.
     */
    private final Vector3f v = new Vector3f();
    private VertexConsumer vc;
    private Matrix4f pose;
    private int mode;
    private boolean collect;
    /**
     * Components copied from the basis vectors in begin: r is right, u is up, c is the facing
     * point. Changing the caller's vectors afterwards has no effect until the next begin.
     */
    private float rx, ry, rz, ux, uy, uz, cx, cy, cz;

    /** Point the sink at one draw context: positions go through {@code pose};
     *  {@code basisRight} and {@code basisUp} span the billboard plane and
     *  {@code basisFacing} is the point glows and strokes turn toward.
     *  {@code collect} resets and enables capture of spark() positions. */
    public void begin(VertexConsumer vc, Matrix4f pose, int mode,
                      Vector3f basisRight, Vector3f basisUp, Vector3f basisFacing,
                      boolean collect) {
        this.vc = vc;
        this.pose = pose;
        this.mode = mode;
        this.rx = basisRight.x; this.ry = basisRight.y; this.rz = basisRight.z;
        this.ux = basisUp.x; this.uy = basisUp.y; this.uz = basisUp.z;
        this.cx = basisFacing.x; this.cy = basisFacing.y; this.cz = basisFacing.z;
        this.collect = collect;
        if (collect) sparkCount = 0;
    }

    public void end() {
        // Only the consumer is dropped. begin must run again before any further primitive is
        // drawn.
        vc = null;
    }

    /**
     * rgb is packed as 0xRRGGBB, one byte per channel. alpha is clamped to 0..1 and then scaled to
     * a byte, e.g. 0.5 becomes round(127.5) = 128 and 1.3 becomes 255.
     */
    private void vertex(double x, double y, double z, int rgb, double alpha) {
        pose.transformPosition((float) x, (float) y, (float) z, v);
        vc.addVertex(v.x, v.y, v.z).setColor(
                (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                (int) Math.round(255 * Math.max(0.0, Math.min(1.0, alpha))));
    }

    @Override
    public void glow(double x, double y, double z, double size, int rgb, double alpha, double hot, double front) {
        // An alpha at or below 0.004 scales to about 1 of 255 at most. Glows that faint, and glows
        // with a non-positive size, emit nothing.
        if (mode != MODE_LIGHT || alpha <= 0.004 || size <= 0.0) return;
        double toCam0 = cx - x, toCam1 = cy - y, toCam2 = cz - z;
        double toCamLen = Math.sqrt(toCam0 * toCam0 + toCam1 * toCam1 + toCam2 * toCam2);
        // When the glow sits on the facing point, the direction is left near zero instead of being
        // divided by that length. The front offset then has no effect.
        if (toCamLen > 1.0e-6) { toCam0 /= toCamLen; toCam1 /= toCamLen; toCam2 /= toCamLen; }
        // Moves the centre front units toward the facing point, e.g. front 0.5 shifts it half a
        // unit closer.
        x += toCam0 * front; y += toCam1 * front; z += toCam2 * front;
        if (size < 1.0) {
            // Small glows are drawn as a single square.
            double h = size * 1.2;
            square(x, y, z, h, rgb, alpha * 0.6);
            return;
        }
        // Round bloom: an 8-sided fan out to the inner radius, then a ring out
        // to 2.2x that fades to zero at the rim.
        double rIn = size, rOut = size * 2.2;
        // Each point lies at centre + (right*cos a + up*sin a) * r, so with a unit, perpendicular
        // basis the bloom is a circle in the billboard plane. For example, size 2 gives an inner
        // radius of 2 and an outer radius of 4.4, with the inner edge at 32% alpha.
        int sides = 8;
        for (int i = 0; i < sides; i++) {
            double a0 = 2.0 * Math.PI * i / sides;
            double a1 = 2.0 * Math.PI * (i + 1) / sides;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            vertex(x, y, z, rgb, alpha);
            vertex(x + (rx * c0 + ux * s0) * rIn, y + (ry * c0 + uy * s0) * rIn, z + (rz * c0 + uz * s0) * rIn, rgb, alpha * 0.32);
            vertex(x + (rx * c1 + ux * s1) * rIn, y + (ry * c1 + uy * s1) * rIn, z + (rz * c1 + uz * s1) * rIn, rgb, alpha * 0.32);

            // Repeating the centre lets the triangle just emitted fill a four-vertex quad. Each
            // sector therefore emits exactly two quads, and the vertex count stays a multiple of
            // four.
            vertex(x, y, z, rgb, alpha);
            vertex(x + (rx * c0 + ux * s0) * rIn, y + (ry * c0 + uy * s0) * rIn, z + (rz * c0 + uz * s0) * rIn, rgb, alpha * 0.32);
            vertex(x + (rx * c0 + ux * s0) * rOut, y + (ry * c0 + uy * s0) * rOut, z + (rz * c0 + uz * s0) * rOut, rgb, 0.0);
            vertex(x + (rx * c1 + ux * s1) * rOut, y + (ry * c1 + uy * s1) * rOut, z + (rz * c1 + uz * s1) * rOut, rgb, 0.0);
            vertex(x + (rx * c1 + ux * s1) * rIn, y + (ry * c1 + uy * s1) * rIn, z + (rz * c1 + uz * s1) * rIn, rgb, alpha * 0.32);
        }
        // White hot core: a 6-sided fan fading to zero at its rim.
        if (hot > 0.011) {
            // The core radius scales with both inputs, e.g. size 2 and hot 0.5 give a radius of 1.
            // A hot value at or below 0.011 skips the core entirely.
            double len = size * hot;
            int rays = 6;
            for (int i = 0; i < rays; i++) {
                double a0 = 2.0 * Math.PI * i / rays;
                double a1 = 2.0 * Math.PI * (i + 1) / rays;
                vertex(x, y, z, 0xFFFFFF, alpha * 0.85);
                vertex(x + (rx * Math.cos(a0) + ux * Math.sin(a0)) * len, y + (ry * Math.cos(a0) + uy * Math.sin(a0)) * len, z + (rz * Math.cos(a0) + uz * Math.sin(a0)) * len, 0xFFFFFF, 0.0);
                vertex(x + (rx * Math.cos(a1) + ux * Math.sin(a1)) * len, y + (ry * Math.cos(a1) + uy * Math.sin(a1)) * len, z + (rz * Math.cos(a1) + uz * Math.sin(a1)) * len, 0xFFFFFF, 0.0);
                // The centre again closes each triangle as a degenerate quad.
                vertex(x, y, z, 0xFFFFFF, alpha * 0.85);
            }
        }
    }

    /**
     * The corners run (-r-u), (+r-u), (+r+u), (-r+u) around the centre, one consistent winding.
     * The square spans 2h along each basis axis.
     */
    private void square(double x, double y, double z, double h, int rgb, double alpha) {
        vertex(x - (rx + ux) * h, y - (ry + uy) * h, z - (rz + uz) * h, rgb, alpha);
        vertex(x + (rx - ux) * h, y + (ry - uy) * h, z + (rz - uz) * h, rgb, alpha);
        vertex(x + (rx + ux) * h, y + (ry + uy) * h, z + (rz + uz) * h, rgb, alpha);
        vertex(x - (rx - ux) * h, y - (ry - uy) * h, z - (rz - uz) * h, rgb, alpha);
    }

    @Override
    public void stroke(double ax, double ay, double az, double bx, double by, double bz,
                       double aW, double bW, int rgb, int tip, double alpha) {
        if (mode != MODE_LIGHT || alpha <= 0.004) return; // floor decals don't stroke
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // m points from the segment's midpoint to the facing point.
        double mx = cx - (ax + bx) / 2, my = cy - (ay + by) / 2, mz = cz - (az + bz) / 2;
        // q = d x m is perpendicular to both the segment and the view direction. Widening the
        // stroke along q keeps the ribbon turned toward the facing point.
        double qx = dy * mz - dz * my, qy = dz * mx - dx * mz, qz = dx * my - dy * mx;
        double qLen = Math.sqrt(qx * qx + qy * qy + qz * qz);
        // A zero-length segment, or one aimed straight at the facing point, gives a zero q. The
        // stroke is then skipped rather than divided by zero.
        if (qLen < 1.0e-9) return;
        qx /= qLen; qy /= qLen; qz /= qLen;
        // aW is the full core width, split evenly, e.g. 0.2 gives 0.1 on each side. The core is
        // drawn in rgb, and bW only sizes the fringe.
        double h = aW / 2;
        vertex(ax - qx * h, ay - qy * h, az - qz * h, rgb, alpha);
        vertex(bx - qx * h, by - qy * h, bz - qz * h, rgb, alpha);
        vertex(bx + qx * h, by + qy * h, bz + qz * h, rgb, alpha);
        vertex(ax + qx * h, ay + qy * h, az + qz * h, rgb, alpha);
        // Soft fringe on both sides of the stroke, fading to zero outward.
        double tw = bW * 0.75;
        // sign takes -1 and then +1, giving one fringe quad on each side.
        for (int sign = -1; sign <= 1; sign += 2) {
            vertex(ax, ay, az, tip, alpha * 0.55);
            vertex(bx, by, bz, tip, alpha * 0.55);
            vertex(bx + sign * qx * tw, by + sign * qy * tw, bz + sign * qz * tw, tip, 0.0);
            vertex(ax + sign * qx * tw, ay + sign * qy * tw, az + sign * qz * tw, tip, 0.0);
        }
    }

    @Override
    public void band(double y, double rIn, double rOut, double a0deg, double a1deg, int rgb, double aIn, double aOut, boolean clip) {
        if (mode != MODE_FLOOR) return; // ground rings only exist as decals
        // A band is drawn when either edge is visible, so a ring can fade in from a zero-alpha
        // edge.
        if (Math.max(aIn, aOut) <= 0.004) return;
        double sweep = a1deg - a0deg;
        // The segment count scales with the sweep: 40 per full turn when rOut exceeds 12,
        // otherwise 28, and never fewer than 2. For example, a 90 degree sweep gives ceil(7.0) = 7
        // segments at rOut 10 and 10 segments at rOut 20. A negative sweep is counted by its
        // absolute value while the angles still step backward.
        int segs = Math.max(2, (int) Math.ceil(Math.abs(sweep) / 360.0 * (rOut > 12 ? 40 : 28)));
        for (int i = 0; i < segs; i++) {
            double a0 = Math.toRadians(a0deg + sweep * i / segs);
            double a1 = Math.toRadians(a0deg + sweep * (i + 1) / segs);
            if (clip) {
                // Skip segments whose midpoint lies outside the grid or on an
                // unmarked floor cell.
                double am = (a0 + a1) / 2, rm = (rIn + rOut) / 2;
                // The ring is centred on (8, 8) in x and z, and each cell is 16 units wide, so
                // cell 0 holds the centre. These locals shadow the facing-point fields. For
                // example, rm 20 at angle 0 gives x 28 (cell 1) and z 8 (cell 0), so the index is
                // (1+2)*5 + (0+2) = 17.
                int cx = (int) Math.floor((8.0 + rm * Math.cos(am)) / 16.0);
                int cz = (int) Math.floor((8.0 - rm * Math.sin(am)) / 16.0);
                // The grid is stored x-major, so the index is (cx+2)*5 + (cz+2) for cells -2..2 on
                // each axis.
                if (cx < -2 || cx > 2 || cz < -2 || cz > 2 || !floor[(cx + 2) * 5 + (cz + 2)]) continue;
            }
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // z subtracts the sine, so increasing angles turn from +x toward -z. Inner points
            // carry aIn and outer points carry aOut, which gives a radial gradient.
            vertex(8.0 + rIn * c0, y, 8.0 - rIn * s0, rgb, aIn);
            vertex(8.0 + rOut * c0, y, 8.0 - rOut * s0, rgb, aOut);
            vertex(8.0 + rOut * c1, y, 8.0 - rOut * s1, rgb, aOut);
            vertex(8.0 + rIn * c1, y, 8.0 - rIn * s1, rgb, aIn);
        }
    }

    @Override
    public void flare(double x, double y, double z, double arm, double arm2, double w, int rgb, int tip, double alpha) {
        if (mode != MODE_LIGHT || alpha <= 0.004) return; // billboard-only
        // The horizontal arm runs along right with half-length arm, and the vertical arm runs
        // along up with half-length arm2. Each arm has a core of width w in rgb and a fringe in
        // tip reaching 0.75*3w = 2.25w out from its centre line.
        stroke(x - rx * arm, y - ry * arm, z - rz * arm, x + rx * arm, y + ry * arm, z + rz * arm, w, w * 3, rgb, tip, alpha);
        stroke(x - ux * arm2, y - uy * arm2, z - uz * arm2, x + ux * arm2, y + uy * arm2, z + uz * arm2, w, w * 3, rgb, tip, alpha);
    }

    @Override
    public void star(double x, double y, double z, double size, double alpha) {
        if (mode != MODE_LIGHT || alpha <= 0.004) return; // billboard-only
        // Four-pointed star: one thin long quad along the right axis plus one
        // along the up axis, with a smaller square core at the center.
        double len = size * 0.95, th = 0.09;
        vertex(x - rx * len - ux * th, y - ry * len - uy * th, z - rz * len - uz * th, 0xFFFFFF, alpha);
        vertex(x + rx * len - ux * th, y + ry * len - uy * th, z + rz * len - uz * th, 0xFFFFFF, alpha);
        vertex(x + rx * len + ux * th, y + ry * len + uy * th, z + rz * len + uz * th, 0xFFFFFF, alpha);
        vertex(x - rx * len + ux * th, y - ry * len + uy * th, z - rz * len + uz * th, 0xFFFFFF, alpha);
        vertex(x - ux * len - rx * th, y - uy * len - ry * th, z - uz * len - rz * th, 0xFFFFFF, alpha);
        vertex(x - ux * len + rx * th, y - uy * len + ry * th, z - uz * len + rz * th, 0xFFFFFF, alpha);
        vertex(x + ux * len + rx * th, y + uy * len + ry * th, z + uz * len + rz * th, 0xFFFFFF, alpha);
        vertex(x + ux * len - rx * th, y + uy * len - ry * th, z + uz * len - rz * th, 0xFFFFFF, alpha);
        square(x, y, z, size * 0.32, 0xFFFFFF, alpha);
    }

    @Override
    public void front(double x0, double y0, double x1, double y1, double z, int rgb, double alpha) {
        // This quad is not billboarded: it lies in the model's x/y plane at depth z and ignores
        // the basis.
        if (mode != MODE_LIGHT || alpha <= 0.004) return;
        vertex(x0, y0, z, rgb, alpha);
        vertex(x1, y0, z, rgb, alpha);
        vertex(x1, y1, z, rgb, alpha);
        vertex(x0, y1, z, rgb, alpha);
    }

    @Override
    public void spark(double ox, double oy, double oz) {
        // Positions are recorded only while collecting, and calls beyond MAX_SPARKS are dropped
        // silently. Each spark takes three consecutive slots, in the order the calls arrive.
        if (collect && sparkCount < MAX_SPARKS) {
            sparks[sparkCount * 3] = ox;
            sparks[sparkCount * 3 + 1] = oy;
            sparks[sparkCount * 3 + 2] = oz;
            sparkCount++;
        }
    }
}
