/*
 * Draws a branch's wiring as a top-down tree inside a panel rectangle and records where each node
 * landed. draw collapses rungs that are not drawn into direct parent links and places each node by
 * depth and by its order within its level. It then paints edges before nodes and rebuilds the hit
 * lists on every call. nodeAt and nodeRects read the boxes from the most recent draw, so they only
 * make sense after draw has run.
 */
package com.alsator.gui.pdu;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.FeLock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

/**
 * The wiring graph of a branch, drawn as a layered tree of rectangles and
 * pixel lines, with hit boxes kept for every node drawn.
 */
public final class PduDiagram {
    /**
     * Parallel lists: entry i of hitBoxes belongs to entry i of hitPositions. Each box is {left,
     * top, right, bottom}, with right and bottom exclusive.
     */
    private final List<int[]> hitBoxes = new ArrayList<>();
    private final List<BlockPos> hitPositions = new ArrayList<>();

    public void draw(GuiGraphics g, Font font, PduRect rect, List<PduTopology.BranchNode> branch,
                     Map<BlockPos, PowerDistributionUnitBE.BranchDevice> devices,
                     Predicate<BlockPos> focused, boolean truncated, int shedCount, int heldBy) {
        // Cleared on every draw, so no boxes survive from the last frame and an empty branch
        // leaves nothing clickable.
        hitBoxes.clear();
        hitPositions.clear();

        int x = rect.x(), y = rect.y(), w = rect.w(), h = rect.h();
        PduTheme.panel(g, x, y, w, h);
        int pad = 10;
        PduRect inner = rect.inset(pad);

        if (branch.isEmpty()) {
            String empty = "Nothing wired to this panel";
            g.drawString(font, empty, inner.centerX() - font.width(empty) / 2,
                    inner.centerY() - 4, -11116436, false);
            return;
        }

        // Only panels, switches and devices are drawn; everything else is a rung
        // that is skipped over.
        int n = branch.size();
        boolean[] isNode = new boolean[n];
        for (int i = 0; i < n; i++) {
            PduTopology.Kind k = branch.get(i).kindEnum();
            isNode[i] = k == PduTopology.Kind.PDU || k == PduTopology.Kind.SWITCH
                    || k == PduTopology.Kind.DEVICE;
        }
        // Walk up to the nearest drawn parent; a tray, duct or trunk on the way
        // marks the edge as a bus.
        int[] parentNode = new int[n];
        boolean[] viaBus = new boolean[n];
        int[] depth = new int[n];
        for (int i = 0; i < n; i++) {
            if (!isNode[i]) { parentNode[i] = -1; continue; }
            // Climbs parentIndex until a drawn node or -1 is reached. Reading depth[p] below
            // assumes a parent sits earlier in the list than its children.
            int p = branch.get(i).parentIndex();
            boolean busBetween = false;
            while (p >= 0 && !isNode[p]) {
                PduTopology.Kind k = branch.get(p).kindEnum();
                if (k == PduTopology.Kind.TRAY || k == PduTopology.Kind.DUCT || k == PduTopology.Kind.TRUNK)
                    busBetween = true;
                p = branch.get(p).parentIndex();
            }
            parentNode[i] = p;
            viaBus[i] = busBetween;
            // Depth counts only drawn ancestors, so skipped rungs never add a row.
            depth[i] = p < 0 ? 0 : depth[p] + 1;
        }
        int maxDepth = 0;
        for (int i = 0; i < n; i++) if (isNode[i]) maxDepth = Math.max(maxDepth, depth[i]);

        // Each level's nodes are spread evenly across the width.
        int[] perLevel = new int[maxDepth + 1];
        for (int i = 0; i < n; i++) if (isNode[i]) perLevel[depth[i]]++;

        // Row spacing is the inner height split evenly per level, clamped to 18..40. A height of
        // 200 with maxDepth 3 gives 50, clamped to 40.
        int rowGap = Math.max(18, Math.min(40, maxDepth == 0 ? inner.h() : inner.h() / (maxDepth + 1)));
        int[] nx = new int[n];
        int[] ny = new int[n];
        int[] levelFill = new int[maxDepth + 1];
        for (int i = 0; i < n; i++) {
            if (!isNode[i]) continue;
            int d = depth[i];
            int total = Math.max(1, perLevel[d]);
            int k = levelFill[d]++;
            // Each node sits at the centre of an equal slice of its level. Three nodes across a
            // width of 300 land at offsets 50, 150 and 250, in list order from left to right.
            nx[i] = inner.x() + Math.round(inner.w() * ((k + 0.5f) / total));
            ny[i] = inner.y() + d * rowGap + rowGap / 2;
        }

        // Edges first so nodes sit on top.
        for (int i = 0; i < n; i++) {
            if (!isNode[i] || parentNode[i] < 0) continue;
            PduTopology.BranchNode node = branch.get(i);
            // An edge is dashed only when it leads to a device whose entry is dark; a device with
            // no map entry draws solid.
            boolean isShedEdge = node.kindEnum() == PduTopology.Kind.DEVICE && isShed(devices.get(node.pos()));
            edge(g, nx[parentNode[i]], ny[parentNode[i]], nx[i], ny[i], viaBus[i], isShedEdge);
        }
        for (int i = 0; i < n; i++)
            if (isNode[i]) drawNode(g, font, branch.get(i), nx[i], ny[i], devices, focused);

        if (truncated) {
            g.drawString(font, "diagram truncated at 256 nodes",
                    inner.x(), inner.bottom() - 8, -2513855, false);
        }
    }

