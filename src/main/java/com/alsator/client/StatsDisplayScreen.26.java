/*
 * Supplies the client-side helpers behind a stats display panel screen: text summaries of each
 * source's link state, a setup card telling the player what to do next, compact metric formatting,
 * fill-based drawing primitives, and the state of a train dashboard. All data is read through the
 * panel block entity. For the train dashboard, updateTrainDashboardSnapshot accepts each new
 * server tick once, keeps the previous and current x/z of every train plus the update time, prunes
 * trains that disappeared, and then refreshes the active dimension, drops stale selections and
 * clamps the list scroll offsets, in that order. Scroll clamping and clampY depend on graphTop and
 * graphHeight already being laid out.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.TrainMapData;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Single source of channels, source configs, link hints, the level and train map data; every
     * query in this screen goes through it.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Vertical bounds of the plotting area; clampY keeps points inside them and
     * clampTrainDashboardScroll derives both list heights from graphHeight, so they must be set
     * before either runs.
     */
    private int graphTop, graphHeight;
    /**
     * ARGB colours used by the renderers; the setup card compares its accent against WARN by value
     * to decide the status line colour.
     */
    private int TEXT, DIM, ACCENT, WARN;

    /**
     * Dimension ids from the latest snapshot, rebuilt on every accepted tick; their order sets the
     * cycling order and the last-resort default.
     */
    private final List<String> trainDashboardDimensions;
    /**
     * Empty means no dimension filter, so the unfiltered map data is shown; it must never be null
     * because isEmpty is called on it directly.
     */
    private String trainDashboardActiveDimension;
    /**
     * Index of the first visible row in each list, kept within [0, count - visibleRows] by
     * clampTrainDashboardScroll.
     */
    private int trainDashboardTrainScroll;
    private int trainDashboardStationScroll;
    /**
     * Selections are cleared when the id is missing from the visible data or when the dimension
     * changes.
     */
    private UUID selectedTrainDashboardTrainId;
    private UUID selectedTrainDashboardStationId;
    /**
     * Keyed by the train UUID as a string; each value is a two-element {x, z} world position.
     */
    private final Map<String, float[]> trainDashboardPrevWorld;
    private final Map<String, float[]> trainDashboardCurrWorld;
    private long trainDashboardLastUpdateMs;
    /**
     * Server tick of the last accepted snapshot; repeats of the same tick are ignored so that prev
     * is not overwritten with curr.
     */
    private long trainDashboardSnapshotTick;

    /**
     * With no channels the text only reports link state; otherwise the first channel stands for
     * the whole source, e.g. three channels on a live source give "3 channels | now " plus its
     * formatted latest value.
     */
    private String buildHomeSourceSummary(String sourceId, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) {
            if (isSourceLive(sourceId))
                return "Live link detected | waiting for channels";
            if (hasSnapshotFallbackForSource(sourceId))
                return "Snapshot cached | waiting for live";
            return "Waiting for live data";
        }

        StatsDisplayPanelBE.DataChannel primary = channels.get(0);
        TimeSeriesStore store = primary.getStore();
        // Checked before reading the latest value so an empty store never has its latest value
        // formatted.
        if (store.getSampleCount() == 0)
            return channels.size() + " channels | waiting for samples";
        if (!isSourceLive(sourceId)) {
            return channels.size() + " channels | snapshot "
                    + primary.getStore().getMetricType().formatValue(store.getLatestValue());
        }
        return channels.size() + " channels | now "
                + primary.getStore().getMetricType().formatValue(store.getLatestValue());
    }

    /**
     * Live state takes priority over a cached snapshot, and each of the three states has a bound
     * and an unbound wording.
     */
    private String describeHomeSourceState(String sourceId, boolean boundChannels) {
        if (isSourceLive(sourceId))
            return boundChannels ? "Bound \u2022 Live" : "Live \u2022 ready to bind";
        if (hasSnapshotFallbackForSource(sourceId))
            return boundChannels ? "Bound \u2022 Snapshot only" : "Snapshot cached \u2022 not bound";
        return boundChannels ? "Bound \u2022 waiting for live" : "Not bound \u2022 waiting for live";
    }

    /**
     * Draws a compact setup card explaining what to do next; returns the card height.
     */
    private int renderHomeSetupCard(GuiGraphics g, int x, int y, int w,
            int vTop, int vBottom,
            LinkedHashMap<String, SourceConfig> allConfigs,
            List<Map.Entry<String, SourceConfig>> actives) {
        // The fixed height is returned even when drawing is skipped, so the caller's layout
        // advances by the same amount whether or not the card is on screen.
        final int CARD_H = 62;
        // Culls the card when it lies entirely above vTop or starts at or below vBottom.
        if (y + CARD_H <= vTop || y >= vBottom)
            return CARD_H;

        int liveSources = 0;
        int snapshotSources = 0;
        int boundLive = 0;
        boolean hasUnbound = false;
        boolean hasUnboundSnapshot = false;

        // Counted over every known config; one source can count as both live and snapshot.
        for (Map.Entry<String, SourceConfig> e : allConfigs.entrySet()) {
            String sid = e.getKey();
            if (isSourceLive(sid))
                liveSources++;
            if (hasSnapshotFallbackForSource(sid))
                snapshotSources++;
        }

        // Only bound sources are checked here; hasUnbound means a bound source that is not live,
        // not a source missing from actives.
        for (Map.Entry<String, SourceConfig> e : actives) {
            String sid = e.getKey();
            boolean live = isSourceLive(sid);
            if (live) {
                boundLive++;
            } else {
                hasUnbound = true;
                if (hasSnapshotFallbackForSource(sid))
                    hasUnboundSnapshot = true;
            }
        }

        String headline;
        String detail;
        String action;
        int accent;
        // The first matching case wins: opt-in needed, no configs, nothing bound, a bound source
        // not live, then ready. For example two bound sources, one live and one not live but with
        // a cached snapshot, give "Snapshot fallback active" with the WARN accent.
        if (panel.isStatsDisplayLinkOptInRequired()) {
            String detected = panel.getStatsDisplayLinkHintSourceType();
            headline = detected.isEmpty() ? "Stats Link setup needed" : detected + " needs Stats Link";
            detail = detected.isEmpty() ? "Open the detected source and select Stats Link."
                    : "Open the " + detected + " and select Stats Link.";
            action = "Live data will appear here after the first update.";
            accent = WARN;
        } else if (allConfigs.isEmpty()) {
            headline = "No source linked yet";
            detail = "Connect a Display Link from a supported source block.";
            action = "Then return here to bind the source and choose channels.";
            accent = ACCENT;
        } else if (actives.isEmpty()) {
            headline = "Sources found, nothing bound";
            detail = "Select a source card on the left.";
            action = "Use Add Source on the right to feed this panel.";
            accent = ACCENT;
        } else if (hasUnbound) {
            headline = hasUnboundSnapshot ? "Snapshot fallback active" : "Waiting for live updates";
            detail = hasUnboundSnapshot ? "A bound source lost live updates, but cached data is still visible."
                    : "A bound source exists but has not sent a fresh live update.";
            action = "Reconnect the Display Link or reopen the source if its mode changed.";
            accent = WARN;
        } else {
            headline = "Ready for live editing";
            detail = boundLive > 0 ? boundLive + " bound source(s) are live now." : "Bound sources are waiting for live data.";
            action = "Choose channels, output mode, and behavior on the right.";
            accent = 0xFF00CC66;
        }

        String status = liveSources + " live \u2022 " + snapshotSources + " snapshot \u2022 "
                + actives.size() + " bound";
        // Draws the background, the border, a three-pixel accent bar on the left, then five text
        // rows truncated to w - 18 so they clear the 12-pixel left inset.
        g.fill(x, y, x + w, y + CARD_H, 0xFF181818);
        drawGUIBorder(g, x, y, w, CARD_H, 0xFF334466);
        g.fill(x + 4, y + 4, x + 7, y + CARD_H - 4, accent);
        g.drawString(font, "Setup Status", x + 12, y + 5, ACCENT);
        g.drawString(font, truncate(headline, w - 18), x + 12, y + 18, TEXT);
        g.drawString(font, truncate(detail, w - 18), x + 12, y + 30, DIM);
        g.drawString(font, truncate(action, w - 18), x + 12, y + 41, DIM);
        g.drawString(font, truncate(status, w - 18), x + 12, y + 52, accent == WARN ? WARN : DIM);
        return CARD_H;
    }

    /**
     * Only a speed strictly above 0.01 that is neither waiting for a signal nor stopped counts as
     * moving; the signaling count is appended only when non-zero.
     */
    private String buildHomeTrainStatusSummary(TrainMapData mapData) {
        long moving = mapData.getTrains().stream()
                .filter(train -> train.speed > 0.01f && !train.waitingForSignal && !train.stopped)
                .count();
        long waiting = mapData.getTrains().stream()
                .filter(train -> train.waitingForSignal)
                .count();
        if (waiting > 0)
            return moving + " moving | " + waiting + " signaling";
        return moving + " moving";
    }

    private String getTrainListStateText(TrainMapData.TrainEntry train) {
        if (train.waitingForSignal) {
            // Converts ticks to whole seconds at 20 ticks per second, truncating, so 130 ticks
            // shows "signal 6s"; the max keeps a negative count at zero.
            long waitSecs = Math.max(0L, train.ticksWaitingForSignal / 20L);
            return "signal " + waitSecs + "s";
        }
        if (train.stopped) {
            return train.currentStationName.isEmpty() ? "stopped"
                    : "stopped @ " + train.currentStationName;
        }
        // Speed is taken per tick and multiplied by 20, with the sign dropped, so 0.5 shows "10.0
        // m/s".
        String speed = String.format("%.1f m/s", Math.abs(train.speed) * 20f);
        return train.nextDestination.isEmpty()
                ? "moving | " + speed
                : "moving | " + speed + " | " + train.nextDestination;
    }

    private String getStationListStateText(TrainMapData.StationEntry station, TrainMapData mapData) {
        // Matches by exact station name against every train in mapData, so a train can add to both
        // counts of one station.
        int docked = 0;
        int incoming = 0;
        for (TrainMapData.TrainEntry train : mapData.getTrains()) {
            if (station.name.equals(train.currentStationName))
                docked++;
            if (station.name.equals(train.nextDestination))
                incoming++;
        }
        // Assembling wins over occupied, which wins over incoming; otherwise the station is clear.
        String state = station.assembling ? "assembling"
                : docked > 0 ? "occupied" : incoming > 0 ? "incoming" : "clear";
        return String.format("%s | docked %d | incoming %d", state, docked, incoming);
    }

    /**
     * Uses the level's game time when available; without a level, wall-clock milliseconds divided
     * by 50 give roughly 20 ticks per second.
     */
    private long getGuiRenderTick() {
        if (panel.getLevel() != null)
            return panel.getLevel().getGameTime();
        return System.currentTimeMillis() / 50L;
    }

    /**
     * Bresenham line that stamps a square of side 2 * (thickness / 2) + 1 at each step, so
     * thickness 1 gives 1-pixel dots and 2 or 3 both give 3-pixel squares.
     */
    private void drawThickLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thickness) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int half = thickness / 2;
        while (true) {
            g.fill(x0 - half, y0 - half, x0 + half + 1, y0 + half + 1, color);
            if (x0 == x1 && y0 == y1)
                break;
            // Doubling the error term decides whether to step x, y or both; the loop ends only
            // when the integer steps land exactly on the endpoint.
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    private void drawArc(GuiGraphics g, int cx, int cy, int minR, int maxR,
            double startAngle, double sweep, int segments, int color) {
        drawSmoothArc(g, cx, cy, minR, maxR, startAngle, sweep, segments, color);
    }

    /**
     * Approximates the band between minR and maxR with one axis-aligned rectangle per segment,
     * covering the chord on the middle radius padded by half the band width; angles are in
     * radians. For minR 10 and maxR 16 the chord sits at radius 13, padded by 3.
     */
    private void drawSmoothArc(GuiGraphics g, int cx, int cy, int minR, int maxR,
            double startAngle, double sweep, int segments, int color) {
        // At least one segment, so the division below never divides by zero.
        segments = Math.max(1, segments);
        int radialSpan = Math.max(1, maxR - minR);
        int centerRadius = (minR + maxR) / 2;
        int halfBand = Math.max(1, radialSpan / 2);

        for (int i = 0; i < segments; i++) {
            double a0 = startAngle + (double) i / segments * sweep;
            double a1 = startAngle + (double) (i + 1) / segments * sweep;
            int x0 = cx + (int) (Math.cos(a0) * centerRadius);
            int y0 = cy + (int) (Math.sin(a0) * centerRadius);
            int x1 = cx + (int) (Math.cos(a1) * centerRadius);
            int y1 = cy + (int) (Math.sin(a1) * centerRadius);

            int minX = Math.min(x0, x1) - halfBand;
            int maxX = Math.max(x0, x1) + halfBand + 1;
            int minY = Math.min(y0, y1) - halfBand;
            int maxY = Math.max(y0, y1) + halfBand + 1;
            g.fill(minX, minY, maxX, maxY, color);
        }
    }

    /**
     * Covers the angle range from a0 to a1 with a single padded box.
     */
    private void drawArcSeg(GuiGraphics g, int cx, int cy, int minR, int maxR,
            double a0, double a1, int color) {
        drawSmoothArc(g, cx, cy, minR, maxR, a0, a1 - a0, 1, color);
    }

    /**
     * One-pixel frame drawn inside the w by h rectangle; the right and bottom edges sit at w - 1
     * and h - 1.
     */
    private void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    /**
     * Endpoint order does not matter; fill excludes the larger end, so the line stops one pixel
     * short of it.
     */
    private void hline(GuiGraphics g, int x1, int x2, int y, int c) {
        g.fill(Math.min(x1, x2), y, Math.max(x1, x2), y + 1, c);
    }

    private void vline(GuiGraphics g, int x, int y1, int y2, int c) {
        g.fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2), c);
    }

    /**
     * Keeps y between graphTop + 1 and graphTop + graphHeight - 2, one pixel inside the plot on
     * each side.
     */
    private int clampY(int y) {
        return Math.max(graphTop + 1, Math.min(graphTop + graphHeight - 2, y));
    }

    /**
     * Snaps {@code raw} to the nearest 1/2/5/10 * 10^n step; non-positive input yields 1.
     */
    private static float niceNumber(float raw) {
        if (raw <= 0) return 1f;
        // Example: 27 gives exponent 1 and fraction 2.7, which snaps to 2, so 20; 0.08 gives
        // exponent -2 and fraction 8, which snaps to 10, so 0.1.
        float exp = (float) Math.floor(Math.log10(raw));
        float frac = raw / (float) Math.pow(10, exp);
        float nice;
        if (frac <= 1.5f) nice = 1;
        else if (frac <= 3.5f) nice = 2;
        else if (frac <= 7.5f) nice = 5;
        else nice = 10;
        return nice * (float) Math.pow(10, exp);
    }

    /**
     * Removes characters from the end until the text plus ".." fits, always keeping at least one
     * character, so a very small maxW can still yield text wider than maxW.
     */
    private String truncate(String s, int maxW) {
        if (font.width(s) <= maxW)
            return s;
        while (s.length() > 1 && font.width(s + "..") > maxW)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    /**
     * Returns the first channel whose key ends with the suffix in the map's iteration order, or
     * null when none does.
     */
    private StatsDisplayPanelBE.DataChannel findChannelBySuffix(String suffix) {
        for (var e : panel.getAllChannels().entrySet()) {
            if (e.getKey().endsWith(suffix))
                return e.getValue();
        }
        return null;
    }

    private StatsDisplayPanelBE.DataChannel findSiblingAutoChannel(StatsDisplayPanelBE.DataChannel anchor,
            String suffix) {
        if (anchor == null)
            return null;
        // Tries the exact id "src_<sourceId>_auto_<suffix>" first; the fallback search can return
        // a channel from another source.
        String sourceId = StatsDisplaySettings.extractSourceId(anchor.getId());
        StatsDisplayPanelBE.DataChannel exact = panel.getChannel("src_" + sourceId + "_auto_" + suffix);
        if (exact != null)
            return exact;
        return findChannelBySuffix(suffix);
    }

    /**
     * Thresholds use the absolute value, so negatives keep their sign: 1500 gives "1.5k", -2500
     * gives "-2.5k", 250 gives "250", 12.34 gives "12.3" and 3.14159 gives "3.14".
     */
    private String formatCompact(float val) {
        if (Math.abs(val) >= 1_000_000)
            return String.format("%.1fM", val / 1_000_000f);
        if (Math.abs(val) >= 1000)
            return String.format("%.1fk", val / 1000f);
        if (Math.abs(val) >= 100)
            return String.format("%.0f", val);
        if (Math.abs(val) >= 10)
            return String.format("%.1f", val);
        return String.format("%.2f", val);
    }

    private String formatMetricCompact(MetricType type, float val) {
        // A null type is handled as GENERIC; listed types get a compact number with a unit, and
        // all others use the type's own formatter.
        MetricType resolved = type != null ? type : MetricType.GENERIC;
        return switch (resolved) {
            case STRESS_SU -> formatCompact(val) + " SU";
            case FLUID_MB -> formatCompact(val) + " mB";
            case ENERGY_FE -> formatCompact(val) + " FE";
            case ENERGY_FE_PER_TICK -> formatCompact(val) + " FE/t";
            case ITEM_COUNT, ENGINE_COUNT, REDSTONE_POWER -> formatCompact(val);
            default -> resolved.formatValue(val);
        };
    }

    private void updateTrainDashboardSnapshot(TrainMapData mapData) {
        if (mapData == null)
            return;
        if (mapData.getServerTick() == trainDashboardSnapshotTick)
            return;
        trainDashboardSnapshotTick = mapData.getServerTick();
        long now = System.currentTimeMillis();

        Set<String> seenTrainIds = new HashSet<>();
        for (TrainMapData.TrainEntry train : mapData.getTrains()) {
            String idKey = train.id.toString();
            seenTrainIds.add(idKey);

            // The old current position becomes the previous one; a newly seen train gets prev
            // equal to curr, so it starts with no apparent movement.
            float[] prevCur = trainDashboardCurrWorld.get(idKey);
            trainDashboardPrevWorld.put(idKey, prevCur != null
                    ? new float[] { prevCur[0], prevCur[1] }
                    : new float[] { (float) train.x, (float) train.z });

            trainDashboardCurrWorld.put(idKey, new float[] { (float) train.x, (float) train.z });
        }

        // Drops entries for trains absent from this snapshot so both maps only hold trains that
        // are present.
        trainDashboardCurrWorld.keySet().removeIf(id -> !seenTrainIds.contains(id));
        trainDashboardPrevWorld.keySet().removeIf(id -> !seenTrainIds.contains(id));
        trainDashboardLastUpdateMs = now;

        // The dimension is refreshed first so validation filters by the updated choice; the scroll
        // is then clamped against the counts of the full mapData passed in.
        refreshTrainDashboardDimensionSelection(mapData);
        validateTrainDashboardSelection(mapData);
        clampTrainDashboardScroll(mapData);
    }

    /**
     * Keeps the current dimension if it is still listed, otherwise prefers the panel level's
     * dimension, otherwise takes the first listed one.
     */
    private void refreshTrainDashboardDimensionSelection(TrainMapData mapData) {
        trainDashboardDimensions.clear();
        trainDashboardDimensions.addAll(mapData.getDimensions());
        if (trainDashboardDimensions.isEmpty()) {
            trainDashboardActiveDimension = "";
            return;
        }
        if (!trainDashboardActiveDimension.isEmpty() && trainDashboardDimensions.contains(trainDashboardActiveDimension))
            return;

        if (panel.getLevel() != null) {
            String currentDim = panel.getLevel().dimension().location().toString();
            if (trainDashboardDimensions.contains(currentDim)) {
                trainDashboardActiveDimension = currentDim;
                return;
            }
        }

        trainDashboardActiveDimension = trainDashboardDimensions.get(0);
    }

    /**
     * Returns null when the panel has no map data, and the data filtered to the active dimension
     * when one is set.
     */
    private TrainMapData getTrainDashboardVisibleData() {
        TrainMapData mapData = panel.getTrainMapData();
        if (mapData == null)
            return null;
        return trainDashboardActiveDimension.isEmpty() ? mapData
                : mapData.filterByDimension(trainDashboardActiveDimension);
    }

    /**
     * Steps the active dimension by dir and wraps around; an unknown current dimension counts as
     * index 0, so with three dimensions and dir -1 it goes to index (0 - 1 + 3) % 3 = 2. Scrolls
     * and selections reset because they refer to the old dimension.
     */
    private void cycleTrainDashboardDimension(int dir) {
        if (trainDashboardDimensions.size() <= 1)
            return;
        int idx = trainDashboardDimensions.indexOf(trainDashboardActiveDimension);
        if (idx < 0)
            idx = 0;
        idx = (idx + dir + trainDashboardDimensions.size()) % trainDashboardDimensions.size();
        trainDashboardActiveDimension = trainDashboardDimensions.get(idx);
        trainDashboardTrainScroll = 0;
        trainDashboardStationScroll = 0;
        selectedTrainDashboardTrainId = null;
        selectedTrainDashboardStationId = null;
        TrainMapData mapData = getTrainDashboardVisibleData();
        if (mapData != null)
            clampTrainDashboardScroll(mapData);
    }

    /**
     * Clears each selection whose id is absent from the trains or stations of the active
     * dimension.
     */
    private void validateTrainDashboardSelection(TrainMapData mapData) {
        TrainMapData visible = trainDashboardActiveDimension.isEmpty() ? mapData
                : mapData.filterByDimension(trainDashboardActiveDimension);
        if (visible == null) {
            selectedTrainDashboardTrainId = null;
            selectedTrainDashboardStationId = null;
            return;
        }
        if (selectedTrainDashboardTrainId != null) {
            boolean found = false;
            for (TrainMapData.TrainEntry train : visible.getTrains()) {
                if (train.id.equals(selectedTrainDashboardTrainId)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                selectedTrainDashboardTrainId = null;
        }
        if (selectedTrainDashboardStationId != null) {
            boolean found = false;
            for (TrainMapData.StationEntry station : visible.getStations()) {
                if (station.id.equals(selectedTrainDashboardStationId)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                selectedTrainDashboardStationId = null;
        }
    }

    /**
     * The train list gets half of graphHeight minus a 6-pixel gap, at least 88; stations get the
     * rest; each list loses a 22-pixel header. For graphHeight 200 both lists are 97 tall, showing
     * 3 trains at 22 pixels and 3 stations at 20 pixels, so 10 trains allow a scroll of at most 7.
     */
    private void clampTrainDashboardScroll(TrainMapData mapData) {
        if (mapData == null) {
            trainDashboardTrainScroll = 0;
            trainDashboardStationScroll = 0;
            return;
        }

        int availH = graphHeight;
        int trainH = Math.max(88, (availH - 6) / 2);
        int stationH = availH - trainH - 6;
        int innerH = 22;
        int trainCardH = 22;
        int stationCardH = 20;
        int trainVisible = Math.max(1, (trainH - innerH) / trainCardH);
        int stationVisible = Math.max(1, (stationH - innerH) / stationCardH);
        trainDashboardTrainScroll = Math.max(0,
                Math.min(trainDashboardTrainScroll, Math.max(0, mapData.getTrains().size() - trainVisible)));
        trainDashboardStationScroll = Math.max(0,
                Math.min(trainDashboardStationScroll, Math.max(0, mapData.getStations().size() - stationVisible)));
    }

    /**
     * Scrolls by the smallest amount that brings the selected train into view: with 3 visible
     * rows, scroll 0 and the selection at index 5, the scroll becomes 3.
     */
    private void ensureTrainDashboardTrainVisible(List<TrainMapData.TrainEntry> filteredTrains, int visibleRows,
            UUID selectedId) {
        if (selectedId == null || filteredTrains.isEmpty())
            return;
        for (int i = 0; i < filteredTrains.size(); i++) {
            if (!filteredTrains.get(i).id.equals(selectedId))
                continue;
            if (i < trainDashboardTrainScroll)
                trainDashboardTrainScroll = i;
            else if (i >= trainDashboardTrainScroll + visibleRows)
                trainDashboardTrainScroll = Math.max(0, i - visibleRows + 1);
            return;
        }
    }

    /**
     * Same minimal scrolling as for trains, applied to the station list and its scroll offset.
     */
    private void ensureTrainDashboardStationVisible(List<TrainMapData.StationEntry> filteredStations, int visibleRows,
            UUID selectedId) {
        if (selectedId == null || filteredStations.isEmpty())
            return;
        for (int i = 0; i < filteredStations.size(); i++) {
            if (!filteredStations.get(i).id.equals(selectedId))
                continue;
            if (i < trainDashboardStationScroll)
                trainDashboardStationScroll = i;
            else if (i >= trainDashboardStationScroll + visibleRows)
                trainDashboardStationScroll = Math.max(0, i - visibleRows + 1);
            return;
        }
    }

    /**
     * Vanilla dimensions get fixed names; any other id drops its namespace, splits on underscores
     * and capitalises each word, so "example:sky_islands" gives "Sky Islands". A result with no
     * letters falls back to the full id.
     */
    private String shortTrainDashboardDimensionName(String dim) {
        if (dim == null || dim.isEmpty())
            return "All";
        if (dim.equals("minecraft:overworld"))
            return "Overworld";
        if (dim.equals("minecraft:the_nether"))
            return "Nether";
        if (dim.equals("minecraft:the_end"))
            return "The End";

        int colon = dim.indexOf(':');
        // A colon at the very end leaves the whole id as the raw text.
        String raw = colon >= 0 && colon + 1 < dim.length() ? dim.substring(colon + 1) : dim;
        String[] parts = raw.split("_");
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty())
                continue;
            if (out.length() > 0)
                out.append(' ');
            out.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1)
                out.append(p.substring(1));
        }
        return out.length() > 0 ? out.toString() : dim;
    }

    private boolean matchesTrainDashboardFilter(String stationName, String candidateName) {
        return TrainMapData.matchesStationFilter(stationName, candidateName);
    }

    /**
     * Exact name lookup first, then the first key accepted by TrainMapData.matchesStationFilter,
     * in the map's iteration order, with rawName as the filter.
     */
    private TrainMapData.StationEntry findTrainDashboardStation(Map<String, TrainMapData.StationEntry> stationsByName,
            String rawName) {
        if (rawName == null || rawName.isEmpty())
            return null;
        TrainMapData.StationEntry exact = stationsByName.get(rawName);
        if (exact != null)
            return exact;
        for (Map.Entry<String, TrainMapData.StationEntry> entry : stationsByName.entrySet()) {
            if (matchesTrainDashboardFilter(rawName, entry.getKey()))
                return entry.getValue();
        }
        return null;
    }

    /**
     * A route entry may be a UUID string; a parse failure throws IllegalArgumentException, which
     * is caught, and the lookup then falls back to matching by name.
     */
    private TrainMapData.StationEntry findTrainDashboardRouteStation(
            Map<String, TrainMapData.StationEntry> stationsByName,
            Map<UUID, TrainMapData.StationEntry> stationsById,
            String routeName) {
        if (routeName == null || routeName.isEmpty())
            return null;
        try {
            TrainMapData.StationEntry byId = stationsById.get(UUID.fromString(routeName));
            if (byId != null)
                return byId;
        } catch (IllegalArgumentException ignored) {
        }
        return findTrainDashboardStation(stationsByName, routeName);
    }

}
