/*
 * Draws the home page's train and station preview panels, each a filled, bordered box with a
 * title, a one-line summary and a scrollable list of 16-pixel rows. Both methods follow the same
 * path: fetch the preview list, work out how many rows fit, clamp the panel's scroll field, then
 * draw rows from that offset and add a scrollbar only when the list overflows. The scroll fields
 * and the selected train and station ids are kept across frames and read on every render.
 */
package com.alsator.client;
import com.alsator.train.TrainMapData;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    // Theme colors (ARGB format)
    private int TEXT;
    private int DIM;
    private int ACCENT;

    // Scroll positions of the home page preview lists
    private int homeTrainPreviewScroll;
    /**
     * These offsets are clamped on every render, so an out-of-range value is corrected before any
     * row is read.
     */
    private int homeStationPreviewScroll;

    /**
     * Compared with each entry's id to pick the highlighted row; while null, entry.id.equals
     * returns false, so no row is highlighted.
     */
    private UUID selectedTrainDashboardTrainId;
    private UUID selectedTrainDashboardStationId;

    private void renderHomeTrainPreview(GuiGraphics graphics, TrainMapData data, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -15658715);
        drawGUIBorder(graphics, x, y, width, height, -14013884);
        graphics.drawString(font, "\u00a77Trains", x + 6, y + 4, ACCENT);
        graphics.drawString(font, truncate(buildHomeTrainStatusSummary(data), width - 12), x + 6, y + 14, DIM);
        List<TrainMapData.TrainEntry> trains = getHomePreviewTrains(data);
        int listTop = y + 28;
        int listHeight = height - 30;
        // Each row is 16 pixels tall
        int visibleRows = Math.max(1, listHeight / 16);
        // Example: height 100 gives listHeight 70 and visibleRows 4, so 10 trains allow a scroll
        // of at most 6, showing entries 6 to 9.
        int maxScroll = Math.max(0, trains.size() - visibleRows);
        // Clamping happens before the empty check, so an empty list resets the offset to 0.
        homeTrainPreviewScroll = Math.max(0, Math.min(homeTrainPreviewScroll, maxScroll));
        if (trains.isEmpty()) {
            graphics.drawCenteredString(font, "No trains yet", x + width / 2, y + height / 2 - 4, DIM);
            return;
        }
        // Stops at the end of the list as well, so a short final page draws fewer rows without
        // indexing past the list.
        for (int row = 0; row < visibleRows && row + homeTrainPreviewScroll < trains.size(); row++) {
            TrainMapData.TrainEntry entry = trains.get(row + homeTrainPreviewScroll);
            int rowY = listTop + row * 16;
            boolean selected = entry.id.equals(selectedTrainDashboardTrainId);
            // The hover area ends 5 pixels short of the right edge, leaving that strip for the
            // scrollbar drawn at x + width - 4.
            boolean hovered = mouseX >= x + 1 && mouseX < x + width - 5 && mouseY >= rowY && mouseY < rowY + 16;
            // The fill stops one pixel above the next row, leaving a gap between rows; the
            // selected colour takes precedence over the hover colour.
            graphics.fill(x + 1, rowY, x + width - 5, rowY + 16 - 1,
                    selected ? -14270682 : hovered ? -15000717 : -15329770);
            // State marker: waiting for signal, stopped, or running
            graphics.fill(x + 3, rowY + 3, x + 6, rowY + 16 - 3,
                    entry.waitingForSignal ? -13278 : entry.stopped ? -39356 : ACCENT);
            // The truncation width leaves room for the marker and the text indent at x + 10.
            String label = truncate(entry.name + " - " + getTrainListStateText(entry), width - 16);
            graphics.drawString(font, label, x + 10, rowY + 4, selected ? TEXT : DIM);
        }
        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(graphics, x + width - 4, listTop, 3, listHeight, visibleRows, trains.size(),
                    homeTrainPreviewScroll);
        }
    }

    /**
     * Mirrors the train preview with its own scroll offset and selection. The marker is a 4-pixel
     * square centred in the row, so the label starts one pixel further right and is truncated one
     * pixel shorter.
     */
    private void renderHomeStationPreview(GuiGraphics graphics, TrainMapData data, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -15658715);
        drawGUIBorder(graphics, x, y, width, height, -14013884);
        graphics.drawString(font, "\u00a77Stations", x + 6, y + 4, ACCENT);
        graphics.drawString(font, truncate(buildHomeStationStatusSummary(data), width - 12), x + 6, y + 14, DIM);
        List<TrainMapData.StationEntry> stations = getHomePreviewStations(data);
        int listTop = y + 28;
        int listHeight = height - 30;
        // Each row is 16 pixels tall
        int visibleRows = Math.max(1, listHeight / 16);
        int maxScroll = Math.max(0, stations.size() - visibleRows);
        homeStationPreviewScroll = Math.max(0, Math.min(homeStationPreviewScroll, maxScroll));
        if (stations.isEmpty()) {
            graphics.drawCenteredString(font, "No stations yet", x + width / 2, y + height / 2 - 4, DIM);
            return;
        }
        for (int row = 0; row < visibleRows && row + homeStationPreviewScroll < stations.size(); row++) {
            TrainMapData.StationEntry entry = stations.get(row + homeStationPreviewScroll);
            int rowY = listTop + row * 16;
            boolean selected = entry.id.equals(selectedTrainDashboardStationId);
            boolean hovered = mouseX >= x + 1 && mouseX < x + width - 5 && mouseY >= rowY && mouseY < rowY + 16;
            graphics.fill(x + 1, rowY, x + width - 5, rowY + 16 - 1,
                    selected ? -14270682 : hovered ? -15000717 : -15329770);
            // State marker: assembling or idle
            graphics.fill(x + 3, rowY + 6, x + 7, rowY + 10, entry.assembling ? -13244 : -2232577);
            // The state text also receives the full data, unlike the train rows.
            String label = truncate(entry.name + " - " + getStationListStateText(entry, data), width - 17);
            graphics.drawString(font, label, x + 11, rowY + 4, selected ? TEXT : DIM);
        }
        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(graphics, x + width - 4, listTop, 3, listHeight, visibleRows,
                    stations.size(), homeStationPreviewScroll);
        }
    }

}
