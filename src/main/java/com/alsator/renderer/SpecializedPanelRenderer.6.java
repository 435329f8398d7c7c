/*
 * Draws dashboards for four kinds of data source: a steering wheel, a laser sensor, an optical
 * sensor and a navigation table. The laser, optical and navigation dashboards come in two forms:
 * one painted into a NativeImage texture with BitmapFont, and one drawn on screen through
 * GuiGraphics with the game font. Every render method first resolves a typed readout record from
 * the SourceSelection and draws a waiting placeholder when that yields null. Otherwise it draws a
 * header (title, truncated source label, state badge), then a grid of metric cards whose sizes all
 * come from the target width and height. The texture forms work in image pixels from the origin,
 * while the GUI forms offset everything by the given x and y.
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

@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Immutable snapshot of one steering source; state supplies the badge label and the accent
     * colour used for the bar and the CMD and LOG cards.
     */
    private record SteeringReadout(float angle, float targetAngle, float commandAngle, float generatedSpeed, float logicalSpeed, boolean held, boolean inUse, StateInfo state) {
        /**
         * Scale for the centred angle bar: the largest magnitude among current, target and command
         * angle, never below 45. For example, angle 30, target -60 and command 10 give max(45, 60)
         * = 60, so the bar is filled half way for the current angle. The 45 floor keeps small
         * angles from filling the whole bar.
         */
        private float maxAngle() {
            return Math.max(45f, Math.max(Math.abs(this.angle), Math.max(Math.abs(this.targetAngle), Math.abs(this.commandAngle))));
        }

        /**
         * held is checked before inUse, so a wheel that is both held and in use reports the
         * hands-on line.
         */
        private String activityLine() {
            if (this.held) {
                return "Operator hands on wheel";
            }
            if (this.inUse) {
                return "Wheel is reserved for helm control";
            }
            return "Wheel is waiting for pilot input";
        }
    }

    /**
     * closestHitDistance is only shown when hitPresent is true; otherwise the RANGE card prints
     * "--".
     */
    private record LaserReadout(float currentPower, float closestHitDistance, boolean hitPresent, boolean powered, StateInfo state) {
    }

    /**
     * blockName is printed as-is in the BLOCK card and is dimmed when hitPresent is false.
     */
    private record OpticalReadout(float rayDistance, float hitDistance, boolean hitPresent, boolean powered, String blockName, StateInfo state) {
    }

    /**
     * signedAngle drives the bearing bar on a fixed ±180 scale. The three target distances are
     * masked with "--" when hasTarget is false, while the six directional power values are always
     * shown.
     */
    private record NavigationReadout(float distanceToTarget, float lastDistanceToTarget, float distanceDelta, float relativeAngle, float signedAngle, float targetDx, float targetDz, float powerDown, float powerUp, float powerNorth, float powerSouth, float powerWest, float powerEast, boolean hasTarget, StateInfo state) {
    }

    /**
     * Mutable holder for the source a panel is showing. The shown renderers read only label, the
     * cycle data through cycleText, and the readout resolved from it. The list and map are created
     * eagerly, so they are empty rather than null, and the LinkedHashMap keeps aero sources in
     * insertion order.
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
     * GUI-only steering view: a centred angle bar with its value above, then a 2×2 grid of
     * TARGET/CMD and GEN/LOG cards, then the activity line.
     */
    private static void renderSteeringWheelGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        SteeringReadout readout = resolveSteeringReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for steering data");
            return;
        }

        // Padding grows with width but never drops below 10; for example w = 280 gives 10 and w =
        // 560 gives 20.
        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "STEERING WHEEL", x + pad, y + pad - 2, theme.text);
        // Label width is reduced by 120 because the 108-wide badge on the right spans the same
        // rows (y+pad-2 to y+pad+14); the extra 12 leaves a gap.
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int barX = x + pad;
        int barY = y + pad + 31;
        int barW = w - pad * 2;
        // With h = 270 the bar is 30 tall; below h = 216 the 24 floor applies.
        int barH = Math.max(24, h / 9);
        drawCenteredBarGui(graphics, barX, barY, barW, barH, readout.angle(), readout.maxAngle(), theme, readout.state().color);
        graphics.drawCenteredString(font, formatAngle(readout.angle()), x + w / 2, barY - 14, theme.text);
        graphics.drawCenteredString(font, "Current angle", x + w / 2, barY + barH + 4, theme.dim);

        int cardY = barY + barH + 18;
        // room reserved for the activity line below the cards
        int footerGap = font.lineHeight;
        // Two columns with an 8 px gap. Integer division can drop a pixel, so the right-hand cards
        // use the remainder: w = 281 and pad 10 give 126 on the left and 127 on the right.
        int cardW = (w - pad * 2 - 8) / 2;
        // Two equal rows fill what is left after the cards' top, the footer line, the padding and
        // 16 px of gaps. With w = 280, h = 270 and a 9 px line height, cardY is y+89 and cardH =
        // (270-89-9-10-16)/2 = 73. The 24 floor keeps the cards readable on short panels.
        int cardH = Math.max(24, (y + h - cardY - footerGap - pad - 16) / 2);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "TARGET", formatAngle(readout.targetAngle()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, w - pad * 2 - cardW - 8, cardH, "CMD", formatAngle(readout.commandAngle()), theme, readout.state().color);

        int row2Y = cardY + cardH + 8;
        drawMetricCardGui(graphics, font, x + pad, row2Y, cardW, cardH, "GEN", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, row2Y, w - pad * 2 - cardW - 8, cardH, "LOG", MetricType.RPM.formatValue(readout.logicalSpeed()), theme, readout.state().color);
        // The activity line sits one pixel below the 8 px gap under the second row, inside the
        // space reserved by footerGap.
        graphics.drawCenteredString(font, truncateGui(font, readout.activityLine(), w - pad * 2), x + w / 2, row2Y + cardH + 8 + 1, theme.dim);
    }

    /**
     * Texture view of a laser sensor: one full-width POWER card, a caption, then three equal
     * STATE/HIT/RANGE cards filling the rest of the image.
     */
    private static void renderLaserSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        LaserReadout readout = resolveLaserReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for laser data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        // Images at least 360 px wide draw the title at double scale. For example, width 360 gives
        // pad 12 and scale 2, while width 200 gives pad 8 and scale 1.
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "LASER SENSOR", pad, pad, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // Label length is capped by how many glyph cells fit at 6 px per cell times the scale,
        // with at least 12 characters. Width 360 gives (360-24)/12 = 28 and width 200 gives 184/6
        // = 30.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, scale)))), pad, pad + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        // The badge sits on the label row at the right, 92×12, and its top aligns one pixel above
        // the label baseline offset.
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int contentY = pad + BitmapFont.textHeight(scale) + 22;
        int cardH = Math.max(24, height / 5);
        // Power is rounded to the nearest integer before display, so 14.6 shows as "15"; the card
        // colour comes from the unrounded value.
        drawMetricCardTexture(image, pad, contentY, width - pad * 2, cardH, "POWER", Integer.toString(Math.round(readout.currentPower())), theme, powerColor(readout.currentPower()));
        BitmapFont.drawCentered(image, "Current redstone output", pad, contentY + cardH + 3, width - pad * 2, theme.dim, 1);

        int rowY = contentY + cardH + 18;
        // Three columns with two 6 px gaps. Width 300 gives pad 10 and thirdW = (300-20-12)/3 =
        // 89, so the third card spans 200 to 289 and ends at width minus pad.
        int thirdW = (width - pad * 2 - 12) / 3;
        // The bottom row takes all remaining height but keeps at least 24 px, even on small
        // images.
        int rowH = Math.max(24, height - rowY - pad);
        drawMetricCardTexture(image, pad, rowY, thirdW, rowH, "STATE", readout.powered() ? "LIVE" : "IDLE", theme, readout.state().color);
        drawMetricCardTexture(image, pad + thirdW + 6, rowY, thirdW, rowH, "HIT", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? 0xFFFFAA33 : themeNeutral());
        // RANGE and its colour both follow hitPresent, so a stale distance is never shown without
        // a hit.
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, rowY, thirdW, rowH, "RANGE", readout.hitPresent() ? formatCompact(readout.closestHitDistance()) : "--", theme, readout.hitPresent() ? theme.accent : theme.dim);
    }

    /**
     * Screen version of the laser dashboard, with the same layout but GUI spacing: 8 px gaps, 30
     * px minimum card heights and the header offsets shared with the other GUI views.
     */
    private static void renderLaserSensorGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        LaserReadout readout = resolveLaserReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for laser data");
            return;
        }

        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "LASER SENSOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int contentY = y + pad + 31;
        int cardH = Math.max(30, h / 5);
        drawMetricCardGui(graphics, font, x + pad, contentY, w - pad * 2, cardH, "POWER", Integer.toString(Math.round(readout.currentPower())), theme, powerColor(readout.currentPower()));
        graphics.drawCenteredString(font, "Current redstone output", x + w / 2, contentY + cardH + 4, theme.dim);

        int rowY = contentY + cardH + 18;
        // 16 covers the two 8 px gaps between the three columns.
        int thirdW = (w - pad * 2 - 16) / 3;
        // Measured from y+h rather than h because contentY and rowY already include the panel's y
        // offset.
        int rowH = Math.max(30, y + h - rowY - pad);
        drawMetricCardGui(graphics, font, x + pad, rowY, thirdW, rowH, "STATE", readout.powered() ? "LIVE" : "IDLE", theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, rowY, thirdW, rowH, "HIT", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? 0xFFFFAA33 : themeNeutral());
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, rowY, thirdW, rowH, "RANGE", readout.hitPresent() ? formatCompact(readout.closestHitDistance()) : "--", theme, readout.hitPresent() ? theme.accent : theme.dim);
    }

    /**
     * Texture view of an optical sensor: a 2×2 grid of MATCH/POWER and HIT/RAY cards, then a
     * full-width BLOCK card taking the remaining height.
     */
    private static void renderOpticalSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        OpticalReadout readout = resolveOpticalReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for optical data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "OPTICAL SENSOR", pad, pad, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, scale)))), pad, pad + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int contentY = pad + BitmapFont.textHeight(scale) + 22;
        int halfW = (width - pad * 2 - 6) / 2;
        // Both rows of the 2×2 grid share this height; height 180 gives 20, and anything under 162
        // uses the 18 floor.
        int cardH = Math.max(18, height / 9);
        // MATCH and HIT both follow hitPresent; MATCH shows it as YES or NO, while HIT shows the
        // distance.
        drawMetricCardTexture(image, pad, contentY, halfW, cardH, "MATCH", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? 0xFFFFAA33 : themeNeutral());
        drawMetricCardTexture(image, pad + halfW + 6, contentY, halfW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? 0xFF00CC66 : 0xFF555555);

        int rowY = contentY + cardH + 6;
        drawMetricCardTexture(image, pad, rowY, halfW, cardH, "HIT", readout.hitPresent() ? formatCompact(readout.hitDistance()) : "--", theme, readout.hitPresent() ? 0xFFFFAA33 : theme.dim);
        // RAY always shows rayDistance, with or without a hit.
        drawMetricCardTexture(image, pad + halfW + 6, rowY, halfW, cardH, "RAY", formatCompact(readout.rayDistance()), theme, theme.accent);

        int blockY = rowY + cardH + 12;
        // The 12 px gap above the BLOCK card is wider than the 6 px gap inside the grid, and the
        // card stretches to the bottom padding with a 22 px minimum.
        drawMetricCardTexture(image, pad, blockY, width - pad * 2, Math.max(22, height - blockY - pad), "BLOCK", readout.blockName(), theme, readout.hitPresent() ? theme.text : theme.dim);
    }

    /**
     * Screen version of the optical dashboard, with 8 px column gaps and a 22 px minimum grid card
     * height.
     */
    private static void renderOpticalSensorGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        OpticalReadout readout = resolveOpticalReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for optical data");
            return;
        }

        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "OPTICAL SENSOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int contentY = y + pad + 31;
        int halfW = (w - pad * 2 - 8) / 2;
        int cardH = Math.max(22, h / 9);
        drawMetricCardGui(graphics, font, x + pad, contentY, halfW, cardH, "MATCH", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? 0xFFFFAA33 : themeNeutral());
        drawMetricCardGui(graphics, font, x + pad + halfW + 8, contentY, halfW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? 0xFF00CC66 : 0xFF555555);

        int rowY = contentY + cardH + 8;
        drawMetricCardGui(graphics, font, x + pad, rowY, halfW, cardH, "HIT", readout.hitPresent() ? formatCompact(readout.hitDistance()) : "--", theme, readout.hitPresent() ? 0xFFFFAA33 : theme.dim);
        drawMetricCardGui(graphics, font, x + pad + halfW + 8, rowY, halfW, cardH, "RAY", formatCompact(readout.rayDistance()), theme, theme.accent);

        int blockY = rowY + cardH + 12;
        // As in the laser GUI, the remaining height is measured from y+h because blockY already
        // includes y.
        drawMetricCardGui(graphics, font, x + pad, blockY, w - pad * 2, Math.max(24, y + h - blockY - pad), "BLOCK", readout.blockName(), theme, readout.hitPresent() ? theme.text : theme.dim);
    }

    /**
     * Texture view of a navigation table: a bearing bar with its angle above, then three rows of
     * three cards. The rows hold the target distance figures, then the UP/NORTH/EAST powers, then
     * the DOWN/SOUTH/WEST powers.
     */
    private static void renderNavigationTableTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        NavigationReadout readout = resolveNavigationReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for nav data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "NAVIGATION TABLE", pad, pad, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, scale)))), pad, pad + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int contentY = pad + BitmapFont.textHeight(scale) + 22;
        int barH = Math.max(18, height / 10);
        // The bar scale is fixed at 180 rather than derived from the data, so a bearing of ±180
        // fills one half completely and 90 fills it half way.
        drawCenteredBarTexture(image, pad, contentY, width - pad * 2, barH, readout.signedAngle(), 180f, theme, readout.state().color);
        // The angle text uses the same width-based scale rule as the title.
        BitmapFont.drawCentered(image, formatAngle(readout.signedAngle()), pad, contentY - 14, width - pad * 2, theme.text, width >= 360 ? 2 : 1);
        BitmapFont.drawCentered(image, "Relative bearing", pad, contentY + barH + 3, width - pad * 2, theme.dim, 1);

        int rowY = contentY + barH + 18;
        int thirdW = (width - pad * 2 - 12) / 3;
        // The first two rows get an equal third of the remaining height minus one gap. The last
        // row is sized separately below and absorbs any rounding remainder.
        int rowH = Math.max(20, (height - rowY - pad - 6) / 3);
        drawMetricCardTexture(image, pad, rowY, thirdW, rowH, "DIST", readout.hasTarget() ? formatCompact(readout.distanceToTarget()) : "--", theme, theme.accent);
        // The RATE colour is chosen from the sign of distanceDelta even when no target is set and
        // the value shows "--": zero or negative takes the first colour, positive the second.
        drawMetricCardTexture(image, pad + thirdW + 6, rowY, thirdW, rowH, "RATE", readout.hasTarget() ? formatSignedBlocksPerSecond(readout.distanceDelta()) : "--", theme, readout.distanceDelta() <= 0.0F ? 0xFFFFAA33 : 0xFFFF8844);
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, rowY, thirdW, rowH, "LAST", readout.hasTarget() ? formatCompact(readout.lastDistanceToTarget()) : "--", theme, theme.text);

        int row2Y = rowY + rowH + 6;
        drawMetricCardTexture(image, pad, row2Y, thirdW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardTexture(image, pad + thirdW + 6, row2Y, thirdW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, row2Y, thirdW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int row3Y = row2Y + rowH + 6;
        // The bottom row stretches to the bottom padding, so it can end up taller than the first
        // two rows.
        int row3H = Math.max(18, height - row3Y - pad);
        drawMetricCardTexture(image, pad, row3Y, thirdW, row3H, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardTexture(image, pad + thirdW + 6, row3Y, thirdW, row3H, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, row3Y, thirdW, row3H, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * Screen version of the navigation dashboard, with the same three rows of cards and 8 px gaps.
     */
    private static void renderNavigationTableGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        NavigationReadout readout = resolveNavigationReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for nav data");
            return;
        }

        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "NAVIGATION TABLE", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int contentY = y + pad + 31;
        int barH = Math.max(24, h / 10);
        drawCenteredBarGui(graphics, x + pad, contentY, w - pad * 2, barH, readout.signedAngle(), 180f, theme, readout.state().color);
        graphics.drawCenteredString(font, formatAngle(readout.signedAngle()), x + w / 2, contentY - 14, theme.text);
        graphics.drawCenteredString(font, "Relative bearing", x + w / 2, contentY + barH + 4, theme.dim);

        int rowY = contentY + barH + 18;
        int thirdW = (w - pad * 2 - 16) / 3;
        // With w = 280 and h = 300: pad 10, contentY y+41, barH 30, rowY y+89, so rowH =
        // (300-89-10-8)/3 = 64. That puts row2Y at y+161 and row3Y at y+233.
        int rowH = Math.max(24, (y + h - rowY - pad - 8) / 3);
        drawMetricCardGui(graphics, font, x + pad, rowY, thirdW, rowH, "DIST", readout.hasTarget() ? formatCompact(readout.distanceToTarget()) : "--", theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, rowY, thirdW, rowH, "RATE", readout.hasTarget() ? formatSignedBlocksPerSecond(readout.distanceDelta()) : "--", theme, readout.distanceDelta() <= 0.0F ? 0xFFFFAA33 : 0xFFFF8844);
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, rowY, thirdW, rowH, "LAST", readout.hasTarget() ? formatCompact(readout.lastDistanceToTarget()) : "--", theme, theme.text);

        int row2Y = rowY + rowH + 8;
        drawMetricCardGui(graphics, font, x + pad, row2Y, thirdW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, row2Y, thirdW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, row2Y, thirdW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int row3Y = row2Y + rowH + 8;
        // Continuing that example, row3H = 300-233-10 = 57, which ends the last row exactly at the
        // bottom padding.
        int row3H = Math.max(24, y + h - row3Y - pad);
        drawMetricCardGui(graphics, font, x + pad, row3Y, thirdW, row3H, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, row3Y, thirdW, row3H, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, row3Y, thirdW, row3H, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

}
