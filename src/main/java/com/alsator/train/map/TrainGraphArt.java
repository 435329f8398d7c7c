/*
 * Paints a time-distance diagram for one line of a RailMap onto a PanelSurface and returns the
 * screen rectangles it used. draw() splits the bounds into a label gutter, a plot and an axis
 * strip. It then paints in a fixed back-to-front order: forecast wash, stop bands, grid, stop
 * rules and names, dashed forecasts, recorded runs, the NOW line, crossing marks, cursor and
 * footer. Every time-to-x and chainage-to-y mapping goes through TrainGraphView.xOf and yOf, so
 * forecasts, recordings and labels share one scale. A per-thread Scratch is reset at the start of
 * each draw and carries buffers, forecast pieces, crossings and placed labels between the steps,
 * so forecasts must be built before crossings are searched.
 */
package com.alsator.train.map;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * TrainGraphArt: paints one line as a time-distance diagram.
 *
 *  - The left GUTTER holds every station name, outside the plot and on the
 *    plot's vertical scale, so a label sits against the stop it names.
 *  - Y is chainage along the line, either evenly spaced by stop or to scale.
 *  - X is time. Everything right of NOW is forecast and sits under a faint
 *    wash; the NOW line is drawn over it.
 *  - Recorded runs are solid lines, forecast runs are dashed.
 *  - Where two services' forecasts cross, the crossing is marked.
 *
 * All geometry runs on floats.
 *
 * Hit-testing needs what was drawn, so draw() records it into {@link Frame}.
 */
public final class TrainGraphArt {
    /**
     * Holds static drawing code only, so it is never instantiated.
     */
    private TrainGraphArt() {
    }

    // width of the station-label gutter
    private static final float GUTTER_MIN = 48f, GUTTER_MAX = 156f;
    // the time axis under the plot
    private static final float AXIS_H = 26f;
    // vertical padding above and below the stops inside the plot
    private static final float LANE_PAD = 9f;
    // minimum vertical gap between drawn station labels
    private static final float LABEL_MIN_GAP = 9f;
    // minimum pixel spacing between time-grid lines
    private static final float GRID_MIN_PX = 44;
    // a chainage jump larger than this fraction of the line's total is drawn as
    // a break rather than a line across the plot
    private static final float WRAP_FRACTION = 0.55f;
    // "nice" time steps for the grid, in seconds
    private static final int[] TIME_STEPS = {10, 15, 30, 60, 120, 300, 600, 1800};
    /**
     * Caps the points in one train's forecast, counting the starting point and any wrap restart
     * points.
     */
    private static final int MAX_PLANNED_POINTS = 14;
    /**
     * Bounds the pairwise crossing search, which grows with the square of the number of forecast
     * pieces compared.
     */
    private static final int MAX_CONFLICT_TRAINS = 12;

    /** scratch, so a series polls into one buffer instead of allocating per tick */
    private static final class Scratch {
        /**
         * Reused x,y pair buffer for recorded polylines; 1024 floats hold 512 points before it has
         * to grow.
         */
        float[] points = new float[1024];
        /**
         * planned, plannedOwner and plannedCount are parallel: index i in each describes one
         * dashed piece, so entries must always be added together, as push does.
         */
        final List<float[]> planned = new ArrayList<>();
        final List<UUID> plannedOwner = new ArrayList<>();
        final List<Integer> plannedCount = new ArrayList<>();
        /**
         * Each crossing is {x, y, flag}, where the flag is 1 for opposing segments and 0
         * otherwise.
         */
        final List<float[]> conflicts = new ArrayList<>();
        /**
         * Boxes of train names already placed this frame, checked so later names do not stack on
         * earlier ones.
         */
        final List<Rect> labels = new ArrayList<>();

        /**
         * Grows to at least the requested length and at least doubles, for example 1024 asked for
         * 1030 becomes 2048; copyOf keeps the existing points, and callers must use the returned
         * array.
         */
        float[] ensure(int floats) {
            if (points.length < floats) {
                points = Arrays.copyOf(points, Math.max(floats, points.length * 2));
            }
            return points;
        }

        /**
         * Clears the lists but keeps the points array, so its grown capacity carries into later
         * frames.
         */
        void reset() {
            planned.clear();
            plannedOwner.clear();
            plannedCount.clear();
            conflicts.clear();
            labels.clear();
        }
    }

    /**
     * Each thread gets its own Scratch, so draws on different threads never share buffers or
     * lists.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** What was drawn, so the panel can hit-test it. All screen space. */
    public record Frame(Rect gutter, Rect plot, Rect lane, Rect axis) {
        /**
         * Returned whenever nothing was plotted; all four rectangles are empty, so hit-tests find
         * nothing.
         */
        public static final Frame EMPTY = new Frame(Rect.EMPTY, Rect.EMPTY, Rect.EMPTY, Rect.EMPTY);
    }

