/*
 * Implements a client-side clipboard screen where a player drafts a station's freight manifest,
 * works its saved delivery orders and watches the cargo of the train in the berth. The constructor
 * copies the manifest lines into a local draft. Every render and input handler first calls
 * layout() so geometry follows the window and the drawer animation, then dispatches on currentTab.
 * Edits change the local lines list, then call markDirty and refreshCargoRows and rebuild the
 * widgets. While linked, tick() asks the server for fresh state every five ticks, and
 * updateLiveState folds each reply back in, with ManifestDraftState deciding whether server lines
 * overwrite the draft.
 */
package com.alsator.gui;

import com.alsator.client.AnimationClock;
import com.alsator.network.FreightManifestDeliveryOrderActionPacket;
import com.alsator.network.RequestFreightManifestClipboardStatePacket;
import com.alsator.network.SaveFreightManifestPacket;
import com.alsator.train.manifest.DeliveryOrderAction;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.DeliveryOrderResetMode;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestEvaluationResult;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightManifestValidationResult;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.ManifestDraftState;
import com.alsator.train.manifest.ManifestOperation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The Freight Manifest Clipboard, laid out as an open logbook.
 *
 * <p>It is split into three tabs:
 * <ul>
 *     <li><b>Manifest</b> – the draft lines of this clipboard and the cargo picker.</li>
 *     <li><b>Orders</b> – the station's saved delivery orders.</li>
 *     <li><b>Cargo</b> – live cargo of the train in the berth, with the order history beside it.</li>
 * </ul>
 *
 * <p>The draft stays local until the player publishes it, which replaces the station's active manifest.
 */
public class FreightManifestClipboardScreen extends Screen {

    /**
     * The most recently opened tab survives closing this screen, so the next clipboard opens on it.
     */
    private static Tab LAST_OPENED_TAB = Tab.MANIFEST;

    // --------- row geometry ---------

    private static final int ROW_LINE = 30;      // manifest line
    /**
     * Row pitches serve both drawing and hit testing, because click handlers divide the mouse
     * offset by the same constants; keeping one constant per row kind keeps the painted rows and
     * the clickable rows aligned.
     */
    private static final int ROW_ORDER = 32;     // order row: label line + gauge line + status line
    private static final int ROW_CARGO = 20;     // cargo table row
    private static final int ROW_HISTORY = 22;   // timeline row
    /**
     * Used in place of ROW_HISTORY only while historyExpanded is set, both when renderHistory lays
     * out rows and when mouseScrolled counts the visible rows.
     */
    private static final int ROW_HISTORY_BIG = 34; // timeline row in expanded mode (two lines)

    // --------- the cargo picker drawer ---------

    private static final int DRAWER_SHUT = 40;
    /**
     * The drawer height eases between DRAWER_SHUT and DRAWER_OPEN. At 40 px only the hotbar clears
     * the drawer label (hotbarY is bodyB-22 and the limit is bodyB-25). At 100 px the limit is
     * bodyB-85 and the top inventory row sits at bodyB-82, so all three rows show.
     */
    private static final int DRAWER_OPEN = 100;
    private static final int SLOT = 18;          // picker slot pitch

    // --------- palette ---------

    private static final int INK = 0xFF2A241C;
    /**
     * Palette colours are ARGB with full alpha; translucent and blended variants are derived from
     * them at draw time through UiFx.withAlpha, multiplyAlpha and lerpColor.
     */
    private static final int INK_DIM = 0xFF6B6050;
    private static final int INK_FAINT = 0xFF9B8F78;
    private static final int INK_ACCENT = 0xFFB58C3E;
    private static final int PAPER = 0xFFE9E0C8;
    private static final int PAPER_FADE = 0xFFD8CCAE;
    private static final int HIGHLIGHT = 0xFFF5EFDD;

    /**
     * Identifies this clipboard in every packet sent to the server, and is what isForClipboard
     * compares against.
     */
    private final BlockPos blockPos;
    /**
     * Taken through copy() at construction and never reassigned, so the linked state and station
     * name stay fixed for as long as this screen lives.
     */
    private final FreightStationLink stationLink;
    /**
     * Holds the last server manifest the draft state accepted; while editing only its version is
     * read back, by buildWorkingManifest, because the edits live in lines.
     */
    private final FreightManifest manifest;
    /**
     * Fixed at construction and gating every editing button, field and key shortcut;
     * updateLiveState takes a separate canEdit argument and hands only that one to the draft
     * state.
     */
    private final boolean canEdit;

    /**
     * The editable draft; each entry is a copy of a server line, so edits never reach the manifest
     * field until a sync replaces the whole list.
     */
    private final List<FreightManifestLine> lines;
    /**
     * Derived cache that refreshCargoRows rebuilds whenever the lines or the cargo view change;
     * the Cargo tab table and its tab badge both read it.
     */
    private final List<CargoRow> cargoRows;

    /**
     * Begins as an unavailable placeholder and is replaced by a copy of the incoming view on every
     * live update, including the one at the end of the constructor.
     */
    private FreightStationCargoView cargoView;
    /**
     * Reassigned wholesale on each live update; animation maps, rate trackers and scroll clamps
     * are all reconciled against whatever board is current.
     */
    private DeliveryOrderBoardView deliveryBoard;

    /**
     * -1 means no line is selected; otherwise it must stay below lines.size(), which hasSelection
     * checks before getSelectedLine looks anything up.
     */
    private int selectedIndex;
    /**
     * Scroll offsets count rows, not pixels; each render clamps its own offset to the list size
     * minus the rows that fit, so input handlers only need to floor them at zero.
     */
    private int lineScroll;
    private int orderScroll;
    private int cargoScroll;
    private int historyScroll;
    /**
     * When set, the Cargo tab drops the cargo table and gives the whole width to the history list
     * with taller two-line rows.
     */
    private boolean historyExpanded;

    /**
     * The drawer's target state; drawerAnim chases it frame by frame, while layoutEditor reads it
     * directly so editor rows jump once instead of reflowing during the slide.
     */
    private boolean pickerOpen;
    /**
     * Tracks dirty and pending-save status for the draft and decides, in receive, whether incoming
     * server lines replace local ones.
     */
    private final ManifestDraftState draftState;
    /**
     * Set by the first Close while edits are unsaved; a second Close then really closes, and any
     * new edit or a successful send clears it again.
     */
    private boolean confirmClose;

    /**
     * Null whenever the editor is compact or another tab is open, because init nulls both inputs
     * and only initManifestWidgets recreates them; every sync and apply method checks for null
     * first.
     */
    private EditBox amountInput;
    private EditBox intervalInput;

    /** Which tab is on top of the clipboard. */
    private Tab currentTab;

    /**
     * Counts down in tick(); it starts at zero, so the first tick of a linked screen sends a state
     * request immediately.
     */
    private int cargoRefreshCooldown;

    // --------- animation state ---------

    private float frameTime;
    /** Computed once per rendered frame so independent counters advance by the same step. */
    private float frameDt;
    /**
     * NaN marks the first rendered frame, for which frameDt is forced to zero instead of measuring
     * against an unknown previous time.
     */
    private float lastFrameTime = Float.NaN;
    /** Fresh-data flash on the beacon, 1 fading to 0. */
    private float refreshFlash;
    /** "Manifest saved" confirmation that lingers and then fades out. */
    private float saveFlash;
    /** Tab cross-fade, 0 fading back to 1. */
    private float tabFade = 1f;
    /** Drawer position, eased. */
    private float drawerAnim;
    /** Eased selection bar position so it slides between lines instead of hopping. */
    private float selectionY = Float.NaN;

    /**
     * Starts at Integer.MIN_VALUE so the first frame normally registers a change and flashes the
     * beacon for the initial data.
     */
    private int dataSignature = Integer.MIN_VALUE;

    /**
     * Displayed progress per order as a fraction from 0 to 1, eased toward the real
     * delivered/target ratio; keyed by line id and pruned when an order leaves the board.
     */
    private final Map<UUID, Float> orderProgressAnim = new HashMap<>();
    /**
     * Fades from 1 toward 0 after an order's eased bar lands on completion; renderOrderRow tints
     * the row with it.
     */
    private final Map<UUID, Float> orderCompleteFlash = new HashMap<>();
    /**
     * Rolling display numbers keyed by strings such as "orders.done" or "board.done", created on
     * first use by roll() and stepped with the shared frame delta.
     */
    private final Map<String, UiFx.Rolling> counters = new HashMap<>();
    /**
     * One throughput tracker per order; sampleRates feeds it one sample per live update, and order
     * rows read it for the remaining-time estimate.
     */
    private final Map<UUID, UiFx.RateTracker> rates = new HashMap<>();
    /** The resource behind the hovered line, so matching inventory slots in the picker can glow. */
    private ResourceLocation linkedHighlight;

    // --------- layout (recomputed per frame in layout()) ---------

    private int pL, pT, pW, pH;
    /**
     * The paper sheet is the board inset by 5 px on every side.
     */
    private int pageL, pageT, pageR, pageB;
    /**
     * The margin rule sits at gutterX; content starts 10 px right of it and stops 10 px inside the
     * page edge.
     */
    private int gutterX, contentL, contentR;
    /**
     * Vertical bands from top to bottom: header, tab strip, body (which all tab pages draw into)
     * and footer.
     */
    private int headerT, headerB, tabsT, tabsB, bodyT, bodyB, footerT;
    /** The line list and editor columns of the Manifest tab. */
    private int listL, listR, listTop, listBottom, listRows;
    /**
     * The editor column runs from 10 px right of the list to the content edge, and shares the
     * list's top and bottom.
     */
    private int editorL, editorR, editorTop, editorBottom;
    /**
     * Animated top edge of the picker drawer; the line list and editor plates end 8 px above it.
     */
    private int drawerTop;
    /**
     * Editor row positions set by layoutEditor; renderEditor draws at them and handleManifestClick
     * hit tests the same values.
     */
    private int edX, edW, edHeadY, edDirY, edAmountY, edResetY, edIntervalY, edActionsY;
    /**
     * Set when the editor is shorter than 190 px, which suppresses the input fields and all editor
     * controls except the cargo header.
     */
    private boolean editorCompact;
    /** The summary band and row area of the Orders and Cargo tabs. */
    private int summaryTop, summaryBottom, rowsTop, rowsBottom;
    /** The cargo/history split of the Cargo tab; unused while the history is expanded. */
    private int cargoSplitX, historyL;

    /**
     * Builds the draft from copies of the manifest lines, reopens on the last used tab, and opens
     * the drawer straight away when the first line still has no cargo. A null delivery board
     * becomes an empty board that shows a waiting message, so the rendering code never needs a
     * null check.
     */
    public FreightManifestClipboardScreen(BlockPos blockPos,
                                          FreightStationLink stationLink,
                                          FreightManifest manifest,
                                          FreightStationCargoView cargoView,
                                          DeliveryOrderBoardView deliveryBoard,
                                          boolean canEdit) {
        super(Component.literal("Freight Manifest"));
        this.blockPos = blockPos;
        this.stationLink = stationLink.copy();
        this.manifest = manifest.copy();
        // The draft state is seeded with the incoming manifest's version; that version travels
        // with every save packet and is what incoming syncs are compared against.
        this.draftState = new ManifestDraftState(manifest.getVersion());
        this.canEdit = canEdit;
        this.lines = new ArrayList<>();
        for (FreightManifestLine line : manifest.getLines()) {
            lines.add(line.copy());
        }
        this.cargoRows = new ArrayList<>();
        this.cargoView = FreightStationCargoView.unavailable("Waiting for cargo data...");
        this.deliveryBoard = deliveryBoard == null
                ? DeliveryOrderBoardView.empty(0, "Waiting for delivery data...")
                : deliveryBoard;
        // Selects the first line when there is one, so the editor is populated on open.
        this.selectedIndex = lines.isEmpty() ? -1 : 0;

        // Reopen on the tab the player used last.
        currentTab = LAST_OPENED_TAB;
        // An incomplete first line justifies more screen space, not an extra click.
        pickerOpen = selectedIndex >= 0 && !lines.get(selectedIndex).hasSelection();
        // Starting drawerAnim at its target means the drawer is already in place on the first
        // frame instead of sliding open.
        drawerAnim = pickerOpen ? 1f : 0f;

        // Runs the same path as a server sync with fromMenuSync and canEdit both false; this fills
        // cargoRows, seeds the rate trackers and clamps the scroll offsets, while
        // draftState.receive decides whether the lines get replaced.
        updateLiveState(manifest, cargoView, this.deliveryBoard, false, false);
    }

    // =========================================================================
    // Layout
    // =========================================================================

    private void layout() {
        // The panel is the window minus a 24 px margin, clamped between 440 and 668 wide and 280
        // and 486 tall, then centred. Example: a 900x500 window gives pW 668 and pH 476 at pL 116,
        // pT 12. A window narrower than 464 px still gets the 440 px panel, so pL goes negative.
        pW = Math.max(440, Math.min(width - 24, 668));
        pH = Math.max(280, Math.min(height - 24, 486));
        pL = (width - pW) / 2;
        pT = (height - pH) / 2;
        pageL = pL + 5; pageT = pT + 5; pageR = pL + pW - 5; pageB = pT + pH - 5;

        // Matches the margin rule that renderBoard paints at pageL+20, so the ruled line and the
        // content gutter coincide.
        gutterX = pageL + 20;
        contentL = gutterX + 10;
        contentR = pageR - 10;

        // The header is 44 px tall, the tab strip 19 px starting 6 px below it, and the footer
        // band starts 26 px above the page bottom; the body fills the space between the tabs and 6
        // px above the footer.
        headerT = pageT + 9;
        headerB = headerT + 44;
        tabsT = headerB + 6;
        tabsB = tabsT + 19;
        footerT = pageB - 26;
        bodyT = tabsB;
        bodyB = footerT - 6;

        // Unlike the editor rows, the list bottom follows this animated height, so the line list
        // grows and shrinks smoothly as the drawer moves.
        int drawerHeight = Math.round(UiFx.lerp(DRAWER_SHUT, DRAWER_OPEN, UiFx.easeInOut(drawerAnim)));
        drawerTop = bodyB - drawerHeight;

        // This local width is the content width and shadows the screen's width field for the rest
        // of layout().
        int width = contentR - contentL;
        listL = contentL;
        // The list takes 44% of the content width after the 10 px gap, never less than 184.
        // Example: the 668 px panel has a content width of 618, so the list is (608*0.44)=267 px
        // wide and the editor gets the remaining 341.
        listR = listL + Math.max(184, (int) ((width - 10) * 0.44f));
        editorL = listR + 10;
        editorR = contentR;
        listTop = bodyT + 6;
        listBottom = drawerTop - 8;
        editorTop = listTop;
        editorBottom = listBottom;
        // Rows are counted below the 42 px list header; the floor of one keeps lineScroll clamping
        // and ensureSelectionVisible working when the list is squeezed to almost nothing.
        listRows = Math.max(1, (listBottom - (listTop + 42)) / ROW_LINE);

        // Editor rows follow the drawer's target height, not its animated one, so they do not
        // reflow while the drawer slides.
        layoutEditor(bodyB - (pickerOpen ? DRAWER_OPEN : DRAWER_SHUT) - 8);

        // The summary band is 50 px tall on Orders, where the three board buttons sit at its 26 px
        // mark, and 46 px elsewhere; the row area starts 8 px under it.
        summaryTop = bodyT + 6;
        summaryBottom = summaryTop + (currentTab == Tab.ORDERS ? 50 : 46);
        rowsTop = summaryBottom + 8;
        rowsBottom = bodyB;
        // The Cargo tab gives 55% of the content width to the table (618 becomes 339) and starts
        // the history 8 px past the split.
        cargoSplitX = contentL + (width * 11 / 20);
        historyL = cargoSplitX + 8;
    }

    /**
     * Immutable display row for the Cargo table: the amount on the train, the amounts moved each
     * way, the manifest targets each way, and a resolved name and icon.
     */
    private static final class CargoRow {
        private final ManifestCargoKind kind;
        private final String name;
        private final int freightAmount;
        private final int toStationAmount;
        private final int toTrainAmount;
        private final int expectedToStation;
        private final int expectedToTrain;
        private final ItemStack icon;

        private CargoRow(ManifestCargoKind kind,
                         String name,
                         int freightAmount,
                         int toStationAmount,
                         int toTrainAmount,
                         int expectedToStation,
                         int expectedToTrain,
                         ItemStack icon) {
            this.kind = kind;
            this.name = name;
            this.freightAmount = freightAmount;
            this.toStationAmount = toStationAmount;
            this.toTrainAmount = toTrainAmount;
            this.expectedToStation = expectedToStation;
            this.expectedToTrain = expectedToTrain;
            this.icon = icon;
        }

        private String amountText(int amount) {
            // Formats by the row's cargo kind, so fluid and item amounts get their own units from
            // FreightManifestLogic.
            return FreightManifestLogic.formatAmount(kind, amount);
        }

