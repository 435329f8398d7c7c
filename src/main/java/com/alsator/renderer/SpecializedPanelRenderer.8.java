/*
 * Draws the aero flight-deck panel in three forms: pixels written into a NativeImage, a full-size
 * GUI, and a compact pinned-HUD GUI. Each entry point resolves one AeroFlightDeckReadout from a
 * SourceSelection and passes that same readout to every section drawer, so all cards in a frame
 * show one snapshot. Layout runs top-down: each row's y is the previous row's y plus its height
 * and a fixed gap, so changing one height moves everything below it. The left column stacks drive
 * and attitude, the right column stacks cards, and an engine/status row closes the bottom.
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only because it draws with GuiGraphics, Font and NativeImage, which are client-side
 * types.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Per-frame bundle of feed readouts; any feed component may be null when that feed is not
     * bound, so drawers test each one for null before reading it.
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
     * Mutable holder with no constructor; only the list and map start non-null, and every other
     * field stays null, false or zero until something assigns it.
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
         * LinkedHashMap keeps sources in insertion order, so iterating it gives a stable order
         * across frames.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    private static void renderAeroFlightDeckTexture(NativeImage img, SourceSelection selection, DisplayTheme theme) {
        AeroFlightDeckReadout readout = resolveAeroFlightDeckReadout(selection);
        // Padding scales with width but never drops below 8 px; for example, width 560 gives
        // 560/28 = 20, while width 200 gives 7 and is raised to 8.
        int pad = Math.max(8, img.getWidth() / 28);
        int headerScale = img.getWidth() >= 360 ? 2 : 1;
        BitmapFont.drawString(img, "AERO FLIGHT DECK", pad, pad, theme.text, headerScale);
        // The denominator is raised to at least 1, so a deck with no bound sources reads "0/1
        // live" rather than "0/0 live".
        BitmapFont.drawRight(img, readout.liveSources + "/" + Math.max(1, readout.boundSources) + " live",
            img.getWidth() - pad, pad, theme.dim, 1);
        // The character budget divides the free width by 6, treating each scale-1 glyph as 6 px,
        // and reserves 100 px for the 92 px state badge on the same line; width 560 with pad 20
        // gives (560-40-100)/6 = 70 characters.
        BitmapFont.drawString(img, truncate(readout.subTitle, Math.max(18, (img.getWidth() - pad * 2 - 100) / 6)),
            pad, pad + BitmapFont.textHeight(headerScale) + 3, theme.dim, 1);
        drawBadgeTexture(
            img,
            img.getWidth() - pad - 92,
            pad + BitmapFont.textHeight(headerScale) + 1,
            92,
            12,
            readout.state.label,
            readout.state.color
        );
        // The health row sits 18 px below the header text, which leaves room for the subtitle line
        // and badge above it.
        int sourceHealthY = pad + BitmapFont.textHeight(headerScale) + 18;
        drawAeroSourceHealthTexture(img, pad, sourceHealthY, img.getWidth() - pad * 2, 12, readout, theme);
        int noteY = sourceHealthY + 13;
        BitmapFont.drawString(img, truncate(readout.deckLine, Math.max(16, (img.getWidth() - pad * 2) / 6)),
            pad, noteY, theme.accent, 1);
        int sectionY = noteY + 12;
        // The engine strip is reserved first (height/5, at least 28) so that the card grid splits
        // only the remaining height.
        int engineHeight = Math.max(28, img.getHeight() / 5);
        // The 12 subtracted covers the two 6 px gaps between the three stacked rows; the remainder
        // is split in thirds because the left column holds one drive row plus a two-row attitude
        // panel.
        int availableH = img.getHeight() - sectionY - engineHeight - pad - 12;
        int leftH = Math.max(18, availableH / 3);
        // Two equal columns with a 6 px gutter; width 560 and pad 20 give leftW (560-40-12)/2 =
        // 254, rightX 280, rightW 260, and altHalfW (260-6)/2 = 127, leaving 127 for the range
        // card.
        int leftW = Math.max(84, (img.getWidth() - pad * 2 - 12) / 2);
        int rightX = pad + leftW + 6;
        int rightW = img.getWidth() - pad - rightX;
        int altHalfW = Math.max(28, (rightW - 6) / 2);
        drawAeroDriveSectionTexture(img, pad, sectionY, leftW, leftH, readout, selection, theme);
        drawMetricCardTexture(img, rightX, sectionY, altHalfW, leftH,
            "ALTITUDE", aeroAltitudeValue(readout), theme, aeroAltitudeColor(readout, theme));
        drawMetricCardTexture(img, rightX + altHalfW + 6, sectionY, rightW - altHalfW - 6, leftH,
            aeroRangeLabel(readout), aeroRangeValue(readout), theme, aeroRangeColor(readout, theme));
        int attY = sectionY + leftH + 6;
        // The attitude panel spans two rows plus their gap, so its bottom lines up with the
        // bridge-orders card that sits under the margin cards on the right.
        int attH = leftH * 2 + 6;
        int attW = leftW;
        drawAeroOrientationTexture(img, pad, attY, attW, attH, readout, theme);
        int metricHalfW = Math.max(28, (rightW - 6) / 2);
        drawAeroMarginSectionTexture(img, rightX, attY, metricHalfW, leftH,
            "VERT MARGIN", aeroVerticalValue(readout), aeroVerticalTag(readout),
            aeroVerticalNumeric(readout), aeroVerticalScale(readout), theme, aeroVerticalColor(readout, theme));
        drawAeroMarginSectionTexture(img, rightX + metricHalfW + 6, attY, rightW - metricHalfW - 6, leftH,
            "FORWARD", aeroForwardValue(readout), aeroForwardTag(readout),
            aeroForwardNumeric(readout), aeroForwardScale(readout), theme, aeroForwardColor(readout, theme));
        // The bridge-orders card starts one row and one gap below attY, which completes the right
        // column beside the taller attitude panel.
        drawAeroBridgeOrdersTexture(img, rightX, attY + leftH + 6, rightW, leftH, readout, theme);
        int engineY = attY + attH + 6;
        // The texture engine-strip drawer takes selection before readout, while the GUI version
        // takes readout first.
        drawAeroEngineStripTexture(img, pad, engineY, leftW, engineHeight, selection, readout, theme);
        drawAeroShipStatusTexture(img, rightX, engineY, rightW, engineHeight, readout, theme);
    }

    /**
     * Same layout as the texture path, but in screen coordinates offset by x and y, with 8 px gaps
     * and larger minimum sizes to suit the GUI font.
     */
    private static void renderAeroFlightDeckGui(GuiGraphics g, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        AeroFlightDeckReadout readout = resolveAeroFlightDeckReadout(selection);
        int pad = Math.max(10, w / 28);
        g.drawString(font, "AERO FLIGHT DECK", x + pad, y + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, readout.subTitle, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(g, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state.label, readout.state.color);
        int sourceHealthY = y + pad + 22;
        drawAeroSourceHealthGui(g, font, x + pad, sourceHealthY, w - pad * 2, 14, readout, theme);
        g.drawString(font, truncateGui(font, readout.deckLine, w - pad * 2), x + pad, sourceHealthY + 14, theme.accent);
        int sectionY = sourceHealthY + 28;
        int engineHeight = Math.max(22, h / 7);
        // sectionY is already absolute, so the usable height is measured from y + h instead of
        // from h alone.
        int availableH = y + h - sectionY - engineHeight - pad - 16;
        int leftH = Math.max(24, availableH / 3);
        int leftW = Math.max(104, (w - pad * 2 - 16) / 2);
        int rightX = x + pad + leftW + 8;
        int rightW = x + w - pad - rightX;
        int altHalfW = Math.max(40, (rightW - 8) / 2);
        drawAeroDriveSectionGui(g, font, x + pad, sectionY, leftW, leftH, readout, selection, theme);
        drawMetricCardGui(g, font, rightX, sectionY, altHalfW, leftH,
            "ALTITUDE", aeroAltitudeValue(readout), theme, aeroAltitudeColor(readout, theme));
        drawMetricCardGui(g, font, rightX + altHalfW + 8, sectionY, rightW - altHalfW - 8, leftH,
            aeroRangeLabel(readout), aeroRangeValue(readout), theme, aeroRangeColor(readout, theme));
        int attY = sectionY + leftH + 8;
        int attH = leftH * 2 + 8;
        int attW = leftW;
        drawAeroOrientationGui(g, font, x + pad, attY, attW, attH, readout, theme);
        int metricHalfW = Math.max(40, (rightW - 8) / 2);
        drawAeroMarginSectionGui(g, font, rightX, attY, metricHalfW, leftH,
            "VERT MARGIN", aeroVerticalValue(readout), aeroVerticalTag(readout),
            aeroVerticalNumeric(readout), aeroVerticalScale(readout), theme, aeroVerticalColor(readout, theme));
        drawAeroMarginSectionGui(g, font, rightX + metricHalfW + 8, attY, rightW - metricHalfW - 8, leftH,
            "FORWARD", aeroForwardValue(readout), aeroForwardTag(readout),
            aeroForwardNumeric(readout), aeroForwardScale(readout), theme, aeroForwardColor(readout, theme));
        drawAeroBridgeOrdersGui(g, font, rightX, attY + leftH + 8, rightW, leftH, readout, theme);
        int engineY = attY + attH + 8;
        drawAeroEngineStripGui(g, font, x + pad, engineY, leftW, engineHeight, readout, selection, theme);
        drawAeroShipStatusGui(g, font, rightX, engineY, rightW, engineHeight, readout, theme);
    }

    /**
     * Compact pinned-HUD layout with a fixed 6 px pad. It has three header text lines, a
     * two-column body, and a 30 px footer split into propulsion and guidance. Text colours go
     * through applyPinnedHudOpacity.
     */
    private static void renderAeroFlightDeckCompactGui(GuiGraphics g, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        AeroFlightDeckReadout readout = resolveAeroFlightDeckReadout(selection);
        int pad = 6;
        int lineH = font.lineHeight + 2;
        // The badge width is w/3 clamped to 74..90; for example, w = 240 gives 80.
        int stateW = Math.min(90, Math.max(74, w / 3));
        int headerY = y + pad - 1;
        g.drawString(font, "FLIGHT DECK", x + pad, headerY, applyPinnedHudOpacity(theme.text));
        drawBadgeGui(g, font, x + w - pad - stateW, headerY - 1, stateW, 14, readout.state.label, readout.state.color);
        g.drawString(font, truncateGui(font, readout.deckLine, w - pad * 2), x + pad, headerY + lineH, applyPinnedHudOpacity(theme.accent));
        // Shows a no-feeds message when boundSources is zero or negative; otherwise it shows the
        // live-to-bound count.
        g.drawString(font, truncateGui(font, readout.boundSources() <= 0 ? "No aero feeds armed" : readout.liveSources() + " of " + readout.boundSources() + " feeds live", w - pad * 2), x + pad, headerY + lineH * 2, applyPinnedHudOpacity(theme.dim));

        int footerH = 30;
        int footerY = y + h - pad - footerH;
        int bodyY = headerY + lineH * 3 + 5;
        // The body fills the space between the header lines and the footer, less a 6 px gap, and
        // never drops below 64 px even if that runs into the footer area.
        int bodyH = Math.max(64, footerY - 6 - bodyY);
        // The right column is a third of the inner width clamped to 110..122; w = 300 gives 288/3
        // = 96, which is raised to 110, so leftW = 300-12-6-110 = 172.
        int rightW = Math.max(110, Math.min(122, (w - pad * 2) / 3));
        int leftW = w - pad * 2 - 6 - rightW;
        int leftX = x + pad;
        int rightX = leftX + leftW + 6;
        // The body height splits into a drive row and a side stack, and each right-hand pair of
        // cards halves its row again, less a 6 px gap.
        int driveH = Math.max(48, (bodyH - 6) / 2);
        int sideStackY = bodyY + driveH + 6;
        int sideStackH = Math.max(48, bodyH - driveH - 6);
        int altitudeH = Math.max(24, (driveH - 6) / 2);
        int sideH = Math.max(24, (sideStackH - 6) / 2);

        drawAeroDriveCompactGui(g, font, leftX, bodyY, leftW, driveH, readout, theme);
        drawPinnedReadoutCardGui(g, font, rightX, bodyY, rightW, altitudeH,
            "Altitude", buildPinnedAeroAltitudeValue(readout), theme, aeroAltitudeColor(readout, theme), 1.15F);
        drawPinnedReadoutCardGui(g, font, rightX, bodyY + altitudeH + 6, rightW, altitudeH,
            buildPinnedAeroRangeLabel(readout), aeroRangeValue(readout), theme, aeroRangeColor(readout, theme), 1.15F);

        drawAeroOrientationCompactGui(g, font, leftX, sideStackY, leftW, sideStackH, readout, theme);
        drawPinnedReadoutCardGui(g, font, rightX, sideStackY, rightW, sideH,
            "Support", aeroVerticalValue(readout), theme, aeroVerticalColor(readout, theme), 1.1F);
        drawPinnedReadoutCardGui(g, font, rightX, sideStackY + sideH + 6, rightW, sideH,
            "Thrust", aeroForwardValue(readout), theme, aeroForwardColor(readout, theme), 1.1F);

        // Equal halves of the inner width after a 6 px gutter; the second card takes the
        // remainder, so an odd pixel goes to it.
        int footerSplit = (w - pad * 2 - 6) / 2;
        drawPinnedAeroEngineStripGui(g, font, x + pad, footerY, footerSplit, footerH, readout, theme);
        drawPinnedReadoutCardGui(g, font, x + pad + footerSplit + 6, footerY,
            w - pad * 2 - footerSplit - 6, footerH,
            "Guidance", buildPinnedAeroGuidanceValue(readout), theme, aeroNavColor(readout, theme), 0.95F);
    }

    /**
     * Panel with a large speed figure at 1.9x and a detail line pinned near the bottom. The speed
     * figure is dimmed when there is no velocity feed.
     */
    private static void drawAeroDriveCompactGui(GuiGraphics g, Font font, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, applyPinnedHudOpacity(darken(theme.graphBg, 0.9f)));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "Speed", x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // The text is truncated before it is scaled up, so the width budget is divided by 1.9; w =
        // 172 gives (160/1.9) rounded, which is 84 px of unscaled text.
        drawScaledCenteredStringGui(g, font, truncateGui(font, aeroSpeedValue(readout), Math.max(20, Math.round((w - 12) / 1.9f))),
            x + w / 2, y + 14, 1.9f, readout.velocity() != null ? theme.text : theme.dim);
        g.drawCenteredString(font, truncateGui(font, buildPinnedAeroSpeedDetail(readout), w - 10),
            x + w / 2, y + h - font.lineHeight - 4, applyPinnedHudOpacity(theme.accent));
    }

    /**
     * Attitude panel with a pitch ladder rotated by bank, a trim bar, a plan-angle marker and a
     * fixed centre symbol. If there is no gimbal feed it shows a prompt instead; the course line
     * at the bottom is drawn in both cases.
     */
    private static void drawAeroOrientationCompactGui(GuiGraphics g, Font font, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, applyPinnedHudOpacity(darken(theme.graphBg, 0.9f)));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "Attitude", x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        int gridX = x + 4;
        int gridY = y + 14;
        int gridW = w - 8;
        int gridH = Math.max(22, h - 30);
        int cx = gridX + gridW / 2;
        int cy = gridY + gridH / 2;
        if (readout.gimbal == null) {
            g.drawCenteredString(font, "Attitude offline", cx, cy - font.lineHeight / 2, applyPinnedHudOpacity(theme.text));
            g.drawCenteredString(font, "Bind a gimbal feed", cx, cy + font.lineHeight + 1, applyPinnedHudOpacity(theme.dim));
        } else {
            float pitch = readout.gimbal.flightDeckPitch();
            // Pitch stays in degrees because it is scaled to pixels directly; only bank is
            // converted to radians for the trig calls.
            float bank = (float) Math.toRadians(readout.gimbal.flightDeckBank());
            float cos = (float) Math.cos(bank);
            float sin = (float) Math.sin(bank);
            // (nsin, ncos) is perpendicular to the rung direction (cos, sin), so offsets along it
            // move rungs up and down relative to the tilted horizon.
            float nsin = -sin;
            float ncos = cos;
            // Pixels per degree of pitch: gridH/38 with a floor of 0.8, so a 38 px grid gives 1 px
            // per degree.
            float scale = Math.max(0.8f, gridH / 38.0f);
            g.drawString(font, "Pitch " + aeroPitchValue(readout), gridX, gridY - 10, applyPinnedHudOpacity(theme.text));
            String rightText = "Bank " + aeroBankValue(readout);
            g.drawString(font, rightText, gridX + gridW - font.width(rightText), gridY - 10, applyPinnedHudOpacity(theme.text));
            // Pitch ladder rungs every 5 degrees, rotated by the bank angle
            for (int tick = -30; tick <= 30; tick += 5) {
                // A rung sits (pitch - tick) degrees from centre; at pitch 10 the 10-degree rung
                // passes through the centre, and with bank 0 and scale 1 the horizon rung is 10 px
                // below it.
                float distance = (pitch - tick) * scale;
                float lx = cx + nsin * distance;
                float ly = cy + ncos * distance;
                boolean major = tick % 10 == 0;
                // Total rung length is 66% of grid width for the horizon, 40% for multiples of 10
                // and 22% otherwise; each end extends half of that from the rung centre.
                float half = tick == 0 ? gridW * 0.66f : major ? gridW * 0.40f : gridW * 0.22f;
                int lineX0 = Math.round(lx - cos * half * 0.5f);
                int lineY0 = Math.round(ly - sin * half * 0.5f);
                int lineX1 = Math.round(lx + cos * half * 0.5f);
                int lineY1 = Math.round(ly + sin * half * 0.5f);
                drawLineGui(g, lineX0, lineY0, lineX1, lineY1, tick == 0 ? theme.accent : major ? theme.text : theme.dim);
            }
            // The trim cue is multiplied by the grid half-height less 8 (at least 3) and
            // subtracted, so positive cues move the bar up on screen.
            int trimY = cy - Math.round(aeroTrimCue(readout) * Math.max(3, gridH / 2 - 8));
            drawLineGui(g, cx - 11, trimY, cx + 11, trimY, aeroVerticalColor(readout, theme));
            // The plan angle is divided by 90 and clamped to [-1, 1], then scaled to the
            // half-width less 12; 45 with gridW 160 gives 0.5 × 68 = 34 px right of centre.
            int markerX = cx + Math.round(Math.max(-1.0f, Math.min(1.0f, aeroPlanAngle(readout) / 90.0f)) * Math.max(5, gridW / 2 - 12));
            drawLineGui(g, markerX, cy + 3, markerX, gridY + gridH - 4, aeroPlanColor(readout, theme));
            // The fixed centre symbol is drawn after the ladder so that it stays on top of the
            // moving rungs.
            drawLineGui(g, cx - 12, cy, cx - 4, cy, theme.text);
            drawLineGui(g, cx + 4, cy, cx + 12, cy, theme.text);
            drawLineGui(g, cx, cy - 4, cx, cy + 4, theme.text);
            g.fill(cx - 1, cy - 1, cx + 2, cy + 2, applyPinnedHudOpacity(theme.text));
        }
        g.drawCenteredString(font, truncateGui(font, buildPinnedAeroCourseValue(readout), gridW),
            x + w / 2, y + h - font.lineHeight - 4, applyPinnedHudOpacity(aeroPlanColor(readout, theme)));
    }

    private static void drawPinnedAeroEngineStripGui(GuiGraphics g, Font font, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, applyPinnedHudOpacity(darken(theme.graphBg, 0.9f)));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "Propulsion", x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // Returns early with a placeholder so that nothing below reads the null engine readout.
        if (readout.engine == null) {
            int cx = x + w / 2;
            int cy = y + h / 2;
            g.drawCenteredString(font, "No engine feed", cx, cy - font.lineHeight / 2 + 3, applyPinnedHudOpacity(theme.dim));
            return;
        }

        int fuelColor = readout.engine.state().color;
        String rpmText = truncateGui(font, MetricType.RPM.formatValue(readout.engine.generatedSpeed()), Math.max(18, w / 2 - 8));
        g.drawString(font, rpmText, x + w - 4 - font.width(rpmText), y + 3, applyPinnedHudOpacity(theme.text));

        int barX = x + 5;
        int barY = y + 14;
        int barW = Math.max(8, w - 10);
        // Infinite fuel always shows a full bar; otherwise burnPercent/100 is clamped to [0, 1],
        // so 150 shows full and a negative value shows empty.
        float burn = readout.engine.infiniteFuel() ? 1.0f : Math.max(0.0f, Math.min(1.0f, readout.engine.burnPercent() / 100.0f));
        g.fill(barX, barY, barX + barW, barY + 5, applyPinnedHudOpacity(darken(theme.bg, 0.72f)));
        // The fill is at least 1 px wide, so an empty burn still leaves a visible sliver in the
        // fuel colour.
        g.fill(barX, barY, barX + Math.max(1, Math.round(barW * burn)), barY + 5, applyPinnedHudOpacity(fuelColor));
        // One-pixel top and bottom edges are drawn over the fill so they stay visible whatever the
        // burn level.
        g.fill(barX, barY, barX + barW, barY + 1, applyPinnedHudOpacity(darken(theme.border, 0.86f)));
        g.fill(barX, barY + 5 - 1, barX + barW, barY + 5, applyPinnedHudOpacity(darken(theme.border, 0.86f)));
        // The 2 px marker is clamped inside the bar; barW 100 and burn 0.5 put it at barX + 49.
        int burnMarkerX = barX + Math.max(0, Math.min(barW - 2, Math.round((barW - 2) * burn)));
        g.fill(burnMarkerX, barY - 1, burnMarkerX + 2, barY + 5 + 1, applyPinnedHudOpacity(theme.text));

        String engineStateLine = truncateGui(font, readout.engine.state().shortLabel + " | " + aeroEngineFuelText(readout.engine, true), w - 8);
        g.drawCenteredString(font, engineStateLine, x + w / 2, y + h - font.lineHeight - 2, applyPinnedHudOpacity(fuelColor));
    }

    /**
     * The labels, live flags and colours are three parallel arrays indexed together, so adding a
     * lamp means extending all three in the same order.
     */
    private static void drawAeroSourceHealthTexture(NativeImage img, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        // One lamp per feed category; unbound categories fall back to a grey lamp
        String[] labels = new String[]{"ENG", "VEL", "TRM", "ALT", "NAV", "OBS", "SUP"};
        boolean[] live = new boolean[]{
            readout.engine != null,
            readout.velocity != null,
            readout.gimbal != null || readout.contraption != null && readout.contraption.hasLiveForceData(),
            readout.altitude != null,
            readout.navigation != null && readout.navigation.hasTarget(),
            readout.laser != null && readout.laser.hitPresent() || readout.optical != null && readout.optical.hitPresent(),
            readout.contraption != null && readout.contraption.hasLiveForceData() || readout.liftEmitter != null
        };
        // Opaque grey 0xFF555555 stands in for any category with no usable feed.
        int[] colors = new int[]{
            readout.engine != null ? readout.engine.state().color : 0xFF555555,
            readout.velocity != null ? readout.velocity.state().color : 0xFF555555,
            readout.gimbal != null ? readout.gimbal.state().color : (readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : 0xFF555555),
            readout.altitude != null ? readout.altitude.state().color : 0xFF555555,
            readout.navigation != null ? readout.navigation.state().color : 0xFF555555,
            readout.laser != null && readout.laser.hitPresent() ? readout.laser.state().color : (readout.optical != null && readout.optical.hitPresent() ? readout.optical.state().color : 0xFF555555),
            readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : (readout.liftEmitter != null ? readout.liftEmitter.state().color : 0xFF555555)
        };
        // Slots divide the width evenly across seven lamps with an 18 px minimum; w = 520 gives 74
        // px per slot.
        int slotW = Math.max(18, w / labels.length);
        for (int i = 0; i < labels.length; i++) {
            int cx = x + i * slotW + 4;
            BrassTrackerRenderer.drawLampTexture(img, cx, y + h / 2, 4, live[i], colors[i], 0L);
            // The label starts 8 px right of the lamp position and is dimmed when that category is
            // not live.
            BitmapFont.drawString(img, labels[i], cx + 8, y + 2, live[i] ? theme.text : theme.dim, 1);
        }
    }
}
