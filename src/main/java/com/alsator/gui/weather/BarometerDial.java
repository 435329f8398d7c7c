/*
 * Draws the barometer card: a title, then either a "--" placeholder when no pressure reading
 * exists, or a dial with ticks, three face words, a wedge spanning the last hour's change, a faint
 * "was" hand and a bold "is" hand, and a rounded readout with a trend line. Every position on the
 * dial goes through angleOf, which maps 950..1050 hPa onto a 240-degree arc that starts at -210
 * degrees. The arc is open at the bottom, and 1000 hPa points straight up because screen y grows
 * downward. The class holds no state; each render call redraws everything from the context.
 */
package com.alsator.gui.weather;

import com.alsator.gui.weather.WeatherTheme.Palette;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The barometer: a dial with 950..1050 ticks, a wedge for the pressure change
 * over the last hour, and a digital readout beneath.
 */
public final class BarometerDial {

    /**
     * Start angle in degrees for 950 hPa. Adding SPAN_DEGREES gives 30 degrees for 1050 hPa, so
     * each hPa is 2.4 degrees.
     */
    private static final float FROM_DEGREES = -210.0f;
    private static final float SPAN_DEGREES = 240.0f;
    private static final String[] FACE_WORDS = {"STORM", "CHANGE", "DRY"};

    private BarometerDial() {}

    public static void render(GuiGraphics g, int x, int y, int w, int h,
                              WeatherContext ctx) {
        Palette p = ctx.palette();
        WeatherTheme.card(g, x, y, w, h, p.card(), WeatherTheme.alpha(p.ink(), 0.12f));
        WeatherTheme.text(g, ctx.font(), "BAROMETER", x + 10, y + 7, 1.0f,
                WeatherTheme.alpha(p.inkDim(), 0.9f));

        float hpa = ctx.anim().pressure();
        // A NaN, zero or negative pressure counts as no reading, so the dial is skipped entirely.
        if (Float.isNaN(hpa) || hpa <= 0f) {
            WeatherTheme.textCentre(g, ctx.font(), "--", x + w / 2.0f, y + h / 2.0f - 4f,
                    2.0f, p.inkDim());
            return;
        }

        float cx = x + w / 2.0f;
        float cy = y + 54f;
        float radius = 32f;

        ticks(g, cx, cy, radius, p);
        faceWords(g, cx, cy, radius, ctx, p);

        float prev = ctx.panel().pressureOneHourAgo();
        // With no history, the previous value equals the current one, so the wedge is suppressed,
        // both hands overlap and the trend reads "steady".
        if (Float.isNaN(prev)) prev = hpa;
        wedge(g, cx, cy, radius, prev, hpa, p);

        // Two needles: where it WAS (thin) and where it IS (thick).
        hand(g, cx, cy, radius - 8f, prev, 1.0f, WeatherTheme.alpha(p.ink(), 0.4f));
        hand(g, cx, cy, radius - 5f, hpa, 2.0f, p.ink());
        WeatherTheme.disc(g, cx, cy, 2.5f, p.ink());

        WeatherTheme.textCentre(g, ctx.font(), Math.round(hpa) + " hPa",
                cx, y + h - 25, 1.5f, p.ink());
        WeatherTheme.textCentre(g, ctx.font(), trend(hpa, prev),
                cx, y + h - 11, 0.75f, p.inkDim());
    }

    private static float angleOf(float hpa) {
        // Out-of-range pressure is clamped to the dial ends. For example, 1020 hPa gives t=0.7 and
        // an angle of -210+168 = -42 degrees.
        float t = (hpa - 950f) / 100f;
        return FROM_DEGREES + SPAN_DEGREES * Math.max(0f, Math.min(1f, t));
    }

    private static void ticks(GuiGraphics g, float cx, float cy, float radius, Palette p) {
        // Eleven ticks. The majors are the multiples of 20 (960, 980, ..., 1040), so both ends
        // (950 and 1050) are minor.
        for (int hpa = 950; hpa <= 1050; hpa += 10) {
            float a = (float) Math.toRadians(angleOf(hpa));
            boolean major = hpa % 20 == 0;
            plot(g, cx, cy, a, radius - (major ? 6f : 3f), radius,
                    WeatherTheme.alpha(p.inkDim(), major ? 0.85f : 0.45f));
        }
    }

