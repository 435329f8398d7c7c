/*
 * Renders text into a NativeImage as scaled vector strokes, drawn through HiFiCanvas. The static
 * initializer fills GLYPHS once, when the class loads, using glyph(), arc() and join(). width()
 * and draw() then read that map, and drawCentred() and clip() are built on width(). Glyph
 * coordinates run from 0 at the top to about 1 at the bottom, with y growing downward, and a few
 * strokes reach slightly past that box. Both width() and draw() upper-case their input, so
 * lowercase letters measure and draw the same as capitals.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Vector stroke font. Each glyph is a set of polylines and dots in unit
 * glyph space, scaled by an arbitrary factor and rasterised through
 * {@link HiFiCanvas}.
 */
@OnlyIn(Dist.CLIENT)
public final class HiFiFont {

    private HiFiFont() {}

    /** Horizontal gap between glyphs, in font units at scale 1. */
    public static final float TRACKING = 0.10F;

    /**
     * width is the advance in font units before tracking. Each stroke is either a flat
     * x0,y0,x1,y1,... polyline of at least two points or a single two-value point drawn as a dot.
     */
    private record Glyph(float width, float[][] strokes) {}

    /**
     * Written only by the static initializer, so lookups afterwards just read it; a missing
     * character is handled by the caller's fallback.
     */
    private static final Map<Character, Glyph> GLYPHS = new HashMap<>();

