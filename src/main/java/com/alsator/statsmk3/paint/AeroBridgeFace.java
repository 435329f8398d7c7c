/*
 * Paints the aerial monitor faces onto a scaled virtual surface. paint wraps the real surface in a
 * ScaledSurface and builds the virtual rect, so every form works in virtual units rather than
 * pixels. It insets a body, then either hands off to an AeroJobFaces face or calls deck, and
 * finally lays the stale marker over everything. deck reads the helm, the headline and the body
 * size once and routes to exactly one form. The forms share small helpers (topLine, heroColumn,
 * dialCard, row, wrapHeadline, wrapText) and the AeroBridgeWords formatters, and nothing is kept
 * between calls, so each call repaints from the frame it is given.
 */
package com.alsator.statsmk3.paint;

import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialFrame;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AerialText;
import com.alsator.aerial.AirframeMath;
import com.alsator.aerial.AirframeReadout;
import com.alsator.aerial.HelmWords;
import com.alsator.aerial.V3;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.page.AeroBridge;
import com.alsator.statsmk3.page.AeroInstruments;
import com.alsator.statsmk3.page.AeroSkin;
import com.alsator.statsmk3.page.AeroTabs;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The aerial faces of a Mk III monitor. Everything is painted on a {@code ScaledSurface} at a virtual scale; the
 * deck picks its form (placard, hero, hangar, warning, watch, bridge, wide, column, strip or block) from the size of
 * the body and the state of the helm, while the job faces are delegated to {@link AeroJobFaces}.
 */
@OnlyIn(Dist.CLIENT)
public final class AeroBridgeFace {
    private AeroBridgeFace() {
    }

    /**
     * Formatting helpers for the forms; every numeric formatter turns a non-finite value into
     * "--", so a face never prints NaN or Infinity.
     */
    static final class AeroBridgeWords {
        private AeroBridgeWords() {
        }

        /**
         * Rounds with Math.round, so halves go up: 63.5 becomes "64" and -2.5 becomes "-2".
         */
        static String whole(double v) {
            return Double.isFinite(v) ? Long.toString(Math.round(v)) : "--";
        }

        static String signed(double bps) {
            if (!Double.isFinite(bps)) {
                return "--";
            }
            // Rates under 0.05 in magnitude are zeroed so that tiny drift prints "+0.0 b/s"
            // instead of "-0.0 b/s"; for example -0.03 gives "+0.0 b/s" and 1.26 gives "+1.3 b/s".
            double clean = Math.abs(bps) < 0.05 ? 0.0 : bps;
            return String.format(Locale.ROOT, "%+.1f b/s", clean);
        }

        static String distance(double m) {
            if (!Double.isFinite(m)) {
                return "--";
            }
            // Below 1000 the value is rounded to whole b, so 999.6 prints "1000 b"; from 1000 up
            // it switches to kilometres with one decimal, so 1234 prints "1.2 km".
            if (m >= 1000.0) {
                return String.format(Locale.ROOT, "%.1f km", m / 1000);
            }
            return Math.round(m) + " b";
        }

        /**
         * These three forward to AeroBridge unchanged, so the mode line and height and rate
         * colours here match whatever AeroBridge computes for its own panels.
         */
        static String modeLine(AirframeReadout readout) {
            return AeroBridge.modeLineOf(readout);
        }

        static int heightColor(AerialFrame frame, AeroSkin skin) {
            return AeroBridge.heightColorOf(frame, skin);
        }

        static int vsColor(AerialFrame frame, AeroSkin skin) {
            return AeroBridge.vsColorOf(frame, skin);
        }
    }

    /** Paint the deck face for one monitor. */
    public static void paint(PanelSurface surface, Rect rect, AerialFrame frame, Lod lod, AeroSkin skin) {
        // The same as passing AERO_DECK explicitly.
        paint(surface, rect, frame, lod, skin, Mk3Settings.FaceMode.AERO_DECK);
    }

    /**
     * Sets up the virtual coordinate space and dispatches on the face mode; a null mode and any
     * mode not listed in the switch both end up in deck.
     */
    public static void paint(PanelSurface surface, Rect rect, AerialFrame frame, Lod lod, AeroSkin skin,
                             Mk3Settings.FaceMode mode) {
        float scale = AeroFacePainter.scaleFor(rect);
        // From here on, drawing goes through s in virtual units offset to the rect's origin; the
        // raw surface is never passed to a face.
        PanelSurface s = new ScaledSurface(surface, rect.x, rect.y, scale);
        Rect v = ScaledSurface.virtual(rect, scale);
        // The body margin is 3.5% of the shorter virtual side and never less than 4; a 400×200
        // virtual rect gets min(400, 200) × 0.035 = 7 on each side, while an 80×60 rect gets the
        // floor of 4.
        Rect body = v.inset(Math.max(4f, Math.min(v.w, v.h) * 0.035f));

        switch (mode == null ? Mk3Settings.FaceMode.AERO_DECK : mode) {
            case AERO_TELEGRAPH -> AeroJobFaces.telegraph(s, body, frame, skin);
            case AERO_VOYAGE -> AeroJobFaces.voyage(s, body, frame, skin);
            case AERO_SCOPE -> AeroJobFaces.scope(s, body, frame, skin);
            case AERO_MAP -> AeroJobFaces.map(s, body, frame, skin);
            case AERO_BUDGET -> AeroJobFaces.lift(s, body, frame, skin);
            default -> deck(s, body, frame, skin);
        }
        // Stale data is marked over the whole virtual rect, whichever face was painted.
        if (frame.stale()) {
            AeroFacePainter.stale(s, v, frame);
        }
    }

    // ===== The forms =====

