/*
 * Draws a kinetic network graph as a 2D map into a rectangular region of a NativeImage for one
 * display panel. A caller binds the panel with setCurrentBE, calls renderTopology, and can unbind
 * it with clearCurrentBE. The panel supplies the graph, and its block position keys a static
 * layout cache that only disposeAll empties. renderTopology computes or reuses node positions,
 * scales them into the region, then paints layers in order: grid, overstress effects, edges,
 * nodes, the unloaded-boundary marker and a text summary. Private helpers rasterize lines,
 * triangles, circles and blended rectangles straight into the pixel buffer.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.topology.CachedTopologyLayout;
import com.alsator.topology.NetworkGraph;
import com.alsator.topology.NodeType;
import com.alsator.topology.TopologyEdge;
import com.alsator.topology.TopologyFlowLayout;
import com.alsator.topology.TopologyIcons;
import com.alsator.topology.TopologyLayoutMode;
import com.alsator.topology.TopologyNode;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders the TOPOLOGY 2D map layout mode onto a NativeImage.
 *
 * Draws:
 * - Blueprint-style background grid (every 32px, like Create blueprints)
 * - Edges as lines (colored by stress ratio, thickness by transfer amount)
 * - Non-primary edges in a dimmer variant
 * - Nodes as Create-style mini-blocks with type icons
 * - Network summary (total stress/capacity, node count)
 */
@OnlyIn(Dist.CLIENT)
public final class TopologyRenderer {

    // ═══════════════════════════════════════════════════
    // LAYOUT CACHE (per display panel)
    // ═══════════════════════════════════════════════════

    private static final java.util.Map<BlockPos, CachedTopologyLayout> layoutCache = new java.util.HashMap<>();

    // Current BE reference for caching
    private static StatsDisplayPanelBE currentBE;

    /**
     * Static-only utility; all state lives in the static cache and the bound panel reference.
     */
    private TopologyRenderer() {}

    public static void setCurrentBE(StatsDisplayPanelBE be) {
        // Must be called before renderTopology, since renderTopology reads the panel's graph and
        // block position from this shared static field and draws nothing while it is null.
        currentBE = be;
    }

    public static void clearCurrentBE() {
        // After this, renderTopology returns immediately until another panel is bound; cached
        // layouts are kept.
        currentBE = null;
    }
    
    /**
     * Clears all cached layouts.
     */
    public static void disposeAll() {
        // Drops every panel's cached layout, so the next render of each panel recomputes its
        // layout from scratch.
        layoutCache.clear();
    }

