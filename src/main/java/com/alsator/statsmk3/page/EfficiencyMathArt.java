/*
 * Paints a two-column worksheet that shows how one graded efficiency sample was computed, using
 * the values already stored on the trace and score rather than recomputing them. paint draws a
 * header strip, then stacks measured inputs, penalty, integration and an optional session trend in
 * the left column, and the per-dimension kernels, the weighted mean and an optional grade dial in
 * the right column. Each section draws its own card through card, which returns the inset content
 * area, and then moves a running y down by ROW per line through row or note. Section heights are
 * fixed by line count, so each height formula must match the number of lines its section draws.
 */
package com.alsator.statsmk3.page;

import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeScale;
import com.alsator.statsmk3.instrument.Plot;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the efficiency worksheet: measured inputs, the penalty, the integration step, the six
 * kernels with their numbers substituted, and the mean.
 */
@OnlyIn(Dist.CLIENT)
public final class EfficiencyMathArt {

    /**
     * Vertical step for one text line. Section heights are CARD_TOP plus line count times ROW plus
     * 8, which matches the insets that card applies.
     */
    private static final float ROW = 15f;
    /**
     * Height budget for one kernel row: the formula line, a bar 15 below it and a small subline
     * under the bar.
     */
    private static final float KERNEL_ROW = 34f;
    private static final float HEADER_H = 34f;
    /**
     * Space kept above the content for the card heading. It must equal the top inset in card, or
     * the computed heights will not fit the rows that are drawn.
     */
    private static final float CARD_TOP = 24f;

    private EfficiencyMathArt() {}

    /**
     * A negative sampleAge means no timing is known, and header treats it that way. history may be
     * null or shorter than two entries, and trend handles both cases.
     */
    public static void paint(PanelSurface surface, Rect rect, EfficiencyTrace trace,
                             EfficiencyScore score, float sampleAge, float[] history) {
        if (rect.isEmpty()) return;
        // With no trace, only a placeholder card is drawn, because every section reads the trace
        // even when a score exists.
        if (trace == null) {
            surface.card(rect.top(34f), 8f, -15658216, -14407374);
            surface.textCenterV("Waiting for the first graded sample",
                    rect.centerX(), rect.y + 17f, -10524813, 1f);
            return;
        }
        header(surface, rect.top(HEADER_H), trace, score, sampleAge);
        Rect body = rect.below(HEADER_H + 8f);
        float leftW = body.w * 0.44f;
        Rect left = body.left(leftW);
        // The extra 12 beyond leftW leaves a gutter between the two columns.
        Rect right = body.afterLeft(leftW + 12f);

        float y = left.y;
        // The measured card's height depends on resilienceKnown, so the penalty card starts
        // directly below the rows that were actually drawn.
        float measuredH = measuredHeight(trace);
        measured(surface, new Rect(left.x, y, left.w, measuredH), trace);
        y += measuredH + 12f;
        // Five lines give 24 + 75 + 8 = 107.
        float penaltyH = CARD_TOP + 5 * ROW + 8f;
        penalty(surface, new Rect(left.x, y, left.w, penaltyH), trace);
        y += penaltyH + 12f;
        // Seven lines give 24 + 105 + 8 = 137.
        float stepH = CARD_TOP + 7 * ROW + 8f;
        integration(surface, new Rect(left.x, y, left.w, stepH), trace);
        y += stepH + 12f;
        // The trend card is drawn only if at least 70 units remain in the left column, and it is
        // capped at 220 tall.
        if (left.bottom() - y >= 70f) {
            trend(surface, new Rect(left.x, y, left.w,
                    Math.min(220f, left.bottom() - y)), history, score);
        }

        float ry = right.y;
        // With six dimensions the natural height is 24 + 6·34 + 8 = 236. It is capped at 62
        // percent of the column, and kernels then shrinks its row height to fit.
        float kernelsH = Math.min(right.h * 0.62f, CARD_TOP + EfficiencyDimension.values().length
                * KERNEL_ROW + 8f);
        kernels(surface, new Rect(right.x, ry, right.w, kernelsH), trace);
        ry += kernelsH + 12f;
        // Three lines give 24 + 45 + 8 = 77.
        float meanH = CARD_TOP + 3 * ROW + 8f;
        mean(surface, new Rect(right.x, ry, right.w, meanH), trace);
        ry += meanH + 12f;
        // The grade dial needs at least 120 units left and is capped at 200 tall.
        if (right.bottom() - ry >= 120f) {
            answer(surface, new Rect(right.x, ry, right.w,
                    Math.min(200f, right.bottom() - ry)), trace, score);
        }
    }