    /**
     * Pick the form: tiny bodies show only the altitude, small ones the altitude hero; a grounded airframe shows the
     * hangar; a CRITICAL headline on a body that is not roomy gets the warning face; an unattended ANCHOR hold gets the
     * watch; otherwise bridge, wide, column, strip or block by size and aspect.
     */
    static void deck(PanelSurface s, Rect b, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot.Helm helm = r.snapshot.helm();
        // With a known helm, grounded means moored or in mode OFF; without helm data the readout's
        // landed flag decides instead.
        boolean grounded = helm.known() ? helm.moored() || "OFF".equals(helm.mode()) : r.landed;
        AerialText.Headline headline = AerialText.headline(r, frame.alerts());
        boolean warning = headline != null && headline.level() == AerialAlerts.Level.CRITICAL;
        // Compared in virtual units, so a 440×280 body is the smallest that gets the bridge form.
        boolean roomy = b.w >= 440 && b.h >= 280;

        // Size checks come first on purpose: a tiny or small body shows altitude even when
        // grounded or in a crisis, since nothing else would fit.
        if (b.w < 64f || b.h < 50f) {
            AeroFacePainter.altitudeOnly(s, b, frame);
            return;
        }
        // Both sides must be under 150; a 140×300 body passes on to the checks below.
        if (b.w < 150f && b.h < 150f) {
            AeroFacePainter.altitudeHero(s, b, frame);
            return;
        }
        // Grounded is tested before the warning, so a landed airframe with a critical headline
        // still shows the hangar, where the headline replaces the ready line.
        if (grounded) {
            if (b.h >= 110f) {
                hangar(s, b, frame, skin);
            } else {
                hangarStrip(s, b, frame, skin);
            }
            return;
        }
        // A roomy body never takes this branch; it goes on to the bridge, which marks the crisis
        // with an outline instead.
        if (warning && !roomy) {
            warning(s, b, frame, skin, headline);
            return;
        }
        // The watch needs at least 110 of height; a shorter unattended ANCHOR hold falls through
        // to the size-based forms.
        if (watching(helm) && !roomy && b.h >= 110f) {
            watch(s, b, frame, skin);
            return;
        }
        if (roomy) {
            bridge(s, b, frame, skin);
            // A crisis still wears the red edge on the roomy bridge.
            if (warning) {
                // Drawn after the bridge so the outline lies on top of it, inset by -2 around the
                // body.
                Shapes.roundedRectOutline(s, b.inset(-2f), 6f, 2f, 0xFFFF5A47);
            }
            return;
        }
        // Tried in this order: 200×300 is not wide (w < 300) but 300 ≥ 200 × 1.35 = 270, so it
        // gets the column; 260×100 gets the strip; 260×150 is neither tall nor short enough and
        // gets the block.
        if (b.w >= 300f && b.h >= 200f) {
            wide(s, b, frame, skin);
        } else if (b.h >= b.w * 1.35f) {
            column(s, b, frame, skin);
        } else if (b.h < 120f) {
            strip(s, b, frame, skin);
        } else {
            block(s, b, frame, skin);
        }
    }

    /** The warning face: the headline as large as it fits, in red, with the altitude, rate and hold below. */
    static void warning(PanelSurface s, Rect b, AerialFrame frame, AeroSkin skin, AerialText.Headline headline) {
        AirframeReadout r = frame.readout();
        AerialSnapshot.Helm helm = r.snapshot.helm();
        Shapes.roundedRectOutline(s, b, 6f, 2f, 0xFFFF5A47);
        Rect c = b.inset(8f, 6f, 8f, 6f);
        topLine(s, c.top(12f), frame, skin);
        // The hold band takes 30% of the content height, capped at 46; the headline field gets
        // what remains under the 18-unit title band and above a 6-unit gap.
        float holdH = Math.min(46f, c.h * 0.3f);
        Rect verbField = new Rect(c.x, c.y + 18f, c.w, c.h - 18f - holdH - 6f);
        // The headline starts at size 4 and steps down by 0.25 to a floor of 1; it is rewrapped at
        // every size because the line breaks depend on the size.
        float verbSize = 4f;
        List<String> lines = Text.wrap(s, headline.text(), verbField.w, verbSize);
        // Shrink the headline until it fits both height and width.
        while (verbSize > 1f) {
            float height = lines.size() * (Text.lineHeight(verbSize) + 2f);
            if (height <= verbField.h && widest(s, lines, verbSize) <= verbField.w) {
                break;
            }
            // At size 1 the loop stops even if the text still overflows; the drawing loop below
            // then drops any line that would pass the field's bottom by more than 1.
            verbSize = Math.max(1f, verbSize - 0.25f);
            lines = Text.wrap(s, headline.text(), verbField.w, verbSize);
        }
        // Centres the block vertically; when the block is taller than the field, the offset clamps
        // at 0 so the text starts at the top.
        float y = verbField.y + Math.max(0f, (verbField.h - lines.size() * (Text.lineHeight(verbSize) + 2f)) * 0.5f);
        for (String line : lines) {
            if (y + Text.lineHeight(verbSize) > verbField.bottom() + 1f) {
                break;
            }
            // The per-line truncation covers a line that is still wider than the field once the
            // size floor is reached.
            s.text(Text.truncate(s, line, verbField.w, verbSize), verbField.x, y, 0xFFFF5A47, verbSize);
            y += Text.lineHeight(verbSize) + 2f;
        }
        // The altitude, the vertical rate and the held altitude.
        Rect hold = new Rect(c.x, c.bottom() - holdH, c.w, holdH);
        String alt = AeroBridgeWords.whole(r.altitude);
        // The altitude may take at most 40% of the hold band's width, and its size is capped at 4.
        float altSize = AeroFacePainter.fit(s, alt, hold.w * 0.40f, hold.h, 4f);
        s.text(alt, hold.x, hold.bottom() - Text.lineHeight(altSize), AeroBridgeWords.heightColor(frame, skin), altSize);
        // Rate and hold share a column that starts 10 units right of the altitude's drawn width;
        // either one is skipped, not clipped, when it would pass the right edge.
        float x = hold.x + s.textWidth(alt, altSize) + 10f;
        String rate = AeroBridgeWords.signed(r.verticalSpeed);
        String held = helm.known() && Double.isFinite(helm.heldAltitude())
                ? "HOLD " + AeroBridgeWords.whole(helm.heldAltitude()) : "";
        if (x + s.textWidth(rate, 1.5f) <= hold.right()) {
            // The rate sits 12 units above the bottom line so the hold line can go beneath it.
            s.text(rate, x, hold.bottom() - Text.lineHeight(1.5f) - 12f, AeroBridgeWords.vsColor(frame, skin), 1.5f);
        }
        if (!held.isEmpty() && x + s.textWidth(held, 1f) <= hold.right()) {
            s.text(held, x, hold.bottom() - Text.lineHeight(1f), skin.held(), 1f);
        }
    }

