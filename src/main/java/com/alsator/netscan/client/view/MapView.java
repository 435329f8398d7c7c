/*
 * Draws the scanned network as an interactive map inside the panel's card, in whichever layout
 * mode ctx holds. build() places the card, body, plot and mode switch. update() restarts the
 * reveal and asks for a re-fit whenever the graph's content hash changes. Each drawContent() takes
 * the layout from ctx, maps the canvas, fits once if a fit is pending, projects every node into
 * `screen`, collects the selection's root path, then draws grid or rings, rods, flow ticks, nodes,
 * legend, footer and tooltip in that order. The input handlers change zoom, pan, per-node drag
 * offsets and ctx.selected, which the next frame's projection reads; picking uses the `screen`
 * positions from the last drawn frame.
 */
package com.alsator.netscan.client.view;

import com.alsator.netscan.client.ScanContext;
import com.alsator.netscan.scan.ScanEdge;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanLayout;
import com.alsator.netscan.scan.ScanLayoutMode;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.netscan.scan.ScanNodeKind;
import com.alsator.statsmk3.ui.Easing;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The blueprint. Draws the graph over a plot in whichever {@link
 * ScanLayoutMode mode} is active, with nodes, rods and animated flow.
 */
@OnlyIn(Dist.CLIENT)
public final class MapView extends ScanView {

    /**
     * Inset on every side of the canvas: layout 0..1 maps onto the canvas minus twice this, so a
     * 300 px wide canvas gives unitW = 268.
     */
    private static final float PLOT_PAD = 16f;
    /**
     * Time a flow tick takes to slide the full length of a rod; the two ticks on a rod are half
     * this apart.
     */
    private static final float FLOW_PERIOD_MS = 1400f;
    /**
     * Length of the build-out: update() adds dt divided by this to reveal, so reveal reaches 1
     * after this much dt in total.
     */
    private static final float REVEAL_SECONDS = 0.9f;
    /**
     * Scroll zoom is clamped to MIN_ZOOM..MAX_ZOOM; fit() uses MIN_ZOOM but caps itself at 2.2
     * instead of MAX_ZOOM.
     */
    private static final float MIN_ZOOM = 0.4f;
    private static final float MAX_ZOOM = 6.0f;

    /** Cursor must be this close to a node's center to pick it. */
    private static final float HIT_RADIUS = 7f;

    /**
     * Caption strip at the top of the card: body starts below it, the hairline sits just above its
     * bottom, and the tooltip is never placed above it.
     */
    private static final float HEADER_H = 32f;
    /**
     * Strip cut from the bottom of body to leave the plot; the legend and footer text are drawn in
     * it.
     */
    private static final float FOOTER_H = 26f;

    /** Glyphs are decoration; past this many nodes each is a plain dot. */
    private static final int GLYPH_BUDGET = 220;

    /** [dx, dy] drag offsets per node, in unzoomed pixels. */
    private final Map<BlockPos, float[]> offsets = new HashMap<>();

    /** Positions resolved to screen coordinates this frame: node to [x, y]. */
    private final Map<BlockPos, float[]> screen = new LinkedHashMap<>();

    /** Elements lit because the selection depends on them: selection's root path. */
    private final Set<BlockPos> highlight = new HashSet<>();

    /** Layout mode switch in the header. */
    private Segmented modeControl;

    /**
     * card is the whole view area, body is card minus margins and header, plot is body minus
     * footer; all three are set in build().
     */
    private Rect card = Rect.EMPTY;
    private Rect body = Rect.EMPTY;
    private Rect plot = Rect.EMPTY;
    /** The area layout coordinates map onto, inside {@link #plot}. */
    private Rect canvas = Rect.EMPTY;
    /** Canvas interior in pixels per unit: layout coordinates go 0..1. */
    private float unitW = 1f, unitH = 1f;

    /**
     * Pan is in screen pixels and is added after zooming about the canvas center, so it is not
     * scaled by later zoom changes in toScreen().
     */
    private float zoom = 1f;
    private float panX;
    private float panY;

    /**
     * panning is set by a press on empty plot and dragging by a press on a node; mouseReleased()
     * clears both.
     */
    private boolean panning;
    private BlockPos dragging;
    /** Node under the cursor this frame: drives the detail tooltip. */
    private BlockPos hovered;

    /** 0 to 1: build-out progress, the instrument switching on. */
    private float reveal = 1f;
    /** {@link ScanGraph#contentHash hash} the reveal last ran from. */
    private int revealHash = Integer.MIN_VALUE;

    /** Re-fit the view next frame: a new scan landed or the mode changed. */
    private boolean fitPending = true;

    public MapView(ScanContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "map";
    }

    @Override
    public String label() {
        return "Map";
    }

    /**
     * Icon for the view switcher: three dots with rods from the left dot to the two right dots.
     */
    @Override
    public void drawIcon(PanelSurface g, float cx, float cy, int rgb) {
        // one source feeding two branches
        Shapes.circle(g, cx - 5f, cy, 2f, rgb);
        Shapes.circle(g, cx + 4f, cy - 4f, 2f, rgb);
        Shapes.circle(g, cx + 4f, cy + 4f, 2f, rgb);
        Shapes.line(g, cx - 4f, cy, cx + 3f, cy - 4f, 1.1f, rgb);
        Shapes.line(g, cx - 4f, cy, cx + 3f, cy + 4f, 1.1f, rgb);
    }

    /**
     * Runs when the area is known; everything drawn later is positioned from card, body and plot
     * set here.
     */
    @Override
    protected void build() {
        card = area;
        body = card.inset(12f, HEADER_H, 12f, 12f);
        plot = new Rect(body.x, body.y, body.w, Math.max(0f, body.h - FOOTER_H));

        ScanLayoutMode[] modes = ScanLayoutMode.values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) labels[i] = modes[i].label();

