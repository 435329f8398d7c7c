package com.alsator.gui;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared timed-effect + draw helpers for the Dispatch Board window: smooth
 * number roll-ups and bar easing, periodic pulses, marching scan/march stripes,
 * status-chip / section-label styling, a rate tracker that estimates time until
 * a delivery count is reached, and the palettes and plates used by the panels.
 *
 * <p>The easing helpers are framerate-independent: they ease toward a target
 * using the actual elapsed <em>delta</em> (in ticks) rather than assuming a
 * fixed tick count.</p>
 */
final class DispatchUiFx {
    // --- Page palette ---

    /** Page body. */
    static final int PAGE = 0xFFE9E0C8;
    /** Page highlight. */
    static final int PAGE_HI = 0xFFF5EFDD;
    /** Receded page area. */
    static final int PAGE_LO = 0xFFD8CCAE;
    /** Sunken page area (gauge trough). */
    static final int PAGE_SUNK = 0xFFCEC0A0;

    /** Primary text. */
    static final int INK = 0xFF2A241C;
    /** Secondary text. */
    static final int INK_DIM = 0xFF6B6050;
    /** Tertiary / help text. */
    static final int INK_FAINT = 0xFF9B8F78;
    /** Translucent ink rule for section labels. */
    static final int RULE = 0x1F2A241C;
    /** Red margin accent. */
    static final int MARGIN_RED = 0xFFB4463A;

    /** Brass accent. */
    static final int BRASS = 0xFFB58C3E;
    /** Lit brass. */
    static final int BRASS_HI = 0xFFEACB84;
    /** Deep brass. */
    static final int BRASS_LO = 0xFF6E5320;

    /** Iron frame. */
    static final int IRON = 0xFF24282E;
    /** Iron highlight. */
    static final int IRON_HI = 0xFF3B424C;
    /** Iron shadow. */
    static final int IRON_LO = 0xFF13161A;

    /** Healthy / positive. */
    static final int OK = 0xFF2E7538;
    /** Attention / warning. */
    static final int WARN = 0xFF97620F;
    /** Blocked / broken / negative. */
    static final int BAD = 0xFF9A2F26;

    /** Rig-clearance side "to the train". */
    static final int TO_TRAIN = 0xFF1E6E86;
    /** Rig-clearance side "to the station". */
    static final int TO_STATION = 0xFF5A7A1E;

    // --- Dark face palette ---

    /** Face background. */
    static final int FACE = 0xFF161B21;
    /** Face gradient top. */
    static final int FACE_HI = 0xFF212831;
    /** Face gradient bottom. */
    static final int FACE_LO = 0xFF0B0E12;
    /** Face border. */
    static final int FACE_EDGE = 0xFF090B0E;
    /** Translucent brass rule on the face. */
    static final int FACE_RULE = 0x33B58C3E;
    /** Hovered row tint over the face. */
    static final int FACE_ROW = 0x14FFFFFF;
    /** Face text. */
    static final int LIT = 0xFFF2E9D2;
    /** Dim text (secondary). */
    static final int LIT_DIM = 0xFFA69C86;
    /** Faint text (tertiary). */
    static final int LIT_FAINT = 0xFF6E6857;
    /** Healthy accent. */
    static final int LIT_OK = 0xFF6ED08C;
    /** Warning accent. */
    static final int LIT_WARN = 0xFFE3A93E;
    /** Blocked accent. */
    static final int LIT_BAD = 0xFFE0685B;
    /** Idle accent. */
    static final int LIT_IDLE = 0xFF7C8794;
    /** Live accent. */
    static final int LIT_LIVE = 0xFF57C2E8;
    /** Rig-clearance side "to the train". */
    static final int LIT_TO_TRAIN = 0xFF4FBEDC;
    /** Rig-clearance side "to the station". */
    static final int LIT_TO_STATION = 0xFFAAC756;

    private DispatchUiFx() {}