    private static float measuredHeight(EfficiencyTrace t) {
        // Nine fixed rows, plus the overstressed fraction when episodes are tracked.
        int rows = t.resilienceKnown ? 10 : 9;
        // For example, ten rows give 24 + 150 + 8 = 182.
        return CARD_TOP + rows * ROW + 8f;
    }

    private static void header(PanelSurface surface, Rect r, EfficiencyTrace t,
                               EfficiencyScore score, float age) {
        surface.card(r, 8f, -15658216, -14407374);
        Rect inner = r.inset(12f, 8f, 12f, 8f);
        // A negative age leaves out the "ago" part, because no sample time is known.
        String left = age < 0f
                ? String.format(Locale.ROOT, "One sample every %.0f s", 2f)
                : String.format(Locale.ROOT, "This sample %.1f s ago, one every %.0f s",
                age, 2f);
        surface.textV(left, inner.x, inner.y + 7f, -10524813, 1f);
        String right = String.format(Locale.ROOT, "E %.2f   heading for %.2f   grade %s",
                t.eNew, t.equilibrium, score == null ? "?" : score.grade());
        surface.textRightV(right, inner.right(), inner.y + 7f, gradeColor(score), 1f);
        // Progress toward the next sample, drawn as a thin bar.
        Rect bar = new Rect(inner.x, inner.bottom() - 4f, inner.w, 3f);
        Shapes.roundedRect(surface, bar, 1.5f, -14407374);
        // Progress is age divided by the 2 s interval, clamped to 0..1. For example, age 0.5 fills
        // a quarter of the bar. The fill is skipped below 1 percent so that no sliver is drawn.
        float progress = age < 0f ? 0f
                : Math.max(0f, Math.min(1f, age / Math.max(0.1f, 2f)));
        if (progress > 0.01f) {
            Shapes.roundedRect(surface, bar.withWidth(bar.w * progress), 1.5f, -41840);
        }
    }

    private static void measured(PanelSurface surface, Rect r, EfficiencyTrace t) {
        // Each row call returns the next y. The number of rows here must match measuredHeight.
        Rect region = card(surface, r, "MEASURED THIS SAMPLE");
        float y = region.y;
        y = row(surface, region, y, "capacity", String.format(Locale.ROOT, "%.0f su", t.capacitySU), -6774611);
        y = row(surface, region, y, "stress", String.format(Locale.ROOT, "%.0f su", t.stressSU), -6774611);
        y = row(surface, region, y, "u = stress / capacity", String.format(Locale.ROOT, "%.4f", t.u), -1249550);
        y = row(surface, region, y, "peak stress in window", String.format(Locale.ROOT, "%.0f su", t.peakStressSU), -6774611);
        y = row(surface, region, y, "peak u", String.format(Locale.ROOT, "%.4f", t.peakU), -1249550);
        // A channel that is not known shows a muted explanation instead of a number, so the row
        // count stays the same.
        y = row(surface, region, y, "rpm cv",
                t.rpmKnown ? String.format(Locale.ROOT, "%.4f", t.rpmCv) : "no channel bound",
                t.rpmKnown ? -1249550 : -10524813);
        y = row(surface, region, y, "stress cv",
                t.stressCvKnown ? String.format(Locale.ROOT, "%.4f", t.stressCv) : "too few samples",
                t.stressCvKnown ? -1249550 : -10524813);
        y = row(surface, region, y, "overstressed now", t.overstressed ? "yes" : "no",
                t.overstressed ? -42425 : -13315175);
        y = row(surface, region, y, "longest episode",
                t.resilienceKnown ? String.format(Locale.ROOT, "%.1f s", t.longestOverstressRunSeconds)
                        : "no channel bound",
                t.resilienceKnown ? -1249550 : -10524813);
        // The tenth row appears only when resilienceKnown, which matches measuredHeight. Its
        // return value is ignored because nothing follows it.
        if (t.resilienceKnown) {
            row(surface, region, y, "overstressed fraction",
                    String.format(Locale.ROOT, "%.1f%%", t.overstressRate * 100f), -6774611);
        }
    }