    /**
     * Render topology map onto a NativeImage pixel buffer.
     */
    public static void renderTopology(NativeImage image,
                                       int ox, int oy, int w, int h,
                                       DisplayTheme theme,
                                       StatsDisplaySettings settings) {
        // With no bound panel there is no graph source and no cache key, so not even the "no
        // network" screen is drawn.
        if (currentBE == null) return;

        Object ngObj = currentBE.getCachedNetworkGraph();
        // Anything that is not a NetworkGraph, including null, is treated the same as an empty
        // graph.
        NetworkGraph graph = (ngObj instanceof NetworkGraph ng && !ng.isEmpty()) ? ng : null;

        if (graph == null) {
            renderNoNetwork(image, ox, oy, w, h, theme);
            return;
        }

        // === Layout Caching ===
        BlockPos pos = currentBE.getBlockPos();
        // Layouts are cached per panel block position, so two panels showing the same network each
        // keep their own entry.
        CachedTopologyLayout cached = layoutCache.get(pos);
        // The hash covers graph structure only, so changing speeds or stress keeps the cached
        // layout and the nodes don't jump between frames.
        int currentHash = computeLayoutHash(graph);

        Map<BlockPos, float[]> positions;
        TopologyFlowLayout.LayoutResult flowLayout;
        // Reuse needs the stored entry to accept the current structure hash, node count and region
        // size; the size matters because the stored positions are already scaled to pixels.
        if (cached != null && cached.isValid(currentHash, graph.getNodes().size(), w, h)) {
            positions = cached.getPositions();
            flowLayout = cached.getFlowLayout();
        } else {
            // A fresh layout is always computed in ORGANIC mode, with an iteration count chosen
            // from the node count.
            TopologyFlowLayout.LayoutResult result = TopologyFlowLayout.layout(
                graph,
                TopologyFlowLayout.configuredIterationCount(graph.getNodes().size()),
                null,
                TopologyLayoutMode.ORGANIC
            );
            flowLayout = result;
            // The full LayoutResult is kept next to the scaled positions because edge and node
            // drawing later ask it which edges and roots are primary.
            positions = scaleToTexture(result.getPositions(), w, h);
            // Replaces any older entry for this panel, so each panel holds at most one layout at a
            // time.
            layoutCache.put(pos, new CachedTopologyLayout(
                positions,
                graph.getNodes().size(),
                currentHash,
                w,
                h,
                0L,
                true,
                result
            ));
        }

        // Drawn first so that every later layer paints over the faint grid lines.
        if (settings.showGrid()) {
            renderBlueprintGrid(image, ox, oy, w, h, theme);
        }

        // Whole-network overstress adds a red frame around the region plus the inner pulse overlay
        // from renderOverstressPulse.
        if (graph.isOverStressed()) {
            int alpha = (int) (180 + 75 * Math.sin((System.currentTimeMillis() / 300.0) * Math.PI));
            TextureGraphRenderer.drawBorder(image, ox, oy, w, h, 2, (alpha << 24) | 0xFF2222);
            renderOverstressPulse(image, ox, oy, w, h, theme);
        }

        // Warns that the graph was cut off at its current node count, printed in the top-left
        // corner in the theme's warning color.
        if (graph.isTruncated()) {
            BitmapFont.drawString(image, "TRUNCATED @" + graph.getNodes().size(),
                ox + 3, oy + 3, theme.warn, 1);
        }

        // Edges are drawn before nodes so that node blocks cover the line ends where they meet.
        for (TopologyEdge edge : graph.getEdges()) {
            float[] p1 = positions.get(edge.getFrom());
            float[] p2 = positions.get(edge.getTo());
            // An edge whose endpoint has no computed position is skipped rather than drawn to a
            // guessed point.
            if (p1 == null || p2 == null) continue;
            renderEdge(image, ox + (int)p1[0], oy + (int)p1[1],
                      ox + (int)p2[0], oy + (int)p2[1],
                      edge, graph, settings, flowLayout);
        }

        // Above 30 nodes, labels are shown only for node types whose showLabel is true, to limit
        // overlapping text.
        boolean denseGraph = graph.getNodes().size() > 30;

        for (Map.Entry<BlockPos, TopologyNode> entry : graph.getNodes().entrySet()) {
            float[] nodePos = positions.get(entry.getKey());
            // Nodes without a position are skipped, matching how their edges are skipped.
            if (nodePos == null) continue;
            renderNode(image, ox + (int)nodePos[0], oy + (int)nodePos[1],
                      entry.getKey(), entry.getValue(), graph, theme, settings, denseGraph, flowLayout);
        }

        // A single ghost marker is placed at the region's centre whenever any unloaded boundary
        // exists; it does not track where the boundary is.
        if (!graph.getUnloadedBoundary().isEmpty()) {
            int gx = ox + w / 2;
            int gy = oy + h / 2;
            renderGhostNode(image, gx, gy, theme, 1);
        }

        // The summary is drawn last so its right-aligned text stays readable over nodes and edges.
        if (settings.showValueOverlay()) {
            renderNetworkSummary(image, graph, ox, oy, w, h, theme);
        }
    }

    private static int computeLayoutHash(NetworkGraph graph) {
        // Mixes structure into an int with the usual multiply-by-31 scheme; int overflow simply
        // wraps, which is fine for a change check.
        int hash = graph.getNodes().size() * 31;
        List<TopologyEdge> edges = new ArrayList<>(graph.getEdges());
        // Sorting by the smaller then the larger packed position makes the hash independent of the
        // graph's edge order and of each edge's direction.
        edges.sort((a, b) -> {
            long ak = Math.min(a.getFrom().asLong(), a.getTo().asLong());
            long bk = Math.min(b.getFrom().asLong(), b.getTo().asLong());
            if (ak != bk) return Long.compare(ak, bk);
            long am = Math.max(a.getFrom().asLong(), a.getTo().asLong());
            long bm = Math.max(b.getFrom().asLong(), b.getTo().asLong());
            return Long.compare(am, bm);
        });
        hash = hash * 31 + edges.size();
        for (TopologyEdge edge : edges) {
            // Each edge adds min XOR max of its endpoints truncated to int, so edges A to B and B
            // to A contribute the same value.
            hash = hash * 31 + (int) (Math.min(edge.getFrom().asLong(), edge.getTo().asLong()) ^ Math.max(edge.getFrom().asLong(), edge.getTo().asLong()));
        }

        List<TopologyNode> nodes = new ArrayList<>(graph.getNodes().values());
        // Nodes are also sorted by packed position so map iteration order cannot change the hash.
        nodes.sort((a, b) -> Long.compare(a.getPos().asLong(), b.getPos().asLong()));
        for (TopologyNode node : nodes) {
            // Position, type, source and root flags and upstream link are the only node fields
            // hashed; a change to any of them forces a new layout.
            hash = hash * 31 + (int) node.getPos().asLong();
            hash = hash * 31 + node.getType().ordinal();
            hash = hash * 31 + (node.isSource() ? 1 : 0);
            hash = hash * 31 + (node.isRootLike() ? 1 : 0);
            hash = hash * 31 + (node.getUpstreamPos() != null ? (int) node.getUpstreamPos().asLong() : 0);
        }
        return hash;
    }

