/*
 * Draws an aircraft-style flight director panel in two matching forms: onto a NativeImage texture
 * through TextureGraphRenderer and BitmapFont, and onto the live screen through GuiGraphics and
 * Font. Both forms read an AerolineDirectorReadout, which wraps an AeroFlightDeckReadout of
 * per-source readouts, and an AerolineAnimatedFrame that supplies the pitch, bank and marker
 * positions for the current frame. The director window methods lay out a bank strap, a horizon
 * band and a row of three scopes, and hand each area to its own helper; status strips and footers
 * are drawn separately from the same readout. Any source readout may be null, and each step then
 * falls back to dim text or a grey colour.
 */
package com.alsator.renderer;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.Objects;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only holder of static drawing helpers; it keeps no state, so every call depends only on
 * its arguments.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Snapshot of every flight-deck source for one frame. Source readouts may be null when that
     * source is absent, and the drawing code checks gimbal, navigation, docking, steering,
     * contraption and liftEmitter before reading them.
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
            String footerText) {
    }

    /**
     * Adds director-level text to the deck snapshot; state().color tints the mode label and the
     * order text.
     */
    private record AerolineDirectorReadout(
            AeroFlightDeckReadout deck,
            String modeLabel,
            String subtitle,
            String orderText,
            String footerText,
            String rangeText,
            StateInfo state) {
    }

    /**
     * Pitch and bank are in degrees, as they pass through toRadians and division by 90. trimNorm
     * and planNorm are multiplied by a half-extent of the horizon band, so a value of 1 moves the
     * plane marker that full distance from centre.
     */
    private record AerolineAnimatedFrame(float pitch, float bank, float trimNorm, float planNorm) {
    }

    /**
     * Compact on-screen attitude panel: a pitch/bank strap on top, then a rotating pitch ladder
     * with a plane marker, a range banner and a cue footer. Every colour passes through
     * applyPinnedHudOpacity, unlike the larger director window methods.
     */
    private static void drawAerolineCompactHorizonGui(GuiGraphics graphics, Font font, int x, int y, int width, int
        height, AerolineDirectorReadout readout, AerolineAnimatedFrame animatedFrame, DisplayTheme theme) {
        AeroFlightDeckReadout deckReadout = readout.deck();
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.88f)));
        borderGui(graphics, x, y, width, height, theme.border);
        int centerX = x + width / 2;
        // Strap height is height/5 clamped to 14..20; for example height 80 gives strap 16,
        // horizonTop y+20 and horizonHeight 80-16-8 = 56.
        int strapHeight = Math.max(14, Math.min(20, height / 5));
        int horizonTop = y + strapHeight + 4;
        int horizonHeight = Math.max(30, height - strapHeight - 8);
        graphics.drawString(font, "Pitch " + aeroPitchValue(deckReadout), x + 4, y + 3, applyPinnedHudOpacity(theme.text));
        String bankValue = "Bank " + aeroBankValue(deckReadout);
        graphics.drawString(font, bankValue, x + width - 4 - font.width(bankValue), y + 3, applyPinnedHudOpacity(theme.text));

        int compassY = y + strapHeight - 2;
        int compassHalfWidth = Math.max(16, width / 2 - 20);
        // Ticks every 10 degrees from -90 to 90, taller every 30; width 120 gives compassHalfWidth
        // 40, so the 30 degree tick lands at centre+13.
        for (int angle = -90; angle <= 90; angle += 10) {
            int tickX = centerX + Math.round(compassHalfWidth * angle / 90.0F);
            int tickHeight = angle % 30 == 0 ? 5 : 3;
            graphics.fill(tickX, compassY - tickHeight, tickX + 1, compassY + 1, applyPinnedHudOpacity(theme.border));
        }
        // Bank is clamped to ±1 of full scale so the pointer stays on the strap when bank exceeds
        // ±90 degrees.
        int referenceX = centerX + Math.round(compassHalfWidth * Math.max(-1.0F, Math.min(1.0F, animatedFrame.bank() / 90.0F)));
        graphics.fill(referenceX - 1, y + 2, referenceX + 2, y + strapHeight - 2, applyPinnedHudOpacity(deckReadout.gimbal != null ? deckReadout.gimbal.state().color : theme.dim));

        graphics.fill(x + 2, horizonTop, x + width - 2, horizonTop + horizonHeight, applyPinnedHudOpacity(darken(theme.graphBg, 0.82f)));
        // Without a gimbal feed there is no attitude to draw, so the method shows a notice and
        // returns before the ladder, markers, range banner and footer.
        if (deckReadout.gimbal == null) {
            graphics.drawCenteredString(font, "Attitude offline", centerX, horizonTop + horizonHeight / 2 - font.lineHeight / 2,
                    applyPinnedHudOpacity(theme.text));
            graphics.drawCenteredString(font, "Bind a live gimbal feed", centerX,
                    horizonTop + horizonHeight / 2 + font.lineHeight + 2, applyPinnedHudOpacity(theme.dim));
            return;
        }

        int centerY = horizonTop + horizonHeight / 2;
        int gridColor = mixColor(theme.accent, theme.text, 0.35f);
        int planColor = mixColor(theme.accent, 0xFFFFAA33, 0.20f);
        // cosine and sine give the direction along each ladder line at the current bank; (normalX,
        // normalY) is perpendicular to it and carries the pitch offset.
        float bankRadians = (float) Math.toRadians(animatedFrame.bank());
        float cosine = (float) Math.cos(bankRadians);
        float sine = (float) Math.sin(bankRadians);
        float normalX = -sine;
        float normalY = cosine;
        // At least 0.9 px per degree; horizonHeight 56 gives about 1.33, so roughly ±21 degrees of
        // ladder fits in the band.
        float pixelsPerDegree = Math.max(0.9f, horizonHeight / 42.0f);
        for (int deg = -40; deg <= 40; deg += 5) {
            // The offset is (pitch - deg) scaled along the normal, so the rung equal to the
            // current pitch passes through the centre. With pitch 10 and no bank, the 0 degree
            // rung sits about 13 px below centre.
            float signedOffset = (animatedFrame.pitch() - deg) * pixelsPerDegree;
            float lineCenterX = centerX + normalX * signedOffset;
            float lineCenterY = centerY + normalY * signedOffset;
            boolean major = deg % 10 == 0;
            // The zero rung is longest, then the 10 degree rungs, then the 5 degree ones; the
            // value is halved when placing endpoints, so it is the full rung length.
            float halfWidth = deg == 0 ? width * 0.64f : major ? width * 0.40f : width * 0.22f;
            drawLineGui(graphics,
                    Math.round(lineCenterX - cosine * halfWidth * 0.5f), Math.round(lineCenterY - sine * halfWidth * 0.5f),
                    Math.round(lineCenterX + cosine * halfWidth * 0.5f), Math.round(lineCenterY + sine * halfWidth * 0.5f),
                    deg == 0 ? theme.accent : major ? gridColor : theme.dim);
        }

        // The plane marker moves right with planNorm and up with trimNorm (negated because screen
        // Y grows downward), within the band half-size minus margins, with floors of 8 and 6 px.
        int planeX = centerX + Math.round(animatedFrame.planNorm() * Math.max(8, width / 2 - 24));
        int planeY = centerY - Math.round(animatedFrame.trimNorm() * Math.max(6, horizonHeight / 2 - 18));
        drawLineGui(graphics, planeX - 12, planeY, planeX + 12, planeY, planColor);
        drawLineGui(graphics, planeX, planeY - 10, planeX, planeY + 10, planColor);
        // The fixed centre reticle is drawn after the plane marker so it stays on top, with a 4 px
        // gap each side of centre.
        drawLineGui(graphics, centerX - 16, centerY, centerX - 4, centerY, theme.text);
        drawLineGui(graphics, centerX + 4, centerY, centerX + 16, centerY, theme.text);
        drawLineGui(graphics, centerX, centerY - 5, centerX, centerY + 5, theme.text);
        graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, applyPinnedHudOpacity(theme.text));
        graphics.drawCenteredString(font, truncateGui(font, buildPinnedAerolineRangeBanner(readout), width - 12),
                centerX, horizonTop + 4, applyPinnedHudOpacity(aeroRangeColor(deckReadout, theme)));

        // Cue label on the left and value on the right share the bottom line, each truncated to
        // about half the width so they do not meet.
        int footerY = horizonTop + horizonHeight - font.lineHeight - 4;
        String cueLabel = truncateGui(font, buildPinnedAerolineCueLabel(deckReadout), Math.max(32, width / 2 - 12));
        graphics.drawString(font, cueLabel, x + 4, footerY, applyPinnedHudOpacity(theme.dim));
        String cueValue = truncateGui(font, buildPinnedAerolineCueValue(deckReadout), Math.max(28, width / 2 - 12));
        graphics.drawString(font, cueValue, x + width - 4 - font.width(cueValue), footerY,
                applyPinnedHudOpacity(aeroPlanColor(deckReadout, theme)));
    }

    /**
     * Texture status strip of six labelled slots; labels and the colours from aerolineStatusColors
     * are matched by index. Width 200 gives slots of (200-20)/6 = 30 px, never under 26.
     */
    private static void drawAerolineStatusStripTexture(NativeImage image, int x, int y, int width, DisplayTheme theme,
                                                       AeroFlightDeckReadout deckReadout) {
        String[] labels = {"ATT", "NAV", "DOCK", "HELM", "RNG", "LIFT"};
        int[] colors = aerolineStatusColors(deckReadout, theme);
        int gap = 4;
        int itemWidth = Math.max(26, (width - gap * (labels.length - 1)) / labels.length);
        int itemX = x;
        for (int i = 0; i < labels.length; i++) {
            TextureGraphRenderer.fillRect(image, itemX, y, itemWidth, 11, darken(theme.graphBg, 0.90f));
            TextureGraphRenderer.drawBorder(image, itemX, y, itemWidth, 11, 1, theme.border);
            TextureGraphRenderer.fillCircle(image, itemX + 5, y + 5, 2, colors[i]);
            BitmapFont.drawString(image, labels[i], itemX + 11, y + 2,
                    colors[i] == 0xFF555555 ? theme.dim : theme.text, 1);
            itemX += itemWidth + gap;
        }
    }

    /**
     * On-screen twin of the texture strip: slots are 12 px high and at least 28 wide, with a
     * square dot in place of the circle, and no pinned opacity is applied.
     */
    private static void drawAerolineStatusStripGui(GuiGraphics graphics, Font font, int x, int y, int width,
                                                   DisplayTheme theme, AeroFlightDeckReadout deckReadout) {
        String[] labels = {"ATT", "NAV", "DOCK", "HELM", "RNG", "LIFT"};
        int[] colors = aerolineStatusColors(deckReadout, theme);
        int gap = 4;
        int itemWidth = Math.max(28, (width - gap * (labels.length - 1)) / labels.length);
        int itemX = x;
        for (int i = 0; i < labels.length; i++) {
            graphics.fill(itemX, y, itemX + itemWidth, y + 12, darken(theme.graphBg, 0.90f));
            borderGui(graphics, itemX, y, itemWidth, 12, theme.border);
            graphics.fill(itemX + 4, y + 4, itemX + 9, y + 9, colors[i]);
            graphics.drawString(font, labels[i], itemX + 12, y + 2,
                    colors[i] == 0xFF555555 ? theme.dim : theme.text);
            itemX += itemWidth + gap;
        }
    }

    /**
     * Texture footer: order text in the state colour, footer text dimmed, then two legend columns.
     * Text is cut by character count, (width-10)/6 with a floor of 14; width 130 allows 20
     * characters.
     */
    private static void drawAerolineFooterTexture(NativeImage image, int x, int y, int width, int height,
                                                  AerolineDirectorReadout readout, AeroFlightDeckReadout deckReadout,
                                                  DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawCentered(image, truncate(readout.orderText(), Math.max(14, (width - 10) / 6)), x, y + 3, width,
                readout.state().color, 1);
        BitmapFont.drawCentered(image, truncate(readout.footerText(), Math.max(14, (width - 10) / 6)), x, y + 13, width,
                theme.dim, 1);

        int xLeft = x + 6;
        // Two columns with an 8 px gutter; width 130 gives columnWidth 55, so the right column
        // starts at x+69. Rows start at y+25 and step 10 px, and each row supplies its left and
        // right cell as row[0] and row[1].
        int columnWidth = Math.max(24, (width - 8 - 12) / 2);
        int xRight = x + 6 + columnWidth + 8;
        int lineY = y + 25;
        for (String[] row : buildAerolineLegendRows(deckReadout)) {
            BitmapFont.drawString(image, truncate(row[0], Math.max(8, columnWidth / 6)), xLeft, lineY, theme.text, 1);
            BitmapFont.drawString(image, truncate(row[1], Math.max(8, columnWidth / 6)), xRight, lineY, theme.text, 1);
            lineY += 10;
        }
    }

    /**
     * On-screen footer: text is truncated by measured font width, not character count, and lines
     * step by font.lineHeight+1.
     */
    private static void drawAerolineFooterGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                              AerolineDirectorReadout readout, AeroFlightDeckReadout deckReadout,
                                              DisplayTheme theme) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.90f));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawCenteredString(font, truncateGui(font, readout.orderText(), width - 10), x + width / 2, y + 4,
                readout.state().color);
        graphics.drawCenteredString(font, truncateGui(font, readout.footerText(), width - 10), x + width / 2,
                y + 4 + font.lineHeight + 1, theme.dim);

        int xLeft = x + 6;
        int columnWidth = Math.max(40, (width - 8 - 12) / 2);
        int xRight = x + 6 + columnWidth + 8;
        int lineY = y + 6 + (font.lineHeight + 1) * 2;
        for (String[] row : buildAerolineLegendRows(deckReadout)) {
            graphics.drawString(font, truncateGui(font, row[0], columnWidth), xLeft, lineY, theme.text);
            graphics.drawString(font, truncateGui(font, row[1], columnWidth), xRight, lineY, theme.text);
            lineY += font.lineHeight + 1;
        }
    }

    // Grey marks a status slot whose source is missing or has no live data.
    private static int[] aerolineStatusColors(AeroFlightDeckReadout deckReadout, DisplayTheme theme) {
        // Order must match the strip labels ATT, NAV, DOCK, HELM, RNG, LIFT. NAV counts only with
        // a target; RNG uses the range colour only under a target lock; LIFT prefers live
        // contraption force data, then the lift emitter.
        return new int[] {
                deckReadout.gimbal != null ? deckReadout.gimbal.state().color : 0xFF555555,
                deckReadout.navigation != null && deckReadout.navigation.hasTarget()
                        ? deckReadout.navigation.state().color : 0xFF555555,
                deckReadout.docking != null ? deckReadout.docking.state().color : 0xFF555555,
                deckReadout.steering != null ? deckReadout.steering.state().color : 0xFF555555,
                aeroHasTargetLock(deckReadout) ? aeroRangeColor(deckReadout, theme) : 0xFF555555,
                deckReadout.contraption != null && deckReadout.contraption.hasLiveForceData()
                        ? deckReadout.contraption.state().color
                        : (deckReadout.liftEmitter != null ? deckReadout.liftEmitter.state().color : 0xFF555555)
        };
    }

    /**
     * Full director window on a texture: corner brackets, pitch/mode/bank strap, horizon band, and
     * target, velocity and altitude scopes along the bottom.
     */
    private static void drawAerolineDirectorWindowTexture(NativeImage image, int x, int y, int width, int height,
                                                          AerolineDirectorReadout readout,
                                                          AerolineAnimatedFrame animatedFrame, DisplayTheme theme,
                                                          long timeMs) {
        AeroFlightDeckReadout deckReadout = readout.deck();
        // For width 200 and height 160: cut = 18 (width/10 capped), strapHeight 20, bottomHeight
        // 40, horizonHeight 160-20-40-10 = 90.
        int cut = Math.max(10, Math.min(18, width / 10));
        int strapHeight = Math.max(14, height / 8);
        int bottomHeight = Math.max(22, height / 4);
        int horizonHeight = Math.max(26, height - strapHeight - bottomHeight - 10);
        int centerBottomX = x + width / 2;

        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.84f));
        // These eight segments draw only the four corner brackets, each cut px long, leaving the
        // frame edges open between them.
        TextureGraphRenderer.drawLine(image, x, y + cut, x, y, theme.border);
        TextureGraphRenderer.drawLine(image, x, y, x + cut, y, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - cut, y, x + width - 1, y, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - 1, y, x + width - 1, y + cut, theme.border);
        TextureGraphRenderer.drawLine(image, x, y + height - cut, x, y + height - 1, theme.border);
        TextureGraphRenderer.drawLine(image, x, y + height - 1, x + cut, y + height - 1, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - cut, y + height - 1, x + width - 1, y + height - 1, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - 1, y + height - cut, x + width - 1, y + height - 1, theme.border);

        int strapY = y + strapHeight;
        int horizonY = strapY + 4;
        int bottomY = y + height - bottomHeight - 4;
        BitmapFont.drawString(image, "P " + aeroPitchValue(deckReadout), x + 4, y + 3, theme.text, 1);
        // The mode label is cut to width/6 characters with a floor of 10, so it fits between the
        // pitch and bank readings.
        BitmapFont.drawCentered(image, truncate(readout.modeLabel(), Math.max(10, width / 6)), x, y + 3, width,
                readout.state().color, 1);
        BitmapFont.drawRight(image, "B " + aeroBankValue(deckReadout), x + width - 4, y + 3, theme.text, 1);
        int tickY = strapY - 2;
        int tickHalfWidth = Math.max(14, width / 2 - 18);
        for (int angle = -90; angle <= 90; angle += 10) {
            int tickX = centerBottomX + Math.round(tickHalfWidth * angle / 90.0F);
            int tickHeight = angle % 30 == 0 ? 4 : 2;
            TextureGraphRenderer.fillRect(image, tickX, tickY - tickHeight, 1, tickHeight + 1, theme.border);
        }
        int referenceX = centerBottomX + Math.round(tickHalfWidth * Math.max(-1.0F, Math.min(1.0F, animatedFrame.bank() / 90.0F)));
        TextureGraphRenderer.fillRect(image, referenceX - 1, y + 2, 3, Math.max(4, strapHeight - 3),
                deckReadout.gimbal != null ? deckReadout.gimbal.state().color : theme.dim);

        // The band is cleared before drawAerolineHorizonTexture draws into it, so the previous
        // frame's horizon does not show through.
        TextureGraphRenderer.fillRect(image, x + 2, horizonY, width - 4, horizonHeight, darken(theme.graphBg, 0.80f));
        drawAerolineHorizonTexture(image, x + 2, horizonY, width - 4, horizonHeight, animatedFrame, deckReadout, readout, theme);

        // For width 200: compactWidth 48, centerWidth 200-96-8 = 96; the target scope sits at x+2,
        // velocity at x+54 to x+150, and altitude at x+150.
        int compactWidth = Math.max(38, (width - 8) / 4);
        int centerWidth = Math.max(42, width - compactWidth * 2 - 8);
        drawAerolineTargetScopeTexture(image, x + 2, bottomY, compactWidth, bottomHeight, deckReadout, theme, timeMs);
        drawAerolineVelocityScopeTexture(image, x + 2 + compactWidth + 4, bottomY, centerWidth, bottomHeight, deckReadout, theme);
        drawAerolineAltitudeScopeTexture(image, x + width - compactWidth - 2, bottomY, compactWidth, bottomHeight, deckReadout, theme);
    }

    /**
     * On-screen director window with the same layout but larger minimums (strap 16, bottom 44,
     * scopes 66 and 88) and a 6 px scope gap; the mode label is drawn untruncated.
     */
    private static void drawAerolineDirectorWindowGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                                      AerolineDirectorReadout readout,
                                                      AerolineAnimatedFrame animatedFrame, DisplayTheme theme,
                                                      long timeMs) {
        AeroFlightDeckReadout deckReadout = readout.deck();
        int cut = Math.max(10, Math.min(18, width / 10));
        int strapHeight = Math.max(16, height / 8);
        // The bottom row is at least 44 px so the on-screen scopes have room for several font
        // lines.
        int bottomHeight = Math.max(44, height / 4);
        int horizonHeight = Math.max(30, height - strapHeight - bottomHeight - 10);
        int centerBottomX = x + width / 2;

        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.84f));
        drawLineGui(graphics, x, y + cut, x, y, theme.border);
        drawLineGui(graphics, x, y, x + cut, y, theme.border);
        drawLineGui(graphics, x + width - cut, y, x + width - 1, y, theme.border);
        drawLineGui(graphics, x + width - 1, y, x + width - 1, y + cut, theme.border);
        drawLineGui(graphics, x, y + height - cut, x, y + height - 1, theme.border);
        drawLineGui(graphics, x, y + height - 1, x + cut, y + height - 1, theme.border);
        drawLineGui(graphics, x + width - cut, y + height - 1, x + width - 1, y + height - 1, theme.border);
        drawLineGui(graphics, x + width - 1, y + height - cut, x + width - 1, y + height - 1, theme.border);

        int strapY = y + strapHeight;
        int horizonY = strapY + 4;
        int bottomY = y + height - bottomHeight - 4;
        graphics.drawString(font, "P " + aeroPitchValue(deckReadout), x + 4, y + 3, theme.text);
        graphics.drawCenteredString(font, readout.modeLabel(), x + width / 2, y + 3, readout.state().color);
        String bankValue = "B " + aeroBankValue(deckReadout);
        graphics.drawString(font, bankValue, x + width - 4 - font.width(bankValue), y + 3, theme.text);
        int tickY = strapY - 2;
        int tickHalfWidth = Math.max(14, width / 2 - 18);
        for (int angle = -90; angle <= 90; angle += 10) {
            int tickX = centerBottomX + Math.round(tickHalfWidth * angle / 90.0F);
            int tickHeight = angle % 30 == 0 ? 5 : 3;
            graphics.fill(tickX, tickY - tickHeight, tickX + 1, tickY + 1, theme.border);
        }
        int referenceX = centerBottomX + Math.round(tickHalfWidth * Math.max(-1.0F, Math.min(1.0F, animatedFrame.bank() / 90.0F)));
        graphics.fill(referenceX - 1, y + 2, referenceX + 2, y + strapHeight - 2,
                deckReadout.gimbal != null ? deckReadout.gimbal.state().color : theme.dim);

        graphics.fill(x + 2, horizonY, x + width - 2, horizonY + horizonHeight, darken(theme.graphBg, 0.80f));
        drawAerolineHorizonGui(graphics, font, x + 2, horizonY, width - 4, horizonHeight, animatedFrame, deckReadout,
                readout, theme);

        // For width 300: compactWidth 72, centerWidth 300-144-12 = 144; velocity spans x+80 to
        // x+224 and altitude starts at x+226.
        int compactWidth = Math.max(66, (width - 12) / 4);
        int centerWidth = Math.max(88, width - compactWidth * 2 - 12);
        drawAerolineTargetScopeGui(graphics, font, x + 2, bottomY, compactWidth, bottomHeight, deckReadout, theme,
                timeMs);
        drawAerolineVelocityScopeGui(graphics, font, x + 2 + compactWidth + 6, bottomY, centerWidth, bottomHeight,
                deckReadout, theme);
        drawAerolineAltitudeScopeGui(graphics, font, x + width - compactWidth - 2, bottomY, compactWidth, bottomHeight,
                deckReadout, theme);
    }
}
