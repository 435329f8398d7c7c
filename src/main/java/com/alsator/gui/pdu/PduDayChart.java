/*
 * Draws the day outlook into a screen rectangle, with the curve in the upper part and a clock
 * ruler in the bottom AXIS_H pixels. draw paints the plot background first. If the outlook has no
 * curve it shows a 24-cell learning bar and stops. Otherwise it draws gridlines and clock marks,
 * then one column per step (rain band, supply fill, shortfall band, cold veil, wet strip), then
 * the dashed critical line, the "lowest" marker, the scale label and the selected-step cursor.
 * stepAt maps a mouse position back to a step through the same plotBounds, so hover and drawing
 * agree.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * O outlook ESTIMADO do dia: a curva de supply esperada passo a passo, as faixas de hora ainda
 * frias (hachuradas), o custo da chuva por cima do supply, a carga critica tracejada e o ponto
 * onde o deficit acumulado afunda mais. Tudo desenhado com fills, de 1 em 1 step tick.
 */
public final class PduDayChart {
    /** A regua do tempo pendura por baixo do plot, nao come a area da curva. */
    public static final int AXIS_H = 10;
    /**
     * Height of the weather strip along the top of the plot; the cold stripes and the lowest
     * marker start just below it.
     */
    private static final int WET_H = 3;

    private PduDayChart() {
    }

    /** A altura real da curva: tudo que e desenhar fica por cima da regua. */
    public static PduRect plotBounds(PduRect rect) {
        // The max keeps the plot at least 1 pixel tall even when rect is shorter than the ruler;
        // for example h=8 gives a plot height of 1.
        return new PduRect(rect.x(), rect.y(), rect.w(), Math.max(1, rect.h() - AXIS_H));
    }

    /** O passo sob o X do mouse; -1 se fora do plot ou sem curva. */
    public static int stepAt(PduRect rect, PduDayOutlook outlook, double mouseX, double mouseY) {
        PduRect plot = plotBounds(rect);
        if (!outlook.hasCurve() || mouseX < plot.x() || mouseX >= plot.right()
                || mouseY < plot.y() || mouseY >= plot.bottom()) {
            return -1;
        }
        // Scales the offset into the plot by steps/width. For example x=0, w=200, 48 steps and
        // mouseX=100 give 100*48/200 = step 24; the clamp keeps rounding at the edge inside
        // 0..steps-1.
        return Mth.clamp((int) ((mouseX - plot.x()) * outlook.steps() / Math.max(1, plot.w())),
                0, outlook.steps() - 1);
    }