    private static Map<BlockPos, float[]> scaleToTexture(Map<BlockPos, float[]> positions, int w, int h) {
        // An empty layout yields an immutable empty map, so nothing can be put into the returned
        // map in that case.
        if (positions.isEmpty()) return Collections.emptyMap();

        Map<BlockPos, float[]> scaled = new HashMap<>();
        // Keeps a 15 px margin on every side; for w = 200, usableW = 170, so x = 0 maps to 15, 0.5
        // to 100 and 1 to 185. The floor of 1 keeps tiny regions from giving zero or negative
        // scale.
        float usableW = Math.max(1f, w - 30f);
        float usableH = Math.max(1f, h - 30f);
        for (Map.Entry<BlockPos, float[]> e : positions.entrySet()) {
            float[] v = e.getValue();
            scaled.put(e.getKey(), new float[]{ 15f + v[0] * usableW, 15f + v[1] * usableH });
        }
        return scaled;
    }

    // ═══════════════════════════════════════════════════
    // NO NETWORK
    // ═══════════════════════════════════════════════════

    private static void renderNoNetwork(NativeImage image, int ox, int oy, int w, int h, DisplayTheme theme) {
        // Text is doubled on images at least 512 px wide; the title is always one step larger than
        // the two message lines.
        int scale = (image.getWidth() >= 512) ? 2 : 1;
        int titleScale = scale + 1;
        // The third line sits one text height plus 2 px below the centred second line, so the two
        // never overlap.
        int line2Y = oy + h / 2 + BitmapFont.textHeight(scale) + 2;

        BitmapFont.drawCentered(image, "Network Topology", ox, oy + h / 3, w, theme.border, titleScale);
        BitmapFont.drawCentered(image, "No kinetic network", ox, oy + h / 2, w, theme.dim, scale);
        BitmapFont.drawCentered(image, "Link a stats source", ox, line2Y, w, theme.dim, scale);
    }

    // ═══════════════════════════════════════════════════
    // BLUEPRINT GRID
    // ═══════════════════════════════════════════════════

    private static void renderBlueprintGrid(NativeImage image, int ox, int oy, int w, int h, DisplayTheme theme) {
        // Only the RGB of the theme grid color is used; the fixed 9% strength below sets how
        // strongly it shows.
        int gridColor = (theme.grid & 0x00FFFFFF);
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        // Vertical lines every 32 px starting at the region's left edge; each pixel is
        // bounds-checked against the image because the region may extend past it.
        for (int x = ox; x < ox + w; x += 32) {
            for (int y = oy; y < oy + h; y++) {
                if (x >= 0 && x < imgW && y >= 0 && y < imgH) {
                    int base = image.getPixelRGBA(x, y);
                    image.setPixelRGBA(x, y, blendGridPixel(base, gridColor, 0.09f));
                }
            }
        }
        // Horizontal lines every 32 px from the region's top; pixels where lines cross are blended
        // twice and so come out slightly stronger.
        for (int y = oy; y < oy + h; y += 32) {
            for (int x = ox; x < ox + w; x++) {
                if (x >= 0 && x < imgW && y >= 0 && y < imgH) {
                    int base = image.getPixelRGBA(x, y);
                    image.setPixelRGBA(x, y, blendGridPixel(base, gridColor, 0.09f));
                }
            }
        }
    }

    // base is an ABGR image pixel, tint is an ARGB color
    private static int blendGridPixel(int base, int tint, float strength) {
        // Unpacks the base pixel with red in the low byte, as the image stores it, while the tint
        // below is unpacked with red in bits 16 to 23.
        int r = base & 0xFF;
        int g = (base >> 8) & 0xFF;
        int b = (base >> 16) & 0xFF;
        int a = (base >> 24) & 0xFF;

        int tb = tint & 0xFF;
        int tg = (tint >> 8) & 0xFF;
        int tr = (tint >> 16) & 0xFF;

        // Linear step toward the tint, e.g. r = 0, tr = 200, strength 0.09 gives 18; alpha is left
        // as it was.
        int nr = (int) (r + (tr - r) * strength);
        int ng = (int) (g + (tg - g) * strength);
        int nb = (int) (b + (tb - b) * strength);
        return (a << 24) | (nb << 16) | (ng << 8) | nr;
    }

