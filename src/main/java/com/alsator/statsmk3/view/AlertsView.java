/*
 * Builds and drives the client-side alerts editor for one stats panel. Each update reads the
 * panel's signals and groups them into firing, armed and unwatched rows. It also rescans nearby
 * alarm hardware and spoken channels on a timer and flushes any queued config packet. Painting
 * goes through the static paint method, fed by the Board snapshot that board() builds. The static
 * layout helpers are shared by widget placement, painting and hit testing, so all three agree on
 * every rectangle. The value bridge methods read and write either the selected channel's alert
 * rule or the panel's redstone output, depending on editorTab, and every edit is queued for update
 * to send. The chart mapping returned by painting is kept so later drags can turn pixels back into
 * a limit.
 */
package com.alsator.statsmk3.view;

import com.alsator.alarm.AlarmCoverage;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.statsmk3.YAxisRange;
import com.alsator.statsmk3.helper.HelperScan;
import com.alsator.statsmk3.page.SignalArt;
import com.alsator.statsmk3.page.Signals;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;
import com.alsator.statsmk3.ui.Toggle;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The alerts view -- pick a reading and give it a limit.
 *
 * <p>Layout, which follows the width the window actually has:
 * <pre>
 *   +----------------------+------------------------------+
 *   | [All][Armed][Firing]  |  Alert | Redstone            |
 *   | list of signals       |  editor for the selection    |
 *   |                       |  with controls at the bottom |
 *   +----------------------+------------------------------+
 * </pre>
 *
 * <p>Below 400 px of width there is no room for a side-by-side list and editor,
 * so the editor drops under the list instead.
 */
@OnlyIn(Dist.CLIENT)
public final class AlertsView extends StudioView {

    /** The computed state one frame of this view is built from. */
    public record Board(
            List<Signals.Signal> signals, List<Row> rows,
            String selectedId, String hoverId,
            int listFilter, int editorTab, Scroll scroll,
            Signals.Signal target, float threshold, boolean above, boolean armed,
            boolean analog, boolean draggingLimit,
            HelperScan.Result helpers, long nowTick, Set<String> spoken,
            YAxisRange yRange) {
        /** As {@link #Board} but with an automatic Y axis. */
        public Board(List<Signals.Signal> signals, List<Row> rows,
                     String selectedId, String hoverId,
                     int listFilter, int editorTab, Scroll scroll,
                     Signals.Signal target, float threshold, boolean above, boolean armed,
                     boolean analog, boolean draggingLimit,
                     HelperScan.Result helpers, long nowTick, Set<String> spoken) {
            // Delegates to the canonical constructor with an automatic range, so callers that
            // track no per-signal axis still produce a complete Board.
            this(signals, rows, selectedId, hoverId, listFilter, editorTab, scroll,
                    target, threshold, above, armed, analog, draggingLimit,
                    helpers, nowTick, spoken, YAxisRange.auto());
        }

        /** A null axis range falls back to automatic. */
        public Board {
            // Because the canonical constructor normalises here, painting code can call yRange()
            // methods without a null check, whichever constructor was used.
            yRange = yRange == null ? YAxisRange.auto() : yRange;
        }
    }

    /** One line of the list -- a real signal row or a section heading. */
    record Row(Signals.Signal signal, String title, int count, float y, float h) {
        /**
         * section() builds heading rows with a null signal and signal rows with a non-null one, so
         * the null test is the whole distinction; count is the group size on headings and always 0
         * on signal rows.
         */
        boolean isHeader() { return signal == null; }
    }

    // ---- geometry, shared by the widgets and the painter ----

    /** Height of the title and tally heading above the list and editor. */
    private static final float HEAD_H = 68f;
    /**
     * These are the heights section() stacks, plus a 4 px gap after each section, so a section of
     * 3 signals takes 18 + 3 * 32 + 4 = 118 px of list content.
     */
    private static final float ROW_H = 32f;
    private static final float SECTION_H = 18f;
    /**
     * Clamp bounds for editorWidth: a 400 px window gives 0.46 * 400 = 184, raised to 226, and an
     * 800 px window gives 368, cut to 340.
     */
    private static final float EDITOR_MIN_W = 226f;
    private static final float EDITOR_MAX_W = 340f;
    /** Below this width there is no room for a list and an editor side by side. */
    private static final float SIDE_BY_SIDE_W = 400f;
    /** The editor's height when it is stacked under the list instead of beside it. */
    private static final float STACKED_EDITOR_H = 148f;
    /** Space kept under the chart for the time axis. */
    private static final float AXIS_H = 14f;

    /**
     * The list's scroll state; its value offsets every row in rowRect, and the same instance goes
     * into Board so the painter and hit testing use one offset.
     */
    private final Scroll scroll = new Scroll();

    // ---- cached state ----

    private List<Signals.Signal> signals = new ArrayList<>();
    /**
     * Rebuilt from signals on each update unless sortHold is set, so while the pointer is over the
     * list the rows can lag behind the signals.
     */
    private List<Row> rows = new ArrayList<>();

    /** Id of the row under the pointer, or empty. */
    private String hoverId = "";
    /** While the pointer is over the list the rows are held so they cannot slide under it. */
    private boolean sortHold;

    /**
     * Refreshed only when rescanTimer runs out; the timer starts at 0, so the first update scans
     * at once.
     */
    private HelperScan.Result helpers = HelperScan.Result.EMPTY;
    private Set<String> spoken = Set.of();
    private float rescanTimer;

    /**
     * editorTab 0 edits the selected channel's alert rule and 1 the panel's redstone output;
     * listFilter 0, 1 and 2 match All, Armed and Firing and are compared with section levels in
     * section().
     */
    private int editorTab;
    private int listFilter;

    // ---- editor widgets ----

    private Segmented directionControl;
    /**
     * Created in build(); syncEditorVisibility uses these without null checks, so it relies on
     * build having run first.
     */
    private Toggle enabledControl;
    private Segmented redstoneModeControl;
    private Button bindControl;
    private Button suggestControl;
    private Button nudgeDown;
    private Button nudgeUp;

    /**
     * While any of the three fields is editing, capturesTyping reports true, and a left click
     * outside it commits it.
     */
    private TextField limitField;
    private Segmented yModeControl;
    private TextField yMinField;
    private TextField yMaxField;
    /**
     * The mapping from the last paint, or null when nothing was charted; null disables limit
     * dragging and makes nudge use a step based on the limit itself.
     */
    private SignalArt.Mapped editorMap;
    private boolean draggingLimit;

    /**
     * sendPending marks an edit not yet sent; sendCooldown is counted down in update only while an
     * edit is pending.
     */
    private boolean sendPending;
    private float sendCooldown;
    /** What the pending edits touched: the redstone output and/or these alert channels. */
    private boolean redstonePending;
    private final List<StatsDisplayPanelBE.DataChannel> pendingAlerts = new ArrayList<>();

    /**
     * Kept from the last draw so onMouseDown can measure the status pill with the same text
     * metrics the painter used.
     */
    private PanelSurface lastSurface;

    public AlertsView(StudioContext ctx) {
        super(ctx);
    }

    // ---------------------------------------------------------------- identity

    @Override public String id() { return "alerts"; }
    @Override public String label() { return "Alerts"; }
    @Override public boolean usesDock() { return false; }

    /**
     * Fields not yet built count as not editing.
     */
    @Override
    public boolean capturesTyping() {
        return limitField != null && limitField.editing()
                || yMinField != null && yMinField.editing()
                || yMaxField != null && yMaxField.editing();
    }

