/*
 * Builds a path from authored nodes by sampling centripetal Catmull–Rom Hermite segments densely,
 * measuring horizontal arc length over them, and resampling onto an even arc grid. The grid is
 * stored with per-sample tangents, curvature and each node's arc length. The constructor fills
 * tangents before curvature, which reads them. Queries turn an arc length into a fractional sample
 * index, wrapping on loops and clamping on open paths, and interpolate linearly between
 * neighbours. wrap, ahead and signedDelta supply the matching arc-length arithmetic.
 */
package com.alsator.surveyor.core;

import java.util.Arrays;
import java.util.List;

/**
 * Uniformly re-parameterized Catmull–Rom arc-length spline over a pathway's ordered edit nodes.
 *
 * <p>The spline is sampled on a uniform arc grid of about {@link #STEP} metres; positions,
 * tangents and curvature between samples are linearly interpolated. Open ends use reflected
 * control points. {@link #EMPTY} has no samples.
 */
public final class PathSpline
{
	/** The target spline table interval. */
	public static final double STEP = 0.25;

	/** Maximum arc length; longer paths are truncated. */
	public static final double MAX_LENGTH = 8192.0;

	private final boolean closed;
	private final int n;
	/**
	 * Arc spacing of stored samples, length divided by the interval count, so sampleS(i) is
	 * i*step.
	 */
	private final double step;
	/**
	 * Horizontal arc length, capped at MAX_LENGTH; 0 for empty or single-sample splines.
	 */
	private final double length;

	private final double[] xs, ys, zs;   // sampled position
	private final double[] txs, tzs;     // unit horizontal tangent
	private final double[] kappa;        // signed curvature
	private final double[] nodeS;        // one arc length per authored node

	private PathSpline(boolean closed, double[] xs, double[] ys, double[] zs,
		double length, double[] nodeS)
	{
		this.closed = closed;
		this.n = xs.length;
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		this.length = length;
		this.nodeS = nodeS;
		// A loop stores no duplicate seam sample, so n samples span n intervals, while an open
		// path's span n-1: length 10 with 40 closed or 41 open samples both give step 0.25.
		int segments = closed ? n : Math.max(1, n - 1);
		this.step = n <= 1 ? STEP : length / segments;
		this.txs = new double[n];
		this.tzs = new double[n];
		this.kappa = new double[n];
		// curvatures reads txs and tzs, so tangents must run first.
		tangents();
		curvatures();
	}

	/** The empty spline, without samples or nodes. */
	public static final PathSpline EMPTY =
		new PathSpline(false, new double[0], new double[0], new double[0], 0.0, new double[0]);

	public static PathSpline of(Pathway pathway)
	{
		return of(pathway.nodes(), pathway.closed());
	}
	/** Centripetal Catmull-Rom exponent. */
	static final double ALPHA = 0.5;