    // ═══════════════════════════════════════════════════
    // NODE RENDERING — Create-style mini-blocks
    // Labels hidden for minor node types in dense graphs
    // ═══════════════════════════════════════════════════

    private static void renderNode(NativeImage image, int nx, int ny,
                                    BlockPos nodePos,
                                    TopologyNode node, NetworkGraph graph,
                                    DisplayTheme theme, StatsDisplaySettings settings,
                                    boolean denseGraph,
                                    @Nullable TopologyFlowLayout.LayoutResult flowLayout) {
        // Block sizes and marker dots double on images at least 512 px wide; icons are also drawn
        // at this scale.
        int scale = (image.getWidth() >= 512) ? 2 : 1;

        NodeType type = node.getType();
        int baseSize = type.getIconSize();
        // A node counts as a hierarchy root if it was inferred as one, or if the flow layout marks
        // it as a primary root and it is not source-like.
        boolean hierarchyRoot = node.isInferredRoot() || (!node.isSourceLike() && flowLayout != null && flowLayout.isPrimaryRoot(nodePos));

        int blockW, blockH;
        // Size order: source 20, hierarchy root 18, labelled type 16, other types 12, all times
        // scale, so a source on a large image is 40 by 40 px.
        if (node.isSource()) {
            blockW = 20 * scale;
            blockH = 20 * scale;
        } else if (hierarchyRoot) {
            blockW = 18 * scale;
            blockH = 18 * scale;
        } else if (type.showLabel()) {
            blockW = 16 * scale;
            blockH = 16 * scale;
        } else {
            blockW = 12 * scale;
            blockH = 12 * scale;
        }

        int left = nx - blockW / 2;
        int top = ny - blockH / 2;

        float maxCap = graph.getTotalCapacity();
        // The network-wide stress ratio only colours nodes that match none of the earlier type or
        // state cases; zero capacity counts as ratio 0.
        float stressRatio = maxCap > 0 ? graph.getTotalStress() / maxCap : 0;

        int blockColor;
        // First match wins: overstress red, then grey for a stopped node, then type colours, then
        // green, yellow or orange by load above 0.5 and 0.8.
        if (node.isOverStressed()) {
            blockColor = 0xFFFF2222;
        } else if (node.getSpeed() == 0) {
            blockColor = 0xFF666666;
        } else if (type.isObserverLike()) {
            blockColor = 0xFF66CCFF;
        } else if (type.isTransferOrgan()) {
            blockColor = (type == NodeType.GEARBOX || type == NodeType.GEARSHIFT || type == NodeType.SPEED_CONTROLLER)
                ? 0xFFBB8844 : 0xFF888888;
        } else if (type.isMachineLike()) {
            blockColor = 0xFF4488FF;
        } else if (stressRatio > 0.8f) {
            blockColor = 0xFFFF8800;
        } else if (stressRatio > 0.5f) {
            blockColor = 0xFFCCCC00;
        } else {
            blockColor = 0xFF00CC66;
        }

        // Moving nodes get a translucent halo 2 px larger on each side; faster nodes blink faster,
        // e.g. speed 64 gives speedFactor 2 and a 300 ms period, and alpha varies between 40 and
        // 100.
        if (Math.abs(node.getSpeed()) > 0.01f) {
            double speedFactor = 1.0 + Math.abs(node.getSpeed()) / 64.0;
            double glowPeriod = 200.0 + 200.0 / speedFactor;
            float glow = (float)(0.5 + 0.5 * Math.sin(
                (System.currentTimeMillis() / glowPeriod) * Math.PI));
            int glowAlpha = (int)(40 + 60 * glow);
            TextureGraphRenderer.fillRect(image, left - 2, top - 2,
                blockW + 4, blockH + 4,
                (glowAlpha << 24) | (blockColor & 0x00FFFFFF));
        }

        // The block is first filled with the graph background, erasing the halo and any edge
        // pixels under it, so only the 2 px halo ring shows.
        TextureGraphRenderer.fillRect(image, left, top, blockW, blockH, theme.graphBg);
        // Stationary ordinary nodes get a faint dark overlay inside the border to look idle;
        // sources and overstressed nodes never get it.
        if (Math.abs(node.getSpeed()) <= 0.01f && !node.isSource() && !node.isOverStressed()) {
            fillRectBlended(image, left + 1, top + 1, Math.max(1, blockW - 2), Math.max(1, blockH - 2), 0x33000000);
        }
        // Border priority: sources use a fixed blue, hierarchy roots the theme warning color,
        // other nodes their block color.
        TextureGraphRenderer.drawBorder(image, left, top, blockW, blockH, 1,
            node.isSource() ? 0xFF44AAFF : (hierarchyRoot ? theme.warn : blockColor));

        // Sources and roots get a small marker above the block, tinted accent or warn so the two
        // can be told apart.
        if (node.isSource()) {
            int dotSize = 2 * scale;
            TextureGraphRenderer.fillRect(image, nx - dotSize / 2, top - 4 * scale,
                dotSize + 1, 3 * scale, theme.accent);
        } else if (hierarchyRoot) {
            int dotSize = 2 * scale;
            TextureGraphRenderer.fillRect(image, nx - dotSize / 2, top - 4 * scale,
                dotSize + 1, 3 * scale, theme.warn);
        }

        int iconSize = baseSize;
        byte[] icon = TopologyIcons.getIcon(type);
        // The icon is centred on the node point; its pixel size is the type's icon size times
        // scale, independent of the block size.
        int iconX = nx - (iconSize * scale) / 2;
        int iconY = ny - (iconSize * scale) / 2;
        TopologyIcons.drawIcon(image, icon, iconSize, iconX, iconY, theme.text, scale);

        // Labels need the labels setting on, and in dense graphs a node type whose showLabel is
        // true.
        boolean showLabel = settings.topologyShowLabels() && (!denseGraph || type.showLabel());
        if (showLabel) {
            // The label box is 20 px wider than the block and starts 10 px left of it, so it is
            // centred under the block; label text is never scaled.
            int nameWidth = blockW + 20;
            String displayName = truncateName(node.getName(), nameWidth, 1);
            int labelColor = node.isSource() ? theme.accent : (hierarchyRoot ? theme.warn : theme.text);
            BitmapFont.drawCentered(image, displayName,
                left - 10, top + blockH + 2, nameWidth, labelColor, 1);
        }
    }

