/*
 * Builds a configuration screen for a mini display block entity. init lays out buttons that edit a
 * working settings object, and each click changes that object and calls rebuildWidgets.
 * rebuildWidgets reruns init, so labels, enabled states and panel size follow the new values.
 * render reads the same settings every frame to draw a summary box above the buttons and a live
 * status box below them. Nothing reaches the block entity until Apply, which sends the edited
 * settings with the block position to the server; Cancel and Escape only close, returning to an
 * earlier screen when one was given.
 */
package com.alsator.gui;

import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.display.BattleCompactTargetHandler;
import com.alsator.network.MiniDisplayConfigPacket;
import com.alsator.renderer.instrument.InstrumentRenderPrimitives;
import com.alsator.util.InstrumentSourceHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class MiniDisplayScreen extends Screen {
    private static final int PANEL_BG = 0xF0181818;
    private static final int BORDER = 0xFF444444;
    private static final int TEXT = 0xFFDDCCAA;
    private static final int DIM = 0xFF888079;
    private static final int STATUS_BG = 0xAA11161C;
    /**
     * Vertical step between the full-width buttons: a 20 px button plus a 2 px gap.
     */
    private static final int ROW_HEIGHT = 22;

    private final MiniDisplayBE miniDisplay;
    private final Screen returnScreen;
    /**
     * Working settings taken from getSettings().copy() in the constructor; all buttons edit this,
     * while render still reads the block entity's own settings for the saved source mode.
     */
    private final MiniDisplaySettings settings;

    /**
     * Layout coordinates set in init from the screen size and reused by render, so render depends
     * on init having run first.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int statusTop;
    private int buttonY;

    public MiniDisplayScreen(MiniDisplayBE miniDisplay) {
        // With no screen to return to, onClose falls back to the default close.
        this(miniDisplay, null);
    }

    public MiniDisplayScreen(MiniDisplayBE miniDisplay, Screen returnScreen) {
        super(Component.literal("Mini Display"));
        this.miniDisplay = miniDisplay;
        this.returnScreen = returnScreen;
        this.settings = miniDisplay.getSettings().copy();
    }

    @Override
    protected void init() {
        super.init();
        this.clearWidgets();

        // Recomputed on every rebuild from the pending source mode, so changing Source can switch
        // the storage rows on or off.
        boolean storagePreview = miniDisplay.getPreviewSourceKind(settings.getSourceMode()) ==
                InstrumentSourceHelper.SourceKind.ITEM_STORAGE;

        panelWidth = 296;
        boolean extraStorageRows = storagePreview
                && settings.getStorageDetailMode() == MiniDisplaySettings.StorageDetailMode.SELECTED_ITEMS;
        // The extra 56 px make room for the two filter rows (26 + 30); statusTop shifts by the
        // same 56 so the status box and buttons sit below them.
        panelHeight = extraStorageRows ? 332 : 276;
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;
        // Example for a normal panel: buttons start at panelTop + 90, the lit/labels row ends at
        // +176, the status box starts at +188, and Apply/Cancel at +246 end at +266, 10 px above
        // the 276 px bottom.
        statusTop = panelTop + (extraStorageRows ? 244 : 188);
        buttonY = statusTop + 58;

        int y = panelTop + 90;

        addRenderableWidget(Button.builder(
                Component.literal("Source: " + settings.getSourceMode().getDisplayName()),
                btn -> {
                    // Cycling the source can change the detected kind, so the rebuild also
                    // recomputes whether the storage rows and the larger panel are shown.
                    settings.cycleSourceMode();
                    rebuildWidgets();
                }
        ).bounds(panelLeft + 12, y, panelWidth - 24, 20).build());
        y += ROW_HEIGHT;

        Button storageDetailButton = Button.builder(
                Component.literal(storagePreview
                        ? "Storage View: " + settings.getStorageDetailMode().getDisplayName()
                        : "Storage View: item only"),
                btn -> {
                    // Checked again in the handler even though the button is disabled when the
                    // preview is not item storage.
                    if (storagePreview) {
                        settings.cycleStorageDetailMode();
                        rebuildWidgets();
                    }
                }
        ).bounds(panelLeft + 12, y, panelWidth - 24, 20).build();
        storageDetailButton.active = storagePreview;
        addRenderableWidget(storageDetailButton);
        y += ROW_HEIGHT;

        addRenderableWidget(Button.builder(
                Component.literal("Accent: " + settings.getAccentColor().getDisplayName()),
                btn -> {
                    settings.cycleAccentColor();
                    rebuildWidgets();
                }
        ).bounds(panelLeft + 12, y, panelWidth - 24, 20).build());
        y += ROW_HEIGHT;

        // Two half-width buttons share one row: (296 - 28) / 2 = 134 px each, the first at +12 and
        // the second at +150, leaving a 4 px gap and ending 12 px from the right edge.
        addRenderableWidget(Button.builder(
                Component.literal(settings.isLit() ? "Lit Face: ON" : "Lit Face: OFF"),
                btn -> {
                    settings.setLit(!settings.isLit());
                    rebuildWidgets();
                }
        ).bounds(panelLeft + 12, y, (panelWidth - 28) / 2, 20).build());

        addRenderableWidget(Button.builder(
                Component.literal(settings.isShowLabels() ? "Labels: ON" : "Labels: OFF"),
                btn -> {
                    settings.setShowLabels(!settings.isShowLabels());
                    rebuildWidgets();
                }
        ).bounds(panelLeft + 16 + (panelWidth - 28) / 2, y, (panelWidth - 28) / 2, 20).build());
        // Using 24 rather than ROW_HEIGHT leaves a slightly larger gap before the filter rows or
        // the status box.
        y += 24;

        if (extraStorageRows) {
            addFilterRow(y, 0);
            y += 26;
            addFilterRow(y, 1);
            y += 30;
        }

        // Apply and Cancel are 86 px wide and sit 4 px either side of the panel centre, spanning
        // +58 to +144 and +152 to +238.
        Button applyButton = Button.builder(
                Component.literal("Apply"),
                btn -> applyAndClose()
        ).bounds(panelLeft + panelWidth / 2 - 86 - 4, buttonY, 86, 20).build();
        addRenderableWidget(applyButton);

        Button cancelButton = Button.builder(
                Component.literal("Cancel"),
                btn -> onClose()
        ).bounds(panelLeft + panelWidth / 2 + 4, buttonY, 86, 20).build();
        addRenderableWidget(cancelButton);
    }

    /**
     * Adds one row for filter index 0 or 1 (shown as Filter 1 or 2): a disabled label, a Use Held
     * button and a Clear button, whose enabled states are fixed at the rebuild that created them.
     */
    private void addFilterRow(int y, int filterIndex) {
        ItemStack currentFilter = filterIndex == 0 ? settings.getFilterA() : settings.getFilterB();
        // The item name is trimmed to 110 px so the prefix and name fit the 144 px label.
        String filterName = currentFilter.isEmpty()
                ? "Filter " + (filterIndex + 1) + ": none"
                : "Filter " + (filterIndex + 1) + ": " + trimToWidth(currentFilter.getHoverName().getString(), 110);

        // Inactive button used as a label for the current filter
        Button labelButton = Button.builder(
                Component.literal(filterName),
                btn -> {
                }
        ).bounds(panelLeft + 12, y, 144, 20).build();
        labelButton.active = false;
        addRenderableWidget(labelButton);

        Button useHeldButton = Button.builder(
                Component.literal("Use Held"),
                btn -> {
                    // The held item is read again at click time because the game is not paused and
                    // the hand may have changed since the button was built.
                    ItemStack heldItem = getHeldItemForFilter();
                    if (!heldItem.isEmpty()) {
                        settings.setFilter(filterIndex, heldItem);
                        rebuildWidgets();
                    }
                }
        ).bounds(panelLeft + 12 + 144 + 4, y, 74, 20).build();
        // Enabled only if the player held something when the widgets were last rebuilt.
        useHeldButton.active = !getHeldItemForFilter().isEmpty();
        addRenderableWidget(useHeldButton);

        Button clearButton = Button.builder(
                Component.literal("Clear"),
                btn -> {
                    settings.clearFilter(filterIndex);
                    rebuildWidgets();
                }
        ).bounds(panelLeft + panelWidth - 62, y, 50, 20).build();
        clearButton.active = !currentFilter.isEmpty();
        addRenderableWidget(clearButton);
    }

    @Override
    protected void rebuildWidgets() {
        // init clears all widgets itself before adding them, so a rebuild never duplicates
        // buttons.
        init();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open; render re-reads the live, footprint
        // and relay summaries every frame.
        return false;
    }

    private ItemStack getHeldItemForFilter() {
        // Prefers the main hand, then the off hand; returns EMPTY when there is no player or both
        // hands are empty.
        if (Minecraft.getInstance().player == null) {
            return ItemStack.EMPTY;
        }
        ItemStack mainHand = Minecraft.getInstance().player.getMainHandItem();
        if (!mainHand.isEmpty()) {
            return mainHand;
        }
        ItemStack offHand = Minecraft.getInstance().player.getOffhandItem();
        if (!offHand.isEmpty()) {
            return offHand;
        }
        return ItemStack.EMPTY;
    }

    private void applyAndClose() {
        // The only place edits leave the screen; Cancel and onClose send nothing, so closing any
        // other way discards them.
        PacketDistributor.sendToServer(
                new MiniDisplayConfigPacket(miniDisplay.getBlockPos(), settings));
        onClose();
    }

    @Override
    public void onClose() {
        // Reopens the screen given at construction instead of closing to the game.
        if (returnScreen != null) {
            Minecraft.getInstance().setScreen(returnScreen);
            return;
        }
        super.onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn once here because renderBackground is empty, which stops
        // super.render from painting it again over the panel.
        renderTransparentBackground(g);

        InstrumentSourceHelper.SourceKind previewKind = miniDisplay.getPreviewSourceKind(settings.getSourceMode());
        // A battle source takes precedence over the detected kind for both the class label and the
        // layout line.
        boolean battlePreview = isBattlePreview();
        boolean storagePreview = previewKind == InstrumentSourceHelper.SourceKind.ITEM_STORAGE;
        boolean linkedMode = settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED;
        // Uses the block entity's saved mode, not the pending one, so relay status appears only
        // once a linked mode has been applied.
        boolean savedLinkedMode = miniDisplay.getSettings().getSourceMode() == MiniDisplaySettings.SourceMode.LINKED;

        // Panel fill, followed by four 1 px border strips.
        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, PANEL_BG);
        g.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 1, BORDER);
        g.fill(panelLeft, panelTop + panelHeight - 1, panelLeft + panelWidth, panelTop + panelHeight, BORDER);
        g.fill(panelLeft, panelTop, panelLeft + 1, panelTop + panelHeight, BORDER);
        g.fill(panelLeft + panelWidth - 1, panelTop, panelLeft + panelWidth, panelTop + panelHeight, BORDER);

        int accent = settings.getAccentColor().getColor();
        g.drawCenteredString(font, "Mini Display", width / 2, panelTop + 8, accent);
        g.drawCenteredString(font, "Wall readout for compact machine and battle stats", width / 2, panelTop + 20, TEXT);

        String sourceLabel = miniDisplay.getPreviewSourceSummary(settings.getSourceMode());
        int summaryTop = panelTop + 32;
        g.fill(panelLeft + 12, summaryTop, panelLeft + panelWidth - 12, summaryTop + 50, STATUS_BG);
        g.drawString(font, "Detected Class: " + (battlePreview ? "Battle Relay" : previewKind.getDisplayName()),
                panelLeft + 18, summaryTop + 7, TEXT, false);
        g.drawString(font, trimToWidth("Source: " + sourceLabel, panelWidth - 40), panelLeft + 18, summaryTop + 19, DIM, false);
        g.drawString(font, trimToWidth("Preview Layout: " + getPreviewLayoutSummary(previewKind, battlePreview), panelWidth - 40),
                panelLeft + 18, summaryTop + 31, DIM, false);
        String modeSummary = linkedMode ? "Mode: Linked relay" : "Mode: Local readout";
        g.drawString(font, trimToWidth(modeSummary, panelWidth - 40), panelLeft + 18, summaryTop + 41, DIM, false);

        int liveTop = statusTop;
        g.fill(panelLeft + 12, liveTop, panelLeft + panelWidth - 12, liveTop + 50, STATUS_BG);
        g.drawString(font, trimToWidth("Live: " + miniDisplay.getLiveSummary(), panelWidth - 40), panelLeft + 18, liveTop + 7, DIM, false);
        g.drawString(font, trimToWidth("Face: " + (settings.isLit() ? "lit" : "dim") + " • " +
                        (settings.isShowLabels() ? "labels" : "minimal") + " • " + settings.getAccentColor().getDisplayName(),
                panelWidth - 40), panelLeft + 18, liveTop + 19, DIM, false);
        String footprintLine = savedLinkedMode
                ? "Footprint: " + miniDisplay.getFootprintSummary() + " • Relay status: " + miniDisplay.getRelaySummary()
                : "Footprint: " + miniDisplay.getFootprintSummary();
        g.drawString(font, trimToWidth(footprintLine, panelWidth - 40), panelLeft + 18, liveTop + 31, DIM, false);

        // This note fills the fourth text slot of the live box only when storage filters would not
        // apply.
        if (!storagePreview) {
            g.drawString(font, trimToWidth("Storage filters only apply to item storage sources", panelWidth - 40),
                    panelLeft + 18, liveTop + 41, DIM, false);
        }

        // Drawn last so the buttons appear on top of the panel and boxes.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    private boolean isBattlePreview() {
        // Decided from the source summary text and re-evaluated every frame.
        return BattleCompactTargetHandler.isBattleSource(miniDisplay.getPreviewSourceSummary(settings.getSourceMode()));
    }

    private String getPreviewLayoutSummary(InstrumentSourceHelper.SourceKind previewKind, boolean battlePreview) {
        if (battlePreview) {
            return "hull bar + alert plate + compact observer summary";
        }
        // A switch expression over the enum with no default, so a new SourceKind constant must get
        // a case here before this compiles.
        return switch (previewKind) {
            case ITEM_STORAGE -> settings.getStorageDetailMode() == MiniDisplaySettings.StorageDetailMode.SELECTED_ITEMS
                    ? "fill bar + total items + two tracked rows"
                    : "fill bar + total items";
            case FLUID_STORAGE -> "fill bar + fluid amount";
            case ENERGY_STORAGE -> "charge bar + stored FE";
            case POWER_GRID -> "charge bar + grid buffer";
            case BOILER -> "boiler gauge + heat readout";
            case KINETIC_STRESS -> "stress bar + SU bar";
            case KINETIC_SPEED -> "speed plate";
            case NO_SOURCE, UNKNOWN -> "waiting for compatible source";
        };
    }

    private String trimToWidth(String text, int maxWidth) {
        // plainSubstrByWidth keeps the longest prefix that fits; if nothing was cut, the original
        // string is returned unchanged.
        String trimmed = font.plainSubstrByWidth(text, maxWidth);
        if (trimmed.length() == text.length()) {
            return text;
        }
        // Otherwise the cut prefix goes to truncate with a length limit of at least 4 characters.
        return InstrumentRenderPrimitives.truncate(trimmed, Math.max(4, trimmed.length()));
    }
}
