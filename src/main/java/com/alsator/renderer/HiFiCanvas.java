/*
 * Software painters that draw straight into a NativeImage's pixels. Each shape is a distance
 * function evaluated at pixel centres in a padded box (forEachPixel); the distance becomes
 * coverage, fade turns coverage into alpha, and blend composites it. The colour helpers (fade,
 * lerpColour) work on ARGB values, while pixels are read and written in the image's ABGR layout.
 * Nothing is stored between calls, so each call paints over what earlier calls left.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Pixel-level painter that draws into a {@link NativeImage}.
 *
 * <p>Rounded rectangles, soft drop shadows, anti-aliased lines and arcs are
 * drawn as signed-distance fields sampled per pixel, with a one-pixel
 * anti-aliased coverage ramp at every edge.
 *
 * <p>All colours are ARGB (0xAARRGGBB); {@link BitmapFont#argbToAbgr} converts at
 * the final write.
 */
@OnlyIn(Dist.CLIENT)
public final class HiFiCanvas {

    /**
     * The private constructor blocks instances; all members are static.
     */
    private HiFiCanvas() {}

    /** Source-over blend of an ARGB colour onto a pixel (the image stores ABGR). */
    public static void blend(NativeImage image, int x, int y, int argb) {
        // Coordinates outside the image are ignored silently, so shapes may extend past the edges.
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return;
        int alpha = argb >>> 24 & 0xFF;
        if (alpha == 0) return;
        // Fully opaque colours skip the read and overwrite the pixel directly.
        if (alpha == 0xFF) {
            image.setPixelRGBA(x, y, BitmapFont.argbToAbgr(argb));
            return;
        }
        int existing = image.getPixelRGBA(x, y);
        // The pixel is in ABGR, so red is the low byte and blue is bits 16–23.
        int eb = existing >>> 16 & 0xFF, eg = existing >>> 8 & 0xFF, er = existing & 0xFF;
        int sr = argb >>> 16 & 0xFF, sg = argb >>> 8 & 0xFF, sb = argb & 0xFF;
        int inv = 255 - alpha;
        // The result is always written fully opaque, whatever the destination alpha was.
        int a = 0xFF;
        // Integer source-over per channel. For example, alpha 128 with source red 255 over 0 gives
        // 255*128/255 = 128.
        int r = (sr * alpha + er * inv) / 255;
        int g = (sg * alpha + eg * inv) / 255;
        int b = (sb * alpha + eb * inv) / 255;
        image.setPixelRGBA(x, y, a << 24 | b << 16 | g << 8 | r);
    }

    /** Scale a colour's alpha by {@code fade} (0..1). */
    public static int fade(int argb, float fade) {
        // A non-positive factor returns 0 (transparent), and factors above 1 are capped, so
        // coverage values can be passed in unclamped.
        if (fade <= 0f) return 0;
        // For example, alpha 0xFF with factor 0.5 rounds 127.5 up to 128.
        int alpha = Math.round((argb >>> 24 & 0xFF) * Math.min(1f, fade));
        return alpha << 24 | argb & 0x00FFFFFF;
    }

    /** Linear blend between two ARGB colours ({@code t} 0..1). */
    public static int lerpColour(int a, int b, float t) {
        t = clamp01(t);
        int aa = a >>> 24 & 0xFF, ar = a >>> 16 & 0xFF, ag = a >>> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF, br = b >>> 16 & 0xFF, bg = b >>> 8 & 0xFF, bb = b & 0xFF;
        // All four channels, alpha included, are interpolated separately and rounded. For example,
        // t = 0.5 between 0xFF000000 and 0xFFFFFFFF gives 128 in each colour channel.
        int ca = Math.round(aa + (ba - aa) * t);
        int cr = Math.round(ar + (br - ar) * t);
        int cg = Math.round(ag + (bg - ag) * t);
        int cbl = Math.round(ab + (bb - ab) * t);
        return ca << 24 | cr << 16 | cg << 8 | cbl;
    }

    /** Fill the whole image. */
    public static void clear(NativeImage image, int argb) {
        // The colour is converted once, and pixels are overwritten without blending, so the alpha
        // is stored as given.
        int abgr = BitmapFont.argbToAbgr(argb);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setPixelRGBA(x, y, abgr);
    }

