/*
 * Draws the client-side Refined Storage page from a board of stock readings. page() is the single
 * entry point: it resolves the hero stock, then lays out the header, the hero card, and a
 * right-hand rail holding the network card, the stock header and the scrollable stock list. Every
 * region comes from the same content rect and selector flag through body, heroBox, rail and
 * listBox, so drawing and hit-testing agree on placement. Inside the hero card, height is handed
 * out top-down: icon and name, the large amount, the delta line, the chart, the stat strip, then
 * the window comparison and network curve only if enough height is left. Direction colour always
 * comes from trendColor, which judges a change against the stock's size. All members are static
 * and hold no state between calls, so each frame redraws purely from its arguments.
 */
package com.alsator.statsmk3.page;

import com.alsator.data.WindowedTrend;
import com.alsator.rs.RsNetworkState;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Refined Storage page: a header, a hero card for one stock, and a side rail with the network totals and a
 * scrollable stock list.
 *
 * <p>The hero card answers whether the chosen stock is rising or falling, and how far it has moved over the window the
 * player picked. Network-wide quantities (total items, capacity) live on a side card rather than on the hero.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class RsArt {

    // Refined Storage palette and the trend colours used across the page.
    public static final int RS = 0xFF31C6D9;
    public static final int RS_DEEP = 0xFF1B8CA0;
    public static final int RS_DIM = 0xFF0F2F37;
    public static final int UP = 0xFF34D399;
    public static final int DOWN = 0xFFFBBF24;
    public static final int FLAT = 0xFF5F6773;

    /**
     * Fixed header band; body() starts this far below content.y, and header() draws its bottom
     * rule at this edge.
     */
    public static final float HEADER_H = 60F;

    /** Relative spread beneath which a stock reads as held rather than moved. */
    private static final float STEADY_AT = 0.02F;

    /** Relative spread at or above which a stock reads as volatile. */
    private static final float VOLATILE_AT = 0.12F;

    /** Side rail beside the graph - the network-wide read. */
    public static final float RAIL_W = 268F;
    /**
     * Spacing between the hero card and the rail, and between the network card and the stock
     * header below it.
     */
    public static final float GAP = 10F;
    /** Network card above the stock list in the rail. */
    public static final float NETWORK_CARD_H = 150F;
    /** Height of the picker row when several networks are linked. */
    public static final float SELECTOR_H = 30F;
    /**
     * Height of each stock row; stockList also multiplies it by the row count to decide whether
     * the list overflows its box.
     */
    public static final float ROW_H = 30F;

    /**
     * Static helpers only; there is no instance.
     */
    private RsArt() {}

    /**
     * The device as a silhouette: a disk body with its top corner notched. Drawn rather than iconed so the palette
     * stays this page's own.
     */
    public static void diskGlyph(PanelSurface s, float x, float y, float size, int tint) {
        // For a 26 px glyph the notch is about 6.8 px along each edge; the triangle below
        // overwrites the top-right corner of the body with that cut.
        float notch = size * 0.26F;
        // Corner radius is 12% of the size, so the glyph keeps its shape at any scale.
        Shapes.roundedRect(s, new Rect(x, y, size, size), size * 0.12F, tint);
        // cut the corner by drawing the surface colour over it
        s.tri(x + size - notch, y, 0xFF0A0B0E, x + size, y, 0xFF0A0B0E, x + size, y + notch, 0xFF0A0B0E);
        // the "label" the disk carries
        Shapes.rect(s, x + size * 0.30F, y + size * 0.08F, size * 0.34F, size * 0.34F, Tokens.mix(tint, 0xFF0A0B0E, 0.72F));
        // and the stack of platters under it
        Shapes.rect(s, x + size * 0.18F, y + size * 0.56F, size * 0.64F, size * 0.30F, Tokens.mix(tint, 0xFF0A0B0E, 0.55F));
    }

    /**
     * The brand lockup for Refined Storage.
     *
     * @param cy centre line
     * @param a  0..1 opacity of the lockup
     * @return the width consumed, so the caller can place whatever follows
     */
    public static float brand(PanelSurface s, float x, float cy, float scale, float a) {
        // At scale 1 the glyph is 11 px square, centred on cy, and the two words sit 6 px above
        // and below that centre line.
        float disk = 11F * scale;
        diskGlyph(s, x, cy - disk * 0.5F, disk, Tokens.alpha(RS, 0.85F * a));
        float tx = x + disk + 5F * scale;
        s.textV(Text.track("REFINED"), tx, cy - 6F * scale, Tokens.alpha(RS, a), 0.75F * scale);
        s.textV(Text.track("STORAGE"), tx, cy + 6F * scale, Tokens.alpha(RS_DEEP, a), 0.75F * scale);
        // Returned width is glyph + 5 px gap + the wider of the two tracked words; header() adds
        // this to its own x to place the network label after the lockup.
        return disk + 5F * scale + Math.max(s.textWidth(Text.track("REFINED"), 0.75F * scale),
                s.textWidth(Text.track("STORAGE"), 0.75F * scale));
    }

    /** The grid item on a small card, falling back to the disk glyph when the item is not available. */
    public static void sourceBadge(PanelSurface s, float x, float y, float size) {
        s.card(new Rect(x, y, size, size), 4F, Tokens.alpha(RS_DIM, 0.9F), Tokens.alpha(RS_DEEP, 0.5F));
        // Both a null result and an empty stack fall back to the glyph, drawn at 56% of the badge
        // and inset 22% on each side.
        ItemStack grid = RsReadings.stackOf("refinedstorage:grid");
        if (grid == null || grid.isEmpty()) {
            diskGlyph(s, x + size * 0.22F, y + size * 0.22F, size * 0.56F, Tokens.alpha(RS, 0.6F));
            return;
        }
        s.itemIcon(grid, x + size * 0.16F, y + size * 0.16F, size * 0.68F);
    }

    /** The body region: everything below the header and the optional network selector. */
    public static Rect body(Rect content, boolean hasSelector) {
        // Example: content.y 0 and bottom 400 with a selector gives y = 0 + 60 + 30 = 90 and a
        // body 310 tall; without one, y = 60 and height 340.
        float y = content.y + HEADER_H + (hasSelector ? SELECTOR_H : 0F);
        return new Rect(content.x, y, content.w, content.bottom() - y);
    }

    /** The hero card's outer rect. */
    public static Rect heroBox(Rect content, boolean hasSelector) {
        Rect body = body(content, hasSelector);
        // Width is the body minus the rail and gap, but at least 180; a 800 px body gives 800 -
        // 268 - 10 = 522. Below a 458 px body the 180 floor takes over.
        return new Rect(body.x, body.y, Math.max(180F, body.w - RAIL_W - GAP), body.h);
    }

    /** The side rail: full body height so its stock list can breathe. */
    public static Rect rail(Rect content, boolean hasSelector) {
        Rect body = body(content, hasSelector);
        // Right-aligned to the body and as tall as it, so the rail's right edge always matches
        // content's right edge.
        return new Rect(body.right() - RAIL_W, body.y, RAIL_W, body.h);
    }

    /** What is left of the rail for a stock list, once the network card and its gap are taken out. */
    public static Rect listBox(Rect content, boolean hasSelector) {
        Rect rail = rail(content, hasSelector);
        float top = rail.y + NETWORK_CARD_H + GAP + 20F; // the card, then headroom for the stock label
        // The list keeps at least 20 px even when the rail is shorter than the card, gap and label
        // headroom together (150 + 10 + 20 = 180 px).
        return new Rect(rail.x, top, rail.w, Math.max(20F, rail.bottom() - top));
    }

    /**
     * The whole RS page: the header, the hero card, and the side rail with its stock list. One entry point means one
     * place that decides where the pieces sit.
     *
     * @param scroll how far the stock list is scrolled, in pixels
     */
    public static void page(PanelSurface s, Rect content, RsReadings.Board board, int connected,
                            WindowedTrend.Window window, String heroId, double heroAmount, float graphPhase, float scroll,
                            String hoverId, RowSink rows) {
        // The selector band appears only with two or more links; the same flag goes to every
        // geometry helper so the hero, rail and list all shift down together.
        boolean selector = connected > 1;
        // 250 px on the header's right is kept clear of the network label; header() truncates the
        // label against it.
        header(s, content, board, connected, 250F);
        // With no board, only the header and a centred empty card are drawn; no rows are reported
        // to the sink.
        if (board == null) {
            empty(s, body(content, selector), "No Refined Storage network linked",
                    "Point a Display Link at a Grid or Controller and target this panel");
            return;
        }
        List<RsReadings.Stock> stock = board.stock();
        // Resolved through RsReadings.hero; stockList resolves it again from the same list and id
        // so the highlighted row matches this card.
        RsReadings.Stock hero = RsReadings.hero(stock, heroId);
        hero(s, heroBox(content, selector), hero, board.state(), window, heroAmount, graphPhase);

        Rect rail = rail(content, selector);
        networkCard(s, new Rect(rail.x, rail.y, rail.w, NETWORK_CARD_H), board.state());
        // Total is the larger of the list size and the network's type count, so "shown of total"
        // appears only when the network reports more types than the list carries.
        stockHeader(s, new Rect(rail.x, rail.y + NETWORK_CARD_H + GAP, rail.w, 18F), stock.size(),
                board.state() == null ? stock.size() : Math.max(stock.size(), board.state().itemTypes()), window);
        // A null hover id becomes "" so the equals test in stockList is never handed null.
        stockList(s, listBox(content, selector), stock, heroId, window, scroll, hoverId == null ? "" : hoverId, rows);
    }

    /** Receives the rect of every stock row as it is laid out, with the row's item id. */
    public interface RowSink {
        /**
         * Called once per stock in list order, including rows scrolled out of view, so hit-testing
         * can cover the whole list.
         */
        void row(Rect rect, String id);
    }

    /**
     * The stock list, as interactive rows. Scrolling is the caller's job and arrives as {@code scroll}; this method
     * draws from the offset, reports every row for hit-testing, and clips so a row half off the top is not drawn over
     * the header.
     */
    public static void stockList(PanelSurface s, Rect box, List<RsReadings.Stock> stock, String heroId,
                                  WindowedTrend.Window window, float scroll, String hoverId, RowSink rows) {
        // An empty list draws only the message and reports no rows.
        if (stock.isEmpty()) {
            s.textCenterV("Network is empty", box.centerX(), box.y + 24F, FLAT, 0.75F);
            return;
        }
        // Peak is taken over the whole list, not just visible rows, so abundance bars keep one
        // scale while scrolling.
        long peak = peak(stock);
        // Compare against the same hero the card shows, so the highlighted row matches it.
        RsReadings.Stock hero = RsReadings.hero(stock, heroId);
        // Example: ten rows need 306 px; in a 250 px box that overflows, so rows narrow by 6 px
        // and leave a gutter along the right edge.
        boolean scrolling = stock.size() * ROW_H + 6F > box.h;
        float w = scrolling ? box.w - 6F : box.w;
        // Clip and unclip must stay paired; an early return between them would leave later drawing
        // clipped.
        s.clip(box);
        // The scroll offset moves every row up; with scroll 45 the first row starts at box.y - 45
        // and the second at box.y - 15, which is drawn and clipped at the top.
        float y = box.y - scroll;
        for (RsReadings.Stock st : stock) {
            Rect row = new Rect(box.x, y, w, ROW_H);
            y += ROW_H;
            if (rows != null) {
                rows.row(row, st.itemId());
            }
            // Only rows lying wholly above or wholly below the box are skipped; a partly visible
            // row is drawn and the clip trims it.
            if (row.bottom() < box.y || row.y > box.bottom()) {
                continue; // off-screen rows are still reported, but not drawn
            }
            stockRow(s, row, st, window, hero != null && hero.itemId().equals(st.itemId()),
                    st.itemId().equals(hoverId), peak);
        }
        s.unclip();
        // a rule along the top edge of the list
        Shapes.rect(s, box.x, box.y - 1F, box.w, 1F, 0xFF242932);
    }

    /**
     * Draws the source badge and brand lockup, the network label truncated to leave reservedRight
     * + 96 px free, then a status dot and word under it, plus a link count when several networks
     * are linked.
     */
    public static void header(PanelSurface s, Rect content, RsReadings.Board board, int connected, float reservedRight) {
        Rect hdr = new Rect(content.x, content.y, content.w, HEADER_H);
        sourceBadge(s, hdr.x, hdr.y + 6F, 26F);
        // Brand starts after the 26 px badge and a 7 px gap.
        float tx = hdr.x + 26F + 7F;
        float brandW = brand(s, tx, hdr.y + 19F, 1F, 1F);
        // Label x repeats the brand start, then adds the brand's returned width and 14 px.
        float identityX = hdr.x + 26F + 7F + brandW + 14F;
        boolean online = board != null && board.online();
        // Truncation width never drops below 40 px, even when the reserve would leave less;
        // offline and unlinked labels are drawn dimmer.
        s.textV(Text.truncate(s, board == null ? "No network linked" : board.label(),
                        Math.max(40F, hdr.right() - reservedRight - identityX - 96F), 1.5F),
                identityX, hdr.y + 17F, online ? 0xFFECEEF2 : 0xFF98A0AD, 1.5F);
        // Three cases: no board, online board, offline board; stateColor below follows the same
        // split.
        String state = board == null ? "UNLINKED" : online ? "ONLINE" : "OFFLINE";
        int stateColor = board == null ? FLAT : online ? UP : 0xFFFF5A47;
        float px = identityX + 5F;
        Shapes.circle(s, px, hdr.y + 35F, 3F, stateColor);
        s.textV(Text.track(state), px + 8F, hdr.y + 35F, stateColor, 0.75F);
        // The link count sits after the tracked state word plus a 12 px gap.
        if (connected > 1) {
            s.textV(connected + " networks linked", px + 8F + s.textWidth(Text.track(state), 0.75F) + 12F,
                    hdr.y + 35F, FLAT, 0.75F);
        }
        Shapes.rect(s, hdr.x, hdr.bottom() - 1F, hdr.w, 1F, 0xFF242932);
    }

    /**
     * The hero card: the stock the eye is sent to first. The amount is set huge; direction is carried by colour,
     * arrow and the change line together so it never depends on reading a sign.
     */
    public static void hero(PanelSurface s, Rect box, RsReadings.Stock stock, RsNetworkState state,
                             WindowedTrend.Window window, double animAmount, float graphPhase) {
        // The frame is drawn before the null check so an empty hero still shows its card.
        s.card(box, 12F, 0xFF111318, 0xFF242932);
        if (stock == null) {
            s.textCenterV("Nothing in this network yet", box.centerX(), box.centerY(), FLAT, 1F);
            return;
        }

        // Padding is 6% of the width, capped at 18; a 200 px card gets 12 px.
        float pad = Math.min(18F, box.w * 0.06F);
        // Icon is 14% of the card height, clamped to 20..48: a 500 px card gives 48, a 200 px card
        // 28.
        float iconSize = Math.min(48F, Math.max(20F, box.h * 0.14F));
        Rect iconBox = new Rect(box.x + pad, box.y + pad, iconSize, iconSize);
        s.card(iconBox, 4F, 0xFF171A21, 0xFF323844);
        s.itemIcon(stock.stack(), iconBox.x + iconSize * 0.14F, iconBox.y + iconSize * 0.14F, iconSize * 0.72F);

        float nameX = iconBox.right() + 12F;
        float nameW = box.right() - pad - nameX;
        // Name and item id share one truncation width running from the icon to the right padding.
        s.textV(Text.truncate(s, stock.name(), nameW, 2F), nameX, iconBox.y + iconSize * 0.34F, 0xFFECEEF2, 2F);
        s.textV(Text.truncate(s, stock.itemId(), nameW, 0.75F), nameX, iconBox.y + iconSize * 0.74F, FLAT, 0.75F);

        // The large amount is centred 30 px below the icon.
        float bigY = iconBox.bottom() + 30F;
        // Drawn from animAmount rather than stock.amount(), so the caller controls the value
        // shown.
        String number = Text.group(Math.round(animAmount));
        // Scale starts at 4 and fitScale steps it down until the number fits inside the padding.
        float bigScale = fitScale(s, number, box.w - pad * 2F, 4F);
        s.text(number, box.x + pad, bigY - Text.lineHeight(bigScale) * 0.5F, 0xFFECEEF2, bigScale);

        long delta = stock.delta(window);
        float perMinute = stock.perMinute(window);
        // Colour comes from the window delta judged against the current amount, not from the raw
        // delta.
        int tone = trendColor(delta, stock.amount());
        float deltaY = bigY + Text.lineHeight(bigScale) * 0.5F + 14F;
        arrow(s, box.x + pad + 4F, deltaY, 5F, delta, tone);
        // A zero delta reads "no change in <window>"; otherwise a signed compact number.
        String change = delta == 0 ? "no change in " + window.label() : signed(delta) + " in " + window.label();
        s.textV(change, box.x + pad + 14F, deltaY, tone, 1F);
        // The per-minute rate is appended only at 0.05/min or more, placed after the change text.
        if (Math.abs(perMinute) >= 0.05F) {
            s.textV(rate(perMinute), box.x + pad + 18F + s.textWidth(change, 1F), deltaY, FLAT, 1F);
        }

        // The graph takes whatever height is left once the fixed bands below it are carved out, capped at 320.
        float bandsY = deltaY + 16F;
        // Height left between the bands' top and the bottom padding decides which optional rows
        // fit.
        float spare = box.bottom() - pad - bandsY;
        // The window comparison needs more than 230 px spare; the network curve also needs a
        // network state and more than 322 px.
        boolean showSpread = spare > 230F;
        boolean showNetwork = state != null && spare > 322F;
        float statsH = 34F, windowH = 46F, gaps = 6F + (showSpread ? windowH + 8F : 0F);
        // Graph height is spare minus the 34 px stats row, 84 px if the network curve shows, and 6
        // px gap plus 54 px if the comparison shows, clamped to 30..320. Spare 400 with both: 400
        // - 34 - 84 - 60 = 222. Spare 700 with both: 522, capped at 320.
        float graphH = Math.max(30F, Math.min(spare - statsH - (showNetwork ? 84F : 0F) - gaps, 320F));
        // The stat strip sits 6 px below the graph, whatever height the graph got.
        float statsY = bandsY + graphH + 6F;
        chart(s, new Rect(box.x + pad, bandsY, box.w - pad * 2F, graphH), stock, window, tone, graphPhase);
        statStrip(s, new Rect(box.x + pad, statsY, box.w - pad * 2F, statsH), stock, window);

        // A running y for the optional rows, starting 8 px below the stat strip.
        float cursor = statsY + statsH + 8F;
        if (showSpread) {
            windowCompare(s, new Rect(box.x + pad, cursor, box.w - pad * 2F, windowH), stock, window);
            cursor += windowH + 8F;
        }
        if (showNetwork) {
            // The network curve takes everything down to the bottom padding, at least 40 px; any
            // height the 320 cap kept from the graph ends up here.
            networkCurve(s, new Rect(box.x + pad, cursor, box.w - pad * 2F, Math.max(40F, box.bottom() - pad - cursor)),
                    state, window);
        }
    }

    /** How the network's own total item count moved over the window. */
    public static void networkCurve(PanelSurface s, Rect box, RsNetworkState state, WindowedTrend.Window window) {
        // A box under 80×30 or a missing state draws nothing, not even the card.
        if (box.w < 80F || box.h < 30F || state == null) {
            return;
        }
        s.card(box, 4F, 0xFF0A0B0E, 0xFF242932);
        s.textV(Text.track("NETWORK TOTAL"), box.x + 8F, box.y + 11F, FLAT, 0.75F);
        s.textRightV(Text.group(state.itemsStored()), box.right() - 8F, box.y + 11F, 0xFF98A0AD, 0.75F);

        // Series of network totals for the chosen window.
        float[] series = state.totalSeries(window);
        // Inner plot area below the title row.
        Rect g = box.inset(8F, 20F, 8F, 7F);
        // Fewer than two samples cannot make a line, so a placeholder is drawn inside the card
        // instead.
        if (series.length < 2 || g.h < 8F) {
            s.textCenterV("collecting", g.centerX(), g.centerY(), FLAT, 0.75F);
            return;
        }
        float lo = series[0], hi = series[0];
        for (float v : series) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // A span of at least 1 keeps a flat series from dividing by zero; it then sits on the
        // lower margin.
        float span = Math.max(1F, hi - lo);
        // The curve widens with the number of samples, right-aligned, and fills the plot at 60 of them.
        float fill = Math.min(1F, Math.max(0.12F, (series.length - 1) / 59F));
        // Example: 30 samples give 29/59 ≈ 0.49 of the width, pinned to the right; 2 samples give
        // 1/59, raised to the 0.12 floor.
        Rect plot = new Rect(g.right() - g.w * fill, g.y, g.w * fill, g.h);

        float[] pts = new float[series.length * 2];
        for (int i = 0; i < series.length; i++) {
            // Samples are evenly spaced across the plot, oldest at the left.
            pts[i * 2] = plot.x + plot.w * i / (series.length - 1);
            // Values use the middle 86% of the height: the lowest sits 7% above the bottom, the
            // highest 7% below the top.
            pts[i * 2 + 1] = plot.bottom() - plot.h * 0.86F * (series[i] - lo) / span - plot.h * 0.07F;
        }
        // Colour follows where the total was *going*, from first sample to last.
        int tone = trendColor((long) (series[series.length - 1] - series[0]), state.itemsStored());
        // Fill first, then the line, so the line is drawn over its own shading.
        s.areaFill(pts, series.length, plot.bottom(), Tokens.alpha(tone, 0.18F), Tokens.alpha(tone, 0.0F));
        s.polyline(pts, series.length, 1.4F, Tokens.alpha(tone, 0.90F));
    }

    /**
     * Where this stock sits against every window at once, and how far it wandered in each, so all windows can be
     * compared side by side.
     */
    public static void windowCompare(PanelSurface s, Rect box, RsReadings.Stock stock, WindowedTrend.Window window) {
        // Cells need at least 150×30 overall; otherwise the row is left blank.
        if (box.w < 150F || box.h < 30F) {
            return;
        }
        // One cell per Window constant, in declaration order.
        WindowedTrend.Window[] order = WindowedTrend.Window.values();
        float gap = 6F;
        // Cells split the width after the gaps; with four windows in 500 px each cell is (500 -
        // 18) / 4 = 120.5 px.
        float cellW = (box.w - gap * (order.length - 1)) / order.length;
        for (int i = 0; i < order.length; i++) {
            WindowedTrend.Window live = order[i];
            Rect cell = new Rect(box.x + i * (cellW + gap), box.y, cellW, box.h);
            // The selected window is matched by identity and gets a lighter fill and an accent
            // border.
            boolean active = live == window;
            // The window currently driving the big curve is picked out.
            s.card(cell, 4F, active ? 0xFF171A21 : 0xFF111318, active ? Tokens.alpha(RS, 0.45F) : 0xFF242932);

            // Seconds of history actually held for this window.
            int measured = stock.coverageSeconds(live);
            s.textV(Text.track(live.label().toUpperCase(Locale.ROOT)), cell.x + 8F, cell.y + 12F,
                    active ? 0xFF98A0AD : FLAT, 0.75F);
            // A window not yet fully covered says how much of it has been seen.
            if (measured < live.spanSeconds()) {
                // Zero or negative coverage reads "no data"; otherwise the covered span, e.g. "45s
                // so far".
                s.textRightV(measured <= 0 ? "no data" : duration(measured) + " so far",
                        cell.right() - 8F, cell.y + 12F, FLAT, 0.75F);
            }
            // Each cell has its own delta and colour, so one cell may rise while another falls.
            long delta = stock.delta(live);
            int tone = trendColor(delta, stock.amount());
            arrow(s, cell.x + 12F, cell.y + 30F, 4F, delta, tone);
            // "steady" only for a delta of exactly zero; a tiny nonzero delta still shows its
            // number while trendColor may colour it flat.
            s.textV(delta == 0 ? "steady" : signed(delta), cell.x + 21F, cell.y + 30F, tone, 1F);
            // The spread tells a steady stock from a noisy one with the same net change.
            s.textRightV("\u03c3 " + Text.compact(stock.spread(live)), cell.right() - 8F, cell.y + 30F, FLAT, 0.75F);
        }
    }

    /**
     * The history traced, and the shape made legible: a filled area under the line, three gridlines, and the standard
     * deviation around the mean as a faint band. Without the band a flat line cannot be told from a noisy one.
     */
    public static void chart(PanelSurface s, Rect box, RsReadings.Stock stock, WindowedTrend.Window window,
                              int tone, float graphPhase) {
        // Boxes under 20×16 draw nothing.
        if (box.w < 20F || box.h < 16F) {
            return;
        }
        s.card(box, 4F, 0xFF0A0B0E, 0xFF242932);
        // Both the series and its covered seconds come from RsReadings for the same window, so the
        // width and the axis label match the samples.
        float[] series = RsReadings.seriesFor(stock, window);
        int covered = RsReadings.coveredSeconds(stock, window);

        // Inner plot area, inset from the card with more room at the bottom for the axis labels.
        Rect g = box.inset(8F, 8F, 8F, 14F);
        // three gridlines: enough to judge a slope, few enough that they do not become furniture
        for (int i = 1; i < 4; i++) {
            // Lines at one, two and three quarters of the height.
            float y = g.y + g.h * i / 4F;
            s.hairlineH(g.x, y, g.w, Tokens.alpha(0xFF242932, 0.55F));
        }
        // Under two samples the gridlines and axis still show, with a placeholder.
        if (series.length < 2) {
            s.textCenterV("collecting", g.centerX(), g.centerY(), FLAT, 0.75F);
            axis(s, box, window, covered);
            return;
        }

        float lo = series[0], hi = series[0];
        for (float v : series) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // A range of at least 1 keeps a flat series from dividing by zero.
        float vr = Math.max(1F, hi - lo);
        // a little headroom so the line never kisses the card edge and reads as clipped
        float floor = lo - vr * 0.10F;
        // Ten percent headroom each side: lo 100 and hi 200 give a floor of 90 and a ceiling of
        // 210.
        float ceil = hi + vr * 0.10F;

        // The curve is right-aligned and only as wide as the part of the window the samples actually cover.
        float coverage = window.spanSeconds() <= 0 ? 1F
                : Math.min(1F, Math.max(0.12F, covered / (float) window.spanSeconds()));
        // Example: 300 s covered of a 3600 s window is 0.083, raised to the 0.12 floor; full
        // coverage uses the whole width.
        Rect plot = new Rect(g.right() - g.w * coverage, g.y, g.w * coverage, g.h);

        float[] pts = new float[series.length * 2];
        for (int i = 0; i < series.length; i++) {
            float tx = plot.x + (series.length == 1 ? plot.w : plot.w * i / (series.length - 1));
            // Value mapped between floor and ceiling: with floor 90 and ceiling 210, a value of
            // 150 lands at mid-height.
            float ty = plot.bottom() - plot.h * (series[i] - floor) / (ceil - floor);
            pts[i * 2] = tx;
            pts[i * 2 + 1] = ty;
        }

        // The shaded mass under the line, then the line itself.
        s.areaFill(pts, series.length, plot.bottom(), Tokens.alpha(tone, 0.26F), Tokens.alpha(tone, 0.0F));
        // Line width 2, drawn over the fill.
        s.polyline(pts, series.length, 2F, tone);

        // A band of one standard deviation around the mean, then the mean itself.
        double mean = meanOf(series), sd = sigmaOf(series, mean);
        // A perfectly flat series has no band; only the mean line is drawn.
        if (sd > 0D) {
            float upper = plot.bottom() - plot.h * (float) (mean + sd - floor) / (ceil - floor);
            float lower = plot.bottom() - plot.h * (float) (mean - sd - floor) / (ceil - floor);
            // Band edges are clamped to the plot, so a wide deviation cannot paint past the card.
            float top = Math.max(plot.y, upper);
            float bottom = Math.min(plot.bottom(), lower);
            Shapes.rect(s, plot.x, top, plot.w, bottom - top, Tokens.alpha(0xFF54637A, 0.07F));
            s.hairlineH(plot.x, top, plot.w, Tokens.alpha(0xFF54637A, 0.35F));
            s.hairlineH(plot.x, bottom, plot.w, Tokens.alpha(0xFF54637A, 0.35F));
        }
        // The mean line is drawn even when the band is skipped.
        float meanY = plot.bottom() - plot.h * (float) (mean - floor) / (ceil - floor);
        s.hairlineH(plot.x, meanY, plot.w, Tokens.alpha(0xFF54637A, 0.80F));
        // The dot breathes while the stock is moving - it is a live now-marker.
        float p = Math.abs(stock.delta(window)) > 0 ? 2.6F + 0.9F * (float) Math.sin(graphPhase * 3.2F) : 2.6F;
        // The last point is the newest sample; its dot has radius 2.6, swinging by 0.9 with
        // graphPhase while the window delta is nonzero.
        Shapes.circle(s, pts[pts.length - 2], pts[pts.length - 1], p, tone);

        // Range as corner labels: two numbers instead of a ruler.
        s.textV(Text.compact(hi), g.x + 3F, g.y + 5F, FLAT, 0.75F);
        // The labels show the raw lo and hi, not the padded floor and ceiling, so they name real
        // sample values.
        s.textV(Text.compact(lo), g.x + 3F, g.bottom() - 5F, FLAT, 0.75F);
        // Axis text is drawn last so it sits over the card edge area.
        axis(s, box, window, covered);
    }

    /** The time axis shows the span actually covered, never a span it did not see. */
    private static void axis(PanelSurface s, Rect box, WindowedTrend.Window window, int covered) {
        // A partly covered window shows the covered span, e.g. "-5m so far"; full coverage and
        // zero coverage both fall back to the window's own label.
        s.textV(covered < window.spanSeconds() && covered > 0 ? "-" + duration(covered) + " so far" : "-" + window.label(),
                box.x + 8F, box.bottom() - 7F, FLAT, 0.75F);
        // The right end is always "now", matching the right-aligned plot.
        s.textRightV("now", box.right() - 8F, box.bottom() - 7F, FLAT, 0.75F);
    }

    /** Spread, steadiness and outlook for the active window - the numbers that justify the curve. */
    public static void statStrip(PanelSurface s, Rect box, RsReadings.Stock stock, WindowedTrend.Window window) {
        // Under 60×18 the strip is skipped entirely.
        if (box.w < 60F || box.h < 18F) {
            return;
        }
        // Three equal columns: spread, steadiness, outlook.
        float col = box.w / 3F;
        float sd = stock.spread(window);
        // Relative spread drives the steadiness grade; the absolute value is shown only in the
        // first column.
        float rel = stock.relativeSpread(window);

        cellStat(s, new Rect(box.x, box.y, col, box.h), "SPREAD", "\u03c3 " + Text.compact(sd), 0xFF98A0AD);

        String stability;
        int stabilityTone;
        // Examples: rel 0.015 reads STEADY, 0.05 VARIABLE, 0.2 VOLATILE; the bounds 0.02 and 0.12
        // fall into the higher grade.
        if (rel < STEADY_AT) {
            stability = "STEADY";
            stabilityTone = UP;
        } else if (rel < VOLATILE_AT) {
            stability = "VARIABLE";
            stabilityTone = DOWN;
        } else {
            stability = "VOLATILE";
            stabilityTone = 0xFFFF5A47;
        }
        // The percentage follows the grade: rel 0.034 shows "3.4%".
        cellStat(s, new Rect(box.x + col, box.y, col, box.h), "STEADINESS",
                stability + "  " + String.format(Locale.ROOT, "%.1f%%", rel * 100F), stabilityTone);

        float rate = stock.perMinute(window);
        String outlook;
        int outlookTone;
        // Falling faster than 0.01/min with stock left: minutes left = amount / -rate. Amount 600
        // at -20/min gives 30 minutes, shown as duration(1800) = "30m" and coloured DOWN because
        // it lies between 10 and 60.
        if (rate < -0.01F && stock.amount() > 0) {
            float minutesLeft = stock.amount() / -rate;
            outlook = "empty in " + duration(Math.round(minutesLeft * 60F));
            outlookTone = minutesLeft < 10F ? 0xFFFF5A47 : minutesLeft < 60F ? DOWN : 0xFF98A0AD;
        } else if (rate > 0.01F) {
            outlook = "growing";
            outlookTone = UP;
        } else {
            // Everything else holds, including a falling rate when the amount is already zero.
            outlook = "holding";
            outlookTone = FLAT;
        }
        cellStat(s, new Rect(box.x + col * 2F, box.y, col, box.h), "OUTLOOK", outlook, outlookTone);
    }

    /**
     * Label on top, value 15 px below, truncated to leave 6 px before the next column.
     */
    private static void cellStat(PanelSurface s, Rect r, String label, String value, int valueColor) {
        s.textV(Text.track(label), r.x, r.y + 7F, FLAT, 0.75F);
        s.textV(Text.truncate(s, value, r.w - 6F, 1F), r.x, r.y + 22F, valueColor, 1F);
    }

    /** Network-wide stock quantities, as one read: fill, then the numbers that make that fill meaningful. */
    public static void networkCard(PanelSurface s, Rect box, RsNetworkState state) {
        // The card frame is drawn before the null check so the rail keeps its shape with no data.
        s.card(box, 8F, 0xFF111318, 0xFF242932);
        if (state == null) {
            s.textCenterV("No network data", box.centerX(), box.centerY(), FLAT, 1F);
            return;
        }
        s.textV(Text.track("NETWORK"), box.x + 12F, box.y + 13F, FLAT, 0.75F);
        s.textV(Text.group(state.itemsStored()), box.x + 12F, box.y + 34F, 0xFFECEEF2, 1.5F);
        s.textRightV(state.itemTypes() + " types", box.right() - 12F, box.y + 34F, 0xFF98A0AD, 1F);

        // An 8 px bar track spanning the card minus 12 px margins.
        Rect track = new Rect(box.x + 12F, box.y + 48F, box.w - 24F, 8F);
        Shapes.roundedRect(s, track, 4F, 0xFF242932);
        if (state.hasCapacity()) {
            // clamped so the bar never runs past its track
            float fill = Math.max(0F, Math.min(state.fillPercent(), 100F));
            // The fill keeps at least 3 px so a near-empty network still shows a sliver; its
            // colour comes from Tokens.statusFor at the same fraction.
            Shapes.roundedRect(s, track.withWidth(Math.max(3F, track.w * fill / 100F)), 4F, Tokens.statusFor(fill / 100F));
            // Example: fill 42.37 reads "42.4% of <capacity>".
            s.textV(String.format(Locale.ROOT, "%.1f%% of %s", fill, Text.compact(state.itemCapacity())),
                    box.x + 12F, box.y + 68F, 0xFF98A0AD, 0.75F);
        } else {
            s.textV("capacity unknown", box.x + 12F, box.y + 68F, FLAT, 0.75F);
        }

        // Detail lines start 86 px down and step 15 px; statLine stops drawing past bottom - 10,
        // so at 150 px tall all four possible lines (86, 101, 116, 131) fit.
        float y = box.y + 86F;
        // Disks always show; patterns, fluids and energy appear only when nonzero.
        y = statLine(s, box, y, "Disks", String.valueOf(state.storageCount()));
        if (state.patternCount() > 0) {
            y = statLine(s, box, y, "Patterns", String.valueOf(state.patternCount()));
        }
        if (state.fluidTypes() > 0) {
            y = statLine(s, box, y, "Fluids", Text.compact(state.fluidsStored()) + " mB, " + state.fluidTypes() + " types");
        }
        if (state.energyCapacity() > 0L) {
            // The returned y is not needed because this is the last line.
            statLine(s, box, y, "Energy", Text.compact(state.energyStored()) + " / " + Text.compact(state.energyCapacity()) + " FE");
        }
    }

    private static float statLine(PanelSurface s, Rect box, float y, String label, String value) {
        // Once y is within 10 px of the bottom, this and every later line are skipped and y is
        // returned unchanged.
        if (y > box.bottom() - 10F) {
            return y; // the card is full; better to lose a line than to spill past its edge
        }
        s.textV(label, box.x + 12F, y, FLAT, 0.75F);
        // Values are truncated to 62% of the card width, leaving the left side for the label.
        s.textRightV(Text.truncate(s, value, box.w * 0.62F, 0.75F), box.right() - 12F, y, 0xFF98A0AD, 0.75F);
        return y + 15F;
    }

    /** A stock row with its sparkline and windowed delta. */
    public static void stockRow(PanelSurface s, Rect row, RsReadings.Stock stock, WindowedTrend.Window window,
                                 boolean hero, boolean hovered, float peak) {
        // Rows shorter than 10 px are skipped.
        if (row.h < 10F) {
            return;
        }
        // Hero rows get a solid card with an accent border, hovered rows a half-transparent one;
        // plain rows have no card.
        if (hero || hovered) {
            s.card(row, 4F, hero ? 0xFF171A21 : Tokens.alpha(0xFF171A21, 0.6F), hero ? Tokens.alpha(RS, 0.55F) : 0xFF242932);
        }
        // a thin abundance bar under the row rather than a full bar chart: the tab should read as a list
        if (peak > 0F) {
            // Bar length is amount / peak of the inner width: peak 1000 and amount 250 fill a
            // quarter, and it never drops below 1 px.
            float frac = (float) (stock.amount() / (double) peak);
            Shapes.rect(s, row.x + 4F, row.bottom() - 2.5F, Math.max(1F, (row.w - 8F) * frac), 1.5F,
                    Tokens.alpha(hero ? RS : 0xFF323844, hero ? 0.8F : 0.7F));
        }

        // Icon is at most 18 px; at ROW_H 30 it is exactly 18.
        float iconSize = Math.min(18F, row.h - 8F);
        s.itemIcon(stock.stack(), row.x + 6F, row.centerY() - iconSize * 0.5F, iconSize);

        long delta = stock.delta(window);
        int tone = trendColor(delta, stock.amount());
        String value = Text.group(stock.amount());
        float valueW = s.textWidth(value, 1F);
        // A zero delta shows no change text and reserves no width for it.
        String change = delta == 0 ? "" : signed(delta);
        // Change width includes a 10 px gap before the value.
        float changeW = change.isEmpty() ? 0F : s.textWidth(change, 0.75F) + 10F;

        float nameX = row.x + iconSize + 12F;
        // Sparkline is 22% of the row, capped at 52; a 262 px row gets 52.
        float sparkW = Math.min(52F, row.w * 0.22F);
        // Name width is whatever remains after the value, change, sparkline and margins; the
        // truncate call below lifts it to at least 20 px.
        float nameW = row.right() - 8F - valueW - changeW - sparkW - 8F - nameX;
        s.textV(Text.truncate(s, stock.name(), Math.max(20F, nameW), 1F), nameX, row.centerY(),
                hero ? 0xFFECEEF2 : 0xFF98A0AD, 1F);

        // Rows narrower than about 91 px have sparklines under 20 px, which are dropped.
        if (sparkW >= 20F) {
            // The sparkline sits directly left of the change and value columns, placed from the
            // right edge inward.
            sparkline(s, new Rect(row.right() - 8F - valueW - changeW - sparkW, row.y + 5F, sparkW, row.h - 12F),
                    stock, window, tone);
        }
        if (!change.isEmpty()) {
            // Change text is right-aligned 8 px left of the value.
            s.textRightV(change, row.right() - 8F - valueW - 8F, row.centerY(), tone, 0.75F);
        }
        s.textRightV(value, row.right() - 8F, row.centerY(), 0xFFECEEF2, 1F);
    }

    /**
     * The trend line inside a stock row, scaled to its own min and max.
     */
    private static void sparkline(PanelSurface s, Rect b, RsReadings.Stock stock, WindowedTrend.Window window, int tone) {
        // Too small to draw a line; nothing is shown, not even the baseline.
        if (b.w < 8F || b.h < 4F) {
            return;
        }
        // A faint baseline is drawn even when there are too few samples for a line.
        Shapes.rect(s, b.x, b.bottom() - 0.5F, b.w, 1F, Tokens.alpha(0xFF242932, 0.7F));
        float[] series = RsReadings.seriesFor(stock, window);
        if (series.length < 2) {
            return;
        }
        float lo = series[0], hi = series[0];
        for (float v : series) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // A range of at least 1 avoids division by zero on a flat series, which then lies on the
        // baseline.
        float vr = Math.max(1F, hi - lo);
        float[] pts = new float[series.length * 2];
        for (int i = 0; i < series.length; i++) {
            pts[i * 2] = b.x + b.w * i / (series.length - 1);
            // No headroom here, unlike chart: the lowest sample touches the bottom, the highest
            // the top.
            pts[i * 2 + 1] = b.bottom() - b.h * (series[i] - lo) / vr;
        }
        s.polyline(pts, series.length, 1.2F, Tokens.alpha(tone, 0.85F));
    }

    /**
     * Draws the tracked "STOCK" label, the row count, and the window's delta label right-aligned,
     * with a rule beneath.
     */
    public static void stockHeader(PanelSurface s, Rect row, int shown, int total, WindowedTrend.Window window) {
        s.textV(Text.track("STOCK"), row.x + 6F, row.centerY(), FLAT, 0.75F);
        // "shown of total" only when total exceeds shown; otherwise just the total.
        s.textV(total > shown ? shown + " of " + total : String.valueOf(total),
                row.x + 6F + s.textWidth(Text.track("STOCK"), 0.75F) + 8F, row.centerY(), FLAT, 0.75F);
        // The delta symbol with the window label heads the change column the rows show.
        s.textRightV("\u0394 " + window.label(), row.right() - 8F, row.centerY(), FLAT, 0.75F);
        s.hairlineH(row.x, row.bottom(), row.w, 0xFF242932);
    }

    /** An empty state: a centred card with the disk glyph, a title and a hint. */
    public static void empty(PanelSurface s, Rect content, String title, String hint) {
        // A fixed 340×108 card centred on the given rect, independent of its size.
        Rect box = new Rect(content.centerX() - 170F, content.centerY() - 54F, 340F, 108F);
        s.card(box, 8F, 0xFF111318, 0xFF242932);
        diskGlyph(s, box.centerX() - 13F, box.y + 16F, 26F, Tokens.alpha(RS, 0.50F));
        s.textCenterV(title, box.centerX(), box.y + 62F, 0xFF98A0AD, 1F);
        s.textCenterV(hint, box.centerX(), box.y + 82F, FLAT, 0.75F);
    }

    /** A direction mark, carrying trend where colour alone would not. */
    public static void arrow(PanelSurface s, float cx, float cy, float size, long delta, int tone) {
        // Positive points up, negative points down, zero draws a flat bar, so direction reads
        // without colour.
        if (delta > 0) {
            s.tri(cx, cy - size, tone, cx - size * 0.8F, cy + size * 0.5F, tone, cx + size * 0.8F, cy + size * 0.5F, tone);
        } else if (delta < 0) {
            s.tri(cx, cy + size, tone, cx - size * 0.8F, cy - size * 0.5F, tone, cx + size * 0.8F, cy - size * 0.5F, tone);
        } else {
            Shapes.rect(s, cx - size * 0.8F, cy - 1F, size * 1.6F, 2F, tone);
        }
    }

    /**
     * A change expressed as a fraction of the stock, not as a raw count. A million-item network should not have to
     * move ten thousand items to be allowed to look alive.
     */
    public static int trendColor(long delta, long amount) {
        // With zero delta or no stock, only a positive delta (e.g. first items into an empty slot)
        // is coloured UP; a fall from zero and no change are both FLAT.
        if (delta == 0 || amount <= 0) {
            return delta > 0 ? UP : FLAT;
        }
        // Example: amount 1,000,000 and delta 500 give 0.0005, flat; delta 2000 gives 0.002,
        // coloured UP or DOWN by sign.
        double frac = Math.abs(delta) / (double) amount;
        if (frac < 0.001D) {
            return FLAT; // below a tenth of a percent of the stock, this is jitter, not a stocking-up
        }
        return delta > 0 ? UP : DOWN;
    }

    /**
     * The sign is written explicitly, then the magnitude in compact form; zero gets no sign.
     */
    public static String signed(long delta) {
        return (delta > 0 ? "+" : delta < 0 ? "-" : "") + Text.compact(Math.abs(delta));
    }

    /**
     * The sign is chosen here; any non-positive rate gets "-", so callers pass only rates of
     * meaningful size.
     */
    private static String rate(float perMinute) {
        return "(" + (perMinute > 0 ? "+" : "-") + Text.compact(Math.abs(perMinute)) + "/min)";
    }

    /**
     * Examples: 89 gives "89s", 90 gives "2m" (1.5 rounds up), 5399 gives "90m", 5400 "2h", 172799
     * "48h", 172800 "2d"; negative input gives "0s".
     */
    public static String duration(int seconds) {
        if (seconds < 90) {
            return Math.max(0, seconds) + "s";
        }
        if (seconds < 5400) {
            return Math.round(seconds / 60F) + "m";
        }
        if (seconds < 172800) {
            return Math.round(seconds / 3600F) + "h";
        }
        return Math.round(seconds / 86400F) + "d";
    }

    /** The largest scale that fits the available width, so a long compact number never clips at the card edge. */
    private static float fitScale(PanelSurface s, String text, float maxW, float desired) {
        // Steps down by 0.25 from the desired scale; it stops at 1.5 even if the text is still
        // wider than maxW.
        float scale = desired;
        while (scale > 1.5F && s.textWidth(text, scale) > maxW) {
            scale -= 0.25F;
        }
        return scale;
    }

    /**
     * An empty array gives a mean of 0 rather than dividing by zero.
     */
    private static double meanOf(float[] v) {
        double sum = 0D;
        for (float x : v) {
            sum += x;
        }
        return v.length == 0 ? 0D : sum / v.length;
    }

    /** Population sigma over the whole series. */
    private static double sigmaOf(float[] v, double mean) {
        // Under two samples there is no spread, which also turns the deviation band in chart off.
        if (v.length < 2) {
            return 0D;
        }
        double sum = 0D;
        for (float x : v) {
            double d = x - mean;
            sum += d * d;
        }
        // Divides by n, not n - 1, matching the population sigma named above.
        return Math.sqrt(sum / v.length);
    }

    public static long peak(List<RsReadings.Stock> stock) {
        // Starts at 0, so a list with no positive amounts yields 0, which turns off the abundance
        // bars in stockRow.
        long max = 0L;
        for (RsReadings.Stock s : stock) {
            max = Math.max(max, s.amount());
        }
        return max;
    }
}
