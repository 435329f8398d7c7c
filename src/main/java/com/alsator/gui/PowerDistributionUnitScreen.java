/*
 * Draws and drives the client-side control panel for a power distribution unit block. A rail of
 * eight views sits beside a shared header and footer: overview cards, a sortable device table
 * (reused for lighting), a wiring diagram, a 3D flow scene, nine legs, history charts, and an
 * in/out river with its decision ladder. Each frame, render calls drawPanel, which refreshes the
 * status line and then dispatches on the current view. The draw methods rebuild the hit-box lists
 * and rects that mouseClicked and keyPressed test, so input is always judged against the last
 * drawn layout. Edits never change local state: they go to the server as PduSetPacket,
 * PduActionPacket or PduHistoryRequestPacket, and the block entity's next numbers show the
 * outcome. specimen() builds a tickless copy for the manual, and measureSpecimen collects named
 * rects from one draw pass.
 */
package com.alsator.gui;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.book.specimen.ManualSpecimen;
import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.gui.pdu.Ease;
import com.alsator.gui.pdu.PduBalanceBar;
import com.alsator.gui.pdu.PduCard;
import com.alsator.gui.pdu.PduChain;
import com.alsator.gui.pdu.PduChart;
import com.alsator.gui.pdu.PduChip;
import com.alsator.gui.pdu.PduDayChart;
import com.alsator.gui.pdu.PduDayOutlook;
import com.alsator.gui.pdu.PduDerivation;
import com.alsator.gui.pdu.PduDiagram;
import com.alsator.gui.pdu.PduDrawer;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.gui.pdu.PduGauge;
import com.alsator.gui.pdu.PduGlyphs;
import com.alsator.gui.pdu.PduHistory;
import com.alsator.gui.pdu.PduIcons;
import com.alsator.gui.pdu.PduLegRow;
import com.alsator.gui.pdu.PduLoadColumns;
import com.alsator.gui.pdu.PduRail;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduRing;
import com.alsator.gui.pdu.PduScene3D;
import com.alsator.gui.pdu.PduSearchField;
import com.alsator.gui.pdu.PduSegmented;
import com.alsator.gui.pdu.PduStatCard;
import com.alsator.gui.pdu.PduStatusLine;
import com.alsator.gui.pdu.PduTable;
import com.alsator.gui.pdu.PduTableModel;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.gui.pdu.PduToast;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.network.PduActionPacket;
import com.alsator.network.PduHistoryRequestPacket;
import com.alsator.network.PduSetPacket;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.power.IFeConsumer;
import com.alsator.power.PduDeviceIds;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.alsator.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The screen is its own callback for the table and drawer, so row edits, tier and lock requests,
 * sort clicks and locate all route back through applyTier, applyLock and requestSort. As a
 * ManualSpecimen it can also be drawn at a fixed size without a world tick.
 */
public class PowerDistributionUnitScreen extends Screen implements PduTable.Callback, PduDrawer.Callback, ManualSpecimen {
    /**
     * Preferred rail width in pixels. layout() caps it at a quarter of the panel width, so an
     * 80px-wide panel gets a 20px rail and anything 104px or wider gets the full 26.
     */
    private static final int RAIL_W = 26;
    /**
     * Footer height. layout() takes it off the bottom of the panel beside the rail, and drawFooter
     * centres its 8px text in it.
     */
    private static final int FOOTER_H = 16;
    private static final int TOOLBAR_H = 20;
    /**
     * Used on the COMPACT breakpoint, where the toolbar stacks two rows: chips and search on top,
     * then the group segments and Shed 17px lower. That needs the extra height over TOOLBAR_H.
     */
    private static final int TOOLBAR_H_STACKED = 32;
    /**
     * Height of the lighting section header. drawTableView moves the toolbar down by this plus a
     * 2px gap when the lighting view is drawn.
     */
    private static final int LIGHTING_HEADER_H = 24;

    /**
     * Draw hook for the flow view's 3D scene on specimen screens. drawFlowScene calls it with the
     * viewport, the block list (the panel always included), devices keyed by position, the panel's
     * position and the shared camera, in place of rendering the live level.
     */
    public interface SpecimenScene {
        void draw(GuiGraphics graphics, int x, int y, int w, int h, List<BlockPos> positions,
                  Map<BlockPos, PowerDistributionUnitBE.BranchDevice> devicesByPos, BlockPos pduPos,
                  PduScene3D.Camera camera);
    }
    /**
     * Window for every two-step confirmation: locking a Critical device off, a bulk lock-off that
     * holds Critical, and Assign. Each fires only when the second press lands within 2000 ms of
     * the first.
     */
    private static final long CONFIRM_MS = 2000L;

    /**
     * Client copy of the block entity. Every figure on screen is read from it each frame, and tick
     * closes the screen once it is removed or is no longer the block entity at its own position.
     */
    private final PowerDistributionUnitBE pdu;

    /** Set only on screens built by specimen(). */
    private boolean specimen;
    /**
     * Supplier handed in by specimen(); anatomy() calls it afresh each time it is asked.
     */
    private Supplier<SpecimenAnatomy> specimenAnatomy;
    /**
     * Non-null only while measureSpecimen runs. note() records named rects into it during that one
     * draw pass, and the finally block nulls it again, so live frames skip the bookkeeping.
     */
    private Map<String, PduRect> notes;
    private SpecimenScene specimenScene;
    /**
     * Left-hand view rail. Its items are built in the constructor from View in ordinal order, and
     * setView keeps its active index in step with view.
     */
    private final PduRail rail;

    /**
     * The declared order is the rail order, the number-key order (key 1 picks OVERVIEW) and the
     * index that specimen() and viewTitles() use. Reordering the constants moves all three
     * together.
     */
    private enum View {
        OVERVIEW("overview", "Overview"),
        LOADS("loads", "Loads"),
        LIGHTING("lighting", "Lighting"),
        WIRING("wiring", "Wiring"),
        FLOW("flow", "Flow"),
        LEGS("legs", "Legs"),
        HISTORY("history", "History"),
        CHAIN("chain", "In / Out");

        /**
         * Key passed to PduRail and PduIcons for the view's glyph; title is the rail label and the
         * placeholder heading.
         */
        final String icon;
        final String title;
        View(String icon, String title) { this.icon = icon; this.title = title; }
    }

    /**
     * The declared order is the Tab cycle. cycleFocus steps through ordinals and skips entries
     * that isFocusReachable rejects; TABLE is last and always reachable.
     */
    private enum Focus { SEARCH, GROUP, SORT, SHED, TABLE }

    /**
     * Shared by the Loads and Lighting views. drawTableView hands it the current roster, grouping,
     * sort and filter every frame, so it always shows the live data.
     */
    private final PduTable table = new PduTable();
    /**
     * Detail drawer for the single selected row; drawTableView clears it whenever the selection is
     * empty or holds two or more rows.
     */
    private final PduDrawer drawer = new PduDrawer();

    private final PduDiagram diagram = new PduDiagram();

    /**
     * Search text feeds filter(). While the field has focus, keyPressed and charTyped route keys
     * to it before any shortcut is tried.
     */
    private final PduSearchField search = new PduSearchField("Search devices");
    /**
     * Segment order is the order of PduTableModel.Group; group() maps the selected index straight
     * to that enum's ordinal.
     */
    private final PduSegmented groupSeg = new PduSegmented("Tier", "Type", "Status", "Leg");
    /**
     * Column the table sorts on. requestSort and the SORT-focus arrow keys change it and reset
     * sortReversed.
     */
    private PduTableModel.Sort sortKey = PduTableModel.Sort.DRAW;
    private boolean sortReversed;
    /**
     * When set, the table shows only shed devices. The Shed toolbar button, Space or Enter on SHED
     * focus, and Esc toggle or clear it.
     */
    private boolean shedOnly;
    /**
     * Leg index the table is filtered to, or -1 for none. setLegFilter toggles it, and the leg
     * chip and Esc clear it back to -1.
     */
    private int legFilter = -1;
    /**
     * Keyboard focus within the table views. setFocus writes it and pushes the matching flags to
     * the search field, segments and table.
     */
    private Focus focus = Focus.TABLE;

    /**
     * PduTheme.Breakpoint chosen by PduTheme.currentFor from the screen size in init, or in
     * specimen(). It picks row height, header height, toolbar stacking, the short title and the
     * split ratios of several views.
     */
    private PduTheme.Breakpoint bp = PduTheme.Breakpoint.NORMAL;
    /**
     * Panel rectangles are recomputed by init/layout and while drawing. They start zero-sized, so
     * contains() misses until a frame has laid them out.
     */
    private PduRect panel = new PduRect(0, 0, 0, 0);
    private PduRect railRect = new PduRect(0, 0, 0, 0);
    private PduRect headerRect = new PduRect(0, 0, 0, 0);
    private PduRect contentRect = new PduRect(0, 0, 0, 0);
    private PduRect footerRect = new PduRect(0, 0, 0, 0);
    private PduRect toolbarRect = new PduRect(0, 0, 0, 0);
    private PduRect tableRect = new PduRect(0, 0, 0, 0);

    /**
     * Kept across view switches, so the flow scene holds the user's angle and zoom until R resets
     * it.
     */
    private final PduScene3D.Camera flowCamera = new PduScene3D.Camera();

    /**
     * Last drawn flow scene rect. Scroll-to-zoom and drag-to-turn test the cursor against it, so
     * both are inert until the flow view has drawn once.
     */
    private PduRect flowSceneRect = new PduRect(0, 0, 0, 0);

    /**
     * Shed button box from the last toolbar draw; toolbarClicked tests clicks against it.
     */
    private PduRect shedRect = new PduRect(0, 0, 0, 0);

    /**
     * Defaults only. init and specimen() overwrite rowH from the breakpoint, and headerH as 22 on
     * COMPACT or 28 otherwise.
     */
    private int rowH = 16;
    private int headerH = 28;

    private View view = View.OVERVIEW;
    /**
     * Cache for lightingRoster(): the filtered lighting list, the roster's first entry (by
     * identity) and the roster size it was built from. lightingSize starts at -1, so the first
     * call always builds the list.
     */
    private List<PowerDistributionUnitBE.BranchDevice> lightingCache = List.of();
    private Object lightingToken;
    private int lightingSize = -1;
    /**
     * Token used when the roster is empty, so an empty roster can be cached without a null first
     * entry. It differs from lightingToken's initial null.
     */
    private static final Object EMPTY_TOKEN = new Object();

    /**
     * Armed state for the two-step lock-offs. expireTransients clears each one once its deadline
     * passes, so the drawer and bulk bar stop showing the armed look on that frame.
     */
    private BlockPos confirmLockOffPos;
    private long confirmLockOffUntil;
    private boolean confirmBulkLockOff;
    private long confirmBulkUntil;

    private final PduToast toasts = new PduToast();
    /**
     * Deadline for the Assign confirmation; a value of 0 or a time in the past means unarmed.
     * drawHeader shows SURE? while the current time is before it.
     */
    private long confirmAssignUntil;

    /**
     * Each ring holds 60 samples. tick pushes one per tick, or specimen() prefills all 60. The
     * Supply card always draws its ring; the Demand card draws its ring only in AUTO mode.
     */
    private final PduRing supplyRing = new PduRing(60);
    private final PduRing demandRing = new PduRing(60);

    /**
     * Per-tier cost wanted and served, indexed by FePriority ordinal. computeTierBands rebuilds
     * them, and the balance bar, roll call, river, ladder and flow tooltips read them afterwards
     * in the same frame.
     */
    private final int[] tierDraw = new int[FePriority.values().length];
    private final int[] tierServed = new int[FePriority.values().length];

    /**
     * Eased copies of the tier arrays for the balance bar. They start at zero, so the bar grows in
     * on first open. bandDraw and bandServed hold their rounded values for PduBalanceBar.
     */
    private final float[] shownTierDraw = new float[FePriority.values().length];
    private final float[] shownTierServed = new float[FePriority.values().length];
    private final int[] bandDraw = new int[FePriority.values().length];
    private final int[] bandServed = new int[FePriority.values().length];

    /**
     * -1 means nothing has been shown yet, so easeFrom jumps straight to the first real fill
     * instead of sweeping up from empty.
     */
    private float shownFill = -1f;

    /**
     * Eased y-axis maximum of the history chart; -1 makes the first frame use the true peak.
     */
    private float shownChartMax = -1f;

    /**
     * Hit boxes {x0, y0, x1, y1, tier ordinal} of the lighting header's Set all swatches, rebuilt
     * on each lighting draw and read by mouseClicked.
     */
    private final List<int[]> lightingButtons = new ArrayList<>();

    /**
     * Rail hover text. drawPanel clears it and rail.draw fills it; render shows it only when no
     * device, node, chain or day tooltip took priority.
     */
    private final List<Component> railTips = new ArrayList<>(1);

    /**
     * One {x0, y0, x1, y1, tier ordinal} box per roll-call row. A click on a row sets the tier
     * filter, and specimenParts names each as roll.<ordinal>.
     */
    private final List<int[]> rollCallHits = new ArrayList<>();

    /**
     * Tier the table is filtered to, or null for none. The roll call sets it; the chip and Esc
     * clear it.
     */
    private FePriority tierFilter;
    /**
     * Chip boxes from the last toolbar draw. They are set back to zero-sized when their filter is
     * absent, so a stale chip position cannot catch a click.
     */
    private PduRect filterChipBounds = new PduRect(0, 0, 0, 0);
    private PduRect legChipBounds = new PduRect(0, 0, 0, 0);

    /**
     * Rewritten every frame by refreshStatus; the footer and the overview's status card both draw
     * it.
     */
    private String statusText = "";
    private int statusColour = 0xFF8A96A4;

    /**
     * Samples streamed by the server for historyRange. Ranges 0 to 2 are the sample ranges, and 3
     * (DAY_RANGE) reads the day outlook instead. historySubscribed records whether a stream is
     * open; historyKeepalive counts ticks for the 40-tick refresh.
     */
    private final PduHistory clientHistory = new PduHistory();
    private int historyRange;
    private boolean historySubscribed;
    private int historyKeepalive;

    /**
     * Index of the history sample under the cursor, or -1 when the cursor is off the chart; the
     * legend then shows the newest sample.
     */
    private int scrubIndex = -1;

    /**
     * One box per range label, in the order 1m, 5m, 15m, Day. drawRangeButtons replaces them on
     * every history draw, and clicks test them in index order.
     */
    private final PduRect[] rangeButtons = {
        new PduRect(0, 0, 0, 0), new PduRect(0, 0, 0, 0),
        new PduRect(0, 0, 0, 0), new PduRect(0, 0, 0, 0)
    };

    /**
     * Index of the Day button. This range draws from pdu.dayOutlook() and keeps no sample stream;
     * subscribeHistory closes any open stream when it is chosen.
     */
    private static final int DAY_RANGE = 3;

    /**
     * Day-chart step under the cursor, or -1. drawHistory resets it on the sample ranges, so
     * render's day tooltip appears only on the Day range.
     */
    private int dayHoverStep = -1;

    /** Hit boxes of the bulk bar's buttons. */
    private final List<int[]> bulkHits = new ArrayList<>();
    /**
     * Action ids kept in the fifth slot of bulkHits beside the tier swatches' ordinals.
     * bulkClicked treats any id that matches none of these four as a tier ordinal.
     */
    private static final int BULK_LOCK_OFF = 100, BULK_LOCK_AUTO = 101, BULK_LOCK_ON = 103, BULK_CLEAR = 102;

    /**
     * Header control boxes. Each frame's drawHeader draws hover against the previous frame's box
     * and then stores the new one, which mouseClicked tests in every view.
     */
    private PduRect modePillBounds = new PduRect(0, 0, 0, 0);
    private PduRect assignBounds = new PduRect(0, 0, 0, 0);

    /**
     * Builds a screen for the manual, laid out at the given panel size and
     * seeded with the block entity's current numbers.
     */
    public static PowerDistributionUnitScreen specimen(PowerDistributionUnitBE be,
            int view, int w, int h, @Nullable Minecraft mc, Font font,
            @Nullable BlockPos selectedPos, boolean allSelected,
            Supplier<SpecimenAnatomy> anatomy, int range, @Nullable SpecimenScene scene) {
        // Built through the ordinary constructor, so the rail items and the initial view match a
        // live screen. init is never run, which is why the fields Screen.init would set are
        // assigned by hand below.
        PowerDistributionUnitScreen s = new PowerDistributionUnitScreen(be);
        s.specimen = true;
        s.specimenAnatomy = anatomy;
        s.specimenScene = scene;
        // Clamped to the four history ranges, so any value above 3 lands on the Day range and any
        // negative value on 1m.
        s.historyRange = Mth.clamp(range, 0, 3);
        s.minecraft = mc;
        s.font = font;
        s.width = w;
        s.height = h;
        // The breakpoint is judged for a screen 16px larger than the panel in each direction. The
        // panel itself sits at the origin, so every rect the specimen reports is panel-relative.
        s.bp = PduTheme.currentFor(w + 16, h + 16);
        s.panel = new PduRect(0, 0, w, h);
        s.rowH = s.bp.rowH;
        s.headerH = s.bp == PduTheme.Breakpoint.COMPACT ? 22 : 28;
        // layout() must run before setView and selection, because table and header placement come
        // from the rects it fills.
        s.layout();
        s.table.setFocused(true);
        // An out-of-range view index is clamped, so the manual can never index past the last view.
        s.setView(View.values()[Mth.clamp(view, 0, View.values().length - 1)]);
        if (selectedPos != null) s.table.selectOnly(selectedPos);
        if (allSelected && s.isTableView()) {
            // Select-all needs the table filled before any render has run.
            s.table.setData(s.view == View.LIGHTING ? s.lightingRoster() : be.roster(),
                s.group(), s.sortKey, s.sortReversed, s.filter());
            s.table.selectAllVisible();
        }
        // No ticks arrive here, so the rings and history are filled with the
        // block's current numbers up front.
        for (int i = 0; i < 60; i++) {
            // Supply follows tick's rule: generation in AUTO mode, measured intake in the other
            // modes.
            s.supplyRing.push(be.mode() == PduMode.AUTO
                ? be.generationFePerTick() : be.measuredInputFePerTick());
            s.demandRing.push(be.branchDemandFePerTick());
        }
        // The Day range draws from the outlook and keeps no samples, so only the sample ranges get
        // their history prefilled.
        if (s.historyRange != DAY_RANGE) {
            // Demand matches the overview's Demand card. AUTO uses branch demand; otherwise it
            // sums the cost of non-storage devices not forced off. Export and upkeep are added
            // either way: costs 40 and 60 plus a forced-off 30 give 100, and 10 export and 2
            // upkeep make 112.
            int g = be.mode() == PduMode.AUTO
                ? be.generationFePerTick() : be.measuredInputFePerTick();
            int d = 0;
            if (be.mode() == PduMode.AUTO) {
                d = be.branchDemandFePerTick();
            } else
                for (var x : be.roster())
                    if (x.lock() != FeLock.FORCE_OFF && !x.isStorage()) d += x.cost();
            d += be.exportDemandFePerTick() + be.upkeepFePerTick();
            // Every slot gets the same sample, so a specimen's chart draws as a flat line at the
            // current supply and demand.
            for (int i = 0; i < s.clientHistory.capacity(); i++)
                s.clientHistory.record(g, d, be.lastBranchResult().shed());
        }
        return s;
    }

    /** Rail labels, in rail order. */
    public static List<String> viewTitles() {
        // Titles come from View's declared order, the same order the rail and the number keys use.
        List<String> out = new ArrayList<>(View.values().length);
        for (View v : View.values()) out.add(v.title);
        return out;
    }

    @Override public int specimenWidth() { return panel.w(); }
    @Override public int specimenHeight() { return panel.h(); }

    @Override
    public void renderSpecimen(GuiGraphics g, int mx, int my) {
        // Drawn with a partial tick of 1 inside Ease.still. The specimen is not covered by the
        // screen-wide dimming, toasts or tooltips that render adds.
        Ease.still(() -> drawPanel(g, mx, my, 1f));
    }

    @Override
    public SpecimenAnatomy anatomy() {
        return specimenAnatomy.get();
    }

    @Override public boolean clipsItsDrawing() { return true; }

    /** Runs a draw pass with the cursor far off screen and collects every noted rect. */
    public Map<String, PduRect> measureSpecimen(GuiGraphics g) {
        this.notes = new LinkedHashMap<>();
        try {
            // A cursor at -10,000 lies outside every hit box, so no hover highlight, tooltip list
            // or armed look changes what is measured.
            renderSpecimen(g, -10_000, -10_000);
            // specimenParts is called while notes is still set, so the rects noted during the pass
            // are merged into its result.
            return specimenParts();
        } finally {
            this.notes = null;
        }
    }

    private void note(String key, PduRect r) {
        // Outside measureSpecimen, notes is null and this does nothing, so draw code can call
        // note() freely on every frame.
        if (notes != null && r != null) notes.put(key, r);
    }

