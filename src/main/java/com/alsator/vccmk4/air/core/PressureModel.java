/*
 * Models air pressure as an exponential decay with height. The model is either assumed by sable or
 * fitted from two readings by measured. at gives the pressure at a height, and altitudeOf inverts
 * it.
 */
package com.alsator.vccmk4.air.core;

/**
 * A layered atmosphere: pressure falls exponentially with height above a
 * reference pressure {@code p0} at height {@code y0}, capped at
 * {@link #MAX_PRESSURE}.
 * @param y0 height of the reference reading
 * @param p0 pressure at {@code y0}
 * @param lapse exponential decay per block
 */
public record PressureModel(double y0, double p0, double lapse) {

	/** Default lapse per block. */
	public static final double SABLE_LAPSE = 0.004;

	/** Upper cap on the pressure {@link #at} reports. */
	public static final double MAX_PRESSURE = 1.5;

	/** Height span between two probe readings. */
	public static final double PROBE = 16.0;

	/** Assume the default lapse, with pressure 1 at {@code y0}. */
	public static PressureModel sable(double y0) {
		return new PressureModel(y0, 1.0, SABLE_LAPSE);
	}

	/**
	 * The field from two readings: pressure {@code pLo} at {@code lo} and
	 * {@code pHi} at {@code span} blocks higher. The lapse falls back to
	 * {@link #SABLE_LAPSE} when the upper reading is unusable or gives an
	 * implausible slope; the whole model falls back to {@link #sable} when
	 * the lower reading is unusable.
	 */
	public static PressureModel measured(double lo, double pLo, double pHi, double span, double y0) {
		if (pLo <= 1e-6 || !Double.isFinite(pLo) || !Double.isFinite(lo)) return sable(y0);
		double lapse = SABLE_LAPSE;
		if (pHi > 1e-6 && Double.isFinite(pHi) && span > 0) {
			// Example: pLo 1.0 and pHi 0.94 over 16 blocks give ln(1/0.94)/16 ≈ 0.00387. A slope
			// outside (1e-5, 0.1), including pressure that rises with height, keeps the default.
			double p = Math.log(pLo / pHi) / span;
			if (Double.isFinite(p) && p > 1e-5 && p < 0.1) lapse = p;
		}
		// The reference height moves to the lower reading; y0 is used only by the sable fallback.
		return new PressureModel(lo, pLo, lapse);
	}

	/**
	 * Pressure at height {@code y}, capped at {@code MAX_PRESSURE}.
	 */
	public double at(double y) {
		// Below the height where the uncapped value reaches MAX_PRESSURE, the reading stays flat
		// at the cap.
		return Math.min(MAX_PRESSURE, p0 * Math.exp(-lapse * (y - y0)));
	}

	/**
	 * Inverse: the height at which the model reads {@code pd}. NaN when
	 * {@code pd} is not positive, above {@link #MAX_PRESSURE}, or the model
	 * itself is degenerate.
	 */
	public double altitudeOf(double pd) {
		if (!(pd > 0) || pd > MAX_PRESSURE || !(lapse > 0) || !(p0 > 0)) return Double.NaN;
		// Example: sable(64) reads 0.5 at 64 + ln 2 / 0.004 ≈ 237.
		return y0 + Math.log(p0 / pd) / lapse;
	}
}
