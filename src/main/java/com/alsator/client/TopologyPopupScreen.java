/*
 * Draws an interactive map of a kinetic network taken from the panel's cached NetworkGraph, with
 * nodes, connecting edges, animated flow beads, a summary bar and overlays. Each frame, render
 * calls computeLayout, which rebuilds the target positions only when a structural hash of the
 * graph or the layout mode changes. It then calls animateLayout, which eases the displayed
 * positions toward those targets, and only then draws. Layout coordinates map to the screen as
 * area centre + (position + pan) * zoom, and the mouse handlers use the same formula. The mouse
 * handlers also rely on the hovered node and the mode-button rectangles that the last render
 * stored, so a click acts on what was last drawn.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.topology.NetworkGraph;
import com.alsator.topology.NodeType;
import com.alsator.topology.TopologyEdge;
import com.alsator.topology.TopologyFlowLayout;
import com.alsator.topology.TopologyIcons;
import com.alsator.topology.TopologyLayoutMode;
import com.alsator.topology.TopologyNode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Network topology visualization — full-screen popup showing the kinetic network
 * graph with nodes, edges, pan/zoom/drag, and legend.
 */
@OnlyIn(Dist.CLIENT)
public class TopologyPopupScreen extends Screen {

    /**
     * Supplies the theme, the cached graph and the level whose game time drives the animations and
     * the data-age label.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Restored by onClose, so ESC returns to the screen that opened this popup rather than leaving
     * the game UI.
     */
    private final Screen parentScreen;

    // Layout
    private int areaX, areaY, areaW, areaH;
    // Current display positions, interpolated toward the targets by animateLayout and moved
    // directly while a node is being dragged.
    private Map<BlockPos, float[]> nodePositions;
    /**
     * Scaled layout output that animateLayout pulls nodePositions toward. It always holds arrays
     * separate from nodePositions, so moving a displayed node never alters its target.
     */
    private Map<BlockPos, float[]> targetNodePositions;
    private int lastGraphHash = 0;
    /**
     * Last layout result, also queried for primary edges and primary roots. While it is null,
     * every edge is treated as primary and no node counts as a layout root.
     */
    private TopologyFlowLayout.LayoutResult flowLayout;
    /**
     * Wall-clock time of the last animation step; animateLayout treats 0 as not started and only
     * records the time.
     */
    private long lastAnimationMs;
    private TopologyLayoutMode layoutMode = TopologyLayoutMode.ORGANIC;

    // Pan & Zoom
    private float panX = 0, panY = 0, zoom = 1.0f;
    /**
     * Panning is computed from the mouse and pan values captured at press time, not from summed
     * per-event deltas, so rounding does not drift during a long drag.
     */
    private boolean panning = false;
    private double panStartX, panStartY;
    private float panStartPanX, panStartPanY;

    // Drag state
    private BlockPos hoveredNode = null;
    /**
     * Set together on press and cleared together on release or a layout-mode change; animateLayout
     * skips the dragged node only while nodeDragging is true.
     */
    private BlockPos draggedNode = null;
    private boolean nodeDragging = false;

    // Theme colors
    private int BG, TEXT, DIM, ACCENT, GRID, BORDER, WARN;
    /**
     * Hit rectangles for the layout-mode controls, rewritten by every renderModeSelector call and
     * tested by mouseClicked. Until the first draw they are all 0, and a zero width can never
     * match the half-open hit test.
     */
    private int modePrevX, modePrevY, modePrevW, modePrevH;
    private int modeLabelX, modeLabelY, modeLabelW, modeLabelH;
    private int modeNextX, modeNextY, modeNextW, modeNextH;