    /** Named rects of every part currently laid out. */
    public Map<String, PduRect> specimenParts() {
        // Builds the names from the rects and hit lists left by the last draw. Its answer
        // describes the layout of the most recent frame, not the current sizes.
        Map<String, PduRect> out = new LinkedHashMap<>();
        out.put("panel", panel);
        out.put("rail", railRect);
        for (int i = 0; i < View.values().length; i++) out.put("rail." + i, rail.itemRect(i));
        out.put("header", headerRect);
        out.put("mode", modePillBounds);
        out.put("assign", assignBounds);
        out.put("content", contentRect);
        out.put("footer", footerRect);
        // Hit arrays hold {x0, y0, x1, y1, id}, and the rect is rebuilt as x, y, width, height.
        // For example {10, 20, 40, 32, 2} becomes roll.2 at (10, 20), 30 by 12.
        for (int[] hb : rollCallHits) out.put("roll." + hb[4], new PduRect(hb[0], hb[1], hb[2] - hb[0], hb[3] - hb[1]));
        for (int[] lb : lightingButtons) out.put("lighting.tier." + lb[4], new PduRect(lb[0], lb[1], lb[2] - lb[0], lb[3] - lb[1]));
        // Bulk buttons are named only while the bulk bar replaces the toolbar, which drawTableView
        // does at two or more selected rows.
        if (isTableView() && table.selectionSize() >= 2) {
            for (int[] bb : bulkHits) {
                String key = switch (bb[4]) {
                    case BULK_LOCK_OFF -> "bulk.lockoff";
                    case BULK_LOCK_AUTO -> "bulk.auto";
                    case BULK_CLEAR -> "bulk.clear";
                    case BULK_LOCK_ON -> "bulk.lockon";
                    default -> "bulk.tier." + bb[4];
                };
                out.put(key, new PduRect(bb[0], bb[1], bb[2] - bb[0], bb[3] - bb[1]));
            }
        }
        if (isTableView()) {
            out.put("toolbar", toolbarRect);
            // With fewer than two rows selected, the toolbar parts are on screen instead of the
            // bulk bar, so only then are they named.
            if (table.selectionSize() < 2) {
                out.put("search", search.bounds());
                for (int i = 0; i < groupSeg.count(); i++) out.put("group." + i, groupSeg.segmentRect(i));
                out.put("shed", shedRect);
            }
            out.put("table", table.bounds());
            PduLoadColumns cols = table.columns();
            int hy = table.bounds().y();
            for (PduTableModel.Sort s : PduTableModel.Sort.values()) {
                if (s == PduTableModel.Sort.LEG && !cols.legShown()) continue;
                // boundsOf returns {x, width} for a sort column. The LEG column is skipped when
                // the table hides it, and every header rect is 11px tall.
                int[] span = cols.boundsOf(s);
                out.put("head." + s.name().toLowerCase(Locale.ROOT), new PduRect(span[0], hy, span[1], 11));
            }
            // The locks column is not a sort key.
            out.put("head.lock", new PduRect(cols.lockX(), hy, cols.lockW(), 11));
            for (int i = 0; i < table.rowCount(); i++) {
                var d = table.deviceOnRow(i);
                // Group header rows carry no device, so they are keyed by row index; device rows
                // are keyed by their packed block position.
                out.put(d == null ? "grouprow." + i : "row." + d.pos().asLong(), table.rowRect(i));
            }
            if (drawer.bounds() != null) {
                out.put("drawer", drawer.bounds());
                for (FePriority p : FePriority.values()) {
                    PduRect r = drawer.tierRect(p);
                    if (r != null) out.put("drawer.tier." + p.ordinal(), r);
                }
                for (FeLock lock : FeLock.values()) {
                    PduRect r = drawer.lockRect(lock);
                    if (r != null) out.put("drawer.lock." + lock.ordinal(), r);
                }
                if (drawer.locateRect() != null) out.put("drawer.locate", drawer.locateRect());
            }
        }
        if (view == View.WIRING) {
            for (var e : diagram.nodeRects().entrySet()) out.put("node." + e.getKey().asLong(), e.getValue());
        }
        if (view == View.LEGS) {
            putHits(out, "leg.row.", legRowHits);
            putHits(out, "leg.breaker.", legHits);
            putHits(out, "leg.rank.", legRankHits);
            putHits(out, "leg.board.", legBoardHits);
        }
        if (view == View.HISTORY) {
            for (int i = 0; i < rangeButtons.length; i++) out.put("range." + i, rangeButtons[i]);
        }
        if (view == View.CHAIN) out.put("chain.toggle", chainToggle);
        // Noted rects go in last, so a note with the same name as an entry above replaces it.
        if (notes != null) out.putAll(notes);
        return out;
    }

    private static void putHits(Map<String, PduRect> out, String prefix, List<int[]> hits) {
        // Converts each {x0, y0, x1, y1, id} hit box to a PduRect under prefix plus id, as in the
        // roll-call loop.
        for (int[] hb : hits) out.put(prefix + hb[4], new PduRect(hb[0], hb[1], hb[2] - hb[0], hb[3] - hb[1]));
    }

    public PowerDistributionUnitScreen(PowerDistributionUnitBE pdu) {
        // Screen title from the block's translation key; the panel draws its own heading, so this
        // serves the base Screen.
        super(Component.translatable("block.create_stats.power_distribution_unit"));
        this.pdu = pdu;
        PduRail.Item[] items = new PduRail.Item[View.values().length];
        // Items are placed by ordinal, so rail index i is always View.values()[i]; mouseClicked
        // relies on this to map a rail hit back to a view.
        for (View v : View.values()) items[v.ordinal()] = new PduRail.Item(v.icon, v.title);
        this.rail = new PduRail(items);
        this.rail.setActive(view.ordinal());
    }

    @Override
    protected void init() {
        // Screen calls init on open and on every resize. The panel is centred and capped at the
        // breakpoint's ideal size with at least 4px of margin per side. On a 500-wide screen with
        // an ideal width of 420, pw = min(420, 492) = 420 and x = (500 - 420) / 2 = 40.
        bp = PduTheme.currentFor(width, height);
        int pw = Math.min(bp.idealW, width - 8);
        int ph = Math.min(bp.idealH, height - 8);
        panel = new PduRect((width - pw) / 2, (height - ph) / 2, pw, ph);
        rowH = bp.rowH;
        headerH = bp == PduTheme.Breakpoint.COMPACT ? 22 : 28;
        layout();
        // Focus starts in the table, so arrow and selection keys act on rows as soon as the screen
        // opens.
        table.setFocused(true);
    }

    /**
     * Puts the rail on the left and stacks header, content and footer on the right. For a 400 by
     * 240 panel at the origin with headerH 28: rail 26 wide, header (26, 0, 374, 28), footer (26,
     * 224, 374, 16), content (26, 28, 374, 196). Content height floors at 0 when header plus
     * footer exceed the panel.
     */
    private void layout() {
        int rw = Math.min(RAIL_W, panel.w() / 4);
        railRect = new PduRect(panel.x(), panel.y(), rw, panel.h());
        int bx = panel.x() + rw, bw = panel.w() - rw;
        headerRect = new PduRect(bx, panel.y(), bw, headerH);
        footerRect = new PduRect(bx, panel.bottom() - FOOTER_H, bw, FOOTER_H);
        contentRect = new PduRect(bx, panel.y() + headerH, bw,
            Math.max(0, panel.h() - headerH - FOOTER_H));
    }

    /**
     * Once per client tick, this feeds the supply and demand rings and keeps the history stream
     * alive. It closes the screen when the block is gone. Specimens return at once, since they
     * have no level to check.
     */
    @Override
    public void tick() {
        super.tick();
        if (specimen) return;
        // Close the screen if the block is gone or no longer the one at its position.
        if (minecraft == null || minecraft.level == null || pdu.isRemoved()
            || minecraft.level.getBlockEntity(pdu.getBlockPos()) != pdu) {
            onClose();
            return;
        }
        // Supply is generation in AUTO mode and measured intake otherwise; demand is always the
        // branch demand, whatever the mode.
        supplyRing.push(pdu.mode() == PduMode.AUTO
            ? pdu.generationFePerTick() : pdu.measuredInputFePerTick());
        demandRing.push(pdu.branchDemandFePerTick());
        // Refresh the history subscription every 40 ticks while it is shown.
        if (historySubscribed && view == View.HISTORY && ++historyKeepalive % 40 == 0)
            sendHistoryRequest(PduHistoryRequestPacket.ACTION_KEEPALIVE);
    }

    /**
     * render draws its own full-screen dimming fill, so super.render adds no second backdrop under
     * the panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* render() paints its own backdrop */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Armed confirmations are expired before drawing, so the armed look disappears on the same
        // frame its deadline passes.
        expireTransients();
        g.fill(0, 0, width, height, 0xB8000000);
        drawPanel(g, mx, my, pt);
        // Toasts are drawn over the panel, and before the tooltips, so a tooltip is never hidden
        // behind a toast.
        toasts.draw(g, font, panel, pt);