    // ═══════════════════════════════════════════════════
    // EDGE RENDERING
    // ═══════════════════════════════════════════════════

    private static void renderEdge(NativeImage image,
                                    int x1, int y1, int x2, int y2,
                                    TopologyEdge edge, NetworkGraph graph,
                                    StatsDisplaySettings settings,
                                    @Nullable TopologyFlowLayout.LayoutResult flowLayout) {
        int edgeColor;
        // Colour-by-stress uses the whole network's load, so every edge gets the same colour:
        // green to yellow below 0.5, yellow to orange up to 0.8, then to red; e.g. ratio 0.65
        // gives a factor near 0.5 between yellow and orange.
        if (settings.topologyColorByStress()) {
            float maxCap = graph.getTotalCapacity();
            float ratio = maxCap > 0 ? graph.getTotalStress() / maxCap : 0;
            if      (ratio < 0.5f) edgeColor = WorldGraphRenderer.lerpColor(0xFF00CC66, 0xFFCCCC00, ratio * 2);
            else if (ratio < 0.8f) edgeColor = WorldGraphRenderer.lerpColor(0xFFCCCC00, 0xFFFF8800, (ratio - 0.5f) * 3.33f);
            else                   edgeColor = WorldGraphRenderer.lerpColor(0xFFFF8800, 0xFFFF2222, (ratio - 0.8f) * 5);
        } else {
            edgeColor = settings.getCustomAccentColor();
        }

        // Overstress overrides any chosen colour with red that switches between full alpha and 136
        // every 300 ms.
        if (graph.isOverStressed()) {
            boolean bright = (System.currentTimeMillis() / 300) % 2 == 0;
            int alpha = bright ? 255 : 136;
            edgeColor = (alpha << 24) | 0xFF2222;
        }

        float maxCap = graph.getTotalCapacity();
        float transfer = edge.getStressTransfer();
        // Thickness uses this edge's own transfer share; with zero capacity the share defaults to
        // 0.1, which gives thickness 3.
        float ratio = maxCap > 0 ? transfer / maxCap : 0.1f;

        // With no flow layout every edge counts as primary; non-primary edges are always 1 px and
        // drawn dimmed.
        boolean primaryEdge = flowLayout == null || flowLayout.isPrimaryEdge(edge);
        int thickness;
        if (primaryEdge) {
            // Share below 0.1 gives 2, below 0.4 gives 3, otherwise 4; e.g. a share of 0.25 gives
            // thickness 3.
            if (ratio < 0.1f) thickness = 2;
            else if (ratio < 0.4f) thickness = 3;
            else thickness = 4;
        } else {
            thickness = 1;
        }

        if (settings.topologyAnimateEdges() && primaryEdge) {
            long time = System.currentTimeMillis();
            // Dash travel speed follows the speed ratio, with a floor of 0.01 so slow edges still
            // creep; a negative ratio runs the dashes backwards.
            float dashSpeed = Math.max(0.01f, Math.abs(edge.getSpeedRatio())) * 0.05f;
            float dashPeriod = 9.0f;
            float phase = (time * dashSpeed) % dashPeriod;
            if (edge.getSpeedRatio() < 0) phase = -phase;
            drawDashedLine(image, x1, y1, x2, y2, edgeColor, thickness, 6, 3, phase);
            drawFlowBeads(image, x1, y1, x2, y2, edge, edgeColor, thickness, time);
        } else {
            // Dimming keeps the colour's alpha and scales RGB to 45%, so dimmed edges stay opaque.
            int drawColor = primaryEdge ? edgeColor : dimColorOpaque(edgeColor, 0.45f);
            // Strokes are offset horizontally from -thickness/2 to thickness/2, so thickness 4
            // draws five strokes at offsets -2 to 2 and thickness 1 draws one.
            for (int off = -(thickness / 2); off <= thickness / 2; off++) {
                TextureGraphRenderer.drawLine(image,
                    x1 + off, y1, x2 + off, y2, drawColor);
            }
        }

        // An arrow marks the midpoint only when the edge changes speed, i.e. when the absolute
        // speed ratio differs from 1 by more than 0.01; it points from the from-node to the
        // to-node.
        if (Math.abs(Math.abs(edge.getSpeedRatio()) - 1.0f) > 0.01f) {
            int midX = (x1 + x2) / 2;
            int midY = (y1 + y2) / 2;
            float dx = x2 - x1;
            float dy = y2 - y1;
            drawArrowhead(image, midX, midY, dx, dy, edgeColor, 3);
        }
    }

