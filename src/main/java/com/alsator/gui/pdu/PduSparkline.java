/*
 * Plots a series as a pixel line across a rectangle, scaled so the largest sample reaches the top.
 * Points are placed by index along x and by value along y and joined by a Bresenham line. A
 * translucent column sits under each segment and a dot marks the final point.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A small trend line: a muted baseline, a faint fill under the line and a
 * dot on the latest sample. Fewer than two samples draw only the baseline.
 */
public final class PduSparkline {
    private PduSparkline() {
    }

    public static void draw(GuiGraphics graphics,
            int x, int y, int width, int height, PduRing series, int color) {
        graphics.fill(x, y + height - 1, x + width, y + height,
                PduTheme.withAlpha(-13748414, 128));
        int count = series.count();
        if (count < 2)
            return;
        // A floor of 1 avoids dividing by zero for an all-zero series; values are clamped, so
        // negatives sit on the baseline.
        float peak = Math.max(1f, series.max());
        int lastX = -1, lastY = -1;
        for (int i = 0; i < count; i++) {
            // With 5 samples and width 41, points fall at x + 0, 10, 20, 30 and 40.
            int px = x + Math.round((width - 1) * (i / (float) (count - 1)));
            // A sample equal to the peak lands on y + 1, and zero lands on the baseline row.
            int py = y + height - 1 - Math.round((height - 2)
                    * Mth.clamp(series.at(i) / peak, 0f, 1f));
            if (lastX >= 0) {
                graphics.fill(px - 1, py, px, y + height - 1, PduTheme
                        .withAlpha(color, 34));
                line(graphics, lastX, lastY, px, py, color);
            }
            lastX = px;
            lastY = py;
        }
        graphics.fill(lastX - 1, lastY - 1, lastX + 1, lastY + 1, color);
    }

    /** Integer Bresenham line, one pixel at a time. */
    private static void line(GuiGraphics graphics,
            int fromX, int fromY, int toX, int toY, int color) {
        int dx = Math.abs(toX - fromX), dy = Math.abs(toY - fromY);
        int stepX = fromX < toX ? 1 : -1, stepY = fromY < toY ? 1 : -1;
        int error = dx - dy;
        while (true) {
            graphics.fill(fromX, fromY, fromX + 1, fromY + 1, color);
            if (fromX == toX && fromY == toY)
                return;
            int doubled = error * 2;
            // Both branches can fire in one pass, giving a diagonal step. From (0,0) to (3,1) the
            // pixels are (0,0), (1,0), (2,1), (3,1).
            if (doubled > -dy) {
                error -= dy;
                fromX += stepX;
            }
            if (doubled < dx) {
                error += dx;
                fromY += stepY;
            }
        }
    }
}
