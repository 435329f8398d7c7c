/*
 * Draws small status tiles into corner zones: a filled color box on top with a dim centered label
 * below it. render adds the channel's latest value when the zone is tall enough. getIndicatorColor
 * maps a channel's alert state and latest value to a color, and render reuses that color for the
 * value text. The other entry points take their color from source activity or a count, and share
 * renderLightAndLabel for the same box-and-label geometry. Triggered alerts pulse by varying alpha
 * from the wall clock, so no animation state is kept.
 */
package com.alsator.dashboard;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.renderer.BitmapFont;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders corner indicator blocks showing alert status or small metrics
 * in the four corners of the dashboard canvas.
 *
 * Layout per corner:
 * - Colored status light (based on alert state and metric value)
 * - Channel label (truncated)
 * - Current value (compact when too wide)
 */
@OnlyIn(Dist.CLIENT)
public final class CornerIndicatorRenderer {

    private CornerIndicatorRenderer() {}

    /**
     * Render a corner indicator for a specific channel.
     * Shows a colored status light, label, and value. When alert is triggered,
     * the light pulses.
     *
     * Layout: [ colored box ] on top, then label text, then value text below.
     *
     * @param image     target image
     * @param zone      the corner zone
     * @param channel   the data channel to display (null if unassigned)
     * @param be        the display panel
     * @param theme     active color theme
     */
    public static void render(NativeImage image, DashboardZone zone,
                               StatsDisplayPanelBE.DataChannel channel, StatsDisplayPanelBE be,
                               DisplayTheme theme) {
        int cx = zone.x;
        int cy = zone.y;
        int cw = zone.width;
        int ch = zone.height;

        int scale = 1;
        int lineH = BitmapFont.textHeight(scale);
        // The box takes a third of the zone height, at least 4 pixels. A 30-pixel zone gives a
        // 10-pixel box.
        int boxH = Math.max(4, ch / 3);
        int boxPad = 3;

        // ── Status light box at top ─────────────────────────────────────
        int boxX = cx + boxPad;
        int boxY = cy + 2;
        int boxW = cw - boxPad * 2;
        int statusColor = getIndicatorColor(channel);

        // Pulse effect for triggered alerts
        if (channel != null && channel.isAlertTriggered()) {
            long time = System.currentTimeMillis();
            // The sine has a 600 ms period, so alpha swings between 105 and 255 and never exceeds
            // the 8-bit range.
            int alpha = (int) (180 + 75 * Math.sin(time / 300.0 * Math.PI));
            // Keeps the RGB of the indicator color and replaces only its alpha.
            statusColor = (alpha << 24) | (statusColor & 0x00FFFFFF);
        }
        TextureGraphRenderer.fillRect(image, boxX, boxY, boxW, boxH, statusColor);

        // ── Label below box ─────────────────────────────────────────────
        int labelY = boxY + boxH + 2;
        // Leaves 2 pixels of margin per side. A null channel shows a placeholder label and no
        // value.
        String label = channel != null ? TextureGraphRenderer.truncate(channel.getLabel(), cw - 4, scale) : "N/A";
        BitmapFont.drawCentered(image, label, cx, labelY, cw, theme.dim, scale);

        // ── Value below label (only for larger corners) ─────────────────
        if (ch >= 20 && channel != null) {
            TimeSeriesStore store = channel.getStore();
            String valStr = store.getMetricType().formatValue(store.getLatestValue());
            // If the formatted value is too wide, it falls back to
            // TextureGraphRenderer.formatCompact of the raw latest value.
            if (BitmapFont.measureString(valStr, scale) > cw - 4) {
                valStr = TextureGraphRenderer.formatCompact(store.getLatestValue(), 0);
            }
            int valY = labelY + lineH + 1;
            // The value row is drawn only when 5 + boxH + 2 * lineH fits within the zone height.
            // For ch 30 and boxH 10, that needs lineH of 7 or less.
            if (valY + lineH <= cy + ch) {
                BitmapFont.drawCentered(image, valStr, cx, valY, cw, statusColor, scale);
            }
        }
    }

