/*
 * Draws analog instrument gauges into a NativeImage for a stats display panel, using pixel
 * primitives from TextureGraphRenderer and text from BitmapFont. The card view, entered through
 * renderAnalogGauges, picks the channels that share the focused channel's source, lays them out as
 * a grid of cards, and draws a dial, a range and a readout on each card. The single-gauge view,
 * entered through renderGaugeWidget, draws a bezelled dial with zones, ticks, labels, a needle and
 * glass, using a themed GaugeColorSet. Both views take the needle position from NeedlePhysics kept
 * in NeedlePhysicsRegistry under a (panel position, slot index) key. tickGaugeNeedle moves that
 * physics toward the latest value, so it must run before a render for the needle to follow new
 * data.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.instrument.InstrumentRenderPrimitives;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only holder of static drawing helpers; the physics it reads and writes is shared with
 * other code through NeedlePhysicsRegistry under a panel position and slot key.
 */
@OnlyIn(Dist.CLIENT)
public final class AnalogGaugeRenderer {

    /**
     * All members are static, so instances are never needed.
     */
    private AnalogGaugeRenderer() {}

    /**
     * Smallest single-gauge radius that gets ticks, warning zones and, together with showRivets,
     * rivets.
     */
    public static final int MIN_GAUGE_RADIUS = 30;
    /**
     * Smallest single-gauge radius that gets number labels, the unit label and the channel label
     * under the dial.
     */
    public static final int MIN_LABEL_RADIUS = 50;
    /**
     * Below this radius the single gauge is compact and skips the glass reflection.
     */
    public static final int TINY_GAUGE_RADIUS = 20;

    /**
     * Eleven major ticks divide the sweep into ten equal steps, and the number labels sit on the
     * same positions.
     */
    private static final int NUM_MAJOR_TICKS = 11;
    private static final int NUM_MINOR_PER_MAJ = 4;

    /**
     * Angle, in radians with y up, where the single gauge's scale starts; the needle angle is this
     * value minus the physics angle, so it moves clockwise on screen as the value rises.
     */
    private static final double BASE_ANGLE_RAD = 3.9269908169872414;
    /**
     * Full sweep of the single gauge in radians; physics targets are normalized fractions
     * multiplied by it, and smoothed fractions are read back by dividing by it.
     */
    private static final float SWEEP_RAD = 4.712389F;

    /**
     * Value range shown at the two ends of a card dial, min at the start of the sweep and max at
     * the end.
     */
    private record GaugeRange(float min, float max) {}
    /**
     * slotIndex is the channel's position among the panel's visible channels and keys its
     * NeedlePhysics, so it must match the index passed to tickGaugeNeedle for the same channel.
     */
    private record ChannelView(StatsDisplayPanelBE.DataChannel channel, int slotIndex) {}
    /**
     * Card grid size; rows is always enough to hold every card at cols per row.
     */
    private record CardLayout(int cols, int rows) {}

    // ==================================================================
    // ==================== FULL ANALOG GAUGE RENDER ====================
    // ==================================================================

    public static void renderAnalogGauges(NativeImage image,
            StatsDisplayPanelBE be,
            StatsDisplayPanelBE.DataChannel channel,
            int x, int y, int pw, int ph,
            DisplayTheme theme,
            StatsDisplaySettings settings) {
        // Hidden channels are dropped and only channels from the focused channel's source are
        // kept, with the focused one moved to the front.
        List<ChannelView> channels = collectOrderedChannels(be, channel, settings);
        // If filtering leaves nothing but a channel was given, for example because it is hidden,
        // it is still shown alone and uses slot 0 for its physics.
        if (channels.isEmpty() && channel != null)
            channels.add(new ChannelView(channel, 0));
        // With no channels at all a placeholder message is drawn instead of cards, so the card
        // layout never sees a count of zero.
        if (channels.isEmpty()) {
            BitmapFont.drawCentered(image, "INSTRUMENTS", x, y + ph / 2 - BitmapFont.textHeight(2), pw, theme.text, 2);
            BitmapFont.drawCentered(image, "Waiting for channel data", x, y + ph / 2 + 4, pw, theme.dim, 1);
            return;
        }

        renderAdaptiveInstrumentCards(image, channels, be.getBlockPos(), x, y, pw, ph, theme, settings);
    }

    private static void renderAdaptiveInstrumentCards(NativeImage image,
            List<ChannelView> channels,
            BlockPos panelPos,
            int x, int y, int pw, int ph,
            DisplayTheme theme,
            StatsDisplaySettings settings) {
        // count is at least 1 here; layoutCards and the row arithmetic below rely on that.
        int count = channels.size();
        // Padding scales with the panel, one pixel per 42 of the shorter side with at least 6; for
        // a 420x252 panel pad is max(6, 6) = 6.
        int pad = Math.max(6, Math.min(pw, ph) / 42);
        // Header height is ph/11 kept within 16..26 pixels; for ph = 252 that is 22.
        int headerH = Math.max(16, Math.min(26, ph / 11));
        // The header stripe takes its color from the highest smoothed needle position, so it shows
        // the most loaded input.
        float maxNorm = maxSmoothedNormalized(channels, panelPos, settings);
        int stripe = blendedStatusColor(maxNorm);
        // Background is painted first so the border, stripe and text drawn after it stay visible.
        TextureGraphRenderer.fillRect(image, x, y, pw, ph, InstrumentRenderPrimitives.darken(theme.graphBg, 0.92f));
        TextureGraphRenderer.drawBorder(image, x, y, pw, ph, 1, theme.border);
        // The stripe is a fifth of the header tall, at least 2 pixels, and sits inside the 1-pixel
        // border.
        TextureGraphRenderer.fillRect(image, x + 2, y + 2, Math.max(0, pw - 4), Math.max(2, headerH / 5), stripe);
        BitmapFont.drawString(image, "INSTRUMENTS", x + pad, y + Math.max(5, headerH / 2 - 3), theme.text, 1);
        BitmapFont.drawRight(image, count + (count == 1 ? " INPUT" : " INPUTS"), x + pw - pad,
                y + Math.max(5, headerH / 2 - 3), theme.dim, 1);
        // The content area lies below the header and inside pad on each side; width and height are
        // kept at least 1 so the division in the layout never hits zero.
        int contentX = x + pad;
        int contentY = y + headerH + pad / 2;
        int contentW = Math.max(1, pw - pad * 2);
        int contentH = Math.max(1, ph - headerH - pad);
        CardLayout layout = layoutCards(count, contentW, contentH);
        // The gap between cards is a sixtieth of the shorter content side, at least 5 pixels.
        int gap = Math.max(5, Math.min(contentW, contentH) / 60);
        // Cards share the width left after the gaps; the 18x24 minimum can make cards overflow the
        // panel when there are many inputs in a small area.
        int cardW = Math.max(18, (contentW - gap * (layout.cols - 1)) / layout.cols);
        int cardH = Math.max(24, (contentH - gap * (layout.rows - 1)) / layout.rows);
        for (int i = 0; i < count; i++) {
            int row = i / layout.cols;
            int col = i % layout.cols;
            // Only the last row can be short; for 5 cards in 3 columns and 2 rows, row 1 holds 5 -
            // 3 = 2 cards.
            int cardsInRow = (row == layout.rows - 1) ? count - row * layout.cols : layout.cols;
            // A short last row is centered by shifting it half a card pitch per missing card; with
            // one card missing the shift is (cardW + gap) / 2.
            int rowOffset = cardsInRow < layout.cols ? (layout.cols - cardsInRow) * (cardW + gap) / 2 : 0;
            int cx = contentX + rowOffset + col * (cardW + gap);
            int cy = contentY + row * (cardH + gap);
            renderInstrumentCard(image, channels.get(i), panelPos, cx, cy, cardW, cardH, theme, settings);
        }
    }