    /**
     * Returns the widest line at the given size, or 0 for an empty list; it lets the shrink loop
     * in warning test width as well as height.
     */
    private static float widest(PanelSurface s, List<String> lines, float size) {
        float w = 0f;
        for (String line : lines) {
            w = Math.max(w, s.textWidth(line, size));
        }
        return w;
    }

    /** An unattended helm holding on ANCHOR. */
    static boolean watching(AerialSnapshot.Helm helm) {
        // All three conditions must hold, so a helm that is not known is never watching.
        return helm.known() && helm.unattended() && "ANCHOR".equals(helm.mode());
    }

    /**
     * The watch face: a plot centred on the anchor with the recent trail and the hull's position, then the altitude,
     * hold, drift from the anchor and gas beside it, and the headline below.
     */
    static void watch(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot snap = r.snapshot;
        AerialSnapshot.Helm helm = snap.helm();

        topLine(s, view.top(12f), frame, skin);

        // The bottom headline band is 26 tall when the view is at least 160 high and 13 otherwise.
        float artifactHeight = view.h >= 160f ? 26f : 13f;
        float budgetGap = 4f;
        Rect map = new Rect(view.x, view.y + 17f, view.w, view.h - 17f - artifactHeight - budgetGap);
        // The plot's width is the map height, capped at 46% of the map width; the brief beside it
        // gets the rest.
        float plotSide = Math.min(map.h, map.w * 0.46f);
        Rect plot = new Rect(map.x, map.y, plotSide, map.h);
        Shapes.card(s, plot, 5f, skin.card(), skin.cardEdge());

        V3 anchor = helm.anchor();
        V3 here = snap.body().position();
        float centerX = plot.centerX();
        float centerY = plot.centerY();
        // edge is the radius of the outer ring, 40% of the plot's shorter side and at least 8.
        float edge = Math.max(8f, Math.min(plot.w, plot.h) * 0.40f);
        // Only x and z count, so height changes do not move the hull on the plot; a non-finite
        // anchor leaves the excursion NaN and the range at its minimum of 4.
        double excursion = anchor.isFinite() ? Math.hypot(here.x() - anchor.x(), here.z() - anchor.z()) : Double.NaN;
        // The plot's half-range: the excursion with a quarter margin, rounded up to an even number, at least 4.
        double half = Double.isFinite(excursion)
                ? Math.max(4.0, Math.ceil(excursion * 1.25 / 2.0) * 2.0)
                : 4.0;
        // For example, an excursion of 7 gives 7 × 1.25 / 2 = 4.375, rounded up to 5 and doubled
        // to a half of 10; with an edge of 40 that draws 4 plot units per b, while an excursion of
        // 0 keeps the half at 4.
        float scale = (float) (edge / half);
        // The outer ring marks the full half-range and the inner ring half of it; the scale label
        // near the outer ring prints that half-range.
        Shapes.arc(s, centerX, centerY, edge, 1.2f, 0f, (float) (Math.PI * 2), Tokens.alpha(skin.ink3(), .8f));
        Shapes.arc(s, centerX, centerY, edge * 0.5f, 1.0f, 0f, (float) (Math.PI * 2), Tokens.alpha(skin.ink3(), .45f));
        // The anchor: a cross at the centre.
        Shapes.rect(s, centerX - 4f, centerY - 0.5f, 8f, 1f, skin.held());
        Shapes.rect(s, centerX - 0.5f, centerY - 4f, 1f, 8f, skin.held());
        if (anchor.isFinite()) {
            var fixes = snap.trail().fixes();
            // Draws at most the last 40 segments, each from fix k-1 to fix k; starting k at 1
            // keeps k-1 valid, and a trail with fewer than two fixes draws nothing.
            for (int k = Math.max(1, fixes.size() - 40); k < fixes.size(); k++) {
                V3 a = fixes.get(k - 1).position();
                V3 b = fixes.get(k).position();
                // World x maps to plot x and world z to plot y, both measured from the anchor and
                // multiplied by scale; clippedLine keeps the segments inside the plot inset by 2.
                AeroInstruments.clippedLine(s,
                        centerX + (float) (a.x() - anchor.x()) * scale, centerY + (float) (a.z() - anchor.z()) * scale,
                        centerX + (float) (b.x() - anchor.x()) * scale, centerY + (float) (b.z() - anchor.z()) * scale,
                        plot.inset(2f), 1f, Tokens.alpha(skin.ink2(), 0.5f));
            }
            // The hull dot is clamped 5 units inside the plot, so it stays visible at the edge
            // even when its true position lies beyond the drawn range.
            float hullX = (float) clamp(centerX + (here.x() - anchor.x()) * scale, plot.x + 5.0, plot.right() - 5.0);
            float hullY = (float) clamp(centerY + (here.z() - anchor.z()) * scale, plot.y + 5.0, plot.bottom() - 5.0);
            Shapes.circle(s, hullX, hullY, 4f, 0xFF0A0B0E);
            Shapes.circle(s, hullX, hullY, 3f, excursion > half ? 0xFFFBBF24 : skin.ink());
        }
        String mapScale = Math.round(half) + " b";
        // The scale label is drawn only when it is narrower than 40% of the plot minus 6, placed
        // up and to the right of the centre near the outer ring.
        if (s.textWidth(mapScale, 1f) + 6f < plot.w * 0.40f) {
            s.text(mapScale, centerX + edge * 0.72f, centerY - edge * 0.72f - 10f, skin.ink3(), 1f);
        }
        // The brief fills the map to the right of the plot after a 10-unit gap.
        Rect brief = new Rect(plot.right() + 10f, map.y, map.right() - plot.right() - 10f, map.h);
        String alt = AeroBridgeWords.whole(r.altitude);
        // The altitude may fill the brief's width and 42% of its height, with its size capped at
        // 5.
        float altSize = AeroFacePainter.fit(s, alt, brief.w, brief.h * 0.42f, 5f);
        float y = brief.y;
        s.text(alt, brief.x, y, AeroBridgeWords.heightColor(frame, skin), altSize);
        y += Text.lineHeight(altSize) + 4f;
        // Each later line needs 10 units left above the brief's bottom and advances y by 13, so
        // lines drop off from the end when space runs out.
        if (Double.isFinite(helm.heldAltitude()) && y + 10f <= brief.bottom()) {
            s.text(Text.truncate(s, "HOLD " + AeroBridgeWords.whole(helm.heldAltitude()), brief.w, 1f),
                    brief.x, y, skin.held(), 1f);
            y += 13f;
        }
        if (y + 10f <= brief.bottom()) {
            // The hull's horizontal distance from its anchor.
            long off = Double.isFinite(excursion) ? Math.round(excursion) : 0L;
            String drift = !Double.isFinite(excursion)
                    ? AeroTabs.first(s, brief.w, "HOLDING ITS PLACE", "HOLDING")
                    : excursion < 0.5
                            ? AeroTabs.first(s, brief.w, "ON ITS ANCHOR", "ON ANCHOR")
                            : AeroTabs.first(s, brief.w, off + " b OFF ITS ANCHOR", off + " b OFF ANCHOR", off + " b OFF");
            s.text(drift, brief.x, y, Double.isFinite(excursion) && excursion > half ? 0xFFFBBF24 : skin.ink2(), 1f);
            y += 13f;
        }
        // Gas is shown only when a fill is known.
        double gas = AeroBridge.gasFillOf(snap);
        if (Double.isFinite(gas) && y + 10f <= brief.bottom()) {
            s.text(Text.truncate(s, "GAS " + AeroInstruments.pct(gas), brief.w, 1f), brief.x, y, skin.gas(), 1f);
        }

        // The headline band spans the full view width at the very bottom, under both the plot and
        // the brief.
        Rect artifacts = new Rect(view.x, view.bottom() - artifactHeight, view.w, artifactHeight);
        wrapHeadline(s, artifacts, frame, skin);
    }

