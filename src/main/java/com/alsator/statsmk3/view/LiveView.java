/*
 * Paints and drives a client-side view of live signal readings: a grouped, filterable list in a
 * left rail, and a body on the right holding the focused signal's number, stacked chart lanes, a
 * time axis and summary tiles. Each update() reloads and filters the panel's signals, repairs
 * focus and pins, resizes the scroll, steps the lane draw-in and the hero spring, and then mirrors
 * the y-range onto its widgets. Painting copies the mutable fields into a Board snapshot and
 * passes it to the static paint path. All geometry comes from static functions of the area rect,
 * which painting and every mouse hit-test share, so what is clicked always matches what is drawn.
 * Per-signal y-axis ranges are kept in the context settings, and the Auto/Fixed toggle and the
 * min/max fields write to them and commit.
 */
package com.alsator.statsmk3.view;

import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.statsmk3.YAxisRange;
import com.alsator.statsmk3.page.SignalArt;
import com.alsator.statsmk3.page.Signals;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Live, the readings view. A grouped, filterable signal list on the left; on the
 * right the focused signal's hero number, its chart with extra lanes for pinned
 * signals, and a strip of summary tiles.
 *
 * <p>{@link #paint} is static: every input it needs (signals, focus, pins, window,
 * group, scroll, motion, pointer, clock) arrives in the {@link Board} record.
 */
@OnlyIn(Dist.CLIENT)
public final class LiveView extends StudioView {

    // Vertical budget.
    private static final float HEAD_H = 42f;
    /**
     * railWidth takes 30% of the area width clamped into this span; a 500-wide area gives 150,
     * which reaches RAIL_SPARK_W, while a 300-wide one gives 90 and is raised to 118.
     */
    private static final float RAIL_MIN_W = 118f, RAIL_MAX_W = 182f;
    /**
     * Height of a signal row once the rail is at least RAIL_SPARK_W wide, leaving room for the tag
     * and sparkline line under the name.
     */
    private static final float ROW_H = 26f;
    /** Row height when the rail is too narrow for the tag and sparkline line. */
    private static final float ROW_H_PLAIN = 19f;
    /**
     * Height of a group header row. It also offsets the group control from the view top, and
     * revealFocusedRow backs off by it so the header above a row stays in view.
     */
    private static final float GROUP_H = 17f;
    /**
     * Band below the chart for the time axis; the chart's baseline sits this far above the body
     * floor.
     */
    private static final float AXIS_H = 15f;
    /**
     * Depth of the summary tile strip at the body's foot; tilesShowing decides whether it fits at
     * all.
     */
    private static final float TILES_H = 46f;
    /**
     * Filter field height; while the filter shows, the list band starts FILTER_H + 4 lower.
     */
    private static final float FILTER_H = 19f;
    /** The filter is offered from this many signals on. */
    private static final int FILTER_FROM = 8;
    /**
     * Cap on chart lanes: the focused signal plus at most two pins.
     */
    private static final int MAX_LANES = 3;
    /** Rail width from which rows get a second line with a sparkline. */
    private static final float RAIL_SPARK_W = 150f;

    /**
     * Everything the view needs to read to paint, gathered once per frame. The
     * y-range map holds each signal's manual axis range, keyed by signal id.
     */
    public record Board(List<Signals.Signal> signals, String focusId, List<String> pins, String hoverId, int windowIndex, Signals.By by,
                        float heroValue, Scroll scroll, Map<String, Float> reveal, double mouseX, double mouseY,
                        long nowTick, String query, Map<String, YAxisRange> yRanges) {

        /** The board without any manual y-range: every signal auto-scales. */
        public Board(List<Signals.Signal> signals, String focusId, List<String> pins, String hoverId,
                     int windowIndex, Signals.By by, float heroValue, Scroll scroll, Map<String, Float> reveal,
                     double mouseX, double mouseY, long nowTick, String query) {
            // Delegates with an empty map, so yRange falls back to auto for every id.
            this(signals, focusId, pins, hoverId, windowIndex, by, heroValue, scroll, reveal,
                    mouseX, mouseY, nowTick, query, Map.of());
        }

        /**
         * Compact constructor: only yRanges is normalised, and every other component is stored as
         * passed.
         */
        public Board {
            // An absent map means "nothing is held": take the empty case rather
            // than carry a null that every reader would have to guard.
            yRanges = yRanges == null ? Map.of() : yRanges;
        }

        /**
         * Clamps the index into WINDOWS, so an index of -1 reads the first window and one past the
         * end reads the last, instead of throwing.
         */
        public int windowSeconds() {
            return Signals.WINDOWS[Math.max(0, Math.min(windowIndex, Signals.WINDOWS.length - 1))];
        }

        /** The highlighted signal, falling back to the first so the focus pane is never blank. */
        public Signals.Signal focus() {
            // Signals.byId yields null for an unknown id. Falling back to the first signal leaves
            // null only when the list is empty.
            Signals.Signal s = Signals.byId(signals, focusId);
            return s != null ? s : (signals.isEmpty() ? null : signals.get(0));
        }

        /** The filter is offered once there is enough to search, or while a query is set. */
        boolean filterShowing() {
            // The list is the filtered one, so a query can shrink it below FILTER_FROM; keeping
            // the field while a query is set lets the user clear it rather than lose the field.
            return signals.size() >= FILTER_FROM || !query.isEmpty();
        }

        /**
         * Keys use the "lane:id" form that stepReveal writes. A missing key means the lane has not
         * started drawing (0), and reduced motion shows every lane fully drawn.
         */
        float revealOf(int laneIndex, Signals.Signal signal) {
            if (Motion.reducedMotion()) return 1f;
            return reveal.getOrDefault(laneIndex + ":" + signal.id, 0f);
        }

        /** The signal's own y-range, or {@link YAxisRange#auto()} when none is set. */
        YAxisRange yRange(String signalId) {
            // Signals without an entry get auto, so the map only needs to hold overrides.
            return yRanges.getOrDefault(signalId, YAxisRange.auto());
        }
    }

    /** One row of the grouped list. A null signal is a group header. */
    record Row(Signals.Signal signal, String title, float y, float h) { boolean isHeader() { return signal == null; } }

