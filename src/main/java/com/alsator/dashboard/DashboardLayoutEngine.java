/*
 * Decides whether a stats panel should switch to the dashboard view, and splits its image into
 * pixel zones that each show one channel. shouldActivate looks at the panel's display mode, its
 * size in blocks and how many channels it has; in AUTO mode the thresholds come from the mod's
 * config. compute takes the area inside a margin and lays out a header, a bottom ticker strip,
 * four corners, a main chart and sparkline cells. Sparklines go in two side columns on wide or
 * square areas and in top and bottom strips on narrow ones. It then calls assignChannelsToZones,
 * which writes a channel into each zone object before the zones are wrapped in a DashboardLayout.
 */
package com.alsator.dashboard;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Computes a Dashboard layout (splitting the image into zones)
 * based on available resolution and assigned channels.
 *
 * <h3>Layout Rules</h3>
 * <pre>
 * +------------------------------------------------+
 * | Header (HEADER zone)                            |
 * | [CornerTL] --- Clock --- --- [CornerTR]         |
 * +--------+--------------------+---------+
 * | Spark  |                    | Spark   |
 * | line 1 |     Main Chart     | line 2  |
 * | Spark  |                    | Spark   |
 * | line 3 |                    | line 4  |
 * +--------+--------------------+---------+
 * | Alert Ticker (BOTTOM zone)                      |
 * +------------------------------------------------+
 * </pre>
 *
 * <h3>Adaptive Rules</h3>
 * <ul>
 * <li>Narrow displays (aspect below 0.8): Skip side columns, use top/bottom strips for sparklines.</li>
 * </ul>
 *
 * @see DashboardZone
 * @see DashboardLayout
 */
@OnlyIn(Dist.CLIENT)
public final class DashboardLayoutEngine {

    /** Minimum blocks to use DASHBOARD mode in AUTO mode. */
    public static final int MIN_BLOCKS_THRESHOLD = 6;

    /** Minimum tile dimension to use DASHBOARD mode in AUTO mode. */
    public static final int MIN_DIMENSION = 3;

    // Constant margins
    private static final int MARGIN_RATIO_DIVISOR = 64; // margin = width / MARGIN_RATIO_DIVISOR
    /**
     * Marks the lower edge of the "square" band (0.8 to 1.2) as well as the narrow test, so every
     * area is exactly one of narrow, square or wide.
     */
    private static final float NARROW_ASPECT = 0.8f;    // aspect < this = narrow

    /**
     * Holds only static methods and is never instantiated.
     */
    private DashboardLayoutEngine() {}

    /**
     * Read minimum blocks threshold from config.
     * @return the configured minimum panel blocks for DASHBOARD AUTO mode
     */
    private static int getMinBlocksThreshold() {
        // Read from the config on every call, so a changed setting applies on the next activation
        // check without a restart.
        return ModConfiguration.COMMON.dashboardMinBlocks.get();
    }

    /**
     * Read minimum dimension threshold from config.
     * @return the configured minimum tile dimension for DASHBOARD AUTO mode
     */
    private static int getMinDimension() {
        return ModConfiguration.COMMON.dashboardMinDimension.get();
    }

