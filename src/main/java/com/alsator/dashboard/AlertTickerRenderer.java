/*
 * Draws a one-line status banner into a dashboard zone. buildTickerText joins messages for
 * triggered channel alerts and inactive sources. getTickerColor applies the same checks in the
 * same order to pick red, the theme warn color or the theme accent. render lays the text out
 * between side margins: text that fits is centred, and wider text scrolls right to left. The
 * scroll offset comes from the wall clock, so each frame places the text anew without keeping
 * state. Nothing is drawn when the ticker config flag is off.
 */
package com.alsator.dashboard;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.renderer.BitmapFont;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a ticker banner in a dashboard zone.
 * Shows alert summaries and source status — never scrolls
 * if text fits within the available width.
 */
@OnlyIn(Dist.CLIENT)
public final class AlertTickerRenderer {

    private AlertTickerRenderer() {}

    public static void render(NativeImage image, DashboardZone zone,
                               StatsDisplayPanelBE be,
                               List<StatsDisplayPanelBE.DataChannel> priorityChannels,
                               DisplayTheme theme) {
        if (!ModConfiguration.COMMON.dashboardTickerEnabled.get()) return;

        String tickerText = buildTickerText(be, priorityChannels);
        int tickerColor = getTickerColor(be, priorityChannels, theme);
        int scale = 1;
        int textH = BitmapFont.textHeight(scale);

        int pad = 8;
        // Each side margin is min(zone.height - 4, 24) + pad. For a zone 20 high and 200 wide that
        // is 16 + 8 = 24, leaving validW = 200 - 48 = 152. A zone 40 high hits the cap: 24 + 8 =
        // 32 per side.
        int validX = zone.x + Math.min(zone.height - 4, 24) + pad;
        int validW = zone.width - 2 * (Math.min(zone.height - 4, 24) + pad);
        int textY = zone.y + (zone.height - textH) / 2;

        // Narrow zones leave no room. For example, height 20 and width 40 give validW = 40 - 48 =
        // -8, so nothing is drawn.
        if (validW <= 0) return;

        int strW = BitmapFont.measureString(tickerText, scale);

        if (strW > validW) {
            // Auto-scroll ticker
            int totalW = strW + validW;
            int speed = ModConfiguration.COMMON.dashboardTickerSpeed.get();
            // Milliseconds per one-pixel step, using integer division: speed 1 gives 50 ms, speed
            // 2 gives 25 ms, speed 5 gives 10 ms.
            int tickMs = 50 / Math.max(1, speed);
            // Adding validW to the string width lets the text enter at the right edge and fully
            // leave the left edge before the offset wraps back to 0.
            int offs = (int) ((System.currentTimeMillis() / tickMs) % totalW);
            // When offs is 0 the first character starts exactly at the right edge of the text
            // window.
            int px = validX + validW - offs;

            // Draw character by character for scrolling
            for (int i = 0; i < tickerText.length(); i++) {
                // Assumes a fixed 6-pixel advance per character and draws only those whose 6-pixel
                // cell overlaps the window.
                if (px + 6 > validX && px < validX + validW) {
                    BitmapFont.drawChar(image, tickerText.charAt(i), px, textY, tickerColor, scale);
                }
                px += 6;
                // Every later character lies further right, so the loop can stop once the pen
                // passes the right edge.
                if (px > validX + validW) break;
            }
        } else {
            // Static centered
            BitmapFont.drawCentered(image, tickerText, validX, textY, validW, tickerColor, scale);
        }
    }

    /**
     * Alert lines come first, in the order of priorityChannels, then one line per inactive source
     * in registry order. Values and thresholds go through the store's metric formatter so they
     * match how that metric is shown elsewhere.
     */
    static String buildTickerText(StatsDisplayPanelBE be, List<StatsDisplayPanelBE.DataChannel> priorityChannels) {
        List<String> parts = new ArrayList<>();

        for (StatsDisplayPanelBE.DataChannel ch : priorityChannels) {
            if (ch.isAlertTriggered()) {
                TimeSeriesStore store = ch.getStore();
                String val = store.getMetricType().formatValue(store.getLatestValue());
                String thresh = store.getMetricType().formatValue(ch.getAlertThreshold());
                parts.add("!! " + ch.getLabel() + ": " + val +
                          (ch.isAlertAbove() ? " >= " : " <= ") + thresh);
            }
        }

        for (SourceConfig sc : be.getSourceRegistry().values()) {
            if (!sc.isActive()) {
                parts.add("-- " + sc.getDisplayLabel() + " disconnected");
            }
        }

        // With no alerts and no inactive sources, a fixed reassurance message is shown instead of
        // an empty banner.
        if (parts.isEmpty()) return "All systems nominal";
        return String.join("  \u00B7\u00B7\u00B7  ", parts);
    }

    /**
     * A single triggered alert makes the banner red even when sources are also disconnected. The
     * warn color applies only when there are no alerts.
     */
    private static int getTickerColor(StatsDisplayPanelBE be,
                                       List<StatsDisplayPanelBE.DataChannel> priorityChannels,
                                       DisplayTheme theme) {
        for (StatsDisplayPanelBE.DataChannel ch : priorityChannels) {
            if (ch.isAlertTriggered()) return 0xFFFF4444;
        }
        for (SourceConfig sc : be.getSourceRegistry().values()) {
            if (!sc.isActive()) return theme.warn;
        }
        return theme.accent;
    }
}