    /**
     * Lays out the regions, paints every layer in order and returns the rectangles used, or
     * Frame.EMPTY when there is no map, no line, no chainage or no room.
     */
    public static Frame draw(PanelSurface s, Rect bounds, RailMap map, TrainGraphView view) {
        if (bounds.isEmpty() || map == null) return Frame.EMPTY;

        // Runs before view.line() is read, because that index feeds both the chainage lookup and
        // the line lookup below.
        view.ensureLine(map);
        LineChainage chain = RailHistory.chainage(map, view.line());

        // An index outside the map's lines yields null rather than an exception, and draw then
        // shows the empty-state message.
        RailMap.Line line = view.line() >= 0 && view.line() < map.lines().size()
                ? map.lines().get(view.line()) : null;

        if (line == null || chain.isEmpty()) {
            drawNothingToGraph(s, bounds, map);
            return Frame.EMPTY;
        }

        // The gutter is sized first, because the plot and axis take whatever width remains.
        float gutterW = gutterWidth(s, chain, bounds);
        float axisH = AXIS_H;
        // Gutter and plot share the same top and height, so a station name sits level with its
        // rule; for example, bounds 400x300 with a 100 px gutter give a 300x274 plot and a 300x26
        // axis strip.
        Rect gutter = new Rect(bounds.x, bounds.y, gutterW, bounds.h - axisH);
        Rect plot = new Rect(bounds.x + gutterW, bounds.y, bounds.w - gutterW, bounds.h - axisH);
        Rect axis = new Rect(bounds.x + gutterW, bounds.bottom() - axisH, bounds.w - gutterW, axisH);

        // Below 40 px in either direction only a message is drawn, and no regions are returned for
        // hit-testing.
        if (plot.w < 40 || plot.h < 40) {
            s.textCenterV("Too small for a diagram", bounds.centerX(), bounds.centerY(), -10524813, 0.75f);
            return Frame.EMPTY;
        }
        // The lane is inset LANE_PAD at top and bottom so terminal stops clear the plot edge, and
        // clamped to at least 1 px; for example, a 60 px plot gives a 42 px lane.
        Rect lane = new Rect(plot.x, plot.y + LANE_PAD, plot.w, Math.max(1f, plot.h - LANE_PAD * 2));
        // May be NaN before anything is recorded; the wash, recorded, forecast and cursor steps
        // each check for that.
        float now = RailHistory.latestTime();
        Scratch scr = SCRATCH.get();
        // The lists persist from this thread's previous frame, so they are cleared before any step
        // adds to them.
        scr.reset();

        // ---- 1. the forecast side of NOW: washed, not cut off ----
        drawFutureWash(s, plot, view, now);

        // ---- 2. alternating stop bands, faint ----
        drawStopBands(s, plot, lane, chain, view);

        // ---- 3. time grid, then rules + station names in the left GUTTER ----
        if (view.showGrid()) drawTimeGrid(s, plot, axis, view, now);
        drawStopRules(s, gutter, plot, lane, chain, view);

        // One snapshot is shared by the forecast and recorded steps, so both see the same train
        // states.
        RailSnapshot snap = map.snapshot();

        // ---- 4. planned future: dashed, drawn before the recorded line ----
        if (view.showPlanned()) {
            // Forecast pieces are built into scratch before drawing, because the crossing search
            // later reads them; with forecasts off there are no pieces and so no crossings.
            buildPlanned(map, chain, view, snap, plot, lane, now, scr);
            drawPlanned(s, plot, map, view, scr);
        }

        // ---- 5. recorded service ----
        drawRecorded(s, plot, lane, map, chain, view, snap, now, scr);

        // ---- 6. NOW, over the wash ----
        drawNowLine(s, plot, view, now);

        // ---- 7. crossing marks between planned services ----
        if (view.showConflicts()) {
            // Runs after the recorded lines and the NOW line, so the marks sit on top of both.
            findConflicts(scr, plot);
            drawConflicts(s, plot, scr);
        }

        // ---- 8. cursor: a time (right) and a place (up) on the one shared scale ----
        drawCursor(s, plot, lane, chain, view, now);

        // ---- 9. footer strip ----
        drawFooter(s, axis, map, line, chain, view);

        // Returned so the panel can map pointer positions back onto the same regions that were
        // painted.
        return new Frame(gutter, plot, lane, axis);
    }

    /**
     * Chooses the message by whether the snapshot has any trains at all.
     */
    private static void drawNothingToGraph(PanelSurface s, Rect bounds, RailMap map) {
        boolean trains = !map.snapshot().trains().isEmpty();
        s.textCenterV(trains ? "No scheduled service to graph" : "No trains on the network",
                bounds.centerX(), bounds.centerY() - 10, -6774611, 1.0f);
        s.textCenterV(trains
                        ? "A diagram plots one service against time. Give a train a schedule with two or more stops."
                        : "Assemble a train and give it a schedule to see it here.",
                bounds.centerX(), bounds.centerY() + 8, -10524813, 0.75f);
    }

    // ================================================================ the wash

    /** The forecast side is washed with a flat translucent fill. */
    private static void drawFutureWash(PanelSurface s, Rect plot, TrainGraphView view, float now) {
        // Without a recorded time there is no NOW, so nothing is washed.
        if (Float.isNaN(now)) return;
        // xOf is asked for NOW itself, so the result follows the view's pan and zoom and may fall
        // outside the plot on either side.
        float nowX = view.xOf(now, now, plot.x, plot.w);
        // from NOW to the right edge -- which is the FUTURE side whenever the
        // right edge is past now, and otherwise there is nothing to wash
        float x0 = Math.max(plot.x, nowX);
        // With a plot from 100 to 400: NOW at 250 washes 250 to 400, NOW at 500 washes nothing,
        // and NOW at -20 washes the whole plot.
        if (x0 >= plot.right()) return;
        Shapes.rect(s, x0, plot.y, plot.right() - x0, plot.h, Tokens.alpha(-16119026, 0.42f));
    }