    /**
     * Determine indicator box color based on alert state and metric type.
     *
     * @param channel the data channel (may be null)
     * @return ARGB indicator color
     */
    public static int getIndicatorColor(StatsDisplayPanelBE.DataChannel channel) {
        if (channel == null) return 0xFF444444;       // dark gray — no channel
        if (channel.isAlertTriggered()) return 0xFFFF2222; // red — alert active

        TimeSeriesStore store = channel.getStore();
        MetricType metricType = store.getMetricType();
        float value = store.getLatestValue();

        // Checks run from highest to lowest, so the first match wins. STRESS_PERCENT 85 is orange
        // and 40 is green. FILL_LEVEL 100 is red and 3 is orange-red, because very low fill is
        // also flagged.
        return switch (metricType) {
            case BOOLEAN_FLAG -> value > 0.5f ? 0xFF00FF88 : 0xFF666666; // green on / gray off
            case STRESS_PERCENT -> value >= 95 ? 0xFFFF2222 :
                                   value >= 80 ? 0xFFFFAA00 :
                                   value >= 50 ? 0xFFFFFF00 : 0xFF00FF88;
            case FILL_LEVEL -> value >= 95 ? 0xFFFF2222 :
                               value >= 80 ? 0xFFFFAA00 :
                               value <= 5  ? 0xFFFF8844 : 0xFF00FF88;
            default -> 0xFF00FF88; // green = nominal
        };
    }

    /**
     * Render a source status indicator showing source connection state.
     * Green = any connected, red = none connected, gray = no sources.
     */
    static void renderSourceStatus(NativeImage image, DashboardZone zone,
                                    StatsDisplayPanelBE be, DisplayTheme theme) {
        boolean anyConnected = false;
        for (SourceConfig cfg : be.getSourceRegistry().values()) {
            if (cfg.isActive()) { anyConnected = true; break; }
        }
        // The empty check comes first. Without it, an empty registry would leave anyConnected
        // false and show red instead of gray.
        int color = be.getSourceRegistry().isEmpty() ? 0xFF444444
                  : anyConnected ? 0xFF00FF88
                  : 0xFFFF4444;
        renderLightAndLabel(image, zone, color, "SRC", theme);
    }

    static void renderChannelCount(NativeImage image, DashboardZone zone,
                                    int count, DisplayTheme theme) {
        String label = count + " ch";
        renderLightAndLabel(image, zone, theme.accent, label, theme);
    }

    static void renderDataFreshness(NativeImage image, DashboardZone zone,
                                     StatsDisplayPanelBE be, DisplayTheme theme) {
        boolean anyActive = false;
        boolean anyInactive = false;
        for (SourceConfig cfg : be.getSourceRegistry().values()) {
            if (cfg.isActive()) anyActive = true;
            else anyInactive = true;
        }
        // All sources active is green, a mix is amber, and registered but none active is red. An
        // empty registry sets neither flag and falls through to gray.
        int color = anyActive && !anyInactive ? 0xFF00FF88
                  : anyActive ? 0xFFFFAA00
                  : !be.getSourceRegistry().isEmpty() ? 0xFFFF4444
                  : 0xFF444444;
        renderLightAndLabel(image, zone, color, "DATA", theme);
    }

    static void renderAlertCount(NativeImage image, DashboardZone zone,
                                  int count, DisplayTheme theme) {
        // 0 alerts is green, 1 or 2 is amber, and 3 or more is red.
        int color = count == 0 ? 0xFF00FF88 : count <= 2 ? 0xFFFFAA00 : 0xFFFF4444;
        String label = count + " ALR";
        renderLightAndLabel(image, zone, color, label, theme);
    }

    /**
     * Uses the same box geometry as render, so the channel tiles and the summary tiles line up.
     */
    private static void renderLightAndLabel(NativeImage image, DashboardZone zone,
                                             int color, String label, DisplayTheme theme) {
        int boxH = Math.max(4, zone.height / 3);
        int boxPad = 3;
        int boxX = zone.x + boxPad;
        int boxY = zone.y + 2;
        int boxW = zone.width - boxPad * 2;

        TextureGraphRenderer.fillRect(image, boxX, boxY, boxW, boxH, color);

        int labelY = boxY + boxH + 2;
        BitmapFont.drawCentered(image, label, zone.x, labelY, zone.width, theme.dim, 1);
    }
}