    /**
     * Scroll state for the grouped list; update() feeds it the content and band heights each
     * frame.
     */
    private final Scroll scroll = new Scroll();
    /** The hero number's spring: it walks to each new latest rather than jumping. */
    private final Spring hero = Spring.ui(0f);
    /**
     * Draw-in progress from 0 to 1 per "laneIndex:signalId" key. Board receives this same map, so
     * paint reads the values stepReveal has just advanced.
     */
    private final Map<String, Float> reveal = new HashMap<>();

    /**
     * Kept as fields so update() and syncYAxisControls can toggle their visibility; both are null
     * until build().
     */
    private Segmented groupControl, yModeControl;
    /**
     * Null until build(); capturesTyping, board() and the input handlers all check for that.
     */
    private TextField filter, yMinField, yMaxField;

    /**
     * Starts on the last entry of WINDOWS.
     */
    private int windowIndex = Signals.WINDOWS.length - 1;
    private Signals.By by = Signals.By.MACHINE;
    /**
     * Empty until the first update() picks a signal.
     */
    private String focusId = "";
    /**
     * Pin order matters: togglePin drops from the front (oldest) when over budget, while update()
     * trims from the back.
     */
    private final List<String> pins = new ArrayList<>();
    /**
     * Id of the list row under the pointer; set in mouseMoved and read by row painting.
     */
    private String hoverId = "";
    /**
     * The signal the hero spring currently tracks; when focus changes to another id, the spring
     * jumps instead of gliding.
     */
    private String heroId = "";
    /**
     * -1 until the first mouseMoved call records a real position.
     */
    private double mouseX = -1, mouseY = -1;

    /** The signals visible this frame (the panel's, narrowed by the filter's query). */
    private List<Signals.Signal> signals = new ArrayList<>();

    public LiveView(StudioContext ctx) { super(ctx); }

    @Override public String id() { return "live"; }
    @Override public String label() { return "Live"; }
    @Override public boolean usesDock() { return false; }

    /**
     * The filter and the two y-range fields are editable text: while any of them
     * holds the caret, typed keys belong to it.
     */
    @Override public boolean capturesTyping() {
        // && binds tighter than ||, so each field's null check guards only its own editing() call.
        return filter != null && filter.editing()
                || yMinField != null && yMinField.editing()
                || yMaxField != null && yMaxField.editing();
    }

    @Override
    public void drawIcon(PanelSurface ps, float cx, float cy, int color) {
        // A five-point zigzag about 13 units wide, centred on (cx, cy) and drawn 1.3 thick.
        Shapes.polyline(ps, new float[] {
                cx - 6.5f, cy + 2.5f, cx - 2.5f, cy - 2.5f, cx + 0.5f, cy + 1.0f,
                cx + 3.0f, cy - 4.0f, cx + 6.5f, cy + 3.0f }, 5, 1.3f, color);
    }

    // ---- geometry (the ONE source of truth the layout and every hit-test read)

    static float railWidth(Rect a) { return Math.max(RAIL_MIN_W, Math.min(RAIL_MAX_W, a.w * 0.30f)); }

    /**
     * The rail starts below the HEAD_H header band, and its height is clamped at zero on a very
     * short area.
     */
    static Rect railArea(Rect a) { return new Rect(a.x, a.y + HEAD_H, railWidth(a), Math.max(0, a.h - HEAD_H)); }

    static Rect bodyArea(Rect a) {
        // The body starts 16 units right of the rail; on a 600-wide area the rail is 180 and the
        // body is 404 wide.
        float rw = railWidth(a);
        return new Rect(a.x + rw + 16f, a.y + HEAD_H, Math.max(0, a.w - rw - 16f), Math.max(0, a.h - HEAD_H));
    }

    /** The grouped list's band: the rail, below the filter while it shows. */
    static Rect listArea(Rect a, Board b) {
        // Uses the Board because the filter's visibility depends on the signal count and the
        // query.
        Rect r = railArea(a);
        // The list starts below the filter's row plus a 4-unit gap while the filter shows, and at
        // the rail top otherwise.
        float top = r.y + (b.filterShowing() ? FILTER_H + 4f : 0f);
        return new Rect(r.x, top, r.w, Math.max(0, r.bottom() - top));
    }

    /** The window control, at the top right of the view. */
    public static Rect windowBounds(Rect a) {
        // Width is 40% of the body, clamped to 112..156; a 404-wide body gives 161.6, held at 156.
        float w = Math.min(156f, Math.max(112f, bodyArea(a).w * 0.40f));
        return new Rect(a.right() - w, a.y, w, 21f);
    }

    /** The group-by control, as wide as the rail, just above it. */
    public static Rect groupBounds(Rect a) {
        // Placed from y+19 to y+39, so it stays inside the 42-unit header above the rail.
        return new Rect(a.x, a.y + GROUP_H + 2f, railWidth(a), 20f);
    }

    /** The y-scale toggle, above the body, leaving room for its label on the left. */
    public static Rect yModeBounds(Rect a) {
        Rect b = bodyArea(a);
        // The 36-unit offset leaves room for the "Y scale" label, which drawContent right-aligns 5
        // units to its left.
        return new Rect(b.x + 36f, a.y + 20f, Math.min(92f, b.w * 0.34f), 19f);
    }

    /** The y-range minimum field, only seated while the axis is fixed. */
    public static Rect yMinBounds(Rect a) {
        Rect m = yModeBounds(a);
        // 5 units right of the mode toggle, 70 wide and the same height.
        return new Rect(m.right() + 5f, m.y, 70f, m.h);
    }

    /** The y-range maximum field, only seated while the axis is fixed. */
    public static Rect yMaxBounds(Rect a) {
        // Follows the min field in the same way, 5 units further right.
        Rect f = yMinBounds(a);
        return new Rect(f.right() + 5f, f.y, 70f, f.h);
    }

    /** The filter field, the top of the rail above the grouped list. */
    public static Rect filterBounds(Rect a) {
        Rect r = railArea(a);
        // Leaves 15 units at the rail's right edge for the 14-wide clear button from clearBounds.
        return new Rect(r.x, r.y, r.w - 15f, FILTER_H);
    }

    /** The clear button's spot beside the filter, read by both painting and the hit-test. */
    private static Rect clearBounds(Rect a) {
        Rect r = railArea(a);
        // Shared by the "x" glyph in drawRail and the click test in onMouseDown, both of which
        // also require a non-empty query.
        return new Rect(r.right() - 14f, r.y, 14f, FILTER_H);
    }

