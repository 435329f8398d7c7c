/*
 * Sums each sample's weighted x and z extents and picks the axis that outweighs the other by
 * CLEAR. If the current facing is off that axis, it returns the quarter turns toward the end that
 * the signed sum leans to.
 */
package com.alsator.vccmk4.air.core;

import java.util.List;

/**
 * Which way the ship's nose should turn, read from weighted per-thruster
 * samples: the axis whose weighted extent clearly dominates picks the
 * direction, and the number of quarter turns from the current facing to it
 * is proposed.
 */
public final class NoseRule {
	/**
	 * One axis must outweigh the other by this ratio to count as the clear
	 * axis; otherwise no turn is proposed.
	 */
	public static final double CLEAR = 1.5;

	private NoseRule() {}

	/**
	 * Quarter turns (0-3) to apply, or {@code 0} when no turn is proposed.
	 *
	 * @param lx x component of the current facing
	 * @param lz z component of the current facing
	 * @param ignN samples; index 0 is x, index 2 is z and index 3 the weight
	 */
	public static int proposeTurns(int lx, int lz, List<double[]> ignN) {
		// Weighted sums along the x axis (fwd) and the z axis (cross).
		double fwd = 0;
		double fwdSigned = 0;
		double cross = 0;
		double crossSigned = 0;

		for (double[] n : ignN) {

			if (n == null || n.length < 4) continue;
			// A non-positive or non-finite weight, or a non-finite component, counts as zero, so
			// bad samples add nothing.
			double weight = n[3] > 0 && Double.isFinite(n[3]) ? n[3] : 0;
			double xWeight = Double.isFinite(n[0]) ? n[0] : 0;
			double zWeight = Double.isFinite(n[2]) ? n[2] : 0;
			fwd += weight * Math.abs(xWeight);
			cross += weight * Math.abs(zWeight);
			fwdSigned += weight * xWeight;
			crossSigned += weight * zWeight;
		}
		int dominant;

		// Example: fwd 3 and cross 2 give no clear axis, because 3 is not more than 1.5 × 2.
		if (fwd > CLEAR * cross && fwd > 1e-9) dominant = 1; // x axis dominates
		else if (cross > CLEAR * fwd && cross > 1e-9) dominant = 0; // z axis dominates
		else return 0; // no clear axis: no turn proposed
		// Facing either end of the dominant axis returns 0; the nose is never turned end for end.
		if (dominant != 0 ? (lx != 0) : (lz != 0)) return 0; // already facing along the dominant axis
		double v = dominant != 0 ? fwdSigned : crossSigned, w = dominant != 0 ? fwd : cross;

		if (Math.abs(v) < 1e-6 * w) return 1; // balanced about the axis: either end will do
		// quarter maps (0,−1), (1,0), (0,1) and (−1,0) to 0, 1, 2 and 3; facing (0,−1) with
		// samples leaning to +x gives 1 − 0 = 1 turn.
		return Math.floorMod(quarter(dominant != 0 ? (v > 0 ? 1 : -1) : 0, dominant != 0 ? 0 : (v > 0 ? 1 : -1))
				- quarter(lx, lz), 4);
	}

	/** Quarter-turn index (0-3) of the direction (X, Z). */
	static int quarter(int X, int Z) {
		// Z is tested first, so a diagonal facing such as (1, −1) reads as 0.
		if (Z < 0) return 0;
		if (X > 0) return 1;

		if (Z > 0) return 2;
		return 3;
	}
}
