/*
 * Edits a draft copy of a display panel's Stressometer HUD layout and writes it back to the panel
 * and the server only when the user saves. The constructor copies the HUD settings, normalizes
 * them against the panel's source registry and drops widgets outside the studio scope. init then
 * lays out three areas: a left browser of presets and widget buttons, a centre canvas that
 * previews the layout and maps mouse positions into GUI-scaled screen coordinates, and a right
 * inspector for the selected widget. Most edits end in rebuildStudio, which compares NBT snapshots
 * to record undo entries and then re-runs init so every button matches the draft. Drags, resizes
 * and nudges instead bracket their changes with begin and commit gesture snapshots, and the reset
 * and discard modals swallow all input until they are answered.
 */
package com.alsator.client;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.PanelHudSettings;
import com.alsator.display.SpecializedHudWidgetCatalog;
import com.alsator.display.StressometerHudState;
import com.alsator.display.StressometerHudState.Bounds;
import com.alsator.display.StressometerHudState.LayoutPreset;
import com.alsator.display.StressometerHudState.PartWidget;
import com.alsator.display.StressometerHudState.SourceBindingMode;
import com.alsator.display.StressometerHudState.SourceCategory;
import com.alsator.network.HudLayoutConfigPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Focused HUD layout studio for the Stressometer surface.
 */
@OnlyIn(Dist.CLIENT)
public class StressometerHudSettingsScreen extends Screen {
	/**
	 * Ids of the two synthesized composite sources. addAeroCompositeSources creates them and
	 * isAeroCompositeSourceId recognizes them, so the ids must stay in step with both.
	 */
	private static final String AERO_FLIGHT_DECK_SOURCE_ID = "aero_flight_deck";
	private static final String AEROLINE_DIRECTOR_SOURCE_ID = "aeroline_director";
	private static final int PANEL_MARGIN = 10;
	private static final int SIDEBAR_W = 196;
	private static final int INSPECTOR_W = 216;
	private static final int HEADER_H = 34;
	private static final int FOOTER_H = 26;
	private static final int BUTTON_H = 20;
	/**
	 * How long a status message stays visible. At the client's 20 ticks per second this is roughly
	 * three seconds.
	 */
	private static final int STATUS_LINGER_TICKS = 60;

	/**
	 * The browser filters. getVisibleCategories applies the domain filter, and
	 * buildCategoryButtons applies the query. init keeps reusing the same search box, so the typed
	 * text survives rebuilds.
	 */
	private BrowserDomain selectedDomain = BrowserDomain.ALL;
	private String browserQuery = "";
	private EditBox browserSearchBox;

	/**
	 * One undo or redo step: a canonical snapshot of the state before the change, plus a label for
	 * status messages. A null or empty label falls back to "Edit".
	 */
	private static final class UndoEntry {
		final String label;
		final CompoundTag snapshot;
		UndoEntry(final String label, final CompoundTag snapshot) {
			this.label = (label == null || label.isEmpty()) ? "Edit" : label;
			this.snapshot = snapshot;
		}
	}

	/**
	 * Widget ids ordered most recent first, never holding more than RECENT_CAP entries.
	 */
	private final ArrayDeque<String> recentlyUsedWidgetIds = new ArrayDeque<>();
	private static final int RECENT_CAP = 8;

	/**
	 * Removes the id before re-adding it at the front, so an id appears at most once. Trimming
	 * then drops from the tail, so adding a ninth distinct id evicts the oldest one.
	 */
	private void recordRecentlyUsed(final String widgetId) {
		if (widgetId == null || widgetId.isEmpty()) return;
		recentlyUsedWidgetIds.remove(widgetId);
		recentlyUsedWidgetIds.addFirst(widgetId);
		while (recentlyUsedWidgetIds.size() > RECENT_CAP) recentlyUsedWidgetIds.pollLast();
	}

	/**
	 * A null domain places no restriction; otherwise BrowserDomain.includes decides.
	 */
	private boolean domainAllows(final SourceCategory category) {
		if (selectedDomain == null) return true;
		return selectedDomain.includes(category);
	}

