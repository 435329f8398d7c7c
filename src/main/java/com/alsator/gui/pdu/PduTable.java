/*
 * Turns a supplied device list into grouped table rows through PduTableModel.build, draws only the
 * rows inside the scroll window, and turns clicks and keys into selection changes or Callback
 * requests. setData rebuilds the rows and their group-header indices, and skips the rebuild when
 * its cache key is unchanged. draw stores the geometry (bounds, area, row height, columns) that
 * the click, wheel and drag hit-tests read afterwards, so setData and draw must run before input
 * is routed. The rows, the header index arrays, the scroll offset and the BlockPos-keyed selection
 * are shared by every part, and the selection outlives rebuilds only where a row still holds its
 * position.
 */
package com.alsator.gui.pdu;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * The virtualised, grouped device table on the PDU's devices view. Owns the
 * built {@link PduTableModel} rows, their scroll window, mouse and keyboard
 * behaviour and the selection set; the caller tells the table what to show
 * via {@link #setData}.
 *
 * <p>Sticky group headers pin to the top of the scroll window as the header of
 * whichever group is currently passing beneath it; clicking one selects its
 * whole group. Selection is keyed by position, kept across scrolling and
 * model rebuilds, and pruned when a rebuild drops its device.
 */
public final class PduTable {
    /** Cache token for an empty list; otherwise the first device is used, compared by reference. */
    private static final Object EMPTY_TOKEN = new Object();

    /**
     * Extra rows drawn on each side of the computed window; the draw loop runs from first -
     * OVERSCAN to last + OVERSCAN, clamped to the row range.
     */
    private static final int OVERSCAN = 2;
    /** Height of the column header: sort labels and the lock glyph. */
    public static final int HEADER_H = 11;

    /** The requests the table hands to its owner; selection, hover and
     *  scrolling stay inside the table. */
    public interface Callback {
        /** Asks for a device's tier to change. */
        void requestSetTier(PowerDistributionUnitBE.BranchDevice device, FePriority tier);

        /** Asks for a device's lock to change. */
        void requestSetLock(PowerDistributionUnitBE.BranchDevice device, FeLock lock);

        /** A header label was clicked. */
        void requestSort(PduTableModel.Sort sort);
    }

    /**
     * Rows start empty, so a draw before any setData shows the "No devices match" message.
     */
    private List<PduTableModel.Row> rows = List.of();
    /** Per-row: index of the owning group header (-1 above the first), and for
     *  each header the index of the next header (or the row count). */
    private int[] groupOf = new int[0];
    /**
     * Only entries at header indices are written; other entries stay 0 and are read only through a
     * header index taken from groupOf.
     */
    private int[] nextHeaderOf = new int[0];
    /** Largest non-storage draw or cost in the supplied list - 1 floor, so the
     *  draw bars are fractions of it without every divide guarding zero. */
    private int peakDraw = 1;

    // Cache key: skip rebuilds while count, lead device and view settings hold.
    private Object lastToken;
    /**
     * -1 never equals a list size, so the first setData call always rebuilds.
     */
    private int lastSize = -1;
    private PduTableModel.Group lastGroup;
    private PduTableModel.Sort lastSort;
    private boolean lastReversed;
    private PduTableModel.Filter lastFilter;

    /**
     * Insertion order lets singleSelected take the one entry through the iterator; positions
     * rather than rows are stored, so the selection survives scrolling and rebuilds that keep the
     * device.
     */
    private final LinkedHashSet<BlockPos> selection = new LinkedHashSet<>();
    /** Keyboard focus inside the list. */
    private BlockPos cursorPos;
    /** Anchor for shift-click range selection. */
    private BlockPos anchorPos;
    /**
     * The cursor outline is drawn only while focused, though cursorPos is kept either way.
     */
    private boolean focused;
    private boolean headerFocused;

    /**
     * Pixel offset of the window into the content, held in 0..max(0, contentHeight - area height)
     * by setScroll and clampScroll.
     */
    private int scroll;
    /**
     * Set in draw as row count times row height; scrollbar visibility, the inset and every scroll
     * clamp read it.
     */
    private int contentHeight;
    /**
     * Eased toward a target each frame in drawScrollbar, then scaled to 0..255 for the track and
     * thumb colours.
     */
    private float scrollbarAlpha;
    private boolean draggingThumb;
    /**
     * Distance from the thumb top to where it was grabbed, so dragging keeps that point under the
     * pointer instead of snapping the thumb top to it.
     */
    private int thumbGrabOffset;
    private long lastWheelMs;
    /**
     * Wheel step multiplier, reset to 1 when notches arrive more than 140 ms apart.
     */
    private float wheelAccel = 1f;

    /** Last-drawn geometry, the click hit-tests' source. */
    private PduRect bounds = new PduRect(0, 0, 0, 0);
    /**
     * The row region: bounds minus the column header strip; deviceAt, mouseClicked and the scroll
     * code read it.
     */
    private PduRect area = new PduRect(0, 0, 0, 0);
    /**
     * Row height used until the first draw supplies the real one.
     */
    private int rowH = 16;
    private PduLoadColumns cols = PduLoadColumns.of(0, 0);

    /** Active sort, kept from the last {@link #setData} for the header arrow. */
    private PduTableModel.Sort sort = PduTableModel.Sort.DRAW;
    private boolean reversed;

    // ---- model ----

    /** Convenience overload without a tier filter. */
    public void setData(List<PowerDistributionUnitBE.BranchDevice> devices,
                        PduTableModel.Group group, PduTableModel.Sort sort,
                        boolean reversed, String search, boolean showStatus) {
        // Builds a Filter with no tier and -1 as its last field, then takes the cached path below.
        setData(devices, group, sort, reversed, new PduTableModel.Filter(search, showStatus, null, -1));
    }

    public void setData(List<PowerDistributionUnitBE.BranchDevice> devices,
                        PduTableModel.Group group, PduTableModel.Sort sort,
                        boolean reversed, String search, boolean showStatus,
                        FePriority tier) {
        // Same as above, with the given tier in the filter.
        setData(devices, group, sort, reversed, new PduTableModel.Filter(search, showStatus, tier, -1));
    }

    /**
     * Rebuilds only when the content token or a view setting changed. Content counts as unchanged
     * when the size matches and the first device is the same object: for example, a new list of
     * five devices whose first element is the same instance as before skips the rebuild, even if
     * later devices differ. sort and reversed are stored before the early return so the header
     * arrow always follows the latest call.
     */
    public void setData(List<PowerDistributionUnitBE.BranchDevice> devices,
                        PduTableModel.Group group, PduTableModel.Sort sort,
                        boolean reversed, PduTableModel.Filter filter) {
        this.sort = sort;
        this.reversed = reversed;
        Object token = devices.isEmpty() ? EMPTY_TOKEN : devices.get(0);
        boolean sameContent = devices.size() == lastSize && token == lastToken;
        boolean sameView = group == lastGroup && sort == lastSort
                && reversed == lastReversed && filter.equals(lastFilter);
        // A cache hit skips the row build, the peak scan and selection pruning alike.
        if (sameContent && sameView) return;
        rows = PduTableModel.build(devices, group, sort, reversed, filter);
        // Must follow the row assignment, because the header indices are positions in the new
        // rows.
        rebuildIndices();
        // Peak is taken over the full supplied list, not the filtered rows, so bar scale does not
        // change with the search. Example: loads drawing 40 and costing 60, plus storage drawing
        // 500, give a peak of 60; with every value 0 it stays 1.
        peakDraw = 1;
        for (PowerDistributionUnitBE.BranchDevice device : devices) {
            if (!device.isStorage()) {
                peakDraw = Math.max(peakDraw, Math.max(device.draw(), device.cost()));
            }
        }
        // Runs after the rows change because rowIndexOf searches the new rows; a device hidden by
        // the filter also loses its selection, cursor and anchor.
        pruneSelectionAndCursor();
        lastSize = devices.size();
        lastToken = token;
        lastGroup = group;
        lastSort = sort;
        lastReversed = reversed;
        lastFilter = filter;
    }

    /**
     * One pass records the latest header for each row and collects header positions, a second
     * links each header to the next. Example: rows [G, D, D, G, D] give groupOf [0, 0, 0, 3, 3],
     * nextHeaderOf[0] = 3 and nextHeaderOf[3] = 5; rows before the first header get -1.
     */
    private void rebuildIndices() {
        groupOf = new int[rows.size()];
        nextHeaderOf = new int[rows.size()];
        int header = -1;
        List<Integer> headers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof PduTableModel.GroupRow) {
                header = i;
                headers.add(i);
            }
            groupOf[i] = header;
        }
        for (int h = 0; h < headers.size(); h++) {
            nextHeaderOf[headers.get(h)] = h + 1 < headers.size()
                    ? headers.get(h + 1) : rows.size();
        }
    }

    /**
     * Drops every selected position, and the cursor and anchor, that no device row in the current
     * rows holds.
     */
    private void pruneSelectionAndCursor() {
        selection.removeIf(pos -> rowIndexOf(pos) < 0);
        if (cursorPos != null && rowIndexOf(cursorPos) < 0) cursorPos = null;
        if (anchorPos != null && rowIndexOf(anchorPos) < 0) anchorPos = null;
    }

    /**
     * Linear scan over the rows matching on position equality; returns -1 for null or for a
     * position no device row holds.
     */
    private int rowIndexOf(BlockPos pos) {
        if (pos == null) return -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof PduTableModel.DeviceRow row && row.device().pos().equals(pos)) return i;
        }
        return -1;
    }

    // ---- focus + selection ----

    public boolean isFocused() {
        return focused;
    }

    /**
     * Gaining focus with no cursor places it on the first device row without selecting anything;
     * an empty table leaves the cursor null.
     */
    public void setFocused(boolean focused) {
        this.focused = focused;
        if (focused && cursorPos == null) {
            int first = firstDeviceRow();
            if (first >= 0) cursorPos = ((PduTableModel.DeviceRow) rows.get(first)).device().pos();
        }
    }

    /** Focus painted onto the column header instead - the outline sits on the
        active sort label. */
    public void setHeaderFocused(boolean focused) {
        this.headerFocused = focused;
    }

    public int selectionSize() {
        return selection.size();
    }

    /** Number of selected devices that are not storage. */
    public int selectedLoadCount() {
        // Counts only selected positions that still have a visible row, so it can be lower than
        // selectionSize.
        int n = 0;
        for (PduTableModel.Row row : rows) {
            if (row instanceof PduTableModel.DeviceRow dr && !dr.device().isStorage()
                    && selection.contains(dr.device().pos())) n++;
        }
        return n;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public void clearSelection() {
        selection.clear();
        anchorPos = null;
    }

    /**
     * Replaces the selection with one position and moves cursor and anchor there; a later rebuild
     * prunes it if no row holds it.
     */
    public void selectOnly(BlockPos pos) {
        selection.clear();
        selection.add(pos);
        anchorPos = pos;
        cursorPos = pos;
    }

    /**
     * Each device row is added in order, so the cursor and anchor end on the last device row; with
     * no device rows the selection is emptied and the cursor is left as it was.
     */
    public void selectAllVisible() {
        selection.clear();
        for (PduTableModel.Row row : rows) {
            if (row instanceof PduTableModel.DeviceRow dr) {
                selection.add(dr.device().pos());
                cursorPos = dr.device().pos();
            }
        }
        anchorPos = cursorPos;
    }

    public boolean isSelected(BlockPos pos) {
        return selection.contains(pos);
    }

    /** The selected device when exactly one is selected, else null. */
    public PowerDistributionUnitBE.BranchDevice singleSelected() {
        // Also null when the one selected position has no row in the current model.
        if (selection.size() != 1) return null;
        int idx = rowIndexOf(selection.iterator().next());
        return idx < 0 ? null : ((PduTableModel.DeviceRow) rows.get(idx)).device();
    }

    public List<PowerDistributionUnitBE.BranchDevice> selectedDevices() {
        // Results come out in row order, not selection order; only selected positions with a
        // visible row appear.
        List<PowerDistributionUnitBE.BranchDevice> out = new ArrayList<>(selection.size());
        for (PduTableModel.Row row : rows) {
            if (row instanceof PduTableModel.DeviceRow dr && selection.contains(dr.device().pos())) {
                out.add(dr.device());
            }
        }
        return out;
    }

    /** The selection's loads, storage buffers dropped. */
    public List<PowerDistributionUnitBE.BranchDevice> selectedLoads() {
        List<PowerDistributionUnitBE.BranchDevice> out = new ArrayList<>(selection.size());
        for (PduTableModel.Row row : rows) {
            if (row instanceof PduTableModel.DeviceRow dr && !dr.device().isStorage()
                    && selection.contains(dr.device().pos())) out.add(dr.device());
        }
        return out;
    }

    /**
     * Counts device rows only; group headers are excluded by the model's count.
     */
    public int visibleDeviceCount() {
        return PduTableModel.deviceCount(rows);
    }

    /** The device under a point. */
    public PowerDistributionUnitBE.BranchDevice deviceAt(double mouseX, double mouseY) {
        // A point over the pinned header returns null, since the row beneath it is covered.
        if (!area.contains(mouseX, mouseY) || rows.isEmpty() || overStickyHeader(mouseY)) return null;
        // Content y divided by row height. Example: area top 50, scroll 40, row height 16 and
        // mouse y 70 give (70 - 50 + 40) / 16 = row 3.
        int idx = (int) ((mouseY - area.y() + scroll) / rowH);
        return idx < 0 || idx >= rows.size() || !(rows.get(idx) instanceof PduTableModel.DeviceRow dr)
                ? null : dr.device();
    }

    // ---- layout + drawing ----

    public PduRect bounds() {
        return bounds;
    }

    public PduLoadColumns columns() {
        return cols;
    }

    public int rowCount() {
        return rows.size();
    }

    /** A row's screen rect. */
    public PduRect rowRect(int idx) {
        // Width excludes the scrollbar inset; the y may fall outside the area when the row is
        // scrolled out.
        return new PduRect(area.x(), area.y() + idx * rowH - scroll, area.w() - scrollbarInset(), rowH);
    }

    public PowerDistributionUnitBE.BranchDevice deviceOnRow(int idx) {
        return idx >= 0 && idx < rows.size() && rows.get(idx) instanceof PduTableModel.DeviceRow dr
                ? dr.device() : null;
    }

    /**
     * Stores the frame's geometry for later hit-tests, recomputes content height and clamps
     * scroll, then paints header, visible rows, pinned header and scrollbar in that order.
     */
    public void draw(GuiGraphics graphics, Font font, PduRect bounds, int rowHeight,
                     int mouseX, int mouseY, float partial) {
        this.bounds = bounds;
        // Height is floored at 0 so bounds shorter than the header strip give an empty area rather
        // than a negative one.
        area = new PduRect(bounds.x(), bounds.y() + HEADER_H, bounds.w(),
                Math.max(0, bounds.h() - HEADER_H));
        rowH = rowHeight;
        cols = PduLoadColumns.of(area.x(), area.w() - scrollbarInset());
        contentHeight = rows.size() * rowH;
        // Needed because the area or row count may have shrunk since the last frame, leaving
        // scroll past the new maximum.
        clampScroll();
        drawColumnHeader(graphics, font, mouseX, mouseY);
        // An empty table returns before the scissor, pinned header and scrollbar are drawn.
        if (rows.isEmpty()) {
            String empty = "No devices match";
            graphics.drawString(font, empty, area.centerX() - font.width(empty) / 2,
                    area.centerY() - 4, -11116436, false);
            return;
        }
        // Clips rows that straddle the area edges, including the overscan rows.
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        // Example: scroll 40, row height 16, area height 100 give first 2 and last min(n - 1, 140
        // / 16 + 2) = 10 with at least 11 rows; the loop then draws rows 0 to 10.
        int first = Mth.clamp(scroll / rowH, 0, rows.size() - 1);
        int last = Math.min(rows.size() - 1, (scroll + area.h()) / rowH + OVERSCAN);
        for (int r = Math.max(0, first - OVERSCAN); r <= last; r++) {
            drawRow(graphics, font, r, area.y() + r * rowH - scroll, mouseX, mouseY);
        }
        graphics.disableScissor();
        // Drawn after the scissor is released so it paints over the rows scrolled beneath it.
        drawStickyHeader(graphics, font, first);
        drawScrollbar(graphics, mouseX, mouseY, partial);
    }

    /** The column header line above the rows: the labels, the active sort's
     *  arrow and underline, the lock glyph and, while header-focused, an
     *  outline around the active label. */
    private void drawColumnHeader(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // Draws across the full bounds width, above the row area.
        int top = bounds.y();
        graphics.fill(bounds.x(), top, bounds.right(), top + HEADER_H, -15591909);
        graphics.fill(bounds.x(), top + HEADER_H - 1, bounds.right(), top + HEADER_H, -13748414);
        boolean overBar = mouseY >= top && mouseY < top + HEADER_H
                && mouseX >= bounds.x() && mouseX < bounds.right();
        // Hover colouring applies only while the pointer is inside the header strip.
        PduTableModel.Sort hovered = overBar ? cols.columnAt(mouseX) : null;
        for (PduTableModel.Sort column : PduTableModel.Sort.values()) {
            // The leg column is skipped when the column layout hides it.
            if (column == PduTableModel.Sort.LEG && !cols.legShown()) continue;
            int[] b = cols.boundsOf(column);
            boolean active = column == sort;
            int label = active ? -1775121
                    : column == hovered ? -7694684 : -11116436;
            String text = column.label();
            // Draw and leg labels are right-aligned; the rest are left-aligned, shifted right by
            // the arrow's room when active.
            boolean right = column == PduTableModel.Sort.DRAW || column == PduTableModel.Sort.LEG;
            int arrowPad = active ? 7 : 0;
            // Example: column bounds [100, 40] and a label 20 wide give a right-aligned x of 120,
            // and when active the arrow sits at 120 - 7 + 1 = 114.
            int textX = right ? b[0] + b[1] - font.width(text) : b[0] + arrowPad;
            graphics.drawString(font, trim(font, text, b[1] - arrowPad), textX, top + 1, label, false);
            if (active) {
                int x = (right ? textX - arrowPad : b[0]) + 1;
                // Ascending means not reversed.
                drawSortArrow(graphics, x, top + 4, !reversed, -5206970);
                graphics.fill(b[0], top + HEADER_H - 2, b[0] + b[1], top + HEADER_H - 1, -5206970);
            }
            if (headerFocused && active) {
                PduTheme.outline(graphics, b[0] - 1, top, b[1] + 2, HEADER_H - 1, -12761003);
            }
        }
        // The lock column heading reuses the lock glyph drawn in its NONE state.
        PduGlyphs.drawLock(graphics, cols.lockX(), top + 1, FeLock.NONE, false);
    }

    /** The sort arrow: a filled 5x3 triangle, wide edge on top for an
     *  ascending sort, flipped for descending. */
    private static void drawSortArrow(GuiGraphics graphics, int px, int y, boolean ascending, int color) {
        if (ascending) {
            graphics.fill(px, y, px + 5, y + 1, color);
            graphics.fill(px + 1, y + 1, px + 4, y + 2, color);
            graphics.fill(px + 2, y + 2, px + 3, y + 3, color);
        } else {
            graphics.fill(px + 2, y, px + 3, y + 1, color);
            graphics.fill(px + 1, y + 1, px + 4, y + 2, color);
            graphics.fill(px, y + 2, px + 5, y + 3, color);
        }
    }

    /**
     * Any row that is not a group header is treated as a device row.
     */
    private void drawRow(GuiGraphics graphics, Font font, int row, int y, int mouseX, int mouseY) {
        int right = area.right() - scrollbarInset();
        if (rows.get(row) instanceof PduTableModel.GroupRow g) {
            drawGroupRow(graphics, font, g, y, right);
        } else {
            drawDeviceRow(graphics, font, ((PduTableModel.DeviceRow) rows.get(row)).device(),
                    y, right, mouseX, mouseY);
        }
    }

    /**
     * Paints a header band and its label, then right-aligned stats. Example: a storage group of 3
     * tanks at 0.45 fill with a net +1200 gives "3 tanks   45%   +1.2k FE/t"; a load group serving
     * 4 of 5 drawing 820 gives "4/5   820 FE/t".
     */
    private void drawGroupRow(GuiGraphics graphics, Font font, PduTableModel.GroupRow group,
                              int y, int right) {
        graphics.fill(area.x(), y, right, y + rowH, -15591909);
        graphics.fill(area.x(), y + rowH - 1, right, y + rowH, -13748414);
        PduCard.drawHeading(graphics, font, group.label(), area.x() + 4, y + (rowH - 8) / 2);
        String stats;
        int statsColor;
        // Storage stats show tank count, fill and net rate, coloured by the rate's sign; load
        // stats show served over total, coloured differently when any device is not served.
        if (group.storage()) {
            stats = String.format(Locale.ROOT, "%d %s   %d%%   %s%s FE/t",
                    group.total(), group.total() == 1 ? "tank" : "tanks",
                    Math.round(group.fill() * 100), group.totalDraw() > 0 ? "+" : "",
                    compact(group.totalDraw()));
            statsColor = group.totalDraw() > 0 ? -10502273
                    : group.totalDraw() < 0 ? -10835498 : -7694684;
        } else {
            stats = String.format(Locale.ROOT, "%d/%d   %s FE/t",
                    group.served(), group.total(), compact(group.totalDraw()));
            statsColor = group.served() < group.total() ? -2513855 : -7694684;
        }
        // Right-aligned 4 pixels inside the right edge, which already excludes the scrollbar
        // inset.
        graphics.drawString(font, stats, right - 4 - font.width(stats), y + (rowH - 8) / 2, statsColor, false);
    }

    /**
     * Hover excludes the pinned header's band so a row scrolled under the pin does not light up;
     * storage rows are handed off before any load-only cells are drawn.
     */
    private void drawDeviceRow(GuiGraphics graphics, Font font, PowerDistributionUnitBE.BranchDevice device,
                               int y, int right, int mouseX, int mouseY) {
        boolean selected = selection.contains(device.pos());
        boolean cursor = focused && device.pos().equals(cursorPos);
        boolean hovered = mouseX >= area.x() && mouseX < right
                && mouseY >= y && mouseY < y + rowH && !overStickyHeader(mouseY);
        if (device.isStorage()) {
            drawStorageRow(graphics, font, device, y, right, selected, hovered, cursor);
            return;
        }

        // The status picks an extra translucent tint over the base fill for shed and breaker
        // states.
        PduTableModel.Status status = PduTableModel.Status.of(device);
        graphics.fill(area.x(), y, right, y + rowH,
                selected || hovered ? -14472653 : -15065306);
        if (status == PduTableModel.Status.SHED) {
            graphics.fill(area.x(), y, right, y + rowH, PduTheme.withAlpha(-2513855, 22));
        } else if (status == PduTableModel.Status.BREAKER) {
            graphics.fill(area.x(), y, right, y + rowH, PduTheme.withAlpha(-3187638, 20));
        }
        if (selected) {
            graphics.fill(area.x(), y, area.x() + 2, y + rowH, -5206970);
        }

        int textY = y + (rowH - 8) / 2;
        // The pip's return value is passed on as the colour of the state text.
        int pip = PduGlyphs.drawPip(graphics, cols.pipX(), y + (rowH - 6) / 2, device);
        int statusColor = status.isDark() ? -7694684 : -1775121;
        // A 3-pixel stripe left of the name, coloured by the device's leg.
        graphics.fill(cols.nameX(), textY - 1, cols.nameX() + 3, textY + 8,
                PduLegRow.colour(device.leg()));
        graphics.drawString(font, trim(font, device.label(), cols.nameW() - 6),
                cols.nameX() + 6, textY, statusColor, false);

        // The tier chip gets its hover look only while the pointer is within the tier column on
        // this row.
        boolean cellHovered = hovered && mouseX >= cols.tierX() && mouseX < cols.tierX() + cols.tierW();
        PduChip.draw(graphics, font, cols.tierX(), y + (rowH - 11) / 2, tierLabel(font, device),
                PduGlyphs.tierColour(device.priority()), cellHovered, false);

        drawDrawColumn(graphics, font, device, y, textY);
        drawStateColumn(graphics, font, device, status, textY, pip);

        if (cols.legShown()) {
            String leg = legShortName(device.leg());
            graphics.drawString(font, leg, cols.legX() + cols.legW() - font.width(leg), textY, -11116436, false);
        }

        // The hover zone is 10 pixels wide, narrower than the click zone in mouseClicked, which
        // spans lockX - 3 to lockX + 13.
        boolean lockHover = hovered && mouseX >= cols.lockX() && mouseX < cols.lockX() + 10;
        PduGlyphs.drawLock(graphics, cols.lockX(), y + (rowH - 8) / 2, device.lock(), lockHover);

        if (cursor) {
            PduTheme.outline(graphics, area.x() + 1, y, right - area.x() - 1, rowH, -12761003);
        }
    }

    /** Draw bar scaled to the peak, a cost tick where cost differs from draw,
     *  then the right-aligned number with a dim " FE/t" suffix. */
    private void drawDrawColumn(GuiGraphics graphics, Font font, PowerDistributionUnitBE.BranchDevice device,
                                int y, int textY) {
        int barY = y + rowH - 3;
        int drawBarW = cols.drawW();
        int drawBarX = cols.drawX();
        // The min holds the bar inside the column width.
        int drawW = Math.min(drawBarW, Math.round(drawBarW * ((float) device.draw() / peakDraw)));
        graphics.fill(drawBarX, barY, drawBarX + drawW, barY + 1,
                PduTheme.withAlpha(device.shed() ? -2513855 : -10835498, 85));
        if (device.cost() != device.draw()) {
            // The tick offset is capped at width - 1 so a cost at the peak still lands inside the
            // column.
            int tickX = drawBarX + Math.min(drawBarW - 1, Math.round(drawBarW * ((float) device.cost() / peakDraw)));
            graphics.fill(tickX, barY - 1, tickX + 1, barY + 2, PduTheme.withAlpha(-7694684, 170));
        }
        int draw = device.draw();
        // Locale.ROOT groups digits with commas, for example 12345 as "12,345".
        String num = String.format(Locale.ROOT, "%,d", draw);
        int suffixW = font.width(" FE/t");
        graphics.drawString(font, "FE/t", drawBarX + drawBarW - font.width("FE/t"), textY, -11116436, false);
        // The number ends where the " FE/t" suffix begins, the leading space leaving a gap before
        // the unit.
        graphics.drawString(font, num, drawBarX + drawBarW - suffixW - font.width(num), textY, -7694684, false);
    }

    /** One state cell - the reason's short label when the column has room for
     *  words, else its flag. Running rows use the soft text colour, the rest
     *  the pip's colour. */
    private void drawStateColumn(GuiGraphics graphics, Font font, PowerDistributionUnitBE.BranchDevice device,
                                 PduTableModel.Status status, int y, int pipColor) {
        // The y passed in is the row's text baseline; running rows use a fixed colour rather than
        // the pip's.
        graphics.drawString(font, trim(font,
                        cols.stateWordsShown() ? device.reason().shortLabel() : device.reason().shortFlag(),
                        cols.stateW()),
                cols.stateX(), y, status == PduTableModel.Status.RUNNING ? -7694684 : pipColor, false);
    }

    /** The tier's display name if it fits the tier cell, else its short name. */
    private String tierLabel(Font font, PowerDistributionUnitBE.BranchDevice device) {
        String full = device.priority().getDisplayName();
        // Measured with the chip's own width so padding is included.
        return PduChip.width(font, full) <= cols.tierW() ? full : device.priority().getShortName();
    }

    /** The short leg label - "Back" for the back leg, else "L1", "L2", ... */
    private static String legShortName(int leg) {
        // Leg indices are zero-based, so leg 0 shows "L1".
        return PduLegRow.isBack(leg) ? "Back" : "L" + (leg + 1);
    }

    /** Storage rows: pip, leg stripe and name, a STORAGE/TANK chip in the tier
     *  column, a fill bar under the draw column, the net rate signed and
     *  coloured, and the fill percentage in the state column. No lock glyph. */
    private void drawStorageRow(GuiGraphics graphics, Font font, PowerDistributionUnitBE.BranchDevice device,
                                int y, int right, boolean selected, boolean hovered, boolean cursor) {
        graphics.fill(area.x(), y, right, y + rowH,
                selected || hovered ? -14472653 : -15065306);
        if (selected) {
            graphics.fill(area.x(), y, area.x() + 2, y + rowH, -5206970);
        }

        int textY = y + (rowH - 8) / 2;
        int rate = device.draw();
        int rateColor = rate > 0 ? -10502273 : rate < 0 ? -10835498 : -7694684;

        PduGlyphs.drawPip(graphics, cols.pipX(), y + (rowH - 6) / 2, device);
        graphics.fill(cols.nameX(), textY - 1, cols.nameX() + 3, textY + 8,
                PduLegRow.colour(device.leg()));
        graphics.drawString(font, trim(font, device.label(), cols.nameW() - 6),
                cols.nameX() + 6, textY, -1775121, false);
        PduChip.draw(graphics, font, cols.tierX(), y + (rowH - 11) / 2,
                PduChip.width(font, "STORAGE") <= cols.tierW() ? "STORAGE" : "TANK", -10835498, false, false);

        int fillW = Math.round(cols.drawW() * device.fill());
        graphics.fill(cols.drawX(), y + rowH - 3, cols.drawX() + fillW, y + rowH - 2,
                PduTheme.withAlpha(-10835498, 85));

        String num = rate == 0 ? "idle"
                : String.format(Locale.ROOT, "%s%,d", rate > 0 ? "+" : "", rate);
        int suffixW = font.width(" FE/t");
        if (rate != 0) {
            graphics.drawString(font, "FE/t", cols.drawX() + cols.drawW() - font.width("FE/t"), textY, -11116436, false);
            graphics.drawString(font, num, cols.drawX() + cols.drawW() - suffixW - font.width(num), textY, rateColor, false);
        } else {
            graphics.drawString(font, num, cols.drawX() + cols.drawW() - font.width(num), textY, -11116436, false);
        }
        graphics.drawString(font, trim(font, Math.round(device.fill() * 100) + "%", cols.stateW()),
                cols.stateX(), textY, rateColor, false);

        if (cols.legShown()) {
            String leg = legShortName(device.leg());
            graphics.drawString(font, leg, cols.legX() + cols.legW() - font.width(leg), textY, -11116436, false);
        }
        if (cursor) {
            PduTheme.outline(graphics, area.x() + 1, y, right - area.x() - 1, rowH, -12761003);
        }
    }

    /** The pinned header of the group the top visible row belongs to. */
    private void drawStickyHeader(GuiGraphics graphics, Font font, int firstRow) {
        if (groupOf.length == 0) return;
        int header = groupOf[firstRow];
        // Also returns if the recorded header index does not hold a group row.
        if (header < 0 || !(rows.get(header) instanceof PduTableModel.GroupRow group)) return;
        int y = stickyY();
        drawGroupRow(graphics, font, group, y, area.right() - scrollbarInset());
    }

    /** Top of the pinned header: held at the top edge, pushed up as the next
     *  group's header arrives. */
    private int stickyY() {
        if (groupOf.length == 0) return area.y();
        int first = Mth.clamp(scroll / rowH, 0, rows.size() - 1);
        int header = groupOf[first];
        if (header < 0) return area.y();
        int next = nextHeaderOf[header];
        if (next < rows.size()) {
            int nextY = area.y() + next * rowH - scroll;
            if (nextY < area.y() + rowH) return nextY - rowH;
        }
        return area.y();
    }

    /** Whether a point lands on the pinned header, from which a click must not
     *  reach the rows scrolling beneath it. */
    private boolean overStickyHeader(double mouseY) {
        if (rows.isEmpty() || groupOf.length == 0) return false;
        int first = Mth.clamp(scroll / rowH, 0, rows.size() - 1);
        if (groupOf[first] < 0) return false;
        int y = stickyY();
        return mouseY >= y && mouseY < y + rowH && y + rowH > area.y();
    }

    // ---- scrollbar ----

    private int scrollbarInset() {
        // A 7-pixel strip is reserved only while the content overflows the area.
        return contentHeight > area.h() ? 7 : 0;
    }

    private void drawScrollbar(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        if (contentHeight <= area.h()) {
            // Without overflow the bar fades out and nothing is drawn.
            scrollbarAlpha = Ease.ease(scrollbarAlpha, 0f, 0.3f, partial);
            return;
        }
        boolean active = area.contains(mouseX, mouseY) || draggingThumb;
        // Brightens toward full while the pointer is in the area or the thumb is being dragged,
        // otherwise dims to a quarter.
        scrollbarAlpha = Ease.ease(scrollbarAlpha, active ? 1f : 0.25f, 0.3f, partial);
        int alpha = Math.round(Mth.clamp(scrollbarAlpha, 0f, 1f) * 255);
        // Skips drawing once the faded alpha is at most 4 of 255.
        if (alpha <= 4) return;
        int trackX = area.right() - 5;
        graphics.fill(trackX, area.y(), trackX + 3, area.bottom(), PduTheme.withAlpha(-15065306, alpha));
        int thumb = thumbHeight();
        int thumbY = thumbTop();
        graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumb,
                PduTheme.withAlpha(draggingThumb ? -1775121 : -10835498, alpha));
    }

    /**
     * Thumb length is the visible fraction of the track, at least 12 pixels; the long cast keeps
     * the squared height from overflowing int. Example: area 100 and content 400 give 25.
     */
    private int thumbHeight() {
        return Math.max(12, (int) ((long) area.h() * area.h() / contentHeight));
    }

    /**
     * Example: thumb 25 leaves 75 pixels of travel; with 300 scrollable and scroll 150 the thumb
     * top is 75 * 0.5 = 37.5, rounded to 38 below the area top.
     */
    private int thumbTop() {
        int scrollable = Math.max(1, contentHeight - area.h());
        int travel = Math.max(1, area.h() - thumbHeight());
        return area.y() + Math.round(travel * ((float) scroll / scrollable));
    }

    /** Wheel acceleration: grows while notches arrive within 140ms, up to 4x. */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!area.contains(mouseX, mouseY) || contentHeight <= area.h()) return false;
        long now = Util.getMillis();
        wheelAccel = now - lastWheelMs < 140 ? Math.min(wheelAccel + 0.6f, 4f) : 1f;
        lastWheelMs = now;
        setScroll(scroll - (int) Math.round(delta * rowH * 1.5 * wheelAccel));
        return true;
    }

    // ---- mouse ----

    /** Click routing. Returns whether the table consumed the click; a click
     *  outside its bounds returns false. */
    public boolean mouseClicked(double mouseX, double mouseY, int button, boolean shift, boolean ctrl,
                                Callback callback) {
        // Every click inside the bounds is consumed from here on, even when nothing happens; the
        // zones are tested in order: header strip, scrollbar, inset, pinned header, then rows.
        if (!bounds.contains(mouseX, mouseY)) return false;
        if (mouseY < area.y()) {
            // The column header: a label click asks for a re-sort.
            if (button == 0) {
                PduTableModel.Sort column = cols.columnAt(mouseX);
                if (column != null) callback.requestSort(column);
            }
            return true;
        }
        // The hit zone starts 6 pixels from the right edge, only while the content overflows and
        // only for the left button.
        if (button == 0 && contentHeight > area.h() && mouseX >= area.right() - 6) {
            int thumbY = thumbTop();
            int thumbH = thumbHeight();
            if (mouseY >= thumbY && mouseY < thumbY + thumbH) {
                draggingThumb = true;
                thumbGrabOffset = (int) (mouseY - thumbY);
            } else {
                // A track click away from the thumb pages by one area height toward the click.
                setScroll(scroll + (mouseY < thumbY ? -area.h() : area.h()));
            }
            return true;
        }
        // Other buttons in the scrollbar strip are swallowed here rather than reaching the rows.
        if (mouseX >= area.right() - scrollbarInset()) return true;
        if (overStickyHeader(mouseY)) {
            // The pin shows which group's devices scroll beneath it - a click
            // selects that group.
            if (button == 0) {
                // The pinned group is the group of the first visible row, matching what
                // drawStickyHeader shows.
                int first = Mth.clamp(scroll / rowH, 0, rows.size() - 1);
                selectGroup(groupOf[first]);
            }
            return true;
        }
        // Same content-y arithmetic as deviceAt.
        int row = (int) ((mouseY - area.y() + scroll) / rowH);
        if (row < 0 || row >= rows.size()) return true;
        if (rows.get(row) instanceof PduTableModel.GroupRow) {
            if (button == 0) selectGroup(row);
            return true;
        }
        PowerDistributionUnitBE.BranchDevice device = ((PduTableModel.DeviceRow) rows.get(row)).device();
        // Buttons other than left and right are consumed without action.
        if (button != 0 && button != 1) return true;
        // Storage has no tier or lock, so clicks on those cells fall through
        // to selection.
        if (!device.isStorage()) {
            // Left click steps the tier or lock forward; right click steps the
            // tier back and the lock two steps on.
            if (mouseX >= cols.tierX() && mouseX < cols.tierX() + cols.tierW()) {
                callback.requestSetTier(device, button == 0
                        ? device.priority().next()
                        : prevTier(device.priority()));
                return true;
            }
            // The lock hit zone is 16 pixels wide around the 10-pixel glyph.
            if (mouseX >= cols.lockX() - 3 && mouseX < cols.lockX() + 13) {
                callback.requestSetLock(device, button == 0
                        ? device.lock().next()
                        : device.lock().next().next());
                return true;
            }
        }
        // Only the left button selects; a right click outside the tier and lock cells does
        // nothing.
        if (button == 0) selectAt(row, shift, ctrl);
        return true;
    }

    /**
     * Inverts thumbTop: the thumb's new top, less the grab offset, as a share of travel times the
     * scrollable distance. Example: travel 75, scrollable 300 and a new thumb top 30 below the
     * area give scroll 120; setScroll clamps the result.
     */
    public boolean mouseDragged(double mouseX, double mouseY) {
        if (!draggingThumb) return false;
        int travel = Math.max(1, area.h() - thumbHeight());
        int scrollable = Math.max(0, contentHeight - area.h());
        setScroll(Math.round((float) (mouseY - thumbGrabOffset - area.y()) / travel * scrollable));
        return true;
    }

    /**
     * The owner must call this on release, or a later drag still moves the thumb.
     */
    public void mouseReleased() {
        draggingThumb = false;
    }

    // ---- keyboard ----

    /** Keys the table owns: up/down, home/end and page keys move the cursor,
     *  space toggles, left/right step the tier and L steps the lock. */
    public boolean keyPressed(int key, Callback callback) {
        if (rows.isEmpty()) return false;
        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> {
                PowerDistributionUnitBE.BranchDevice device = cursorDevice();
                if (device != null) {
                    // Space toggles the cursor device without moving the cursor, and makes it the
                    // anchor for a later shift-click.
                    toggle(device.pos());
                    anchorPos = device.pos();
                }
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                moveCursor(1);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                moveCursor(-1);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                moveCursorBy(Math.max(1, area.h() / rowH - 1));
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                moveCursorBy(-Math.max(1, area.h() / rowH - 1));
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                cursorToRow(firstDeviceRow(), true);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                cursorToRow(lastDeviceRow(), true);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                // The keyboard's direct edit: the cursor device, or every load
                // of a multi-selection.
                for (PowerDistributionUnitBE.BranchDevice device : keyboardTargets()) {
                    callback.requestSetTier(device, device.priority().next());
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                for (PowerDistributionUnitBE.BranchDevice device : keyboardTargets()) {
                    callback.requestSetTier(device, prevTier(device.priority()));
                }
                return true;
            }
            case GLFW.GLFW_KEY_L -> {
                for (PowerDistributionUnitBE.BranchDevice device : keyboardTargets()) {
                    callback.requestSetLock(device, device.lock().next());
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Click selection: plain replaces (plus the anchor), ctrl toggles,
     *  shift extends from the anchor. */
    private void selectAt(int row, boolean shift, boolean ctrl) {
        BlockPos pos = ((PduTableModel.DeviceRow) rows.get(row)).device().pos();
        if (shift && anchorPos != null) {
            selectRange(rowIndexOf(anchorPos), row);
        } else if (ctrl) {
            toggle(pos);
            anchorPos = pos;
        } else {
            selection.clear();
            selection.add(pos);
            anchorPos = pos;
        }
        cursorPos = pos;
    }

    private void selectRange(int from, int to) {
        // An anchor with no current row (from = -1) reduces the range to the clicked row alone.
        if (from < 0) from = to;
        int lo = Math.min(from, to);
        int hi = Math.max(from, to);
        selection.clear();
        // The range replaces the selection; group headers inside it are skipped.
        for (int i = lo; i <= hi; i++) {
            if (rows.get(i) instanceof PduTableModel.DeviceRow dr) selection.add(dr.device().pos());
        }
    }

    /**
     * Selects the device rows after the header up to the next non-device row, leaving cursor and
     * anchor on the last of them; a header with no devices empties the selection and leaves the
     * cursor and anchor as they were.
     */
    private void selectGroup(int header) {
        if (header < 0 || header >= rows.size()) return;
        selection.clear();
        for (int i = header + 1; i < rows.size() && rows.get(i) instanceof PduTableModel.DeviceRow dr; i++) {
            selection.add(dr.device().pos());
            anchorPos = dr.device().pos();
            cursorPos = dr.device().pos();
        }
    }

    private void toggle(BlockPos pos) {
        // Remove reports whether the position was present, so one call both tests and clears it.
        if (!selection.remove(pos)) selection.add(pos);
    }

    /**
     * From no cursor, down goes to the first device row and up to the last; at either end the
     * cursor stays and that device is reselected.
     */
    private void moveCursor(int delta) {
        int current = cursorPos == null ? -1 : rowIndexOf(cursorPos);
        int next = delta < 0 ? prevDeviceRow(current) : nextDeviceRow(current);
        if (next >= 0) cursorToRow(next, true);
    }

    /**
     * Clamps the target into the rows, then steps past headers in the direction of travel. The
     * scan stops at row 0, where a header gives way to the first device row; if the final target
     * is not a device row, for example past the last row, the cursor does not move.
     */
    private void moveCursorBy(int rowDelta) {
        int current = cursorPos == null ? firstDeviceRow() : rowIndexOf(cursorPos);
        if (current < 0) return;
        int target = Mth.clamp(current + rowDelta, 0, rows.size() - 1);
        // Skip group headers in the direction of travel.
        while (target > 0 && target < rows.size()
                && !(rows.get(target) instanceof PduTableModel.DeviceRow)) {
            target += rowDelta > 0 ? 1 : -1;
        }
        if (target == 0 && !(rows.get(0) instanceof PduTableModel.DeviceRow)) target = firstDeviceRow();
        if (target >= 0 && target < rows.size() && rows.get(target) instanceof PduTableModel.DeviceRow) {
            cursorToRow(target, true);
        }
    }

    /**
     * Non-device rows and out-of-range indices are ignored, so callers may pass -1 from an empty
     * table.
     */
    private void cursorToRow(int row, boolean select) {
        if (row < 0 || row >= rows.size() || !(rows.get(row) instanceof PduTableModel.DeviceRow dr)) return;
        cursorPos = dr.device().pos();
        if (select) {
            selection.clear();
            selection.add(cursorPos);
            anchorPos = cursorPos;
        }
        ensureVisible(row);
    }

    /**
     * Keeps one row height of space above the row, the height of the pinned header, and the whole
     * row above the bottom edge. Example: row height 16, row 10 (top 160) and scroll 200 scroll up
     * to 144.
     */
    private void ensureVisible(int row) {
        int top = row * rowH;
        if (top - rowH < scroll) setScroll(top - rowH);
        else if (top + rowH > scroll + area.h()) setScroll(top + rowH - area.h());
    }

    private PowerDistributionUnitBE.BranchDevice cursorDevice() {
        int row = cursorPos == null ? -1 : rowIndexOf(cursorPos);
        return row < 0 ? null : ((PduTableModel.DeviceRow) rows.get(row)).device();
    }

    /** The keyboard edits' target batch: a multi-selection, else the cursor
     *  device - storage excluded from either. */
    private List<PowerDistributionUnitBE.BranchDevice> keyboardTargets() {
        if (selectionSize() > 1) return selectedLoads();
        PowerDistributionUnitBE.BranchDevice device = cursorDevice();
        return device == null || device.isStorage()
                ? List.of() : List.of(device);
    }

    private int firstDeviceRow() {
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) instanceof PduTableModel.DeviceRow) return i;
        return -1;
    }

    private int lastDeviceRow() {
        for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i) instanceof PduTableModel.DeviceRow) return i;
        return -1;
    }

    /**
     * With no later device row it returns from itself, or the first device row when from is -1.
     */
    private int nextDeviceRow(int from) {
        for (int i = from + 1; i < rows.size(); i++) if (rows.get(i) instanceof PduTableModel.DeviceRow) return i;
        return from >= 0 ? from : firstDeviceRow();
    }

    /**
     * Mirror of nextDeviceRow: stays at from, or falls back to the last device row when from is
     * -1.
     */
    private int prevDeviceRow(int from) {
        for (int i = from - 1; i >= 0; i--) if (rows.get(i) instanceof PduTableModel.DeviceRow) return i;
        return from >= 0 ? from : lastDeviceRow();
    }

    /**
     * Wraps around: with n tiers, ordinal 0 goes to (0 + n - 1) % n, the last tier.
     */
    private static FePriority prevTier(FePriority tier) {
        FePriority[] all = FePriority.values();
        return all[(tier.ordinal() + all.length - 1) % all.length];
    }

    // ---- scroll and text helpers ----

    private void setScroll(int value) {
        // The max keeps the range non-negative, so content shorter than the area always sits at
        // scroll 0.
        scroll = Mth.clamp(value, 0, Math.max(0, contentHeight - area.h()));
    }

    private void clampScroll() {
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentHeight - area.h()));
    }

    /**
     * One decimal place with Locale.ROOT: 1234567 gives "1.2M", 1500 gives "1.5k" and 999 gives
     * "999".
     */
    private static String compact(int v) {
        if (Math.abs((long) v) >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", v / 1_000_000.0);
        if (Math.abs((long) v) >= 1_000) return String.format(Locale.ROOT, "%.1fk", v / 1_000.0);
        return String.valueOf(v);
    }

    /** Ellipsise a string down to a pixel width. */
    private static String trim(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        int ellipsis = font.width("...");
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end)) + ellipsis > maxWidth) end--;
        return text.substring(0, end) + "...";
    }
}
