/*
 * Lays out the telegraph, voyage, scope, map and lift faces inside whatever rect they are given,
 * picking a layout from the rect's width, height and aspect. Small blocks get a compact text read;
 * larger ones hand sub-rects to AeroBridge, AeroBridgeFace and AeroTabs drawing calls. Every size
 * test and offset here is in pixels. Text sizing and alert colours come from AeroFacePainter's
 * helpers, and each face reads only the frame's readout and snapshot, with no shared state.
 */
package com.alsator.statsmk3.paint;

import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialFrame;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AirframeReadout;
import com.alsator.aerial.FlightCharts;
import com.alsator.aerial.HelmWords;
import com.alsator.statsmk3.page.AeroBridge;
import com.alsator.statsmk3.page.AeroInstruments;
import com.alsator.statsmk3.page.AeroSkin;
import com.alsator.statsmk3.page.AeroTabs;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Faces that shape themselves to the block: telegraph, voyage, scope, map and
 * lift, each showing more as the block grows.
 */
@OnlyIn(Dist.CLIENT)
final class AeroJobFaces {

    private AeroJobFaces() {
    }

    // =====================================================================
    //  TELEGRAPH — the ship's one sentence, sized to the block it is in.
    // =====================================================================

    /** The helm order as a dial and words, sized to the block. */
    static void telegraph(PanelSurface out, Rect rect, AerialFrame frame, AeroSkin skin) {
        AerialSnapshot.Helm helm = frame.readout().snapshot.helm();
        // An unknown helm shows only the placeholder text, fitted to the block and capped at scale
        // 1.5.
        if (!helm.known()) {
            out.textCenterV("NO TELEGRAPH", rect.centerX(), rect.centerY(),
                    skin.ink3(), AeroFacePainter.fit(out, "NO TELEGRAPH", rect.w, rect.h, 1.5f));
            return;
        }
        HelmWords.order(helm.order());
        // Too small for the dial: the Bridge's compact telegraph.
        if (rect.w < 70f || rect.h < 44f) {
            AeroBridge.telegraph(out, rect, frame, skin, false);
            return;
        }
        // Wide blocks, at least 1.7 times as wide as tall, give the dial min(48% of width, twice
        // the height) and set the words to its right after a 10 px gap.
        if (rect.w >= rect.h * 1.7f) {
            // Wide: the dial card, flanked by the words.
            float dialW = Math.min(rect.w * 0.48f, rect.h * 2f);
            AeroBridgeFace.dialCard(out, new Rect(rect.x, rect.y, dialW, rect.h), frame, skin);
            orderWords(out, new Rect(rect.x + dialW + 10, rect.y, rect.w - dialW - 10, rect.h),
                    helm, skin, false);
            return;
        }
        // Stacked layout. Blocks under 110 tall get a 20 px word strip; taller ones get 26% of the
        // height, clamped to 34–52. For 120×160: wordsH = 41.6, dialSide = 55 + 34 = 89, minSide =
        // min(114.4, 89) = 89, and the pair is centred with a 12.7 px top margin.
        float wordsH = rect.h >= 110 ? Math.min(52f, Math.max(34f, rect.h * 0.26f)) : 20f;
        float dialSide = (rect.w - 10f) * 0.5f + 34f;
        float minSide = Math.min(rect.h - wordsH - 4f, dialSide);
        float top = rect.y + Math.max(0f, (rect.h - minSide - 4f - wordsH) * 0.5f);
        AeroBridgeFace.dialCard(out, new Rect(rect.x, top, rect.w, minSide), frame, skin);
        orderWords(out, new Rect(rect.x, top + minSide + 4f, rect.w, wordsH), helm, skin, true);
    }

