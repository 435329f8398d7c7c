/*
 * Draws a two-page client screen for a stats panel: a fixed page that lays out the efficiency
 * model's formulas and constants, and a live page that replays the panel's latest EfficiencyTrace
 * with each measured value put in. render picks the page from the shared liveTab flag, clips it to
 * the band between the tabs and the footer, and records how tall it came out, so mouseScrolled can
 * clamp that page's scroll offset. Every drawing helper takes a y coordinate and returns the y
 * just below what it drew, so each page is built by passing y through a chain of calls. Clicking a
 * tab rectangle or pressing Tab switches pages.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeScale;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Bolat Efficiency formula viewer and its live derivation.
 *
 * <p>{@link #renderLive} substitutes the sample the panel took, term by term, out of the
 * {@link EfficiencyTrace} held by the panel.
 */
@OnlyIn(Dist.CLIENT)
public class EfficiencyFormulaScreen extends Screen {

    /**
     * Colours are ARGB ints handed straight to fill and drawString, with alpha in the high byte.
     */
    private static final int BG = 0xEE0A0A0E;
    private static final int CARD_BG = 0xFF101418;
    private static final int BORDER = 0xFF2A2F44;
    private static final int TITLE_COL = 0xFF44AAFF;
    private static final int FORMULA = 0xFFCCDDFF;
    private static final int FORMULA_BG = 0xFF161C24;
    private static final int FORMULA_BORDER = 0xFF2A3145;
    private static final int EXPLAIN = 0xFF8899BB;
    private static final int PARAM = 0xFF88A0CC;
    private static final int VALUE_COL = 0xFF44CCC8;
    private static final int LABEL = 0xFF677899;
    private static final int DIM_COL = 0xFF99AACC;
    private static final int WARN_COL = 0xFFFF8844;
    private static final int UNKNOWN_COL = 0xFF707070;
    private static final int RULE_COL = 0xFF333C55;
    private static final int FOOT_COL = 0xFF444C66;

    /** Scroll rail, shown only when the content overflows. */
    private static final int SCROLLBAR = 0x45FFFFFF;

    private static final int TAB_ON_BG = 0xFF1C2636;
    private static final int TAB_OFF_BG = 0xFF13171E;
    private static final int TAB_ON_COL = 0xFF66CCFF;
    private static final int TAB_OFF_COL = 0xFF6A7A96;

    /** Highlight while the most recent sample is fresh. */
    private static final int PULSE_COL = 0xFF66FFCC;

    /** Value-column x, measured from the text content area. */
    private static final int VALUE_X = 148;

    /**
     * Height of the tab strip; contentTop, tab and mouseClicked all derive from it, so the
     * clickable area matches what is drawn.
     */
    private static final int TAB_H = 14;

    /** Remembered between opens. */
    private static boolean liveTab = false;

    /**
     * Source of both the latest score and the latest trace, read again on every frame, so both
     * pages follow new samples without the screen being reopened.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Screen that onClose goes back to.
     */
    private final Screen parentScreen;

    /**
     * Card rectangle, set in init from the window size and reused by every frame's layout.
     */
    private int panelX, panelY, panelW, panelH;

    /** Scroll offsets, one per tab so switching does not reset your place. */
    private final int[] scrollOffsets = new int[2];
    /**
     * Height of the last page drawn, written at the end of each render and read by mouseScrolled;
     * before the first frame it is 0, so scrolling clamps to 0.
     */
    private int contentHeight;

    /**
     * Tab geometry shared between drawing in tab and hit testing in mouseClicked.
     */
    private int modelTabX, liveTabX, tabY, tabW;

    /**
     * Tick of the trace pulsed last; a trace with a different
     * {@link EfficiencyTrace#computedAtTick} starts a short highlight.
     */
    private long lastTraceTick = Long.MIN_VALUE;

    /**
     * Wall-clock millisecond deadline for the pulse highlight, set by liveHeader when a new trace
     * arrives.
     */
    private long freshUntilMs;

    public EfficiencyFormulaScreen(StatsDisplayPanelBE panel, Screen parentScreen) {
        // Fixed title component; the visible heading is drawn separately in render.
        super(Component.literal("Bolat Efficiency Model"));
        this.panel = panel;
        this.parentScreen = parentScreen;
    }

    public EfficiencyFormulaScreen(StatsDisplayPanelBE panel, Screen parentScreen, boolean openOnLivePage) {
        this(panel, parentScreen);
        // This writes the static flag, so the chosen page also carries over to later opens built
        // with the two-argument constructor.
        liveTab = openOnLivePage;
    }

