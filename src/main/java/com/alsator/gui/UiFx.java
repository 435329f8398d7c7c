/*
 * Static drawing and animation helpers for the statistics screens: every shape is built from solid
 * rectangles passed to GuiGraphics.fill, and the colour helpers (withAlpha, multiplyAlpha,
 * lerpColor, brighten) derive the highlight, edge and fade shades the shape methods draw with. The
 * animated methods keep no frame count; each takes a caller-supplied time value and derives its
 * phase from it with a modulo, so the motion loops without stored state. Methods that clip call
 * enableScissor and always pair it with disableScissor before returning. The two nested classes
 * hold per-screen state: RateTracker turns successive tick and delivered-count snapshots into a
 * smoothed rate and ETA, and Rolling uses approach to glide a shown number toward its target.
 */
package com.alsator.gui;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared visual-effect toolkit for the Create Stats screens.
 * <p>
 * Everything here is dependency-free — stroke geometry only, no textures — so it
 * scales crisply to any GUI size and costs a handful of {@code fill} calls.
 *
 * <p><b>What lives here</b>
 * <ul>
 *   <li><b>Palette.</b> The page / ink / rule / status colours shared by every
 *       renderer.</li>
 *   <li><b>Continuous feedback.</b> Time-based animation primitives: every
 *       method takes an explicit {@code time} value instead of counting frames.</li>
 *   <li><b>Relief geometry.</b> Recessed / raised bevels, shadows and wells that
 *       make regions feel cut into or out of the page.</li>
 *   <li><b>Live instruments.</b> A progress bar with travelling highlight, an
 *       animated gauge, chevron-marching flow lanes.</li>
 *   <li><b>Signage.</b> Chip badges, hatched fills, section-label rules.</li>
 *   <li><b>Easing + smoothing.</b> Frame-rate-independent value chasing
 *       ({@link #approach}) used by {@link Rolling} so number changes glide
 *       rather than snap.</li>
 *   <li><b>Rate / ETA math</b> ({@link RateTracker}).</li>
 * </ul>
 *
 * <p>The stateful helpers are small instances the owning screen holds; the
 * static methods are pure and allocation-free.
 */
public final class UiFx {

    /**
     * The private constructor blocks instantiation; every helper here is static or lives in a
     * nested class.
     */
    private UiFx() {}

    // ------------------------------------------------------------------
    // Palette. The page is warm parchment with printed-stock hairlines; the
    // meters and engravings use worn-brass / cast-iron finishes.
    // ------------------------------------------------------------------

    public static final int PAGE            = 0xFFE9E0C8;
    public static final int PAGE_HI         = 0xFFF5EFDD;
    public static final int PAGE_LO         = 0xFFD8CCAE;

    /** Recessed face behind gauges. */
    public static final int PAGE_SUNK       = 0xFFCEC0A0;
    /**
     * All palette values are packed ARGB ints with alpha in the top byte, the layout
     * GuiGraphics.fill and drawString expect.
     */
    public static final int INK             = 0xFF2A241C;
    public static final int INK_DIM         = 0xFF6B6050;
    public static final int INK_FAINT       = 0xFF9B8F78;

    /** Hairline rule on parchment. */
    public static final int RULE            = 0x1F2A241C;

    /** Red margin rule printed down a logbook leaf. */
    public static final int MARGIN_RED      = 0xFFB4463A;

    /** Tarnished brass. */
    public static final int BRASS           = 0xFFB58C3E;
    public static final int BRASS_HI        = 0xFFEACB84;
    public static final int BRASS_LO        = 0xFF6E5320;

    /** Cast iron. */
    public static final int IRON            = 0xFF24282E;
    public static final int IRON_HI         = 0xFF3B424C;
    public static final int IRON_LO         = 0xFF13161A;

    public static final int OK              = 0xFF2E7538;
    public static final int WARN            = 0xFF97620F;
    public static final int BAD             = 0xFF9A2F26;

    /** Flow-direction colours. */
    public static final int TO_TRAIN        = 0xFF1E6E86;
    public static final int TO_STATION      = 0xFF5A7A1E;

    /** Recessed well / glass facing (the "sunken" screen glass). */
    public static final int FACE            = 0xFF161B21;
    public static final int FACE_HI         = 0xFF212831;
    public static final int FACE_LO         = 0xFF0B0E12;
    public static final int FACE_EDGE       = 0xFF090B0E;

    /** Faint print on the recessed well glass. */
    public static final int FACE_RULE       = 0x33B58C3E;
    public static final int FACE_ROW        = 0x14FFFFFF;

    /**
     * The LIT shades are meant to be read on the dark FACE well, as sectionLabelLit does with
     * LIT_DIM and FACE_RULE.
     */
    public static final int LIT             = 0xFFF2E9D2;
    public static final int LIT_DIM         = 0xFFA69C86;
    public static final int LIT_FAINT       = 0xFF6E6857;
    public static final int LIT_OK          = 0xFF6ED08C;
    public static final int LIT_WARN        = 0xFFE3A93E;
    public static final int LIT_BAD         = 0xFFE0685B;
    public static final int LIT_IDLE        = 0xFF7C8794;
    public static final int LIT_LIVE        = 0xFF57C2E8;
    public static final int LIT_TO_TRAIN    = 0xFF4FBEDC;
    public static final int LIT_TO_STATION  = 0xFFAAC756;

    // ------------------------------------------------------------------
    // Easing + time-based interpolation
    // ------------------------------------------------------------------

    public static float clamp01(float v) {
        // NaN fails both comparisons, so it passes through unchanged rather than being clamped.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Quadratic ease-out, for example t = 0.5 gives 1 - 0.25 = 0.75, so most of the movement
     * happens early.
     */
    public static float easeOut(float t) {
        t = clamp01(t);
        return 1 - (1 - t) * (1 - t);
    }

    public static float easeInOut(float t) {
        t = clamp01(t);
        // The two quadratic halves meet at 0.5 and mirror each other: t = 0.25 gives 0.125 and t =
        // 0.75 gives 1 - 0.25 / 2 = 0.875.
        return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
    }

    /**
     * Frame-rate-independent exponential approach: closes a fixed fraction of the
     * remaining gap per unit of time, so a value reaches the target quickly and then
     * settles. {@code rate} is the exponential rate (larger = snappier). Snaps to the
     * target once within a hair, so a changed number never "approaches" forever in
     * sub-pixel territory.
     */
    public static float approach(float current, float target, float deltaSeconds, float rate) {
        // A zero or negative delta returns the value unchanged, so a paused or first frame never
        // makes it jump.
        if (deltaSeconds <= 0f) return current;
        // k = 1 - e^(-rate * dt). With rate 10 and dt 0.05, k ≈ 0.393, so 512 chasing 514 moves to
        // about 512.79. Two half-length steps leave the same remaining gap as one full step,
        // because the exponentials multiply, which is why the result does not depend on frame
        // rate.
        float k = 1 - (float) Math.exp(-rate * deltaSeconds);
        float next = current + (target - current) * k;
        // The snap threshold is an absolute 0.0008 whatever the size of the values, so once within
        // it, or once a step no longer changes the float, the exact target is returned.
        if (Math.abs(target - next) < 0.0008f || next == current) return target;
        return next;
    }

    /** A 0..1 breathing value driven by elapsed time (full cycle every {@code 2π/speed}). */
    public static float pulse01(float time, float speed) {
        // At time 0 the result is 0.5, and it swings between 0 and 1 as time * speed advances in
        // radians.
        return 0.5f + 0.5f * (float) Math.sin(time * speed);
    }

    // ------------------------------------------------------------------
    // Colour helpers
    // ------------------------------------------------------------------

    public static int withAlpha(int rgb, int alpha255) {
        // Out-of-range alpha is clamped (300 becomes 255, -5 becomes 0), and any alpha already in
        // rgb is discarded.
        return (Math.max(0, Math.min(255, alpha255)) << 24) | (rgb & 0x00FFFFFF);
    }

    public static int multiplyAlpha(int argb, float factor) {
        // The unsigned shift reads alpha without sign extension; full alpha 255 times 0.3 is 76.5,
        // which rounds to 77.
        int a = (argb >>> 24) & 0xFF;
        int na = Math.max(0, Math.min(255, Math.round(a * factor)));
        return (na << 24) | (argb & 0x00FFFFFF);
    }

    public static int lerpColor(int a, int b, float t) {
        t = clamp01(t);
        // Each channel is unpacked and interpolated on its own, then rounded and repacked. Black
        // to white at t = 0.5 gives 127.5 per channel, which rounds to 128.
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ra = (b >>> 24) & 0xFF, rr = (b >> 16) & 0xFF, rg = (b >> 8) & 0xFF, rb = b & 0xFF;
        return (Math.round(aa + (ra - aa) * t) << 24)
             | (Math.round(ar + (rr - ar) * t) << 16)
             | (Math.round(ag + (rg - ag) * t) << 8)
             | Math.round(ab + (rb - ab) * t);
    }

    /** Brighten a colour toward white by {@code amt}, keeping it opaque. */
    public static int brighten(int rgb, float amt) {
        // The input is forced opaque before mixing toward white, so a channel of 100 with amt 0.35
        // becomes round(100 + 155 * 0.35) = 154.
        return lerpColor(0xFF000000 | (rgb & 0xFFFFFF), 0xFFFFFFFF, amt);
    }

    // ------------------------------------------------------------------
    // Primitive stroke geometry
    // ------------------------------------------------------------------

    public static void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
        // The four 1-pixel strips lie inside the given rectangle, so the outline takes no extra
        // space outside w by h.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    // ------------------------------------------------------------------
    // Continuous-feedback instruments
    // ------------------------------------------------------------------

    /**
     * Progress bar with a top-lit fill, a bright leading edge, and an optional
     * travelling diagonal <em>highlight sweep</em> (animated only when
     * {@code animated} is true) that makes ongoing work visibly flow.
     */
    public static void liveProgressBar(GuiGraphics g, int x, int y, int w, int h,
                                       float p, int fillColor, int trackColor, int borderColor,
                                       boolean animated, float time) {
        // A width of at least 3 is required so that a fill area remains inside the 1-pixel border.
        if (w <= 2 || h <= 0) return;
        p = clamp01(p);
        g.fill(x, y, x + w, y + h, trackColor);
        int innerW = w - 2;
        // The fill is measured inside the border: w = 102 gives innerW 100, and p = 0.374 rounds
        // to 37 pixels.
        int fillW = Math.round(innerW * p);
        if (fillW > 0) {
            int fx = x + 1, fy = y + 1, fh = h - 2;
            // Body + lighter top highlight.
            g.fill(fx, fy, fx + fillW, y + h - 1, fillColor);
            g.fill(fx, fy, fx + fillW, fy + 1, brighten(fillColor, 0.35f));
            // Crisp leading edge brightens toward white.
            int edgeX = Math.min(fx + fillW, x + w - 1);
            g.fill(edgeX - 1, fy, edgeX, y + h - 1, brighten(fillColor, 0.55f));
            if (animated && fh > 0) {
                // Clipping to the filled part keeps the diagonal stripes off the empty track and
                // the border.
                g.enableScissor(fx, fy, fx + fillW, fy + fh);
                int stripeSpacing = 14;
                // The phase wraps every 14 pixels, moving 1.4 pixels per unit of time, so the
                // stripe pattern repeats seamlessly. The loop starts fh + spacing to the left so
                // diagonals that enter from off the left side still cover the whole fill.
                int start = (int) ((time * 1.4f) % stripeSpacing);
                int highlight = withAlpha(0xFFFFFFFF, 46);
                for (int px = fx - fh - stripeSpacing + start; px < fx + fillW + fh; px += stripeSpacing) {
                    // Each stripe is a staircase of 2-pixel steps, one per row, shifted right one
                    // pixel per row, which forms a 45-degree diagonal.
                    for (int i = 0; i < fh; i++) {
                        g.fill(px + i, fy + i, px + i + 2, fy + i + 1, highlight);
                    }
                }
                g.disableScissor();
            }
        }
        outline(g, x, y, w, h, borderColor);
    }

    /** A soft "alive" pulse dot: a solid core with a gently breathing ring. */
    public static void pulseDot(GuiGraphics g, int cx, int cy, int r, int colorRgb, float time, float speed) {
        // As p rises from 0 to 1 the halo radius grows from r + 1 to r + 4 while its alpha falls
        // from 150 to 0, so the ring widens as it fades.
        float p = pulse01(time, speed);
        // Outer breathing halo: grows as it fades.
        int haloR = r + 1 + Math.round(p * 3);
        ringOutline(g, cx, cy, haloR, withAlpha(colorRgb, Math.round(150 * (1 - p))));
        // Solid core.
        g.fill(cx - r, cy - r, cx + r + 1, cy + r + 1, brighten(colorRgb, 0.25f * p));
    }

    public static void ringOutline(GuiGraphics g, int cx, int cy, int r, int color) {
        if (r <= 0) return;
        // An odd side d = 2r + 1 centres the square on a pixel, so r = 2 gives a 5 by 5 ring.
        int x = cx - r, y = cy - r, d = r * 2 + 1;
        g.fill(x, y, x + d, y + 1, color);
        g.fill(x, y + d - 1, x + d, y + d, color);
        g.fill(x, y, x + 1, y + d, color);
        g.fill(x + d - 1, y, x + d, y + d, color);
    }

    /**
     * Chevrons marching along a horizontal lane to telegraph directed flow.
     * {@code direction} &gt;= 0 = left→right, negative = reversed.
     * Scissor-clipped to the band so the box's frame is never overdrawn.
     */
    public static void marchingChevrons(GuiGraphics g, int x, int y, int w, int h,
                                        int colorRgb, float time, int direction) {
        if (w <= 4 || h <= 2) return;
        g.enableScissor(x, y, x + w, y + h);
        // The pitch scales with the lane height, and each chevron arm is h / 2 rows tall.
        int spacing = h + 6;
        int half = h / 2;
        // For h = 8 the spacing is 14; at time 20 the phase is 18 % 14 = 4, giving an offset of 4
        // for forward flow or 10 for reverse, so reverse chevrons move leftward as time grows.
        int phase = (int) ((time * 0.9f) % spacing);
        int offset = direction >= 0 ? phase : (spacing - phase);
        // The loop runs one spacing past each end so that partly visible chevrons are still drawn,
        // and the scissor trims them.
        for (int cx = x - spacing; cx < x + w + spacing; cx += spacing) {
            int centre = cx + offset;
            // Fade chevrons near the box's ends so they emerge/disappear softly.
            float endFade = 1f;
            // Within 2h pixels of either end, alpha scales with distance down to a 0.3 floor. For
            // h = 8 a centre 4 pixels from the left edge gives endFade 0.25 and an alpha factor of
            // 0.475.
            int dToL = centre - x, dToR = (x + w) - centre;
            int fade = h * 2;
            if (dToL < fade) endFade = Math.min(endFade, Math.max(0f, dToL / (float) fade));
            if (dToR < fade) endFade = Math.min(endFade, Math.max(0f, dToR / (float) fade));
            int col = multiplyAlpha(colorRgb, 0.30f + 0.7f * endFade);
            // Chevron pointing in the flow direction, tip at the centre x.
            for (int i = 0; i < half; i++) {
                int px = direction >= 0 ? (centre - half + i) : (centre + half - i);
                g.fill(px, y + i, px + 2, y + i + 1, col);
                int px2 = direction >= 0 ? (centre - half + i) : (centre + half - i);
                g.fill(px2, y + h - 1 - i, px2 + 2, y + h - i, col);
            }
        }
        g.disableScissor();
    }

    /**
     * A faint vertical "scan" that sweeps a panel — subtle motion that says the
     * readout is alive without obscuring it. Drawn as a soft 2‑px column.
     */
    public static void scanLine(GuiGraphics g, int x, int y, int w, int h, int colorRgb, float time, float speed) {
        if (w <= 0 || h <= 0) return;
        // The column wraps every w pixels as time * speed advances.
        int sx = x + (int) ((time * speed) % w);
        int a = (colorRgb >>> 24) & 0xFF;
        g.fill(sx, y, sx + 1, y + h, colorRgb);
        // The alpha comes from colorRgb itself, so callers pass a translucent ARGB value; the
        // second column at half that alpha softens the trailing edge.
        g.fill(sx + 1, y, sx + 2, y + h, withAlpha(colorRgb, a / 2));
    }

    // ------------------------------------------------------------------
    // Relief geometry (the "engraved" vocabulary)
    // ------------------------------------------------------------------

    /** A flat region framed by a 1px stroke. */
    public static void plate(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, fill);
        outline(g, x, y, w, h, border);
    }

    /**
     * A <b>recessed</b> well: darker bevel top/left, lighter sill bottom/right.
     */
    public static void sunken(GuiGraphics g, int x, int y, int w, int h, int base) {
        if (w <= 0 || h <= 0) return;
        // The bevels are translucent black and white strips laid over the base, so the recess
        // reads correctly on any base colour.
        g.fill(x, y, x + w, y + h, base);
        g.fill(x, y, x + w, y + 1, 0x33000000);          // top inner shadow
        g.fill(x, y, x + 1, y + h, 0x26000000);          // left inner shadow
        g.fill(x, y + h - 1, x + w, y + h, 0x22FFFFFF);  // bottom sill
        g.fill(x + w - 1, y, x + w, y + h, 0x1AFFFFFF);  // right sill
    }

    /**
     * A <b>raised</b> plate/key: lit top/left, shaded bottom/right.
     */
    public static void raised(GuiGraphics g, int x, int y, int w, int h, int base) {
        if (w <= 0 || h <= 0) return;
        // This mirrors sunken: the light strips go on the top and left and the dark strips on the
        // bottom and right, so the region reads as raised.
        g.fill(x, y, x + w, y + h, base);
        g.fill(x, y, x + w, y + 1, 0x3BFFFFFF);          // top highlight
        g.fill(x, y, x + 1, y + h, 0x24FFFFFF);          // left highlight
        g.fill(x, y + h - 1, x + w, y + h, 0x36000000);  // bottom shadow
        g.fill(x + w - 1, y, x + w, y + h, 0x28000000);  // right shadow
    }

    /** A thin printed rule (hairline) of the given colour/length. */
    public static void hairline(GuiGraphics g, int x, int y, int w, int color) {
        g.fill(x, y, x + w, y + 1, color);
    }

    /** Diagonal hatch filling a rect, 1px lines at {@code spacing} pitch. */
    public static void hatch(GuiGraphics g, int x, int y, int w, int h, int color, int spacing) {
        if (w <= 0 || h <= 0) return;
        g.enableScissor(x, y, x + w, y + h);
        // Lines start at x - h so that diagonals beginning left of the rectangle still cross it.
        // spacing must be positive for the loop to advance.
        for (int start = x - h; start < x + w; start += spacing) {
            for (int i = 0; i < h; i++) {
                g.fill(start + i, y + i, start + i + 1, y + i + 1, color);
            }
        }
        g.disableScissor();
    }

    /**
     * A soft drop shadow around a rect, stepped by distance — gives depth
     * without any blur pass.
     */
    public static void softShadow(GuiGraphics g, int x, int y, int w, int h) {
        // Four rings are drawn outside the rectangle with alpha 38, 28, 18 and 8 from the inside
        // out, so the shadow darkens nearest the edge.
        for (int i = 1; i <= 4; i++) {
            int a = Math.max(0, 48 - i * 10);
            outline(g, x - i, y - i, w + i * 2, h + i * 2, withAlpha(0xFF000000, a));
        }
    }

    /**
     * A gauge bar: a recessed face with a top-lit fill and, while
     * {@code flowing}, a moving diagonal light sweep.
     *
     * @param t      0..1 fill
     * @param barRgb fill colour
     * @param time   elapsed time (for animation)
     * @param flowing whether to animate the light sweep
     */
    public static void gauge(GuiGraphics g, int x, int y, int w, int h, float t,
                              int barRgb, boolean flowing, float time) {
        // Like liveProgressBar, but drawn on a sunken PAGE_SUNK face with no outline, returning
        // right after the face when the fill rounds to zero.
        if (w <= 2 || h <= 0) return;
        t = clamp01(t);
        // Recessed face.
        sunken(g, x, y, w, h, PAGE_SUNK);
        int innerW = w - 2;
        int fillW = Math.round(innerW * t);
        if (fillW <= 0) return;
        // fh is at least 1 so that a very short bar still shows a fill row; the sweep below needs
        // fh > 1.
        int fx = x + 1, fy = y + 1, fh = Math.max(1, h - 2);
        // Fill body + bright top hairline.
        g.fill(fx, fy, fx + fillW, fy + fh, barRgb);
        g.fill(fx, fy, fx + fillW, fy + 1, brighten(barRgb, 0.28f));
        // Gentle light sweep, only while flowing.
        if (flowing && fh > 1) {
            g.enableScissor(fx, fy, fx + fillW, fy + fh);
            int spacing = 10;
            // The sweep is slower and fainter than the progress bar's: 1.1 pixels per unit of time
            // on a 10-pixel pitch at alpha 40.
            int start = (int) ((time * 1.1f) % spacing);
            int col = withAlpha(0xFFFFFFFF, 40);
            for (int px = fx - fh - spacing + start; px < fx + fillW + fh; px += spacing) {
                for (int i = 0; i < fh; i++) {
                    g.fill(px + i, fy + i, px + i + 2, fy + i + 1, col);
                }
            }
            g.disableScissor();
        }
    }

    /**
     * A small solid <b>triangle</b> pointer. Drawn row-by-row so it survives any
     * GUI scale with no font glyph.
     * {@code direction} 1 = right, -1 = left, 2 = up, anything else = down.
     */
    public static void triangle(GuiGraphics g, int x, int y, int size, int direction, int color) {
        // Each row or column i shrinks by two pixels, so the shape is size deep and 2 * size
        // across its base. For size 3 the right-pointing columns are 6, 4 and 2 tall. A size of 0
        // or less draws nothing.
        for (int i = 0; i < size; i++) {
            switch (direction) {
                case 1 -> g.fill(x + i, y + i, x + i + 1, y + size * 2 - i, color);        // right ▶
                case -1 -> g.fill(x + size - i - 1, y + i, x + size - i, y + size * 2 - i, color); // left ◀
                case 2 -> g.fill(x + i, y + size - i - 1, x + size * 2 - i, y + size - i, color);  // up ▲
                default -> g.fill(x + i, y + i, x + size * 2 - i, y + i + 1, color);       // down ▼
            }
        }
    }

    // ------------------------------------------------------------------
    // Signage
    // ------------------------------------------------------------------

    /** Width a {@link #chip} badge occupies, for callers that lay out left-to-right. */
    public static int chipWidth(Font f, String text) {
        // The extra 9 pixels cover the 5-pixel left inset used by chip plus 4 pixels to the right
        // of the text.
        return f.width(text) + 9;
    }

    /**
     * A rounded-feeling <b>chip</b> badge: a filled pill with the text on it.
     * Reads as a status tag rather than a sentence stranded on the page.
     */
    public static void chip(GuiGraphics g, Font f, int x, int y, String text, int textColor, int fillColor) {
        int w = chipWidth(f, text);
        int h = 11;
        // The middle fill plus two side columns inset by one row at top and bottom leaves the four
        // corner pixels empty, which suggests rounding. The height is fixed at 11 with the text at
        // y + 2.
        g.fill(x + 1, y, x + w - 1, y + h, fillColor);
        g.fill(x, y + 1, x + 1, y + h - 1, fillColor);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, fillColor);
        g.drawString(f, text, x + 5, y + 2, textColor, false);
    }

    /**
     * Section label: the caps text with a hairline rule running out to
     * {@code right}, drawn only when there is room for it.
     */
    public static void sectionLabel(GuiGraphics g, Font f, String text, int x, int y, int right) {
        // Locale.ROOT keeps the uppercasing independent of the player's default locale. The rule
        // starts 5 pixels after the text at y + 3 and is skipped unless more than 4 pixels remain
        // before right.
        String cap = text.toUpperCase(Locale.ROOT);
        g.drawString(f, cap, x, y, INK_FAINT, false);
        int lineX = x + f.width(cap) + 5;
        if (right - lineX > 4) {
            hairline(g, lineX, y + 3, right - lineX, RULE);
        }
    }

    /**
     * The same section label for the dark face: lit caps text with a faint
     * trailing rule.
     */
    public static void sectionLabelLit(GuiGraphics g, Font f, String text, int x, int y, int right) {
        // Uses the same geometry as sectionLabel, swapping in colours meant for the dark face.
        String cap = text.toUpperCase(Locale.ROOT);
        g.drawString(f, cap, x, y, LIT_DIM, false);
        int lineX = x + f.width(cap) + 5;
        if (right - lineX > 4) {
            hairline(g, lineX, y + 3, right - lineX, FACE_RULE);
        }
    }

    // ------------------------------------------------------------------
    // Rate / ETA smoothing
    // ------------------------------------------------------------------

    /**
     * Smoothed delivery-rate + time-to-completion estimator, so rates and ETAs
     * computed from sparse snapshots don't flicker.
     */
    public static final class RateTracker {
        /**
         * Long.MIN_VALUE marks that no snapshot has been seen yet; perTick is the smoothed count
         * per tick.
         */
        private long lastTick = Long.MIN_VALUE;
        private int lastDelivered;
        private float perTick;
        private static final float SMOOTHING = 0.35f;
        private static final float FLOOR = 0.0015f;

        /** Feed the latest synced snapshot tick + delivered count. */
        void sample(long tick, int delivered) {
            // The rate changes only when a baseline exists and the tick has advanced. The first
            // sample, or one whose tick is not later, just resets the baseline.
            if (lastTick != Long.MIN_VALUE && tick > lastTick) {
                long dt = tick - lastTick;
                int d = delivered - lastDelivered;
                lastTick = tick;
                lastDelivered = delivered;
                // A drop in the count resets the rate to zero instead of smoothing in a negative
                // value.
                if (d < 0) { perTick = 0f; return; }
                float instant = d / (float) dt;
                // An exponential moving average: from 0, 20 delivered over 40 ticks gives instant
                // 0.5 and perTick 0.175; a second identical step gives about 0.289.
                perTick += (instant - perTick) * SMOOTHING;
            } else {
                lastTick = tick;
                lastDelivered = delivered;
            }
        }

        boolean isMoving() {
            // Rates below FLOOR count as stopped, which matches the cutoff estimate uses.
            return perTick >= FLOOR;
        }

        /** Ticks needed for {@code remaining} more at the current rate, or -1 if unknown. */
        long estimate(int remaining) {
            // With 100 remaining at 0.25 per tick the result is 400 ticks, and ceil rounds partial
            // ticks up. The FLOOR check also avoids dividing by a near-zero rate.
            if (remaining <= 0 || perTick < FLOOR) return -1L;
            return (long) Math.ceil(remaining / perTick);
        }
    }

    /**
     * Frame-rate-independent smoothed scalar: chases a target so a number
     * ticking 512 → 514 glides instead of snapping.
     */
    public static final class Rolling {
        /**
         * The seeded flag makes the first update jump straight to its target instead of gliding up
         * from zero.
         */
        private float shown;
        private boolean seeded;

        /** Advance toward {@code target} at {@code rate} over {@code dt}. */
        float update(float target, float dt, float rate) {
            if (!seeded) {
                shown = target;
                seeded = true;
                return shown;
            }
            // Later calls go through approach, so the shown value snaps once it is within 0.0008
            // of the target.
            shown = approach(shown, target, dt, rate);
            return shown;
        }

        /**
         * Returns the last value without advancing it; this is 0 before the first update.
         */
        float shown() {
            return shown;
        }
    }
}