    /**
     * The ordinary middle: title line, the hero column on the left, the telegraph dial (and the lift gauge when there
     * is room) on the right, and the headline below.
     */
    static void block(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot.Helm helm = r.snapshot.helm();
        Rect title = view.top(14f);
        topLine(s, title, frame, skin);
        // The artifacts area lies between the 14-unit title (plus a 5-unit gap) and a 30-unit
        // headline band (plus a 6-unit gap).
        Rect artifacts = new Rect(view.x, title.bottom() + 5f, view.w, view.h - title.h - 5f - 30f - 6f);

        // The dial is half the area's width or 1.35 times its height, whichever is smaller; an
        // area of 240×100 gives min(120, 135) = 120, and the cards take the rest less an 8-unit
        // gap.
        float dialW = Math.min(artifacts.w * 0.50f, artifacts.h * 1.35f);
        Rect cards = new Rect(artifacts.x, artifacts.y, artifacts.w - dialW - 8f, artifacts.h);
        // The lift gauge appears only when the area is at least 110 high; its 40 units plus a
        // 5-unit gap come out of the dial, so a 120-high area leaves a 75-high dial with the gauge
        // from y+80 to y+120.
        float reservedLiftH = artifacts.h >= 110f ? 40f : 0f;
        Rect dialRect = new Rect(cards.right() + 8f, artifacts.y,
                dialW, artifacts.h - (reservedLiftH > 0f ? reservedLiftH + 5f : 0f));
        heroColumn(s, cards, frame, skin, false);
        dialCard(s, dialRect, frame, skin);
        if (reservedLiftH > 0f) {
            AeroBridge.liftGauge(s, new Rect(dialRect.x, dialRect.bottom() + 5f, dialW, reservedLiftH), r, skin);
        }

        Rect headline = new Rect(view.x, view.bottom() - 30f, view.w, 30f);
        wrapHeadline(s, headline, frame, skin);
    }