    /**
     * Determines if Dashboard mode should activate based on the panel configuration
     * and available data channels.
     *
     * @param panel    the display panel block entity
     * @param channels available data channels
     * @return {@code true} if Dashboard layout should be used
     */
    public static boolean shouldActivate(StatsDisplayPanelBE panel, List<DataChannel> channels) {
        // SPECIALIZED and SINGLE always decline, and DASHBOARD uses a fixed rule; any other mode
        // value falls through to the AUTO checks.
        StatsDisplaySettings.DisplayMode mode = panel.getSettings().getDisplayMode();
        int tilesX = panel.getMultiblockWidth();
        int tilesY = panel.getMultiblockHeight();
        // Counts the panel's blocks, for example 3 wide by 2 high gives 6.
        int totalBlocks = tilesX * tilesY;
        int channelCount = channels.size();

        // The size and channel count only feed the debug message here; these modes never activate
        // the dashboard.
        if (mode == StatsDisplaySettings.DisplayMode.SPECIALIZED) {
            org.slf4j.LoggerFactory.getLogger("CreateStats").debug(
                "[Dashboard] shouldActivate=false: mode=SPECIALIZED, {}x{} blocks={} ch={}",
                tilesX, tilesY, totalBlocks, channelCount);
            return false; // Use specialized renderer
        }
        if (mode == StatsDisplaySettings.DisplayMode.SINGLE) {
            org.slf4j.LoggerFactory.getLogger("CreateStats").debug(
                "[Dashboard] shouldActivate=false: mode=SINGLE, {}x{} blocks={} ch={}",
                tilesX, tilesY, totalBlocks, channelCount);
            return false; // Use standard single-channel renderer
        }
        if (mode == StatsDisplaySettings.DisplayMode.DASHBOARD) {
            // Forced DASHBOARD mode ignores the config thresholds: a 2x2 panel with one channel
            // qualifies, while a 3x1 panel does not.
            boolean result = channelCount >= 1 && totalBlocks >= 4;
            org.slf4j.LoggerFactory.getLogger("CreateStats").debug(
                "[Dashboard] shouldActivate={}: mode=DASHBOARD, {}x{} blocks={} ch={}",
                result, tilesX, tilesY, totalBlocks, channelCount);
            return result;
        }

        // AUTO mode
        if (totalBlocks < getMinBlocksThreshold()) {
            // Small panels: standard rendering unless manually overridden
            org.slf4j.LoggerFactory.getLogger("CreateStats").debug(
                "[Dashboard] shouldActivate=false: blocks={}<{}, {}x{} ch={}",
                totalBlocks, getMinBlocksThreshold(), tilesX, tilesY, channelCount);
            return false;
        }
        // In AUTO mode the panel must reach the block threshold, have at least one side of minDim
        // or more, and have two or more channels. With a threshold of 6 and minDim 3, a 3x2 panel
        // with 2 channels activates, but a 2x2 panel is rejected earlier.
        int minDim = getMinDimension();
        boolean result = (tilesX >= minDim || tilesY >= minDim) && channelCount >= 2;
        org.slf4j.LoggerFactory.getLogger("CreateStats").debug(
            "[Dashboard] shouldActivate={}: mode=AUTO, {}x{} blocks={} ch={} minDim={}",
            result, tilesX, tilesY, totalBlocks, channelCount, minDim);
        return result;
    }