    /** Draws a radial line from {@code from} to {@code to} as single-pixel dots. */
    private static void plot(GuiGraphics g, float cx, float cy, float a, float from, float to, int color) {
        float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
        // Half-pixel steps along the ray keep diagonal lines from skipping pixels. Pixels that
        // round to the same spot are simply drawn twice.
        for (float r = from; r <= to; r += 0.5f) {
            int px = Math.round(cx + dx * r), py = Math.round(cy + dy * r);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    private static void faceWords(GuiGraphics g, float cx, float cy, float radius,
                                  WeatherContext ctx, Palette p) {
        // Storm pressure is LOW, so STORM sits at the left end of the dial.
        for (int i = 0; i < FACE_WORDS.length; i++) {
            // Spreads the words evenly along the arc. With three words, t is 0, 0.5 and 1, at
            // -210, -90 and 30 degrees, 20 px from the hub. The length-1 case avoids dividing by
            // zero.
            float t = FACE_WORDS.length == 1 ? 0.5f : (float) i / (FACE_WORDS.length - 1);
            float a = (float) Math.toRadians(FROM_DEGREES + SPAN_DEGREES * t);
            float wx = cx + (float) Math.cos(a) * (radius - 12f);
            float wy = cy + (float) Math.sin(a) * (radius - 12f);
            WeatherTheme.textCentre(g, ctx.font(), FACE_WORDS[i], wx, wy - 2f,
                    0.75f, WeatherTheme.alpha(p.inkDim(), 0.35f));
        }
    }

    private static void wedge(GuiGraphics g, float cx, float cy, float radius,
                              float prev, float now, Palette p) {
        float a0 = angleOf(Math.min(prev, now));
        float a1 = angleOf(Math.max(prev, now));
        // 0.6 degrees is 0.25 hPa at 2.4 degrees per hPa. Because both ends are clamped, a change
        // entirely outside 950..1050 also collapses to no wedge.
        if (a1 - a0 < 0.6f) return;   // steady barometer = no wedge
        int color = now < prev
                ? WeatherTheme.alpha(p.accent(), 0.25f)   // falling pressure = incoming storm
                : WeatherTheme.alpha(p.inkDim(), 0.25f);
        // Fills the band between the two angles with radial strokes every 0.8 degrees, drawn on
        // the outer ring just inside the ticks.
        for (float a = a0; a <= a1; a += 0.8f) {
            float rad = (float) Math.toRadians(a);
            plot(g, cx, cy, rad, radius - 6f, radius - 1f, color);
        }
    }

    private static void hand(GuiGraphics g, float cx, float cy, float len, float hpa,
                             float thickness, int color) {
        float a = (float) Math.toRadians(angleOf(hpa));
        float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
        for (float r = 0; r <= len; r += 0.4f) {
            // Width shrinks linearly to 45% of thickness at the tip. For the thin hand, half
            // rounds to 1 only at the hub, giving a 3x3 block there and single pixels beyond it.
            float w = thickness * (1f - 0.55f * (r / len));   // tapers towards the tip
            int px = Math.round(cx + dx * r), py = Math.round(cy + dy * r);
            int half = Math.max(0, Math.round(w / 2f));
            g.fill(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    /** "rising, +2 in 1h" / "falling, -1 in 1h" / "steady" */
    private static String trend(float now, float prev) {
        float d = now - prev;
        // Changes under 0.75 hPa count as steady. For example, d=1.6 gives "rising, +2 in 1h", and
        // d=-1.2 gives "falling, -1 in 1h".
        if (Math.abs(d) < 0.75f) return "steady";
        return (d < 0 ? "falling, " : "rising, ") + (d > 0 ? "+" : "") + Math.round(d) + " in 1h";
    }
}
