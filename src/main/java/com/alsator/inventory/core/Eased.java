/*
 * Smoothly moves a value toward a target that can change at any time. Each result is computed from
 * the time the caller passes in, not from how often it is called.
 */
package com.alsator.inventory.core;

/**
 * A value eased toward its target with a smoothstep over a set duration, as a pure
 * function of the query time.
 */
public final class Eased {
	private float from, to, value;
	private double start;
	private boolean set;

	/**
	 * The value at {@code now}: eases toward {@code target} over {@code seconds}. The first
	 * call adopts the target outright, and a new target restarts the ease from the
	 * current value.
	 */
	public float at(float target, double now, float seconds) {
		// A NaN value also restarts the ease, so one NaN result doesn't persist.
		if (!set || Float.isNaN(value)) {
			from = to = value = target;
			start = now;
			set = true;
			return value;
		}
		if (target != to) {
			from = value;
			to = target;
			start = now;
		}
		double t = seconds <= 0 ? 1 : Math.max(0, Math.min(1, (now - start) / seconds));
		// Smoothstep 3t² - 2t³: t = 0.25 gives 0.15625 of the way, and t = 0.5 gives half.
		value = (float) (from + (to - from) * (t * t * (3 - 2 * t)));
		return value;
	}

	/** The last value returned (0 until first asked). */
	public float value() {
		return value;
	}

	/** Whether anything has been asked yet. */
	public boolean isSet() {
		return set;
	}
}
