/*
 * Paints instrument-panel pieces (frames, metric cards, lamps, shutters, trackers, sparklines,
 * footers) into a NativeImage through TextureGraphRenderer, BitmapFont and BrassTrackerRenderer.
 * Every method is static and keeps no state of its own. Each drawing method takes a pixel
 * rectangle plus theme colours. The channel helpers turn a data channel's store into numbers, text
 * or colours that callers then feed to the drawing methods; drawTracker, for example, starts from
 * normalizeChannel. Within a method, later fills paint over earlier ones, so the order of the
 * steps decides what stays visible, and every tint goes through scaleRgb.
 */
package com.alsator.renderer.instrument;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.display.InstrumentEffectPreset;
import com.alsator.display.InstrumentStyleFamily;
import com.alsator.display.InstrumentStyleOptions;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.BitmapFont;
import com.alsator.renderer.BrassTrackerRenderer;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/// Shared low-level instrument rendering helpers.
@OnlyIn(Dist.CLIENT)
public final class InstrumentRenderPrimitives {
    /**
     * Opaque ARGB constants. ALERT_AMBER and DANGER_RED are the zone colours that accentForChannel
     * returns and that drawTracker pairs with the yellow and red thresholds.
     */
    public static final int SAFE_GREEN = 0xFF2FB36D;
    public static final int ALERT_AMBER = 0xFFE3A43B;
    public static final int DANGER_RED = 0xFFD9594C;
    public static final int COOL_BLUE = 0xFF5AA5D6;
    public static final int BRASS = 0xFFC78B2A;
    public static final int BRASS_DARK = 0xFF6E5527;
    public static final int IRON = 0xFF2E3338;

    /**
     * Only static members, so the class is never instantiated.
     */
    private InstrumentRenderPrimitives() {}

    /// Draws a compact instrument frame decorated according to the style family and options.
    public static void drawFamilyFrame(
            NativeImage image, int x, int y, int w, int h,
            DisplayTheme theme, InstrumentStyleFamily family,
            InstrumentEffectPreset preset, InstrumentStyleOptions options
    ) {
        // The background goes down first, then the 1-pixel border, then a 2-pixel highlight just
        // inside it; the family decorations below draw on top of all three. Math.max(0, ...) keeps
        // the widths from going negative when w is under 2.
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.95f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, Math.max(0, w - 2), 2, brighten(theme.border, 1.08f));

        // Explicit options win over the preset defaults: trim is on unless the preset is LOW, and
        // rivets are on for the RICH preset or the brass family.
        boolean showTrim = options.getOption("show_decor_trim", preset != InstrumentEffectPreset.LOW);
        boolean showRivets = options.getOption("show_rivets", preset == InstrumentEffectPreset.RICH || family == InstrumentStyleFamily.MECHANICAL_BRASS);