    /**
     * Compute the dashboard layout for the given pixel dimensions.
     *
     * @param imgWidth  total image width in pixels
     * @param imgHeight total image height in pixels
     * @param panel     the panel block entity (for settings)
     * @param channels  available data channels
     * @return computed layout with zones
     */
    public static DashboardLayout compute(int imgWidth, int imgHeight,
                                           StatsDisplayPanelBE panel, List<DataChannel> channels) {
        StatsDisplaySettings settings = panel.getSettings();
        List<DashboardZone> zones = new ArrayList<>();

        // Content area after margins
        int margin = Math.max(3, imgWidth / MARGIN_RATIO_DIVISOR) + 2;
        // The margin grows with width: a 512-pixel image gives 512/64 = 8, plus 2 = 10; a
        // 128-pixel image gives max(3, 2) + 2 = 5. ox and oy mark the top-left of the content
        // area.
        int ox = margin;
        int oy = margin;
        int areaW = imgWidth - margin * 2;
        int areaH = imgHeight - margin * 2;

        float aspect = (float) areaW / areaH;
        // Narrow areas (taller than wide by more than 0.8) lose the side columns, and their
        // sparklines move into horizontal strips.
        boolean isNarrow = aspect < NARROW_ASPECT;
        boolean isSquare = aspect >= NARROW_ASPECT && aspect <= 1.2f;

        // Reserve header and bottom areas
        int headerH = clamp(areaH * 10 / 100, 20, 40);
        // The header takes 10% of the content height, clamped to 20..40, and the bottom ticker
        // takes 8%, clamped to 16..32. An area 492 pixels high gives 40 and 32.
        int bottomH = clamp(areaH * 8 / 100, 16, 32);
        // Corners fit inside the header with 4 pixels to spare, capped at 24: a 20-pixel header
        // gives 16, a 40-pixel header gives 24.
        int cornerSize = Math.min(headerH - 4, 24);

        // Sparkline column width
        int sparkW = 0;
        // Side columns need at least 300 pixels of width; otherwise sparkW stays 0 and the main
        // chart spans the full width.
        if (!isNarrow && areaW >= 300) {
            // A square area gives each column 15% of the width and a wide area 20%, clamped to
            // 60..120. A width of 492 when square gives 73; a width of 1000 gives 200, clamped to
            // 120.
            sparkW = clamp(areaW * (isSquare ? 15 : 20) / 100, 60, 120);
        }

        // Header zone
        zones.add(new DashboardZone(DashboardZone.ZoneType.HEADER, ox, oy, areaW, headerH));

        // Bottom zone (alert ticker)
        zones.add(new DashboardZone(DashboardZone.ZoneType.BOTTOM, ox, oy + areaH - bottomH, areaW, bottomH));

        // Corner zones
        zones.add(new DashboardZone(DashboardZone.ZoneType.CORNER_TL, ox + 2, oy + 2, cornerSize, cornerSize));
        // The right corners are placed 2 pixels in from the right edge, mirroring the 2-pixel
        // inset on the left.
        zones.add(new DashboardZone(DashboardZone.ZoneType.CORNER_TR, ox + areaW - cornerSize - 2, oy + 2, cornerSize, cornerSize));
        // The bottom corners start 2 pixels below the top of the BOTTOM zone, so they sit over the
        // ticker strip rather than the main chart.
        zones.add(new DashboardZone(DashboardZone.ZoneType.CORNER_BL, ox + 2, oy + areaH - bottomH + 2, cornerSize, cornerSize));
        zones.add(new DashboardZone(DashboardZone.ZoneType.CORNER_BR, ox + areaW - cornerSize - 2, oy + areaH - bottomH + 2, cornerSize, cornerSize));

        // Main chart area
        int mainX = ox + sparkW;
        int mainY = oy + headerH;
        // Subtracting both columns keeps the main chart centred between them.
        int mainW = areaW - sparkW * 2;
        int mainH = areaH - headerH - bottomH;

        // For narrow displays, sparklines go on top/bottom strips
        int sparkTopH = 0;
        int topCount = 0, botCount = 0;
        if (isNarrow) {
            // In narrow mode each strip row is 10% of the content height, clamped to 40..70
            // pixels.
            sparkTopH = clamp(areaH * 10 / 100, 40, 70);
            // Each strip row holds two sparklines and at most four rows are used. Rows are split
            // top-first: 5 channels give 2 rows (1 top, 1 bottom), 3 channels give 1 top row, and
            // 1 channel gives none.
            int sparkRows = Math.min(4, channels.size() / 2);
            topCount = (sparkRows + 1) / 2;
            botCount = sparkRows / 2;

            // Reserve the top and bottom strips for sparklines
            mainY += topCount * sparkTopH;
            // The main chart shrinks by every strip row and moves down below the top rows, so the
            // strips and the chart never overlap.
            mainH -= topCount * sparkTopH + botCount * sparkTopH;
        }

        // Main chart zone
        zones.add(new DashboardZone(DashboardZone.ZoneType.MAIN, mainX, mainY, mainW, mainH));

        // Sparkline zones
        if (!isNarrow && sparkW > 0) {
            // Left column + right column
            int sparkGap = Math.max(1, (mainH - 8) / 100);
            // sparkGap holds the number of rows per column, one per full 100 pixels of chart
            // height and at least 1. With mainH = 420 that is 412/100 = 4 rows of 103 pixels each.
            int sparkCellH = (mainH - 8) / sparkGap;

            // The left column takes indexes 0..n-1. Since channels are later handed out by index,
            // the whole left column fills before the right one.
            for (int row = 0; row < sparkGap; row++) {
                // Left col
                DashboardZone left = new DashboardZone(DashboardZone.ZoneType.SPARKLINE,
                        ox + 4, mainY + 4 + row * sparkCellH, sparkW - 8, sparkCellH - 4);
                left.sparklineIndex = row;
                zones.add(left);
            }
            for (int row = 0; row < sparkGap; row++) {
                // Right col
                DashboardZone right = new DashboardZone(DashboardZone.ZoneType.SPARKLINE,
                        ox + areaW - sparkW + 4, mainY + 4 + row * sparkCellH, sparkW - 8, sparkCellH - 4);
                // Right-column indexes continue after the left column's, from sparkGap to
                // 2*sparkGap-1.
                right.sparklineIndex = sparkGap + row;
                zones.add(right);
            }
        } else if (isNarrow) {
            // Sparklines on top and bottom strips
            int stripW = (areaW - 8) / 2;
            // Indexes run across each row, left cell then right cell, through the top rows first
            // and then the bottom rows. Each cell is half the width less the 4-pixel gap.
            int idx = 0;
            // Top strip
            for (int i = 0; i < topCount; i++) {
                for (int j = 0; j < 2; j++) {
                    DashboardZone sz = new DashboardZone(DashboardZone.ZoneType.SPARKLINE,
                            ox + 4 + j * (stripW + 4),
                            oy + headerH + i * sparkTopH + 2, stripW - 4, sparkTopH - 4);
                    sz.sparklineIndex = idx++;
                    zones.add(sz);
                }
            }
            // Bottom strip (above ticker)
            for (int i = 0; i < botCount; i++) {
                for (int j = 0; j < 2; j++) {
                    // Bottom rows stack upward from the ticker: row i sits (botCount - i) rows
                    // above it, so the last row touches the BOTTOM zone.
                    DashboardZone sz = new DashboardZone(DashboardZone.ZoneType.SPARKLINE,
                            ox + 4 + j * (stripW + 4),
                            oy + areaH - bottomH - (botCount - i) * sparkTopH + 2,
                            stripW - 4, sparkTopH - 4);
                    sz.sparklineIndex = idx++;
                    zones.add(sz);
                }
            }
        }

        // Assign channels to zones
        assignChannelsToZones(channels, zones, settings);

        // The zones already carry their assigned channels and sparkline indexes at this point.
        return new DashboardLayout(zones);
    }

