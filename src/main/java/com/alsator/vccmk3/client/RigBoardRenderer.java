/*
 * Draws the control board as a schematic plan view. It paints a grid and scales a design-space
 * layout from RigShapes to the board, then draws the frame's fixed structure and each slot
 * coloured by its live SlotView. It returns the screen-space slot shapes so the caller can
 * hit-test them. Free-build frames take a separate path. That path places DevicePlot hardware by
 * its forward/right distances at one shared scale, and records each device's hit rectangle in the
 * static LAST_PLOT_HITS map. Every method is static and draws immediately, so the order of calls
 * is the paint order: structure first, then panels, then outlines.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The airframe as a piece of instrumentation panel: a dark machined board with the aircraft
 * drawn on it in schematic plan view. Every wing, rudder, wheel and rotor is a panel you can
 * point at; an empty panel is a hole cut in the board waiting for a blade.
 *
 * <p>This is deliberately not a list of text rows. The yaw axis means nothing written at you
 * in a column - it means a rudder swinging under your nose.
 *
 * <p>Two coordinate spaces: the <b>design</b> space shapes are authored in (see
 * {@link RigShapes}) and the <b>screen</b> space they are drawn in. Drawing converts one to
 * the other through a projector.
 */
public final class RigBoardRenderer
{
    // -- palette ---------------------------------------------------------------

    static final int PANEL_DEEP = 0xFF0A0E13;
    static final int GRID       = 0xFF171F29;
    static final int SKIN       = 0xFF1C2936;
    static final int SKIN_LIT   = 0xFF253545;
    static final int SKIN_EDGE  = 0xFF344E64;
    static final int GLASS      = 0xFF2E4A60;
    static final int EDGE       = 0xFF3D4C5C;
    static final int EDGE_BRIGHT = 0xFF6E8398;
    static final int TEXT       = 0xFFE4EEF8;
    static final int TEXT_DIM   = 0xFF8CA1B4;
    static final int TEXT_FAINT = 0xFF53677A;
    static final int BRASS      = 0xFFD4AF37;
    static final int WARN       = 0xFFFFB454;
    static final int BAD        = 0xFFFF6B6B;
    static final int GOOD       = 0xFF6EE7A8;

    /**
     * Static members only; the class is never instantiated.
     */
    private RigBoardRenderer() {}

    // -- input from the right panel -------------------------------------------

    /**
     * Live state of one panel, as read from the program list.
     *
     * @param deviceCount   how many devices the slot resolved to.
     * @param rpmFraction   0..1, drives a spinning glyph on rotor panels.
     */
    public record SlotView(String key, State state, float deflection, int deviceCount, float rpmFraction, String note)
    {
        /**
         * Only EMPTY and FAULT are matched explicitly in drawSlot; any other state falls to the
         * default branch and is drawn as a filled, axis-tinted panel.
         */
        public enum State { FILLED, EMPTY, FAULT }
    }

    /**
     * Everything the board needs to draw, gathered once per frame.
     *
     * @param hoveredSlot slot key under the cursor, for the highlight.
     * @param steer       -1..1 of the steering word, for rotating steered wheels.
     * @param driveScroll animation phase for drive wheels.
     * @param plots       freeform hardware placed by position; empty for slotted frames.
     */
    public record BoardState(
        Airframe airframe,
        Map<String, SlotView> slots,
        @Nullable String selectedSlot,
        @Nullable String hoveredSlot,
        float steer,
        float driveScroll,
        boolean live,
        java.util.List<DevicePlot> plots)
    {}

    /**
     * One piece of hardware placed in space.
     *
     * @param slotKey the named slot a dock word points at, or {@code null} for hardware the
     *                program does not refer to by name.
     * @param forward distance along the hull axis.
     * @param right   distance across it.
     */
    public record DevicePlot(java.util.UUID id, String label, int categoryOrdinal,
        double forward, double right, @Nullable String slotKey, float rpmFraction, boolean selected)
    {}

    // -- entry point ------------------------------------------------------------

