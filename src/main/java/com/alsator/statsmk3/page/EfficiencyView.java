/*
 * Builds the efficiency studio screen, a view that reads the panel's latest efficiency score,
 * trace and grade history each frame and draws either an overview or a live math view. build lays
 * out the mode switch, the face button and four areas once from the view's area. update then steps
 * the score spring and refreshes the face button label. drawContent picks the mode and hands off
 * to the grade, dimension and trend painters. These share the computed rectangles and the spring,
 * so build must run before the drawing. A missing score or a "?" grade falls back to a setup hint
 * instead.
 */
package com.alsator.statsmk3.page;

import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeHistory;
import com.alsator.efficiency.GradeScale;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.instrument.Plot;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The health studio: a network efficiency grade as a Spring-animated arc, the dimension breakdown
 * and the session score trend, with a live math mode as an alternative view.
 */
@OnlyIn(Dist.CLIENT)
public final class EfficiencyView extends StudioView {

    public EfficiencyView(StudioContext context) {
        super(context);
    }

    @Override public String id() { return "efficiency"; }
    @Override public String label() { return "Efficiency"; }

    @Override
    public void drawIcon(PanelSurface s, float cx, float cy, int argb) {
        // Three bars of rising height, from left to right, form the tab icon.
        Shapes.rect(s, cx - 5.5f, cy + 1f, 2.5f, 5f, argb);
        Shapes.rect(s, cx - 1.2f, cy - 2f, 2.5f, 8f, argb);
        Shapes.rect(s, cx + 3f, cy - 5.5f, 2.5f, 11.5f, argb);
    }

    /* ── View state and layout geometry; the areas are computed in build ─────────────────── */
    private final Spring scoreSpring = Spring.ui(0f);
    /**
     * The segment getter uses ordinal(), so the constant order must match the order of the segment
     * labels.
     */
    private enum Mode { OVERVIEW, LIVE_MATH }
    private Mode mode = Mode.OVERVIEW;
    private Segmented modeControl;
    private Button faceButton;
    /**
     * All areas start empty, so each draw method returns early until build has set real bounds.
     */
    private Rect gradeArea = Rect.EMPTY;
    private Rect dimsArea = Rect.EMPTY;
    private Rect trendArea = Rect.EMPTY;
    private Rect mathArea = Rect.EMPTY;

    @Override
    protected void build() {
        modeControl = new Segmented(new String[] { "Overview", "Live math" },
                () -> mode.ordinal(),
                i -> mode = i == 1 ? Mode.LIVE_MATH : Mode.OVERVIEW);
        modeControl.textScale(1f);
        // The switch is pinned 168 units wide to the top-right corner of the view.
        modeControl.setBounds(new Rect(area.right() - 168f, area.y, 168f, 26f));
        widgets.add(modeControl);

        faceButton = new Button(faceLabel(), this::toggleFace);
        faceButton.textScale(0.75f);
        // Sits in the 120-unit gap left of the mode switch, 2 units lower and 4 units shorter so
        // that it centres beside it.
        faceButton.setBounds(new Rect(area.right() - 168f - 120f, area.y + 2f, 112f, 22f));
        widgets.add(faceButton);

        // Skips the title and note rows drawn in drawContent; live math uses this whole body.
        Rect body = area.inset(0f, 46f, 0f, 0f);
        mathArea = body;
        // Clamps the top band between 170 and 300. For example, a body 400 high gives 400*0.52 =
        // 208, while a body 200 high gives 104, which is raised to 170.
        float topH = Math.max(170f, Math.min(body.h * 0.52f, 300f));
        Rect top = body.top(topH);
        // The grade card is roughly square and takes at most a third of the width: with topH 208
        // and top.w 900 it is min(191.4, 288) = 191.4 wide.
        float gradeW = Math.min(topH * 0.92f, top.w * 0.32f);
        gradeArea = top.left(gradeW);
        // Dimensions fill the rest of the top band after a 12-unit gap, and the trend takes
        // everything below it.
        dimsArea = top.afterLeft(gradeW + 12f);
        trendArea = body.below(topH + 12f);
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        EfficiencyScore score = ctx.panel.getLatestEfficiencyScore();
        // When there is no score the spring is not stepped, so it holds its last value.
        if (score != null) {
            scoreSpring.set(score.compositeScore()).step(dt);
        }
        if (faceButton != null) {
            // The label is refreshed every frame so that it follows face-mode changes made
            // elsewhere, not just by this button.
            faceButton.setLabel(faceLabel());
        }
    }

    private String faceLabel() {
        return showingOnFace() ? "On face \u2713" : "Show on face";
    }

    private boolean showingOnFace() {
        return ctx.settings().faceMode == Mk3Settings.FaceMode.EFFICIENCY;
    }

    private void toggleFace() {
        // Any face mode other than EFFICIENCY switches to EFFICIENCY, and EFFICIENCY switches back
        // to INSTRUMENTS. The commit then applies the change.
        ctx.settings().faceMode = showingOnFace()
                ? Mk3Settings.FaceMode.INSTRUMENTS : Mk3Settings.FaceMode.EFFICIENCY;
        ctx.commit();
    }

