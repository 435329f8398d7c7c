/*
 * Holds one lever position and moves it tick by tick. update turns a held direction into notch
 * jumps, dwells and ramps. ring and set place the lever directly. notch, nearest and label read
 * the position back. detent and lastDir carry a hold from one update to the next, and rings counts
 * every landing on a notch.
 */
package com.alsator.vccmk4.air.core;

/**
 * The engine-control lever: one signed position in [&#8722;1, +1] with
 * named notches.
 *
 * <p>Two inputs move it:
 * <ul>
 *   <li><em>Held</em> ({@link #update}): a new hold jumps to the next notch
 *       in its direction and dwells there for {@link #DETENT_TICKS} ticks;
 *       while still held the lever then ramps at {@link #RATE} per tick,
 *       stopping and dwelling again at each notch it reaches.</li>
 *   <li><em>Rung</em> ({@link #ring}): jumps straight to a notch and starts
 *       the dwell.</li>
 * </ul>
 */
public final class Telegraph {
	/** Lever ramp rate in position per tick. */
	public static final double RATE = 0.025;

	/** Ticks the lever dwells on a notch before a held input moves it again. */
	public static final int DETENT_TICKS = 8;

	private static final double EPS = 1e-9;

	/** The seven notches, full astern to full ahead. */
	public enum Notch {
		FULL_ASTERN(-1.00, "FULL AST"),
		HALF_ASTERN(-0.50, "HALF AST"),
		SLOW_ASTERN(-0.25, "SLOW AST"),
		STOP(0.0, "STOP"),
		SLOW(0.25, "SLOW"),
		HALF(0.50, "HALF"),
		FULL(1.00, "FULL");
		public final double value;
		public final String label;

		Notch(double value, String label) {
			this.value = value;
			this.label = label;
		}

		public static Notch byOrdinal(int i) {
			Notch[] v = values();
			// An out-of-range ordinal falls back to STOP instead of failing.
			return i >= 0 && i < v.length ? v[i] : STOP;
		}
	}

	private double position;
	/// Ticks remaining before a held input moves the lever again.
	private int detent;
	/// Direction of the current hold, 0 when released.
	private int lastDir;
	/// How many times the lever has landed on a notch.
	private int rings;

	public double position() {
		return position;
	}

	/** The notch the lever sits ON, or {@code null} between notches. */
	public Notch notch() {
		for (Notch n : Notch.values()) if (Math.abs(n.value - position) < 1e-6) return n;
		return null;
	}

	public boolean stopped() {
		return Math.abs(position) < 1e-6;
	}

	/** How many times the lever has landed on a notch. */
	public int rings() {
		return rings;
	}

	/**
	 * Place the lever directly (no ramp, no dwell). Counts a ring when it
	 * moves onto a notch.
	 */
	public void set(double v) {
		double before = position;
		position = clamp(Double.isFinite(v) ? v : 0.0);
		detent = 0;

		// Unlike ring, set counts only a real move onto a notch, so setting the current notch
		// again adds nothing.
		if (Math.abs(before - position) > 1e-9 && notch() != null) rings++;
	}

	/**
	 * Jump to {@code target} and start the dwell; {@code null} does nothing.
	 */
	public void ring(Notch target) {
		if (target == null) return;
		position = target.value;
		// The dwell matters only while the same direction is already held; a release clears it,
		// and a new hold then jumps at once.
		detent = DETENT_TICKS;
		rings++;
	}

	/**
	 * Advance one tick with the held input {@code dir} (above 0.5 is ahead,
	 * below &#8722;0.5 astern, otherwise released) and return the position.
	 */
	public double update(double dir) {
		int sign = dir > 0.5 ? 1 : dir < -0.5 ? -1 : 0;

		if (sign == 0) {
			// Released: the next hold acts at once.
			lastDir = 0;
			// Clearing the dwell here means every fresh hold jumps a notch straight away.
			detent = 0;
			return position;
		}

		// A new hold or a change of direction jumps to the next notch and dwells.
		if (sign != lastDir) {
			lastDir = sign;
			Notch hit = nextNotch(position, sign);
			if (hit != null) {
				position = hit.value;
				rings++;
			}
			// The dwell starts even when no notch lies ahead, as when the lever is at FULL and
			// held ahead.
			detent = DETENT_TICKS;
			return position;
		}

		// Same held direction: wait out the dwell, then ramp, stopping at the next notch.
		if (detent > 0) {
			detent--;
			return position;
		}
		double next = clamp(position + sign * RATE);
		// Example: from SLOW (0.25) held ahead, after the 8 dwell ticks the lever ramps 0.025 per
		// tick and lands on HALF at the tenth ramp tick. The 1e-9 tolerance in crossing catches it
		// despite rounding in the sums.
		Notch hit = crossing(position, next, sign);
		if (hit != null) {
			next = hit.value;
			detent = DETENT_TICKS;
			rings++;
		}
		position = next;
		return position;
	}

	/**
	 * The notch strictly ahead of {@code from} in {@code dir}, or
	 * {@code null} when there is none.
	 */
	public static Notch nextNotch(double from, int dir) {
		Notch[] vals = Notch.values();
		if (dir > 0) {
			for (Notch n : vals) if (n.value > from + 1e-9) return n;
		} else {
			// Scanned from the top, so the first match astern is the nearest one.
			for (int i = vals.length - 1; i >= 0; i--) if (vals[i].value < from - 1e-9) return vals[i];
		}
		return null;
	}

	/**
	 * The first notch passed or landed on moving from {@code from} to
	 * {@code to} in {@code dir}, or {@code null}.
	 */
	static Notch crossing(double from, double to, int dir) {
		Notch[] vals = Notch.values();
		if (dir > 0) {
			for (Notch n : vals)
				if (n.value > from + 1e-9 && n.value <= to + 1e-9) return n;
		} else {
			for (int i = vals.length - 1; i >= 0; i--)
				if (vals[i].value < from - 1e-9 && vals[i].value >= to - 1e-9) return vals[i];
		}
		return null;
	}

	/**
	 * The notch nearest the lever's position; STOP wins ties.
	 */
	public Notch nearest() {
		Notch best = Notch.STOP;

		// Strict < keeps the earlier winner: ±0.125 stays STOP, 0.375 goes to SLOW and −0.375 to
		// HALF_ASTERN, the lower notch of each tie.
		for (Notch n : Notch.values()) if (Math.abs(n.value - position) < Math.abs(best.value - position)) best = n;
		return best;
	}

	/** Label of the nearest notch, with "+" or "-" when the lever is off it. */
	public String label() {
		Notch n = nearest();
		if (Math.abs(n.value - position) < 1e-6) return n.label;
		// Example: 0.3 reads SLOW+ and −0.3 reads SLOW AST-, since the mark follows the value, not
		// the ahead or astern direction.
		return n.label + (position > n.value ? '+' : '-');
	}

	private static double clamp(double v) {
		return Math.max(Notch.FULL_ASTERN.value, Math.min(Notch.FULL.value, v));
	}
}
