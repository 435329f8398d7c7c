/*
 * Turns Topology Scanner hosts into paintable readings and draws them onto a PanelSurface.
 * readingOf converts a NetscanHost into a Reading. A PeerArt pairs that Reading with a numeral,
 * label, series colour, printed percentage and layout, and every painting method (header,
 * paintPeer, compareChart, identify) reads only these records. Status colour, state word, excuse
 * and remedy all test the same conditions in the same order: presence, power, seeding, an empty
 * graph, overstress, then measured load against CAUTION_AT and CRITICAL_AT. diagramRect repeats
 * paintPeer's layout arithmetic so a caller can find the diagram without painting, so the two must
 * change together. twins and describe group live peers that read the same network id and name
 * them.
 */
package com.alsator.statsmk3.page;

import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.ScannerForm;
import com.alsator.netscan.ScannerTier;
import com.alsator.netscan.scan.ScanEdge;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanLayout;
import com.alsator.netscan.scan.ScanLayoutMode;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.netscan.scan.ScanNodeKind;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Shared painting for Topology Scanner surveys: status colours, wording,
 * the page header, peer cards, the drivetrain diagram and the compare chart.
 *
 * <p>The excuse and remedy texts phrase themselves differently for an inline
 * scanner, which sits in a shaft, and a clamp-on one, which needs power.
 */
@OnlyIn(Dist.CLIENT)
public final class TopoArt {
    /**
     * Holds only static painting helpers, so it is never instantiated.
     */
    private TopoArt() {
    }

    /** Height of the page header. */
    public static final float HEADER_H = 62f;

    /**
     * The load percentages at which a survey reads heavy and critical.
     */
    public static final float CAUTION_AT = 70f;

    /**
     * state() compares with >=, so a load of exactly 90 reads CRITICAL and exactly 70 reads HEAVY.
     * header counts a peer as needing attention from CAUTION_AT upward.
     */
    public static final float CRITICAL_AT = 90f;

    /** One flow mark's full trip along an edge, in wall milliseconds. */
    private static final float FLOW_PERIOD_MS = 1400f;

    /** Vertical spacing of one row in the heaviest-consumers list. */
    private static final float ROW_H = 18f;

    /** What one peer reads like to the page, ready to paint. */
    public record PeerArt(String numeral, String label, String bearing, int series, boolean compared,
            float printedPct, Reading data, ScanLayout.Result layout) {
    }

    /**
     * One peer's survey, shaped for painting. Carries the graph and the
     * fitting of the scanner that read it, because the excuse and its remedy
     * phrase themselves differently for an inline block.
     */
    public record Reading(boolean present, boolean powered, boolean seeded, boolean sweeping,
            int sweepCount, ScanGraph graph, ScannerTier tier, ScannerForm form, float[] history) {
        /**
         * Used when readingOf gets no host. With present false, excuse() reports the missing
         * scanner, and the empty graph and zero-length history let painters read fields without
         * null checks.
         */
        public static Reading absent() {
            return new Reading(false, false, false, false, 0, ScanGraph.EMPTY, ScannerTier.FIELD,
                    ScannerForm.INLINE, new float[0]);
        }

        /** True when the scanner is present, powered, seeded and has found a network. */
        public boolean live() {
            // Every check here has a matching branch in excuse() and remedy(), taken in the same
            // order, so a non-live reading always has a non-empty excuse.
            return present && powered && seeded && !graph.isEmpty();
        }

        /** The graph's load fraction in percent. */
        public float pct() {
            // For example, a load fraction of 0.85 gives 85, which state() reads as HEAVY.
            return graph.loadFraction() * 100f;
        }

        /**
         * Reads the graph flag even when the reading is not live. statusColor and state() test
         * live() first, so this only matters for a live survey.
         */
        public boolean over() {
            return graph.isOverStressed();
        }

        /** Some drivetrain measured against a real capacity, so a percentage means something. */
        public boolean measured() {
            // With zero capacity the percentage has nothing to divide against, so state() says CAP
            // UNKNOWN and statusColor uses the caution colour instead of a load colour.
            return graph.totalCapacity() > 0f;
        }

        /**
         * Why the grid is dark, in the block's own words. Empty once a survey is
         * on screen.
         */
        public String excuse() {
            // The first failing condition wins. A scanner that is both unpowered and unclamped
            // reports only the power problem until it gets power.
            if (!present)
                return "Scanner missing";
            if (!powered)
                return form.isInline() ? "No rotation" : "No power";
            if (!seeded)
                return "Not clamped";
            // While a sweep runs, the count is appended, for example "Sweeping 3", so the text
            // changes as sweeps go by.
            if (graph.isEmpty())
                return sweeping ? "Sweeping " + sweepCount : "No network found";
            return "";
        }

        /**
         * What to do about it, when there is anything to do: completing the
         * sentence the excuse left. Empty once a survey is on screen.
         */
        public String remedy() {
            // Mirrors excuse() branch for branch, so each remedy completes the sentence its excuse
            // started.
            if (!present)
                return "The block is gone. Re-link a scanner with a Display Link.";
            if (!powered)
                return form.isInline() ? "Give the shaft it sits in some rotation."
                        : "Wire it up with a cable, a wire or a cord.";
            if (!seeded)
                return "It has to face a kinetic block to measure one.";
            if (graph.isEmpty())
                return sweeping ? "Reading the drivetrain now." : "Nothing kinetic is connected to it.";
            return "";
        }

        /** The one-word reading under the headline figure. */
        public String state() {
            // Overstress is tested before the percentage, so an overstressed graph never reads
            // CRITICAL. A measured, non-overstressed 92% gives CRITICAL, 75% gives HEAVY and 40%
            // gives HEALTHY.
            if (!live())
                return excuse();
            if (over())
                return "OVERSTRESSED";
            if (!measured())
                return "CAP UNKNOWN";
            float p = pct();
            return p >= CRITICAL_AT ? "CRITICAL" : p >= CAUTION_AT ? "HEAVY" : "HEALTHY";
        }
    }

