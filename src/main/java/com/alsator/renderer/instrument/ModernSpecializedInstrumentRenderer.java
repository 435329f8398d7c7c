/*
 * Draws a complete display panel into a NativeImage for one data source at a time. The layout is a
 * stress layout, a stockpile threshold layout or a generic fallback, chosen from the selected
 * source's type. renderPanel groups the panel's channels by the source id embedded in each channel
 * id and picks one group, either a forced override or a tick-driven rotation. It then draws the
 * themed frame and dispatches first by source type and then by the configured instrument style
 * family. The stress and stockpile paths first reduce their channels to plain numbers and a
 * StateInfo, then pass those to family layouts that share the header, metric-row, gauge and
 * tracker helpers. Gauge needles and tracker strips are addressed by integer slots derived
 * deterministically from the block position or the source id, so the same source maps to the same
 * slot on every frame.
 */
package com.alsator.renderer.instrument;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.InstrumentDensityPreset;
import com.alsator.display.InstrumentEffectPreset;
import com.alsator.display.InstrumentStyleFamily;
import com.alsator.display.InstrumentStyleOptions;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.AnalogGaugeRenderer;
import com.alsator.renderer.BitmapFont;
import com.alsator.renderer.BrassTrackerRenderer;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Family-specific instrument layouts for Stressometer and Stockpile Switch sources, with a generic fallback.
 */
@OnlyIn(Dist.CLIENT)
public final class ModernSpecializedInstrumentRenderer {

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private ModernSpecializedInstrumentRenderer() {}

    /**
     * Returns false only when no source group has any channels, or the override id has none; in
     * that case nothing is drawn. Otherwise the frame and exactly one layout are drawn and the
     * result is always true. The surface counts as large when it is at least 640 pixels wide or
     * 420 tall, and resolveFlags uses that to switch off several default decorations.
     */
    public static boolean renderPanel(NativeImage image,
                                      StatsDisplayPanelBE be,
                                      List<StatsDisplayPanelBE.DataChannel> channels,
                                      String overrideSourceId,
                                      long tickCounter) {
        SourceSelection selection = selectSource(be, channels, overrideSourceId, tickCounter);
        if (selection == null) return false;

        StatsDisplaySettings settings = be.getSettings();
        DisplayTheme theme = settings.getDisplayTheme();
        SpecializedFlags flags = resolveFlags(settings, image.getWidth() >= 640 || image.getHeight() >= 420);
        // The frame is painted before dispatch, so every layout, including the waiting messages,
        // draws on top of it.
        InstrumentRenderPrimitives.drawFamilyFrame(
            image,
            0, 0,
            image.getWidth(),
            image.getHeight(),
            theme,
            settings.getInstrumentStyleFamily(),
            settings.getInstrumentEffectPreset(),
            settings.getInstrumentStyleOptions()
        );

        // Source types are matched as exact strings. Any other value, including a raw source id
        // that buildSelection used as the type, falls through to the generic panel.
        return switch (selection.sourceType) {
            case "Stressometer" -> {
                renderStressPanel(image, be, selection, theme, settings, flags, tickCounter);
                yield true;
            }
            case "Stockpile Switch" -> {
                renderStockpilePanel(image, be, selection, theme, settings, flags, tickCounter);
                yield true;
            }
            default -> {
                renderGenericPanel(image, be, selection, theme, settings, flags, tickCounter);
                yield true;
            }
        };
    }

