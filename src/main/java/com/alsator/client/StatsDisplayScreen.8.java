/*
 * Client-only screen logic for a stats panel's navigation. A tab bar holds an Overview pill and a
 * signal picker, a row of source tabs scrolls sideways, and two dropdown lists (sources and
 * signals) are drawn above the rest. Shared state ties it together: selectedTab is -1 for Overview
 * or a channel index, selectedSource indexes sourceIds, and each list keeps its own scroll offset
 * and open flag. Drawing and click handling both get their rectangles from getSourcePickerBounds
 * and getSignalPickerBounds, so hit areas match what is shown. The open methods keep only one
 * dropdown open at a time, and choosing a row closes both.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Only read for its source registry when a source is renamed; isSourceRenameable checks it
     * against null before use.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * -1 draws the Overview pill as selected; 0 up to channels.size()-1 selects a signal; any
     * other value counts as no signal selected.
     */
    private int selectedTab = 0;
    private int selectedSource = 0;
    private List<String> sourceIds;
    /**
     * Index of the first source tab drawn; getVisibleSourceTabIndices clamps it into [0,
     * sourceIds.size()-1] and writes it back.
     */
    private int sourceTabScrollOffset = 0;
    /**
     * openSourceDropdown and openSignalDropdown each clear the other flag, so at most one list is
     * open.
     */
    private boolean sourceDropdownOpen = false;
    private boolean signalDropdownOpen = false;
    /**
     * First row shown in each list; clamped to [0, total - visible] before every draw and every
     * scroll.
     */
    private int sourceDropdownScrollOffset = 0;
    private int signalDropdownScrollOffset = 0;

    /**
     * Button that draws itself in the panel's colors and remembers whether the mouse is held on
     * it, so a held button can be drawn sunken.
     */
    private final class PanelButton extends Button {
        private boolean pressed;

        private PanelButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Stays true until onRelease, so the sunken look lasts for the whole press.
            pressed = true;
            super.onClick(mouseX, mouseY);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            pressed = false;
            super.onRelease(mouseX, mouseY);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = this.getX();
            int y = this.getY();
            int w = this.width;
            int h = this.height;
            boolean enabled = this.active;
            boolean hot = isHoveredOrFocused() && enabled;
            // Needs hot as well, so dragging off a held button raises it again even though pressed
            // is still true.
            boolean down = pressed && hot;

            int baseFill = !enabled ? darken(TAB_BG, 0.50f)
                    : hot ? TAB_HOVER
                    : darken(TAB_BG, 0.92f);
            // Pressing reverses the gradient: normally the top is 1.20× lighter and the bottom
            // 0.80×; when down the top is 0.86× and the bottom 1.12×, so the light seems to come
            // from below.
            int topFill = opaque(brighten(baseFill, down ? 0.86f : 1.20f));
            int bottomFill = opaque(brighten(baseFill, down ? 1.12f : 0.80f));
            int outline = !enabled ? opaque(darken(BORDER, 0.55f)) : hot ? opaque(ACCENT) : opaque(BORDER);
            int textColor = !enabled ? DIM : hot ? 0xFFFFFFFF : TEXT;

            graphics.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, topFill, bottomFill);
            border(graphics, x, y, w, h, outline);
            // The highlight line moves to the bottom edge and the shadow line below moves to the
            // top edge when down, which completes the inverted bevel.
            hline(graphics,
                    x + 1,
                    x + w - 1,
                    y + (down ? h - 2 : 1),
                    opaque(brighten(topFill, 1.18f)));
            hline(graphics,
                    x + 1,
                    x + w - 1,
                    y + (down ? 1 : h - 2),
                    opaque(darken(bottomFill, 0.72f)));

            if (hot) {
                border(graphics, x + 1, y + 1, w - 2, h - 2, opaque(darken(ACCENT, 0.55f)));
            }

            // Centers the text but keeps it at least 2 px below the top. For example, h = 20 and
            // lineHeight = 9 give (20-9)/2 = 5, and the text drops one more pixel while pressed.
            int textY = y + Math.max(2, (h - font.lineHeight) / 2);
            graphics.drawCenteredString(font, getMessage(), x + w / 2, textY + (down ? 1 : 0), textColor);
        }
    }

    /**
     * Panel origin and width; every bar, picker and dropdown position here is an offset from
     * these.
     */
    private int panelLeft, panelTop, panelWidth;

    /**
     * The pills drawn in the tab bar are 4 px shorter than this.
     */
    private int tabBarHeight;

    // Colors
    private int BG;
    private int BORDER;
    private int GRAPH_BG;
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int TAB_BG;
    private int TAB_SEL;
    private int TAB_HOVER;
    private int WARN;

    /**
     * Picked by channel index modulo the array length, so colors repeat when there are more
     * channels; the bar swatch and the dropdown rows use the same index and therefore match.
     */
    private static final int[] CHANNEL_COLORS;

    /**
     * Reserves the label's text width plus 8 px only when the body has its full width; otherwise
     * returns 0 and the label gets no space.
     */
    private int getNavSectionLabelWidth(String label, int bodyWidth, int fullWidth) {
        return bodyWidth >= fullWidth ? font.width(label) + 8 : 0;
    }

    /**
     * The width handed to truncate is 4 less than the slot but never below 12; the y offset treats
     * text as 8 px tall to center it.
     */
    private void renderNavSectionLabel(GuiGraphics graphics, int x, int y, int width, int height, String label) {
        graphics.drawString(font,
                truncate(label, Math.max(12, width - 4)),
                x + 2,
                y + (height - 8) / 2,
                ACCENT);
    }

    /**
     * Caps labels at 18 characters. For example, a 25-character label becomes its first 16
     * characters plus "..", which is 18.
     */
    private String truncateSourceTabLabel(String sourceId) {
        String label = sourceLabel(sourceId);
        if (label.length() > 18) {
            label = label.substring(0, 16) + "..";
        }
        return label;
    }

    /**
     * Each tab is its text width plus 14 px of padding, with 3 px gaps between tabs. Text widths
     * 40 and 50 give 54 + 3 + 64 = 121.
     */
    private int getSourceTabsTotalWidth() {
        int total = 0;
        for (String sourceId : sourceIds) {
            if (total > 0) total += 3;
            total += font.width(truncateSourceTabLabel(sourceId)) + 14;
        }
        return total;
    }

    /**
     * Packs tabs starting at the scroll offset until the next one would overflow. The first tab is
     * always kept, even if it is wider than the space, so the result is empty only when the width
     * is not positive or there are no sources. With 100 px available and tab widths 54 and 64, 54
     * + 3 + 64 = 121 > 100, so only the offset tab is returned.
     */
    private List<Integer> getVisibleSourceTabIndices(int availableWidth) {
        List<Integer> visible = new ArrayList<>();
        if (availableWidth <= 0 || sourceIds.isEmpty()) return visible;

        sourceTabScrollOffset = Math.max(0, Math.min(sourceTabScrollOffset, Math.max(0, sourceIds.size() - 1)));
        int used = 0;
        for (int i = sourceTabScrollOffset; i < sourceIds.size(); i++) {
            int width = font.width(truncateSourceTabLabel(sourceIds.get(i))) + 14;
            int nextUsed = visible.isEmpty() ? width : used + 3 + width;
            if (!visible.isEmpty() && nextUsed > availableWidth) break;
            // An oversized first tab is shown alone rather than showing nothing.
            if (visible.isEmpty() && width > availableWidth) {
                visible.add(i);
                break;
            }
            if (!visible.isEmpty()) used += 3;
            if (used + width > availableWidth) break;
            visible.add(i);
            used += width;
        }
        return visible;
    }

    /**
     * Adjusts the scroll offset only for a normal source page with an in-range selection. A
     * selection left of the offset pulls the offset to it. A selection past the last visible tab
     * pushes the offset forward one tab at a time, recomputing the fit each step, until the
     * selection fits or the offset reaches the last source.
     */
    private void ensureSelectedSourceTabVisible(int availableWidth) {
        if (availableWidth <= 0 || !isNormalSourcePage() || selectedSource < 0 || selectedSource >= sourceIds.size()) return;
        if (selectedSource < sourceTabScrollOffset) sourceTabScrollOffset = selectedSource;
        List<Integer> visible = getVisibleSourceTabIndices(availableWidth);
        while (!visible.isEmpty() && selectedSource > visible.get(visible.size() - 1)) {
            if (sourceTabScrollOffset >= sourceIds.size() - 1) break;
            sourceTabScrollOffset++;
            visible = getVisibleSourceTabIndices(availableWidth);
        }
        while (visible.isEmpty() && sourceTabScrollOffset > 0) {
            sourceTabScrollOffset--;
            visible = getVisibleSourceTabIndices(availableWidth);
        }
    }

    /**
     * The bar moves down 20 px when more than one source tab is visible, leaving room for the
     * source row. The Overview pill is at least 72 px wide, and the picker fills the rest of the
     * row with a minimum of 80 px. The hover tests use the same rectangles that are drawn.
     */
    private void renderTabBar(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels, int mouseX, int mouseY) {
        boolean hasSources = getVisibleSourceTabCount() > 1;
        int tabBarY = panelTop + 22 + (hasSources ? 20 : 0);
        int barHeight = tabBarHeight - 4;
        int contentLeft = panelLeft + 8;
        int contentRight = panelLeft + panelWidth - 8;

        int overviewWidth = Math.max(72, font.width("Overview") + 18);
        boolean overviewHover = mouseX >= contentLeft
                && mouseX < contentLeft + overviewWidth
                && mouseY >= tabBarY && mouseY < tabBarY + barHeight;
        drawSoftPill(graphics,
                contentLeft,
                tabBarY,
                overviewWidth,
                barHeight,
                selectedTab == -1 ? TAB_SEL : overviewHover ? TAB_HOVER : darken(TAB_BG, 0.78f),
                selectedTab == -1 ? ACCENT : darken(BORDER, 0.72f));
        graphics.drawCenteredString(font,
                "Overview",
                contentLeft + overviewWidth / 2,
                tabBarY + (barHeight - 8) / 2,
                selectedTab == -1 ? TEXT : DIM);

        int pickerX = contentLeft + overviewWidth + 6;
        int pickerW = Math.max(80, contentRight - pickerX);
        boolean pickerHover = mouseX >= pickerX
                && mouseX < pickerX + pickerW
                && mouseY >= tabBarY && mouseY < tabBarY + barHeight;
        boolean hasSelectedSignal = selectedTab >= 0 && selectedTab < channels.size();
        drawSoftPill(graphics,
                pickerX,
                tabBarY,
                pickerW,
                barHeight,
                hasSelectedSignal ? TAB_SEL : pickerHover ? TAB_HOVER : darken(TAB_BG, 0.70f),
                hasSelectedSignal ? ACCENT : BORDER);

        // With no channels, only the "Signals: none" text is drawn; the arrows, swatch and count
        // are skipped.
        if (channels.isEmpty()) {
            graphics.drawString(font,
                    "Signals: none",
                    pickerX + 10,
                    tabBarY + (barHeight - 8) / 2,
                    DIM);
            return;
        }

        // Clamps to a valid index and uses 0 when no signal is selected, so the swatch then shows
        // the first channel's color while the label shows the linked count.
        int activeIndex = Math.max(0, Math.min(channels.size() - 1, hasSelectedSignal ? selectedTab : 0));
        StatsDisplayPanelBE.DataChannel activeChannel = channels.get(activeIndex);
        int channelColor = CHANNEL_COLORS[activeIndex % CHANNEL_COLORS.length];
        boolean multiple = channels.size() > 1;

        // Arrows are drawn only when there is more than one channel to cycle through.
        if (multiple) {
            graphics.drawCenteredString(font, "\u2039", pickerX + 10, tabBarY + (barHeight - 8) / 2,
                    pickerHover ? TEXT : DIM);
            graphics.drawCenteredString(font, "\u203a", pickerX + pickerW - 10, tabBarY + (barHeight - 8) / 2,
                    pickerHover ? TEXT : DIM);
        }

        // Arrows take 24 px on each side instead of 10. For example, pickerW 200 with several
        // channels leaves a contentWidth of 152, and the text gets 144 of that after the 8 px
        // swatch offset.
        int contentStart = pickerX + (multiple ? 24 : 10);
        int contentWidth = pickerW - (multiple ? 48 : 20);
        // A 4×4 swatch, vertically centered in the bar.
        graphics.fill(contentStart, tabBarY + barHeight / 2 - 2, contentStart + 4, tabBarY + barHeight / 2 + 2,
                channelColor);
        // For example, "Signal: Speed  2/5" when selectedTab is 1 of five channels, or "Signals: 5
        // linked" when no signal is selected.
        String label = hasSelectedSignal
                ? "Signal: " + activeChannel.getLabel() + "  " + (activeIndex + 1) + "/" + channels.size()
                : "Signals: " + channels.size() + " linked";
        graphics.drawString(font,
                truncate(label, contentWidth - 8),
                contentStart + 8,
                tabBarY + (barHeight - 8) / 2,
                hasSelectedSignal ? TEXT : DIM);
    }

    /**
     * Moves drawing 500 units along z so the lists cover content drawn at lower depth; push and
     * pop restore the pose for later drawing.
     */
    private void renderPickerDropdowns(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels, int mouseX, int mouseY) {
        if (!sourceDropdownOpen && !signalDropdownOpen) return;

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        if (sourceDropdownOpen) renderSourceDropdown(graphics, mouseX, mouseY);
        if (signalDropdownOpen) renderSignalDropdown(graphics, channels, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Closes itself when there are no sources or at most one visible source tab, and draws nothing
     * if the picker is narrower than 80 px. It shows up to 7 rows of 18 px plus 8 px of padding,
     * starting 3 px below the picker.
     */
    private void renderSourceDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (sourceIds.isEmpty() || getVisibleSourceTabCount() <= 1) {
            sourceDropdownOpen = false;
            return;
        }

        int[] b = getSourcePickerBounds();
        if (b[2] < 80) return;

        int visible = Math.min(7, sourceIds.size());
        // Re-clamped every frame so the list stays in range even if the number of sources has
        // shrunk since the last draw.
        sourceDropdownScrollOffset = clampDropdownScroll(sourceDropdownScrollOffset, sourceIds.size(), visible);
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        drawDropdownShell(graphics, bx, by, bw, visible * 18 + 8);

        for (int row = 0; row < visible; row++) {
            int sourceIndex = sourceDropdownScrollOffset + row;
            String id = sourceIds.get(sourceIndex);
            int iy = by + 4 + row * 18;
            boolean selected = isNormalSourcePage() && selectedSource == sourceIndex;
            boolean hover = mouseX >= bx + 3 && mouseX < bx + bw - 3 && mouseY >= iy && mouseY < iy + 18;
            boolean connected = isSourcePageActive(id);
            boolean inactive = isSourcePageInterrupted(id);
            // Green when active, WARN when interrupted, grey otherwise; active wins if both hold.
            int statusColor = connected ? 0xFF00CC66 : inactive ? WARN : 0xFF666666;

            if (selected || hover) {
                drawSoftPill(graphics, bx + 4, iy + 1, bw - 8, 16, selected ? TAB_SEL : TAB_HOVER, selected ? ACCENT : darken(BORDER, 0.85f));
            }
            graphics.fill(bx + 12, iy + 9 - 2, bx + 16, iy + 9 + 2, statusColor);
            String label = sourceLabel(id);
            boolean renameable = isSourceRenameable(id);
            // Renameable rows give 16 px more of their width to the pencil icon: the label width
            // is reduced by 76 instead of 60.
            graphics.drawString(font, truncate(label, bw - (renameable ? 76 : 60)), bx + 22, iy + 5, selected ? TEXT : DIM);
            String meta = (sourceIndex + 1) + "/" + sourceIds.size();
            int metaX = bx + bw - font.width(meta) - 10;
            if (renameable) {
                graphics.drawString(font, "\u270e", metaX - 14, iy + 5, hover ? ACCENT : DIM);
            }
            graphics.drawString(font, meta, metaX, iy + 5, DIM);
        }
    }

    /**
     * Closes itself when there are no channels or the chart controls are hidden. Otherwise it uses
     * the same row geometry as the source list, anchored under the signal picker.
     */
    private void renderSignalDropdown(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels, int mouseX, int mouseY) {
        if (channels.isEmpty() || !shouldShowChartControls()) {
            signalDropdownOpen = false;
            return;
        }

        int[] b = getSignalPickerBounds();
        int visible = Math.min(7, channels.size());
        signalDropdownScrollOffset = clampDropdownScroll(signalDropdownScrollOffset, channels.size(), visible);
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        drawDropdownShell(graphics, bx, by, bw, visible * 18 + 8);

        for (int row = 0; row < visible; row++) {
            int channelIndex = signalDropdownScrollOffset + row;
            StatsDisplayPanelBE.DataChannel channel = channels.get(channelIndex);
            int iy = by + 4 + row * 18;
            boolean selected = selectedTab == channelIndex;
            boolean hover = mouseX >= bx + 3 && mouseX < bx + bw - 3 && mouseY >= iy && mouseY < iy + 18;
            int color = CHANNEL_COLORS[channelIndex % CHANNEL_COLORS.length];

            if (selected || hover) {
                drawSoftPill(graphics, bx + 4, iy + 1, bw - 8, 16, selected ? TAB_SEL : TAB_HOVER, selected ? ACCENT : darken(BORDER, 0.85f));
            }
            graphics.fill(bx + 12, iy + 9 - 2, bx + 16, iy + 9 + 2, color);
            graphics.drawString(font, truncate(channel.getLabel(), bw - 60), bx + 22, iy + 5, selected ? TEXT : DIM);
            String meta = (channelIndex + 1) + "/" + channels.size();
            graphics.drawString(font, meta, bx + bw - font.width(meta) - 10, iy + 5, DIM);
        }
    }

    /**
     * Draws a translucent shadow offset by 4,5, then an outline and a fill inset by 2 px. The top
     * and left edges are bright accent and the bottom and right are darker, which gives a raised
     * frame.
     */
    private void drawDropdownShell(GuiGraphics graphics, int x, int y, int width, int height) {
        int outline = opaque(darken(BG, 0.55f));
        int fill = opaque(darken(GRAPH_BG, 0.72f));
        graphics.fill(x + 4, y + 5, x + width + 4, y + height + 5, 0xCC000000);
        graphics.fill(x, y, x + width, y + height, outline);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, fill);
        hline(graphics, x + 2, x + width - 2, y, opaque(ACCENT));
        hline(graphics, x + 2, x + width - 2, y + height - 1, opaque(darken(ACCENT, 0.78f)));
        vline(graphics, x, y + 2, y + height - 2, opaque(ACCENT));
        vline(graphics, x + width - 1, y + 2, y + height - 2, opaque(darken(ACCENT, 0.78f)));
    }

    /**
     * Returns {x, y, width, height}. x starts after the Home, Inv and Factory entries (text width
     * + 14 + 5 gap each) plus 5 more. The right end stops before Tools (text width + 20) and
     * before each optional page entry that is present (text width + 20 + 5). The width never goes
     * below 0, and the height is 18.
     */
    private int[] getSourcePickerBounds() {
        int barY = panelTop + 22;
        int contentLeft = panelLeft + 8;
        int contentRight = panelLeft + panelWidth - 8;
        int x = contentLeft;
        x += font.width("\u2302 Home") + 14 + 5;
        x += font.width("\u2261 Inv") + 14 + 5;
        x += font.width("Factory") + 14 + 5;
        int toolsX = contentRight - (font.width("Tools") + 20);
        int pickerEnd = toolsX - 5;
        if (hasTrainSourcePage()) pickerEnd -= (font.width("Train") + 20 + 5);
        if (hasGuidancePage()) pickerEnd -= (font.width("Aero") + 20 + 5);
        if (hasFlightDeckPage()) pickerEnd -= (font.width("Flight") + 20 + 5);
        if (hasVehicleSettingsPage()) pickerEnd -= (font.width("Vehicle") + 20 + 5);
        int pickerX = x + 5;
        return new int[]{pickerX, barY, Math.max(0, pickerEnd - pickerX - 5), 18};
    }

    /**
     * Repeats the arithmetic in renderTabBar exactly; a change to one must be made in the other,
     * or clicks will miss the drawn picker.
     */
    private int[] getSignalPickerBounds() {
        boolean hasSources = getVisibleSourceTabCount() > 1;
        int tabBarY = panelTop + 22 + (hasSources ? 20 : 0);
        int barHeight = tabBarHeight - 4;
        int contentLeft = panelLeft + 8;
        int contentRight = panelLeft + panelWidth - 8;
        int overviewWidth = Math.max(72, font.width("Overview") + 18);
        int pickerX = contentLeft + overviewWidth + 6;
        return new int[]{pickerX, tabBarY, Math.max(80, contentRight - pickerX), barHeight};
    }

    /**
     * Keeps the offset within [0, total - visible]. For example, current 5, total 10, visible 7
     * gives 3; when total is at most visible the result is 0.
     */
    private int clampDropdownScroll(int current, int total, int visible) {
        return Math.max(0, Math.min(current, Math.max(0, total - visible)));
    }

    private void openSourceDropdown() {
        sourceDropdownOpen = true;
        signalDropdownOpen = false;
        // Subtracting 3 puts the selected entry in the middle of a 7-row list. For example, index
        // 6 of 10 gives offset 3, and the selection lands in row 3.
        sourceDropdownScrollOffset = clampDropdownScroll(getSourcePickerIndex() - 3, sourceIds.size(), Math.min(7, sourceIds.size()));
    }

    private void openSignalDropdown(List<StatsDisplayPanelBE.DataChannel> channels) {
        signalDropdownOpen = true;
        sourceDropdownOpen = false;
        // Overview (-1) is treated as channel 0 when choosing where to scroll.
        int active = selectedTab >= 0 ? selectedTab : 0;
        signalDropdownScrollOffset = clampDropdownScroll(active - 3, channels.size(), Math.min(7, channels.size()));
    }

    private void closePickerDropdowns() {
        sourceDropdownOpen = false;
        signalDropdownOpen = false;
    }

    /**
     * Returns false only for a click outside the list, leaving that case to the caller. Inside, it
     * returns true even on padding or with other buttons, which consumes the click. A right-click
     * on a renameable row opens the rename editor 2 px below the list; a left-click selects the
     * source and closes both lists.
     */
    private boolean handleSourceDropdownClick(double mouseX, double mouseY, int button) {
        if (sourceIds.isEmpty()) {
            sourceDropdownOpen = false;
            return false;
        }
        int[] b = getSourcePickerBounds();
        int visible = Math.min(7, sourceIds.size());
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        int bh = visible * 18 + 8;
        if (mouseX < bx || mouseX >= bx + bw || mouseY < by || mouseY >= by + bh) return false;
        // Integer division truncates toward zero, so the 4 px top padding maps to row 0. The
        // bottom padding, at by + visible*18 + 4 up to + 7, maps to row visible and is rejected.
        int row = ((int) mouseY - by - 4) / 18;
        if (row >= 0 && row < visible) {
            int sourceIndex = sourceDropdownScrollOffset + row;
            if (sourceIndex >= 0 && sourceIndex < sourceIds.size()) {
                String sourceId = sourceIds.get(sourceIndex);
                if (button == 1 && isSourceRenameable(sourceId)) {
                    SourceConfig config = panel.getSourceRegistry().get(sourceId);
                    if (config != null) {
                        openSourceRename(sourceId, config, bx, by + bh + 2);
                    }
                } else if (button == 0) {
                    selectNormalSourcePage(sourceIndex);
                    closePickerDropdowns();
                }
            }
        }
        return true;
    }

    /**
     * Grouped pages are never renameable; a source also needs an entry in the panel's registry.
     */
    private boolean isSourceRenameable(String sourceId) {
        return !isGroupedSourcePage(sourceId) && panel != null && panel.getSourceRegistry().get(sourceId) != null;
    }

    /**
     * Any mouse button selects the row; otherwise it follows the same hit-test and return rules as
     * the source list.
     */
    private boolean handleSignalDropdownClick(double mouseX, double mouseY, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) {
            signalDropdownOpen = false;
            return false;
        }
        int[] b = getSignalPickerBounds();
        int visible = Math.min(7, channels.size());
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        int bh = visible * 18 + 8;
        if (mouseX < bx || mouseX >= bx + bw || mouseY < by || mouseY >= by + bh) return false;
        int row = ((int) mouseY - by - 4) / 18;
        if (row >= 0 && row < visible) {
            int channelIndex = signalDropdownScrollOffset + row;
            if (channelIndex >= 0 && channelIndex < channels.size()) {
                selectChannelFromPicker(channelIndex);
                closePickerDropdowns();
            }
        }
        return true;
    }

    /**
     * Moves one row per event whatever the delta's size; a positive delta lowers the offset.
     * Returns true while a list is open, which consumes the scroll. The signal range is sized from
     * getFilteredChannels().
     */
    private boolean scrollPickerDropdown(double delta) {
        if (sourceDropdownOpen) {
            int visible = Math.min(7, sourceIds.size());
            sourceDropdownScrollOffset = clampDropdownScroll(sourceDropdownScrollOffset - (int) Math.signum(delta), sourceIds.size(), visible);
            return true;
        }
        if (signalDropdownOpen) {
            List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
            int visible = Math.min(7, channels.size());
            signalDropdownScrollOffset = clampDropdownScroll(signalDropdownScrollOffset - (int) Math.signum(delta), channels.size(), visible);
            return true;
        }
        return false;
    }

    /**
     * Uses the current source page's label when its key is non-empty; otherwise uses the page
     * title.
     */
    private String getChannelTabScopeLabel() {
        String pageKey = getCurrentSourcePageKey();
        if (pageKey != null && !pageKey.isEmpty()) {
            return "Channels: " + sourceLabel(pageKey);
        }
        return "Channels: " + getCurrentPageTitle();
    }

    /**
     * Text width plus 6 px, kept between 58 and 104 px.
     */
    private int getChannelTabScopeWidth() {
        return Math.min(104, Math.max(58, font.width(getChannelTabScopeLabel()) + 6));
    }
}
