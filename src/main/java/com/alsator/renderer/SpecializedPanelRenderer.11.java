/*
 * Draws the capacitor-bank and flow-meter panels in two forms: into a NativeImage texture through
 * TextureGraphRenderer and BitmapFont, and onto the screen through GuiGraphics. A SourceSelection
 * carries the chosen source's label and data channels. The flow-meter views read their numbers
 * straight from those channels, while the bank views take a CapacitorBankReadout and derive state
 * text and colours from it. Each top-level render method lays out a header, a main graphic and a
 * row of three metric cards from the width and height it is given, then hands those sub-rectangles
 * to the draw helpers. The tick argument drives every animation: chevron scroll, low-charge pulse
 * and border blink.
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
 * Client-only holder of static drawing helpers; it is never instantiated and keeps no state
 * between calls.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * The sign of rate carries the direction: positive means charging, negative means draining and
     * zero means neither. fillPct is on a 0–100 scale, and enduranceTicks is a count of game
     * ticks.
     */
    private record CapacitorBankReadout(float stored, float capacity, float fillPct, int rate, int blocks,
            int layers, int enduranceTicks) {
        boolean charging() {
            return this.rate > 0;
        }

        boolean draining() {
            return this.rate < 0;
        }

        /**
         * Checks run in priority order, so an empty bank reads DEPLETED whatever its rate. Because
         * the threshold is 99.5, a bank at 99.6% already shows FULL.
         */
        String stateLabel() {
            if (this.stored <= 0.0f) {
                return "DEPLETED";
            }
            if (this.fillPct >= 99.5f) {
                return "FULL";
            }
            return this.charging() ? "CHARGING" : (this.draining() ? "DISCHARGING" : "HOLDING");
        }

        /**
         * The colour follows the same precedence as stateLabel, except that a full bank still
         * takes the charging or draining colour when its rate is non-zero.
         */
        int stateColor(DisplayTheme theme) {
            if (this.stored <= 0.0f) {
                return 0xFFE04A4A;
            }
            if (this.charging()) {
                return 0xFF40D080;
            }
            if (this.draining()) {
                return 0xFFE0A030;
            }
            return theme.accent;
        }

        /**
         * Bands are red below 20%, amber below 50% and green from 50% up. For example, 35.0 falls
         * in the amber band.
         */
        int chargeColor() {
            if (this.fillPct < 20.0f) {
                return 0xFFFF4A4A;
            }
            if (this.fillPct < 50.0f) {
                return 0xFFFFBA3C;
            }
            return 0xFF58DC7A;
        }
    }

    /**
     * Mutable per-render bundle read by the render methods. The two collections start empty rather
     * than null, and the LinkedHashMap keeps its entries in insertion order.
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

    /**
     * Falls back to the unsupported placeholder until a readout can be resolved. Otherwise it
     * stacks the parts top to bottom: header, then a cell stack on the left, and on the right an
     * energy rail, a large percentage, stored/capacity text and a projection chart, with three
     * cards below.
     */
    private static void renderCapacitorBankGui(GuiGraphics graphics, Font font, int x, int y, int width,
            int height, SourceSelection selection, DisplayTheme theme, long tick) {
        CapacitorBankReadout bank = resolveCapacitorBankReadout(selection);
        if (bank == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for bank data");
            return;
        }
        // Padding grows with width but never drops below 10; a 420 px panel gets 420/28 = 15.
        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "CAPACITOR BANK", x + pad, y + pad - 2, theme.text);
        // The 122 px kept free leaves room for the 108 px state badge at the right edge plus a
        // gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - (pad * 2) - 122),
                x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16,
                bank.stateLabel(), bank.stateColor(theme));

        int contentTop = y + pad + 28;
        // Reserves 52 px under the main block for the card row, and keeps at least 70 px however
        // small the panel is.
        int blockSpace = Math.max(70, height - (contentTop - y) - pad - 52);
        // The cell stack takes a seventh of the width, clamped to 34–84 px; at 420 px that gives
        // 60.
        int stackWidth = Math.max(34, Math.min(84, width / 7));
        drawCellStackGui(graphics, font, x + pad, contentTop, stackWidth, blockSpace, bank, theme, tick);

        int railX = x + pad + stackWidth + 14;
        int railWidth = (x + width) - pad - railX;
        // The rail uses a quarter of the block height, at least 24 px, which leaves room under it
        // for the percentage and the chart.
        int railHeight = Math.max(24, blockSpace / 4);
        drawEnergyRailGui(graphics, railX, contentTop, railWidth, railHeight, bank, theme, tick);

        int percentY = contentTop + railHeight + 10;
        // Scaling by 2 around a translated origin draws the percentage at double size. The
        // push/pop pair keeps that scale from leaking into later draws.
        graphics.pose().pushPose();
        graphics.pose().translate(railX, percentY, 0.0f);
        graphics.pose().scale(2.0f, 2.0f, 1.0f);
        graphics.drawString(font, String.format("%.1f%%", bank.fillPct()), 0, 0, bank.chargeColor());
        graphics.pose().popPose();
        graphics.drawString(font, formatEnergy(bank.stored()) + "  /  " + formatEnergy(bank.capacity()),
                railX, percentY + 22, theme.text);

        int trendY = percentY + 36;
        // Whatever space is left in the block, down to a 22 px minimum, goes to the projection
        // chart.
        int trendHeight = Math.max(22, (contentTop + blockSpace - trendY) - 4);
        if (trendHeight > 16) {
            drawThroughputSparkGui(graphics, railX, trendY, railWidth, trendHeight, bank, theme, tick);
        }

        int cardsY = contentTop + blockSpace + 8;
        int availableCards = (x + width - pad) - railX;
        // Three cards share the right-hand column, with two 8 px gaps accounted for by the 16
        // subtracted.
        int cardWidth = (availableCards - 16) / 3;
        int cardHeight = Math.max(28, height / 9);
        // The sign is chosen separately and the magnitude is formatted from Math.abs, so a rate of
        // -300 shows as "-" followed by the formatted 300, then "/t".
        drawMetricCardGui(graphics, font, railX, cardsY, cardWidth, cardHeight, "FLOW",
                (bank.rate() >= 0 ? "+" : "-") + formatEnergy(Math.abs(bank.rate())) + "/t", theme,
                bank.stateColor(theme));
        // The label switches with direction, but the value is the same enduranceTicks. Zero or
        // less shows a placeholder clock.
        drawMetricCardGui(graphics, font, railX + cardWidth + 8, cardsY, cardWidth, cardHeight,
                bank.charging() ? "FULL IN" : "EMPTY IN",
                bank.enduranceTicks() > 0 ? fmClock(bank.enduranceTicks()) : "--:--", theme,
                theme.accent);
        drawMetricCardGui(graphics, font, railX + ((cardWidth + 8) * 2), cardsY, cardWidth, cardHeight,
                "CELLS", bank.blocks() + " / " + bank.layers() + "L", theme, theme.accent);
    }

    /**
     * Texture form of the cell stack. Layers fill bottom-up and only the partly filled layer
     * pulses. It uses 3 px insets where the GUI form uses 4, and writes a layer caption under the
     * box.
     */
    private static void drawCellStackTexture(NativeImage image, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        int layers = Math.max(1, bank.layers());
        // Converts percent into whole layers. At 62.5% with 4 layers, filled is 2.5, so layers 0
        // and 1 are full, layer 2 is half full and layer 3 is empty.
        float filled = (bank.fillPct() / 100.0f) * layers;
        int layerH = Math.max(3, (height - 6) / layers);
        // Below 20% charge the partial cell oscillates between 0.4 and 1.0 brightness. At higher
        // charge, pulse is 1 and scaleColor leaves the colour unchanged.
        float pulse = bank.fillPct() < 20.0f ? 0.7f + (0.3f * (float) Math.sin(tick * 0.05)) : 1.0f;
        for (int layer = 0; layer < layers; layer++) {
            // Layer 0 sits at the bottom: each layer is placed layerH further up from the 3 px
            // bottom inset.
            int cellY = y + height - 3 - ((layer + 1) * layerH);
            float cellFill = Mth.clamp(filled - layer, 0.0f, 1.0f);
            int cellW = width - 6;
            TextureGraphRenderer.fillRect(image, x + 3, cellY + 1, cellW, layerH - 2, 0xFF141A22);
            if (cellFill > 0.0f) {
                // Only a partly filled layer takes the pulsing colour; full layers stay at steady
                // brightness.
                int color = cellFill < 1.0f ? scaleColor(bank.chargeColor(), pulse) : bank.chargeColor();
                TextureGraphRenderer.fillRect(image, x + 3, cellY + 1,
                        Math.max(1, Math.round(cellW * cellFill)), layerH - 2, color);
            }
        }
        BitmapFont.drawCentered(image, layers + " LAYER", x, y + height + 3, width, theme.dim, 1);
    }

    /**
     * GUI counterpart of drawCellStackTexture with the same fill maths. graphics.fill takes corner
     * coordinates, so the widths are turned into right edges.
     */
    private static void drawCellStackGui(GuiGraphics graphics, Font font, int x, int y, int width,
            int height, CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, theme.graphBg);
        outlineGui(graphics, x, y, width, height, theme.border);
        int layers = Math.max(1, bank.layers());
        float filled = (bank.fillPct() / 100.0f) * layers;
        // With many layers, each one still gets at least 4 px, so the stack can run past the top
        // of the box.
        int layerH = Math.max(4, (height - 8) / layers);
        float pulse = bank.fillPct() < 20.0f ? 0.7f + (0.3f * (float) Math.sin(tick * 0.05)) : 1.0f;
        for (int layer = 0; layer < layers; layer++) {
            int cellY = y + height - 4 - ((layer + 1) * layerH);
            float cellFill = Mth.clamp(filled - layer, 0.0f, 1.0f);
            int cellW = width - 8;
            graphics.fill(x + 4, cellY + 1, x + 4 + cellW, cellY + layerH - 1, 0xFF141A22);
            if (cellFill > 0.0f) {
                int color = cellFill < 1.0f ? scaleColor(bank.chargeColor(), pulse) : bank.chargeColor();
                graphics.fill(x + 4, cellY + 1, x + 4 + Math.max(1, Math.round(cellW * cellFill)),
                        cellY + layerH - 1, color);
            }
        }
    }

    /**
     * Texture rail: evenly spaced bars scroll right while charging and left while draining, at a
     * speed that grows with the size of the rate.
     */
    private static void drawEnergyRailTexture(NativeImage image, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        // Zero flow has no direction to animate, so a centred label takes the place of the
        // chevrons.
        if (bank.rate() == 0) {
            BitmapFont.drawCentered(image, "NO FLOW", x, y + (height / 2) - 3, width, theme.dim, 1);
            return;
        }
        int color = bank.stateColor(theme);
        int chevronW = Math.max(6, width / 14);
        int spacing = chevronW * 3;
        // Speed scales with |rate| against 8192 and is clamped to 0.05–0.35 before the 1.5 factor.
        // A rate of 4096 gives 0.5, which clamps to 0.35, so the speed is 0.525 px per tick.
        float speed = Mth.clamp(Math.abs(bank.rate()) / 8192.0f, 0.05f, 0.35f) * 1.5f;
        // Scroll offset of the chevrons, wrapped into [0, spacing)
        int shift = (int) (tick * speed * (bank.charging() ? 1 : -1) % spacing + spacing) % spacing;
        // Starting one spacing to the left lets a bar enter smoothly from the left edge. At tick
        // 100, speed 0.525 and spacing 30, shift is 22 while charging and 7 while draining;
        // endpoints are clipped 2 px inside the border.
        for (int start = -spacing + shift; start < width; start += spacing) {
            int startX = Math.max(x + 2, x + start);
            int endX = Math.min(x + width - 2, x + start + chevronW);
            if (endX > startX) {
                TextureGraphRenderer.fillRect(image, startX, y + 3, endX - startX, height - 6, color);
            }
        }
    }

    /**
     * Same chevron animation as the texture rail with an 8 px minimum bar width. Here zero flow
     * leaves the rail blank instead of writing a label.
     */
    private static void drawEnergyRailGui(GuiGraphics graphics, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, theme.graphBg);
        outlineGui(graphics, x, y, width, height, theme.border);
        if (bank.rate() == 0) {
            return;
        }
        int color = bank.stateColor(theme);
        int chevronW = Math.max(8, width / 14);
        int spacing = chevronW * 3;
        float speed = Mth.clamp(Math.abs(bank.rate()) / 8192.0f, 0.05f, 0.35f) * 1.5f;
        // Scroll offset of the chevrons, wrapped into [0, spacing)
        int shift = (int) (tick * speed * (bank.charging() ? 1 : -1) % spacing + spacing) % spacing;
        for (int start = -spacing + shift; start < width; start += spacing) {
            int startX = Math.max(x + 2, x + start);
            int endX = Math.min(x + width - 2, x + start + chevronW);
            if (endX > startX) {
                graphics.fill(startX, y + 3, endX, y + height - 3, color);
            }
        }
    }

    /**
     * Draws a projection rather than recorded history: the line runs from the current fill toward
     * full while charging or toward empty while draining, across the whole width. It stays flat
     * when there is no rate or no endurance.
     */
    private static void drawThroughputSparkGui(GuiGraphics graphics, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, theme.graphBg);
        outlineGui(graphics, x, y, width, height, theme.border);
        // Draws three horizontal grid lines at quarter heights.
        for (int iy = 1; iy < 4; iy++) {
            int lineY = y + (height * iy / 4);
            graphics.fill(x + 1, lineY, x + width - 1, lineY + 1, theme.grid);
        }
        float fill = Mth.clamp(bank.fillPct() / 100.0f, 0.0f, 1.0f);
        int eta = bank.enduranceTicks() > 0 ? bank.enduranceTicks() : 0;
        int color = bank.chargeColor();
        int prevPy = -1;
        for (int step = 0; step < width - 2; step++) {
            float t = (float) step / Math.max(1, width - 3);
            float value;
            // Each column step maps to t from 0 to 1, so the last column reaches 1.0 when charging
            // or 0 when draining.
            if (eta <= 0 || bank.rate() == 0) {
                value = fill;
            } else if (bank.charging()) {
                value = Mth.clamp(fill + ((1.0f - fill) * t), 0.0f, 1.0f);
            } else {
                value = Mth.clamp(fill - (fill * t), 0.0f, 1.0f);
            }
            int py = y + height - 2 - Math.round((height - 4) * value);
            // A column at 10% brightness fills the area under the curve, and the brighter segment
            // joins it to the previous column's height so steep slopes stay continuous.
            graphics.fill(x + 1 + step, py, x + 2 + step, y + height - 1, scaleColor(color, 0.10f));
            if (prevPy >= 0) {
                graphics.fill(x + 1 + step, Math.min(prevPy, py), x + 2 + step,
                        Math.max(prevPy, py) + 1, color);
            }
            prevPy = py;
        }
    }

    /**
     * Draws four one-pixel strips; the side strips leave out the top and bottom rows so each
     * corner pixel is filled only once.
     */
    private static void outlineGui(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * One vertical bar per layer, left to right, filled bottom-up by the same layer split used in
     * the cell stack. It pulses in the 0.5–1.0 range below 20% charge and draws nothing more when
     * too little height remains under the caption.
     */
    private static void drawBankDistributionTexture(NativeImage image, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "CHARGE BY LAYER", x + 4, y + 3, theme.dim, 1);
        int barTop = y + BitmapFont.textHeight(1) + 7;
        int barHeight = height - (barTop - y) - 5;
        if (barHeight <= 4) {
            return;
        }
        int layers = Math.max(1, bank.layers());
        // The gap shrinks as layers increase, clamped to 1–6 px, and each bar is at least 2 px
        // wide, so a high layer count can run past the right border.
        int gap = Math.max(1, Math.min(6, width / (layers * 6)));
        int barWidth = Math.max(2, (width - 8 - (gap * (layers - 1))) / layers);
        float pulse = bank.fillPct() < 20.0f ? 0.75f + (0.25f * (float) Math.sin(tick * 0.05)) : 1.0f;
        for (int layer = 0; layer < layers; layer++) {
            int barX = x + 4 + (layer * (barWidth + gap));
            float fill = Mth.clamp((bank.fillPct() / 100.0f) * layers - layer, 0.0f, 1.0f);
            TextureGraphRenderer.fillRect(image, barX, barTop, barWidth, barHeight, 0xFF141A22);
            if (fill > 0.0f) {
                int filledHeight = Math.max(1, Math.round(barHeight * fill));
                int color = fill < 1.0f ? scaleColor(bank.chargeColor(), pulse) : bank.chargeColor();
                TextureGraphRenderer.fillRect(image, barX, barTop + barHeight - filledHeight, barWidth,
                        filledHeight, color);
            }
        }
    }

    /**
     * Uses 20 ticks per second. 1500 ticks gives "1:15", while 75000 ticks is 3750 s and gives
     * "1h02m". Negative input clamps to "0:00".
     */
    private static String fmClock(int ticks) {
        int totalSeconds = Math.max(0, ticks) / 20;
        if (totalSeconds >= 3600) {
            return String.format("%dh%02dm", totalSeconds / 3600, (totalSeconds % 3600) / 60);
        }
        return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Scales each RGB channel by the factor and keeps alpha unchanged. Factors above 1 are capped
     * at 255 per channel. For example, 0xFF58DC7A at 0.10 becomes 0xFF09160C.
     */
    private static int scaleColor(int color, float factor) {
        int alpha = (color >>> 24) & 0xFF;
        int red = Math.round(((color >> 16) & 0xFF) * factor);
        int green = Math.round(((color >> 8) & 0xFF) * factor);
        int blue = Math.round((color & 0xFF) * factor);
        return (alpha << 24)
                | (Math.min(255, red) << 16)
                | (Math.min(255, green) << 8)
                | Math.min(255, blue);
    }

    /**
     * Texture layout of the flow meter: title and cycle text, the source label, a status badge, an
     * animated conduit with the rate below it, then three cards.
     */
    private static void renderFlowMeterTexture(NativeImage image, SourceSelection selection,
            DisplayTheme theme, long tick) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        StatsDisplayPanelBE.DataChannel rate = findMetric(selection, "flow_rate_mbt", "Flow Rate");
        StatsDisplayPanelBE.DataChannel total = findMetric(selection, "flow_total_mb", "Total Moved");
        StatsDisplayPanelBE.DataChannel direction = findMetric(selection, "flow_direction", "Direction");
        StatsDisplayPanelBE.DataChannel fluidChannel = findMetric(selection, "fluid_id", "Fluid");
        int rateValue = Math.round(valueOr(rate, 0.0f));
        long totalValue = (long) valueOr(total, 0.0f);
        int dirValue = Math.round(valueOr(direction, 0.0f));
        // The fluid id comes from the channel's label rather than its value; a missing channel or
        // label becomes an empty id.
        String fluidId = fluidChannel != null && fluidChannel.getLabel() != null ? fluidChannel.getLabel() : "";
        // Only a namespaced id containing ':' counts as a fluid, so an empty or bare label falls
        // back to the neutral colour and "No Fluid".
        boolean hasFluid = fluidId.contains(":");
        int fluidColor = hasFluid ? FluidPalette.colorForFluidId(fluidId) : 0xFF335066;
        String fluidName = hasFluid ? FluidPalette.displayNameForFluidId(fluidId) : "No Fluid";
        // Flowing needs both a positive rounded rate and a fluid. A negative rate therefore shows
        // IDLE, and reversal is read only from the direction channel.
        boolean flowing = rateValue > 0 && hasFluid;
        // The title doubles in size on textures at least 360 px wide.
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "FLOW METER", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // The character budget treats each glyph as 6 px times the title scale, and never goes
        // below 12 characters.
        BitmapFont.drawString(image,
                truncate(selection.label, Math.max(12, (width - (pad * 2)) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        String statusText = !flowing ? "IDLE" : (dirValue < 0 ? "REVERSED" : "FLOWING");
        int statusColor = !flowing ? theme.dim : (dirValue < 0 ? 0xFFE0A030 : 0xFF40D080);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1,
                92, 12, statusText, statusColor);

        int conduitX = pad;
        int conduitY = pad + BitmapFont.textHeight(titleScale) + 24;
        int conduitW = width - (pad * 2);
        int conduitH = Math.max(26, Math.min(54, height / 4));
        drawFlowConduitTexture(image, conduitX, conduitY, conduitW, conduitH, fluidColor, rateValue,
                dirValue, flowing, tick);
        // The per-second figure is the per-tick rate times 20; 25 mB/t shows as 500 mB/s.
        BitmapFont.drawCentered(image, rateValue + " mB/t   " + (rateValue * 20) + " mB/s",
                conduitX, conduitY + conduitH + 4, conduitW, flowing ? theme.text : theme.dim, 1);

        int cardsY = conduitY + conduitH + 18;
        int cardsW = (width - (pad * 2) - 16) / 3;
        int cardsH = Math.max(26, height / 8);
        drawMetricCardTexture(image, pad, cardsY, cardsW, cardsH, "FLUID",
                truncate(fluidName, Math.max(5, cardsW / 6)), theme, fluidColor);
        drawMetricCardTexture(image, pad + cardsW + 8, cardsY, cardsW, cardsH, "TOTAL", fmMb(totalValue),
                theme, theme.accent);
        drawMetricCardTexture(image, pad + ((cardsW + 8) * 2), cardsY, cardsW, cardsH, "DIR",
                fmDir(dirValue, flowing), theme, statusColor);
    }

    /**
     * GUI flow meter. It reads the same channels as the texture form, places the rate above the
     * conduit and the per-second figure below it, and adds a throughput sparkline and a blinking
     * border.
     */
    private static void renderFlowMeterGui(GuiGraphics graphics, Font font, int x, int y, int width,
            int height, SourceSelection selection, DisplayTheme theme, long tick) {
        StatsDisplayPanelBE.DataChannel rate = findMetric(selection, "flow_rate_mbt", "Flow Rate");
        StatsDisplayPanelBE.DataChannel total = findMetric(selection, "flow_total_mb", "Total Moved");
        StatsDisplayPanelBE.DataChannel direction = findMetric(selection, "flow_direction", "Direction");
        StatsDisplayPanelBE.DataChannel fluidChannel = findMetric(selection, "fluid_id", "Fluid");
        int rateValue = Math.round(valueOr(rate, 0.0f));
        long totalValue = (long) valueOr(total, 0.0f);
        int dirValue = Math.round(valueOr(direction, 0.0f));
        String fluidId = fluidChannel != null && fluidChannel.getLabel() != null ? fluidChannel.getLabel() : "";
        boolean hasFluid = fluidId.contains(":");
        int fluidColor = hasFluid ? FluidPalette.colorForFluidId(fluidId) : 0xFF335066;
        String fluidName = hasFluid ? FluidPalette.displayNameForFluidId(fluidId) : "No Fluid";
        boolean flowing = rateValue > 0 && hasFluid;

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "FLOW METER", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - (pad * 2) - 120),
                x + pad, y + pad + 10, theme.dim);
        String statusText = !flowing ? "IDLE" : (dirValue < 0 ? "REVERSED" : "FLOWING");
        int statusColor = !flowing ? theme.dim : (dirValue < 0 ? 0xFFE0A030 : 0xFF40D080);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, statusText, statusColor);

        int conduitX = x + pad;
        int conduitY = y + pad + 32;
        int conduitW = width - (pad * 2);
        int conduitH = Math.max(34, Math.min(72, height / 4));
        graphics.drawCenteredString(font, rateValue + " mB/t", x + (width / 2), conduitY - 13, theme.text);
        drawFlowConduitGui(graphics, conduitX, conduitY, conduitW, conduitH, fluidColor, fluidId,
                rateValue, dirValue, flowing, tick);
        graphics.drawCenteredString(font, (rateValue * 20) + " mB/s", x + (width / 2),
                conduitY + conduitH + 4, theme.dim);

        int cardY = conduitY + conduitH + 18;
        int cardW = (width - (pad * 2) - 16) / 3;
        int cardH = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "FLUID",
                truncateGui(font, fluidName, cardW - 8), theme, fluidColor);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, cardW, cardH, "TOTAL",
                fmMb(totalValue), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + ((cardW + 8) * 2), cardY, cardW, cardH, "DIRECTION",
                fmDir(dirValue, flowing), theme, statusColor);

        int graphY = cardY + cardH + 12;
        int graphH = Math.max(26, (y + height) - graphY - pad);
        // The sparkline draws from the flow-rate channel's store, and is skipped when that channel
        // is missing.
        StatsDisplayPanelBE.DataChannel flowSpark = findMetric(selection, "flow_rate_mbt", "Flow Rate");
        if (flowSpark != null && graphH > 16) {
            drawSparklineGui(graphics, x + pad, graphY, conduitW, graphH,
                    flowSpark.getStore(), font, theme, fluidColor, "Throughput");
        }
        // While flowing, the fluid-coloured border shows for 5 ticks and then hides for 5 ticks.
        if (flowing && ((tick / 5L) % 2L) == 0L) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, fluidColor);
        }
    }
}