    private void drawNode(GuiGraphics g, Font font, PduTopology.BranchNode node, int cx, int cy,
                          Map<BlockPos, PowerDistributionUnitBE.BranchDevice> devices,
                          Predicate<BlockPos> focused) {
        int nw, nh, px, py;
        PduTopology.Kind kind = node.kindEnum();
        if (kind == PduTopology.Kind.PDU) {
            nw = font.width("PDU") + 8;
            nh = 12;
            px = cx - nw / 2;
            py = cy - nh / 2;
            // The PDU box is the label's width plus 4 pixels of padding on each side.
            g.fill(px, py, px + nw, py + nh, -14472653);
            PduTheme.outline(g, px, py, nw, nh, -5206970);
            g.drawString(font, "PDU", px + 4, py + 2, -1775121, false);
        } else if (kind == PduTopology.Kind.SWITCH) {
            // Open and closed switches differ in both colour and shape.
            int colour = node.open() ? -3187638 : -10835498;
            nw = 14;
            nh = 12;
            px = cx - nw / 2;
            py = cy - nh / 2;
            if (node.open()) {
                // Two stubs with the blade lifted between them.
                g.fill(cx - 6, cy, cx - 2, cy + 2, colour);
                g.fill(cx + 2, cy, cx + 6, cy + 2, colour);
                g.fill(cx - 3, cy - 5, cx - 1, cy + 1, colour);
            } else {
                g.fill(cx - 6, cy, cx + 6, cy + 2, colour);
            }
        } else {
            int colour = deviceColour(devices.get(node.pos()));
            nw = 12;
            nh = 9;
            px = cx - nw / 2;
            py = cy - nh / 2;
            g.fill(px, py, px + nw, py + nh, -14472653);
            PduTheme.outline(g, px, py, nw, nh, colour);
            g.fill(cx - 2, cy - 2, cx + 2, cy + 2, colour);
        }

        if (focused.test(node.pos())) PduTheme.focusRing(g, px, py, nw, nh);
        // The hit box is one pixel larger than the drawn shape on every side, so thin nodes stay
        // easy to click.
        hitBoxes.add(new int[]{ px - 1, py - 1, px + nw + 1, py + nh + 1 });
        hitPositions.add(node.pos());
    }

    public Map<BlockPos, PduRect> nodeRects() {
        Map<BlockPos, PduRect> out = new LinkedHashMap<>();
        for (int i = 0; i < hitBoxes.size(); i++) {
            int[] b = hitBoxes.get(i);
            // Converts to width and height form. LinkedHashMap keeps draw order, and a position
            // drawn twice keeps its last box.
            out.put(hitPositions.get(i), new PduRect(b[0], b[1], b[2] - b[0], b[3] - b[1]));
        }
        return out;
    }

    /** The node under a screen point, or null. */
    public BlockPos nodeAt(double mx, double my) {
        for (int i = 0; i < hitBoxes.size(); i++) {
            int[] b = hitBoxes.get(i);
            // The first box in draw order that contains the point wins.
            if (mx >= b[0] && mx < b[2] && my >= b[1] && my < b[3]) return hitPositions.get(i);
        }
        return null;
    }

    /** A device counts as shed while it is dark. */
    private static boolean isShed(PowerDistributionUnitBE.BranchDevice d) {
        // A device with no entry is not treated as shed.
        return d != null && d.isDark();
    }

    private static int deviceColour(PowerDistributionUnitBE.BranchDevice d) {
        // A device with no entry in the map is drawn in neutral grey instead of a status colour.
        if (d == null) return -7694684;
        return switch (PduTableModel.Status.of(d)) {
            case OFF -> -11116436;
            case HOLDING, SHED, BREAKER -> -2513855;
            case STORAGE -> -10835498;
            // A running device locked FORCE_ON takes the same colour as storage, to set it apart
            // from normal running.
            case RUNNING -> d.lock() == FeLock.FORCE_ON ? -10835498 : -10502273;
        };
    }

    /**
     * Bresenham line, one pixel wide or two when thick; a shed edge is dashed
     * in runs of three pixels.
     */
    private static void edge(GuiGraphics g, int x0, int y0, int x1, int y1, boolean thick, boolean shed) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        // Classic Bresenham error term: each step moves along x, y or both, depending on twice the
        // error.
        int err = dx - dy;
        int colour = PduTheme.withAlpha(-7694684, 200);
        int i = 0;
        while (true) {
            // Dashing by step count: steps 0-2 draw, steps 3-5 skip, and the pattern repeats.
            if (!shed || (i / 3) % 2 == 0) {
                g.fill(x0, y0, x0 + 1, y0 + 1, colour);
                // The thick variant adds one pixel to the right of each point, which is how bus
                // edges look heavier.
                if (thick) g.fill(x0 + 1, y0, x0 + 2, y0 + 1, colour);
            }
            // The end check comes after plotting, so the final pixel is always drawn.
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
            i++;
        }
    }
}