        switch (family) {
            case LOCOMOTIVE_CAB -> {
                // The brass header is at least 12 pixels tall, otherwise a tenth of the height;
                // for h=200 it is 20, so the dark rule under it lands at y+25.
                int brassH = Math.max(12, h / 10);
                TextureGraphRenderer.fillRect(image, x + 2, y + 2, Math.max(0, w - 4), brassH, darken(BRASS, 0.90f));
                TextureGraphRenderer.drawBorder(image, x + 2, y + 2, Math.max(0, w - 4), brassH, 1, brighten(BRASS, 1.10f));
                TextureGraphRenderer.fillRect(image, x + 4, y + brassH + 5, Math.max(0, w - 8), 2, BRASS_DARK);
                if (showTrim) {
                    // The bottom trim sits max(10, h/8) above the bottom edge, which is 25 pixels
                    // for h=200.
                    TextureGraphRenderer.fillRect(image, x + 4, y + h - Math.max(10, h / 8), Math.max(0, w - 8), 2, darken(BRASS, 0.84f));
                }
            }
            case MECHANICAL_BRASS -> {
                // This fill covers almost the whole interior, hiding the top highlight strip drawn
                // earlier.
                TextureGraphRenderer.fillRect(image, x + 2, y + 2, Math.max(0, w - 4), Math.max(0, h - 4), darken(BRASS_DARK, 0.80f));
                TextureGraphRenderer.drawBorder(image, x + 3, y + 3, Math.max(0, w - 6), Math.max(0, h - 6), 1, brighten(BRASS, 1.12f));
                if (showTrim) {
                    TextureGraphRenderer.fillRect(image, x + 6, y + h / 2, Math.max(0, w - 12), 2, darken(BRASS, 0.90f));
                }
            }
            case SCIENTIFIC_INSTRUMENT -> {
                int lineColor = darken(COOL_BLUE, 0.70f);
                // Grid steps are at least 14 pixels. For w=200 the step is 25, so lines fall at
                // x+10, x+35 and so on while they stay under x+w-10. The title band is drawn after
                // the grid so that it covers the grid's top.
                for (int gx = x + 10; gx < x + w - 10; gx += Math.max(14, w / 8)) {
                    TextureGraphRenderer.fillRect(image, gx, y + 4, 1, Math.max(0, h - 8), lineColor);
                }
                for (int gy = y + 10; gy < y + h - 10; gy += Math.max(14, h / 7)) {
                    TextureGraphRenderer.fillRect(image, x + 4, gy, Math.max(0, w - 8), 1, lineColor);
                }
                TextureGraphRenderer.fillRect(image, x + 2, y + 2, Math.max(0, w - 4), 8, darken(COOL_BLUE, 0.90f));
            }
            case CONTROL_PANEL_WALL -> {
                // The top and bottom bands are max(10, h/11) tall. The two dividers at one and two
                // thirds of the width fill the space between the bands, less 6 pixels at each end;
                // h=110 gives topH=10 and a divider height of 110-20-12=78.
                int topH = Math.max(10, h / 11);
                TextureGraphRenderer.fillRect(image, x + 2, y + 2, Math.max(0, w - 4), topH, darken(theme.accent, 0.85f));
                TextureGraphRenderer.fillRect(image, x + 2, y + h - topH - 2, Math.max(0, w - 4), topH, darken(IRON, 0.95f));
                TextureGraphRenderer.fillRect(image, x + w / 3, y + topH + 6, 1, Math.max(0, h - topH * 2 - 12), theme.grid);
                TextureGraphRenderer.fillRect(image, x + (w * 2) / 3, y + topH + 6, 1, Math.max(0, h - topH * 2 - 12), theme.grid);
            }
            default -> {
                // Other families keep the simpler shared frame above.
            }
        }