    /**
     * A triangle outline about 12 px wide with a short bar at its centre, drawn around (cx, cy) in
     * colour c.
     */
    @Override
    public void drawIcon(PanelSurface s, float cx, float cy, int c) {
        Shapes.line(s, cx, cy - 6, cx + 6, cy + 5, 1.3F, c);
        Shapes.line(s, cx + 6, cy + 5, cx - 6, cy + 5, 1.3F, c);
        Shapes.line(s, cx - 6, cy + 5, cx, cy - 6, 1.3F, c);
        Shapes.rect(s, cx - 0.6F, cy - 1.5F, 1.3F, 3.6F, c);
    }

    // --------------------------------------------------------------- geometry

    /** The list below the heading. Full width, above the editor, below the side-by-side width. */
    static Rect listArea(Rect a) {
        // The body's height is clamped at 0, so a window shorter than the heading gives an empty
        // list, not a negative one.
        Rect body = new Rect(a.x, a.y + HEAD_H, a.w, Math.max(0, a.h - HEAD_H));
        // Side by side, the list gives up the editor's width plus a 16 px gutter; at w = 600 the
        // editor takes 276 and the list 600 - 276 - 16 = 308.
        if (a.w >= SIDE_BY_SIDE_W) {
            return new Rect(body.x, body.y, body.w - editorWidth(a) - 16, body.h);
        }
        // Stacked, the list keeps the full width and gives up the editor's height plus a 12 px
        // gap.
        return new Rect(body.x, body.y, body.w, Math.max(0, body.h - stackedEditorHeight(a) - 12));
    }

    /** The editor -- the right column, or the band under the list when there is no room. */
    static Rect editorArea(Rect a) {
        Rect body = new Rect(a.x, a.y + HEAD_H, a.w, Math.max(0, a.h - HEAD_H));
        if (a.w >= SIDE_BY_SIDE_W) {
            float ew = editorWidth(a);
            // Right-aligned in the body and as tall as the list beside it.
            return new Rect(body.right() - ew, body.y, ew, body.h);
        }
        float eh = stackedEditorHeight(a);
        // Anchored to the body's bottom, so the list above shrinks while the editor keeps its
        // height.
        return new Rect(body.x, body.bottom() - eh, body.w, eh);
    }

    private static float editorWidth(Rect a) {
        return Math.max(EDITOR_MIN_W, Math.min(EDITOR_MAX_W, a.w * 0.46F));
    }

    private static float stackedEditorHeight(Rect a) {
        // 55% of the body, but at most 148 px; a 268 px tall window has a 200 px body and gets a
        // 110 px editor.
        return Math.min(STACKED_EDITOR_H, Math.max(0, a.h - HEAD_H) * 0.55F);
    }

    static Rect editorInner(Rect a) {
        return editorArea(a).inset(12, 9, 12, 8);
    }

    /** The editor controls are anchored to the bottom of the editor. */
    static float controlsTop(Rect a) {
        // Two control rows sit in the last 57 px above an 8 px margin, and the second row starts
        // 24 px below this line. Every pinned control therefore follows the editor's bottom rather
        // than the chart.
        return editorArea(a).bottom() - 8 - 57;
    }

    /** Below this editor height the time axis under the chart is left out. */
    private static boolean axisShowing(Rect a) {
        // In the stacked layout the editor is capped at 148 px, so the axis only ever shows side
        // by side.
        return editorArea(a).h >= 190;
    }

    static Rect chartRect(Rect a) {
        Rect in = editorInner(a);
        float top = in.y + 17;            // below the editor's heading line
        float axh = axisShowing(a) ? AXIS_H : 0;
        // The chart ends 8 px above the axis band, or above the controls when there is no axis.
        // Its height is clamped to 0, and drawEditor skips an empty chart.
        return new Rect(in.x, top, in.w, Math.max(0, controlsTop(a) - axh - 8 - top));
    }

    /** The All/Armed/Firing filter, pinned to the heading's right edge. */
    public static Rect filterBounds(Rect a) {
        // At most 174 px or 36% of the width, right-aligned on the heading's first line.
        float w = Math.min(174, a.w * 0.36F);
        return new Rect(a.right() - w, a.y, w, 21);
    }

    /** The Alert/Redstone tabs, pinned to the editor's top-right. */
    public static Rect tabBounds(Rect a) {
        Rect in = editorInner(a);
        // 98 px wide and raised 2 px above the inner top to line up with the editor's heading
        // text.
        return new Rect(in.right() - 98, in.y - 2, 98, 16);
    }

    public static Rect yModeBounds(Rect a) {
        Rect area = editorArea(a);
        // Sits in the window heading band 45 px below the top, 30 px in from the editor's left
        // edge; drawContent right-aligns the "Y" label 5 px before it.
        return new Rect(area.x + 30, a.y + 45, Math.min(68, area.w * 0.32F), 19);
    }

    public static Rect yMinBounds(Rect a) {
        Rect mode = yModeBounds(a);
        // The min and max fields chain rightward from the mode control, each 54 px wide with 4 px
        // gaps.
        return new Rect(mode.right() + 4, mode.y, 54, mode.h);
    }

    public static Rect yMaxBounds(Rect a) {
        Rect min = yMinBounds(a);
        return new Rect(min.right() + 4, min.y, 54, min.h);
    }

    // ----------------------------------------------------- pinned-control row

    public static Rect directionBounds(Rect a) {
        return new Rect(editorInner(a).x, controlsTop(a), 86, 19);
    }

    /** Typed trigger point. Sized to sit between Above/Below and the alerts toggle. */
    public static Rect limitFieldBounds(Rect a) {
        Rect inner = editorInner(a);
        // Starts just past the 86 px direction control and must end before the 30 px toggle and 36
        // px of caption. Narrow editors get a negative width, clamped to 0 below.
        float x = inner.x + 92;
        float right = inner.right() - 30 - 36;
        float w = Math.min(76, right - x);
        return new Rect(x, controlsTop(a), Math.max(0, w), 19);
    }

    /** The typed limit is only shown when the field has room. */
    private static boolean limitFieldFits(Rect a) {
        // syncEditorVisibility hides the field when it would be narrower than 40 px.
        return limitFieldBounds(a).w >= 40;
    }

    public static Rect toggleBounds(Rect a) {
        // Flush with the inner right edge, 1 px lower and 2 px shorter than the 19 px row.
        return new Rect(editorInner(a).right() - 30, controlsTop(a) + 1, 30, 17);
    }

    /** The "Just outside normal" suggestion button on the second control row. */
    public static Rect suggestBounds(Rect a) {
        // Shares the second row with the redstone mode and bind controls; the Alert tab shows only
        // this one and the Redstone tab only those.
        return new Rect(editorInner(a).x - 4, controlsTop(a) + 24, 122, 17);
    }

    /** The - and + nudge buttons at the right end of the second control row. */
    public static Rect nudgeBounds(Rect a, boolean up) {
        Rect in = editorInner(a);
        // Plus takes the last 22 px of the row and minus sits 24 px further left, both 20 px wide.
        return new Rect(up ? in.right() - 22 : in.right() - 46, controlsTop(a) + 24, 20, 17);
    }

    public static Rect redstoneModeBounds(Rect a) {
        return new Rect(editorInner(a).x, controlsTop(a) + 24, 92, 17);
    }

    public static Rect bindBounds(Rect a) {
        Rect in = editorInner(a);
        float x = in.x + 96, w = in.w - 96 - 48;
        // Fills the row between the 92 px mode control and the 48 px kept for the nudge buttons,
        // clamped to 0 on narrow editors.
        return new Rect(x, controlsTop(a) + 24, Math.max(0, w), 17);
    }

    /** The scrollbar track along the list's right edge. */
    static Rect barTrack(Rect a) {
        Rect list = listArea(a);
        // A 3 px lane on the list's right edge; cardOf trims 7 px from each card so cards stay
        // clear of it.
        return new Rect(list.right() - 3, list.y, 3, list.h);
    }

