/*
 * Projects a world position onto a PathSpline's stored samples and reports the arc length of the
 * nearest horizontal point, with its distance, signed side offset and height difference. Both
 * entry points pick the nearest sample by squared horizontal distance and pass it to refine, which
 * projects onto the two segments touching that sample. result then evaluates the interpolated
 * spline at the chosen arc length.
 */
package com.alsator.surveyor.core;

/**
 * Snaps a 3D position onto a {@link PathSpline}. {@link #global} searches every sample, filtered
 * by distance, height and heading; {@link #window} searches only the samples around a known arc
 * length. The nearest sample is then refined onto its two adjacent segments.
 */
public final class PathProjection
{
	private PathProjection() {}

	/**
	 * distance is horizontal only, lateral is positive to the right of the direction of travel,
	 * and dy is the query height minus the spline height; found is false only for NONE.
	 */
	public record Result(double s, double distance, double lateral, double dy, boolean found)
	{
		public static final Result NONE = new Result(0, Double.POSITIVE_INFINITY, 0, 0, false);
	}

	/** Search only {@code centerS−behind .. centerS+ahead} (arc lengths) — constant cost. */
	public static Result window(PathSpline s, double x, double y, double z,
		double centerS, double behind, double ahead)
	{
		int n = s.sampleCount();
		if (n == 0) return Result.NONE;
		if (n == 1) return result(s, 0, 0, x, y, z);

		double step = s.step();
		int lo, hi;
		if (s.closed()) {
			// On a loop the indices may fall below zero or past n, and closest maps them back with
			// floorMod so a window can span the seam: step 0.25, centerS 1 and behind 2 give lo =
			// -4.
			lo = (int) Math.floor((centerS - behind) / step);
			hi = (int) Math.ceil((centerS + ahead) / step);
			// A window wider than the loop covers every sample once.
			if (hi - lo >= n) {
				lo = 0;
				hi = n - 1;
			}
		} else {
			lo = (int) Math.floor((centerS - behind) / step);
			hi = (int) Math.ceil((centerS + ahead) / step);
			// If the window lies wholly beyond one end of an open path, lo ends up above hi and
			// closest returns NONE.
			lo = Math.max(0, lo);
			hi = Math.min(n - 1, hi);
		}
		return closest(s, x, y, z, lo, hi);
	}

	/**
	 * The nearest sample within {@code maxDist} horizontally and {@code allowDy} vertically whose
	 * tangent lies within {@code alignDeg} of {@code (dirX, dirZ)}. A zero direction skips the
	 * heading test. Returns {@link Result#NONE} if no sample qualifies.
	 */
	public static Result global(PathSpline s, double x, double y, double z,
		double dirX, double dirZ, double maxDist, double allowDy, double alignDeg)
	{
		int n = s.sampleCount();
		if (n == 0) return Result.NONE;
		double dl = Math.sqrt(dirX * dirX + dirZ * dirZ);
		boolean skipAlign = dl < 1.0e-9;
		double minDot = Math.cos(Math.toRadians(alignDeg));

		int arc = -1;
		// Seeding the best distance with maxDist squared makes the radius part of the search; <=
		// lets a sample exactly at maxDist qualify, and on ties the later sample wins.
		double arcD2 = maxDist * maxDist;
		for (int i = 0; i < n; ++i) {
			if (Math.abs(s.sampleY(i) - y) > allowDy) continue;
			if (!skipAlign && (s.tangentX(i) * dirX + s.tangentZ(i) * dirZ) / dl < minDot) continue;
			double dx = x - s.sampleX(i), dz = z - s.sampleZ(i);
			double d2 = dx * dx + dz * dz;
			if (d2 <= arcD2) {
				arcD2 = d2;
				arc = i;
			}
		}
		return arc < 0 ? Result.NONE : refine(s, arc, x, y, z);
	}

	private static Result closest(PathSpline s, double x, double y, double z, int lo, int hi)
	{
		int n = s.sampleCount();
		int best = -1;
		double bestD2 = Double.POSITIVE_INFINITY;
		for (int raw = lo; raw <= hi; ++raw) {
			int i = s.closed() ? Math.floorMod(raw, n) : raw;
			double dx = x - s.sampleX(i), dz = z - s.sampleZ(i);
			double d2 = dx * dx + dz * dz;
			if (d2 < bestD2) {
				bestD2 = d2;
				best = i;
			}
		}
		return best < 0 ? Result.NONE : refine(s, best, x, y, z);
	}

	private static Result refine(PathSpline s, int arc, double x, double y, double z)
	{
		int n = s.sampleCount();
		double bestS = s.sampleS(arc);
		double bestD2 = sq(s.sampleX(arc) - x) + sq(s.sampleZ(arc) - z);
		// For each neighbouring segment the clamped parameter t gives s = sampleS(a) + t*step,
		// e.g. a = 4, step 0.25, t = 0.4 gives 1.1; on a loop the segment from n-1 to 0 can reach
		// length, which wrap folds to 0.
		for (int side = -1; side <= 1; side += 2) {
			int j = arc + side;
			if (s.closed()) j = Math.floorMod(j, n);
			else if (j < 0 || j >= n) continue;

			int a = side < 0 ? j : arc;
			int b = side < 0 ? arc : j;
			double ax = s.sampleX(a), az = s.sampleZ(a);
			double ux = s.sampleX(b) - ax, uz = s.sampleZ(b) - az;
			double den = ux * ux + uz * uz;
			if (den < 1.0e-12) continue;
			double t = ((x - ax) * ux + (z - az) * uz) / den;
			t = Math.max(0, Math.min(1, t));
			double px = ax + ux * t, pz = az + uz * t;
			double d2 = sq(px - x) + sq(pz - z);
			if (d2 < bestD2) {
				bestD2 = d2;
				bestS = s.sampleS(a) + t * s.step();
			}
		}
		return result(s, 0, s.wrap(bestS), x, y, z);
	}

	/** Builds the result for the spline point at arc length {@code s}; {@code idx0} is unused. */
	private static Result result(PathSpline sp, int idx0, double s, double x, double y, double z)
	{
		double cx = sp.x(s), cz = sp.z(s);
		double[] t = sp.tangent(s);
		double vx = x - cx, vz = z - cz;
		// Signed offset along the normal (-tz, tx).
		double side = vx * -t[1] + vz * t[0];
		// For a northward tangent (0,-1) the normal points east, so a point right of travel gets a
		// positive lateral.
		return new Result(s, Math.sqrt(vx * vx + vz * vz), side, y - sp.y(s), true);
	}

	private static double sq(double v) { return v * v; }
}
