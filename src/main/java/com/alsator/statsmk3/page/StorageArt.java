/*
 * Paints the storage page of a client-side panel: a header strip with a summary line and one chip
 * per store kind, store cards whose layout is picked by their own size, a detail column on the
 * largest card, a compare chart of fill histories, a highlight tag and two empty states. Callers
 * first build PeerArt records and a Category list with categorise, then pass them with a
 * PanelSurface and a Rect to header, paintPeer, compareChart, identify or the empty painters.
 * Every method draws at once and keeps no state between calls. paintPeer branches to chip,
 * drawCompactRow or the full layout, which runs drawTitleRow, drawGauge and drawDetail, and
 * drawGauge in turn calls drawVessel, drawThresholds, drawReadout and drawSpark.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Drawing code for the storage page: the header with its kind chips, the store
 * cards, the spotlight detail column and the compare chart.
 */
@OnlyIn(Dist.CLIENT)
public final class StorageArt {

    /** Height of the header strip. */
    public static final float HEADER_H = 66f;

    /** Footprint of one kind chip in the header, used by {@link #categoryChip}. */
    private static final float CHIP_W = 152f;
    private static final float CHIP_H = 22f;
    /**
     * Chips sit in one row with a step of CHIP_W + CHIP_GAP = 160px, so chip 2 starts 320px right
     * of the header's left edge.
     */
    private static final float CHIP_GAP = 8f;

    /** Scale handed to the trend's flow arrow. */
    private static final float FLOW_SCALE = 40f;

    /** Height-to-width ratio of a store vessel. */
    private static final float ASPECT = 2.4f;

    /**
     * Only static members, so the class is never instantiated.
     */
    private StorageArt() {}

    // ---------------------------------------------------------------- model

    /** One store ready to paint: the reading plus its place in the network. */
    public record PeerArt(String numeral, String label, String bearing,
                   int series, boolean compared, float shownPct, float printedPct,
                   float shownLevel, StorageReadings.Vessel data) {
        /** Fill as a 0..1 fraction for drawing. */
        public float shownFill() { return Math.max(0f, Math.min(1f, shownPct / 100f)); }
    }

    // ---------------------------------------------------------------- header

    /** How many stores of a given kind one panel is holding; drives the chips. */
    public record Category(StorageReadings.Kind kind, int count, float pct,
                    boolean hasCapacity, int worstColor) {}

    /** Tally the vessels by kind, in the order of {@link StorageReadings.Kind}. */
    public static List<Category> categorise(List<StorageReadings.Vessel> vessels) {
        // Walks every Kind in declaration order and scans all vessels once per kind, so the result
        // is ordered by kind whatever order the vessels arrive in.
        List<Category> out = new ArrayList<>();
        for (StorageReadings.Kind kind : StorageReadings.Kind.values()) {
            int count = 0;
            float weighted = 0f;
            float weight = 0f;
            // The starting colour is the value severity ranks 1, so a kind whose vessels all rank
            // 0 still reports it; a vessel replaces it only by ranking strictly higher, and on a
            // tie the first vessel seen wins.
            int worst = -13315175;
            int worstRank = 0;
            for (StorageReadings.Vessel v : vessels) {
                if (v.kind() != kind) continue;
                count++;
                // Only vessels with a capacity weigh in. For example, a 1000-unit store at 50% and
                // a 3000-unit store at 100% give (50000 + 300000) / 4000 = 87.5%, not the plain
                // average of 75%.
                if (v.hasCapacity()) {
                    weighted += v.pct() * v.capacity();
                    weight += v.capacity();
                }
                int rank = severity(v.statusColor());
                if (rank > worstRank) { worstRank = rank; worst = v.statusColor(); }
            }
            // Kinds with no vessel are left out, so a chip's index is its position in this list,
            // not the ordinal of its Kind.
            if (count == 0) continue;
            // Capacity-weighted fill across the kind.
            float pct = weight > 0f ? Math.max(0f, Math.min(100f, weighted / weight)) : 0f;
            // hasCapacity is true only when the summed capacity is positive; a kind whose stores
            // all lack a capacity reports 0% with hasCapacity false.
            out.add(new Category(kind, count, pct, weight > 0f, worst));
        }
        return out;
    }

    /**
     * Ranks three specific status colours 3, 2 and 1, higher meaning worse in categorise; any
     * other value ranks 0 and can never become a kind's worst colour.
     */
    private static int severity(int status) {
        if (status == -42425) return 3;
        if (status == -278748) return 2;
        if (status == -13315175) return 1;
        return 0;
    }

    /** Paint the header strip: title, the network summary, and the kind chips. */
    public static void header(PanelSurface s, Rect area, List<Category> categories,
                       List<PeerArt> peers, StorageReadings.Kind selection,
                       float badgeReserve, int notShown) {
        s.text("Storage", area.x, area.y, -1249550, 1.5f);
        s.text(summary(categories, peers, notShown), area.x, area.y + 20, -10524813, 1f);
        if (!categories.isEmpty()) drawCategories(s, area, categories, selection);

        // Only show the clipping notice when it fits beside the reserved badge space.
        if (notShown > 0 && area.w - badgeReserve > 420f) {
            String more = notShown + " more, filter by kind";
            // Right-aligned just left of the reserved space, leaving 32px beyond the measured text
            // width.
            PageArt.chip(s, area.right() - badgeReserve - s.textWidth(more, 0.75f) - 32f, area.y + 2f, more,
                -278748);
        }
    }

    /**
     * Produces one of three forms: a notice when nothing is categorised, a sentence about the one
     * store, or a tally of stores, kinds, moving stores and optional limit and hidden counts.
     */
    private static String summary(List<Category> categories, List<PeerArt> peers, int notShown) {
        if (categories.isEmpty()) return "Nothing on this panel is holding anything";
        int stores = 0;
        for (Category c : categories) stores += c.count();

        // A single store reads as a sentence about that store.
        if (stores == 1 && !peers.isEmpty()) {
            PeerArt p = peers.get(0);
            // The bearing is appended only when it is non-empty, so a store without one reads as
            // just its kind and label.
            String where = p.bearing().isEmpty() ? "" : " · " + p.bearing();
            return p.data().kind().label + " · " + p.label() + where;
        }

        // Moving and limit counts come from the peers actually passed in, while the store total
        // comes from the categories.
        int alarming = 0;
        int moving = 0;
        for (PeerArt p : peers) {
            if (p.data().alarming()) alarming++;
            if (!p.data().steady()) moving++;
        }
        // With two kinds and one moving store, this yields the store count, then " · 2 kinds · 1
        // moving"; with a single kind the middle part becomes that kind's lowercase label plus "
        // only".
        StringBuilder line = new StringBuilder()
            .append(Peers.count(stores, "store"))
            .append(" · ").append(categories.size() == 1
                ? categories.get(0).kind().label.toLowerCase(java.util.Locale.ROOT) + " only"
                : categories.size() + " kinds")
            .append(" · ").append(moving).append(" moving");
        if (alarming > 0) line.append(" · ").append(alarming).append(" at a limit");
        if (notShown > 0) line.append(" · ").append(notShown).append(" not shown");
        return line.toString();
    }

    /** Bounds of chip {@code index}: the hit target and the drawn target. */
    public static Rect categoryChip(Rect header, int index) {
        // Shared by drawing and hit testing so both agree; the chip starts 40px below the header
        // top and ends at 62px, inside HEADER_H.
        return new Rect(header.x + index * (CHIP_W + CHIP_GAP),
            header.y + 40f, CHIP_W, CHIP_H);
    }

