/*
 * Paints a Refined Storage panel face from a PanelModel as one of four layouts: a no-data message,
 * a glyph, a short solo card or a full dashboard. paint fills the ground and takes the model's
 * first board. It picks the hero stock with RsReadings.hero and the model's focus item, and the
 * trend window from model.rsWindow. A face scale u, derived from the rect's shorter side,
 * multiplies nearly every size, so each layout grows with the face. The dashboard stacks header,
 * hero, an optional curve and ranked rows from the top down, each in a rect cut from the room the
 * previous part left.
 */
package com.alsator.statsmk3.paint;

import com.alsator.data.WindowedTrend;
import com.alsator.statsmk3.page.RsArt;
import com.alsator.statsmk3.page.RsReadings;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Refined Storage face: a glyph for the smallest level of detail, a single-stock card when the face is
 * short, and otherwise a header, a hero figure, a trend curve and ranked rows of the network's stock.
 */
@OnlyIn(Dist.CLIENT)
public final class RefinedStorageFacePainter {

    /**
     * Height of one ranked row before scaling; drawRows multiplies it by u.
     */
    private static final float ROW_UNIT = 16f;

    private RefinedStorageFacePainter() {
    }

    public static void paint(PanelSurface surface, Rect rect, PanelModel model, Lod lod) {
        Shapes.rect(surface, rect, model.style.ground);
        surface.advanceLayer();

        // Only the first board is ever shown; an empty list gives null and the "No storage
        // network" message.
        RsReadings.Board board = model.refinedStorage.isEmpty() ? null : model.refinedStorage.get(0);
        if (board == null) {
            paintNoData(surface, rect, "No storage network", "Link a Grid to this panel");
            return;
        }
        List<RsReadings.Stock> stocks = board.stock();
        RsReadings.Stock stock = RsReadings.hero(stocks, model.rsFocusItem);
        WindowedTrend.Window window = WindowedTrend.Window.byOrdinal(model.rsWindow);

        // Offline is checked before emptiness, so an offline network reports "Network offline"
        // even when it has stock.
        if (!board.online()) {
            paintNoData(surface, rect, "Network offline", "No controller, or no power");
            return;
        }
        if (stock == null) {
            paintNoData(surface, rect, "Network is empty", "Nothing stored yet");
            return;
        }

        float u = faceScale(rect);
        if (lod.isGlyph()) {
            paintGlyph(surface, rect, stock, window, u);
            return;
        }

        float gap = 6f * u;
        // Solo card when the height left after two gaps is under 86u; with u = 1 (gap 6), a height
        // of 97 leaves 85 and goes solo, while 98 leaves 86 and gets the dashboard.
        if (rect.h - gap * 2f < 86f * u) {
            paintSolo(surface, rect, stock, window, u);
            return;
        }

        float y = rect.y + gap;

        // Without a header, y stays one gap below the top.
        if (lod.showsHeader()) {
            y = drawHeader(surface, rect, board, u, gap, lod);
        }

        Rect body = new Rect(rect.x + gap, y, rect.w - gap * 2f, rect.bottom() - gap - y);
        // A body 10 units tall or less gets nothing beyond the ground and layer.
        if (body.h <= 10f) {
            return;
        }

        // --- hero: the focused stock's figure ---
        float hero = Math.min(body.h * 0.62f, 34f * u);
        // The hero above takes 62% of the body, capped at 34u; a 40-tall body at u = 1 gives 24.8.
        drawHero(surface, new Rect(body.x, body.y, body.w, hero), stock, window, u);
        // The rest starts 3u under the hero; under 12u there is no room for rows and painting
        // stops.
        Rect rest = new Rect(body.x, body.y + hero + 3f * u, body.w, body.h - hero - 3f * u);
        if (rest.h < 12f * u) {
            return;
        }

        // The curve needs a level of detail that does not collapse to primary and a rest wider
        // than 90u and taller than 34u; otherwise the rows get all of it.
        boolean curve = !lod.collapsesToPrimary() && rest.w > 90f * u && rest.h > 34f * u;
        if (curve) {
            // The chart takes 55% of the rest, capped at 44u; a 60-tall rest at u = 1 gives 33,
            // leaving 24 for rows, which is one 16-unit row.
            float chartH = Math.min(rest.h * 0.55f, 44f * u);
            drawCurve(surface, new Rect(rest.x, rest.y, rest.w, chartH), stock, window, u, model.time);
            drawRows(surface, new Rect(rest.x, rest.y + chartH + 3f * u, rest.w, rest.h - chartH - 3f * u),
                    stocks, stock, window, u);
        } else {
            drawRows(surface, rest, stocks, stock, window, u);
        }
    }

