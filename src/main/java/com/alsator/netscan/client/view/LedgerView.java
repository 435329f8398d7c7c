/*
 * Lists every node of the current scan as a scrolling table of name, role, speed and stress.
 * Clicking a header changes the sort, and clicking a row writes that element into
 * ScanContext.selected. drawContent rebuilds and sorts the rows each frame, records the header
 * cells and sizes the Scroll from the row count. mouseClicked sorts the same way and maps the
 * pointer back to a row index, so both need the same comparator, row height and body rectangle to
 * agree. Stress figures and the load-share backdrop need detail level 2.
 */
package com.alsator.netscan.client.view;

import com.alsator.netscan.client.ScanContext;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Every element of the network as a table, sortable and scrollable.
 */
@OnlyIn(Dist.CLIENT)
public final class LedgerView extends ScanView {

    private static final float ROW_H = 20f;
    private static final float HEADER_H = 20f;
    private static final float BAR_W = 3f;

    /**
     * Stress and speed are negated so larger values come first, with speed compared by magnitude;
     * name sorts alphabetically and role by the kind's declaration order.
     */
    private enum Sort {
        LOAD("Stress", Comparator.comparingDouble((ScanNode n) -> -n.drawnStress())),
        SPEED("Speed", Comparator.comparingDouble((ScanNode n) -> -Math.abs(n.speed()))),
        NAME("Name", Comparator.comparing(ScanNode::name)),
        KIND("Role", Comparator.comparing((ScanNode n) -> n.kind().ordinal()));

        private final String label;
        private final Comparator<ScanNode> comparator;

        Sort(String label, Comparator<?> comparator) {
            this.label = label;
            // Every constant passes a Comparator<ScanNode>, so this cast holds for all four.
            @SuppressWarnings("unchecked")
            Comparator<ScanNode> c = (Comparator<ScanNode>) comparator;
            this.comparator = c;
        }
    }

    private final Scroll scroll = new Scroll();
    private Sort sort = Sort.LOAD;
    private Rect table = Rect.EMPTY;
    /**
     * Filled by drawHeader and read by mouseClicked, so clicks hit the header as it was last
     * drawn; the list is empty until the first draw.
     */
    private final List<Rect> headerCells = new ArrayList<>();

    public LedgerView(ScanContext context) {
        super(context);
    }

    @Override
    public String id() {
        return "ledger";
    }

    @Override
    public String label() {
        return "Ledger";
    }

    @Override
    public void drawIcon(PanelSurface out, float cx, float cy, int color) {
        for (int i = 0; i < 3; i++) {
            Shapes.rect(out, cx - 5.5f, cy - 5f + i * 4.5f, 11f, 1.6f, color);
        }
    }

    @Override
    protected void build() {
        this.table = area;
    }

    @Override
    public void update(float delta) {
        super.update(delta);
        // The scroll is advanced here as well, on top of the base view's update.
        scroll.update(delta);
    }

    @Override
    protected void drawContent(PanelSurface out) {
        ScanGraph graph = ctx.graph;
        out.card(table, 8f, -15658216, -14407374);

        if (graph.isEmpty()) {
            out.textCenterV("No elements surveyed", table.centerX(), table.centerY(),
                    -10524813, 1f);
            return;
        }

        // Copied out of the node map before sorting, so the graph's own collection is never
        // reordered.
        List<ScanNode> rows = new ArrayList<>(graph.nodes().values());
        rows.sort(sort.comparator);

        Rect inner = table.inset(12f, 8f, 12f, 8f);
        Rect header = inner.top(HEADER_H);
        drawHeader(out, header);

        Rect body = inner.below(22f);
        scroll.setMetrics(rows.size() * ROW_H, body.h);
        // The content height is rows times 20; e.g. 30 rows give 600. Only when that exceeds the
        // body's height does a bar appear, and the rows then narrow by 7 units (bar width 3 plus a
        // 4-unit gap).
        float w = scroll.scrollable() ? body.w - BAR_W - 4f : body.w;

        out.clip(body);
        float top = body.y - scroll.value();
        for (int i = 0; i < rows.size(); i++) {
            float y = top + i * ROW_H;
            // Rows lying wholly above or below the visible body are skipped; the clip trims rows
            // that straddle an edge.
            if (y + ROW_H < body.y || y > body.bottom()) {
                continue;
            }
            drawRow(out, new Rect(body.x, y, w, ROW_H), rows.get(i), graph, i);
        }
        out.unclip();

        scroll.drawBar(out, barTrack(body));
    }

