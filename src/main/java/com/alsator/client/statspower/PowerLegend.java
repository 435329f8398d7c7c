/*
 * Draws a help card over a power-page pane that explains each visual mark used on the selected
 * sub-page. draw dims the pane, picks the row set for the Sub, then sizes and centres a card. It
 * then lays the rows out column by column, each pairing a small sample drawn by swatch with a
 * caption trimmed by fit. The same phase value drives the animated samples, so hatching, current
 * dots and bore streaks move over time.
 */
package com.alsator.client.statspower;

import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A "How to read this page" card.
 *
 * <p>Each row shows the art drawn with the page's own renderer next to a short
 * explanation of what it means.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PowerLegend {

    private PowerLegend() {}

    private enum Mark {
        BREAKER_CLOSED, BREAKER_OPEN, BREAKER_TRIPPED,
        LOAD_RAMP, CONTINUOUS_TICK, SHED_HATCH,
        CURRENT,
        DASH_BUDGET, DASH_WIRING, SHED_LINE,
        CHARGE, DISCHARGE, SOC_LINE, FLOOR_LINE,
        BORE, CHEVRON, ODOMETER, HISTOGRAM
    }

    private record Row(Mark mark, String text) {}

    public static void draw(GuiGraphics g, Font font, PduRect area,
                             StatsPowerPage.Sub sub, float phase) {
        // Dim the page behind the card.
        g.fill(area.x(), area.y(), area.right(), area.bottom(), PowerArt.alpha(0, 187));

        Row[] rows = rowsFor(sub);

        // Two columns when the pane is wide enough.
        int cols = area.w() >= 430 ? 2 : 1;
        // Ceiling division, so the earlier columns take the extra row: 10 rows in 2 columns gives
        // 5 per column, and 7 rows gives 4 then 3.
        int perCol = (rows.length + cols - 1) / cols;
        int rowH = 13;
        int cardW = Math.min(area.w() - 8, cols == 2 ? 600 : 300);
        // The height is 30 pixels for header and padding plus 13 per row, capped 8 pixels short of
        // the pane. With 5 rows per column that is 95.
        int cardH = Math.min(area.h() - 8, 30 + perCol * rowH);
        int cx = area.centerX() - cardW / 2;
        // Centres the card vertically but never closer than 4 pixels to the pane top; a card
        // capped at area.h - 8 lands exactly 4 down.
        int cy = area.y() + Math.max(4, (area.h() - cardH) / 2);
        // Every position below is taken from the rect that PowerArt.card returns, not from the one
        // passed in.
        PduRect card = PowerArt.card(g, new PduRect(cx, cy, cardW, cardH));

        // Title with a brass tick, the close hint on the right, and a rule below.
        g.fill(card.x(), card.y() + 1, card.x() + 2, card.y() + 8, 0xFFB08C46);
        g.drawString(font, "HOW TO READ THIS PAGE", card.x() + 6, card.y(), 0xFFE4E9EF, false);
        if (card.w() > 200) {
            String hint = "press ? again to close";
            g.drawString(font, hint, card.right() - font.width(hint), card.y(), 0xFF56606C, false);
        }
        g.fill(card.x(), card.y() + 11, card.right(), card.y() + 12, PowerArt.alpha(0xFF2E3742, 153));

        // Splits the card width after a 10-pixel gutter between neighbouring columns. The same
        // gutter is added when stepping from one column to the next.
        int colW = (card.w() - (cols - 1) * 10) / cols;
        for (int i = 0; i < rows.length; i++) {
            // Rows fill column by column: index i goes to column i / perCol and row i % perCol.
            int col = i / perCol;
            int r = i % perCol;
            int rx = card.x() + col * (colW + 10);
            int ry = card.y() + 16 + r * rowH;
            // Uses continue rather than break. A row that overflows the bottom of one column is
            // followed by rows at the top of the next column, and those may still fit.
            if (ry + 9 > card.bottom()) continue;
            swatch(g, rows[i].mark(), rx, ry, phase);
            // The caption starts 22 pixels in, past the 18-pixel swatch, and is fitted to the
            // column width less 24.
            g.drawString(font, fit(font, rows[i].text(), colW - 24), rx + 22, ry + 1, 0xFF8A96A4, false);
        }
    }

    /**
     * PDU and BANK each list ten rows and FLOW seven, so two columns hold 5 and 5, or 4 and 3.
     */
    private static Row[] rowsFor(StatsPowerPage.Sub sub) {
        switch (sub) {
            case PDU -> { return new Row[] {
                new Row(Mark.BREAKER_CLOSED, "Breaker closed and carrying"),
                new Row(Mark.BREAKER_OPEN, "Breaker you opened — nothing offered"),
                new Row(Mark.BREAKER_TRIPPED, "Breaker thrown by sustained overload"),
                new Row(Mark.CURRENT, "Travelling dots: current, faster under load"),
                new Row(Mark.LOAD_RAMP, "Bar fill: load against its own rating"),
                new Row(Mark.CONTINUOUS_TICK, "Tick at 80%: the continuous-load line"),
                new Row(Mark.SHED_HATCH, "Hatching: demand asked for and refused"),
                new Row(Mark.DASH_BUDGET, "Brass dashes: the panel's spending budget"),
                new Row(Mark.DASH_WIRING, "Red dashes: what the wiring can carry"),
                new Row(Mark.SHED_LINE, "Shed line: where the tiers stop being served"),
            }; }
            case BANK -> { return new Row[] {
                new Row(Mark.CHARGE, "Above the rule: charging the reserve"),
                new Row(Mark.DISCHARGE, "Below the rule: the reserve covering load"),
                new Row(Mark.SOC_LINE, "Brass trace: charge, fixed 0-100 axis"),
                new Row(Mark.FLOOR_LINE, "Column dashes: each output's floor"),
                new Row(Mark.LOAD_RAMP, "Bar fill: flow against its rating"),
                new Row(Mark.SHED_HATCH, "Hatching: asked for and not delivered"),
                new Row(Mark.CURRENT, "Travelling dots: power arriving at a terminal"),
                new Row(Mark.BREAKER_CLOSED, "Served — the circuit has all it asked for"),
                new Row(Mark.BREAKER_OPEN, "Held off on purpose: floor, surplus or recharge"),
                new Row(Mark.BREAKER_TRIPPED, "Shed — higher tiers took the reserve"),
            }; }
            case FLOW -> { return new Row[] {
                new Row(Mark.BORE, "The bore carries the real fluid, moving with it"),
                new Row(Mark.CHEVRON, "Chevrons point the way the medium is going"),
                new Row(Mark.LOAD_RAMP, "Range bar: rate against the window's own peak"),
                new Row(Mark.DASH_WIRING, "Red tick: the armed redstone setpoint"),
                new Row(Mark.ODOMETER, "Totaliser: everything passed since placement"),
                new Row(Mark.HISTOGRAM, "Distribution: one bar steady, two bars bursty"),
                new Row(Mark.DASH_BUDGET, "Brass dashes: the window mean"),
            }; }
        }
        throw new MatchException(null, null);
    }

    /** A small sample of the real element, not a glyph standing in for it. */
    private static void swatch(GuiGraphics g, Mark mark, int x, int y, float phase) {
        switch (mark) {
            // The three breaker states differ only in the flags and colour passed to
            // PowerArt.breaker. Each is drawn at (x+8, y+4) inside the 18 by 9 sample box.
            case BREAKER_CLOSED -> PowerArt.breaker(g, x + 8, y + 4, true, false, true, 0xFF5FBF7F);
            case BREAKER_OPEN -> PowerArt.breaker(g, x + 8, y + 4, false, false, false, 0xFF56606C);
            case BREAKER_TRIPPED -> PowerArt.breaker(g, x + 8, y + 4, false, true, false, 0xFFCF5C4A);

            case LOAD_RAMP -> {
                // Eighteen one-pixel columns sweep the tint input from 0 to 1.1, so the rightmost
                // column shows the colour used past full rating.
                for (int i = 0; i < 18; i++) {
                    g.fill(x + i, y + 1, x + i + 1, y + 9 - 1, PowerArt.loadTint(i / 17f * 1.1f));
                }
                PduTheme.outline(g, x, y, 18, 9, PowerArt.alpha(0xFF2E3742, 204));
            }
            case CONTINUOUS_TICK -> {
                PowerArt.bar(g, x, y + 1, 18, 7, 0.65f, 0xFF5FBF7F);
                // Marks 80% of the width: round(18 × 0.80) = round(14.4) = 14 pixels in.
                PowerArt.dashedV(g, x + Math.round(18 * 0.80f), y + 1, y + 9 - 1,
                        PowerArt.alpha(0xFF56606C, 238), 2, 2);
            }
            case SHED_HATCH -> {
                g.fill(x, y + 1, x + 18, y + 9 - 1, PowerArt.alpha(0xFFD9A441, 46));
                PowerArt.hatch(g, x, y + 1, 18, 7, PowerArt.alpha(0xFFD9A441, 153), phase);
                PduTheme.outline(g, x, y, 18, 9, PowerArt.alpha(0xFF2E3742, 204));
            }

            case CURRENT -> {
                g.fill(x, y + 4, x + 18, y + 5, PowerArt.alpha(0xFFB08C46, 204));
                PowerArt.currentDots(g, x, y + 4, x + 18, y + 4, 0.8f, 0xFFB08C46, phase, false);
            }

            case DASH_BUDGET -> PowerArt.dashedH(g, x, x + 18, y + 4, PowerArt.alpha(0xFFB08C46, 221), 3, 3);
            case DASH_WIRING -> PowerArt.dashedH(g, x, x + 18, y + 4, PowerArt.alpha(0xFFCF5C4A, 221), 3, 3);
            // Two halves with different tints, split by a dashed divider at the midpoint, x+9.
            case SHED_LINE -> {
                g.fill(x, y + 1, x + 9, y + 9 - 1, PowerArt.alpha(0xFF5FBF7F, 85));
                g.fill(x + 9, y + 1, x + 18, y + 9 - 1, PowerArt.alpha(0xFFCF5C4A, 51));
                PowerArt.dashedV(g, x + 9, y, y + 9, 0xFFCF5C4A, 2, 2);
            }

            // The gradient sits above a thin rule here and below it for DISCHARGE, matching the
            // above/below captions.
            case CHARGE -> {
                g.fillGradient(x, y + 1, x + 18, y + 5,
                        PowerArt.alpha(0xFF5FBF7F, 200), PowerArt.alpha(0xFF5FBF7F, 64));
                g.fill(x, y + 5, x + 18, y + 6, PowerArt.alpha(0xFF56606C, 187));
            }
            case DISCHARGE -> {
                g.fill(x, y + 3, x + 18, y + 4, PowerArt.alpha(0xFF56606C, 187));
                g.fillGradient(x, y + 4, x + 18, y + 9,
                        PowerArt.alpha(0xFFD9A441, 64), PowerArt.alpha(0xFFD9A441, 200));
            }
            case SOC_LINE -> {
                g.fill(x, y + 4, x + 18, y + 5, PowerArt.alpha(0xFF2E3742, 238));
                PowerArt.line(g, x, y + 7, x + 18, y + 2, PowerArt.alpha(0xFFB08C46, 224));
            }
            case FLOOR_LINE -> {
                g.fill(x + 5, y, x + 13, y + 9, 0xFF12161B);
                // A narrow column with a gradient fill, crossed at y+3 by a dashed line wider than
                // the column, standing for the floor.
                g.fillGradient(x + 6, y + 4, x + 12, y + 9,
                        PowerArt.scale(0xFF5FBF7F, 1.20f), PowerArt.scale(0xFF5FBF7F, 0.60f));
                PowerArt.dashedH(g, x + 3, x + 15, y + 3, 0xFFD9A441, 3, 2);
            }

            case BORE -> {
                g.fill(x, y + 1, x + 18, y + 9 - 1, PowerArt.alpha(0xFF2E8FE0, 224));
                for (int i = 0; i < 3; i++) {
                    // Streaks start 7 pixels apart and shift with phase. floorMod wraps each
                    // offset into 0 to 17, even for negative values, and Math.min clips each
                    // 4-pixel streak at the box's right edge.
                    int cx = x + Math.floorMod(Math.round(i * 7 + phase * 0.6f), 18);
                    g.fill(cx, y + 3, Math.min(x + 18, cx + 4), y + 4, PowerArt.alpha(0xFFFFFF, 102));
                }
                PduTheme.outline(g, x, y, 18, 9, 0xFF2E3742);
            }
            case CHEVRON -> {
                for (int i = 0; i < 3; i++) {
                    // Three chevrons 6 pixels apart, each made of two strokes that meet at the
                    // middle row, y+4, to point right.
                    int cx = x + 2 + i * 6;
                    PowerArt.line(g, cx, y + 1, cx + 3, y + 4, PowerArt.alpha(0xFFFFFF, 170));
                    PowerArt.line(g, cx, y + 7, cx + 3, y + 4, PowerArt.alpha(0xFFFFFF, 170));
                }
            }
            case ODOMETER -> {
                for (int i = 0; i < 3; i++) {
                    int cx = x + i * 6;
                    g.fill(cx, y, cx + 5, y + 9, 0xFF12161B);
                    PduTheme.outline(g, cx, y, 5, 9, PowerArt.alpha(0xFF2E3742, 221));
                    g.fill(cx + 2, y + 3, cx + 3, y + 6, 0xFFB08C46);
                }
            }
            case HISTOGRAM -> {
                // Each 3-pixel bar stands on y+9 and grows upward, with bars 4 pixels apart; the
                // heights peak in the middle.
                int[] h = {2, 5, 8, 4, 2};
                for (int i = 0; i < h.length; i++) {
                    int bx = x + i * 4;
                    g.fill(bx, y + 9 - h[i], bx + 3, y + 9, PowerArt.alpha(0xFF5AA9D6, 221));
                }
            }
        }
    }

    /** Trims {@code s} with an ellipsis until it fits in {@code w} pixels. */
    private static String fit(Font font, String s, int w) {
        if (font.width(s) <= w) return s;
        String t = s;
        while (t.length() > 3 && font.width(t + "…") > w) t = t.substring(0, t.length() - 1);
        return t + "…";
    }
}
