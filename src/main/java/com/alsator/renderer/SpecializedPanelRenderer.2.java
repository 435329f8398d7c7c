/*
 * Draws dedicated panels for portable engine and diesel engine sources. Each kind has a version
 * that draws straight to the screen through GuiGraphics and a Font, and a version that paints
 * pixels into a NativeImage through BitmapFont and TextureGraphRenderer. Every entry point first
 * resolves a readout from the SourceSelection, and when that returns null it draws a "Waiting for
 * ..." placeholder instead. Otherwise it draws a header with the source label and a state badge, a
 * central visual, and a bottom row of metric cards. The tick argument drives every animation:
 * piston wobble, spoke rotation and flow connectors. The screen and texture versions use the same
 * layout arithmetic, but the screen side uses larger minimum sizes and pixel-based text
 * truncation.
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
 * NeoForge only keeps this class on the client distribution, so it must be referenced only from
 * client-side rendering code.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Holds the values one portable engine frame needs. burnPercent is on a 0 to 100 scale,
     * because the tracker divides it by 100 and the caption prints it with a percent sign.
     */
    private record PortableEngineReadout(
        StatsDisplayPanelBE.DataChannel trendChannel,
        float currentBurn,
        float totalBurn,
        float burnPercent,
        float generatedSpeed,
        boolean infiniteFuel,
        boolean superheated,
        StateInfo state
    ) {
        /**
         * With infinite fuel both sides show the infinity sign. Otherwise the denominator is
         * max(totalBurn, currentBurn), so it is never smaller than the numerator. For example,
         * current 120 and total 100 is formatted as 120 over 120.
         */
        private String burnLabel() {
            return infiniteFuel
                ? "\u221e / \u221e t"
                : MetricType.BURN_TIME.formatValue(currentBurn) + " / " + MetricType.BURN_TIME.formatValue(Math.max(totalBurn, currentBurn));
        }
    }

    /**
     * A mutable holder filled in elsewhere. The render methods here only read label, sourceType
     * and the cycle fields (through cycleText); everything else is carried through to the readout
     * resolvers.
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
         * Starts as an empty list rather than null, so code that adds reserve sources needs no
         * null check.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * LinkedHashMap keeps entries in the order they were put in, so iterating by type is
         * stable from frame to frame.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Stacks four bands from top to bottom: a header with a 108-pixel state badge on the right, a
     * horizontal burn tracker with a caption above and below, three metric cards, and a sparkline
     * of the trend channel that takes the remaining height.
     */
    private static void renderPortableEngineGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        PortableEngineReadout readout = resolvePortableEngineReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for engine data");
            return;
        }

        // Padding grows with width but never drops below 10. A 560-pixel panel gets 560/28 = 20,
        // and anything narrower than 280 stays at 10.
        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "PORTABLE ENGINE", x + pad, y + pad - 2, theme.text);
        // Subtracting 120 keeps the label clear of the 108-pixel badge drawn at the right edge,
        // plus a small gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int innerX = x + pad;
        int barY = y + pad + 28;
        int innerWidth = width - pad * 2;
        int barHeight = Math.max(28, height / 8);
        // The burn percentage is divided by 100 to give the tracker a 0 to 1 fill fraction. The
        // remaining numbers and colours are fixed constants, and the bar border uses the state
        // colour.
        BrassTrackerRenderer.drawHorizontalGui(
            graphics,
            innerX,
            barY,
            innerWidth,
            barHeight,
            BlockPos.ZERO,
            trackerSlot(selection, 0),
            readout.burnPercent() / 100F,
            0F,
            0.4F,
            0xFFFFAA33,
            0.4F,
            0xFFFF8844,
            0.85F,
            0xFFFF4444,
            readout.state().color,
            readout.superheated(),
            0L
        );

        // The burn label sits 12 pixels above the bar and the percentage caption 4 pixels below
        // it, which is why cardY adds 18 to clear that caption.
        graphics.drawCenteredString(font, readout.burnLabel(), x + width / 2, barY - 12, theme.text);
        graphics.drawCenteredString(font, readout.infiniteFuel() ? "INFINITE FUEL" : String.format("%.1f%% BURN", readout.burnPercent()), x + width / 2, barY + barHeight + 4, theme.accent);

        int cardY = barY + barHeight + 18;
        // Fits three cards and two 8-pixel gaps into the inner width. At width 560 with pad 20,
        // this gives (520 - 16) / 3 = 168 pixels per card.
        int cardWidth = (width - pad * 2 - 16) / 3;
        int cardHeight = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardWidth, cardHeight, "SPEED", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, cardY, cardWidth, cardHeight, "FUEL", readout.infiniteFuel() ? "INFINITE" : formatCompact(readout.currentBurn()), theme, readout.infiniteFuel() ? 0xFFFFAA33 : theme.text);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, cardY, cardWidth, cardHeight, "HEAT", readout.superheated() ? "SUPER" : "NORMAL", theme, readout.superheated() ? 0xFFFF4444 : 0xFFFFAA33);

        int sparkY = cardY + cardHeight + 12;
        // The sparkline takes whatever height is left down to the bottom padding, but the 24-pixel
        // floor wins when the cards already reach near the bottom.
        drawSparklineGui(graphics, x + pad, sparkY, innerWidth, Math.max(24, y + height - sparkY - pad), readout.trendChannel().getStore(), font, theme, theme.accent, "Generated speed");
        // A superheated engine gets an extra red frame inset by one pixel around the whole panel.
        if (readout.superheated()) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, 0xFFFF4444);
        }
    }

    /**
     * Paints the diesel panel into a texture in three bands: a header, a flow diagram that grows
     * to fill the middle, and four cards fixed to the bottom edge. Text is painted with
     * BitmapFont, so sizes are counted in glyph cells rather than measured with a Font.
     */
    private static void renderDieselEngineTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        DieselEngineReadout readout = resolveDieselEngineReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for diesel engine data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        // Wide textures (360 pixels or more) use double-size title text. The label and the cycle
        // text always stay at scale 1.
        int textScale = width >= 360 ? 2 : 1;

        BitmapFont.drawString(image, selection.sourceType.toUpperCase(), pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // Truncation counts characters, assuming 6 pixels per glyph times the scale. For a
        // 512-pixel texture, pad is 18 and scale is 2, giving (512 - 36) / 12 = 39 characters,
        // with a floor of 12.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, textScale)))), pad, pad + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(textScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int barHeight = Math.max(22, height / 8);
        // The cards are placed first, measured up from the bottom, so the flow diagram can take
        // the height between the header and the cards, with at least 44 pixels.
        int cardY = height - pad - barHeight;
        int flowY = pad + BitmapFont.textHeight(textScale) + 20;
        int flowHeight = Math.max(44, cardY - flowY - 8);
        int innerWidth = width - pad * 2;
        drawDieselEngineFlowTexture(image, pad, flowY, innerWidth, flowHeight, readout, theme, tick);

        // Four cards with three 6-pixel gaps, so 18 pixels are taken off before dividing by 4.
        int cardWidth = (innerWidth - 18) / 4;
        drawMetricCardTexture(image, pad, cardY, cardWidth, barHeight, "SHAFT", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardWidth + 6, cardY, cardWidth, barHeight, "OUTPUT", formatCompact(readout.generatedStress()) + " SU", theme, 0xFFFFAA33);
        drawMetricCardTexture(image, pad + (cardWidth + 6) * 2, cardY, cardWidth, barHeight, "RESERVE", readout.reserveCardValue(), theme, readout.fuelColor(theme));
        drawMetricCardTexture(image, pad + (cardWidth + 6) * 3, cardY, cardWidth, barHeight, "BURN", readout.flowLabel(), theme, readout.state().color);
    }

    /**
     * Screen version of the texture diesel panel, with the same bands. It uses 8-pixel card gaps
     * (hence minus 24), a 30-pixel card floor and Font-based truncation.
     */
    private static void renderDieselEngineGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme, long tick) {
        DieselEngineReadout readout = resolveDieselEngineReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for diesel engine data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, selection.sourceType.toUpperCase(), x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int barHeight = Math.max(30, height / 8);
        int cardY = y + height - pad - barHeight;
        int flowY = y + pad + 28;
        // The diagram floor is 54 pixels here, compared with 44 on the texture, because screen
        // text is taller than the bitmap glyphs.
        int flowHeight = Math.max(54, cardY - flowY - 12);
        int innerWidth = width - pad * 2;
        drawDieselEngineFlowGui(graphics, font, x + pad, flowY, innerWidth, flowHeight, readout, theme, tick);

        int cardWidth = (innerWidth - 24) / 4;
        drawMetricCardGui(graphics, font, x + pad, cardY, cardWidth, barHeight, "SHAFT", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, cardY, cardWidth, barHeight, "OUTPUT", formatCompact(readout.generatedStress()) + " SU", theme, 0xFFFFAA33);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, cardY, cardWidth, barHeight, "RESERVE", readout.reserveCardValue(), theme, readout.fuelColor(theme));
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 3, cardY, cardWidth, barHeight, "BURN", readout.flowLabel(), theme, readout.state().color);
    }

    /**
     * Splits the box into three columns from left to right: the fuel or reserve gauge, the engine
     * manifold with animated cylinders, and the shaft bus with rotating spokes. Two flow
     * connectors, drawn last, join the columns at mid-height so they sit on top of the borders.
     */
    private static void drawDieselEngineFlowTexture(NativeImage image, int x, int y, int width, int height, DieselEngineReadout readout, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.9F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);

        int innerX = x + 8;
        int innerY = y + 8;
        int innerW = Math.max(24, width - 16);
        int innerH = Math.max(28, height - 20);
        int gap = Math.max(6, width / 38);
        // The fuel and bus columns get 26 and 27 percent of the width left after two gaps, and the
        // manifold takes the rest. For innerW 460 and gap 12, this gives fuel 113, bus 117 and
        // manifold 206. The minimum clamps can make the columns add up to more than innerW on
        // narrow panels.
        int fuelW = Math.max(48, (innerW - gap * 2) * 26 / 100);
        int busW = Math.max(48, (innerW - gap * 2) * 27 / 100);
        int manifoldW = Math.max(58, innerW - fuelW - busW - gap * 2);
        int fuelX = innerX;
        int manifoldX = fuelX + fuelW + gap;
        int busX = manifoldX + manifoldW + gap;

        int fuelColor = readout.fuelColor(theme);
        // When the readout reports linked reserves, the gauge, its title and its caption switch
        // from the engine's own tank to the linked reserve.
        float fillPercent = readout.reserveLinks() > 0F ? readout.reservePercent() : readout.fuelPercent();
        TextureGraphRenderer.drawBorder(image, fuelX, innerY, fuelW, innerH, 1, fuelColor);
        BitmapFont.drawCentered(image, readout.reserveLinks() > 0F ? "LINKED RESERVE" : "ENGINE TANK", fuelX, innerY + 5, fuelW, theme.dim, 1);
        int slotPad = Math.max(2, fuelW / 18);
        int slotW = Math.max(6, (fuelW - slotPad * 4) / 3);
        int slotH = Math.max(14, innerH - 31);
        int slotY = innerY + 18;
        // The three slots are drawn the same way and filled to the same level, so together they
        // read as one gauge.
        for (int slot = 0; slot < 3; slot++) {
            int slotX = fuelX + slotPad + slot * (slotW + slotPad);
            TextureGraphRenderer.drawBorder(image, slotX, slotY, slotW, slotH, 1, darken(theme.border, 0.8F));
            // The fill is scaled to the slot's inner height and clamped, so percentages below 0 or
            // above 100 stay inside the border. A 40-pixel slot at 50 percent fills round(38 *
            // 0.5) = 19 rows, measured up from the bottom.
            int fillH = Math.max(0, Math.min(slotH - 2, Math.round((slotH - 2) * fillPercent / 100F)));
            if (fillH > 0) {
                TextureGraphRenderer.fillRect(image, slotX + 1, slotY + slotH - 1 - fillH, slotW - 2, fillH, fuelColor);
            }
        }
        // The caption is cut to (fuelW - 4) / 6 characters, with at least 6, to fit the 6-pixel
        // bitmap glyph width.
        BitmapFont.drawCentered(image, truncate(readout.reserveLinks() > 0F ? readout.reserveLabel() : readout.fuelLabel(), Math.max(6, (fuelW - 4) / 6)), fuelX, innerY + innerH - 10, fuelW, theme.text, 1);

        TextureGraphRenderer.drawBorder(image, manifoldX, innerY, manifoldW, innerH, 1, readout.state().color);
        TextureGraphRenderer.fillRect(image, manifoldX + 4, innerY + innerH / 2 - 8, manifoldW - 8, 16, darken(theme.graphBg, 0.72F));
        BitmapFont.drawCentered(image, "ENGINE MANIFOLD", manifoldX, innerY + 5, manifoldW, theme.dim, 1);
        // The rounded engine count is clamped to 2 through 5 cylinders, so one engine still shows
        // two and eight engines show five.
        int cylinderCount = Math.max(2, Math.min(5, Math.round(readout.engineCount())));
        int cylPad = Math.max(2, manifoldW / 22);
        // Leaves cylinderCount + 1 pads (one before each cylinder and one after the last) and
        // splits the rest evenly, with a 6-pixel floor.
        int cylW = Math.max(6, (manifoldW - cylPad * (cylinderCount + 1)) / cylinderCount);
        int cylCenterY = innerY + innerH / 2 - 5;
        for (int cyl = 0; cyl < cylinderCount; cyl++) {
            int cylX = manifoldX + cylPad + cyl * (cylW + cylPad);
            // Each cylinder bobs up to 3 pixels on a sine of the tick, offset by 5 ticks per
            // cylinder so they move out of step. When the engine is not running, the pistons sit
            // still at the centre and are drawn in the dim colour.
            int wobble = readout.running() ? (int)Math.round(Math.sin((tick + cyl * 5L) * 0.35) * 3.0) : 0;
            TextureGraphRenderer.fillRect(image, cylX, cylCenterY - 11, cylW, 22, darken(theme.border, 0.75F));
            TextureGraphRenderer.fillRect(image, cylX + 1, cylCenterY - 2 + wobble, Math.max(1, cylW - 2), 5, readout.running() ? fuelColor : theme.dim);
        }
        BitmapFont.drawCentered(image, truncate(readout.statusLine(), Math.max(8, (manifoldW - 4) / 6)), manifoldX, innerY + innerH - 10, manifoldW, readout.state().color, 1);

        TextureGraphRenderer.drawBorder(image, busX, innerY, busW, innerH, 1, theme.accent);
        BitmapFont.drawCentered(image, "SHAFT BUS", busX, innerY + 5, busW, theme.dim, 1);
        int busCenterX = busX + busW / 2;
        int busCenterY = innerY + innerH / 2;
        // The hub radius is a fifth of the smaller bus dimension, with a floor of 7 pixels.
        int radius = Math.max(7, Math.min(busW, innerH) / 5);
        TextureGraphRenderer.fillCircle(image, busCenterX, busCenterY, radius, darken(theme.graphBg, 0.62F));
        // A square border around the hub lights up in the accent colour only when generated speed
        // is above 0.01.
        TextureGraphRenderer.drawBorder(image, busCenterX - radius, busCenterY - radius, radius * 2, radius * 2, 1, readout.generatedSpeed() > 0.01F ? theme.accent : theme.dim);
        // The spoke angle advances 0.18 radians per tick regardless of speed. The three spokes are
        // spaced 120 degrees apart.
        double baseAngle = tick * 0.18;
        for (int spoke = 0; spoke < 3; spoke++) {
            double angle = baseAngle + spoke * Math.PI * 2.0 / 3.0;
            TextureGraphRenderer.drawLine(image, busCenterX, busCenterY, busCenterX + (int)Math.round(Math.cos(angle) * radius), busCenterY + (int)Math.round(Math.sin(angle) * radius), theme.accent);
        }
        BitmapFont.drawCentered(image, MetricType.RPM.formatValue(readout.generatedSpeed()), busX, innerY + innerH - 20, busW, theme.text, 1);
        BitmapFont.drawCentered(image, formatCompact(readout.generatedStress()) + " SU", busX, innerY + innerH - 10, busW, 0xFFFFAA33, 1);

        // The fuel-to-manifold connector is active while fuel is flowing or any reserve remains.
        // The manifold-to-bus connector is active while the engine runs or the shaft turns.
        drawAccumulatorFlowTexture(image, fuelX + fuelW, manifoldX, innerY + innerH / 2, true, readout.hasFuelFlow() || readout.reserveAmount() > 0F, fuelColor, theme, tick);
        drawAccumulatorFlowTexture(image, manifoldX + manifoldW, busX, innerY + innerH / 2, true, readout.running() || readout.generatedSpeed() > 0.01F, theme.accent, theme, tick);
    }

    /**
     * Draws a titled card with a 3-pixel strip of darkened colour along the top and the value
     * centred below. The value is truncated by glyph count, like the other texture text.
     */
    private static void drawDieselNodeTexture(NativeImage image, int x, int y, int width, int height, String title, String value, int color, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.82F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, color);
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, width - 2, 3, darken(color, 0.86F));
        BitmapFont.drawCentered(image, title, x, y + 7, width, theme.dim, 1);
        BitmapFont.drawCentered(image, truncate(value, Math.max(4, (width - 8) / 6)), x, y + height / 2 + 1, width, color, 1);
    }

    /**
     * Screen copy of the texture flow diagram with larger minimums (gap 8, side columns 58,
     * manifold 72). Text is truncated by measured pixel width through truncateGui instead of by
     * character count.
     */
    private static void drawDieselEngineFlowGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, DieselEngineReadout readout, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9F));
        borderGui(graphics, x, y, width, height, theme.border);

        int innerX = x + 8;
        int innerY = y + 8;
        int innerW = Math.max(24, width - 16);
        int innerH = Math.max(36, height - 20);
        int gap = Math.max(8, width / 38);
        int fuelW = Math.max(58, (innerW - gap * 2) * 26 / 100);
        int busW = Math.max(58, (innerW - gap * 2) * 27 / 100);
        int manifoldW = Math.max(72, innerW - fuelW - busW - gap * 2);
        int fuelX = innerX;
        int manifoldX = fuelX + fuelW + gap;
        int busX = manifoldX + manifoldW + gap;

        int fuelColor = readout.fuelColor(theme);
        float fillPercent = readout.reserveLinks() > 0F ? readout.reservePercent() : readout.fuelPercent();
        borderGui(graphics, fuelX, innerY, fuelW, innerH, fuelColor);
        graphics.drawCenteredString(font, readout.reserveLinks() > 0F ? "LINKED RESERVE" : "ENGINE TANK", fuelX + fuelW / 2, innerY + 7, theme.dim);
        int slotPad = Math.max(3, fuelW / 18);
        int slotW = Math.max(8, (fuelW - slotPad * 4) / 3);
        int slotH = Math.max(20, innerH - 35);
        int slotY = innerY + 20;
        for (int slot = 0; slot < 3; slot++) {
            int slotX = fuelX + slotPad + slot * (slotW + slotPad);
            borderGui(graphics, slotX, slotY, slotW, slotH, darken(theme.border, 0.8F));
            // GuiGraphics.fill takes two corner points rather than a width and height, so the fill
            // runs from slotX + 1 to slotX + slotW - 1 and ends one row above the slot's bottom
            // border.
            int fillH = Math.max(0, Math.min(slotH - 2, Math.round((slotH - 2) * fillPercent / 100F)));
            if (fillH > 0) {
                graphics.fill(slotX + 1, slotY + slotH - 1 - fillH, slotX + slotW - 1, slotY + slotH - 1, fuelColor);
            }
        }
        // 9 is the font line height
        graphics.drawCenteredString(font, truncateGui(font, readout.reserveLinks() > 0F ? readout.reserveLabel() : readout.fuelLabel(), fuelW - 6), fuelX + fuelW / 2, innerY + innerH - 9 - 2, theme.text);

        // The manifold border and status line both use the state colour, so the state can be read
        // without looking at the badge.
        borderGui(graphics, manifoldX, innerY, manifoldW, innerH, readout.state().color);
        graphics.fill(manifoldX + 4, innerY + innerH / 2 - 10, manifoldX + manifoldW - 4, innerY + innerH / 2 + 10, darken(theme.graphBg, 0.72F));
        graphics.drawCenteredString(font, "ENGINE MANIFOLD", manifoldX + manifoldW / 2, innerY + 7, theme.dim);
        int cylinderCount = Math.max(2, Math.min(5, Math.round(readout.engineCount())));
        int cylPad = Math.max(3, manifoldW / 22);
        int cylW = Math.max(7, (manifoldW - cylPad * (cylinderCount + 1)) / cylinderCount);
        int cylCenterY = innerY + innerH / 2 - 6;
        for (int cyl = 0; cyl < cylinderCount; cyl++) {
            int cylX = manifoldX + cylPad + cyl * (cylW + cylPad);
            // The screen wobble amplitude is 4 pixels, and the cylinders are 26 pixels tall here
            // compared with 22 on the texture.
            int wobble = readout.running() ? (int)Math.round(Math.sin((tick + cyl * 5L) * 0.35) * 4.0) : 0;
            graphics.fill(cylX, cylCenterY - 13, cylX + cylW, cylCenterY + 13, darken(theme.border, 0.75F));
            graphics.fill(cylX + 1, cylCenterY - 3 + wobble, cylX + cylW - 1, cylCenterY + 3 + wobble, readout.running() ? fuelColor : theme.dim);
        }
        graphics.drawCenteredString(font, truncateGui(font, readout.statusLine(), manifoldW - 6), manifoldX + manifoldW / 2, innerY + innerH - 9 - 2, readout.state().color);

        borderGui(graphics, busX, innerY, busW, innerH, theme.accent);
        graphics.drawCenteredString(font, "SHAFT BUS", busX + busW / 2, innerY + 7, theme.dim);
        int busCenterX = busX + busW / 2;
        int busCenterY = innerY + innerH / 2;
        // The hub floor is 8 pixels. Unlike the texture version, no square ring is drawn around
        // it.
        int radius = Math.max(8, Math.min(busW, innerH) / 5);
        fillCircleGui(graphics, busCenterX, busCenterY, radius, darken(theme.graphBg, 0.62F));
        double baseAngle = tick * 0.18;
        for (int spoke = 0; spoke < 3; spoke++) {
            double angle = baseAngle + spoke * Math.PI * 2.0 / 3.0;
            drawLineGui(graphics, busCenterX, busCenterY, busCenterX + (int)Math.round(Math.cos(angle) * radius), busCenterY + (int)Math.round(Math.sin(angle) * radius), theme.accent);
        }
        // Speed and stress are stacked one font line apart above the bottom border, at 20 and 11
        // pixels up from the bottom edge.
        graphics.drawCenteredString(font, MetricType.RPM.formatValue(readout.generatedSpeed()), busX + busW / 2, innerY + innerH - 9 * 2 - 2, theme.text);
        graphics.drawCenteredString(font, formatCompact(readout.generatedStress()) + " SU", busX + busW / 2, innerY + innerH - 9 - 2, 0xFFFFAA33);

        drawAccumulatorFlowGui(graphics, fuelX + fuelW, manifoldX, innerY + innerH / 2, true, readout.hasFuelFlow() || readout.reserveAmount() > 0F, fuelColor, theme, tick);
        drawAccumulatorFlowGui(graphics, manifoldX + manifoldW, busX, innerY + innerH / 2, true, readout.running() || readout.generatedSpeed() > 0.01F, theme.accent, theme, tick);
    }

    /**
     * Screen version of the texture node card. Its coloured top strip covers rows y + 1 through y
     * + 4, one row thicker than the texture's 3-pixel strip.
     */
    private static void drawDieselNodeGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, String title, String value, int color, DisplayTheme theme) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.82F));
        borderGui(graphics, x, y, width, height, color);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 5, darken(color, 0.86F));
        graphics.drawCenteredString(font, title, x + width / 2, y + 8, theme.dim);
        graphics.drawCenteredString(font, truncateGui(font, value, width - 8), x + width / 2, y + height / 2 + 2, color);
    }

}