    /** A wide body: the portrait on top, the hero column and dial below it, and a one-line headline at the bottom. */
    static void wide(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        frame.readout().snapshot.helm();
        Rect title = view.top(13f);
        topLine(s, title, frame, skin);
        // The lower row is 46% of the height left under the title and the 22-unit headline, capped
        // at 96.
        float lowerH = Math.min(96f, (view.h - title.h - 22f) * 0.46f);
        // The portrait takes what remains after the title, the gaps (4, 6 and 4), the lower row
        // and the headline; a 300-high view gives a lower row of 96 and a portrait of 300 − 13 − 4
        // − 96 − 6 − 22 − 4 = 155.
        Rect portrait = new Rect(view.x, title.bottom() + 4f, view.w,
                view.h - title.h - 4f - lowerH - 6f - 22f - 4f);
        // The last argument is true when the portrait is at least 220 wide.
        AeroBridge.portrait(s, portrait, frame, skin, portrait.w >= 220f);
        Rect lower = new Rect(view.x, portrait.bottom() + 6f, view.w, lowerH);
        // The dial is 38% of the row's width or 1.6 times its height, whichever is smaller, and
        // the hero column keeps the rest less a 10-unit gap.
        float dialW = Math.min(lower.w * 0.38f, lower.h * 1.6f);
        heroColumn(s, new Rect(lower.x, lower.y, lower.w - dialW - 10f, lower.h), frame, skin, true);
        dialCard(s, new Rect(lower.right() - dialW, lower.y, dialW, lower.h), frame, skin);
        AeroBridge.headline(s, new Rect(view.x, view.bottom() - 22f, view.w, 22f), frame, skin, 1.25f);
    }

    /**
     * Altitude, hold, vertical rate and the helm order. With {@code beside} the rate and order sit to the right of the
     * altitude (with the engine fraction); otherwise they stack below it.
     */
    static void heroColumn(PanelSurface s, Rect box, AerialFrame frame, AeroSkin skin, boolean beside) {
        AirframeReadout r = frame.readout();
        AerialSnapshot.Helm helm = r.snapshot.helm();
        String alt = AeroBridgeWords.whole(r.altitude);
        // The altitude may use 56% of the box height, and only 46% of its width when the rate and
        // order sit beside it; its size is capped at 5.
        float altSize = AeroFacePainter.fit(s, alt, beside ? box.w * 0.46f : box.w, box.h * 0.56f, 5f);
        s.text(alt, box.x, box.y, AeroBridgeWords.heightColor(frame, skin), altSize);
        float y = box.y + Text.lineHeight(altSize) + 3f;
        String held = helm.known() && Double.isFinite(helm.heldAltitude())
                ? "HOLD " + AeroBridgeWords.whole(helm.heldAltitude()) : "";
        String rate = AeroBridgeWords.signed(r.verticalSpeed);
        if (!held.isEmpty()) {
            s.text(held, box.x, y, skin.held(), 1f);
        }
        // rateFits tells whether the hold line and the rate fit on one line with an 8-unit gap.
        boolean rateFits = s.textWidth(held, 1f) + 8f + s.textWidth(rate, 1f) <= box.w;
        // Side by side, the rate goes at the top, 12 right of whichever is wider of the altitude
        // and the hold; stacked, it is right-aligned on the hold line when it fits, or else starts
        // at the left 11 units lower.
        float rateX = beside ? box.x + Math.max(s.textWidth(alt, altSize), s.textWidth(held, 1f)) + 12f
                : rateFits ? box.right() - s.textWidth(rate, 1f) : box.x;
        float rateY = beside ? box.y + 2f : rateFits ? y : y + 11f;
        // In any placement the rate is skipped rather than clipped when it would overrun the box.
        if (rateX + s.textWidth(rate, 1f) <= box.right()) {
            s.text(rate, rateX, rateY, AeroBridgeWords.vsColor(frame, skin), 1f);
        }
        String order = helm.known() ? HelmWords.order(helm.order()) : "";
        if (order.isEmpty()) {
            return;
        }
        if (beside) {
            // The order and engine lines use the same x as the rate, so the three share one
            // column.
            float x = box.x + Math.max(s.textWidth(alt, altSize), s.textWidth(held, 1f)) + 12f;
            float orderSize = AeroFacePainter.fit(s, order, box.right() - x, Text.lineHeight(1.5f) + 1f, 1.5f);
            s.text(order, x, box.y + 14f, skin.ink(), orderSize);
            // The engine value is shown as an absolute percentage: -0.42 prints "engines 42%".
            s.text(Text.truncate(s, "engines " + Math.round(Math.abs(helm.engine()) * 100.0) + "%",
                    box.right() - x, 1f), x, box.y + 16f + Text.lineHeight(orderSize), skin.ink2(), 1f);
        } else {
            // The order goes 13 under the hold line when the rate shares that line, or 24 when the
            // rate dropped to its own line, and is skipped when no line fits below.
            float orderY = y + (rateFits ? 13f : 24f);
            if (orderY + Text.lineHeight(1f) <= box.bottom()) {
                float orderSize = AeroFacePainter.fit(s, order, box.w, box.bottom() - orderY, 1.5f);
                // The order size never goes below 0.8, whatever the fit returns.
                s.text(order, box.x, orderY, skin.ink(), Math.max(0.8f, orderSize));
            }
        }
    }