    private void drawHeader(PanelSurface out, Rect header) {
        headerCells.clear();
        float[] cols = columnWidths(header.w);
        float x = header.x;
        // This order sets the column order, and it must match opts in mouseClicked, since header
        // cell i is mapped to opts[i] there.
        Sort[] opts = { Sort.NAME, Sort.KIND, Sort.SPEED, Sort.LOAD };

        for (int i = 0; i < opts.length; i++) {
            Rect cell = new Rect(x, header.y, cols[i], header.h);
            headerCells.add(cell);
            boolean active = sort == opts[i];
            String text = opts[i].label + (active ? " \u25be" : "");
            if (i >= 2) { // numeric columns read better from the right edge
                out.textRightV(text, cell.right() - 8f, cell.centerY(),
                        active ? -1249550 : -10524813, 0.75f);
            } else {
                out.textV(text, cell.x, cell.centerY(),
                        active ? -1249550 : -10524813, 0.75f);
            }
            x += cols[i];
        }

        out.hairlineH(header.x, header.bottom(), header.w, -14407374);
    }

    private void drawRow(PanelSurface out, Rect row, ScanNode node, ScanGraph graph, int index) {
        boolean selected = node.pos().equals(ctx.selected);
        boolean hover = row.contains(mouseX, mouseY);

        // The share of the network's load sits behind the row, so the ledger reads as a chart
        // without giving up the columns.
        if (ctx.allows(2) && graph.totalStress() > 0f) {
            float share = Math.min(1f, node.drawnStress() / graph.totalStress());
            if (share > 0.001f) {
                Shapes.roundedRect(out, new Rect(row.x, row.y, Math.max(2f, row.w * share), row.h),
                        4f, Tokens.alpha(MapView.colorFor(node), 0.12f));
            }
        }

        // Selection wins over hover, and hover wins over the alternate-row stripe.
        if (selected) {
            Shapes.roundedRect(out, row, 4f, -11919822);
        } else if (hover) {
            Shapes.roundedRect(out, row, 4f, -15263199);
        } else if (index % 2 == 1) {
            Shapes.rect(out, row, Tokens.alpha(-15263199, 0.35f));
        }

        float[] cols = columnWidths(row.w);
        float x = row.x;

        // Element
        Shapes.circle(out, x + 4f, row.centerY(), 3f, MapView.colorFor(node));
        out.textV(Text.truncate(out, node.name(), cols[0] - 14f, 1f),
                x + 12f, row.centerY(), -1249550, 1f);
        x += cols[0];

        // Role
        out.textV(node.kind().getSerializedName(), x, row.centerY(),
                -10524813, 0.75f);
        x += cols[1];

        // Speed
        out.textRightV(Text.value(node.speed()), x + cols[2] - 8f, row.centerY(),
                Math.abs(node.speed()) < 0.01f ? -10524813 : -6774611,
                1f);
        x += cols[2];

        // Stress
        if (ctx.allows(2)) {
            int color = node.isOverStressed() ? -42425 : -6774611;
            out.textRightV(Text.compact(node.drawnStress()), x + cols[3] - 8f, row.centerY(),
                    color, 1f);
        } else {
            out.textRightV("--", x + cols[3] - 8f, row.centerY(),
                    -10524813, 1f);
        }
    }

    private static float[] columnWidths(float w) {
        // Name 44%, role 20%, speed 16% and stress 20% add up to the full width; header and rows
        // both use this, so the columns line up.
        return new float[] { w * 0.44f, w * 0.20f, w * 0.16f, w * 0.20f };
    }

    private Rect bodyRect() {
        // The mouse handlers locate rows with this rectangle, so it has to sit where drawContent
        // places the body.
        return table.inset(12f, 30f, 12f, 8f);
    }

    private static Rect barTrack(Rect body) {
        return new Rect(body.right() - BAR_W, body.y, BAR_W, body.h);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        Sort[] opts = { Sort.NAME, Sort.KIND, Sort.SPEED, Sort.LOAD };
        // Header clicks are checked first and take effect for any mouse button.
        for (int i = 0; i < headerCells.size() && i < opts.length; i++) {
            if (headerCells.get(i).contains(mx, my)) {
                sort = opts[i];
                return true;
            }
        }

        Rect body = bodyRect();
        // A left press on the scroll track takes precedence over row selection.
        if (btn == 0 && scroll.pressBar(barTrack(body), mx, my)) {
            return true;
        }
        if (!body.contains(mx, my) || ctx.graph.isEmpty()) {
            return false;
        }

        List<ScanNode> rows = new ArrayList<>(ctx.graph.nodes().values());
        rows.sort(sort.comparator);
        // Adding the scroll offset turns a screen y into a content y; e.g. a click 45 units into
        // the body with 100 scrolled gives 145 / 20, which floors to row 7.
        int index = (int) Math.floor((my - body.y + scroll.value()) / ROW_H);
        if (index < 0 || index >= rows.size()) {
            return false;
        }

        ctx.selected = rows.get(index).pos();
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Every drag is handed to the scroll bar whatever the button, and its result becomes the
        // handled flag.
        return scroll.dragBar(barTrack(bodyRect()), my);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // A release only ends a bar drag; any other release is reported as unhandled.
        if (scroll.dragging()) {
            scroll.endDrag();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double wheel) {
        // Wheel input is taken only over the table, and only when scroll.wheel reports that it
        // handled it.
        if (table.contains(mx, my) && scroll.wheel(wheel)) {
            return true;
        }
        return false;
    }
}