    /**
     * Takes the widest stop name at scale 0.75 plus 12 px, clamped; for example, a 200 px name in
     * a 300 px panel gives max(48, min(156, 99, 212)) = 99, and a 20 px name gives 48.
     */
    private static float gutterWidth(PanelSurface s, LineChainage chain, Rect bounds) {
        float want = 0;
        for (int i = 0; i < chain.stopCount(); i++) {
            RailMap.Node node = chain.node(i);
            if (node != null) want = Math.max(want, s.textWidth(node.name, 0.75f));
        }
        // a bounded fraction of the panel, so a long name cannot crowd the plot
        // into insignificance
        return Math.max(GUTTER_MIN, Math.min(Math.min(GUTTER_MAX, bounds.w * 0.33f), want + 12));
    }

    /**
     * Shades every other gap between stops (0 to 1, 2 to 3, and so on); with an odd stop count the
     * last stop has no partner and gets no band.
     */
    private static void drawStopBands(PanelSurface s, Rect plot, Rect lane, LineChainage chain, TrainGraphView view) {
        int band = Tokens.alpha(-1249550, 0.022f);
        for (int i = 0; i + 1 < chain.stopCount(); i += 2) {
            float y0 = view.yOf(chain.chain[i], chain, lane.y, lane.h);
            float y1 = view.yOf(chain.chain[i + 1], chain, lane.y, lane.h);
            // If the two stops map to the same y or in reverse, the band is drawn 1 px tall.
            Shapes.rect(s, plot.x, y0, plot.w, Math.max(1f, y1 - y0), band);
        }
    }

    private static void drawStopRules(PanelSurface s, Rect gutter, Rect plot, Rect lane,
                                      LineChainage chain, TrainGraphView view) {
        int stops = chain.stopCount();
        // Names are chosen before the loop, so every stop gets a rule but only the kept stops get
        // a name.
        boolean[] drawLabel = pickLabels(chain, view, lane, stops);

        for (int i = 0; i < stops; i++) {
            float y = view.yOf(chain.chain[i], chain, lane.y, lane.h);
            RailMap.Node node = chain.node(i);
            // Terminal here means first or last in chainage order, independent of the node's
            // terminus flag.
            boolean terminal = i == 0 || i == stops - 1;
            boolean interchange = node != null && node.isInterchange();

            // a faint full rule per stop, heavier at the terminals, plus a small
            // tick at the plot edge that stands out for interchanges
            s.hairlineH(plot.x, y, plot.w,
                    Tokens.alpha(terminal ? -13486012 : -14407374, terminal ? 0.95f : 0.65f));
            // A 3 px tick just left of the plot edge, inside the gutter.
            Shapes.rect(s, plot.x - 3, y - 0.5f, 3, 1, Tokens.alpha(interchange ? -41840 : -13486012, 0.8f));

            if (drawLabel[i] && node != null) {
                // The label colour is picked in order: a train present at the node first, then an
                // interchange, then the default.
                int ink = node.presentTrain() != null ? -13315175 : (interchange ? -6774611 : -10524813);
                // right-aligned against the plot, inside the gutter whatever the
                // name's length
                s.textRightV(Text.truncate(s, node.name, gutter.w - 8, 0.75f), gutter.right() - 5, y, ink, 0.75f);
            }
        }
    }

    /** Greedy decluttering: anchors outrank generic stops, the rest top then bottom. */
    private static boolean[] pickLabels(LineChainage chain, TrainGraphView view, Rect lane, int stops) {
        // Stops on the ends of the line rank 2, interchange or terminus nodes rank 1, and others
        // rank 0. Levels are visited from highest down, and within a level in stop order; a stop
        // is kept only if no kept stop lies within LABEL_MIN_GAP. For example, y 10, 15 and 30 at
        // ranks 2, 0 and 2 keep 10 and 30, and 15 is dropped because it is 5 px from 10.
        boolean[] keep = new boolean[stops];
        int[] priority = new int[stops];
        for (int i = 0; i < stops; i++) {
            RailMap.Node node = chain.node(i);
            priority[i] = i == 0 || i == stops - 1 ? 2 : (node != null && (node.isInterchange() || node.terminus) ? 1 : 0);
        }
        for (int level = 2; level >= 0; level--) {
            for (int i = 0; i < stops; i++) {
                // Already-kept stops are skipped, and only stops of the current rank are tried in
                // this pass.
                if (priority[i] != level || keep[i]) continue;
                float y = view.yOf(chain.chain[i], chain, lane.y, lane.h);
                boolean free = true;
                for (int j = 0; j < stops; j++) {
                    if (!keep[j]) continue;
                    if (Math.abs(view.yOf(chain.chain[j], chain, lane.y, lane.h) - y) < LABEL_MIN_GAP) {
                        free = false;
                        break;
                    }
                }
                if (free) keep[i] = true;
            }
        }
        return keep;
    }

