/*
 * Computes the goggles' pose from seconds since the last flick. progress turns elapsed time into eased
 * stroke progress, path interpolates the keyed angle and stretch at that progress, and squash adds
 * a decaying wobble to the stretch after landing; pose combines the three. rest gives the settled
 * ends and lensCover the lens coverage. Everything is stateless, so callers can evaluate it every
 * frame from their own clock.
 */
package com.alsator.aviatorhelmet;

/**
 * The goggles' sweep as a pure function of time: an eased progress along a keyed
 * path of {@code [angle, stretch]}, plus a damped squash once the stroke lands.
 */
public final class GoggleMotion {

    /** Model-pixel pivot height of the goggles' hinge. */
    public static final double PIVOT_Y = 9.2;
    /** Model-pixel pivot depth of the goggles' hinge. */
    public static final double PIVOT_Z = 13.25;
    /** Degrees the lenses rise when fully up. */
    public static final double UP_ANGLE = 24.0;

    /** The stretch held through the middle of the stroke. */
    public static final double STRETCH = 0.85;
    /** The stretch left at rest when up. */
    public static final double REST_PUSH = 0.04;

    /**
     * Keys of {@code {progress, angle, stretch}}, smoothstep-eased between neighbours.
     */
    static final double[][] PATH = {
        {0.0, 0.0, 0.0},
        {0.2, 0.6, STRETCH},
        {0.8, 21.5, STRETCH},
        {1.0, UP_ANGLE, REST_PUSH}};

    /** Seconds the stroke takes. */
    public static final double STROKE_SECONDS = 0.42;
    /** Seconds after which the squash starts. */
    public static final double LAND_SECONDS = 0.39;
    /** Ticks the lens stroke locks the flick key. */
    public static final int STROKE_LOCK_TICKS = 9;

    private GoggleMotion() {}

    /** Smoothstep. */
    private static double ease(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /** The keyed path at progress {@code t} in [0,1]: {@code [angle, stretch]}. */
    public static double[] path(double t) {
        // Progress outside 0..1 is pinned to the path's ends.
        t = Math.max(0, Math.min(1, t));
        for (int i = 1; i < PATH.length; i++) {
            double[] a = PATH[i - 1];
            double[] b = PATH[i];
            // The first key at or beyond t bounds the segment, eased from the key before it. t=0.5
            // falls in 0.2..0.8 with local progress 0.5, which eases to 0.5 and gives angle
            // 0.6+20.9*0.5=11.05 and stretch 0.85.
            if (t <= b[0]) {
                double s = ease((t - a[0]) / (b[0] - a[0]));
                return new double[] {a[1] + (b[1] - a[1]) * s, a[2] + (b[2] - a[2]) * s};
            }
        }
        double[] last = PATH[PATH.length - 1];
        return new double[] {last[1], last[2]};
    }

    /** Elapsed seconds eased into progress, reversed when the goggles are going down. */
    public static double progress(boolean down, double seconds) {
        // smootherstep (6t⁵−15t⁴+10t³)
        double t = Math.max(0, Math.min(1, seconds / STROKE_SECONDS));
        // Horner form of smootherstep. A quarter of the stroke (0.105 s) gives t=0.25 and progress
        // about 0.104.
        double smooth = t * t * t * (t * (t * 6 - 15) + 10);
        // Going down runs the same path backwards, from the up end at 1 to the down end at 0.
        return down ? 1 - smooth : smooth;
    }

    /**
     * A damped oscillation on the stretch once {@link #LAND_SECONDS} have passed.
     */
    public static double squash(double sinceBump) {
        if (sinceBump < LAND_SECONDS) return 0;
        double x = sinceBump - LAND_SECONDS;
        // Six swings per second with an amplitude of 0.06 that shrinks by a factor of e every 0.07
        // s, so 0.2 s after landing it is under 0.004.
        return -0.06 * Math.sin(12 * Math.PI * x) * Math.exp(-x / 0.07);
    }

    /** The full pose: the path plus the squash on the stretch. */
    public static double[] pose(boolean down, double seconds) {
        double[] arc = path(progress(down, seconds));
        // The squash uses raw seconds in both directions. path returns a fresh array, so this
        // addition touches no shared data.
        arc[1] += squash(seconds);
        return arc;
    }

    /** The settled pose: the path at the end its direction reaches. */
    public static double[] rest(boolean down) {
        // Down rests at angle 0 and stretch 0; up rests at 24 degrees and stretch 0.04.
        return path(down ? 0 : 1);
    }

    /** How far the lens covers the view: 1 when down and settled, 0 when up. */
    public static double lensCover(boolean down, double seconds) {
        // Because progress is already reversed for down, coverage rises from 0 to 1 while the lenses come
        // down and falls from 1 to 0 while they go up.
        return 1.0 - progress(down, seconds);
    }
}
