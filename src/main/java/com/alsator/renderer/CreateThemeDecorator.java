/*
 * Paints decorative shapes onto an existing NativeImage. Every colour is made by blending a theme
 * constant into the caller's baseFill, so the shapes read as tints of the background. decorate
 * sizes everything from the image's smaller side and calls the painters in a fixed order. Where
 * shapes overlap, later painters overwrite earlier ones, so the border and corner gears sit above
 * the watermark. Each painter builds opaque ARGB colours, passes them through
 * BitmapFont.argbToAbgr before writing, and clips writes to the image bounds, either inline or
 * through safePx. No state is kept between calls.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Paints a Create-aesthetic background onto the dial mask bitmap: a faint
 * cog watermark, a pipe frame with copper rivets around the perimeter,
 * small corner gear accents and a wrench icon. Strictly additive — only
 * pixels belonging to these shapes are written.
 *
 * <p>Pixels are written via {@link NativeImage#setPixelRGBA} (ABGR layout).
 */
public final class CreateThemeDecorator {

    /**
     * Theme colours as opaque ARGB. They are never written directly; opaqueBlend only blends
     * toward them from baseFill.
     */
    private static final int BRASS = 0xFFC89B3C;
    private static final int BRASS_DIM = 0xFF8B6914;
    private static final int COPPER = 0xFFB87333;
    private static final int DARK_IRON = 0xFF2C2C30;

    private CreateThemeDecorator() {}

