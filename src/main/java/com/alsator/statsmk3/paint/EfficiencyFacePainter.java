/*
 * Paints an efficiency score into a tile at one of three detail levels, reading every number from
 * the model's score, trace and trend. paint() fills the ground and sends a null score or a "?"
 * grade to a no-data message. Otherwise it chooses a centred grade glyph, a full board when the
 * tile has room and the level shows labels, or a solo grade view. The board stacks an optional
 * header, then either a ring hero or a one-line grade, then factor rows beside the working receipt
 * or above a trend chart. Sizes scale with a unit taken from the square root of the tile's smaller
 * side.
 */
package com.alsator.statsmk3.paint;

import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeScale;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the EFFICIENCY grading ({@link PanelModel#efficiency}).
 *
 * <ul>
 *   <li><b>Grade colour</b> = the judgment; <b>dimension bar colour</b> = the
 *       category (the {@link EfficiencyDimension#getBarColor() palette}).</li>
 *   <li><b>LOD</b> — glyph = a colour-coded grade letter; solo = big grade + the
 *       weakest factor; a roomy face adds the factors, the trend, and the receipt.</li>
 * </ul>
 *
 * Pure drawing — every value is read straight off the model; nothing is computed here.
 */
@OnlyIn(Dist.CLIENT)
public final class EfficiencyFacePainter {

    private EfficiencyFacePainter() {
    }

    /**
     * Paint the efficiency view into {@code rect} at level-of-detail {@code lod}.
     *
     * @param s      the accumulator surface
     * @param rect   the working rect
     * @param m      the model; {@link PanelModel#efficiency} drives the read
     * @param zoomed the LOD for the current face count
     */
    public static void paint(PanelSurface s, Rect rect, PanelModel m, Lod zoomed) {
        Shapes.rect(s, rect, m.style.ground);
        s.advanceLayer();
        EfficiencyScore score = m.efficiency;
        // A "?" grade is treated the same as having no score.
        if (score == null || "?".equals(score.grade())) {
            paintNoData(s, rect);
            return;
        }
        // Example: a smaller side of 92 gives unit 1 and pad 7; a side of 368 gives unit 2 and pad
        // 14.
        float unit = faceScale(rect);
        float pad = 7f * unit;
        // The alpha bits are forced on so a grade colour given without alpha still draws opaque; a
        // zero colour falls back to the light text colour.
        int gradeCol = (score.gradeColor() != 0) ? (score.gradeColor() | 0xFF000000) : 0xFFECEEF2;

        // Glyph: the colour-coded grade letter, centred — too small otherwise.
        if (zoomed.isGlyph()) {
            paintGlyph(s, rect, score, gradeCol);
            return;
        }

        // The factor board needs width for row labels/values and enough height for the bars.
        boolean spacious = rect.w - 2f * pad >= 96f && rect.h - 2f * pad >= 64f;
        if (spacious && zoomed.showsLabels()) {
            paintBoard(s, rect, m, score, gradeCol, unit, pad, zoomed);
        } else {
            paintSolo(s, rect, score, gradeCol, unit);
        }
    }

    // ── full board: header + (hero or grade line) + factors + trend / working ──

    private static void paintBoard(PanelSurface s, Rect rect, PanelModel m, EfficiencyScore score, int gradeCol, float unit, float pad, Lod z) {
        // top moves down as each section is placed, and the body starts wherever the header ends.
        float top = rect.y + pad;

        // Header row — mode name on the left, status word on the right, then a divider.
        if (z.showsHeader()) {
            float nameScale = Text.fitScale(s, "EFFICIENCY", rect.w * 0.45f, rect.h * 0.14f, 1.5f * unit, 0.75f);
            s.text("EFFICIENCY", rect.x + pad, top, Tokens.fade(0xFFECEEF2, z.headerAlpha()), nameScale);
            s.textRight(Text.truncate(s, statusWord(score), rect.w * 0.5f, 1.0f * unit),
                    rect.right() - pad, top, Tokens.fade(gradeCol, z.headerAlpha()), 1.0f * unit);
            // The divider sits one name line plus 3 units below the header top, and the body
            // starts 5 units below the divider.
            float lineY = top + (Text.lineHeight(nameScale) + 3f * unit);
            Shapes.rect(s, rect.x + pad, lineY, rect.w - 2f * pad, 1f, Tokens.fade(0xFF323844, z.headerAlpha()));
            top = lineY + 5f * unit;
        }

        Rect body = new Rect(rect.x + pad, top, rect.w - 2f * pad, rect.bottom() - pad - top);
        if (body.h < 24f * unit || body.w < 40f * unit) return;

        // Wide bodies carry the grade hero on the left; narrow ones a single grade + score line.
        Rect right;
        // The hero's width is the smaller of 34% of the body width and 92% of its height, so short
        // bodies keep it near square; e.g. 300x100 gives min(102, 92) = 92.
        if (body.w >= 150f) {
            float heroW = Math.min(body.w * 0.34f, body.h * 0.92f);
            paintHero(s, body.left(heroW), score, gradeCol, unit);
            right = body.afterLeft(heroW + 6f * unit);
        } else {
            float lh = Text.lineHeight(1.0f * unit);
            s.text(score.grade(), body.x, body.y, gradeCol, 1.0f * unit);
            s.textRight(String.format(Locale.ROOT, "%.0f", score.compositeScore()),
                    body.right(), body.y, 0xFF98A0AD, 1.0f * unit);
            // The compact grade line takes one line height plus 2 units off the top of the
            // remaining space.
            right = body.below(lh + 2f * unit);
        }
        if (right.w < 40f || right.h < 20f) return;

        // With a trace and room, the factors sit beside the working receipt;
        // otherwise they sit above the trend when it fits.
        EfficiencyTrace tr = m.efficiencyTrace;
        // With a trace and at least 250 units of width, the factors take 52% and the receipt the
        // rest after a 6-unit gap; the trend is not drawn in this layout.
        if (tr != null && right.w >= 250f * unit) {
            paintDimensions(s, right.left(right.w * 0.52f), score, unit);
            paintWorking(s, right.afterLeft(right.w * 0.52f + 6f * unit), tr, score, unit);
            return;
        }
        // The trend needs at least two points and 78 units of height, and then reserves the bottom
        // 26 units, which shrinks the factor rows above it.
        boolean showTrend = m.efficiencyTrend != null && m.efficiencyTrend.length >= 2 && right.h >= 78f * unit;
        float trendH = showTrend ? 26f * unit : 0f;
        paintDimensions(s, new Rect(right.x, right.y, right.w, right.h - trendH), score, unit);
        if (showTrend) {
            paintTrend(s, new Rect(right.x, right.bottom() - trendH, right.w, trendH), m.efficiencyTrend, gradeCol, unit);
        }
    }

    /** The grade hero — a score ring around the grade, then the score and the grade phrase. */
    private static void paintHero(PanelSurface s, Rect band, EfficiencyScore score, int gradeCol, float unit) {
        if (band.w < 20f * unit || band.h < 20f * unit) return;
        // The ring size is 36% of the band's smaller side, and the centre sits one size plus 2
        // units below the band top.
        float size = Math.min(band.w, band.h) * 0.36f;
        float cx = band.centerX();
        float baseline = band.y + size + 2f * unit;
        float thickness = Math.max(2f, size * 0.17f);
        // The track is a full turn starting a quarter turn back from zero, and the score arc
        // starts at the same angle.
        float start = -1.5707964f;
        Shapes.arc(s, cx, baseline, size, thickness, start, 6.2831855f, 0xFF242932);
        // The score maps 0..100 onto a fraction of the turn; e.g. 75 sweeps three quarters.
        // Fractions of 0.005 or less are skipped so a near-zero score draws no sliver.
        float fill = Math.max(0f, Math.min(1f, score.compositeScore() / 100f));
        if (fill > 0.005f) Shapes.arc(s, cx, baseline, size, thickness, start, 6.2831855f * fill, gradeCol);

        float nameScale = Text.fitScale(s, score.grade(), size * 1.3f, size * 1.2f, 2.0f * unit, 1.0f);
        s.textCenterV(score.grade(), cx, baseline, gradeCol, nameScale);

        // The score line and the phrase are each drawn only if their own line still fits above the
        // band bottom, so a short band shows just the ring.
        float score_y = baseline + size + 3f * unit;
        if (score_y + Text.lineHeight(1.0f * unit) <= band.bottom()) {
            s.textCenter(String.format(Locale.ROOT, "%.1f / 100", score.compositeScore()), cx, score_y,
                    0xFF98A0AD, 1.0f * unit);
            score_y += Text.lineHeight(1.0f * unit) + 1f * unit;
        }
        String phrase = GradeScale.phraseFor(score.grade());
        if (!phrase.isEmpty() && score_y + Text.lineHeight(0.75f * unit) <= band.bottom()) {
            s.textCenter(Text.truncate(s, phrase, band.w, 0.75f * unit), cx, score_y,
                    0xFF5F6773, 0.75f * unit);
        }
    }

    /** Factor rows: label + value on one line, then a bar track. */
    private static void paintDimensions(PanelSurface s, Rect rows, EfficiencyScore score, float unit) {
        EfficiencyDimension[] order = EfficiencyDimension.values();
        // Rows split the height evenly, capped at 22 units each; below 7 units nothing is drawn.
        float rowH = Math.min(rows.h / order.length, 22f * unit);
        if (rowH < 7f * unit) return;
        // Text scale follows row height, bounded by 0.6 and by unit; e.g. unit 1 and rowH 15 give
        // min(1.0, 12/9) = 1.0.
        float scale = Math.max(0.6f, Math.min(1.0f * unit, (rowH - 3f) / 9f));
        float top = rows.y;
        for (int i = 0; i < order.length; i++) {
            EfficiencyDimension d = order[i];
            boolean known = score.isKnown(d);
            // The percent is clamped to 0..100 for both the bar and the rounded label.
            float v = Math.max(0f, Math.min(100f, score.getDimensionPercent(d)));
            int dimColor = d.getBarColor() | 0xFF000000;
            // Unknown factors are grey; known factors under 30% are mixed halfway toward grey;
            // otherwise the category colour is used.
            int lit = !known ? 0xFF5F6773 : (v < 30f ? Tokens.mix(dimColor, 0xFF5F6773, 0.5f) : dimColor);
            String value = known ? Math.round(v) + "%" : "no data";
            // The value's width plus 4 units is reserved so the label truncates before it overlaps
            // the value.
            float vw = s.textWidth(value, scale) + 4f * unit;

            s.text(Text.truncate(s, d.getDisplayName(), rows.w - vw, scale),
                    rows.x, top, known ? 0xFF98A0AD : 0xFF5F6773, scale);
            s.textRight(value, rows.right(), top, lit, scale);

            float barTop = top + Text.lineHeight(scale) + 1f * unit;
            float barH = Math.max(1.5f, rowH * 0.16f);
            if (barTop + barH <= rows.bottom()) {
                Rect track = new Rect(rows.x, barTop, rows.w, barH);
                Shapes.roundedRect(s, track, barH * 0.5f, 0xFF242932);
                if (known && v > 0f) {
                    // A non-zero fill is at least barH wide, so small percentages still show a
                    // rounded stub; e.g. 0.5% of 200 px is 1 px, raised to barH.
                    Shapes.roundedRect(s, track.withWidth(Math.max(barH, rows.w * v / 100f)), barH * 0.5f, lit);
                }
            }
            top += rowH;
            // Stops once the next row's top half would cross the bottom, so later factors are
            // dropped rather than squeezed.
            if (top + rowH * 0.5f > rows.bottom()) break;
        }
    }

    /**
     * The "show your working" receipt — the sample's stress, the equilibrium
     * target, the trend and the blend from the previous to the new score. All
     * values from the {@link EfficiencyTrace}; nothing recomputed here.
     */
    private static void paintWorking(PanelSurface s, Rect box, EfficiencyTrace tr, EfficiencyScore score, float unit) {
        // Text size is the smaller of 0.75 units and 5.5% of the box height. The receipt is
        // skipped unless six line heights fit; lines past the bottom are then dropped by line().
        float size = Math.min(0.75f * unit, box.h * 0.055f);
        float lh = Text.lineHeight(size) + 1.5f * unit;
        if (lh <= 0f || box.h < lh * 6f) return;
        float y = box.y;
        y = line(s, box, y, lh, "THIS SAMPLE", 0xFF5F6773, size);
        y = line(s, box, y, lh, String.format(Locale.ROOT, "u = %.0f / %.0f su = %.3f",
                tr.stressSU, tr.capacitySU, tr.u), 0xFF98A0AD, size);
        // Peak utilisation plus the shaft's RPM variation, when it is known.
        String spread = tr.rpmKnown
                ? String.format(Locale.ROOT, "peak u %.3f   rpm cv %.3f", tr.peakU, tr.rpmCv)
                : String.format(Locale.ROOT, "peak u %.3f   rpm cv n/a", tr.peakU);
        y = line(s, box, y, lh, spread, 0xFF98A0AD, size);
        // Only meanSum and equilibrium come from the trace here; the exponent shown is a fixed 0.6
        // written into the text.
        y = line(s, box, y, lh, String.format(Locale.ROOT, "E_eq = 100\u00b7%.4f^(1/%.1f) = %.1f",
                tr.meanSum, 0.6f, tr.equilibrium), 0xFF98A0AD, size);
        // A psi above 0.001 pts/s is drawn in the highlight colour instead of grey.
        y = line(s, box, y, lh, String.format(Locale.ROOT, "\u03a8 = %.3f pts/s   \u0394t = %.1f s",
                tr.psi, tr.dtSeconds), tr.psi > 0.001f ? 0xFFFBBF24 : 0xFF98A0AD, size);
        y = line(s, box, y, lh, String.format(Locale.ROOT, "\u03b1 = %.4f/s %s   blend %.4f",
                tr.alpha, tr.rising ? "up" : "down", tr.relaxBlend), 0xFF98A0AD, size);
        // %+ forces a sign on the change; e.g. 71.20 to 72.50 prints (+1.300).
        y = line(s, box, y, lh, String.format(Locale.ROOT, "%.2f \u2192 %.2f  (%+.3f)",
                tr.ePrev, tr.eNew, tr.eNew - tr.ePrev),
                score.gradeColor() != 0 ? (score.gradeColor() | 0xFF000000) : 0xFFECEEF2, size);
        if (score.isPartial()) {
            // The observability fraction is shown as a percentage; e.g. 0.6 prints 60%.
            line(s, box, y, lh, String.format(Locale.ROOT, "measured across %.0f%% of the model",
                    score.observability() * 100f), 0xFFFBBF24, size);
        }
    }

    private static float line(PanelSurface s, Rect box, float y, float lh, String text, int col, float size) {
        // A line that would cross the box bottom is skipped and y is returned unchanged.
        if (y + Text.lineHeight(size) > box.bottom()) return y;
        s.text(Text.truncate(s, text, box.w, size), box.x, y, col, size);
        return y + lh;
    }

    // ── trend: the composite grade over time (small multiple) ─────────────────

    private static void paintTrend(PanelSurface s, Rect box, float[] trend, int gradeCol, float unit) {
        // The x step divides by n-1, so fewer than two points would divide by zero.
        if (box.h < 8f || trend.length < 2) return;
        int n = trend.length;
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float v = Math.max(0f, Math.min(100f, trend[i]));
            // Points are spread evenly from the left edge to the right edge, and a value of 0 sits
            // on the bottom and 100 on the top; e.g. n=3 across 60 px puts x at 0, 30 and 60.
            pts[i * 2] = box.x + box.w * (i / (float) (n - 1));
            pts[i * 2 + 1] = box.bottom() - (v / 100f) * box.h;
        }
        // The area under the line is filled down to the box bottom, using the grade colour at 18%
        // and at 0% alpha.
        Shapes.areaFill(s, pts, n, box.bottom(), Tokens.alpha(gradeCol, 0.18f), Tokens.alpha(gradeCol, 0.0f));
        Shapes.polyline(s, pts, n, Math.max(1f, 1.2f * unit), gradeCol);
    }

    // ── solo: big grade + score + the weakest factor ──────────────────────────

    private static void paintSolo(PanelSurface s, Rect rect, EfficiencyScore score, int gradeCol, float unit) {
        float cx = rect.centerX();
        float gradeScale = Text.fitScale(s, score.grade(), rect.w * 0.6f, rect.h * 0.42f, 4.0f * unit, 1.5f);
        float gh = Text.lineHeight(gradeScale);
        // The grade's top sits 0.6 line heights above centre, pulling the block upward to leave
        // room for the score and factor lines below.
        float y = rect.y + rect.h * 0.5f - gh * 0.6f;
        s.textCenter(score.grade(), cx, y, gradeCol, gradeScale);

        y += gh + 1f * unit;
        if (y + Text.lineHeight(1.0f * unit) <= rect.bottom()) {
            s.textCenter(String.format(Locale.ROOT, "%.0f", score.compositeScore()), cx, y, 0xFF98A0AD, 1.0f * unit);
            y += Text.lineHeight(1.0f * unit) + 1f * unit;
        }

        // The weakest *known* factor is the single most useful "fix this first" line.
        EfficiencyDimension worst = worstMeasured(score);
        if (worst != null && y + Text.lineHeight(0.75f * unit) <= rect.bottom()) {
            // Unlike the factor rows, this percent is rounded but not clamped.
            String line = worst.getDisplayName() + " " + Math.round(score.getDimensionPercent(worst)) + "%";
            s.textCenter(Text.truncate(s, line, rect.w * 0.92f, 0.75f * unit),
                    cx, y, (worst.getBarColor() | 0xFF000000), 0.75f * unit);
        }
    }

    // ── glyph: a colour-coded grade letter, centred ───────────────────────────

    private static void paintGlyph(PanelSurface s, Rect rect, EfficiencyScore score, int gradeCol) {
        // The whole tile is tinted with the grade colour at 12% alpha behind the letter.
        Shapes.rect(s, rect, Tokens.alpha(gradeCol, 0.12f));
        float scale = Text.fitScale(s, score.grade(), rect.w * 0.7f, rect.h * 0.7f, 4f, 1.5f);
        s.textCenterV(score.grade(), rect.centerX(), rect.centerY(), gradeCol, scale);
    }

    // ── no reading yet ────────────────────────────────────────────────────────

    private static void paintNoData(PanelSurface s, Rect rect) {
        float scale = Text.fitScale(s, "NO GRADE YET", rect.w * 0.8f, rect.h * 0.3f, 1.5f, 0.75f);
        // Two lines are used only when the tile is at least 90x40; otherwise the single line is
        // centred vertically.
        boolean two = rect.w >= 90f && rect.h >= 40f;
        float cy = two
                ? rect.centerY() - Text.lineHeight(scale)
                : rect.centerY() - Text.lineHeight(scale) * 0.5f;
        s.textCenter(Text.truncate(s, "NO GRADE YET", rect.w - 4f, scale), rect.centerX(), cy, 0xFF5F6773, scale);
        if (two) {
            s.textCenter(Text.truncate(s, "Link a Stressometer", rect.w - 4f, 0.75f), rect.centerX(), rect.centerY() + 2f, 0xFF5F6773, 0.75f);
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** The header status word — settling / partial / the composite score. */
    private static String statusWord(EfficiencyScore score) {
        // Warm-up wins over partial coverage, which wins over the plain score; e.g. warmup 0.4
        // reads "SETTLING 40%".
        if (score.isWarmingUp()) return String.format(Locale.ROOT, "SETTLING %.0f%%", score.warmup() * 100f);
        if (score.isPartial()) return String.format(Locale.ROOT, "%.0f%% MEASURED", score.observability() * 100f);
        return String.format(Locale.ROOT, "%.1f", score.compositeScore());
    }

    /** The weakest known factor, or {@code null} when none is known. */
    private static EfficiencyDimension worstMeasured(EfficiencyScore score) {
        EfficiencyDimension worst = null;
        float lo = Float.MAX_VALUE;
        for (EfficiencyDimension d : EfficiencyDimension.values()) {
            if (!score.isKnown(d)) continue;
            float v = score.getDimensionPercent(d);
            // The strict comparison keeps the earliest factor in enum order when two share the
            // lowest percent.
            if (v < lo) {
                lo = v;
                worst = d;
            }
        }
        return worst;
    }

    /** A magnification for the tile, from the square root of its smaller side. */
    private static float faceScale(Rect rect) {
        // Example: a smaller side of 23 gives sqrt(0.25) = 0.5, raised to 0.6; 368 gives 2.0; 600
        // gives about 2.55, capped at 2.4. FaceType computes the same unit.
        return Math.max(0.6f, Math.min(2.4f, (float) Math.sqrt(Math.min(rect.w, rect.h) / 92f)));
    }

}
