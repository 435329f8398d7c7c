/*
 * Sets out the gravimeter model in block pixels and the animation built on it. One winding
 * progress value drives the weight, drum, sheave, ratchet teeth and pawl through the functions
 * here. Picking takes a hit point in block pixels, turns it back to facing 0 with toNorth, and
 * tests it against boxes given for facing 0.
 */
package com.alsator.seismic;

/**
 * The gravimeter's model geometry in block pixels (0..16) and the animation laws built on it.
 * Local coordinates are given for facing 0 and mapped through {@link #toNorth}.
 */
public final class SeismicGeometry {

    private SeismicGeometry() {
    }

    // ─── Weight, cable and sheave ──────────────────────────────────────────────

    public static final double WEIGHT_BOTTOM = 1.5;
    public static final double EYE_TOP = 9.0;
    /** How far the weight rises on a full wind. */
    public static final double LIFT = 13.0;
    public static final double CABLE_X = 8.0;
    public static final double CABLE_Z = 5.875;
    public static final double SHEAVE_X = 10.0;
    public static final double SHEAVE_Y = 27.5;
    public static final double SHEAVE_Z = 5.875;
    public static final double DROP_X = 12.0;
    public static final double SHEAVE_PITCH_R = 2.0;
    public static final double ROPE_LAY = 2.0;

    /** Weight rise for a winding progress (0..1, clamped). */
    public static double weightRise(final double drumProgress) {
        // This comes to 13 pixels at full progress, the same as LIFT, but it does not read LIFT,
        // so the two must be changed together.
        return 0.8125 * 16.0 * Math.max(0.0, Math.min(1.0, drumProgress));
    }

    // ─── The drum ──────────────────────────────────────────────────────────────

    public static final double DRUM_Y = 4.5;
    public static final double DRUM_Z = 7.944;

    /** Drum angle (degrees) at a progress: one full turn per unit of progress from the rest angle. */
    public static double drumDegrees(final double progress) {
        // At progress 0 the drum sits at RATCHET_REST_DEG and turns negatively from there, so
        // progress 0.5 gives -178.16.
        return RATCHET_REST_DEG - 360.0 * progress;
    }

    // ─── Ratchet and pawl ──────────────────────────────────────────────────────

    /** Teeth per ratchet. */
    public static final int TEETH = 8;
    /** Rest angle of the ratchet. */
    public static final double RATCHET_REST_DEG = 1.84;
    public static final double PAWL_X = 14.575;
    public static final double PAWL_Y = 7.85;
    public static final double PAWL_Z = 6.594;
    public static final double PAWL_LIFT_DEG = 30.0;
    public static final double PAWL_RIDE_DEG = 21.8;

    /** Sheave angle (degrees) for a progress: the cable paid out over the sheave's pitch radius. */
    public static double sheaveDegrees(final double progress) {
        // The angle is arc length over radius: full progress is 13 / 2 = 6.5 rad, about -372°, a
        // little over one turn.
        return -Math.toDegrees(LIFT * progress / SHEAVE_PITCH_R);
    }

    /**
     * Pawl ride 0..1 within each tooth: rests until {@link #RIDE_FROM}, eases up to {@link #RIDE_TOP},
     * holds until {@link #RIDE_TO}, then drops.
     */
    public static double pawlRide(final double arc) {
        // phase is the position within the current tooth; arc 0.3 gives 2.4 teeth, so phase 0.4.
        final double phase = arc * TEETH - Math.floor(arc * TEETH);
        if (phase <= RIDE_FROM) return 0.0;
        if (phase < RIDE_TOP) {
            // 0.801 is RIDE_TOP - RIDE_FROM, so the ride reaches exactly 1 at RIDE_TOP. Phase 0.4
            // gives 1 - (1 - 0.3995)^0.9 ≈ 0.37.
            return 1.0 - Math.pow(1.0 - (phase - RIDE_FROM) / 0.801, RIDE_CURVE);
        }
        // Past RIDE_TO the pawl falls to 0 just before the next tooth starts.
        return phase < RIDE_TO ? 1.0 : 0.0;
    }

