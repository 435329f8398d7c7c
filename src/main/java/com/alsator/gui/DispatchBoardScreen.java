/*
 * Draws a dispatch console for one board position with three pages: a live work queue of delivery
 * orders with cargo and recent-event ledgers, a list of scheduled trains with their cargo, and a
 * history of order events and train visits. The constructor and updateLiveState store the latest
 * manifest, cargo view, board view and roster, and rebuildDerivedState turns them into filtered
 * rows, counts and cargo entries that rendering and hit testing read. tick asks the server for
 * fresh state every few ticks, while clicks and keys only send action packets and wait for the
 * next update. layout computes every region's coordinates and must run before drawing or hit
 * testing, so init, the mouse handlers and updates all call it first.
 */
package com.alsator.gui;

import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.client.AnimationClock;
import com.alsator.dispatch.BoardHeaderState;
import com.alsator.dispatch.DispatchRowEntry;
import com.alsator.dispatch.DispatchRowState;
import com.alsator.network.FreightManifestDeliveryOrderActionPacket;
import com.alsator.network.RequestDispatchBoardStatePacket;
import com.alsator.power.PortableFeColors;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.train.manifest.DeliveryOrderAction;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.DeliveryOrderHistoryType;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.DeliveryOrderResetMode;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.train.manifest.StationTrainRoster;
import com.alsator.train.manifest.TrainSummarySnapshot;
import com.alsator.train.manifest.TrainVisitRecord;
import com.alsator.train.power.TrainChargeReading;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Client screen for a dispatch board: a freight-station work queue built from
 * {@link DeliveryOrderBoardView}. Every change is sent to the server as a packet
 * and the updated state comes back through {@link #updateLiveState}.
 */
public class DispatchBoardScreen extends Screen {
    /**
     * Height in pixels of one order row; rowTopFor, rowIndexAt, the scroll easing and the
     * visible-row count all multiply or divide by it, so changing it moves drawing and hit testing
     * together.
     */
    private static final int ROW_H = 30;
    /**
     * Width reserved at the right of each order row for the two editor buttons; the first button
     * starts exactly this far from the right edge, and mouseClicked and renderTooltips test the
     * same span.
     */
    private static final int ACTIONS_W = 124;
    /**
     * Row height shared by the cargo ledger and the recent-events ledger on the live page.
     */
    private static final int CARGO_ROW_H = 17;
    /**
     * Upper bound on ledger rows; layout may lower it, down to zero on short screens.
     */
    private static final int MAX_BOTTOM_ROWS = 4;
    /**
     * Order rows that layout keeps free before it grants any ledger rows.
     */
    private static final int MIN_ORDER_ROWS = 2;
    /**
     * Ticks between state requests in tick; at the game's usual 20 ticks per second this asks
     * about four times a second.
     */
    private static final int POLL_INTERVAL_TICKS = 5;

    /**
     * Screen pages, cycled by the tab chips and by keys; the ordinal indexes pageTabX and
     * pageTabW.
     */
    private enum Page {
        LIVE("Live board"),
        UPCOMING("Upcoming trains"),
        HISTORY("History");

        private final String label;
        Page(String label) { this.label = label; }
        /**
         * Wraps to the first page after the last: HISTORY (ordinal 2) gives (2 + 1) % 3 = 0, which
         * is LIVE.
         */
        Page next() {
            Page[] all = Page.values();
            return all[(ordinal() + 1) % all.length];
        }
    }

    /**
     * Which orders the live list shows; applyFilter keeps incomplete lines for OPEN, complete ones
     * for DONE and every line for ALL. The ordinal indexes chipX and chipW.
     */
    private enum Filter {
        OPEN("Needs work"),
        DONE("Finished"),
        ALL("All orders");

        private final String label;
        Filter(String label) { this.label = label; }
        Filter next() {
            Filter[] all = values();
            return all[(ordinal() + 1) % all.length];
        }
    }

    /**
     * Position of the board block; every packet carries it, isForBoard compares against it, and
     * render looks up the block entity there for the power widget.
     */
    private final BlockPos blockPos;
    private final FreightStationLink stationLink;
    /**
     * Fixed for the screen's life; it gates the footer buttons, the per-row action buttons and the
     * Enter and Delete keys, and it shrinks the reserved action width from ACTIONS_W to 46.
     */
    private final boolean canEdit;

    /**
     * Latest server data, replaced wholesale in updateLiveState and read by rebuildDerivedState
     * and the render methods.
     */
    private FreightManifest manifest;
    private FreightStationCargoView cargoView;
    private DeliveryOrderBoardView deliveryBoard;
    private StationTrainRoster stationRoster;
    /**
     * Summary state derived from the link and board view; it is null only until
     * rebuildDerivedState first runs, which computeDataSignature guards against.
     */
    private BoardHeaderState headerState;

    /**
     * Every board line wrapped as a row in board order; rows is the filtered subset the list
     * draws, so list indices such as selected refer to rows, not allRows.
     */
    private List<DispatchRowEntry> allRows = new ArrayList<>();
    private List<DispatchRowEntry> rows = new ArrayList<>();
    private List<CargoEntry> cargoEntries = new ArrayList<>();
    /**
     * Counts over allRows regardless of filter: lines complete versus not complete, hidden lines
     * included.
     */
    private int openCount;
    private int doneCount;
    /**
     * Id of the first incomplete, non-dismissed line in board order, which gets the NEXT tag; null
     * when there is none.
     */
    private UUID nextLineId;

    /**
     * Pixel geometry written only by init and layout; these values are the shared contract between
     * drawing and hit testing, so both must read them after the same layout call.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int faceLeft;
    private int faceTop;
    private int faceRight;
    private int faceBottom;
    private int innerLeft;
    private int innerRight;
    private int headerTop;
    private int headerBottom;
    private int statusTop;
    private int statusBottom;
    private int rowsTop;
    private int rowsBottom;
    private int cargoLeft;
    private int cargoRight;
    private int cargoTop;
    private int cargoBottom;
    private int histLeft;
    private int histRight;
    private int histTop;
    private int histBottom;
    private int footerTop;
    private int pageTabY;
    /**
     * Tab x and width per page ordinal, computed in layout so mouseClicked tests the same boxes
     * renderPageTabs draws.
     */
    private final int[] pageTabX = new int[Page.values().length];
    private final int[] pageTabW = new int[Page.values().length];
    /**
     * Order rows that fully fit between rowsTop and rowsBottom; layout keeps it at least 1.
     */
    private int visibleRows = 6;
    private int bottomRows = 4;
    /**
     * Set by layout when the filter chips with counts would crowd the section label; chipLabel
     * then drops the counts.
     */
    private boolean compact;

    private final int[] chipX = new int[Filter.values().length];
    private final int[] chipW = new int[Filter.values().length];
    private int chipY;

    /**
     * Starts on OPEN so incomplete orders show first.
     */
    private Filter filter = Filter.OPEN;
    /**
     * Index into rows, or -1 for no selection; applyFilter pulls it back into range when the list
     * shrinks.
     */
    private int selected = -1;
    /**
     * Scroll offsets in whole rows, one per list; dispatchScroll is the target that animScrollPx
     * eases toward.
     */
    private int dispatchScroll;
    private int cargoScroll;
    private int historyScroll;
    private int visitScroll;
    private int upcomingScroll;
    private int upcomingCargoScroll;
    /**
     * Index into rosterTrains(); updateLiveState re-finds it by train id after each refresh
     * because the roster order can change.
     */
    private int upcomingSelected;
    /**
     * Counts down in tick; starting at 0 makes the first linked tick request state straight away.
     */
    private int pollCooldown;
    /**
     * Footer buttons, null unless the live page is shown to an editor; updateFooterState skips
     * null ones.
     */
    private InkButton hideDoneButton;
    private InkButton showHiddenButton;
    private InkButton resetDoneButton;

    private Page page = Page.LIVE;

    // ---- Presentation state, eased each frame toward the latest data.
    private float frameTime;
    /**
     * Time since the previous frame in animation-clock units, clamped in render.
     */
    private float frameDt;
    /**
     * NaN until the first frame, so the first dt is 0 rather than the whole clock value.
     */
    private float lastFrameTime = Float.NaN;
    /**
     * Eased pixel scroll of the order list; rows are positioned from this rather than from
     * dispatchScroll, so a scroll slides instead of jumping.
     */
    private float animScrollPx;
    private float bannerProgress;
    /**
     * Set to 1 when the data signature changes and decays to 0; it brightens the link lamp.
     */
    private float refreshFlash;
    /**
     * Eased top of the selection bar; NaN means no bar is drawn.
     */
    private float selectionY = Float.NaN;
    /**
     * Sentinel until the constructor stores the real signature, so opening the screen does not
     * count as a change.
     */
    private int dataSignature = Integer.MIN_VALUE;
    /**
     * Per-line eased values keyed by line id; rebuildDerivedState removes ids that are no longer
     * on the board.
     */
    private final Map<UUID, Float> rowProgressAnim = new HashMap<>();
    private final Map<UUID, Float> rowHoverAnim = new HashMap<>();
    /**
     * Per-line delivery samples used for ETAs, the moving gauge sheen, isMoving and flowDirection.
     */
    private final Map<UUID, UiFx.RateTracker> rates = new HashMap<>();
    /**
     * Eased numbers keyed by string, read through roll.
     */
    private final Map<String, UiFx.Rolling> counters = new HashMap<>();

    public DispatchBoardScreen(BlockPos blockPos, FreightStationLink stationLink, FreightManifest manifest,
                               FreightStationCargoView cargoView, DeliveryOrderBoardView deliveryBoard,
                               StationTrainRoster stationRoster, boolean canEdit) {
        super(Component.literal("Dispatch Board"));
        this.blockPos = blockPos;
        this.stationLink = stationLink.copy();
        this.manifest = manifest.copy();
        this.canEdit = canEdit;
        // Null views become placeholders carrying a waiting message, so later reads need no null
        // checks; a missing roster becomes an empty one stamped with tick 0.
        this.cargoView = cargoView == null ? FreightStationCargoView.unavailable("Waiting for cargo data...") : cargoView;
        this.deliveryBoard = deliveryBoard == null
                ? DeliveryOrderBoardView.empty(0L, "Waiting for delivery data...") : deliveryBoard;
        this.stationRoster = stationRoster == null ? StationTrainRoster.empty(0L) : stationRoster.copy();
        // Derived rows and counts must exist before the signature and banner target are computed,
        // since both iterate allRows.
        rebuildDerivedState();
        // Storing the initial signature means the first updateAnimations sees no change and the
        // lamp does not flash on open.
        dataSignature = computeDataSignature();
        // Banner and row progress start at their targets so the screen opens without easing up
        // from zero.
        bannerProgress = targetBannerProgress();
        for (DispatchRowEntry row : rows) {
            rowProgressAnim.put(row.getLineView().getLineId(), row.getProgress());
        }
    }

    @Override
    protected void init() {
        super.init();
        // init also runs from rebuildWidgets, so old widgets are cleared before addFooterButtons
        // adds the set for the current page.
        clearWidgets();
        // The panel keeps a 16-pixel margin on each side, caps at 660 by 500 and is centred; for
        // example a 400-pixel-high screen gives a 368-pixel panel starting at y 16.
        panelWidth = Math.min(width - 32, 660);
        panelHeight = Math.min(height - 32, 500);
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;
        layout();
        addFooterButtons();
    }

    @Override
    protected void rebuildWidgets() {
        // Routed through init so a page change rebuilds the footer with fresh geometry.
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // Polls the server for fresh board state while the screen is open.
        if (stationLink.isLinked() && --pollCooldown <= 0) {
            // Resetting to POLL_INTERVAL_TICKS sends one request every five ticks; an unlinked
            // board never polls.
            pollCooldown = POLL_INTERVAL_TICKS;
            PacketDistributor.sendToServer(new RequestDispatchBoardStatePacket(blockPos));
        }
    }

    /**
     * Computes every region top-down from the panel rectangle. Continuing the 400-pixel example:
     * faceTop 20, headerTop 25, headerBottom 47, pageTabY 52, statusTop 69, statusBottom 125,
     * footerTop 352, chipY 133 and rowsTop 146.
     */
    private void layout() {
        faceLeft = panelLeft + 4;
        faceTop = panelTop + 4;
        faceRight = panelLeft + panelWidth - 4;
        faceBottom = panelTop + panelHeight - 4;

        innerLeft = faceLeft + 10;
        innerRight = faceRight - 10;

        headerTop = faceTop + 5;
        headerBottom = headerTop + 22;

        pageTabY = headerBottom + 5;

        int pageX = innerLeft;
        for (Page value : Page.values()) {
            int index = value.ordinal();
            // Tab badges show the roster's train count on Upcoming and the history size on
            // History, with none on Live; renderPageTabs builds the same label, so the width fits
            // the drawn text.
            int badgeCount = value == Page.UPCOMING ? stationRoster.getAssociatedTrainCount()
                    : value == Page.HISTORY ? deliveryBoard.getHistoryEntries().size() : -1;
            String pageTitle = badgeCount >= 0 ? value.label + " " + badgeCount : value.label;
            // Each tab is at least 74 pixels wide, with 7 pixels of padding on each side and 4
            // pixels between tabs.
            pageTabW[index] = Math.max(74, font.width(pageTitle) + 14);
            pageTabX[index] = pageX;
            pageX += pageTabW[index] + 4;
        }

        statusTop = pageTabY + 17;
        statusBottom = statusTop + 56;

        // Footer buttons sit at a fixed position at the bottom of the face.
        footerTop = faceBottom - 8 - 20;

        chipY = statusBottom + 8;
        rowsTop = chipY + 13;

        // The bottom ledgers shrink or vanish on short screens so that at least
        // MIN_ORDER_ROWS order rows still fit.
        int bottomReserved = MIN_ORDER_ROWS * ROW_H;
        // In the example (352 − 9 − 12 − 146 − 60) / 17 = 7 rows would fit, so bottomRows is
        // capped at 4, giving cargoBottom 343, cargoTop 275 and rowsBottom 263. The 9 and 12 leave
        // gaps above the footer and for the ledger labels over cargoTop.
        int maxBottomRows = Math.max(0, (footerTop - 9 - 12 - rowsTop - bottomReserved) / CARGO_ROW_H);
        bottomRows = Math.max(0, Math.min(MAX_BOTTOM_ROWS, maxBottomRows));

        if (bottomRows > 0) {
            cargoBottom = footerTop - 9;
            cargoTop = cargoBottom - bottomRows * CARGO_ROW_H;
            rowsBottom = cargoTop - 12;
        } else {
            // With no ledger rows the cargo and history boxes collapse to zero height at footerTop
            // − 8 and the order list takes all the space.
            cargoBottom = footerTop - 8;
            cargoTop = cargoBottom;
            rowsBottom = footerTop - 8;
        }

        int innerWidth = innerRight - innerLeft;
        // The ledgers split the inner width at its middle: cargo runs from innerLeft to the
        // divider, events from 8 pixels past it to innerRight.
        int dividerX = innerLeft + innerWidth / 2 - 4;
        cargoLeft = innerLeft;
        cargoRight = dividerX;
        histLeft = dividerX + 8;
        histRight = innerRight;
        histTop = cargoTop;
        histBottom = cargoBottom;

        // Snaps rowsBottom to a whole number of rows; in the example (263 − 146) / 30 = 3 rows, so
        // rowsBottom becomes 236 and the strip down to the ledger labels stays blank.
        visibleRows = Math.max(1, (rowsBottom - rowsTop) / ROW_H);
        rowsBottom = rowsTop + visibleRows * ROW_H;

        compact = false;
        // Lays the filter chips right to left from innerRight with 4-pixel gaps. If the leftmost
        // chip leaves less than the width of "ORDERS" plus 12 for the section label, a second pass
        // uses compact labels; that pass always stops, even if the chips still do not fit.
        for (int pass = 0; pass < 2; pass++) {
            int chipEdge = innerRight;
            for (int i = Filter.values().length - 1; i >= 0; i--) {
                String label = chipLabel(Filter.values()[i]);
                int width = UiFx.chipWidth(font, label);
                chipX[i] = chipEdge - width;
                chipW[i] = width;
                chipEdge -= width + 4;
            }
            if (chipEdge >= innerLeft + font.width("ORDERS") + 12 || compact) {
                break;
            }
            compact = true;
        }
    }

    private void addFooterButtons() {
        int buttonX = innerLeft;
        int buttonY = footerTop;
        hideDoneButton = null;
        showHiddenButton = null;
        resetDoneButton = null;
        // Bulk buttons exist only for editors on the live page; setPage rebuilds widgets, so they
        // appear and vanish with the page. Close is always added, right-aligned at innerRight.
        if (canEdit && page == Page.LIVE) {
            hideDoneButton = addRenderableWidget(InkButton.of(buttonX, buttonY, 84, 20, "Hide Done",
                    () -> sendBulk(DeliveryOrderAction.HIDE_COMPLETED)));
            buttonX += 88;
            showHiddenButton = addRenderableWidget(InkButton.of(buttonX, buttonY, 92, 20, "Show Hidden",
                    () -> sendBulk(DeliveryOrderAction.SHOW_HIDDEN)));
            buttonX += 96;
            resetDoneButton = addRenderableWidget(InkButton.of(buttonX, buttonY, 88, 20, "Reset Done",
                    () -> sendBulk(DeliveryOrderAction.RESET_COMPLETED)));
        }
        addRenderableWidget(InkButton.primary(innerRight - 76, buttonY, 76, 20, "Close", this::onClose));
        // Enable states depend on the current rows, so they are set right after creation and again
        // after each live update.
        updateFooterState();
    }

    /**
     * Bulk actions are only enabled while some order is in the state they act on.
     */
    private void updateFooterState() {
        if (hideDoneButton != null) {
            // Counts only COMPLETE rows, so completed orders that are already hidden do not enable
            // Hide Done, while Reset Done uses doneCount, which includes hidden completed lines.
            hideDoneButton.active = countState(DispatchRowState.COMPLETE) > 0;
        }
        if (showHiddenButton != null) {
            showHiddenButton.active = hasRevealableHiddenOrders();
        }
        if (resetDoneButton != null) {
            resetDoneButton.active = doneCount > 0;
        }
    }

    private void sendBulk(DeliveryOrderAction action) {
        playClack(1.0F);
        // Sent with a null line id, unlike sendLine; nothing changes locally, and the result shows
        // only once updateLiveState delivers new data.
        PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(blockPos, null, action));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty; renderBackdrop paints the dimmed backdrop instead.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        frameTime = animationTime(partialTick);
        // dt is the clock difference clamped to 0..4: a backward step, such as the fallback clock
        // restarting every 100 seconds, gives 0, and a long stall advances easing by at most 4
        // units.
        frameDt = Float.isNaN(lastFrameTime) ? 0.0F : Math.max(0.0F, Math.min(4.0F, frameTime - lastFrameTime));
        lastFrameTime = frameTime;

        // Animations advance before anything is drawn, so every panel in this frame reads the same
        // eased values.
        updateAnimations(frameDt);
        renderBackdrop(graphics);
        renderChassis(graphics);
        renderHeaderRail(graphics);
        renderPageTabs(graphics, mouseX, mouseY);

        // Only the active page's panels are drawn; the backdrop, chassis, header and tabs are
        // shared by all pages.
        switch (page) {
            case LIVE -> {
                renderBerthStrip(graphics);
                renderFilterRow(graphics, mouseX, mouseY);
                renderOrders(graphics, mouseX, mouseY);
                renderCargoLedger(graphics, mouseX, mouseY);
                renderEvents(graphics, mouseX, mouseY);
            }
            case UPCOMING -> renderUpcomingPage(graphics, mouseX, mouseY);
            case HISTORY -> renderHistoryPage(graphics, mouseX, mouseY);
        }

        Minecraft mc = Minecraft.getInstance();
        // The power widget shows only while the client has a DispatchBoardBE at the board
        // position; it sits 130 pixels from the right screen edge, outside the panel.
        if (mc.level != null && mc.level.getBlockEntity(blockPos) instanceof DispatchBoardBE dab) {
            FeStatusWidget.draw(graphics, font, width - 130, 8, 120,
                    dab.getControllerBE().feConsumer());
        }
        // Widgets draw after the panels so the footer buttons sit on top, and tooltips draw last
        // so they cover everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPageTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        for (Page value : Page.values()) {
            int index = value.ordinal();
            int x = pageTabX[index];
            int w = pageTabW[index];
            boolean selectedPage = page == value;
            // Tabs are 13 pixels tall; mouseClicked tests the same box.
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= pageTabY && mouseY < pageTabY + 13;
            int fill = selectedPage ? 0xFFB58C3E : hovered ? 0x33FFFFFF : 0x1AFFFFFF;
            int color = selectedPage ? 0xFF13161A : 0xFFA69C86;
            String label = value.label;
            if (value == Page.UPCOMING) {
                label = label + " " + stationRoster.getAssociatedTrainCount();
            } else if (value == Page.HISTORY) {
                label = label + " " + deliveryBoard.getHistoryEntries().size();
            }
            UiFx.chip(graphics, font, x, pageTabY, label, color, fill);
        }
        // A hairline runs from 6 pixels past the last tab to innerRight, clamped to zero width
        // when the tabs fill the row.
        int lineX = pageTabX[Page.values().length - 1] + pageTabW[Page.values().length - 1] + 6;
        UiFx.hairline(graphics, lineX, pageTabY + 6, Math.max(0, innerRight - lineX), 0x33B58C3E);
    }

    private float animationTime(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            return AnimationClock.wrapped(minecraft.level, partialTick);
        }
        // Without a level, milliseconds modulo 100,000 divided by 50 give a tick-scale count that
        // restarts every 100 seconds.
        return (System.currentTimeMillis() % 100_000L) / 50.0F;
    }

    private void updateAnimations(float dt) {
        // The signature is recomputed every frame; any change in header state, order counts, train
        // presence or total delivered amount restarts the flash.
        int signature = computeDataSignature();
        if (signature != dataSignature) {
            dataSignature = signature;
            // Board data changed since the last frame: flash the link lamp.
            refreshFlash = 1.0F;
        }
        // At 1/10 per unit of dt the flash fades from 1 to 0 over ten units.
        refreshFlash = Math.max(0.0F, refreshFlash - dt * (1.0F / 10.0F));

        // The list's target is dispatchScroll rows expressed in pixels, for example 2 rows gives
        // 60; frames in between draw the rows part-way, which is what slides them.
        animScrollPx = UiFx.approach(animScrollPx, dispatchScroll * (float) ROW_H, dt, 0.55F);
        bannerProgress = UiFx.approach(bannerProgress, targetBannerProgress(), dt, 0.16F);

        for (DispatchRowEntry row : rows) {
            UUID id = row.getLineView().getLineId();
            // Lines seen for the first time start at their actual progress instead of zero.
            float shown = rowProgressAnim.getOrDefault(id, row.getProgress());
            rowProgressAnim.put(id, UiFx.approach(shown, row.getProgress(), dt, 0.22F));
        }

        // The bar's target is the selected row's top at the current eased scroll, so it follows
        // the list while it scrolls; it snaps into place on a fresh selection and disappears when
        // the selection is cleared.
        float targetY = selected >= 0 && selected < rows.size()
                ? rowTopFor(selected) : Float.NaN;
        if (Float.isNaN(targetY)) {
            selectionY = Float.NaN;
        } else if (Float.isNaN(selectionY)) {
            selectionY = targetY;
        } else {
            selectionY = UiFx.approach(selectionY, targetY, dt, 0.5F);
        }
    }

    private float roll(String key, float target, float speed) {
        // Each key keeps its own Rolling state across frames; a key's state is created on first
        // use.
        return counters.computeIfAbsent(key, k -> new UiFx.Rolling()).update(target, frameDt, speed);
    }

    private void renderBackdrop(GuiGraphics graphics) {
        graphics.fillGradient(0, 0, width, height, 0xE60A0C10, 0xF2141017);
        // Slowly drifting vertical grid lines.
        int spacing = 30;
        // Lines start at a negative offset that grows with time modulo 30, so the grid drifts left
        // and wraps every 30 pixels; for example frameTime 100 gives 35 % 30 = 5 and the first
        // line at x −5.
        for (int x = -((int) (frameTime * 0.35F) % spacing); x < width; x += spacing) {
            graphics.fill(x, 0, x + 1, height, 0x10B58C3E);
        }
        UiFx.softShadow(graphics, panelLeft, panelTop, panelWidth, panelHeight);
    }

    private void renderChassis(GuiGraphics graphics) {
        // Raised chassis frame with a sunken face.
        UiFx.raised(graphics, panelLeft, panelTop, panelWidth, panelHeight, 0xFF24282E);
        UiFx.outline(graphics, panelLeft, panelTop, panelWidth, panelHeight, 0xFF090B0E);
        UiFx.sunken(graphics, faceLeft, faceTop, faceRight - faceLeft, faceBottom - faceTop, 0xFF161B21);

        // Rivets at the four outer corners.
        int[] cornerX = {panelLeft + 3, panelLeft + panelWidth - 5};
        // Each rivet is a 2-by-2 block with a 1-by-1 highlight in its top-left pixel, placed 3
        // pixels in from each corner of the panel.
        int[] cornerY = {panelTop + 3, panelTop + panelHeight - 5};
        for (int cx : cornerX) {
            for (int cy : cornerY) {
                graphics.fill(cx, cy, cx + 2, cy + 2, 0xFFB58C3E);
                graphics.fill(cx, cy, cx + 1, cy + 1, 0xFFEACB84);
            }
        }
    }

    private void renderHeaderRail(GuiGraphics graphics) {
        int height = headerBottom - headerTop;
        // Console title strip.
        UiFx.raised(graphics, faceLeft + 1, headerTop, faceRight - faceLeft - 2, height, 0xFF212831);
        UiFx.hairline(graphics, faceLeft + 1, headerBottom - 1, faceRight - faceLeft - 2, 0x33B58C3E);

        // "DISPATCH" plate
        String plate = "DISPATCH";
        int plateW = font.width(plate) + 14;
        int plateX = innerLeft;
        int plateY = headerTop + 4;
        UiFx.raised(graphics, plateX, plateY, plateW, 14, 0xFFB58C3E);
        UiFx.outline(graphics, plateX, plateY, plateW, 14, 0xFF6E5320);
        graphics.drawString(font, plate, plateX + 7, plateY + 3, 0xFF13161A, false);

        // Station name to the right of the plate.
        int statusX = plateX + plateW + 9;
        String stationName = stationLink.isLinked() ? stationLink.getStationName() : "No station linked";
        // The station name may run until 66 pixels short of innerRight, leaving room for the lamp
        // and the read-only chip; trim adds an ellipsis when it overflows.
        int sBoxRight = innerRight - 66;
        graphics.drawString(font, trim(stationName, sBoxRight - statusX - 6), statusX, headerTop + 7,
                stationLink.isLinked() ? 0xFFF2E9D2 : 0xFF6E6857, false);

        // Live indicator light on the far right; it brightens on refresh.
        int lampX = innerRight - 5;
        int lampY = headerTop + 11;
        boolean liveLink = stationLink.isLinked();
        // While linked, the lamp blends up to 70% toward the highlight colour in step with
        // refreshFlash and pulses faster than when unlinked.
        int lampColor = liveLink ? UiFx.lerpColor(0xFF57C2E8, 0xFFFFFFFF, refreshFlash * 0.7F) : 0xFF6E6857;
        UiFx.pulseDot(graphics, lampX, lampY, 2, lampColor,
                frameTime, liveLink ? 0.42F : 0.12F);
        if (!canEdit) {
            String readOnly = "READ ONLY";
            int ro = UiFx.chipWidth(font, readOnly);
            // The read-only chip ends 9 pixels left of the lamp.
            UiFx.chip(graphics, font, lampX - 9 - ro, headerTop + 5, readOnly, 0xFFA69C86, 0x33000000);
        }
    }

    private void renderBerthStrip(GuiGraphics graphics) {
        int inset = innerLeft;
        int right = innerRight;
        int top = statusTop;
        int height = statusBottom - statusTop;
        int color = statusColor();
        boolean active = isMoving();
        // Error and waiting-on-cargo states make the status rule pulse even when no cargo moves.
        boolean hot = headerState == BoardHeaderState.ERROR || headerState == BoardHeaderState.WAITING_ON_CARGO;

        UiFx.sunken(graphics, inset, top, right - inset, height, 0xFF0B0E12);
        // Status rule down the sunken face's left edge; it pulses while cargo moves or attention is needed.
        graphics.fill(inset + 1, top + 1, inset + 5, top + height - 1,
                UiFx.lerpColor(0xFF0B0E12, color,
                active || hot ? 0.55F + 0.45F * UiFx.pulse01(frameTime, 0.3F) : 0.9F));

        // Headline - the largest text on the console.
        int textX = inset + 13;
        // The progress block takes two fifths of the strip width, capped at 224; a 620-pixel strip
        // gives 248, so 224 is used, and the detail text is trimmed to end 10 pixels before the
        // block.
        int progressWidth = Math.min(224, (right - inset) * 2 / 5);
        int progressRight = right - progressWidth - 8;
        drawScaled(graphics, statusHeadline(), textX, top + 7, color, 2);
        graphics.drawString(font, trim(statusDetail(), progressRight - textX - 10), textX, top + 26,
                0xFFA69C86, false);

        // Progress block: eased percent plus a motion-reactive bar.
        boolean hasBoard = headerState != BoardHeaderState.UNLINKED && deliveryBoard.getTotalOrders() > 0;
        // The percent and bar need a linked state and at least one order; a ready board with no
        // orders shows CLEAR instead, and other states leave the area blank.
        if (hasBoard) {
            // The percent is taken from the eased bannerProgress, so it counts up rather than
            // jumping.
            String pct = Math.round(bannerProgress * 100.0F) + "%";
            drawScaled(graphics, pct, progressRight, top + 5, color, 2);
            String counts = deliveryBoard.getCompletedOrders() + " of " + deliveryBoard.getTotalOrders() + " orders";
            drawRight(graphics, counts, progressRight + progressWidth, top + 9, 0xFFA69C86);
            UiFx.liveProgressBar(graphics, progressRight, top + 24, progressWidth, 10, bannerProgress,
                    color, 0xFF090B0E, UiFx.lerpColor(0xFF0B0E12, color, 0.45F),
                    active, frameTime);
        } else if (headerState == BoardHeaderState.READY) {
            drawScaled(graphics, "CLEAR", progressRight, top + 14, color, 2);
        }

        // Flow lane between the yard and the train; chevrons show the direction
        // cargo is moving.
        int laneY = top + height - 15;
        // The lane spans from the headline's left edge to 9 pixels inside the strip's right edge,
        // 15 pixels above the strip's bottom.
        renderFlowLane(graphics, textX, laneY, right - 9, 11, color, active);
    }

    private void renderFlowLane(GuiGraphics graphics, int left, int y, int right, int height, int statusColor, boolean active) {
        UiFx.sunken(graphics, left, y, right - left, height, 0xFF090B0E);
        graphics.drawString(font, "YARD", left + 4, y + 2, 0xFF6E6857, false);
        // The name falls back to TRAIN when no train is present or it has no name; at most 120
        // pixels of it are drawn, right-aligned.
        String trainName = cargoView.isTrainPresent() && !cargoView.getTrainName().isEmpty()
                ? cargoView.getTrainName() : "TRAIN";
        int trainW = font.width(trainName);
        graphics.drawString(font, trim(trainName, 120),
                right - Math.min(trainW, 120) - 4, y + 2, cargoView.isTrainPresent() ? 0xFFA69C86 : 0xFF6E6857, false);
        // Chevrons stop short of the train label so a long name can't crowd them.
        int fromX = left + font.width("YARD") + 10;
        int toX = right - Math.min(trainW, 120) - 10;
        int direction = flowDirection();
        // Chevrons need motion, a single direction and more than 10 pixels between the labels;
        // otherwise a state word is centred in the gap, and it is skipped when the labels leave no
        // gap at all.
        if (active && direction != 0 && toX > fromX + 10) {
            UiFx.marchingChevrons(graphics, fromX, y + 1, toX - fromX, height - 2,
                    direction > 0 ? 0xFF4FBEDC : 0xFFAAC756, frameTime, direction);
        } else {
            String idle = switch (headerState) {
                case UNLINKED -> "OFFLINE";
                case IDLE -> "BERTH EMPTY";
                case ARRIVING -> "INBOUND";
                case PRESENT -> "DOCKED";
                case READY -> "CLEARED TO DEPART";
                case WAITING_ON_CARGO -> "NO TRANSFER";
                case ERROR -> "CHECK ORDERS";
                // LOADING and UNLOADING land here when no tracker reports motion, when both
                // directions move at once, or when the lane is too narrow.
                case LOADING, UNLOADING -> "IDLE";
            };
            if (toX > fromX) {
                graphics.drawString(font, idle, (fromX + toX) / 2 - font.width(idle) / 2, y + 2,
                        UiFx.lerpColor(0xFF6E6857, statusColor, 0.5F), false);
            }
        }
    }

    private void renderFilterRow(GuiGraphics graphics, int mouseX, int mouseY) {
        // The section label stops 8 pixels before the first chip, whose position layout chose.
        UiFx.sectionLabelLit(graphics, font, "Work queue", innerLeft, chipY + 2, chipX[0] - 8);
        for (Filter value : Filter.values()) {
            int index = value.ordinal();
            boolean selectedFilter = filter == value;
            boolean hovered = mouseX >= chipX[index] && mouseX < chipX[index] + chipW[index]
                    && mouseY >= chipY && mouseY < chipY + 11;
            int fill = selectedFilter ? 0xFFB58C3E : hovered ? 0x33FFFFFF : 0x1AFFFFFF;
            int color = selectedFilter ? 0xFF13161A : 0xFFA69C86;
            UiFx.chip(graphics, font, chipX[index], chipY, chipLabel(value), color, fill);
        }
    }

    /**
     * Called by layout as well as by rendering, so compact must already be decided for the pass
     * whose chip widths it feeds.
     */
    private String chipLabel(Filter value) {
        if (compact) {
            return value.label;
        }
        return switch (value) {
            // Counts ignore the current filter, so each chip shows how many orders selecting it
            // would list.
            case OPEN -> "Needs work " + openCount;
            case DONE -> "Finished " + doneCount;
            case ALL -> "All orders " + allRows.size();
        };
    }

    private void renderOrders(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = innerLeft;
        int right = innerRight;
        int height = rowsBottom - rowsTop;
        UiFx.sunken(graphics, left, rowsTop, right - left, height, 0xFF0B0E12);

        // An empty filtered list shows a message chosen by why it is empty instead of rows.
        if (rows.isEmpty()) {
            renderEmptyOrders(graphics, left, right);
            return;
        }

        boolean insideList = mouseX >= left && mouseX < right && mouseY >= rowsTop && mouseY < rowsBottom;
        // firstRow comes from the eased scroll; for example animScrollPx 45 gives row 1, whose top
        // sits 15 pixels above rowsTop.
        int firstRow = (int) Math.floor(animScrollPx / ROW_H);
        long currentTick = deliveryBoard.getCurrentTick();

        // The scissor clips partly visible rows and the sliding selection bar to the sunken frame.
        graphics.enableScissor(left + 1, rowsTop + 1, right - 1, rowsBottom - 1);

        // Selection bar: slides between row tops.
        if (!Float.isNaN(selectionY)) {
            int barY = Math.round(selectionY);
            graphics.fill(left + 1, barY, right - 1, barY + ROW_H - 1, 0x22B58C3E);
            graphics.fill(left + 1, barY, left + 2, barY + ROW_H - 1, 0xFFB58C3E);
        }

        // Drawing from one row before to one past visibleRows covers rows peeking in at either
        // edge while the scroll is between whole rows; rows entirely outside the frame are
        // skipped.
        for (int visual = -1; visual <= visibleRows; visual++) {
            int index = firstRow + visual;
            if (index < 0 || index >= rows.size()) {
                continue;
            }
            int rowY = rowTopFor(index);
            if (rowY + ROW_H < rowsTop || rowY > rowsBottom) {
                continue;
            }
            boolean hovered = insideList && mouseY >= rowY && mouseY < rowY + ROW_H;
            renderOrderRow(graphics, rows.get(index), index, rowY, left, right, hovered, mouseX, mouseY, currentTick);
        }
        graphics.disableScissor();
        // The scrollbar uses the same 30-pixel row height as the list so its thumb matches the
        // eased offset.
        renderScrollbar(graphics, right - 4, rowsTop + 2, rowsBottom - 2, rows.size(), visibleRows,
                animScrollPx, 30);
    }

    private void renderEmptyOrders(GuiGraphics graphics, int left, int right) {
        int midY = rowsTop + (rowsBottom - rowsTop) / 2 - 14;
        String title;
        String detail;
        // Checks run from the most basic cause down: no link, no orders at all, nothing open under
        // the OPEN filter, then no match for the chosen filter.
        if (!stationLink.isLinked()) {
            title = "Not linked";
            detail = "Shift-click this board with a Freight Manifest Clipboard bound to a station.";
        } else if (allRows.isEmpty()) {
            title = "No orders";
            detail = "Write a manifest on the clipboard; the orders on it appear here.";
        } else if (filter == Filter.OPEN) {
            title = "Nothing outstanding";
            detail = "Every order at this station is complete. Switch to Done or All to review them.";
        } else {
            title = "Nothing here";
            detail = "No order matches this filter.";
        }
        int titleW = font.width(title);
        graphics.drawString(font, title, (left + right) / 2 - titleW / 2, midY, 0xFFA69C86, false);
        String trimmed = trim(detail, right - left - 32);
        graphics.drawString(font, trimmed, (left + right) / 2 - font.width(trimmed) / 2, midY + 13, 0xFF6E6857, false);
    }

    private void renderOrderRow(GuiGraphics graphics, DispatchRowEntry row, int index, int rowY,
                                int left, int right, boolean hovered, int mouseX, int mouseY, long currentTick) {
        DeliveryOrderLineView line = row.getLineView();
        UUID id = line.getLineId();
        DispatchRowState state = row.getState();
        boolean hidden = state == DispatchRowState.COMPLETE_HIDDEN;
        int statusColor = rowStatusColor(state);
        int opColor = line.getOperation() == ManifestOperation.UNLOAD ? 0xFFAAC756 : 0xFF4FBEDC;

        // Hover fades in and out per line id, so a row keeps its fade state when its position in
        // the list changes.
        float hoverAmount = UiFx.approach(rowHoverAnim.getOrDefault(id, 0.0F),
                hovered ? 1.0F : 0.0F, frameDt, 0.4F);
        rowHoverAnim.put(id, hoverAmount);

        // Odd rows get a faint band; the hover wash eases in.
        if (index % 2 == 1) {
            // Banding follows the index in rows, so it shifts when the filter changes.
            graphics.fill(left + 1, rowY, right - 1, rowY + ROW_H - 1, 0x14FFFFFF);
        }
        if (hoverAmount > 0.01F) {
            graphics.fill(left + 1, rowY, right - 1, rowY + ROW_H - 1,
                    UiFx.multiplyAlpha(0x40FFFFFF, hoverAmount));
        }
        UiFx.hairline(graphics, left + 1, rowY + ROW_H - 1, right - left - 2, 0x1AFFFFFF);

        // Status spine: pulses while the order is in progress or tracking.
        boolean live = state == DispatchRowState.IN_PROGRESS || state == DispatchRowState.TRACKING;
        // Offsetting the pulse time by 7 per row index staggers neighbouring rows so they do not
        // pulse in step.
        int spineColor = live ? UiFx.lerpColor(statusColor, 0xFFFFFFFF,
                0.3F * UiFx.pulse01(frameTime + index * 7.0F, 0.34F)) : statusColor;
        graphics.fill(left + 2, rowY + 3, left + 5, rowY + ROW_H - 4, hidden ? 0xFF6E6857 : spineColor);

        // Operation shown as a pointing triangle; unload and load point opposite ways.
        int triX = left + 8;
        int triY = rowY + 6;
        UiFx.triangle(graphics, triX, triY, 4, line.getOperation() == ManifestOperation.UNLOAD ? -1 : 1,
                hidden ? 0xFF6E6857 : opColor);

        // Item icon.
        if (!line.getDisplayStack().isEmpty()) {
            graphics.renderItem(line.getDisplayStack(), left + 18, rowY + 6);
        }

        // Editors reserve ACTIONS_W for the two buttons; viewers reserve 46 pixels for the
        // percentage.
        int actionsLeft = right - (canEdit ? ACTIONS_W : 46);
        int textX = left + 38;
        int textRight = actionsLeft;

        // Tag: NEXT first, then archived, then done.
        String tag = null;
        int tagFill = statusColor;
        // Only one tag shows: NEXT wins over ARCHIVED, which wins over DONE. A tag pushes the name
        // right by its width plus 4.
        if (id.equals(nextLineId)) {
            tag = "NEXT";
            tagFill = 0xFF57C2E8;
        } else if (line.isDismissed()) {
            tag = "ARCHIVED";
            tagFill = 0xFF6E6857;
        } else if (line.isComplete()) {
            tag = "DONE";
            tagFill = 0xFF6ED08C;
        }
        if (tag != null) {
            int tagWidth = UiFx.chipWidth(font, tag);
            // Grey-filled tags get light text; every other tag gets dark text.
            UiFx.chip(graphics, font, textX, rowY + 3, tag, tagFill == 0xFF6E6857 ? 0xFFA69C86 : 0xFF0B0E12, tagFill);
            textX += tagWidth + 4;
        }

        // Cycle badge sits right of the name; an ETA is drawn before it when the
        // rate tracker has an estimate and there is room.
        String cycle = line.getResetMode().getBadgeLabel(line.getResetIntervalValue());
        // The cycle badge sits just left of the action area, and the name is trimmed to end 6
        // pixels before it.
        int cycleWidth = UiFx.chipWidth(font, cycle);
        int nameRight = textRight - cycleWidth - 6;
        int nameWidth = nameRight - textX - 6;
        UiFx.RateTracker tracker = rates.get(id);
        boolean movingLine = tracker != null && tracker.isMoving();
        // An ETA needs a tracker, an incomplete line and a positive target, and estimates from
        // target minus delivered. It is drawn only if more than 40 pixels of name remain; a
        // 150-pixel name slot and a 60-pixel ETA leave 82, so the name shrinks to 82.
        if (tracker != null && !line.isComplete() && line.getTargetAmount() > 0) {
            long eta = tracker.estimate(line.getTargetAmount() - line.getDeliveredAmount());
            if (eta > 0L) {
                String etaText = "~" + FreightManifestLogic.formatTicks(eta) + " left";
                int etaW = font.width(etaText);
                if (nameWidth - etaW - 8 > 40) {
                    graphics.drawString(font, etaText, nameRight - etaW - 8, rowY + 5,
                            0xFF6E6857, false);
                    nameWidth -= etaW + 8;
                }
            }
        }
        graphics.drawString(font, trim(line.getDisplayName(), nameWidth),
                textX, rowY + 5, hidden ? 0xFF6E6857 : 0xFFF2E9D2, false);
        UiFx.chip(graphics, font, nameRight, rowY + 3, cycle, 0xFFA69C86, 0x26FFFFFF);

        // Progress line: a recessed gauge carrying the eased fraction, plus the
        // exact totals right-aligned.
        if (line.getTargetAmount() <= 0) {
            // A line without a target gets a warning instead of a gauge, and viewers see no
            // percentage for it.
            graphics.drawString(font, "No amount set - finish this line on the clipboard", textX, rowY + 17,
                    0xFFE0685B, false);
        } else {
            float shown = rowProgressAnim.getOrDefault(id, row.getProgress());
            String amounts = FreightManifestLogic.formatAmount(row.getCargoKind(), line.getDeliveredAmount())
                    + " / " + FreightManifestLogic.formatAmount(row.getCargoKind(), line.getTargetAmount());
            int amountsW = font.width(amounts);
            // The gauge fills the space left of the amounts, which stay right-aligned 6 pixels
            // inside textRight; it is skipped when it would be 12 pixels or narrower.
            int barRight = textRight - amountsW - 12;
            if (barRight > textX + 12) {
                gaugeOnFace(graphics, textX, rowY + 18, barRight - textX, 6,
                        shown, hidden ? 0xFF6E6857 : statusColor, movingLine);
            }
            graphics.drawString(font, amounts, textRight - amountsW - 6, rowY + 17,
                    hidden ? 0xFF6E6857 : 0xFFA69C86, false);
        }

        if (canEdit) {
            boolean complete = line.isComplete();
            // Button positions match the hit zones in mouseClicked and renderTooltips: the first
            // spans right − 124 to right − 62, the second right − 56 to right − 8, both from 4 to
            // 18 pixels below the row top.
            rowButton(graphics, right - 124, rowY + 4, 62, complete ? "Reset" : "Mark done",
                    true, mouseX, mouseY);
            boolean oneShotArchive = isOneShotArchive(line);
            // The second button is live only for completed or dismissed lines that are not
            // completed one-shot orders; a completed ONCE line shows Archived and stays disabled.
            boolean dismissEnabled = !oneShotArchive && (complete || line.isDismissed());
            rowButton(graphics, right - 56, rowY + 4, 48, oneShotArchive ? "Archived"
                            : line.isDismissed() ? "Show" : "Hide done",
                    dismissEnabled, mouseX, mouseY);
        } else if (line.getTargetAmount() > 0) {
            float shown = rowProgressAnim.getOrDefault(id, row.getProgress());
            // Viewers see a rolling percent keyed by line id and driven by the eased progress, so
            // the number counts rather than jumping.
            String percent = Math.round(roll("pct" + id, shown * 100.0F, 0.3F)) + "%";
            graphics.drawString(font, percent, right - 8 - font.width(percent), rowY + 10,
                    line.isComplete() ? 0xFF6ED08C : 0xFFA69C86, false);
        }
    }

    /** Recessed progress gauge; a moving diagonal sheen runs over the fill while cargo moves. */
    private void gaugeOnFace(GuiGraphics graphics, int x, int y, int width, int height,
                             float progress, int color, boolean moving) {
        UiFx.sunken(graphics, x, y, width, height, 0xFF090B0E);
        // The fill spans the inner width less the 1-pixel border; width 100 at 0.5 gives round(98
        // × 0.5) = 49 pixels, and nothing is drawn at zero.
        int fill = Math.round((width - 2) * UiFx.clamp01(progress));
        if (fill <= 0) {
            return;
        }
        int sx = x + 1;
        int sy = y + 1;
        int sh = Math.max(1, height - 2);
        graphics.fill(sx, sy, sx + fill, sy + sh, color);
        graphics.fill(sx, sy, sx + fill, sy + 1, UiFx.brighten(color, 0.35F));
        if (moving && sh > 1) {
            graphics.enableScissor(sx, sy, sx + fill, sy + sh);
            int stripe = 10;
            // Stripes repeat every 10 pixels and shift with time; each streak steps one pixel
            // right per pixel row to form a diagonal, and starts far enough left that the slant
            // covers the fill's left edge. The scissor keeps the sheen inside the filled part.
            int shift = (int) (frameTime * 1.1F % stripe);
            int sheen = UiFx.withAlpha(0xFFFFFFFF, 52);
            for (int streak = sx - sh - stripe + shift; streak < sx + fill + sh; streak += stripe) {
                for (int row = 0; row < sh; row++) {
                    graphics.fill(streak + row, sy + row, streak + row + 2, sy + row + 1, sheen);
                }
            }
            graphics.disableScissor();
        }
    }

    /** Inline row action styled as a small flush console key. */
    private void rowButton(GuiGraphics graphics, int x, int y, int width, String label,
                           boolean active, int mouseX, int mouseY) {
        int height = 14;
        // Disabled buttons never show hover; this only draws, and clicks are handled in
        // mouseClicked.
        boolean hovered = active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        int fill = !active ? 0x14FFFFFF : hovered ? 0x4DB58C3E : 0x26FFFFFF;
        graphics.fill(x, y, x + width, y + height, fill);
        UiFx.outline(graphics, x, y, width, height, active ? (hovered ? 0xFFB58C3E : 0x33FFFFFF) : 0x1AFFFFFF);
        int textColor = active ? (hovered ? 0xFFEACB84 : 0xFFA69C86) : 0xFF6E6857;
        graphics.drawString(font, label, x + (width - font.width(label)) / 2, y + 3, textColor, false);
    }

    private void renderCargoLedger(GuiGraphics graphics, int mouseX, int mouseY) {
        if (bottomRows <= 0) {
            return;
        }
        int right = cargoRight;
        // Three right-aligned columns 40 pixels apart, ending 8 pixels inside the ledger: the left
        // shows the amount aboard, the middle amounts unloaded with a minus sign, the right
        // amounts loaded with a plus sign; a dot marks zero.
        int aboardEnd = right - 8;
        int toStationEnd = aboardEnd - 40;
        int toTrainEnd = toStationEnd - 40;

        UiFx.sectionLabelLit(graphics, font, "Cargo", cargoLeft, cargoTop - 11, toTrainEnd - font.width("aboard") - 6);
        drawRight(graphics, "aboard", toTrainEnd, cargoTop - 11, 0xFF6E6857);
        drawRight(graphics, "off", toStationEnd, cargoTop - 11, 0xFF6E6857);
        drawRight(graphics, "on", aboardEnd, cargoTop - 11, 0xFF6E6857);

        int width = cargoRight - cargoLeft;
        UiFx.sunken(graphics, cargoLeft, cargoTop, width, cargoBottom - cargoTop, 0xFF0B0E12);

        if (cargoEntries.isEmpty()) {
            graphics.drawString(font, cargoView.isTrainPresent() ? "Train is empty." : "No train in the berth.",
                    cargoLeft + 8, cargoTop + 6, 0xFF6E6857, false);
            return;
        }
        for (int visual = 0; visual < bottomRows; visual++) {
            // Rows start at cargoScroll and stop after bottomRows or at the last entry; hover
            // highlighting takes precedence over banding.
            int index = cargoScroll + visual;
            if (index >= cargoEntries.size()) {
                break;
            }
            int rowY = cargoTop + visual * CARGO_ROW_H;
            boolean hovered = mouseX >= cargoLeft && mouseX < cargoRight && mouseY >= rowY && mouseY < rowY + CARGO_ROW_H;
            if (hovered) {
                graphics.fill(cargoLeft + 1, rowY, cargoRight - 1, rowY + CARGO_ROW_H - 1, 0x33FFFFFF);
            } else if (index % 2 == 1) {
                graphics.fill(cargoLeft + 1, rowY, cargoRight - 1, rowY + CARGO_ROW_H - 1, 0x14FFFFFF);
            }
            CargoEntry entry = cargoEntries.get(index);
            // The spine shows only when the manifest expects this cargo; an entry with goals in
            // both directions uses the unload colour because unloadGoal is checked.
            if (entry.hasGoal) {
                // Spine: the manifest has a goal for this cargo, colored by direction.
                graphics.fill(cargoLeft + 2, rowY + 3, cargoLeft + 4, rowY + CARGO_ROW_H - 4,
                        entry.unloadGoal ? 0xFFAAC756 : 0xFF4FBEDC);
            }
            if (!entry.icon.isEmpty()) {
                graphics.renderItem(entry.icon, cargoLeft + 7, rowY + 1);
            }
            graphics.drawString(font, trim(entry.name, toTrainEnd - cargoLeft - 32),
                    cargoLeft + 26, rowY + 5, entry.hasGoal ? 0xFFF2E9D2 : 0xFFA69C86, false);
            drawRight(graphics, entry.compact(entry.held), toTrainEnd, rowY + 5, 0xFFA69C86);
            drawRight(graphics, entry.toStation > 0 ? "-" + entry.compact(entry.toStation) : "·",
                    toStationEnd, rowY + 5, entry.toStation > 0 ? 0xFFAAC756 : 0xFF6E6857);
            drawRight(graphics, entry.toTrain > 0 ? "+" + entry.compact(entry.toTrain) : "·",
                    aboardEnd, rowY + 5, entry.toTrain > 0 ? 0xFF4FBEDC : 0xFF6E6857);
        }
        // The offset is passed in pixels as cargoScroll × 17 so renderScrollbar can share its
        // arithmetic with the eased order list.
        renderScrollbar(graphics, cargoRight - 4, cargoTop + 2, cargoBottom - 2,
                cargoEntries.size(), bottomRows, cargoScroll * (float) CARGO_ROW_H, CARGO_ROW_H);
    }

    private void renderEvents(GuiGraphics graphics, int mouseX, int mouseY) {
        if (bottomRows <= 0) {
            return;
        }
        UiFx.sectionLabelLit(graphics, font, "Recent", histLeft, histTop - 11, histRight);
        UiFx.sunken(graphics, histLeft, histTop, histRight - histLeft, histBottom - histTop, 0xFF0B0E12);

        List<DeliveryOrderHistoryEntry> history = deliveryBoard.getHistoryEntries();
        if (history.isEmpty()) {
            graphics.drawString(font, "Nothing has happened yet.", histLeft + 8, histTop + 6, 0xFF6E6857, false);
            return;
        }
        for (int visual = 0; visual < bottomRows; visual++) {
            int index = historyScroll + visual;
            if (index >= history.size()) {
                break;
            }
            int rowY = histTop + visual * CARGO_ROW_H;
            boolean hovered = mouseX >= histLeft && mouseX < histRight && mouseY >= rowY && mouseY < rowY + CARGO_ROW_H;
            if (hovered) {
                graphics.fill(histLeft + 1, rowY, histRight - 1, rowY + CARGO_ROW_H - 1, 0x33FFFFFF);
            } else if (index % 2 == 1) {
                graphics.fill(histLeft + 1, rowY, histRight - 1, rowY + CARGO_ROW_H - 1, 0x14FFFFFF);
            }
            DeliveryOrderHistoryEntry entry = history.get(index);
            int color = historyColor(entry.getType());
            graphics.fill(histLeft + 2, rowY + 3, histLeft + 4, rowY + CARGO_ROW_H - 4, color);
            // Age is floored at zero when an entry's tick is ahead of the board's current tick.
            long age = Math.max(0L, deliveryBoard.getCurrentTick() - entry.getTick());
            String when = FreightManifestLogic.formatTicks(age);
            drawRight(graphics, when, histRight - 6, rowY + 5, 0xFF6E6857);
            // The event text keeps at least 40 pixels even when the age label is wide.
            graphics.drawString(font, trim(entry.getTitle() + ": " + entry.getDetail(), Math.max(40, histRight - histLeft - font.width(when) - 22)),
                    histLeft + 9, rowY + 5, 0xFFA69C86, false);
        }
        renderScrollbar(graphics, histRight - 4, histTop + 2, histBottom - 2,
                history.size(), bottomRows, historyScroll * (float) CARGO_ROW_H, CARGO_ROW_H);
    }

    /**
     * Scheduled trains from the station roster on the left and the selected
     * train's cargo on the right. Selecting a train sends no packet.
     */
    private void renderUpcomingPage(GuiGraphics graphics, int mouseX, int mouseY) {
        int top = statusTop;
        int bottom = footerTop - 9;
        // The train list takes two fifths of the inner width but at least 214 pixels; mouseClicked
        // and mouseScrolled recompute the same divider, so all three must change together.
        int divider = innerLeft + Math.max(214, (innerRight - innerLeft) * 2 / 5);
        int listLeft = divider - 5;
        int captionLeft = divider + 5;

        UiFx.sunken(graphics, innerLeft, top, listLeft - innerLeft, bottom - top, 0xFF0B0E12);
        UiFx.sunken(graphics, captionLeft, top, innerRight - captionLeft, bottom - top, 0xFF0B0E12);

        List<TrainSummarySnapshot> trains = rosterTrains();
        int inbound = 0;
        for (TrainSummarySnapshot train : trains) {
            if (train.isInboundToStation()) {
                inbound++;
            }
        }
        UiFx.sectionLabelLit(graphics, font, "Scheduled trains", innerLeft + 8, top + 7, listLeft - 8);
        // Shows the inbound count when any train is inbound, otherwise how many trains are listed.
        String summary = inbound > 0 ? inbound + " inbound" : trains.size() + " linked";
        drawRight(graphics, summary, listLeft - 8, top + 7, inbound > 0 ? 0xFF57C2E8 : 0xFF6E6857);

        int rowTop = top + 23;
        UiFx.hairline(graphics, innerLeft + 1, rowTop - 3, listLeft - innerLeft - 2, 0x33B58C3E);
        if (trains.isEmpty()) {
            graphics.drawString(font, "No scheduled trains found.", innerLeft + 10, rowTop + 12, 0xFFA69C86, false);
            graphics.drawString(font, trim("A train appears here when its schedule includes this station.", listLeft - innerLeft - 20),
                    innerLeft + 10, rowTop + 25, 0xFF6E6857, false);
            renderUpcomingCargoEmpty(graphics, captionLeft, top, bottom, "Select a scheduled train to inspect its cargo.");
            return;
        }
        // Selection is clamped while drawing because the roster can shrink between updates.
        upcomingSelected = Math.max(0, Math.min(upcomingSelected, trains.size() - 1));

        int rowHeight = 38;
        // Rows are 38 pixels tall; 260 pixels of list height gives (260 − 2) / 38 = 6 visible
        // rows.
        int visible = Math.max(1, (bottom - rowTop - 2) / rowHeight);
        upcomingScroll = Math.max(0, Math.min(upcomingScroll, Math.max(0, trains.size() - visible)));
        graphics.enableScissor(innerLeft + 1, rowTop, listLeft - 1, bottom - 1);
        for (int slot = 0; slot < visible; slot++) {
            int trainIndex = upcomingScroll + slot;
            if (trainIndex >= trains.size()) {
                break;
            }
            TrainSummarySnapshot train = trains.get(trainIndex);
            int y = rowTop + slot * rowHeight;
            boolean selectedRow = trainIndex == upcomingSelected;
            boolean hovered = mouseX >= innerLeft && mouseX < listLeft && mouseY >= y && mouseY < y + rowHeight;
            if (selectedRow || hovered) {
                graphics.fill(innerLeft + 1, y, listLeft - 1, y + rowHeight - 1,
                        selectedRow ? 0x33B58C3E : 0x22FFFFFF);
            } else if (trainIndex % 2 == 1) {
                graphics.fill(innerLeft + 1, y, listLeft - 1, y + rowHeight - 1, 0x14FFFFFF);
            }
            // Status precedence is stopped at this station, then inbound, then waiting at a
            // signal, otherwise scheduled; the colour and the chip label follow the same order.
            int color = train.isStoppedAtStation() ? 0xFF6ED08C
                    : train.isInboundToStation() ? 0xFF57C2E8 : train.isWaitingForSignal() ? 0xFFE3A93E : 0xFFA69C86;
            graphics.fill(innerLeft + 3, y + 4, innerLeft + 6, y + rowHeight - 5, color);
            String status = train.isStoppedAtStation() ? "DOCKED" : train.isInboundToStation() ? "NEXT"
                    : train.isWaitingForSignal() ? "SIGNAL" : "SCHEDULED";
            int chipW = UiFx.chipWidth(font, status);
            UiFx.chip(graphics, font, listLeft - chipW - 8, y + 5, status, 0xFF0B0E12, color);
            graphics.drawString(font, trim(train.getTrainName(), listLeft - chipW - innerLeft - 48),
                    innerLeft + 12, y + 6, selectedRow ? 0xFFF2E9D2 : 0xFFA69C86, false);
            String destination = train.getNextDestination().isEmpty()
                    ? "No live destination" : "Next: " + train.getNextDestination();
            graphics.drawString(font, trim(destination, listLeft - innerLeft - 26), innerLeft + 12, y + 19,
                    0xFF6E6857, false);
            String cargoText = train.getCarriageCount() + " carriages | "
                    + train.getCargoSnapshot().getAmounts().size() + " cargo types";
            // The charge chip sits at the row's right end, and the cargo summary is trimmed to the
            // width left after the chip and its gap.
            int chargeChipW = drawChargeChip(graphics, train, listLeft - 8, y + 27); int maxCargoW = listLeft - innerLeft - 26 - chargeChipW;
            graphics.drawString(font, trim(cargoText, maxCargoW), innerLeft + 12, y + 29, 0xFF6E6857, false);
        }
        graphics.disableScissor();
        renderScrollbar(graphics, listLeft - 4, rowTop + 2, bottom - 2, trains.size(),
                visible, upcomingScroll * (float) rowHeight, rowHeight);

        // The right pane always shows the selected train; an empty roster returned earlier with a
        // hint instead.
        renderUpcomingCargo(graphics, trains.get(upcomingSelected), captionLeft, top, bottom, mouseX, mouseY);
    }

    /** Draws a train's power reading as a right-anchored chip; returns the width it used (0 if none). */
    private int drawChargeChip(GuiGraphics graphics, TrainSummarySnapshot train, int right, int y) {
        TrainChargeReading reading = train.getCharge();
        if (reading == null || !reading.hasStorage()) {
            return 0;
        }
        // Live readings show just the percent; stale ones append an age label computed against
        // client game time.
        long tick = clientGameTime();
        String text = "FE " + reading.percent() + "%"
                + (reading.isLive(tick) ? "" : " " + reading.ageLabel(tick));
        int width = UiFx.chipWidth(font, text);
        UiFx.chip(graphics, font, right - width, y, text, 0xFF0B0E12,
                0xFF000000 | PortableFeColors.fillOnDark(reading.fraction()));
        // Returns the width plus 4 so callers leave a gap after the chip; 0 means nothing was
        // drawn.
        return width + 4;
    }

    /** Client game time for charge aging; 0 before the first level exists. */
    private long clientGameTime() {
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
    }

    private void renderUpcomingCargo(GuiGraphics graphics, TrainSummarySnapshot train, int left, int top,
                                     int bottom, int mouseX, int mouseY) {
        int right = innerRight;
        int color = train.isInboundToStation() ? 0xFF57C2E8 : 0xFFA69C86;
        UiFx.sectionLabelLit(graphics, font, "Aboard " + train.getTrainName(), left + 8, top + 7, right - 8);
        graphics.drawString(font, trim(train.isInboundToStation() ? "NEXT TO THIS STATION" : "SCHEDULED FOR THIS STATION",
                right - left - 16), left + 8, top + 20, color, false);
        String destination = train.getNextDestination().isEmpty()
                ? "Live destination is not available" : "Current destination: " + train.getNextDestination();
        graphics.drawString(font, trim(destination, right - left - 16), left + 8, top + 32, 0xFF6E6857, false);
        graphics.drawString(font, train.getCarriageCount() + " carriages | owner " + train.getOwnerName(),
                left + 8, top + 44, 0xFF6E6857, false);
        TrainChargeReading charge = train.getCharge();
        if (charge != null && charge.hasStorage()) {
            long tick = clientGameTime();
            String text = "FE " + charge.percent() + "% | " + charge.ageLabel(tick);
            drawRight(graphics, text, right - 8, top + 20,
                    0xFF000000 | PortableFeColors.fillOnDark(charge.fraction()));
        }

        int listTop = top + 62;
        UiFx.hairline(graphics, left + 1, listTop - 5, right - left - 2, 0x33B58C3E);
        // Cargo rows are rebuilt from the snapshot every frame with no goals or moved amounts, so
        // only the held column carries data.
        List<CargoEntry> entries = buildSnapshotCargoEntries(train);
        if (entries.isEmpty()) {
            renderUpcomingCargoEmpty(graphics, left, listTop - 8, bottom, "This train is empty.");
            return;
        }

        // Rows are 22 pixels; mouseScrolled uses the same height and the same listTop of statusTop
        // + 62 to bound upcomingCargoScroll.
        int rowHeight = 22;
        int visible = Math.max(1, (bottom - listTop - 2) / rowHeight);
        upcomingCargoScroll = Math.max(0, Math.min(upcomingCargoScroll, Math.max(0, entries.size() - visible)));
        graphics.enableScissor(left + 1, listTop, right - 1, bottom - 1);
        for (int slot = 0; slot < visible; slot++) {
            int index = upcomingCargoScroll + slot;
            if (index >= entries.size()) {
                break;
            }
            CargoEntry entry = entries.get(index);
            int y = listTop + slot * rowHeight;
            if (index % 2 == 1) {
                graphics.fill(left + 1, y, right - 1, y + rowHeight - 1, 0x14FFFFFF);
            }
            if (!entry.icon.isEmpty()) {
                graphics.renderItem(entry.icon, left + 7, y + 3);
            }
            graphics.drawString(font, trim(entry.name, right - left - 92), left + 28, y + 7, 0xFFF2E9D2, false);
            drawRight(graphics, entry.compact(entry.held), right - 8, y + 7, 0xFF57C2E8);
        }
        graphics.disableScissor();
        renderScrollbar(graphics, right - 4, listTop + 2, bottom - 2, entries.size(), visible,
                upcomingCargoScroll * (float) rowHeight, rowHeight);
    }

    private void renderUpcomingCargoEmpty(GuiGraphics graphics, int left, int top, int bottom, String message) {
        int right = innerRight;
        // The message sits halfway down the pane, but at least 20 pixels below top, centred
        // horizontally.
        int y = top + Math.max(20, (bottom - top) / 2);
        String fitted = trim(message, right - left - 24);
        graphics.drawString(font, fitted, left + (right - left - font.width(fitted)) / 2, y, 0xFF6E6857, false);
    }

    private void renderHistoryPage(GuiGraphics graphics, int mouseX, int mouseY) {
        int top = statusTop;
        int bottom = footerTop - 9;
        // History splits the inner width 3 to 2: receipts on the left, train visits on the right,
        // both with 36-pixel rows.
        int divider = innerLeft + (innerRight - innerLeft) * 3 / 5;
        int leftRight = divider - 5;
        int rightLeft = divider + 5;

        UiFx.sunken(graphics, innerLeft, top, leftRight - innerLeft, bottom - top, 0xFF0B0E12);
        UiFx.sunken(graphics, rightLeft, top, innerRight - rightLeft, bottom - top, 0xFF0B0E12);

        List<DeliveryOrderHistoryEntry> history = deliveryBoard.getHistoryEntries();
        UiFx.sectionLabelLit(graphics, font, "Order receipts", innerLeft + 8, top + 7, leftRight - 8);
        drawRight(graphics, history.size() + " events", leftRight - 8, top + 7, 0xFF6E6857);

        int rowTop = top + 23;
        UiFx.hairline(graphics, innerLeft + 1, rowTop - 3, leftRight - innerLeft - 2, 0x33B58C3E);
        int rowHeight = 36;
        int visible = Math.max(1, (bottom - rowTop - 2) / rowHeight);
        // This page clamps historyScroll against its own visible count, while the live ledger
        // clamps the same field against bottomRows.
        historyScroll = Math.max(0, Math.min(historyScroll, Math.max(0, history.size() - visible)));
        if (!history.isEmpty()) {
            graphics.enableScissor(innerLeft + 1, rowTop, leftRight - 1, bottom - 1);
            for (int slot = 0; slot < visible; slot++) {
                int index = historyScroll + slot;
                if (index >= history.size()) {
                    break;
                }
                DeliveryOrderHistoryEntry entry = history.get(index);
                int y = rowTop + slot * rowHeight;
                if (index % 2 == 1) {
                    graphics.fill(innerLeft + 1, y, leftRight - 1, y + rowHeight - 1, 0x14FFFFFF);
                }
                int color = historyColor(entry.getType());
                graphics.fill(innerLeft + 3, y + 4, innerLeft + 6, y + rowHeight - 5, color);
                // Age is the board's current tick minus the entry's tick, floored at 0.
                String age = FreightManifestLogic.formatTicks(Math.max(0, deliveryBoard.getCurrentTick() - entry.getTick())) + " ago";
                drawRight(graphics, age, leftRight - 8, y + 6, 0xFF6E6857);
                graphics.drawString(font, trim(entry.getTitle(), leftRight - innerLeft - font.width(age) - 34),
                        innerLeft + 12, y + 6, color, false);
                graphics.drawString(font, trim(entry.getDetail(), leftRight - innerLeft - 28), innerLeft + 12, y + 20, 0xFFA69C86, false);
            }
            graphics.disableScissor();
        } else {
            graphics.drawString(font, "No completed or reset orders yet.", innerLeft + 10, rowTop + 12, 0xFF6E6857, false);
        }
        renderScrollbar(graphics, leftRight - 4, rowTop + 2, bottom - 2, history.size(), visible,
                historyScroll * (float) rowHeight, rowHeight);

        List<TrainVisitRecord> visits = stationRoster.getRecentVisits();
        UiFx.sectionLabelLit(graphics, font, "Train visits", rightLeft + 8, top + 7, innerRight - 8);
        drawRight(graphics, visits.size() + " visits", innerRight - 8, top + 7, 0xFF6E6857);
        int visitVisible = Math.max(1, (bottom - rowTop - 2) / rowHeight);
        visitScroll = Math.max(0, Math.min(visitScroll, Math.max(0, visits.size() - visitVisible)));
        if (!visits.isEmpty()) {
            graphics.enableScissor(rightLeft + 1, rowTop, innerRight - 1, bottom - 1);
            for (int slot = 0; slot < visitVisible; slot++) {
                int index = visitScroll + slot;
                if (index >= visits.size()) {
                    break;
                }
                TrainVisitRecord visit = visits.get(index);
                int y = rowTop + slot * rowHeight;
                if (index % 2 == 1) {
                    graphics.fill(rightLeft + 1, y, innerRight - 1, y + rowHeight - 1, 0x14FFFFFF);
                }
                int color = visit.isStillPresent() ? 0xFF6ED08C : 0xFFA69C86;
                graphics.fill(rightLeft + 3, y + 4, rightLeft + 6, y + rowHeight - 5, color);
                graphics.drawString(font, trim(visit.getTrainName(), innerRight - rightLeft - 24),
                        rightLeft + 12, y + 6, color, false);
                // A docked train's time runs from arrival to the board's current tick; a departed
                // one uses departure minus arrival, both floored at 0.
                String duration = visit.isStillPresent()
                        ? "Docked for " + FreightManifestLogic.formatTicks(Math.max(0, deliveryBoard.getCurrentTick() - visit.getArrivalTick()))
                        : "Stayed " + FreightManifestLogic.formatTicks(Math.max(0, visit.getDepartureTick() - visit.getArrivalTick()));
                graphics.drawString(font, duration, rightLeft + 12, y + 20, 0xFF6E6857, false);
            }
            graphics.disableScissor();
        } else {
            graphics.drawString(font, "No train visits recorded.", rightLeft + 10, rowTop + 12, 0xFF6E6857, false);
        }
        renderScrollbar(graphics, innerRight - 4, rowTop + 2, bottom - 2, visits.size(), visitVisible,
                visitScroll * (float) rowHeight, rowHeight);
    }

    /**
     * The present train comes first, followed by associated trains in roster order;
     * upcomingSelected and the roster scroll bounds all index into this list.
     */
    private List<TrainSummarySnapshot> rosterTrains() {
        List<TrainSummarySnapshot> result = new ArrayList<>();
        if (stationRoster.getPresentTrain() != null) {
            result.add(stationRoster.getPresentTrain());
        }
        result.addAll(stationRoster.getAssociatedTrains());
        return result;
    }

    private List<CargoEntry> buildSnapshotCargoEntries(TrainSummarySnapshot train) {
        List<CargoEntry> result = new ArrayList<>();
        for (var entry : train.getCargoSnapshot().getAmounts().entrySet()) {
            result.add(CargoEntry.of(entry.getKey(), entry.getValue(), 0, 0, 0, 0));
        }
        // Sorted by cargo kind ordinal and then by display name, so kinds group together and the
        // order stays stable from frame to frame.
        result.sort(Comparator.comparing((CargoEntry entry) -> entry.kind.ordinal())
                .thenComparing(entry -> entry.name));
        return result;
    }

    private void renderScrollbar(GuiGraphics graphics, int x, int top, int bottom,
                                 int total, int visible, float scrollPx, int rowHeight) {
        // No bar when everything fits. The thumb is proportional but at least 12 pixels; with a
        // 100-pixel track, 10 rows, 3 visible and 30-pixel rows, the thumb is 30, the maximum
        // offset 210, and an offset of 105 puts it 35 pixels down.
        if (total <= visible) {
            return;
        }
        int track = bottom - top;
        graphics.fill(x, top, x + 3, bottom, 0x40000000);
        int thumb = Math.max(12, Math.round(track * (visible / (float) total)));
        int maxScroll = Math.max(1, (total - visible) * rowHeight);
        int thumbTop = top + Math.round((track - thumb) * UiFx.clamp01(scrollPx / (float) maxScroll));
        graphics.fill(x, thumbTop, x + 3, thumbTop + thumb, 0xFFB58C3E);
        graphics.fill(x, thumbTop, x + 3, thumbTop + 1, 0xFFEACB84);
    }

    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Tooltips exist only on the live page. Button zones are checked first so hovering an
        // action explains it; anywhere else on a row shows the order summary.
        if (page != Page.LIVE) {
            return;
        }
        if (inside(mouseX, mouseY, innerLeft, rowsTop, innerRight, rowsBottom)) {
            int index = rowIndexAt(mouseY);
            if (index >= 0 && index < rows.size()) {
                DeliveryOrderLineView line = rows.get(index).getLineView();
                int rowY = rowTopFor(index);
                // Same zones as the row buttons; the hide tooltip appears only when that button is
                // enabled.
                if (canEdit && mouseY >= rowY + 4 && mouseY < rowY + 18) {
                    if (mouseX >= innerRight - ACTIONS_W && mouseX < innerRight - ACTIONS_W + 62) {
                        graphics.renderTooltip(font, List.of(
                                Component.literal(line.isComplete() ? "Reset this order cycle" : "Mark complete for this cycle"),
                                Component.literal(line.isComplete() ? "Clears progress and reopens the line." : "Use when the order was satisfied outside live tracking.")
                                        .withStyle(ChatFormatting.GRAY),
                                Component.literal("Enter").withStyle(ChatFormatting.DARK_GRAY)), Optional.empty(), mouseX, mouseY);
                        return;
                    }
                    if (!isOneShotArchive(line) && (line.isComplete() || line.isDismissed())
                            && mouseX >= innerRight - 56 && mouseX < innerRight - 8) {
                        graphics.renderTooltip(font, List.of(
                                Component.literal(line.isDismissed() ? "Show this order again" : "Hide this completed order"),
                                Component.literal("Tidies the board for this cycle only.").withStyle(ChatFormatting.GRAY),
                                Component.literal("Delete").withStyle(ChatFormatting.DARK_GRAY)), Optional.empty(), mouseX, mouseY);
                        return;
                    }
                }
                graphics.renderTooltip(font, orderTooltip(rows.get(index)), Optional.empty(), mouseX, mouseY);
                return;
            }
        }
        if (inside(mouseX, mouseY, cargoLeft, cargoTop, cargoRight, cargoBottom)) {
            // Ledger rows have a fixed height, so the index is cargoScroll plus the row offset; 40
            // pixels below cargoTop is row 2.
            int index = cargoScroll + (mouseY - cargoTop) / CARGO_ROW_H;
            if (index >= 0 && index < cargoEntries.size()) {
                CargoEntry entry = cargoEntries.get(index);
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(entry.name));
                lines.add(Component.literal("Aboard: " + entry.compact(entry.held)).withStyle(ChatFormatting.GRAY));
                if (entry.toStation > 0) {
                    lines.add(Component.literal("Unloaded to yard: " + entry.compact(entry.toStation)).withColor(0xAAC756));
                }
                if (entry.toTrain > 0) {
                    lines.add(Component.literal("Loaded to train: " + entry.compact(entry.toTrain)).withColor(0x4FBEDC));
                }
                if (entry.hasGoal) {
                    lines.add(Component.literal(entry.unloadGoal
                            ? "The manifest asks for this to come off." : "The manifest asks for this to go on.")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                graphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
            }
        }
    }

    private List<Component> orderTooltip(DispatchRowEntry row) {
        DeliveryOrderLineView line = row.getLineView();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(line.getDisplayName()));
        // Masking with 0xFFFFFF drops the alpha byte, leaving only the RGB part for the component
        // colour.
        lines.add(Component.literal(row.getState().getLabel())
                .withColor(rowStatusColor(row.getState()) & 0xFFFFFF)
                .append(Component.literal("  ").append(Component.literal(
                        line.getOperation() == ManifestOperation.UNLOAD ? "to the yard" : "to the train")
                        .withColor((line.getOperation() == ManifestOperation.UNLOAD ? 0xFFAAC756 : 0xFF4FBEDC) & 0xFFFFFF))));
        lines.add(Component.literal(line.getStatusText()).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Progress: "
                + FreightManifestLogic.formatAmount(row.getCargoKind(), line.getDeliveredAmount())
                + " / " + FreightManifestLogic.formatAmount(row.getCargoKind(), line.getTargetAmount())
                + "  (" + Math.round(row.getProgress() * 100.0F) + "%)").withStyle(ChatFormatting.GRAY));
        if (line.getFreightAmount() > 0) {
            lines.add(Component.literal("Aboard the train: "
                    + FreightManifestLogic.formatAmount(row.getCargoKind(), line.getFreightAmount()))
                    .withStyle(ChatFormatting.AQUA));
        }
        lines.add(Component.literal("Cycle: " + line.getResetMode().getEditorLabel(line.getResetIntervalValue()))
                .withStyle(ChatFormatting.DARK_GRAY));
        // ONCE lines say they retire themselves; other modes show the time to the next reset when
        // it is positive.
        if (line.getResetMode() == DeliveryOrderResetMode.ONCE) {
            lines.add(Component.literal("Retires itself from the manifest once fulfilled.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (line.getTicksUntilReset() > 0L) {
            lines.add(Component.literal("Next reset in "
                    + FreightManifestLogic.formatTicks(line.getTicksUntilReset())).withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Layout is refreshed before hit testing so tab widths and chip positions reflect the
        // current counts.
        layout();
        // Tabs are checked first on every page.
        for (Page value : Page.values()) {
            int index = value.ordinal();
            if (mouseX >= pageTabX[index] && mouseX < pageTabX[index] + pageTabW[index]
                    && mouseY >= pageTabY && mouseY < pageTabY + 13) {
                setPage(value);
                return true;
            }
        }
        if (page == Page.UPCOMING) {
            // Clicking a train only changes local presentation.
            int divider = innerLeft + Math.max(214, (innerRight - innerLeft) * 2 / 5);
            // Train rows start 23 pixels below statusTop, as in renderUpcomingPage.
            int top = statusTop + 23;
            if (mouseX >= innerLeft && mouseX < divider - 5 && mouseY >= top && mouseY < footerTop - 9) {
                // The row under the cursor is upcomingScroll plus the offset divided by the
                // 38-pixel row height; clicks in the list area are consumed even below the last
                // train.
                int row = upcomingScroll + (int) ((mouseY - top) / 38);
                if (row >= 0 && row < rosterTrains().size()) {
                    upcomingSelected = row;
                    upcomingCargoScroll = 0;
                    playClack(1.1F);
                }
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The history page has no clickable content of its own.
        if (page == Page.HISTORY) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        for (Filter value : Filter.values()) {
            int index = value.ordinal();
            if (mouseX >= chipX[index] && mouseX < chipX[index] + chipW[index]
                    && mouseY >= chipY && mouseY < chipY + 11) {
                setFilter(value);
                return true;
            }
        }
        // On the live page any click inside the list selects the row under it and is consumed,
        // even in blank space. Editors also hit the action buttons, with the Reset or Mark done
        // zone checked before the hide zone.
        if (inside((int) mouseX, (int) mouseY, innerLeft, rowsTop, innerRight, rowsBottom)) {
            int index = rowIndexAt(mouseY);
            if (index >= 0 && index < rows.size()) {
                selected = index;
                if (canEdit) {
                    DeliveryOrderLineView line = rows.get(index).getLineView();
                    int rowY = rowTopFor(index);
                    if (mouseY >= rowY + 4 && mouseY < rowY + 18) {
                        if (mouseX >= innerRight - ACTIONS_W && mouseX < innerRight - ACTIONS_W + 62) {
                            sendLine(line, line.isComplete()
                                    ? DeliveryOrderAction.RESET_CYCLE : DeliveryOrderAction.MARK_COMPLETE);
                            return true;
                        }
                        if (!isOneShotArchive(line) && (line.isComplete() || line.isDismissed())
                                && mouseX >= innerRight - 56 && mouseX < innerRight - 8) {
                            sendLine(line, DeliveryOrderAction.TOGGLE_DISMISSED);
                            return true;
                        }
                    }
                }
                return true;
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        layout();
        // Only the sign of the wheel delta counts, so each notch moves one row; a positive delta
        // lowers the offset.
        int movement = (int) Math.signum(deltaY);
        if (page == Page.UPCOMING) {
            int divider = innerLeft + Math.max(214, (innerRight - innerLeft) * 2 / 5);
            int bottom = footerTop - 9;
            int rowTop = statusTop + 23;
            if (mouseX < divider) {
                int visible = Math.max(1, (bottom - rowTop - 2) / 38);
                upcomingScroll = Math.max(0, Math.min(Math.max(0, rosterTrains().size() - visible), upcomingScroll - movement));
            } else {
                List<TrainSummarySnapshot> trains = rosterTrains();
                // The cargo pane's row count is rebuilt from the selected train, clamped the same
                // way renderUpcomingPage clamps upcomingSelected.
                int total = trains.isEmpty() ? 0 : buildSnapshotCargoEntries(trains.get(Math.max(0, Math.min(upcomingSelected, trains.size() - 1)))).size();
                int visible = Math.max(1, (bottom - (statusTop + 62) - 2) / 22);
                upcomingCargoScroll = Math.max(0, Math.min(Math.max(0, total - visible), upcomingCargoScroll - movement));
            }
            return true;
        }
        if (page == Page.HISTORY) {
            int divider = innerLeft + (innerRight - innerLeft) * 3 / 5;
            int visible = Math.max(1, (footerTop - 9 - (statusTop + 23) - 2) / 36);
            if (mouseX < divider) {
                int maxScroll = Math.max(0, deliveryBoard.getHistoryEntries().size() - visible);
                historyScroll = Math.max(0, Math.min(maxScroll, historyScroll - movement));
            } else {
                int maxScroll = Math.max(0, stationRoster.getRecentVisits().size() - visible);
                visitScroll = Math.max(0, Math.min(maxScroll, visitScroll - movement));
            }
            return true;
        }
        // Live-page areas are tried in order: order list, cargo ledger, events ledger. An area
        // consumes the wheel only if it can scroll; otherwise the event goes on to super.
        if (inside((int) mouseX, (int) mouseY, innerLeft, rowsTop, innerRight, rowsBottom)) {
            int maxScroll = Math.max(0, rows.size() - visibleRows);
            if (maxScroll > 0) {
                dispatchScroll = Math.max(0, Math.min(maxScroll, dispatchScroll - movement));
                return true;
            }
        }
        if (inside((int) mouseX, (int) mouseY, cargoLeft, cargoTop, cargoRight, cargoBottom)) {
            int maxScroll = Math.max(0, cargoEntries.size() - bottomRows);
            if (maxScroll > 0) {
                cargoScroll = Math.max(0, Math.min(maxScroll, cargoScroll - movement));
                return true;
            }
        }
        if (inside((int) mouseX, (int) mouseY, histLeft, histTop, histRight, histBottom)) {
            int maxScroll = Math.max(0, deliveryBoard.getHistoryEntries().size() - bottomRows);
            if (maxScroll > 0) {
                historyScroll = Math.max(0, Math.min(maxScroll, historyScroll - movement));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 258) { // Tab and Left/Right cycle pages; Up/Down select trains on Upcoming.
            setPage(page.next());
            return true;
        }
        if (key == 263) {
            // Stepping back adds length − 1 before the modulo so the index never goes negative:
            // LIVE (0) gives (0 + 2) % 3 = 2, which is HISTORY.
            setPage(Page.values()[(page.ordinal() + Page.values().length - 1) % Page.values().length]);
            return true;
        }
        if (key == 262) {
            setPage(page.next());
            return true;
        }
        // On the Upcoming page these keys move the train selection by one, clamped to the list,
        // and reset the cargo scroll.
        if (page == Page.UPCOMING && (key == 264 || key == 265)) {
            List<TrainSummarySnapshot> trains = rosterTrains();
            if (!trains.isEmpty()) {
                int delta = key == 264 ? 1 : -1;
                upcomingSelected = Math.max(0, Math.min(trains.size() - 1, upcomingSelected + delta));
                upcomingCargoScroll = 0;
            }
            return true;
        }
        if (page != Page.LIVE) {
            return super.keyPressed(key, scanCode, modifiers);
        }
        // Keyboard mirror of the row actions.
        switch (key) {
            case GLFW.GLFW_KEY_DOWN -> {
                moveSelection(1);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                moveSelection(-1);
                return true;
            }
            // Enter applies the same action as the first row button; when it cannot apply, control
            // leaves the switch and reaches super.keyPressed. Delete mirrors the second button
            // under the same enable rule.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (canEdit && selected >= 0 && selected < rows.size()) {
                    DeliveryOrderLineView line = rows.get(selected).getLineView();
                    sendLine(line, line.isComplete()
                            ? DeliveryOrderAction.RESET_CYCLE : DeliveryOrderAction.MARK_COMPLETE);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (canEdit && selected >= 0 && selected < rows.size()) {
                    DeliveryOrderLineView line = rows.get(selected).getLineView();
                    if (!isOneShotArchive(line) && (line.isComplete() || line.isDismissed())) {
                        sendLine(line, DeliveryOrderAction.TOGGLE_DISMISSED);
                        return true;
                    }
                }
            }
            // F cycles the filter in enum order, wrapping from ALL back to OPEN.
            case GLFW.GLFW_KEY_F -> {
                setFilter(filter.next());
                return true;
            }
            default -> {
                // Other keys go to the default screen handling.
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    private void moveSelection(int direction) {
        if (rows.isEmpty()) {
            return;
        }
        // With nothing selected, any move selects the first row. The scroll then moves just enough
        // to show the selection; with 3 visible rows at scroll 0, moving to row 3 sets the scroll
        // to 1.
        selected = selected < 0 ? 0 : Math.max(0, Math.min(rows.size() - 1, selected + direction));
        if (selected < dispatchScroll) {
            dispatchScroll = selected;
        } else if (selected >= dispatchScroll + visibleRows) {
            dispatchScroll = selected - visibleRows + 1;
        }
        playClack(1.15F);
    }

    private void setFilter(Filter value) {
        if (filter == value) {
            return;
        }
        filter = value;
        // Changing the filter clears the selection and snaps the scroll to the top, eased offset
        // included, so the new list does not slide in.
        selected = -1;
        dispatchScroll = 0;
        animScrollPx = 0.0F;
        applyFilter();
        playClack(0.9F);
        // Chip geometry is recomputed after the change.
        layout();
    }

    private void setPage(Page value) {
        if (page == value) {
            return;
        }
        page = value;
        // Each page gets its own click pitch.
        playClack(0.95F + value.ordinal() * 0.08F);
        // Rebuilding widgets runs init, which lays out again and adds or drops the live-page
        // footer buttons.
        rebuildWidgets();
    }

    private void sendLine(DeliveryOrderLineView line, DeliveryOrderAction action) {
        // A reset plays a lower click than the other line actions.
        playClack(action == DeliveryOrderAction.RESET_CYCLE ? 0.85F : 1.05F);
        PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(
                blockPos, line.getLineId(), action));
    }

    private void playClack(float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    public boolean isForBoard(BlockPos pos) {
        return blockPos.equals(pos);
    }

    public void updateLiveState(FreightManifest manifest,
                                FreightStationCargoView cargoView,
                                DeliveryOrderBoardView deliveryBoard,
                                StationTrainRoster stationRoster) {
        // The selected train is remembered by id before the roster is replaced, since its index
        // can move.
        UUID selectedTrain = upcomingSelected >= 0 && upcomingSelected < rosterTrains().size()
                ? rosterTrains().get(upcomingSelected).getTrainId() : null;
        this.manifest = manifest.copy();
        this.cargoView = cargoView.copy();
        this.deliveryBoard = deliveryBoard;
        this.stationRoster = stationRoster.copy();
        if (selectedTrain != null) {
            List<TrainSummarySnapshot> trains = rosterTrains();
            int found = -1;
            for (int index = 0; index < trains.size(); index++) {
                if (selectedTrain.equals(trains.get(index).getTrainId())) {
                    found = index;
                    break;
                }
            }
            // If the train is gone the index is left as it was and only the cargo scroll resets;
            // clampScroll below brings the index back into range.
            if (found >= 0) {
                upcomingSelected = found;
            } else {
                upcomingCargoScroll = 0;
            }
        }
        // Order matters: derived rows before layout, because tab and chip widths use the new
        // counts; layout before clampScroll, which reads visibleRows and bottomRows; footer state
        // last.
        rebuildDerivedState();
        layout();
        clampScroll();
        updateFooterState();
    }

    private void rebuildDerivedState() {
        headerState = BoardHeaderState.derive(stationLink, deliveryBoard);
        boolean present = deliveryBoard.isTrainPresent();
        allRows = new ArrayList<>();
        openCount = 0;
        doneCount = 0;
        nextLineId = null;
        // One pass builds the rows in board order, counts complete and incomplete lines, and picks
        // the NEXT line.
        for (int index = 0; index < deliveryBoard.getLineViews().size(); index++) {
            DeliveryOrderLineView line = deliveryBoard.getLineViews().get(index);
            allRows.add(new DispatchRowEntry(line, DispatchRowState.derive(line, present), index));
            if (line.isComplete()) {
                doneCount++;
            } else {
                openCount++;
                if (!line.isDismissed() && nextLineId == null) {
                    nextLineId = line.getLineId(); // first open, visible line in board order
                }
            }
        }
        // Filtering runs after allRows is rebuilt so rows and selected refer to the fresh entries.
        applyFilter();
        cargoEntries = buildCargoEntries();

        // Sample delivered amounts so each line's rate tracker can estimate an ETA.
        long tick = deliveryBoard.getCurrentTick();
        // Each update adds one sample per line at the board's tick; lines that left the board lose
        // their tracker and animation state through the retainAll calls below.
        Set<UUID> live = new HashSet<>();
        for (DispatchRowEntry row : allRows) {
            UUID id = row.getLineView().getLineId();
            live.add(id);
            rates.computeIfAbsent(id, k -> new UiFx.RateTracker())
                    .sample(tick, row.getDeliveredAmount());
        }
        rates.keySet().retainAll(live);
        rowProgressAnim.keySet().retainAll(live);
        rowHoverAnim.keySet().retainAll(live);
    }

    private void applyFilter() {
        rows = new ArrayList<>();
        for (DispatchRowEntry row : allRows) {
            boolean complete = row.getLineView().isComplete();
            boolean keep = switch (filter) {
                case OPEN -> !complete;
                case DONE -> complete;
                case ALL -> true;
            };
            if (keep) {
                rows.add(row);
            }
        }
        // A selection past the new end moves to the last row, or to -1 when the list is empty.
        if (selected >= rows.size()) {
            selected = rows.isEmpty() ? -1 : rows.size() - 1;
        }
    }

    private void clampScroll() {
        dispatchScroll = Math.max(0, Math.min(Math.max(0, rows.size() - visibleRows), dispatchScroll));
        cargoScroll = Math.max(0, Math.min(Math.max(0, cargoEntries.size() - bottomRows), cargoScroll));
        historyScroll = Math.max(0, Math.min(Math.max(0, deliveryBoard.getHistoryEntries().size() - bottomRows), historyScroll));
        // Visit and roster scrolls are bounded here only by list size minus one; their pages clamp
        // them again against their visible counts when drawn.
        visitScroll = Math.max(0, Math.min(Math.max(0, stationRoster.getRecentVisits().size() - 1), visitScroll));
        upcomingScroll = Math.max(0, Math.min(Math.max(0, rosterTrains().size() - 1), upcomingScroll));
        // An empty roster resets the selection to 0, which renderUpcomingPage never indexes
        // because it returns early.
        if (!rosterTrains().isEmpty()) {
            upcomingSelected = Math.max(0, Math.min(rosterTrains().size() - 1, upcomingSelected));
        } else {
            upcomingSelected = 0;
        }
    }

    /**
     * One ledger row per cargo key that is aboard, moved this visit, or expected
     * by the manifest; rows with a manifest goal sort first.
     */
    private List<CargoEntry> buildCargoEntries() {
        // Expected amounts come from the manifest for each direction; keys from the train, both
        // moved totals and both goal maps are merged in a LinkedHashSet, so each cargo appears
        // once.
        Map<FreightManifestResourceKey, Integer> unloadGoals = FreightManifestLogic.getExpectedAmounts(manifest, ManifestOperation.UNLOAD);
        Map<FreightManifestResourceKey, Integer> loadGoals = FreightManifestLogic.getExpectedAmounts(manifest, ManifestOperation.LOAD);
        Set<FreightManifestResourceKey> keys = new LinkedHashSet<>();
        keys.addAll(cargoView.getFreightTotals().getAmounts().keySet());
        keys.addAll(cargoView.getMovedToStation().getAmounts().keySet());
        keys.addAll(cargoView.getMovedToTrain().getAmounts().keySet());
        keys.addAll(unloadGoals.keySet());
        keys.addAll(loadGoals.keySet());

        List<CargoEntry> result = new ArrayList<>();
        for (FreightManifestResourceKey key : keys) {
            result.add(CargoEntry.of(key,
                    cargoView.getFreightTotals().getAmount(key),
                    cargoView.getMovedToStation().getAmount(key),
                    cargoView.getMovedToTrain().getAmount(key),
                    unloadGoals.getOrDefault(key, 0),
                    loadGoals.getOrDefault(key, 0)));
        }
        // Entries with a goal sort first, since false orders before true on the negated flag, then
        // by cargo kind ordinal, then by name.
        result.sort(Comparator.comparing((CargoEntry entry) -> !entry.hasGoal)
                .thenComparing(entry -> entry.kind.ordinal())
                .thenComparing(entry -> entry.name));
        return result;
    }

    // ---- Live-data signal & derived animation targets ----

    /** Cheap fingerprint of the board data, used to flash the lamp when it changes. */
    private int computeDataSignature() {
        // Mixes header state, order counts, train presence and the summed delivered amount with a
        // multiplier of 31. The sum is masked to 31 bits before mixing, and changes that cancel
        // out, such as one line rising while another falls by the same amount, leave the signature
        // unchanged.
        int result = headerState == null ? 0 : headerState.ordinal();
        result = result * 31 + deliveryBoard.getCompletedOrders();
        result = result * 31 + deliveryBoard.getTotalOrders();
        result = result * 31 + deliveryBoard.getDismissedOrders();
        result = result * 31 + (deliveryBoard.isTrainPresent() ? 1 : 0);
        long deliveredSum = 0L;
        for (DispatchRowEntry row : allRows) {
            deliveredSum += row.getDeliveredAmount();
        }
        return result * 31 + (int) (deliveredSum & 0x7fffffffL);
    }

    /** Aggregate real progress for the live banner; completed-order fallback otherwise. */
    private float targetBannerProgress() {
        long delivered = 0L;
        long target = 0L;
        for (DispatchRowEntry row : allRows) {
            // Negative amounts count as zero; lines at 30 of 64 and 10 of 10 give 40 / 74 ≈ 0.54.
            // With no positive targets, completed over total orders is used, so 2 of 5 gives 0.4,
            // and 0 when there are no orders.
            delivered += Math.max(0, row.getDeliveredAmount());
            target += Math.max(0, row.getTargetAmount());
        }
        if (target > 0L) {
            return UiFx.clamp01((float) delivered / (float) target);
        }
        int orders = deliveryBoard.getTotalOrders();
        int done = deliveryBoard.getCompletedOrders();
        return orders > 0 ? UiFx.clamp01(done / (float) orders) : 0.0F;
    }

    // ---- hit testing & formatting ----

    private int rowTopFor(int index) {
        // Row top at the current eased scroll; rowsTop 146, animScrollPx 45 and index 2 give 146 −
        // 45 + 60 = 161.
        return Math.round(rowsTop - animScrollPx + index * ROW_H);
    }

    private int rowIndexAt(double mouseY) {
        if (mouseY < rowsTop || mouseY >= rowsBottom) {
            return -1;
        }
        // Inverse of rowTopFor: mouseY 170 with the same numbers gives floor((170 − 146 + 45) /
        // 30) = 2. Callers still check the result against rows.size().
        return (int) Math.floor((mouseY - rowsTop + animScrollPx) / ROW_H);
    }

    private boolean inside(int x, int y, int left, int top, int right, int bottom) {
        // Half-open box: left and top are inclusive, right and bottom exclusive.
        return x >= left && x < right && y >= top && y < bottom;
    }

    /** A completed one-shot order; its hide/show action is disabled. */
    private boolean isOneShotArchive(DeliveryOrderLineView line) {
        return line.isComplete() && line.getResetMode() == DeliveryOrderResetMode.ONCE;
    }

    /** Counts the rows in the given state. */
    private int countState(DispatchRowState wanted) {
        int count = 0;
        for (DispatchRowEntry row : allRows) {
            // Scans allRows, so the filter never affects the count.
            if (row.getState() == wanted) {
                count++;
            }
        }
        return count;
    }

    /** Whether some hidden order can be shown again. */
    private boolean hasRevealableHiddenOrders() {
        for (DispatchRowEntry row : allRows) {
            DeliveryOrderLineView line = row.getLineView();
            // Completed one-shot lines are excluded, matching the disabled per-row button.
            if (line.isDismissed() && !isOneShotArchive(line)) {
                return true;
            }
        }
        return false;
    }

    private int rowStatusColor(DispatchRowState state) {
        return switch (state) {
            case COMPLETE -> 0xFF6ED08C;
            case COMPLETE_HIDDEN -> 0xFF6E6857;
            case IN_PROGRESS -> 0xFFE3A93E;
            case TRACKING -> 0xFF57C2E8;
            case INVALID, NEEDS_SETUP -> 0xFFE0685B;
            case WAITING_NEXT_CYCLE -> 0xFFB58C3E;
            default -> 0xFF7C8794;
        };
    }

    private int statusColor() {
        return switch (headerState) {
            case ARRIVING, PRESENT -> 0xFF57C2E8;
            case READY -> 0xFF6ED08C;
            case WAITING_ON_CARGO, LOADING, UNLOADING -> 0xFFE3A93E;
            case ERROR -> 0xFFE0685B;
            default -> 0xFF7C8794;
        };
    }

    private String statusHeadline() {
        return switch (headerState) {
            case UNLINKED -> "NOT LINKED";
            case IDLE -> "AWAITING TRAIN";
            case ARRIVING -> "TRAIN ARRIVING";
            case PRESENT -> "TRAIN DOCKED";
            case READY -> "DISPATCH COMPLETE";
            case WAITING_ON_CARGO -> "WAITING ON CARGO";
            case ERROR -> "ATTENTION NEEDED";
            case LOADING -> "LOADING TRAIN";
            case UNLOADING -> "UNLOADING TRAIN";
        };
    }

    private String statusDetail() {
        // Remaining excludes both completed and dismissed orders and is floored at 0.
        int remaining = Math.max(0, deliveryBoard.getTotalOrders() - deliveryBoard.getCompletedOrders() - deliveryBoard.getDismissedOrders());
        int movingLines = countState(DispatchRowState.IN_PROGRESS);
        int broken = countState(DispatchRowState.INVALID) + countState(DispatchRowState.NEEDS_SETUP);
        return switch (headerState) {
            case UNLINKED -> "Shift-click with a bound clipboard to attach a station";
            case IDLE -> remaining > 0 ? remaining + " order" + plural(remaining) + " staged for the next train"
                    : "No dispatch orders configured yet";
            case ARRIVING -> "Inbound train detected, preparing the berth";
            case PRESENT -> carriageLine("Train standing at the berth");
            case READY -> "All orders complete, the train is free to depart";
            case WAITING_ON_CARGO -> "Train docked, but nothing is moving yet";
            case ERROR -> broken > 0 ? broken + " order" + plural(broken) + " need setup" : "Some orders need attention";
            // Loading and unloading always report at least one order, even when no row is
            // IN_PROGRESS.
            case LOADING -> Math.max(1, movingLines) + " order" + plural(Math.max(1, movingLines)) + " moving cargo onto the train";
            case UNLOADING -> Math.max(1, movingLines) + " order" + plural(Math.max(1, movingLines)) + " moving cargo into the yard";
        };
    }

    private String carriageLine(String base) {
        int carriages = cargoView.getCarriageCount();
        // The carriage count is appended only when the cargo view reports at least one carriage.
        return carriages > 0 ? base + " \u00B7 " + carriages + " carriage" + plural(carriages) : base;
    }

    /** Whether any order's rate tracker sees cargo moving. */
    private boolean isMoving() {
        // True if any tracker reports motion, including trackers for lines the filter hides.
        for (UiFx.RateTracker rate : rates.values()) {
            if (rate.isMoving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Direction for the flow chevrons: 1 when only loading is moving, -1 when
     * only unloading is moving, 0 when neither or both are.
     */
    private int flowDirection() {
        boolean loadMoving = false;
        boolean unloadMoving = false;
        for (DispatchRowEntry row : allRows) {
            UiFx.RateTracker rate = rates.get(row.getLineView().getLineId());
            if (rate != null && rate.isMoving()) {
                if (row.getOperation() == ManifestOperation.UNLOAD) {
                    unloadMoving = true;
                } else {
                    loadMoving = true;
                }
            }
        }
        // Equal flags mean neither or both directions are moving; one moving LOAD line with no
        // moving UNLOAD line gives 1. Any operation other than UNLOAD counts as loading.
        if (loadMoving == unloadMoving) {
            return 0;
        }
        return loadMoving ? 1 : -1;
    }

    private int historyColor(DeliveryOrderHistoryType type) {
        return switch (type) {
            case COMPLETED, MANUAL_COMPLETE -> 0xFF6ED08C;
            case HIDDEN -> 0xFF6E6857;
            case SHOWN -> 0xFFA69C86;
            case AUTO_RESET, MANUAL_RESET -> 0xFFB58C3E;
        };
    }

    private static String plural(int count) {
        return count == 1 ? "" : "s";
    }

    private void drawScaled(GuiGraphics graphics, String text, int x, int y, int color, int scale) {
        graphics.pose().pushPose();
        // Coordinates are divided by the scale because the pose is scaled; integer division drops
        // odd pixels, so x 13 at scale 2 draws at 12.
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, x / scale, y / scale, color, false);
        graphics.pose().popPose();
    }

    private void drawRight(GuiGraphics graphics, String text, int right, int y, int color) {
        graphics.drawString(font, text, right - font.width(text), y, color, false);
    }

    private String trim(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        // Text that fits is returned as is; otherwise it is cut to the available width less the
        // ellipsis and the ellipsis is appended. A zero or negative width yields an empty string.
        if (font.width(text) <= maxWidth) {
            return text;
        }
        int available = Math.max(0, maxWidth - font.width("\u2026"));
        return font.plainSubstrByWidth(text, available) + "\u2026";
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer world running while the board is open, so
        // deliveries keep progressing and the polled state keeps changing.
        return false;
    }

    /** One row of the cargo ledger. */
    private static final class CargoEntry {
        private final ManifestCargoKind kind;
        private final String name;
        private final int held;
        private final int toStation;
        private final int toTrain;
        /**
         * True when either direction's goal is positive; unloadGoal alone decides the spine colour
         * and the tooltip wording.
         */
        private final boolean hasGoal;
        private final boolean unloadGoal;
        /**
         * Empty for unknown items or fluids; the drawing code checks before rendering it.
         */
        private final ItemStack icon;

        private CargoEntry(ManifestCargoKind kind, String name, int held, int toStation,
                           int toTrain, int unloadGoalAmount, int loadGoalAmount, ItemStack icon) {
            this.kind = kind;
            this.name = name;
            this.held = held;
            this.toStation = toStation;
            this.toTrain = toTrain;
            this.hasGoal = unloadGoalAmount > 0 || loadGoalAmount > 0;
            this.unloadGoal = unloadGoalAmount > 0;
            this.icon = icon;
        }

        String compact(int amount) {
            // Fluids from 1000 upward show in buckets, so 3000 gives "3B" and 2500 gives "2.5B",
            // with a root-locale decimal point. Other amounts from 100,000 show in truncated
            // thousands, so 123,456 gives "123k". Smaller amounts use the shared formatter.
            if (kind == ManifestCargoKind.FLUID && amount >= 1000) {
                return amount % 1000 == 0
                        ? (amount / 1000) + "B"
                        : String.format(Locale.ROOT, "%.1fB", amount / 1000.0F);
            }
            if (amount >= 100_000) {
                return (amount / 1000) + "k";
            }
            return FreightManifestLogic.formatAmount(kind, amount);
        }

        static CargoEntry of(FreightManifestResourceKey key, int held, int toStation,
                             int toTrain, int unloadGoalAmount, int loadGoalAmount) {
            // Item keys resolve through the registry; an unknown id gives an empty icon and the
            // raw id as the name.
            if (key.getCargoKind() == ManifestCargoKind.ITEM) {
                Item item = BuiltInRegistries.ITEM.getOptional(key.getResourceId()).orElse(null);
                ItemStack icon = item == null ? ItemStack.EMPTY : new ItemStack(item);
                String name = icon.isEmpty() ? key.getResourceId().toString() : icon.getHoverName().getString();
                return new CargoEntry(ManifestCargoKind.ITEM, name, held, toStation, toTrain,
                        unloadGoalAmount, loadGoalAmount, icon);
            }
            Fluid fluid = BuiltInRegistries.FLUID.getOptional(key.getResourceId()).orElse(null);
            ItemStack icon = ItemStack.EMPTY;
            String name = key.getResourceId().toString();
            // Fluid keys use a filled bucket of a 1000-unit stack as the icon and that stack's
            // display name; unknown fluids keep the raw id and no icon.
            if (fluid != null) {
                FluidStack stack = new FluidStack(fluid, 1000);
                icon = FluidUtil.getFilledBucket(stack);
                name = stack.getDisplayName().getString();
            }
            return new CargoEntry(ManifestCargoKind.FLUID, name, held, toStation, toTrain,
                    unloadGoalAmount, loadGoalAmount, icon);
        }
    }
}