    public TopologyPopupScreen(StatsDisplayPanelBE panel, Screen parentScreen) {
        super(Component.literal("Network Topology"));
        this.panel = panel;
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // Margins are 20 px on each side and 34 px on top for the title and mode selector. With
        // areaH = height - 54, the area ends 20 px above the bottom, which leaves room for the 16
        // px summary bar placed 2 px below it.
        areaX = 20;
        areaY = 34;
        areaW = width - 40;
        areaH = height - 40 - 14;

        // The theme is read only here, and init runs when the screen is opened or resized, not
        // every frame.
        var theme = panel.getSettings().getDisplayTheme();
        BG = theme.bg;
        TEXT = theme.text;
        DIM = theme.dim;
        ACCENT = theme.accent;
        GRID = theme.grid;
        BORDER = theme.border;
        WARN = theme.warn;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        g.fill(0, 0, width, height, 0xEE0A0A1A);

        // Centered title
        g.drawCenteredString(font, "§lKinetic Network Topology", width / 2, 6, ACCENT);

        // Main area background
        g.fill(areaX, areaY, areaX + areaW, areaY + areaH, 0xFF0D0D20);
        drawBorder(g, areaX, areaY, areaW, areaH, BORDER);

        // With no graph, render returns after the placeholder text, so layout, animation, the mode
        // selector and the hover state are left untouched until a graph appears.
        NetworkGraph graph = panel.getCachedNetworkGraph() instanceof NetworkGraph ng ? ng : null;
        if (graph == null || graph.isEmpty()) {
            g.drawCenteredString(font, "No kinetic network detected", areaX + areaW / 2, areaY + areaH / 2 - 16, DIM);
            g.drawCenteredString(font, "Link a Stressometer/Speedometer with Stats Link", areaX + areaW / 2, areaY + areaH / 2, 0xFF444466);
            g.drawCenteredString(font, "Press ESC to go back", areaX + areaW / 2, areaY + areaH / 2 + 16, 0xFF444466);
            return;
        }

        // Drawn before anything else that depends on it so the mode rectangles used by
        // mouseClicked match this frame's label width.
        renderModeSelector(g, mouseX, mouseY);
        // computeLayout must run first because it may replace nodePositions and the targets that
        // animateLayout then moves.
        computeLayout(graph);
        animateLayout();

        // Grid lines (with pan offset)
        int baseGrid = 40;
        int gridSize = Math.max(10, (int)(baseGrid * zoom));
        int subX = Math.floorMod((int)(panX * zoom), gridSize);
        int subY = Math.floorMod((int)(panY * zoom), gridSize);
        for (int x = areaX + subX; x < areaX + areaW; x += gridSize) {
            g.fill(x, areaY, x + 1, areaY + areaH, 0x10FFFFFF);
        }
        for (int y = areaY + subY; y < areaY + areaH; y += gridSize) {
            g.fill(areaX, y, areaX + areaW, y + 1, 0x10FFFFFF);
        }

        // Clip to area
        g.enableScissor(areaX, areaY, areaX + areaW, areaY + areaH);

        // Center of rendering area
        int cx = areaX + areaW / 2;
        int cy = areaY + areaH / 2;

        // Render edges (batched into a single wireframe buffer)
        drawEdges(g, graph, cx, cy);

        // Render nodes + labels
        hoveredNode = null;
        // hoveredNode is cleared just before this loop, so only nodes within reach of the cursor
        // this frame count. If several overlap, the one visited last in map order wins.
        for (var entry : graph.getNodes().entrySet()) {
            BlockPos pos = entry.getKey();
            TopologyNode node = entry.getValue();
            float[] nodePos = nodePositions.get(pos);
            if (nodePos == null) continue;

            // Example: layout x 100, panX -20 and zoom 1.5 place the node 120 px right of the area
            // centre. Nodes that have no position yet are skipped.
            int rx = cx + (int)((nodePos[0] + panX) * zoom);
            int ry = cy + (int)((nodePos[1] + panY) * zoom);

            // Check hover
            double dist = Math.sqrt((mouseX - rx) * (mouseX - rx) + (mouseY - ry) * (mouseY - ry));
            // The hover reach is a fixed 12 screen pixels, so it does not grow or shrink with zoom
            // or node size.
            if (dist < 12) hoveredNode = pos;

            // Node visuals
            int color = getNodeColor(node);
            int baseRadius = getNodeRadius(node);
            // The radius scales with zoom but never drops below 3 px, so nodes stay clickable when
            // zoomed far out.
            int nr = Math.max(3, (int)(baseRadius * zoom));
            boolean hovered = pos.equals(hoveredNode);
            boolean dragged = pos.equals(draggedNode);
            // A node counts as a flow root if it is an inferred root, or if it is not source-like
            // and the layout names it a primary root.
            boolean flowRoot = node.isInferredRoot()
                || (!node.isSourceLike() && flowLayout != null && flowLayout.isPrimaryRoot(pos));

            if (hovered || dragged) {
                g.fill(rx - nr - 4, ry - nr - 4, rx + nr + 4, ry + nr + 4,
                    (color & 0x00FFFFFF) | 0x50000000);
            }

            // Filled square for node background
            g.fill(rx - nr, ry - nr, rx + nr, ry + nr, color);

            // Pixel icon on top
            renderNodeIcon(g, node, rx, ry, nr);

            // Border
            int borderColor = dragged ? 0xFFFFFF44 :
                hovered ? 0xFFFFFFFF :
                    node.isSource() ? ACCENT :
                        flowRoot ? WARN :
                            darken(color, 0.6f);
            // Border colour follows a fixed priority: dragged, then hovered, then source, then
            // flow root, then a 60% darker copy of the fill.
            drawBorder(g, rx - nr, ry - nr, nr * 2, nr * 2, borderColor);

            // Source / flow root marker
            if (node.isSource()) {
                g.fill(rx - 2, ry - nr - 5, rx + 2, ry - nr - 1, 0xFFFFCC00);
            } else if (flowRoot) {
                g.fill(rx - 2, ry - nr - 5, rx + 2, ry - nr - 1, WARN);
            }

            // Overstress indicator — red ring
            if (node.isOverStressed()) {
                // The overstress outline sits 1 px outside the normal border so both remain
                // visible.
                drawBorder(g, rx - nr - 1, ry - nr - 1, nr * 2 + 2, nr * 2 + 2, 0xFFFF4444);
            }

            // Whether a label appears depends on zoom and node kind; see shouldShowPopupLabel.
            if (!shouldShowPopupLabel(node, hovered, flowRoot)) continue;

            // Hovered labels allow 18 characters before compactLabel shortens them, while others
            // allow 12.
            String name = compactLabel(node.getName(), hovered ? 18 : 12);
            int nameColor = node.isSource() ? ACCENT : flowRoot ? WARN : DIM;
            g.drawCenteredString(font, name, rx, ry + nr + 2, nameColor);

            // The speed line is drawn only when zoom is above 1.1 and the node is hovered.
            if (zoom <= 1.1f) {
                continue;
            }

            if (hovered) {
                String speedLabel = formatSpeed(node.getSpeed());
                g.drawCenteredString(font, speedLabel, rx, ry + nr + 12, 0xFF666688);
            }
        }

        // The scissor is turned off here because the summary bar is drawn below the area and would
        // otherwise be clipped away.
        g.disableScissor();

        if (graph.isOverStressed()) {
            renderOverstressPulse(g);
        }

        // Summary bar
        renderSummaryBar(g, graph);

        // Truncation warning
        renderTruncationWarning(g, graph);

        // Staleness indicator
        renderStalenessIndicator(g, graph);

        // Tooltip
        if (hoveredNode != null) {
            TopologyNode hovered = graph.getNodes().get(hoveredNode);
            if (hovered != null) {
                renderNodeTooltip(g, hovered, mouseX, mouseY);
            }
        }

        // Hint + legend
        String hint = nodeDragging ? "§eDragging node...  |  Release to drop" :
            "§7Scroll: Zoom  |  Drag: Pan  |  Click node: Drag  |  Top-left: Change layout  |  ESC: Close";
        g.drawString(font, hint, areaX + 4, areaY + areaH - 12, 0xFF555577);
        renderLegend(g);
    }