    private static void drawCategories(PanelSurface s, Rect header, List<Category> categories,
                                StorageReadings.Kind selection) {
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            Rect r = categoryChip(header, i);
            // The first chip that would pass the header's right edge stops the loop, so it and
            // every later chip are not drawn.
            if (r.right() > header.right()) break;

            // With no selection every chip looks active; with one, only the selected kind keeps
            // its colour and the rest are dimmed.
            boolean held = selection == null || selection == c.kind();
            int ink = held ? -6774611 : -10524813;
            // Only the selected chip gets the raised fill and a border tinted by its worst colour
            // at half alpha.
            s.card(r, 7f, selection == c.kind() ? -15263199 : -15658216,
                selection == c.kind() ? Tokens.alpha(c.worstColor(), .5f) : -14407374);
            kindIcon(s, r.x + 13f, r.centerY(), 6f, c.kind(),
                held ? c.worstColor() : -10524813);
            String label = c.kind().label.toUpperCase(java.util.Locale.ROOT) + " " + c.count();
            s.textV(label, r.x + 24f, r.centerY() - .5f, ink, .75f);

            // The percent text is measured first so the bar can end 6px before it; without a
            // capacity no space is reserved on the right.
            String pct = c.hasCapacity() ? Math.round(c.pct()) + "%" : "";
            float rightReserve = pct.isEmpty() ? 0f : s.textWidth(pct, .75f) + 6f;
            float barX = r.x + 24f + s.textWidth(label, .75f) + 7f;
            // The bar runs from 7px after the label to 10px before the percent. For example, a
            // chip at x 0 with a 50px label starts the bar at 81, and a 20px percent leaves 152 -
            // 10 - 26 - 81 = 35px.
            float barW = r.right() - 10f - rightReserve - barX;
            // A bar under 16px is skipped, and because this continues the loop the percent text or
            // the "no capacity" note is skipped too.
            if (barW < 16f) continue;
            Rect bar = new Rect(barX, r.centerY() - 3f, barW, 6f);
            Shapes.roundedRect(s, bar, 3f, -14407374);
            if (c.hasCapacity()) {
                // The fill is at least 2px wide so a nearly empty kind still shows a sliver.
                Shapes.roundedRect(s, bar.withWidth(Math.max(2f, bar.w * c.pct() / 100f)), 3f,
                    held ? c.worstColor() : Tokens.alpha(c.worstColor(), .4f));
                s.textRightV(pct, r.right() - 8f, r.centerY(), ink, .75f);
            } else {
                // No store of this kind reports a capacity, so there is no fill to show.
                s.textCenterV("no capacity", bar.centerX(), bar.centerY(), -10524813, .75f);
            }
        }
    }

    // ---------------------------------------------------------------- vessel card

    /**
     * Paint one store card: identity, vessel, readouts and, when there is room,
     * the detail column beside the gauge. The card's own size picks between the
     * narrow chip, the compact row and the full layout.
     *
     * @param scale 0 for a small card to 1 for the spotlight; gates the bearing,
     *     the threshold labels and the detail column.
     * @param expand 0..1; grows the title row and reveals the lines under the gauge.
     * @param detailAlpha animation time handed to the vessel art.
     */
    public static void paintPeer(PanelSurface s, PeerArt peer, Rect r, float scale,
                          float expand, boolean selected, float detailAlpha) {
        // A rect under 4px in either direction draws nothing at all.
        if (r.w < 4 || r.h < 4) return;
        StorageReadings.Vessel v = peer.data();
        int status = v.statusColor();

        s.card(r, 8f, selected ? -15263199 : -15658216,
            selected ? Tokens.alpha(status, .55f) : -14407374);
        // The edge bar carries the status colour.
        Shapes.roundedRect(s, new Rect(r.x, r.y, 3f, r.h), 1.5f, status);

        // A store with no live readings shows only its title row and a centred message, in the
        // smaller text size below 80px of width.
        if (!v.live()) {
            drawTitleRow(s, peer, r, scale, expand, status);
            s.textCenterV("No readings yet", r.centerX(), r.centerY(), -10524813,
                r.w < 80f ? .75f : 1f);
            return;
        }

        // Width is tested before height, so a card that is both narrow and short takes the narrow
        // path; the compact row draws no title row of its own.
        if (r.w < 80f) { drawTitleRow(s, peer, r, scale, expand, status); chip(s, peer, r, status); return; }
        if (r.h < 62f)  { drawCompactRow(s, peer, r, status); return; }

        drawTitleRow(s, peer, r, scale, expand, status);

        // The body's top edge follows the title row as it expands.
        Rect body = r.inset(12f, 30f - 6f * (1f - expand), 12f, 10f);
        // The body's top inset runs from 24px at expand 0 to 30px at expand 1; a body under 24px
        // tall draws the title row only.
        if (body.h < 24f) return;

        // The 30px case leaves room for the amount line that drawGauge draws under the vessel once
        // expand passes .25.
        float sub = expand > .25f ? 30f : 14f;                    // space the lines below the gauge need
        float gaugeH = Math.max(24f, body.h - sub);
        float vesselW = vesselWidth(body.w, gaugeH);
        float lanesW = laneWidth(s, v, scale);
        // The readout width grows by up to 16px with the same ramp that scales the detail column,
        // so when the ramp is 0 the detail column gets nothing.
        float readoutW = 118f + 16f * ramp(scale, .3f, .85f);
        // The detail column gets only what is left after vessel, lanes and readout.
        float sensorsW = ramp(scale, .3f, .85f)
            * Math.max(0f, body.w - (vesselW + lanesW + 8f + readoutW) - 16f);

        // The gauge keeps a 16px gap before the detail column whenever that column is wider than
        // 4px, and is never narrower than 60px. For example, body.w 600 with vessel 60, lanes 6
        // and readout 134 leaves 600 - 208 - 16 = 376; at a ramp of 1 the gauge is 600 - 376 - 16
        // = 208 wide.
        Rect gauge = new Rect(body.x, body.y,
            Math.max(60f, body.w - sensorsW - (sensorsW > 4f ? 16f : 0f)), body.h);
        drawGauge(s, peer, gauge, vesselW, lanesW, readoutW, gaugeH, expand, scale, status, detailAlpha);
        // The detail column is drawn only past 60px, so a narrow leftover is still taken from the
        // gauge but stays blank.
        if (sensorsW > 60f) {
            drawDetail(s, peer, new Rect(body.right() - sensorsW, body.y, sensorsW, body.h),
                status, detailAlpha);
        }
    }

    /** How wide the vessel asks to be, in pixels, for a body of the given size. */
    private static float vesselWidth(float bodyW, float bodyH) {
        // Takes the smallest of 22% of the body width, the height divided by ASPECT and 160, with
        // a floor of 18. For example, bodyW 400 and bodyH 120 give min(88, 50, 160) = 50.
        return Math.max(18f, Math.min(Math.min(bodyW * .22f, bodyH / ASPECT), 160f));
    }

    /** Numeral, kind glyph, label and bearing along the top of a card. */
    private static void drawTitleRow(PanelSurface s, PeerArt peer, Rect r,
                              float scale, float expand, int status) {
        // The numeral scales from .75 when collapsed to 1 when fully expanded.
        float numeralScale = .75f + .25f * expand;
        s.textV(peer.numeral(), r.x + 12f, r.y + 13f,
            peer.compared() ? peer.series() : -6774611, numeralScale);
        float numeralW = s.textWidth(peer.numeral(), numeralScale);
        // A compared store wears the series colour as an underline.
        if (peer.compared()) {
            // The underline spans the numeral's width but never less than 10px, so a one-character
            // numeral still shows the series colour.
            Shapes.rect(s, r.x + 12f, r.y + 21f, Math.max(10f, numeralW), 2f, peer.series());
        }

        // A card at or below .05 expansion shows only its numeral.
        if (expand <= .05f) return;
        // iconX is the glyph's centre; the label starts 10px right of it.
        float iconX = r.x + 16f + numeralW + 8f;
        kindIcon(s, iconX, r.y + 13f, 5.5f, peer.data().kind(), Tokens.alpha(status, .85f));

        float bearingW = peer.bearing().isEmpty() ? 0f
            : s.textWidth(peer.bearing(), .75f) + 10f;
        // The label gives way to the bearing on the right.
        float labelW = Math.max(10f, r.w - (iconX - r.x) - 24f
            - (scale > .05f ? bearingW : 0f));
        // The label width is the card width minus the space left of the glyph and 24px, minus the
        // bearing's width only when the bearing will be drawn, and never under 10px.
        s.textV(Text.truncate(s, peer.label(), labelW, 1f), iconX + 10f, r.y + 13f,
            -1249550, 1f);

        // The same scale test as the label reservation, so the bearing only appears when space for
        // it was held back.
        if (scale > .05f && !peer.bearing().isEmpty()) {
            s.textRightV(peer.bearing(), r.right() - 12f, r.y + 13f, -10524813, .75f);
        }
    }

    // ------------------------------------------------------------- small shapes

    /** Short card: one row with numeral, glyph, label, a horizontal bar and the reading. */
    private static void drawCompactRow(PanelSurface s, PeerArt peer, Rect r, int status) {
        StorageReadings.Vessel v = peer.data();
        float cy = r.centerY();
        float x = r.x + 12f;
        s.textV(peer.numeral(), x, cy, peer.compared() ? peer.series() : -10524813, .75f);
        x += s.textWidth(peer.numeral(), .75f) + 8f;
        kindIcon(s, x + 5f, cy, 5f, v.kind(), Tokens.alpha(status, .85f));
        x += 16f;

        // The readout claims its width first, the bar takes half of the rest,
        // and the label gets what remains.
        String readout = v.hasCapacity() ? Math.round(peer.printedPct()) + "%"
            : v.compact(peer.shownLevel());
        // The readout claims its measured width plus 8px before anything else is laid out.
        float readoutW = s.textWidth(readout, 1f) + 8f;
        // The bar takes half the space between x and the readout, never under 30px. For example,
        // on a 300px card with x 46px in and a 32px readout, the bar is (300 - 12 - 32 - 46) * .5
        // = 105.
        float barW = Math.max(30f, (r.right() - 12f - readoutW - x) * .5f);
        // The label gets the rest: with the numbers above, 300 - 12 - 32 - 105 - 46 - 8 = 97px.
        float labelW = r.right() - 12f - readoutW - barW - x - 8f;
        // A label under 24px is dropped rather than truncated to nothing.
        if (labelW > 24f) {
            s.textV(Text.truncate(s, peer.label(), labelW, 1f), x, cy, -1249550, 1f);
        }

        // The bar is anchored to the readout on the right, so its position does not depend on
        // whether the label was drawn.
        Rect bar = new Rect(r.right() - 12f - readoutW - barW, cy - 3.5f, barW, 7f);
        Shapes.roundedRect(s, bar, 3.5f, -14407374);
        if (v.hasCapacity()) {
            // The fill is at least the corner radius of 3.5px wide so an empty store still shows a
            // rounded cap.
            Shapes.roundedRect(s, bar.withWidth(Math.max(3.5f, bar.w * peer.shownFill())), 3.5f, status);
            // Marks for the lower and upper thresholds.
            if (v.hasThresholds()) {
                // Each mark is placed at its percentage of the bar width and stands 1.5px above
                // and below the bar.
                Shapes.rect(s, bar.x + bar.w * v.lowerPct() / 100f, bar.y - 1.5f, 1f, bar.h + 3f, -13315175);
                Shapes.rect(s, bar.x + bar.w * v.upperPct() / 100f, bar.y - 1.5f, 1f, bar.h + 3f, -278748);
            }
        }
        s.textRightV(readout, r.right() - 12f, cy, status, 1f);
    }

    /** Narrow card: a thin vertical fill bar with the reading beside it. */
    private static void chip(PanelSurface s, PeerArt peer, Rect r, int status) {
        // The bar starts 18px below the card top, below the title row, and ends 8px above the
        // bottom, never shorter than 10px.
        Rect bar = new Rect(r.x + 8f, r.y + 18f, 10f, Math.max(10f, r.h - 26f));
        Shapes.roundedRect(s, bar, 2f, Tokens.alpha(-16119026, .9f));
        if (peer.data().hasCapacity()) {
            // The fill grows upward from the bar's bottom and is at least 1.5px tall.
            float fillH = Math.max(1.5f, bar.h * peer.shownFill());
            Shapes.roundedRect(s,
                new Rect(bar.x, bar.bottom() - fillH, bar.w, fillH), 2f, status);
        }
        Shapes.roundedRectOutline(s, bar, 2f, 1f, -13486012);
        // Capacity stores show a rounded percent; others show the compact level.
        s.textV(peer.data().hasCapacity() ? Math.round(peer.printedPct()) + "%"
            : peer.data().compact(peer.shownLevel()), bar.right() + 6f, r.centerY(), -6774611, .75f);
    }

    // ---------------------------------------------------------------- the gauge

    /**
     * The vessel with its threshold lanes, the readout beside it, a sparkline
     * when there is room, and the amount line below once the card expands.
     */
    private static void drawGauge(PanelSurface s, PeerArt peer, Rect body,
                           float vesselW, float lanesW, float readoutBase, float bodyH, float expand, float scale,
                           int status, float detailAlpha) {
        StorageReadings.Vessel v = peer.data();
        // Keep the vessel's proportion unless the body is too short for it.
        float h = Math.min(bodyH, vesselW * ASPECT);
        Rect vessel = new Rect(body.x, body.y + (bodyH - h) * .5f, vesselW, h);

        drawVessel(s, vessel, v, peer.shownFill(), status, detailAlpha);
        drawThresholds(s, vessel, v, scale);

        // The readout starts after the vessel, the threshold lanes and an 8px gap, and may take
        // the rest of the body.
        Rect readout = new Rect(vessel.right() + lanesW + 8f, body.y,
            Math.max(0f, body.right() - vessel.right() - lanesW - 8f), bodyH);
        float readoutW = Math.min(readout.w, readoutBase);
        // The readout is capped at readoutBase and skipped entirely at 44px or less.
        if (readoutW > 44f) drawReadout(s, peer, readout.withWidth(readoutW), scale, expand, status);

        // Whatever is left right of the readout holds a sparkline.
        Rect sparkBox = new Rect(readout.x + readoutW + 8f, readout.y,
            readout.w - readoutW - 8f, readout.h);
        // A sparkline needs more than 76 by 34px after the readout and an 8px gap.
        if (sparkBox.w > 76f && sparkBox.h > 34f) drawSpark(s, sparkBox, v, status);

        // Amount, capacity and the kind's extra line below the vessel.
        if (expand > .25f) {
            // Draws in the strip paintPeer kept free below the gauge, 8px under it.
            float y = body.y + bodyH + 8f;
            s.textV(v.amountText(), body.x, y, -6774611, .75f);
            if (v.hasCapacity()) {
                s.textV("of " + v.capacityText(), body.x
                    + s.textWidth(v.amountText(), .75f) + 6f, y, -10524813, .75f);
            }
            String life = extraLine(v);
            // The extra line shows only on bodies wider than 190px and is cut to half the body
            // width.
            if (!life.isEmpty() && body.w > 190f) {
                s.textRightV(Text.truncate(s, life, body.w * .5f, .75f),
                    body.right(), y, -10524813, .75f);
            }
        }
    }

    /** A small trend line: fill percentage when capacity is known, else the raw level. */
    private static void drawSpark(PanelSurface s, Rect area, StorageReadings.Vessel v, int status) {
        // Percent history when capacity is known, otherwise the raw level history.
        float[] series = v.hasCapacity() ? v.percentSeries() : v.history();
        // At most 28 points are plotted; fewer than 2 draws nothing.
        float[] pts = sample(series, 28);
        if (pts.length < 2) return;
        // The top 28% of the area is left empty and 14px at the bottom hold the caption.
        Rect inner = area.inset(0f, area.h * .28f, 0f, 14f);
        float lo, hi;
        // Capacity stores use a fixed 0..100 axis; others stretch the axis to the sampled minimum
        // and maximum.
        if (v.hasCapacity()) { lo = 0f; hi = 100f; }
        else {
            lo = Float.MAX_VALUE; hi = -Float.MAX_VALUE;
            for (float p : pts) { lo = Math.min(lo, p); hi = Math.max(hi, p); }
            // A flat series gets a span of one unit so the division below never divides by zero.
            if (hi - lo < 1e-3f) hi = lo + 1f;
        }
        s.hairlineH(inner.x, inner.bottom(), inner.w, -14407374);
        float[] line = new float[pts.length * 2];
        for (int i = 0; i < pts.length; i++) {
            line[i * 2] = inner.x + inner.w * (i / (float) (pts.length - 1));
            float p = Math.max(lo, Math.min(hi, pts[i]));
            // Values are clamped to the axis, then scaled up from the bottom. For example, with lo
            // 0, hi 100 and a 40px tall plot, 25 lands 10px above the bottom.
            line[i * 2 + 1] = inner.bottom() - (p - lo) / (hi - lo) * inner.h;
        }
        Shapes.polyline(s, line, pts.length, 1.6f, status);
        // The dot marks the newest reading at the line's end.
        Shapes.circle(s, line[line.length - 2], line[line.length - 1], 2.2f, status);
        s.text(Text.track(v.hasCapacity() ? "fill trend" : "observed"), inner.x,
            inner.bottom() + 3f, -10524813, .75f);
    }

    /** Even subsample down to {@code max} readings, first and last kept. */
    static float[] sample(float[] series, int max) {
        // Null yields an empty array; a series already short enough, or a max under 2, is returned
        // as the same array.
        if (series == null || series.length <= max || max < 2) return series == null ? new float[0] : series;
        float[] out = new float[max];
        for (int i = 0; i < max; i++) {
            // Picks evenly spaced indices, rounding. For example, 100 readings down to 28 use
            // round(99 * i / 27), so i = 1 reads index 4 and i = 27 reads index 99.
            out[i] = series[Math.round((series.length - 1) * (i / (float) (max - 1)))];
        }
        return out;
    }

    /**
     * The kind-specific line under the vessel: type count or content for items,
     * content for fluids, free energy for energy stores with a capacity.
     */
    private static String extraLine(StorageReadings.Vessel v) {
        // Items prefer the type count and fall back to the content; energy stores show their free
        // headroom, and other kinds without capacity get an empty line.
        if (v.kind() == StorageReadings.Kind.ITEMS) {
            if (v.uniqueTypes() > 0) return Peers.count(v.uniqueTypes(), "type");
            return v.content();
        }
        if (v.kind() == StorageReadings.Kind.FLUID) return v.content();
        return v.hasCapacity() ? v.compact(v.headroom()) + " FE free" : "";
    }

    private static void drawReadout(PanelSurface s, PeerArt peer, Rect r, float scale, float expand, int status) {
        StorageReadings.Vessel v = peer.data();
        // The headline scale is 2 + 3.4 * scale, kept within 1.5..4; scale 0 gives 2, and from
        // about .59 upward it is capped at 4.
        float topScale = Math.max(1.5f, Math.min(4f, 2f + 3.4f * scale));
        float y = r.y + 2f;

        if (v.hasCapacity()) {
            // The fill percentage, large, with a small "%" beside it.
            String num = String.format(java.util.Locale.ROOT, "%.0f", peer.printedPct());
            // The fit is measured on the number with its "%" so the sign still fits in the width,
            // but only the number is drawn at that scale.
            Text.Fitted f = new Text.Fitted(num, Text.fitScale(s, num + "%", r.w, r.h * .5f, topScale, 1.5f));
            s.text(f.text(), r.x, y, status, f.scale());
            // The small "%" is shifted down by the difference in line heights so it sits on the
            // bottom of the large number.
            s.text("%", r.x + s.textWidth(f.text(), f.scale()) + 2f,
                y + Text.lineHeight(f.scale()) - Text.lineHeight(1f), -10524813, 1f);
            y += Text.lineHeight(f.scale()) + 4f;
        } else {
            // No capacity: show the observed level itself.
            Text.Fitted f = Text.fitValue(s, peer.shownLevel(), r.w, r.h * .5f, Math.min(topScale, 2f), 1.5f);
            s.text(f.text(), r.x, y, -1249550, f.scale());
            y += Text.lineHeight(f.scale()) + 4f;
            s.text("observed", r.x, y, -10524813, .75f);
            y += 14f;
        }

        // The state label, as a chip on larger cards.
        if (expand > .2f && y + 18f < r.bottom()) {
            if (scale > .25f) {
                PageArt.chip(s, r.x, y, v.state(), status);
                y += 24f;
            } else {
                s.textV(v.state(), r.x, y + 6f, status, .75f);
                y += 16f;
            }
        }
        // rateLine returns the next free y, which the signal lamp below then uses.
        if (expand > .35f && y + 12f < r.bottom()) y = rateLine(s, r, v, y);
        // The lamp appears only for stores that report a signal and only when 12px remain.
        if (scale > .2f && y + 12f < r.bottom() && v.hasSignal()) {
            signalLamp(s, r.x, y + 6f, v.powered());
        }
    }

    private static float rateLine(PanelSurface s, Rect r, StorageReadings.Vessel v, float y) {
        Float slope = v.slopePerSecond();
        // No slope or a steady store prints "steady" and takes one 16px line.
        if (slope == null || v.steady()) {
            s.textV("steady", r.x, y + 6f, -10524813, .75f);
            return y + 16f;
        }
        // Arrow for direction, then the rate per minute.
        int trend = slope > 0 ? -13315175 : -278748;
        // The rate is shown per minute: a slope of 0.5 per second prints 30 / min.
        s.textV((slope > 0 ? "▲" : "▼") + " "
            + v.compact(Math.abs(slope) * 60f) + " / min", r.x, y + 6f, trend, .75f);
        Float eta = v.etaSeconds();
        if (eta != null) {
            String dur = PageArt.duration(eta, 3600f);
            // When the duration comes back null the ETA line is left out and only one line is
            // used.
            if (dur != null) {
                s.textV(v.etaEnd() + " in " + dur, r.x, y + 19f,
                    eta < 120f ? trend : -10524813, .75f);
                return y + 32f;
            }
        }
        return y + 16f;
    }

    // ---------------------------------------------------------------- signal state

    /** A small lamp with a halo and a "SIGNAL ON/OFF" label. */
    private static void signalLamp(PanelSurface s, float cx, float cy, boolean powered) {
        int lamp = powered ? -42425 : -10524813;
        // A faint wider disc behind the lamp forms the halo; it is brighter when powered.
        Shapes.circle(s, cx + 4f, cy, 4f, Tokens.alpha(lamp, powered ? .28f : .12f)); // halo
        Shapes.circle(s, cx + 4f, cy, 2.4f, lamp);                    // the lamp
        s.textV(powered ? "SIGNAL ON" : "SIGNAL OFF", cx + 12f, cy, lamp, .75f);
    }

    // ---------------------------------------------------------------- per-kind vessel art

    /** The colour a store's substance is drawn in. */
    public static int materialColor(StorageReadings.Vessel v) {
        return switch (v.kind()) {
            case FLUID -> PageArt.fluidColor(v.content());
            // Energy colour steps by charge: below 20%, below 50%, and 50% or more.
            case ENERGY -> v.pct() < 20f ? -46518
                : v.pct() < 50f ? -17860 : -10953606;
            default -> Tokens.SERIES[2];
        };
    }

    /**
     * Paint one vessel with its substance. A store without capacity is hatched;
     * a full or starved store gets an outline in its status colour.
     */
    public static void drawVessel(PanelSurface s, Rect box, StorageReadings.Vessel v,
                           float shownFill01, int statusColor, float detailAlpha) {
        if (box.isEmpty()) return;
        int material = materialColor(v);
        // Agitation feeds the fluid and crate motion, and for energy it only switches the cells'
        // motion on above .02.
        float agitated = agitationOf(v);
        switch (v.kind()) {
            case FLUID -> PageArt.vessel(s, box, shownFill01, material, agitated, detailAlpha);
            case ENERGY -> drawCells(s, box, shownFill01, material, agitated > .02f, detailAlpha);
            default -> drawCrate(s, box, v, shownFill01, material, agitated, detailAlpha);
        }
        // A store without capacity is hatched over its art and labelled "no cap".
        if (!v.hasCapacity()) { hatch(s, box); s.textCenterV("no cap", box.centerX(), box.centerY(), -10524813, .75f); }
        // The outline is drawn 1.5px outside the vessel, only for capacity stores that are full or
        // starved.
        if (v.hasCapacity() && (v.full() || v.starved())) {
            Shapes.roundedRectOutline(s, box.inset(-1.5f), 5f, 1.5f, Tokens.alpha(statusColor, .75f));
        }
    }

    /** Diagonal hatching over a vessel that has no known capacity. */
    private static void hatch(PanelSurface s, Rect box) {
        // Lines are spaced by a seventh of the height, never closer than 9px.
        float step = Math.max(9f, box.h / 7f);
        // Offsets start at minus the height so lines entering through the left edge are drawn as
        // well as those entering through the top.
        for (float cut = -box.h; cut < box.w; cut += step) {
            float x = Math.max(box.x, box.x + cut);
            float y = box.y + Math.max(0f, -cut);
            // Each line runs at 45 degrees until it meets the right or bottom edge. For example,
            // an offset of -20 starts 20px down the left edge, and 10 starts 10px along the top.
            float length = Math.min(box.right() - x, box.bottom() - y);
            // Stubs of 2px or less in the corners are skipped.
            if (length > 2f) Shapes.line(s, x, y, x + length, y + length, 1f, Tokens.alpha(-13486012, .55f));
        }
    }

    /** 0..1 motion strength: the rate against 2% of capacity (or of the level). */
    private static float agitationOf(StorageReadings.Vessel v) {
        Float slope = v.slopePerSecond();
        if (slope == null || v.steady()) return 0f;
        // The measure is the capacity, or the level for stores without one, at least 1.
        float measure = v.hasCapacity() ? v.capacity() : Math.max(1f, v.level());
        float reference = Math.max(1f, measure * .02f);
        // Rate against 2% of the measure, clamped to 0..1. For example, capacity 10000 gives a
        // reference of 200, so 50 per second gives .25 and 200 or more gives 1.
        return Math.max(0f, Math.min(1f, Math.abs(slope) / reference));
    }

    /** A crate: the fill drawn as rows of slots, filled from the bottom. */
    private static void drawCrate(PanelSurface s, Rect box, StorageReadings.Vessel v,
                           float fill01, int material, float agitated, float detailAlpha) {
        Shapes.roundedRect(s, box, 4f, Tokens.alpha(-16119026, .85f));
        float fill = Math.max(0f, Math.min(1f, fill01));
        if (fill > .001f) {
            Rect inside = box.inset(2.5f);
            // Slot counts follow the size at about 16px per slot: 2..4 columns and 3..9 rows.
            int cols = Math.max(2, Math.min(4, Math.round(inside.w / 16f)));
            int rows = Math.max(3, Math.min(9, Math.round(inside.h / 16f)));
            float gap = 1.6f;
            float slotW = (inside.w - gap * (cols - 1)) / cols;
            float slotH = (inside.h - gap * (rows - 1)) / rows;
            // For example, fill .55 over 9 rows gives 4.95: rows 0..3 from the bottom are full and
            // row 4 is filled to .95.
            float filled = fill * rows;
            int full = (int) Math.floor(filled);
            float topFrac = filled - full;               // how far the partial top row is filled
            for (int row = 0; row < rows; row++) {
                int fromBottom = rows - 1 - row;
                // Rows above the partial one are left empty.
                if (fromBottom > full) continue;         // still empty
                boolean top = fromBottom == full;
                // A partial row filled 2% or less is not drawn.
                if (top && topFrac <= .02f) continue;
                // The partial top row wobbles while the store is moving.
                float jolt = top ? (float) Math.sin(detailAlpha * (2.4 + 3.0 * agitated)) * agitated * 1.6f : 0f;
                float y = inside.y + row * (slotH + gap) + jolt;
                for (int col = 0; col < cols; col++) {
                    // Odd rows from the bottom are shifted right by 16% of a slot width to stagger
                    // the pattern.
                    float x = inside.x + col * (slotW + gap)
                        + (fromBottom % 2 == 0 ? 0f : slotW * .16f); // odd rows are offset
                    // The last slot of a shifted row is cut at the inner right edge; slivers under
                    // 1px are dropped.
                    float w = Math.min(slotW, inside.right() - x);
                    if (w < 1f) continue;
                    // The partial top row fades in with its fill; rows alternate in strength.
                    int wood = Tokens.alpha(material,
                        (top ? .35f + .55f * topFrac : .92f) * (.72f + .28f * (fromBottom % 2)));
                    // For example, a partial row at topFrac .5 on an even row gets alpha (.35 +
                    // .275) * .72, about .45, while full odd rows get .92.
                    Shapes.rect(s, x, y, w, slotH, wood);
                }
            }
            // One bright line at the fill level.
            float surfaceY = inside.bottom() - inside.h * fill;
            // The surface line sits at the exact fill fraction, not at a row boundary.
            Shapes.rect(s, inside.x, surfaceY, inside.w, 1.2f, Tokens.alpha(material, .95f));
        }
        // Frame and two bands.
        Shapes.roundedRectOutline(s, box, 4f, 1f, -13486012);
        // Two bands at a third and two thirds of the height, drawn whether or not the crate holds
        // anything.
        Shapes.rect(s, box.x + 1f, box.y + box.h * .34f, box.w - 2f, 1f, Tokens.alpha(-13486012, .55f));
        Shapes.rect(s, box.x + 1f, box.y + box.h * .67f, box.w - 2f, 1f, Tokens.alpha(-13486012, .55f));
    }

    /** Energy: a battery case with a terminal on top and charge cells inside. */
    private static void drawCells(PanelSurface s, Rect box, float fill01, int material,
                           boolean powered, float t) {
        // The terminal is 6% of the height, at most 6px, and the battery body starts below it.
        float cap = Math.min(6f, box.h * .06f);
        Rect body = new Rect(box.x, box.y + cap, box.w, box.h - cap);
        // The terminal.
        Shapes.roundedRect(s, new Rect(box.centerX() - box.w * .16f, box.y,
            box.w * .32f, cap + 2f), 1.5f, -13486012);
        Shapes.roundedRect(s, body, 4f, Tokens.alpha(-16119026, .85f));
        Rect inside = body.inset(3f);
        if (!inside.isEmpty()) {
            // One or two columns at about 30px each, and 3..6 rows at about 22px each.
            int cols = Math.max(1, Math.min(2, Math.round(inside.w / 30f)));
            PageArt.cells(s, inside, cols,
                Math.max(3, Math.min(6, Math.round(inside.h / 22f))),
                fill01, material, powered, t);
        }
        Shapes.roundedRectOutline(s, body, 4f, 1f, -13486012);
    }

    // ---------------------------------------------------------------- thresholds

    /** Width reserved beside the gauge for the threshold lanes. */
    private static float laneWidth(PanelSurface s, StorageReadings.Vessel v, float scale) {
        // Reserve only when threshold data exists.
        if (!v.hasThresholds()) return 0f;
        // Uses the same .45 scale threshold as drawThresholds, which writes its "on"/"off" labels
        // 9px right of the vessel, so the lane is wide enough for "off".
        return scale > .45f ? 9f + s.textWidth("off", .75f) : 6f;
    }

    private static void drawThresholds(PanelSurface s, Rect box, StorageReadings.Vessel v, float scale) {
        // Vessels shorter than 40px draw no thresholds.
        if (!v.hasThresholds() || box.h < 40f) return;
        // Each threshold is placed at its percentage up from the vessel's bottom, clamped so 100%
        // or more sits at the top edge.
        float oy = box.bottom() - box.h * Math.min(1f, v.lowerPct() / 100f);
        float aboveY = box.bottom() - box.h * Math.min(1f, v.upperPct() / 100f);
        // The band between the two levels is drawn in the lane 2px right of the vessel, only when
        // they are more than 1px apart.
        float top = Math.min(oy, aboveY), bot = Math.max(oy, aboveY);
        if (bot - top > 1f) Shapes.roundedRect(s, new Rect(box.right() + 2f, top,
            2f, bot - top), 1f, Tokens.alpha(-41840, .55f));
        // Both lines run 6px past the vessel into the lane.
        Shapes.rect(s, box.x, aboveY - .5f, box.w + 6f, 1f, Tokens.alpha(-278748, .9f));
        Shapes.rect(s, box.x, oy - .5f, box.w + 6f, 1f, Tokens.alpha(-13315175, .9f));
        if (scale > .45f) {
            s.textV("on", box.right() + 9f, aboveY, -278748, .75f);
            s.textV("off", box.right() + 9f, oy, -13315175, .75f);
        }
    }

    // ---------------------------------------------------------------- spotlight

    /**
     * The detail column: a stats strip when tall enough, then the contents list
     * and the trend chart sharing what height is left.
     */
    private static void drawDetail(PanelSurface s, PeerArt peer, Rect area, int status, float detailAlpha) {
        StorageReadings.Vessel v = peer.data();
        // The stats strip appears only when the column is at least 190px tall.
        float statsH = area.h >= 190f ? 60f : 0f;
        float y = area.y;
        if (statsH > 0f) { drawStats(s, new Rect(area.x, y, area.w, statsH), v); y += statsH + 12f; }

        float rest = area.bottom() - y;
            // Too little height for either section.
            if (rest < 54f) return;
            // Contents need at least one item; the trend needs four or more history points.
            boolean items = !v.items().isEmpty();
            boolean trend = v.history() != null && v.history().length >= 4;
            // When both show, contents take 54% of the rest, at least 76px; alone they take it
            // all.
            float contentsH = items ? (trend ? Math.max(76f, rest * .54f) : rest) : 0f;
            if (items) { drawContents(s, new Rect(area.x, y, area.w, contentsH), v); y += contentsH + 12f; }
            // The trend draws only if 54px remain after the contents and their 12px gap.
            if (trend && area.bottom() - y >= 54f)
                drawTrend(s, new Rect(area.x, y, area.w, area.bottom() - y), v, status, detailAlpha);
    }

    private static void drawStats(PanelSurface s, Rect area, StorageReadings.Vessel v) {
        float gap = 8f;
        // Four equal cells with three 8px gaps: a 400px strip gives (400 - 24) / 4 = 94px each.
        float cellW = (area.w - gap * 3f) / 4f;
        // Below 46px per cell the whole strip is skipped.
        if (cellW < 46f) return;
        Float slope = v.slopePerSecond();
        Float eta = v.etaSeconds();
        String life = eta == null ? "--" : PageArt.duration(eta, 3600f);
        stat(s, new Rect(area.x, area.y, cellW, area.h), "Stored", v.amountText(), -1249550);
        stat(s, new Rect(area.x + cellW + gap, area.y, cellW, area.h), "Capacity",
            v.hasCapacity() ? v.capacityText() : "unknown", v.hasCapacity() ? -1249550 : -10524813);
        // Free is known only when the capacity is.
        stat(s, new Rect(area.x + (cellW + gap) * 2f, area.y, cellW, area.h), "Free",
            v.hasCapacity() ? v.format(v.headroom()) : "--", v.hasCapacity() ? -1249550 : -10524813);
        // The fourth cell shows the ETA when one exists, otherwise the per-minute rate or
        // "steady"; an ETA under two minutes takes the status colour.
        stat(s, new Rect(area.x + (cellW + gap) * 3f, area.y, cellW, area.h),
            eta == null ? "Rate" : v.etaEnd() + " in",
            eta == null ? (slope == null || v.steady() ? "steady"
                : v.compact(Math.abs(slope) * 60f) + "/m")
                : (life == null ? "--" : life),
            eta != null && eta < 120f ? v.statusColor() : -6774611);
    }

    private static void stat(PanelSurface s, Rect area, String label, String value, int ink) {
        s.card(area, 8f, -15658216, -14407374);
        Rect r = area.inset(8f, 8f, 8f, 8f);
        s.text(Text.track(label), r.x, r.y, -10524813, .75f);
        // The value is fitted to the inner width and 60% of the inner height.
        Text.Fitted f = new Text.Fitted(value, Text.fitScale(s, value, r.w,
            r.h * .6f, 1.5f, .75f));
        s.textV(f.text(), r.x, r.bottom() - Text.lineHeight(f.scale()) * .5f - 2f, ink, f.scale());
    }

    private static void drawContents(PanelSurface s, Rect area, StorageReadings.Vessel v) {
        s.card(area, 8f, -15658216, -14407374);
        Rect r = area.inset(12f, 8f, 12f, 8f);
        s.text(Text.track("Contents"), r.x, r.y, -10524813, .75f);
        // Type count on the right of the heading.
        s.textRight(v.uniqueTypes() > 0 ? Peers.count(v.uniqueTypes(), "type") : "",
            r.right(), r.y, -10524813, .75f);
        float top = r.y + 15f;
        float lineH = 14f;
        // Rows of 14px fill what is below the heading. For example, a 120px card leaves 104 - 15 =
        // 89px, giving 6 rows.
        int rows = (int) Math.floor((r.bottom() - top) / lineH);
        if (rows < 1) return;

        List<StorageReadings.Item> all = v.items();
        int shown = Math.min(rows, all.size());
        float total = 0f;
        for (StorageReadings.Item i : all) total += i.count();
        // Bars are relative to the first item's count, at least 1, so the first item fills its
        // bar.
        float top1 = all.isEmpty() ? 1f : Math.max(1f, all.get(0).count());
        float nameW = Math.max(40f, r.w * .44f);
        for (int i = 0; i < shown; i++) {
            StorageReadings.Item item = all.get(i);
            float y = top + i * lineH;
            int series = Tokens.seriesFor(item.name());
            s.textV(Text.truncate(s, item.name(), nameW, .75f),
                r.x, y + 7f, -6774611, .75f);

            // Bars are scaled against the first item's count.
            float barX = r.x + nameW + 6f;
            // 52px at the right are kept for the count text.
            float barW = r.right() - 52f - barX;
            if (barW > 16f) {
                Rect b = new Rect(barX, y + 7f - 3f, barW, 6f);
                Shapes.roundedRect(s, b, 3f, -14407374);
                // Each bar is at least 2px wide.
                Shapes.roundedRect(s, b.withWidth(Math.max(2f, barW * item.count() / top1)), 3f, series);
            }
            s.textRightV(v.compact(item.count()), r.right(), y + 7f, -1249550, .75f);
        }
        if (all.size() > shown) {
            // The hidden items' total is the overall sum minus the shown ones. For example, ten
            // items with six shown print "+4 more" and the sum of the other four.
            float restQty = total - sumOf(all, shown);
            s.textV("+" + (all.size() - shown) + " more, " + v.compact(restQty),
                r.x, top + shown * lineH + 5f, -10524813, .75f);
        }
    }

    /**
     * Sums the first n counts, stopping early if the list is shorter.
     */
    private static float sumOf(List<StorageReadings.Item> all, int n) {
        float s = 0f;
        for (int i = 0; i < n && i < all.size(); i++) s += all.get(i).count();
        return s;
    }

    private static void drawTrend(PanelSurface s, Rect area, StorageReadings.Vessel v, int status, float now) {
        s.card(area, 8f, -15658216, -14407374);
        Rect inner = area.inset(12f, 8f, 12f, 8f);
        s.text(Text.track(v.hasCapacity() ? "Fill trend" : "Observed trend"), inner.x, inner.y, -10524813, .75f);
        float[] raw = v.hasCapacity() ? v.percentSeries() : v.history();
        // Up to 110 points are plotted.
        float[] series = sample(raw, 110);
        // 26px on the left hold axis labels and 14px on top hold the heading.
        Rect plot = new Rect(inner.x + 26f, inner.y + 14f, inner.w - 26f, inner.h - 16f);
        // An empty plot or fewer than two points shows "collecting" instead.
        if (plot.isEmpty() || series.length < 2) { s.textCenterV("collecting", plot.centerX(), plot.centerY(), -10524813, .75f); return; }

        // Percent stores use a fixed 0..100 axis; others pad the observed range by 20%.
        float lo, hi;
        float rawLo = Float.MAX_VALUE, rawHi = -Float.MAX_VALUE;
        for (float p : series) { rawLo = Math.min(rawLo, p); rawHi = Math.max(rawHi, p); }
        if (v.hasCapacity()) { lo = 0f; hi = 100f; }
        else {
            float span = Math.max(1e-3f, rawHi - rawLo);
            // The observed range is padded by 20% each way. For example, 40..60 gives 36..64.
            lo = rawLo - span * .2f; hi = rawHi + span * .2f;
            // A flat series has a span of 1e-3, so its padded range of 4e-4 is still too small and
            // is widened by .5 each way.
            if (hi - lo < 1e-3f) { lo -= .5f; hi += .5f; }
            s.textRightV(v.compact(hi), plot.x - 5f, plot.y, -10524813, .75f);
            s.textRightV(v.compact(lo), plot.x - 5f, plot.bottom(), -10524813, .75f);
        }

        if (v.hasCapacity()) {
            // Inner marks are labelled only when the plot is tall enough.
            for (float mark : new float[] { 0f, 10f, 50f, 90f, 100f }) {
                // Marks at 0, 10, 50, 90 and 100; only 0 and 100 get the stronger line.
                float y = plot.bottom() - (mark - lo) / (hi - lo) * plot.h;
                boolean major = mark <= .01f || mark >= 99.99f;
                s.hairlineH(plot.x, y, plot.w, major ? Tokens.alpha(-13486012, .8f) : -14407374);
                // The inner 10, 50 and 90 labels show only when the plot is taller than 70px.
                if (major || plot.h > 70f) s.textRightV(Math.round(mark) + "%", plot.x - 5f, y, -10524813, .75f);
            }
            if (v.hasThresholds()) {
                // Threshold lines use the same mapping as the data, so they line up with the
                // curve.
                float oy = plot.bottom() - (v.lowerPct() - lo) / (hi - lo) * plot.h;
                float aboveY = plot.bottom() - (v.upperPct() - lo) / (hi - lo) * plot.h;
                s.hairlineH(plot.x, oy, plot.w, Tokens.alpha(-13315175, .55f));
                s.hairlineH(plot.x, aboveY, plot.w, Tokens.alpha(-278748, .55f));
            }
        }
        float[] line = new float[series.length * 2];
        for (int i = 0; i < series.length; i++) {
            line[i * 2] = plot.x + plot.w * (i / (float) (series.length - 1));
            float p = Math.max(lo, Math.min(hi, series[i]));
            line[i * 2 + 1] = plot.bottom() - (p - lo) / (hi - lo) * plot.h;
        }
        // The area under the line is filled only on the percent axis, fading from .24 alpha to
        // .02.
        if (v.hasCapacity()) s.areaFill(line, series.length, plot.bottom(), Tokens.alpha(status, .24f), Tokens.alpha(status, .02f));
        Shapes.polyline(s, line, series.length, 2f, status);
        Shapes.circle(s, line[line.length - 2], line[line.length - 1], 2.6f, status);
        Float slope = v.slopePerSecond();
        // The flow arrow starts after the width of the longer heading text, and never left of the
        // plot.
        float chipEnd = Math.max(plot.x + 2f, inner.x + s.textWidth(Text.track("Observed trend"), .75f) + 10f);
        // The arrow needs a known, non-steady slope and more than 60px of room.
        if (slope != null && !v.steady() && plot.right() - chipEnd > 60f)
            PageArt.flow(s, chipEnd, plot.y - 7f, plot.right() - 2f,
                plot.y - 7f, 1.4f, status, slope, FLOW_SCALE, now);
    }

    // ---------------------------------------------------------------- compare chart

    /** Fill history of every store on one shared percentage axis, tagged at the right edge. */
    public static void compareChart(PanelSurface s, Rect area, List<PeerArt> peers) {
        if (area.isEmpty()) return;
        s.card(area, 8f, -15658216, -14407374);
        s.text(Text.track("Level as a share of each store's own capacity"), area.x + 12f, area.y + 8f,
            -10524813, .75f);
        // The right margin holds the numeral tags at each line's endpoint.
        Rect plot = area.inset(38f, 28f, 34f, 22f);
        // An empty plot or no peers leaves only the card and caption.
        if (plot.isEmpty() || peers.isEmpty()) return;

        for (float mark : new float[] { 0f, 10f, 50f, 90f, 100f }) {
            float y = plot.bottom() - mark / 100f * plot.h;
            boolean major = mark <= .01f || mark >= 99.99f;
            s.hairlineH(plot.x, y, plot.w, major ? Tokens.alpha(-13486012, .8f) : -14407374);
            // Tick labels are always drawn here, unlike the trend chart, since the axis is always
            // 0..100.
            s.textRightV(Math.round(mark) + "%", plot.x - 6f, y, -10524813, .75f);
        }

        List<float[]> endpoints = new ArrayList<>();
        int drawn = 0;
        for (int p = 0; p < peers.size(); p++) {
            // Stores without a percentage series are skipped.
            float[] samples = sample(peers.get(p).data().percentSeries(), 110);
            // Stores with fewer than two percent samples are skipped but keep their index p, so
            // tags still find the right peer.
            if (samples.length < 2) continue;
            drawn++;
            float[] line = new float[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                line[i * 2] = plot.x + plot.w * (i / (float) (samples.length - 1));
                float pct = Math.max(0f, Math.min(100f, samples[i]));
                line[i * 2 + 1] = plot.bottom() - pct / 100f * plot.h;
            }
            Shapes.polyline(s, line, samples.length, 2f, peers.get(p).series());
            // The endpoint mark sits on the right edge at the last value's height.
            float end = line[line.length - 1];
            Shapes.circle(s, plot.right(), end, 3f, peers.get(p).series());
            // Each entry holds the tag's y and the peer index, stored as a float.
            endpoints.add(new float[] { end, p });
        }
        if (drawn == 0) {
            s.textCenterV("None of these stores reports a capacity to be a share of",
                plot.centerX(), plot.centerY(), -10524813, 1f);
            return;
        }

        // Keep numeral tags at least 11px apart; the endpoint marks stay where they are.
        endpoints.sort((a, b) -> Float.compare(a[0], b[0]));
        // Tags are pushed down only, in sorted order. For example, endpoints at 100, 105 and 108
        // get tags at 100, 111 and 122.
        for (int i = 1; i < endpoints.size(); i++)
            if (endpoints.get(i)[0] - endpoints.get(i - 1)[0] < 11f)
                endpoints.get(i)[0] = endpoints.get(i - 1)[0] + 11f;
        for (float[] e : endpoints) {
            // The index stored as a float is cast back to find the peer.
            PeerArt peer = peers.get((int) e[1]);
            s.textV(peer.numeral(), plot.right() + 8f, e[0], peer.series(), .75f);
        }
    }

    // ---------------------------------------------------------------- focus handoff

    /**
     * A fading tag above (or below) a card saying the store is highlighted in
     * the world, with its bearing.
     */
    public static void identify(PanelSurface s, Rect root, Rect source, PeerArt peer, float intensity) {
        // Nothing is drawn while nearly faded out or when the source card is empty or under 90px
        // wide.
        if (intensity < .02f || source.isEmpty() || source.w < 90f) return;
        String text = "Highlighted in world · " + (peer.bearing().isEmpty() ? "here" : peer.bearing());
        float labelW = s.textWidth(text, .75f) + 28f;
        // The tag goes above when it clears the 66px header strip, otherwise 6px below the card.
        boolean above = source.y - 28f >= root.y + 66f;
        // Centred on the card, then clamped so it stays inside the root horizontally.
        Rect label = new Rect(Math.max(root.x, Math.min(root.right() - labelW,
            source.centerX() - labelW * .5f)),
            above ? source.y - 28f : source.bottom() + 6f, labelW, 22f);
        // Every colour is faded by intensity, so the tag fades as a whole.
        s.card(label, 4f, Tokens.alpha(-14802389, intensity), Tokens.alpha(-13486012, intensity));
        Shapes.circle(s, label.x + 12f, label.centerY(), 3.5f, Tokens.alpha(peer.series(), intensity));
        s.textV(text, label.x + 21f, label.centerY(), Tokens.alpha(-1249550, intensity), .75f);
    }

    // ---------------------------------------------------------------- empty state

    /** No store is linked: say so, and say what to do about it. */
    public static void empty(PanelSurface s, Rect area) {
        // The box sits directly below the header strip, 112px tall.
        Rect box = area.inset(0, HEADER_H, 0, 0).top(112f);
        s.card(box, 8f, -15658216, -14407374);
        s.textCenterV("No store linked", box.centerX(), box.centerY() - 18f,
            -6774611, 1f);
        s.textCenterV("Point a Display Link at this panel from anything that holds something:",
            box.centerX(), box.centerY() + 2f, -10524813, 1f);
        s.textCenterV("a Stockpile Switch, a Content Observer on a vault, a tank, a battery",
            box.centerX(), box.centerY() + 18f, -10524813, 1f);
    }

    /** The panel is holding things, just not this kind. */
    public static void emptyFilter(PanelSurface s, Rect area, StorageReadings.Kind kind) {
        // The box sits directly below the header strip, 88px tall.
        Rect box = area.inset(0, HEADER_H, 0, 0).top(88f);
        s.card(box, 8f, -15658216, -14407374);
        s.textCenterV("No " + kind.label.toLowerCase(java.util.Locale.ROOT) + " store linked",
            box.centerX(), box.centerY() - 9f, -6774611, 1f);
        s.textCenterV("Click the kind again to see everything on this panel",
            box.centerX(), box.centerY() + 9f, -10524813, 1f);
    }

    // ---------------------------------------------------------------- shared glyphs

    /** The three kind glyphs, shared by the chips and the card titles. */
    public static void kindIcon(PanelSurface s, float cx, float cy, float size,
                         StorageReadings.Kind kind, int color) {
        // Stroke width is 24% of size, at least 1.2px.
        float st = Math.max(1.2f, size * .24f);
        switch (kind) {
            // A drop: a triangle on top of a circle.
            case FLUID -> {
                s.tri(cx, cy - size, color, cx - size * .62f, cy + size * .15f, color,
                    cx + size * .62f, cy + size * .15f, color);
                Shapes.circle(s, cx, cy + size * .25f, size * .62f, color);
            }
            // A bolt from three joined line segments.
            case ENERGY -> {
                Shapes.line(s, cx + size * .3f, cy - size, cx - size * .45f, cy + size * .08f, st, color);
                Shapes.line(s, cx - size * .45f, cy + size * .08f, cx + size * .15f, cy + size * .08f, st, color);
                Shapes.line(s, cx + size * .15f, cy + size * .08f, cx - size * .3f, cy + size, st, color);
            }
            // A box outline with a band across its upper part.
            default -> {
                Shapes.roundedRectOutline(s, new Rect(cx - size * .85f, cy - size * .75f,
                    size * 1.7f, size * 1.5f), Math.max(1.5f, size * .25f), st, color);
                Shapes.rect(s, cx - size * .85f, cy - size * .25f, size * 1.7f, st * .9f, color);
            }
        }
    }

    /** Delegates to {@link PeerRoster#ramp}. */
    static float ramp(float v, float a, float b) {
        // Kept here so the card code calls it locally; the curve is PeerRoster's.
        return PeerRoster.ramp(v, a, b);
    }
}