    /** Reads a scanner host into a survey; each history point becomes stress over capacity in percent. */
    public static Reading readingOf(NetscanHost host) {
        if (host == null) {
            return Reading.absent();
        }
        // Each history entry is read as a pair: index 0 is stress and index 1 is capacity.
        var points = host.scanEngine().history();
        float[] pct = new float[points.size()];
        for (int i = 0; i < pct.length; i++) {
            float[] history = points.get(i);
            // Zero or negative capacity gives 0 instead of a division, and a negative ratio is
            // clamped to 0. For example, stress 450 over capacity 600 gives 75.
            pct[i] = history[1] <= 0f ? 0f : Math.max(0f, history[0] / history[1]) * 100f;
        }
        // present is true because the host exists. seeded only records whether scanSeed returned a
        // non-null value.
        return new Reading(true, host.scanPowered(), host.scanSeed() != null,
                host.scanEngine().sweeping(), host.scanEngine().sweepCount(),
                host.scanEngine().graph(), host.scannerTier(), host.scannerForm(), pct);
    }

    /** The status colour for a reading. */
    public static int statusColor(Reading d) {
        // A non-live reading gets one colour when the block is present and another when it is
        // missing. Overstress is checked before measured(), so an overstressed graph with no
        // capacity still shows the danger colour.
        if (!d.live())
            return d.present() ? -278748 : -10524813;
        if (d.over())
            return -42425;
        if (!d.measured())
            return -278748;
        return Tokens.statusFor(d.graph().loadFraction());
    }

    /** The reading's load history in percent, never null. */
    public static float[] percentSeries(Reading d) {
        // The record constructor accepts a null array, so painters go through this method instead
        // of reading history() directly.
        return d.history() == null ? new float[0] : d.history();
    }

    // ---- header ----

    /**
     * The page header: title, a summary line, the fleet bar when several
     * scanners are linked, and an optional mode badge. {@code reserved} is the
     * width kept free at the right edge.
     */
    public static void header(PanelSurface g, Rect b, List<PeerArt> peers, String modeText, float reserved) {
        g.text("Topology", b.x, b.y, -1249550, 1.5f);

        // Totals are gathered across every peer for the multi-survey line. pct keeps the worst
        // single load, not an average.
        int elements = 0;
        int machines = 0;
        int concern = 0;
        float pct = 0f;
        float stress = 0f;
        float capacity = 0f;
        for (var p : peers) {
            elements += p.data().graph().size();
            machines += p.data().graph().machineCount();
            pct = Math.max(pct, p.data().pct());
            // A peer counts once however many conditions hold, and peers that are not live count
            // as needing attention too.
            if (p.data().over() || p.data().pct() >= CAUTION_AT || !p.data().live())
                concern++;
            stress += p.data().graph().totalStress();
            capacity += p.data().graph().totalCapacity();
        }
        String trail;
        // There are three wordings: no peers, one peer with its tier grade and optional bearing,
        // or a fleet summary with totals and the worst rounded load.
        if (peers.isEmpty()) {
            trail = "No Topology Scanner linked";
        } else if (peers.size() == 1) {
            PeerArt p = peers.get(0);
            String bearing = p.bearing().isEmpty() ? "" : "  \u00b7  " + p.bearing();
            trail = p.data().graph().size() + " elements  \u00b7  " + p.data().graph().machineCount()
                    + " machines  \u00b7  " + p.data().tier().getSerializedName() + " grade" + bearing;
        } else {
            trail = peers.size() + " surveys  \u00b7  " + elements + " elements  \u00b7  " + machines
                    + " machines  \u00b7  " + concern + " needing attention  \u00b7  worst "
                    + Math.round(pct) + "%";
        }
        // The width floor of 40 keeps the truncation width positive when the reserved width is
        // larger than the header.
        g.text(Text.truncate(g, trail, Math.max(40f, b.w - reserved - 12f), 1f), b.x, b.y + 20f,
                -10524813, 1f);

        // The fleet bar is drawn only for two or more surveys, where it fills the third line of
        // the header.
        if (peers.size() > 1) {
            fleetBar(g, b, peers, stress, capacity);
        }

        if (modeText != null && !modeText.isEmpty()) {
            // The extra 32 leaves room for the dot at x+11 and text starting at x+19. The badge
            // ends 8 units left of the reserved area.
            float w = g.textWidth(modeText, 0.75f) + 32f;
            Rect badge = new Rect(b.right() - reserved - w - 8f, b.y + 3f, w, 20f);
            g.card(badge, 9f, Tokens.alpha(-278748, 0.08f),
                    Tokens.alpha(-278748, 0.35f));
            Shapes.circle(g, badge.x + 11f, badge.centerY(), 3f, -278748);
            g.textV(modeText, badge.x + 19f, badge.centerY(), -278748, 0.75f);
        }
    }

