/*
 * Builds the world-space point chains that the kit's wires are drawn along. Path stores a polyline
 * with the running length to each point, so callers sample positions by distance and can cut off
 * the part already walked. The static helpers build the point lists it wraps: floorRun for a wire
 * lying on blocks, and leg for a stud-to-machine wire hung as a catenary. faceCentre, studPoint
 * and attach supply the endpoints these helpers use.
 */
package com.alsator.client.ponder.fe;

import com.alsator.power.CableTier;
import com.alsator.power.PduStuds;
import com.alsator.power.WireTension;
import com.alsator.renderer.PowerConnectorRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * Lays the wires of the kit out in space.
 */
public final class FePaths {
	private FePaths() {
	}

	/**
	 * A chain of points with the length walked up to each of them, so a point is asked for by
	 * its distance along the chain rather than by an index.
	 */
	public static final class Path {
		private final Vec3[] points;
		/**
		 * along[i] is the distance walked from the first point to point i, and along[0] stays 0;
		 * for example, points (0,0,0), (1,0,0) and (1,0,2) give {0, 1, 3}.
		 */
		private final double[] along;

		public Path(List<Vec3> points) {
			this.points = points.toArray(new Vec3[0]);
			this.along = new double[this.points.length];
			for (int i = 1; i < this.points.length; i++)
				along[i] = along[i - 1] + this.points[i].distanceTo(this.points[i - 1]);
		}

		public double length() {
			// An empty path has length 0; otherwise the length is the last running total.
			return along.length == 0 ? 0 : along[along.length - 1];
		}

		public List<Vec3> points() {
			// The result is an unmodifiable list, so callers cannot change the path through it.
			return List.of(points);
		}

		/** The point a given distance along the path. */
		public Vec3 at(double d) {
			if (points.length == 0)
				return Vec3.ZERO;
			if (d <= 0)
				return points[0];
			if (d >= length())
				return points[points.length - 1];

			// The search keeps along[lo] <= d < along[hi] and stops when the two indices are
			// adjacent; with along {0, 1, 3} and d = 2 it ends at lo = 1, hi = 2, t = 0.5, the
			// middle of the second segment.
			int hi = along.length - 1;
			int lo = 0;
			while (hi - lo > 1) {
				int mid = (hi + lo) >>> 1;
				if (along[mid] <= d)
					lo = mid;
				else
					hi = mid;
			}
			double span = along[hi] - along[lo];
			// Two equal consecutive points make a zero-length span; t is then 0 instead of
			// dividing by zero.
			double t = span <= 1e-9 ? 0 : (d - along[lo]) / span;
			return points[lo].lerp(points[hi], t);
		}

		/** The path from that distance on. */
		public Path from(double d) {
			List<Vec3> rest = new ArrayList<>();
			// The new path starts exactly at the cut, and only original points strictly beyond d
			// follow, so a point lying exactly at d is not added twice.
			rest.add(at(d));
			for (int i = 0; i < points.length; i++)
				if (along[i] > d)
					rest.add(points[i]);
			return new Path(rest);
		}

		public Vec3 start() {
			return at(0);
		}

		public Vec3 end() {
			return at(length());
		}
	}

	// === Wires ==================================================================

	/** How far off the floor a run along it sits, taken from the wire's thickness. */
	public static double beadHeight(CableTier tier) {
		// For example, a thickness of 2 px gives 2.9 / 16, about 0.181 blocks.
		return (tier.thicknessPx() + 0.9) / 16.0;
	}

	/**
	 * A wire laid along the floor: from above the start point, through the centre of each
	 * waypoint block, to above the end point, all lifted by the bead height.
	 */
	public static Path floorRun(Vec3 from, BlockPos[] waypoints, Vec3 to, CableTier tier) {
		// waypoints must hold at least one entry. The ends keep the x and z of from and to but
		// take the height of the first and last waypoint, so the whole run lies flat instead of
		// climbing to the endpoints.
		double lift = beadHeight(tier);
		List<Vec3> points = new ArrayList<>();
		points.add(new Vec3(from.x, waypoints[0].getY() + lift, from.z));
		for (BlockPos waypoint : waypoints)
			points.add(new Vec3(waypoint.getX() + 0.5, waypoint.getY() + lift, waypoint.getZ() + 0.5));
		points.add(new Vec3(to.x, waypoints[waypoints.length - 1].getY() + lift, to.z));
		return new Path(points);
	}

