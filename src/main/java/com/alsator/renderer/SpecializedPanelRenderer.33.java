/*
 * Client-only helpers that turn a panel's selected source into energy-accumulator readouts and
 * draw simple shapes with GuiGraphics. resolveAccumulatorReadout looks up channels in a
 * SourceSelection through findMetric, fills gaps in stored, capacity and flow rates from whichever
 * values are present, classifies the result with describeAccumulatorState and packs everything
 * into an AccumulatorReadout. Formatting helpers turn floats into short strings. The drawing
 * helpers pass every color through applyPinnedHudOpacity before filling pixels.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Pairs a long and a short label with an ARGB color; describeAccumulatorState builds one per
     * call.
     */
    private static final class StateInfo {
        final String label;
        final String shortLabel;
        final int color;

        StateInfo(String label, String shortLabel, int color) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.color = color;
        }
    }

    /**
     * Snapshot of one stockpile: fill, current and capacity amounts, lower and upper bounds as
     * both amounts and percents, plus powered flag and state.
     */
    private record StockpileReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float fillPercent,
            float currentAmount,
            float capacityAmount,
            float lowerAmount,
            float upperAmount,
            float lowerPercent,
            float upperPercent,
            boolean powered,
            MetricType amountType,
            StateInfo state
    ) {}

    private record AccumulatorReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float fillPercent,
            float stored,
            float capacity,
            float netRate,
            float inputRate,
            float outputRate,
            float totalIn,
            float totalOut,
            float connectors,
            float blocks,
            StateInfo state
    ) {
        /**
         * Rates within 0.01 of zero count as idle, so float noise never reads as flow.
         */
        boolean isInputActive() {
            return inputRate > 0.01f || netRate > 0.01f;
        }

        boolean isOutputActive() {
            return outputRate > 0.01f || netRate < -0.01f;
        }

        /**
         * Charging and discharging can both be true for inconsistent inputs, e.g. input 10, output
         * 20, net 5.
         */
        boolean isChargingMode() {
            return isInputActive() && (!isOutputActive() || inputRate > outputRate + 0.01f || netRate > 0.01f);
        }

        boolean isDischargingMode() {
            return isOutputActive() && (!isInputActive() || outputRate > inputRate + 0.01f || netRate < -0.01f);
        }

        boolean hasEnergyFlow() {
            return isInputActive() || isOutputActive();
        }

        /**
         * Discharging is tested first, so in the both-true case above the color is red, matching
         * describeAccumulatorState.
         */
        int flowColor() {
            if (isDischargingMode()) return 0xFFFF4444;
            if (isChargingMode()) return 0xFFFFAA33;
            if (hasEnergyFlow()) return 0xFF00CC66;
            return state.color;
        }
    }

    /**
     * Derives one accumulator readout, or null when neither a fill nor a stored channel exists, so
     * callers must check for null.
     */
    private static AccumulatorReadout resolveAccumulatorReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fillChannel = findMetric(selection, "energy_fill_pct", "Energy %", "Charge %");
        StatsDisplayPanelBE.DataChannel storedChannel = findMetric(selection, "energy_stored", "Stored FE");
        StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(selection, "energy_capacity", "Capacity FE");
        if (fillChannel == null && storedChannel == null) return null;

        StatsDisplayPanelBE.DataChannel netChannel = findMetric(selection, "energy_net_rate", "Net FE/t");
        StatsDisplayPanelBE.DataChannel inputChannel = findMetric(selection, "energy_input_rate", "Input FE/t");
        StatsDisplayPanelBE.DataChannel outputChannel = findMetric(selection, "energy_output_rate", "Output FE/t");
        StatsDisplayPanelBE.DataChannel totalInChannel = findMetric(selection, "energy_total_in", "Total FE In");
        StatsDisplayPanelBE.DataChannel totalOutChannel = findMetric(selection, "energy_total_out", "Total FE Out");
        StatsDisplayPanelBE.DataChannel connectorsChannel = findMetric(selection, "connector_count", "Connectors", "Connections");
        StatsDisplayPanelBE.DataChannel blocksChannel = findMetric(selection, "accumulator_size", "Accumulator Blocks");

        float stored = valueOr(storedChannel, 0.0f);
        // Without a capacity channel, capacity falls back to stored, so fill becomes 100 for any
        // positive stored amount; negatives clamp to 0.
        float capacity = Math.max(0.0f, valueOr(capacityChannel, Math.max(stored, 0.0f)));
        // Computed fill is stored over capacity, e.g. 250 of 1000 gives 25; with zero capacity it
        // is 0.
        float fill = fillChannel != null ? valueOr(fillChannel, capacity > 0.0f ? stored * 100.0f / capacity : 0.0f)
                : (capacity > 0.0f ? stored * 100.0f / capacity : 0.0f);
        float netRate = valueOr(netChannel, 0.0f);
        // With no dedicated rate channels the net rate is split by sign: net -30 gives input 0 and
        // output 30.
        float inputRate = valueOr(inputChannel, Math.max(0.0f, netRate));
        float outputRate = valueOr(outputChannel, Math.max(0.0f, -netRate));
        float totalIn = valueOr(totalInChannel, 0.0f);
        float totalOut = valueOr(totalOutChannel, 0.0f);
        // Near-zero rates fall back to rateFromTotalChannel, which never lowers them because of
        // the max.
        if (inputRate <= 0.01f) {
            inputRate = Math.max(inputRate, rateFromTotalChannel(inputChannel, totalInChannel));
        }
        if (outputRate <= 0.01f) {
            outputRate = Math.max(outputRate, rateFromTotalChannel(outputChannel, totalOutChannel));
        }
        // A missing input rate is rebuilt from net plus output: output 40 and net 10 give input
        // 50.
        if (inputChannel == null && outputRate > 0.01f) {
            inputRate = Math.max(inputRate, netRate + outputRate);
        }
        // Likewise output is rebuilt as input minus net when its channel is missing.
        if (outputChannel == null && inputRate > 0.01f) {
            outputRate = Math.max(outputRate, inputRate - netRate);
        }
        float connectors = valueOr(connectorsChannel, 0.0f);
        float blocks = valueOr(blocksChannel, 0.0f);
        StateInfo state = describeAccumulatorState(fill, netRate, inputRate, outputRate, capacity);
        // The trend prefers the fill channel and uses stored only when fill is absent; one of them
        // is always non-null here.
        StatsDisplayPanelBE.DataChannel trendChannel = fillChannel != null ? fillChannel : storedChannel;
        return new AccumulatorReadout(
                trendChannel,
                fill,
                stored,
                capacity,
                netRate,
                inputRate,
                outputRate,
                totalIn,
                totalOut,
                connectors,
                blocks,
                state
        );
    }

    /**
     * Flow outranks fill: any input or output decides the state before capacity or fill is looked
     * at.
     */
    private static StateInfo describeAccumulatorState(float fill, float netRate, float inputRate,
            float outputRate, float capacity) {
        boolean hasInput = inputRate > 0.01f || netRate > 0.01f;
        boolean hasOutput = outputRate > 0.01f || netRate < -0.01f;
        if (hasInput && hasOutput) {
            // With both flows present, discharge wins ties against charge; input 20, output 20,
            // net 0 falls through to HOLDING FLOW.
            if (outputRate > inputRate + 0.01f || netRate < -0.01f) {
                return new StateInfo("DISCHARGING", "DISCH", 0xFFFF4444);
            }
            if (inputRate > outputRate + 0.01f || netRate > 0.01f) {
                return new StateInfo("CHARGING", "CHARGE", 0xFFFFAA33);
            }
            return new StateInfo("HOLDING FLOW", "HOLD", 0xFF00CC66);
        }
        if (hasOutput) {
            return new StateInfo("DISCHARGING", "DISCH", 0xFFFF4444);
        }
        if (hasInput) {
            return new StateInfo("CHARGING", "CHARGE", 0xFFFFAA33);
        }
        // Zero capacity is reached when there is no capacity channel and stored is zero or
        // negative.
        if (capacity <= 0.0f) {
            return new StateInfo("CAPACITY UNKNOWN", "UNKNOWN", themeNeutral());
        }
        if (fill >= 99.5f) {
            return new StateInfo("FULL", "FULL", 0xFFFFAA33);
        }
        if (fill <= 10.0f) {
            return new StateInfo("LOW", "LOW", 0xFFFF4444);
        }
        return new StateInfo("HOLDING", "HOLD", themeNeutral());
    }

    /**
     * Returns value's share of the range as 0 to 100, e.g. 15 in 10..30 gives 25; a range of 0.001
     * or less gives 0.
     */
    private static float percentOfRange(float value, float min, float max) {
        float range = max - min;
        if (range <= 0.001f) return 0.0f;
        return Math.max(0.0f, Math.min(100.0f, (value - min) * 100.0f / range));
    }

    private static String formatMetricValue(MetricType metricType, float value) {
        MetricType type = metricType != null ? metricType : MetricType.GENERIC;
        return type.formatValue(value);
    }

    private static String formatEnergy(float value) {
        return MetricType.ENERGY_FE.formatValue(value);
    }

    private static String formatEnergyRate(float value) {
        return MetricType.ENERGY_FE_PER_TICK.formatValue(value);
    }

    /**
     * Returns the first channel's latest sample when above 0.01, otherwise the second channel's
     * rate of change divided by 20 once it has two samples, never below 0.
     */
    private static float rateFromTotalChannel(StatsDisplayPanelBE.DataChannel totalChannel,
            StatsDisplayPanelBE.DataChannel rateChannel) {
        if (totalChannel != null && totalChannel.getStore().getSampleCount() > 0) {
            float latest = Math.max(0.0f, totalChannel.getStore().getLatestValue());
            if (latest > 0.01f) return latest;
        }
        if (rateChannel != null && rateChannel.getStore().getSampleCount() >= 2) {
            return Math.max(0.0f, rateChannel.getStore().getRateOfChange() / 20.0f);
        }
        return 0.0f;
    }

    /**
     * Maps value to a row counted up from the bottom: y 10, height 50, range 0..100, value 50
     * gives 10 + 49 - 24 = 35; min lands on row 59, max on row 11.
     */
    private static int mapToY(float value, float min, float max, int y, int height) {
        float range = Math.max(0.001f, max - min);
        float ratio = Math.max(0.0f, Math.min(1.0f, (value - min) / range));
        return y + height - 1 - Math.round(ratio * Math.max(1, height - 2));
    }

    /**
     * Scales by magnitude: 1234567 gives "1.2M", 2500 gives "2.5k", 150 gives "150", 12.34 gives
     * "12.3", 3.14159 gives "3.14"; separators follow the default locale.
     */
    private static String formatCompact(float value) {
        float abs = Math.abs(value);
        if (abs >= 1_000_000.0f) return String.format("%.1fM", value / 1_000_000.0f);
        if (abs >= 1_000.0f) return String.format("%.1fk", value / 1_000.0f);
        if (abs >= 100.0f) return String.format("%.0f", value);
        if (abs >= 10.0f) return String.format("%.1f", value);
        return String.format("%.2f", value);
    }

    /**
     * Cuts to maxLen - 2 characters plus "..", e.g. "abcdefgh" at 5 gives "abc.."; below 3 the
     * result is 3 characters, longer than maxLen.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) return "";
        if (value.length() <= maxLen) return value;
        return value.substring(0, Math.max(1, maxLen - 2)) + "..";
    }

    // Word-wraps text to at most maxLines lines of maxChars characters; the last line is truncated.
    private static String[] wrapText(String text, int maxChars, int maxLines) {
        if (text == null) return new String[0];
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return new String[0];
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) continue;
            // Trace with maxChars 10: "alpha beta gamma" yields "alpha beta", then "gamma" starts
            // a new line.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (candidate.length() > maxChars && line.length() != 0) {
                lines.add(line.toString());
                // The break leaves line holding text already added, and the size check after the
                // loop keeps it from being added twice.
                if (lines.size() >= maxLines) break;
                line = new StringBuilder(word.length() <= maxChars ? word : truncate(word, maxChars));
            } else {
                // A single word longer than maxChars on an empty line is shortened with truncate
                // instead of overflowing.
                line = new StringBuilder(candidate.length() <= maxChars ? candidate : truncate(word, maxChars));
            }
        }
        if (lines.size() < maxLines && line.length() > 0) {
            lines.add(line.toString());
        }
        // Reached when maxLines is 0: one line is added before the limit check, and subList trims
        // it away.
        if (lines.size() > maxLines) {
            return lines.subList(0, maxLines).toArray(String[]::new);
        }
        if (lines.size() == maxLines) {
            lines.set(maxLines - 1, truncate(lines.get(maxLines - 1), maxChars));
        }
        return lines.toArray(String[]::new);
    }

    /**
     * Drops one character at a time until text plus ".." fits; it stops at one character, so the
     * result can still exceed width.
     */
    private static String truncateGui(Font font, String text, int width) {
        if (text == null) return "";
        if (font.width(text) <= width) return text;
        String out = text;
        while (out.length() > 1 && font.width(out + "..") > width) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "..";
    }

    // Bresenham line drawn one pixel at a time.
    private static void drawLineGui(GuiGraphics graphics, int x0, int y0, int x1,
                                   int y1, int color) {
        color = applyPinnedHudOpacity(color);
        // Both endpoints are drawn: (0,0) to (3,1) fills (0,0), (1,0), (2,1), (3,1).
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = err * 2;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    private static void fillCircleGui(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        color = applyPinnedHudOpacity(color);
        int rr = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            // Each row's half-width is the floor of sqrt(r² - y²); radius 2 gives rows 1, 3, 5, 3,
            // 1 pixels wide, and radius 0 gives one pixel.
            int half = (int) Math.sqrt(Math.max(0, rr - y * y));
            graphics.fill(cx - half, cy + y, cx + half + 1, cy + y + 1, color);
        }
    }

    /**
     * Draws four one-pixel strips covering columns x to x+w-1 and rows y to y+h-1; corner pixels
     * are filled twice.
     */
    private static void borderGui(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        color = applyPinnedHudOpacity(color);
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Both brighten and darken scale the same way; the multiplier alone decides the direction.
     */
    private static int brighten(int color, float mult) {
        return scaleRgb(color, mult);
    }

    private static int darken(int color, float mult) {
        return scaleRgb(color, mult);
    }

    // Scales the RGB channels; a zero alpha is treated as fully opaque.
    private static int scaleRgb(int color, float mult) {
        int a = color >>> 24;
        if (a == 0) a = 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Each channel clamps to 0..255: 0xFF804020 at 1.5 becomes 0xFFC06030.
        r = Math.max(0, Math.min(255, Math.round(r * mult)));
        g = Math.max(0, Math.min(255, Math.round(g * mult)));
        b = Math.max(0, Math.min(255, Math.round(b * mult)));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Mutable holder describing the chosen source and its channels, which
     * resolveAccumulatorReadout searches through findMetric.
     */
    private static final class SourceSelection {
        String sourceId, sourceType, label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<StatsDisplayPanelBE.DataChannel> channels;
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * LinkedHashMap keeps entries in insertion order.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount, aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }
}
