/*
 * Pure static functions that turn a link's gap, closing speed and stored spring force into a
 * signed pull. A rope pull is a stiffness term on the gap plus damping on the closing speed, both
 * scaled by strength. A spring pull first stores force through springForce, then releases a share
 * of it through stretch. of() dispatches on the reading kind, and every path ends in limit, which
 * clamps to six times strength and turns non-finite values into zero. snapLength and snapShare
 * measure stored force against the snapping point.
 */
package com.alsator.vccmk4.core;

/**
 * The pure force law of a {@code _lk} link: how much signed pull flows between
 * the two craft it joins.
 *
 * <p>Every result is capped at {@link #LIMIT} times the link's strength, and a
 * non-finite result gives no pull at all.
 */
public final class LinkTrim {

    /** Pull per unit of gap, per unit of strength. */
    public static final double STIFFNESS = 4.0;

    /** Pull per unit of closing speed, per unit of strength. */
    public static final double DAMPING = 3.2;

    /** Maximum pull, as a multiple of the link's strength. */
    public static final double LIMIT = 6.0;

    /** Force stored per unit of gap for each unit of spring rate. */
    public static final double SPRING_RATE = 72.5;

    /** Share of the stored spring force passed on as pull. */
    public static final double SPRING_SHARE = 0.8;

    /** Warning level for {@link #snapShare}. */
    public static final double SNAP_WARN = 0.7;

    private LinkTrim() {
    }

    /**
     * The pull of a rope link at the given gap and closing speed. Zero for a link
     * without positive strength.
     */
    public static double rope(double strength, double gap, double closing) {
        // Written as !(strength > 0) so that a NaN strength also gives zero, along with zero and
        // negative strengths.
        if (!(strength > 0.0)) {
            return 0.0;
        }
        // Example: strength 1, gap 0.5 and closing 0.2 give 4 * 0.5 + 3.2 * 0.2 = 2.64, under the
        // cap of 6. A gap of 2 would give at least 8 and be clamped to 6.
        return limit(strength * (STIFFNESS * gap + DAMPING * closing), strength);
    }

    /** The pull of a spring link: the force it stores at this gap and rate, discharged. */
    public static double spring(double strength, double gap, double closing, double rate) {
        return stretch(strength, springForce(gap, rate), closing);
    }

    /**
     * The force a stored spring discharges this tick: a share of the stored force
     * plus damping on the closing speed (ignored when not finite).
     */
    public static double stretch(double strength, double stored, double closing) {
        if (!(strength > 0.0) || !Double.isFinite(stored)) {
            return 0.0;
        }
        // The stored force is not multiplied by strength; only the damping term is. A non-finite
        // closing speed drops the damping term. Example: stored 10, strength 1 and closing 0 give
        // 8, which is clamped to 6.
        return limit(SPRING_SHARE * stored
                + strength * DAMPING * (Double.isFinite(closing) ? closing : 0.0), strength);
    }

    /** The pull for any reading. A gap that is not finite gives no pull. */
    public static double of(LinkKind.Reading reading, double strength, double gap, double stored, double closing) {
        if (!Double.isFinite(gap)) {
            return 0.0;
        }
        return switch (reading) {
            // Only the rope path checks closing here, because stretch makes its own check.
            case GAP -> rope(strength, gap, Double.isFinite(closing) ? closing : 0.0);
            case STRETCH -> stretch(strength, stored, closing);
            // Any other reading kind gives no pull.
            default -> 0.0;
        };
    }

    /** The spring force stored at {@code gap}; a negative rate stores nothing. */
    public static double springForce(double gap, double rate) {
        // Only the rate is floored, so a negative gap still gives a negative force. Example: gap
        // 0.1 and rate 1 give 7.25.
        return SPRING_RATE * Math.max(0.0, rate) * gap;
    }

    /** The stored force at which a link of this gap snaps. */
    public static double snapLength(double gap) {
        return gap * 4.0 + 2.0;
    }

    /** How far a stored force has gone toward {@link #snapLength}. */
    public static double snapShare(double stored, double gap) {
        double length = snapLength(gap);
        // A snap length of zero or less, which happens at a gap of -0.5 or below, reports zero
        // instead of dividing. A negative stored force counts as zero. Example: gap 1 gives length
        // 6, and stored 4.2 then gives 0.7, the SNAP_WARN level.
        return length > 0.0 ? Math.max(0.0, stored) / length : 0.0;
    }

    /** Clamps {@code value} to {@link #LIMIT} times {@code strength}; non-finite gives zero. */
    static double limit(double value, double strength) {
        double cap = LIMIT * strength;
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(-cap, Math.min(cap, value));
    }
}