    // --- the small faces ---

    private static void paintGlyph(PanelSurface surface, Rect rect, RsReadings.Stock stock,
            WindowedTrend.Window window, float u) {
        // The same trend colour drives the 7% background tint and the arrow.
        int trend = RsArt.trendColor(stock.delta(window), stock.amount());
        Shapes.rect(surface, rect.x, rect.y, rect.w, rect.h, Tokens.alpha(trend, 0.07f));

        // The icon is 40% of the shorter side, centred across and set 16% down.
        float icon = Math.min(rect.w, rect.h) * 0.40f;
        surface.itemIcon(stock.stack(), rect.centerX() - icon * 0.5f, rect.y + rect.h * 0.16f, icon);

        // the amount, with the trend arrow below it
        surface.textCenterV(Text.compact(stock.amount()), rect.centerX(), rect.y + rect.h * 0.72f, 0xFFECEEF2,
                Math.max(1.5f, Math.min(4f, rect.h / 44f)));
        // The amount text above is sized rect.h / 44, clamped to [1.5, 4], so a 132-tall glyph
        // uses 3; the arrow is 4.5% of the height but never under 2.5.
        RsArt.arrow(surface, rect.centerX(), rect.y + rect.h * 0.90f, Math.max(2.5f, rect.h * 0.045f),
                stock.delta(window), trend);
    }

    private static void paintSolo(PanelSurface surface, Rect rect, RsReadings.Stock stock,
            WindowedTrend.Window window, float u) {
        int trend = RsArt.trendColor(stock.delta(window), stock.amount());
        // The icon is 40% of the height but no wider than 26% of the width.
        float icon = Math.min(rect.h * 0.40f, rect.w * 0.26f);
        surface.itemIcon(stock.stack(), rect.x + 4f * u, rect.y + 4f * u, icon);

        // The text column starts right of the icon, with 4u on each side of it.
        float tx = rect.x + 4f * u + icon + 4f * u;
        surface.textV(Text.truncate(surface, stock.name(), rect.right() - 3f - tx, 0.75f * u),
                tx, rect.y + 6f * u + icon * 0.2f, 0xFF98A0AD, 0.75f * u);
        String amount = Text.compact(stock.amount());
        // fitScale gets the room right of tx less 4u, 85% of the icon height, and the bounds 2u
        // and 1u.
        surface.textV(amount, tx, rect.y + 6f * u + icon * 0.70f, 0xFFECEEF2,
                Text.fitScale(surface, amount, rect.right() - 4f * u - tx, icon * 0.85f, 2.0f * u, 1.0f * u));

        // A zero delta reads "steady" plus the window label; otherwise a signed figure precedes
        // the label.
        long delta = stock.delta(window);
        RsArt.arrow(surface, rect.x + 6f * u, rect.bottom() - 7f * u, 3f * u, delta, trend);
        surface.textV(delta == 0 ? "steady " + window.label() : RsArt.signed(delta) + " " + window.label(),
                rect.x + 12f * u, rect.bottom() - 7f * u, trend, 0.75f * u);
    }

    // --- the full dashboard ---