    /** The telegraph dial on a card, vertically centred; labelled when the card is wide enough. */
    static void dialCard(PanelSurface s, Rect box, AerialFrame frame, AeroSkin skin) {
        Shapes.card(s, box, 5f, skin.card(), skin.cardEdge());
        boolean labelled = box.w >= 96f;
        Rect inner = box.inset(5f, 6f, 5f, 3f);
        // The dial height is the smaller of half the inner width minus 4 and the inner height less
        // the label allowance, plus that allowance (16 labelled, 6 bare) and 3; a labelled 100×80
        // inner rect gives min(46, 64) + 19 = 65, placed 7.5 down.
        float dialH = Math.min(inner.w * 0.5f - 4f, inner.h - (labelled ? 16f : 6f)) + (labelled ? 16f : 6f) + 3f;
        AeroBridge.telegraph(s, new Rect(inner.x, inner.y + Math.max(0f, (inner.h - dialH) * 0.5f), inner.w, dialH),
                frame, skin, labelled);
    }

    /** A short body: the dial on the right, altitude and order on the left, a one-line headline below. */
    static void strip(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot.Helm helm = r.snapshot.helm();
        // The dial is 34% of the view width or 1.7 times its height, whichever is smaller, on the
        // right; the left part keeps the rest less an 8-unit gap.
        float dialW = Math.min(view.w * 0.34f, view.h * 1.7f);
        Rect dial = new Rect(view.right() - dialW, view.y, dialW, view.h);
        Shapes.card(s, dial, 5f, skin.card(), skin.cardEdge());
        AeroBridge.telegraph(s, dial.inset(4f, 4f, 4f, 1f), frame, skin, false);
        Rect left = new Rect(view.x, view.y, view.w - dialW - 8f, view.h);
        topLine(s, left.top(12f), frame, skin);
        String alt = AeroBridgeWords.whole(r.altitude);
        // The altitude sits under the 12-unit title line, limited to 45% of the left width and the
        // left height less 28, with its size capped at 4.
        float altSize = AeroFacePainter.fit(s, alt, left.w * 0.45f, left.h - 28f, 4f);
        s.text(alt, left.x, left.y + 14f, AeroBridgeWords.heightColor(frame, skin), altSize);
        String order = helm.known() ? HelmWords.order(helm.order()) : "";
        float x = left.x + s.textWidth(alt, altSize) + 10f;
        // The order needs at least 30 units free before the right edge; the hold is drawn only
        // together with the order, so it disappears whenever the order does.
        if (!order.isEmpty() && x < left.right() - 30f) {
            s.text(Text.truncate(s, order, left.right() - x, 1.5f), x, left.y + 16f, skin.ink(), 1.5f);
            if (helm.known() && Double.isFinite(helm.heldAltitude())) {
                s.text("HOLD " + AeroBridgeWords.whole(helm.heldAltitude()), x, left.y + 32f, skin.held(), 1f);
            }
        }
        AeroBridge.headline(s, new Rect(left.x, left.bottom() - 12f, left.w, 12f), frame, skin, 1f);
    }

    /** A tall body: altitude and hold centred, the dial below, then the order and the headline. */
    static void column(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot.Helm helm = r.snapshot.helm();
        topLine(s, view.top(12f), frame, skin);
        String alt = AeroBridgeWords.whole(r.altitude);
        float altSize = AeroFacePainter.fit(s, alt, view.w, view.h * 0.2f, 5f);
        s.textCenter(alt, view.centerX(), view.y + 16f, AeroBridgeWords.heightColor(frame, skin), altSize);
        float y = view.y + 16f + Text.lineHeight(altSize) + 2f;
        if (helm.known() && Double.isFinite(helm.heldAltitude())) {
            s.textCenter("HOLD " + AeroBridgeWords.whole(helm.heldAltitude()), view.centerX(), y, skin.held(), 1f);
        }
        // y advances 14 whether or not the hold was drawn, so the dial keeps the same position
        // either way.
        y += 14f;
        // The dial card is 62% of the view width or 45% of the height left below, whichever is
        // smaller, and it spans the full width.
        float dialSize = Math.min(view.w * 0.62f, (view.bottom() - y) * 0.45f);
        Rect dial = new Rect(view.x, y, view.w, dialSize);
        Shapes.card(s, dial, 5f, skin.card(), skin.cardEdge());
        AeroBridge.telegraph(s, dial.inset(4f, 5f, 4f, 1f),
                frame, skin, view.w >= 110f);
        y = dial.bottom() + 4f;
        String order = helm.known() ? HelmWords.order(helm.order()) : "";
        if (!order.isEmpty()) {
            float orderSize = AeroFacePainter.fit(s, order, view.w, 20f, 1.5f);
            s.textCenter(order, view.centerX(), y, skin.ink(), orderSize);
            y += Text.lineHeight(orderSize) + 6f;
        }
        // The headline gets all the height left after the order, which may be none.
        wrapHeadline(s, new Rect(view.x, y, view.w, view.bottom() - y), frame, skin);
    }

    /** The roomy face: the bridge strip on top and the full bridge below it. */
    static void bridge(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        Rect banner = view.top(40f);
        AeroBridge.strip(s, banner, frame, skin);
        // The full bridge starts below the 40-unit banner and a 6-unit gap.
        AeroBridge.bridge(s, new Rect(view.x, view.y + 40f + 6f, view.w, view.h - 40f - 6f), frame, skin);
    }