    /**
     * Tries 1 to 4 columns and keeps the highest score, which rewards a large shorter cell side, a
     * wide cell and a 4:3 cell shape and penalizes extra rows. For 3 cards in 300x200, one column
     * scores 328, two columns score 517 and three score 326, so two columns by two rows win. The
     * loop never runs for count 0.
     */
    private static CardLayout layoutCards(int count, int w, int h) {
        int bestCols = 1, bestRows = count;
        int bestScore = Integer.MIN_VALUE;
        for (int cols = 1; cols <= Math.min(count, 4); cols++) {
            int rows = (count + cols - 1) / cols;
            int cellW = Math.max(1, w / cols);
            int cellH = Math.max(1, h / rows);
            // Penalty is the distance of the cell width from 4/3 of its height, using integer
            // division.
            int aspectPenalty = Math.abs(cellW - cellH * 4 / 3);
            int score = Math.min(cellW, cellH) * 4 + cellW - aspectPenalty - rows * 8;
            // The strict comparison keeps the fewer-column layout on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestCols = cols;
                bestRows = rows;
            }
        }
        // Five cards in a panel at least as wide as it is tall are always placed 3 over 2,
        // whatever the score picked.
        if (count == 5 && w >= h) {
            bestCols = 3; bestRows = 2;
        }
        return new CardLayout(bestCols, bestRows);
    }

    private static void renderInstrumentCard(NativeImage image,
            ChannelView view,
            BlockPos panelPos,
            int x, int y, int w, int h,
            DisplayTheme theme,
            StatsDisplaySettings settings) {
        // Cards too small to hold a title and a dial are left blank.
        if (w <= 8 || h <= 14) return;
        StatsDisplayPanelBE.DataChannel ch = view.channel;
        float norm = getSmoothedNormalized(panelPos, view.slotIndex, ch, settings);
        // A triggered alert forces the fixed alert color; otherwise the color follows the smoothed
        // needle position.
        int status = ch != null && ch.isAlertTriggered() ? 0xFFD9594C : blendedStatusColor(norm);
        // Inner padding is an eighteenth of the shorter card side, at least 4 pixels.
        int pad = Math.max(4, Math.min(w, h) / 18);
        // Title band is h/7 within 14..24 pixels and the readout box is h/5 within 20..34 pixels;
        // the dial gets what is left between them.
        int titleH = Math.max(14, Math.min(24, h / 7));
        int readoutH = Math.max(20, Math.min(34, h / 5));
        TextureGraphRenderer.fillRect(image, x, y, w, h, InstrumentRenderPrimitives.darken(theme.graphBg, 0.86f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, InstrumentRenderPrimitives.darken(theme.border, 0.92f));
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, Math.max(0, w - 2), 3, status);
        String label = ch == null ? "Channel" : ch.getLabel();
        // Titles use scale 2 only on cards at least 176 wide, and drop to scale 1 if the label is
        // too wide at 2.
        int titleScale = fitScale(label, Math.max(12, w - pad * 2), w >= 176 ? 2 : 1);
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(label, Math.max(8, w - pad * 2), titleScale),
                x + pad, y + 6, theme.text, titleScale);
        int dialTop = y + titleH;
        int dialBottom = y + h - readoutH - pad;
        // The dial area is at least 20 tall even when the title and readout leave less, so on
        // short cards the dial can overlap the readout.
        int dialH = Math.max(20, dialBottom - dialTop);
        int cx = x + w / 2;
        // The center is pushed down by a fourteenth of the dial height because the arc is open at
        // the bottom and the top needs the room.
        int cy = dialTop + dialH / 2 + Math.max(0, dialH / 14);
        // Radius fits both half the inner width and half the dial height, less 2, and is at least
        // 12.
        int r = Math.max(12, Math.min(((w - pad * 2) / 2), dialH / 2) - 2);
        renderModernDial(image, cx, cy, r, norm, status, theme, settings);
        GaugeRange range = resolveGaugeRange(ch, settings);
        // Range labels appear only on dials with radius 24 or more and sit at the lower-left and
        // lower-right of the card, no lower than just above the readout box.
        if (r >= 24) {
            int labelY = Math.min(y + h - readoutH - pad - BitmapFont.textHeight(1) - 1, cy + r / 2 + 2);
            BitmapFont.drawString(image, formatCompact(range.min, range.max - range.min), x + pad, labelY,
                    theme.dim, 1);
            BitmapFont.drawRight(image, formatCompact(range.max, range.max - range.min), x + w - pad, labelY,
                    theme.dim, 1);
        }
        // The readout box sits at the bottom of the card with a gap of at least 3 pixels and is
        // outlined in the status color.
        int readoutY = y + h - readoutH - Math.max(3, pad / 2);
        TextureGraphRenderer.fillRect(image, x + pad, readoutY, Math.max(1, w - pad * 2), readoutH,
                InstrumentRenderPrimitives.darken(theme.graphBg, 0.76f));
        TextureGraphRenderer.drawBorder(image, x + pad, readoutY, Math.max(1, w - pad * 2), readoutH, 1, status);
        // A null channel shows "--"; otherwise the latest value is formatted by the channel's
        // metric type.
        String value = ch == null ? "--" : ch.getStore().getMetricType().formatValue(ch.getStore().getLatestValue());
        // Scale 2 is tried only when the card is at least 124 wide and the readout at least 28
        // tall.
        int valueScale = fitScale(value, Math.max(8, w - pad * 3), w >= 124 && readoutH >= 28 ? 2 : 1);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, Math.max(8, w - pad * 3), valueScale),
                x + pad + 2, readoutY + readoutH / 2 - BitmapFont.textHeight(valueScale) / 2,
                Math.max(0, w - pad * 2 - 4), status, valueScale);
    }

    /**
     * Draws a card dial: an open arc from 215 degrees down to -35 degrees, optional zones, an
     * inner arc showing the value, end caps, ticks and a needle.
     */
    private static void renderModernDial(NativeImage image, int cx, int cy, int r, float norm,
            int status, DisplayTheme theme, StatsDisplaySettings settings) {
        // Angles decrease as the value rises and y is flipped below, so the arc and needle run
        // clockwise on screen from the lower left.
        float n = clamp01(norm);
        double start = Math.toRadians(215.0);
        double sweep = Math.toRadians(250.0);
        double end = start - sweep;
        // Stroke width is a fourteenth of the radius, at least 2.
        int stroke = Math.max(2, r / 14);
        int track = InstrumentRenderPrimitives.darken(theme.graphBg, 0.52f);
        int border = InstrumentRenderPrimitives.darken(theme.border, 0.55f);
        // A darker copy offset by one pixel down and right and one pixel thicker is drawn first as
        // a drop shadow for the track.
        drawArcStroke(image, cx + 1, cy + 1, r + 1, start, end, stroke + 1, track);
        drawArcStroke(image, cx, cy, r, start, end, stroke, border);
        if (settings.isAnalogShowZones()) {
            float y = clamp01(settings.getAnalogZoneYellow());
            // The red boundary is kept at or after the yellow boundary so the middle zone never
            // runs backwards; with yellow 0.6 and red 0.4 both end up at 0.6 and the middle zone
            // has no length.
            float red = Math.max(y, clamp01(settings.getAnalogZoneRed()));
            drawArcStroke(image, cx, cy, r, start, start - sweep * y, stroke,
                    InstrumentRenderPrimitives.darken(0xFF2FB36D, 0.82f));
            drawArcStroke(image, cx, cy, r, start - sweep * y, start - sweep * red, stroke,
                    InstrumentRenderPrimitives.darken(0xFFE3A43B, 0.82f));
            drawArcStroke(image, cx, cy, r, start - sweep * red, end, stroke,
                    InstrumentRenderPrimitives.darken(0xFFD9594C, 0.84f));
        }
        // The value arc runs inside the track, stroke plus 4 pixels in from it, so it does not
        // cover the zone colors.
        int activeRadius = Math.max(1, r - stroke - 4);
        double activeEnd = start - sweep * n;
        drawArcStroke(image, cx, cy, activeRadius, start, activeEnd, Math.max(2, stroke - 1),
                InstrumentRenderPrimitives.brighten(status, 1.08f));
        // Caps round off the value arc's tip and mark the two ends of the track in the first and
        // last zone colors.
        drawArcCap(image, cx, cy, activeRadius, activeEnd, Math.max(2, stroke), status);
        drawArcCap(image, cx, cy, r, start, Math.max(2, stroke),
                InstrumentRenderPrimitives.darken(0xFF2FB36D, 0.92f));
        drawArcCap(image, cx, cy, r, end, Math.max(2, stroke),
                InstrumentRenderPrimitives.darken(0xFFD9594C, 0.92f));
        // Nine ticks at eighths of the sweep are drawn only on dials with radius 22 or more; even
        // ticks are longer and use the text color, odd ones use the dim color.
        if (r >= 22) {
            for (int i = 0; i <= 8; i++) {
                double a = start - sweep * (i / 8.0);
                int inner = r - stroke - (i % 2 == 0 ? 7 : 4);
                int x1 = cx + (int) Math.round(Math.cos(a) * inner);
                int y1 = cy - (int) Math.round(Math.sin(a) * inner);
                int x2 = cx + (int) Math.round(Math.cos(a) * (r + 1));
                int y2 = cy - (int) Math.round(Math.sin(a) * (r + 1));
                TextureGraphRenderer.drawLine(image, x1, y1, x2, y2, i % 2 == 0 ? theme.text : theme.dim);
            }
        }
        // The needle uses the same angle as the end of the value arc, so both show the same
        // position.
        drawModernNeedle(image, cx, cy, r, stroke, start - sweep * n, status, theme);
    }

    private static void drawModernNeedle(NativeImage image, int cx, int cy, int r, int stroke,
            double a, int color, DisplayTheme theme) {
        // The needle stops 10 pixels inside the stroke and its tail extends a sixth of the radius
        // behind the center.
        int len = Math.max(4, r - stroke - 10);
        int tail = Math.max(3, r / 6);
        int tipX = cx + (int) Math.round(Math.cos(a) * len);
        int tipY = cy - (int) Math.round(Math.sin(a) * len);
        // The tail point uses negated offsets, placing it opposite the tip.
        int tailX = cx - (int) Math.round(Math.cos(a) * tail);
        int tailY = cy + (int) Math.round(Math.sin(a) * tail);
        // The shadow line is offset one pixel down and right and drawn first so the colored needle
        // lies over it.
        int shadow = InstrumentRenderPrimitives.darken(theme.graphBg, 0.42f);
        TextureGraphRenderer.drawLineAA(image, cx + 1, cy + 1, tipX + 1, tipY + 1, shadow);
        TextureGraphRenderer.drawLineAA(image, tailX, tailY, cx, cy,
                InstrumentRenderPrimitives.darken(color, 0.72f));
        TextureGraphRenderer.drawLineAA(image, cx, cy, tipX, tipY,
                InstrumentRenderPrimitives.brighten(color, 1.18f));
        // A hard line is drawn over the antialiased one so the needle's core keeps full color.
        TextureGraphRenderer.drawLine(image, cx, cy, tipX, tipY, color);
        // The hub is drawn as three shrinking discs, shadow then border tone then status color, so
        // each smaller disc shows on top.
        TextureGraphRenderer.fillCircle(image, cx, cy, Math.max(2, r / 10), shadow);
        TextureGraphRenderer.fillCircle(image, cx, cy, Math.max(2, r / 14),
                InstrumentRenderPrimitives.darken(theme.border, 0.68f));
        TextureGraphRenderer.fillCircle(image, cx, cy, Math.max(1, r / 22), color);
    }

    private static void drawArcCap(NativeImage image, int cx, int cy, int r, double a,
            int radius, int color) {
        // Places a filled circle on the arc at angle a; the y term is subtracted because image
        // rows grow downward.
        int x = cx + (int) Math.round(Math.cos(a) * r);
        int y = cy - (int) Math.round(Math.sin(a) * r);
        TextureGraphRenderer.fillCircle(image, x, y, radius, color);
    }

    private static void drawArcStroke(NativeImage image, int cx, int cy, int r,
            double start, double end, int width, int color) {
        // The number of stamps is about half the arc length in pixels, at least 8; a 250-degree
        // arc (about 4.36 radians) at radius 60 gives 130 stamps.
        int steps = Math.max(8, (int) (Math.abs(start - end) * r / 2));
        for (int i = 0; i <= steps; i++) {
            // Each stamp is a filled circle of radius width, so the stroke is roughly twice width
            // thick and neighbouring stamps overlap into a continuous band.
            double a = start + (end - start) * (i / (double) steps);
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy - (int) Math.round(Math.sin(a) * r);
            TextureGraphRenderer.fillCircle(image, x, y, width, color);
        }
    }

    private static float getSmoothedNormalized(BlockPos panelPos, int slotIndex,
            StatsDisplayPanelBE.DataChannel ch, StatsDisplaySettings settings) {
        // Reads the animated physics angle rather than the latest value, so the result lags the
        // data until tickGaugeNeedle has moved the needle. A null position or channel reads as 0.
        if (panelPos == null || ch == null) return 0f;
        // getOrCreate means reading a slot that was never ticked still creates its physics entry.
        NeedlePhysics physics = NeedlePhysicsRegistry.getOrCreate(panelPos, slotIndex);
        return clamp01(physics.getCurrentAngle() / SWEEP_RAD);
    }

    private static float maxSmoothedNormalized(List<ChannelView> channels, BlockPos panelPos,
            StatsDisplaySettings settings) {
        // Starting at 0 keeps the result in 0..1 since every input is already clamped.
        float max = 0f;
        for (ChannelView view : channels) {
            max = Math.max(max, getSmoothedNormalized(panelPos, view.slotIndex, view.channel, settings));
        }
        return max;
    }

    /**
     * Maps 0..0.68 from the first color to the second and 0.68..1 from the second to the third; n
     * = 0.34 gives a half mix of the first two, n = 0.84 a half mix of the last two.
     */
    private static int blendedStatusColor(float norm) {
        float n = clamp01(norm);
        if (n < 0.68f) {
            return lerpColor(0xFF2FB36D, 0xFFE3A43B, n / 0.68f);
        }
        return lerpColor(0xFFE3A43B, 0xFFD9594C, (n - 0.68f) / 0.32f);
    }

    /**
     * Interpolates each 8-bit channel separately and rounds; the unsigned shift for alpha stops
     * the sign bit of an opaque color from spreading into the result.
     */
    private static int lerpColor(int c1, int c2, float t) {
        float a = clamp01(t);
        int aa = Math.round(((c1 >>> 24) & 0xFF) + (((c2 >>> 24) & 0xFF) - ((c1 >>> 24) & 0xFF)) * a);
        int rr = Math.round(((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * a);
        int gg = Math.round(((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * a);
        int bb = Math.round((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * a);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Steps the scale down from desired until the text fits; scale 1 is returned even when the
     * text is still too wide, which is why callers also truncate.
     */
    private static int fitScale(String text, int maxWidth, int desired) {
        int scale = Math.max(1, desired);
        while (scale > 1 && BitmapFont.measureString(text, scale) > maxWidth)
            scale--;
        return scale;
    }

    private static float clamp01(float value) {
        // NaN and infinities map to 0 rather than passing through Math.max and Math.min.
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Picks the range printed under a card dial: explicit settings when min is below max, else the
     * channel's observed min and max padded by a tenth of their span, else 0..100.
     */
    private static GaugeRange resolveGaugeRange(StatsDisplayPanelBE.DataChannel ch,
            StatsDisplaySettings settings) {
        // Equal or inverted settings mean automatic range.
        if (settings.getAnalogGaugeMin() < settings.getAnalogGaugeMax()) {
            return new GaugeRange(settings.getAnalogGaugeMin(), settings.getAnalogGaugeMax());
        }
        if (ch != null && ch.getStore().getSampleCount() > 0) {
            float min = ch.getStore().getMin();
            float max = ch.getStore().getMax();
            float range = max - min;
            // A flat history is given a span so the padding still works; min = max = 50 gives a
            // span of max(1, 5 + 1) = 6 and a range of 0..50.6.
            if (range < 0.001f) range = Math.max(1.0f, Math.abs(min) * 0.1f + 1.0f);
            // Non-negative data always starts the range at 0; data with negatives pads below, so
            // min -10 and max 30 give -14..34.
            float paddedMin = (ch.getStore().getMin() >= 0) ? 0 : min - range * 0.1f;
            float paddedMax = max + range * 0.1f;
            return new GaugeRange(paddedMin, paddedMax);
        }
        return new GaugeRange(0f, 100f);
    }

    // ==================================================================
    // ==================== SINGLE GAUGE RENDERING =====================
    // ==================================================================

    public static void renderGaugeWidget(NativeImage image, int cx, int cy, int radius,
            StatsDisplayPanelBE.DataChannel ch, int slotIndex, BlockPos panelPos,
            DisplayTheme theme, StatsDisplaySettings settings,
            boolean showZones, boolean showGlass, boolean showRivets, boolean showLabel) {
        // Public entry for one themed gauge; the color set is built per call from the theme and
        // the rest is delegated.
        GaugeColorSet set = getColorsForTheme(theme);
        renderSingleGauge(image, cx, cy, radius, ch, slotIndex, panelPos, set, settings,
                showZones, showGlass, showRivets, showLabel);
    }

    public static void tickGaugeNeedle(BlockPos panelPos, int slotIndex,
            StatsDisplayPanelBE.DataChannel ch, StatsDisplaySettings settings, int tickCount) {
        // Does nothing without a panel position or channel, leaving any existing physics as it
        // was.
        if (panelPos == null || ch == null) return;
        NeedlePhysics physics = NeedlePhysicsRegistry.getOrCreate(panelPos, slotIndex);
        // The target is the latest value as a 0..1 fraction of the gauge range, scaled to radians.
        float normalized = computeNormalized(ch, settings);
        physics.setTarget(normalized * SWEEP_RAD);
        // At least one step runs even when tickCount is 0 or negative, so each call always moves
        // the needle.
        for (int i = 0; i < Math.max(1, tickCount); i++) {
            physics.tick();
        }
    }

    /** Compute grid layout cell positions for N gauges in a panel of given width/height. */
    public static GaugeLayout layoutGauges(int gaugeCount, int panelWidth, int panelHeight) {
        // Returns an empty layout for no gauges, so callers can loop over centers without a
        // special case.
        if (gaugeCount <= 0) {
            return new GaugeLayout(0, 0, 0, new int[0][]);
        }
        if (gaugeCount == 1) {
            // One gauge is centered with radius half the shorter side less 4, which is zero or
            // negative for panels under 8 pixels on a side.
            int radius = Math.min(panelWidth, panelHeight) / 2 - 4;
            int[][] centers = { { panelWidth / 2, panelHeight / 2 } };
            return new GaugeLayout(1, 1, radius, centers);
        }

        // Try grid layouts: find best cols x rows by testing radius
        int bestCols = 1, bestRows = gaugeCount, bestRadius = 0;

        // Tries every column count and keeps the one giving the largest radius; for 4 gauges in
        // 400x200, one column gives 21 and two columns give 46, and three or four also give 46 but
        // do not replace it because the comparison is strict.
        for (int cols = 1; cols <= gaugeCount; cols++) {
            int rows = (gaugeCount + cols - 1) / cols;
            int cellW = panelWidth / cols;
            int cellH = panelHeight / rows;
            int radius = Math.min(cellW, cellH) / 2 - 4;
            // If no layout yields a positive radius, the defaults of one column, gaugeCount rows
            // and radius 0 are returned.
            if (radius > bestRadius) {
                bestRadius = radius;
                bestCols = cols;
                bestRows = rows;
            }
        }

        int cellW = panelWidth / bestCols;
        int cellH = panelHeight / bestRows;
        int[][] centers = new int[gaugeCount][2];
        // Gauges fill row by row and each center is the middle of its cell; the 4-in-400x200
        // layout gives centers (100,50), (300,50), (100,150) and (300,150) relative to the panel.
        for (int i = 0; i < gaugeCount; i++) {
            int col = i % bestCols;
            int row = i / bestCols;
            centers[i][0] = col * cellW + cellW / 2;
            centers[i][1] = row * cellH + cellH / 2;
        }

        return new GaugeLayout(bestCols, bestRows, bestRadius, centers);
    }

    // ==================================================================
    // ==================== COLOR SCHEMES ================================
    // ==================================================================

    public static GaugeColorSet getColorsForTheme(DisplayTheme theme) {
        // Switch expression over DisplayTheme with no default, so it must list every theme
        // constant to compile, and a null theme throws; the nineteen arguments follow the
        // GaugeColorSet constructor order.
        return switch (theme) {
            case STEAMPUNK -> new GaugeColorSet(
                    0xFFE8D28C, 0xFFB8860B, 0xFF6B4E1A, 0xFF8B7355,
                    0xFFF5ECD0,
                    0xFF1A1206, 0xFF4A3A20, 0xFF1A1206, 0xFF6B4E1A, 0xFFCC2200,
                    0xFF661100, 0xFF444444, 0xFF333333, 0xFF888888,
                    0x4400CC44, 0x44CCCC00, 0x44CC2200, 0x40FFFFFF, 0x18FFFFFF
            );
            case DARK -> new GaugeColorSet(
                    0xFFD4AF37, 0xFFAA8820, 0xFF665510, 0xFF887733,
                    0xFF1A1A2E,
                    0xFFAABBCC, 0xFF667788, 0xFFAABBCC, 0xFF667788, 0xFF00FF88,
                    0xFF008844, 0xFF444444, 0xFF333333, 0xFF888888,
                    0x4400CC44, 0x44CCCC00, 0x44CC2200, 0x40FFFFFF, 0x10FFFFFF
            );
            case LIGHT -> new GaugeColorSet(
                    0xFF7788BB, 0xFF5566AA, 0xFF334477, 0xFF6677AA,
                    0xFFF0F0EA,
                    0xFF222233, 0xFF888899, 0xFF222233, 0xFF888899, 0xFFCC2200,
                    0xFF661100, 0xFF444444, 0xFF555555, 0xFFAAAAAA,
                    0x4400CC44, 0x44CCCC00, 0x44CC2200, 0x30FFFFFF, 0x10FFFFFF
            );
            case CRT -> new GaugeColorSet(
                    0xFF00AA00, 0xFF007700, 0xFF004400, 0xFF005500,
                    0xFF050A05,
                    0xFF33FF33, 0xFF227722, 0xFF33FF33, 0xFF227722, 0xFF00FF00,
                    0xFF009900, 0xFF333333, 0xFF222222, 0xFF00FF00,
                    0x4400FF00, 0x44AAFF00, 0x44FF3300, 0x2000FF00, 0x1000FF00
            );
            case BLUEPRINT -> new GaugeColorSet(
                    0xFF5599DD, 0xFF4488CC, 0xFF336699, 0xFF5588BB,
                    0xFF152238,
                    0xFFDDEEFF, 0xFF6688AA, 0xFFDDEEFF, 0xFF6688AA, 0xFF55BBFF,
                    0xFF3388CC, 0xFF445566, 0xFF334455, 0xFF88BBDD,
                    0x4455BBFF, 0x44CCCC00, 0x44FF6644, 0x30FFFFFF, 0x10FFFFFF
            );
            case CREATE -> new GaugeColorSet(
                    0xFFC89B3C, 0xFFB8860B, 0xFF8B6914, 0xFF9A7A28,
                    0xFF15120E,
                    0xFFE8D5A3, 0xFF7A6B52, 0xFFE8D5A3, 0xFF7A6B52, 0xFFC89B3C,
                    0xFF8B6914, 0xFF3A3530, 0xFF2C2C30, 0xFFB87333,
                    0x44C89B3C, 0x44B87333, 0x44E85030, 0x30C89B3C, 0x10C89B3C
            );
        };
    }

    // ==================================================================
    // ==================== SINGLE GAUGE DRAWING ========================
    // ==================================================================

    private static void renderSingleGauge(NativeImage image, int cx, int cy, int radius,
            StatsDisplayPanelBE.DataChannel ch, int slotIndex, BlockPos panelPos,
            GaugeColorSet colors, StatsDisplaySettings settings,
            boolean showZones, boolean showGlass, boolean showRivets, boolean showLabel) {

        // Gauges under radius 2 are not drawn; the feature flags below then enable ticks from 30,
        // labels from 50 and glass from 20.
        if (radius < 2) return;

        boolean canLabel = radius >= MIN_LABEL_RADIUS;
        boolean canTicks = radius >= MIN_GAUGE_RADIUS;
        boolean compact = radius < TINY_GAUGE_RADIUS;

        float displayMin, displayMax;
        // Same range rule as resolveGaugeRange, except a flat history gets a span of max(1, |min|
        // * 0.1); min = max = 50 gives a span of 5 and a display range of 0..50.5.
        if (settings.getAnalogGaugeMin() < settings.getAnalogGaugeMax()) {
            displayMin = settings.getAnalogGaugeMin();
            displayMax = settings.getAnalogGaugeMax();
        } else if (ch != null && ch.getStore().getSampleCount() > 0) {
            float min = ch.getStore().getMin();
            float max = ch.getStore().getMax();
            float range = max - min;
            if (range < 0.001f) range = Math.max(1.0f, Math.abs(min) * 0.1f);
            displayMin = (min >= 0) ? 0 : min - range * 0.1f;
            displayMax = max + range * 0.1f;
        } else {
            displayMin = 0;
            displayMax = 100;
        }

        // Layers are drawn back to front, bezel then face then zones, ticks and labels, so later
        // ones cover earlier ones; the glass and pivot come after the needle so they sit over it.
        renderBezel(image, cx, cy, radius, colors, showRivets && canTicks);
        renderDialFace(image, cx, cy, radius, colors);

        if (showZones && canTicks) {
            renderWarningZones(image, cx, cy, radius, colors,
                    settings.getAnalogZoneYellow(), settings.getAnalogZoneRed());
        }

        if (canTicks) renderTickMarks(image, cx, cy, radius, colors, displayMin, displayMax);
        if (canLabel) {
            renderNumberLabels(image, cx, cy, radius, colors, displayMin, displayMax);
            if (ch != null) {
                renderUnitLabel(image, cx, cy, radius, colors, ch);
            }
        }

        // The needle reads the shared physics for this panel and slot; without a prior
        // tickGaugeNeedle the registry entry is created here.
        NeedlePhysics physics = NeedlePhysicsRegistry.getOrCreate(panelPos, slotIndex);
        double needleAngle = BASE_ANGLE_RAD - physics.getCurrentAngle();
        renderNeedle(image, cx, cy, radius, needleAngle, colors);

        if (showGlass && !compact) {
            renderGlassReflection(image, cx, cy, radius, colors);
        }
        renderPivot(image, cx, cy, radius, colors);

        if (showLabel && canLabel && ch != null) {
            // Labels double in size from radius 80.
            int labelScale = radius >= 80 ? 2 : 1;
            String label = ch.getLabel();
            int labelW = radius * 2;
            int labelH = BitmapFont.textHeight(labelScale);
            int labelY = cy + radius + 2;
            // The channel label sits just below the bezel and is skipped when it would run past
            // the bottom of the image.
            if (labelY + labelH < image.getHeight()) {
                BitmapFont.drawCentered(image, label, cx - radius, labelY,
                        labelW, colors.numberLabel(), labelScale);
            }
        }
    }

    // ==================================================================
    // ==================== BEZEL ========================================
    // ==================================================================

    private static void renderBezel(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors, boolean showRivets) {
        // Outer highlight ring
        TextureGraphRenderer.fillCircle(image, cx, cy, radius, colors.bezelHighlight());

        // Main bezel body
        int bezelOuter = (int)(radius * 0.95);
        // The bezel is three nested discs, radius then 0.95 then 0.9 of it, each covering the
        // middle of the last so only rings remain.
        TextureGraphRenderer.fillCircle(image, cx, cy, bezelOuter, colors.bezelMid());

        // Inner shadow ring
        int bezelInner = (int)(radius * 0.9);
        // The face drawn later reaches 0.87 of the radius, leaving a thin band of this shadow tone
        // visible around it.
        TextureGraphRenderer.fillCircle(image, cx, cy, bezelInner, colors.bezelShadow());

        // Shadow on the upper-right half of the outer ring, highlight on the lower-left half of the inner ring
        drawArcFillBlended(image, cx, cy, bezelOuter, radius,
                Math.toRadians(-45), Math.toRadians(135), colors.bezelShadow());
        // The highlight band spans 0.88 to 0.9 of the radius, inside the shadow ring and just
        // outside the face.
        drawArcFillBlended(image, cx, cy, (int)(radius * 0.88), bezelInner,
                Math.toRadians(135), Math.toRadians(315), colors.bezelHighlight());

        // Rivets at cardinal + intercardinal points
        if (showRivets && radius >= 40) {
            // Eight rivets sit at 45-degree steps on 0.93 of the radius, in the bezel body band,
            // each radius/30 in size with a minimum of 1.
            int rivetSize = Math.max(1, radius / 30);
            for (int i = 0; i < 8; i++) {
                double ra = i * Math.PI / 4.0;
                int rx = cx + (int)(radius * 0.93 * Math.cos(ra));
                int ry = cy - (int)(radius * 0.93 * Math.sin(ra));
                TextureGraphRenderer.fillCircle(image, rx, ry, rivetSize, colors.bezelRivet());
            }
        }
    }

    // ==================================================================
    // ==================== DIAL FACE ====================================
    // ==================================================================

    private static void renderDialFace(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors) {
        // The face covers the dial up to 0.87 of the radius; zones, ticks and glass are all drawn
        // inside this circle.
        int faceRadius = (int)(radius * 0.87);
        TextureGraphRenderer.fillCircle(image, cx, cy, faceRadius, colors.dialFace());
    }

    // ==================================================================
    // ==================== WARNING ZONES ================================
    // ==================================================================

    private static void renderWarningZones(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors, float yellowLevel, float redLevel) {
        // Zones fill a ring from 0.72 to 0.86 of the radius, the same outer edge as the ticks.
        int zoneInner = (int)(radius * 0.72);
        int zoneOuter = (int)(radius * 0.86);

        double startAngle = BASE_ANGLE_RAD;
        double endAngle = BASE_ANGLE_RAD - SWEEP_RAD;

        // Green zone: start -> green boundary
        double greenEnd = BASE_ANGLE_RAD - yellowLevel * SWEEP_RAD;
        // The yellow and red levels are fractions of the sweep, so a yellow level of 0.5 ends the
        // first zone halfway round the scale.
        drawArcFillBlended(image, cx, cy, zoneInner, zoneOuter,
                startAngle, greenEnd, colors.zoneGreen());

        // Yellow zone: green end -> yellow boundary
        double yellowEnd = BASE_ANGLE_RAD - redLevel * SWEEP_RAD;
        drawArcFillBlended(image, cx, cy, zoneInner, zoneOuter,
                greenEnd, yellowEnd, colors.zoneYellow());

        // Red zone: yellow end -> end angle
        drawArcFillBlended(image, cx, cy, zoneInner, zoneOuter,
                yellowEnd, endAngle, colors.zoneRed());
    }

    // ==================================================================
    // ==================== TICK MARKS ===================================
    // ==================================================================

    private static void renderTickMarks(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors, float min, float max) {
        // Major ticks
        for (int i = 0; i < NUM_MAJOR_TICKS; i++) {
            // frac runs 0, 0.1, ..., 1 across the eleven major ticks, reaching the exact end of
            // the sweep on the last one.
            float frac = i / (float)(NUM_MAJOR_TICKS - 1);
            double angle = BASE_ANGLE_RAD - frac * SWEEP_RAD;
            int x1 = cx + (int)(0.7 * radius * Math.cos(angle));
            int y1 = cy - (int)(0.7 * radius * Math.sin(angle));
            int x2 = cx + (int)(0.86 * radius * Math.cos(angle));
            int y2 = cy - (int)(0.86 * radius * Math.sin(angle));
            TextureGraphRenderer.drawLine(image, x1, y1, x2, y2, colors.tickMajor());

            // Second line offset perpendicular to the tick to thicken it
            if (radius >= 50) {
                // Truncating to int makes these offsets either 0 or 1 pixel in size.
                int dx = (int)(-Math.sin(angle));
                int dy = (int)(-Math.cos(angle));
                TextureGraphRenderer.drawLine(image, x1 + dx, y1 + dy, x2 + dx, y2 + dy,
                        colors.tickMajor());
            }
        }

        // Minor ticks between each pair of major ticks (only if radius large enough)
        if (radius >= MIN_GAUGE_RADIUS) {
            // Each gap between major ticks is split into five steps, giving 50 steps over the
            // whole scale.
            int stepsPerMajor = NUM_MINOR_PER_MAJ + 1;
            int totalSteps = (NUM_MAJOR_TICKS - 1) * stepsPerMajor;

            for (int i = 0; i < NUM_MAJOR_TICKS - 1; i++) {
                for (int j = 1; j <= NUM_MINOR_PER_MAJ; j++) {
                    // j runs 1..4, so step 0 of each gap, which lies on a major tick, is never
                    // drawn twice; for i = 2 and j = 3 frac is 13/50.
                    float frac = (i * stepsPerMajor + j) / (float)totalSteps;
                    double angle = BASE_ANGLE_RAD - frac * SWEEP_RAD;
                    // Minor ticks start at 0.76 of the radius, shorter than the majors which start
                    // at 0.7.
                    int x1 = cx + (int)(0.76 * radius * Math.cos(angle));
                    int y1 = cy - (int)(0.76 * radius * Math.sin(angle));
                    int x2 = cx + (int)(0.86 * radius * Math.cos(angle));
                    int y2 = cy - (int)(0.86 * radius * Math.sin(angle));
                    TextureGraphRenderer.drawLine(image, x1, y1, x2, y2, colors.tickMinor());
                }
            }
        }
    }

    // ==================================================================
    // ==================== NUMBER LABELS =================================
    // ==================================================================

    private static void renderNumberLabels(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors, float min, float max) {
        int scale = radius >= 80 ? 2 : 1;

        for (int i = 0; i < NUM_MAJOR_TICKS; i++) {
            // Skip some labels at smaller radius to avoid overlap
            if (radius < 50 && i % 2 != 0 && i != NUM_MAJOR_TICKS - 1) continue;

            float frac = i / (float)(NUM_MAJOR_TICKS - 1);
            // Labels are evenly spaced values across the range; for 0..86 position 5 reads 43.
            float value = min + frac * (max - min);
            // The full span is passed so a range of 100 or more prints whole numbers everywhere.
            String text = formatCompact(value, max - min);

            double angle = BASE_ANGLE_RAD - frac * SWEEP_RAD;
            // Labels sit at 0.58 of the radius, inside the tick ring, and are centered on that
            // point using the measured text size.
            int lx = cx + (int)(0.58 * radius * Math.cos(angle));
            int ly = cy - (int)(0.58 * radius * Math.sin(angle));

            int tw = BitmapFont.measureString(text, scale);
            int th = BitmapFont.textHeight(scale);

            BitmapFont.drawString(image, text, lx - tw / 2, ly - th / 2,
                    colors.numberLabel(), scale);
        }
    }

    // ==================================================================
    // ==================== UNIT LABEL ===================================
    // ==================================================================

    private static void renderUnitLabel(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors, StatsDisplayPanelBE.DataChannel ch) {
        String unit = ch.getStore().getMetricType().getUnit();
        // Metrics with an empty unit get no unit text.
        if (unit.isEmpty()) return;

        int scale = radius >= 80 ? 2 : 1;
        // The unit sits 0.3 of the radius below the center, under the pivot, centered across the
        // gauge width.
        int centerY = cy + (int)(radius * 0.3);
        int boxW = radius * 2;
        BitmapFont.drawCentered(image, unit, cx - radius, centerY,
                boxW, colors.unitLabel(), scale);
    }

    // ==================================================================
    // ==================== NEEDLE ========================================
    // ==================================================================

    private static void renderNeedle(NativeImage image, int cx, int cy, int radius,
            double angle, GaugeColorSet colors) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        // The needle reaches 0.86 of the radius, the outer tick edge, and its base half-width is
        // radius/40, at least 1.
        float needleLen = radius * 0.86f;
        float needleWidthAtBase = Math.max(1, radius / 40f);
        float counterWeightLen = radius * 0.12f;
        int counterWeightSize = Math.max(2, radius / 20);

        // Tip position uses the flipped y convention, subtracting the sine term.
        int tipX = cx + (int)(needleLen * cos);
        int tipY = cy - (int)(needleLen * sin);

        // Base left
        int leftX = cx + (int)(needleWidthAtBase * (-sin));
        // The base corners are offset along the direction perpendicular to the needle, on either
        // side of the center, forming a narrow triangle with the tip.
        int leftY = cy - (int)(needleWidthAtBase * cos);

        // Base right
        int rightX = cx + (int)(needleWidthAtBase * sin);
        int rightY = cy - (int)(needleWidthAtBase * (-cos));

        // Needle body as triangle
        TextureGraphRenderer.fillTriangle(image, tipX, tipY,
                leftX, leftY, rightX, rightY, colors.needleBody());

        // Needle border lines
        TextureGraphRenderer.drawLine(image, tipX, tipY, leftX, leftY, colors.needleBorder());
        TextureGraphRenderer.drawLine(image, tipX, tipY, rightX, rightY, colors.needleBorder());
        // The outline is drawn after the fill so its edges stay visible.
        TextureGraphRenderer.drawLine(image, leftX, leftY, rightX, rightY, colors.needleBorder());

        // Counter-weight (opposite side, circular)
        double cwAngle = angle + Math.PI;
        // The counterweight disc sits 0.12 of the radius behind the center, at the angle plus pi.
        int cwX = cx + (int)(counterWeightLen * Math.cos(cwAngle));
        int cwY = cy - (int)(counterWeightLen * Math.sin(cwAngle));
        TextureGraphRenderer.fillCircle(image, cwX, cwY, counterWeightSize, colors.needleCounterWeight());
    }

    // ==================================================================
    // ==================== GLASS REFLECTION / 3D EFFECTS ===============
    // ==================================================================

    private static void renderGlassReflection(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors) {
        // Subtle glass tint over the whole dial face
        drawCircleBlended(image, cx, cy, (int)(radius * 0.87), colors.glassEdgeTint());

        // Reflection arc (upper-left curve)
        drawArcFillBlended(image, cx, cy, (int)(radius * 0.2), (int)(radius * 0.75),
                Math.toRadians(120), Math.toRadians(210), colors.glassReflection());
    }

    // ==================================================================
    // ==================== PIVOT DOT =====================================
    // ==================================================================

    private static void renderPivot(NativeImage image, int cx, int cy, int radius,
            GaugeColorSet colors) {
        // The pivot cap is 0.07 of the radius, at least 2, and is drawn after the needle to hide
        // where the needle meets the center.
        int pivotSize = Math.max(2, (int)(radius * 0.07));
        TextureGraphRenderer.fillCircle(image, cx, cy, pivotSize, colors.pivotCenter());
        // Small highlight
        TextureGraphRenderer.fillCircle(image, cx - 1, cy - 1, Math.max(1, pivotSize / 3),
                colors.pivotHighlight());
    }

    // ==================================================================
    // ==================== CHANNEL ORDERING ============================
    // ==================================================================

    private static List<ChannelView> collectOrderedChannels(StatsDisplayPanelBE be,
            StatsDisplayPanelBE.DataChannel focused, StatsDisplaySettings settings) {
        // Slots count every non-hidden channel, including ones from other sources that are not
        // shown, so a channel's slot stays the same whichever channel is focused.
        List<ChannelView> views = new ArrayList<>();
        // With no focused channel sourceId stays null and every non-hidden channel is kept.
        String sourceId = focused != null ? extractSourceId(focused.getId()) : null;
        int slot = 0;
        for (StatsDisplayPanelBE.DataChannel ch : be.getActiveChannels()) {
            if (settings.isChannelHidden(ch.getId())) continue;
            if (sourceId == null || sourceId.equals(extractSourceId(ch.getId()))) {
                views.add(new ChannelView(ch, slot));
            }
            slot++;
        }
        // Nothing to reorder when there is no focus or at most one view.
        if (focused == null || views.size() <= 1) return views;

        // Move the focused channel to the front, keep the rest in order
        ChannelView first = null;
        for (ChannelView view : views) {
            // Matches by id rather than reference, so a focused channel from a different list
            // still matches.
            if (view.channel.getId().equals(focused.getId())) {
                first = view;
                break;
            }
        }
        // If the focused channel was hidden it is not among the views and the order is left
        // unchanged.
        if (first == null) return views;
        List<ChannelView> ordered = new ArrayList<>();
        ordered.add(first);
        for (ChannelView view : views) {
            if (view != first) ordered.add(view);
        }
        return ordered;
    }

    private static String extractSourceId(String channelId) {
        // Ids without the prefix all share one source group, so legacy channels are shown
        // together.
        if (!channelId.startsWith("src_")) return "legacy";
        String rest = channelId.substring(4);
        int autoIdx = rest.indexOf("_auto_");
        // A source id is the text after the prefix up to "_auto_" or, failing that, "_line";
        // "src_abc_auto_3" and "src_abc_line2" both give "abc". A marker at the very start of the
        // remainder is not split on, since the index must be above 0.
        if (autoIdx > 0) return rest.substring(0, autoIdx);
        int lineIdx = rest.indexOf("_line");
        if (lineIdx > 0) return rest.substring(0, lineIdx);
        // With neither marker the whole remainder after the prefix is the source id.
        return rest;
    }

    // ==================================================================
    // ==================== COLOR-BLENDED DRAWING ========================
    // ==================================================================

    private static void drawCircleBlended(NativeImage image, int cx, int cy, int radius, int color) {
        // Blends color into every pixel inside the circle, with the bounding box clamped to the
        // image so pixels off the image are skipped.
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int r2 = radius * radius;
        for (int py = Math.max(0, cy - radius); py <= Math.min(imgH - 1, cy + radius); py++) {
            for (int px = Math.max(0, cx - radius); px <= Math.min(imgW - 1, cx + radius); px++) {
                int dx = px - cx;
                int dy = py - cy;
                if (dx * dx + dy * dy <= r2) {
                    TextureGraphRenderer.setPixelBlended(image, px, py, color);
                }
            }
        }
    }

    static void drawArcFillBlended(NativeImage image, int cx, int cy, int innerRadius,
            int outerRadius, double startAngle, double endAngle, int color) {
        // Fills the part of a ring between two angles by testing each pixel of the outer bounding
        // box, clamped to the image, against the radii and the angle.
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        for (int py = Math.max(0, cy - outerRadius); py <= Math.min(imgH - 1, cy + outerRadius); py++) {
            for (int px = Math.max(0, cx - outerRadius); px <= Math.min(imgW - 1, cx + outerRadius); px++) {
                int dx = px - cx;
                // dy is flipped so angles grow counterclockwise on screen, matching the cos and
                // minus-sin placement used elsewhere.
                int dy = cy - py; // flip y for math convention
                double dist2 = (double)dx * dx + (double)dy * dy;
                // Squared distances are compared to avoid a square root; both radii are inclusive.
                if (dist2 < (long)innerRadius * innerRadius || dist2 > (long)outerRadius * outerRadius) continue;

                double angle = Math.atan2(dy, dx);
                // atan2 returns -pi..pi, so negative results are shifted to put the pixel angle in
                // 0..2pi.
                if (angle < 0) angle += 2 * Math.PI;

                double a1 = Math.min(startAngle, endAngle);
                double a2 = Math.max(startAngle, endAngle);
                while (a1 < 0) a1 += 2 * Math.PI;
                while (a2 < 0) a2 += 2 * Math.PI;
                // Both bounds are brought into 0..2pi so they can be compared with the pixel
                // angle; the while loops before this lift negative bounds first.
                a1 = a1 % (2 * Math.PI);
                a2 = a2 % (2 * Math.PI);

                boolean inArc;
                if (a1 <= a2) {
                    inArc = angle >= a1 && angle <= a2;
                } else {
                    inArc = angle >= a1 || angle <= a2;
                }

                if (inArc) {
                    TextureGraphRenderer.setPixelBlended(image, px, py, color);
                }
            }
        }
    }

    // ==================================================================
    // ==================== UTILITY ======================================
    // ==================================================================

    private static String formatCompact(float value, float range) {
        // Chooses a short form by magnitude: 2500000 gives "2.5M", 1500 gives "1.5k", 42 with a
        // span of 100 or more gives "42", 42 with a smaller span gives "42.0", and 0.5 gives
        // "0.50". String.format uses the default locale, so the decimal separator can vary.
        float abs = Math.abs(value);
        if (abs >= 1_000_000) {
            return String.format("%.1fM", value / 1_000_000f);
        }
        if (abs >= 1000) {
            return String.format("%.1fk", value / 1000f);
        }
        if (abs >= 100 || range >= 100) {
            return String.format("%.0f", value);
        }
        if (abs >= 10) {
            return String.format("%.1f", value);
        }
        if (abs >= 1) {
            return String.format("%.1f", value);
        }
        return String.format("%.2f", value);
    }

    private static float computeNormalized(StatsDisplayPanelBE.DataChannel ch, StatsDisplaySettings settings) {
        // Only the latest value is used; history min and max are read only when the settings give
        // no range.
        float value = ch.getStore().getLatestValue();
        // A NaN or infinite value sends the needle to the middle of the scale.
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0.5f;
        float min = settings.getAnalogGaugeMin();
        float max = settings.getAnalogGaugeMax();
        // Automatic range as in renderSingleGauge: store min 20 and max 80 give a span of 60 and a
        // range of 0..86, so a value of 43 normalizes to 0.5.
        if (min >= max) {
            float dmin = ch.getStore().getMin();
            float dmax = ch.getStore().getMax();
            float range = dmax - dmin;
            if (range < 0.001f) range = Math.max(1.0f, Math.abs(dmin) * 0.1f);
            min = (ch.getStore().getMin() >= 0) ? 0 : dmin - range * 0.1f;
            max = dmax + range * 0.1f;
        }
        float range = max - min;
        // A range too small to divide by also yields the middle of the scale.
        if (range < 0.001f) return 0.5f;
        float norm = (value - min) / range;
        // Values outside the range pin the needle at an end instead of passing the sweep.
        return Math.max(0, Math.min(1, norm));
    }
}