        private boolean hasManifestGoal() {
            // A row has a goal when either target is positive; this decides its sort position, its
            // side stripe, its progress meter, its name colour and whether it gets a tooltip.
            return expectedToStation > 0 || expectedToTrain > 0;
        }

        /**
         * Resolves the key against the item or fluid registry. An unknown id keeps an empty icon
         * and falls back to the raw resource id as its name. Any kind other than ITEM takes the
         * fluid path.
         */
        private static CargoRow fromSnapshots(FreightManifestResourceKey key, int freightAmount,
                                               int toStationAmount, int toTrainAmount,
                                               int expectedToStation, int expectedToTrain) {
            if (key.getCargoKind() == ManifestCargoKind.ITEM) {
                Item item = BuiltInRegistries.ITEM.getOptional(key.getResourceId()).orElse(null);
                ItemStack icon = item == null ? ItemStack.EMPTY : new ItemStack(item);
                // A registry miss leaves the icon empty, and then the resource id string stands in
                // as the name.
                String name = icon.isEmpty() ? key.getResourceId().toString() : icon.getHoverName().getString();
                return new CargoRow(ManifestCargoKind.ITEM, name,
                        freightAmount, toStationAmount, toTrainAmount,
                        expectedToStation, expectedToTrain, icon);
            }

            Fluid fluid = BuiltInRegistries.FLUID.getOptional(key.getResourceId()).orElse(null);
            ItemStack icon = ItemStack.EMPTY;
            String name = key.getResourceId().toString();
            if (fluid != null) {
                // A 1000-amount sample stack is built only to look up a filled bucket icon and a
                // display name; the amount shown in the row comes from the snapshot values.
                FluidStack sample = new FluidStack(fluid, 1000);
                icon = FluidUtil.getFilledBucket(sample);
                name = sample.getDisplayName().getString();
            }
            return new CargoRow(ManifestCargoKind.FLUID, name,
                    freightAmount, toStationAmount, toTrainAmount,
                    expectedToStation, expectedToTrain, icon);
        }
    }

    // =========================================================================
    // Init / widgets
    // =========================================================================

    /** The three pages of the logbook. */
    private enum Tab {
        /**
         * Declaration order is both the on-screen tab order and the order cycleTab walks;
         * handleTabClick and renderTabs index by position in values().
         */
        MANIFEST("Manifest"), ORDERS("Orders"), CARGO("Cargo");

        private final String label;
        Tab(String label) { this.label = label; }
        String label() { return label; }
    }

    /**
     * Stacks the editor rows down from editorTop, with a gap that shrinks with the height
     * available: 14 from 236 px, 8 from 200, otherwise 3. Example: 210 px gives a gap of 8,
     * placing edDirY, edAmountY, edResetY and edIntervalY at +46, +84, +122 and +150 from edHeadY,
     * and edActionsY at +174, since bottom-26 is +175.
     */
    private void layoutEditor(int bottom) {
        // Below this height the editor only shows the cargo header.
        final int compactThreshold = 190;
        edX = editorL + 10;
        edW = editorR - editorL - 20;
        int available = bottom - editorTop;
        // Compactness is judged on the drawer's target height, so toggling the drawer can switch
        // the editor between full and compact on the next rebuild.
        editorCompact = available < compactThreshold;
        int gap = available >= 236 ? 14 : available >= 200 ? 8 : 3;
        edHeadY = editorTop + 9;
        edDirY = edHeadY + 42 + gap / 2;
        edAmountY = edDirY + 30 + gap;
        edResetY = edAmountY + 30 + gap;
        edIntervalY = edResetY + 20 + gap;
        // The action row is pulled up so that it always ends at least 26 px above the editor
        // bottom, even when the stacked rows would overrun it.
        edActionsY = Math.min(edIntervalY + 20 + gap / 2, bottom - 26);
    }

    @Override
    protected void init() {
        // Rebuilds every widget from scratch; rebuildWidgets routes here after nearly every state
        // change, so the screen must hold all state itself rather than relying on old widgets.
        super.init();
        clearWidgets();
        // Inputs are recreated below only when the editor shows them.
        amountInput = null;
        intervalInput = null;
        // Layout must run before any widget is created, because every widget position is read from
        // the layout fields.
        layout();

        // Manifest and Orders carry real buttons; the Cargo tab only scrolls.
        switch (currentTab) {
            // Only the current tab's widgets exist, so switching tabs always rebuilds.
            case MANIFEST -> initManifestWidgets();
            case ORDERS -> initOrderWidgets();
            case CARGO -> { /* scroll only */ }
        }

        // ---- footer ----
        InkButton save = InkButton.primary(contentR - 178, footerT + 3, 84, 19, "Publish", this::triggerSave);
        // Publish needs edit rights, a linked station and a valid draft; when linked but invalid,
        // the tooltip shows the validation message explaining why it is disabled.
        save.active = canEdit && stationLink.isLinked() && getManifestValidation().isValid();
        save.setTooltip(Tooltip.create(Component.literal(save.active
                ? "Publish this manifest to the station  (Ctrl+S)"
                : stationLink.isLinked() ? getManifestValidation().getMessage()
                : "Link this clipboard to a station first")));
        addRenderableWidget(save);

        // The same button reads "Discard?" after a first Close on an unsaved draft, which tells
        // the player that the next press throws the edits away.
        InkButton close = InkButton.of(contentR - 88, footerT + 3, 84, 19,
                confirmClose ? "Discard?" : "Close", this::onClose);
        addRenderableWidget(close);
    }

    private void initManifestWidgets() {
        // The toolbar sits 21 px below the list top, inside the 42 px list header; the 32-line cap
        // checked here is also enforced by the Ctrl shortcuts and by Shift-click in the drawer.
        int y = listTop + 21;
        InkButton add = InkButton.quiet(listL + 8, y, 48, 14, "+ Line", this::addLine);
        add.active = canEdit && lines.size() < 32;
        add.setTooltip(Tooltip.create(Component.literal(add.active
                ? "Add a line  (Ctrl+N)" : "A manifest holds at most 32 lines")));
        addRenderableWidget(add);

        InkButton copy = InkButton.quiet(listL + 60, y, 39, 14, "Copy", this::duplicateSelectedLine);
        copy.active = canEdit && hasSelection()
                && lines.size() < 32;
        copy.setTooltip(Tooltip.create(Component.literal(copy.active
                ? "Duplicate the selected line  (Ctrl+D)" : "Select a line to duplicate")));
        addRenderableWidget(copy);

        InkButton remove = InkButton.quiet(listL + 103, y, 52, 14, "Remove", this::removeSelectedLine);
        remove.active = canEdit && hasSelection();
        remove.setTooltip(Tooltip.create(Component.literal(remove.active
                ? "Remove the selected line  (Delete)" : "Select a line to remove")));
        addRenderableWidget(remove);

        // ---- editor fields: borderless widgets drawn over painted wells ----
        if (editorCompact) return;
        // The compact editor returns above this, so there amountInput and intervalInput stay null
        // and only the toolbar buttons are interactive.
        FreightManifestLine selected = getSelectedLine();
        boolean isInterval = selected != null && selected.getResetMode().isIntervalBased();

        // The interval field is always created but is hidden and read-only unless the selected
        // line's reset mode is interval based, so layout code can treat it uniformly.
        intervalInput = new EditBox(font, edX + 42, edIntervalY, 40, 16, Component.literal("Interval"));
        intervalInput.setBordered(false);
        intervalInput.setTextColor(INK);
        intervalInput.setTextColorUneditable(INK_FAINT);
        // Only digits or empty text pass the filter, and four characters cap the interval at 9999.
        intervalInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]+"));
        intervalInput.setMaxLength(4);
        intervalInput.setEditable(canEdit && isInterval);
        intervalInput.visible = isInterval;
        // The responder writes the value into the line on every keystroke; an empty field is
        // ignored there, so clearing it in order to retype does not reset the line.
        intervalInput.setResponder(value -> onIntervalInputChanged());
        // Any responder call triggered by this sync writes back the value the line already holds,
        // which the change handlers ignore, so opening the editor never marks the draft dirty.
        syncIntervalInputFromSelection();
        addRenderableWidget(intervalInput);