    private static void renderStressPanel(NativeImage image,
                                          StatsDisplayPanelBE be,
                                          SourceSelection selection,
                                          DisplayTheme theme,
                                          StatsDisplaySettings settings,
                                          SpecializedFlags flags,
                                          long tickCounter) {
        StatsDisplayPanelBE.DataChannel loadChannel = findMetric(selection, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressChannel = findMetric(selection, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(selection, "capacity_su", "Capacity (SU)");
        StatsDisplayPanelBE.DataChannel headroomChannel = findMetric(selection, "remaining_su", "Remaining (SU)");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        StatsDisplayPanelBE.DataChannel overstressedChannel = findMetric(selection, "overstressed", "Overstressed");

        if (loadChannel == null && (stressChannel == null || capacityChannel == null)) {
            InstrumentRenderPrimitives.drawCenteredMessage(image, 0, 0, image.getWidth(), image.getHeight(),
                "KINETIC LOAD", "Waiting for stress data", theme);
            return;
        }

        // Missing channels fall back to derived values, and capacity is never below 1, so the load
        // division cannot divide by zero. Example: current 384 SU and capacity 512 SU with no
        // percentage channel give load 75 and headroom 128. When only the percentage channel
        // exists, capacity becomes max(current, 1) and headroom falls to zero unless a
        // remaining-SU channel supplies it.
        float current = valueOr(stressChannel, 0f);
        float capacity = Math.max(1f, valueOr(capacityChannel, Math.max(current, 1f)));
        float load = loadChannel != null ? valueOr(loadChannel, 0f) : (current / capacity) * 100f;
        float headroom = headroomChannel != null ? valueOr(headroomChannel, Math.max(0f, capacity - current)) : Math.max(0f, capacity - current);
        float rpm = valueOr(rpmChannel, 0f);
        // The overstressed channel is read as a flag: a latest value above 0.5 counts as set, and
        // a missing or empty channel counts as not overstressed.
        boolean overstressed = valueOr(overstressedChannel, 0f) > 0.5f;
        StateInfo status = describeStressState(load, overstressed);

        // Any style family not named in this switch gets the locomotive layout.
        switch (settings.getInstrumentStyleFamily()) {
            case MECHANICAL_BRASS ->
                renderStressMechanical(image, be, selection, theme, settings, flags, tickCounter, loadChannel, load, current, capacity, headroom, rpm, status, overstressed);
            case SCIENTIFIC_INSTRUMENT ->
                renderStressScientific(image, be, selection, theme, settings, flags, tickCounter, loadChannel, load, current, capacity, headroom, rpm, status, overstressed);
            case CONTROL_PANEL_WALL ->
                renderStressControl(image, be, selection, theme, settings, flags, tickCounter, load, current, capacity, headroom, rpm, status, overstressed);
            default ->
                renderStressLocomotive(image, be, selection, theme, settings, flags, tickCounter, loadChannel, load, current, capacity, headroom, rpm, status, overstressed);
        }
    }

    /**
     * Stockpile data needs at least a fill-percent channel. resolveStockpileReadout returns null
     * without one, and the waiting message is drawn instead.
     */
    private static void renderStockpilePanel(NativeImage image,
                                             StatsDisplayPanelBE be,
                                             SourceSelection selection,
                                             DisplayTheme theme,
                                             StatsDisplaySettings settings,
                                             SpecializedFlags flags,
                                             long tickCounter) {
        StockpileReadout data = resolveStockpileReadout(selection);
        if (data == null) {
            InstrumentRenderPrimitives.drawCenteredMessage(image, 0, 0, image.getWidth(), image.getHeight(),
                "THRESHOLD CONTROL", "Waiting for stock data", theme);
            return;
        }

        switch (settings.getInstrumentStyleFamily()) {
            case MECHANICAL_BRASS ->
                renderStockpileMechanical(image, be, selection, theme, settings, flags, tickCounter, data);
            case SCIENTIFIC_INSTRUMENT ->
                renderStockpileScientific(image, be, selection, theme, settings, flags, tickCounter, data);
            case CONTROL_PANEL_WALL ->
                renderStockpileControl(image, be, selection, theme, settings, flags, tickCounter, data);
            default ->
                renderStockpileLocomotive(image, be, selection, theme, settings, flags, tickCounter, data);
        }
    }

    /**
     * Splits the panel into a gauge column on the left and a readout column on the right, with a
     * full-width tracker strip and a trend or metric row below. Example at 320 by 240: margin 11,
     * right column 112, left column 175, bottom band 80 and gauge area 118. The gauge is then
     * centered at (98, 95) with radius 51. When the source has no stress-percentage channel,
     * loadChannel is null and renderSpecializedGauge draws nothing.
     */
    private static void renderStressLocomotive(NativeImage image,
                                               StatsDisplayPanelBE be,
                                               SourceSelection selection,
                                               DisplayTheme theme,
                                               StatsDisplaySettings settings,
                                               SpecializedFlags flags,
                                               long tickCounter,
                                               StatsDisplayPanelBE.DataChannel loadChannel,
                                               float load,
                                               float current,
                                               float capacity,
                                               float headroom,
                                               float rpm,
                                               StateInfo status,
                                               boolean overstressed) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        drawHeader(image, "KINETIC LOAD", selection, theme, status, margin, "CAB");

        // The left column gets whatever remains after the right column and three margins, but
        // never less than 80 pixels.
        int leftWidth = Math.max(80, width - Math.max(112, width / 3) - margin * 3);
        int rightWidth = Math.max(112, width / 3);
        int bottomHeight = Math.max(60, height / 3);
        int gaugeHeight = Math.max(48, height - yAfterHeader() - bottomHeight - 6);
        renderSpecializedGauge(image, be, loadChannel, 0, margin + leftWidth / 2, yAfterHeader() + gaugeHeight / 2,
            Math.max(30, Math.min(leftWidth / 2 - 8, gaugeHeight / 2 - 8)), theme, settings, flags);

        int panelX = margin * 2 + leftWidth;
        // The right column stacks a value plate, then a badge and an RPM card side by side about 6
        // pixels below it, then a metric triplet. Every vertical offset reuses max(34, gaugeHeight
        // / 3), so these pieces stay aligned with the plate's height.
        InstrumentRenderPrimitives.drawValuePlate(image, panelX, yAfterHeader() + 2, rightWidth, Math.max(34, gaugeHeight / 3),
            "LOAD", String.format("%.1f%%", load), theme, status.color, true);
        InstrumentRenderPrimitives.drawBadge(image, panelX, yAfterHeader() + Math.max(34, gaugeHeight / 3) + 6,
            Math.max(54, rightWidth / 2 - 2), 12, status.shortLabel, status.color);
        InstrumentRenderPrimitives.drawMetricCard(image,
            panelX + Math.max(54, rightWidth / 2 - 2) + 4,
            yAfterHeader() + Math.max(34, gaugeHeight / 3) + 4,
            Math.max(24, rightWidth - (Math.max(54, rightWidth / 2 - 2) + 4)),
            16,
            "RPM",
            InstrumentRenderPrimitives.formatCompact(rpm),
            theme,
            theme.accent,
            false);
        drawMetricTriplet(image, panelX, yAfterHeader() + Math.max(34, gaugeHeight / 3) + 24, rightWidth,
            Math.max(18, gaugeHeight - Math.max(34, gaugeHeight / 3) - 26),
            theme,
            "USED", InstrumentRenderPrimitives.formatCompact(current), status.color,
            "CAP", InstrumentRenderPrimitives.formatCompact(capacity), theme.accent,
            "HEAD", InstrumentRenderPrimitives.formatCompact(headroom), 0xFF2FB36D);

        // The tracker strip receives load as a fraction of capacity, with boundaries 0.60 and 0.85
        // passed alongside their colours. The 0.85 boundary matches the 85 percent level at which
        // describeStressState reports NEAR LIMIT. The used / capacity caption sits just above the
        // strip at barTop.
        int barTop = height - bottomHeight + 4;
        BrassTrackerRenderer.drawHorizontalTexture(image,
            margin, barTop + 10, width - margin * 2, Math.max(18, bottomHeight / 5),
            be.getBlockPos(), trackerSlot(selection, 0),
            load / 100f,
            0f, 0.60f,
            0xFF2FB36D,
            0.60f, 0xFFE3A43B,
            0.85f, 0xFFD9594C,
            status.color,
            overstressed,
            tickCounter);
        BitmapFont.drawCentered(image,
            InstrumentRenderPrimitives.formatCompact(current) + " / " + InstrumentRenderPrimitives.formatCompact(capacity) + " SU",
            margin, barTop, width - margin * 2, theme.text, 1);

        // The sparkline replaces the lower metric row only when density is DENSE and showSparkline
        // is on. It plots the load channel's history, or the first channel of the source when
        // there is no load channel.
        if (settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE && flags.showSparkline) {
            InstrumentRenderPrimitives.drawSparkline(image,
                margin, barTop + Math.max(24, bottomHeight / 5) + 16,
                width - margin * 2, Math.max(30, bottomHeight - Math.max(24, bottomHeight / 5) - 20),
                loadChannel != null ? loadChannel.getStore() : selection.channels.get(0).getStore(),
                theme, status.color, "Load trend");
        } else {
            drawMetricTriplet(image, margin, barTop + Math.max(24, bottomHeight / 5) + 14, width - margin * 2,
                Math.max(22, bottomHeight - Math.max(24, bottomHeight / 5) - 18),
                theme,
                "RPM", InstrumentRenderPrimitives.formatCompact(rpm), theme.accent,
                "HEAD", InstrumentRenderPrimitives.formatCompact(headroom), 0xFF2FB36D,
                "STATE", status.shortLabel, status.color);
        }

        // While overstressed, the border is drawn on ticks 0–3 of every eight and skipped on ticks
        // 4–7, so it flashes.
        if (overstressed && (tickCounter / 4L) % 2L == 0L) {
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, status.color);
        }
    }