    private static void drawFlowBeads(NativeImage image,
                                      int x1, int y1, int x2, int y2,
                                      TopologyEdge edge, int edgeColor, int thickness,
                                      long time) {
        float speedRatio = Math.abs(edge.getSpeedRatio());
        // Stopped edges and edges shorter than 6 px get no beads.
        if (speedRatio <= 0.01f) return;
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 6.0f) return;

        // More beads for faster edges: ratio 0.5 gives 6, ratio 1 gives 10, capped at 12 from
        // ratio 1.25 up, and never fewer than 2.
        int beadCount = Math.max(2, Math.min(12, 2 + (int) (speedRatio * 8.0f)));
        int beadSize = 1;
        // Beads are always fully opaque, even when the edge colour carries a blink alpha.
        int beadColor = 0xFF000000 | (edgeColor & 0x00FFFFFF);
        // Beads advance this fraction of the edge per millisecond, e.g. ratio 1 gives 0.00018, one
        // full pass in about 5.6 s; the floor keeps very slow edges moving.
        double beatSpeed = Math.max(0.00008, speedRatio * 0.00018);

        for (int i = 0; i < beadCount; i++) {
            // Beads are spread evenly by i / beadCount and wrap with modulo 1; a negative speed
            // ratio makes them travel from the to-node back to the from-node.
            float offset = (float) ((time * beatSpeed + (double) i / beadCount) % 1.0);
            float t = edge.getSpeedRatio() < 0 ? (1.0f - offset) : offset;
            int cx = Math.round(x1 + dx * t);
            int cy = Math.round(y1 + dy * t);
            TextureGraphRenderer.fillRect(image, cx - beadSize / 2, cy - beadSize / 2, beadSize, beadSize, beadColor);
        }
    }

    private static void renderOverstressPulse(NativeImage image, int ox, int oy, int w, int h, DisplayTheme theme) {
        // Pulse runs from 0 to 1 and sets both alphas: the inner red frame from 28 to 72 and the
        // warning band across the middle from 18 to 40.
        float pulse = (float)(0.5 + 0.5 * Math.sin(System.currentTimeMillis() * 0.010471975511965976));
        int borderAlpha = (int)(28 + pulse * 44);
        drawBorderBlended(image, ox + 3, oy + 3, Math.max(1, w - 6), Math.max(1, h - 6), 2, (borderAlpha << 24) | 0xFF2222);
        int diagAlpha = (int)(18 + pulse * 22);
        int diag = (diagAlpha << 24) | (theme.warn & 0x00FFFFFF);
        // A 2 px warning-coloured band spans the region's width near its vertical centre, kept at
        // least 2 px below the top.
        fillRectBlended(image, ox + 2, oy + Math.max(2, h / 2 - 1), Math.max(1, w - 4), 2, diag);
    }

    private static void drawBorderBlended(NativeImage image, int x, int y, int w, int h, int thickness, int color) {
        // Four blended strips, top, bottom, left and right; the corners are covered twice and so
        // blend a little stronger.
        fillRectBlended(image, x, y, w, thickness, color);
        fillRectBlended(image, x, y + h - thickness, w, thickness, color);
        fillRectBlended(image, x, y, thickness, h, color);
        fillRectBlended(image, x + w - thickness, y, thickness, h, color);
    }

    private static void fillRectBlended(NativeImage image, int x, int y, int w, int h, int color) {
        // Clipped to the image on all sides, so negative or oversized rectangles are trimmed
        // instead of writing out of range.
        int maxX = Math.min(x + w, image.getWidth());
        int maxY = Math.min(y + h, image.getHeight());
        for (int py = Math.max(0, y); py < maxY; py++) {
            for (int px = Math.max(0, x); px < maxX; px++) {
                TextureGraphRenderer.setPixelBlended(image, px, py, color);
            }
        }
    }

    // ═══════════════════════════════════════════════════
    // NETWORK SUMMARY OVERLAY
    // ═══════════════════════════════════════════════════

    private static void renderNetworkSummary(NativeImage image, NetworkGraph graph,
                                              int ox, int oy, int w, int h, DisplayTheme theme) {
        boolean measuredCapacity = graph.hasMeasuredCapacity();
        // The load percentage is only computed when capacity was measured, so an unknown capacity
        // never enters the division.
        float capPct = measuredCapacity
            ? graph.getTotalStress() / graph.getTotalCapacity() * 100
            : 0f;

        String[] lines;
        // Overstress shows a fixed ">100%" instead of the measured ratio; without measured
        // capacity the third line says whether a source exists or the root was inferred.
        if (graph.isOverStressed()) {
            lines = new String[]{
                "Nodes:" + graph.getNodes().size(),
                "OVERSTRESSED",
                "Load:>100%"
            };
        } else if (!measuredCapacity) {
            lines = new String[]{
                "Nodes:" + graph.getNodes().size(),
                "SU:" + formatCompact(graph.getTotalStress()) + "/?",
                graph.hasExplicitSource() ? "Cap:unknown" : "Root:inferred"
            };
        } else {
            lines = new String[]{
                "Nodes:" + graph.getNodes().size(),
                "SU:" + formatCompact(graph.getTotalStress())
                    + "/" + formatCompact(graph.getTotalCapacity()),
                "Load:" + String.format("%.0f%%", capPct)
            };
        }

        // Lines are right-aligned 2 px from the region's right edge at 9 px spacing, drawn red on
        // overstress and in the theme's dim colour otherwise.
        int color = graph.isOverStressed() ? 0xFFFF2222 : theme.dim;
        for (int i = 0; i < lines.length; i++) {
            BitmapFont.drawRight(image, lines[i], ox + w - 2, oy + 2 + i * 9, color, 1);
        }
    }

    // ═══════════════════════════════════════════════════
    // GHOST NODE (unloaded boundary indicator)
    // ═══════════════════════════════════════════════════

    private static void renderGhostNode(NativeImage image, int gx, int gy,
                                         DisplayTheme theme, int scale) {
        // A translucent dim circle of radius 6 times scale with a "?" drawn near its centre.
        int size = 6 * scale;
        int color = 0x88000000 | (theme.dim & 0x00FFFFFF);
        drawCircleOutline(image, gx, gy, size, color);
        BitmapFont.drawCentered(image, "?",
            gx - 3 * scale, gy - 3 * scale, size, color, scale);
    }

    private static void drawDashedLine(NativeImage image,
                                        int x1, int y1, int x2, int y2,
                                        int color, int thickness,
                                        int dashLen, int gapLen,
                                        float phase) {
        // Writes ABGR pixels directly and overwrites instead of blending, so any alpha in the
        // colour is stored rather than mixed.
        int abgr = BitmapFont.argbToAbgr(color);
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1.0f) return;

        // Unit normal of the line, used to spread the thickness sideways, so diagonal lines keep
        // their width.
        float nx = -dy / len;
        float ny = dx / len;

        int totalSteps = (int) Math.ceil(len);
        float period = dashLen + gapLen;

        // One sample per pixel of length; with dash 6 and gap 3 the period is 9, positions 0 to 5
        // are drawn and 6 to 8 skipped.
        for (int i = 0; i <= totalSteps; i++) {
            float t = (float) i / len;
            // The double modulo keeps negative phases in range, e.g. i = 0 and phase -2 gives 7,
            // which falls in a gap.
            float cyclePos = ((i + phase) % period + period) % period;
            if (cyclePos >= dashLen) continue;

            float px = x1 + dx * t;
            float py = y1 + dy * t;
            for (int off = -(thickness / 2); off <= thickness / 2; off++) {
                int px2 = (int) (px + nx * off);
                int py2 = (int) (py + ny * off);
                if (px2 >= 0 && px2 < imgW && py2 >= 0 && py2 < imgH) {
                    image.setPixelRGBA(px2, py2, abgr);
                }
            }
        }
    }

    private static void drawArrowhead(NativeImage image,
                                       int mx, int my,
                                       float dx, float dy,
                                       int color, int size) {
        // The tip sits on the given point; the two base corners lie size px back along the line
        // and size/2 px to each side.
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.01f) return;
        float ux = dx / len;
        float uy = dy / len;
        float px = -uy;
        float py = ux;
        float s = size;
        int tipX = mx;
        int tipY = my;
        int leftX = (int) (mx - ux * s + px * s / 2);
        int leftY = (int) (my - uy * s + py * s / 2);
        int rightX = (int) (mx - ux * s - px * s / 2);
        int rightY = (int) (my - uy * s - py * s / 2);

        fillTriangle(image, tipX, tipY, leftX, leftY, rightX, rightY, color);
    }

    private static int dimColorOpaque(int color, float factor) {
        int a = (color >> 24) & 0xFF;
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);
        r = Math.max(0, Math.min(255, r));
        g = Math.max(0, Math.min(255, g));
        b = Math.max(0, Math.min(255, b));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static void fillTriangle(NativeImage image,
                                      int x0, int y0,
                                      int x1, int y1,
                                      int x2, int y2,
                                      int color) {
        int abgr = BitmapFont.argbToAbgr(color);
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        // The triangle's bounding box is clipped to the image, and every pixel in it is tested.
        int minX = Math.max(0, Math.min(x0, Math.min(x1, x2)));
        int maxX = Math.min(imgW - 1, Math.max(x0, Math.max(x1, x2)));
        int minY = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        int maxY = Math.min(imgH - 1, Math.max(y0, Math.max(y1, y2)));

        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                if (pointInTriangle(px, py, x0, y0, x1, y1, x2, y2)) {
                    image.setPixelRGBA(px, py, abgr);
                }
            }
        }
    }

    private static boolean pointInTriangle(int px, int py,
                                            int x0, int y0, int x1, int y1, int x2, int y2) {
        // Each d is the signed cross product for one side; a point whose signs are not mixed is
        // inside or on an edge, for either winding order.
        int d1 = (px - x1) * (y0 - y1) - (x0 - x1) * (py - y1);
        int d2 = (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2);
        int d3 = (px - x0) * (y2 - y0) - (x2 - x0) * (py - y0);
        boolean hasNeg = (d1 < 0) || (d2 < 0) || (d3 < 0);
        boolean hasPos = (d1 > 0) || (d2 > 0) || (d3 > 0);
        return !(hasNeg && hasPos);
    }

    private static void drawCircleOutline(NativeImage image, int cx, int cy, int r, int color) {
        int abgr = BitmapFont.argbToAbgr(color);
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        // Midpoint circle stepping over one octant, each step mirrored into all eight octants.
        int x = r, y = 0;
        int err = 1 - r;
        while (x >= y) {
            setPixelSafe(image, cx + x, cy + y, abgr, imgW, imgH);
            setPixelSafe(image, cx + y, cy + x, abgr, imgW, imgH);
            setPixelSafe(image, cx - y, cy + x, abgr, imgW, imgH);
            setPixelSafe(image, cx - x, cy + y, abgr, imgW, imgH);
            setPixelSafe(image, cx - x, cy - y, abgr, imgW, imgH);
            setPixelSafe(image, cx - y, cy - x, abgr, imgW, imgH);
            setPixelSafe(image, cx + y, cy - x, abgr, imgW, imgH);
            setPixelSafe(image, cx + x, cy - y, abgr, imgW, imgH);
            y++;
            if (err < 0) { err += 2 * y + 1; }
            else { x--; err += 2 * (y - x) + 1; }
        }
    }

    private static void setPixelSafe(NativeImage image, int x, int y, int abgr,
                                      int imgW, int imgH) {
        if (x >= 0 && x < imgW && y >= 0 && y < imgH) {
            image.setPixelRGBA(x, y, abgr);
        }
    }

    private static String truncateName(String name, int maxPx, int scale) {
        // Names that fit are returned unchanged; otherwise characters are removed from the end
        // until the name plus ".." fits.
        if (BitmapFont.measureString(name, scale) <= maxPx) return name;

        String trunc = name;
        // Stops at three characters, so very narrow boxes can still get a label wider than maxPx.
        while (trunc.length() > 3 && BitmapFont.measureString(trunc + "..", scale) > maxPx) {
            trunc = trunc.substring(0, trunc.length() - 1);
        }
        return trunc + "..";
    }

    private static String formatCompact(float value) {
        // Examples: 2,500,000 gives "2.5M", 1,500 gives "1.5K", 999.6 rounds to "1000".
        if (value >= 1_000_000) return String.format("%.1fM", value / 1_000_000);
        if (value >= 1_000)     return String.format("%.1fK", value / 1_000);
        return String.format("%.0f", value);
    }
}