    private static float drawHeader(PanelSurface surface, Rect rect, RsReadings.Board board, float u,
            float gap, Lod lod) {
        float y = rect.y + gap;
        float h = 12f * u;
        // the network's icon
        RsArt.diskGlyph(surface, rect.x + gap, y, h * 0.8f, Tokens.alpha(0xFF31C6D9, 0.85f));
        float left = rect.x + gap + h * 0.8f + 4f * u;

        // With no state the stats are empty and take no width, so the label can use the whole
        // line.
        String stats = board.state() == null ? ""
                : Text.compact(board.state().itemsStored()) + " \u00b7 " + board.state().itemTypes() + " types";
        // The 6-unit padding between label and stats is not scaled by u.
        float statsW = stats.isEmpty() ? 0f : surface.textWidth(stats, 0.75f * u) + 6f;

        String label = Text.truncate(surface, board.label(), rect.right() - gap - statsW - left, 1.0f * u);
        surface.textV(label, left, y + h * 0.42f, Tokens.alpha(0xFF98A0AD, lod.headerAlpha()), 1.0f * u);

        if (!stats.isEmpty()) {
            surface.textRightV(stats, rect.right() - gap, y + h * 0.42f,
                    Tokens.alpha(0xFF5F6773, lod.headerAlpha()), 0.75f * u);
        }

        surface.hairlineH(rect.x + gap, y + h + 2f * u, rect.w - gap * 2f, 0xFF242932);
        // The header takes 17u below the gap: 12u of text, a hairline 2u under it, then 3u more.
        return y + h + 5f * u;
    }

    private static void drawHero(PanelSurface surface, Rect rect, RsReadings.Stock stock,
            WindowedTrend.Window window, float u) {
        int trend = RsArt.trendColor(stock.delta(window), stock.amount());
        // The icon is 72% of the hero height, capped at 26u, and centred vertically.
        float icon = Math.min(rect.h * 0.72f, 26f * u);
        surface.itemIcon(stock.stack(), rect.x, rect.centerY() - icon * 0.5f, icon);

        float tx = rect.x + icon + 5f * u;
        surface.textV(Text.truncate(surface, stock.name(), rect.w - icon - 6f * u, 0.75f * u),
                tx, rect.y + rect.h * 0.24f, 0xFF98A0AD, 0.75f * u);

        // the figure, scaled to fit however many digits it has
        String value = Text.group(stock.amount());
        // Text.group is used here where other figures use Text.compact; fitScale gets the width
        // right of tx, 45% of the height, and the bounds 2u and 0.75u.
        float figureScale = Text.fitScale(surface, value, rect.right() - tx, rect.h * 0.45f, 2.0f * u, 0.75f * u);
        surface.textV(value, tx, rect.y + rect.h * 0.60f, 0xFFECEEF2, figureScale);

        // the delta over the window, as an arrow and a legend
        long delta = stock.delta(window);
        String legend = delta == 0 ? "steady over " + window.label()
                : RsArt.signed(delta) + " in " + window.label();
        // Arrow and legend sit 4u above the bottom, the legend 8u right of tx, truncated 10u short
        // of the edge.
        RsArt.arrow(surface, tx + 2.5f * u, rect.bottom() - 4f * u, 2.8f * u, delta, trend);
        surface.textV(Text.truncate(surface, legend, rect.right() - tx - 10f * u, 0.75f * u),
                tx + 8f * u, rect.bottom() - 4f * u, trend, 0.75f * u);
    }

    private static void drawCurve(PanelSurface surface, Rect rect, RsReadings.Stock stock,
            WindowedTrend.Window window, float u, float time) {
        int stroke = RsArt.trendColor(stock.delta(window), stock.amount());
        // The stroke uses the same trend colour as the hero; the model time is passed to the chart
        // unchanged.
        RsArt.chart(surface, rect, stock, window, stroke, time);
    }

