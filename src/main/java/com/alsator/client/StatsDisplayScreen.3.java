/*
 * Builds the client-side full-size screen for a stats display panel block entity. init() lays out
 * the panel, graph and optional right-hand option column from the current screen size, then adds
 * widgets for view types, time scales, exports, HUD pinning, annotations and redstone thresholds.
 * Every button stores its choice in a field or on the panel and calls rebuildWidgets(), which
 * re-runs init() so the whole layout is derived again from that state. Fields such as selectedTab,
 * viewType, the toggles and the typed input strings therefore live across rebuilds, while widget
 * references are recreated on each pass.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.Annotation;
import com.alsator.display.StatsDisplaySettings;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Full size screen for the stats display panel.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity this screen reads and writes; redstone settings, annotations, settings and the
     * source registry all come from it.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Graph type currently shown; the button for it is disabled, so it reads as selected.
     */
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Index into getFilteredChannels() when zero or more; -1 is the page case checked for the
     * flight deck and guidance HUD controls.
     */
    private int selectedTab;

    /**
     * First visible row of the channel list, clamped in addOptionPanelWidgets whenever the Data
     * tab is laid out.
     */
    private int optionPanelChannelScroll;
    /**
     * Geometry of the scrolling channel list, set only when the Data tab shows at least two
     * channels; channelListVisibleRows is reset to 0 in every other case.
     */
    private int channelListTop;
    private int channelListRowH;
    private int channelListVisibleRows;
    /**
     * Holds one of the TIME_SCALES values; the button whose value equals it is disabled to mark it
     * as current.
     */
    private int timeScale;
    /**
     * Parallel to TIME_SCALE_LABELS: the same index gives a scale's value and its button text.
     */
    private static final int[] TIME_SCALES;
    private static final String[] TIME_SCALE_LABELS;

    // Stats and Log sections below the graph
    private boolean showStats;
    /**
     * When either stats or log is open, 80 pixels are reserved below the graph, but only while the
     * option column is shown.
     */
    private boolean showLog;
    /**
     * While true and a channel is selected, init lays the redstone editor over the option column,
     * and addOptionPanelWidgets returns early so the two don't overlap.
     */
    private boolean redstoneConfigOpen;

    /**
     * Outer panel rectangle, centred and derived from the screen size on each init.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;

    // Graph area
    private int graphLeft, graphTop, graphWidth, graphHeight;

    /**
     * All four stay 0 when chart controls are hidden; otherwise the column sits right of the graph
     * and matches its top and height.
     */
    private int optionPanelLeft, optionPanelTop, optionPanelWidth, optionPanelHeight;

    /**
     * Extra vertical space taken only when chart controls are shown: it pushes graphTop down and
     * shortens graphHeight by the same amount.
     */
    private int tabBarHeight;

    // Redstone threshold input
    private String redstoneValueInput;
    /**
     * Rebuilt on each init; its text survives through redstoneValueInput, which the responder
     * keeps updated.
     */
    private EditBox redstoneThresholdInput;

    // Annotation mode
    private boolean annotateMode;
    /**
     * When true, init opens a label box near annotationInputX/Y with color presets and
     * confirm/cancel buttons.
     */
    private boolean annotationInputOpen;
    private EditBox annotationLabelInput;
    private int annotationInputX, annotationInputY;
    private int selectedAnnotationColor;
    /**
     * Non-null while an existing annotation is edited; its label is loaded into the new input box.
     */
    private UUID editingAnnotationId;
    /**
     * Packed colors; the top byte is masked off before use as a text color, and the preset equal
     * to selectedAnnotationColor gets the filled marker glyph.
     */
    private static final int[] ANNOTATION_COLOR_PRESETS;

    /**
     * The two right-column tabs; only one is active at a time and its button is disabled.
     */
    private enum RightPanelTab {
        DATA("Data", "Data"),
        TOOLS("Tools", "Tools");

        private final String label;
        private final String title;

        RightPanelTab(String label, String title) {
            this.label = label;
            this.title = title;
        }
    }

    /**
     * Chooses which widget set addOptionPanelWidgets builds below the tab buttons.
     */
    private RightPanelTab selectedRightPanelTab;

    // --- Initialization ---

    @Override
    protected void init() {
        // Source and page selection is settled before any layout, because the code below reads
        // selectedTab and the visible tab count.
        syncSourceIds();
        restoreRememberedSourcePage();
        validateGuiPageSelection();
        rememberCurrentPageSelection();
        normalizeHomeSelection(panel.getSourceRegistry());

        // Panel size is 92% and 88% of the screen, capped at 720x480; with an 800-wide screen, 736
        // caps to 720 and panelLeft is (800-720)/2 = 40.
        panelWidth = Math.min((int) (width * 0.92), 720);
        panelHeight = Math.min((int) (height * 0.88), 480);
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;

        // A tab bar is reserved only when more than one source tab is visible.
        boolean hasTabs = getVisibleSourceTabCount() > 1;
        int tabBarReserve = hasTabs ? 20 : 0;
        boolean showChartControls = shouldShowChartControls();
        int controlSidebarWidth = showChartControls ? 36 : 0;

        // The control sidebar is 36 pixels wide, and it and the 10-pixel margin both push the
        // graph to the right.
        graphLeft = panelLeft + 10 + controlSidebarWidth;
        graphTop = panelTop + 30 + tabBarReserve + (showChartControls ? tabBarHeight : 0);
        graphWidth = panelWidth - 20 - controlSidebarWidth;
        // Footer padding is larger with chart controls because the type row, time row and action
        // row all sit below the graph.
        int statsH = (showStats || showLog) ? 80 : 0;
        int footerPad = showChartControls ? 110 : 58;
        graphHeight = panelHeight - footerPad - (showChartControls ? tabBarHeight : 0) - tabBarReserve;

        optionPanelWidth = 0;
        optionPanelLeft = 0;
        optionPanelTop = 0;
        optionPanelHeight = 0;
        if (showChartControls) {
            // Option column is 27% of panel width, held between 160 and 210; at 720 that is 194,
            // leaving the graph 720 - 20 - 36 - 194 - 6 = 464 wide.
            optionPanelWidth = Math.max(160, Math.min(210, panelWidth * 27 / 100));
            graphWidth -= optionPanelWidth + 6;
        }

        // The option column counts as hidden either when chart controls are off or when its width
        // came out as zero.
        boolean hideOptions = !showChartControls || optionPanelWidth <= 0;
        int optionPanelOuterPad = hideOptions ? 0 : 22;

        // Graph extends further down when the option panel is shown
        if (!hideOptions) {
            graphHeight += optionPanelOuterPad;
        }
        if (statsH > 0 && !hideOptions) graphHeight -= statsH;

        // Option column is placed after graph height is final so it matches the graph top to
        // bottom.
        if (showChartControls) {
            optionPanelLeft = graphLeft + graphWidth + 6;
            optionPanelTop = graphTop;
            optionPanelHeight = graphHeight;
        }

        // Both button rows are anchored to the panel bottom: the type and time row sits 28 pixels
        // up, and the action row 20 above it.
        int typeY = panelTop + panelHeight - 28;
        int btnX = panelLeft + 10;

        // View type toggle buttons
        if (showChartControls) {
            StatsDisplaySettings.GraphType[] types = StatsDisplaySettings.GraphType.values();
            for (int ti = 0; ti < types.length; ti++) {
                StatsDisplaySettings.GraphType gt = types[ti];
                // These graph types get no button in this row; each remaining type gets a 44-wide
                // button spaced 47 apart.
                if (gt == StatsDisplaySettings.GraphType.TRAIN_MAP || gt == StatsDisplaySettings.GraphType.CAPACITY || gt == StatsDisplaySettings.GraphType.PRODUCTION || gt == StatsDisplaySettings.GraphType.INVENTORY_STATUS || gt == StatsDisplaySettings.GraphType.FACTORY_STATUS) continue; // these types are not offered here
                String label = switch (gt) {
                    case LINE_CHART -> ", Line";
                    case BAR_CHART -> "\u2581 Bar";
                    case GAUGE -> "\u25d4 Gauge";
                    case NUMERIC -> "# Num";
                    case CAPACITY -> "\u2261 Cap";
                    case PRODUCTION -> "\u2630 Prod";
                    case ANALOG_GAUGE -> "\u2609 Inst";
                    case EFFICIENCY -> "\u2605 Grade";
                    case TOPOLOGY -> "\u2b21 Topo";
                    case TRAIN_MAP -> "\ud83d\ude82 Train";
                    case INVENTORY_STATUS -> "\u2261 Inv";
                    case FACTORY_STATUS -> "\u2699 Factory";
                };
                // The lambda captures gt, so each button sets its own type and then rebuilds the
                // screen.
                PanelButton typeBtn = addPanelButton(btnX, typeY, 44, 18, Component.literal(label), b -> {
                    viewType = gt;
                    rebuildWidgets();
                });
                typeBtn.active = viewType != gt;
                typeBtn.setTooltip(Tooltip.create(Component.literal(viewTypeTooltip(gt))));
                btnX += 47;
            }

            // Time scale buttons (right-aligned)
            int timeBtnX = panelLeft + panelWidth - 10;
            // Draw from right to left
            for (int i = TIME_SCALES.length - 1; i >= 0; i--) {
                // Scales are walked from last to first and each width is subtracted before
                // placing, so the last scale ends up 10 pixels from the right panel edge.
                int sec = TIME_SCALES[i];
                String label = TIME_SCALE_LABELS[i];
                // Button width follows the label's text width plus 10 pixels of padding.
                int w = font.width(label) + 10;
                timeBtnX -= w + 3;
                PanelButton tb = addPanelButton(timeBtnX, typeY, w, 18,
                        Component.literal(label), b -> {
                    timeScale = sec;
                    rebuildWidgets();
                });
                // The label "All" gets its own tooltip; every other label is inserted into "Show
                // the last ...".
                tb.setTooltip(Tooltip.create(Component.literal("All".equals(label) ? "Show all recorded data" : "Show the last " + label)));
                if (timeScale == sec) {
                    tb.active = false;
                }
            }
        }

        // Bottom action row
        int btnY = typeY - 20;

        int btnX2 = panelLeft + 10;
        // These entry buttons sit left of the panel and are clamped to x = 4; with panelLeft 40,
        // hudEntryX is max(4, 2) = 4.
        int hudEntryX = Math.max(4, panelLeft - 38);
        addRenderableWidget(new HudStudioEntryButton(hudEntryX, panelTop + 2, 36, 16,
                () -> panel.getSettings().getDisplayTheme(),
                () -> Boolean.FALSE,
                this::openStressometerHudSettings));
        int customEntryX = Math.max(4, panelLeft - 68);
        // Width is the gap left of the panel minus 2, kept between 44 and 66; with panelLeft 40
        // the gap gives 34, so the width becomes 44.
        int customEntryW = Math.max(44, Math.min(66, panelLeft - customEntryX - 2));
        addRenderableWidget(Button.builder(Component.literal("Custom"), b -> {
            openCustomScreenStudio();
        }).bounds(customEntryX, panelTop + 20, customEntryW, 16).build());
        addRenderableWidget(Button.builder(Component.literal(customLayoutModeButtonLabel()), b -> {
            toggleCustomLayoutMode();
        }).bounds(customEntryX, panelTop + 38, customEntryW, 16).build());
        Button profileButton = Button.builder(Component.literal(customProfileButtonLabel()), b -> {
            cycleCustomScreenProfile();
        }).bounds(customEntryX, panelTop + 56, customEntryW, 16).build();
        // Profile cycling is only enabled once the settings hold a custom screen layout.
        profileButton.active = panel.getSettings().hasCustomScreenLayout();
        profileButton.setTooltip(Tooltip.create(Component.literal(customProfileTooltip())));
        addRenderableWidget(profileButton);

        // This action row appears only with chart controls and no option column; otherwise the
        // option column takes its place.
        if (showChartControls && hideOptions) {
            // Each button's x advances by its width plus 4, so the row packs left to right from
            // btnX2.
            Button statsBtn = Button.builder(Component.literal(showStats ? "\u25bc Stats" : "\u25b6 Stats"), b -> {
                toggleStatsPanel();
            }).bounds(btnX2, btnY, 56, 16).build();
            addRenderableWidget(statsBtn);
            btnX2 += 60;

            Button logBtn = Button.builder(Component.literal(showLog ? "\u25bc Log" : "\u25b6 Log"), b -> {
                toggleDataLog();
            }).bounds(btnX2, btnY, 50, 16).build();
            addRenderableWidget(logBtn);
            btnX2 += 54;

            // Copy to clipboard
            Button copyBtn = Button.builder(Component.literal("\u2398 Export"), b -> {
                exportToClipboard(false);
            }).bounds(btnX2, btnY, 58, 16).build();
            addRenderableWidget(copyBtn);
            btnX2 += 62;

            // CSV export
            Button csvBtn = Button.builder(Component.literal("CSV"), b -> {
                exportToClipboard(true);
            }).bounds(btnX2, btnY, 32, 16).build();
            addRenderableWidget(csvBtn);
            btnX2 += 36;

            // Prediction toggle
            Button predBtn = Button.builder(Component.literal(predictionButtonLabel()), b -> {
                togglePrediction();
            }).bounds(btnX2, btnY, 70, 16).build();
            addRenderableWidget(predBtn);

            // Redstone config (relative to the row start)
            if (selectedTab >= 0) {
                addRenderableWidget(Button.builder(Component.literal("\u26a1 Redstone"), b -> {
                    toggleRedstoneConfigPanel();
                }).bounds(panelLeft + 10 + 286, btnY, 62, 16).build());
            }

            // Annotation mode toggle
            int annoX = selectedTab >= 0 ? panelLeft + 10 + 408 : panelLeft + 10 + 286;
            Button annotateBtn = Button.builder(Component.literal(annotateButtonLabel()), b -> {
                toggleAnnotateMode();
            }).bounds(annoX, btnY, 70, 16).build();
            addRenderableWidget(annotateBtn);
        }

        // HUD pin controls appear only on the page case (-1) for the flight deck or guidance
        // pages, and the mode matches the page.
        if (selectedTab == -1 && (isFlightDeckPage() || isGuidancePage())) {
            PinnedAeroHudOverlay.Mode mode = isFlightDeckPage()
                    ? PinnedAeroHudOverlay.Mode.FLIGHT_DECK
                    : PinnedAeroHudOverlay.Mode.AEROLINE;
            // Pinned state is read once here; the button label and action use this snapshot, and
            // each click rebuilds or closes the screen.
            boolean pinned = PinnedAeroHudOverlay.isPinned(panel, mode);
            int aeroBtnY = panelTop + panelHeight - 20;
            int aeroBtnX = panelLeft + 8;
            int pinLabelW = 84;
            int anchorLabelW = 104;
            int opacityLabelW = 156;
            int rightEdge = panelLeft + panelWidth - 16;
            int sliderX = aeroBtnX + pinLabelW + anchorLabelW + 12;
            // Slider starts right of the pin and anchor buttons and fills the rest of the row up
            // to rightEdge, held between 118 and 156 wide.
            int sliderW = Math.max(118, Math.min(opacityLabelW, rightEdge - sliderX));

            PinnedHudControlButton pinButton = addRenderableWidget(new PinnedHudControlButton(
                    aeroBtnX, aeroBtnY, pinLabelW, 16,
                    () -> panel.getSettings().getDisplayTheme(),
                    Component.literal(pinned ? "Unpin HUD" : "Pin HUD"),
                    () -> {
                        // Unpinning stays on this screen and rebuilds the label; pinning closes
                        // the screen.
                        if (pinned) {
                            PinnedAeroHudOverlay.clear();
                            rebuildWidgets();
                        } else {
                            PinnedAeroHudOverlay.pin(panel, mode);
                            onClose();
                        }
                    }));
            pinButton.setTooltip(Tooltip.create(Component.literal("Pin or unpin the current PiP HUD.")));

            PinnedHudControlButton anchorButton = addRenderableWidget(new PinnedHudControlButton(
                    aeroBtnX + pinLabelW + 6, aeroBtnY, anchorLabelW, 16,
                    () -> panel.getSettings().getDisplayTheme(),
                    Component.literal(PinnedAeroHudOverlay.anchorLabel()),
                    () -> {
                        PinnedAeroHudOverlay.cycleAnchor();
                        rebuildWidgets();
                    }));
            anchorButton.setTooltip(Tooltip.create(Component.literal("Cycle the pinned HUD corner.")));

            // Slider ranges from 0.35 to 1.0, starts at the current HUD opacity and writes each
            // change through setHudOpacity.
            PinnedHudOpacitySlider opacitySlider = addRenderableWidget(new PinnedHudOpacitySlider(
                    sliderX, aeroBtnY, sliderW, 16,
                    () -> panel.getSettings().getDisplayTheme(),
                    PinnedAeroHudOverlay.getHudOpacity(), 0.35f, 1.0f,
                    PinnedAeroHudOverlay::setHudOpacity));
            opacitySlider.setTooltip(Tooltip.create(Component.literal("Adjust PiP HUD opacity.")));
        }

        // Option panel right-side widgets
        channelListVisibleRows = 0;
        if (!hideOptions) {
            // The flow meter view swaps the Data/Tools column for its own trigger widgets.
            if (isSpecializedFlowMeterView()) {
                addFlowMeterTriggerWidgets();
            } else {
                addOptionPanelWidgets();
            }
        }

        // Annotation label input
        annotationLabelInput = null;
        if (annotationInputOpen) {
            // Clamps the box horizontally into the panel and vertically 10 pixels below the click
            // point, between panelTop + 30 and 55 above the bottom.
            int inpX = Math.max(panelLeft + 4, Math.min(annotationInputX, panelLeft + panelWidth - 160));
            int inpY = Math.max(panelTop + 30, Math.min(annotationInputY + 10, panelTop + panelHeight - 55));
            annotationLabelInput = new EditBox(font, inpX, inpY, 140, 16,
                    Component.literal("Label"));
            annotationLabelInput.setMaxLength(48);
            annotationLabelInput.setFocused(true);
            if (editingAnnotationId != null) {
                Annotation editingAnnotation = panel.getAnnotationManager().getById(editingAnnotationId);
                if (editingAnnotation != null && annotationLabelInput.getValue().isEmpty()) {
                    annotationLabelInput.setValue(editingAnnotation.getLabel());
                }
            }
            addRenderableWidget(annotationLabelInput);

            int presetBtnY = inpY + 20;
            // Swatches sit 22 pixels apart under the input; clicking one stores the color and
            // rebuilds, which moves the selected marker.
            for (int i = 0; i < ANNOTATION_COLOR_PRESETS.length; i++) {
                int color = ANNOTATION_COLOR_PRESETS[i];
                boolean selected = color == selectedAnnotationColor;
                String label = selected ? "\u25a3" : "\u25a0";
                Button colorBtn = Button.builder(
                        Component.literal(label).withStyle(style -> style.withColor(color & 0x00FFFFFF)),
                        b -> {
                            selectedAnnotationColor = color;
                            rebuildWidgets();
                        }
                ).bounds(inpX + i * 22, presetBtnY, 18, 14).build();
                addRenderableWidget(colorBtn);
            }

            // The confirm button sits level with the input box at its right, with cancel 20 pixels
            // below it.
            int addButtonY = presetBtnY - 20;
            Button addBtn = Button.builder(Component.literal("\u2713"), b -> confirmAnnotation())
                    .bounds(inpX + 144, addButtonY, 18, 16).build();
            addRenderableWidget(addBtn);

            // Cancel leaves annotate mode entirely and drops any edit target, not only the input
            // box.
            Button cancelBtn = Button.builder(Component.literal("\u2715"), b -> {
                annotationInputOpen = false;
                annotateMode = false;
                editingAnnotationId = null;
                rebuildWidgets();
            }).bounds(inpX + 144, addButtonY + 20, 18, 14).build();
            addRenderableWidget(cancelBtn);
        }

        // Redstone threshold config panel widgets (positioned inside option panel)
        redstoneThresholdInput = null;
        if (redstoneConfigOpen && selectedTab >= 0) {
            List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
            // A stale selectedTab past the end of the filtered list shows no editor.
            if (selectedTab < channels.size()) {
                StatsDisplayPanelBE.DataChannel ch = channels.get(selectedTab);
                // The editor uses at least 135 pixels even if the option column is narrower or
                // hidden (width 0).
                int optW = Math.max(135, optionPanelWidth);
                int optBX = optionPanelLeft;
                int optBY = graphTop;

                // Close button
                int closeBtnX = optBX + optW - 18 - 0;
                // Closing applies the typed threshold first, then clears the saved text so the
                // next open reloads it from the panel.
                addPanelButton(closeBtnX, optBY + 2, 14, 14, Component.literal("\u2715"), b -> {
                    applyRedstoneThreshold();
                    redstoneConfigOpen = false;
                    redstoneValueInput = "";
                    rebuildWidgets();
                });

                int currentY = optBY + 32;
                // Channel button shows the current redstone channel, cut to 82 pixels of text.
                addPanelButton(optBX + 4, currentY, 90, 16, Component.literal(truncate(channelLabel(panel.getRedstoneChannelId()), 82)), b -> {
                    List<StatsDisplayPanelBE.DataChannel> opts = getFilteredChannels();
                    String selected = panel.getRedstoneChannelId();
                    int idx = 0;
                    // Finds the current channel and moves to the next, wrapping: with 3 channels
                    // and the current one at index 2, idx = (2 + 1) % 3 = 0. If the current id is
                    // not in the list, idx stays 0 and the first channel is chosen.
                    for (int i = 0; i < opts.size(); i++) {
                        if (opts.get(i).getId().equals(selected)) {
                            idx = (i + 1) % opts.size();
                            break;
                        }
                    }
                    // With no filtered channels nothing is set or sent; the screen still rebuilds.
                    if (!opts.isEmpty()) {
                        panel.setRedstoneChannelId(opts.get(idx).getId());
                        sendRedstonePacket();
                    }
                    rebuildWidgets();
                });
                addPanelButton(optBX + 97, currentY, 34, 16, Component.literal("Clear"), b -> {
                    // An empty id clears the redstone channel.
                    panel.setRedstoneChannelId("");
                    sendRedstonePacket();
                    rebuildWidgets();
                });
                currentY += 28;

                // 임계값 입력
                redstoneThresholdInput = new EditBox(
                        font, optBX + 4, currentY, 55, 16, Component.literal("Threshold"));
                // Allows partial numbers while typing: an optional minus, digits, an optional dot
                // and digits, so "-", "." and "" also pass.
                redstoneThresholdInput.setFilter(s -> s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*"));
                // Seeds the text from the panel's threshold only when nothing is saved, so typed
                // text survives rebuilds triggered by other buttons.
                if (redstoneValueInput.isEmpty()) {
                    redstoneValueInput = String.valueOf(panel.getRedstoneThreshold());
                }
                redstoneThresholdInput.setValue(redstoneValueInput);
                redstoneThresholdInput.setResponder(val -> redstoneValueInput = val);
                addRenderableWidget(redstoneThresholdInput);

                // 증감 버튼
                addPanelButton(optBX + 63, currentY, 18, 16, Component.literal("\u25b2"), b -> adjustRedstoneThreshold(true));
                addPanelButton(optBX + 83, currentY, 18, 16, Component.literal("\u25bc"), b -> adjustRedstoneThreshold(false));
                currentY += 28;

                // Mode selection
                int currentMode = panel.getRedstoneMode();
                Button binaryBtn = addPanelButton(optBX + 4, currentY, 62, 16,
                        Component.literal("Binary"), b -> {
                    panel.setRedstoneMode(0); sendRedstonePacket(); rebuildWidgets();
                });
                binaryBtn.active = currentMode != 0;
                Button propBtn = addPanelButton(optBX + 69, currentY, 62, 16,
                        Component.literal("Prop."), b -> {
                    panel.setRedstoneMode(1); sendRedstonePacket(); rebuildWidgets();
                });
                propBtn.active = currentMode != 1;
                currentY += 28;

                // Above/below selection
                boolean above = panel.isRedstoneAbove();
                Button aboveBtn = addPanelButton(optBX + 4, currentY, 62, 16,
                        Component.literal("Above \u2191"), b -> {
                    panel.setRedstoneAbove(true); sendRedstonePacket(); rebuildWidgets();
                });
                aboveBtn.active = !above;
                Button belowBtn = addPanelButton(optBX + 69, currentY, 62, 16,
                        Component.literal("Below \u2193"), b -> {
                    panel.setRedstoneAbove(false); sendRedstonePacket(); rebuildWidgets();
                });
                belowBtn.active = above;
                currentY += 22;

                // Enable toggle
                addPanelButton(optBX + 4, currentY, 86, 16,
                        Component.literal(panel.isRedstoneEnabled() ? "\u25cf Enabled" : "\u25cb Disabled"), b -> {
                    panel.setRedstoneEnabled(!panel.isRedstoneEnabled());
                    sendRedstonePacket();
                    rebuildWidgets();
                });
                currentY += 24;

                // View-type picker, wrapping to a new row at the panel edge
                StatsDisplaySettings.GraphType[] gt = StatsDisplaySettings.GraphType.values();
                // Icons are 20 wide, spaced 22; when the next one would pass 4 pixels before the
                // right edge, it wraps to a new row 18 lower.
                int cfgX = optBX + 4, cfgY = currentY;
                for (int ti2 = 0; ti2 < gt.length; ti2++) {
                    StatsDisplaySettings.GraphType type = gt[ti2];
                    if (type == StatsDisplaySettings.GraphType.TRAIN_MAP || type == StatsDisplaySettings.GraphType.CAPACITY
                            || type == StatsDisplaySettings.GraphType.PRODUCTION || type == StatsDisplaySettings.GraphType.INVENTORY_STATUS
                            || type == StatsDisplaySettings.GraphType.FACTORY_STATUS) continue;
                    String tl = switch (type) {
                        case LINE_CHART -> ",";
                        case BAR_CHART -> "\u2581";
                        case GAUGE -> "\u25d4";
                        case NUMERIC -> "#";
                        case ANALOG_GAUGE -> "\u2609";
                        case EFFICIENCY -> "\u2605";
                        case TOPOLOGY -> "\u2b21";
                        default -> "?";
                    };
                    if (cfgX + 20 > optBX + optW - 4) {
                        cfgX = optBX + 4;
                        cfgY += 18;
                    }
                    Button tb = addPanelButton(cfgX, cfgY, 20, 16, Component.literal(tl), b -> {
                        // This picker also calls ensureGuiViewTypeValid before rebuilding, unlike
                        // the bottom type row.
                        viewType = type;
                        ensureGuiViewTypeValid();
                        rebuildWidgets();
                    });
                    tb.active = viewType != type;
                    cfgX += 22;
                }
            }
        }
    }

    /**
     * Right column: single-select tab (Data / Tools).
     */
    private void addOptionPanelWidgets() {
        // Yields to the redstone editor, which uses the same area.
        if (redstoneConfigOpen) return;
        int ox = optionPanelLeft + 4;
        int oy = optionPanelTop + 6;
        int n = RightPanelTab.values().length;
        int tabGap = 2;
        // Splits the column width minus margins and gaps evenly across the tabs, at least 30 each;
        // at 194 wide with 2 tabs, (194 - 8 - 2) / 2 = 92.
        int tabW = Math.max(30, (optionPanelWidth - 8 - tabGap * Math.max(0, n - 1)) / n);
        int tx = ox;
        for (RightPanelTab tab : RightPanelTab.values()) {
            Button bTab = Button.builder(Component.literal(tab.label), b -> {
                selectedRightPanelTab = tab;
                rebuildWidgets();
            }).bounds(tx, oy, tabW, 14).build();
            if (selectedRightPanelTab == tab) bTab.active = false;
            addRenderableWidget(bTab);
            tx += tabW + tabGap;
        }

        // Tab contents start 54 pixels below the column top, below the tab row.
        int innerX = optionPanelLeft + 6;
        int cy = optionPanelTop + 54;
        int innerW = optionPanelWidth - 12;

        switch (selectedRightPanelTab) {
            case DATA -> {
                int cntFilt = getFilteredChannels().size();
                // Height kept free under the channel list for the data widgets.
                int dataFixedBelowW = 11 + 30 + 160;
                // Visible rows are what fits in the remaining height at 16 each, capped at 3; at
                // height 340, (340 - 54 - 201) / 16 = 5, so 3 rows.
                int maxVisOptPanel = Math.max(0, Math.min(3, (optionPanelHeight - 54 - dataFixedBelowW) / 16));
                int channelSectionH = 0;
                // A channel list is only shown when there are at least two channels to choose
                // between and one row fits.
                if (cntFilt >= 2 && maxVisOptPanel >= 1) {
                    channelListVisibleRows = Math.min(cntFilt, maxVisOptPanel);
                    channelListRowH = 16;
                    channelListTop = cy + 11;
                    // Section is an 11-pixel header, the rows and 6 pixels of gap; 3 rows give 11
                    // + 48 + 6 = 65.
                    channelSectionH = 11 + channelListVisibleRows * channelListRowH + 6;
                    int maxScrollRows = Math.max(0, cntFilt - channelListVisibleRows);
                    // Scroll is clamped so the last page stays full: 5 channels with 3 visible
                    // allow offsets 0 to 2.
                    optionPanelChannelScroll = Math.max(0, Math.min(optionPanelChannelScroll, maxScrollRows));
                } else {
                    channelListVisibleRows = 0;
                    optionPanelChannelScroll = 0;
                }
                // The data widgets start directly below the channel section, or at cy when there
                // is none.
                addDataOptionWidgets(innerX, cy + channelSectionH, innerW);
            }
            case TOOLS -> {
                channelListVisibleRows = 0;
                if (isStockpileSourceView()) {
                    // Threshold state is loaded before its widgets are built so they show current
                    // values.
                    loadStockpileThresholdState();
                    addStockpileThresholdWidgets(innerX, cy, innerW);
                    // In the stockpile view the tool widgets start 54 pixels lower, below the
                    // threshold widgets.
                    addToolOptionWidgets(innerX, cy + 54, innerW);
                } else {
                    // The tool widgets move down 26 pixels when a channel is selected.
                    int toolsStartY = cy + (selectedTab >= 0 && !redstoneConfigOpen ? 26 : 0);
                    addToolOptionWidgets(innerX, toolsStartY, innerW);
                }
            }
            default -> {}
        }
    }


}
