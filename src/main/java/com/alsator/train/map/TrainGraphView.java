/*
 * Holds the view state of a time-against-distance chart for one line and converts between chart
 * values and screen positions. ensureLine picks a drawable line from a RailMap and reads the
 * current selection, so selecting a train before calling it can move the chart to that train's
 * line. scrollBack and the span notch together set the time window that xOf and timeAt use.
 * evenSpacing chooses the y scale that yOf, through fraction, and chainAt share. The cursor and
 * hover fields only carry values between frames for callers.
 */
package com.alsator.train.map;

import java.util.UUID;

/**
 * The graph tab's view state: which line is up, how much time is on screen, where it is
 * scrolled, and which overlays are on.
 *
 * <p>The x axis runs from {@code now - scrollBack - span} to {@code now - scrollBack + future}.
 * The y axis is chain distance along the line, either to scale or, with even spacing on, with the
 * line's stops spread evenly down the chart.
 *
 * <p>The two {@code cursor*} fields hold the mouse position in chart coordinates between frames;
 * NaN means the cursor is off the chart.
 */
public final class TrainGraphView {

    /** Zoom notches, seconds across the past. One minute is the close-up; fifteen the overview. */
    public static final int[] SPANS = {60, 120, 300, 600, 900};
    /**
     * Index-matched to SPANS, so both arrays must keep the same length and order.
     */
    public static final String[] SPAN_LABELS = {"1m", "2m", "5m", "10m", "15m"};

    /** Seconds of future on screen, as a fraction of the span. */
    private static final float FUTURE_FRACTION = 0.45f;

    /**
     * Only setLine and ensureLine write this, and ensureLine may leave it at -1 when no line
     * qualifies.
     */
    private int lineIndex = -1;
    /**
     * Index into SPANS, kept within 0..SPANS.length-1 by setSpanIndex, so span() never reads out
     * of bounds.
     */
    private int spanIndex = 2;          // default: five minutes
    private float scrollBack;            // seconds the view is scrolled back from the live edge
    private boolean evenSpacing;
    private boolean showPlanned = true;
    private boolean showConflicts = true;
    private boolean showHolds = true;
    private boolean showGrid = true;

    /** The selected train; null when none is selected. */
    private UUID selectedTrain;
    /** The train the cursor is on right now; null when none. */
    private UUID hoverTrain;

    /** The mouse's position in chart coordinates. NaN fields mean "cursor is off the chart". */
    private float cursorTime = Float.NaN;
    private float cursorChain = Float.NaN;

    /** Index of the line on show, or -1 for none. */
    public int line() {
        return lineIndex;
    }

    /** Points the graph at a line, resetting the scroll since the old position means nothing on a
        different line. */
    public void setLine(int lineIndex) {
        // Setting the same index again keeps the scroll position.
        if (this.lineIndex != lineIndex) {
            this.lineIndex = lineIndex;
            scrollBack = 0f;
        }
    }

    /**
     * Keeps the view on a drawable line: follows the selected train's line when the current index
     * is out of range, keeps the current line while it has more than one node, and otherwise picks
     * the busiest line with at least two nodes.
     */
    public void ensureLine(RailMap map) {
        if (map == null || map.lines().isEmpty()) {
            lineIndex = -1;
            return;
        }
        // Follow the selected train's line when the current index is out of range
        if (selectedTrain != null) {
            int lineOfTrain = map.lineIndexOf(selectedTrain);
            // The selected train's line wins only when the stored index is invalid, and its node
            // count is not checked here.
            if (lineOfTrain >= 0 && (lineIndex < 0 || lineIndex >= map.lines().size())) {
                lineIndex = lineOfTrain;
                return;
            }
        }
        // The current line is still usable — leave it alone
        if (lineIndex >= 0 && lineIndex < map.lines().size()
                && map.lines().get(lineIndex).nodes.size() > 1) {
            return;
        }
        // Otherwise the busiest line we have
        int best = -1;
        int bestScore = -1;
        for (int i = 0; i < map.lines().size(); i++) {
            RailMap.Line ln = map.lines().get(i);
            if (ln.nodes.size() < 2) continue;
            // Each train is worth 100 nodes, so 2 trains on 5 nodes (score 205) beat 1 train on 90
            // nodes (190); on a tie the strict comparison keeps the earlier line.
            int score = ln.trains.size() * 100 + ln.nodes.size();
            if (score > bestScore) { bestScore = score; best = i; }
        }
        // Stays -1 when every line has fewer than two nodes.
        lineIndex = best;
    }