    @Override
    protected void drawContent(PanelSurface s) {
        EfficiencyScore score = ctx.panel.getLatestEfficiencyScore();
        GradeHistory history = ctx.panel.getGradeHistory();

        s.text("Network efficiency", area.x, area.y, -1249550, 1.5f);

        // A "?" grade is handled like a missing score, so neither mode draws without a real grade.
        if (score == null || "?".equals(score.grade())) {
            s.text("Awaiting network data", area.x, area.y + 20f, -10524813, 1f);
            drawAwaiting(s, area.inset(0f, 56f, 0f, 0f).top(118f));
            return;
        }

        String change = history == null ? "" : history.getSessionChangeText();

        // When the score is partial or warming up, say so here.
        String note;
        if (score.isWarmingUp()) {
            note = String.format(Locale.ROOT, "Warming up, %.0f%% settled", score.warmup() * 100f);
        } else if (score.isPartial()) {
            note = String.format(Locale.ROOT, "Measured across %.0f%% of the model",
                    score.observability() * 100f);
        } else if (change != null && !change.isEmpty()) {
            note = change;
        } else {
            note = "Scored continuously while the network runs";
        }
        s.text(note, area.x, area.y + 20f, -10524813, 1f);

        // Live math replaces the three overview sections entirely and is given the whole body
        // area.
        if (mode == Mode.LIVE_MATH) {
            drawLiveMath(s, score);
            return;
        }
        drawGrade(s, score, history);
        drawDimensions(s, score);
        drawTrend(s, history);
    }

    private void drawLiveMath(PanelSurface s, EfficiencyScore score) {
        GradeHistory history = ctx.panel.getGradeHistory();
        // Uses the same 120-sample sparkline request as drawTrend and passes null when there is no
        // history.
        float[] trend = history == null ? null : history.getSparklineData(120);
        EfficiencyMathArt.paint(s, mathArea, ctx.panel.getLatestEfficiencyTrace(), score,
                sampleAgeSeconds(), trend);
    }

    private float sampleAgeSeconds() {
        EfficiencyTrace trace = ctx.panel.getLatestEfficiencyTrace();
        // Returns -1 when there is no trace or no level, so callers can tell "unknown" apart from
        // a fresh sample.
        if (trace == null || ctx.panel.getLevel() == null) return -1f;
        // Clamped at zero so that a trace stamped ahead of the current game time does not give a
        // negative age. At 20 ticks per second, 60 ticks gives 3 seconds.
        long age = Math.max(0L, ctx.panel.getLevel().getGameTime() - trace.computedAtTick);
        return age / 20f;
    }

    /** Why there is no grade and exactly what to do about it. */
    private void drawAwaiting(PanelSurface s, Rect r) {
        s.card(r, 8f, -15658216, -14407374);
        float cx = r.centerX();
        s.textCenterV("Health needs a live stress reading", cx, r.y + 22f, -6774611, 1f);
        s.textCenterV("Link a Stressometer and pick its Stats Link output", cx, r.y + 48f, -10524813, 1f);
        s.textCenterV("Give it a short warmup to learn the load", cx, r.y + 66f, -10524813, 1f);
        s.textCenterV("Scoring then keeps updating in the background", cx, r.y + 84f, -10524813, 1f);
    }

    private void drawGrade(PanelSurface s, EfficiencyScore score, GradeHistory history) {
        Rect a = gradeArea;
        if (a.isEmpty()) return;
        s.card(a, 8f, -15658216, -14407374);

        // A grade colour of 0 falls back to the default text colour. Otherwise the alpha byte is
        // forced to fully opaque so that an RGB-only value still shows.
        int gc = score.gradeColor() == 0 ? -1249550 : score.gradeColor() | 0xFF000000;
        float cx = a.centerX();
        float cy = a.y + a.h * 0.44f;
        float r = Math.min(a.w, a.h) * 0.30f;
        float thick = Math.max(5f, r * 0.16f);

        // Track, then the animated value.
        Shapes.arc(s, cx, cy, r, thick, -1.5707964f, 6.2831855f, -14407374);
        // The spring value maps to 0..1 of a full turn: 62.5 gives 0.625, and values outside
        // 0..100 are clamped.
        float frac = Math.max(0f, Math.min(1f, scoreSpring.value() / 100f));
        // Skips a near-zero sweep so that a score under 0.5 draws no sliver.
        if (frac > 0.005f) {
            Shapes.arc(s, cx, cy, r, thick, -1.5707964f, 6.2831855f * frac, gc);
        }

        s.textCenterV(score.grade() == null ? "-" : score.grade(), cx, cy - 4f, gc, 4f);
        s.textCenterV(String.format(Locale.ROOT, "%.1f / 100", scoreSpring.value()),
                cx, cy + r * 0.62f, -6774611, 1f);

        String phrase = gradeDescription(score.grade());
        if (!phrase.isEmpty()) s.textCenterV(phrase, cx, cy + r * 0.62f + 14f, -10524813, 0.75f);

        if (history != null) {
            String change = history.getSessionChangeText();
            if (change != null && !change.isEmpty()) {
                // The arrow and colour follow hasImproved, while the change text itself comes
                // unchanged from the history.
                boolean up = history.hasImproved();
                s.textCenterV((up ? "^ " : "v ") + change, cx, a.bottom() - 30f,
                        up ? -13315175 : -42425, 1f);
            }
            String best = history.getBestGrade();
            if (best != null && !best.isEmpty()) {
                s.textCenterV("best " + best + "  .  " + Math.round(history.getBestScore()),
                        cx, a.bottom() - 14f, -10524813, 0.75f);
            }
        }
    }