    /**
     * Picks the smallest entry of TIME_STEPS whose on-screen spacing reaches GRID_MIN_PX, or 1800
     * if none does. For example, 600 s past plus 120 s future over 360 px is 0.5 px/s, so 120 s is
     * the first step that reaches 60 px.
     */
    private static void drawTimeGrid(PanelSurface s, Rect plot, Rect axis, TrainGraphView view, float now) {
        float past = view.span(), future = view.future();
        float spanS = past + future;
        // At least one second of span, so the division never reaches zero.
        float pxPerS = plot.w / Math.max(1f, spanS);
        int step = TIME_STEPS[TIME_STEPS.length - 1];
        for (int s2 : TIME_STEPS) {
            if (s2 * pxPerS >= GRID_MIN_PX) {
                step = s2;
                break;
            }
        }
        // only the ticks between the visible left and right edges
        float visLeft = view.leftEdgeTime(now);
        float visRight = view.rightEdgeTime(now);
        // Ticks are anchored on NOW at now + k*step, so NOW is always k = 0 and labels read as
        // round offsets; for example, visLeft = now - 700 with step 120 gives k0 = ceil(-5.83) =
        // -5.
        int k0 = (int) Math.ceil((visLeft - now) / step);
        int k1 = (int) Math.floor((visRight - now) / step);
        for (int k = k0; k <= k1; k++) {
            float t = now + k * step;
            float x = view.xOf(t, now, plot.x, plot.w);
            // Every fifth tick counted from NOW is major; this also holds for negative k, since -5
            // % 5 is 0.
            boolean major = k % 5 == 0;
            if (k != 0) s.hairlineV(x, plot.y, plot.h, Tokens.alpha(-14407374, major ? 0.85f : 0.42f));
            // the tick at NOW itself is left to the NOW line; minor ticks are
            // labelled only when there is room
            if (k != 0 && (major || step * pxPerS >= 34)) {
                // Labels are offsets from NOW, placed 3 px below the top of the axis strip.
                s.textCenter(offsetLabel(k * (float) step), x, axis.y + 3,
                        Tokens.alpha(-10524813, major ? 0.9f : 0.6f), 0.75f);
            }
        }
    }

    /** Offsets from NOW in seconds and minutes, not clock times. */
    private static String offsetLabel(float seconds) {
        // For example, -45 gives "-45s", 120 gives "+2m" and 90 gives "+1:30"; zero gives "+0s".
        float a = Math.abs(seconds);
        String sign = seconds < 0 ? "-" : "+";
        if (a < 60) return sign + Math.round(a) + "s";
        // Within half a second of a whole minute the value prints as minutes, so 120.3 becomes
        // "+2m".
        if (a % 60 < 0.5f) return sign + Math.round(a / 60) + "m";
        return String.format(Locale.ROOT, "%s%d:%02d", sign, (int) (a / 60), Math.round(a % 60));
    }

    // ================================================================ NOW

    private static void drawNowLine(PanelSurface s, Rect plot, TrainGraphView view, float now) {
        // One pixel of slack either side, so a NOW that falls exactly on an edge is still drawn.
        float x = view.xOf(now, now, plot.x, plot.w);
        if (Float.isNaN(x) || x < plot.x - 1 || x > plot.right() + 1) return;
        Shapes.rect(s, x - 0.5f, plot.y, 1, plot.h, Tokens.alpha(-41840, 0.55f));
        // The pill reads NOW when the view is live and THEN otherwise.
        String label = view.live() ? "NOW" : "THEN";
        float pw = s.textWidth(label, 0.75f) + 10f;
        // The pill is centred on the line but clamped inside the plot; if it is wider than the
        // plot, its left edge stays at plot.x.
        Rect pill = new Rect(Math.max(plot.x, Math.min(x - pw * 0.5f, plot.right() - pw)), plot.y - 1, pw, 12);
        s.card(pill, 6f, Tokens.alpha(-16119026, 0.92f), Tokens.alpha(-41840, 0.5f));
        s.textCenterV(label, pill.centerX(), pill.centerY(), -41840, 0.75f);
    }

    // ================================================================ recorded

    private static void drawRecorded(PanelSurface s, Rect plot, Rect lane, RailMap map,
                                     LineChainage chain, TrainGraphView view, RailSnapshot snap,
                                     float now, Scratch scr) {
        // Before any time is recorded there is nothing to trace, so a message takes the place of
        // the lines.
        if (Float.isNaN(now)) {
            s.textCenterV("Recording. The diagram fills in as the trains run.",
                    plot.centerX(), plot.centerY(), -10524813, 0.75f);
            return;
        }
        // draw has already checked that view.line() is in range, so this lookup does not fail.
        RailMap.Line line = map.lines().get(view.line());
        float winL = view.leftEdgeTime(now), winR = view.rightEdgeTime(now);

        for (UUID id : line.trains) {
            RailHistory.Series series = RailHistory.of(id);
            // A polyline needs at least two samples.
            if (series == null || series.size() < 2) continue;
            RailSnapshot.TrainState ts = snap.train(id);
            int color = trainColor(ts, id);
            boolean sel = id.equals(view.selectedTrain());
            // selection dims everything else, so "this one train" is never lost in
            // the noise of twelve
            boolean dim = view.selectedTrain() != null && !sel;
            float w = sel ? 2.4f : 1.45f;

            // The dimmed or full colour computed here is passed to both the trace and the head, so
            // they always match.
            drawSeries(s, plot, lane, chain, view, series, now, winL, winR,
                    dim ? Tokens.alpha(color, 0.22f) : color, w, scr);
            // Hold marks are left off dimmed trains.
            if (view.showHolds() && !dim) drawHolds(s, plot, lane, chain, view, series, now, winL, winR);
            drawHead(s, plot, lane, chain, view, series, ts, now, winL, winR,
                    dim ? Tokens.alpha(color, 0.22f) : color, sel, scr);
        }
    }