	/**
	 * Case-insensitive substring match using Locale.ROOT, so the result does not depend on the
	 * user's default locale. An empty query matches everything, and null haystacks are skipped
	 * rather than failing.
	 */
	private boolean queryMatches(final String... haystacks) {
		if (browserQuery == null || browserQuery.isEmpty()) return true;
		final String q = browserQuery.toLowerCase(java.util.Locale.ROOT);
		for (final String h : haystacks) {
			if (h != null && h.toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
		}
		return false;
	}

	/**
	 * Chip geometry written by init and read both when drawing and when testing clicks, so the two
	 * always agree on where each chip is.
	 */
	private int domainChipY;
	private int domainChipW;
	private int domainChipH;
	private final int[] domainChipX = new int[BrowserDomain.values().length];

	/**
	 * Draws one chip per BrowserDomain in enum order and highlights the selected one. It does
	 * nothing until init has computed a positive chip width.
	 */
	private void drawDomainChips(final GuiGraphics graphics) {
		if (domainChipW <= 0) return;
		final BrowserDomain[] domains = BrowserDomain.values();
		for (int i = 0; i < domains.length; i++) {
			final BrowserDomain d = domains[i];
			final boolean active = selectedDomain == d;
			final int cx = domainChipX[i];
			final int cy = domainChipY;
			graphics.fill(cx, cy, cx + domainChipW, cy + domainChipH,
				active ? studioTheme().tabSel : studioTheme().tabBg);
			border(graphics, cx, cy, domainChipW, domainChipH,
				active ? studioTheme().selectionOutline() : studioTheme().chromeDivider());
			// Narrow chips show only the first three characters. For example, "Advanced" on a 35
			// px chip becomes "Adv".
			final String label = domainChipW >= 36 ? d.label : d.label.substring(0, Math.min(3, d.label.length()));
			graphics.drawString(font, label, cx + Math.max(2, (domainChipW - font.width(label)) / 2),
				cy + 3, active ? TEXT : DIM);
		}
	}

	/** The domain chip under the pointer, or null when none is. */
	private BrowserDomain hitDomainChip(final double mouseX, final double mouseY) {
		if (domainChipW <= 0) return null;
		final BrowserDomain[] domains = BrowserDomain.values();
		for (int i = 0; i < domains.length; i++) {
			if (mouseX >= domainChipX[i] && mouseX < domainChipX[i] + domainChipW
					&& mouseY >= domainChipY && mouseY < domainChipY + domainChipH) return domains[i];
		}
		return null;
	}

	/**
	 * Sizes of the floating duplicate, delete and variant chips drawn beside the selected widget
	 * on the canvas.
	 */
	private static final int CHIP_DUPLICATE_W = 16;
	private static final int CHIP_BUTTON_H = 16;
	private static final int CHIP_GAP = 2;

	/**
	 * An X of -1 means the chip was not drawn in the last frame, so hitQuickActionChip ignores it.
	 * drawQuickActionChip rewrites these values every frame.
	 */
	private int chipDuplicateX = -1;
	private int chipDuplicateY;
	private int chipDeleteX = -1;
	private int chipDeleteY;
	private int chipVariantX = -1;
	private int chipVariantY;

	private int chipBtnW;
	private int chipBtnH;

	/**
	 * Fixed colours for the drafting-table chrome, packed as ARGB ints. withAlpha swaps in a new
	 * alpha at draw time for several of them.
	 */
	private static final int PANEL_LIFT = 0x28FFFFFF;
	private static final int PANEL_SHADE = 0x0A000000;
	private static final int RAIL_BRIGHT = -1518688;
	private static final int RAIL_MID = -4085653;
	private static final int RAIL_SHADOW = -9150406;
	private static final int GRID_MINOR = 147368048;
	private static final int GRID_MAJOR = 315140208;
	private static final int NOISE_A = 47762084;
	private static final int NOISE_B = 38484773;
	/**
	 * Handles are drawn as HANDLE_SIZE - 4 pixel squares. Their click areas are set separately by
	 * HANDLE_HIT in hitHandle.
	 */
	private static final int HANDLE_SIZE = 10;
	/**
	 * Vertical spacing used by the inspectorNext* helpers to chain inspector rows.
	 */
	private static final int INSPECTOR_ROW_H = 18;
	private static final int INSPECTOR_ROW_GAP = 4;
	private static final int INSPECTOR_SECTION_GAP = 6;
	private static final int INSPECTOR_BLOCK_GAP = 8;
	private static final int INSPECTOR_HEADER_GAP = 10;

	/**
	 * The controller block entity returned by getControllerBE. Every read and the final save go
	 * through it, not through the block entity passed in.
	 */
	private final StatsDisplayPanelBE panel;
	private final Screen parentScreen;
	private final String focusedSourceId;
	private final String focusedSourceType;
	/**
	 * Insertion-ordered ids of sources the studio is limited to. A non-empty set makes
	 * hasStudioScope true.
	 */
	private final LinkedHashSet<String> scopedSourceIds;
	/**
	 * draftHudSettings is a private copy of the panel's settings, and draftState is its
	 * Stressometer HUD. Any code that replaces draftState must also call setStressometerHud, or
	 * saving would write a stale state.
	 */
	private PanelHudSettings draftHudSettings;
	private StressometerHudState draftState;
	/**
	 * Toggle buttons whose labels refreshLabels recomputes. The list is cleared at the start of
	 * init because clearWidgets has already removed the old buttons.
	 */
	private final java.util.ArrayList<Button> refreshButtons = new java.util.ArrayList<>();

	private Button enableButton;
	private Button sourceButton;

	/**
	 * Screen rectangles for the sidebar, the canvas panel and the inspector. All are computed in
	 * init from the window size.
	 */
	private int leftX;
	private int leftW;
	private int rightX;
	private int rightW;
	private int canvasX;
	private int canvasY;
	private int canvasW;
	private int canvasH;
	/**
	 * The area inside the canvas that shows the preview at the game window's aspect ratio. Mouse
	 * mapping and isCanvasEditable both depend on it.
	 */
	private int viewportX;
	private int viewportY;
	private int viewportW;
	private int viewportH;
	private int presetsY;
	private int sourceWidgetsY;
	private int addedWidgetsY;
	/**
	 * categoryPage indexes the visible categories. selectedCategoryId remembers the choice by enum
	 * name, so init can restore it after the list changes order or length.
	 */
	private int categoryPage;
	private int sourcePage;
	private String selectedCategoryId = "";

	/**
	 * A non-null value means the reset confirmation modal is open; it holds the state that "Reset
	 * anyway" will apply.
	 */
	private StressometerHudState pendingResetConfirm;
	private int resetModalConfirmX;
	private int resetModalConfirmY;
	private int resetModalCancelX;
	private int resetModalCancelY;
	private int resetModalBtnW;
	private int resetModalBtnH;

	/**
	 * Theme colours cached by init. They are reloaded on every rebuild, so switching the preview
	 * theme recolours the chrome.
	 */
	private int BG;
	private int TEXT;
	private int DIM;
	private int ACCENT;
	private int BORDER;
	/**
	 * dragArmed means the mouse was pressed on a widget but has not yet moved far enough to drag.
	 * A squared threshold of 9 equals a 3 px radius.
	 */
	private boolean dragging;
	private boolean dragArmed;
	private static final int DRAG_THRESHOLD_SQ = 9;
	private boolean resizing;
	private int dragOffsetX;
	private int dragOffsetY;
	private Bounds.ResolvedBounds resizeStartBounds;
	private int dragStartMouseX;
	private int dragStartMouseY;
	/**
	 * Incremented in tick. It drives the chrome animations, the status expiry and the flash
	 * effects.
	 */
	private long tickCount;
	private String lastAddedWidgetId;
	/**
	 * Starting at -100 keeps the "just added" flash and the source-cycle flash inactive until a
	 * real event sets these ticks.
	 */
	private long lastAddedTick = -100L;

	private long lastSourceCycleTick = -100L;
	/**
	 * Undo and redo stacks of canonical snapshots. A new edit clears redo, and undo holds at most
	 * UNDO_CAP entries.
	 */
	private final Deque<UndoEntry> undoStack = new ArrayDeque<>();
	private final Deque<UndoEntry> redoStack = new ArrayDeque<>();
	private static final int UNDO_CAP = 50;
	/**
	 * The state after the last recorded change. rebuildStudio compares against it to detect edits,
	 * and pendingActionLabel names the edit that is about to be recorded.
	 */
	private CompoundTag lastCommittedSnapshot;
	private String pendingActionLabel = "Edit";

	/**
	 * The snapshot taken when a drag, resize or nudge starts. While it is non-null, rebuilds do
	 * not push undo entries, so a whole gesture becomes a single entry.
	 */
	private CompoundTag pendingGestureSnapshot;
	private String pendingGestureLabel = "";

	private boolean snapToGrid;

	private boolean helpMode;

	/**
	 * The baseline that isDirty compares against. It is captured on the first init and refreshed
	 * by saveAndClose.
	 */
	private CompoundTag savedSnapshot;

	private boolean pendingDiscardConfirm;
	private int discardModalConfirmX;
	private int discardModalConfirmY;
	private int discardModalCancelX;
	private int discardModalCancelY;
	private int discardModalBtnW;
	private int discardModalBtnH;

	private String statusMessage = "";
	private long statusMessageExpiryTick;

	/**
	 * A browser row. An empty secondaryLabel produces a plain one-line button; otherwise init
	 * builds a two-line SourceWidgetRowButton.
	 */
	private record StudioButton(String primaryLabel, String secondaryLabel, Runnable action) {
	}

	/**
	 * The widget bounds and handle captured at mouse press, in edit-space pixels. Moves and
	 * resizes are always computed from these plus the total mouse delta, so repeated drag events
	 * never accumulate rounding error.
	 */
	private DragHandle activeHandle = DragHandle.NONE;
	private int dragStartBoundsX;
	private int dragStartBoundsY;
	private int dragStartBoundsW;
	private int dragStartBoundsH;

	/**
	 * With no focus and an empty scope, hasStudioScope is false and every supported source in the
	 * registry is offered.
	 */
	public StressometerHudSettingsScreen(final StatsDisplayPanelBE be, final Screen parentScreen) {
		this(be, parentScreen, "", "", java.util.List.of());
	}

	public StressometerHudSettingsScreen(
		final StatsDisplayPanelBE be,
		final Screen parentScreen,
		final String focusedSourceId,
		final String focusedSourceType,
		final java.util.List<String> scopedSourceIds
	) {
		// Setup order matters: copy the settings, normalize against the registry, then filter by
		// scope. The filter depends on the scope fields assigned just above.
		super(Component.literal("HUD Studio"));
		this.panel = be.getControllerBE();
		this.parentScreen = parentScreen;
		this.focusedSourceId = focusedSourceId != null ? focusedSourceId : "";
		this.focusedSourceType = focusedSourceType != null ? focusedSourceType : "";
		this.scopedSourceIds = new LinkedHashSet<>();
		if (scopedSourceIds != null) {
			this.scopedSourceIds.addAll(scopedSourceIds);
		}
		// Edits act on this copy. cancel can therefore just switch screens and leave the panel
		// untouched.
		this.draftHudSettings = panel.getSettings().getPanelHudSettings().copy();
		this.draftState = draftHudSettings.getStressometerHud();
		this.draftState.normalize(panel.getSourceRegistry());
		removeWidgetsOutsideStudioScope();
	}

	/**
	 * Called when the screen opens, when the window is resized, and by rebuildStudio and
	 * applySnapshot; it rebuilds all buttons from the draft state. The final call to
	 * captureBaselineSnapshot resets lastCommittedSnapshot, so any undo capture has to happen
	 * before init runs.
	 */
	@Override
	protected void init() {
		refreshButtons.clear();

		final DisplayTheme theme = studioTheme();
		BG = theme.bg;
		TEXT = theme.text;
		DIM = theme.dim;
		ACCENT = theme.accent;
		BORDER = theme.border;

		final int headerLift = HEADER_H;
		final int footerLift = FOOTER_H;
		// Below 720 px the side panels use fixed narrow widths; otherwise each takes a quarter of
		// the width within bounds. For example, at width 1000 the sidebar is min(236, max(196,
		// 250)) = 236 and the inspector is min(248, max(216, 250)) = 248.
		final boolean compact = this.width < 720;
		final int sidebarW = compact ? 168 : Math.min(236, Math.max(SIDEBAR_W, this.width / 4));
		final int inspectorW = compact ? 190 : Math.min(248, Math.max(INSPECTOR_W, this.width / 4));
		leftX = PANEL_MARGIN;
		rightX = this.width - PANEL_MARGIN - inspectorW;
		leftW = sidebarW;
		rightW = inspectorW;
		canvasX = leftX + leftW + PANEL_MARGIN;
		canvasY = PANEL_MARGIN + headerLift;
		// The canvas fills the space between the two side panels, with a floor of 1 so later
		// divisions stay valid. Continuing the example: canvasX = 10 + 236 + 10 = 256, rightX =
		// 742, and canvasW = 742 - 10 - 256 = 476.
		canvasW = Math.max(1, rightX - PANEL_MARGIN - canvasX);
		canvasH = Math.max(1, this.height - canvasY - footerLift - PANEL_MARGIN);
		// Recomputed on every init, so a window resize refits the preview.
		updateViewport();

		final int topButtonY = PANEL_MARGIN + 7;
		// Save, Cancel and Reset are right-aligned at fixed offsets from the right margin. render
		// draws the dirty marker using the Save button's position, so it depends on that offset.
		addTooltip(addButton(this.width - PANEL_MARGIN - 56, topButtonY, 56, BUTTON_H, "Save", this::saveAndClose),
			"Save changes and close the studio.");
		addTooltip(addButton(this.width - PANEL_MARGIN - 118, topButtonY, 58, BUTTON_H, "Cancel",
			this::cancel), "Discard changes and close the studio.");
		addTooltip(addButton(this.width - PANEL_MARGIN - 186, topButtonY, 64, BUTTON_H, "Reset",
			this::requestReset), "Reset HUD layout to defaults.");

		int toolButtonX = PANEL_MARGIN + 190;
		final Button undoBtn = addButton(toolButtonX, topButtonY, 26, BUTTON_H, "\u21B6", this::undo);
		addTooltip(undoBtn, "Undo (Ctrl+Z)");
		// The undo and redo buttons read the stacks at build time. They stay correct because every
		// change to the stacks is followed by a rebuild or by init.
		undoBtn.active = !undoStack.isEmpty();
		toolButtonX += 28;

		final Button redoBtn = addButton(toolButtonX, topButtonY, 26, BUTTON_H, "\u21B7", this::redo);
		addTooltip(redoBtn, "Redo (Ctrl+Y / Ctrl+Shift+Z)");
		redoBtn.active = !redoStack.isEmpty();
		toolButtonX += 28;

		// The button rebuilds the studio so its own label shows the new snap state.
		final Button snapBtn = addButton(toolButtonX, topButtonY, 60, BUTTON_H,
			snapToGrid ? "Snap: On" : "Snap: Off", () -> {
				snapToGrid = !snapToGrid;
				setStatus(snapToGrid ? "Snap-to-grid: on" : "Snap-to-grid: off");
				rebuildStudio();
			});
		addTooltip(snapBtn, "Toggle 8-pixel snap on drag/resize/nudge (G).");
		toolButtonX += 62;

		// Help mode is only read in render, so this toggle needs no rebuild.
		final Button helpBtn = addButton(toolButtonX, topButtonY, 22, BUTTON_H, "?", () -> {
			helpMode = !helpMode;
			setStatus(helpMode ? "Help mode: on" : "Help mode: off");
		});
		addTooltip(helpBtn, "Toggle help overlay.");
		toolButtonX += 24;

		// The preview theme only changes the studio chrome through studioTheme. It is never
		// written into the panel settings.
		final Button themeBtn = addButton(toolButtonX, topButtonY, 92, BUTTON_H,
			"Preview: " + studioTheme().getDisplayName(), () -> {
				previewThemeOverride = studioTheme().next();
				setStatus("Preview theme: " + previewThemeOverride.getDisplayName());
				rebuildStudio();
			});
		addTooltip(themeBtn, "Cycle studio chrome preview through available themes (does not save).");

		int y = canvasY + 22;
		// The box is created once and then only repositioned, so typed text and focus survive
		// rebuilds. Its value is re-synced from browserQuery when the two differ, so a rebuild while
		// typing leaves the caret where it is.
		if (browserSearchBox == null) {
			browserSearchBox = new net.minecraft.client.gui.components.EditBox(font,
				leftX + 6, y, leftW - 12, 14, Component.literal("Search widgets"));
			browserSearchBox.setHint(Component.literal("Search widgets\u2026"));
		} else {
			browserSearchBox.setX(leftX + 6);
			browserSearchBox.setY(y);
			browserSearchBox.setWidth(leftW - 12);
		}

		if (!browserSearchBox.getValue().equals(browserQuery == null ? "" : browserQuery)) {
			browserSearchBox.setValue(browserQuery == null ? "" : browserQuery);
		}
		// The responder stores a changed query and rebuilds, so buildCategoryButtons applies it at
		// once. drawBrowserEmptyState reads it every frame.
		browserSearchBox.setResponder(value -> {
			final String query = value == null ? "" : value;
			if (!query.equals(browserQuery)) {
				browserQuery = query;
				rebuildStudio();
			}
		});
		addRenderableWidget(browserSearchBox);

		domainChipY = y + 18;
		domainChipH = 14;
		final BrowserDomain[] doms = BrowserDomain.values();
		// The sidebar width minus 2 px gaps is split evenly among the domains, with a 28 px
		// minimum. For example, with leftW 236 and six domains: (236 - 12 - 10) / 6 = 35, which is
		// under 36, so the chips show three-letter labels.
		domainChipW = Math.max(28, (leftW - 12 - 2 * (doms.length - 1)) / doms.length);
		for (int i = 0; i < doms.length; i++) {
			domainChipX[i] = leftX + 6 + i * (domainChipW + 2);
		}

		y = domainChipY + domainChipH + 8;

		enableButton = addButton(leftX + 10, y, leftW - 20, BUTTON_H, "", () -> {
			// The label is taken before the toggle, so it names the action being performed. The
			// rebuild then records the undo entry under that label.
			setNextActionLabel(draftState.isEnabled() ? "Disable HUD" : "Enable HUD");
			draftState.setEnabled(!draftState.isEnabled());
			rebuildStudio();
		});
		addTooltip(enableButton, "Toggle whether this HUD overlay renders in-game.");
		y += BUTTON_H + 6;

		// The topology cycling button exists only when Stressometer sources exist. Both branches
		// advance y, so the preset grid stays at a predictable height.
		if (hasTopologyControls()) {
			sourceButton = addButton(leftX + 10, y, leftW - 20, BUTTON_H, "", () -> {
				setNextActionLabel("Cycle source");
				cycleSourceBinding();
				rebuildStudio();
			});
			y += (BUTTON_H * 2) + 6;
		} else {
			sourceButton = null;
			y += (BUTTON_H * 2) + 12;
		}
		// Remembered for drawLeftPanelLabels and addWidgetsStartY, which position their headers
		// relative to the preset grid.
		presetsY = y;
		addPresetButton(leftX + 10, y, "Full", LayoutPreset.FULL_PANEL);
		// Presets sit in two columns, each (leftW - 24) / 2 wide, in four rows 24 px apart.
		addPresetButton(leftX + 10 + ((leftW - 24) / 2), y, "Compact", LayoutPreset.COMPACT_ROW);
		y += 24;
		addPresetButton(leftX + 10, y, "Cards", LayoutPreset.CARD_STACK);
		addPresetButton(leftX + 10 + ((leftW - 24) / 2), y, "Mini", LayoutPreset.MINIMAL);
		y += 24;
		addPresetButton(leftX + 10, y, "Factory", LayoutPreset.FACTORY_FLOOR);
		addPresetButton(leftX + 10 + ((leftW - 24) / 2), y, "Ship", LayoutPreset.SHIP_BRIDGE);
		y += 24;
		addPresetButton(leftX + 10, y, "Train", LayoutPreset.TRAIN_DISPATCH);
		addPresetButton(leftX + 10 + ((leftW - 24) / 2), y, "Pilot", LayoutPreset.PILOT_HUD);

		y = addWidgetsStartY();
		java.util.List<SourceCategory> categories = getVisibleCategories();
		if (!categories.isEmpty()) {
			// Restores the previously chosen category by name if it is still visible; otherwise
			// clamps the old page index. An empty category list resets the page to 0.
			int restored = -1;
			if (!selectedCategoryId.isEmpty()) {
				for (int i = 0; i < categories.size(); i++) {
					if (categories.get(i).name().equals(selectedCategoryId)) { restored = i; break; }
				}
			}
			categoryPage = restored >= 0 ? restored : Math.max(0, Math.min(categoryPage, categories.size() - 1));
			selectedCategoryId = categories.get(categoryPage).name();
		} else {
			categoryPage = 0;
		}
		SourceCategory selectedCategory = categories.isEmpty() ? null : categories.get(categoryPage);
		// Group arrows appear only when there are at least two categories. The 40 px advance
		// leaves room for the category header drawn in render.
		if (categories.size() > 1) {
			final java.util.List<SourceCategory> finalCategories = categories;
			final int totalCats = categories.size();
			addButton(leftX + 10, y, (leftW - 24) / 2, 18, "\u2039 Groups", () -> {
				categoryPage = Math.max(0, categoryPage - 1);
				selectedCategoryId = finalCategories.get(categoryPage).name();
				sourcePage = 0;
				rebuildStudio();
			});
			addButton(leftX + 10 + ((leftW - 24) / 2), y, (leftW - 24) / 2, 18, "Groups \u203A", () -> {
				categoryPage = Math.min(totalCats - 1, categoryPage + 1);
				selectedCategoryId = finalCategories.get(categoryPage).name();
				sourcePage = 0;
				rebuildStudio();
			});
			y += 40;
		} else if (!categories.isEmpty()) {
			y += 18;
		}

		sourceWidgetsY = y;
		final java.util.List<StudioButton> filteredButtons = buildCategoryButtons(selectedCategory);
		// The widget list may extend to 126 px above the canvas bottom, and each row is budgeted
		// at 30 px. For example, if availableH - sourceWidgetsY - 22 equals 95, there are 3 rows
		// per page, so 7 buttons need 3 pages.
		final int availableH = canvasY + canvasH - 64 - 62;
		int buttonsPerPage = Math.max(1, (availableH - sourceWidgetsY - 22) / 30);
		final int pageCount = Math.max(1, (filteredButtons.size() + buttonsPerPage - 1) / buttonsPerPage);
		sourcePage = Math.max(0, Math.min(sourcePage, pageCount - 1));
		// Once the page arrows take 22 px, the rows per page are recomputed from the new y and the
		// page is clamped again, so the current page never runs past the end.
		if (pageCount > 1) {
			final int finalCount = pageCount;
			addButton(leftX + 10, y, (leftW - 24) / 2, 18, "\u2039 Page", () -> {
				sourcePage = Math.max(0, sourcePage - 1);
				rebuildStudio();
			});
			addButton(leftX + 10 + ((leftW - 24) / 2), y, (leftW - 24) / 2, 18, "Page \u203A", () -> {
				sourcePage = Math.min(finalCount - 1, sourcePage + 1);
				rebuildStudio();
			});
			y += 22;
			buttonsPerPage = Math.max(1, (availableH - y) / 30);
			int recomputed = Math.max(1, (filteredButtons.size() + buttonsPerPage - 1) / buttonsPerPage);
			sourcePage = Math.max(0, Math.min(sourcePage, recomputed - 1));
		}
		// Only the slice for the current page is built. Plain rows advance y by 24 px and two-line
		// rows by 30 px.
		final int startIndex = sourcePage * buttonsPerPage;
		final int endIndex = Math.min(filteredButtons.size(), startIndex + buttonsPerPage);
		for (int i = startIndex; i < endIndex; i++) {
			final StudioButton button = filteredButtons.get(i);
			if (button.secondaryLabel().isEmpty()) {
				addButton(leftX + 10, y, leftW - 20, BUTTON_H,
					truncateLabel(button.primaryLabel(), leftW - 28), button.action());
				y += 24;
			} else {
				addSourceWidgetButton(leftX + 10, y, leftW - 20, 26, button, button.action());
				y += 30;
			}
		}
		// The "On canvas" list drawn by drawAddedWidgets starts here.
		addedWidgetsY = y + 14;

		// The inspector buttons capture this widget instance. Every action ends in a rebuild,
		// which rebinds the buttons to whatever widget is selected at that point.
		final PartWidget inspectorWidget = draftState.getSelectedWidget();
		final int actionY = inspectorActionStartY(inspectorWidget);
		if (inspectorWidget != null) {

			// Duplicate and Remove share one row. Duplicates are offset by 8 px in both directions
			// within the edit-space size.
			final int dupW = (rightW - 22) / 2;
			addButton(rightX + 10, actionY, dupW, BUTTON_H - 2, "Duplicate", () -> {
				setNextActionLabel("Duplicate");
				draftState.duplicateWidget(inspectorWidget.getId(), 8, 8, editWidth(), editHeight());
				rebuildStudio();
				setStatus("Duplicated");
			});
			addButton(rightX + 10 + dupW + 2, actionY, rightW - 22 - dupW, BUTTON_H - 2, "Remove", () -> {
				setNextActionLabel("Remove widget");
				draftState.removeWidget(inspectorWidget.getId());
				rebuildStudio();
				setStatus("Widget removed");
			});

			// Each row's y is chained from the one above through the inspectorNext* helpers.
			// drawInspector's fixed header offsets assume this chain.
			final int chromeY = inspectorNextHeader(actionY);
			addButton(rightX + 10, chromeY, rightW - 20, BUTTON_H - 2,
				inspectorWidget.hasBackground() ? "[x] Background" : "[ ] Background", () -> {
					// The background and text shadow toggles change the widget directly. The
					// rebuild's snapshot comparison then records them under the default label
					// "Edit".
					inspectorWidget.setBackground(!inspectorWidget.hasBackground());
					rebuildStudio();
				});
			final int chromeY2 = inspectorNextSection(chromeY);
			addButton(rightX + 10, chromeY2, rightW - 20, BUTTON_H - 2,
				inspectorWidget.hasTextShadow() ? "[x] Text shadow" : "[ ] Text shadow", () -> {
					inspectorWidget.setTextShadow(!inspectorWidget.hasTextShadow());
					rebuildStudio();
				});

			final int scaleY = inspectorNextBlock(chromeY2);
			// A text scale of 0.01 or less means the widget follows the global scale. The first
			// press steps from the global value, so with a global scale of 1.0 and a widget scale
			// of 0, "+" sets 1.1.
			final float fs = inspectorWidget.getTextScale();
			final String scaleLabel = fs > 0.01f
				? String.format(java.util.Locale.ROOT, "Font: %.1fx", fs)
				: "Font: (global)";
			// This button only shows the value; the "-" and "+" buttons beside it change it.
			addButton(rightX + 10, scaleY, rightW - 42, BUTTON_H - 2, scaleLabel, () -> {});
			addButton(rightX + rightW - 40, scaleY, 18, BUTTON_H - 2, "-", () -> {
				inspectorWidget.setTextScale(inspectorWidget.getTextScale() > 0.01f
					? inspectorWidget.getTextScale() - 0.1f
					: draftState.getGlobalTextScale() - 0.1f);
				rebuildStudio();
			});
			addButton(rightX + rightW - 20, scaleY, 18, BUTTON_H - 2, "+", () -> {
				inspectorWidget.setTextScale(inspectorWidget.getTextScale() > 0.01f
					? inspectorWidget.getTextScale() + 0.1f
					: draftState.getGlobalTextScale() + 0.1f);
				rebuildStudio();
			});

			final int padY = inspectorNextRow(scaleY);
			// A padding offset of 0 means the widget follows the global padding.
			final int po = inspectorWidget.getPaddingOffset();
			addButton(rightX + 10, padY, rightW - 42, BUTTON_H - 2,
				"Padding: " + (po == 0 ? "(global)" : (po > 0 ? "+" : "") + po), () -> {});
			addButton(rightX + rightW - 40, padY, 18, BUTTON_H - 2, "-", () -> {
				inspectorWidget.setPaddingOffset(inspectorWidget.getPaddingOffset() - 1);
				rebuildStudio();
			});
			addButton(rightX + rightW - 20, padY, 18, BUTTON_H - 2, "+", () -> {
				inspectorWidget.setPaddingOffset(inspectorWidget.getPaddingOffset() + 1);
				rebuildStudio();
			});

			// The variant button appears only when there is a real choice. "classic" is stored as
			// an empty string. Example with [classic, reactor]: "" normalizes to classic (index
			// 0), the press selects reactor, and the next press wraps back to classic, which is
			// stored as "".
			final java.util.List<String> variants = availableVariantsFor(inspectorWidget);
			if (variants.size() > 1) {
				final int variantsY = inspectorNextRow(padY);
				final String current = inspectorWidget.getRenderVariant();
				final String currentNorm = current == null || current.isEmpty() ? "classic" : current;
				final String labelText = "Variant: "
					+ Character.toUpperCase(currentNorm.charAt(0)) + currentNorm.substring(1)
					+ " \u203A";
				addButton(rightX + 10, variantsY, rightW - 20, BUTTON_H - 2, labelText, () -> {
					final int idx = Math.max(0, variants.indexOf(currentNorm));
					final String next = variants.get((idx + 1) % variants.size());
					inspectorWidget.setRenderVariant("classic".equals(next) ? "" : next);
					rebuildStudio();
				});
			}
		}

		// The global sliders are anchored 64 px above the canvas bottom. This matches the "Global
		// style" header drawn by drawInspector.
		final int sliderBaseY = canvasY + canvasH - 64;
		final float fsGlobal = draftState.getGlobalTextScale();
		final int poGlobal = draftState.getGlobalPaddingOffset();
		// The slider's 0..1 position maps linearly to scales 0.5..1.5, and the result is rounded
		// to steps of 0.05. For example, 1.137 × 20 = 22.74, which rounds to 23, giving 1.15.
		addRenderableWidget(new GlobalFloatSlider(rightX + 10, sliderBaseY, rightW - 20, BUTTON_H - 2,
			String.format(java.util.Locale.ROOT, "Font Scale: %.2fx", fsGlobal),
			(fsGlobal - 0.5f) / 1.0f, 0.5f, 1.5f,
			v -> draftState.setGlobalTextScale(Math.round(v * 20.0f) / 20.0f)));

		// Global padding offset ranges from -4 to +8 px.
		addRenderableWidget(new GlobalIntSlider(rightX + 10, sliderBaseY + BUTTON_H + 2, rightW - 20,
			BUTTON_H - 2,
			"Padding: " + (poGlobal >= 0 ? "+" : "") + poGlobal + " px",
			(poGlobal + 4) / 12.0,
			-4,
			8,
			v -> draftState.setGlobalPaddingOffset(v)));

		// Sets the texts of the enable and topology buttons and of any toggles. They were created
		// with empty labels.
		refreshLabels();

		// Must stay last so the baseline reflects the state these buttons were built for.
		captureBaselineSnapshot();
	}

	/**
	 * Each helper returns the y just below a row of height INSPECTOR_ROW_H plus a gap of a
	 * different size: 4 for the next row, 6 for a section, 8 for a block and 10 after a header.
	 */
	private static int inspectorNextRow(final int yFirst) {
		return yFirst + INSPECTOR_ROW_H + INSPECTOR_ROW_GAP;
	}

	private static int inspectorNextSection(final int headerY) {
		return headerY + INSPECTOR_ROW_H + INSPECTOR_SECTION_GAP;
	}

	private static int inspectorNextBlock(final int firstRowY) {
		return firstRowY + INSPECTOR_ROW_H + INSPECTOR_BLOCK_GAP;
	}

	private static int inspectorNextHeader(final int firstRowY) {
		return firstRowY + INSPECTOR_ROW_H + INSPECTOR_HEADER_GAP;
	}

	/**
	 * Replaces the draft with a copy of the given state; a null argument keeps the current one.
	 * draftState is re-read from the settings so both references stay the same object. There is no
	 * rebuild here, so the next rebuildStudio will record the change as an undo entry.
	 */
	public void applyPlacementDraft(final StressometerHudState state) {
		this.draftState = state != null ? state.copy() : draftState;
		draftHudSettings.setStressometerHud(draftState);
		draftState = draftHudSettings.getStressometerHud();
		refreshLabels();
	}

	/**
	 * Draws in layers: background tint, header, sidebar, canvas, inspector and footer, then the
	 * Screen's own widgets, then the help overlay and dirty marker, and finally any modal so it
	 * covers everything.
	 */
	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		// Two full-screen fills replace the usual background, which renderBackground leaves empty.
		graphics.fill(0, 0, width, height, -937158130);

		graphics.fill(0, 0, width, height, 181979812);
		drawDraftingPanel(graphics, 8, 8, width - 16, HEADER_H, BG, false);
		drawBrassRailH(graphics, 9, 8 + HEADER_H - 5, width - 18, 4);
		graphics.drawString(font, "HUD Studio", 18, 18, ACCENT);
		drawPanelShadow(graphics, leftX, canvasY, leftW, canvasH);
		drawDraftingPanel(graphics, leftX, canvasY, leftW, canvasH, BG, true);
		drawSectionHeader(graphics, "Elements", leftX + 8, canvasY + 8, leftW);

		drawDomainChips(graphics);
		drawLeftPanelLabels(graphics);
		drawBrowserEmptyState(graphics);
		drawAddedWidgets(graphics);

		drawPanelShadow(graphics, canvasX, canvasY, canvasW, canvasH);
		drawDraftingPanel(graphics, canvasX, canvasY, canvasW, canvasH, 0xA8000000, false);
		drawCanvas(graphics, mouseX, mouseY);

		drawPanelShadow(graphics, rightX, canvasY, rightW, canvasH);
		drawDraftingPanel(graphics, rightX, canvasY, rightW, canvasH, BG, true);
		drawSectionHeader(graphics, "Inspector", rightX + 8, canvasY + 8, rightW);
		drawInspector(graphics);

		drawDraftingPanel(graphics, 8, height - FOOTER_H - 4, width - 16, FOOTER_H - 4, -1501928381, false);
		drawBrassRailH(graphics, 9, height - FOOTER_H - 5, width - 18, 3);
		final String canvasHint = isCanvasEditable()
			? (snapToGrid
				? "Snap-to-grid ON (G to toggle). Ctrl+Z undo, Ctrl+Y redo. Drag handles to resize from any side."
				: "Click to select, drag to move, drag handles to resize. G snap-to-grid \u00B7 Ctrl+Z/Y undo/redo.")
			: "Window is too small for safe placement editing. Enlarge the game window to drag/resize.";
		graphics.drawString(font, canvasHint, PANEL_MARGIN + 4, height - 23, DIM);
		// The status message is shown until its expiry tick; setStatus moves the expiry forward.
		if (!statusMessage.isEmpty() && tickCount < statusMessageExpiryTick) {
			final int statusX = width - PANEL_MARGIN - 8 - font.width(statusMessage);
			graphics.drawString(font, statusMessage, statusX, height - 23, -1451084);
		}

		super.render(graphics, mouseX, mouseY, partialTick);

		if (helpMode) {
			drawHelpOverlay(graphics);
		}

		// A small marker in the Save button's top-right corner shows that the draft differs from
		// savedSnapshot.
		if (isDirty()) {
			final int saveX = width - PANEL_MARGIN - 56;
			graphics.fill(saveX + 56 - 6, PANEL_MARGIN + 9, saveX + 56 - 2, PANEL_MARGIN + 13, 0xFFFFAA33);
			graphics.fill(saveX + 56 - 7, PANEL_MARGIN + 8, saveX + 56 - 1, PANEL_MARGIN + 9, 0x66000000);
		}

		if (pendingResetConfirm != null) {
			drawResetModal(graphics, mouseX, mouseY);
		}
		if (pendingDiscardConfirm) {
			drawDiscardModal(graphics, mouseX, mouseY);
		}
	}

