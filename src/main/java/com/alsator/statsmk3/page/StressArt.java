/*
 * Draws the stress display for kinetic networks onto a PanelSurface: a header, one instrument
 * block per network, a compare chart, an in-world tag and an empty-state card. readingOf turns a
 * probed unit's values and stored history into an immutable Reading, which the caller wraps in a
 * PeerArt alongside display-only values such as needle, printed and peak percentages. paintPeer
 * works out the whole layout from the block rect and the detail and emphasis ramps, then hands its
 * geometry to paintDial, paintTrend and the card painters. angleAt and sweepBetween map
 * percentages onto the dial arc, and statusColor and statusWord split load at the 70 and 90
 * percent thresholds. Everything is static and keeps no state between frames, so the caller passes
 * the ramps and the announce phase on every call.
 */
package com.alsator.statsmk3.page;

import com.alsator.data.TimeSeriesStore;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Stress rendering for kinetic networks read from stressometers.
 *
 * <p>Pieces:
 * <ul>
 *   <li>{@link #paintPeer} — one network's block: a dial with caution and critical bands, peak
 *       marker and centered reading, growing extra detail as the block gets room.</li>
 *   <li>{@link #paintTrend} — load history scaled against the capacity line.</li>
 *   <li>Headroom, speed, load rate and peak cards for large blocks.</li>
 *   <li>{@link #compareChart} — several networks as a share of each one's own capacity.</li>
 *   <li>{@link #identify} — a tag naming where the highlighted network sits in the world.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class StressArt {

    /**
     * Holds only static members and is never instantiated.
     */
    private StressArt() {}

    /** Dial arc: 240 degrees opened toward the bottom, starting at 150 degrees. */
    public static final float DIAL_START = (float) Math.toRadians(150.0);
    /**
     * With y growing downward on screen, 0% sits at 150 degrees (lower left) and 50% at 150 + 120
     * = 270 degrees (straight up). 100% ends at 390, which is the same direction as 30 degrees
     * (lower right).
     */
    public static final float DIAL_SWEEP = (float) Math.toRadians(240.0);

    /** Caution/critical band thresholds, in percent of capacity. */
    public static final float CAUTION_AT = 70f;
    /**
     * statusColor, statusWord, the header's count and the dial's outer bands all split on these
     * two values.
     */
    public static final float CRITICAL_AT = 90f;

    /** Speed shown on the speed card's scale at most. */
    private static final float MAX_RPM = 256f;

    /** Overlay header height. */
    public static final float HEADER_H = 66f;

    // ------------------------------------------------------------------
    // Data model
    // ------------------------------------------------------------------

    /**
     * One network's stress reading.
     *
     * @param history           stored samples in stress units (may be empty before the first tick)
     * @param secondsPerSample  seconds per sample in {@link #history} (from the store's interval)
     */
    public record Reading(
            float used,
            float capacity,
            float pct,
            float remaining,
            float rpm,
            boolean overstressed,
            boolean live,
            float[] history,
            float secondsPerSample) {

        /**
         * Capacity is 1 rather than 0 so that later divisions by capacity stay finite. live is
         * false, so paintPeer draws the "No readings yet" placeholder instead of a dial.
         */
        public static Reading empty() {
            return new Reading(0f, 1f, 0f, 0f, 0f, false, false, new float[0], 1f);
        }

        /** SU the network can still absorb before it overstresses. */
        public float headroom() {
            // remaining comes straight from the probe and can be negative past capacity, so it is
            // floored at zero.
            return Math.max(0f, remaining);
        }

        /** Speed the current setup could reach at full capacity: stress scales linearly with RPM. */
        public float speedCeiling() {
            // Stress grows linearly with speed, so capacity / used scales the current RPM to the
            // limit. For example, 64 RPM at 512 of 2048 SU gives 64 × 4 = 256. A near-zero load or
            // speed returns 0, which speedCard shows as "no load".
            if (used <= 0.01f || rpm <= 0.01f) return 0f;
            return rpm * (capacity / used);
        }

        /**
         * Least-squares slope of the last (up to 60) stress samples, in SU per second. Positive
         * climbs toward overstress; negative means capacity is coming free. Null with fewer than
         * eight samples or a degenerate fit.
         */
        public Float slopePerSecond() {
            // Eight samples is the minimum for the fit to be attempted at all.
            if (history == null || history.length < 8) return null;
            int n = Math.min(history.length, 60);
            // Only the newest n samples are used, and x counts from 0 within that window, not from
            // the start of the history.
            int from = history.length - n;
            float sx = 0f, sy = 0f, sxy = 0f, sxx = 0f;
            for (int i = 0; i < n; i++) {
                float x = i;
                float y = history[from + i];
                sx += x;
                sy += y;
                sxy += x * y;
                sxx += x * x;
            }
            // This is n·Σx² − (Σx)². For n = 8, Σx = 28 and Σx² = 140, so it is 1120 − 784 = 336.
            // A value near zero would make the slope meaningless, so null is returned instead.
            float denom = n * sxx - sx * sx;
            if (Math.abs(denom) < 1e-6f) return null;
            float perSample = (n * sxy - sx * sy) / denom;
            // The fit gives SU per sample, which is turned into SU per second. For example, +10
            // per sample at 0.5 s per sample gives +20 SU/s. The 0.05 s floor keeps the division
            // bounded.
            return perSample / Math.max(0.05f, secondsPerSample);
        }
    }

    /** A {@link Reading} bound to its network's identity for multi-network presentation. */
    public record PeerArt(String numeral, String label, String bearing, int series,
                          boolean compared, float needlePct, float printedPct,
                          float peakPct, float peakUsed, Reading data) {}

    // ------------------------------------------------------------------
    // Derivation
    // ------------------------------------------------------------------

    /** Derives a {@link Reading} from a probed unit, or the empty reading. */
    public static Reading readingOf(SourceProbe.Unit unit) {
        // A missing unit gives the empty, non-live reading, so callers never have to handle null.
        if (unit == null) return Reading.empty();
        // A reading counts as live only if the unit reports a percentage or both used and
        // capacity. Any other combination falls back to defaults and shows as not live.
        boolean live = unit.has("stress_pct") || (unit.has("stress_su") && unit.has("capacity_su"));
        float used = unit.value("stress_su", 0f);
        // If capacity is absent it defaults to used, and it is always floored at 1 so that the pct
        // and percentSeries divisions are safe.
        float capacity = Math.max(1f, unit.value("capacity_su", Math.max(used, 1f)));
        // A reported percentage is preferred. Otherwise it is derived, for example 768 / 1024 ×
        // 100 = 75.
        float pct = unit.has("stress_pct") ? unit.value("stress_pct", 0f) : (used / capacity) * 100f;
        float remaining = unit.has("remaining_su")
                ? unit.value("remaining_su", Math.max(0f, capacity - used))
                : Math.max(0f, capacity - used);
        // Only the magnitude of the speed is kept, so reversed rotation reads the same.
        float rpm = Math.abs(unit.value("rpm", 0f));
        // The dial treats a network as overstressed either when the unit says so or when load
        // reaches 100%, whichever comes first.
        boolean over = unit.flag("overstressed") || pct >= 100f;
        TimeSeriesStore store = unit.store("stress_su");
        // The history is asked for a window of 180 samples. With no store it is an empty array,
        // which paintTrend and slopePerSecond both handle.
        float[] history = store == null ? new float[0] : store.getDataWindow(180);
        // Store intervals are in game ticks, and 20 ticks make one second, so dividing by 20 gives
        // seconds per sample. Without a store the spacing is 1 second. The 0.05 s floor matches
        // the one in slopePerSecond.
        float spp = store == null ? (float) Math.max(1, 20) / 20f : Math.max(0.05f, store.getSampleIntervalTicks() / 20f);
        return new Reading(used, capacity, pct, remaining, rpm, over, live, history, spp);
    }

    // ------------------------------------------------------------------
    // Affordance: header strip
    // ------------------------------------------------------------------

    /**
     * The overlay header: title, a summary line for one network or the fleet, a fleet bar when
     * several networks are shown, and an optional panel-label chip at the right.
     */
    public static void header(PanelSurface s, Rect band, List<PeerArt> peers, String panelLabel, float rightInset) {
        s.text("Stress", band.x, band.y, -1249550, 1.5f);
        // A single pass collects the worst percentage, the number of networks at or above caution,
        // and the capacity and load totals for the fleet bar.
        float peakPct = 0f;
        int overCount = 0;
        float totalUsed = 0f;
        float totalCap = 0f;
        for (PeerArt p : peers) {
            peakPct = Math.max(peakPct, p.data().pct());
            // Networks in the caution band count here too, not only overstressed ones, which
            // matches the "at or past 70%" wording below.
            if (p.data().pct() >= CAUTION_AT) overCount++;
            totalUsed += p.data().used();
            totalCap += p.data().capacity();
        }
        String lede;
        if (peers.isEmpty()) {
            lede = "No stressometer linked";
        } else if (peers.size() == 1) {
            PeerArt p = peers.get(0);
            // The bearing and its dot separator are added only when the bearing is not empty.
            lede = p.bearing().isEmpty() ? p.label() : p.label() + " \u00b7 " + p.bearing();
        } else {
            // For example, this reads "3 kinetic networks · 1 at or past 70% · worst 92%".
            lede = peers.size() + " kinetic networks \u00b7 " + overCount + " at or past "
                    + Math.round(CAUTION_AT) + "% \u00b7 worst " + Math.round(peakPct) + "%";
        }
        s.text(lede, band.x, band.y + 20f, -10524813, 1.0f);

        // The fleet bar only makes sense with more than one network. With zero or one, totals are
        // computed but not drawn.
        if (peers.size() > 1) paintFleetBar(s, band, peers, totalUsed, totalCap);

        if (panelLabel != null && !panelLabel.isEmpty()) {
            // The chip is the text width plus 32 px, leaving room for the dot and padding. It ends
            // 8 px left of the right inset.
            float tw = s.textWidth(panelLabel, 0.75f) + 32f;
            Rect chip = new Rect(band.right() - rightInset - tw - 8f, band.y + 3f, tw, 20f);
            s.card(chip, 9f, Tokens.alpha(-278748, 0.08f), Tokens.alpha(-278748, 0.35f));
            // The dot is centred 11 px in, and the label starts at 19 px, just past the dot.
            Shapes.circle(s, chip.x + 11f, chip.centerY(), 3f, -278748);
            s.textV(panelLabel, chip.x + 19f, chip.centerY(), -278748, 0.75f);
        }
    }

    /** One faint proportional strip: each network is a slot sized by its capacity, filled by stress. */
    private static void paintFleetBar(PanelSurface s, Rect band, List<PeerArt> peers, float totalUsed, float totalCap) {
        // The 220 px taken off the width leaves room for the totals label to the right. The strip
        // is never narrower than 60 px.
        Rect strip = new Rect(band.x, band.y + 42f, Math.max(60f, band.w - 220f), 14f);
        s.card(strip, 7f, -15263199, -14407374);
        float x = strip.x + 2f;
        for (PeerArt p : peers) {
            // Slot width is the network's share of total capacity. On a 404 px strip (400 inside),
            // capacities of 256 and 768 get 100 px and 300 px.
            float w = (strip.w - 4f) * (p.data().capacity() / Math.max(1f, totalCap));
            // The fill fraction is capped at 1 and the width at w − 2, so an overloaded network
            // never spills past its own slot. Capacities from readingOf are at least 1.
            float fill = Math.min(w - 2f, w * Math.min(1f, p.data().used() / p.data().capacity()));
            // The slot background is drawn first and the fill on top. Both are 2 px shorter than
            // w, which leaves a gap between neighbouring slots.
            Shapes.roundedRect(s, new Rect(x, strip.y + 2f, Math.max(2f, w - 2f), strip.h - 4f), 3f, -14407374);
            Shapes.roundedRect(s, new Rect(x, strip.y + 2f, Math.max(2f, fill), strip.h - 4f), 3f, statusColor(p.data()));
            // x moves by the full slot width, so the slots together span the whole inner strip.
            x += w;
        }
        // Totals are the raw sums of used and capacity SU, not the worst percentage.
        s.textV(Text.value(totalUsed) + " / " + Text.value(totalCap) + " SU across all networks",
                strip.right() + 10f, strip.centerY(), -10524813, 0.75f);
    }

    // ------------------------------------------------------------------
    // Affordance: the instrument blocks
    // ------------------------------------------------------------------

    /**
     * One network's block. {@code detail} and {@code emphasis} are 0..1 ramps:
     * <ul>
     *   <li>Narrow blocks show only the designation and a compact ring chip.</li>
     *   <li>With {@code emphasis} the label, status word, headroom and RPM appear.</li>
     *   <li>With {@code detail} the dial moves left, gains tick marks, and calculation cards plus
     *       a load chart fill the remaining room.</li>
     * </ul>
     * Layout is computed from the rect and the ramps alone.
     */
    public static void paintPeer(PanelSurface s, PeerArt p, Rect r, float detail, float emphasis,
                                 boolean sole, float announce) {
        // Blocks under 4 px in either direction draw nothing at all, not even the card.
        if (r.w < 4f || r.h < 4f) return;
        Reading d = p.data();
        int sc = statusColor(d);

        // When only one network is shown, its block gets a distinct fill and a border tinted by
        // its status.
        s.card(r, 8f, sole ? -15263199 : -15658216, sole ? Tokens.alpha(sc, 0.55f) : -14407374);
        // A 3 px stripe down the left edge carries the status colour at every size.
        Shapes.roundedRect(s, new Rect(r.x, r.y, 3f, r.h), 1.5f, sc);

        // Designation numeral, underlined in its series color when compared.
        float split = 0.75f + 0.25f * emphasis;
        // The numeral scales from 0.75 to 1.0 as emphasis rises. It takes the series colour only
        // in compare mode.
        s.textV(p.numeral(), r.x + 12f, r.y + 13f, p.compared() ? p.series() : -6774611, split);
        float numW = s.textWidth(p.numeral(), split);
        // The underline is at least 10 px wide, so a one-character numeral still gets a visible
        // mark.
        if (p.compared()) Shapes.rect(s, r.x + 12f, r.y + 21f, Math.max(10f, numW), 2f, p.series());
        if (emphasis > 0.05f) {
            // The label is truncated to the room left after the numeral and about 40 px of
            // margins, with at least 10 px kept.
            s.textV(Text.truncate(s, p.label(),
                            Math.max(10f, r.w - numW - 20f - 20f), 1.0f),
                    r.x + 16f + numW + 6f, r.y + 13f, -1249550, 1.0f);
        }
        if (detail > 0.05f && !p.bearing().isEmpty()) {
            s.textRightV(p.bearing(), r.right() - 12f, r.y + 13f, -10524813, 0.75f);
        }

        // Without live data the block stops after the header row, so no dial, chip or cards are
        // drawn. The text is smaller in narrow blocks.
        if (!d.live()) {
            s.textCenterV("No readings yet", r.centerX(), r.centerY(), -10524813,
                    r.w < 80f ? 0.75f : 1.0f);
            return;
        }

        // Narrow blocks get the compact ring chip.
        if (r.w < 80f) {
            // Blocks under 80 px wide get only the ring chip, whatever the ramps are.
            chip(s, r, p, sc);
            return;
        }

        // Blocks at least 200 px tall get the small trend strip and a larger bottom reserve for
        // emphasis.
        boolean tall = r.h >= 200f;
        // patience tracks how short the block is, through ramp between 150 and 210 px of height.
        // It pulls the dial up and hides the used/capacity line on short blocks.
        float patience = 1f - ramp(r.h, 150f, 210f);
        // flow is the height below the 34 px title row, never less than 20.
        float flow = Math.max(20f, r.h - 34f);
        float calcH = 0f;
        // The chart height grows with detail, up to 170 px or 45% of flow. At 400 px tall, flow is
        // 366 and the cap is 164.7. At detail 0.4 that gives 65.9, which the next line drops.
        if (detail > 0f) calcH = detail * Math.min(170f, flow * 0.45f);
        // A chart under 80 px is dropped entirely rather than drawn cramped. paintHeroExtras then
        // skips it because calcH is 0.
        if (calcH < 80f) calcH = 0f;
        // The bottom reserve blends two layouts. At detail 0 it is 6 + emphasis × 58 (tall) or ×
        // 24 for footer text. At detail 1 it is calcH + 12 for the chart. It is limited to flow −
        // 40 and at least 6. For a tall block at emphasis 1 and detail 0 it is 64.
        float dialRoom = Math.max(6f, Math.min(flow - 40f,
                (6f + emphasis * (tall ? 58f : 24f)) * (1f - detail)
              + (calcH > 0f ? calcH + 12f : 0f) * detail));

        // Short blocks lift the dial top by up to 8 px.
        float dialTop = r.y + 34f - 8f * patience;
        // The dial region is always at least 40 px tall, even if the reserve would leave less.
        float dialBottom = Math.max(dialTop + 40f, r.bottom() - dialRoom);
        // As detail rises, the width share falls from 0.34 to 0.19 so the cards fit to the right.
        // The height share falls from 0.46 to 0.42.
        float wantR = Math.min(r.w * (0.34f - 0.15f * detail),
                (dialBottom - dialTop) * (0.46f - 0.04f * detail));
        // The radius is also capped at 34% of the block height and is never below 6 px.
        float rad = Math.max(6f, Math.min(wantR, r.h * 0.34f));
        // The dial centre slides from mid-width at detail 0 to 24% of the width at detail 1.
        float cx = r.x + r.w * (0.5f - 0.26f * detail);
        // With detail, the dial centres in its reserved region. Otherwise it sits at a fixed 56%
        // of the block height.
        float cy = detail > 0.05f ? dialTop + (dialBottom - dialTop) * 0.5f : r.y + r.h * 0.56f;
        paintDial(s, p, cx, cy, rad, detail, emphasis, patience, sc, announce);

        // The small trend strip gives way once detail reaches 0.6, where the larger calculation
        // chart takes over.
        if (tall && detail < 0.6f) {
            Rect ts = new Rect(r.x + 14f, r.bottom() - 50f, r.w - 28f, 34f);
            paintTrend(s, ts, d, sc, false);
        }
        // The footer text shares the same 0.6 detail cutoff, so footer and cards never show
        // together.
        if (emphasis > 0.3f && detail < 0.6f) {
            s.textV(Text.value(d.headroom()) + " SU spare", r.x + 14f, r.bottom() - 12f, -10524813, 0.75f);
            String rpmStr = Math.round(d.rpm()) + " RPM";
            s.textRightV(rpmStr, r.right() - 14f, r.bottom() - 12f, -10524813, 0.75f);
        }
        // The cards appear only past detail 0.35. The chart inside also needs a non-zero calcH.
        if (detail > 0.35f) paintHeroExtras(s, r, p, sc, dialTop, dialBottom, calcH);
    }

    /** Compact ring with the printed percentage, for narrow blocks. */
    private static void chip(PanelSurface s, Rect r, PeerArt p, int color) {
        // The ring sits 60% of the way down with a radius of 26% of the block height, leaving the
        // top row free for the numeral.
        float cx = r.centerX();
        float cy = r.y + r.h * 0.60f;
        float rad = r.h * 0.26f;
        Shapes.arc(s, cx, cy, rad, 3f, DIAL_START, DIAL_SWEEP, -14407374);
        // The needle percentage is capped at 100, and near-zero fills are skipped so no tiny blob
        // is drawn.
        float fillPct = Math.min(p.needlePct(), 100f);
        if (fillPct > 0.2f) {
            Shapes.arc(s, cx, cy, rad, 3f, DIAL_START, sweepBetween(0f, fillPct), color);
        }
        // The printed value comes from the separate printedPct, so the text can differ from the
        // ring fill.
        s.textCenterV(Math.round(p.printedPct()) + "%", cx, cy + 1f, color, 1.0f);
    }

    /**
     * The dial. Stroke, bands, ticks and readout sizes follow the radius and the ramp values
     * handed in.
     */
    private static void paintDial(PanelSurface s, PeerArt p, float cx, float cy, float rad,
                                  float detail, float emphasis, float patience, int color, float announce) {
        Reading d = p.data();
        // The stroke is 13% of the radius but at least 3 px. A radius of 80 gives 10.4.
        float stroke = Math.max(3f, rad * 0.13f);

        // Caution/critical bands just outside the track, once the block has some emphasis.
        if (emphasis > 0.3f) {
            // The bands sit past the outer edge of the track with a 6 px gap. At radius 80 that is
            // 80 + 5.2 + 6 = 91.2.
            float bandR = rad + stroke * 0.5f + 6f;
            // The caution band covers 70–90% (48 degrees). The critical band that follows covers
            // 90–100% (24 degrees).
            Shapes.arc(s, cx, cy, bandR, 2.5f,
                    angleAt(CAUTION_AT), sweepBetween(CAUTION_AT, CRITICAL_AT),
                    Tokens.alpha(-278748, 0.70f));
            Shapes.arc(s, cx, cy, bandR, 2.5f,
                    angleAt(CRITICAL_AT), sweepBetween(CRITICAL_AT, 100f),
                    -42425);
        }

        // Track.
        Shapes.arc(s, cx, cy, rad, stroke, DIAL_START, DIAL_SWEEP, -14407374);

        // Fill with round caps, skipped for near-zero load.
        float fillPct = Math.min(p.needlePct(), 100f);
        // Both ends of the fill get round caps, at the start angle and at the needle's percentage.
        if (fillPct > 0.2f) {
            Shapes.arc(s, cx, cy, rad, stroke, DIAL_START, sweepBetween(0f, fillPct), color);
            Shapes.arcCap(s, cx, cy, rad, DIAL_START, stroke, color);
            Shapes.arcCap(s, cx, cy, rad, angleAt(fillPct), stroke, color);
        }
        if (d.overstressed()) {
            // breath swings between 0.1 and 1.0, so the overlay alpha pulses between 0.035 and
            // 0.35. One cycle takes 2π/6 ≈ 1.05 units of announce.
            float breath = 0.55f + 0.45f * (float) Math.sin(announce * 6.0);
            Shapes.arc(s, cx, cy, rad, stroke, DIAL_START, DIAL_SWEEP,
                    Tokens.alpha(-42425, 0.35f * breath));
        }

        // Ticks start almost as soon as detail is non-zero. Their alpha follows detail, so they
        // fade in.
        if (detail > 0.02f) paintDecades(s, cx, cy, rad, stroke, detail);

        // Peak marker across the track.
        if (p.peakPct() > 1f) {
            // The peak mark is capped at 100% and crosses the whole stroke, with 2 px of overhang
            // on each side.
            float pa = angleAt(Math.min(p.peakPct(), 100f));
            float gi = rad - stroke * 0.5f - 2f;
            float gm = rad + stroke * 0.5f + 2f;
            Shapes.line(s, cx + cos(pa) * gi, cy + sin(pa) * gi, cx + cos(pa) * gm, cy + sin(pa) * gm,
                    2f, -1249550);
        }

        // Needle: a line from inside the track toward the center.
        float na = angleAt(Math.min(p.needlePct(), 100f));
        // The needle runs from 62% of the radius out to 2 px inside the track, leaving the centre
        // free for the readout.
        float ni = rad - stroke * 0.5f - 2f;
        float nt = rad * 0.62f;
        Shapes.line(s, cx + cos(na) * nt, cy + sin(na) * nt, cx + cos(na) * ni, cy + sin(na) * ni,
                2.2f, -1249550);

        // Center readout: the percentage sized to the dial, then used/capacity and status word.
        float numSize = Math.max(1f, Math.min(2f + 3f * detail, rad / 12f));
        // ROOT locale keeps the digits plain. %.0f rounds, so 89.6 prints as 90.
        String num = String.format(Locale.ROOT, "%.0f", p.printedPct());
        s.textCenterV(num, cx, cy - rad * 0.02f, color, numSize);
        float nw = s.textWidth(num, numSize);
        // The number is centred, so the percent sign is placed half its width right of centre,
        // plus a small gap, and raised slightly.
        s.textV("%", cx + nw * 0.5f + 5f + 2f * detail, cy - rad * 0.02f - Text.lineHeight(numSize) * 0.16f,
                -10524813, 0.75f + 0.25f * detail);
        // The used/capacity line needs both enough height (patience under 0.9) and a radius of at
        // least 45 px to fit inside the dial.
        if (patience < 0.9f && rad >= 45f) {
            s.textCenterV(Text.value(d.used()) + "  /  " + Text.value(d.capacity()), cx, cy + rad * 0.40f,
                    -6774611, 0.75f + 0.25f * detail);
        }
        if (emphasis > 0.3f) {
            s.textCenterV(statusWord(d), cx, cy + rad * 0.75f + 4f * detail, color, 0.75f);
        }
    }

    /** Ticks every 5% inside the track, with labelled majors every 25%; all fade with {@code detail}. */
    private static void paintDecades(PanelSurface s, float cx, float cy, float rad, float stroke, float detail) {
        // Ticks end 4 px inside the inner edge of the track. Majors reach 8 px inward and minors 4
        // px.
        float ri = rad - stroke * 0.5f - 4f;
        int labelColor = Tokens.alpha(-10524813, detail);
        // Steps of 5 give 21 ticks. The majors fall on 0, 25, 50, 75 and 100.
        for (int d = 0; d <= 100; d += 5) {
            boolean major = d % 25 == 0;
            float a = angleAt(d);
            float len = major ? 8f : 4f;
            Shapes.line(s, cx + cos(a) * (ri - len), cy + sin(a) * (ri - len), cx + cos(a) * ri, cy + sin(a) * ri,
                    major ? 1.6f : 1.0f, Tokens.alpha(major ? -6774611 : -13486012, detail));
            if (major) {
                // Labels sit 11 px further in than the inner end of the major tick.
                float rl = ri - len - 11f;
                s.textCenterV(String.valueOf(d), cx + cos(a) * rl, cy + sin(a) * rl, labelColor, 0.75f);
            }
        }
    }

    // ------------------------------------------------------------------
    // Affordance: calculation panels
    // ------------------------------------------------------------------

    private static void paintHeroExtras(PanelSurface s, Rect r, PeerArt p, int color,
                                        float dialTop, float dialBottom, float calcH) {
        Reading d = p.data();
        // The cards fill the area right of 47% of the width, in two columns separated by 12 px.
        float gx = r.x + r.w * 0.47f;
        float gw = (r.right() - gx - 28f) * 0.5f;
        float region = dialBottom - dialTop;
        // Each card is half the region less the gap, kept between 62 and 118 px.
        float cardH = Math.max(62f, Math.min(118f, (region - 12f) * 0.5f));
        // A region of 200 gives cardH 94, and 2 × 94 + 12 = 200 fits exactly. A region of 130
        // gives cardH 62, which needs 136, so it falls through to the single row.
        if (region >= cardH * 2f + 12f) {
            float top = dialTop + Math.max(0f, (region - (cardH * 2f + 12f)) * 0.5f);
            headroomCard(s, new Rect(gx, top, gw, cardH), d, color);
            speedCard(s, new Rect(gx + gw + 12f, top, gw, cardH), d);
            rateCard(s, new Rect(gx, top + cardH + 12f, gw, cardH), d);
            peakCard(s, new Rect(gx + gw + 12f, top + cardH + 12f, gw, cardH), p);
        } else if (region >= 62f) {
            float rowCardH = Math.min(region, 86f);
            float top = dialTop + (region - rowCardH) * 0.5f;
            headroomCard(s, new Rect(gx, top, gw, rowCardH), d, color);
            speedCard(s, new Rect(gx + gw + 12f, top, gw, rowCardH), d);
        }

        // The chart exists only when paintPeer kept calcH at 80 px or more.
        if (calcH <= 0f) return;
        // The chart occupies the bottom calcH of the block, 16 px shorter so it clears the edge,
        // and at least 10 px tall.
        Rect ch = new Rect(r.x + 14f, r.bottom() - calcH + 2f, r.w - 28f, Math.max(10f, calcH - 16f));
        s.card(ch, 8f, -15658216, -14407374);
        s.text(Text.track("Load against capacity"), ch.x + 12f, ch.y + 8f, -10524813, 0.75f);
        // The plot is inset 26 px from the top for the title and 20 px from the bottom for the
        // time labels.
        paintTrend(s, ch.inset(12f, 26f, 12f, 20f), d, color, true);
        // span is the sample count times seconds per sample. For example, 180 samples at 0.5 s is
        // 90 s, which formatAgo prints as "-2m".
        float span = (d.history() == null ? 0 : d.history().length) * d.secondsPerSample();
        s.textV(formatAgo(span), ch.x + 12f, ch.bottom() - 10f, -10524813, 0.75f);
        s.textRightV("now", ch.right() - 12f, ch.bottom() - 10f, -10524813, 0.75f);
    }

    /** Trailing-window load chart scaled against the CAPACITY line. */
    private static void paintTrend(PanelSurface s, Rect r, Reading d, int color, boolean guide) {
        // Nothing is drawn when the rect has no area.
        if (r.isEmpty()) return;
        float[] series = d.history();
        // A line needs two points, and this also keeps the n − 1 divisor below from being zero.
        if (series == null || series.length < 2) {
            s.textCenterV("Collecting samples", r.centerX(), r.centerY(), -10524813, 0.75f);
            return;
        }
        float cap = Math.max(1f, d.capacity());
        // The top of the scale is 6% above capacity, or the highest sample if that is larger. The
        // capacity line is always inside and no sample is clipped. With capacity 1000 and a peak
        // of 1200, capacity sits at 1000/1200 of the height.
        float shown = cap * 1.06f;
        for (float v : series) shown = Math.max(shown, v);
        shown = Math.max(1e-6f, shown);

        if (guide) {
            for (int i = 1; i <= 3; i++) {
                // The guides sit at 25, 50 and 75% of capacity, not of the scale top.
                float gy = r.bottom() - r.h * (cap * i / 4f) / shown;
                s.hairlineH(r.x, gy, r.w, -14407374);
            }
        }

        int n = series.length;
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Samples are spread evenly, with the first at the left edge and the newest at the
            // right.
            pts[i * 2] = r.x + r.w * (i / (float) (n - 1));
            pts[i * 2 + 1] = r.bottom() - (series[i] / shown) * r.h;
        }
        // The area from the trace down to the bottom edge is tinted in the status colour before
        // the line is drawn over it.
        Shapes.areaFill(s, pts, n, r.bottom(), Tokens.alpha(color, 0.14f), Tokens.alpha(color, 0.0f));
        Shapes.polyline(s, pts, n, 2.0f, color);

        // Capacity line — the rated limit, drawn so the load reads against it.
        float capY = r.bottom() - (cap / shown) * r.h;
        // The capacity line is dashed, with a 4 px dash every 7 px. The last dash is cut at the
        // right edge.
        for (float x = r.x; x < r.right(); x += 7f) {
            Shapes.rect(s, x, capY - 0.5f, Math.min(4f, r.right() - x), 1f, Tokens.alpha(-42425, 0.85f));
        }
        if (guide) s.textRightV("CAPACITY " + Text.value(cap), r.right(), capY - 7f, -42425, 0.75f);
    }

    /**
     * The value text is vertically centred a little above the card's middle, with a thin load bar
     * along the bottom.
     */
    private static void headroomCard(PanelSurface s, Rect r, Reading d, int color) {
        s.card(r, 8f, -15658216, -14407374);
        Rect in = r.inset(12f, 8f, 12f, 8f);
        s.text(Text.track("Headroom"), in.x, in.y, -10524813, 0.75f);
        boolean over = d.overstressed();
        // When overstressed, "NONE" is shown in place of a number, and the unit suffix is skipped.
        String seg = over ? "NONE" : Text.value(d.headroom());
        float ty = in.centerY() - 4f;
        s.textV(seg, in.x, ty, over ? -42425 : -1249550, 2.0f);
        if (!over) {
            float sw = s.textWidth(seg, 2.0f);
            s.textV("SU spare", in.x + sw + 5f, ty + 5f, -10524813, 0.75f);
        }
        Rect bar = new Rect(in.x, in.bottom() - 5f, in.w, 5f);
        Shapes.roundedRect(s, bar, 2.5f, -14407374);
        // The bar shows load as a share of capacity, capped at full. A positive load draws at
        // least 3 px so it stays visible. A zero or negative percentage draws no fill.
        float full = Math.min(1f, d.pct() / 100f);
        if (full > 0f) Shapes.roundedRect(s, bar.withWidth(Math.max(3f, bar.w * full)), 2.5f, color);
        // A countdown appears only when timeToOverstress finds a climb that would fill the network
        // within ten minutes.
        String ttd = timeToOverstress(d);
        if (ttd != null) s.textRightV(ttd, in.right(), ty + 4f, -278748, 0.75f);
    }

    /** Spare speed: how fast this setup can turn before it overstresses. */
    private static void speedCard(PanelSurface s, Rect r, Reading d) {
        s.card(r, 8f, -15658216, -14407374);
        Rect in = r.inset(12f, 8f, 12f, 8f);
        s.text(Text.track("Speed"), in.x, in.y, -10524813, 0.75f);
        String now = Text.value(d.rpm());
        float ty = in.centerY() - 4f;
        s.textV(now, in.x, ty, -1249550, 2.0f);
        float nw = s.textWidth(now, 2.0f);
        s.textV("RPM", in.x + nw + 5f, ty + 5f, -10524813, 0.75f);
        float ceiling = d.speedCeiling();
        Rect bar = new Rect(in.x, in.bottom() - 5f, in.w, 5f);
        Shapes.roundedRect(s, bar, 2.5f, -14407374);
        // A zero ceiling means nothing is loaded or the network is not turning, so the bar stays
        // empty.
        if (ceiling <= 0f) {
            s.textRightV("no load", in.right(), ty + 4f, -10524813, 0.75f);
            return;
        }
        // The scale is the lesser of the ceiling and 256. At 128 RPM with a ceiling of 200, full
        // is 0.64 and the hint reads "safe to ~200". With a ceiling of 400, the scale is 256 and
        // the hint reads "safe to 256+".
        float vis = Math.min(ceiling, MAX_RPM);
        float full = Math.min(1f, d.rpm() / Math.max(1f, vis));
        // The bar colour steps up at 75% and 90% of the visible ceiling.
        int c = full >= 0.9f ? -42425 : full >= 0.75f ? -278748 : -13315175;
        Shapes.roundedRect(s, bar.withWidth(Math.max(3f, bar.w * full)), 2.5f, c);
        // RPM can only exceed the ceiling when load exceeds capacity. The 0.5 margin stops
        // rounding noise from flipping the hint to "slow to".
        boolean over = d.rpm() > vis + 0.5f;
        String hint = ceiling >= MAX_RPM ? "safe to 256+" : (over ? "slow to ~" : "safe to ~") + Text.value(vis);
        s.textRightV(hint, in.right(), ty + 4f, c, 0.75f);
    }

    /** Load rate: the slope of recent load, in SU per minute. */
    private static void rateCard(PanelSurface s, Rect r, Reading d) {
        s.card(r, 8f, -15658216, -14407374);
        Rect in = r.inset(12f, 8f, 12f, 8f);
        s.text(Text.track("Load rate"), in.x, in.y, -10524813, 0.75f);
        Float slope = d.slopePerSecond();
        float ty = in.centerY() - 4f;
        Rect bar = new Rect(in.x, in.bottom() - 5f, in.w, 5f);
        // Without a usable slope (too few samples or a degenerate fit), the card shows "--" and an
        // empty bar.
        if (slope == null) {
            s.textV("--", in.x, ty, -10524813, 2.0f);
            Shapes.roundedRect(s, bar, 2.5f, -14407374);
            return;
        }
        float perMin = slope * 60f;
        // A slope below 0.2% of capacity per minute, or below 1 SU/min, counts as steady. With
        // capacity 2048 the threshold is about 4.1 SU/min.
        boolean idle = Math.abs(perMin) < Math.max(1f, d.capacity() * 0.002f);
        // Rising load and falling load use different colours. Steady load takes a neutral colour.
        int c = idle ? -6774611 : (perMin > 0f ? -278748 : -13315175);
        String val = idle ? "steady" : Text.delta(perMin, 0);
        s.textV(val, in.x, ty, c, 2.0f);
        if (!idle) {
            float vw = s.textWidth(val, 2.0f);
            s.textV("SU / min", in.x + vw + 5f, ty + 5f, -10524813, 0.75f);
        }
        Shapes.roundedRect(s, bar, 2.5f, -14407374);
        // Center-zero bar, reaching full scale at 10% of capacity per minute.
        float ref = Math.max(1f, d.capacity() * 0.10f);
        // With capacity 1000, ref is 100 SU/min, so +50 SU/min gives f = 0.5 and fills half of the
        // right half.
        float f = Math.max(-1f, Math.min(1f, perMin / ref));
        // A fixed tick marks zero at the bar's centre.
        Shapes.rect(s, bar.centerX() - 0.5f, bar.y - 2f, 1f, bar.h + 4f, -13486012);
        if (Math.abs(f) > 0.01f) {
            float half = Math.abs(f) * (bar.w * 0.5f);
            // Positive rates grow rightward from the centre and negative rates grow leftward.
            Rect grown = f > 0f
                    ? new Rect(bar.centerX(), bar.y, half, bar.h)
                    : new Rect(bar.centerX() - half, bar.y, half, bar.h);
            Shapes.roundedRect(s, grown, 2.5f, c);
        }
    }

    /** Peak load as a percentage, with the SU it reached. */
    private static void peakCard(PanelSurface s, Rect r, PeerArt p) {
        s.card(r, 8f, -15658216, -14407374);
        Rect in = r.inset(12f, 8f, 12f, 8f);
        s.text(Text.track("Peak load"), in.x, in.y, -10524813, 0.75f);
        // The peak colour uses the same 70 and 90 cutoffs as statusColor.
        int c = p.peakPct() >= 90f ? -42425 : p.peakPct() >= 70f ? -278748 : -1249550;
        String seg = String.format(Locale.ROOT, "%.0f", p.peakPct());
        float ty = in.centerY() - 4f;
        s.textV(seg + "%", in.x, ty, c, 2.0f);
        String used = Text.value(p.peakUsed()) + " SU";
        s.textRightV(used, in.right(), ty + 4f, -6774611, 0.75f);
        Rect bar = new Rect(in.x, in.bottom() - 5f, in.w, 5f);
        Shapes.roundedRect(s, bar, 2.5f, -14407374);
        // The bar is capped at 100% and drawn at 55% alpha of the value colour.
        float f = Math.min(1f, p.peakPct() / 100f);
        if (f > 0f) Shapes.roundedRect(s, bar.withWidth(Math.max(3f, bar.w * f)), 2.5f, Tokens.alpha(c, 0.55f));
    }

    // ------------------------------------------------------------------
    // Affordance: compare overlay chart
    // ------------------------------------------------------------------

    /**
     * Compare mode's overlay chart. Networks are compared by UTILIZATION — a 256 SU core reading
     * {@code 128} is exactly as stressed as a 1024 SU core reading {@code 512}. Each series ends
     * in its own numeral.
     */
    public static void compareChart(PanelSurface s, Rect r, List<PeerArt> peers) {
        if (r.isEmpty()) return;
        s.card(r, 8f, -15658216, -14407374);
        s.text(Text.track("Load as a share of each network's own capacity"), r.x + 12f, r.y + 8f, -10524813, 0.75f);
        // The insets leave room for the percent labels on the left and the numerals past the end
        // dots on the right.
        Rect plot = r.inset(38f, 28f, 34f, 22f);
        // An empty peer list still draws the card and its title, but no plot.
        if (plot.isEmpty() || peers.isEmpty()) return;

        // Shared Y range with padding; the 100% line is always in view.
        float lo = Float.MAX_VALUE;
        float hi = 0f;
        List<float[]> series = new ArrayList<>();
        for (PeerArt p : peers) {
            float[] ps = percentSeries(p.data());
            series.add(ps);
            for (float v : ps) {
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        // When no network has any samples, lo stays at MAX_VALUE, and the range falls back to
        // 0–100.
        if (lo > hi) { lo = 0f; hi = 100f; }
        // The floor is 8 below the lowest sample, never negative and never above 92. With lo = 60
        // the floor is 52. With lo = 99 it is 92.
        float floor = Math.max(0f, Math.min(lo - 8f, 92f));
        // The top is at least 105, or 5 above the highest sample.
        float ceil = Math.max(100f + 5f, hi + 5f);

        // Gridlines at fixed thresholds; a narrow span also gets 5% steps away from them.
        float[] wanted = {0f, 25f, 50f, 70f, 90f, 100f};
        List<Float> steps = new ArrayList<>();
        // The fixed lines are kept only if they fall within range, allowing half a point below the
        // floor.
        for (float v : wanted) if (v >= floor - 0.5f && v <= ceil) steps.add(v);
        // With floor 72 and top 105 the span is 33, so 5% steps up to 100 are added. 90 and 100
        // are already lines, and 75, 80, 85 and 95 are added because none is within 4 of them.
        if (ceil - floor < 45f) {
            List<Float> extra = new ArrayList<>();
            for (float v = (float) Math.ceil(floor / 5f) * 5f; v <= Math.min(ceil, 100f); v += 5f) {
                boolean far = true;
                for (float w : steps) if (Math.abs(w - v) <= 4f) far = false;
                if (far) extra.add(v);
            }
            steps.addAll(extra);
        }
        for (float v : steps) {
            // The 100% line gets the strong colour. The 90% line gets a lighter tint, and the rest
            // are plain.
            boolean crit = Math.abs(v - 100f) < 0.01f;
            // A value maps linearly between floor at the plot bottom and top at the plot top.
            float ly = plot.bottom() - (v - floor) / (ceil - floor) * plot.h;
            s.hairlineH(plot.x, ly, plot.w, crit ? Tokens.alpha(-42425, 0.70f)
                    : v == CRITICAL_AT ? Tokens.alpha(-278748, 0.30f) : -14407374);
            s.textRightV(Math.round(v) + "%", plot.x - 6f, ly, crit ? -42425 : -10524813, 0.75f);
        }

        // Traces with an end dot and a numeral label; labels are nudged apart, dots stay exact.
        List<float[]> ends = new ArrayList<>(); // {y, index}
        for (int i = 0; i < peers.size(); i++) {
            float[] ps = series.get(i);
            // A series with fewer than two samples gets no trace, dot or label.
            if (ps.length < 2) continue;
            float[] pts = new float[ps.length * 2];
            for (int k = 0; k < ps.length; k++) {
                // Each series is stretched across the full width whatever its length, so all
                // series line up at both ends.
                pts[k * 2] = plot.x + plot.w * (k / (float) (ps.length - 1));
                // Samples are clamped into the shared range, so no trace leaves the plot.
                pts[k * 2 + 1] = plot.bottom() - (clamp(ps[k], floor, ceil) - floor) / (ceil - floor) * plot.h;
            }
            Shapes.polyline(s, pts, ps.length, 2.0f, peers.get(i).series());
            // The end dot uses the exact y of the newest sample, at the plot's right edge.
            float ty = pts[pts.length - 1];
            Shapes.circle(s, plot.right(), ty, 3f, peers.get(i).series());
            ends.add(new float[] {ty, i});
        }
        // The ends are sorted from top to bottom by y before the labels are spread.
        ends.sort((a, b) -> Float.compare(a[0], b[0]));
        for (int k = 1; k < ends.size(); k++) {
            // Labels closer than 11 px are pushed down only, one after another, so a crowded group
            // stacks below its first member.
            if (ends.get(k)[0] - ends.get(k - 1)[0] < 11f) ends.get(k)[0] = ends.get(k - 1)[0] + 11f;
        }
        for (float[] e : ends) {
            // The peer index was stored as a float alongside y and is cast back here.
            PeerArt p = peers.get((int) e[1]);
            s.textV(p.numeral(), plot.right() + 8f, e[0], p.series(), 0.75f);
        }
    }

    /** A reading expressed as a percentage of its OWN capacity, per retained sample. */
    public static float[] percentSeries(Reading d) {
        // Each sample is divided by capacity (at least 1), so 512 SU of 1024 becomes 50.
        if (d.history() == null) return new float[0];
        float[] out = new float[d.history().length];
        for (int i = 0; i < out.length; i++) {
            out[i] = d.history()[i] / Math.max(1f, d.capacity()) * 100f;
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Affordance: in-world identification
    // ------------------------------------------------------------------

    /**
     * Floating tag over (or under) a block saying its network is highlighted in the world and
     * where. Fades with {@code fade}; skipped for blocks narrower than 90px.
     */
    public static void identify(PanelSurface s, Rect in, Rect block, PeerArt p, float fade) {
        // The tag is skipped when nearly faded out, when the block is empty, or when it is
        // narrower than 90 px.
        if (fade < 0.02f || block.isEmpty() || block.w < 90f) return;
        String tag = "Highlighted in world \u00b7 " + (p.bearing().isEmpty() ? "here" : p.bearing());
        float tw = s.textWidth(tag, 0.75f) + 28f;
        // The pill goes above the block only if it would clear the header. Otherwise it goes 6 px
        // below.
        boolean above = block.y - 28f >= in.y + HEADER_H;
        // The pill is centred on the block but clamped to the container. If it is wider than the
        // container, the left edge wins.
        Rect pill = new Rect(Math.max(in.x, Math.min(in.right() - tw, block.centerX() - tw * 0.5f)),
                above ? block.y - 28f : block.bottom() + 6f, tw, 22f);
        // Every colour is scaled by fade, so the whole tag fades as one.
        s.card(pill, 4f, Tokens.alpha(-14802389, fade), Tokens.alpha(-13486012, fade));
        Shapes.circle(s, pill.x + 12f, pill.centerY(), 3.5f, Tokens.alpha(p.series(), fade));
        s.textV(tag, pill.x + 21f, pill.centerY(), Tokens.alpha(-1249550, fade), 0.75f);
    }

    // ------------------------------------------------------------------
    // Affordance: empty states
    // ------------------------------------------------------------------

    public static void empty(PanelSurface s, Rect in) {
        // The message card is placed below the header band.
        Rect card = in.inset(0f, HEADER_H, 0f, 0f).top(104f);
        s.card(card, 8f, -15658216, -14407374);
        s.textCenterV("No stressometer linked", card.centerX(), card.centerY() - 10f, -6774611, 1.0f);
        s.textCenterV("Point a Create Display Link from a Stressometer at this panel",
                card.centerX(), card.centerY() + 10f, -10524813, 1.0f);
    }

    // ------------------------------------------------------------------
    // Math helpers
    // ------------------------------------------------------------------

    /** Estimated time to overstress at the current climb rate, or {@code null} if not climbing. */
    public static String timeToOverstress(Reading d) {
        // An overstressed network has nothing left to fill, so no estimate is given.
        if (d.overstressed()) return null;
        Float slope = d.slopePerSecond();
        // Only a climbing load produces an estimate.
        if (slope == null || slope <= 0f) return null;
        // seconds = headroom / slope. For example, 300 SU at 2.5 SU/s gives 120, which prints as
        // "full in 2m".
        float hr = d.headroom() / Math.max(1e-6f, slope);
        // Zero headroom or estimates over ten minutes are suppressed.
        if (hr <= 0f || hr > 600f) return null;
        return hr < 60f ? "full in " + Math.round(hr) + "s" : "full in " + Math.round(hr / 60f) + "m";
    }

    private static String formatAgo(float secondsBack) {
        // Spans under 90 s print in seconds, for example "-45s". Longer spans print in rounded
        // minutes, so 150 s becomes "-3m".
        if (secondsBack < 90f) return "-" + Math.round(secondsBack) + "s";
        return "-" + Math.round(secondsBack / 60f) + "m";
    }

    public static int statusColor(Reading d) {
        // The overstressed flag wins, even if the reported percentage is below the thresholds.
        if (d.overstressed()) return -42425;
        return d.pct() >= CRITICAL_AT ? -42425
                : d.pct() >= CAUTION_AT ? -278748 : -13315175;
    }

    /**
     * The words use the same buckets as statusColor. For example, 75% gives "TIGHT".
     */
    public static String statusWord(Reading d) {
        if (d.overstressed()) return "OVER";
        return d.pct() >= CRITICAL_AT ? "CRITICAL"
                : d.pct() >= CAUTION_AT ? "TIGHT" : "NOMINAL";
    }

    /** Progressive-disclosure ramp from {@code lo} to {@code hi}. */
    static float ramp(float value, float lo, float hi) {
        // This delegates to PeerRoster.ramp, so this class and the roster share one curve.
        return PeerRoster.ramp(value, lo, hi);
    }

    private static float clamp(float value, float lo, float hi) {
        // Values below lo return lo. Everything else is capped at hi.
        return value < lo ? lo : Math.min(value, hi);
    }

    /** Angle for a percentage on the dial (percent is clamped to [0, 100]). */
    static float angleAt(float pct) {
        // For example, 75% gives 150 + 240 × 0.75 = 330 degrees.
        return DIAL_START + DIAL_SWEEP * (Math.min(Math.max(pct, 0f), 100f) / 100f);
    }

    private static float sweepBetween(float fromPct, float toPct) {
        // Because angleAt clamps, sweeps never run past the ends of the dial. sweepBetween(70, 90)
        // is 48 degrees.
        return angleAt(toPct) - angleAt(fromPct);
    }

    /**
     * Float wrappers keep the dial geometry free of double casts.
     */
    private static float cos(float a) { return (float) Math.cos(a); }
    private static float sin(float a) { return (float) Math.sin(a); }
}