    private static void penalty(PanelSurface surface, Rect r, EfficiencyTrace t) {
        Rect region = card(surface, r, "PENALTY, IN POINTS PER SECOND");
        float y = region.y;
        // The substitution is printed only when a previous u exists. The divisor shown is safeDt,
        // not dtSeconds.
        String diff = t.hasPreviousU()
                ? String.format(Locale.ROOT, "du/dt = (%.4f \u2212 %.4f) / %.2f s = %+.5f /s",
                        t.u, t.previousU, t.safeDt(), t.duDt)
                : "du/dt: no previous sample, so no transient term";
        y = note(surface, region, y, diff, -6774611);
        // "capped from" is shown only when the applied swing is below the raw swing. The line is
        // highlighted once the applied value exceeds 0.001.
        y = note(surface, region, y, t.swingApplied < t.swingRaw
                        ? String.format(Locale.ROOT, "\u03b2\u2081\u00b7(du/dt)\u00b2 = %.4f, capped from %.2f",
                                t.swingApplied, t.swingRaw)
                        : String.format(Locale.ROOT, "\u03b2\u2081\u00b7(du/dt)\u00b2 = %.4f", t.swingApplied),
                t.swingApplied > 0.001f ? -278748 : -6774611);
        y = note(surface, region, y, t.overstressed
                        ? String.format(Locale.ROOT, "severity(%.3f) = %.3f, \u03b2\u2082\u00b7severity = %.3f",
                                t.u, t.severity, t.overstressPenalty)
                        : "not overstressed, so that term is 0",
                t.overstressed ? -42425 : -6774611);
        // Ψ and the points taken off are read from the trace. They are not summed here from the
        // terms printed above.
        y = note(surface, region, y, String.format(Locale.ROOT, "\u03a8 = %.4f pts/s", t.psi), -1249550);
        note(surface, region, y, String.format(Locale.ROOT, "\u03a8 \u00b7 \u0394t = %.4f points off", t.penaltyPoints),
                -1249550);
    }

    private static void integration(PanelSurface surface, Rect r, EfficiencyTrace t) {
        Rect region = card(surface, r, "INTEGRATION OF THIS STEP");
        float y = region.y;
        y = note(surface, region, y, String.format(Locale.ROOT, "\u0394t = %.2f s over %d ticks%s",
                t.dtSeconds, t.elapsedTicks, t.stepClamped ? ", clamped" : ""), -6774611);
        y = note(surface, region, y, String.format(Locale.ROOT, "\u03b1 = %.4f /s, %s",
                t.alpha, t.rising ? "rising: the slow rate" : "falling: the fast rate"), -6774611);
        // During warm start the blend is printed as 1/(n+1) against a fixed 15 observations.
        // Otherwise it is printed as the exponential form.
        y = note(surface, region, y, t.warmStart
                        ? String.format(Locale.ROOT, "blend = 1/(n+1) = %.5f, warm start %d of %d",
                                t.relaxBlend, t.observations, 15)
                        : String.format(Locale.ROOT, "blend = 1 \u2212 e^(\u2212\u03b1\u00b7\u0394t) = %.5f", t.relaxBlend),
                -6774611);
        // Relaxation with its numbers in. For example, ePrev 80, blend 0.1 and equilibrium 90
        // print "80.000 + 0.10000 · (90.000 − 80.000)", and the right-hand side is the trace's own
        // eRelaxed.
        y = note(surface, region, y, String.format(Locale.ROOT, "%.3f + %.5f \u00b7 (%.3f \u2212 %.3f) = %.3f",
                t.ePrev, t.relaxBlend, t.equilibrium, t.ePrev, t.eRelaxed), -6774611);
        y = note(surface, region, y, String.format(Locale.ROOT, "%.3f \u2212 %.4f penalty = %.3f",
                t.eRelaxed, t.penaltyPoints, t.eBeforeClamp), -6774611);
        y = note(surface, region, y, String.format(Locale.ROOT, "uptime memory %.4f \u2192 %.4f",
                t.uptimeMemoryBefore, t.uptimeMemoryAfter), -10524813);
        // The movement is computed here as eNew − ePrev and printed with its sign.
        note(surface, region, y, String.format(Locale.ROOT, "E = %.2f, moved %+.3f this step",
                t.eNew, t.eNew - t.ePrev), -1249550);
    }

