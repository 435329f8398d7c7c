/*
 * Static drawing helpers that draw diagram parts onto a PanelSurface, mostly through Shapes, plus
 * the colour and number helpers they share. The animated pieces take an animation time and derive
 * wrapped phases from it, so calling them each frame with a growing value makes dashes, dots,
 * waves, rings and flames move. Colours are mixed channel by channel through lerp, which heatColor
 * and ribbon build on. The text helpers lay out labels by measuring with surface.textWidth and
 * Text.lineHeight, and chip returns its right edge so callers can place several in a row.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Shared diagram primitives for pages: channels, ribbons, vessels, cells,
 * heating elements, flames, stats and chips.
 */
@OnlyIn(Dist.CLIENT)
public final class PageArt {
    private PageArt() {}

    /**
     * A channel: a faint base line, dashes moving along it at a speed scaled by
     * velocity, and an arrowhead pointing in the direction of the flow.
     */
    public static void flow(
            PanelSurface surface,
            float x0,
            float y0,
            float x1,
            float y1,
            float width,
            int color,
            float velocity,
            float maxVelocity,
            float animation
    ) {
        Shapes.line(surface, x0, y0, x1, y1, width, Tokens.alpha(color, 0.22F));

        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);

        // Return after the base line is drawn, so a still or too-short channel still shows; this
        // also keeps the later division by length away from near-zero values.
        if (length < 2.0F || Math.abs(velocity) < 0.0001F || maxVelocity <= 0.0F) {
            return;
        }

        // One dash per 16 units of length, clamped to 3..16; a length of 100 gives round(6.25) = 6
        // dashes.
        int dashes = Math.max(3, Math.min(16, Math.round(length / 16.0F)));
        // The speed ratio is clamped to ±3, so a velocity above maxVelocity still moves, but at
        // most three times faster; its sign sets the direction the dashes travel.
        float speed = Math.max(-3.0F, Math.min(3.0F, velocity / maxVelocity));
        // Java's % keeps the dividend's sign, so phase lies in (-1, 1) and is negative for reverse
        // flow.
        float phase = (animation * speed) % 1.0F;
        // With length 100 and 6 dashes this gives 100 / 10.2 ≈ 9.8, under the 11 cap.
        float dashLength = Math.min(11.0F, length / (dashes * 1.7F));

        for (int index = 0; index < dashes; index++) {
            float t = ((float) index / dashes + phase) % 1.0F;
            // Wrap the negative results of reverse flow back into [0, 1).
            if (t < 0.0F) {
                t += 1.0F;
            }

            // Dashes fade in and out near both ends: alpha is full only for t in [1/6, 5/6], and
            // at t = 0.05 it is 0.3.
            float alpha = Math.min(1.0F, Math.min(t, 1.0F - t) * 6.0F);
            float head = t * length;
            // The tail is clamped at the start, so a dash that has just entered is shortened
            // rather than drawn behind x0.
            float tail = Math.max(0.0F, head - dashLength);

            float hx = x0 + dx * (head / length);
            float hy = y0 + dy * (head / length);
            float tx = x0 + dx * (tail / length);
            float ty = y0 + dy * (tail / length);

            Shapes.line(surface, tx, ty, hx, hy, width * 1.35F, Tokens.alpha(color, 0.95F * alpha));
        }

        float ux = dx / length;
        float uy = dy / length;
        // The arrowhead sits at x1 for non-negative velocity and at x0 otherwise; forward flips
        // the backward offset so the tip always points along the flow.
        float forward = velocity >= 0.0F ? 1.0F : -1.0F;
        float ax = velocity >= 0.0F ? x1 : x0;
        float ay = velocity >= 0.0F ? y1 : y0;

