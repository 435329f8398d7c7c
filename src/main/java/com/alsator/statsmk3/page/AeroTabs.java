/*
 * Draws the aerial room's four tab pages (lift, engines, nav and traffic) onto a PanelSurface.
 * Each public page method pulls the AirframeReadout from the AerialFrame once. It splits its body
 * rectangle into fixed and leftover card areas and passes each to a card method, which reads the
 * readout and its snapshot without changing them. The cards share a small toolkit kept here:
 * titled draws the frame and returns the body, fit and first pick text that fits a width, and
 * chartLabel, the dash helpers and niceStep lay out charts. Each chart settles its value ranges
 * first and only then builds the DoubleUnaryOperator mappings from values to pixels, so every
 * range must be final before drawing starts.
 */
package com.alsator.statsmk3.page;

import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialFrame;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AirframeMath;
import com.alsator.aerial.AirframeReadout;
import com.alsator.aerial.FlightCharts;
import com.alsator.aerial.HelmWords;
import com.alsator.aerial.V3;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Aerial room's tab pages: lift, engines, nav and traffic. Each page lays itself over the
 * body rectangle it is given; state lives on {@link AerialFrame} and these only read it.
 */
@OnlyIn(Dist.CLIENT)
public final class AeroTabs {

    /**
     * Only static drawing methods live here, so the class is never instantiated.
     */
    private AeroTabs() {
    }

    /**
     * Spacing between neighbouring cards; package-visible, unlike ROW.
     */
    static final float GAP = 8;
    /**
     * Row height for the balloon and propeller lists; a list stops once the next row would pass
     * the card's bottom by more than 2 px.
     */
    private static final float ROW = 12;

    // inks the pages share
    private static final int PANEL = 0xFF0A0B0E;
    /**
     * Grid rulings, drawn at 80% alpha on the ceiling and speed charts.
     */
    private static final int RULE = 0xFF242932;
    /**
     * The empty track behind every fill bar.
     */
    private static final int PANEL_TRACK = 0xFF111318;
    /**
     * Range rings on the terrain map and the traffic scope.
     */
    private static final int RING = 0xFF5F6773;
    /**
     * Green marks enough lift or spare room, red a shortfall or a conflict within 10 s, and amber
     * a warning short of that.
     */
    private static final int GREEN = 0xFF34D399;
    private static final int RED = 0xFFFF5A47;
    private static final int AMBER = 0xFFFBBF24;

    // ── shared framing ────────────────────────────────────────────────────────

    /** A titled card: a title left, a muted note right, and the body rectangle under them. */
    static Rect titled(PanelSurface s, Rect r, String title, String note, AeroSkin k) {
        // The card is framed first; the inset then keeps title and note 9 px from the sides and 7
        // px from the top.
        Shapes.card(s, r, 6, k.card(), k.cardEdge());
        Rect in = r.inset(9, 7, 9, 6);
        s.text(fit(s, title, in.w), in.x, in.y, k.title(), 1); // labels do not grow with the window
        // The note is drawn only if it fits beside the full title with 10 px to spare; otherwise
        // it is left out rather than cut.
        if (note != null && !note.isEmpty()
                && s.textWidth(note, 1) <= in.w - s.textWidth(title, 1) - 10)
            s.textRight(note, in.right(), in.y, k.ink3(), 1);
        // The body starts one 14 px text line under the title, and its height is floored at 0, so
        // a very short card gives an empty body, never a negative one.
        return new Rect(in.x, in.y + 14, in.w, Math.max(0, in.h - 14));
    }

    /** A string cut to fit {@code w}; empty when nothing fits, never a wrong fragment. */
    public static String fit(PanelSurface s, String text, float w) {
        // Null text, empty text and a non-positive width all give an empty string, so callers can
        // draw the result without checking it.
        if (text == null || text.isEmpty() || w <= 0) return "";
        if (s.textWidth(text, 1) <= w) return text;
        // Truncation is tried only when the ellipsis plus 4 px fits; if w is narrower than that,
        // the result is empty instead of a stub.
        return s.textWidth("...", 1) + 4 <= w ? Text.truncate(s, text, w, 1) : "";
    }

    /** The first of {@code options} that fits {@code w}, else empty. */
    public static String first(PanelSurface s, float w, String... options) {
        // Options are tried in order, so callers list the longest wording first and shorter
        // fallbacks after it; null options are skipped.
        for (String opt : options)
            if (opt != null && s.textWidth(opt, 1) <= w) return opt;
        return "";
    }

    /** A line or two, centred, in the space a chart would have filled. */
    static void centred(PanelSurface s, Rect r, String text, int ink) {
        // Wrapping leaves 4 px clear on each side.
        List<String> lines = Text.wrap(s, text, r.w - 8, 1);
        // Lines step 11 px, so starting 5.5 px per line above the centre centres the block; two
        // lines, for example, start 11 px above centreY.
        float y = r.centerY() - lines.size() * 5.5f;
        for (String line : lines) {
            // A line that would spill below the rect ends the loop, and a line wider than the rect
            // is skipped but still takes up its row.
            if (y + 10 > r.bottom()) break;
            if (s.textWidth(line, 1) <= r.w) s.textCenter(line, r.centerX(), y, ink, 1);
            y += 11;
        }
    }

    /** Dashes along a horizontal line, for limits that are lines rather than areas. */
    static void dashesH(PanelSurface s, Rect r, float y, int ink, float dash, float gap) {
        // A line outside the rect's vertical span draws nothing.
        if (y < r.y || y > r.bottom()) return;
        // Dashes start 1 px in, and the last one is trimmed so none passes the right edge less 1
        // px; each dash is 1.5 px thick, centred on y.
        for (float x = r.x + 1; x < r.right() - 1; x += dash + gap)
            Shapes.rect(s, x, y - 0.75f, Math.min(dash, r.right() - 1 - x), 1.5f, ink);
    }

    /** Dashes down a vertical line. */
    static void dashesV(PanelSurface s, Rect r, float x, int ink, float dash, float gap) {
        // A line outside the rect's horizontal span draws nothing.
        if (x < r.x || x > r.right()) return;
        // Same stepping as dashesH, down the rect: 1 px wide and trimmed at the bottom less 1 px.
        for (float y = r.y + 1; y < r.bottom() - 1; y += dash + gap)
            Shapes.rect(s, x - 0.5f, y, 1, Math.min(dash, r.bottom() - 1 - y), ink);
    }

    /** A label on a small panel chip, so it reads over the chart behind it. */
    static void chartLabel(PanelSurface s, Rect r, String text, float x, float y, int ink) {
        // An empty label, or one wider than the rect less 4 px, is skipped rather than clipped.
        if (text.isEmpty()) return;
        float w = s.textWidth(text, 1);
        if (w > r.w - 4) return;
        x = x + 4; // beside the point, not on it
        // A label that would run past the right edge flips to the point's left side, 4 px off.
        if (x + w > r.right() - 2) x = x - 4 - w;
        // Both coordinates are then clamped so the whole chip stays inside r, with a 10 px text
        // line kept above its bottom.
        x = Math.max(r.x + 2, Math.min(x, r.right() - 2 - w));
        y = Math.max(r.y + 1, Math.min(y, r.bottom() - 10));
        // The chip is 2 px wider than the text on each side and 11 px tall, in the panel ink at
        // 72% alpha.
        Shapes.roundedRect(s, new Rect(x - 2, y - 1.5f, w + 4, 11), 2,
                Tokens.alpha(PANEL, 0.72f));
        s.text(text, x, y, ink, 1);
    }

