/*
 * Immediate-mode routines that paint animated HUD decorations into a GuiGraphics with rectangle
 * and single-pixel fills: scrolling tick bars, flashing rims, radar and pulse sweeps, waves,
 * rings, split-flap digits and lamp colours. Animation comes either from a caller-supplied time
 * whose units must match the period or spacing arguments, or from System.currentTimeMillis fed
 * through HudAnim.pulse. Colours go to fill unchanged except where HudAnim.withAlpha replaces the
 * alpha byte. drawCircleOutline and drawLine are plain rasterisers reused by the ring effect.
 */
package com.alsator.client.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class HudEffects {

    private HudEffects() {}

    public static void conveyorTickBar(GuiGraphics g, int x, int y, int w, int h, double time,
                                       float speed, int baseRgb, int tickRgb, int tickSpacingPx) {
        // Spacings under 4 px are skipped, which also keeps tickWidth, spacing / 4, at least 1.
        if (w <= 2 || h <= 2 || tickSpacingPx < 4) return;
        g.fill(x, y, x + w, y + h, baseRgb);
        float clamped = Math.max(0.05f, Math.min(8.0f, speed));
        // Positive modulo so the tick pattern scrolls seamlessly for negative time values
        float offset = (float) (((time * clamped) % tickSpacingPx + tickSpacingPx) % tickSpacingPx);
        int tickWidth = Math.max(1, tickSpacingPx / 4);
        // Starting one offset to the left lets a tick enter partly from the left edge; with
        // spacing 8, time 10 and speed 1 the offset is 2, so ticks start at -2 and 6 relative to x
        // and the first is clipped away entirely.
        int cursor = (int) -offset;
        while (cursor < w) {
            int tx = x + cursor;
            if (tx + tickWidth > x && tx < x + w) {
                int clipLeft = Math.max(x, tx);
                int clipRight = Math.min(x + w, tx + tickWidth);
                if (clipRight > clipLeft) {
                    g.fill(clipLeft, y, clipRight, y + h, tickRgb);
                }
            }
            cursor += tickSpacingPx;
        }
    }

    public static void warningRimFlash(GuiGraphics g, int x, int y, int w, int h, boolean active, int rgb) {
        if (!active || w <= 4 || h <= 4) return;
        float phase = HudAnim.pulse(System.currentTimeMillis(), 600L);
        // Alpha swings between 90 and 210 on a 600 ms cycle; the four fills form a 1 px frame
        // inside the rectangle.
        int alpha = (int) (90 + 120 * phase);
        int argb = HudAnim.withAlpha(rgb, alpha);
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    public static int lampBreathAlpha(boolean alarmed, long seed) {
        if (alarmed) {
            // When alarmed the alpha is a fixed value in 180..243 derived from seed, so the lamp
            // holds a steady level; otherwise it breathes between 110 and 170 over 1400 ms.
            long hash = seed * 1103515245L + 12345L;
            return 180 + (int) ((hash >>> 16) & 0x3F);
        }
        return 110 + (int) (HudAnim.pulse(System.currentTimeMillis(), 1400L) * 60);
    }

    public static void radarSweep(GuiGraphics g, int cx, int cy, int radius, double time,
                                  int periodMs, int rgb) {
        if (radius <= 2 || periodMs <= 0) return;
        // The sweep is drawn one pixel per radius step along the angle, fading to alpha 40 at the
        // rim.
        float phase = (float) ((time % periodMs) / periodMs);
        float angle = (float) (phase * Math.PI * 2.0);
        float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
        for (int step = 1; step <= radius; step++) {
            int px = cx + Math.round(dx * step);
            int py = cy + Math.round(dy * step);
            int alpha = (int) (40 + 180 * (1.0f - (float) step / radius));
            g.fill(px, py, px + 1, py + 1, HudAnim.withAlpha(rgb, alpha));
        }
    }

    public static float compassNeedleStep(float current, float targetDeg, float[] velocityHolder,
                                          float dtSeconds, float halfLifeSeconds) {
        // Wraps the difference into -180..180 so the needle turns the short way: current 350 and
        // target 10 give (200 % 360) - 180 = 20, so it springs toward 370; the result is not
        // reduced back to 0..360.
        float delta = (((targetDeg - current + 540.0f) % 360.0f + 360.0f) % 360.0f) - 180.0f;
        return HudAnim.spring(current, current + delta, velocityHolder, dtSeconds, halfLifeSeconds);
    }

    public static void horizonGlint(GuiGraphics g, int x, int y, int w, int h, float pitchDeg,
                                    float rollDeg, int rgb) {
        if (w <= 4 || h <= 4) return;
        // A roll plus pitch sum of -90 puts the glint at the left edge and +90 at the right,
        // clamped beyond that.
        float roll01 = HudAnim.clamp01((rollDeg + pitchDeg + 90.0f) / 180.0f);
        int glintX = x + (int) (roll01 * (w - 6));
        g.fill(glintX, y + 1, glintX + Math.max(2, w / 16), y + h - 1, HudAnim.withAlpha(rgb, 80));
    }

    public static char splitFlapDigit(char previous, char target, long startMs, long durationMs) {
        if (startMs <= 0L || durationMs <= 0L) return target;
        long now = System.currentTimeMillis();
        if (now - startMs >= durationMs) return target;
        float t = (float) (now - startMs) / durationMs;
        int steps = Math.abs(target - previous);
        if (steps == 0) return target;
        // Steps through intermediate characters by code: from '2' to '7' halfway through, steps is
        // 5 and round(2.5) is 3, giving '5'.
        int advanced = Math.round(t * steps);
        return previous < target ? (char) (previous + advanced) : (char) (previous - advanced);
    }

    public static int signalLampColor(String state, int greenRgb, int yellowRgb, int redRgb) {
        float breath = HudAnim.pulse(System.currentTimeMillis(), 800L);
        // Only the waiting state uses on, blinking between full yellow and yellow at alpha 120 for
        // the part of each 800 ms cycle where the pulse tops 0.55.
        boolean on = breath > 0.55f;
        if ("blocked".equalsIgnoreCase(state)) return redRgb;
        if ("waiting".equalsIgnoreCase(state)) return on ? yellowRgb : HudAnim.withAlpha(yellowRgb, 120);
        if ("clear".equalsIgnoreCase(state)) return greenRgb;
        // Any other state, including null since equalsIgnoreCase(null) is false, gives dim green
        // at alpha 90.
        return HudAnim.withAlpha(greenRgb, 90);
    }

    public static void trackPulse(GuiGraphics g, int x, int y, int w, int h, double time,
                                  boolean active, int baseRgb, int pulseRgb) {
        if (w <= 4 || h <= 1) return;
        g.fill(x, y, x + w, y + h, baseRgb);
        if (!active) return;
        // time cycles every 24 units; the pulse slides from fully left of x at phase 0 to the
        // right edge at phase 1, so it enters and leaves without jumping.
        float phase = (float) ((time % 24.0) / 24.0);
        int pulseW = Math.max(4, w / 6);
        int pulseX = x + (int) (phase * (w + pulseW)) - pulseW;
        int clipLeft = Math.max(x, pulseX);
        int clipRight = Math.min(x + w, pulseX + pulseW);
        if (clipRight > clipLeft) {
            g.fill(clipLeft, y, clipRight, y + h, pulseRgb);
        }
    }

    public static void heartbeatWave(GuiGraphics g, int x, int y, int w, int h, double time,
                                     float amplitude, int periodPx, int rgb) {
        if (w <= 4 || h <= 4 || periodPx <= 0) return;
        int centerY = y + h / 2;
        float scroll = (float) ((time * 2.0) % periodPx);
        for (int cursor = 0; cursor < w; cursor++) {
            float localPhase = ((cursor + scroll) % periodPx) / (float) periodPx;
            float spike;
            // In the middle tenth of each period t runs from -1 to 1, peaking at 1 when localPhase
            // is 0.5 and flipping negative after it, so the trace goes up then down; elsewhere a
            // 0.05 ripple runs at twice the period frequency.
            if (localPhase > 0.45f && localPhase < 0.55f) {
                float t = (localPhase - 0.5f) * 20.0f;
                spike = 1.0f - Math.abs(t);
                if (t > 0) spike = -spike;
            } else {
                spike = 0.05f * (float) Math.sin(localPhase * Math.PI * 4.0);
            }
            // yOffset is subtracted, so positive spikes go up; h / 2 - 2 keeps a full spike at
            // amplitude 1 two pixels inside the box.
            int yOffset = Math.round(spike * amplitude * (h / 2 - 2));
            g.fill(x + cursor, centerY - yOffset, x + cursor + 1, centerY - yOffset + 1, rgb);
        }
    }

    public static void expandingRings(GuiGraphics g, int cx, int cy, int maxRadius, double time,
                                      int ringCount, int periodMs, int rgb) {
        if (maxRadius <= 4 || ringCount <= 0 || periodMs <= 0) return;
        for (int i = 0; i < ringCount; i++) {
            // Rings are staggered by periodMs / ringCount, grow linearly with phase and fade from
            // alpha 200 to 0; radii under 2 px are skipped.
            float phase = (float) (((time + (double) i * periodMs / ringCount) % periodMs) / periodMs);
            int radius = Math.round(phase * maxRadius);
            int alpha = (int) (200 * (1.0f - phase));
            if (radius < 2 || alpha <= 0) continue;
            drawCircleOutline(g, cx, cy, radius, HudAnim.withAlpha(rgb, alpha));
        }
    }

    public static void drawCircleOutline(GuiGraphics g, int cx, int cy, int radius, int argb) {
        if (radius <= 0) return;
        int xq = radius, yq = 0;
        int error = 0;
        // Midpoint circle: plot one octant and mirror it into the other seven
        while (xq >= yq) {
            g.fill(cx + xq, cy + yq, cx + xq + 1, cy + yq + 1, argb);
            g.fill(cx + yq, cy + xq, cx + yq + 1, cy + xq + 1, argb);
            g.fill(cx - yq, cy + xq, cx - yq + 1, cy + xq + 1, argb);
            g.fill(cx - xq, cy + yq, cx - xq + 1, cy + yq + 1, argb);
            g.fill(cx - xq, cy - yq, cx - xq + 1, cy - yq + 1, argb);
            g.fill(cx - yq, cy - xq, cx - yq + 1, cy - xq + 1, argb);
            g.fill(cx + yq, cy - xq, cx + yq + 1, cy - xq + 1, argb);
            g.fill(cx + xq, cy - yq, cx + xq + 1, cy - yq + 1, argb);
            yq++;
            // error tracks how far the plotted point drifts from the true radius as y grows; once
            // it passes the midpoint test x steps inward, and the loop ends when y overtakes x.
            error += 1 + 2 * yq;
            if (2 * (error - xq) + 1 > 0) {
                xq--;
                error += 1 - 2 * xq;
            }
        }
    }

    public static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int argb) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        // Bresenham with dy stored negative so one error term covers every octant; both endpoints
        // are drawn, and equal endpoints draw one pixel.
        int error = dx + dy;
        while (true) {
            g.fill(x0, y0, x0 + 1, y0 + 1, argb);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * error;
            if (e2 >= dy) { error += dy; x0 += sx; }
            if (e2 <= dx) { error += dx; y0 += sy; }
        }
    }

    public static void drawCenteredText(GuiGraphics g, Font font, String text, int centerX, int y,
                                        int rgb, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        int width = font.width(text);
        g.drawString(font, text, centerX - width / 2, y, rgb, shadow);
    }
}
