/*
 * Converts the crown's stud positions from model pixels into block-relative points for a placement
 * side, chooses which stud a cord lands on, and shares intake between the two studs. attachPoint
 * and bayCentre both go through turn, and nearerStud compares distances to those rotated points.
 */
package com.alsator.chunkloader.core;

/**
 * The two stud landings on the crown cap. Authored in the model's
 * pixel coordinates and converted here to block units, rotated by the
 * number of quarter turns of the placement side.
 */
public final class CrownStuds {
	private CrownStuds() {
	}

	/** Stud X positions (model pixels). */
	public static final double STUD_A_X = 5.6;
	public static final double STUD_B_X = 10.4;
	public static final double STUD_Y = 6.3;
	/** Where the cord leaves the cap (the stud's Z). */
	public static final double CAP_Z = 0.05;

	/** Quarter turns for each placement side. */
	public static int turnsFor(String facing) {
		return switch (facing) {
			case "west" -> 1;
			case "north" -> 2;
			case "east" -> 3;
			default -> 0;
		};
	}

	/** The stud's attachment in block units for a seat side. */
	public static double[] attachPoint(int turns, int stud) {
		return turn(stud == 1 ? STUD_B_X : STUD_A_X, STUD_Y,
				CAP_Z, turns);
	}

	/** The point midway between the studs. */
	public static double[] bayCentre(int turns) {
		return turn(8, STUD_Y, CAP_Z, turns);
	}

	private static double[] turn(double px, double y, double z, int turns) {
		// Each point is centred on the block middle, then (u, w) maps to (-w, u) once per quarter
		// turn; floorMod makes -1 turns act as 3. Stud A at 0 turns lands at (0.35, 0.39375,
		// 0.003125), and one turn moves it to (0.996875, 0.39375, 0.35).
		double u = px / 16.0 - 0.5;
		double w = z / 16.0 - 0.5;
		int t = Math.floorMod(turns, 4);
		for (int i = 0; i < t; i++) {
			double nu = -w;
			w = u;
			u = nu;
		}
		return new double[] { u + 0.5, y / 16.0, w + 0.5 };
	}

	/**
	 * Picks the stud a cord from the given block offset lands on.
	 *
	 * @return -1 when neither stud is wired, the only wired stud when
	 * just one is, else 0/1 for the stud nearer to the offset
	 */
	public static int nearerStud(int turns, double stationX, double stationZ,
			boolean wiredA, boolean wiredB) {
		if (!wiredA && !wiredB) {
			return -1;
		}
		if (wiredA != wiredB) {
			return wiredA ? 0 : 1;
		}
		double[] pa = attachPoint(turns, 0);
		double[] pb = attachPoint(turns, 1);
		// Adding 0.5 aims at the station block's centre. A tie goes to stud A, because the
		// comparison is strict.
		double da = sq(stationX + 0.5 - pa[0]) + sq(stationZ + 0.5 - pa[2]);
		return sq(stationX + 0.5 - pb[0]) + sq(stationZ + 0.5 - pb[2]) < da ? 1 : 0;
	}

	private static double sq(double v) {
		return v * v;
	}

	/**
	 * Splits the total intake between the wired studs: stud A takes
	 * up to its rating first, stud B up to its rating from the rest.
	 */
	public static int[] split(int total, int ratingA, int ratingB, boolean wiredA, boolean wiredB) {
		int n = Math.max(0, total);
		// Example: a total of 300 with both studs wired at rating 200 gives {200, 100}. With A
		// unwired, B takes min(300, 200) = 200. Negative totals and ratings count as zero.
		int a = wiredA ? Math.min(n, Math.max(0, ratingA)) : 0;
		int b = wiredB ? Math.min(n - a, Math.max(0, ratingB)) : 0;
		return new int[] { a, b };
	}
}