    @Override
    protected void init() {
        // Width is capped at 380 and keeps a 15px margin on each side. For a 500×300 window:
        // panelW = min(380, 470) = 380, panelX = 60, panelH = 280, tabW = min(96, 178) = 96, model
        // tab at x 68, live tab at x 168.
        panelW = Math.min(380, width - 30);
        panelH = height - 20;
        panelX = (width - panelW) / 2;
        panelY = 10;

        tabW = Math.min(96, (panelW - 24) / 2);
        modelTabX = panelX + 8;
        liveTabX = modelTabX + tabW + 4;
        tabY = panelY + 16;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the world first, then spreads the translucent BG wash over the whole window before
        // the opaque card is drawn on top.
        renderTransparentBackground(g);
        g.fill(0, 0, width, height, BG);

        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, CARD_BG);
        drawBorder(g, panelX, panelY, panelW, panelH, BORDER);

        int contentX = panelX + 8;
        int contentW = panelW - 16;
        int cx = panelX + panelW / 2;

        // The heading, tabs and footer are drawn outside the scissor box, so they stay fixed while
        // the page scrolls.
        g.drawCenteredString(font, "Bolat Efficiency Model  v2", cx, panelY + 5, TITLE_COL);
        tab(g, "Model", modelTabX, !liveTab);
        tab(g, "Live math", liveTabX, liveTab);

        // both tabs scroll
        int top = contentTop();
        // contentTop sits 4px below the tab strip and contentBottom 14px above the card's bottom
        // edge, which leaves room for the footer line.
        int bottom = contentBottom();
        // Scissoring keeps page content from drawing over the tabs or the footer while it is
        // scrolled; it has to be disabled again before the scrollbar and footer are drawn.
        g.enableScissor(panelX, top, panelX + panelW, bottom);
        // Pages start above the visible top by the current tab's offset, so scrolling moves the
        // whole page up.
        int y = top - scrollOffsets[liveTab ? 1 : 0];
        y = liveTab ? renderLive(g, contentX, y, contentW) : renderModel(g, contentX, y, contentW, cx);
        // Subtracting the same shifted start gives the page's own height, whatever the scroll; the
        // 10px adds a bottom margin so the last line can be scrolled fully clear of the footer.
        contentHeight = y - (top - scrollOffsets[liveTab ? 1 : 0]) + 10;
        g.disableScissor();
        scrollOffsets[liveTab ? 1 : 0] = Math.max(0,
                Math.min(Math.max(0, contentHeight - (bottom - top)), scrollOffsets[liveTab ? 1 : 0]));

        int track = bottom - top;
        // The thumb length is track²/contentHeight, at least 10px. With a 200px track and a 400px
        // page: thumb = 100, max = 200, and an offset of 100 puts the thumb 50px down the track.
        // max is positive whenever this branch runs, so the division is defined.
        if (contentHeight > track) {
            int thumb = Math.max(10, track * track / contentHeight);
            int max = contentHeight - track;
            int trackTop = top + (int) ((float) scrollOffsets[liveTab ? 1 : 0] / max * (track - thumb));
            g.fill(panelX + panelW - 4, trackTop, panelX + panelW - 1, trackTop + thumb, SCROLLBAR);
        }