	/** Builds the spline and its derived tables from authored nodes. */
	public static PathSpline of(List<PathNode> nodes, boolean closed)
	{
		int nodeCount = nodes.size();
		if (nodeCount == 0) return EMPTY;
		// A single node yields an open, zero-length spline with one sample.
		if (nodeCount == 1) {
			PathNode node = nodes.get(0);
			return new PathSpline(false, new double[] {node.x()}, new double[] {node.y()},
				new double[] {node.z()}, 0, new double[] {0});
		}

		// A loop needs at least three nodes; a closed pathway of two nodes is built as an open
		// segment.
		boolean loop = closed && nodeCount >= 3;
		int segmentCount = loop ? nodeCount : nodeCount - 1;
		double[][] samples = new double[3][];
		int[] firstSample = new int[segmentCount + 1];
		int sampleCount = 0;
		double[] xs = new double[256], ys = new double[256], zs = new double[256];

		double[] previousControl = new double[3], start = new double[3], end = new double[3], nextControl = new double[3];
		double[] startTangent = new double[3], endTangent = new double[3];
		for (int segment = 0; segment < segmentCount; ++segment) {
			PathNode a = nodes.get(segment);
			PathNode b = nodes.get((segment + 1) % nodeCount);
			set(start, a);
			set(end, b);
			// At an open path's ends the missing control point is the far node mirrored through
			// the end node, which makes the end tangent equal to the chord.
			if (segment > 0 || loop) set(previousControl, nodes.get(Math.floorMod(segment - 1, nodeCount)));
			else reflect(previousControl, start, end);
			if (segment + 2 < nodeCount || loop) set(nextControl, nodes.get((segment + 2) % nodeCount));
			else reflect(nextControl, end, start);
			tangentsFor(previousControl, start, end, nextControl, startTangent, endTangent);
			// Each corner setting changes only the tangent on its own side: a's outgoing start
			// tangent and b's incoming end tangent.
			corner(a.corner(), true, start, end, startTangent);
			corner(b.corner(), false, start, end, endTangent);

			double chord = Math.sqrt(sq(end[0] - start[0]) + sq(end[2] - start[2]));
			// Eight dense samples per metre of horizontal chord, clamped to 8..4096 (a 3.2 m chord
			// gives 26); t stays below 1, so a segment's end is the next segment's first sample.
			int subdivisions = (int) Math.min(4096, Math.max(8, Math.ceil(chord * 8)));
			// Remembers where each node's segment begins so its arc length can be read once
			// lengths are measured.
			firstSample[segment] = sampleCount;
			for (int i = 0; i < subdivisions; ++i) {
				double t = i / (double) subdivisions;
				if (sampleCount >= xs.length) {
					int grown = xs.length * 2;
					xs = Arrays.copyOf(xs, grown);
					ys = Arrays.copyOf(ys, grown);
					zs = Arrays.copyOf(zs, grown);
				}
				xs[sampleCount] = hermite(start[0], startTangent[0], end[0], endTangent[0], t);
				ys[sampleCount] = hermite(start[1], startTangent[1], end[1], endTangent[1], t);
				zs[sampleCount] = hermite(start[2], startTangent[2], end[2], endTangent[2], t);
				++sampleCount;
			}
		}
		// Makes room for the final endpoint, which the segment loop never writes.
		if (sampleCount + 1 >= xs.length) {
			int grown = xs.length + 2;
			xs = Arrays.copyOf(xs, grown);
			ys = Arrays.copyOf(ys, grown);
			zs = Arrays.copyOf(zs, grown);
		}
		// On a loop the closing point is node 0 again, so the dense data ends where it began.
		PathNode last = loop ? nodes.get(0) : nodes.get(nodeCount - 1);
		xs[sampleCount] = last.x();
		ys[sampleCount] = last.y();
		zs[sampleCount] = last.z();
		++sampleCount;
		firstSample[segmentCount] = sampleCount - 1;

		double[] sampleArcLengths = new double[sampleCount];
		// Arc length uses x and z only, so climbs do not lengthen the path.
		for (int i = 1; i < sampleCount; ++i) {
			sampleArcLengths[i] = sampleArcLengths[i - 1] +
				Math.sqrt(sq(xs[i] - xs[i - 1]) + sq(zs[i] - zs[i - 1]));
		}
		// Longer paths are cut here: resampling stops at this length and later nodes get it as
		// their arc length.
		double totalLength = Math.min(sampleArcLengths[sampleCount - 1], MAX_LENGTH);
		double[] authoredArcLengths = new double[nodeCount];
		for (int i = 0; i < nodeCount; ++i)
			authoredArcLengths[i] = i < segmentCount ? Math.min(sampleArcLengths[firstSample[i]], totalLength) : totalLength;

		// Nodes that coincide horizontally collapse to one open sample at the first node, with
		// every node at arc length 0.
		if (totalLength < 1.0e-6)
			return new PathSpline(false, new double[] {nodes.get(0).x()}, new double[] {nodes.get(0).y()},
				new double[] {nodes.get(0).z()}, 0, new double[nodeCount]);

		// A whole number of intervals keeps step near STEP: 10.1 m gives round(40.4) = 40
		// intervals of 0.2525 m. A loop drops the last sample because it would repeat sample 0.
		int intervals = Math.max(1, (int) Math.round(totalLength / STEP));
		int storedSamples = loop ? intervals : intervals + 1;
		double arcStep = totalLength / intervals;
		double[] storedX = new double[storedSamples], storedY = new double[storedSamples], storedZ = new double[storedSamples];
		int sample = 0;
		// The dense pointer only moves forward because stored arc lengths rise; stopping at
		// sampleCount-2 keeps sample+1 valid, and clamping f stops the last point overshooting.
		for (int i = 0; i < storedSamples; ++i) {
			double stored = i * arcStep;
			while (sample < sampleCount - 2 && sampleArcLengths[sample + 1] < stored) ++sample;
			double span = sampleArcLengths[sample + 1] - sampleArcLengths[sample];
			double f = span < 1.0e-12 ? 0 : Math.max(0, Math.min(1, (stored - sampleArcLengths[sample]) / span));
			storedX[i] = xs[sample] + (xs[sample + 1] - xs[sample]) * f;
			storedY[i] = ys[sample] + (ys[sample + 1] - ys[sample]) * f;
			storedZ[i] = zs[sample] + (zs[sample + 1] - zs[sample]) * f;
		}

		return new PathSpline(loop, storedX, storedY, storedZ, totalLength, authoredArcLengths);
	}

