/*
 * Draws a client-side train dashboard inside the panel's graph rectangle: a summary line, header
 * controls for render quality and dimension, a map of stations scaled from world X/Z, coloured
 * route lines, and side lists of trains and stations. renderTrainDashboard is the entry point. It
 * reads the visible TrainMapData, builds name and id lookups, computes station pixel positions and
 * groups trains into routes, then passes those shared structures to the map and list renderers.
 * Each header control writes the bounds it was last drawn at into fields, and sets them to zero or
 * off-screen while it is hidden. Train map positions are blended between two stored world
 * snapshots according to the time since the last update.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.TrainMapData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only screen; the annotation keeps this class from being used on the dedicated server
 * side.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    // ===== Panel & Layout =====
    private final StatsDisplayPanelBE panel;
    /**
     * Rectangle that both the populated and the empty dashboard lay themselves out in; every other
     * coordinate in the dashboard is derived from these four values.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // ===== GUI Colours =====
    private int TEXT, DIM, ACCENT;

    // Expand and render-quality buttons
    private int trainExpandBtnW;
    /**
     * Last drawn bounds of the render-quality button; when there is no room for it they are set to
     * -10000 with zero size, so no mouse position can fall inside.
     */
    private int trainQualityBtnX;
    private int trainQualityBtnY;
    private int trainQualityBtnW;
    private int trainQualityBtnH;

    /**
     * Dimensions the dashboard can switch between; the selector arrows are drawn only when this
     * holds more than one entry.
     */
    private final List<String> trainDashboardDimensions;
    private String trainDashboardActiveDimension;
    /**
     * Bounds of the previous-dimension arrow; its width is reset to zero whenever the selector is
     * hidden.
     */
    private int trainDashboardDimPrevX, trainDashboardDimPrevY, trainDashboardDimPrevW, trainDashboardDimPrevH;
    private int trainDashboardDimNextX, trainDashboardDimNextY, trainDashboardDimNextW, trainDashboardDimNextH;
    /**
     * Previous world position {x, z} for each train, keyed by the train UUID's string form; paired
     * with trainDashboardCurrWorld for interpolation.
     */
    private final Map<String, float[]> trainDashboardPrevWorld;
    private final Map<String, float[]> trainDashboardCurrWorld;
    private long trainDashboardLastUpdateMs;
    /**
     * Route colours, cycled by route index, so routes beyond the palette length reuse colours.
     */
    private static final int[] TRAIN_ROUTE_PALETTE;

    /**
     * Resolves the ordered stations a train runs between, in three tiers that each need at least
     * two stations: first the pipe-separated routeKey, then the schedule stop names, and finally a
     * single from/to pair. For example, a routeKey of two parts where only one resolves gives a
     * one-station list, which is cleared before the schedule is tried.
     */
    private List<TrainMapData.StationEntry> resolveTrainDashboardRoute(TrainMapData.TrainEntry train, Map<String, TrainMapData.StationEntry> stationsByName, Map<UUID, TrainMapData.StationEntry> stationsById) {
        List<TrainMapData.StationEntry> route = new ArrayList<>();
        if (train.routeKey != null && !train.routeKey.isEmpty()) {
            String[] parts = train.routeKey.split("\\|");
            for (String part : parts) {
                addTrainDashboardRouteStation(route, findTrainDashboardRouteStation(stationsByName, stationsById, part));
            }
        }
        // A route with fewer than two stations cannot be drawn as a line, so it is discarded and
        // the next source is tried.
        if (route.size() < 2) {
            route.clear();
            for (String stop : train.scheduleStops) {
                addTrainDashboardRouteStation(route, findTrainDashboardStation(stationsByName, stop));
            }
        }
        // Last resort: the segment endpoints, falling back to the previous or current station for
        // the start and to the destination id or name for the end. If both ends are the same
        // station, deduplication leaves one entry.
        if (route.size() < 2) {
            route.clear();
            TrainMapData.StationEntry from = stationsById.get(train.activeSegmentFromId);
            if (from == null) {
                from = stationsById.get(train.previousStationId);
            }
            if (from == null) {
                from = stationsById.get(train.currentStationId);
            }
            TrainMapData.StationEntry to = stationsById.get(train.activeSegmentToId);
            if (to == null) {
                to = stationsById.get(train.destinationStationId);
            }
            if (to == null) {
                to = findTrainDashboardStation(stationsByName, train.nextDestination);
            }
            addTrainDashboardRouteStation(route, from);
            addTrainDashboardRouteStation(route, to);
        }
        return route;
    }

    /**
     * Ignores null lookups and a station equal to the one just added. Only adjacent repeats are
     * dropped, so A, B, A is kept as three entries.
     */
    private void addTrainDashboardRouteStation(List<TrainMapData.StationEntry> route, TrainMapData.StationEntry station) {
        if (station == null) {
            return;
        }
        if (!route.isEmpty() && route.get(route.size() - 1).id.equals(station.id)) {
            return;
        }
        route.add(station);
    }

    /**
     * Linear scan that returns the first station with an exactly matching name; a null or empty
     * name returns null without scanning.
     */
    private UUID findTrainDashboardStationByName(TrainMapData data, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (TrainMapData.StationEntry station : data.getStations()) {
            if (name.equals(station.name)) {
                return station.id;
            }
        }
        return null;
    }

    /**
     * Searches the currently visible data rather than a passed-in map, so it returns null when no
     * data is visible as well as when the id is unknown.
     */
    private TrainMapData.StationEntry findTrainDashboardStationById(UUID id) {
        if (id == null) {
            return null;
        }
        TrainMapData data = getTrainDashboardVisibleData();
        if (data == null) {
            return null;
        }
        for (TrainMapData.StationEntry station : data.getStations()) {
            if (id.equals(station.id)) {
                return station;
            }
        }
        return null;
    }

    /**
     * Blends the two stored snapshots over 100 ms. For example, with previous (0, 0), current (10,
     * 20) and 50 ms elapsed, the factor is 0.5 and the result is (5, 10). Without a current
     * snapshot the train's raw x/z is used. Without a previous one the current position is
     * returned unchanged.
     */
    private float[] getTrainDashboardInterpolatedWorld(TrainMapData.TrainEntry train) {
        String key = train.id.toString();
        float[] current = trainDashboardCurrWorld.get(key);
        if (current == null) {
            return new float[]{(float) train.x, (float) train.z};
        }
        float[] previous = trainDashboardPrevWorld.get(key);
        if (previous == null) {
            return current;
        }
        // The factor is capped at 1, so after 100 ms the train sits on its current position.
        float elapsed = Math.min(1.0f, (System.currentTimeMillis() - trainDashboardLastUpdateMs) / 100.0f);
        return new float[]{previous[0] + (current[0] - previous[0]) * elapsed, previous[1] + (current[1] - previous[1]) * elapsed};
    }

    /**
     * Finds the schedule stop that precedes the train's next destination. A stop matches either
     * through the dashboard filter or when it resolves to a station named exactly like the
     * destination. The first match wins, and an empty schedule, an empty destination or no match
     * returns null.
     */
    private TrainMapData.StationEntry findTrainDashboardPrevStation(TrainMapData.TrainEntry train, Map<String, TrainMapData.StationEntry> stationsByName) {
        if (train.scheduleStops.isEmpty() || train.nextDestination.isEmpty()) {
            return null;
        }
        int destinationIndex = -1;
        for (int i = 0; i < train.scheduleStops.size(); i++) {
            if (matchesTrainDashboardFilter(train.scheduleStops.get(i), train.nextDestination)) {
                destinationIndex = i;
                break;
            }
            TrainMapData.StationEntry entry = findTrainDashboardStation(stationsByName, train.scheduleStops.get(i));
            if (entry != null && train.nextDestination.equals(entry.name)) {
                destinationIndex = i;
                break;
            }
        }
        if (destinationIndex < 0) {
            return null;
        }
        // Wraps around the schedule: with stops [A, B, C] and destination A at index 0, (0 - 1 +
        // 3) % 3 = 2 selects C.
        int prevIndex = (destinationIndex - 1 + train.scheduleStops.size()) % train.scheduleStops.size();
        return findTrainDashboardStation(stationsByName, train.scheduleStops.get(prevIndex));
    }

    /**
     * Progress is the straight-line distance from the start station divided by the segment length,
     * clamped to 0..1; it is not a projection onto the segment. For example, from (0, 0) to (100,
     * 0) with the train at (30, 40) gives 50 / 100 = 0.5. Segments shorter than one block report
     * 0.5.
     */
    private float estimateTrainDashboardProgress(float x, float z, TrainMapData.StationEntry from, TrainMapData.StationEntry to) {
        double length = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
        if (length < 1.0) {
            return 0.5f;
        }
        double projected = Math.sqrt((x - from.x) * (x - from.x) + (z - from.z) * (z - from.z));
        return Math.max(0.0f, Math.min(1.0f, (float) (projected / length)));
    }

    /**
     * Splits the graph area into a map on the left and two stacked lists on the right. For
     * example, width 600 gives rightWidth max(170, min(240, 200)) = 200 and mapWidth 600 - 200 - 6
     * = 394. Height 300 gives each list 147 px, with a 6 px gap between them.
     */
    private void renderTrainDashboard(GuiGraphics g, int mx, int my) {
        TrainMapData data = getTrainDashboardVisibleData();
        if (data == null || data.isEmpty()) {
            // The expand button is not drawn in the empty view, so its width is zeroed to match.
            trainExpandBtnW = 0;
            renderTrainDashboardEmpty(g, mx, my);
            return;
        }
        int left = graphLeft;
        int top = graphTop;
        int width = graphWidth;
        int height = graphHeight;
        int canvasMargin = 6;
        int rightWidth = Math.max(170, Math.min(240, width / 3));
        int mapWidth = width - rightWidth - canvasMargin;
        int sideListHeight = Math.max(88, (height - 6) / 2);
        int stationListHeight = height - sideListHeight - canvasMargin;

        int mapLeft = left;
        int mapTop = top;
        int mapInnerWidth = mapWidth;
        int mapInnerHeight = height;

        int sideLeft = left + mapInnerWidth + canvasMargin;
        int sideTop = top;
        int trainListTop = sideTop;
        int stationListTop = trainListTop + sideListHeight + canvasMargin;

        // When two stations share a name, the later one in the list replaces the earlier, so name
        // lookups see only one of them.
        Map<String, TrainMapData.StationEntry> stationsByName = new HashMap<>();
        for (TrainMapData.StationEntry station : data.getStations()) {
            stationsByName.put(station.name, station);
        }

        // Station positions are inset 8 px on each side, 48 px from the top to clear the header
        // and summary, and 26 px from the bottom.
        Map<UUID, float[]> layout = computeTrainDashboardLayout(data, mapLeft + 8, mapTop + 48, mapInnerWidth - 16, mapInnerHeight - 74);
        Map<String, Integer> routeIndexByKey = new LinkedHashMap<>();
        List<List<String>> routeLabels = new ArrayList<>();
        List<Integer> routeColors = new ArrayList<>();
        Map<String, Integer> trainRouteIndex = new HashMap<>();
        Map<String, List<Integer>> routeEdges = new LinkedHashMap<>();
        // Fills the route index, labels, colours, per-train route index and edge map in place. It
        // must run before the map and train list, which read those collections.
        buildTrainDashboardRoutes(data, stationsByName, routeIndexByKey, routeLabels, routeColors, trainRouteIndex, routeEdges);

        g.drawString(font, "\u00a7lTrain Dashboard", left + 4, top + 4, ACCENT);
        renderTrainQualityToggle(g, mx, my, left, top, width);
        renderTrainDashboardDimensionSelector(g, mx, my, left, top, width);
        renderTrainDashboardSummary(g, data, left, top + 18, width);

        renderTrainDashboardMap(g, data, stationsByName, layout, routeColors, trainRouteIndex, routeEdges, mapLeft, mapTop, mapInnerWidth, mapInnerHeight);
        renderTrainDashboardTrainList(g, data, routeLabels, routeColors, trainRouteIndex, sideLeft, trainListTop, rightWidth, sideListHeight, mx, my);
        renderTrainDashboardStationList(g, data, sideLeft, stationListTop, rightWidth, stationListHeight, mx, my);
    }

    /**
     * Placeholder shown when there is no visible data. It still draws the header controls, so
     * their bounds stay current and the dimension can be changed.
     */
    private void renderTrainDashboardEmpty(GuiGraphics g, int mx, int my) {
        int left = graphLeft;
        int top = graphTop;
        int width = graphWidth;
        int height = graphHeight;
        g.drawString(font, "\u00a7lTrain Dashboard", left + 4, top + 4, ACCENT);
        renderTrainQualityToggle(g, mx, my, left, top, width);
        renderTrainDashboardDimensionSelector(g, mx, my, left, top, width);
        g.fill(left + 12, top + 30, left + width - 12, top + height - 12, 0xFF111125);
        drawGUIBorder(g, left + 12, top + 30, width - 24, height - 42, 0xFF2A2A44);
        g.drawCenteredString(font, "No train network data", left + width / 2, top + height / 2 - 16, DIM);
        g.drawCenteredString(font, "Connect a Display Link from a Train Station", left + width / 2, top + height / 2 + 2, 0xFF444466);
        g.drawCenteredString(font, "The dashboard will show map, trains, and stations here", left + width / 2, top + height / 2 + 16, 0xFF555577);
    }

    /**
     * Places the quality button right-aligned, shifted left of the dimension selector when that is
     * shown, but never right of the horizontal centre. For example, left 0, width 400 and button
     * width 64 gives proposedX 332, which is then capped at 200 - 32 = 168.
     */
    private void renderTrainQualityToggle(GuiGraphics g, int mx, int my, int left, int top, int width) {
        StatsDisplaySettings.TrainMapRenderQuality quality = panel.getSettings().getTrainMapRenderQuality();
        String label = "Panel: " + quality.getDisplayName();
        trainQualityBtnW = Math.max(64, font.width(label) + 12);
        trainQualityBtnH = 14;
        int proposedX = left + width - trainQualityBtnW - 4;
        if (trainDashboardDimensions.size() > 1) {
            String dimension = shortTrainDashboardDimensionName(trainDashboardActiveDimension);
            int dimensionWidth = font.width(dimension) + 18;
            // Reserves the selector's full width (two 14 px arrows, the label and a 6 px gap),
            // plus the button and an 8 px margin.
            int reservedRight = 28 + dimensionWidth + 6 + trainQualityBtnW + 8;
            proposedX = Math.min(proposedX, left + width - reservedRight);
        }
        // Keeps the button clear of the title at the left; if it cannot fit to the right of this
        // point, it is hidden instead of overlapping.
        int minX = left + 88;
        if (proposedX < minX) {
            trainQualityBtnX = -10000;
            trainQualityBtnY = -10000;
            trainQualityBtnW = 0;
            trainQualityBtnH = 0;
            return;
        }
        trainQualityBtnX = Math.max(minX, Math.min(proposedX, left + width / 2 - trainQualityBtnW / 2));
        trainQualityBtnY = top + 2;
        boolean hovered = mx >= trainQualityBtnX && mx < trainQualityBtnX + trainQualityBtnW
                && my >= trainQualityBtnY && my < trainQualityBtnY + trainQualityBtnH;
        g.fill(trainQualityBtnX, trainQualityBtnY, trainQualityBtnX + trainQualityBtnW, trainQualityBtnY + trainQualityBtnH,
                hovered ? 0xCC444488 : 0xCC222244);
        drawGUIBorder(g, trainQualityBtnX, trainQualityBtnY, trainQualityBtnW, trainQualityBtnH,
                quality == StatsDisplaySettings.TrainMapRenderQuality.HIGH ? ACCENT : 0xFF334466);
        g.drawCenteredString(font, label, trainQualityBtnX + trainQualityBtnW / 2, trainQualityBtnY + 3,
                quality == StatsDisplaySettings.TrainMapRenderQuality.HIGH ? TEXT : DIM);
    }

    /**
     * Draws a right-aligned previous-arrow, label, next-arrow group. The next arrow starts at
     * left0 + 14 + 6 + labelWidth, so it ends exactly at left0 + selectorWidth.
     */
    private void renderTrainDashboardDimensionSelector(GuiGraphics g, int mx, int my, int left, int top, int width) {
        if (trainDashboardDimensions.size() <= 1) {
            trainDashboardDimPrevW = 0;
            trainDashboardDimNextW = 0;
            return;
        }
        String label = shortTrainDashboardDimensionName(trainDashboardActiveDimension);
        int labelWidth = font.width(label) + 18;
        int selectorWidth = 28 + labelWidth + 6;
        int left0 = left + width - selectorWidth - 4;
        int y = top + 2;
        trainDashboardDimPrevX = left0;
        trainDashboardDimPrevY = y;
        trainDashboardDimPrevW = 14;
        trainDashboardDimPrevH = 14;
        trainDashboardDimNextX = left0 + 14 + 6 + labelWidth;
        trainDashboardDimNextY = y;
        trainDashboardDimNextW = 14;
        trainDashboardDimNextH = 14;
        boolean prevHovered = mx >= trainDashboardDimPrevX && mx < trainDashboardDimPrevX + trainDashboardDimPrevW
                && my >= trainDashboardDimPrevY && my < trainDashboardDimPrevY + trainDashboardDimPrevH;
        boolean nextHovered = mx >= trainDashboardDimNextX && mx < trainDashboardDimNextX + trainDashboardDimNextW
                && my >= trainDashboardDimNextY && my < trainDashboardDimNextY + trainDashboardDimNextH;
        int labelLeft = trainDashboardDimPrevX + trainDashboardDimPrevW + 6;
        g.fill(labelLeft, y, labelLeft + labelWidth, y + 14, 0x88101020);
        drawGUIBorder(g, labelLeft, y, labelWidth, 14, 0xFF334466);
        g.fill(trainDashboardDimPrevX, y, trainDashboardDimPrevX + trainDashboardDimPrevW, y + 14, prevHovered ? 0xCC444488 : 0xCC222244);
        g.fill(trainDashboardDimNextX, y, trainDashboardDimNextX + trainDashboardDimNextW, y + 14, nextHovered ? 0xCC444488 : 0xCC222244);
        drawGUIBorder(g, trainDashboardDimPrevX, y, trainDashboardDimPrevW, 14, 0xFF334466);
        drawGUIBorder(g, trainDashboardDimNextX, y, trainDashboardDimNextW, 14, 0xFF334466);
        g.drawCenteredString(font, "<", trainDashboardDimPrevX + trainDashboardDimPrevW / 2, y + 3, 0xFFCCCCDD);
        g.drawCenteredString(font, ">", trainDashboardDimNextX + trainDashboardDimNextW / 2, y + 3, 0xFFCCCCDD);
        g.drawCenteredString(font, label, labelLeft + labelWidth / 2, y + 3, ACCENT);
    }

    /**
     * A train counts as moving only above 0.01 speed and when neither waiting for a signal nor
     * stopped. Docked means it has a current station name, so a docked train may also be counted
     * as waiting. The signal count is appended only when it is non-zero.
     */
    private void renderTrainDashboardSummary(GuiGraphics g, TrainMapData data, int left, int top, int width) {
        long moving = data.getTrains().stream().filter(e -> e.speed > 0.01f && !e.waitingForSignal && !e.stopped).count();
        long waiting = data.getTrains().stream().filter(e -> e.waitingForSignal).count();
        long docked = data.getTrains().stream().filter(e -> !e.currentStationName.isEmpty()).count();
        String summary = String.format("\u00a77Stations: \u00a7f%d  \u00a77Trains: \u00a7f%d  \u00a77Moving: \u00a7a%d  \u00a77Docked: \u00a7f%d%s",
                data.getStations().size(), data.getTrains().size(), moving, docked,
                waiting > 0 ? "  \u00a76Signal: " + waiting : "");
        g.drawString(font, summary, left + 4, top, TEXT);
    }

    /**
     * Maps station world X/Z linearly into the given rectangle, with world Z growing downward on
     * screen. Each span is at least 100 blocks and padded by 10% per side. For example, stations
     * at x 0..50 give span 100, so the map covers -10..60, and x = 0 lands at 10/70 of the width.
     */
    private Map<UUID, float[]> computeTrainDashboardLayout(TrainMapData data, int left, int top, int width, int height) {
        Map<UUID, float[]> result = new LinkedHashMap<>();
        List<TrainMapData.StationEntry> stations = data.getStations();
        if (stations.isEmpty()) {
            return result;
        }
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (TrainMapData.StationEntry station : stations) {
            minX = Math.min(minX, station.x);
            maxX = Math.max(maxX, station.x);
            minZ = Math.min(minZ, station.z);
            maxZ = Math.max(maxZ, station.z);
        }
        double spanX = Math.max(100.0, maxX - minX);
        double spanZ = Math.max(100.0, maxZ - minZ);
        double paddingX = spanX * 0.1;
        double paddingZ = spanZ * 0.1;
        double mapMinX = minX - paddingX;
        double mapMaxX = maxX + paddingX;
        double mapMinZ = minZ - paddingZ;
        double mapMaxZ = maxZ + paddingZ;

        Map<UUID, int[]> pixels = new LinkedHashMap<>();
        for (TrainMapData.StationEntry station : stations) {
            int sx = left + (int) ((station.x - mapMinX) / Math.max(1.0, mapMaxX - mapMinX) * Math.max(1, width));
            int sy = top + (int) ((station.z - mapMinZ) / Math.max(1.0, mapMaxZ - mapMinZ) * Math.max(1, height));
            pixels.put(station.id, new int[]{sx, sy});
        }

        // Push overlapping stations apart for a bounded number of passes
        for (int iter = 0; iter < 24; iter++) {
            boolean moved = false;
            for (int i = 0; i < stations.size(); i++) {
                for (int j = i + 1; j < stations.size(); j++) {
                    int[] a = pixels.get(stations.get(i).id);
                    int[] b = pixels.get(stations.get(j).id);
                    int dx = b[0] - a[0];
                    int dy = b[1] - a[1];
                    int distance = (int) Math.sqrt(dx * dx + dy * dy);
                    int minDistance = 16;
                    if (distance < minDistance && distance > 0) {
                        int push = (minDistance - distance) / 2 + 1;
                        // On an axis where the two points are aligned, a is still moved negative
                        // and b positive, so the separation becomes diagonal.
                        int px = dx == 0 ? push : push * Integer.signum(dx);
                        int py = dy == 0 ? push : push * Integer.signum(dy);
                        a[0] -= px;
                        a[1] -= py;
                        b[0] += px;
                        b[1] += py;
                        moved = true;
                    }
                }
            }
            if (!moved) {
                break;
            }
        }

        // Clamps every station to 4 px inside the rectangle; clamping can move pushed-apart
        // stations back toward each other near the edges.
        for (TrainMapData.StationEntry station : stations) {
            int[] point = pixels.get(station.id);
            point[0] = Math.max(left + 4, Math.min(left + width - 4, point[0]));
            point[1] = Math.max(top + 4, Math.min(top + height - 4, point[1]));
            result.put(station.id, new float[]{point[0], point[1]});
        }
        return result;
    }

    /**
     * Assigns each train a route index. Trains with no drawable route and no schedule are skipped.
     * Trains with the same key share an index, and only the first train of a route supplies its
     * labels, colour and edges.
     */
    private void buildTrainDashboardRoutes(TrainMapData data, Map<String, TrainMapData.StationEntry> stationsByName, Map<String, Integer> routeIndexByKey, List<List<String>> routeLabels, List<Integer> routeColors, Map<String, Integer> trainRouteIndex, Map<String, List<Integer>> routeEdges) {
        Map<UUID, TrainMapData.StationEntry> stationsById = new HashMap<>();
        for (TrainMapData.StationEntry station : data.getStations()) {
            stationsById.put(station.id, station);
        }
        for (TrainMapData.TrainEntry train : data.getTrains()) {
            List<TrainMapData.StationEntry> route = resolveTrainDashboardRoute(train, stationsByName, stationsById);
            if (route.size() < 2 && train.scheduleStops.isEmpty()) {
                continue;
            }
            // Key precedence: the train's own routeKey, then the resolved station ids, then the
            // raw schedule stop names joined with pipes.
            String routeKey = train.routeKey != null && !train.routeKey.isEmpty() ? train.routeKey : route.size() >= 2 ? trainDashboardRouteKey(route) : String.join("|", train.scheduleStops);
            Integer routeIndex = routeIndexByKey.get(routeKey);
            if (routeIndex == null) {
                routeIndex = routeLabels.size();
                routeLabels.add(trainDashboardRouteLabels(route, train.scheduleStops));
                // Colours come from the palette in the order routes are first seen.
                routeColors.add(TRAIN_ROUTE_PALETTE[routeIndex % TRAIN_ROUTE_PALETTE.length]);
                routeIndexByKey.put(routeKey, routeIndex);
                if (route.size() >= 2) {
                    addTrainDashboardRouteEdges(routeEdges, route, routeIndex);
                }
            }
            trainRouteIndex.put(train.id.toString(), routeIndex);
        }
    }

    /**
     * Builds the key from station UUIDs, joined with pipes in route order, so the same stations in
     * a different order form a different route.
     */
    private String trainDashboardRouteKey(List<TrainMapData.StationEntry> route) {
        List<String> ids = new ArrayList<>();
        for (TrainMapData.StationEntry station : route) {
            ids.add(station.id.toString());
        }
        return String.join("|", ids);
    }

    /**
     * Fallback stop names are used only when nothing resolved. A one-station route is labelled
     * with that single station's name, even if the schedule lists more stops.
     */
    private List<String> trainDashboardRouteLabels(List<TrainMapData.StationEntry> route, List<String> fallbackStops) {
        if (route.isEmpty()) {
            return new ArrayList<>(fallbackStops);
        }
        List<String> labels = new ArrayList<>();
        for (TrainMapData.StationEntry station : route) {
            labels.add(station.name);
        }
        return labels;
    }

    /**
     * Treats each route as a loop: it adds consecutive pairs plus a closing edge from last to
     * first. A, B, C gives A-B, B-C and C-A. For A, B the closing edge shares the A-B key, so no
     * duplicate is recorded.
     */
    private void addTrainDashboardRouteEdges(Map<String, List<Integer>> routeEdges, List<TrainMapData.StationEntry> route, int routeIndex) {
        TrainMapData.StationEntry previous = null;
        for (TrainMapData.StationEntry station : route) {
            if (previous != null && !previous.id.equals(station.id)) {
                addTrainDashboardEdge(routeEdges, previous.id, station.id, routeIndex);
            }
            previous = station;
        }
        if (route.size() >= 2) {
            TrainMapData.StationEntry first = route.get(0);
            TrainMapData.StationEntry last = route.get(route.size() - 1);
            if (!first.id.equals(last.id)) {
                addTrainDashboardEdge(routeEdges, last.id, first.id, routeIndex);
            }
        }
    }

    private void addTrainDashboardEdge(Map<String, List<Integer>> routeEdges, UUID a, UUID b, int routeIndex) {
        // Orders the two UUIDs with compareTo, so the edge key is the same in either direction.
        String key = a.compareTo(b) <= 0 ? a.toString() + ":" + b.toString() : b.toString() + ":" + a.toString();
        List<Integer> indices = routeEdges.computeIfAbsent(key, k -> new ArrayList<>());
        // Each route index is listed once per edge, so an edge that several routes share holds
        // each of their indices once.
        if (!indices.contains(routeIndex)) {
            indices.add(routeIndex);
        }
    }
}
