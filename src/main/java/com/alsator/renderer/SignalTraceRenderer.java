/*
 * Rasterises a series of float samples into a NativeImage as a glowing chart. bakeTrace clears the
 * image and draws grid, ticks, a dashed zero line and up to three reference dashes. It then maps
 * every column to a top and bottom y edge and paints, in order, an area fill, an optional glow, an
 * anti-aliased body, a trail, a head dot and corner brackets, each layer alpha-blended over the
 * ones before. Columns right of the reveal head stay empty, and columns just left of it fade in.
 * Every pixel write goes through blend, which clips to the image bounds.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

public final class SignalTraceRenderer {
    private SignalTraceRenderer() {}

    /**
     * Values map so that min lands on the bottom row and max on the top row, and values outside
     * the range clamp to the frame. traceColor, glowColor and areaColor keep only their RGB, with
     * alpha chosen per layer; the other colors blend with their own alpha. Fewer than two samples,
     * or a canvas under 2x2, leaves the image untouched and not even cleared.
     */
    public static void bakeTrace(NativeImage image, float[] values, float min, float max,
        int traceColor, int glowColor, int areaColor, float headFrac, boolean glow,
        int gridColor, int tickColor, int zeroYColor, int borderColor,
        float markerA, int markerAColor, float markerB, int markerBColor,
        float markerC, int markerCColor) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (values == null || values.length < 2 || width < 2 || height < 2) return;
        // Start from a clean canvas.
        image.fillRect(0, 0, width, height, 0x00000000);
        int count = values.length;
        float valueRange = max - min;
        // A flat series (min == max) would divide by zero; the floor keeps the mapping finite and
        // puts such values on the bottom row.
        if (valueRange < 1.0e-6F) valueRange = 1.0e-6F;
        float bottom = height - 1;

        // Light grid and tick marks (drawn first, under the curve). Inset one pixel from the frame.
        for (int div = 1; div <= 7; div += 2) {
            int x = width * div / 8;
            int y = height * div / 8;
            for (int py = 1; py < height - 1; py++) blend(image, x, py, gridColor);
            for (int px = 1; px < width - 1; px++) blend(image, px, y, gridColor);
        }
        for (int t = 1; t <= 7; t++) {
            int tickLen = (t % 2 == 0) ? 3 : 2;
            int bx = width * t / 8;
            int ly = height * t / 8;
            for (int k = 0; k < tickLen; k++) {
                blend(image, bx, height - 2 - k, tickColor);
                blend(image, 1 + k, ly, tickColor);
            }
        }

        // Emphasized zero-y reference (dashed)
        if (min < 0.0F && max > 0.0F) {
            // Drawn only when zero lies strictly inside the range. Example: min -10, max 30 and
            // height 65 give bottom 64 and zy = round((1 - 10/40) * 64) = 48.
            int zy = Math.round((1.0F - (0.0F - min) / valueRange) * bottom);
            for (int px = 1; px < width - 1; px += 4) {
                blend(image, px, zy, zeroYColor);
                blend(image, px + 1, zy, zeroYColor);
            }
        }

        // Edge y-positions (half-pixel AA via per-column vertical coverage spans): top = max, bottom = min.
        float[] edgeTop = new float[width];
        float[] edgeBot = new float[width];
        if (count <= width) {
            float[] tangents = monotoneTangents(values);        // fewer samples than columns:
            for (int x = 0; x < width; x++) {                   // interpolate a smooth monotone curve
                float sv = sampleMonotone(values, tangents,
                    width == 1 ? 0.0F : ((float) x / (float) (width - 1)) * (count - 1));
                float yy = clampF((1.0F - (sv - min) / valueRange) * bottom, 0.0F, bottom);
                // Top and bottom coincide here; the body pass later widens this zero-height line
                // to at least 1.7 px.
                edgeTop[x] = yy; edgeBot[x] = yy;
            }
        } else {
            for (int x = 0; x < width; x++) {       // min/max over the bucket so peaks survive downsampling
                // Column x owns samples [x*count/width, (x+1)*count/width), widened to at least
                // one sample; the long cast keeps the product from overflowing. Example: count 250
                // and width 100 give column 0 samples 0-1 and column 1 samples 2-4.
                int b0 = (int) ((long) x * count / width);
                int b1 = Math.max(b0 + 1, (int) ((long) (x + 1) * count / width));
                float bMin = Float.MAX_VALUE;
                float bMax = -Float.MAX_VALUE;
                for (int i = b0; i < b1 && i < count; i++) {
                    bMin = Math.min(bMin, values[i]);
                    bMax = Math.max(bMax, values[i]);
                }
                edgeTop[x] = clampF((1.0F - (bMax - min) / valueRange) * bottom, 0.0F, bottom);
                edgeBot[x] = clampF((1.0F - (bMin - min) / valueRange) * bottom, 0.0F, bottom);
            }
        }

        // Progressive reveal: columns left of `headX` only, with a soft feathered leading edge.
        float headX = Math.max(0.0F, Math.min(1.0F, headFrac)) * (width - 1);
        int traceRgb = traceColor & 0x00FFFFFF;
        int glowRgb = glowColor & 0x00FFFFFF;
        int areaRgb = areaColor & 0x00FFFFFF;

        // Under-curve area (very subtle): filled up to the un-AA top edge, alpha fading with
        // depth and at the leading edge.
        float baseY = bottom;
        for (int x = 0; x <= headX && x < width; x++) {
            // Opacity grows from 22 at the left column to 68 at the right and is then feathered
            // near the head; columns below 1 are skipped.
            float alpha = 22.0F + 46.0F * (width > 1 ? (float) x / (width - 1) : 1.0F);
            alpha *= edgeFade(headX, x);
            if (alpha < 1.0F) continue;
            float area0 = edgeTop[x];
            float span = Math.max(1.0F, baseY - area0);
            // Rows fade linearly from the curve down to zero at the bottom row. span is floored at
            // 1 so a curve sitting on the bottom edge does not divide by zero.
            for (int py = (int) Math.ceil(area0); py <= (int) baseY; py++) {
                int a = (int) (alpha * Math.max(0.0F, 1.0F - (py - area0) / span));
                if (a > 0) blend(image, x, py, (a << 24) | areaRgb);
            }
        }

        // Reference dashes on top of the area.
        bakeDash(image, markerA, min, valueRange, bottom, markerAColor, 5, 2);
        bakeDash(image, markerB, min, valueRange, bottom, markerBColor, 3, 3);
        bakeDash(image, markerC, min, valueRange, bottom, markerCColor, 3, 3);

        // Soft glow halo on both silhouettes (wider effective width; also the outer AA rim).
        if (glow) {
            for (int layer = 0; layer < 2; layer++) {
                // The two layers reach 3.05 and 5.05 px past the curve edges at intensities 0.16
                // and 0.09, so the halo is densest where they overlap.
                float halfW = 0.85F + (layer == 0 ? 2.2F : 4.2F);
                float intensity = layer == 0 ? 0.16F : 0.09F;
                for (int x = 0; x <= headX && x < width; x++) {
                    int x1 = Math.min(width - 1, x + 1);
                    // Taking the extremes of this column and the next joins steep segments, so a
                    // jump between neighbouring columns draws as one vertical run. At the last
                    // column x1 is x itself.
                    vSpan(image, x, Math.min(edgeTop[x], edgeTop[x1]) - halfW,
                        Math.max(edgeBot[x], edgeBot[x1]) + halfW, glowRgb, intensity * edgeFade(headX, x));
                }
            }
        }

        // Anti-aliased body: vertical coverage between the two edges (brighter toward the head).
        for (int x = 0; x <= headX && x < width; x++) {
            int x1 = Math.min(width - 1, x + 1);
            float body0 = Math.min(edgeTop[x], edgeTop[x1]) - 0.85F;
            float body1 = Math.max(edgeBot[x], edgeBot[x1]) + 0.85F;
            // Brightness ramps from 0.74 of traceColor at the left edge to 1.16 at the right edge,
            // with each channel capped at 255.
            float shade = 0.74F + 0.42F * (width > 1 ? (float) x / (width - 1) : 1.0F);
            vSpan(image, x, body0, body1, scaleRgb(traceRgb, shade), edgeFade(headX, x));
        }

        // Fading trail left of the head: bright pixels at the curve's vertical middle,
        // fading out over 12 columns.
        int headIdx = (int) Math.min(width - 1, Math.max(0.0F, headX));
        int headY = Math.round((edgeTop[headIdx] + edgeBot[headIdx]) * 0.5F);
        for (int k = 1; k <= 12; k++) {
            int tx = headIdx - k;
            if (tx < 0) break;
            int ty = Math.round((edgeTop[tx] + edgeBot[tx]) * 0.5F);
            // Alpha falls from 116 one column behind the head to 0 at twelve columns, where blend
            // skips the write.
            int ta = (int) ((1.0F - (float) k / 12.0F) * 0.5F * 255.0F);
            blend(image, tx, ty, (ta << 24) | 0x00FFFFFF);
        }

        // Leading-edge dot: tight glow + bright core ring around a white center.
        softDot(image, headIdx, headY, glowRgb, 2, 0.30F);
        // The 5x5 glow square goes down first, then brightened opaque trace pixels left of, above
        // and below the head, then a white centre.
        int core = 0xFF000000 | scaleRgb(traceRgb, 1.25F);
        blend(image, headIdx - 1, headY, core);
        blend(image, headIdx, headY - 1, core);
        blend(image, headIdx, headY + 1, core);
        blend(image, headIdx, headY, 0xFFFFFFFF);

        // Corner brackets: 6px L-marks at each corner, drawn last so they sit above the trace.
        for (int k = 0; k < 6; k++) {
            blend(image, k, 0, borderColor);
            blend(image, 0, k, borderColor);
            blend(image, width - 1 - k, 0, borderColor);
            blend(image, width - 1, k, borderColor);
            blend(image, k, height - 1, borderColor);
            blend(image, 0, height - 1 - k, borderColor);
            blend(image, width - 1 - k, height - 1, borderColor);
            blend(image, width - 1, height - 1 - k, borderColor);
        }
    }

    /** Dashed horizontal line at a reference value, skipped when the value is NaN or out of range. */
    private static void bakeDash(NativeImage image, float value, float min, float range, float bottom,
            int color, int dashLen, int gapLen) {
        // The test is strict, so markers exactly at min or max are not drawn, and neither is NaN.
        if (Float.isNaN(value) || value <= min || value >= min + range) return;
        int ly = Math.round((1.0F - (value - min) / range) * bottom);
        int w = image.getWidth();
        // Dashes start at x = 1 and repeat every dashLen + gapLen pixels; the inner bound trims
        // the last dash so it stops before the right column.
        for (int px = 1; px < w - 1; px += dashLen + gapLen) {
            for (int k = 0; k < dashLen && px + k < w - 1; k++) {
                blend(image, px + k, ly, color);
            }
        }
    }

    // ---------- primitives (all alpha-blended into the NativeImage) ----------

    /** Coverage-based vertical span: {@code alpha} modulates full opacity; partial pixels at each end. */
    private static void vSpan(NativeImage image, int x, float y0, float y1, int rgb, float alpha) {
        if (alpha <= 0.0F) return;
        if (y1 < y0) { float t = y0; y0 = y1; y1 = t; }
        // Spans thinner than 0.02 px are widened so that a flat edge still leaves a faint mark.
        if (y1 - y0 < 0.02F) y1 = y0 + 0.02F;
        int a = (int) Math.floor(y0);
        int b = (int) Math.floor(y1);
        // Coverage is the share of each pixel row the span covers. Example: y0 = 3.3 and y1 = 5.6
        // give row 3 at 0.7, row 4 at full and row 5 at 0.6, each times alpha; a span inside one
        // row gets y1 - y0.
        if (a == b) {
            put(image, x, a, rgb, alpha * (y1 - y0));
            return;
        }
        put(image, x, a, rgb, alpha * (1.0F - (y0 - a)));
        for (int py = a + 1; py < b; py++) put(image, x, py, rgb, alpha);
        put(image, x, b, rgb, alpha * (y1 - b));
    }

    private static void softDot(NativeImage image, int cx, int cy, int rgb, int radius, float intensity) {
        int a0 = Math.min(255, (int) (intensity * 255.0F));
        if (a0 <= 0) return;
        int argb = (a0 << 24) | (rgb & 0x00FFFFFF);
        for (int py = cy - radius; py <= cy + radius; py++) {
            for (int px = cx - radius; px <= cx + radius; px++) {
                blend(image, px, py, argb);
            }
        }
    }

    private static void put(NativeImage image, int x, int y, int rgb, float alpha) {
        if (alpha <= 0.0F) return;
        if (alpha > 1.0F) alpha = 1.0F;
        blend(image, x, y, ((int) (alpha * 255.0F) << 24) | (rgb & 0x00FFFFFF));
    }

    private static void blend(NativeImage image, int x, int y, int argb) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Off-image writes are dropped here, so callers can draw near or past the edges without
        // their own bounds checks.
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        int a = (argb >>> 24) & 0xFF;
        if (a == 0) return;
        // NativeImage stores ABGR; convert with the same helper BitmapFont uses.
        int src = BitmapFont.argbToAbgr(argb);
        // A fully opaque source overwrites the pixel; anything else is a per-channel source-over
        // mix weighted by a and 255 - a.
        if (a >= 255) {
            image.setPixelRGBA(x, y, src);
            return;
        }
        int dst = image.getPixelRGBA(x, y);
        int inv = 255 - a;
        int b = ((src & 0xFF) * a + (dst & 0xFF) * inv) / 255;
        int g = (((src >> 8) & 0xFF) * a + ((dst >> 8) & 0xFF) * inv) / 255;
        int r = (((src >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * inv) / 255;
        // Output alpha adds the destination's alpha scaled by what the source leaves uncovered;
        // two 128-alpha layers over transparent give 128, then 191.
        int outA = Math.min(255, a + (((dst >>> 24) & 0xFF) * inv) / 255);
        image.setPixelRGBA(x, y, (outA << 24) | (r << 16) | (g << 8) | b);
    }

    /** Fritsch-Carlson monotone tangents: the interpolant never overshoots between samples. */
    private static float[] monotoneTangents(float[] values) {
        int n = values.length;
        // delta[i] is the slope between samples one index apart. End tangents copy their one
        // neighbouring slope, and interior tangents average the two around them, or are zero at a
        // local peak or trough. This needs n >= 2, which bakeTrace's length check guarantees.
        float[] delta = new float[Math.max(1, n - 1)];
        for (int i = 0; i < n - 1; i++) delta[i] = values[i + 1] - values[i];
        float[] tangents = new float[n];
        tangents[0] = delta[0];
        tangents[n - 1] = delta[n - 2];
        for (int i = 1; i < n - 1; i++)
            tangents[i] = delta[i - 1] * delta[i] <= 0.0F ? 0.0F : (delta[i - 1] + delta[i]) * 0.5F;
        for (int i = 0; i < n - 1; i++) {
            // A flat segment zeroes both of its tangents. Otherwise, when the tangent-to-slope
            // ratios fall outside the circle a² + b² = 9, both are scaled back onto it. Example: a
            // = b = 3 gives s = 18 and tau near 0.707, so both ratios become about 2.12.
            if (delta[i] == 0.0F) { tangents[i] = 0.0F; tangents[i + 1] = 0.0F; continue; }
            float a = tangents[i] / delta[i];
            float b = tangents[i + 1] / delta[i];
            float s = a * a + b * b;
            if (s > 9.0F) {
                float tau = 3.0F / (float) Math.sqrt(s);
                tangents[i] = tau * a * delta[i];
                tangents[i + 1] = tau * b * delta[i];
            }
        }
        return tangents;
    }

    /** Monotone cubic-Hermite sample of the value series at fractional index {@code t}. */
    private static float sampleMonotone(float[] values, float[] tangents, float t) {
        int n = values.length;
        // Indices outside 0..n-1 clamp to the end samples. Inside the range, i picks the segment
        // and u the position within it, and the Hermite basis returns values[i] exactly at u = 0.
        if (t <= 0.0F) return values[0];
        if (t >= n - 1) return values[n - 1];
        int i = (int) Math.floor(t);
        float u = t - i;
        float u2 = u * u;
        float u3 = u2 * u;
        return (2.0F * u3 - 3.0F * u2 + 1.0F) * values[i]
            + (u3 - 2.0F * u2 + u) * tangents[i]
            + (-2.0F * u3 + 3.0F * u2) * values[i + 1]
            + (u3 - u2) * tangents[i + 1];
    }

    /** Leading-edge feather: columns within 8 px of the reveal head fade in. */
    private static float edgeFade(float headX, int x) {
        // d is how far the column lies behind the head: 8 or more gives full strength, d = 4 gives
        // 0.5, and the head column itself gives 0.
        float d = headX - x;
        if (d >= 8.0F) return 1.0F;
        return Math.max(0.0F, d / 8.0F);
    }

    private static int scaleRgb(int rgb, float factor) {
        // Each channel is scaled, truncated and capped at 255 on its own; the alpha byte is
        // dropped, so callers add their own.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((rgb & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }

    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