    /** A shared capacity bar: each survey's width by its capacity, filled by its stress. */
    private static void fleetBar(PanelSurface g, Rect b, List<PeerArt> peers, float stress, float capacity) {
        // 216 units to the right are left for the totals caption, which starts at bar.right()+10.
        // The bar keeps at least 60 units of width.
        Rect bar = new Rect(b.x, b.y + 40f, Math.max(60f, b.w - 216f), 14f);
        g.card(bar, 7f, -15263199, -14407374);
        float x = bar.x + 2f;
        for (var p : peers) {
            // The capacity floor of 1 lets a survey with no capacity still get a sliver and keeps
            // the stress division finite. With an inner width of 400 and capacities 300 and 100
            // out of 400, the segments are 300 and 100 wide.
            float cap = Math.max(1f, p.data().graph().totalCapacity());
            float width = (bar.w - 4f) * (cap / Math.max(1f, capacity));
            // The stress ratio is clamped to 1, and the fill is capped at width minus 2 so it
            // stays within the segment track. A 300-wide segment at half stress fills 150.
            float fill = Math.min(width - 2f, width * Math.min(1f, p.data().graph().totalStress() / cap));
            Shapes.roundedRect(g, new Rect(x, bar.y + 2f, Math.max(2f, width - 2f), bar.h - 4f),
                    3f, -14407374);
            Shapes.roundedRect(g, new Rect(x, bar.y + 2f, Math.max(2f, fill), bar.h - 4f),
                    3f, statusColor(p.data()));
            // Segments are laid end to end in peer order from the bar's left padding.
            x += width;
        }
        g.textV(Text.compact(stress) + " / " + Text.compact(capacity) + " SU across all surveys",
                bar.right() + 10f, bar.centerY(), -10524813, 0.75f);
    }

    // ---- geometry ----

    /**
     * The diagram's own rectangle inside a peer card, or empty when the card is
     * too small for one. Follows the same layout as {@link #paintPeer}.
     */
    public static Rect diagramRect(Rect card) {
        // Must track paintPeer step for step. The inset matches, and the meter (8), gap (4) and
        // reading line (16) put meterTop 28 below the inset top, which is the y paintPeer reaches.
        // The 80-wide cutoff matches paintPeer's switch to the chip.
        if (card.w < 80f || card.h < 4f)
            return Rect.EMPTY;
        Rect inner = card.inset(12f, 30f, 12f, 10f);
        if (inner.h < 24f)
            return Rect.EMPTY;
        float meterTop = inner.y + 28f;
        if (inner.bottom() - meterTop < 20f)
            return Rect.EMPTY;

        // For example, an inner width of 320 with 200 below the meter gives 5 stat columns, and
        // 200 wide with 150 below gives 3. The strip takes 32 plus an 8 gap.
        int statCols = inner.w >= 300f && (inner.bottom() - meterTop) >= 190f ? 5
                : inner.w >= 190f && (inner.bottom() - meterTop) >= 140f ? 3 : 0;
        float statsBottom = statCols > 0 ? meterTop + 32f + 8f : meterTop;
        float diagTop = statsBottom;
        float diagAvail = inner.bottom() - diagTop;
        if (diagAvail < 40f)
            return Rect.EMPTY;
        // The diagram takes 60% of the width minus a 4 gap on cards wide and tall enough to give
        // the rest to the heaviest-consumers list.
        boolean splitHeaviest = inner.w >= 520f && diagAvail >= 160f;
        return splitHeaviest ? new Rect(inner.x, diagTop, inner.w * 0.6f - 4f, diagAvail)
                : new Rect(inner.x, diagTop, inner.w, diagAvail);
    }

    // ---- painting ----

