/*
 * Describes a figure of blocks and derives the camera that draws it, the screen regions of its
 * pinned parts, and a JSON text of the whole. view() is the hub: it either fits the camera to the
 * union of the placements' boxes or pins a chosen scene point to a screen point. Both anatomy()
 * and toJson() call view() afresh, so they always match the current fields. The nested records
 * copy their lists and clone their arrays on construction, so later changes to the caller's arrays
 * do not reach a figure. Boxes, pins and camera centres are in sixteenths of a block, placement
 * cells in whole blocks, and the framing scale in pixels per block.
 */
package com.alsator.book.scene;

import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A block figure: the blocks placed in it, the ties between them, how the camera frames them,
 * and the pinned parts that can be pointed at.
 *
 * <p>This type does <b>not</b> paint. It hands back the {@link SpecimenAnatomy} of the figure's
 * view and its JSON description.
 *
 * @param id         the specimen's id
 * @param width      the figure's width, in pixels
 * @param height     the figure's height, in pixels
 * @param margin     the frame left around the group when the view is fitted
 * @param yaw        the camera's {@link BlockView#yaw()}
 * @param pitch      the camera's {@link BlockView#pitch()}
 * @param placements the blocks in the figure
 * @param pins       the describable parts of the figure
 * @param ties       the bores, cords and spans between cells
 * @param framing    how the camera frames the group; {@code null} means {@link Framing#FIT}
 */
public record BlockFigure(String id, int width, int height, int margin,
        double yaw, double pitch, List<Placement> placements, List<Pin> pins, List<Tie> ties,
        Framing framing) {

    /**
     * Copies the lists so the record holds unmodifiable snapshots, and a null list throws here. A
     * null framing becomes FIT so view() can call framing.fitted() without a null check.
     */
    public BlockFigure {
        placements = List.copyOf(placements);
        pins = List.copyOf(pins);
        ties = List.copyOf(ties);
        framing = framing == null ? Framing.FIT : framing;
    }

    /** A fitted figure. */
    public BlockFigure(String id, int width, int height, int margin,
            double yaw, double pitch, List<Placement> placements, List<Pin> pins, List<Tie> ties) {
        this(id, width, height, margin, yaw, pitch, placements, pins, ties, Framing.FIT);
    }

    /** A fitted figure with no ties. */
    public BlockFigure(String id, int width, int height, int margin,
            double yaw, double pitch, List<Placement> placements, List<Pin> pins) {
        // Delegates through the nine-argument constructor, which in turn supplies FIT.
        this(id, width, height, margin, yaw, pitch, placements, pins, List.of());
    }

    /**
     * One tie between two cells of the figure. A {@code SPAN} carries the grade it is laid in and
     * the tension it hangs at; the other kinds carry neither.
     */
    public record Tie(Kind kind, int[] from, int[] to, WireTier tier, WireTension tension) {
        /**
         * Clones both cell arrays and rejects a SPAN that lacks a grade or a tension, which lets
         * toJson() call tier().name() and tension().name() on any span without a null check;
         * toJson() never writes a tier or tension carried by another kind.
         */
        public Tie {
            from = from.clone();
            to = to.clone();
            if (kind == Kind.SPAN && (tier == null || tension == null)) {
                throw new IllegalArgumentException("a span names its grade and its tension");
            }
        }

        /** A tie that is not a span, carrying no grade or tension. */
        public Tie(Kind kind, int[] from, int[] to) {
            this(kind, from, to, null, null);
        }

        /** What kind of tie this is. */
        public enum Kind { BORE, CORD, SPAN }

        /** A span laid in the given grade at the given tension. */
        public static Tie span(int[] from, int[] to, WireTier tier, WireTension tension) {
            return new Tie(Kind.SPAN, from, to, tier, tension);
        }
    }

    /**
     * Where the camera's frame is held.
     *
     * <p>Fitted, the frame centres on the group's two-dimensional bounds. Camera-pinned, the given
     * scene point is projected at the given scale and carried to {@code at}, or to the middle of
     * the figure when {@code at} is not set.
     *
     * @param centre the scene point pinning the frame, or {@code null} to fit the group
     * @param scale  the screen size of one block, in pixels; ignored when fitted
     * @param at     the screen point the centre is carried to, or {@code null} for mid-figure
     */
    public record Framing(double[] centre, double scale, double[] at) {
        /** Fit the group. */
        public static final Framing FIT = new Framing(null, 0, null);

        /**
         * Clones the arrays when present but keeps null, because a null centre is what marks the
         * frame as fitted and a null at means mid-figure.
         */
        public Framing {
            centre = centre == null ? null : centre.clone();
            at = at == null ? null : at.clone();
        }

        /** Hold the frame still, with the centre carried to the middle of the figure. */
        public static Framing camera(double[] centre, double scale) {
            return new Framing(centre, scale, null);
        }

        /** Hold the frame still, with the centre carried to {@code (atX, atY)}. */
        public static Framing camera(double[] centre, double scale, double atX, double atY) {
            return new Framing(centre, scale, new double[] {atX, atY});
        }

        /** Whether the frame fits the group, rather than holding the camera. */
        public boolean fitted() {
            return centre == null;
        }
    }

    /**
     * One block in the figure, at its cell, with the box it occupies given as offsets in
     * sixteenths of a block. {@code fixture}, when set, names a fixture drawn at this cell.
     */
    public record Placement(String block, Map<String, String> props, double x, double y, double z,
            double[] occupies, boolean renderer, String fixture) {
        /**
         * Copies the properties and the six offsets; occupies is read as minX, minY, minZ, maxX,
         * maxY, maxZ, the layout boundsPx expects.
         */
        public Placement {
            props = Map.copyOf(props);
            occupies = occupies.clone();
        }

        /** A placement with no fixture. */
        public Placement(String block, Map<String, String> props, double x, double y, double z,
                double[] occupies, boolean renderer) {
            this(block, props, x, y, z, occupies, renderer, null);
        }

        /** Where this block's box actually lies, in sixteenths of a block: its cell plus its offsets. */
        public double[] sceneBox() {
            // Scales the cell to sixteenths and adds the offsets: a block at cell (2, 0, 1) with
            // occupies {0, 0, 0, 16, 8, 16} covers {32, 0, 16, 48, 8, 32}.
            return new double[] {
                x * 16.0 + occupies[0], y * 16.0 + occupies[1], z * 16.0 + occupies[2],
                x * 16.0 + occupies[3], y * 16.0 + occupies[4], z * 16.0 + occupies[5],
            };
        }
    }

    /** The describable parts of the figure, with the point a label would point from. */
    public record Pin(String id, double x, double y, double z, double[] face, double[] box) {
        /**
         * Clones the face and box; box uses the same six-value layout as Placement.occupies but
         * already in scene sixteenths, since anatomy() bounds it directly without adding the pin's
         * point.
         */
        public Pin {
            face = face.clone();
            box = box.clone();
        }
    }

    /** The view this figure is drawn in, built from its orientation and framing. */
    public BlockView view() {
        // Camera-pinned: project the centre at the final scale but zero offset, then choose
        // offsets that move that projection onto the anchor, which is exact because projection is
        // the offset plus a scaled turned term. E.g. a projection of (30, -12) in a 200 by 100
        // figure gives offsets (70, 62).
        if (!framing.fitted()) {
            double[] centre = framing.centre();
            double[] centrePx = new BlockView(yaw, pitch, framing.scale(), 0, 0)
                    .projectPx(centre[0], centre[1], centre[2]);
            // Without an explicit at, the anchor is the figure's middle in fractional pixels.
            double[] anchor = framing.at() == null ? new double[] {width / 2.0, height / 2.0} : framing.at();
            return new BlockView(yaw, pitch, framing.scale(),
                    anchor[0] - centrePx[0], anchor[1] - centrePx[1]);
        }
        // Fitted: every placement's scene box takes part, so the group's silhouette, not the pins,
        // sets the scale and centre.
        List<double[]> boxes = new ArrayList<>();
        for (Placement placement : placements) boxes.add(placement.sceneBox());
        return BlockView.fit(yaw, pitch, boxes, width, height, margin);
    }

    /**
     * The anatomy of this figure's view. The rectangles are the parts' <b>screen</b> bounds,
     * clamped to the figure, and each anchor is the pin's projected point.
     */
    public SpecimenAnatomy anatomy() {
        // One view serves every pin, so all rectangles and anchors share the same camera.
        BlockView view = view();
        List<SpecimenAnatomy.Hot> hots = new ArrayList<>();
        for (Pin pin : pins) {
            double[] projected = view.projectPx(pin.x(), pin.y(), pin.z());
            double[] bounds = view.boundsPx(pin.box());
            // Flooring the near edges and ceiling the far ones covers the part's whole projection.
            // Clamping keeps left and top on the figure and right and bottom at least one pixel
            // past them, so every rectangle is at least 1 by 1. A part wholly off the right edge,
            // x from 150 to 160 in a 100-wide figure, becomes left 99, right 100, width 1.
            int left = clamp((int) Math.floor(bounds[0]), 0, width - 1);
            int top = clamp((int) Math.floor(bounds[1]), 0, height - 1);
            int right = clamp((int) Math.ceil(bounds[2]), left + 1, width);
            int bottom = clamp((int) Math.ceil(bounds[3]), top + 1, height);
            // The anchor is rounded but not clamped, so it can lie outside the figure or outside
            // its own rectangle.
            hots.add(new SpecimenAnatomy.Hot(pin.id(), left, top, right - left, bottom - top,
                    (int) Math.round(projected[0]), (int) Math.round(projected[1]), true));
        }
        return new SpecimenAnatomy(id, width, height, hots, SpecimenAnatomy.Kind.BLOCK);
    }

    /**
     * The upper bound is applied first and the lower bound last, so when min exceeds max, as in a
     * zero-sized figure, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Serialise by hand, with the view's numbers at six decimals. */
    public String toJson() {
        // Writes the resolved view, so a fitted figure's JSON records the computed scale and
        // offsets rather than the framing that produced them.
        BlockView view = view();
        StringBuilder json = new StringBuilder();
        json.append("{\"id\": \"").append(id).append("\", \"width\": ").append(width)
                .append(", \"height\": ").append(height)
                .append(", \"view\": {\"yaw\": ").append(num(view.yaw()))
                .append(", \"pitch\": ").append(num(view.pitch()))
                .append(", \"scale\": ").append(num(view.scale()))
                .append(", \"offsetX\": ").append(num(view.offsetX()))
                .append(", \"offsetY\": ").append(num(view.offsetY())).append("}, \"placements\": [");
        for (int i = 0; i < placements.size(); i++) {
            Placement placement = placements.get(i);
            // Every element after the first gets a leading comma separator.
            json.append(i == 0 ? "" : ", ").append("{\"block\": \"").append(placement.block())
                    .append("\", \"props\": {");
            // Emit the properties in sorted key order.
            Map<String, String> sorted = new LinkedHashMap<>();
            // Copying into a LinkedHashMap in sorted key order makes the text independent of
            // Map.copyOf's unspecified iteration order, so equal figures serialise to equal text.
            placement.props().keySet().stream().sorted().forEach(key -> sorted.put(key, placement.props().get(key)));
            int p = 0;
            for (Map.Entry<String, String> prop : sorted.entrySet()) {
                json.append(p++ == 0 ? "" : ", ").append('"').append(prop.getKey()).append("\": \"")
                        .append(prop.getValue()).append('"');
            }
            // Cells go through num, so a cell at x 2 is written as 2.000000; the box offsets are
            // not written.
            json.append("}, \"at\": [").append(num(placement.x())).append(", ").append(num(placement.y()))
                    .append(", ").append(num(placement.z())).append("], \"renderer\": ").append(placement.renderer());
            if (placement.fixture() != null) {
                json.append(", \"fixture\": \"").append(placement.fixture()).append('"');
            }
            json.append('}');
        }
        json.append(']');
        // A figure with no ties leaves out the ties key entirely rather than writing an empty
        // array.
        if (!ties.isEmpty()) {
            json.append(", \"ties\": [");
            for (int i = 0; i < ties.size(); i++) {
                Tie tie = ties.get(i);
                // Tie cells are ints and are written as plain integers; only the first three
                // entries of each array are read.
                json.append(i == 0 ? "" : ", ").append("{\"kind\": \"").append(tie.kind().name())
                        .append("\", \"from\": [").append(tie.from()[0]).append(", ").append(tie.from()[1])
                        .append(", ").append(tie.from()[2]).append("], \"to\": [").append(tie.to()[0])
                        .append(", ").append(tie.to()[1]).append(", ").append(tie.to()[2]).append(']');
                // Only spans write grade and tension, and the Tie constructor guarantees both are
                // non-null here.
                if (tie.kind() == Tie.Kind.SPAN) {
                    json.append(", \"tier\": \"").append(tie.tier().name())
                            .append("\", \"tension\": \"").append(tie.tension().name()).append('"');
                }
                json.append('}');
            }
            json.append(']');
        }
        return json.append('}').toString();
    }

    private static String num(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale: 1.5
        // becomes 1.500000, and a tiny negative value prints as -0.000000.
        return String.format(Locale.ROOT, "%.6f", value);
    }
}
