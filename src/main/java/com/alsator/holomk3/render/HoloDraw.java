/*
 * Emits every hologram shape as colored triangles and quads into a HoloSink, which supplies the
 * camera frame (eye, right, up), pixel size and feather amount. Beams are the core primitive:
 * polylines, rectangles, cages and ticks all decompose into them, and each beam is a solid center
 * strip plus, when the sink feathers, two side strips blending to an alpha-0 copy of the same
 * color. Points are either a flat billboard or a six-triangle glow fan with a small core quad. The
 * planes, cone and disc are fixed-axis meshes around the Y axis. The color helpers work on packed
 * ARGB ints.
 */
package com.alsator.holomk3.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * The quad vocabulary holo meshes are built from: camera-facing beams, points, polylines and wireframe shapes, with
 * edges feathering out to clear. Written against {@link HoloSink}.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloDraw {
    private HoloDraw() {}

    /** Width of the bright core, as a fraction of the beam width. */
    private static final float CORE = 0.34f;

    /** Beams push past their endpoints so adjacent segments overlap into solid-looking joints. */
    private static final float OVERSHOOT = 0.55f;

    /** Multiplies a color's alpha by {@code f}, clamped to {@code 0..255}. */
    public static int fade(int argb, float f) {
        // Negative factors count as 0 and the result is capped at 255, with RGB untouched: alpha
        // 128 × 0.5 gives 64, and × 3 gives 255.
        int a = Math.min(Math.round(((argb >>> 24) & 0xff) * (f < 0 ? 0 : f)), 255);
        return (a << 24) | (argb & 0x00ffffff);
    }

    public static int alpha(int argb, float a) {
        // Sets alpha absolutely rather than scaling it: 0.5 gives round(127.5) = 128, and values
        // outside 0..1 are clamped.
        int aa = Math.max(0, Math.min(255, Math.round(a * 255)));
        return (aa << 24) | (argb & 0x00ffffff);
    }

    /**
     * Interpolates each of the four bytes, alpha included, with t clamped to 0..1; blue 0x00 to
     * 0xFF at t = 0.5 gives round(127.5) = 0x80.
     */
    public static int mix(int a, int b, float t) {
        float tt = t < 0 ? 0 : Math.min(t, 1);
        int out = 0;
        for (int s = 0; s <= 24; s += 8) {
            int ca = (a >>> s) & 0xff, cb = (b >>> s) & 0xff;
            out |= (Math.round(ca + (cb - ca) * tt) << s);
        }
        return out;
    }

    /** A beam in a single color. */
    public static void beam(HoloSink sink, float ax, float ay, float az, float bx, float by, float bz,
                            float width, int argb) {
        beam(sink, ax, ay, az, bx, by, bz, width, argb, argb);
    }

    /**
     * A camera-facing beam from A to B, colored {@code aArgb} at A and {@code bArgb} at B: a solid core and, when the
     * sink feathers, soft sides fading to clear. Degenerates to a point when A and B coincide.
     */
    public static void beam(HoloSink sink, float ax, float ay, float az, float bx, float by, float bz,
                            float width, int aArgb, int bArgb) {
        // Keeps every beam at least half a pixel wide so thin lines never vanish at distance.
        width = Math.max(width, sink.pixel() * 0.5f);
        Vector3f d = new Vector3f(bx - ax, by - ay, bz - az);
        float len = d.length();
        // Coincident endpoints have no axis to build a side vector from, so a dot is drawn with
        // the width as its radius.
        if (len < 1e-6f) {
            point(sink, ax, ay, az, width, aArgb);
            return;
        }
        d.div(len);
        // The side vector is taken at the midpoint, so the whole beam faces the eye as one flat
        // strip.
        Vector3f toward = side(sink, d, (ax + bx) * 0.5f, (ay + by) * 0.5f, (az + bz) * 0.5f);

        // Push the ends past their endpoints along the beam axis.
        float px = d.x * width * OVERSHOOT, py = d.y * width * OVERSHOOT, pz = d.z * width * OVERSHOOT;
        // Each end extends by width × 0.55 along the axis; a 0.1-wide beam gains 0.055 at both
        // ends, which hides gaps where segments meet at an angle.
        float sax = ax - px, say = ay - py, saz = az - pz;
        float sbx = bx + px, sby = by + py, sbz = bz + pz;
        float sx = toward.x, sy = toward.y, sz = toward.z;

        // The strip runs from -core to +core; width acts as a half-extent, so with feather 1 the
        // outer edge lies at ±width. For width 0.1 the core is ±0.034; with feather 1 the outer
        // edge is ±0.1, and with feather 0.5 it is ±0.067.
        float core = width * CORE;
        float feather = sink.feather();
        sink.quad(
                sax - sx * core, say - sy * core, saz - sz * core, aArgb,
                sbx - sx * core, sby - sy * core, sbz - sz * core, bArgb,
                sbx + sx * core, sby + sy * core, sbz + sz * core, bArgb,
                sax + sx * core, say + sy * core, saz + sz * core, aArgb);
        // At 0.02 or below only the solid core is emitted.
        if (feather <= 0.02f) return;

        float outer = width * (CORE + (1f - CORE) * feather);
        // Edge colors keep the RGB and drop alpha to 0, so blending fades each side strip to clear
        // in the same hue.
        int aClear = alpha(aArgb, 0), bClear = alpha(bArgb, 0);
        sink.quad(
                sax + sx * core, say + sy * core, saz + sz * core, aArgb,
                sbx + sx * core, sby + sy * core, sbz + sz * core, bArgb,
                sbx + sx * outer, sby + sy * outer, sbz + sz * outer, bClear,
                sax + sx * outer, say + sy * outer, saz + sz * outer, aClear);
        sink.quad(
                sax - sx * outer, say - sy * outer, saz - sz * outer, aClear,
                sbx - sx * outer, sby - sy * outer, sbz - sz * outer, bClear,
                sbx - sx * core, sby - sy * core, sbz - sz * core, bArgb,
                sax - sx * core, say - sy * core, saz - sz * core, aArgb);
    }

    /** The beam's sideways direction: the axis crossed with the direction to the eye, normalized. */
    private static Vector3f side(HoloSink sink, Vector3f d, float mx, float my, float mz) {
        Vector3f eye = sink.eye();
        Vector3f toEye = new Vector3f(eye.x - mx, eye.y - my, eye.z - mz);
        Vector3f side = new Vector3f();
        d.cross(toEye, side);
        // When the view runs almost straight along the beam, the cross product collapses, so the
        // camera's right axis is used instead.
        if (side.lengthSquared() < 1e-10f) return new Vector3f(sink.right());
        return side.normalize();
    }

    /**
     * An open polyline of {@code count} points packed as xyz triples. Alpha runs from {@code tailAlpha} at the first
     * point to {@code headAlpha} at the last; a single point is drawn as a dot.
     */
    public static void polyline(HoloSink sink, float[] pts, int count, float width, int argb,
                                float tailAlpha, float headAlpha) {
        // Zero points draw nothing; one point becomes a dot 1.6 × the width, at headAlpha.
        if (count < 2) {
            if (count == 1) point(sink, pts[0], pts[1], pts[2], width * 1.6f, fade(argb, headAlpha));
            return;
        }
        for (int i = 0; i < count - 1; i++) {
            // Each segment's alpha factors are interpolated by vertex index: with 3 points, tail 0
            // and head 1, the segments fade 0→0.5 and 0.5→1.
            float ta = tailAlpha + (headAlpha - tailAlpha) * (i / (float) (count - 1));
            float tb = tailAlpha + (headAlpha - tailAlpha) * ((i + 1) / (float) (count - 1));
            beam(sink, pts[i * 3], pts[i * 3 + 1], pts[i * 3 + 2],
                    pts[(i + 1) * 3], pts[(i + 1) * 3 + 1], pts[(i + 1) * 3 + 2], width, fade(argb, ta), fade(argb, tb));
        }
    }

    /** A camera-facing dot: a hexagonal glow fading to clear at its edge, with a bright core quad. */
    public static void point(HoloSink sink, float cx, float cy, float cz, float radius, int argb) {
        // Floors the radius at 0.6 of a pixel, a little larger than the beam floor.
        radius = Math.max(radius, sink.pixel() * 0.6f);
        Vector3f r = sink.right(), u = sink.up();
        float feather = sink.feather();
        int edge = alpha(argb, 0);
        // Here the full-radius billboard is the whole dot.
        if (feather <= 0.02f) {
            // No feathering: a flat camera-facing quad.
            billboard(sink, cx, cy, cz, radius, r, u, argb, argb);
            return;
        }
        // The glow radius grows with feather: feather 1 gives the full radius, and feather 0.5
        // gives 0.725 × radius.
        float er = radius * (0.45f + 0.55f * feather);
        // The fan starts at angle 0 on the right axis; i = 1..6 steps 60° at a time and ends back
        // at angle 0, closing the hexagon.
        float px = cx + r.x * er, py = cy + r.y * er, pz = cz + r.z * er;
        for (int i = 1; i <= 6; i++) {
            double a = i * Math.PI * 2 / 6;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float qx = cx + (r.x * ca + u.x * sa) * er;
            float qy = cy + (r.y * ca + u.y * sa) * er;
            float qz = cz + (r.z * ca + u.z * sa) * er;
            sink.tri(cx, cy, cz, argb, px, py, pz, edge, qx, qy, qz, edge);
            px = qx;
            py = qy;
            pz = qz;
        }
        // The bright core is a square at 0.34 of the radius over the glow.
        billboard(sink, cx, cy, cz, radius * 0.34f, r, u, argb, argb);
    }

    /** A point with four spikes along the camera's right and up axes, drawn only when the sink feathers enough. */
    public static void star(HoloSink sink, float cx, float cy, float cz, float radius, int argb) {
        point(sink, cx, cy, cz, radius, argb);
        // Below this feather level the star is just a point.
        if (sink.feather() <= 0.15f) return;

        Vector3f r = sink.right(), u = sink.up();
        int edge = alpha(argb, 0);
        // Spikes reach 3.6 × the radius from the center and are 0.34 × the radius wide on each
        // side at the base.
        float len = radius * 3.6f, half = radius * 0.34f;
        spike(sink, cx, cy, cz, r, u, len, half, argb, edge);
        // Swapping the axis roles draws the vertical pair; the first call draws the horizontal
        // pair.
        spike(sink, cx, cy, cz, u, r, len, half, argb, edge);
    }

    private static void spike(HoloSink sink, float cx, float cy, float cz,
                              Vector3f axis, Vector3f cross, float len, float half, int argb, int edge) {
        // side -1 and +1 give two opposite spikes per axis, each a triangle from a solid base to a
        // clear tip.
        for (int side = -1; side <= 1; side += 2) {
            float tx = cx + axis.x * len * side, ty = cy + axis.y * len * side, tz = cz + axis.z * len * side;
            sink.tri(cx + cross.x * half, cy + cross.y * half, cz + cross.z * half, argb,
                    cx - cross.x * half, cy - cross.y * half, cz - cross.z * half, argb, tx, ty, tz, edge);
        }
    }

    /** A camera-facing quad with separately toned top and bottom edges. */
    private static void billboard(HoloSink sink, float cx, float cy, float cz, float half,
                                  Vector3f r, Vector3f u, int topArgb, int bottomArgb) {
        // The first two vertices are the bottom edge and the last two the top, so the gradient
        // runs along the up axis.
        float rx = r.x * half, ry = r.y * half, rz = r.z * half;
        float ux = u.x * half, uy = u.y * half, uz = u.z * half;
        sink.quad(cx - rx - ux, cy - ry - uy, cz - rz - uz, bottomArgb,
                cx + rx - ux, cy + ry - uy, cz + rz - uz, bottomArgb,
                cx + rx + ux, cy + ry + uy, cz + rz + uz, topArgb,
                cx - rx + ux, cy - ry + uy, cz - rz + uz, topArgb);
    }

    /** A wireframe box centered on the Y axis: base rectangle, top rectangle and four vertical edges. */
    public static void cage(HoloSink sink, float sx, float sy, float sz, float width, int argb) {
        // The footprint is centered on the origin in X and Z, and the box rises from y = 0 to sy.
        float x0 = -sx * 0.5f, x1 = sx * 0.5f, z0 = -sz * 0.5f, z1 = sz * 0.5f;
        // Alpha factors: the base rectangle is full strength, the top rectangle 0.45, and the z1
        // posts start at 0.62. Every post fades to the soft color at the top.
        int base = argb, soft = fade(argb, 0.45f), top = fade(argb, 0.62f);
        rect(sink, x0, 0, z0, x1, z1, width, base);
        rect(sink, x0, sy, z0, x1, z1, width * 0.8f, soft);
        beam(sink, x0, 0, z0, x0, sy, z0, width * 0.8f, base, soft);
        beam(sink, x1, 0, z0, x1, sy, z0, width * 0.8f, base, soft);
        beam(sink, x0, 0, z1, x0, sy, z1, width * 0.8f, top, soft);
        beam(sink, x1, 0, z1, x1, sy, z1, width * 0.8f, top, soft);
    }

    /** Four edge beams of a horizontal rectangle. */
    public static void rect(HoloSink sink, float x0, float y, float z0, float x1, float z1, float width, int argb) {
        // The public overload passes the same y for both ends, so every edge stays level.
        rect(sink, x0, y, z0, x1, y, z1, width, argb);
    }

    private static void rect(HoloSink sink, float x0, float y0, float z0, float x1, float y1, float z1,
                             float width, int argb) {
        beam(sink, x0, y0, z0, x1, y1, z0, width, argb);
        beam(sink, x1, y0, z0, x1, y1, z1, width, argb);
        beam(sink, x1, y0, z1, x0, y1, z1, width, argb);
        beam(sink, x0, y0, z1, x0, y1, z0, width, argb);
    }

    /** A short tick along a direction, fading away from the point. */
    public static void tick(HoloSink sink, float x, float y, float z, Vector3f dir, float length, float width, int argb) {
        // The far end is alpha 0, so the tick fades out along dir.
        beam(sink, x, y, z, x + dir.x * length, y + dir.y * length, z + dir.z * length, width, argb, alpha(argb, 0));
    }

    /** A vertical plane along X at depth {@code z}, optionally fading to clear at the base. */
    public static void planeX(HoloSink sink, float z, float width, float height, int topArgb, boolean fadeBase) {
        // The plane spans -w..w in X and rises from y = 0 to height; with fadeBase the bottom edge
        // is clear.
        float w = width * 0.5f;
        int top = topArgb, bot = fadeBase ? alpha(topArgb, 0) : topArgb;
        sink.quad(-w, 0, z, bot, w, 0, z, bot, w, height, z, top, -w, height, z, top);
    }

    /** A horizontal plane with separately toned edges ({@code near} at +Z). */
    public static void planeY(HoloSink sink, float y, float width, float depth, int nearArgb, int farArgb) {
        // The far edge lies at -Z and the near edge at +Z.
        float x0 = -width * 0.5f, x1 = width * 0.5f, z0 = -depth * 0.5f, z1 = depth * 0.5f;
        sink.quad(x0, y, z0, farArgb, x1, y, z0, farArgb, x1, y, z1, nearArgb, x0, y, z1, nearArgb);
    }

    /** A cone frustum around the Y axis from radius {@code r0} at {@code y0} to radius {@code r1} at {@code y1}. */
    public static void cone(HoloSink sink, float y0, float r0, float y1, float r1, int seg,
                            int rim, int base) {
        // The previous ring vertices start at angle 0, and each of the seg steps emits one quad
        // from the y0 ring to the y1 ring. A seg of 0 draws nothing.
        float px = r0, pz = 0, qx = r1, qz = 0;
        for (int i = 1; i <= seg; i++) {
            double a = i * Math.PI * 2 / seg;
            float cx = (float) Math.cos(a), sz = (float) Math.sin(a);
            sink.quad(px, y0, pz, rim, r0 * cx, y0, r0 * sz, rim, r1 * cx, y1, r1 * sz, base, qx, y1, qz, base);
            px = r0 * cx;
            pz = r0 * sz;
            qx = r1 * cx;
            qz = r1 * sz;
        }
    }

    /** A horizontal fan centered on the Y axis, shading from the center color to the rim color. */
    public static void disc(HoloSink sink, float y, float radius, int seg, int center, int rim) {
        // Each step adds one triangle from the center to the previous and current rim points; seg
        // triangles close the circle.
        float px = radius, pz = 0;
        for (int i = 1; i <= seg; i++) {
            double a = i * Math.PI * 2 / seg;
            float cx = radius * (float) Math.cos(a), cz = radius * (float) Math.sin(a);
            sink.tri(0, y, 0, center, px, y, pz, rim, cx, y, cz, rim);
            px = cx;
            pz = cz;
        }
    }

    /** A cheap per-position value in {@code 0..1}, for flicker that must differ between neighbors. */
    public static float hash(int x, int z) {
        // The integer products wrap on overflow, and the xor-shifts mix high bits into low ones.
        // The low 24 bits divided by 2^24 give a value in 0 to just under 1.
        int h = x * 374761393 + z * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xffffff) / (float) 0x1000000;
    }
}