    /**
     * Paint one peer card: numeral, label, fitting, then either a chip, the
     * excuse, or the load meter, stats, diagram and heaviest consumers.
     */
    public static void paintPeer(PanelSurface g, PeerArt art, Rect card, float flow, float promote,
            boolean hovered, ScanLayoutMode layout, float change) {
        if (card.w < 4f || card.h < 4f)
            return;
        Reading d = art.data();
        int statusColor = statusColor(d);
        // Hovering lifts the background and tints the border with the status colour at 55% alpha.
        g.card(card, 8f, hovered ? -15263199 : -15658216,
                hovered ? Tokens.alpha(statusColor, 0.55f) : -14407374);
        // A 3-unit status stripe runs down the left edge.
        Shapes.roundedRect(g, new Rect(card.x, card.y, 3f, card.h), 1.5f, statusColor);

        // Numeral wears its series colour, and an underline when compared.
        float numeralScale = 0.75f + 0.25f * promote;
        g.textV(art.numeral(), card.x + 12f, card.y + 13f,
                art.compared() ? art.series() : -6774611, numeralScale);
        float nw = g.textWidth(art.numeral(), numeralScale);
        if (art.compared()) {
            Shapes.rect(g, card.x + 12f, card.y + 21f, Math.max(10f, nw), 2f, art.series());
        }
        if (promote > 0.05f) {
            g.textV(Text.truncate(g, art.label(), Math.max(10f, card.w - nw - 40f), 1f),
                    card.x + 16f + nw + 6f, card.y + 13f, -1249550, 1f);
        }
        // The fitting line is right-aligned and truncated to 42% of the card width, so it leaves
        // room for the label on the left.
        if (flow > 0.05f) {
            String right = d.tier().getSerializedName() + " \u00b7 "
                    + (d.form().isInline() ? "inline" : "clamp-on")
                    + (art.bearing().isEmpty() ? "" : " \u00b7 " + art.bearing());
            g.textRightV(Text.truncate(g, right, card.w * 0.42f, 0.75f),
                    card.right() - 12f, card.y + 13f, -10524813, 0.75f);
        }

        // Below 80 wide the card only has room for a load ring.
        if (card.w < 80f) {
            // Narrow cards return after the chip, so no meter, stats or diagram is drawn.
            chip(g, card, art, statusColor);
            return;
        }

        if (!d.live()) {
            // Only a card at least 200 by 80 has room for two lines. Then the excuse moves 8 up
            // and the remedy sits 8 below the centre.
            boolean prose = card.w >= 200f && card.h >= 80f;
            g.textCenterV(d.excuse(), card.centerX(),
                    prose ? card.centerY() - 8f : card.centerY(), -278748,
                    card.w < 140f ? 0.75f : 1f);
            if (prose) {
                g.textCenterV(Text.truncate(g, d.remedy(), card.w - 24f, 0.75f), card.centerX(),
                        card.centerY() + 8f, -10524813, 0.75f);
            }
            return;
        }

        // The 30 top inset clears the numeral row. These values must stay equal to diagramRect's
        // inset.
        Rect inner = card.inset(12f, 30f, 12f, 10f);
        if (inner.h < 24f)
            return;

        // Load-toward-capacity meter.
        Rect meter = new Rect(inner.x, inner.y, inner.w, 8f);
        Shapes.roundedRect(g, meter, 4f, -16119026);
        // The fill uses printedPct, not the reading's own pct. It is clamped at 100% and floored
        // at 2 units so a zero load still shows. For example, 45% of a 300-wide meter fills 135.
        Shapes.roundedRect(g, new Rect(meter.x, meter.y,
                Math.max(2f, meter.w * Math.min(1f, art.printedPct() / 100f)), meter.h),
                4f, statusColor);
        float meta = meter.bottom() + 4f;
        // Locale.ROOT keeps the figure free of locale-specific digits, and %.0f rounds, so 44.6
        // prints as 45%.
        g.textV(String.format(Locale.ROOT, "%.0f%%", art.printedPct()), inner.x, meta + 5f, statusColor, 1f);
        g.textRightV(Text.compact(d.graph().totalStress()) + " / "
                + Text.compact(d.graph().totalCapacity()) + " su  \u00b7  " + d.state(),
                inner.right(), meta + 5f, -10524813, 0.75f);

        // This y sits 28 below inner.y, matching meterTop in diagramRect.
        float y = meta + 16f;
        float h = inner.bottom() - y;
        if (h < 20f)
            return;

        // Stat cells, only as many columns as the card is wide.
        int statCols = inner.w >= 300f && h >= 190f ? 5 : inner.w >= 190f && h >= 140f ? 3 : 0;
        if (statCols > 0) {
            Rect strip = new Rect(inner.x, y, inner.w, 32f);
            Rect[] cols = Layout.columns(strip, statCols, 8f);
            // A truncated graph shows its count with a "+" in the caution colour, marking it as a
            // lower bound.
            stat(g, cols[0], "Elements", d.graph().truncated()
                    ? d.graph().size() + "+" : String.valueOf(d.graph().size()),
                    d.graph().truncated() ? -278748 : -1249550);
            stat(g, cols[1], "Machines", String.valueOf(d.graph().machineCount()), -1249550);
            stat(g, cols[2], "Sources", String.valueOf(d.graph().sourceCount()),
                    d.graph().sourceCount() == 0 ? -278748 : -1249550);
            if (statCols >= 5) {
                // Ratio changes are counted by streaming the edges on every paint, and only when
                // the five-column strip is shown.
                int changes = (int) d.graph().edges().stream().filter(ScanEdge::isRatioChange).count();
                stat(g, cols[3], "Ratio changes", String.valueOf(changes),
                        changes > 0 ? -41840 : -10524813);
                stat(g, cols[4], "Deepest", art.layout().depth() + " steps", -1249550);
            }
            // The strip's 32 height plus an 8 gap gives the diagram's top, as in diagramRect.
            y = strip.bottom() + 8f;
        }

        float avail = inner.bottom() - y;
        if (avail < 40f)
            return;
        boolean splitHeaviest = inner.w >= 520f && avail >= 160f;
        Rect map = splitHeaviest ? new Rect(inner.x, y, inner.w * 0.6f - 4f, avail)
                : new Rect(inner.x, y, inner.w, avail);
        diagram(g, d.graph(), art.layout(), map, layout, change, flow);
        if (splitHeaviest) {
            heaviest(g, d.graph(), new Rect(map.right() + 8f, y, inner.right() - map.right() - 8f, avail));
        }
    }

    /** A narrow card's summary: a load ring with its percentage. */
    private static void chip(PanelSurface g, Rect card, PeerArt art, int status) {
        if (card.h < 28f)
            return;
        // The ring's radius is 34% of the smaller of the width and the height less 22. A 60 by 100
        // card gives 20.4. The centre sits 26 plus the radius below the top, so the ring clears
        // the numeral row.
        float r = Math.min(card.w, card.h - 22f) * 0.34f;
        if (r < 5f)
            return;
        float cx = card.centerX();
        float cy = card.y + 26f + r;
        Shapes.arc(g, cx, cy, r, 3f, 0f, (float) (Math.PI * 2), -14407374);
        // The sweep starts at -π/2 and covers the load's share of a full turn, so 50% spans π
        // radians.
        Shapes.arc(g, cx, cy, r, 3f, -1.5707964f,
                (float) (Math.PI * 2 * Math.min(1f, art.printedPct() / 100f)), status);
        // A reading that is not live shows a dash in the centre, while the ring still follows
        // printedPct.
        String pct = art.data().live() ? Math.round(art.printedPct()) + "%" : "\u2014";
        g.textCenterV(pct, cx, cy, status, 0.75f);
    }