    /**
     * Builds a centered layout: a gauge over about half the height, a tracker strip starting 8
     * pixels above the gauge area's bottom edge, and one metric row filling what remains. Example
     * at 300 by 200: margin 10, gauge area 100, gauge center (150, 78) with radius 38, strip at y
     * 128 with height 20. The metric row starts at y 164 and uses its 30-pixel minimum height.
     */
    private static void renderStressMechanical(NativeImage image,
                                               StatsDisplayPanelBE be,
                                               SourceSelection selection,
                                               DisplayTheme theme,
                                               StatsDisplaySettings settings,
                                               SpecializedFlags flags,
                                               long tickCounter,
                                               StatsDisplayPanelBE.DataChannel loadChannel,
                                               float load,
                                               float current,
                                               float capacity,
                                               float headroom,
                                               float rpm,
                                               StateInfo status,
                                               boolean overstressed) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 30);
        drawHeader(image, "KINETIC LOAD", selection, theme, status, margin, "BRASS");
        int gaugeHeight = Math.max(56, height / 2);
        renderSpecializedGauge(image, be, loadChannel, 0, width / 2, yAfterHeader() + gaugeHeight / 2 - 8,
            Math.max(32, Math.min(width / 4, gaugeHeight / 2 - 12)), theme, settings, flags);

        BrassTrackerRenderer.drawHorizontalTexture(image,
            margin, yAfterHeader() + gaugeHeight - 8, width - margin * 2, Math.max(18, height / 10),
            be.getBlockPos(), trackerSlot(selection, 0),
            load / 100f,
            0f, 0.60f,
            0xFF2FB36D,
            0.60f, 0xFFE3A43B,
            0.85f, 0xFFD9594C,
            status.color,
            overstressed,
            tickCounter);

        int infoTop = yAfterHeader() + gaugeHeight + Math.max(18, height / 10) + 8;
        drawMetricTriplet(image, margin, infoTop, width - margin * 2, Math.max(30, height - infoTop - margin),
            theme,
            "LOAD", String.format("%.1f%%", load), status.color,
            "HEAD", InstrumentRenderPrimitives.formatCompact(headroom), 0xFF2FB36D,
            "RPM", InstrumentRenderPrimitives.formatCompact(rpm), theme.accent);
    }

    /**
     * The gauge column is at least 90 pixels wide or two fifths of the width. The column to its
     * right holds a load plate and a triplet from the top and a sparkline anchored to the bottom
     * edge. Example at width 300: margin 10, gauge column 120, info column at x 140 with width
     * 150. In this family the sparkline is always drawn; only the RPM card placed 22 pixels above
     * it is dropped for the MINIMAL density preset.
     */
    private static void renderStressScientific(NativeImage image,
                                               StatsDisplayPanelBE be,
                                               SourceSelection selection,
                                               DisplayTheme theme,
                                               StatsDisplaySettings settings,
                                               SpecializedFlags flags,
                                               long tickCounter,
                                               StatsDisplayPanelBE.DataChannel loadChannel,
                                               float load,
                                               float current,
                                               float capacity,
                                               float headroom,
                                               float rpm,
                                               StateInfo status,
                                               boolean overstressed) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        drawHeader(image, "KINETIC LOAD", selection, theme, status, margin, "LAB");
        int gaugeTop = yAfterHeader();
        int gaugeWidth = Math.max(90, width * 2 / 5);
        renderSpecializedGauge(image, be, loadChannel, 0, margin + gaugeWidth / 2, gaugeTop + height / 3 - 4,
            Math.max(28, Math.min(gaugeWidth / 2 - 8, height / 3 - 10)), theme, settings, flags);

        int infoX = gaugeWidth + margin * 2;
        int infoWidth = Math.max(40, width - gaugeWidth - margin * 3);
        InstrumentRenderPrimitives.drawValuePlate(image, infoX, gaugeTop + 4, infoWidth, Math.max(36, height / 4),
            "LOAD", String.format("%.1f%%", load), theme, status.color, true);
        drawMetricTriplet(image, infoX, gaugeTop + Math.max(36, height / 4) + 8, infoWidth, Math.max(34, height / 4),
            theme,
            "USED", InstrumentRenderPrimitives.formatCompact(current), status.color,
            "CAP", InstrumentRenderPrimitives.formatCompact(capacity), theme.accent,
            "HEAD", InstrumentRenderPrimitives.formatCompact(headroom), 0xFF2FB36D);
        InstrumentRenderPrimitives.drawSparkline(image,
            infoX, height - Math.max(58, height / 4), infoWidth, Math.max(50, height / 4 - 4),
            loadChannel != null ? loadChannel.getStore() : selection.channels.get(0).getStore(),
            theme, status.color, "Load trend");
        if (settings.getInstrumentDensityPreset() != InstrumentDensityPreset.MINIMAL) {
            InstrumentRenderPrimitives.drawMetricCard(image,
                infoX, height - Math.max(58, height / 4) - 22, infoWidth, 18,
                "RPM", InstrumentRenderPrimitives.formatCompact(rpm), theme, theme.accent, true);
        }
    }

    /**
     * Has no gauge, so no load channel is passed in. A shutter indicator sits in the top-right
     * corner, with its boolean argument set to the inverse of overstressed. Below the header
     * region come a tracker strip and two metric rows.
     */
    private static void renderStressControl(NativeImage image,
                                            StatsDisplayPanelBE be,
                                            SourceSelection selection,
                                            DisplayTheme theme,
                                            StatsDisplaySettings settings,
                                            SpecializedFlags flags,
                                            long tickCounter,
                                            float load,
                                            float current,
                                            float capacity,
                                            float headroom,
                                            float rpm,
                                            StateInfo status,
                                            boolean overstressed) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        drawHeader(image, "KINETIC LOAD", selection, theme, status, margin, "CTRL");
        InstrumentRenderPrimitives.drawShutterIndicator(image, width - margin - 98, 8, 98, 30,
            "STATE", status.shortLabel, !overstressed, theme, status.color);

        // Content starts at controlContentTop, which is 48 for a 240-pixel-high image and 70 for a
        // 600-pixel one.
        int meterTop = controlContentTop(height);
        BrassTrackerRenderer.drawHorizontalTexture(image,
            margin, meterTop, width - margin * 2, trackerHeight(height),
            be.getBlockPos(), trackerSlot(selection, 0),
            load / 100f,
            0f, 0.60f,
            0xFF2FB36D,
            0.60f, 0xFFE3A43B,
            0.85f, 0xFFD9594C,
            status.color,
            overstressed,
            tickCounter);
        int blockTop = meterTop + trackerHeight(height) + 14;
        drawMetricTriplet(image, margin, blockTop, width - margin * 2, Math.max(24, height / 4),
            theme,
            "USED", InstrumentRenderPrimitives.formatCompact(current), status.color,
            "CAP", InstrumentRenderPrimitives.formatCompact(capacity), theme.accent,
            "HEAD", InstrumentRenderPrimitives.formatCompact(headroom), 0xFF2FB36D);
        // The second row starts 8 pixels below the first and takes the remaining height minus the
        // margin and 6 more pixels, never less than 24.
        int blockTop2 = blockTop + Math.max(24, height / 4) + 8;
        drawMetricTriplet(image, margin, blockTop2, width - margin * 2, Math.max(24, height - blockTop2 - margin - 6),
            theme,
            "LOAD", String.format("%.1f%%", load), status.color,
            "RPM", InstrumentRenderPrimitives.formatCompact(rpm), theme.accent,
            "MODE", status.shortLabel, status.color);
    }

    /**
     * Uses the same grid as the stress locomotive layout, driven by the stockpile readout. The
     * gauge follows the trend channel, and the OUTPUT card and the POWER entry read ON or OFF from
     * the powered flag, with a different accent for each.
     */
    private static void renderStockpileLocomotive(NativeImage image,
                                                  StatsDisplayPanelBE be,
                                                  SourceSelection selection,
                                                  DisplayTheme theme,
                                                  StatsDisplaySettings settings,
                                                  SpecializedFlags flags,
                                                  long tickCounter,
                                                  StockpileReadout data) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        drawHeader(image, "THRESHOLD CONTROL", selection, theme, data.state(), margin, "CAB");

        int leftWidth = Math.max(80, width - Math.max(112, width / 3) - margin * 3);
        int rightWidth = Math.max(112, width / 3);
        int gaugeHeight = Math.max(48, height - yAfterHeader() - Math.max(60, height / 3) - 6);
        renderSpecializedGauge(image, be, data.trendChannel(), 0, margin + leftWidth / 2, yAfterHeader() + gaugeHeight / 2,
            Math.max(30, Math.min(leftWidth / 2 - 8, gaugeHeight / 2 - 8)), theme, settings, flags);

        int panelX = margin * 2 + leftWidth;
        InstrumentRenderPrimitives.drawValuePlate(image, panelX, yAfterHeader() + 2, rightWidth, Math.max(34, gaugeHeight / 3),
            "FILL", String.format("%.1f%%", data.fillPercent()), theme, data.state.color, true);
        InstrumentRenderPrimitives.drawBadge(image, panelX, yAfterHeader() + Math.max(34, gaugeHeight / 3) + 6,
            Math.max(54, rightWidth / 2 - 2), 12, data.state.shortLabel, data.state.color);
        InstrumentRenderPrimitives.drawMetricCard(image,
            panelX + Math.max(54, rightWidth / 2 - 2) + 4,
            yAfterHeader() + Math.max(34, gaugeHeight / 3) + 4,
            Math.max(24, rightWidth - (Math.max(54, rightWidth / 2 - 2) + 4)),
            16,
            "OUTPUT",
            data.powered ? "ON" : "OFF",
            theme,
            data.powered ? 0xFF5AA5D6 : theme.dim,
            false);
        drawMetricTriplet(image, panelX, yAfterHeader() + Math.max(34, gaugeHeight / 3) + 24, rightWidth,
            Math.max(18, gaugeHeight - Math.max(34, gaugeHeight / 3) - 26),
            theme,
            "AMOUNT", formatMetricValue(data.amountType, data.currentAmount), theme.accent,
            "LOW", formatMetricValue(data.amountType, data.lowerAmount), 0xFF2FB36D,
            "HIGH", formatMetricValue(data.amountType, data.upperAmount), 0xFFE3A43B);

        // The tracker gets the fill fraction plus the lower and upper threshold fractions, in the
        // positions where the stress layout passes its fixed 0.60 and 0.85 boundaries. Example:
        // thresholds at 20 and 80 percent are passed as 0.20 and 0.80. The colour before the flag
        // argument is the theme accent while powered and the state colour otherwise, and the flag
        // argument itself is the powered value.
        int trackTop = height - Math.max(60, height / 3) + 8;
        BrassTrackerRenderer.drawHorizontalTexture(image,
            margin, trackTop + 10, width - margin * 2, Math.max(18, height / 10),
            be.getBlockPos(), trackerSlot(selection, 0),
            data.fillPercent / 100f,
            data.lowerPercent / 100f, data.upperPercent / 100f,
            InstrumentRenderPrimitives.darken(0xFF5AA5D6, 0.80f),
            data.lowerPercent / 100f, 0xFF2FB36D,
            data.upperPercent / 100f, 0xFFE3A43B,
            data.powered ? theme.accent : data.state.color,
            data.powered,
            tickCounter);
        // The caption shows amount and capacity, both formatted with the level channel's metric
        // type so the units match.
        BitmapFont.drawCentered(image,
            formatMetricValue(data.amountType, data.currentAmount) + " / " + formatMetricValue(data.amountType, data.capacityAmount),
            margin, trackTop, width - margin * 2, theme.text, 1);

        // When density is DENSE and the sparkline flag is on, the fill-trend sparkline fills the
        // space below the strip; otherwise a state, power and capacity row does.
        if (settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE && flags.showSparkline) {
            InstrumentRenderPrimitives.drawSparkline(image,
                margin, trackTop + Math.max(24, height / 10) + 16,
                width - margin * 2, Math.max(30, height - trackTop - Math.max(24, height / 10) - margin - 20),
                data.trendChannel.getStore(), theme, data.state.color, "Fill trend");
        } else {
            drawMetricTriplet(image, margin, trackTop + Math.max(24, height / 10) + 14, width - margin * 2,
                Math.max(22, height - trackTop - Math.max(24, height / 10) - margin - 18),
                theme,
                "STATE", data.state.shortLabel, data.state.color,
                "POWER", data.powered ? "ON" : "OFF", data.powered ? 0xFF5AA5D6 : theme.dim,
                "CAP", formatMetricValue(data.amountType, data.capacityAmount), theme.accent);
        }
    }

    /**
     * Uses the same geometry as the mechanical stress layout, with the fill trend on the gauge and
     * a fill, amount and capacity row below the strip.
     */
    private static void renderStockpileMechanical(NativeImage image,
                                                  StatsDisplayPanelBE be,
                                                  SourceSelection selection,
                                                  DisplayTheme theme,
                                                  StatsDisplaySettings settings,
                                                  SpecializedFlags flags,
                                                  long tickCounter,
                                                  StockpileReadout data) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 30);
        drawHeader(image, "THRESHOLD CONTROL", selection, theme, data.state(), margin, "BRASS");
        int gaugeHeight = Math.max(56, height / 2);
        renderSpecializedGauge(image, be, data.trendChannel(), 0, width / 2, yAfterHeader() + gaugeHeight / 2 - 8,
            Math.max(32, Math.min(width / 4, gaugeHeight / 2 - 12)), theme, settings, flags);

        BrassTrackerRenderer.drawHorizontalTexture(image,
            margin, yAfterHeader() + gaugeHeight - 8, width - margin * 2, Math.max(18, height / 10),
            be.getBlockPos(), trackerSlot(selection, 0),
            data.fillPercent / 100f,
            data.lowerPercent / 100f, data.upperPercent / 100f,
            InstrumentRenderPrimitives.darken(0xFF5AA5D6, 0.80f),
            data.lowerPercent / 100f, 0xFF2FB36D,
            data.upperPercent / 100f, 0xFFE3A43B,
            data.powered ? theme.accent : data.state.color,
            data.powered,
            tickCounter);

        int infoTop = yAfterHeader() + gaugeHeight + Math.max(18, height / 10) + 8;
        drawMetricTriplet(image, margin, infoTop, width - margin * 2, Math.max(30, height - infoTop - margin),
            theme,
            "FILL", String.format("%.1f%%", data.fillPercent), data.state.color,
            "AMOUNT", formatMetricValue(data.amountType, data.currentAmount), theme.accent,
            "CAP", formatMetricValue(data.amountType, data.capacityAmount), 0xFFE3A43B);
    }

    /**
     * Uses the same column split as the scientific stress layout. The bottom card shows capacity
     * instead of RPM and is dropped only for the MINIMAL density preset.
     */
    private static void renderStockpileScientific(NativeImage image,
                                                  StatsDisplayPanelBE be,
                                                  SourceSelection selection,
                                                  DisplayTheme theme,
                                                  StatsDisplaySettings settings,
                                                  SpecializedFlags flags,
                                                  long tickCounter,
                                                  StockpileReadout data) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        drawHeader(image, "THRESHOLD CONTROL", selection, theme, data.state(), margin, "LAB");
        int gaugeWidth = Math.max(90, width * 2 / 5);
        renderSpecializedGauge(image, be, data.trendChannel(), 0, margin + gaugeWidth / 2, yAfterHeader() + height / 3 - 4,
            Math.max(28, Math.min(gaugeWidth / 2 - 8, height / 3 - 10)), theme, settings, flags);
        int infoX = gaugeWidth + margin * 2;
        int infoWidth = Math.max(40, width - gaugeWidth - margin * 3);
        InstrumentRenderPrimitives.drawValuePlate(image, infoX, yAfterHeader() + 4, infoWidth, Math.max(36, height / 4),
            "FILL", String.format("%.1f%%", data.fillPercent), theme, data.state.color, true);
        drawMetricTriplet(image, infoX, yAfterHeader() + Math.max(36, height / 4) + 8, infoWidth, Math.max(34, height / 4),
            theme,
            "AMOUNT", formatMetricValue(data.amountType, data.currentAmount), theme.accent,
            "LOW", formatMetricValue(data.amountType, data.lowerAmount), 0xFF2FB36D,
            "HIGH", formatMetricValue(data.amountType, data.upperAmount), 0xFFE3A43B);
        InstrumentRenderPrimitives.drawSparkline(image, infoX, height - Math.max(58, height / 4), infoWidth,
            Math.max(50, height / 4 - 4), data.trendChannel().getStore(), theme, data.state.color, "Fill trend");
        if (settings.getInstrumentDensityPreset() != InstrumentDensityPreset.MINIMAL) {
            InstrumentRenderPrimitives.drawMetricCard(image,
                infoX, height - Math.max(58, height / 4) - 22, infoWidth, 18,
                "CAPACITY", formatMetricValue(data.amountType, data.capacityAmount), theme, theme.accent, true);
        }
    }

    /**
     * The shutter indicator shows ACTIVE or IDLE from the powered flag. The first metric row
     * reports the live fill state, and the second lists the thresholds and capacity in amount
     * units.
     */
    private static void renderStockpileControl(NativeImage image,
                                               StatsDisplayPanelBE be,
                                               SourceSelection selection,
                                               DisplayTheme theme,
                                               StatsDisplaySettings settings,
                                               SpecializedFlags flags,
                                               long tickCounter,
                                               StockpileReadout data) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        drawHeader(image, "THRESHOLD CONTROL", selection, theme, data.state(), margin, "CTRL");
        InstrumentRenderPrimitives.drawShutterIndicator(image, width - margin - 98, 8, 98, 30,
            "OUTPUT", data.powered ? "ACTIVE" : "IDLE", data.powered, theme, data.powered ? 0xFF5AA5D6 : data.state.color);

        int trackTop = controlContentTop(height);
        BrassTrackerRenderer.drawHorizontalTexture(image,
            margin, trackTop, width - margin * 2, trackerHeight(height),
            be.getBlockPos(), trackerSlot(selection, 0),
            data.fillPercent / 100f,
            data.lowerPercent / 100f, data.upperPercent / 100f,
            InstrumentRenderPrimitives.darken(0xFF5AA5D6, 0.80f),
            data.lowerPercent / 100f, 0xFF2FB36D,
            data.upperPercent / 100f, 0xFFE3A43B,
            data.powered ? theme.accent : data.state.color,
            data.powered,
            tickCounter);

        int blockTop = trackTop + trackerHeight(height) + 14;
        drawMetricTriplet(image, margin, blockTop, width - margin * 2, Math.max(24, height / 4),
            theme,
            "FILL", String.format("%.1f%%", data.fillPercent), data.state.color,
            "AMOUNT", formatMetricValue(data.amountType, data.currentAmount), theme.accent,
            "STATE", data.state.shortLabel, data.state.color);
        int blockTop2 = blockTop + Math.max(24, height / 4) + 8;
        drawMetricTriplet(image, margin, blockTop2, width - margin * 2, Math.max(24, height - blockTop2 - margin - 6),
            theme,
            "LOW", formatMetricValue(data.amountType, data.lowerAmount), 0xFF2FB36D,
            "HIGH", formatMetricValue(data.amountType, data.upperAmount), 0xFFE3A43B,
            "CAP", formatMetricValue(data.amountType, data.capacityAmount), theme.accent);
    }

    /**
     * The first channel of the source drives both the gauge and the value plate, and the status is
     * always READY, tinted with that channel's accent. Up to four further channels, starting at
     * index 1, become cards. The title is the source type in upper case, which may be the raw
     * source id when no type was known.
     */
    private static void renderGenericPanel(NativeImage image,
                                           StatsDisplayPanelBE be,
                                           SourceSelection selection,
                                           DisplayTheme theme,
                                           StatsDisplaySettings settings,
                                           SpecializedFlags flags,
                                           long tickCounter) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        StatsDisplayPanelBE.DataChannel digital = selection.channels.get(0);
        StateInfo status = new StateInfo("READY", "READY", InstrumentRenderPrimitives.accentForChannel(digital, theme, settings));
        drawHeader(image, selection.sourceType.toUpperCase(), selection, theme, status, margin, "GEN");
        int gaugeWidth = Math.max(84, width * 2 / 5);
        renderSpecializedGauge(image, be, digital, 0, margin + gaugeWidth / 2, yAfterHeader() + height / 3 - 4,
            Math.max(28, Math.min(gaugeWidth / 2 - 8, height / 3 - 10)), theme, settings, flags);
        int infoX = gaugeWidth + margin * 2;
        int infoWidth = Math.max(40, width - gaugeWidth - margin * 3);
        InstrumentRenderPrimitives.drawValuePlate(image, infoX, yAfterHeader() + 4, infoWidth, Math.max(36, height / 4),
            digital.getLabel(), InstrumentRenderPrimitives.formatChannelValue(digital), theme, status.color, true);
        drawChannelCards(image, selection.channels, 1, infoX, yAfterHeader() + Math.max(36, height / 4) + 8,
            infoWidth, Math.max(34, height - yAfterHeader() - Math.max(36, height / 4) - margin - 12), theme, settings);
    }

    /**
     * The title is drawn at scale 2 on images at least 360 pixels wide. The source label is
     * truncated to max(10, (width − 2 × margin) / 10) characters, for example 29 characters at
     * width 320 with margin 11. While sources rotate, the right badge reads "SRC i/n" at 64 pixels
     * wide; otherwise it shows badgeLabel at 52 pixels in the status colour. A second, 54-pixel
     * badge with the short state label always sits 4 pixels to the left of it.
     */
    private static void drawHeader(NativeImage image,
                                   String panelTitle,
                                   SourceSelection selection,
                                   DisplayTheme theme,
                                   StateInfo status,
                                   int margin,
                                   String badgeLabel) {
        BitmapFont.drawString(image, panelTitle, margin, 8, theme.text, image.getWidth() >= 360 ? 2 : 1);
        BitmapFont.drawString(image,
            InstrumentRenderPrimitives.truncate(selection.label, Math.max(10, (image.getWidth() - margin * 2) / 10)),
            margin, 22, theme.dim, 1);
        String rightText = selection.cycleCount > 1 ? "SRC " + selection.cycleIndex + "/" + selection.cycleCount : badgeLabel;
        int rightWidth = selection.cycleCount > 1 ? 64 : 52;
        InstrumentRenderPrimitives.drawBadge(image, image.getWidth() - margin - rightWidth, 8, rightWidth, 12,
            rightText, selection.cycleCount > 1 ? 0xFF5AA5D6 : status.color);
        InstrumentRenderPrimitives.drawBadge(image, image.getWidth() - margin - rightWidth - 58, 8, 54, 12,
            status.shortLabel, status.color);
    }

    /**
     * Lays out three cards 6 pixels apart, each max(24, (width − 12) / 3) wide. Example: width 298
     * gives 95-pixel cards at x, x + 101 and x + 202. Card height never drops below 18, even when
     * the given height is smaller.
     */
    private static void drawMetricTriplet(NativeImage image,
                                          int x,
                                          int y,
                                          int width,
                                          int height,
                                          DisplayTheme theme,
                                          String labelA,
                                          String valueA,
                                          int accentA,
                                          String labelB,
                                          String valueB,
                                          int accentB,
                                          String labelC,
                                          String valueC,
                                          int accentC) {
        int cardWidth = Math.max(24, (width - 12) / 3);
        int cardHeight = Math.max(18, height);
        InstrumentRenderPrimitives.drawMetricCard(image, x, y, cardWidth, cardHeight, labelA, valueA, theme, accentA, false);
        InstrumentRenderPrimitives.drawMetricCard(image, x + cardWidth + 6, y, cardWidth, cardHeight, labelB, valueB, theme, accentB, false);
        InstrumentRenderPrimitives.drawMetricCard(image, x + (cardWidth + 6) * 2, y, cardWidth, cardHeight, labelC, valueC, theme, accentC, false);
    }

    /**
     * Draws at most four cards from startIndex, and draws nothing when no channels remain or the
     * height is 12 or less. A wide, short strip (width at least 320 and height at most 84) puts
     * all cards in one row; otherwise two columns are used. Example: three channels in a 150 by
     * 100 area give two columns and two rows of 73 by 48 cards, with the third card wrapping to
     * the start of the second row.
     */
    private static void drawChannelCards(NativeImage image,
                                         List<StatsDisplayPanelBE.DataChannel> channels,
                                         int startIndex,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         DisplayTheme theme,
                                         StatsDisplaySettings settings) {
        int available = Math.max(0, channels.size() - startIndex);
        int toDraw = Math.min(4, available);
        if (toDraw <= 0 || height <= 12) return;
        int columns = width >= 320 && height <= 84 ? Math.min(4, toDraw) : Math.min(2, toDraw);
        int rows = (toDraw + columns - 1) / columns;
        int cardWidth = Math.max(26, (width - (columns - 1) * 4) / columns);
        int cardHeight = Math.max(18, (height - (rows - 1) * 4) / rows);
        for (int i = 0; i < toDraw; i++) {
            StatsDisplayPanelBE.DataChannel channel = channels.get(startIndex + i);
            int color = InstrumentRenderPrimitives.accentForChannel(channel, theme, settings);
            InstrumentRenderPrimitives.drawMetricCard(image,
                x + (i % columns) * (cardWidth + 4),
                y + (i / columns) * (cardHeight + 4),
                cardWidth,
                cardHeight,
                channel.getLabel(),
                InstrumentRenderPrimitives.formatChannelValue(channel),
                theme,
                color,
                true);
        }
    }

    /**
     * Ticks the shared gauge needle for the channel and draws it through the analog-gauge renderer.
     */
    private static void renderSpecializedGauge(NativeImage image,
                                               StatsDisplayPanelBE be,
                                               StatsDisplayPanelBE.DataChannel channel,
                                               int trackerIndex,
                                               int centerX,
                                               int centerY,
                                               int radius,
                                               DisplayTheme theme,
                                               StatsDisplaySettings settings,
                                               SpecializedFlags flags) {
        // A null channel draws nothing, which is how stress panels without a percentage channel
        // lose their gauge. The needle is advanced before each draw. Its slot comes from the block
        // position string plus trackerIndex rather than from the source id that the tracker strips
        // use, so for index 0 every source on one panel maps to the same needle slot.
        if (channel == null) return;
        AnalogGaugeRenderer.tickGaugeNeedle(be.getBlockPos(), trackerSlot(be.getBlockPos().toShortString(), trackerIndex), channel, settings, 2);
        AnalogGaugeRenderer.renderGaugeWidget(image,
            centerX, centerY, radius,
            channel,
            trackerSlot(be.getBlockPos().toShortString(), trackerIndex),
            be.getBlockPos(),
            theme,
            settings,
            flags.showZones,
            flags.showGlass,
            flags.showRivets,
            true);
    }

    /**
     * Each flag is read from the style options, and the second argument supplies the computed
     * default. Warning zones default on. Glass, rivets and the sparkline default off on large
     * surfaces; otherwise glass follows the RICH effect, rivets follow RICH or the mechanical
     * brass family, and the sparkline follows the DENSE density preset.
     */
    private static SpecializedFlags resolveFlags(StatsDisplaySettings settings, boolean largeSurface) {
        InstrumentStyleFamily family = settings.getInstrumentStyleFamily();
        InstrumentEffectPreset fx = settings.getInstrumentEffectPreset();
        InstrumentStyleOptions options = settings.getInstrumentStyleOptions();
        boolean rich = fx == InstrumentEffectPreset.RICH;
        return new SpecializedFlags(
            options.getOption("show_warning_zones", true),
            options.getOption("show_glass", rich && !largeSurface),
            options.getOption("show_rivets", (family == InstrumentStyleFamily.MECHANICAL_BRASS || rich) && !largeSurface),
            options.getOption("show_sparkline", settings.getInstrumentDensityPreset() == InstrumentDensityPreset.DENSE && !largeSurface)
        );
    }

    /**
     * With an override, only that source id is considered, it is marked 1 of 1, and the result is
     * null when it has no channels. Otherwise sources come in registry order first; each matched
     * group is removed from the grouping so leftover groups, added afterwards in first-seen
     * channel order, are never listed twice.
     */
    private static SourceSelection selectSource(StatsDisplayPanelBE be,
                                                List<StatsDisplayPanelBE.DataChannel> channels,
                                                String overrideSourceId,
                                                long tickCounter) {
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = groupBySource(channels);
        if (overrideSourceId != null) {
            return buildSelection(be, overrideSourceId, grouped.get(overrideSourceId), 1, 1);
        }

        List<SourceSelection> ordered = new ArrayList<>();
        for (var entry : be.getSourceRegistry().entrySet()) {
            SourceSelection selection = buildSelection(be, entry.getKey(), grouped.remove(entry.getKey()), 0, 0);
            if (selection != null) ordered.add(selection);
        }
        for (var leftover : grouped.entrySet()) {
            SourceSelection selection = buildSelection(be, leftover.getKey(), leftover.getValue(), 0, 0);
            if (selection != null) ordered.add(selection);
        }

        if (ordered.isEmpty()) return null;
        if (ordered.size() == 1) {
            SourceSelection only = ordered.get(0);
            only.cycleIndex = 1;
            only.cycleCount = 1;
            return only;
        }

        // A cycle interval of zero or less is treated as 1. Example: an interval of 100 ticks,
        // three sources and tick 250 give 250 / 100 = 2, so the third source is shown with the
        // header badge "SRC 3/3".
        int interval = Math.max(1, be.getSettings().getCycleInterval());
        int cycleIndex = (int) ((tickCounter / interval) % ordered.size());
        // The clamp keeps the list index within bounds even if the remainder comes out negative.
        SourceSelection chosen = ordered.get(Math.max(0, Math.min(ordered.size() - 1, cycleIndex)));
        chosen.cycleIndex = cycleIndex + 1;
        chosen.cycleCount = ordered.size();
        return chosen;
    }

    /**
     * Returns null for a missing or empty group, so registry entries without channels are skipped.
     * The type comes from the registry config; without one it is the panel's own source type, or
     * the source id itself when that type is empty. The label is the config's display label,
     * otherwise the type. A fresh object is built on every call, so the cycle fields set by
     * selectSource never carry over between frames.
     */
    private static SourceSelection buildSelection(StatsDisplayPanelBE be,
                                                  String sourceId,
                                                  List<StatsDisplayPanelBE.DataChannel> channels,
                                                  int cycleIndex,
                                                  int cycleCount) {
        if (channels == null || channels.isEmpty()) return null;
        SourceSelection selection = new SourceSelection();
        selection.sourceId = sourceId;
        selection.channels = channels;
        selection.cycleIndex = cycleIndex;
        selection.cycleCount = cycleCount;
        SourceConfig config = be.getSourceRegistry().get(sourceId);
        selection.sourceType = config != null ? config.getSourceType() : (be.getSourceType().isEmpty() ? sourceId : be.getSourceType());
        selection.label = config != null ? config.getDisplayLabel() : selection.sourceType;
        return selection;
    }

    /**
     * The LinkedHashMap keeps groups in the order their first channel appears, and each group
     * keeps its channels in input order.
     */
    private static LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> groupBySource(List<StatsDisplayPanelBE.DataChannel> channels) {
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel channel : channels) {
            grouped.computeIfAbsent(extractSourceId(channel.getId()), key -> new ArrayList<>()).add(channel);
        }
        return grouped;
    }

    /**
     * Examples: "src_pump_auto_rpm" gives "pump", "src_pump_line3" gives "pump", "src_pump" gives
     * "pump", and an id without the "src_" prefix gives "legacy". "_auto_" is checked before
     * "_line", and either marker counts only when it does not sit at the very start of the body.
     */
    private static String extractSourceId(String channelId) {
        if (!channelId.startsWith("src_")) return "legacy";
        String body = channelId.substring(4);
        int autoIndex = body.indexOf("_auto_");
        if (autoIndex > 0) return body.substring(0, autoIndex);
        int lineIndex = body.indexOf("_line");
        if (lineIndex > 0) return body.substring(0, lineIndex);
        return body;
    }

    private static StatsDisplayPanelBE.DataChannel findMetric(SourceSelection selection, String autoKey, String labelHint) {
        for (StatsDisplayPanelBE.DataChannel channel : selection.channels) {
            if (channel.getId().contains("_auto_" + autoKey)) return channel;
        }
        for (StatsDisplayPanelBE.DataChannel channel : selection.channels) {
            if (channel.getLabel().equalsIgnoreCase(labelHint)) return channel;
        }
        return null;
    }

    /**
     * Uses the fallback for a missing channel or one with no samples yet; otherwise returns the
     * latest sample.
     */
    private static float valueOr(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        if (channel == null || channel.getStore().getSampleCount() == 0) return fallback;
        return channel.getStore().getLatestValue();
    }

    /**
     * Worked example: minimum 0, level 300, capacity 1000 and thresholds 200 and 800 give
     * lowerPercent 20 and upperPercent 80. Without a capacity channel, capacity becomes the
     * largest of level, upper threshold and minimum level, here 800, so upperPercent becomes 100
     * and lowerPercent 25.
     */
    private static StockpileReadout resolveStockpileReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fillChannel = findMetric(selection, "fill_pct", "Fill Level %");
        if (fillChannel == null) return null;

        StatsDisplayPanelBE.DataChannel levelChannel = findMetric(selection, "stock_level", "Stock Level");
        StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(selection, "stock_capacity", "Capacity");
        StatsDisplayPanelBE.DataChannel lowerChannel = findMetric(selection, "min_level", "Minimum Level");
        StatsDisplayPanelBE.DataChannel lowerThreshChannel = findMetric(selection, "lower_thresh", "Lower Threshold");
        StatsDisplayPanelBE.DataChannel upperThreshChannel = findMetric(selection, "upper_thresh", "Upper Threshold");
        StatsDisplayPanelBE.DataChannel poweredChannel = findMetric(selection, "powered", "Signal Output");

        float fillPercent = valueOr(fillChannel, 0f);
        float minLevel = valueOr(lowerChannel, 0f);
        float current = valueOr(levelChannel, 0f);
        // The lower threshold defaults to the minimum level, and the upper threshold defaults to
        // the lower threshold. With neither threshold present, both percentages come out as 0.
        float lowerThreshold = valueOr(lowerThreshChannel, minLevel);
        float upperThreshold = valueOr(upperThreshChannel, lowerThreshold);
        float capacity = Math.max(Math.max(valueOr(capacityChannel, current), current), Math.max(upperThreshold, minLevel));
        float lowerPercent = percentOfRange(lowerThreshold, minLevel, capacity);
        float upperPercent = percentOfRange(upperThreshold, minLevel, capacity);
        boolean powered = valueOr(poweredChannel, 0f) > 0.5f;
        // Amounts are formatted with the level channel's metric type, then the capacity channel's
        // type, then GENERIC.
        MetricType type = levelChannel != null ? levelChannel.getStore().getMetricType()
            : (capacityChannel != null ? capacityChannel.getStore().getMetricType() : MetricType.GENERIC);

        StateInfo state = describeStockpileState(fillPercent, lowerPercent, upperPercent, powered);
        // The fill channel is the trend source once it has samples; before that the level channel
        // is used, and the fill channel again if there is no level channel, so the trend channel
        // is never null.
        StatsDisplayPanelBE.DataChannel trendChannel = (fillChannel.getStore().getSampleCount() > 0 ? fillChannel : levelChannel);
        return new StockpileReadout(trendChannel != null ? trendChannel : fillChannel,
            fillPercent, current, capacity, lowerThreshold, upperThreshold,
            lowerPercent, upperPercent, powered, type, state);
    }

    /**
     * Returns 0 when the range is 0.001 or less, including an inverted range, and otherwise clamps
     * to 0–100. Example: value 200 in 0–1000 gives 20.
     */
    private static float percentOfRange(float value, float min, float max) {
        float range = max - min;
        if (range <= 0.001f) return 0f;
        return Math.max(0f, Math.min(100f, ((value - min) * 100f) / range));
    }

    /**
     * A null type is formatted as GENERIC.
     */
    private static String formatMetricValue(MetricType type, float value) {
        return (type != null ? type : MetricType.GENERIC).formatValue(value);
    }

    /**
     * Overstressed or a load of 100 or more gives OVERSTRESSED/LIMIT, a load of 85 or more gives
     * NEAR LIMIT/WATCH, and anything lower gives HEALTHY/READY. Example: load 90 without the flag
     * gives NEAR LIMIT.
     */
    private static StateInfo describeStressState(float load, boolean overstressed) {
        if (overstressed || load >= 100f) return new StateInfo("OVERSTRESSED", "LIMIT", 0xFFD9594C);
        if (load >= 85f) return new StateInfo("NEAR LIMIT", "WATCH", 0xFFE3A43B);
        return new StateInfo("HEALTHY", "READY", 0xFF2FB36D);
    }

    /**
     * The checks run in order: below the lower threshold gives REFILLING, above the upper
     * threshold gives READY/FULL, and inside the band the output signal chooses between OUTPUT ON
     * and BUFFER ZONE. The comparisons are strict, so a fill exactly on a threshold counts as
     * inside the band. Example: fill 50 with thresholds 20 and 80 while powered gives OUTPUT ON.
     */
    private static StateInfo describeStockpileState(float fillPercent,
                                                    float lowerPercent,
                                                    float upperPercent,
                                                    boolean powered) {
        if (fillPercent < lowerPercent) return new StateInfo("REFILLING", "LOW", 0xFF2FB36D);
        if (fillPercent > upperPercent) return new StateInfo("READY", "FULL", 0xFFE3A43B);
        if (powered) return new StateInfo("OUTPUT ON", "ACTIVE", 0xFF5AA5D6);
        return new StateInfo("BUFFER ZONE", "BUFFER", 0xFF2FB36D);
    }

    /**
     * Keys the slot on the selection's source id, which all tracker strips in this class use.
     */
    private static int trackerSlot(SourceSelection selection, int index) {
        return trackerSlot(selection.sourceId, index);
    }

    /**
     * The remainder of hashCode by 700 lies between −699 and 699, and its absolute value between 0
     * and 699, so slots span 1200 to 1899 plus index. Example: a hash of −1405 leaves remainder
     * −5, giving slot 1205 for index 0. Ids whose remainders have the same absolute value share a
     * slot.
     */
    private static int trackerSlot(String sourceId, int index) {
        return 1200 + Math.abs(sourceId.hashCode() % 700) + index;
    }

    /**
     * Fixed top edge for content, below the header rows drawn at y 8 and y 22.
     */
    private static int yAfterHeader() {
        return 36;
    }

    /**
     * Never less than 48, which is also yAfterHeader() + 12. It grows with the image: height 600
     * gives 600 / 11 + 16 = 70.
     */
    private static int controlContentTop(int height) {
        return Math.max(yAfterHeader() + 12, Math.max(48, height / 11 + 16));
    }

    /**
     * One twelfth of the height with an 18-pixel floor; a 240-pixel image gives 20.
     */
    private static int trackerHeight(int height) {
        return Math.max(18, height / 12);
    }

    /**
     * Mutable holder built fresh by buildSelection. cycleIndex is 1-based for display and stays 0
     * until selectSource fills it in, and a cycleCount above 1 makes the header show the rotation
     * badge.
     */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        List<StatsDisplayPanelBE.DataChannel> channels;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * shortLabel appears on badges and cards, and color tints them.
     */
    private record StateInfo(String label, String shortLabel, int color) {}

    /**
     * The amounts share the level channel's units. lowerPercent and upperPercent are 0–100 within
     * the minimum-level-to-capacity range, while fillPercent is taken directly from the fill
     * channel rather than recomputed.
     */
    private record StockpileReadout(StatsDisplayPanelBE.DataChannel trendChannel,
                                    float fillPercent,
                                    float currentAmount,
                                    float capacityAmount,
                                    float lowerAmount,
                                    float upperAmount,
                                    float lowerPercent,
                                    float upperPercent,
                                    boolean powered,
                                    MetricType amountType,
                                    StateInfo state) {}

    /**
     * Built once per render by resolveFlags. The first three flags are passed to the gauge widget,
     * and showSparkline decides whether DENSE locomotive layouts draw a sparkline instead of a
     * metric row.
     */
    private record SpecializedFlags(boolean showZones,
                                    boolean showGlass,
                                    boolean showRivets,
                                    boolean showSparkline) {}
}
