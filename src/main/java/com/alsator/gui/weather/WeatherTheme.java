/*
 * Supplies the weather face's colours, layout and GUI-space drawing. Per-condition palettes are
 * blended by nightness in paletteFor or between conditions in crossfade. Sky and accent change
 * smoothly, while ground, card and text colours snap through surfaceMix near half-night. guard
 * then pushes the text and accent colours up to fixed contrast floors by a bisected blend toward
 * black or white, using the luminance and contrast helpers. The layout constants form a fixed
 * vertical stack of header, Now, next and days tiles, and the drawing helpers accept fractional
 * coordinates for scaled text and discs.
 */
package com.alsator.gui.weather;

import com.alsator.gui.UiFx;
import com.alsator.weather.Condition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Palettes, metrics and GUI-space drawing primitives for the weather face.
 */
public final class WeatherTheme {

    private WeatherTheme() {}

    /** One condition's colour set, as ARGB ints. */
    public record Palette(int skyTop, int skyBottom, int ground, int card, int ink, int inkDim, int accent) {}

    // --- per-condition palettes ----------------------------------------------------------------

    public static final Palette CLEAR_DAY      = new Palette(-8407320, -3152137, -525829, -1, -15327189, -10654854, -1005253);
    public static final Palette CLEAR_NIGHT    = new Palette(-15721938, -14536628, -15723233, -15262165, -1643275, -7825749, -3681048);
    public static final Palette RAIN           = new Palette(-11640204, -7363662, -986123, -1, -15064020, -10852236, -13724760);
    public static final Palette STORM          = new Palette(-14802133, -12301225, -15460580, -14933977, -1512207, -8023904, -7700512);
    public static final Palette SNOW           = new Palette(-6310712, -1774092, -591365, -1, -14932432, -10523012, -10507831);
    public static final Palette DRY            = new Palette(-7688496, -2433054, -525829, -1, -15327189, -10654854, -13724760);
    public static final Palette NO_SKY         = new Palette(-14013133, -11907239, -15395046, -14868443, -1775636, -7959401, -10854550);

    public static final int AMBER = -2056134;

    // --- metrics in GUI units ------------------------------------------------------------------

    public static final int PAGE_W = 320;
    public static final int PAGE_H = 256;
    public static final int PAD = 8;
    public static final int GAP = 8;
    public static final int CARD_PAD = 10;
    public static final int RADIUS = 6;
    /**
     * CONTENT_W equals PAGE_W minus PAD on both sides (320 - 16 = 304), and SKY_W + GAP + BARO_W =
     * 184 + 8 + 112 fills it exactly, so change these values together.
     */
    public static final int CONTENT_W = 304;
    public static final int HEADER_H = 22;
    public static final int HERO_H = 104;
    /** Width of the Now tile's sky zone. */
    public static final int SKY_W = 184;
    /** Width of the Now tile's barometer zone. */
    public static final int BARO_W = 112;
    public static final int NEXT_H = 38;
    public static final int DAYS_H = 62;
    /** The days-ahead cells; cell width derives from the content column. */
    public static final int DAY_CELLS = 5;
    public static final int DAY_GAP = 6;
    /**
     * (304 - 4 * 6) / 5 = 56 px per cell; integer division drops any remainder, so other widths
     * can leave a few pixels unused at the right.
     */
    public static final int DAY_CELL_W = (CONTENT_W - (DAY_CELLS - 1) * DAY_GAP) / DAY_CELLS;

    /** Fixed vertical stack of the tiles. */
    public static final int HEADER_Y = PAD;
    /**
     * Each tile starts where the previous one ends plus GAP, with no gap between header and hero:
     * header at 8, hero at 30, next at 142 and days at 188, so the days tile ends at 250.
     */
    public static final int HERO_Y = HEADER_Y + HEADER_H;
    public static final int NEXT_Y = HERO_Y + HERO_H + GAP;
    public static final int DAYS_Y = NEXT_Y + NEXT_H + GAP;

    public static final int HORIZON_H = 26;

    /** Steepness of the day-to-night switch of the surface colours. */
    private static final float SURFACE_SNAP = 16f;