        // The getter reads ctx.mode each time, so the switch also follows changes made by the M
        // key; picking the current mode again does nothing, while a new one drops drag offsets and
        // asks for a fit.
        modeControl = new Segmented(labels, () -> ctx.mode.ordinal(), i -> {
            ScanLayoutMode picked = ScanLayoutMode.byOrdinal(i);
            if (picked != ctx.mode) {
                ctx.mode = picked;
                offsets.clear();
                fitPending = true;
            }
        });
        modeControl.textScale(0.75f);
        // Each segment gets 46 px, so three modes give a 138 px control right-aligned 12 px inside
        // the card.
        float width = 46f * modes.length;
        modeControl.setBounds(new Rect(card.right() - 12f - width, card.y + 5f, width, 22f));
    }

    /** Re-fit on the next frame. */
    public void frame() {
        fitPending = true;
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        if (modeControl != null) modeControl.update(dt);
        // A changed content hash means a new scan: restart the build-out, forget drag offsets and
        // re-fit. revealHash starts at Integer.MIN_VALUE so the first update runs this unless the
        // hash happens to equal that value.
        int hash = ctx.graph.contentHash();
        if (hash != revealHash) {
            revealHash = hash;
            // With reduced motion the reveal jumps straight to done, which also lets drawFlow()
            // run at once.
            reveal = Motion.reducedMotion() ? 1f : 0f;
            offsets.clear();
            fitPending = true;
        }
        // Advances even on the frame that reset it, so after a reset reveal is already dt / 0.9
        // rather than 0.
        reveal = Math.min(1f, reveal + dt / REVEAL_SECONDS);
    }

    @Override
    public void hover(double mx, double my) {
        // Forwards the cursor to the mode switch so it can show its own hover state.
        super.hover(mx, my);
        if (modeControl != null) modeControl.mouseMoved(mx, my);
    }

    // ------------------------------------------------------------ drawing

    @Override
    protected void drawContent(PanelSurface g) {
        // Card background is drawn first so the caption, plot and footer all sit on it.
        g.card(card, 8f, 0xFF111318, 0xFF242932);

        ScanGraph graph = ctx.graph;
        ScanLayoutMode mode = ctx.mode;

        // caption: mode name and its reading, then the control
        g.text(Text.track(mode.label()), card.x + 12f, card.y + 7f, 0xFF98A0AD, 0.75f);
        // The mode's reading starts 46 px right of the label and is truncated to the space that
        // remains before the switch, less 16 px.
        g.text(Text.truncate(g, mode.reading(),
            modeControl.bounds().x - card.x - 16f - 46f, 0.75f),
            card.x + 12f + 46f, card.y + 7f, 0xFF5F6773, 0.75f);
        g.hairlineH(card.x + 8f, card.y + HEADER_H - 4f, card.w - 16f, 0xFF242932);
        modeControl.draw(g);

        // With no graph only the message is drawn: no layout, projection, legend, footer or
        // tooltip this frame.
        if (graph.isEmpty()) {
            g.textCenterV(emptyMessage(), body.centerX(), body.centerY(), 0xFF5F6773, 1f);
            return;
        }

        // layout in its own coordinate space, then project into the plot
        ScanLayout.Result laid = ctx.layout();

        // square modes get a square canvas centered in the plot
        measure(canvasOf(plot, mode));

        // Must follow measure() because fit() reads canvas, unitW and unitH; clearing the flag
        // first makes the fit happen once per request.
        if (fitPending) {
            fitPending = false;
            fit(laid);
        }

        // Projection uses the zoom and pan that fit() may just have set; every later draw step and
        // nodeAt() read `screen`.
        project(laid);
        buildHighlight(laid);

        // Only the grid, rings, rods, flow and nodes are clipped to the plot; legend, footer and
        // tooltip are drawn after unclip and may cross its edge.
        g.clip(plot);
        if (mode == ScanLayoutMode.PLAN) drawPlanGrid(g, laid);
        if (mode == ScanLayoutMode.RING) drawRings(g, laid);
        drawEdges(g, graph, laid);
        drawFlow(g, graph, laid);
        drawNodes(g, graph, laid);
        g.unclip();

        drawLegend(g, mode);
        drawFooter(g, graph, laid);
        drawTooltip(g, graph, laid);
    }

    /**
     * Checks in order: no power, then no seed block, then whether a sweep is still running.
     */
    private String emptyMessage() {
        if (!ctx.powered) {
            return ctx.form.isInline() ? "No rotation on the shaft" : "No power";
        }
        if (ctx.seedMissing) return "Not clamped to a kinetic block";
        return ctx.sweeping ? "Sweeping..." : "No kinetic network found";
    }

    /**
     * Square modes use the largest centered square: a 400 x 300 plot gives a 300 x 300 canvas
     * starting 50 px in from the left.
     */
    private static Rect canvasOf(Rect plot, ScanLayoutMode mode) {
        if (!mode.square()) return plot;
        float side = Math.min(plot.w, plot.h);
        return new Rect(plot.centerX() - side * 0.5f, plot.centerY() - side * 0.5f, side, side);
    }

    /** Canvas mapping only; {@link #zoom} and {@link #panX} are set by fit(). */
    private void measure(Rect canvas) {
        // The floor of 1 keeps the unit rates positive when the canvas is narrower than the
        // padding.
        this.canvas = canvas;
        unitW = Math.max(1f, canvas.w - PLOT_PAD * 2f);
        unitH = Math.max(1f, canvas.h - PLOT_PAD * 2f);
    }

    /**
     * Rebuilt every frame; `screen` keeps the layout's iteration order, so nodes later in it are
     * drawn on top and win hover ties.
     */
    private void project(ScanLayout.Result laid) {
        screen.clear();
        for (Map.Entry<BlockPos, float[]> entry : laid.positions().entrySet()) {
            float[] point = entry.getValue();
            float[] drag = offsets.getOrDefault(entry.getKey(), ORIGIN);
            screen.put(entry.getKey(), toScreen(point[0], point[1], drag[0], drag[1]));
        }
    }

    /** Layout coordinates to screen pixels, drag and zoom applied. */
    private float[] toScreen(float nx, float ny, float dx, float dy) {
        // Worked example with canvas.x 0, width 300 (unitW 268), zoom 2, pan 0: nx 0.5 lands at 16
        // + 134 = 150, the center, and stays there; nx 0 lands at 16, then 150 + (16 − 150) × 2 =
        // −118. The drag offset is added before zoom, so it scales with zoom.
        float cx = canvas.centerX();
        float cy = canvas.centerY();
        float x = canvas.x + PLOT_PAD + nx * unitW + dx;
        float y = canvas.y + PLOT_PAD + ny * unitH + dy;
        x = cx + (x - cx) * zoom + panX;
        y = cy + (y - cy) * zoom + panY;
        return new float[] { x, y };
    }

    /**
     * Shared zero offset for nodes never dragged; it is only read, never stored in offsets.
     */
    private static final float[] ORIGIN = { 0f, 0f };

    /**
     * Zoom and pan that center this layout's nodes, with the zoom clamped.
     * Fractions expressed in layout coordinates convert through the canvas
     * mapping's own pixel rate.
     */
    private void fit(ScanLayout.Result laid) {
        // Starts from identity so an empty layout leaves zoom 1 and no pan.
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        if (laid.positions().isEmpty()) return;

        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (float[] p : laid.positions().values()) {
            x0 = Math.min(x0, p[0]);
            y0 = Math.min(y0, p[1]);
            x1 = Math.max(x1, p[0]);
            y1 = Math.max(y1, p[1]);
        }
        // The 0.001 floor stops a division by zero for a single node or an axis-aligned line of
        // nodes; 1/0.001 is then capped at 2.2.
        float fracW = Math.max(0.001f, x1 - x0);
        float fracH = Math.max(0.001f, y1 - y0);
        // Zoom is the larger scale that still fits both spans: x spanning 0.2..0.7 and y spanning
        // 0.1..0.9 give fracs 0.5 and 0.8, so min(2, 1.25) = 1.25.
        zoom = Math.max(MIN_ZOOM, Math.min(2.2f, Math.min(1f / fracW, 1f / fracH)));

        float cx = canvas.centerX();
        float cy = canvas.centerY();
        // Center of the nodes' bounding box in unzoomed pixels; drag offsets are not included.
        float bx = canvas.x + PLOT_PAD + (x0 + x1) * 0.5f * unitW;
        float by = canvas.y + PLOT_PAD + (y0 + y1) * 0.5f * unitH;
        // Chosen so toScreen maps the box center to the canvas center: cx + (bx − cx) × zoom +
        // panX = cx. clampPan() is not applied here.
        panX = -(bx - cx) * zoom;
        panY = -(by - cy) * zoom;
    }

    /**
     * Empty when nothing is selected or the selection has no position in this layout; emphasis()
     * dims nothing while it is empty.
     */
    private void buildHighlight(ScanLayout.Result laid) {
        highlight.clear();
        if (ctx.selected == null || laid.position(ctx.selected) == null) return;
        highlight.addAll(laid.pathToRoot(ctx.selected));
    }

    /** Build-out emphasis for a node, used as an alpha multiplier. */
    private float appear(ScanLayout.Result laid, BlockPos pos) {
        // While building out, a node's alpha is reveal × (depth + 2) − rank, clamped to 0..1. With
        // depth 3 and reveal 0.5 this is 2.5 − rank: ranks 0 and 1 are full, rank 2 is at 0.5 and
        // rank 3 is hidden.
        if (reveal >= 1f) return 1f;
        // the instrument switching on: nodes appear rank by rank
        return Easing.clamp01(reveal * (laid.depth() + 2f) - laid.rank(pos));
    }

    /**
     * Build-out alpha times DIM for anything off the selection's root path, so a node off the path
     * at full reveal draws at 0.34.
     */
    private float emphasis(ScanLayout.Result laid, BlockPos pos) {
        float base = appear(laid, pos);
        if (highlight.isEmpty()) return base;
        // dim, never hide: the whole graph stays legible for comparison
        return highlight.contains(pos) ? base : base * DIM;
    }

    private static final float DIM = 0.34f;

    // --------------------------------------------------------- chrome

    /** Plan: block grid, compass bearing and a scale bar. */
    private void drawPlanGrid(PanelSurface g, ScanLayout.Result laid) {
        // The code reads worldSpan as extents in [0] and [2] and as the minimum corner of those
        // two axes in [4] and [5].
        int[] span = laid.worldSpan();
        // Both axes share the larger extent so world blocks stay square; the floor of 1 avoids
        // dividing by zero. A span of 200 picks a step of 32, one over 320 a step of 64.
        float span0 = Math.max(1f, Math.max(span[0], span[2]));

        // grid lines land on whole multiples of the step
        int step = span0 > 320f ? 64 : span0 > 160f ? 32 : 16;
        float ox = span[0] * 0.5f;
        float oz = span[2] * 0.5f;
        float cx = span[4] + ox;
        float cz = span[5] + oz;

        // vertical grid lines (north-south at constant x)
        for (int gx = Math.floorDiv(span[4], step) * step; gx <= span[4] + span[0] + step; gx += step) {
            // World x maps to layout x with the span's center at 0.5 and the larger extent over
            // 0.92 of the unit range; lines run from a step multiple at or below the minimum to
            // one step past the maximum, and off-plot lines are skipped.
            float sx = toScreen(0.5f + (gx - cx) / span0 * 0.92f, 0f, 0f, 0f)[0];
            if (sx < plot.x || sx > plot.right()) continue;
            g.hairlineV(sx, plot.y, plot.h, Tokens.alpha(0xFF242932, 0.55f));
        }
        // Same mapping for the z axis, drawn as horizontal lines.
        for (int gz = Math.floorDiv(span[5], step) * step; gz <= span[5] + span[2] + step; gz += step) {
            float sy = toScreen(0f, 0.5f + (gz - cz) / span0 * 0.92f, 0f, 0f)[1];
            if (sy < plot.y || sy > plot.bottom()) continue;
            g.hairlineH(plot.x, sy, plot.w, Tokens.alpha(0xFF242932, 0.55f));
        }

        // compass needle, top right, fixed: the world is north-up
        float nx = plot.right() - 16f;
        // Fixed to the plot corner, so panning and zooming do not move the needle.
        float ny = plot.y + 18f;
        Shapes.line(g, nx, ny + 7f, nx, ny - 7f, 1.2f, 0xFF5F6773);
        Shapes.line(g, nx, ny - 7f, nx - 3f, ny - 2f, 1.2f, 0xFF5F6773);
        Shapes.line(g, nx, ny - 7f, nx + 3f, ny - 2f, 1.2f, 0xFF5F6773);
        g.textCenterV("N", nx, ny - 13f, 0xFF5F6773, 0.75f);

        // scale bar: one grid step, measured with the same pixel rate
        float cxScreen = toScreen(0.5f, 0f, 0f, 0f)[0];
        // Pixel length of one step through the same mapping: with span 200, step 32, unitW 268 and
        // zoom 1 it is 32/200 × 0.92 × 268 ≈ 39.5 px.
        float perStep = Math.abs(toScreen(0.5f + step / span0 * 0.92f, 0f, 0f, 0f)[0] - cxScreen);
        // The bar is drawn only when it is between 12 px and 60% of the plot width long.
        if (perStep > 12f && perStep < plot.w * 0.6f) {
            float bx = plot.x + 6f;
            float by = plot.bottom() - 8f;
            Shapes.line(g, bx, by, bx + perStep, by, 1.4f, 0xFF5F6773);
            Shapes.line(g, bx, by - 3f, bx, by + 3f, 1.2f, 0xFF5F6773);
            Shapes.line(g, bx + perStep, by - 3f, bx + perStep, by + 3f, 1.2f, 0xFF5F6773);
            g.textV(step + "m", bx + 4f + perStep, by, 0xFF5F6773, 0.75f);
        }
    }

    /** Ring: a faint ring per step from the source. */
    private void drawRings(PanelSurface g, ScanLayout.Result laid) {
        // Needs at least two ranks, because rank/(depth − 1) divides by zero at depth 1.
        int depth = laid.depth();
        if (depth <= 1) return;
        float c = toScreen(0.5f, 0.5f, 0f, 0f)[0];
        float cy = toScreen(0.5f, 0.5f, 0f, 0f)[1];
        for (int rank = 1; rank < depth; rank++) {
            // Outer ring at layout radius 0.46; depth 5 gives radii 0.115, 0.23, 0.345 and 0.46
            // for ranks 1 to 4.
            float layoutRadius = 0.46f * ((float) rank / (depth - 1));
            float radius = Math.abs(toScreen(0.5f + layoutRadius, 0.5f, 0f, 0f)[0] - c);
            // Rings under 4 px or wider than the plot are skipped; alpha alternates by rank
            // parity.
            if (radius < 4f || radius > plot.w) continue;
            Shapes.arc(g, c, cy, radius, 1f, 0f, (float) (Math.PI * 2),
                Tokens.alpha(0xFF242932, rank % 2 == 0 ? 0.75f : 0.45f));
        }
    }

    /**
     * Color priority: on the lit path, then ratio change, then primary, then faint secondary. The
     * floor on maxCarry avoids dividing by zero when nothing carries stress.
     */
    private void drawEdges(PanelSurface g, ScanGraph graph, ScanLayout.Result laid) {
        boolean power = ctx.mode == ScanLayoutMode.POWER;
        // Power weight scales against the heaviest carried load
        float maxCarry = Math.max(0.001f, laid.maxSubtreeStress());

        for (ScanEdge e : graph.edges()) {
            float[] a = screen.get(e.from());
            float[] b = screen.get(e.to());
            // A rod with an endpoint that has no screen position is not drawn.
            if (a == null || b == null) continue; // endpoint not laid out: no rod

            // A rod takes the weaker emphasis of its two ends, so it appears with the later-ranked
            // end and dims if either end is off the path.
            float appear = Math.min(emphasis(laid, e.from()), emphasis(laid, e.to()));
            if (appear <= 0.01f) continue;

            boolean primary = laid.isPrimaryEdge(e);
            boolean lit = !highlight.isEmpty()
                && highlight.contains(e.from()) && highlight.contains(e.to());

            int rod = lit ? 0xFFB6ECFF
                : e.isRatioChange() ? 0xFFFF5C90
                : primary ? Tokens.alpha(0xFF4EA8FF, 0.9f) : Tokens.alpha(0xFF323844, 0.35f);
            float weight = e.isRatioChange() ? 2f : (primary ? 1.6f : 1.0f);
            // In power mode a primary rod's width grows with the square root of its share:
            // carrying a quarter of the maximum gives 1.2 + 5 × 0.5 = 3.7 before zoom.
            if (power && primary) {
                weight = 1.2f + 5f * (float) Math.sqrt(Math.min(1f, laid.carried(e) / maxCarry));
            }
            if (lit) weight += 1f;

            // Width is multiplied by zoom so rods thicken as the view zooms in.
            Shapes.line(g, a[0], a[1], b[0], b[1], weight * zoom, Tokens.fade(rod, appear));
        }
    }

    private void drawFlow(PanelSurface g, ScanGraph graph, ScanLayout.Result laid) {
        // No flow during build-out or with reduced motion. The phase is the position in a 1400 ms
        // cycle: at 2100 ms it is 0.5, putting the ticks at t = 0.5 and t = 0.
        if (Motion.reducedMotion() || reveal < 1f) return;
        // two tick marks per rod, a half period apart, sliding from parent to child
        float phase = (Motion.wallMillis() % (long) FLOW_PERIOD_MS) / FLOW_PERIOD_MS;

        for (ScanEdge e : graph.edges()) {
            // Only primary rods carry flow ticks.
            if (!laid.isPrimaryEdge(e)) continue;
            float[] a = screen.get(e.from());
            float[] b = screen.get(e.to());
            if (a == null || b == null) continue;

            float appear = Math.min(emphasis(laid, e.from()), emphasis(laid, e.to()));
            // Higher cutoff than drawEdges(): ticks are left off rods that are barely faded in.
            if (appear <= 0.2f) continue;

            ScanNode from = graph.node(e.from());
            if (from == null) continue;
            // a stationary shaft shows no flow
            float nominal = from.speed();
            // Only the magnitude of the parent's speed gates the ticks; they always move from
            // e.from() to e.to() whatever its sign.
            if (Math.abs(nominal) < 0.01f) continue;
            // unit direction along the rod
            float dx = b[0] - a[0];
            float dy = b[1] - a[1];
            float length = (float) Math.hypot(dx, dy);
            if (length < 0.001f) continue;
            float ux = dx / length;
            float uy = dy / length;

            // Tick half-length is 3.5 px times zoom but no more than a fifth of the rod, so ticks
            // fit short rods.
            float tick = Math.min(3.5f * zoom, length * 0.2f);
            for (int i = 0; i < 2; i++) {
                // The second tick is offset by half a cycle and wraps at 1.
                float t = (phase + i * 0.5f) % 1f;
                float px = a[0] + (b[0] - a[0]) * t;
                float py = a[1] + (b[1] - a[1]) * t;
                Shapes.line(g, px - ux * tick, py - uy * tick, px + ux * tick,
                    py + uy * tick, 1.8f * zoom, Tokens.fade(Tokens.alpha(0xFFB6ECFF, 0.9f), appear));
            }
        }
    }

    private void drawNodes(PanelSurface g, ScanGraph graph, ScanLayout.Result laid) {
        hovered = null;
        // Glyphs only for graphs of at most GLYPH_BUDGET nodes seen at zoom 0.85 or more;
        // otherwise each node is a plain dot.
        boolean glyphs = graph.size() <= GLYPH_BUDGET && zoom >= 0.85f;
        boolean power = ctx.mode == ScanLayoutMode.POWER;
        boolean plan = ctx.mode == ScanLayoutMode.PLAN;
        // Heaviest draw in the whole graph, used to scale power-mode radii; the floor avoids
        // dividing by zero.
        float maxSize = Math.max(0.001f, heaviestDraw(graph));

        for (Map.Entry<BlockPos, float[]> entry : screen.entrySet()) {
            ScanNode node = graph.node(entry.getKey());
            if (node == null) continue;
            float[] pos = entry.getValue();
            float appear = emphasis(laid, entry.getKey());
            if (appear <= 0.01f) continue;

            float r = radiusFor(node) * zoom;
            if (power) {
                // A node drawing a quarter of the heaviest draw gets radius (2.4 + 5 × 0.5) = 4.9
                // times zoom.
                float load = (float) Math.sqrt(Math.min(1f, node.drawnStress() / maxSize));
                r = (2.4f + 5f * load) * zoom;
            }

            // Hover uses the larger of HIT_RADIUS and the drawn radius plus 2, and only inside the
            // plot; a later node in `screen` replaces an earlier hit, so the topmost wins.
            boolean hit = Math.hypot(mouseX - pos[0], mouseY - pos[1]) <= Math.max(HIT_RADIUS, r + 2f)
                && plot.contains(mouseX, mouseY);
            if (hit) hovered = entry.getKey();

            // Over-stressed halo pulses once a second.
            if (node.isOverStressed()) {
                // Sine with a 1000 ms period mapped to 0..1, so the halo alpha swings between 0.25
                // and 0.70.
                float pulse = 0.5f + 0.5f * (float) Math.sin(Motion.wallMillis() / 1000.0 * 2.0 * Math.PI);
                Shapes.circle(g, pos[0], pos[1], r + 3.5f,
                    Tokens.fade(Tokens.alpha(0xFFFF5A47, 0.25f + pulse * 0.45f), appear));
            }

            // Selection and primary-root rings sit under the body so it stays readable.
            if (entry.getKey().equals(ctx.selected)) {
                // Selection takes the ring; the primary root is ringed only when not selected.
                Shapes.circle(g, pos[0], pos[1], r + 3.4f, Tokens.fade(0xFFFF5C90, appear * 0.9f));
            } else if (laid.isPrimaryRoot(entry.getKey())) {
                Shapes.circle(g, pos[0], pos[1], r + 2.6f,
                    Tokens.fade(Tokens.alpha(0xFF34D399, 0.5f), appear));
            }
            // a dark core separates the dot from the rod crossing behind it
            Shapes.circle(g, pos[0], pos[1], r + 1.2f, Tokens.fade(0xFF111318, appear));

            // In plan mode the darkening weight is 0.42 at elevation 0 and falls to none at
            // elevation 1.
            int body = colorFor(node);
            if (plan) body = Tokens.mix(body, 0xFF0A0B0E, 0.42f * (1f - laid.elevation(entry.getKey())));
            if (glyphs) {
                glyph(g, node.kind(), pos[0], pos[1], r, Tokens.fade(body, appear));
            } else {
                Shapes.circle(g, pos[0], pos[1], r, Tokens.fade(body, appear));
            }

            // labels only where they will not collide unasked
            boolean wantsLabel = hit || (zoom >= 1.8f && node.kind() != ScanNodeKind.TRANSFER);
            // Hovered nodes always get a label; otherwise labels need zoom 1.8 or more and a kind
            // other than TRANSFER. Names are cut to 120 px.
            if (wantsLabel) {
                String name = Text.truncate(g, node.name(), 120f, 0.75f);
                g.textCenterV(name, pos[0], pos[1] - r - 7f, Tokens.fade(0xFF98A0AD, appear), 0.75f);
            }
        }
    }

    /**
     * Zero for an empty graph; callers put a floor under it.
     */
    private static float heaviestDraw(ScanGraph graph) {
        float max = 0f;
        for (ScanNode node : graph.nodes().values()) max = Math.max(max, node.drawnStress());
        return max;
    }

    /**
     * Base radius before zoom; power mode replaces it with a load-based radius.
     */
    private static float radiusFor(ScanNode node) {
        return switch (node.kind()) {
            case SOURCE, MACHINE -> 4f;
            case GEARING, INSTRUMENT -> 3.5f;
            default -> 2.6f;
        };
    }

    /** The per-kind node glyph. */
    private static void glyph(PanelSurface g, ScanNodeKind kind, float cx, float cy, float r, int rgb) {
        switch (kind) {
            // Four lines at 45° steps through the center, each reaching past both sides of the
            // dot, give eight rays.
            case SOURCE -> {
                Shapes.circle(g, cx, cy, r, rgb);
                // rays through the center
                for (int i = 0; i < 4; i++) {
                    double angle = i * Math.PI / 4;
                    float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                    Shapes.line(g, cx - dx * (r + 2.2f), cy - dy * (r + 2.2f),
                        cx + dx * (r + 2.2f), cy + dy * (r + 2.2f), 1f, rgb);
                }
            }
            case MACHINE -> Shapes.roundedRect(g,
                new Rect(cx - r, cy - r, r * 2f, r * 2f), r * 0.35f, rgb);
            // A thick ring with six outward teeth at 60° steps.
            case GEARING -> {
                Shapes.arc(g, cx, cy, r * 0.72f, Math.max(1.2f, r * 0.55f), 0f,
                    (float) (Math.PI * 2), rgb);
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3;
                    float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                    Shapes.line(g, cx + dx * r * 0.9f, cy + dy * r * 0.9f,
                        cx + dx * (r + 1.8f), cy + dy * (r + 1.8f), 1.3f, rgb);
                }
            }
            // A diamond a quarter larger than the radius.
            case INSTRUMENT -> {
                float s = r * 1.25f;
                Shapes.quad(g, cx, cy - s, cx + s, cy, cx, cy + s, cx - s, cy,
                    rgb, rgb, rgb, rgb);
            }
            case TRANSFER -> Shapes.circle(g, cx, cy, r * 0.8f, rgb);
            // Other kinds draw as a ring: a filled dot with a card-colored dot inside, at least
            // 0.8 px across.
            default -> {
                Shapes.circle(g, cx, cy, r, rgb);
                Shapes.circle(g, cx, cy, Math.max(0.8f, r - 1.4f), 0xFF111318);
            }
        }
    }

    /**
     * Per-kind color; over-stressed nodes override the kind. Rotation is
     * shown by the animated flow, not by color.
     */
    public static int colorFor(ScanNode node) {
        // Over-stress wins over kind; the tooltip header and node bodies use this, while the
        // legend uses kindColor() with the same kind colors.
        if (node.isOverStressed()) return 0xFFFF5A47;
        return switch (node.kind()) {
            case SOURCE -> 0xFF34D399;
            case MACHINE -> Tokens.SERIES[0];
            case GEARING -> 0xFFFF5C90;
            case INSTRUMENT -> Tokens.SERIES[4];
            case TRANSFER -> 0xFFA4A4A4;
            default -> 0xFF5F6773;
        };
    }

    /**
     * Entries are laid left to right; each call returns the x where the next one starts.
     */
    private void drawLegend(PanelSurface g, ScanLayoutMode mode) {
        float y = card.bottom() - 20f;
        float x = card.x + 12f;
        x = legend(g, x, y, ScanNodeKind.SOURCE, "source");
        x = legend(g, x, y, ScanNodeKind.MACHINE, "machine");
        x = legend(g, x, y, ScanNodeKind.GEARING, "gearing");
        x = legend(g, x, y, ScanNodeKind.TRANSFER, "transfer");
        x = legend(g, x, y, ScanNodeKind.INSTRUMENT, "instrument");

        // A short ratio-change rod sample in the same color and width drawRings() does not use but
        // drawEdges() does.
        Shapes.line(g, x + 1f, y, x + 11f, y, 2f, 0xFFFF5C90);
        g.textV("ratio change", x + 15f, y, 0xFF5F6773, 0.75f);
        // Advance past the sample, its gap and its label so the mode note follows it.
        x += 15f + 4f + g.textWidth("ratio change", 0.75f);

        // what this mode's second channel means, in one line
        if (mode == ScanLayoutMode.POWER) {
            g.textV("width = stress carried", x, y, 0xFF5F6773, 0.75f);
        } else if (mode == ScanLayoutMode.PLAN) {
            g.textV("brighter = higher", x, y, 0xFF5F6773, 0.75f);
        }
    }

    /**
     * Advance is glyph slot 11 px, label width and a 10 px gap.
     */
    private static float legend(PanelSurface g, float x, float y, ScanNodeKind kind, String label) {
        glyph(g, kind, x + 4f, y, 3.2f, kindColor(kind));
        g.textV(label, x + 11f, y, 0xFF5F6773, 0.75f);
        return x + 11f + g.textWidth(label, 0.75f) + 10f;
    }

    private static int kindColor(ScanNodeKind kind) {
        return switch (kind) {
            case SOURCE -> 0xFF34D399;
            case MACHINE -> Tokens.SERIES[0];
            case GEARING -> 0xFFFF5C90;
            case INSTRUMENT -> Tokens.SERIES[4];
            case TRANSFER -> 0xFFA4A4A4;
            default -> 0xFF5F6773;
        };
    }

    /**
     * Summary on the left within 55% of the card width; the right side gets 45%.
     */
    private void drawFooter(PanelSurface g, ScanGraph graph, ScanLayout.Result laid) {
        float y = card.bottom() - 8f;
        String summary = summary(graph, laid);
        g.textV(Text.truncate(g, summary, card.w * 0.55f, 0.75f),
            card.x + 12f, y, 0xFF5F6773, 0.75f);

        // right side: warnings first, else the hovered node's one-line answer, else interaction hints
        String right;
        int tint = 0xFF5F6773;
        // Right side priority: truncated survey, then unloaded boundary, then the hovered node's
        // speed, then hints.
        if (graph.truncated()) {
            // a cut-off survey announces itself
            right = "survey cut off at " + ctx.tier.elementBudget() + " elements";
            tint = 0xFFFBBF24;
        } else if (!graph.unloadedBoundary().isEmpty()) {
            // count of the network's reach beyond loaded chunks
            right = graph.unloadedBoundary().size() + " beyond loaded chunks";
            tint = 0xFFFBBF24;
        } else if (hovered != null && graph.node(hovered) != null) {
            // hovered comes from the nodes pass of this same frame.
            right = graph.node(hovered).name() + "  "
                + Text.value(graph.node(hovered).speed()) + " rpm";
        } else {
            right = "drag to pan \u00b7 scroll to zoom \u00b7 F fit \u00b7 M mode";
        }
        g.textRightV(Text.truncate(g, right, card.w * 0.45f, 0.75f),
            card.right() - 12f, y, tint, 0.75f);
    }

    /**
     * Footer text per mode; modes other than RING, POWER and PLAN fall to the depth and count
     * summary.
     */
    private String summary(ScanGraph graph, ScanLayout.Result laid) {
        return switch (ctx.mode) {
            case RING -> laid.depth() + " rings  \u00b7  " + graph.size() + " elements  \u00b7  "
                + widestRank(laid) + " in the widest";
            case POWER -> "trunk carries "
                + Text.compact(laid.maxSubtreeStress()) + " su  \u00b7  "
                + heaviestBranch(graph, laid);
            case PLAN -> planSpan(laid);
            default -> laid.depth() + " steps deep  \u00b7  " + graph.size() + " elements  \u00b7  "
                + graph.edges().size() + " links";
        };
    }

    /**
     * Largest number of laid-out nodes that share a rank; merge returns the updated count, so the
     * maximum is tracked in one pass.
     */
    private static int widestRank(ScanLayout.Result laid) {
        Map<Integer, Integer> counts = new HashMap<>();
        int widest = 0;
        for (BlockPos pos : laid.positions().keySet()) {
            widest = Math.max(widest, counts.merge(laid.rank(pos), 1, Integer::sum));
        }
        return widest;
    }

    /**
     * Returns "no source found" when the layout has no primary root.
     */
    private static String heaviestBranch(ScanGraph graph, ScanLayout.Result laid) {
        BlockPos root = laid.primaryRoot();
        if (root == null) return "no source found";
        // Walk the fattest branch down from the trunk and name where it lands.
        BlockPos cursor = root;
        float carried = 0f;
        Set<BlockPos> seen = new HashSet<>();
        // The seen set ends the walk if the children lead back to a node already visited.
        while (seen.add(cursor)) {
            BlockPos best = null;
            float bestCarry = 0f;
            for (BlockPos child : laid.children(cursor)) {
                float c = laid.subtreeStress(child);
                // Only strictly positive stress is picked, so a node whose children all carry
                // nothing ends the walk.
                if (c > bestCarry) {
                    bestCarry = c;
                    best = child;
                }
            }
            if (best == null) break;
            cursor = best;
            carried = bestCarry;
            // follow plain transfer chains; stop at anything else or at a fork
            ScanNode node = graph.node(cursor);
            // The walk goes on only through TRANSFER nodes with at most one child. Example: root,
            // one-child transfer shaft, then a gearbox: it stops at the gearbox and reports its
            // subtree stress.
            if (node == null || node.kind() != ScanNodeKind.TRANSFER
                || laid.children(cursor).size() > 1) {
                break;
            }
        }
        ScanNode node = graph.node(cursor);
        // Still at the root means no child carried positive stress.
        if (node == null || laid.isPrimaryRoot(cursor)) return "one branch";
        return "heaviest branch via " + node.name() + " at " + Text.compact(carried) + " su";
    }

    /**
     * Extents get +1 to count blocks inclusively, so an extent of 0 reads as 1 block; the y range
     * runs from the minimum y in [3] up by the extent in [1].
     */
    private static String planSpan(ScanLayout.Result laid) {
        int[] s = laid.worldSpan();
        // Locale.ROOT keeps digit formatting the same whatever the client's locale.
        return String.format(java.util.Locale.ROOT,
            "%d x %d blocks  \u00b7  y %d to %d",
            s[0] + 1, s[2] + 1, s[3], s[3] + s[1]);
    }

    // -------------------------------------------------------- tooltip

    /** Detail card for the hovered node: its load, its place, its geometry. */
    private void drawTooltip(PanelSurface g, ScanGraph graph, ScanLayout.Result laid) {
        // Both the node and its screen position must exist; hovered is only set for nodes in
        // `screen`.
        if (hovered == null) return;
        ScanNode node = graph.node(hovered);
        float[] pos = screen.get(hovered);
        if (node == null || pos == null) return;

        // rows: label and value
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] { "Speed", Text.value(node.speed()) + " rpm" });
        // Sources show capacity; other nodes show draw and share only when they draw something.
        if (node.isSource()) {
            rows.add(new String[] { "Provides", Text.compact(node.capacityProvided()) + " su" });
        } else if (node.drawnStress() > 0f) {
            rows.add(new String[] { "Draws", Text.compact(node.drawnStress()) + " su" });
            // Share of the graph's total stress, 0 when the total is not positive: 32 of 256 reads
            // 12.5%.
            float share = graph.totalStress() <= 0f ? 0f : node.drawnStress() / graph.totalStress();
            rows.add(new String[] { "Share of load",
                String.format(java.util.Locale.ROOT, "%.1f%%", share * 100f) });
        }
        float carries = laid.subtreeStress(hovered);
        // Carries is shown only when the subtree stress exceeds the node's own draw by more than
        // 0.01.
        if (carries > node.drawnStress() + 0.01f) {
            rows.add(new String[] { "Carries", Text.compact(carries) + " su downstream" });
        }
        int rank = laid.rank(hovered);
        rows.add(new String[] { "Distance",
            rank == 0 ? "at the source" : rank + (rank == 1 ? " step from source" : " steps from source") });

        // The gearing row compares the edge to the node's layout parent: any ratio whose magnitude
        // is not 1 is shown as a factor, and exactly −1 reads as reversed.
        BlockPos parent = laid.parent(hovered);
        if (parent != null) {
            float ratio = ratioBetween(graph, parent, hovered);
            if (Math.abs(Math.abs(ratio) - 1f) > 1e-4f) {
                rows.add(new String[] { "Geared", "x" + Text.value(ratio) + " into this element" });
            } else if (ratio < 0f) {
                rows.add(new String[] { "Geared", "reversed, same speed" });
            }
        }
        // Height relative to ctx.pos: +3 prints "(y+3)", and a negative value carries its own
        // minus sign, so −2 prints "(y-2)".
        int dy = hovered.getY() - ctx.pos.getY();
        rows.add(new String[] { "At", hovered.toShortString()
            + (dy == 0 ? "" : dy > 0 ? "  (y+" + dy + ")" : "  (y" + dy + ")") });

        // size from the longest row pair
        float labelW = 0f, valueW = 0f;
        // Widths of the widest label and widest value fix the two-column layout.
        for (String[] row : rows) {
            labelW = Math.max(labelW, g.textWidth(row[0], 0.75f));
            valueW = Math.max(valueW, g.textWidth(row[1], 0.75f));
        }
        float headerW = g.textWidth(node.name(), 1f) + 16f;
        // Width covers the header or both columns plus a 24 px gap, plus 16 px margins; height is
        // 30 px of header plus 12 px per row, so five rows give 90 px.
        float w = Math.max(headerW, labelW + valueW + 24f) + 16f;
        float h = 18f + 12f + rows.size() * 12f;

        // Placed below right of the node; it flips left or up when it would cross the card edge,
        // then is kept inside the left edge and below the header.
        float tx = pos[0] + 14f;
        float ty = pos[1] + 12f;
        if (tx + w > card.right() - 8f) tx = pos[0] - 14f - w;
        if (ty + h > card.bottom() - 8f) ty = pos[1] - 12f - h;
        tx = Math.max(card.x + 8f, tx);
        ty = Math.max(card.y + HEADER_H, ty);

        Rect box = new Rect(tx, ty, w, h);
        // Shadow first so the card covers it.
        g.shadow(box, 8f, 8f, 0x50000000);
        g.card(box, 8f, 0xFF1E222B, 0xFF323844);

        // header: glyph in the node's color, then the name
        glyph(g, node.kind(), box.x + 12f, box.y + 12f, 3.4f, colorFor(node));
        g.text(Text.truncate(g, node.name(), box.w - 24f - 8f, 1f),
            box.x + 16f + 2f, box.y + 7f, 0xFFECEEF2, 1f);
        g.text(node.kind().getSerializedName(), box.x + 12f, box.y + 20f,
            0xFF5F6773, 0.75f);

        // Rows start under the name and kind lines, 12 px apart.
        float rowY = box.y + 36f;
        for (String[] row : rows) {
            g.textV(row[0], box.x + 12f, rowY, 0xFF5F6773, 0.75f);
            // The draw value turns red for over-stressed nodes, matching their halo.
            int valueTint = node.isOverStressed() && "Draws".equals(row[0])
                ? 0xFFFF5A47 : 0xFF98A0AD;
            g.textRightV(row[1], box.right() - 12f, rowY, valueTint, 0.75f);
            rowY += 12f;
        }
    }

    /**
     * Linear scan over all edges; the edge's ratio is returned whichever way round the pair is
     * stored, and 1 when no edge joins them.
     */
    private static float ratioBetween(ScanGraph graph, BlockPos a, BlockPos b) {
        for (ScanEdge e : graph.edges()) {
            if ((e.from().equals(a) && e.to().equals(b))
                || (e.from().equals(b) && e.to().equals(a))) {
                return e.speedRatio();
            }
        }
        return 1f;
    }

    // --------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The mode switch gets the press first; presses outside the plot are not consumed. The
        // button is not checked.
        if (modeControl != null && modeControl.mouseDown(mx, my, button)) return true;
        if (!plot.contains(mx, my)) return false;

        // Clicking the selected node deselects it; any node press also starts dragging it.
        BlockPos hit = nodeAt(mx, my);
        if (hit != null) {
            ctx.selected = hit.equals(ctx.selected) ? null : hit;
            dragging = hit;
            return true;
        }
        // Press on empty plot starts a pan.
        panning = true;
        return true; // empty plot: grab-to-pan
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Always returns false so other handlers also see the release.
        if (modeControl != null) modeControl.mouseUp(mx, my, button);
        dragging = null;
        panning = false;
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging != null) {
            // toScreen multiplies the offset by zoom, so the delta is divided by zoom: at zoom 2 a
            // 10 px move adds 5, which draws as 10 px.
            float[] offset = offsets.computeIfAbsent(dragging, k -> new float[2]);
            // Convert the screen delta back to unzoomed pixels at the current
            // zoom, so the node stays under the cursor.
            offset[0] += (float) (dx / zoom);
            offset[1] += (float) (dy / zoom);
            return true;
        }
        // Panning moves in screen pixels, then clampPan() keeps the canvas center in the plot.
        if (panning) {
            panX += (float) dx;
            panY += (float) dy;
            clampPan();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!plot.contains(mx, my)) return false;
        float before = zoom;
        // Each notch scales zoom by 1.15 or its inverse, clamped to MIN_ZOOM..MAX_ZOOM.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (amount > 0 ? 1.15f : 1f / 1.15f)));
        float ratio = zoom / before;
        // Pan is scaled by the zoom ratio about the cursor: from zoom 1 to 1.15 with pan 0 and mx
        // 100 px right of the canvas center, panX becomes 100 − 100 × 1.15 = −15.
        float cx = canvas.centerX();
        float cy = canvas.centerY();
        panX = (float) (mx - cx - (mx - cx - panX) * ratio);
        panY = (float) (my - cy - (my - cy - panY) * ratio);
        clampPan();
        return true;
    }

    /**
     * cx + panX is where the canvas center lands on screen, so these bounds keep that point inside
     * the plot.
     */
    private void clampPan() {
        float cx = canvas.centerX();
        float cy = canvas.centerY();
        panX = Math.max(plot.x - cx, Math.min(plot.right() - cx, panX));
        panY = Math.max(plot.y - cy, Math.min(plot.bottom() - cy, panY));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return switch (keyCode) {
            // F only asks for a fit; the fit happens on the next drawn frame.
            case GLFW.GLFW_KEY_F -> {
                fitPending = true;
                yield true;
            }
            // R restores zoom 1 and no pan and drops drag offsets without re-fitting.
            case GLFW.GLFW_KEY_R -> {
                zoom = 1f;
                panX = 0f;
                panY = 0f;
                offsets.clear();
                yield true;
            }
            case GLFW.GLFW_KEY_M -> {
                ScanLayoutMode[] all = ScanLayoutMode.values();
                // Steps to the next mode, wrapping to the first after the last, with the same
                // reset as the header switch.
                ctx.mode = ScanLayoutMode.byOrdinal((ctx.mode.ordinal() + 1) % all.length);
                offsets.clear();
                fitPending = true;
                yield true;
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                // escape clears the selection first; otherwise it is not consumed
                if (ctx.selected != null) {
                    ctx.selected = null;
                    yield true;
                }
                yield false;
            }
            default -> false;
        };
    }

    /**
     * Nearest node within HIT_RADIUS of the press, using squared distances so no square root is
     * needed; on a tie the later entry wins. Unlike hover, the radius here does not grow with node
     * size.
     */
    private BlockPos nodeAt(double mx, double my) {
        BlockPos best = null;
        double bestDist = HIT_RADIUS * HIT_RADIUS;
        for (Map.Entry<BlockPos, float[]> entry : screen.entrySet()) {
            float[] pos = entry.getValue();
            double dist = (mx - pos[0]) * (mx - pos[0]) + (my - pos[1]) * (my - pos[1]);
            if (dist <= bestDist) {
                bestDist = dist;
                best = entry.getKey();
            }
        }
        return best;
    }
}
