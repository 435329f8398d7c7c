/*
 * Draws an accumulator's energy readout in two layouts, a battery gauge and a three-part flow
 * diagram, and each layout comes in two matching forms. The texture form writes pixels into a
 * NativeImage through TextureGraphRenderer and BitmapFont. The GUI form paints screen coordinates
 * through GuiGraphics, using larger insets and minimums. All methods are static and keep no state:
 * every value comes from the AccumulatorReadout, the DisplayTheme colours and gameTime, and
 * gameTime advances the moving dots so that drawing once per tick animates them. The flow diagram
 * draws its header, then the input rail, core bank and output rail, then the flow lines, and draws
 * the port strip last over the bottom of the bank.
 */
package com.alsator.renderer;

import com.alsator.display.DisplayTheme;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Marked client-only, so NeoForge keeps this class off a dedicated server, where NativeImage, Font
 * and GuiGraphics do not exist.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /**
     * Paints a horizontal battery: body, terminal cap, a fill bar for the charge level, three
     * quarter marks, animated runners while energy moves, and the net rate centred on top.
     */
    private static void drawAccumulatorBatteryTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 2, theme.border);
        // The cap is sized from the body, for example w=136 gives w/34=4 and h=60 gives h/3=20,
        // and it sits at x+w, outside the w by h box, so the caller must leave room on the right.
        int capW = Math.max(4, w / 34);
        int capH = Math.max(5, h / 3);
        TextureGraphRenderer.fillRect(img, x + w, y + h / 3, capW, capH, theme.border);

        int inset = 4;
        int interiorX = x + inset;
        int interiorY = y + inset;
        int interiorW = Math.max(1, w - inset * 2);
        int interiorH = Math.max(1, h - inset * 2);
        // The percentage is clamped to 0..1 before scaling, so values over 100 or below 0 cannot
        // overrun the interior. For example w=100 gives interiorW=92, and 50% gives round(46.0)=46
        // pixels.
        int fill = Math.round(interiorW * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        if (fill > 0) {
            TextureGraphRenderer.fillRect(img, interiorX, interiorY, fill, interiorH, darken(readout.state().color, 0.78F));
        }
        // i runs 1..3, so the marks fall at a quarter, half and three quarters of interiorW and
        // never on the interior edges.
        for (int i = 1; i < 4; i++) {
            TextureGraphRenderer.fillRect(img, interiorX + interiorW * i / 4, interiorY, 1, interiorH, darken(theme.border, 0.8F));
        }
        if (readout.hasEnergyFlow()) {
            int energyColor = readout.flowColor();
            int runnerW = Math.max(6, interiorW - 4);
            int baseY = y + h / 2;
            for (int i = 0; i < 4; i++) {
                // Each of the four runners starts a quarter of runnerW apart and moves 3 pixels
                // per tick. floorMod keeps the offset in 0..runnerW-1 even if the int cast of the
                // product wraps negative. For example runnerW=88, i=1 and gameTime=10 give
                // floorMod(30+22, 88)=52.
                int runnerX = interiorX + 2 + Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                if (readout.isDischargingMode()) {
                    // In discharging mode the same offset is measured back from the right interior
                    // edge, so the runners travel right to left.
                    runnerX = interiorX + interiorW - 3 - Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                }
                TextureGraphRenderer.fillRect(img, runnerX - 1, baseY - 1, 3, 3, energyColor);
            }
        }
        // The y-4 offset roughly centres one line of the bitmap font on the battery's midline.
        BitmapFont.drawCentered(img, formatEnergyRate(readout.netRate()), x, y + h / 2 - 4, w, readout.flowColor(), 1);
    }

    /**
     * Screen version of the battery. GuiGraphics.fill takes two corners instead of a width and
     * height, and the inset (5), cap minimums and runner size (5x5 instead of 3x3) are larger.
     */
    private static void drawAccumulatorBatteryGui(GuiGraphics g, Font font, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.88F));
        borderGui(g, x, y, w, h, theme.border);
        int capW = Math.max(5, w / 34);
        // The cap height is at least 8 pixels here, against 5 in the texture version.
        g.fill(x + w, y + h / 3, x + w + capW, y + h / 3 + Math.max(8, h / 3), theme.border);

        int inset = 5;
        int interiorX = x + inset;
        int interiorY = y + inset;
        int interiorW = Math.max(1, w - inset * 2);
        int interiorH = Math.max(1, h - inset * 2);
        int fill = Math.round(interiorW * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        if (fill > 0) {
            g.fill(interiorX, interiorY, interiorX + fill, interiorY + interiorH, darken(readout.state().color, 0.78F));
        }
        for (int i = 1; i < 4; i++) {
            int sx = interiorX + interiorW * i / 4;
            g.fill(sx, interiorY, sx + 1, interiorY + interiorH, darken(theme.border, 0.8F));
        }
        if (readout.hasEnergyFlow()) {
            int energyColor = readout.flowColor();
            int runnerW = Math.max(6, interiorW - 4);
            int baseY = y + h / 2;
            for (int i = 0; i < 4; i++) {
                int runnerX = interiorX + 2 + Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                if (readout.isDischargingMode()) {
                    runnerX = interiorX + interiorW - 3 - Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                }
                g.fill(runnerX - 2, baseY - 2, runnerX + 3, baseY + 3, energyColor);
            }
        }
        // Vertical centring uses half of font.lineHeight instead of a fixed offset.
        g.drawCenteredString(font, formatEnergyRate(readout.netRate()), x + w / 2, y + h / 2 - font.lineHeight / 2, readout.flowColor());
    }

    /**
     * Lays out the flow diagram on a texture: a header with input, state plus net rate, and
     * output, and below it an input rail, the core bank and an output rail joined by animated flow
     * lines.
     */
    private static void drawAccumulatorFlowDiagramTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 1, theme.border);
        // The header height is h/7 clamped to 12..18, for example h=140 gives 20, which is clamped
        // to 18.
        int headerH = Math.max(12, Math.min(18, h / 7));
        TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, headerH, darken(theme.graphBg, 0.78F));
        TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, 2, readout.flowColor());
        TextureGraphRenderer.fillRect(img, x + 1, y + headerH - 2, w - 2, 2, darken(readout.flowColor(), 0.82F));
        // The input label turns orange and the output label red only while the matching side is
        // active, otherwise they use the theme's dim colour.
        BitmapFont.drawString(img, "IN " + formatEnergyRate(readout.inputRate()), x + 5, y + 4, readout.isInputActive() ? 0xFFFFAA33 : theme.dim, 1);
        BitmapFont.drawCentered(img, readout.state().shortLabel + " " + formatEnergyRate(readout.netRate()), x, y + 4, w, readout.flowColor(), 1);
        String outHeader = "OUT " + formatEnergyRate(readout.outputRate());
        BitmapFont.drawRight(img, outHeader, x + w - 5, y + 4, readout.isOutputActive() ? 0xFFFF4444 : theme.dim, 1);

        int bodyY = y + headerH + 4;
        int bodyH = Math.max(32, h - headerH - 10);
        int gap = Math.max(5, w / 54);
        // Rails take a fifth of the width, clamped to 44..72. For example w=300 gives railW=60,
        // gap=max(5,5)=5, rightRailX=x+234, bankX=x+71 and bankW=158, which leaves exactly one gap
        // before the right rail.
        int railW = Math.max(44, Math.min(72, w / 5));
        int leftRailX = x + 6;
        int rightRailX = x + w - railW - 6;
        int bankX = leftRailX + railW + gap;
        int bankW = Math.max(42, rightRailX - bankX - gap);
        // The input line sits at a third of the body height and the output line at two thirds,
        // with minimums so they stay below the bank header on short panels.
        int inFlowY = bodyY + Math.max(12, bodyH / 3);
        int outFlowY = bodyY + Math.max(20, bodyH * 2 / 3);

        drawAccumulatorRailTexture(img, leftRailX, bodyY, railW, bodyH, "INPUT", formatEnergy(readout.totalIn()), formatEnergyRate(readout.inputRate()), readout.inputRate(), 0xFFFFAA33, true, theme, gameTime);
        drawAccumulatorCoreBankTexture(img, bankX, bodyY, bankW, bodyH, readout, theme);
        drawAccumulatorRailTexture(img, rightRailX, bodyY, railW, bodyH, "OUTPUT", formatEnergy(readout.totalOut()), formatEnergyRate(readout.outputRate()), readout.outputRate(), 0xFFFF4444, false, theme, gameTime);

        drawAccumulatorFlowTexture(img, leftRailX + railW, bankX, inFlowY, true, readout.isInputActive(), 0xFFFFAA33, theme, gameTime);
        drawAccumulatorFlowTexture(img, bankX + bankW, rightRailX, outFlowY, true, readout.isOutputActive(), 0xFFFF4444, theme, gameTime);
        // The port strip is drawn after the bank, so it overlays the bank's bottom edge, inset 5
        // pixels on each side.
        drawAccumulatorPortStripTexture(img, bankX + 5, bodyY + bodyH - 10, bankW - 10, 7, readout, theme);
    }

    /**
     * Draws one vertical rail: a title, the rate, a centre track with dots while value exceeds
     * 0.01, and the accumulated amount at the bottom. The border and accent bar switch to the
     * accent colour only when active.
     */
    private static void drawAccumulatorRailTexture(NativeImage img, int x, int y, int w, int h, String title, String amount, String rate, float value, int accent, boolean downward, DisplayTheme theme, long gameTime) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.82F));
        boolean active = value > 0.01F;
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 1, active ? accent : theme.border);
        if (active) {
            TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, 3, darken(accent, 0.90F));
        }
        BitmapFont.drawCentered(img, title, x, y + 4, w, theme.dim, 1);
        // The text limit scales with the rail width, w/6 characters but at least 5, for example 10
        // for w=60.
        BitmapFont.drawCentered(img, truncate(rate, Math.max(5, w / 6)), x, y + 17, w, active ? accent : theme.dim, 1);
        int trackX = x + w / 2;
        int trackY = y + 31;
        // The track starts 31 pixels down and stops 17 pixels above the bottom, leaving space for
        // the amount text. It is at least 8 pixels tall.
        int trackH = Math.max(8, h - 48);
        TextureGraphRenderer.fillRect(img, trackX - 1, trackY, 2, trackH, darken(theme.border, 0.68F));
        if (active) {
            int segments = 5;
            int travel = Math.max(8, trackH - 3);
            for (int i = 0; i < segments; i++) {
                int local = Math.floorMod((int)(gameTime * 3L + (long)(travel * i / segments)), travel);
                // With downward set, dots move from trackY towards the bottom. Otherwise the
                // offset is subtracted from the track end, so they climb.
                int dotY = downward ? trackY + local : trackY + travel - local;
                TextureGraphRenderer.fillRect(img, trackX - 3, dotY - 1, 6, 4, accent);
            }
        }
        BitmapFont.drawCentered(img, truncate(amount, Math.max(5, w / 6)), x, y + h - 11, w, accent, 1);
    }

    /**
     * Draws the central storage bank: a state label, the block count, a grid of cells lit in
     * proportion to the fill percentage, then the percentage and the stored energy.
     */
    private static void drawAccumulatorCoreBankTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.77F));
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 1, readout.flowColor());
        TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, 3, darken(readout.flowColor(), 0.90F));
        BitmapFont.drawString(img, readout.state().shortLabel, x + 5, y + 4, readout.flowColor(), 1);
        String blocks = "B " + formatCompact(readout.blocks());
        BitmapFont.drawRight(img, blocks, x + w - 5, y + 4, theme.dim, 1);

        int gridX = x + 8;
        int gridY = y + 18;
        int gridW = Math.max(8, w - 16);
        int gridH = Math.max(10, h - 43);
        // Column and row counts follow the grid size within 3..7 and 2..6. For example gridW=142
        // gives 7 columns, and gridH=67 gives 67/13=5 rows, with cells of (142-12)/7=18 by
        // (67-8)/5=11 pixels.
        int cols = Math.max(3, Math.min(7, gridW / 18));
        int rows = Math.max(2, Math.min(6, gridH / 13));
        int cellW = Math.max(3, (gridW - (cols - 1) * 2) / cols);
        int cellH = Math.max(4, (gridH - (rows - 1) * 2) / rows);
        // The lit count rounds the clamped fraction of all cells, for example 35 cells at 50%
        // gives round(17.5)=18.
        int filled = Math.round(cols * rows * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells fill from the bottom row upwards
                int index = (rows - 1 - row) * cols + col;
                int color = index < filled ? darken(readout.state().color, 0.82F) : darken(theme.grid, 0.72F);
                int cellX = gridX + col * (cellW + 2);
                int cellY = gridY + row * (cellH + 2);
                TextureGraphRenderer.fillRect(img, cellX, cellY, cellW, cellH, color);
                TextureGraphRenderer.drawBorder(img, cellX, cellY, cellW, cellH, 1, darken(theme.border, 0.64F));
            }
        }
        BitmapFont.drawCentered(img, String.format("%.1f%%", readout.fillPercent()), x, y + h - 22, w, readout.state().color, 1);
        BitmapFont.drawCentered(img, truncate(formatEnergy(readout.stored()), Math.max(5, w / 6)), x, y + h - 11, w, theme.text, 1);
    }

    /**
     * Draws a horizontal connector between two x positions at lineY, in either order. It draws
     * nothing when they coincide, and only a dim line while inactive.
     */
    private static void drawAccumulatorFlowTexture(NativeImage img, int startX, int endX, int lineY, boolean leftToRight, boolean active, int energyColor, DisplayTheme theme, long gameTime) {
        int left = Math.min(startX, endX);
        int right = Math.max(startX, endX);
        int width = right - left;
        if (width <= 0) {
            return;
        }
        TextureGraphRenderer.fillRect(img, left, lineY - 1, width, 2, active ? darken(energyColor, 0.72F) : darken(theme.grid, 0.70F));
        if (!active) {
            return;
        }
        int segments = 4;
        // Four dots spaced a quarter of the travel apart move 4 pixels per tick, a little faster
        // than the rail dots. leftToRight chooses whether the offset is added to the left end or
        // subtracted from the right end.
        int travel = Math.max(8, width - 2);
        for (int i = 0; i < segments; i++) {
            int local = Math.floorMod((int)(gameTime * 4L + (long)(travel * i / segments)), travel);
            int dotX = leftToRight ? left + 1 + local : right - 2 - local;
            TextureGraphRenderer.fillRect(img, dotX - 1, lineY - 3, 4, 6, energyColor);
        }
    }

    /**
     * Shows up to ten connector lamps, lighting the first round(connectors) of them after clamping
     * that count to 0..10.
     */
    private static void drawAccumulatorPortStripTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.74F));
        int lit = Math.max(0, Math.min(10, Math.round(readout.connectors())));
        int dotW = Math.max(4, w / 14);
        // Centring uses nine pitches, the distance from the first lamp to the last, and at least 2
        // pixels of margin. For example w=148 gives dotW=10 and a start of x+29.
        int startX = x + Math.max(2, (w - dotW * 9) / 2);
        for (int i = 0; i < 10; i++) {
            int color = i < lit ? 0xFFFFAA33 : darken(theme.grid, 0.80F);
            TextureGraphRenderer.fillRect(img, startX + i * dotW, y + Math.max(1, h / 2 - 1), 3, 3, color);
        }
    }

    /**
     * Screen version of the flow diagram with a taller header (h/6 clamped to 18..24), wider rails
     * (74..110), bigger gaps and the same drawing order.
     */
    private static void drawAccumulatorFlowDiagramGui(GuiGraphics g, Font font, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        int headerH = Math.max(18, Math.min(24, h / 6));
        g.fill(x + 1, y + 1, x + w - 1, y + headerH, darken(theme.graphBg, 0.78F));
        g.fill(x + 1, y + 1, x + w - 1, y + 4, readout.flowColor());
        g.fill(x + 1, y + headerH - 3, x + w - 1, y + headerH, darken(readout.flowColor(), 0.82F));
        g.drawString(font, "IN " + formatEnergyRate(readout.inputRate()), x + 6, y + 6, readout.isInputActive() ? 0xFFFFAA33 : theme.dim);
        g.drawCenteredString(font, readout.state().shortLabel + " " + formatEnergyRate(readout.netRate()), x + w / 2, y + 6, readout.flowColor());
        String outHeader = "OUT " + formatEnergyRate(readout.outputRate());
        // The output label is right-aligned by measuring it with font.width, 6 pixels in from the
        // border.
        g.drawString(font, outHeader, x + w - font.width(outHeader) - 6, y + 6, readout.isOutputActive() ? 0xFFFF4444 : theme.dim);

        int bodyY = y + headerH + 6;
        int bodyH = Math.max(48, h - headerH - 12);
        int gap = Math.max(8, w / 50);
        int railW = Math.max(74, Math.min(110, w / 5));
        int leftRailX = x + 8;
        int rightRailX = x + w - railW - 8;
        int bankX = leftRailX + railW + gap;
        // The bank is at least 70 wide, so on narrow panels it can run into the right rail.
        int bankW = Math.max(70, rightRailX - bankX - gap);
        int inFlowY = bodyY + Math.max(20, bodyH / 3);
        int outFlowY = bodyY + Math.max(32, bodyH * 2 / 3);

        drawAccumulatorRailGui(g, font, leftRailX, bodyY, railW, bodyH, "INPUT", formatEnergy(readout.totalIn()), formatEnergyRate(readout.inputRate()), readout.inputRate(), 0xFFFFAA33, true, theme, gameTime);
        drawAccumulatorCoreBankGui(g, font, bankX, bodyY, bankW, bodyH, readout, theme);
        drawAccumulatorRailGui(g, font, rightRailX, bodyY, railW, bodyH, "OUTPUT", formatEnergy(readout.totalOut()), formatEnergyRate(readout.outputRate()), readout.outputRate(), 0xFFFF4444, false, theme, gameTime);

        drawAccumulatorFlowGui(g, leftRailX + railW, bankX, inFlowY, true, readout.isInputActive(), 0xFFFFAA33, theme, gameTime);
        drawAccumulatorFlowGui(g, bankX + bankW, rightRailX, outFlowY, true, readout.isOutputActive(), 0xFFFF4444, theme, gameTime);
        // The strip is inset 8 pixels on each side and sits 16 pixels above the body bottom, at 10
        // pixels tall.
        drawAccumulatorPortStripGui(g, bankX + 8, bodyY + bodyH - 16, bankW - 16, 10, readout, theme);
    }

    /**
     * Screen version of a rail. Text is trimmed to w-8 pixels by truncateGui instead of a
     * character count, and the track keeps 62 pixels of the height for labels.
     */
    private static void drawAccumulatorRailGui(GuiGraphics g, Font font, int x, int y, int w, int h, String title, String amount, String rate, float value, int accent, boolean downward, DisplayTheme theme, long gameTime) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.82F));
        boolean active = value > 0.01F;
        borderGui(g, x, y, w, h, active ? accent : theme.border);
        if (active) {
            g.fill(x + 1, y + 1, x + w - 1, y + 5, darken(accent, 0.90F));
        }
        g.drawCenteredString(font, title, x + w / 2, y + 6, theme.dim);
        g.drawCenteredString(font, truncateGui(font, rate, w - 8), x + w / 2, y + 20, active ? accent : theme.dim);
        int trackX = x + w / 2;
        int trackY = y + 38;
        int trackH = Math.max(12, h - 62);
        g.fill(trackX - 1, trackY, trackX + 1, trackY + trackH, darken(theme.border, 0.68F));
        if (active) {
            int segments = 5;
            int travel = Math.max(8, trackH - 4);
            for (int i = 0; i < segments; i++) {
                int local = Math.floorMod((int)(gameTime * 3L + (long)(travel * i / segments)), travel);
                int dotY = downward ? trackY + local : trackY + travel - local;
                // Dots here are 9 pixels wide and 5 tall, centred on the 2-pixel track.
                g.fill(trackX - 4, dotY - 1, trackX + 5, dotY + 4, accent);
            }
        }
        g.drawCenteredString(font, truncateGui(font, amount, w - 8), x + w / 2, y + h - font.lineHeight - 6, accent);
    }

    /**
     * Screen version of the core bank, with 3-pixel cell gaps, cells at least 5x6, and
     * bottom-first filling as in the texture version.
     */
    private static void drawAccumulatorCoreBankGui(GuiGraphics g, Font font, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.77F));
        borderGui(g, x, y, w, h, readout.flowColor());
        g.fill(x + 1, y + 1, x + w - 1, y + 5, darken(readout.flowColor(), 0.90F));
        g.drawString(font, readout.state().shortLabel, x + 8, y + 6, readout.flowColor());
        String blocks = "Blocks " + formatCompact(readout.blocks());
        g.drawString(font, blocks, x + w - font.width(blocks) - 8, y + 6, theme.dim);

        int gridX = x + 10;
        int gridY = y + 24;
        int gridW = Math.max(12, w - 20);
        int gridH = Math.max(16, h - 58);
        // One column per 25 pixels and one row per 18 pixels, under the same 3..7 and 2..6 limits.
        int cols = Math.max(3, Math.min(7, gridW / 25));
        int rows = Math.max(2, Math.min(6, gridH / 18));
        int cellW = Math.max(5, (gridW - (cols - 1) * 3) / cols);
        int cellH = Math.max(6, (gridH - (rows - 1) * 3) / rows);
        int filled = Math.round(cols * rows * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells fill from the bottom row upwards
                int index = (rows - 1 - row) * cols + col;
                int color = index < filled ? darken(readout.state().color, 0.82F) : darken(theme.grid, 0.72F);
                int cellX = gridX + col * (cellW + 3);
                int cellY = gridY + row * (cellH + 3);
                g.fill(cellX, cellY, cellX + cellW, cellY + cellH, color);
                borderGui(g, cellX, cellY, cellW, cellH, darken(theme.border, 0.64F));
            }
        }

        // The percentage sits two text lines above the bottom and the stored energy one line
        // above, both measured from font.lineHeight.
        g.drawCenteredString(font, String.format("%.1f%%", readout.fillPercent()), x + w / 2, y + h - font.lineHeight * 2 - 7, readout.state().color);
        g.drawCenteredString(font, truncateGui(font, formatEnergy(readout.stored()), w - 12), x + w / 2, y + h - font.lineHeight - 5, theme.text);
    }

    /**
     * Screen version of the connector. It has the same ordering of ends, the same early returns
     * and the same 4 pixels per tick, with 5x7 dots.
     */
    private static void drawAccumulatorFlowGui(GuiGraphics g, int startX, int endX, int lineY, boolean leftToRight, boolean active, int energyColor, DisplayTheme theme, long gameTime) {
        int left = Math.min(startX, endX);
        int right = Math.max(startX, endX);
        int width = right - left;
        if (width <= 0) {
            return;
        }
        g.fill(left, lineY - 1, right, lineY + 1, active ? darken(energyColor, 0.72F) : darken(theme.grid, 0.70F));
        if (!active) {
            return;
        }
        int segments = 4;
        int travel = Math.max(8, width - 2);
        for (int i = 0; i < segments; i++) {
            int local = Math.floorMod((int)(gameTime * 4L + (long)(travel * i / segments)), travel);
            int dotX = leftToRight ? left + 1 + local : right - 2 - local;
            g.fill(dotX - 2, lineY - 3, dotX + 3, lineY + 4, energyColor);
        }
    }

    /**
     * Screen version of the port strip. Lamps are 4 pixels wide and at least 6 apart, and each
     * lamp's top and bottom have minimum offsets of 2 and 6.
     */
    private static void drawAccumulatorPortStripGui(GuiGraphics g, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.74F));
        int lit = Math.max(0, Math.min(10, Math.round(readout.connectors())));
        int dotW = Math.max(6, w / 14);
        int startX = x + Math.max(2, (w - dotW * 9) / 2);
        for (int i = 0; i < 10; i++) {
            int color = i < lit ? 0xFFFFAA33 : darken(theme.grid, 0.80F);
            g.fill(startX + i * dotW, y + Math.max(2, h / 2 - 1), startX + i * dotW + 4, y + Math.max(6, h / 2 + 3), color);
        }
    }

}