    /**
     * The grounded hangar card: mode, name, gas, load, fuel and the last leg, with the portrait beside it on a large
     * body, and the headline (or a ready line) at the bottom.
     */
    static void hangar(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot snap = r.snapshot;
        // A body of at least 300×190 is strapped: the portrait takes the left 52% and the card the
        // rest after an 8-unit gap.
        boolean strapped = view.w >= 300 && view.h >= 190;
        Rect card = view;
        if (strapped) {
            Rect portrait = new Rect(view.x, view.y, view.w * 0.52f, view.h);
            AeroBridge.portrait(s, portrait, frame, skin, true);
            card = new Rect(portrait.right() + 8f, view.y, view.right() - portrait.right() - 8f, view.h);
        }
        Shapes.card(s, card, 6f, skin.card(), skin.cardEdge());
        Rect box = card.inset(8f, 6f, 8f, 6f);
        float y = box.y;
        AerialSnapshot.Helm helm = snap.helm();
        // With a known helm this is the mode sentence; without one it is "On the ground" when
        // landed, or empty; either way it is upper-cased.
        String mode = (helm.known() ? AeroBridgeWords.modeLine(r) : r.landed ? "On the ground" : "").toUpperCase(Locale.ROOT);
        // The mode is truncated to leave 50 units for the 46-wide master switch at the top right.
        s.text(Text.truncate(s, mode, box.w - 50f, 1f), box.x, y, skin.title(), 1f);
        AeroBridge.master(s, new Rect(box.right() - 46f, box.y - 1f, 46f, 11f), frame);
        y += 14f;
        // A blank name falls back to "Aerial".
        String name = snap.name().isBlank() ? "Aerial" : snap.name();
        float nameSize = AeroFacePainter.fit(s, name, box.w, 20f, 2f);
        s.text(name, box.x, y, skin.ink(), nameSize);
        y += Text.lineHeight(nameSize) + 6f;

        double gas = AeroBridge.gasFillOf(snap);
        int burners = 0;
        int lit = 0;
        // Negative heater or lit counts add nothing, so the totals are never below 0.
        for (AerialSnapshot.Balloon b : snap.balloons()) {
            burners += Math.max(0, b.heaters());
            lit += Math.max(0, b.lit());
        }
        // The note reads like "2 of 4 burners lit", or "burners banked" when none are lit, and is
        // empty when the balloons have no heaters.
        y = row(s, box, y, "GAS",
                Double.isFinite(gas) ? AeroInstruments.pct(gas) : "--",
                burners > 0 ? (lit == 0 ? "burners banked" : lit + " of " + burners + " burners lit") : "", skin);
        // The bar sits 2 units up into the gap under the gas row; its fill width is gas times the
        // bar width, so a fill of 0.6 covers 60% of it.
        if (Double.isFinite(gas) && y + 8f <= box.bottom()) {
            Rect bar = new Rect(box.x, y - 2f, box.w, 4f);
            Shapes.roundedRect(s, bar, 1.5f, 0xFF111318);
            Shapes.roundedRect(s, new Rect(bar.x, bar.y, bar.w * (float) gas, bar.h), 1.5f, skin.gas());
            y += 6f;
        }
        // A load of 0.5 or less prints "none"; 12.6 prints "13 kpg" with the note "weighed
        // aboard".
        y = row(s, box, y, "LOAD",
                Double.isFinite(r.load) ? (r.load > 0.5 ? Math.round(r.load) + " kpg" : "none") : "--",
                Double.isFinite(r.load) && r.load > 0.5 ? "weighed aboard" : "", skin);
        AerialSnapshot.Engine eng = snap.engine();
        // With no engines, the value says so and the note explains that burner fuel is not
        // reported; otherwise the value is the fuel time or "--".
        y = row(s, box, y, "FUEL",
                eng.count() == 0 ? "no engines" : Double.isFinite(eng.fuelSeconds())
                        ? AerialAlerts.duration(eng.fuelSeconds()) : "--",
                eng.count() == 0 ? "burner fuel is not told" : "", skin);
        var last = snap.voyage().last();
        if (last != null && y + 12f <= box.bottom()) {
            // Zero alerts leave the note empty; one alert gives "1 alert" and more give the
            // plural.
            String alerts = last.alerts() > 0
                    ? last.alerts() + (last.alerts() == 1 ? " alert" : " alerts") : "";
            String o = AerialAlerts.duration(last.seconds());
            String om = o + ", " + AeroBridgeWords.distance(last.distance());
            String od = om + ", highest " + AeroBridgeWords.whole(last.highest());
            // 34 is the value column offset that row uses for the label.
            float leftW = box.right() - box.x - 34f;
            // The longest description of the last leg that fits.
            String value = s.textWidth(od, 1f) <= leftW ? od : s.textWidth(om, 1f) <= leftW ? om : o;
            y = row(s, box, y, "LAST", value, alerts, skin);
            // On a large card the last leg's altitude trace is drawn as a sparkline.
            float[] trace = snap.voyage().trace();
            // The sparkline needs at least two trace points and 24 units clear above a 16-unit
            // reserve at the bottom; its height is capped at 40.
            if (strapped && trace.length >= 2 && y + 24f <= box.bottom() - 16f) {
                Rect spark = new Rect(box.x, y, box.w, Math.min(40f, box.bottom() - 16f - y));
                double[] span = AeroInstruments.range(trace, 0.1);
                AeroInstruments.spark(s, spark,
                        trace, skin.held(), span[0], span[1], Double.NaN, true);
                y = spark.bottom() + 4f;
            }
        }
        // A headline with a level replaces the ready line.
        AerialText.Headline headline = AerialText.headline(r, frame.alerts());
        // Any headline that has a level counts as urgent; a headline without a level still leaves
        // the ready line in place.
        boolean urgent = headline != null && headline.level() != null;
        String verb = urgent ? headline.text() : "READY: SIT BY THE AERIAL TO FLY";
        // The verb band starts at the later of y+2 and 26 above the bottom, so it never overlaps
        // the rows; when the rows reach the bottom the band has no height and wrapText draws
        // nothing.
        wrapText(s, new Rect(box.x, Math.max(y + 2f, box.bottom() - 26f), box.w, box.bottom()
                - Math.max(y + 2f, box.bottom() - 26f)), verb, urgent ? 0xFFFBBF24 : 0xFF34D399);
    }

