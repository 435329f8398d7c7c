/*
 * Draws specialised sections of a stats display panel in two parallel forms: one writes pixels
 * into a NativeImage texture, the other draws through GuiGraphics with a Font. Stress history is
 * first reduced from a TimeSeriesStore to a snapshot record. It is then drawn as a framed section
 * with a line graph scaled to both the samples and the capacity. The Aeroline director views
 * resolve a readout from a SourceSelection, then stack title, mode badge, status strip, central
 * window and footer from top to bottom. The GUI variants keep animation state per controller in a
 * static map, capturing the deck each frame before sampling it with the partial tick.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.GradeScale;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only, so it may be referenced only from code that runs on the client side.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /**
     * Keyed by an immutable copy of the controller position, so a mutable BlockPos changed by a
     * caller cannot corrupt the key. Entries are created lazily by computeIfAbsent in both GUI
     * director paths.
     */
    private static final Map<BlockPos, AerolineAnimationState> AEROLINE_ANIMATION = new HashMap<>();

    /**
     * Built by summarizeStressHistory: peak is the max sample, average the mean, range is peak
     * minus min, delta is last minus first, and sampleCount equals data.length. A null or empty
     * series yields all zeros.
     */
    private record StressHistorySnapshot(float[] data, float peak, float average, float range, float delta,
        int windowSeconds, int sampleCount) {
    }

    /**
     * Bundles every device readout the flight deck can show with the source counts and text lines.
     * It is shared by the full, compact and texture director views, so one resolve step feeds
     * every layout.
     */
    private record AeroFlightDeckReadout(PortableEngineReadout engine, VelocityReadout velocity, GimbalReadout gimbal,
        AltitudeReadout altitude, DockingReadout docking, SteeringReadout steering, LaserReadout laser,
        OpticalReadout optical, NavigationReadout navigation, HotAirBurnerReadout liftEmitter,
        ContraptionInfoReadout contraption, LinkedTypewriterReadout typewriter, HeadingReadout heading,
        StatsDisplaySettings.VehiclePreset effectivePreset, int boundSources, int liveSources, StateInfo state,
        String subTitle, String deckLine, String footerText) {
    }

    /**
     * Wraps the deck with the director's own labels. The state's label and color drive the mode
     * badge and, in the compact view, the title line.
     */
    private record AerolineDirectorReadout(AeroFlightDeckReadout deck, String modeLabel, String subtitle,
        String orderText, String footerText, String rangeText, StateInfo state) {
    }

    /**
     * One pose for drawing the window. The texture path builds it directly from the deck, while
     * the GUI paths get it from AerolineAnimationState.sample.
     */
    private record AerolineAnimatedFrame(float pitch, float bank, float trimNorm, float planNorm) {
    }

    /**
     * Mutable holder for the source a panel is showing. aeroSourcesByType is a LinkedHashMap, so
     * iterating it follows insertion order rather than hash order.
     */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<StatsDisplayPanelBE.DataChannel> channels;
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    private static void drawStressHistoryTexture(NativeImage panelImage, int x, int y, int width, int height,
            DisplayTheme theme, int accent, StressHistorySnapshot snapshot, float capacity) {
        // The returned value is the first row below the section title, so the graph starts under
        // the header.
        int graphTop = drawSectionTexture(panelImage, x, y, width, height, theme, "SU HISTORY");
        String durationLabel = formatDurationCompact(snapshot.windowSeconds());
        if (!durationLabel.isEmpty()) {
            BitmapFont.drawRight(panelImage, durationLabel, x + width - 4, y + 3, theme.dim, 1);
        }

        int graphX = x + 4;
        int graphY = graphTop + 2;
        int graphW = width - 8;
        // A floor of 8 rows keeps the graph drawable even when the section is shorter than its
        // header allows.
        int graphH = Math.max(8, y + height - graphY - 3);
        // With fewer than two samples there is no segment to draw. The graph code also reads
        // data[0] and divides by data.length - 1, so it must not be reached with zero or one
        // sample.
        if (snapshot.sampleCount() < 2) {
            BitmapFont.drawCentered(panelImage, "Warming up history", x, y + height / 2 - 6, width, theme.text, 1);
            BitmapFont.drawCentered(panelImage, "Need more SU samples", x, y + height / 2 + 6, width, theme.dim, 1);
            return;
        }

        drawStressHistoryGraphTexture(panelImage, graphX, graphY, graphW, graphH, snapshot.data(),
            capacity, accent, 0xFFFF8844, theme.grid);
    }

    private static void drawStressHistoryGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, int accent, StressHistorySnapshot snapshot, float capacity) {
        // Mirrors the texture version, but the GUI header returns 15 rows and the graph keeps at
        // least 12 rows.
        int graphTop = drawSectionGui(graphics, font, x, y, width, height, theme, "SU HISTORY");
        String durationLabel = formatDurationCompact(snapshot.windowSeconds());
        if (!durationLabel.isEmpty()) {
            graphics.drawString(font, durationLabel, x + width - 4 - font.width(durationLabel), y + 3, theme.dim);
        }

        int graphX = x + 4;
        int graphY = graphTop + 2;
        int graphW = width - 8;
        // Taller minimum than the texture path because GUI text rows are taller.
        int graphH = Math.max(12, y + height - graphY - 3);
        if (snapshot.sampleCount() < 2) {
            graphics.drawCenteredString(font, "Warming up history", x + width / 2, y + height / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Need more SU samples", x + width / 2, y + height / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        drawStressHistoryGraphGui(graphics, graphX, graphY, graphW, graphH, snapshot.data(),
            capacity, accent, 0xFFFF8844, theme.grid);
    }

    /**
     * Scales the samples into the box: the vertical range spans every sample and the capacity,
     * then each point maps through mapToY.
     */
    private static void drawStressHistoryGraphTexture(NativeImage image, int x, int y, int width, int height,
            float[] data, float capacity, int accent, int capacityColor, int gridColor) {
        float minValue = Float.MAX_VALUE;
        float maxValue = -Float.MAX_VALUE;
        for (float value : data) {
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }
        // Folding capacity into the range guarantees the capacity line lands inside the box. A
        // capacity of zero or less is ignored and no line is drawn for it.
        if (capacity > 0.0f) {
            minValue = Math.min(minValue, capacity);
            maxValue = Math.max(maxValue, capacity);
        }
        // A flat series would give a zero span. Example: all samples at 100 and no capacity gives
        // pad max(1, 10 + 1) = 11, so the range becomes 94.5 to 105.5 with the line centred.
        if (maxValue - minValue < 0.001f) {
            float pad = Math.max(1.0f, Math.abs(maxValue) * 0.1f + 1.0f);
            minValue -= pad * 0.5f;
            maxValue = minValue + pad;
        }

        // Three grid lines at the quarters. Example: height 41 puts them at y+10, y+20 and y+30.
        for (int i = 1; i < 4; i++) {
            int gy = y + (height - 1) * i / 4;
            TextureGraphRenderer.drawLine(image, x, gy, x + width, gy, darken(gridColor, 0.95f));
        }
        if (capacity > 0.0f) {
            int cy = mapToY(capacity, minValue, maxValue, y, height);
            TextureGraphRenderer.drawLine(image, x, cy, x + width, cy, darken(capacityColor, 0.9f));
        }

        int lastPixelX = x;
        int lastPixelY = mapToY(data[0], minValue, maxValue, y, height);
        for (int i = 1; i < data.length; i++) {
            // Spreads the samples evenly so the last one lands on the right edge. Example: 5
            // samples over width 101 give offsets 25, 50, 75 and 100.
            int px = x + i * (width - 1) / (data.length - 1);
            int py = mapToY(data[i], minValue, maxValue, y, height);
            TextureGraphRenderer.drawLine(image, lastPixelX, lastPixelY, px, py, accent);
            lastPixelX = px;
            lastPixelY = py;
        }
        // The filled dot marks the newest sample at the end of the line.
        TextureGraphRenderer.fillCircle(image, lastPixelX, lastPixelY, 2, accent);
    }

    /**
     * Same scaling as the texture graph. Horizontal lines are 1-row fills, and the newest sample
     * is marked with a 3x3 square instead of a circle.
     */
    private static void drawStressHistoryGraphGui(GuiGraphics graphics, int x, int y, int width, int height,
            float[] data, float capacity, int accent, int capacityColor, int gridColor) {
        float minValue = Float.MAX_VALUE;
        float maxValue = -Float.MAX_VALUE;
        for (float value : data) {
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }
        if (capacity > 0.0f) {
            minValue = Math.min(minValue, capacity);
            maxValue = Math.max(maxValue, capacity);
        }
        if (maxValue - minValue < 0.001f) {
            float pad = Math.max(1.0f, Math.abs(maxValue) * 0.1f + 1.0f);
            minValue -= pad * 0.5f;
            maxValue = minValue + pad;
        }

        for (int i = 1; i < 4; i++) {
            int gy = y + (height - 1) * i / 4;
            graphics.fill(x, gy, x + width, gy + 1, darken(gridColor, 0.95f));
        }
        if (capacity > 0.0f) {
            int cy = mapToY(capacity, minValue, maxValue, y, height);
            graphics.fill(x, cy, x + width, cy + 1, darken(capacityColor, 0.9f));
        }

        int lastX = x;
        int lastY = mapToY(data[0], minValue, maxValue, y, height);
        for (int i = 1; i < data.length; i++) {
            int px = x + i * (width - 1) / (data.length - 1);
            int py = mapToY(data[i], minValue, maxValue, y, height);
            drawLineGui(graphics, lastX, lastY, px, py, accent);
            lastX = px;
            lastY = py;
        }
        graphics.fill(lastX - 1, lastY - 1, lastX + 2, lastY + 2, accent);
    }

    /**
     * Paints the background, border and a one-row highlight under the top edge, then the title.
     * Returns y + 13 as the content start.
     */
    private static int drawSectionTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, String title) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, width - 2, 1, brighten(theme.border, 1.08f));
        BitmapFont.drawString(image, title, x + 4, y + 3, theme.dim, 1);
        return y + 13;
    }

    /**
     * The GUI header highlight is two rows tall (y+1 to y+3), and content starts at y + 15.
     */
    private static int drawSectionGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String title) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.90f));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 3, brighten(theme.border, 1.08f));
        graphics.drawString(font, title, x + 4, y + 3, theme.dim);
        return y + 15;
    }

    /**
     * Turns a stored series into the numbers and samples the history section draws. A null series
     * returns an empty snapshot so callers never need a null check.
     */
    private static StressHistorySnapshot summarizeStressHistory(TimeSeriesStore series, int fallbackWindowSeconds) {
        if (series == null) {
            return new StressHistorySnapshot(new float[0], 0.0f, 0.0f, 0.0f, 0.0f, 0, 0);
        }
        // The requested window is the fallback clamped to at least 40, halved, then held within 45
        // to 240. Examples: 600 gives 240, 60 gives 45 and 200 gives 100.
        float[] data = series.getDataForTimeScale(Math.max(45, Math.min(240, Math.max(40, fallbackWindowSeconds) / 2)));
        if (data.length == 0) {
            return new StressHistorySnapshot(data, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0);
        }
        float peak = data[0];
        float min = data[0];
        float total = 0.0f;
        for (float value : data) {
            min = Math.min(min, value);
            peak = Math.max(peak, value);
            total += value;
        }
        // Positive when the newest sample is above the oldest. A single sample gives 0.
        float delta = data.length >= 2 ? data[data.length - 1] - data[0] : 0.0f;
        // Intervals times ticks per sample, divided by 20 ticks per second. Example: 61 samples at
        // 20 ticks each give 60 s. The interval is floored at 1, and integer division drops
        // partial seconds.
        int seconds = Math.max(0, data.length - 1) * Math.max(1, series.getSampleIntervalTicks()) / 20;
        return new StressHistorySnapshot(data, peak, total / data.length, peak - min, delta, seconds, data.length);
    }

    private static String describeGrade(String grade) {
        return GradeScale.phraseFor(grade);
    }

    /**
     * Only magnitudes reach formatCompact, and the sign is added explicitly. Exactly zero prints
     * as "0" with no sign.
     */
    private static String formatSignedCompact(float value) {
        if (value > 0.0f) {
            return "+" + formatCompact(value);
        }
        if (value < 0.0f) {
            return "-" + formatCompact(-value);
        }
        return "0";
    }

    private static String formatBlocksPerSecond(float speed) {
        return formatCompact(speed) + " b/s";
    }

    private static String formatSignedBlocksPerSecond(float speed) {
        return formatSignedCompact(speed) + " b/s";
    }

    /**
     * The empty string for zero or negative input is what callers test to skip the label.
     * Examples: 3725 gives "1h 2m" (seconds dropped), 125 gives "2m 5s" and 42 gives "42s".
     */
    private static String formatDurationCompact(int seconds) {
        if (seconds <= 0) {
            return "";
        }
        if (seconds >= 3600) {
            return String.format("%dh %dm", seconds / 3600, (seconds % 3600) / 60);
        }
        if (seconds >= 60) {
            return String.format("%dm %ds", seconds / 60, seconds % 60);
        }
        return seconds + "s";
    }

    /**
     * Three bands: 80 and above uses the dimension's own bar color. From 50 up to 80 it blends
     * amber toward that color by (score - 50) / 30, so 65 is halfway. Below 50 it blends red
     * toward amber by score / 50.
     */
    private static int dimensionScoreColor(EfficiencyDimension dimension, float score) {
        if (score >= 80.0f) {
            return dimension.getBarColor();
        }
        if (score >= 50.0f) {
            return mixColor(0xFFFFAA00, dimension.getBarColor(), (score - 50.0f) / 30.0f);
        }
        return mixColor(0xFFFF4444, 0xFFFFAA00, score / 50.0f);
    }

    /**
     * White means there is not enough history to judge. A falling or flat delta shares the amber
     * tone, while a rise uses the same orange as the capacity line.
     */
    private static int deltaColor(float delta, int sampleCount) {
        if (sampleCount < 2) {
            return 0xFFFFFFFF;
        }
        if (Math.abs(delta) < 0.001f) {
            return 0xFFFFAA33;
        }
        return delta > 0.0f ? 0xFFFF8844 : 0xFFFFAA33;
    }

    /**
     * Draws a bar that grows left or right from a centre tick. The value is divided by scale and
     * clamped to [-1, 1], and the scale is floored at 0.001 so a zero scale cannot divide by zero.
     */
    private static void drawCenteredBarTexture(NativeImage image, int x, int y, int width, int height,
            float value, float scale, DisplayTheme theme, int color) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.88f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        int centerX = x + width / 2;
        TextureGraphRenderer.fillRect(image, centerX, y + 2, 1, Math.max(1, height - 4), theme.border);
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / Math.max(0.001f, scale)));
        // Example: width 60, value -5 and scale 10 give -0.5 of a 27-pixel half span. Math.round
        // makes that 14 pixels filled leftward from centerX - 14.
        int fillWidth = Math.round((width / 2 - 3) * Math.abs(normalized));
        if (fillWidth <= 0) {
            return;
        }
        // Positive fills start one pixel right of centre so the centre tick stays visible.
        int left = normalized >= 0.0f ? centerX + 1 : centerX - fillWidth;
        TextureGraphRenderer.fillRect(image, left, y + 3, fillWidth, Math.max(1, height - 6), color);
    }

    /**
     * GUI form of the centred bar. fill takes end coordinates, so the right edge is left +
     * fillWidth.
     */
    private static void drawCenteredBarGui(GuiGraphics graphics, int x, int y, int width, int height,
            float value, float scale, DisplayTheme theme, int color) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88f));
        borderGui(graphics, x, y, width, height, theme.border);
        int centerX = x + width / 2;
        graphics.fill(centerX, y + 2, centerX + 1, y + height - 2, theme.border);
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / Math.max(0.001f, scale)));
        int fillWidth = Math.round((width / 2 - 3) * Math.abs(normalized));
        if (fillWidth <= 0) {
            return;
        }
        int left = normalized >= 0.0f ? centerX + 1 : centerX - fillWidth;
        graphics.fill(left, y + 3, left + fillWidth, y + height - 3, color);
    }

    /**
     * Vertical form: positive values grow upward from centerY, and negative ones grow downward
     * starting one row below the centre line.
     */
    private static void drawCenteredVerticalBarGui(GuiGraphics graphics, int x, int y, int width, int height,
            float value, float scale, DisplayTheme theme, int color) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88f));
        borderGui(graphics, x, y, width, height, theme.border);
        int centerY = y + height / 2;
        graphics.fill(x + 2, centerY, x + width - 2, centerY + 1, theme.border);
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / Math.max(0.001f, scale)));
        int fillHeight = Math.round((height / 2 - 3) * Math.abs(normalized));
        if (fillHeight <= 0) {
            return;
        }
        if (normalized >= 0.0f) {
            graphics.fill(x + 3, centerY - fillHeight, x + width - 3, centerY, color);
        } else {
            graphics.fill(x + 3, centerY + 1, x + width - 3, centerY + 1 + fillHeight, color);
        }
    }

    /**
     * The texture view captures a frame straight from the deck with no per-controller state, so it
     * shows each refresh as a still pose.
     */
    private static void renderAerolineDirectorTexture(NativeImage panelImage, SourceSelection selection,
            DisplayTheme theme, long gameTime) {
        AerolineDirectorReadout readout = resolveAerolineDirectorReadout(selection);
        AeroFlightDeckReadout deck = readout.deck();
        AerolineAnimatedFrame frame = captureAerolineFrame(deck);
        int width = panelImage.getWidth();
        int height = panelImage.getHeight();
        // Margins, badge width and title scale follow the image width, and the title doubles in
        // size from 360 pixels wide.
        int outerMargin = Math.max(8, width / 30);
        int titleScale = width >= 360 ? 2 : 1;
        int badgeWidth = Math.max(84, Math.min(118, width / 4));
        int titleHeight = BitmapFont.textHeight(titleScale);

        BitmapFont.drawString(panelImage, "AEROLINE DIRECTOR", outerMargin, outerMargin, theme.text, titleScale);
        int subtitleY = outerMargin + titleHeight + 3;
        // The subtitle budget is a character count: the width left beside the badge divided by 6,
        // and never fewer than 14 characters.
        BitmapFont.drawString(panelImage,
            truncate(readout.subtitle(), Math.max(14, (width - outerMargin * 2 - badgeWidth - 12) / 6)),
            outerMargin, subtitleY, theme.dim, 1);
        drawBadgeTexture(panelImage, width - outerMargin - badgeWidth, outerMargin + 1, badgeWidth, 12,
            readout.modeLabel(), readout.state().color);

        int statusY = subtitleY + 11;
        drawAerolineStatusStripTexture(panelImage, outerMargin, statusY, width - outerMargin * 2, theme, deck);

        // The footer takes at least 52 rows or a quarter of the height. The cards window fills the
        // space between the status strip and the footer, with at least 52 rows.
        int footerHeight = Math.max(52, height / 4);
        int cardsY = statusY + 14;
        int cardsHeight = Math.max(52, height - outerMargin - footerHeight - cardsY - 4);
        drawAerolineDirectorWindowTexture(panelImage, outerMargin, cardsY, width - outerMargin * 2, cardsHeight,
            readout, frame, theme, gameTime);
        drawAerolineFooterTexture(panelImage, outerMargin, height - outerMargin - footerHeight,
            width - outerMargin * 2, footerHeight, readout, deck, theme);
    }

    private static void renderAerolineDirectorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BlockPos controllerPos, SourceSelection selection, DisplayTheme theme, long gameTime, float partialTick) {
        AerolineDirectorReadout readout = resolveAerolineDirectorReadout(selection);
        AeroFlightDeckReadout deck = readout.deck();
        // Capture must run before sample so the frame reflects this tick's deck before the partial
        // tick blends it.
        AerolineAnimationState animation = AEROLINE_ANIMATION.computeIfAbsent(controllerPos.immutable(), ignored -> new AerolineAnimationState());
        animation.capture(deck, gameTime);
        AerolineAnimatedFrame frame = animation.sample(partialTick);

        // The margin scales more gently than the texture path (width / 48), since GUI coordinates
        // are not image pixels.
        int outerMargin = Math.max(8, width / 48);
        int top = y + outerMargin;
        int badgeWidth = Math.max(86, Math.min(126, width / 4));

        graphics.drawString(font, "AEROLINE DIRECTOR", x + outerMargin, top, theme.text);
        int subtitleY = top + font.lineHeight + 2;
        // Truncation here measures the rendered text width with the font rather than counting
        // characters.
        graphics.drawString(font, truncateGui(font, readout.subtitle(), Math.max(40, width - badgeWidth - outerMargin * 3)),
            x + outerMargin, subtitleY, theme.dim);
        drawBadgeGui(graphics, font, x + width - outerMargin - badgeWidth, top - 1, badgeWidth, 14,
            readout.modeLabel(), readout.state().color);

        int statusY = subtitleY + font.lineHeight + 1;
        drawAerolineStatusStripGui(graphics, font, x + outerMargin, statusY, width - outerMargin * 2, theme, deck);

        int footerHeight = Math.max(62, height / 4);
        int cabinTop = statusY + 15;
        int cabinHeight = Math.max(60, y + height - footerHeight - outerMargin - cabinTop);
        drawAerolineDirectorWindowGui(graphics, font, x + outerMargin, cabinTop, width - outerMargin * 2, cabinHeight,
            readout, frame, theme, gameTime + (long) partialTick);
        drawAerolineFooterGui(graphics, font, x + outerMargin, y + height - footerHeight - outerMargin,
            width - outerMargin * 2, footerHeight, readout, deck, theme);
    }

    /**
     * Compact pinned layout: state line and badge, order text, status line, a horizon view, then
     * three metric cards along the bottom. Colors pass through applyPinnedHudOpacity, while the
     * badge keeps the raw state color.
     */
    private static void renderAerolineDirectorCompactGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BlockPos controllerPos, SourceSelection selection, DisplayTheme theme, long gameTime, float partialTick) {
        AerolineDirectorReadout readout = resolveAerolineDirectorReadout(selection);
        AeroFlightDeckReadout deck = readout.deck();
        AerolineAnimationState animation = AEROLINE_ANIMATION.computeIfAbsent(controllerPos.immutable(), ignored -> new AerolineAnimationState());
        animation.capture(deck, gameTime);
        AerolineAnimatedFrame frame = animation.sample(partialTick);

        int outerMargin = 6;
        int badgeWidth = Math.min(90, Math.max(78, width / 3));
        int titleY = y + outerMargin - 1;
        graphics.drawString(font, truncateGui(font, sentenceCase(readout.state().label), width - outerMargin * 2 - badgeWidth - 6),
            x + outerMargin, titleY, applyPinnedHudOpacity(readout.state().color));
        drawBadgeGui(graphics, font, x + width - outerMargin - badgeWidth, titleY - 1, badgeWidth, 14,
            sentenceCase(readout.modeLabel()), readout.state().color);

        String orderText = truncateGui(font, sentenceCase(readout.orderText()), width - outerMargin * 2);
        graphics.drawString(font, orderText, x + outerMargin, titleY + font.lineHeight + 2, applyPinnedHudOpacity(theme.text));
        String statusText = truncateGui(font, buildPinnedAerolineStatusLine(deck), width - outerMargin * 2);
        graphics.drawString(font, statusText, x + outerMargin, titleY + (font.lineHeight + 2) * 2, applyPinnedHudOpacity(theme.dim));

        int footerCardHeight = 38;
        int footerY = y + height - outerMargin - footerCardHeight;
        // The horizon starts below the three text rows plus a 5-row gap and fills down to 6 rows
        // above the cards, with at least 68 rows.
        int heroY = titleY + (font.lineHeight + 2) * 3 + 5;
        int heroHeight = Math.max(68, footerY - 6 - heroY);
        drawAerolineCompactHorizonGui(graphics, font, x + outerMargin, heroY, width - outerMargin * 2, heroHeight, readout, frame, theme);

        // Three cards with two 6-pixel gaps. The third card takes whatever width is left,
        // absorbing the rounding. Example: an inner width of 188 gives cards of 58, 58 and 60.
        int cardWidth = (width - outerMargin * 2 - 12) / 3;
        int footerX = x + outerMargin;
        drawPinnedMetricCardGui(graphics, font, footerX, footerY, cardWidth, footerCardHeight,
            "Turn", buildPinnedAeroCourseValue(deck), buildPinnedAerolineCourseDetail(deck),
            theme, aeroPlanColor(deck, theme), 1.0f);
        drawPinnedMetricCardGui(graphics, font, footerX + cardWidth + 6, footerY, cardWidth, footerCardHeight,
            "Altitude", buildPinnedAerolineAltitudeValue(deck), buildPinnedAerolineAltitudeDetail(deck),
            theme, aeroAltitudeColor(deck, theme), 1.1f);
        drawPinnedMetricCardGui(graphics, font, footerX + (cardWidth + 6) * 2, footerY,
            width - outerMargin * 2 - (cardWidth + 6) * 2, footerCardHeight,
            "Climb", buildPinnedAerolineClimbValue(deck), buildPinnedAerolineClimbDetail(deck),
            theme, aeroVerticalVelocityColor(deck, theme), 1.1f);
    }

}
