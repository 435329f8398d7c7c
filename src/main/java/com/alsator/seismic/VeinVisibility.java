/*
 * Pure functions that turn timers and distance into a brightness between 0 and 1 for drawing a
 * vein. sheetDelay spaces the unveiling of a batch of veins. reveal, proximity, overview and
 * retire each give a factor from their own clock or distance, and target multiplies them. ease is
 * applied once per frame to move the shown value toward that target. smooth and smoother shape
 * every fade so none starts or stops abruptly.
 */
package com.alsator.seismic;

/**
 * How plainly a vein is drawn, as a function of its age, its distance, and whether it has been retired.
 *
 * <p>
 * {@link #target} combines the reveal, the stronger of proximity and overview, and the retire into one brightness;
 * {@link #ease} moves the displayed value toward it one frame at a time.
 * </p>
 */
public final class VeinVisibility {

    /** Within this distance a vein has full proximity. */
    public static final double NEAR = 16.0;

    /** At or beyond this distance proximity gives nothing. */
    public static final double FAR = 32.0;

    /** Ticks the overview lasts. */
    public static final int OVERVIEW_TICKS = 100;

    /** Overview delay for a vein at distance zero; farther veins begin fading sooner. */
    public static final double STAGGER_TICKS = 30.0;

    /** Distance at which the overview delay reaches zero. */
    public static final double STAGGER_SPAN = 64.0;

    /** Ticks a fade takes. */
    public static final double FADE_TICKS = 30.0;

    /** Ticks a reveal takes to reach full strength. */
    public static final double RISE_TICKS = 3.0;

    /** Ticks a collection flash lasts. */
    public static final double FLASH_TICKS = 10.0;

    /** Ticks a retired vein takes to fade out. */
    public static final double RETIRE_TICKS = 20.0;

    /** One frame's weight on the way up. */
    public static final double EASE_UP = 0.45;

    /** One frame's weight on the way down. */
    public static final double EASE_DOWN = 0.14;

    /** Below this a figure counts as gone. */
    public static final double GONE = 0.01;

    /** The longest gap between two neighbouring arrivals. */
    public static final double SHEET_TICKS = 8.0;

    /** The widest a whole arrival set's stagger is allowed to be. */
    public static final double SHEETS_SPAN = 32.0;

    private VeinVisibility() {
    }

    /**
     * Stagger an arrival set over a bounded span, spacing arrivals {@code min(SHEET_TICKS, SHEETS_SPAN / (size - 1))}
     * ticks apart.
     *
     * @param rank   the vein's place in the set, zero first
     * @return whole ticks the vein waits before it unveils
     */
    public static int sheetDelay(int rank, int size) {

        // A lone vein, or the first in a set, waits nothing.
        if (size <= 1 || rank <= 0) {
            return 0;
        }
        // Example: size 3 gives a gap of 8, so rank 2 waits 16; size 9 gives a gap of 4, so rank 8
        // waits 32, and a set never spans more than SHEETS_SPAN.
        double gap = Math.min(SHEET_TICKS, SHEETS_SPAN / (size - 1));
        return (int) Math.round(Math.min(rank, size - 1) * gap);
    }

    /**
     * @return {@code 1} up close, {@code 0} far, eased across the band so no vein winks in between
     */
    public static double proximity(double blocks) {

        // Written as a negated test, so NaN counts as near and yields 1.
        if (!(blocks > NEAR)) {
            return 1.0;
        }
        if (blocks >= FAR) {
            return 0.0;
        }
        // Example: 24 blocks gives t = 0.5, and smoother(0.5) = 0.5.
        return smoother((FAR - blocks) / (FAR - NEAR));
    }

    /**
     * {@code 1} until a distance-dependent delay has passed on the stagger clock, then fading to {@code 0} over
     * {@link #STAGGER_TICKS}; nearer veins hold longer.
     */
    public static double overview(double stagger, double distance) {

        // The delay falls linearly: distance 0 waits 30 ticks, 32 waits 15, and 64 or more waits
        // none; a negative distance counts as 0.
        double delay = STAGGER_TICKS * clamp(1.0 - Math.max(0.0, distance) / STAGGER_SPAN);
        double eased = (stagger - delay) / STAGGER_TICKS;
        // Example: distance 32 and stagger 30 give eased 0.5 and a result of 0.5.
        return eased <= 0.0 ? 1.0 : 1.0 - smooth(Math.min(1.0, eased));
    }

    /**
     * A vein's presence: {@code 0} before it has been seen, rising smoothly to {@code 1} over {@link #RISE_TICKS}.
     */
    public static double reveal(double ticksSinceSeen) {
        // Example: 1.5 ticks gives smooth(0.5) = 0.5.
        return ticksSinceSeen <= 0.0 ? 0.0 : smooth(Math.min(1.0, ticksSinceSeen / RISE_TICKS));
    }

    /**
     * A collection flash: near {@code 1} as it begins, easing to {@code 0} over {@link #FLASH_TICKS}, zero outside.
     */
    public static double flash(double ticksSinceCollected) {

        if (ticksSinceCollected <= 0.0 || ticksSinceCollected >= FLASH_TICKS) {
            return 0.0;
        }
        return 1.0 - smooth(ticksSinceCollected / FLASH_TICKS);
    }

    /**
     * {@code 1} until the retire begins, then fading to {@code 0} over {@link #RETIRE_TICKS}.
     *
     * @param ticksSinceRetired   ticks since the vein was retired
     */
    public static double retire(double ticksSinceRetired) {
        // NaN or non-positive ticks keep the vein fully shown.
        if (!(ticksSinceRetired > 0.0)) {
            return 1.0;
        }
        return 1.0 - smooth(Math.min(1.0, ticksSinceRetired / RETIRE_TICKS));
    }

    /**
     * A vein's target brightness: its reveal times the brighter of proximity and overview, times its retire.
     *
     * @return the brightness the displayed value eases toward
     */
    public static double target(double ticksSinceSeen, double stagger, double distance, double ticksSinceSurveyed) {
        // The max lets either a near vein or one still in its overview stay lit; the reveal and
        // retire factors can only dim it.
        return reveal(ticksSinceSeen) * Math.max(proximity(distance), overview(stagger, distance))
               * retire(ticksSinceSurveyed);
    }

    /**
     * One frame toward the target: quick up, slow down.
     */
    public static double ease(double shown, double target) {
        // Example: from 0 toward 1, one frame gives 0.45; from 1 toward 0, it gives 0.86.
        return shown + (target - shown) * (target > shown ? EASE_UP : EASE_DOWN);
    }

    private static double clamp(double t) {
        return Math.max(0.0, Math.min(1.0, t));
    }

    static double smooth(double t) {
        t = clamp(t);
        /* smoothstep: zero slope at both ends */
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Quintic smootherstep.
     */
    static double smoother(double t) {
        t = clamp(t);
        // Equals 6t^5 - 15t^4 + 10t^3, with zero first and second derivatives at both ends.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }
}