    /** The hero row's height: squeezed short on a small panel, generous otherwise. */
    private static float heroHeight(Rect a) {
        // The 150 threshold is tested against the body height, so heroHeight, chartArea and
        // tilesShowing all agree for a given area.
        return bodyArea(a).h < 150f ? 34f : 46f;
    }

    /** Whether enough depth survives for the stats tile strip, given a chart that still reads. */
    static boolean tilesShowing(Rect a) {
        float chartMin = 46f;
        // Example: a 200-deep body leaves 200-46-15-24-46 = 69, which is at least 46, so tiles
        // show; a 160-deep body leaves 29 and they hide.
        return bodyArea(a).h - heroHeight(a) - AXIS_H - 24f - TILES_H >= chartMin;
    }

    /** The chart region: everything between the hero row and the tile strip (or the panel's floor). */
    static Rect chartArea(Rect a) {
        Rect b = bodyArea(a);
        // The chart starts 8 units under the hero row.
        float top = b.y + heroHeight(a) + 8f;
        float baseline = b.bottom() - AXIS_H;
        float strip = tilesShowing(a) ? TILES_H + 12f : 0f;
        // Example: body y 42 and height 200 with tiles gives top 96, baseline 227, strip 58, so
        // the chart is 73 deep; it is clamped at zero.
        return new Rect(b.x, top, b.w, Math.max(0, baseline - strip - top));
    }

    /** The lane budget this depth affords: one when shallow, at most {@link #MAX_LANES}. */
    static int maxLanes(Rect a) {
        // floor(height / 78) clamped to 1..3: 73 deep gives one lane, 160 gives two, 300 gives
        // three.
        return Math.max(1, Math.min(MAX_LANES, (int) Math.floor(chartArea(a).h / 78f)));
    }

    /** The lanes that show this frame, focus first, then pins up to the lane budget. */
    static List<Signals.Signal> laneSignals(Rect a, Board b) {
        List<Signals.Signal> out = new ArrayList<>();
        Signals.Signal focus = b.focus();
        // Lane 0 is always the focus, which drawBody relies on when it reuses the hero's stats for
        // lane 0.
        if (focus != null) out.add(focus);
        for (String pin : b.pins()) {
            Signals.Signal s = Signals.byId(b.signals(), pin);
            // Pins missing from the current (filtered) list are skipped, as is one equal to
            // focusId, so the focus never takes two lanes.
            if (s == null || s.id.equals(b.focusId())) continue;
            // Checked before adding, so the result never exceeds maxLanes.
            if (out.size() >= maxLanes(a)) break;
            out.add(s);
        }
        return out;
    }

    /** The grouped list's rows, headers and signal rows stacked at their content y (not scroll-adjusted). */
    static List<Row> rowsOf(Rect a, Board b) {
        // The row height depends only on rail width, and rowsOf and every hit-test share it.
        float rowH = railWidth(a) >= RAIL_SPARK_W ? ROW_H : ROW_H_PLAIN;
        List<Row> rows = new ArrayList<>();
        float y = 0;
        for (Signals.Group g : Signals.grouped(b.signals(), b.by())) {
            // Each group opens with a header row, which has a null signal.
            rows.add(new Row(null, g.title, y, GROUP_H));
            y += GROUP_H;
            for (Signals.Signal s : g.signals) {
                rows.add(new Row(s, s.name, y, rowH));
                y += rowH;
            }
            // The trailing gap after the last group is not counted by contentHeight, which
            // measures only row extents.
            y += 4; // a breath between groups
        }
        return rows;
    }

    /** Total content height the rows occupy, the figure the scroll clamps to. */
    static float contentHeight(List<Row> rows) {
        // Empty rows give 0. The maximum of y + h is used instead of a running sum, so the gaps
        // after groups are counted only where rows follow them.
        float h = 0;
        for (Row r : rows) h = Math.max(h, r.y() + r.h());
        return h;
    }

    /** A row's rect after the scroll is applied, in live screen space. */
    private static Rect rectOf(Row r, Rect rail, float scrollY) {
        // Content y is shifted by the rail's top minus the scroll offset; a row at content y 40
        // with scroll 30 lands 10 below the band top.
        return new Rect(rail.x, rail.y - scrollY + r.y(), rail.w, r.h());
    }

    /** The pin toggle's bounds on a row, tucked at its lower right clear of the spark. */
    private static Rect pinRect(Rect row) {
        // A 13x11 box ending 2 units from the row's right edge and 1 above its bottom;
        // drawSignalRow and onMouseDown pass it the same inset box.
        return new Rect(row.right() - 15f, row.bottom() - 12f, 13f, 11f);
    }

    /** Whether the depth affords a second lane at all, so pinning is offered only where it can show. */
    private static boolean pinnable(Rect a) { return maxLanes(a) > 1 && railWidth(a) >= RAIL_SPARK_W; }

    /**
     * Bounds are computed once from area here; visibility is switched each frame in update() and
     * syncYAxisControls.
     */
    @Override
    protected void build() {
        // The window control needs no field because it is always shown; it reads and writes
        // windowIndex directly.
        widgets.add(new Segmented(Signals.WINDOW_LABELS, () -> windowIndex, i -> windowIndex = i)
                .textScale(0.75f).setBounds(windowBounds(area)));

        // Index 0 maps to MACHINE and any other index to KIND, both reading and writing.
        groupControl = new Segmented(new String[] { "Machine", "Kind" },
                () -> by == Signals.By.MACHINE ? 0 : 1, i -> by = i == 0 ? Signals.By.MACHINE : Signals.By.KIND)
                .textScale(0.75f);
        groupControl.setBounds(groupBounds(area));
        widgets.add(groupControl);

        // The change callback does nothing: update() and board() read filter.text() every frame
        // instead.
        filter = new TextField(v -> {}).placeholder("Filter").textScale(0.75f);
        filter.setBounds(filterBounds(area));
        widgets.add(filter);

        // The y-scale: Auto fits the readings and shows no numbers; Fixed reveals
        // two fields holding the range. All of them show only once a focused
        // signal gives them something to scale.
        yModeControl = new Segmented(new String[] { "Auto", "Fixed" },
                () -> focusedRange().isFixed() ? 1 : 0, this::setYAxisMode)
                .textScale(0.75f);
        yModeControl.setBounds(yModeBounds(area));
        widgets.add(yModeControl);
        // Both range fields route their committed text through commitYAxis, which parses it and
        // writes settings.
        yMinField = new TextField(this::commitYMin).placeholder("Min").textScale(0.75f);
        yMinField.setBounds(yMinBounds(area));
        widgets.add(yMinField);
        yMaxField = new TextField(this::commitYMax).placeholder("Max").textScale(0.75f);
        yMaxField.setBounds(yMaxBounds(area));
        widgets.add(yMaxField);
    }