    /**
     * Draws the board and returns the slot shapes in screen space so the caller can keep
     * hover/click plumbing here instead of re-deriving it.
     */
    public static Map<String, RigShapes.SlotShape> draw(GuiGraphics g, Font font,
        int boardX, int boardY, int boardW, int boardH, BoardState state)
    {
        // Graph paper first, so the board reads as instrumentation rather than a picture.
        g.fill(boardX, boardY, boardX + boardW, boardY + boardH, PANEL_DEEP);
        // Grid lines begin 24 px in from the board's top-left and repeat every 32 px; each line
        // stops 6 px short of the opposite edges.
        for (int x = boardX + 24; x < boardX + boardW; x += 32)
            g.fill(x, boardY + 6, x + 1, boardY + boardH - 6, GRID);
        for (int y = boardY + 24; y < boardY + boardH; y += 32)
            g.fill(boardX + 6, y, boardX + boardW - 6, y + 1, GRID);

        Airframe af = state.airframe();
        // Fit the design to the board, keeping 40 px of width and 120 px of height free, then
        // clamp the scale to 0.28..1.0. For example, a 400x320 board and a 640x700 design give
        // min(360/640, 200/700) = 0.286, which is kept.
        double scale = Math.max(0.28, Math.min(1.0,
            Math.min((boardW - 40) / RigShapes.designWidth(af), (boardH - 120) / RigShapes.designHeight(af)))) ;
        int originX = boardX + boardW / 2;
        // Shift the origin below the board centre by a scaled amount: 26 design units for AIRSHIP,
        // 8 otherwise. At scale 0.5 that is 13 px or 4 px, truncated by the int cast.
        int originY = boardY + boardH / 2 + (af == Airframe.AIRSHIP ? (int) (26 * scale) : (int) (8 * scale));
        RigShapes.Project project = RigShapes.projector(originX, originY, scale);
        // The layout is built before the freeform check, so the freeform path still returns
        // whatever shapes layout gives for that frame.
        Map<String, RigShapes.SlotShape> shapes = RigShapes.layout(af, project);

        // A free build has no hull to draw - the panels are the aircraft, placed where they
        // actually are. Everything else below assumes the generated frame exists.
        if (af.isFreeform())
        {
            // Freeform skips the structure, slot and nose drawing below; drawFreeform draws its
            // own nose mark.
            drawFreeform(g, font, boardX, boardY, boardW, boardH, state);
            return shapes;
        }

        // Structure under the panels: spars, fins, fuselage - the set it plugs into.
        switch (af)
        {
            case FIXED_WING -> drawFixedWingStructure(g, project);
            case AIRSHIP -> drawAirshipStructure(g, project);
            case GROUND -> drawGroundStructure(g, project);
            // Any other non-freeform frame gets no structure, only its slot panels.
            default -> {}
        }

        // slotList order is paint order, so a later slot's panel covers an earlier one where they
        // overlap.
        for (SlotSpec slot : af.slotList())
        {
            RigShapes.SlotShape shape = shapes.get(slot.key());
            // A slot with no laid-out shape is not drawn and cannot be hovered.
            if (shape == null)
                continue;
            SlotView view = state.slots().get(slot.key());
            // A slot missing from the state map is shown as an empty hole rather than skipped, so
            // an unreported slot still asks to be filled.
            if (view == null)
                view = new SlotView(slot.key(), SlotView.State.EMPTY, 0f, 0, 0f, "");
            // equals is called on the slot key, so a null selected or hovered key just yields
            // false.
            drawSlot(g, font, shape, slot, view, state, slot.key().equals(state.selectedSlot()),
                slot.key().equals(state.hoveredSlot()));
        }

        // The nose mark, so handedness is never a guess.
        g.fill(originX, boardY + 16, originX + 1, boardY + 30, EDGE);
        // Arrowhead with its tip at boardY + 13 and its base at boardY + 22, sitting over the 14
        // px stem drawn just above.
        ConsoleDraw.polygon(g, new int[]{originX - 5, originX + 5, originX},
            new int[]{boardY + 22, boardY + 22, boardY + 13}, EDGE);
        g.drawString(font, "NOSE", originX - font.width("NOSE") / 2, boardY + 33, TEXT_FAINT, false);
        return shapes;
    }

    // -- freeform ---------------------------------------------------------------

    /** Hit rectangles for the free layout, screen space: device id to {x, y, w, h}. */
    public static final java.util.Map<java.util.UUID, int[]> LAST_PLOT_HITS = new java.util.HashMap<>();