    /** The order in large words plus the engine and full-ahead lines in {@code rect}. */
    static void orderWords(PanelSurface out, Rect rect, AerialSnapshot.Helm helm,
                           AeroSkin skin, boolean centered) {
        String words = HelmWords.order(helm.order());
        // The two small lines get 12 px each only when the strip is at least 30 tall; otherwise
        // only the order words are drawn.
        float sub = rect.h >= 30 ? 12f : 0f;
        float main = AeroFacePainter.fit(out, words, rect.w,
                Math.max(9f, (rect.h - sub * 2f) * 0.9f), 3f);
        // Centred mode pins the order words to the top; left-aligned mode centres the words plus
        // both sub-lines vertically.
        float mainTop = centered ? rect.y : rect.centerY() - (Text.lineHeight(main) + sub * 2f) * 0.5f;
        if (centered) out.textCenter(words, rect.centerX(), mainTop, skin.ink(), main);
        else out.text(words, rect.x, mainTop, skin.ink(), main);
        if (sub <= 0f) return;
        // "ENGINES BRAKING" replaces the percentage only when braking with an order of essentially
        // zero. Otherwise the magnitude is a percent: engine −0.5 gives "ENGINES 50% ASTERN".
        String engineWords = helm.braking() && Math.abs(helm.order()) < 1e-6
                ? "ENGINES BRAKING"
                : "ENGINES " + Math.round(Math.abs(helm.engine()) * 100)
                + "%" + (helm.engine() < -0.001 ? " ASTERN" : "");
        String ahead = Double.isFinite(helm.fullAhead())
                ? String.format(Locale.ROOT, "FULL AHEAD %.1f b/s", helm.fullAhead()) : "";
        float line = mainTop + Text.lineHeight(main) + 3f;
        for (String text : new String[]{engineWords, ahead}) {
            // A line is skipped if it is empty, would overrun the bottom by more than 1 px, or is
            // wider than the rect; skipped lines do not advance the baseline.
            if (text.isEmpty() || line + 9f > rect.bottom() + 1f
                    || out.textWidth(text, 1f) > rect.w) continue;
            // The ink is chosen by reference identity with engineWords, which holds because the
            // array contains that same string object.
            if (centered) out.textCenter(text, rect.centerX(), line,
                    text == engineWords ? skin.engine() : skin.ink3(), 1f);
            else out.text(text, rect.x, line, text == engineWords ? skin.engine() : skin.ink3(), 1f);
            line += 12f;
        }
    }

    // =====================================================================
    //  VOYAGE — bigger means the chart, then the chart and the ledger.
    // =====================================================================

    static void voyage(PanelSurface out, Rect rect, AerialFrame frame, AeroSkin skin) {
        AerialSnapshot.Voyage voyage = frame.snapshot().voyage();
        // Compact read for blocks under 150×110: a status head, the flight duration, the distance,
        // and the trace if room remains.
        if (rect.w < 150f || rect.h < 110f) {
            String head = voyage.aloft() ? "ALOFT" : voyage.last() != null
                    ? "LAST FLIGHT" : "NO FLIGHT YET";
            out.text(Text.truncate(out, head, rect.w, 1f), rect.x, rect.y, skin.title(), 1f);
            double seconds = voyage.aloft() ? voyage.seconds()
                    : voyage.last() != null ? voyage.last().seconds() : Double.NaN;
            // Returning on a non-finite time also covers having no last flight, so the
            // voyage.last() call below only runs when that flight exists.
            if (!Double.isFinite(seconds)) return;
            String duration = AerialAlerts.duration(seconds);
            float big = AeroFacePainter.fit(out, duration, rect.w, rect.h * 0.5f, 4f);
            out.text(duration, rect.x, rect.y + 13f, skin.ink(), big);
            String distance = AeroBridgeFace.AeroBridgeWords.distance(
                    voyage.aloft() ? voyage.distance() : voyage.last().distance());
            if (rect.y + 16f + Text.lineHeight(big) + 9f <= rect.bottom()) {
                out.text(Text.truncate(out, distance, rect.w, 1f), rect.x,
                        rect.y + 16f + Text.lineHeight(big), skin.ink2(), 1f);
            }
            float gutter = Math.max(out.textWidth(duration, big), out.textWidth(distance, 1f)) + 12f;
            float[] trace = voyage.trace();
            // The trace goes in whatever width is left right of the longer of duration and
            // distance plus 12 px, and only if that leaves at least 90 px and the trace has two or
            // more points.
            if (rect.w - gutter >= 90f && trace.length >= 2) {
                double[] range = AeroInstruments.range(trace, 0.1);
                AeroInstruments.spark(out, new Rect(rect.x + gutter, rect.y + 3f,
                                rect.w - gutter, rect.h - 6f), trace, skin.held(),
                        range[0], range[1], Double.NaN, true);
            }
            return;
        }
        // The top line, then the chart, with the event list beside it when wide.
        AeroBridgeFace.topLine(out, rect.top(12f), frame, skin);
        Rect body = new Rect(rect.x, rect.y + 17f, rect.w, rect.h - 17f);
        // The event list takes min(220, 38%) of the body on the right; a 500-wide body gives a 190
        // list, with an 8 px gap, so the chart gets 302.
        if (body.w >= 380f && body.h >= 130f) {
            float list = Math.min(220f, body.w * 0.38f);
            AeroBridge.voyageChart(out, new Rect(body.x, body.y, body.w - list - 8f, body.h), frame, skin);
            AeroBridge.eventList(out, new Rect(body.right() - list, body.y, list, body.h), frame, skin);
        } else AeroBridge.voyageChart(out, body, frame, skin);
    }

