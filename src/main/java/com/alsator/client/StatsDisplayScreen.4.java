/*
 * Client-only screen for a stats display panel. It builds and draws a right-hand option panel with
 * Data and Tools tabs, a scrollable channel list, and a summary of alert and redstone triggers,
 * and it reads and writes the thresholds of a linked Create threshold switch. selectedTab indexes
 * the list from getFilteredChannels(), and the render, click and summary code all bounds-check it
 * against that list. The option-panel and channel-list geometry fields are read by both drawing
 * and hit-testing, so the two always agree on where rows sit. Toggles call rebuildWidgets() so
 * that button labels and active states follow the new state.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.StockpileThresholdPacket;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity behind the screen; it supplies the source registry, the redstone trigger
     * settings and the link opt-in flag read while rendering.
     */
    private final StatsDisplayPanelBE panel;

    // ── View state ─────────────────────────────────────────────────────────────
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Index into the filtered channel list; a negative value means no channel is focused, which
     * greys out the Y-range capture, annotate and redstone buttons.
     */
    private int selectedTab;
    /**
     * The Clear Channel Pins button is only added while this set is non-empty, and clearing it
     * rebuilds the widgets so the button disappears.
     */
    private final Set<Integer> pinnedChannels;

    /**
     * Index of the first channel drawn in the list; the scroll handler keeps it between 0 and the
     * channel count minus the visible rows.
     */
    private int optionPanelChannelScroll;
    /**
     * Shared by the list renderer and the click and scroll hit tests; visible rows times row
     * height gives the list height, e.g. 5 rows of 12 px make a 60 px list.
     */
    private int channelListTop, channelListRowH, channelListVisibleRows;

    /**
     * While true, the option panel, the Tools widgets and the trigger summary all draw nothing.
     */
    private boolean redstoneConfigOpen;

    /**
     * toggleSignalGlow puts this back to its initial Long.MIN_VALUE whenever the glow preference
     * changes.
     */
    private long lineTraceSig = Long.MIN_VALUE;

    /**
     * Bounds of the option panel; rendering is skipped when the width or height is not positive,
     * and the list and summary are placed relative to the left and top.
     */
    private int optionPanelLeft, optionPanelTop, optionPanelWidth, optionPanelHeight;

    // ── Stockpile threshold drafts ───────────────────────────────────────────────
    private String stockpileBelowDraft = "";
    /**
     * Text of the below and above thresholds, filled by loadStockpileThresholdState and parsed by
     * applyStockpileThresholds.
     */
    private String stockpileAboveDraft = "";
    /**
     * Source page the drafts were last loaded for, so the drafts are only refilled when the page
     * changes and typed edits survive repeated calls.
     */
    private String stockpileLoadedSourceId;

    // ── Manual Y-axis draft inputs ────────────────────────────────────────────────
    private EditBox manualYAxisMinInput;
    /**
     * Both inputs exist only while manual Y mode is on and the Data tab shows it; otherwise they
     * are null.
     */
    private EditBox manualYAxisMaxInput;
    private boolean manualYAxisEnabled;
    /**
     * Draft text outlives widget rebuilds; an empty draft is refilled from the committed bound the
     * next time the field is built.
     */
    private String manualYAxisMinDraft;
    private String manualYAxisMaxDraft;
    private float manualYAxisMin;
    private float manualYAxisMax;

    // ── Palette ─────────────────────────────────────────────────────────────────
    private int BORDER;
    /**
     * ARGB colours passed to fill and drawString.
     */
    private int GRAPH_BG;
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int TAB_SEL;
    private int TAB_HOVER;
    private int WARN;

    /**
     * Picked by channel index modulo the array length, so with n colours channel n reuses the
     * first colour.
     */
    private static final int[] CHANNEL_COLORS;

    /**
     * Chooses the panel title, subtitle and body, and the channel list only reacts to clicks and
     * scrolling while this is DATA.
     */
    private RightPanelTab selectedRightPanelTab;

    /**
     * title is drawn as the option panel heading.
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
     * Stacks the Data tab controls downward in 18 px steps (a 16 px button plus a 2 px gap).
     * Whether the manual Y range and prediction controls appear depends on the focused channel's
     * kind, or on the source's mix of channel kinds when no channel is focused.
     */
    private void addDataOptionWidgets(int x, int y, int width) {
        // Cleared first so that no references from an earlier build remain when the manual Y
        // fields are not created this time.
        manualYAxisMinInput = null;
        manualYAxisMaxInput = null;
        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        PanelCapabilities.ChannelKind focusedKind = focusedChannelKind(channels);
        PanelCapabilities.SourceCapabilities caps = currentSourceCapabilities(channels);
        // A focused channel decides by its own kind; with no focused channel, any continuous or
        // generic channel in the source enables the Y controls.
        boolean showManualYAxis = focusedKind != null
                ? PanelCapabilities.supportsManualYRange(focusedKind)
                : caps.has(PanelCapabilities.ChannelKind.CONTINUOUS) || caps.has(PanelCapabilities.ChannelKind.GENERIC);
        boolean showPrediction = focusedKind != null
                ? PanelCapabilities.supportsPrediction(focusedKind)
                : caps.has(PanelCapabilities.ChannelKind.CONTINUOUS);
        int currentY = y;

        addPanelButton(x, currentY, width, 16, Component.literal(statsPanelButtonLabel()), button -> toggleStatsPanel());
        currentY += 18;
        addPanelButton(x, currentY, width, 16, Component.literal(dataLogButtonLabel()), button -> toggleDataLog());
        currentY += 18;
        // Active only when a current source page id exists; clicking stores that page as the
        // preferred source.
        addPanelButton(x, currentY, width, 16, Component.literal("Match Current Page"),
                button -> setConfiguredPreferredSourceId(getCurrentSourcePageId())).active =
                getCurrentSourcePageId() != null;
        currentY += 18;
        addPanelButton(x, currentY, width, 16, Component.literal("Window: " + currentTimeScaleLabel()), button -> cycleDisplayedTimeScale());
        currentY += 18;

        if (showManualYAxis) {
            // Y-axis scaling only applies to line and bar charts; grey it out otherwise.
            boolean graphLikeView = viewType == StatsDisplaySettings.GraphType.LINE_CHART
                    || viewType == StatsDisplaySettings.GraphType.BAR_CHART;
            addPanelButton(x, currentY, width, 16, Component.literal(yScaleModeLabel()), button -> cycleYAxisMode()).active
                    = graphLikeView;
            currentY += 18;
            // The range fields and their two buttons only appear once manual mode is on, which
            // cycleYAxisMode switches.
            if (manualYAxisEnabled) {
                // The two fields split the width with a 4 px gap and are each at least 40 px, e.g.
                // a width of 120 gives 58 px fields, the second starting at x + 62.
                int fieldWidth = Math.max(40, (width - 4) / 2);
                manualYAxisMinInput = new EditBox(font, x, currentY, fieldWidth, 16, Component.literal("Y Min"));
                // Accepts an optional leading minus, digits and at most one dot, so partial input
                // such as "-" or "3." can still be typed.
                manualYAxisMinInput.setFilter(value -> value.isEmpty() || value.matches("-?[0-9]*\\.?[0-9]*"));
                // Seeds an empty draft from the committed bound; a non-empty draft is kept as the
                // user left it.
                if (manualYAxisMinDraft.isEmpty()) {
                    manualYAxisMinDraft = formatManualAxisValue(manualYAxisMin);
                }
                manualYAxisMinInput.setValue(manualYAxisMinDraft);
                // Every edit is mirrored into the draft, so rebuilding the widgets keeps
                // uncommitted text.
                manualYAxisMinInput.setResponder(value -> manualYAxisMinDraft = value);
                manualYAxisMinInput.setHint(Component.literal("Y min"));
                addRenderableWidget(manualYAxisMinInput);

                manualYAxisMaxInput = new EditBox(font, x + fieldWidth + 4, currentY, fieldWidth, 16, Component.literal("Y Max"));
                manualYAxisMaxInput.setFilter(value -> value.isEmpty() || value.matches("-?[0-9]*\\.?[0-9]*"));
                if (manualYAxisMaxDraft.isEmpty()) {
                    manualYAxisMaxDraft = formatManualAxisValue(manualYAxisMax);
                }
                manualYAxisMaxInput.setValue(manualYAxisMaxDraft);
                manualYAxisMaxInput.setResponder(value -> manualYAxisMaxDraft = value);
                manualYAxisMaxInput.setHint(Component.literal("Y max"));
                addRenderableWidget(manualYAxisMaxInput);
                currentY += 18;

                addPanelButton(x, currentY, width, 16, Component.literal("Apply Y Range"), button -> applyManualYAxisInputs());
                currentY += 18;
                // Capturing the visible range needs a focused channel.
                addPanelButton(x, currentY, width, 16, Component.literal("Use Visible Range"), button -> captureManualYAxisFromVisibleData()).active =
                        selectedTab >= 0;
                currentY += 18;
            }
        }

        if (showPrediction) {
            addPanelButton(x, currentY, width, 16, Component.literal(predictionButtonLabel()), button -> togglePrediction());
            currentY += 18;
        }

        // Annotating needs a focused channel.
        addPanelButton(x, currentY, width, 16, Component.literal(annotateButtonLabel()), button -> toggleAnnotateMode()).active =
                selectedTab >= 0;
        currentY += 18;
        // Both export buttons share exportToClipboard; true selects CSV output and false the
        // summary.
        addPanelButton(x, currentY, width, 16, Component.literal("⎘ Export Summary"), button -> exportToClipboard(false));
        currentY += 18;
        addPanelButton(x, currentY, width, 16, Component.literal("CSV Export"), button -> exportToClipboard(true));
    }

    /**
     * Adds nothing while the redstone configuration is open.
     */
    private void addToolOptionWidgets(int x, int y, int width) {
        if (redstoneConfigOpen) {
            return;
        }

        int rowY = y;
        // Grey out the redstone trigger when the focused channel kind doesn't support thresholds.
        PanelCapabilities.ChannelKind focusRtKind = focusedChannelKind(getFilteredChannels());
        // With no focused kind the threshold check passes, but the button still needs a selected
        // channel to be active.
        boolean thresholdOk = focusRtKind == null || PanelCapabilities.supportsThreshold(focusRtKind);
        addPanelButton(x, rowY, width, 16, Component.literal("⚡ Redstone Trigger"), button -> toggleRedstoneConfigPanel()).active =
                selectedTab >= 0 && thresholdOk;
        rowY += 18;
        addPanelButton(x, rowY, width,
                16,
                Component.literal("Signal Glow: " + (ClientGraphPrefs.signalGlow() ? "ON" : "OFF")),
                button -> toggleSignalGlow());
        rowY += 18;
        if (!pinnedChannels.isEmpty()) {
            addPanelButton(x, rowY, width, 16, Component.literal("Clear Channel Pins"), button -> {
                pinnedChannels.clear();
                rebuildWidgets();
            });
        }
    }

    /**
     * Rebuilding after the toggle refreshes the ON/OFF label on the Signal Glow button.
     */
    private void toggleSignalGlow() {
        ClientGraphPrefs.toggleSignalGlow();
        lineTraceSig = Long.MIN_VALUE;
        rebuildWidgets();
    }

    /**
     * Draws the panel frame, the accent strip, the title with its status tag, the subtitle and the
     * family/kind chip, then the body for the active tab.
     */
    private void renderOptionPanel(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> dataChannels, int mouseX, int mouseY) {
        if (!shouldShowChartControls() || optionPanelWidth <= 0 || optionPanelHeight <= 0) return;
        if (redstoneConfigOpen) {
            return;
        }

        int panelLeft = optionPanelLeft;
        int panelTop = optionPanelTop;
        int panelW = optionPanelWidth;
        int panelH = optionPanelHeight;

        g.fill(panelLeft, panelTop, panelLeft + panelW, panelTop + panelH, GRAPH_BG);
        border(g, panelLeft, panelTop, panelW, panelH, BORDER);
        // Two-pixel accent strip just inside the top border.
        g.fill(panelLeft + 1, panelTop + 1, panelLeft + panelW - 1, panelTop + 3, optionPanelAccent());

        int textX = panelLeft + 6;
        // Panel title + LIVE/STALE/WAIT tag.
        g.drawString(font, selectedRightPanelTab.title, textX, panelTop + 24, TEXT);
        // STALE needs a linked panel and an interrupted view; otherwise LIVE when channels exist
        // and WAIT when none do, e.g. an empty list that is not interrupted shows WAIT in DIM.
        boolean linked = !panel.isStatsDisplayLinkOptInRequired();
        boolean interrupted = linked && isCurrentViewInterrupted();
        boolean live = !dataChannels.isEmpty() && !interrupted;
        String txtStatus = interrupted ? "STALE" : (live ? "LIVE" : "WAIT");
        int liveColor = interrupted ? WARN : (live ? 0xFF2FB36D : DIM);
        // The tag is right-aligned 6 px from the panel edge, and the 4 px status dot sits 3 to 7
        // px to its left.
        int statusX = panelLeft + panelW - font.width(txtStatus) - 6;
        g.fill(statusX - 7, panelTop + 25, statusX - 3, panelTop + 29, liveColor); // small status dot
        g.drawString(font, txtStatus, statusX, panelTop + 24, liveColor);

        String sub = switch (selectedRightPanelTab) {
            // The channel label is used only when selectedTab is a valid index; otherwise a
            // generic hint is shown.
            case DATA -> selectedTab >= 0 && selectedTab < dataChannels.size()
                    ? truncate("Channel: " + dataChannels.get(selectedTab).getLabel(), panelW - 12)
                    : "Inspect the view and follow this page";
            case TOOLS -> "Quick alert and trigger rules";
        };
        g.drawString(font, truncate(sub, panelW - 12), textX, panelTop + 34, DIM);

        // Source family / shape chip — family · kind.
        PanelCapabilities.SourceCapabilities caps = currentSourceCapabilities(dataChannels);
        PanelCapabilities.ChannelKind kind = focusedChannelKind(dataChannels);
        // Family and kind are joined by a separator when both are present, either is shown alone
        // when the other is empty, and nothing is drawn when both are empty; with no focused kind,
        // a multi-metric source shows "Multi-metric".
        String famChip = caps.getFamily() != null ? caps.getFamily().getDisplayName() : "";
        String kindChip = kind != null ? kind.getLabel() : (caps.isMultiMetric() ? "Multi-metric" : "");
        String chip = famChip.isEmpty() ? kindChip : (kindChip.isEmpty() ? famChip : famChip + "  ·  " + kindChip);
        if (!chip.isEmpty()) {
            g.drawString(font, truncate(chip, panelW - 12), textX, panelTop + 44, ACCENT);
        }

        switch (selectedRightPanelTab) {
            case DATA -> {
                renderOptionPanelChannelList(g, dataChannels, mouseX, mouseY);
                String configuredPreferredSourceLabel = getConfiguredPreferredSourceStatusLabel();
                String viewedSourceLabel = getViewedSourceStatusLabel();
                // The preferred-source and viewed-source labels sit 24 and 14 px above the panel's
                // bottom edge.
                g.drawString(font, truncate(configuredPreferredSourceLabel, panelW - 12), textX, panelTop + panelH - 24, DIM);
                g.drawString(font, truncate(viewedSourceLabel, panelW - 12), textX, panelTop + panelH - 14, DIM);
            }
            case TOOLS -> renderTriggersSummary(g, dataChannels);
        }
    }


    /**
     * Draws the visible slice of channels starting at optionPanelChannelScroll, each row with a
     * swatch, name, latest value and optional alert mark, plus a scrollbar when not everything
     * fits.
     */
    private void renderOptionPanelChannelList(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> dataChannels, int mouseX, int mouseY) {
        if (channelListVisibleRows <= 0 || dataChannels.isEmpty()) return;

        int listLeft = optionPanelLeft + 6;
        int listWidth = optionPanelWidth - 12;
        int listTop = channelListTop;
        int rowH = channelListRowH;
        int listHeight = channelListVisibleRows * rowH;
        // E.g. 10 channels with 4 visible rows give a maxScroll of 6, where rows for channels 6 to
        // 9 are shown.
        int maxScroll = Math.max(0, dataChannels.size() - channelListVisibleRows);
        // Values stop 6 px from the right edge when a scrollbar is drawn and 3 px otherwise.
        int valueRight = listLeft + listWidth - (maxScroll > 0 ? 6 : 3);

        // Section identity strip + recessed list well.
        drawPanelSectionHeader(g, listLeft, listTop - 11, listWidth, "Channels");
        // The well extends 2 px past the list on each side, and the scissor clips rows to the list
        // height.
        g.fill(listLeft - 2, listTop - 2, listLeft + listWidth + 2, listTop + listHeight + 2, darken(GRAPH_BG, 0.82f));
        border(g, listLeft - 2, listTop - 2, listWidth + 4, listHeight + 4, darken(BORDER, 0.80f));
        g.enableScissor(listLeft - 2, listTop, listLeft + listWidth + 2, listTop + listHeight);

        for (int row = 0; row < channelListVisibleRows; row++) {
            int channelIndex = optionPanelChannelScroll + row;
            // Later indices are also out of range, so the loop stops instead of skipping.
            if (channelIndex < 0 || channelIndex >= dataChannels.size()) break;

            StatsDisplayPanelBE.DataChannel channel = dataChannels.get(channelIndex);
            int rowY = listTop + row * rowH;
            boolean selected = channelIndex == selectedTab;
            boolean hovered = mouseX >= listLeft && mouseX < listLeft + listWidth
                    && mouseY >= rowY && mouseY < rowY + rowH;
            if (selected || hovered) {
                // Selection takes priority over hover, and the fill stops 1 px short of the row
                // height to leave a gap between rows.
                g.fill(listLeft, rowY, listLeft + listWidth, rowY + rowH - 1, selected ? TAB_SEL : TAB_HOVER);
            }

            // Colour swatch for the channel.
            int swatchColor = CHANNEL_COLORS[channelIndex % CHANNEL_COLORS.length];
            g.fill(listLeft + 2, rowY + rowH / 2 - 3, listLeft + 5, rowY + rowH / 2 + 3, swatchColor);

            // Latest value (right-aligned) + an alert mark. Reserve room so the value never collides
            // with the vertical scrollbar on the right of the list well.
            String value = "";
            TimeSeriesStore store = channel.getStore();
            // Uses the formatted latest sample when the store has samples and a metric type, then
            // the channel's last text, and otherwise shows no value.
            if (store != null && store.getSampleCount() > 0 && store.getMetricType() != null) {
                value = store.getMetricType().formatValue(store.getLatestValue());
            } else if (channel.getLastText() != null && !channel.getLastText().isEmpty()) {
                value = channel.getLastText();
            }
            int rightX = valueRight;
            // A 4 px mark, drawn in full WARN when triggered and darkened when only armed, moves
            // the value 7 px further left.
            if (channel.isAlertEnabled()) {
                int markX = rightX - 4;
                g.fill(markX, rowY + rowH / 2 - 2, markX + 4, rowY + rowH / 2 + 2,
                        channel.isAlertTriggered() ? WARN : darken(WARN, 0.6f));
                rightX = markX - 3;
            }
            if (!value.isEmpty()) {
                int vx = rightX - font.width(value);
                g.drawString(font, value, vx, rowY + (rowH - 8) / 2, selected ? TEXT : DIM);
                rightX = vx - 4;
            }

            // Channel name (left, truncated to the remaining space).
            int labelMax = Math.max(16, rightX - (listLeft + 9));
            g.drawString(font, truncate(channel.getLabel(), labelMax), listLeft + 9, rowY + (rowH - 8) / 2, selected ? TEXT : DIM);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int scrollBarX = listLeft + listWidth - 1;
            // Thumb height is proportional with a 6 px floor; e.g. 4 rows of 12 px with 10
            // channels gives 48*4/10 = 19, and at scroll 3 of 6 the thumb top is listTop +
            // (48-19)*3/6 = listTop + 14.
            int thumbHeight = Math.max(6, listHeight * channelListVisibleRows / dataChannels.size());
            int thumbY = listTop + (listHeight - thumbHeight) * optionPanelChannelScroll / maxScroll;
            g.fill(scrollBarX, listTop, scrollBarX + 2, listTop + listHeight, darken(GRAPH_BG, 0.60f));
            g.fill(scrollBarX, thumbY, scrollBarX + 2, thumbY + thumbHeight, ACCENT);
        }
    }

    /**
     * Hit-tests the same rectangle the list is drawn in, with 2 px of slack at the sides, and
     * selects the channel under the pointer; it returns false so the click can go elsewhere when
     * it misses or on a flow meter view.
     */
    private boolean handleOptionPanelChannelListClick(double mouseX, double mouseY) {
        if (!shouldShowChartControls() || optionPanelWidth <= 0 || selectedRightPanelTab != RightPanelTab.DATA || channelListVisibleRows <= 0) return false;
        if (isSpecializedFlowMeterView()) return false;

        int listLeft = optionPanelLeft + 6;
        int listWidth = optionPanelWidth - 12;
        int listTop = channelListTop;
        int listHeight = channelListVisibleRows * channelListRowH;
        if (mouseX < listLeft - 2 || mouseX > listLeft + listWidth + 2 || mouseY < listTop || mouseY >= listTop + listHeight) return false;

        // E.g. listTop 100, row height 12 and mouseY 125 give row 2, which is offset by the
        // current scroll to find the channel.
        int row = (int) ((mouseY - listTop) / channelListRowH);
        int channelIndex = optionPanelChannelScroll + row;
        List<StatsDisplayPanelBE.DataChannel> dataChannels = getFilteredChannels();
        if (channelIndex < 0 || channelIndex >= dataChannels.size()) return false;
        selectChannelFromPicker(channelIndex);
        return true;
    }

    /**
     * Scrolls the list by one row per wheel notch while the pointer is over it, and returns false
     * when every channel already fits so the event can be handled elsewhere.
     */
    private boolean handleOptionPanelChannelListScroll(double mouseX, double mouseY, double scrollY) {
        if (!shouldShowChartControls() || optionPanelWidth <= 0 || selectedRightPanelTab != RightPanelTab.DATA || channelListVisibleRows <= 0) return false;

        int listLeft = optionPanelLeft + 6;
        int listWidth = optionPanelWidth - 12;
        int listTop = channelListTop;
        int listHeight = channelListVisibleRows * channelListRowH;
        if (mouseX < listLeft - 2 || mouseX > listLeft + listWidth + 2 || mouseY < listTop || mouseY >= listTop + listHeight) return false;

        int maxScroll = Math.max(0, getFilteredChannels().size() - channelListVisibleRows);
        if (maxScroll <= 0) return false;
        // signum limits each event to one row whatever its size, and a positive scrollY moves
        // toward the top; e.g. scroll 3 with scrollY -1 becomes 4, capped at maxScroll.
        optionPanelChannelScroll = Math.max(0, Math.min(maxScroll, optionPanelChannelScroll - (int) Math.signum(scrollY)));
        return true;
    }

    private void renderTriggersSummary(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (redstoneConfigOpen) return;

        int left = optionPanelLeft + 6;
        int width = optionPanelWidth - 12;
        int y = optionPanelTop + 54;

        // Stockpile pages show only the section header here.
        if (isStockpileSourceView()) {
            drawPanelSectionHeader(graphics, left, y, width, "Stockpile Thresholds");
            return;
        }

        if (selectedTab < 0 || selectedTab >= channels.size()) {
            graphics.drawString(font, truncate("Select a channel to arm triggers", width), left, y, DIM);
            return;
        }

        StatsDisplayPanelBE.DataChannel channel = channels.get(selectedTab);
        boolean hasMetric = channel.getStore() != null && channel.getStore().getMetricType() != null;
        String alertLine;
        int alertColor;
        if (channel.isAlertEnabled()) {
            // The threshold is formatted through the channel's metric type when one exists and
            // printed as a raw number otherwise.
            String threshold = hasMetric
                    ? channel.getStore().getMetricType().formatValue(channel.getAlertThreshold())
                    : String.valueOf(channel.getAlertThreshold());
            alertLine = "Alert  " + (channel.isAlertAbove() ? "≥ " : "≤ ") + threshold;
            alertColor = 0xFF2FB36D;
        } else {
            alertLine = "Alert  off";
            alertColor = DIM;
        }
        graphics.drawString(font, truncate(alertLine, width), left, y, alertColor);

        String redstoneLine;
        int redstoneColor;
        // The redstone line needs the trigger enabled and a channel id set; a trigger bound to
        // another channel shows that channel's label, and mode 1 reads "prop" while any other mode
        // reads "on".
        if (panel.isRedstoneEnabled() && !panel.getRedstoneChannelId().isEmpty()) {
            boolean forThis = panel.getRedstoneChannelId().equals(channel.getId());
            String mode = panel.getRedstoneMode() == 1 ? "prop" : "on";
            if (forThis) {
                String threshold = hasMetric
                        ? channel.getStore().getMetricType().formatValue(panel.getRedstoneThreshold())
                        : String.valueOf(panel.getRedstoneThreshold());
                redstoneLine = "Redstone  " + mode + " " + (panel.isRedstoneAbove() ? "≥ " : "≤ ") + threshold;
            } else {
                redstoneLine = "Redstone  on: " + channelLabel(panel.getRedstoneChannelId());
            }
            redstoneColor = 0xFFE3A43B;
        } else {
            redstoneLine = "Redstone  off";
            redstoneColor = DIM;
        }
        graphics.drawString(font, truncate(redstoneLine, width), left, y + 12, redstoneColor);
    }

    /**
     * Resolves the current page's source type to its family and compares the family id; missing
     * page ids or configs count as not stockpile.
     */
    private boolean isStockpileSourceView() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return false;
        SourceConfig config = (SourceConfig) panel.getSourceRegistry().get(sourceId);
        if (config == null) return false;
        var family = CustomScreenSourceFamilyCatalog.familyForSourceType(config.getSourceType());
        return "factory.stockpile_switch".equals(family.getFamilyId());
    }

    /**
     * Finds the block entity at the current source's position in the client level; it returns null
     * when the page, config, position or level is missing, or when the block there is not a
     * threshold switch.
     */
    private ThresholdSwitchBlockEntity getLinkedThresholdSwitch() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return null;
        SourceConfig config = (SourceConfig) panel.getSourceRegistry().get(sourceId);
        if (config == null || config.getSourcePos() == null) return null;
        if (minecraft == null || minecraft.level == null) return null;
        var blockEntity = minecraft.level.getBlockEntity(config.getSourcePos());
        if (blockEntity instanceof ThresholdSwitchBlockEntity thresholdSwitch) {
            return thresholdSwitch;
        }
        return null;
    }

    /**
     * Loads the drafts once per source page from the linked switch, or as "0" when no switch is
     * found.
     */
    private void loadStockpileThresholdState() {
        String sourceId = getCurrentSourcePageId();
        if (Objects.equals(stockpileLoadedSourceId, sourceId)) return;
        stockpileLoadedSourceId = sourceId;
        ThresholdSwitchBlockEntity sw = getLinkedThresholdSwitch();
        stockpileBelowDraft = String.valueOf(sw != null ? sw.offWhenBelow : 0);
        stockpileAboveDraft = String.valueOf(sw != null ? sw.onWhenAbove : 0);
    }

    /**
     * Only plain digit strings are parsed; anything else gives 0, and digits too large for an int
     * such as "9999999999" throw and also give 0.
     */
    private int parseStockpileAmount(String raw) {
        if (raw == null || !raw.matches("[0-9]+")) return 0;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Does nothing without a linked switch; otherwise it sends the switch position with both
     * parsed amounts in a StockpileThresholdPacket to the server.
     */
    private void applyStockpileThresholds() {
        ThresholdSwitchBlockEntity sw = getLinkedThresholdSwitch();
        if (sw == null) return;

        int below = Math.max(0, parseStockpileAmount(stockpileBelowDraft));
        int above = Math.max(0, parseStockpileAmount(stockpileAboveDraft));
        PacketDistributor.sendToServer(new StockpileThresholdPacket(sw.getBlockPos(), below, above));
    }

}
