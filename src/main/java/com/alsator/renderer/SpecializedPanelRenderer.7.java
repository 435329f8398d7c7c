/*
 * Client-side drawing for three specialised stats-panel layouts: a linked typewriter, a hot air
 * burner and a contraption force solver. Each layout comes in two forms: one paints pixels into a
 * NativeImage with the bitmap font, and one draws through GuiGraphics with the game font. Both
 * forms first ask a resolve method for a readout from the shared SourceSelection. If it returns
 * null (or, for contraptions, has no live force data), they draw a waiting message and stop.
 * Otherwise they lay out a title, the source label, a state badge and a grid of metric cards, all
 * sized from the target width and height.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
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
 * Client-only holder of static renderers; every method gets all its state through arguments, so
 * calls can come in any order.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Mutable description of the panel's currently selected source, filled elsewhere and only read
     * by the renderers shown here; sourceType and label are used as display text.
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
         * Starts empty rather than null, so readers can iterate without a null check.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * LinkedHashMap keeps aero sources in the order their types were first inserted, so any
         * listing of them stays stable between frames.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Snapshot of a typewriter source. The counts are floats and are shown through Math.round, so
     * 2.6 typed characters displays as 3.
     */
    private record LinkedTypewriterReadout(String text, boolean hasText, boolean powered,
                                          float typedLength, float activeKeys, StateInfo state) {
        /**
         * Checks powered before hasText, so a powered typewriter never reports the unpowered
         * stored-entry message, even when it holds text.
         */
        private String statusLine() {
            if (powered && hasText) return "Operator linked \u2022 live text buffered";
            if (powered) return "Operator linked \u2022 awaiting input";
            if (hasText) return "Stored entry available for later flight-deck views";
            return "No buffered entry";
        }
    }

    /**
     * Texture layout, top to bottom: a header with title, cycle text, label and badge, then a
     * bordered entry box with up to three wrapped lines, a row of three metric cards and a status
     * line.
     */
    private static void renderLinkedTypewriterTexture(NativeImage image, SourceSelection sel, DisplayTheme theme) {
        LinkedTypewriterReadout readout = resolveLinkedTypewriterReadout(sel);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for typewriter data");
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        // Padding scales with width but never drops below 8 px: 512 wide gives 18, 128 wide gives
        // 8.
        int pad = Math.max(8, w / 28);
        // The title is drawn at double size only on images at least 360 px wide, and every
        // vertical offset below follows from textHeight at that scale.
        int titleScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "LINKED TYPEWRITER", pad, pad, theme.text, titleScale);
        // The cycle text is right-aligned so that it ends exactly at the right padding edge.
        BitmapFont.drawRight(image, cycleText(sel), w - pad, pad, theme.dim, 1);
        // Bitmap glyphs advance 6 pixels per character at scale 1
        BitmapFont.drawString(image, truncate(sel.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        // The 12 px badge starts 1 px below the title, level with the label line (which starts at
        // +3), and is pinned to the right padding edge.
        int badgeY = pad + BitmapFont.textHeight(titleScale) + 1;
        drawBadgeTexture(image, w - pad - 92, badgeY, 92, 12, readout.state().label, readout.state().color);

        int entryX = pad;
        // The 19 px gap below the title clears both the label line and the badge, which ends at
        // +13.
        int entryY = pad + BitmapFont.textHeight(titleScale) + 19;
        int entryW = w - pad * 2;
        // The entry box takes a third of the height, but at least 36 px, so it can always hold its
        // header plus one line.
        int entryH = Math.max(36, h / 3);
        TextureGraphRenderer.fillRect(image, entryX, entryY, entryW, entryH, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, entryX, entryY, entryW, entryH, 1, readout.state().color);
        BitmapFont.drawString(image, "LIVE ENTRY", entryX + 4, entryY + 3, theme.dim, 1);

        // Wraps at about 6 px per glyph after 10 px of inner margin, keeping at most 3 lines: a
        // 476 px box allows 466 / 6 = 77 characters per line.
        String[] lines = wrapText(readout.text(), Math.max(10, (entryW - 10) / 6), 3);
        // An empty wrap result means there is nothing to show, so a centred placeholder replaces
        // the text block.
        if (lines.length == 0) {
            BitmapFont.drawCentered(image, "NO TEXT BUFFERED", entryX, entryY + entryH / 2 - 4,
                    entryW, theme.dim, 1);
        } else {
            // Centres the 10 px-pitch lines in the space below the 15 px header. With entryH 170
            // and 3 lines: 15 + (170 - 18 - 30) / 2 = 76. Math.max stops a short box (36 px: 36 -
            // 48 = -12) from pushing the text up into the header.
            int textY = entryY + 15 + Math.max(0, (entryH - 18 - lines.length * 10) / 2);
            for (int i = 0; i < lines.length; i++) {
                BitmapFont.drawCentered(image, lines[i], entryX, textY + i * 10,
                        entryW, theme.text, 1);
            }
        }

        int cardsY = entryY + entryH + 10;
        // Three equal cards separated by two 6 px gaps, hence the 12 subtracted before dividing.
        int cardW = (w - pad * 2 - 12) / 3;
        int cardH = Math.max(22, h / 8);
        // The POWER card turns green only when powered and falls back to the theme's dim colour
        // otherwise.
        int power = readout.powered() ? 0xFF00CC66 : theme.dim;
        drawMetricCardTexture(image, entryX, cardsY, cardW, cardH, "POWER", readout.powered() ? "ONLINE" : "OFFLINE", theme, power);
        drawMetricCardTexture(image, entryX + cardW + 6, cardsY, cardW, cardH, "CHARS",
                Integer.toString(Math.round(readout.typedLength())), theme, readout.hasText() ? 0xFFFFAA33 : theme.dim);
        // KEYS is highlighted orange only when activeKeys exceeds 0.5; otherwise it takes the
        // state badge colour.
        drawMetricCardTexture(image, entryX + (cardW + 6) * 2, cardsY, cardW, cardH, "KEYS",
                Integer.toString(Math.round(readout.activeKeys())), theme, readout.activeKeys() > 0.5f ? 0xFFFF8844 : readout.state().color);

        // The status line is cut to about one character per 6 px of box width, with a floor of 16
        // characters.
        BitmapFont.drawCentered(image, truncate(readout.statusLine(), Math.max(16, entryW / 6)),
                entryX, cardsY + cardH + 8, entryW, theme.accent, 1);
    }

    /**
     * GUI counterpart of the typewriter texture, with the same sections. It uses fixed offsets
     * sized for the game font instead of a title scale, and truncates by pixel width because glyph
     * widths vary.
     */
    private static void renderLinkedTypewriterGui(GuiGraphics gfx, Font font, int x, int y, int w, int h,
                                                 SourceSelection sel, DisplayTheme theme) {
        LinkedTypewriterReadout readout = resolveLinkedTypewriterReadout(sel);
        if (readout == null) {
            drawUnsupportedGui(gfx, font, x, y, w, h, theme, "Waiting for typewriter data");
            return;
        }

        // GUI padding has a floor of 10 px instead of 8.
        int pad = Math.max(10, w / 28);
        gfx.drawString(font, "LINKED TYPEWRITER", x + pad, y + pad - 2, theme.text);
        // 120 px is held back for the 108 px badge and its margin, so the label never runs under
        // it.
        gfx.drawString(font, truncateGui(font, sel.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(gfx, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int entryX = x + pad;
        int entryY = y + pad + 28;
        int entryW = w - pad * 2;
        // The floor is 48 rather than 36 because the game font's lines are taller than the bitmap
        // glyphs.
        int entryH = Math.max(48, h / 3);
        gfx.fill(entryX, entryY, entryX + entryW, entryY + entryH, darken(theme.graphBg, 0.9f));
        borderGui(gfx, entryX, entryY, entryW, entryH, readout.state().color);
        gfx.drawString(font, "Live entry", entryX + 4, entryY + 4, theme.dim);

        // Wraps at a rough 7 px per character, with a floor of 12. Each line is then also cut to
        // the real pixel width, since the character estimate can overshoot.
        String[] lines = wrapText(readout.text(), Math.max(12, entryW / 7), 3);
        if (lines.length == 0) {
            // x + w / 2 is also the centre of the entry box, because the box is inset by the same
            // pad on both sides.
            gfx.drawCenteredString(font, "No text buffered", x + w / 2, entryY + entryH / 2 - font.lineHeight / 2, theme.dim);
        } else {
            // Same centring as the texture version, using font.lineHeight as the line pitch and a
            // 16 px header allowance.
            int lineY = entryY + 16 + Math.max(0, (entryH - 20 - lines.length * font.lineHeight) / 2);
            for (int i = 0; i < lines.length; i++) {
                gfx.drawCenteredString(font, truncateGui(font, lines[i], entryW - 10), x + w / 2,
                        lineY + i * font.lineHeight, theme.text);
            }
        }

        int cardsY = entryY + entryH + 12;
        // Three cards with two 8 px gaps, hence 16.
        int cardW = (w - pad * 2 - 16) / 3;
        int cardH = Math.max(30, h / 8);
        int power = readout.powered() ? 0xFF00CC66 : theme.dim;
        drawMetricCardGui(gfx, font, x + pad, cardsY, cardW, cardH, "POWER", readout.powered() ? "ONLINE" : "OFFLINE", theme, power);
        drawMetricCardGui(gfx, font, x + pad + cardW + 8, cardsY, cardW, cardH, "CHARS",
                Integer.toString(Math.round(readout.typedLength())), theme, readout.hasText() ? 0xFFFFAA33 : theme.dim);
        drawMetricCardGui(gfx, font, x + pad + (cardW + 8) * 2, cardsY, cardW, cardH, "KEYS",
                Integer.toString(Math.round(readout.activeKeys())), theme, readout.activeKeys() > 0.5f ? 0xFFFF8844 : readout.state().color);

        gfx.drawCenteredString(font, truncateGui(font, readout.statusLine(), entryW), x + w / 2,
                cardsY + cardH + 8, theme.accent);
    }

    /**
     * Hot air burner texture: the header shows the source type in upper case, then a 4 by 2 grid
     * of cards fills the rest of the image. sourceType must be non-null here, since toUpperCase is
     * called on it.
     */
    private static void renderHotAirBurnerTexture(NativeImage image, SourceSelection sel, DisplayTheme theme) {
        HotAirBurnerReadout readout = resolveHotAirBurnerReadout(sel);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for hot air data");
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        int pad = Math.max(8, w / 28);
        int titleScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, sel.sourceType.toUpperCase(), pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(sel), w - pad, pad, theme.dim, 1);
        // The label limit shrinks at double title scale. With w 512, pad 18 and scale 2: (512 -
        // 36) / 12 = 39 characters; the floor is 12.
        BitmapFont.drawString(image, truncate(sel.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 96, pad + BitmapFont.textHeight(titleScale) + 1,
                96, 12, readout.state().label, readout.state().color);

        // The grid starts 21 px below the title, clearing the label and the badge.
        int gridY = pad + BitmapFont.textHeight(titleScale) + 21;
        // Four columns with three 6 px gaps, hence 18.
        int gridW = (w - pad * 2 - 18) / 4;
        // The two rows split whatever height remains after the pad and one 6 px row gap. With h
        // 256 and gridY 60: (256 - 60 - 18 - 6) / 2 = 86 px per card, never less than 18.
        int cardH = Math.max(18, (h - gridY - pad - 6) / 2);
        drawMetricCardTexture(image, pad, gridY, gridW, cardH, "SIGNAL", formatPower(readout.signalStrength()),
                theme, powerColor(readout.signalStrength()));
        drawMetricCardTexture(image, pad + gridW + 6, gridY, gridW, cardH, "OUTPUT",
                formatCompact(readout.gasOutput()), theme, theme.accent);
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, gridY, gridW, cardH, "TARGET",
                formatCompact(readout.targetVolume()), theme, readout.state().color);
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, gridY, gridW, cardH, "CAP",
                formatCompact(readout.capacityVolume()), theme, theme.text);

        int row2Y = gridY + cardH + 6;
        drawMetricCardTexture(image, pad, row2Y, gridW, cardH, "GAS", readout.gasTypeText(), theme, theme.accent);
        drawMetricCardTexture(image, pad + gridW + 6, row2Y, gridW, cardH, "FLOW",
                readout.flowValue(), theme, readout.flowColor());
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, row2Y, gridW, cardH, "FILL",
                readout.fillValue(), theme, readout.fillColor(theme));
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, row2Y, gridW, cardH, "LIFT",
                formatCompact(readout.balloonLift()), theme, readout.balloonLift() > 0.01f ? 0xFFFFAA33 : theme.dim);

        // Powered but unable to output: outline the whole panel as a warning
        if (readout.powered() && !readout.canOutput()) {
            // A 2 px orange frame inset by 1 px covers the whole image, drawn after the cards so
            // it sits on top.
            TextureGraphRenderer.drawBorder(image, 1, 1, w - 2, h - 2, 2, 0xFFFF8844);
        }
    }

    /**
     * GUI form of the hot air layout. The source type is shown exactly as stored, not upper-cased,
     * and the gaps are 8 px instead of 6.
     */
    private static void renderHotAirBurnerGui(GuiGraphics gfx, Font font, int x, int y, int w, int h,
                                             SourceSelection sel, DisplayTheme theme) {
        HotAirBurnerReadout readout = resolveHotAirBurnerReadout(sel);
        if (readout == null) {
            drawUnsupportedGui(gfx, font, x, y, w, h, theme, "Waiting for hot air data");
            return;
        }

        int pad = Math.max(10, w / 28);
        gfx.drawString(font, sel.sourceType, x + pad, y + pad - 2, theme.text);
        gfx.drawString(font, truncateGui(font, sel.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(gfx, font, x + w - pad - 112, y + pad - 2, 112, 16, readout.state().label, readout.state().color);

        int gridY = y + pad + 30;
        int gridW = (w - pad * 2 - 24) / 4;
        // gridY is an absolute screen coordinate, so the remaining height is measured from y + h
        // rather than from h.
        int cardH = Math.max(24, (y + h - gridY - pad - 8) / 2);
        drawMetricCardGui(gfx, font, x + pad, gridY, gridW, cardH, "SIGNAL", formatPower(readout.signalStrength()),
                theme, powerColor(readout.signalStrength()));
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, gridY, gridW, cardH, "OUTPUT",
                formatCompact(readout.gasOutput()), theme, theme.accent);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, gridY, gridW, cardH, "TARGET",
                formatCompact(readout.targetVolume()), theme, readout.state().color);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, gridY, gridW, cardH, "CAP",
                formatCompact(readout.capacityVolume()), theme, theme.text);

        int row2Y = gridY + cardH + 8;
        drawMetricCardGui(gfx, font, x + pad, row2Y, gridW, cardH, "GAS", readout.gasTypeText(), theme, theme.accent);
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, row2Y, gridW, cardH, "FLOW",
                readout.flowValue(), theme, readout.flowColor());
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, row2Y, gridW, cardH, "FILL",
                readout.fillValue(), theme, readout.fillColor(theme));
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, row2Y, gridW, cardH, "LIFT",
                formatCompact(readout.balloonLift()), theme, readout.balloonLift() > 0.01f ? 0xFFFFAA33 : theme.dim);

        // The same powered-but-not-outputting warning, as a 1 px GUI border just inside the panel
        // bounds.
        if (readout.powered() && !readout.canOutput()) {
            borderGui(gfx, x + 1, y + 1, w - 2, h - 2, 0xFFFF8844);
        }
    }

    /**
     * Contraption texture: a solver diagram, two rows of four force cards and a footer showing the
     * net margins. The null check must come first, because the || short-circuits before
     * hasLiveForceData is called on a null readout.
     */
    private static void renderContraptionInfoTexture(NativeImage image, SourceSelection sel, DisplayTheme theme) {
        ContraptionInfoReadout readout = resolveContraptionInfoReadout(sel);
        if (readout == null || !readout.hasLiveForceData()) {
            renderUnsupportedTexture(image, theme, "Waiting for contraption force data");
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        int pad = Math.max(8, w / 28);
        int titleScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "CONTRAPTION INFO", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(sel), w - pad, pad, theme.dim, 1);
        // Unlike the other layouts, this reserves a fixed 100 px for the 98 px badge and ignores
        // title scale, with a floor of 14 characters.
        BitmapFont.drawString(image, truncate(sel.label, Math.max(14, (w - pad * 2 - 100) / 6)),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 98, pad + BitmapFont.textHeight(titleScale) + 1,
                98, 12, readout.state().label, readout.state().color);

        int solverY = pad + BitmapFont.textHeight(titleScale) + 20;
        // The solver area takes a third of the height, but at least 54 px.
        int solverH = Math.max(54, h / 3);
        drawContraptionSolverTexture(image, pad, solverY, w - pad * 2, solverH, readout, theme);

        int row1Y = solverY + solverH + 6;
        // row1H actually sizes the footer strip; the cards use row1CardH below.
        int row1H = Math.max(18, h / 8);
        int gridW = (w - pad * 2 - 18) / 4;
        // The two card rows share what is left after the footer, the pad and a 6 px gap: with h
        // 400, row1Y 200 and pad 18, that gives (400 - 200 - 50 - 18 - 6) / 2 = 63.
        int row1CardH = Math.max(18, (h - row1Y - row1H - pad - 6) / 2);
        drawMetricCardTexture(image, pad, row1Y, gridW, row1CardH, "THRUST", formatForce(readout.thrust()), theme, 0xFFFFAA33);
        drawMetricCardTexture(image, pad + gridW + 6, row1Y, gridW, row1CardH, "BRAKE", formatForce(readout.reverseForce()), theme, 0xFFFF8844);
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, row1Y, gridW, row1CardH, "WEIGHT", formatForce(readout.gravity()), theme, 0xFFFF4444);
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, row1Y, gridW, row1CardH, "SUPPORT", formatForce(readout.upwardForce()), theme, 0xFFFFAA33);

        int row2Y = row1Y + row1CardH + 6;
        drawMetricCardTexture(image, pad, row2Y, gridW, row1CardH, "LEVIT", formatForce(readout.levitationSupport()), theme, 0xFF00CCFF);
        drawMetricCardTexture(image, pad + gridW + 6, row2Y, gridW, row1CardH, "BALLOON", formatForce(readout.balloonSupport()), theme, theme.accent);
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, row2Y, gridW, row1CardH, "AERO", formatForce(readout.aeroSupport()), theme, 0xFF00CC66);
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, row2Y, gridW, row1CardH, "PROP", formatForce(readout.propulsionSupport()), theme, 0xFFFFAA33);

        int footerY = row2Y + row1CardH + 6;
        // Both margins go through formatSignedForce, so a surplus and a deficit can be told apart
        // in the footer text.
        String footer = "Net Vertical " + formatSignedForce(readout.verticalMargin())
                + " \u2022 Forward Margin " + formatSignedForce(readout.thrustMargin());
        TextureGraphRenderer.fillRect(image, pad, footerY, w - pad * 2, row1H, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, pad, footerY, w - pad * 2, row1H, 1, readout.state().color);
        BitmapFont.drawString(image, "SOLVER", pad + 4, footerY + 3, theme.dim, 1);
        // The footer is cut to about 6 px per character inside a 10 px margin and centred
        // vertically in the strip, with the bitmap font's half-height taken as 4.
        BitmapFont.drawCentered(image, truncate(footer, Math.max(18, (w - pad * 2 - 10) / 6)),
                pad, footerY + row1H / 2 - 4, w - pad * 2, theme.text, 1);
    }

    /**
     * GUI form of the contraption layout. The solver floor rises to 82 px and the gaps to 8 px, to
     * suit the larger font.
     */
    private static void renderContraptionInfoGui(GuiGraphics gfx, Font font, int x, int y, int w, int h,
                                                SourceSelection sel, DisplayTheme theme) {
        ContraptionInfoReadout readout = resolveContraptionInfoReadout(sel);
        if (readout == null || !readout.hasLiveForceData()) {
            drawUnsupportedGui(gfx, font, x, y, w, h, theme, "Waiting for contraption force data");
            return;
        }

        int pad = Math.max(10, w / 28);
        gfx.drawString(font, "CONTRAPTION INFO", x + pad, y + pad - 2, theme.text);
        gfx.drawString(font, truncateGui(font, sel.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(gfx, font, x + w - pad - 112, y + pad - 2, 112, 16, readout.state().label, readout.state().color);

        int solverY = y + pad + 30;
        int solverH = Math.max(82, h / 3);
        drawContraptionSolverGui(gfx, font, x + pad, solverY, w - pad * 2, solverH, readout, theme);

        int row1Y = solverY + solverH + 8;
        int row1H = Math.max(22, h / 8);
        int gridW = (w - pad * 2 - 24) / 4;
        // Measured from y + h because row1Y is already absolute.
        int row1CardH = Math.max(24, (y + h - row1Y - row1H - pad - 8) / 2);
        drawMetricCardGui(gfx, font, x + pad, row1Y, gridW, row1CardH, "THRUST", formatForce(readout.thrust()), theme, 0xFFFFAA33);
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, row1Y, gridW, row1CardH, "BRAKE", formatForce(readout.reverseForce()), theme, 0xFFFF8844);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, row1Y, gridW, row1CardH, "WEIGHT", formatForce(readout.gravity()), theme, 0xFFFF4444);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, row1Y, gridW, row1CardH, "SUPPORT", formatForce(readout.upwardForce()), theme, 0xFFFFAA33);

        int row2Y = row1Y + row1CardH + 8;
        drawMetricCardGui(gfx, font, x + pad, row2Y, gridW, row1CardH, "LEVIT", formatForce(readout.levitationSupport()), theme, 0xFF00CCFF);
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, row2Y, gridW, row1CardH, "BALLOON", formatForce(readout.balloonSupport()), theme, theme.accent);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, row2Y, gridW, row1CardH, "AERO", formatForce(readout.aeroSupport()), theme, 0xFF00CC66);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, row2Y, gridW, row1CardH, "PROP", formatForce(readout.propulsionSupport()), theme, 0xFFFFAA33);

        int footerY = row2Y + row1CardH + 8;
        String footer = "Net Vertical " + formatSignedForce(readout.verticalMargin())
                + " \u2022 Forward Margin " + formatSignedForce(readout.thrustMargin());
        gfx.fill(x + pad, footerY, x + w - pad, footerY + row1H, darken(theme.graphBg, 0.9f));
        borderGui(gfx, x + pad, footerY, w - pad * 2, row1H, readout.state().color);
        gfx.drawString(font, "Solver", x + pad + 4, footerY + 4, theme.dim);
        // Centres the footer text on the strip's middle and then shifts it 3 px down, which clears
        // the "Solver" caption drawn at +4.
        gfx.drawCenteredString(font, truncateGui(font, footer, w - pad * 2 - 12), x + w / 2, footerY + row1H / 2 - font.lineHeight / 2 + 3, theme.text);
    }

}