    /**
     * Assign channels to zones using priority scoring.
     */
    private static void assignChannelsToZones(List<DataChannel> channels,
            List<DashboardZone> zones, StatsDisplaySettings settings) {
        // Sort by priority (descending)
        List<DataChannel> sorted = new ArrayList<>(channels);
        // Sorts a copy, highest score first, so the caller's list keeps its order. The sort is
        // stable, so channels with equal scores keep their input order.
        sorted.sort((a, b) -> Float.compare(
                ChannelPriorityScorer.computePriority(b),
                ChannelPriorityScorer.computePriority(a)));

        // Main chart: manual override or highest priority
        String mainChannelId = settings.getDashboardMainChannelId();
        DataChannel mainChannel = null;
        // An empty id means no override. If no channel has the configured id, the code falls back
        // to the highest-scoring channel. The loop breaks right after removing from the list it
        // iterates, so iteration does not continue over the changed list.
        if (!mainChannelId.isEmpty()) {
            for (DataChannel ch : sorted) {
                if (ch.getId().equals(mainChannelId)) {
                    mainChannel = ch;
                    sorted.remove(ch);
                    break;
                }
            }
        }
        // With no channels at all, mainChannel stays null and the main zone is left without a
        // channel.
        if (mainChannel == null && !sorted.isEmpty()) {
            mainChannel = sorted.remove(0);
        }

        // Assign main zone
        for (DashboardZone z : zones) {
            // Only the first MAIN zone receives the channel; compute creates exactly one.
            if (z.type == DashboardZone.ZoneType.MAIN) {
                z.assignedChannel = mainChannel;
                break;
            }
        }

        // Corner channels: prefer boolean or redstone types
        List<DataChannel> cornerChannels = new ArrayList<>();
        Iterator<DataChannel> it = sorted.iterator();
        // Scans in priority order and pulls out up to four flag or redstone channels. Removing
        // them from sorted keeps them from also appearing as sparklines; channels of other types
        // keep their order.
        while (it.hasNext() && cornerChannels.size() < 4) {
            DataChannel ch = it.next();
            MetricType type = ch.getStore().getMetricType();
            if (type == MetricType.BOOLEAN_FLAG || type == MetricType.REDSTONE_POWER) {
                cornerChannels.add(ch);
                it.remove();
            }
        }
        // Corners take the boolean/redstone channels in order; the rest get no channel
        DashboardZone.ZoneType[] corners = {
            DashboardZone.ZoneType.CORNER_TL, DashboardZone.ZoneType.CORNER_TR,
            DashboardZone.ZoneType.CORNER_BL, DashboardZone.ZoneType.CORNER_BR
        };
        // Corners are filled in the fixed order TL, TR, BL, BR. With two qualifying channels, TL
        // and TR get them and BL and BR are set to null, which makes DashboardRenderer draw its
        // built-in indicators there.
        for (int i = 0; i < corners.length; i++) {
            final int idx = i;
            zones.stream()
                    .filter(z -> z.type == corners[idx])
                    .findFirst()
                    .ifPresent(z -> z.assignedChannel = idx < cornerChannels.size() ? cornerChannels.get(idx) : null);
        }

        // Sparklines: assign remaining sorted channels
        List<DashboardZone> sparkZones = new ArrayList<>();
        for (DashboardZone z : zones) {
            if (z.type == DashboardZone.ZoneType.SPARKLINE) sparkZones.add(z);
        }
        // Sorting by index makes the pairing follow the layout's reading order instead of the
        // order the zones were added.
        sparkZones.sort((a, b) -> Integer.compare(a.sparklineIndex, b.sparklineIndex));

        // Pairs cells and remaining channels in order until either list runs out. Extra channels
        // go unshown, and extra cells are not touched here.
        for (int i = 0; i < sparkZones.size() && i < sorted.size(); i++) {
            sparkZones.get(i).assignedChannel = sorted.get(i);
        }
    }

    private static int clamp(int value, int min, int max) {
        // Returns min when the value is below it and max when above it.
        return Math.max(min, Math.min(max, value));
    }
}
