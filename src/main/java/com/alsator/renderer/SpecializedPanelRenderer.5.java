/*
 * Draws dedicated dashboards for four kinds of source (gimbal sensor, altitude sensor, docking
 * connector and steering wheel) into a NativeImage texture or, for gimbal, altitude and docking,
 * through GuiGraphics on screen. Each renderer first resolves a readout record from the
 * SourceSelection. A null readout exits early with a waiting placeholder, so the layout code never
 * sees partial data. Texture variants use BitmapFont, 8 px minimum padding and a title that
 * doubles at 360 px width; GUI variants use the vanilla Font offset by x and y, with 10 px padding
 * and wider gaps. Every size is recomputed from the target dimensions on each call, so no layout
 * state is kept between frames.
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
 * Client-only because every method draws with client rendering types (NativeImage, GuiGraphics,
 * Font); the class holds only static helpers and nested types.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Altitude values read by both altitude renderers. airPressure and normalizedHeight are shown
     * through formatPercent, the two band heights form the BAND card, and state supplies the badge
     * label and colour.
     */
    private record AltitudeReadout(
        float worldHeight,
        float normalizedHeight,
        float lowBandHeight,
        float highBandHeight,
        float airPressure,
        float signal,
        float heightRate,
        StateInfo state
    ) {
    }

    /**
     * Docking connector values. paired, powered and locked fill the first card row, and
     * closestPairDistance is printed only while paired or powered is true.
     */
    private record DockingReadout(
        boolean paired,
        boolean loaded,
        boolean locked,
        boolean extended,
        boolean powered,
        float closestPairDistance,
        String stateText,
        float pairX,
        float pairY,
        float pairZ,
        String sublevelText,
        String positionText,
        StateInfo state
    ) {
    }

    /**
     * Steering values: three angles shown with formatAngle and two speeds formatted as RPM. held
     * and inUse feed only the activity line.
     */
    private record SteeringReadout(
        float angle,
        float targetAngle,
        float commandAngle,
        float generatedSpeed,
        float logicalSpeed,
        boolean held,
        boolean inUse,
        StateInfo state
    ) {
        /**
         * Bar range: the largest absolute value among the three angles, never below 45. Example:
         * angle 30, target -60, command 10 gives 60. If all three stay under 45, the range stays
         * at 45.
         */
        private float maxAngle() {
            return Math.max(45F, Math.max(Math.abs(angle), Math.max(Math.abs(targetAngle), Math.abs(commandAngle))));
        }

        /**
         * Order matters here. A held wheel reports the operator even when inUse is also true, and
         * the waiting text appears only when neither flag is set.
         */
        private String activityLine() {
            if (held) {
                return "Operator hands on wheel";
            }
            if (inUse) {
                return "Wheel is reserved for helm control";
            }
            return "Wheel is waiting for pilot input";
        }
    }

    /**
     * Mutable description of the selected source. The renderers read label for the subtitle and
     * pass the whole object to the resolve helpers and cycleText.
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
        /**
         * Both collections start empty rather than null, so callers can add to them without a null
         * check; the LinkedHashMap keeps its per-type entries in insertion order.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Gimbal texture layout: a header, then a 3x3 card grid. The first row holds the X and Z
     * angles and the largest tilt; the two lower rows hold the six directional power values, each
     * coloured by powerColor.
     */
    private static void renderGimbalSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        GimbalReadout readout = resolveGimbalReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for gimbal data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        // Padding scales with width but never drops below 8 px; at 512 px wide it is max(8, 512 /
        // 28 = 18) = 18.
        int pad = Math.max(8, width / 28);
        // The title is doubled on images 360 px or wider. The label's character limit then divides
        // by 6 * titleScale, so at 512 px with pad 18 the label keeps max(12, 476 / 12 = 39)
        // characters.
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "GIMBAL SENSOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        // The 92 px badge is right-aligned on the subtitle line, so it shares that line with the
        // label.
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12, readout.state().label, readout.state().color);

        // Cards start 20 px below the title block. Three columns split the inner width minus two 6
        // px gaps, e.g. (512 - 36 - 12) / 3 = 154 px each.
        int cardY = pad + BitmapFont.textHeight(titleScale) + 20;
        int cardW = (width - (pad * 2) - 12) / 3;
        int cardH = Math.max(22, height / 8);
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "X", formatAngle(readout.xAngle()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardW + 6, cardY, cardW, cardH, "Z", formatAngle(readout.zAngle()), theme, theme.accent);
        // TILT uses the readout state colour, so the warning level shows on the card as well as on
        // the badge.
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, cardY, cardW, cardH, "TILT", formatAngle(readout.maxTilt()), theme, readout.state().color);

        int secondRowY = cardY + cardH + 10;
        // The height left below the first row, minus padding and the 6 px gap between the two
        // lower rows, is split evenly between them, with an 18 px floor.
        int rowH = Math.max(18, (height - secondRowY - pad - 6) / 2);
        drawMetricCardTexture(image, pad, secondRowY, cardW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardTexture(image, pad + cardW + 6, secondRowY, cardW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, secondRowY, cardW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int thirdRowY = secondRowY + rowH + 6;
        drawMetricCardTexture(image, pad, thirdRowY, cardW, rowH, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardTexture(image, pad + cardW + 6, thirdRowY, cardW, rowH, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, thirdRowY, cardW, rowH, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * GUI counterpart of the gimbal texture, drawn at screen offset (x, y) with the vanilla Font.
     * Padding has a floor of 10 px and gaps are 8 px, against 8 and 6 in the texture.
     */
    private static void renderGimbalSensorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        GimbalReadout readout = resolveGimbalReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for gimbal data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "GIMBAL SENSOR", x + pad, y + pad - 2, theme.text);
        // 120 px is kept free to the right of the label for the 108 px badge plus spacing. At
        // width 300 the pad is 10, so the label gets 160 px.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int cardY = y + pad + 30;
        // Example at width 300: (300 - 20 - 16) / 3 = 88 px per card.
        int cardW = (width - (pad * 2) - 16) / 3;
        int cardH = Math.max(28, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "X", formatAngle(readout.xAngle()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, cardW, cardH, "Z", formatAngle(readout.zAngle()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, cardY, cardW, cardH, "TILT", formatAngle(readout.maxTilt()), theme, readout.state().color);

        int secondRowY = cardY + cardH + 12;
        // secondRowY already includes y, so the space left is measured from y + height, the
        // panel's bottom edge on screen.
        int rowH = Math.max(24, (y + height - secondRowY - pad - 8) / 2);
        drawMetricCardGui(graphics, font, x + pad, secondRowY, cardW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, secondRowY, cardW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, secondRowY, cardW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int thirdRowY = secondRowY + rowH + 8;
        drawMetricCardGui(graphics, font, x + pad, thirdRowY, cardW, rowH, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, thirdRowY, cardW, rowH, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, thirdRowY, cardW, rowH, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * Altitude texture layout: a full-width HEIGHT card, then a two-column grid of air pressure,
     * signal, normalized height and the low..high band.
     */
    private static void renderAltitudeSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        AltitudeReadout readout = resolveAltitudeReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for altitude data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "ALTITUDE SENSOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int heroY = pad + BitmapFont.textHeight(titleScale) + 22;
        // The hero card takes a fifth of the image height, at least 24 px. Its "World height"
        // caption sits 3 px below, which is why the grid starts 18 px lower.
        int heroH = Math.max(24, height / 5);
        drawMetricCardTexture(image, pad, heroY, width - pad * 2, heroH, "HEIGHT", formatSignedCompact(readout.worldHeight()), theme, theme.accent);
        BitmapFont.drawCentered(image, "World height", pad, heroY + heroH + 3, width - pad * 2, theme.dim, 1);

        int rowY = heroY + heroH + 18;
        int rowGap = 6;
        // Left cards get half of the inner width after one gap, and right cards take the remainder
        // so odd widths leave no seam at the right edge. At width 255, pad 9: left (237 - 6) / 2 =
        // 115, right 237 - 115 - 6 = 116.
        int cardW = (width - (pad * 2) - rowGap) / 2;
        int cardH = Math.max(18, (height - rowY - pad - 6) / 2);
        drawMetricCardTexture(image, pad, rowY, cardW, cardH, "AIR", formatPercent(readout.airPressure()), theme, pressureColor(readout.airPressure()));
        // The signal is rounded to the nearest integer and coloured with the same powerColor scale
        // as the gimbal power values.
        drawMetricCardTexture(image, pad + cardW + rowGap, rowY, width - (pad * 2) - cardW - rowGap, cardH, "SIGNAL", Integer.toString(Math.round(readout.signal())), theme, powerColor(readout.signal()));

        int row2Y = rowY + cardH + 6;
        // Second-row cards stretch down to height - pad, so the grid always ends on the bottom
        // padding whatever rounding cardH received.
        drawMetricCardTexture(image, pad, row2Y, cardW, height - row2Y - pad, "NORM", formatPercent(readout.normalizedHeight()), theme, readout.state().color);
        // BAND shows the formatted low and high band heights joined by two dots.
        drawMetricCardTexture(image, pad + cardW + rowGap, row2Y, width - (pad * 2) - cardW - rowGap, height - row2Y - pad, "BAND", formatCoordinate(readout.lowBandHeight()) + ".." + formatCoordinate(readout.highBandHeight()), theme, theme.accent);

        // Frame the panel in red when air pressure is critically low
        if (readout.airPressure() <= 5F) {
            // Drawn after the cards, so the 2 px frame sits on top of their edges, inset 1 px on
            // every side. The test is inclusive: a pressure of exactly 5 already triggers it.
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, 0xFFFF4444);
        }
    }

    /**
     * GUI altitude panel with 8 px gaps and a 30 px floor for the hero card.
     */
    private static void renderAltitudeSensorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        AltitudeReadout readout = resolveAltitudeReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for altitude data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "ALTITUDE SENSOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int heroY = y + pad + 31;
        int heroH = Math.max(30, height / 5);
        drawMetricCardGui(graphics, font, x + pad, heroY, width - pad * 2, heroH, "HEIGHT", formatSignedCompact(readout.worldHeight()), theme, theme.accent);
        graphics.drawCenteredString(font, "World height", x + width / 2, heroY + heroH + 4, theme.dim);

        int rowY = heroY + heroH + 18;
        int cardGap = 8;
        int cardW = (width - (pad * 2) - cardGap) / 2;
        // cardGap serves as both the column gap and the row gap, so two rows plus one gap fill the
        // remaining height.
        int cardH = Math.max(24, (y + height - rowY - pad - cardGap) / 2);
        drawMetricCardGui(graphics, font, x + pad, rowY, cardW, cardH, "AIR", formatPercent(readout.airPressure()), theme, pressureColor(readout.airPressure()));
        drawMetricCardGui(graphics, font, x + pad + cardW + cardGap, rowY, width - (pad * 2) - cardW - cardGap, cardH, "SIGNAL", Integer.toString(Math.round(readout.signal())), theme, powerColor(readout.signal()));

        int row2Y = rowY + cardH + cardGap;
        drawMetricCardGui(graphics, font, x + pad, row2Y, cardW, y + height - row2Y - pad, "NORM", formatPercent(readout.normalizedHeight()), theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + cardW + cardGap, row2Y, width - (pad * 2) - cardW - cardGap, y + height - row2Y - pad, "BAND", formatCoordinate(readout.lowBandHeight()) + ".." + formatCoordinate(readout.highBandHeight()), theme, theme.accent);

        // Same inclusive threshold of 5 as the texture version; borderGui outlines the panel 1 px
        // inside its edge.
        if (readout.airPressure() <= 5F) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, 0xFFFF4444);
        }
    }

    /**
     * Docking texture layout: a header, two text lines from the readout, a 3x2 grid of pair,
     * power, lock, state, distance and load, and a caption below.
     */
    private static void renderDockingConnectorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        DockingReadout readout = resolveDockingReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for connector data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "DOCKING CONNECTOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        drawBadgeTexture(image, width - pad - 96, pad + BitmapFont.textHeight(titleScale) + 1, 96, 12, readout.state().label, readout.state().color);

        int subY = pad + BitmapFont.textHeight(titleScale) + 19;
        // Sublevel and position lines are cut to the inner width divided by 6 characters (at least
        // 12) and stacked 10 px apart.
        BitmapFont.drawString(image, truncate(readout.sublevelText(), Math.max(12, (width - pad * 2) / 6)), pad, subY, theme.text, 1);
        BitmapFont.drawString(image, truncate(readout.positionText(), Math.max(12, (width - pad * 2) / 6)), pad, subY + 10, theme.dim, 1);

        int cardY = subY + 22;
        int cardW = (width - (pad * 2) - 12) / 3;
        // Card height first subtracts 14 px for the caption under the grid and 12 px more for
        // spacing, then halves the rest for the two rows, with an 18 px floor.
        int cardH = Math.max(18, (height - cardY - 14 - pad - 12) / 2);
        // Active flags are amber for pair and lock and green for power. Inactive LOCK and POWER
        // turn grey, while an inactive PAIR takes themeNeutral().
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "PAIR", boolText(readout.paired(), "YES", "NO"), theme, readout.paired() ? 0xFFFFAA33 : themeNeutral());
        drawMetricCardTexture(image, pad + cardW + 6, cardY, cardW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? 0xFF00CC66 : 0xFF555555);
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, cardY, cardW, cardH, "LOCK", boolText(readout.locked(), "YES", "NO"), theme, readout.locked() ? 0xFFFFAA33 : 0xFF555555);

        int row2Y = cardY + cardH + 6;
        // STATE text is cut to cardW / 6 characters, at least 4; with 154 px cards that is 25.
        drawMetricCardTexture(image, pad, row2Y, cardW, cardH, "STATE", truncate(readout.stateText(), Math.max(4, cardW / 6)), theme, readout.state().color);
        // The distance is printed only while the connector is paired or powered; otherwise the
        // card shows "--".
        drawMetricCardTexture(image, pad + cardW + 6, row2Y, cardW, cardH, "DIST", readout.paired() || readout.powered() ? formatCompact(readout.closestPairDistance()) : "--", theme, theme.accent);
        // LOAD has three colour tiers: amber when loaded, orange when paired but not loaded, and
        // grey otherwise.
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, row2Y, cardW, cardH, "LOAD", boolText(readout.loaded(), "LIVE", "--"), theme, readout.loaded() ? 0xFFFFAA33 : (readout.paired() ? 0xFFFF8844 : 0xFF555555));

        // Fixed caption 7 px below the second row, centred across the inner width.
        BitmapFont.drawCentered(image, "Cargo manifest control soon", pad, row2Y + cardH + 6 + 1, width - pad * 2, theme.dim, 1);
    }

    /**
     * GUI docking panel. Text lines step by font.lineHeight instead of a fixed 10 px, and the
     * badge is 112 px wide.
     */
    private static void renderDockingConnectorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        DockingReadout readout = resolveDockingReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for connector data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "DOCKING CONNECTOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 112, y + pad - 2, 112, 16, readout.state().label, readout.state().color);

        int subY = y + pad + 26;
        graphics.drawString(font, truncateGui(font, readout.sublevelText(), width - pad * 2), x + pad, subY, theme.text);
        graphics.drawString(font, truncateGui(font, readout.positionText(), width - pad * 2), x + pad, subY + font.lineHeight, theme.dim);

        int cardY = subY + font.lineHeight * 2 + 4;
        int cardW = (width - (pad * 2) - 16) / 3;
        // Reserves one font line for the caption and 16 px for gaps before halving, with a 24 px
        // floor.
        int cardH = Math.max(24, (y + height - cardY - font.lineHeight - pad - 16) / 2);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "PAIR", boolText(readout.paired(), "YES", "NO"), theme, readout.paired() ? 0xFFFFAA33 : themeNeutral());
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, cardW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? 0xFF00CC66 : 0xFF555555);
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, cardY, cardW, cardH, "LOCK", boolText(readout.locked(), "YES", "NO"), theme, readout.locked() ? 0xFFFFAA33 : 0xFF555555);

        int row2Y = cardY + cardH + 8;
        // Unlike the texture version, the STATE text is passed through without truncation.
        drawMetricCardGui(graphics, font, x + pad, row2Y, cardW, cardH, "STATE", readout.stateText(), theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, row2Y, cardW, cardH, "DIST", readout.paired() || readout.powered() ? formatCompact(readout.closestPairDistance()) : "--", theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, row2Y, cardW, cardH, "LOAD", boolText(readout.loaded(), "LIVE", "--"), theme, readout.loaded() ? 0xFFFFAA33 : (readout.paired() ? 0xFFFF8844 : 0xFF555555));

        graphics.drawCenteredString(font, "Cargo manifest control soon", x + width / 2, row2Y + cardH + 8 + 1, theme.dim);
    }

    /**
     * Steering texture layout: a centred bar for the current angle with its value above it, then
     * cards for the target and command angles and the generated and logical speeds, then the
     * activity line.
     */
    private static void renderSteeringWheelTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        SteeringReadout readout = resolveSteeringReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for steering data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "STEERING WHEEL", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int barX = pad;
        int barY = pad + BitmapFont.textHeight(titleScale) + 22;
        int barW = width - pad * 2;
        // The bar is a tenth of the image height, at least 18 px. The angle value is drawn 14 px
        // above it, inside the 22 px gap under the header.
        int barH = Math.max(18, height / 10);
        // maxAngle() sets the range, so the bar's scale also covers the target and command angles
        // and never shrinks below 45 degrees.
        drawCenteredBarTexture(image, barX, barY, barW, barH, readout.angle(), readout.maxAngle(), theme, readout.state().color);
        // The angle text doubles at 360 px width, the same rule as the title.
        BitmapFont.drawCentered(image, formatAngle(readout.angle()), barX, barY - 14, barW, theme.text, width >= 360 ? 2 : 1);
        BitmapFont.drawCentered(image, "Current angle", barX, barY + barH + 3, barW, theme.dim, 1);

        int cardY = barY + barH + 18;
        int cardW = (width - (pad * 2) - 6) / 2;
        // As in the docking layout, 14 px is kept for the activity line and 12 px for spacing
        // before the rest is split into two rows.
        int cardH = Math.max(18, (height - cardY - 14 - pad - 12) / 2);
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "TARGET", formatAngle(readout.targetAngle()), theme, theme.accent);
        // Right-hand cards take whatever width remains after the left card and the 6 px gap,
        // absorbing odd-width remainders.
        drawMetricCardTexture(image, pad + cardW + 6, cardY, width - (pad * 2) - cardW - 6, cardH, "CMD", formatAngle(readout.commandAngle()), theme, readout.state().color);

        int row2Y = cardY + cardH + 6;
        // Both speeds go through MetricType.RPM.formatValue, so they use that metric's RPM
        // formatting.
        drawMetricCardTexture(image, pad, row2Y, cardW, cardH, "GEN", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardW + 6, row2Y, width - (pad * 2) - cardW - 6, cardH, "LOG", MetricType.RPM.formatValue(readout.logicalSpeed()), theme, readout.state().color);

        int hintY = row2Y + cardH + 6;
        // The activity line is cut to the inner width divided by 6 characters (at least 12) and
        // centred 7 px below the last card row.
        BitmapFont.drawCentered(image, truncate(readout.activityLine(), Math.max(12, (width - pad * 2) / 6)), pad, hintY + 1, width - pad * 2, theme.dim, 1);
    }

}