	/**
	 * Draws the unsaved-changes confirmation. It fills the reset modal's hit fields, which
	 * mouseClicked reads when pendingDiscardConfirm is set.
	 */
	private void drawDiscardModal(final GuiGraphics graphics, final int mouseX, final int mouseY) {
		graphics.fill(0, 0, width, height, 0xB0000000);
		final int modalW = Math.min(360, width - 80);
		final int modalH = 120;
		final int mx = (width - modalW) / 2;
		final int my = (height - modalH) / 2;
		drawPanelShadow(graphics, mx, my, modalW, modalH);
		drawDraftingPanel(graphics, mx, my, modalW, modalH, BG, true);

		graphics.drawString(font, "Unsaved changes", mx + 14, my + 14, ACCENT);
		graphics.drawString(font, "Discard your edits and close the studio?", mx + 14, my + 36, TEXT);
		graphics.drawString(font, "Use Cancel to keep editing.", mx + 14, my + 48, DIM);

		// The discard modal shares the reset modal's button hit areas.
		resetModalBtnW = 120;
		resetModalBtnH = 20;
		resetModalCancelX = mx + 14;
		resetModalCancelY = my + modalH - resetModalBtnH - 12;
		resetModalConfirmX = mx + modalW - resetModalBtnW - 14;
		resetModalConfirmY = resetModalCancelY;

		drawModalButton(graphics, resetModalCancelX, resetModalCancelY, resetModalBtnW, resetModalBtnH,
			"Keep editing", mouseX, mouseY, -12964322);
		drawModalButton(graphics, resetModalConfirmX, resetModalConfirmY, resetModalBtnW, resetModalBtnH,
			"Discard changes", mouseX, mouseY, -8771046);
	}

	/**
	 * Dims the screen and labels each studio area. The rectangles reuse the layout fields from
	 * init, so the labels follow window resizes.
	 */
	private void drawHelpOverlay(final GuiGraphics graphics) {
		graphics.fill(0, 0, width, height, 0x80000000);

		drawHelpLabel(graphics, 200, 8, 200, HEADER_H - 4,
			"Toolbar: Undo / Redo / Snap / Help");
		drawHelpLabel(graphics, leftX, canvasY, leftW, 30,
			"Browser, pick widgets to add");
		drawHelpLabel(graphics, canvasX, canvasY, canvasW, 30,
			"Canvas, drag, resize handles, Ctrl+Z to undo");
		drawHelpLabel(graphics, rightX, canvasY, rightW, 30,
			"Inspector, tweak the selected widget");
		drawHelpLabel(graphics, 8, height - FOOTER_H - 4, width - 16,
			FOOTER_H - 4, "Status / shortcut hints");
		graphics.drawCenteredString(font, "Press ? again to close help",
			width / 2, height - FOOTER_H - 18, -1451084);
	}

	private void drawHelpLabel(final GuiGraphics graphics, final int x, final int y,
		final int w, final int h, final String text) {
		graphics.fill(x, y, x + w, y + h, 1725483684);

		graphics.fill(x, y, x + w, y + 1, -2569564);
		graphics.fill(x, y + h - 1, x + w, y + h, -2569564);
		graphics.fill(x, y, x + 1, y + h, -2569564);
		graphics.fill(x + w - 1, y, x + w, y + h, -2569564);
		graphics.drawString(font, text, x + 6, y + (h - 8) / 2, -15069692);
	}

	/**
	 * Shown only when requestReset built a reset state with no widgets. Drawing it also records
	 * the button rectangles that mouseClicked tests.
	 */
	private void drawResetModal(final GuiGraphics graphics, final int mouseX, final int mouseY) {
		graphics.fill(0, 0, width, height, 0xB0000000);
		final int modalW = Math.min(360, width - 80);
		final int modalH = 120;
		final int mx = (width - modalW) / 2;
		final int my = (height - modalH) / 2;
		drawPanelShadow(graphics, mx, my, modalW, modalH);
		drawDraftingPanel(graphics, mx, my, modalW, modalH, BG, true);

		graphics.drawString(font, "Reset would clear this layout", mx + 14, my + 14, ACCENT);
		graphics.drawString(font, "No source-aware default widgets are", mx + 14, my + 36, TEXT);
		graphics.drawString(font, "available for the current scope.", mx + 14, my + 48, TEXT);

		resetModalBtnW = 120;
		resetModalBtnH = 20;
		resetModalCancelX = mx + 14;
		resetModalCancelY = my + modalH - resetModalBtnH - 12;
		resetModalConfirmX = mx + modalW - resetModalBtnW - 14;
		resetModalConfirmY = resetModalCancelY;

		drawModalButton(graphics, resetModalCancelX, resetModalCancelY, resetModalBtnW, resetModalBtnH,
			"Cancel", mouseX, mouseY, -12964322);
		drawModalButton(graphics, resetModalConfirmX, resetModalConfirmY, resetModalBtnW, resetModalBtnH,
			"Reset anyway", mouseX, mouseY, -8771046);
	}

	/**
	 * The button turns to its hover colour when the mouse is inside the half-open rectangle, using
	 * the same bounds as isInsideResetModalButton.
	 */
	private void drawModalButton(final GuiGraphics graphics, final int bx, final int by,
		final int bw, final int bh, final String label, final int mouseX, final int mouseY, final int fill) {
		final boolean hover = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
		graphics.fill(bx, by, bx + bw, by + bh, hover ? -5603243 : fill);
		graphics.fill(bx, by, bx + bw, by + 1, -2569564);
		graphics.fill(bx, by + bh - 1, bx + bw, by + bh, -15069692);
		final int lx = bx + (bw - font.width(label)) / 2;
		graphics.drawString(font, label, lx, by + (bh - 8) / 2, -1451084);
	}

	/**
	 * Half-open hit test on the modal button size recorded during the last modal draw.
	 */
	private boolean isInsideResetModalButton(final double mx, final double my, final int bx, final int by) {
		return mx >= bx && mx < bx + resetModalBtnW && my >= by && my < by + resetModalBtnH;
	}