    /**
     * A bordered cell with a small tracked label 5 below its top and the value 17 below, truncated
     * to the cell width less 10.
     */
    private static void stat(PanelSurface g, Rect c, String label, String value, int color) {
        g.card(c, 8f, -15263199, -14407374);
        g.text(Text.track(label), c.x + 6f, c.y + 5f, -10524813, 0.75f);
        g.text(Text.truncate(g, value, c.w - 10f, 1f), c.x + 6f, c.y + 17f, color, 1f);
    }

    /**
     * The drivetrain drawn on its layout: edges coloured by role and weighted
     * by carried stress in power mode, overstress pulsed, primary roots ringed.
     *
     * <p>Above a {@code flow} of 0.35 marks travel along primary edges from
     * spinning nodes; above 0.55 a legend is drawn on a tall enough card.
     */
    public static void diagram(PanelSurface g, ScanGraph graph, ScanLayout.Result layout, Rect b,
            ScanLayoutMode mode, float change, float flow) {
        if (b.isEmpty() || b.h < 24f)
            return;
        g.card(b, 8f, -15263199, -14407374);

        // The mode label and reading need at least 70 of height. Without them the canvas top inset
        // shrinks from 22 to 8.
        boolean labels = b.h >= 70f;
        if (labels) {
            g.text(Text.track(mode.label()), b.x + 12f, b.y + 6f, -10524813, 0.75f);
            g.textRightV(Text.truncate(g, mode.reading(), b.w * 0.62f, 0.75f),
                    b.right() - 12f, b.y + 11f, -10524813, 0.75f);
        }
        // 14 units are kept at the bottom for the legend only when flow passes 0.55 and the box is
        // at least 140 tall.
        float legendH = flow > 0.55f && b.h >= 140f ? 14f : 0f;
        Rect canvas = b.inset(12f, labels ? 22f : 8f, 12f, 8f + legendH);
        if (canvas.isEmpty() || layout.positions().isEmpty())
            return;

        // A square mode centres a square ground in the canvas rather than stretching.
        Rect ground = canvas;
        // For example, a 300 by 200 canvas gets a 200 by 200 ground shifted 50 right, so the
        // layout keeps its proportions.
        if (mode.square()) {
            float side = Math.min(canvas.w, canvas.h);
            ground = new Rect(canvas.centerX() - side * 0.5f, canvas.centerY() - side * 0.5f, side, side);
        }
        // The inset is at most 10 and shrinks to 8% on small grounds. A layout coordinate of 0
        // lands on the inset edge and 1 on the opposite inset edge, keeping node circles off the
        // border.
        float insetX = Math.min(10f, ground.w * 0.08f);
        float insetY = Math.min(10f, ground.h * 0.08f);
        Map<BlockPos, float[]> screen = new HashMap<>();
        for (var e : layout.positions().entrySet()) {
            float[] n = e.getValue();
            screen.put(e.getKey(), new float[] {
                    ground.x + insetX + n[0] * Math.max(1f, ground.w - insetX * 2f),
                    ground.y + insetY + n[1] * Math.max(1f, ground.h - insetY * 2f)
            });
        }

        // Power mode sizes primary edges and nodes by stress.
        boolean byStress = mode == ScanLayoutMode.POWER;
        // The floor keeps the width ratio finite when nothing carries stress.
        float maxCarried = Math.max(0.001f, layout.maxSubtreeStress());
        // Strokes, flow marks and halos are clipped to the canvas. The unclip after the node loop
        // must stay paired with this call.
        g.clip(canvas);
        for (ScanEdge edge : graph.edges()) {
            float[] a = screen.get(edge.from());
            float[] c = screen.get(edge.to());
            // Edges with an endpoint that has no layout position are not drawn.
            if (a == null || c == null)
                continue;
            boolean trunk = layout.isPrimaryEdge(edge);
            // The gearing colour wins over the trunk colour, so a ratio-changing primary edge
            // still reads as gearing.
            int stroke = edge.isRatioChange() ? -41840
                    : trunk ? Tokens.alpha(-11622145, 0.9f) : Tokens.alpha(-13486012, 0.35f);
            // The square root evens out widths. A trunk edge carrying a quarter of the maximum
            // gets 1 + 4 × 0.5 = 3 units, the heaviest gets 5, and non-trunk edges stay at 1.
            float width = byStress
                    ? (trunk ? 1f + 4f * (float) Math.sqrt(Math.min(1f, layout.carried(edge) / maxCarried)) : 1f)
                    : (trunk ? 1.6f : 1f);
            Shapes.line(g, a[0], a[1], c[0], c[1], width, stroke);
        }

        /*
         * Two marks per primary edge, half a period apart, travel from the
         * driving node whenever that node is turning.
         */
        if (flow > 0.35f) {
            // Wall time modulo the period gives a 0 to 1 phase. At 2100 ms the phase is 700 / 1400
            // = 0.5.
            float phase = (Motion.wallMillis() % (long) FLOW_PERIOD_MS) / FLOW_PERIOD_MS;
            for (ScanEdge e : graph.edges()) {
                if (!layout.isPrimaryEdge(e))
                    continue;
                float[] a = screen.get(e.from());
                float[] c = screen.get(e.to());
                ScanNode spin = graph.node(e.from());
                // Marks run only where the driving node's speed magnitude is at least 0.01. They
                // always travel from→to, whatever the sign of the speed.
                if (a == null || c == null || spin == null || Math.abs(spin.speed()) < 0.01f)
                    continue;
                float dx = c[0] - a[0];
                float dy = c[1] - a[1];
                float len = (float) Math.hypot(dx, dy);
                if (len < 0.001f)
                    continue;
                float ux = dx / len;
                float uy = dy / len;
                // Each mark extends up to 3.5 either side of its point, or a fifth of the edge
                // length on short edges.
                float mark = Math.min(3.5f, len * 0.2f);
                for (int m = 0; m < 2; m++) {
                    // The second mark is half a period ahead and wraps back into range. At phase
                    // 0.7 the marks sit at 0.7 and 0.2 of the edge.
                    float t = phase + m * 0.5f;
                    if (t >= 1f) {
                        t -= 1f;
                    }
                    float fx = a[0] + (c[0] - a[0]) * t;
                    float fy = a[1] + (c[1] - a[1]) * t;
                    Shapes.line(g, fx - ux * mark, fy - uy * mark, fx + ux * mark, fy + uy * mark, 1.8f,
                            Tokens.alpha(-4788993, 0.9f));
                }
            }
        }

        // Drawn after the edges and marks, so node discs cover their ends.
        float maxDrawn = heaviestDraw(graph);
        for (var e : screen.entrySet()) {
            ScanNode node = graph.node(e.getKey());
            if (node == null)
                continue;
            float[] p = e.getValue();
            // Sources and loads get radius 4 and others 3. Power mode replaces this with 2.2 plus
            // up to 4 by the square root of the node's share of the heaviest draw.
            float r = node.kind().isSource() || node.kind().isLoad() ? 4f : 3f;
            if (byStress) {
                float load = Math.min(1f, node.drawnStress() / maxDrawn);
                r = 2.2f + 4f * (float) Math.sqrt(load);
            }
            if (node.isOverStressed()) {
                // The sine over wall milliseconds / 500 completes one cycle per second, moving the
                // ring alpha between 0.25 and 0.70.
                float pulse = 0.5f + 0.5f * (float) Math.sin(Motion.wallMillis() / 500.0 * Math.PI);
                Shapes.circle(g, p[0], p[1], r + 3.5f, Tokens.alpha(-42425, 0.25f + pulse * 0.45f));
            } else if (layout.isPrimaryRoot(e.getKey())) {
                Shapes.circle(g, p[0], p[1], r + 2.4f, Tokens.alpha(-13315175, 0.45f));
            }
            // A card-coloured halo keeps edge strokes from poking through the node.
            Shapes.circle(g, p[0], p[1], r + 1.2f, -15263199);
            int fill = nodeColor(node);
            // In plan mode, lower nodes are dimmed toward the meter-track colour: elevation 1
            // keeps the fill, and elevation 0 mixes 42% toward it.
            if (mode == ScanLayoutMode.PLAN) {
                fill = Tokens.mix(fill, -16119026,
                        0.42f * (1f - layout.elevation(e.getKey())));
            }
            Shapes.circle(g, p[0], p[1], r, fill);
        }
        g.unclip();

        // Each legend call returns the x where the next entry starts.
        if (legendH > 0f) {
            float ly = b.bottom() - 9f;
            float lx = b.x + 12f;
            lx = legend(g, lx, ly, -13315175, "source");
            lx = legend(g, lx, ly, Tokens.SERIES[0], "machine");
            lx = legend(g, lx, ly, -41840, "gearing");
            lx = legend(g, lx, ly, -5987164, "transfer");
            legend(g, lx, ly, -42425, "overstressed");
        }
    }