    // ======== Layout Mode Selector ========

    private void renderModeSelector(GuiGraphics g, int mouseX, int mouseY) {
        // Places the previous button, the label box and the next button left to right at the
        // area's top-left corner, with 2 px gaps. The label box is at least 68 px wide, or the
        // text width plus 16. For example, 40 px of text gives 68 and 60 px gives 76, which shifts
        // the next button right.
        String label = layoutMode.getLabel();
        modePrevX = areaX + 6;
        modePrevY = areaY + 6;
        modePrevW = 14;
        modePrevH = 16;
        modeLabelX = modePrevX + modePrevW + 2;
        modeLabelY = modePrevY;
        modeLabelW = Math.max(68, font.width(label) + 16);
        modeLabelH = 16;
        modeNextX = modeLabelX + modeLabelW + 2;
        modeNextY = modePrevY;
        modeNextW = 14;
        modeNextH = 16;

        g.drawString(font, "View", modePrevX, modePrevY - 9, DIM);
        drawModeButton(g, modePrevX, modePrevY, modePrevW, modePrevH, mouseX, mouseY, "<");

        // The label box is itself clickable; mouseClicked advances the mode on it, just as it does
        // for the next button.
        boolean hovered = mouseX >= modeLabelX && mouseX < modeLabelX + modeLabelW
            && mouseY >= modeLabelY && mouseY < modeLabelY + modeLabelH;
        g.fill(modeLabelX, modeLabelY, modeLabelX + modeLabelW, modeLabelY + modeLabelH,
            hovered ? 0xFF2E4282 : 0xFF224422);
        drawBorder(g, modeLabelX, modeLabelY, modeLabelW, modeLabelH, 0xFF484848);
        g.drawCenteredString(font, label, modeLabelX + modeLabelW / 2, modeLabelY + 4, 0xFFFFFFFF);

        drawModeButton(g, modeNextX, modeNextY, modeNextW, modeNextH, mouseX, mouseY, ">");
    }

