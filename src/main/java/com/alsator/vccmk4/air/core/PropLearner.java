/*
 * Counts ticks at an unchanged applied RPM and runs of rising thrust, and uses them to decide
 * which readings are steady enough to commit. The surface ratio is learned from any reading above
 * MIN_RPM. The sign comes from a held reading or a run of rises. Gain and flow come only from held
 * readings that agree with the committed sign. The return of observe tells the caller when to
 * save.
 */
package com.alsator.vccmk4.air.core;

/**
 * Learns a prop's thrust sign, thrust gain, flow and surface ratio per
 * applied RPM from its readings, committing values only from steady
 * readings.
 */
public final class PropLearner {

	/** Below this many applied RPM a reading says nothing about the prop. */
	public static final int MIN_RPM = 2;

	/** Relative difference within which two thrust readings count as steady. */
	static final double STEADY = 0.005;

	/** Ticks the applied RPM must stay unchanged before a steady reading counts as held. */
	static final int HOLD_TICKS = 3;

	/** Held opposing readings needed to overturn a committed sign. */
	static final int SIGN_READINGS = 10;

	/** Consecutive rising readings that can commit the first sign without a held reading. */
	static final int RISE_READINGS = 2;

	/** Relative growth over the previous thrust reading that counts as a rise. */
	static final double RISE = 1.001;

	/** Thrust below this is treated as zero. */
	static final double NO_THRUST = 1e-4;

	static final double SAVE_SHARE = 0.05;

	/** True once a gain has been committed. */
	public boolean known() {return Double.isFinite(gain);}

	/** Committed |thrust| per |rpm|, NaN until committed. */
	public double gain = Double.NaN;

	/** Committed |flow| per |rpm|, NaN until committed. */
	public double flow = Double.NaN;

	/** Committed |surface flow| per |rpm|, NaN until committed. */
	public double ratio = Double.NaN;

	/** Committed thrust sign (+1/-1): whether more rpm is more thrust. */
	public int sign = 1;

	/** True once a sign has been committed. */
	public boolean signSeen;

	private int lastApplied;

	/**
	 * Readings in a row whose applied RPM equalled the previous one, capped at 1000.
	 */
	private int still;

	private double lastThrust = Double.NaN;

	private int against;

	/**
	 * Unchanged-RPM readings in a row whose thrust grew past RISE times the previous thrust plus
	 * NO_THRUST.
	 */
	private int rising;

	/**
	 * Feed one reading. Returns true when a learned value changed enough to
	 * be worth saving.
	 */
	public boolean observe(int appliedRpm, double thrust, double signedSurfaceFlow, double surfaceFlow) {
		still = appliedRpm == lastApplied ? Math.min(still + 1, 1000) : 0;
		lastApplied = appliedRpm;
		double prevThrust = lastThrust;
		lastThrust = thrust;
		rising = still >= 1 && Double.isFinite(prevThrust) && Double.isFinite(thrust)
				&& Math.abs(thrust) > RISE * Math.abs(prevThrust) + NO_THRUST
				? Math.min(rising + 1, 1000) : 0;
		// The counters above are updated before this check, so readings below MIN_RPM still break
		// or extend a hold.
		if (Math.abs(appliedRpm) < MIN_RPM) return false;
		boolean committed = false;

		// The ratio is learned from the surface flow regardless of thrust.
		if (Double.isFinite(surfaceFlow) && Math.abs(surfaceFlow) > 0.5) {
			double r = Math.abs(surfaceFlow) / Math.abs(appliedRpm);
			// ratio always takes the new value but flags a save only when it moves by more than
			// 1%, so slow drift is stored without being reported.
			if (!Double.isFinite(ratio) || Math.abs(r - ratio) > 0.01 * r) committed = true;
			ratio = r;
		}
		if (!Double.isFinite(thrust) || Math.abs(thrust) < NO_THRUST) return committed;

		// Example of a held reading: rpm 100 on four readings in a row, with thrust 50 and then
		// 50.2; the change of 0.2 is within 0.005 × 50.2 ≈ 0.25.
		int s = thrust * appliedRpm > 0 ? 1 : -1;
		// A held reading: same rpm for HOLD_TICKS and thrust unchanged within STEADY.
		boolean held = still >= HOLD_TICKS && Double.isFinite(prevThrust)
				&& Math.abs(thrust - prevThrust) <= STEADY * Math.abs(thrust);
		if (!signSeen) {
			// The first sign may come from a held reading or from a run of rises.
			if (!held && rising < RISE_READINGS) return committed;
			sign = s;
			signSeen = true;
			against = 0;
			committed = true;
		} else if (s != sign) {
			// Only repeated held opposing readings overturn a committed sign.
			if (held && ++against >= SIGN_READINGS) {
				sign = s;
				against = 0;
				committed = true;
			}
			// Opposing readings return here, so they never change gain or flow; an unheld one
			// leaves the against count as it is.
			return committed;
		} else if (held) against = 0;

		// Gain and flow are learned only from held readings.
		if (!held) return committed;
		double g = Math.abs(thrust) / Math.abs(appliedRpm);
		// Example: thrust 50.2 at rpm 100 gives a gain of 0.502; a save is flagged only when that
		// differs from the old gain by more than 5%.
		if (!known() || Math.abs(g - gain) > SAVE_SHARE * g) committed = true;
		gain = g;
		// A change in flow never sets committed, so it is saved only together with another change.
		if (Double.isFinite(signedSurfaceFlow) && Math.abs(signedSurfaceFlow) > 1e-6)
			flow = Math.abs(signedSurfaceFlow) / Math.abs(appliedRpm);
		return committed;
	}

	/** Rebuild from saved values. */
	public static PropLearner restored(int sign, double gain, double flow, double ratio) {
		PropLearner l = new PropLearner();
		l.sign = sign < 0 ? -1 : 1;
		// A restored learner counts its sign as already seen, so flipping it takes SIGN_READINGS
		// held opposing readings; non-positive or non-finite values come back as NaN.
		l.signSeen = true;
		l.gain = gain > 0 && Double.isFinite(gain) ? gain : Double.NaN;
		l.flow = flow > 0 && Double.isFinite(flow) ? flow : Double.NaN;
		l.ratio = ratio > 0 && Double.isFinite(ratio) ? ratio : Double.NaN;
		return l;
	}
}