    /**
     * Starts at 0.001 so callers can divide by the result even when no node draws anything.
     */
    private static float heaviestDraw(ScanGraph graph) {
        float max = 0.001f;
        for (ScanNode node : graph.nodes().values()) {
            max = Math.max(max, node.drawnStress());
        }
        return max;
    }

    private static float legend(PanelSurface g, float x, float y, int color, String label) {
        Shapes.circle(g, x + 3f, y, 3f, color);
        g.textV(label, x + 9f, y, -10524813, 0.75f);
        // The returned x allows for the dot, a 9 gap, the text, then another 9 gap.
        return x + 9f + g.textWidth(label, 0.75f) + 9f;
    }

    /** A node's colour by kind, or the danger colour when it is overstressed. */
    public static int nodeColor(ScanNode node) {
        // Overstress overrides the kind colour. Kinds not listed fall back to the muted text
        // colour.
        if (node.isOverStressed())
            return -42425;
        return switch (node.kind()) {
            case SOURCE -> -13315175;
            case GEARING -> -41840;
            case MACHINE -> Tokens.SERIES[0];
            case INSTRUMENT -> Tokens.SERIES[4];
            case TRANSFER -> -5987164;
            default -> -10524813;
        };
    }

    /**
     * The consumers with measured draw, heaviest first, as many rows as fit,
     * with a count of the rest.
     */
    public static void heaviest(PanelSurface g, ScanGraph graph, Rect b) {
        if (b.isEmpty() || b.h < 30f)
            return;
        g.card(b, 8f, -15263199, -14407374);
        g.text(Text.track("Heaviest consumers"), b.x + 12f, b.y + 6f, -10524813, 0.75f);
        g.textRightV("SU", b.right() - 12f, b.y + 10f, -10524813, 0.75f);

        Rect list = b.inset(8f, 22f, 8f, 8f);
        if (list.isEmpty()) {
            return;
        }
        List<ScanNode> load = new ArrayList<>();
        // Only nodes with positive draw are kept, in byLoad order. Bars are scaled against the
        // first kept node.
        for (ScanNode node : graph.byLoad()) {
            if (node.drawnStress() > 0f) {
                load.add(node);
            }
        }
        if (load.isEmpty()) {
            g.textCenterV("No measured consumers", list.centerX(), list.centerY(), -10524813, 1f);
            return;
        }
        float top = load.get(0).drawnStress();
        // When there is more than one consumer, 12 units are kept for the "more" line, and at
        // least one row is always shown. A list 100 tall with 10 consumers gives (100 - 12) / 18 =
        // 4 rows and "+6 more".
        int rows = Math.min(Math.max(1, (int) ((list.h - (load.size() > 1 ? 12f : 0f)) / ROW_H)), load.size());
        for (int i = 0; i < rows; i++) {
            ScanNode node = load.get(i);
            Rect row = new Rect(list.x, list.y + i * ROW_H, list.w, 16f);
            float stress = node.drawnStress();
            // The colour is keyed by name through seriesFor, so equal names get equal colours.
            int c = node.isOverStressed() ? -42425 : Tokens.seriesFor(node.name());
            float share = top <= 0f ? 0f : stress / top;
            Shapes.roundedRect(g, new Rect(row.x, row.y, Math.max(2f, row.w * share), row.h),
                    4f, Tokens.alpha(c, 0.12f));
            Shapes.circle(g, row.x + 7f, row.centerY(), 3f, c);
            g.textV(Text.truncate(g, node.name(), row.w - 68f, 1f), row.x + 14f, row.centerY(),
                    -1249550, 1f);
            g.textRightV(Text.compact(stress), row.right() - 6f, row.centerY(),
                    node.isOverStressed() ? -42425 : -6774611, 1f);
        }
        if (rows < load.size()) {
            g.textV("+" + (load.size() - rows) + " more on the scanner's Ledger",
                    list.x + 14f, list.y + rows * ROW_H + 6f, -10524813, 0.75f);
        }
    }

