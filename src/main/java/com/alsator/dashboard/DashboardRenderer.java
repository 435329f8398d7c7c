/*
 * Paints the dashboard view into a NativeImage by drawing the background, border, zone tints, main
 * chart, sparklines, corners, header and ticker in that order, with later steps drawing over
 * earlier ones. The zone layout comes from DashboardLayoutEngine.compute and is kept in a static
 * map keyed by block position. A cached layout is reused only when the panel's layout is locked
 * and the image size, chosen main channel and set of channel ids all match. The channels written
 * into the zones decide what each widget shows. Missing corner channels fall back to built-in
 * status indicators. A badge in the header reports how many channels fit on screen.
 */
package com.alsator.dashboard;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.BitmapFont;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders the DASHBOARD display mode -- a multi-widget layout with
 * sparkline zones, corner indicators, header clock, and alert ticker.
 *
 * <h3>Visual Design</h3>
 * <pre>
 * +------------------------------------------------+
 * | Header (HEADER zone)                            |
 * | [Corners] --- [Clock] --- [Corners]             |
 * +--------+--------------------+---------+
 * | Spark  |                    | Spark   |
 * | 1      |   Main Chart       |  2      |
 * | Spark  |                    | Spark   |
 * | 3      |                    |  4      |
 * +--------+--------------------+---------+
 * | Alert Ticker (BOTTOM zone)                      |
 * +------------------------------------------------+
 * </pre>
 *
 * <h3>Performance</h3>
 * <ul>
 * <li>Layout is cached per-panel-position</li>
 * </ul>
 *
 * @see DashboardLayout
 * @see DashboardLayoutEngine
 * @see com.alsator.renderer.TextureGraphRenderer
 */
@OnlyIn(Dist.CLIENT)
public final class DashboardRenderer {

    /**
     * Holds only static methods and is never instantiated.
     */
    private DashboardRenderer() {}

    /** Cached layout (reused only while locked and size, main channel and channel set are unchanged). */
    private record CachedLayout(int width, int height, String mainChannelId, String channelSignature, DashboardLayout layout) {
        /**
         * mainChannelId is never null here, because renderDashboard turns a null setting into an
         * empty string before building or comparing entries.
         */
        private boolean matches(int width, int height, String mainChannelId, String channelSignature) {
            return this.width == width
                    && this.height == height
                    && this.mainChannelId.equals(mainChannelId)
                    && this.channelSignature.equals(channelSignature);
        }
    }

    /**
     * Keyed by the panel's packed block position. Each render replaces its own entry, and only
     * clearLayoutCache removes entries. A concurrent map is used so calls from more than one
     * thread can share the cache.
     */
    private static final Map<Long, CachedLayout> LAYOUT_CACHE = new ConcurrentHashMap<>();

    /**
     * Clear the cached layouts.
     */
    public static void clearLayoutCache() {
        // Forces every panel to recompute its layout on its next render.
        LAYOUT_CACHE.clear();
    }

