/*
 * Both entry points resolve a diesel-process readout from the selected source and draw a waiting
 * message when none resolves. Otherwise they branch on the readout's source type: oil pumpjacks
 * and distillation towers get their own layouts, and every other type gets a generic stack of
 * title, valve bar, four metric cards and a flow diagram. Each layout exists twice. The texture
 * path draws into a NativeImage with the bitmap font, sized from the image, and the GUI path draws
 * through GuiGraphics at screen offsets with a Font. The frame counter is passed unchanged into
 * every animated helper, so all motion on one panel advances together.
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
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Per-source-type visual templates. Draws a selected source as a dense,
 * animated mini-dashboard, either into a panel texture or directly in a GUI.
 * Time-based animation uses the {@code frame} counter.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /** Resolved channels, settings and cycle position for one selected source. */
    private static final class SourceSelection {
        String sourceId, sourceType, label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<StatsDisplayPanelBE.DataChannel> channels;
        /**
         * These collections start empty rather than null. Code that iterates them never needs a
         * null check, and the LinkedHashMap keeps types in insertion order.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount, aeroLiveSourceCount;
        /**
         * Position and total used to build the cycle indicator in the texture header; the GUI
         * layouts do not show it.
         */
        int cycleIndex, cycleCount;
    }

    /**
     * Order matters: the null readout is handled first, then the two dedicated layouts. The
     * generic layout below only runs for other source types.
     */
    private static void renderDieselProcessTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long frame) {
        DieselProcessReadout readout = resolveDieselProcessReadout(selection);
        // A null readout means no diesel data could be resolved, so the whole panel becomes a
        // placeholder message instead of partial gauges.
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for diesel plant data");
            return;
        }
        if ("Oil Pumpjack".equals(readout.sourceType())) {
            renderOilPumpjackTexture(image, selection, readout, theme, frame);
            return;
        }
        if ("Diesel Distillation Tower".equals(readout.sourceType())) {
            renderDieselDistillationTexture(image, selection, readout, theme, frame);
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Margin scales with width but never drops below 8px. At 560px wide it is 20; at 128px,
        // 128/28 gives 4, so 8 is used.
        int margin = Math.max(8, width / 28);
        // Titles are drawn at double size from 360px up; the cycle text, subtitle and badge text
        // stay at scale 1.
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, selection.sourceType.toUpperCase(), margin, margin, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        // The character budget assumes 6px per glyph times the title scale, with a floor of 12. At
        // width 560, margin 20 and scale 2 this is (560 - 40) / 12 = 43 characters. Math.max(1,
        // scale) only guards the divisor.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, scale)))), margin, margin + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        // The badge is 92px wide and right-aligned on the subtitle row, so the subtitle can run
        // underneath it when the label is long.
        drawBadgeTexture(image, width - margin - 92, margin + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int valveX = margin;
        int valveY = margin + BitmapFont.textHeight(scale) + 20;
        int valveW = width - margin * 2;
        // The bar is a tenth of the height with an 18px floor, so a 320px image gives 32px.
        int valveH = Math.max(18, height / 10);
        // fillPercent is a 0–100 value, and the tracker takes it divided down to a 0–1 fraction.
        // The readout's processing flag and the frame are forwarded so the tracker can animate.
        BrassTrackerRenderer.drawHorizontalTexture(image, valveX, valveY, valveW, valveH, BlockPos.ZERO, trackerSlot(selection, 28),
            readout.fillPercent() / 100f, 0f, 0.20f, 0xFFFF4444, 0.20f, 0xFFFF8844, 0.80f, 0xFFFFAA33,
                readout.state().color, readout.processing(), frame);
        // The volume label sits 11px above the bar, inside the 20px gap left below the subtitle.
        BitmapFont.drawCentered(image, readout.volumeLabel(), valveX, valveY - 11, valveW, theme.text, 1);
        BitmapFont.drawCentered(image, readout.topLine(), valveX, valveY + valveH + 3, valveW, readout.state().color, 1);

        int cardY = valveY + valveH + 18;
        // Four cards share the inner width, minus three 6px gaps (18px). At width 560 and margin
        // 20 each card is (560 - 40 - 18) / 4 = 125px, and card i starts at valveX + 131 * i.
        int cardW = (width - margin * 2 - 18) / 4;
        int cardH = Math.max(22, height / 8);
        drawMetricCardTexture(image, valveX, cardY, cardW, cardH, "FILL", String.format("%.1f%%", readout.fillPercent()), theme, readout.fillColor(theme));
        // The PROCESS card is tinted only while the readout reports processing; otherwise it uses
        // the dim theme colour.
        drawMetricCardTexture(image, valveX + cardW + 6, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.processing() ? 0xFFFFAA33 : theme.dim);
        drawMetricCardTexture(image, valveX + (cardW + 6) * 2, cardY, cardW, cardH, readout.auxLabel(), readout.auxValue(), theme, theme.accent);
        drawMetricCardTexture(image, valveX + (cardW + 6) * 3, cardY, cardW, cardH, "BLOCKS", formatCompact(readout.blocks()), theme, theme.text);

        int flowY = cardY + cardH + 10;
        // The flow diagram takes what is left down to the bottom margin but keeps at least 38px.
        // On short images it can therefore extend past the margin.
        int flowH = Math.max(38, height - flowY - margin);
        drawDieselProcessFlowTexture(image, valveX, flowY, valveW, flowH, readout, theme, frame);
    }

    /**
     * Mirrors the texture layout in screen space. The differences are larger minimum sizes, 8px
     * card gaps and no cycle indicator.
     */
    private static void renderDieselProcessGui(GuiGraphics g, Font font, int x, int y, int width, int height,
                                               SourceSelection selection, DisplayTheme theme, long frame) {
        DieselProcessReadout readout = resolveDieselProcessReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(g, font, x, y, width, height, theme, "Waiting for diesel plant data");
            return;
        }
        if ("Oil Pumpjack".equals(readout.sourceType())) {
            renderOilPumpjackGui(g, font, x, y, width, height, selection, readout, theme, frame);
            return;
        }
        if ("Diesel Distillation Tower".equals(readout.sourceType())) {
            renderDieselDistillationGui(g, font, x, y, width, height, selection, readout, theme, frame);
            return;
        }
        int margin = Math.max(10, width / 28);
        g.drawString(font, selection.sourceType.toUpperCase(), x + margin, y + margin - 2, theme.text);
        // Subtracting 120px leaves room for the 108px badge plus spacing, so the truncated label
        // does not run under it.
        g.drawString(font, truncateGui(font, selection.label, width - margin * 2 - 120), x + margin, y + margin + 10, theme.dim);
        drawBadgeGui(g, font, x + width - margin - 108, y + margin - 2, 108, 16, readout.state().label, readout.state().color);

        int valveX = x + margin;
        int valveY = y + margin + 28;
        int valveW = width - margin * 2;
        int valveH = Math.max(28, height / 8);
        BrassTrackerRenderer.drawHorizontalGui(g, valveX, valveY, valveW, valveH, BlockPos.ZERO, trackerSlot(selection, 28),
            readout.fillPercent() / 100f, 0f, 0.20f, 0xFFFF4444, 0.20f, 0xFFFF8844, 0.80f, 0xFFFFAA33,
                readout.state().color, readout.processing(), frame);
        g.drawCenteredString(font, readout.volumeLabel(), x + width / 2, valveY - 12, theme.text);
        g.drawCenteredString(font, readout.topLine(), x + width / 2, valveY + valveH + 4, readout.state().color);

        int cardY = valveY + valveH + 18;
        // Three 8px gaps between four cards account for the 24px subtracted here.
        int cardW = (width - margin * 2 - 24) / 4;
        int cardH = Math.max(30, height / 8);
        drawMetricCardGui(g, font, x + margin, cardY, cardW, cardH, "FILL", String.format("%.1f%%", readout.fillPercent()), theme, readout.fillColor(theme));
        drawMetricCardGui(g, font, x + margin + cardW + 8, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.processing() ? 0xFFFFAA33 : theme.dim);
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 2, cardY, cardW, cardH, readout.auxLabel(), readout.auxValue(), theme, theme.accent);
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 3, cardY, cardW, cardH, "BLOCKS", formatCompact(readout.blocks()), theme, theme.text);

        int flowY = cardY + cardH + 12;
        // Height is measured from the panel's own y offset, unlike the texture version which
        // starts at zero. The 48px floor can push it below the panel bottom.
        int flowH = Math.max(48, y + height - flowY - margin);
        drawDieselProcessFlowGui(g, font, x + margin, flowY, valveW, flowH, readout, theme, frame);
    }

    /**
     * This layout is built bottom-up. Cards are pinned to the bottom margin first, and the tower
     * diagram gets whatever height remains between the header and the cards.
     */
    private static void renderDieselDistillationTexture(NativeImage image, SourceSelection selection,
                                                        DieselProcessReadout readout, DisplayTheme theme, long frame) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;

        BitmapFont.drawString(image, "DISTILLATION TOWER", margin, margin, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, scale)))),
                margin, margin + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 92, margin + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int cardH = Math.max(22, height / 8);
        // Anchoring the cards to the image bottom keeps them in place regardless of how tall the
        // diagram ends up.
        int cardY = height - margin - cardH;
        int cardW = (width - margin * 2 - 18) / 4;
        drawMetricCardTexture(image, margin, cardY, cardW, cardH, "CRUDE", readout.volumeLabel(), theme, readout.fillColor(theme));
        drawMetricCardTexture(image, margin + cardW + 6, cardY, cardW, cardH, "HEAT", readout.heatLabel(), theme, readout.heatColor(theme));
        drawMetricCardTexture(image, margin + (cardW + 6) * 2, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.state().color);
        drawMetricCardTexture(image, margin + (cardW + 6) * 3, cardY, cardW, cardH, "TOWER", readout.towerShapeLabel(), theme, theme.text);

        int diagramY = margin + BitmapFont.textHeight(scale) + 22;
        // The 54px floor wins when the gap between header and cards is small, and then the diagram
        // overlaps the card row.
        int diagramH = Math.max(54, cardY - diagramY - 8);
        drawDistillationTowerDiagramTexture(image, margin, diagramY, width - margin * 2, diagramH, readout, theme, frame);
    }

    /**
     * GUI twin of the distillation texture layout, with cards pinned to the bottom of the given
     * area and a 74px minimum diagram.
     */
    private static void renderDieselDistillationGui(GuiGraphics g, Font font, int x, int y, int width, int height,
                                                    SourceSelection selection, DieselProcessReadout readout,
                                                    DisplayTheme theme, long frame) {
        int margin = Math.max(10, width / 28);
        g.drawString(font, "DISTILLATION TOWER", x + margin, y + margin - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, width - margin * 2 - 120), x + margin, y + margin + 10, theme.dim);
        drawBadgeGui(g, font, x + width - margin - 108, y + margin - 2, 108, 16, readout.state().label, readout.state().color);

        int cardH = Math.max(30, height / 8);
        int cardY = y + height - margin - cardH;
        int cardW = (width - margin * 2 - 24) / 4;
        drawMetricCardGui(g, font, x + margin, cardY, cardW, cardH, "CRUDE", readout.volumeLabel(), theme, readout.fillColor(theme));
        drawMetricCardGui(g, font, x + margin + cardW + 8, cardY, cardW, cardH, "HEAT", readout.heatLabel(), theme, readout.heatColor(theme));
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 2, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.state().color);
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 3, cardY, cardW, cardH, "TOWER", readout.towerShapeLabel(), theme, theme.text);

        int diagramY = y + margin + 28;
        int diagramH = Math.max(74, cardY - diagramY - 10);
        drawDistillationTowerDiagramGui(g, font, x + margin, diagramY, width - margin * 2, diagramH, readout, theme, frame);
    }

    /**
     * Lays out a crude node on the left, a centred tower, and gasoline and diesel nodes on the
     * right aligned with the tower's top and bottom. Animated connectors join the nodes to the
     * tower, with bubbles and a centred status line on top.
     */
    private static void drawDistillationTowerDiagramTexture(NativeImage image, int x, int y, int width, int height,
                                                            DieselProcessReadout readout, DisplayTheme theme, long frame) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);

        int sideW = Math.max(44, width / 5);
        int sideH = Math.max(18, height / 5);
        int towerW = Math.max(34, width / 6);
        // The tower leaves 22px below it for the heat bar, with a 48px floor.
        int towerH = Math.max(48, height - 22);
        int cx = x + width / 2;
        int towerX = cx - towerW / 2;
        int towerY = y + 10;
        int crudeX = x + 8;
        int crudeY = y + height / 2 - sideH / 2;
        int outX = x + width - sideW - 8;
        int gasY = towerY + 2;
        // The diesel node's bottom edge sits 2px above the tower's bottom, mirroring the gasoline
        // node's 2px offset at the top.
        int dieselY = towerY + towerH - sideH - 2;

        // The crude node shows a whole-number percentage, or EMPTY when the fill is exactly zero
        // or less.
        drawDieselNodeTexture(image, crudeX, crudeY, sideW, sideH, "CRUDE",
                readout.fillPercent() > 0 ? String.format("%.0f%%", readout.fillPercent()) : "EMPTY",
                readout.fillColor(theme), theme);
        drawDieselNodeTexture(image, outX, gasY, sideW, sideH, "GASOLINE", readout.processing() ? "VAPOR" : "HOLD",
                0xFFFF8844, theme);
        drawDieselNodeTexture(image, outX, dieselY, sideW, sideH, "DIESEL", readout.processing() ? "FLOW" : "HOLD",
                0xFFFFAA33, theme);

        TextureGraphRenderer.fillRect(image, towerX, towerY, towerW, towerH, darken(theme.graphBg, 0.68f));
        TextureGraphRenderer.drawBorder(image, towerX, towerY, towerW, towerH, 2, readout.state().color);
        // Tray count is the rounded tower height clamped to 3..8. The loop draws one fewer
        // separator, splitting the tower into equal bands: a height of 5.4 rounds to 5 and gives
        // lines at 1/5 through 4/5 of towerH.
        int shown = Math.max(3, Math.min(8, Math.round(readout.towerHeight())));
        for (int i = 1; i < shown; i++) {
            int ty = towerY + i * towerH / shown;
            TextureGraphRenderer.fillRect(image, towerX + 3, ty, towerW - 6, 1, darken(theme.border, 0.82f));
        }
        // Fill is clamped to 0..1 of the inner height, which is inset 3px at top and bottom. With
        // towerH 100 and 50% fill, round(94 * 0.5) = 47px rises from the inner bottom edge.
        int fillH = Math.round((towerH - 6) * Mth.clamp(readout.fillPercent() / 100f, 0f, 1f));
        if (fillH > 0) {
            TextureGraphRenderer.fillRect(image, towerX + 3, towerY + towerH - 3 - fillH, towerW - 6,
                    fillH, darken(readout.fillColor(theme), 0.58f));
        }
        // The heat strip sits 2px under the tower and is at least 4px tall, tinted by the
        // readout's heat colour.
        TextureGraphRenderer.fillRect(image, towerX + 5, towerY + towerH + 2, towerW - 10, Math.max(4, height / 16),
                readout.heatColor(theme));

        // Rising bubbles inside the tower while it is processing
        if (readout.processing()) {
            int span = Math.max(8, towerH - 12);
            for (int i = 0; i < 8; i++) {
                // Each bubble's phase advances 2px per frame and wraps at span. Bubbles are offset
                // by span/8 so they start spread along the column.
                int phase = Math.floorMod((int) (frame * 2 + i * span / 8), span);
                // Horizontal position drifts one pixel per frame, shifted 7px per bubble.
                // Math.max(1, ...) keeps the modulus non-zero.
                int px = towerX + 6 + Math.floorMod((int) (frame + i * 7L), Math.max(1, towerW - 12));
                // Subtracting the phase from a fixed bottom point makes each bubble climb, then
                // jump back to the bottom when the phase wraps.
                int py = towerY + towerH - 8 - phase;
                TextureGraphRenderer.fillRect(image, px, py, 3, 3, i % 2 == 0 ? 0xFFFF8844 : 0xFFFFAA33);
            }
        }
        // The crude feed line is active whenever any crude is present. The two output lines below
        // are active only while processing.
        drawAccumulatorFlowTexture(image, crudeX + sideW, towerX, crudeY + sideH / 2, true,
                readout.fillPercent() > 0, readout.fillColor(theme), theme, frame);
        drawAccumulatorFlowTexture(image, towerX + towerW, outX, gasY + sideH / 2, true,
                readout.processing(), 0xFFFF8844, theme, frame);
        drawAccumulatorFlowTexture(image, towerX + towerW, outX, dieselY + sideH / 2, true,
                readout.processing(), 0xFFFFAA33, theme, frame);
        // The status line is centred over the tower widened by 8px on each side, so slightly
        // longer text still centres on it.
        BitmapFont.drawCentered(image, readout.distillationLine(), towerX - 8, towerY + towerH / 2 - 5,
                towerW + 16, theme.text, 1);
    }

    /**
     * Same diagram in screen space with larger minimums, a 4px fill inset and 4px bubbles. Fill
     * rectangles are given as corner pairs rather than width and height.
     */
    private static void drawDistillationTowerDiagramGui(GuiGraphics g, Font font, int x, int y, int width, int height,
                                                        DieselProcessReadout readout, DisplayTheme theme, long frame) {
        g.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.90f));
        borderGui(g, x, y, width, height, theme.border);

        int sideW = Math.max(58, width / 5);
        int sideH = Math.max(32, height / 5);
        int towerW = Math.max(48, width / 6);
        int towerH = Math.max(72, height - 26);
        int cx = x + width / 2;
        int towerX = cx - towerW / 2;
        int towerY = y + 12;
        int crudeX = x + 10;
        int crudeY = y + height / 2 - sideH / 2;
        int outX = x + width - sideW - 10;
        int gasY = towerY + 2;
        int dieselY = towerY + towerH - sideH - 2;

        drawDieselNodeGui(g, font, crudeX, crudeY, sideW, sideH, "CRUDE",
                readout.fillPercent() > 0 ? String.format("%.0f%%", readout.fillPercent()) : "EMPTY",
                readout.fillColor(theme), theme);
        drawDieselNodeGui(g, font, outX, gasY, sideW, sideH, "GASOLINE", readout.processing() ? "VAPOR" : "HOLD",
                0xFFFF8844, theme);
        drawDieselNodeGui(g, font, outX, dieselY, sideW, sideH, "DIESEL", readout.processing() ? "FLOW" : "HOLD",
                0xFFFFAA33, theme);

        g.fill(towerX, towerY, towerX + towerW, towerY + towerH, darken(theme.graphBg, 0.68f));
        borderGui(g, towerX, towerY, towerW, towerH, readout.state().color);
        int shown = Math.max(3, Math.min(8, Math.round(readout.towerHeight())));
        for (int i = 1; i < shown; i++) {
            int ty = towerY + i * towerH / shown;
            g.fill(towerX + 4, ty, towerX + towerW - 4, ty + 1, darken(theme.border, 0.82f));
        }
        // Inner height here is towerH - 8 because of the 4px inset on both ends.
        int fillH = Math.round((towerH - 8) * Mth.clamp(readout.fillPercent() / 100f, 0f, 1f));
        if (fillH > 0) {
            g.fill(towerX + 4, towerY + towerH - 4 - fillH, towerX + towerW - 4, towerY + towerH - 4,
                    darken(readout.fillColor(theme), 0.58f));
        }
        g.fill(towerX + 7, towerY + towerH + 3, towerX + towerW - 7, towerY + towerH + 3 + Math.max(7, height / 16),
                readout.heatColor(theme));

        // Rising bubbles inside the tower while it is processing
        if (readout.processing()) {
            int span = Math.max(10, towerH - 14);
            for (int i = 0; i < 8; i++) {
                int phase = Math.floorMod((int) (frame * 2 + i * span / 8), span);
                int px = towerX + 8 + Math.floorMod((int) (frame + i * 7L), Math.max(1, towerW - 16));
                int py = towerY + towerH - 10 - phase;
                g.fill(px, py, px + 4, py + 4, i % 2 == 0 ? 0xFFFF8844 : 0xFFFFAA33);
            }
        }
        drawAccumulatorFlowGui(g, crudeX + sideW, towerX, crudeY + sideH / 2, true,
                readout.fillPercent() > 0, readout.fillColor(theme), theme, frame);
        drawAccumulatorFlowGui(g, towerX + towerW, outX, gasY + sideH / 2, true,
                readout.processing(), 0xFFFF8844, theme, frame);
        drawAccumulatorFlowGui(g, towerX + towerW, outX, dieselY + sideH / 2, true,
                readout.processing(), 0xFFFFAA33, theme, frame);
        // Vertical centring uses half the font's line height, so the text sits on the tower's
        // midline.
        g.drawCenteredString(font, readout.distillationLine(), towerX + towerW / 2, towerY + towerH / 2 - font.lineHeight / 2, theme.text);
    }

    /**
     * Uses the same header and bottom-pinned card row as the distillation layout, but with
     * deposit, pipe, pump and flow cards. The pumpjack diagram gets the middle band with a 48px
     * floor.
     */
    private static void renderOilPumpjackTexture(NativeImage image, SourceSelection selection,
                                                 DieselProcessReadout readout, DisplayTheme theme, long frame) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "OIL PUMPJACK", margin, margin, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, scale)))),
                margin, margin + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 92, margin + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int cardH = Math.max(22, height / 8);
        int cardY = height - margin - cardH;
        int cardW = (width - margin * 2 - 18) / 4;
        drawMetricCardTexture(image, margin, cardY, cardW, cardH, "DEPOSIT", readout.oilLabel(), theme, readout.fillColor(theme));
        drawMetricCardTexture(image, margin + cardW + 6, cardY, cardW, cardH, "PIPE", readout.pipeLabel(), theme, theme.accent);
        // The PUMP card reads ACTIVE or IDLE from the readout's processing flag and is coloured by
        // its state.
        drawMetricCardTexture(image, margin + (cardW + 6) * 2, cardY, cardW, cardH, "PUMP", readout.processing() ? "ACTIVE" : "IDLE", theme, readout.state().color);
        // The FLOW card is tinted only while processing; otherwise it uses the dim theme colour.
        drawMetricCardTexture(image, margin + (cardW + 6) * 3, cardY, cardW, cardH, "FLOW", readout.flowNodeValue(), theme, readout.processing() ? 0xFFFFAA33 : theme.dim);

        int diagramY = margin + BitmapFont.textHeight(scale) + 22;
        // As in the distillation layout, the minimum height can make the diagram overlap the cards
        // when the image is short.
        int diagramH = Math.max(48, cardY - diagramY - 8);
        drawOilPumpjackDiagramTexture(image, margin, diagramY, width - margin * 2, diagramH, readout, theme, frame);
    }

}