    /**
     * Public entry. Paints cog watermark, pipe frame, corner gears and wrench
     * icon in that order. Only {@code baseFill} is used; the other colour
     * arguments are accepted but ignored.
     */
    public static void decorate(NativeImage img,
                                int baseFill,
                                int accent,
                                int frame,
                                int numeral,
                                int radiusPx) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The watermark radius is 2/5 of the smaller side. For example, a 256x128 image gets a cog
        // centred at (128,64) with radius 51.
        drawCogWatermark(img, baseFill, w / 2, h / 2, Math.min(w, h) * 2 / 5);
        drawPipeBorder(img, baseFill, 0, 0, w, h);
        // Corner gears: quarter-gear accents at each corner.
        int cornerR = Math.max(8, Math.min(w, h) / 10);
        drawCornerGear(img, baseFill, 2, 2, cornerR, false, false);
        drawCornerGear(img, baseFill, w - 2 - cornerR, 2, cornerR, true, false);
        drawCornerGear(img, baseFill, 2, h - 2 - cornerR, cornerR, false, true);
        drawCornerGear(img, baseFill, w - 2 - cornerR, h - 2 - cornerR, cornerR, true, true);
        // Small wrench icon in the top-right corner.
        int wrenchR = Math.max(6, Math.min(w, h) / 12);
        // With a 256-wide image and wrenchR 10, the box starts at x = 256 − 10 − 6 = 240, which
        // keeps it 6 pixels in from the right edge.
        drawWrenchIcon(img, baseFill, w - wrenchR - 6, 6, wrenchR);
    }

    // ============================================================ Cog watermark

    /**
     * Paint a faint cog: an outer band of 12 evenly-spaced teeth, an inner
     * band of 6 spokes, and a brass hub ring.
     */
    private static void drawCogWatermark(NativeImage img, int baseFill, int cx, int cy, int radiusPx) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The radii are integer percentages of radiusPx. With radiusPx 51 the hub ring spans
        // 7..15, the teeth band 28..38, and the spokes lie between 15 and 28.
        int innerR = radiusPx * 55 / 100;
        int outerR = radiusPx * 75 / 100;
        int hubR = radiusPx * 30 / 100;
        int hubInnerR = radiusPx * 15 / 100;
        // Two opacity bands: dim brass (8% over base) for teeth and spokes,
        // brass (6% over base) for the hub ring.
        int dim = opaqueBlend(baseFill, BRASS_DIM, 0.08);
        int brass = opaqueBlend(baseFill, BRASS, 0.06);
        int abgrDim = BitmapFont.argbToAbgr(dim);
        int abgrBrass = BitmapFont.argbToAbgr(brass);
        // Squared radii let the loop compare squared distances without a square root.
        int iSq = innerR * innerR;
        int oSq = outerR * outerR;
        int hSq = hubR * hubR;
        int hiSq = hubInnerR * hubInnerR;
        // Iterate over the bounding box of the outer ring.
        for (int y = cy - outerR - 2; y <= cy + outerR + 2; y++) {
            if (y < 0 || y >= h) continue;
            for (int x = cx - outerR - 2; x <= cx + outerR + 2; x++) {
                if (x < 0 || x >= w) continue;
                int dx = x - cx;
                int dy = y - cy;
                int dist2 = dx * dx + dy * dy;
                // The three bands never overlap because hubR is below innerR. Pixels inside
                // hubInnerR or beyond outerR are left untouched, which leaves the centre hole.
                if (dist2 <= hSq && dist2 > hiSq) {
                    // Brass hub ring.
                    img.setPixelRGBA(x, y, abgrBrass);
                } else if (dist2 >= iSq && dist2 <= oSq) {
                    // Cog tooth band: 12 teeth around the perimeter, rotated by π/7.
                    double ang = Math.atan2(dy, dx) - 0.4487989505128276;
                    // Java's % keeps the sign of the dividend, so adding 2π and taking % again
                    // folds any atan2 result into [0, 2π).
                    double mod = ((ang % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
                    // Each tooth fills 55% of its π/6 pitch.
                    double within = mod % (Math.PI / 6.0);
                    if (within < 0.2879793265790644) {
                        img.setPixelRGBA(x, y, abgrDim);
                    }
                } else if (dist2 > hSq && dist2 < iSq) {
                    // Between hub and teeth: 6 spokes, each 30% of its π/3 pitch.
                    double ang = Math.atan2(dy, dx) - 0.4487989505128276;
                    double mod = ((ang % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
                    double within = mod % (Math.PI / 3.0);
                    // The two-sided test keeps angles near either end of each π/3 pitch, so each
                    // spoke straddles a pitch boundary rather than starting at one.
                    if (within < 0.15707963267948963 || within > 0.890117918517108) {
                        img.setPixelRGBA(x, y, abgrDim);
                    }
                }
            }
        }
    }

    // ============================================================ Pipe border

    /**
     * Paint a pipe-frame border: dark iron outer edge, brass inner band,
     * and copper rivets spaced evenly along the edges.
     */
    private static void drawPipeBorder(NativeImage img, int baseFill, int x, int y,
                                       int w, int h) {
        // The band thickness is 1/48 of the smaller side, with a minimum of 2; a 256x128 image
        // gets 2.
        int thick = Math.max(2, Math.min(w, h) / 48);
        int darkIron = opaqueBlend(baseFill, DARK_IRON, 0.85);
        int dimGoldBand = opaqueBlend(baseFill, BRASS_DIM, 0.45);
        int abgrIron = BitmapFont.argbToAbgr(darkIron);
        int abgrGold = BitmapFont.argbToAbgr(dimGoldBand);
        int W = img.getWidth();
        int H = img.getHeight();
        // Iron band.
        for (int t = 0; t < thick; t++) {
            for (int xi = x; xi < x + w; xi++) {
                safePx(img, xi, y + t, W, H, abgrIron);
                safePx(img, xi, y + h - 1 - t, W, H, abgrIron);
            }
            for (int yi = y; yi < y + h; yi++) {
                safePx(img, x + t, yi, W, H, abgrIron);
                safePx(img, x + w - 1 - t, yi, W, H, abgrIron);
            }
        }
        // Inset brass band.
        int inset = thick;
        for (int xi = x + inset; xi < x + w - inset; xi++) {
            safePx(img, xi, y + inset, W, H, abgrGold);
            safePx(img, xi, y + h - 1 - inset, W, H, abgrGold);
        }
        for (int yi = y + inset; yi < y + h - inset; yi++) {
            safePx(img, x + inset, yi, W, H, abgrGold);
            safePx(img, x + w - 1 - inset, yi, W, H, abgrGold);
        }
        // Copper rivets along the iron band.
        int rivetSpacing = Math.max(12, Math.min(w, h) / 8);
        int rivetR = Math.max(1, thick / 2);
        int copper = opaqueBlend(baseFill, COPPER, 0.7);
        int abgrC = BitmapFont.argbToAbgr(copper);
        for (int xi = rivetSpacing; xi < w - rivetSpacing; xi += rivetSpacing) {
            drawRivet(img, x + xi, y + thick / 2, rivetR, abgrC);
            drawRivet(img, x + xi, y + h - 1 - thick / 2, rivetR, abgrC);
        }
        for (int yi = rivetSpacing; yi < h - rivetSpacing; yi += rivetSpacing) {
            drawRivet(img, x + thick / 2, y + yi, rivetR, abgrC);
            drawRivet(img, x + w - 1 - thick / 2, y + yi, rivetR, abgrC);
        }
    }

    /**
     * Fills a disc by testing every pixel of its bounding square. With r of 1 this gives a
     * plus-shaped dot of five pixels.
     */
    private static void drawRivet(NativeImage img, int cx, int cy, int r, int abgr) {
        int w = img.getWidth();
        int h = img.getHeight();
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dy * dy <= r * r) {
                    safePx(img, cx + dx, cy + dy, w, h, abgr);
                }
            }
        }
    }

    // ============================================================ Corner gears

    /**
     * Paint a small quarter-gear silhouette: an outer ring of teeth and a
     * brass band inside it. Used at the 4 corners. {@code flipX}/{@code flipY}
     * mirror the silhouette so each gear is centred on its image corner.
     */
    private static void drawCornerGear(NativeImage img, int baseFill,
                                       int originX, int originY, int size,
                                       boolean flipX, boolean flipY) {
        int w = img.getWidth();
        int h = img.getHeight();
        int dim = opaqueBlend(baseFill, BRASS_DIM, 0.25);
        int brass = opaqueBlend(baseFill, BRASS, 0.18);
        int abgrDim = BitmapFont.argbToAbgr(dim);
        int abgrBrass = BitmapFont.argbToAbgr(brass);
        int outer = size;
        // With size 12, inner is 7 and hubR is 4, so teeth occupy distances 7..12 and the brass
        // band lies strictly between 4 and 7.
        int inner = size * 65 / 100;
        int outerSq = outer * outer;
        int innerSq = inner * inner;
        int hubR = (int) (inner * 0.60);
        int hubSq = hubR * hubR;
        // The gear lives in a (size+1)-square box, and distance is measured from one corner of
        // that box. Flipping measures from the opposite corner, so the quarter circle always
        // curves away from the image corner the box touches.
        for (int yi = 0; yi <= size; yi++) {
            for (int xi = 0; xi <= size; xi++) {
                int dx = flipX ? (size - xi) : xi;
                int dy = flipY ? (size - yi) : yi;
                int dist2 = dx * dx + dy * dy;
                if (dist2 >= innerSq && dist2 <= outerSq) {
                    // 8 teeth: each π/4 sweep is half tooth, half gap.
                    double ang = Math.atan2(dy, dx) - Math.PI / 5.0;
                    double mod = ((ang % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
                    double within = mod % (Math.PI / 4.0);
                    if (within < Math.PI / 8.0) {
                        safePx(img, originX + xi, originY + yi, w, h, abgrDim);
                    }
                } else if (dist2 < innerSq && dist2 > hubSq) {
                    safePx(img, originX + xi, originY + yi, w, h, abgrBrass);
                }
            }
        }
    }

    private static void drawWrenchIcon(NativeImage img, int baseFill,
                                       int originX, int originY, int size) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Very subtle accent so the wrench stays in the background.
        int mark = opaqueBlend(baseFill, BRASS, 0.12);
        int abgr = BitmapFont.argbToAbgr(mark);
        // Wrench head: a partial-circle ring at the upper-right of the box.
        int hr = size * 35 / 100;
        int cx = originX + size - hr;
        int cy = originY + hr;
        int hSq = hr * hr;
        int hInner = (int) (hr * 0.5);
        int hiSq = hInner * hInner;
        for (int yi = -hr; yi <= hr; yi++) {
            for (int xi = -hr; xi <= hr; xi++) {
                int d2 = xi * xi + yi * yi;
                if (d2 < hiSq || d2 > hSq) continue;
                // C-shape: skip the gap on the upper-right.
                double ang = Math.atan2(-yi, xi);
                if (ang > 0.30 && ang < 1.20) continue;
                safePx(img, cx + xi, cy + yi, w, h, abgr);
            }
        }
        // Handle: diagonal line from the head centre to the lower-left.
        int handleLen = size * 70 / 100;
        int handleW = Math.max(1, size / 8);
        // Each step moves one pixel left and one down, so the handle is a 45° line handleLen long,
        // widened horizontally by handleW/2 on each side.
        for (int i = 0; i < handleLen; i++) {
            int hx = cx - i;
            int hy = cy + i;
            for (int o = -handleW / 2; o <= handleW / 2; o++) {
                safePx(img, hx + o, hy, w, h, abgr);
            }
        }
    }

    // ============================================================ Helpers

    /** Linear blend producing a fully-opaque ARGB int. */
    private static int opaqueBlend(int from, int to, double t) {
        // Channels are interpolated separately and truncated toward zero, and both input alphas
        // are ignored. For example, t 0.08 from a channel of 0 toward 200 gives 16.
        int r0 = (from >> 16) & 0xFF, g0 = (from >> 8) & 0xFF, b0 = from & 0xFF;
        int r1 = (to >> 16) & 0xFF, g1 = (to >> 8) & 0xFF, b1 = to & 0xFF;
        int r = (int) (r0 + (r1 - r0) * t);
        int g = (int) (g0 + (g1 - g0) * t);
        int b = (int) (b0 + (b1 - b0) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Pixels outside [0,w)×[0,h) are silently dropped.
     */
    private static void safePx(NativeImage img, int x, int y, int w, int h, int abgr) {
        if (x < 0 || x >= w || y < 0 || y >= h) return;
        img.setPixelRGBA(x, y, abgr);
    }
}