    /** Breaks instead of drawing a time reversal across the screen. */
    private static void drawSeries(PanelSurface s, Rect plot, Rect lane, LineChainage chain,
                                   TrainGraphView view, RailHistory.Series series, float now,
                                   float winL, float winR, int color, float width, Scratch scr) {
        // With a total chainage of 1000, any step longer than 550 between samples breaks the line.
        float wrap = chain.total * WRAP_FRACTION;
        // Runs are flushed to polyline whenever they break, so the buffer never holds more than
        // one run.
        float[] buf = scr.ensure(series.size() * 2);
        int n = 0;
        float prevT = Float.NaN, prevC = Float.NaN;
        for (int i = 0; i < series.size(); i++) {
            float t = series.time(i);
            // clip to the window with a little margin, so a zoomed-in frame does
            // not pay to draw ten minutes of a ten-hour line
            if (t < winL - 4 || t > winR + 4) {
                if (n > 1) s.polyline(buf, n, width, color);
                n = 0;
                prevT = Float.NaN;
                continue;
            }
            float c = series.chain(i);
            // data gap, reversal, or a new run between separate recordings: break
            // rather than bridging across state the recorder never had
            boolean gap = !Float.isNaN(prevT) && (t - prevT > 4f
                    || Math.abs(c - prevC) > wrap);
            // After a break, the current sample starts the new run.
            if (gap) {
                if (n > 1) s.polyline(buf, n, width, color);
                n = 0;
            }
            // Re-reading the buffer keeps buf on the current array should ensure ever hand back a
            // new one.
            buf = scr.ensure((n + 1) * 2);
            buf[n * 2] = view.xOf(t, now, plot.x, plot.w);
            buf[n * 2 + 1] = view.yOf(c, chain, lane.y, lane.h);
            n++;
            prevT = t;
            prevC = c;
        }
        // The last run is flushed here; a run of a single point is never drawn.
        if (n > 1) s.polyline(buf, n, width, color);
    }

    /** Where the train was waiting, rather than merely slow. */
    private static void drawHolds(PanelSurface s, Rect plot, Rect lane, LineChainage chain,
                                  TrainGraphView view, RailHistory.Series series, float now,
                                  float winL, float winR) {
        // prev starts at 0, so a series that begins already in state 2 is marked at its first
        // sample.
        byte prev = 0;
        for (int i = 0; i < series.size(); i++) {
            byte st = series.state(i);
            float t = series.time(i);
            // state 2 is a hold; mark only where one begins
            boolean start = st == 2 && prev != 2;
            // Unlike the trace, the window is not widened by a margin here.
            if (start && t >= winL && t <= winR) {
                float x = view.xOf(t, now, plot.x, plot.w);
                float y = view.yOf(series.chain(i), chain, lane.y, lane.h);
                // A 1x7 tick centred on the point where the hold begins.
                Shapes.rect(s, x - 0.5f, y - 3.5f, 1, 7, Tokens.alpha(-278748, 0.9f));
            }
            prev = st;
        }
    }

    /**
     * Draws the head at the series' latest sample rather than at NOW, and draws nothing when that
     * sample is off-window.
     */
    private static void drawHead(PanelSurface s, Rect plot, Rect lane, LineChainage chain,
                                 TrainGraphView view, RailHistory.Series series, RailSnapshot.TrainState ts,
                                 float now, float winL, float winR, int color, boolean sel, Scratch scr) {
        float t = series.latestTime();
        if (Float.isNaN(t) || t < winL || t > winR) return;
        float x = view.xOf(t, now, plot.x, plot.w);
        float y = view.yOf(series.latestChain(), chain, lane.y, lane.h);
        // leading carriage: a ring, so the head reads against the line crossing it
        Shapes.circle(s, x, y, sel ? 4.2f : 3.0f, Tokens.alpha(-16119026, 0.85f));
        Shapes.circle(s, x, y, sel ? 3.0f : 2.0f, color);

        // Without a snapshot state there is no halo and no name.
        if (ts == null) return;
        // an unhealthy train gets a faint red halo
        if (ts.unhealthy()) {
            Shapes.circle(s, x, y, 6f, Tokens.alpha(-42425, 0.3f));
        }
        // identity beside the head, at the first offset that does not stack on
        // another train's label; with a selection, only the selected train
        if (!sel && view.selectedTrain() != null) return;
        String name = Text.truncate(s, ts.name, 76, 0.75f);
        float tw = s.textWidth(name, 0.75f);
        // Names sit left of the head; if one would cross the plot's left edge it is dropped.
        if (x - tw - 10 < plot.x) return;
        float py = y;
        // Offsets from the head are tried in this order; the first box that stays inside the plot
        // vertically and misses every earlier name wins, otherwise no name is drawn. Trains drawn
        // earlier in line.trains therefore get first choice.
        float[] tries = {-8, -18, 4, -28, 14};
        for (float off : tries) {
            // The box is tw + 4 wide and 10 high, with its right edge 2 px left of the head.
            Rect label = new Rect(x - 6 - tw, py + off - 1, tw + 4, 10);
            if (label.y < plot.y || label.bottom() > plot.bottom()) continue;
            if (collides(scr.labels, label)) continue;
            scr.labels.add(label);
            s.textRight(name, x - 6, label.y + 1, Tokens.alpha(sel ? -1249550 : -6774611, 0.92f), 0.75f);
            return;
        }
    }