    // ------------------------------------------------------------------
    // Math helpers
    // ------------------------------------------------------------------

    static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Quadratic ease-out: fast at the start, settles to the target. */
    static float easeOut(float t) {
        t = clamp01(t);
        return 1f - (1f - t) * (1f - t);
    }

    /** Quadratic ease-in-out. */
    static float easeInOut(float t) {
        t = clamp01(t);
        return t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
    }

    /**
     * Ease {@code current} toward {@code target}, framerate-independently.
     *
     * @param dtTicks elapsed game ticks since the last frame
     * @param speed   convergence rate constant (per game tick); larger converges faster
     */
    static float approach(float current, float target, float dtTicks, float speed) {
        // A zero or negative delta (paused or clock stepped back) leaves the value untouched
        // rather than moving it backwards.
        if (dtTicks <= 0f) return current;
        // Exponential decay makes the result depend only on total elapsed time: two frames of 0.5
        // ticks land where one frame of 1 tick would. With speed 0.3 and dt 1, factor is about
        // 0.26, so 0→100 moves to about 26.
        float factor = 1f - (float) Math.exp(-speed * dtTicks);
        float next = current + (target - current) * factor;
        // Snap to the target once within 0.0008, or once a step no longer changes the float, so the
        // value actually reaches it instead of approaching forever and the caller can compare for
        // equality.
        return (Math.abs(target - next) < 0.0008f || next == current) ? target : next;
    }

    /** 0..1 sine pulse keyed off a (fractional) time base and speed. */
    static float pulse01(float time, float speed) {
        return 0.5f + 0.5f * (float) Math.sin(time * speed);
    }

    // ------------------------------------------------------------------
    // Color helpers
    // ------------------------------------------------------------------

