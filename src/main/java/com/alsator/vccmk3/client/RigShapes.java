/*
 * Builds the top-down hit shapes for each airframe's control slots and tests whether a screen
 * point falls inside one. Callers first make a Project from a centre and scale, then call layout,
 * which picks the builder for the airframe and returns an ordered map from slot key to SlotShape.
 * Every coordinate is run through the projector and stored as whole pixels, so the map has to be
 * rebuilt whenever the centre or scale changes. The public wing, tail and envelope profile
 * functions give the shape edges, so other code can draw along the same outlines.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.model.Airframe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * 2D top-down slot shapes, in block-local coordinates: {@code x} is starboard
 * (positive right), {@code y} runs along the hull (negative is the nose). All
 * airframe layouts share that frame, so each slot can be picked with one
 * polygon or circle test.
 */
public final class RigShapes {

    /**
     * SPAN_ROOT and SPAN_TIP are the same 18 and 300 that wingT blends between, and TAIL_ROOT and
     * TAIL_TIP are the 14 and 140 used by tailT.
     */
    public static final double SPAN_ROOT = 18.0;
    public static final double SPAN_TIP = 300.0;
    public static final double TAIL_ROOT = 14.0;
    public static final double TAIL_TIP = 140.0;
    /**
     * ENV_NOSE and ENV_TAIL bound the hull that envelopeHalf measures, 268 - (-336) = 604 units
     * long, and ENV_HALF is its widest half-width.
     */
    public static final double ENV_NOSE = -336.0;
    public static final double ENV_TAIL = 268.0;
    public static final double ENV_HALF = 116.0;

    /** Airframe bounding box used to map block space onto screen. */
    public static double designWidth(Airframe airframe) {
        // HYBRID still gets a box here even though layout gives it no slots.
        return switch (airframe) {
            case GROUND -> 420.0;
            case FIXED_WING -> 620.0;
            case AIRSHIP -> 460.0;
            case HYBRID -> 520.0;
        };
    }

    public static double designHeight(Airframe airframe) {
        return switch (airframe) {
            case GROUND -> 540.0;
            case FIXED_WING -> 600.0;
            case AIRSHIP -> 660.0;
            case HYBRID -> 520.0;
        };
    }

    private RigShapes() {
    }

    // =====================================================================
    // Model
    // =====================================================================

    public enum Kind { PANEL, DISC, WHEEL, BLADE }

