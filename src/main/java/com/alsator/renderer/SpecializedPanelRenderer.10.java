/*
 * Draws detailed dashboard panels for a stats display block: threshold control for a stockpile,
 * modular accumulator charge, kinetic stress load and capacitor bank energy. Stockpile and
 * accumulator panels come in two forms: one paints pixels into a NativeImage texture, the other
 * draws through GuiGraphics at a screen offset of left and top. Each render method first turns the
 * SourceSelection's channels into a readout; if that yields null, it draws a waiting message and
 * returns. Otherwise it stacks a header, a main gauge with captions, a row of three metric cards
 * and a lower graph or diagram, each placed from the padding and the heights above it. The tick
 * argument drives lamp animation and blinking borders.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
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

@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Immutable snapshot of one capacitor bank. The sign of rate decides charging or draining, and
     * a positive enduranceTicks is shown as a countdown clock on the bank panel.
     */
    private record CapacitorBankReadout(
        float stored, float capacity, float fillPct, int rate,
        int blocks, int layers, int enduranceTicks) {
        boolean charging()    { return rate > 0; }
        boolean draining()    { return rate < 0; }

        /**
         * Checks run in a fixed order: an empty store reads DEPLETED before anything else, and
         * FULL is tested before the rate. So fillPct 99.7 with rate +5 gives FULL, not CHARGING,
         * and a zero rate below full gives HOLDING.
         */
        String stateLabel() {
            if (stored <= 0.0f)  return "DEPLETED";
            if (fillPct >= 99.5f) return "FULL";
            return charging() ? "CHARGING" : draining() ? "DISCHARGING" : "HOLDING";
        }

        /**
         * Has no FULL case, unlike stateLabel, so a full bank that is still charging gets the
         * charging colour under a FULL badge. A zero rate on a non-empty bank falls through to the
         * theme accent.
         */
        int stateColor(DisplayTheme t) {
            if (stored <= 0.0f) return 0xFFE04A4A;
            if (charging())     return 0xFF40D080;
            if (draining())     return 0xFFE0A030;
            return t.accent;
        }

        /**
         * Colour bands by fill: below 20, below 50, then the rest; for example 35 lands in the
         * middle band and exactly 50 in the top one.
         */
        int chargeColor() {
            if (fillPct < 20.0f) return 0xFFFF4A4A;
            if (fillPct < 50.0f) return 0xFFFFBA3C;
            return 0xFF58DC7A;
        }
    }

    /**
     * label goes on the header badge, shortLabel on the compact STATE card, and color is shared by
     * the badge, card accent, gauge and sparkline.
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
     * Percent fields run 0 to 100 and are divided by 100 before reaching the tracker; the amount
     * fields are in amountType units and are formatted through formatMetricValue. trendChannel's
     * store feeds the fill sparkline, and powered drives the lamp, the output text and the border.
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
        StateInfo state) {
    }

    /**
     * Mutable holder for the chosen data source: label titles every panel, channels is what
     * findMetric searches, and cycleIndex with cycleCount feed cycleText in the top right corner
     * of the texture panels.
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
     * A null readout means no stock data yet, so a waiting message replaces the whole panel.
     */
    private static void renderStockpileTexture(NativeImage image, StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        StockpileReadout readout = resolveStockpileReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for stock data");
            return;
        }
        float fill = readout.fillPercent();
        boolean powered = readout.powered();
        StateInfo state = readout.state();
        int w = image.getWidth();
        int h = image.getHeight();
        // Padding is width/28 with an 8 px floor: a 560 px image gives 20, a 180 px image gives 8
        // because 180/28 is only 6.
        int pad = Math.max(8, w / 28);
        // Header text doubles in size once the image is at least 360 px wide.
        int textScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "THRESHOLD CONTROL", pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), w - pad, pad, theme.dim, 1);
        // Title length is estimated at 6 px per glyph times the scale, with a 12 character floor;
        // w 560, pad 20, scale 2 gives 520 / 12 = 43 characters.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, textScale)))), pad, pad + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        // The badge is right-aligned at the padding and set 1 px above the subtitle row so it
        // lines up beside the truncated label.
        drawBadgeTexture(image, w - pad - 86, pad + BitmapFont.textHeight(textScale) + 1, 86, 12, state.label, state.color);

        // The lamp sits at the right edge below the header; its OUTPUT text is right-aligned 10 px
        // to the left of the lamp's x so the two never overlap.
        int lampX = w - pad - 10;
        int lampY = pad + BitmapFont.textHeight(textScale) + 23;
        BrassTrackerRenderer.drawLampTexture(image, lampX, lampY, 5, powered, 0xFF00CC66, tick);
        BitmapFont.drawRight(image, powered ? "OUTPUT ON" : "OUTPUT OFF", lampX - 10, lampY - 3, powered ? 0xFF00CC66 : theme.dim, 1);

        // The tracker starts 28 px below the header row and is at least 18 px tall, otherwise a
        // tenth of the image height.
        int trackerY = pad + BitmapFont.textHeight(textScale) + 28;
        int trackerHeight = Math.max(18, h / 10);
        int trackerX = pad;
        int trackerW = w - pad * 2;
        // The tracker takes fractions, so every percent is divided by 100; the lower and upper
        // thresholds appear twice in the argument list, first as a pair and then each paired with
        // its own marker colour. The frame takes the accent colour while powered and the state
        // colour otherwise.
        BrassTrackerRenderer.drawHorizontalTexture(
            image, trackerX, trackerY, trackerW, trackerHeight, be.getBlockPos(), trackerSlot(selection, 0),
            fill / 100.0f, readout.lowerPercent() / 100.0f, readout.upperPercent() / 100.0f, darken(0xFF00CC66, 0.8f),
            readout.lowerPercent() / 100.0f, 0xFF00CCFF, readout.upperPercent() / 100.0f, 0xFFFF8844,
            powered ? theme.accent : state.color, powered, tick);
        BitmapFont.drawCentered(image, String.format("%.1f%% FILL", fill), trackerX, trackerY - 11, trackerW, theme.text, 1);
        BitmapFont.drawCentered(image, formatMetricValue(readout.amountType(), readout.currentAmount()) + " / "
            + formatMetricValue(readout.amountType(), readout.capacityAmount()), trackerX, trackerY + trackerHeight + 3, trackerW, theme.dim, 1);

        // Three equal cards share the width left after padding and two gaps: w 560, pad 20 gives
        // (520 - 12) / 3 = 169 px each.
        int cardY = trackerY + trackerHeight + 18;
        int cardGap = 6;
        int cardW = (w - pad * 2 - cardGap * 2) / 3;
        int cardH = Math.max(22, h / 8);
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "AMOUNT", formatMetricValue(readout.amountType(), readout.currentAmount()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardW + cardGap, cardY, cardW, cardH, "LOWER", formatMetricValue(readout.amountType(), readout.lowerAmount()), theme, 0xFF00CCFF);
        drawMetricCardTexture(image, pad + (cardW + cardGap) * 2, cardY, cardW, cardH, "UPPER", formatMetricValue(readout.amountType(), readout.upperAmount()), theme, 0xFFFF8844);

        int graphY = cardY + cardH + 10;
        // The sparkline takes whatever height remains above the bottom padding, never less than 16
        // px.
        int graphH = Math.max(16, h - graphY - pad - 4);
        drawSparklineTexture(image, pad, graphY, trackerW, graphH, readout.trendChannel().getStore(), theme, state.color, "Fill trend");

        // Drawn last so it lies over all other content; the texture border is steady while
        // powered, whereas the GUI version blinks.
        if (powered) TextureGraphRenderer.drawBorder(image, 1, 1, w - 2, h - 2, 2, theme.accent);
    }

    /**
     * Same header layout as the stockpile texture, but with a wider 92 px badge and a battery
     * chart in place of the tracker.
     */
    private static void renderAccumulatorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        AccumulatorReadout readout = resolveAccumulatorReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for accumulator data");
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int pad = Math.max(8, w / 28);
        int textScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "MODULAR ACCUMULATOR", pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), w - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, textScale)))), pad, pad + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 92, pad + BitmapFont.textHeight(textScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int chartX = pad;
        int chartY = pad + BitmapFont.textHeight(textScale) + 22;
        int chartW = w - pad * 2;
        // Chart height is a quarter of the image clamped to 24..42 px; h 120 gives 30, h 240 gives
        // 42.
        int chartH = Math.max(24, Math.min(42, h / 4));
        drawAccumulatorBatteryTexture(image, chartX, chartY, chartW, chartH, readout, theme, tick);
        BitmapFont.drawCentered(image, String.format("%.1f%% CHARGE", readout.fillPercent()), chartX, chartY - 11, chartW, theme.text, 1);
        BitmapFont.drawCentered(image, formatEnergy(readout.stored()) + " / " + formatEnergy(readout.capacity()), chartX, chartY + chartH + 3, chartW, theme.dim, 1);

        int flowY = chartY + chartH + 18;
        // The flow diagram fills the rest of the image with a 42 px floor.
        drawAccumulatorFlowDiagramTexture(image, pad, flowY, w - pad * 2, Math.max(42, h - flowY - pad), readout, theme, tick);
    }

    /**
     * Stress panel needs either a stress percent channel or both stress SU and capacity; with
     * neither it shows the waiting message.
     */
    private static void renderStressometerGui(GuiGraphics g, Font font, int left, int top, int w, int h, StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        StatsDisplayPanelBE.DataChannel stressPctChannel = findMetric(selection, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressSuChannel = findMetric(selection, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(selection, "capacity_su", "Capacity (SU)");
        StatsDisplayPanelBE.DataChannel remainingChannel = findMetric(selection, "remaining_su", "Remaining (SU)");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        StatsDisplayPanelBE.DataChannel overstressedChannel = findMetric(selection, "overstressed", "Overstressed");
        if (stressPctChannel == null && (stressSuChannel == null || capacityChannel == null)) {
            drawUnsupportedGui(g, font, left, top, w, h, theme, "Waiting for stress data");
            return;
        }

        float stressSu = valueOr(stressSuChannel, 0.0f);
        // Capacity never drops below 1 so the derived percent cannot divide by zero. Without a
        // capacity channel the stress percent channel must exist, and capacity falls back to the
        // current stress, which makes headroom 0.
        float capacity = Math.max(1.0f, valueOr(capacityChannel, Math.max(stressSu, 1.0f)));
        // Worked case without a percent channel: 300 SU on 1200 capacity gives 25% load and, with
        // no remaining channel, 900 SU headroom.
        float stressPct = stressPctChannel != null ? valueOr(stressPctChannel, 0.0f) : stressSu / capacity * 100.0f;
        float remaining = remainingChannel != null ? valueOr(remainingChannel, Math.max(0.0f, capacity - stressSu)) : Math.max(0.0f, capacity - stressSu);
        float rpm = valueOr(rpmChannel, 0.0f);
        // The overstressed channel is read as a flag: anything above 0.5 counts as true, and a
        // missing channel reads as false.
        boolean overstressed = valueOr(overstressedChannel, 0.0f) > 0.5f;
        StateInfo state = describeStressState(stressPct, overstressed);

        int pad = Math.max(10, w / 28);
        g.drawString(font, "KINETIC LOAD", left + pad, top + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), left + pad, top + pad + 10, theme.dim);
        drawBadgeGui(g, font, left + w - pad - 108, top + pad - 2, 108, 16, state.label, state.color);

        int gaugeX = left + pad;
        int gaugeY = top + pad + 28;
        int gaugeW = w - pad * 2;
        int gaugeH = Math.max(28, h / 8);
        // The zone boundaries at 60% and 85% are fixed here, not read from the source; overstress
        // is passed so the tracker can react to it.
        BrassTrackerRenderer.drawHorizontalGui(g, gaugeX, gaugeY, gaugeW, gaugeH, be.getBlockPos(), trackerSlot(selection, 0),
            stressPct / 100.0f, 0.0f, 0.60f, 0xFFFFAA33, 0.60f, 0xFFFF8844, 0.85f, 0xFFFF4444,
            state.color, overstressed, tick);

        g.drawCenteredString(font, formatCompact(stressSu) + " / " + formatCompact(capacity) + " SU", left + w / 2, gaugeY - 12, theme.text);
        g.drawCenteredString(font, String.format("%.1f%% LOAD", stressPct), left + w / 2, gaugeY + gaugeH + 4, theme.accent);

        int cardGap = 8;
        int cardY = gaugeY + gaugeH + 18;
        int cardW = (w - pad * 2 - cardGap * 2) / 3;
        int cardH = Math.max(30, h / 8);
        drawMetricCardGui(g, font, left + pad, cardY, cardW, cardH, "RPM", formatCompact(rpm), theme, theme.accent);
        drawMetricCardGui(g, font, left + pad + cardW + cardGap, cardY, cardW, cardH, "HEADROOM", formatCompact(remaining), theme, 0xFFFFAA33);
        drawMetricCardGui(g, font, left + pad + (cardW + cardGap) * 2, cardY, cardW, cardH, "STATE", state.shortLabel, theme, state.color);

        int footerY = cardY + cardH + 12;
        // The footer takes the remaining height but keeps at least 54 px.
        int footerH = Math.max(54, top + h - footerY - pad);
        // The history store is null when there is no stress SU channel; capacity is passed along
        // with the efficiency score from the block entity.
        renderStressLowerGui(g, font, left + pad, footerY, gaugeW, footerH, theme, be.getLatestEfficiencyScore(),
            stressSuChannel != null ? stressSuChannel.getStore() : null, capacity, state.color);

        // tick / 4 % 2 toggles every four ticks, so while overstressed the warning border shows on
        // ticks 0-3, hides on 4-7, and so on.
        if (overstressed && tick / 4L % 2L == 0L) borderGui(g, left + 1, top + 1, w - 2, h - 2, theme.warn);
    }

    /**
     * GUI twin of renderStockpileTexture with larger minimum sizes; 150 px of the title width is
     * reserved for the badge and the OUTPUT label.
     */
    private static void renderStockpileGui(GuiGraphics g, Font font, int left, int top, int w, int h, StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        StockpileReadout readout = resolveStockpileReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(g, font, left, top, w, h, theme, "Waiting for stock data");
            return;
        }
        float fill = readout.fillPercent();
        boolean powered = readout.powered();
        StateInfo state = readout.state();
        int pad = Math.max(10, w / 28);
        g.drawString(font, "THRESHOLD CONTROL", left + pad, top + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 150), left + pad, top + pad + 10, theme.dim);
        drawBadgeGui(g, font, left + w - pad - 108, top + pad - 2, 108, 16, state.label, state.color);

        int lampX = left + w - pad - 18;
        int lampY = top + pad + 24;
        BrassTrackerRenderer.drawLampGui(g, lampX, lampY, 7, powered, 0xFF00CC66, tick);
        g.drawString(font, powered ? "OUTPUT ON" : "OUTPUT OFF", left + w - pad - 98, top + pad + 19, powered ? 0xFF00CC66 : theme.dim);

        int trackerY = top + pad + 34;
        int trackerH = Math.max(28, h / 8);
        int trackerX = left + pad;
        int trackerW = w - pad * 2;
        BrassTrackerRenderer.drawHorizontalGui(
            g, trackerX, trackerY, trackerW, trackerH, be.getBlockPos(), trackerSlot(selection, 0),
            fill / 100.0f, readout.lowerPercent() / 100.0f, readout.upperPercent() / 100.0f, darken(0xFF00CC66, 0.8f),
            readout.lowerPercent() / 100.0f, 0xFF00CCFF, readout.upperPercent() / 100.0f, 0xFFFF8844,
            powered ? theme.accent : state.color, powered, tick);

        g.drawCenteredString(font, String.format("%.1f%% FILL", fill), left + w / 2, trackerY - 12, theme.text);
        g.drawCenteredString(font, formatMetricValue(readout.amountType(), readout.currentAmount()) + " / "
            + formatMetricValue(readout.amountType(), readout.capacityAmount()), left + w / 2, trackerY + trackerH + 4, theme.dim);

        int cardGap = 8;
        int cardY = trackerY + trackerH + 18;
        int cardW = (w - pad * 2 - cardGap * 2) / 3;
        int cardH = Math.max(30, h / 8);
        drawMetricCardGui(g, font, left + pad, cardY, cardW, cardH, "AMOUNT", formatMetricValue(readout.amountType(), readout.currentAmount()), theme, theme.accent);
        drawMetricCardGui(g, font, left + pad + cardW + cardGap, cardY, cardW, cardH, "LOWER", formatMetricValue(readout.amountType(), readout.lowerAmount()), theme, 0xFF00CCFF);
        drawMetricCardGui(g, font, left + pad + (cardW + cardGap) * 2, cardY, cardW, cardH, "UPPER", formatMetricValue(readout.amountType(), readout.upperAmount()), theme, 0xFFFF8844);
        int graphY = cardY + cardH + 12;
        int graphH = Math.max(24, top + h - graphY - pad);
        drawSparklineGui(g, left + pad, graphY, trackerW, graphH, readout.trendChannel().getStore(), font, theme, state.color, "Fill trend");

        // Unlike the texture, the powered border blinks on the same four-tick rhythm as the stress
        // warning.
        if (powered && tick / 4L % 2L == 0L) borderGui(g, left + 1, top + 1, w - 2, h - 2, theme.accent);
    }

    /**
     * GUI twin of renderAccumulatorTexture; its chart is clamped to 34..54 px and the flow diagram
     * to at least 66 px.
     */
    private static void renderAccumulatorGui(GuiGraphics g, Font font, int left, int top, int w, int h, SourceSelection selection, DisplayTheme theme, long tick) {
        AccumulatorReadout readout = resolveAccumulatorReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(g, font, left, top, w, h, theme, "Waiting for accumulator data");
            return;
        }
        int pad = Math.max(10, w / 28);
        g.drawString(font, "MODULAR ACCUMULATOR", left + pad, top + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 122), left + pad, top + pad + 10, theme.dim);
        drawBadgeGui(g, font, left + w - pad - 108, top + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int chartX = left + pad;
        int chartY = top + pad + 34;
        int chartW = w - pad * 2;
        int chartH = Math.max(34, Math.min(54, h / 4));
        drawAccumulatorBatteryGui(g, font, chartX, chartY, chartW, chartH, readout, theme, tick);
        g.drawCenteredString(font, String.format("%.1f%% CHARGE", readout.fillPercent()), left + w / 2, chartY - 12, theme.text);
        g.drawCenteredString(font, formatEnergy(readout.stored()) + " / " + formatEnergy(readout.capacity()), left + w / 2, chartY + chartH + 4, theme.dim);

        int flowY = chartY + chartH + 18;
        drawAccumulatorFlowDiagramGui(g, font, left + pad, flowY, w - pad * 2, Math.max(66, top + h - flowY - pad), readout, theme, tick);
    }

    /**
     * The -1 fallback for stored energy is the signal: a negative result means no usable stored
     * value, so the method returns null and the panel shows its waiting text.
     */
    private static CapacitorBankReadout resolveCapacitorBankReadout(SourceSelection selection) {
        float stored = valueOr(findMetric(selection, "energy_stored", "Stored FE"), -1.0f);
        if (stored < 0.0f) return null;

        // Capacity is floored at 1, so the derived fill percent below cannot divide by zero.
        float capacity = Math.max(1.0f, valueOr(findMetric(selection, "energy_capacity", "Capacity FE"), 1.0f));
        // With no percent channel the fill is derived: 2500 stored of 10000 gives 25.
        float fillPct  = valueOr(findMetric(selection, "energy_fill_pct",  "Energy %"),        stored * 100.0f / capacity);
        int   rate     = Math.round(valueOr(findMetric(selection, "energy_net_rate", "Net FE/t"), 0.0f));
        // Block and layer counts are rounded and kept at least 1, so the CELLS card never shows
        // zero.
        int   blocks   = Math.max(1, Math.round(valueOr(findMetric(selection, "bank_blocks",  "Pooled Blocks"), 1.0f)));
        int   layers   = Math.max(1, Math.round(valueOr(findMetric(selection, "bank_layers",  "Stack Layers"),  1.0f)));
        // Endurance defaults to 0, which the panel renders as "--:--" rather than a clock.
        int   endure   = Math.round(valueOr(findMetric(selection, "energy_endurance", "Endurance"), 0.0f));

        return new CapacitorBankReadout(stored, capacity, fillPct, rate, blocks, layers, endure);
    }

    /**
     * Bank panel: a cell stack on the left, and a rail, readout numbers, distribution view and
     * metric cards in the column to its right.
     */
    private static void renderCapacitorBankTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        int w   = image.getWidth();
        int h   = image.getHeight();
        int pad = Math.max(8, w / 28);

        CapacitorBankReadout r = resolveCapacitorBankReadout(selection);
        if (r == null) {
            // The waiting text here is drawn directly at mid-height, without the shared
            // unsupported panel.
            BitmapFont.drawCentered(image, "Waiting for bank data", 0, h / 2, w, theme.dim, 1);
            return;
        }

        int textScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "CAPACITOR BANK", pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), w - pad, pad, theme.dim, 1);
        int subtitleY = pad + BitmapFont.textHeight(textScale) + 3;
        // Truncation divides by 6 whatever the text scale; w 560 with pad 20 allows 86 characters.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (w - pad * 2) / 6)), pad, subtitleY, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 96, subtitleY - 2, 96, 12, r.stateLabel(), r.stateColor(theme));

        int stackX = pad;
        int stackY = subtitleY + 20;
        // Stack width is w/7 clamped to 28..64: w 560 gives 64 (80 clamped), w 280 gives 40.
        int stackW = Math.max(28, Math.min(64, w / 7));
        // 46 px below the stack is left free, and the stack keeps at least 40 px of height.
        int stackH = Math.max(40, h - stackY - pad - 46);
        drawCellStackTexture(image, stackX, stackY, stackW, stackH, r, theme, tick);

        int railX = stackX + stackW + 10;
        int railW = w - railX - pad;
        // Rail height is a sixth of the stack, clamped to 16..34; a 150 px stack gives 25.
        int railH = Mth.clamp(stackH / 6, 16, 34);
        drawEnergyRailTexture(image, railX, stackY, railW, railH, r, theme, tick);

        int numY = stackY + railH + 8;
        BitmapFont.drawString(image, String.format("%.1f%%", r.fillPct()), railX, numY, r.chargeColor(), 2);
        BitmapFont.drawString(image, formatEnergy(r.stored()) + "  /  " + formatEnergy(r.capacity()), railX, numY + BitmapFont.textHeight(2) + 2, theme.text, 1);

        int carouselY = numY + BitmapFont.textHeight(2) + 18;
        // Cards sit 30 px above the stack's bottom edge, but never less than 16 px below the
        // stored / capacity line.
        int metricsY  = Math.max(numY + BitmapFont.textHeight(2) + 16, stackY + stackH - 30);

        // The distribution view is skipped when 18 px or less lie between the carousel start and
        // the cards.
        int cellAreaH = metricsY - carouselY - 8;
        if (cellAreaH > 18) {
            drawBankDistributionTexture(image, railX, carouselY, railW, cellAreaH, r, theme, tick);
        }

        int cardGap = 6;
        int cardW = (w - railX - pad - cardGap * 2) / 3;
        int cardH = Math.max(24, h / 9);
        // The sign comes from the rate and the magnitude from its absolute value, so -120 shows
        // "-" + formatEnergy(120) + "/t", and a zero rate shows "+".
        drawMetricCardTexture(image, railX, metricsY, cardW, cardH, "FLOW", (r.rate() >= 0 ? "+" : "-") + formatEnergy(Math.abs(r.rate())) + "/t", theme, r.stateColor(theme));
        // The label follows charging only: a zero or negative rate reads EMPTY IN, and a
        // non-positive endurance shows "--:--".
        drawMetricCardTexture(image, railX + cardW + cardGap, metricsY, cardW, cardH, r.charging() ? "FULL IN" : "EMPTY IN", r.enduranceTicks() > 0 ? fmClock(r.enduranceTicks()) : "--:--", theme, theme.accent);
        // Shows pooled blocks over stack layers, for example "6 / 2L".
        drawMetricCardTexture(image, railX + (cardW + cardGap) * 2, metricsY, cardW, cardH, "CELLS", r.blocks() + " / " + r.layers() + "L", theme, theme.accent);
    }

}
