/*
 * Draws and handles clicks for a client-side container screen that shows a rack of card rows,
 * device, group, control and route lists, and small gauges, all built from the menu's row counts
 * and a data snapshot. Navigation is two-level: five station cells across the top each own one or
 * more view tabs, and the screen keeps the active station and view in step so the view always
 * belongs to the station. Clicks pass through the help overlay, then the navigation, then the rack
 * badges, then the active view, and only then reach the base container handling. The selected
 * indices decide which window of each list is drawn and which row is highlighted.
 */
package com.alsator.flight.screen;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Each view carries the text shown on its tab; which station shows it is decided by the
     * WorkStation lists below.
     */
    private enum WorkView {
        TEMPLATE("Starter"),
        DEVICES("Hardware"),
        DIAGRAM("Airship Layout"),
        OTOMOBIL("Ground Layout"),
        SHIP("Helm"),
        AUTO_MODE("Auto Drive"),
        GROUPS("Groups"),
        CONTROLS("Routing"),
        E_MANUEL("Overrides"),
        LINKED_CONTROLLER("Controller"),
        TEST("Testing");

        private final String label;
        WorkView(String label) { this.label = label; }
    }

    /**
     * Constant order is the left-to-right order of the navigation cells, because handleNavClick
     * indexes values() to place them. Every view appears in exactly one station's list, so a view
     * maps back to a single station.
     */
    private enum WorkStation {
        SETUP("Setup", WorkView.TEMPLATE, WorkView.DEVICES, WorkView.GROUPS),
        LAYOUT("Layout", WorkView.DIAGRAM, WorkView.OTOMOBIL),
        CONTROL("Control", WorkView.CONTROLS),
        OPERATE("Operate", WorkView.SHIP, WorkView.AUTO_MODE),
        POWER_USER("Power User", WorkView.LINKED_CONTROLLER, WorkView.E_MANUEL, WorkView.TEST);

        private final String label;
        private final WorkView[] views;

        WorkStation(String label, WorkView... views) {
            this.label = label;
            this.views = views;
        }

        /**
         * Every constant passes at least one view, so index 0 always exists; it is the tab shown
         * when the station is first opened.
         */
        private WorkView defaultView() {
            return views[0];
        }

        /**
         * Linear identity scan; enum constants are singletons, so == is sufficient.
         */
        private boolean contains(WorkView view) {
            for (WorkView candidate : views) {
                if (candidate == view) return true;
            }
            return false;
        }
    }

    /**
     * Starts on SETUP with its default view TEMPLATE; these two fields must always agree, which is
     * why both navigation paths update them together.
     */
    private WorkStation activeStation = WorkStation.SETUP;
    private WorkView activeView = WorkView.TEMPLATE;
    /**
     * Absolute indices into the snapshot lists; the device, group and control indices also pick
     * the scroll window through visibleStartIndex.
     */
    private int selectedDeviceIndex;
    private int selectedGroupIndex;
    private int selectedControlIndex;
    private int selectedRouteIndex;
    /**
     * Status text; cleared whenever station or view changes and set after a rack row toggle.
     */
    private String notice = "";
    /**
     * When set, mouseClicked lets the help handler consume every click.
     */
    private boolean helpOpen;

    /**
     * Draws one card per viewport row, starting at the menu's scroll start, stacked 34 pixels
     * apart from topPos + 92; the count header shows visible rows out of 31.
     */
    private void renderCardRack(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int rackX = this.leftPos + 14;
        int visibleRows = this.menu.getVisibleRowCount();
        int viewportRows = this.menu.getRackViewportRows();
        int scrollStart = this.menu.getCardScrollStart();
        // Header text sits at rackX + 126, near the right edge of the 174-pixel rack.
        graphics.drawString(this.font, visibleRows + "/31", rackX + 174 - 48, this.topPos + 56 + 6, 0xFF53677A, false);

        for (int visibleIndex = 0; visibleIndex < viewportRows; visibleIndex++) {
            int row = scrollStart + visibleIndex;
            int cardY = this.topPos + 92 + visibleIndex * 34;
            // Row state masks hold one bit per rack row.
            int rowBit = 1 << row;
            boolean linked = (snapshot.redstoneRowMask() & rowBit) != 0;
            boolean duplicated = (snapshot.duplicateRowMask() & rowBit) != 0;
            // Linked rows take their active state from the redstone mask, unlinked rows from the
            // general active mask.
            boolean rowActive = linked
                    ? (snapshot.redstoneActiveRowMask() & rowBit) != 0
                    : (snapshot.activeRowMask() & rowBit) != 0;
            // A linked row counts as resolved exactly when it is active; only unlinked rows
            // consult the resolved mask.
            boolean rowResolved = linked
                    ? rowActive
                    : (snapshot.resolvedRowMask() & rowBit) != 0;
            boolean rowPowered = linked && (snapshot.redstonePoweredRowMask() & rowBit) != 0;
            // Colour priority: linked rows go powered yellow, then resolved green, then active
            // amber, else red; unlinked rows go duplicate red, then resolved, then active, else
            // grey. For example, a linked row that is neither powered nor active is red, while an
            // idle unlinked row is grey.
            int accent = linked
                    ? (rowPowered ? 0xFFFFDD55 : rowResolved ? 0xFF6EE7A8 : rowActive ? 0xFFFFB454 : 0xFFFF6B6B)
                    : (duplicated ? 0xFFFF6B6B : rowResolved ? 0xFF6EE7A8 : rowActive ? 0xFFFFB454 : 0xFF53677A);
            // The card spans rackX + 10 to rackX + 164, which is the 154 by 29 box the border call
            // repeats.
            graphics.fill(rackX + 10, cardY - 5, rackX + 174 - 10, cardY + 24, rowActive ? 0xF02B4054 : 0xF0182430);
            border(graphics, rackX + 10, cardY - 5, 154, 29, rowResolved ? 0xFF6EE7A8 : 0x664A6278);
            // A 5-pixel accent strip on the card's left edge.
            graphics.fill(rackX + 10, cardY - 5, rackX + 15, cardY + 24, accent);
            // Frames start one pixel up and left of leftPos + 32 and leftPos + 62 so the 18-pixel
            // frame surrounds that point's 16-pixel area.
            renderSlotBackdrop(graphics, this.leftPos + 32 - 1, cardY - 1);
            renderSlotBackdrop(graphics, this.leftPos + 62 - 1, cardY - 1);
            // Badge geometry (rackX + 88, cardY + 2, 42 by 15) is duplicated in
            // handleCardRackClick; both must change together or clicks miss the drawn badge.
            int badgeX = rackX + 88;
            int badgeY = cardY + 2;
            graphics.fill(badgeX, badgeY, badgeX + 42, badgeY + 15, linked ? 0xF02B4054 : 0xF0182430);
            border(graphics, badgeX, badgeY, 42, 15, linked ? accent : 0x664A6278);
            graphics.drawCenteredString(this.font, linked ? "LINK" : "CARD", badgeX + 21, badgeY + 4, linked ? 0xFFE4EEF8 : 0xFF8CA1B4);
            // Row labels are 1-based, so row 0 shows as R1.
            graphics.drawString(this.font, "R" + (row + 1), rackX + 174 - 34, cardY + 5, accent, false);
        }

        // The scrollbar appears only when there are more rows than the viewport holds.
        if (visibleRows > viewportRows) {
            int barX = rackX + 174 - 8;
            int barY = this.topPos + 92 - 5;
            int barHeight = viewportRows * 34 - 5;
            graphics.fill(barX, barY, barX + 3, barY + barHeight, 0x66071016);
            // Thumb size is proportional with an 18-pixel floor. Example: 4 viewport rows and 10
            // visible rows give barHeight 131 and thumb 131*4/10 = 52; scrollStart 3 gives thumbY
            // = barY + round(3/6 * 79) = barY + 40.
            int thumbHeight = Math.max(18, barHeight * viewportRows / visibleRows);
            int thumbY = barY + (int) Math.round(scrollStart / (double) Math.max(1, visibleRows - viewportRows) * (barHeight - thumbHeight));
            graphics.fill(barX, thumbY, barX + 3, thumbY + thumbHeight, 0xFF62D5FF);
        }
    }

    /**
     * Lays out a 3 by 9 inventory grid of 18-pixel frames from topPos + 428 and a hotbar at topPos
     * + 486, which is 54 pixels of grid plus a 4-pixel gap.
     */
    private void renderInventoryBackdrop(GuiGraphics graphics) {
        int invX = this.leftPos + 27;
        int invY = this.topPos + 428;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                renderSlotBackdrop(graphics, invX + col * 18 - 1, invY + row * 18 - 1);
            }
        }

        int hotbarY = this.topPos + 486;
        // One-pixel divider just above the hotbar, two pixels wider than the 162-pixel row on each
        // side.
        graphics.fill(invX - 2, hotbarY - 5, invX + 162 + 2, hotbarY - 4, 0x664A6278);
        for (int col = 0; col < 9; col++) {
            renderSlotBackdrop(graphics, invX + col * 18 - 1, hotbarY - 1);
        }
    }

    /**
     * Shared 18 by 18 frame used for the rack slots and the inventory.
     */
    private void renderSlotBackdrop(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, 0xAA1D2B38);
        border(graphics, x, y, 18, 18, 0x664A6278);
    }

    /**
     * Picks the window through visibleStartIndex so the selected device stays on screen; rows are
     * 26 tall on a 30-pixel pitch, and the hover test uses the same 26 pixels so the 4-pixel gaps
     * never count as hovered.
     */
    private void renderDeviceRows(GuiGraphics graphics, List<FccGuiDeviceEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No linked devices yet");
            return;
        }
        // visible can be fewer than visibleRows when the window ends at the list's end.
        int start = visibleStartIndex(selectedDeviceIndex, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - start);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = start + visibleIndex;
            FccGuiDeviceEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedDeviceIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 26;
            renderListRowBase(graphics, x, rowY, width, 26, selected, hovered, entry.resolved() ? 0xFF6EE7A8 : 0xFFFFB454);
            graphics.drawString(this.font, trimLabel(entry.label(), 24), x + 12, rowY + 6, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            // Category and grouped columns sit at fixed offsets 96 and 48 from the right edge, so
            // the label is cut to 24 characters to leave room.
            graphics.drawString(this.font, entry.categoryLabel(), x + width - 96, rowY + 6, 0xFF62D5FF, false);
            graphics.drawString(this.font, entry.grouped() ? "grouped" : "ungrouped", x + width - 48, rowY + 6, entry.grouped() ? 0xFF6EE7A8 : 0xFFFFB454, false);
        }
        // The hint goes directly below the last drawn row and reports rows hidden on either side
        // of the window.
        renderOverflowHint(graphics, entries.size(), start, visible, x, y + visible * 30, width);
    }

    /**
     * Same windowing as the device list; the label is cut by pixel width to width - 64 so it
     * cannot run into the device count at width - 44.
     */
    private void renderGroupRows(GuiGraphics graphics, List<FccGuiGroupEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No groups yet");
            return;
        }
        int start = visibleStartIndex(selectedGroupIndex, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - start);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = start + visibleIndex;
            FccGuiGroupEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedGroupIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 26;
            renderListRowBase(graphics, x, rowY, width, 26, selected, hovered, 0xFF6EE7A8);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), width - 64), x + 12, rowY + 6, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            graphics.drawString(this.font, entry.deviceCount() + " dev", x + width - 44, rowY + 6, selected ? 0xFF6EE7A8 : 0xFF53677A, false);
        }
        renderOverflowHint(graphics, entries.size(), start, visible, x, y + visible * 30, width);
    }

    /**
     * Each control row has two text lines, the label at +5 and the type at +15, with the route
     * count right-aligned 8 pixels from the edge.
     */
    private void renderControlRows(GuiGraphics graphics, List<FccGuiControlEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No controls yet");
            return;
        }
        int start = visibleStartIndex(selectedControlIndex, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - start);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = start + visibleIndex;
            FccGuiControlEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedControlIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 26;
            renderListRowBase(graphics, x, rowY, width, 26, selected, hovered, 0xFFFFB454);
            String route = entry.routeCount() + " rt";
            int routeX = x + width - this.font.width(route) - 8;
            // The label width follows the measured count text with a 24-pixel floor. Example:
            // width 200 and a 20-pixel "3 rt" give routeX = x + 172 and labelWidth 172 - 12 - 8 =
            // 152.
            int labelWidth = Math.max(24, routeX - (x + 12) - 8);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), labelWidth), x + 12, rowY + 5, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            graphics.drawString(this.font, displayControlType(entry), x + 12, rowY + 15, 0xFF53677A, false);
            graphics.drawString(this.font, route, routeX, rowY + 8, selected ? 0xFFFFDD55 : 0xFF53677A, false);
        }
        renderOverflowHint(graphics, entries.size(), start, visible, x, y + visible * 30, width);
    }

    /**
     * Same row drawing as renderControlRows, but the caller supplies the first row instead of
     * deriving it from the selection, and a scrollbar replaces the overflow hint.
     */
    private void renderControlRowsFrom(GuiGraphics graphics, List<FccGuiControlEntry> entries, int x, int y, int width, int visibleRows, int start, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No controls yet");
            return;
        }
        // Clamping keeps a stale or out-of-range start from indexing past the list.
        int safeStart = clampScrollStart(start, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - safeStart);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = safeStart + visibleIndex;
            FccGuiControlEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedControlIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 26;
            renderListRowBase(graphics, x, rowY, width, 26, selected, hovered, 0xFFFFB454);
            String route = entry.routeCount() + " rt";
            int routeX = x + width - this.font.width(route) - 8;
            int labelWidth = Math.max(24, routeX - (x + 12) - 8);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), labelWidth), x + 12, rowY + 5, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            graphics.drawString(this.font, displayControlType(entry), x + 12, rowY + 15, 0xFF53677A, false);
            graphics.drawString(this.font, route, routeX, rowY + 8, selected ? 0xFFFFDD55 : 0xFF53677A, false);
        }
        // The bar sits 6 pixels in from the right edge and is visible*30 - 4 tall, so it ends at
        // the bottom of the last row.
        renderListScrollbar(graphics, x + width - 6, y, 5, visible * 30 - 4, entries.size(), safeStart, visibleRows, 0xFFFFB454);
    }

    /**
     * Group counterpart of renderControlRowsFrom; it uses slightly narrower label and count
     * offsets (58 and 42) than renderGroupRows to make room for the scrollbar.
     */
    private void renderGroupRowsFrom(GuiGraphics graphics, List<FccGuiGroupEntry> entries, int x, int y, int width, int visibleRows, int start, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No groups yet");
            return;
        }
        int safeStart = clampScrollStart(start, entries.size(), visibleRows);
        int visible = Math.min(visibleRows, entries.size() - safeStart);
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = safeStart + visibleIndex;
            FccGuiGroupEntry entry = entries.get(index);
            int rowY = y + visibleIndex * 30;
            boolean selected = index == selectedGroupIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 26;
            renderListRowBase(graphics, x, rowY, width, 26, selected, hovered, 0xFF6EE7A8);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.label(), width - 58), x + 12, rowY + 6, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            graphics.drawString(this.font, entry.deviceCount() + " dev", x + width - 42, rowY + 6, selected ? 0xFF6EE7A8 : 0xFF53677A, false);
        }
        renderListScrollbar(graphics, x + width - 6, y, 5, visible * 30 - 4, entries.size(), safeStart, visibleRows, 0xFF6EE7A8);
    }

    /**
     * Route rows never scroll: they always start at index 0, are 22 tall on a 26-pixel pitch, and
     * compare the selection against the absolute index, so a selected route past visibleRows has
     * no highlighted row.
     */
    private void renderRouteRows(GuiGraphics graphics, List<FccGuiRouteEntry> entries, int x, int y, int width, int visibleRows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No routes yet");
            return;
        }
        int visible = Math.min(visibleRows, entries.size());
        for (int index = 0; index < visible; index++) {
            FccGuiRouteEntry entry = entries.get(index);
            int rowY = y + index * 26;
            boolean selected = index == selectedRouteIndex;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 22;
            renderListRowBase(graphics, x, rowY, width, 22, selected, hovered, 0xFFFFDD55);
            String target = trimLabel(entry.targetLabel(), 18);
            graphics.drawString(this.font, target, x + 10, rowY + 5, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
            // Locale.ROOT keeps the decimal point a dot in every client locale; a scale of 0.5
            // prints as "0.50".
            String mode = shortOutput(entry.outputType()) + " " + String.format(Locale.ROOT, "%.2f", entry.scale());
            // Inverted routes are coloured amber instead of yellow.
            graphics.drawString(this.font, this.font.plainSubstrByWidth(mode, width - 92), x + width - 78, rowY + 5, entry.invert() ? 0xFFFFB454 : 0xFFFFDD55, false);
        }
        // With start fixed at 0, the hint can only report rows below.
        renderOverflowHint(graphics, entries.size(), 0, visible, x, y + visible * 26, width);
    }

    /**
     * Draws nothing when everything fits or the height is not positive. Example: total 10, visible
     * 4, height 116 give thumb 46, and start 6 puts the thumb at y + 70, flush with the bottom.
     */
    private void renderListScrollbar(GuiGraphics graphics, int x, int y, int width, int height, int total, int start, int visible, int accent) {
        if (total <= visible || height <= 0) return;
        graphics.fill(x, y, x + width, y + height, 0x66071016);
        int thumbHeight = Math.max(14, height * visible / total);
        int thumbY = y + (int) Math.round(start / (double) Math.max(1, total - visible) * (height - thumbHeight));
        graphics.fill(x, thumbY, x + width, thumbY + thumbHeight, accent);
    }

    /**
     * Fill priority is selected, then hovered, then normal; the border takes the accent only when
     * selected, while the 4-pixel left strip always shows it.
     */
    private void renderListRowBase(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, boolean hovered, int accent) {
        graphics.fill(x, y, x + width, y + height, selected ? 0xF02B4054 : hovered ? 0xF0233342 : 0xF0182430);
        border(graphics, x, y, width, height, selected ? accent : 0x664A6278);
        graphics.fill(x, y, x + 4, y + height, accent);
    }

    /**
     * Fixed 42-pixel placeholder box with its message centred horizontally at y + 17.
     */
    private void renderEmptyState(GuiGraphics graphics, int x, int y, int width, String message) {
        graphics.fill(x, y, x + width, y + 42, 0xF0182430);
        border(graphics, x, y, width, 42, 0x664A6278);
        graphics.drawCenteredString(this.font, message, x + width / 2, y + 17, 0xFF8CA1B4);
    }

    /**
     * Tile with a 3-pixel accent bar on top, the title at +10 and the value at +28.
     */
    private void renderMetricCard(GuiGraphics graphics, int x, int y, int width, int height, String title, String value, int accent) {
        graphics.fill(x, y, x + width, y + height, 0xF0182430);
        border(graphics, x, y, width, height, 0x664A6278);
        graphics.fill(x, y, x + width, y + 3, accent);
        graphics.drawString(this.font, title, x + 8, y + 10, 0xFF8CA1B4, false);
        graphics.drawString(this.font, value, x + 8, y + 28, 0xFFE4EEF8, false);
    }

    /**
     * Shows at most the first three lines, 12 pixels apart, each cut to the given pixel width.
     */
    private void renderMiniList(GuiGraphics graphics, int x, int y, int width, List<String> lines, int color) {
        int rows = Math.min(3, lines.size());
        for (int index = 0; index < rows; index++) {
            graphics.drawString(this.font, this.font.plainSubstrByWidth(lines.get(index), width), x, y + index * 12, color, false);
        }
    }

    /**
     * Maps min..max linearly onto the width and draws a zero tick, a bar from zero to the value,
     * and a value marker. The 1e-6 span floor avoids dividing by zero when min equals max.
     * Example: min -1, max 1, zero 0, width 100 and value 0.5 give zeroX x + 50 and valueX x + 75,
     * with a green bar between them.
     */
    private void renderValueTrack(GuiGraphics graphics, int x, int y, int width, int height, double value, double min, double max, double zero) {
        graphics.fill(x, y, x + width, y + height, 0xFF0D141C);
        border(graphics, x, y, width, height, 0x664A6278);
        double span = Math.max(0.000001D, max - min);
        int zeroX = x + (int) Math.round((zero - min) / span * width);
        int valueX = x + (int) Math.round((value - min) / span * width);
        // Both positions are clamped so out-of-range values pin to the track ends instead of
        // drawing outside it.
        zeroX = Math.max(x, Math.min(x + width, zeroX));
        valueX = Math.max(x, Math.min(x + width, valueX));
        graphics.fill(zeroX, y - 3, zeroX + 1, y + height + 3, 0xFF53677A);
        graphics.fill(Math.min(zeroX, valueX), y + 5, Math.max(zeroX, valueX), y + height - 5, valueX >= zeroX ? 0xFF6EE7A8 : 0xFFFFB454);
        graphics.fill(valueX - 2, y + 2, valueX + 3, y + height - 2, 0xFFFFDD55);
    }

    /**
     * A non-positive total draws an empty bar; otherwise the fill is width*value/total in integer
     * maths, clamped to the width. Example: width 40, value 3, total 8 fill 15 pixels.
     */
    private void renderTinyProgress(GuiGraphics graphics, int x, int y, int width, int value, int total, int color) {
        graphics.fill(x, y, x + width, y + 8, 0xFF0D141C);
        border(graphics, x, y, width, 8, 0x664A6278);
        graphics.fill(x, y, x + (total <= 0 ? 0 : Math.max(0, Math.min(width, width * value / total))), y + 8, color);
    }

    /**
     * Builds a hint from rows hidden before and after the window. Example: total 10, start 2,
     * visible 4 give "2 above | 4 below"; nothing is drawn when both counts are zero.
     */
    private void renderOverflowHint(GuiGraphics graphics, int total, int start, int visible, int x, int y, int width) {
        int hiddenAbove = Math.max(0, start);
        int hiddenBelow = Math.max(0, total - start - visible);
        if (hiddenAbove <= 0 && hiddenBelow <= 0) return;
        String label = (hiddenAbove > 0 ? hiddenAbove + " above" : "")
                + (hiddenAbove > 0 && hiddenBelow > 0 ? " | " : "")
                + (hiddenBelow > 0 ? hiddenBelow + " below" : "");
        graphics.drawString(this.font, this.font.plainSubstrByWidth(label, width - 8), x + 6, y + 2, 0xFF53677A, false);
    }

    /**
     * Handlers run in a fixed order and the first that claims the click wins; help must run first
     * so the overlay blocks everything beneath it, and only unclaimed clicks reach the base slot
     * handling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (handleHelpClick(mouseX, mouseY)) return true;
        if (helpOpen) return true;
        if (handleNavClick(mouseX, mouseY)) return true;
        if (handleCardRackClick(mouseX, mouseY)) return true;
        if (handleViewClick(mouseX, mouseY)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Mirrors the badge geometry from renderCardRack and converts the visible index to the
     * absolute row. Example: scrollStart 2 and a click on the second card toggle row 3 and report
     * "Rack row 4 mode toggled".
     */
    private boolean handleCardRackClick(double mouseX, double mouseY) {
        int rackX = this.leftPos + 14;
        int viewportRows = this.menu.getRackViewportRows();
        int scrollStart = this.menu.getCardScrollStart();
        for (int visibleIndex = 0; visibleIndex < viewportRows; visibleIndex++) {
            int row = scrollStart + visibleIndex;
            int badgeX = rackX + 88;
            int badgeY = this.topPos + 92 + visibleIndex * 34 + 2;
            if (inside(mouseX, mouseY, badgeX, badgeY, 42, 15)) {
                sendToggleRackRowMode(row);
                notice = "Rack row " + (row + 1) + " mode toggled";
                return true;
            }
        }
        return false;
    }

    /**
     * The help button at leftPos + 888, topPos + 6 toggles the overlay; while it is open, the
     * close box at the top right of the 412-pixel panel (leftPos + 638, topPos + 94) closes it.
     */
    private boolean handleHelpClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, this.leftPos + 888, this.topPos + 6, 18, 18)) {
            helpOpen = !helpOpen;
            return true;
        }
        if (!helpOpen) return false;
        int boxWidth = 412;
        int boxX = this.leftPos + 254;
        int boxY = this.topPos + 86;
        if (inside(mouseX, mouseY, boxX + boxWidth - 28, boxY + 8, 18, 18)) {
            helpOpen = false;
            return true;
        }
        // While help is open, every click is consumed by it.
        return true;
    }

    /**
     * Cell width is (892 - 4*4) / 5 = 175, so cells start 179 pixels apart. Clicking the station
     * that is already active changes nothing but still consumes the click.
     */
    private boolean handleNavClick(double mouseX, double mouseY) {
        int x = this.leftPos + 14;
        int y = this.topPos + 28;
        int gap = 4;
        int totalWidth = 892;
        int cellWidth = (totalWidth - gap * (WorkStation.values().length - 1)) / WorkStation.values().length;
        WorkStation[] stations = WorkStation.values();
        for (int index = 0; index < stations.length; index++) {
            int cellX = x + index * (cellWidth + gap);
            if (mouseX >= cellX && mouseX < cellX + cellWidth && mouseY >= y && mouseY < y + 20) {
                if (activeStation != stations[index]) {
                    activeStation = stations[index];
                    // Switching station resets to its first view, so the active view never belongs
                    // to another station.
                    activeView = stations[index].defaultView();
                    rememberStation();
                    notice = "";
                    // The notice is cleared and widgets rebuilt only on an actual change, so
                    // repeated clicks do not rebuild anything.
                    rebuildViewWidgets();
                }
                return true;
            }
        }

        // Tabs come from the active station only and share 538 pixels; three views give (538 - 8)
        // / 3 = 176-pixel tabs, and a single view takes the whole width.
        WorkView[] views = activeStation.views;
        int tabStartX = this.leftPos + 198 + 10;
        int tabY = this.topPos + 56 + 21;
        int tabGap = 4;
        int tabTotalWidth = 538;
        int tabWidth = views.length <= 0 ? tabTotalWidth : (tabTotalWidth - tabGap * (views.length - 1)) / views.length;
        for (int index = 0; index < views.length; index++) {
            int tabX = tabStartX + index * (tabWidth + tabGap);
            if (mouseX >= tabX && mouseX < tabX + tabWidth && mouseY >= tabY && mouseY < tabY + 14) {
                if (activeView != views[index]) {
                    activeView = views[index];
                    // The station is recomputed from the chosen view, which keeps the station and
                    // view pair consistent whichever way the view was reached.
                    activeStation = stationForView(activeView);
                    rememberStation();
                    notice = "";
                    rebuildViewWidgets();
                }
                return true;
            }
        }
        return false;
    }

}