        // Device tooltips give way where the drawer covers the row.
        if (isTableView()) {
            // Tooltip priority runs: table device, wiring node, chain tips, day step, rail. Each
            // early return keeps a second tooltip from stacking on the first.
            PowerDistributionUnitBE.BranchDevice hit = table.deviceAt(mx, my);
            if (hit != null && !drawer.covers(mx, my)) {
                g.renderComponentTooltip(font, deviceTooltip(hit), mx, my);
                return;
            }
        }
        if (view == View.WIRING) {
            // nodeAt may return null; deviceAtPos returns null for that, and for positions no
            // longer in the roster.
            var hit = deviceAtPos(diagram.nodeAt(mx, my));
            if (hit != null) {
                g.renderComponentTooltip(font, deviceTooltip(hit), mx, my);
                return;
            }
        }
        // inOutTips is refilled during drawInOut's hover tests earlier in this frame, so it only
        // holds lines for what the cursor is over now.
        if (view == View.CHAIN && !inOutTips.isEmpty()) {
            g.renderComponentTooltip(font, inOutTips, mx, my);
            return;
        }
        // The day chart explains the hovered step.
        if (view == View.HISTORY && historyRange == DAY_RANGE && dayHoverStep >= 0) {
            List<Component> tip = new ArrayList<>(5);
            List<String> lines = pdu.dayOutlook().hoverLines(dayHoverStep);
            for (int i = 0; i < lines.size(); i++)
                tip.add(Component.literal(lines.get(i)).withStyle(i == 0
                    ? ChatFormatting.WHITE : ChatFormatting.GRAY));
            g.renderComponentTooltip(font, tip, mx, my);
            return;
        }
        if (!railTips.isEmpty()) g.renderComponentTooltip(font, railTips, mx, my);
    }

    private void drawPanel(GuiGraphics g, int mx, int my, float pt) {
        // One branch result serves the status line and the header, so both show the same numbers
        // in a frame.
        FeGridSolver.BranchResult r = pdu.lastBranchResult();
        // Status is derived before anything draws, so the footer and the overview's status card
        // read this frame's text and colour.
        refreshStatus(r);
        // Cleared before rail.draw refills it; otherwise rail hover text would pile up frame after
        // frame.
        railTips.clear();

        g.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xFF12161B);
        PduTheme.outline(g, panel.x(), panel.y(), panel.w(), panel.h(), 0xFF2E3742);

        rail.draw(g, railRect, mx, my, pt, railTips);
        drawHeader(g, headerRect, r, mx, my);
        drawContent(g, mx, my, pt);
        drawFooter(g, footerRect);
    }

    /**
     * Only the two lock-off confirmations need clearing. The Assign check compares the time
     * directly, so it lapses by itself.
     */
    private void expireTransients() {
        long now = Util.getMillis();
        if (confirmLockOffPos != null && now > confirmLockOffUntil) confirmLockOffPos = null;
        if (confirmBulkLockOff && now > confirmBulkUntil) confirmBulkLockOff = false;
    }

    // ---- Header -------------------------------------------------------

    private void drawHeader(GuiGraphics g, PduRect r, FeGridSolver.BranchResult res, int mx, int my) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), 0xFF1A1F26);
        g.fill(r.x(), r.bottom() - 1, r.right(), r.bottom(), 0xFF2E3742);
        // Centres an 8px line of text in the header: a 28px header puts text 10px down, a 22px one
        // 7px.
        int ty = r.y() + (r.h() - 8) / 2;

        String title = bp == PduTheme.Breakpoint.COMPACT ? "POWER DISTRIBUTION" : "POWER DISTRIBUTION UNIT";
        int tx = r.x() + 10;
        PduCard.drawHeading(g, font, title, tx, ty);

        PduMode mode = pdu.mode();
        // Mode pill, right-aligned; clicking cycles the mode.
        int pillY = r.y() + (r.h() - 11) / 2;
        String modeText = mode.getDisplayName().toUpperCase(Locale.ROOT);
        int pillW = PduChip.width(font, modeText);
        int rx = r.right() - 10 - pillW;
        PduChip.draw(g, font, rx, pillY, modeText, modeColour(mode), modePillBounds.contains(mx, my), false);
        // Stored after drawing, so hover uses the box from the previous frame while clicks use the
        // box just drawn.
        modePillBounds = new PduRect(rx, pillY, pillW, 11);

        // Assign sits left of the mode pill; a second click while armed confirms.
        boolean armed = Util.getMillis() < confirmAssignUntil;
        String assignText = armed ? "SURE?" : "ASSIGN";
        int assignW = PduChip.width(font, assignText);
        // The Assign chip sits 8px left of the mode chip; its width follows whichever label is
        // shown.
        int ax = rx - 8 - assignW;
        PduChip.draw(g, font, ax, pillY, assignText,
            armed ? 0xFFCF5C4A : 0xFFB08C46, assignBounds.contains(mx, my), false);
        assignBounds = new PduRect(ax, pillY, assignW, 11);

        // Totals, shown only where they fit beside the title.
        int served = res.served(), demand = served + res.shed();
        int pct = Math.round(pdu.fillFraction() * 100f);
        String sum = String.format(Locale.ROOT, "%d/%d served   %d%% buffer",
            served, demand, pct);
        int sumX = ax - 8 - font.width(sum);
        // The totals need an 8px gap after the title; on narrow headers they are dropped rather
        // than overlapping it.
        if (sumX > tx + font.width(title) + 8) {
            g.drawString(font, sum, sumX, ty, res.shed() > 0 ? 0xFFD9A441 : 0xFF8A96A4, false);
            note("totals", new PduRect(sumX, ty, font.width(sum), 8));
        }
    }

    private static int modeColour(PduMode m) {
        // Switch with no default: adding a PduMode constant fails to compile until it is given a
        // colour here.
        return switch (m) {
            case AUTO -> 0xFF5FBF7F;
            case MANUAL -> 0xFF5AA9D6;
            case OFF -> 0xFF8A96A4;
        };
    }

    // ---- Footer -------------------------------------------------------

    private void drawFooter(GuiGraphics g, PduRect r) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), 0xFF1A1F26);
        g.fill(r.x(), r.y(), r.right(), r.y() + 1, 0xFF2E3742);
        int ty = r.y() + (r.h() - 8) / 2;
        // Status text is trimmed to leave the 10px insets on both sides; the key hint is then
        // drawn only if it fits in what remains.
        String s = trimToWidth(statusText, r.w() - 20);
        g.drawString(font, s, r.x() + 10, ty, statusColour, false);
        note("footer.status", new PduRect(r.x() + 10, ty, font.width(s), 8));

        // Number keys reach at most nine views.
        String views = "1-" + Math.min(9, View.values().length);
        // COMPACT breakpoints show a shortened hint, with the number-key range first in both
        // forms.
        String hint = bp == PduTheme.Breakpoint.COMPACT
            ? views + "  /  M  Esc"
            : views + " Views   / Search   Tab Focus   M Mode   Esc Close";
        int hx = r.right() - 10 - font.width(hint);
        // The key hint must clear the status text by 8px, so a long status line hides the hint
        // instead of overlapping it.
        if (hx > r.x() + 10 + font.width(s) + 8) {
            g.drawString(font, hint, hx, ty, 0xFF56606C, false);
            note("footer.keys", new PduRect(hx, ty, font.width(hint), 8));
        }
    }

    // ---- View dispatch ------------------------------------------------

    private void drawContent(GuiGraphics g, int mx, int my, float pt) {
        // Each view's drawer builds its own hit boxes during this call. Input handlers rely on the
        // current view's drawer having run at least once.
        switch (view) {
            case OVERVIEW -> drawOverview(g, mx, my, pt);
            // Loads shows the whole roster; Lighting passes the cached lighting subset through the
            // same table path.
            case LOADS -> drawTableView(g, pdu.roster(), mx, my, pt);
            case LIGHTING -> drawTableView(g, lightingRoster(), mx, my, pt);
            case WIRING -> drawWiring(g, mx, my);
            case FLOW -> drawFlow(g, mx, my, pt);
            case LEGS -> drawLegs(g, mx, my, pt);
            case HISTORY -> drawHistory(g, mx, my, pt);
            case CHAIN -> drawInOut(g, mx, my, pt);
            default -> drawPlaceholder(g, contentRect, view);
        }
    }

    /** Roster table plus toolbar plus drawer. The lighting view reuses it with
     *  a section header above the toolbar. */
    private void drawTableView(GuiGraphics g, List<PowerDistributionUnitBE.BranchDevice> roster,
                               int mx, int my, float pt) {
        // The table's data is set again on every frame from the current roster, grouping, sort and
        // filter. Typing, toggles and roster changes therefore show on the next frame with no
        // other refresh.
        table.setData(roster, group(), sortKey, sortReversed, filter());
        int y = contentRect.y();

        if (view == View.LIGHTING) {
            drawLightingHeader(g, new PduRect(contentRect.x(), y, contentRect.w(), LIGHTING_HEADER_H),
                roster, mx, my);
            // The toolbar and table start below the lighting header and its 2px gap.
            y += LIGHTING_HEADER_H + 2;
        }

        toolbarRect = new PduRect(contentRect.x(), y, contentRect.w(), toolbarHeight());
        int ty = y + toolbarHeight();
        // The table gets the height left below the toolbar, down to the bottom of the content
        // area.
        PduRect tr = new PduRect(contentRect.x(), ty, contentRect.w(), contentRect.bottom() - ty);

        // Focus falls back to the table when its target is not on screen.
        if (!isFocusReachable(focus)) setFocus(Focus.TABLE);

        // A multi-selection edits through its own bar in place of the toolbar.
        if (table.selectionSize() >= 2) drawBulkBar(g, toolbarRect, mx, my);
        else drawToolbar(g, toolbarRect, mx, my);

        // An empty roster shows a message instead of the table and clears the drawer, so no stale
        // device stays open.
        if (roster.isEmpty()) {
            tableRect = tr;
            drawTableEmptyState(g, tr);
            drawer.setDevice(null);
            return;
        }

        // In OFF mode a 14px banner plus a 2px gap is taken from the top of the table area.
        if (pdu.mode() == PduMode.OFF) tr = drawOffBanner(g, tr);

        tableRect = tr;
        table.setHeaderFocused(focus == Focus.SORT);
        table.draw(g, font, tr, rowH, mx, my, pt);

        // The drawer opens only for exactly one selected row; a multi-selection edits through the
        // bulk bar instead.
        PowerDistributionUnitBE.BranchDevice selected = table.selectionSize() == 1 ? table.singleSelected() : null;
        drawer.setDevice(selected);
        // confirmLockOffPos tells the drawer which device, if any, is armed for a Critical
        // lock-off, so it can show the armed state on that device.
        drawer.draw(g, font, tr, mx, my, pt, confirmLockOffPos,
            selected != null && isPanelOwned(selected));
    }

    /**
     * A non-storage device whose block entity is neither an IFeConsumer nor an
     * FeManagedLoad is driven by the panel itself; the drawer is told so.
     */
    private boolean isPanelOwned(PowerDistributionUnitBE.BranchDevice device) {
        // Storage, or a missing client level, always counts as not owned. Otherwise a block entity
        // that exists but implements neither consumer interface is reported as driven by the
        // panel.
        if (minecraft == null || minecraft.level == null || device.isStorage()) return false;
        var be = minecraft.level.getBlockEntity(device.pos());
        return be != null && !(be instanceof IFeConsumer) && !(be instanceof FeManagedLoad);
    }

    private void drawLightingHeader(GuiGraphics g, PduRect r, List<PowerDistributionUnitBE.BranchDevice> roster,
                                    int mx, int my) {
        // Cleared up front, since this header is the only place the Set all boxes are made; a
        // click in another view can never hit stale swatches.
        lightingButtons.clear();
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());
        note("lighting.header", r);
        int lit = 0, draw = 0;
        // Counts devices not dark as lit and sums every device's draw, dark ones included.
        for (var d : roster) {
            if (!d.isDark()) lit++;
            draw += d.draw();
        }
        int ty = r.y() + (r.h() - 8) / 2;
        g.drawString(font, lit + " lit,  " + (roster.size() - lit) + " dark   "
            + fmt(draw) + " FE/t", r.x() + 10, ty, 0xFFE4E9EF, false);

        // Set all, anchored right: one swatch per tier, right to left, then the label.
        int x = r.right() - 10;
        int by = r.y() + (r.h() - 12) / 2;
        FePriority[] tiers = FePriority.values();
        // Swatches are laid right to left on a 16px width plus a 2px gap, so the last tier sits
        // nearest the right edge. After the loop, x is the left edge of the first swatch less 2,
        // and the label ends 4px before that.
        for (int i = tiers.length - 1; i >= 0; i--) {
            FePriority t = tiers[i];
            x -= 16;
            boolean hover = mx >= x && mx < x + 16 && my >= by && my < by + 12;
            g.fill(x, by, x + 16, by + 12, hover ? 0xFF1A1F26 : 0xFF12161B);
            PduTheme.outline(g, x, by, 16, 12, 0xFF2E3742);
            g.fill(x + 2, by + 2, x + 16 - 2, by + 4, PduGlyphs.tierColour(t));
            // Each swatch is labelled with the first character of the tier's display name, under a
            // strip in the tier colour.
            String letter = t.getDisplayName().substring(0, 1);
            g.drawString(font, letter, x + (16 - font.width(letter)) / 2, by + 4, 0xFFE4E9EF, false);
            // The stored ordinal is what sendAllLighting sends when the swatch is clicked.
            lightingButtons.add(new int[]{ x, by, x + 16, by + 12, t.ordinal() });
            x -= 2;
        }
        int lw = font.width("Set all");
        g.drawString(font, "Set all", x - (lw + 4), ty, 0xFF8A96A4, false);
        note("lighting.setall", new PduRect(x - (lw + 4), ty, lw, 8));
    }

    private void drawTableEmptyState(GuiGraphics g, PduRect tr) {
        // The message has three cases: the lighting view's own text, no output wired at all, or
        // wires on the studs with no machines found. The wire count picks singular or plural.
        String a, b;
        if (view == View.LIGHTING) {
            a = "No lights on this branch";
            b = "Lamps and stage lights show here";
        } else if (!pdu.hasAnyOutput()) {
            a = "Nothing is wired to this panel";
            b = "Copper Wire from a stud to a machine, or cable on the back boss";
        } else {
            a = "Branch found, " + pdu.wiresOnStuds() + (pdu.wiresOnStuds() == 1 ? " wire on the studs" : " wires on the studs");
            b = "No machines on it yet";
        }
        g.drawString(font, a, tr.centerX() - font.width(a) / 2, tr.centerY() - 8, 0xFF8A96A4, false);
        g.drawString(font, b, tr.centerX() - font.width(b) / 2, tr.centerY() + 4, 0xFF56606C, false);
    }

    /** Returns the body rect below the banner. */
    private PduRect drawOffBanner(GuiGraphics g, PduRect tr) {
        // The banner is 14px tall. The rect returned starts 16px lower and is 16px shorter, so the
        // table draws beneath the banner and its gap.
        g.fill(tr.x(), tr.y(), tr.right(), tr.y() + 14, PduTheme.withAlpha(0xFFD9A441, 0x22));
        PduTheme.outline(g, tr.x(), tr.y(), tr.w(), 14, PduTheme.withAlpha(0xFFD9A441, 0x66));
        g.drawString(font, trimToWidth("Distribution off. Tiers and locks are ignored;"
            + " every device shares the branch evenly.", tr.w() - 12),
            tr.x() + 6, tr.y() + 3, 0xFFD9A441, false);
        return new PduRect(tr.x(), tr.y() + 14 + 2, tr.w(), tr.h() - 14 - 2);
    }

    private void sendAllLighting(int priorityOrdinal) {
        // Subject 2 with an empty target list asks the server to set every lighting device to the
        // tier. The toast confirms the request was sent, not that the server applied it.
        PacketDistributor.sendToServer(new PduSetPacket(pdu.getBlockPos(), PduSetPacket.ACTION_ALL_LIGHTING, priorityOrdinal, List.of()),
            new CustomPacketPayload[0]);
        toast("Set all lighting to " + FePriority.byOrdinal(priorityOrdinal).getDisplayName(),
            PduToast.Severity.OK);
    }

    private int toolbarHeight() {
        // Stacked height on COMPACT breakpoints, where the toolbar has two rows; single-row height
        // otherwise.
        return bp == PduTheme.Breakpoint.COMPACT ? TOOLBAR_H_STACKED : TOOLBAR_H;
    }

    // ---- Toolbar ------------------------------------------------------

    private void drawToolbar(GuiGraphics g, PduRect r, int mx, int my) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), 0xFF12161B);
        boolean stacked = bp == PduTheme.Breakpoint.COMPACT;
        // When stacked, the controls row sits 17px down and the chips share the top row with the
        // search field; otherwise both sit on one 14px row centred in the toolbar.
        int rowY = stacked ? r.y() + 17 : r.y() + (r.h() - 14) / 2;
        int chipY = stacked ? r.y() + 2 : rowY;

        // Shed sits at the right edge, the group segments to its left.
        int right = r.right() - 10;
        // Laid out from the right: Shed, then the group segments 8px to its left, leaving right as
        // the limit for the count and the search field.
        int shedW = font.width("Shed") + 12;
        int shedX = right - shedW;
        boolean shHover = mx >= shedX && mx < shedX + shedW && my >= rowY && my < rowY + 14;
        g.fill(shedX, rowY, shedX + shedW, rowY + 14, shedOnly ? 0xFF232A33 : (shHover ? 0xFF1A1F26 : 0xFF12161B));
        PduTheme.outline(g, shedX, rowY, shedW, 14, focus == Focus.SHED ? 0xFF3D4855 : 0xFF2E3742);
        g.drawString(font, "Shed", shedX + 6, rowY + 3, shedOnly ? 0xFFD9A441 : 0xFF8A96A4, false);
        // Saved for toolbarClicked and specimenParts; the hover test above uses the same
        // coordinates.
        shedRect = new PduRect(shedX, rowY, shedW, 14);

        right = shedX - 8;
        int groupX = right - groupSeg.width(font);
        // The segments' focus flag is set here as well as in setFocus, so the segments reflect
        // focus even when it was changed without a setFocus call.
        groupSeg.setFocused(focus == Focus.GROUP);
        groupSeg.draw(g, font, groupX, rowY, 14, mx, my);

        right = groupX - 8;

        // Filter chips are laid from the left edge; each shifts the search field's start right by
        // its width plus 8px.
        int cx = r.x() + 10;
        if (tierFilter != null) {
            int w = drawFilterChip(g, cx, chipY, tierFilter.getDisplayName(),
                PduGlyphs.tierColour(tierFilter), mx, my, true);
            cx += w + 8;
        } else filterChipBounds = new PduRect(0, 0, 0, 0);
        if (legFilter != -1) {
            int w = drawFilterChip(g, cx, chipY, PduLegRow.name(legFilter),
                PduLegRow.colour(legFilter), mx, my, false);
            cx += w + 8;
        } else legChipBounds = new PduRect(0, 0, 0, 0);

        // Filtered/total count, only while a filter is narrowing the roster
        // and, on a single row, only where it leaves room for the search.
        String n = table.visibleDeviceCount() + " of " + loadRosterCount();
        int nW = font.width(n) + 8;
        // On one row the count needs 70px of search room left. With right 300, cx 100 and a 40px
        // count, 300 - 40 - 100 = 160, so it is drawn.
        if (!filter().isEmpty() && (stacked || right - nW - cx >= 70)) {
            right -= font.width(n);
            g.drawString(font, n, right, rowY + 3, 0xFF56606C, false);
            right -= 8;
        }

        // The search field takes what is left; under 40px it is not drawn.
        int sx = cx, sw = (stacked ? r.right() - 10 : right) - sx;
        search.setFocused(focus == Focus.SEARCH);
        if (sw >= 40) search.draw(g, font, sx, chipY, sw, mx, my);
    }

    /** A removable chip; its whole box is the clear target. */
    private int drawFilterChip(GuiGraphics g, int x, int y, String label, int colour, int mx, int my, boolean tier) {
        // The chip's text ends in "x" and the whole box is the target; tier picks which bounds
        // field the box is stored into.
        String text = label + "  x";
        int w = font.width(text) + 10;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, hover ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, x, y, w, 14, colour);
        g.drawString(font, text, x + 5, y + 3, colour, false);
        PduRect out = new PduRect(x, y, w, 14);
        if (tier) filterChipBounds = out; else legChipBounds = out;
        return w;
    }

    private PduTableModel.Filter filter() {
        // Built fresh each call from the four filter inputs, and also used to tell whether any
        // filter is narrowing the roster.
        return new PduTableModel.Filter(search.text(), shedOnly, tierFilter, legFilter);
    }

    private int loadRosterCount() {
        // Denominator of the toolbar's "N of M" count: the lighting subset in the Lighting view,
        // the whole roster otherwise.
        return view == View.LIGHTING ? lightingRoster().size() : pdu.roster().size();
    }

    // ---- Bulk bar ------------------------------------------------------
    // Replaces the toolbar while two or more rows are selected.

    private void drawBulkBar(GuiGraphics g, PduRect r, int mx, int my) {
        // Cleared first, because the tier swatches and the four buttons below are the only
        // entries, and bulkClicked walks this list.
        bulkHits.clear();
        g.fill(r.x(), r.y(), r.right(), r.bottom(), 0xFF232A33);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), 0xFFB08C46);
        int by = r.y() + (r.h() - 14) / 2;

        // ok counts the selected rows that can be set. When it differs from the selection size the
        // label says how many of the selection the buttons will act on.
        int n = table.selectionSize(), ok = table.selectedLoadCount();
        String what = ok == n ? n + " selected" : ok + " of " + n + " settable";
        g.drawString(font, what, r.x() + 10, by + 3, 0xFFE4E9EF, false);

        int x = r.x() + 10 + font.width(what) + 10;
        // One 16px swatch per tier at an 18px pitch. Each stores its tier ordinal as the id, which
        // bulkClicked's default branch sends as a bulk tier change.
        for (FePriority t : FePriority.values()) {
            g.fill(x, by, x + 16, by + 14, mx >= x && mx < x + 16 && my >= by && my < by + 14
                ? 0xFF1A1F26 : 0xFF12161B);
            PduTheme.outline(g, x, by, 16, 14, 0xFF2E3742);
            g.fill(x + 2, by + 2, x + 16 - 2, by + 4, PduGlyphs.tierColour(t));
            String l = t.getDisplayName().substring(0, 1);
            g.drawString(font, l, x + (16 - font.width(l)) / 2, by + 5, 0xFFE4E9EF, false);
            bulkHits.add(new int[]{ x, by, x + 16, by + 14, t.ordinal() });
            x += 18;
        }
        x += 6;
        // The Lock off label becomes Sure? and its outline changes while a bulk lock-off is armed;
        // the buttons chain their x positions left to right.
        x = bulkButton(g, x, by, confirmBulkLockOff ? "Sure?" : "Lock off", mx, my, BULK_LOCK_OFF, confirmBulkLockOff);
        x = bulkButton(g, x, by, "Lock on", mx, my, BULK_LOCK_ON, false);
        x = bulkButton(g, x, by, "Auto", mx, my, BULK_LOCK_AUTO, false);
        bulkButton(g, x, by, "Clear", mx, my, BULK_CLEAR, false);
    }

    /**
     * Draws one bulk button, records its id, and returns the next x with a 4px gap.
     */
    private int bulkButton(GuiGraphics g, int x, int y, String label, int mx, int my, int id, boolean arm) {
        int w = font.width(label) + 10;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, hover ? 0xFF1A1F26 : 0xFF12161B);
        PduTheme.outline(g, x, y, w, 14, arm ? 0xFFCF5C4A : 0xFF2E3742);
        g.drawString(font, label, x + 5, y + 3, arm ? 0xFFCF5C4A : 0xFFE4E9EF, false);
        bulkHits.add(new int[]{ x, y, x + w, y + 14, id });
        return x + w + 4;
    }

    // ---- Overview -------------------------------------------------------

    private void drawOverview(GuiGraphics g, int mx, int my, float pt) {
        // Roll-call boxes are cleared and the tier bands recomputed before any card reads them, so
        // every figure in this view comes from the same roster snapshot.
        rollCallHits.clear();
        computeTierBands();
        PduRect body = contentRect.inset(8);
        boolean auto = pdu.mode() == PduMode.AUTO;
        boolean compact = bp == PduTheme.Breakpoint.COMPACT;
        FeGridSolver.BranchResult res = pdu.lastBranchResult();

        // Three stat cards across the top.
        int cardH = compact ? 52 : 62;
        // Three cards with two 8px gaps; the third takes the remainder, so rounding goes to the
        // buffer card. body.w 305 gives cardW 96, demand ending at 200, and the buffer card 97
        // wide at 208.
        int cardW = (body.w() - 16) / 3;
        PduRect supplyCard = new PduRect(body.x(), body.y(), cardW, cardH);
        PduRect demandCard = new PduRect(body.x() + cardW + 8, body.y(), cardW, cardH);
        PduRect bufferCard = new PduRect(demandCard.right() + 8, body.y(),
            body.right() - (demandCard.right() + 8), cardH);
        note("card.supply", supplyCard);
        note("card.demand", demandCard);
        note("card.buffer", bufferCard);

        int measured = pdu.measuredInputFePerTick();
        int gen = pdu.generationFePerTick();
        // Starved means an empty buffer and no measured intake; it switches the Supply card to its
        // alarm colour.
        boolean starved = pdu.storedEnergy() <= 0 && measured <= 0;
        int supply = auto ? gen : measured;
        String supplySub = auto ? PduStatusLine.formatSupplySubtitle(measured, pdu.fillFraction())
            : "measured intake";
        PduStatCard.draw(g, font, supplyCard, "Supply", fmt(supply), "FE/t", supplySub, supplyRing,
            starved ? 0xFFCF5C4A : 0xFF5AA9D6);

        int devices = res.served() + res.shed();
        int export = pdu.exportDemandFePerTick();
        int upkeep = pdu.upkeepFePerTick();
        // In AUTO mode demand is the branch demand. In other modes it is rosterTotalDraw, which
        // skips storage and locked-off devices. Export and upkeep are added in both cases.
        int demand = (auto ? pdu.branchDemandFePerTick() : rosterTotalDraw()) + export + upkeep;
        StringBuilder demandSub = new StringBuilder(res.served() + " of " + devices + " devices");
        if (export > 0) demandSub.append(" + ").append(fmt(export)).append(" export");
        if (upkeep > 0) demandSub.append(" + ").append(fmt(upkeep)).append(" panel");
        PduStatCard.draw(g, font, demandCard, "Demand", fmt(demand), "FE/t", demandSub.toString(),
            auto ? demandRing : null, export > 0 ? 0xFF5AA9D6 : 0xFFE4E9EF);

        drawBufferCard(g, bufferCard, auto, pt);

        // Tier balance bar, eased toward the current bands.
        int balanceH = compact ? 38 : 44;
        PduRect balance = new PduRect(body.x(), supplyCard.bottom() + 8, body.w(), balanceH);
        note("balance", balance);
        // Each tier eases toward its target at 0.18 per frame step, and the rounded values feed
        // the bar, so the bands glide instead of jumping when a device is shed.
        for (int i = 0; i < tierDraw.length; i++) {
            shownTierDraw[i] = Ease.ease(shownTierDraw[i], tierDraw[i], 0.18f, pt);
            shownTierServed[i] = Ease.ease(shownTierServed[i], tierServed[i], 0.18f, pt);
            bandDraw[i] = Math.round(shownTierDraw[i]);
            bandServed[i] = Math.round(shownTierServed[i]);
        }
        PduBalanceBar.draw(g, font, balance, bandDraw, bandServed, loadRosterSize());

        int lowY = balance.bottom() + 8;
        int lowH = Math.max(30, body.bottom() - lowY);
        // The lower row gives 56% to the status card. With body.w 308, (308 - 8) * 0.56 = 168 for
        // status; the roll call takes the rest after an 8px gap.
        int statusW = Math.round((body.w() - 8) * 0.56f);
        PduRect status = new PduRect(body.x(), lowY, statusW, lowH);
        PduRect roll = new PduRect(body.x() + statusW + 8, lowY,
            body.right() - (body.x() + statusW + 8), lowH);
        note("card.status", status);
        note("card.roll", roll);
        drawStatusCard(g, status);
        drawRollCall(g, roll, mx, my);
    }

    private void drawBufferCard(GuiGraphics g, PduRect r, boolean auto, float pt) {
        // PduCard.draw paints the frame and title and returns the inner rect that everything below
        // is placed in.
        PduRect in = PduCard.draw(g, font, r, "Buffer");
        float fill = pdu.fillFraction();
        shownFill = easeFrom(shownFill, fill, pt);
        int pct = Math.round(fill * 100f);
        // The floor check comes first, so a fill under the reserve floor shows the floor colour
        // even when it is also below 15%.
        int gaugeColour = fill < pdu.reserveFloorFraction() ? 0xFFD9A441
            : fill < 0.15f ? 0xFFCF5C4A : 0xFF5AA9D6;
        MutableComponent big = Component.literal(pct + "%").withStyle(ChatFormatting.BOLD);
        g.drawString(font, big, in.x(), in.y(), 0xFFE4E9EF, false);
        String amount = fmt(pdu.storedEnergy()) + " / " + fmt(pdu.capacity()) + " FE";
        g.drawString(font, trimToWidth(amount, in.w() - font.width(big) - 6),
            in.x() + font.width(big) + 6, in.y(), 0xFF8A96A4, false);
        PduGauge.drawHorizontal(g, in.x(), in.y() + 13, in.w(), 9, shownFill,
            pdu.reserveFloorFraction(), gaugeColour);
        note("gauge", new PduRect(in.x(), in.y() + 13, in.w(), 9));

        String line;
        int colour;
        // The bottom line depends on the reserve setup: outside AUTO only the floor is shown; in
        // AUTO it shows, in this order of preference, the linked controller, several banks, one
        // bank, or endurance alone.
        if (!auto) {
            line = "Floor at " + Math.round(pdu.reserveFloorFraction() * 100f) + "%";
            colour = 0xFF8A96A4;
        } else if (pdu.isReserveLinked()) {
            int soc = pdu.linkedReserveSocPct();
            FeReserveReport.Stance stance = pdu.linkedStance();
            // At least 1, so the singular "Controller" label is used even if the link count reads
            // 0.
            int links = Math.max(1, pdu.reserveLinkCount());
            line = (links == 1 ? "Controller " : links + " controllers ") + soc + "%  "
                + fmt(pdu.linkedReserveStored()) + " FE  " + (stance == null ? "" : stance.label());
            // With no stance the neutral colour is used and the stance label is left empty.
            colour = stance == null ? 0xFF8A96A4 : switch (stance) {
                case SURPLUS -> 0xFF5FBF7F;
                case NOMINAL -> 0xFF5AA9D6;
                case CONSERVE -> 0xFFD9A441;
                case CRITICAL -> 0xFFCF5C4A;
            };
        } else if (pdu.reserveTankCount() > 1) {
            int bank = Math.round(pdu.reserveFillFraction() * 100f);
            line = "Banks " + bank + "%  " + pdu.reserveDepth() + "/" + pdu.reserveTankCount() + "  "
                + PduStatusLine.formatEndurance(pdu.autoEnduranceTicks(), pdu.isSurplus(), fill);
            // Bank lines turn to the alarm colour while the core is protected, and otherwise warn
            // once the bank falls below 40%.
            colour = pdu.isCoreProtected() ? 0xFFCF5C4A : bank >= 40 ? 0xFF8A96A4 : 0xFFD9A441;
        } else if (pdu.reserveTankCount() == 1) {
            int bank = Math.round(pdu.reserveFillFraction() * 100f);
            line = "Bank " + bank + "%  " + fmt(pdu.reserveStored()) + " FE  "
                + PduStatusLine.formatEndurance(pdu.autoEnduranceTicks(), pdu.isSurplus(), fill);
            colour = pdu.isCoreProtected() ? 0xFFCF5C4A : bank >= 40 ? 0xFF8A96A4 : 0xFFD9A441;
        } else {
            line = "Reserve " + PduStatusLine.formatEndurance(pdu.autoEnduranceTicks(), pdu.isSurplus(), fill);
            colour = 0xFF8A96A4;
        }
        g.drawString(font, trimToWidth(line, in.w()), in.x(), in.bottom() - 8, colour, false);
    }

    private void drawStatusCard(GuiGraphics g, PduRect r) {
        PduRect in = PduCard.draw(g, font, r, "Status");
        // Wraps the status text to the card's inner width in the same colour as the footer.
        g.drawWordWrap(font, Component.literal(statusText), in.x(), in.y(), in.w(), statusColour);
    }

    private void drawRollCall(GuiGraphics g, PduRect r, int mx, int my) {
        PduRect in = PduCard.draw(g, font, r, "Tier roll call");
        PowerDistributionUnitBE.TierRollCall call = pdu.tierRollCall();
        // Rows split the inner height by the tier count but never go below 9px: 60px over 4 tiers
        // gives 15, 24px over 4 gives 6, which is raised to 9.
        int step = Math.max(9, in.h() / FePriority.values().length);
        for (FePriority t : FePriority.values()) {
            int i = t.ordinal();
            int y = in.y() + i * step;
            // Row hover highlight; the same row box goes into rollCallHits, so a click filters the
            // table to that tier.
            if (mx >= in.x() && mx < in.right() && my >= y && my < y + step)
                g.fill(in.x() - 2, y, in.right() + 2, y + step - 1, 0xFF232A33);
            int served = call.served()[i];
            int total = call.total()[i];
            int colour = PduGlyphs.tierColour(t);
            g.fill(in.x(), y + 2, in.x() + 3, y + step - 3, colour);
            g.drawString(font, t.getDisplayName(), in.x() + 7, y + (step - 8) / 2,
                total == 0 ? 0xFF56606C : 0xFFE4E9EF, false);
            // Served and total count devices; the figure after them is the tier's wanted draw from
            // tierDraw. The count warns while fewer are served than exist.
            String count = served + "/" + total + "   " + fmt(tierDraw[i]);
            g.drawString(font, count, in.right() - font.width(count), y + (step - 8) / 2,
                served < total ? 0xFFD9A441 : 0xFF8A96A4, false);
            rollCallHits.add(new int[]{ in.x(), y, in.right(), y + step, i });
        }
    }

    /** Per-tier wanted and served cost; storage and locked-off devices count for nothing. */
    private void computeTierBands() {
        // Both arrays are zeroed first, since they are reused every frame. A dark device adds its
        // cost to wanted but not served, which is how shedding shows as a gap in the bands.
        Arrays.fill(tierDraw, 0);
        Arrays.fill(tierServed, 0);
        for (var d : pdu.roster()) {
            if (d.isStorage() || d.reason() == PduReason.LOCKED_OFF) continue;
            int i = d.priority().ordinal();
            tierDraw[i] += d.cost();
            if (!d.isDark()) tierServed[i] += d.cost();
        }
    }

    private int loadRosterSize() {
        // Devices that are not storage; the balance bar is given this as its device total.
        int n = 0;
        for (var d : pdu.roster()) if (!d.isStorage()) n++;
        return n;
    }

    private int rosterTotalDraw() {
        // Only valid after computeTierBands has run this frame, since it just sums tierDraw.
        int sum = 0;
        for (int d : tierDraw) sum += d;
        return sum;
    }

    private void refreshStatus(FeGridSolver.BranchResult res) {
        PduMode mode = pdu.mode();
        boolean auto = mode == PduMode.AUTO;
        boolean wired = !pdu.roster().isEmpty();
        boolean starved = pdu.storedEnergy() <= 0 && pdu.measuredInputFePerTick() <= 0;
        int shed = res.shed();
        // Spare is generation minus branch demand, export and upkeep, floored at zero and counted
        // only in AUTO mode. For example 500 - 380 - 50 - 20 = 50, while any total above 500 gives
        // 0.
        int spare = auto
            ? Math.max(0, pdu.generationFePerTick() - pdu.branchDemandFePerTick()
                - pdu.exportDemandFePerTick() - pdu.upkeepFePerTick())
            : 0;
        boolean surplus = auto && pdu.isSurplus();
        boolean limited = auto && pdu.isThroughputLimited();
        // Outside AUTO, endurance is passed as Integer.MAX_VALUE.
        int endurance = auto ? pdu.autoEnduranceTicks() : Integer.MAX_VALUE;
        int floorPct = Math.round(pdu.reserveFloorFraction() * 100f);
        int strayController = pdu.firstStrayControllerLeg();
        int strayStud = pdu.firstStrayPanelStudLeg();
        // PduStatusLine.derive picks the sentence. Export demand is passed only in AUTO mode; 0
        // stands in otherwise.
        statusText = PduStatusLine.derive(mode, wired, starved, surplus, limited, shed, spare, endurance,
            pdu.fillFraction(), floorPct, pdu.foreignFeedMisplaced(), strayController,
            auto ? pdu.exportDemandFePerTick() : 0, strayStud);
        // Healthy means no misplaced foreign feed, no stray controller or stud, wired, and not
        // starved. A healthy branch still warns while anything is shed; an unhealthy one always
        // gets the alarm colour.
        boolean healthy = !pdu.foreignFeedMisplaced() && strayController < 0 && strayStud < 0
            && wired && !starved;
        statusColour = healthy ? (shed > 0 ? 0xFFD9A441 : 0xFF5FBF7F) : 0xFFCF5C4A;
    }

    private static String fmt(int v) {
        // Thousands are grouped with Locale.ROOT, so 1234567 prints as 1,234,567 whatever the
        // player's locale.
        return String.format(Locale.ROOT, "%,d", v);
    }

    /** Eases toward the target, jumping straight there on the first frame. */
    private static float easeFrom(float shown, float target, float pt) {
        // A negative shown value marks the first frame; the fields that use this start at -1.
        return shown < 0f ? target : Ease.ease(shown, target, 0.18f, pt);
    }

    private String trimToWidth(String s, int maxW) {
        // Drops characters from the end until the prefix plus "..." fits. If not even the ellipsis
        // fits, n reaches 0 and "..." alone is returned.
        if (font.width(s) <= maxW) return s;
        int ellipsis = font.width("...");
        int n = s.length();
        while (n > 0 && font.width(s.substring(0, n)) + ellipsis > maxW) n--;
        return s.substring(0, n) + "...";
    }

    // ---- History --------------------------------------------------------

    private void drawHistory(GuiGraphics g, int mx, int my, float pt) {
        PduRect body = contentRect.inset(8);
        // The Day range needs only the range buttons and the outlook chart, under a 12px header
        // row.
        if (historyRange == DAY_RANGE) {
            drawRangeButtons(g, body, mx, my);
            drawDay(g, body, 12, mx, my);
            return;
        }
        // Reset so render's day tooltip cannot show from a step left over from the Day range.
        dayHoverStep = -1;
        // The chart starts below the 12px legend row and a 2px gap, and is never shorter than
        // 20px.
        PduRect chart = new PduRect(body.x(), body.y() + 12 + 2, body.w(), Math.max(20, body.h() - 12 - 2));
        scrubIndex = PduChart.sampleAt(chart, clientHistory, mx, my);
        // With no scrub the newest sample is shown. An empty history gives -1, and the legend then
        // reads 0 for both.
        int at = scrubIndex >= 0 ? scrubIndex : clientHistory.count() - 1;
        short supply = at >= 0 ? clientHistory.supplyAt(at) : 0;
        short demand = at >= 0 ? clientHistory.demandAt(at) : 0;

        int x = body.x();
        g.fill(x, body.y() + 2, x + 8, body.y() + 8, PduTheme.withAlpha(0xFF5FBF7F, 0xC0));
        note("history.supply", new PduRect(x, body.y() + 2, 8, 6));
        String supplyText = "Supply " + fmt(supply);
        g.drawString(font, supplyText, x + 11, body.y() + 2, 0xFFE4E9EF, false);
        // The demand swatch starts 12px after the supply text, which begins 11px right of its own
        // swatch.
        int dx = x + (11 + font.width(supplyText) + 12);
        g.fill(dx, body.y() + 3, dx + 8, body.y() + 5, 0xFFD9A441);
        note("history.demand", new PduRect(dx, body.y() + 3, 8, 2));
        String demandText = "Demand " + fmt(demand);
        g.drawString(font, demandText, dx + 11, body.y() + 2, 0xFFE4E9EF, false);
        if (scrubIndex >= 0)
            g.drawString(font, "scrubbing", dx + 11 + font.width(demandText) + 10, body.y() + 2, 0xFF56606C, false);

        drawRangeButtons(g, body, mx, my);

        // The peak starts at 1, so the chart's scale never reaches zero even with no samples or
        // all-zero samples.
        int peak = 1;
        for (int i = 0; i < clientHistory.count(); i++)
            peak = Math.max(peak, Math.max(clientHistory.supplyAt(i), clientHistory.demandAt(i)));
        // The eased peak makes the y axis rescale smoothly when a spike enters or leaves the
        // window.
        shownChartMax = easeFrom(shownChartMax, peak, pt);
        PduChart.draw(g, font, chart, clientHistory, scrubIndex, Math.max(1, Math.round(shownChartMax)));

        // These rects are measured only for the manual; live frames skip the extra layout calls.
        if (notes != null) {
            PduRect plot = PduChart.plotBounds(chart);
            note("history.plot", plot);
            note("history.rail", new PduRect(plot.x(), plot.bottom() + 2, plot.w(), 6));
            int max = Math.max(1, Math.round(shownChartMax));
            // Supply's y on the plot gives the top of the area note; demand's y gives the
            // one-pixel line note.
            int sy = PduChart.valueY(plot, supply, max);
            note("history.area", new PduRect(plot.x(), sy, plot.w(), Math.max(1, plot.bottom() - 1 - sy)));
            note("history.line", new PduRect(plot.x(), PduChart.valueY(plot, demand, max), plot.w(), 1));
        }
    }

    private void drawRangeButtons(GuiGraphics g, PduRect r, int mx, int my) {
        // Buttons are laid right to left from the right edge with 4px gaps. The Day button gets
        // 4px more, so 8px separates it from 15m. rangeButtons[0] ends up leftmost.
        String[] labels = {"1m", "5m", "15m", "Day"};
        int x = r.right();
        for (int i = labels.length - 1; i >= 0; i--) {
            int w = font.width(labels[i]) + 10;
            x -= w;
            rangeButtons[i] = new PduRect(x, r.y(), w, 12);
            // The active range gets its own fill and outline; clicks on it change nothing.
            boolean active = i == historyRange;
            boolean hover = rangeButtons[i].contains(mx, my);
            g.fill(x, r.y(), x + w, r.y() + 12, active ? 0xFF232A33 : hover ? 0xFF1A1F26 : 0xFF12161B);
            PduTheme.outline(g, x, r.y(), w, 12, active ? 0xFFB08C46 : 0xFF2E3742);
            g.drawString(font, labels[i], x + 5, r.y() + 2, active ? 0xFFE4E9EF : 0xFF8A96A4, false);
            x -= 4;
            // The day button stands a little apart from the sample ranges.
            if (i == DAY_RANGE) x -= 4;
        }
    }

    private void drawDay(GuiGraphics g, PduRect r, int headH, int mx, int my) {
        PduDayOutlook outlook = pdu.dayOutlook();
        boolean narrow = r.w() < 320;
        // Legend items must end 8px before the leftmost range button. This reads rangeButtons[0],
        // so drawRangeButtons has to run first in the same frame, as drawHistory does.
        int limit = rangeButtons[0].x() - 8;
        int lx = dayLegend(g, r.x(), r.y(), limit, PduTheme.withAlpha(0xFF5FBF7F, 0xC0), false, "Supply");
        // Critical, Rain and the cold swatch appear only when the outlook has them; dayLegend
        // skips any item that would not fit.
        if (outlook.criticalFePerTick() > 0)
            lx = dayLegend(g, lx, r.y(), limit, 0xFFCF5C4A, true, "Critical");
        if (outlook.anyRainCost())
            lx = dayLegend(g, lx, r.y(), limit, PduTheme.withAlpha(0xFF5AA9D6, 0xA0), false, "Rain");
        if (outlook.anyCold())
            dayLegend(g, lx, r.y(), limit, 0xFF232A33, false, narrow ? "Unlearned" : "Not learned");

        String hold = outlook.holdLine(false);
        // Footer height is 0 with no curve, 11 for the summary alone, and 21 when a hold line
        // follows it.
        int footH = !outlook.hasCurve() ? 0 : hold == null ? 11 : 21;
        // The chart sits below the header row and a 2px gap, keeping at least 30px of height.
        PduRect chart = new PduRect(r.x(), r.y() + headH + 2, r.w(), Math.max(30, r.h() - headH - 2 - footH));
        // The hovered step is stored for render, which turns it into the outlook's hover lines.
        dayHoverStep = PduDayChart.stepAt(chart, outlook, mx, my);
        PduDayChart.draw(g, font, chart, outlook, dayHoverStep);
        if (!outlook.hasCurve()) return;

        int fy = chart.bottom() + 2;
        // The long summary is used when it fits the width, otherwise the short one.
        String summary = fitText(outlook.summary(false), outlook.summary(true), r.w());
        g.drawString(font, summary, r.x(), fy, outlook.shortfallFe() > 0 ? 0xFFD9A441 : 0xFF8A96A4, false);
        if (hold != null)
            g.drawString(font, fitText(hold, outlook.holdLine(true), r.w()), r.x(), fy + 10, 0xFF56606C, false);
    }

    /** One legend swatch and label; returns the next x, or x unchanged when it does not fit. */
    private int dayLegend(GuiGraphics g, int x, int y, int limit, int colour, boolean dashed, String label) {
        // Width is the 8px swatch and 3px gap before the label. The next item starts 10px after
        // the label.
        int w = 11 + font.width(label);
        if (x + w > limit) return x;
        if (dashed) {
            g.fill(x, y + 4, x + 3, y + 5, colour);
            g.fill(x + 5, y + 4, x + 8, y + 5, colour);
        } else {
            g.fill(x, y + 2, x + 8, y + 8, colour);
        }
        g.drawString(font, label, x + 11, y + 2, 0xFFE4E9EF, false);
        return x + w + 10;
    }

    private String fitText(String full, String fallback, int maxW) {
        // A null full text always falls back; otherwise the full text wins whenever it fits.
        return full == null ? fallback : font.width(full) <= maxW ? full : fallback;
    }

    public void receiveHistory(BlockPos pos, int range, boolean full, short[] supply, short[] demand, byte[] shed) {
        // Packets for another block, or for a range the user has already left, are dropped, so
        // in-flight samples from an old range never mix into the new one.
        if (!pos.equals(pdu.getBlockPos()) || range != historyRange) return;
        // A full packet replaces the whole history with all its samples. Otherwise only the first
        // sample of each array is appended, and an empty packet changes nothing.
        if (full) {
            clientHistory.replace(supply, demand, shed, supply.length);
        } else if (supply.length > 0) {
            clientHistory.pushRaw(supply[0], demand[0], shed[0]);
        }
    }

    private void subscribeHistory() {
        // The day range is drawn from the unit's own outlook and needs no stream.
        if (historyRange == DAY_RANGE) {
            closeHistory();
            return;
        }
        historySubscribed = true;
        // Cleared before the request, so the chart is empty rather than showing the previous range
        // until the server's full packet arrives.
        clientHistory.clear();
        sendHistoryRequest(PduHistoryRequestPacket.ACTION_SUBSCRIBE);
    }

    private void closeHistory() {
        // Sends op 2 only when a stream is open, so repeated calls cost nothing.
        if (historySubscribed) {
            sendHistoryRequest(PduHistoryRequestPacket.ACTION_CLOSE);
            historySubscribed = false;
        }
    }

    private void sendHistoryRequest(int op) {
        // Every request carries the current historyRange, so the keepalive from tick refreshes the
        // same range the screen is showing.
        PacketDistributor.sendToServer(new PduHistoryRequestPacket(pdu.getBlockPos(), historyRange, op),
            new CustomPacketPayload[0]);
    }

    // ---- Wiring --------------------------------------------------------

    private void drawWiring(GuiGraphics g, int mx, int my) {
        PduRect body = contentRect.inset(8);
        // The stats card is 44px plus 11px for each optional line (tanks, leg feeds), so 66px with
        // both. The diagram keeps at least 40px above it.
        int statH = 44 + ((pdu.branchStorageSummary().tanks() > 0 ? 1 : 0)
            + (pdu.branchSourceCount() > 0 ? 1 : 0)) * 11;
        PduRect dia = new PduRect(body.x(), body.y(), body.w(),
            Math.max(40, body.h() - statH - 8));
        PduRect stat = new PduRect(body.x(), dia.bottom() + 8, body.w(), statH);
        note("diagram", dia);
        note("card.wiring", stat);

        // Devices keyed by position let the diagram look each node up without scanning the roster.
        Map<BlockPos, PowerDistributionUnitBE.BranchDevice> by = new HashMap<>();
        for (var d : pdu.roster()) by.put(d.pos(), d);
        // table::isSelected shares the table's selection, so rows picked in Loads are marked here,
        // and a node clicked here selects the row in the table.
        diagram.draw(g, font, dia, pdu.topology(), by, table::isSelected,
            pdu.topologyTruncated(), mx, my);
        drawWiringStats(g, stat);
    }

    private void drawWiringStats(GuiGraphics g, PduRect r) {
        PduRect in = PduCard.draw(g, font, r, "Wiring");
        note("wiring.lines", in);
        var w = pdu.wiring();
        int ty = in.y();
        int wires = pdu.wiresOnStuds();
        // Lines step 11px down from the top of the card; the ceiling line is pinned to the card's
        // bottom instead.
        g.drawString(font, trimToWidth(
            wires + (wires == 1 ? " wire, " : " wires, ") + w.segments()
            + (w.segments() == 1 ? " conductor" : " conductors"), in.w()),
            in.x(), ty, 0xFFE4E9EF, false);
        ty += 11;
        g.drawString(font, trimToWidth(fmt(w.buffered()) + " / " + fmt(w.capacity())
            + " FE buffered", in.w()), in.x(), ty, 0xFF8A96A4, false);
        ty += 11;
        var store = pdu.branchStorageSummary();
        if (store.tanks() > 0) {
            // A zero charge rate prints no rate. Otherwise the sign is written out and the line's
            // colour follows the sign.
            String rate = store.chargeRate() == 0 ? ""
                : "  " + (store.chargeRate() > 0 ? "+" : "-") + fmt(Math.abs(store.chargeRate())) + " FE/t";
            g.drawString(font, trimToWidth(store.tanks() + (store.tanks() == 1 ? " tank " : " tanks ")
                + fmt(store.stored()) + " / " + fmt(store.capacity()) + " FE" + rate, in.w()),
                in.x(), ty, store.chargeRate() > 0 ? 0xFF5FBF7F
                    : store.chargeRate() < 0 ? 0xFF5AA9D6 : 0xFF8A96A4, false);
            ty += 11;
        }
        if (pdu.branchSourceCount() > 0) {
            int n = pdu.branchSourceCount();
            g.drawString(font, trimToWidth(n + (n == 1 ? " feed on a leg, " : " feeds on legs, ")
                + fmt(pdu.branchSourceInputFePerTick()) + " FE/t in", in.w()),
                in.x(), ty, pdu.branchSourceInputFePerTick() > 0
                    ? 0xFF5FBF7F : 0xFF8A96A4, false);
        }

        boolean atLimit = pdu.isThroughputLimited();
        String ceiling = "Ceiling " + fmt(pdu.branchCeilingFePerTick()) + " FE/t"
            + (atLimit ? "  at the limit" : "");
        g.drawString(font, trimToWidth(ceiling, in.w()), in.x(), in.bottom() - 8,
            atLimit ? 0xFFCF5C4A : 0xFF8A96A4, false);
    }

    // ---- Legs ----------------------------------------------------------

    private final List<int[]> legHits = new ArrayList<>();

    private void drawLegs(GuiGraphics g, int mx, int my, float pt) {
        PduRect body = contentRect.inset(8);
        // All four leg hit lists are cleared here and refilled row by row, so clickLegs only sees
        // boxes from this frame.
        legHits.clear();
        legRowHits.clear();
        legRankHits.clear();
        legBoardHits.clear();
        // Nine fixed rows share the height, clamped to 16 to 40px each. With a body 200px high,
        // 198 / 9 = 22; at 100px, 10 is raised to 16; at 500px, 55 is capped at 40. Rows are drawn
        // 2px shorter than their pitch, leaving a gap.
        int rh = Math.max(16, Math.min(40, (body.h() - 2) / 9));
        int y = body.y();
        for (int leg = 0; leg < 9; leg++) {
            drawLegRow(g, new PduRect(body.x(), y, body.w(), rh - 2), leg, mx, my, pt);
            y += rh;
        }
    }

    private void drawLegRow(GuiGraphics g, PduRect r, int leg, int mx, int my, float pt) {
        // All of this leg's figures are read up front; stateOf folds wired, closed, tripped and
        // over-capacity into one state that picks the label and button text.
        boolean wired = pdu.isLegWired(leg);
        int rating = pdu.legRating(leg);
        int d = pdu.legShownDemand(leg);
        int devices = pdu.legDeviceCount(leg);
        PduLegRow.State state = PduLegRow.stateOf(wired, pdu.isLegClosed(leg),
            pdu.isLegTripped(leg), pdu.isLegOverCapacity(leg));
        int colour = PduLegRow.colour(leg);

        // The whole row is the filter target; the buttons keep their own clicks.
        legRowHits.add(new int[]{ r.x(), r.y(), r.right(), r.bottom(), leg });
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());
        // Unwired rows show their tab faded.
        g.fill(r.x(), r.y(), r.x() + 3, r.bottom(),
            wired ? colour : PduTheme.withAlpha(colour, 0x40));
        note("leg.tab." + leg, new PduRect(r.x(), r.y(), 3, r.h()));

        int x = r.x() + 10;
        int y = r.y() + 4;
        g.drawString(font, PduLegRow.name(leg), x, y, wired ? 0xFFE4E9EF : 0xFF56606C, false);
        // Alarm states take the alarm colour, unwired the dim one, open the warning one, and any
        // other state the healthy one.
        int sc = state.isAlarm() ? 0xFFCF5C4A : (state == PduLegRow.State.UNWIRED ? 0xFF56606C
            : (state == PduLegRow.State.OPEN ? 0xFFD9A441 : 0xFF5FBF7F));
        g.drawString(font, state.label(), x + 46, y, sc, false);

        var board = pdu.legBoardRow(leg);
        // The detail line appears only on rows at least 24px tall. It leaves 96px on the right for
        // the breaker and chips.
        if (r.h() >= 24) {
            String sub = PduLegRow.detail(state, d, rating, devices, PduLegRow.isBack(leg),
                board != null, pdu.isExportHeld());
            g.drawString(font, trimToWidth(sub, r.w() - 96), x, y + 11, 0xFF8A96A4, false);
        }

        // Load bar, eased.
        if (wired && r.h() >= 30) {
            float fill = PduLegRow.loadFraction(d, rating);
            shownLegLoad[leg] = Ease.ease(shownLegLoad[leg], fill, 0.18f, pt);
            int by = r.bottom() - 7;
            int bw = r.w() - 20 - 44;
            g.fill(x, by, x + bw, by + 4, 0xFF12161B);
            g.fill(x, by, x + Math.round(bw * shownLegLoad[leg]), by + 4,
                state.isAlarm() ? 0xFFCF5C4A : colour);
        }

        // Unwired rows stop here, so their only hit box is the row body in legRowHits.
        if (!wired && state == PduLegRow.State.UNWIRED) return;

        // The breaker button.
        String label = PduLegRow.buttonLabel(state);
        // The breaker is a 42 by 14 button 5px from the right edge, vertically centred. Its hover
        // and hit tests include the far edges, matching clickLegs.
        int bw = 42, bh = 14;
        int bx = r.right() - 5 - bw;
        int by = r.y() + (r.h() - bh) / 2;
        boolean hover = mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
        g.fill(bx, by, bx + bw, by + bh, hover ? 0xFF232A33 : 0xFF12161B);
        PduTheme.outline(g, bx, by, bw, bh, hover ? 0xFF3D4855 : 0xFF2E3742);
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + 3,
            state == PduLegRow.State.TRIPPED ? 0xFFCF5C4A : 0xFFE4E9EF, false);
        legHits.add(new int[]{ bx, by, bx + bw, by + bh, leg });

        // Board tier and leg rank chips, left of the breaker, on wide rows only.
        int fh = 11;
        int fy = r.y() + (r.h() - fh) / 2;
        int fx = bx - 8;
        if (r.w() >= 210) {
            if (board != null) {
                String bs = "BOARD " + board.priority().getShortName();
                fx -= PduChip.width(font, bs);
                boolean bh2 = mx >= fx && mx <= fx + PduChip.width(font, bs)
                    && my >= fy && my <= fy + fh;
                PduChip.draw(g, font, fx, fy, bs, PduGlyphs.tierColour(board.priority()), bh2, false);
                legBoardHits.add(new int[]{ fx, fy, fx + PduChip.width(font, bs), fy + fh, leg });
                fx -= 8;
            }
            FePriority rank = pdu.legPriority(leg);
            String rs = "LEG " + rank.getShortName();
            fx -= PduChip.width(font, rs);
            boolean rh2 = mx >= fx && mx <= fx + PduChip.width(font, rs)
                && my >= fy && my <= fy + fh;
            PduChip.draw(g, font, fx, fy, rs, PduGlyphs.tierColour(rank), rh2, false);
            legRankHits.add(new int[]{ fx, fy, fx + PduChip.width(font, rs), fy + fh, leg });
        }
    }

    /**
     * Rank and board chip hit boxes {x0, y0, x1, y1, leg}. clickLegs tests them before the breaker
     * and the row, so a chip click never also filters.
     */
    private final List<int[]> legRankHits = new ArrayList<>();
    private final List<int[]> legBoardHits = new ArrayList<>();
    /**
     * Eased load fraction per leg, one slot for each of the nine rows.
     */
    private final float[] shownLegLoad = new float[9];

    /**
     * Whole-row boxes, tested last by clickLegs; a hit toggles the leg filter and jumps to Loads.
     */
    private final List<int[]> legRowHits = new ArrayList<>();

    /** Rank and board first: they are small boxes inside a larger target. */
    private boolean clickLegs(double mx, double my) {
        for (int[] h : legRankHits) {
            if (mx >= h[0] && mx <= h[2] && my >= h[1] && my <= h[3]) {
                int leg = h[4];
                PacketDistributor.sendToServer(
                    PduActionPacket.cycleLegPriority(pdu.getBlockPos(), leg), new CustomPacketPayload[0]);
                // The toast predicts the rank as the current value's next(), because the server's
                // change has not come back yet.
                toast(PduLegRow.name(leg) + " rank: " + pdu.legPriority(leg).next().getShortName()
                    + " (orders legs within a tier)", PduToast.Severity.INFO);
                return true;
            }
        }
        for (int[] h : legBoardHits) {
            if (mx >= h[0] && mx <= h[2] && my >= h[1] && my <= h[3]) {
                var board = pdu.legBoardRow(h[4]);
                // The board row can vanish between draw and click; the click is still consumed, so
                // it does not fall through to the row filter.
                if (board == null) return true;
                FePriority next = board.priority().next();
                // The board's tier is set with subject 0, targeting the board's own position, to
                // the next priority after its current one.
                sendSet(List.of(board.pos()), PduSetPacket.ACTION_PRIORITY, next.ordinal());
                toast(board.name() + " tier: " + next.getShortName(), PduToast.Severity.INFO);
                return true;
            }
        }
        for (int[] h : legHits) {
            if (mx >= h[0] && mx <= h[2] && my >= h[1] && my <= h[3]) {
                int leg = h[4];
                var state = PduLegRow.stateOf(pdu.isLegWired(leg), pdu.isLegClosed(leg),
                    pdu.isLegTripped(leg), pdu.isLegOverCapacity(leg));
                // Subject 3 with no targets; breakerValue packs the leg and the state it should
                // move to, which nextClosedState derives from the current state.
                sendSet(List.of(), PduSetPacket.ACTION_SET_BREAKER,
                    PduSetPacket.breakerValue(leg, PduLegRow.nextClosedState(state)));
                toast(PduLegRow.name(leg) + " breaker "
                    + (PduLegRow.nextClosedState(state) ? "closed" : "opened"),
                    PduToast.Severity.INFO);
                return true;
            }
        }
        // The row body toggles the leg filter.
        for (int[] h : legRowHits) {
            if (mx >= h[0] && mx <= h[2] && my >= h[1] && my <= h[3]) {
                setLegFilter(h[4]);
                return true;
            }
        }
        return false;
    }

    // ---- Flow ----------------------------------------------------------

    private void drawFlow(GuiGraphics g, int mx, int my, float pt) {
        PduRect body = contentRect.inset(8);
        PduRect scene, work;
        // COMPACT stacks the scene over a working panel that takes 40% of the height (at least
        // 64px). Wider breakpoints put it at the side, taking 36% of the width (at least 148px).
        // With a body 400 wide, 144 is raised to 148 and the scene gets 244.
        if (bp == PduTheme.Breakpoint.COMPACT) {
            int sh = Math.max(64, Math.round(body.h() * 0.4f));
            scene = new PduRect(body.x(), body.y(), body.w(), body.h() - sh - 8);
            work = new PduRect(body.x(), scene.bottom() + 8, body.w(), sh);
        } else {
            int sw = Math.max(148, Math.round(body.w() * 0.36f));
            scene = new PduRect(body.x(), body.y(), body.w() - sw - 8, body.h());
            work = new PduRect(scene.right() + 8, body.y(), sw, body.h());
        }
        // Saved for mouseScrolled and mouseClicked, which zoom and start drags only inside it.
        flowSceneRect = scene;
        note("flow.scene", scene);
        note("flow.working", work);
        drawFlowScene(g, scene, pt);
        drawFlowWorking(g, work);
    }

    private void drawFlowScene(GuiGraphics g, PduRect r, float pt) {
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());
        // The viewport leaves 10px at the bottom for the hint line and shed count, drawn at
        // vp.bottom() - 8.
        PduRect vp = r.inset(4);
        // Keep the hint line below the viewport.
        PduRect viewport = new PduRect(vp.x(), vp.y(), vp.w(), vp.h() - 10);
        List<PduTopology.BranchNode> nodes = pdu.topology();

        // Live screens need a client level to render blocks; specimens draw through their scene
        // hook instead.
        boolean world = specimen || (minecraft != null && minecraft.level != null);
        // With no nodes, no output or no world, a message replaces the scene, and no hint line is
        // drawn.
        if (nodes.isEmpty() || !pdu.hasAnyOutput() || !world) {
            g.drawString(font, "Nothing is wired to this panel.", vp.x(),
                vp.y() + vp.h() / 2 - 4, 0xFF56606C, false);
            return;
        }

        // The panel itself is always part of the scene.
        var blocks = new ArrayList<BlockPos>(nodes.size() + 1);
        for (var n : nodes) blocks.add(n.pos());
        if (!blocks.contains(pdu.getBlockPos())) blocks.add(pdu.getBlockPos());

        // Devices are keyed by position so the scene can mark each block's state, including shed
        // devices.
        Map<BlockPos, PowerDistributionUnitBE.BranchDevice> by = new HashMap<>(pdu.roster().size() * 2);
        for (var d : pdu.roster()) by.put(d.pos(), d);

        if (specimen) {
            note("flow.viewport", viewport);
            // A specimen without a scene hook draws an empty viewport, but still the hint and shed
            // text below it.
            if (specimenScene != null) {
                specimenScene.draw(g, viewport.x(), viewport.y(), viewport.w(), viewport.h(),
                    blocks, by, pdu.getBlockPos(), flowCamera);
            }
        } else {
            PduScene3D.render(g, viewport.x(), viewport.y(), viewport.w(), viewport.h(),
                minecraft.level, blocks, by, pdu.getBlockPos(), flowCamera, minecraft.level.getGameTime(), pt);
        }

        // The reset hint appears only once the camera reports the user has moved it.
        g.drawString(font, flowCamera.userTookOver
            ? "Drag to turn, scroll to zoom, R to reset"
            : "Drag to turn, scroll to zoom", vp.x(), vp.bottom() - 8, 0xFF56606C, false);
        int shed = pdu.lastBranchResult().shed();
        if (shed > 0) {
            String txt = shed + " shed, marked red";
            g.drawString(font, txt, vp.right() - font.width(txt), vp.bottom() - 8, 0xFFCF5C4A, false);
        }
    }

    private void drawFlowWorking(GuiGraphics g, PduRect r) {
        PduRect in = PduCard.draw(g, font, r, "How this was decided");
        FeGridSolver.BranchResult res = pdu.lastBranchResult();
        // Feeds every budget input into PduDerivation, then fits the rows to the height at 10px
        // each: 150px of card allows 15 rows. The draw loop also stops once a row would start
        // within 8px of the bottom.
        var rows = PduDerivation.fit(
            PduDerivation.derive(new PduDerivation.Inputs(
                pdu.mode(), pdu.hasAnyOutput(), pdu.generationFePerTick(), pdu.measuredInputFePerTick(),
                pdu.branchCeilingFePerTick(), pdu.budgetFePerTick(),
                pdu.branchDemandFePerTick(), pdu.servedDemandFePerTick(),
                res.served(), res.shed(), pdu.storedEnergy(), pdu.capacity(),
                pdu.reserveFloorFraction(), pdu.isSurplus(), pdu.isThroughputLimited(),
                reserveLink(),
                pdu.exportDemandFePerTick(), pdu.upkeepFePerTick())),
            (in.bottom() - in.y()) / 10);
        int y = in.y();
        for (PduDerivation.Row row : rows) {
            if (y > in.bottom() - 8) break;
            y = drawDerivationRow(g, in, row, y);
        }
    }

    // ---- In & Out ------------------------------------------------------

    private final List<Component> inOutTips = new ArrayList<>(6);

    /**
     * Eased FE/t per flow kind, indexed by PduFlowModel.Kind ordinal; drawRiver steps each one
     * toward its target every frame.
     */
    private final float[] shownFlow = new float[PduFlowModel.Kind.values().length];

    /**
     * Targets from the last river draw. easedNodes uses them to drop a kind as soon as its real
     * value is zero, instead of waiting for the eased value to fade.
     */
    private final int[] flowTarget = new int[PduFlowModel.Kind.values().length];
    /**
     * Eased bus fill; -1 makes the first frame jump to the real fill.
     */
    private float shownBusFill = -1f;

    /**
     * Eased ladder markers in the order supply, admit, run and critical; each -1 makes its first
     * frame exact.
     */
    private final float[] shownLadder = {-1f, -1f, -1f, -1f};
    /**
     * Shed cost per shed reason, indexed by PduReason ordinal. drawInOut fills it, and the river's
     * ghost box and the ladder's verdict read it.
     */
    private final int[] shedByReason = new int[PduReason.values().length];

    private boolean chainDetails;
    /**
     * Box of the flow/details toggle from the last draw; mouseClicked flips chainDetails when it
     * is hit.
     */
    private PduRect chainToggle = new PduRect(0, 0, 0, 0);

    private void drawInOut(GuiGraphics g, int mx, int my, float pt) {
        // Cleared at the start so hover lines from this frame's river, bus, boxes, ghost and
        // ladder are the only ones render shows.
        inOutTips.clear();
        PduRect body = contentRect.inset(8);

        // Toggle between the flow picture and the chain details.
        String tLabel = chainDetails ? "Show the flow" : "Chain details";
        int tW = font.width(tLabel) + 10;
        chainToggle = new PduRect(body.right() - tW, body.y(), tW, 12);
        boolean hot = chainToggle.contains(mx, my);
        g.fill(chainToggle.x(), chainToggle.y(), chainToggle.right(), chainToggle.bottom(),
            hot ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, chainToggle.x(), chainToggle.y(), chainToggle.w(), chainToggle.h(),
            hot ? 0xFF3D4855 : 0xFF2E3742);
        g.drawString(font, tLabel, chainToggle.x() + 5, chainToggle.y() + 2,
            0xFFE4E9EF, false);
        String subtitle = chainDetails
            ? "Upstream, this board, downstream"
            : "Where the energy comes from, where it goes, and why";
        g.drawString(font, trimToWidth(subtitle, body.w() - tW - 8),
            body.x(), body.y() + 2, 0xFF8A96A4, false);

        // The toggle row takes 16px; everything below it is the inner area shared by the river and
        // ladder, or by the chain details.
        PduRect inner = new PduRect(body.x(), body.y() + 16, body.w(),
            Math.max(0, body.h() - 16));
        // The chain details return early, skipping the tier bands and shed tally that only the
        // river and ladder use.
        if (chainDetails) {
            drawChain(g, inner, pt);
            return;
        }

        computeTierBands();
        Arrays.fill(shedByReason, 0);
        int reasoned = 0;
        // Only non-storage devices whose reason counts as shed are tallied. Negative costs add
        // nothing, and reasoned counts the shed devices for the verdict.
        for (var d : pdu.roster()) {
            if (d.isStorage() || !d.reason().isShed()) continue;
            shedByReason[d.reason().ordinal()] += Math.max(0, d.cost());
            reasoned++;
        }

        // The river takes the larger share of the height; the ladder gets the rest.
        float weight = switch (bp) {
            case COMPACT -> 0.55f;
            case NORMAL -> 0.60f;
            case LARGE, XL -> 0.66f;
        };
        // The river takes at least 90px but leaves the ladder at least 64px, whichever is smaller
        // wins. With 300px on NORMAL, 0.6 gives 180. With 120px, 90 is capped at 120 - 64 = 56,
        // leaving the ladder 56px after the gap.
        int riverH = Math.min(Math.max(90, Math.round(inner.h() * weight)),
            Math.max(40, inner.h() - 64));
        PduRect river = new PduRect(inner.x(), inner.y(), inner.w(), riverH);
        PduRect ladder = new PduRect(inner.x(), river.bottom() + 8,
            inner.w(), Math.max(0, inner.bottom() - river.bottom() - 8));

        drawRiver(g, river, mx, my, pt);
        // The ladder is skipped when 20px or less is left for it.
        if (ladder.h() > 20) drawLadder(g, ladder, mx, my, reasoned, pt);
    }

    private static int flowColour(PduFlowModel.Kind k) {
        // Tier kinds take their tier's colour; the rest use fixed colours, and unlisted kinds fall
        // to the default.
        FePriority t = k.tier();
        if (t != null) return PduGlyphs.tierColour(t);
        return switch (k) {
            case SOLAR -> 0xFFE3B75A;
            case GENERATORS -> 0xFFB08C46;
            case CONTROLLER -> 0xFF5AA9D6;
            case UNPRICED -> 0xFF9AA6B2;
            case SOURCE_BUFFERS -> 0xFF8FA37A;
            case LEG_SOURCES -> 0xFFB9824F;
            case FROM_BUFFER -> 0xFF6FB6D8;
            case EXPORT -> 0xFF8E7CC3;
            case CHARGING -> 0xFF5AA9D6;
            case UPKEEP -> 0xFF56606C;
            case SPARE -> PduTheme.withAlpha(0xFF5FBF7F, 0xB0);
            default -> 0xFF8A96A4;
        };
    }

    /** The same hue halfway to white, for the particles. */
    private static int lighten(int colour) {
        // Each channel moves halfway to 255 with integer division, and alpha is forced opaque.
        // 0xFF204080 gives red 32 + 111 = 143, green 64 + 95 = 159, blue 128 + 63 = 191, so
        // 0xFF8F9FBF.
        int r = (colour >> 16) & 0xFF, gg = (colour >> 8) & 0xFF, b = colour & 0xFF;
        return 0xFF000000 | ((r + (255 - r) / 2) << 16)
            | ((gg + (255 - gg) / 2) << 8) | (b + (255 - b) / 2);
    }

    private void drawRiver(GuiGraphics g, PduRect r, int mx, int my, float pt) {
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());
        note("inout.river", r);
        PduRect area = r.inset(6);

        // tierServed feeds the out side, so computeTierBands must have run this frame; drawInOut
        // does that before calling here.
        var flow = PduFlowModel.flow(new PduFlowModel.Inputs(
            pdu.supplyBreakdown(), tierServed, pdu.backExportFePerTick(),
            Math.max(0, pdu.branchStorageSummary().chargeRate()), pdu.upkeepFePerTick()));
        PduFlowModel.Kind[] kinds = PduFlowModel.Kind.values();
        int[] target = new int[kinds.length];
        // Kinds absent from the model keep a target of 0, so a flow that stops eases back to
        // nothing.
        for (var n : flow.in()) target[n.kind().ordinal()] = n.fe();
        for (var n : flow.out()) target[n.kind().ordinal()] = n.fe();

        for (int i = 0; i < kinds.length; i++)
            shownFlow[i] = Ease.ease(shownFlow[i], target[i], 0.18f, pt);

        System.arraycopy(target, 0, flowTarget, 0, target.length);

        // Boxes start below the 12px In/Out headings, in a column at least 20px tall.
        int top = area.y() + 12, bh = Math.max(20, area.h() - 12);
        int shed = 0;
        for (int s : shedByReason) shed += s;
        int shedH = shed > 0 ? 18 : 0; // room kept below the out boxes for the shed ghost

        // Each side is fitted to the number of boxes its height allows, with 4px gaps and a 12px
        // minimum box. The out side loses the shed ghost's room first.
        List<PduFlowModel.Node> ins = PduFlowModel.fit(easedNodes(true),
            PduFlowModel.capacity(bh, 4, 12), true);
        List<PduFlowModel.Node> outs = PduFlowModel.fit(easedNodes(false),
            PduFlowModel.capacity(bh - shedH, 4, 12), false);
        int inTotal = 0, outTotal = 0;
        for (var n : ins) inTotal += n.fe();
        for (var n : outs) outTotal += n.fe();
        // One scale for both sides means a given FE/t takes the same slot height on the bus
        // whichever side it is on.
        int scale = Math.max(inTotal, outTotal);

        int boxW = Math.max(64, Math.min(150, Math.round(area.w() * 0.22f)));
        int busW = Math.max(18, Math.min(44, Math.round(area.w() * 0.07f)));
        int lx = area.x(), rx = area.right() - boxW;
        int busX = area.centerX() - busW / 2;

        PduCard.drawHeading(g, font, "In", lx, area.y());
        PduCard.drawHeading(g, font, "Out", rx, area.y());
        String head = "Board " + Math.round(pdu.fillFraction() * 100f) + "%";
        g.drawString(font, head, area.centerX() - font.width(head) / 2, area.y(), 0xFFE4E9EF, false);

        // Nothing flowing: the bus is drawn alone with a message, and the function returns before
        // the layout, which would divide work across an empty scale.
        if (scale <= 0) {
            drawBus(g, busX, top, busW, bh, mx, my, pt);
            String idle = "Nothing is flowing through this board.";
            g.drawString(font, idle, area.centerX() - font.width(idle) / 2,
                top + bh / 2 - 4, 0xFF56606C, false);
            return;
        }

        // layout and busSlots return {top, bottom} pairs per node, at indexes 2i and 2i+1: box
        // faces at the sides, slots on the bus.
        int[] ly = PduFlowModel.layout(ins, top, bh, 4, 12);
        int[] ry = PduFlowModel.layout(outs, top, bh - shedH, 4, 12);
        int[] linTop = PduFlowModel.busSlots(ins, scale, top, bh);
        int[] loutTop = PduFlowModel.busSlots(outs, scale, top, bh);

        long t = Util.getMillis();
        boolean still = Ease.reduceMotion();

        // Ribbons first, so the bus and boxes paint over their ends.
        for (int i = 0; i < ins.size(); i++) {
            var n = ins.get(i);
            ribbon(g, lx + boxW, ly[i * 2], ly[i * 2 + 1], busX, linTop[i * 2], linTop[i * 2 + 1],
                flowColour(n.kind()), liveFe(n, target), t, still);
        }
        for (int i = 0; i < outs.size(); i++) {
            var n = outs.get(i);
            ribbon(g, busX + busW, loutTop[i * 2], loutTop[i * 2 + 1], rx, ry[i * 2], ry[i * 2 + 1],
                flowColour(n.kind()), liveFe(n, target), t, still);
        }

        drawBus(g, busX, top, busW, bh, mx, my, pt);

        for (int i = 0; i < ins.size(); i++)
            flowBox(g, ins.get(i), liveFe(ins.get(i), target), lx, ly[i * 2],
                boxW, ly[i * 2 + 1] - ly[i * 2], true, mx, my);
        for (int i = 0; i < outs.size(); i++)
            flowBox(g, outs.get(i), liveFe(outs.get(i), target), rx, ry[i * 2],
                boxW, ry[i * 2 + 1] - ry[i * 2], false, mx, my);

        // The ghost sits in the reserved space below the out boxes. Its dotted line starts at the
        // bus's right edge, 2px above the bottom of the column.
        if (shed > 0)
            drawShedGhost(g, rx, top + bh - shedH + 4, boxW, shedH - 4,
                busX + busW, top + bh - 2, shed, t, still, mx, my);
    }

    /** Merged rows keep their own sum; every other kind reads its live target. */
    private static int liveFe(PduFlowModel.Node n, int[] target) {
        // Merged rows keep the sum the model gave them, since no single target matches them.
        return n.kind() == PduFlowModel.Kind.OTHER_IN || n.kind() == PduFlowModel.Kind.OTHER_OUT
            ? n.fe() : target[n.kind().ordinal()];
    }

    /** Nodes on one side with their eased values, skipping kinds that are now zero. */
    private List<PduFlowModel.Node> easedNodes(boolean inbound) {
        // Only kinds on the requested side are kept, and only while both their rounded eased value
        // and their real target are positive. A stopped flow vanishes at once, while a new one
        // grows in from its first whole unit.
        List<PduFlowModel.Node> out = new ArrayList<>(8);
        for (var k : PduFlowModel.Kind.values()) {
            if (k.isSource() != inbound) continue;
            int v = Math.round(shownFlow[k.ordinal()]);
            if (v > 0 && flowTarget[k.ordinal()] > 0) out.add(new PduFlowModel.Node(k, v));
        }
        return out;
    }

    /**
     * A band from one box face to the bus, drawn in two-pixel columns along a
     * smoothstep, with travelling particles unless motion is reduced.
     */
    private void ribbon(GuiGraphics g, int x0, int yA0, int yA1, int x1, int yB0, int yB1,
                        int colour, int fe, long t, boolean still) {
        // Under 3px of horizontal run there is nothing to draw.
        int w = x1 - x0;
        if (w <= 2) return;
        int fill = PduTheme.withAlpha(colour, 0x5C);
        int edge = PduTheme.withAlpha(colour, 0x9C);
        for (int x = x0; x < x1; x += 2) {
            // f runs from 0 at the box face to just under 1 at the bus. The band's top and bottom
            // slide along smoothstep between the two slots, one 2px column at a time.
            float f = PduFlowModel.smooth((x - x0) / (float) w);
            int top = Math.round(yA0 + (yB0 - yA0) * f);
            int bot = Math.round(yA1 + (yB1 - yA1) * f);
            // Every column stays at least 1px tall, even where a slot has collapsed.
            if (bot <= top) bot = top + 1;
            g.fill(x, top, Math.min(x + 2, x1), bot, fill);
            g.fill(x, top, Math.min(x + 2, x1), top + 1, edge);
        }

        if (!still && fe > 0) {
            // Particles sit every 16px, shifted by a phase that depends on time and the flow's
            // FE/t, so larger flows appear to move differently.
            float phase = PduFlowModel.particlePhase(t, fe, 16f);
            int lit = lighten(colour);
            float my0 = (yA0 + yA1) / 2f, my1 = (yB0 + yB1) / 2f;
            // Larger particles where the ribbon is at least 4px tall.
            int r = Math.min(yA1 - yA0, yB1 - yB0) >= 4 ? 1 : 0;
            // Particles stop 1px short of the bus and follow the ribbon's centre line along the
            // same smoothstep.
            for (float px = x0 + phase; px < x1 - 1; px += 16f) {
                int py = Math.round(my0 + (my1 - my0) * PduFlowModel.smooth((px - x0) / w));
                if (r > 0) g.fill(Math.round(px) - 1, py - 1, Math.round(px) + 2, py + 1, lit);
                else g.fill(Math.round(px), py, Math.round(px) + 1, py + 1, lit);
            }
        }
    }

    private void drawBus(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
        // Draws the buffer's fill column, the reserve floor line and, while a hold is in force, a
        // second marker above the floor; hovering adds the buffer's tooltip lines.
        g.fill(x, y, x + w, y + h, 0xFF12161B);
        note("inout.bus", new PduRect(x, y, w, h));
        PduTheme.outline(g, x, y, w, h, 0xFF3D4855);
        float fill = pdu.fillFraction();
        shownBusFill = easeFrom(shownBusFill, fill, pt);
        int innerH = h - 4;
        // The eased fill is clamped to 0–1 before scaling. With h 104, innerH is 100, and a fill
        // of 0.37 draws a 37px level rising from the bottom inset.
        int lvl = Math.round(innerH * Math.max(0f, Math.min(1f, shownBusFill)));
        g.fill(x + 2, y + 2 + innerH - lvl,
            x + w - 2, y + 2 + innerH,
            PduTheme.withAlpha(fill < pdu.reserveFloorFraction()
                ? 0xFFD9A441 : 0xFF5AA9D6, 0x88));
        // The reserve floor line.
        int fy = y + 2 + innerH - Math.round(innerH * pdu.reserveFloorFraction());
        g.fill(x, fy, x + w, fy + 1, 0xFF8A96A4);
        int effectivePct = pdu.effectiveFloorPctShown();
        // The raised marker is drawn only while a hold target exists and the effective floor is
        // above the set floor.
        boolean lifted = pdu.holdTargetFe() > 0
            && effectivePct > Math.round(pdu.reserveFloorFraction() * 100f);
        if (lifted) {
            int hy = y + 2 + innerH - Math.round(innerH * effectivePct / 100f);
            g.fill(x - 2, hy, x + w + 2, hy + 1, 0xFFD9A441);
        }
        if (mx >= x && mx < x + w && my >= y && my < y + h) {
            inOutTips.add(Component.literal("This board's buffer").withStyle(ChatFormatting.WHITE));
            inOutTips.add(Component.literal(
                Math.round(fill * 100f) + "%  " + fmt(pdu.storedEnergy()) + " / "
                    + fmt(pdu.capacity()) + " FE").withStyle(ChatFormatting.GRAY));
            inOutTips.add(Component.literal("Reserve floor " + Math.round(
                pdu.reserveFloorFraction() * 100f) + "%: below it only Critical draws")
                .withStyle(ChatFormatting.DARK_GRAY));
            if (lifted) inOutTips.add(Component.literal("Holding " + effectivePct
                + "% back for a board upstream (" + fmt(pdu.holdTargetFe()) + " FE)")
                .withStyle(ChatFormatting.GOLD));
        }
    }

    private void flowBox(GuiGraphics g, PduFlowModel.Node n, int fe, int bx, int by,
                         int bw, int bh, boolean inbound, int mx, int my) {
        // A zero-height box draws nothing and adds no tooltip lines.
        if (bh <= 0) return;
        if (notes != null) note("inout.box." + n.kind().name().toLowerCase(Locale.ROOT),
            new PduRect(bx, by, bw, bh));
        int colour = flowColour(n.kind());
        boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        g.fill(bx, by, bx + bw, by + bh, hover ? 0xFF2E3742 : 0xFF232A33);
        // The colour bar sits on the bus-facing side.
        if (inbound) g.fill(bx + bw - 3, by, bx + bw, by + bh, colour);
        else g.fill(bx, by, bx + 3, by + bh, colour);

        // Inbound boxes carry their colour bar on the right, so text starts 3px in; outbound boxes
        // carry it on the left, so text starts 6px in.
        int tx = inbound ? bx + 3 : bx + 6;
        int maxW = bw - 9;
        String label = flowLabel(n.kind());
        String value = fmt(fe) + " FE/t";
        // Two lines when the height allows; otherwise the value is dropped first.
        if (bh >= 20) {
            g.drawString(font, trimToWidth(label, maxW), tx, by + (bh - 18) / 2, 0xFFE4E9EF, false);
            g.drawString(font, trimToWidth(value, maxW), tx, by + (bh - 18) / 2 + 10,
                0xFF8A96A4, false);
        } else if (bh >= 9) {
            int vw = font.width(value);
            // On one line the value goes right-aligned only if it leaves more than 20px for the
            // label. With maxW 100 and a 60px value, 80 < 100, so the label is trimmed to 36px
            // beside it.
            if (vw + 20 < maxW) {
                g.drawString(font, trimToWidth(label, maxW - vw - 4), tx, by + (bh - 8) / 2,
                    0xFFE4E9EF, false);
                g.drawString(font, value, tx + maxW - vw, by + (bh - 8) / 2, 0xFF8A96A4, false);
            } else {
                g.drawString(font, trimToWidth(label, maxW), tx, by + (bh - 8) / 2,
                    0xFFE4E9EF, false);
            }
        }

        // Hover adds a header line with the live value, then the kind's explanation lines.
        if (hover) {
            inOutTips.add(Component.literal(label + ": " + fmt(fe) + " FE/t")
                .withStyle(ChatFormatting.WHITE));
            for (String line : flowExplanation(n.kind(), fe))
                inOutTips.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
    }

    private String flowLabel(PduFlowModel.Kind k) {
        // Spare's label depends on whether the buffer is full.
        if (k == PduFlowModel.Kind.SPARE)
            return pdu.fillFraction() >= 0.999f ? "Spare, idle" : "Spare, to buffer";
        // More than one linked controller is named by count instead of the kind's own label.
        if (k == PduFlowModel.Kind.CONTROLLER && pdu.reserveLinkCount() > 1)
            return pdu.reserveLinkCount() + " controllers";
        // Unpriced supply behind another panel is named as that board.
        if (k == PduFlowModel.Kind.UNPRICED && pdu.upstreamPanelCount() > 0)
            return "Board upstream";
        return k.label();
    }

    /** Tooltip lines explaining one node kind. */
    private List<String> flowExplanation(PduFlowModel.Kind k, int fe) {
        // Every named kind gets its own lines. Tier kinds fall to the default branch, which
        // reports served against wanted from the tier arrays and the shed difference when there is
        // one.
        List<String> out = new ArrayList<>(3);
        switch (k) {
            case SOLAR -> {
                out.add("Solar Panels on the feed, at what they make now");
                // The forecast lines appear only while a drop is forecast; otherwise solar gets
                // its single line.
                int drop = pdu.forecastDropFePerTick();
                if (drop > 0) {
                    out.add("Forecast: down " + fmt(drop) + " FE/t within the minute");
                    out.add("The admit budget already plans without it");
                }
            }
            case GENERATORS -> out.add("Dynamos, burners and alternators the board can price");
            case CONTROLLER -> out.add("A Battery Controller upstream, beyond what the feed's own generators make");
            case UNPRICED -> {
                if (pdu.upstreamPanelCount() > 0) {
                    out.add("Fed through a leg of another Power Distribution Unit");
                } else {
                    out.add("Arriving from sources nothing can price: the observed peak");
                }
            }
            case SOURCE_BUFFERS -> {
                out.add("Charge the feed's own generators banked earlier, arriving on top");
                out.add("of what they make now: a dynamo spinning down, a roof emptying");
                out.add("Not a source: it stops when those buffers are empty");
            }
            case LEG_SOURCES -> out.add("Generators wired to the legs, counted by what they make");
            case FROM_BUFFER -> out.add("The branch takes more than the supply; the rest comes out of the buffer");
            case EXPORT -> out.add("Leaving through the back boss for a board or controller below");
            case CHARGING -> out.add("Filling banks wired to the legs");
            case UPKEEP -> out.add("The panel's own running cost, paid before anything else");
            case SPARE -> out.add(pdu.fillFraction() >= 0.999f
                ? "Supply not spent: the buffer is full, so it idles"
                : "Supply not spent: it tops the buffer up");
            case OTHER_IN, OTHER_OUT -> out.add(
                "Smaller flows, merged so every box stays readable. A bigger window shows each one");
            default -> {
                FePriority t = k.tier();
                if (t != null) {
                    int i = t.ordinal();
                    out.add(fmt(tierServed[i]) + " of " + fmt(tierDraw[i]) + " FE/t served");
                    if (tierDraw[i] > tierServed[i])
                        out.add(fmt(tierDraw[i] - tierServed[i]) + " FE/t of this tier is shed; see below");
                }
            }
        }
        return out;
    }

    /** The shed box: dashed border, a dotted line back to the bus, and the shed total. */
    private void drawShedGhost(GuiGraphics g, int bx, int by, int bw, int bh,
                               int fromX, int fromY, int fe, long t, boolean still, int mx, int my) {
        // Boxes 2px tall or less are skipped, along with their tooltip.
        if (bh <= 2) return;
        note("inout.shed", new PduRect(bx, by, bw, bh));
        int x1 = bx + bw;
        // Top and bottom edges are 3px dashes on a 6px pitch, shifted every 80 ms unless motion is
        // reduced. Each dash is clipped to the box, so none overhang its ends.
        for (int px = bx - (still ? 0 : (int) ((t / 80) % 6)); px < x1; px += 6) {
            int l = Math.max(bx, px), r = Math.min(x1, px + 3);
            if (r > l) {
                g.fill(l, by, r, by + 1, 0xFFCF5C4A);
                g.fill(l, by + bh - 1, r, by + bh, 0xFFCF5C4A);
            }
        }
        g.fill(bx, by, bx + 1, by + bh, 0xFFCF5C4A);
        g.fill(bx + bw - 1, by, bx + bw, by + bh, 0xFFCF5C4A);
        // The dotted line back to the bus uses 2px dots on a 5px pitch and stops 2px short of the
        // ghost's left edge.
        for (int px = fromX; px < bx - 2; px += 5)
            g.fill(px, fromY, Math.min(px + 2, bx - 2), fromY + 1, PduTheme.withAlpha(0xFFCF5C4A, 0x90));
        String title = "Shed " + fmt(fe) + " FE/t";
        g.drawString(font, trimToWidth(title, bw - 6), bx + 4,
            by + (bh - 8) / 2, 0xFFCF5C4A, false);
        if (mx >= bx && mx < bx + bw && my >= by && my < by + bh) {
            inOutTips.add(Component.literal("Wanted, and not being sent: "
                + fmt(fe) + " FE/t").withStyle(ChatFormatting.RED));
            inOutTips.add(Component.literal("Why is on the ladder below")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    private void drawLadder(GuiGraphics g, PduRect r, int mx, int my, int reasoned, float pt) {
        PduRect in = PduCard.draw(g, font, r, "Why: what the decision was made on");
        note("inout.ladder", r);
        PduMode mode = pdu.mode();
        PduFlowModel.Budgets b = pdu.decisionBudgets();
        int gen = pdu.generationFePerTick();
        // The verdict is one sentence from the mode, budgets, generation and shed tally. It is
        // drawn in every mode, only with more around it in AUTO.
        String verdict = PduFlowModel.verdict(mode, b, gen, shedByReason, reasoned);
        // Outside Active Auto there is no budget to draw: the verdict, a hint and the deal.
        if (mode != PduMode.AUTO) {
            int y = in.y();
            for (String line : wrap(verdict, in.w())) {
                g.drawString(font, line, in.x(), y, 0xFFE4E9EF, false);
                y += 10;
            }
            g.drawString(font, trimToWidth("Switch to Active Auto to see a budget.", in.w()),
                in.x(), y + 2, 0xFF56606C, false);
            FeBoardDeal.Answer deal = pdu.dealShown();
            // The deal sentence is drawn only when it clears the card's bottom by 8px.
            if (deal.isPresent() && y + 14 <= in.bottom() - 8)
                g.drawString(font, trimToWidth(dealSentence(deal), in.w()), in.x(), y + 14,
                    0xFF8A96A4, false);
            return;
        }

        int draw = 0;
        // Total wanted draw across tiers, from the bands computed this frame; it feeds the
        // ladder's scale.
        for (int d : tierDraw) draw += d;

        // The supply and budget markers ease; demand does not.
        shownLadder[0] = easeFrom(shownLadder[0], gen, pt);
        shownLadder[1] = easeFrom(shownLadder[1], b.admit(), pt);
        shownLadder[2] = easeFrom(shownLadder[2], b.run(), pt);
        shownLadder[3] = easeFrom(shownLadder[3], b.critical(), pt);

        // One scale, from the budgets, generation and demand, positions every bar, marker and deal
        // segment below, so they line up.
        int scale = PduFlowModel.ladderScale(b, gen, draw);
        int labelW = 44, barX = in.x() + labelW, barW = Math.max(20, in.w() - labelW);
        // Bars are 14px on cards at least 110px tall, 12 from 80, and 9 below that; the demand bar
        // is 2px taller.
        int bar = in.h() >= 110 ? 14 : in.h() >= 80 ? 12 : 9;
        int demH = bar + 2;
        int axisY = in.y();
        int demY = axisY + bar + 6;
        boolean still = Ease.reduceMotion();
        long t = Util.getMillis();

        // Supply bar.
        g.drawString(font, "Supply", in.x(), axisY + (bar - 8) / 2, 0xFF8A96A4, false);
        g.fill(barX, axisY, barX + barW, axisY + bar, 0xFF12161B);
        note("inout.ladder.supply", new PduRect(barX, axisY, barW, bar));
        int gx = PduFlowModel.ladderX(Math.round(shownLadder[0]), scale, barX, barW);
        g.fill(barX, axisY, gx, axisY + bar, PduTheme.withAlpha(0xFF5FBF7F, 0x90));

        // Export and upkeep are paid first, hatched at the head of the bar.
        if (b.standing() > 0) {
            int ux = PduFlowModel.ladderX(b.standing(), scale, barX, barW);
            hatch(g, barX, axisY, ux, axisY + bar, 0xFF56606C, 0);
        }

        // Forecast drop, hatched at the tail of the bar.
        if (b.forecastDrop() > 0) {
            int fx = PduFlowModel.ladderX(Math.max(0, gen - b.forecastDrop()),
                scale, barX, barW);
            // The drop is hatched from generation minus the drop up to generation, moving one step
            // every 120 ms unless motion is reduced.
            hatch(g, fx, axisY, gx, axisY + bar, 0xFFD9A441,
                still ? 0 : (int) ((t / 120) % 4));
        }

        if (b.ride() > 0) {
            // The reserve ride, as a thin strip just below the supply bar.
            int base = Math.max(0, gen - b.standing());
            int a = PduFlowModel.ladderX(base, scale, barX, barW);
            int z = PduFlowModel.ladderX(base + b.ride(), scale, barX, barW);
            g.fill(a, axisY + bar + 1, z, axisY + bar + 4, PduTheme.withAlpha(0xFF5AA9D6, 0xC0));
            if (mx >= a && mx < z && my >= axisY + bar && my < axisY + bar + 5) {
                inOutTips.add(Component.literal("Reserve ride: " + fmt(b.ride())
                    + " FE/t").withStyle(ChatFormatting.WHITE));
                inOutTips.add(Component.literal(
                    "What the buffer and banks add to the run budget").withStyle(ChatFormatting.GRAY));
            }
        }

        // The supply tooltip triggers only over the filled part of the bar.
        if (mx >= barX && mx < gx && my >= axisY && my < axisY + bar) {
            inOutTips.add(Component.literal("Generation: " + fmt(gen) + " FE/t").withStyle(ChatFormatting.WHITE));
            if (b.standing() > 0) inOutTips.add(Component.literal("Less " + fmt(b.standing())
                + " FE/t of export and upkeep, paid first (grey)").withStyle(ChatFormatting.GRAY));
            if (b.forecastDrop() > 0) inOutTips.add(Component.literal("Less " + fmt(b.forecastDrop())
                + " FE/t about to go at dusk (amber): admit plans without it").withStyle(ChatFormatting.GOLD));
        }

        // Demand: one bar, tier-banded, served solid and shed hatched.
        g.drawString(font, "Demand", in.x(), demY + (demH - 8) / 2, 0xFF8A96A4, false);
        g.fill(barX, demY, barX + barW, demY + demH, 0xFF12161B);
        note("inout.ladder.demand", new PduRect(barX, demY, barW, demH));
        // Spans run from each tier's start to its end. Up to servedEnd is solid; the rest is
        // hatched and edged to show what is shed.
        for (var span : PduFlowModel.tierSpans(tierDraw, tierServed)) {
            int colour = PduGlyphs.tierColour(span.tier());
            int x0 = PduFlowModel.ladderX(span.start(), scale, barX, barW);
            int xs = PduFlowModel.ladderX(span.servedEnd(), scale, barX, barW);
            int x1 = PduFlowModel.ladderX(span.end(), scale, barX, barW);
            g.fill(x0, demY, xs, demY + demH, PduTheme.withAlpha(colour, 0xC0));
            if (x1 > xs) {
                hatch(g, xs, demY, x1, demY + demH, colour, still ? 0 : (int) ((t / 160) % 4));
                g.fill(xs, demY, x1, demY + 1, 0xFFCF5C4A);
                g.fill(xs, demY + demH - 1, x1, demY + demH, 0xFFCF5C4A);
            }
            // A one-pixel gap separates neighbouring tiers.
            if (x1 > x0) g.fill(x1 - 1, demY, x1, demY + demH, 0xFF12161B);
            String tn = span.tier().getDisplayName();
            // A tier's name is drawn only when the bar is at least 11px tall and the span is wide
            // enough for the name plus 6px.
            if (demH >= 11 && x1 - x0 >= font.width(tn) + 6)
                g.drawString(font, tn, x0 + 3, demY + (demH - 8) / 2, 0xFFE4E9EF, false);
            if (mx >= x0 && mx < x1 && my >= demY && my < demY + demH) {
                inOutTips.add(Component.literal(span.tier().getDisplayName() + ": wants "
                    + fmt(span.demand()) + " FE/t").withStyle(ChatFormatting.WHITE));
                inOutTips.add(Component.literal("Served " + fmt(span.servedEnd() - span.start())
                    + ", shed " + fmt(span.shed())).withStyle(ChatFormatting.GRAY));
                inOutTips.add(Component.literal("Starts at " + fmt(span.start())
                    + " FE/t: every tier above it is admitted first").withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        // Budget markers span both bars.
        int markTop = axisY - 2, markBot = demY + demH + 2;
        ladderMarker(g, Math.round(shownLadder[1]), scale, barX, barW, markTop, markBot,
            0xFFB08C46, "Admit", "A shed device must fit under this to come back", mx, my);
        ladderMarker(g, Math.round(shownLadder[2]), scale, barX, barW, markTop, markBot,
            0xFFE4E9EF, "Run", "A running device keeps drawing while it fits under this", mx, my);
        // A critical marker equal to or below run would add nothing, so it is drawn only when it
        // reaches further.
        if (b.critical() > b.run()) {
            ladderMarker(g, Math.round(shownLadder[3]), scale, barX, barW, markTop, markBot,
                PduGlyphs.tierColour(FePriority.CRITICAL), "Critical",
                "Critical may ride the reserve down to here", mx, my);
        }
        // The wire ceiling is marked only when it falls inside the scale.
        if (b.ceiling() > 0 && b.ceiling() < scale)
            ladderMarker(g, b.ceiling(), scale, barX, barW, markTop, markBot,
                0xFF56606C, "Wire", "The legs' combined rating: nothing passes it", mx, my);

        // Verdict, then the legend.
        int ty = markBot + 4;
        // The verdict uses the healthy colour only when nothing is shed for a reason and the board
        // is not below its floor.
        int vcolour = reasoned <= 0 && !b.belowFloor() ? 0xFF5FBF7F : 0xFFD9A441;
        for (String line : wrap(verdict, in.w())) {
            // Lines that would start within 8px of the bottom stop the whole ladder, deal and
            // caveats included.
            if (ty > in.bottom() - 8) return;
            g.drawString(font, line, in.x(), ty, vcolour, false);
            ty += 10;
        }
        if (ty <= in.bottom() - 8) {
            int lx = in.x();
            // Legend items flow left to right, and each is skipped when it would pass the right
            // edge.
            lx = legendItem(g, lx, ty, PduTheme.withAlpha(0xFF5FBF7F, 0x90),
                "Gen " + fmt(gen), in.right());
            if (b.forecastDrop() > 0)
                lx = legendItem(g, lx, ty, 0xFFD9A441, "Falling " + fmt(b.forecastDrop()), in.right());
            lx = legendItem(g, lx, ty, 0xFFB08C46, "Admit " + fmt(b.admit()), in.right());
            lx = legendItem(g, lx, ty, 0xFFE4E9EF, "Run " + fmt(b.run()), in.right());
            if (b.critical() > b.run()) lx = legendItem(g, lx, ty,
                PduGlyphs.tierColour(FePriority.CRITICAL), "Crit " + fmt(b.critical()), in.right());
            legendItem(g, lx, ty, 0xFF56606C, "Wire " + fmt(b.ceiling()), in.right());
            ty += 12;
        }
        // The deal is drawn under the legend; caveats continue from the row it returns.
        int afterDeal = drawDeal(g, in, ty, scale, barX, barW, bar, mx, my);

        List<String> caveats = new ArrayList<>(3);
        // The controller caveat is left out when a deal is shown, since the deal sentence already
        // names the controller.
        if (b.linked() && !pdu.dealShown().isPresent())
            caveats.add("Budgets come from the Battery Controller upstream and its band.");
        int outlookShort = pdu.outlookShortfallFe();
        if (outlookShort > 0)
            caveats.add("Night outlook: " + fmt(outlookShort)
                + " FE short before supply is back; asking the boards on its legs to hold it.");
        if (pdu.holdTargetFe() > 0) caveats.add("Holding " + fmt(pdu.holdTargetFe())
            + " FE back for a board upstream.");
        if (b.wireLimited()) caveats.add("The legs are the limit, not the supply.");
        for (String caveat : caveats) {
            for (String line : wrap(caveat, in.w())) {
                // Caveats stop at the first line that would start within 8px of the bottom.
                if (afterDeal > in.bottom() - 8) return;
                g.drawString(font, line, in.x(), afterDeal, 0xFF8A96A4, false);
                afterDeal += 10;
            }
        }
    }

    /**
     * The deal with the controller or own banks: an asked bar and a given bar
     * on the ladder's scale, then a sentence. When two bars do not fit, only
     * the sentence is drawn.
     *
     * <p>Returns the row to continue from.
     */
    private int drawDeal(GuiGraphics g, PduRect in, int ty, int scale, int barX, int barW,
                         int bar, int mx, int my) {
        FeBoardDeal.Answer deal = pdu.dealShown();
        if (!deal.isPresent()) return ty;

        // Deal bars are 4px thinner than the ladder bars, but never under 7px: a 14px bar gives
        // 10, a 9px bar gives 7.
        int barH = Math.max(7, bar - 4);
        // Two bars need both bar heights, 4px of gaps and a 10px sentence line. When they do not
        // fit, only the sentence is drawn, and only if it clears the bottom by 8px.
        if (ty + barH * 2 + 4 + 10 > in.bottom()) {
            if (ty <= in.bottom() - 8) {
                g.drawString(font, trimToWidth(dealSentence(deal), in.w()), in.x(), ty,
                    deal.shortfall() > 0 ? 0xFFD9A441 : 0xFF8A96A4, false);
                ty += 10;
            }
            return ty;
        }
        FeBoardDeal.Request ask = deal.asked();
        ty += 2;
        dealBar(g, in, "Asked", ty, barH, scale, barX, barW,
            ask.critical(), ask.running(), ask.restore(), true, mx, my, deal);
        // Asked sits above Given with a 3px gap, so the two can be compared segment by segment.
        int givenY = ty + barH + 3;
        dealBar(g, in, "Given", givenY, barH, scale, barX, barW,
            deal.critical(), deal.running(), deal.restore(), false, mx, my, deal);

        int after = givenY + barH + 4;
        if (after <= in.bottom() - 8) {
            g.drawString(font, trimToWidth(dealSentence(deal), in.w()), in.x(), after,
                deal.shortfall() > 0 ? 0xFFD9A441 : 0xFF5FBF7F, false);
            after += 10;
        }
        return after;
    }

    /** One deal bar: critical, running and restore, on the ladder's scale. */
    private void dealBar(GuiGraphics g, PduRect in, String label, int y, int h, int scale,
                         int barX, int barW, int crit, int run, int rest,
                         boolean asked, int mx, int my, FeBoardDeal.Answer deal) {
        // Segments are stacked from the left on the ladder's scale: critical, then running, then
        // restore, each ending at the running total.
        g.drawString(font, label, in.x(), y + (h - 8) / 2, 0xFF8A96A4, false);
        g.fill(barX, y, barX + barW, y + h, 0xFF12161B);

        int critColour = PduGlyphs.tierColour(FePriority.CRITICAL);
        int x0 = barX;
        int xRun = PduFlowModel.ladderX(crit, scale, barX, barW);
        int xRest = PduFlowModel.ladderX(crit + run, scale, barX, barW);
        int xEnd = PduFlowModel.ladderX(crit + run + rest, scale, barX, barW);
        g.fill(x0, y, xRun, y + h, PduTheme.withAlpha(critColour, 0xC0));
        g.fill(xRun, y, xRest, y + h, PduTheme.withAlpha(0xFF5AA9D6, 0xB0));
        // The asked restore share is hatched, the given one solid.
        if (asked) hatch(g, xRest, y, xEnd, y + h, 0xFFB08C46, 0);
        else g.fill(xRest, y, xEnd, y + h, PduTheme.withAlpha(0xFFB08C46, 0xB0));

        String total = fmt(crit + run + rest);
        // The total sits 3px past the end of the bar, or is pulled back so it ends 2px inside the
        // bar's right edge.
        int labelAt = Math.min(barX + barW - font.width(total) - 2, xEnd + 3);
        g.drawString(font, total, labelAt, y + (h - 8) / 2, 0xFFE4E9EF, false);

        // Hovering anywhere on the bar, not only its filled part, shows the breakdown.
        if (mx >= barX && mx < barX + barW && my >= y && my < y + h) {
            String who = asked ? "Asked " : "Given ";
            inOutTips.add(Component.literal(who + (deal.own() ? "its own banks" : "the controller")
                + ": " + fmt(crit + run + rest) + " FE/t").withStyle(ChatFormatting.WHITE));
            inOutTips.add(Component.literal("Critical " + fmt(crit) + ", running " + fmt(run)
                + ", restore " + fmt(rest)).withStyle(ChatFormatting.GRAY));
            inOutTips.add(Component.literal(asked
                ? "Costs, not draws: shedding moves a device from running to restore"
                : "The board admits against this and nothing else")
                .withStyle(ChatFormatting.DARK_GRAY));
            if (!asked && deal.spare() > 0)
                inOutTips.add(Component.literal("Spare beyond this: " + fmt(deal.spare())
                    + " FE/t, the headroom restores are judged on").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** One line naming the answer and, when short, the reason. */
    private static String dealSentence(FeBoardDeal.Answer deal) {
        // A negative socPct leaves the charge out of the sentence. With no shortfall the sentence
        // ends "Granted in full"; otherwise it gives the shortfall and the reason's sentence.
        String who = deal.own() ? "Own banks (no controller)" : "Battery Controller";
        String soc = deal.socPct() >= 0 ? ", banks " + deal.socPct() + "%" : "";
        String base = who + ": " + deal.stance().label() + soc;
        if (deal.shortfall() <= 0) return base + ". Granted in full.";
        return base + ". Short " + fmt(deal.shortfall()) + " FE/t: "
            + deal.reason().sentence() + (deal.own() ? ". A controller lets you set this band." : ".");
    }

    private void ladderMarker(GuiGraphics g, int v, int scale, int barX, int barW,
                              int y0, int y1, int colour, String label, String tip, int mx, int my) {
        // Clamped so the marker stays inside the axis at the far edge.
        int flag = Math.min(barX + barW - 2, PduFlowModel.ladderX(v, scale, barX, barW));
        g.fill(flag, y0, flag + 2, y1, colour);
        g.fill(flag - 1, y0, flag + 3, y0 + 2, colour);
        if (notes != null) note("inout.marker." + label.toLowerCase(Locale.ROOT),
            new PduRect(flag - 1, y0, 4, y1 - y0));
        if (mx >= flag - 2 && mx < flag + 4 && my >= y0 && my < y1) {
            inOutTips.add(Component.literal(label + " budget: " + fmt(v) + " FE/t")
                .withStyle(ChatFormatting.WHITE));
            inOutTips.add(Component.literal(tip).withStyle(ChatFormatting.GRAY));
            // A value at or past the scale still draws at the clamped edge; the extra tooltip line
            // says it is off the end.
            if (v >= scale) inOutTips.add(Component.literal("Off the end of the scale")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** A 5px swatch and its label; returns the next x, or lx unchanged when it does not fit. */
    private int legendItem(GuiGraphics g, int lx, int ty, int colour, String text, int maxX) {
        // The width includes an 8px trailing gap, but the fit test leaves that gap out, so the
        // last item may end flush with maxX.
        int width = 8 + font.width(text) + 8;
        if (lx + width - 8 > maxX) return lx;
        g.fill(lx, ty + 1, lx + 5, ty + 6, colour);
        g.drawString(font, text, lx + 8, ty, 0xFF8A96A4, false);
        return lx + width;
    }

    /** 1px lines on a 4px pitch. */
    private static void hatch(GuiGraphics g, int x0, int y0, int x1, int y1, int colour, int phase) {
        // Empty or reversed spans draw nothing. Otherwise lines go every 4px from x0 plus the
        // phase, so x0 10 with phase 2 puts lines at 12, 16, 20 up to x1.
        if (x1 <= x0) return;
        int c = PduTheme.withAlpha(colour, 0xB0);
        for (int x = x0 + (phase % 4); x < x1; x += 4)
            g.fill(x, y0, Math.min(x + 1, x1), y1, c);
    }

    // ---- In & Out / Chain ------------------------------------------------

    private void drawChain(GuiGraphics g, PduRect r, float pt) {
        // The 30px gauge sits at the top; the card below takes the rest after an 8px gap, keeping
        // at least 20px. Its rows are fitted at 10px each.
        PduRect gauge = new PduRect(r.x(), r.y(), r.w(), 30);
        drawChainGauge(g, gauge, pt);
        PduRect body = new PduRect(r.x(), r.y() + 30 + 8, r.w(),
            Math.max(20, r.bottom() - r.y() - 30 - 8));
        PduRect rows = PduCard.draw(g, font, body, "Upstream, here, downstream");
        var chain = PduChain.rows(chainUpstream(), chainBoard(), chainDownstream());
        var fitted = PduDerivation.fit(chain, (rows.bottom() - rows.y()) / 10);
        int ry = rows.y();
        for (PduDerivation.Row row : fitted) {
            if (ry > rows.bottom() - 8) break;
            ry = drawDerivationRow(g, rows, row, ry);
        }
    }

    /**
     * Eased chain gauge fill; -1 makes the first frame exact.
     */
    private float shownChainFill = -1f;

    /** Reserve fill as a gauge: the linked controllers' when linked, else this board's buffer. */
    private void drawChainGauge(GuiGraphics g, PduRect r, float pt) {
        // Linked boards show their controllers' stored and capacity, and the band's floor as the
        // floor mark; unlinked boards use their own buffer and reserve floor.
        PduTheme.panel(g, r.x(), r.y(), r.w(), r.h());
        boolean linked = pdu.isReserveLinked();
        int stored = linked ? pdu.linkedReserveStored() : pdu.storedEnergy();
        int cap = linked ? pdu.linkedReserveCapacity() : pdu.capacity();
        // Zero or negative capacity reads as empty, and the fill is capped at 1 so an overfull
        // store does not overdraw the gauge.
        float target = cap <= 0 ? 0f : Math.min(1f, (float) stored / cap);
        shownChainFill = shownChainFill < 0f ? target : Ease.ease(shownChainFill, target, 0.18f, pt);
        // The fill takes the controller's stance when linked.
        FeReserveReport.Stance stance = pdu.linkedStance();
        // Only a linked board with a stance colours the gauge by stance; otherwise it uses the
        // default fill colour.
        int colour = !linked || stance == null ? 0xFF5AA9D6 : switch (stance) {
            case SURPLUS -> 0xFF5FBF7F;
            case NOMINAL -> 0xFF5AA9D6;
            case CONSERVE -> 0xFFD9A441;
            case CRITICAL -> 0xFFCF5C4A;
        };
        String head = linked
            ? (pdu.reserveLinkCount() > 1 ? pdu.reserveLinkCount() + " controllers upstream"
                : "Battery Controller upstream") : "This board's own buffer";
        String lvl = Math.round(target * 100f) + "%   " + fmt(stored) + " / " + fmt(cap) + " FE";
        g.drawString(font, head, r.x() + 5, r.y() + 4, 0xFFE4E9EF, false);
        g.drawString(font, lvl, r.right() - 5 - font.width(lvl),
            r.y() + 4, 0xFF8A96A4, false);
        float floor = linked ? pdu.linkedBandFloorPct() / 100f : pdu.reserveFloorFraction();
        PduGauge.drawHorizontal(g, r.x() + 5, r.y() + 16,
            r.w() - 10, 9, shownChainFill, floor, colour);
    }

    private PduChain.Upstream chainUpstream() {
        // With no stance the upstream counts as unlinked, and its label, blurb and generation are
        // left empty or zero. The raw linked figures are passed either way.
        var stance = pdu.linkedStance();
        boolean linked = pdu.isReserveLinked() && stance != null;
        // The link count is floored at 1, as in drawBufferCard.
        return new PduChain.Upstream(linked, Math.max(1, pdu.reserveLinkCount()),
            pdu.linkedReserveSocPct(), pdu.linkedReserveStored(), pdu.linkedReserveCapacity(),
            linked ? stance.label() : "", linked ? stance.blurb() : "",
            linked ? pdu.linkedGeneration() : 0, pdu.linkedSustainedDraw(),
            pdu.linkedCriticalDraw(), pdu.linkedChargeClaim(),
            pdu.linkedBandFloorPct(), pdu.linkedBandCeilingPct(),
            pdu.reserveTankCount(), pdu.reserveStored(), pdu.reserveCapacity(),
            pdu.upstreamSourceCount(), pdu.foreignFeedMisplaced(),
            pdu.upstreamPanelCount(), pdu.upstreamPanelFeed(),
            pdu.generationFePerTick());
    }

    private PduChain.Board chainBoard() {
        var r = pdu.lastBranchResult();
        // The floor is sent as a rounded percent; the last flag records whether the upstream lock
        // is FORCE_OFF.
        return new PduChain.Board(pdu.measuredInputFePerTick(), pdu.storedEnergy(),
            pdu.capacity(), Math.round(pdu.reserveFloorFraction() * 100f),
            pdu.budgetFePerTick(), pdu.branchDemandFePerTick(), r.served(), r.shed(),
            pdu.isShedFromUpstream(), pdu.upstreamLock() == FeLock.FORCE_OFF);
    }

    private PduChain.Downstream chainDownstream() {
        // Downstream panels are the roster's non-storage devices that are themselves PDUs.
        List<PduChain.Panel> panels = new ArrayList<>(2);
        // Downstream panels are found by reading each device's block state, so they need a client
        // level; without one the list stays empty.
        if (minecraft != null && minecraft.level != null) {
            for (var d : pdu.roster()) {
                if (d.isStorage()) continue;
                if (minecraft.level.getBlockState(d.pos()).is(ModBlocks.POWER_DISTRIBUTION_UNIT.get())) {
                    panels.add(new PduChain.Panel(PduDeviceIds.label(d.name(), d.id(), false),
                        d.leg(), d.draw(),
                        d.priority().getDisplayName(), d.reason().description()));
                }
            }
        }
        return new PduChain.Downstream(panels,
            pdu.downstreamControllerCount(), pdu.downstreamControllerDraw(),
            pdu.backExportFePerTick(), pdu.firstStrayControllerLeg());
    }

    @Nullable
    private PduDerivation.Link reserveLink() {
        var stance = pdu.linkedStance();
        // Null when unlinked or when no stance is known; PduDerivation then builds its rows
        // without a reserve link.
        if (!pdu.isReserveLinked() || stance == null) return null;
        return new PduDerivation.Link(pdu.linkedReserveSocPct(), stance.label(), stance.blurb(),
            stance.isRationing(), pdu.linkedSustainedDraw(), pdu.linkedBandFloorPct(),
            pdu.linkedBandCeilingPct(), pdu.linkedChargeClaim(),
            Math.max(1, pdu.reserveLinkCount()));
    }

    private int drawDerivationRow(GuiGraphics g, PduRect r, PduDerivation.Row row, int ty) {
        // Rows advance a running y. Headings add 4px above, a rule and 13px in all; verdicts add
        // 9px per wrapped line plus padding; other rows take 9px, and 9px more for a note, then
        // 1px.
        switch (row.kind()) {
            case HEADING -> {
                ty += 4;
                PduCard.drawHeading(g, font, row.label(), r.x(), ty);
                g.fill(r.x(), ty + 10, r.right(), ty + 11, 0xFF2E3742);
                return ty + 13;
            }
            case VERDICT -> {
                ty += 2;
                for (String line : wrap(row.label(), r.w())) {
                    g.drawString(font, line, r.x(), ty, 0xFFE4E9EF, false);
                    ty += 9;
                }
                for (String line : wrap(row.note(), r.w())) {
                    g.drawString(font, line, r.x(), ty, 0xFF8A96A4, false);
                    ty += 9;
                }
                return ty + 2;
            }
            default -> {
                // TERM rows are indented 8px and dimmed; RESULT rows get the emphasis colours. The
                // label is trimmed to leave room for the right-aligned value.
                boolean sub = row.kind() == PduDerivation.Kind.TERM;
                boolean result = row.kind() == PduDerivation.Kind.RESULT;
                int x = r.x() + (sub ? 8 : 0);
                int c = result ? 0xFFE4E9EF : sub ? 0xFF56606C : 0xFF8A96A4;
                int vc = result ? 0xFF5AA9D6 : 0xFFE4E9EF;
                int vw = font.width(row.value());
                g.drawString(font, trimToWidth(row.label(), r.w() - vw - 6),
                    x, ty, c, false);
                g.drawString(font, row.value(), r.right() - vw, ty, vc, false);
                ty += 9;
                if (!row.note().isEmpty()) {
                    int nx = r.x() + (sub ? 16 : 8);
                    g.drawString(font, trimToWidth(row.note(), r.right() - nx),
                        nx, ty, 0xFF56606C, false);
                    ty += 9;
                }
                return ty + 1;
            }
        }
    }

    private List<String> wrap(String line, int maxW) {
        // Greedy word wrap on single spaces. A word wider than maxW is never split; it goes on its
        // own line and may overhang.
        List<String> lines = new ArrayList<>(3);
        // Null or empty text gives no lines, so callers can pass an absent note straight in.
        if (line == null || line.isEmpty()) return lines;
        StringBuilder cur = new StringBuilder();
        for (String word : line.split(" ")) {
            String probe = cur.isEmpty() ? word : cur + " " + word;
            if (font.width(probe) > maxW && !cur.isEmpty()) {
                lines.add(cur.toString());
                cur.setLength(0);
                cur.append(word);
            } else {
                cur.setLength(0);
                cur.append(probe);
            }
        }
        if (!cur.isEmpty()) lines.add(cur.toString());
        return lines;
    }

    @Nullable
    private PowerDistributionUnitBE.BranchDevice deviceAtPos(@Nullable BlockPos p) {
        if (p == null) return null;
        // Linear scan by position; a null position, or one no longer in the roster, gives null.
        for (var d : pdu.roster()) if (d.pos().equals(p)) return d;
        return null;
    }
    private void drawPlaceholder(GuiGraphics g, PduRect r, View v) {
        // Icon, then heading, then a dim line, centred on the rect. The heading's centring takes
        // off half of its width plus one pixel per character.
        int cx = r.centerX(), cy = r.centerY();
        PduIcons.draw(g, v.icon, cx - 8, cy - 18, 0xFF56606C);
        String t = v.title.toUpperCase(Locale.ROOT);
        PduCard.drawHeading(g, font, t, cx - (font.width(t) + t.length()) / 2, cy);
        String body = "Coming online in a later phase";
        g.drawString(font, body, cx - font.width(body) / 2, cy + 12, 0xFF56606C, false);
    }

    // ---- Lighting roster, filter, rows, tooltip -------------------------

    /** Lighting devices, recomputed only when the roster's first entry or size changes. */
    private List<PowerDistributionUnitBE.BranchDevice> lightingRoster() {
        List<PowerDistributionUnitBE.BranchDevice> r = pdu.roster();
        // The cache key is the identity of the roster's first entry plus the roster's size; a
        // change in either rebuilds the filtered list.
        Object token = r.isEmpty() ? EMPTY_TOKEN : r.get(0);
        if (token != lightingToken || r.size() != lightingSize) {
            List<PowerDistributionUnitBE.BranchDevice> lit = new ArrayList<>();
            for (var d : r) if (d.lighting()) lit.add(d);
            lightingCache = lit;
            lightingToken = token;
            lightingSize = r.size();
        }
        return lightingCache;
    }

    private PduTableModel.Group group() {
        // The segment index maps straight to Group's ordinal, so the segment labels must stay in
        // the same order as that enum.
        return PduTableModel.Group.values()[groupSeg.selected()];
    }

    private List<Component> deviceTooltip(PowerDistributionUnitBE.BranchDevice d) {
        // Storage devices get their leg, their charge and reason, and a line saying they are never
        // shed. All other devices get tier, leg and draw, plus a budget line when the cost differs
        // from the draw.
        List<Component> t = new ArrayList<>(6);
        t.add(Component.literal(d.label()).withStyle(ChatFormatting.WHITE));
        if (d.isStorage()) {
            // A battery shows its charge instead of a tier and draw.
            t.add(Component.literal(String.format(Locale.ROOT, "%s,  %,d / %,d FE",
                PduLegRow.name(d.leg()), d.stored(), d.capacity())).withStyle(ChatFormatting.GRAY));
            t.add(Component.literal(d.reason().description()).withStyle(ChatFormatting.AQUA));
            t.add(Component.literal(""));
            t.add(Component.literal("A battery has no tier and is never shed")
                .withStyle(ChatFormatting.DARK_GRAY));
            return t;
        }
        t.add(Component.literal(String.format(Locale.ROOT, "%s tier,  %s,  %,d FE/t",
            d.priority().getDisplayName(), PduLegRow.name(d.leg()), d.draw())).withStyle(ChatFormatting.GRAY));
        if (d.cost() != d.draw()) {
            t.add(Component.literal(String.format(Locale.ROOT, "budgeted %,d FE/t", d.cost()))
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The reason line's colour follows the device's reason, falling to the default colour for
        // reasons not listed.
        ChatFormatting c = switch (d.reason()) {
            case RUNNING -> ChatFormatting.GREEN;
            case LOCKED_ON -> ChatFormatting.AQUA;
            case LOCKED_OFF -> ChatFormatting.DARK_GRAY;
            case BREAKER_OPEN -> ChatFormatting.RED;
            case AWAITING_DWELL -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GOLD;
        };
        t.add(Component.literal(d.reason().description()).withStyle(c));
        t.add(Component.literal(""));
        t.add(Component.literal("Click to select    Left / Right sets tier    L locks")
            .withStyle(ChatFormatting.DARK_GRAY));
        return t;
    }

    /**
     * The table and drawer callbacks both route tier and lock edits through applyTier and
     * applyLock, so the Critical lock-off confirmation applies wherever the edit starts.
     */
    @Override
    public void requestSetTier(PowerDistributionUnitBE.BranchDevice d, FePriority p) {
        applyTier(d, p);
    }
    @Override
    public void requestSetLock(PowerDistributionUnitBE.BranchDevice d, FeLock l) {
        applyLock(d, l);
    }
    @Override
    public void requestSort(PduTableModel.Sort s) {
        // Clicking the current sort column flips its direction; a new column starts unreversed.
        if (s == sortKey) sortReversed = !sortReversed; else {
            sortKey = s;
            sortReversed = false;
        }
        // Focus moves to the sort header, so arrow keys continue from the column just clicked.
        setFocus(Focus.SORT);
    }

    @Override
    public void setTier(PowerDistributionUnitBE.BranchDevice d, FePriority p) {
        applyTier(d, p);
    }
    @Override
    public void setLock(PowerDistributionUnitBE.BranchDevice d, FeLock l) {
        applyLock(d, l);
    }

    @Override
    public void locate(PowerDistributionUnitBE.BranchDevice d) {
        // Copies "x y z" to the clipboard, for example "120 64 -35". Nothing happens without a
        // client.
        if (minecraft != null) {
            BlockPos p = d.pos();
            minecraft.keyboardHandler.setClipboard(p.getX() + " " + p.getY() + " " + p.getZ());
            toast("Copied " + d.label() + " position", PduToast.Severity.INFO);
        }
    }

    // ---- Mutations: sent to the server, which holds the truth ----

    private void applyTier(PowerDistributionUnitBE.BranchDevice d, FePriority p) {
        // Subject 0 carries the tier ordinal for the listed positions; the table shows the change
        // only when the server's update arrives.
        sendSet(List.of(d.pos()), PduSetPacket.ACTION_PRIORITY, p.ordinal());
    }

    /**
     * Subject 1 carries the lock ordinal. A Critical FORCE_OFF needs a second press on the same
     * device within CONFIRM_MS.
     */
    private void applyLock(PowerDistributionUnitBE.BranchDevice d, FeLock l) {
        // Locking a Critical device off needs a second click within the confirm window.
        if (l == FeLock.FORCE_OFF && d.priority() == FePriority.CRITICAL) {
            long now = Util.getMillis();
            if (d.pos().equals(confirmLockOffPos) && now < confirmLockOffUntil) {
                confirmLockOffPos = null;
                sendSet(List.of(d.pos()), PduSetPacket.ACTION_LOCK, l.ordinal());
            } else {
                confirmLockOffPos = d.pos();
                confirmLockOffUntil = now + CONFIRM_MS;
                toast("Lock a Critical device off? Do it again to confirm", PduToast.Severity.WARN);
            }
            return;
        }
        // Any other lock edit disarms a pending Critical lock-off, so a later lock-off click has
        // to arm again.
        confirmLockOffPos = null;
        sendSet(List.of(d.pos()), PduSetPacket.ACTION_LOCK, l.ordinal());
    }

    private void bulkSetTier(int priorityOrdinal) {
        // Only the selected rows that can be set are sent, matching the "N of M settable" label on
        // the bulk bar.
        sendSet(positions(table.selectedLoads()), PduSetPacket.ACTION_PRIORITY, priorityOrdinal);
    }

    /** A selection holding Critical arms before it fires, same as a single device. */
    private void bulkLockOff() {
        // Arming is needed only when one of the selected rows is Critical. Otherwise FORCE_OFF
        // goes out on the first click, just as a lock-off for a non-Critical device does.
        List<PowerDistributionUnitBE.BranchDevice> ds = table.selectedLoads();
        boolean holdsCritical = false;
        for (var d : ds) if (d.priority() == FePriority.CRITICAL) holdsCritical = true;
        if (!holdsCritical) {
            sendSet(positions(ds), PduSetPacket.ACTION_LOCK, FeLock.FORCE_OFF.ordinal());
            return;
        }
        long now = Util.getMillis();
        if (confirmBulkLockOff && now < confirmBulkUntil) {
            confirmBulkLockOff = false;
            sendSet(positions(ds), PduSetPacket.ACTION_LOCK, FeLock.FORCE_OFF.ordinal());
        } else {
            confirmBulkLockOff = true;
            confirmBulkUntil = now + CONFIRM_MS;
            toast("Lock off a selection with a Critical device? Do it again to confirm", PduToast.Severity.WARN);
        }
    }

    private void bulkSetLock(FeLock l) {
        // Used for Auto (FeLock.NONE) and Lock on; neither asks for confirmation.
        sendSet(positions(table.selectedLoads()), PduSetPacket.ACTION_LOCK, l.ordinal());
    }

    private static List<BlockPos> positions(List<PowerDistributionUnitBE.BranchDevice> ds) {
        List<BlockPos> out = new ArrayList<>(ds.size());
        for (var d : ds) out.add(d.pos());
        return out;
    }

    /**
     * Every per-device edit goes through here. The callers use subject 0 for tier, 1 for lock, 2
     * for set-all lighting and 3 for a breaker, with the value read by that subject.
     */
    private void sendSet(List<BlockPos> targets, int subject, int value) {
        PacketDistributor.sendToServer(new PduSetPacket(pdu.getBlockPos(), subject, value, targets),
            new CustomPacketPayload[0]);
    }

    private void toast(String text, PduToast.Severity sev) {
        // Toasts are queued locally and drawn by render over the panel.
        toasts.push(text, sev);
    }

    private void requestAssign() {
        // Arms, then fires on the second press within the confirm window.
        long now = Util.getMillis();
        if (now < confirmAssignUntil) {
            confirmAssignUntil = 0L;
            // Action 2 is sent with the panel's own position as the target; the deadline is reset
            // to 0, so a third press arms again instead of firing.
            send(pdu.getBlockPos(), PduActionPacket.ACTION_AUTO);
            toast("Assigned default tiers to every device", PduToast.Severity.OK);
        } else {
            confirmAssignUntil = now + CONFIRM_MS;
            toast("Assign default tiers to every device? Do it again to confirm", PduToast.Severity.WARN);
        }
    }

    // ---- Input ----------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The table gets scrolls first in its views; in Flow a vertical scroll over the scene
        // zooms, and a purely horizontal one falls through.
        if (isTableView() && table.mouseScrolled(mx, my, sy)) return true;
        // Scrolling over the flow scene zooms its camera.
        if (view == View.FLOW && flowSceneRect.contains((int) mx, (int) my)
            && sy != 0) {
            flowCamera.zoomBy(sy);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Rail clicks are handled before anything else.
        int railHit = rail.itemAt(mx, my);
        if (button == 0 && railHit >= 0) {
            setView(View.values()[railHit]);
            return true;
        }
        // Legs handles its own buttons and rows before the header controls, so a leg click never
        // also reaches the mode or Assign chips.
        if (view == View.LEGS && button == 0 && clickLegs(mx, my)) return true;

        if (view == View.CHAIN && button == 0 && chainToggle.contains(mx, my)) {
            chainDetails = !chainDetails;
            return true;
        }

        if (view == View.FLOW && button == 0
            && flowSceneRect.contains((int) mx, (int) my)) {
            // The drag begins only inside the scene; mouseDragged continues it and mouseReleased
            // ends it wherever the button comes up.
            flowCamera.beginDrag(mx, my);
            return true;
        }

        // Header controls answer in every view.
        if (button == 0 && modePillBounds.contains(mx, my)) {
            send(pdu.getBlockPos(), PduActionPacket.ACTION_CYCLE_MODE);
            return true;
        }
        if (button == 0 && assignBounds.contains(mx, my)) {
            requestAssign();
            return true;
        }
        // A roll-call click sets the tier filter, which also switches to Loads and focuses the
        // table.
        if (view == View.OVERVIEW && button == 0) {
            for (int[] hb : rollCallHits) {
                if (mx >= hb[0] && mx < hb[2] && my >= hb[1] && my < hb[3]) {
                    setTierFilter(FePriority.byOrdinal(hb[4]));
                    return true;
                }
            }
        }
        if (view == View.HISTORY && button == 0) {
            for (int i = 0; i < rangeButtons.length; i++) {
                if (rangeButtons[i].contains(mx, my)) {
                    // Clicking the active range is consumed but does not resubscribe, so the chart
                    // is not cleared for nothing.
                    if (historyRange != i) {
                        historyRange = i;
                        subscribeHistory();
                    }
                    return true;
                }
            }
        }
        // Clicking a diagram node selects that device in the table.
        if (view == View.WIRING && button == 0) {
            BlockPos hit = diagram.nodeAt(mx, my);
            if (hit != null) {
                var d = deviceAtPos(hit);
                if (d != null) table.selectOnly(d.pos());
                // A node click is consumed even when its device has left the roster, so it cannot
                // fall through to other handlers.
                return true;
            }
        }

        // Set all lighting fires on the first click, with no confirmation.
        if (view == View.LIGHTING && button == 0) {
            for (int[] lb : lightingButtons) {
                if (mx >= lb[0] && mx < lb[2] && my >= lb[1] && my < lb[3]) {
                    sendAllLighting(lb[4]);
                    return true;
                }
            }
        }

        if (isTableView()) {
            // The drawer gets the click first.
            if (drawer.mouseClicked(mx, my, button, this)) return true;
            // The bulk bar stands in for the toolbar while two or more rows are selected.
            if (table.selectionSize() >= 2) {
                if (bulkClicked(mx, my, button)) return true;
            } else if (toolbarClicked(mx, my, button)) return true;
            boolean shift = hasShiftDown(), ctrl = hasControlDown();
            // The table receives the modifier state with the click, then takes focus when it
            // handles it.
            if (table.mouseClicked(mx, my, button, shift, ctrl, this)) {
                // A click in the table moves focus there.
                focus = Focus.TABLE;
                updateFocusFlags();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private boolean toolbarClicked(double mx, double my, int button) {
        // Tests run from the chips leftmost, through search clear and the field, to the group
        // segments and Shed. A click on the toolbar's background falls through to the table.
        if (button != 0 || !toolbarRect.contains(mx, my)) return false;
        if (filterChipBounds.contains(mx, my)) {
            tierFilter = null;
            return true;
        }
        if (legChipBounds.contains(mx, my)) {
            legFilter = -1;
            return true;
        }
        if (search.clickedClear(mx, my)) return true;
        if (search.clicked(mx, my)) {
            setFocus(Focus.SEARCH);
            return true;
        }
        int seg = groupSeg.segmentAt(mx, my);
        if (seg >= 0) {
            // Picking a segment changes the grouping on the next setData, which happens on the
            // next frame.
            groupSeg.setSelected(seg);
            setFocus(Focus.GROUP);
            return true;
        }
        if (shedRect.contains(mx, my)) {
            shedOnly = !shedOnly;
            setFocus(Focus.SHED);
            return true;
        }
        return false;
    }

    private boolean bulkClicked(double mx, double my, int button) {
        // Walks the boxes from the last bulk bar draw; ids other than the four actions are tier
        // ordinals sent as a bulk tier change.
        if (button != 0) return false;
        for (int[] bb : bulkHits) {
            if (mx >= bb[0] && mx < bb[2] && my >= bb[1] && my < bb[3]) {
                switch (bb[4]) {
                    case BULK_LOCK_OFF -> bulkLockOff();
                    case BULK_LOCK_AUTO -> bulkSetLock(FeLock.NONE);
                    case BULK_LOCK_ON -> bulkSetLock(FeLock.FORCE_ON);
                    case BULK_CLEAR -> table.clearSelection();
                    default -> bulkSetTier(bb[4]);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The table's drag goes first in its views; flow camera drags apply only in the Flow view.
        if (isTableView() && table.mouseDragged(mx, my)) return true;
        if (view == View.FLOW && flowCamera.dragging) {
            flowCamera.drag(mx, my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Both drags are ended on any release, in any view, so a drag cannot stay stuck after a
        // view switch.
        table.mouseReleased();
        flowCamera.endDrag();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // Escape
            // Esc clears search, tier filter, leg filter, shed, selection, then closes.
            if (!search.isEmpty()) {
                search.clear();
                return true;
            }
            if (tierFilter != null) {
                tierFilter = null;
                return true;
            }
            if (legFilter != -1) {
                legFilter = -1;
                return true;
            }
            if (shedOnly) {
                shedOnly = false;
                return true;
            }
            if (table.hasSelection()) {
                table.clearSelection();
                return true;
            }
            onClose();
            return true;
        }
        if (keyCode == 258) { // Tab
            cycleFocus(hasShiftDown());
            return true;
        }
        // While the search field has focus, every key except Esc, Tab and Enter goes to it, so the
        // shortcuts below cannot fire while typing.
        if (focus == Focus.SEARCH) {
            if (keyCode == 257 || keyCode == 335) {
                setFocus(Focus.TABLE);
                return true;
            } // Enter returns to rows
            search.keyPressed(keyCode);
            return true; // every other key belongs to the field
        }
        if (keyCode == 47) { // /
            setFocus(Focus.SEARCH);
            return true;
        }
        // Number keys pick views in rail order.
        if (keyCode >= 49 && keyCode < 49 + Math.min(9, View.values().length)) {
            setView(View.values()[keyCode - 49]);
            return true;
        }
        if (keyCode == 82 && view == View.FLOW) { // R: reset the camera
            flowCamera.reset();
            return true;
        }
        if (keyCode == 77) { // M
            send(pdu.getBlockPos(), PduActionPacket.ACTION_CYCLE_MODE);
            return true;
        }
        // Ctrl+A selects the rows currently visible.
        if (keyCode == 65 && hasControlDown() && isTableView()) {
            table.selectAllVisible();
            return true;
        }
        if (keyCode == 65 && !hasControlDown()) { // A
            requestAssign();
            return true;
        }

        // The group segments move one step per arrow press and stop at either end.
        if (focus == Focus.GROUP && horizontalStep(keyCode) != 0) {
            groupSeg.setSelected(Mth.clamp(groupSeg.selected() + horizontalStep(keyCode),
                0, groupSeg.count() - 1));
            return true;
        }
        if (focus == Focus.SORT) {
            if (horizontalStep(keyCode) != 0) {
                PduTableModel.Sort[] sorts = PduTableModel.Sort.values();
                // Left and right step through the sort columns in Sort's order, stopping at the
                // ends and resetting the direction; Space flips the direction.
                sortKey = sorts[Mth.clamp(sortKey.ordinal() + horizontalStep(keyCode),
                    0, sorts.length - 1)];
                sortReversed = false;
                return true;
            }
            if (keyCode == 32) {
                sortReversed = !sortReversed;
                return true;
            }
        }
        if (focus == Focus.SHED && (keyCode == 32 || keyCode == 257)) {
            shedOnly = !shedOnly;
            return true;
        }
        // In History, arrows step through the ranges whatever the focus, unless a handler above
        // took the key; an actual change resubscribes.
        if (view == View.HISTORY && horizontalStep(keyCode) != 0) {
            int next = Mth.clamp(historyRange + horizontalStep(keyCode), 0, 3);
            if (next != historyRange) {
                historyRange = next;
                subscribeHistory();
            }
            return true;
        }
        // The table sees keys last, and only when it has focus in a table view.
        if (focus == Focus.TABLE && isTableView()
            && table.keyPressed(keyCode, this)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Horizontal arrow to a unit step; zero for anything else. */
    private static int horizontalStep(int keyCode) {
        // GLFW key codes: 263 is Left and 262 is Right.
        return keyCode == 263 ? -1 : keyCode == 262 ? 1 : 0;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters reach the search field only while it has focus.
        if (focus == Focus.SEARCH && search.charTyped(codePoint)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    private void cycleFocus(boolean back) {
        // Walks Focus in ordinal order, forward or back, until a reachable entry is found. From
        // TABLE, forward wraps to SEARCH; back steps to SHED. TABLE is always reachable, so the
        // walk always ends.
        Focus[] order = Focus.values();
        Focus f = focus;
        // Skip anything currently unreachable.
        for (int i = 0; i < order.length; i++) {
            f = order[(f.ordinal() + (back ? order.length - 1 : 1)) % order.length];
            if (isFocusReachable(f)) break;
        }
        setFocus(f);
    }

    private boolean isFocusReachable(Focus f) {
        // Outside the table views only TABLE is reachable. Inside them, SORT always is, and the
        // toolbar targets are reachable only while fewer than two rows are selected.
        if (f == Focus.TABLE) return true;
        if (!isTableView()) return false;
        if (f == Focus.SORT) return true;     // always a header to walk
        // The toolbar is replaced by the bulk bar while two or more rows are selected.
        return table.selectionSize() < 2;
    }

    private void setFocus(Focus f) {
        // Focus is always changed here, so the widgets' flags are never out of step with the focus
        // field.
        focus = f;
        updateFocusFlags();
    }

    private void updateFocusFlags() {
        search.setFocused(focus == Focus.SEARCH);
        groupSeg.setFocused(focus == Focus.GROUP);
        table.setHeaderFocused(focus == Focus.SORT);
        table.setFocused(focus == Focus.TABLE);
    }

    private boolean isTableView() {
        // Loads and Lighting are the views that draw the table, toolbar, bulk bar and drawer, and
        // route input to them.
        return view == View.LOADS || view == View.LIGHTING;
    }

    private void setView(View v) {
        // Switching to the view already shown does nothing, so the history stream is not reopened
        // and the focus is left as it is.
        if (view != v) {
            // Leaving History ends its subscription.
            if (view == View.HISTORY) closeHistory();
            view = v;
            rail.setActive(view.ordinal());
            // Switching views puts focus on the rows.
            setFocus(Focus.TABLE);
            // Subscribing on view entry covers both number keys and rail clicks.
            if (v == View.HISTORY && !specimen) subscribeHistory();
        }
    }

    private void setTierFilter(FePriority tier) {
        // Setting a tier filter always switches to Loads with the rows focused, so the filter is
        // seen where it applies.
        tierFilter = tier;
        setView(View.LOADS);
        setFocus(Focus.TABLE);
    }

    private void setLegFilter(int leg) {
        // Choosing the leg already filtered clears the filter; the toast appears only when a leg
        // filter is set.
        legFilter = legFilter == leg ? -1 : leg;
        setView(View.LOADS);
        setFocus(Focus.TABLE);
        if (legFilter != -1) {
            toast("Showing " + PduLegRow.name(leg) + " only", PduToast.Severity.INFO);
        }
    }

    private void send(BlockPos pos, int action) {
        // Sent with the panel's position plus a target position and an action code; callers use 1
        // to cycle the mode and 2 for Assign.
        PacketDistributor.sendToServer(new PduActionPacket(pdu.getBlockPos(), pos, action),
            new CustomPacketPayload[0]);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the screen is open, so ticks keep feeding the rings and
        // the block's numbers stay live.
        return false;
    }

    /** Drop the history subscription before the screen closes. */
    @Override
    public void onClose() {
        // Sends op 2 only if a stream is open, before the base close runs.
        closeHistory();
        super.onClose();
    }
}
