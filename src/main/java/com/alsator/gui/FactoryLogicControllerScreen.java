/*
 * Implements the client screen for the factory logic controller menu: a dark console with a
 * header, a rule matrix on the left, and details, inventory and notes panels on the right. Layout
 * is computed in logical coordinates relative to leftPos/topPos. When the game window is too
 * small, everything is drawn under a pose scale and mouse input is divided by the same factor.
 * refreshLayout rebuilds the per-row buttons whenever the menu's visible row count changes, and
 * containerTick refreshes their active and visible flags from the block entity. Each frame, render
 * records the hovered row first so the cards, labels and details panel all focus the same row.
 */
package com.alsator.gui;

import com.alsator.blockentity.FactoryLogicControllerBE;
import com.alsator.menu.FactoryLogicControllerMenu;
import com.alsator.power.client.FeStatusWidget;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class FactoryLogicControllerScreen extends AbstractContainerScreen<FactoryLogicControllerMenu> {
    /**
     * Colours are ARGB ints with alpha in the top byte, so values below 0xFF there let the
     * transparent backdrop show through.
     */
    private static final int SCREEN_BG = 0xE6080A0D;
    private static final int FRAME_BG = 0xF011151A;
    private static final int FRAME_INNER = 0xF0151B22;
    private static final int HEADER_BG = 0xFF1A222B;
    private static final int PANEL_BG = 0xF0182028;
    private static final int PANEL_HEADER_BG = 0xFF242E39;
    private static final int CARD_BG = 0xF0131A21;
    private static final int CARD_EMPTY_BG = 0xC9101419;
    private static final int CARD_HOVER_BG = 0xF01A232C;
    private static final int CARD_ACTIVE_BG = 0xF0232D38;
    private static final int SLOT_BG = 0xAA202933;
    private static final int BUTTON_TRAY = 0x6613191F;
    private static final int BORDER = 0xFF65727D;
    private static final int SOFT_BORDER = 0x555B6772;
    private static final int ACCENT = 0xFFF0B35A;
    private static final int TEXT = 0xFFE8D8BB;
    private static final int DIM = 0xFF9E9583;
    private static final int MUTED = 0xFF7F8B97;
    private static final int RUNNING = 0xFF73E08C;
    private static final int COUNTDOWN = 0xFFF0C466;
    private static final int STOPPED = 0xFFF07D62;
    private static final int ERROR = 0xFFFF6262;
    private static final int IDLE = 0xFF74B7E8;
    private static final int UNUSED = 0xFF56606A;

    /**
     * Layout constants are offsets from the console origin (leftPos, topPos), not screen
     * coordinates, so they stay valid when the console is recentred or scaled.
     */
    private static final int WINDOW_WIDTH = 650;
    private static final int MIN_WINDOW_HEIGHT = 472;
    private static final int HEADER_X = 8;
    private static final int HEADER_Y = 8;
    private static final int HEADER_HEIGHT = 50;
    private static final int LEFT_PANEL_X = 12;
    private static final int LEFT_PANEL_Y = 68;
    private static final int LEFT_PANEL_WIDTH = 384;
    private static final int RIGHT_PANEL_X = 406;
    private static final int RIGHT_PANEL_WIDTH = 232;
    private static final int DETAILS_PANEL_Y = 68;
    private static final int DETAILS_PANEL_HEIGHT = 126;
    private static final int INVENTORY_PANEL_Y = 202;
    private static final int INVENTORY_PANEL_HEIGHT = 104;
    private static final int HELP_PANEL_Y = 318;
    private static final int ROW_TEXT_X = 78;
    private static final int ROW_MACHINE_X = 96;
    private static final int BUTTON_MINUS_X = 274;
    private static final int BUTTON_PLUS_X = 294;
    private static final int BUTTON_PAUSE_X = 314;
    private static final int BUTTON_RESET_X = 348;
    private static final int BUTTON_SMALL_WIDTH = 16;
    private static final int BUTTON_PAUSE_WIDTH = 32;
    private static final int BUTTON_RESET_WIDTH = 34;
    private static final int CHIP_WIDTH = 55;
    private static final int CHIP_HEIGHT = 20;

    /**
     * Cached copy of the menu's row count; refreshLayout compares against it to decide whether
     * widgets must be rebuilt.
     */
    private int visibleRowCount;
    /**
     * Row under the mouse in the last rendered frame, or -1 when the pointer is outside every
     * card; it is recomputed every frame in render.
     */
    private int lastHoveredRow = -1;
    /**
     * Row picked by the last left click on a card; it persists after the mouse leaves and is
     * clamped when rows disappear.
     */
    private int selectedRow = -1;
    /**
     * Never above 1; any value below 1 switches render and the mouse handlers to scaled
     * coordinates.
     */
    private float renderScale = 1.0F;
    /**
     * Indexed [row][0..3] as minus, plus, Hold, Run; it stays null until the first init builds the
     * buttons.
     */
    private @Nullable Button[][] rowControlButtons;
    private @Nullable Button strategyButton;
    private @Nullable Button rpmDownButton;
    private @Nullable Button rpmUpButton;

    public FactoryLogicControllerScreen(FactoryLogicControllerMenu menu,
            Inventory inventory, Component title) {
        super(menu, inventory, title);
        // imageHeight is derived from the row count before init runs, so the first layout already
        // uses the right console size.
        this.visibleRowCount = menu.getVisibleRowCount();
        this.imageWidth = WINDOW_WIDTH;
        this.imageHeight = getWindowHeight(this.visibleRowCount);
        this.inventoryLabelX = 424;
        this.inventoryLabelY = 212;
    }

    @Override
    protected void init() {
        super.init();
        refreshLayout(true);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refreshLayout(false);
        updateRowButtonStates();
    }

    /**
     * force is true from init, which vanilla also calls on window resize, so positions and scale
     * are recomputed even when the row count is unchanged.
     */
    private void refreshLayout(boolean force) {
        int newVisibleRowCount = this.menu.getVisibleRowCount();
        // Skipping the rebuild when nothing changed matters because rebuildRowButtons clears every
        // widget and creates new ones each tick otherwise.
        if (!force && newVisibleRowCount == this.visibleRowCount) {
            return;
        }

        this.visibleRowCount = newVisibleRowCount;
        this.imageHeight = getWindowHeight(this.visibleRowCount);
        // Scale must be computed after imageHeight is updated, since computeRenderScale reads the
        // height for the new row count.
        this.renderScale = this.computeRenderScale();
        // Under scaling, positions are centred in the scaled coordinate space (screen size divided
        // by scale). Example: width 500 gives scale 496/650 ≈ 0.763, and 500/0.763 ≈ 655.2, so
        // leftPos = round((655.2 - 650)/2) = 3.
        if (this.renderScale < 1.0F) {
            this.leftPos = Math.round(((float) this.width / this.renderScale - (float) this.imageWidth) / 2.0F);
            this.topPos = Math.round(((float) this.height / this.renderScale - (float) this.imageHeight) / 2.0F);
        } else {
            this.leftPos = (this.width - this.imageWidth) / 2;
            this.topPos = (this.height - this.imageHeight) / 2;
        }
        // Keeps the selection inside the new row range. If rows drop from 5 to 3, a selection of 4
        // becomes 2; with zero rows it becomes -1.
        if (this.selectedRow >= this.visibleRowCount) {
            this.selectedRow = this.visibleRowCount - 1;
        }

        // Buttons are placed from leftPos/topPos, so they must be rebuilt after the origin is
        // recalculated above.
        this.rebuildRowButtons();
    }

    /**
     * Returns 1 before the screen has a size, avoiding a division that would produce a zero or
     * negative scale.
     */
    private float computeRenderScale() {
        if (this.width == 0 || this.height == 0) {
            return 1.0F;
        }
        // The 4 pixels subtracted leave a small margin. The smaller of the two axis factors wins
        // so the whole console fits, and Math.min with 1 means the console is never enlarged.
        float scaleX = Math.min(1.0F, ((float) this.width - 4.0F) / (float) WINDOW_WIDTH);
        float scaleY = Math.min(1.0F, ((float) this.height - 4.0F) / (float) getWindowHeight(this.visibleRowCount));
        return Math.min(scaleX, scaleY);
    }

    /**
     * Called on every layout change. Widgets are owned entirely by this method, so it clears them
     * all and recreates the row grid and the header buttons.
     */
    private void rebuildRowButtons() {
        this.clearWidgets();
        this.rowControlButtons = new Button[this.visibleRowCount][4];

        for (int row = 0; row < this.visibleRowCount; row++) {
            // 8 + 82 puts each button row at the same topPos + 90 + row * 32 as its card in
            // renderRuleCards; row 2, for example, sits at topPos + 154.
            int buttonY = this.topPos + 8 + 82 + row * 32;
            Button minusButton = createRowButton(Component.literal("-"), this.leftPos + BUTTON_MINUS_X, buttonY,
                    BUTTON_SMALL_WIDTH, FactoryLogicControllerMenu.getButtonId(row, 0), ButtonStyle.SMALL);
            Button plusButton = createRowButton(Component.literal("+"), this.leftPos + BUTTON_PLUS_X, buttonY,
                    BUTTON_SMALL_WIDTH, FactoryLogicControllerMenu.getButtonId(row, 1), ButtonStyle.SMALL);
            Button pauseButton = createRowButton(Component.literal("Hold"), this.leftPos + BUTTON_PAUSE_X, buttonY,
                    BUTTON_PAUSE_WIDTH, FactoryLogicControllerMenu.getButtonId(row, 2), ButtonStyle.HOLD);
            Button resetButton = createRowButton(Component.literal("Run"), this.leftPos + BUTTON_RESET_X, buttonY,
                    BUTTON_RESET_WIDTH, FactoryLogicControllerMenu.getButtonId(row, 3), ButtonStyle.RUN);
            this.addRenderableWidget(minusButton);
            this.addRenderableWidget(plusButton);
            this.addRenderableWidget(pauseButton);
            this.addRenderableWidget(resetButton);
            this.rowControlButtons[row][0] = minusButton;
            this.rowControlButtons[row][1] = plusButton;
            this.rowControlButtons[row][2] = pauseButton;
            this.rowControlButtons[row][3] = resetButton;
        }

        // The RPM buttons at x 290 and 360 are 14 wide, leaving a gap from 304 to 360 whose
        // centre, 332, is where renderLabels draws the target RPM.
        this.strategyButton = new ConsoleButton(this.leftPos + 168, this.topPos + 12, 116, 16, Component.literal("Bank: Parallel"),
                button -> sendMenuButton(64), ButtonStyle.SMALL);
        this.addRenderableWidget(this.strategyButton);

        this.rpmDownButton = new ConsoleButton(this.leftPos + 290, this.topPos + 12, 14, 16, Component.literal("-"),
                button -> sendMenuButton(65), ButtonStyle.SMALL);
        this.rpmUpButton = new ConsoleButton(this.leftPos + 360, this.topPos + 12, 14, 16, Component.literal("+"),
                button -> sendMenuButton(66), ButtonStyle.SMALL);
        this.addRenderableWidget(this.rpmDownButton);
        this.addRenderableWidget(this.rpmUpButton);
        this.strategyButton.setTooltip(Tooltip.create(Component.literal(
                "Bank coordination for linked flywheels: Parallel shares the load, Sequential runs one at a time, Smart holds the target RPM.")));
        this.rpmDownButton.setTooltip(Tooltip.create(Component.literal("Lower the RPM the Smart bank holds.")));
        this.rpmUpButton.setTooltip(Tooltip.create(Component.literal("Raise the RPM the Smart bank holds.")));
    }

    /**
     * Every row button is 16 tall and only forwards its menu button id; all behaviour runs on the
     * server side of the menu.
     */
    private Button createRowButton(Component label, int x, int y, int width, int buttonId, ButtonStyle style) {
        return new ConsoleButton(x, y, width, 16, label, button -> sendMenuButton(buttonId), style);
    }

    /**
     * handleInventoryButtonClick sends the id for the open container to the server. The null
     * checks skip the click when there is no client or game mode yet.
     */
    private void sendMenuButton(int buttonId) {
        Minecraft minecraft = this.minecraft;
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    /**
     * Left empty because renderConsole paints the whole console itself, inside the optional pose
     * scale.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }

    /**
     * Left empty so vanilla does not draw its own backdrop; render calls
     * renderTransparentBackground once, unscaled, instead.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The order matters: the backdrop, then the console, then super.render, which draws widgets,
     * slots and renderLabels on top of the panels.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);

        // Shrink the whole console when the game window is too small to fit it
        if (this.renderScale < 1.0F) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().scale(this.renderScale, this.renderScale, 1.0F);
            // Mouse positions arrive in screen pixels and are divided by the scale to land in the
            // same space as leftPos and topPos. Example: at scale 0.5, pixel 200 maps to 400.
            int scaledMouseX = Math.round((float) mouseX / this.renderScale);
            int scaledMouseY = Math.round((float) mouseY / this.renderScale);
            // The hovered row is stored before drawing so renderConsole and renderLabels resolve
            // the same focused row within one frame.
            this.lastHoveredRow = getHoveredRow(scaledMouseX, scaledMouseY);
            this.renderConsole(guiGraphics);
            super.render(guiGraphics, scaledMouseX, scaledMouseY, partialTick);
            guiGraphics.pose().popPose();
        } else {
            this.lastHoveredRow = getHoveredRow(mouseX, mouseY);
            this.renderConsole(guiGraphics);
            super.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Drawn after popPose, so the energy widget uses unscaled screen coordinates at 8,8 rather
        // than console coordinates. A null controller is passed through as null.
        FeStatusWidget.draw(guiGraphics, this.font, 8, 8, 110,
                this.menu.getController() == null ? null : this.menu.getController().feConsumer());
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Vanilla translates the pose to leftPos/topPos before calling this, so all coordinates here
     * are console-relative, and no super call draws the default labels.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        FactoryLogicControllerBE be = this.menu.getController();
        // The focused row is resolved again here because renderConsole and renderLabels each need
        // it; both read the same lastHoveredRow from this frame.
        int focusedRow = resolveFocusedRow(be);

        guiGraphics.drawString(this.font, "Factory Logic Controller", 18, 16, ACCENT, false);
        guiGraphics.drawString(this.font, "branch automation console", 18, 28, DIM, false);

        int activeRules = 0;
        int runningRules = 0;
        int stoppedRules = 0;
        int errorRules = 0;
        // Summary totals scan a fixed 16 rows through isRowUsed, independent of how many rows are
        // currently shown.
        for (int row = 0; row < 16; row++) {
            if (!be.isRowUsed(row)) {
                continue;
            }

            activeRules++;
            FactoryLogicControllerBE.RuleRuntime runtime = be.getRuntime(row);
            FactoryLogicControllerBE.RuleStatus status = runtime.getStatus();
            if (status == FactoryLogicControllerBE.RuleStatus.RUNNING
                    || status == FactoryLogicControllerBE.RuleStatus.COUNTDOWN) {
                runningRules++;
            }
            // Because && binds tighter than ||, this reads as STOPPED, or NO_MACHINES while the
            // controller holds the rule stopped; both count as held.
            if (status == FactoryLogicControllerBE.RuleStatus.STOPPED
                    || status == FactoryLogicControllerBE.RuleStatus.NO_MACHINES && runtime.isControllerHeldStopped()) {
                stoppedRules++;
            }
            if (status == FactoryLogicControllerBE.RuleStatus.LINK_ERROR
                    || status == FactoryLogicControllerBE.RuleStatus.AREA_ERROR) {
                errorRules++;
            }
        }

        // Chips are 55 wide and spaced 59 apart, so the last one ends at 583 + 55 = 638, the right
        // edge of the right-hand panels.
        drawSummaryChip(guiGraphics, 406, 18, "RULES", activeRules, ACCENT);
        drawSummaryChip(guiGraphics, 465, 18, "LIVE", runningRules, RUNNING);
        drawSummaryChip(guiGraphics, 524, 18, "HELD", stoppedRules, STOPPED);
        drawSummaryChip(guiGraphics, 583, 18, "FAULT", errorRules, ERROR);

        // The target RPM is only meaningful for the Smart bank, matching the visibility of the RPM
        // buttons set in updateRowButtonStates.
        if (be.hasFlywheelRows() && be.getBankStrategy() == FactoryLogicControllerBE.BankStrategy.SMART) {
            guiGraphics.drawCenteredString(this.font, be.getTargetRpm() + " RPM", 332, 17, ACCENT);
        }

        guiGraphics.drawString(this.font, "Rule Matrix", LEFT_PANEL_X + 10, LEFT_PANEL_Y + 7, TEXT, false);
        guiGraphics.drawString(this.font, "Active rule", RIGHT_PANEL_X + 10, DETAILS_PANEL_Y + 7, TEXT, false);
        guiGraphics.drawString(this.font, "Operator Inventory", RIGHT_PANEL_X + 10, INVENTORY_PANEL_Y + 7, TEXT, false);
        guiGraphics.drawString(this.font, "Setup Notes", RIGHT_PANEL_X + 10, HELP_PANEL_Y + 7, TEXT, false);

        int machineLabelWidth = 170;
        int detailWidth = 188;
        for (int row = 0; row < this.visibleRowCount; row++) {
            // Card rows use the same 90 + row * 32 pitch as renderRuleCards, without topPos
            // because this text is already console-relative. Lines sit at +3, +13 and +23 within
            // each 30-pixel card.
            int rowTop = 90 + row * 32;
            FactoryLogicControllerBE.RuleRuntime runtime = be.getRuntime(row);
            FactoryLogicControllerBE.RuleStatus status = runtime.getStatus();
            // Unused rows are drawn in the UNUSED grey whatever status the runtime reports.
            int detailColor = be.isRowUsed(row) ? getStatusColor(status) : UNUSED;
            guiGraphics.drawString(this.font, String.format("%02d", row + 1), ROW_TEXT_X, rowTop + 3, ACCENT, false);
            guiGraphics.drawString(this.font, this.trim(be.getRowMachineLabel(row), machineLabelWidth), ROW_MACHINE_X,
                    rowTop + 3, TEXT, false);
            guiGraphics.drawString(this.font, this.trim(be.getRowInfoLabel(row), detailWidth), ROW_TEXT_X, rowTop + 13,
                    DIM, false);
            guiGraphics.drawString(this.font, this.trim(be.getRowStatusLabel(row) + " - " + be.getRowDetailLabel(row), detailWidth),
                    ROW_TEXT_X, rowTop + 23, detailColor, false);
        }

        // The details and help text are drawn here rather than in renderConsole so they inherit
        // the console-relative translation.
        this.renderDetailsPanel(guiGraphics, be, focusedRow);
        this.renderHelpPanel(guiGraphics, be, focusedRow);
    }

    /**
     * Fills are drawn back to front: drop shadow, outer frame, inner frame, border, then a
     * one-pixel highlight along the top edge.
     */
    private void renderConsole(GuiGraphics guiGraphics) {
        FactoryLogicControllerBE be = this.menu.getController();
        int focusedRow = resolveFocusedRow(be);

        // The shadow extends 4 pixels past the console on every side, using a translucent black.
        guiGraphics.fill(this.leftPos - 4, this.topPos - 4, this.leftPos + this.imageWidth + 4,
                this.topPos + this.imageHeight + 4, 0x44000000);
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, SCREEN_BG);
        guiGraphics.fill(this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + this.imageHeight - 2,
                FRAME_BG);
        guiGraphics.fill(this.leftPos + 6, this.topPos + 6, this.leftPos + this.imageWidth - 6, this.topPos + this.imageHeight - 6,
                FRAME_INNER);
        this.border(guiGraphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, BORDER);
        guiGraphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + 2, 0x22FFFFFF);

        this.renderPanel(guiGraphics, this.leftPos + HEADER_X, this.topPos + HEADER_Y, this.imageWidth - HEADER_X * 2,
                HEADER_HEIGHT);
        // The left panel and the help panel stretch to 10 pixels above the console bottom, so they
        // grow with imageHeight as rows are added.
        int leftPanelHeight = this.imageHeight - LEFT_PANEL_Y - 10;
        this.renderPanel(guiGraphics, this.leftPos + LEFT_PANEL_X, this.topPos + LEFT_PANEL_Y, LEFT_PANEL_WIDTH,
                leftPanelHeight);
        this.renderPanel(guiGraphics, this.leftPos + RIGHT_PANEL_X, this.topPos + DETAILS_PANEL_Y, RIGHT_PANEL_WIDTH,
                DETAILS_PANEL_HEIGHT);
        this.renderPanel(guiGraphics, this.leftPos + RIGHT_PANEL_X, this.topPos + INVENTORY_PANEL_Y, RIGHT_PANEL_WIDTH,
                INVENTORY_PANEL_HEIGHT);
        this.renderPanel(guiGraphics, this.leftPos + RIGHT_PANEL_X, this.topPos + HELP_PANEL_Y, RIGHT_PANEL_WIDTH,
                this.imageHeight - HELP_PANEL_Y - 10);

        // Cards and slot frames come after the panels so they paint over the panel fill.
        this.renderRuleCards(guiGraphics, be, focusedRow);
        this.renderInventoryBackdrop(guiGraphics);
    }

    /**
     * Each panel has an 18-pixel header strip with a one-pixel divider at y + 18, which is why
     * text in the panels starts at y + 28.
     */
    private void renderPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, PANEL_BG);
        this.border(guiGraphics, x, y, width, height, BORDER);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + 18, PANEL_HEADER_BG);
        guiGraphics.fill(x + 1, y + 18, x + width - 1, y + 19, SOFT_BORDER);
    }

    /**
     * Card bounds here must match getHoveredRow, which tests the same left, right and vertical
     * band to decide which card is hovered.
     */
    private void renderRuleCards(GuiGraphics guiGraphics, FactoryLogicControllerBE be, int focusedRow) {
        int cardLeft = this.leftPos + LEFT_PANEL_X + 6;
        int cardRight = this.leftPos + LEFT_PANEL_X + LEFT_PANEL_WIDTH - 6;
        for (int row = 0; row < this.visibleRowCount; row++) {
            int top = this.topPos + 90 + row * 32;
            int bottom = top + 32 - 2;
            boolean used = be.isRowUsed(row);
            boolean focused = row == focusedRow;
            boolean hovered = row == this.lastHoveredRow;
            FactoryLogicControllerBE.RuleStatus status = be.getRuntime(row).getStatus();
            // The left stripe shows the status colour only for used rows; unused rows get UNUSED.
            int stripe = used ? getStatusColor(status) : UNUSED;
            int background = used ? CARD_BG : CARD_EMPTY_BG;
            // Backgrounds are applied in rising priority: used or empty, then hovered, then
            // focused. A card that is both hovered and focused shows the active colour.
            if (hovered) {
                background = CARD_HOVER_BG;
            }
            if (focused) {
                background = CARD_ACTIVE_BG;
            }

            guiGraphics.fill(cardLeft, top, cardRight, bottom, background);
            guiGraphics.fill(cardLeft, top, cardLeft + 4, bottom, stripe);
            this.border(guiGraphics, cardLeft, top, cardRight - cardLeft, bottom - top,
                    focused ? ACCENT : hovered ? TEXT : SOFT_BORDER);

            // The 18-pixel slot frame runs from top + 7 to top + 25, inside the 30-pixel card.
            // Only frames are drawn here; the items come from the menu's slots.
            int slotY = this.topPos + 90 + row * 32 + 8;
            int machineSlotLeft = this.leftPos + LEFT_PANEL_X + 10 - 1;
            boolean flywheelRow = be.isRowFlywheelLinked(row);
            // A flywheel row without a machine card shows its machine slot as disabled
            if (flywheelRow && be.getMachineCardStack(row).isEmpty()) {
                guiGraphics.fill(machineSlotLeft, slotY - 1, machineSlotLeft + 18, slotY + 17, 0x55101419);
                this.border(guiGraphics, machineSlotLeft, slotY - 1, 18, 18, SOFT_BORDER);
                guiGraphics.fill(machineSlotLeft + 5, slotY + 7, machineSlotLeft + 13, slotY + 9, MUTED);
            } else {
                guiGraphics.fill(machineSlotLeft, slotY - 1, machineSlotLeft + 18, slotY + 17, SLOT_BG);
                this.border(guiGraphics, machineSlotLeft, slotY - 1, 18, 18, BORDER);
            }

            // The clutch slot frame sits at console x 43, independent of the panel constants; it
            // must be kept in step with where the slot is placed if either moves.
            int clutchSlotLeft = this.leftPos + 44 - 1;
            guiGraphics.fill(clutchSlotLeft, slotY - 1, clutchSlotLeft + 18, slotY + 17, SLOT_BG);
            this.border(guiGraphics, clutchSlotLeft, slotY - 1, 18, 18, BORDER);

            // The tray spans from 6 pixels left of the minus button (268) to 2 pixels past the Run
            // button's right edge (348 + 34 + 2 = 384), inside the card's right edge at 390.
            int actionLeft = this.leftPos + BUTTON_MINUS_X - 6;
            int actionRight = this.leftPos + BUTTON_RESET_X + BUTTON_RESET_WIDTH + 2;
            guiGraphics.fill(actionLeft, top + 4, actionRight, bottom - 4, BUTTON_TRAY);
            guiGraphics.fill(actionLeft - 1, top + 4, actionLeft, bottom - 4, SOFT_BORDER);
        }
    }

    /**
     * Draws a 3 by 9 inventory grid at console x 424, y 224 with an 18-pixel pitch. The frames
     * start one pixel before each position so the 18-pixel square surrounds a 16-pixel item.
     */
    private void renderInventoryBackdrop(GuiGraphics guiGraphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slotX = this.leftPos + 424 + column * 18 - 1;
                int slotY = this.topPos + 224 + row * 18 - 1;
                guiGraphics.fill(slotX, slotY, slotX + 18, slotY + 18, SLOT_BG);
                this.border(guiGraphics, slotX, slotY, 18, 18, BORDER);
            }
        }

        // The hotbar row sits at 224 + 58: the three rows take 54 pixels, so there is a 4-pixel
        // gap below the main grid.
        for (int column = 0; column < 9; column++) {
            int slotX = this.leftPos + 424 + column * 18 - 1;
            int slotY = this.topPos + 224 + 58 - 1;
            guiGraphics.fill(slotX, slotY, slotX + 18, slotY + 18, SLOT_BG);
            this.border(guiGraphics, slotX, slotY, 18, 18, BORDER);
        }
    }

    /**
     * The count and the border use the stripe colour, and the label is dimmed. The label starts at
     * x + 17, leaving room for roughly two digits of count.
     */
    private void drawSummaryChip(GuiGraphics guiGraphics, int x, int y, String label, int value, int stripeColor) {
        guiGraphics.fill(x, y, x + CHIP_WIDTH, y + CHIP_HEIGHT, 0xAA11171D);
        this.border(guiGraphics, x, y, CHIP_WIDTH, CHIP_HEIGHT, stripeColor);
        guiGraphics.drawString(this.font, String.valueOf(value), x + 5, y + 6, stripeColor, false);
        guiGraphics.drawString(this.font, label, x + 17, y + 6, DIM, false);
    }

    // Drawn from renderLabels, so coordinates are relative to the console origin
    private void renderDetailsPanel(GuiGraphics guiGraphics, FactoryLogicControllerBE be, int focusedRow) {
        int textX = RIGHT_PANEL_X + 10;
        int textY = DETAILS_PANEL_Y + 28;
        int textWidth = RIGHT_PANEL_WIDTH - 20;
        // A negative focusedRow only comes from resolveFocusedRow when no rows are visible, so
        // there is no runtime to read.
        if (focusedRow < 0) {
            this.drawWrappedText(guiGraphics,
                    Component.literal("No rule row is available. Insert cards to bring this console online."),
                    textX, textY, textWidth, DIM);
            return;
        }

        FactoryLogicControllerBE.RuleRuntime runtime = be.getRuntime(focusedRow);
        int stripe = getStatusColor(runtime.getStatus());
        guiGraphics.drawString(this.font, "Bay " + String.format("%02d", focusedRow + 1), textX, textY, ACCENT, false);
        // Pill coordinates are console-relative. The text is trimmed to 66 pixels, so the pill is
        // at most 76 wide and ends by 636, inside the right panel's edge at 638.
        this.drawStatusPill(guiGraphics, 560, 93,
                this.trim(be.getRowStatusLabel(focusedRow), 66), stripe);
        textY += 14;
        guiGraphics.drawString(this.font, this.trim(be.getRowMachineLabel(focusedRow), textWidth), textX, textY, TEXT, false);
        textY += 11;
        guiGraphics.drawString(this.font, this.trim(be.getRowInfoLabel(focusedRow), textWidth), textX, textY, DIM, false);
        textY += 11;
        guiGraphics.drawString(this.font, this.trim(be.getRowLinkLabel(focusedRow), textWidth), textX, textY, MUTED, false);
        textY += 13;

        // Any bank strategy other than SEQUENTIAL gets the shared-load suffix, including Smart.
        if (be.isRowFlywheelLinked(focusedRow)) {
            String bankSuffix = be.getBankStrategy() == FactoryLogicControllerBE.BankStrategy.SEQUENTIAL
                    ? " (one at a time)"
                    : " (shared load)";
            guiGraphics.drawString(this.font, "Kinetic bank: " + be.getBankStrategy().getDisplayName() + bankSuffix, textX, textY, ACCENT, false);
            textY += 12;
        }

        // drawWrappedText returns the y below the last wrapped line, so the lines that follow move
        // down with the length of the detail text.
        textY = this.drawWrappedText(guiGraphics, Component.literal(be.getRowDetailLabel(focusedRow)), textX, textY,
                textWidth, stripe);
        // A negative value means there is no activity to report. Ticks are divided by 20 with
        // integer division, so 130 ticks shows as 6s.
        long lastActivity = be.getLastActivityTicksAgo(focusedRow);
        if (lastActivity >= 0L) {
            guiGraphics.drawString(this.font, "Last active: " + lastActivity / 20L + "s ago", textX, textY + 2, DIM, false);
            textY += 11;
        }
        // The manual latch message wins over the controller hold when both flags are set.
        if (runtime.isManualStopLatched()) {
            guiGraphics.drawString(this.font, "Manual latch engaged", textX, textY + 2, COUNTDOWN, false);
        } else if (runtime.isControllerHeldStopped()) {
            guiGraphics.drawString(this.font, "Controller is holding this branch", textX, textY + 2, STOPPED, false);
        }
    }

    /**
     * Text flows downward, with each drawWrappedText result feeding the next y. Nothing clips the
     * text to the panel height, so long notes can run past the panel bottom.
     */
    private void renderHelpPanel(GuiGraphics guiGraphics, FactoryLogicControllerBE be, int focusedRow) {
        int textX = RIGHT_PANEL_X + 10;
        int textY = HELP_PANEL_Y + 28;
        int textWidth = RIGHT_PANEL_WIDTH - 20;
        if (focusedRow >= 0) {
            FactoryLogicControllerBE.RuleRuntime runtime = be.getRuntime(focusedRow);
            guiGraphics.drawString(this.font, "Operator note", textX, textY, ACCENT, false);
            // The note starts 12 pixels below its heading, and 8 more pixels separate it from the
            // setup steps.
            textY = this.drawWrappedText(guiGraphics, Component.literal(getOperatorNote(runtime.getStatus(), runtime)),
                    textX, textY + 12, textWidth, DIM);
            textY += 8;
        }

        guiGraphics.drawString(this.font, "Setup flow", textX, textY, ACCENT, false);
        textY = this.drawWrappedText(guiGraphics,
                Component.literal("1. Teach the machine card with a sneak-right-click on the target machine."),
                textX, textY + 12, textWidth, DIM);
        textY = this.drawWrappedText(guiGraphics,
                Component.literal("2. Mark the watched area with two corners, then insert the card in a bay."),
                textX, textY + 4, textWidth, DIM);
        textY = this.drawWrappedText(guiGraphics,
                Component.literal("3. Link the card to a clutch, place both cards, then use Hold or Run."),
                textX, textY + 4, textWidth, DIM);
        this.drawWrappedText(guiGraphics,
                Component.literal("Flywheel: link the card to a Kinetic Flywheel instead; it stands alone. Use the Bank toggle up top to coordinate several on one network."),
                textX, textY + 4, textWidth, MUTED);
    }

    /**
     * Pill width is the text width plus 5 pixels of padding per side, but never under 48, so short
     * labels still give a steady target.
     */
    private void drawStatusPill(GuiGraphics guiGraphics, int x, int y, String text, int stripe) {
        int width = Math.max(48, this.font.width(text) + 10);
        guiGraphics.fill(x, y, x + width, y + 12, 0xAA12181F);
        this.border(guiGraphics, x, y, width, 12, stripe);
        guiGraphics.drawCenteredString(this.font, text, x + width / 2, y + 2, stripe);
    }

    /**
     * Both switch expressions over RuleStatus have no default, so a new status constant fails to
     * compile until it is handled here and in getStatusColor.
     */
    private String getOperatorNote(FactoryLogicControllerBE.RuleStatus status, FactoryLogicControllerBE.RuleRuntime runtime) {
        return switch (status) {
            case RUNNING -> "Fresh activity is keeping this branch enabled.";
            case COUNTDOWN -> "This branch is idling inside the grace window before the timeout trips.";
            case STOPPED -> runtime.isManualStopLatched()
                    ? "This bay is manually latched off. Use Run to return control to automation."
                    : "The branch is currently held. New work or a manual Run will bring it back.";
            case LINK_ERROR -> "The linked clutch cannot be reached. Re-link the clutch card or check the target.";
            case AREA_ERROR -> "The watched area is invalid in this dimension or exceeds the scan limit.";
            case NO_MACHINES -> runtime.isControllerHeldStopped()
                    ? "No matching machines were found and the controller is holding the branch stopped."
                    : "The watched area is clear. The branch will stay ready until machines return.";
            case INCOMPLETE -> "This bay still needs its machine card and clutch link configured.";
        };
    }

    /**
     * Focus priority runs: hovered card, then clicked card, then the first used row, then row 0,
     * and -1 only when there are no rows. Example: with nothing hovered or selected and rows 0 and
     * 1 unused but row 2 used, row 2 is focused.
     */
    private int resolveFocusedRow(FactoryLogicControllerBE be) {
        if (this.lastHoveredRow >= 0 && this.lastHoveredRow < this.visibleRowCount) {
            return this.lastHoveredRow;
        }
        if (this.selectedRow >= 0 && this.selectedRow < this.visibleRowCount) {
            return this.selectedRow;
        }
        // This fallback shows details for the first configured bay rather than an empty first bay.
        for (int row = 0; row < this.visibleRowCount; row++) {
            if (be.isRowUsed(row)) {
                return row;
            }
        }
        return this.visibleRowCount > 0 ? 0 : -1;
    }

    /**
     * Runs every tick, so button states follow server-synced block entity changes without
     * rebuilding the widgets.
     */
    private void updateRowButtonStates() {
        if (this.rowControlButtons == null) {
            return;
        }

        FactoryLogicControllerBE be = this.menu.getController();
        // Both bounds are checked because the button array comes from the last rebuild and
        // visibleRowCount may be read before a rebuild.
        for (int row = 0; row < this.visibleRowCount && row < this.rowControlButtons.length; row++) {
            Button[] buttons = this.rowControlButtons[row];
            if (buttons == null) {
                continue;
            }
            // Minus and plus require a machine card in the row; Hold and Run defer to
            // canManualPause and canManualReset on the block entity.
            boolean hasMachineCard = !be.getMachineCardStack(row).isEmpty();
            buttons[0].active = hasMachineCard;
            buttons[1].active = hasMachineCard;
            buttons[2].active = be.canManualPause(row);
            buttons[3].active = be.canManualReset(row);
        }

        // The strategy button is hidden and disabled together, so it neither draws nor takes
        // clicks when no flywheel rows exist. Its label is rewritten each tick from the current
        // strategy.
        if (this.strategyButton != null) {
            boolean flywheelBank = be.hasFlywheelRows();
            this.strategyButton.visible = flywheelBank;
            this.strategyButton.active = flywheelBank;
            this.strategyButton.setMessage(Component.literal("Bank: " + be.getBankStrategy().getDisplayName()));
        }
        // The RPM buttons need both flywheel rows and the Smart strategy, the same condition
        // renderLabels uses to show the RPM readout.
        boolean smart = be.hasFlywheelRows()
                && be.getBankStrategy() == FactoryLogicControllerBE.BankStrategy.SMART;
        if (this.rpmDownButton != null) {
            this.rpmDownButton.visible = smart;
            this.rpmDownButton.active = smart;
        }
        if (this.rpmUpButton != null) {
            this.rpmUpButton.visible = smart;
            this.rpmUpButton.active = smart;
        }
    }

    /**
     * Button with flat console styling: fill colours come from its ButtonStyle while active, and
     * fixed greys when inactive.
     */
    private static final class ConsoleButton extends Button {
        private final ButtonStyle style;

        private ConsoleButton(int x, int y, int width, int height, Component label, OnPress onPress, ButtonStyle style) {
            super(x, y, width, height, label, onPress, Button.DEFAULT_NARRATION);
            this.style = style;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            Minecraft minecraft = Minecraft.getInstance();
            // Hover only changes the fill for active buttons; an inactive button always uses the
            // grey fill, border and text.
            int background = this.active
                    ? this.isHoveredOrFocused() ? this.style.hoverBackgroundColor : this.style.backgroundColor
                    : 0xFF20252B;
            int border = this.active ? this.style.borderColor : 0xFF4E565E;
            int text = this.active ? this.style.textColor : 0xFF8D949A;

            guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, background);
            guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + 1, border);
            guiGraphics.fill(this.getX(), this.getY() + this.height - 1, this.getX() + this.width, this.getY() + this.height, border);
            guiGraphics.fill(this.getX(), this.getY(), this.getX() + 1, this.getY() + this.height, border);
            guiGraphics.fill(this.getX() + this.width - 1, this.getY(), this.getX() + this.width, this.getY() + this.height, border);
            guiGraphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + 2, 0x22FFFFFF);
            // The text is placed 4 pixels below the top, which centres a line of text vertically
            // in the 16-pixel-tall buttons this screen creates.
            guiGraphics.drawCenteredString(minecraft.font, this.getMessage(), this.getX() + this.width / 2, this.getY() + 4, text);
        }
    }

    /**
     * Rows are 32 pixels apart starting at 90, plus a 14-pixel bottom margin, with a 472-pixel
     * floor. Example: 10 rows give 424, so 472 is used; 12 rows give 90 + 384 + 14 = 488.
     */
    private static int getWindowHeight(int rowCount) {
        return Math.max(MIN_WINDOW_HEIGHT, 90 + rowCount * 32 + 14);
    }

    /**
     * Each constant holds the background, hover background, border and text colours, in that
     * order.
     */
    private enum ButtonStyle {
        SMALL(0xFF2A3440, 0xFF36424E, 0xFF7B8895, 0xFFF2E1C4),
        HOLD(0xFF5A302A, 0xFF734039, 0xFFF0856A, 0xFFFCE7DD),
        RUN(0xFF284734, 0xFF315A42, 0xFF78D39B, 0xFFE8FFF2);

        private final int backgroundColor;
        private final int hoverBackgroundColor;
        private final int borderColor;
        private final int textColor;

        ButtonStyle(int backgroundColor, int hoverBackgroundColor, int borderColor, int textColor) {
            this.backgroundColor = backgroundColor;
            this.hoverBackgroundColor = hoverBackgroundColor;
            this.borderColor = borderColor;
            this.textColor = textColor;
        }
    }

    /**
     * Clicks are converted into the scaled space before both the row hit test and super, so slots
     * and widgets see the same coordinates they were drawn with.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double adjustedX = this.renderScale < 1.0F ? mouseX / this.renderScale : mouseX;
        double adjustedY = this.renderScale < 1.0F ? mouseY / this.renderScale : mouseY;
        // Only the left button selects a card, and a click outside every card keeps the previous
        // selection.
        if (button == 0) {
            int hoveredRow = this.getHoveredRow((int) Math.round(adjustedX), (int) Math.round(adjustedY));
            if (hoveredRow >= 0) {
                this.selectedRow = hoveredRow;
            }
        }
        return super.mouseClicked(adjustedX, adjustedY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.renderScale < 1.0F) {
            return super.mouseDragged(mouseX / this.renderScale, mouseY / this.renderScale, button,
                    dragX / this.renderScale, dragY / this.renderScale);
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.renderScale < 1.0F) {
            return super.mouseReleased(mouseX / this.renderScale, mouseY / this.renderScale, button);
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Returns false so the game keeps running while the console is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The hit test uses the card bounds from renderRuleCards. The 2-pixel gap below each 30-pixel
     * card belongs to no row, so hovering it gives -1.
     */
    private int getHoveredRow(int mouseX, int mouseY) {
        int cardLeft = this.leftPos + LEFT_PANEL_X + 6;
        int cardRight = this.leftPos + LEFT_PANEL_X + LEFT_PANEL_WIDTH - 6;
        if (mouseX < cardLeft || mouseX >= cardRight) {
            return -1;
        }

        for (int row = 0; row < this.visibleRowCount; row++) {
            int top = this.topPos + 90 + row * 32;
            // Example: with topPos 100, row 1 spans y 132 to 161 inclusive, and y 162 or 163 falls
            // in the gap.
            if (mouseY >= top && mouseY < top + 32 - 2) {
                return row;
            }
        }

        return -1;
    }

    /**
     * The colour chosen here also drives the card stripe, the detail text colour and the status
     * pill border.
     */
    private int getStatusColor(FactoryLogicControllerBE.RuleStatus status) {
        return switch (status) {
            case RUNNING -> RUNNING;
            case COUNTDOWN -> COUNTDOWN;
            case STOPPED -> STOPPED;
            case LINK_ERROR, AREA_ERROR -> ERROR;
            case NO_MACHINES -> IDLE;
            case INCOMPLETE -> DIM;
        };
    }

    /**
     * Each wrapped line advances 10 pixels. The returned y is where the next block of text should
     * start.
     */
    private int drawWrappedText(GuiGraphics guiGraphics, Component text, int x, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = this.font.split(text, maxWidth);
        for (FormattedCharSequence line : lines) {
            guiGraphics.drawString(this.font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * Draws four one-pixel edges inside the given box, so a border never enlarges the area it
     * outlines.
     */
    private void border(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Text that fits is returned unchanged. Otherwise the ellipsis width is reserved first, so the
     * cut text plus ".." still fits within maxWidth.
     */
    private String trim(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "..";
        int ellipsisWidth = this.font.width(ellipsis);
        // When maxWidth cannot even hold the ellipsis, the text is cut without one, and Math.max
        // keeps a negative width from reaching plainSubstrByWidth.
        if (maxWidth <= ellipsisWidth) {
            return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth));
        }

        return this.font.plainSubstrByWidth(text, maxWidth - ellipsisWidth) + ellipsis;
    }
}
