/*
 * Draws the Inspector panel for one element of the scanned network: a header, a row of figures, a
 * speed-versus-stress bar chart and the upstream drive chain. build() splits the view area into
 * four stacked rectangles that the draw steps fill. drawContent picks the node from
 * ScanContext.selected, falling back to the most loaded node. It gates the curve and two of the
 * figures on detail level 2. The downstream count reads the cached ScanContext layout, while the
 * upstream chain and ratios are read straight from the graph's nodes and edges.
 */
package com.alsator.netscan.client.view;

import com.alsator.netscan.client.ScanContext;
import com.alsator.netscan.scan.ScanEdge;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanLayout;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The brief for one element: how fast, how hard, where it sits, what it feeds.
 *
 * <p>The curve below the figures shows the element's stress at a ladder of speeds, since its load
 * is its stress per rpm times the speed it runs at.
 */
@OnlyIn(Dist.CLIENT)
public final class InspectorView extends ScanView {

    /** The rpm sample points of the stress curve. */
    private static final int[] CURVE_RPM = {16, 32, 64, 128, 256};

    /**
     * Filled by build(); each holds Rect.EMPTY until it runs.
     */
    private Rect header = Rect.EMPTY;
    private Rect stats = Rect.EMPTY;
    private Rect curve = Rect.EMPTY;
    private Rect path = Rect.EMPTY;

    public InspectorView(ScanContext context) {
        super(context);
    }

    @Override
    public String id() {
        return "inspector";
    }

    @Override
    public String label() {
        return "Inspector";
    }

    @Override
    public void drawIcon(PanelSurface out, float cx, float cy, int color) {
        Shapes.roundedRectOutline(out, new Rect(cx - 5.5f, cy - 5.5f, 11f, 11f), 2f, 1.2f, color);
        Shapes.circle(out, cx, cy, 2.2f, color);
    }

    @Override
    protected void build() {
        Rect[] rows = Layout.column(area, 12f, 46f, 52f, 78f, 0f);
        this.header = rows[0];
        this.stats = rows[1];
        this.curve = rows[2];
        // The last row is stretched down to the bottom of the area, so the upstream path takes
        // whatever height is left; Math.max stops it going negative when the area is shorter than
        // the rows above.
        this.path = new Rect(rows[3].x, rows[3].y, rows[3].w, Math.max(0f, area.bottom() - rows[3].y));
    }

    @Override
    protected void drawContent(PanelSurface out) {
        ScanGraph graph = ctx.graph;
        ScanNode node = resolve(graph);
        if (node == null) {
            out.textCenterV("Nothing to inspect", area.centerX(), area.centerY(), -10524813, 1f);
            return;
        }

        drawHeader(out, node);
        drawStats(out, graph, node);
        // Below detail level 2 the curve slot is still used, but it shows a locked notice for
        // level 2 instead of the chart.
        if (ctx.allows(2)) {
            drawCurve(out, node);
        } else {
            locked(out, curve, "The speed and stress curve", 2);
        }
        drawPath(out, graph, node);
    }