	/**
	 * Left empty so the background drawn by super.render does not paint over the studio chrome
	 * that render has already drawn.
	 */
	@Override
	public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
	}

	/**
	 * Clicks are handled in priority order: open modals, then regular widgets via super, domain
	 * chips, quick action chips, the selected widget's resize handles, and finally widget bodies
	 * on the canvas.
	 */
	@Override
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {

		// While a modal is open, every click is consumed, so nothing behind it can react.
		if (pendingResetConfirm != null) {
			if (button == 0) {
				if (isInsideResetModalButton(mouseX, mouseY, resetModalConfirmX, resetModalConfirmY)) {
					applyReset(pendingResetConfirm);
				} else if (isInsideResetModalButton(mouseX, mouseY, resetModalCancelX, resetModalCancelY)) {
					cancelReset();
				}
			}
			return true;
		}

		if (pendingDiscardConfirm) {
			if (button == 0) {
				if (isInsideResetModalButton(mouseX, mouseY, resetModalConfirmX, resetModalConfirmY)) {
					pendingDiscardConfirm = false;
					Minecraft.getInstance().setScreen(parentScreen);
				} else if (isInsideResetModalButton(mouseX, mouseY, resetModalCancelX, resetModalCancelY)) {
					pendingDiscardConfirm = false;
				}
			}
			return true;
		}
		// Calling super first gives buttons and the search box priority over the canvas underneath
		// them.
		if (super.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		if (button != 0) {
			return false;
		}

		final BrowserDomain hitDomain = hitDomainChip(mouseX, mouseY);
		if (hitDomain != null && hitDomain != selectedDomain) {
			selectedDomain = hitDomain;
			categoryPage = 0;
			sourcePage = 0;
			setStatus("Domain: " + hitDomain.label);
			rebuildStudio();
			return true;
		}

		final PartWidget chipWidget = draftState.getSelectedWidget();
		if (chipWidget != null) {
			final String chipHit = hitQuickActionChip(mouseX, mouseY);
			if (chipHit != null) {
				switch (chipHit) {
					case "duplicate" -> {
						setNextActionLabel("Duplicate");
						draftState.duplicateWidget(chipWidget.getId(), 8, 8, editWidth(), editHeight());
						rebuildStudio();
						setStatus("Duplicated");
						return true;
					}
					case "delete" -> {
						setNextActionLabel("Remove widget");
						draftState.removeWidget(chipWidget.getId());
						rebuildStudio();
						setStatus("Widget removed");
						return true;
					}
					case "variant" -> {
						final java.util.List<String> variants = availableVariantsFor(chipWidget);
						if (variants.size() > 1) {
							final String current = chipWidget.getRenderVariant();
							final String curr = (current == null || current.isEmpty()) ? "classic" : current;
							final String next = variants.get((Math.max(0, variants.indexOf(curr)) + 1) % variants.size());
							chipWidget.setRenderVariant("classic".equals(next) ? "" : next);
							setNextActionLabel("Variant change");
							rebuildStudio();
							setStatus("Variant: " + next);
						}
						return true;
					}
				}
			}
		}
		if (!isCanvasEditable()) {
			return false;
		}
		// Converts window pixels into edit-space pixels. For example, with a preview scale of 0.5,
		// a click 100 px into the viewport becomes localX 200.
		final int localX = toScreenX((int) mouseX - viewportX);
		final int localY = toScreenY((int) mouseY - viewportY);
		final PartWidget selected = draftState.getSelectedWidget();
		final Bounds.ResolvedBounds selectedBounds = selected != null ? selected.resolveBounds(editWidth(), editHeight(), draftState) : null;

		// Handles are tested before widget bodies, so a handle is grabbed even when it overlaps a
		// neighbouring widget. Only the selected widget has handles.
		if (selected != null && selectedBounds != null) {
			final DragHandle hitHandle = hitHandle(localX, localY, selectedBounds);
			if (hitHandle != DragHandle.NONE) {
				activeHandle = hitHandle;
				resizing = true;
				resizeStartBounds = selectedBounds;
				dragStartMouseX = localX;
				dragStartMouseY = localY;
				dragStartBoundsX = selectedBounds.x();
				dragStartBoundsY = selectedBounds.y();
				dragStartBoundsW = selectedBounds.width();
				dragStartBoundsH = selectedBounds.height();
				beginUndoGesture("Resize");
				return true;
			}
		}
		// Searches from the end of the list, so where widgets overlap, the one later in the list
		// is picked.
		for (int i = draftState.getWidgets().size() - 1; i >= 0; i--) {
			final PartWidget widget = draftState.getWidgets().get(i);
			final Bounds.ResolvedBounds bounds = widget.resolveBounds(editWidth(), editHeight(), draftState);
			if (isInsideBounds(localX, localY, bounds)) {
				draftState.setSelectedWidgetId(widget.getId());
				// Pressing on a widget only arms a drag. The gesture snapshot is taken before
				// anything moves. The selection change itself is not an edit, because
				// canonicalSnapshot excludes the selected id.
				dragArmed = true;
				dragging = false;
				dragOffsetX = localX - bounds.x();
				dragOffsetY = localY - bounds.y();
				dragStartMouseX = localX;
				dragStartMouseY = localY;
				dragStartBoundsX = bounds.x();
				dragStartBoundsY = bounds.y();
				dragStartBoundsW = bounds.width();
				dragStartBoundsH = bounds.height();
				beginUndoGesture("Move");
				rebuildStudio();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {

		// Modals block dragging just as they block clicks.
		if (pendingResetConfirm != null || pendingDiscardConfirm) {
			return true;
		}
		final int localX = toScreenX((int) mouseX - viewportX);
		final int localY = toScreenY((int) mouseY - viewportY);
		if (!isCanvasEditable()) {
			return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
		}
		if (dragArmed && !dragging) {
			final int dx = localX - dragStartMouseX;
			final int dy = localY - dragStartMouseY;
			// The drag starts only once the squared distance reaches 9. A 2,2 move (8) stays
			// armed; a 3,0 move (9) starts the drag.
			if (dx * dx + dy * dy < DRAG_THRESHOLD_SQ) {
				return true;
			}
			dragging = true;
			dragArmed = false;
		}
		if (dragging) {
			final PartWidget selected = draftState.getSelectedWidget();
			if (selected == null) {
				return false;
			}
			final Bounds.ResolvedBounds bounds = selected.resolveBounds(editWidth(), editHeight(), draftState);
			// The new position is the start bounds plus the total mouse delta, snapped if enabled.
			// The size is passed through unchanged.
			final int newX = snap(dragStartBoundsX + (localX - dragStartMouseX));
			final int newY = snap(dragStartBoundsY + (localY - dragStartMouseY));
			selected.setBoundsFromPixels(newX, newY, bounds.width(), bounds.height(), editWidth(), editHeight());
			return true;
		}
		if (resizing && resizeStartBounds != null) {
			applyHandleResize(activeHandle, localX, localY);
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	/**
	 * Releasing ends any drag or resize. Only a drag or resize that actually ran commits its
	 * gesture; a plain click discards the snapshot, so selecting never creates an undo entry.
	 */
	@Override
	public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
		if (pendingResetConfirm != null || pendingDiscardConfirm) {
			return true;
		}
		final boolean wasActive = dragging || resizing;
		dragging = false;
		dragArmed = false;
		resizing = false;
		resizeStartBounds = null;
		activeHandle = DragHandle.NONE;
		if (wasActive) {
			commitUndoGesture();
			rebuildStudio();
		} else {
			cancelUndoGesture();
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {

		// 256, 257 and 335 are the GLFW codes for Escape, Enter and keypad Enter. While a modal is
		// open they cancel or confirm it, and every key is consumed.
		if (pendingResetConfirm != null) {
			if (keyCode == 256) {

				cancelReset();
			} else if (keyCode == 257 || keyCode == 335) {

				applyReset(pendingResetConfirm);
			}

			return true;
		}

		if (pendingDiscardConfirm) {
			if (keyCode == 256) {
				pendingDiscardConfirm = false;
			} else if (keyCode == 257 || keyCode == 335) {
				pendingDiscardConfirm = false;
				Minecraft.getInstance().setScreen(parentScreen);
			}
			return true;
		}
		final boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
		final boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;

		// Ctrl+Shift+Z and Ctrl+Y both redo; Ctrl+Z alone undoes.
		if (ctrl && keyCode == GLFW.GLFW_KEY_Z) {
			if (shift) {
				redo();
			} else {
				undo();
			}
			return true;
		}
		if (ctrl && keyCode == GLFW.GLFW_KEY_Y) {
			redo();
			return true;
		}
		// Escape first clears the selection. Only when nothing is selected does it call cancel,
		// which may open the discard modal.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (draftState.getSelectedWidgetId() == null || draftState.getSelectedWidgetId().isEmpty()) {
				cancel();
			} else {

				draftState.setSelectedWidgetId("");
				rebuildStudio();
			}
			return true;
		}
		if (browserSearchBox != null && browserSearchBox.isFocused()) {
			return super.keyPressed(keyCode, scanCode, modifiers);
		}
		if (isCanvasEditable()) {
			final PartWidget selected = draftState.getSelectedWidget();
			if (selected != null) {
				// The arrow keys move the selected widget by 1 px, or by 8 px with Shift. Each
				// press is its own begin and commit gesture, so every nudge can be undone on its
				// own. Nudges are not snapped.
				final int nudge = shift ? 8 : 1;
				int dx = 0;
				int dy = 0;
				if (keyCode == GLFW.GLFW_KEY_LEFT) dx = -nudge;
				else if (keyCode == GLFW.GLFW_KEY_RIGHT) dx = nudge;
				else if (keyCode == GLFW.GLFW_KEY_UP) dy = -nudge;
				else if (keyCode == GLFW.GLFW_KEY_DOWN) dy = nudge;
				if (dx != 0 || dy != 0) {
					beginUndoGesture(shift ? "Nudge \u00D78" : "Nudge");
					final Bounds.ResolvedBounds bounds = selected.resolveBounds(editWidth(), editHeight(), draftState);
					selected.setBoundsFromPixels(bounds.x() + dx, bounds.y() + dy, bounds.width(), bounds.height(), editWidth(), editHeight());
					commitUndoGesture();
					rebuildStudio();
					return true;
				}
				// Delete or Backspace removes the selected widget, and Ctrl+D duplicates it. Both
				// record undo entries through the label and rebuild path.
				if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
					setNextActionLabel("Remove widget");
					draftState.removeWidget(selected.getId());
					rebuildStudio();
					setStatus("Widget removed");
					return true;
				}
				if (ctrl && keyCode == GLFW.GLFW_KEY_D) {
					setNextActionLabel("Duplicate");
					draftState.duplicateWidget(selected.getId(), 8, 8, editWidth(), editHeight());
					rebuildStudio();
					setStatus("Duplicated");
					return true;
				}
			}

			if (keyCode == GLFW.GLFW_KEY_G && !ctrl) {
				snapToGrid = !snapToGrid;
				setStatus(snapToGrid ? "Snap-to-grid: on" : "Snap-to-grid: off");
				rebuildStudio();
				return true;
			}
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	/**
	 * Routed through cancel so closing with unsaved edits asks for confirmation instead of
	 * dropping them.
	 */
	@Override
	public void onClose() {

		cancel();
	}

	/**
	 * The game keeps running while the studio is open, so the preview's game-time tick keeps
	 * advancing.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		tickCount++;

	}

	/**
	 * Skips null buttons and empty descriptions.
	 */
	private static void addTooltip(final Button button, final String description) {
		if (button != null && description != null && !description.isEmpty()) {
			button.setTooltip(Tooltip.create(Component.literal(description)));
		}
	}

	/**
	 * Every chrome button is a StudioChromeButton. The press handler simply runs the given action.
	 */
	private Button addButton(final int x, final int y, final int width, final int height, final String message, final Runnable action) {
		return addRenderableWidget(new StudioChromeButton(x, y, width, height, Component.literal(message), button -> action.run()));
	}

	/**
	 * Lists the render variants a widget can cycle through, always starting with "classic". An
	 * empty list, or a single entry, means no variant control is shown. LOAD_GAUGE offers its
	 * variant only when the source type is Stressometer or blank, and the stockpile variant only
	 * for the listed parts of a Stockpile Switch source.
	 */
	private static java.util.List<String> availableVariantsFor(final PartWidget widget) {
		if (widget == null) return java.util.List.of();
		if (widget.getPart() == StressometerHudState.Part.LOAD_GAUGE) {
			final String src = widget.getSourceType();
			if (src == null || src.isEmpty() || "Stressometer".equals(src)) {
				return java.util.List.of(
					"classic",
					"reactor");
			}
		}
		if ("Stockpile Switch".equals(widget.getSourceType())
			&& (widget.getPart() == StressometerHudState.Part.STOCKPILE_GAUGE
				|| widget.getPart() == StressometerHudState.Part.STOCKPILE_OUTPUT)) {
			return java.util.List.of(
				"classic",
				"lamp");
		}
		if (widget.getPart() == StressometerHudState.Part.FLUID_LEVEL
			|| widget.getPart() == StressometerHudState.Part.BOILER_WATER
			|| widget.getPart() == StressometerHudState.Part.ENGINE_FUEL) {
			return java.util.List.of(
				"classic",
				"droplet");
		}
		if (widget.getPart() == StressometerHudState.Part.BOILER_HEAT) {
			return java.util.List.of(
				"classic",
				"flame");
		}
		if (widget.getPart() == StressometerHudState.Part.VELOCITY_AXIS
			|| widget.getPart() == StressometerHudState.Part.AERO_DRIVE) {
			return java.util.List.of(
				"classic",
				"streak");
		}
		if (widget.getPart() == StressometerHudState.Part.INBOUND_TRAINS) {
			return java.util.List.of(
				"classic",
				"marquee");
		}
		if (widget.getPart() == StressometerHudState.Part.AERO_HORIZON) {
			return java.util.List.of(
				"classic",
				"attitude_ladder");
		}
		if (widget.getPart() == StressometerHudState.Part.PRODUCTION_RATE) {
			return java.util.List.of(
				"classic",
				"pulse");
		}
		if (widget.getPart() == StressometerHudState.Part.FACTORY_SHORTFALL) {
			return java.util.List.of(
				"classic",
				"bottleneck");
		}
		if (widget.getPart() == StressometerHudState.Part.AERO_ORIENTATION) {
			return java.util.List.of(
				"classic",
				"compass");
		}
		if (widget.getPart() == StressometerHudState.Part.DOCKING_PAIR) {
			return java.util.List.of(
				"classic",
				"proximity");
		}
		if (widget.getPart() == StressometerHudState.Part.TRAIN_STATION_STATUS) {
			return java.util.List.of(
				"classic",
				"signalbox");
		}
		return java.util.List.of();
	}

	/**
	 * Builds a two-line browser row showing the StudioButton's two labels.
	 */
	private Button addSourceWidgetButton(final int x, final int y, final int width, final int height,
		final StudioButton button, final Runnable action) {
		return addRenderableWidget(new SourceWidgetRowButton(x, y, width, height,
			button.primaryLabel(), button.secondaryLabel(), onPress -> action.run()));
	}

	/**
	 * A preset button is disabled when activePresetSource finds no source. Its press still checks
	 * again inside applySourceAwarePreset.
	 */
	private void addPresetButton(final int x, final int y, final String label, final LayoutPreset preset) {
		final Button button = addButton(x, y, (leftW - 24) / 2, BUTTON_H, label, () -> {
			applySourceAwarePreset(preset);
			rebuildStudio();
		});
		button.active = activePresetSource() != null;
	}

	/**
	 * Replaces every widget with the first N catalog definitions for the active source. N depends
	 * on the preset: all of them for the full layouts, 4 for Compact, 2 for Mini, and 6 for Cards
	 * and Train. For example, Compact with 6 definitions builds 4 widgets.
	 */
	private void applySourceAwarePreset(final LayoutPreset preset) {
		final SourceConfig source = activePresetSource();
		if (source == null) {
			return;
		}
		final java.util.List<SpecializedHudWidgetCatalog.Definition> definitions =
			SpecializedHudWidgetCatalog.definitionsFor(source.getSourceType());
		if (definitions.isEmpty()) {
			return;
		}
		// Stressometer presets also bind the HUD topology to that source.
		if ("Stressometer".equals(source.getSourceType())) {
			draftState.bindToSource(source);
		}
		final int maxWidgets = switch (preset) {
			case FULL_PANEL, FACTORY_FLOOR, SHIP_BRIDGE, PILOT_HUD -> definitions.size();
			case COMPACT_ROW -> Math.min(4, definitions.size());
			case MINIMAL -> Math.min(2, definitions.size());
			case CARD_STACK, TRAIN_DISPATCH -> Math.min(6, definitions.size());
		};
		final int count = Math.min(definitions.size(), maxWidgets);
		final java.util.ArrayList<PartWidget> widgets = new java.util.ArrayList<>();
		for (int i = 0; i < count; i++) {
			final SpecializedHudWidgetCatalog.Definition definition = definitions.get(i);
			final PartWidget widget = PartWidget.createSpecialized(source, definition.part(), definition, i);
			applyCuratedVariant(widget, preset);
			placePresetWidget(widget, preset, i, count);
			widgets.add(widget);
		}
		draftState.replaceWidgets(widgets);
		// Marks the first new widget so the "On canvas" list flashes it.
		if (!widgets.isEmpty()) {
			recordAddedWidget(widgets.get(0).getId());
		}
	}

	/**
	 * Gives some presets a curated look by setting a variant for the parts they feature. Parts
	 * without a mapping keep their current variant.
	 */
	private static void applyCuratedVariant(final PartWidget widget, final LayoutPreset preset) {
		if (widget == null || preset == null) {
			return;
		}
		final StressometerHudState.Part p = widget.getPart();
		final String picked = switch (preset) {
			case FACTORY_FLOOR -> switch (p) {
				case PRODUCTION_RATE -> "pulse";
				case FACTORY_SHORTFALL -> "bottleneck";
				case LOAD_GAUGE -> "reactor";
				case BOILER_HEAT -> "flame";
				case FLUID_LEVEL, BOILER_WATER, ENGINE_FUEL ->
					"droplet";
				default -> null;
			};
			case SHIP_BRIDGE, PILOT_HUD -> switch (p) {
				case AERO_HORIZON -> "attitude_ladder";
				case AERO_ORIENTATION -> "compass";
				case DOCKING_PAIR -> "proximity";
				case VELOCITY_AXIS, AERO_DRIVE -> "streak";
				default -> null;
			};
			case TRAIN_DISPATCH -> switch (p) {
				case TRAIN_STATION_STATUS -> "signalbox";
				case INBOUND_TRAINS -> "marquee";
				default -> null;
			};
			default -> null;
		};
		if (picked != null) {
			widget.setRenderVariant(picked);
		}
	}

	/**
	 * Chooses the source that presets use. It prefers the selected widget's source when that
	 * source is in scope and in the current category, then the first source in that category, then
	 * the first source overall. "First" follows getHudSources' sort order.
	 */
	private SourceConfig activePresetSource() {
		final java.util.List<SourceConfig> sources = getHudSources();
		if (sources.isEmpty()) return null;
		final java.util.List<SourceCategory> categories = getVisibleCategories();
		final SourceCategory category = categories.isEmpty()
			? SourceCategory.forSourceType(sources.get(0).getSourceType())
			: categories.get(Math.max(0, Math.min(categoryPage, categories.size() - 1)));
		final PartWidget selected = draftState.getSelectedWidget();
		if (selected != null && !selected.getSourceId().isEmpty()) {
			final SourceConfig selectedSource = panel.getSourceRegistry().get(selected.getSourceId());
			if (selectedSource != null && isSourceInScope(selectedSource)
				&& SourceCategory.forSourceType(selectedSource.getSourceType()) == category) {
				return selectedSource;
			}
		}
		for (final SourceConfig source : sources) {
			if (SourceCategory.forSourceType(source.getSourceType()) == category) {
				return source;
			}
		}
		return sources.get(0);
	}

	/**
	 * Lays out the widgets on a 1000 × 1000 reference grid and passes 1000 as both reference
	 * sizes, so positions are proportional to the screen. Example, Full with 5 widgets: 2 columns
	 * and 3 rows; width = (1000 - 80 - 24) / 2 = 448; height is min(185, 880 / 3) = 185. Widget 3
	 * lands at x = 40 + 472 = 512 and y = 36 + 209 = 245, assuming the default sizes are smaller.
	 */
	private void placePresetWidget(final PartWidget widget, final LayoutPreset preset, final int index, final int total) {
		final int gap = switch (preset) {
			case FULL_PANEL, FACTORY_FLOOR, SHIP_BRIDGE, PILOT_HUD -> 24;
			case COMPACT_ROW, MINIMAL -> 18;
			case CARD_STACK, TRAIN_DISPATCH -> 26;
		};
		final int columns = switch (preset) {
			case FULL_PANEL, FACTORY_FLOOR, SHIP_BRIDGE, PILOT_HUD -> total <= 3 ? 1 : 2;
			case COMPACT_ROW -> Math.max(1, Math.min(4, total));
			case CARD_STACK, TRAIN_DISPATCH -> total <= 2 ? 1 : 2;
			case MINIMAL -> Math.max(1, Math.min(2, total));
		};
		final int rows = Math.max(1, (total + columns - 1) / columns);
		final int column = index % columns;
		final int row = index / columns;
		final int marginX = preset == LayoutPreset.COMPACT_ROW ? 25 : 40;
		final int marginY = preset == LayoutPreset.COMPACT_ROW ? 34 : 36;
		final int availableW = 1000 - marginX * 2 - gap * (columns - 1);
		final int availableH = 1000 - marginY * 2 - gap * (rows - 1);
		final int width = Math.max(widget.getPart().defaultWidth(), availableW / columns);
		final int height = switch (preset) {
			case FULL_PANEL, FACTORY_FLOOR, SHIP_BRIDGE, PILOT_HUD ->
				Math.max(widget.getPart().defaultHeight(), Math.min(185, availableH / rows));
			case CARD_STACK, TRAIN_DISPATCH ->
				Math.max(widget.getPart().defaultHeight(), Math.min(150, availableH / rows));
			case COMPACT_ROW ->
				Math.max(widget.getPart().minHeight(), Math.min(82, availableH / rows));
			case MINIMAL ->
				Math.max(widget.getPart().minHeight(), Math.min(88, availableH / rows));
		};
		widget.setBoundsFromPixels(
			marginX + column * (width + gap),
			marginY + row * (height + gap),
			width,
			height,
			1000,
			1000);
	}

	/**
	 * The order is required. The undo capture must compare the edited state against
	 * lastCommittedSnapshot before init's captureBaselineSnapshot overwrites it.
	 */
	private void rebuildStudio() {
		maybeCaptureUndoFromRebuild();
		clearWidgets();
		init();
	}

	/**
	 * Builds the reset state and filters it by scope. If nothing remains, drags are stopped and
	 * the confirmation modal opens; otherwise the reset applies immediately.
	 */
	private void requestReset() {
		final StressometerHudState resetState = buildSourceAwareReset();
		removeWidgetsOutsideStudioScope(resetState);
		if (resetState.getWidgets().isEmpty()) {
			dragging = false;
			dragArmed = false;
			resizing = false;
			pendingResetConfirm = resetState;
			return;
		}
		applyReset(resetState);
	}

	/**
	 * Starts from a fresh state but keeps the enabled flag and the topology binding. Bounds reset
	 * to defaults only when the canvas is editable; otherwise the old bounds are kept. Source
	 * cards are then added until there are 4 widgets, counting any defaults the fresh state
	 * already holds.
	 */
	private StressometerHudState buildSourceAwareReset() {
		final boolean enabled = draftState.isEnabled();
		final SourceBindingMode bindingMode = draftState.getBindingMode();
		final String boundSourceType = draftState.getBoundSourceType();
		final long boundSourcePos = draftState.getBoundSourcePos();
		final StressometerHudState next = new StressometerHudState();
		next.setEnabled(enabled);
		next.setBindingMode(bindingMode);
		next.setBoundSourceType(boundSourceType);
		next.setBoundSourcePos(boundSourcePos);
		if (isCanvasEditable()) {
			next.resetBoundsToDefault(editWidth(), editHeight());
		} else {
			next.setBounds(draftState.getBounds());
		}

		final boolean hasStressometer = !getStressometerSources().isEmpty();
		// Without any Stressometer source, the fresh state's own widgets are removed, leaving only
		// source cards.
		if (!hasStressometer) {
			next.clearWidgets();
		}
		int genericCount = next.getWidgets().size();
		for (final SourceConfig source : getHudSources()) {
			if (genericCount >= 4) break;
			if (source == null) continue;
			// Stressometer sources get no extra card when Stressometer widgets are present. Only a
			// non-null result from addSourceCard counts toward the cap of 4.
			if (hasStressometer && isStressometerSource(source)) {
				continue;
			}
			if (next.addSourceCard(source) != null) genericCount++;
		}
		if (!next.getWidgets().isEmpty()) {
			next.setSelectedWidgetId(next.getWidgets().get(0).getId());
		} else {
			next.setSelectedWidgetId("");
		}
		return next;
	}

	/**
	 * Matches by identity or by equal source id against the current list of Stressometer sources.
	 */
	private boolean isStressometerSource(final SourceConfig source) {
		if (source == null) return false;

		for (final SourceConfig stressSource : getStressometerSources()) {
			if (stressSource == source) return true;
			if (stressSource != null && stressSource.getSourceId() != null && stressSource.getSourceId().equals(source.getSourceId())) return true;
		}
		return false;
	}

	/**
	 * Scope filtering runs again here, because a state arriving from the modal was built before
	 * any later changes. The rebuild then records the reset as one undo entry.
	 */
	private void applyReset(final StressometerHudState nextState) {
		draftState = nextState;
		draftHudSettings.setStressometerHud(draftState);
		removeWidgetsOutsideStudioScope();
		refreshLabels();
		pendingResetConfirm = null;
		rebuildStudio();
	}

	private void cancelReset() {
		pendingResetConfirm = null;
	}

	private void removeWidgetsOutsideStudioScope() {
		removeWidgetsOutsideStudioScope(draftState);
	}

	/**
	 * Ids are collected first and removed afterwards, so the widget list is not changed while it
	 * is being iterated. Without a studio scope, nothing is removed.
	 */
	private void removeWidgetsOutsideStudioScope(final StressometerHudState state) {
		if (state == null || !hasStudioScope()) {
			return;
		}
		final java.util.ArrayList<String> removals = new java.util.ArrayList<>();
		for (final PartWidget widget : state.getWidgets()) {
			if (!isWidgetInStudioScope(widget)) {
				removals.add(widget.getId());
			}
		}
		for (final String id : removals) {
			state.removeWidget(id);
		}
		if (state.getWidgets().isEmpty()) {
			state.clearWidgets();
		}
	}

	/**
	 * The button is created with an empty label. Its label is then set from the getter so
	 * refreshLabels can later parse off the four-character prefix.
	 */
	private void addToggleButton(
		final int x,
		final int y,
		final String label,
		final BooleanGetter getter,
		final BooleanSetter setter
	) {
		final Button button = addRenderableWidget(Button.builder(Component.literal(""), pressed -> {
			setter.set(!getter.get());
			refreshLabels();
		}).bounds(x, y, rightW - 16, 16).build());
		refreshButtons.add(button);
		button.setMessage(Component.literal(toggleLabel(label, getter.get())));
	}

	/**
	 * Re-labels the enable button, the topology button and the toggle buttons. A toggle's base
	 * name is recovered by stripping its four-character "[x] " or "[ ] " prefix; for example, "[x]
	 * RPM" becomes "RPM" and is then relabelled from the current state.
	 */
	private void refreshLabels() {
		if (enableButton != null) {
			enableButton.setMessage(Component.literal(draftState.isEnabled() ? "HUD: Enabled" : "HUD: Disabled"));
		}
		if (sourceButton != null) {
			sourceButton.setMessage(Component.literal(buildSourceLabel()));
			sourceButton.active = !getStressometerSources().isEmpty();
		}
		for (final Button button : refreshButtons) {
			final String message = button.getMessage().getString();
			final String base = message.length() > 4 ? message.substring(4) : message;
			button.setMessage(Component.literal(refreshToggleLabel(base)));
		}
	}

	/**
	 * Maps a toggle's base name to its current state. Unknown names come back unchanged, without a
	 * prefix.
	 */
	private String refreshToggleLabel(final String label) {
		return switch (label) {
			case "Background" -> toggleLabel(label, draftState.isBackgroundVisible());
			case "Header" -> toggleLabel(label, draftState.isHeaderVisible());
			case "Status" -> toggleLabel(label, draftState.isStatusVisible());
			case "Compact" -> toggleLabel(label, draftState.isCompact());
			case "Stress used" -> toggleLabel(label, draftState.isStressUsedVisible());
			case "Capacity" -> toggleLabel(label, draftState.isStressCapacityVisible());
			case "Load percent" -> toggleLabel(label, draftState.isStressPercentVisible());
			case "Remaining SU" -> toggleLabel(label, draftState.isRemainingStressVisible());
			case "RPM" -> toggleLabel(label, draftState.isRpmVisible());
			case "Load bar" -> toggleLabel(label, draftState.isLoadBarVisible());
			case "Source label" -> toggleLabel(label, draftState.isNetworkNameVisible());
			case "Overstress alert" -> toggleLabel(label, draftState.isWarningVisible());
			case "Text shadow" -> toggleLabel(label, draftState.hasTextShadow());
			default -> label;
		};
	}

	private String toggleLabel(final String label, final boolean enabled) {
		return (enabled ? "[x] " : "[ ] ") + label;
	}

	/**
	 * When there is no topology button, the scope summary is drawn where that button would sit.
	 */
	private void drawLeftPanelLabels(final GuiGraphics graphics) {
		if (!hasTopologyControls()) {
			graphics.drawString(font, truncateLabel(scopeSummary(), leftW - 20), leftX + 10, canvasY + 56, DIM);
		}
		drawSectionHeader(graphics, "Presets", leftX + 10, presetsY - 16, leftW);
		drawSectionHeader(graphics, "Widget groups", leftX + 10, addWidgetsStartY() - 18, leftW);
		if (sourceWidgetsY > 0) {
			drawSectionHeader(graphics, currentCategoryLabel(), leftX + 10, sourceWidgetsY - 16, leftW);
		}
	}

	/**
	 * Places the widget-groups section after the four preset rows plus one spare row of 24 px. For
	 * example, presetsY 150 gives 150 + 120 + 4 = 274. Before init has run, the preset grid is
	 * assumed to start at canvasY + 104.
	 */
	private int addWidgetsStartY() {
		final int palettePoolY = presetsY > 0 ? presetsY : canvasY + 104;
		return palettePoolY + (5 * (BUTTON_H + 4)) + 4;
	}

	/**
	 * Shown when there is no visible category, or when the current category yields no buttons
	 * after the query filter. It calls buildCategoryButtons every frame to decide.
	 */
	private void drawBrowserEmptyState(final GuiGraphics graphics) {
		final java.util.List<SourceCategory> categories = getVisibleCategories();
		final int emptyY = Math.max(sourceWidgetsY + 2, addWidgetsStartY() + 8);
		if (categories.isEmpty()) {
			graphics.drawString(font, "No selected HUD source", leftX + 12, emptyY, TEXT);
			graphics.drawString(font, truncateLabel("Select sources on the Display Panel home page.", leftW - 24),
				leftX + 12, emptyY + 13, DIM);
			return;
		}
		final SourceCategory category = categories.get(Math.max(0, Math.min(categoryPage, categories.size() - 1)));
		if (!buildCategoryButtons(category).isEmpty()) {
			return;
		}
		graphics.drawString(font, truncateLabel("No widgets for " + category.label(), leftW - 24),
			leftX + 12, emptyY, TEXT);
		graphics.drawString(font, "Try another bound source group.", leftX + 12, emptyY + 13, DIM);
	}

	/**
	 * Lists the widgets on the canvas until the panel bottom, ending with "..." if they do not
	 * fit. The selected row pulses, and a newly added row flashes for 14 ticks while fading out.
	 */
	private void drawAddedWidgets(final GuiGraphics graphics) {
		int y = addedWidgetsY > 0 ? addedWidgetsY : addWidgetsStartY() + (StressometerHudState.Part.values().length * 22) + 16;
		if (y > canvasY + canvasH - 20) {
			return;
		}
		graphics.drawString(font, "On canvas", leftX + 10, y, DIM);
		y += 14;
		for (final PartWidget widget : draftState.getWidgets()) {
			if (y + 16 > canvasY + canvasH - 8) {
				graphics.drawString(font, "...", leftX + 14, y, DIM);
				break;
			}
			final boolean selected = widget.getId().equals(draftState.getSelectedWidgetId());
			// The selected row's alpha swings between 48 and 88 over a 40-tick cycle.
			final int pulse = 48 + Math.round(pulse01(40.0f, 0.0f) * 40.0f);
			final String sourceName = widgetSourceContext(widget);
			final int rowHeight = sourceName.isEmpty() ? 15 : 25;
			graphics.fill(leftX + 10, y, leftX + leftW - 10, y + rowHeight, selected ? withAlpha(RAIL_BRIGHT, pulse) : 0x18000000);

			if (widget.getId().equals(lastAddedWidgetId)) {
				final long ageTicks = tickCount - lastAddedTick;
				if (ageTicks >= 0L && ageTicks < 14L) {
					// The flash starts at alpha 0x88 and fades linearly. For example, at age 7 the
					// alpha is round(136 × 0.5) = 68.
					final int flashAlpha = Math.max(0, Math.round(0x88 * (1.0f - ageTicks / 14.0f)));
					graphics.fill(leftX + 10, y, leftX + leftW - 10, y + rowHeight, withAlpha(RAIL_BRIGHT, flashAlpha));
				}
			}
			border(graphics, leftX + 10, y, leftW - 20, rowHeight, selected ? RAIL_MID : 795633997);
			graphics.drawString(font, truncateLabel(widgetPrimaryName(widget), leftW - 30), leftX + 14, y + 2, selected ? RAIL_BRIGHT : DIM);
			// The source line is drawn only if the taller row still fits; otherwise the row falls
			// back to one line.
			if (!sourceName.isEmpty() && y + 27 <= canvasY + canvasH - 8) {
				graphics.drawString(font, truncateLabel(sourceName, leftW - 30), leftX + 14, y + 12, DIM);
				y += 28;
			} else {
				y += 18;
			}
		}
	}

	/**
	 * Draws only the inspector's text. The buttons come from init, and both use
	 * inspectorActionStartY. The fixed header offsets here have to move with the inspectorNext*
	 * chain if rows change.
	 */
	private void drawInspector(final GuiGraphics graphics) {
		final PartWidget widget = draftState.getSelectedWidget();
		if (widget == null) {
			graphics.drawString(font, "No widget selected", rightX + 10, canvasY + 28, DIM);
			graphics.drawString(font, "Add one from the left browser.", rightX + 10, canvasY + 42, DIM);
			return;
		}
		graphics.drawString(font, truncateLabel(widgetDisplayName(widget), rightW - 20), rightX + 10, canvasY + 26, TEXT);
		graphics.drawString(font, "Group", rightX + 10, canvasY + 44, DIM);
		graphics.drawString(font, widget.getSourceCategory().label(), rightX + 52, canvasY + 44, TEXT);
		int infoY = canvasY + 62;
		if (!widget.getSourceType().isEmpty()) {
			graphics.drawString(font, "Source", rightX + 10, infoY, DIM);
			graphics.drawString(font, truncateLabel(widget.getSourceType(), rightW - 70), rightX + 52, infoY, TEXT);
			infoY += 14;
		}
		graphics.drawString(font, "Size", rightX + 10, infoY, DIM);
		graphics.drawString(font, "Min " + widget.getPart().minWidth() + " x " + widget.getPart().minHeight(),
			rightX + 52, infoY, TEXT);

		final int inspStart = inspectorActionStartY(widget);

		graphics.fill(rightX + 10, inspStart - 8, rightX + rightW - 10, inspStart - 7, withAlpha(RAIL_MID, 90));
		graphics.drawString(font, "Actions", rightX + 10, inspStart - 18, DIM);
		graphics.drawString(font, "Appearance", rightX + 10, inspStart + 34, DIM);
		graphics.drawString(font, "Style", rightX + 10, inspStart + 82, DIM);

		final int canvasHintY = inspStart + 130;
		graphics.fill(rightX + 10, canvasHintY, rightX + rightW - 10, canvasHintY + 1, withAlpha(RAIL_MID, 70));
		graphics.drawString(font, "Canvas", rightX + 10, canvasHintY + 8, DIM);
		graphics.drawString(font, "Drag to place. Pull the lower-right corner to resize.", rightX + 10, canvasHintY + 22, DIM);

		final int globalHintY = canvasY + canvasH - 76;
		graphics.fill(rightX + 10, globalHintY - 2, rightX + rightW - 10, globalHintY - 1, withAlpha(RAIL_MID, 70));
		graphics.drawString(font, "Global style", rightX + 10, globalHintY + 5, DIM);
	}

	/**
	 * Draws a minor grid every 12 px and a major grid every 48 px, both gently pulsing. It then
	 * renders the layout scaled into the viewport and, when editing is possible, the selection
	 * outline, handles and quick action chip.
	 */
	private void drawCanvas(final GuiGraphics graphics, final int mouseX, final int mouseY) {
		drawSectionHeader(graphics, "Screen Preview", canvasX + 8, canvasY + 8, canvasW);
		graphics.drawString(font, "Preview matches overlay proportions", canvasX + 92, canvasY + 8, DIM);
		final int subtleX = withAlpha(GRID_MINOR, 0x14 + Math.round(pulse01(96.0f, 0.0f) * 6.0f));
		final int majorX = withAlpha(GRID_MAJOR, 0x30 + Math.round(pulse01(120.0f, 0.35f) * 10.0f));
		for (int gx = canvasX + 16; gx < canvasX + canvasW - 8; gx += 12) {
			graphics.fill(gx, canvasY + 28, gx + 1, canvasY + canvasH - 8, subtleX);
		}
		for (int gy = canvasY + 32; gy < canvasY + canvasH - 8; gy += 12) {
			graphics.fill(canvasX + 8, gy, canvasX + canvasW - 8, gy + 1, subtleX);
		}
		for (int gx = canvasX + 16; gx < canvasX + canvasW - 8; gx += 48) {
			graphics.fill(gx, canvasY + 28, gx + 1, canvasY + canvasH - 8, majorX);
		}
		for (int gy = canvasY + 32; gy < canvasY + canvasH - 8; gy += 48) {
			graphics.fill(canvasX + 8, gy, canvasX + canvasW - 8, gy + 1, majorX);
		}
		graphics.fill(viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, 1997081363);

		drawViewportFrame(graphics);
		final boolean editable = isCanvasEditable();
		if (viewportW > 0 && viewportH > 0) {
			// The pose stack is scaled so the renderer can work in edit-space coordinates
			// (editWidth × editHeight) and still land inside the viewport. The scissor clips
			// anything that overflows.
			final float scale = previewScale();
			graphics.enableScissor(viewportX, viewportY, viewportX + viewportW, viewportY + viewportH);
			graphics.pose().pushPose();
			graphics.pose().translate(viewportX, viewportY, 0.0f);
			graphics.pose().scale(scale, scale, 1.0f);
			StressometerHudWidgetRenderer.renderLayoutPreview(
				graphics, panel, draftState, 0, 0, editWidth(), editHeight(), getPreviewTick());
			graphics.pose().popPose();
			graphics.disableScissor();
		}
		if (!editable) {
			graphics.drawCenteredString(font, "Enlarge window to edit", viewportX + viewportW / 2, viewportY + viewportH / 2 - 5, TEXT);
			return;
		}
		final int localX = toScreenX(mouseX - viewportX);
		final int localY = toScreenY(mouseY - viewportY);
		final boolean widgetsEmpty = draftState.getWidgets().isEmpty();
		final PartWidget selected = draftState.getSelectedWidget();
		if (selected == null) {
			final int cx = viewportX + viewportW / 2;
			final int cy = viewportY + viewportH / 2;
			if (widgetsEmpty) {
				graphics.drawCenteredString(font, "Empty HUD layout", cx, cy - 14, TEXT);
				graphics.drawCenteredString(font, "Pick a widget on the left to add it.", cx, cy - 2, DIM);
				graphics.drawCenteredString(font, "Then drag, resize, or change its variant.", cx, cy + 9, DIM);
			} else {
				graphics.drawCenteredString(font, "Click a widget to select", cx, cy - 5, TEXT);
			}
			return;
		}
		final Bounds.ResolvedBounds bounds = selected.resolveBounds(editWidth(), editHeight(), draftState);
		final int bx = viewportX + toViewportX(bounds.x());
		final int by = viewportY + toViewportX(bounds.y());
		final int bw = toViewportD(bounds.width());
		final int bh = toViewportD(bounds.height());

		final boolean hoveredSelection = isInsideBounds(localX, localY, bounds);
		border(graphics, bx - 1, by - 1, bw + 2, bh + 2,
			withAlpha(hoveredSelection ? 3399840 : 14071882, 0x90 + Math.round(pulse01(40.0f, 0.15f) * 0x6F)));

		final DragHandle hoveredHandle = hitHandle(localX, localY, bounds);
		// Eight handles sit at the corners and edge midpoints of the selection. The handle under
		// the mouse, found by hitHandle in edit space, is highlighted.
		drawHandle(graphics, bx, by, hoveredHandle == DragHandle.NW);
		drawHandle(graphics, bx + bw - HANDLE_SIZE + 4, by, hoveredHandle == DragHandle.NE);
		drawHandle(graphics, bx, by + bh - HANDLE_SIZE + 4, hoveredHandle == DragHandle.SW);
		drawHandle(graphics, bx + bw - HANDLE_SIZE + 4, by + bh - HANDLE_SIZE + 4, hoveredHandle == DragHandle.SE);
		drawHandle(graphics, bx + bw / 2 - HANDLE_SIZE / 2 + 2, by, hoveredHandle == DragHandle.N);
		drawHandle(graphics, bx + bw / 2 - HANDLE_SIZE / 2 + 2, by + bh - HANDLE_SIZE + 4, hoveredHandle == DragHandle.S);
		drawHandle(graphics, bx, by + bh / 2 - HANDLE_SIZE / 2 + 2, hoveredHandle == DragHandle.W);
		drawHandle(graphics, bx + bw - HANDLE_SIZE + 4, by + bh / 2 - HANDLE_SIZE / 2 + 2, hoveredHandle == DragHandle.E);

		drawQuickActionChip(graphics, mouseX, mouseY, bx, by, bw, bh, selected);
	}

	private void drawHandle(final GuiGraphics graphics, final int x, final int y, final boolean hovered) {
		graphics.fill(x, y, x + HANDLE_SIZE - 4, y + HANDLE_SIZE - 4, hovered ? withAlpha(0xFFFFFF, 0xC0 + Math.round(pulse01(20.0f, 0.0f) * 0x3F)) : -869015392);
		graphics.fill(x, y, x + HANDLE_SIZE - 4, y + 1, 0x66000000);
		graphics.fill(x, y + HANDLE_SIZE - 5, x + HANDLE_SIZE - 4, y + HANDLE_SIZE - 4, 0x66000000);
	}

	/**
	 * Writes the draft into the panel settings, sends the full HUD settings to the server, and
	 * pins or unpins the overlay to match the enabled flag. savedSnapshot is refreshed so the
	 * state counts as clean.
	 */
	private void saveAndClose() {
		draftHudSettings.setStressometerHud(draftState);
		panel.getSettings().setPanelHudSettings(draftHudSettings);
		panel.setSettings(panel.getSettings());
		PacketDistributor.sendToServer(new HudLayoutConfigPacket(panel.getBlockPos(), draftHudSettings.save()));
		if (draftState.isEnabled()) {
			StressometerHudOverlay.pin(panel);
		} else if (StressometerHudOverlay.isPinned(panel)) {
			StressometerHudOverlay.clear();
		}

		savedSnapshot = canonicalSnapshot();
		Minecraft.getInstance().setScreen(parentScreen);
	}

	/**
	 * With unsaved edits, the first call stops any drag and opens the discard modal instead of
	 * closing. If the modal is already open, or nothing changed, it returns to the parent screen.
	 */
	private void cancel() {

		if (isDirty() && !pendingDiscardConfirm) {
			pendingResetConfirm = null;
			pendingDiscardConfirm = true;
			dragging = false;
			dragArmed = false;
			resizing = false;
			cancelUndoGesture();
			return;
		}
		Minecraft.getInstance().setScreen(parentScreen);
	}

	/**
	 * Steps the topology binding AUTO → first → … → last → AUTO. With sources A and B: AUTO, A, B,
	 * AUTO. If the bound source cannot be found in the list, it falls back to AUTO. Each step also
	 * starts the button's flash.
	 */
	private void cycleSourceBinding() {
		final java.util.List<SourceConfig> stressometers = getStressometerSources();
		if (stressometers.isEmpty()) {
			draftState.setAutoBinding();
			return;
		}
		if (draftState.getBindingMode() == SourceBindingMode.AUTO) {
			draftState.bindToSource(stressometers.get(0));
			lastSourceCycleTick = tickCount;
			return;
		}
		final int selectedIndex = findSelectedSourceIndex(stressometers);
		if (selectedIndex < 0 || selectedIndex >= stressometers.size() - 1) {
			draftState.setAutoBinding();
			lastSourceCycleTick = tickCount;
		} else {
			draftState.bindToSource(stressometers.get(selectedIndex + 1));
			lastSourceCycleTick = tickCount;
		}
	}

	/**
	 * Uses the id the state resolves against the registry, so a binding stored by position still
	 * maps to an index.
	 */
	private int findSelectedSourceIndex(final java.util.List<SourceConfig> stressometers) {
		final String targetId = draftState.resolvePreferredSourceId(panel.getSourceRegistry());
		if (targetId == null || targetId.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < stressometers.size(); i++) {
			final SourceConfig source = stressometers.get(i);
			if (source != null && source.getSourceId().equals(targetId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sorted by display label, ignoring case, so cycling follows a stable alphabetical order.
	 */
	private java.util.List<SourceConfig> getStressometerSources() {
		final java.util.ArrayList<SourceConfig> results = new java.util.ArrayList<>();
		for (final SourceConfig source : getHudSources()) {
			if (source != null && "Stressometer".equals(source.getSourceType())) {
				results.add(source);
			}
		}
		results.sort(Comparator.comparing(SourceConfig::getDisplayLabel, String.CASE_INSENSITIVE_ORDER));
		return results;
	}

	/**
	 * Collects the sources the catalog supports, limits them to the scope when one is set, and
	 * appends the synthesized aero composites. Sorting is by scope rank, then sources with widget
	 * data before those without, then category label, type and display label.
	 */
	private java.util.List<SourceConfig> getHudSources() {
		final java.util.ArrayList<SourceConfig> allSources = new java.util.ArrayList<>();
		for (final SourceConfig source : panel.getSourceRegistry().values()) {
			if (source != null && SpecializedHudWidgetCatalog.isSupportedSourceType(source.getSourceType())) {
				allSources.add(source);
			}
		}
		final java.util.ArrayList<SourceConfig> scopedSources = new java.util.ArrayList<>();
		if (hasStudioScope()) {
			for (final SourceConfig source : allSources) {
				if (isSourceInScope(source)) {
					scopedSources.add(source);
				}
			}
		}
		final java.util.ArrayList<SourceConfig> results = hasStudioScope() ? scopedSources : allSources;
		addAeroCompositeSources(results);
		results.sort(Comparator
			.comparingInt(this::sourceScopeRank)
			.thenComparing(source -> !StressometerHudDataResolver.hasSourceWidgetData(panel, source))
			.thenComparing(source -> SourceCategory.forSourceType(source.getSourceType()).label(),
				String.CASE_INSENSITIVE_ORDER)
			.thenComparing(SourceConfig::getSourceType, String.CASE_INSENSITIVE_ORDER)
			.thenComparing(SourceConfig::getDisplayLabel, String.CASE_INSENSITIVE_ORDER));
		return results;
	}

	/**
	 * The composite sources are synthesized at the panel's position, or at BlockPos.ZERO if that
	 * is null. They are added only once and never placed in the registry.
	 */
	private void addAeroCompositeSources(final java.util.ArrayList<SourceConfig> results) {
		if (!hasScopedAeroFeeds()) {
			return;
		}
		if (results.stream().noneMatch(source -> AERO_FLIGHT_DECK_SOURCE_ID.equals(source.getSourceId()))) {
			final SourceConfig source = new SourceConfig(
				AERO_FLIGHT_DECK_SOURCE_ID,
				panel.getBlockPos() != null ? panel.getBlockPos() : BlockPos.ZERO,
				"Aero Flight Deck");
			source.setUserLabel("Aero Flight Deck");
			results.add(source);
		}
		if (results.stream().noneMatch(source -> AEROLINE_DIRECTOR_SOURCE_ID.equals(source.getSourceId()))) {
			final SourceConfig source = new SourceConfig(
				AEROLINE_DIRECTOR_SOURCE_ID,
				panel.getBlockPos() != null ? panel.getBlockPos() : BlockPos.ZERO,
				"Aeroline Director");
			source.setUserLabel("Aeroline Director");
			results.add(source);
		}
	}

	/**
	 * True if any registry source of an aero feed type exists and, when a scope is set, is one of
	 * the scoped ids.
	 */
	private boolean hasScopedAeroFeeds() {
		for (final SourceConfig source : panel.getSourceRegistry().values()) {
			if (source != null && isAeroFeedSourceType(source.getSourceType())
				&& (!hasStudioScope() || scopedSourceIds.contains(source.getSourceId()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Categories come from the sources, from in-scope widgets and from the train and efficiency
	 * extras. The LinkedHashSet drops duplicates and keeps first-seen order, and the domain filter
	 * is applied last.
	 */
	private java.util.List<SourceCategory> getVisibleCategories() {
		final LinkedHashSet<SourceCategory> categories = new LinkedHashSet<>();
		for (final SourceConfig source : getHudSources()) {
			categories.add(SourceCategory.forSourceType(source.getSourceType()));
		}
		for (final PartWidget widget : draftState.getWidgets()) {
			if (isWidgetInStudioScope(widget)) {
				categories.add(widget.getSourceType().isEmpty() && widget.isStressometerPart()
					? SourceCategory.STRESSOMETER
					: widget.getSourceCategory());
			}
		}
		if (hasTrainCapability() || hasBoundTrainSource() || draftState.getWidget("train_info") != null) {
			categories.add(SourceCategory.TRAINS);
		}
		if (draftState.getWidget("network_grade") != null || draftState.getWidget("network_efficiency") != null) {
			categories.add(SourceCategory.EFFICIENCY);
		}
		final ArrayList<SourceCategory> out = new ArrayList<>();
		for (final SourceCategory c : categories) {
			if (domainAllows(c)) out.add(c);
		}
		return out;
	}

	/**
	 * One entry for every catalog definition of every HUD source, in getHudSources order.
	 */
	private java.util.List<CatalogEntry> getCatalogEntries() {
		final java.util.ArrayList<CatalogEntry> entries = new java.util.ArrayList<>();
		for (final SourceConfig source : getHudSources()) {
			for (final SpecializedHudWidgetCatalog.Definition definition : SpecializedHudWidgetCatalog.definitionsFor(source.getSourceType())) {
				entries.add(new CatalogEntry(source, definition));
			}
		}
		return entries;
	}

	/**
	 * Builds the browser rows for a category: Stressometer parts when topology controls exist, the
	 * train and efficiency utility rows, then the catalog entries, with the query filter last. The
	 * prefix shows the state: "→ " for the selected widget, "Select " for one that exists, "+ "
	 * for a new one.
	 */
	private java.util.List<StudioButton> buildCategoryButtons(final SourceCategory category) {
		final java.util.ArrayList<StudioButton> result = new java.util.ArrayList<>();
		if (category == null) {
			return result;
		}
		if (category == SourceCategory.STRESSOMETER && hasTopologyControls()) {
			final String context = topologyWidgetSourceLabel();
			for (final StressometerHudState.Part part : StressometerHudState.Part.values()) {
				if (!isStressometerCatalogPart(part)) {
					continue;
				}
				final boolean exists = draftState.hasPart(part);
				final boolean selected = part.id().equals(draftState.getSelectedWidgetId());
				final StressometerHudState.Part finalPart = part;
				// Captured when the rows are built, so the click flashes the widget only if it did
				// not exist when the list was drawn.
				final boolean justCreated = !exists;
				final String leadIn = selected ? "\u2192 " : (exists ? "Select " : "+ ");
				result.add(new StudioButton(
					leadIn + part.label(), context, () -> {
						draftState.addWidget(finalPart);
						if (justCreated) {
							recordAddedWidget(finalPart.id());
						}
						recordRecentlyUsed(finalPart.id());
						rebuildStudio();
					}));
			}
		}
		if (category == SourceCategory.TRAINS) {
			final boolean trainExists = draftState.getWidget("train_info") != null;
			result.add(new StudioButton(
				trainExists ? "Select Next Train" : "+ Next Train", "Panel train map", () -> {
					draftState.addTrainInfoWidget();
					if (!trainExists) {
						recordAddedWidget("train_info");
					}
					rebuildStudio();
				}));
		}
		if (category == SourceCategory.EFFICIENCY) {
			final boolean gradeExists = draftState.getWidget("network_grade") != null;
			result.add(new StudioButton(gradeExists ? "Select Network Grade" : "+ Network Grade",
				"Panel utility", () -> {
					draftState.addGradeWidget();
					if (!gradeExists) {
						recordAddedWidget("network_grade");
					}
					rebuildStudio();
				}));
			final boolean efficiencyExists = draftState.getWidget("network_efficiency") != null;
			result.add(new StudioButton(efficiencyExists ? "Select Network Efficiency" : "+ Network Efficiency",
				"Panel utility", () -> {
					draftState.addUtilityWidget("network_efficiency",
						StressometerHudState.Part.NETWORK_EFFICIENCY);
					if (!efficiencyExists) {
						recordAddedWidget("network_efficiency");
					}
					rebuildStudio();
				}));
		}
		for (final CatalogEntry entry : getCatalogEntries()) {
			if (SourceCategory.forSourceType(entry.source().getSourceType()) != category
				|| category == SourceCategory.STRESSOMETER && "Stressometer".equals(entry.source().getSourceType())) {
				continue;
			}
			final boolean exists = draftState.hasSpecializedWidget(entry.source(), entry.definition().part());
			result.add(new StudioButton(
				(exists ? "Select " : "+ ") + entry.definition().label(),
				sourceButtonSubtitle(entry.source()), () -> {
					draftState.addSpecializedWidget(entry.source(), entry.definition().part());
					final String newId = PartWidget.specializedWidgetId(entry.source(), entry.definition().part());
					if (!exists) {
						recordAddedWidget(newId);
					}
					recordRecentlyUsed(newId);
					rebuildStudio();
				}));
		}
		if (browserQuery != null && !browserQuery.isEmpty()) {
			final java.util.ArrayList<StudioButton> filtered = new java.util.ArrayList<>();
			for (final StudioButton b : result) {
				if (queryMatches(b.primaryLabel(), b.secondaryLabel())) filtered.add(b);
			}
			return filtered;
		}
		return result;
	}

	/**
	 * The subtitle combines the scope prefix, the source type and a truncated label, and adds a
	 * "no data" marker when the resolver finds no widget data.
	 */
	private String sourceButtonSubtitle(final SourceConfig source) {
		final String data = StressometerHudDataResolver.hasSourceWidgetData(panel, source) ? "" : " \u00B7 no data";
		return sourceScopePrefix(source) + source.getSourceType() + " \u00B7 "
			+ truncateLabel(source.getDisplayLabel(), Math.max(48, leftW - 72)) + data;
	}

	private boolean hasBoundTrainSource() {
		for (final SourceConfig source : getHudSources()) {
			if (SourceCategory.forSourceType(source.getSourceType()) == SourceCategory.TRAINS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the panel has a train connection, station links, or a train map containing trains.
	 */
	private boolean hasTrainCapability() {
		return panel.hasTrainConnection()
			|| panel.hasTrainStationLinks()
			|| (panel.getTrainMapData() != null && !panel.getTrainMapData().getTrains().isEmpty());
	}

	private record CatalogEntry(SourceConfig source, SpecializedHudWidgetCatalog.Definition definition) {
	}

	private static boolean isStressometerCatalogPart(final StressometerHudState.Part part) {
		return part.isStressometerWidget();
	}

	/**
	 * Shows the source context before the widget name when there is one.
	 */
	private String widgetDisplayName(final PartWidget widget) {
		final String source = widgetSourceContext(widget);
		final String name = widgetPrimaryName(widget);
		return source.isEmpty() ? name : source + " \u00B7 " + name;
	}

	/**
	 * Source cards are named by their source type, or "Source card" if the type is blank. Other
	 * widgets prefer their metric label over the part label.
	 */
	private String widgetPrimaryName(final PartWidget widget) {
		final String suppliedName = widget.getMetricLabel().isEmpty() ? widget.getPart().label() : widget.getMetricLabel();
		if (widget.getPart() == StressometerHudState.Part.SOURCE_CARD) {
			return widget.getSourceType().isEmpty() ? "Source card" : widget.getSourceType();
		}
		return suppliedName;
	}

	/**
	 * Resolves from most to least specific: the registry source's type and label, then the
	 * widget's own source type, then the topology label for Stressometer parts when Stressometer
	 * sources exist.
	 */
	private String widgetSourceContext(final PartWidget widget) {
		if (widget == null) {
			return "";
		}
		if (!widget.getSourceId().isEmpty()) {
			final SourceConfig source = panel.getSourceRegistry().get(widget.getSourceId());
			if (source != null) {
				return source.getSourceType() + " \u00B7 "
					+ truncateLabel(source.getDisplayLabel(), Math.max(48, leftW - 74));
			}
		}
		if (!widget.getSourceType().isEmpty()) {
			return widget.getSourceType();
		}
		if (widget.isStressometerPart() && !getStressometerSources().isEmpty()) {
			return topologyWidgetSourceLabel();
		}
		return "";
	}

	private String currentCategoryLabel() {
		final java.util.List<SourceCategory> categories = getVisibleCategories();
		if (categories.isEmpty()) {
			return "No bound source";
		}
		return categories.get(Math.max(0, Math.min(categoryPage, categories.size() - 1))).label();
	}

	private interface BooleanGetter {
		boolean get();
	}

	private interface BooleanSetter {
		void set(boolean value);
	}

	/**
	 * A scope is set if any of the three focus inputs is non-empty. With only a focused type and
	 * no scoped ids, isSourceInScope rejects every non-composite source.
	 */
	private boolean hasStudioScope() {
		return !focusedSourceId.isEmpty()
			|| !scopedSourceIds.isEmpty()
			|| !focusedSourceType.isEmpty();
	}

	/**
	 * Composite sources count as in scope exactly when a scoped aero feed exists. All other
	 * sources must be in scopedSourceIds.
	 */
	private boolean isSourceInScope(final SourceConfig source) {
		if (source == null) {
			return false;
		}
		if (isAeroCompositeSource(source)) {
			return hasScopedAeroFeeds();
		}
		return scopedSourceIds.contains(source.getSourceId());
	}

	/**
	 * Widgets without a source id count only if they are Stressometer parts and a Stressometer
	 * source exists. Composite widgets follow the aero feed rule, and the rest need an in-scope
	 * registry source.
	 */
	private boolean isWidgetInStudioScope(final PartWidget widget) {
		if (widget == null) {
			return false;
		}
		if (widget.getSourceId().isEmpty()) {
			return widget.isStressometerPart() && !getStressometerSources().isEmpty();
		}
		if (isAeroCompositeSourceId(widget.getSourceId())
			|| isAeroCompositeSourceType(widget.getSourceType())) {
			return hasScopedAeroFeeds();
		}
		final SourceConfig source = panel.getSourceRegistry().get(widget.getSourceId());
		return source != null && isSourceInScope(source);
	}

	/**
	 * Sort rank: 0 for composites and for the focused source when it is also scoped, 1 for other
	 * scoped sources, 2 for the rest, and 3 for null.
	 */
	private int sourceScopeRank(final SourceConfig source) {
		if (source == null) {
			return 3;
		}
		if (isAeroCompositeSource(source)) {
			return 0;
		}
		if (source.getSourceId().equals(focusedSourceId) && scopedSourceIds.contains(source.getSourceId())) {
			return 0;
		}
		if (scopedSourceIds.contains(source.getSourceId())) {
			return 1;
		}
		return 2;
	}

	/**
	 * Mirrors sourceScopeRank as the label prefix shown on browser subtitles.
	 */
	private String sourceScopePrefix(final SourceConfig source) {
		if (source == null) {
			return "";
		}
		if (isAeroCompositeSource(source)) {
			return "Composite \u00B7 ";
		}
		if (source.getSourceId().equals(focusedSourceId) && scopedSourceIds.contains(source.getSourceId())) {
			return "Bound focus \u00B7 ";
		}
		if (scopedSourceIds.contains(source.getSourceId())) {
			return "Bound \u00B7 ";
		}
		return "";
	}

	private static boolean isAeroCompositeSource(final SourceConfig source) {
		return source != null
			&& (isAeroCompositeSourceId(source.getSourceId())
			|| isAeroCompositeSourceType(source.getSourceType()));
	}

	private static boolean isAeroCompositeSourceId(final String sourceId) {
		return AERO_FLIGHT_DECK_SOURCE_ID.equals(sourceId) || AEROLINE_DIRECTOR_SOURCE_ID.equals(sourceId);
	}

	private static boolean isAeroCompositeSourceType(final String sourceType) {
		return "Aero Flight Deck".equals(sourceType) || "Aeroline Director".equals(sourceType);
	}

	private static boolean isAeroFeedSourceType(final String sourceType) {
		return "Portable Engine".equals(sourceType)
			|| "Diesel Engine".equals(sourceType)
			|| "Modular Diesel Engine".equals(sourceType)
			|| "Huge Diesel Engine".equals(sourceType)
			|| "Diesel Engine Group".equals(sourceType)
			|| "Velocity Sensor".equals(sourceType)
			|| "Gimbal Sensor".equals(sourceType)
			|| "Altitude Sensor".equals(sourceType)
			|| "Docking Connector".equals(sourceType)
			|| "Steering Wheel".equals(sourceType)
			|| "Laser Sensor".equals(sourceType)
			|| "Optical Sensor".equals(sourceType)
			|| "Navigation Table".equals(sourceType)
			|| "Linked Typewriter".equals(sourceType)
			|| "Hot Air Burner".equals(sourceType)
			|| "Steam Vent".equals(sourceType)
			|| "Contraption Info".equals(sourceType);
	}

	/**
	 * Topology controls exist exactly when a Stressometer source is available.
	 */
	private boolean hasTopologyControls() {
		return !getStressometerSources().isEmpty();
	}

	/**
	 * Describes the editing mode: the focused source's label when it is scoped, otherwise a scope
	 * or general description.
	 */
	private String studioSubtitle() {
		if (!focusedSourceId.isEmpty()) {
			final SourceConfig focused = panel.getSourceRegistry().get(focusedSourceId);
			if (focused != null && scopedSourceIds.contains(focusedSourceId)) {
				return truncateLabel("Bound focus: " + focused.getDisplayLabel(), Math.max(40, width - 220));
			}
		}
		if (hasStudioScope()) {
			return scopedSourceIds.isEmpty() ? "No bound source selected" : "Bound-source layout editor";
		}
		return "Drafting-table layout editor";
	}

	/**
	 * Reports the scope as a count of bound ids, or as all sources when no scope is set.
	 */
	private String scopeSummary() {
		if (!hasStudioScope()) {
			return "Scope: all linked source families";
		}
		final int bound = scopedSourceIds.size();
		return bound <= 0 ? "Scope: no bound sources" : "Scope: " + bound + " bound sources";
	}

	private int inspectorActionStartY(final PartWidget widget) {
		// Widgets with a source type show an extra "Source" info line above the actions.
		return canvasY + ((widget != null && !widget.getSourceType().isEmpty()) ? 86 + 14 : 86);
	}

	/**
	 * Names the topology binding. AUTO with a single source shows that source. A fixed binding
	 * whose id does not resolve in the registry reads "Missing".
	 */
	private String buildSourceLabel() {
		final java.util.List<SourceConfig> stressometers = getStressometerSources();
		if (stressometers.isEmpty()) {
			return "Topology: None";
		}
		if (draftState.getBindingMode() == SourceBindingMode.AUTO) {
			if (stressometers.size() == 1) {
				return truncateLabel("Topology: Auto \u00B7 " + stressometers.get(0).getDisplayLabel(), leftW - 20);
			}
			return "Topology: Auto";
		}
		final String selectedId = draftState.resolvePreferredSourceId(panel.getSourceRegistry());
		if (selectedId == null) {
			return "Topology: Missing";
		}
		final SourceConfig source = panel.getSourceRegistry().get(selectedId);
		if (source == null) {
			return "Topology: Missing";
		}
		return truncateLabel("Topology: " + source.getDisplayLabel(), leftW - 20);
	}

	/**
	 * The same resolution as buildSourceLabel, without the "Topology:" prefix, used as the
	 * subtitle of Stressometer part rows.
	 */
	private String topologyWidgetSourceLabel() {
		final java.util.List<SourceConfig> stressometers = getStressometerSources();
		if (stressometers.isEmpty()) {
			return "No topology source";
		}
		if (draftState.getBindingMode() == SourceBindingMode.AUTO) {
			if (stressometers.size() == 1) {
				return stressometers.get(0).getDisplayLabel();
			}
			return "Auto topology";
		}
		final String selectedId = draftState.resolvePreferredSourceId(panel.getSourceRegistry());
		if (selectedId == null) {
			return "Missing topology";
		}
		final SourceConfig source = panel.getSourceRegistry().get(selectedId);
		if (source == null) {
			return "Missing topology";
		}
		return source.getDisplayLabel();
	}

	/**
	 * Fits the largest rectangle with the game window's aspect ratio into the canvas and centres
	 * it. Example: 480 × 240 available and a 960 × 540 display gives a height of 270, which is too
	 * tall, so the height becomes 240 and the width round(240 × 960 / 540) = 427, centred 26 px in
	 * from the left.
	 */
	private void updateViewport() {
		final int viewportLeft = canvasX + 10;
		final int viewportTop = canvasY + 28;
		final int availableW = Math.max(1, canvasW - 20);
		final int availableH = Math.max(1, canvasH - 38);
		final int displayW = Math.max(1, minecraft.getWindow().getGuiScaledWidth());
		final int displayH = Math.max(1, minecraft.getWindow().getGuiScaledHeight());
		int targetW = availableW;
		int targetH = Math.max(1, Math.round((float) (targetW * displayH) / (float) displayW));
		if (targetH > availableH) {
			targetH = availableH;
			targetW = Math.max(1, Math.round((float) (targetH * displayW) / (float) displayH));
		}
		viewportW = targetW;
		viewportH = targetH;
		viewportX = viewportLeft + (availableW - viewportW) / 2;
		viewportY = viewportTop + (availableH - viewportH) / 2;
	}

	/**
	 * Edit space is the GUI-scaled window size, clamped to at least 1, so widget bounds are stored
	 * against the same size the overlay uses.
	 */
	private int editWidth() {
		return Math.max(1, minecraft.getWindow().getGuiScaledWidth());
	}

	private int editHeight() {
		return Math.max(1, minecraft.getWindow().getGuiScaledHeight());
	}

	/**
	 * Viewport pixels per edit-space pixel. In the 427 px example above with a display width of
	 * 960, this is about 0.445.
	 */
	private float previewScale() {
		return viewportW > 0 ? viewportW / (float) editWidth() : 1.0f;
	}

	/**
	 * Inverse of the preview scale, rounded to the nearest edit-space pixel.
	 */
	private int toScreenX(final int viewportLocalX) {
		final float scale = previewScale();
		return scale > 0.0f ? Math.round(viewportLocalX / scale) : viewportLocalX;
	}

	private int toScreenY(final int viewportLocalY) {
		final float scale = previewScale();
		return scale > 0.0f ? Math.round(viewportLocalY / scale) : viewportLocalY;
	}

	private int toViewportX(final int screenLocalX) {
		return Math.round(screenLocalX * previewScale());
	}

	/**
	 * Clamped to at least 1 px so even tiny widgets keep a visible outline.
	 */
	private int toViewportD(final int screenLocalDimension) {
		return Math.max(1, Math.round(screenLocalDimension * previewScale()));
	}

	/**
	 * Editing needs a preview of at least 120 × 80 px; smaller previews are view-only.
	 */
	private boolean isCanvasEditable() {
		return viewportW >= 120 && viewportH >= 80;
	}

	/**
	 * Uses level game time for animated previews, or 0 when the panel has no level.
	 */
	private long getPreviewTick() {
		return panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L;
	}

	private boolean isInsideBounds(final int mouseX, final int mouseY, final Bounds.ResolvedBounds bounds) {
		return mouseX >= bounds.x()
			&& mouseX < bounds.x() + bounds.width()
			&& mouseY >= bounds.y()
			&& mouseY < bounds.y() + bounds.height();
	}

	private boolean isInsideResizeHandle(final int mouseX, final int mouseY, final Bounds.ResolvedBounds bounds) {
		return mouseX >= bounds.x() + bounds.width() - 10
			&& mouseX < bounds.x() + bounds.width() + 2
			&& mouseY >= bounds.y() + bounds.height() - 10
			&& mouseY < bounds.y() + bounds.height() + 2;
	}

	/**
	 * Removes characters until the text plus ".." fits. At least one character is always kept, so
	 * a very narrow width can still yield text wider than maxWidth.
	 */
	private String truncateLabel(final String value, final int maxWidth) {
		if (font.width(value) <= maxWidth) {
			return value;
		}
		String result = value;
		while (result.length() > 1 && font.width(result + "..") > maxWidth) {
			result = result.substring(0, result.length() - 1);
		}
		return result + "..";
	}

	private void drawPanel(final GuiGraphics graphics, final int x, final int y, final int width, final int height, final int background) {
		graphics.fill(x, y, x + width, y + height, background);
		border(graphics, x, y, width, height, BORDER);
	}

	/**
	 * Drop shadow offset 2 px down and right along the bottom and right edges.
	 */
	private void drawPanelShadow(final GuiGraphics graphics, final int x, final int y, final int width, final int height) {
		graphics.fill(x + 2, y + height, x + width + 2, y + height + 2, 0x55000000);
		graphics.fill(x + width, y + 2, x + width + 2, y + height, 0x55000000);
	}

	/**
	 * Two nested outlines with a bright top-left pixel and a dark bottom-right pixel. The inner
	 * outline is skipped for rectangles 2 px or smaller.
	 */
	private void brassBorder(final GuiGraphics graphics, final int x, final int y, final int width, final int height) {
		border(graphics, x, y, width, height, RAIL_SHADOW);
		if (width > 2 && height > 2) {
			border(graphics, x + 1, y + 1, width - 2, height - 2, RAIL_MID);
			graphics.fill(x + 1, y + 1, x + 2, y + 2, RAIL_BRIGHT);
			graphics.fill(x + width - 2, y + height - 2, x + width - 1, y + height - 1, RAIL_SHADOW);
		}
	}

	/**
	 * The background's alpha is forced to 0xE8, whatever was passed in. The top rail's height is
	 * height / 10, clamped to 3–5. For example, the 34 px header gets a 3 px rail.
	 */
	private void drawDraftingPanel(final GuiGraphics graphics, final int x, final int y, final int width, final int height,
		final int background, final boolean strongBrass) {
		graphics.fill(x, y, x + width, y + height, withAlpha(background & 0xFFFFFF, 0xE8));
		graphics.fill(x + 1, y + 1, x + width - 1, y + 2, PANEL_LIFT);
		graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, PANEL_SHADE);
		if (strongBrass && width > 6 && height > 6) {
			drawNoiseTexture(graphics, x + 2, y + 2, width - 4, height - 4);
		}
		final int railH = Math.min(5, Math.max(3, height / 10));
		graphics.fill(x + 2, y + 2, x + width - 2, y + 2 + railH, 0x0E000000);
		drawBrassRailH(graphics, x + 2, y + 2, Math.max(2, width - 4), railH);
		brassBorder(graphics, x, y, width, height);
	}

	/**
	 * The dots come from a hash of their position, so the pattern stays the same every frame. Only
	 * hash values below 20 out of 0–255 get a dot, so about one 4 px cell in thirteen.
	 */
	private void drawNoiseTexture(final GuiGraphics graphics, final int x, final int y, final int width, final int height) {
		for (int py = y; py < y + height; py += 4) {
			for (int px = x; px < x + width; px += 4) {
				final int noise = ((px * 2531011) + (py * 214013)) & 0xFF;
				if (noise < 20) {
					graphics.fill(px, py, px + 1, py + 1, noise < 16 ? NOISE_A : NOISE_B);
				}
			}
		}
	}

	/**
	 * A highlight sweeps from 12 px before the rail to 12 px past it every 180 ticks. Rails at
	 * least 3 px tall also get rivets every 32 px.
	 */
	private void drawBrassRailH(final GuiGraphics graphics, final int x, final int y, final int width, final int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		graphics.fill(x, y, x + width, y + height, RAIL_MID);
		graphics.fill(x, y, x + width, y + 1, RAIL_BRIGHT);
		graphics.fill(x, y + height - 1, x + width, y + height, RAIL_SHADOW);
		final int sweepPeriod = 180;
		final long sweepT = tickCount % sweepPeriod;
		final int sweepX = x + (int) ((sweepT * (width + 24L)) / sweepPeriod) - 12;
		final int sweepStart = Math.max(x, sweepX);
		final int sweepEnd = Math.min(x + width, sweepX + 14);
		if (sweepEnd > sweepStart) {
			graphics.fill(sweepStart, y + 1, sweepEnd, y + Math.max(2, height - 1),
				withAlpha(RAIL_BRIGHT, 24 + Math.round(pulse01(sweepPeriod, 0.0f) * 10.0f)));
		}
		if (height < 3) {
			return;
		}
		for (int rx = x + 12; rx < x + width - 12; rx += 32) {
			graphics.fill(rx - 1, y + height / 2 - 1, rx + 2, y + height / 2 + 2, RAIL_BRIGHT);
			graphics.fill(rx, y + height / 2, rx + 1, y + height / 2 + 1, RAIL_SHADOW);
		}
	}

	/**
	 * Draws a short brass underline and a tick to the left of the title.
	 */
	private void drawSectionHeader(final GuiGraphics graphics, final String title, final int x, final int y, final int width) {
		final int ledge = x - 6;
		final int ledgeW = Math.max(24, width - 14);
		graphics.fill(ledge, y + 9, ledge + ledgeW, y + 10, RAIL_SHADOW);
		graphics.fill(ledge, y + 8, ledge + ledgeW, y + 9, RAIL_MID);
		graphics.fill(x - 2, y + 1, x - 1, y + 8, RAIL_BRIGHT);
		graphics.drawString(font, title, x, y, DIM);
	}

	/**
	 * The viewport frame gets corner ticks 6 px long. Near the peak of its 120-tick pulse, when
	 * the value is above 0.86, they grow to 7 px.
	 */
	private void drawViewportFrame(final GuiGraphics graphics) {
		graphics.fill(viewportX - 2, viewportY - 2, viewportX + viewportW + 2, viewportY + viewportH + 2, 0x33000000);
		brassBorder(graphics, viewportX - 1, viewportY - 1, viewportW + 2, viewportH + 2);
		final int len = 6 + (pulse01(120.0f, 0.1f) > 0.86f ? 1 : 0);
		graphics.fill(viewportX, viewportY, viewportX + len, viewportY + 1, RAIL_BRIGHT);
		graphics.fill(viewportX, viewportY, viewportX + 1, viewportY + len, RAIL_BRIGHT);
		graphics.fill(viewportX + viewportW - len, viewportY, viewportX + viewportW, viewportY + 1, RAIL_BRIGHT);
		graphics.fill(viewportX + viewportW - 1, viewportY, viewportX + viewportW, viewportY + len, RAIL_BRIGHT);
		graphics.fill(viewportX, viewportY + viewportH - 1, viewportX + len, viewportY + viewportH, RAIL_BRIGHT);
		graphics.fill(viewportX, viewportY + viewportH - len, viewportX + 1, viewportY + viewportH, RAIL_BRIGHT);
		graphics.fill(viewportX + viewportW - len, viewportY + viewportH - 1, viewportX + viewportW, viewportY + viewportH, RAIL_BRIGHT);
		graphics.fill(viewportX + viewportW - 1, viewportY + viewportH - len, viewportX + viewportW, viewportY + viewportH, RAIL_BRIGHT);
	}

	/**
	 * A 1 px outline drawn inside the given rectangle.
	 */
	private void border(final GuiGraphics graphics, final int x, final int y, final int width, final int height, final int color) {
		graphics.fill(x, y, x + width, y + 1, color);
		graphics.fill(x, y + height - 1, x + width, y + height, color);
		graphics.fill(x, y, x + 1, y + height, color);
		graphics.fill(x + width - 1, y, x + width, y + height, color);
	}

	/**
	 * Read by drawAddedWidgets to flash the row of the newest widget.
	 */
	private void recordAddedWidget(final String widgetId) {
		lastAddedWidgetId = widgetId;
		lastAddedTick = tickCount;
	}

	/**
	 * A sine wave scaled to 0..1. The phase is a fraction of the period. Example: period 40, phase
	 * 0 and tickCount 10 give sin(π/2) = 1.
	 */
	private float pulse01(final float periodTicks, final float phase) {
		return 0.5f + 0.5f * (float) Math.sin((tickCount + phase * periodTicks) * (Math.PI * 2.0 / periodTicks));
	}

	/**
	 * Replaces the alpha byte and clamps it to 0..255, so withAlpha(c, 300) uses 255.
	 */
	private int withAlpha(final int rgb, final int alpha) {
		final int clamped = Math.max(0, Math.min(255, alpha));
		return (clamped << 24) | (rgb & 0xFFFFFF);
	}

	/**
	 * The two-line browser row. Both labels are truncated to the button width every frame, so
	 * resizing needs no relabelling.
	 */
	private final class SourceWidgetRowButton extends Button {
		private final String primaryLabel;
		private final String secondaryLabel;

		private SourceWidgetRowButton(final int x, final int y, final int width, final int height,
			final String primaryLabel, final String secondaryLabel, final OnPress onPress) {
			super(x, y, width, height, Component.literal(primaryLabel), onPress, DEFAULT_NARRATION);
			this.primaryLabel = primaryLabel != null ? primaryLabel : "";
			this.secondaryLabel = secondaryLabel != null ? secondaryLabel : "";
		}

		@Override
		protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
			final Minecraft minecraft = Minecraft.getInstance();
			final boolean hovered = isHoveredOrFocused();
			final int fill = active ? (hovered ? -802940403 : -937815543) : -1709764599;
			final int primaryText = active ? (hovered ? TEXT : RAIL_BRIGHT) : withAlpha(DIM, 160);
			final int secondaryText = active ? DIM : withAlpha(DIM, 136);
			final int border = hovered ? RAIL_BRIGHT : RAIL_MID;
			graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
			border(graphics, getX(), getY(), width, height, active ? border : RAIL_SHADOW);
			graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 2, hovered ? PANEL_LIFT : 0x16FFFFFF);
			graphics.drawString(minecraft.font, truncateLabel(primaryLabel, width - 10), getX() + 5, getY() + 4, primaryText);
			graphics.drawString(minecraft.font, truncateLabel(secondaryLabel, width - 10), getX() + 5, getY() + 15, secondaryText);
		}
	}

	/**
	 * The studio's standard button. The topology button also shows a fading bottom flash for 12
	 * ticks after each cycle.
	 */
	private final class StudioChromeButton extends Button {
		private StudioChromeButton(final int x, final int y, final int width, final int height, final Component message, final OnPress onPress) {
			super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
		}

		@Override
		protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
			final Minecraft minecraft = Minecraft.getInstance();
			final boolean hovered = isHoveredOrFocused();
			final boolean cycling = this == sourceButton
				&& tickCount - lastSourceCycleTick < 12L;
			final int fill = active ? (hovered ? -802940403 : -937815543) : -1709764599;
			final int text = active ? (hovered ? TEXT : DIM) : withAlpha(DIM, 160);
			final int border = hovered ? RAIL_BRIGHT : RAIL_MID;
			graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
			border(graphics, getX(), getY(), width, height, active ? border : RAIL_SHADOW);
			graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 2, hovered ? PANEL_LIFT : 0x16FFFFFF);
			graphics.fill(getX() + 1, getY() + height - 2, getX() + width - 1, getY() + height - 1, hovered ? 0x36000000 : 0x24000000);
			if (hovered && width > 6 && height > 6) {
				graphics.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + 3, 0x12FFFFFF);
				graphics.fill(getX() + 2, getY() + height - 3, getX() + width - 2, getY() + height - 2, 0x22000000);
			}
			if (cycling) {
				final float cyclePulse = 1.0f - (float) (tickCount - lastSourceCycleTick) / 12.0f;
				final int flashAlpha = withAlpha(RAIL_BRIGHT, Math.max(0, Math.round(0x90 * cyclePulse)));
				graphics.fill(getX() + 1, getY() + height - 3, getX() + width - 1, getY() + height - 1, flashAlpha);
			}
			final String label = truncateLabel(getMessage().getString(), width - 10);
			graphics.drawCenteredString(minecraft.font, label, getX() + width / 2, getY() + (height - minecraft.font.lineHeight) / 2, text);
		}
	}

	/**
	 * Maps the slider's 0..1 value linearly onto min..max. For example, 0.6 on 0.5..1.5 gives 1.1.
	 * The label and the applied value use the same mapping.
	 */
	private final class GlobalFloatSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
		private final float min;
		private final float max;
		private final java.util.function.Consumer<Float> onChange;

		GlobalFloatSlider(final int x, final int y, final int width, final int height,
			final String label, final double sliderValue, final float min, final float max,
			final java.util.function.Consumer<Float> onChange) {
			super(x, y, width, height, net.minecraft.network.chat.Component.literal(label),
				Math.max(0.0, Math.min(1.0, sliderValue)));
			this.min = min;
			this.max = max;
			this.onChange = onChange;
		}

		@Override
		protected void updateMessage() {
			final float actual = (float) (min + (max - min) * value);
			setMessage(net.minecraft.network.chat.Component.literal(
				String.format(java.util.Locale.ROOT, "Font Scale: %.2fx", actual)));
		}

		@Override
		protected void applyValue() {
			final float actual = (float) (min + (max - min) * value);
			onChange.accept(actual);
		}

		@Override
		public void onRelease(final double mouseX, final double mouseY) {
			super.onRelease(mouseX, mouseY);
			rebuildStudio();
		}
	}

	/**
	 * The integer version of the slider, rounding the mapped value. For example, 0.5 on -4..8
	 * gives 2 px, shown as "+2 px".
	 */
	private final class GlobalIntSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
		private final int min;
		private final int max;
		private final java.util.function.IntConsumer onChange;

		GlobalIntSlider(final int x, final int y, final int width, final int height,
			final String label, final double sliderValue, final int min, final int max,
			final java.util.function.IntConsumer onChange) {
			super(x, y, width, height, net.minecraft.network.chat.Component.literal(label),
				Math.max(0.0, Math.min(1.0, sliderValue)));
			this.min = min;
			this.max = max;
			this.onChange = onChange;
		}

		@Override
		protected void updateMessage() {
			final int actual = (int) Math.round(min + (max - min) * value);
			setMessage(net.minecraft.network.chat.Component.literal(
				"Padding: " + (actual >= 0 ? "+" : "") + actual + " px"));
		}

		@Override
		protected void applyValue() {
			final int actual = (int) Math.round(min + (max - min) * value);
			onChange.accept(actual);
		}

		@Override
		public void onRelease(final double mouseX, final double mouseY) {
			super.onRelease(mouseX, mouseY);
			rebuildStudio();
		}
	}

	private enum DragHandle {
		NONE, MOVE, NW, N, NE, E, SE, S, SW, W
	}

	/**
	 * Browser filters that match categories by enum constant name, including substring checks for
	 * the Ship and Train families. ALL and ADVANCED accept everything, even a null category.
	 */
	private enum BrowserDomain {
		ALL("All"),
		FACTORY("Factory"),
		SHIP("Ship"),
		TRAIN("Train"),
		GENERAL("General"),
		ADVANCED("Advanced");
		final String label;
		BrowserDomain(final String label) { this.label = label; }
		boolean includes(final SourceCategory category) {
			if (this == ALL || this == ADVANCED) return true;
			if (category == null) return false;
			final String name = category.name();
			return switch (this) {
				case FACTORY -> name.equals("STRESSOMETER")
					|| name.equals("STORAGE_INVENTORY")
					|| name.equals("FACTORY_KINETIC")
					|| name.equals("ROTATION_FLOW")
					|| name.equals("STOCKPILE")
					|| name.equals("CONTENT_OBSERVER")
					|| name.equals("THRESHOLD_SWITCH")
					|| name.equals("SMART_OBSERVER")
					|| name.equals("SPEED_GAUGE");
				case SHIP -> name.equals("AERO")
					|| name.equals("AERO_FLIGHT_DECK")
					|| name.equals("AEROLINE_DIRECTOR")
					|| name.equals("AEROLINE")
					|| name.contains("AERO")
					|| name.contains("SHIP");
				case TRAIN -> name.contains("TRAIN") || name.contains("STATION") || name.contains("FREIGHT");
				case GENERAL -> name.equals("STRESSOMETER")
					|| name.equals("SPEED_GAUGE")
					|| name.equals("FACTORY_GAUGE");
				case ALL, ADVANCED -> true;
			};
		}
	}

	/**
	 * The state's NBT without the selected widget id. Selecting a widget therefore never counts as
	 * an edit for undo or for the dirty check.
	 */
	private CompoundTag canonicalSnapshot() {
		final CompoundTag tag = draftState.save();
		tag.remove("SelectedWidgetId");
		return tag;
	}

	/**
	 * The committed baseline is refreshed on every init. The saved baseline is set only the first
	 * time, which is what the studio compares against on close.
	 */
	private void captureBaselineSnapshot() {
		lastCommittedSnapshot = canonicalSnapshot();
		if (savedSnapshot == null) {
			savedSnapshot = lastCommittedSnapshot.copy();
		}
	}

	/**
	 * Runs before each rebuild. It sets the first baseline, or defers to an open gesture (whose
	 * commit records the change), or pushes the previous snapshot under the pending label if the
	 * state changed. The label always goes back to "Edit" afterwards.
	 */
	private void maybeCaptureUndoFromRebuild() {
		if (lastCommittedSnapshot == null) {
			lastCommittedSnapshot = canonicalSnapshot();
			return;
		}

		if (pendingGestureSnapshot != null) {
			lastCommittedSnapshot = canonicalSnapshot();
			return;
		}
		final CompoundTag current = canonicalSnapshot();
		if (!current.equals(lastCommittedSnapshot)) {
			pushUndoEntry(pendingActionLabel, lastCommittedSnapshot);
			lastCommittedSnapshot = current;
		}
		pendingActionLabel = "Edit";
	}

	/**
	 * Pushes onto the undo stack and drops the oldest entry beyond UNDO_CAP. Any new edit clears
	 * the redo stack.
	 */
	private void pushUndoEntry(final String label, final CompoundTag snapshot) {
		if (snapshot == null) return;
		undoStack.push(new UndoEntry(label, snapshot));
		while (undoStack.size() > UNDO_CAP) undoStack.pollLast();
		redoStack.clear();
	}

	/**
	 * Swaps in the popped snapshot and moves the current state onto the redo stack under the same
	 * label, so redo can reverse it.
	 */
	private void undo() {
		if (undoStack.isEmpty()) {
			setStatus("Nothing to undo");
			return;
		}
		final UndoEntry entry = undoStack.pop();
		final CompoundTag current = canonicalSnapshot();
		redoStack.push(new UndoEntry(entry.label, current));
		applySnapshot(entry.snapshot);
		setStatus("Undid: " + entry.label);
	}

	private void redo() {
		if (redoStack.isEmpty()) {
			setStatus("Nothing to redo");
			return;
		}
		final UndoEntry entry = redoStack.pop();
		final CompoundTag current = canonicalSnapshot();
		undoStack.push(new UndoEntry(entry.label, current));
		applySnapshot(entry.snapshot);
		setStatus("Redid: " + entry.label);
	}

	/**
	 * Loads the snapshot as the new draft and re-links it into the settings. The selection is kept
	 * if that widget still exists. It resets the committed baseline and the gesture and drag
	 * state, then calls init directly instead of rebuildStudio, so restoring a snapshot is not
	 * itself recorded as an edit.
	 */
	private void applySnapshot(final CompoundTag snapshot) {
		if (snapshot == null) return;
		final String selectedWidgetId = draftState.getSelectedWidgetId();
		draftState = StressometerHudState.load(snapshot);
		draftHudSettings.setStressometerHud(draftState);
		if (selectedWidgetId != null && !selectedWidgetId.isEmpty()) {
			if (draftState.getWidget(selectedWidgetId) != null) {
				draftState.setSelectedWidgetId(selectedWidgetId);
			} else {
				setStatus("Widget removed");
			}
		}
		lastCommittedSnapshot = canonicalSnapshot();
		pendingActionLabel = "Edit";
		pendingGestureSnapshot = null;
		activeHandle = DragHandle.NONE;
		dragging = false;
		dragArmed = false;
		resizing = false;
		clearWidgets();
		init();
	}

	/**
	 * Records the state before a drag, resize or nudge. Until commit or cancel, rebuilds skip undo
	 * capture.
	 */
	private void beginUndoGesture(final String label) {
		pendingGestureLabel = label != null ? label : "Edit";
		pendingGestureSnapshot = canonicalSnapshot();
	}

	/**
	 * Records one entry for the whole gesture, and only if the state actually changed, so an
	 * unmoved press leaves no undo step.
	 */
	private void commitUndoGesture() {
		if (pendingGestureSnapshot == null) return;
		final CompoundTag current = canonicalSnapshot();
		if (!current.equals(pendingGestureSnapshot)) {
			pushUndoEntry(pendingGestureLabel, pendingGestureSnapshot);
			lastCommittedSnapshot = current;
		}
		pendingGestureSnapshot = null;
		pendingGestureLabel = "";
	}

	private void cancelUndoGesture() {
		pendingGestureSnapshot = null;
		pendingGestureLabel = "";
	}

	private void setStatus(final String message) {
		statusMessage = message != null ? message : "";
		statusMessageExpiryTick = tickCount + STATUS_LINGER_TICKS;
	}

	private void setNextActionLabel(final String label) {
		if (label != null && !label.isEmpty()) {
			pendingActionLabel = label;
		}
	}

	/**
	 * Always false before the first init sets savedSnapshot.
	 */
	private boolean isDirty() {
		if (savedSnapshot == null) return false;
		return !canonicalSnapshot().equals(savedSnapshot);
	}

	/**
	 * Rounds to the nearest multiple of 8 when snapping is on. For example, 13 becomes 16 and 11
	 * becomes 8.
	 */
	private int snap(final int value) {
		if (!snapToGrid) return value;
		final int g = 8;
		return Math.round(value / (float) g) * g;
	}

	/**
	 * Tests the corner zones first, each ±HANDLE_HIT around its corner, then the edge zones that
	 * lie between them. Example: with x = 100 and width 60, the NW zone spans x 93..107 and the N
	 * zone spans x 107..153.
	 */
	private DragHandle hitHandle(final int lx, final int ly, final Bounds.ResolvedBounds bounds) {
		final int bx = bounds.x();
		final int by = bounds.y();
		final int rx = bounds.x() + bounds.width();
		final int ry = bounds.y() + bounds.height();
		final int hitSize = HANDLE_HIT;
		if (lx >= bx - hitSize && lx <= bx + hitSize && ly >= by - hitSize && ly <= by + hitSize) return DragHandle.NW;
		if (lx >= rx - hitSize && lx <= rx + hitSize && ly >= by - hitSize && ly <= by + hitSize) return DragHandle.NE;
		if (lx >= bx - hitSize && lx <= bx + hitSize && ly >= ry - hitSize && ly <= ry + hitSize) return DragHandle.SW;
		if (lx >= rx - hitSize && lx <= rx + hitSize && ly >= ry - hitSize && ly <= ry + hitSize) return DragHandle.SE;
		if (lx >= bx + hitSize && lx <= rx - hitSize && ly >= by - hitSize && ly <= by + hitSize) return DragHandle.N;
		if (lx >= bx + hitSize && lx <= rx - hitSize && ly >= ry - hitSize && ly <= ry + hitSize) return DragHandle.S;
		if (ly >= by + hitSize && ly <= ry - hitSize && lx >= bx - hitSize && lx <= bx + hitSize) return DragHandle.W;
		if (ly >= by + hitSize && ly <= ry - hitSize && lx >= rx - hitSize && lx <= rx + hitSize) return DragHandle.E;
		return DragHandle.NONE;
	}

	private static final int HANDLE_HIT = 7;

	/**
	 * Rebuilds the bounds from the press-time bounds plus the mouse delta. Left and top handles
	 * move the origin and shrink the size so the opposite edge stays put; right and bottom handles
	 * snap the size. Example: the W handle with x = 100, w = 60 and minW 20, dragged +50, gives nw
	 * = 10, which is clamped to x = 140, w = 20.
	 */
	private void applyHandleResize(final DragHandle handle, final int lx, final int ly) {
		final PartWidget widget = draftState.getSelectedWidget();
		if (widget == null) return;
		int nx = dragStartBoundsX;
		int ny = dragStartBoundsY;
		int nw = dragStartBoundsW;
		int nh = dragStartBoundsH;
		final int dx = lx - dragStartMouseX;
		final int dy = ly - dragStartMouseY;
		// The minimum size is the part's own minimum, but never less than 8 px.
		final int minW = Math.max(8, widget.getPart().minWidth());
		final int minH = Math.max(8, widget.getPart().minHeight());
		switch (handle) {
			case NW -> { nx = snap(dragStartBoundsX + dx); nw = dragStartBoundsW - (nx - dragStartBoundsX); ny = snap(dragStartBoundsY + dy); nh = dragStartBoundsH - (ny - dragStartBoundsY); }
			case N -> { ny = snap(dragStartBoundsY + dy); nh = dragStartBoundsH - (ny - dragStartBoundsY); }
			case NE -> { nw = snap(dragStartBoundsW + dx); ny = snap(dragStartBoundsY + dy); nh = dragStartBoundsH - (ny - dragStartBoundsY); }
			case E -> { nw = snap(dragStartBoundsW + dx); }
			case SE -> { nw = snap(dragStartBoundsW + dx); nh = snap(dragStartBoundsH + dy); }
			case S -> { nh = snap(dragStartBoundsH + dy); }
			case SW -> { nx = snap(dragStartBoundsX + dx); nw = dragStartBoundsW - (nx - dragStartBoundsX); nh = snap(dragStartBoundsH + dy); }
			case W -> { nx = snap(dragStartBoundsX + dx); nw = dragStartBoundsW - (nx - dragStartBoundsX); }
			default -> { return; }
		}

		if (nw < minW) {
			if (handle == DragHandle.W || handle == DragHandle.NW || handle == DragHandle.SW) {
				nx = dragStartBoundsX + dragStartBoundsW - minW;
			}
			nw = minW;
		}
		if (nh < minH) {
			if (handle == DragHandle.N || handle == DragHandle.NW || handle == DragHandle.NE) {
				ny = dragStartBoundsY + dragStartBoundsH - minH;
			}
			nh = minH;
		}
		widget.setBoundsFromPixels(nx, ny, nw, nh, editWidth(), editHeight());
	}

	/**
	 * Set only by the toolbar's theme button. When null, the panel's saved theme is used.
	 */
	private DisplayTheme previewThemeOverride;

	private DisplayTheme studioTheme() {
		return previewThemeOverride != null ? previewThemeOverride : panel.getSettings().getDisplayTheme();
	}

	private boolean variantMenuOpen;

	/**
	 * Places the chip to the right of the selection, flips it to the left if it would overflow,
	 * and moves it above the widget if the left side overflows too; it is then clamped vertically
	 * inside the viewport. The chip positions are recorded here for hitQuickActionChip, and during
	 * a drag or resize they are cleared so the chip cannot be clicked.
	 */
	private void drawQuickActionChip(final GuiGraphics graphics, final int mouseX, final int mouseY,
		final int bx, final int by, final int bw, final int bh, final PartWidget widget) {
		if (widget == null || dragging || resizing) {
			chipDuplicateX = chipDeleteX = chipVariantX = -1;
			return;
		}
		final boolean hasVariant = availableVariantsFor(widget).size() > 1;
		chipBtnW = CHIP_DUPLICATE_W;
		chipBtnH = CHIP_BUTTON_H;
		final int chipCount = hasVariant ? 3 : 2;
		// Buttons plus gaps plus 4 px padding on each side. Three chips give 3 × 16 + 2 × 2 + 8 =
		// 60 px; two give 42 px.
		final int chipW = chipCount * chipBtnW + (chipCount - 1) * CHIP_GAP + 8;
		final int chipH = chipBtnH + 8;

		int chipX = bx + bw + 6;
		int chipY = by;
		if (chipX + chipW > viewportX + viewportW - 2) {
			chipX = bx - chipW - 6;
		}
		if (chipX < viewportX + 2) {
			chipX = Math.min(viewportX + viewportW - chipW - 2, Math.max(viewportX + 2, bx));
			chipY = Math.max(viewportY + 2, by - chipH - 4);
		}

		chipY = Math.max(viewportY + 2, Math.min(viewportY + viewportH - chipH - 2, chipY));
		final DisplayTheme t = studioTheme();
		graphics.fill(chipX, chipY, chipX + chipW, chipY + chipH, -870706679);
		border(graphics, chipX, chipY, chipW, chipH, t.chromeDivider());

		int cx = chipX + 4;
		int cy = chipY + 4;
		chipDuplicateX = cx;
		chipDuplicateY = cy;
		drawChipButton(graphics, cx, cy, "D", t, mouseX, mouseY);
		cx += (chipBtnW + CHIP_GAP);
		chipDeleteX = cx;
		chipDeleteY = cy;
		drawChipButton(graphics, cx, cy, "\u2715", t, mouseX, mouseY);

		if (hasVariant) {
			cx += (chipBtnW + CHIP_GAP);
			chipVariantX = cx;
			chipVariantY = cy;
			drawChipButton(graphics, cx, cy, "\u25BE", t, mouseX, mouseY);
		} else {
			chipVariantX = -1;
		}
	}

	/**
	 * Draws a chip with the theme's hover colours when the mouse is over it, using the same size
	 * as hitQuickActionChip.
	 */
	private void drawChipButton(
		final GuiGraphics graphics,
		final int x,
		final int y,
		final String label,
		final DisplayTheme t,
		final int mouseX,
		final int mouseY
	) {
		final boolean hover = mouseX >= x && mouseX < x + chipBtnW && mouseY >= y && mouseY < y + chipBtnH;
		graphics.fill(x, y, x + chipBtnW, y + chipBtnH, hover ? t.tabHover : t.tabBg);
		border(graphics, x, y, chipBtnW, chipBtnH, hover ? t.selectionOutline() : t.chromeDivider());
		graphics.drawString(font, label, x + (chipBtnW - font.width(label)) / 2, y + 4, hover ? t.text : t.dim);
	}

	/**
	 * Compares raw window coordinates against the chip positions from the last frame. A chip whose
	 * X is -1 is never hit.
	 */
	private String hitQuickActionChip(final double mouseX, final double mouseY) {
		if (chipDuplicateX >= 0 && mouseX >= chipDuplicateX && mouseX < chipDuplicateX + chipBtnW
			&& mouseY >= chipDuplicateY && mouseY < chipDuplicateY + chipBtnH) return "duplicate";
		if (chipDeleteX >= 0 && mouseX >= chipDeleteX && mouseX < chipDeleteX + chipBtnW
			&& mouseY >= chipDeleteY && mouseY < chipDeleteY + chipBtnH) return "delete";
		if (chipVariantX >= 0 && mouseX >= chipVariantX && mouseX < chipVariantX + chipBtnW
			&& mouseY >= chipVariantY && mouseY < chipVariantY + chipBtnH) return "variant";
		return null;
	}
}