        if (showRivets) {
            // Rivet radius grows with the shorter side divided by 36, never below 1; a 144x72
            // frame gets 2. Centres sit 4 pixels in from each corner, since x+w-5 is 4 pixels
            // before the last column.
            int rr = Math.max(1, Math.min(w, h) / 36);
            drawRivet(image, x + 4, y + 4, rr);
            drawRivet(image, x + w - 5, y + 4, rr);
            drawRivet(image, x + 4, y + h - 5, rr);
            drawRivet(image, x + w - 5, y + h - 5, rr);
        }
    }

    /// Draws a metric card with dynamic accent and readable value text.
    public static void drawMetricCard(
            NativeImage image, int x, int y, int w, int h,
            String title, String value, DisplayTheme theme,
            int accent, boolean emphasized
    ) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        // A 2-row accent strip is drawn over the top border so the card's colour shows its state.
        TextureGraphRenderer.fillRect(image, x, y, w, 2, accent);

        // The title budget assumes about 6 pixels per glyph at scale 1, so w=60 allows 10
        // characters.
        BitmapFont.drawString(image, truncate(title, Math.max(4, w / 6)), x + 4, y + 3, emphasized ? theme.text : theme.dim, 1);

        // Values switch to double scale only on cards at least 92x28. The character budget divides
        // by the glyph width times the scale: w=120 at scale 2 allows 10 characters.
        int scale = w >= 92 && h >= 28 ? 2 : 1;
        int maxChars = Math.max(4, w / (6 * scale));
        BitmapFont.drawCentered(image, truncate(value, maxChars), x + 2,
                y + h / 2 - BitmapFont.textHeight(scale) / 2 + 3, Math.max(0, w - 4), accent, scale);
    }

    /// Draws a metric card with a stronger background and an accent-colored border.
    public static void drawValuePlate(
            NativeImage image, int x, int y, int w, int h,
            String title, String value, DisplayTheme theme,
            int accent, boolean emphasized
    ) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.86f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, accent);
        BitmapFont.drawString(image, truncate(title, Math.max(5, w / 6)), x + 4, y + 4, emphasized ? theme.text : theme.dim, 1);
        // Plates need 120x36 before doubling the value text, and they centre it one pixel lower
        // than drawMetricCard does.
        int scale = w >= 120 && h >= 36 ? 2 : 1;
        BitmapFont.drawCentered(image, truncate(value, Math.max(4, w / (6 * scale))), x + 2,
                y + h / 2 - BitmapFont.textHeight(scale) / 2 + 4, Math.max(0, w - 4), accent, scale);
    }

    /// Draws a small badge/chip with a centered label.
    public static void drawBadge(
            NativeImage image, int x, int y, int w, int h,
            String label, int accent
    ) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(accent, 0.70f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, accent);
        // The label is always white and centred vertically using the scale-1 text height.
        BitmapFont.drawCentered(image, truncate(label, Math.max(4, w / 6)), x + 1,
                y + (h - BitmapFont.textHeight(1)) / 2, Math.max(0, w - 2), 0xFFFFFFFF, 1);
    }

    /// Draws multiple indicator lamps in a responsive row.
    public static void drawLampRow(
            NativeImage image, int x, int y, int width,
            String[] labels, boolean[] active, int[] colors,
            DisplayTheme theme, long animTime
    ) {
        // Only the labels array is checked for emptiness. lampCount takes the shortest of the
        // three arrays, so when the lengths differ, the extra entries are ignored.
        if (labels.length == 0) {
            return;
        }
        int lampCount = Math.min(labels.length, Math.min(active.length, colors.length));
        // Each lamp gets at least 20 pixels. For width 120 and 3 lamps, spacing is 40 and startX
        // is x + max(8, 0) + 20 = x+28. When the lamps need more room than width, the left margin
        // stays 8 and the row runs past the right edge.
        int spacing = Math.max(20, width / Math.max(1, lampCount));
        int startX = x + Math.max(8, (width - spacing * lampCount) / 2) + spacing / 2;
        for (int i = 0; i < lampCount; i++) {
            int cx = startX + i * spacing;
            BrassTrackerRenderer.drawLampTexture(image, cx, y + 6, 5, active[i], colors[i], animTime);
            // Labels are cut to 6 characters and centred in a 24-pixel box under each lamp.
            BitmapFont.drawCentered(image, truncate(labels[i], 6), cx - 12, y + 15, 24, theme.dim, 1);
        }
    }

    /// Draws a labelled shutter bar that is mostly open when active and mostly closed otherwise.
    public static void drawShutterIndicator(
            NativeImage image, int x, int y, int w, int h,
            String label, String value, boolean active,
            DisplayTheme theme, int accent
    ) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(IRON, 0.92f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, truncate(label, Math.max(4, w / 6)), x + 4, y + 3, theme.dim, 1);

        int gridX = x + 4;
        int gridY = y + 12;
        int gridW = Math.max(8, w - 8);
        int gridH = Math.max(8, h - 16);
        TextureGraphRenderer.fillRect(image, gridX, gridY, gridW, gridH, darken(theme.graphBg, 0.84f));
        TextureGraphRenderer.drawBorder(image, gridX, gridY, gridW, gridH, 1, darken(theme.border, 0.92f));

        // The open part is 72% of the inner width when active and 30% otherwise, never under 8
        // pixels. With gridW=100 the inner width is 98, giving 71 or 29; the closed part takes
        // what remains, at least 1 pixel.
        int openW = Math.max(8, Math.round((gridW - 2) * (active ? 0.72f : 0.30f)));
        TextureGraphRenderer.fillRect(image, gridX + 1, gridY + 1, openW, gridH - 2, darken(accent, 0.76f));
        TextureGraphRenderer.fillRect(image, gridX + 1 + openW, gridY + 1, Math.max(1, gridW - 2 - openW), gridH - 2, darken(IRON, 0.78f));
        BitmapFont.drawCentered(image, truncate(value, Math.max(4, gridW / 6)), gridX + 2,
                gridY + (gridH - BitmapFont.textHeight(1)) / 2, Math.max(0, gridW - 4),
                active ? 0xFFFFFFFF : theme.dim, 1);
    }

    /// Draws a horizontal tracker using the brass tracker texture.
    public static void drawTracker(
            NativeImage image, int x, int y, int w, int h,
            StatsDisplayPanelBE.DataChannel channel,
            int tiles, StatsDisplayPanelBE be,
            StatsDisplaySettings settings, int ambientBlend,
            long animTime
    ) {
        // normalizeChannel maps the latest sample into 0..1, and the zone starts are clamped to
        // the same range. The zone starts and ambientBlend each appear twice in the call, once
        // beside the value and once paired with their colours. A null channel passes no alert.
        float value = normalizeChannel(channel, settings);
        float yellowStart = clamp01(settings.getAnalogZoneYellow());
        float redStart = clamp01(settings.getAnalogZoneRed());
        BrassTrackerRenderer.drawHorizontalTexture(
                image, x, y, w, h, be.getBlockPos(), tiles,
                value, yellowStart, redStart, ambientBlend,
                yellowStart, ALERT_AMBER, redStart, DANGER_RED,
                ambientBlend, channel != null && channel.isAlertTriggered(), animTime
        );
    }

    /// Draws a sparkline for the current channel.
    public static void drawSparkline(
            NativeImage image, int x, int y, int w, int h,
            TimeSeriesStore store, DisplayTheme theme,
            int strokeColor, String subtitle
    ) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.88f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);

        BitmapFont.drawString(image, truncate(subtitle, Math.max(4, w / 6)), x + 3, y + 2, theme.dim, 1);
        int plotX = x + 3;
        int plotY = y + 12;
        int plotW = Math.max(6, w - 6);
        int plotH = Math.max(6, h - 15);

        // The time scale is half the plot width, held between 30 and 300: plotW=200 asks for 100,
        // plotW=40 asks for 30.
        float[] samples = store.getDataForTimeScale(Math.max(30, Math.min(300, plotW / 2)));
        // With fewer than two samples no line can be drawn, so only the frame and subtitle appear.
        if (samples.length < 2) {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float sample : samples) {
            min = Math.min(min, sample);
            max = Math.max(max, sample);
        }
        // A flat series is given a band around its value so the line sits mid-plot. If every
        // sample is 50, pad = max(1, 5+1) = 6, so min becomes 47 and max 53.
        if (max - min < 0.001f) {
            float pad = Math.max(1f, Math.abs(max) * 0.1f + 1f);
            min -= pad * 0.5f;
            max = min + pad;
        }

        int centerY = plotY + plotH / 2;
        TextureGraphRenderer.drawLine(image, plotX, centerY, plotX + plotW, centerY, darken(theme.grid, 0.95f));

        int lastX = plotX;
        int lastY = mapToY(samples[0], min, max, plotY, plotH);
        for (int i = 1; i < samples.length; i++) {
            // Multiplying before dividing spreads the points evenly in integer pixels. The first
            // point is at plotX and the last at plotX+plotW-1.
            int sampleX = plotX + i * (plotW - 1) / (samples.length - 1);
            int sampleY = mapToY(samples[i], min, max, plotY, plotH);
            TextureGraphRenderer.drawLine(image, lastX, lastY, sampleX, sampleY, strokeColor);
            lastX = sampleX;
            lastY = sampleY;
        }

        // A filled dot marks the most recent sample, where the line ends.
        TextureGraphRenderer.fillCircle(image, lastX, lastY, 2, strokeColor);
    }

    /// Draws a centered message with a smaller hint line below it.
    public static void drawCenteredMessage(
            NativeImage image, int x, int y, int w, int h,
            String text, String hint, DisplayTheme theme
    ) {
        // The main text doubles only when the area is at least 220 wide. It ends 4 pixels above
        // the centre line and the hint starts 4 pixels below it.
        int scale = w >= 220 ? 2 : 1;
        BitmapFont.drawCentered(image, text, x, y + h / 2 - BitmapFont.textHeight(scale) - 4, w, theme.text, scale);
        BitmapFont.drawCentered(image, hint, x, y + h / 2 + 4, w, theme.dim, 1);
    }

    /// Draws a very small footer strip with page dots.
    public static void drawFooterDots(
            NativeImage image, int page, int pageCount,
            int x, int y, int w, int h, DisplayTheme theme
    ) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        // The dots are inset 4 pixels on each side and 1 pixel top and bottom, inside the border.
        TextureGraphRenderer.renderPageDots(image, page, pageCount, x + 4, y + 1, Math.max(0, w - 8), Math.max(0, h - 2), theme);
    }

    /**
     * Returns the fallback for a null channel or an empty store; otherwise it passes the latest
     * value through as is, NaN included.
     */
    public static float latestValue(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        if (channel == null || channel.getStore().getSampleCount() == 0) {
            return fallback;
        }
        return channel.getStore().getLatestValue();
    }

    /**
     * Shows "--" when there is no data; otherwise the store's metric type chooses the format.
     */
    public static String formatChannelValue(StatsDisplayPanelBE.DataChannel channel) {
        if (channel == null || channel.getStore().getSampleCount() == 0) {
            return "--";
        }
        return channel.getStore().getMetricType().formatValue(channel.getStore().getLatestValue());
    }

    /**
     * The order of checks matters: an empty store gives 0, a non-finite latest value gives the
     * midpoint 0.5, and only then is the gauge range worked out.
     */
    public static float normalizeChannel(StatsDisplayPanelBE.DataChannel channel, StatsDisplaySettings settings) {
        if (channel == null || channel.getStore().getSampleCount() == 0) {
            return 0f;
        }
        float latest = channel.getStore().getLatestValue();
        if (Float.isNaN(latest) || Float.isInfinite(latest)) {
            return 0.5f;
        }
        float gaugeMin = settings.getAnalogGaugeMin();
        float gaugeMax = settings.getAnalogGaugeMax();
        // When the configured min is not below the max, the range comes from the store with 10%
        // headroom, and it starts at zero for non-negative data. With store min 20, max 80 and
        // latest 50: range 60, gauge 0..86, result about 0.58.
        if (gaugeMin >= gaugeMax) {
            float min = channel.getStore().getMin();
            float max = channel.getStore().getMax();
            float range = max - min;
            // A flat store still gets a usable range. With min = max = 5, range is max(1, 0.5) =
            // 1, the gauge runs 0..5.1, and a latest value of 5 maps to about 0.98.
            if (range < 0.001f) {
                range = Math.max(1f, Math.abs(min) * 0.1f);
            }
            gaugeMin = channel.getStore().getMin() >= 0f ? 0f : min - range * 0.1f;
            gaugeMax = max + range * 0.1f;
        }
        float range = gaugeMax - gaugeMin;
        // A near-zero span would make the division meaningless, so it returns the midpoint
        // instead.
        if (range < 0.001f) {
            return 0.5f;
        }
        return clamp01((latest - gaugeMin) / range);
    }

    /**
     * Priority runs from an alert, to the red zone, to the yellow zone, to the theme accent. Red
     * is checked before yellow, so thresholds that overlap resolve to red. An empty channel
     * normalizes to 0, which still meets a zone start of 0.
     */
    public static int accentForChannel(StatsDisplayPanelBE.DataChannel channel, DisplayTheme theme, StatsDisplaySettings settings) {
        if (channel == null) {
            return theme.accent;
        }
        if (channel.isAlertTriggered()) {
            return DANGER_RED;
        }
        float value = normalizeChannel(channel, settings);
        if (value >= clamp01(settings.getAnalogZoneRed())) {
            return DANGER_RED;
        }
        if (value >= clamp01(settings.getAnalogZoneYellow())) {
            return ALERT_AMBER;
        }
        return theme.accent;
    }

    /**
     * Brass and scientific families use fixed colours; the control-panel family and all others
     * follow the theme accent.
     */
    public static int familyAccent(InstrumentStyleFamily family, DisplayTheme theme) {
        return switch (family) {
            case LOCOMOTIVE_CAB -> brighten(BRASS, 1.04f);
            case MECHANICAL_BRASS -> BRASS;
            case SCIENTIFIC_INSTRUMENT -> COOL_BLUE;
            case CONTROL_PANEL_WALL -> brighten(theme.accent, 1.08f);
            default -> theme.accent;
        };
    }

    /**
     * Null becomes an empty string. Longer text keeps maxChars-2 characters plus "..", so
     * "Temperature" with a budget of 6 becomes "Temp..". With a budget of 2 or less, one character
     * is kept, giving 3 characters.
     */
    public static String truncate(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxChars) {
            return value;
        }
        return value.substring(0, Math.max(1, maxChars - 2)) + "..";
    }

    /**
     * The thresholds test the absolute value so negatives format the same way: -1500 gives
     * "-1.5k", 12.345 gives "12.3", 0.5 gives "0.50". String.format uses the default locale, so
     * the decimal separator follows it.
     */
    public static String formatCompact(float value) {
        float abs = Math.abs(value);
        if (abs >= 1_000_000f) {
            return String.format("%.1fM", value / 1_000_000f);
        }
        if (abs >= 1_000f) {
            return String.format("%.1fk", value / 1_000f);
        }
        if (abs >= 100f) {
            return String.format("%.0f", value);
        }
        if (abs >= 10f) {
            return String.format("%.1f", value);
        }
        return String.format("%.2f", value);
    }

    /**
     * brighten and darken both just multiply by the factor, so only the factor sets the direction:
     * below 1 darkens, above 1 brightens.
     */
    public static int brighten(int color, float factor) {
        return scaleRgb(color, factor);
    }

    public static int darken(int color, float factor) {
        return scaleRgb(color, factor);
    }

    /**
     * An iron disc one pixel larger sits under the brass disc and shows as a rim.
     */
    private static void drawRivet(NativeImage image, int cx, int cy, int radius) {
        TextureGraphRenderer.fillCircle(image, cx, cy, radius + 1, IRON);
        TextureGraphRenderer.fillCircle(image, cx, cy, radius, BRASS);
    }

    /**
     * Non-finite input maps to 0 so NaN never reaches pixel maths.
     */
    private static float clamp01(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    private static int mapToY(float value, float min, float max, int plotY, int plotH) {
        // The 0.001 floor on the divisor prevents division by zero. Image rows grow downward, so
        // the value is flipped: with plotH=40, normalized 0 maps to plotY+39 and 1 maps to
        // plotY+1.
        float normalized = clamp01((value - min) / Math.max(0.001f, max - min));
        return plotY + plotH - 1 - Math.round(normalized * Math.max(1, plotH - 2));
    }

    /// Scales the RGB channels by the factor; a zero alpha is treated as fully opaque.
    private static int scaleRgb(int color, float factor) {
        // The unsigned shift yields alpha as 0..255 with no sign extension.
        int a = color >>> 24;
        if (a == 0) {
            a = 0xFF;
        }
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Each channel is rounded and clamped to 0..255. For example, 0xFF804020 scaled by 1.5
        // gives 0xFFC06030, and a channel of 0xC8 scaled by 1.5 would be 300, which is capped at
        // 255.
        r = Math.max(0, Math.min(255, Math.round(r * factor)));
        g = Math.max(0, Math.min(255, Math.round(g * factor)));
        b = Math.max(0, Math.min(255, Math.round(b * factor)));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

}