    /**
     * Render the full Dashboard mode into the given NativeImage.
     */
    public static void renderDashboard(NativeImage image, StatsDisplayPanelBE panel,
                                        List<DataChannel> channels) {
        int W = image.getWidth();
        int H = image.getHeight();
        StatsDisplaySettings settings = panel.getSettings();
        DisplayTheme theme = settings.getDisplayTheme();
        // Normalising null to an empty string lets the cache compare ids with equals.
        String selectedMainChannelId = settings.getDashboardMainChannelId() != null
                ? settings.getDashboardMainChannelId() : "";
        // Ids are sorted, so reordering the channels keeps the signature, but adding, removing or
        // renaming one changes it.
        String channelSignature = buildChannelSignature(channels);

        // 1. Background
        TextureGraphRenderer.fillRect(image, 0, 0, W, H, theme.graphBg);

        // 2. Outer frame with alert glow
        TextureGraphRenderer.drawBorder(image, 0, 0, W, H, 2, theme.border);
        if (channels.stream().anyMatch(DataChannel::isAlertTriggered)) {
            // The sine completes one cycle every 600 ms, so the alpha swings between 105 and 255
            // around 180. At a time that is a multiple of 600 ms the sine is 0 and the alpha is
            // 180.
            int pulse = (int)(180 + 75 * Math.sin(System.currentTimeMillis() / 300.0 * Math.PI));
            // Puts the pulsing alpha in the top byte over a fixed red.
            int alertColor = (pulse << 24) | 0xFF2222;
            TextureGraphRenderer.drawBorder(image, 1, 1, W - 2, H - 2, 2, alertColor);
        }

        // 3. Compute layout (cached)
        long posKey = panel.getBlockPos().asLong();
        CachedLayout cached = LAYOUT_CACHE.get(posKey);
        DashboardLayout layout;

        // The cache is read only while the layout is locked; unlocked panels recompute every frame
        // but still store the result. A reused layout keeps the channel objects assigned when it
        // was built.
        if (settings.isDashboardLayoutLocked()
                && cached != null
                && cached.matches(W, H, selectedMainChannelId, channelSignature)) {
            layout = cached.layout();
        } else {
            layout = DashboardLayoutEngine.compute(W, H, panel, channels);
            LAYOUT_CACHE.put(posKey, new CachedLayout(W, H, selectedMainChannelId, channelSignature, layout));
        }

        // 4. Render zones with background tints and separator lines
        DashboardZone header = layout.getHeaderZone();
        DashboardZone bottom = layout.getBottomZone();
        DashboardZone main = layout.getMainZone();

        // Zone backgrounds -- subtle tint differences for visual hierarchy
        int headerBg = blendColor(theme.graphBg, theme.tabBg, 0.5f);
        // The header sits halfway between the graph background and the tab colour, and the bottom
        // is darkened 15% toward opaque black.
        int bottomBg = blendColor(theme.graphBg, 0xFF000000, 0.15f);
        if (header != null) TextureGraphRenderer.fillRect(image, header.x, header.y, header.width, header.height, headerBg);
        if (bottom != null) TextureGraphRenderer.fillRect(image, bottom.x, bottom.y, bottom.width, bottom.height, bottomBg);
        // Corners get a solid tab-colour backing so their indicators stand out from the header and
        // ticker.
        for (DashboardZone c : layout.getCornerZones()) {
            TextureGraphRenderer.fillRect(image, c.x, c.y, c.width, c.height, theme.tabBg);
        }

        // Zone separator lines (vertical ones only if there are side columns)
        if (header != null) {
            // Drawn along the header's lower edge, which is where the main chart begins.
            TextureGraphRenderer.drawHLine(image, header.x, header.y + header.height, header.width, theme.dim);
        }
        if (bottom != null) {
            TextureGraphRenderer.drawHLine(image, bottom.x, bottom.y, bottom.width, theme.dim);
        }
        // The main zone starts at the header's x when there are no side columns, and 60 or more
        // pixels to the right when there are, so a gap over 10 pixels means the columns exist and
        // need dividers.
        if (main != null && header != null && main.x > header.x + 10) {
            TextureGraphRenderer.drawVLine(image, main.x, main.y, main.height, theme.dim);
            TextureGraphRenderer.drawVLine(image, main.x + main.width, main.y, main.height, theme.dim);
        }

        // Main chart
        if (main != null && main.assignedChannel != null) {
            DataChannel mainCh = main.assignedChannel;

            // Render header for the main zone
            int mainHeaderH = TextureGraphRenderer.renderHeader(
                    image, panel, mainCh, main.x + 4, main.y + 2, main.width - 8,
                    theme, settings);

            // Render graph below header
            int gy = main.y + mainHeaderH + 4;
            // The graph fills what is left below the header, with 4 pixels above it and 2 below.
            int gh = main.height - mainHeaderH - 6;
            // indexOf gives -1 when the assigned channel is not in the current list, for example
            // with a reused cached layout; that case falls back to index 0.
            int chIdx = Math.max(0, channels.indexOf(mainCh));
            TextureGraphRenderer.renderGraph(image, mainCh, chIdx, settings.getGraphType(),
                    main.x + 4, gy, main.width - 8, gh, theme, settings);

            // Value overlay
            if (settings.showValueOverlay()) {
                String val = mainCh.getLabel() + ": " +
                        mainCh.getStore().getMetricType().formatValue(mainCh.getStore().getLatestValue());
                // The text scale grows with width, one step per 80 pixels, within 1..3: a width of
                // 200 gives 2.
                int vScale = Math.max(1, Math.min(3, main.width / 80));
                int vh = BitmapFont.textHeight(vScale);
                // Centres the text band on the graph's middle.
                int vy = gy + gh / 2 - vh / 2 - 2;
                // Keeps the theme background's colour at a fixed 0xCC alpha, so the graph shows
                // faintly through the band.
                int bgColor = 0xCC000000 | (theme.graphBg & 0x00FFFFFF);
                // Converted because the band is written straight to the pixels with setPixelRGBA
                // instead of through the drawing helpers.
                int abgrBg = BitmapFont.argbToAbgr(bgColor);
                // The band is the text height plus 4 pixels and spans the full main width. Each
                // pixel is checked against the image bounds, and the band overwrites the graph
                // beneath it.
                for (int py = vy; py < vy + vh + 4; py++) {
                    for (int px = main.x; px < main.x + main.width; px++) {
                        if (px >= 0 && px < W && py >= 0 && py < H) {
                            image.setPixelRGBA(px, py, abgrBg);
                        }
                    }
                }
                // Placed 2 pixels into the band, centred horizontally over the main zone.
                BitmapFont.drawCentered(image, val, main.x, vy + 2, main.width,
                        theme.text, vScale);
            }
        }

        // Sparklines
        int chIdx = 1; // sparklines show channels 1..N
        // The index starts at 1 because 0 goes to the main chart, and it advances only for filled
        // cells, so it counts shown sparklines rather than list positions.
        for (DashboardZone sz : layout.getSparklineZones()) {
            if (sz.assignedChannel != null) {
                SparklineRenderer.render(image, sz, sz.assignedChannel, chIdx, theme);
                chIdx++;
            } else {
                // Empty sparkline placeholder
                int midY = sz.y + sz.height / 2;
                // An empty cell gets a grid-coloured line across its middle so it still reads as a
                // slot.
                TextureGraphRenderer.drawHLine(image, sz.x + 4, midY, sz.width - 8, theme.grid);
            }
        }

        // Corners
        int alertCount = 0;
        // Counted once here so the bottom-right corner can show it when no channel is assigned
        // there.
        for (DataChannel ch : channels) if (ch.isAlertTriggered()) alertCount++;

        // A corner with an assigned channel shows that channel. Otherwise each position has its
        // own fixed indicator: source status, channel count, data freshness or alert count.
        for (DashboardZone cz : layout.getCornerZones()) {
            if (cz.assignedChannel != null) {
                CornerIndicatorRenderer.render(image, cz, cz.assignedChannel, panel, theme);
            } else {
                // Render special corner types
                switch (cz.type) {
                    // Every corner type is listed, so each channel-less corner draws its built-in
                    // indicator.
                    case CORNER_TL -> CornerIndicatorRenderer.renderSourceStatus(image, cz, panel, theme);
                    case CORNER_TR -> CornerIndicatorRenderer.renderChannelCount(image, cz, channels.size(), theme);
                    case CORNER_BL -> CornerIndicatorRenderer.renderDataFreshness(image, cz, panel, theme);
                    case CORNER_BR -> CornerIndicatorRenderer.renderAlertCount(image, cz, alertCount, theme);
                }
            }
        }

        // 5. Header zone (clock + channel count) with controlled margins
        if (header != null) {
            // Clock in center of header
            long worldTime = panel.getLevel() != null ? panel.getLevel().getDayTime() : 0;

            // Reserve space for corner indicators on left/right
            int headerCornerW = layout.getCornerZones().isEmpty() ? 0 :
                    layout.getCornerZones().get(0).width;
            int clockMargin = 8;
            // The clock is kept clear of the corner squares with an 8-pixel margin on each side. A
            // 492-pixel header with 24-pixel corners gives a clock starting 32 pixels in and 428
            // pixels wide. A missing level shows time 0.
            int clockX = header.x + headerCornerW + clockMargin;
            int clockW = header.width - (headerCornerW + clockMargin) * 2;

            ClockWidget.render(image, clockX, header.y,
                    clockW, header.height,
                    worldTime, settings.getClockFormat(), theme);

            // Channel count indicator on right of header
            int shown = countDisplayedChannels(layout);
            // The badge appears only when some channels have no zone, for example "[5/7]" when 7
            // channels exist and 5 are shown.
            if (channels.size() > shown) {
                String countText = "[" + shown + "/" + channels.size() + "]";
                // Right-aligned 10 pixels to the left of the second corner zone, falling back to
                // the first corner's width.
                int scc = layout.getCornerZones().size() > 1 ? layout.getCornerZones().get(1).width : headerCornerW;
                BitmapFont.drawRight(image, countText,
                        header.x + header.width - scc - 10,
                        header.y + (header.height - BitmapFont.textHeight(1)) / 2,
                        theme.dim, 1);
            }
        }

        // 6. Bottom zone (alert ticker)
        if (bottom != null) {
            // Drawn last, so the ticker paints over anything in the bottom zone, including the
            // bottom corner indicators that overlap it.
            AlertTickerRenderer.render(image, bottom, panel, channels, theme);
        }
    }

