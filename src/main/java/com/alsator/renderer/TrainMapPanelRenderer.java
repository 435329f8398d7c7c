/*
 * Draws a live map of train stations, routes and trains straight into the pixels of a NativeImage
 * for one display panel, in a basic or a high-quality style. Each frame filters the panel's
 * TrainMapData to one dimension and fingerprints it with computeLayoutHash. A CachedTrainLayout is
 * then reused, or rebuilt by computeLayout, which merges stations into group nodes, derives edges
 * from train routes and maps world coordinates into the panel's inner drawing area. The render
 * passes run in a fixed order so later layers paint over earlier ones: backplate and grid, then
 * edges, node markers with labels, trains, and the header last. Per-train state such as positions
 * and speed is resolved against the cached node positions on every frame and never causes a
 * rebuild.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.TrainMapData;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders Train Map layouts entirely in software, drawing directly onto the NativeImage.
 *
 * Computed layouts are cached per panel position and only rebuilt when the map data
 * or the panel bounds change.
 */
@OnlyIn(Dist.CLIENT)
public final class TrainMapPanelRenderer {

    /**
     * One layout per panel block position, shared by both render styles; entries are replaced when
     * the hash or bounds change and are removed only by disposeAll, since the map is private to
     * this class.
     */
    private static final Map<BlockPos, CachedTrainLayout> layoutCache = new HashMap<>();

    /**
     * Route palette indexed by an edge's routeIndex modulo its length, so the ninth distinct route
     * reuses the first colour.
     */
    private static final int[] ROUTE_COLORS = {
        0xFF44AAFF, 0xFF44FF88, 0xFFFFAA44, 0xFFFF44AA,
        0xFF88CCFF, 0xFFAAFF44, 0xFFFF8844, 0xFF44FFCC
    };
    /**
     * Tint mixed into edges that a train is currently travelling and into nodes where trains are
     * docked; also drawn as the docked-node centre dot.
     */
    private static final int ACTIVE_ROUTE = 0xFFFF6644;

    private TrainMapPanelRenderer() {}

    /**
     * Drops every cached layout, so the next render of each panel recomputes from scratch.
     */
    public static void disposeAll() {
        layoutCache.clear();
    }

    /**
     * Basic-style entry point; draws within the rectangle (x, y, w, h) of the image and never
     * clears it first, so the caller supplies the background.
     */
    public static void renderTrainMap(NativeImage image, StatsDisplayPanelBE be, int x, int y, int w, int h,
                                      DisplayTheme theme, StatsDisplaySettings settings) {
        TrainMapData data = be.getTrainMapData();
        if (data == null || data.getStations().isEmpty()) {
            renderNoTrainData(image, x, y, w, h, theme, "");
            return;
        }

        // Only one dimension is drawn per panel, so every count in the header refers to the
        // filtered data rather than to the whole network.
        String dim = selectPanelDimension(be, data);
        TrainMapData filtered = data.filterByDimension(dim);
        if (filtered.getStations().isEmpty()) {
            renderNoTrainData(image, x, y, w, h, theme, dim);
            return;
        }

        // The layout is rebuilt when this fingerprint or any of the four bounds differ from the
        // cached copy; moving trains alone keep the same hash, so node positions stay put between
        // frames.
        int hash = computeLayoutHash(filtered, be.getTrainMapGroups());
        BlockPos pos = be.getBlockPos();
        CachedTrainLayout cached = layoutCache.get(pos);

        // Bounds take part in the check because computeLayout bakes absolute pixel positions into
        // the cached layout.
        if (cached == null || cached.hash != hash || cached.x != x || cached.y != y || cached.w != w || cached.h != h) {
            cached = computeLayout(filtered, be.getTrainMapGroups(), x, y, w, h);
            cached.hash = hash;
            layoutCache.put(pos, cached);
        }

        // Grid first, then edges, nodes, trains and header: each later pass paints over the
        // earlier ones, so labels and train icons stay readable over route lines.
        if (settings.showGrid()) renderGrid(image, x, y, w, h, theme);
        renderRouteEdges(image, filtered, cached, theme);
        renderNodeMarkers(image, filtered, cached, theme);
        renderTrainIcons(image, filtered, cached, theme, be);
        renderHeader(image, x, y, w, theme, dim, filtered.getStations().size(), cached.nodeCount, filtered.getTrains().size(), cached.groupCount);
    }

    /**
     * High-quality entry point; identical data flow to renderTrainMap but it paints its own
     * backplate and uses thicker, blended primitives.
     */
    public static void renderHighQualityTrainMap(NativeImage image, StatsDisplayPanelBE be, int x, int y, int w, int h,
                                                 DisplayTheme theme, StatsDisplaySettings settings) {
        TrainMapData data = be.getTrainMapData();
        if (data == null || data.getStations().isEmpty()) {
            renderNoTrainData(image, x, y, w, h, theme, "");
            return;
        }

        String dim = selectPanelDimension(be, data);
        TrainMapData filtered = data.filterByDimension(dim);
        if (filtered.getStations().isEmpty()) {
            renderNoTrainData(image, x, y, w, h, theme, dim);
            return;
        }

        // The extra multiply-and-add keeps this style's hash different from the basic style's for
        // the same data, so a panel that switches style rebuilds its shared cache entry instead of
        // reusing one built by the other path.
        int hash = computeLayoutHash(filtered, be.getTrainMapGroups()) * 31 + 17;
        BlockPos pos = be.getBlockPos();
        CachedTrainLayout cached = layoutCache.get(pos);

        if (cached == null || cached.hash != hash || cached.x != x || cached.y != y || cached.w != w || cached.h != h) {
            cached = computeLayout(filtered, be.getTrainMapGroups(), x, y, w, h);
            cached.hash = hash;
            layoutCache.put(pos, cached);
        }

        // The backplate is opaque, so it must come before everything else in this pass.
        renderFullscreenStyleBackplate(image, x, y, w, h, theme);
        if (settings.showGrid()) renderHighQualityGrid(image, x, y, w, h, theme);
        renderRouteEdgesHighQuality(image, filtered, cached, theme);
        renderNodeMarkersHighQuality(image, filtered, cached, theme);
        renderTrainIconsHighQuality(image, filtered, cached, theme, be);
        renderHighQualityHeader(image, x, y, w, theme, dim, filtered.getStations().size(), filtered.getTrains().size(), cached.groupCount);
    }

    /**
     * Placeholder when nothing can be drawn; with an empty dimension the first line reads "No
     * Train Data", otherwise e.g. "No Nether Data". Text doubles in size from a width of 256
     * pixels.
     */
    private static void renderNoTrainData(NativeImage image, int x, int y, int w, int h, DisplayTheme theme, String dimension) {
        int scale = w >= 256 ? 2 : 1;
        BitmapFont.drawCentered(image, dimension.isEmpty() ? "No Train Data" : "No " + shortDimensionName(dimension) + " Data", x, y + h / 2 - BitmapFont.textHeight(scale), w, theme.dim, scale);
        BitmapFont.drawCentered(image, "Connect Display Link", x, y + h / 2 + 2, w, theme.text, scale);
        BitmapFont.drawCentered(image, "to a Train Station", x, y + h / 2 + 2 + BitmapFont.textHeight(scale) + 2, w, theme.text, scale);
    }

    /**
     * Basic header. Title on the left, counts right-aligned on the same row; on panels at least
     * 360 wide with 5 stations, 3 nodes, 1 train and no groups the counts read "5 stn | 3 nodes |
     * 1 train", and on narrower panels "3 nodes | 1 trn".
     */
    private static void renderHeader(NativeImage image, int x, int y, int w, DisplayTheme theme,
                                     String dim, int stations, int nodes, int trains, int groups) {
        int headerScale = w >= 256 ? 2 : 1;
        String title = dim.isEmpty() ? "Train Map" : "Train Map - " + shortDimensionName(dim);
        // The group count is appended only when at least one group pattern matched a station.
        String stats = w >= 360
            ? stations + " stn | " + nodes + " nodes | " + trains + " train" + (trains != 1 ? "s" : "")
                + (groups > 0 ? " | " + groups + " grp" : "")
            : nodes + " nodes | " + trains + " trn" + (groups > 0 ? " | " + groups + " grp" : "");
        BitmapFont.drawString(image, title, x + 2, y + 2, theme.border, headerScale);
        BitmapFont.drawRight(image, stats, x + w - 2, y + 2, theme.dim, headerScale);
    }

    /**
     * Prefers the dimension the panel itself sits in when the data has stations there; otherwise
     * takes whatever getDimensions yields first, and returns an empty string when it yields
     * nothing.
     */
    private static String selectPanelDimension(StatsDisplayPanelBE be, TrainMapData data) {
        if (be.getLevel() != null) {
            String localDimension = be.getLevel().dimension().location().toString();
            if (data.getDimensions().contains(localDimension)) {
                return localDimension;
            }
        }
        // Returns on the first iteration, so this picks only the first element in the collection's
        // own iteration order.
        for (String dimension : data.getDimensions()) return dimension;
        return "";
    }