    private static String gradeDescription(String grade) {
        return grade == null ? "" : GradeScale.phraseFor(grade);
    }

    /** One bar per dimension. A dimension that is not known reads as "no data", not 0. */
    private void drawDimensions(PanelSurface s, EfficiencyScore score) {
        Rect a = dimsArea;
        if (a.isEmpty()) return;

        EfficiencyDimension[] dims = EfficiencyDimension.values();
        // Two columns, with enough rows for every dimension: five dimensions give (5+1)/2 = 3
        // rows, so six cells, and the last one stays empty.
        Rect[] cells = Layout.grid(a, 2, (dims.length + 1) / 2, 8f);

        // Also bounded by cells.length, so a grid returning fewer cells drops the extra dimensions
        // rather than overrunning the array.
        for (int i = 0; i < dims.length && i < cells.length; i++) {
            EfficiencyDimension d = dims[i];
            Rect cell = cells[i];
            s.card(cell, 8f, -15658216, -14407374);

            Rect inner = cell.inset(12f, 8f, 12f, 8f);
            float pct = Math.max(0f, Math.min(100f, score.getDimensionPercent(d)));
            boolean known = score.isKnown(d);
            int barColor = d.getBarColor() | 0xFF000000;
            // Unknown dimensions use the muted colour. Known ones under 30% are mixed halfway
            // toward it, and the rest keep their own bar colour.
            int shown = !known ? -10524813 : pct < 30f ? Tokens.mix(barColor, -10524813, 0.5f) : barColor;

            s.textV(d.getDisplayName(), inner.x, inner.centerY() - 6f,
                    known ? -1249550 : -10524813, 1f);
            s.textV("weight " + Math.round(d.getWeight() * 100f) + "%", inner.x, inner.centerY() + 6f,
                    -10524813, 0.75f);
            s.textRightV(known ? Math.round(pct) + "%" : "no data", inner.right(), inner.centerY() - 6f,
                    shown, 1f);

            Rect track = new Rect(inner.x, inner.bottom() - 4f, inner.w, 4f);
            Shapes.roundedRect(s, track, 2f, -14407374);
            if (known && pct > 0f) {
                // The filled bar is at least 2 units wide, so a known 1% on a 100-unit track still
                // shows 2 units.
                Shapes.roundedRect(s, track.withWidth(Math.max(2f, track.w * pct / 100f)), 2f, shown);
            }
        }
    }

    /** The session score history as a sparkline. */
    private void drawTrend(PanelSurface s, GradeHistory history) {
        Rect a = trendArea;
        // Below 40 units of height there is no room for the title and chart, so the section is not
        // drawn at all.
        if (a.isEmpty() || a.h < 40f) return;
        s.card(a, 8f, -15658216, -14407374);
        s.text(Text.track("Score over this session"), a.x + 12f, a.y + 6f, -10524813, 0.75f);

        Rect chart = a.inset(12f, 20f, 12f, 12f);
        if (chart.isEmpty()) return;

        float[] data = history == null ? null : history.getSparklineData(120);
        // A line needs at least two points, and n-1 is used as a divisor below.
        if (data == null || data.length < 2) {
            s.textCenterV("Collecting samples", chart.centerX(), chart.centerY(), -10524813, 1f);
            return;
        }

        Plot.grid(s, chart, 4);

        int n = data.length;
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float v = Math.max(0f, Math.min(100f, data[i]));
            // X positions spread evenly from left to right: with n = 3, the points fall at 0, 0.5
            // and 1 of the chart width.
            pts[i * 2] = chart.x + chart.w * (i / (float) (n - 1));
            // Y is measured up from the bottom: a value of 75 on a chart 80 high sits 60 units
            // above the bottom.
            pts[i * 2 + 1] = chart.bottom() - (v / 100f) * chart.h;
        }
        float last = Math.max(0f, Math.min(100f, data[n - 1]));
        // The colour is chosen from the last sample only: 75 and above, 45 to 75, and below 45
        // each get their own colour.
        int trend = last >= 75f ? -13315175 : last >= 45f ? -278748 : -42425;
        Shapes.areaFill(s, pts, n, chart.bottom(), Tokens.alpha(trend, 0.2f), Tokens.alpha(trend, 0f));
        Shapes.polyline(s, pts, n, 2f, trend);
        Plot.endpoint(s, pts[(n - 1) * 2], pts[(n - 1) * 2 + 1], 2f, trend);

        s.textV("0", chart.x, chart.bottom() - 6f, -10524813, 0.75f);
        s.textV("100", chart.x, chart.y - 2f, -10524813, 0.75f);
    }
}