    /**
     * Two boxes clash when their intersection is not empty.
     */
    private static boolean collides(List<Rect> placed, Rect r) {
        for (Rect p : placed) if (!p.intersect(r).isEmpty()) return true;
        return false;
    }

    // ================================================================ planned

    /** The forecast dash built from the SAME geometry recorded service will draw. */
    private static void buildPlanned(RailMap map, LineChainage chain, TrainGraphView view,
                                     RailSnapshot snap, Rect plot, Rect lane, float now, Scratch scr) {
        // With no NOW there is no time to project forecasts from.
        if (Float.isNaN(now)) return;
        RailMap.Line line = map.lines().get(view.line());
        float winR = view.rightEdgeTime(now);

        for (UUID id : line.trains) {
            RailSnapshot.TrainState ts = snap.train(id);
            if (ts == null) continue;
            // Both a start chainage and a start stop index are needed; a train missing either gets
            // no forecast.
            float startC = chain.chainageOf(ts);
            int from = chain.startIndex(ts);
            if (Float.isNaN(startC) || from < 0) continue;

            // time-chainage points: where the train is now, then each timed
            // arrival; the third value marks the start of a new dashed piece
            List<float[]> pts = new ArrayList<>();
            // The third value is 0 for a point that continues the current piece and 1 for one that
            // starts a new piece.
            pts.add(new float[]{now, startC, 0f});
            int cur = from;
            float lastT = now;
            // Arrivals are walked in snapshot order, filtered to this train's timed ones, each
            // placed at now plus its seconds.
            for (RailSnapshot.Arrival a : snap.arrivals()) {
                if (!id.equals(a.trainId) || !a.timed()) continue;
                float t = now + a.seconds();
                // skip arrivals past the right edge or before the previous point
                if (t > winR + 5 || t < lastT - 0.5f) continue;
                int dest = chain.nodeOfFilter(a.station, ts.dimension);
                // The arrival's station is resolved to a stop index in the train's dimension, and
                // stepTo then finds the stop reached from the current one.
                int next = chain.stepTo(cur, dest);
                boolean wrapped = false;
                if (next < 0) {
                    // not reachable going on from here: continue from the stop's
                    // wrap partner, as a separate dashed piece
                    int p = chain.wrapPartner(cur);
                    next = p >= 0 ? chain.stepTo(p, dest) : -1;
                    // With no partner, or no way on from the partner, this train's forecast ends
                    // here.
                    if (next < 0) break;
                    // The restart point repeats the last time at the partner's chainage and
                    // carries flag 1, so emit begins a new piece there.
                    pts.add(new float[]{lastT, chain.chainAt(p), 1f});
                    wrapped = true;
                }
                pts.add(new float[]{t, chain.chainAt(next), 0f});
                cur = next;
                lastT = t;
                // The loop stops once the list holds MAX_PLANNED_POINTS points.
                if (pts.size() >= MAX_PLANNED_POINTS) break;
            }
            // Called even when only the start point exists; push drops pieces with fewer than two
            // points.
            emit(pts, view, plot, lane, chain, now, scr, id);
        }
    }

    /**
     * Flags of [0, 0, 1, 0] give the pieces [0,2) and [2,4); the loop runs to size inclusive so
     * that the final piece is always flushed.
     */
    private static void emit(List<float[]> pts, TrainGraphView view, Rect plot, Rect lane,
                             LineChainage chain, float now, Scratch scr, UUID id) {
        // split at wrap marks into separately-dashed pieces
        int start = 0;
        for (int i = 1; i <= pts.size(); i++) {
            boolean wrap = i < pts.size() && pts.get(i)[2] > 0.5f;
            if (wrap || i >= pts.size()) {
                int end = wrap ? i : pts.size();
                push(pts, start, end, view, plot, lane, chain, now, scr, id);
                start = wrap ? i : end;
            }
        }
    }