    /**
     * One pinnable/readable piece. {@code xs}/{@code ys} are the polygon for
     * every kind except {@link Kind#DISC}, which carries a circle instead.
     */
    public record SlotShape(String key, Kind kind, int[] xs, int[] ys,
            int anchorX, int anchorY, int radius, int side, boolean steered) {

        /** Circle test for discs, even-odd polygon test for everything else. */
        public boolean contains(double mx, double my) {
            // Discs keep empty xs and ys arrays, so they must never reach the polygon loop below.
            if (kind == Kind.DISC) {
                double dx = mx - anchorX;
                double dy = my - anchorY;
                return dx * dx + dy * dy <= (double) radius * radius;
            }
            boolean inside = false;
            // j trails i by one vertex, starting at the last one, so each pass looks at one edge
            // and the closing edge is included.
            for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                // An edge only counts when its two ends lie on opposite sides of the horizontal
                // line through my. This also keeps the divisor below from being zero, and a vertex
                // exactly on the line is counted for one edge only.
                if ((ys[i] > my) != (ys[j] > my)) {
                    // crossX is where the edge meets that line. The point flips inside/outside
                    // each time the crossing lies to its right, which is the even-odd rule.
                    double crossX = (xs[j] - xs[i]) * (my - ys[i])
                            / (double) (ys[j] - ys[i]) + xs[i];
                    if (mx < crossX) {
                        inside = !inside;
                    }
                }
            }
            return inside;
        }
    }

    // =====================================================================
    // Projection
    // =====================================================================

    /** Block-space to screen projection around a centre point at a fixed scale. */
    public interface Project {
        int x(double worldX);

        int y(double worldY);
    }

    /**
     * Each coordinate is mapped as centre plus value times scale, then rounded. For example, with
     * cx 100 and scale 0.5, x(-27) gives round(86.5) = 87. There is no axis flip, so nose-side
     * (negative) y lands above the centre when screen y grows downward.
     */
    public static Project projector(final int cx, final int cy, final double scale) {
        return new Project() {
            @Override
            public int x(double wx) {
                return (int) Math.round(cx + wx * scale);
            }

            @Override
            public int y(double wy) {
                return (int) Math.round(cy + wy * scale);
            }
        };
    }

    // =====================================================================
    // Layout
    // =====================================================================

    public static Map<String, SlotShape> layout(Airframe airframe, Project p) {
        // Each call builds a new map with new arrays, in insertion order, so iteration order
        // matches the order the builder added the slots.
        return switch (airframe) {
            case FIXED_WING -> fixedWing(p);
            case AIRSHIP -> airship(p);
            case GROUND -> ground(p);
            // Hybrids have no fixed slot layout.
            case HYBRID -> new LinkedHashMap<>();
        };
    }

    // ---------------------------------------------------------------- helpers

    private static double lerp(double a, double b, double t) {
        // t = 0 gives a and t = 1 gives b. The callers clamp t first, so the result never leaves
        // the [a, b] range.
        return a + (b - a) * t;
    }

    /** Spanwise blend factor from root to tip, clamped to [0, 1]. */
    private static double wingT(double span) {
        // For example, span 159 gives (159 - 18) / 282 = 0.5, so wingLe(159) = -120 + 74 * 0.5 =
        // -83. Any span at or past 300 gives the tip values.
        return Math.max(0.0, Math.min(1.0, (span - 18.0) / (300.0 - 18.0)));
    }

    /** Leading-edge y at the given span station. */
    public static double wingLe(double span) {
        return lerp(-120.0, -46.0, wingT(span));
    }

    /** Hinge-line y at the given span station. */
    public static double wingHinge(double span) {
        return lerp(-6.0, -14.0, wingT(span));
    }

    /** Trailing-edge y at the given span station. */
    public static double wingTe(double span) {
        return lerp(34.0, 4.0, wingT(span));
    }

    /** Tail-plane blend factor from root to tip, clamped to [0, 1]. */
    private static double tailT(double length) {
        // For example, length 77 gives (77 - 14) / 126 = 0.5, so tailLe = 164, tailHinge = 192 and
        // tailTe = 209. All of these are aft of the wing because y is positive.
        return Math.max(0.0, Math.min(1.0, (length - 14.0) / (140.0 - 14.0)));
    }

    public static double tailLe(double length) {
        return lerp(150.0, 178.0, tailT(length));
    }

    public static double tailHinge(double length) {
        return lerp(186.0, 198.0, tailT(length));
    }

    public static double tailTe(double length) {
        return lerp(206.0, 212.0, tailT(length));
    }

    /**
     * A control surface as a four-sided panel on one side, running outboard
     * from {@code rootOut} to {@code tipOut}, bounded fore by {@code chordRoot}
     * and aft by {@code chordTip}.
     */
    private static SlotShape panel(String key, Project p, int side,
            double rootOut, double tipOut,
            java.util.function.DoubleUnaryOperator chordRoot,
            java.util.function.DoubleUnaryOperator chordTip) {
        // The corners go root-fore, tip-fore, tip-aft, root-aft, so the quad does not cross
        // itself. Multiplying by side mirrors port shapes to negative x.
        int[] xs = {
                p.x(side * rootOut), p.x(side * tipOut),
                p.x(side * tipOut), p.x(side * rootOut)
        };
        int[] ys = {
                p.y(chordRoot.applyAsDouble(rootOut)), p.y(chordRoot.applyAsDouble(tipOut)),
                p.y(chordTip.applyAsDouble(tipOut)), p.y(chordTip.applyAsDouble(rootOut))
        };
        // The anchor sits halfway along the span and halfway between the fore and aft chord curves
        // at that station. For a flap from 46 to 152 that station is 99.
        double midOut = (rootOut + tipOut) * 0.5;
        int cx = p.x(side * midOut);
        int cy = p.y((chordRoot.applyAsDouble(midOut) + chordTip.applyAsDouble(midOut)) * 0.5);
        return new SlotShape(key, Kind.PANEL, xs, ys, cx, cy, 0, side, false);
    }

    // ----------------------------------------------------------------- planes

    private static Map<String, SlotShape> fixedWing(Project p) {
        Map<String, SlotShape> shapes = new LinkedHashMap<>();

        // The radius is the on-screen length of 27 block units, but never below 8 pixels, so the
        // disc stays clickable at small scales.
        shapes.put("NOSE_ENGINE", new SlotShape("NOSE_ENGINE", Kind.DISC,
                new int[0], new int[0],
                p.x(0), p.y(-272), Math.max(8, p.x(27) - p.x(0)), 0, false));

        // side -1 is port and +1 is starboard. The sign is both the x mirror and the side value
        // stored on each shape.
        for (int side : new int[] { -1, 1 }) {
            String wing = side < 0 ? "PORT" : "STBD";

            // The wing engines sit 150 units out along the wing at y -92, close to the wing's
            // leading edge. Their radius follows the same rule as the nose engine, with a 7-pixel
            // floor.
            shapes.put(wing + "_ENGINE", new SlotShape(wing + "_ENGINE", Kind.DISC,
                    new int[0], new int[0],
                    p.x(side * 150.0), p.y(-92), Math.max(7, p.x(23) - p.x(0)), side, false));

            // Flaps run inboard of the ailerons on the trailing edge.
            shapes.put(key(wing, "FLAP"), panel(key(wing, "FLAP"), p, side,
                    46.0, 152.0, RigShapes::wingHinge, RigShapes::wingTe));

            shapes.put(key(wing, "AILERON"), panel(key(wing, "AILERON"), p, side,
                    172.0, 292.0, RigShapes::wingHinge, RigShapes::wingTe));

            // ELEVATOR reuses the wing panel builder but uses the tail chord curves, so its span
            // range of 30 to 134 is measured along the tail plane.
            shapes.put(key(wing, "ELEVATOR"), panel(key(wing, "ELEVATOR"), p, side,
                    30.0, 134.0, RigShapes::tailHinge, RigShapes::tailTe));
        }

        // Rudder — blade on the centreline at the tail.
        shapes.put("RUDDER", new SlotShape("RUDDER", Kind.BLADE,
                new int[] { p.x(-8), p.x(8), p.x(8), p.x(-8) },
                new int[] { p.y(214), p.y(214), p.y(262), p.y(262) },
                p.x(0), p.y(238), 0, 0, false));

        // Airbrake — one panel on the centreline behind the wing.
        shapes.put("AIRBRAKE", new SlotShape("AIRBRAKE", Kind.PANEL,
                new int[] { p.x(-26), p.x(26), p.x(26), p.x(-26) },
                new int[] { p.y(48), p.y(48), p.y(82), p.y(82) },
                p.x(0), p.y(65), 0, 0, false));

        return shapes;
    }

    /**
     * Joins the side and the part as, for example, PORT_FLAP or STBD_AILERON.
     */
    private static String key(String wing, String what) {
        return wing + "_" + what;
    }

    // ----------------------------------------------------------------- ships

    /** Envelope half-width at a block-space Y (negative Y = nose); 0 outside the hull. */
    public static double envelopeHalf(double blockY) {
        // -336 and 604 put the tip of the hull at the nose and its end at y 268.
        double nose = -336.0;
        double length = 604.0;
        double t = (blockY - nose) / length;
        // Points exactly at the nose or tail tip, or beyond them, give zero width.
        if (t <= 0.0 || t >= 1.0) {
            return 0.0;
        }

        // Elliptical nose, a constant-width middle section, then a tapering tail.
        final double halfWidth = 116.0;
        final double noseFraction = 0.22;
        final double tailStart = 0.46;

        if (t < noseFraction) {
            // u goes from 1 at the tip to 0 where the nose ends, which traces a quarter ellipse.
            // For example, t = 0.11 gives u = 0.5 and a width of 116 * sqrt(0.75), about 100.5.
            double u = (noseFraction - t) / noseFraction; // 1 at tip
            return halfWidth * Math.sqrt(Math.max(0.0, 1.0 - u * u));
        }
        if (t < tailStart) {
            return halfWidth;
        }
        // After 46% of the length the width shrinks as 1 - u^1.7, reaching zero at the tail. For
        // example, u = 0.5 keeps about 69% of 116.
        double u = (t - tailStart) / (1.0 - tailStart);
        double taper = 1.0 - Math.pow(u, 1.7);
        return halfWidth * Math.max(0.0, taper);
    }

    /**
     * The arguments are given y-range first, then x-range. The result is an axis-aligned PANEL
     * with no side, and its anchor is at the centre.
     */
    private static SlotShape box(String key, Project p,
            double y0, double y1, double x0, double x1) {
        int[] xs = { p.x(x0), p.x(x1), p.x(x1), p.x(x0) };
        int[] ys = { p.y(y0), p.y(y0), p.y(y1), p.y(y1) };
        return new SlotShape(key, Kind.PANEL, xs, ys,
                p.x((x0 + x1) * 0.5), p.y((y0 + y1) * 0.5), 0, 0, false);
    }

    private static Map<String, SlotShape> airship(Project p) {
        Map<String, SlotShape> shapes = new LinkedHashMap<>();

        // BURNER and VENT share the same width and follow one another from fore to aft. BALLAST is
        // narrower and sits aft of the middle of the hull.
        shapes.put("BURNER", box("BURNER", p, -150, -86, -58, 58));
        shapes.put("VENT", box("VENT", p, -70, -12, -58, 58));
        shapes.put("BALLAST", box("BALLAST", p, 96, 142, -42, 42));

        for (int side : new int[] { -1, 1 }) {
            String n = side < 0 ? "PORT" : "STBD";

            // The engines hang 158 units out, past the envelope's 116 half-width, at y 44 in the
            // constant-width middle section.
            shapes.put(n + "_ENGINE", new SlotShape(n + "_ENGINE", Kind.DISC,
                    new int[0], new int[0],
                    p.x(side * 158.0), p.y(44), Math.max(7, p.x(25) - p.x(0)), side, false));

            // Elevators at the tail, one per side.
            shapes.put(n + "_ELEVATOR", new SlotShape(n + "_ELEVATOR", Kind.PANEL,
                    new int[] {
                            p.x(side * 98.0), p.x(side * 214.0),
                            p.x(side * 214.0), p.x(side * 98.0)
                    },
                    new int[] { p.y(224), p.y(234), p.y(262), p.y(256) },
                    p.x(side * 156.0), p.y(242), 0, side, false));
        }

        // Upper and lower rudders, drawn either side of the centreline.
        shapes.put("UPPER_RUDDER", new SlotShape("UPPER_RUDDER", Kind.BLADE,
                new int[] { p.x(-23), p.x(-5), p.x(-5), p.x(-23) },
                new int[] { p.y(248), p.y(248), p.y(302), p.y(302) },
                p.x(-14), p.y(275), 0, -1, false));

        // The two rudders are laid side by side in this top-down view: the upper one gets side -1
        // on the left and the lower one side +1 on the right, even though both sit on the
        // centreline.
        shapes.put("LOWER_RUDDER", new SlotShape("LOWER_RUDDER", Kind.BLADE,
                new int[] { p.x(5), p.x(23), p.x(23), p.x(5) },
                new int[] { p.y(248), p.y(248), p.y(302), p.y(302) },
                p.x(14), p.y(275), 0, 1, false));

        return shapes;
    }

    // -------------------------------------------------------------- ground

    /** Axle Y positions, front to rear. */
    public static final int[] AXLE_Y = { -180, 0, 180 };
    /**
     * Indexed in step with AXLE_Y, so the two arrays must stay the same length and order.
     */
    public static final String[] AXLE_NAME = { "FRONT", "MID", "REAR" };

    private static Map<String, SlotShape> ground(Project p) {
        Map<String, SlotShape> shapes = new LinkedHashMap<>();
        for (int axle = 0; axle < AXLE_Y.length; axle++) {
            for (int side : new int[] { -1, 1 }) {
                // For example, axle 0 on side -1 gives FRONT_LEFT.
                String key = AXLE_NAME[axle] + (side < 0 ? "_LEFT" : "_RIGHT");
                int cx = p.x(side * 140.0);
                int cy = p.y(AXLE_Y[axle]);
                // The wheel box half-sizes are 15 by 35 block units on screen, with a floor of 4
                // and 9 pixels so the wheels stay pickable when zoomed out.
                int rx = Math.max(4, p.x(15) - p.x(0));
                int ry = Math.max(9, p.y(35) - p.y(0));
                // Only the front axle is marked steered. The radius stays 0 because wheels use the
                // quad rather than the circle test.
                shapes.put(key, new SlotShape(key, Kind.WHEEL,
                        // Quad for the even-odd hit test.
                        new int[] { cx - rx, cx + rx, cx + rx, cx - rx },
                        new int[] { cy - ry, cy - ry, cy + ry, cy + ry },
                        cx, cy, 0, side, axle == 0));
            }
        }
        return shapes;
    }
}