    // ---- compare mode ----

    /**
     * The compare chart, in one of two readings.
     *
     * <p>While no peer has at least four history points it is a bar chart of
     * each peer's current load, because a one-point line is not a trend. Once
     * one does it is the overlaid load lines, one per peer.
     */
    public static void compareChart(PanelSurface g, Rect b, List<PeerArt> peers) {
        if (b.isEmpty() || peers.isEmpty())
            return;
        g.card(b, 8f, -15658216, -14407374);
        int points = 0;
        for (PeerArt p : peers) {
            // points is the length of the longest series. One peer with four points switches the
            // whole chart to trend mode.
            points = Math.max(points, percentSeries(p.data()).length);
        }
        boolean trend = points >= 4;
        g.text(Text.track(trend ? "Load trend" : "Load now"), b.x + 12f, b.y + 6f, -10524813, 0.75f);
        Rect plot = b.inset(12f, 22f, 12f, 18f);
        if (plot.isEmpty())
            return;

        // The scale never drops below 100, so the overstress line always fits, and it gets 8%
        // headroom. A worst value of 120 gives a top of 129.6.
        float max = 100f;
        for (PeerArt p : peers) {
            max = Math.max(max, p.data().pct());
            for (float v : percentSeries(p.data())) {
                max = Math.max(max, v);
            }
        }
        max = Math.max(1f, max * 1.08f);
        // The y at which 100% sits on the shared scale.
        float overLine = plot.bottom() - 100f / max * plot.h;
        if (overLine > plot.y) {
            Shapes.rect(g, plot.x, overLine, plot.w, 1f, Tokens.alpha(-42425, 0.5f));
            g.textRightV("overstress", plot.right(), overLine - 6f, Tokens.alpha(-42425, 0.7f), 0.75f);
        }
        if (trend) {
            for (PeerArt p : peers) {
                float[] series = percentSeries(p.data());
                // Series with fewer than two points cannot form a line and are skipped.
                if (series.length < 2)
                    continue;
                float[] pts = new float[series.length * 2];
                for (int i = 0; i < series.length; i++) {
                    // Every series is stretched across the full plot width, so series of different
                    // lengths share the same span, not the same time axis.
                    pts[i * 2] = plot.x + plot.w * ((float) i / Math.max(1, series.length - 1));
                    pts[i * 2 + 1] = plot.bottom() - Math.min(1f, series[i] / max) * plot.h;
                }
                Shapes.polyline(g, pts, series.length, 2f, p.series());
            }
        } else {
            Rect[] slots = Layout.columns(plot, peers.size(), 8f);
            g.hairlineH(plot.x, plot.bottom(), plot.w, -14407374);
            for (int i = 0; i < peers.size(); i++) {
                PeerArt p = peers.get(i);
                // Bars are at most 54 wide and centred in their slot. The faint track always fills
                // the slot's full height.
                float barW = Math.min(slots[i].w, 54f);
                float bx = slots[i].centerX() - barW * 0.5f;
                float frac = Math.min(1f, p.data().pct() / max);
                float maxH = slots[i].h;
                Shapes.roundedRect(g, new Rect(bx, slots[i].y, barW, maxH), 4f,
                        Tokens.alpha(-16119026, 0.55f));
                // Fills of a unit or less are not drawn.
                if (frac * maxH > 1f) {
                    Shapes.roundedRect(g, new Rect(bx, slots[i].bottom() - frac * maxH, barW, frac * maxH),
                            4f, Tokens.alpha(p.series(), 0.9f));
                }
                // The label sits just above the fill top. Peers that are not live show their
                // excuse in the caution colour.
                String v = p.data().live() ? Math.round(p.data().pct()) + "%" : p.data().excuse();
                g.textCenterV(v, slots[i].centerX(),
                        slots[i].bottom() - frac * maxH - 7f, p.data().live() ? -6774611 : -278748, 0.75f);
            }
        }
        float lx = b.x + 12f;
        float ly = b.bottom() - 12f;
        for (PeerArt p : peers) {
            Shapes.rect(g, lx, ly, 10f, 2f, p.series());
            String label = p.numeral() + " " + p.label();
            // Each legend entry is truncated to an equal share of the card width, and x advances
            // by the truncated width plus 20.
            g.textV(Text.truncate(g, label, b.w / Math.max(1, peers.size()) - 24f, 0.75f),
                    lx + 14f, ly + 1f, -10524813, 0.75f);
            lx += 20f + g.textWidth(Text.truncate(g, label, b.w / Math.max(1, peers.size()) - 24f, 0.75f), 0.75f);
        }
    }