    /**
     * A steep ramp centred on {@code t = 0.5}: the surfaces (ground, card, ink, dim) stay day-coloured
     * below it and switch to night above it.
     */
    public static float surfaceMix(float t) {
        // The clamped t is shifted to centre on 0.5, multiplied by 16 and clamped again, so
        // surfaces go from fully day to fully night between t ≈ 0.469 and 0.531; for example t =
        // 0.5 gives 0.5 and t = 0.52 gives 0.82.
        return UiFx.clamp01((UiFx.clamp01(t) - 0.5f) * SURFACE_SNAP + 0.5f);
    }

    /**
     * The palette for a condition at nightness {@code t} (0 = day, 1 = night): sky and accent blend
     * continuously toward the condition's night sky, the surfaces toward {@link #NIGHT_CHROME} through
     * {@link #surfaceMix}. The result is passed through {@link #guard}.
     */
    public static Palette paletteFor(Condition condition, float t) {
        // Returned before guard, so NO_SKY's text colours are used exactly as declared at every
        // nightness.
        if (condition == Condition.NONE) return NO_SKY; // no sky, day or night
        final float n = UiFx.clamp01(t);
        final Palette day = dayPalette(condition);
        final Palette night = nightSkyOf(day, condition);
        // Sky and accent use the linear n, and surfaces use the snapped s: at n = 0.3 the sky is
        // 30% of the way toward night while the card is still fully day-coloured (s = 0).
        final float s = surfaceMix(n);
        return guard(new Palette(
                UiFx.lerpColor(day.skyTop(), night.skyTop(), n),
                UiFx.lerpColor(day.skyBottom(), night.skyBottom(), n),
                UiFx.lerpColor(day.ground(), NIGHT_CHROME.ground(), s),
                UiFx.lerpColor(day.card(), NIGHT_CHROME.card(), s),
                UiFx.lerpColor(day.ink(), NIGHT_CHROME.ink(), s),
                UiFx.lerpColor(day.inkDim(), NIGHT_CHROME.inkDim(), s),
                UiFx.lerpColor(day.accent(), night.accent(), n)));
    }

    /** Blends two palettes: sky and accent linearly, surfaces through {@link #surfaceMix}. */
    public static Palette crossfade(Palette from, Palette to, float t) {
        // The endpoints return the input palettes themselves. The blend is not passed through
        // guard, so text colours between two guarded palettes are mixed without a new contrast
        // check.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        final float s = surfaceMix(t);
        return new Palette(
                UiFx.lerpColor(from.skyTop(), to.skyTop(), t),
                UiFx.lerpColor(from.skyBottom(), to.skyBottom(), t),
                UiFx.lerpColor(from.ground(), to.ground(), s),
                UiFx.lerpColor(from.card(), to.card(), s),
                UiFx.lerpColor(from.ink(), to.ink(), s),
                UiFx.lerpColor(from.inkDim(), to.inkDim(), s),
                UiFx.lerpColor(from.accent(), to.accent(), t));
    }

    /** The surface colours every palette eases toward at night. */
    private static final Palette NIGHT_CHROME = CLEAR_NIGHT;

    // --- text scales ---------------------------------------------------------------------------

    public static final float HERO = 3.0f;
    public static final float SECTION = 1.0f;
    public static final float BODY = 1.0f;
    public static final float CAPTION = 0.75f;

    // --- contrast floors used by guard() -------------------------------------------------------

    public static final float INK_FLOOR = 9.0f;
    public static final float DIM_FLOOR = 4.5f;
    public static final float ACCENT_FLOOR = 1.9f;

    /** The daytime palette of a condition. */
    private static Palette dayPalette(Condition c) {
        // The switch expression has no default, so adding a Condition constant stops compilation
        // until it gets a case here.
        return switch (c) {
            case CLEAR -> CLEAR_DAY;
            case RAIN -> RAIN;
            case STORM -> STORM;
            case SNOW -> SNOW;
            case DRY -> DRY;
            case NONE -> NO_SKY;
        };
    }

    /** The same weather after dark: only the sky pair darkens toward the clear night sky
     * (CLEAR uses the full clear night palette); the other colours stay the day palette's. */
    private static Palette nightSkyOf(Palette day, Condition c) {
        if (c == Condition.CLEAR) return CLEAR_NIGHT;
        // Fraction of the way each sky colour moves toward the clear night sky. NONE never reaches
        // here through paletteFor; it falls to 0, which keeps the day sky.
        final float deep = switch (c) {
            case RAIN, DRY -> 0.55f;
            case STORM -> 0.25f;
            case SNOW -> 0.50f;
            default -> 0.0f;
        };
        return new Palette(
                UiFx.lerpColor(day.skyTop(), CLEAR_NIGHT.skyTop(), deep),
                UiFx.lerpColor(day.skyBottom(), CLEAR_NIGHT.skyBottom(), deep),
                day.ground(), day.card(), day.ink(), day.inkDim(), day.accent());
    }

