/*
 * Draws one dashboard cell for a data channel straight into a NativeImage. It paints an optional
 * stripe background, then a top row with the truncated label, an alert dot and the store's trend
 * arrow. Below that it draws a line graph scaled to the samples' own min and max, and finally the
 * latest value at the bottom right, formatted by the store's metric type. Every position comes
 * from the zone rectangle and the one-scale font height, so the three rows always split the zone's
 * height between them. The class keeps no state, and each call reads the channel and its store
 * afresh.
 */
package com.alsator.dashboard;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.renderer.BitmapFont;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a single sparkline mini-graph cell into a NativeImage.
 * Draws a semi-transparent zebra background on odd cells, label+trend row, line graph, and value readout.
 */
@OnlyIn(Dist.CLIENT)
public final class SparklineRenderer {

    private SparklineRenderer() {}

    public static void render(NativeImage image, DashboardZone zone,
                                StatsDisplayPanelBE.DataChannel channel, int colorIndex,
                                DisplayTheme theme) {
        int x = zone.x, y = zone.y, w = zone.width, h = zone.height;
        // The modulo wraps any colorIndex onto the palette, so with a palette of 8 colours index
        // 10 would use colour 2.
        int color = TextureGraphRenderer.CHANNEL_COLORS[colorIndex % TextureGraphRenderer.CHANNEL_COLORS.length];
        TimeSeriesStore store = channel.getStore();

        // Zebra striping for odd cells
        if (zone.sparklineIndex % 2 == 1) {
            // The stripe is the theme grid colour at low alpha and is filled first, so the label,
            // graph and value all paint over it.
            int stripeColor = TextureGraphRenderer.withAlpha(theme.grid, 0x22);
            TextureGraphRenderer.fillRect(image, x, y, w, h, stripeColor);
        }

        int labelH = BitmapFont.textHeight(1);

        // Row 1: Label (truncated) + trend arrow (right-aligned)
        String labelStr = TextureGraphRenderer.truncate(channel.getLabel(), w / 2, 1);
        BitmapFont.drawString(image, labelStr, x + 2, y + 1, theme.text, 1);

        String trend = TextureGraphRenderer.getTrendArrow(store);
        int trendW = BitmapFont.measureString(trend, 1);
        // The arrow is right-aligned 2 px inside the right edge by subtracting its measured width.
        BitmapFont.drawString(image, trend, x + w - trendW - 2, y + 1, theme.dim, 1);

        // Alert indicator: blinking dot left of the trend arrow when alert active
        if (channel.isAlertTriggered()) {
            // The 3 px dot ends 2 px before the arrow, because the arrow starts at x + w - trendW
            // - 2 and the dot at 5 px further left.
            int dotX = x + w - trendW - 7;
            int dotY = y + 2;
            long now = System.currentTimeMillis();
            double blink = Math.sin(now / 300.0 * Math.PI);
            // now/300·π gives a sine period of 600 ms, so alpha swings between 105 and 255 and the
            // dot pulses without ever disappearing.
            int alpha = (int)(180.0 + 75.0 * blink);
            TextureGraphRenderer.fillRect(image, dotX, dotY, 3, 3, (alpha << 24) | 0xFF2222);
        }

        // Row 2 (graph area): line graph fills all remaining vertical space minus value row
        int valueY = y + h - BitmapFont.textHeight(1) - 1;
        int graphY = y + labelH + 3;
        // Both text rows and 6 px of padding are taken off. For example, with a text height of 7
        // and h = 40, graphH is 20, the graph spans y+10 to y+30, and the value row starts at
        // y+32.
        int graphH = h - labelH - BitmapFont.textHeight(1) - 6;
        int graphX = x + 2;
        int graphW = w - 4;

        // When the graph area is 4 px or less in either direction, only the graph is skipped and
        // the value readout is still drawn.
        if (graphH > 4 && graphW > 4) {
            float[] samples = store.getData();
            if (samples != null && samples.length >= 2) {
                float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
                for (float v : samples) { min = Math.min(min, v); max = Math.max(max, v); }
                // A flat series would divide by zero, so the range becomes 10% of |min| or at
                // least 1, and a flat line is drawn along the bottom of the graph.
                float range = max - min; if (range < 0.001f) range = Math.max(1f, Math.abs(min) * 0.1f);

                // This is the number of samples per pixel column, using integer division with a
                // floor of 1. With more samples than columns, column px reads the sample at the
                // proportional position, so the last column reaches the newest sample.
                int pointCount = Math.max(1, samples.length / graphW);
                for (int px = 0; px < graphW - 1; px++) {
                    int sIdx = samples.length > graphW ? (int) ((long) px * (samples.length - 1) / (graphW - 1)) : px * pointCount;
                    int sNext = samples.length > graphW ? (int) ((long) (px + 1) * (samples.length - 1) / (graphW - 1)) : (px + 1) * pointCount;
                    // When there are fewer samples than columns, this break stops the line at the
                    // last sample instead of drawing flat segments to the right edge.
                    if (sIdx >= samples.length - 1) break;
                    float vi = samples[Math.min(sIdx, samples.length - 1)];
                    float vn = samples[Math.min(sNext, samples.length - 1)];
                    // The value is normalised, clamped to [0,1] and flipped because image y grows
                    // downward, so max lands on graphY and min on graphY + graphH.
                    int yi = graphY + graphH - (int)(Math.max(0, Math.min(1, (vi - min) / range)) * graphH);
                    int yn = graphY + graphH - (int)(Math.max(0, Math.min(1, (vn - min) / range)) * graphH);
                    TextureGraphRenderer.drawLine(image, graphX + px, yi, graphX + px + 1, yn, color);
                }
            }
        }

        // Row 3: Value readout
        String val = store.getMetricType().formatValue(store.getLatestValue());
        // An active alert turns the readout red in place of the channel colour.
        int valColor = channel.isAlertTriggered() ? 0xFFFF4444 : color;
        BitmapFont.drawRight(image, val, x + w - 2, valueY, valColor, 1);
    }
}