    private static void drawRows(PanelSurface surface, Rect rect, List<RsReadings.Stock> stocks,
            RsReadings.Stock focus, WindowedTrend.Window window, float u) {
        float rowH = ROW_UNIT * u;
        // Capacity is the floor of height over row height; a 50-tall rect at u = 1 holds 3 rows.
        int capacity = Math.max(0, (int) (rect.h / rowH));
        if (capacity == 0) {
            return;
        }
        // The peak spans every stock, including the hero, so each bar is relative to the largest
        // stock on the network.
        long domain = RsArt.peak(stocks);

        int row = 0;
        for (RsReadings.Stock stock : stocks) {
            // row counts only drawn rows, so skipping the hero does not use up a slot.
            if (row >= capacity) {
                break;
            }
            if (focus != null && stock.itemId().equals(focus.itemId())) {
                continue; // the hero already shows this stock
            }
            // Each slot is 1u shorter than the row pitch, leaving a gap between rows.
            Rect slot = new Rect(rect.x, rect.y + row * rowH, rect.w, rowH - 1f * u);
            if (slot.bottom() > rect.bottom()) {
                break;
            }
            drawFaceRow(surface, slot, stock, window, u, domain);
            row++;
        }
    }

    /** One ranked row: icon, name, trend arrow and amount, over a bar scaled to the peak stock. */
    private static void drawFaceRow(PanelSurface surface, Rect rect, RsReadings.Stock stock,
            WindowedTrend.Window window, float u, long domain) {
        int trend = RsArt.trendColor(stock.delta(window), stock.amount());

        // the amount rides as a mark along the bottom of the row, scaled to the largest stock
        if (domain > 0) {
            // Dividing in double keeps large long amounts precise; an amount of 250 against a peak
            // of 1000 in a 200-wide row gives a 50-wide mark, never under 1. A peak of 0 draws no
            // mark.
            float mark = Math.max(1f, rect.w * (float) ((double) stock.amount() / domain));
            Shapes.rect(surface, rect.x, rect.bottom() - 1f * u, mark, 1f * u, Tokens.alpha(0xFF323844, 0.80f));
        }

        // The icon is capped at 11u and stays 2u shorter than the row.
        float icon = Math.min(rect.h - 2f * u, 11f * u);
        surface.itemIcon(stock.stack(), rect.x, rect.centerY() - icon * 0.5f, icon);

        // the name gets whatever room the amount leaves
        String amount = Text.compact(stock.amount());
        float amountW = surface.textWidth(amount, 0.75f * u);
        float nameX = rect.x + icon + 3f * u;
        // The name gets what remains after the amount and 12u for the arrow and spacing, but never
        // less than 10.
        String name = Text.truncate(surface, stock.name(), Math.max(10f, rect.right() - amountW - 12f * u - nameX),
                0.75f * u);
        surface.textV(name, nameX, rect.centerY(), 0xFF98A0AD, 0.75f * u);

        RsArt.arrow(surface, rect.right() - amountW - 6f * u, rect.centerY(), 2.2f * u, stock.delta(window), trend);

        surface.textRightV(amount, rect.right(), rect.centerY(), 0xFFECEEF2, 0.75f * u);
    }

    private static void paintNoData(PanelSurface surface, Rect rect, String line, String detail) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        // These sizes are fixed and not scaled by u; the 14-wide disk glyph is centred 20 above
        // the headline.
        RsArt.diskGlyph(surface, cx - 7f, cy - Text.lineHeight(1.5f) - 20f, 14f, Tokens.alpha(0xFF31C6D9, 0.45f));
        surface.textCenter(line, cx, cy - Text.lineHeight(1.5f), 0xFF5F6773, 1.5f);
        surface.textCenter(detail, cx, cy + 4f, 0xFF5F6773, 0.75f);
    }

    private static float faceScale(Rect rect) {
        // The square root makes the scale grow slowly; a 92 short side gives 1, 368 gives 2, and
        // 30 gives 0.57, clamped up to 0.6.
        return Math.max(0.6f, Math.min(2.4f, (float) Math.sqrt(Math.min(rect.w, rect.h) / 92f)));
    }

}