    private static void kernels(PanelSurface surface, Rect r, EfficiencyTrace t) {
        Rect region = card(surface, r, "SIX KERNELS, WITH THESE NUMBERS IN");
        EfficiencyDimension[] dims = EfficiencyDimension.values();
        // Rows shrink when the card is shorter than the full budget. For example, a content height
        // of 180 over six dimensions gives 30 per row.
        float rowH = Math.min(region.h / dims.length, KERNEL_ROW);
        float y = region.y;
        for (EfficiencyDimension dim : dims) {
            int index = dim.ordinal();
            boolean known = t.isKnown(dim);
            // OR'ing in the top byte forces the bar color to be fully opaque.
            int color = dim.getBarColor() | 0xFF000000;
            String formula = call(dim, t);
            String value = known ? String.format(Locale.ROOT, "= %.4f", t.phi[index]) : "unmeasured";
            // The formula is truncated to the width left after the right-aligned value plus an
            // 8-unit gap, so the two never overlap.
            surface.text(Text.truncate(surface, dim.getSymbol() + "  " + formula,
                    region.w - surface.textWidth(value, 1f) - 8f, 1f), region.x, y,
                    known ? -6774611 : -10524813, 1f);
            surface.textRight(value, region.right(), y, known ? color : -10524813, 1f);
            float barY = y + 15f;
            Rect track = new Rect(region.x, barY, region.w, 3f);
            Shapes.roundedRect(surface, track, 1.5f, -14407374);
            // A bar is drawn only for a known, positive Φ. Its width is at least 3 and reaches
            // full width at Φ ≥ 1.
            if (known && t.phi[index] > 0f) {
                Shapes.roundedRect(surface, track.withWidth(
                        Math.max(3f, region.w * Math.min(1f, t.phi[index]))), 1.5f, color);
            }
            String sub = known
                    ? String.format(Locale.ROOT, "w' %.3f   term = w'\u00b7\u03a6^\u03ba = %.4f",
                            t.weightApplied[index], t.term[index])
                    : "dropped from the mean, weight redistributed";
            surface.text(sub, region.x, barY + 6f, -10524813, 0.75f);
            y += rowH;
            // The loop stops once the next row would have less than 40 percent of its height above
            // the card bottom, so later dimensions are dropped rather than drawn past the card.
            if (y + rowH * 0.4f > region.bottom()) break;
        }
    }

    private static void mean(PanelSurface surface, Rect r, EfficiencyTrace t) {
        Rect region = card(surface, r, "WEIGHTED POWER MEAN");
        float y = region.y;
        // Observability below 0.999 is highlighted, since some nominal weight was dropped for
        // unmeasured kernels.
        y = note(surface, region, y, String.format(Locale.ROOT, "W = %.3f of %.3f nominal, observability %.0f%%",
                t.totalWeight, EfficiencyDimension.weightSum(), t.observability * 100f),
                t.observability < 0.999f ? -278748 : -6774611);
        y = note(surface, region, y, String.format(Locale.ROOT, "\u03a3 w'\u00b7\u03a6^\u03ba = %.5f", t.meanSum),
                -6774611);
        // The exponent is printed as the constant 0.6. The result shown is the trace's
        // equilibrium, not a value computed here.
        note(surface, region, y, String.format(Locale.ROOT, "E_eq = 100 \u00b7 %.5f^(1/%.1f) = %.2f",
                t.meanSum, 0.6f, t.equilibrium), -1249550);
    }

    private static void answer(PanelSurface surface, Rect r, EfficiencyTrace t, EfficiencyScore score) {
        surface.card(r, 8f, -15658216, -14407374);
        int color = gradeColor(score);
        // The dial radius is 26 percent of the smaller side. For example, a 200×150 card gives 39,
        // centred 55 below the top, with a stroke of at least 4.
        float size = Math.min(r.w, r.h) * 0.26f;
        float cx = r.centerX();
        float cy = r.y + size + 16f;
        // The arcs start at −π/2. The full ring is drawn as the track, and the fill sweeps
        // 2π·frac, so E 75 covers three quarters of the ring.
        Shapes.arc(surface, cx, cy, size, Math.max(4f, size * 0.16f), -1.5707964f, 6.2831855f, -14407374);
        float frac = Math.max(0f, Math.min(1f, t.eNew / 100f));
        if (frac > 0.005f) {
            Shapes.arc(surface, cx, cy, size, Math.max(4f, size * 0.16f),
                    -1.5707964f, 6.2831855f * frac, color);
        }
        surface.textCenterV(score == null ? "?" : score.grade(), cx, cy - 2f, color, 3f);
        surface.textCenterV(String.format(Locale.ROOT, "%.1f / 100", t.eNew),
                cx, cy + size * 0.62f, -6774611, 1f);
        // With no score the phrase is empty and the line is skipped.
        String phrase = score == null ? "" : GradeScale.phraseFor(score.grade());
        if (!phrase.isEmpty()) {
            surface.textCenterV(Text.truncate(surface, phrase, r.w - 16f, 1f),
                    cx, cy + size + 18f, -10524813, 1f);
        }
    }

