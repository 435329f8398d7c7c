/*
 * Picks the quarter a ship's bow faces by summing its thrusters' horizontal directions, weighted,
 * into four quarters from ShipFrame.quarterOf. The winning quarter must hold at least SHARE of all
 * horizontal thrust and at least MIN_PROPELLERS thrusters that are mostly horizontal, or the guess
 * is -1.
 */
package com.alsator.battle.core;

import java.util.List;

/**
 * Guesses the quarter of the ship that is its bow from the horizontal direction of its
 * thrusters.
 */
public final class BowGuess {

	/** The share of the horizontal thrust that has to sit in one quarter. */
	public static final double SHARE = 0.7;

	/** The mostly horizontal thrusters that have to point into the winning quarter. */
	public static final int MIN_PROPELLERS = 2;

	/** How large the horizontal part of a thruster's direction has to be for it to count as a propeller. */
	public static final double HORIZONTAL_FRACTION = 45 / 90d;

	public record Thrust(double x, double y, double z, double weight) {}

	private BowGuess() {
	}

	/** @return the bow's quarter, or {@code -1} when the thrusters do not agree on one. */
	public static int guess(List<Thrust> list) {
		double[] sum = new double[4];
		int[] propellers = new int[4];
		double total = 0d;
		for (Thrust thrust : list) {
			double length = Math.sqrt(thrust.x() * thrust.x() + thrust.y() * thrust.y() + thrust.z() * thrust.z());
			double weight = Math.max(0d, thrust.weight());
			// Zero-length directions and non-positive weights contribute nothing.
			if (length < 1e-9 || weight <= 0d) {
				continue;
			}
			double x = thrust.x() / length;
			double z = thrust.z() / length;
			// The horizontal part of the unit direction; purely vertical thrust has no quarter.
			double horizontal = Math.sqrt(x * x + z * z);
			if (horizontal < 1e-9) {
				continue;
			}
			int quarter = ShipFrame.quarterOf(x, z);
			sum[quarter] += horizontal * weight;
			total += horizontal * weight;
			// A unit direction with horizontal part at least 0.5 lies within 60 degrees of the
			// horizontal plane.
			if (horizontal >= HORIZONTAL_FRACTION) {
				propellers[quarter]++;
			}
		}
		if (total <= 0d) {
			return -1;
		}
		int quarter = 0;
		for (int i = 1; i < 4; i++) {
			// The strict comparison keeps the lowest index on a tie.
			if (sum[i] > sum[quarter]) {
				quarter = i;
			}
		}
		// For example sums of 8 and 2 with total 10 give 0.8, which passes the 0.7 share if that
		// quarter also has two propellers.
		return sum[quarter] >= SHARE * total && propellers[quarter] >= MIN_PROPELLERS ? quarter : -1;
	}
}