        // Tip at (ax, ay); the two base corners sit 6 units back along the line and 3.6 to either
        // side, giving a base 7.2 wide.
        surface.tri(
                ax,
                ay,
                color,
                ax - ux * 6.0F * forward - uy * 3.6F,
                ay - uy * 6.0F * forward + ux * 3.6F,
                color,
                ax - ux * 6.0F * forward + uy * 3.6F,
                ay - uy * 6.0F * forward - ux * 3.6F,
                color
        );
    }

    /**
     * An eased band between two vertical spans, with its colour blended from
     * one end to the other.
     */
    public static void ribbon(
            PanelSurface surface,
            float x0,
            float top0,
            float bottom0,
            float x1,
            float top1,
            float bottom1,
            int color0,
            int color1
    ) {
        // Because && binds tighter than ||, the band is skipped only when both spans are thinner
        // than 0.15, or when x1 is not at least 0.5 right of x0.
        if (x1 - x0 < 0.5F || bottom0 - top0 < 0.15F && bottom1 - top1 < 0.15F) {
            return;
        }

        // One slice per 5 units of width, clamped to 8..48; a width of 100 gives 20 slices.
        int steps = Math.max(8, Math.min(48, Math.round((x1 - x0) / 5.0F)));

        float prevX = x0;
        float prevTop = top0;
        float prevBottom = bottom0;

        for (int index = 1; index <= steps; index++) {
            float t = (float) index / steps;
            // Smoothstep easing, 3t² - 2t³: x advances linearly while top and bottom change slowly
            // at both ends, so the band leaves and meets its spans nearly flat.
            float eased = t * t * (3.0F - 2.0F * t);
            float x = x0 + (x1 - x0) * t;
            float top = top0 + (top1 - top0) * eased;
            float bottom = bottom0 + (bottom1 - bottom0) * eased;
            // Each slice's left edge uses the previous t and its right edge the current t, so
            // neighbouring slices share a colour where they meet and the gradient has no steps.
            int a = lerp(color0, color1, (float) (index - 1) / steps);
            int b = lerp(color0, color1, t);

            Shapes.quad(surface, prevX, prevTop, x, top, x, bottom, prevX, prevBottom, a, b, b, a);

            // Carry the right edge forward so the next slice starts exactly where this one ended.
            prevX = x;
            prevTop = top;
            prevBottom = bottom;
        }
    }

    /** Dots moving along an eased curve, showing the direction of the flow. */
    public static void ribbonFlow(
            PanelSurface surface,
            float x0,
            float y0,
            float x1,
            float y1,
            float radius,
            int color,
            float velocity,
            float maxVelocity,
            float animation
    ) {
        // Nothing is drawn for still flow, a non-positive maximum, or when x1 is less than 4 right
        // of x0.
        if (Math.abs(velocity) < 0.0001F || maxVelocity <= 0.0F || x1 - x0 < 4.0F) {
            return;
        }

        // One dot per 26 units of width, clamped to 2..10; a width of 130 gives 5 dots.
        int dots = Math.max(2, Math.min(10, Math.round((x1 - x0) / 26.0F)));
        float speed = Math.max(-3.0F, Math.min(3.0F, velocity / maxVelocity));
        float phase = (animation * speed) % 1.0F;

        for (int index = 0; index < dots; index++) {
            float t = ((float) index / dots + phase) % 1.0F;
            if (t < 0.0F) {
                t += 1.0F;
            }

            // y uses the same smoothstep as ribbon, so dots run between the midpoints of two spans
            // follow the centre line of the ribbon between them.
            float eased = t * t * (3.0F - 2.0F * t);
            float x = x0 + (x1 - x0) * t;
            float y = y0 + (y1 - y0) * eased;
            // Dots are fully visible only for t in [0.2, 0.8] and fade toward both ends.
            float alpha = Math.min(1.0F, Math.min(t, 1.0F - t) * 5.0F);

            Shapes.circle(surface, x, y, radius, Tokens.alpha(color, 0.9F * alpha));
        }
    }

    /** Storage: a tank filled to a level, with a wavy surface in the contents' colour. */
    public static void vessel(
            PanelSurface surface,
            Rect vessel,
            float fill,
            int color,
            float turbulence,
            float animation
    ) {
        if (vessel.isEmpty()) {
            return;
        }

        float clamped = Math.max(0.0F, Math.min(1.0F, fill));
        float radius = 4.0F;

        // The body is drawn first, the contents over it, and the outline last so it stays on top
        // of the contents.
        Shapes.roundedRect(surface, vessel, radius, Tokens.alpha(0xFF0A0B0E, 0.85F));

        if (clamped > 0.001F) {
            // The amplitude is the clamped turbulence times the smaller of 3.5 and 3% of the
            // height; a 100-high vessel at full turbulence gets 3.0, and a 200-high one is capped
            // at 3.5.
            float waveHeight = Math.max(0.0F, Math.min(1.0F, turbulence)) * Math.min(3.5F, vessel.h * 0.03F);
            // The level is measured up from the bottom: fill 0.25 in an 80-high vessel puts the
            // surface 20 above the bottom.
            float surfaceY = vessel.bottom() - vessel.h * clamped;
            int segments = Math.max(6, Math.min(48, Math.round(vessel.w / 5.0F)));
            float step = vessel.w / segments;

            for (int index = 0; index < segments; index++) {
                float x0 = vessel.x + index * step;
                float x1 = x0 + step;
                // The wave is taken at positions relative to the vessel's left edge for both ends
                // of each segment, so adjacent segments share their height where they join.
                float y0 = surfaceY + wave(x0 - vessel.x, vessel.w, waveHeight, animation);
                float y1 = surfaceY + wave(x1 - vessel.x, vessel.w, waveHeight, animation);

                // Each column runs from the wavy surface down to the bottom, with a smaller alpha
                // factor on its top vertices than on its bottom ones.
                Shapes.quad(
                        surface,
                        x0,
                        y0,
                        x1,
                        y1,
                        x1,
                        vessel.bottom(),
                        x0,
                        vessel.bottom(),
                        Tokens.alpha(color, 0.55F),
                        Tokens.alpha(color, 0.55F),
                        Tokens.alpha(color, 0.85F),
                        Tokens.alpha(color, 0.85F)
                );
                Shapes.line(surface, x0, y0, x1, y1, 1.4F, color);
            }
        }

        Shapes.roundedRectOutline(surface, vessel, radius, 1.0F, 0xFF323844);
    }

    /**
     * Sums two sines: the second has 1.7 times the spatial frequency, 0.45 of the height and moves
     * the other way in time, so the peaks reach up to 1.45 × height. The wavelength is 0.55 of the
     * width but never below 24.
     */
    private static float wave(float x, float width, float height, float animation) {
        if (height <= 0.0F) {
            return 0.0F;
        }
        float kx = (float) (Math.PI * 2.0 / Math.max(24.0F, width * 0.55F));
        return (float) (Math.sin(x * kx + animation * 2.6) * height
                + Math.sin(x * kx * 1.7 - animation * 1.9) * height * 0.45);
    }

    /**
     * A grid of cells filled bottom row first; the partially filled cell can
     * pulse while flashing.
     */
    public static void cells(
            PanelSurface surface,
            Rect field,
            int columns,
            int rows,
            float fill,
            int color,
            boolean flashing,
            float animation
    ) {
        if (field.isEmpty() || columns < 1 || rows < 1) {
            return;
        }

        // The gap is 14% of the smaller cell pitch, clamped to 1..3; a 100×40 field with 5 columns
        // and 4 rows has pitches 20 and 10, giving a gap of 1.4.
        float gap = Math.max(1.0F, Math.min(3.0F, Math.min(field.w / columns, field.h / rows) * 0.14F));
        float cellW = (field.w - gap * (columns - 1)) / columns;
        float cellH = (field.h - gap * (rows - 1)) / rows;
        // The fill is counted in cells: fill 0.5 on a 5×4 grid gives 10 filled cells.
        float filled = Math.max(0.0F, Math.min(1.0F, fill)) * (columns * rows);

        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Index 0 is the bottom-left cell: the bottom row (row = rows - 1) takes indices
                // 0..columns-1 and higher rows continue upward.
                int index = (rows - 1 - row) * columns + column;
                Rect cell = new Rect(
                        field.x + column * (cellW + gap),
                        field.y + row * (cellH + gap),
                        cellW,
                        cellH
                );
                // With 10.5 filled cells, cells 0..9 are full, cell 10 gets 0.5 and the rest get
                // 0.
                float amount = Math.max(0.0F, Math.min(1.0F, filled - index));

                // Every cell gets its empty background, so unfilled cells stay visible.
                Shapes.roundedRect(surface, cell, 2.0F, Tokens.alpha(0xFF242932, 0.9F));

                if (amount > 0.001F) {
                    // The filled part rises from the cell's bottom. Only a partly filled cell
                    // pulses while flashing, with an alpha factor swinging between 0.44 and 1.0 of
                    // 0.92.
                    Shapes.roundedRect(
                            surface,
                            new Rect(cell.x, cell.bottom() - cell.h * amount, cell.w, cell.h * amount),
                            2.0F,
                            Tokens.alpha(
                                    color,
                                    0.92F * (flashing && amount < 0.999F
                                            ? 0.72F + 0.28F * (float) Math.sin(animation * 5.0)
                                            : 1.0F)
                            )
                    );
                }
            }
        }
    }

    /**
     * A heating element: it glows brighter as the heat rises, and once it is
     * warm rings emanate outward.
     */
    public static void element(
            PanelSurface surface,
            float cx,
            float cy,
            float radius,
            float heat,
            float animation
    ) {
        float clamped = Math.max(0.0F, Math.min(1.0F, heat));
        int glow = heatColor(clamped);

        // The core disc's alpha factor rises from 0.16 when cold to 0.66 at full heat.
        Shapes.circle(surface, cx, cy, radius * 0.42F, Tokens.alpha(glow, 0.16F + 0.5F * clamped));
        // Rings start at the same 0.02 threshold where heatColor leaves its cold colour.
        if (clamped > 0.02F) {
            // The cycle length falls from 1.6 at no heat to 0.6 at full heat, so hotter elements
            // send out rings faster.
            float wave = 1.6F - clamped * 1.0F;

            for (int ring = 0; ring < 3; ring++) {
                // Three rings are a third of a cycle apart; as phase goes from 0 to 1 each grows
                // from 0.42 to 1.0 of the radius and fades to nothing. A non-negative animation
                // keeps phase in [0, 1).
                float phase = (float) ((animation / wave + ring / 3.0F) % 1.0);
                Shapes.arc(
                        surface,
                        cx,
                        cy,
                        radius * (0.42F + 0.58F * phase),
                        Math.max(1.2F, radius * 0.05F),
                        0.0F,
                        (float) (Math.PI * 2.0),
                        Tokens.alpha(glow, 0.55F * (1.0F - phase) * clamped)
                );
            }
        }

        // The rim is drawn after the rings, so it stays on top of them.
        Shapes.arc(
                surface,
                cx,
                cy,
                radius * 0.42F,
                Math.max(1.6F, radius * 0.08F),
                0.0F,
                (float) (Math.PI * 2.0),
                Tokens.alpha(glow, 0.35F + 0.65F * clamped)
        );
    }

    /**
     * Maps heat, clamped to 0..1, onto three blended bands between four fixed colours, split at
     * 0.34 and 0.67; for example, 0.5 lands at (0.5 - 0.34) / 0.33 ≈ 0.48 of the way through the
     * middle band.
     */
    public static int heatColor(float heat) {
        float h = Math.max(0.0F, Math.min(1.0F, heat));

        // The cold state has a colour of its own.
        if (h < 0.02F) {
            return 0xFF323844;
        }

        if (h < 0.34F) {
            return lerp(0xFF6B2410, 0xFFE4622A, h / 0.34F);
        }
        if (h < 0.67F) {
            return lerp(0xFFE4622A, 0xFFFBBF24, (h - 0.34F) / 0.33F);
        }
        return lerp(0xFFFBBF24, 0xFFFFF3D0, (h - 0.67F) / 0.33F);
    }

    /** A flickering flame that shrinks as the amount drops. */
    public static void flame(
            PanelSurface surface,
            float x,
            float baseY,
            float width,
            float height,
            float amount,
            float animation
    ) {
        float clamped = Math.max(0.0F, Math.min(1.0F, amount));
        // Nothing is drawn for an amount under 0.01 or a non-positive height.
        if (clamped < 0.01F || height <= 0.0F) {
            return;
        }

        // The outer layer is drawn first at full size, then an inner one at 62% of the height and
        // 55% of the width over it.
        for (int layer = 0; layer < 2; layer++) {
            // Flicker scales the height between 0.64 and 1.0; each layer uses its own frequency (9
            // or 13) and phase offset, so they don't move in step.
            float flicker = 0.82F + 0.18F * (float) Math.sin(animation * (9.0 + layer * 4.0) + layer * 2.3F);
            float h = height * clamped * flicker * (layer == 0 ? 1.0F : 0.62F);
            float w = width * (layer == 0 ? 1.0F : 0.55F);
            // The tip sways sideways by up to 18% of the layer's width.
            float sway = (float) Math.sin(animation * (3.0 + layer) + layer * 2.3F) * w * 0.18F;
            // The outer colour moves from heatColor(0.45) toward heatColor(0.75) as the amount
            // grows; the inner core always uses heatColor(0.85).
            int color = layer == 0 ? heatColor(0.45F + 0.3F * clamped) : heatColor(0.85F);

            // The base corners are nearly transparent and the tip is mostly opaque, so the flame
            // shades in from the base toward its tip.
            surface.tri(
                    x - w * 0.5F, baseY,
                    Tokens.alpha(color, 0.10F),
                    x + w * 0.5F, baseY,
                    Tokens.alpha(color, 0.10F),
                    x + sway, baseY - h,
                    Tokens.alpha(color, 0.85F)
            );
        }
    }

    /**
     * Case-insensitive substring match in the order written, where the first hit wins: a name
     * containing both "lava" and "oil" gets the lava colour. Null or empty names get the first
     * series colour, and unmatched names go to Tokens.seriesFor with the lowercased name.
     */
    public static int fluidColor(String name) {
        if (name == null || name.isEmpty()) {
            return Tokens.SERIES[0];
        }
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("lava"))      return 0xFFE4622A;
        if (n.contains("water"))     return 0xFF3B82F6;
        if (n.contains("honey"))     return 0xFFFBBF24;
        if (n.contains("chocolate")) return 0xFF8A5A34;
        if (n.contains("crude") || n.contains("oil"))  return 0xFF6C5CE0;
        if (n.contains("diesel"))    return 0xFFBC8309;
        if (n.contains("gasoline") || n.contains("petrol")) return 0xFF0FA97A;
        if (n.contains("steam"))     return 0xFF98A0AD;
        return Tokens.seriesFor(n);
    }

    /** A metric with a small label above it and an optional unit after it. */
    public static void stat(
            PanelSurface surface,
            Rect rect,
            String label,
            String value,
            String unit,
            int valueColor,
            float valueScale
    ) {
        if (rect.isEmpty()) {
            return;
        }

        // Only the label is uppercased and cut to the rect's width; the value and unit are drawn
        // at full length.
        surface.text(
                Text.truncate(surface, label.toUpperCase(Locale.ROOT), rect.w, 0.75F),
                rect.x,
                rect.y,
                0xFF5F6773,
                0.75F
        );

        // The value sits one small-text line below the label's top, plus a 3-unit gap.
        float valueY = rect.y + Text.lineHeight(0.75F) + 3.0F;
        surface.text(value, rect.x, valueY, valueColor, valueScale);

        if (unit != null && !unit.isEmpty()) {
            float unitX = rect.x + surface.textWidth(value, valueScale) + 3.0F;
            // Shifting down by the difference of the two line heights puts the smaller unit at the
            // bottom of the value's line.
            float unitY = valueY + Text.lineHeight(valueScale) - Text.lineHeight(0.75F);
            surface.text(unit, unitX, unitY, 0xFF5F6773, 0.75F);
        }
    }

    /** One labelled pill. Returns the x after it. */
    public static float chip(PanelSurface surface, float x, float y, String label, int accent) {
        // The 24 extra width covers the dot and padding: the dot is centred 9 in with radius 3,
        // the text starts 16 in, and 8 is left after the text.
        float width = surface.textWidth(label, 0.75F) + 24.0F;
        Rect rect = new Rect(x, y, width, 17.0F);

        // A corner radius of 8.5, half the 17 height, makes fully round ends.
        Shapes.roundedRect(surface, rect, 8.5F, Tokens.alpha(accent, 0.12F));
        Shapes.roundedRectOutline(surface, rect, 8.5F, 1.0F, Tokens.alpha(accent, 0.45F));
        Shapes.circle(surface, rect.x + 9.0F, rect.centerY(), 3.0F, accent);
        surface.textV(label, rect.x + 16.0F, rect.centerY(), accent, 0.75F);

        // The 6-unit spacing lets callers chain chips by passing each return value as the next x.
        return rect.right() + 6.0F;
    }

    /** A machine card header: the name on the left, its state chip right-aligned. */
    public static void machineHeader(
            PanelSurface surface,
            Rect rect,
            String name,
            String state,
            int accent
    ) {
        // The name is truncated so that it leaves room for the chip.
        float nameWidth = rect.w - surface.textWidth(state, 0.75F) - 34.0F;
        surface.text(Text.truncate(surface, name, nameWidth, 1.0F), rect.x, rect.y, 0xFFECEEF2, 1.0F);

        if (state != null && !state.isEmpty()) {
            // The chip's x is chosen so its right edge lands on rect.right(), and it is raised 3
            // units against the name line.
            chip(surface, rect.right() - surface.textWidth(state, 0.75F) - 24.0F, rect.y - 3.0F, state, accent);
        }
    }


    /**
     * Blends all four 8-bit channels, alpha included, with t clamped to 0..1; channels 0x00 and
     * 0xFF at t = 0.5 give round(127.5) = 128.
     */
    public static int lerp(int a, int b, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        return channel(a, b, clamped, 24) << 24
                | channel(a, b, clamped, 16) << 16
                | channel(a, b, clamped, 8) << 8
                | channel(a, b, clamped, 0);
    }

    private static int channel(int a, int b, float t, int shift) {
        // The unsigned shift >>> with the mask pulls out the top channel correctly even for
        // colours whose int value is negative.
        int av = (a >>> shift) & 0xFF;
        int bv = (b >>> shift) & 0xFF;
        return Math.round(av + (bv - av) * t);
    }

    /** A duration in seconds, minutes or hours. Returns null after the horizon. */
    public static String duration(float seconds, float maxSeconds) {
        // Returns null for non-finite, zero or negative times and for times past maxSeconds, so
        // callers must handle null.
        if (!Float.isFinite(seconds) || seconds <= 0.0F || seconds > maxSeconds) {
            return null;
        }
        // The unit switches at 90 seconds and at 90 minutes: 89 gives "89s", 90 gives "2m" because
        // 1.5 rounds up, and 5400 gives "1.5h".
        if (seconds < 90.0F) {
            return Math.round(seconds) + "s";
        }
        if (seconds < 5400.0F) {
            return Math.round(seconds / 60.0F) + "m";
        }
        return String.format(Locale.ROOT, "%.1fh", seconds / 3600.0F);
    }

    /** Least-squares slope over the most recent 60 samples. */
    public static float slope(float[] series, int count) {
        if (series == null || count < 4) {
            return 0.0F;
        }

        // The window ends at count, but never past the array's end, and covers at most the last 60
        // samples.
        int end = Math.min(count, series.length);
        int start = Math.max(0, end - 60);
        int n = end - start;
        if (n < 4) {
            return 0.0F;
        }

        float sumX = 0.0F;
        float sumY = 0.0F;
        float sumXY = 0.0F;
        float sumXX = 0.0F;

        for (int index = 0; index < n; index++) {
            // x is the position within the window, so the slope is the change in value per sample.
            float x = index;
            float y = series[start + index];
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumXX += x * x;
        }

        float denominator = n * sumXX - sumX * sumX;
        // Guards against dividing by a near-zero denominator and returns a flat slope instead.
        if (Math.abs(denominator) < 1.0e-6F) {
            return 0.0F;
        }

        return (n * sumXY - sumX * sumY) / denominator;
    }
}