    /**
     * Uses the same half-open bounds as mouseClicked's hit tests, so a button highlights exactly
     * where a click on it will register.
     */
    private void drawModeButton(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY, String label) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, hovered ? 0xFF2E4282 : 0xFF224422);
        drawBorder(g, x, y, w, h, 0xFF484848);
        g.drawCenteredString(font, label, x + w / 2, y + 4, 0xFFFFFFFF);
    }

    /**
     * Works in three passes over the edges: all lines in one batched line mesh, then flow beads on
     * primary edges, then speed-ratio labels. The lines use unrounded float coordinates through
     * the current pose matrix, while beads and labels round to whole pixels.
     */
    private void drawEdges(GuiGraphics g, NetworkGraph graph, int cx, int cy) {
        Matrix4f matrix = g.pose().last().pose();

        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Every edge that has positions for both ends adds exactly two vertices, which form one
        // line segment in DEBUG_LINES mode.
        BufferBuilder builder = Tesselator.getInstance()
            .begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

        for (TopologyEdge edge : graph.getEdges()) {
            float[] from = nodePositions.get(edge.getFrom());
            float[] to = nodePositions.get(edge.getTo());
            if (from == null || to == null) continue;

            float x1 = cx + (from[0] + panX) * zoom;
            float y1 = cy + (from[1] + panY) * zoom;
            float x2 = cx + (to[0] + panX) * zoom;
            float y2 = cy + (to[1] + panY) * zoom;

            // Primary edges with a speed ratio other than ±1 get one colour, primary edges with a
            // ratio of ±1 get another, and non-primary edges get a translucent third.
            boolean primary = flowLayout == null || flowLayout.isPrimaryEdge(edge);
            int color = primary
                ? (Math.abs(edge.getSpeedRatio()) != 1.0f ? 0xFF886622 : 0xFF334466)
                : 0x66AAB37A;

            // Unpacks the ARGB int into 0..1 floats for setColor; alpha sits in the top byte, the
            // same layout that darken uses.
            float alpha = ((color >> 24) & 0xFF) / 255f;
            float red = ((color >> 16) & 0xFF) / 255f;
            float green = ((color >> 8) & 0xFF) / 255f;
            float blue = (color & 0xFF) / 255f;
            builder.addVertex(matrix, x1, y1, 0).setColor(red, green, blue, alpha);
            builder.addVertex(matrix, x2, y2, 0).setColor(red, green, blue, alpha);
        }

        // build returns null when no vertices were added, for example when every edge was skipped,
        // so an upload is attempted only when there is a mesh.
        var meshData = builder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        RenderSystem.disableBlend();

        // Beads are skipped below zoom 0.28, where the edges are too short on screen to show them
        // clearly.
        for (TopologyEdge edge : graph.getEdges()) {
            boolean primary = flowLayout == null || flowLayout.isPrimaryEdge(edge);
            if (!primary || zoom < 0.28f) continue;

            float[] from = nodePositions.get(edge.getFrom());
            float[] to = nodePositions.get(edge.getTo());
            if (from == null || to == null) continue;

            int x1 = cx + (int)((from[0] + panX) * zoom);
            int y1 = cy + (int)((from[1] + panY) * zoom);
            int x2 = cx + (int)((to[0] + panX) * zoom);
            int y2 = cy + (int)((to[1] + panY) * zoom);
            drawFlowBeads(g, x1, y1, x2, y2, edge);
        }

        // Ratio labels are drawn only for primary edges whose ratio is not ±1 and only above zoom
        // 0.6. They are centred on the midpoint of the two layout positions, mapped through pan
        // and zoom.
        for (TopologyEdge edge : graph.getEdges()) {
            if (Math.abs(edge.getSpeedRatio()) == 1.0f) continue;
            if (flowLayout != null && !flowLayout.isPrimaryEdge(edge)) continue;
            if (zoom <= 0.6f) continue;

            float[] from = nodePositions.get(edge.getFrom());
            float[] to = nodePositions.get(edge.getTo());
            if (from == null || to == null) continue;

            int midX = cx + (int)(((from[0] + to[0]) / 2.0f + panX) * zoom);
            int midY = cy + (int)(((from[1] + to[1]) / 2.0f + panY) * zoom);
            String ratio = formatRatio(edge.getSpeedRatio());
            g.drawCenteredString(font, ratio, midX, midY - 4, 0xFFAA8844);
        }
    }

    /**
     * Edges shorter than 28 screen pixels get no beads.
     */
    private void drawFlowBeads(GuiGraphics g, int x1, int y1, int x2, int y2, TopologyEdge edge) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float)Math.sqrt(dx * dx + dy * dy);
        if (length < 28) return;

        // Game time advances one step per tick. Without a level, milliseconds divided by 50 give a
        // clock at the same 20 steps per second.
        long time = panel.getLevel() != null ? panel.getLevel().getGameTime() : System.currentTimeMillis() / 50L;
        float direction = edge.getSpeedRatio() < 0 ? -1.0f : 1.0f;
        // The beads go around once every 56 steps, and a negative speed ratio runs them backward
        // along the edge.
        float phase = ((time % 56L) / 56.0f) * direction;
        // Bead count is length / 55 + 2, clamped to 2..8; a 200 px edge gives 3 + 2 = 5 beads.
        int beads = Math.max(2, Math.min(8, (int)(length / 55) + 2));
        // Bead radius is ceil(sqrt(zoom)) clamped to 1..2; zoom 0.5 and zoom 1 give 1, and zoom
        // 1.5 gives 2.
        int radius = Math.max(1, Math.min(2, (int)Math.ceil(Math.sqrt(zoom))));
        int color = Math.abs(edge.getSpeedRatio()) != 1.0f ? 0xFF88CCFF : 0xFF44FF88;

        for (int i = 0; i < beads; i++) {
            // Beads are evenly spaced fractions plus the shared phase, wrapped into 0..1. Java's %
            // keeps the sign, so a negative phase such as -0.25 for bead 0 becomes 0.75 after
            // adding 1.
            float t = (phase + (float)i / beads) % 1.0f;
            if (t < 0) t += 1.0f;
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            // Each bead is a translucent square with a more opaque single pixel at its centre.
            g.fill(px - radius, py - radius, px + radius + 1, py + radius + 1,
                (color & 0x00FFFFFF) | 0x70000000);
            g.fill(px, py, px + 1, py + 1, (color & 0x00FFFFFF) | 0xDD000000);
        }
    }

    /**
     * Tints four 2 px strips just inside the area border. The alpha swings between 0x22 and 0x4C
     * as the sine moves from 0 to 1.
     */
    private void renderOverstressPulse(GuiGraphics g) {
        long time = panel.getLevel() != null ? panel.getLevel().getGameTime() : System.currentTimeMillis() / 50L;
        double wave = 0.5 + 0.5 * Math.sin(time * 0.314159265358979323846); // 20-tick pulse period.
        int alpha = 0x22 + (int)((float)wave * 0x2A);
        int color = (alpha << 24) | 0x00FF4433;
        g.fill(areaX + 1, areaY + 1, areaX + areaW - 1, areaY + 3, color);
        g.fill(areaX + 1, areaY + areaH - 3, areaX + areaW - 1, areaY + areaH - 1, color);
        g.fill(areaX + 1, areaY + 1, areaX + 3, areaY + areaH - 1, color);
        g.fill(areaX + areaW - 3, areaY + 1, areaX + areaW - 1, areaY + areaH - 1, color);
    }

    /**
     * Renders the node type's pixel icon, centered on the node.
     */
    private void renderNodeIcon(GuiGraphics g, TopologyNode node, int cx, int cy, int nr) {
        // Requires getIconSize to be positive, since it is used as a divisor, and the icon to have
        // at least that many row bytes.
        NodeType type = node.getType();
        byte[] icon = TopologyIcons.getIcon(type);
        int iconSize = type.getIconSize();

        // Each icon cell is (diameter - 2) / iconSize pixels, with a minimum of 1; radius 7 with a
        // 7-cell icon gives 1, and radius 14 gives 26 / 7 = 3. The icon is centred on the node.
        int pixelSize = Math.max(1, (nr * 2 - 2) / iconSize);
        int totalIconSize = iconSize * pixelSize;
        int startX = cx - totalIconSize / 2;
        int startY = cy - totalIconSize / 2;

        int iconColor = node.isOverStressed() ? 0xFFFFAAAA :
            node.isSource() ? 0xFF002200 :
                node.isInferredRoot() ? WARN :
                0xFFDDDDFF;

        int rowMask = (1 << iconSize) - 1; // Keep only the bits of one icon row.
        for (int row = 0; row < iconSize; row++) {
            int bits = icon[row] & rowMask;
            for (int col = 0; col < iconSize; col++) {
                // Bit iconSize-1-col holds column col, so the highest used bit of each row is the
                // leftmost cell.
                if ((bits & (1 << (iconSize - 1 - col))) != 0) {
                    int px = startX + col * pixelSize;
                    int py = startY + row * pixelSize;
                    g.fill(px, py, px + pixelSize, py + pixelSize, iconColor);
                }
            }
        }
    }

    // ======== Truncation Warning ========

    private void renderTruncationWarning(GuiGraphics g, NetworkGraph graph) {
        // The node count shown is the number of nodes the truncated graph actually holds.
        if (!graph.isTruncated()) return;

        String warning = "⚠ Network truncated at " + graph.getNodes().size() + " nodes, raise Max Nodes for full topology";
        int warnWidth = font.width(warning);
        int warnX = areaX + areaW / 2 - warnWidth / 2 - 4;
        int warnY = areaY + 2;

        g.fill(warnX, warnY, warnX + warnWidth + 8, warnY + 12, 0xDD442200);
        g.drawCenteredString(font, warning, areaX + areaW / 2, warnY + 2, 0xFFFFAA44);
    }

    // ======== Staleness Indicator ========

    private void renderStalenessIndicator(GuiGraphics g, NetworkGraph graph) {
        // Without a level the current tick stays 0, so the age comes out negative and the label
        // reads as live.
        long discoveredAt = graph.getDiscoveredAtTick();
        long currentTick = 0;
        if (panel.getLevel() != null) {
            currentTick = panel.getLevel().getGameTime();
        }

        // Ticks are divided by 20 to get seconds; under 10 s shows live and under 60 s shows
        // seconds. Otherwise it shows whole minutes, so 1500 ticks gives 75 s and prints as 1m.
        float ageSeconds = (currentTick - discoveredAt) / 20.0f;
        String ageText;
        if (ageSeconds < 10) {
            ageText = "§aLive";
        } else if (ageSeconds < 60) {
            ageText = String.format("§e%.0fs ago", ageSeconds);
        } else {
            ageText = String.format("§c%.0fm ago", ageSeconds / 60.0f);
        }

        String label = "Data: " + ageText;
        int labelWidth = font.width(label);
        g.drawString(font, label, areaX + areaW - labelWidth - 4, areaY - 12, 0xFF888899);
    }

    // ======== Layout ========

    private void computeLayout(NetworkGraph graph) {
        // The key-set comparison adds a second check beside the hash, so a change in which nodes
        // exist always forces a recompute.
        int hash = computeLayoutHash(graph);
        // Keep targetNodePositions if hash matches, else recompute targets.
        // nodePositions (the animated copy) persists across graph re-reads.
        if (hash == lastGraphHash && targetNodePositions != null
            && targetNodePositions.keySet().equals(graph.getNodes().keySet())) {
            return;
        }
        lastGraphHash = hash;

        // Targets are scaled to the area size at recompute time. The area size is not part of the
        // hash, so a resize alone keeps the earlier scaling.
        int iterations = TopologyFlowLayout.configuredIterationCount(graph.getNodes().size());
        flowLayout = TopologyFlowLayout.layout(graph, iterations, null, layoutMode);
        Map<BlockPos, float[]> targets = scaleFlowLayout(flowLayout);

        // First computation just seeds current too. Subsequent computations keep current as the
        // animation start so animateLayout can interpolate between old and new targets.
        if (nodePositions == null || nodePositions.isEmpty()) {
            // copyPositions gives the current map its own arrays, so easing or dragging never
            // writes into the targets.
            nodePositions = copyPositions(targets);
        } else {
            // Preserve existing current positions for nodes that still exist; fall back to the
            // new target for brand-new nodes so they appear in place rather than flying in.
            Map<BlockPos, float[]> merged = new HashMap<>();
            // Nodes missing from the new targets are dropped here, which is why render and
            // drawEdges must tolerate missing positions.
            for (var e : targets.entrySet()) {
                float[] existing = nodePositions.get(e.getKey());
                merged.put(e.getKey(), existing != null ? new float[]{existing[0], existing[1]}
                    : new float[]{e.getValue()[0], e.getValue()[1]});
            }
            nodePositions = merged;
        }
        targetNodePositions = copyPositions(targets);
        // Restarting the clock here makes the next animation step measure from the moment the
        // targets changed.
        lastAnimationMs = System.currentTimeMillis();
    }

    /**
     * Builds an order-independent fingerprint of structure only: node count, layout mode,
     * undirected edge pairs and, for each node, position, type, source and root flags and upstream
     * position. Speeds and stress are left out, so changing live values never triggers a relayout.
     */
    private int computeLayoutHash(NetworkGraph graph) {
        int hash = graph.getNodes().size() * 31 * 31 + layoutMode.ordinal();
        List<TopologyEdge> edges = new ArrayList<>(graph.getEdges());
        // Edges are sorted by their smaller and then larger packed endpoint, so iteration order
        // and edge direction do not change the hash.
        edges.sort((a, b) -> {
            long minA = Math.min(a.getFrom().asLong(), a.getTo().asLong());
            long minB = Math.min(b.getFrom().asLong(), b.getTo().asLong());
            if (minA != minB) return Long.compare(minA, minB);
            return Long.compare(Math.max(a.getFrom().asLong(), a.getTo().asLong()),
                Math.max(b.getFrom().asLong(), b.getTo().asLong()));
        });
        hash = hash * 31 + edges.size();
        for (TopologyEdge edge : edges) {
            // Swapping from and to gives the same min and max, so A→B and B→A contribute equally.
            // Int arithmetic simply wraps on overflow.
            hash = hash * 31 + (int)(Math.min(edge.getFrom().asLong(), edge.getTo().asLong())
                ^ Math.max(edge.getFrom().asLong(), edge.getTo().asLong()));
        }

        // Nodes are sorted by packed position so that map iteration order does not affect the
        // result.
        List<TopologyNode> sortedNodes = new ArrayList<>(graph.getNodes().values());
        sortedNodes.sort((a, b) -> Long.compare(a.getPos().asLong(), b.getPos().asLong()));
        for (TopologyNode node : sortedNodes) {
            hash = hash * 31 + (int)node.getPos().asLong();
            hash = hash * 31 + node.getType().ordinal();
            hash = hash * 31 + (node.isSource() ? 1 : 0);
            hash = hash * 31 + (node.isRootLike() ? 1 : 0);
            hash = hash * 31 + (node.getUpstreamPos() != null ? (int)node.getUpstreamPos().asLong() : 0);
        }

        return hash;
    }

    /**
     * A negative direction goes back one mode; zero or positive goes forward.
     */
    private void cycleLayoutMode(int direction) {
        setLayoutMode(direction < 0 ? layoutMode.previous() : layoutMode.next());
    }

    /**
     * Ignores null and the current mode, so repeated clicks on one mode do no work.
     */
    private void setLayoutMode(TopologyLayoutMode mode) {
        if (mode == null || mode == layoutMode) return;
        layoutMode = mode;
        lastGraphHash = 0; // Force target recompute on the next frame.
        // Any hover or drag is dropped because the targets are about to be replaced. Panning is
        // left as it is.
        hoveredNode = null;
        draggedNode = null;
        nodeDragging = false;
    }

    private void animateLayout() {
        if (nodePositions == null || targetNodePositions == null
            || nodePositions.isEmpty()) return;

        long now = System.currentTimeMillis();
        // On the first call there is no previous timestamp, so the step only records the time and
        // moves nothing.
        if (lastAnimationMs == 0) {
            lastAnimationMs = now;
            return;
        }

        // The elapsed time is clamped to 0..0.1 s, so after a stall or a clock change a frame
        // moves at most about half the remaining distance.
        float seconds = Math.max(0.0f, Math.min(0.1f, (now - lastAnimationMs) / 1000.0f));
        lastAnimationMs = now;
        float stiffness = 9.0f;
        // Exponential easing toward the target: a 16 ms frame gives 1 - e^-0.108 ≈ 0.10 of the
        // remaining gap, and the 0.1 s cap gives ≈ 0.49, so speed is nearly independent of frame
        // rate.
        float factor = 1.0f - (float)Math.exp(-seconds * stiffness * 0.75f);

        for (var entry : targetNodePositions.entrySet()) {
            // Skip the node the user is actively dragging; automatic layout must not move it.
            if (nodeDragging && entry.getKey().equals(draggedNode)) continue;
            float[] current = nodePositions.get(entry.getKey());
            float[] target = entry.getValue();
            if (current == null || target == null) continue;
            current[0] += (target[0] - current[0]) * factor;
            current[1] += (target[1] - current[1]) * factor;
            // Snaps to the target within 0.05 layout units so motion actually ends instead of
            // shrinking forever.
            if (Math.abs(target[0] - current[0]) < 0.05f) current[0] = target[0];
            if (Math.abs(target[1] - current[1]) < 0.05f) current[1] = target[1];
        }
    }

    /**
     * Layout positions in 0..1 are centred on 0 and stretched to the area minus 72 px horizontally
     * and 48 px vertically, with at least 80 each way. For example, areaW 600 gives usable 528, so
     * x 0 maps to -264 and x 1 maps to 264.
     */
    private Map<BlockPos, float[]> scaleFlowLayout(TopologyFlowLayout.LayoutResult flowLayout) {
        Map<BlockPos, float[]> result = new HashMap<>();

        int usableW = Math.max(80, areaW - 72);
        int usableH = Math.max(80, areaH - 48);

        // Layout positions are normalized; center them on the area origin and scale to fit.
        for (var entry : flowLayout.getPositions().entrySet()) {
            float[] pos = entry.getValue();
            result.put(entry.getKey(), new float[]{
                (pos[0] - 0.5f) * usableW,
                (pos[1] - 0.5f) * usableH
            });
        }

        return result;
    }

    /**
     * Allocates a new two-element array for every entry, so the source and the copy never share
     * arrays.
     */
    private Map<BlockPos, float[]> copyPositions(Map<BlockPos, float[]> source) {
        Map<BlockPos, float[]> copy = new HashMap<>();
        for (var entry : source.entrySet()) {
            float[] pos = entry.getValue();
            copy.put(entry.getKey(), new float[]{pos[0], pos[1]});
        }
        return copy;
    }

    // ======== Summary Bar ========

    private void renderSummaryBar(GuiGraphics g, NetworkGraph graph) {
        int barY = areaY + areaH + 2;

        boolean measuredCapacity = graph.hasMeasuredCapacity();
        // A stress ratio is computed only when capacity was measured; otherwise it stays 0 and the
        // bar shows "?".
        float ratio = measuredCapacity ? graph.getTotalStress() / graph.getTotalCapacity() : 0;
        // Colour thresholds apply to the ratio. For example, 1800 / 2048 ≈ 0.88 is above 0.7 but
        // not above 0.9, so it gets the middle colour.
        int stressColor = !measuredCapacity ? WARN : ratio > 0.9f ? 0xFFFF4444 : ratio > 0.7f ? 0xFFFFAA22 : 0xFF44FF88;

        String summary;
        // The overstressed check comes first, so it overrides the capacity-unknown wording.
        if (graph.isOverStressed()) {
            summary = String.format("§lNodes§r: %d  |  §lStress§r: %.0f / %.0f SU (%.0f%%)  |  §c§lOVERSTRESSED",
                graph.getNodes().size(), graph.getTotalStress(), graph.getTotalCapacity(), ratio * 100);
        } else if (!measuredCapacity) {
            summary = String.format("§lNodes§r: %d  |  §lStress§r: %.0f SU  |  §6§l%s",
                graph.getNodes().size(), graph.getTotalStress(), graph.hasExplicitSource() ? "CAPACITY UNKNOWN" : "ROOT INFERRED");
        } else {
            summary = String.format("§lNodes§r: %d  |  §lStress§r: %.0f / %.0f SU (%.0f%%)  |  §a§lOK",
                graph.getNodes().size(), graph.getTotalStress(), graph.getTotalCapacity(), ratio * 100);
        }
        g.drawString(font, summary, areaX + 4, barY + 2, TEXT);

        // Visual stress bar
        int barW = 100;
        int barH = 16;
        int barX = areaX + areaW - barW - 4;
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF1A1A2A);
        // Measured fill is capped at the full 100 px. Unmeasured capacity draws a fixed half bar.
        g.fill(barX, barY, barX + (measuredCapacity ? (int)(barW * Math.min(1, ratio)) : 50), barY + barH, stressColor);
        drawBorder(g, barX, barY, barW, barH, 0xFF333355);
        g.drawCenteredString(font, measuredCapacity ? String.format("%.0f%%", ratio * 100) : "?", barX + barW / 2, barY + 4, 0xFFFFFFFF);
    }

    // ======== Tooltip ========

    private void renderNodeTooltip(GuiGraphics g, TopologyNode node, int mx, int my) {
        // Builds the tooltip lines in display order; the stress and capacity lines appear only for
        // positive values.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("§l" + node.getName()));
        lines.add(Component.literal("§7Type: §f" + formatNodeType(node.getType())));
        lines.add(Component.literal("§7Speed: §f" + formatSpeed(node.getSpeed())));

        if (node.getStressImpact() > 0) {
            lines.add(Component.literal("§7Stress: §c" + formatSU(node.getStressImpact())));
        }
        if (node.getCapacityProvided() > 0) {
            lines.add(Component.literal("§7Capacity: §a" + formatSU(node.getCapacityProvided())));
        }
        // Only one root line is shown, in the order power source, inferred root, primary flow
        // root.
        if (node.isSource()) {
            lines.add(Component.literal("§6⚡ Power Source"));
        } else if (node.isInferredRoot()) {
            lines.add(Component.literal("§6⇢ Inferred Root"));
        } else if (flowLayout != null && flowLayout.isPrimaryRoot(node.getPos())) {
            lines.add(Component.literal("§6⇢ Primary Flow Root"));
        }
        if (node.getUpstreamPos() != null) {
            lines.add(Component.literal("§8Upstream: " + node.getUpstreamPos().toShortString()));
        }
        if (node.isOverStressed()) {
            lines.add(Component.literal("§c⚠ Overstressed!"));
        }
        lines.add(Component.literal("§8Pos: " + node.getPos().toShortString()));
        lines.add(Component.literal("§8§oClick & drag to reposition"));

        // x is kept at most 180 px from the right edge, and y allows about 12 px per line; 10
        // lines keep the top at or above height - 130.
        int tx = Math.min(mx + 8, width - 180);
        int ty = Math.min(my - 8, height - lines.size() * 12 - 10);

        g.renderTooltip(font, lines, Optional.empty(), tx, ty);
    }

    // ======== Legend ========

    private void renderLegend(GuiGraphics g) {
        // A fixed 106×72 box at the area's top-right with five 12 px rows. Its swatches repeat
        // getNodeColor's colours for sources, inferred roots, machine-like nodes, plain transfer
        // parts and overstressed nodes.
        int lx = areaX + areaW - 110;
        int ly = areaY + 4;
        g.fill(lx, ly, lx + 106, ly + 72, 0xCC0D0D20);
        drawBorder(g, lx, ly, 106, 72, 0xFF333355);

        g.drawString(font, "§7Legend:", lx + 4, ly + 2, DIM);

        g.fill(lx + 4, ly + 14, lx + 12, ly + 22, 0xFF44FF88);
        g.drawString(font, "Source", lx + 16, ly + 14, 0xFF44FF88);

        g.fill(lx + 4, ly + 26, lx + 12, ly + 34, WARN);
        g.drawString(font, "Flow root", lx + 16, ly + 26, WARN);

        g.fill(lx + 4, ly + 38, lx + 12, ly + 46, 0xFF4488FF);
        g.drawString(font, "Consumer", lx + 16, ly + 38, 0xFF4488FF);

        g.fill(lx + 4, ly + 50, lx + 12, ly + 58, 0xFF888888);
        g.drawString(font, "Transfer", lx + 16, ly + 50, 0xFF888888);

        g.fill(lx + 4, ly + 62, lx + 12, ly + 70, 0xFFFF4444);
        g.drawString(font, "§cOverstressed", lx + 16, ly + 62, 0xFFFF4444);
    }

    // ======== Interaction ========

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double deltaY) {
        // Zoom is multiplicative, so one step in and one step out returns almost exactly to the
        // start (1.15 × 0.87 ≈ 1.0005). Any non-positive deltaY zooms out. Zoom centres on the
        // area, not the cursor, because the mapping scales around cx and cy.
        zoom *= (deltaY > 0 ? 1.15f : 0.87f);
        zoom = Math.max(0.2f, Math.min(3.0f, zoom));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mode controls are tested first so that clicks on them never start a pan. The label box
        // and the next button both advance the mode.
        if (button == 0) {
            if (mouseX >= modePrevX && mouseX < modePrevX + modePrevW
                    && mouseY >= modePrevY && mouseY < modePrevY + modePrevH) {
                cycleLayoutMode(-1);
                return true;
            }
            if (mouseX >= modeLabelX && mouseX < modeLabelX + modeLabelW
                    && mouseY >= modeLabelY && mouseY < modeLabelY + modeLabelH) {
                cycleLayoutMode(1);
                return true;
            }
            if (mouseX >= modeNextX && mouseX < modeNextX + modeNextW
                    && mouseY >= modeNextY && mouseY < modeNextY + modeNextH) {
                cycleLayoutMode(1);
                return true;
            }
        }

        // Area bounds here are inclusive, unlike the half-open mode buttons. The hovered node
        // comes from the last render, so a click grabs whatever was highlighted.
        if (button == 0 && mouseX >= areaX && mouseX <= areaX + areaW
            && mouseY >= areaY && mouseY <= areaY + areaH) {
            // Click on node = drag it
            if (hoveredNode != null && nodePositions.containsKey(hoveredNode)) {
                // A grabbed node is dragged only if it still has a displayed position; otherwise
                // the click falls through to panning.
                draggedNode = hoveredNode;
                nodeDragging = true;
                return true;
            }
            // Click on empty area = pan
            panning = true;
            // Records the press point and the pan at that moment, which mouseDragged uses to
            // compute absolute pan values.
            panStartX = mouseX;
            panStartY = mouseY;
            panStartPanX = panX;
            panStartPanY = panY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the left button ends both panning and node dragging; other buttons only reach
        // the base class.
        if (button == 0) {
            panning = false;
            if (nodeDragging) {
                nodeDragging = false;
                draggedNode = null;
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Node dragging takes precedence over panning while both could apply.
        if (button == 0 && nodeDragging && draggedNode != null) {
            float[] pos = nodePositions.get(draggedNode);
            float[] targetPos = targetNodePositions != null ? targetNodePositions.get(draggedNode) : null;
            if (pos != null) {
                // Screen deltas are divided by zoom, so the node follows the cursor in layout
                // units at any zoom level.
                pos[0] += (float)(dragX / zoom);
                pos[1] += (float)(dragY / zoom);
            }
            // Setting the target to the dragged position keeps animateLayout from pulling the node
            // back after release, until the next layout recompute replaces the targets.
            if (targetPos != null && pos != null) {
                targetPos[0] = pos[0];
                targetPos[1] = pos[1];
            }
            return true;
        }
        if (button == 0 && panning) {
            // At zoom 2, a 100 px mouse move shifts the pan by 50 layout units, which is again 100
            // px on screen.
            panX = panStartPanX + (float)(mouseX - panStartX) / zoom;
            panY = panStartPanY + (float)(mouseY - panStartY) / zoom;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void onClose() {
        // Returns to the stored parent instead of closing every screen.
        minecraft.setScreen(parentScreen);
    }

    /**
     * Returning false keeps the game running while the popup is open, so game time, and with it
     * the bead and pulse animation, keeps advancing.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ======== Helpers ========

    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws a 1 px outline lying entirely inside the given rectangle.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Colour priority is overstressed, then source, then inferred root, then observer-like, then
     * transfer part (gearbox-type types get their own colour), then machine-like, then a default.
     */
    private int getNodeColor(TopologyNode node) {
        if (node.isOverStressed()) return 0xFFFF4444;
        if (node.isSource()) return 0xFF44FF88;
        if (node.isInferredRoot()) return WARN;
        NodeType type = node.getType();
        if (type.isObserverLike()) return 0xFF66CCFF;
        if (type.isTransferOrgan()) {
            return switch (type) {
                case GEARBOX, GEARSHIFT, SPEED_CONTROLLER -> 0xFFBB8844;
                default -> 0xFF888888;
            };
        }
        if (type.isMachineLike()) return 0xFF4488FF;
        return 0xFF5587CC;
    }

    private int getNodeRadius(TopologyNode node) {
        // Sources and roots get the largest radius; everything else sizes off its icon.
        if (node.isSource() || node.isInferredRoot()) return 7;
        // These radii apply at zoom 1; render scales them and applies a 3 px minimum.
        return node.getType().getIconSize() >= 7 ? 6 : 4;
    }

    private String formatSpeed(float rpm) {
        // The absolute value is used so negative speeds are abbreviated too; -1500 prints as
        // "-1.5k RPM".
        if (Math.abs(rpm) >= 1000) return String.format("%.1fk RPM", rpm / 1000f);
        return String.format("%.0f RPM", rpm);
    }

    private String formatSU(float su) {
        if (su >= 1000) return String.format("%.1fk SU", su / 1000f);
        return String.format("%.0f SU", su);
    }

    private String formatRatio(float ratio) {
        // Whole ratios print without decimals, so 2 gives "2:1" and 1.5 gives "1.5:1".
        if (ratio == (int)ratio) return (int)ratio + ":1";
        return String.format("%.1f:1", ratio);
    }

    private String formatNodeType(NodeType type) {
        // SPEED_CONTROLLER becomes "Speed Controller". This assumes the enum name has no leading,
        // trailing or doubled underscores, since an empty word would fail on charAt(0).
        String raw = type.name().replace('_', ' ').toLowerCase();
        StringBuilder out = new StringBuilder();
        for (String word : raw.split(" ")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    private boolean shouldShowPopupLabel(TopologyNode node, boolean hovered, boolean flowRoot) {
        // Hovered nodes, sources and flow roots get labels from zoom 0.45 up. Other kinds need
        // progressively more zoom, and transfer parts need the most.
        if (hovered || node.isSource() || flowRoot) {
            return zoom > 0.45f;
        }

        NodeType type = node.getType();
        if (type.showLabel()) {
            return zoom > 0.45f;
        }

        if (type.isObserverLike()) {
            return zoom > 0.75f;
        }

        if (type.isTransferOrgan()) {
            return zoom > 1.1f;
        }

        return zoom > 0.8f;
    }

    private String compactLabel(String value, int maxLength) {
        if (value == null || value.isEmpty()) return "";
        if (value.length() <= maxLength) return value;
        // Keeps maxLength - 2 characters and adds "..", so a 16-character name with a limit of 12
        // keeps 10 characters. At least one character is always kept.
        return value.substring(0, Math.max(1, maxLength - 2)) + "..";
    }

    /**
     * Scales each colour channel and leaves alpha as it is; a channel of 136 at 0.6 becomes 81.
     */
    private int darken(int color, float amount) {
        int a = (color >> 24) & 0xFF;
        int r = (int)(((color >> 16) & 0xFF) * amount);
        int g = (int)(((color >> 8) & 0xFF) * amount);
        int b = (int)((color & 0xFF) * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