    // =====================================================================
    //  SCOPE — the little radar, big; the ledger beside it on a wide strip.
    // =====================================================================

    static void scope(PanelSurface out, Rect rect, AerialFrame frame, AeroSkin skin) {
        AirframeReadout readout = frame.readout();
        if (rect.w < 110f || rect.h < 90f) {
            // One pass finds the count, the closest contact and whether any contact is in
            // conflict.
            int contacts = readout.traffic.size();
            AirframeReadout.TrafficState nearest = null;
            boolean conflicted = false;
            for (AirframeReadout.TrafficState state : readout.traffic) {
                if (nearest == null || state.distance() < nearest.distance()) nearest = state;
                conflicted |= state.conflict();
            }
            String number = Integer.toString(contacts);
            float big = AeroFacePainter.fit(out, number, rect.w * 0.5f, rect.h * 0.6f, 4f);
            // The count turns to the caution constant if any contact conflicts, not only the
            // nearest.
            out.text(number, rect.x, rect.y, conflicted ? -278748 : skin.ink(), big);
            String word = contacts == 1 ? "SHIP NEAR" : "SHIPS NEAR";
            float wordX = rect.x + out.textWidth(number, big) + 6f;
            if (wordX + out.textWidth(word, 1f) <= rect.right()) {
                out.text(word, wordX, rect.y + 2f, skin.ink3(), 1f);
            }
            // The nearest-distance line needs a contact and 13 px of room below the number; it
            // takes the traffic ink only when that nearest contact is itself in conflict.
            if (nearest != null && rect.y + Text.lineHeight(big) + 13f <= rect.bottom()) {
                out.text(Text.truncate(out, "nearest "
                                + Text.group(Math.round(nearest.distance())) + " b", rect.w, 1f),
                        rect.x, rect.y + Text.lineHeight(big) + 3f,
                        nearest.conflict() ? AeroTabs.trafficInk(nearest) : skin.ink2(), 1f);
            }
            return;
        }
        // Blocks at least 240 wide and 1.45 times as wide as tall get a square scope as tall as
        // the block and the list in the remainder.
        if (rect.w >= rect.h * 1.45f && rect.w >= 240f) {
            float side = rect.h;
            AeroTabs.scope(out, new Rect(rect.x, rect.y, side, rect.h), readout, skin);
            AeroTabs.list(out, new Rect(rect.x + side + 8f, rect.y, rect.w - side - 8f, rect.h),
                    readout, skin);
        } else AeroTabs.scope(out, rect, readout, skin);
    }

    // =====================================================================
    //  MAP — terrain bigger, then terrain with the bearing strips and target.
    // =====================================================================

    static void map(PanelSurface out, Rect rect, AerialFrame frame, AeroSkin skin) {
        AirframeReadout readout = frame.readout();
        // Wide layout: square terrain at the left. To its right, the ground-ahead strip sits above
        // the target box, which is min(70, 40%) tall with a 6 px gap.
        if (rect.w >= rect.h * 1.45f && rect.w >= 260f && rect.h >= 120f) {
            float side = rect.h;
            AeroTabs.terrainMap(out, new Rect(rect.x, rect.y, side, rect.h), readout, skin);
            Rect beside = new Rect(rect.x + side + 8f, rect.y, rect.w - side - 8f, rect.h);
            float targetH = Math.min(70f, beside.h * 0.4f);
            AeroTabs.groundAhead(out, new Rect(beside.x, beside.y, beside.w,
                    beside.h - targetH - 6f), readout, skin);
            AeroTabs.target(out, new Rect(beside.x, beside.bottom() - targetH, beside.w, targetH),
                    readout, skin);
            return;
        }
        // A 13 px caption strip is reserved under the map only when the block is at least 110 in
        // both directions.
        float captionH = rect.h >= 110f && rect.w >= 110f ? 13f : 0f;
        AeroTabs.terrainMap(out, new Rect(rect.x, rect.y, rect.w, rect.h - captionH), readout, skin);
        if (captionH > 0f) {
            // An unknown helm is treated as Guard.NONE for the caption wording.
            AerialSnapshot.Guard guard = readout.snapshot.helm().known()
                    ? readout.snapshot.helm().guard() : AerialSnapshot.Guard.NONE;
            String caption = AeroTabs.first(out, rect.w,
                    AeroTabs.words(readout, guard), AeroTabs.wordsShort(readout, guard));
            if (!caption.isEmpty()) out.text(caption, rect.x, rect.bottom() - 10f, skin.ink2(), 1f);
        }
    }

