/*
 * Client-side screen logic for a stats panel, covering a train dashboard and the switches between
 * pages. The dashboard has a station/train map on the left and two scrollable lists on the right,
 * trains on top and stations below. The scroll handler, the click handler and the renderers each
 * rebuild the same layout from graphLeft/graphTop/graphWidth/graphHeight and sort their lists the
 * same way, so a row index means the same entry in every method. They share the scroll offsets and
 * the selected train and station ids: clicks write them, and the renderers clamp the offsets and
 * keep the selected rows in view. The page is chosen by sentinel values of selectedSource.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.train.TrainMapData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The main GUI screen for the Stats Display Panel.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity behind this screen; the factory getters below read their clutch and flywheel
     * link lists from it.
     */
    private final StatsDisplayPanelBE panel;

    // Layout state
    private int selectedSource;
    /**
     * Bounds of the graph area. The dashboard methods here read these fields but never assign
     * them, and every panel rectangle they use is derived from them.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;

    /**
     * Reset to 0 whenever the inventory status page is selected, so that page always opens at its
     * top.
     */
    private int inventoryScrollOffset = 0;
    private int factoryStatusScrollOffset = 0;

    // Theme-derived colors
    private int TEXT;
    /**
     * Theme colours used for text. They are read by every renderer here but assigned elsewhere.
     */
    private int DIM;
    private int ACCENT;

    // Clickable "open full train map" label bounds
    private int trainExpandBtnX;
    /**
     * Rewritten on every map render from the label's measured width, so these bounds always match
     * the label drawn in the last frame.
     */
    private int trainExpandBtnY;
    private int trainExpandBtnW;
    private int trainExpandBtnH;

    /**
     * Index of the first visible row in the sorted train list. It is bounded to
     * 0..trains-visibleRows by the scroll handler and by each render.
     */
    private int trainDashboardTrainScroll;
    private int trainDashboardStationScroll;
    /**
     * Selecting a station from the list or the map clears this id. Selecting a train also sets the
     * station id to that train's current station when one can be found.
     */
    private UUID selectedTrainDashboardTrainId;
    private UUID selectedTrainDashboardStationId;

    // =========================================================================
    //  Train Dashboard
    // =========================================================================

    /**
     * Handle scroll on train dashboard panel.
     */
    private boolean handleTrainDashboardScroll(double x, double y, double delta) {
        // The data may be null, and each limit below checks for that. Clamping first means the
        // wheel step is applied to an offset that is already in range.
        TrainMapData map = getTrainDashboardVisibleData();
        clampTrainDashboardScroll(map);

        int gx = graphLeft;
        int gy = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        // The right column is a third of the width, clamped to 170..240 px. For example gw=600
        // gives 200, gw=900 gives 240 and gw=300 gives 170. The +6/-6 cancel out, so rightX is
        // gx+gw-rightW.
        int rightW = Math.max(170, Math.min(240, gw / 3));
        int rightX = gx + (gw - rightW - 6) + 6;
        // Top panel height is half the height after a 6 px gap, with a minimum of 88. For example
        // gh=206 gives topH=100, bottomY=gy+106 and bottomH=100.
        int topH = Math.max(88, (gh - 6) / 2);
        int bottomY = gy + topH + 6;
        int bottomH = gh - topH - 6;

        // The hit area is the whole top panel, header included. With topH=100, visibleRows is
        // (100-22)/22=3, so 10 trains allow a scroll of up to 7. A positive delta moves the list
        // up, and the (int) cast turns a fractional delta such as 0.5 into no movement.
        if (x >= rightX && x < rightX + rightW && y >= gy && y < gy + topH) {
            int rowH = 22;
            int visibleRows = Math.max(1, (topH - 22) / rowH);
            int maxScroll = map == null ? 0 : Math.max(0, map.getTrains().size() - visibleRows);
            trainDashboardTrainScroll = Math.max(0,
                    Math.min(trainDashboardTrainScroll - (int) delta, maxScroll));
            return true;
        }

        // Same rule for the station panel, with 20 px rows. For example bottomH=100 gives 3
        // visible rows.
        if (x >= rightX && x < rightX + rightW && y >= bottomY && y < bottomY + bottomH) {
            int rowH = 20;
            int visibleRows = Math.max(1, (bottomH - 22) / rowH);
            int maxScroll = map == null ? 0 : Math.max(0, map.getStations().size() - visibleRows);
            trainDashboardStationScroll = Math.max(0,
                    Math.min(trainDashboardStationScroll - (int) delta, maxScroll));
            return true;
        }

        // Returning false means the wheel was outside both lists, so the event is left for other
        // handling.
        return false;
    }

    /**
     * Handle click on train dashboard.
     */
    private boolean handleTrainDashboardClick(double x, double y) {
        TrainMapData map = getTrainDashboardVisibleData();
        // With no trains or stations there is nothing to hit, so the click is not consumed.
        if (map == null || map.isEmpty()) return false;
        clampTrainDashboardScroll(map);

        int gx = graphLeft;
        int gy = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        int rightW = Math.max(170, Math.min(240, gw / 3));
        int mapW = gw - rightW - 6;
        int rightX = gx + mapW + 6;
        int topH = Math.max(88, (gh - 6) / 2);
        int bottomY = gy + topH + 6;
        int bottomH = gh - topH - 6;

        // This sort must match renderTrainDashboardTrainList, or a clicked row would select a
        // different train than the one drawn there. Trains waiting for a signal come first, then
        // stopped trains, then moving ones, each group ordered by lower-cased name.
        List<TrainMapData.TrainEntry> sortedTrains = new ArrayList<>(map.getTrains());
        sortedTrains.sort(java.util.Comparator
                .comparing((TrainMapData.TrainEntry t) ->
                        t.waitingForSignal ? 0 : t.stopped ? 1 : 2)
                .thenComparing(t -> t.name.toLowerCase()));
        // Rows start 18 px below the panel top, under the header, and only whole visible rows take
        // clicks. For example a click at trainListY+50 is row 50/22=2, plus the scroll offset.
        int trainListY = gy + 18;
        int trainRowH = 22;
        int trainRows = Math.max(1, (topH - 22) / trainRowH);
        if (x >= rightX && x < rightX + rightW
                && y >= trainListY && y < trainListY + trainRows * trainRowH) {
            int row = (int) ((y - trainListY) / trainRowH) + trainDashboardTrainScroll;
            if (row >= 0 && row < sortedTrains.size()) {
                TrainMapData.TrainEntry train = sortedTrains.get(row);
                selectedTrainDashboardTrainId = train.id;
                // The station is found by id first and by name as a fallback. It may still end up
                // null, which leaves no station selected.
                selectedTrainDashboardStationId = train.currentStationId != null
                        ? train.currentStationId
                        : findTrainDashboardStationByName(map, train.currentStationName);
                ensureTrainDashboardTrainVisible(sortedTrains, trainRows, train.id);
                return true;
            }
        }

        // Same order as renderTrainDashboardStationList: assembling stations first, then by
        // lower-cased name.
        List<TrainMapData.StationEntry> sortedStations = new ArrayList<>(map.getStations());
        sortedStations.sort(java.util.Comparator
                .comparing((TrainMapData.StationEntry s) -> s.assembling ? 0 : 1)
                .thenComparing(s -> s.name.toLowerCase()));
        int stationListY = bottomY + 18;
        int stationRowH = 20;
        int stationRows = Math.max(1, (bottomH - 22) / stationRowH);
        if (x >= rightX && x < rightX + rightW
                && y >= stationListY && y < stationListY + stationRows * stationRowH) {
            int row = (int) ((y - stationListY) / stationRowH) + trainDashboardStationScroll;
            if (row >= 0 && row < sortedStations.size()) {
                TrainMapData.StationEntry station = sortedStations.get(row);
                selectedTrainDashboardStationId = station.id;
                selectedTrainDashboardTrainId = null;
                ensureTrainDashboardStationVisible(sortedStations, stationRows, station.id);
                return true;
            }
        }

        // When two stations share a name, the later one in the data replaces the earlier one in
        // this map.
        Map<String, TrainMapData.StationEntry> stationsByName = new HashMap<>();
        for (TrainMapData.StationEntry station : map.getStations()) {
            stationsByName.put(station.name, station);
        }
        // Marker positions come from this layout. The inner rectangle passed here has to match the
        // one used when the map is drawn, or hit targets drift away from the drawn markers.
        Map<UUID, float[]> layout = computeTrainDashboardLayout(map,
                gx + 8, gy + 48, mapW - 16, gh - 74);

        // Stations are tested before trains, with radius 8 against 7. A stopped train is drawn
        // exactly on its station, so clicking it on the map selects the station, and the train can
        // only be picked from the list.
        for (TrainMapData.StationEntry station : map.getStations()) {
            float[] pos = layout.get(station.id);
            if (pos != null && Math.sqrt((x - pos[0]) * (x - pos[0]) + (y - pos[1]) * (y - pos[1])) <= 8) {
                selectedTrainDashboardStationId = station.id;
                selectedTrainDashboardTrainId = null;
                ensureTrainDashboardStationVisible(sortedStations, stationRows, station.id);
                return true;
            }
        }

        for (TrainMapData.TrainEntry train : map.getTrains()) {
            int[] pos = getTrainDashboardTrainPixel(train, stationsByName, layout);
            if (pos != null && Math.sqrt((x - pos[0]) * (x - pos[0]) + (y - pos[1]) * (y - pos[1])) <= 7) {
                selectedTrainDashboardTrainId = train.id;
                selectedTrainDashboardStationId = train.currentStationId != null
                        ? train.currentStationId
                        : findTrainDashboardStationByName(map, train.currentStationName);
                ensureTrainDashboardTrainVisible(sortedTrains, trainRows, train.id);
                if (selectedTrainDashboardStationId != null) {
                    ensureTrainDashboardStationVisible(sortedStations, stationRows, selectedTrainDashboardStationId);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Screen position of a train on the dashboard map: at its station when stopped,
     * otherwise interpolated between the segment's stations.
     */
    private int[] getTrainDashboardTrainPixel(TrainMapData.TrainEntry train,
                                              Map<String, TrainMapData.StationEntry> stationsByName,
                                              Map<UUID, float[]> layout) {
        // The target station is chosen in this order: the active segment's end, then the
        // destination id, then a lookup by the next destination's name.
        TrainMapData.StationEntry toStation = findTrainDashboardStationById(train.activeSegmentToId);
        if (toStation == null) {
            toStation = findTrainDashboardStationById(train.destinationStationId);
        }
        if (toStation == null) {
            toStation = findTrainDashboardStation(stationsByName, train.nextDestination);
        }

        // A stopped train is drawn on its current station. That station is found by id, then by
        // name; an empty name or a failed lookup falls back to the target station. If none is
        // found the train is not drawn.
        if (train.stopped) {
            TrainMapData.StationEntry stopStation = findTrainDashboardStationById(train.currentStationId);
            if (stopStation == null) {
                stopStation = train.currentStationName.isEmpty()
                        ? toStation : stationsByName.get(train.currentStationName);
            }
            if (stopStation == null) {
                stopStation = toStation;
            }
            if (stopStation == null) return null;
            float[] pos = layout.get(stopStation.id);
            return pos == null ? null : new int[]{(int) pos[0], (int) pos[1]};
        }

        // The source station is chosen in this order: the active segment's start, then the
        // previous station id, then a lookup from findTrainDashboardPrevStation.
        TrainMapData.StationEntry fromStation = findTrainDashboardStationById(train.activeSegmentFromId);
        if (fromStation == null) {
            fromStation = findTrainDashboardStationById(train.previousStationId);
        }
        if (fromStation == null) {
            fromStation = findTrainDashboardPrevStation(train, stationsByName);
        }

        // The position is interpolated only between two different stations. For example from
        // (100,50), to (200,50) and progress 0.25 give (125,50). Progress is not clamped here.
        if (fromStation != null && toStation != null && !fromStation.id.equals(toStation.id)) {
            float[] from = layout.get(fromStation.id);
            float[] to = layout.get(toStation.id);
            if (from == null || to == null) return null;

            float progress;
            // The stored segment progress is used only when both segment ends are known. Otherwise
            // progress is estimated from the interpolated world position, or set to 0, which
            // places the train on the source station.
            if (train.activeSegmentFromId != null && train.activeSegmentToId != null) {
                progress = train.segmentProgress;
            } else if (train.positionValid) {
                float[] world = getTrainDashboardInterpolatedWorld(train);
                progress = estimateTrainDashboardProgress(world[0], world[1], fromStation, toStation);
            } else {
                progress = 0f;
            }
            return new int[]{
                    (int) (from[0] + (to[0] - from[0]) * progress),
                    (int) (from[1] + (to[1] - from[1]) * progress)
            };
        }

        // With only a target known, the train is drawn on that station's marker.
        if (toStation != null) {
            float[] pos = layout.get(toStation.id);
            return pos == null ? null : new int[]{(int) pos[0], (int) pos[1]};
        }

        return null;
    }

    private void renderTrainDashboardMap(GuiGraphics gfx, TrainMapData map,
                                         Map<String, TrainMapData.StationEntry> stationsByName,
                                         Map<UUID, float[]> layout,
                                         List<Integer> colors, Map<String, Integer> trainColorIndexes,
                                         Map<String, List<Integer>> edgeTrainIndexes,
                                         int mapX, int mapY, int mapW, int mapH) {
        // Drawing order matters: the frame, then edges, stations and trains, so train dots always
        // sit on top of the lines and station squares.
        gfx.fill(mapX, mapY + 28, mapX + mapW, mapY + mapH, 0xFF0D0D20);
        drawGUIBorder(gfx, mapX, mapY + 28, mapW, mapH - 28, 0xFF2A2A44);
        gfx.drawString(font, "\u00a77Map", mapX + 6, mapY + 32, DIM);

        // Edge keys are "fromId:toId"; parallel trains on one edge are offset sideways
        for (var entry : edgeTrainIndexes.entrySet()) {
            // The key is split on ':'. UUID strings contain only hyphens, so a well-formed key
            // yields exactly two parts. A malformed key is logged and skipped on every frame it
            // appears.
            String[] parts = entry.getKey().split(":");
            if (parts.length != 2) continue;
            UUID a;
            UUID b;
            try {
                a = UUID.fromString(parts[0]);
                b = UUID.fromString(parts[1]);
            } catch (IllegalArgumentException e) {
                CreateStats.LOGGER.warn("Skipping malformed train dashboard edge '{}'", entry.getKey());
                continue;
            }
            float[] pa = layout.get(a);
            float[] pb = layout.get(b);
            if (pa == null || pb == null) continue;

            List<Integer> trainIndices = entry.getValue();
            float dx = pb[0] - pa[0];
            float dy = pb[1] - pa[1];
            // Ends less than a pixel apart have no usable direction, and dividing by len would
            // blow up the normal, so the edge is skipped.
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1) continue;
            // (nx, ny) is the unit vector perpendicular to the edge, used to push parallel train
            // lines apart.
            float nx = -dy / len;
            float ny = dx / len;

            // When a train is selected, every other train's line is redrawn with its alpha forced
            // to 0x44, and the selected line is drawn 3 px thick instead of 2.
            int selectedIdx = selectedTrainDashboardTrainId == null
                    ? -1
                    : trainColorIndexes.getOrDefault(selectedTrainDashboardTrainId.toString(), -1);
            for (int i = 0; i < trainIndices.size(); i++) {
                int trainIdx = trainIndices.get(i);
                int color = colors.get(trainIdx);
                if (selectedIdx >= 0 && trainIdx != selectedIdx) {
                    color = (color & 0x00FFFFFF) | 0x44000000;
                }
                // The lines are centred around the edge in 3.5 px steps. Three trains get offsets
                // -3.5, 0 and 3.5; two get -1.75 and 1.75.
                float offset = (i - (trainIndices.size() - 1) / 2.0f) * 3.5f;
                int ox = (int) (nx * offset);
                int oy = (int) (ny * offset);
                drawThickLine(gfx,
                        (int) pa[0] + ox, (int) pa[1] + oy,
                        (int) pb[0] + ox, (int) pb[1] + oy,
                        color, selectedIdx == trainIdx ? 3 : 2);
            }
        }

        for (TrainMapData.StationEntry station : map.getStations()) {
            float[] pos = layout.get(station.id);
            if (pos == null) continue;
            // Assembling stations are yellow and others pale. The selected station uses ACCENT and
            // gets a faint 15x15 halo behind its 7x7 square.
            int color = station.assembling ? 0xFFFFCC44 : 0xFFDDEEFF;
            if (station.id.equals(selectedTrainDashboardStationId)) {
                color = ACCENT;
                gfx.fill((int) pos[0] - 7, (int) pos[1] - 7,
                        (int) pos[0] + 8, (int) pos[1] + 8,
                        (color & 0x00FFFFFF) | 0x22000000);
            }
            gfx.fill((int) pos[0] - 3, (int) pos[1] - 3,
                    (int) pos[0] + 4, (int) pos[1] + 4, color);
            gfx.drawString(font, truncate(station.name, 70), (int) pos[0] + 6, (int) pos[1] - 4,
                    station.id.equals(selectedTrainDashboardStationId) ? TEXT : DIM);
        }

        for (TrainMapData.TrainEntry train : map.getTrains()) {
            int[] pt = getTrainDashboardTrainPixel(train, stationsByName, layout);
            if (pt == null) continue;
            // The line colour comes from the train's colour index modulo the palette size, with a
            // missing index treated as 0. A signal wait or a stop then overrides it, so status
            // colour wins over line colour.
            int color = colors.isEmpty() ? ACCENT
                    : colors.get(trainColorIndexes.getOrDefault(train.id.toString(), 0) % colors.size());
            if (train.waitingForSignal) color = 0xFFFFCC22;
            else if (train.stopped) color = 0xFFFF6644;
            if (train.id.equals(selectedTrainDashboardTrainId)) {
                gfx.fill(pt[0] - 7, pt[1] - 7, pt[0] + 8, pt[1] + 8,
                        (color & 0x00FFFFFF) | 0x22000000);
            }
            gfx.fill(pt[0] - 2, pt[1] - 2, pt[0] + 3, pt[1] + 3, color);
        }

        // "Expand Map" button at the bottom of the map area
        String expandLabel = "[ Open full train map ]";
        // The label's bounds are recorded as it is drawn, 12 px above the map's bottom edge and 10
        // px high, so they follow any change in map size.
        int expandW = font.width(expandLabel);
        trainExpandBtnX = mapX + mapW / 2 - expandW / 2;
        trainExpandBtnY = mapY + mapH - 12;
        trainExpandBtnW = expandW;
        trainExpandBtnH = 10;
        gfx.drawCenteredString(font, "\u00A7e\u00A7n" + expandLabel,
                mapX + mapW / 2, trainExpandBtnY, 0xFFFFCC00);
    }

    /**
     * Render trains list (right panel top half).
     */
    private void renderTrainDashboardTrainList(GuiGraphics gfx, TrainMapData map,
                                               List<List<String>> mapped, List<Integer> colors,
                                               Map<String, Integer> trainColorIndexes,
                                               int x, int y, int w, int h, int mouseX, int mouseY) {
        gfx.fill(x, y, x + w, y + h, 0xFF111125);
        drawGUIBorder(gfx, x, y, w, h, 0xFF2A2A44);
        gfx.drawString(font, "\u00a77Trains", x + 6, y + 4, ACCENT);

        // Sorted exactly as in the click handler, so the rows drawn line up with the rows clicked.
        List<TrainMapData.TrainEntry> trains = new ArrayList<>(map.getTrains());
        trains.sort(java.util.Comparator
                .comparing((TrainMapData.TrainEntry t) ->
                        t.waitingForSignal ? 0 : t.stopped ? 1 : 2)
                .thenComparing(t -> t.name.toLowerCase()));

        int listY = y + 18;
        int rowH = 22;
        int visibleRows = Math.max(1, (h - 22) / rowH);
        int maxScroll = Math.max(0, trains.size() - visibleRows);
        // The selected train is brought into view first, then the offset is clamped. This keeps
        // the result in range even if the list has shrunk since the last frame.
        ensureTrainDashboardTrainVisible(trains, visibleRows, selectedTrainDashboardTrainId);
        trainDashboardTrainScroll = Math.max(0, Math.min(trainDashboardTrainScroll, maxScroll));

        for (int row = 0; row < visibleRows && row + trainDashboardTrainScroll < trains.size(); row++) {
            TrainMapData.TrainEntry train = trains.get(row + trainDashboardTrainScroll);
            int rowTop = listY + row * rowH;
            boolean selected = train.id.equals(selectedTrainDashboardTrainId);
            boolean hovered = mouseX >= x + 1 && mouseX < x + w - 1
                    && mouseY >= rowTop && mouseY < rowTop + rowH;
            int rowBg = selected ? 0xFF263F26
                    : hovered ? 0xFF1B1B73 : 0xFF161616;
            gfx.fill(x + 1, rowTop, x + w - 1, rowTop + rowH - 1, rowBg);
            // A train missing from the colour map, or with an index past the palette, gets an
            // ACCENT stripe.
            int idx = trainColorIndexes.getOrDefault(train.id.toString(), -1);
            gfx.fill(x + 3, rowTop + 3, x + 6, rowTop + rowH - 4,
                    idx >= 0 && idx < colors.size() ? colors.get(idx) : ACCENT);

            // Ticks are divided by 20 to get whole seconds, so 130 ticks shows as "Signal 6s".
            // Speed is treated as blocks per tick, so 0.4 shows as 8.0 m/s.
            String title = train.waitingForSignal ? "Signal " + Math.max(0L, train.ticksWaitingForSignal / 20L) + "s"
                    : train.stopped
                    ? (!train.currentStationName.isEmpty()
                    ? "Stopped @ " + train.currentStationName : "Stopped")
                    : "Moving";
            String sub = title + " | " + String.format("%.1f m/s", Math.abs(train.speed) * 20.0F)
                    + (train.nextDestination.isEmpty() ? "" : " | " + train.nextDestination);
            gfx.drawString(font, truncate(train.name, w - 18), x + 10, rowTop + 3,
                    selected ? TEXT : 0xFFDDDDFF);
            gfx.drawString(font, truncate(sub, w - 18), x + 10, rowTop + 12,
                    selected ? ACCENT : DIM);
        }

        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(gfx, x + w - 4, listY, 3,
                    h - 22, visibleRows, trains.size(), trainDashboardTrainScroll);
        }
    }

    /**
     * Render stations list (right panel bottom half).
     */
    private void renderTrainDashboardStationList(GuiGraphics gfx, TrainMapData map,
                                                 int x, int y, int w, int h, int mouseX, int mouseY) {
        gfx.fill(x, y, x + w, y + h, 0xFF111125);
        drawGUIBorder(gfx, x, y, w, h, 0xFF2A2A44);
        gfx.drawString(font, "\u00a77Stations", x + 6, y + 4, ACCENT);

        // Docked and incoming counts are keyed by station name, so stations with the same name
        // show the same counts.
        Map<String, Integer> docked = new HashMap<>();
        Map<String, Integer> incoming = new HashMap<>();
        for (TrainMapData.TrainEntry train : map.getTrains()) {
            if (!train.currentStationName.isEmpty()) {
                docked.merge(train.currentStationName, 1, Integer::sum);
            }
            if (!train.nextDestination.isEmpty()) {
                incoming.merge(train.nextDestination, 1, Integer::sum);
            }
        }

        List<TrainMapData.StationEntry> stations = new ArrayList<>(map.getStations());
        stations.sort(java.util.Comparator
                .comparing((TrainMapData.StationEntry s) -> s.assembling ? 0 : 1)
                .thenComparing(s -> s.name.toLowerCase()));

        int listY = y + 18;
        int rowH = 20;
        int visibleRows = Math.max(1, (h - 22) / rowH);
        int maxScroll = Math.max(0, stations.size() - visibleRows);
        // As in the train list, the selected station is made visible before the offset is clamped
        // to 0..stations-visibleRows.
        ensureTrainDashboardStationVisible(stations, visibleRows, selectedTrainDashboardStationId);
        trainDashboardStationScroll = Math.max(0, Math.min(trainDashboardStationScroll, maxScroll));

        for (int row = 0; row < visibleRows && row + trainDashboardStationScroll < stations.size(); row++) {
            TrainMapData.StationEntry station = stations.get(row + trainDashboardStationScroll);
            int rowTop = listY + row * rowH;
            boolean selected = station.id.equals(selectedTrainDashboardStationId);
            boolean hovered = mouseX >= x + 1 && mouseX < x + w - 1
                    && mouseY >= rowTop && mouseY < rowTop + rowH;
            int rowBg = selected ? 0xFF263F26
                    : hovered ? 0xFF1B1B73 : 0xFF161616;
            gfx.fill(x + 1, rowTop, x + w - 1, rowTop + rowH - 1, rowBg);
            gfx.fill(x + 4, rowTop + 7, x + 8, rowTop + 11,
                    station.assembling ? 0xFFFFCC44 : 0xFFDDEEFF);
            gfx.drawString(font, truncate(station.name, w - 18), x + 12, rowTop + 3,
                    selected ? TEXT : 0xFFDDDDFF);
            gfx.drawString(font,
                    truncate(String.format("%s | docked %d | incoming %d",
                            station.assembling ? "assembling" : "idle",
                            docked.getOrDefault(station.name, 0),
                            incoming.getOrDefault(station.name, 0)), w - 18),
                    x + 12, rowTop + 11, selected ? ACCENT : DIM);
        }

        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(gfx, x + w - 4, listY, 3,
                    h - 22, visibleRows, stations.size(), trainDashboardStationScroll);
        }
    }

    private void renderTrainDashboardScrollbar(GuiGraphics gfx, int x, int y, int width, int height,
                                               int visibleRows, int totalRows, int scroll) {
        gfx.fill(x, y, x + width, y + height, 0x40FFFFFF);
        // The thumb height is proportional to the visible share, with a minimum of 10 px. For
        // example height 78 with 3 of 12 rows gives 78*3/12=19.
        int barHeight = Math.max(10, height * visibleRows / Math.max(visibleRows, totalRows));
        // The thumb moves over height-barHeight in step with scroll/(total-visible). With scroll 9
        // of a maximum 9 it sits at y+59, the bottom. Math.max(1, ...) prevents division by zero
        // when every row fits.
        int barY = y + (int) ((float) scroll / Math.max(1, totalRows - visibleRows) * Math.max(0, height - barHeight));
        gfx.fill(x, barY, x + width, barY + barHeight, 0xAAFFFFFF);
    }

    /**
     * Each page is identified by a fixed negative value of selectedSource.
     */
    private boolean isFactoryPage() {
        return selectedSource == -3;
    }

    private boolean isInventoryStatusPage() {
        return selectedSource == -7;
    }

    private boolean isFactoryStatusPage() {
        return selectedSource == -8;
    }

    /**
     * The changed flag is taken before the assignment, so widgets are rebuilt only on a real page
     * switch. The scroll reset and the selection calls still run when the same page is selected
     * again.
     */
    private void selectInventoryStatusPage() {
        boolean changed = selectedSource != -7;
        selectedSource = -7;
        inventoryScrollOffset = 0;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * Same sequence as the inventory page, resetting the factory status scroll offset instead.
     */
    private void selectFactoryStatusPage() {
        boolean changed = selectedSource != -8;
        selectedSource = -8;
        factoryStatusScrollOffset = 0;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * Unlike the two status pages, this page keeps no scroll offset here, so nothing is reset
     * besides the page-scoped selection.
     */
    private void selectFactoryPage() {
        boolean changed = selectedSource != -3;
        selectedSource = -3;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * Returns a new list, so callers can change it without altering the panel's own list. The link
     * objects themselves are still shared.
     */
    private java.util.List<StatsDisplayPanelBE.SafetyClutchLink> getFactoryClutchLinks() {
        return new ArrayList<>(panel.getSafetyClutchLinks());
    }

    /**
     * A fresh copy of the panel's flywheel links, with the same sharing as the clutch links above.
     */
    private java.util.List<StatsDisplayPanelBE.KineticFlywheelLink> getFactoryFlywheelLinks() {
        return new ArrayList<>(panel.getKineticFlywheelLinks());
    }
}