    /** The selected element, or the heaviest one when nothing has been picked yet. */
    private ScanNode resolve(ScanGraph graph) {
        if (graph.isEmpty()) {
            return null;
        }
        // A selection that no longer resolves in the current graph falls through to the heaviest
        // element rather than showing nothing.
        ScanNode chosen = ctx.selected == null ? null : graph.node(ctx.selected);
        if (chosen != null) {
            return chosen;
        }
        var loaded = graph.byLoad();
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    private void drawHeader(PanelSurface out, ScanNode node) {
        out.card(header, 8f, -15658216, -14407374);

        out.text(Text.truncate(out, node.name(), header.w - 32f, 1.5f),
                header.x + 12f, header.y + 8f, -1249550, 1.5f);

        String sub = node.kind().getSerializedName() + "  \u00b7  " + node.pos().toShortString();
        out.text(Text.truncate(out, sub, header.w * 0.5f, 0.75f),
                header.x + 12f, header.y + 28f, -10524813, 0.75f);

        // What this element is responsible for, named once the graph makes that knowable.
        String duty = downstream(node);
        if (!duty.isEmpty()) {
            out.textRight(Text.truncate(out, duty, header.w * 0.5f, 0.75f),
                    header.right() - 24f, header.y + 28f, -6774611, 0.75f);
        }

        // The same colour the map gives the element, so the panel and the drawing agree.
        Shapes.circle(out, header.right() - 16f, header.centerY(), 4.5f, MapView.colorFor(node));
    }

    /** What hangs off this element, read off the laid-out graph. */
    private String downstream(ScanNode node) {
        ScanLayout.Result layout = ctx.layout();
        // Counts every distinct node reachable through the layout's children, not only the direct
        // ones.
        int children = subtreeSize(layout, node.pos());
        if (children <= 0) {
            return "";
        }
        // The node's own draw is subtracted from subtreeStress, and the rest is reported as
        // carried load; e.g. 120 su minus 20 su gives "carries 100 su to …". Zero or less falls
        // back to "drives N elements downstream".
        float drawn = layout.subtreeStress(node.pos()) - node.drawnStress();
        String work = drawn > 0f ? "carries " + Text.compact(drawn) + " su to " : "drives ";
        return work + children + (children == 1 ? " element" : " elements") + " downstream";
    }

    private static int subtreeSize(ScanLayout.Result layout, BlockPos pos) {
        int count = 0;
        // A breadth-first walk from the direct children; the seen set skips any position reached
        // twice, so shared or looping children still terminate and each is counted once.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(layout.children(pos));
        Set<BlockPos> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            BlockPos next = queue.poll();
            if (!seen.add(next)) {
                continue;
            }
            count++;
            queue.addAll(layout.children(next));
        }
        return count;
    }

    private void drawStats(PanelSurface out, ScanGraph graph, ScanNode node) {
        // Two figures at low detail and four at level 2 or above; the columns array is sized to
        // match, so row[2] and row[3] are only touched when four exist.
        int columns = ctx.allows(2) ? 4 : 2;
        Rect[] row = Layout.columns(stats, columns, 8f);

        stat(out, row[0], "Speed", Text.value(node.speed()) + " rpm",
                Math.abs(node.speed()) < 0.01f ? -10524813 : -1249550);

        // How much of the whole network this one element accounts for.
        float share = graph.totalStress() <= 0f ? 0f : node.drawnStress() / graph.totalStress();
        stat(out, row[1], "Share of load", String.format(Locale.ROOT, "%.1f%%", share * 100f),
                share >= 0.35f ? -278748 : -1249550);

        if (ctx.allows(2)) {
            stat(out, row[2], "Stress drawn", Text.value(node.drawnStress()) + " su",
                    node.isOverStressed() ? -42425 : -1249550);
            stat(out, row[3], "Per rpm", Text.value(node.stressCoefficient()) + " su", -1249550);
        }
    }

    private void drawCurve(PanelSurface out, ScanNode node) {
        Rect body = card(out, curve, "Stress at speed");

        if (node.stressCoefficient() <= 0f) {
            out.textCenterV("Costs no stress at any speed", body.centerX(), body.centerY(),
                    -10524813, 1f);
            return;
        }

        // The top sample, 256 rpm, sets the scale, and stress grows linearly with rpm. So each
        // bar's fraction is its rpm over 256: 16 rpm fills 1/16 of the height and 256 rpm fills
        // all of it.
        float peak = node.stressCoefficient() * CURVE_RPM[CURVE_RPM.length - 1];
        Rect[] bars = Layout.columns(body, CURVE_RPM.length, 8f);

        for (int i = 0; i < CURVE_RPM.length; i++) {
            float stress = node.stressCoefficient() * CURVE_RPM[i];
            float fraction = peak <= 0f ? 0f : stress / peak;
            Rect slot = bars[i];

            // Reserves 26 units of slot height for the value label above the bar and the rpm label
            // below it; the floor of 1 keeps tiny slots from inverting.
            float capacity = Math.max(1f, slot.h - 26f);
            float barHeight = fraction * capacity;
            float x = slot.x + 2f;
            float y = slot.bottom() - 14f - barHeight;
            // The bar within 20% of the node's current running speed is highlighted.
            boolean here = Math.abs(Math.abs(node.speed()) - CURVE_RPM[i]) < CURVE_RPM[i] * 0.2f;

            // Example: a speed of -60 rpm has magnitude 60, which lies within 20% of 64 (51.2 to
            // 76.8), so only the 64 bar is lit; a speed of 100 is outside every band, so no bar is
            // lit.
            Shapes.bar(out, new Rect(x, y, slot.w - 4f, slot.bottom() - 14f - y),
                    here ? -41840 : Tokens.alpha(Tokens.SERIES[0], 0.75f));

            out.textCenterV(Text.compact(stress), slot.centerX(), y - 6f,
                    here ? -1249550 : -6774611, 0.75f);
            out.textCenterV(CURVE_RPM[i] + " rpm", slot.centerX(), slot.bottom() - 6f,
                    -10524813, 0.75f);
        }
    }