    /**
     * Before build() the filter is null and reads as an empty query. The y-ranges come from
     * settings on each call, so a freshly committed range shows on the next snapshot.
     */
    private Board board() {
        return new Board(signals, focusId, pins, hoverId, windowIndex, by, hero.value(), scroll, reveal,
                mouseX, mouseY, nowTick(), filter == null ? "" : filter.text(), ctx.settings().liveYRanges());
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        scroll.update(dt);
        // Reloaded from the panel every frame, so signals that appear or vanish are picked up
        // without any event.
        signals = Signals.filter(Signals.of(ctx.panel), filter == null ? "" : filter.text());
        Board b = board();

        if (filter != null) filter.setVisible(b.filterShowing());
        // Grouping is hidden with zero or one signal, when there is nothing to group.
        if (groupControl != null) groupControl.setVisible(signals.size() > 1);

        // Repairs focus after the list changes: first the id remembered on the context, then the
        // first signal, then "" when nothing is left.
        if (Signals.byId(signals, focusId) == null) {
            // Follow the context's last pick when it is readable, else the first row.
            Signals.Signal carried = Signals.byId(signals, ctx.focusedChannelId);
            focusId = carried != null ? carried.id : (signals.isEmpty() ? "" : signals.get(0).id);
        }
        // Pins that the filter hides are removed, not merely hidden, and so is a pin equal to the
        // focus; the list is then trimmed from the newest end to maxLanes - 1.
        pins.removeIf(id -> Signals.byId(signals, id) == null || id.equals(focusId));
        while (pins.size() > maxLanes(area) - 1) pins.remove(pins.size() - 1);

        // board() is rebuilt here, not reused from b, so the rows and band reflect the focus and
        // pins just repaired.
        scroll.setMetrics(contentHeight(rowsOf(area, board())), listArea(area, board()).h);
        // Runs after pin trimming, so the reveal keys match the lanes paint will draw this frame.
        stepReveal(dt, laneSignals(area, board()));

        Signals.Signal focus = board().focus();
        if (focus != null) {
            // On a switch to a different signal the spring snaps to the new value, so the number
            // never animates between two unrelated readings.
            if (!focus.id.equals(heroId)) { heroId = focus.id; hero.jump(focus.value()); } // never glide between two channels
            // Sets the target to the latest reading and advances one frame, so a running signal's
            // number eases toward new values.
            hero.set(focus.value()).step(dt);
        }
        // Runs last so the widgets reflect the focus chosen above.
        syncYAxisControls();
    }

    /** The focused signal's y-range, or {@link YAxisRange#auto} when nothing is focused. */
    private YAxisRange focusedRange() {
        Signals.Signal focus = Signals.byId(signals, focusId);
        // Uses focusId as stored, not Board.focus()'s first-row fallback; after update() focusId
        // resolves whenever any signal exists.
        return focus == null ? YAxisRange.auto() : ctx.settings().liveYRange(focus.id);
    }

    /** Mirrors the focused signal's y-range onto the controls; owns nothing on its own. */
    private void syncYAxisControls() {
        // Before build() none of the y controls exist.
        if (yModeControl == null) return;
        Signals.Signal focus = Signals.byId(signals, focusId);
        YAxisRange r = focusedRange();
        yModeControl.setVisible(focus != null);
        yMinField.setVisible(focus != null && r.isFixed());
        yMaxField.setVisible(focus != null && r.isFixed());
        // The fields are rewritten only while the range is fixed; in auto mode they are hidden and
        // keep their last text.
        if (r.isFixed()) {
            // Float.toString shows whole numbers with a decimal, so a 0..1 range appears as "0.0"
            // and "1.0".
            yMinField.setText(Float.toString(r.min()));
            yMaxField.setText(Float.toString(r.max()));
        }
    }

    /**
     * Flips the focused signal between Auto and Fixed. Entering Fixed lands on the
     * range of the readings in the current window; a signal with nothing usable
     * falls back to a 0-1 span.
     */
    private void setYAxisMode(int index) {
        Signals.Signal focus = Signals.byId(signals, focusId);
        // Without a focused signal there is no range to change, so the toggle does nothing.
        if (focus == null) return;

        Signals.Stats s = Signals.stats(focus, board().windowSeconds(), nowTick());
        YAxisRange range;
        if (index == 0) {
            range = YAxisRange.auto();
        } else {
            // Fixed starts from the window's low and high passed through YAxisRange.rounded; a
            // signal with no usable stats gets 0..1.
            range = s.usable() ? YAxisRange.rounded(s.lo, s.hi) : YAxisRange.fixed(0f, 1f);
        }
        ctx.settings().setLiveYRange(focus.id, range);
        // Writes the change to settings and commits before the controls resync, so the fields show
        // the stored range.
        ctx.commit();
        syncYAxisControls();
    }

    private void commitYMin(String text) { commitYAxis(text, true); }

    private void commitYMax(String text) { commitYAxis(text, false); }

    private void commitYAxis(String text, boolean minEdited) {
        Signals.Signal focus = Signals.byId(signals, focusId);
        YAxisRange current = focusedRange();
        // Edits that arrive after the axis has left fixed mode, or without a focused signal, are
        // dropped, and the fields are resynced.
        if (focus == null || !current.isFixed()) { syncYAxisControls(); return; }

        // Only a number that parses into a valid fixed range reaches the axis.
        try {
            // Spaces are removed before parsing, so "1 000" reads as 1000.0.
            float value = Float.parseFloat(text.replace(" ", "").trim());
            YAxisRange next = minEdited
                    ? YAxisRange.fixed(value, current.max())
                    : YAxisRange.fixed(current.min(), value);
            // A candidate that YAxisRange.fixed does not report as fixed is not stored; the resync
            // then restores the previous numbers.
            if (next.isFixed()) {
                ctx.settings().setLiveYRange(focus.id, next);
                ctx.commit();
            }
        } catch (NumberFormatException ignored) {
            // Leave the axis where it is; the resync below snaps the field back.
        }
        // Runs on every path, so after a bad entry the field shows the stored value again.
        syncYAxisControls();
    }