    /**
     * Lays freeform hardware out around the board centre at one scale. It draws a hull sized to
     * the plots, the nose mark, a reference circle at the plot origin, and each device glyph. It
     * rebuilds LAST_PLOT_HITS as it goes.
     */
    private static void drawFreeform(GuiGraphics g, Font font, int boardX, int boardY, int boardW, int boardH,
        BoardState state)
    {
        // Cleared on every call, including the empty-plot return below, so rectangles for devices
        // that are gone never survive. Only this method clears the map, so a slotted frame leaves
        // the last freeform rectangles in place.
        LAST_PLOT_HITS.clear();
        java.util.List<DevicePlot> plots = state.plots();

        // Fit the hardware into the board at one scale so real distances read as real. Margin
        // keeps the outermost panel ON the board rather than on its edge.
        int cx = boardX + boardW / 2;
        int cy = boardY + boardH / 2;
        // With no plots there is nothing to scale against; only the hint is drawn, and the hit map
        // stays empty.
        if (plots.isEmpty())
        {
            String hint = "Bind hardware and it appears here, where it really is.";
            g.drawString(font, hint, cx - font.width(hint) / 2, cy - 4, TEXT_FAINT, false);
            return;
        }

        // The maxima start at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
        // double, not the most negative one.
        double minF = Double.MAX_VALUE, maxF = -Double.MAX_VALUE;
        double minR = Double.MAX_VALUE, maxR = -Double.MAX_VALUE;
        for (DevicePlot p : plots)
        {
            minF = Math.min(minF, p.forward());
            maxF = Math.max(maxF, p.forward());
            minR = Math.min(minR, p.right());
            maxR = Math.max(maxR, p.right());
        }
        // A single panel still needs room to make sense - the span never drops below six units.
        double spanF = Math.max(6.0, maxF - minF);
        // Example: forward from -2 to 8 gives spanF 10, and right from -3 to 3 gives spanR 6; a
        // single plot gets 6 by 6 instead of a zero span.
        double spanR = Math.max(6.0, maxR - minR);
        double midF = (minF + maxF) / 2.0;
        double midR = (minR + maxR) / 2.0;
        // Pixels per unit, keeping 120 px of width and 150 px of height free, with 4 units of
        // slack on each span, clamped to 3..34. With a 400x350 board and the spans above:
        // min(280/10, 200/14) = 14.29.
        double px = Math.max(3.0, Math.min(34.0,
            Math.min((boardW - 120) / (spanR + 4.0), (boardH - 150) / (spanF + 4.0))));

        // The hull the panels live in, drawn to the SAME scale as the panels - not fitted to
        // the board, or a placement that is true on screen would be a lie everywhere else.
        // Width and length cover every panel with a margin; the bevel scales with the zoom and
        // only makes it read as a shape rather than a rectangle.
        double margin = 1.6;
        // Hull bounds come from the same mapping as the plots, pushed out by 1.6 units. Screen y
        // subtracts the forward value, so the largest forward distance gives the topmost edge.
        int left = (int) Math.round(cx + (minR - midR - margin) * px);
        int right = (int) Math.round(cx + (maxR - midR + margin) * px);
        int fwd = (int) Math.round(cy - (maxF - midF + margin) * px);
        int aft = (int) Math.round(cy - (minF - midF - margin) * px);
        // The bevel tracks the zoom with a floor of 4 px: px 14.29 gives a cut of 17.
        int cut = Math.max(4, (int) (px * 1.2));
        // Eight corners, clockwise from just right of the top-left bevel; shx and shy must stay
        // index-aligned.
        int[] shx = {left + cut, right - cut, right, right, right - cut, left + cut, left, left};
        int[] shy = {fwd, fwd, fwd + cut, aft - cut, aft, aft, aft - cut, fwd + cut};
        ConsoleDraw.polygon(g, shx, shy, SKIN);
        ConsoleDraw.polyOutline(g, shx, shy, SKIN_EDGE);
        // The centreline runs through cx, which is the midpoint of the right spread, not
        // necessarily where right equals zero.
        ConsoleDraw.line(g, cx, fwd, cx, aft, ConsoleDraw.blend(SKIN_EDGE, PANEL_DEEP, 0.4f));
        // Nose mark - handedness is never a guess.
        g.fill(cx, boardY + 16, cx + 1, boardY + 30, EDGE);
        ConsoleDraw.polygon(g, new int[]{cx - 5, cx + 5, cx},
            new int[]{boardY + 22, boardY + 22, boardY + 13}, EDGE);
        g.drawString(font, "NOSE", cx - font.width("NOSE") / 2, boardY + 33, TEXT_FAINT, false);

        // Mass reference so "centred" means something.
        int rx = (int) Math.round(cx + (0.0 - midR) * px);
        int ry = (int) Math.round(cy - (0.0 - midF) * px);
        ConsoleDraw.circle(g, rx, ry, 7, BRASS);
        g.drawString(font, "VCC", rx + 11, ry - 3, BRASS, false);

        for (DevicePlot p : plots)
        {
            int x = (int) Math.round(cx + (p.right() - midR) * px);
            // Subtracting forward puts larger forward values higher on screen, towards the nose
            // mark.
            int y = (int) Math.round(cy - (p.forward() - midF) * px); // nose up
            drawPlot(g, font, x, y, p, state);
            // The 26 px square centred on the glyph is the same box drawPlot outlines when the
            // device is selected.
            LAST_PLOT_HITS.put(p.id(), new int[]{x - 13, y - 13, 26, 26});
        }
    }

    private static void drawPlot(GuiGraphics g, Font font, int x, int y, DevicePlot p, BoardState state)
    {
        // Defaults apply when there is no slot key, and also when the key names a slot the
        // airframe does not have.
        int color = WARN;
        String label = "free";
        if (p.slotKey() != null)
        {
            SlotSpec spec = state.airframe().slot(p.slotKey());
            if (spec != null)
            {
                color = spec.axis().color();
                label = spec.shortLabel();
            }
        }
        // A plot counts as selected either by its own flag or by its slot being the board's
        // selected slot.
        boolean selected = p.slotKey() != null && p.slotKey().equals(state.selectedSlot());

        // The bound flag only checks for a key, so an unknown slot key still gets the brighter
        // body with the WARN colour.
        drawCategoryGlyph(g, x, y, p.categoryOrdinal(), color, p.rpmFraction(), p.slotKey() != null);
        if (p.selected() || selected)
            ConsoleDraw.outline(g, x - 13, y - 13, 26, 26, EDGE_BRIGHT);
        g.drawString(font, label, x - font.width(label) / 2, y + 14, color, false);
    }