    // ---- identify ----

    /**
     * A label pill naming one peer, above its column when that clears the
     * header, otherwise below it; faded by {@code alpha}.
     */
    public static void identify(PanelSurface g, Rect bounds, Rect column, PeerArt art, float alpha) {
        if (alpha <= 0.01f || column.isEmpty())
            return;
        ScanGraph graph = art.data().graph();
        String name = art.label() + (art.bearing().isEmpty() ? "" : "  \u00b7  " + art.bearing())
                + "  \u00b7  " + (art.data().live()
                        ? graph.size() + " elements, " + graph.machineCount() + " machines"
                        : art.data().excuse());
        float w = g.textWidth(name, 0.75f) + 24f;
        // The pill sits 24 above the column when column.y - 28 still clears the header's bottom
        // edge. Otherwise it sits 6 below the column.
        float by = column.y - 28f >= bounds.y + HEADER_H ? column.y - 24f : column.bottom() + 6f;
        // The pill is kept inside bounds horizontally. If it is wider than bounds, the left edge
        // wins.
        Rect pill = new Rect(Math.max(bounds.x, Math.min(bounds.right() - w, column.centerX() - w * 0.5f)),
                by, w, 20f);
        g.card(pill, 9f, Tokens.alpha(-14802389, alpha), Tokens.alpha(-13486012, alpha * 0.8f));
        Shapes.circle(g, pill.x + 11f, pill.centerY(), 3f, Tokens.alpha(statusColor(art.data()), alpha));
        g.textV(name, pill.x + 19f, pill.centerY(), Tokens.alpha(-6774611, alpha), 0.75f);
    }

    /** No scanner at all: explain how to link one. */
    public static void empty(PanelSurface g, Rect b) {
        // A 112-tall card placed just below the header.
        Rect card = b.inset(0f, HEADER_H, 0f, 0f).top(112f);
        g.card(card, 8f, -15658216, -14407374);
        g.textCenter("No Topology Scanner is linked to this panel", card.centerX(), card.y + 34f,
                -6774611, 1f);
        g.textCenter("Point a Display Link at a Topology Scanner and target this panel.", card.centerX(),
                card.y + 54f, -10524813, 0.75f);
        g.textCenter("Link a second scanner and this page becomes a roster you can compare.",
                card.centerX(), card.y + 70f, -10524813, 0.75f);
    }

    // ---- twins ----

    /** Group live peer indices by shared non-zero network id; groups smaller than two vanish. */
    public static List<int[]> twins(List<PeerArt> peers) {
        List<int[]> groups = new ArrayList<>();
        if (peers == null || peers.size() < 2)
            return groups;
        // A peer marked used already belongs to a group and cannot start another.
        boolean[] used = new boolean[peers.size()];
        for (int i = 0; i < peers.size(); i++) {
            if (used[i] || !peers.get(i).data().live())
                continue;
            long id = peers.get(i).data().graph().networkId();
            // A network id of 0 is treated as no network and never groups.
            if (id == 0)
                continue;
            List<Integer> group = new ArrayList<>();
            group.add(i);
            // If peers 0, 2 and 3 are live and share id 7, the result is [0, 2, 3]. A peer with no
            // matching partner produces no group.
            for (int j = i + 1; j < peers.size(); j++) {
                if (!used[j] && peers.get(j).data().live()
                        && peers.get(j).data().graph().networkId() == id) {
                    used[j] = true;
                    group.add(j);
                }
            }
            if (group.size() > 1) {
                used[i] = true;
                int[] out = new int[group.size()];
                for (int k = 0; k < out.length; k++) {
                    out[k] = group.get(k);
                }
                groups.add(out);
            }
        }
        return groups;
    }

    /** Joins the numerals of the given peers as a list, the last one after "and". */
    public static String describe(List<PeerArt> peers, int[] machines) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < machines.length; i++) {
            if (i > 0)
                out.append(i == machines.length - 1 ? " and " : ", ");
            out.append(peers.get(machines[i]).numeral());
        }
        return out.toString();
    }

    /** Null-safe check for a load kind. */
    public static boolean isLoad(ScanNodeKind kind) {
        // A null kind reads as not a load instead of throwing.
        return kind != null && kind.isLoad();
    }
}