    /**
     * Turns a dimension id into a header label: the three vanilla dimensions get fixed names,
     * others drop the namespace and title-case each underscore-separated word, e.g.
     * "mymod:deep_dark_lands" becomes "Deep Dark Lands".
     */
    private static String shortDimensionName(String dimension) {
        if (dimension == null || dimension.isEmpty()) return "Trains";
        if (dimension.equals("minecraft:overworld")) return "Overworld";
        if (dimension.equals("minecraft:the_nether")) return "Nether";
        if (dimension.equals("minecraft:the_end")) return "The End";

        // A colon as the last character leaves the whole id as the path; if no non-empty word
        // remains after splitting, the raw id is returned unchanged.
        int separator = dimension.indexOf(':');
        String path = separator >= 0 && separator + 1 < dimension.length()
            ? dimension.substring(separator + 1) : dimension;
        String[] parts = path.split("_");
        StringBuilder label = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (!label.isEmpty()) label.append(' ');
            label.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) label.append(part.substring(1));
        }
        return label.isEmpty() ? dimension : label.toString();
    }

    /**
     * Basic grid: faint vertical then horizontal lines blended 9% toward the grid colour, each
     * pixel bounds-checked because the panel rectangle may extend past the image.
     */
    private static void renderGrid(NativeImage image, int x, int y, int w, int h, DisplayTheme theme) {
        // Alpha is masked off since blendPixel keeps the destination alpha and reads only colour
        // channels.
        int gridColor = theme.grid & 0xFFFFFF;
        // Spacing grows with the panel but never drops below 12 pixels, e.g. width 320 gives a
        // 20-pixel step; lines start one step in, so no line lies on the left or top edge.
        int step = Math.max(12, w / 16);
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int gx = x + step; gx < x + w; gx += step) {
            for (int gy = y; gy < y + h; gy++) {
                if (gx >= 0 && gx < imageWidth && gy >= 0 && gy < imageHeight) {
                    image.setPixelRGBA(gx, gy, blendPixel(image.getPixelRGBA(gx, gy), gridColor, 0.09f));
                }
            }
        }
        for (int gy = y + step; gy < y + h; gy += step) {
            for (int gx = x; gx < x + w; gx++) {
                if (gx >= 0 && gx < imageWidth && gy >= 0 && gy < imageHeight) {
                    image.setPixelRGBA(gx, gy, blendPixel(image.getPixelRGBA(gx, gy), gridColor, 0.09f));
                }
            }
        }
    }

    /**
     * Opaque background at 72% brightness of the graph background, a one-pixel border, and a
     * two-pixel accent strip just inside the top edge.
     */
    private static void renderFullscreenStyleBackplate(NativeImage image, int x, int y, int w, int h, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darkenColor(theme.graphBg, 0.72f));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, mixColors(theme.border, theme.accent, 0.18f));
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, Math.max(0, w - 2), 2, mixColors(theme.accent, theme.border, 0.35f));
    }

    /**
     * Like renderGrid but sparser (step at least 14, or w/18), 7% strength, and the lines stop
     * short of the border and the top accent strip.
     */
    private static void renderHighQualityGrid(NativeImage image, int x, int y, int w, int h, DisplayTheme theme) {
        int gridColor = mixColors(theme.grid, theme.accent, 0.12f) & 0xFFFFFF;
        int step = Math.max(14, w / 18);
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int gx = x + step; gx < x + w; gx += step) {
            for (int gy = y + 4; gy < y + h - 2; gy++) {
                if (gx >= 0 && gx < imageWidth && gy >= 0 && gy < imageHeight) {
                    image.setPixelRGBA(gx, gy, blendPixel(image.getPixelRGBA(gx, gy), gridColor, 0.07f));
                }
            }
        }
        for (int gy = y + step; gy < y + h; gy += step) {
            for (int gx = x + 2; gx < x + w - 2; gx++) {
                if (gx >= 0 && gx < imageWidth && gy >= 0 && gy < imageHeight) {
                    image.setPixelRGBA(gx, gy, blendPixel(image.getPixelRGBA(gx, gy), gridColor, 0.07f));
                }
            }
        }
    }

    /**
     * High-quality header: always shows stations and trains, switches to double-size text from
     * width 300, and sits on a translucent band that keeps the background's colour but takes a
     * fixed alpha.
     */
    private static void renderHighQualityHeader(NativeImage image, int x, int y, int w, DisplayTheme theme,
                                                String dim, int stations, int trains, int groups) {
        int headerScale = w >= 300 ? 2 : 1;
        String title = dim.isEmpty() ? "Train Map" : "Train Map - " + shortDimensionName(dim);
        String stats = stations + " stn | " + trains + " train" + (trains == 1 ? "" : "s")
            + (groups > 0 ? " | " + groups + " grp" : "");
        // The band height is the text height plus 6, so it covers the text drawn 3 pixels below
        // its top at any scale.
        TextureGraphRenderer.fillRect(image, x + 2, y + 4, Math.max(0, w - 4), BitmapFont.textHeight(headerScale) + 6, 0x88000000 | (theme.graphBg & 0xFFFFFF));
        BitmapFont.drawString(image, title, x + 6, y + 7, mixColors(theme.text, theme.accent, 0.32f), headerScale);
        BitmapFont.drawRight(image, stats, x + w - 6, y + 7, theme.dim, headerScale);
    }

    // The image pixel is ABGR while the color is ARGB, so red and blue are swapped when blending.
    private static int blendPixel(int current, int color, float alpha) {
        // Linear blend of the colour channels only; the destination alpha byte is copied back
        // unchanged. At alpha 0.09 a channel at 100 moving toward 200 becomes 109, since the int
        // cast truncates.
        int a = (current >> 24) & 0xFF;
        int r = (current >> 16) & 0xFF;
        int g = (current >> 8) & 0xFF;
        int b = current & 0xFF;
        int sr = color & 0xFF;
        int sg = (color >> 8) & 0xFF;
        int sb = (color >> 16) & 0xFF;
        r = (int)(r + (sr - r) * alpha);
        g = (int)(g + (sg - g) * alpha);
        b = (int)(b + (sb - b) * alpha);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Basic edge pass: one to three parallel one-pixel lines per edge depending on how often
     * routes traverse it, plus moving pulses on edges that trains are currently travelling.
     */
    private static void renderRouteEdges(NativeImage image, TrainMapData data, CachedTrainLayout cached, DisplayTheme theme) {
        if (cached.edges.isEmpty()) return;
        Map<String, Integer> activeEdges = computeActiveEdgeCounts(data, cached);

        for (EdgeInfo edge : cached.edges) {
            int[] pointA = cached.positions.get(edge.a);
            int[] pointB = cached.positions.get(edge.b);
            if (pointA == null || pointB == null) continue;

            // buildEdges numbers routes from zero in first-seen order, so the palette colour is
            // fixed by the order trains appear in the data.
            int color = edge.routeIndex >= 0 ? ROUTE_COLORS[edge.routeIndex % ROUTE_COLORS.length] : mixColors(theme.border, theme.dim, 0.35f);
            // An edge traversed more than once, such as a shared track or a two-stop route that
            // runs there and back, is tinted toward the theme accent.
            if (edge.routeCount > 1) color = mixColors(color, theme.accent, 0.35f);
            int activeCount = activeEdges.getOrDefault(edge.key, 0);
            if (activeCount > 0) color = mixColors(color, ACTIVE_ROUTE, 0.65f);

            drawWeightedLine(image, pointA[0], pointA[1], pointB[0], pointB[1], color, edge.routeCount);
            if (activeCount > 0) {
                drawRoutePulse(image, pointA[0], pointA[1], pointB[0], pointB[1], color, edge, activeCount, data.getServerTick());
            }
        }
    }

    /**
     * High-quality edge pass: each edge gets a wide darkened underlay, a narrower coloured core,
     * beads along its length, and pulses when active.
     */
    private static void renderRouteEdgesHighQuality(NativeImage image, TrainMapData data, CachedTrainLayout cached, DisplayTheme theme) {
        if (cached.edges.isEmpty()) return;
        Map<String, Integer> activeEdges = computeActiveEdgeCounts(data, cached);

        for (EdgeInfo edge : cached.edges) {
            int[] pointA = cached.positions.get(edge.a);
            int[] pointB = cached.positions.get(edge.b);
            if (pointA == null || pointB == null) continue;

            int baseColor = edge.routeIndex >= 0 ? ROUTE_COLORS[edge.routeIndex % ROUTE_COLORS.length] : mixColors(theme.border, theme.dim, 0.35f);
            int activeCount = activeEdges.getOrDefault(edge.key, 0);
            int color = baseColor;
            if (edge.routeCount > 1) color = mixColors(color, theme.accent, 0.28f);
            if (activeCount > 0) color = mixColors(color, ACTIVE_ROUTE, 0.55f);

            // Underlay width is routeCount plus 3 capped at 5 and the core is routeCount plus 1
            // capped at 3; for routeCount 1 that is width 4 (disc radius 2) under width 2 (radius
            // 1).
            drawWideLine(image, pointA[0], pointA[1], pointB[0], pointB[1], darkenColor(color, 0.45f), Math.min(5, edge.routeCount + 3));
            drawWideLine(image, pointA[0], pointA[1], pointB[0], pointB[1], color, Math.min(3, edge.routeCount + 1));
            drawRouteBeads(image, pointA[0], pointA[1], pointB[0], pointB[1], color, edge, data.getServerTick(), activeCount);

            if (activeCount > 0) {
                drawRoutePulse(image, pointA[0], pointA[1], pointB[0], pointB[1], color, edge, activeCount, data.getServerTick());
            }
        }
    }

    /**
     * Basic node pass: draws every node marker in layout order, then places labels greedily by
     * priority so important labels claim space before others.
     */
    private static void renderNodeMarkers(NativeImage image, TrainMapData data, CachedTrainLayout cached, DisplayTheme theme) {
        Map<UUID, Integer> docked = computeDockedCounts(data, cached);
        List<LabelCandidate> labels = new ArrayList<>();
        for (UUID nodeId : cached.nodeOrder) {
            NodeInfo node = cached.nodes.get(nodeId);
            int[] position = cached.positions.get(nodeId);
            if (node == null || position == null) continue;

            int dockedCount = docked.getOrDefault(nodeId, 0);
            // Radius example: a group node on a 512-wide panel with degree 3 and a docked train
            // gets 6 + 1 + 1 + 1 = 9.
            int radius = node.group ? 6 : 4;
            if (cached.w >= 512) radius += 1;
            if (node.degree >= 3) radius += 1;
            if (dockedCount > 0) radius += 1;
            int color = node.group ? theme.accent : (node.assembling ? 0xFFFFCC44 : 0xFFDDEEFF);
            if (node.degree >= 3) color = mixColors(color, theme.border, 0.35f);
            if (dockedCount > 0) color = mixColors(color, ACTIVE_ROUTE, 0.6f);

            if (dockedCount > 0) {
                drawDockedHalo(image, position[0], position[1], radius + 3, ACTIVE_ROUTE, data.getServerTick(), dockedCount);
            }
            fillCircle(image, position[0], position[1], radius + 1, darkenColor(color, 0.72f));
            fillCircle(image, position[0], position[1], radius, color);
            fillCircle(image, position[0], position[1], Math.max(1, radius - 2), darkenColor(theme.graphBg, node.group ? 0.70f : 0.84f));
            if (dockedCount > 0) fillCircle(image, position[0], position[1], Math.max(1, radius / 3), ACTIVE_ROUTE);

            // Groups outrank everything, then docked trains, connectivity and assembling; a plain
            // station of degree 2 with one docked train scores 250 + 80 = 330.
            int priority = (node.group ? 1000 : 0) + dockedCount * 250 + node.degree * 40 + (node.assembling ? 20 : 0);
            labels.add(new LabelCandidate(formatNodeLabel(node, cached.nodeCount > 16), position[0], position[1] + radius + 4, node.group ? mixColors(theme.accent, 0xFFFFFFFF, 0.2f) : theme.text, priority, node.group));
        }

        // Descending priority, so the overlap test in the loop below favours higher-priority
        // labels.
        labels.sort((a, b) -> Integer.compare(b.priority, a.priority));
        // Label budget grows with groups and width but is at least 6; e.g. 20 candidates, 2 groups
        // and width 420 allow max(6, min(20, 2 + 4 + 3)) = 9.
        int maxLabels = Math.max(6, Math.min(labels.size(), cached.groupCount + 4 + Math.max(2, cached.w / 140)));
        List<int[]> occupiedBoxes = new ArrayList<>();
        int rendered = 0;

        for (LabelCandidate label : labels) {
            // Emphasized labels, which here means group nodes, ignore the budget but still give
            // way to overlaps; they also count toward rendered.
            if (rendered >= maxLabels && !label.emphasized) continue;
            int textWidth = BitmapFont.measureString(label.text, 1);
            int lx = label.centerX - textWidth / 2;
            int ly = label.baseY;
            // Labels are clamped into the inner drawing area, so a label near an edge shifts
            // sideways or upward rather than spilling over the header.
            lx = Math.max(cached.drawX, Math.min(cached.drawX + cached.drawW - textWidth - 2, lx));
            ly = Math.max(cached.drawY, Math.min(cached.drawY + cached.drawH - BitmapFont.textHeight(1) - 2, ly));

            int[] bounds = { lx - 2, ly - 1, lx + textWidth + 2, ly + BitmapFont.textHeight(1) + 1 };
            // A label whose padded box touches an already placed box is dropped, not moved.
            if (intersectsAny(bounds, occupiedBoxes)) continue;

            occupiedBoxes.add(bounds);
            TextureGraphRenderer.fillRect(image, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0xBB000000 | (theme.graphBg & 0xFFFFFF));
            BitmapFont.drawString(image, label.text, lx, ly, label.color, 1);
            rendered++;
        }
    }

    /**
     * High-quality node pass: larger markers with a soft outer ring; docked trains show a bigger
     * halo but do not enlarge the marker, and nodes with docked trains also count as emphasized
     * labels.
     */
    private static void renderNodeMarkersHighQuality(NativeImage image, TrainMapData data, CachedTrainLayout cached, DisplayTheme theme) {
        Map<UUID, Integer> docked = computeDockedCounts(data, cached);
        List<LabelCandidate> labels = new ArrayList<>();

        for (UUID nodeId : cached.nodeOrder) {
            NodeInfo node = cached.nodes.get(nodeId);
            int[] position = cached.positions.get(nodeId);
            if (node == null || position == null) continue;

            int dockedCount = docked.getOrDefault(nodeId, 0);
            // Radius example: a group node on a 384-wide panel with degree 3 gets 7 + 1 + 1 = 9,
            // to which the fills add a 2-pixel outline.
            int radius = node.group ? 7 : 5;
            if (cached.w >= 384) radius += 1;
            if (node.degree >= 3) radius += 1;

            int baseColor = node.group ? mixColors(theme.accent, theme.text, 0.16f) : (node.assembling ? 0xFFFFCC44 : 0xFFDDEEFF);
            int color = baseColor;
            if (dockedCount > 0) {
                color = mixColors(color, ACTIVE_ROUTE, 0.42f);
                drawDockedHalo(image, position[0], position[1], radius + 5, ACTIVE_ROUTE, data.getServerTick(), dockedCount);
            }

            drawBlendedCircleRing(image, position[0], position[1], radius + 1, radius + 4, color, 0.22f);
            fillCircle(image, position[0], position[1], radius + 2, darkenColor(color, 0.48f));
            fillCircle(image, position[0], position[1], radius, color);
            fillCircle(image, position[0], position[1], Math.max(2, radius - 3), darkenColor(theme.graphBg, node.group ? 0.58f : 0.76f));
            if (dockedCount > 0) fillCircle(image, position[0], position[1], Math.max(1, radius / 3), ACTIVE_ROUTE);

            // Same ordering idea as the basic pass with larger weights; a plain station of degree
            // 2 with one docked train scores 300 + 120 = 420.
            int priority = (node.group ? 1200 : 0) + dockedCount * 300 + node.degree * 60 + (node.assembling ? 30 : 0);
            labels.add(new LabelCandidate(formatNodeLabel(node, cached.nodeCount > 24), position[0], position[1] + radius + 5, node.group ? mixColors(theme.accent, 0xFFFFFFFF, 0.28f) : theme.text, priority, node.group || dockedCount > 0));
        }

        labels.sort((a, b) -> Integer.compare(b.priority, a.priority));
        // At least 8 labels; e.g. 30 candidates, 1 group and width 440 allow max(8, min(30, 1 + 6
        // + 4)) = 11.
        int maxLabels = Math.max(8, Math.min(labels.size(), cached.groupCount + 6 + Math.max(3, cached.w / 110)));
        List<int[]> occupiedBoxes = new ArrayList<>();
        int rendered = 0;

        for (LabelCandidate label : labels) {
            if (rendered >= maxLabels && !label.emphasized) continue;
            int textWidth = BitmapFont.measureString(label.text, 1);
            int lx = label.centerX - textWidth / 2;
            int ly = label.baseY;
            lx = Math.max(cached.drawX, Math.min(cached.drawX + cached.drawW - textWidth - 2, lx));
            ly = Math.max(cached.drawY, Math.min(cached.drawY + cached.drawH - BitmapFont.textHeight(1) - 2, ly));

            int[] bounds = { lx - 3, ly - 2, lx + textWidth + 3, ly + BitmapFont.textHeight(1) + 2 };
            if (intersectsAny(bounds, occupiedBoxes)) continue;

            occupiedBoxes.add(bounds);
            TextureGraphRenderer.fillRect(image, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0xCC000000 | (theme.graphBg & 0xFFFFFF));
            BitmapFont.drawString(image, label.text, lx, ly, label.color, 1);
            rendered++;
        }
    }

    /**
     * Basic train pass: a small pixel diamond per train, a short trail behind moving trains, and
     * names when the map is sparse or the train waits at a signal.
     */
    private static void renderTrainIcons(NativeImage image, TrainMapData data, CachedTrainLayout cached,
                                         DisplayTheme theme, StatsDisplayPanelBE be) {
        if (data.getTrains().isEmpty()) return;

        Map<String, TrainMapData.StationEntry> byName = indexStationsByName(data.getStations());
        Map<UUID, TrainMapData.StationEntry> byId = indexStationsById(data.getStations());
        // Names are shown for all trains only while there are at most 4 trains and 14 nodes;
        // waiting trains are labelled regardless.
        boolean showLabels = data.getTrains().size() <= 4 && cached.nodeCount <= 14;
        List<int[]> labelBoxes = new ArrayList<>();

        // Doubles the diamond size when either panel dimension is large.
        int iconSize = cached.w >= 512 || cached.h >= 384 ? 2 : 1;
        for (TrainMapData.TrainEntry entry : data.getTrains()) {
            int[] point = resolveTrainPosition(entry, byName, byId, cached);
            if (point == null) continue;

            int markerX = Math.max(cached.drawX + 2, Math.min(cached.drawX + cached.drawW - 2, point[0]));
            int markerY = Math.max(cached.drawY + 2, Math.min(cached.drawY + cached.drawH - 2, point[1]));
            // Stopped is checked before waiting here, while resolveTrainColor in the high-quality
            // pass checks waiting first, so a train flagged as both gets different colours in the
            // two styles.
            int color = entry.stopped ? 0xFFFF6644 : (entry.waitingForSignal ? 0xFFFFCC22 : 0xFF44FF88);

            // Blink: for 7 of every 20 game ticks a stopped train's colour gets a reduced alpha
            // byte in place of its own.
            if (entry.stopped && be.getLevel() != null && (be.getLevel().getGameTime() % 20L) < 7L) {
                color = (color & 0x00FFFFFF) | 0x88000000;
            }

            drawTrainTrail(image, entry, byName, byId, cached, markerX, markerY, color, data.getServerTick());
            // The icon is a single pixel above and below three rows of 2 * iconSize + 1 pixels;
            // these writes overwrite the image rather than blend.
            setPixelSafe(image, markerX, markerY - iconSize * 2, color);
            for (int o = -iconSize; o <= iconSize; o++) {
                setPixelSafe(image, markerX + o, markerY - iconSize, color);
                setPixelSafe(image, markerX + o, markerY, color);
                setPixelSafe(image, markerX + o, markerY + iconSize, color);
            }
            setPixelSafe(image, markerX, markerY + iconSize * 2, color);

            // With a label shown, the body is not skipped for later trains; only this train's
            // label is dropped when its box overlaps an earlier one.
            if (showLabels || entry.waitingForSignal) {
                String label = entry.name;
                // Names longer than 10 characters become their first 8 plus "..", keeping the
                // label at 10 characters.
                if (label.length() > 10) {
                    label = label.substring(0, 8) + "..";
                }

                int textWidth = BitmapFont.measureString(label, 1);
                int lx = markerX - textWidth / 2;
                int ly = markerY - iconSize * 2 - BitmapFont.textHeight(1) - 2;
                // Prefers a label above the icon and moves it below when that would cross the top
                // of the drawing area.
                if (ly < cached.drawY) {
                    ly = markerY + iconSize * 2 + 2;
                }

                lx = Math.max(cached.drawX, Math.min(cached.drawX + cached.drawW - textWidth - 1, lx));
                int[] bounds = { lx - 1, ly - 1, lx + textWidth + 1, ly + BitmapFont.textHeight(1) + 1 };
                if (intersectsAny(bounds, labelBoxes)) continue;

                labelBoxes.add(bounds);
                TextureGraphRenderer.fillRect(image, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0xBB000000 | (theme.graphBg & 0xFFFFFF));
                BitmapFont.drawString(image, label, lx, ly, color, 1);
            }
        }
    }

    /**
     * High-quality train pass: each train is a short thick bar oriented along its travel
     * direction, with an outline, a bright centre square, an optional signal glow and a name.
     */
    private static void renderTrainIconsHighQuality(NativeImage image, TrainMapData data, CachedTrainLayout cached,
                                                    DisplayTheme theme, StatsDisplayPanelBE be) {
        if (data.getTrains().isEmpty()) return;

        Map<String, TrainMapData.StationEntry> byName = indexStationsByName(data.getStations());
        Map<UUID, TrainMapData.StationEntry> byId = indexStationsById(data.getStations());
        // Looser label threshold than the basic pass: up to 8 trains and 22 nodes.
        boolean showLabels = data.getTrains().size() <= 8 && cached.nodeCount <= 22;
        List<int[]> labelBoxes = new ArrayList<>();

        for (TrainMapData.TrainEntry entry : data.getTrains()) {
            int[] point = resolveTrainPosition(entry, byName, byId, cached);
            if (point == null) continue;

            int markerX = Math.max(cached.drawX + 3, Math.min(cached.drawX + cached.drawW - 3, point[0]));
            int markerY = Math.max(cached.drawY + 3, Math.min(cached.drawY + cached.drawH - 3, point[1]));
            int color = resolveTrainColor(entry, theme);

            if (entry.stopped && be.getLevel() != null && (be.getLevel().getGameTime() % 20L) < 7L) {
                color = (color & 0x00FFFFFF) | 0x99000000;
            }

            float[] direction = resolveTrainDirection(entry, byName, byId, cached);
            drawTrainTrail(image, entry, byName, byId, cached, markerX, markerY, color, data.getServerTick());

            // Bar size scales with panel width; width 300 gives length 10 and width 3, so tail and
            // tip lie 5 pixels either side of the marker.
            int trainRenderLength = Math.max(6, Math.min(13, cached.w / 30));
            int width = Math.max(3, Math.min(5, cached.w / 100));
            int tailX = Math.round(markerX - direction[0] * trainRenderLength / 2f);
            int tailY = Math.round(markerY - direction[1] * trainRenderLength / 2f);
            int tipX = Math.round(markerX + direction[0] * trainRenderLength / 2f);
            int tipY = Math.round(markerY + direction[1] * trainRenderLength / 2f);

            if (entry.waitingForSignal) {
                // The glow width oscillates over whole pixels with the server tick; the int cast
                // makes the extra width 0 or 1 nearly all the time and 2 only at the peak.
                int pulse = (int)(2.0f * (float)(0.5 + 0.5 * Math.sin(data.getServerTick() * 0.2617993877991494)));
                drawWideLine(image, tailX, tailY, tipX, tipY, 0x77FF6644, width + 5 + pulse);
            }

            drawWideLine(image, tailX, tailY, tipX, tipY, darkenColor(color, 0.45f), width + 2);
            drawWideLine(image, tailX, tailY, tipX, tipY, color, width);
            blendSquare(image, markerX - 1, markerY - 1, 3, mixColors(color, 0xFFFFFFFF, 0.32f), 0.88f);

            // The body is already drawn, so skipping here only omits the name.
            if (!showLabels && !entry.waitingForSignal) continue;

            String label = entry.name;
            if (label.length() > 13) {
                label = label.substring(0, 11) + "..";
            }

            int textWidth = BitmapFont.measureString(label, 1);
            int lx = markerX - textWidth / 2;
            int ly = markerY - trainRenderLength / 2 - BitmapFont.textHeight(1) - 3;
            if (ly < cached.drawY) {
                ly = markerY + trainRenderLength / 2 + 3;
            }

            lx = Math.max(cached.drawX, Math.min(cached.drawX + cached.drawW - textWidth - 1, lx));
            int[] bounds = { lx - 2, ly - 1, lx + textWidth + 2, ly + BitmapFont.textHeight(1) + 1 };
            if (intersectsAny(bounds, labelBoxes)) continue;

            labelBoxes.add(bounds);
            TextureGraphRenderer.fillRect(image, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0xCC000000 | (theme.graphBg & 0xFFFFFF));
            BitmapFont.drawString(image, label, lx, ly, color, 1);
        }
    }

    /**
     * Moves 1 to 3 squares along an active edge, evenly spaced; edges shorter than 4 pixels are
     * skipped because the squares would cover their ends.
     */
    private static void drawRoutePulse(NativeImage image, int x1, int y1, int x2, int y2, int color, EdgeInfo edge, int activeCount, long tick) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 4.0f) return;

        // Pulse count follows the number of trains on the edge, capped at 3.
        int pulses = Math.max(1, Math.min(3, activeCount));
        int pulseColor = mixColors(color, ACTIVE_ROUTE, 0.72f);
        // Phase completes one sweep every 80 ticks, and each route index shifts it by 0.137 so
        // pulses of different routes do not line up; e.g. at tick 40 on route 0 with two pulses
        // they sit at t = 0.5 and t = 0.0.
        double speedFactor = (tick % 80L) / 80.0 + Math.max(0, edge.routeIndex) * 0.137;
        int size = Math.max(2, Math.min(5, edge.routeCount + 2));

        for (int i = 0; i < pulses; i++) {
            float t = (float)((speedFactor + i / (double)pulses) % 1.0);
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            blendSquare(image, px - size / 2, py - size / 2, size, pulseColor, 0.74f);
        }
    }

    /**
     * Thickens a line by redrawing it at every integer offset inside a disc of radius width / 2;
     * width 4 means 13 offsets, so cost grows roughly with the square of the width. Widths 0 and 1
     * draw a single line.
     */
    private static void drawWideLine(NativeImage image, int x1, int y1, int x2, int y2, int color, int width) {
        int radius = Math.max(0, width / 2);
        if (radius <= 0) {
            TextureGraphRenderer.drawLine(image, x1, y1, x2, y2, color);
            return;
        }
        for (int ox = -radius; ox <= radius; ox++) {
            for (int oy = -radius; oy <= radius; oy++) {
                if (ox * ox + oy * oy > radius * radius) continue;
                TextureGraphRenderer.drawLine(image, x1 + ox, y1 + oy, x2 + ox, y2 + oy, color);
            }
        }
    }

    /**
     * Static or drifting dots along high-quality edges; edges under 18 pixels get none.
     */
    private static void drawRouteBeads(NativeImage image, int x1, int y1, int x2, int y2, int color, EdgeInfo edge, long tick, int activeCount) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 18.0f) return;

        // One bead per 48 pixels, between 1 and 5; a 120-pixel edge gets 2 beads, at one third and
        // two thirds of the way.
        int beadCount = Math.max(1, Math.min(5, (int)(length / 48.0f)));
        // Only active edges animate, and the 0.16 scale below means beads drift at most 16% of the
        // edge per 60-tick cycle before snapping back.
        float offset = activeCount > 0 ? (tick % 60L) / 60.0f : 0.0f;
        for (int i = 1; i <= beadCount; i++) {
            float t = ((i / (float)(beadCount + 1)) + offset * 0.16f + Math.max(0, edge.routeIndex) * 0.031f) % 1.0f;
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            blendSquare(image, px - 1, py - 1, activeCount > 0 ? 4 : 3, mixColors(color, ACTIVE_ROUTE, activeCount > 0 ? 0.38f : 0.08f), activeCount > 0 ? 0.78f : 0.42f);
        }
    }

    /**
     * Pulsing translucent ring around a node with docked trains; it grows by up to 3 pixels with
     * the docked count and by up to 2 more with the pulse.
     */
    private static void drawDockedHalo(NativeImage image, int cx, int cy, int radius, int color, long tick, int dockedCount) {
        // Pulse runs 0 to 1 and back over a 20-tick period, which also moves the ring alpha
        // between 0.16 and 0.34.
        float pulse = (float)(0.5 + 0.5 * Math.sin(tick * (Math.PI / 10.0)));
        int haloRadius = radius + 1 + Math.min(3, dockedCount) + (int)(pulse * 2.0f);
        float alpha = 0.16f + pulse * 0.18f;
        drawBlendedCircleRing(image, cx, cy, Math.max(1, radius - 1), haloRadius, color, alpha);
    }

    /**
     * Stopped or waiting trains get a pulsing ring (period 16 ticks) instead of a trail; moving
     * trains get three fading squares 4, 8 and 12 pixels behind the marker, opposite the direction
     * from the from-node to the to-node.
     */
    private static void drawTrainTrail(NativeImage image, TrainMapData.TrainEntry entry,
                                       Map<String, TrainMapData.StationEntry> byName,
                                       Map<UUID, TrainMapData.StationEntry> byId,
                                       CachedTrainLayout cached, int cx, int cy, int color, long tick) {
        // Returns early so a halted train never also draws a trail.
        if (entry.stopped || entry.waitingForSignal) {
            float pulse = (float)(0.5 + 0.5 * Math.sin(tick * (Math.PI / 8.0)));
            drawBlendedCircleRing(image, cx, cy, 3, 5, color, 0.18f + pulse * 0.20f);
            return;
        }

        TrainMapData.StationEntry to = byId.get(entry.activeSegmentToId);
        if (to == null) to = byId.get(entry.destinationStationId);
        if (to == null && !entry.nextDestination.isEmpty()) to = findStation(byName, entry.nextDestination);

        TrainMapData.StationEntry from = byId.get(entry.activeSegmentFromId);
        if (from == null) from = byId.get(entry.previousStationId);
        if (from == null) from = findPreviousStop(entry, byName, byId);
        if (from == null || to == null) return;

        UUID fromGroup = cached.effectiveMap.getOrDefault(from.id, from.id);
        UUID toGroup = cached.effectiveMap.getOrDefault(to.id, to.id);
        int[] fromPos = cached.positions.get(fromGroup);
        int[] toPos = cached.positions.get(toGroup);
        if (fromPos == null || toPos == null) return;

        float dx = toPos[0] - fromPos[0];
        float dy = toPos[1] - fromPos[1];
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 1.0f) return;

        float ux = dx / length;
        float uy = dy / length;
        // Speed 24 or more gives full trail strength; the nearest square's alpha then is 0.22 *
        // 1.45 = 0.319.
        float speedFactor = Math.min(1.0f, Math.abs(entry.signedSpeed) / 24.0f);
        for (int i = 1; i <= 3; i++) {
            // The farthest square of a slow train, 0.10 * 0.45 = 0.045, is raised to the 0.08
            // floor.
            float alpha = Math.max(0.08f, (0.28f - i * 0.06f) * (0.45f + speedFactor));
            int px = Math.round(cx - ux * i * 4.0f);
            int py = Math.round(cy - uy * i * 4.0f);
            blendSquare(image, px - 1, py - 1, 2, color, alpha);
        }
    }

    /**
     * Blends a size-by-size square whose top-left corner is (startX, startY), clipped to the
     * image; nothing is drawn for size 0 or less.
     */
    private static void blendSquare(NativeImage image, int startX, int startY, int size, int color, float alpha) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int py = Math.max(0, startY); py < Math.min(imageHeight, startY + size); py++) {
            for (int px = Math.max(0, startX); px < Math.min(imageWidth, startX + size); px++) {
                image.setPixelRGBA(px, py, blendPixel(image.getPixelRGBA(px, py), color, alpha));
            }
        }
    }

    /**
     * Blends every pixel whose squared distance from the centre lies between the squared radii,
     * both ends inclusive, so equal radii give a one-pixel ring.
     */
    private static void drawBlendedCircleRing(NativeImage image, int cx, int cy, int innerRadius, int outerRadius, int color, float alpha) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int innerSquared = innerRadius * innerRadius;
        int outerSquared = outerRadius * outerRadius;
        for (int oy = -outerRadius; oy <= outerRadius; oy++) {
            for (int ox = -outerRadius; ox <= outerRadius; ox++) {
                int distanceSquared = ox * ox + oy * oy;
                if (distanceSquared < innerSquared || distanceSquared > outerSquared) continue;
                int px = cx + ox;
                int py = cy + oy;
                if (px < 0 || px >= imageWidth || py < 0 || py >= imageHeight) continue;
                image.setPixelRGBA(px, py, blendPixel(image.getPixelRGBA(px, py), color, alpha));
            }
        }
    }

    /**
     * Builds the cached layout: group resolution, nodes, route edges and degrees feed
     * computeGraphLayout, whose 0..1 coordinates are then mapped into an inner drawing area inset
     * from the panel.
     */
    private static CachedTrainLayout computeLayout(TrainMapData data, List<String> groups,
                                                   int x, int y, int w, int h) {
        GroupResolution groupsResolved = resolveGroups(data.getStations(), groups);
        Map<String, TrainMapData.StationEntry> stationsByName = indexStationsByName(data.getStations());
        Map<UUID, TrainMapData.StationEntry> stationsById = indexStationsById(data.getStations());

        LinkedHashMap<UUID, NodeInfo> nodes = buildNodes(data.getStations(), groupsResolved);
        List<EdgeInfo> edges = buildEdges(data, stationsByName, stationsById, groupsResolved.effectiveMap);
        applyDegrees(nodes, edges);

        Map<UUID, float[]> normalized = computeGraphLayout(nodes, edges);
        CachedTrainLayout result = new CachedTrainLayout();
        result.x = x;
        result.y = y;
        result.w = w;
        result.h = h;
        result.groupCount = groupsResolved.groupMembers.size();
        result.nodeCount = nodes.size();
        // Insets: for a 320 by 180 panel, drawX is x + 10, drawY is y + 20 (room for the header),
        // drawW is 300 and drawH is 180 - 20 - 10 = 150; each draw size is at least 24.
        result.drawX = x + Math.max(10, Math.min(w, h) / 18);
        result.drawY = y + (w >= 320 ? 20 : 16);
        result.drawW = Math.max(24, w - (result.drawX - x) * 2);
        result.drawH = Math.max(24, h - (result.drawY - y) - Math.max(10, Math.min(w, h) / 20));
        result.nodes = nodes;
        result.nodeOrder = new ArrayList<>(nodes.keySet());
        result.positions = new HashMap<>();
        result.effectiveMap = groupsResolved.effectiveMap;
        result.edges = edges;

        for (UUID nodeId : result.nodeOrder) {
            float[] point = normalized.get(nodeId);
            if (point == null) continue;
            // Nodes are kept at least 4 pixels inside the drawing area, so markers near the edge
            // are not cut in half.
            int px = clamp(result.drawX + Math.round(point[0] * result.drawW), result.drawX + 4, result.drawX + result.drawW - 4);
            int py = clamp(result.drawY + Math.round(point[1] * result.drawH), result.drawY + 4, result.drawY + result.drawH - 4);
            result.positions.put(nodeId, new int[] { px, py });
        }
        return result;
    }

    /**
     * Fingerprint of everything the layout depends on: station identity, name, position and
     * assembling flag, group patterns, and each train's route-related ids and schedule. Train
     * position, speed, progress and stop flags are left out, as they change every frame and are
     * resolved at draw time.
     */
    private static int computeLayoutHash(TrainMapData data, List<String> groups) {
        int hash = data.getStations().size();
        for (TrainMapData.StationEntry station : data.getStations()) {
            hash = hash * 31 + station.id.hashCode();
            hash = hash * 31 + station.name.hashCode();
            hash = hash * 31 + Double.hashCode(station.x);
            hash = hash * 31 + Double.hashCode(station.z);
            hash = hash * 31 + Boolean.hashCode(station.assembling);
        }
        for (String group : groups) {
            hash = hash * 31 + group.hashCode();
        }
        for (TrainMapData.TrainEntry train : data.getTrains()) {
            hash = hash * 31 + train.id.hashCode();
            hash = hash * 31 + train.routeKey.hashCode();
            hash = hash * 31 + (train.currentStationId != null ? train.currentStationId.hashCode() : 0);
            hash = hash * 31 + (train.previousStationId != null ? train.previousStationId.hashCode() : 0);
            hash = hash * 31 + (train.destinationStationId != null ? train.destinationStationId.hashCode() : 0);
            hash = hash * 31 + (train.activeSegmentFromId != null ? train.activeSegmentFromId.hashCode() : 0);
            hash = hash * 31 + (train.activeSegmentToId != null ? train.activeSegmentToId.hashCode() : 0);
            for (String stop : train.scheduleStops) {
                hash = hash * 31 + stop.hashCode();
            }
        }
        return hash;
    }

    /**
     * Assigns stations to group patterns in list order; a station matched by several patterns is
     * listed in each group's members but maps to the last matching pattern. Patterns that match
     * nothing are dropped and do not count toward groupCount.
     */
    private static GroupResolution resolveGroups(List<TrainMapData.StationEntry> stations, List<String> groups) {
        LinkedHashMap<String, List<UUID>> groupMembers = new LinkedHashMap<>();
        Map<UUID, String> stationToGroup = new HashMap<>();
        Map<String, UUID> groupLeaders = new HashMap<>();
        for (String group : groups) {
            List<UUID> members = new ArrayList<>();
            for (TrainMapData.StationEntry station : stations) {
                // Matching is against the station name and is case-sensitive.
                if (matchesGroupPattern(group, station.name)) {
                    members.add(station.id);
                    stationToGroup.put(station.id, group);
                }
            }
            if (members.isEmpty()) continue;
            groupMembers.put(group, members);
            // The node id of a group is a name-based UUID derived from its pattern, so it stays
            // the same across rebuilds and never equals a station id from the data unless the data
            // happens to contain it.
            groupLeaders.put(group, UUID.nameUUIDFromBytes(("create_stats:train_map:" + group).getBytes(StandardCharsets.UTF_8)));
        }

        // Every station gets an entry, which is why later lookups can fall back to the station's
        // own id with getOrDefault.
        Map<UUID, UUID> effectiveMap = new HashMap<>();
        for (TrainMapData.StationEntry station : stations) {
            String group = stationToGroup.get(station.id);
            effectiveMap.put(station.id, group != null ? groupLeaders.get(group) : station.id);
        }
        return new GroupResolution(effectiveMap, groupMembers, stationToGroup);
    }

    /**
     * Supports only a leading and/or trailing asterisk: "*yard*" is a substring test, "North*" a
     * prefix, "*Depot" a suffix, and anything else an exact, case-sensitive match.
     */
    private static boolean matchesGroupPattern(String pattern, String name) {
        if (pattern == null || name == null) return false;
        if (pattern.length() > 1 && pattern.endsWith("*") && pattern.startsWith("*")) {
            return name.contains(pattern.substring(1, pattern.length() - 1));
        }
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        if (pattern.startsWith("*")) {
            return name.endsWith(pattern.substring(1));
        }
        return name.equals(pattern);
    }

    /**
     * Name index in case-insensitive alphabetical order, ties broken by id; for stations sharing
     * an exact name the one with the lowest id wins, and findStation's wildcard scan returns the
     * alphabetically first match.
     */
    private static Map<String, TrainMapData.StationEntry> indexStationsByName(List<TrainMapData.StationEntry> stations) {
        LinkedHashMap<String, TrainMapData.StationEntry> byName = new LinkedHashMap<>();
        List<TrainMapData.StationEntry> sorted = new ArrayList<>(stations);
        sorted.sort((a, b) -> {
            int compare = a.name.compareToIgnoreCase(b.name);
            return compare != 0 ? compare : a.id.compareTo(b.id);
        });
        for (TrainMapData.StationEntry station : sorted) {
            // putIfAbsent keeps the first station in sorted order for a duplicate name.
            byName.putIfAbsent(station.name, station);
        }
        return byName;
    }

    /**
     * Plain id index; a duplicate id keeps the later station in list order.
     */
    private static Map<UUID, TrainMapData.StationEntry> indexStationsById(List<TrainMapData.StationEntry> stations) {
        Map<UUID, TrainMapData.StationEntry> byId = new HashMap<>();
        for (TrainMapData.StationEntry station : stations) {
            byId.put(station.id, station);
        }
        return byId;
    }

    /**
     * One node per effective id, in first-station order; a group node takes the name of the first
     * member seen and accumulates every member's coordinates for its centroid.
     */
    private static LinkedHashMap<UUID, NodeInfo> buildNodes(List<TrainMapData.StationEntry> stations,
                                                             GroupResolution groups) {
        LinkedHashMap<UUID, NodeInfo> nodes = new LinkedHashMap<>();
        for (TrainMapData.StationEntry station : stations) {
            UUID nodeId = groups.effectiveMap.getOrDefault(station.id, station.id);
            NodeInfo node = nodes.get(nodeId);
            if (node == null) {
                String group = groups.stationToGroup.get(station.id);
                node = new NodeInfo(nodeId, station.name, group != null, group);
                nodes.put(nodeId, node);
            }
            node.addStation(station);
        }
        return nodes;
    }

    /**
     * Turns each train's resolved route into undirected edges between consecutive distinct nodes,
     * plus a closing edge back to the first stop, merging repeats by edge key.
     */
    private static List<EdgeInfo> buildEdges(TrainMapData data,
                                             Map<String, TrainMapData.StationEntry> stationsByName,
                                             Map<UUID, TrainMapData.StationEntry> stationsById,
                                             Map<UUID, UUID> effectiveMap) {
        LinkedHashMap<String, EdgeInfo> edges = new LinkedHashMap<>();
        Map<String, Integer> routeIndices = new HashMap<>();
        int nextRouteIndex = 0;

        for (TrainMapData.TrainEntry train : data.getTrains()) {
            List<TrainMapData.StationEntry> route = resolveRoute(train, stationsByName, stationsById);
            if (route.size() < 2) continue;
            // Trains that share a route key share a route index and thus a palette colour; without
            // a key the joined station ids serve as the key.
            String routeKey = train.routeKey == null || train.routeKey.isEmpty() ? routeKey(route) : train.routeKey;
            Integer routeIndex = routeIndices.get(routeKey);
            if (routeIndex == null) {
                routeIndex = nextRouteIndex++;
                routeIndices.put(routeKey, routeIndex);
            }

            UUID firstNode = null;
            UUID lastNode = null;
            for (TrainMapData.StationEntry station : route) {
                UUID nodeId = effectiveMap.getOrDefault(station.id, station.id);
                if (firstNode == null) firstNode = nodeId;
                // Consecutive stops inside the same group collapse to one node and add no
                // self-edge.
                if (lastNode != null && !lastNode.equals(nodeId)) {
                    addEdge(edges, lastNode, nodeId, routeIndex);
                }
                lastNode = nodeId;
            }

            // Close the loop back to the first stop.
            if (firstNode != null && lastNode != null && !firstNode.equals(lastNode)) {
                addEdge(edges, lastNode, firstNode, routeIndex);
            }
        }

        // Edges keep the insertion order of the map, which is also their drawing order.
        return new ArrayList<>(edges.values());
    }

    /**
     * Joins the station ids with "|", the same separator resolveRoute splits on, and
     * findRouteStation parses each token back as a UUID.
     */
    private static String routeKey(List<TrainMapData.StationEntry> route) {
        List<String> stops = new ArrayList<>();
        for (TrainMapData.StationEntry station : route) {
            stops.add(station.id.toString());
        }
        return String.join("|", stops);
    }

    /**
     * Stores each pair once under its order-independent key with the lower UUID as a; the route
     * index comes from the first route to add it and routeCount counts every traversal. A two-stop
     * route A, B adds A-B and then the closing B-A, so that edge ends with routeCount 2.
     */
    private static void addEdge(Map<String, EdgeInfo> edges, UUID a, UUID b, int routeIndex) {
        String key = edgeKey(a, b);
        EdgeInfo edge = edges.get(key);
        if (edge == null) {
            UUID low = a.compareTo(b) <= 0 ? a : b;
            UUID high = low == a ? b : a;
            edge = new EdgeInfo(low, high, key, routeIndex);
            edges.put(key, edge);
        }
        // Incremented for new edges too, so every stored edge has routeCount at least 1.
        edge.routeCount++;
    }

    /**
     * Degree is the number of distinct edges touching a node, however many routes use them.
     */
    private static void applyDegrees(Map<UUID, NodeInfo> nodes, List<EdgeInfo> edges) {
        for (EdgeInfo edge : edges) {
            NodeInfo a = nodes.get(edge.a);
            NodeInfo b = nodes.get(edge.b);
            if (a != null) a.degree++;
            if (b != null) b.degree++;
        }
    }

    /**
     * Geographic layout: each node's average world X/Z is scaled into 0.12..0.88 on both axes,
     * nodes that round to the same spot are nudged apart, and a lone node is centred.
     */
    private static Map<UUID, float[]> computeGraphLayout(Map<UUID, NodeInfo> nodes, List<EdgeInfo> edges) {
        LinkedHashMap<UUID, float[]> out = new LinkedHashMap<>();
        if (nodes.isEmpty()) return out;
        List<UUID> ids = new ArrayList<>(nodes.keySet());
        int count = ids.size();
        if (count == 1) {
            out.put(ids.get(0), new float[] { 0.5f, 0.5f });
            return out;
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        Map<UUID, double[]> raw = new HashMap<>();
        for (UUID id : ids) {
            NodeInfo node = nodes.get(id);
            double[] point = {
                node.worldX / Math.max(1, node.samples),
                node.worldZ / Math.max(1, node.samples)
            };
            raw.put(id, point);
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minZ = Math.min(minZ, point[1]);
            maxZ = Math.max(maxZ, point[1]);
        }

        // The span is at least one block, so all-equal coordinates on one axis do not divide by
        // zero; e.g. X from 0 to 200 puts a node at X = 100 at 0.12 + 0.5 * 0.76 = 0.50.
        double spanX = Math.max(1.0, maxX - minX);
        double spanZ = Math.max(1.0, maxZ - minZ);
        Map<Long, Integer> occupancy = new HashMap<>();
        // Degenerate means every node shares one point; they are then all spread around the centre
        // instead of stacking.
        boolean degenerate = Math.abs(maxX - minX) < 0.001 && Math.abs(maxZ - minZ) < 0.001;

        for (int i = 0; i < count; i++) {
            UUID id = ids.get(i);
            double[] point = raw.get(id);
            float px = degenerate ? 0.5f : (float)(0.12 + (point[0] - minX) / spanX * 0.76);
            float py = degenerate ? 0.5f : (float)(0.12 + (point[1] - minZ) / spanZ * 0.76);

            // Positions are bucketed at 1/1000 of the area to find exact overlaps; the first node
            // in a bucket stays put.
            long occupancyKey = (((long)Math.round(px * 1000f)) << 32) ^ Math.round(py * 1000f);
            int occupancyCount = occupancy.getOrDefault(occupancyKey, 0);
            occupancy.put(occupancyKey, occupancyCount + 1);

            // Spread out nodes that land on the same spot.
            if (occupancyCount > 0 || degenerate) {
                double angle = ((id.hashCode() & 0xFFFF) / (double)0xFFFF) * Math.PI * 2.0 + occupancyCount * 1.618033988749895;
                // Each later node in a bucket goes further out (0.022 per earlier occupant) at an
                // angle seeded from its id hash; in the degenerate case node i sits 0.12 + 0.015 *
                // i from the centre.
                float radius = degenerate ? 0.12f + (i % Math.max(1, count)) * 0.015f : occupancyCount * 0.022f;
                px += (float)(Math.cos(angle) * radius);
                py += (float)(Math.sin(angle) * radius);
            }

            // Final clamp keeps nudged nodes within 0.06..0.94 of the drawing area.
            out.put(id, new float[] { clampFloat(px, 0.06f, 0.94f), clampFloat(py, 0.06f, 0.94f) });
        }
        return out;
    }

    private static long pairKey(int a, int b, int size) {
        return (long) Math.min(a, b) * size + Math.max(a, b);
    }

    /**
     * Resolves a train's route in three tiers, each used only while fewer than two stations are
     * found: route key tokens, then schedule stop names, then just the current segment's two ends.
     * The result may still hold fewer than two stations.
     */
    private static List<TrainMapData.StationEntry> resolveRoute(TrainMapData.TrainEntry train,
                                                                 Map<String, TrainMapData.StationEntry> stationsByName,
                                                                 Map<UUID, TrainMapData.StationEntry> stationsById) {
        List<TrainMapData.StationEntry> route = new ArrayList<>();
        if (train.routeKey != null && !train.routeKey.isEmpty()) {
            for (String token : train.routeKey.split("\\|")) {
                addRouteStation(route, findRouteStation(stationsByName, stationsById, token));
            }
        }
        // clear() drops a partial one-station result so tiers never mix.
        if (route.size() < 2) {
            route.clear();
            for (String stop : train.scheduleStops) {
                addRouteStation(route, findStation(stationsByName, stop));
            }
        }
        // Each segment end tries the active segment first, then the previous or current station
        // for the start and the destination for the end.
        if (route.size() < 2) {
            route.clear();
            TrainMapData.StationEntry from = stationsById.get(train.activeSegmentFromId);
            if (from == null) from = stationsById.get(train.previousStationId);
            if (from == null) from = stationsById.get(train.currentStationId);
            TrainMapData.StationEntry to = stationsById.get(train.activeSegmentToId);
            if (to == null) to = stationsById.get(train.destinationStationId);
            if (to == null) to = findStation(stationsByName, train.nextDestination);
            addRouteStation(route, from);
            addRouteStation(route, to);
        }
        return route;
    }

    /**
     * A token is tried as a station UUID first; a string that does not parse, or a UUID not in the
     * index, falls back to a name or pattern lookup.
     */
    private static TrainMapData.StationEntry findRouteStation(Map<String, TrainMapData.StationEntry> stationsByName,
                                                               Map<UUID, TrainMapData.StationEntry> stationsById,
                                                               String token) {
        if (token == null || token.isEmpty()) return null;
        try {
            TrainMapData.StationEntry station = stationsById.get(UUID.fromString(token));
            if (station != null) return station;
        } catch (IllegalArgumentException ignored) {
        }
        return findStation(stationsByName, token);
    }

    /**
     * Skips nulls and immediate repeats, so A, A, B becomes A, B while A, B, A keeps all three.
     */
    private static void addRouteStation(List<TrainMapData.StationEntry> route, TrainMapData.StationEntry station) {
        if (station == null) return;
        if (!route.isEmpty() && route.get(route.size() - 1).id.equals(station.id)) return;
        route.add(station);
    }

    /**
     * Exact name first, then the first station in alphabetical order accepted by
     * TrainMapData.matchesStationFilter; an empty or null pattern finds nothing.
     */
    private static TrainMapData.StationEntry findStation(Map<String, TrainMapData.StationEntry> stationsByName,
                                                         String pattern) {
        if (pattern == null || pattern.isEmpty()) return null;
        TrainMapData.StationEntry exact = stationsByName.get(pattern);
        if (exact != null) return exact;
        for (Map.Entry<String, TrainMapData.StationEntry> entry : stationsByName.entrySet()) {
            if (matchesFilter(pattern, entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean matchesFilter(String filter, String name) {
        return TrainMapData.matchesStationFilter(filter, name);
    }

    /**
     * Counts trains currently at a station, located by id or else by name, per map node; several
     * stations of one group add up on the group node.
     */
    private static Map<UUID, Integer> computeDockedCounts(TrainMapData data, CachedTrainLayout cached) {
        Map<UUID, Integer> docked = new HashMap<>();
        Map<String, TrainMapData.StationEntry> stationsByName = indexStationsByName(data.getStations());
        Map<UUID, TrainMapData.StationEntry> stationsById = indexStationsById(data.getStations());

        for (TrainMapData.TrainEntry train : data.getTrains()) {
            TrainMapData.StationEntry station = stationsById.get(train.currentStationId);
            if (station == null && !train.currentStationName.isEmpty()) {
                station = findStation(stationsByName, train.currentStationName);
            }
            if (station == null) continue;
            UUID nodeId = cached.effectiveMap.getOrDefault(station.id, station.id);
            docked.put(nodeId, docked.getOrDefault(nodeId, 0) + 1);
        }
        return docked;
    }

    /**
     * Counts trains per edge key for the segment each train is travelling, with the same from/to
     * fallbacks as the position lookup; the keys share edgeKey's format, so they match
     * EdgeInfo.key directly.
     */
    private static Map<String, Integer> computeActiveEdgeCounts(TrainMapData data, CachedTrainLayout cached) {
        Map<String, Integer> activeEdges = new HashMap<>();
        Map<String, TrainMapData.StationEntry> stationsByName = indexStationsByName(data.getStations());
        Map<UUID, TrainMapData.StationEntry> stationsById = indexStationsById(data.getStations());

        for (TrainMapData.TrainEntry train : data.getTrains()) {
            TrainMapData.StationEntry to = stationsById.get(train.activeSegmentToId);
            if (to == null) to = stationsById.get(train.destinationStationId);
            if (to == null) to = !train.nextDestination.isEmpty() ? findStation(stationsByName, train.nextDestination) : null;
            TrainMapData.StationEntry from = stationsById.get(train.activeSegmentFromId);
            if (from == null) from = stationsById.get(train.previousStationId);
            if (from == null) from = findPreviousStop(train, stationsByName, stationsById);
            if (from == null || to == null) continue;

            UUID fromNode = cached.effectiveMap.getOrDefault(from.id, from.id);
            UUID toNode = cached.effectiveMap.getOrDefault(to.id, to.id);
            // A segment between two stations of the same group has no edge on the map and is
            // ignored.
            if (fromNode.equals(toNode)) continue;
            String key = edgeKey(fromNode, toNode);
            activeEdges.put(key, activeEdges.getOrDefault(key, 0) + 1);
        }
        return activeEdges;
    }

    /**
     * Screen position of a train, tried in order: docked at a station (4 pixels above its node),
     * interpolated along its current segment, or snapped to the nearest station by world distance.
     * Returns null when none applies; always returns a new array, never a cached one.
     */
    private static int[] resolveTrainPosition(TrainMapData.TrainEntry train,
                                              Map<String, TrainMapData.StationEntry> stationsByName,
                                              Map<UUID, TrainMapData.StationEntry> stationsById,
                                              CachedTrainLayout cached) {
        TrainMapData.StationEntry current = stationsById.get(train.currentStationId);
        if (current == null && !train.currentStationName.isEmpty()) {
            current = findStation(stationsByName, train.currentStationName);
        }
        // A docked station whose node has no position falls through to the segment lookup.
        if (current != null) {
            int[] point = cached.positions.get(cached.effectiveMap.getOrDefault(current.id, current.id));
            if (point != null) return new int[] { point[0], point[1] - 4 };
        }

        // Same fallback chain as computeActiveEdgeCounts, so a train sits on the edge that is
        // highlighted for it.
        TrainMapData.StationEntry to = stationsById.get(train.activeSegmentToId);
        if (to == null) to = stationsById.get(train.destinationStationId);
        if (to == null) to = !train.nextDestination.isEmpty() ? findStation(stationsByName, train.nextDestination) : null;

        TrainMapData.StationEntry from = stationsById.get(train.activeSegmentFromId);
        if (from == null) from = stationsById.get(train.previousStationId);
        if (from == null) from = findPreviousStop(train, stationsByName, stationsById);

        if (from != null && to != null) {
            UUID fromNode = cached.effectiveMap.getOrDefault(from.id, from.id);
            UUID toNode = cached.effectiveMap.getOrDefault(to.id, to.id);
            int[] fromPoint = cached.positions.get(fromNode);
            int[] toPoint = cached.positions.get(toNode);
            if (fromPoint != null && toPoint != null) {
                if (fromNode.equals(toNode)) return new int[] { fromPoint[0], fromPoint[1] - 4 };
                double dx = to.x - from.x;
                double dz = to.z - from.z;
                double length = Math.sqrt(dx * dx + dz * dz);
                double progress;
                // Progress is measured in world distance but applied to screen positions, which
                // for grouped nodes are group centroids rather than the stations themselves.
                if (length < 1.0) {
                    progress = 0.5;
                } else if (train.activeSegmentFromId != null && train.activeSegmentToId != null) {
                    progress = train.segmentProgress;
                } else {
                    // Project the train's world position onto the segment.
                    double vx = train.x - from.x;
                    double vz = train.z - from.z;
                    // Clamped projection of the train onto the from-to line; from (0, 0) to (100,
                    // 0) with the train at (30, 40) gives 3000 / 10000 = 0.3.
                    progress = Math.max(0.0, Math.min(1.0, (vx * dx + vz * dz) / (length * length)));
                }
                // Truncating casts round toward zero, so the point can sit a pixel short of the
                // exact interpolation.
                int px = (int)(fromPoint[0] + (toPoint[0] - fromPoint[0]) * progress);
                int py = (int)(fromPoint[1] + (toPoint[1] - fromPoint[1]) * progress);
                return new int[] { px, py };
            }
        }

        // Last resort needs a valid world position; iterating the name index considers only one
        // station per exact name.
        if (!train.positionValid) return null;
        double bestDistance = Double.MAX_VALUE;
        int[] best = null;
        for (TrainMapData.StationEntry station : stationsByName.values()) {
            int[] point = cached.positions.get(cached.effectiveMap.getOrDefault(station.id, station.id));
            if (point == null) continue;
            double dx = train.x - station.x;
            double dz = train.z - station.z;
            double distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = point;
            }
        }
        return best != null ? new int[] { best[0], best[1] } : null;
    }

    /**
     * Priority: waiting at a signal, then stopped, then moving faster than 0.01, else an idle
     * colour mixed from the theme.
     */
    private static int resolveTrainColor(TrainMapData.TrainEntry train, DisplayTheme theme) {
        if (train.waitingForSignal) return 0xFFFFCC22;
        if (train.stopped) return 0xFFFF6644;
        if (Math.abs(train.signedSpeed) > 0.01f) return 0xFF44FF88;
        return mixColors(theme.accent, theme.dim, 0.35f);
    }

    /**
     * Unit vector in screen space from the train's from-node toward its to-node, reversed when the
     * train runs backwards; any case without two distinct, placed ends yields (0, 1), pointing
     * down the image.
     */
    private static float[] resolveTrainDirection(TrainMapData.TrainEntry train,
                                                 Map<String, TrainMapData.StationEntry> stationsByName,
                                                 Map<UUID, TrainMapData.StationEntry> stationsById,
                                                 CachedTrainLayout cached) {
        TrainMapData.StationEntry from = stationsById.get(train.activeSegmentFromId);
        if (from == null) from = stationsById.get(train.previousStationId);
        if (from == null) from = findPreviousStop(train, stationsByName, stationsById);

        TrainMapData.StationEntry to = stationsById.get(train.activeSegmentToId);
        if (to == null) to = stationsById.get(train.destinationStationId);
        if (to == null && !train.nextDestination.isEmpty()) to = findStation(stationsByName, train.nextDestination);

        if (from != null && to != null && !from.id.equals(to.id)) {
            int[] fromPoint = cached.positions.get(cached.effectiveMap.getOrDefault(from.id, from.id));
            int[] toPoint = cached.positions.get(cached.effectiveMap.getOrDefault(to.id, to.id));
            if (fromPoint != null && toPoint != null) {
                float dx = toPoint[0] - fromPoint[0];
                float dz = toPoint[1] - fromPoint[1];
                // A small dead zone around zero keeps near-stationary trains from flipping
                // direction.
                if (train.signedSpeed < -0.001f) {
                    dx = -dx;
                    dz = -dz;
                }
                float length = (float) Math.sqrt(dx * dx + dz * dz);
                if (length < 0.001f) return new float[] { 0.0f, 1.0f };
                return new float[] { dx / length, dz / length };
            }
        }
        return new float[] { 0.0f, 1.0f };
    }

    /**
     * Previous stop from ids when available, otherwise from the schedule: the stop before the one
     * matching the next destination, wrapping around.
     */
    private static TrainMapData.StationEntry findPreviousStop(TrainMapData.TrainEntry train,
                                                              Map<String, TrainMapData.StationEntry> stationsByName,
                                                              Map<UUID, TrainMapData.StationEntry> stationsById) {
        TrainMapData.StationEntry previous = stationsById.get(train.previousStationId);
        if (previous != null) return previous;
        previous = stationsById.get(train.activeSegmentFromId);
        if (previous != null) return previous;
        // Needs at least two stops, since with one stop the wrap would point back at the
        // destination itself.
        if (train.scheduleStops.size() >= 2 && !train.nextDestination.isEmpty()) {
            for (int index = 0; index < train.scheduleStops.size(); index++) {
                if (matchesFilter(train.scheduleStops.get(index), train.nextDestination)) {
                    // Wrap example: stops [A, B, C] with next destination C gives B, and with next
                    // destination A gives (0 - 1 + 3) % 3 = 2, i.e. C.
                    int previousIndex = (index - 1 + train.scheduleStops.size()) % train.scheduleStops.size();
                    return findStation(stationsByName, train.scheduleStops.get(previousIndex));
                }
            }
        }
        return null;
    }

    /**
     * Basic edge line: one line for a single traversal, a second one pixel aside at 90% brightness
     * for two, and a third on the other side at 78% for three or more.
     */
    private static void drawWeightedLine(NativeImage image, int x1, int y1, int x2, int y2, int color, int routeCount) {
        TextureGraphRenderer.drawLine(image, x1, y1, x2, y2, color);
        if (routeCount <= 1) return;

        // Steep lines are offset horizontally and shallow ones vertically, so the extra lines
        // always sit beside the main one rather than along it.
        int offsetX = Math.abs(y2 - y1) > Math.abs(x2 - x1) ? 1 : 0;
        int offsetY = offsetX == 0 ? 1 : 0;
        TextureGraphRenderer.drawLine(image, x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, darkenColor(color, 0.9f));
        if (routeCount > 2) {
            TextureGraphRenderer.drawLine(image, x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY, darkenColor(color, 0.78f));
        }
    }

    /**
     * Groups show their cleaned pattern and member count, e.g. "Depot*" with 3 members gives
     * "Depot x3"; over-long labels keep maxLength - 2 characters plus "..", so "Northern Junction"
     * at limit 14 becomes "Northern Jun..".
     */
    private static String formatNodeLabel(NodeInfo node, boolean crowded) {
        String label = node.group ? cleanGroupLabel(node.groupPattern) + " x" + node.memberCount : node.primaryLabel;
        int maxLength = node.group ? (crowded ? 12 : 16) : (crowded ? 10 : 14);
        if (label.length() <= maxLength) return label;
        return label.substring(0, Math.max(1, maxLength - 2)) + "..";
    }

    /**
     * Removes every asterisk and surrounding spaces; a pattern of only wildcards or blanks becomes
     * "Group".
     */
    private static String cleanGroupLabel(String pattern) {
        if (pattern == null || pattern.isEmpty()) return "Group";
        String cleaned = pattern.replace("*", "").trim();
        return cleaned.isEmpty() ? "Group" : cleaned;
    }

    /**
     * Boxes are {left, top, right, bottom}; the strict comparisons mean boxes that merely share an
     * edge do not count as overlapping.
     */
    private static boolean intersectsAny(int[] bounds, List<int[]> occupied) {
        for (int[] current : occupied) {
            if (bounds[0] < current[2] && bounds[2] > current[0] && bounds[1] < current[3] && bounds[3] > current[1]) {
                return true;
            }
        }
        return false;
    }

    private static int edgeKeyCompare(UUID first, UUID second) {
        return first.compareTo(second);
    }

    /**
     * Order-independent key "low:high" by UUID order, matching the low/high order addEdge uses, so
     * A-B and B-A resolve to the same entry.
     */
    private static String edgeKey(UUID first, UUID second) {
        return edgeKeyCompare(first, second) <= 0
            ? first.toString() + ":" + second.toString()
            : second.toString() + ":" + first.toString();
    }

    /**
     * Scales the ARGB colour channels and keeps alpha; factor 0.72 turns a channel of 200 into
     * 144.
     */
    private static int darkenColor(int color, float factor) {
        int alpha = (color >> 24) & 0xFF;
        int red = (int)(((color >> 16) & 0xFF) * factor);
        int green = (int)(((color >> 8) & 0xFF) * factor);
        int blue = (int)((color & 0xFF) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Interpolates all four ARGB channels, alpha included, from first (factor 0) to second (factor
     * 1); e.g. mixing 0 and 255 at 0.2 gives 51. Unlike blendPixel, this works on two ARGB values
     * rather than on an image pixel.
     */
    private static int mixColors(int first, int second, float factor) {
        int a1 = (first >> 24) & 0xFF;
        int r1 = (first >> 16) & 0xFF;
        int g1 = (first >> 8) & 0xFF;
        int b1 = first & 0xFF;
        int a2 = (second >> 24) & 0xFF;
        int r2 = (second >> 16) & 0xFF;
        int g2 = (second >> 8) & 0xFF;
        int b2 = second & 0xFF;

        int a = (int)(a1 + (a2 - a1) * factor);
        int r = (int)(r1 + (r2 - r1) * factor);
        int g = (int)(g1 + (g2 - g1) * factor);
        int b = (int)(b1 + (b2 - b1) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Solid disc written without blending, after converting the ARGB colour to the image's pixel
     * order; pixels outside the image are skipped.
     */
    private static void fillCircle(NativeImage image, int cx, int cy, int radius, int color) {
        int abgr = BitmapFont.argbToAbgr(color);
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int oy = -radius; oy <= radius; oy++) {
            for (int ox = -radius; ox <= radius; ox++) {
                if (ox * ox + oy * oy > radius * radius) continue;
                int px = cx + ox;
                int py = cy + oy;
                if (px < 0 || px >= imageWidth || py < 0 || py >= imageHeight) continue;
                image.setPixelRGBA(px, py, abgr);
            }
        }
    }

    /**
     * Single bounds-checked pixel write in the image's pixel order; it overwrites rather than
     * blends.
     */
    private static void setPixelSafe(NativeImage img, int x, int y, int color) {
        if (x >= 0 && x < img.getWidth() && y >= 0 && y < img.getHeight())
            img.setPixelRGBA(x, y, BitmapFont.argbToAbgr(color));
    }

    /**
     * Result of resolveGroups: every station's node id, the non-empty groups in pattern order, and
     * each grouped station's assigned pattern.
     */
    private static final class GroupResolution {
        final Map<UUID, UUID> effectiveMap;
        final Map<String, List<UUID>> groupMembers;
        final Map<UUID, String> stationToGroup;

        GroupResolution(Map<UUID, UUID> effectiveMap, Map<String, List<UUID>> groupMembers, Map<UUID, String> stationToGroup) {
            this.effectiveMap = effectiveMap;
            this.groupMembers = groupMembers;
            this.stationToGroup = stationToGroup;
        }
    }

    /**
     * One map node, either a single station or a merged group; the coordinate sums divided by
     * samples give the centroid used for layout, and degree is filled in later by applyDegrees.
     */
    private static final class NodeInfo {
        final UUID id;
        final boolean group;
        final String groupPattern;
        final String primaryLabel;
        int memberCount;
        int degree;
        int samples;
        double worldX;
        double worldZ;
        boolean assembling;

        NodeInfo(UUID id, String primaryLabel, boolean group, String groupPattern) {
            this.id = id;
            this.primaryLabel = primaryLabel;
            this.group = group;
            this.groupPattern = groupPattern;
        }

        void addStation(TrainMapData.StationEntry station) {
            worldX += station.x;
            worldZ += station.z;
            assembling |= station.assembling;
            memberCount++;
            samples++;
        }
    }

    /**
     * Undirected connection between two nodes, with a ordered before b by UUID; routeCount counts
     * traversals by all routes, not distinct routes.
     */
    private static final class EdgeInfo {
        final UUID a;
        final UUID b;
        final String key;
        final int routeIndex;
        int routeCount;

        EdgeInfo(UUID a, UUID b, String key, int routeIndex) {
            this.a = a;
            this.b = b;
            this.key = key;
            this.routeIndex = routeIndex;
            this.routeCount = 0;
        }
    }

    /**
     * Label waiting for placement; emphasized labels bypass the label budget but not the overlap
     * test.
     */
    private static final class LabelCandidate {
        final String text;
        final int centerX;
        final int baseY;
        final int color;
        final int priority;
        final boolean emphasized;

        LabelCandidate(String text, int centerX, int baseY, int color, int priority, boolean emphasized) {
            this.text = text;
            this.centerX = centerX;
            this.baseY = baseY;
            this.color = color;
            this.priority = priority;
            this.emphasized = emphasized;
        }
    }

    /**
     * Cached per panel: x, y, w and h are the panel bounds used for the cache check, the draw
     * fields the inner area nodes are placed in, and positions is keyed by node id (station id or
     * group id) in absolute image pixels.
     */
    private static final class CachedTrainLayout {
        int hash;
        int x;
        int y;
        int w;
        int h;
        int drawX;
        int drawY;
        int drawW;
        int drawH;
        int groupCount;
        int nodeCount;
        Map<UUID, NodeInfo> nodes;
        List<UUID> nodeOrder;
        Map<UUID, int[]> positions;
        Map<UUID, UUID> effectiveMap;
        List<EdgeInfo> edges;
    }
}