    // ---- geometry ----

    public float span() {
        return SPANS[spanIndex];
    }

    public int spanIndex() {
        return spanIndex;
    }

    public void setSpanIndex(int index) {
        // Out-of-range notches stick at the ends, so zooming out from 15m stays at 15m.
        spanIndex = Math.max(0, Math.min(SPANS.length - 1, index));
    }

    /** One notch in (true) or out (false). */
    public void zoom(boolean in) {
        // A lower index is a shorter span, so zooming in steps toward the one-minute notch.
        setSpanIndex(spanIndex + (in ? -1 : 1));
    }

    /** Seconds of future on screen at the current span. */
    public float future() {
        // At the five-minute span this is 300 * 0.45 = 135 seconds.
        return span() * FUTURE_FRACTION;
    }

    public float scrollBack() {
        return scrollBack;
    }

    /** Whether the view is following the present, scrolled within half a second of the edge. */
    public boolean live() {
        return scrollBack <= 0.5f;
    }

    /**
     * Scrolls through time. `delta` in seconds, positive scrolls back, and the back bound is
     * supplied by the caller so the view cannot scroll past the start of the data.
     *
     * @param delta seconds to scroll, positive for back through time
     * @param maxBack the deepest back the recording goes, in seconds
     */
    public void scrollBy(float delta, float maxBack) {
        // A negative maxBack counts as 0. For example, from scrollBack 10 with delta 30 and
        // maxBack 25, the result is 25.
        scrollBack = Math.max(0f, Math.min(Math.max(0f, maxBack), scrollBack + delta));
    }

    /** Snap back to tracking the present. */
    public void goLive() {
        scrollBack = 0f;
    }

    // ---- toggles ----

    public boolean evenSpacing() {
        return evenSpacing;
    }

    public void toggleSpacing() {
        evenSpacing = !evenSpacing;
    }

    public boolean showPlanned() {
        return showPlanned;
    }

    public void togglePlanned() {
        showPlanned = !showPlanned;
    }

    public boolean showConflicts() {
        return showConflicts;
    }

    public void toggleConflicts() {
        showConflicts = !showConflicts;
    }

    public boolean showHolds() {
        return showHolds;
    }

    public void toggleHolds() {
        showHolds = !showHolds;
    }

    public boolean showGrid() {
        return showGrid;
    }

    public void toggleGrid() {
        showGrid = !showGrid;
    }

    // ---- selection ----

    public UUID selectedTrain() {
        return selectedTrain;
    }

    public void selectTrain(UUID id) {
        // Picking the train that is already selected clears the selection, and passing null also
        // clears it.
        this.selectedTrain = (id != null && id.equals(selectedTrain)) ? null : id;
    }

    public void setSelectedTrain(UUID id) {
        this.selectedTrain = id;
    }

    public UUID hoverTrain() {
        return hoverTrain;
    }

    public void setHoverTrain(UUID id) {
        this.hoverTrain = id;
    }

    /** Stash the mouse's position in chart coordinates. */
    public void setCursor(float time, float chain) {
        cursorTime = time;
        cursorChain = chain;
    }

    public void clearCursor() {
        cursorTime = cursorChain = Float.NaN;
    }

    public boolean hasCursor() {
        // Only cursorTime is checked, so setCursor with a NaN time also reads as off the chart.
        return !Float.isNaN(cursorTime);
    }

    public float cursorTime() {
        return cursorTime;
    }

    public float cursorChain() {
        return cursorChain;
    }

    // ---- the two axes ----