        // Borderless; renderEditor paints the well behind it.
        amountInput = new EditBox(font, edX + 24, edAmountY + 4, edW - 108, 16, Component.literal("Amount"));
        amountInput.setBordered(false);
        amountInput.setTextColor(INK);
        amountInput.setTextColorUneditable(INK_FAINT);
        amountInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]+"));
        // Nine digits at most keeps every accepted value below Integer.MAX_VALUE, so parseInt can
        // only fail on an empty field.
        amountInput.setMaxLength(9);
        amountInput.setEditable(canEdit && hasSelection());
        amountInput.setResponder(value -> onAmountInputChanged());
        syncAmountInputFromSelection();
        addRenderableWidget(amountInput);

        // This only opens the drawer; the cargo itself is chosen by clicking a slot, which
        // handlePickerClick handles.
        InkButton pick = InkButton.of(edX, edActionsY, 104, 19, "Choose cargo", () -> {
            pickerOpen = true;
            playPaper(SoundEvents.BOOK_PAGE_TURN, 1.25f);
        });
        pick.active = canEdit && hasSelection();
        pick.setTooltip(Tooltip.create(Component.literal("Choose a stack from your inventory below")));
        addRenderableWidget(pick);
    }

    private void initOrderWidgets() {
        // Three board-wide actions, laid out right to left inside the summary band; they send a
        // null line id, which addresses the board rather than a single order.
        int y = summaryTop + 26;
        int right = contentR - 8;
        InkButton reset = InkButton.of(right - 84, y, 84, 18, "Reset done", () ->
                PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(blockPos, null,
                        DeliveryOrderAction.RESET_COMPLETED)));
        // Enabled when any order is complete, whether or not it is dismissed.
        reset.active = hasCompletedOrders();
        addRenderableWidget(reset);

        InkButton showHidden = InkButton.of(right - 174, y, 86, 18, "Show hidden", () ->
                PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(blockPos, null,
                        DeliveryOrderAction.SHOW_HIDDEN)));
        // Enabled per hasHiddenOrders, which skips dismissed orders that are complete one-time
        // orders.
        showHidden.active = hasHiddenOrders();
        addRenderableWidget(showHidden);

        InkButton hideDone = InkButton.of(right - 256, y, 78, 18, "Hide done", () ->
                PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(blockPos, null,
                        DeliveryOrderAction.HIDE_COMPLETED)));
        hideDone.active = hasCompletedVisibleOrders();
        addRenderableWidget(hideDone);
    }

    @Override
    protected void rebuildWidgets() {
        // Routes to init, which clears the widgets and reruns layout, so every rebuild starts from
        // current state.
        setFocused(null);
        init();
    }

    @Override
    public void tick() {
        super.tick();
        // While linked, a state request goes out every five client ticks; replies arrive through
        // updateLiveState. An unlinked clipboard never polls.
        if (stationLink.isLinked() && --cargoRefreshCooldown <= 0) {
            cargoRefreshCooldown = 5;
            PacketDistributor.sendToServer(new RequestFreightManifestClipboardStatePacket(blockPos));
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla background is disabled; this screen paints its own desk.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Animation time comes from the level clock when a level is loaded.
        frameTime = animationTime(partialTick);
        // Compute the frame delta once, clamped to 4, and advance every animation with it.
        frameDt = Float.isNaN(lastFrameTime) ? 0f : Math.max(0f, Math.min(4f, frameTime - lastFrameTime));
        // Example: frameTime 102.5 after 100 gives dt 2.5; a backwards jump from the wrapped clock
        // gives 0, and a stall longer than 4 units is clamped to 4 so animations never leap.
        lastFrameTime = frameTime;
        updateAnimations(frameDt);
        layout();

        renderDesk(guiGraphics);
        renderBoard(guiGraphics);
        renderHeader(guiGraphics, mouseX, mouseY);
        renderTabs(guiGraphics, mouseX, mouseY);

        // At tabFade 1 the page is fully opaque and no overlay is drawn; right after a tab switch
        // tabFade is 0, so paper covers the new page and thins out as tabFade rises.
        int pageAlpha = Math.round(255f * UiFx.easeOut(tabFade));
        List<Component> tooltip = null;
        guiGraphics.pose().pushPose();
        // The whole page slides up to 4 px while it fades in and settles at no offset once tabFade
        // reaches 1.
        guiGraphics.pose().translate(0f, (1f - UiFx.easeOut(tabFade)) * -4f, 0f);
        switch (currentTab) {
            case MANIFEST -> tooltip = renderManifestTab(guiGraphics, mouseX, mouseY);
            case ORDERS -> tooltip = renderOrdersTab(guiGraphics, mouseX, mouseY);
            case CARGO -> tooltip = renderCargoTab(guiGraphics, mouseX, mouseY);
        }
        // While the tab fades in, paper is painted over it with decreasing opacity.
        if (pageAlpha < 250) {
            guiGraphics.fill(contentL - 4, bodyT, contentR + 4, bodyB,
                    UiFx.withAlpha(PAPER, 255 - pageAlpha));
        }
        guiGraphics.pose().popPose();

        renderFooter(guiGraphics);

        // Widgets draw after the page content so buttons and fields sit above the painted wells
        // and plates.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (tooltip != null) {
            guiGraphics.renderTooltip(font, tooltip, Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * With a level, time comes from AnimationClock; without one, the milliseconds modulo 100000
     * over 50 give a phase from 0 to 2000 that advances 20 units a second, so one unit is 50 ms.
     */
    private float animationTime(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            return AnimationClock.wrapped(minecraft.level, partialTick);
        }

        // Without a level, fall back to a wrapped wall-clock phase.
        return System.currentTimeMillis() % 100000L / 50.0f;
    }

    private void updateAnimations(float dt) {
        // New board data flashes the beacon; local edits do not change the signature.
        int wholeSignature = computeDataSignature();
        if (wholeSignature != dataSignature) {
            dataSignature = wholeSignature;
            refreshFlash = 1f;
        }
        // Both flashes fade linearly: at one unit per tick the refresh flash lasts 10 ticks and
        // the save message about 22.
        refreshFlash = Math.max(0f, refreshFlash - dt * 0.10f);
        saveFlash = Math.max(0f, saveFlash - dt * 0.045f);
        tabFade = UiFx.approach(tabFade, 1f, dt, 0.42f);
        drawerAnim = UiFx.approach(drawerAnim, pickerOpen ? 1f : 0f, dt, 0.40f);

        // Each order's displayed fraction eases toward delivered/target; a zero target counts as
        // no progress rather than dividing by zero.
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            float target = order.getTargetAmount() > 0
                    ? UiFx.clamp01(order.getDeliveredAmount() / (float) order.getTargetAmount())
                    : 0f;
            // An order seen for the first time starts at its target, so orders already on the
            // board appear at their true progress instead of animating up from empty.
            float previous = orderProgressAnim.getOrDefault(order.getLineId(), target);
            // The incomplete state is recorded before the easing step, so the flash fires only as
            // the bar arrives at a completed target, not for orders that were already full.
            boolean wasIncomplete = previous < 0.999f;
            previous = UiFx.approach(previous, target, dt, 0.22f);
            orderProgressAnim.put(order.getLineId(), previous);
            // The flash fires when the eased bar lands on a completed target.
            if (wasIncomplete && target >= 0.999f && previous >= 0.985f) {
                orderCompleteFlash.put(order.getLineId(), 1f);
            }
        }

        // Drop bookkeeping for orders that left the board.
        if (!orderProgressAnim.isEmpty()) {
            Set<UUID> live = new HashSet<>();
            for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
                live.add(order.getLineId());
            }
            orderProgressAnim.keySet().retainAll(live);
            orderCompleteFlash.keySet().retainAll(live);
        }
        // The completion flash decays by 0.05 per unit of delta, about 20 units from full to gone.
        orderCompleteFlash.replaceAll((id, value) -> Math.max(0f, value - dt * 0.05f));
    }

    private int computeDataSignature() {
        // Mixes total and completed counts, train presence and the sum of delivered amounts.
        // Example: 3 orders, 1 done, train present and deliveries of 40 and 60 give
        // ((3*31+1)*31+1)*31+100 = 90465.
        int signature = deliveryBoard.getTotalOrders() * 31 + deliveryBoard.getCompletedOrders();
        signature = signature * 31 + (deliveryBoard.isTrainPresent() ? 1 : 0);
        long total = 0;
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            total += order.getDeliveredAmount();
        }
        // The long sum is masked to its low 31 bits, so a large total cannot turn the term
        // negative.
        return signature * 31 + (int) (total & 0x7FFFFFFF);
    }

    /** Eases a displayed number toward its target by this frame's shared delta. */
    private float roll(String key, float target, float speed) {
        // Every rolling counter steps with the same frameDt, so counters started together stay in
        // step no matter which one is drawn first.
        return counters.computeIfAbsent(key, k -> new UiFx.Rolling()).update(target, frameDt, speed);
    }

    // =========================================================================
    // The board
    // =========================================================================

    /** The desk the clipboard lies on, drawn behind and around the board. */
    private void renderDesk(GuiGraphics guiGraphics) {
        // Dark wash behind the board.
        guiGraphics.fillGradient(0, 0, width, height, 0xE60E1014, 0xF2171310);

        // Slowly drifting grid lines.
        int grid = 34;
        // The drift wraps every 34 px grid cell; vertical lines start at -drift and horizontal
        // lines at drift-34, so both cover the screen edge while they move.
        int drift = (int) (frameTime * 0.28f) % grid;
        for (int x = -drift; x < width; x += grid) {
            guiGraphics.fill(x, 0, x + 1, height, 0x10C9A24A);
        }
        for (int y = drift - grid; y < height; y += grid) {
            guiGraphics.fill(0, y, width, y + 1, 0x08C9A24A);
        }

        // Vignette along the top and bottom edges.
        int rings = 48;
        for (int i = 0; i < rings; i++) {
            // Vignette alpha fades linearly over 48 rows from each edge: row 0 gets 64/6 = 10, row
            // 24 gets 32/6 = 5.
            int alpha = (int) (64f * (1f - i / (float) rings)) / 6;
            int color = UiFx.withAlpha(0xFF000000, alpha);
            guiGraphics.fill(0, i, width, i + 1, color);
            guiGraphics.fill(0, height - i - 1, width, height - i, color);
        }
    }

    /** The clipboard board itself: shadowed frame, paper sheet and clip. */
    private void renderBoard(GuiGraphics guiGraphics) {
        // Shadow, frame and layered outlines go down first, the paper sheet on top, and the clip
        // overlaps the board's top edge by running from 5 px above it.
        UiFx.softShadow(guiGraphics, pL, pT, pW, pH);

        // Dark frame with layered outlines.
        guiGraphics.fill(pL, pT, pL + pW, pT + pH, 0xFF24282E);
        UiFx.outline(guiGraphics, pL, pT, pW, pH, 0xFF13161A);
        UiFx.outline(guiGraphics, pL + 1, pT + 1, pW - 2, pH - 2, 0xFF3B424C);
        UiFx.outline(guiGraphics, pL + 3, pT + 3, pW - 6, pH - 6, 0xFF6E5320);

        // The sheet of paper.
        guiGraphics.fill(pageL, pageT, pageR, pageB, PAPER);
        guiGraphics.fill(pageL, pageT, pageR, pageT + 1, HIGHLIGHT);   // catches the light edge
        guiGraphics.fill(pageL, pageT, pageL + 1, pageB, HIGHLIGHT);
        guiGraphics.fill(pageL, pageB - 1, pageR, pageB, PAPER_FADE);    // sits on the desk
        guiGraphics.fill(pageR - 1, pageT, pageR, pageB, PAPER_FADE);

        // Margin rule down the gutter.
        int gutterLeft = pageL + 20;
        // Painted at the same offset that layout() uses for gutterX, so content aligns to this
        // rule.
        guiGraphics.fill(gutterLeft, pageT + 2, gutterLeft + 1, pageB - 2, 0xFFB4463A);

        // Clip at the top of the board.
        int clipW = Math.min(132, pW / 3);
        // The clip is a third of the panel width, capped at 132 px, and centred; the 668 px panel
        // gets the full 132.
        int clipL = pL + (pW - clipW) / 2;
        guiGraphics.fill(clipL, pT - 5, clipL + clipW, pT + 8, 0xFF6E5320);
        guiGraphics.fill(clipL + 1, pT - 4, clipL + clipW - 1, pT + 6, INK_ACCENT);
        guiGraphics.fill(clipL + 1, pT - 4, clipL + clipW - 1, pT - 2, 0xFFEACB84);
        // Notches are 2 px wide every 4 px, keeping 8 px clear at each end of the clip.
        for (int notch = clipL + 8; notch < clipL + clipW - 8; notch += 4) {
            guiGraphics.fill(notch, pT + 1, notch + 2, pT + 3, 0xFF6E5320);
        }
    }

    /** The header: station identity, the berth strip and the order gauge. */
    private void renderHeader(GuiGraphics g, int mouseX, int mouseY) {
        boolean linked = stationLink.isLinked();

        // The beacon is green and pulses faster while the clipboard is linked.
        int beaconColor = linked ? 0xFF2E7538 : 0xFF9A2F26;
        // Fresh data brightens the beacon once.
        beaconColor = UiFx.lerpColor(beaconColor, 0xFFFFFFFF, refreshFlash * 0.55f);
        // The pulse speed passed in is 0.3 when linked and 0.1 otherwise, and the refresh flash
        // blends the beacon toward white for up to 55% of the way.
        UiFx.pulseDot(g, pageL + 10, headerT + 5, 2, beaconColor, frameTime, linked ? 0.3f : 0.1f);

        // Faint ticks every 8 px run down the gutter from below the beacon to near the page
        // bottom.
        for (int y = headerT + 16; y < pageB - 8; y += 8) {
            g.fill(pageL + 9, y, pageL + 12, y + 1, 0x14000000);
        }

        String station = linked ? stationLink.getStationName() : "No station linked";
        // The order gauge takes a third of the content width, at most 184 px, at the right; the
        // station name is trimmed to the room left of it minus 12 px.
        int orderGaugeWidth = Math.min(184, (contentR - contentL) / 3);
        int orderGaugeLeft = contentR - orderGaugeWidth;
        text(g, trim(station, orderGaugeLeft - contentL - 12),
                contentL, headerT, INK);
        String dimension = stationLink.getStationDimension() == null
                ? "dimension unknown" : stationLink.getStationDimension().toString();
        // The dimension line is trimmed 80 px shorter than the name, leaving space for the READ
        // ONLY chip placed 74 px left of the gauge.
        text(g, trim(dimension, orderGaugeLeft - contentL - 80),
                contentL, headerT + 12, INK_DIM);

        if (!canEdit) {
            UiFx.chip(g, font, orderGaugeLeft - 74, headerT + 10, "READ ONLY", HIGHLIGHT, INK_DIM);
        }

        // The berth strip spans from the content edge to 12 px before the gauge and is 16 px tall.
        renderBerth(g, contentL, headerT + 26, orderGaugeLeft - 12 - contentL, 16);
        renderOrderGauge(g, orderGaugeLeft, headerT, orderGaugeWidth);

        UiFx.hairline(g, contentL, headerB - 2, contentR - contentL, 0x1F2A241C);
    }

    /** The berth strip: which train is present and whether it is mostly loading or unloading. */
    private void renderBerth(GuiGraphics g, int x, int y, int width, int height) {
        // Below 40 px nothing useful fits, so the strip is skipped entirely.
        if (width < 40) return;
        // A train counts as present if either the board or the cargo view reports one, since they
        // arrive in the same update but carry separate flags.
        boolean approaching = deliveryBoard.isTrainPresent() || cargoView.isTrainPresent();

        UiFx.sunken(g, x, y, width, height, approaching ? 0xFFCEC0A0 : PAPER_FADE);

        // Count open orders by direction rather than comparing item and fluid amounts.
        int activeLoads = 0;
        int activeUnloads = 0;
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            if (order.isComplete() || order.isDismissed()) continue;
            if (order.getOperation() == ManifestOperation.LOAD) {
                activeLoads++;
            } else {
                activeUnloads++;
            }
        }
        // Ties go to loading: 2 open loads and 2 open unloads give +1, more unloads give -1, and
        // no open orders give 0.
        int activeSign = activeLoads == 0 && activeUnloads == 0 ? 0 : activeLoads >= activeUnloads ? 1 : -1;

        String left;
        int leftColor;
        if (approaching) {
            // The board's train name wins when the board sees the train; the carriage count is
            // appended only when the cargo view reports at least one.
            left = (deliveryBoard.isTrainPresent() ? deliveryBoard.getTrainName()
                    : cargoView.getTrainName())
                    + (cargoView.getCarriageCount() > 0 ? "  \u00b7  " + cargoView.getCarriageCount() + " carriages" : "");
            leftColor = INK;
        } else {
            left = "Berth empty  \u00b7  waiting for a train";
            leftColor = INK_FAINT;
        }
        // 76 px are reserved on the right for the activity word.
        String leftTrimmed = trim(left, width - 76);
        String activity = activeSign == 0
                ? (approaching ? "idle" : "")
                : activeSign > 0 ? "loading" : "unloading";
        int activityWidth = activity.isEmpty() ? 0 : font.width(activity);

        if (approaching && activeSign != 0) {
            // Chevrons march through the berth only while a train is present and orders are open.
            int charterColor = activeSign > 0 ? 0xFF1E6E86 : 0xFF5A7A1E;
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, UiFx.withAlpha(charterColor, 20));
            // Chevrons run in the space between the trimmed train text and the activity word, 10
            // px from each, and only if more than 26 px remain.
            int flowLeft = x + 8 + font.width(leftTrimmed) + 10;
            int flowRight = x + width - 8 - activityWidth - 10;
            if (flowRight - flowLeft > 26) {
                UiFx.marchingChevrons(g, flowLeft, y + 4, flowRight - flowLeft, height - 8,
                        UiFx.withAlpha(charterColor, 130), frameTime, activeSign);
            }
        }

        g.drawString(font, leftTrimmed, x + 6, y + 4, leftColor, false);
        if (!activity.isEmpty()) {
            g.drawString(font, activity, x + width - 6 - activityWidth, y + 4,
                    activeSign == 0 ? INK_FAINT : activeSign > 0 ? 0xFF1E6E86 : 0xFF5A7A1E,
                    false);
        }
    }

    private void renderOrderGauge(GuiGraphics g, int x, int y, int width) {
        int total = deliveryBoard.getTotalOrders();
        int done = deliveryBoard.getCompletedOrders();
        UiFx.sectionLabel(g, font, "Orders", x, y, x + width);
        // The rolled count drives both the text and the gauge fill, so the number and the bar move
        // together when orders complete.
        float shown = roll("orders.done", done, 0.2f);
        String status = total == 0
                ? "nothing saved yet"
                : Math.round(shown) + " / " + total + " complete";
        g.drawString(font, status, x, y + 12, total > 0 && done >= total ? 0xFF2E7538 : INK, false);
        UiFx.gauge(g, x, y + 24, width, 6,
                total == 0 ? 0f : UiFx.clamp01(shown / total),
                total == 0 ? PAPER_FADE : done >= total ? 0xFF2E7538 : done > 0 ? 0xFF97620F : INK_FAINT,
                deliveryBoard.isTrainPresent() && done < total, frameTime);
        // Open counts total minus done floored at zero; the hidden count is appended only when
        // some orders are dismissed.
        int hidden = deliveryBoard.getDismissedOrders();
        g.drawString(font,
                Math.max(0, total - done) + " open" + (hidden > 0 ? "  \u00b7  " + hidden + " hidden" : ""),
                x, y + 33, INK_FAINT, false);
    }

    // =========================================================================
    // Tabs
    // =========================================================================

    /** Width of one tab; all three share the content width with 4 px gaps. */
    private int tabWidth() {
        // Example: content width 618 gives (610)/3 = 203, capped to 128 px per tab.
        return Math.min(128, (contentR - contentL - 8) / 3);
    }

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int w = tabWidth();
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            // handleTabClick uses the same left = contentL + i*(w+4) formula, so painted tabs and
            // clickable tabs line up.
            int left = contentL + i * (w + 4);
            boolean open = tab == currentTab;
            boolean hover = mouseX >= left && mouseX < left + w && mouseY >= tabsT && mouseY < tabsB;

            // The open tab is paper continuous with the page; closed tabs rise out of it.
            int face = open ? HIGHLIGHT : UiFx.lerpColor(PAPER_FADE, PAPER, hover ? 0.7f : 0f);
            // The open tab reaches 1 px further down so it covers the rule beneath the strip and
            // merges with the page.
            g.fill(left, tabsT, left + w, tabsB + (open ? 1 : 0), face);
            g.fill(left, tabsT, left + w, tabsT + 2, open ? INK_ACCENT : 0xFFCEC0A0);
            g.fill(left, tabsT, left + 1, tabsB, 0x1F2A241C);
            g.fill(left + w - 1, tabsT, left + w, tabsB, 0x1F2A241C);
            if (!open) {
                g.fill(left, tabsB - 1, left + w, tabsB, 0x1F2A241C);
            }

            // The name is trimmed to leave room for the badge chip plus 16 px of padding.
            String badge = tabBadge(tab);
            int badgeW = badge.isEmpty() ? 0 : UiFx.chipWidth(font, badge);
            String name = trim(tab.label(), w - badgeW - 16);
            g.drawString(font, name, left + 8, tabsT + 6, open ? INK : INK_DIM, false);

            if (!badge.isEmpty()) {
                UiFx.chip(g, font, left + w - badgeW - 6, tabsT + 4, badge,
                        HIGHLIGHT, tabBadgeColor(tab));
            }
        }
        // Everything on the page hangs from this rule, regardless of which tab is open.
        g.fill(contentL, tabsB, contentR, tabsB + 1, 0x1F2A241C);
    }

    private String tabBadge(Tab tab) {
        return switch (tab) {
            // Manifest shows ready lines over total lines, such as "2/3"; a tab with nothing to
            // count gets an empty badge, and then no chip is drawn.
            case MANIFEST -> lines.isEmpty() ? "" : getConfiguredLineCount() + "/" + lines.size();
            // Completed out of all orders.
            case ORDERS -> deliveryBoard.getTotalOrders() == 0 ? ""
                    : deliveryBoard.getCompletedOrders() + "/" + deliveryBoard.getTotalOrders();
            case CARGO -> cargoRows.isEmpty() ? "" : Integer.toString(cargoRows.size());
        };
    }

    private int tabBadgeColor(Tab tab) {
        return switch (tab) {
            // The Manifest badge colour changes once every line is configured, and the Orders
            // badge once every order is complete; Cargo's never changes.
            case MANIFEST -> lines.isEmpty() ? INK_FAINT
                    : getConfiguredLineCount() == lines.size() ? 0xFF2E7538 : 0xFF97620F;
            case ORDERS -> deliveryBoard.getTotalOrders() > 0
                    && deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders()
                    ? 0xFF2E7538 : INK_DIM;
            case CARGO -> INK_DIM;
        };
    }

    // =========================================================================
    // Footer
    // =========================================================================

    private void renderFooter(GuiGraphics g) {
        UiFx.hairline(g, contentL, footerT, contentR - contentL, 0x1F2A241C);

        String text;
        int color;
        // Status priority: a pending save wins, then the save confirmation while it fades, then
        // the dirty draft warning, and only then the manifest summary.
        if (draftState.pending()) {
            text = "Waiting for the station to confirm the save.";
            color = INK_DIM;
        } else if (saveFlash > 0f) {
            text = "Manifest saved to the station.";
            color = UiFx.lerpColor(INK_DIM, 0xFF2E7538, UiFx.easeOut(saveFlash));
        } else if (draftState.dirty()) {
            text = confirmClose
                    ? "Unsaved changes: press Close again to discard."
                    : "Draft changes: Publish makes this station's active manifest.";
            color = 0xFF97620F;
        } else {
            text = getManifestSummaryText();
            color = getManifestSummaryColor();
        }
        if (draftState.dirty() || saveFlash > 0f) {
            // A small mark beside the text; it pulses while the draft is unsaved.
            int markAlpha = draftState.dirty() && saveFlash <= 0f
                    ? Math.round(40f + UiFx.pulse01(frameTime, 0.16f) * 90f) : 200;
            g.fill(contentL, footerT + 8, contentL + 3, footerT + 17,
                    UiFx.withAlpha(color, markAlpha));
        }
        // 190 px are kept free on the right for Publish and Close, two 84 px buttons starting 178
        // px from the content edge.
        g.drawString(font, trim(text, contentR - contentL - 190), contentL + 8, footerT + 9, color, false);
    }

    // =========================================================================
    // Manifest tab
    // =========================================================================

    private List<Component> renderManifestTab(GuiGraphics g, int mouseX, int mouseY) {
        // Reset each frame before the list draws and sets it again on hover; the picker reads it
        // later in the same frame, so the list must render before the picker.
        linkedHighlight = null;
        List<Component> tooltip = renderLineList(g, mouseX, mouseY);
        renderEditor(g, mouseX, mouseY);
        List<Component> pickerTooltip = renderPicker(g, mouseX, mouseY);
        return tooltip != null ? tooltip : pickerTooltip;
    }

    private List<Component> renderLineList(GuiGraphics g, int mouseX, int mouseY) {
        int width = listR - listL;
        int height = listBottom - listTop;
        UiFx.plate(g, listL, listTop, width, height, HIGHLIGHT, 0x1F2A241C);

        int configured = getConfiguredLineCount();
        UiFx.sectionLabel(g, font, "Manifest lines", listL + 8, listTop + 6, listR - 8);
        g.drawString(font, configured + " of " + lines.size() + " ready",
                listR - 8 - font.width(configured + " of " + lines.size() + " ready"), listTop + 6,
                lines.isEmpty() ? INK_FAINT : configured == lines.size() ? 0xFF2E7538 : 0xFF97620F, false);

        // Rows start 42 px below the list top, past the header and toolbar; handleManifestClick
        // and mouseScrolled use the same offset.
        int rowsTop = listTop + 42;
        UiFx.hairline(g, listL + 1, rowsTop - 2, width - 2, 0x1F2A241C);

        if (lines.isEmpty()) {
            g.drawString(font, "No cargo moves are drafted yet.", listL + 10, rowsTop + 10, INK_DIM, false);
            g.drawString(font, "Add a line, then choose cargo below.", listL + 10, rowsTop + 22, INK_FAINT, false);
            return null;
        }

        // Example: 10 lines in 4 visible rows allow lineScroll from 0 to 6, and with fewer lines
        // than rows it is held at 0.
        lineScroll = Math.max(0, Math.min(lineScroll, Math.max(0, lines.size() - listRows)));
        Set<UUID> duplicateIds = getDuplicateLineIds();
        List<Component> tooltip = null;

        // The scissor keeps rows and the sliding selection bar inside the list plate when the
        // drawer shrinks the list.
        g.enableScissor(listL + 1, rowsTop, listR - 1, listBottom - 1);
        for (int row = 0; row < listRows; row++) {
            int lineIndex = lineScroll + row;
            if (lineIndex >= lines.size()) break;
            int y = rowsTop + row * ROW_LINE;
            boolean hover = mouseX >= listL && mouseX < listR && mouseY >= y && mouseY < y + ROW_LINE;
            FreightManifestLine line = lines.get(lineIndex);
            boolean ready = isLineConfigured(line);
            boolean duplicate = duplicateIds.contains(line.getLineId());

            if (lineIndex == selectedIndex) {
                g.fill(listL + 1, y, listR - 1, y + ROW_LINE, 0x22B58C3E);
            } else if (hover) {
                g.fill(listL + 1, y, listR - 1, y + ROW_LINE, 0x14000000);
            }
            if (row > 0) {
                UiFx.hairline(g, listL + 6, y, width - 12, 0x1F2A241C);
            }

            // The side stripe reflects duplicate state first, then readiness, and otherwise uses
            // the faint ink.
            int status = duplicate ? 0xFF97620F : ready ? 0xFF2E7538 : INK_FAINT;
            g.fill(listL + 5, y + 4, listL + 8, y + ROW_LINE - 4, status);

            if (!line.getDisplayStack().isEmpty()) {
                g.renderItem(line.getDisplayStack(), listL + 12, y + 4);
            }

            // Title: the cargo when there is one, otherwise the one step that is missing.
            int textLeft = listL + 32;
            String amount = FreightManifestLogic.formatAmount(line.getCargoKind(), line.getAmount());
            int amountWidth = font.width(amount);
            String title = line.hasSelection() ? line.getDisplayName() : "Choose cargo";
            // The title is trimmed so it ends 4 px before the right-aligned amount.
            g.drawString(font, trim(title, (listR - 12) - amountWidth - textLeft - 4),
                    textLeft, y + 4, line.hasSelection() ? INK : INK_FAINT, false);
            g.drawString(font, amount, listR - 8 - amountWidth, y + 4,
                    ready ? INK : INK_FAINT, false);

            // Second line: the direction arrow and route plus the reset rhythm as a chip.
            int dirColor = directionColor(line.getOperation());
            // +1 for LOAD and -1 otherwise, passed to the triangle as its orientation.
            int pillW = line.getOperation() == ManifestOperation.LOAD ? 1 : -1;
            UiFx.triangle(g, textLeft, y + 19, 2, pillW, dirColor);
            String resetText = line.getResetMode().getBadgeLabel(line.getResetIntervalValue());
            int chipW = UiFx.chipWidth(font, resetText);
            String routeText = line.getOperation() == ManifestOperation.LOAD
                    ? "STATION \u2192 TRAIN" : "TRAIN \u2192 STATION";
            // Readiness and duplicate problems replace the route text, with readiness checked
            // first.
            if (!ready) {
                routeText = "PICK CARGO TO FINISH THIS LINE";
            } else if (duplicate) {
                routeText = "DUPLICATE ROUTE";
            }
            g.drawString(font, trim(routeText, listR - textLeft - chipW - 20),
                    textLeft + 7, y + 17, ready && !duplicate ? dirColor : status, false);
            UiFx.chip(g, font, listR - chipW - 8, y + 15, resetText,
                    HIGHLIGHT, INK_DIM);

            // Hovering a configured line lights every matching slot in the picker.
            if (hover && line.hasSelection()) {
                linkedHighlight = line.getResourceId();
            }
            // When several rows qualify, the last hovered duplicate row in the loop provides the
            // tooltip.
            if (hover && duplicate) {
                tooltip = List.of(Component.literal("Duplicate line"),
                        Component.literal("Another line already moves this cargo the same way; only one of them will run.")
                                .withStyle(ChatFormatting.GRAY));
            }
        }

        // The selection bar slides between rows instead of teleporting.
        if (selectedIndex >= lineScroll && selectedIndex < lineScroll + listRows) {
            // The bar snaps into place when selectionY is NaN, which happens on the first visible
            // frame or after the selection scrolled out of view; otherwise it eases toward the
            // row.
            float target = rowsTop + (selectedIndex - lineScroll) * ROW_LINE;
            selectionY = Float.isNaN(selectionY) ? target : UiFx.approach(selectionY, target, frameDt, 0.55f);
            int barY = Math.round(selectionY);
            g.fill(listL + 1, barY + 2, listL + 3, barY + ROW_LINE - 2, INK_ACCENT);
        } else {
            selectionY = Float.NaN;
        }
        g.disableScissor();

        // The up arrow shows when rows are scrolled off the top, the down arrow when more lines
        // lie below the last visible row.
        renderScrollHint(g, listR - 5, rowsTop, listBottom, lineScroll > 0,
                lineScroll + listRows < lines.size());
        return tooltip;
    }

    private void renderEditor(GuiGraphics g, int mouseX, int mouseY) {
        int width = editorR - editorL;
        UiFx.plate(g, editorL, editorTop, width, editorBottom - editorTop, HIGHLIGHT, 0x1F2A241C);

        // Three states: no selection shows a hint, the compact editor shows only the cargo header,
        // and otherwise the full editor is drawn.
        FreightManifestLine line = getSelectedLine();
        if (line == null) {
            g.drawString(font, "No line selected", edX, edHeadY + 6, INK_DIM, false);
            g.drawString(font, "Add a line, or pick one from the list", edX, edHeadY + 20, INK_FAINT, false);
            g.drawString(font, "on the left, to edit it here.", edX, edHeadY + 32, INK_FAINT, false);
            return;
        }

        if (editorCompact) {
            // In compact mode the selected line is shown without any editable controls, and
            // handleManifestClick sends every click past the list to the picker.
            if (!line.getDisplayStack().isEmpty()) {
                g.renderItem(line.getDisplayStack(), edX, edHeadY);
            } else {
                UiFx.sunken(g, edX, edHeadY, 16, 16, 0xFFCEC0A0);
            }
            String compactTitle = line.hasSelection() ? line.getDisplayName() : "No cargo chosen";
            g.drawString(font, trim(compactTitle, edW - 24),
                    edX + 22, edHeadY + 1, line.hasSelection() ? INK : INK_FAINT, false);
            g.drawString(font, trim("Small view: choose cargo below. Use a taller window to edit this line.", edW - 24),
                    edX + 22, edHeadY + 13, INK_FAINT, false);
            return;
        }

        // ---- identity ----
        if (!line.getDisplayStack().isEmpty()) {
            g.renderItem(line.getDisplayStack(), edX, edHeadY);
        } else {
            UiFx.sunken(g, edX, edHeadY, 16, 16, 0xFFCEC0A0);
        }
        String title = line.hasSelection() ? line.getDisplayName() : "No cargo assigned";
        g.drawString(font, trim(title, edW - 24), edX + 22, edHeadY + 1,
                line.hasSelection() ? INK : INK_FAINT, false);
        String status = getSelectedLineStatusText(line);
        int statusW = UiFx.chipWidth(font, status);
        int statusColor = getSelectedLineStatusColor(line);
        g.drawString(font, line.getCargoKind().getDisplayName(), edX + 22, edHeadY + 13, INK_FAINT, false);
        UiFx.chip(g, font, edX + edW - statusW, edHeadY + 11, status,
                HIGHLIGHT, statusColor);

        // ---- direction: two segments side by side, the chosen one raised ----
        UiFx.sectionLabel(g, font, "Move cargo", edX, edDirY - 11, edX + edW);
        // Segment 0 is UNLOAD and segment 1 is LOAD; the direction branch of handleManifestClick
        // maps hits back with the same order.
        int operationSegment = line.getOperation() == ManifestOperation.UNLOAD ? 0 : 1;
        segmented(g, edX, edDirY, edW, 20,
                new String[]{"Train \u2192 station", "Station \u2192 train"},
                operationSegment, mouseX, mouseY, operationSegment == 0 ? 0xFF5A7A1E : 0xFF1E6E86, canEdit);

        // ---- amount: typed field with steppers and presets ----
        UiFx.sectionLabel(g, font, "Move each cycle", edX, edAmountY - 11, edX + edW);
        // The well is painted here and the borderless EditBox sits inside it, while the steppers
        // are drawn on both sides of it at positions that the click handler repeats.
        UiFx.sunken(g, edX + 22, edAmountY, edW - 104, 20, PAPER);
        stepper(g, edX, edAmountY, "\u2212", mouseX, mouseY);
        stepper(g, edX + edW - 82, edAmountY, "+", mouseX, mouseY);
        String unit = line.getCargoKind().getUnitLabel();
        g.drawString(font, unit, edX + edW - 86 - font.width(unit), edAmountY + 6, INK_FAINT, false);

        // Presets are small and quiet beside the typed value.
        int[] presets = amountPresets(line.getCargoKind());
        // Presets are 18 px plates on a 20 px pitch starting 60 px from the editor's right edge;
        // handleManifestClick checks the same boxes.
        for (int preset = 0; preset < presets.length; preset++) {
            int px = edX + edW - 60 + preset * 20;
            boolean hover = mouseX >= px && mouseX < px + 18 && mouseY >= edAmountY && mouseY < edAmountY + 20;
            UiFx.plate(g, px, edAmountY, 18, 20, hover ? PAPER : HIGHLIGHT, hover ? INK_ACCENT : 0x1F2A241C);
            String label = shortNumber(presets[preset]);
            g.drawString(font, label, px + (18 - font.width(label)) / 2, edAmountY + 6, INK_DIM, false);
        }

        // ---- repeat rhythm: one segmented control, and the interval only when it matters ----
        UiFx.sectionLabel(g, font, "Repeat this order", edX, edResetY - 11, edX + edW);
        // The switch over the enum has no default, so adding a reset mode fails to compile until
        // it gets a label here and a line in resetExplanation.
        String[] resetLabels = new String[DeliveryOrderResetMode.values().length];
        DeliveryOrderResetMode[] resets = DeliveryOrderResetMode.values();
        for (int i = 0; i < resets.length; i++) {
            resetLabels[i] = switch (resets[i]) {
                case ONCE -> "Once";
                case MINECRAFT_DAY -> "Day";
                case EVERY_X_MINUTES -> "Min";
                case EVERY_X_HOURS -> "Hour";
                case EVERY_ARRIVAL -> "Arrival";
            };
        }
        // Segment index equals the mode's ordinal, which lets handleManifestClick index values()
        // with the segment it hits.
        segmented(g, edX, edResetY, edW, 20, resetLabels,
                line.getResetMode().ordinal(), mouseX, mouseY, INK_ACCENT, canEdit);

        // Interval modes paint a well behind the EditBox and a unit word chosen by mode.
        if (line.getResetMode().isIntervalBased()) {
            g.drawString(font, "every", edX, edIntervalY + 4, INK_DIM, false);
            // The input's own border drawing is off; this tint is the field.
            UiFx.sunken(g, edX + 36, edIntervalY - 2, 52, 18, PAPER);
            g.drawString(font,
                    line.getResetMode() == DeliveryOrderResetMode.EVERY_X_MINUTES ? "minutes" : "hours",
                    edX + 94, edIntervalY + 4, INK_DIM, false);
        } else {
            // Modes without an interval explain their reset rule instead.
            g.drawString(font, resetExplanation(line.getResetMode()), edX, edIntervalY + 4, INK_FAINT, false);
        }
    }

    private String resetExplanation(DeliveryOrderResetMode mode) {
        // Interval modes return an empty string because the interval field takes this row instead.
        return switch (mode) {
            case ONCE -> "Runs once, then moves to History.";
            case MINECRAFT_DAY -> "Reopens at the start of each day.";
            case EVERY_ARRIVAL -> "Reopens whenever a train arrives.";
            case EVERY_X_MINUTES, EVERY_X_HOURS -> "";
        };
    }

    private int[] amountPresets(ManifestCargoKind kind) {
        // Fluid presets read 1k, 8k and 64k through shortNumber; item presets are 1, 16 and 64.
        return kind == ManifestCargoKind.FLUID
                ? new int[]{1000, 8000, 64000}
                : new int[]{1, 16, 64};
    }

    // =========================================================================
    // The drawer: the only place a stack is chosen
    // =========================================================================

    private List<Component> renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        int width = contentR - contentL;
        int height = bodyB - drawerTop;
        UiFx.plate(g, contentL, drawerTop, width, height, HIGHLIGHT, 0x1F2A241C);

        // The prompt says what a click in the drawer will do: replace by default, Shift appends.
        FreightManifestLine selected = getSelectedLine();
        String prompt;
        if (!canEdit) {
            prompt = "This manifest is read only.";
        } else if (selected == null) {
            prompt = "Add or select a line, then choose a stack to describe that cargo.";
        } else if (pickerOpen && selected.hasSelection()) {
            prompt = "Choose a replacement, or Shift-click to add the next matching line.";
        } else if (pickerOpen) {
            prompt = "Start here: choose the stack this line should move.";
        } else if (selected.hasSelection()) {
            prompt = "Current cargo stays unchanged. Space opens your full inventory.";
        } else {
            prompt = "Choose cargo from the hotbar, or press Space for your inventory.";
        }

        UiFx.sectionLabel(g, font, "Inventory cargo", contentL + 8, drawerTop + 5, contentL + 102);
        g.drawString(font, trim(prompt, width - 144), contentL + 116, drawerTop + 5, INK_FAINT, false);

        // Collapse glyph: a plate with the arrow drawn in it.
        int collapseX = contentR - 22;
        int collapseY = drawerTop + 3;
        boolean hover = mouseX >= collapseX && mouseX < collapseX + 18
                && mouseY >= collapseY && mouseY < collapseY + 13;
        UiFx.plate(g, collapseX, collapseY, 18, 13, hover ? PAPER : HIGHLIGHT, hover ? INK_ACCENT : 0x1F2A241C);
        UiFx.triangle(g, collapseX + 6, collapseY + 5, 3, pickerOpen ? -2 : 2, INK_DIM);

        Minecraft minecraft = Minecraft.getInstance();
        // Without a player the frame and prompt are still drawn but the slot grid is skipped.
        if (minecraft.player == null) return null;

        int gridX = pickerGridLeft();
        // The hotbar sits 22 px above the body bottom and the three inventory rows stack above it,
        // 6 px apart from the hotbar, at an 18 px pitch.
        int hotbarY = bodyB - 18 - 4;
        Inventory inventory = minecraft.player.getInventory();
        List<Component> tooltip = null;

        g.enableScissor(contentL + 1, drawerTop + 15, contentR - 1, bodyB - 1);

        // Inventory rows 1-3 above the hotbar.
        for (int r = 0; r < 3; r++) {
            // Example: row 0 lies at hotbarY-60, row 2 at hotbarY-24; any row whose top would fall
            // under the drawer label is skipped.
            int y = hotbarY - 6 - (3 - r) * SLOT;
            if (y < drawerTop + 15) continue; // hidden under the drawer's label
            for (int c = 0; c < 9; c++) {
                // Main inventory slots 9 to 35 go row by row; pickerSlotAt returns the same
                // 9+r*9+c mapping for clicks.
                int slot = 9 + r * 9 + c;
                ItemStack stack = inventory.getItem(slot);
                boolean hovered = renderSlot(g, stack, gridX + c * SLOT, y, mouseX, mouseY);
                if (hovered && !stack.isEmpty()) {
                    tooltip = getTooltipFromItem(minecraft, stack);
                }
            }
        }

        // Hotbar below the inventory rows.
        if (hotbarY >= drawerTop + 15) {
            for (int c = 0; c < 9; c++) {
                ItemStack stack = inventory.getItem(c);
                boolean hovered = renderSlot(g, stack, gridX + c * SLOT, hotbarY, mouseX, mouseY);
                if (hovered && !stack.isEmpty()) {
                    tooltip = getTooltipFromItem(minecraft, stack);
                }
            }
        }
        g.disableScissor();
        return tooltip;
    }

    /** The drawer's 9-slot grid, centred in the content width with at least 8 px inset. */
    private int pickerGridLeft() {
        // 162 px is nine 18 px slots. Example: content width 618 places the grid 228 px in; on a
        // narrow page the grid starts 8 px in.
        return contentL + Math.max(8, ((contentR - contentL) - 162) / 2);
    }

    /** A recessed slot. Returns whether the cursor is over it this frame. */
    private boolean renderSlot(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        // Hover is tested on the 16 px item area while the well is 18 px, so the 1 px border ring
        // does not count as hovering.
        boolean hover = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
        UiFx.sunken(g, x - 1, y - 1, 18, 18, hover ? PAPER : 0xFFCEC0A0);
        if (!stack.isEmpty()) {
            g.renderItem(stack, x, y);
            g.renderItemDecorations(font, stack, x, y);

            // On your manifest: a brass notch in the corner.
            if (isOnManifest(stack)) {
                // Two small strips form a corner notch on any slot whose resource is already used
                // by a configured line.
                g.fill(x + 13, y - 1, x + 17, y + 1, INK_ACCENT);
                g.fill(x + 15, y - 1, x + 17, y + 3, INK_ACCENT);
            }
            // Slots holding the hovered line's cargo glow.
            if (linkedHighlight != null && linkedHighlight.equals(resourceOf(stack))) {
                // Glow alpha pulses between 140 and 230 on the outline over a fixed faint fill.
                int gold = UiFx.withAlpha(INK_ACCENT, Math.round(140f + 90f * UiFx.pulse01(frameTime, 0.3f)));
                g.fill(x - 1, y - 1, x + 17, y + 17, UiFx.withAlpha(INK_ACCENT, 46));
                UiFx.outline(g, x - 2, y - 2, 20, 20, gold);
            }
        }
        if (hover) {
            UiFx.outline(g, x - 1, y - 1, 18, 18, INK_ACCENT);
        }
        return hover;
    }

    private static ResourceLocation resourceOf(ItemStack stack) {
        // A stack that contains fluid resolves to the fluid's id, so a filled bucket matches fluid
        // lines; everything else resolves to its item id.
        FluidStack fluid = FluidUtil.getFluidContained(stack).orElse(FluidStack.EMPTY);
        return fluid.isEmpty()
                ? BuiltInRegistries.ITEM.getKey(stack.getItem())
                : BuiltInRegistries.FLUID.getKey(fluid.getFluid());
    }

    private boolean isOnManifest(ItemStack stack) {
        // A linear scan over the lines for each slot and frame: at most 36 slots against 32 lines.
        ResourceLocation id = resourceOf(stack);
        if (id == null) return false;
        for (FreightManifestLine line : lines) {
            if (line.hasSelection() && id.equals(line.getResourceId())) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // Orders tab
    // =========================================================================

    private List<Component> renderOrdersTab(GuiGraphics g, int mouseX, int mouseY) {
        int width = contentR - contentL;
        UiFx.plate(g, contentL, summaryTop, width, summaryBottom - summaryTop, HIGHLIGHT, 0x1F2A241C);

        int total = deliveryBoard.getTotalOrders();
        int done = deliveryBoard.getCompletedOrders();
        int hidden = deliveryBoard.getDismissedOrders();
        float shown = roll("board.done", done, 0.2f);

        // The label stops 270 px before the right edge, leaving space for the three board buttons
        // drawn in the same band.
        UiFx.sectionLabel(g, font, "Saved station board", contentL + 8, summaryTop + 6, contentR - 270);
        String line1 = total == 0
                ? "No orders saved: finish the draft, then press Publish."
                : Math.max(0, total - hidden) + " active, " + hidden + " archived";
        g.drawString(font, line1, contentL + 8, summaryTop + 18,
                total > 0 && done >= total ? 0xFF2E7538 : INK, false);
        if (total > 0) {
            // The gauge is capped at 260 px and keeps 280 px free on the right.
            UiFx.gauge(g, contentL + 8, summaryTop + 29, Math.min(260, width - 280), 6,
                    UiFx.clamp01(shown / total),
                    done >= total ? 0xFF2E7538 : 0xFF97620F,
                    deliveryBoard.isTrainPresent() && done < total, frameTime);
        }
        g.drawString(font, trim(deliveryBoard.getSummaryStatus(), width - 24),
                contentL + 8, summaryBottom - 12, INK_FAINT, false);

        // Dismissed orders are left out of the table; Show hidden brings them back through the
        // server.
        List<DeliveryOrderLineView> orders = activeOrderRows();
        int tableH = rowsBottom - rowsTop;
        UiFx.plate(g, contentL, rowsTop, width, tableH, HIGHLIGHT, 0x1F2A241C);

        if (orders.isEmpty()) {
            // An empty queue and a missing saved manifest get different messages.
            String title = total > 0 ? "No active orders." : "No delivery orders yet.";
            String detail = total > 0
                    ? "Completed receipts remain available on the Cargo history."
                    : "Orders appear here once a manifest is applied to the station.";
            g.drawString(font, title, contentL + 10, rowsTop + 12, INK_DIM, false);
            g.drawString(font, detail, contentL + 10, rowsTop + 24, INK_FAINT, false);
            return null;
        }

        // Example: a 200 px table fits (196)/32 = 6 rows; handleOrderClick and mouseScrolled use
        // the same arithmetic.
        int visible = Math.max(1, (tableH - 4) / ROW_ORDER);
        orderScroll = Math.max(0, Math.min(orderScroll, Math.max(0, orders.size() - visible)));
        List<Component> tooltip = null;

        g.enableScissor(contentL + 1, rowsTop + 1, contentR - 1, rowsBottom - 1);
        for (int row = 0; row < visible; row++) {
            int orderIndex = orderScroll + row;
            if (orderIndex >= orders.size()) break;
            // Rows start 2 px below the table top; handleOrderClick subtracts the same offset.
            int y = rowsTop + 2 + row * ROW_ORDER;
            List<Component> rowTip = renderOrderRow(g, orders.get(orderIndex), y, mouseX, mouseY, row > 0);
            if (rowTip != null) tooltip = rowTip;
        }
        g.disableScissor();

        renderScrollHint(g, contentR - 5, rowsTop, rowsBottom, orderScroll > 0,
                orderScroll + visible < orders.size());
        return tooltip;
    }

    private List<Component> renderOrderRow(GuiGraphics g, DeliveryOrderLineView order, int y,
                                           int mouseX, int mouseY, boolean divider) {
        int left = contentL;
        int right = contentR;
        // Hover covers the whole row, matching the area where handleOrderClick consumes clicks.
        if (mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_ORDER) {
            g.fill(left + 1, y, right - 1, y + ROW_ORDER, 0x12000000);
        }
        if (divider) {
            UiFx.hairline(g, left + 8, y, right - left - 16, 0x1F2A241C);
        }

        // Brief green flash when the order completes.
        float flash = orderCompleteFlash.getOrDefault(order.getLineId(), 0f);
        // The flash tint peaks at alpha 46 and eases out with the decaying flash value.
        if (flash > 0f) {
            g.fill(left + 1, y, right - 1, y + ROW_ORDER,
                    UiFx.withAlpha(0xFF2E7538, Math.round(UiFx.easeOut(flash) * 46f)));
        }

        // Stripe priority: dismissed, complete, partly delivered, then untouched.
        g.fill(left + 5, y + 5, left + 8, y + ROW_ORDER - 5,
                order.isDismissed() ? INK_FAINT : order.isComplete() ? 0xFF2E7538
                        : order.getDeliveredAmount() > 0 ? 0xFF97620F : INK_DIM);

        if (!order.getDisplayStack().isEmpty()) {
            g.renderItem(order.getDisplayStack(), left + 12, y + 4);
        }
        // Hide sits 8 px from the right edge and Reset/Done 5 px left of it; handleOrderClick
        // computes the same positions from contentR-8.
        int buttonW = 46, hideW = 40;
        int hideX = right - 8 - hideW;
        int resetX = hideX - 5 - buttonW;
        int textL = left + 32;
        int nameColor = order.isDismissed() ? INK_FAINT : INK;
        int directionColor = directionColor(order.getOperation());

        UiFx.triangle(g, textL, y + 4, 3, order.getOperation() == ManifestOperation.LOAD ? 1 : -1, directionColor);
        // A badge naming the reset rhythm.
        String badge = order.getResetMode().getBadgeLabel(order.getResetIntervalValue());
        int badgeW = UiFx.chipWidth(font, badge);
        int badgeX = resetX - badgeW - 8;
        UiFx.chip(g, font, badgeX, y + 2, badge, HIGHLIGHT, INK_DIM);
        int titleLeft = textL + 8;
        // DONE marks a complete order and NEXT the first unfinished visible order on the board;
        // the chip pushes the title right by its width plus 4.
        String queueState = order.isComplete() ? "DONE" : isNextActiveOrder(order) ? "NEXT" : null;
        if (queueState != null) {
            int stateColor = order.isComplete() ? 0xFF2E7538 : INK_ACCENT;
            int stateW = UiFx.chipWidth(font, queueState);
            UiFx.chip(g, font, titleLeft, y + 2, queueState, HIGHLIGHT, stateColor);
            titleLeft += stateW + 4;
        }
        int titleRight = badgeX - 5;
        g.drawString(font, trim(order.getDisplayName(), titleRight - titleLeft),
                titleLeft, y + 3, nameColor, false);

        // Line 2: an eased progress bar plus the amounts.
        String amounts = FreightManifestLogic.formatAmount(order.getCargoKind(), order.getDeliveredAmount())
                + " / " + FreightManifestLogic.formatAmount(order.getCargoKind(), order.getTargetAmount());
        // The bar spans from the text column to just before the amounts and is drawn only if the
        // target is positive and the bar would be more than 40 px long.
        int barRight = resetX - 12 - font.width(amounts) - 6;
        if (order.getTargetAmount() > 0 && barRight > textL + 40) {
            float target = UiFx.clamp01(order.getDeliveredAmount() / (float) order.getTargetAmount());
            // The eased fraction is shown; an order not yet tracked falls back to its real ratio.
            float shownProgress = orderProgressAnim.getOrDefault(order.getLineId(), target);
            boolean filling = !order.isComplete() && !order.isDismissed() && deliveryBoard.isTrainPresent();
            UiFx.gauge(g, textL, y + 15, barRight - textL, 6, shownProgress,
                    order.isDismissed() ? INK_FAINT : order.isComplete() ? 0xFF2E7538 : directionColor,
                    filling, frameTime);
            g.drawString(font, amounts, barRight + 6, y + 14, nameColor, false);
        }

        String status = order.getStatusText();
        StringBuilder second = new StringBuilder(status);
        if (order.getFreightAmount() > 0) {
            second.append("  \u00b7  on train ").append(FreightManifestLogic.formatAmount(order.getCargoKind(), order.getFreightAmount()));
        }
        if (order.getTicksUntilReset() > 0) {
            second.append("  \u00b7  resets in ").append(FreightManifestLogic.formatTicks(order.getTicksUntilReset()));
        }
        if (!order.isComplete() && !order.isDismissed()) {
            UiFx.RateTracker tracker = rates.get(order.getLineId());
            // With no tracker the estimate is -1; only positive estimates are added as time left.
            long eta = tracker == null ? -1 : tracker.estimate(order.getTargetAmount() - order.getDeliveredAmount());
            if (eta > 0) {
                second.append("  \u00b7  ~").append(FreightManifestLogic.formatTicks(eta)).append(" left");
            }
        }
        g.drawString(font, trim(second.toString(), resetX - textL - 8), textL, y + 24, INK_FAINT, false);

        // Reset/Done is always clickable; Show/Hide only for complete or dismissed orders,
        // matching the click handler's condition.
        miniButton(g, resetX, y + 7, buttonW, order.isComplete() ? "Reset" : "Done", true, mouseX, mouseY);
        miniButton(g, hideX, y + 7, hideW, order.isDismissed() ? "Show" : "Hide",
                order.isComplete() || order.isDismissed(), mouseX, mouseY);

        // The tooltip band runs from y+7 to y+23, matching the 16 px mini buttons drawn at y+7.
        if (mouseY >= y + 7 && mouseY < y + 23) {
            if (mouseX >= resetX && mouseX < resetX + buttonW) {
                return List.of(
                        Component.literal(order.isComplete() ? "Reset this order cycle" : "Mark complete for this cycle"),
                        Component.literal(order.isComplete()
                                ? "Clears progress and reopens the line." : "Use when this order was satisfied outside live tracking.")
                                .withStyle(ChatFormatting.GRAY));
            }
            if ((order.isComplete() || order.isDismissed()) && mouseX >= hideX && mouseX < hideX + hideW) {
                return List.of(
                        Component.literal(order.isDismissed() ? "Show hidden order again" : "Hide this completed order"),
                        Component.literal(order.isDismissed()
                                ? "Bring the line back into the visible list."
                                : "Keeps the board tidy for this cycle only.").withStyle(ChatFormatting.GRAY));
            }
        }
        return null;
    }

    private int directionColor(ManifestOperation operation) {
        return operation == ManifestOperation.LOAD ? 0xFF1E6E86 : 0xFF5A7A1E;
    }

    // =========================================================================
    // Cargo tab: live cargo table and history
    // =========================================================================

    private List<Component> renderCargoTab(GuiGraphics g, int mouseX, int mouseY) {
        int width = contentR - contentL;
        UiFx.plate(g, contentL, summaryTop, width, summaryBottom - summaryTop, HIGHLIGHT, 0x1F2A241C);

        // Any non-ITEM kind counts toward the fluid types.
        int itemTypes = 0, fluidTypes = 0;
        for (CargoRow row : cargoRows) {
            if (row.kind == ManifestCargoKind.ITEM) itemTypes++;
            else fluidTypes++;
        }
        // The preview is built from the draft lines, so the status line reflects unpublished edits
        // against the current cargo view.
        FreightManifestEvaluationResult preview = getPreviewEvaluation();

        UiFx.sectionLabel(g, font, "Live cargo", contentL + 8, summaryTop + 6, contentR - 8);
        String line1 = cargoView.isTrainPresent()
                ? cargoView.getTrainName() + "  \u00b7  " + cargoView.getCarriageCount() + " carriages"
                : "No train in the berth \u2014 showing the manifest's own targets";
        g.drawString(font, trim(line1, width - 24), contentL + 8, summaryTop + 18,
                cargoView.isTrainPresent() ? INK : INK_DIM, false);

        String line2 = itemTypes + " item types  \u00b7  " + fluidTypes + " fluid types  \u00b7  "
                + preview.getStatusMessage();
        g.drawString(font, trim(line2, width - 24), contentL + 8, summaryBottom - 12,
                getPreviewStatusColor(preview), false);

        // The expanded history takes the whole width and hides the table.
        if (historyExpanded) {
            // The expanded history uses the full content width and the table is not drawn at all.
            return renderHistory(g, mouseX, mouseY, contentL, contentR, true);
        }

        List<Component> tableTip = renderCargoTable(g, mouseX, mouseY, contentL, cargoSplitX);
        List<Component> historyTip = renderHistory(g, mouseX, mouseY, historyL, contentR, false);
        return tableTip != null ? tableTip : historyTip;
    }

    private List<Component> renderCargoTable(GuiGraphics g, int mouseX, int mouseY, int left, int right) {
        int width = right - left;
        int height = rowsBottom - rowsTop;
        UiFx.plate(g, left, rowsTop, width, height, HIGHLIGHT, 0x1F2A241C);

        // Column boundaries, shared by the header and rows.
        int colHold = left + width * 13 / 20;
        // Columns end at 65% and 85% of the table width and 8 px from its right edge. Example: a
        // 339 px table puts them at left+220, left+288 and left+331.
        int colOut = left + width * 17 / 20;
        int colIn = right - 8;

        UiFx.sectionLabel(g, font, "Resource", left + 8, rowsTop + 6, colHold - 60);
        g.drawString(font, "HOLD", colHold - font.width("HOLD"), rowsTop + 6, INK_FAINT, false);
        // Each flow column gets its direction arrow once, in the header.
        UiFx.triangle(g, colOut - 4, rowsTop + 7, 2, -1, 0xFF5A7A1E);
        UiFx.triangle(g, colIn - 4, rowsTop + 7, 2, 1, 0xFF1E6E86);

        int tableTop = rowsTop + 20;
        UiFx.hairline(g, left + 1, tableTop - 2, width - 2, 0x1F2A241C);

        if (cargoRows.isEmpty()) {
            g.drawString(font, "Nothing tracked yet.", left + 10, tableTop + 10, INK_DIM, false);
            return null;
        }

        // The table header takes 20 px, so rows fit in the remaining height at 20 px each.
        int visible = Math.max(1, (rowsBottom - tableTop - 2) / ROW_CARGO);
        cargoScroll = Math.max(0, Math.min(cargoScroll, Math.max(0, cargoRows.size() - visible)));
        CargoRow hovered = null;

        g.enableScissor(left + 1, tableTop, right - 1, rowsBottom - 1);
        for (int row = 0; row < visible; row++) {
            int index = cargoScroll + row;
            if (index >= cargoRows.size()) break;

            CargoRow cargo = cargoRows.get(index);
            int y = tableTop + row * ROW_CARGO;
            if (mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_CARGO) {
                g.fill(left + 1, y, right - 1, y + ROW_CARGO, 0x12000000);
                hovered = cargo;
            }
            if (row > 0) {
                UiFx.hairline(g, left + 8, y, width - 16, 0x1F2A241C);
            }

            // Goal stripe, split in two when the row has goals in both directions; rows
            // without a manifest goal get none.
            if (cargo.hasManifestGoal()) {
                int trackTop = y + 4;
                int trackBottom = y + ROW_CARGO - 4;
                // A row with targets both ways splits the stripe at its midpoint, one half per
                // direction.
                if (cargo.expectedToStation > 0 && cargo.expectedToTrain > 0) {
                    int split = (trackTop + trackBottom) / 2;
                    g.fill(left + 5, trackTop, left + 8, split, 0xFF5A7A1E);
                    g.fill(left + 5, split, left + 8, trackBottom, 0xFF1E6E86);
                } else {
                    g.fill(left + 5, trackTop, left + 8, trackBottom,
                            cargo.expectedToStation > 0 ? 0xFF5A7A1E : 0xFF1E6E86);
                }
            }
            if (!cargo.icon.isEmpty()) {
                g.renderItem(cargo.icon, left + 12, y + 1);
            }

            g.drawString(font, trim(cargo.name, colHold - left - 76),
                    left + 32, y + 4, cargo.hasManifestGoal() ? INK : INK_DIM, false);
            g.drawString(font, cargo.amountText(cargo.freightAmount),
                    colHold - font.width(cargo.amountText(cargo.freightAmount)), y + 4, INK_DIM, false);
            String out = cargo.amountText(cargo.toStationAmount);
            g.drawString(font, out, colOut - font.width(out), y + 4,
                    cargo.toStationAmount > 0 ? 0xFF5A7A1E : INK_FAINT, false);
            String in = cargo.amountText(cargo.toTrainAmount);
            g.drawString(font, in, colIn - font.width(in), y + 4,
                    cargo.toTrainAmount > 0 ? 0xFF1E6E86 : INK_FAINT, false);

            // Per-row delivery meter under the name: progress against its manifest line.
            if (cargo.hasManifestGoal()) {
                // Each direction counts only up to its own target, so overshoot one way cannot
                // cover a shortfall the other way. Example: targets 64 and 32 with 100 and 0 moved
                // give 64/96, about 0.67.
                int moved = Math.min(cargo.toStationAmount, cargo.expectedToStation)
                        + Math.min(cargo.toTrainAmount, cargo.expectedToTrain);
                int goal = cargo.expectedToStation + cargo.expectedToTrain;
                float frac = goal <= 0 ? 0f : UiFx.clamp01(moved / (float) goal);
                // The meter runs under the name up to 8 px before the HOLD column and is skipped
                // when that is 12 px or less.
                int barWidth = colHold - 8 - (left + 32);
                if (barWidth > 12) {
                    UiFx.sunken(g, left + 32, y + 14, barWidth, 3, 0xFFCEC0A0);
                    g.fill(left + 33, y + 15, left + 33 + Math.round((barWidth - 2) * frac),
                            y + 15 + 1, frac >= 1f ? 0xFF2E7538 : 0xFF97620F);
                }
            }
        }
        g.disableScissor();
        renderScrollHint(g, right - 5, tableTop, rowsBottom, cargoScroll > 0,
                cargoScroll + visible < cargoRows.size());

        // Only rows with a target get a tooltip, and it lists only the directions that have one.
        if (hovered != null && hovered.hasManifestGoal()) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(hovered.name));
            if (hovered.expectedToStation > 0) {
                lines.add(Component.literal("Unload target: "
                        + hovered.amountText(Math.min(hovered.toStationAmount, hovered.expectedToStation))
                        + " / " + hovered.amountText(hovered.expectedToStation))
                        .withStyle(ChatFormatting.GRAY));
            }
            if (hovered.expectedToTrain > 0) {
                lines.add(Component.literal("Load target: "
                        + hovered.amountText(Math.min(hovered.toTrainAmount, hovered.expectedToTrain))
                        + " / " + hovered.amountText(hovered.expectedToTrain))
                        .withStyle(ChatFormatting.GRAY));
            }
            return lines;
        }
        return null;
    }

    /**
     * The deliveries log. {@code expanded} uses taller rows and the full width, so titles and
     * details are trimmed less.
     */
    private List<Component> renderHistory(GuiGraphics g, int mouseX, int mouseY,
                                          int left, int right, boolean expanded) {
        int width = right - left;
        int height = rowsBottom - rowsTop;
        UiFx.plate(g, left, rowsTop, width, height, HIGHLIGHT, 0x1F2A241C);

        UiFx.sectionLabel(g, font, "History", left + 8, rowsTop + 6, right - 26);
        // The fold button sits at right-22 in both layouts, since the history always ends at the
        // content edge; handleCargoClick tests contentR-22.
        int foldX = right - 22;
        int foldY = rowsTop + 3;
        boolean foldHover = mouseX >= foldX && mouseX < foldX + 18
                && mouseY >= foldY && mouseY < foldY + 13;
        UiFx.plate(g, foldX, foldY, 18, 13, foldHover ? PAPER : HIGHLIGHT, foldHover ? INK_ACCENT : 0x1F2A241C);
        g.drawString(font, expanded ? "\u2013" : "+", foldX + 7, foldY + 3, INK_DIM, false);

        List<DeliveryOrderHistoryEntry> entries = deliveryBoard.getHistoryEntries();
        int listTop = rowsTop + 20;
        UiFx.hairline(g, left + 1, listTop - 2, width - 2, 0x1F2A241C);

        if (entries.isEmpty()) {
            g.drawString(font, "Nothing has happened yet.", left + 10, listTop + 10, INK_FAINT, false);
            return foldHover ? List.of(Component.literal(expanded ? "Collapse history" : "Expand history")) : null;
        }

        // The visible-row count must match mouseScrolled, which subtracts 22 px (the 20 px header
        // plus 2) before dividing by the same row height.
        int rowH = expanded ? ROW_HISTORY_BIG : ROW_HISTORY;
        int visible = Math.max(1, (rowsBottom - listTop - 2) / rowH);
        historyScroll = Math.max(0, Math.min(historyScroll, Math.max(0, entries.size() - visible)));

        // One continuous spine; each entry is a knot on it, so the timeline reads as a line.
        int spineX = left + 14;
        g.enableScissor(left + 1, listTop, right - 1, rowsBottom - 1);
        g.fill(spineX, listTop, spineX + 1, rowsBottom - 2, 0x1F2A241C);
        for (int row = 0; row < visible; row++) {
            int index = historyScroll + row;
            if (index >= entries.size()) break;
            DeliveryOrderHistoryEntry entry = entries.get(index);
            int y = listTop + row * rowH;
            // The switch over entry types has no default, so a new type fails to compile until it
            // gets a knot colour.
            int knot = switch (entry.getType()) {
                case COMPLETED, MANUAL_COMPLETE -> 0xFF2E7538;
                case SHOWN -> 0xFF2E7538;
                case HIDDEN -> INK_FAINT;
                case AUTO_RESET, MANUAL_RESET -> 0xFF97620F;
            };
            int knotY = y + 6;
            g.fill(spineX - 2, knotY - 2, spineX + 3, knotY + 3, HIGHLIGHT);
            g.fill(spineX - 1, knotY - 1, spineX + 2, knotY + 2, knot);

            // Age is the board's current tick minus the entry tick, floored at zero so an entry
            // stamped later than the board's tick reads as zero.
            String when = FreightManifestLogic.formatTicks(
                    Math.max(0, deliveryBoard.getCurrentTick() - entry.getTick()));
            g.drawString(font, when, right - 8 - font.width(when), y + 2, INK_FAINT, false);
            int titleRight = (right - 8) - font.width(when) - 8;

            // Expanded rows put the detail 14 px down in darker ink; normal rows use 12 px and the
            // faintest ink.
            if (expanded) {
                g.drawString(font, trim(entry.getTitle(), titleRight - (spineX + 8)),
                        spineX + 8, y + 2, knot, false);
                g.drawString(font, trim(entry.getDetail(), right - 8 - (spineX + 8)),
                        spineX + 8, y + 14, INK_DIM, false);
            } else {
                g.drawString(font, trim(entry.getTitle(), titleRight - (spineX + 8)),
                        spineX + 8, y + 2, knot, false);
                g.drawString(font, trim(entry.getDetail(), right - 8 - (spineX + 8)),
                        spineX + 8, y + 12, INK_FAINT, false);
            }
        }
        g.disableScissor();
        renderScrollHint(g, right - 5, listTop, rowsBottom, historyScroll > 0,
                historyScroll + visible < entries.size());
        return foldHover ? List.of(Component.literal(expanded ? "Collapse history" : "Expand history")) : null;
    }

    // =========================================================================
    // Shared drawing
    // =========================================================================

    private void text(GuiGraphics g, String s, int x, int y, int color) {
        g.drawString(font, s, x, y, color, false);
    }

    /**
     * Returns "" when there is no room. Otherwise it cuts the text to the width minus the ellipsis
     * and appends "…", so the result never exceeds maxWidth.
     */
    private String trim(String s, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (font.width(s) <= maxWidth) return s;
        return font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width("\u2026"))) + "\u2026";
    }

    private String shortNumber(int value) {
        // Only exact thousands are shortened: 64000 becomes "64k" but 1500 stays "1500".
        if (value >= 1000 && value % 1000 == 0) {
            return (value / 1000) + "k";
        }
        return Integer.toString(value);
    }

    private void segmented(GuiGraphics g, int left, int top, int width, int height,
                           String[] labels, int selected, int mouseX, int mouseY,
                           int accent, boolean enabled) {
        UiFx.sunken(g, left, top, width, height, 0xFFCEC0A0);
        int segments = labels.length;
        for (int i = 0; i < segments; i++) {
            // Integer partition so the segments exactly fill the control.
            int x = left + 1 + ((width - 2) * i) / segments;
            // The integer partition fills the inner width exactly. Example: width 100 with 5
            // segments gives starts 0, 19, 39, 58, 78 and widths 19, 20, 19, 20, 20.
            int w = left + 1 + ((width - 2) * (i + 1)) / segments - x;
            boolean chosen = i == selected;
            boolean hover = enabled && mouseX >= x && mouseX < x + w
                    && mouseY >= top && mouseY < top + height;
            if (chosen) {
                UiFx.raised(g, x, top + 1, w, height - 2, HIGHLIGHT);
                // The one colour accent that survives, as a tiny data mark.
                g.fill(x, top + 1, x + w, top + 3, accent);
            } else if (hover) {
                g.fill(x, top + 1, x + w, top + height - 1, 0x1AFFFFFF);
            }
            if (i > 0 && !chosen) {
                // A rule separates the segments.
                g.fill(x, top + 3, x + 1, top + height - 3, 0x1F2A241C);
            }
            String label = trim(labels[i], w - 6);
            g.drawString(font, label, x + (w - font.width(label)) / 2, top + (height - 8) / 2,
                    chosen ? INK : INK_DIM, false);
        }
        // A disabled control is hatched over, and its hover highlight is already suppressed.
        if (!enabled) {
            UiFx.hatch(g, left + 1, top + 1, width - 2, height - 2, 0x18000000, 4);
        }
    }

    private int segmentAt(int left, int top, int width, int height, int segments, double mouseX, double mouseY) {
        // Returns -1 outside the control, and segment indices in the order segmented() draws them.
        if (mouseY < top || mouseY >= top + height || mouseX < left || mouseX >= left + width) {
            return -1;
        }
        for (int i = 0; i < segments; i++) {
            // Must mirror segmented()'s partition exactly, or hits land one segment off.
            int x = left + 1 + ((width - 2) * i) / segments;
            int w = left + 1 + ((width - 2) * (i + 1)) / segments - x;
            if (mouseX >= x && mouseX < x + w) return i;
        }
        return -1;
    }

    private void stepper(GuiGraphics g, int x, int y, String glyph, int mouseX, int mouseY) {
        // Steppers are 20 px squares; the click handler tests the same boxes at edX and
        // edX+edW-82.
        boolean hover = mouseX >= x && mouseX < x + 20 && mouseY >= y && mouseY < y + 20;
        UiFx.plate(g, x, y, 20, 20, hover ? PAPER : HIGHLIGHT, hover ? INK_ACCENT : 0x1F2A241C);
        g.drawString(font, glyph, x + (20 - font.width(glyph)) / 2, y + 6, INK, false);
    }

    private void miniButton(GuiGraphics g, int x, int y, int width, String label, boolean active,
                            int mouseX, int mouseY) {
        int height = 16;
        // An inactive button gets faded fill and ink and never shows hover.
        boolean hover = active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        UiFx.plate(g, x, y, width, height, active ? (hover ? PAPER : HIGHLIGHT) : PAPER_FADE,
                active ? (hover ? INK_ACCENT : 0x1F2A241C) : 0x1F2A241C);
        g.drawString(font, label, x + (width - font.width(label)) / 2, y + 4,
                active ? INK : INK_FAINT, false);
    }

    private void renderScrollHint(GuiGraphics g, int x, int top, int bottom, boolean up, boolean down) {
        // Hint arrows pulse between 55% and 100% of the dim ink's alpha.
        float pulse = 0.55f + 0.45f * UiFx.pulse01(frameTime, 0.14f);
        if (up) {
            UiFx.triangle(g, x, top + 3, 2, 2, UiFx.multiplyAlpha(INK_DIM, pulse));
        }
        if (down) {
            UiFx.triangle(g, x, bottom - 7, 2, -2, UiFx.multiplyAlpha(INK_DIM, pulse));
        }
    }

    // =========================================================================
    // Input
    // =========================================================================

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Ctrl+S works everywhere, Enter commits a focused field and drops focus, and every other
        // key goes to the focused field before any shortcut is considered.
        boolean editingField = getFocused() instanceof EditBox box && box.isFocused();
        boolean ctrl = Screen.hasControlDown();

        if (ctrl && keyCode == GLFW.GLFW_KEY_S) {
            triggerSave();
            return true;
        }
        if (editingField && keyCode == GLFW.GLFW_KEY_ENTER) {
            applyEditorInputs();
            setFocused(null);
            return true;
        }
        if (editingField) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        // Ctrl+N and Ctrl+D consume the key even when nothing is added, for example on another tab
        // or at the 32-line cap.
        if (ctrl && canEdit) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_N -> {
                    if (currentTab == Tab.MANIFEST
                            && lines.size() < 32) addLine();
                    return true;
                }
                case GLFW.GLFW_KEY_D -> {
                    if (currentTab == Tab.MANIFEST && hasSelection()
                            && lines.size() < 32) {
                        duplicateSelectedLine();
                    }
                    return true;
                }
            }
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> {
                cycleTab(keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
                return true;
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                // moveSelection returns false only on the Manifest tab with no lines, and then the
                // key falls through to the default handling.
                if (moveSelection(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)) {
                    return true;
                }
            }
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> {
                if (adjustSelectedAmount(-1)) return true;
            }
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> {
                if (adjustSelectedAmount(1)) return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (currentTab == Tab.MANIFEST && canEdit && hasSelection()) {
                    removeSelectedLine();
                    return true;
                }
            }
            case GLFW.GLFW_KEY_SPACE -> {
                // Space toggles the drawer only while nothing has focus, so typing a space into a
                // field never reaches here.
                if (currentTab == Tab.MANIFEST && getFocused() == null) {
                    pickerOpen = !pickerOpen;
                    playPaper(SoundEvents.BOOK_PAGE_TURN, pickerOpen ? 1.25f : 0.85f);
                    return true;
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void cycleTab(int direction) {
        Tab[] tabs = Tab.values();
        // floorMod wraps both ways: MANIFEST with -1 gives index 2, CARGO.
        int index = Math.floorMod(currentTab.ordinal() + direction, tabs.length);
        if (tabs[index] == currentTab) return;
        // Typed values are committed before the switch because init nulls the inputs, and anything
        // still uncommitted would be lost.
        applyEditorInputs();
        currentTab = tabs[index];
        LAST_OPENED_TAB = currentTab;
        tabFade = 0f;
        playPaper(SoundEvents.BOOK_PAGE_TURN, 1.0f);
        rebuildWidgets();
    }

    /** Arrow keys walk the lines on the Manifest tab and scroll the other tabs' rows. */
    private boolean moveSelection(int direction) {
        // Committing the fields must precede the index change, because applyEditorInputs writes
        // into whichever line is currently selected.
        if (currentTab == Tab.MANIFEST) {
            if (lines.isEmpty()) return false;
            applyEditorInputs();
            int next = Math.max(0, Math.min(lines.size() - 1, selectedIndex + direction));
            if (next == selectedIndex) return true;
            selectedIndex = next;
            ensureSelectionVisible();
            playPaper(SoundEvents.UI_LOOM_SELECT_PATTERN, 0.95f);
            rebuildWidgets();
            return true;
        }
        switch (currentTab) {
            // Offsets are only floored here; the next render clamps the upper end against the real
            // row count.
            case ORDERS -> orderScroll = Math.max(0, orderScroll + direction);
            case CARGO -> {
                if (historyExpanded) historyScroll = Math.max(0, historyScroll + direction);
                else cargoScroll = Math.max(0, cargoScroll + direction);
            }
            default -> {
            }
        }
        return true;
    }

    /** -/+ step the selected line's amount: 1/100 units, 10x with Shift. */
    private boolean adjustSelectedAmount(int direction) {
        // Example: a fluid line steps by 100, or 1000 with Shift; an item line by 1, or 10.
        // setAmount keeps the result at least 1.
        FreightManifestLine line = getSelectedLine();
        if (line == null || !canEdit || currentTab != Tab.MANIFEST) return false;
        int step = line.getCargoKind() == ManifestCargoKind.FLUID ? 100 : 1;
        if (Screen.hasShiftDown()) step *= 10;
        setAmount(line, line.getAmount() + step * direction);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Layout is redone first, because the geometry may be stale if the window changed since
        // the last frame.
        layout();

        // Tabs are tested before any page content, since the strip sits above the body and its
        // clicks switch pages.
        if (handleTabClick(mouseX, mouseY)) return true;

        boolean handled = switch (currentTab) {
            case MANIFEST -> handleManifestClick(mouseX, mouseY);
            case ORDERS -> handleOrderClick(mouseX, mouseY);
            case CARGO -> handleCargoClick(mouseX, mouseY);
        };
        if (handled) return true;

        // Unhandled clicks reach the widgets through the default screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean handleTabClick(double mouseX, double mouseY) {
        // Any click inside the strip that lands on a tab is consumed, including a click on the tab
        // already open.
        if (mouseY < tabsT || mouseY >= tabsB) return false;
        int w = tabWidth();
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            int left = contentL + i * (w + 4);
            if (mouseX >= left && mouseX < left + w) {
                if (tabs[i] != currentTab) {
                    applyEditorInputs();
                    currentTab = tabs[i];
                    LAST_OPENED_TAB = currentTab;
                    tabFade = 0f;
                    playPaper(SoundEvents.BOOK_PAGE_TURN, 1.0f);
                    rebuildWidgets();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Hit order: the drawer fold button, then the line list, then the editor controls, and finally
     * the drawer slots.
     */
    private boolean handleManifestClick(double mouseX, double mouseY) {
        // Drawer collapse glyph.
        int foldX = contentR - 22;
        int foldY = drawerTop + 3;
        if (mouseX >= foldX && mouseX < foldX + 18 && mouseY >= foldY && mouseY < foldY + 13) {
            pickerOpen = !pickerOpen;
            playPaper(SoundEvents.BOOK_PAGE_TURN, pickerOpen ? 1.25f : 0.85f);
            return true;
        }

        // Line list.
        int rowsTop = listTop + 42;
        if (mouseX >= listL && mouseX < listR && mouseY >= rowsTop && mouseY < listBottom) {
            int index = lineScroll + (int) ((mouseY - rowsTop) / ROW_LINE);
            if (index >= 0 && index < lines.size() && index != selectedIndex) {
                applyEditorInputs();
                selectedIndex = index;
                playUiClick(1.0f);
                rebuildWidgets();
            }
            return true;
        }

        FreightManifestLine line = getSelectedLine();
        // Read-only users, the compact editor and an empty selection skip the editor controls
        // entirely.
        if (line == null || !canEdit || editorCompact) {
            return handlePickerClick(mouseX, mouseY);
        }

        // Direction segments.
        int dirWidth = segmentAt(edX, edDirY, edW, 20, 2, mouseX, mouseY);
        if (dirWidth >= 0) {
            ManifestOperation next = dirWidth == 0 ? ManifestOperation.UNLOAD : ManifestOperation.LOAD;
            if (next != line.getOperation()) {
                line.setOperation(next);
                // The cargo rows are rebuilt because direction decides which expected-amount map
                // the line contributes to.
                refreshCargoRows();
                markDirty();
                playUiClick(1.05f);
                rebuildWidgets();
            }
            return true;
        }

        // Reset rhythm.
        DeliveryOrderResetMode[] resets = DeliveryOrderResetMode.values();
        int resetWidth = segmentAt(edX, edResetY, edW, 20, resets.length, mouseX, mouseY);
        if (resetWidth >= 0) {
            if (resets[resetWidth] != line.getResetMode()) {
                line.setResetMode(resets[resetWidth]);
                // Switching to an interval mode with no interval set gives it 1, so the line stays
                // configured.
                if (resets[resetWidth].isIntervalBased() && line.getResetIntervalValue() <= 0) {
                    line.setResetIntervalValue(1);
                }
                markDirty();
                playUiClick(1.05f);
                rebuildWidgets();
            }
            return true;
        }

        // Amount steppers and presets sit outside the typing field, which is a recessed well.
        if (mouseY >= edAmountY && mouseY < edAmountY + 20) {
            // Steps match the keyboard: 100 for fluids and 1 for items, ten times that with Shift.
            int step = line.getCargoKind() == ManifestCargoKind.FLUID ? 100 : 1;
            if (Screen.hasShiftDown()) step *= 10;
            if (mouseX >= edX && mouseX < edX + 20) {
                setAmount(line, line.getAmount() - step);
                return true;
            }
            // The plus stepper occupies 20 px starting at edX+edW-82, matching where renderEditor
            // draws it.
            if (mouseX >= edX + edW - 82 && mouseX < edX + edW - 62) {
                setAmount(line, line.getAmount() + step);
                return true;
            }
            int[] presets = amountPresets(line.getCargoKind());
            for (int i = 0; i < presets.length; i++) {
                int x = edX + edW - 60 + i * 20;
                if (mouseX >= x && mouseX < x + 18) {
                    // A preset replaces the amount outright rather than adding to it.
                    setAmount(line, presets[i]);
                    return true;
                }
            }
        }

        // Anything not hit above may still be a drawer slot.
        return handlePickerClick(mouseX, mouseY);
    }

    private void setAmount(FreightManifestLine line, int amount) {
        // Amounts are floored at 1; the click sound plays even when nothing changed.
        int next = Math.max(1, amount);
        if (line.getAmount() != next) {
            line.setAmount(next);
            syncAmountInputFromSelection();
            refreshCargoRows();
            markDirty();
        }
        playUiClick(1.15f);
    }

    private boolean handlePickerClick(double mouseX, double mouseY) {
        // Every click inside the drawer is consumed, even ones that do nothing, so it never
        // reaches widgets behind.
        if (mouseY < drawerTop || mouseY >= bodyB) return false;
        if (!canEdit || !hasSelection()) return true;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return true;

        int slot = pickerSlotAt(mouseX, mouseY);
        if (slot < 0) return true;

        ItemStack source = minecraft.player.getInventory().getItem(slot);
        if (source.isEmpty()) return true;

        // Typed values are applied before a Shift-append changes the selection, so they land on
        // the line they were typed for.
        applyEditorInputs();

        FreightManifestLine selected = getSelectedLine();
        // Shift-click appends a line with the same direction and reset rule, if there is room,
        // and the chosen stack then goes to whichever line is selected.
        if (Screen.hasShiftDown()
                && selected != null
                && selected.hasSelection()
                && lines.size() < 32) {
            // The appended line copies the selected line's direction, reset mode and interval, and
            // becomes the selection that receives the stack.
            FreightManifestLine added = new FreightManifestLine();
            added.setOperation(selected.getOperation());
            added.setResetMode(selected.getResetMode());
            added.setResetIntervalValue(selected.getResetIntervalValue());
            lines.add(added);
            selectedIndex = lines.size() - 1;
            ensureSelectionVisible();
        }
        FreightManifestLine line = getSelectedLine();

        // The captured stack is a one-count copy, so the player's inventory stack is not the one
        // stored on the line.
        ItemStack captured = source.copy();
        captured.setCount(1);

        // A stack holding fluid makes a fluid line for that fluid; any other stack makes an item
        // line for its item.
        FluidStack fluid = FluidUtil.getFluidContained(captured).orElse(FluidStack.EMPTY);
        if (!fluid.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid.getFluid());
            if (id != null) {
                line.setSelection(ManifestCargoKind.FLUID, id, captured);
            }
        } else {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(captured.getItem());
            if (id != null) {
                line.setSelection(ManifestCargoKind.ITEM, id, captured);
            }
        }

        playPaper(SoundEvents.UI_LOOM_SELECT_PATTERN, 1.15f);
        refreshCargoRows();
        markDirty();
        rebuildWidgets();
        return true;
    }

    /** Which player-inventory slot is under the cursor, or -1. */
    private int pickerSlotAt(double mouseX, double mouseY) {
        // Uses the same grid origin and row positions as renderPicker, so clicks map to the slots
        // drawn.
        int gridX = pickerGridLeft();
        int hotbarY = bodyB - 18 - 4;

        int col = (int) ((mouseX - gridX) / SLOT);
        // mouseX < gridX is tested separately because casting a small negative quotient truncates
        // to 0: 5 px left of the grid gives -0.27, which becomes column 0.
        if (col < 0 || col > 8 || mouseX < gridX) return -1;

        // Slots are 16 px tall on an 18 px pitch, so clicks in the 2 px gaps hit nothing.
        if (hotbarY >= drawerTop + 15 && mouseY >= hotbarY && mouseY < hotbarY + 16) {
            return col;
        }
        for (int row = 0; row < 3; row++) {
            int y = hotbarY - 6 - (3 - row) * SLOT;
            if (y >= drawerTop + 15 && mouseY >= y && mouseY < y + 16) {
                return 9 + row * 9 + col;
            }
        }
        return -1;
    }

    private boolean handleOrderClick(double mouseX, double mouseY) {
        List<DeliveryOrderLineView> orders = activeOrderRows();
        // Once inside the row area, every click is consumed even if it misses the buttons.
        if (orders.isEmpty() || mouseX < contentL || mouseX >= contentR
                || mouseY < rowsTop + 2 || mouseY >= rowsBottom) {
            return false;
        }
        int row = (int) ((mouseY - (rowsTop + 2)) / ROW_ORDER);
        int index = orderScroll + row;
        if (index < 0 || index >= orders.size()) return true;

        DeliveryOrderLineView order = orders.get(index);
        int y = rowsTop + 2 + row * ROW_ORDER;
        int buttonW = 46, hideW = 40;
        int right = contentR - 8;
        // Same geometry as renderOrderRow: Hide at contentR-48 and Reset/Done 51 px left of it.
        int hideX = right - hideW;
        int resetX = hideX - 5 - buttonW;

        if (mouseY >= y + 7 && mouseY < y + 23) {
            if (mouseX >= resetX && mouseX < resetX + buttonW) {
                // Reset starts a new cycle for a complete order; Done marks an incomplete one
                // complete.
                DeliveryOrderAction action = order.isComplete()
                        ? DeliveryOrderAction.RESET_CYCLE : DeliveryOrderAction.MARK_COMPLETE;
                playUiClick(order.isComplete() ? 0.9f : 1.1f);
                PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(
                        blockPos, order.getLineId(), action));
                return true;
            }
            if ((order.isComplete() || order.isDismissed()) && mouseX >= hideX && mouseX < hideX + hideW) {
                playUiClick(order.isDismissed() ? 1.0f : 0.95f);
                PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(
                        blockPos, order.getLineId(), DeliveryOrderAction.TOGGLE_DISMISSED));
                return true;
            }
        }
        return true;
    }

    private boolean handleCargoClick(double mouseX, double mouseY) {
        int foldX = contentR - 22;
        int foldY = rowsTop + 3;
        if (mouseX >= foldX && mouseX < foldX + 18 && mouseY >= foldY && mouseY < foldY + 13) {
            historyExpanded = !historyExpanded;
            // The scroll offset is clamped again because expanding and collapsing change the
            // history's row height.
            clampHistoryScroll();
            playUiClick(historyExpanded ? 1.05f : 0.95f);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        layout();
        // Positive scrollY (wheel up) yields +1, and each offset subtracts it, so wheel up moves
        // toward the top of the list.
        int direction = (int) Math.signum(scrollY);
        if (direction == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);

        switch (currentTab) {
            case MANIFEST -> {
                int rowsTop = listTop + 42;
                if (mouseX >= listL && mouseX < listR && mouseY >= rowsTop && mouseY < listBottom) {
                    // The offset is clamped right away using the same visible-row count the list
                    // renders with.
                    lineScroll = Math.max(0, Math.min(Math.max(0, lines.size() - listRows), lineScroll - direction));
                    return true;
                }
            }
            case ORDERS -> {
                if (mouseY >= rowsTop && mouseY < rowsBottom && mouseX >= contentL && mouseX < contentR) {
                    int visible = Math.max(1, (rowsBottom - rowsTop - 4) / ROW_ORDER);
                    orderScroll = Math.max(0, Math.min(Math.max(0, activeOrderRows().size() - visible),
                            orderScroll - direction));
                    return true;
                }
            }
            case CARGO -> {
                if (mouseY < rowsTop || mouseY >= rowsBottom) break;
                int rowH = historyExpanded ? ROW_HISTORY_BIG : ROW_HISTORY;
                // While expanded, the history covers the full width, so any horizontal position
                // scrolls it.
                boolean onHistory = historyExpanded || (mouseX >= historyL && mouseX < contentR);
                if (onHistory) {
                    // Mirrors renderHistory: the row area minus the 20 px header and 2 px, divided
                    // by the row height.
                    int visible = Math.max(1, (rowsBottom - rowsTop - 22) / rowH);
                    historyScroll = Math.max(0, Math.min(Math.max(0, deliveryBoard.getHistoryEntries().size() - visible),
                            historyScroll - direction));
                    return true;
                }
                if (mouseX >= contentL && mouseX < cargoSplitX) {
                    int visible = Math.max(1, (rowsBottom - rowsTop - 22) / ROW_CARGO);
                    cargoScroll = Math.max(0, Math.min(Math.max(0, cargoRows.size() - visible),
                            cargoScroll - direction));
                    return true;
                }
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void playUiClick(float pitch) {
        // UI sound instances play without a world position, so these work whether or not a level
        // is loaded.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    private void playPaper(SoundEvent event, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch));
    }

    // =========================================================================
    // Selection, editing, validation
    // =========================================================================

    private boolean hasSelection() {
        // Both bounds are checked, since removals and syncs can shrink the list beneath a stale
        // index.
        return selectedIndex >= 0 && selectedIndex < lines.size();
    }

    private FreightManifestLine getSelectedLine() {
        return hasSelection() ? lines.get(selectedIndex) : null;
    }

    private void addLine() {
        // No cap is checked here; callers enforce the 32-line limit before calling.
        applyEditorInputs();
        lines.add(new FreightManifestLine());
        selectedIndex = lines.size() - 1;
        // A fresh line has no cargo yet - the drawer should already be waiting for it.
        pickerOpen = true;
        // The new line is selected and scrolled into view, and the drawer is opened for choosing
        // its cargo.
        ensureSelectionVisible();
        refreshCargoRows();
        markDirty();
        rebuildWidgets();
    }

    private void removeSelectedLine() {
        // Typed values are committed before removal so they don't end up on a different line once
        // indices shift. Example: removing the last of three lines moves the selection to index 1.
        if (!hasSelection()) return;
        applyEditorInputs();
        lines.remove(selectedIndex);
        if (lines.isEmpty()) {
            selectedIndex = -1;
        } else if (selectedIndex >= lines.size()) {
            selectedIndex = lines.size() - 1;
        }
        ensureSelectionVisible();
        refreshCargoRows();
        markDirty();
        rebuildWidgets();
    }

    private void duplicateSelectedLine() {
        if (!hasSelection()) return;
        applyEditorInputs();
        // The copy goes right after the original and becomes the selection.
        FreightManifestLine copy = getSelectedLine().duplicate();
        lines.add(selectedIndex + 1, copy);
        selectedIndex = Math.min(lines.size() - 1, selectedIndex + 1);
        ensureSelectionVisible();
        refreshCargoRows();
        markDirty();
        rebuildWidgets();
    }

    private void syncAmountInputFromSelection() {
        if (amountInput == null) return;
        FreightManifestLine line = getSelectedLine();
        // The field shows at least 1 even if the line holds less, matching the floor that
        // setAmount and the input handlers apply.
        amountInput.setValue(line == null ? "" : Integer.toString(Math.max(1, line.getAmount())));
    }

    private void syncIntervalInputFromSelection() {
        if (intervalInput == null) return;
        FreightManifestLine line = getSelectedLine();
        if (line == null || !line.getResetMode().isIntervalBased()) {
            intervalInput.setValue("");
            return;
        }
        intervalInput.setValue(Integer.toString(Math.max(1, line.getResetIntervalValue())));
    }

    private void applyEditorInputs() {
        // Called before every selection change, tab change, Shift-append and save, so typed but
        // uncommitted values are never dropped.
        applyAmountInput();
        applyIntervalInput();
    }

    private void applyAmountInput() {
        FreightManifestLine line = getSelectedLine();
        if (line == null || amountInput == null) return;
        try {
            // The digit filter and nine-character limit leave an empty field as the only parse
            // failure.
            int amount = Math.max(1, Integer.parseInt(amountInput.getValue()));
            if (line.getAmount() != amount) {
                line.setAmount(amount);
                refreshCargoRows();
                markDirty();
            }
        } catch (NumberFormatException ignored) {
            // Empty or out-of-range input is left in the field without changing the line.
        }
    }

    private void applyIntervalInput() {
        FreightManifestLine line = getSelectedLine();
        // Skipped for non-interval modes, where the hidden field holds no meaningful value.
        if (line == null || intervalInput == null || !line.getResetMode().isIntervalBased()) return;
        try {
            int interval = Math.max(1, Integer.parseInt(intervalInput.getValue()));
            if (line.getResetIntervalValue() != interval) {
                line.setResetIntervalValue(interval);
                markDirty();
            }
        } catch (NumberFormatException ignored) {
            // Empty or out-of-range input is left in the field without changing the line.
        }
    }

    private void onAmountInputChanged() {
        FreightManifestLine line = getSelectedLine();
        // An empty field is ignored, so clearing the field in order to retype keeps the line's
        // current amount.
        if (line == null || amountInput == null || amountInput.getValue().isEmpty()) return;
        try {
            int amount = Math.max(1, Integer.parseInt(amountInput.getValue()));
            if (line.getAmount() != amount) {
                line.setAmount(amount);
                refreshCargoRows();
                markDirty();
            }
        } catch (NumberFormatException ignored) {
            // Out-of-range input is left in the field without changing the line.
        }
    }

    private void onIntervalInputChanged() {
        FreightManifestLine line = getSelectedLine();
        // Skipped when the field is empty or the mode has no interval.
        if (line == null || intervalInput == null || !line.getResetMode().isIntervalBased()
                || intervalInput.getValue().isEmpty()) {
            return;
        }
        try {
            int interval = Math.max(1, Integer.parseInt(intervalInput.getValue()));
            if (line.getResetIntervalValue() != interval) {
                line.setResetIntervalValue(interval);
                markDirty();
            }
        } catch (NumberFormatException ignored) {
            // Out-of-range input is left in the field without changing the line.
        }
    }

    private void triggerSave() {
        // Checks run in order: commit fields, require a player, require a link, require a valid
        // draft; the first failure stops the save and the last two show a chat message.
        applyEditorInputs();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        if (!stationLink.isLinked()) {
            minecraft.player.displayClientMessage(Component.literal("Link the clipboard to a station before saving.")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        FreightManifestValidationResult validation = getManifestValidation();
        if (!validation.isValid()) {
            minecraft.player.displayClientMessage(Component.literal(validation.getMessage())
                    .withStyle(ChatFormatting.RED), false);
            return;
        }

        // When draftState.beginSave() refuses, nothing is sent and the screen is left unchanged.
        if (!draftState.beginSave()) return;

        // The draft version goes with the lines, so the reply can be matched against this save.
        PacketDistributor.sendToServer(new SaveFreightManifestPacket(blockPos, draftState.version(), lines));
        confirmClose = false;
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Read-only users close at once; editors with an unsaved or pending draft must press Close
        // twice, and the first press turns the button into Discard?.
        if (draftState.dirty() || draftState.pending()) {
            if (!canEdit) {
                super.onClose();
            } else if (!confirmClose) {
                confirmClose = true;
                rebuildWidgets();
            } else {
                super.onClose();
            }
        } else {
            super.onClose();
        }
    }

    private void markDirty() {
        // Any edit also cancels a lingering save confirmation and an armed discard, so the footer
        // and Close button reflect the new edit.
        draftState.edit();
        saveFlash = 0f;
        if (confirmClose) {
            confirmClose = false;
            rebuildWidgets();
        }
    }

    private void ensureSelectionVisible() {
        if (!hasSelection()) {
            lineScroll = 0;
            return;
        }
        if (selectedIndex < lineScroll) {
            lineScroll = selectedIndex;
        } else if (selectedIndex >= lineScroll + listRows) {
            lineScroll = selectedIndex - listRows + 1;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so trains keep moving while the board is open.
        return false;
    }

    // =========================================================================
    // Public updates
    // =========================================================================

    public boolean isForClipboard(BlockPos pos) {
        // Lets callers route a state update to the screen open for that clipboard position.
        return blockPos.equals(pos);
    }

    /**
     * Applies a state update; the draft state decides whether the incoming lines replace the
     * local ones.
     */
    public void updateLiveState(FreightManifest incomingManifest,
                                FreightStationCargoView cargoView,
                                DeliveryOrderBoardView deliveryBoard,
                                boolean fromMenuSync,
                                boolean canEdit) {
        // Saved before receive, which may clear the pending state, so the confirmation logic below
        // can still tell a save was in flight.
        boolean wasSaving = draftState.pending();
        // When receive accepts the sync, the manifest fields and the whole draft are replaced with
        // copies of the incoming lines, and the selection is clamped into range.
        if (draftState.receive(incomingManifest.getVersion(), fromMenuSync, canEdit)) {
            manifest.setLines(incomingManifest.getLines());
            manifest.setOwnerId(incomingManifest.getOwnerId());
            manifest.setVersion(incomingManifest.getVersion());
            lines.clear();
            for (FreightManifestLine line : incomingManifest.getLines()) {
                lines.add(line.copy());
            }
            selectedIndex = lines.isEmpty() ? -1 : Math.max(0, Math.min(selectedIndex, lines.size() - 1));
            rebuildWidgets();
        }
        // A menu sync for an editor that arrives during a save confirms it, and the flash is shown
        // only if no newer edits are waiting.
        if (fromMenuSync && canEdit && wasSaving) {
            saveFlash = draftState.dirty() ? 0f : 1f;
            playPaper(SoundEvents.UI_LOOM_TAKE_RESULT, 1.0f);
        }

        this.cargoView = cargoView.copy();
        this.deliveryBoard = deliveryBoard;
        // Rates are sampled once per update, not per frame, so the trackers see one data point per
        // server snapshot.
        sampleRates();
        refreshCargoRows();
        // Keep the history view and scroll offsets within the new data.
        if (this.deliveryBoard.getHistoryEntries().isEmpty()) {
            historyExpanded = false;
        }
        // The offsets are clamped to the new list sizes; the next render then tightens them to the
        // rows that actually fit.
        orderScroll = Math.max(0, Math.min(Math.max(0, activeOrderRows().size() - 1), orderScroll));
        clampHistoryScroll();
        // The board buttons take their enabled states from the board, so they follow each update.
        if (currentTab == Tab.ORDERS && minecraft != null) {
            rebuildWidgets();
        }
    }

    /** One throughput sample per synced snapshot; the trackers turn them into a rate. */
    private void sampleRates() {
        // Each order's tracker gets the board tick and its delivered amount; trackers for orders
        // no longer on the board are dropped.
        long tick = deliveryBoard.getCurrentTick();
        Set<UUID> live = new HashSet<>();
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            live.add(order.getLineId());
            rates.computeIfAbsent(order.getLineId(), id -> new UiFx.RateTracker())
                    .sample(tick, order.getDeliveredAmount());
        }
        rates.keySet().retainAll(live);
    }

    private void clampHistoryScroll() {
        historyScroll = Math.max(0, Math.min(Math.max(0, deliveryBoard.getHistoryEntries().size() - 1), historyScroll));
    }

    private boolean hasCompletedOrders() {
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            if (order.isComplete()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCompletedVisibleOrders() {
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            if (order.isComplete() && !order.isDismissed()) {
                return true;
            }
        }
        return false;
    }

    /** Hidden orders, not counting completed one-time orders. */
    private boolean hasHiddenOrders() {
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            // Counts dismissed orders unless they are complete one-time orders. Example: a
            // dismissed incomplete order counts, and a dismissed complete Day order counts, but a
            // dismissed complete Once order does not.
            if (order.isDismissed()
                    && (!order.isComplete() || order.getResetMode() != DeliveryOrderResetMode.ONCE)) {
                return true;
            }
        }
        return false;
    }

    private List<DeliveryOrderLineView> activeOrderRows() {
        // Keeps the board's order and drops dismissed orders; the table, the click handler and the
        // scroll clamps all index into this list.
        List<DeliveryOrderLineView> active = new ArrayList<>();
        for (DeliveryOrderLineView order : deliveryBoard.getLineViews()) {
            if (!order.isDismissed()) {
                active.add(order);
            }
        }
        return active;
    }

    /** Whether the order is the first visible, unfinished one on the board. */
    private boolean isNextActiveOrder(DeliveryOrderLineView order) {
        // Returns true only for the first order in board order that is neither dismissed nor
        // complete.
        for (DeliveryOrderLineView other : deliveryBoard.getLineViews()) {
            if (!other.isDismissed() && !other.isComplete()) {
                return other.getLineId().equals(order.getLineId());
            }
        }
        return false;
    }

    /** One row per resource seen in the train, in either flow, or in the manifest's targets. */
    private List<CargoRow> buildCargoRows(FreightStationCargoView view) {
        List<CargoRow> rows = new ArrayList<>();
        // Targets come from the draft, not the published manifest, so unpublished edits change the
        // rows straight away.
        Map<FreightManifestResourceKey, Integer> expectedToStation = buildExpectedAmounts(ManifestOperation.UNLOAD);
        Map<FreightManifestResourceKey, Integer> expectedToTrain = buildExpectedAmounts(ManifestOperation.LOAD);
        // Keys are merged in first-seen order from the train totals, both moved maps, then both
        // target maps, skipping duplicates; list lookups are linear, which is fine for the small
        // sets involved.
        List<FreightManifestResourceKey> keys = new ArrayList<>(view.getFreightTotals().getAmounts().keySet());
        for (FreightManifestResourceKey key : view.getMovedToStation().getAmounts().keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (FreightManifestResourceKey key : view.getMovedToTrain().getAmounts().keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (FreightManifestResourceKey key : expectedToStation.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (FreightManifestResourceKey key : expectedToTrain.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (FreightManifestResourceKey key : keys) {
            // Amounts missing from a map arrive as zero through getOrDefault for targets, and
            // through getAmount for the snapshots.
            rows.add(CargoRow.fromSnapshots(key, view.getFreightTotals().getAmount(key),
                    view.getMovedToStation().getAmount(key), view.getMovedToTrain().getAmount(key),
                    expectedToStation.getOrDefault(key, 0),
                    expectedToTrain.getOrDefault(key, 0)));
        }
        // Rows with a manifest goal first, then items before fluids, then by name.
        rows.sort(Comparator.comparing((CargoRow row) -> !row.hasManifestGoal())
                .thenComparing(row -> row.kind.ordinal())
                .thenComparing(row -> row.name));
        return rows;
    }

    private FreightManifest buildWorkingManifest() {
        // A throwaway manifest wrapping the live draft lines with the last accepted version, used
        // for expected amounts and the preview.
        FreightManifest working = new FreightManifest();
        working.setLines(lines);
        working.setVersion(manifest.getVersion());
        return working;
    }

    private Map<FreightManifestResourceKey, Integer> buildExpectedAmounts(ManifestOperation operation) {
        // Both direction maps are computed from the draft each time the cargo rows are rebuilt.
        return FreightManifestLogic.getExpectedAmounts(buildWorkingManifest(), operation);
    }

    private void refreshCargoRows() {
        cargoRows.clear();
        cargoRows.addAll(buildCargoRows(cargoView));
        // The offset is clamped to the last row here; the table render tightens it to what fits.
        cargoScroll = Math.max(0, Math.min(Math.max(0, cargoRows.size() - 1), cargoScroll));
    }

    private FreightManifestValidationResult getManifestValidation() {
        // Validation runs on every call, including several times per frame for the footer and
        // tooltips.
        return FreightManifestLogic.validate(lines);
    }

    private Set<UUID> getDuplicateLineIds() {
        // Wrapped in a LinkedHashSet for fast contains checks while keeping the returned order.
        return new LinkedHashSet<>(FreightManifestLogic.findDuplicateLineIds(lines));
    }

    private int getConfiguredLineCount() {
        int count = 0;
        for (FreightManifestLine line : lines) {
            if (isLineConfigured(line)) {
                count++;
            }
        }
        return count;
    }

    private String getManifestSummaryText() {
        // Summary priority: no link, no lines, invalid draft, duplicates, then the ready count.
        FreightManifestValidationResult validation = getManifestValidation();
        if (!stationLink.isLinked()) {
            return "Link this clipboard to a station to manage cargo.";
        }
        if (lines.isEmpty()) {
            return "No manifest lines yet. Add a line to start the checklist.";
        }
        if (!validation.isValid()) {
            return validation.getMessage();
        }
        Set<UUID> duplicateIds = getDuplicateLineIds();
        if (!duplicateIds.isEmpty()) {
            return duplicateIds.size() + " lines share the same cargo and direction.";
        }
        return getConfiguredLineCount() + "/" + lines.size() + " lines ready to apply";
    }

    private int getManifestSummaryColor() {
        // Unlinked or empty drafts use dim ink; invalid drafts and duplicates each get their own
        // colour.
        if (!stationLink.isLinked() || lines.isEmpty()) {
            return INK_DIM;
        }
        if (!getManifestValidation().isValid()) {
            return 0xFF9A2F26;
        }
        return getDuplicateLineIds().isEmpty() ? INK_DIM : 0xFF97620F;
    }

    private boolean isLineConfigured(FreightManifestLine line) {
        // A line is configured when it has cargo, a positive amount, and, for interval modes, a
        // positive interval. Example: an Hour line with interval 0 is not configured.
        return line != null
                && line.hasSelection()
                && line.getAmount() > 0
                && (!line.getResetMode().isIntervalBased() || line.getResetIntervalValue() > 0);
    }

    private String getSelectedLineStatusText(FreightManifestLine line) {
        // Follows the same order as isLineConfigured, then checks for duplicates last, so the chip
        // names the first missing step.
        if (line == null) {
            return "No line";
        }
        if (!line.hasSelection()) {
            return "No cargo";
        }
        if (line.getAmount() <= 0) {
            return "No amount";
        }
        if (line.getResetMode().isIntervalBased() && line.getResetIntervalValue() <= 0) {
            return "No interval";
        }
        if (getDuplicateLineIds().contains(line.getLineId())) {
            return "Duplicate";
        }
        return "Ready";
    }

    private int getSelectedLineStatusColor(FreightManifestLine line) {
        if (line == null) {
            return INK_FAINT;
        }
        // Duplicates are checked before readiness, so a configured duplicate still gets the
        // warning colour.
        if (getDuplicateLineIds().contains(line.getLineId())) {
            return 0xFF97620F;
        }
        return isLineConfigured(line) ? 0xFF2E7538 : 0xFF9A2F26;
    }

    private FreightManifestEvaluationResult getPreviewEvaluation() {
        // An invalid draft short-circuits to a waiting result that carries the validation message,
        // so the preview never evaluates bad lines.
        FreightManifestValidationResult validation = getManifestValidation();
        if (!validation.isValid()) {
            return FreightManifestEvaluationResult.waiting(validation.getMessage());
        }

        return FreightManifestLogic.previewEvaluation(buildWorkingManifest(), cargoView);
    }

    private int getPreviewStatusColor(FreightManifestEvaluationResult preview) {
        // The colour follows the same priority: invalid draft, no lines, complete preview, train
        // present, otherwise faint.
        if (!getManifestValidation().isValid()) {
            return 0xFF9A2F26;
        }
        if (lines.isEmpty()) {
            return INK_FAINT;
        }
        if (preview.isComplete()) {
            return 0xFF2E7538;
        }
        if (cargoView.isTrainPresent()) {
            return 0xFF97620F;
        }
        return INK_FAINT;
    }

}
