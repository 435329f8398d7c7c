/*
 * Maps ship state onto the comparator's 0 to 15 range: integrity falls as current grows against
 * max, the under-fire reading is on or off, and the guns reading counts armed weapons. bridge
 * chooses among them by the mode constants.
 */
package com.alsator.battle.core;

/**
 * The comparator's readings, from 0 to 15, and the bridge that picks one by mode.
 */
public final class ComparatorScale {

	public static final int MODE_INTEGRITY = 0;
	public static final int MODE_UNDER_FIRE = 1;
	public static final int MODE_GUNS_READY = 2;

	/** How long after the last hit the ship counts as under fire, in ticks. */
	public static final long UNDER_FIRE_TICKS = 200L;

	private ComparatorScale() {
	}

	/**
	 * 15 less one for every percent {@code current} is of {@code max}, down to 0. {@code max <= 0}
	 * and {@code current <= 0} read 15.
	 */
	public static int integrity(int current, int max) {
		if (max <= 0 || current <= 0) {
			return 15;
		}
		// The 100L product avoids int overflow; for example 5 of 100 reads 10, and 15 percent or
		// more reads 0.
		return 15 - (int) Math.min(15, 100L * current / max);
	}

	/** Full for {@link #UNDER_FIRE_TICKS} after the last hit, zero after that; a negative {@code sinceTicks} reads zero. */
	public static int underFire(long sinceTicks) {
		// For example 199 ticks after a hit still reads 15, 200 reads 0.
		return sinceTicks >= 0 && sinceTicks < UNDER_FIRE_TICKS ? 15 : 0;
	}

	/** Armed weapons, clamped to 0..15. */
	public static int gunsReady(int armed) {
		return Math.max(0, Math.min(15, armed));
	}

	/** The reading for the given mode; an unknown mode reads as integrity. */
	public static int bridge(int mode, int integrityCurrent, int integrityMax, long sinceTicks, int armed) {
		return switch (mode) {
			case MODE_UNDER_FIRE -> underFire(sinceTicks);
			case MODE_GUNS_READY -> gunsReady(armed);
			// Any mode other than the two listed falls through to integrity.
			default -> integrity(integrityCurrent, integrityMax);
		};
	}

	/** The comparator step nearest to {@code current} out of {@code max}; 0 when either is not positive. */
	public static int marker(int current, int max) {
		// Math.round rounds halves up, so 7 of 10 gives 10.5 and reads 11; current above max can
		// exceed 15.
		return max <= 0 || current <= 0 ? 0 : (int) Math.round(15.0 * current / max);
	}

}
