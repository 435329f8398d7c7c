/*
 * Draws the specialized panel sections for contraption forces and flight attitude, each in two
 * parallel forms: one rasterizes into a NativeImage through TextureGraphRenderer and BitmapFont,
 * the other draws through GuiGraphics with a Font. Readouts arrive as records whose components the
 * draw methods read directly, and a null gimbal readout switches the attitude ladder to a
 * placeholder. Each section method first draws its frame and title through the section helper,
 * then lays out content from the y it returns. Shared formatters and color pickers turn floats
 * into compact strings and packed colors.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only holder of static members with no instance state, so every draw call gets all of its
 * inputs through parameters.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /**
     * Bundles every per-source readout for the flight deck with source counts and text lines; the
     * orientation drawers test gimbal for null and fall back to zero pitch and bank.
     */
    private record AeroFlightDeckReadout(PortableEngineReadout engine,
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
     * Stress history window: raw samples with peak, average, range and delta carried alongside,
     * plus the window length and sample count.
     */
    private record StressHistorySnapshot(float[] data,
                                         float peak,
                                         float average,
                                         float range,
                                         float delta,
                                         int windowSeconds,
                                         int sampleCount) {
    }

    private record PortableEngineReadout(StatsDisplayPanelBE.DataChannel trendChannel,
                                         float currentBurn,
                                         float totalBurn,
                                         float burnPercent,
                                         float generatedSpeed,
                                         boolean infiniteFuel,
                                         boolean superheated,
                                         StateInfo state) {
        /**
         * With infinite fuel the label is fixed; otherwise the total shown is never below the
         * current value, so current 120 with total 80 prints 120 over 120.
         */
        private String burnLabel() {
            return infiniteFuel ? "∞ / ∞ t"
                    : MetricType.BURN_TIME.formatValue(currentBurn) + " / " + MetricType.BURN_TIME.formatValue(Math.max(totalBurn, currentBurn));
        }
    }

    /**
     * Full label, short label for narrow cards, and packed color; the STATE metric card reads
     * shortLabel and color.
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
     * Texture form of the force solver: two stacked centered bars on the left and three metric
     * cards on the right.
     */
    private static void drawContraptionSolverTexture(NativeImage image, int x, int y, int w, int h,
                                                     ContraptionInfoReadout readout, DisplayTheme theme) {
        // The section helper returns the y below the title; the extra 1 leaves a spacer row.
        int contentY = drawSectionTexture(image, x, y, w, h, theme, "FORCE SOLVER") + 1;
        int contentX = x + 4;
        // Content height is what remains under the title minus 4 px bottom padding; the floor of
        // 24 takes priority over the panel's actual height.
        int contentH = h - (contentY - y) - 4;
        int contentW = w - 8;
        contentH = Math.max(24, contentH);
        // Bars take 58% of the width, at least 58 px; with w 200, contentW is 192, barsW is 111
        // and cardsW is 192 - 111 - 6 = 75.
        int barsW = Math.max(58, (int) (contentW * 0.58F));
        int cardsW = contentW - barsW - 6;
        // The two bars split the height after one 6 px gap, so contentH 60 gives bars 27 px tall.
        int barHeight = Math.max(9, (contentH - 6) / 2);

        // The signed margin is drawn against verticalScale, and its sign picks one of two colors,
        // used again for the value text.
        drawCenteredBarTexture(image, contentX, contentY, barsW, barHeight, readout.verticalMargin(),
                readout.verticalScale(), theme, readout.verticalMargin() >= 0.0F ? -21965 : -48060);
        // Labels are drawn after the bar so their pixels land on top of it in the image.
        BitmapFont.drawString(image, "VERT MARGIN", contentX + 4, contentY + 2, theme.dim, 1);
        BitmapFont.drawRight(image, formatSignedForce(readout.verticalMargin()),
                contentX + barsW - 4, contentY + 2,
                readout.verticalMargin() >= 0.0F ? -21965 : -48060, 1);
        // This line sits 9 px above the bar's bottom edge, inside the bar under the label row.
        BitmapFont.drawCentered(image, "SUPPORT " + formatForce(readout.upwardForce()) + " / WEIGHT "
                        + formatForce(readout.gravity()),
                contentX, contentY + barHeight - 9, barsW, theme.text, 1);

        // The second bar starts below the first after the same 6 px gap that barHeight reserved.
        int forceY = contentY + barHeight + 6;
        drawCenteredBarTexture(image, contentX, forceY, barsW, barHeight, readout.thrustMargin(),
                readout.forwardScale(), theme, readout.thrustMargin() >= 0.0F ? -21965 : -30652);
        BitmapFont.drawString(image, "FWD MARGIN", contentX + 4, forceY + 2, theme.dim, 1);
        BitmapFont.drawRight(image, formatSignedForce(readout.thrustMargin()),
                contentX + barsW - 4, forceY + 2,
                readout.thrustMargin() >= 0.0F ? -21965 : -30652, 1);
        BitmapFont.drawCentered(image, "THRUST " + formatForce(readout.thrust()) + " / BRAKE "
                        + formatForce(readout.reverseForce()),
                contentX, forceY + barHeight - 9, barsW, theme.text, 1);

        int cardX = contentX + barsW + 6;
        // Three cards share the height after two 6 px gaps; contentH 60 gives cards (60 - 12) / 3
        // = 16 px tall.
        int cardH = Math.max(12, (contentH - 12) / 3);
        drawMetricCardTexture(image, cardX, contentY, cardsW, cardH, "MASS", formatMass(readout.totalMass()), theme, theme.text);
        // The axis card's color comes from the readout itself rather than from a fixed theme slot.
        drawMetricCardTexture(image, cardX, contentY + cardH + 6, cardsW, cardH, "AXIS", readout.forwardAxisTag(),
                theme, readout.forwardAxisColor(theme));
        drawMetricCardTexture(image, cardX, contentY + (cardH + 6) * 2, cardsW, cardH, "STATE", readout.state().shortLabel,
                theme, readout.state().color);
    }

    /**
     * GUI form of the force solver with the same layout but larger floors (34, 88, 16) and 8 px
     * gaps; right-aligned values are placed using the font's measured width.
     */
    private static void drawContraptionSolverGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                 ContraptionInfoReadout readout, DisplayTheme theme) {
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, "FORCE SOLVER") + 1;
        int contentX = x + 4;
        int contentH = h - (contentY - y) - 4;
        int contentW = w - 8;
        contentH = Math.max(34, contentH);
        int barsW = Math.max(88, (int) (contentW * 0.58F));
        int cardsW = contentW - barsW - 8;
        int barHeight = Math.max(16, (contentH - 8) / 2);

        drawCenteredBarGui(graphics, contentX, contentY, barsW, barHeight, readout.verticalMargin(),
                readout.verticalScale(), theme, readout.verticalMargin() >= 0.0F ? -21965 : -48060);
        graphics.drawString(font, "VERT MARGIN", contentX + 4, contentY + 3, theme.dim);
        String verticalMargin = formatSignedForce(readout.verticalMargin());
        // Right alignment: x is the bar's right edge minus 4 px padding minus the text width.
        graphics.drawString(font, verticalMargin, contentX + barsW - 4 - font.width(verticalMargin), contentY + 3,
                readout.verticalMargin() >= 0.0F ? -21965 : -48060);
        // The summary is truncated to the bar width minus 8 px and centered on the bar's midpoint,
        // 10 px above its bottom.
        graphics.drawCenteredString(font, truncateGui(font, "SUPPORT " + formatForce(readout.upwardForce()) + " / WEIGHT "
                        + formatForce(readout.gravity()), barsW - 8),
                contentX + barsW / 2, contentY + barHeight - 9 - 1, theme.text);

        int forceY = contentY + barHeight + 8;
        drawCenteredBarGui(graphics, contentX, forceY, barsW, barHeight, readout.thrustMargin(),
                readout.forwardScale(), theme, readout.thrustMargin() >= 0.0F ? -21965 : -30652);
        graphics.drawString(font, "FWD MARGIN", contentX + 4, forceY + 3, theme.dim);
        String forwardMargin = formatSignedForce(readout.thrustMargin());
        graphics.drawString(font, forwardMargin, contentX + barsW - 4 - font.width(forwardMargin), forceY + 3,
                readout.thrustMargin() >= 0.0F ? -21965 : -30652);
        graphics.drawCenteredString(font, truncateGui(font, "THRUST " + formatForce(readout.thrust()) + " / BRAKE "
                        + formatForce(readout.reverseForce()), barsW - 8),
                contentX + barsW / 2, forceY + barHeight - 9 - 1, theme.text);

        int cardX = contentX + barsW + 8;
        // Card height subtracts the two 8 px gaps before splitting three ways.
        int cardH = Math.max(18, (contentH - 16) / 3);
        drawMetricCardGui(graphics, font, cardX, contentY, cardsW, cardH, "MASS", formatMass(readout.totalMass()), theme, theme.text);
        drawMetricCardGui(graphics, font, cardX, contentY + cardH + 8, cardsW, cardH, "AXIS", readout.forwardAxisTag(),
                theme, readout.forwardAxisColor(theme));
        drawMetricCardGui(graphics, font, cardX, contentY + (cardH + 8) * 2, cardsW, cardH, "STATE", readout.state().shortLabel,
                theme, readout.state().color);
    }

    /**
     * Texture form of the trim station: a strip with pitch and bank text over a bank scale, an
     * attitude ladder, and a plan-angle strip with a centered bar, stacked top to bottom.
     */
    private static void drawAeroOrientationTexture(NativeImage image, int x, int y, int w, int h,
                                                   AeroFlightDeckReadout r, DisplayTheme theme) {
        int contentY = drawSectionTexture(image, x, y, w, h, theme, "TRIM STATION") + 1;
        int contentX = x + 4;
        int contentW = w - 8;
        int contentH = y + h - contentY - 4;
        contentH = Math.max(22, contentH);
        // The top strip takes a fifth and the plan strip a quarter; the ladder gets the rest less
        // two 4 px gaps, so contentH 100 gives 20, 25 and 47.
        int readoutH = Math.max(9, contentH / 5);
        int planH = Math.max(10, contentH / 4);
        int ladderY = contentY + readoutH + 4;
        int ladderH = Math.max(10, contentH - readoutH - planH - 8);
        int planY = ladderY + ladderH + 4;

        // Without a gimbal, pitch and bank default to zero so the shared geometry still computes,
        // though no rungs are drawn.
        float pitch = r.gimbal != null ? r.gimbal.flightDeckPitch() : 0.0F;
        float bank = r.gimbal != null ? r.gimbal.flightDeckBank() : 0.0F;
        float bankRad = (float) Math.toRadians(bank);
        float cos = (float) Math.cos(bankRad);
        float sin = (float) Math.sin(bankRad);
        // (perpX, perpY) is the bank direction (cos, sin) turned 90 degrees; pitch offsets move
        // rungs along it, keeping each rung parallel to the banked horizon.
        float perpX = -sin;
        float perpY = cos;
        // The ladder spans about 42 degrees of pitch, with a floor of 0.65 px per degree; ladderH
        // 47 gives about 1.12.
        float pxPerDegreeRaw = Math.max(0.65F, ladderH / 42.0F);
        int bankColor = r.gimbal != null ? r.gimbal.state().color : theme.dim;
        int planColor = aeroPlanColor(r, theme);
        int centerX = contentX + contentW / 2;
        int centerY = ladderY + ladderH / 2;

        TextureGraphRenderer.fillRect(image, contentX, contentY, contentW, readoutH, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(image, contentX, contentY, contentW, readoutH, 1, theme.border);
        BitmapFont.drawString(image, "P " + aeroPitchValue(r), contentX + 3, contentY + 2, theme.text, 1);
        BitmapFont.drawRight(image, "B " + aeroBankValue(r), contentX + contentW - 3, contentY + 2, theme.text, 1);
        int bankTrackY = contentY + readoutH - 3;
        int bankTrackHalf = Math.max(8, contentW / 2 - 12);
        // Ticks every 5 degrees from -90 to 90 map linearly onto plus or minus bankTrackHalf;
        // Java's remainder keeps negatives on the same pattern, so -30 also gets the tallest tick.
        for (int tick = -90; tick <= 90; tick += 5) {
            int tickX = centerX + Math.round(bankTrackHalf * tick / 90.0F);
            int height = tick % 30 == 0 ? 4 : (tick % 10 == 0 ? 3 : 2);
            TextureGraphRenderer.drawLine(image, tickX, bankTrackY - height, tickX, bankTrackY, theme.border);
        }
        // Bank is clamped to plus or minus 90 before mapping, so bank 135 pins the marker at the
        // right end of the scale.
        int bankMarkerX = centerX + Math.round(bankTrackHalf * Math.max(-1.0F, Math.min(1.0F, bank / 90.0F)));
        TextureGraphRenderer.fillRect(image, bankMarkerX - 1, contentY + 2, 3, Math.max(3, readoutH - 5), bankColor);

        TextureGraphRenderer.fillRect(image, contentX, ladderY, contentW, ladderH, darken(theme.graphBg, 0.86F));
        TextureGraphRenderer.drawBorder(image, contentX, ladderY, contentW, ladderH, 1, theme.border);
        if (r.gimbal == null) {
            BitmapFont.drawCentered(image, "NO GIMBAL", contentX, centerY - 8, contentW, theme.text, 1);
            BitmapFont.drawCentered(image, "Attitude offline", contentX, centerY + 4, contentW, theme.dim, 1);
        } else {
            int step = 5;
            int minPitch = -40;
            int maxPitch = 40;
            // A rung at deg sits (pitch - deg) degrees from center; with pitch 10, bank 0 and 1 px
            // per degree, the zero rung lands 10 px below center because screen y grows downward.
            for (int deg = minPitch; deg <= maxPitch; deg += step) {
                float offset = (pitch - deg) * pxPerDegreeRaw;
                float px = centerX + perpX * offset;
                float py = centerY + perpY * offset;
                int length = deg % 10 == 0 ? 1 : 0;
                // The zero rung is longest at 72% of the width, multiples of ten 44%, the rest
                // 26%, each with its own color.
                float majorLen = deg == 0 ? contentW * 0.72F : (length != 0 ? contentW * 0.44F : contentW * 0.26F);
                // Endpoints lie half the rung length either side of the rung's center along the
                // bank direction.
                int start0x = Math.round(px - cos * majorLen * 0.5F);
                int start0y = Math.round(py - sin * majorLen * 0.5F);
                int end0x = Math.round(px + cos * majorLen * 0.5F);
                int end0y = Math.round(py + sin * majorLen * 0.5F);
                TextureGraphRenderer.drawLine(image, start0x, start0y, end0x, end0y,
                        deg == 0 ? theme.accent : (length != 0 ? theme.text : theme.dim));
            }
            // The trim cue is scaled by half the ladder less 4 px and subtracted from y, so a
            // positive cue of 1 moves the marker up by that amount.
            int trimOffset = Math.round(aeroTrimCue(r) * Math.max(2, ladderH / 2 - 4));
            int cueY = centerY - trimOffset;
            int verticalMarkerColor = aeroVerticalColor(r, theme);
            TextureGraphRenderer.drawLine(image, centerX - 8, cueY, centerX + 8, cueY, verticalMarkerColor);
            // Plan angle is clamped to plus or minus 90 and scaled to half the width less 8 px; 45
            // degrees with contentW 100 gives 0.5 * 42 = 21 px right.
            int planOffsetX = Math.round(Math.max(-1.0F, Math.min(1.0F, aeroPlanAngle(r) / 90.0F)) * Math.max(4, contentW / 2 - 8));
            int cueX = centerX + planOffsetX;
            TextureGraphRenderer.drawLine(image, cueX, centerY + 2, cueX, ladderY + ladderH - 3, planColor);
            // The fixed center symbol is drawn after the rungs and cues so it stays on top.
            TextureGraphRenderer.drawLine(image, centerX - 8, centerY, centerX - 2, centerY, theme.text);
            TextureGraphRenderer.drawLine(image, centerX + 2, centerY, centerX + 8, centerY, theme.text);
            TextureGraphRenderer.drawLine(image, centerX, centerY - 1, centerX, centerY + 2, theme.text);
            TextureGraphRenderer.fillRect(image, centerX - 1, centerY - 1, 3, 3, theme.text);
        }

        TextureGraphRenderer.fillRect(image, contentX, planY, contentW, planH, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(image, contentX, planY, contentW, planH, 1, theme.border);
        BitmapFont.drawString(image, aeroPlanSource(r), contentX + 3, planY + 2, theme.dim, 1);
        BitmapFont.drawRight(image, aeroPlanAngleValue(r), contentX + contentW - 3, planY + 2, planColor, 1);
        // The bar starts 9 px below the strip top, under its text row, fills the rest with a floor
        // of 2 px, and spans 180 degrees at full scale.
        int trimBarY = planY + 9;
        drawCenteredBarTexture(image, contentX + 3, trimBarY, contentW - 6,
                Math.max(2, planY + planH - trimBarY - 2), aeroPlanAngle(r), 180.0F, theme, planColor);
    }

    /**
     * GUI form of the trim station with larger floors and 6 px gaps; rungs are tilted, so they go
     * through drawLineGui rather than the axis-aligned fill.
     */
    private static void drawAeroOrientationGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                               AeroFlightDeckReadout r, DisplayTheme theme) {
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, "TRIM STATION") + 1;
        int contentX = x + 4;
        int contentW = w - 8;
        int contentH = y + h - contentY - 4;
        contentH = Math.max(28, contentH);
        int readoutH = Math.max(14, contentH / 5);
        int planH = Math.max(14, contentH / 4);
        int ladderY = contentY + readoutH + 6;
        // Ladder height is taken from the panel bottom minus the plan strip, a 6 px gap and 4 px
        // padding, so the contentH floor does not feed into it.
        int ladderH = Math.max(14, y + h - ladderY - planH - 6 - 4);
        int planY = ladderY + ladderH + 6;

        float pitch = r.gimbal != null ? r.gimbal.flightDeckPitch() : 0.0F;
        float bank = r.gimbal != null ? r.gimbal.flightDeckBank() : 0.0F;
        float bankRad = (float) Math.toRadians(bank);
        float cos = (float) Math.cos(bankRad);
        float sin = (float) Math.sin(bankRad);
        float perpX = -sin;
        float perpY = cos;
        float pxPerDegreeRaw = Math.max(0.85F, ladderH / 42.0F);
        int bankColor = r.gimbal != null ? r.gimbal.state().color : theme.dim;
        int planColor = aeroPlanColor(r, theme);
        int centerX = contentX + contentW / 2;
        int centerY = ladderY + ladderH / 2;

        graphics.fill(contentX, contentY, contentX + contentW, contentY + readoutH, darken(theme.graphBg, 0.88F));
        borderGui(graphics, contentX, contentY, contentW, readoutH, theme.border);
        graphics.drawString(font, "P " + aeroPitchValue(r), contentX + 3, contentY + 2, theme.text);
        String bankText = "B " + aeroBankValue(r);
        graphics.drawString(font, bankText, contentX + contentW - 3 - font.width(bankText), contentY + 2,
                theme.text);
        int bankTrackY = contentY + readoutH - 3;
        int bankTrackHalf = Math.max(10, contentW / 2 - 14);
        for (int tick = -90; tick <= 90; tick += 5) {
            int tickX = centerX + Math.round(bankTrackHalf * tick / 90.0F);
            int height = tick % 30 == 0 ? 5 : (tick % 10 == 0 ? 4 : 2);
            // fill excludes its right and bottom edges, so each tick is 1 px wide and the +1
            // includes the track row itself.
            graphics.fill(tickX, bankTrackY - height, tickX + 1, bankTrackY + 1, theme.border);
        }
        int bankMarkerX = centerX + Math.round(bankTrackHalf * Math.max(-1.0F, Math.min(1.0F, bank / 90.0F)));
        graphics.fill(bankMarkerX - 1, contentY + 2, bankMarkerX + 2, contentY + readoutH - 2, bankColor);

        graphics.fill(contentX, ladderY, contentX + contentW, ladderY + ladderH, darken(theme.graphBg, 0.86F));
        borderGui(graphics, contentX, ladderY, contentW, ladderH, theme.border);
        if (r.gimbal == null) {
            graphics.drawCenteredString(font, "NO GIMBAL", contentX + contentW / 2, centerY - 9, theme.text);
            graphics.drawCenteredString(font, "Attitude offline", contentX + contentW / 2, centerY + 4, theme.dim);
        } else {
            int step = 5;
            int minPitch = -40;
            int maxPitch = 40;
            for (int deg = minPitch; deg <= maxPitch; deg += step) {
                float offset = (pitch - deg) * pxPerDegreeRaw;
                float px = centerX + perpX * offset;
                float py = centerY + perpY * offset;
                int length = deg % 10 == 0 ? 1 : 0;
                float majorLen = deg == 0 ? contentW * 0.72F : (length != 0 ? contentW * 0.44F : contentW * 0.26F);
                int start0x = Math.round(px - cos * majorLen * 0.5F);
                int start0y = Math.round(py - sin * majorLen * 0.5F);
                int end0x = Math.round(px + cos * majorLen * 0.5F);
                int end0y = Math.round(py + sin * majorLen * 0.5F);
                drawLineGui(graphics, start0x, start0y, end0x, end0y,
                        deg == 0 ? theme.accent : (length != 0 ? theme.text : theme.dim));
            }
            // Same cue mapping as the texture form, with a 6 px margin and a floor of 3.
            int trimOffset = Math.round(aeroTrimCue(r) * Math.max(3, ladderH / 2 - 6));
            int cueY = centerY - trimOffset;
            int verticalMarkerColor = aeroVerticalColor(r, theme);
            drawLineGui(graphics, centerX - 10, cueY, centerX + 10, cueY, verticalMarkerColor);
            int planOffsetX = Math.round(Math.max(-1.0F, Math.min(1.0F, aeroPlanAngle(r) / 90.0F)) * Math.max(5, contentW / 2 - 10));
            int cueX = centerX + planOffsetX;
            drawLineGui(graphics, cueX, centerY + 2, cueX, ladderY + ladderH - 4, planColor);
            drawLineGui(graphics, centerX - 10, centerY, centerX - 3, centerY, theme.text);
            drawLineGui(graphics, centerX + 3, centerY, centerX + 10, centerY, theme.text);
            drawLineGui(graphics, centerX, centerY - 2, centerX, centerY + 2, theme.text);
            graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, theme.text);
        }

        graphics.fill(contentX, planY, contentX + contentW, planY + planH, darken(theme.graphBg, 0.88F));
        borderGui(graphics, contentX, planY, contentW, planH, theme.border);
        graphics.drawString(font, aeroPlanSource(r), contentX + 3, planY + 2, theme.dim);
        String planValue = aeroPlanAngleValue(r);
        graphics.drawString(font, planValue, contentX + contentW - 3 - font.width(planValue), planY + 2, planColor);
        // One extra pixel below the texture offset clears the taller font row.
        int trimBarY = planY + 9 + 1;
        drawCenteredBarGui(graphics, contentX + 3, trimBarY, contentW - 6,
                Math.max(4, planY + planH - trimBarY - 2), aeroPlanAngle(r), 180.0F, theme, planColor);
    }

    /**
     * One decimal with a degree sign; String.format follows the default locale, so the decimal
     * separator can be a comma.
     */
    private static String formatAngle(float value) {
        return String.format("%.1f°", value);
    }

    private static String formatForce(float value) {
        return formatCompact(value);
    }

    /**
     * Zero gets no sign, and so does -0.0F, since it does not compare below zero; the magnitude
     * goes through the same compact formatter.
     */
    private static String formatSignedForce(float value) {
        String prefix = value > 0.0F ? "+" : (value < 0.0F ? "-" : "");
        return prefix + formatCompact(Math.abs(value));
    }

    private static String formatMass(float value) {
        return formatCompact(value);
    }

    /**
     * Math.round rounds half up, so 12.5 prints 13 and -12.5 prints -12.
     */
    private static String formatPower(float value) {
        return Integer.toString(Math.round(value));
    }

    private static String formatPercent(float value) {
        return String.format("%.1f%%", value);
    }

    private static String formatCoordinate(float value) {
        return Integer.toString(Math.round(value));
    }

    private static String boolText(boolean value, String yes, String no) {
        return value ? yes : no;
    }

    /**
     * Bounds are inclusive: 5.0 takes the first color, 5.01 the second, above 35 the third; NaN
     * fails both tests and takes the third.
     */
    private static int pressureColor(float pressure) {
        if (pressure <= 5.0F) {
            return -48060;
        }
        if (pressure <= 35.0F) {
            return -30652;
        }
        return -21965;
    }

    /**
     * At least 12 takes the first color, any positive value the second; zero, negatives and NaN
     * fall to the neutral constant that themeNeutral also returns.
     */
    private static int powerColor(float power) {
        if (power >= 12.0F) {
            return -16724890;
        }
        if (power > 0.0F) {
            return -30652;
        }
        return -11184811;
    }

    private static int themeNeutral() {
        return -11184811;
    }

    // Linear blend of two packed colors, channel by channel, with t clamped to [0, 1].
    private static int mixColor(int a, int b, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        // The top byte uses an unsigned shift; the others are masked, so sign extension cannot
        // leak into any channel.
        int ar = (a >>> 24) & 0xFF;
        int ag = (a >> 16) & 0xFF;
        int ab = (a >> 8) & 0xFF;
        int aa = a & 0xFF;
        int br = (b >>> 24) & 0xFF;
        int bg = (b >> 16) & 0xFF;
        int bb = (b >> 8) & 0xFF;
        int ba = b & 0xFF;
        // Each byte is interpolated on its own and truncated; at t 0.25, bytes 200 and 100 give
        // 150 + 25 = 175.
        int or = (int) (ar * (1.0F - clamped) + br * clamped);
        int og = (int) (ag * (1.0F - clamped) + bg * clamped);
        int ob = (int) (ab * (1.0F - clamped) + bb * clamped);
        int oa = (int) (aa * (1.0F - clamped) + ba * clamped);
        // Channels are repacked into the same byte positions they were read from.
        return (or << 24) | (og << 16) | (ob << 8) | oa;
    }

}