    public static void draw(GuiGraphics g, Font font, PduRect rect, PduDayOutlook outlook, int selectedStep) {
        PduRect plot = plotBounds(rect);
        g.fill(plot.x(), plot.y(), plot.right(), plot.bottom(), 0xFF12161B);
        PduTheme.outline(g, plot.x(), plot.y(), plot.w(), plot.h(), 0xFF2E3742);

        if (!outlook.hasCurve()) {
            drawLearning(g, font, plot, outlook);
            return;
        }

        int max = outlook.scaleMax();
        int steps = outlook.steps();
        // Y of the critical load; with a critical load of 0 it sits on the bottom, and both places
        // that use it check criticalFePerTick > 0 first.
        int waterline = valueY(plot, outlook.criticalFePerTick(), max);

        // gridlines horizontais: tres patamares
        for (int i = 1; i <= 2; i++) {
            // h*i/3 for i = 1 and 2 gives the two lines that split the plot into thirds.
            int y = plot.y() + plot.h() * i / 3;
            g.fill(plot.x() + 1, y, plot.right() - 1, y + 1, GRID);
        }
        drawClockGrid(g, font, plot, outlook);

        for (int step = 0; step < steps; step++) {
            int x0 = stepX(plot, step, steps);
            // Forces each column to be at least 1 pixel wide when there are more steps than
            // pixels.
            int x1 = Math.max(x0 + 1, stepX(plot, step + 1, steps));
            int yRate = valueY(plot, outlook.rate()[step], max);
            int yClear = valueY(plot, outlook.clear()[step], max);

            // A higher value means a smaller y, so yClear < yRate means the clear-sky supply is
            // above the actual supply; the band between them is what rain removes.
            if (yClear < yRate) {
                g.fill(x0, yClear, x1, yRate, RAIN_FILL);       // o custo da chuva
            }
            // Stops at bottom()-1 so the fill stays inside the outline.
            g.fill(x0, yRate, x1, plot.bottom() - 1, SUPPLY_FILL); // o supply: barra de fill, de 1 em 1 step tick
            g.fill(x0, yRate, x1, yRate + 1, 0xFF5FBF7F);

            // a parte do passo que fica abaixo da carga critica
            if (outlook.criticalFePerTick() > 0 && yRate > waterline) {
                g.fill(x0, waterline + 1, x1, yRate, SHORT_FILL);
            }

            // Drawn after the supply so the veil dims it; the stripes are 1-pixel dots every 2
            // pixels, in the row just under the wet strip.
            if (outlook.isCold(step)) {
                g.fill(x0, plot.y() + 1, x1, plot.bottom() - 1, COLD_VEIL);
                for (int x = x0; x < x1; x += 2) { // listras: hora ainda nao aprendida
                    g.fill(x, plot.y() + 1 + WET_H + 1, x + 1, plot.y() + 2 + WET_H + 1, 0xFF56606C);
                }
            }
            // The wet strip is painted last in the step, so it stays visible over the cold veil.
            if (outlook.wetAt(step)) {
                g.fill(x0, plot.y() + 1, x1, plot.y() + 1 + WET_H, PduTheme.withAlpha(0xFF5AA9D6, 0xC0));
            }
        }

        // a linha tracejada da carga critica & a marca do ponto mais baixo
        if (outlook.criticalFePerTick() > 0) {
            // Dashes 2 pixels long every 4 pixels, cut off at the inner right edge.
            for (int x = plot.x() + 1; x < plot.right() - 1; x += 4) {
                g.fill(x, waterline, Math.min(x + 2, plot.right() - 1), waterline + 1, 0xFFCF5C4A);
            }
        }
        // The marker needs a positive shortfall, and deepestStep can still return -1 when the
        // running balance never goes negative.
        int deepest = outlook.shortfallFe() > 0 ? outlook.deepestStep() : -1;
        if (deepest >= 0) {
            // Placed on the last pixel of the deepest step, where the accumulated balance reaches
            // its minimum.
            int sunX = stepX(plot, deepest + 1, steps) - 1;
            for (int y = plot.y() + 1 + WET_H + 1; y < plot.bottom() - 1; y += 3) {
                g.fill(sunX, y, sunX + 1, y + 1, 0xFFD9A441);
            }
            // Places the label 3 pixels right of the marker, pulls it left to fit inside the plot,
            // and never lets it start left of x+4.
            int labelX = Math.min(plot.right() - 2 - font.width("lowest"), sunX + 3);
            g.drawString(font, "lowest", Math.max(plot.x() + 4, labelX), plot.bottom() - 10, 0xFFD9A441, false);
        }

        // a regua do FE/t e o passo selecionado
        g.fill(plot.x() + 1, plot.y() + 1, plot.x() + 2, plot.bottom() - 1, PduTheme.withAlpha(0xFFE4E9EF, 0xA0));
        // scaleMax is the value at the top of the plot, so this labels the vertical scale; it sits
        // below the wet strip.
        g.drawString(font, PduDayOutlook.compact(max) + " FE/t", plot.x() + 4, plot.y() + 3 + WET_H, 0xFF56606C, false);
        // stepAt returns -1 outside the plot, so no cursor is drawn; otherwise the cursor is 1
        // pixel wide at the column's centre.
        if (selectedStep >= 0 && selectedStep < steps) {
            int sx0 = stepX(plot, selectedStep, steps);
            int sx1 = Math.max(sx0 + 1, stepX(plot, selectedStep + 1, steps));
            g.fill((sx0 + sx1) / 2, plot.y() + 1, (sx0 + sx1) / 2 + 1, plot.bottom() - 1, 0xFFE4E9EF);
        }
    }

