/*
 * Renders the aeroline flight-deck instruments in two matching forms: an attitude horizon with a
 * guide cross, a rotating target scope, paired motion bars and an altitude arc. The Texture
 * variants paint pixels into a NativeImage through TextureGraphRenderer and BitmapFont. The Gui
 * variants draw the same geometry with GuiGraphics, drawLineGui and a Font, so any layout change
 * must be made in both to keep them alike. Every instrument reads an AeroFlightDeckReadout and a
 * DisplayTheme. The horizon also takes an AerolineAnimatedFrame for pitch, bank and guide offsets,
 * and the target scope takes a tick count for its sweep. All round shapes go through the shared
 * arc helpers at the end, which build circles from 6-degree chords.
 */
package com.alsator.renderer;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only renderer (NeoForge OnlyIn marker); every member is static and the class is final, so
 * it keeps no state between draws.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Snapshot of every readout the flight deck can show, plus the chosen vehicle preset, the
     * counts boundSources and liveSources, a StateInfo and three prepared text lines. The horizon
     * treats a null gimbal as having no attitude feed and draws a notice instead of the ladder.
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
     * Director view built on a deck snapshot, adding mode, subtitle, order, footer and range texts
     * with its own StateInfo; the horizon methods read only rangeText from it.
     */
    private record AerolineDirectorReadout(AeroFlightDeckReadout deck,
                                           String modeLabel,
                                           String subtitle,
                                           String orderText,
                                           String footerText,
                                           String rangeText,
                                           StateInfo state) {
    }

    /**
     * Per-frame animated horizon values: pitch and bank in degrees (bank goes through
     * Math.toRadians), and trimNorm and planNorm as normalised offsets that are multiplied by
     * roughly half the panel size to place the guide cross; nothing here clamps them, so values
     * beyond ±1 push the cross toward or past the edge.
     */
    private record AerolineAnimatedFrame(float pitch, float bank, float trimNorm, float planNorm) {
    }

    /**
     * Paints the horizon into the region x,y,w,h: a pitch ladder rotated by bank, the guide cross,
     * a fixed aircraft symbol and the range, plan-source and plan-angle texts. Drawing order sets
     * the layering, so the symbol and texts sit over the ladder. Nothing here fills the region
     * first, so earlier pixels stay where no line is drawn.
     */
    private static void drawAerolineHorizonTexture(NativeImage image,
                                                   int x,
                                                   int y,
                                                   int w,
                                                   int h,
                                                   AerolineAnimatedFrame frame,
                                                   AeroFlightDeckReadout readout,
                                                   AerolineDirectorReadout director,
                                                   DisplayTheme theme) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // guide colours the major rungs as a mix of accent and text at weight 0.35; doc mixes
        // accent with a fixed constant colour at 0.20 for the guide cross.
        int guide = mixColor(theme.accent, theme.text, 0.35F);
        int doc = mixColor(theme.accent, 0xFFFFAA33, 0.20F);
        // Bank rotates the ladder: (cosRoll, sinRoll) runs along each rung and (perpX, perpY) =
        // (-sin, cos) steps from rung to rung, which at zero bank points straight down the panel
        // because image y grows downward.
        float roll = (float) Math.toRadians(frame.bank());
        float cosRoll = (float) Math.cos(roll);
        float sinRoll = (float) Math.sin(roll);
        float perpX = -sinRoll;
        float perpY = cosRoll;
        // One degree of pitch takes h/42 pixels, so about 42 degrees fit the panel height; the 0.9
        // floor keeps rungs apart on tiny panels. With h = 84 it is 2 px per degree.
        float pxPerPitch = Math.max(0.9F, h / 42.0F);

        // Without a gimbal feed there is no attitude to show, so a two-line notice replaces the
        // whole instrument and the method returns before any ladder, cross or text is drawn.
        if (readout.gimbal == null) {
            BitmapFont.drawCentered(image, "ATTITUDE OFFLINE", x, cy - 6, w, theme.text, 1);
            BitmapFont.drawCentered(image, "Bind a live gimbal feed to arm the director", x, cy + 6, w, theme.dim, 1);
            return;
        }

        // Seventeen rungs from -40 to +40 in 5-degree steps, each centred at offset times the
        // perpendicular from the panel centre, where offset = (frame pitch - rung pitch) *
        // pxPerPitch. At zero bank, frame pitch 0 and h = 84, the +10 rung gets offset -20 and
        // sits 20 px above centre; with frame pitch +10 it lands on the centre. Rungs that fall
        // outside the panel are not skipped here.
        for (int pitch = -40; pitch <= 40; pitch += 5) {
            float drawnPitch = frame.pitch() - pitch;
            float offset = drawnPitch * pxPerPitch;
            float rowX = cx + perpX * offset;
            float rowY = cy + perpY * offset;
            boolean major = pitch % 10 == 0;
            // Length and colour by rank: the zero rung is 0.74 w in accent, multiples of 10 are
            // 0.46 w in the guide colour, 5-degree rungs 0.26 w in dim; each line reaches half its
            // length either side of its centre along the bank direction.
            float head = pitch == 0 ? w * 0.74F : major ? w * 0.46F : w * 0.26F;
            int color = pitch == 0 ? theme.accent : major ? guide : theme.dim;
            TextureGraphRenderer.drawLine(image,
                    Math.round(rowX - cosRoll * head * 0.5F),
                    Math.round(rowY - sinRoll * head * 0.5F),
                    Math.round(rowX + cosRoll * head * 0.5F),
                    Math.round(rowY + sinRoll * head * 0.5F),
                    color);
        }

        // planNorm moves the guide cross sideways by up to max(8, w/2 - 22) px, and trimNorm,
        // through the minus sign, moves it upward by up to max(6, h/2 - 18) px. Example: w = 100
        // and planNorm 0.5 give 0.5 * 28 = 14 px right of centre. The floors keep the travel
        // visible on small panels.
        int guideTickX = cx + Math.round(frame.planNorm() * Math.max(8, w / 2 - 22));
        int guideTickY = cy - Math.round(frame.trimNorm() * Math.max(6, h / 2 - 18));
        TextureGraphRenderer.drawLine(image, guideTickX - 12, guideTickY, guideTickX + 12, guideTickY, doc);
        TextureGraphRenderer.drawLine(image, guideTickX, guideTickY - 10, guideTickX, guideTickY + 10, doc);

        // Fixed aircraft symbol: two wing bars with a 4 px gap either side of centre, a short
        // vertical stroke and a 3x3 dot, drawn after the ladder so the rungs never cover it.
        TextureGraphRenderer.drawLine(image, cx - 16, cy, cx - 4, cy, theme.text);
        TextureGraphRenderer.drawLine(image, cx + 4, cy, cx + 16, cy, theme.text);
        TextureGraphRenderer.drawLine(image, cx, cy - 5, cx, cy + 5, theme.text);
        TextureGraphRenderer.fillRect(image, cx - 1, cy - 1, 3, 3, theme.text);

        // Texts are cut by character count, max(10, w/6) for the range and max(7, w/12) for the
        // source; the right-aligned angle value is not truncated.
        BitmapFont.drawCentered(image, truncate(director.rangeText(), Math.max(10, w / 6)), x, y + 4, w, aeroRangeColor(readout, theme), 1);
        BitmapFont.drawString(image, truncate(aeroPlanSource(readout), Math.max(7, w / 12)), x + 4, y + h - 18, theme.dim, 1);
        BitmapFont.drawRight(image, aeroPlanAngleValue(readout), x + w - 4, y + h - 18, aeroPlanColor(readout, theme), 1);
    }

    /**
     * GuiGraphics counterpart of drawAerolineHorizonTexture with the same geometry and constants;
     * only the primitives differ: drawLineGui for lines, g.fill with corner coordinates, and Font
     * metrics for placing text.
     */
    private static void drawAerolineHorizonGui(GuiGraphics g,
                                               Font font,
                                               int x,
                                               int y,
                                               int w,
                                               int h,
                                               AerolineAnimatedFrame frame,
                                               AeroFlightDeckReadout readout,
                                               AerolineDirectorReadout director,
                                               DisplayTheme theme) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int guide = mixColor(theme.accent, theme.text, 0.35F);
        int doc = mixColor(theme.accent, 0xFFFFAA33, 0.20F);
        float roll = (float) Math.toRadians(frame.bank());
        float cosRoll = (float) Math.cos(roll);
        float sinRoll = (float) Math.sin(roll);
        float perpX = -sinRoll;
        float perpY = cosRoll;
        float pxPerPitch = Math.max(0.9F, h / 42.0F);

        // Same offline notice, placed using font.lineHeight instead of fixed pixel offsets.
        if (readout.gimbal == null) {
            g.drawCenteredString(font, "ATTITUDE OFFLINE", cx, cy - font.lineHeight / 2, theme.text);
            g.drawCenteredString(font, "Bind a live gimbal feed to arm the director", cx, cy + font.lineHeight + 2, theme.dim);
            return;
        }

        // Same ladder maths as the texture path; keep both loops in step when changing spacing,
        // lengths or colours.
        for (int pitch = -40; pitch <= 40; pitch += 5) {
            float drawnPitch = frame.pitch() - pitch;
            float offset = drawnPitch * pxPerPitch;
            float rowX = cx + perpX * offset;
            float rowY = cy + perpY * offset;
            boolean major = pitch % 10 == 0;
            float head = pitch == 0 ? w * 0.74F : major ? w * 0.46F : w * 0.26F;
            int color = pitch == 0 ? theme.accent : major ? guide : theme.dim;
            drawLineGui(g,
                    Math.round(rowX - cosRoll * head * 0.5F),
                    Math.round(rowY - sinRoll * head * 0.5F),
                    Math.round(rowX + cosRoll * head * 0.5F),
                    Math.round(rowY + sinRoll * head * 0.5F),
                    color);
        }

        int guideTickX = cx + Math.round(frame.planNorm() * Math.max(8, w / 2 - 22));
        int guideTickY = cy - Math.round(frame.trimNorm() * Math.max(6, h / 2 - 18));
        drawLineGui(g, guideTickX - 12, guideTickY, guideTickX + 12, guideTickY, doc);
        drawLineGui(g, guideTickX, guideTickY - 10, guideTickX, guideTickY + 10, doc);

        drawLineGui(g, cx - 16, cy, cx - 4, cy, theme.text);
        drawLineGui(g, cx + 4, cy, cx + 16, cy, theme.text);
        drawLineGui(g, cx, cy - 5, cx, cy + 5, theme.text);
        // g.fill takes two corners, so (cx-1, cy-1) to (cx+2, cy+2) is the same 3x3 dot that
        // fillRect draws from a corner plus width and height.
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, theme.text);

        // The range text is fitted to w - 20 pixels with truncateGui instead of a character count.
        // Source and angle sit one line height plus 4 px above the bottom, and the angle is
        // right-aligned by measuring its width.
        g.drawCenteredString(font, truncateGui(font, director.rangeText(), w - 20), cx, y + 6, aeroRangeColor(readout, theme));
        g.drawString(font, aeroPlanSource(readout), x + 4, y + h - font.lineHeight - 4, theme.dim);
        String angleText = aeroPlanAngleValue(readout);
        g.drawString(font, angleText, x + w - 4 - font.width(angleText), y + h - font.lineHeight - 4, aeroPlanColor(readout, theme));
    }

    /**
     * Target scope: a darkened, bordered box with a ring, a crosshair and a sweep line that turns
     * once every 80 ticks. It then shows either a lock dot, a centred angle bar and a lock
     * caption, or the SCAN / NO LOCK state.
     */
    private static void drawAerolineTargetScopeTexture(NativeImage image,
                                                       int x,
                                                       int y,
                                                       int w,
                                                       int h,
                                                       AeroFlightDeckReadout readout,
                                                       DisplayTheme theme,
                                                       long tick) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "TARGET", x + 4, y + 3, theme.dim, 1);

        // The ring sits 3 px below the middle to clear the TARGET label. Its radius is half the
        // smaller of w and h - 6, less 5, and never below 10. Example: w = 60, h = 50 give min(60,
        // 44) / 2 - 5 = 17.
        int scopeCx = x + w / 2;
        int scopeCy = y + h / 2 + 3;
        int scopeR = Math.max(10, Math.min(w, h - 6) / 2 - 5);
        drawScopeCircleTexture(image, scopeCx, scopeCy, scopeR, theme.grid);
        TextureGraphRenderer.drawLine(image, scopeCx - scopeR, scopeCy, scopeCx + scopeR, scopeCy, darken(theme.grid, 0.96F));
        TextureGraphRenderer.drawLine(image, scopeCx, scopeCy - scopeR, scopeCx, scopeCy + scopeR, darken(theme.grid, 0.96F));
        // The sweep angle is (tick mod 80)/80 of a full turn. At tick 20 it is π/2, and because y
        // grows downward the line then points straight down, so the sweep turns clockwise on
        // screen.
        double sweep = ((tick % 80L) / 80.0F) * Math.PI * 2.0D;
        TextureGraphRenderer.drawLine(image,
                scopeCx,
                scopeCy,
                scopeCx + (int) Math.round(Math.cos(sweep) * scopeR),
                scopeCy + (int) Math.round(Math.sin(sweep) * scopeR),
                darken(theme.accent, 0.80F));

        // Subtracting 90 degrees puts a plan angle of 0 straight up and 90 to the right. Distance
        // is divided by 64 and clamped to 0.18..1, then scaled by 0.82 so the dot stays inside the
        // ring and off the centre. A target at 32 sits 0.41 radius out, one at 0 or below at about
        // 0.15, one beyond 64 at 0.82.
        if (aeroHasTargetLock(readout)) {
            double angle = Math.toRadians(aeroPlanAngle(readout) - 90.0F);
            float dist = Math.max(0.18F, Math.min(1.0F, aeroTargetDistance(readout) / 64.0F));
            TextureGraphRenderer.fillCircle(image,
                    scopeCx + Math.round((float) Math.cos(angle) * scopeR * dist * 0.82F),
                    scopeCy + Math.round((float) Math.sin(angle) * scopeR * dist * 0.82F),
                    2,
                    aeroPlanColor(readout, theme));
            // The bar below the ring shows the plan angle against a range of 180 in the dot's
            // colour, and the source-plus-angle caption is cut to max(7, w/6) characters.
            drawCenteredBarTexture(image, x + 8, y + h - 18, w - 16, 3, aeroPlanAngle(readout), 180.0F, theme, aeroPlanColor(readout, theme));
            BitmapFont.drawCentered(image, truncate(aeroPlanSource(readout) + " " + aeroPlanAngleValue(readout), Math.max(7, w / 6)), x, y + h - 10, w, aeroPlanColor(readout, theme), 1);
        } else {
            BitmapFont.drawCentered(image, "SCAN", x, scopeCy - 4, w, theme.text, 1);
            BitmapFont.drawCentered(image, "NO LOCK", x, y + h - 10, w, theme.dim, 1);
        }
    }

    /**
     * GUI target scope with slightly different constants from the texture one: ring 4 px lower, h
     * - 8, margin 6 and floor 14, to suit font-sized text. The lock dot is a 5x5 fill instead of a
     * filled circle.
     */
    private static void drawAerolineTargetScopeGui(GuiGraphics g,
                                                   Font font,
                                                   int x,
                                                   int y,
                                                   int w,
                                                   int h,
                                                   AeroFlightDeckReadout readout,
                                                   DisplayTheme theme,
                                                   long tick) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "TARGET", x + 4, y + 3, theme.dim);

        int scopeCx = x + w / 2;
        int scopeCy = y + h / 2 + 4;
        // Example: w = 60 and h = 50 give min(60, 42) / 2 - 6 = 15.
        int scopeR = Math.max(14, Math.min(w, h - 8) / 2 - 6);
        drawScopeCircleGui(g, scopeCx, scopeCy, scopeR, theme.grid);
        drawLineGui(g, scopeCx - scopeR, scopeCy, scopeCx + scopeR, scopeCy, darken(theme.grid, 0.96F));
        drawLineGui(g, scopeCx, scopeCy - scopeR, scopeCx, scopeCy + scopeR, darken(theme.grid, 0.96F));
        double sweep = ((tick % 80L) / 80.0F) * Math.PI * 2.0D;
        drawLineGui(g,
                scopeCx,
                scopeCy,
                scopeCx + (int) Math.round(Math.cos(sweep) * scopeR),
                scopeCy + (int) Math.round(Math.sin(sweep) * scopeR),
                darken(theme.accent, 0.80F));

        if (aeroHasTargetLock(readout)) {
            double angle = Math.toRadians(aeroPlanAngle(readout) - 90.0F);
            float dist = Math.max(0.18F, Math.min(1.0F, aeroTargetDistance(readout) / 64.0F));
            int dotX = scopeCx + Math.round((float) Math.cos(angle) * scopeR * dist * 0.82F);
            int dotY = scopeCy + Math.round((float) Math.sin(angle) * scopeR * dist * 0.82F);
            g.fill(dotX - 2, dotY - 2, dotX + 3, dotY + 3, aeroPlanColor(readout, theme));
            drawCenteredBarGui(g, x + 8, y + h - 21, w - 16, 4, aeroPlanAngle(readout), 180.0F, theme, aeroPlanColor(readout, theme));
            // The lock caption is fitted to w - 8 pixels and sits one line height plus 3 px above
            // the box bottom.
            String lock = truncateGui(font, aeroPlanSource(readout) + " " + aeroPlanAngleValue(readout), w - 8);
            g.drawCenteredString(font, lock, scopeCx, y + h - font.lineHeight - 3, aeroPlanColor(readout, theme));
        } else {
            g.drawCenteredString(font, "SCAN", scopeCx, scopeCy - font.lineHeight / 2, theme.text);
            g.drawCenteredString(font, "NO LOCK", scopeCx, y + h - font.lineHeight - 3, theme.dim);
        }
    }

    /**
     * Motion box with two horizontal centred bars, vertical velocity on top and height rate below.
     * Both use the same scale, so their lengths compare directly.
     */
    private static void drawAerolineVelocityScopeTexture(NativeImage image,
                                                         int x,
                                                         int y,
                                                         int w,
                                                         int h,
                                                         AeroFlightDeckReadout readout,
                                                         DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawCentered(image, "MOTION", x, y + 3, w, theme.dim, 1);

        // Bars span the box less 5 px each side (at least 18 wide) and split the height left after
        // a 20 px allowance; h = 40 gives barH = 10, the top bar at y + 14 and the second at y +
        // 28.
        int barW = Math.max(18, w - 10);
        int barH = Math.max(5, (h - 20) / 2);
        // The texture path rounds the scale to a whole number with a floor of 5, so any scale
        // under 5.5 ends up as 5. The GUI path passes the float unchanged, so the two renderings
        // can scale differently.
        int scale = Math.max(5, Math.round(aeroVelocityScale(readout)));
        int topY = y + 14;
        drawCenteredBarTexture(image, x + 5, topY, barW, barH, aeroVerticalVelocity(readout), scale, theme, aeroVerticalVelocityColor(readout, theme));
        // The label is drawn over the bar 1 px below its top edge, with the value right-aligned at
        // the far end.
        BitmapFont.drawString(image, "V/S", x + 6, topY + 1, theme.text, 1);
        BitmapFont.drawRight(image, aeroVerticalVelocityValue(readout), x + w - 6, topY + 1, aeroVerticalVelocityColor(readout, theme), 1);

        int bottomY = topY + barH + 4;
        drawCenteredBarTexture(image, x + 5, bottomY, barW, barH, aeroHeightRate(readout), scale, theme, aeroHeightRateColor(readout, theme));
        BitmapFont.drawString(image, "H RATE", x + 6, bottomY + 1, theme.text, 1);
        BitmapFont.drawRight(image, aeroHeightRateValue(readout), x + w - 6, bottomY + 1, aeroHeightRateColor(readout, theme), 1);
    }

    /**
     * GUI version with larger minimums (bars at least 32 by 10) and a 16 px title area. Value
     * texts are right-aligned by subtracting their measured font width from x + w - 8.
     */
    private static void drawAerolineVelocityScopeGui(GuiGraphics g,
                                                     Font font,
                                                     int x,
                                                     int y,
                                                     int w,
                                                     int h,
                                                     AeroFlightDeckReadout readout,
                                                     DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        g.drawCenteredString(font, "MOTION", x + w / 2, y + 3, theme.dim);

        int barW = Math.max(32, w - 12);
        int barH = Math.max(10, (h - 24) / 2);
        float scale = aeroVelocityScale(readout);
        int topY = y + 16;
        drawCenteredBarGui(g, x + 6, topY, barW, barH, aeroVerticalVelocity(readout), scale, theme, aeroVerticalVelocityColor(readout, theme));
        g.drawString(font, "V/S", x + 8, topY + 2, theme.text);
        String vsText = aeroVerticalVelocityValue(readout);
        g.drawString(font, vsText, x + w - 8 - font.width(vsText), topY + 2, aeroVerticalVelocityColor(readout, theme));

        int bottomY = topY + barH + 5;
        drawCenteredBarGui(g, x + 6, bottomY, barW, barH, aeroHeightRate(readout), scale, theme, aeroHeightRateColor(readout, theme));
        g.drawString(font, "H RATE", x + 8, bottomY + 2, theme.text);
        String hrText = aeroHeightRateValue(readout);
        g.drawString(font, hrText, x + w - 8 - font.width(hrText), bottomY + 2, aeroHeightRateColor(readout, theme));
    }

    /**
     * Altitude gauge: a 120-degree arc from 210 to 330 degrees, centred 6 px above the box bottom.
     * Because y grows downward, 210 is upper-left, 270 straight up and 330 upper-right. The grid
     * arc is the full track, and the coloured arc and dot show the fill; a norm of 0.5 gives 270
     * degrees, pointer straight up.
     */
    private static void drawAerolineAltitudeScopeTexture(NativeImage image,
                                                         int x,
                                                         int y,
                                                         int w,
                                                         int h,
                                                         AeroFlightDeckReadout readout,
                                                         DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "ALT/RANGE", x + 4, y + 3, theme.dim, 1);

        int cx = x + w / 2;
        int baseY = y + h - 6;
        // The radius is limited by half the width less 5 and by the height less 16, so the arc top
        // at baseY - radius clears the title; its minimum is 8.
        int radius = Math.max(8, Math.min(w / 2 - 5, h - 16));
        drawScopeArcTexture(image, cx, baseY, radius, 210.0F, 330.0F, theme.grid);
        // The norm is not clamped here. A value above 1 extends the fill and pointer past 330, and
        // a negative one runs back from 210 because the arc helper orders its two angles.
        drawScopeArcTexture(image, cx, baseY, radius, 210.0F, 210.0F + 120.0F * aeroAltitudeNorm(readout), aeroAltitudeColor(readout, theme));
        double pointerAngle = Math.toRadians(210.0F + 120.0F * aeroAltitudeNorm(readout));
        TextureGraphRenderer.fillCircle(image,
                cx + (int) Math.round(Math.cos(pointerAngle) * radius),
                baseY + (int) Math.round(Math.sin(pointerAngle) * radius),
                2,
                aeroAltitudeColor(readout, theme));
        // The altitude text sits inside the arc and the range label and value sit along the
        // bottom, both cut by character count.
        BitmapFont.drawCentered(image, truncate(aeroAltitudeValue(readout), Math.max(6, w / 6)), x, y + h / 2 - 4, w, aeroAltitudeColor(readout, theme), 1);
        BitmapFont.drawCentered(image, truncate(aeroRangeLabel(readout) + " " + aeroRangeValue(readout), Math.max(8, w / 6)), x, y + h - 11, w, aeroRangeColor(readout, theme), 1);
    }

    /**
     * GUI altitude gauge with radius floor 12, margins 6 and 18, and centre 8 px above the bottom.
     * The altitude text is not truncated here, while the range line is fitted to w - 8 pixels.
     */
    private static void drawAerolineAltitudeScopeGui(GuiGraphics g,
                                                     Font font,
                                                     int x,
                                                     int y,
                                                     int w,
                                                     int h,
                                                     AeroFlightDeckReadout readout,
                                                     DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "ALT/RANGE", x + 4, y + 3, theme.dim);

        int cx = x + w / 2;
        int baseY = y + h - 8;
        int radius = Math.max(12, Math.min(w / 2 - 6, h - 18));
        drawScopeArcGui(g, cx, baseY, radius, 210.0F, 330.0F, theme.grid);
        drawScopeArcGui(g, cx, baseY, radius, 210.0F, 210.0F + 120.0F * aeroAltitudeNorm(readout), aeroAltitudeColor(readout, theme));
        double pointerAngle = Math.toRadians(210.0F + 120.0F * aeroAltitudeNorm(readout));
        int dotX = cx + (int) Math.round(Math.cos(pointerAngle) * radius);
        int dotY = baseY + (int) Math.round(Math.sin(pointerAngle) * radius);
        g.fill(dotX - 2, dotY - 2, dotX + 3, dotY + 3, aeroAltitudeColor(readout, theme));
        String altText = aeroAltitudeValue(readout);
        g.drawCenteredString(font, altText, cx, y + h / 2 - font.lineHeight / 2, aeroAltitudeColor(readout, theme));
        String rangeText = truncateGui(font, aeroRangeLabel(readout) + " " + aeroRangeValue(readout), w - 8);
        g.drawCenteredString(font, rangeText, cx, y + h - font.lineHeight - 3, aeroRangeColor(readout, theme));
    }

    /**
     * Full ring through the arc helper: 0 to 360 in 6-degree steps gives 61 points and 60 chords,
     * with the last point landing back on the first.
     */
    private static void drawScopeCircleTexture(NativeImage image, int cx, int cy, int radius, int color) {
        drawScopeArcTexture(image, cx, cy, radius, 0.0F, 360.0F, color);
    }

    private static void drawScopeCircleGui(GuiGraphics g, int cx, int cy, int radius, int color) {
        drawScopeArcGui(g, cx, cy, radius, 0.0F, 360.0F, color);
    }

    /**
     * Builds an arc as a polyline: it samples a point every 6 degrees from the smaller angle to
     * the larger and joins each point to the one before. Integer.MIN_VALUE marks that no earlier
     * point exists yet, so the first sample only seeds it. Angles follow image coordinates, so
     * rising degrees turn clockwise on screen.
     */
    private static void drawScopeArcTexture(NativeImage image, int cx, int cy, int radius, float startDeg, float endDeg, int color) {
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        float a = Math.min(startDeg, endDeg);
        float b = Math.max(startDeg, endDeg);
        // Sampling stops at the last step not beyond b + 0.1, so an end angle off the 6-degree
        // grid is cut short: 210 to 250 ends at 246. The 0.1 margin still reaches a step the end
        // angle misses by float rounding, such as 305.99998 reaching 306. A zero span gives one
        // point and draws nothing.
        for (float deg = a; deg <= b + 0.1F; deg += 6.0F) {
            double rad = Math.toRadians(deg);
            int x = cx + (int) Math.round(Math.cos(rad) * radius);
            int y = cy + (int) Math.round(Math.sin(rad) * radius);
            if (lastX != Integer.MIN_VALUE) {
                TextureGraphRenderer.drawLine(image, lastX, lastY, x, y, color);
            }
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Same chord sampling as drawScopeArcTexture but emitting drawLineGui segments; both must keep
     * the same step so GUI and texture arcs match.
     */
    private static void drawScopeArcGui(GuiGraphics g, int cx, int cy, int radius, float startDeg, float endDeg, int color) {
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        float a = Math.min(startDeg, endDeg);
        float b = Math.max(startDeg, endDeg);
        for (float deg = a; deg <= b + 0.1F; deg += 6.0F) {
            double rad = Math.toRadians(deg);
            int x = cx + (int) Math.round(Math.cos(rad) * radius);
            int y = cy + (int) Math.round(Math.sin(rad) * radius);
            if (lastX != Integer.MIN_VALUE) {
                drawLineGui(g, lastX, lastY, x, y, color);
            }
            lastX = x;
            lastY = y;
        }
    }
}