    /** Where a row's card should sit at this scroll offset, in window coordinates. */
    private static Rect rowRect(Rect a, Row row, float scrollValue) {
        Rect list = listArea(a);
        // Row y is a content offset from section(), so a row at y = 100 with a scroll value of 40
        // sits 60 px below the list top.
        return new Rect(list.x, list.y - scrollValue + row.y(), list.w, row.h());
    }

    /** The card inside a row rect -- stepped in, with the scrollbar's lane kept clear. */
    private static Rect cardOf(Rect row) {
        // 1 px is trimmed above and 2 px below, leaving a 3 px gap between stacked cards.
        return new Rect(row.x, row.y + 1, row.w - 7, row.h - 3);
    }

    /** The status pill's rect -- one source of truth for paint and click. */
    private static Rect pillRect(Rect card, PanelSurface s, String status) {
        // Width comes from pillWidth at 15 px height and is capped at 64; the pill is
        // right-aligned 6 px inside the card and centred vertically.
        float w = Math.min(64, SignalArt.pillWidth(s, status, 15));
        return new Rect(card.right() - w - 6, card.centerY() - 7.5F, w, 15);
    }

    // ------------------------------------------------------------------ build

    @Override
    protected void build() {
        // Bound to listFilter through a getter and setter; update applies the new filter on its
        // next pass unless sortHold is set.
        widgets.add(new Segmented(new String[]{"All", "Armed", "Firing"}, () -> listFilter,
                v -> listFilter = v).textScale(0.75F).setBounds(filterBounds(area)));
        // Changing editorTab changes what target(), above(), threshold() and enabled() read, so
        // every pinned control switches between the alert rule and the redstone output.
        widgets.add(new Segmented(new String[]{"Alert", "Redstone"}, () -> editorTab,
                v -> editorTab = v).textScale(0.75F).setBounds(tabBounds(area)));

        // Index 0 is Above. Because the getter and setter go through above() and setAbove(), on
        // the Redstone tab this edits the panel's direction.
        directionControl = new Segmented(new String[]{"Above", "Below"},
                () -> above() ? 0 : 1, v -> setAbove(v == 0)).textScale(0.75F);
        directionControl.setBounds(directionBounds(area));
        widgets.add(directionControl);

        // Committed text goes to commitTypedLimit, which restores the stored limit for blank or
        // unparsable input.
        limitField = new TextField(this::commitTypedLimit).textScale(0.75F);
        limitField.setBounds(limitFieldBounds(area));
        widgets.add(limitField);

        enabledControl = new Toggle(this::enabled, this::setEnabled);
        enabledControl.setBounds(toggleBounds(area));
        widgets.add(enabledControl);

        suggestControl = new Button("Just outside normal", this::applySuggestion)
                .style(Button.Style.SECONDARY).textScale(0.75F);
        suggestControl.setBounds(suggestBounds(area));
        widgets.add(suggestControl);

        nudgeDown = new Button("-", () -> nudge(-1)).style(Button.Style.SECONDARY);
        nudgeDown.setBounds(nudgeBounds(area, false));
        widgets.add(nudgeDown);
        nudgeUp = new Button("+", () -> nudge(1)).style(Button.Style.SECONDARY);
        nudgeUp.setBounds(nudgeBounds(area, true));
        widgets.add(nudgeUp);

        // Only stored mode 1 shows as Analog; any other value shows as Switch.
        redstoneModeControl = new Segmented(new String[]{"Switch", "Analog"},
                () -> ctx.panel.getRedstoneMode() == 1 ? 1 : 0,
                this::setRedstoneMode).textScale(0.75F);
        redstoneModeControl.setBounds(redstoneModeBounds(area));
        widgets.add(redstoneModeControl);

        bindControl = new Button("Bind selected signal", this::bindRedstoneToFocus)
                .style(Button.Style.GHOST).textScale(0.75F);
        bindControl.setBounds(bindBounds(area));
        widgets.add(bindControl);

        // Shows the range stored for the target signal; choosing Fixed seeds that range from
        // current stats in setYAxisMode.
        yModeControl = new Segmented(new String[]{"Auto", "Fixed"},
                () -> targetRange().isFixed() ? 1 : 0, this::setYAxisMode).textScale(0.75F);
        yModeControl.setBounds(yModeBounds(area));
        widgets.add(yModeControl);

        yMinField = new TextField(this::commitYMin).placeholder("Min").textScale(0.75F);
        yMinField.setBounds(yMinBounds(area));
        widgets.add(yMinField);

        yMaxField = new TextField(this::commitYMax).placeholder("Max").textScale(0.75F);
        yMaxField.setBounds(yMaxBounds(area));
        widgets.add(yMaxField);
    }

    // ------------------------------------------------------------------ board

    /** Everything the frame is built from, computed in one place. */
    private Board board() {
        // The target is resolved once, so selectedId, the limit and the Y range all refer to the
        // same signal. With no live signal, the selection falls back to the focused channel id.
        Signals.Signal t = targetSignal();
        return new Board(signals, rows,
                t == null ? ctx.focusedChannelId : t.id, hoverId,
                listFilter, editorTab, scroll,
                t, threshold(), above(), enabled(),
                editorTab == 1 && ctx.panel.getRedstoneMode() == 1,
                draggingLimit, helpers, nowTick(), spoken,
                t == null ? YAxisRange.auto() : ctx.settings().alertYRange(t.id));
    }

    // ---------------------------------------------------------------- refresh

    @Override
    public void update(float delta) {
        // The scroll animates before its metrics are reset below from the freshly built rows.
        super.update(delta);
        scroll.update(delta);

        // Signals are re-read every frame, so values and firing states stay current even while the
        // row order is frozen.
        signals = Signals.of(ctx.panel);
        if (!sortHold) {
            rows = rowsOf(signals, listFilter, nowTick());
        }
        // Content height is the lowest row bottom, and the visible height follows the list rect as
        // the window changes.
        scroll.setMetrics(contentHeight(rows), listArea(area).h);

        // Runs after signals are refreshed, because target() looks the focused id up in the new
        // list.
        syncEditorVisibility();

        // Nearby hardware and spoken channels are rescanned every two seconds.
        rescanTimer -= delta;
        if (rescanTimer <= 0) {
            rescanTimer = 2.0F;
            helpers = HelperScan.scan(ctx.panel);
            // Spoken channels are found from the panel's level and position, and feed the "spoken"
            // mark on list rows.
            spoken = AlarmCoverage.spokenChannelsOf(ctx.panel.getLevel(), ctx.panel.getBlockPos());
        }

        // The first edit after construction goes out on the next update. After each send the
        // cooldown resets to 0.12 s and only counts down while an edit is pending. Every later
        // edit therefore waits about 0.12 s, and all edits made meanwhile go out together, one
        // packet for each edited rule or the redstone output.
        if (sendPending) {
            sendCooldown -= delta;
            if (sendCooldown <= 0) {
                sendCooldown = 0.12F;
                sendPending = false;
                sendNow();
            }
        }
    }