    // =====================================================================
    //  LIFT — the diagram, the room gauge, the ledger; big means the page.
    // =====================================================================

    static void lift(PanelSurface out, Rect rect, AerialFrame frame, AeroSkin skin) {
        AirframeReadout readout = frame.readout();
        // Large layout: the ceiling chart on the left and a right column min(40%, 220) wide
        // stacking the room read (50 tall), the lift gauge at +56 (42 tall) and, with at least 58
        // px left, the held-up-by box capped at 62.
        if (rect.w >= 300f && rect.h >= 190f) {
            float right = Math.min(rect.w * 0.40f, 220f);
            AeroTabs.ceilingChart(out, new Rect(rect.x, rect.y, rect.w - right - 8f, rect.h), readout, skin);
            Rect margin = new Rect(rect.right() - right, rect.y, right, rect.h);
            AeroTabs.room(out, new Rect(margin.x, margin.y, margin.w, 50f), readout, skin);
            AeroBridge.liftGauge(out, new Rect(margin.x, margin.y + 56f, margin.w, 42f), readout, skin);
            if (margin.h - 104f >= 58f) {
                AeroTabs.heldUpBy(out, new Rect(margin.x, margin.y + 104f, margin.w,
                        Math.min(62f, margin.h - 104f)), readout, skin);
            }
            return;
        }
        // A smaller block: the room read, then the diagram or the gauge.
        AerialSnapshot.Helm helm = readout.snapshot.helm();
        // Spare is NaN when the helm is unknown, and that shows as "--" in ink3.
        double spare = helm.known() ? FlightCharts.spareAt(readout.altitude,
                helm.balloonCeiling(), readout.lapse, FlightCharts.mustHold(readout)) : Double.NaN;
        out.text(Text.truncate(out, rect.w >= 130f ? "ROOM AT THIS HEIGHT" : "ROOM", rect.w, 1f),
                rect.x, rect.y, skin.title(), 1f);
        // The sign is always explicit, and the magnitude is rounded before grouping: −1234.6 gives
        // "-" followed by the grouped 1235.
        String number = !Double.isFinite(spare) ? "--"
                : spare >= 0 ? "+" + Text.group(Math.round(spare))
                : "-" + Text.group(Math.round(-spare));
        float big = AeroFacePainter.fit(out, number, rect.w * 0.78f, rect.h * 0.42f, 4f);
        int color = !Double.isFinite(spare) ? skin.ink3()
                : spare >= 0 ? -13315175 : -42425;
        out.text(number, rect.x, rect.y + 13f, color, big);
        float unitX = rect.x + out.textWidth(number, big) + 5f;
        if (unitX + out.textWidth("kpg", 1f) <= rect.right()) {
            out.text("kpg", unitX, rect.y + 13f + Text.lineHeight(big) - 10f, skin.ink3(), 1f);
        }
        float gauge = rect.y + 13f + Text.lineHeight(big) + 4f;
        String reason = helm.known() && Double.isFinite(helm.ceiling())
                ? "CEILING " + Math.round(helm.ceiling()) + ": "
                + HelmWords.ceilingReason(helm).toUpperCase(Locale.ROOT) : "";
        if (!reason.isEmpty() && gauge + 9f <= rect.bottom()) {
            // If the full reason is too wide, the bare ceiling figure is tried instead. The
            // baseline advances 13 px even if neither form is drawn.
            String line = out.textWidth(reason, 1f) <= rect.w ? reason
                    : "CEILING " + Math.round(helm.ceiling());
            if (out.textWidth(line, 1f) <= rect.w) out.text(line, rect.x, gauge, skin.limit(), 1f);
            gauge += 13f;
        }
        // The chart needs 110 px below the text and a width of 140; otherwise the gauge is pinned
        // to the bottom if 42 px remain, and otherwise nothing more is drawn.
        if (rect.bottom() - gauge >= 110f && rect.w >= 140f) {
            AeroTabs.ceilingChart(out, new Rect(rect.x, gauge, rect.w, rect.bottom() - gauge),
                    readout, skin);
        } else if (rect.bottom() - gauge >= 42f) {
            AeroBridge.liftGauge(out, new Rect(rect.x, rect.bottom() - 42f, rect.w, 42f),
                    readout, skin);
        }
    }
}