    /** A 1-2-5 step for an axis, so the ruling reads in round numbers. */
    static double niceStep(double range) {
        // A zero, negative, NaN or infinite range falls back to a step of 1.
        if (range <= 0 || !Double.isFinite(range)) return 1;
        // The range splits into a power of ten and a fraction in [1, 10), and the fraction is
        // rounded up to 1, 2, 2.5, 5 or 10. For 37: magnitude 10, fraction 3.7, step 50. For 0.18:
        // magnitude 0.1, fraction 1.8, step 0.2.
        double magnitude = Math.pow(10, Math.floor(Math.log10(range)));
        double fraction = range / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 2.5 ? 2.5
                : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    /** A density in the dash's units. */
    static String kpg(double density) {
        // A non-finite density shows as dashes; others are rounded to a whole number and grouped.
        return Double.isFinite(density) ? Text.group(Math.round(density)) + " kpg" : "--";
    }

    /** The ink a balloon group is drawn in, so the dash and this room agree. */
    static int groupInk(String group, AeroSkin k) {
        // Group keys must match exactly, and any other key gets the muted third ink. groupWord
        // maps the same keys, so a legend dot and its word stay paired.
        return switch (group) {
            case "balloon_lift" -> k.gas();
            case "propulsion" -> k.engine();
            case "lift" -> AeroInstruments.BLUE;
            case "levitation" -> AeroInstruments.VIOLET;
            case "magnetic_force" -> AeroInstruments.ROSE;
            default -> k.ink3();
        };
    }

    /**
     * Same keys as groupInk, turned into the legend word; an unknown key reads as "other".
     */
    static String groupWord(String group) {
        return switch (group) {
            case "balloon_lift" -> "balloons";
            case "propulsion" -> "props";
            case "lift" -> "sails";
            case "levitation" -> "levitite";
            case "magnetic_force" -> "magnets";
            default -> "other";
        };
    }

    /** The column width the resource pages share: wide enough to read, never most of the room. */
    static float columnWidth(Rect page) {
        // 40% of the page width, held between 172 and 290 px: 500 wide gives 200, 300 wide gives
        // 172, and 1000 wide gives 290.
        return Math.max(172, Math.min(page.w * 0.40f, 290));
    }

    // ── 1. LIFT ───────────────────────────────────────────────────────────────

    /** The ceiling chart, with what holds the ship up, the room left at this height and the
     *  balloons in a column beside it. */
    public static void lift(PanelSurface s, Rect p, AerialFrame f, AeroSkin k) {
        // The readout is fetched once and shared by every card on the page.
        AirframeReadout r = f.readout();
        float cw = columnWidth(p);
        // The chart takes whatever width the column and the gap leave.
        Rect chart = new Rect(p.x, p.y, p.w - cw - GAP, p.h);
        ceilingChart(s, chart, r, k);

        Rect col = new Rect(chart.right() + GAP, p.y, cw, p.h);
        // Fixed heights: 60 px for the forces card and 50 px for the spare room; the balloons take
        // the rest of the column.
        Rect held = new Rect(col.x, col.y, col.w, 60);
        heldUpBy(s, held, r, k);
        Rect room = new Rect(col.x, held.bottom() + GAP, col.w, 50);
        room(s, room, r, k);
        float balloonsH = col.bottom() - room.bottom() - GAP;
        // The balloons card is left out when fewer than 38 px remain.
        if (balloonsH >= 38)
            balloons(s, new Rect(col.x, room.bottom() + GAP, col.w, balloonsH), r, k);
    }

    /**
     * The ceiling chart: the kpg the balloons can hold at each height against the kpg that must be
     * held, with the heights the helm reports - the cap, the world's top, the ceiling, the held
     * altitude - and the ship's own altitude.
     */
    public static void ceilingChart(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        AerialSnapshot.Helm h = rd.snapshot.helm();
        Rect in = titled(s, r, "CEILING", "as the Aerial reckons", k);
        // Too small to chart: only the frame and title are drawn.
        if (in.h < 60 || in.w < 110) return;

        // The checks run in order: an unknown helm, then the two infinite ceilings, then missing
        // inputs. Only a finite ceiling with a positive lapse reaches the chart.
        if (!h.known()) {
            centred(s, in, "This backend does not say where its ceiling is", k.ink3());
            return;
        }
        double bc = h.balloonCeiling();
        // The helm reports infinite ceilings as special values: positive infinity means the
        // balloons set no limit, and negative infinity means no height is low enough.
        if (bc == Double.POSITIVE_INFINITY) {
            centred(s, in, "The ship holds itself up without its balloons: they set no ceiling",
                    k.ink2());
            return;
        }
        if (bc == Double.NEGATIVE_INFINITY) {
            centred(s, in, "Too heavy for its balloons at any height: lighten it or add burners",
                    RED);
            return;
        }
        double mustHold = FlightCharts.mustHold(rd);
        // The negated comparison also rejects a NaN lapse, not just zero or negative ones.
        if (!Double.isFinite(bc) || !Double.isFinite(mustHold) || !(rd.lapse > 0)) {
            centred(s, in, "No balloon with a burner under it: nothing to reckon a ceiling from",
                    k.ink3());
            return;
        }

        double alt = rd.altitude;
        double held = h.heldAltitude();
        double ceiling = h.ceiling();
        double cap = h.cap();
        double worldTop = h.worldTop();

        // The vertical span: every reported height and the ground stay on the chart.
        double top = Math.max(bc, alt);
        double bottom = Math.min(bc, alt);
        for (double v : new double[]{held, ceiling, cap}) {
            if (Double.isFinite(v)) {
                top = Math.max(top, v);
                bottom = Math.min(bottom, v);
            }
        }
        if (Double.isFinite(rd.groundY)) bottom = Math.min(bottom, rd.groundY);
        // The span is at least 40 blocks, then padded by 14% on top and 8% below. For example, bc
        // 150, alt 100, held 120, ceiling 140 and ground 60 give top 150, bottom 60 and span 90,
        // so the chart runs from 52.8 to 162.6.
        double span = Math.max(40, top - bottom);
        top += span * 0.14;
        bottom -= span * 0.08;
        // never far above the world's top
        if (Double.isFinite(worldTop)) top = Math.min(top, worldTop + 6);
        // Clamping to the world's top can bring the top close to or under the bottom; a 20-block
        // minimum keeps hi - lo positive for the y mapping.
        if (top - bottom < 20) top = bottom + 20;

        // The y-axis labels sit in a strip left of the plot; a tall chart keeps a line below it
        // for the caption.
        float foot = in.h >= 120 ? 12 : 0;
        // A 26 px strip holds the y labels; the plot keeps 2 px clear at the top and bottom, plus
        // the 12 px caption line when the chart is tall.
        float axisW = 26;
        Rect g = new Rect(in.x + axisW, in.y + 2, in.w - axisW - 2, in.h - 4 - foot);
        Shapes.rect(s, g, Tokens.mix(k.card(), PANEL, 0.55f));

        // lo and hi are fixed copies for the lambdas to capture, since top and bottom were
        // reassigned. yOf puts lo on the plot's bottom edge and hi on its top.
        double lo = bottom;
        double hi = top;
        DoubleUnaryOperator yOf = a -> g.bottom() - ((a - lo) / (hi - lo)) * g.h;
        // x: kpg, scaled from what must be held and what the balloons hold at the chart's bottom
        double maxDensity = mustHold * AirframeMath.clamp(
                FlightCharts.usableAt(lo, bc, rd.lapse) * 1.06, 1.5, 3.0);
        // The kpg axis runs to maxDensity, which is mustHold times a factor clamped to 1.5..3. The
        // must-hold line therefore always sits between one third and two thirds of the way across;
        // a factor of 2 puts it in the middle.
        DoubleUnaryOperator xOf = d -> g.x + (d / maxDensity) * g.w;

        // the ship's altitude row, which the axis labels keep clear of
        float altY = Double.isFinite(alt) && alt < hi && alt > lo
                ? (float) yOf.applyAsDouble(alt) : Float.NaN;

        // The y-ruling, 1-2-5; labels near the corners or the altitude row are left out.
        double yStep = niceStep((hi - lo) / Math.max(2, Math.floor(g.h / 30)));
        // Roughly one ruling per 30 px: a 120-block span over a 150 px plot gives 120 / 5 = 24,
        // which niceStep rounds to 25. Marks start at the first multiple of the step at or above
        // lo.
        for (double mark = Math.ceil(lo / yStep) * yStep; mark <= hi; mark += yStep) {
            float y = (float) yOf.applyAsDouble(mark);
            Shapes.rect(s, g.x, y - 0.5f, g.w, 1, Tokens.alpha(RULE, 0.8f));
            if (y - 5 <= g.y || y + 5 >= g.bottom()) continue; // corner labels: discard
            // Labels within 11 px of the altitude row give way to the altitude flag drawn there.
            if (!Float.isNaN(altY) && Math.abs(y - altY) <= 11) continue;
            s.textRightV(Long.toString(Math.round(mark)), g.x - 4, y, k.ink3(), 1);
        }
        s.advanceLayer();

        // The ground under the ship, drawn solid.
        float keel = Double.isFinite(rd.groundY) && rd.groundY > lo
                ? (float) Math.max(g.y, yOf.applyAsDouble(rd.groundY)) : Float.NaN;
        // The ground fill starts at the ground's row, clamped to the plot's top; ground at or
        // below lo draws nothing.
        if (!Float.isNaN(keel)) {
            Shapes.rect(s, g.x, keel, g.w, g.bottom() - keel, k.earth());
            Shapes.rect(s, g.x, keel, g.w, 1.5f, k.earthEdge());
        }

        // What the balloons can hold at each height: a filled band and its edge.
        int samples = Math.max(16, (int) (g.h / 3));
        // At least 16 samples, about one per 3 px of height; the array holds one x,y pair per
        // sample.
        float[] pts = new float[(samples + 1) * 2];
        int n = 0;
        for (int i = 0; i <= samples; i++) {
            double altitude = lo + (hi - lo) * i / samples;
            double density = FlightCharts.holdAt(altitude, bc, rd.lapse, mustHold);
            // For the band, x is clamped to the plot's right edge; samples past that edge are left
            // out of the outline.
            float px = (float) Math.min(g.right(), xOf.applyAsDouble(density));
            float py = (float) yOf.applyAsDouble(altitude);
            if (i < samples) { // the band, one rung per sample
                // Each rung spans from this sample's row up to the next sample's row, as wide as
                // the density at this, the lower, altitude.
                float py2 = (float) yOf.applyAsDouble(lo + (hi - lo) * (i + 1) / (double) samples);
                Shapes.rect(s, g.x, py2, Math.max(0, px - g.x), py - py2,
                        Tokens.alpha(k.gas(), 0.13f));
            }
            if (xOf.applyAsDouble(density) <= g.right()) { pts[n * 2] = px; pts[n * 2 + 1] = py; n++; }
        }
        s.advanceLayer();
        // The outline needs at least two in-range points.
        if (n >= 2) Shapes.polyline(s, pts, n, 1.8f, k.gas());

        // Hatching above the ceiling.
        if (Double.isFinite(ceiling)) {
            float cy = (float) yOf.applyAsDouble(ceiling);
            // There is nothing to hatch when the ceiling is at or above the plot's top.
            if (cy > g.y) {
                Rect cut = new Rect(g.x, g.y, g.w, Math.min(g.h, cy - g.y));
                // Hatch lines start every 6 px and each rises 0.35 of the width across. Their
                // starting points run a full width past the bottom so that slanted lines still
                // reach the lower-right corner; clipping trims them to the cut.
                for (float yy = cut.y; yy < cut.bottom() + cut.w; yy += 6)
                    AeroInstruments.clippedLine(s, cut.x, yy, cut.x + cut.w, yy - cut.w * 0.35f,
                            cut, 1, Tokens.alpha(k.limit(), 0.22f));
            }
        }

        // The weight that must be won: one vertical, steady as the ship rises
        float mx = (float) xOf.applyAsDouble(mustHold);
        // What must be held does not change with height, so it is a single full-height vertical
        // line.
        Shapes.rect(s, mx - 0.75f, g.y, 1.5f, g.h, k.ink2());
        s.advanceLayer();

        // The helm's heights: the cap, the world's top, the ceiling, the held altitude.
        if (Double.isFinite(cap) && cap < hi && cap > lo
                && !(Double.isFinite(ceiling) && Math.abs(cap - ceiling) < 0.5)) {
            float y = (float) yOf.applyAsDouble(cap);
            dashesH(s, g, y, k.ink3(), 4, 3);
            // Labels sit 12 px above their line. The cap is skipped when it is within half a block
            // of the ceiling, so the two labels never stack.
            chartLabel(s, g, "your cap " + AeroBridge.whole(cap), g.x + 2, y - 12, k.ink2());
        }
        if (Double.isFinite(worldTop) && worldTop < hi && worldTop > lo) {
            float y = (float) yOf.applyAsDouble(worldTop);
            // The world's top gets short 2 px dashes and no label.
            dashesH(s, g, y, k.ink3(), 2, 3);
        }
        if (Double.isFinite(ceiling) && ceiling < hi && ceiling > lo) {
            float y = (float) yOf.applyAsDouble(ceiling);
            // The ceiling gets the longest dashes, in the limit ink.
            dashesH(s, g, y, k.limit(), 6, 3);
            String words = HelmWords.ceilingReason(h);
            // The ceiling label includes the reason if that fits within the plot less 8 px,
            // otherwise it shows the height alone.
            String tag = first(s, g.w - 8,
                    "ceiling " + AeroBridge.whole(ceiling) + ": " + words,
                    "ceiling " + AeroBridge.whole(ceiling));
            chartLabel(s, g, tag, g.x + 2, y - 12, k.limit());
        }
        if (Double.isFinite(held) && held < hi && held > lo) {
            float y = (float) yOf.applyAsDouble(held);
            // The held altitude is drawn in held ink with no label.
            dashesH(s, g, y, k.held(), 5, 3);
        }

        // The ship's altitude: a bar from what must be held to what can be, and a flag with the height
        if (Double.isFinite(alt) && alt < hi && alt > lo) {
            // The bar runs from the must-hold line to what can be held at this height: green when
            // that is at least the must-hold, red otherwise. Holding 900 against 1200, for
            // example, draws a red bar 300 kpg long, left of the line.
            double density = FlightCharts.holdAt(alt, bc, rd.lapse, mustHold);
            float px = (float) Math.min(g.right(), xOf.applyAsDouble(density));
            int ink = density >= mustHold ? GREEN : RED;
            Shapes.rect(s, Math.min(mx, px), altY - 1.5f, Math.abs(px - mx), 3, ink);
            String al = AeroBridge.whole(alt);
            // The flag is at most 26 px wide and sits in the axis strip left of the plot; the
            // height is written only if it fits inside.
            float tagW = Math.min(26, s.textWidth(al, 1) + 6);
            Rect flag = new Rect(g.x - tagW - 1, altY - 6, tagW, 12);
            Shapes.roundedRect(s, flag, 2, k.window());
            Shapes.roundedRectOutline(s, flag, 2, 1, k.ink());
            if (s.textWidth(al, 1) <= tagW - 2)
                s.textCenterV(al, flag.centerX(), flag.centerY(), k.ink(), 1);
            // a pointer from the flag into the chart
            s.tri(g.x, altY - 4, k.ink(), g.x + 6, altY, k.ink(), g.x, altY + 4, k.ink());
            // the lift the helm is using at this height
            if (Double.isFinite(h.liftUse())) {
                // The lift-use dot is scaled from the density held at this height and drawn only
                // when it lands inside the plot.
                float ux = (float) xOf.applyAsDouble(h.liftUse() * density / 0.9);
                if (ux >= g.x && ux <= g.right()) {
                    Shapes.circle(s, ux, altY, 3, k.ink());
                    Shapes.circle(s, ux, altY, 1.6f, k.gas());
                }
            }
        }

        // The must-hold label, at the chart's foot.
        String tag = first(s, g.right() - mx - 6, "must hold " + kpg(mustHold), kpg(mustHold));
        // If neither wording fits right of the line, the bare kpg is passed anyway, and chartLabel
        // then flips it left or drops it.
        chartLabel(s, g, tag.isEmpty() ? kpg(mustHold) : tag, mx,
                g.bottom() - 14, k.ink2());

        // The caption is drawn only when the 12 px foot was reserved, in the longest wording that
        // fits the card.
        if (foot > 0)
            s.text(first(s, in.w, "kpg the balloons can hold at each height, a tenth kept back",
                    "kpg the balloons can hold, a tenth kept back", "kpg they can hold"),
                    in.x, g.bottom() + 3, k.ink3(), 1);
    }

    /**
     * What holds the ship up, by group, as measured forces. Without measurements it says so -
     * no bars, no percentages.
     */
    public static void heldUpBy(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        // Measured means a finite support value and at least one share.
        boolean measured = Double.isFinite(rd.support) && !rd.shares.isEmpty();
        Rect in = titled(s, r, "HELD UP BY", measured ? "measured" : "", k);
        if (!measured) {
            // With nothing measured, two explanatory lines replace the bar and legend.
            s.text(fit(s, "Sable has reported no forces yet", in.w), in.x, in.y + 1, k.ink3(), 1);
            s.text(fit(s, "they are read while a panel shows the ship", in.w),
                    in.x, in.y + 13, k.ink3(), 1);
            return;
        }
        double frac = Math.max(1.25, rd.support + 0.08); // the bar's scale, past the full weight
        Rect bar = new Rect(in.x, in.y + 1, in.w, 9);
        Shapes.roundedRect(s, bar, 2, PANEL_TRACK);
        float x = bar.x;
        List<AirframeReadout.Share> ordered = new ArrayList<>();
        for (AirframeReadout.Share share : rd.shares) {
            // Shares of 0.005 or less are left out of both bar and legend; the negated test also
            // drops NaN shares.
            if (!(share.share() > 0.005)) continue;
            ordered.add(share);
            // Each segment is its share of frac. With support 1.0, frac is 1.25, so a 0.6 share
            // fills 48% of the bar and the weight tick sits at 80%.
            float w = (float) ((share.share() / frac) * bar.w);
            // Segments are trimmed at the bar's end, and each loses 1 px to leave a gap.
            Shapes.rect(s, x, bar.y, Math.max(0, Math.min(w, bar.right() - x) - 1), bar.h,
                    groupInk(share.group(), k));
            x += w;
        }
        // The tick marks exactly one full weight (support 1) on the frac scale.
        float weightX = bar.x + (float) (1 / frac) * bar.w;
        Shapes.rect(s, weightX - 0.75f, bar.y - 3, 1.5f, bar.h + 6, k.ink()); // one weight

        // The legend is sorted largest first, so the biggest contributors are the ones shown when
        // the row runs out.
        ordered.sort((a, b) -> Double.compare(b.share(), a.share()));
        float lx = in.x;
        for (AirframeReadout.Share share : ordered) {
            String lab = groupWord(share.group()) + " " + AeroInstruments.pct(share.share());
            float need = s.textWidth(lab, 1) + 9;
            // The legend stops at the first label that does not fit; each takes its text width
            // plus 9 px for the dot, then 6 px of spacing.
            if (lx + need > in.right()) break;
            Shapes.circle(s, lx + 2.5f, bar.bottom() + 8.5f, 2.5f, groupInk(share.group(), k));
            s.text(lab, lx + 7, bar.bottom() + 4, k.ink2(), 1);
            lx += need + 6;
        }

        // The closing line: the support as a share of the weight, and whether that holds, rises
        // or falls short.
        double margin = rd.support - 1;
        // Within 2% of 1 reads as holding. For example, 1.05 reads rising in green, and 0.9 reads
        // short by the percentage of 0.1, in amber.
        String state = Math.abs(margin) < 0.02 ? "holding"
                : margin > 0 ? "rising" : AeroInstruments.pct(-margin) + " short";
        s.text(first(s, in.w, AeroInstruments.pct(rd.support) + " of the weight: " + state,
                AeroInstruments.pct(rd.support) + ": " + state), in.x, bar.bottom() + 17,
                Math.abs(margin) < 0.02 ? k.ink2() : margin > 0 ? GREEN
                        : AMBER, 1);
    }

    /**
     * The kpg to spare at this altitude, with a tenth kept back, and the load aboard beside it.
     */
    public static void room(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        AerialSnapshot.Helm h = rd.snapshot.helm();
        Rect in = titled(s, r, "ROOM AT THIS HEIGHT", "a tenth kept back", k);
        // Spare room is reckoned only for a known helm; otherwise it is NaN and takes the message
        // branch below.
        double spare = h.known()
                ? FlightCharts.spareAt(rd.altitude, h.balloonCeiling(), rd.lapse, FlightCharts.mustHold(rd))
                : Double.NaN;
        if (!Double.isFinite(spare)) {
            // Only a known helm with a negative-infinite balloon ceiling is called too heavy;
            // every other missing value reads as not reckoned.
            s.text(fit(s, h.known() && h.balloonCeiling() == Double.NEGATIVE_INFINITY
                    ? "none: too heavy at any height" : "not reckoned: no balloon ceiling", in.w),
                    in.x, in.y + 3, k.ink3(), 1);
            return;
        }
        // Positive spare shows with a plus in green; negative spare flips its sign and reads
        // short, in red.
        String value = spare >= 0 ? "+" + kpg(spare) : "short " + kpg(-spare);
        // The value is drawn at 1.5 scale when that takes no more than 62% of the width.
        float big = s.textWidth(value, 1.5f) <= in.w * 0.62f ? 1.5f : 1;
        s.text(value, in.x, in.y + 1, spare >= 0 ? GREEN : RED, big);

        // A load of half a kpg or less counts as nothing aboard.
        boolean aboard = Double.isFinite(rd.load) && rd.load > 0.5;
        float lx = in.x + s.textWidth(value, big) + 10;
        // The load text gets whatever room is left right of the value plus 10 px, and is dropped
        // if neither wording fits.
        String load = aboard ? first(s, in.right() - lx, kpg(rd.load) + " aboard", kpg(rd.load))
                : first(s, in.right() - lx, "no load weighed", "no load");
        if (!load.isEmpty())
            s.textRight(load, in.right(), in.y + 5,
                    aboard ? k.held() : k.ink3(), 1);
    }

    /** Each balloon: its fill as a bar, the target as a tick on it, and out-of-gas said plainly. */
    public static void balloons(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        double meanGas = AeroBridge.gasFillOf(rd.snapshot);
        Rect in = titled(s, r, "BALLOONS",
                Double.isFinite(meanGas) ? "gas " + AeroInstruments.pct(meanGas) : "", k);
        if (rd.balloons.isEmpty()) {
            s.text(fit(s, "No balloons reported", in.w), in.x, in.y + 1, k.ink3(), 1);
            return;
        }
        float rowH = ROW;
        float y = in.y + 1;
        int shown = 0;
        for (AirframeReadout.BalloonState state : rd.balloons) {
            // Rows stop once the next would pass the bottom by more than 2 px; the balloons not
            // drawn are counted in the "+N more" line.
            if (y + rowH > in.bottom() + 2) break;
            AerialSnapshot.Balloon b = state.balloon();
            // An unnamed balloon is numbered by its position among the rows drawn, from 1.
            String name = b.name().isEmpty() ? "Balloon " + (shown + 1) : b.name();
            // The name column is 34% of the width, at most 64 px.
            float nameW = Math.min(in.w * 0.34f, 64);
            s.text(fit(s, name, nameW), in.x, y, k.ink(), 1);

            // A starved balloon says why; a healthy one gives lit over heaters, or nothing when it
            // has no heaters.
            String word = !state.starved() ? (b.heaters() > 0 ? b.lit() + " of " + b.heaters()
                    + " lit" : "") : state.burnersOut() ? "burners out" : "not keeping up";
            float wordW = s.textWidth(word, 1);
            float barX = in.x + nameW + 4;
            // The bar takes whatever the name, the word and 8 px leave, and is left out below 16
            // px.
            float barW = in.right() - barX - wordW - 8;
            if (barW >= 16) {
                Rect bar = new Rect(barX, y + 2, barW, 5);
                Shapes.roundedRect(s, bar, 2, PANEL_TRACK);
                // A capacity of 0 or less draws an empty bar instead of dividing by it; the fill
                // is clamped to 0..1.
                double fill = b.capacity() > 0 ? AirframeMath.clamp(b.filled() / b.capacity(), 0, 1)
                        : 0;
                Shapes.roundedRect(s, new Rect(bar.x, bar.y, (float) (bar.w * fill), bar.h), 2,
                        state.starved() ? AMBER : k.gas());
                // the target fill, as a tick
                if (b.capacity() > 0 && Double.isFinite(b.target())) {
                    float tk = bar.x
                            + (float) (bar.w * AirframeMath.clamp(b.target() / b.capacity(), 0, 1));
                    Shapes.rect(s, tk - 0.5f, bar.y - 2, 1, bar.h + 4, k.ink());
                }
            }
            // The word is drawn only if it fits beside the name column.
            if (!word.isEmpty() && wordW <= in.w - nameW - 4)
                s.textRight(word, in.right(), y, state.starved() ? AMBER : k.ink3(), 1);

            y += rowH;
            shown++;
        }
        // "+N more" appears only if some balloons were cut and the last row ended inside the card.
        if (shown < rd.balloons.size() && y <= in.bottom())
            s.textRight(fit(s, "+" + (rd.balloons.size() - shown) + " more", in.w),
                    in.right(), in.bottom() - 9, k.ink3(), 1);
    }

    // ── 2. ENGINES ────────────────────────────────────────────────────────────

    /** The speed wall, and the telegraph, propellers and fuel in a column beside it. */
    public static void engines(PanelSurface s, Rect p, AerialFrame f, AeroSkin k) {
        AirframeReadout r = f.readout();
        float cw = columnWidth(p);
        Rect wall = new Rect(p.x, p.y, p.w - cw - GAP, p.h);
        speedWall(s, wall, r, k);

        Rect col = new Rect(wall.right() + GAP, p.y, cw, p.h);
        // Telegraph and fuel are fixed at 46 px, with fuel pinned to the column's bottom.
        // Propellers get the height between them and are drawn only if that is at least 36 px.
        Rect helm = new Rect(col.x, col.y, col.w, 46);
        telegraphCard(s, helm, r, k);
        Rect props = new Rect(col.x, helm.bottom() + GAP, col.w,
                p.h - helm.h - 46 - GAP * 2);
        if (props.h >= 36) propellers(s, props, r, k);
        Rect fuel = new Rect(col.x, col.bottom() - 46, col.w, 46);
        fuel(s, fuel, r, k);
    }

    /**
     * The speed wall: the props' push over speed against drag, and the top speed where they meet.
     * Drag is measured now, learned in flight, or not known yet, and the note says which.
     */
    public static void speedWall(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        // The drag source picks the card's note; with no drag known, the note is empty.
        FlightCharts.Drag drag = FlightCharts.drag(rd);
        Rect in = titled(s, r, "SPEED WALL", switch (drag.source()) {
            case MEASURED -> "drag measured now";
            case LEARNED -> "drag as the Aerial learned it";
            case NONE -> "";
        }, k);
        if (in.h < 60 || in.w < 110) return;
        // A push at standstill that is zero, negative or NaN leaves nothing to chart; this check
        // also keeps yRange positive.
        if (!(FlightCharts.pushAt(rd, 0) > 0)) {
            centred(s, in, "No propeller pushes this ship forward: nothing to chart", k.ink3());
            return;
        }

        // Indicated airspeed is used first, with ground speed as the fallback; both are floored at
        // 0.
        double speed = Double.isFinite(rd.indicatedAirspeed) ? Math.max(0, rd.indicatedAirspeed)
                : Math.max(0, rd.groundSpeed);
        // The span covers at least 4 b/s, the current speed, and the props' and drag's top speeds
        // when those are finite and under 200.
        double span = Math.max(4, speed);
        for (double v : new double[]{rd.propTopOut, drag.top()})
            if (Double.isFinite(v) && v < 200) span = Math.max(span, v);
        // Aiming for about five ticks: a span of 20 gives 23 / 5 = 4.6, niceStep makes the step 5,
        // and the axis runs to ceil(23 / 5) × 5 = 25.
        double step = niceStep(span * 1.15 / 5);
        double xRange = Math.ceil(span * 1.15 / step) * step;
        // The vertical range is the standstill push plus 14% headroom.
        double yRange = FlightCharts.pushAt(rd, 0) * 1.14;

        // The plot leaves 4 px above it and 30 px below for the tick labels and the sentence line.
        Rect g = new Rect(in.x + 2, in.y + 4, in.w - 4, in.h - 18 - 12);
        Shapes.rect(s, g, Tokens.mix(k.card(), PANEL, 0.55f));
        DoubleUnaryOperator xOf = v -> g.x + (v / xRange) * g.w;
        DoubleUnaryOperator yOf = v -> g.bottom() - (v / yRange) * g.h;

        // Gridlines skip 0 and the far edge; the 1e-6 allows for drift in the repeated addition.
        for (double mark = step; mark < xRange - 1e-6; mark += step)
            Shapes.rect(s, (float) xOf.applyAsDouble(mark) - 0.5f, g.y, 1, g.h,
                    Tokens.alpha(RULE, 0.8f));
        // Labels run from 0 to the axis end, with one decimal when the step is under 1; any label
        // that would leave the card is skipped.
        for (double mark = 0; mark <= xRange + 1e-6; mark += step) {
            float tx = (float) xOf.applyAsDouble(mark);
            String lab = AeroInstruments.num(mark, step < 1 ? 1 : 0);
            float w2 = s.textWidth(lab, 1);
            if (tx - w2 * 0.5f < in.x || tx + w2 * 0.5f > in.right()) continue;
            s.textCenter(lab, tx, g.bottom() + 3, k.ink3(), 1);
        }
        s.advanceLayer();

        // The push curve, filled under.
        int samples = Math.max(24, (int) (g.w / 3));
        // At least 24 samples, about one per 3 px of width, each an x,y pair at speed v.
        float[] curve = new float[(samples + 1) * 2];
        for (int i = 0; i <= samples; i++) {
            double v = xRange * i / samples;
            curve[i * 2] = (float) xOf.applyAsDouble(v);
            curve[i * 2 + 1] = (float) yOf.applyAsDouble(FlightCharts.pushAt(rd, v));
        }
        Shapes.areaFill(s, curve, samples + 1, g.bottom(),
                Tokens.alpha(k.engine(), 0.22f), Tokens.alpha(k.engine(), 0.04f));
        s.advanceLayer();
        Shapes.polyline(s, curve, samples + 1, 1.8f, k.engine());
        // The push label sits 12 px above the curve's standstill point.
        chartLabel(s, g, "push", g.x + 2, (float) yOf.applyAsDouble(FlightCharts.pushAt(rd, 0)) - 12,
                k.engine());

        // Drag: a straight line from the origin
        if (drag.source() != FlightCharts.DragSource.NONE && Double.isFinite(drag.slope())
                && drag.slope() > 0) {
            // The drag line stops where it leaves the plot's top or at the axis end, whichever
            // comes first. Slope 2, yRange 60 and xRange 25 give min(25, 30), so it ends at 25.
            double endSpeed = Math.min(xRange, yRange / drag.slope());
            AeroInstruments.clippedLine(s, g.x, g.bottom(), (float) xOf.applyAsDouble(endSpeed),
                    (float) yOf.applyAsDouble(drag.slope() * endSpeed), g, 1.4f, k.ink2());
            // The drag label rides at 86% of the line's length.
            chartLabel(s, g, "drag", (float) xOf.applyAsDouble(endSpeed * 0.86),
                    (float) yOf.applyAsDouble(drag.slope() * endSpeed * 0.86) - 12, k.ink2());
            // the wall: where push meets drag
            if (Double.isFinite(drag.top()) && drag.top() <= xRange) {
                // The wall marker appears only when drag's top speed is on the axis. Learned drag
                // is worded "full ahead", measured drag "top speed".
                float wx = (float) xOf.applyAsDouble(drag.top());
                float wy = (float) yOf.applyAsDouble(FlightCharts.pushAt(rd, drag.top()));
                Shapes.circle(s, wx, wy, 3.5f, k.ink());
                Shapes.circle(s, wx, wy, 2, k.engine());
                String tag = (drag.source() == FlightCharts.DragSource.LEARNED
                        ? "full ahead " : "top speed ") + AeroBridge.tenth(drag.top()) + " b/s";
                chartLabel(s, g, tag, wx + 2, wy - 14, k.ink());
            }
        }
        // where the props run out of air
        if (Double.isFinite(rd.propTopOut) && rd.propTopOut <= xRange) {
            // A small triangle on the axis marks the props' own top speed, when that is on the
            // axis.
            float px = (float) xOf.applyAsDouble(rd.propTopOut);
            s.tri(px - 3.5f, g.bottom(), k.engine(),
                    px + 3.5f, g.bottom(), k.engine(), px, g.bottom() - 5, k.engine());
        }

        // The speed now, on the axis.
        float sx = (float) xOf.applyAsDouble(Math.min(speed, xRange));
        // A speed beyond the axis end is pinned to the end.
        dashesV(s, g, sx, Tokens.alpha(k.ink(), 0.85f), 3, 2);
        chartLabel(s, g, "now " + AeroBridge.tenth(speed), sx, g.y + 2, k.ink());

        // The sentence is chosen in order: drag unknown; then props as the limit, as propsLimit
        // judges; then drag as the limit, naming the props' top when it is known; then drag alone.
        String reckon = drag.source() == FlightCharts.DragSource.NONE
                ? first(s, in.w, "Drag not known yet: the Aerial learns it in flight", "Drag not learned yet")
                : FlightCharts.propsLimit(drag.top(), rd.propTopOut)
                ? first(s, in.w, "The props run out of air at " + AeroBridge.tenth(rd.propTopOut)
                        + " b/s: more RPM moves the wall", "Props out of air at "
                        + AeroBridge.tenth(rd.propTopOut) + " b/s")
                : Double.isFinite(rd.propTopOut)
                ? first(s, in.w, "Drag stops it at " + AeroBridge.tenth(drag.top()) + " b/s; the props "
                        + "could push to " + AeroBridge.tenth(rd.propTopOut),
                        "Drag stops it at " + AeroBridge.tenth(drag.top()) + " b/s")
                : first(s, in.w, "Drag stops it at " + AeroBridge.tenth(drag.top()) + " b/s");
        // The sentence sits on the card's last line, under the tick labels.
        s.text(reckon, in.x, in.bottom() - 9, k.ink2(), 1);
        s.textRight("b/s", in.right(), g.bottom() + 3 - 0, k.ink3(), 1);
    }

    /** The order asked of the helm, and what the engines are doing with it. */
    public static void telegraphCard(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        AerialSnapshot.Helm h = rd.snapshot.helm();
        // The ring count appears in the note only for a known helm that has been rung at least
        // once.
        Rect in = titled(s, r, "TELEGRAPH",
                h.known() && h.rings() > 0 ? "rung " + h.rings() + " times" : "", k);
        if (!h.known()) {
            s.text(fit(s, "no telegraph reported", in.w), in.x, in.y + 3, k.ink3(), 1);
            return;
        }
        String order = HelmWords.order(h.order());
        // The order is drawn at 1.5 scale when that takes no more than 60% of the width.
        float big = s.textWidth(order, 1.5f) <= in.w * 0.6f ? 1.5f : 1;
        s.text(order, in.x, in.y + 1, k.ink(), big);

        // What the engines are doing about it: braking, their share, or astern.
        String doing = h.braking() && Math.abs(h.order()) < 1e-6 ? "braking"
                : "engines " + Math.round(Math.abs(h.engine()) * 100) + "%"
                + (h.engine() < -0.001 ? " astern" : "");
        // "braking" shows only while braking with a zero order; otherwise the engine share is
        // shown as a whole percentage, with "astern" below -0.001. An engine value of -0.5, for
        // example, reads "engines 50% astern".
        float x2 = in.x + s.textWidth(order, big) + 8;
        // The engine text is cut to the room right of the order plus 8 px, and dropped if nothing
        // fits.
        String dis = fit(s, doing, in.right() - x2);
        if (!dis.isEmpty())
            s.textRight(dis, in.right(), in.y + (big == 1.5f ? 4 : 1), k.engine(), 1);
    }

    /** Each propeller and thruster: what it delivers, and trouble said plainly. */
    public static void propellers(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        // Only props reporting active count as turning for the note.
        int turning = 0;
        for (AirframeReadout.PropState state : rd.props)
            if (state.prop().active()) turning++;
        Rect in = titled(s, r, "PROPELLERS",
                rd.props.isEmpty() ? "" : turning + " of " + rd.props.size() + " turning", k);
        float y = in.y + 1;
        int shown = 0;
        // Thrusters are counted from the parts list before drawing, so the "+N more" line covers
        // both lists.
        int thrusters = countThrusters(rd.snapshot);
        int total = rd.props.size() + thrusters;
        // With no props and no thrusters, one line is drawn and nothing else.
        if (total == 0) {
            s.text(fit(s, "No propellers or thrusters reported", in.w), in.x, y, k.ink3(), 1);
            return;
        }
        float rowH = ROW;
        // The name column is 36% of the width, at most 70 px.
        float nameW = Math.min(in.w * 0.36f, 70);
        for (AirframeReadout.PropState state : rd.props) {
            if (y + rowH > in.bottom() + 2) break;
            var pr = state.prop();
            String name = pr.name().isEmpty() ? "Propeller" : pr.name();
            // A lagging or overloaded prop is flagged, with its name, bar and word in amber.
            boolean called = state.lagging() || state.overloaded();
            s.text(fit(s, name, nameW), in.x, y,
                    !pr.active() ? k.ink3() : called ? AMBER : k.ink(), 1);

            // The word is chosen in order: idle, then stressed with its shaft stress, then
            // lagging, then out of air, else the rpm.
            String word = !pr.active() ? "idle"
                    : state.overloaded() ? "stressed " + AeroInstruments.pct(pr.shaftStress())
                    : state.lagging() ? "lagging"
                    : state.saturated() ? "out of air" : Math.round(pr.rpm()) + " rpm";
            float wordW = s.textWidth(word, 1);
            float barX = in.x + nameW + 4;
            // The bar takes what the name and the word leave, and is left out below 14 px.
            float barW = in.right() - barX - wordW - 8;
            if (barW >= 14) {
                Rect bar = new Rect(barX, y + 2, barW, 5);
                Shapes.roundedRect(s, bar, 2, PANEL_TRACK);
                // Delivered is clamped to 0..1 before it sets the bar's fill.
                float delivered = (float) AirframeMath.clamp(state.delivered(), 0, 1);
                Shapes.roundedRect(s, new Rect(bar.x, bar.y, bar.w * delivered, bar.h), 2,
                        called ? AMBER : k.engine());
            }
            if (wordW <= in.w - nameW - 4)
                s.textRight(word, in.right(), y, called ? AMBER : k.ink3(), 1);

            y += rowH;
            shown++;
        }
        // Thrusters (part kind 1): running (state 0), or why not.
        for (AerialSnapshot.Part part : rd.snapshot.parts().parts()) {
            // Only kind 1 parts are listed, the same filter countThrusters uses, so shown and
            // total agree.
            if (part.kind() != 1) continue;
            if (y + rowH > in.bottom() + 2) break;
            // States 4, 5 and 6 have their own words; any other state, 0 included, reads as
            // thrusting at the value clamped to 0..1, but only state 0 keeps the normal ink.
            boolean fine = part.state() == 0;
            s.text(fit(s, part.name().isEmpty() ? "Thruster" : part.name(), nameW), in.x, y,
                    fine ? k.ink() : AMBER, 1);
            String word = switch (part.state()) {
                case 4 -> "off";
                case 5 -> "no fuel";
                case 6 -> "no power";
                default -> "thrusting " + AeroInstruments.pct(AirframeMath.clamp(part.value(), 0, 1));
            };
            s.textRight(fit(s, word, in.w - nameW - 4), in.right(), y,
                    fine ? k.ink3() : AMBER, 1);
            y += rowH;
            shown++;
        }
        // "+N more" counts props and thrusters together.
        if (shown < total && y <= in.bottom())
            s.textRight(fit(s, "+" + (total - shown) + " more", in.w), in.right(), in.bottom() - 9,
                    k.ink3(), 1);
    }

    /**
     * Counts kind 1 parts, matching the thruster rows in propellers.
     */
    static int countThrusters(AerialSnapshot snap) {
        int n = 0;
        for (AerialSnapshot.Part part : snap.parts().parts())
            if (part.kind() == 1) n++;
        return n;
    }

    /**
     * Portable engines' fuel, and how long it lasts at this burn. Burner fuel is not reported, and
     * the card says so.
     */
    public static void fuel(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        AerialSnapshot.Engine en = rd.snapshot.engine();
        Rect in = titled(s, r, "FUEL",
                en.count() > 0 ? en.count() + (en.count() == 1 ? " portable engine" : " portable engines") : "", k);
        // With no portable engines, the card says so and adds the note about burner fuel.
        if (en.count() == 0) {
            s.text(fit(s, "No portable engines aboard", in.w), in.x, in.y + 1, k.ink3(), 1);
            s.text(first(s, in.w, "burner fuel is not told by Aeronautics", "burner fuel is not told"),
                    in.x, in.y + 13, k.ink3(), 1);
            return;
        }
        // A non-finite fuel time means the engines gave none.
        if (!Double.isFinite(en.fuelSeconds())) {
            s.text(fit(s, "The engines report no fuel", in.w), in.x, in.y + 1, k.ink3(), 1);
            return;
        }
        // Under 120 s, the time left turns amber.
        String left = AerialAlerts.duration(en.fuelSeconds());
        s.text(left, in.x, in.y + 1,
                en.fuelSeconds() < 120 ? AMBER : k.ink(), 1.5f);
        String note = en.superHeated() ? "left, superheated" : "left at this burn";
        float noteX = in.x + s.textWidth(left, 1.5f) + 8;
        String dis = fit(s, note, in.right() - noteX);
        if (!dis.isEmpty()) s.text(dis, noteX, in.y + 5, k.ink3(), 1);
    }

    // ── 3. NAV ────────────────────────────────────────────────────────────────

    /** The terrain map, then the ground ahead and the target beside it. */
    public static void nav(PanelSurface s, Rect p, AerialFrame f, AeroSkin k) {
        AirframeReadout r = f.readout();
        // The map is square-ish: 46% of the width, no taller than the page. The side column takes
        // the rest of the width.
        float split = Math.min(p.h, p.w * 0.46f);
        Rect map = new Rect(p.x, p.y, split, p.h);
        terrainMap(s, map, r, k);

        Rect side = new Rect(map.right() + GAP, p.y, p.right() - map.right() - GAP, p.h);
        // The target card is 36% of the side's height, clamped to 62..74 px; the ground-ahead
        // chart takes the remainder.
        float h1 = Math.min(74, Math.max(62, side.h * 0.36f));
        Rect ground = new Rect(side.x, side.y, side.w, side.h - h1 - GAP);
        groundAhead(s, ground, r, k);
        target(s, new Rect(side.x, ground.bottom() + GAP, side.w, h1), r, k);
    }

    /**
     * The terrain map: the patch of ground under the ship, the track flown and the one predicted,
     * any route with its waypoints, nearby ships, and the destination or the bearing to it.
     */
    public static void terrainMap(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        Shapes.card(s, r, 6, k.card(), k.cardEdge());
        Rect g = r.inset(2);
        AerialSnapshot snap = rd.snapshot;
        AerialSnapshot.Terrain t = snap.terrain();
        V3 me = snap.body().position();

        // extent is half the patch's width in blocks (size × cell / 2), or 128 with no patch, and
        // scale fits it to half the smaller side. A 64-cell patch of 4-block cells gives extent
        // 128; on a 256 px map that is 1 px per block.
        double extent = t.size() > 0 ? t.size() * t.cell() * 0.5 : 128.0;
        float scale = (float) (Math.min(g.w, g.h) * 0.5 / extent);
        float cx = g.centerX();
        float cy = g.centerY();
        // x right, north (-z) up, centred on the ship
        AeroInstruments.Projection to = (wx, wz) -> new float[]{cx + (float) (wx - me.x()) * scale,
                cy + (float) (wz - me.z()) * scale};

        // The patch, one rect per cell, shaded by height and slope.
        Shapes.rect(s, g, Tokens.mix(PANEL, k.earth(), 0.35f));
        if (t.size() > 0) {
            // lo and hi are taken over all non-NaN samples for height shading; NaN cells stay
            // holes.
            double lo = Double.POSITIVE_INFINITY;
            double hi = Double.NEGATIVE_INFINITY;
            // The flat index walks row by row: x = i % size, z = i / size.
            for (int i = 0; i < t.size() * t.size(); i++) {
                double hgt = t.sample(i % t.size(), i / t.size());
                if (!Double.isNaN(hgt)) {
                    lo = Math.min(lo, hgt);
                    hi = Math.max(hi, hgt);
                }
            }
            // The keel height, ship position less the keel drop, sets the red and amber tints in
            // groundInk.
            double keel = me.y() - rd.keelDrop;
            for (int z = 0; z < t.size(); z++)
                for (int x = 0; x < t.size(); x++) {
                    double hgt = t.sample(x, z);
                    if (Double.isNaN(hgt)) continue;
                    // Each cell's two corners are projected and clipped to the map; cells wholly
                    // outside are skipped.
                    float[] a = to.at(t.originX() + x * t.cell(), t.originZ() + z * t.cell());
                    float[] bb = to.at(t.originX() + (x + 1) * t.cell(),
                            t.originZ() + (z + 1) * t.cell());
                    float x0 = Math.max(g.x, a[0]);
                    float y0 = Math.max(g.y, a[1]);
                    float x1 = Math.min(g.right(), bb[0]);
                    float y1 = Math.min(g.bottom(), bb[1]);
                    if (x1 <= x0 || y1 <= y0) continue;
                    Shapes.rect(s, x0, y0, x1 - x0, y1 - y0,
                            groundInk(t, x, z, hgt, lo, hi, keel, k));
                }
        } else {
            centred(s, g, "The Aerial has not sent the ground round it", k.ink3());
        }
        s.advanceLayer();

        // Range rings at the half and the full chart radius.
        for (double ringR : new double[]{extent * 0.5, extent}) {
            // A ring is drawn only if its diameter fits the map, with 1 px of slack.
            float rr = (float) (ringR * scale);
            if (rr * 2 > g.w + 1 || rr * 2 > g.h + 1) continue;
            Shapes.arc(s, cx, cy, rr, 1, 0, (float) (2 * Math.PI), Tokens.alpha(RING, 0.45f));
        }

        // The track flown, fading with age, and the predicted one, drawn dashed.
        List<AerialSnapshot.Fix> fixes = snap.trail().fixes();
        // Segments brighten toward the newest fix at alpha 0.15 + 0.55 × i / size; with 10 fixes
        // the first segment is about 0.21 and the last 0.645.
        for (int i = 1; i < fixes.size(); i++) {
            float[] a = to.at(fixes.get(i - 1).position().x(), fixes.get(i - 1).position().z());
            float[] bb = to.at(fixes.get(i).position().x(), fixes.get(i).position().z());
            AeroInstruments.clippedLine(s, a[0], a[1], bb[0], bb[1], g, 1.3f,
                    Tokens.alpha(k.ink(), 0.15f + 0.55f * i / fixes.size()));
        }
        // The predicted path starts at the ship, at the map's centre.
        float px = cx;
        float py2 = cy;
        for (int i = 0; i < rd.predicted.size(); i++) {
            float[] a = to.at(rd.predicted.get(i).x(), rd.predicted.get(i).z());
            // Only the segment ending at each even index is drawn and the rest skipped, which
            // dashes the line; the first dash runs from the ship.
            if (i % 2 == 0)
                AeroInstruments.clippedLine(s, px, py2, a[0], a[1], g, 1.5f, GREEN);
            px = a[0];
            py2 = a[1];
        }

        // The route, and a dot at each waypoint on the map.
        List<AerialSnapshot.Waypoint> route = snap.route().points();
        // Route legs are drawn between consecutive waypoints, clipped to the map.
        for (int i = 1; i < route.size(); i++) {
            float[] a = to.at(route.get(i - 1).position().x(), route.get(i - 1).position().z());
            float[] bb = to.at(route.get(i).position().x(), route.get(i).position().z());
            AeroInstruments.clippedLine(s, a[0], a[1], bb[0], bb[1], g, 1.2f,
                    Tokens.alpha(AeroInstruments.VIOLET, 0.8f));
        }
        // Waypoint dots are drawn only inside a 3 px inset, so a dot is never cut by the edge.
        for (AerialSnapshot.Waypoint wp : route) {
            float[] dot = to.at(wp.position().x(), wp.position().z());
            if (AeroBridge.inside(g.inset(3), dot[0], dot[1]))
                Shapes.circle(s, dot[0], dot[1], 2.2f, AeroInstruments.VIOLET);
        }

        // Traffic blips use the scope's colours and are drawn only inside a 5 px inset.
        for (AirframeReadout.TrafficState ts : rd.traffic) {
            float[] a = to.at(ts.traffic().position().x(), ts.traffic().position().z());
            if (!AeroBridge.inside(g.inset(5), a[0], a[1])) continue;
            AeroInstruments.diamond(s, a[0], a[1], 4, trafficInk(ts), true);
        }

        // The destination: a pennant where it is on the map, or an arrow at the edge pointing to it.
        if (rd.nav != null && snap.target() != null) {
            // Both a nav fix and a target are needed. Inside a 7 px inset the pennant is drawn;
            // otherwise an arrow at the edge shows the distance.
            float[] a = to.at(snap.target().position().x(), snap.target().position().z());
            if (AeroBridge.inside(g.inset(7), a[0], a[1])) {
                pennant(s, a[0], a[1], k.destination());
            } else {
                edgeArrow(s, g, cx, cy, a[0], a[1], k.destination(),
                        Text.group(Math.round(rd.nav.distance())) + " b");
            }
        }

        // The ship, pointing along its heading.
        s.advanceLayer();
        // The chevron is drawn twice: a larger one in the panel ink first, as an outline, then the
        // inked one over it.
        AeroInstruments.chevron(s, cx, cy, 7.5f, (float) Math.toRadians(rd.heading),
                PANEL);
        AeroInstruments.chevron(s, cx, cy, 6, (float) Math.toRadians(rd.heading), k.ink());

        // A north mark, and a scale bar to read the rings by.
        float nx = g.x + 8;
        // A fixed north mark top-left, since the map always has north up.
        s.tri(nx, g.y + 3, k.ink2(), nx - 3, g.y + 7.5f, k.ink2(), nx + 3, g.y + 7.5f, k.ink2());
        s.textCenter("N", nx, g.y + 9, k.ink2(), 1);
        // The scale bar is about 40% of the extent, rounded by niceStep: an extent of 100 gives
        // 40, whose fraction 4 rounds up to a 50-block bar.
        double bar = niceStep(extent * 0.4);
        float barPx = (float) (bar * scale);
        // The bar is drawn only if it fits with 12 px spare, and its label only if there is room
        // right of it.
        if (barPx + 12 < g.w) {
            float bx = g.x + 6;
            float by = g.bottom() - 6;
            Shapes.rect(s, bx, by, barPx, 1.5f, k.ink2());
            Shapes.rect(s, bx, by - 3, 1, 4.5f, k.ink2());
            Shapes.rect(s, bx + barPx - 1, by - 3, 1, 4.5f, k.ink2());
            String lab = Math.round(bar) + " b";
            if (s.textWidth(lab, 1) + 4 <= g.w - barPx - 12) s.text(lab, bx + barPx + 4, by - 7, k.ink2(), 1);
        }
    }

    /** Ground by elevation, shaded across its neighbours so a slope reads as one, and tinted
     *  where it reaches the keel. */
    static int groundInk(AerialSnapshot.Terrain t, int x, int z, double h, double lo, double hi,
            double keel, AeroSkin k) {
        // Central differences across the x and z neighbours, turned into gradients by dividing by
        // the cell size.
        double north = slope(t, x - 1, z, x + 1, z, h);
        double east = slope(t, x, z - 1, x, z + 1, h);
        double gx = -north / t.cell();
        double gz = -east / t.cell();
        // lit is the cosine between the surface normal (gx, 2, gz) and a fixed light from the
        // negative x and z sides and above; flat ground gives 1.28 / 2 = 0.64.
        double lit = AirframeMath.clamp((gx * -0.55 + 1.28 + gz * -0.55)
                / Math.sqrt(gx * gx + 4 + gz * gz), 0, 1);
        // Height is normalised over the patch; a patch of one height uses 0.5.
        double height = hi > lo ? (h - lo) / (hi - lo) : 0.5;
        // Higher ground is shaded from 55% toward 100% earth. Lit slopes then take up to 70% edge
        // ink above lit 0.45, and dim ones up to 50% panel ink below 0.55. Flat ground, at lit
        // 0.64, moves 0.209 toward the edge ink and is not darkened.
        int ink = Tokens.mix(PANEL, k.earth(), (float) (0.55 + 0.45 * height));
        ink = Tokens.mix(ink, k.earthEdge(), (float) AirframeMath.clamp((lit - 0.45) * 1.1, 0, 0.7));
        ink = Tokens.mix(ink, PANEL, (float) AirframeMath.clamp((0.55 - lit) * 0.9, 0, 0.5));
        // Ground above the keel gets 55% red; ground within 15 blocks below it gets 35% amber.
        double under = keel - h;
        if (under < 0) ink = Tokens.mix(ink, RED, 0.55f);
        else if (under < 15) ink = Tokens.mix(ink, AMBER, 0.35f);
        return ink;
    }

    /**
     * Half the difference across c's two neighbours. If one is outside the patch or NaN, a
     * one-sided difference with c is used; if both are, the slope is 0.
     */
    private static double slope(AerialSnapshot.Terrain t, int x0, int z0, int x1, int z1, double c) {
        double a = inPatch(t, x0, z0) ? t.sample(x0, z0) : Double.NaN;
        double b = inPatch(t, x1, z1) ? t.sample(x1, z1) : Double.NaN;
        if (Double.isNaN(a) && Double.isNaN(b)) return 0;
        if (Double.isNaN(a)) return b - c;
        if (Double.isNaN(b)) return c - a;
        return (b - a) * 0.5;
    }

    /**
     * True when the cell is inside the size × size patch.
     */
    private static boolean inPatch(AerialSnapshot.Terrain t, int x, int z) {
        return x >= 0 && z >= 0 && x < t.size() && z < t.size();
    }

    /** A pennant with its foot on the point, so the thing it meant is under the thing drawn. */
    static void pennant(PanelSurface s, float x, float y, int ink) {
        // A 9 px staff rises from the point, with the flag on its upper part and a dot at the
        // foot.
        Shapes.rect(s, x - 0.5f, y - 9, 1.2f, 9, ink);
        s.tri(x + 0.5f, y - 9, ink, x + 7, y - 6.5f, ink, x + 0.5f, y - 4, ink);
        Shapes.circle(s, x, y, 1.8f, ink);
    }

    /** An off-chart bearing, pinned to the chart's edge; {@code label} rides the arrow. */
    static void edgeArrow(PanelSurface s, Rect g, float cx, float cy, float tx, float ty, int ink,
            String label) {
        float dx = tx - cx;
        float dy = ty - cy;
        float len = (float) Math.hypot(dx, dy);
        // A target within 1 px of the centre has no direction, so nothing is drawn.
        if (len < 1) return;
        float ux = dx / len;
        float uy = dy / len;
        // the distance out to the chart's edge, 10 in from it
        float reach = Math.min(g.w, g.h) * 0.5f - 10;
        // The distance along the unit direction to the nearer edge, 10 px in; the 0.001 floor
        // avoids dividing by zero on bearings along an axis. Heading straight right on a 200 px
        // wide map, for example, gives (100 - 10) / 1 = 90.
        float fx = Math.min((g.w * 0.5f - 10) / Math.max(0.001f, Math.abs(ux)),
                (g.h * 0.5f - 10) / Math.max(0.001f, Math.abs(uy)));
        fx = Math.min(fx, Math.max(reach, fx));
        float ax = cx + ux * fx;
        float ay = cy + uy * fx;
        // The perpendicular spreads the arrow's base.
        float px = -uy;
        float py2 = ux;
        // The tip sits 5 px out along the bearing, with the base 3 px back and 4 px to each side.
        s.tri(ax + ux * 5, ay + uy * 5, ink, ax - ux * 3 + px * 4, ay - uy * 3 + py2 * 4, ink,
                ax - ux * 3 - px * 4, ay - uy * 3 - py2 * 4, ink);
        // The label sits 10 px behind the tip, and chartLabel keeps it inside the map.
        chartLabel(s, g, label, ax - ux * 10, ay - uy * 10 - 5, ink);
    }

    /**
     * The ground ahead: the terrain sampled along the track, the keel's path over it, and the
     * guard's floor where the ship is being held, with a sentence under the chart.
     */
    public static void groundAhead(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        double[] prof = rd.profile;
        // Profile samples are 8 blocks apart, so the range is 8 per gap and never under 8: 17
        // samples give 128 b.
        double range = Math.max(1, prof.length - 1) * 8.0;
        Rect in = titled(s, r, "GROUND AHEAD",
                "along the track, " + Math.round(range) + " b", k);
        if (in.h < 40) return;

        // The plot leaves 26 px on the left for the keel's height label and 14 px below for the
        // sentence.
        Rect g = new Rect(in.x + 26, in.y + 2, in.w - 28, in.h - 16);
        AerialSnapshot.Helm helm = rd.snapshot.helm();
        // With an unknown helm the NONE guard stands in, so the guard is never read from an
        // unknown helm.
        AerialSnapshot.Guard guard = helm.known() ? helm.guard() : AerialSnapshot.Guard.NONE;
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (double v : prof)
            if (Double.isFinite(v)) {
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        // If no sample is finite, a message takes the chart's place but the sentence is still
        // drawn.
        if (!Double.isFinite(lo)) {
            centred(s, g, prof.length < 2 ? "No terrain sampled ahead"
                    : "The ground ahead is not loaded", k.ink3());
            s.text(fit(s, words(rd, guard), in.w), in.x, in.bottom() - 9, k.ink2(), 1);
            return;
        }
        double keel = rd.altitude - rd.keelDrop; // the keel is the chart's ship, not the centre
        // The climb is projected across the chart: vertical speed times the time to fly the range
        // at ground speed (floored at 0.5), clamped to ±60. Climbing 2 b/s at 10 b/s over 128 b,
        // for example, gives 25.6 blocks up at the far edge.
        double climb = AirframeMath.clamp(rd.verticalSpeed * (range / Math.max(0.5, rd.groundSpeed)),
                -60, 60);
        double endAlt = keel + climb;
        double top = Math.max(hi, Math.max(keel, endAlt));
        double bottom = Math.min(lo, Math.min(keel, endAlt));
        // The guard floor is moved into keel terms, so it compares directly with the keel line.
        if (Double.isFinite(guard.floor())) top = Math.max(top, guard.floor() - rd.keelDrop);
        // The padding is at least 6 blocks or 15% of the span, with the full pad above and 60% of
        // it below.
        double pad = Math.max(6, (top - bottom) * 0.15);
        double yTop = top + pad;
        double yBottom = bottom - pad * 0.6;

        DoubleUnaryOperator yOf = v -> g.bottom() - ((v - yBottom) / (yTop - yBottom)) * g.h;
        Shapes.rect(s, g, Tokens.mix(k.card(), PANEL, 0.55f));
        // Non-finite samples are skipped; each kept point's x still comes from its own index, so
        // gaps stay at the right distance.
        float[] silhouette = new float[prof.length * 2];
        int n = 0;
        for (int i = 0; i < prof.length; i++) {
            if (!Double.isFinite(prof[i])) continue;
            silhouette[n * 2] = g.x + (float) (i * 8.0 / range) * g.w;
            silhouette[n * 2 + 1] = (float) yOf.applyAsDouble(prof[i]);
            n++;
        }
        if (n >= 2) {
            Shapes.areaFill(s, silhouette, n, g.bottom(), k.earth(), k.earth());
            s.advanceLayer();
            Shapes.polyline(s, silhouette, n, 1.4f, k.earthEdge());
        }
        // The floor is drawn only while the guard's verdict is not CLEAR.
        if (Double.isFinite(guard.floor()) && !"CLEAR".equals(guard.verdict()))
            dashesH(s, g, (float) yOf.applyAsDouble(guard.floor() - rd.keelDrop), k.held(), 5, 3);
        float nowY = (float) yOf.applyAsDouble(keel);
        float aheadY = (float) yOf.applyAsDouble(endAlt);
        // The keel's path runs straight from now, at the left edge, to the projected height at the
        // far edge.
        AeroInstruments.clippedLine(s, g.x, nowY, g.right(), aheadY, g, 1.6f, k.ink());
        // The keel's height label is clamped to stay 5 px inside the plot.
        s.textRightV(Long.toString(Math.round(keel)), g.x - 3,
                Math.max(g.y + 5, Math.min(nowY, g.bottom() - 5)), k.ink(), 1);

        // How far ahead the scan reached, and the ridge line the clearance is measured past.
        AirframeReadout.TerrainCheck tc = rd.terrain;
        // The scan's end is marked only if it stops more than 1 block short of the range.
        if (Double.isFinite(tc.scanned()) && tc.scanned() < range - 1)
            dashesV(s, g, g.x + (float) (tc.scanned() / range) * g.w,
                    Tokens.alpha(k.ink3(), 0.8f), 2, 3);
        if (Double.isFinite(tc.ridgeDistance()) && tc.ridgeDistance() > 1
                && tc.ridgeDistance() < range) {
            // The ridge line's colour comes from its clearance: red under 5, amber under 15,
            // otherwise ink2, and ink3 when the clearance is unknown.
            float rx = g.x + (float) (tc.ridgeDistance() / range) * g.w;
            double cl = tc.ridgeClearance();
            dashesV(s, g, rx, !Double.isFinite(cl) ? k.ink3()
                    : cl < 5 ? RED : cl < 15 ? AMBER : k.ink2(),
                    3, 2);
        }

        String words = words(rd, guard);
        // The sentence turns red on any predicted impact or a ridge cleared by less than 5.
        boolean bad = Double.isFinite(tc.impactSeconds())
                || Double.isFinite(tc.ridgeClearance()) && tc.ridgeClearance() < 5;
        s.text(fit(s, words, in.w), in.x, in.bottom() - 9,
                bad ? RED : k.ink2(), 1);
    }

    /** What the ground ahead warrants, said plainly. */
    public static String words(AirframeReadout rd, AerialSnapshot.Guard guard) {
        // Guard wording wins whenever HelmWords gives any; then impact, then the ridge, then
        // height over the ground, else the empty string.
        String held = HelmWords.guard(guard);
        if (!held.isEmpty()) return held;
        AirframeReadout.TerrainCheck tc = rd.terrain;
        if (Double.isFinite(tc.impactSeconds()))
            return "Ground in " + AerialAlerts.duration(tc.impactSeconds()) + " on this climb";
        if (Double.isFinite(tc.ridgeDistance()) && Double.isFinite(tc.ridgeClearance())
                && tc.ridgeDistance() > 1) {
            // The clearance's sign picks "Clears" or "Short of", and its magnitude is rounded:
            // -3.4 reads "Short of ... by 3 b".
            long ridge = Math.round(Math.abs(tc.ridgeClearance()));
            // ground still rising where the scan ends is named as such, not as a ridge at a distance
            String place = tc.risingAtEdge()
                    ? "rising ground at the scan's edge"
                    : "the ridge " + Math.round(tc.ridgeDistance()) + " b ahead";
            return tc.ridgeClearance() >= 0
                    ? "Clears " + place + " by " + ridge + " b"
                    : "Short of " + place + " by " + ridge + " b";
        }
        if (Double.isFinite(rd.agl))
            return "Clear ahead, " + Math.round(rd.agl) + " b over the ground";
        return "";
    }

    /**
     * A compact form in the same order, except that the guard is named from its floor when the
     * verdict is not CLEAR and the floor is finite; a null guard is allowed.
     */
    public static String wordsShort(AirframeReadout rd, AerialSnapshot.Guard guard) {
        if (guard != null && !"CLEAR".equals(guard.verdict()) && Double.isFinite(guard.floor()))
            return "Guard: holding " + Math.round(guard.floor());
        AirframeReadout.TerrainCheck tc = rd.terrain;
        if (Double.isFinite(tc.impactSeconds()))
            return "Ground in " + AerialAlerts.duration(tc.impactSeconds());
        if (Double.isFinite(tc.ridgeClearance()) && Double.isFinite(tc.ridgeDistance())
                && tc.ridgeDistance() > 1) {
            long ridge = Math.round(Math.abs(tc.ridgeClearance()));
            return tc.ridgeClearance() >= 0 ? "Clears the ridge by " + ridge + " b"
                    : "Short of the ridge by " + ridge + " b";
        }
        return Double.isFinite(rd.agl) ? "Clear, " + Math.round(rd.agl) + " b up" : "";
    }

    /** The target read as a fix: distance, bearing, the ETA, then the wind and the track. */
    public static void target(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        // The target's label is cut to fit beside the title, leaving 30 px.
        Rect in = titled(s, r, "TARGET",
                rd.nav == null ? "" : fit(s, rd.nav.label(), r.w - 30 - s.textWidth("TARGET", 1)), k);
        float y = in.y + 1;
        if (rd.nav != null) {
            // Distance and bearing go on one line, at 1.5 scale when the whole line fits.
            String dist = Text.group(Math.round(rd.nav.distance())) + " b  "
                    + AeroInstruments.deg(rd.nav.bearing());
            float big = s.textWidth(dist, 1.5f) <= in.w ? 1.5f : 1;
            s.text(dist, in.x, y, k.destination(), big);
            // A non-finite ETA reads "not closing".
            String eta = Double.isFinite(rd.nav.eta()) ? "ETA " + AerialAlerts.duration(rd.nav.eta())
                    : "not closing";
            float ex = in.x + s.textWidth(dist, big) + 8;
            String dis = fit(s, eta, in.right() - ex);
            if (!dis.isEmpty()) s.textRight(dis, in.right(), y + (big == 1.5f ? 4 : 0), k.ink2(), 1);
            // The next line starts 17 px lower after large text, 12 px after normal text.
            y += big == 1.5f ? 17 : 12;
        } else {
            s.text(fit(s, "No target set: a Navigation Table or a lodestone compass gives one", in.w),
                    in.x, y, k.ink3(), 1);
            y += 12;
        }
        // The wind, when the air is measured; unknown otherwise.
        if (y + 9 <= in.bottom() + 2) {
            // Unmeasured air or a non-finite wind speed reads as unknown; under 0.1 b/s, or with
            // no direction, it reads calm.
            String wind = !rd.airMeasured || !Double.isFinite(rd.windSpeed) ? "no air data: the wind is unknown"
                    : rd.windSpeed < 0.1 || !Double.isFinite(rd.windFrom) ? "calm"
                    : "wind " + AeroBridge.tenth(rd.windSpeed) + " b/s from "
                    + AeroInstruments.deg(rd.windFrom);
            // Measured air is drawn in a stronger ink than the unknown wording.
            s.text(fit(s, wind, in.w), in.x, y, rd.airMeasured ? k.ink2() : k.ink3(), 1);
            y += 12;
        }
        // Track and drift, or the turn rate while turning.
        if (y + 9 <= in.bottom() + 2) {
            // Under 0.2 in turn rate reads as straight, showing track and drift; otherwise it
            // shows the rate to one decimal, right when positive.
            String turning = Math.abs(rd.turnRate) < 0.2
                    ? "track " + AeroInstruments.deg(rd.track) + ", drift "
                            + AeroInstruments.signed(rd.drift, 0) + "\u00b0"
                    : String.format(Locale.ROOT, "turning %s\u00b0/s %s",
                            AeroInstruments.num(Math.abs(rd.turnRate), 1),
                            rd.turnRate > 0 ? "right" : "left");
            s.text(fit(s, turning, in.w), in.x, y, k.ink3(), 1);
        }
    }

    // ── 4. TRAFFIC ────────────────────────────────────────────────────────────

    /** Nearby ships on a scope, the list beside it: closing, conflict, and the CPA under it. */
    public static void traffic(PanelSurface s, Rect p, AerialFrame f, AeroSkin k) {
        AirframeReadout r = f.readout();
        // The scope takes 46% of the width, no taller than the page; the list takes the rest.
        float scope = Math.min(p.h, p.w * 0.46f);
        Rect scopeRect = new Rect(p.x, p.y, scope, p.h);
        scope(s, scopeRect, r, k);
        list(s, new Rect(scopeRect.right() + GAP, p.y, p.right() - scopeRect.right() - GAP, p.h),
                r, k);
    }

    /** The scope's radius: from the third-nearest ship, so the nearest few sit inside it. */
    public static double scopeRange(AirframeReadout rd) {
        List<Double> distances = new ArrayList<>();
        for (AirframeReadout.TrafficState ts : rd.traffic) distances.add(ts.distance());
        distances.sort(Double::compare);
        // The radius comes from the third-nearest ship, or the farthest of fewer, plus 15%,
        // rounded up to 64, 128, 256 or 512. Distances 30, 50, 100 and 200 give 115, hence 128; no
        // traffic gives 0, hence 64.
        double farthest = distances.isEmpty() ? 0
                : distances.get(Math.min(2, distances.size() - 1)) * 1.15;
        // fixed steps, like a range control
        for (double step : new double[]{64, 128, 256})
            if (farthest <= step) return step;
        // Past 256 the radius stays at 512; blips farther out fail the inside check and are not
        // drawn.
        return 512;
    }

    /**
     * The scope: own ship at the centre, north up, each blip's motion drawn out and, for a
     * conflict, a dashed line to the closest point of approach.
     */
    public static void scope(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        Shapes.card(s, r, 6, k.card(), k.cardEdge());
        Rect g = r.inset(2);
        Shapes.rect(s, g, Tokens.mix(PANEL, k.skyTop(), 0.35f));
        double range = scopeRange(rd);
        float cx = g.centerX();
        float cy = g.centerY();
        // The scale leaves 8 px between the outer ring and the scope's edge.
        float scale = (float) ((Math.min(g.w, g.h) * 0.5 - 8) / range);
        V3 own = rd.snapshot.body().position();
        V3 ownVel = rd.snapshot.body().velocity();
        s.advanceLayer();

        // The rings, labelled where the label fits inside the scope.
        for (double ring : new double[]{range * 0.5, range}) {
            // Each ring's label is placed up and to the right of the ring and drawn only if it
            // lies wholly inside the scope.
            float rr = (float) (ring * scale);
            Shapes.arc(s, cx, cy, rr, 1, 0, (float) (2 * Math.PI), Tokens.alpha(RING, 0.55f));
            String lab = Math.round(ring) + " b";
            float lx = cx + rr * 0.7f;
            float ly = cy - rr * 0.7f - 10;
            if (AeroBridge.inside(g, lx, ly)
                    && AeroBridge.inside(g, lx + s.textWidth(lab, 1), ly + 9))
                s.text(lab, lx, ly, k.ink3(), 1);
        }
        s.text("N", cx - 2.5f, g.y + 3, k.ink3(), 1);

        for (AirframeReadout.TrafficState ts : rd.traffic) {
            // Positions are taken relative to own ship; +z is drawn downward, so north is up.
            V3 rel = ts.traffic().position().minus(own);
            float px = cx + (float) rel.x() * scale;
            float py = cy + (float) rel.z() * scale;
            int ink = trafficInk(ts);
            // the conflict: a dashed line to the closest point, with a ring there
            if (ts.conflict()) {
                // The CPA point is the current relative position advanced by the relative velocity
                // for cpaTime, floored at 0 so a past approach is drawn at the present position.
                V3 vRel = ts.traffic().velocity().minus(ownVel);
                double cpaT = Math.max(0, ts.cpaTime());
                float cx2 = px + (float) (vRel.x() * cpaT) * scale;
                float cy2 = py + (float) (vRel.z() * cpaT) * scale;
                // The conflict line is drawn before the off-scope check, so a conflict outside the
                // scope still shows its dashed line, clipped to the scope.
                AeroInstruments.clippedDashes(s, px, py, cx2, cy2, g, 1.2f, 4, 3, ink);
                if (AeroBridge.inside(g.inset(3), cx2, cy2))
                    Shapes.arc(s, cx2, cy2, 3.5f, 1, 0, (float) (2 * Math.PI), ink);
            }
            if (!AeroBridge.inside(g.inset(6), px, py)) continue;
            // motion out to ten seconds
            V3 v2 = ts.traffic().velocity();
            // Each blip's own velocity is drawn out to ten seconds.
            AeroInstruments.clippedLine(s, px, py, px + (float) (v2.x() * 10) * scale,
                    py + (float) (v2.z() * 10) * scale, g, 1.2f, Tokens.alpha(ink, 0.8f));
            AeroInstruments.diamond(s, px, py, 4.5f, ink, true);
            // The climb figure is drawn right of the blip only if it fits inside the scope.
            String climb = AeroInstruments.signed(ts.climb(), 0);
            if (AeroBridge.inside(g, px + 7 + s.textWidth(climb, 1), py + 4))
                s.text(climb, px + 7, py - 4, ink, 1);
        }

        s.advanceLayer();
        AeroInstruments.chevron(s, cx, cy, 7.5f, (float) Math.toRadians(rd.heading), PANEL);
        AeroInstruments.chevron(s, cx, cy, 6, (float) Math.toRadians(rd.heading), k.ink());
        // The empty-scope message sits in a 26 px strip near the bottom.
        if (rd.traffic.isEmpty())
            centred(s, new Rect(g.x, g.bottom() - 30, g.w, 26),
                    "No other ship within 512 b", k.ink3());
    }

    /**
     * Blue when there is no conflict; a conflict is red when its closest approach is 10 s or less
     * away, amber otherwise.
     */
    public static int trafficInk(AirframeReadout.TrafficState ts) {
        return !ts.conflict() ? AeroInstruments.BLUE
                : ts.cpaTime() <= 10 ? RED : AMBER;
    }

    /** The list: every ship in range, nearest first, with its range and the conflict beneath. */
    public static void list(PanelSurface s, Rect r, AirframeReadout rd, AeroSkin k) {
        int count = rd.traffic.size();
        Rect in = titled(s, r, "IN RANGE", count == 0 ? "" : count + (count == 1 ? " ship" : " ships"), k);
        if (count == 0) {
            float y = in.y + 1;
            // With no traffic, the wrapped explanation is drawn line by line until the card runs
            // out.
            for (String line : Text.wrap(s, "No other ship within 512 blocks. The Aerial looks once"
                            + " a second; one that comes in range appears here.", in.w, 1)) {
                if (y + 9 > in.bottom()) break;
                s.text(line, in.x, y, k.ink3(), 1);
                y += 11;
            }
            return;
        }
        // A copy is sorted, so the readout's own list keeps its order.
        List<AirframeReadout.TrafficState> ordered = new ArrayList<>(rd.traffic);
        ordered.sort(Comparator.comparingDouble(AirframeReadout.TrafficState::distance));
        float y = in.y + 1;
        int shown = 0;
        for (AirframeReadout.TrafficState ts : ordered) {
            // Each ship takes two lines, 24 px in all; a row needs 22 px before the bottom, plus 2
            // px slack.
            if (y + 22 > in.bottom() + 2) break;
            int ink = trafficInk(ts);
            Shapes.circle(s, in.x + 3, y + 4.5f, 2.5f, ink);
            String range = Text.group(Math.round(ts.distance())) + " b";
            float rw = s.textWidth(range, 1);
            String name = ts.traffic().name().isEmpty() ? "Ship" : ts.traffic().name();
            s.text(fit(s, name, in.w - rw - 16), in.x + 9, y, k.ink(), 1);
            s.textRight(range, in.right(), y, k.ink2(), 1);

            // A conflict shows its time and miss distance; otherwise the climb and "closing" above
            // 0.2 b/s, or "opening" at or below it.
            String line2 = ts.conflict()
                    ? "closest in " + AerialAlerts.duration(ts.cpaTime()) + ", "
                    + Math.round(ts.cpaDistance()) + " b apart"
                    : AeroInstruments.signed(ts.climb(), 0) + " b, "
                    + (ts.closing() > 0.2 ? "closing " + AeroBridge.tenth(ts.closing()) + " b/s"
                    : "opening");
            s.text(fit(s, line2, in.w - 9), in.x + 9, y + 10,
                    ts.conflict() ? ink : k.ink3(), 1);
            y += 24;
            shown++;
        }
        // "+N more" appears only if some ships were cut and the last row ended inside the card.
        if (shown < count && y <= in.bottom())
            s.textRight(fit(s, "+" + (count - shown) + " more", in.w), in.right(), in.bottom() - 9,
                    k.ink3(), 1);
    }
}