    /** A glyph that says what the hardware IS, independent of which word drives it. */
    private static void drawCategoryGlyph(GuiGraphics g, int x, int y, int category, int color,
        float rpm, boolean bound)
    {
        // Bound hardware gets a 30% tint of its colour over the panel background, unbound only
        // 12%.
        int body = ConsoleDraw.blend(PANEL_DEEP, color, bound ? 0.3f : 0.12f);
        switch (category)
        {
            // Category ordinals 0 and 1 share the rotor glyph, 2 is a wheel, 3 a wing panel, and
            // anything else takes the default mark.
            case 0, 1 ->
            {
                // Rotor / ducted: a ring with blades that visibly turn.
                ConsoleDraw.disc(g, x, y, 10, body);
                ConsoleDraw.circle(g, x, y, 10, color);
                for (int i = 0; i < 3; i++)
                {
                    // Three blades 120 degrees apart, rotated by rpm times 220 degrees: rpm 0.5
                    // turns them 110 degrees.
                    double a = Math.toRadians(i * 120 + rpm * 220);
                    ConsoleDraw.line(g, x, y, x + (int) (Math.cos(a) * 8), y + (int) (Math.sin(a) * 8), color);
                }
            }
            case 2 ->
            {
                // Wheel: a tyre profile.
                g.fill(x - 5, y - 10, x + 6, y + 11, body);
                ConsoleDraw.outline(g, x - 5, y - 10, 11, 21, color);
                // Three tread bars at -6, 0 and +6 px from the centre.
                for (int i = -6; i <= 6; i += 6)
                    g.fill(x - 3, y + i, x + 4, y + i + 1, color);
            }
            case 3 ->
            {
                // Wing panel: a plan view with a hinge line.
                g.fill(x - 10, y - 5, x + 11, y + 6, body);
                ConsoleDraw.outline(g, x - 10, y - 5, 21, 11, color);
                // A lighter one-pixel strip along the top edge stands in for the hinge line.
                g.fill(x - 10, y - 5, x + 11, y - 4, ConsoleDraw.blend(color, TEXT, 0.4f));
            }
            default ->
            {
                // Actuator / other: a plain mark with a field around it.
                ConsoleDraw.disc(g, x, y, 5, color);
                ConsoleDraw.circle(g, x, y, 9, ConsoleDraw.blend(color, PANEL_DEEP, 0.4f));
            }
        }
    }

    // -- fixed-wing structure ----------------------------------------------------

    private static void drawFixedWingStructure(GuiGraphics g, RigShapes.Project p)
    {
        // Wings first - the panels sit over them.
        for (int side : new int[]{-1, 1})
        {
            // Main wing tapering to the tip.
            int steps = 18;
            // One closed outline: the first half walks the leading edge outboard, and the second
            // half walks the hinge line back inboard in reverse index order.
            int[] xs = new int[steps * 2];
            int[] ys = new int[steps * 2];
            for (int i = 0; i < steps; i++)
            {
                // 18 samples from 18 to 300 design units, about 16.6 apart; i = 17 gives 300
                // exactly.
                double y = 18 + (282.0 * i / (steps - 1));
                xs[i] = p.x(side * y);
                ys[i] = p.y(RigShapes.wingLe(y));
                xs[steps * 2 - 1 - i] = p.x(side * y);
                ys[steps * 2 - 1 - i] = p.y(RigShapes.wingHinge(y));
            }
            ConsoleDraw.polygon(g, xs, ys, SKIN);
            ConsoleDraw.polyOutline(g, xs, ys, SKIN_EDGE);

            // Fixed trailing-edge pieces between hinge and trailing edge.
            for (double[] span : new double[][]{{18, 46}, {152, 172}, {292, 300}})
            {
                // Each pair is a spanwise range whose area between hinge and trailing edge is
                // filled as fixed skin.
                fillSpan(g, p, side, span[0], span[1], RigShapes::wingHinge, RigShapes::wingTe, SKIN);
            }
        }
        // Tail, so elevator/rudder have something to sit on.
        for (int side : new int[]{-1, 1})
        {
            // The tail's leading edge to its hinge over the full 14..140 span, with fixed trailing
            // pieces only at the root and tip.
            fillSpan(g, p, side, 14, 140, RigShapes::tailLe, RigShapes::tailHinge, SKIN);
            fillSpan(g, p, side, 14, 30, RigShapes::tailHinge, RigShapes::tailTe, SKIN);
            fillSpan(g, p, side, 134, 140, RigShapes::tailHinge, RigShapes::tailTe, SKIN);
        }
        polyFromDesign(g, p, new double[][]{
            {0, -304}, {9, -252}, {14, -150}, {14, 110}, {10, 232}, {-10, 232}, {-14, 110}, {-14, -150}, {-9, -252}
        }, SKIN_LIT, SKIN_EDGE);

        // Canopy.
        int cx = p.x(0), cy = p.y(-196);
        // Half-sizes in pixels come from projected differences, floored at 3 and 6 so the canopy
        // survives small scales.
        int halfW = Math.max(3, p.x(8) - p.x(0));
        int halfL = Math.max(6, p.y(24) - p.y(0));
        // One scanline per pixel row traces an ellipse: at t = 0.6 the half-width is 0.8 * halfW.
        for (int dy = -halfL; dy <= halfL; dy++)
        {
            double t = (double) dy / halfL;
            int w = (int) (halfW * Math.sqrt(Math.max(0, 1 - t * t)));
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, GLASS);
        }