    /** The time at the chart's right edge, given the current time. */
    public float rightEdgeTime(float nowTime) {
        // With now = 1000, no scroll and a 300 s span, the right edge is 1000 + 135 = 1135.
        return nowTime - scrollBack + future();
    }

    /** The time at the chart's left edge. */
    public float leftEdgeTime(float nowTime) {
        // This works out to now - scrollBack - span, so in the same example the left edge is 700
        // and the window is 435 s wide.
        return rightEdgeTime(nowTime) - span() - future();
    }

    /** Screen x for a time, given where the chart's left edge lands on screen and its width. */
    public float xOf(float time, float nowTime, float left, float width) {
        // Continuing the example, time 1000 gives t = 300 / 435 ≈ 0.69 of the width. The floor of
        // 1 never triggers here, because the smallest window is 60 + 27 seconds.
        float t = (time - leftEdgeTime(nowTime)) / Math.max(1f, span() + future());
        return left + t * width;
    }

    /** Inverse of {@link #xOf}: the time under a screen x. */
    public float timeAt(float screenX, float nowTime, float left, float width) {
        // Width is floored at 1 so a zero-width chart maps every x to a finite time instead of
        // dividing by zero.
        float t = (screenX - left) / Math.max(1f, width);
        return leftEdgeTime(nowTime) + t * (span() + future());
    }

    /** Screen y for a chain distance, through whichever y scale is active. */
    public float yOf(float chain, LineChainage chainage, float top, float height) {
        // In the to-scale mode the fraction is chain / total and is not clamped, so chains past
        // either end land outside top..top+height.
        return top + fraction(chain, chainage) * height;
    }

    /** Inverse of {@link #yOf}: the chain distance under a screen y (clamped to the line's ends
        when even spacing is on). */
    public float chainAt(float screenY, LineChainage chainage, float top, float height) {
        // A chart with no height maps every y to the top.
        float u = height <= 0 ? 0f : (screenY - top) / height;
        if (!evenSpacing || chainage == null || chainage.isEmpty()) {
            // This to-scale inverse is not clamped. A null chainage gives 0, and an empty one is
            // scaled by its total.
            return chainage == null ? 0f : u * chainage.total;
        }
        int n = chainage.stopCount();
        int segments = n - 1;
        float v = Math.max(0f, Math.min(1f, u));
        float scaled = v * segments;
        // The band is capped so that v = 1 lands at the last stop instead of one band past it.
        // With 4 stops (3 segments), u = 0.5 gives scaled 1.5, band 1 and within 0.5, which is
        // halfway between the chains of stops 1 and 2.
        int band = Math.min(segments - 1, (int) scaled);
        float within = scaled - band;
        return chainage.chain[band] + (chainage.chain[band + 1] - chainage.chain[band]) * within;
    }

    /** Fraction down the chart for a chain distance, 0 at the top stop to 1 at the bottom, in the
        active y scale. */
    private float fraction(float chain, LineChainage chainage) {
        // A line with no length puts everything at the top.
        if (chainage == null || chainage.isEmpty() || chainage.total <= 0) return 0f;
        if (!evenSpacing) return chain / chainage.total;
        int n = chainage.stopCount();
        int segments = n - 1;
        for (int i = 0; i < segments; i++) {
            float a = chainage.chain[i];
            float b = chainage.chain[i + 1];
            // Picks the first segment ending at or after the chain, and the last segment also
            // takes chains past the final stop, which the clamp below pins to 1.
            if (chain <= b || i == segments - 1) {
                // Two stops at the same chain would divide by zero, so a segment this short counts
                // as having no length.
                float within = b - a <= 0.001f ? 0f : (chain - a) / (b - a);
                within = Math.max(0f, Math.min(1f, within));
                // With stops at 0, 100 and 400, chain 250 falls in segment 1 with within 0.5 and
                // returns 1.5 / 2 = 0.75, where the to-scale mode would give 250 / 400 = 0.625.
                return (i + within) / segments;
            }
        }
        // Reached only when there are fewer than two stops, so the loop never runs.
        return 1f;
    }
}