	private static void set(double[] out, PathNode node)
	{
		out[0] = node.x();
		out[1] = node.y();
		out[2] = node.z();
	}

	private static void reflect(double[] out, double[] pivot, double[] neighbour)
	{
		for (int axis = 0; axis < 3; ++axis)
			out[axis] = 2 * pivot[axis] - neighbour[axis];
	}

	/** Centripetal Catmull-Rom tangents for the segment a→b, scaled to the segment's parameter span. */
	static void tangentsFor(double[] previous, double[] a, double[] b, double[] next,
		double[] startOut, double[] endOut)
	{
		// Knot spacing is distance raised to ALPHA, floored at 1e-4 so coincident points never
		// divide by zero; multiplying by current scales both tangents to the unit parameter range
		// hermite uses.
		double leading = Math.max(1.0e-4, Math.pow(dist(previous, a), ALPHA));
		double current = Math.max(1.0e-4, Math.pow(dist(a, b), ALPHA));
		double trailing = Math.max(1.0e-4, Math.pow(dist(b, next), ALPHA));
		double startSpan = leading + current;
		double endSpan = current + trailing;
		for (int axis = 0; axis < 3; ++axis) {
			startOut[axis] = current * ((a[axis] - previous[axis]) / leading -
				(b[axis] - previous[axis]) / startSpan + (b[axis] - a[axis]) / current);
			endOut[axis] = current * ((b[axis] - a[axis]) / current -
				(next[axis] - a[axis]) / endSpan + (next[axis] - b[axis]) / trailing);
		}
	}

	/** Retract or widen the relevant incoming/outgoing tangent without moving the node. */
	private static void corner(Corner corner, boolean start, double[] a, double[] b, double[] tangent)
	{
		switch (corner) {
		// With the chord as tangent at both ends of a segment, the Hermite curve becomes the
		// straight chord.
		case SHARP -> {
			for (int axis = 0; axis < 3; ++axis)
				tangent[axis] = b[axis] - a[axis];
		}
		// WIDE lengthens the tangent by 1.6; any other corner value keeps the Catmull–Rom tangent.
		case WIDE -> {
			for (int axis = 0; axis < 3; ++axis)
				tangent[axis] *= 1.6;
		}
		default -> {}
		}
	}

