/*
 * Pure static geometry for the collector arm, with no state. soleAt and shoeAlong turn a swing
 * angle into the sole's height and horizontal position, and angleFor inverts soleAt for a given
 * rail height. rest ties these to a RailUnder callback. The rail height depends on where the shoe
 * lands, and that moves as the angle changes, so rest re-samples the rail at shoeOffsetBlocks of
 * each candidate angle until the sole meets the rail top.
 */
package com.alsator.powertrack.core;

/**
 * Geometry of the pantograph collector: the arm swings about a pivot, and the
 * shoe's sole must meet the rail top without sinking into it.  Heights and
 * positions are in pixels (1/16 block), angles in degrees.
 *
 * <p>The sole sits at {@code PIVOT_Y - ARM * cos(angle) - PIN_TO_SOLE}, so a
 * larger angle lifts the shoe.  The angle is clamped to
 * [{@link #STOP_DEG}, {@link #MAX_DEG}].
 */
public final class CollectorPose {

    private CollectorPose() {}

    public static final double PIVOT_X = 8.0;
    public static final double PIVOT_Y = 3.0;
    public static final double PIVOT_Z = 3.0;
    public static final double ARM = 15.5; // pin->shoe-sole radius
    public static final double PIN_TO_SOLE = 1.8; // pin to sole drop along the arm
    public static final double STOP_DEG = 22.7; // park angle, the lowest the shoe hangs
    public static final double MAX_DEG = 80.0;

    /** Half the width of the shoe's contact face, in pixels. */
    public static final double CONTACT_HALF_WIDTH_PX = 4.5;
    public static final double TOUCH_PX = 0.05;

    /**
     * Angle (deg) that puts the sole on a rail top at {@code railTopY}.  A higher
     * rail gives a larger angle; a rail at or below the park height clamps to
     * {@link #STOP_DEG}, and the angle never exceeds {@link #MAX_DEG}.
     */
    public static double angleFor(double railTopY) {
        // Solves the soleAt formula for cos(angle); for example, railTopY -10 gives c = (3 + 8.2)
        // / 15.5 ≈ 0.7226, which is about 43.7 degrees.
        double c = (PIVOT_Y - (railTopY + PIN_TO_SOLE)) / ARM;
        // Cosine falls as the angle grows, so c at or above cos(22.7°) ≈ 0.9225 means the rail is
        // at or below the parked sole.
        if (c >= Math.cos(Math.toRadians(STOP_DEG))) return STOP_DEG;
        // Clamping c into [-1, 1] keeps acos from returning NaN; a rail out of reach above gives c
        // < -1, then acos(-1) = 180, which is capped at MAX_DEG.
        return Math.min(MAX_DEG, Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c)))));
    }

    /** Same as {@link #angleFor} for a rail top measured from one block higher. */
    public static double angleOnRail(double railTopLocalY) {
        // Subtracting 16 pixels converts a height measured from the block above into this block's
        // frame.
        return angleFor(railTopLocalY - 16.0);
    }

    /** Sole Y at an angle (from the geometry, so it cannot drift). */
    public static double soleAt(double angleDeg) {
        return PIVOT_Y - ARM * Math.cos(Math.toRadians(angleDeg)) - PIN_TO_SOLE;
    }

    // Horizontal position the shoe sits at, in pixels.  It follows from the swing
    // angle exactly as soleAt's height does.
    public static double shoeAlong(double angleDeg) {
        return PIVOT_Z + ARM * Math.sin(Math.toRadians(angleDeg));
    }

    /** The shoe's horizontal offset from the block centre, in blocks. */
    public static double shoeOffsetBlocks(double angleDeg) {
        // At STOP_DEG: 3 + 15.5 * sin(22.7°) ≈ 8.98 pixels, minus 8 is 0.98 pixels, or about 0.061
        // blocks.
        return (shoeAlong(angleDeg) - PIVOT_X) / 16.0;
    }

    /** Minimum shoe-bottom (via soleAt) that any in-range contact can produce, one block up. */
    public static double lowestTouchPx() {
        // soleAt(STOP_DEG) ≈ 3 - 14.30 - 1.8 = -13.10, so this returns about 2.90.
        return soleAt(STOP_DEG) + 16.0;
    }

    /** Rail under the shoe, at the same point the sweep tests. */
    @FunctionalInterface public interface RailUnder {
        /** Top of the rail beneath the shoe at this offset, or NaN. */
        double topPx(double shoeOffsetBlocks);
    }

    /**
     * The resting angle, and whether the sole was found on a rail top.
     */
    public record Rest(double angleDeg, boolean touching) {}

    /**
     * Where the collector settles on the rail beneath it.  If the rail at the park
     * position is missing or not above the sole, the shoe stays parked (touching
     * when the rail is within {@link #TOUCH_PX} of the sole).  Otherwise the angle
     * at which the sole meets the rail top is searched, first by following the
     * rail height under the shoe, then by bisection.
     */
    public static Rest rest(RailUnder under) {
        double parkSole = soleAt(STOP_DEG);
        double parkTop = under.topPx(shoeOffsetBlocks(STOP_DEG));
        // Touching holds only when parkTop lies in [parkSole - 0.05, parkSole]; a missing rail is
        // never touching.
        if (Double.isNaN(parkTop) || parkTop <= parkSole) return new Rest(STOP_DEG,
                !Double.isNaN(parkTop) && parkTop >= parkSole - TOUCH_PX);

        // lo and hi bracket the answer, and the first guess is the angle that would meet the rail
        // height found at the park position.
        double lo = STOP_DEG, hi = MAX_DEG, a = angleFor(parkTop);
        for (int i = 0; i < 8; i++) {
            double top = under.topPx(shoeOffsetBlocks(a));
            // d < 0 means the sole is below the rail top, so the angle is too low; a missing rail
            // counts as infinitely above, which pulls hi down.
            double d = Double.isNaN(top) ? Double.POSITIVE_INFINITY : soleAt(a) - top;
            if (Math.abs(d) <= 1e-3) return new Rest(a, true);
            if (d < 0) lo = Math.max(lo, a); else hi = Math.min(hi, a);

            // The next guess is the angle that meets the height just sampled; if it falls outside
            // the bracket, or there was no rail, the step bisects instead.
            double next = Double.isNaN(top) ? (lo + hi) * 0.5 : angleFor(top);
            a = next > lo && next < hi ? next : (lo + hi) * 0.5;
        }
        // Bisection runs until the bracket is within 1e-5 degrees or for 40 steps; a sole below
        // the rail raises lo, anything else lowers hi.
        for (int i = 0; i < 40 && hi - lo > 1e-5; i++) {
            double m = (lo + hi) * 0.5;
            double top = under.topPx(shoeOffsetBlocks(m));
            if (!Double.isNaN(top) && soleAt(m) < top) lo = m; else hi = m;
        }
        // hi is the side where the sole was last found at or above the rail (or over no rail), so
        // the result leans away from sinking in.  If hi stayed at MAX_DEG the sole may still be
        // below the rail there, and then it is not touching.
        double hiTop = under.topPx(shoeOffsetBlocks(hi));
        return new Rest(hi, Double.isNaN(hiTop) || soleAt(hi) >= hiTop - TOUCH_PX);
    }
}