    /** Width of {@code text} in pixels at the given scale. */
    public static float width(String text, float scale) {
        // Uses Locale.ROOT so the mapping does not depend on the default locale, and matches
        // draw() so that measurement and drawing see the same characters.
        text = text.toUpperCase(Locale.ROOT);
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            Glyph glyph = GLYPHS.get(text.charAt(i));
            // Unknown characters count as 0.34 units. For example, "A1" at scale 10 gives 0.70*10
            // + 0.10*10 + 0.42*10 = 12.2 pixels.
            width += (glyph == null ? 0.34F : glyph.width()) * scale;
            // Tracking goes only between glyphs, never after the last one, and an empty string
            // measures 0.
            if (i < text.length() - 1) width += TRACKING * scale;
        }
        return width;
    }

    /** Draws {@code text} with its top-left corner at ({@code x}, {@code y}). */
    public static void draw(NativeImage image, String text, float x, float y, float scale, float thickness, int color) {
        text = text.toUpperCase(Locale.ROOT);
        float cursorX = x;
        for (int ci = 0; ci < text.length(); ci++) {
            Glyph glyph = GLYPHS.get(text.charAt(ci));
            // 0.44 is the 0.34 fallback width plus the 0.10 tracking, so the advance here agrees
            // with width().
            if (glyph == null) { cursorX += 0.44F * scale; continue; }
            for (float[] stroke : glyph.strokes()) {
                // Pairs each point with the next, so a stroke of n points gives n-1 segments; six
                // values give segments from values 0..3 and 2..5.
                for (int i = 0; i + 3 < stroke.length; i += 2) {
                    HiFiCanvas.line(image,
                        cursorX + stroke[i] * scale, y + stroke[i + 1] * scale,
                        cursorX + stroke[i + 2] * scale, y + stroke[i + 3] * scale,
                        thickness, color);
                }
                // A two-value stroke skips the loop above and becomes a dot whose radius is half
                // the line thickness.
                if (stroke.length == 2) {
                    HiFiCanvas.dot(image, cursorX + stroke[0] * scale, y + stroke[1] * scale, thickness / 2, color);
                }
            }
            // Tracking is added after every glyph, including the last; the final cursor is never
            // used, so the total matches width().
            cursorX += (glyph.width() + TRACKING) * scale;
        }
    }

    /** Draws {@code text} horizontally centred on {@code centreX}. */
    public static void drawCentred(NativeImage image, String text, float centreX, float y, float scale, float thickness, int color) {
        // For example, text 40 pixels wide centred on 100 starts at x = 80.
        draw(image, text, centreX - width(text, scale) / 2, y, scale, thickness, color);
    }

    /** Truncates {@code text} with a trailing period until it fits in {@code maxWidth}. */
    public static String clip(String text, float scale, float maxWidth) {
        // Text that already fits is returned unchanged. Otherwise characters are dropped from the
        // end until text plus "." fits. The loop stops at one character, so the result can still
        // be wider than maxWidth. For example, "ABC" at a width that only fits "A." returns "A.".
        if (width(text, scale) <= maxWidth) return text;
        while (text.length() > 1 && width(text + ".", scale) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ".";
    }

    // --- glyph construction -------------------------------------------------

    private static void glyph(char c, float width, float[]... strokes) {
        // A later call for the same character replaces the earlier glyph, and the strokes array is
        // stored as passed.
        GLYPHS.put(c, new Glyph(width, strokes));
    }

    /** Polyline {@code x0,y0,x1,y1,...} along an elliptical arc. */
    private static float[] arc(float cx, float cy, float rx, float ry, float fromDegrees, float toDegrees, int steps) {
        // Produces steps+1 points, giving steps segments. Because y grows downward, -90 degrees is
        // the top of the ellipse, 0 the right and 90 the bottom. If toDegrees is less than
        // fromDegrees, the sweep runs the other way.
        float[] pts = new float[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double angle = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * i / steps);
            pts[i * 2] = cx + rx * (float) Math.cos(angle);
            pts[i * 2 + 1] = cy + ry * (float) Math.sin(angle);
        }
        return pts;
    }

    /**
     * Concatenates a then b, so a lone start or end point can be glued to an arc to form one
     * continuous polyline.
     */
    private static float[] join(float[] a, float[] b) {
        float[] out = new float[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static {
        // letters
        glyph('A', 0.70F,
            new float[]{0.02F, 1.00F, 0.35F, 0.00F, 0.68F, 1.00F},
            new float[]{0.14F, 0.68F, 0.56F, 0.68F});
        // Each bowl starts on the stem, sweeps from the top (-90) through the right side to the
        // bottom (90) and returns to the stem. The upper bowl spans y 0 to 0.5 and the lower spans
        // 0.5 to 1.
        glyph('B', 0.66F,
            new float[]{0.05F, 0, 0.05F, 1},
            join(new float[]{0.05F, 0}, join(arc(0.34F, 0.25F, 0.24F, 0.25F, -90, 90, 8), new float[]{0.05F, 0.5F})),
            join(new float[]{0.05F, 0.5F}, join(arc(0.34F, 0.75F, 0.28F, 0.25F, -90, 90, 8), new float[]{0.05F, 1.0F})));
        // Sweeping from -55 down to -305 degrees goes the long way round through the left side,
        // leaving the opening on the right.
        glyph('C', 0.68F, arc(0.35F, 0.5F, 0.30F, 0.46F, -55, -305, 22));
        glyph('D', 0.70F,
            new float[]{0.05F, 0, 0.05F, 1},
            join(new float[]{0.05F, 0}, join(arc(0.31F, 0.5F, 0.34F, 0.5F, -90, 90, 12), new float[]{0.05F, 1.0F})));
        glyph('E', 0.60F,
            new float[]{0.05F, 0, 0.05F, 1},
            new float[]{0.05F, 0.02F, 0.56F, 0.02F},
            new float[]{0.05F, 0.50F, 0.48F, 0.50F},
            new float[]{0.05F, 0.98F, 0.56F, 0.98F});
        glyph('F', 0.58F,
            new float[]{0.05F, 0, 0.05F, 1},
            new float[]{0.05F, 0.02F, 0.56F, 0.02F},
            new float[]{0.05F, 0.50F, 0.48F, 0.50F});
        // The arc runs on to -350, closer to the right side than C, and ends near the start of the
        // crossbar.
        glyph('G', 0.72F, arc(0.35F, 0.5F, 0.30F, 0.46F, -55, -350, 26),
            new float[]{0.65F, 0.58F, 0.40F, 0.58F});
        glyph('H', 0.70F,
            new float[]{0.05F, 0, 0.05F, 1},
            new float[]{0.65F, 0, 0.65F, 1},
            new float[]{0.05F, 0.52F, 0.65F, 0.52F});
        glyph('I', 0.20F, new float[]{0.10F, 0, 0.10F, 1.0F});
        // The arc starts at angle 0, which is (0.48, 0.70), so the stroke drops straight down and
        // then curves through the bottom and up the left.
        glyph('J', 0.58F,
            join(new float[]{0.48F, 0}, arc(0.26F, 0.70F, 0.22F, 0.29F, 0, 155, 8)));
        glyph('K', 0.66F,
            new float[]{0.05F, 0, 0.05F, 1},
            new float[]{0.62F, 0, 0.07F, 0.56F},
            new float[]{0.28F, 0.38F, 0.64F, 1.0F});
        glyph('L', 0.56F, new float[]{0.05F, 0, 0.05F, 0.98F, 0.53F, 0.98F});
        glyph('M', 0.86F, new float[]{0.05F, 1, 0.05F, 0, 0.43F, 0.68F, 0.81F, 0, 0.81F, 1});
        glyph('N', 0.72F, new float[]{0.05F, 1, 0.05F, 0, 0.67F, 1, 0.67F, 0});
        // A 360-degree sweep makes the first and last points coincide, closing the ring.
        glyph('O', 0.72F, arc(0.36F, 0.5F, 0.31F, 0.46F, 0, 360, 28));
        glyph('P', 0.64F,
            new float[]{0.05F, 0, 0.05F, 1},
            join(new float[]{0.05F, 0}, join(arc(0.33F, 0.28F, 0.26F, 0.28F, -90, 90, 10), new float[]{0.05F, 0.56F})));
        glyph('Q', 0.72F, arc(0.36F, 0.5F, 0.31F, 0.46F, 0, 360, 28),
            new float[]{0.44F, 0.72F, 0.70F, 1.04F});
        glyph('R', 0.66F,
            new float[]{0.05F, 0, 0.05F, 1},
            join(new float[]{0.05F, 0}, join(arc(0.33F, 0.27F, 0.26F, 0.27F, -90, 90, 10), new float[]{0.05F, 0.54F})),
            new float[]{0.34F, 0.54F, 0.64F, 1.0F});
        glyph('S', 0.64F, new float[]{0.60F, 0.19F, 0.53F, 0.06F, 0.36F, 0.02F, 0.17F, 0.06F, 0.07F, 0.19F, 0.09F,
            0.33F, 0.22F, 0.43F, 0.42F, 0.52F, 0.55F, 0.62F, 0.58F, 0.77F, 0.49F, 0.92F, 0.31F, 0.98F, 0.13F, 0.94F,
            0.04F, 0.8F});
        glyph('T', 0.62F, new float[]{0.02F, 0.02F, 0.60F, 0.02F}, new float[]{0.31F, 0.02F, 0.31F, 1.0F});
        // The arc runs from 180 to 0 through 90, the bottom, and its end points sit directly under
        // the two stem tops.
        glyph('U', 0.70F,
            join(new float[]{0.05F, 0}, join(arc(0.35F, 0.66F, 0.30F, 0.34F, 180, 0, 12), new float[]{0.65F, 0})));
        glyph('V', 0.70F, new float[]{0.03F, 0, 0.35F, 1.0F, 0.67F, 0});
        glyph('W', 0.98F, new float[]{0.03F, 0, 0.24F, 1.0F, 0.49F, 0.32F, 0.74F, 1.0F, 0.95F, 0});
        glyph('X', 0.68F, new float[]{0.04F, 0, 0.64F, 1.0F}, new float[]{0.64F, 0, 0.04F, 1.0F});
        glyph('Y', 0.68F, new float[]{0.04F, 0, 0.34F, 0.5F, 0.64F, 0}, new float[]{0.34F, 0.5F, 0.34F, 1.0F});
        glyph('Z', 0.64F, new float[]{0.05F, 0.02F, 0.60F, 0.02F, 0.05F, 0.98F, 0.60F, 0.98F});

        // digits
        glyph('0', 0.68F, arc(0.34F, 0.5F, 0.29F, 0.46F, 0, 360, 28));
        glyph('1', 0.42F, new float[]{0.04F, 0.20F, 0.29F, 0.02F, 0.29F, 1.0F});
        // Starts at the left, passes over the top at 270 and ends a little past the right side at
        // 380, then runs to the bottom-left and along the base.
        glyph('2', 0.64F,
            join(arc(0.33F, 0.28F, 0.27F, 0.26F, 180, 380, 12), new float[]{0.06F, 0.97F, 0.61F, 0.97F}));
        glyph('3', 0.62F, new float[]{0.07F, 0.16F, 0.17F, 0.05F, 0.35F, 0.02F, 0.52F, 0.09F, 0.55F, 0.24F, 0.44F,
            0.40F, 0.28F, 0.46F, 0.48F, 0.52F, 0.59F, 0.68F, 0.53F, 0.88F, 0.34F, 0.98F, 0.15F, 0.95F, 0.05F, 0.83F});
        glyph('4', 0.68F, new float[]{0.50F, 0.02F, 0.04F, 0.72F, 0.64F, 0.72F}, new float[]{0.50F, 0.02F, 0.50F, 1.0F});
        glyph('5', 0.62F, new float[]{0.56F, 0.03F, 0.11F, 0.03F, 0.07F, 0.40F, 0.26F, 0.34F, 0.45F, 0.40F, 0.56F,
            0.56F, 0.54F, 0.78F, 0.38F, 0.94F, 0.19F, 0.98F, 0.05F, 0.88F});
        // A hand-placed hook leads into a full loop from 180 to 540, which starts and ends at its
        // left-most point.
        glyph('6', 0.64F,
            join(new float[]{0.55F, 0.07F, 0.38F, 0.02F, 0.20F, 0.12F, 0.09F, 0.36F}, arc(0.33F, 0.66F, 0.26F, 0.32F, 180, 540, 22)));
        glyph('7', 0.60F, new float[]{0.03F, 0.03F, 0.57F, 0.03F, 0.24F, 1.0F});
        glyph('8', 0.64F, arc(0.33F, 0.26F, 0.24F, 0.24F, -90, 270, 20), arc(0.33F, 0.72F, 0.28F, 0.26F, -90, 270, 22));
        glyph('9', 0.64F,
            join(arc(0.33F, 0.34F, 0.26F, 0.32F, 0, 360, 22), new float[]{0.56F, 0.62F, 0.44F, 0.86F, 0.26F, 0.97F, 0.08F, 0.94F}));

        // punctuation
        glyph(' ', 0.32F);
        glyph('/', 0.48F, new float[]{0.03F, 1.04F, 0.45F, -0.04F});
        glyph('-', 0.46F, new float[]{0.06F, 0.55F, 0.40F, 0.55F});
        glyph('_', 0.58F, new float[]{0.03F, 1.04F, 0.55F, 1.04F});
        // A single two-value stroke, so it is drawn as a dot.
        glyph('.', 0.26F, new float[]{0.13F, 0.97F});
        glyph(',', 0.26F, new float[]{0.15F, 0.95F, 0.07F, 1.12F});
        glyph(':', 0.26F, new float[]{0.13F, 0.30F}, new float[]{0.13F, 0.90F});
        glyph('·', 0.30F, new float[]{0.15F, 0.55F});
        glyph('%', 0.86F, arc(0.20F, 0.20F, 0.16F, 0.18F, 0, 360, 12), arc(0.66F, 0.80F, 0.16F, 0.18F, 0, 360, 12),
            new float[]{0.78F, 0.02F, 0.08F, 0.98F});
        glyph('+', 0.62F, new float[]{0.08F, 0.55F, 0.54F, 0.55F}, new float[]{0.31F, 0.32F, 0.31F, 0.78F});
        glyph('\'', 0.22F, new float[]{0.11F, 0.02F, 0.11F, 0.26F});
    }
}
