/*
 * Draws the client-side panel layouts for an oil pumpjack, a diesel process flow and a velocity
 * sensor. Each view exists twice with the same geometry: a texture form that paints into a
 * NativeImage through fillRect-style calls taking x, y, width and height, and a GUI form that
 * paints through GuiGraphics.fill, which takes two corner points. The GUI forms use larger minimum
 * sizes and offsets. Every method is static and keeps no state between calls. Values come from a
 * DieselProcessReadout passed in, or from a VelocityReadout resolved from a SourceSelection, and
 * animation depends only on the caller's time value.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Dedicated rendering for specialized display modes.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Lays out the pumpjack screen as a header row, a row of four metric cards along the bottom
     * and the animated diagram in the space between them. The cards are placed first because the
     * diagram's height is measured from their top edge.
     */
    private static void renderOilPumpjackGui(GuiGraphics graphics, Font font, int x, int y,
            int width, int height, SourceSelection selection, DieselProcessReadout readout,
            DisplayTheme theme, long time) {
        // Padding grows with the panel but never falls below 10; at width 280 it is max(10, 10) =
        // 10.
        int pad = Math.max(10, width / 28);
        int headerY = y + pad;
        graphics.drawString(font, "OIL PUMPJACK", x + pad, headerY - 2, theme.text);
        // The label's width budget keeps 120 px clear on the right for the 108 px badge and a 12
        // px gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120),
                x + pad, headerY + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, headerY - 2, 108, 16,
                readout.state().label, readout.state().color);

        // The summary row is anchored to the bottom padding: at height 200 the card height is
        // max(30, 25) = 30, so summaryY is y + 160 and the cards end exactly at y + 190.
        int summaryY = y + height - pad - Math.max(30, height / 8);
        // The three 8 px gaps between four cards account for the 24 subtracted here; at width 280
        // each card is (280 - 20 - 24) / 4 = 59 px, and the row spans 4 * 59 + 24 = 260 px.
        int cardWidth = (width - pad * 2 - 24) / 4;
        int cardHeight = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, summaryY, cardWidth, cardHeight, "DEPOSIT",
                readout.oilLabel(), theme, readout.fillColor(theme));
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, summaryY, cardWidth, cardHeight,
                "PIPE", readout.pipeLabel(), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, summaryY, cardWidth, cardHeight,
                "PUMP", readout.processing() ? "ACTIVE" : "IDLE", theme, readout.state().color);
        // The flow value is drawn in the fixed color only while the pump is processing, and falls
        // back to the dim theme color when idle.
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 3, summaryY, cardWidth, cardHeight,
                "FLOW", readout.flowNodeValue(), theme, readout.processing() ? 0xFFFFAA33 : theme.dim);

        // The diagram takes whatever lies between the header and the cards, less a 10 px gap, with
        // a minimum of 70; with the numbers above it gets max(70, 160 - 38 - 10) = 112 px.
        int diagramY = headerY + 28;
        // When the panel is too short, the 70 px minimum lets the diagram run down over the cards.
        int diagramHeight = Math.max(70, summaryY - diagramY - 10);
        drawOilPumpjackDiagramGui(graphics, font, x + pad, diagramY, width - pad * 2, diagramHeight,
                readout, theme, time);
    }

    /**
     * Paints the pumpjack diagram into a texture using widths and heights, not end coordinates.
     * Its geometry mirrors drawOilPumpjackDiagramGui with smaller minimums.
     */
    private static void drawOilPumpjackDiagramTexture(NativeImage image, int x, int y, int width,
            int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);

        // The ground line sits two fifths of the way down, but at least 24 px from the top, which
        // leaves room for the beam and the status text above it.
        int groundY = y + Math.max(24, height * 2 / 5);
        TextureGraphRenderer.fillRect(image, x + 1, groundY, width - 2, 3, darken(theme.border, 0.9f));
        // The space below the 3 px ground strip, less 4 px, is split into three bands. At height
        // 100 the ground is 40 px down and each of the first two bands is (100 - 40 - 4) / 3 = 18
        // px.
        int texturePoolHeight = Math.max(5, (y + height - groundY - 4) / 3);
        TextureGraphRenderer.fillRect(image, x + 1, groundY + 3, width - 2, texturePoolHeight,
                darken(theme.graphBg, 0.62f));
        TextureGraphRenderer.fillRect(image, x + 1, groundY + 3 + texturePoolHeight, width - 2, texturePoolHeight,
                darken(theme.border, 0.58f));
        // The bottom band takes the remainder, not a third. With the same numbers it is 100 - 40 -
        // 36 - 4 = 20 px, starts 79 px down and ends at row 99, just inside the frame.
        TextureGraphRenderer.fillRect(image, x + 1, groundY + 3 + texturePoolHeight * 2, width - 2,
                Math.max(1, height - (groundY - y) - texturePoolHeight * 2 - 4),
                darken(0xFFFF4444, 0.38f));

        // All the beam, head and crank positions are derived from the left edge and the width, so
        // the figure scales with the diagram.
        int pivotX = x + width / 2;
        int beamLeft = x + Math.max(18, width / 6);
        int beamRight = pivotX + Math.max(28, width / 5);
        int beamY = groundY - 1;
        // The bob moves only while processing: the sine of time * 0.22 scaled by 5 gives -5..5.
        // Idle panels get 0, so the rod and oil column stay still.
        int runPhase = readout.processing() ? Math.round((float) Math.sin(time * 0.22f) * 5f) : 0;
        int headX = beamLeft + Math.max(30, width / 5);
        int headY = groundY - Math.max(22, height / 4);
        int pumpRodX = headX;
        // Integer halving keeps the rod's own movement within -2..2 px, while the oil column below
        // uses the full runPhase.
        int pumpRodY = headY + runPhase / 2;

        // These two segments meet at the head, giving the A-frame that supports the beam.
        drawSegmentTexture(image, beamLeft, beamY, headX, headY, darken(theme.border, 0.82f));
        drawSegmentTexture(image, headX - 18, beamY, headX, headY, darken(theme.border, 0.82f));
        TextureGraphRenderer.fillRect(image, beamLeft - 4, beamY - 2, headX - beamLeft + 18, 4,
                darken(theme.border, 0.68f));
        // The pump rod is the one beam part colored by the readout state, so it also serves as the
        // status indicator.
        drawSegmentTexture(image, pumpRodX - Math.max(22, width / 10), headY + 5, beamRight, pumpRodY,
                readout.state().color);
        TextureGraphRenderer.fillRect(image, headX - 3, headY - 3, 6, 6, theme.accent);

        // The crank sits left of the head and above the ground by at least 12 px, inside an 18 px
        // square frame.
        int crankX = beamLeft + Math.max(12, width / 12);
        int crankY = beamY - Math.max(12, height / 10);
        // The crank end traces an ellipse 7 px wide and 5 px tall, using the same 0.22 rate as the
        // bob. The crank keeps turning even when idle; only its color changes.
        int crankEndX = crankX + Math.round((float) Math.cos(time * 0.22f) * 7f);
        int crankEndY = crankY + Math.round((float) Math.sin(time * 0.22f) * 5f);
        TextureGraphRenderer.drawBorder(image, crankX - 9, crankY - 9, 18, 18, 1, theme.border);
        drawSegmentTexture(image, crankX, crankY, crankEndX, crankEndY,
                readout.processing() ? theme.accent : theme.dim);
        drawSegmentTexture(image, crankEndX, crankEndY, headX - 10, headY + 3,
                readout.processing() ? 0xFFFF8844 : theme.dim);

        // The well pipe runs from the rod's height down to 4 px above the bottom edge, to the
        // right of the pivot.
        int pipeX = pivotX + Math.max(18, width / 8);
        int oilTop = pumpRodY;
        TextureGraphRenderer.fillRect(image, pipeX - 3, oilTop, 6, y + height - oilTop - 4,
                darken(theme.border, 0.74f));
        // The inner oil line starts runPhase lower and ends runPhase higher, so it appears to pump
        // as the bob moves.
        TextureGraphRenderer.fillRect(image, pipeX - 1, oilTop + runPhase, 2, y + height - oilTop - 8 - runPhase,
                readout.processing() ? readout.fillColor(theme) : theme.dim);

        // The deposit gauge is centered on the pipe near the bottom, at least 24 px wide and 7 px
        // tall.
        int wellDepositW = Math.max(24, width / 4);
        int wellDepositH = Math.max(7, height / 10);
        int wellDepositX = pipeX - wellDepositW / 2;
        int wellDepositY = y + height - wellDepositH - 5;
        float depositFill = readout.depositVisualPercent();
        TextureGraphRenderer.drawBorder(image, wellDepositX, wellDepositY, wellDepositW, wellDepositH, 1,
                darken(readout.fillColor(theme), 0.8f));
        // The fill width is never less than 1 px, so an empty deposit still shows a sliver. At
        // width 40 and a fill of 0.5, the bar is round(38 * 0.5) = 19 px.
        TextureGraphRenderer.fillRect(image, wellDepositX + 1, wellDepositY + 1,
                Math.max(1, Math.round((wellDepositW - 2) * depositFill)),
                wellDepositH - 2, darken(readout.fillColor(theme), 0.72f));

        // Falling drops are drawn only while processing.
        if (readout.processing()) {
            int dropperCount = 5;
            int dropperLength = Math.max(10, y + height - oilTop - 16);
            for (int i = 0; i < dropperCount; i++) {
                // The five drops start spaced by a fifth of the track and advance 2 px per time
                // unit. floorMod wraps them into 0..length-1, so with a length of 50 the offsets
                // 0, 10, 20, 30, 40 at time 0 become 10, 20, 30, 40, 0 at time 5.
                int dropOffset = Math.floorMod((int) (time * 2L + i * dropperLength / dropperCount), dropperLength);
                TextureGraphRenderer.fillRect(image, pipeX - 2, y + height - 10 - dropOffset, 4, 3,
                        readout.fillColor(theme));
            }
        }

        // The status word and the pipe label are drawn last, so they sit on top of the diagram.
        BitmapFont.drawCentered(image, readout.processing() ? "EXTRACTING" : "STANDBY", x, y + 5, width,
                readout.state().color, 1);
        BitmapFont.drawCentered(image, readout.pipeLabel(), x, y + height - 14, width, theme.dim, 1);
    }

    /**
     * GUI form of the pumpjack diagram. GuiGraphics.fill takes corner pairs with exclusive ends,
     * so every size here is written as a start plus an extent.
     */
    private static void drawOilPumpjackDiagramGui(GuiGraphics graphics, Font font, int x, int y,
            int width, int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9f));
        borderGui(graphics, x, y, width, height, theme.border);

        // The GUI ground line is 4 px thick with a 34 px minimum offset. Below it, the first two
        // bands are each a third of what remains, less 5 px, and the last band runs to the frame's
        // bottom row.
        int groundY = y + Math.max(34, height * 2 / 5);
        graphics.fill(x + 1, groundY, x + width - 1, groundY + 4, darken(theme.border, 0.9f));
        int pumpPoolHeight = Math.max(7, (y + height - groundY - 5) / 3);
        graphics.fill(x + 1, groundY + 4, x + width - 1, groundY + 4 + pumpPoolHeight,
                darken(theme.graphBg, 0.62f));
        graphics.fill(x + 1, groundY + 4 + pumpPoolHeight, x + width - 1,
                groundY + 4 + pumpPoolHeight * 2, darken(theme.border, 0.58f));
        graphics.fill(x + 1, groundY + 4 + pumpPoolHeight * 2, x + width - 1, y + height - 1,
                darken(0xFFFF4444, 0.38f));

        int pivotX = x + width / 2;
        int beamLeft = x + Math.max(28, width / 6);
        int beamRight = pivotX + Math.max(44, width / 5);
        int beamY = groundY - 1;
        // The bob swings ±7 here, against ±5 in the texture form, to suit the larger GUI figure.
        int runPhase = readout.processing() ? Math.round((float) Math.sin(time * 0.22f) * 7f) : 0;
        int headX = beamLeft + Math.max(44, width / 5);
        int headY = groundY - Math.max(34, height / 4);
        int pumpRodX = headX;
        int pumpRodY = headY + runPhase / 2;

        drawSegmentGui(graphics, beamLeft, beamY, headX, headY, darken(theme.border, 0.82f));
        drawSegmentGui(graphics, headX - 22, beamY, headX, headY, darken(theme.border, 0.82f));
        // The beam bar runs from 5 px left of beamLeft to 18 px right of the head, and is 6 px
        // tall around beamY.
        graphics.fill(beamLeft - 5, beamY - 3, headX + 18, beamY + 3, darken(theme.border, 0.68f));
        drawSegmentGui(graphics, pumpRodX - Math.max(28, width / 10), headY + 6, beamRight,
                pumpRodY, readout.state().color);
        graphics.fill(headX - 4, headY - 4, headX + 4, headY + 4, theme.accent);

        int crankX = beamLeft + Math.max(18, width / 12);
        int crankY = beamY - Math.max(18, height / 10);
        int crankEndX = crankX + Math.round((float) Math.cos(time * 0.22f) * 10f);
        int crankEndY = crankY + Math.round((float) Math.sin(time * 0.22f) * 7f);
        borderGui(graphics, crankX - 12, crankY - 12, 24, 24, theme.border);
        drawSegmentGui(graphics, crankX, crankY, crankEndX, crankEndY,
                readout.processing() ? theme.accent : theme.dim);
        drawSegmentGui(graphics, crankEndX, crankEndY, headX - 12, headY + 4,
                readout.processing() ? 0xFFFF8844 : theme.dim);

        int pipeX = pivotX + Math.max(28, width / 8);
        int oilTop = pumpRodY;
        // The pipe casing is 8 px wide, and the oil line inside it is 2 px wide; both are trimmed
        // by runPhase as in the texture form.
        graphics.fill(pipeX - 4, oilTop, pipeX + 4, y + height - 5, darken(theme.border, 0.74f));
        graphics.fill(pipeX - 1, oilTop + runPhase, pipeX + 1, y + height - 9 - runPhase,
                readout.processing() ? readout.fillColor(theme) : theme.dim);

        int oilWellW = Math.max(44, width / 4);
        int oilWellH = Math.max(12, height / 10);
        int oilWellX = pipeX - oilWellW / 2;
        int oilWellY = y + height - oilWellH - 7;
        float wellFill = readout.depositVisualPercent();
        borderGui(graphics, oilWellX, oilWellY, oilWellW, oilWellH,
                darken(readout.fillColor(theme), 0.8f));
        // The fill bar's right edge is its left edge plus at least 1 px, so an empty well still
        // shows one column.
        graphics.fill(oilWellX + 1, oilWellY + 1, oilWellX + 1 + Math.max(1,
                Math.round((oilWellW - 2) * wellFill)), oilWellY + oilWellH - 1,
                darken(readout.fillColor(theme), 0.72f));

        if (readout.processing()) {
            int dropperCount = 5;
            int dropperLength = Math.max(12, y + height - oilTop - 18);
            for (int i = 0; i < dropperCount; i++) {
                // This is the same wrapping drop schedule as the texture form. Each drop here is 4
                // px tall, drawn 12 px above the bottom minus its offset.
                int dropOffset = Math.floorMod((int) (time * 2L + i * dropperLength / dropperCount), dropperLength);
                graphics.fill(pipeX - 2, y + height - 12 - dropOffset, pipeX + 2,
                        y + height - 8 - dropOffset, readout.fillColor(theme));
            }
        }

        graphics.drawCenteredString(font, readout.processing() ? "EXTRACTING" : "STANDBY",
                x + width / 2, y + 7, readout.state().color);
        graphics.drawCenteredString(font, readout.pipeLabel(), x + width / 2, y + height - 16,
                theme.dim);
    }

    // Draws a 3px-thick line by stepping along the longer axis.
    private static void drawSegmentTexture(NativeImage image, int x1, int y1, int x2, int y2, int color) {
        // Stepping along the longer axis places one stamp per pixel of that axis. max(1, ...)
        // avoids dividing by zero when both ends coincide; in that case the same point is stamped
        // twice.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= steps; i++) {
            // Integer division truncates, so from (0,0) to (4,2) the points are (0,0), (1,0),
            // (2,1), (3,1) and (4,2).
            int px = x1 + (x2 - x1) * i / steps;
            int py = y1 + (y2 - y1) * i / steps;
            // Each point gets a 3x3 square centered on it, which gives the line its thickness.
            TextureGraphRenderer.fillRect(image, px - 1, py - 1, 3, 3, color);
        }
    }

    /**
     * Same stepping as drawSegmentTexture, for GuiGraphics.
     */
    private static void drawSegmentGui(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= steps; i++) {
            int px = x1 + (x2 - x1) * i / steps;
            int py = y1 + (y2 - y1) * i / steps;
            // With exclusive end coordinates, px - 1 to px + 2 covers 3 pixels, matching the 3x3
            // stamp of the texture form.
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
    }

    /**
     * Draws three labeled nodes left to right (input, process, output) with an animated connector
     * between each neighboring pair, all inside one framed box.
     */
    private static void drawDieselProcessFlowTexture(NativeImage image, int x, int y, int width,
            int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        int connectorGap = Math.max(6, width / 34);
        // An 8 px margin on each side accounts for the 16 subtracted here. At width 300 the gap is
        // 8 and each node is (300 - 16 - 16) / 3 = 89 px, giving x positions of +8, +105 and +202
        // and ending at +291.
        int nodeWidth = Math.max(42, (width - connectorGap * 2 - 16) / 3);
        int nodeHeight = Math.max(24, height - 16);
        int nodeY = y + 8;
        int poolX = x + 8;
        int processX = poolX + nodeWidth + connectorGap;
        // Each node's x position follows the previous one, so all three share one width and the
        // same gap.
        int outputX = processX + nodeWidth + connectorGap;

        drawDieselNodeTexture(image, poolX, nodeY, nodeWidth, nodeHeight, readout.inputNodeLabel(),
                readout.volumeLabel(), readout.fillColor(theme), theme);
        drawDieselNodeTexture(image, processX, nodeY, nodeWidth, nodeHeight, readout.processNodeLabel(),
                readout.state().shortLabel, readout.state().color, theme);
        drawDieselNodeTexture(image, outputX, nodeY, nodeWidth, nodeHeight, readout.outputNodeLabel(),
                readout.outputNodeValue(), theme.accent, theme);

        // The first connector's animation flag is on whenever the fill percent is above zero, even
        // if nothing is being processed.
        drawAccumulatorFlowTexture(image, poolX + nodeWidth, processX, nodeY + nodeHeight / 2,
                true, readout.fillPercent() > 0f, readout.fillColor(theme), theme, time);
        // The second connector is flagged by processing, so output flow shows only while the
        // process runs.
        drawAccumulatorFlowTexture(image, processX + nodeWidth, outputX, nodeY + nodeHeight / 2,
                true, readout.processing(), theme.accent, theme, time);
    }

    /**
     * GUI form of the process flow, with larger minimum gap, node width and node height.
     */
    private static void drawDieselProcessFlowGui(GuiGraphics graphics, Font font, int x, int y,
            int width, int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9f));
        borderGui(graphics, x, y, width, height, theme.border);
        int connectorGap = Math.max(8, width / 34);
        // At width 300 the GUI gap is max(8, 8) = 8, so the nodes have the same 89 px width as the
        // texture form.
        int nodeWidth = Math.max(54, (width - connectorGap * 2 - 16) / 3);
        int nodeHeight = Math.max(34, height - 16);
        int nodeY = y + 8;
        int poolX = x + 8;
        int processX = poolX + nodeWidth + connectorGap;
        int outputX = processX + nodeWidth + connectorGap;

        drawDieselNodeGui(graphics, font, poolX, nodeY, nodeWidth, nodeHeight, readout.inputNodeLabel(),
                readout.volumeLabel(), readout.fillColor(theme), theme);
        drawDieselNodeGui(graphics, font, processX, nodeY, nodeWidth, nodeHeight, readout.processNodeLabel(),
                readout.state().shortLabel, readout.state().color, theme);
        drawDieselNodeGui(graphics, font, outputX, nodeY, nodeWidth, nodeHeight, readout.outputNodeLabel(),
                readout.outputNodeValue(), theme.accent, theme);

        drawAccumulatorFlowGui(graphics, poolX + nodeWidth, processX, nodeY + nodeHeight / 2,
                true, readout.fillPercent() > 0f, readout.fillColor(theme), theme, time);
        drawAccumulatorFlowGui(graphics, processX + nodeWidth, outputX, nodeY + nodeHeight / 2,
                true, readout.processing(), theme.accent, theme, time);
    }

    /**
     * Fills the whole texture with the velocity layout, sized from the image itself. The parts
     * stack top to bottom: title, centered bar, three cards, then a trend sparkline that takes the
     * remaining height.
     */
    private static void renderVelocitySensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        VelocityReadout readout = resolveVelocityReadout(selection);
        // Without a resolved readout, a placeholder message is drawn and nothing else.
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for velocity data");
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        // Titles are drawn at double scale only on images at least 360 px wide.
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "VELOCITY SENSOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // The label's character budget assumes 6 px per character at the title scale, with a floor
        // of 12. At width 400, pad is 14 and the budget is (400 - 28) / 12 = 31 characters.
        BitmapFont.drawString(image,
                truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        // The 92 px badge is aligned to the right padding, just below the title line.
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12,
                readout.state().label, readout.state().color);

        int barX = pad;
        int barY = pad + BitmapFont.textHeight(titleScale) + 22;
        int barWidth = width - pad * 2;
        int barHeight = Math.max(16, height / 10);
        drawCenteredBarTexture(image, barX, barY, barWidth, barHeight, readout.axisVelocity(), 32.0f, theme,
                readout.state().color);
        BitmapFont.drawCentered(image, formatSignedCompact(readout.axisVelocity()), barX, barY - 14, barWidth,
                theme.text, width >= 360 ? 2 : 1);
        BitmapFont.drawCentered(image, "Sensor-axis velocity", barX, barY + barHeight + 3, barWidth, theme.dim, 1);

        int cardY = barY + barHeight + 18;
        // Three cards share the padded width with two 6 px gaps; at width 400 each card is (400 -
        // 28 - 12) / 3 = 120 px.
        int cardWidth = (width - pad * 2 - 12) / 3;
        int cardHeight = Math.max(22, height / 8);
        drawMetricCardTexture(image, pad, cardY, cardWidth, cardHeight, "DIR", readout.state().shortLabel, theme,
                readout.state().color);
        drawMetricCardTexture(image, pad + cardWidth + 6, cardY, cardWidth, cardHeight, "HORIZ",
                formatCompact(readout.horizontalVelocity()), theme, theme.accent);
        // Math.round rounds halves upward, so a signed strength of -7.5 shows as -7 and 7.5 shows
        // as 8.
        drawMetricCardTexture(image, pad + (cardWidth + 6) * 2, cardY, cardWidth, cardHeight, "SIGNAL",
                Integer.toString(Math.round(readout.signedRedstone())), theme, 0xFF00CC66);

        int trendY = cardY + cardHeight + 10;
        // The sparkline takes all the height left below the cards, less the padding and 4 px, but
        // never less than 18 px.
        drawSparklineTexture(image, pad, trendY, width - pad * 2, Math.max(18, height - trendY - pad - 4),
                readout.trendChannel().getStore(), theme, readout.state().color, "Velocity trend");
    }

    /**
     * GUI form of the velocity view, drawn into the rectangle the caller gives. The bar's vertical
     * position is a fixed offset from the top, not derived from font scale.
     */
    private static void renderVelocitySensorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            SourceSelection selection, DisplayTheme theme) {
        VelocityReadout readout = resolveVelocityReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for velocity data");
            return;
        }
        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "VELOCITY SENSOR", x + pad, y + pad - 2, theme.text);
        // As in the pumpjack header, 120 px are kept clear for the 108 px badge.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10,
                theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label,
                readout.state().color);

        int barX = x + pad;
        // The 31 px offset clears the two header text rows and leaves room for the value text 14
        // px above the bar.
        int barY = y + pad + 31;
        int barWidth = width - pad * 2;
        int barHeight = Math.max(24, height / 9);
        drawCenteredBarGui(graphics, barX, barY, barWidth, barHeight, readout.axisVelocity(), 32.0f, theme,
                readout.state().color);
        graphics.drawCenteredString(font, formatSignedCompact(readout.axisVelocity()), x + width / 2, barY - 14,
                theme.text);
        graphics.drawCenteredString(font, "Sensor-axis velocity", x + width / 2, barY + barHeight + 4, theme.dim);

        int cardY = barY + barHeight + 18;
        // Two 8 px gaps account for the 16 subtracted here.
        int cardWidth = (width - pad * 2 - 16) / 3;
        int cardHeight = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardWidth, cardHeight, "DIR", readout.state().shortLabel,
                theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, cardY, cardWidth, cardHeight, "HORIZ",
                formatCompact(readout.horizontalVelocity()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, cardY, cardWidth, cardHeight, "SIGNAL",
                Integer.toString(Math.round(readout.signedRedstone())), theme, 0xFF00CC66);

        // The sparkline extends to the bottom padding, with a minimum height of 24 px.
        int trendY = cardY + cardHeight + 12;
        drawSparklineGui(graphics, x + pad, trendY, barWidth, Math.max(24, y + height - trendY - pad),
                readout.trendChannel().getStore(), font, theme, readout.state().color, "Velocity trend");
    }

    /**
     * Mutable bag of per-source values passed into the render methods. The list and map fields
     * start out empty rather than null.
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
        /**
         * A LinkedHashMap keeps entries in the order they were put in, so iterating it follows
         * insertion order.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Immutable velocity values for one render. The trend channel supplies the sparkline's data
     * store, and state supplies the labels and colors used throughout the view.
     */
    private record VelocityReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float axisVelocity,
            float horizontalVelocity,
            float redstoneStrength,
            float signedRedstone,
            float headingYaw,
            float forwardX,
            float forwardZ,
            String headingSource,
            float headingConfidence,
            boolean velocityAssistReady,
            StateInfo state) {

        /**
         * True only when both forward components are numbers and the vector's squared length
         * exceeds 1.0E-4, meaning its length is over 0.01.
         */
        private boolean hasForwardVector() {
            // NaN is checked first for each component. For example, (0.005, 0.005) has a squared
            // length of 5.0E-5 and counts as no vector.
            return !Float.isNaN(forwardX)
                    && !Float.isNaN(forwardZ)
                    && forwardX * forwardX + forwardZ * forwardZ > 1.0E-4f;
        }
    }
}