    private static void trend(PanelSurface surface, Rect r, float[] history, EfficiencyScore score) {
        surface.card(r, 8f, -15658216, -14407374);
        surface.text(Text.track("SCORE OVER THIS SESSION"), r.x + 12f, r.y + 7f, -10524813, 0.75f);
        Rect plot = r.inset(12f, 24f, 12f, 12f);
        if (plot.isEmpty()) return;
        // At least two points are needed, because the x spacing divides by n − 1.
        if (history == null || history.length < 2) {
            surface.textCenterV("Collecting samples", plot.centerX(), plot.centerY(), -10524813, 1f);
            return;
        }
        Plot.grid(surface, plot, 3);
        int n = history.length;
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float s = Math.max(0f, Math.min(100f, history[i]));
            // Points are spread evenly across the plot; with n = 5, point 2 sits halfway across.
            // Scores are clamped to 0..100 and y is flipped so that 100 is at the top.
            pts[i * 2] = plot.x + plot.w * ((float) i / (n - 1));
            pts[i * 2 + 1] = plot.bottom() - (s / 100f) * plot.h;
        }
        int color = gradeColor(score);
        Shapes.areaFill(surface, pts, n, plot.bottom(),
                Tokens.alpha(color, 0.2f), Tokens.alpha(color, 0f));
        Shapes.polyline(surface, pts, n, 2f, color);
        // The endpoint marker shows the most recent sample.
        Plot.endpoint(surface, pts[(n - 1) * 2], pts[(n - 1) * 2 + 1], 2f, color);
    }

    /**
     * Builds the readable kernel call for each dimension. The tau and window figures are printed
     * as fixed literals, not read from the trace.
     */
    private static String call(EfficiencyDimension dim, EfficiencyTrace t) {
        return switch (dim) {
            case UTILIZATION -> String.format(Locale.ROOT, "load(u=%.3f)", t.u);
            case HEADROOM -> String.format(Locale.ROOT, "reserve(peak u=%.3f)", t.peakU);
            case STABILITY -> t.rpmKnown ? String.format(Locale.ROOT, "rhythm(cv=%.4f)", t.rpmCv)
                    : "rhythm(no rpm channel)";
            case UPTIME -> String.format(Locale.ROOT, "uptime memory, tau = %.0f s",
                    300f);
            case SMOOTHNESS -> t.stressCvKnown
                    ? String.format(Locale.ROOT, "smoothness(cv=%.4f)", t.stressCv)
                    : "smoothness(no cv yet)";
            case RESILIENCE -> t.resilienceKnown
                    ? String.format(Locale.ROOT, "resilience(%.1f s of %.0f s)",
                            t.longestOverstressRunSeconds, 30f)
                    : "resilience(no episode channel)";
        };
    }

    private static int gradeColor(EfficiencyScore score) {
        // Falls back to the default text color when there is no score or its color is 0. Any other
        // color is forced opaque.
        return score != null && score.gradeColor() != 0 ? score.gradeColor() | 0xFF000000 : -1249550;
    }

    private static Rect card(PanelSurface surface, Rect r, String heading) {
        surface.card(r, 8f, -15658216, -14407374);
        surface.text(Text.track(heading), r.x + 12f, r.y + 7f, -10524813, 0.75f);
        // Returns the content area under the heading, inset by CARD_TOP at the top. All fixed
        // section heights depend on this inset.
        return r.inset(12f, CARD_TOP, 12f, 8f);
    }

    private static float row(PanelSurface surface, Rect region, float y, String label,
                             String value, int color) {
        // The label is truncated to 62 percent of the width, leaving the rest for the
        // right-aligned value, which is not truncated.
        surface.text(Text.truncate(surface, label, region.w * 0.62f, 1f), region.x, y, -10524813, 1f);
        surface.textRight(value, region.right(), y, color, 1f);
        return y + ROW;
    }

    private static float note(PanelSurface surface, Rect region, float y, String text, int color) {
        // The note spans the full width as a single truncated line and always advances by one ROW.
        surface.text(Text.truncate(surface, text, region.w, 1f), region.x, y, color, 1f);
        return y + ROW;
    }
}