    /**
     * Blend two ARGB colors by a factor (0.0 = colorA, 1.0 = colorB).
     */
    static int blendColor(int colorA, int colorB, float factor) {
        // Mixes each channel linearly and drops the fraction. With a red of 200 blended toward 0
        // at factor 0.15, the result is 200 * 0.85 = 170.
        int a = (int) (((colorA >> 24) & 0xFF) * (1 - factor) + ((colorB >> 24) & 0xFF) * factor);
        int r = (int) (((colorA >> 16) & 0xFF) * (1 - factor) + ((colorB >> 16) & 0xFF) * factor);
        int g = (int) (((colorA >> 8) & 0xFF) * (1 - factor) + ((colorB >> 8) & 0xFF) * factor);
        int b = (int) ((colorA & 0xFF) * (1 - factor) + (colorB & 0xFF) * factor);
        // An alpha of 128 or more makes the packed int negative, as usual for ARGB colours.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static String buildChannelSignature(List<DataChannel> channels) {
        List<String> ids = new ArrayList<>(channels.size());
        for (DataChannel channel : channels) {
            ids.add(channel.getId());
        }
        // Sorted so the signature doesn't depend on the order the channels arrive in.
        Collections.sort(ids);
        return String.join("|", ids);
    }

    private static int countDisplayedChannels(DashboardLayout layout) {
        // A set, so a channel that fills more than one zone is counted once.
        HashSet<String> visibleIds = new HashSet<>();
        DashboardZone main = layout.getMainZone();
        if (main != null && main.assignedChannel != null) {
            visibleIds.add(main.assignedChannel.getId());
        }
        for (DashboardZone zone : layout.getSparklineZones()) {
            if (zone.assignedChannel != null) {
                visibleIds.add(zone.assignedChannel.getId());
            }
        }
        for (DashboardZone zone : layout.getCornerZones()) {
            if (zone.assignedChannel != null) {
                visibleIds.add(zone.assignedChannel.getId());
            }
        }
        return visibleIds.size();
    }
}