    static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 so out-of-range input cannot spill into the red channel.
        return ((Math.max(0, Math.min(255, alpha))) << 24) | (color & 0xFFFFFF);
    }

    static int multiplyAlpha(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        // Factor above 1 brightens alpha but is clamped at 255.
        a = Math.max(0, Math.min(255, Math.round(a * factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    static int lerpColor(int a, int b, float t) {
        t = clamp01(t);
        // Unsigned shift for alpha so a high alpha byte is not sign-extended.
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    /** Lighten an RGB color toward opaque white by {@code amount} (0..1). */
    static int brighten(int rgb, float amount) {
        // The source is forced opaque so the result is always fully opaque.
        return lerpColor(0xFF000000 | (rgb & 0xFFFFFF), 0xFFFFFFFF, amount);
    }

    /** 1px border around a rect. */
    static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Zero or negative sizes draw nothing instead of inverted fills.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    // ------------------------------------------------------------------
    // Quantity tracking
    // ------------------------------------------------------------------

    /**
     * Smoothed rate estimator for a delivery count. Keeps an exponential
     * moving average of items/tick so a noisy value doesn't make the ETA
     * jump around.
     */
    static final class RateTracker {
        private static final float SMOOTHING = 0.35f;
        /** Below this the delivery is considered stopped for ETA purposes. */
        private static final float FLOOR = 0.0015f;

        private long lastTick = Long.MIN_VALUE;
        private int lastDelivered;
        private float perTick;

        /** Feed the current delivered count at {@code tick}; folds one true-delta sample. */
        void sample(long tick, int delivered) {
            // The first sample, or a tick that does not advance (same tick, clock reset or wrap),
            // only records a baseline, so dt below is always at least 1 and never divides by zero.
            if (lastTick == Long.MIN_VALUE || tick <= lastTick) {
                lastTick = tick;
                lastDelivered = delivered;
                return;
            }
            long dt = tick - lastTick;
            int dv = delivered - lastDelivered;
            lastTick = tick;
            lastDelivered = delivered;
            // A falling count is treated as a reset of the delivery rather than negative
            // throughput; the rate restarts from zero and must ramp up again through the average.
            if (dv < 0) {
                perTick = 0f; // counter went backwards: restart ramp
                return;
            }
            float instant = dv / (float) dt;
            // Exponential moving average: each sample moves the rate 35% of the way toward the
            // instantaneous value. From 0 with a steady 1 item/tick it reads 0.35, then about
            // 0.58, then 0.73.
            perTick += (instant - perTick) * SMOOTHING;
        }

        /** True while the smoothed rate is at or above the floor. */
        boolean isMoving() {
            return perTick >= FLOOR;
        }

        /** Estimated ticks to deliver {@code remaining} more items, or -1 if stalled/unknown. */
        long estimate(int remaining) {
            // Returns -1 both for nothing left to deliver and for a stalled rate, so callers
            // cannot tell those two cases apart from the result alone.
            if (remaining <= 0 || perTick < FLOOR) return -1L;
            // Rounds up so a partial tick still counts; 10 remaining at 0.3/tick gives ceil(33.3)
            // = 34 ticks.
            return (long) Math.ceil(remaining / perTick);
        }
    }

    // ------------------------------------------------------------------
    // Number roll-up
    // ------------------------------------------------------------------

    /**
     * Smoothly counts a number toward a target. The first sample snaps instead
     * of rolling up from zero.
     */
    static final class Rolling {
        private float shown;
        private boolean seeded;

        /** Advance one frame of {@code dtTicks} and return the displayed value. */
        float update(float target, float dtTicks, float speed) {
            // The first call snaps to the target so a panel opening on a large count does not roll
            // up from zero.
            if (!seeded) {
                shown = target;
                seeded = true;
                return shown;
            }
            shown = DispatchUiFx.approach(shown, target, dtTicks, speed);
            return shown;
        }

        float shown() {
            return shown;
        }
    }

    // ------------------------------------------------------------------
    // Temporal draw primitives
    // ------------------------------------------------------------------

    /**
     * A determinate progress bar: a top highlight line, a bright leading-edge
     * tick, and — while active — a faint slanted sweep across the filled span.
     */
    static void liveProgressBar(GuiGraphics g, int x, int y, int w, int h, float progress,
                                int fillColor, int trackColor, int borderColor,
                                boolean active, float time) {
        if (w <= 2 || h <= 0) return;
        progress = clamp01(progress);

        g.fill(x, y, x + w, y + h, trackColor);
        // The fill spans the inner width (w - 2), leaving the 1px border on each side; w must
        // exceed 2 or there is no room, hence the early return.
        int fillW = Math.round((w - 2) * progress);
        if (fillW > 0) {
            int fx = x + 1;
            int fy = y + 1;
            int fh = h - 2;
            g.fill(fx, fy, fx + fillW, y + h - 1, fillColor);
            // Top highlight line.
            g.fill(fx, fy, fx + fillW, fy + 1, brighten(fillColor, 0.35f));
            // Leading-edge tick, brighter still.
            int edge = Math.min(fx + fillW, x + w - 1);
            g.fill(edge - 1, fy, edge, y + h - 1, brighten(fillColor, 0.55f));

            if (active && fh > 0) {
                // Mask the sweep to the filled span, then slide a slanted band
                // across it (skewed-parallelogram via per-row offsets).
                g.enableScissor(fx, fy, fx + fillW, fy + fh);
                int period = 14;
                // Phase in 0..13 shifts the stripe origin so stripes slide right as time grows,
                // wrapping every 14 pixels.
                int phase = (int) ((time * 1.4f) % period);
                int sheen = withAlpha(0xFFFFFFFF, 46);
                // Starting h + period left of the fill lets each slanted band enter from off-span,
                // since a band spans fh pixels horizontally across its rows; the scissor trims the
                // overhang.
                for (int sx = fx - h - period + phase; sx < fx + fillW + h; sx += period) {
                    for (int row = 0; row < fh; row++) {
                        int px = sx + row;
                        g.fill(px, fy + row, px + 2, fy + row + 1, sheen);
                    }
                }
                g.disableScissor();
            }
        }
        outline(g, x, y, w, h, borderColor);
    }

    /** A pulsing dot with an expanding, fading ring. */
    static void pulseDot(GuiGraphics g, int cx, int cy, int coreRadius, int color,
                         float time, float speed) {
        float p = pulse01(time, speed);
        // Expanding, fading ring just outside the core.
        int ringR = coreRadius + 1 + Math.round(p * 3.0f);
        // The ring is most opaque when smallest and fades to fully transparent at its widest.
        int ringAlpha = Math.round(150 * (1f - p));
        ringOutline(g, cx, cy, ringR, withAlpha(color, ringAlpha));
        // Bright core.
        int coreBright = brighten(color, 0.25f * p);
        g.fill(cx - coreRadius, cy - coreRadius, cx + coreRadius + 1, cy + coreRadius + 1, coreBright);
    }

    /** 1px square ring (chunky-pixel "circle") of radius r around (cx, cy). */
    static void ringOutline(GuiGraphics g, int cx, int cy, int r, int color) {
        // Radius r gives a (2r + 1)-pixel square centred on (cx, cy); r of 0 or less draws
        // nothing.
        if (r <= 0) return;
        int x = cx - r;
        int y = cy - r;
        int s = r * 2 + 1;
        g.fill(x, y, x + s, y + 1, color);
        g.fill(x, y + s - 1, x + s, y + s, color);
        g.fill(x, y, x + 1, y + s, color);
        g.fill(x + s - 1, y, x + s, y + s, color);
    }

    /**
     * Marching chevrons streaming along a horizontal span. {@code dir} >= 0
     * moves them to the right, negative to the left. Chevrons fade at the
     * span's ends so they read as flowing into the line rather than clipping.
     */
    static void marchingChevrons(GuiGraphics g, int x, int y, int w, int h, int color,
                                 float time, int dir) {
        if (w <= 4 || h <= 2) return;
        g.enableScissor(x, y, x + w, y + h);
        int spacing = h + 6;
        int half = h / 2;
        float speed = 0.9f; // pixels of scroll per tick
        // Scroll offset wraps every spacing pixels, so chevrons seamlessly repeat.
        int travel = (int) ((time * speed) % spacing);
        // Negative dir mirrors the offset so the pattern moves leftward as time grows.
        int offset = dir >= 0 ? travel : (spacing - travel);

        // Iterating one spacing beyond each end keeps a chevron entering from outside the span;
        // the scissor clips it.
        for (int base = x - spacing; base < x + w + spacing; base += spacing) {
            int cxp = base + offset;
            // Fade near the ends of the span.
            float edgeFade = 1f;
            int distLeft = cxp - x;
            int distRight = (x + w) - cxp;
            int fadeZone = h * 2;
            if (distLeft < fadeZone) edgeFade = Math.min(edgeFade, Math.max(0f, distLeft / (float) fadeZone));
            if (distRight < fadeZone) edgeFade = Math.min(edgeFade, Math.max(0f, distRight / (float) fadeZone));
            // Chevrons never fade below 30% of the color's alpha, even at the very ends of the
            // span.
            int c = multiplyAlpha(color, 0.3f + 0.7f * edgeFade);

            // V-shaped chevron drawn as two diagonal stacks of pixels.
            for (int i = 0; i < half; i++) {
                // The top and bottom halves use the same x per row, so together they form a > (or
                // < for negative dir) pointing in the direction of travel.
                int topX = dir >= 0 ? (cxp - half + i) : (cxp + half - i);
                g.fill(topX, y + i, topX + 2, y + i + 1, c);
                int botX = dir >= 0 ? (cxp - half + i) : (cxp + half - i);
                g.fill(botX, y + h - 1 - i, botX + 2, y + h - i, c);
            }
        }
        g.disableScissor();
    }

    /**
     * A single bright vertical line sweeping across a rect, wrapping around
     * at its right edge.
     */
    static void scanLine(GuiGraphics g, int x, int y, int w, int h, int color, float time, float speed) {
        if (w <= 0 || h <= 0) return;
        // The remainder wraps the line back to x after it passes the right edge; negative time
        // yields a negative remainder and puts it left of the rect.
        int sx = x + (int) ((time * speed) % w);
        // A 1px core with a half-alpha trailing column.
        int a = (color >>> 24) & 0xFF;
        g.fill(sx, y, sx + 1, y + h, color);
        // The trailing column sits at sx + 1 and is not clipped, so at the last position it draws
        // one pixel past the rect.
        g.fill(sx + 1, y, sx + 2, y + h, withAlpha(color, a / 2));
    }

    // ------------------------------------------------------------------
    // Panel construction
    // ------------------------------------------------------------------

    /** A flat panel plate with a 1px border. */
    static void plate(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, fill);
        outline(g, x, y, w, h, border);
    }

    /** A receded viewport: dark top/left edges, light bottom/right edges. */
    static void sunken(GuiGraphics g, int x, int y, int w, int h, int fill) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, fill);
        g.fill(x, y, x + w, y + 1, 0x33000000);
        g.fill(x, y, x + 1, y + h, 0x26000000);
        g.fill(x, y + h - 1, x + w, y + h, 0x22FFFFFF);
        g.fill(x + w - 1, y, x + w, y + h, 0x1AFFFFFF);
    }

    /** A light, embossed panel lip (1px). */
    static void raised(GuiGraphics g, int x, int y, int w, int h, int fill) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, fill);
        g.fill(x, y, x + w, y + 1, 0x3AFFFFFF);
        g.fill(x, y, x + 1, y + h, 0x24FFFFFF);
        g.fill(x, y + h - 1, x + w, y + h, 0x36000000);
        g.fill(x + w - 1, y, x + w, y + h, 0x28000000);
    }

    /** A 1px engraved rule. */
    static void hairline(GuiGraphics g, int x, int y, int w, int color) {
        g.fill(x, y, x + w, y + 1, color);
    }

    /**
     * Diagonal hatch lines filling a rect, {@code spacing} pixels apart,
     * clipped to the rect.
     */
    static void hatch(GuiGraphics g, int x, int y, int w, int h, int color, int spacing) {
        if (w <= 0 || h <= 0) return;
        g.enableScissor(x, y, x + w, y + h);
        for (int sx = x - h; sx < x + w; sx += spacing) {
            for (int row = 0; row < h; row++) {
                g.fill(sx + row, y + row, sx + row + 1, y + row + 1, color);
            }
        }
        g.disableScissor();
    }

    /** Soft drop shadow: a few concentric dark rings stepping in alpha. */
    static void softShadow(GuiGraphics g, int x, int y, int w, int h) {
        for (int i = 1; i <= 4; i++) {
            // Alpha steps 0x26, 0x1C, 0x12, 0x08 from the inner ring out, so the shadow fades with
            // distance.
            int a = 0x30 - i * 0x0A;
            outline(g, x - i, y - i, w + i * 2, h + i * 2, withAlpha(0xFF000000, Math.max(0, a)));
        }
    }

    // ------------------------------------------------------------------
    // Dials / gauges
    // ------------------------------------------------------------------

    /**
     * A horizontal gauge: a sunken trough with a fill to {@code value} (0..1),
     * a bright line along the fill's top edge and a travelling shimmer while
     * {@code active}.
     */
    static void gauge(GuiGraphics g, int x, int y, int w, int h, float value, int fillColor,
                      boolean active, float time) {
        if (w <= 2 || h <= 0) return;
        value = clamp01(value);
        sunken(g, x, y, w, h, PAGE_SUNK);
        int fillW = Math.round((w - 2) * value);
        // Nothing beyond the trough is drawn at zero fill, including the shimmer.
        if (fillW <= 0) return;
        int fx = x + 1;
        int fy = y + 1;
        // At least 1px of fill even when h is 1 or 2, so a thin gauge still shows its value.
        int fh = Math.max(1, h - 2);
        g.fill(fx, fy, fx + fillW, fy + fh, fillColor);
        // Bright line along the top of the fill.
        g.fill(fx, fy, fx + fillW, fy + 1, brighten(fillColor, 0.28f));
        if (active && fh > 1) {
            // Travelling shimmer clipped to the fill.
            g.enableScissor(fx, fy, fx + fillW, fy + fh);
            int period = 10;
            // Same sliding-band scheme as the progress bar, with a 10px period and slower speed.
            int phase = (int) ((time * 1.1f) % period);
            int sheen = withAlpha(0xFFFFFFFF, 40);
            for (int sx = fx - fh - period + phase; sx < fx + fillW + fh; sx += period) {
                for (int row = 0; row < fh; row++) {
                    g.fill(sx + row, fy + row, sx + row + 2, fy + row + 1, sheen);
                }
            }
            g.disableScissor();
        }
    }

    /** A small direction triangle (dir: -1 left, +1 right, 2 up, anything else down). */
    static void triangle(GuiGraphics g, int x, int y, int size, int dir, int color) {
        // Each row i narrows by one pixel per side, so the shape spans size rows deep and size * 2
        // pixels across.
        for (int i = 0; i < size; i++) {
            switch (dir) {
                case -1 -> g.fill(x + size - i - 1, y + i, x + size - i, y + size * 2 - i, color);
                case 1 -> g.fill(x + i, y + i, x + i + 1, y + size * 2 - i, color);
                case 2 -> g.fill(x + i, y + size - i - 1, x + size * 2 - i, y + size - i, color);
                default -> g.fill(x + i, y + i, x + size * 2 - i, y + i + 1, color);
            }
        }
    }

    // ------------------------------------------------------------------
    // Annotations
    // ------------------------------------------------------------------

    /** Pixel width of a chip: padded text. */
    static int chipWidth(Font font, String label) {
        // 9 pixels of padding: 5 before the text (matching the draw offset) and 4 after.
        return font.width(label) + 9;
    }

    /**
     * A filled label chip with clipped corners and padded text.
     */
    static void chip(GuiGraphics g, Font font, int x, int y, String label, int inkColor, int fillColor) {
        int w = chipWidth(font, label);
        int h = 11;
        // Filled body with the four corner pixels left out.
        g.fill(x + 1, y, x + w - 1, y + h, fillColor);
        g.fill(x, y + 1, x + 1, y + h - 1, fillColor);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, fillColor);
        g.drawString(font, label, x + 5, y + 2, inkColor, false);
    }

    /**
     * A section divider: an upper-case label followed by a rule that runs
     * to {@code right}.
     */
    static void sectionLabel(GuiGraphics g, Font font, String label, int x, int y, int right) {
        // Locale.ROOT keeps upper-casing independent of the player's locale, so letters like i do
        // not change under a Turkish locale.
        String caps = label.toUpperCase(java.util.Locale.ROOT);
        g.drawString(font, caps, x, y, INK_FAINT, false);
        int lineX = x + font.width(caps) + 5;
        // The rule is only drawn if more than 4 pixels remain, so a label near the right edge gets
        // no stub.
        if (right - lineX > 4) {
            hairline(g, lineX, y + 3, right - lineX, RULE);
        }
    }

    /** Section divider for the dark face palette. */
    static void sectionLabelLit(GuiGraphics g, Font font, String label, int x, int y, int right) {
        String caps = label.toUpperCase(java.util.Locale.ROOT);
        g.drawString(font, caps, x, y, LIT_DIM, false);
        int lineX = x + font.width(caps) + 5;
        if (right - lineX > 4) {
            hairline(g, lineX, y + 3, right - lineX, FACE_RULE);
        }
    }
}