    /** Advances each lane's draw-in progress and drops the state of lanes no longer shown. */
    private void stepReveal(float dt, List<Signals.Signal> lanes) {
        // A lane draws in over about half a second; at dt 0.05 each frame adds about 0.096, so it
        // takes 11 frames.
        final float inSeconds = 0.52f;
        for (int i = 0; i < lanes.size(); i++) {
            String key = i + ":" + lanes.get(i).id;
            // A new key starts at one step and an existing key adds a step, capped at 1.
            reveal.merge(key, Math.min(1f, dt / inSeconds), (a, step) -> Math.min(1f, a + step));
        }
        // Keys for lanes no longer shown are dropped. The lane index is part of the key, so a
        // signal that moves to another lane draws in again from 0.
        reveal.keySet().removeIf(k -> {
            for (int i = 0; i < lanes.size(); i++) {
                if (k.equals(i + ":" + lanes.get(i).id)) return false;
            }
            return true;
        });
    }

    private long nowTick() {
        // Game time of the panel's level; 0 when the panel or level is missing or the lookup
        // throws a runtime exception.
        try { return ctx.panel != null && ctx.panel.getLevel() != null ? ctx.panel.getLevel().getGameTime() : 0; }
        catch (RuntimeException e) { return 0; }
    }

    // ---- paint

    @Override
    protected void drawContent(PanelSurface ps) {
        // Paints from a fresh snapshot so the static path sees this frame's state.
        paint(ps, area, board());

        // The label for the y-scale control rides the control's left flank.
        if (!signals.isEmpty()) {
            // Shown only when there are signals, matching paint's empty-state return and the mode
            // control being visible only with a focus.
            Rect m = yModeBounds(area);
            ps.textRightV("Y scale", m.x - 5f, m.centerY(), -10524813, 0.75f);
        }
    }

    /** Paints the whole view from a snapshot. */
    public static void paint(PanelSurface ps, Rect a, Board b) {
        // The title is drawn in every state, including the empty one.
        ps.text("Live", a.x, a.y, -1249550, 1.5f);

        if (b.signals().isEmpty()) {
            // With signals empty, a non-empty query means the filter removed everything, so the
            // message says to clear it rather than to link a machine.
            boolean filtered = !b.query().isEmpty();
            SignalArt.empty(ps, new Rect(a.x, a.y + HEAD_H, a.w, a.h - HEAD_H),
                    filtered ? "Nothing matches \"" + b.query() + "\"" : "This panel is not reading anything yet",
                    filtered
                            ? "Clear the filter to see every signal again."
                            : "Link a machine on the Sources step and its readings appear here.");
            // Returning here skips the rail and body, including the list and scroll bar.
            return;
        }

        drawRail(ps, a, b);
        drawBody(ps, a, b);
    }

    // ---- rail: grouped signal list

    private static void drawRail(PanelSurface ps, Rect a, Board b) {
        // The clear glyph appears only when a query is set, the same condition the click handler
        // checks.
        if (b.filterShowing() && !b.query().isEmpty()) {
            Rect clear = clearBounds(a);
            ps.textCenterV("x", clear.centerX(), clear.centerY(), -10524813, 0.75f);
        }

        Rect list = listArea(a, b);
        // With a zero-height band there is nothing to draw, not even the scroll bar.
        if (list.isEmpty()) return;
        // Rows must not scroll under the filter, so the list is clipped to its own band.
        ps.clip(list);

        List<Row> rows = rowsOf(a, b);
        for (Row row : rows) {
            // Rows are positioned at their scrolled screen y within the list band.
            Rect r = rectOf(row, list, b.scroll().value());
            // Rows wholly outside the band, allowing 2 units either way, are skipped.
            if (r.bottom() < list.y - 2 || r.y > list.bottom() + 2) continue;
            if (row.isHeader()) drawGroupHeading(ps, r, row.title());
            else drawSignalRow(ps, a, b, r, row.signal());
        }
        // The clip is released before the scroll bar is drawn.
        ps.unclip();
        b.scroll().drawBar(ps, barTrack(a, b));
    }

    /** A group heading in tracked small text over a hairline. */
    private static void drawGroupHeading(PanelSurface ps, Rect r, String title) {
        // The title is truncated 10 units short of the row width.
        String t = Text.truncate(ps, title, r.w - 10f, 0.75f);
        // The heading text sits 3 units above the bottom hairline.
        float baseline = r.bottom() - Text.lineHeight(0.75f) - 3f;
        ps.text(Text.track(t), r.x + 1f, baseline, -10524813, 0.75f);
        ps.hairlineH(r.x + 1f, r.bottom() - 1f, r.w - 8f, Tokens.alpha(-14407374, 0.7f));
    }