    // --- drawing primitives (all GUI-space) ----------------------------------------------------

    /** Scaled text at GUI float coordinates. */
    public static void text(GuiGraphics g, Font font, String s, float x, float y, float scale, int color) {
        if (s == null || s.isEmpty()) return;
        // Unscaled text skips the pose push and pop entirely.
        if (scale == 1f) {
            g.drawString(font, s, x, y, color, false);
            return;
        }
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1f);
        // The pose scale multiplies every coordinate, so dividing x and y by scale keeps the
        // text's top-left corner at the given GUI position; at scale 3, x = 30 is drawn at 10 in
        // scaled space.
        g.drawString(font, s, x / scale, y / scale, color, false);
        g.pose().popPose();
    }

    /** Right-aligned scaled text — {@code rightX} is the text's right edge. */
    public static void textRight(GuiGraphics g, Font font, String s, float rightX, float y, float scale, int color) {
        // Width is measured at the same scale used for drawing, so rightX - w puts the right edge
        // at rightX; null text measures 0 and then draws nothing.
        final float w = textW(font, s, scale);
        text(g, font, s, rightX - w, y, scale, color);
    }

    /** Centred scaled text around {@code cx}. */
    public static void textCentre(GuiGraphics g, Font font, String s, float cx, float y, float scale, int color) {
        final float w = textW(font, s, scale);
        text(g, font, s, cx - w / 2f, y, scale, color);
    }

    public static float textW(Font font, String s, float scale) {
        // Font width in unscaled pixels times scale: a 40-px string at CAPTION scale is 30 px
        // wide.
        return s == null ? 0f : font.width(s) * scale;
    }

    /** A filled card with 1-px clipped corners and a one-pixel border. */
    public static void card(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // The four corner pixels are never filled; the outline then paints the outer ring in the
        // border colour, leaving those corners transparent.
        g.fill(x + 1, y, x + w - 1, y + h, fill); // full face minus the corner columns
        g.fill(x, y + 1, x + 1, y + h - 1, fill);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, fill);
        outline(g, x, y, w, h, border);
    }

    /** One-pixel rectangle outline with clipped corners. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The horizontal runs skip the first and last columns and the vertical runs skip the first
        // and last rows, which leaves each corner pixel unpainted.
        g.fill(x + 1, y, x + w - 1, y + 1, color);         // top
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, color); // bottom
        g.fill(x, y + 1, x + 1, y + h - 1, color);         // left
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color); // right
    }

    /**
     * A filled rectangle with 1-px-clipped corners; width/height in GUI px.
     */
    public static void pill(GuiGraphics g, int x, int y, int w, int h, int color) {
        // With a width or height of 2 or less the middle strip would be empty or inverted, so the
        // plain rectangle is filled instead.
        if (w <= 2 || h <= 2) { // too small to clip the corners
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // middle plus the two 1-px side strips that clip the corners
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * A filled disc at GUI-float centre/radius, drawn as one {@link GuiGraphics#fill} span per pixel row.
     */
    public static void disc(GuiGraphics g, float cx, float cy, float r, int color) {
        if (r <= 0f) return;
        final int y0 = (int) Math.floor(cy - r);
        final int y1 = (int) Math.ceil(cy + r);
        // Rows are sampled at their pixel centre, py + 0.5. For cx = cy = 10 and r = 2, rows 8 to
        // 11 are visited: row 8 (dy = -1.5) spans x 9 to 11 and row 9 (dy = -0.5) spans x 8 to 12.
        for (int py = y0; py < y1; py++) {
            final float dy = (py + 0.5f) - cy;
            final float d2 = r * r - dy * dy;
            // Rows whose centre lies on or outside the circle are skipped, which also avoids
            // taking the square root of a negative number.
            if (d2 <= 0f) continue;
            final float half = (float) Math.sqrt(d2);
            g.fill(Math.round(cx - half), py, Math.round(cx + half), py + 1, color);
        }
    }

    /** A colour with its alpha byte scaled by {@code alpha} ∈ 0..1 — same RGB. */
    public static int alpha(int argb, float alpha) {
        // The unsigned shift reads the alpha byte without sign extension, and alpha is clamped to
        // 0..1 first: alpha byte 0x80 at 0.5 gives 64, with RGB unchanged.
        final int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    // --- contrast ------------------------------------------------------------------------------

    /** WCAG relative luminance of an ARGB int (alpha ignored). */
    public static float luminance(int color) {
        final float r = channel((color >> 16) & 0xFF);
        final float g = channel((color >> 8) & 0xFF);
        final float b = channel(color & 0xFF);
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    private static float channel(int c) {
        final float s = c / 255f;
        // Each 0..255 channel is linearised, small values by plain division and the rest by the
        // power curve, so luminance runs from 0 for black to 1 for white.
        return s <= 0.04045f ? s / 12.92f : (float) Math.pow((s + 0.055f) / 1.055f, 2.4);
    }

    /** The WCAG contrast ratio of two colours: {@code (L1 + 0.05) / (L2 + 0.05)}, brighter over darker. */
    public static float contrast(int a, int b) {
        final float la = luminance(a);
        final float lb = luminance(b);
        // The order of a and b does not matter; the ratio runs from 1 for equal luminance to 21
        // for black against white.
        return (Math.max(la, lb) + 0.05f) / (Math.min(la, lb) + 0.05f);
    }

    /**
     * Returns {@code color} if it reaches {@code floor} contrast against {@code bg}, otherwise the
     * smallest blend toward black or white that does.
     */
    public static int readableOn(int color, int bg, float floor) {
        return readableOn(color, bg, bg, floor);
    }

    /**
     * Like {@link #readableOn(int, int, float)} against two backgrounds, measured by the worse of the
     * two ratios. If both black and white pass, black is used on bright backgrounds and white on dark
     * ones; otherwise whichever has the better contrast. The blend amount is found by bisection, and
     * the alpha of {@code color} is kept.
     */
    public static int readableOn(int color, int bg1, int bg2, float floor) {
        if (worstContrast(color, bg1, bg2) >= floor) return color; // already readable
        // clear is black and full is white, both with the input's alpha byte, so the adjusted
        // colour keeps its transparency.
        final int clear = color & 0xFF000000;
        final int full = clear | 0xFFFFFF;
        final float clearRatio = worstContrast(clear, bg1, bg2);
        final float fullRatio = worstContrast(full, bg1, bg2);
        final int target;
        if (clearRatio >= floor && fullRatio >= floor) {
            // When both extremes pass, a summed background luminance above 0.36 counts as bright
            // and selects black.
            target = luminance(bg1) + luminance(bg2) > 0.36f ? clear : full;
        } else {
            target = clearRatio >= fullRatio ? clear : full;
        }
        // bisect the blend amount toward the target
        float lo = 0f;
        float hi = 1f;
        // hi only ever moves to an amount that passes, so the result passes whenever any tested
        // blend did. If none did, hi stays at 1 and the full target, the better extreme, is
        // returned. Twelve halvings pin the amount to within 1/4096.
        for (int i = 0; i < 12; i++) {
            final float mid = (lo + hi) * 0.5f;
            if (worstContrast(UiFx.lerpColor(color, target, mid), bg1, bg2) >= floor) hi = mid;
            else lo = mid;
        }
        return UiFx.lerpColor(color, target, hi);
    }

    private static float worstContrast(int fg, int bg1, int bg2) {
        // Using the lower of the two ratios means a passing colour clears the floor on both
        // backgrounds at once.
        return Math.min(contrast(fg, bg1), contrast(fg, bg2));
    }

    /**
     * Adjusts ink, inkDim and accent to their contrast floors: ink and inkDim against both card and
     * ground, accent against the card only. Sky, ground and card are kept.
     */
    public static Palette guard(Palette preset) {
        // Ink and inkDim must pass against card and ground together. Passing the card twice makes
        // the accent check card-only. paletteFor calls this after every blend, so mixed palettes
        // get their floors re-applied.
        final int ink = readableOn(preset.ink(), preset.card(), preset.ground(), INK_FLOOR);
        final int inkDim = readableOn(preset.inkDim(), preset.card(), preset.ground(), DIM_FLOOR);
        final int accent = readableOn(preset.accent(), preset.card(), preset.card(), ACCENT_FLOOR);
        return new Palette(preset.skyTop(), preset.skyBottom(), preset.ground(), preset.card(), ink, inkDim, accent);
    }
}