    /**
     * Group the list: firing first, ordered by how far past the limit each is,
     * then armed ordered by how close each is to its limit, then the rest in
     * panel order. The filter drops the lower sections.
     */
    static List<Row> rowsOf(List<Signals.Signal> all, int filter, long nowTick) {
        // A firing signal lands in firing even if it is also armed, so the three groups split the
        // signals with no overlap.
        List<Signals.Signal> firing = new ArrayList<>();
        List<Signals.Signal> armed = new ArrayList<>();
        List<Signals.Signal> rest = new ArrayList<>();
        for (Signals.Signal s : all) {
            if (s.firing()) {
                firing.add(s);
            } else if (s.armed()) {
                armed.add(s);
            } else {
                rest.add(s);
            }
        }

        // Firing signals score by overshoot and armed ones by Signals.proximity; any id missing
        // from the map scores 0.
        Map<String, Float> score = new HashMap<>();
        for (Signals.Signal s : firing) {
            score.put(s.id, overshoot(s, nowTick));
        }
        for (Signals.Signal s : armed) {
            score.put(s.id, Signals.proximity(s, Signals.stats(s, 0, nowTick)));
        }
        // Negating the score sorts the highest first, and ties keep panel order by index;
        // overshoots of 0.5 and 2.0 sort as 2.0, then 0.5.
        Comparator<Signals.Signal> byScoreThenIndex = Comparator
                .comparingDouble((Signals.Signal s) -> -score.getOrDefault(s.id, 0F))
                .thenComparingInt(s -> s.index);
        firing.sort(byScoreThenIndex);
        armed.sort(byScoreThenIndex);

        List<Row> rows = new ArrayList<>();
        float y = 0;
        // Levels 2, 1 and 0 let the filter drop sections. Filter 0 keeps all three sections,
        // filter 1 keeps firing and armed, and filter 2 keeps only firing.
        y = section(rows, y, "Firing now", firing, 2, filter);
        y = section(rows, y, "Armed", armed, 1, filter);
        y = section(rows, y, "Not watched", rest, 0, filter);
        return rows;
    }

    private static float section(List<Row> rows, float y, String title,
                                 List<Signals.Signal> group, int level, int filter) {
        // An empty group gets no heading, so a section never shows a count of 0.
        if (group.isEmpty() || filter > level) {
            return y;
        }
        // The heading row carries the group size for drawSectionHeading's right-aligned count.
        rows.add(new Row(null, title, group.size(), y, SECTION_H));
        y += SECTION_H;
        for (Signals.Signal s : group) {
            rows.add(new Row(s, s.name, 0, y, ROW_H));
            y += ROW_H;
        }
        // The 4 px gap after a section is not covered by any row, so contentHeight leaves out the
        // last section's trailing gap.
        return y + 4;
    }

    /**
     * Takes the maximum row bottom rather than the last row, so the result does not depend on
     * order; an empty list gives 0.
     */
    static float contentHeight(List<Row> rows) {
        float h = 0;
        for (Row r : rows) {
            h = Math.max(h, r.y() + r.h());
        }
        return h;
    }

    /** How far past the limit a firing signal is, in units of its recent spread. */
    private static float overshoot(Signals.Signal s, long nowTick) {
        // Uses stats over window 0 at the given tick. Unusable stats score 0, which sorts that
        // signal after any firing signal with a positive overshoot.
        Signals.Stats st = Signals.stats(s, 0, nowTick);
        if (!st.usable()) {
            return 0;
        }
        // Distance past the limit in the rule's direction; an above rule with limit 100 and latest
        // 112 gives 12.
        float past = s.above() ? st.latest - s.threshold() : s.threshold() - st.latest;
        // Divides by the spread, but never by less than 5% of the limit's size or 0.001, so a flat
        // signal cannot inflate the score. A spread of 2 with limit 100 gives a scale of 5, so 12
        // / 5 = 2.4.
        float scale = Math.max(st.spread(), Math.max(Math.abs(s.threshold()) * 0.05F, 0.001F));
        return past / scale;
    }