	/** Cubic Hermite position blend. */
	static double hermite(double p0, double m0, double p1, double m1, double t)
	{
		// t = 0 returns p0 and t = 1 returns p1; m0 and m1 set the slopes there.
		double t2 = t * t;
		double t3 = t2 * t;
		return (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m0 +
			(-2 * t3 + 3 * t2) * p1 + (t3 - t2) * m1;
	}

	private static double dist(double[] left, double[] right)
	{
		return Math.sqrt(sq(left[0] - right[0]) + sq(left[1] - right[1]) + sq(left[2] - right[2]));
	}

	private static double sq(double value) { return value * value; }

	// Horizontal unit tangent per sample: central difference along the sampled array (wrapping
	// for closed loops), falling back to the previous sample's tangent (north at the first
	// sample) across a zero-width gap so heading never yields NaN.
	private void tangents()
	{
		// A lone sample gets the north tangent (0,-1); an empty spline keeps empty tables.
		if (n < 2) {
			if (n == 1) {
				txs[0] = 0;
				tzs[0] = -1;
			}
			return;
		}
		for (int i = 0; i < n; ++i) {
			// On an open path neighbour clamps, so the two end samples use one-sided differences.
			int a = neighbour(i, -1), b = neighbour(i, 1);
			double dx = xs[b] - xs[a], dz = zs[b] - zs[a];
			double m = Math.sqrt(dx * dx + dz * dz);
			if (m < 1.0e-9) {
				txs[i] = i > 0 ? txs[i - 1] : 0;
				tzs[i] = i > 0 ? tzs[i - 1] : -1;
			} else {
				txs[i] = dx / m;
				tzs[i] = dz / m;
			}
		}
	}

	// Signed curvature κ = Δheading / ds, via a wider central difference (two samples each
	// side). Only computed for ≥3 samples.
	private void curvatures()
	{
		// Fewer than three samples leave every curvature at 0.
		if (n < 3) return;
		for (int i = 0; i < n; ++i) {
			int a = neighbour(i, -2), b = neighbour(i, 2);
			// The curvature stencil spans four sample intervals on a closed loop.
			double span = closed ? 4 * step : (b - a) * step;
			// Open ends shrink the stencil: at i = 0 the neighbours are 0 and 2, so span is
			// 2*step.
			if (span < 1.0e-9) continue;
			double ha = heading(txs[a], tzs[a]);
			double hb = heading(txs[b], tzs[b]);
			// Wrapping keeps a heading change across ±π from reading as a near full turn; heading
			// grows clockwise from north, so right turns give positive curvature.
			kappa[i] = wrapAngle(hb - ha) / span;
		}
	}

	private int neighbour(int i, int d)
	{
		int k = i + d;
		// Closed indices wrap around the loop; open indices clamp to the ends.
		return closed ? Math.floorMod(k, n) : Math.max(0, Math.min(n - 1, k));
	}

	/** Compass heading of a horizontal tangent: (0,-1) north, (1,0) east, (0,1) south, (-1,0) west. */
	public static double heading(double tx, double tz) { return Math.atan2(tx, -tz); }

	public static double wrapAngle(double a)
	{
		// % keeps the dividend's sign, leaving (-2π, 2π); the two checks fold it into [-π, π], so
		// 3π/2 becomes -π/2.
		a %= Math.PI * 2;
		if (a > Math.PI) a -= Math.PI * 2;
		if (a < -Math.PI) a += Math.PI * 2;
		return a;
	}

	public boolean closed() { return closed; }
	public double length() { return length; }
	public int sampleCount() { return n; }
	public boolean isEmpty() { return n == 0; }
	public double step() { return step; }

	public double sampleX(int i) { return xs[i]; }
	public double sampleY(int i) { return ys[i]; }
	public double sampleZ(int i) { return zs[i]; }
	public double sampleS(int i) { return i * step; }
	public double tangentX(int i) { return txs[i]; }
	public double tangentZ(int i) { return tzs[i]; }
	public double curvature(int i) { return kappa[i]; }

	public int nodeCount() { return nodeS.length; }
	/**
	 * Out-of-range indices read as arc length 0 rather than throwing.
	 */
	public double nodeS(int i) { return i >= 0 && i < nodeS.length ? nodeS[i] : 0; }

	/** Wrap an arc length into range: modulo for closed, clamp for open. */
	public double wrap(double s)
	{
		if (length <= 0) return 0;
		if (closed) {
			// Java % can be negative: -1 on a length 10 loop gives -1, then 9.
			double r = s % length;
			return r < 0 ? r + length : r;
		}
		return Math.max(0, Math.min(length, s));
	}

	/** Forward arc-length delta from {@code from} to {@code to}, wrapping for closed loops. */
	public double ahead(double from, double to)
	{
		if (!closed) return to - from;
		// On length 10, going from 9 to 1 gives -8 % 10 = -8, then 2 ahead.
		double d = (to - from) % length;
		return d < 0 ? d + length : d;
	}

	/**
	 * Signed delta {@code to−from} in {@code (−length/2, length/2]} for closed loops, so a
	 * train just short of the seam reads as "slightly behind", not "almost a full loop ahead".
	 */
	public double signedDelta(double from, double to)
	{
		if (!closed) return to - from;
		// From 1 to 9 on length 10 is 8 ahead, more than half, so the result is -2.
		double d = ahead(from, to);
		return d > length * 0.5 ? d - length : d;
	}

	/** Continuous sample index for arc length {@code s}: modulo for closed, clamped for open. */
	private double index(double s)
	{
		// On a loop wrap yields [0, length), so the index lies in [0, n); the s >= n check catches
		// rounding to exactly n.
		if (n <= 1) return 0;
		s = wrap(s) / step;
		if (!closed) return Math.min(s, n - 1);
		return s >= n ? s - n : s;
	}

	/** Linear interpolation of a sampled channel at arc length {@code s}. */
	private double lerp(double[] a, double s)
	{
		if (n == 0) return 0;
		if (n == 1) return a[0];
		double i = index(s);
		int i0 = (int) Math.floor(i);
		double f = i - i0;
		// On a loop the last sample blends toward sample 0 across the seam; at an open end the
		// index clamps to n-1 with f = 0.
		int i1 = closed ? (i0 + 1) % n : Math.min(i0 + 1, n - 1);
		i0 = Math.max(0, Math.min(n - 1, i0));
		return a[i0] + (a[i1] - a[i0]) * f;
	}

	public double x(double s) { return lerp(xs, s); }
	public double y(double s) { return lerp(ys, s); }
	public double z(double s) { return lerp(zs, s); }

	/** Unit horizontal tangent {tx, tz} at arc length {@code s}; {0,-1} guard at zero-width. */
	public double[] tangent(double s)
	{
		double tx = lerp(txs, s), tz = lerp(tzs, s);
		// Blending two unit tangents shortens the result at bends, to about 0.71 halfway between
		// perpendicular tangents, so it is renormalised.
		double m = Math.sqrt(tx * tx + tz * tz);
		return m < 1.0e-9 ? new double[] {0, -1} : new double[] {tx / m, tz / m};
	}

	/** Signed curvature κ at arc length {@code s}. */
	public double curvatureAt(double s) { return lerp(kappa, s); }

	/** Vertical grade (dy/ds) over a ±1m window around {@code s}; 0 when the window is degenerate. */
	public double grade(double s)
	{
		if (n < 2) return 0;
		// Open ends shrink the window, so s = 0.5 spans 0 to 1.5 with ds = 1.5; a loop always
		// spans 2 because y wraps.
		double a = closed ? s - 1 : Math.max(0, s - 1);
		double b = closed ? s + 1 : Math.min(length, s + 1);
		double ds = closed ? 2 : b - a;
		if (ds < 1.0e-6) return 0;
		return (y(b) - y(a)) / ds;
	}

	/** The node whose arc length is nearest to {@code s} (closed-aware). */
	public int nearestNode(double s)
	{
		if (nodeS.length == 0) return -1;
		s = wrap(s);
		int best = 0;
		double bestD = Double.POSITIVE_INFINITY;
		for (int i = 0; i < nodeS.length; ++i) {
			// On a loop signedDelta measures across the seam, so a node at 0.5 is 1 from s = 9.5
			// on length 10; ties keep the lower index.
			double d = closed ? signedDelta(nodeS[i], s) : s - nodeS[i];
			d = Math.abs(d);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	/** The node at or before {@code s} — the segment that contains arc length {@code s}. */
	public int segmentAt(double s)
	{
		if (nodeS.length == 0) return -1;
		s = wrap(s);
		int lo = 0, hi = nodeS.length - 1;
		while (lo < hi) {
			// Finds the last node with nodeS <= s, relying on nodeS never decreasing; rounding mid
			// up lets lo = mid make progress. nodeS {0, 4, 9} with s = 5 gives 1.
			int mid = (lo + hi + 1) >>> 1;
			if (nodeS[mid] <= s) lo = mid;
			else hi = mid - 1;
		}
		return lo;
	}
}