    /** One signal row: a rounded field on a focused/hover/pinned ladder, with a series-coloured edge. */
    private static void drawSignalRow(PanelSurface ps, Rect a, Board b, Rect r, Signals.Signal s) {
        // Focus, pin and hover are each read from the snapshot.
        boolean focused = s.id.equals(b.focusId());
        // A focused signal never counts as pinned, in line with update() pruning it from pins.
        boolean pinned = !focused && b.pins().contains(s.id);
        boolean hovered = s.id.equals(b.hoverId());

        // Insetting by a pixel lets neighbours read as separate fields.
        Rect box = new Rect(r.x, r.y + 1f, r.w - 6f, r.h - 2f);
        if (focused || pinned || hovered) {
            // Focused rows fill fully; hovered rows take 0.65 even when pinned; rows that are only
            // pinned take 0.40.
            float alpha = focused ? 1f : (hovered ? 0.65f : 0.40f);
            ps.roundedRect(box, 4f, Tokens.alpha(-15263199, alpha));
        }
        if (focused || pinned) {
            // A 2-unit strip in the signal's series colour, inset 3 units top and bottom, marks
            // the focused and pinned rows.
            Shapes.roundedRect(ps, new Rect(box.x, box.y + 3, 2f, box.h - 6), 1f, s.series);
        }

        float pad = 7f, innerRight = box.right() - 5f;
        // The second line, with tag and sparkline, is chosen when the rail is at least
        // RAIL_SPARK_W wide, as rowsOf sizes it; otherwise the name is centred in the row.
        boolean two = railWidth(a) >= RAIL_SPARK_W;
        float nameY = two ? box.y + 3f : box.centerY() - Text.lineHeight(0.75f) * 0.5f;
        String value = Text.compact(s.value());
        float vw = ps.textWidth(value, 0.75f);
        // The name's width budget subtracts the value's measured width plus 18 units of padding,
        // so a long name truncates instead of running into the number.
        float nameW = box.w - 18f - vw;
        ps.text(Text.truncate(ps, s.name, nameW, 0.75f), box.x + pad, nameY,
                focused ? -1249550 : -6774611, 0.75f);
        ps.textRight(value, innerRight, nameY, focused ? -1249550 : -6774611, 0.75f);

        // Plain rows have no pin button, so pins cannot be toggled on them either.
        if (!two) return; // a plain row: name and value only

        String tag = s.tag();
        ps.text(tag, box.x + pad, box.bottom() - Text.lineHeight(0.75f) - 3f, -10524813, 0.75f);

        // The pin button appears only where a second lane can show, only on hovered or pinned
        // rows, and never on the focused row.
        boolean pinShown = pinnable(a) && (hovered || pinned) && !focused;
        // The sparkline starts after the tag, allowing at least 20 units even for a short tag.
        float tagw = Math.max(20f, ps.textWidth(tag, 0.75f) + 5f);
        float sparkX = box.x + pad + tagw;
        // When the pin button shows, the sparkline stops 4 units before it.
        float sparkRight = pinShown ? pinRect(box).x - 4f : innerRight;
        Rect spark = new Rect(sparkX, box.bottom() - 11f, Math.max(0, sparkRight - sparkX), 9f);
        // Sparklines 12 units wide or less are not drawn.
        if (spark.w > 12f) {
            SignalArt.spark(ps, spark, Signals.window(s, b.windowSeconds()), Tokens.alpha(s.series, focused ? 1f : 0.62f),
                    s.armed(), s.threshold(), s.above(), s.firing() ? -42425 : -278748);
        }
        if (s.firing()) {
            // A small dot at the top right marks a firing alarm, in both row layouts reachable
            // here.
            Shapes.circle(ps, box.right() - 4f, box.y + 5f, 2.6f, -42425);
        }

        // Pin is offered on a hovered or pinned row (focus is already its own lane).
        if (pinShown) {
            Rect pin = pinRect(box);
            // A pinned button is tinted with the series colour and shows "-" to unpin; an unpinned
            // one shows "+".
            ps.card(pin, 4f, Tokens.alpha(pinned ? s.series : -14802389, pinned ? 0.35f : 0.9f),
                    Tokens.alpha(pinned ? s.series : -13486012, 0.8f));
            ps.textCenterV(pinned ? "-" : "+", pin.centerX(), pin.centerY(),
                    pinned ? s.series : -6774611, 0.75f);
        }
    }

    /** The right edge stripe of the list the scroll bar rides in. */
    static Rect barTrack(Rect a, Board b) {
        Rect list = listArea(a, b);
        // A 3-wide strip on the list band's right edge; painting, press and drag all take it from
        // here.
        return new Rect(list.right() - 3f, list.y, 3f, list.h);
    }

    // ---- body: the focused signal, lanes, tiles

    private static void drawBody(PanelSurface ps, Rect a, Board b) {
        Signals.Signal focus = b.focus();
        Rect body = bodyArea(a);
        // Nothing is drawn with no focus or a zero-size body.
        if (focus == null || body.isEmpty()) return;

        int seconds = b.windowSeconds();
        // Computed once here and reused for the hero, lane 0, the axis and the tiles.
        Signals.Stats focusStats = Signals.stats(focus, seconds, b.nowTick());

        drawHero(ps, a, b, focus, focusStats);

        List<Signals.Signal> lanes = laneSignals(a, b);
        Rect chart = chartArea(a);
        if (chart.isEmpty() || lanes.isEmpty()) return;
        // Splits the chart into one row per lane with 8-unit gaps.
        Rect[] cells = Layout.rows(chart, lanes.size(), 8f);

        // The crosshair shows only while the pointer is over the chart.
        boolean hovering = chart.contains(b.mouseX(), b.mouseY());
        // Set by the first lane that can map the pointer; every later lane reuses its sample
        // index.
        SignalArt.Mapped reference = null;
        int hoverIndex = -1;

        // Clamped to at least 1 so an empty chart cannot divide by zero.
        float chartArea = Math.max(1f, chart.w * chart.h);
        // The wash fades in as a lane takes more of the chart.
        float washStrength = 0.22f, washCap = 0.85f;

        for (int i = 0; i < lanes.size(); i++) {
            Signals.Signal s = lanes.get(i);
            Rect cell = cells[i];
            // The focused lane reuses stats the hero line already computed, so the
            // reading above the chart and the chart's own band can never disagree.
            Signals.Stats st = i == 0 ? focusStats : Signals.stats(s, seconds, b.nowTick());
            SignalArt.Lane lane = new SignalArt.Lane(s, Signals.window(s, seconds), st, s.series,
                    s.armed(), s.threshold(), s.above(), s.firing() ? -42425 : -278748,
                    b.yRange(s.id));
            float density = (cell.w * cell.h) / chartArea;
            // One lane has density about 1 and gets the full wash; two lanes are just under 0.5
            // each, giving about 0.4; three are just under a third, giving about 0.17.
            float wash = ramp(density, washStrength, washCap);

            // Draws the lane and returns the sample-to-x mapping used below for the crosshair.
            SignalArt.Mapped m = SignalArt.lane(ps, cell, lane, wash, b.revealOf(i, s));
            // A lane needs at least two samples to place a crosshair.
            if (hovering && m.count() >= 2) {
                if (hoverIndex < 0) {
                    hoverIndex = m.indexAt(b.mouseX());
                    reference = m;
                }
                // Every lane marks the same slot, clamped to its own sample count.
                int ix = Math.min(hoverIndex, m.count() - 1);
                Shapes.rect(ps, Math.round(m.xFor(ix)), cell.y + 4f, 1f, cell.h - 8f,
                        Tokens.alpha(-13486012, 0.9f));
                SignalArt.crosshair(ps, m, lane, ix);
            }
        }

        // When the chart is over 210 wide, the axis stops 46 short so the end label has room.
        float axisW = chart.w > 210 ? 46f : 0; // leave the end label's room
        Rect axis = new Rect(chart.x, chart.bottom() + 2f, chart.w - axisW, AXIS_H - 3f);
        // Fraction of the way along the reference lane, e.g. index 30 of 61 samples gives 0.5; -1
        // means no hover.
        float frac = reference == null ? -1f : (float) hoverIndex / Math.max(1, reference.count() - 1);
        SignalArt.timeAxis(ps, axis, focusStats.seconds, frac);

        // Tiles are drawn only when tilesShowing leaves room; the chart has already given up their
        // strip.
        if (tilesShowing(a)) drawTiles(ps, a, focus, focusStats);
    }