    /** A regua do tempo: marcas a cada 3 ou 6 horas, rotulos embaixo do plot sem se sobrepor. */
    private static void drawClockGrid(GuiGraphics g, Font font, PduRect r, PduDayOutlook outlook) {
        // Clamped to at least 1 so the x mapping below never divides by zero.
        int span = Math.max(1, outlook.spanTicks());
        // Plots at least 360 pixels wide get a mark every 3 hours, narrower ones every 6.
        int hoursPerMark = r.w() >= 360 ? 3 : 6;
        int labelY = r.bottom() + 2;
        int lastLabelEnd = Integer.MIN_VALUE;
        // Starts at the first whole clock hour that is a multiple of the mark spacing, then steps
        // 1000 ticks per hour. For example a start day time of 0 (06:00) with 6-hour marks gives
        // dt = 0, 6000, 12000, ...
        for (int dt = outlook.ticksToNextMark(hoursPerMark); dt < span; dt += hoursPerMark * 1000) {
            int x = r.x() + (int) ((long) (r.w() - 1) * dt / span);
            // No line at dt = 0, which would sit on the left edge and the scale ruler.
            if (dt > 0) {
                g.fill(x, r.y() + 1, x + 1, r.bottom() - 1, GRID);
            }
            String label = PduDayOutlook.clock(outlook.startDayTime() + dt);
            // Centres the label on its mark, then clamps it so it stays within the plot's width.
            x = Mth.clamp(x - font.width(label) / 2, r.x(), r.right() - font.width(label));
            // A label that would start within 4 pixels of the previous label's end is skipped; its
            // gridline is still drawn.
            if (x <= lastLabelEnd + 4) {
                continue;
            }
            g.drawString(font, label, x, labelY, 0xFF56606C, false);
            lastLabelEnd = x + font.width(label);
        }
    }

    /** Sem curva ainda: o resumo e uma barra de 24 horas, as ja aprendidas acesas, as pendentes frias. */
    private static void drawLearning(GuiGraphics g, Font font, PduRect r, PduDayOutlook outlook) {
        // Uses the short summary below 220 pixels of width.
        String head = outlook.summary(r.w() < 220);
        g.drawString(font, head, r.centerX() - font.width(head) / 2, r.centerY() - 10, 0xFF8A96A4, false);

        String sub = r.w() < 260 ? "Half the day before it forecasts" : "It forecasts once half the day has been watched";
        g.drawString(font, sub, r.centerX() - font.width(sub) / 2, r.centerY() + 2, 0xFF56606C, false);

        int columns = 24;
        // Cell width is kept between 3 and 8 pixels; for example w=200 gives (200-20)/24 = 7.
        int cell = Math.max(3, Math.min(8, (r.w() - 20) / columns));
        int bar0 = r.centerX() - cell * columns / 2;
        int barY = r.centerY() + 16;
        for (int i = 0; i < columns; i++) {
            // cell-1 leaves a 1-pixel gap between cells; the first warmBuckets cells are lit and
            // the rest stay dark.
            g.fill(bar0 + i * cell, barY, bar0 + i * cell + cell - 1, barY + 4,
                    i < outlook.warmBuckets() ? 0xFF5FBF7F : 0xFF232A33);
        }
    }

    private static int stepX(PduRect r, int step, int steps) {
        // Insets the plot by 1 pixel on each side of the outline; step == steps gives the right
        // inner edge, and the long product avoids overflow.
        return r.x() + 1 + (int) ((long) (r.w() - 2) * step / Math.max(1, steps));
    }

    private static int valueY(PduRect r, int value, int scaleMax) {
        // value/scaleMax is clamped to 0..1 and maps from bottom()-1 up to bottom()-1-(h-2).
        // Callers pass scaleMax(), which is at least 1.
        return r.bottom() - 1 - Math.round((r.h() - 2) * Mth.clamp((float) value / scaleMax, 0, 1));
    }

    /**
     * Fill colours reuse the hues of the solid lines with the alpha values shown here.
     */
    private static final int SUPPLY_FILL = PduTheme.withAlpha(0xFF5FBF7F, 0x4D);
    private static final int RAIN_FILL = PduTheme.withAlpha(0xFF5AA9D6, 0x40);
    private static final int SHORT_FILL = PduTheme.withAlpha(0xFFCF5C4A, 0x66);
    private static final int COLD_VEIL = PduTheme.withAlpha(0xFF232A33, 0xA0);
    private static final int GRID = PduTheme.withAlpha(0xFF2E3742, 0x80);
}
