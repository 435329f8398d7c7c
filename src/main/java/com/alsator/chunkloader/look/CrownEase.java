/*
 * Provides stateless easing curves on input clamped to 0..1, plus a flicker driven by the tick.
 */
package com.alsator.chunkloader.look;

/**
 * Small easing kernels for the crown's animation. No dependencies,
 * no state. The ends always land exactly (clamp).
 */
public final class CrownEase {
	private CrownEase() {
	}

	public static double clamp(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	/** 0..1 progress of {@code t} inside the window [a..b]. */
	public static double seg(double t, double a, double b) {
		// A zero-width or reversed window acts as a step at b. A normal window scales linearly:
		// seg(5, 0, 10) is 0.5.
		return b > a ? clamp((t - a) / (b - a)) : (t >= b ? 1 : 0);
	}

	/** smoothstep. */
	public static double smooth(double u) {
		u = clamp(u);
		return u * u * (3 - 2 * u);
	}

	/** Springy settle: overshoots past 1 then returns. */
	public static double outBack(double u, double c) {
		u = clamp(u) - 1;
		// At u = 0 the shifted value is -1, giving 1 - (c + 1) + c = 0. At u = 1 the shifted value
		// is 0, giving exactly 1.
		return 1 + (c + 1) * u * u * u + c * u * u;
	}

	/** Fast out / soft land. */
	public static double outCubic(double u) {
		u = 1 - clamp(u);
		return 1 - u * u * u;
	}

	/** Slow in / fast out. */
	public static double inCubic(double u) {
		u = clamp(u);
		return u * u * u;
	}

	/** Bouncing landing at the end. */
	public static double outBounce(double u) {
		u = clamp(u);
		if (u < 1 / 2.75) {
			return 7.5625 * u * u;
		}
		if (u < 2 / 2.75) {
			u -= 1.5 / 2.75;
			return 7.5625 * u * u + 0.75;
		}
		if (u < 2.5 / 2.75) {
			u -= 2.25 / 2.75;
			return 7.5625 * u * u + 0.9375;
		}
		u -= 2.625 / 2.75;
		return 7.5625 * u * u + 0.984375;
	}

	/**
	 * A quasi-random flicker (two incommensurate sines), a pure
	 * function of the tick.
	 */
	public static double flicker(long round) {
		// The sine-cosine product stays within -1..1, so the result spans 0.75 to 1.0.
		return 0.75 + 0.25 * (0.5 + 0.5 * Math.sin(round * 2.1) * Math.cos(round * 0.77));
	}
}