    /** Fill the whole image with a vertical gradient. */
    public static void verticalGradient(NativeImage image, int topArgb, int bottomArgb) {
        int height = image.getHeight(), width = image.getWidth();
        for (int y = 0; y < height; y++) {
            // t = y/(height-1), so the first row is exactly top and the last exactly bottom. For
            // example, 5 rows give 0, .25, .5, .75 and 1. Math.max keeps a 1-row image from
            // dividing by zero.
            int abgr = BitmapFont.argbToAbgr(lerpColour(topArgb, bottomArgb,
                y / (float) Math.max(1, height - 1)));
            for (int x = 0; x < width; x++)
                image.setPixelRGBA(x, y, abgr);
        }
    }

    // ─── Shapes ────────────────────────────────────────────────────

    private static float sdRoundRect(float px, float py, float cx, float cy,
                                     float hw, float hh, float radius) {
        // Signed distance: negative inside, zero on the edge, positive outside. q is the offset
        // from an inner box shrunk by the radius. For example, the centre of a 20×10 rect with
        // radius 2 gives -5.
        float qx = Math.abs(px - cx) - (hw - radius);
        float qy = Math.abs(py - cy) - (hh - radius);
        float outside = (float) Math.sqrt(Math.max(qx, 0) * Math.max(qx, 0)
            + Math.max(qy, 0) * Math.max(qy, 0));
        float inside = Math.min(Math.max(qx, qy), 0f);
        return outside + inside - radius;
    }

    /** Anti-aliased filled rounded rectangle. */
    public static void fillRoundRect(NativeImage image, float x, float y, float w, float h,
                                     float radius, int argb) {
        float cx = x + w / 2f, cy = y + h / 2f;
        float hw = w / 2f, hh = h / 2f;
        // The radius is capped at half the shorter side. For example, w 20, h 10 and radius 8 give
        // 5, which makes a pill shape.
        float r = Math.min(radius, Math.min(hw, hh));
        // The box is padded by 1 px on every side to hold the anti-aliased fringe.
        forEachPixel(image, x - 1, y - 1, w + 2, h + 2, (px, py) -> {
            float d = sdRoundRect((float) px + 0.5f, (float) py + 0.5f, cx, cy, hw, hh, r);
            // The edge ramp is one pixel wide: d = -0.5 gives full coverage, d = 0 half, and d ≥
            // 0.5 nothing.
            float coverage = 0.5f - d;
            if (coverage <= 0f) return;
            blend(image, px, py, fade(argb, coverage));
        });
    }

    /** Anti-aliased rounded-rectangle outline. */
    public static void strokeRoundRect(NativeImage image, float x, float y, float w, float h,
                                       float radius, float lineWidth, int argb) {
        float cx = x + w / 2f, cy = y + h / 2f;
        float hw = w / 2f, hh = h / 2f;
        float r = Math.min(radius, Math.min(hw, hh));
        float half = lineWidth / 2f;
        // The stroke is centred at d = -half, so it lies just inside the shape's edge.
        forEachPixel(image, x - lineWidth, y - lineWidth,
            w + lineWidth * 2, h + lineWidth * 2, (px, py) -> {
            float d = sdRoundRect((float) px + 0.5f, (float) py + 0.5f, cx, cy, hw, hh, r);
            // For example, with lineWidth 2, d = -1 gives 1.5, which fade caps at 1; d = 0 gives
            // 0.5; and d = 0.5 gives 0.
            float coverage = (half + 0.5f) - Math.abs(d + half);
            if (coverage <= 0f) return;
            blend(image, px, py, fade(argb, coverage));
        });
    }

    /** Soft falloff drop shadow a rounded rect casts downward. */
    public static void dropShadow(NativeImage image, float x, float y, float w, float h,
                                  float radius, float blur, float offsetY, int argb) {
        // Only the centre moves by offsetY; the shadow keeps the rectangle's size.
        float cx = x + w / 2f, cy = y + h / 2f + offsetY;
        float hw = w / 2f, hh = h / 2f;
        float r = Math.min(radius, Math.min(hw, hh));
        forEachPixel(image, x - blur, y - blur + offsetY, w + blur * 2, h + blur * 2,
            (px, py) -> {
            float d = sdRoundRect((float) px + 0.5f, (float) py + 0.5f, cx, cy, hw, hh, r);
            // Pixels inside the shape and at blur or farther are left untouched, so the shadow is
            // only an outer halo.
            if (d <= 0f || d >= blur) return;
            // The falloff is quadratic. For example, blur 8 at d = 4 gives t = 0.5 and alpha
            // scaled by 0.25.
            float t = 1f - d / blur;
            blend(image, px, py, fade(argb, t * t));
        });
    }

