/*
 * Holds the contactor's fixed layout as public constants in model-space sixteenths. studAnchor
 * places a wire end using ContactorLogic's stud numbering, and gapY picks the bar face height for
 * the open or closed state. The stud anchors come out in model space, the same space
 * ContactorFrame.toBlock takes as input.
 */
package com.alsator.contactor;

/**
 * The contactor's model-space geometry, in sixteenths of a block, and the stud anchors a wire
 * terminates at.
 */
public final class ContactorGeometry {

    private ContactorGeometry() {}

    // ── layout ───────────────────────────────────────────────────────────────────

    /** Pole x positions in model space, in pole index order. */
    public static final double[] POLE_X = { 4.5, 8.0, 11.5 };
    /** Unit pitch, ×1/16 blocks. */
    public static final double UNIT_PITCH = 7.0;
    /** Stroke travel, ×1/16 blocks. */
    public static final double STROKE = 1.5;
    /** Normally-open rest gap, ×1/16 blocks. */
    public static final double NO_GAP = 1.25;
    /** Normally-closed hold, ×1/16 blocks. */
    public static final double NC_HOLD = 1.0;

    // ── the bridge ───────────────────────────────────────────────────────────────

    /** Bar face heights, ×1/16. */
    public static final double ARM_Y0 = 9.5, ARM_Y1 = 10.1;
    /** Where a closed bar meets a pole. */
    public static final double CONTACT_Z = 2.7;
    /** Bar pivot point. */
    public static final double BAR_PIVOT_X = 8.0, BAR_PIVOT_Y = 8.25, BAR_PIVOT_Z = 4.46;
    public static final double BAR_SPAN = 3.3;

    // ── the flag ─────────────────────────────────────────────────────────────────

    /** The flag's pivot. */
    public static final double FLAG_PIVOT_Y = 12.7, FLAG_PIVOT_Z = 5.28;
    public static final double HOOD_Y1 = 13.45;

    // ── the chutes ───────────────────────────────────────────────────────────────

    /** Forward face of the chutes. */
    public static final double VENT_Z = 5.1;

    // ── the pilot light ──────────────────────────────────────────────────────────

    public static final double PILOT_X0 = 1.22, PILOT_X1 = 1.98;

    // ── the wiring surface ───────────────────────────────────────────────────────

    public static final double LINE_Y = 14.45;
    /**
     * LINE_Y and LOAD_Y are the two heights studAnchor chooses between, and every anchor shares
     * ANCHOR_Z.
     */
    public static final double LOAD_Y = 1.55;
    public static final double ANCHOR_Z = 2.65;

    /** Terminal box half-extent. ×1/16 */
    public static final double BOX_HALF = 0.72;
    public static final double BOX_Z0 = 1.9, BOX_Z1 = 2.75;

    /**
     * Where stud {@code s} terminates a wire, in model space: at its pole's x, on the line or
     * load side.
     */
    public static double[] studAnchor(int s) {
        // Line studs 0..2 use LINE_Y and load studs 3..5 use LOAD_Y; poleOf puts both sides of a
        // pole at the same x, so stud 4 gives (8.0, 1.55, 2.65). Any int is accepted: −1 folds to
        // pole 2 and takes the load height, giving (11.5, 1.55, 2.65).
        return new double[] { POLE_X[ContactorLogic.poleOf(s)],
                ContactorLogic.isLine(s) ? LINE_Y : LOAD_Y, ANCHOR_Z };
    }

    /** The bar face height for the given state. */
    public static double gapY(boolean open) { return open ? ARM_Y0 : ARM_Y1; }

    /**
     * The outline at rest, as {@code minX minY minZ maxX maxY maxZ} boxes in model space.
     */
    public static final double[][] SHAPE = {
            { 0.9,  0.4, 0,  15.1, 15.6, 1.0 },
            { 3.35, 13.65, 1.0,  12.65, 15.25, 2.65 },
            { 3.35, 0.75,  1.0,  12.65,  2.35, 2.65 },
            { 2.6,  11.95, 1.0,  13.4, 13.45, 5.42 },
            { 1.05, 2.6,   1.0,  14.95, 11.95, 4.92 },
    };
}