    private long nowTick() {
        // The panel level's game time, or 0 when the panel or level is missing or the lookup
        // throws, so sorting and stats always get a tick.
        try {
            return ctx.panel != null && ctx.panel.getLevel() != null
                    ? ctx.panel.getLevel().getGameTime() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Switching tabs or selection reveals and fills only the controls that tab owns. */
    private void syncEditorVisibility() {
        // The tab, analog mode and whether a target exists decide which controls apply; with no
        // target only the filter and tab controls stay visible.
        boolean redstone = editorTab == 1;
        boolean analog = redstone && ctx.panel.getRedstoneMode() == 1;
        boolean hasSelection = target() != null;
        redstoneModeControl.setVisible(redstone && hasSelection);
        bindControl.setVisible(redstone && hasSelection);
        suggestControl.setVisible(!redstone && hasSelection);
        if (redstone) {
            String redId = ctx.panel.getRedstoneChannelId();
            // A null or empty redstone id means nothing is bound and the button offers to bind.
            // Otherwise it names the bound channel, truncated to 108 px.
            StatsDisplayPanelBE.DataChannel bound = redId == null || redId.isEmpty()
                    ? null : ctx.panel.getChannel(redId);
            bindControl.setLabel(bound == null ? "Bind selected signal"
                    : "On " + Text.truncate(ctx.font, bound.getLabel(), 108, 1));
        }
        // Direction, nudges and the typed limit only matter while the limit is in use, so analog
        // redstone hides them.
        boolean directional = hasSelection && !analog;
        directionControl.setVisible(directional);
        nudgeDown.setVisible(directional);
        nudgeUp.setVisible(directional);
        enabledControl.setVisible(hasSelection);
        limitField.setVisible(directional && limitFieldFits(area));
        // Refreshed from the stored limit only while the field is not editing, so an update does
        // not overwrite typing in progress.
        if (directional && !limitField.editing()) {
            syncLimitField();
        }
        YAxisRange range = targetRange();
        yModeControl.setVisible(hasSelection);
        yMinField.setVisible(hasSelection && range.isFixed());
        yMaxField.setVisible(hasSelection && range.isFixed());
        if (range.isFixed()) {
            // The fields show the stored bounds as Float.toString text, such as 0.0 and 100.0.
            yMinField.setText(Float.toString(range.min()));
            yMaxField.setText(Float.toString(range.max()));
        }
    }

    // --------------------------------------------------------- value bridge

    private YAxisRange targetRange() {
        // Read from settings per signal id; automatic when there is no live target.
        Signals.Signal t = targetSignal();
        return t == null ? YAxisRange.auto() : ctx.settings().alertYRange(t.id);
    }

    private void setYAxisMode(int mode) {
        Signals.Signal t = targetSignal();
        if (t == null) {
            return;
        }
        // Auto clears the range. Fixed is seeded through YAxisRange.rounded from the recent low
        // and high when stats are usable, and falls back to 0 to 1 otherwise.
        Signals.Stats stats = Signals.stats(t, 0, nowTick());
        YAxisRange range = mode == 0 ? YAxisRange.auto()
                : stats.usable() ? YAxisRange.rounded(stats.lo, stats.hi)
                : YAxisRange.fixed(0, 1);
        ctx.settings().setAlertYRange(t.id, range);
        // The visibility sync shows or hides the min and max fields at once, without waiting for
        // the next update.
        ctx.commit();
        syncEditorVisibility();
    }

    private void commitYMin(String text) {
        commitYAxis(text, true);
    }

    private void commitYMax(String text) {
        commitYAxis(text, false);
    }

    /**
     * Applies only to a fixed range on a live target; otherwise the fields are reset from stored
     * state.
     */
    private void commitYAxis(String text, boolean changedMin) {
        Signals.Signal t = targetSignal();
        YAxisRange current = targetRange();
        if (t == null || !current.isFixed()) {
            syncEditorVisibility();
            return;
        }
        try {
            // Spaces are stripped, so "1 000" parses as 1000; text that still fails to parse
            // leaves the stored range unchanged.
            float value = Float.parseFloat(text.replace(" ", "").trim());
            YAxisRange updated = changedMin ? YAxisRange.fixed(value, current.max())
                    : YAxisRange.fixed(current.min(), value);
            // Only the edited end is replaced; when YAxisRange.fixed gives back a range that is
            // not fixed, nothing is stored.
            if (!updated.isFixed()) {
                syncEditorVisibility();
                return;
            }
            ctx.settings().setAlertYRange(t.id, updated);
            ctx.commit();
        } catch (NumberFormatException ignored) {
        }
        // Always resyncs, so after a rejected value the fields show the stored range again.
        syncEditorVisibility();
    }

    private void syncLimitField() {
        limitField.setText(Text.value(threshold()));
    }

    private StatsDisplayPanelBE.DataChannel target() {
        // On the Alert tab the target is the selected signal's channel, falling back to the
        // focused channel when the id is not among current signals. On the Redstone tab it is the
        // bound channel, with the same fallback.
        if (editorTab == 0) {
            Signals.Signal selected = Signals.byId(signals, ctx.focusedChannelId);
            return selected != null ? selected.channel : ctx.focusedChannel();
        }
        String redId = ctx.panel.getRedstoneChannelId();
        StatsDisplayPanelBE.DataChannel bound =
                redId == null || redId.isEmpty() ? null : ctx.panel.getChannel(redId);
        return bound != null ? bound : ctx.focusedChannel();
    }

    /** The live signal for {@link #target}, so the limit can be drawn on its reading. */
    private Signals.Signal targetSignal() {
        StatsDisplayPanelBE.DataChannel t = target();
        // Null when the target channel has no matching live signal, even though the channel
        // exists.
        return t == null ? null : Signals.byId(signals, t.getId());
    }

    private boolean above() {
        // The Redstone tab reads panel-level settings. The Alert tab reads the target channel and
        // treats a missing target as above.
        if (editorTab == 1) {
            return ctx.panel.isRedstoneAbove();
        }
        StatsDisplayPanelBE.DataChannel t = target();
        return t == null || t.isAlertAbove();
    }

    /**
     * Writes in place on the panel or the channel, then queues a send; with no alert target
     * nothing changes and nothing is queued.
     */
    private void setAbove(boolean value) {
        if (editorTab == 1) {
            ctx.panel.setRedstoneAbove(value);
        } else {
            StatsDisplayPanelBE.DataChannel t = target();
            if (t == null) {
                return;
            }
            t.setAlertAbove(value);
        }
        queueSend();
    }

    private boolean enabled() {
        if (editorTab == 1) {
            return ctx.panel.isRedstoneEnabled();
        }
        StatsDisplayPanelBE.DataChannel t = target();
        // A missing target reads as disabled.
        return t != null && t.isAlertEnabled();
    }

    private void setEnabled(boolean value) {
        if (editorTab == 1) {
            ctx.panel.setRedstoneEnabled(value);
            // Enabling redstone with no bound channel binds the focused channel through
            // bindRedstoneToFocus, which queues its own send when it binds.
            if (value && ctx.panel.getRedstoneChannelId().isEmpty()) {
                bindRedstoneToFocus();
                return;
            }
        } else {
            StatsDisplayPanelBE.DataChannel t = target();
            if (t == null) {
                return;
            }
            // Turning on a rule with no limit fills in a suggested one first.
            if (value && t.getAlertThreshold() == 0) {
                // A stored limit of exactly 0 counts as unset; applySuggestion writes the limit
                // through setThreshold before the rule's enabled flag changes.
                applySuggestion();
            }
            t.setAlertEnabled(value);
        }
        queueSend();
    }

    /**
     * The Alert tab reads 0 when there is no target.
     */
    private float threshold() {
        if (editorTab == 1) {
            return ctx.panel.getRedstoneThreshold();
        }
        StatsDisplayPanelBE.DataChannel t = target();
        return t == null ? 0 : t.getAlertThreshold();
    }

    private void setThreshold(float value) {
        if (editorTab == 1) {
            ctx.panel.setRedstoneThreshold(value);
        } else {
            StatsDisplayPanelBE.DataChannel t = target();
            if (t == null) {
                return;
            }
            t.setAlertThreshold(value);
        }
        // The typed field follows drags and nudges, except while the user is typing in it.
        if (limitField != null && !limitField.editing()) {
            syncLimitField();
        }
        queueSend();
    }

    private void commitTypedLimit(String text) {
        // Blank or null input restores the stored limit instead of setting 0.
        if (text == null || text.trim().isEmpty()) {
            syncLimitField();
            return;
        }
        try {
            // Spaces and percent signs are stripped, so "12 %" sets 12.
            setThreshold(Float.parseFloat(text.replace(" ", "").replace("%", "").trim()));
        } catch (NumberFormatException ignored) {
            syncLimitField();
        }
    }

    /**
     * Moves the limit by 2% of the charted range, or of a tenth of the limit
     * (at least 1) when no chart is mapped.
     */
    private void nudge(int direction) {
        // A chart from 0 to 500 steps by 10. Without a chart, a limit of 20 gives range max(1, 2)
        // = 2 and a step of 0.04.
        float range = editorMap == null ? Math.max(1, Math.abs(threshold()) * 0.1F)
                : editorMap.hi() - editorMap.lo();
        setThreshold(threshold() + range * 0.02F * direction);
    }

    private void applySuggestion() {
        Signals.Signal t = targetSignal();
        if (t == null) {
            return;
        }
        // The suggestion uses window-0 stats and the current direction. It goes through
        // setThreshold, so it is queued and mirrored into the field.
        setThreshold(Signals.suggest(Signals.stats(t, 0, nowTick()), above()));
    }

    private void setRedstoneMode(int index) {
        ctx.panel.setRedstoneMode(index);
        queueSend();
    }

    private void bindRedstoneToFocus() {
        // Binds whatever channel is focused, not the Redstone tab's current target; with nothing
        // focused, nothing changes or queues.
        StatsDisplayPanelBE.DataChannel focused = ctx.focusedChannel();
        if (focused == null) {
            return;
        }
        ctx.panel.setRedstoneChannelId(focused.getId());
        queueSend();
    }

    /**
     * Edits are not sent at once; {@link #update} sends one packet per edited rule (or the
     * redstone output) after a short cooldown, so drags and keystrokes coalesce.
     */
    private void queueSend() {
        // Raises the flag and records what was edited; update does the sending.
        if (editorTab == 1) {
            redstonePending = true;
        } else {
            StatsDisplayPanelBE.DataChannel t = target();
            if (t != null && !pendingAlerts.contains(t)) {
                pendingAlerts.add(t);
            }
        }
        sendPending = true;
    }

    private void sendNow() {
        // The redstone packet carries the panel's bound channel, limit, direction, enabled flag
        // and mode. The alert packet carries the target's id, limit, direction and enabled flag.
        // The targets recorded when the edits were queued pick what is sent.
        if (redstonePending) {
            redstonePending = false;
            PacketDistributor.sendToServer(ConfigSyncPacket.redstoneConfig(ctx.panel.getBlockPos(),
                    ctx.panel.getRedstoneChannelId(), ctx.panel.getRedstoneThreshold(),
                    ctx.panel.isRedstoneAbove(), ctx.panel.isRedstoneEnabled(), ctx.panel.getRedstoneMode()));
        }
        // Each edited alert channel is sent once; the pending flag was already cleared by update.
        for (StatsDisplayPanelBE.DataChannel t : pendingAlerts) {
            PacketDistributor.sendToServer(ConfigSyncPacket.alertConfig(ctx.panel.getBlockPos(),
                    t.getId(), t.getAlertThreshold(), t.isAlertAbove(), t.isAlertEnabled()));
        }
        pendingAlerts.clear();
    }

    // ------------------------------------------------------------------ paint

    @Override
    public void draw(PanelSurface s) {
        // Kept for hit testing the status pills in onMouseDown.
        lastSurface = s;
        super.draw(s);
    }

    @Override
    protected void drawContent(PanelSurface s) {
        // The mapping is replaced every frame, so it is null whenever the last frame charted
        // nothing.
        editorMap = paint(s, area, board());
        // The "Y" label sits right-aligned beside the Y-axis mode control, only when a live signal
        // is targeted.
        if (targetSignal() != null) {
            Rect mode = yModeBounds(area);
            s.textRightV("Y", mode.x - 5, mode.centerY(), -10524813, 0.75F);
        }
    }

    /**
     * Paint the whole board body. Returns the editor's chart mapping, which
     * dragging the limit maps pixels through -- null when there are no signals
     * or nothing is selected.
     */
    public static SignalArt.Mapped paint(PanelSurface s, Rect area, Board board) {
        drawHeader(s, area, board);

        // With no signals the whole body shows one hint, and returning null disables dragging.
        if (board.signals().isEmpty()) {
            SignalArt.empty(s, new Rect(area.x, area.y + HEAD_H, area.w, area.h - HEAD_H),
                    "Nothing to watch yet",
                    "Link a machine on the Sources step, then set a limit on one of its readings.");
            return null;
        }

        drawList(s, area, board);
        return drawEditor(s, area, board);
    }

    private static void drawHeader(PanelSurface s, Rect area, Board board) {
        s.text("Alerts", area.x, area.y, -1249550, 1.5F);

        // Counted the same way rowsOf groups signals: firing wins over armed, and quiet is
        // everything else.
        int firing = 0;
        int armed = 0;
        for (Signals.Signal sig : board.signals()) {
            if (sig.firing()) {
                firing++;
            } else if (sig.armed()) {
                armed++;
            }
        }
        int quiet = board.signals().size() - firing - armed;

        // Tallies run left to right; hardware chips run right to left on the same line.
        float tx = area.x;
        // The tally line sits 27 px below the top, inside the 68 px heading.
        float ty = area.y + 19 + 8;
        // Each tally returns the x where the next one starts; zero counts use the muted colour.
        tx = tally(s, tx, ty, firing, "firing", firing > 0 ? -42425 : -10524813);
        tx = tally(s, tx, ty, armed, "armed", armed > 0 ? -13315175 : -10524813);
        tx = tally(s, tx, ty, quiet, "not watched", -10524813);

        // Hardware chips grow leftward from the right edge on the same line.
        drawHardware(s, area.right(), ty, board.helpers());
    }

    private static float tally(PanelSurface s, float x, float y, int count, String word, int color) {
        String n = String.valueOf(count);
        s.textV(n, x, y, color, 1.0F);
        // Number, a 4 px gap, the word at 0.75 scale, then 12 px before the next tally.
        float nw = s.textWidth(n, 1.0F) + 4;
        s.textV(word, x + nw, y, -10524813, 0.75F);
        return x + nw + s.textWidth(word, 0.75F) + 12;
    }

    /** Chips for the alarm hardware in range, or a quiet note when there is none. */
    private static void drawHardware(PanelSurface s, float rightX, float y, HelperScan.Result helpers) {
        // A null or empty scan shows a single right-aligned note.
        if (helpers == null || helpers.isEmpty()) {
            s.textRightV("Nothing in range will sound", rightX, y, -10524813, 0.75F);
            return;
        }
        float x = rightX;
        // Each chip returns the new right edge, so chips stack leftward as Recorder, Beacon,
        // Annunciator, Alarm. Beacon and Alarm take the firing tone while alarmFiring is set.
        x = hardwareChip(s, x, y, "Recorder", helpers.recorders, false);
        x = hardwareChip(s, x, y, "Beacon", helpers.beacons, helpers.alarmFiring);
        x = hardwareChip(s, x, y, "Annunciator", helpers.annunciators, false);
        hardwareChip(s, x, y, "Alarm", helpers.alarms, helpers.alarmFiring);
    }

    private static float hardwareChip(PanelSurface s, float rightX, float y, String what, int count, boolean firing) {
        // A kind with no units takes no space.
        if (count <= 0) {
            return rightX;
        }
        // Counts above one show as, for example, "Beacon x3".
        String text = count > 1 ? what + " x" + count : what;
        int tone = firing ? -42425 : -13315175;
        float w = SignalArt.pillWidth(s, text, 15);
        SignalArt.pill(s, new Rect(rightX - w, y - 7.5F, w, 15), text, tone, 1.0F);
        // 5 px between chips.
        return rightX - w - 5;
    }

    private static void drawList(PanelSurface s, Rect area, Board board) {
        Rect list = listArea(area);
        // A list squeezed to nothing is skipped, scrollbar included.
        if (list.isEmpty()) {
            return;
        }
        // Reached when signals exist but the current rows are empty; filter 2 gets the
        // nothing-firing message and any other filter the nothing-armed one.
        if (board.rows().isEmpty()) {
            // The message agrees with the filter.
            SignalArt.empty(s, list, board.listFilter() == 2 ? "Nothing is firing" : "Nothing is armed",
                    board.listFilter() == 2 ? "Every rule on this panel is quiet."
                            : "Pick a signal and give it a limit to start watching it.");
            return;
        }

        // Clipping keeps partly scrolled rows inside the list.
        s.clip(list);
        for (Row row : board.rows()) {
            Rect r = rowRect(area, row, board.scroll().value());
            // Rows more than 2 px outside the list are skipped, and the clip trims the rest.
            if (r.bottom() < list.y - 2 || r.y > list.bottom() + 2) {
                continue; // off-screen
            }
            if (row.isHeader()) {
                drawSectionHeading(s, r, row);
            } else {
                drawAlertRow(s, r, row.signal(), board);
            }
        }
        s.unclip();
        board.scroll().drawBar(s, barTrack(area));
    }

    private static void drawSectionHeading(PanelSurface s, Rect r, Row row) {
        // The colour is picked by matching the title text rowsOf gave the heading.
        int color = "Firing now".equals(row.title())
                ? -42425 : "Armed".equals(row.title()) ? -13315175 : -10524813;
        // Text sits 4 px above the row's bottom, just over the hairline.
        float y = r.bottom() - Text.lineHeight(0.75F) - 4;
        s.text(Text.track(row.title()), r.x + 1, y, color, 0.75F);
        s.textRight(String.valueOf(row.count()), r.right() - 8, y, -10524813, 0.75F);
        s.hairlineH(r.x + 1, r.bottom() - 1, r.w - 9, Tokens.alpha(-14407374, 0.8F));
    }

    private static void drawAlertRow(PanelSurface s, Rect r, Signals.Signal signal, Board board) {
        // Selection and hover are matched by signal id against the Board.
        boolean selected = signal.id.equals(board.selectedId());
        boolean hovered = signal.id.equals(board.hoverId());
        boolean firing = signal.firing();

        Rect card = cardOf(r);
        // Firing wins over selection for fill and border; hover only raises the unselected fill's
        // opacity from 0.6 to 1.
        s.card(card, 4.0F,
                firing ? Tokens.alpha(-42425, 0.10F)
                        : selected ? -15263199
                        : Tokens.alpha(-15658216, hovered ? 1.0F : 0.6F),
                firing ? Tokens.alpha(-42425, 0.75F)
                        : selected ? -13486012 : -14407374);

        // The accent strip uses the series colour at 55% when the rule is neither armed nor
        // firing, and the status accent otherwise.
        int accent = firing ? -42425 : signal.armed() ? -13315175 : signal.series;
        Shapes.roundedRect(s, new Rect(card.x + 3, card.y + 4, 2, card.h - 8), 1,
                !signal.armed() && !firing ? Tokens.alpha(signal.series, 0.55F) : accent);

        // The status pill doubles as an arm/disarm button.
        String status = firing ? "FIRING" : signal.armed() ? "ARMED" : "OFF";
        int tone = firing ? -42425 : signal.armed() ? -13315175 : -10524813;
        Rect pill = pillRect(card, s, status);
        // Unwatched pills are drawn at 0.4 opacity.
        SignalArt.pill(s, pill, status, tone, (signal.armed() || firing) ? 1.0F : 0.4F);

        // The spark gets half of what is left after 118 px of card, up to 56 px. It is only drawn
        // when wider than 16 px, meaning cards wider than 150 px; a 250 px card gives min(56, 66)
        // = 56.
        float sparkW = Math.min(56, Math.max(0, (card.w - 118) * 0.5F));
        Rect sparkRect = new Rect(pill.x - sparkW - 8, card.centerY() - 6, sparkW, 12);
        if (sparkW > 16) {
            SignalArt.spark(s, sparkRect, Signals.window(signal, 0),
                    Tokens.alpha(signal.series, selected || hovered ? 1.0F : 0.7F),
                    signal.armed(), signal.threshold(), signal.above(),
                    firing ? -42425 : -278748);
        }

        float textX = card.x + 10;
        // Text stops 8 px before the spark, or before the pill when no spark is drawn.
        float rightEdge = sparkW > 16 ? sparkRect.x : pill.x;
        float textRight = rightEdge - 8;
        String value = Signals.withUnit(signal.value(), signal.unit);
        s.textRight(value, textRight, card.y + 4, firing ? -42425 : -1249550, 0.75F);
        // The name gets what the right-aligned value leaves, less an 8 px gap.
        float nameBudget = textRight - textX - s.textWidth(value, 0.75F) - 8;
        s.text(Text.truncate(s, signal.name, nameBudget, 0.75F), textX, card.y + 4, -1249550, 0.75F);

        // "no limit set" appears only for an unarmed rule at exactly 0; an armed rule at 0 shows
        // "over 0" or "under 0" with its unit.
        boolean unlimited = !signal.armed() && signal.threshold() == 0.0F;
        String limit = unlimited ? "no limit set"
                : (signal.above() ? "over " : "under ") + Signals.withUnit(signal.threshold(), signal.unit);
        // Marks signals that an alarm in range announces.
        String coverage = board.spoken().contains(signal.id) ? "   spoken" : "";
        // The group name prefixes the limit when non-empty, and the spoken mark goes last.
        String sub = (signal.group.isEmpty() ? limit : signal.group + "   " + limit) + coverage;
        s.text(Text.truncate(s, sub, textRight - textX, 0.75F),
                textX, card.bottom() - Text.lineHeight(0.75F) - 4, -10524813, 0.75F);
    }

    // ----------------------------------------------------------------- editor

    private static SignalArt.Mapped drawEditor(PanelSurface s, Rect area, Board board) {
        // The editor card is drawn before the target check, so the panel still shows when nothing
        // is picked.
        s.card(editorArea(area), 8.0F, -15263199, -14407374);
        Rect inner = editorInner(area);

        Signals.Signal sig = board.target();
        String heading = Text.track(board.editorTab() == 1 ? "Redstone output" : "Rule");
        s.text(heading, inner.x, inner.y, -10524813, 0.75F);

        // With no target there is no chart, so null is returned and dragging is disabled.
        if (sig == null) {
            SignalArt.empty(s, inner, "No signal picked", "Choose one on the left to give it a limit.");
            return null;
        }

        // The chart gets the column. All controls are pinned below it.
        Rect chart = chartRect(area);

        // On a short chart the signal's name goes on the heading line.
        if (chart.h < 54) {
            // The group is appended after two spaces, even when empty.
            String name = sig.name + "  " + sig.group;
            // 116 px is kept on the right for the 98 px Alert/Redstone tabs and spacing.
            float budget = inner.w - s.textWidth(heading, 0.75F) - 116;
            s.text(Text.truncate(s, name, budget, 0.75F),
                    inner.x + s.textWidth(heading, 0.75F) + 8, inner.y, -6774611, 0.75F);
        }

        boolean redstone = board.editorTab() == 1;
        // Stats and the raw window use window 0 at the Board's tick, the same inputs rowsOf used.
        Signals.Stats st = Signals.stats(sig, 0, board.nowTick());
        float[] window = Signals.window(sig, 0);

        // The comparison is inclusive, so a latest value equal to the limit counts as past in
        // either direction.
        boolean past = board.above() ? st.latest >= board.threshold() : st.latest <= board.threshold();
        SignalArt.Mapped map = null;
        if (!chart.isEmpty()) {
            // Past the limit the accent is the redstone or alert tone; otherwise it is the normal
            // limit colour.
            int accent = past ? (redstone ? -13315175 : -42425) : -278748;
            // The lane draws the limit line unless analog; the mapping it returns is what the
            // handle, drags and nudges use.
            map = SignalArt.lane(s, chart, new SignalArt.Lane(sig, window, st,
                    sig.series, !board.analog(), board.threshold(), board.above(),
                    accent, board.yRange()), 1.0F, 1.0F);

            // Analog mode does not use the limit, so no handle is drawn.
            if (!board.analog() && map.count() >= 2) {
                // Needs at least two mapped points, the same test onMouseDown makes before
                // starting a drag.
                drawLimitHandle(s, map, board, accent);
            }

            if (axisShowing(area)) {
                // On wide charts the axis stops short of the right edge.
                float within = chart.w > 210 ? 46 : 0;
                // Charts wider than 210 px shorten the axis by 46 px.
                SignalArt.timeAxis(s, new Rect(chart.x, chart.bottom() + 2, chart.w - within, 12),
                        st.seconds, -1);
            }
        }

        // Caption beside the toggle at the right of the control row.
        String readout = redstone ? "Output" : "Armed";
        // The caption ends 6 px left of the toggle, centred on the first control row.
        s.textRightV(readout, inner.right() - 30 - 6, controlsTop(area) + 10, -10524813, 0.75F);

        drawVerdict(s, inner, board, sig, st, window, redstone, past);
        return map;
    }

    /**
     * The limit's grab handle, drawn as a small chip at the left of the plot at
     * the pixel the limit maps to. Nothing is drawn when the limit is off the
     * plot's scale.
     */
    private static void drawLimitHandle(PanelSurface s, SignalArt.Mapped map, Board board, int accent) {
        // Rounded to a whole pixel. A limit more than 1 px outside the plot draws no handle,
        // though dragging still works.
        float y = Math.round(map.yFor(board.threshold()));
        if (y < map.plot().y - 1 || y > map.plot().bottom() + 1) {
            return; // off-scale
        }
        // An 11 px square centred on the limit's pixel, starting 3 px left of the plot.
        Rect grip = new Rect(map.plot().x - 3, y - 5, 11, 11);
        s.card(grip, 3, Tokens.alpha(accent, board.draggingLimit() ? 0.9F : 0.55F), Tokens.alpha(accent, 1.0F));
        // Two short bars as a grip mark.
        Shapes.rect(s, grip.x + 3, grip.centerY() - 2, 5, 1, Tokens.alpha(-16119026, 0.85F));
        Shapes.rect(s, grip.x + 3, grip.centerY() + 1, 5, 1, Tokens.alpha(-16119026, 0.85F));
        // The limit value is written beside the grip only while dragging.
        if (board.draggingLimit()) {
            s.textV(Text.value(board.threshold()), grip.right() + 5, grip.centerY(), accent, 0.75F);
        }
    }

    /** The plain-language consequence of the rule, on the editor's last line. */
    private static void drawVerdict(PanelSurface s, Rect inner, Board board, Signals.Signal sig,
                                    Signals.Stats st, float[] window, boolean redstone, boolean past) {
        // The verdict line sits 6 px above the editor's inner bottom.
        float y = inner.bottom() - 6;
        // Analog mode describes the output scaling over the window's low and high instead of a
        // limit.
        if (board.analog()) {
            Shapes.circle(s, inner.x + 3, y, 3, -13315175);
            String segment = "Emits 0 to 15 across "
                    + Text.compact(st.lo) + " to " + Text.compact(st.hi);
            s.textV(Text.truncate(s, segment, inner.w - 12, 0.75F), inner.x + 10, y, -6774611, 0.75F);
            return;
        }

        int tone = past ? (redstone ? -13315175 : -42425) : -10524813;
        StringBuilder sb = new StringBuilder("Now ").append(Signals.withUnit(st.latest, sig.unit));
        // The redstone tab reports emitting 15 when past, and the alert tab reports firing.
        sb.append(past ? (redstone ? ", emitting 15" : ", firing") : ", quiet");

        // Crossings are counted only with usable stats and more than two samples.
        if (st.usable() && window.length > 2) {
            int would = Signals.crossings(window, board.threshold(), board.above());
            String span = Signals.ago(st.seconds);
            sb.append(".  ");
            // At 250 px or wider the long sentence is used. One crossing reads "Would have fired 1
            // time in" followed by the span; narrow editors read "1 alarm in" and the span.
            if (inner.w >= 250) {
                sb.append(would == 0 ? "Never crossed in " + span + "."
                        : "Would have fired " + would + (would == 1 ? " time in " : " times in ") + span + ".");
            } else {
                sb.append(would == 0 ? "Never crossed in " + span
                        : would + (would == 1 ? " alarm in " : " alarms in ") + span);
            }
        }
        Shapes.circle(s, inner.x + 3, y, 3, tone);
        s.textV(Text.truncate(s, sb.toString(), inner.w - 12, 0.75F), inner.x + 10, y, tone, 0.75F);
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean mouseDown(double mx, double my, int button) {
        // Commit any field being edited when the click lands outside it, before
        // the children see the click.
        if (button == 0) {
            if (limitField != null && limitField.editing() && !limitField.bounds().contains(mx, my)) {
                limitField.commit();
            }
            if (yMinField != null && yMinField.editing() && !yMinField.bounds().contains(mx, my)) {
                yMinField.commit();
            }
            if (yMaxField != null && yMaxField.editing() && !yMaxField.bounds().contains(mx, my)) {
                yMaxField.commit();
            }
        }
        // The click is still passed on after any commits.
        return super.mouseDown(mx, my, button);
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        // Children handle the move first; the row hover is worked out whether or not they consumed
        // it.
        boolean consumed = super.mouseMoved(mx, my);

        // Hovering a row highlights its machine in the world.
        String hover = "";
        Rect list = listArea(area);
        // Uses the same rowRect as painting; heading rows cannot be hovered.
        if (list.contains(mx, my)) {
            for (Row row : rows) {
                if (row.isHeader()) {
                    continue;
                }
                if (rowRect(area, row, scroll.value()).contains(mx, my)) {
                    hover = row.signal().id;
                    break;
                }
            }
        }
        hoverId = hover;
        // Hold the order while the pointer is over the list, then re-sort on the
        // next update once it has left.
        sortHold = list.contains(mx, my);

        Signals.Signal hovered = Signals.byId(signals, hover);
        // Only the low 24 bits of the colour are passed. A hovered signal with no position, or no
        // hovered row, clears the highlight.
        if (hovered != null && hovered.pos != null) {
            PeerIdentifyHighlight.show(hovered.pos,
                    (hovered.firing() ? -42425 : hovered.series) & 0xFFFFFF);
        } else {
            PeerIdentifyHighlight.clear();
        }
        // Reports the move handled when a child consumed it or a row is hovered.
        return consumed || !hover.isEmpty();
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        if (button != 0) {
            return false;
        }
        // The scrollbar takes a left press before anything else.
        if (scroll.pressBar(barTrack(area), mx, my)) {
            return true;
        }
        // Open fields are committed before the press is interpreted, so a typed value is stored
        // before a drag or selection change.
        if (limitField != null && limitField.editing()) {
            limitField.commit();
        }
        if (yMinField != null && yMinField.editing()) {
            yMinField.commit();
        }
        if (yMaxField != null && yMaxField.editing()) {
            yMaxField.commit();
        }

        // Pressing anywhere on the chart starts dragging the limit.
        if (editorMap != null && editorMap.count() >= 2 && editorMap.plot().contains(mx, my)) {
            // The limit does not jump to the press point; it moves on the first mouseDragged.
            draggingLimit = true;
            return true;
        }

        Rect list = listArea(area);
        if (!list.contains(mx, my)) {
            return false;
        }
        for (Row row : rows) {
            if (row.isHeader()) {
                continue;
            }
            Rect r = rowRect(area, row, scroll.value());
            if (!r.contains(mx, my)) {
                continue;
            }
            Signals.Signal sig = row.signal();
            // A click on the status pill arms or disarms; elsewhere it selects the row.
            // The pill rect is the same one the painter used.
            String status = sig.firing() ? "FIRING" : sig.armed() ? "ARMED" : "OFF";
            // Without a surface from a prior draw, every click on a row selects it.
            if (lastSurface != null && pillRect(cardOf(r), lastSurface, status).contains(mx, my)) {
                toggleAlert(sig);
            } else {
                // Selecting also switches to the Alert tab, so the editor shows the clicked rule.
                ctx.focusedChannelId = sig.id;
                editorTab = 0;
            }
            return true;
        }
        return false;
    }

    /** Arm or disarm a rule in one click from the list. */
    private void toggleAlert(Signals.Signal sig) {
        StatsDisplayPanelBE.DataChannel ch = sig.channel;
        boolean turningOn = !ch.isAlertEnabled();
        // Edits the channel directly. With a limit of 0, a suggestion in the rule's current
        // direction is filled in before enabling.
        if (turningOn && ch.getAlertThreshold() == 0) {
            ch.setAlertThreshold(Signals.suggest(Signals.stats(sig, 0, nowTick()), ch.isAlertAbove()));
        }
        // The packet below is sent at once; any queued send still goes out later from update.
        ch.setAlertEnabled(turningOn);
        // Sent right away rather than queued.
        PacketDistributor.sendToServer(ConfigSyncPacket.alertConfig(ctx.panel.getBlockPos(),
                ch.getId(), ch.getAlertThreshold(), ch.isAlertAbove(), turningOn));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Pointer height maps linearly onto lo..hi, with the plot's bottom at lo and its top at
        // hi. With lo 0, hi 200 and the pointer a quarter of the way up, the limit becomes 50.
        if (draggingLimit && editorMap != null) {
            Rect plot = editorMap.plot();
            // Dividing by at least 1 keeps a zero-height plot from dividing by zero.
            float frac = (float) ((plot.bottom() - my) / Math.max(1, plot.h));
            frac = Math.max(-0.05F, Math.min(1.05F, frac)); // a little past the ends, but not lost off them
            // The clamp lets a 0 to 200 chart reach limits from -10 to 210.
            setThreshold(editorMap.lo() + (editorMap.hi() - editorMap.lo()) * frac);
            return true;
        }
        // The scrollbar drag is checked only when no limit drag is active.
        if (scroll.dragBar(barTrack(area), my)) {
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        // Any button release ends both the limit drag and the scrollbar drag.
        draggingLimit = false;
        scroll.endDrag();
        return super.mouseUp(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // The wheel scrolls only over the list.
        return listArea(area).contains(mx, my) && scroll.wheel(delta);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Children see the key first; only keys they leave unhandled reach the nudge below.
        if (super.keyPressed(key, scan, mods)) {
            return true;
        }
        if (key == 265 || key == 264) { // up / down nudge the limit
            nudge(key == 265 ? 1 : -1);
            return true;
        }
        return false;
    }
}