    // ─── Lines ─────────────────────────────────────────────────────

    private static float distToSegment(float px, float py, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len2 = dx * dx + dy * dy;
        // The projection parameter is clamped to the segment. A zero-length segment has its start
        // as the nearest point, which makes distance radial.
        float t = len2 <= 1e-6f ? 0f : clamp01(((px - x0) * dx + (py - y0) * dy) / len2);
        float ex = px - (x0 + t * dx), ey = py - (y0 + t * dy);
        return (float) Math.sqrt(ex * ex + ey * ey);
    }

    /** Anti-aliased thick line with round caps (distance to the segment). */
    public static void line(NativeImage image, float x0, float y0, float x1, float y1,
                            float lineWidth, int argb) {
        float half = lineWidth / 2f;
        // The bounds are padded by half the width plus 1 px for the anti-aliased edge.
        float minX = Math.min(x0, x1) - half - 1, minY = Math.min(y0, y1) - half - 1;
        float maxX = Math.max(x0, x1) + half + 1, maxY = Math.max(y0, y1) + half + 1;
        forEachPixel(image, minX, minY, maxX - minX, maxY - minY, (px, py) -> {
            float d = distToSegment((float) px + 0.5f, (float) py + 0.5f, x0, y0, x1, y1);
            // This gives full coverage within half - 0.5 of the segment. For example, with width
            // 2, d = 1 gives 0.5.
            float coverage = half + 0.5f - d;
            if (coverage <= 0f) return;
            blend(image, px, py, fade(argb, coverage));
        });
    }

    /** A round dot (short line whose two ends are the same point). */
    public static void dot(NativeImage image, float x, float y, float diameter, int argb) {
        // Distance to a zero-length segment is plain radial distance, so this yields an
        // anti-aliased disc.
        line(image, x, y, x, y, diameter, argb);
    }

    // ─── Arcs ──────────────────────────────────────────────────────

    /**
     * Anti-aliased arc stroke. Angles are in degrees, 0 = pointing right, going
     * clockwise in screen space (y down), which makes 270 the top.
     */
    public static void arc(NativeImage image, float cx, float cy, float radius,
                           float startDeg, float endDeg, float lineWidth, int argb) {
        float sweep = endDeg - startDeg;
        // There is about one chord per 4° of sweep and never fewer than 2. For example, 360° gives
        // 90 chords.
        int segments = Math.max(2, Math.round(Math.abs(sweep) / 4f));
        float prevX = cx + radius * (float) Math.cos(Math.toRadians(startDeg));
        float prevY = cy + radius * (float) Math.sin(Math.toRadians(startDeg));
        for (int i = 1; i <= segments; i++) {
            double angle = Math.toRadians(startDeg + sweep * i / segments);
            float nx = cx + radius * (float) Math.cos(angle);
            float ny = cy + radius * (float) Math.sin(angle);
            // Consecutive chords share endpoints, and the round caps of line cover the joints.
            line(image, prevX, prevY, nx, ny, lineWidth, argb);
            prevX = nx;
            prevY = ny;
        }
    }

    /** Anti-aliased full ring. */
    public static void ring(NativeImage image, float cx, float cy, float radius,
                            float lineWidth, int argb) {
        arc(image, cx, cy, radius, 0f, 360f, lineWidth, argb);
    }

    // ─── Plumbing ──────────────────────────────────────────────────

    @FunctionalInterface
    interface PixelSink {
        void accept(int x, int y);
    }

    private static void forEachPixel(NativeImage image, float x, float y, float w, float h,
                                     PixelSink sink) {
        // floor and ceil include partly covered pixels; the bounds are clipped to the image, and a
        // box fully outside gives an empty loop.
        int x0 = Math.max(0, (int) Math.floor(x));
        int y0 = Math.max(0, (int) Math.floor(y));
        int x1 = Math.min(image.getWidth(), (int) Math.ceil(x + w));
        int y1 = Math.min(image.getHeight(), (int) Math.ceil(y + h));
        for (int py = y0; py < y1; py++)
            for (int px = x0; px < x1; px++)
                sink.accept(px, py);
    }

    private static float clamp01(float v) {
        // Values below 0 become 0 and values above 1 become 1.
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