    /** The focused signal's reading: a held hero number, its unit, and the stats beside it. */
    private static void drawHero(PanelSurface ps, Rect a, Board b, Signals.Signal s, Signals.Stats st) {
        Rect body = bodyArea(a);
        Rect hero = new Rect(body.x, body.y, body.w, heroHeight(a));
        // A stale reading draws its number in the dimmer colour.
        boolean stale = st.regime == Signals.Regime.STALE;

        // The signal's full name sits just above the number.
        String label = Text.truncate(ps, s.full(), hero.w - 120f, 0.75f);
        // The label sits 12 units above the hero row, inside the header band, truncated 120 short
        // of the row.
        ps.text(label, hero.x, hero.y - 12f, -10524813, 0.75f);

        // The held number springs toward the latest; the unit stays put beside it.
        float unitW = s.unit.isEmpty() ? 0f : ps.textWidth(s.unit, 1f) + 5f;
        float heroSize = 1.5f;
        // The number is fitted within 52% of the row minus the unit's width, starting from a 1.5
        // scale.
        Text.Fitted val = Text.fitValue(ps, b.heroValue(), hero.w * 0.52f - unitW, hero.h, 4f, heroSize);
        ps.text(val.text(), hero.x, hero.y, stale ? -6774611 : -1249550, val.scale());
        if (!s.unit.isEmpty()) {
            // The unit sits on the number's baseline, whatever final size the value settled at.
            float baseline = hero.y + Text.lineHeight(val.scale()) - Text.lineHeight(1f) - 1f;
            // The unit is placed right after the fitted number, at the scale the fit chose.
            ps.text(s.unit, hero.x + ps.textWidth(val.text(), val.scale()) + 5f, baseline,
                    -10524813, 1f);
        }

        // A regime word beside the number, then the sample count.
        float rx = hero.x + hero.w * 0.56f;
        // The regime word starts at 56% of the row, just past the number's 52% budget.
        SignalArt.regime(ps, rx, hero.y + 8f, st, s.unit);
        // The sample count line needs the taller hero row (46); the 34-unit row has no room for
        // it.
        if (st.usable() && hero.h > 40) {
            ps.textV(st.count + " samples over " + Signals.ago(st.seconds), rx, hero.y + 24f, -10524813, 0.75f);
        }

        // The alarm state, only on an armed signal, at the hero's far edge.
        if (s.armed()) {
            String word = s.firing() ? "FIRING" : "ARMED";
            int color = s.firing() ? -42425 : -13315175;
            float pw = SignalArt.pillWidth(ps, word, 15f);
            // The pill is right-aligned to the hero row's edge.
            SignalArt.pill(ps, new Rect(hero.right() - pw, hero.y + 2f, pw, 15f), word, color, 1f);
        }
    }

    /** The focused signal's numbers in their own words, only when the depth affords them. */
    private static void drawTiles(PanelSurface ps, Rect a, Signals.Signal s, Signals.Stats st) {
        Rect body = bodyArea(a);
        Rect strip = new Rect(body.x, body.bottom() - TILES_H, body.w, TILES_H);
        // Four equal columns with 8-unit gaps.
        Rect[] cells = Layout.columns(strip, 4, 8f);

        // Without usable stats only the first tile is drawn, with a placeholder.
        if (!st.usable()) {
            SignalArt.tile(ps, cells[0], "Typical", "--", "no samples yet", -10524813);
            return;
        }

        SignalArt.tile(ps, cells[0], "Typical", Signals.withUnit(st.median, s.unit), "middle reading", -1249550);
        // Half the spread is shown as plus or minus.
        SignalArt.tile(ps, cells[1], "Usual swing", "+- " + Text.compact(st.spread() * 0.5f), "8 samples in 10", -1249550);
        SignalArt.tile(ps, cells[2], "Low / high",
                Text.compact(st.lo) + " - " + Text.compact(st.hi), "over " + Signals.ago(st.seconds), -1249550);

        if (s.armed()) {
            // Distance to the threshold in the alarm's direction: firing above 100 with latest 80
            // leaves 20; latest 110 gives -10, shown as "+10" past the limit.
            float margin = s.above() ? s.threshold() - st.latest : st.latest - s.threshold();
            boolean over = margin <= 0;
            String sub = over ? "past the limit" : (s.above() ? "fires over " : "fires under ") + Text.compact(s.threshold());
            SignalArt.tile(ps, cells[3], "To alarm",
                    (over ? "+" : "") + Text.compact(Math.abs(margin)), sub,
                    over ? -42425 : Tokens.statusFor(Signals.proximity(s, st)));
        } else {
            float drift = st.drift;
            // Changes of 10 or more show no decimals; smaller ones show two.
            String d = Text.delta(drift, Math.abs(drift) >= 10 ? 0 : 2);
            SignalArt.tile(ps, cells[3], "Change", d, "across " + Signals.ago(st.seconds), -1249550);
        }
    }

