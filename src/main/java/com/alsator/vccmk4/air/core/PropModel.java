/*
 * Converts between thrust and shaft rpm with a linear law offset by a one-sided idle slip. rpmFor
 * inverts force until maxRpm clamps it, and maxForce is force at the ceiling.
 */
package com.alsator.vccmk4.air.core;

/**
 * Pure math mapping between prop thrust and shaft RPM. Thrust is
 * {@code gain × scalar × (|rpm| − slip)}, where the slip is the idle point
 * {@code idle / damp}; below it the prop gives no force.
 */
public final class PropModel {

	/** Default RPM ceiling. */
	public static final double DEFAULT_MAX_RPM = 256.0;

	private PropModel() {}

	/**
	 * Shaft rpm whose prop thrust matches {@code thrust}, including the idle slip.
	 * @param thrust desired force
	 * @param gain thrust per rpm per unit scalar
	 * @param damp divisor turning idle into a slip in rpm
	 * @param idle idle thrust
	 * @param scalar thrust scalar of the prop
	 * @param maxRpm the result's magnitude is clamped here
	 * @return signed rpm, or {@code 0} when there is no thrust to give or no authority
	 */
	public static double rpmFor(double thrust, double gain, double damp, double idle, double scalar,
	                            double maxRpm) {
		if (!(gain > 0) || !(scalar > 0) || !Double.isFinite(thrust) || Math.abs(thrust) < 1e-9) return 0.0;
		int sign = thrust > 0 ? 1 : -1;
		// Example: thrust 10, gain 0.5, scalar 2, idle 4 and damp 2 give 10 / 1 + 2 = 12 rpm, and
		// force at 12 rpm returns 10 again.
		double needed = Math.abs(thrust) / (gain * scalar) + slip(sign, damp, idle);
		// Once needed passes maxRpm the result is capped, so force at that rpm falls short of
		// thrust by the gap maxForce shows.
		return sign * Math.min(maxRpm, needed);
	}

	/**
	 * Thrust the prop produces when driven at {@code rpm}; zero below the slip.
	 */
	public static double force(double rpm, double gain, double damp, double idle, double scalar) {
		if (!(gain > 0) || !(scalar > 0) || !Double.isFinite(rpm) || rpm == 0.0) return 0.0;
		int sign = rpm > 0 ? 1 : -1;
		return sign * gain * scalar * Math.max(0.0, Math.abs(rpm) - slip(sign, damp, idle));
	}

	/**
	 * Magnitude of the thrust the prop produces at {@code maxRpm} in direction {@code sign}.
	 */
	public static double maxForce(int sign, double gain, double damp, double idle, double scalar, double maxRpm) {
		if (gain > 0 && scalar > 0) {
			return gain * scalar * Math.max(0.0, maxRpm - slip(sign, damp, idle));
		}
		return 0.0;
	}

	/** RPM below which the prop gives no force in direction {@code sign}. */
	static double slip(int sign, double damp, double idle) {
		// A positive idle slips only forward rpm and a negative idle only astern rpm; a damp at or
		// near zero gives no slip.
		double t0 = sign > 0 ? idle : -idle;
		return damp > 1e-9 && t0 > 0 && Double.isFinite(t0) ? t0 / damp : 0.0;
	}
}