	/** The centre of one side of a block. */
	public static Vec3 faceCentre(BlockPos pos, Direction face) {
		// For example, the UP face of the block at the origin gives (0.5, 1.0, 0.5).
		return new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
				pos.getZ() + 0.5 + face.getStepZ() * 0.5);
	}

	/** Where one PDU stud sits — the middle of its footprint, at the top of the stud. */
	public static Vec3 studPoint(BlockPos pos, Direction face, int index) {
		// The box is read as an x pair at indices 0 and 2 and a z pair at 1 and 3, and each pair
		// is averaged to find the centre.
		double[] box = PduStuds.boxOf(face, index);
		return new Vec3(pos.getX() + (box[0] + box[2]) * 0.5, pos.getY() + PduStuds.topY(),
				pos.getZ() + (box[1] + box[3]) * 0.5);
	}

	/** Where a block's wire attaches, taken from its state. */
	public static Vec3 attach(BlockGetter level, BlockPos pos) {
		// attachPoint gives an offset inside the block; adding the block position turns it into a
		// world point.
		Vec3 point = PowerConnectorRenderer.attachPoint(level.getBlockState(pos));
		return new Vec3(pos.getX() + point.x, pos.getY() + point.y, pos.getZ() + point.z);
	}

	/** The wire from a stud to one machine, hung with the standard slack. */
	public static Path leg(BlockGetter level, BlockPos machine, Direction stud, int index, BlockPos to) {
		Vec3 from = studPoint(machine, stud, index);
		Vec3 end = attach(level, to);
		return new Path(catenary(from, end, WireTension.STANDARD.slack()));
	}

	/** One segment per half block of length, kept between 6 and 48. */
	public static int segments(double length) {
		// For example, 1 block rounds to 2 and is raised to 6, 7.3 blocks gives 15, and 30 blocks
		// is capped at 48.
		return Math.max(6, Math.min(48, (int) Math.round(length / 0.5)));
	}

	/**
	 * The shape of a wire hung between two points with the given slack: straight when the ends
	 * are stacked vertically or the slack leaves no sag, a catenary otherwise.
	 */
	public static List<Vec3> catenary(Vec3 from, Vec3 to, double slack) {
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		double dz = to.z - from.z;
		double chord = Math.sqrt(dx * dx + dy * dy + dz * dz);
		int n = segments(chord);
		List<Vec3> points = new ArrayList<>(n + 1);

		// h is the horizontal span and length is the wire length (chord times slack). term
		// compares the wire's length net of the height change with h; a sagging curve exists only
		// when term > 1. Vertical ends or a slack of 1 or less give a straight line of n + 1
		// evenly spaced points.
		double h = Math.sqrt(dx * dx + dz * dz);
		double length = chord * slack;
		double term = h < 1e-4 ? 0 : Math.sqrt(Math.max(1e-9, length * length - dy * dy)) / h;
		if (h < 1e-4 || term <= 1) {
			for (int i = 0; i <= n; i++) {
				double t = i / (double) n;
				points.add(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t));
			}
			return points;
		}

		// Bracket sinh(k)/k = term by doubling, then bisect.
		double lo = 0;
		double k = 1;
		// sinh(k)/k rises from 1 as k grows, so doubling k must pass term; lo keeps the last k
		// that fell short.
		while (Math.sinh(k) / k < term) {
			lo = k;
			k *= 2;
		}
		double hi = k;
		// 24 halvings narrow the bracket to 2^-24 of its starting width.
		for (int i = 0; i < 24; i++) {
			double mid = (lo + hi) / 2;
			if (Math.sinh(mid) / mid < term)
				lo = mid;
			else
				hi = mid;
		}
		k = (lo + hi) / 2;
		// a is the curve's scale. x1 is the horizontal distance from the start to the lowest
		// point. floor shifts the curve so its height is 0 at t = 0 and dy at t = 1, relative to
		// from.y.
		double a = h / (2 * k);
		double x1 = (h - a * Math.log((length + dy) / (length - dy))) * 0.5;
		double floor = (dy - length * Math.cosh(k) / Math.sinh(k)) * 0.5;

		for (int i = 0; i <= n; i++) {
			double t = i / (double) n;
			// x and z advance linearly with t; only the height follows the catenary.
			double along = a * Math.cosh((h * t - x1) / a) + floor;
			points.add(new Vec3(from.x + dx * t, from.y + along, from.z + dz * t));
		}
		return points;
	}
}