    /**
     * Converts one piece to screen coordinates in a new array, because pieces are kept for the
     * crossing search, and adds to the three parallel lists in step.
     */
    private static void push(List<float[]> pts, int from, int to, TrainGraphView view, Rect plot,
                             Rect lane, LineChainage chain, float now, Scratch scr, UUID id) {
        int n = to - from;
        // Fewer than two points cannot form a dash.
        if (n < 2) return;
        float[] buf = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float[] p = pts.get(from + i);
            buf[i * 2] = view.xOf(p[0], now, plot.x, plot.w);
            buf[i * 2 + 1] = view.yOf(p[1], chain, lane.y, lane.h);
        }
        scr.planned.add(buf);
        scr.plannedCount.add(n);
        scr.plannedOwner.add(id);
    }

    /**
     * Alpha is 0.14 when dimmed by another selection, 0.8 when selected and 0.5 otherwise; the
     * dashes are 5 px on and 4 px off.
     */
    private static void drawPlanned(PanelSurface s, Rect plot, RailMap map, TrainGraphView view, Scratch scr) {
        for (int i = 0; i < scr.planned.size(); i++) {
            UUID id = scr.plannedOwner.get(i);
            boolean sel = id.equals(view.selectedTrain());
            boolean dim = view.selectedTrain() != null && !sel;
            int color = trainColor(map.snapshot().train(id), id);
            dash(s, scr.planned.get(i), scr.plannedCount.get(i), sel ? 1.8f : 1.2f,
                    Tokens.alpha(color, dim ? 0.14f : (sel ? 0.8f : 0.5f)), 5f, 4f);
        }
    }

    // ================================================================ conflicts

    private static void findConflicts(Scratch scr, Rect plot) {
        // Pieces owned by the same train are never compared, and the search stops once 32 marks
        // exist, checked both here and inside crossings.
        int trains = Math.min(scr.planned.size(), MAX_CONFLICT_TRAINS);
        for (int a = 0; a < trains; a++) {
            for (int b = a + 1; b < trains; b++) {
                if (scr.plannedOwner.get(a).equals(scr.plannedOwner.get(b))) continue;
                crossings(scr, scr.planned.get(a), scr.plannedCount.get(a),
                        scr.planned.get(b), scr.plannedCount.get(b), plot);
                if (scr.conflicts.size() >= 32) return;
            }
        }
    }

    /**
     * Tests each segment of a against each segment of b, and keeps only intersections that fall
     * inside the plot.
     */
    private static void crossings(Scratch scr, float[] a, int an, float[] b, int bn, Rect plot) {
        for (int i = 0; i + 1 < an; i++) {
            float ax0 = a[i * 2], ay0 = a[i * 2 + 1], ax1 = a[(i + 1) * 2], ay1 = a[(i + 1) * 2 + 1];
            float minX = Math.min(ax0, ax1), maxX = Math.max(ax0, ax1);
            for (int j = 0; j + 1 < bn; j++) {
                float bx0 = b[j * 2], by0 = b[j * 2 + 1], bx1 = b[(j + 1) * 2], by1 = b[(j + 1) * 2 + 1];
                // Segments whose x extents do not overlap cannot cross, so the intersection
                // arithmetic is skipped for them.
                if (Math.max(bx0, bx1) < minX || Math.min(bx0, bx1) > maxX) continue;
                float[] x = intersect(ax0, ay0, ax1, ay1, bx0, by0, bx1, by1);
                if (x == null || !plot.contains(x[0], x[1])) continue;
                // opposing: the two segments run in opposite directions along the line
                boolean opposing = (ay1 - ay0) * (by1 - by0) < 0;
                scr.conflicts.add(new float[]{x[0], x[1], opposing ? 1f : 0f});
                if (scr.conflicts.size() >= 32) return;
            }
        }
    }

    /**
     * Intersects segment 1-2 with segment 3-4 parametrically. d near zero means the segments are
     * parallel or collinear, so null is returned; t and u must both lie in [0, 1]. For example,
     * (0,0)-(10,10) and (0,10)-(10,0) give d = -200 and t = u = 0.5, which is the point (5,5).
     */
    private static float[] intersect(float x1, float y1, float x2, float y2,
                                     float x3, float y3, float x4, float y4) {
        float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (Math.abs(d) < 1e-5f) return null;
        float t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
        float u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / d;
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new float[]{x1 + t * (x2 - x1), y1 + t * (y2 - y1)};
    }

    /**
     * Each mark is two triangles forming a diamond with half-diagonal r; opposing crossings are
     * larger and get a faint halo.
     */
    private static void drawConflicts(PanelSurface s, Rect plot, Scratch scr) {
        for (float[] c : scr.conflicts) {
            boolean opposing = c[2] > 0.5f;
            int colour = opposing ? -278748 : -6774611;
            float r = opposing ? 3.6f : 3.0f;
            // a lozenge, so it reads even with the line passing behind it
            float cx = c[0], cy = c[1];
            s.tri(cx, cy - r, colour, cx + r, cy, colour, cx, cy + r, colour);
            s.tri(cx, cy - r, colour, cx - r, cy, colour, cx, cy + r, colour);
            if (opposing) Shapes.circle(s, cx, cy, r + 3, Tokens.alpha(colour, 0.16f));
        }
    }

    // ================================================================ cursor

    private static void drawCursor(PanelSurface s, Rect plot, Rect lane, LineChainage chain,
                                   TrainGraphView view, float now) {
        // Needs both a cursor and a NOW, because the card shows the time as an offset from NOW.
        if (!view.hasCursor() || Float.isNaN(now)) return;
        float x = view.xOf(view.cursorTime(), now, plot.x, plot.w);
        float y = view.yOf(view.cursorChain(), chain, lane.y, lane.h);
        // A cursor that maps outside the plot is not drawn.
        if (!plot.contains(x, y)) return;
        int c = Tokens.alpha(-1249550, 0.2f);
        s.hairlineV(x, plot.y, plot.h, c);
        s.hairlineH(plot.x, y, plot.w, c);

        // time and place of the cursor on one card
        RailMap.Node near = chain.node(chain.stopNear(view.cursorChain()));
        String when = offsetLabel(view.cursorTime() - now);
        String where = near == null ? TrainIntel.distance(view.cursorChain())
                : near.name + "  " + TrainIntel.distance(view.cursorChain());
        float w = Math.max(s.textWidth(when, 0.75f), s.textWidth(where, 0.75f)) + 12;
        // The card sits 8 px right of and below the cursor, pulled left and up so it stays within
        // the plot's right and bottom edges; it is 28 px tall, with rows at +4 and +15.
        float cx = Math.min(x + 8, plot.right() - w - 2);
        float cy = Math.min(y + 8, plot.bottom() - 30);
        Rect box = new Rect(cx, cy, w, 28);
        s.card(box, 4f, Tokens.alpha(-14802389, 0.96f), -13486012);
        s.text(when, box.x + 6, box.y + 4, -1249550, 0.75f);
        s.text(Text.truncate(s, where, box.w - 12, 0.75f), box.x + 6, box.y + 15, -10524813, 0.75f);
    }

    // ================================================================ footer

    private static void drawFooter(PanelSurface s, Rect axis, RailMap map, RailMap.Line line,
                                   LineChainage chain, TrainGraphView view) {
        // Below 130 px nothing is drawn, the line name needs 190 px, and the centred legend needs
        // 320 px and must take under 30% of the width.
        if (axis.w < 130) return;
        float y = axis.y + 14;
        // line name only where there is room for it
        if (axis.w >= 190) {
            s.text(Text.truncate(s, line.label(map), axis.w * 0.42f, 0.75f), axis.x + 2, y, -6774611, 0.75f);
        }
        StringBuilder right = new StringBuilder();
        right.append(chain.stopCount()).append(" stops  .  ").append(TrainIntel.distance(chain.total));
        right.append(view.evenSpacing() ? "  .  even spacing" : "  .  to scale");
        s.textRight(right.toString(), axis.right() - 2, y, Tokens.alpha(-10524813, 0.8f), 0.75f);
        // what the dash means, once, where it is seen
        String fore = view.showPlanned() ? "run . . . forecast" : "recorded run";
        float fw = s.textWidth(fore, 0.75f);
        if (axis.w >= 320 && fw < axis.w * 0.3f) s.textCenter(fore, axis.centerX(), y, Tokens.alpha(-10524813, 0.55f), 0.75f);
    }

    // ================================================================ colour

    /** The train's map colour, or one derived from its id when it has none. */
    public static int trainColor(RailSnapshot.TrainState ts, UUID id) {
        // mapColor indexes the palette modulo its length; otherwise floorMod keeps the index
        // non-negative for negative hashes, and a null id uses index 0, so a train keeps the same
        // colour from frame to frame.
        if (ts != null && ts.mapColor >= 0) return Tokens.SERIES[ts.mapColor % Tokens.SERIES.length];
        int h = id == null ? 0 : id.hashCode();
        return Tokens.SERIES[Math.floorMod(h, Tokens.SERIES.length)];
    }

    // ================================================================ geometry

    /** Draws the first {@code n} points of a polyline as dashes, the pattern carrying across segments. */
    private static void dash(PanelSurface s, float[] pts, int n, float thickness, int color,
                             float dash, float gap) {
        // phase is the distance already spent in the current dash or gap, and it carries across
        // segments. For example, with dash 5 and gap 4, a 12 px segment draws 5, skips 4, and
        // draws 3; the next segment then draws 2 more before its gap.
        if (n < 2) return;
        float phase = 0;
        boolean on = true;
        for (int i = 0; i + 1 < n; i++) {
            float px = pts[i * 2], py = pts[i * 2 + 1];
            float nx = pts[(i + 1) * 2], ny = pts[(i + 1) * 2 + 1];
            float dx = nx - px, dy = ny - py, dist = (float) Math.hypot(dx, dy);
            // Segments of near-zero length are skipped, which also avoids dividing by zero below.
            if (dist < 1e-3f) continue;
            float ux = dx / dist, uy = dy / dist;
            float rem = dist;
            while (rem > 0) {
                float step = Math.min((on ? dash : gap) - phase, rem);
                if (on) Shapes.line(s, px, py, px + ux * step, py + uy * step, thickness, color);
                px += ux * step;
                py += uy * step;
                rem -= step;
                phase += step;
                // The 1e-3 tolerance stops float rounding from leaving a sliver step before the
                // dash or gap flips.
                if (phase >= (on ? dash : gap) - 1e-3f) {
                    phase = 0;
                    on = !on;
                }
            }
        }
    }
}