    /** The chain of drives from the source to this element, following upstream links, at most 12 steps. */
    private void drawPath(PanelSurface out, ScanGraph graph, ScanNode node) {
        Rect body = card(out, path, "Upstream path");

        // Follows upstream links from this node; the seen set stops on a loop and the cap of 12
        // stops long chains. The result holds this node first and the farthest ancestor reached
        // last.
        List<ScanNode> chain = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ScanNode cursor = node;
        while (cursor != null && seen.add(cursor.pos()) && chain.size() < 12) {
            chain.add(cursor);
            BlockPos up = cursor.upstream();
            cursor = up == null ? null : graph.node(up);
        }

        if (chain.size() <= 1) {
            // A single entry means no upstream link resolved in the graph, and whether that node
            // is a source decides the note.
            String note = chain.isEmpty() || chain.get(0).isSource()
                    ? "This element is the source" : "No upstream recorded";
            out.text(note, body.x, body.y + 2f, -10524813, 1f);
            return;
        }

        // The chain arrives sink-first; read it the way the drive does, source at the top.
        float y = body.y + 2f;
        // Runs from the far ancestor down to index 0, 18 units per row, and stops once a row would
        // start within 10 units of the bottom. On a short card, the rows nearest the inspected
        // element are the ones cut off.
        for (int i = chain.size() - 1; i >= 0 && y < body.bottom() - 10f; i--, y += 18f) {
            ScanNode step = chain.get(i);
            Shapes.circle(out, body.x + 4f, y + 5f, 3f, MapView.colorFor(step));
            // Index 0 is the inspected node, the last row drawn, so it gets no connector below it.
            if (i > 0) {
                Shapes.line(out, body.x + 4f, y + 9f, body.x + 4f, y + 18f, 1f, -13486012);
            }
            out.textV(Text.truncate(out, step.name(), body.w * 0.55f, 1f),
                    body.x + 14f, y + 5f,
                    i == 0 ? -1249550 : -6774611, 1f);

            out.textRightV(Text.value(step.speed()) + " rpm", body.right(), y + 5f,
                    -10524813, 0.75f);

            // What became of the rpm on this link, when it was not passed along unchanged.
            if (i < chain.size() - 1) {
                // chain.get(i + 1) is this step's upstream neighbour, so the ratio describes the
                // link feeding this row.
                float ratio = ratioBetween(graph, chain.get(i + 1).pos(), step.pos());
                // A magnitude within 0.0001 of 1 counts as unchanged; -1 shows only as "reversed",
                // while a value such as 2 or -0.5 shows as the multiplier itself.
                if (Math.abs(Math.abs(ratio) - 1f) > 0.0001f) {
                    out.textRightV("x" + Text.value(ratio), body.right() - 54f, y + 5f,
                            -41840, 0.75f);
                } else if (ratio < 0f) {
                    out.textRightV("reversed", body.right() - 54f, y + 5f,
                            -10524813, 0.75f);
                }
            }
        }
    }

    /** The recorded ratio of the drive between two adjacent elements, or 1 when it is unknown. */
    private static float ratioBetween(ScanGraph graph, BlockPos a, BlockPos b) {
        // A linear scan over all edges that matches either direction and returns the first match's
        // speedRatio as stored, whichever direction matched.
        for (ScanEdge edge : graph.edges()) {
            if ((edge.from().equals(a) && edge.to().equals(b))
                    || (edge.from().equals(b) && edge.to().equals(a))) {
                return edge.speedRatio();
            }
        }
        return 1f;
    }
}