        // Lists the three controls that mouseScrolled, keyPressed and onClose handle.
        g.drawCenteredString(font, "Scroll  |  Tab to switch  |  ESC to close", cx, panelY + panelH - 10,
                FOOT_COL);
    }

    /** The model page, read top to bottom. */
    private int renderModel(GuiGraphics g, int x, int y, int w, int cx) {
        // Sections stack in call order, because each call returns the y for the next; to add a
        // line, place its call where it belongs.
        g.drawCenteredString(font, "A damped system over six independent signals", cx, y, LABEL);
        y += 14;

        y = section(g, "Governing ODE", x, y, w);
        y = formula(g, "dE/dt = \u03b1\u00b7(E_eq \u2212 E) \u2212 \u03a8(t)", x, y, w);
        y += 2;
        y = explain(g, "E(t) \u2208 [0, 100] is the score, integrated not sampled", x, y);
        // These constants are literals in the display text, not values read from the scoring code,
        // so they change only when this text is edited.
        y = explain(g, String.format(Locale.ROOT, "\u03b1 = %.4f/s rising, %.3f/s falling (asymmetric)",
                0.0125f, 0.03f), x, y);
        y = explain(g, "Quick to report a fault, slow to agree it is fixed", x, y);
        y = explain(g, "Stepped as 1 \u2212 e^(\u2212\u03b1\u00b7\u0394t), exact for any interval", x, y);
        y = explain(g, String.format(Locale.ROOT,
                "First %d samples use a running average to converge fast", 15), x, y);
        y += 6;

        y = section(g, String.format(Locale.ROOT, "Equilibrium, power mean (\u03ba=%.1f)", 0.6f),
                x, y, w);
        y = formula(g, "E_eq = 100\u00b7[ \u03a3 (w\u1d62/W)\u00b7\u03a6\u1d62^\u03ba ]^(1/\u03ba)", x, y, w);
        y += 2;
        y = explain(g, "\u03ba = Bolat coefficient, which mean this is", x, y);
        y = explain(g, "  \u03ba=1 arithmetic (lenient), \u03ba\u21920 geometric (harsh)", x, y);
        y = explain(g, "W = \u03a3 w\u1d62 over the dimensions actually measured", x, y);
        y = explain(g, "An unmeasured dimension leaves the mean entirely.", x, y);
        y = explain(g, "It is not scored as zero: unknown is not failure.", x, y);
        y += 6;

        // one block per dimension, with its current reading when a grade exists
        y = section(g, EfficiencyDimension.values().length + " Dimensions", x, y, w);
        EfficiencyScore reading = panel.getLatestEfficiencyScore();
        // A grade of "?" counts as no score, so the per-dimension "now" readings are left out
        // altogether rather than shown as unknown.
        boolean hasScore = reading != null && !"?".equals(reading.grade());
        for (EfficiencyDimension d : EfficiencyDimension.values()) {
            // Passing null is what tells dimension to skip its reading line.
            y = dimension(g, d, hasScore ? reading : null, x, y, w);
        }
        y += 2;

        y = section(g, "Transient penalty \u03a8", x, y, w);
        y = formula(g, "\u03a8 = \u03b2\u2081\u00b7(du/dt)\u00b2 + \u03b2\u2082\u00b7severity(u)", x, y, w);
        y += 2;
        // Both figures print with no decimals, so 32.0 and 6.0 appear as 32 and 6.
        y = explain(g, String.format(Locale.ROOT, "\u03b2\u2081 = %.0f, capped at %.0f pts/s", 32.0f,
                6.0f), x, y);
        y = explain(g, String.format(Locale.ROOT, "\u03b2\u2082 = %.1f pts/s at full severity", 1.0f), x, y);
        y = explain(g, "Both terms are rates, multiplied by real elapsed time", x, y);
        y = explain(g, "severity is 0.5 at the line, 1.0 at 150% of capacity", x, y);
        y = explain(g, "A quarter swing of load in one sample costs about a point", x, y);
        y += 6;

        y = section(g, "Grade scale", x, y, w);
        // gradeTable returns the y below the threshold note, so the next section follows it
        // directly.
        y = gradeTable(g, x, y, w);
        y += 6;

        y = section(g, "Where the numbers are", x, y, w);
        y = explain(g, "The Live math tab runs this sample's arithmetic with", x, y);
        y = explain(g, "the measured values in place, term by term.", x, y);
        return y;
    }

    // ─────────────────────────── one dimension ───────────────────────────

    private int dimension(GuiGraphics g, EfficiencyDimension d, EfficiencyScore reading, int x, int y, int w) {
        // A dimension counts as known only when a reading exists and that reading marks it as
        // measured; this picks between the percentage and the "dropped from the mean" line.
        boolean known = reading != null && reading.isKnown(d);
        // Weight is shown as a whole percent, so a weight of 0.25 reads "w=25%".
        y = dimHeader(g, String.format(Locale.ROOT, "%s  %s  (w=%.0f%%)", d.getSymbol(), d.getDisplayName(),
                d.getWeight() * 100), d.getBarColor(), x, y);

        // The default branch draws no formula, so a dimension without a case here still gets its
        // header and reading line.
        switch (d) {
            case UTILIZATION -> {
                y = formula(g, "\u03a6_U(u) = ramp \u2192 1 \u2192 e^(\u2212((u\u2212u_hi)/s)\u00b2)", x, y, w);
                y = explain(g, String.format(Locale.ROOT,
                        "Perfect across the band u \u2208 [%.2f, %.2f]",
                        0.55f, 0.9f), x, y);
                y = explain(g, "u = stress / capacity, right now", x, y);
                y = explain(g, "Under-use is wasteful, overrun is broken, so the", x, y);
                y = explain(g, "curve rises gently and falls off a cliff", x, y);
            }
            case HEADROOM -> {
                y = formula(g, "\u03a6_H(h) = 1 \u2212 e^(\u2212h / 0.10)", x, y, w);
                y = explain(g, "h = 1 \u2212 (peak stress in window) / capacity", x, y);
                y = explain(g, "Measured against the worst demand, not the current", x, y);
                y = explain(g, "one, so a network that spikes to the ceiling", x, y);
                y = explain(g, "between samples cannot show a full margin", x, y);
            }
            case STABILITY -> {
                y = formula(g, "\u03a6_S(cv) = e^(\u2212cv\u00b2 / 0.020)", x, y, w);
                y = explain(g, "cv = \u03c3_\u03c9 / \u03bc_\u03c9, the RPM coefficient of variation", x, y);
                y = explain(g, "cv=0 \u2192 1.00, cv=10% \u2192 0.61, cv=20% \u2192 0.14", x, y);
                y = explain(g, "Unknown, not zero, with no RPM channel bound", x, y);
            }
            case UPTIME -> {
                y = formula(g, "dU/dt = ((1 \u2212 O(t)) \u2212 U) / \u03c4", x, y, w);
                y = explain(g, String.format(Locale.ROOT, "\u03c4 = %.0f s of memory", 300.0f), x, y);
                y = explain(g, "O(t) = 1 while overstressed, 0 otherwise", x, y);
                y = explain(g, "Seeded from observed history, so a panel placed on", x, y);
                y = explain(g, "a thrashing factory does not open by claiming 100%", x, y);
            }
            case SMOOTHNESS -> {
                y = formula(g, "\u03a6_V(cv) = e^(\u2212cv\u00b2 / 0.060)", x, y, w);
                y = explain(g, "cv of the stress draw itself, over the window", x, y);
                y = explain(g, "Three times looser than Rhythm: load is meant to", x, y);
                y = explain(g, "breathe, RPM is not", x, y);
                y = explain(g, "Separates a flat draw from a sawtooth at equal mean", x, y);
            }
            case RESILIENCE -> {
                y = formula(g, "\u03a6_R(t) = e^(\u2212t_longest / 30 s)", x, y, w);
                y = explain(g, "t_longest = longest unbroken overstress episode", x, y);
                y = explain(g, "Twenty one-second stalls and one twenty-second stall", x, y);
                y = explain(g, "are the same to Reliability and different faults.", x, y);
                y = explain(g, "This is the dimension that can tell them apart", x, y);
            }
            default -> {
            }
        }

        // the dimension's current reading, when a score is available
        if (reading != null) {
            // Shown only when a score was passed in, so the page holds no "now" lines until a real
            // grade exists.
            String now = known
                    ? String.format(Locale.ROOT, "  now: %.1f%%", reading.getDimensionPercent(d))
                    : "  now: no data, dropped from the mean";
            g.drawString(font, now, x + 8, y, known ? VALUE_COL : UNKNOWN_COL);
            y += 10;
        }
        // The 4px gap separates one dimension block from the next.
        return y + 4;
    }

    /** The letter grades with their thresholds. */
    private int gradeTable(GuiGraphics g, int x, int y, int w) {
        // grades sharing a colour are joined on one centred line
        int ry = y;
        // Accumulates the grades of one colour run; the run is drawn when the colour changes and
        // once more after the loop.
        StringBuilder line = new StringBuilder();
        // 0 means no run has started yet, so the first grade never triggers a flush.
        int lineColour = 0;
        for (int step = 0; step < GradeScale.count(); step++) {
            int colour = GradeScale.colorAt(step);
            // A change of colour ends the current run: it is drawn centred in its own colour, then
            // the builder is cleared for the next run.
            if (lineColour != 0 && colour != lineColour) {
                g.drawCenteredString(font, line.toString(), x + w / 2, ry, lineColour);
                ry += 11;
                line.setLength(0);
            }
            lineColour = colour;

            if (line.length() > 0) {
                line.append("  ");
            }
            // a grade without a floor is shown as below the previous grade's threshold
            float floor = GradeScale.minScoreAt(step);
            line.append(GradeScale.letterAt(step));
            // A positive floor prints as "≥" plus the floor cut to an int; a floor of 0 or below
            // prints as "<" plus the previous step's floor, so a last step after a floor of 40
            // reads "<40".
            line.append(floor > 0
                    ? "\u2265" + (int) floor
                    : "<" + (int) GradeScale.minScoreAt(step - 1));
        }
        // Draws the final run, which the loop never flushes because no colour change follows it.
        if (line.length() > 0) {
            g.drawCenteredString(font, line.toString(), x + w / 2, ry, lineColour);
            ry += 11;
        }
        // States the hysteresis margin as display text only; the value is a literal here.
        g.drawString(font, String.format(Locale.ROOT,
                "Letter holds until the score clears a boundary by %.1f", 0.6f), x + 8, ry, EXPLAIN);
        ry += 10;
        return ry;
    }

    // ─────────────────────────── the live page ───────────────────────────

    /**
     * Works through the sample the panel took, with the measured values substituted in,
     * term by term.
     *
     * @return the y coordinate below the derivation
     */
    private int renderLive(GuiGraphics g, int x, int y, int w) {
        // The trace carries every intermediate value of the last scoring step; all the arithmetic
        // below only prints those fields and never recomputes them.
        EfficiencyTrace t = panel.getLatestEfficiencyTrace();
        EfficiencyScore g2 = panel.getLatestEfficiencyScore();
        // With no trace yet, the page shows how to get a first sample and returns early;
        // contentHeight then reflects this short page.
        if (t == null) {
            y = section(g, "Nothing to work through yet", x, y, w);
            y = explain(g, "The model grades once a stress and a capacity channel", x, y);
            y = explain(g, "are both bound and have some history behind them.", x, y);
            y = explain(g, "Link a Stressometer through a Stats Link and give it", x, y);
            y = explain(g, "about a minute of running before the first sample.", x, y);
            return y + 6;
        }

        // liveHeader runs first and returns the y below its age bar, and the "Measured this
        // sample" rule is drawn there.
        y = section(g, "Measured this sample", x, liveHeader(g, t, x, y, w), w);

        y = kv(g, "capacity", fmt(t.capacitySU, 0) + " su", x, y, VALUE_COL);
        y = kv(g, "stress", fmt(t.stressSU, 0) + " su", x, y, VALUE_COL);
        y = kv(g, "u = stress / capacity", fmt(t.u, 4), x, y, VALUE_COL);
        y = kv(g, "peak stress in window", fmt(t.peakStressSU, 0) + " su", x, y, PARAM);
        y = kv(g, "peak u", fmt(t.peakU, 4), x, y, VALUE_COL);
        // Unknown inputs show a reason in the grey UNKNOWN_COL instead of a number, matching the
        // unknown kernels further down.
        y = kv(g, "rpm cv", t.rpmKnown ? fmt(t.rpmCv, 4) : "no channel bound", x, y,
                t.rpmKnown ? VALUE_COL : UNKNOWN_COL);
        y = kv(g, "stress cv", t.stressCvKnown ? fmt(t.stressCv, 4) : "too few samples", x, y,
                t.stressCvKnown ? VALUE_COL : UNKNOWN_COL);
        y = kv(g, "overstressed now", t.overstressed ? "yes" : "no", x, y,
                t.overstressed ? WARN_COL : VALUE_COL);
        y = kv(g, "longest episode", t.resilienceKnown
                ? fmt(t.longestOverstressRunSeconds, 1) + " s" : "no channel bound", x, y,
                t.resilienceKnown ? VALUE_COL : UNKNOWN_COL);
        // The overstressed fraction is listed only alongside a known episode length.
        if (t.resilienceKnown) {
            y = kv(g, "overstressed fraction", fmt(t.overstressRate * 100f, 1) + "%", x, y, PARAM);
        }
        y += 6;

        y = section(g, "Six kernels, with these numbers in", x, y, w);
        for (EfficiencyDimension d : EfficiencyDimension.values()) {
            y = liveDimension(g, d, t, x, y, w);
        }
        y += 4;

        y = section(g, "Weighted power mean", x, y, w);
        // Compares the weight actually applied against the sum over all dimensions; observability
        // is printed from the trace as a percentage.
        y = explain(g, String.format(Locale.ROOT, "W = %.3f of %.3f nominal  (observability %.0f%%)",
                t.totalWeight, EfficiencyDimension.weightSum(), t.observability * 100f), x, y);
        y = explain(g, "\u03a3 w'\u00b7\u03a6^\u03ba = " + fmt(t.meanSum, 5), x, y);
        // Shows the power-mean step with κ printed as 0.6, taking meanSum and the resulting
        // equilibrium from the trace.
        y = formula(g, String.format(Locale.ROOT, "E_eq = 100 \u00b7 %.5f^(1/%.1f) = %.2f",
                t.meanSum, 0.6f, t.equilibrium), x, y, w);
        y += 6;

        y = section(g, "Penalty \u03a8", x, y, w);
        // Without a previous u there is no rate of change, so the line explains why the transient
        // term is absent instead of printing a zero division.
        if (t.hasPreviousU()) {
            y = explain(g, String.format(Locale.ROOT, "du/dt = (%.4f \u2212 %.4f) / %.2f s = %+.5f /s",
                    t.u, t.previousU, t.safeDt(), t.duDt), x, y);
        } else {
            y = explain(g, "du/dt: no previous sample, so no transient term", x, y);
        }
        String swing = String.format(Locale.ROOT, "\u03b2\u2081\u00b7(du/dt)\u00b2 = %s pts/s", fmt(t.swingApplied, 4));
        // The cap note appears only when the applied swing term is below the raw one, meaning the
        // cap actually cut it.
        if (t.swingApplied < t.swingRaw) {
            swing += "  (capped from " + fmt(t.swingRaw, 2) + ")";
        }
        y = explain(g, swing, x, y);
        // The severity line appears only while overstressed; otherwise the overstress term is
        // stated as 0.
        y = explain(g, t.overstressed
                ? String.format(Locale.ROOT, "severity(%.3f) = %.3f \u2192 \u03b2\u2082\u00b7severity = %s pts/s",
                        t.u, t.severity, fmt(t.overstressPenalty, 3))
                : "not overstressed, so the overstress term is 0", x, y);
        y = explain(g, String.format(Locale.ROOT, "\u03a8 = %s pts/s,  \u03a8\u00b7\u0394t = %s pts",
                fmt(t.psi, 4), fmt(t.penaltyPoints, 4)), x, y);
        y += 6;

        y = section(g, "Integration of this step", x, y, w);
        y = explain(g, String.format(Locale.ROOT, "\u0394t = %.2f s  (%d ticks)%s",
                t.dtSeconds, t.elapsedTicks, t.stepClamped ? ", clamped from a longer gap" : ""), x, y);
        y = explain(g, String.format(Locale.ROOT, "\u03b1 = %.4f /s  (%s)", t.alpha,
                t.rising ? "rising, the slow rate" : "falling, the fast rate"), x, y);
        y = explain(g, t.warmStart
                ? String.format(Locale.ROOT, "blend = 1/(n+1) = %.5f  (warm start, sample %d of %d)",
                        t.relaxBlend, t.observations, 15)
                : String.format(Locale.ROOT, "blend = 1 \u2212 e^(\u2212\u03b1\u00b7\u0394t) = %.5f", t.relaxBlend), x, y);
        y = explain(g, String.format(Locale.ROOT, "relax: %.3f + %.5f\u00b7(%.3f \u2212 %.3f) = %.3f",
                t.ePrev, t.relaxBlend, t.equilibrium, t.ePrev, t.eRelaxed), x, y);
        y = explain(g, String.format(Locale.ROOT, "penalty: %.3f \u2212 %s = %.3f",
                t.eRelaxed, fmt(t.penaltyPoints, 4), t.eBeforeClamp), x, y);
        // The clamp line is shown only when the clamp moved the value by more than 0.0005, which
        // is about the smallest change the %.3f figures can show.
        if (Math.abs(t.eBeforeClamp - t.eNew) > 0.0005f) {
            y = explain(g, String.format(Locale.ROOT, "clamped into [0, 100] \u2192 %.3f", t.eNew), x, y);
        }
        y = explain(g, String.format(Locale.ROOT, "uptime memory: %.4f \u2192 %.4f",
                t.uptimeMemoryBefore, t.uptimeMemoryAfter), x, y);
        y += 2;

        // With no score, the grade is shown as "?" and the movement line falls back to VALUE_COL.
        int gradeColour = g2 != null ? g2.gradeColor() : VALUE_COL;
        String grade = g2 != null ? g2.grade() : "?";
        y = formula(g, String.format(Locale.ROOT, "E = %.2f   grade %s", t.eNew, grade), x, y, w);
        // Step movement is eNew − ePrev, with its sign always printed, so a drop of 0.42 reads
        // "moved -0.420".
        g.drawString(font, String.format(Locale.ROOT, "moved %+.3f this step, heading for %.2f",
                t.eNew - t.ePrev, t.equilibrium), x + 8, y, gradeColour);
        y += 12;
        g.drawString(font, String.format(Locale.ROOT, "samples taken: %d", t.observations),
                x + 8, y, LABEL);
        return y + 12;
    }

    /**
     * Stamps the sample with its age, and glows the bar for an instant when it is fresh, so
     * "is it moving" is legible without reading a number.
     */
    private int liveHeader(GuiGraphics g, EfficiencyTrace t, int x, int y, int w) {
        // Uses the game clock when a level is loaded; otherwise it falls back to the trace's own
        // tick, which makes the age 0.
        long now = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime() : t.computedAtTick;
        // Clamped to 0, so a trace stamped ahead of the current game time never shows a negative
        // age.
        long age = Math.max(0, now - t.computedAtTick);

        // a new trace starts the pulse
        if (t.computedAtTick != lastTraceTick) {
            // Any new computedAtTick starts a 400 ms pulse; lastTraceTick starts at
            // Long.MIN_VALUE, so the first trace seen also pulses.
            lastTraceTick = t.computedAtTick;
            freshUntilMs = System.currentTimeMillis() + 400;
        }
        boolean fresh = System.currentTimeMillis() < freshUntilMs;

        int row = y;
        // Age is in game ticks, divided by 20 to give seconds; 30 ticks reads "1.5 s ago".
        g.drawString(font, String.format(Locale.ROOT, "This sample, %.1f s ago", age / 20f), x + 2, row,
                fresh ? PULSE_COL : LABEL);
        String interval = String.format(Locale.ROOT, "every %.1f s", 2.0f);
        g.drawString(font, interval, x + w - font.width(interval) - 2, row, LABEL);
        row += 11;
        // The bar fills over 40 ticks, matching the "every 2.0 s" label beside it: after 30 ticks
        // it is 0.75 full, and it stays full once the age passes 40.
        float remaining = Math.max(0f, Math.min(1f, age / 40f));
        g.fill(x + 2, row, x + w - 2, row + 2, FORMULA_BG);
        g.fill(x + 2, row, x + 2 + (int) ((w - 4) * remaining), row + 2,
                fresh ? PULSE_COL : TAB_ON_COL);
        return row + 8;
    }

    /** One kernel, with its measured inputs and its result on one line. */
    private int liveDimension(GuiGraphics g, EfficiencyDimension d, EfficiencyTrace t, int x, int y, int w) {
        // The ordinal indexes the trace's per-dimension arrays (phi, weightApplied, term), so
        // those arrays follow the enum's declaration order.
        int i = d.ordinal();
        boolean known = t.isKnown(d);
        float phi = t.phi[i];

        // OR-ing in 0xFF000000 forces full alpha, so the swatch is opaque whatever alpha the
        // dimension's bar colour holds.
        g.fill(x + 2, y + 1, x + 5, y + 8, d.getBarColor() | 0xFF000000);
        g.drawString(font, d.getSymbol() + " " + kernelCall(d, t), x + 8, y, known ? DIM_COL : UNKNOWN_COL);

        String result = known ? "= " + fmt(phi, 4) : "unmeasured";
        g.drawString(font, result, x + w - font.width(result) - 2, y, known ? VALUE_COL : UNKNOWN_COL);

        int line = y + 10;
        if (known) {
            // applied weight and the term it contributes to the mean
            g.drawString(font, String.format(Locale.ROOT, "w' = %.3f   term = w'\u00b7\u03a6^\u03ba = %.4f",
                    t.weightApplied[i], t.term[i]), x + 12, line, EXPLAIN);
            line += 10;

            int barW = w - 16;
            g.fill(x + 12, line, x + 12 + barW, line + 2, FORMULA_BG);
            // phi is clamped to [0, 1] before it sets the bar width, so out-of-range values
            // neither overrun the track nor produce a negative width.
            g.fill(x + 12, line, x + 12 + (int) (barW * Math.max(0f, Math.min(1f, phi))), line + 2,
                    d.getBarColor() | 0xFF000000);
            line += 6;
        } else {
            // An unknown kernel gets this note in place of the weight line and bar, still 10px
            // tall.
            g.drawString(font, "dropped from the mean, weight redistributed", x + 12, line, UNKNOWN_COL);
            line += 10;
        }
        return line + 2;
    }

    /** A call-style label naming a dimension's measured inputs. */
    private static String kernelCall(EfficiencyDimension d, EfficiencyTrace t) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // dimension will not compile until it gets a label here.
        return switch (d) {
            case UTILIZATION -> "load(u=" + fmt(t.u, 3) + ")";
            case HEADROOM -> "reserve(peak u=" + fmt(t.peakU, 3) + ")";
            case STABILITY -> t.rpmKnown ? "rhythm(cv=" + fmt(t.rpmCv, 4) + ")" : "rhythm(no rpm)";
            case UPTIME -> "uptime memory after " + fmt(t.dtSeconds, 1) + " s";
            case SMOOTHNESS -> t.stressCvKnown ? "smoothness(cv=" + fmt(t.stressCv, 4) + ")" : "smoothness(no cv)";
            case RESILIENCE -> t.resilienceKnown
                    ? "resilience(" + fmt(t.longestOverstressRunSeconds, 1) + " s)" : "resilience(no episodes)";
        };
    }

    /** Fixed-point with the given number of decimals, in the root locale. */
    private static String fmt(float v, int digits) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale, so
        // fmt(0.5f, 2) is always "0.50".
        return String.format(Locale.ROOT, "%." + digits + "f", v);
    }

    // ─────────────────────────── scaffolding ───────────────────────────

    private int contentTop() {
        // First usable y below the tab strip, with a 4px gap.
        return tabY + TAB_H + 4;
    }

    private int contentBottom() {
        return panelY + panelH - 14;
    }

    /**
     * Visible page height; mouseScrolled subtracts it from contentHeight to find how far the page
     * may scroll.
     */
    private int trackHeight() {
        return contentBottom() - contentTop();
    }

    /** A switchable tab. */
    private void tab(GuiGraphics g, String label, int x, boolean active) {
        // The active tab gets the lighter fill and an accent border; the inactive one reuses the
        // card border colour.
        g.fill(x, tabY, x + tabW, tabY + TAB_H, active ? TAB_ON_BG : TAB_OFF_BG);
        drawBorder(g, x, tabY, tabW, TAB_H, active ? TAB_ON_COL : BORDER);
        g.drawCenteredString(font, label, x + tabW / 2, tabY + 3, active ? TAB_ON_COL : TAB_OFF_COL);
    }

    private int section(GuiGraphics g, String title, int x, int y, int w) {
        // Draws a 1px rule 4px down and the title 7px down, then leaves 19px in total before the
        // first line of the section.
        g.fill(x, y + 4, x + w, y + 5, RULE_COL);
        g.drawString(font, title, x + 2, y + 7, TITLE_COL);
        return y + 19;
    }

    private int formula(GuiGraphics g, String text, int x, int y, int w) {
        // Centres the text in width w and boxes it with 4px of side padding and an 11px-tall
        // frame; the returned y leaves 2px below the frame.
        int tw = font.width(text);
        int fx = x + (w - tw) / 2;
        g.fill(fx - 4, y - 1, fx + tw + 4, y + 10, FORMULA_BG);
        drawBorder(g, fx - 4, y - 1, tw + 8, 11, FORMULA_BORDER);
        g.drawString(font, text, fx, y, FORMULA);
        return y + 13;
    }

    /** A two-column row: the quantity on the left, its measured value on the right. */
    private int kv(GuiGraphics g, String label, String value, int x, int y, int valueColor) {
        // Values all start at the fixed VALUE_X offset, so the value column lines up whatever the
        // label's length.
        g.drawString(font, label, x + 8, y, PARAM);
        g.drawString(font, value, x + VALUE_X, y, valueColor);
        return y + 10;
    }

    /** Flush-left, 8px in — one level under the section rule. */
    private int explain(GuiGraphics g, String text, int x, int y) {
        g.drawString(font, text, x + 8, y, EXPLAIN);
        return y + 10;
    }

    private int dimHeader(GuiGraphics g, String text, int barColor, int x, int y) {
        // Same opaque swatch as liveDimension, with 12px advanced so the formula box below it has
        // room.
        g.fill(x + 2, y + 1, x + 5, y + 8, barColor | 0xFF000000);
        g.drawString(font, text, x + 8, y, DIM_COL);
        return y + 12;
    }

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Four 1px fills, top, bottom, left, right, all inside the w×h rectangle.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button inside the tab strip's row switches pages, with inclusive edges;
        // every other click goes to the base screen.
        if (button == 0 && my >= tabY && my <= tabY + TAB_H) {
            if (mx >= modelTabX && mx <= modelTabX + tabW) {
                liveTab = false;
                return true;
            }
            if (mx >= liveTabX && mx <= liveTabX + tabW) {
                liveTab = true;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 258 = GLFW_KEY_TAB
        if (keyCode == 258) {
            // Toggles the static flag, so the next frame draws the other page at that page's own
            // remembered scroll offset.
            liveTab = !liveTab;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        int index = liveTab ? 1 : 0;
        // The limit uses the height measured on the last frame; a page shorter than the track
        // gives 0, which pins the offset at the top.
        int max = Math.max(0, contentHeight - trackHeight());
        // 14px per notch
        scrollOffsets[index] -= (int) (scrollY * 14);
        // The clamp keeps the offset in [0, max], so render's thumb position stays within the
        // track.
        scrollOffsets[index] = Math.max(0, Math.min(max, scrollOffsets[index]));
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, rather than closing every screen.
        minecraft.setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen, so new samples can keep
        // arriving while it is open.
        return false;
    }
}
