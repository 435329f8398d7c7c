/*
 * Draws specialized stats-panel views in two matching forms: into a NativeImage texture with
 * BitmapFont, and onto a screen through GuiGraphics with the game font. Each aero flight-deck
 * section first draws its framed header with drawSectionTexture or drawSectionGui, which returns
 * the y where content starts. It then places values taken from an AeroFlightDeckReadout.
 * renderStressometerTexture builds a whole kinetic-load page from stress channels found on a
 * SourceSelection. Texture and GUI twins share one layout but use different padding and minimum
 * sizes, because bitmap glyphs and font metrics differ. All methods are static and write only into
 * the image or graphics passed in.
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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only holder of static draw routines with no fields of its own, so nothing carries over
 * between calls except what callers pass in.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /**
     * Bundles everything one aero flight-deck panel shows; the readout fields can be null when a
     * feed is absent, and the section drawers test each one before reading it.
     */
    private record AeroFlightDeckReadout(
            PortableEngineReadout engine,
            VelocityReadout velocity,
            GimbalReadout gimbal,
            AltitudeReadout altitude,
            DockingReadout docking,
            SteeringReadout steering,
            LaserReadout laser,
            OpticalReadout optical,
            NavigationReadout navigation,
            HotAirBurnerReadout liftEmitter,
            ContraptionInfoReadout contraption,
            LinkedTypewriterReadout typewriter,
            HeadingReadout heading,
            StatsDisplaySettings.VehiclePreset effectivePreset,
            int boundSources,
            int liveSources,
            StateInfo state,
            String subTitle,
            String deckLine,
            String footerText
    ) {
    }

    /**
     * Immutable state description: label is the long form used in badges, shortLabel the compact
     * form used in cards and strip headers, and color is an ARGB value passed straight to the
     * drawing calls.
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
     * Mutable holder for the source a panel currently shows; the stressometer passes it to
     * findMetric, cycleText and trackerSlot and prints its label.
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
     * Draws seven status lamps in a row, each with a label; a lamp is lit when its feed is present
     * and takes its color from the same readout that lit it, otherwise grey 0xFF555555.
     */
    private static void drawAeroSourceHealthGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        // labels, present and colors are parallel arrays read by the same index, so a new lamp
        // needs an entry at the same position in all three.
        String[] labels = new String[]{"ENG", "VEL", "TRM", "ALT", "NAV", "OBS", "SUP"};
        // Because && binds tighter than ||, each entry is an OR of AND groups: TRM lights for a
        // gimbal or a contraption with live force data, NAV needs a target and not just a
        // navigation readout, OBS lights on a laser or an optical hit, and SUP lights for live
        // contraption force data or a lift emitter.
        boolean[] present = new boolean[]{
                readout.engine != null,
                readout.velocity != null,
                readout.gimbal != null || readout.contraption != null && readout.contraption.hasLiveForceData(),
                readout.altitude != null,
                readout.navigation != null && readout.navigation.hasTarget(),
                readout.laser != null && readout.laser.hitPresent() || readout.optical != null && readout.optical.hitPresent(),
                readout.contraption != null && readout.contraption.hasLiveForceData() || readout.liftEmitter != null
        };
        // Colors follow the same priority as present: gimbal before contraption, laser before
        // optical, and contraption before lift emitter.
        int[] colors = new int[]{
                readout.engine != null ? readout.engine.state().color : 0xFF555555,
                readout.velocity != null ? readout.velocity.state().color : 0xFF555555,
                readout.gimbal != null ? readout.gimbal.state().color : (readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : 0xFF555555),
                readout.altitude != null ? readout.altitude.state().color : 0xFF555555,
                readout.navigation != null ? readout.navigation.state().color : 0xFF555555,
                readout.laser != null && readout.laser.hitPresent() ? readout.laser.state().color : (readout.optical != null && readout.optical.hitPresent() ? readout.optical.state().color : 0xFF555555),
                readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : (readout.liftEmitter != null ? readout.liftEmitter.state().color : 0xFF555555)
        };
        // Each slot is at least 22 px wide, so narrow panels spill past x + w; for example w = 140
        // gives 20, which is raised to 22, for a 154 px row.
        int slotWidth = Math.max(22, w / labels.length);
        for (int index = 0; index < labels.length; index++) {
            int lampX = x + index * slotWidth + 6;
            BrassTrackerRenderer.drawLampGui(graphics, lampX, y + h / 2, 4, present[index], colors[index], 0L);
            // The label is dimmed when its feed is absent, so lamp and text agree.
            graphics.drawString(font, labels[index], lampX + 8, y + 1, present[index] ? theme.text : theme.dim);
        }
    }

    /**
     * Texture form of the drive section: a large speed value, a detail line, engine fuel text in
     * the header's right corner, and a speed sparkline in the lower half when velocity has a trend
     * channel.
     */
    private static void drawAeroDriveSectionTexture(NativeImage image, int x, int y, int w, int h,
            AeroFlightDeckReadout readout, SourceSelection selection, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "DRIVE / SPEED");
        String speedText = aeroSpeedValue(readout);
        int speedColor = aeroSpeedColor(readout, theme);
        // Wide sections use double-size glyphs; the width / (6 * scale) divisor below counts 6 px
        // per glyph per scale unit, so w = 128 at scale 2 allows 10 characters, with a floor of 5.
        int scale = w >= 128 ? 2 : 1;
        BitmapFont.drawCentered(image, truncate(speedText, Math.max(5, w / (6 * scale))), x, contentTop + 2, w, speedColor, scale);
        BitmapFont.drawCentered(image, truncate(aeroDriveDetail(readout), Math.max(10, (w - 8) / 6)), x,
                contentTop + BitmapFont.textHeight(scale) + 5, w, theme.dim, 1);
        // Fuel text is capped at w / 8 characters, with a minimum of 6, and takes the engine's
        // state color; without an engine a dim placeholder is shown instead.
        BitmapFont.drawRight(image, truncate(readout.engine != null ? aeroEngineFuelText(readout.engine, true) : "No engine feed", Math.max(6, w / 8)),
                x + w - 4, y + 3, readout.engine != null ? readout.engine.state().color : theme.dim, 1);
        if (readout.velocity != null && readout.velocity.trendChannel() != null) {
            int trendX = x + 4;
            // The sparkline starts at whichever is lower, a row clear of the detail line or the
            // section midpoint; its height has a floor of 6 even when that runs past the section
            // bottom.
            int trendTop = Math.max(contentTop + BitmapFont.textHeight(scale) + 16, y + h / 2);
            drawSparklineTextureOnly(image, trendX, trendTop, w - 8, Math.max(6, y + h - trendTop - 4),
                    readout.velocity.trendChannel().getStore(), speedColor, theme.grid);
        }
    }

    /**
     * GUI twin of the drive section; it measures text in pixels with truncateGui instead of
     * counting characters.
     */
    private static void drawAeroDriveSectionGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, SourceSelection selection, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "DRIVE / SPEED");
        String speedText = aeroSpeedValue(readout);
        int speedColor = aeroSpeedColor(readout, theme);
        graphics.drawCenteredString(font, truncateGui(font, speedText, w - 8), x + w / 2, contentTop + 4, speedColor);
        graphics.drawCenteredString(font,
                truncateGui(font, aeroDriveDetail(readout), w - 8),
                x + w / 2, contentTop + font.lineHeight + 5, theme.dim);
        String fuelText = readout.engine != null ? aeroEngineFuelText(readout.engine, true) : "No engine feed";
        // The truncated string is measured a second time so that its right edge lands exactly at x
        // + w - 4.
        graphics.drawString(font, truncateGui(font, fuelText, w - 10),
                x + w - 4 - font.width(truncateGui(font, fuelText, w - 10)), y + 3,
                readout.engine != null ? readout.engine.state().color : theme.dim);
        if (readout.velocity != null && readout.velocity.trendChannel() != null) {
            int trendX = x + 4;
            // Here the trend starts two font lines below contentTop (plus 2 px) or at the
            // midpoint, whichever is lower, with an 8 px minimum height.
            int trendTop = Math.max(contentTop + font.lineHeight * 2 + 2, y + h / 2);
            drawSparklineGuiOnly(graphics, trendX, trendTop, w - 8, Math.max(8, y + h - trendTop - 4),
                    readout.velocity.trendChannel().getStore(), speedColor, theme.grid);
        }
    }

    /**
     * Draws a titled section with a centered value and, below it, a centered bar driven by
     * fraction and secondFraction in the given color.
     */
    private static void drawAeroMarginSectionTexture(NativeImage image, int x, int y, int w, int h,
            String title, String value, String note, float fraction, float secondFraction, DisplayTheme theme, int color) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, title);
        // A null or empty note draws nothing in the header; the note is not truncated, so a long
        // one can run into the title.
        if (note != null && !note.isEmpty()) {
            BitmapFont.drawRight(image, note, x + w - 4, y + 3, theme.dim, 1);
        }
        BitmapFont.drawCentered(image, truncate(value, Math.max(5, w / 6)), x, contentTop + 1, w, color, 1);
        // The bar starts 12 px under contentTop, enough to clear one scale-1 text line; its height
        // reaches to 4 px above the section bottom, with a floor of 6.
        int barTop = contentTop + 12;
        drawCenteredBarTexture(image, x + 4, barTop, w - 8, Math.max(6, y + h - barTop - 4),
                fraction, secondFraction, theme, color);
    }

    private static void drawAeroMarginSectionGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, String title, String value, String note, float fraction,
            float secondFraction, DisplayTheme theme, int color) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, title);
        if (note != null && !note.isEmpty()) {
            graphics.drawString(font, note, x + w - 4 - font.width(note), y + 3, theme.dim);
        }
        graphics.drawCenteredString(font, truncateGui(font, value, w - 8), x + w / 2, contentTop + 1, color);
        // In the GUI the bar starts one font line plus 1 px below contentTop, so it tracks the
        // real font height.
        int barTop = contentTop + font.lineHeight + 1;
        drawCenteredBarGui(graphics, x + 4, barTop, w - 8, Math.max(8, y + h - barTop - 4),
                fraction, secondFraction, theme, color);
    }

    /**
     * Splits the section into HELM and NAV cards side by side with a 4 px gap; HELM gets half of
     * what remains after the gap (at least 24) and NAV the rest. For example, w = 100 gives
     * innerWidth 92, helm 44 and nav 44.
     */
    private static void drawAeroBridgeOrdersTexture(NativeImage image, int x, int y, int w, int h,
            AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "BRIDGE ORDERS");
        int innerX = x + 4;
        int innerTop = contentTop + 2;
        int innerWidth = w - 8;
        int cardHeight = Math.max(10, y + h - innerTop - 4);
        // Because HELM has a 24 px floor, NAV's remainder can shrink toward zero or below on very
        // narrow sections.
        int helmWidth = Math.max(24, (innerWidth - 4) / 2);
        drawMetricCardTexture(image, innerX, innerTop, helmWidth, cardHeight, "HELM",
                aeroHelmValue(readout), theme, aeroHelmColor(readout, theme));
        drawMetricCardTexture(image, innerX + helmWidth + 4, innerTop, innerWidth - helmWidth - 4, cardHeight, "NAV",
                aeroNavValue(readout), theme, aeroNavColor(readout, theme));
    }

    private static void drawAeroBridgeOrdersGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "BRIDGE ORDERS");
        int innerX = x + 4;
        int innerTop = contentTop + 2;
        int innerWidth = w - 8;
        int cardHeight = Math.max(12, y + h - innerTop - 4);
        // The GUI uses a 6 px gap and a 30 px floor; w = 100 gives innerWidth 92, helm 43 and nav
        // 92 - 43 - 6 = 43.
        int helmWidth = Math.max(30, (innerWidth - 6) / 2);
        drawMetricCardGui(graphics, font, innerX, innerTop, helmWidth, cardHeight, "HELM",
                aeroHelmValue(readout), theme, aeroHelmColor(readout, theme));
        drawMetricCardGui(graphics, font, innerX + helmWidth + 6, innerTop, innerWidth - helmWidth - 6, cardHeight, "NAV",
                aeroNavValue(readout), theme, aeroNavColor(readout, theme));
    }

    /**
     * Texture propulsion strip; with no engine readout it centers a placeholder and returns before
     * any engine field is read.
     */
    private static void drawAeroEngineStripTexture(NativeImage image, int x, int y, int w, int h,
            SourceSelection selection, AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "PROPULSION");
        if (readout.engine == null) {
            BitmapFont.drawCentered(image, "No engine feed", x, y + h / 2 - 4, w, theme.dim, 1);
            return;
        }
        int innerX = x + 4;
        int barTop = contentTop + 1;
        int barWidth = w - 8;
        // The burn bar takes a third of the section height, at least 8 px, and the fuel text sits
        // 2 px under it.
        int barHeight = Math.max(8, h / 3);
        // burnPercent is divided by 100 to give the fill fraction; BlockPos.ZERO and tick 0 are
        // passed instead of a panel position and game tick, and the band values match the GUI twin
        // so both look the same.
        BrassTrackerRenderer.drawHorizontalTexture(image, innerX, barTop, barWidth, barHeight, BlockPos.ZERO, trackerSlot(selection, 0),
                readout.engine.burnPercent() / 100f, 0.0f, 0.4f, 0xffffaa33, 0.4f, 0xffff8844, 0.85f, 0xffff4444,
                readout.engine.state().color, readout.engine.superheated(), 0L);
        BitmapFont.drawString(image, readout.engine.state().shortLabel, x + 4, y + 3, readout.engine.state().color, 1);
        BitmapFont.drawRight(image, MetricType.RPM.formatValue(readout.engine.generatedSpeed()), x + w - 4, y + 3, theme.text, 1);
        BitmapFont.drawCentered(image, aeroEngineFuelText(readout.engine, false), x, barTop + barHeight + 2, w, theme.accent, 1);
    }

    /**
     * GUI twin of the propulsion strip; note that its parameter order is readout then selection,
     * the reverse of the texture version.
     */
    private static void drawAeroEngineStripGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, SourceSelection selection, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "PROPULSION");
        if (readout.engine == null) {
            graphics.drawCenteredString(font, "No engine feed", x + w / 2, y + h / 2 - font.lineHeight / 2, theme.dim);
            return;
        }
        int innerX = x + 4;
        int barTop = contentTop + 2;
        int barWidth = w - 8;
        int barHeight = Math.max(10, h / 3);
        BrassTrackerRenderer.drawHorizontalGui(graphics, innerX, barTop, barWidth, barHeight, BlockPos.ZERO, trackerSlot(selection, 0),
                readout.engine.burnPercent() / 100f, 0.0f, 0.4f, 0xffffaa33, 0.4f, 0xffff8844, 0.85f, 0xffff4444,
                readout.engine.state().color, readout.engine.superheated(), 0L);
        // State short label on the left and generated RPM right-aligned at the same y + 3 row,
        // where the texture version draws the same pair.
        graphics.drawString(font, readout.engine.state().shortLabel, x + 4, y + 3, readout.engine.state().color);
        String speedText = MetricType.RPM.formatValue(readout.engine.generatedSpeed());
        graphics.drawString(font, speedText, x + w - 4 - font.width(speedText), y + 3, theme.text);
        graphics.drawCenteredString(font, aeroEngineFuelText(readout.engine, false), x + w / 2, barTop + barHeight + 3, theme.accent);
    }

    /**
     * Draws MASS and SUPPORT cards side by side, each about half the section height, with the
     * footer text centered 10 px above the bottom edge.
     */
    private static void drawAeroShipStatusTexture(NativeImage image, int x, int y, int w, int h,
            AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "SHIP STATUS");
        int innerX = x + 4;
        int innerWidth = w - 8;
        int cardHeight = Math.max(12, h / 2 - 2);
        int massWidth = Math.max(24, (innerWidth - 4) / 2);
        drawMetricCardTexture(image, innerX, contentTop + 1, massWidth, cardHeight, "MASS", aeroMassValue(readout), theme, aeroMassColor(readout, theme));
        drawMetricCardTexture(image, innerX + massWidth + 4, contentTop + 1, innerWidth - massWidth - 4, cardHeight, "SUPPORT",
                aeroLiftValue(readout), theme, aeroLiftColor(readout, theme));
        // The footer is cut to (w - 8) / 6 characters, at least 10, matching the 6 px glyph width
        // used elsewhere.
        BitmapFont.drawCentered(image, truncate(readout.footerText, Math.max(10, (w - 8) / 6)), x, y + h - 10, w, theme.dim, 1);
    }

    /**
     * GUI twin of ship status with a 6 px card gap, larger minimum sizes, and the footer placed
     * one font line above the bottom.
     */
    private static void drawAeroShipStatusGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "SHIP STATUS");
        int innerX = x + 4;
        int innerWidth = w - 8;
        int cardHeight = Math.max(16, h / 2 - 2);
        int massWidth = Math.max(28, (innerWidth - 6) / 2);
        drawMetricCardGui(graphics, font, innerX, contentTop + 1, massWidth, cardHeight, "MASS", aeroMassValue(readout), theme, aeroMassColor(readout, theme));
        drawMetricCardGui(graphics, font, innerX + massWidth + 6, contentTop + 1, innerWidth - massWidth - 6, cardHeight, "SUPPORT",
                aeroLiftValue(readout), theme, aeroLiftColor(readout, theme));
        graphics.drawCenteredString(font, truncateGui(font, readout.footerText, w - 8), x + w / 2, y + h - font.lineHeight - 2, theme.dim);
    }

    /**
     * Builds the full kinetic-load page: a title row, the source label and a state badge, a load
     * bar, three metric cards, a lower area passed to renderStressLowerTexture, and a warn border
     * when overstressed.
     */
    private static void renderStressometerTexture(NativeImage image, StatsDisplayPanelBE panel, SourceSelection selection, DisplayTheme theme, long tick) {
        // Each channel is looked up on the selection by a key and a label.
        StatsDisplayPanelBE.DataChannel stressPctChannel = findMetric(selection, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressSuChannel = findMetric(selection, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacitySuChannel = findMetric(selection, "capacity_su", "Capacity (SU)");
        StatsDisplayPanelBE.DataChannel remainingSuChannel = findMetric(selection, "remaining_su", "Remaining (SU)");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        StatsDisplayPanelBE.DataChannel overstressedChannel = findMetric(selection, "overstressed", "Overstressed");

        // The page needs either the percentage channel or both the stress and capacity channels to
        // compute a load; otherwise it shows a waiting message and stops.
        if (stressPctChannel == null && (stressSuChannel == null || capacitySuChannel == null)) {
            renderUnsupportedTexture(image, theme, "Waiting for stress data");
            return;
        }

        float stressSu = valueOr(stressSuChannel, 0.0f);
        // Capacity is clamped to at least 1 so the division below can never divide by zero; when
        // only the percentage channel exists, the fallback is the stress itself, which leaves zero
        // headroom.
        float capacitySu = Math.max(1.0f, valueOr(capacitySuChannel, Math.max(stressSu, 1.0f)));
        // Without a percentage channel the load is derived; for example, 300 SU of stress on 1200
        // SU of capacity gives 25% and a headroom of 900.
        float loadPercent = stressPctChannel != null ? valueOr(stressPctChannel, 0.0f) : stressSu / capacitySu * 100.0f;
        float headroomSu = remainingSuChannel != null ? valueOr(remainingSuChannel, Math.max(0.0f, capacitySu - stressSu)) : Math.max(0.0f, capacitySu - stressSu);
        float rpm = valueOr(rpmChannel, 0.0f);
        // The overstressed channel is treated as a flag: any value above 0.5 counts as true.
        boolean overstressed = valueOr(overstressedChannel, 0.0f) > 0.5f;
        StateInfo stressState = describeStressState(loadPercent, overstressed);

        int width = image.getWidth();
        int height = image.getHeight();
        // The margin scales with width and has a floor of 8; width 256 gives 9.
        int margin = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "KINETIC LOAD", margin, margin, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        // The source label is cut to the number of glyphs that fit between the margins at the
        // title scale, at least 12.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, titleScale)))), margin, margin + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 86, margin + BitmapFont.textHeight(titleScale) + 1, 86, 12, stressState.label, stressState.color);

        // The 18 px offset leaves room for the stress/capacity line drawn 11 px above the bar.
        int barTop = margin + BitmapFont.textHeight(titleScale) + 18;
        int barHeight = Math.max(18, height / 10);
        int barLeft = margin;
        int barWidth = width - margin * 2;
        int stateColor = stressState.color;
        int slot = trackerSlot(selection, 0);
        // Unlike the aero strip, this bar gets the panel's real position and the live tick.
        BrassTrackerRenderer.drawHorizontalTexture(image, barLeft, barTop, barWidth, barHeight, panel.getBlockPos(), slot,
                loadPercent / 100f, 0.0f, 0.6f, 0xffffaa33, 0.6f, 0xffff8844, 0.85f, 0xffff4444,
                stateColor, overstressed, tick);
        BitmapFont.drawCentered(image, formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU", barLeft, barTop - 11, barWidth, theme.text, 1);
        BitmapFont.drawCentered(image, String.format("%.1f%% LOAD", loadPercent), barLeft, barTop + barHeight + 3, barWidth, theme.accent, 1);

        int cardTop = barTop + barHeight + 18;
        // Three equal cards share the width after two 6 px gaps; width 256 with margin 9 gives
        // (256 - 18 - 12) / 3 = 75.
        int cardWidth = (width - margin * 2 - 12) / 3;
        int cardHeight = Math.max(22, height / 8);
        drawMetricCardTexture(image, barLeft, cardTop, cardWidth, cardHeight, "RPM", formatCompact(rpm), theme, theme.accent);
        drawMetricCardTexture(image, barLeft + cardWidth + 6, cardTop, cardWidth, cardHeight, "HEADROOM", formatCompact(headroomSu), theme, 0xffffaa33);
        drawMetricCardTexture(image, barLeft + (cardWidth + 6) * 2, cardTop, cardWidth, cardHeight, "STATE", stressState.shortLabel, theme, stressState.color);

        int lowerTop = cardTop + cardHeight + 10;
        // The lower area is at least 36 px tall and receives null history when there is no stress
        // channel.
        renderStressLowerTexture(image, barLeft, lowerTop, barWidth, Math.max(36, height - lowerTop - margin - 4), theme,
                panel.getLatestEfficiencyScore(), stressSuChannel != null ? stressSuChannel.getStore() : null, capacitySu, stateColor);
        // The warn border is drawn last so that it sits on top of everything else on the page.
        if (overstressed) {
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, theme.warn);
        }
    }

}