    public static final double RIDE_FROM = 0.08;
    public static final double RIDE_TOP = 0.881;
    public static final double RIDE_TO = 0.995;
    public static final double RIDE_CURVE = 0.9;

    /** Number of teeth passed at this progress. */
    public static int tooth(final double progress) {
        // The epsilon stops a product like 0.25 × 8 from flooring to 1 through rounding error.
        // Negative progress counts as no teeth.
        return (int) Math.floor(Math.max(0.0, progress) * TEETH + 1e-9);
    }

    // ─── Lever, paper and pen ──────────────────────────────────────────────────

    public static final double LEVER_X = 15.45;
    public static final double LEVER_Y = 6.25;
    public static final double LEVER_Z = 7.944;
    public static final double LEVER_PULL_DEG = 38.0;
    /** The lever's pick box (min x, y, z, max x, y, z) for facing 0. */
    public static final double[] LEVER_BOX = {14.55, 5.65, 4.19, 16.0, 13.74, 8.85};

    public static final double PAPER_X = 2.625;
    public static final double PAPER_Z = 2.25;
    public static final double PAPER_R = 1.45;
    public static final double PAPER_Y0 = 4.1;
    public static final double PAPER_Y1 = 7.4;
    public static final double PAPER_DEG_PER_TICK = 1.45;
    public static final double PAPER_LAST_DEG = -88.0;
    public static final double PEN_TRAVEL = 1.45;

    /**
     * The pen tilt is about 58.5 degrees.
     */
    public static final double PEN_DEG = Math.toDegrees(Math.atan2(1.225, 0.75));

    // ─── Cell, lamp and plate ──────────────────────────────────────────────────

    public static final double[] CELL = {2.75, 1.25, 4.25, 2.75};
    public static final double CELL_Z = 0.55;

    public static final double LAMP_X = 13.85;
    public static final double LAMP_Y = 27.05;
    public static final double LAMP_Z = 5.875;
    public static final double PLATE_X = 7.875;
    public static final double PLATE_Y = 1.5;
    public static final double PLATE_Z = 5.875;

    // ─── Picking ───────────────────────────────────────────────────────────────

    /** Maps block-local x/z pixels at the given facing back to facing-0 coordinates. */
    public static double[] toNorth(final int facing, final double px, final double pz) {
        // floorMod wraps negative facings, so -1 acts as 3. At facing 2 the point (3, 4) maps to
        // (13, 12).
        return switch (Math.floorMod(facing, 4)) {
            case 1 -> new double[] {pz, 16.0 - px};
            case 2 -> new double[] {16.0 - px, 16.0 - pz};
            case 3 -> new double[] {16.0 - pz, px};
            default -> new double[] {px, pz};
        };
    }

    /** The recorder's pick box (min x, y, z, max x, y, z) for facing 0. */
    public static final double[] RECORDER_BOX = {0.0, 0.0, 0.0, 5.5, 9.0, 7.25};

    public static boolean onRecorder(final int facing, final double px, final double py, final double pz) {
        final double[] local = toNorth(facing, px, pz);
        final double[] box = RECORDER_BOX;
        // All bounds are inclusive. y is used as it is, since facing only turns about the vertical
        // axis.
        return local[0] >= box[0] && local[0] <= box[3] && py >= box[1] && py <= box[4]
                && local[1] >= box[2] && local[1] <= box[5];
    }

    public static boolean onLever(final int facing, final double px, final double py, final double pz) {
        final double[] local = toNorth(facing, px, pz);
        final double[] box = LEVER_BOX;
        return local[0] >= box[0] && local[0] <= box[3] && py >= box[1] && py <= box[4]
                && local[1] >= box[2] && local[1] <= box[5];
    }
}