        // Fin at centreline, so the rudder visibly belongs to the tail.
        polyFromDesign(g, p, new double[][]{{0, 132}, {8, 186}, {8, 214}, {-8, 214}, {-8, 186}}, SKIN, SKIN_EDGE);
        // A mirrored pair of rectangular plates, one on each side of the centreline.
        for (int side : new int[]{-1, 1})
        {
            polyFromDesign(g, p, new double[][]{
                {side * 132, -96}, {side * 168, -96}, {side * 168, -34}, {side * 132, -34}
            }, SKIN, SKIN_EDGE);
        }
    }

    // -- airship structure ---------------------------------------------------------

    private static void drawAirshipStructure(GuiGraphics g, RigShapes.Project p)
    {
        // The envelope, drawn BEHIND the panels so the surfaces read as hanging off something
        // rather than floating in air.
        int steps = 44;
        // Same mirroring trick as the wing: the left edge is walked forward, then the right edge
        // is walked back, from -336 to 268 design units.
        int[] xs = new int[steps * 2];
        int[] ys = new int[steps * 2];
        for (int i = 0; i < steps; i++)
        {
            double y = -336 + 604 * (double) i / (steps - 1);
            double hw = RigShapes.envelopeHalf(y);
            xs[i] = p.x(-hw);
            ys[i] = p.y(y);
            xs[steps * 2 - 1 - i] = p.x(hw);
            ys[steps * 2 - 1 - i] = p.y(y);
        }
        ConsoleDraw.polygon(g, xs, ys, SKIN);
        ConsoleDraw.polyOutline(g, xs, ys, SKIN_EDGE);
        // Longitudinal bands - a gasbag, not a balloon.
        for (double fraction : new double[]{-0.66, -0.34, 0.34, 0.66})
        {
            // Integer.MIN_VALUE marks that there is no previous point yet, so the first sample
            // only seeds lx and ly.
            int lx = Integer.MIN_VALUE, ly = 0;
            for (int i = 0; i < steps; i++)
            {
                // The bands run from -322 to 254, inside the envelope's ends, each at a fixed
                // fraction of the local half-width.
                double y = -322 + 576 * (double) i / (steps - 1);
                double hw = RigShapes.envelopeHalf(y) * fraction;
                int px = p.x(hw), py = p.y(y);
                if (lx != Integer.MIN_VALUE)
                    ConsoleDraw.line(g, lx, ly, px, py, SKIN_EDGE);
                lx = px;
                ly = py;
            }
        }

        // Gondola.
        polyFromDesign(g, p, new double[][]{{-34, 26}, {34, 26}, {30, 158}, {-30, 158}}, SKIN_LIT, SKIN_EDGE);
        // Windows along the gondola.
        for (int i = 0; i < 4; i++)
        {
            // Four windows at design y 42, 69, 96 and 123, each 11 units long and 44 wide.
            double bx = 42 + i * 27;
            g.fill(p.x(-22), p.y(bx), p.x(22), p.y(bx + 11), GLASS);
        }

        // Mirrored side pods and tail planes.
        for (int side : new int[]{-1, 1})
        {
            polyFromDesign(g, p, new double[][]{
                {side * 120, 34}, {side * 158, 34}, {side * 158, 56}, {side * 120, 56}
            }, SKIN, SKIN_EDGE);
            // Tail planes are quadrilaterals whose outboard edge is longer, 222..258 against
            // 212..250 inboard.
            polyFromDesign(g, p, new double[][]{
                {side * 38, 212}, {side * 102, 222}, {side * 102, 258}, {side * 38, 250}
            }, SKIN, SKIN_EDGE);
        }
        // Tail fin.
        polyFromDesign(g, p, new double[][]{{-17, 204}, {17, 204}, {17, 250}, {-17, 250}}, SKIN, SKIN_EDGE);
    }

    // -- ground vehicle structure ----------------------------------------------------

    private static void drawGroundStructure(GuiGraphics g, RigShapes.Project p)
    {
        // Side rails along the length.
        for (int side : new int[]{-1, 1})
        {
            // Rails are drawn before the hull, so the hull covers everything but their outer
            // strip.
            polyFromDesign(g, p, new double[][]{
                {side * 58, -240}, {side * 86, -240}, {side * 86, 240}, {side * 58, 240}
            }, SKIN, SKIN_EDGE);
        }
        // Hull.
        polyFromDesign(g, p, new double[][]{
            {-96, -254}, {96, -254}, {106, -198}, {106, 212}, {88, 254}, {-88, 254}, {-106, 212}, {-106, -198}
        }, SKIN_LIT, SKIN_EDGE);
        // Windscreen.
        polyFromDesign(g, p, new double[][]{{-70, -208}, {70, -208}, {64, -112}, {-64, -112}}, GLASS, SKIN_EDGE);
        // Deck.
        g.fill(p.x(-78), p.y(-86), p.x(78), p.y(228), 0xFF18232E);
        // Cross ribs on the deck.
        for (int i = 0; i < 6; i++)
        {
            // Six ribs from design y -72 to 178, 50 apart and 3 units deep.
            int ty = -72 + i * 50;
            g.fill(p.x(-72), p.y(ty), p.x(72), p.y(ty + 3), 0xFF212F3D);
        }
        // Wheel housings behind each corner panel.
        for (int side : new int[]{-1, 1})
        {
            polyFromDesign(g, p, new double[][]{
                {side * 86, -198}, {side * 106, -198}, {side * 106, 212}, {side * 86, 212}
            }, SKIN, SKIN_EDGE);
            // One housing per entry in AXLE_Y on each side, widening outboard from 88 to 80 units
            // long.
            for (int ay : RigShapes.AXLE_Y)
                polyFromDesign(g, p, new double[][]{
                    {side * 96, ay - 44}, {side * 126, ay - 40}, {side * 126, ay + 40}, {side * 96, ay + 44}
                }, 0xFF16202B, SKIN_EDGE);

            // Headlights.
            g.fill(p.x(side * 44 - 14), p.y(-250), p.x(side * 44 + 14), p.y(-240), 0xFFD4C896);
        }
    }

    // -- slots --------------------------------------------------------------------

    private static void drawSlot(GuiGraphics g, Font font, RigShapes.SlotShape shape, SlotSpec slot,
        SlotView view, BoardState state, boolean selected, boolean hovered)
    {
        // Colours come from the slot's axis, not from the view; only the state decides which
        // palette entry is used.
        int axisColor = slot.axis().color();
        int fill;
        int edge;
        int labelColor;
        switch (view.state())
        {
            case EMPTY ->
            {
                fill = PANEL_DEEP;          // a hole in the board
                edge = WARN;
                labelColor = WARN;
            }
            case FAULT ->
            {
                fill = ConsoleDraw.blend(PANEL_DEEP, BAD, 0.22f);
                edge = BAD;
                labelColor = BAD;
            }
            default ->
            {
                // Filled: tinted by the word it runs, brightness follows deflection so clearing
                // a control visibly moves the surface.
                fill = ConsoleDraw.blend(PANEL_DEEP, axisColor,
                    Math.max(0.05f, Math.min(0.62f, 0.22f + 0.34f * view.deflection())));
                edge = axisColor;
                labelColor = axisColor;
            }
        }
        // Hover replaces only the edge colour, after the state has picked its colours; drawDisc
        // takes no edge, so hover does not change a disc.
        if (hovered)
            edge = EDGE_BRIGHT;

        switch (shape.kind())
        {
            case DISC -> drawDisc(g, font, shape, slot, view, labelColor, axisColor);
            case BLADE -> drawBlade(g, font, shape, slot, view, fill, edge, labelColor);
            case WHEEL -> drawWheel(g, font, shape, slot, view, state, fill, edge, labelColor);
            default -> drawPanel(g, font, shape, slot, view, fill, edge, labelColor);
        }

        // The selection outline is drawn last so it sits above the panel and its label.
        if (selected)
            outlineOf(g, shape, EDGE_BRIGHT);
    }

    private static void drawPanel(GuiGraphics g, Font font, RigShapes.SlotShape shape, SlotSpec slot,
        SlotView view, int fill, int edge, int labelColor)
    {
        // Copies, so the swing below never alters the arrays in the shapes map returned to the
        // caller.
        int[] xs = shape.xs().clone();
        int[] ys = shape.ys().clone();

        // A deflected control swings its trailing edge - the one datum a schematic can honestly
        // give, and the one that answers "is it moving?". Corners 2,3 are the free edge, 0,1 the
        // hinge.
        if (view.state() == SlotView.State.FILLED && Math.abs(view.deflection()) > 0.01f)
        {
            // The free edge is pulled towards the hinge by up to 45%. Deflection 0.5 gives swing
            // 0.775, and the sign is ignored, so -0.5 looks the same.
            double swing = 1.0 - 0.45 * Math.abs(view.deflection());
            xs[2] = (int) Math.round(xs[1] + (xs[2] - xs[1]) * swing);
            ys[2] = (int) Math.round(ys[1] + (ys[2] - ys[1]) * swing);
            xs[3] = (int) Math.round(xs[0] + (xs[3] - xs[0]) * swing);
            ys[3] = (int) Math.round(ys[0] + (ys[3] - ys[0]) * swing);
        }

        ConsoleDraw.polygon(g, xs, ys, fill);
        ConsoleDraw.polyOutline(g, xs, ys, edge);
        // The dashed outline is drawn over the solid one so empty holes read differently from
        // faulted ones.
        if (view.state() == SlotView.State.EMPTY)
            ConsoleDraw.polyDashed(g, xs, ys, WARN);

        // The hinge line, so a control surface never reads as a decoration.
        ConsoleDraw.line(g, xs[0], ys[0], xs[1], ys[1], ConsoleDraw.blend(edge, TEXT, 0.35f));

        int top = minY(ys), bottom = maxY(ys);
        int height = bottom - top;
        // Tall panels have room for the deflection readout under the label.
        String label = slot.shortLabel();
        // Below 26 px of height only the label fits, nudged to stay centred on the anchor.
        if (height >= 26)
        {
            centred(g, font, label, shape.anchorX(), shape.anchorY() - 7, labelColor);
            if (view.state() == SlotView.State.FILLED && Math.abs(view.deflection()) > 0.01f)
                centred(g, font, String.format(Locale.ROOT, "%+.0f deg", view.deflection() * 24),
                    shape.anchorX(), shape.anchorY() + 3, ConsoleDraw.blend(labelColor, TEXT, 0.4f));
        }
        else
            centred(g, font, label, shape.anchorX(), shape.anchorY() - 3, labelColor);

        // A 6x6 marker in the top-right corner of the panel's bounding box.
        if (view.state() == SlotView.State.FAULT)
            g.fill(maxX(xs) - 9, minY(ys) + 2, maxX(xs) - 3, minY(ys) + 8, BAD);
    }

    private static void drawDisc(GuiGraphics g, Font font, RigShapes.SlotShape shape, SlotSpec slot,
        SlotView view, int labelColor, int axisColor)
    {
        int cx = shape.anchorX(), cy = shape.anchorY(), r = shape.radius();
        boolean filled = view.state() == SlotView.State.FILLED;
        // Only FILLED takes the axis colour; EMPTY and FAULT discs both use the faint tone, and
        // differ only in the WARN ring and label below.
        int tone = filled ? axisColor : TEXT_FAINT;

        ConsoleDraw.disc(g, cx, cy, r, ConsoleDraw.blend(PANEL_DEEP, tone, 0.10f));
        ConsoleDraw.circle(g, cx, cy, r, filled ? ConsoleDraw.blend(tone, EDGE, 0.35f) : EDGE);

        // Blades.
        for (int i = 0; i < 3; i++)
        {
            // Same 120-degree blade spread and rpm * 220 rotation as the freeform rotor glyph,
            // with blades stopping 3 px inside the rim.
            double a = Math.toRadians(i * 120 + view.rpmFraction() * 220);
            ConsoleDraw.thickLine(g, cx, cy,
                cx + (int) (Math.cos(a) * (r - 3)), cy + (int) (Math.sin(a) * (r - 3)), 2,
                ConsoleDraw.blend(PANEL_DEEP, tone, filled ? 0.8f : 0.3f));
        }
        // The rotor's own disc, so thrust has an area as well as a direction.
        if (filled && view.rpmFraction() > 0.05f)
        {
            for (int i = 0; i < 2; i++)
                ConsoleDraw.circle(g, cx, cy, r - 2 - i * 3, ConsoleDraw.blend(PANEL_DEEP, tone, 0.5f - i * 0.18f));
        }
        ConsoleDraw.disc(g, cx, cy, 2, tone);

        // Drawn after the blades so the WARN rim covers the plain EDGE ring.
        if (view.state() == SlotView.State.EMPTY)
            ConsoleDraw.circle(g, cx, cy, r, WARN);

        // The label sits below the disc, 4 px past its radius.
        centred(g, font, slot.shortLabel(), cx, cy + r + 4, view.state() == SlotView.State.EMPTY
            ? WARN : labelColor);
    }

    private static void drawBlade(GuiGraphics g, Font font, RigShapes.SlotShape shape, SlotSpec slot,
        SlotView view, int fill, int edge, int labelColor)
    {
        // The free edge of the blade sweeps sideways with deflection.
        int sweep = Math.round(view.deflection() * 22);
        int[] xs = shape.xs().clone();
        int[] ys = shape.ys().clone();
        // Only corners 2 and 3, the free edge, move, and only in x; the root stays put.
        xs[2] += sweep;
        xs[3] += sweep;
        ConsoleDraw.polygon(g, xs, ys, fill);
        ConsoleDraw.polyOutline(g, xs, ys, edge);
        if (view.state() == SlotView.State.EMPTY)
            ConsoleDraw.polyDashed(g, xs, ys, WARN);
        if (view.state() == SlotView.State.FAULT)
            g.fill(maxX(xs) - 7, minY(ys) + 2, maxX(xs) - 1, minY(ys) + 8, BAD);

        // Label on the outboard side of the blade.
        String label = slot.shortLabel();
        // The label goes 14 px outboard of the anchor, right-aligned when the blade is on the
        // negative side.
        int lx = shape.side() > 0 ? shape.anchorX() + 14 : shape.anchorX() - 14 - font.width(label);
        g.drawString(font, label, lx, shape.anchorY() - 3, labelColor, false);
    }

    private static void drawWheel(GuiGraphics g, Font font, RigShapes.SlotShape shape, SlotSpec slot,
        SlotView view, BoardState state, int fill, int edge, int labelColor)
    {
        // Only steered wheels turn, by up to 26 degrees for steer of ±1.
        double angle = shape.steered() ? Math.toRadians(state.steer() * 26.0) : 0;
        double c = Math.cos(angle), s = Math.sin(angle);

        // Rotate the tread about its hub.
        int cx = shape.anchorX(), cy = shape.anchorY();
        // Half sizes are taken from the shape's corner order: 0 to 1 across the wheel, 0 to 2
        // along it.
        int halfW = (shape.xs()[1] - shape.xs()[0]) / 2;
        int halfL = (shape.ys()[2] - shape.ys()[0]) / 2;
        int[] xs = new int[4];
        int[] ys = new int[4];
        int[][] corners = {{-halfW, -halfL}, {halfW, -halfL}, {halfW, halfL}, {-halfW, halfL}};
        for (int k = 0; k < 4; k++)
        {
            // Standard 2D rotation of each corner about the hub, rounded to whole pixels.
            xs[k] = (int) Math.round(cx + corners[k][0] * c - corners[k][1] * s);
            ys[k] = (int) Math.round(cy + corners[k][0] * s + corners[k][1] * c);
        }

        ConsoleDraw.polygon(g, xs, ys, fill);
        ConsoleDraw.polyOutline(g, xs, ys, edge);
        if (view.state() == SlotView.State.EMPTY)
            ConsoleDraw.polyDashed(g, xs, ys, WARN);
        else
        {
            // Drive wheels show slowly scrolling tread bars, so "the drive is engaged" is
            // something you can see rather than something you have to remember.
            double offset = state.driveScroll() % 18.0;
            for (double t = -halfL + 4 + offset; t < halfL - 4; t += 18)
            {
                int lx0 = (int) Math.round(cx + (-halfW + 3) * c - t * s);
                int ly0 = (int) Math.round(cy + (-halfW + 3) * s + t * c);
                int lx1 = (int) Math.round(cx + (halfW - 3) * c - t * s);
                int ly1 = (int) Math.round(cy + (halfW - 3) * s + t * c);
                ConsoleDraw.line(g, lx0, ly0, lx1, ly1, ConsoleDraw.blend(fill, edge, 0.5f));
            }
        }
        centred(g, font, slot.shortLabel(), cx, cy - 3, labelColor);
    }

    // -- helpers --------------------------------------------------------------------

    private static void fillSpan(GuiGraphics g, RigShapes.Project p, int side, double from, double to,
        java.util.function.DoubleUnaryOperator a, java.util.function.DoubleUnaryOperator b, int color)
    {
        // Quad from the from/to span stations: corners on curve a at each end, then curve b back,
        // mirrored to the side's sign.
        int[] xs = {p.x(side * from), p.x(side * to), p.x(side * to), p.x(side * from)};
        int[] ys = {p.y(a.applyAsDouble(from)), p.y(a.applyAsDouble(to)),
            p.y(b.applyAsDouble(to)), p.y(b.applyAsDouble(from))};
        ConsoleDraw.polygon(g, xs, ys, color);
        ConsoleDraw.polyOutline(g, xs, ys, SKIN_EDGE);
    }

    /**
     * Maps each design-space point through the projector, then fills and outlines the result; pts
     * must be in outline order.
     */
    private static void polyFromDesign(GuiGraphics g, RigShapes.Project p, double[][] pts, int fill, int edge)
    {
        int[] xs = new int[pts.length];
        int[] ys = new int[pts.length];
        for (int i = 0; i < pts.length; i++)
        {
            xs[i] = p.x(pts[i][0]);
            ys[i] = p.y(pts[i][1]);
        }
        ConsoleDraw.polygon(g, xs, ys, fill);
        ConsoleDraw.polyOutline(g, xs, ys, edge);
    }

    /**
     * Selection and highlight frame. A disc gets a ring 3 px outside its radius; any other shape
     * gets a box 4 px outside its vertex bounds.
     */
    static void outlineOf(GuiGraphics g, RigShapes.SlotShape shape, int color)
    {
        if (shape.kind() == RigShapes.Kind.DISC)
            ConsoleDraw.circle(g, shape.anchorX(), shape.anchorY(), shape.radius() + 3, color);
        else
        {
            // minY is a plain minimum over any array, so it serves for x values too.
            int left = minY(shape.xs()), right = maxX(shape.xs());
            int top = minY(shape.ys()), bottom = maxY(shape.ys());
            ConsoleDraw.outline(g, left - 4, top - 4, right - left + 8, bottom - top + 8, color);
        }
    }

    private static void centred(GuiGraphics g, Font font, String s, int cx, int y, int color)
    {
        g.drawString(font, s, cx - font.width(s) / 2, y, color, false);
    }

    /**
     * An empty array returns MAX_VALUE here and MIN_VALUE from maxY.
     */
    private static int minY(int[] v) { int m = Integer.MAX_VALUE; for (int x : v) m = Math.min(m, x); return m; }
    private static int maxY(int[] v) { int m = Integer.MIN_VALUE; for (int x : v) m = Math.max(m, x); return m; }
    /**
     * Same as maxY; both return the largest value in the array.
     */
    private static int maxX(int[] v) { return maxY(v); }

    /** Axis colour for chrome that has no shape of its own to hang a hit rect on. */
    public static int axisColour(ControlAxis axis)
    {
        // Same value as axis.color(), passed straight through.
        return axis.color();
    }
}