    /** The short grounded face: title line, name, gas on the right and a one-line headline or ready line. */
    static void hangarStrip(PanelSurface s, Rect view, AerialFrame frame, AeroSkin skin) {
        AirframeReadout r = frame.readout();
        AerialSnapshot snap = r.snapshot;
        float rowHeight = Text.lineHeight(1f);
        float y = view.y;
        topLine(s, view.top(12f), frame, skin);
        // The name starts 14 units under the top, below the title line.
        y += 14f;

        String name = snap.name().isBlank() ? "Aerial" : snap.name();
        // The name may use 60% of the width and the view height less 40 (never less than 9), with
        // its size capped at 2.
        float nameSize = AeroFacePainter.fit(s, name, view.w * 0.60f, Math.max(9f, view.h - 40f), 2f);
        s.text(name, view.x, y, skin.ink(), nameSize);

        double gas = AeroBridge.gasFillOf(snap);
        int lit = 0;
        int burners = 0;
        for (AerialSnapshot.Balloon b : snap.balloons()) {
            burners += Math.max(0, b.heaters());
            lit += Math.max(0, b.lit());
        }
        // ", banked" is added only when there are burners and none of them is lit.
        String gasValue = "GAS " + (Double.isFinite(gas) ? AeroInstruments.pct(gas) : "--")
                + (burners > 0 && lit == 0 ? ", banked" : "");
        // The gas text is right-aligned and truncated to 38% of the width, so it shares the row
        // with the name.
        s.textRight(Text.truncate(s, gasValue, view.w * 0.38f, 1f), view.right(), view.y + 16f, skin.ink2(), 1f);

        AerialText.Headline headline = AerialText.headline(r, frame.alerts());
        boolean urgent = headline != null && headline.level() != null;
        String verb = urgent ? headline.text() : "READY: SIT BY THE AERIAL TO FLY";
        // The verb or ready line is pinned to the bottom as one truncated line.
        s.text(Text.truncate(s, verb, view.w, 1f), view.x,
                view.bottom() - rowHeight, urgent ? 0xFFFBBF24 : 0xFF34D399, 1f);
    }

    /** One label/value row with an optional right-aligned note; returns the next row's y. */
    private static float row(PanelSurface s, Rect box, float y, String label, String value, String note, AeroSkin skin) {
        // A row without 11 units left is skipped and y is returned unchanged, so every later row
        // with the same y is skipped too.
        if (y + 11f > box.bottom()) {
            return y;
        }
        s.text(label, box.x, y, skin.ink3(), 1f);
        float valueX = box.x + 34f;
        s.text(Text.truncate(s, value, box.right() - valueX, 1f), valueX, y, skin.ink(), 1f);
        float valueW = s.textWidth(value, 1f);
        // The note is tested against the untruncated value's width, so a value long enough to be
        // truncated always hides the note.
        if (!note.isEmpty() && valueX + valueW + 8f + s.textWidth(note, 1f) <= box.right()) {
            s.textRight(note, box.right(), y, skin.ink3(), 1f);
        }
        return y + 13f;
    }

    /** The title line: the mode sentence on the left and the master switch on the right. */
    static void topLine(PanelSurface s, Rect row, AerialFrame frame, AeroSkin skin) {
        // The master switch is 34% of the row width, capped at 52 and at least 10 tall; the mode
        // text is truncated to end 6 units before it.
        float gear = Math.min(52f, row.w * 0.34f);
        Rect switchBox = new Rect(row.right() - gear, row.y, gear, Math.max(10f, row.h - 1f));
        AeroBridge.master(s, switchBox, frame);
        s.text(Text.truncate(s, AeroBridgeWords.modeLine(frame.readout()).toUpperCase(Locale.ROOT),
                row.w - gear - 6f, 1f), row.x, row.y + 1f, skin.ink2(), 1f);
    }

    /** The headline wrapped into {@code box}, coloured by its alert level. */
    static void wrapHeadline(PanelSurface s, Rect box, AerialFrame frame, AeroSkin skin) {
        AerialText.Headline headline = AerialText.headline(frame.readout(), frame.alerts());
        if (headline == null) {
            return;
        }
        // No level uses the plain ink; CRITICAL uses the same colour as the warning face's
        // outline; any other level uses the colour the hangar gives urgent verb lines.
        int color = headline.level() == null ? skin.ink()
                : headline.level() == AerialAlerts.Level.CRITICAL ? 0xFFFF5A47 : 0xFFFBBF24;
        wrapText(s, box, headline.text(), color);
    }

    /** Wraps text into as many lines as fit, ending the last shown line with an ellipsis when text remains. */
    static void wrapText(PanelSurface s, Rect box, String text, int color) {
        float size = 1f;
        float step = Text.lineHeight(size) + 2f;
        // Each line takes its line height plus a 2-unit gap; adding 2 to the box height lets the
        // last line drop its gap, so for a step of t a box 2t − 2 high still fits two lines.
        int maxLines = (int) Math.floor((box.h + 2f) / step);
        if (maxLines < 1) {
            return;
        }
        List<String> lines = Text.wrap(s, text, box.w, size);
        float y = box.y;
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            String line = lines.get(i);
            // The ellipsis is appended only to the last line that fits while more lines remain,
            // and the result is truncated again to the box width.
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = Text.truncate(s, line + " ...", box.w, size);
            }
            s.text(line, box.x, y, color, size);
            y += step;
        }
    }

    /**
     * Forwards to AirframeMath.clamp; watch uses it to keep the hull dot inside the plot.
     */
    static double clamp(double v, double lo, double hi) {
        return AirframeMath.clamp(v, lo, hi);
    }
}
