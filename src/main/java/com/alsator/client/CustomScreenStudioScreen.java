package com.alsator.client;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.CustomModuleBinding;
import com.alsator.display.CustomModuleInstance;
import com.alsator.display.CustomScreenLayout;
import com.alsator.display.CustomScreenMigrationCoordinator;
import com.alsator.display.CustomScreenModuleCatalog;
import com.alsator.display.CustomScreenModuleContract;
import com.alsator.display.CustomScreenModuleType;
import com.alsator.display.CustomScreenPresetCatalog;
import com.alsator.display.CustomScreenProfile;
import com.alsator.display.CustomScreenSourceCapability;
import com.alsator.display.CustomScreenSourceCapabilityCatalog;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.DisplayTheme;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.display.SpecializedHudWidgetCatalog;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.renderer.CustomScreenModuleRenderer;
import com.alsator.renderer.DisplayTextureManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class CustomScreenStudioScreen extends Screen {
    private static final int MARGIN = 10;
    private static final int HEADER_H = 56;
    private static final int FOOTER_H = 22;
    private static final int GRID_PAD = 14;
    private static final int UNDO_CAP = 50;

    private final StatsDisplayPanelBE panel;
    private final Screen parentScreen;
    private final StatsDisplaySettings draftSettings;

    private CustomScreenLayout draftLayout;
    private DisplayTheme previewThemeOverride;
    private CustomScreenLayout.VariantFamily activeVariant;
    private CustomScreenModuleContract.Domain selectedDomain;
    private RailMode railMode;
    private String selectedSourceId;
    private String selectedModuleId;

    private EditBox profileNameBox;
    private EditBox searchBox;
    private Button saveButton;
    private Button undoButton;
    private Button redoButton;
    private Button snapButton;
    private Button helpButton;
    private Button previewButton;
    private Button presetsButton;
    private Button variantButton;
    private Button newProfileButton;
    private Button copyProfileButton;
    private Button nextProfileButton;
    private Button deleteProfileButton;
    private Button duplicateButton;
    private Button deleteButton;
    private Button visibilityButton;
    private Button useBaseButton;
    private Button styleButton;
    private Button xMinusButton;
    private Button xPlusButton;
    private Button yMinusButton;
    private Button yPlusButton;
    private Button wMinusButton;
    private Button wPlusButton;
    private Button hMinusButton;
    private Button hPlusButton;
    private final Deque<CompoundTag> undoStack = new ArrayDeque<>();
    private final Deque<CompoundTag> redoStack = new ArrayDeque<>();
    private CompoundTag savedSnapshot;
    private boolean snapToGrid;
    private boolean helpMode;
    private boolean presetModalOpen;
    private boolean sourcePickerOpen;
    private boolean slotPickerOpen;
    private boolean draggingModule;
    private boolean resizingModule;
    private String gestureModuleId;
    private int gestureStartMouseX;
    private int gestureStartMouseY;
    private CustomModuleInstance.GridBounds gestureStartBounds;
    private String selectedPresetId;
    private String statusMessage;
    private CompoundTag copiedModuleSnapshot;
    private int presetScrollOffset;
    private int railScrollOffset;
    private int sourcePickerScrollOffset;
    private String sourcePickerField;
    private int slotPickerScrollOffset;
    private String slotPickerField;
    private int presetReplaceX;
    private int presetReplaceY;
    private int presetAddX;
    private int presetAddY;
    private int presetCancelX;
    private int presetCancelY;
    private int sourcePickerCancelX;
    private int sourcePickerCancelY;
    private int slotPickerCancelX;
    private int slotPickerCancelY;
    private boolean compactHeaderTools;

    private int leftX;
    private int leftW;
    private int inspectorX;
    private int inspectorW;
    private int stageX;
    private int stageY;
    private int stageW;
    private int stageH;
    private int gridOriginX;
    private int gridOriginY;
    private int gridCols;
    private int gridRows;
    private int cellSize;

    public CustomScreenStudioScreen(StatsDisplayPanelBE controller, Screen parentScreen) {
        super(Component.literal("Custom Screen Studio"));
        this.panel = controller.getControllerBE();
        this.parentScreen = parentScreen;
        this.draftSettings = StatsDisplaySettings.load(panel.getSettings().save());

        CustomScreenLayout sourceLayout = draftSettings.hasCustomScreenLayout()
                ? draftSettings.getCustomScreenLayout().copy()
                : CustomScreenModuleCatalog.createStarterLayout();
        this.draftLayout = sourceLayout != null && !sourceLayout.getModules().isEmpty()
                ? sourceLayout
                : CustomScreenModuleCatalog.createStarterLayout();
        this.draftLayout = CustomScreenMigrationCoordinator.normalizeLayout(this.draftLayout, panel.getSourceRegistry());
        this.draftSettings.setCustomScreenLayout(draftLayout.copy());

        this.activeVariant = CustomScreenLayout.VariantFamily.BASE;
        this.selectedDomain = null;
        this.railMode = RailMode.SOURCES;
        this.selectedSourceId = "";
        this.selectedModuleId = draftLayout.getModules().isEmpty() ? null : draftLayout.getModules().get(0).getId();
        this.snapToGrid = true;
        this.helpMode = false;
        this.presetModalOpen = false;
        this.sourcePickerOpen = false;
        this.slotPickerOpen = false;
        this.selectedPresetId = null;
        this.statusMessage = "";
        this.copiedModuleSnapshot = null;
        this.presetScrollOffset = 0;
        this.railScrollOffset = 0;
        this.sourcePickerScrollOffset = 0;
        this.sourcePickerField = "";
        this.slotPickerScrollOffset = 0;
        this.slotPickerField = "";
        this.savedSnapshot = draftSettings.save();
    }

    @Override
    protected void init() {
        computeLayout();
        clearWidgets();

        int rightX = width - MARGIN - 176;
        int actionsX = 22 + headerTitleMaxWidth(false) + 10;
        this.compactHeaderTools = rightX - 8 - actionsX < 426;
        if (compactHeaderTools) {
            actionsX = 22 + headerTitleMaxWidth(true) + 8;
        }
        int headerY = 16;
        saveButton = addRenderableWidget(studioButton(
                "Save", button -> saveAndClose(), width - MARGIN - 54, 42, 54, 18));
        addRenderableWidget(studioButton(
                "Cancel", button -> cancel(), width - MARGIN - 114, 42, 56, 18));
        addRenderableWidget(studioButton(
                "Reset", button -> resetLayout(), width - MARGIN - 176, 42, 56, 18));

        undoButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "U" : "Undo", button -> undo(), actionsX, headerY, compactHeaderTools ? 22 : 38, 18));
        actionsX += compactHeaderTools ? 25 : 42;
        redoButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "R" : "Redo", button -> redo(), actionsX, headerY, compactHeaderTools ? 22 : 38, 18));
        actionsX += compactHeaderTools ? 25 : 42;
        snapButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "Snap" : "Snap On", button -> {
            snapToGrid = !snapToGrid;
            updateButtonStates();
        }, actionsX, headerY, compactHeaderTools ? 36 : 58, 18));
        actionsX += compactHeaderTools ? 39 : 62;
        helpButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "?" : "Help", button -> {
            helpMode = !helpMode;
            updateButtonStates();
        }, actionsX, headerY, compactHeaderTools ? 22 : 42, 18));
        actionsX += compactHeaderTools ? 25 : 46;
        previewButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "View" : "Preview", button -> {
            previewThemeOverride = studioTheme().next();
            updateButtonStates();
        }, actionsX, headerY, compactHeaderTools ? 44 : 78, 18));
        actionsX += compactHeaderTools ? 47 : 82;
        presetsButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "Preset" : "Presets", button -> {
            presetModalOpen = true;
            presetScrollOffset = 0;
            if (selectedPresetId == null && !CustomScreenPresetCatalog.allPresets().isEmpty()) {
                selectedPresetId = CustomScreenPresetCatalog.allPresets().get(0).id();
            }
            updateButtonStates();
        }, actionsX, headerY, compactHeaderTools ? 44 : 70, 18));
        actionsX += compactHeaderTools ? 47 : 74;
        variantButton = addRenderableWidget(studioButton(
                compactHeaderTools ? "Var" : "Variant", button -> {
            activeVariant = nextVariant(activeVariant);
            computeLayout();
            updateButtonStates();
        }, actionsX, headerY, compactHeaderTools ? 38 : 78, 18));

        if (profileNameBox == null) {
            profileNameBox = new EditBox(font, leftX + 10, stageY + 18, leftW - 20, 18, Component.literal("Profile name"));
            profileNameBox.setHint(Component.literal("Profile name"));
            profileNameBox.setValue(currentProfileName());
        } else {
            profileNameBox.setX(leftX + 10);
            profileNameBox.setY(stageY + 18);
            profileNameBox.setWidth(leftW - 20);
        }
        addRenderableWidget(profileNameBox);

        int profileButtonY = stageY + 42;
        int profileButtonW = Math.max(24, (leftW - 20 - 9) / 4);
        newProfileButton = addRenderableWidget(studioButton("New", button -> createProfile(), leftX + 10, profileButtonY, profileButtonW, 16));
        copyProfileButton = addRenderableWidget(studioButton("Copy", button -> duplicateProfile(), leftX + 10 + profileButtonW + 3, profileButtonY, profileButtonW, 16));
        nextProfileButton = addRenderableWidget(studioButton("Next", button -> switchNextProfile(), leftX + 10 + (profileButtonW + 3) * 2, profileButtonY, profileButtonW, 16));
        deleteProfileButton = addRenderableWidget(studioButton("Del", button -> deleteActiveProfile(), leftX + 10 + (profileButtonW + 3) * 3, profileButtonY, profileButtonW, 16));

        if (searchBox == null) {
            searchBox = new EditBox(font, leftX + 10, stageY + 76, leftW - 20, 18, Component.literal("Search modules"));
            searchBox.setHint(Component.literal("Search modules"));
        } else {
            searchBox.setX(leftX + 10);
            searchBox.setY(stageY + 76);
            searchBox.setWidth(leftW - 20);
        }
        addRenderableWidget(searchBox);

        int inspectorButtonW = (inspectorW - 26) / 2;
        int buttonY = inspectorActionY();
        duplicateButton = addRenderableWidget(studioButton("Duplicate", button -> duplicateSelected(), inspectorX + 10, buttonY, inspectorButtonW, 18));
        deleteButton = addRenderableWidget(studioButton("Delete", button -> deleteSelected(), inspectorX + 14 + inspectorButtonW, buttonY, inspectorButtonW, 18));
        buttonY += 22;
        visibilityButton = addRenderableWidget(studioButton("Hide", button -> toggleSelectedVisibility(), inspectorX + 10, buttonY, inspectorButtonW, 18));
        useBaseButton = addRenderableWidget(studioButton("Use Base", button -> clearSelectedVariantOverride(), inspectorX + 14 + inspectorButtonW, buttonY, inspectorButtonW, 18));
        buttonY += 28;
        styleButton = addRenderableWidget(studioButton("Style", button -> cycleSelectedStyle(), inspectorX + 10, buttonY, inspectorW - 20, 18));
        buttonY += 24;
        xMinusButton = addRenderableWidget(studioButton("X-", button -> nudgeSelected(-1, 0, 0, 0), inspectorX + 10, buttonY, inspectorButtonW, 18));
        xPlusButton = addRenderableWidget(studioButton("X+", button -> nudgeSelected(1, 0, 0, 0), inspectorX + 14 + inspectorButtonW, buttonY, inspectorButtonW, 18));
        buttonY += 22;
        yMinusButton = addRenderableWidget(studioButton("Y-", button -> nudgeSelected(0, -1, 0, 0), inspectorX + 10, buttonY, inspectorButtonW, 18));
        yPlusButton = addRenderableWidget(studioButton("Y+", button -> nudgeSelected(0, 1, 0, 0), inspectorX + 14 + inspectorButtonW, buttonY, inspectorButtonW, 18));
        buttonY += 22;
        wMinusButton = addRenderableWidget(studioButton("W-", button -> nudgeSelected(0, 0, -1, 0), inspectorX + 10, buttonY, inspectorButtonW, 18));
        wPlusButton = addRenderableWidget(studioButton("W+", button -> nudgeSelected(0, 0, 1, 0), inspectorX + 14 + inspectorButtonW, buttonY, inspectorButtonW, 18));
        buttonY += 22;
        hMinusButton = addRenderableWidget(studioButton("H-", button -> nudgeSelected(0, 0, 0, -1), inspectorX + 10, buttonY, inspectorButtonW, 18));
        hPlusButton = addRenderableWidget(studioButton("H+", button -> nudgeSelected(0, 0, 0, 1), inspectorX + 14 + inspectorButtonW, buttonY, inspectorButtonW, 18));

        updateButtonStates();
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DisplayTheme theme = studioTheme();
        renderStudioBackdrop(graphics, theme);
        renderTopBar(graphics, theme);
        renderLeftRail(graphics, mouseX, mouseY, theme);
        renderStage(graphics, mouseX, mouseY, theme);
        renderInspector(graphics, theme);
        renderFooter(graphics, theme);
        super.render(graphics, mouseX, mouseY, partialTick);
        if (helpMode) {
            renderHelpOverlay(graphics, theme);
        }
        if (presetModalOpen) {
            renderPresetModal(graphics, mouseX, mouseY, theme);
        }
        if (sourcePickerOpen) {
            renderSourcePickerModal(graphics, mouseX, mouseY, theme);
        }
        if (slotPickerOpen) {
            renderSlotPickerModal(graphics, mouseX, mouseY, theme);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // We paint our own backdrop layers in render().
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (sourcePickerOpen && handleSourcePickerModalClick((int) mouseX, (int) mouseY, button)) {
                return true;
            }
            if (slotPickerOpen && handleSlotPickerModalClick((int) mouseX, (int) mouseY, button)) {
                return true;
            }
            if (presetModalOpen && handlePresetModalClick((int) mouseX, (int) mouseY, button)) {
                return true;
            }
            if (sourcePickerOpen || slotPickerOpen || presetModalOpen) {
                return true;
            }

            if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }

        if (handleInspectorClick((int) mouseX, (int) mouseY)) {
            return true;
        }
        if (handleLeftRailClick((int) mouseX, (int) mouseY)) {
            return true;
        }

        ModuleView moduleView = findModuleAt((int) mouseX, (int) mouseY);
        if (moduleView != null) {
            selectedModuleId = moduleView.module.getId();
            updateButtonStates();
            boolean resizeHandle = mouseX >= moduleView.renderX + moduleView.renderW - 8
                    && mouseY >= moduleView.renderY + moduleView.renderH - 8;
            if (resizeHandle) {
                beginGesture(moduleView, (int) mouseX, (int) mouseY, false, true);
            } else {
                beginGesture(moduleView, (int) mouseX, (int) mouseY, true, false);
            }
            return true;
        }

        if (isInsideGrid((int) mouseX, (int) mouseY)) {
            selectedModuleId = null;
            updateButtonStates();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && (draggingModule || resizingModule) && gestureModuleId != null && gestureStartBounds != null) {
            int deltaGridX = deltaToGrid((int) mouseX - gestureStartMouseX);
            int deltaGridY = deltaToGrid((int) mouseY - gestureStartMouseY);
            CustomModuleInstance.GridBounds next = gestureStartBounds.copy();
            CustomModuleInstance module = draftLayout.findModule(gestureModuleId);
            CustomScreenModuleContract contract = module != null
                    ? CustomScreenModuleCatalog.getContract(module.getModuleType())
                    : null;
            if (draggingModule) {
                next.setX(gestureStartBounds.getX() + deltaGridX);
                next.setY(gestureStartBounds.getY() + deltaGridY);
            }
            if (resizingModule) {
                next.setWidth(gestureStartBounds.getWidth() + deltaGridX);
                next.setHeight(gestureStartBounds.getHeight() + deltaGridY);
            }
            clampBounds(next, contract);
            applyBoundsChange(gestureModuleId, next);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && (draggingModule || resizingModule)) {
            draggingModule = false;
            resizingModule = false;
            gestureModuleId = null;
            gestureStartBounds = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (presetModalOpen) {
            int modalH = Math.min(250, height - 80);
            int visibleRows = presetVisibleRowCount(modalH);
            int maxOffset = Math.max(0, CustomScreenPresetCatalog.allPresets().size() - visibleRows);
            presetScrollOffset = Math.max(0, Math.min(maxOffset, presetScrollOffset + (scrollY < 0 ? 1 : -1)));
            return true;
        }
        if (sourcePickerOpen) {
            int modalH = Math.min(280, height - 80);
            int visibleRows = sourcePickerVisibleRowCount(modalH);
            int maxOffset = Math.max(0, sourcePickerEntries().size() - visibleRows);
            sourcePickerScrollOffset = Math.max(0, Math.min(maxOffset, sourcePickerScrollOffset + (scrollY < 0 ? 1 : -1)));
            return true;
        }
        if (slotPickerOpen) {
            int modalH = Math.min(280, height - 80);
            int visibleRows = slotPickerVisibleRowCount(modalH);
            int maxOffset = Math.max(0, slotPickerEntries().size() - visibleRows);
            slotPickerScrollOffset = Math.max(0, Math.min(maxOffset, slotPickerScrollOffset + (scrollY < 0 ? 1 : -1)));
            return true;
        }
        if (inside((int) mouseX, (int) mouseY, leftX, stageY, leftW, stageH)) {
            int visibleRows = railVisibleRows();
            int maxOffset = Math.max(0, railEntryCount() - visibleRows);
            railScrollOffset = Math.max(0, Math.min(maxOffset, railScrollOffset + (scrollY < 0 ? 1 : -1)));
            return maxOffset > 0;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if ((searchBox != null && searchBox.isFocused())
                || (profileNameBox != null && profileNameBox.isFocused())) {
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        }

        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_Z && !hasShiftDown()) {
            undo();
            return true;
        }
        if (hasControlDown() && (keyCode == GLFW.GLFW_KEY_Y || (keyCode == GLFW.GLFW_KEY_Z && hasShiftDown()))) {
            redo();
            return true;
        }
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_D) {
            duplicateSelected();
            return true;
        }
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_C) {
            copySelected();
            return true;
        }
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_V) {
            pasteCopied();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            deleteSelected();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            nudgeSelected(-1, 0, 0, 0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            nudgeSelected(1, 0, 0, 0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            nudgeSelected(0, -1, 0, 0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            nudgeSelected(0, 1, 0, 0);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        cancel();
    }

    private void renderTopBar(GuiGraphics graphics, DisplayTheme theme) {
        graphics.fill(MARGIN, MARGIN, width - MARGIN, 66, withAlpha(theme.tabBg, 236));
        graphics.fill(MARGIN, MARGIN, 14, 66, theme.accent);
        graphics.fill(MARGIN, 65, width - MARGIN, 66, withAlpha(theme.border, 210));
        int titleMaxWidth = headerTitleMaxWidth(compactHeaderTools);
        drawFittedString(graphics, "Custom Screen Studio", 22, 18, titleMaxWidth, theme.text);
        drawFittedString(
                graphics,
                currentProfileName() + "  |  " + (hasUnsavedChanges() ? "Unsaved draft" : "Saved draft"),
                22,
                30,
                titleMaxWidth,
                hasUnsavedChanges() ? theme.warn : theme.dim
        );
    }

    private void renderLeftRail(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme) {
        graphics.fill(leftX, stageY, leftX + leftW, stageY + stageH, withAlpha(theme.tabBg, 222));
        drawBorder(graphics, leftX, stageY, leftW, stageH, theme.border);

        int profileY = stageY + 6;
        graphics.fill(leftX + 6, profileY, leftX + leftW - 6, profileY + 56, withAlpha(theme.graphBg, 180));
        graphics.fill(leftX + 6, profileY, leftX + 10, profileY + 56, theme.accent);
        drawBorder(graphics, leftX + 6, profileY, leftW - 12, 56, withAlpha(theme.border, 190));
        graphics.drawString(font, "Profiles", leftX + 10, profileY, theme.text, false);
        graphics.drawString(font, profilePositionLabel(), leftX + leftW - 54, profileY, theme.dim, false);

        int sectionY = stageY + 64;
        graphics.fill(leftX + 8, sectionY, leftX + leftW - 8, sectionY + 1, withAlpha(theme.border, 170));
        graphics.drawString(font, "Builder", leftX + 10, sectionY + 2, theme.text, false);

        int modeY = stageY + 102;
        int modeW = (leftW - 20 - 6) / 3;
        for (int i = 0; i < RailMode.values().length; i++) {
            RailMode mode = RailMode.values()[i];
            int buttonX = leftX + 10 + i * (modeW + 3);
            boolean selected = mode == railMode;
            graphics.fill(buttonX, modeY, buttonX + modeW, modeY + 14, selected ? withAlpha(theme.accent, 210) : withAlpha(theme.bg, 120));
            drawBorder(graphics, buttonX, modeY, modeW, 14, selected ? theme.accent : theme.border);
            drawCentered(graphics, mode.labelForWidth(font, modeW), buttonX, modeY + 3, modeW, selected ? 0xFFFFFFFF : theme.dim);
        }

        String health = layoutHealthSummary();
        if (needsLayoutRepair()) {
            int bannerY = stageY + 120;
            int bannerH = repairBannerHeight();
            graphics.fill(leftX + 8, bannerY, leftX + leftW - 8, bannerY + bannerH, withAlpha(theme.warn, 72));
            graphics.fill(leftX + 8, bannerY, leftX + 12, bannerY + bannerH, theme.warn);
            drawBorder(graphics, leftX + 8, bannerY, leftW - 16, bannerH, theme.warn);
            drawFittedString(graphics, health, leftX + 16, bannerY + 5, leftW - 30, theme.warn);
            drawFittedString(graphics, "Click to inspect first repair", leftX + 16, bannerY + 17, leftW - 30, theme.dim);
        }

        int listY = railEntryStartY();
        if (railMode == RailMode.SOURCES) {
            renderSourceCards(graphics, mouseX, mouseY, theme, listY);
        } else if (railMode == RailMode.SECTIONS) {
            renderSectionCards(graphics, mouseX, mouseY, theme, listY);
        } else {
            renderLibraryCards(graphics, mouseX, mouseY, theme, listY);
        }
        renderRailScrollHints(graphics, theme, listY);
    }

    private void renderSourceCards(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme, int startY) {
        List<SourceSummary> summaries = filteredSourceSummaries();
        if (summaries.isEmpty()) {
            graphics.drawString(font, "No connected sources in scope", leftX + 10, startY + 4, theme.dim, false);
            graphics.drawString(font, "Use Library for basic atoms.", leftX + 10, startY + 18, theme.dim, false);
            return;
        }

        int y = startY;
        int first = railFirstVisibleIndex();
        int visible = railVisibleRows();
        for (int index = first; index < Math.min(summaries.size(), first + visible); index++) {
            SourceSummary summary = summaries.get(index);
            CustomScreenSourceCapability capability = summary.capability();
            boolean selected = capability.getSourceId().equals(selectedSourceId);
            boolean hovered = inside(mouseX, mouseY, leftX + 8, y, leftW - 16, 34);
            graphics.fill(leftX + 8, y, leftX + leftW - 8, y + 34, hovered || selected ? withAlpha(theme.tabSel, 218) : withAlpha(theme.bg, 104));
            graphics.fill(leftX + 8, y, leftX + 12, y + 34, selected ? theme.accent : domainColor(capability.getDomain(), theme));
            drawBorder(graphics, leftX + 8, y, leftW - 16, 34, hovered || selected ? theme.accent : theme.border);
            drawFittedString(graphics, capability.getSourceLabel(), leftX + 16, y + 5, leftW - 88, theme.text);
            String family = familyLabel(capability);
            graphics.drawString(font, capability.getDomain().getLabel(), leftX + leftW - 58, y + 5, theme.dim, false);
            drawFittedString(graphics, family + " / " + capability.getSourceType(), leftX + 16, y + 17, leftW - 32, theme.dim);
            String meta = summary.sectionCount() + " sections";
            graphics.drawString(font, meta, leftX + 16, y + 26, capability.isOnline() ? theme.accent : theme.warn, false);
            y += 38;
        }
    }

    private void renderSectionCards(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme, int startY) {
        List<CustomScreenSourceCapability> capabilities = filteredSectionCapabilities();
        if (capabilities.isEmpty()) {
            graphics.drawString(font, "Select a source to see sections", leftX + 10, startY + 4, theme.dim, false);
            graphics.drawString(font, "or search all live sections.", leftX + 10, startY + 18, theme.dim, false);
            return;
        }

        int y = startY;
        int first = railFirstVisibleIndex();
        int visible = railVisibleRows();
        for (int index = first; index < Math.min(capabilities.size(), first + visible); index++) {
            CustomScreenSourceCapability capability = capabilities.get(index);
            boolean hovered = inside(mouseX, mouseY, leftX + 8, y, leftW - 16, 36);
            graphics.fill(leftX + 8, y, leftX + leftW - 8, y + 36, hovered ? withAlpha(theme.tabSel, 220) : withAlpha(theme.bg, 108));
            graphics.fill(leftX + 8, y, leftX + 12, y + 36, capability.isHero() ? theme.accent : domainColor(capability.getDomain(), theme));
            drawBorder(graphics, leftX + 8, y, leftW - 16, 36, hovered ? theme.accent : theme.border);
            String sectionTier = sectionTierLabel(capability);
            drawFittedString(graphics, capability.getSectionLabel(), leftX + 16, y + 5, leftW - 72, theme.text);
            drawFittedString(graphics, sectionTier, leftX + leftW - 66, y + 5, 50, nativeSection(capability) ? theme.accent : theme.dim);
            drawFittedString(graphics, familyLabel(capability) + " / " + capability.getSectionRole().getLabel(), leftX + 16, y + 17, leftW - 32, theme.dim);
            drawFittedString(graphics, capability.getSourceId(), leftX + 16, y + 27, leftW - 32, capability.isOnline() ? theme.accent : theme.warn);
            y += 40;
        }
    }

    private void renderLibraryCards(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme, int startY) {
        List<CustomScreenModuleContract> contracts = filteredContracts();
        int y = startY;
        int first = railFirstVisibleIndex();
        int visible = railVisibleRows();
        for (int index = first; index < Math.min(contracts.size(), first + visible); index++) {
            CustomScreenModuleContract contract = contracts.get(index);
            boolean hovered = mouseX >= leftX + 8 && mouseX <= leftX + leftW - 8 && mouseY >= y && mouseY <= y + 18;
            graphics.fill(leftX + 8, y, leftX + leftW - 8, y + 18, hovered ? withAlpha(theme.tabSel, 210) : withAlpha(theme.bg, 96));
            drawBorder(graphics, leftX + 8, y, leftW - 16, 18, hovered ? theme.accent : theme.border);
            drawFittedString(graphics, contract.getDisplayName(), leftX + 14, y + 4, leftW - 82, theme.text);
            graphics.drawString(font, contract.getDomain().getLabel(), leftX + leftW - 56, y + 4, theme.dim, false);
            y += 20;
        }
    }

    private void renderRailScrollHints(GuiGraphics graphics, DisplayTheme theme, int startY) {
        int visible = railVisibleRows();
        int total = railEntryCount();
        int first = railFirstVisibleIndex();
        if (total <= visible) {
            return;
        }
        int bottom = railListBottom();
        graphics.fill(leftX + 8, startY - 10, leftX + leftW - 8, startY - 9, withAlpha(theme.border, 145));
        graphics.fill(leftX + 8, bottom - 1, leftX + leftW - 8, bottom, withAlpha(theme.border, 145));
        if (first > 0) {
            drawFittedString(graphics, "Scroll for earlier sources", leftX + 12, startY - 8, leftW - 24, theme.dim);
        }
        if (first + visible < total) {
            drawFittedString(graphics, "Scroll for more", leftX + 12, bottom - 12, leftW - 24, theme.dim);
        }
    }

    private int railEntryCount() {
        if (railMode == RailMode.SOURCES) {
            return filteredSourceSummaries().size();
        }
        if (railMode == RailMode.SECTIONS) {
            return filteredSectionCapabilities().size();
        }
        return filteredContracts().size();
    }

    private int railVisibleRows() {
        return Math.max(1, (railListBottom() - railEntryStartY()) / railRowHeight());
    }

    private int railFirstVisibleIndex() {
        int maxOffset = Math.max(0, railEntryCount() - railVisibleRows());
        railScrollOffset = Math.max(0, Math.min(maxOffset, railScrollOffset));
        return railScrollOffset;
    }

    private int railRowHeight() {
        if (railMode == RailMode.SOURCES) {
            return 38;
        }
        if (railMode == RailMode.SECTIONS) {
            return 40;
        }
        return 20;
    }

    private int railListBottom() {
        return stageY + stageH - 14;
    }

    private int railEntryStartY() {
        return needsLayoutRepair() ? stageY + 120 + repairBannerHeight() + 8 : stageY + 130;
    }

    private void renderStage(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme) {
        graphics.fill(stageX, stageY, stageX + stageW, stageY + stageH, withAlpha(theme.graphBg, 218));
        drawBorder(graphics, stageX, stageY, stageW, stageH, theme.border);
        graphics.fill(stageX, stageY, stageX + stageW, stageY + 22, withAlpha(theme.tabBg, 238));
        graphics.fill(stageX, stageY + 21, stageX + stageW, stageY + 22, withAlpha(theme.accent, 150));
        graphics.drawString(font, "Stage", stageX + 10, stageY + 7, theme.text, false);
        String modeLabel = activeVariant.getSerializedName() + "  " + gridCols + "x" + gridRows;
        int modeLabelW = Math.min(104, Math.max(56, font.width(modeLabel) + 4));
        drawFittedString(graphics, modeLabel, stageX + stageW - modeLabelW - 8, stageY + 6, modeLabelW, theme.dim);
        int profileLabelX = stageX + 48;
        int profileLabelW = Math.max(24, stageX + stageW - modeLabelW - 18 - profileLabelX);
        drawFittedString(graphics, currentProfileName(), profileLabelX, stageY + 7, profileLabelW, theme.dim);

        if (snapToGrid || helpMode) {
            for (int x = 0; x <= gridCols; x++) {
                int px = gridOriginX + x * cellSize;
                graphics.fill(px, gridOriginY, px + 1, gridOriginY + gridRows * cellSize, withAlpha(theme.grid, 70));
            }
            for (int y = 0; y <= gridRows; y++) {
                int py = gridOriginY + y * cellSize;
                graphics.fill(gridOriginX, py, gridOriginX + gridCols * cellSize, py + 1, withAlpha(theme.grid, 70));
            }
        }
        drawBorder(graphics, gridOriginX, gridOriginY, gridCols * cellSize, gridRows * cellSize, withAlpha(theme.border, 180));

        List<ModuleView> views = resolvedModules();
        for (ModuleView moduleView : views) {
            if (moduleView.hidden()) {
                renderHiddenModuleGhost(graphics, moduleView, theme);
            } else {
                CustomScreenModuleRenderer.renderStudio(graphics, font, moduleView.renderX, moduleView.renderY, moduleView.renderW, moduleView.renderH,
                        theme, moduleView.module, availableSourceIds(), moduleView.module.getId().equals(selectedModuleId));
            }
            renderModuleOriginBadge(graphics, moduleView, theme);
            if (moduleView.module.getId().equals(selectedModuleId)) {
                graphics.fill(moduleView.renderX + moduleView.renderW - 8, moduleView.renderY + moduleView.renderH - 8,
                        moduleView.renderX + moduleView.renderW - 1, moduleView.renderY + moduleView.renderH - 1, theme.accent);
            }
        }

        if (views.isEmpty()) {
            drawCentered(graphics, "Add modules from the left rail to start composing.", stageX, stageY + stageH / 2 - 5, stageW, theme.dim);
        }
        if (helpMode) {
            graphics.drawString(font, "Drag modules to move them. Drag the corner square to resize.", stageX + 10, stageY + stageH - 18, theme.dim, false);
        }
    }

    private void renderInspector(GuiGraphics graphics, DisplayTheme theme) {
        layoutInspectorWidgets();
        graphics.fill(inspectorX, stageY, inspectorX + inspectorW, stageY + stageH, withAlpha(theme.tabBg, 222));
        drawBorder(graphics, inspectorX, stageY, inspectorW, stageH, theme.border);
        graphics.fill(inspectorX, stageY, inspectorX + inspectorW, stageY + 22, withAlpha(theme.graphBg, 178));
        graphics.fill(inspectorX, stageY + 21, inspectorX + inspectorW, stageY + 22, withAlpha(theme.accent, 125));
        graphics.drawString(font, "Inspector", inspectorX + 10, stageY + 6, theme.text, false);
        CustomModuleInstance module = getSelectedModule();
        if (module == null) {
            graphics.drawString(font, "No module selected", inspectorX + 10, stageY + 34, theme.dim, false);
            drawFittedString(graphics, "Click a module on stage or add one from the left rail.", inspectorX + 10, stageY + 48, inspectorW - 20, theme.dim);
            return;
        }

        ModuleView moduleView = findResolvedView(module.getId());
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
        CustomScreenModuleRenderer.BindingSummary summary = contract != null
                ? CustomScreenModuleRenderer.summarizeBinding(contract, module, availableSourceIds(), panel.getSourceRegistry())
                : new CustomScreenModuleRenderer.BindingSummary(CustomScreenModuleRenderer.BindingStatus.UNRESOLVED, "Missing", "Unknown contract", theme.warn);

        int y = stageY + 28;
        int titleColor = moduleView != null && moduleView.hidden ? theme.warn : theme.text;
        CompoundTag moduleConfig = module.getModuleConfig();
        String originSourceId = moduleConfig.getString("sourceId");
        String originScreen = moduleConfig.getString("ownerScreen");
        String originSection = moduleConfig.getString("sectionLabel");
        drawFittedString(graphics, contract != null ? contract.getDisplayName() : module.getModuleType(), inspectorX + 10, y, inspectorW - 20, titleColor);
        y += 14;
        drawFittedString(graphics, originSourceId.isEmpty() ? module.getId() : "Source: " + originSourceId + (originScreen.isEmpty() ? "" : " / " + originScreen), inspectorX + 10, y, inspectorW - 20, theme.dim);
        y += 14;
        drawFittedString(graphics, originSection.isEmpty() ? "Binding" : "Binding / " + originSection, inspectorX + 10, y, inspectorW - 20, theme.dim);
        y += 12;
        graphics.fill(inspectorX + 10, y, inspectorX + inspectorW - 10, y + 18, withAlpha(summary.accentColor(), 210));
        drawBorder(graphics, inspectorX + 10, y, inspectorW - 20, 18, summary.accentColor());
        drawFittedString(graphics, summary.label() + ": " + summary.detail(), inspectorX + 16, y + 6, inspectorW - 32, 0xFFFFFFFF);
        y += 24;
        int actionY = inspectorActionY();
        int repairLimitY = actionY - 10;

        List<RepairEntry> repairItems = repairEntriesForModule(module.getId());
        if (!repairItems.isEmpty()) {
            y = renderInspectorRepairBlock(graphics, theme, repairItems, y, repairLimitY);
        }

        int hiddenBindingCount = 0;
        if (contract != null) {
            for (String field : contract.getBindingFields()) {
                if (y + 18 > repairLimitY) {
                    hiddenBindingCount++;
                    continue;
                }
                CustomScreenModuleRenderer.BindingSummary fieldSummary = CustomScreenModuleRenderer.summarizeBindingField(
                        module.resolveBinding(field), availableSourceIds(), panel.getSourceRegistry());
                graphics.fill(inspectorX + 10, y, inspectorX + inspectorW - 10, y + 18, withAlpha(theme.bg, 128));
                drawBorder(graphics, inspectorX + 10, y, inspectorW - 20, 18, fieldSummary.accentColor());
                drawFittedString(graphics, bindingFieldLabel(field), inspectorX + 14, y + 5, 68, theme.text);
                drawFittedString(graphics, fieldSummary.label() + " " + fieldSummary.detail(), inspectorX + 88, y + 5, inspectorW - 104, theme.dim);
                y += 20;
            }
        }
        if (hiddenBindingCount > 0) {
            drawFittedString(graphics, "+" + hiddenBindingCount + " more bindings; resize the GUI or select picker rows",
                    inspectorX + 10, Math.max(stageY + 92, actionY - 20), inspectorW - 20, theme.warn);
        }

        y = Math.max(y + 6, stageY + 126);
        if (y + 24 <= actionY - 4) {
            graphics.drawString(font, "Responsive", inspectorX + 10, y, theme.dim, false);
            y += 12;
            if (contract != null) {
                drawFittedString(graphics,
                        "Min " + contract.getMinAuthoringWidth() + "x" + contract.getMinAuthoringHeight()
                                + "  |  Hero " + contract.getHeroPolicy().name().toLowerCase(Locale.ROOT),
                        inspectorX + 10, y, inspectorW - 20, theme.dim);
            }
        }

        CustomModuleInstance.GridBounds bounds = moduleView != null ? moduleView.bounds : module.getBounds();
        y = actionY + 164;
        if (y + 52 <= stageY + stageH - 6) {
            drawFittedString(graphics, "Bounds " + bounds.getX() + "," + bounds.getY() + "  " + bounds.getWidth() + "x" + bounds.getHeight(),
                    inspectorX + 10, y, inspectorW - 20, theme.dim);
            y += 14;
            drawFittedString(graphics, "Scale: " + module.getScale().getSerializedName(), inspectorX + 10, y, inspectorW - 20, theme.dim);
            y += 14;
            drawFittedString(graphics, "Family: " + activeVariant.getSerializedName(), inspectorX + 10, y, inspectorW - 20, theme.dim);
            y += 14;
            drawFittedString(graphics, "Style: " + currentStyleLabel() + "  |  " + visibilityLabel(),
                    inspectorX + 10, y, inspectorW - 20, theme.dim);
        }
    }

    private void renderFooter(GuiGraphics graphics, DisplayTheme theme) {
        int y = height - FOOTER_H;
        String health = layoutHealthSummary();
        graphics.fill(MARGIN, y, width - MARGIN, height - MARGIN, withAlpha(theme.tabBg, 232));
        graphics.fill(MARGIN, y, width - MARGIN, y + 1, theme.border);
        String footer = draftLayout.getModules().size() + " modules  |  " + activeVariant.getSerializedName()
                + "  |  " + health + "  |  " + (hasUnsavedChanges() ? "unsaved" : "saved")
                + (statusMessage.isEmpty() ? "" : "  |  " + statusMessage);
        drawFittedString(graphics, footer, MARGIN + 10, y + 6, width - MARGIN * 2 - 20, theme.dim);
    }

    private void renderPresetModal(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme) {
        graphics.fill(0, 0, width, height, 0x88000000);
        int modalW = Math.min(420, width - 80);
        int modalH = Math.min(250, height - 80);
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        graphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, withAlpha(theme.tabBg, 242));
        drawBorder(graphics, modalX, modalY, modalW, modalH, theme.accent);
        graphics.fill(modalX, modalY, modalX + modalW, modalY + 4, theme.accent);
        graphics.drawString(font, "Preset Apply", modalX + 12, modalY + 10, theme.text, false);
        drawFittedString(graphics, "Focused source: " + (activeStudioSourceScope().isEmpty() ? "none" : activeStudioSourceScope()),
                modalX + 12, modalY + 24, modalW - 220, theme.dim);
        String compatibilityNotice = selectedPresetCompatibilityMessage();
        if (!compatibilityNotice.isEmpty()) {
            drawFittedString(graphics, compatibilityNotice, modalX + 206, modalY + 24, modalW - 220, theme.warn);
        }

        List<CustomScreenPresetCatalog.PresetDefinition> presets = CustomScreenPresetCatalog.allPresets();
        int rowY = modalY + 42;
        int visibleRows = presetVisibleRowCount(modalH);
        int first = presetFirstVisibleIndex(modalH);
        for (int index = first; index < Math.min(presets.size(), first + visibleRows); index++) {
            CustomScreenPresetCatalog.PresetDefinition preset = presets.get(index);
            boolean hovered = inside(mouseX, mouseY, modalX + 10, rowY, modalW - 20, 34);
            boolean selected = preset.id().equals(selectedPresetId);
            boolean compatibleNow = presetCompatibleWithFocus(preset);
            graphics.fill(modalX + 10, rowY, modalX + modalW - 10, rowY + 34,
                    hovered || selected ? withAlpha(theme.tabSel, 214) : withAlpha(theme.bg, 130));
            drawBorder(graphics, modalX + 10, rowY, modalW - 20, 34,
                    !compatibleNow ? theme.warn : selected ? theme.accent : theme.border);
            drawFittedString(graphics, preset.label(), modalX + 18, rowY + 6, modalW - 36, compatibleNow ? theme.text : theme.warn);
            drawFittedString(graphics, compatibleNow ? preset.description() : "Needs " + presetFamilyLabel(preset),
                    modalX + 18, rowY + 19, modalW - 36, compatibleNow ? theme.dim : theme.warn);
            rowY += 38;
        }
        if (first > 0) {
            graphics.drawString(font, "Scroll up", modalX + modalW - 76, modalY + 10, theme.dim, false);
        }
        if (first + visibleRows < presets.size()) {
            graphics.drawString(font, "Scroll down", modalX + modalW - 88, modalY + modalH - 42, theme.dim, false);
        }

        presetReplaceX = modalX + 16;
        presetReplaceY = modalY + modalH - 28;
        presetAddX = modalX + 96;
        presetAddY = modalY + modalH - 28;
        presetCancelX = modalX + 176;
        presetCancelY = modalY + modalH - 28;
        boolean canApplyPreset = selectedPresetCanApply();
        drawModalButton(graphics, presetReplaceX, presetReplaceY, 68, 16, "Replace", theme, canApplyPreset);
        drawModalButton(graphics, presetAddX, presetAddY, 68, 16, "Add", theme, canApplyPreset);
        drawModalButton(graphics, presetCancelX, presetCancelY, 68, 16, "Cancel", theme, true);
    }

    private void renderSourcePickerModal(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme) {
        graphics.fill(0, 0, width, height, 0x88000000);
        int modalW = Math.min(460, width - 80);
        int modalH = Math.min(280, height - 80);
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        graphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, withAlpha(theme.tabBg, 244));
        drawBorder(graphics, modalX, modalY, modalW, modalH, theme.accent);
        graphics.fill(modalX, modalY, modalX + modalW, modalY + 4, theme.accent);
        graphics.drawString(font, "Choose Source", modalX + 12, modalY + 10, theme.text, false);
        graphics.drawString(font, bindingFieldLabel(sourcePickerField), modalX + 12, modalY + 24, theme.dim, false);

        List<SourcePickerEntry> entries = sourcePickerEntries();
        int rowY = modalY + 44;
        int rowHeight = sourcePickerRowHeight();
        int visibleRows = sourcePickerVisibleRowCount(modalH);
        int first = sourcePickerFirstVisibleIndex(modalH);
        for (int index = first; index < Math.min(entries.size(), first + visibleRows); index++) {
            SourcePickerEntry entry = entries.get(index);
            boolean hovered = inside(mouseX, mouseY, modalX + 10, rowY, modalW - 20, rowHeight - 4);
            String status = entry.compatible() ? "compatible" : entry.stale() ? "missing" : "wrong family";
            graphics.fill(modalX + 10, rowY, modalX + modalW - 10, rowY + rowHeight - 4,
                    hovered ? withAlpha(theme.tabSel, 220) : withAlpha(theme.bg, 128));
            drawBorder(graphics, modalX + 10, rowY, modalW - 20, rowHeight - 4, entry.compatible() ? theme.border : theme.warn);
            drawFittedString(graphics, entry.label(), modalX + 18, rowY + 5, Math.max(40, modalW - 154), entry.stale() ? theme.warn : theme.text);
            drawFittedString(graphics, status, modalX + modalW - 132, rowY + 5, Math.max(40, Math.min(114, modalW - 36)), entry.compatible() ? theme.accent : theme.warn);
            String detail = entry.sourceId().isEmpty() ? "clear binding" : entry.sourceId() + " / " + entry.sourceType();
            drawFittedString(graphics, detail, modalX + 18, rowY + 18, modalW - 36, theme.dim);
            if (!entry.compatible()) {
                drawFittedString(graphics, entry.compatibilityLabel(), modalX + 18, rowY + 31, modalW - 36, theme.warn);
            }
            rowY += rowHeight;
        }
        if (first > 0) {
            graphics.drawString(font, "Scroll up", modalX + modalW - 76, modalY + 10, theme.dim, false);
        }
        if (first + visibleRows < entries.size()) {
            graphics.drawString(font, "Scroll down", modalX + modalW - 88, modalY + modalH - 42, theme.dim, false);
        }

        sourcePickerCancelX = modalX + 16;
        sourcePickerCancelY = modalY + modalH - 28;
        drawModalButton(graphics, sourcePickerCancelX, sourcePickerCancelY, 68, 16, "Cancel", theme, true);
    }

    private void renderSlotPickerModal(GuiGraphics graphics, int mouseX, int mouseY, DisplayTheme theme) {
        graphics.fill(0, 0, width, height, 0x88000000);
        int modalW = Math.min(560, width - 60);
        int modalH = Math.min(360, height - 60);
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        graphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, withAlpha(theme.tabBg, 244));
        drawBorder(graphics, modalX, modalY, modalW, modalH, theme.accent);
        graphics.fill(modalX, modalY, modalX + modalW, modalY + 4, theme.accent);
        graphics.drawString(font, "Choose Source Output", modalX + 12, modalY + 10, theme.text, false);
        graphics.drawString(font, bindingFieldLabel(slotPickerField), modalX + 12, modalY + 24, theme.dim, false);

        List<SlotPickerEntry> entries = slotPickerEntries();
        int rowY = modalY + 44;
        int rowHeight = slotPickerRowHeight();
        int visibleRows = slotPickerVisibleRowCount(modalH);
        int first = slotPickerFirstVisibleIndex(modalH);
        for (int index = first; index < Math.min(entries.size(), first + visibleRows); index++) {
            SlotPickerEntry entry = entries.get(index);
            if (!entry.selectable()) {
                graphics.fill(modalX + 10, rowY + 12, modalX + modalW - 10, rowY + 13, theme.border);
                graphics.drawString(font, entry.category().toUpperCase(Locale.ROOT), modalX + 18, rowY + 5, theme.accent, false);
                rowY += rowHeight;
                continue;
            }
            boolean hovered = inside(mouseX, mouseY, modalX + 10, rowY, modalW - 20, rowHeight - 4);
            int fill = hovered ? withAlpha(theme.tabSel, 220) : withAlpha(theme.bg, 150);
            int border = entry.sourceSpecific() ? theme.accent : theme.border;
            graphics.fill(modalX + 10, rowY, modalX + modalW - 10, rowY + rowHeight - 4, fill);
            drawBorder(graphics, modalX + 10, rowY, modalW - 20, rowHeight - 4, border);
            drawFittedString(graphics, entry.label(), modalX + 18, rowY + 5, modalW - 174, theme.text);
            drawFittedString(graphics, entry.category(), modalX + modalW - 146, rowY + 5, 128, theme.accent);
            String source = entry.sourceId().isEmpty() ? "Any source / semantic fallback"
                    : entry.sourceLabel() + " / " + entry.sourceType() + " / " + entry.sourceId();
            drawFittedString(graphics, source, modalX + 18, rowY + 18, modalW - 36, theme.dim);
            drawFittedString(graphics, entry.detail(), modalX + 18, rowY + 31, modalW - 36, theme.dim);
            rowY += rowHeight;
        }
        if (first > 0) {
            graphics.drawString(font, "Scroll up", modalX + modalW - 76, modalY + 10, theme.dim, false);
        }
        if (first + visibleRows < entries.size()) {
            graphics.drawString(font, "Scroll down", modalX + modalW - 88, modalY + modalH - 42, theme.dim, false);
        }

        slotPickerCancelX = modalX + 16;
        slotPickerCancelY = modalY + modalH - 28;
        drawModalButton(graphics, slotPickerCancelX, slotPickerCancelY, 68, 16, "Cancel", theme, true);
    }

    private void renderHelpOverlay(GuiGraphics graphics, DisplayTheme theme) {
        int boxX = stageX + stageW - 250 - 10;
        int boxY = stageY + 28;
        graphics.fill(boxX, boxY, boxX + 250, boxY + 74, withAlpha(theme.bg, 232));
        drawBorder(graphics, boxX, boxY, 250, 74, theme.accent);
        graphics.drawString(font, "Studio Help", boxX + 10, boxY + 8, theme.text, false);
        graphics.drawString(font, "Click a left-rail card to add a module.", boxX + 10, boxY + 24, theme.dim, false);
        graphics.drawString(font, "Drag on stage to move. Drag the corner square to resize.", boxX + 10, boxY + 36, theme.dim, false);
        graphics.drawString(font, "Ctrl+Z / Ctrl+Y undo and redo. Delete removes a selected module.", boxX + 10, boxY + 48, theme.dim, false);
    }

    private boolean handleLeftRailClick(int mouseX, int mouseY) {
        int modeY = stageY + 102;
        int modeW = (leftW - 20 - 6) / 3;
        for (int index = 0; index < RailMode.values().length; index++) {
            int modeX = leftX + 10 + index * (modeW + 3);
            if (inside(mouseX, mouseY, modeX, modeY, modeW, 14)) {
                railMode = RailMode.values()[index];
                railScrollOffset = 0;
                return true;
            }
        }

        if (needsLayoutRepair() && inside(mouseX, mouseY, leftX + 8, stageY + 120, leftW - 16, repairBannerHeight())) {
            RepairEntry entry = firstRepairEntry();
            if (entry != null) {
                selectedModuleId = entry.moduleId();
                statusMessage = "Repair " + bindingFieldLabel(entry.field()) + ": " + entry.label();
                updateButtonStates();
            }
            return true;
        }

        int y = railEntryStartY();
        if (railMode == RailMode.SOURCES) {
            List<SourceSummary> summaries = filteredSourceSummaries();
            int first = railFirstVisibleIndex();
            int visible = railVisibleRows();
            for (int index = first; index < Math.min(summaries.size(), first + visible); index++) {
                SourceSummary summary = summaries.get(index);
                if (inside(mouseX, mouseY, leftX + 8, y, leftW - 16, 34)) {
                    selectedSourceId = summary.capability().getSourceId();
                    railMode = RailMode.SECTIONS;
                    railScrollOffset = 0;
                    statusMessage = "Selected source " + selectedSourceId;
                    return true;
                }
                y += 38;
            }
            return false;
        }

        if (railMode == RailMode.SECTIONS) {
            List<CustomScreenSourceCapability> capabilities = filteredSectionCapabilities();
            int first = railFirstVisibleIndex();
            int visible = railVisibleRows();
            for (int index = first; index < Math.min(capabilities.size(), first + visible); index++) {
                CustomScreenSourceCapability capability = capabilities.get(index);
                if (inside(mouseX, mouseY, leftX + 8, y, leftW - 16, 36)) {
                    addSourceCapability(capability);
                    return true;
                }
                y += 40;
            }
            return false;
        }

        List<CustomScreenModuleContract> contracts = filteredContracts();
        int first = railFirstVisibleIndex();
        int visible = railVisibleRows();
        for (int index = first; index < Math.min(contracts.size(), first + visible); index++) {
            CustomScreenModuleContract contract = contracts.get(index);
            if (inside(mouseX, mouseY, leftX + 8, y, leftW - 16, 18)) {
                addModule(contract);
                return true;
            }
            y += 20;
        }
        return false;
    }

    private boolean handleInspectorClick(int mouseX, int mouseY) {
        CustomModuleInstance module = getSelectedModule();
        CustomScreenModuleContract contract = module != null
                ? CustomScreenModuleCatalog.getContract(module.getModuleType())
                : null;
        if (module == null || contract == null) {
            return false;
        }

        int actionY = inspectorActionY();
        int repairLimitY = actionY - 10;
        List<RepairEntry> repairItems = repairEntriesForModule(module.getId());
        int y = stageY + 92;
        if (handleInspectorRepairBlockClick(mouseX, mouseY, repairItems, y, repairLimitY)) {
            return true;
        }
        y = inspectorRepairBlockBottom(repairItems, y, repairLimitY);
        for (String field : contract.getBindingFields()) {
            if (y + 18 > repairLimitY) {
                return false;
            }
            if (inside(mouseX, mouseY, inspectorX + 10, y, inspectorW - 20, 18)) {
                if (field.endsWith("Source")) {
                    openSourcePicker(field);
                } else {
                    openSlotPicker(field);
                }
                return true;
            }
            y += 20;
        }
        return false;
    }

    private void openRepairPicker(RepairEntry entry) {
        if (entry == null || entry.field().isEmpty()) {
            statusMessage = "Select the module and remove or replace it";
            return;
        }
        if (entry.field().endsWith("Source")) {
            openSourcePicker(entry.field());
        } else {
            openSlotPicker(entry.field());
        }
    }

    private boolean repairCanClear(RepairEntry entry) {
        return entry != null && !entry.field().isEmpty();
    }

    private void clearRepairBinding(RepairEntry entry) {
        if (!repairCanClear(entry)) {
            return;
        }
        CustomModuleInstance module = draftLayout.findModule(entry.moduleId());
        if (module == null) {
            return;
        }
        CustomModuleBinding binding = module.resolveBinding(entry.field());
        if (binding == null) {
            return;
        }

        captureUndo();
        if (entry.field().endsWith("Source")) {
            binding.setSourceId("");
            binding.setSourceTypeHint("");
            binding.setSourcePosHint(Long.MIN_VALUE);
            CompoundTag config = module.getModuleConfig();
            config.putString("sourceId", "");
            config.putString("sourceType", "");
            config.putString("sourceLabel", "");
            config.putBoolean("sourceOnline", false);
            module.setModuleConfig(config);
        } else {
            binding.setSlot("");
            binding.setMetricLabel("");
        }
        binding.normalize();
        module.normalize();
        statusMessage = "Cleared " + bindingFieldLabel(entry.field());
        syncDraftLayout();
    }

    private boolean handlePresetModalClick(int mouseX, int mouseY, int button) {
        if (!presetModalOpen || button != 0) {
            return false;
        }
        int modalW = Math.min(420, width - 80);
        int modalH = Math.min(250, height - 80);
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        List<CustomScreenPresetCatalog.PresetDefinition> presets = CustomScreenPresetCatalog.allPresets();
        int rowY = modalY + 42;
        int visibleRows = presetVisibleRowCount(modalH);
        int first = presetFirstVisibleIndex(modalH);
        for (int index = first; index < Math.min(presets.size(), first + visibleRows); index++) {
            CustomScreenPresetCatalog.PresetDefinition preset = presets.get(index);
            if (inside(mouseX, mouseY, modalX + 10, rowY, modalW - 20, 34)) {
                selectedPresetId = preset.id();
                return true;
            }
            rowY += 38;
        }

        if (inside(mouseX, mouseY, presetReplaceX, presetReplaceY, 68, 16) && selectedPresetId != null) {
            if (!selectedPresetCanApply()) {
                statusMessage = selectedPresetCompatibilityMessage();
                return true;
            }
            applySelectedPreset(CustomScreenPresetCatalog.ApplyMode.REPLACE);
            return true;
        }
        if (inside(mouseX, mouseY, presetAddX, presetAddY, 68, 16) && selectedPresetId != null) {
            if (!selectedPresetCanApply()) {
                statusMessage = selectedPresetCompatibilityMessage();
                return true;
            }
            applySelectedPreset(CustomScreenPresetCatalog.ApplyMode.ADD);
            return true;
        }
        if (inside(mouseX, mouseY, presetCancelX, presetCancelY, 68, 16)
                || !inside(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            presetModalOpen = false;
            updateButtonStates();
            return true;
        }
        return false;
    }

    private boolean handleSourcePickerModalClick(int mouseX, int mouseY, int button) {
        if (!sourcePickerOpen || button != 0) {
            return false;
        }
        int modalW = Math.min(460, width - 80);
        int modalH = Math.min(280, height - 80);
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        List<SourcePickerEntry> entries = sourcePickerEntries();
        int rowY = modalY + 44;
        int rowHeight = sourcePickerRowHeight();
        int visibleRows = sourcePickerVisibleRowCount(modalH);
        int first = sourcePickerFirstVisibleIndex(modalH);
        for (int index = first; index < Math.min(entries.size(), first + visibleRows); index++) {
            SourcePickerEntry entry = entries.get(index);
            if (inside(mouseX, mouseY, modalX + 10, rowY, modalW - 20, rowHeight - 4)) {
                if (!entry.compatible()) {
                    statusMessage = entry.stale() ? "Saved source is missing"
                            : "Cannot bind: " + entry.compatibilityLabel();
                    return true;
                }
                selectSourceForBinding(entry);
                return true;
            }
            rowY += rowHeight;
        }
        if (inside(mouseX, mouseY, sourcePickerCancelX, sourcePickerCancelY, 68, 16)
                || !inside(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            sourcePickerOpen = false;
            sourcePickerField = "";
            updateButtonStates();
            return true;
        }
        return false;
    }

    private boolean handleSlotPickerModalClick(int mouseX, int mouseY, int button) {
        if (!slotPickerOpen || button != 0) {
            return false;
        }
        int modalW = Math.min(560, width - 60);
        int modalH = Math.min(360, height - 60);
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        List<SlotPickerEntry> entries = slotPickerEntries();
        int rowY = modalY + 44;
        int rowHeight = slotPickerRowHeight();
        int visibleRows = slotPickerVisibleRowCount(modalH);
        int first = slotPickerFirstVisibleIndex(modalH);
        for (int index = first; index < Math.min(entries.size(), first + visibleRows); index++) {
            SlotPickerEntry entry = entries.get(index);
            if (entry.selectable() && inside(mouseX, mouseY, modalX + 10, rowY, modalW - 20, rowHeight - 4)) {
                selectSlotForBinding(entry);
                return true;
            }
            rowY += rowHeight;
        }
        if (inside(mouseX, mouseY, slotPickerCancelX, slotPickerCancelY, 68, 16)
                || !inside(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            slotPickerOpen = false;
            slotPickerField = "";
            updateButtonStates();
            return true;
        }
        return false;
    }

    private void addModule(CustomScreenModuleContract contract) {
        if (contract == null) {
            return;
        }
        captureUndo();
        int contentIndex = draftLayout.getModules().size();
        int maxX = Math.max(1, gridCols - contract.getDefaultWidth());
        int maxY = Math.max(1, gridRows - contract.getDefaultHeight());
        int gridX = Math.max(0, (contentIndex * 2) % maxX);
        int gridY = Math.max(0, ((contentIndex * 2) / maxX) % maxY);
        CustomModuleInstance module = CustomScreenModuleCatalog.createInstance(contract.getType(), gridX, gridY);
        if (module == null) {
            return;
        }
        clampBounds(module.getBounds(), contract);
        draftLayout.addModule(module);
        selectedModuleId = module.getId();
        if (activeVariant == CustomScreenLayout.VariantFamily.COMPACT
                && contract.getHeroPolicy() != CustomScreenModuleContract.HeroPolicy.NO) {
            statusMessage = "Hero scene added; compact view hides it by default.";
        }
        syncDraftLayout();
    }

    private void addSourceCapability(CustomScreenSourceCapability capability) {
        if (capability == null) {
            return;
        }
        captureUndo();
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(capability.getModuleType());
        int contentIndex = draftLayout.getModules().size();
        int moduleW = contract != null ? contract.getDefaultWidth() : 4;
        int moduleH = contract != null ? contract.getDefaultHeight() : 3;
        int maxX = Math.max(1, gridCols - moduleW);
        int maxY = Math.max(1, gridRows - moduleH);
        int gridX = Math.max(0, (contentIndex * 2) % maxX);
        int gridY = Math.max(0, ((contentIndex * 2) / maxX) % maxY);
        CustomModuleInstance module = capability.createModule(gridX, gridY);
        if (module == null) {
            return;
        }
        clampBounds(module.getBounds(), contract);
        draftLayout.addModule(module);
        selectedModuleId = module.getId();
        statusMessage = "Added " + capability.getSectionLabel() + " from " + capability.getSourceId();
        syncDraftLayout();
    }

    private void renderStudioBackdrop(GuiGraphics graphics, DisplayTheme theme) {
        graphics.fillGradient(0, 0, width, height, darken(theme.bg, 0.92f), theme.bg);
        graphics.fill(0, 0, width, 3, theme.accent);
        graphics.fillGradient(0, height / 3, width, height, withAlpha(theme.graphBg, 0), withAlpha(theme.graphBg, 96));
        graphics.fill(stageX - 4, stageY - 4, stageX + stageW + 4, stageY + stageH + 4, withAlpha(theme.accent, 26));
    }

    private void renderHiddenModuleGhost(GuiGraphics graphics, ModuleView moduleView, DisplayTheme theme) {
        boolean selected = moduleView.module.getId().equals(selectedModuleId);
        int border = selected ? theme.warn : withAlpha(theme.border, 210);
        graphics.fill(moduleView.renderX, moduleView.renderY, moduleView.renderX + moduleView.renderW, moduleView.renderY + moduleView.renderH,
                withAlpha(theme.bg, 82));
        drawBorder(graphics, moduleView.renderX, moduleView.renderY, moduleView.renderW, moduleView.renderH, border);
        graphics.fill(moduleView.renderX + 3, moduleView.renderY + 3, moduleView.renderX + moduleView.renderW - 3,
                moduleView.renderY + 4, withAlpha(border, 150));
        graphics.drawString(font, "Hidden", moduleView.renderX + 6, moduleView.renderY + 7,
                selected ? theme.warn : theme.dim, false);
        String label = moduleView.contract != null ? moduleView.contract.getDisplayName() : moduleView.module.getModuleType();
        graphics.drawString(font, label, moduleView.renderX + 6, moduleView.renderY + 19,
                theme.dim, false);
    }

    private void renderModuleOriginBadge(GuiGraphics graphics, ModuleView moduleView, DisplayTheme theme) {
        CompoundTag config = moduleView.module.getModuleConfig();
        if (!config.contains("sourceId") && !config.contains("sectionLabel")) {
            return;
        }
        String section = config.getString("sectionLabel");
        if (section.isEmpty()) {
            section = moduleView.module.getModuleType();
        }
        String source = config.getString("sourceId");
        String label = source.isEmpty() ? section : section + " / " + source;
        int labelW = Math.min(moduleView.renderW - 6, Math.max(36, font.width(label) + 8));
        if (labelW <= 0 || moduleView.renderH < 18) {
            return;
        }
        graphics.fill(moduleView.renderX + 3, moduleView.renderY + 3, moduleView.renderX + 3 + labelW,
                moduleView.renderY + 14, withAlpha(theme.bg, 210));
        drawBorder(graphics, moduleView.renderX + 3, moduleView.renderY + 3, labelW, 11, moduleView.binding.accentColor());
        drawFittedString(graphics, label, moduleView.renderX + 7, moduleView.renderY + 5, labelW - 8, theme.text);
    }

    private void duplicateSelected() {
        CustomModuleInstance original = getSelectedModule();
        if (original == null) {
            return;
        }
        captureUndo();
        ModuleView resolved = findResolvedView(original.getId());
        CustomModuleInstance copy = original.copy();
        copy.setId(original.getModuleType() + "-copy-" + System.nanoTime());
        if (resolved != null) {
            CustomModuleInstance.GridBounds bounds = resolved.bounds.copy();
            bounds.setX(bounds.getX() + 1);
            bounds.setY(bounds.getY() + 1);
            clampBounds(bounds);
            copy.setBounds(bounds);
        } else {
            CustomModuleInstance.GridBounds bounds = copy.getBounds().copy();
            bounds.setX(bounds.getX() + 1);
            bounds.setY(bounds.getY() + 1);
            clampBounds(bounds);
            copy.setBounds(bounds);
        }
        draftLayout.addModule(copy);
        selectedModuleId = copy.getId();
        statusMessage = "Duplicated module";
        syncDraftLayout();
    }

    private void copySelected() {
        CustomModuleInstance module = getSelectedModule();
        if (module == null) {
            return;
        }
        copiedModuleSnapshot = module.save();
        statusMessage = "Copied " + module.getId();
        updateButtonStates();
    }

    private void pasteCopied() {
        if (copiedModuleSnapshot == null) {
            return;
        }
        captureUndo();
        CustomModuleInstance pasted = CustomModuleInstance.load(copiedModuleSnapshot);
        pasted.setId(pasted.getModuleType() + "-paste-" + System.nanoTime());
        CustomModuleInstance.GridBounds bounds = pasted.getBounds().copy();
        bounds.setX(bounds.getX() + 1);
        bounds.setY(bounds.getY() + 1);
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(pasted.getModuleType());
        clampBounds(bounds, contract);
        pasted.setBounds(bounds);
        draftLayout.addModule(pasted);
        selectedModuleId = pasted.getId();
        statusMessage = "Pasted module";
        syncDraftLayout();
    }

    private void deleteSelected() {
        if (selectedModuleId == null || selectedModuleId.isEmpty()) {
            return;
        }
        captureUndo();
        draftLayout.removeModule(selectedModuleId);
        for (CustomScreenLayout.VariantFamily family : CustomScreenLayout.VariantFamily.values()) {
            if (family == CustomScreenLayout.VariantFamily.BASE) {
                continue;
            }
            CustomScreenLayout.VariantLayout variant = draftLayout.getVariant(family);
            if (variant == null) {
                continue;
            }
            variant.removeModuleOverride(selectedModuleId);
            variant.removeOmittedModule(selectedModuleId);
            if (variant.isEmpty()) {
                draftLayout.setVariant(family, null);
            }
        }
        selectedModuleId = draftLayout.getModules().isEmpty() ? null
                : draftLayout.getModules().get(Math.max(0, draftLayout.getModules().size() - 1)).getId();
        syncDraftLayout();
    }

    private void toggleSelectedVisibility() {
        CustomModuleInstance module = getSelectedModule();
        if (module == null) {
            return;
        }
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
        if (activeVariant == CustomScreenLayout.VariantFamily.BASE) {
            captureUndo();
            CustomModuleInstance.VisibilityPolicy policy = module.getVisibilityPolicy();
            CustomModuleInstance.VisibilityPolicy.VisibilityMode next = policy.get(CustomScreenLayout.VariantFamily.BASE)
                    == CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE
                    ? CustomModuleInstance.VisibilityPolicy.VisibilityMode.SHOW
                    : CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE;
            policy.set(CustomScreenLayout.VariantFamily.BASE, next);
            module.setVisibilityPolicy(policy);
        } else {
            CustomModuleInstance.VariantOverride override = copySelectedOverride();
            CustomModuleInstance.VisibilityPolicy.VisibilityMode next = currentVariantVisibility()
                    == CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE
                    ? CustomModuleInstance.VisibilityPolicy.VisibilityMode.INHERIT
                    : CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE;
            if (next != CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE
                    && activeVariant == CustomScreenLayout.VariantFamily.COMPACT
                    && contract != null
                    && contract.getHeroPolicy() != CustomScreenModuleContract.HeroPolicy.NO) {
                statusMessage = "Hero scenes stay hidden in compact unless a sibling exists.";
                return;
            }
            captureUndo();
            CustomScreenLayout.VariantLayout variant = draftLayout.getOrCreateVariant(activeVariant);
            override.setVisibility(next);
            if (override.isEmpty()) {
                variant.removeModuleOverride(selectedModuleId);
            } else {
                variant.putModuleOverride(selectedModuleId, override);
            }
            if (variant.isEmpty()) {
                draftLayout.setVariant(activeVariant, null);
            }
        }
        statusMessage = "Visibility updated";
        syncDraftLayout();
    }

    private void clearSelectedVariantOverride() {
        if (activeVariant == CustomScreenLayout.VariantFamily.BASE || selectedModuleId == null) {
            return;
        }
        CustomScreenLayout.VariantLayout variant = draftLayout.getVariant(activeVariant);
        if (variant == null) {
            return;
        }
        captureUndo();
        variant.removeModuleOverride(selectedModuleId);
        variant.removeOmittedModule(selectedModuleId);
        if (variant.isEmpty()) {
            draftLayout.setVariant(activeVariant, null);
        }
        statusMessage = "Variant override cleared";
        syncDraftLayout();
    }

    private void nudgeSelected(int dx, int dy, int dw, int dh) {
        ModuleView moduleView = findResolvedView(selectedModuleId);
        if (moduleView == null) {
            return;
        }
        captureUndo();
        CustomModuleInstance.GridBounds bounds = moduleView.bounds.copy();
        bounds.setX(bounds.getX() + dx);
        bounds.setY(bounds.getY() + dy);
        bounds.setWidth(bounds.getWidth() + dw);
        bounds.setHeight(bounds.getHeight() + dh);
        clampBounds(bounds, moduleView.contract);
        applyBoundsChange(selectedModuleId, bounds);
    }

    private void beginGesture(ModuleView moduleView, int mouseX, int mouseY, boolean dragging, boolean resizing) {
        captureUndo();
        draggingModule = dragging;
        resizingModule = resizing;
        gestureModuleId = moduleView.module.getId();
        gestureStartMouseX = mouseX;
        gestureStartMouseY = mouseY;
        gestureStartBounds = moduleView.bounds.copy();
    }

    private void applyBoundsChange(String moduleId, CustomModuleInstance.GridBounds newBounds) {
        if (moduleId == null || newBounds == null) {
            return;
        }
        CustomModuleInstance module = draftLayout.findModule(moduleId);
        if (module == null) {
            return;
        }
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
        clampBounds(newBounds, contract);
        if (activeVariant == CustomScreenLayout.VariantFamily.BASE) {
            module.setBounds(newBounds);
        } else {
            CustomScreenLayout.VariantLayout variant = draftLayout.getOrCreateVariant(activeVariant);
            CustomModuleInstance.VariantOverride override = copySelectedOverride();
            override.setBounds(newBounds);
            variant.putModuleOverride(moduleId, override);
        }
        statusMessage = "Bounds updated";
        syncDraftLayout();
    }

    private void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        redoStack.addLast(draftLayout.save());
        CompoundTag state = undoStack.removeLast();
        restoreLayout(state);
    }

    private void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        undoStack.addLast(draftLayout.save());
        CompoundTag state = redoStack.removeLast();
        restoreLayout(state);
    }

    private void resetLayout() {
        captureUndo();
        draftLayout = CustomScreenModuleCatalog.createStarterLayout();
        selectedModuleId = draftLayout.getModules().isEmpty() ? null : draftLayout.getModules().get(0).getId();
        activeVariant = CustomScreenLayout.VariantFamily.BASE;
        statusMessage = "Reset to starter layout";
        syncDraftLayout();
    }

    private void saveAndClose() {
        draftLayout.normalize();
        draftSettings.saveActiveCustomScreenProfile(currentProfileName(), draftLayout.copy());
        draftSettings.setCustomScreenLayoutEnabled(true);
        PacketDistributor.sendToServer(
                ConfigSyncPacket.settingsChange(panel.getBlockPos(), draftSettings)
        );
        savedSnapshot = draftSettings.save();
        DisplayTextureManager.markDirty(panel.getBlockPos());
        minecraft.setScreen(parentScreen);
    }

    private void cancel() {
        if (minecraft != null) {
            minecraft.setScreen(parentScreen);
        }
    }

    private void captureUndo() {
        undoStack.addLast(draftLayout.save());
        while (undoStack.size() > UNDO_CAP) {
            undoStack.removeFirst();
        }
        redoStack.clear();
        updateButtonStates();
    }

    private void restoreLayout(CompoundTag state) {
        draftLayout = CustomScreenLayout.load(state);
        if (draftLayout.findModule(selectedModuleId) == null) {
            selectedModuleId = draftLayout.getModules().isEmpty() ? null
                    : draftLayout.getModules().get(0).getId();
        }
        statusMessage = "History restored";
        syncDraftLayout();
    }

    private void syncDraftLayout() {
        draftLayout = CustomScreenMigrationCoordinator.normalizeLayout(draftLayout, panel.getSourceRegistry());
        draftSettings.saveActiveCustomScreenProfile(currentProfileName(), draftLayout.copy());
        updateButtonStates();
    }

    private void updateButtonStates() {
        if (saveButton != null) {
            saveButton.setMessage(Component.literal(hasUnsavedChanges() ? "Save*" : "Save"));
        }
        if (undoButton != null) {
            undoButton.active = !undoStack.isEmpty();
        }
        if (redoButton != null) {
            redoButton.active = !redoStack.isEmpty();
        }
        if (snapButton != null) {
            snapButton.setMessage(Component.literal(compactHeaderTools
                    ? (snapToGrid ? "Snap" : "Free")
                    : (snapToGrid ? "Snap On" : "Snap Off")));
        }
        if (helpButton != null) {
            helpButton.setMessage(Component.literal(compactHeaderTools
                    ? (helpMode ? "?*" : "?")
                    : (helpMode ? "Help On" : "Help")));
        }
        if (previewButton != null) {
            previewButton.setMessage(Component.literal(compactHeaderTools
                    ? "View"
                    : "Preview " + studioTheme().getDisplayName()));
        }
        if (variantButton != null) {
            variantButton.setMessage(Component.literal(compactHeaderTools
                    ? activeVariant.getSerializedName()
                    : "Variant " + activeVariant.getSerializedName()));
        }
        boolean hasSelectedModule = getSelectedModule() != null;
        for (Button button : List.of(duplicateButton, deleteButton, visibilityButton, styleButton,
                xMinusButton, xPlusButton, yMinusButton, yPlusButton,
                wMinusButton, wPlusButton, hMinusButton, hPlusButton)) {
            if (button != null) {
                button.active = hasSelectedModule;
            }
        }
        if (visibilityButton != null) {
            visibilityButton.setMessage(Component.literal(
                    currentVariantVisibility() == CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE ? "Show" : "Hide"));
        }
        if (useBaseButton != null) {
            useBaseButton.active = hasSelectedModule
                    && activeVariant != CustomScreenLayout.VariantFamily.BASE
                    && hasSelectedVariantOverride();
        }
        if (styleButton != null) {
            styleButton.setMessage(Component.literal("Style " + currentStyleLabel()));
        }
        if (presetsButton != null) {
            presetsButton.active = !presetModalOpen && !sourcePickerOpen && !slotPickerOpen;
        }
        if (nextProfileButton != null) {
            nextProfileButton.active = draftSettings.getCustomScreenProfileCount() > 1;
        }
        if (deleteProfileButton != null) {
            deleteProfileButton.active = draftSettings.getCustomScreenProfileCount() > 1;
        }
    }

    private void layoutInspectorWidgets() {
        int buttonW = (inspectorW - 26) / 2;
        int y = inspectorActionY();
        if (duplicateButton != null) {
            duplicateButton.setX(inspectorX + 10);
            duplicateButton.setY(y);
            duplicateButton.setWidth(buttonW);
        }
        if (deleteButton != null) {
            deleteButton.setX(inspectorX + 14 + buttonW);
            deleteButton.setY(y);
            deleteButton.setWidth(buttonW);
        }
        y += 22;
        if (visibilityButton != null) {
            visibilityButton.setX(inspectorX + 10);
            visibilityButton.setY(y);
            visibilityButton.setWidth(buttonW);
        }
        if (useBaseButton != null) {
            useBaseButton.setX(inspectorX + 14 + buttonW);
            useBaseButton.setY(y);
            useBaseButton.setWidth(buttonW);
        }
        y += 28;
        if (styleButton != null) {
            styleButton.setX(inspectorX + 10);
            styleButton.setY(y);
            styleButton.setWidth(inspectorW - 20);
        }
        y += 24;
        layoutNudgeButtonRow(xMinusButton, xPlusButton, y, buttonW);
        y += 22;
        layoutNudgeButtonRow(yMinusButton, yPlusButton, y, buttonW);
        y += 22;
        layoutNudgeButtonRow(wMinusButton, wPlusButton, y, buttonW);
        y += 22;
        layoutNudgeButtonRow(hMinusButton, hPlusButton, y, buttonW);
    }

    private void layoutNudgeButtonRow(Button minus, Button plus, int y, int buttonW) {
        if (minus != null) {
            minus.setX(inspectorX + 10);
            minus.setY(y);
            minus.setWidth(buttonW);
        }
        if (plus != null) {
            plus.setX(inspectorX + 14 + buttonW);
            plus.setY(y);
            plus.setWidth(buttonW);
        }
    }

    private Button studioButton(String label, Button.OnPress onPress, int x, int y, int width, int height) {
        return new StudioButton(x, y, width, height, Component.literal(label), onPress);
    }

    private int headerTitleMaxWidth(boolean compactHeaderTools) {
        int min = compactHeaderTools ? 84 : 110;
        int preferred = compactHeaderTools ? 138 : 220;
        return Math.max(min, Math.min(preferred, width / 5));
    }

    private int repairBannerHeight() {
        return 30;
    }

    private int renderInspectorRepairBlock(GuiGraphics graphics, DisplayTheme theme, List<RepairEntry> entries, int y, int maxY) {
        if (entries == null || entries.isEmpty()) {
            return y;
        }
        int boxH = inspectorRepairBlockBottom(entries, y, maxY) - y;
        if (boxH <= 8) {
            return y;
        }
        int boxY = y;
        graphics.fill(inspectorX + 10, boxY, inspectorX + inspectorW - 10, boxY + boxH - 6, withAlpha(theme.warn, 38));
        drawBorder(graphics, inspectorX + 10, boxY, inspectorW - 20, boxH - 6, theme.warn);
        drawFittedString(graphics, "Repair needed", inspectorX + 16, boxY + 5, inspectorW - 32, theme.warn);
        if (boxH <= 34) {
            RepairEntry entry = entries.get(0);
            drawFittedString(graphics, entry.label() + ": " + entry.detail(), inspectorX + 16, boxY + 17, inspectorW - 32, theme.dim);
            return boxY + boxH;
        }

        int rowY = boxY + 18;
        int rowH = 18;
        int visibleRows = inspectorRepairVisibleRows(entries, y, maxY);
        for (int index = 0; index < visibleRows; index++) {
            RepairEntry entry = entries.get(index);
            graphics.fill(inspectorX + 14, rowY, inspectorX + inspectorW - 14, rowY + 16, withAlpha(theme.warn, 54));
            drawBorder(graphics, inspectorX + 14, rowY, inspectorW - 28, 16, theme.warn);
            drawFittedString(graphics, bindingFieldLabel(entry.field()), inspectorX + 18, rowY + 4, 64, theme.warn);
            drawFittedString(graphics, entry.label() + " " + entry.detail(), inspectorX + 84, rowY + 4, Math.max(28, inspectorW - 154), theme.dim);
            if (repairCanClear(entry)) {
                drawBorder(graphics, inspectorX + inspectorW - 58, rowY + 2, 44, 12, theme.warn);
                drawCentered(graphics, "Clear", inspectorX + inspectorW - 58, rowY + 5, 44, theme.warn);
            }
            rowY += rowH;
        }
        if (entries.size() > visibleRows) {
            drawFittedString(graphics, "+" + (entries.size() - visibleRows) + " more repair items",
                    inspectorX + 16, rowY + 2, inspectorW - 32, theme.warn);
        }
        return boxY + boxH;
    }

    private boolean handleInspectorRepairBlockClick(int mouseX, int mouseY, List<RepairEntry> entries, int y, int maxY) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        int boxH = inspectorRepairBlockBottom(entries, y, maxY) - y;
        if (!inside(mouseX, mouseY, inspectorX + 10, y, inspectorW - 20, Math.max(0, boxH - 6))) {
            return false;
        }
        int visibleRows = inspectorRepairVisibleRows(entries, y, maxY);
        if (visibleRows <= 0 || boxH <= 34) {
            openRepairPicker(entries.get(0));
            return true;
        }
        int rowY = y + 18;
        int rowH = 18;
        for (int index = 0; index < visibleRows; index++) {
            RepairEntry entry = entries.get(index);
            if (inside(mouseX, mouseY, inspectorX + 14, rowY, inspectorW - 28, 16)) {
                if (repairCanClear(entry) && inside(mouseX, mouseY, inspectorX + inspectorW - 58, rowY + 2, 44, 12)) {
                    clearRepairBinding(entry);
                    return true;
                }
                openRepairPicker(entry);
                return true;
            }
            rowY += rowH;
        }
        openRepairPicker(entries.get(0));
        return true;
    }

    private int inspectorRepairBlockBottom(List<RepairEntry> entries, int y, int maxY) {
        if (entries == null || entries.isEmpty() || y >= maxY) {
            return y;
        }
        int visibleRows = inspectorRepairVisibleRows(entries, y, maxY);
        int rowH = 18;
        int desiredH = 18 + visibleRows * rowH + (entries.size() > visibleRows ? 12 : 0) + 8;
        int collapsedH = Math.min(maxY, y + 34);
        if (visibleRows <= 0) {
            return collapsedH;
        }
        return Math.min(maxY, y + desiredH);
    }

    private int inspectorRepairVisibleRows(List<RepairEntry> entries, int y, int maxY) {
        if (entries == null || entries.isEmpty()) {
            return 0;
        }
        int available = maxY - y - 26;
        if (available < 18) {
            return 0;
        }
        return Math.max(1, Math.min(3, Math.min(entries.size(), available / 18)));
    }

    private int inspectorActionY() {
        CustomModuleInstance module = getSelectedModule();
        CustomScreenModuleContract contract = module != null
                ? CustomScreenModuleCatalog.getContract(module.getModuleType())
                : null;
        int bindingCount = contract != null ? contract.getBindingFields().size() : 0;
        int desired = stageY + 112 + bindingCount * 20;
        int cap = stageY + Math.max(152, stageH - 166);
        return Math.max(stageY + 152, Math.min(desired, cap));
    }

    private void computeLayout() {
        int outerX = MARGIN;

        int availableW = Math.max(1, width - MARGIN * 2);
        int targetLeftW = Math.max(160, Math.min(246, width / 5));
        int targetRightW = Math.max(176, Math.min(256, width / 5));
        int minStageW = 180;
        int gap = 14;
        int overflow = targetLeftW + targetRightW + minStageW + gap * 2 - availableW;
        if (overflow > 0) {
            int shrinkLeft = Math.min(overflow, targetLeftW - 142);
            targetLeftW -= shrinkLeft;
            overflow -= shrinkLeft;
        }
        if (overflow > 0) {
            int shrinkRight = Math.min(overflow, targetRightW - 154);
            targetRightW -= shrinkRight;
        }

        leftX = outerX;
        leftW = targetLeftW;
        inspectorW = targetRightW;
        inspectorX = width - MARGIN - inspectorW;
        stageX = leftX + leftW + gap;
        stageY = HEADER_H + 18;
        stageW = Math.max(120, inspectorX - stageX - gap);
        stageH = Math.max(140, height - stageY - FOOTER_H - MARGIN);

        GridShape gridShape = GridShape.forVariant(activeVariant);
        gridCols = gridShape.columns;
        gridRows = gridShape.rows;
        int maxCellW = (stageW - GRID_PAD * 2) / gridCols;
        int maxCellH = (stageH - 32 - GRID_PAD * 2) / gridRows;
        cellSize = Math.max(12, Math.min(maxCellW, maxCellH));
        int renderedWidth = gridCols * cellSize;
        int renderedHeight = gridRows * cellSize;
        gridOriginX = stageX + (stageW - renderedWidth) / 2;
        gridOriginY = stageY + 28 + (stageH - 38 - renderedHeight) / 2;
    }

    private List<CustomScreenModuleContract> filteredContracts() {
        String query = searchBox != null ? searchBox.getValue() : "";
        return CustomScreenModuleCatalog.filteredContracts(query, selectedDomain);
    }

    private List<CustomScreenSourceCapability> sourceCapabilities() {
        return CustomScreenSourceCapabilityCatalog.collect(panel.getSourceRegistry());
    }

    private List<SourceSummary> filteredSourceSummaries() {
        String query = searchBox != null ? searchBox.getValue() : "";
        Map<String, SourceSummaryBuilder> summaries = new LinkedHashMap<>();
        for (CustomScreenSourceCapability capability : sourceCapabilities()) {
            if (!capability.matches(query)) {
                continue;
            }
            summaries.computeIfAbsent(capability.getSourceId(), id -> new SourceSummaryBuilder(capability))
                    .increment();
        }
        List<SourceSummary> out = new ArrayList<>();
        for (SourceSummaryBuilder builder : summaries.values()) {
            out.add(builder.build());
        }
        out.sort(Comparator.comparing((SourceSummary summary) -> familySortKey(summary.capability()))
                .thenComparing(summary -> summary.capability().getSourceLabel())
                .thenComparing(summary -> summary.capability().getSourceId()));
        return out;
    }

    private List<CustomScreenSourceCapability> filteredSectionCapabilities() {
        String query = searchBox != null ? searchBox.getValue() : "";
        List<CustomScreenSourceCapability> out = new ArrayList<>();
        for (CustomScreenSourceCapability capability : sourceCapabilities()) {
            if (!selectedSourceId.isEmpty() && !selectedSourceId.equals(capability.getSourceId())) {
                continue;
            }
            if (capability.matches(query)) {
                out.add(capability);
            }
        }
        out.sort(Comparator.comparing(CustomScreenStudioScreen::familySortKey)
                .thenComparingInt(CustomScreenStudioScreen::sectionTierOrder)
                .thenComparing(CustomScreenSourceCapability::getSourceLabel)
                .thenComparing(CustomScreenSourceCapability::getSectionLabel));
        return out;
    }

    private static String familyLabel(CustomScreenSourceCapability capability) {
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSourceType(
                capability != null ? capability.getSourceType() : "");
        return family.getDisplayName();
    }

    private static String familySortKey(CustomScreenSourceCapability capability) {
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSourceType(
                capability != null ? capability.getSourceType() : "");
        return family.getGroup().ordinal() + ":" + family.getFamilyId();
    }

    private static boolean nativeSection(CustomScreenSourceCapability capability) {
        if (capability == null) {
            return false;
        }
        return capability.isHero()
                || (!"source_summary".equals(capability.getSectionId())
                && !"channel_overview".equals(capability.getSectionId()));
    }

    private static int sectionTierOrder(CustomScreenSourceCapability capability) {
        if (capability == null) {
            return 3;
        }
        if (capability.isHero()) {
            return 0;
        }
        return nativeSection(capability) ? 1 : 2;
    }

    private static String sectionTierLabel(CustomScreenSourceCapability capability) {
        if (capability != null && capability.isHero()) {
            return "Macro";
        }
        return nativeSection(capability) ? "Native" : "Generic";
    }

    private List<ModuleView> resolvedModules() {
        List<ModuleView> views = new ArrayList<>();
        Set<String> availableSourceIds = availableSourceIds();
        CustomScreenLayout.VariantLayout variantLayout = activeVariant == CustomScreenLayout.VariantFamily.BASE
                ? null : draftLayout.getVariant(activeVariant);

        for (CustomModuleInstance rawModule : draftLayout.getModules()) {
            if (rawModule == null) {
                continue;
            }
            if (variantLayout != null && variantLayout.getOmittedModules().contains(rawModule.getId())) {
                continue;
            }
            CustomModuleInstance.VariantOverride override = variantLayout != null
                    ? variantLayout.getModuleOverrides().get(rawModule.getId())
                    : null;

            CustomModuleInstance resolved = rawModule.copy();
            if (override != null && override.getVariant() != null && !override.getVariant().isEmpty()) {
                resolved.setVariant(override.getVariant());
            }
            CustomModuleInstance.GridBounds bounds = override != null && override.getBounds() != null
                    ? override.getBounds().copy()
                    : resolved.getBounds().copy();
            boolean hidden = (override != null && override.getVisibility() != null
                    && override.getVisibility() != CustomModuleInstance.VisibilityPolicy.VisibilityMode.INHERIT
                    ? override.getVisibility()
                    : resolved.getVisibilityPolicy().get(activeVariant))
                    == CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE;

            int renderX = gridOriginX + bounds.getX() * cellSize + 1;
            int renderY = gridOriginY + bounds.getY() * cellSize + 1;
            int renderW = Math.max(8, bounds.getWidth() * cellSize - 2);
            int renderH = Math.max(8, bounds.getHeight() * cellSize - 2);
            CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(resolved.getModuleType());
            CustomScreenModuleRenderer.BindingSummary binding = CustomScreenModuleRenderer.summarizeBinding(
                    contract, resolved, availableSourceIds);
            views.add(new ModuleView(resolved, bounds, contract, binding, renderX, renderY, renderW, renderH, hidden, override));
        }
        return views;
    }

    private int presetVisibleRowCount(int modalH) {
        return Math.max(1, (modalH - 86) / 38);
    }

    private int presetFirstVisibleIndex(int modalH) {
        int visibleRows = presetVisibleRowCount(modalH);
        int maxOffset = Math.max(0, CustomScreenPresetCatalog.allPresets().size() - visibleRows);
        presetScrollOffset = Math.max(0, Math.min(maxOffset, presetScrollOffset));
        return presetScrollOffset;
    }

    private ModuleView findResolvedView(String moduleId) {
        if (moduleId == null || moduleId.isEmpty()) {
            return null;
        }
        for (ModuleView view : resolvedModules()) {
            if (moduleId.equals(view.module.getId())) {
                return view;
            }
        }
        return null;
    }

    private ModuleView findModuleAt(int mouseX, int mouseY) {
        List<ModuleView> views = resolvedModules();
        for (int index = views.size() - 1; index >= 0; index--) {
            ModuleView view = views.get(index);
            if (inside(mouseX, mouseY, view.renderX, view.renderY, view.renderW, view.renderH)) {
                return view;
            }
        }
        return null;
    }

    private boolean hasUnsavedChanges() {
        if (profileNameBox != null && !currentProfileName().equals(draftSettings.activeCustomScreenProfileName())) {
            return true;
        }
        return !savedSnapshot.equals(draftSettings.save());
    }

    private DisplayTheme studioTheme() {
        return previewThemeOverride != null ? previewThemeOverride : draftSettings.getDisplayTheme();
    }

    private Set<String> availableSourceIds() {
        return new LinkedHashSet<>(panel.getSourceRegistry().keySet());
    }

    private CustomModuleInstance getSelectedModule() {
        return selectedModuleId != null ? draftLayout.findModule(selectedModuleId) : null;
    }

    private String currentProfileName() {
        String typed = profileNameBox != null ? profileNameBox.getValue().trim() : "";
        if (!typed.isEmpty()) {
            return typed;
        }
        return draftSettings.activeCustomScreenProfileName();
    }

    private String profilePositionLabel() {
        List<CustomScreenProfile> profiles = draftSettings.getCustomScreenProfiles();
        if (profiles.isEmpty()) {
            return "0/0";
        }
        String activeId = draftSettings.getActiveCustomScreenProfileId();
        int index = 0;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(activeId)) {
                index = i;
                break;
            }
        }
        return (index + 1) + "/" + profiles.size();
    }

    private void createProfile() {
        draftSettings.saveActiveCustomScreenProfile(currentProfileName(), draftLayout.copy());
        String name = "Custom Layout " + (draftSettings.getCustomScreenProfileCount() + 1);
        draftLayout = CustomScreenModuleCatalog.createStarterLayout();
        draftSettings.createCustomScreenProfile(name, draftLayout);
        draftLayout = draftSettings.getCustomScreenLayout().copy();
        selectedModuleId = draftLayout.getModules().isEmpty() ? null : draftLayout.getModules().get(0).getId();
        activeVariant = CustomScreenLayout.VariantFamily.BASE;
        undoStack.clear();
        redoStack.clear();
        setProfileNameBox(name);
        statusMessage = "Created profile " + name;
        syncDraftLayout();
    }

    private void duplicateProfile() {
        draftSettings.saveActiveCustomScreenProfile(currentProfileName(), draftLayout.copy());
        String name = currentProfileName() + " Copy";
        draftSettings.duplicateActiveCustomScreenProfile(name);
        draftLayout = draftSettings.getCustomScreenLayout().copy();
        selectedModuleId = draftLayout.getModules().isEmpty() ? null : draftLayout.getModules().get(0).getId();
        undoStack.clear();
        redoStack.clear();
        setProfileNameBox(name);
        statusMessage = "Duplicated profile";
        syncDraftLayout();
    }

    private void switchNextProfile() {
        draftSettings.saveActiveCustomScreenProfile(currentProfileName(), draftLayout.copy());
        if (!draftSettings.cycleCustomScreenProfile()) {
            return;
        }
        draftLayout = draftSettings.getCustomScreenLayout().copy();
        selectedModuleId = draftLayout.getModules().isEmpty() ? null : draftLayout.getModules().get(0).getId();
        undoStack.clear();
        redoStack.clear();
        setProfileNameBox(draftSettings.activeCustomScreenProfileName());
        statusMessage = "Switched profile";
        syncDraftLayout();
    }

    private void deleteActiveProfile() {
        String activeId = draftSettings.getActiveCustomScreenProfileId();
        if (!draftSettings.deleteCustomScreenProfile(activeId)) {
            return;
        }
        draftLayout = draftSettings.getCustomScreenLayout().copy();
        selectedModuleId = draftLayout.getModules().isEmpty() ? null : draftLayout.getModules().get(0).getId();
        undoStack.clear();
        redoStack.clear();
        setProfileNameBox(draftSettings.activeCustomScreenProfileName());
        statusMessage = "Deleted profile";
        syncDraftLayout();
    }

    private void setProfileNameBox(String value) {
        if (profileNameBox != null) {
            profileNameBox.setValue(value != null ? value : "Custom Layout");
        }
    }

    private CustomModuleInstance.VariantOverride copySelectedOverride() {
        ModuleView view = findResolvedView(selectedModuleId);
        return view != null && view.override != null ? view.override.copy() : new CustomModuleInstance.VariantOverride();
    }

    private boolean hasSelectedVariantOverride() {
        ModuleView view = findResolvedView(selectedModuleId);
        return view != null && view.override != null && !view.override.isEmpty();
    }

    private CustomModuleInstance.VisibilityPolicy.VisibilityMode currentVariantVisibility() {
        ModuleView view = findResolvedView(selectedModuleId);
        if (view != null && view.override != null && view.override.getVisibility() != null
                && view.override.getVisibility() != CustomModuleInstance.VisibilityPolicy.VisibilityMode.INHERIT) {
            return view.override.getVisibility();
        }
        CustomModuleInstance module = getSelectedModule();
        return module != null
                ? module.getVisibilityPolicy().get(activeVariant)
                : CustomModuleInstance.VisibilityPolicy.VisibilityMode.SHOW;
    }

    private String visibilityLabel() {
        return currentVariantVisibility().getSerializedName();
    }

    private String currentStyleLabel() {
        CustomModuleInstance module = getSelectedModule();
        if (module == null) {
            return "default";
        }
        if (CustomScreenModuleType.ANALOG_GAUGE.getSerializedName().equals(module.getModuleType())) {
            String mode = module.getModuleConfig().getString("visualMode");
            return mode.isEmpty() ? "dial" : mode;
        }
        ModuleView view = findResolvedView(selectedModuleId);
        return view != null && view.module != null ? view.module.getVariant() : module.getVariant();
    }

    private int deltaToGrid(int deltaPx) {
        if (cellSize <= 0) {
            return 0;
        }
        return snapToGrid ? Math.round(deltaPx / (float) cellSize) : deltaPx / cellSize;
    }

    private void clampBounds(CustomModuleInstance.GridBounds bounds) {
        clampBounds(bounds, null);
    }

    private void clampBounds(CustomModuleInstance.GridBounds bounds, CustomScreenModuleContract contract) {
        int x = Math.max(0, Math.min(gridCols - 1, bounds.getX()));
        int y = Math.max(0, Math.min(gridRows - 1, bounds.getY()));
        int minW = contract != null ? contract.getMinAuthoringWidth() : 1;
        int minH = contract != null ? contract.getMinAuthoringHeight() : 1;
        int width = Math.max(Math.min(gridCols - x, minW), Math.min(gridCols - x, bounds.getWidth()));
        int height = Math.max(Math.min(gridRows - y, minH), Math.min(gridRows - y, bounds.getHeight()));
        bounds.setX(x);
        bounds.setY(y);
        bounds.setWidth(width);
        bounds.setHeight(height);
    }

    private boolean isInsideGrid(int mouseX, int mouseY) {
        return inside(mouseX, mouseY, gridOriginX, gridOriginY, gridCols * cellSize, gridRows * cellSize);
    }

    private int selectedDomainIndex() {
        if (selectedDomain == null) {
            return 0;
        }
        return switch (selectedDomain) {
            case STRUCTURE -> 1;
            case METRICS -> 2;
            case STATUS -> 3;
        };
    }

    private static CustomScreenModuleContract.Domain domainForIndex(int index) {
        return switch (index) {
            case 1 -> CustomScreenModuleContract.Domain.STRUCTURE;
            case 2 -> CustomScreenModuleContract.Domain.METRICS;
            case 3 -> CustomScreenModuleContract.Domain.STATUS;
            default -> null;
        };
    }

    private static String domainLabel(int index) {
        return switch (index) {
            case 1 -> "Structure";
            case 2 -> "Metrics";
            case 3 -> "Status";
            default -> "All";
        };
    }

    private static CustomScreenLayout.VariantFamily nextVariant(CustomScreenLayout.VariantFamily family) {
        return switch (family) {
            case BASE -> CustomScreenLayout.VariantFamily.WIDE;
            case WIDE -> CustomScreenLayout.VariantFamily.SQUARE;
            case SQUARE -> CustomScreenLayout.VariantFamily.TALL;
            case TALL -> CustomScreenLayout.VariantFamily.COMPACT;
            case COMPACT -> CustomScreenLayout.VariantFamily.BASE;
        };
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private void applySelectedPreset(CustomScreenPresetCatalog.ApplyMode mode) {
        CustomScreenPresetCatalog.PresetDefinition preset = CustomScreenPresetCatalog.find(selectedPresetId);
        if (preset == null) {
            return;
        }
        captureUndo();
        CustomScreenPresetCatalog.ApplyResult result = CustomScreenPresetCatalog.apply(
                draftLayout, preset, mode, activeStudioSourceScope(), panel.getSourceRegistry());
        draftLayout = result.layout();
        selectedModuleId = draftLayout.getModules().isEmpty() ? null
                : draftLayout.getModules().get(0).getId();
        statusMessage = result.summary();
        presetModalOpen = false;
        syncDraftLayout();
    }

    private void openSourcePicker(String field) {
        sourcePickerField = field != null ? field : "";
        sourcePickerScrollOffset = 0;
        sourcePickerOpen = true;
        presetModalOpen = false;
        updateButtonStates();
    }

    private void selectSourceForBinding(SourcePickerEntry entry) {
        CustomModuleInstance module = getSelectedModule();
        if (module == null || entry == null || sourcePickerField.isEmpty()) {
            return;
        }
        CustomModuleBinding binding = module.resolveBinding(sourcePickerField);
        if (binding == null) {
            return;
        }
        captureUndo();
        String oldSourceId = binding.getSourceId();
        binding.setMode(CustomModuleBinding.Mode.EXPLICIT_SOURCE);
        binding.setSourceId(entry.sourceId());
        if (!entry.sourceType().isEmpty()) {
            binding.setSourceTypeHint(entry.sourceType());
        }
        binding.normalize();
        for (CustomModuleBinding sibling : module.getBindings()) {
            if (sibling == null || sibling.matchesField(sourcePickerField)) {
                continue;
            }
            boolean emptyMetricSlot = oldSourceId.isEmpty()
                    && sibling.getSourceId().isEmpty()
                    && isMetricBinding(sibling.getKey()) && !entry.sourceId().isEmpty();
            if ((!oldSourceId.isEmpty() && oldSourceId.equals(sibling.getSourceId())) || emptyMetricSlot) {
                sibling.setSourceId(entry.sourceId());
                sibling.setSourceTypeHint(entry.sourceType());
                sibling.normalize();
            }
        }
        CompoundTag config = module.getModuleConfig();
        config.putString("sourceId", entry.sourceId());
        config.putString("sourceType", entry.sourceType());
        config.putString("sourceLabel", entry.sourceId().isEmpty() ? "" : entry.label());
        config.putBoolean("sourceOnline", !entry.stale() && !entry.sourceId().isEmpty());
        module.setModuleConfig(config);
        statusMessage = entry.sourceId().isEmpty() ? "Binding cleared" : "Bound to " + entry.sourceId();
        sourcePickerOpen = false;
        sourcePickerField = "";
        syncDraftLayout();
    }

    private List<SourcePickerEntry> sourcePickerEntries() {
        List<SourcePickerEntry> entries = new ArrayList<>();
        entries.add(new SourcePickerEntry("", "", "Clear source binding", true, false, "clear"));
        List<SourcePickerEntry> connectedEntries = new ArrayList<>();
        CustomModuleInstance module = getSelectedModule();
        CustomModuleBinding pickerBinding = module != null ? module.resolveBinding(sourcePickerField) : null;
        String boundSourceId = pickerBinding != null ? pickerBinding.getSourceId() : "";
        boolean includesBound = boundSourceId.isEmpty();
        for (var entry : panel.getSourceRegistry().entrySet()) {
            SourceConfig config = entry.getValue();
            if (config == null) {
                continue;
            }
            if (entry.getKey().equals(boundSourceId)) {
                includesBound = true;
            }
            connectedEntries.add(new SourcePickerEntry(entry.getKey(),
                    config.getSourceType(), config.getDisplayLabel(),
                    compatibleSource(pickerBinding, config), false,
                    sourceCompatibilityLabel(pickerBinding, config)));
        }
        connectedEntries.sort(Comparator
                .comparingInt(CustomScreenStudioScreen::sourcePickerRank)
                .thenComparing(entry -> sourceFamilySortKey(entry.sourceType()))
                .thenComparing(SourcePickerEntry::label)
                .thenComparing(SourcePickerEntry::sourceId));
        entries.addAll(connectedEntries);
        if (!includesBound) {
            entries.add(new SourcePickerEntry(boundSourceId, pickerBinding != null
                    ? pickerBinding.getSourceTypeHint() : "",
                    "Missing saved source", false, true, "missing"));
        }
        return entries;
    }

    private static int sourcePickerRank(SourcePickerEntry entry) {
        if (entry == null) {
            return 4;
        }
        if (entry.sourceId().isEmpty()) {
            return 0;
        }
        if (entry.compatible()) {
            return 1;
        }
        if (entry.stale()) {
            return 3;
        }
        return 2;
    }

    private static String sourceFamilySortKey(String sourceType) {
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSourceType(sourceType);
        return family.getGroup().ordinal() + ":" + family.getFamilyId();
    }

    private static boolean compatibleSource(CustomModuleBinding binding, SourceConfig config) {
        if (binding == null || config == null || binding.getSourceTypeFilter().isEmpty()) {
            return true;
        }
        return CustomScreenSourceFamilyCatalog.matchesSourceTypeFilter(config, binding.getSourceTypeFilter());
    }

    private static String sourceCompatibilityLabel(CustomModuleBinding binding, SourceConfig config) {
        if (config == null) {
            return "missing";
        }
        if (binding == null || binding.getSourceTypeFilter().isEmpty()) {
            return "any family";
        }
        if (CustomScreenSourceFamilyCatalog.matchesSourceTypeFilter(config, binding.getSourceTypeFilter())) {
            return "compatible";
        }
        SourceFamilyDefinition required = CustomScreenSourceFamilyCatalog.familyForSourceType(binding.getSourceTypeFilter());
        SourceFamilyDefinition actual = CustomScreenSourceFamilyCatalog.familyForSource(config);
        return "needs " + required.getDisplayName() + ", got " + actual.getDisplayName();
    }

    private static boolean isMetricBinding(String field) {
        return "primaryMetric".equals(field)
                || "secondaryMetric".equals(field)
                || "statusMetric".equals(field);
    }

    private int sourcePickerVisibleRowCount(int modalH) {
        return Math.max(1, (modalH - 92) / sourcePickerRowHeight());
    }

    private int sourcePickerRowHeight() {
        return 44;
    }

    private int sourcePickerFirstVisibleIndex(int modalH) {
        int visibleRows = sourcePickerVisibleRowCount(modalH);
        int maxOffset = Math.max(0, sourcePickerEntries().size() - visibleRows);
        sourcePickerScrollOffset = Math.max(0, Math.min(maxOffset, sourcePickerScrollOffset));
        return sourcePickerScrollOffset;
    }

    private void openSlotPicker(String field) {
        slotPickerField = field != null ? field : "";
        slotPickerScrollOffset = 0;
        slotPickerOpen = true;
        presetModalOpen = false;
        sourcePickerOpen = false;
        updateButtonStates();
    }

    private void selectSlotForBinding(SlotPickerEntry entry) {
        CustomModuleInstance module = getSelectedModule();
        if (module == null || entry == null || !entry.selectable() || slotPickerField.isEmpty()) {
            return;
        }
        CustomModuleBinding binding = module.resolveBinding(slotPickerField);
        if (binding == null) {
            return;
        }

        captureUndo();
        binding.setMode(CustomModuleBinding.Mode.SEMANTIC_SLOT);
        binding.setSlot(entry.slot());
        binding.setMetricLabel(entry.slot().isEmpty() ? "" : entry.label());
        if (entry.slot().isEmpty()) {
            binding.setSourceId("");
            binding.setSourceTypeHint("");
            binding.setSourceTypeFilter("");
            binding.setSourcePosHint(Long.MIN_VALUE);
        } else {
            CompoundTag moduleConfig = module.getModuleConfig();
            String fallbackSourceId = moduleConfig.getString("sourceId");
            String fallbackSourceType = moduleConfig.getString("sourceType");
            String sourceId = entry.sourceId().isEmpty() ? fallbackSourceId : entry.sourceId();
            String sourceType = entry.sourceType().isEmpty() ? fallbackSourceType : entry.sourceType();
            if (!sourceId.isEmpty()) {
                binding.setSourceId(sourceId);
                binding.setSourceTypeHint(sourceType);
                binding.setSourceTypeFilter(sourceType);
                SourceConfig source = panel.getSourceRegistry().get(sourceId);
                if (source != null && source.getSourcePos() != null) {
                    binding.setSourcePosHint(source.getSourcePos().asLong());
                }
            }
        }
        binding.normalize();

        CompoundTag moduleConfig = module.getModuleConfig();
        if ("primaryMetric".equals(slotPickerField)) {
            moduleConfig.putString("primaryMetric", entry.slot());
        }
        if (CustomScreenModuleType.ANALOG_GAUGE.getSerializedName().equals(module.getModuleType())) {
            moduleConfig.putString("visualMode", CustomScreenSourceCapability.visualModeFor(
                    entry.sourceType().isEmpty() ? moduleConfig.getString("sourceType") : entry.sourceType(),
                    moduleConfig.getString("sectionLabel"),
                    entry.slot(),
                    moduleConfig.getString("sectionRole")));
        }
        module.setModuleConfig(moduleConfig);
        statusMessage = entry.slot().isEmpty() ? "Semantic slot cleared" : "Bound " + entry.label();
        slotPickerOpen = false;
        slotPickerField = "";
        syncDraftLayout();
    }

    private List<SlotPickerEntry> slotPickerEntries() {
        List<SlotPickerEntry> entries = new ArrayList<>();
        entries.add(SlotPickerEntry.header("Binding Action"));
        entries.add(SlotPickerEntry.metric("", "Clear slot", "Binding Action", "", "", "",
                "Remove this metric binding", false));
        CustomModuleInstance module = getSelectedModule();
        CompoundTag moduleConfig = module != null ? module.getModuleConfig() : new CompoundTag();
        Set<String> seen = new LinkedHashSet<>();
        seen.add(selectionKey("", ""));

        String preferredSourceId = selectedMetricSourceId(module, moduleConfig);
        SourceConfig preferredSource = panel.getSourceRegistry().get(preferredSourceId);
        if (preferredSource != null) {
            int selectedStart = entries.size();
            addLiveSourceMetricEntries(entries, seen, "Selected Source Outputs", preferredSource);
            addSlotHeaderIfNeeded(entries, selectedStart, "Selected Source Outputs");

            int sectionStart = entries.size();
            addCatalogMetricEntries(entries, seen, "Specialized Screen Sections", preferredSource);
            addSlotHeaderIfNeeded(entries, sectionStart, "Specialized Screen Sections");

            if (isDieselEngineSource(preferredSource)) {
                int linkedFuelStart = entries.size();
                for (SourceConfig source : panel.getSourceRegistry().values()) {
                    if (isDieselFuelReserveSource(source)) {
                        addLiveSourceMetricEntries(entries, seen, "Linked Fuel Reserve Outputs", source);
                    }
                }
                addSlotHeaderIfNeeded(entries, linkedFuelStart, "Linked Fuel Reserve Outputs");
            }
        }

        if (preferredSource == null || !isMetricBinding(slotPickerField)) {
            int otherStart = entries.size();
            for (SourceConfig source : panel.getSourceRegistry().values()) {
                if (source == null || source.getSourceId().equals(preferredSourceId)) {
                    continue;
                }
                addLiveSourceMetricEntries(entries, seen, "Other Connected Outputs", source);
            }
            addSlotHeaderIfNeeded(entries, otherStart, "Other Connected Outputs");
        }

        int commonStart = entries.size();
        addCommonSlotEntries(entries, seen, preferredSource);
        addSlotHeaderIfNeeded(entries, commonStart, "Common Semantic Slots");
        return entries;
    }

    private void addSlotHeaderIfNeeded(List<SlotPickerEntry> entries, int startIndex, String title) {
        if (entries.size() > startIndex) {
            entries.add(startIndex, SlotPickerEntry.header(title));
        }
    }

    private void addLiveSourceMetricEntries(List<SlotPickerEntry> entries, Set<String> seen,
            String category, SourceConfig source) {
        if (source == null) {
            return;
        }
        String sourceId = source.getSourceId();
        for (StatsDisplayPanelBE.DataChannel channel : panel.getChannelsForSource(sourceId)) {
            if (channel == null || channel.getStore().getSampleCount() <= 0) {
                continue;
            }
            String slot = metricSlotFromChannelId(channel.getId(), sourceId);
            if (slot.isEmpty() || !seen.add(selectionKey(sourceId, slot))) {
                continue;
            }
            entries.add(SlotPickerEntry.metric(slot, channel.getLabel(), category, sourceId,
                    source.getSourceType(), source.getObservedDisplayLabel(),
                    metricPickerDetail(channel, slot, source), true));
        }
    }

    private void addCatalogMetricEntries(List<SlotPickerEntry> entries, Set<String> seen,
            String category, SourceConfig source) {
        if (source == null) {
            return;
        }
        String sourceId = source.getSourceId();
        String sourceType = source.getSourceType();
        for (var definition : SpecializedHudWidgetCatalog.definitionsFor(sourceType)) {
            if (seen.add(selectionKey(sourceId, definition.primaryKey()))) {
                entries.add(SlotPickerEntry.metric(definition.primaryKey(), definition.label(), category,
                        sourceId, sourceType, source.getObservedDisplayLabel(),
                        "Primary output from " + definition.label(), true));
            }
            for (String key : definition.keys()) {
                if (seen.add(selectionKey(sourceId, key))) {
                    entries.add(SlotPickerEntry.metric(key, bindingLabelForSlot(key), category,
                            sourceId, sourceType, source.getObservedDisplayLabel(),
                            "Output key from " + definition.label(), true));
                }
            }
        }
    }

    private void addCommonSlotEntries(List<SlotPickerEntry> entries, Set<String> seen, SourceConfig source) {
        String sourceId = source != null ? source.getSourceId() : "";
        String sourceType = source != null ? source.getSourceType() : "";
        String sourceLabel = source != null ? source.getObservedDisplayLabel() : "";
        for (String slot : slotSuggestionsForField(slotPickerField, source)) {
            if (slot.isEmpty() || !seen.add(selectionKey(sourceId, slot))) {
                continue;
            }
            entries.add(SlotPickerEntry.metric(slot, bindingLabelForSlot(slot),
                    "Common Semantic Slots", sourceId, sourceType, sourceLabel,
                    source != null ? "Search this source for a matching output"
                            : "Search all connected sources for a matching output",
                    source != null));
        }
    }

    private String selectedMetricSourceId(CustomModuleInstance module, CompoundTag moduleConfig) {
        if (moduleConfig != null && !moduleConfig.getString("sourceId").isEmpty()) {
            return moduleConfig.getString("sourceId");
        }
        if (module != null) {
            CustomModuleBinding primarySourceBinding = module.resolveBinding("primarySource");
            if (primarySourceBinding != null && !primarySourceBinding.getSourceId().isEmpty()) {
                return primarySourceBinding.getSourceId();
            }
            CustomModuleBinding current = module.resolveBinding(slotPickerField);
            if (current != null && !current.getSourceId().isEmpty()) {
                return current.getSourceId();
            }
        }
        return "";
    }

    private String metricPickerDetail(StatsDisplayPanelBE.DataChannel channel, String slot, SourceConfig source) {
        String value = channel.getStore().getSampleCount() > 0
                ? channel.getStore().getMetricType().formatValue(channel.getStore().getLatestValue())
                : "waiting";
        return slot + " / " + channel.getStore().getMetricType().name()
                + " / " + value + " / " + sourcePositionLabel(source);
    }

    private static String metricSlotFromChannelId(String channelId, String sourceId) {
        if (channelId == null || channelId.isEmpty()) {
            return "";
        }
        String prefix = "src_" + safeString(sourceId) + "_auto_";
        if (!sourceId.isEmpty() && channelId.startsWith(prefix)) {
            return channelId.substring(prefix.length());
        }
        int marker = channelId.indexOf("_auto_");
        if (marker >= 0 && marker + "_auto_".length() < channelId.length()) {
            return channelId.substring(marker + "_auto_".length());
        }
        return channelId;
    }

    private static String sourcePositionLabel(SourceConfig source) {
        if (source == null) {
            return "no source";
        }
        BlockPos pos = source.getObservedTargetPos() != null ? source.getObservedTargetPos() : source.getSourcePos();
        return pos != null ? pos.toShortString() : source.getSourceId();
    }

    private static String selectionKey(String sourceId, String slot) {
        return safeString(sourceId) + "\u0000" + safeString(slot);
    }

    private boolean isDieselEngineSource(SourceConfig source) {
        return "diesel.engine".equals(CustomScreenSourceFamilyCatalog.familyForSource(source).getFamilyId());
    }

    private boolean isDieselFuelReserveSource(SourceConfig source) {
        return "diesel.reserve".equals(CustomScreenSourceFamilyCatalog.familyForSource(source).getFamilyId());
    }

    private static String safeString(String value) {
        return value != null ? value : "";
    }

    private int slotPickerVisibleRowCount(int modalH) {
        return Math.max(1, (modalH - 92) / slotPickerRowHeight());
    }

    private int slotPickerRowHeight() {
        return 48;
    }

    private int slotPickerFirstVisibleIndex(int modalH) {
        int visibleRows = slotPickerVisibleRowCount(modalH);
        int maxOffset = Math.max(0, slotPickerEntries().size() - visibleRows);
        slotPickerScrollOffset = Math.max(0, Math.min(maxOffset, slotPickerScrollOffset));
        return slotPickerScrollOffset;
    }

    private void cycleBindingField(String field) {
        CustomModuleInstance module = getSelectedModule();
        if (module == null || field == null || field.isEmpty()) {
            return;
        }
        CustomModuleBinding binding = module.resolveBinding(field);
        if (binding == null) {
            return;
        }
        captureUndo();
        if (field.endsWith("Source")) {
            List<String> sourceIds = new ArrayList<>();
            sourceIds.add("");
            sourceIds.addAll(availableSourceIdList());
            int index = Math.max(0, sourceIds.indexOf(binding.getSourceId()));
            String next = sourceIds.get((index + 1) % sourceIds.size());
            binding.setMode(CustomModuleBinding.Mode.EXPLICIT_SOURCE);
            binding.setSourceId(next);
            statusMessage = next.isEmpty() ? "Binding cleared" : "Bound to " + next;
        } else {
            List<String> slots = slotSuggestionsForField(field);
            int index = Math.max(0, slots.indexOf(binding.getSlot()));
            String next = slots.get((index + 1) % slots.size());
            binding.setMode(CustomModuleBinding.Mode.SEMANTIC_SLOT);
            binding.setSlot(next);
            binding.setMetricLabel(next.isEmpty() ? "" : bindingLabelForSlot(next));
            statusMessage = next.isEmpty() ? "Semantic slot cleared" : "Slot " + next;
        }
        binding.normalize();
        syncDraftLayout();
    }

    private void cycleSelectedStyle() {
        CustomModuleInstance module = getSelectedModule();
        CustomScreenModuleContract contract = module != null
                ? CustomScreenModuleCatalog.getContract(module.getModuleType())
                : null;
        if (module == null || contract == null || contract.getVariantKeys().isEmpty()) {
            return;
        }
        if (CustomScreenModuleType.ANALOG_GAUGE.getSerializedName().equals(module.getModuleType())) {
            cycleSelectedAnalogMode(module);
            return;
        }
        captureUndo();
        List<String> variants = contract.getVariantKeys();
        if (activeVariant == CustomScreenLayout.VariantFamily.BASE) {
            int index = Math.max(0, variants.indexOf(module.getVariant()));
            module.setVariant(variants.get((index + 1) % variants.size()));
        } else {
            CustomScreenLayout.VariantLayout variantLayout = draftLayout.getOrCreateVariant(activeVariant);
            CustomModuleInstance.VariantOverride override = copySelectedOverride();
            String current = override.getVariant() != null && !override.getVariant().isEmpty()
                    ? override.getVariant() : module.getVariant();
            int index = Math.max(0, variants.indexOf(current));
            String next = variants.get((index + 1) % variants.size());
            override.setVariant(next.equals(module.getVariant()) ? "" : next);
            if (override.isEmpty()) {
                variantLayout.removeModuleOverride(selectedModuleId);
            } else {
                variantLayout.putModuleOverride(selectedModuleId, override);
            }
            if (variantLayout.isEmpty()) {
                draftLayout.setVariant(activeVariant, null);
            }
        }
        statusMessage = "Style cycled";
        syncDraftLayout();
    }

    private void cycleSelectedAnalogMode(CustomModuleInstance module) {
        captureUndo();
        List<String> modes = analogModesForSelectedSource(module);
        CompoundTag config = module.getModuleConfig();
        String current = config.getString("visualMode");
        if (current.isEmpty()) {
            current = "dial";
        }
        int index = Math.max(0, modes.indexOf(current));
        String next = modes.get((index + 1) % modes.size());
        config.putString("visualMode", next);
        module.setModuleConfig(config);
        statusMessage = "Analog mode " + next;
        syncDraftLayout();
    }

    private List<String> availableSourceIdList() {
        return new ArrayList<>(panel.getSourceRegistry().keySet());
    }

    private String bindingFieldLabel(String field) {
        return switch (field) {
            case "primarySource" -> "Primary src";
            case "secondarySource" -> "Second src";
            case "supportSource" -> "Support src";
            case "comparisonSource" -> "Compare src";
            case "primaryMetric" -> "Primary slot";
            case "secondaryMetric" -> "Second slot";
            case "statusMetric" -> "Status slot";
            default -> field;
        };
    }

    private List<String> slotSuggestionsForField(String field) {
        return slotSuggestionsForField(field, null);
    }

    private List<String> slotSuggestionsForField(String field, SourceConfig source) {
        List<String> slots = new ArrayList<>();
        slots.add("");
        String family = source != null
                ? CustomScreenSourceFamilyCatalog.familyForSource(source).getFamilyId()
                : "generic.unknown";
        if ("primaryMetric".equals(field)) {
            if (family.startsWith("kinetics.")) {
                slots.add("rpm");
                slots.add("stress");
                slots.add("capacity");
                slots.add("throughput");
            } else if (family.startsWith("energy.")) {
                slots.add("stored_energy");
                slots.add("energy");
                slots.add("capacity");
                slots.add("throughput");
            } else if (family.startsWith("diesel.") || "fluid.tank".equals(family) || "steam.boiler".equals(family)) {
                slots.add("fuel");
                slots.add("fluid");
                slots.add("fill");
                slots.add("capacity");
            } else if (family.startsWith("flight.")) {
                slots.add("velocity");
                slots.add("altitude");
                slots.add("horizon");
                slots.add("heading");
            } else {
                slots.add("value");
                slots.add("status");
                slots.add("health");
                slots.add("throughput");
            }
        } else if ("secondaryMetric".equals(field)) {
            if (family.startsWith("energy.")) {
                slots.add("capacity");
                slots.add("output");
                slots.add("input");
                slots.add("efficiency");
            } else if (family.startsWith("kinetics.")) {
                slots.add("capacity");
                slots.add("load");
                slots.add("speed");
                slots.add("stress");
            } else if (family.startsWith("diesel.") || "fluid.tank".equals(family) || "steam.boiler".equals(family)) {
                slots.add("reserve");
                slots.add("output");
                slots.add("temperature");
                slots.add("pressure");
            } else if (family.startsWith("flight.")) {
                slots.add("altitude");
                slots.add("range");
                slots.add("speed");
                slots.add("bearing");
            } else {
                slots.add("capacity");
                slots.add("output");
                slots.add("range");
                slots.add("health");
            }
        } else if ("statusMetric".equals(field)) {
            slots.add("status");
            slots.add("state");
            slots.add("alert");
            slots.add("mode");
            slots.add("health");
        }
        return slots;
    }

    private List<String> analogModesForSelectedSource(CustomModuleInstance module) {
        CompoundTag config = module != null ? module.getModuleConfig() : new CompoundTag();
        String family = CustomScreenSourceFamilyCatalog.familyForSourceType(config.getString("sourceType")).getFamilyId();
        if (family.startsWith("energy.")) {
            return List.of("accumulator", "dial");
        }
        if ("kinetics.stressometer".equals(family) || "kinetics.load_balancer".equals(family)) {
            return List.of("stress", "rpm", "dial");
        }
        if ("kinetics.speedometer".equals(family) || "kinetics.clutch".equals(family)) {
            return List.of("rpm", "stress", "dial");
        }
        if (family.startsWith("diesel.") || "fluid.tank".equals(family)) {
            return List.of("tank", "heat", "dial");
        }
        if ("steam.boiler".equals(family)) {
            return List.of("heat", "tank", "dial");
        }
        if ("flight.altitude_sensor".equals(family)) {
            return List.of("altitude", "dial");
        }
        if ("flight.velocity_sensor".equals(family)) {
            return List.of("rpm", "dial");
        }
        if ("flight.gimbal_sensor".equals(family) || "flight.aero_deck".equals(family)
                || "flight.aeroline_director".equals(family)) {
            return List.of("horizon", "altitude", "dial");
        }
        return List.of("dial");
    }

    private static String bindingLabelForSlot(String slot) {
        if (slot == null || slot.isEmpty()) {
            return "";
        }
        String spaced = slot.replace('_', ' ');
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private void drawModalButton(GuiGraphics graphics, int x, int y, int width, int height, String label,
                                 DisplayTheme theme, boolean enabled) {
        graphics.fill(x, y, x + width, y + height, enabled ? withAlpha(theme.accent, 210) : withAlpha(theme.border, 120));
        drawBorder(graphics, x, y, width, height, enabled ? theme.accent : theme.border);
        drawCentered(graphics, label, x, y + 4, width, enabled ? 0xFFFFFFFF : theme.dim);
    }

    private String selectedPresetCompatibilityMessage() {
        CustomScreenPresetCatalog.PresetDefinition preset = CustomScreenPresetCatalog.find(selectedPresetId);
        if (preset == null) {
            return "";
        }
        if (preset.supportsAnyFamily()) {
            return "";
        }
        String scope = activeStudioSourceScope();
        if (scope == null || scope.isEmpty()) {
            return "No focus: explicit scene bindings stay unresolved";
        }
        SourceConfig source = panel.getSourceRegistry().get(scope);
        if (source == null) {
            return "Focused source is offline";
        }
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSource(source);
        if (preset.supportsFamily(family.getFamilyId())) {
            return "";
        }
        return "Needs " + presetFamilyLabel(preset) + ", focused " + family.getDisplayName();
    }

    private boolean selectedPresetCanApply() {
        return presetCompatibleWithFocus(CustomScreenPresetCatalog.find(selectedPresetId));
    }

    private boolean presetCompatibleWithFocus(CustomScreenPresetCatalog.PresetDefinition preset) {
        if (preset == null) {
            return false;
        }
        if (preset.supportsAnyFamily()) {
            return true;
        }
        String scope = activeStudioSourceScope();
        if (scope == null || scope.isEmpty()) {
            return false;
        }
        SourceConfig source = panel.getSourceRegistry().get(scope);
        if (source == null) {
            return false;
        }
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSource(source);
        return preset.supportsFamily(family.getFamilyId());
    }

    private String presetFamilyLabel(CustomScreenPresetCatalog.PresetDefinition preset) {
        if (preset == null || preset.supportsAnyFamily()) {
            return "any family";
        }
        List<String> labels = new ArrayList<>();
        for (String family : preset.supportedSourceFamilies()) {
            SourceFamilyDefinition definition = CustomScreenSourceFamilyCatalog.definition(family);
            labels.add(definition != null ? definition.getDisplayName() : family);
        }
        return labels.isEmpty() ? "any family" : String.join(" / ", labels);
    }

    private String layoutHealthSummary() {
        List<RepairEntry> repairEntries = layoutRepairEntries();
        int wrongFamily = 0;
        int offline = 0;
        int unresolved = 0;
        for (RepairEntry entry : repairEntries) {
            switch (entry.status()) {
                case INCOMPATIBLE -> wrongFamily++;
                case OFFLINE -> offline++;
                case UNRESOLVED -> unresolved++;
                default -> {
                }
            }
        }
        if (wrongFamily == 0 && offline == 0 && unresolved == 0) {
            return "healthy";
        }
        List<String> parts = new ArrayList<>();
        if (wrongFamily > 0) {
            parts.add(wrongFamily + " wrong family");
        }
        if (offline > 0) {
            parts.add(offline + " offline");
        }
        if (unresolved > 0) {
            parts.add(unresolved + " unresolved");
        }
        return "repair " + String.join(" / ", parts);
    }

    private boolean needsLayoutRepair() {
        return !layoutRepairEntries().isEmpty();
    }

    private RepairEntry firstRepairEntry() {
        List<RepairEntry> repairEntries = layoutRepairEntries();
        return repairEntries.isEmpty() ? null : repairEntries.get(0);
    }

    private List<RepairEntry> repairEntriesForModule(String moduleId) {
        if (moduleId == null || moduleId.isEmpty()) {
            return List.of();
        }
        List<RepairEntry> entries = new ArrayList<>();
        for (RepairEntry entry : layoutRepairEntries()) {
            if (moduleId.equals(entry.moduleId())) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private List<RepairEntry> layoutRepairEntries() {
        List<RepairEntry> entries = new ArrayList<>();
        for (CustomModuleInstance module : draftLayout.getModules()) {
            CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
            if (contract == null) {
                entries.add(new RepairEntry(module.getId(), "", CustomScreenModuleRenderer.BindingStatus.UNRESOLVED,
                        "Missing", module.getModuleType()));
                continue;
            }
            for (String field : contract.getBindingFields()) {
                CustomScreenModuleRenderer.BindingSummary summary = CustomScreenModuleRenderer.summarizeBindingField(
                        module.resolveBinding(field), availableSourceIds(), panel.getSourceRegistry());
                if (CustomScreenModuleRenderer.isRepairStatus(summary.status())) {
                    entries.add(new RepairEntry(module.getId(), field, summary.status(), summary.label(), summary.detail()));
                }
            }
        }
        entries.sort(Comparator
                .comparingInt((RepairEntry entry) -> CustomScreenModuleRenderer.repairPriority(entry.status()))
                .thenComparing(RepairEntry::moduleId)
                .thenComparing(RepairEntry::field));
        return entries;
    }

    private String activeStudioSourceScope() {
        if (selectedSourceId != null && !selectedSourceId.isEmpty()) {
            return selectedSourceId;
        }
        return draftSettings.getPreferredSourceId();
    }

    private void drawBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    private void drawCentered(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        int drawX = x + Math.max(0, (width - font.width(text)) / 2);
        graphics.drawString(font, text, drawX, y, color, false);
    }

    private void drawFittedString(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        graphics.drawString(font, fitText(text, maxWidth), x, y, color, false);
    }

    private String fitText(String text, int maxWidth) {
        String value = text != null ? text : "";
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = ".";
        while (value.length() > 1 && font.width(value + ellipsis) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + ellipsis;
    }

    private static int domainColor(CustomScreenSourceCapability.PaletteDomain domain, DisplayTheme theme) {
        return switch (domain) {
            case FLIGHT -> 0xFF4DABF7;
            case ENGINES -> 0xFFFF922B;
            case FLUIDS -> 0xFF22B8CF;
            case SENSORS -> 0xFFFFD43B;
            case FACTORY -> 0xFF69DB7C;
            case BATTLE -> 0xFFFF6B6B;
            case GENERIC -> theme.accent;
        };
    }

    private static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private static int darken(int color, float factor) {
        float clamped = Math.max(0.0f, Math.min(1.0f, factor));
        int a = color & 0xFF000000;
        int r = Math.round(((color >> 16) & 0xFF) * clamped);
        int g = Math.round(((color >> 8) & 0xFF) * clamped);
        int b = Math.round((color & 0xFF) * clamped);
        return a | (r << 16) | (g << 8) | b;
    }

    private enum RailMode {
        SOURCES("Sources", "Src"),
        SECTIONS("Sections", "Sec"),
        LIBRARY("Library", "Lib");

        private final String label;
        private final String shortLabel;

        RailMode(String label, String shortLabel) {
            this.label = label;
            this.shortLabel = shortLabel;
        }

        private String labelForWidth(Font font, int width) {
            return font.width(label) + 4 <= width ? label : shortLabel;
        }
    }

    private static final class GridShape {
        private final int columns;
        private final int rows;

        private GridShape(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
        }

        private static GridShape forVariant(CustomScreenLayout.VariantFamily family) {
            return switch (family) {
                case BASE, WIDE -> new GridShape(18, 12);
                case SQUARE -> new GridShape(14, 14);
                case TALL -> new GridShape(10, 16);
                case COMPACT -> new GridShape(10, 8);
            };
        }
    }

    private static final class SourceSummaryBuilder {
        private final CustomScreenSourceCapability capability;
        private int sectionCount;

        private SourceSummaryBuilder(CustomScreenSourceCapability capability) {
            this.capability = capability;
        }

        private void increment() {
            sectionCount++;
        }

        private SourceSummary build() {
            return new SourceSummary(capability, sectionCount);
        }
    }

    private record SourceSummary(CustomScreenSourceCapability capability, int sectionCount) {
    }

    private record SourcePickerEntry(String sourceId, String sourceType, String label, boolean compatible,
                                     boolean stale, String compatibilityLabel) {
    }

    private record RepairEntry(String moduleId, String field, CustomScreenModuleRenderer.BindingStatus status,
                               String label, String detail) {
    }

    private record SlotPickerEntry(String slot, String label, String category, String sourceId,
                                   String sourceType, String sourceLabel, String detail, boolean sourceSpecific,
                                   boolean selectable) {
        private static SlotPickerEntry header(String category) {
            return new SlotPickerEntry("", category, category, "", "", "", "", false, false);
        }

        private static SlotPickerEntry metric(String slot, String label, String category, String sourceId,
                                              String sourceType, String sourceLabel, String detail,
                                              boolean sourceSpecific) {
            return new SlotPickerEntry(safeString(slot), safeString(label), safeString(category),
                    safeString(sourceId), safeString(sourceType), safeString(sourceLabel),
                    safeString(detail), sourceSpecific, true);
        }
    }

    private record ModuleView(CustomModuleInstance module,
                              CustomModuleInstance.GridBounds bounds,
                              CustomScreenModuleContract contract,
                              CustomScreenModuleRenderer.BindingSummary binding,
                              int renderX,
                              int renderY,
                              int renderW,
                              int renderH,
                              boolean hidden,
                              CustomModuleInstance.VariantOverride override) {
    }

    private class StudioButton extends Button {
        private StudioButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            DisplayTheme theme = studioTheme();
            boolean hovered = isHoveredOrFocused();
            int fill = !active
                    ? withAlpha(theme.bg, 92)
                    : hovered
                    ? withAlpha(theme.accent, 78)
                    : withAlpha(theme.bg, 170);
            int border = !active
                    ? withAlpha(theme.border, 110)
                    : hovered
                    ? theme.accent
                    : withAlpha(theme.border, 205);
            int text = !active
                    ? theme.dim
                    : hovered
                    ? 0xFFFFFFFF
                    : theme.text;

            graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
            drawBorder(graphics, getX(), getY(), width, height, border);
            if (hovered && active) {
                graphics.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + 3,
                        withAlpha(theme.accent, 120));
            }
            graphics.drawCenteredString(
                    font,
                    getMessage(),
                    getX() + width / 2,
                    getY() + Math.max(2, (height - font.lineHeight) / 2),
                    text
            );
        }
    }
}