    /** Linear ramp of {@code v} from {@code lo} to {@code hi}, clamped to 0..1. */
    private static float ramp(float v, float lo, float hi) {
        // When hi is not above lo, the ramp becomes a step at hi.
        if (hi <= lo) return v >= hi ? 1f : 0f;
        float t = (v - lo) / (hi - lo);
        // Example: ramp(0.5, 0.22, 0.85) = 0.28 / 0.63 ≈ 0.44.
        return t < 0f ? 0f : Math.min(t, 1f);
    }

    // ---- input

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        // A left click outside a y field being edited commits it before the click is routed, so
        // the typed value lands whatever the click hits.
        if (button == 0) {
            if (yMinField != null && yMinField.editing() && !yMinField.bounds().contains(mx, my))
                yMinField.commit();
            if (yMaxField != null && yMaxField.editing() && !yMaxField.bounds().contains(mx, my))
                yMaxField.commit();
        }
        // The base class then routes the click to widgets and to onMouseDown.
        return super.mouseDown(mx, my, button);
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        // Stored for the next Board snapshot, which drives the chart crosshair.
        mouseX = mx;
        mouseY = my;
        boolean ui = super.mouseMoved(mx, my);
        // The hover row drives both the pin affordance and the in-world highlight.
        String hovered = "";
        Board b = board();
        Rect list = listArea(area, b);
        // Only signal rows inside the visible band can be hovered; headers are skipped.
        if (list.contains(mx, my)) {
            for (Row r : rowsOf(area, b)) {
                if (r.isHeader()) continue;
                if (rectOf(r, list, b.scroll().value()).contains(mx, my)) { hovered = r.signal().id; break; }
            }
        }
        hoverId = hovered;
        // Highlight the hovered signal only when it has a position to light up.
        Signals.Signal h = Signals.byId(signals, hovered);
        // The low 24 bits keep the series RGB without alpha; a signal without a position clears
        // any highlight.
        if (h != null && h.pos != null) PeerIdentifyHighlight.show(h.pos, h.series & 0xffffff);
        else PeerIdentifyHighlight.clear();
        // Reports handled when a widget took the move or a row is hovered.
        return ui || !hovered.isEmpty();
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        if (button != 0) return false;
        Board b = board();
        // The scroll bar gets first claim on the press.
        if (scroll.pressBar(barTrack(area, b), mx, my)) return true;

        if (b.filterShowing() && filter != null) {
            // The clear spot uses the same condition as its glyph: a set query.
            if (!filter.text().isEmpty() && clearBounds(area).contains(mx, my)) {
                filter.setText("");
                return true;
            }
            // A click outside the clear spot ends editing and commits the text.
            if (filter.editing()) filter.commit(); // clicking off the field lands its text
        }

        Rect list = listArea(area, b);
        // Clicks outside the list band fall through as unhandled.
        if (!list.contains(mx, my)) return false;
        for (Row r : rowsOf(area, b)) {
            if (r.isHeader()) continue;
            Rect rr = rectOf(r, list, b.scroll().value());
            if (!rr.contains(mx, my)) continue;
            Signals.Signal s = r.signal();
            // The box repeats drawSignalRow's one-unit inset, so the pin hit area matches the
            // drawn button.
            if (pinnable(area) && !s.id.equals(focusId) && pinRect(
                    new Rect(rr.x, rr.y + 1f, rr.w - 6f, rr.h - 2f)).contains(mx, my)) {
                togglePin(s);
            } else {
                setFocus(s);
            }
            // A hit on any signal row is consumed, whether it pinned or focused.
            return true;
        }
        return false;
    }

    private void setFocus(Signals.Signal s) {
        // Stored on the context as well, so update() can restore it when the list changes.
        focusId = s.id;
        // A focused signal is removed from pins, so it never takes a second lane.
        pins.remove(s.id);
        ctx.focusedChannelId = s.id; // remembered on the context
    }

    private void togglePin(Signals.Signal s) {
        // remove returning true means the signal was pinned, so this click unpins it.
        if (pins.remove(s.id)) return;
        pins.add(s.id);
        // Over budget, the oldest pin releases rather than the newest, so the
        // click you just made always lands.
        int budget = maxLanes(area) - 1;
        while (pins.size() > budget) pins.remove(0);
    }

    @Override
    protected boolean onScroll(double mx, double my, double dy) {
        // The wheel scrolls only over the rail; wheel's result decides whether the event is
        // handled.
        return railArea(area).contains(mx, my) && scroll.wheel(dy);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A drag that started on the scroll bar moves the list; other drags go to the base class.
        if (scroll.dragBar(barTrack(area, board()), my)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        // Any drag ends on every release, whatever button.
        scroll.endDrag();
        return super.mouseUp(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Widgets such as a focused text field get the key first.
        if (super.keyPressed(key, scan, mods)) return true;
        if (key == 264 || key == 265) return step(key == 264 ? 1 : -1); // Down / Up
        return false;
    }

    /** Arrow focus: moves the selection one signal, scrolling the rail to keep it seen. */
    private boolean step(int delta) {
        // The arrow order follows the grouped display order, not the raw signal list.
        List<Row> rows = rowsOf(area, board());
        List<Signals.Signal> order = new ArrayList<>();
        for (Row r : rows) if (!r.isHeader()) order.add(r.signal());
        if (order.isEmpty()) return false;

        int at = 0;
        // An unknown focus counts as index 0.
        for (int i = 0; i < order.size(); i++) if (order.get(i).id.equals(focusId)) { at = i; break; }
        // Wraps both ways: with 5 signals, going up from index 0 gives ((-1 % 5) + 5) % 5 = 4.
        int next = ((at + delta) % order.size() + order.size()) % order.size();
        setFocus(order.get(next));
        revealFocusedRow(rows);
        return true;
    }

    /** Scrolls the rail just enough that the focused row is fully inside its band. */
    private void revealFocusedRow(List<Row> rows) {
        // Uses the current band height, which shrinks while the filter shows.
        float listH = listArea(area, board()).h;
        for (Row r : rows) {
            if (r.isHeader() || !r.signal().id.equals(focusId)) continue;
            // A row above the view scrolls to one header height above it; a row below aligns its
            // bottom with the band's bottom.
            if (r.y() < scroll.value()) scroll.jumpTo(r.y() - GROUP_H);
            else if (r.y() + r.h() > scroll.value() + listH) scroll.jumpTo(r.y() + r.h() - listH);
            return;
        }
    }
}
