/*
 * Records a specimen's clickable parts and what kind of specimen it is, all in its own pixels. A
 * caller builds it once through one of three constructors and then looks parts up by id, hit-tests
 * with contains, or reads a reference scale chosen by kind. The two shorter constructors only pick
 * a Kind and delegate to the canonical one.
 */
package com.alsator.book.specimen;

import java.util.List;

/**
 * Clickable anatomy of one specimen, in specimen-local pixels with the
 * origin at the specimen's top-left.
 *
 * <p>A part is a rectangle by default. A part may also carry an explicit
 * {@link Hot#anchorX anchor} and be marked as a point.</p>
 */
public record SpecimenAnatomy(String id, int width, int height,
                              List<Hot> controls, Kind kind) {

    /** What kind of specimen this is. */
    public enum Kind {
        /** An instrument face. */
        SCREEN,
        /** A drawing. */
        DRAWING,
        /** A block rendered as a plate. */
        BLOCK,
        /** A model floated over screen-space UI. */
        OVERLAY
    }

    public SpecimenAnatomy(String id, int width, int height,
                           List<Hot> controls, Kind kind) {
        this.id = id;
        this.width = width;
        this.height = height;
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list never
        // reach the anatomy. It throws on a null list or a null element.
        this.controls = List.copyOf(controls);
        this.kind = kind;
    }

    /** Most specimens are instrument faces. */
    public SpecimenAnatomy(String id, int width, int height, List<Hot> controls) {
        this(id, width, height, controls, Kind.SCREEN);
    }

    /** A drawing when {@code drawing} is true, otherwise a screen. */
    public SpecimenAnatomy(String id, int width, int height,
                           List<Hot> controls, boolean drawing) {
        // true maps to DRAWING and false to SCREEN; BLOCK and OVERLAY can only be reached through
        // the canonical constructor.
        this(id, width, height, controls,
            drawing ? Kind.DRAWING : Kind.SCREEN);
    }

    /** Whether this specimen is a drawing. */
    public boolean drawing() {
        return kind == Kind.DRAWING;
    }

    /** Whether this specimen is a block. */
    public boolean block() {
        return kind == Kind.BLOCK;
    }

    /** Whether this specimen is an overlay. */
    public boolean overlay() {
        return kind == Kind.OVERLAY;
    }

    /** Whether this specimen is a block or an overlay. */
    public boolean cased() {
        return kind == Kind.BLOCK || kind == Kind.OVERLAY;
    }

    /**
     * One part of the specimen.
     *
     * <p>A <em>region</em> ({@code point} false) is a rectangle. A
     * <em>point</em> ({@code point} true) carries its own anchor.</p>
     */
    public record Hot(String id, int x, int y, int w, int h,
                      int anchorX, int anchorY, boolean point) {

        /** A rectangular region, anchored at its centre. */
        public Hot(String id, int x, int y, int w, int h) {
            // Integer division rounds the centre down: x = 11, w = 105 anchors at 11 + 52 = 63.
            this(id, x, y, w, h, x + w / 2, y + h / 2, false);
        }

        /** Whether the given point lies inside this part's rectangle. */
        public boolean contains(int px, int py) {
            // Right and bottom edges are exclusive, so with x = 11 and w = 105 the point x = 116
            // hits and 117 misses.
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** The part with this id, or null. */
    public Hot control(String id) {
        for (Hot h : controls) {
            // A linear scan in list order, so when two parts share an id the earlier one is always
            // returned.
            if (h.id().equals(id)) return h;
        }
        return null;
    }

    /**
     * This specimen's reference scale as {@code num, den}: 2 : 3 for
     * screens and overlays, 1 : 1 otherwise.
     */
    public int[] referenceScale() {
        // Each call returns a fresh array, so a caller that writes into it changes nothing shared.
        // DRAWING and BLOCK fall to 1 : 1.
        return kind != Kind.SCREEN && kind != Kind.OVERLAY ? new int[]{1, 1} : new int[]{2, 3};
    }
}
