/*
 * Computes three display layouts for the rail map's nodes and interpolates between them so the
 * view can morph smoothly. The geographic layout copies each node's x and z, the schematic layout
 * spreads nodes out from their centroid on a snapped grid, and the strip layout lines up one
 * service. The constructor solves the geographic and schematic layouts at once, but buildStrip
 * must be called before any node shows in STRIP mode. Pins are kept by node UUID and copied onto
 * the node's own fields, which pick reads to override schematic positions. edgePath picks a track
 * shape from the current morph weight and writes it into a scratch buffer owned by the caller.
 */
package com.alsator.train.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Computed display positions for every graph node plus the snapped engineering grid. */
public final class MapLayout
{
	public enum Mode
	{
		/**
		 * label and hint are display text only; the layout logic switches on the constant itself.
		 */
		GEOGRAPHIC("Geographic", "true positions, real track"), SCHEMATIC("Schematic", "straightened, evenly spaced"),
		STRIP("Line strip", "one service end to end");

		public final String label, hint;
		Mode(String label, String hint) { this.label = label; this.hint = hint; }
	}

	/** Strength of the log curve pulling crowded centres apart; higher = more spread in the core. */
	private static final double LOG_LIFT = 6.0;

	/**
	 * Node indices are positions in map.nodes() and index every per-node array below; those arrays
	 * are sized once in solve, and pick returns 0 for any index beyond them.
	 */
	private final RailMap map;
	/**
	 * Keyed by UUID so saved pins can be matched to nodes again later; a node with a null id can
	 * never be pinned.
	 */
	private final Map<UUID, float[]> pins = new HashMap<>();
	private float[] geoX = new float[0], geoY = new float[0];
	private float[] schemX = new float[0], schemY = new float[0];
	private float[] stripX = new float[0], stripY = new float[0];
	private boolean[] onStrip = new boolean[0];
	/**
	 * Stays 16 until solveSchematic derives it from the spread of the nodes.
	 */
	private float gridStep = 16f;
	/**
	 * Centroid of the geographic positions; it is the grid origin for snapping and for cell keys.
	 */
	private float schemCentreX, schemCentreY;

	public MapLayout(RailMap map)
	{
		this.map = map;
		solve();
	}

	public float gridStep() { return gridStep; }

	// -- pins: the player's hand on the schematic ------------------------

	/** Arrangeable = a manual layout is edited and persisted; purely recomputed views are not. */
	public static boolean arrangeable(Mode mode) { return mode == Mode.SCHEMATIC; }

	public void pin(int index, float x, float y)
	{
		RailMap.Node n = map.node(index);
		if (n == null || n.id == null) return;
		// pick reads n.pinX/pinY rather than this map, so both must be written.
		pins.put(n.id, new float[]{x, y});
		n.pinned = true;
		n.pinX = x;
		n.pinY = y;
		// No re-solve here, so other nodes keep their cells even if the pin lands on one of them.
		if (index < schemX.length)
		{
			schemX[index] = x;
			schemY[index] = y;
		}
	}

	public void unpin(int index)
	{
		RailMap.Node n = map.node(index);
		if (n == null || n.id == null) return;
		pins.remove(n.id);
		n.pinned = false;
		// The whole grid is placed again, so other unpinned nodes may move as well.
		solveSchematic(); // re-solve so the freed node gets a grid cell again
	}

	public boolean isPinned(int index)
	{
		RailMap.Node n = map.node(index);
		return n != null && n.pinned;
	}

	public boolean anyPinned() { return !pins.isEmpty(); }

	public void clearPins()
	{
		pins.clear();
		// Clears the flag on every node, including ones that were never in the pins map.
		for (RailMap.Node n : map.nodes()) n.pinned = false;
		solveSchematic();
	}

	/** The pin map, for persistence. */
	public Map<UUID, float[]> pins() { return pins; }

	/** Re-applies saved pins to the matching nodes without re-solving. */
	public void restorePins(Map<UUID, float[]> saved)
	{
		if (saved == null || saved.isEmpty()) return;
		for (int i = 0; i < map.nodes().size(); i++)
		{
			RailMap.Node n = map.nodes().get(i);
			float[] p = n.id == null ? null : saved.get(n.id);
			// Goes through pin, so nothing is re-solved; saved UUIDs that match no node are
			// ignored.
			if (p != null) pin(i, p[0], p[1]);
		}
	}

	/** Snaps a world-space coordinate to the nearest engineering grid line. The origin
	    rides on the schematic centroid so solved nodes land exactly on grid crossings. */
	public float snapX(float worldX) { return snap(worldX, schemCentreX); }
	public float snapY(float worldZ) { return snap(worldZ, schemCentreY); }

	private float snap(float v, float origin)
	{
		// A step of zero or less returns the value unsnapped.
		if (gridStep <= 0) return v;
		// Example: step 16, origin 100, v 125 gives (25/16) = 1.5625, which rounds to 2, so the
		// result is 132.
		return origin + Math.round((v - origin) / gridStep) * gridStep;
	}

	public float x(int node, Mode from, Mode to, float t)
	{
		// t = 0 gives the from position and t = 1 the to position; t is not clamped.
		return lerp(pick(node, from, true), pick(node, to, true), t);
	}

	public float y(int node, Mode from, Mode to, float t)
	{
		return lerp(pick(node, from, false), pick(node, to, false), t);
	}

	public float x(int node, Mode mode) { return pick(node, mode, true); }
	public float y(int node, Mode mode) { return pick(node, mode, false); }

	/**
	 * Only STRIP hides nodes, and every node reads false there until buildStrip marks it.
	 */
	public boolean visible(int node, Mode mode) { return mode != Mode.STRIP || (node >= 0 && node < onStrip.length && onStrip[node]); }

	public float presence(int node, Mode from, Mode to, float t)
	{
		// Fades a node in or out as it joins or leaves the strip during a morph.
		return lerp(visible(node, from) ? 1f : 0f, visible(node, to) ? 1f : 0f, t);
	}

	private float pick(int node, Mode mode, boolean isX)
	{
		if (node < 0 || node >= geoX.length) return 0;
		RailMap.Node n = map.nodes().get(node);
		// A pin overrides only the schematic view; geographic and strip positions ignore it.
		if (mode == Mode.SCHEMATIC && n.pinned) return isX ? n.pinX : n.pinY;
		return defaultCoords(mode, isX)[node];
	}

	private float[] defaultCoords(Mode mode, boolean isX)
	{
		return switch (mode)
		{
			case GEOGRAPHIC -> isX ? geoX : geoY;
			case SCHEMATIC -> isX ? schemX : schemY;
			case STRIP -> isX ? stripX : stripY;
		};
	}

	private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

	// -- solve -----------------------------------------------------------

	private void solve()
	{
		int n = map.nodes().size();
		geoX = new float[n];
		geoY = new float[n];
		schemX = new float[n];
		schemY = new float[n];
		stripX = new float[n];
		stripY = new float[n];
		onStrip = new boolean[n];
		// An empty map leaves every array at length zero, so pick returns 0 and visible is false
		// in STRIP.
		if (n == 0) return;

		for (int i = 0; i < n; i++)
		{
			RailMap.Node nd = map.nodes().get(i);
			geoX[i] = (float) nd.x;
			geoY[i] = (float) nd.z;
		}
		solveSchematic();
	}

	private void solveSchematic()
	{
		int n = geoX.length;
		if (n == 0) return;
		// Engineering grid: a log curve about the centroid magnifies the crowded
		// middle while bearings from the centroid are preserved. Pinned nodes keep
		// their cells; the rest are then placed in degree order on free cells.
		double sx = 0, sz = 0;
		for (int i = 0; i < n; i++) { sx += geoX[i]; sz += geoY[i]; }
		double cx = sx / n, cz = sz / n;
		schemCentreX = (float) cx;
		schemCentreY = (float) cz;

		double[] r = new double[n];
		for (int i = 0; i < n; i++) r[i] = Math.hypot(geoX[i] - cx, geoY[i] - cz);
		double[] sorted = r.clone();
		Arrays.sort(sorted);
		// For n = 100 this takes index 95, so the farthest 5% cannot stretch the scale; for n = 10
		// it takes index 9, the maximum.
		double rMax = sorted[Math.min(n - 1, (int) (n * 0.95))]; // robust to outliers
		if (rMax < 1.0)
		{
			// Degenerate geography (one platform / co-located): a small ring keeps every
			// node on a distinct grid cell instead of collapsing to one invisible dot.
			for (int i = 0; i < n; i++)
			{
				double angle = i * (2.0 * Math.PI / n);
				// Ring radius 32 with step 16 keeps neighbouring nodes apart on the grid.
				schemX[i] = (float) (cx + Math.cos(angle) * 32);
				schemY[i] = (float) (cz + Math.sin(angle) * 32);
			}
			gridStep = 16f;
			return;
		}

		// Grid spacing scales with the spread and the node count.
		gridStep = (float) ((rMax * 2) / Math.max(4, Math.sqrt(n) * 2.6));

		// log1p curve: bearings from the centroid are kept while crowded centres are
		// pulled apart; the 95th-percentile radius maps onto itself.
		double[] nx = new double[n], nz = new double[n];
		for (int i = 0; i < n; i++)
		{
			double ddx = geoX[i] - cx, ddz = geoY[i] - cz;
			double d = Math.hypot(ddx, ddz);
			if (d < 1e-4) { nx[i] = cx; nz[i] = cz; continue; }
			// At d = rMax the ratio is 1; at d = rMax/2 it is log1p(3)/log1p(6), about 0.71, so
			// inner nodes are pushed outward. Points beyond rMax still grow, only more slowly.
			double curved = Math.log1p((d / rMax) * LOG_LIFT) / Math.log1p(LOG_LIFT) * rMax;
			nx[i] = cx + ddx / d * curved;
			nz[i] = cz + ddz / d * curved;
		}

		// Maps a packed cell key to the node holding it; pinned nodes claim their cells first so
		// solved nodes go around them.
		Map<Long, Integer> occupied = new HashMap<>();
		for (int i = 0; i < n; i++)
		{
			RailMap.Node nd = map.nodes().get(i);
			float[] pin = nd.id == null ? null : pins.get(nd.id);
			if (pin != null)
			{
				// Sets the node flags again from the pins map, so both agree after every re-solve.
				nd.pinned = true;
				nd.pinX = pin[0];
				nd.pinY = pin[1];
				schemX[i] = pin[0];
				schemY[i] = pin[1];
				occupied.put(cellOf(pin[0], pin[1], cx, cz), i);
			}
		}
		for (int i : orderByDegree(n))
		{
			if (map.nodes().get(i).pinned) continue;
			long cell = cellOf(nx[i], nz[i], cx, cz);
			// If the cell is taken, the node moves to the nearest free cell instead of stacking on
			// another node.
			if (occupied.containsKey(cell)) cell = nearestFreeCell(cell, occupied);
			occupied.put(cell, i);
			// The origin sits on the centroid, so solved nodes land exactly on grid
			// crossings, where the renderer draws the stations.
			int gx = (int) (cell >> 32), gz = (int) cell;
			schemX[i] = (float) (cx + gx * gridStep);
			schemY[i] = (float) (cz + gz * gridStep);
		}
	}

	/** Node indices by descending branch-weighted degree (interchanges claim cells first). */
	private Integer[] orderByDegree(int n)
	{
		int[] deg = new int[n];
		for (RailMap.Edge e : map.edges())
		{
			// Each end gets 1 plus the number of lines on the edge, so an edge used by two lines
			// adds 3. Endpoints at index n or above are skipped.
			if (e.a < n) deg[e.a] += 1 + e.lines.size();
			if (e.b < n) deg[e.b] += 1 + e.lines.size();
		}
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) order[i] = i;
		// Sorting an Integer array is stable, so nodes with equal degree keep index order.
		Arrays.sort(order, (a, b) -> Integer.compare(deg[b], deg[a]));
		return order;
	}

	private long cellOf(double x, double z, double cx, double cz)
	{
		int gx = (int) Math.round((x - cx) / gridStep);
		int gz = (int) Math.round((z - cz) / gridStep);
		// gz is masked so its sign bits cannot spill into gx; gx 1 and gz -1 pack to
		// 0x00000001FFFFFFFF.
		return ((long) gx << 32) | (gz & 0xffffffffL);
	}

	private static long nearestFreeCell(long cell, Map<Long, Integer> occupied)
	{
		int gx = (int) (cell >> 32), gz = (int) cell;
		// Searches square rings of radius 1 to 63 around the cell, lowest dx first and then lowest
		// dz within each ring.
		for (int r = 1; r < 64; r++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++)
				{
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					long c = ((long) (gx + dx) << 32) | ((gz + dz) & 0xffffffffL);
					if (!occupied.containsKey(c)) return c;
				}
		// If every ring is full the original cell comes back, and the node shares it.
		return cell;
	}

	// -- strip: recomputed each time a service is chosen -----------------

	/** Lays one service out end to end; off-line stations fade instead of teleporting. */
	public void buildStrip(int lineIndex)
	{
		// All nodes start hidden; a bad index or an empty line leaves the strip empty.
		Arrays.fill(onStrip, false);
		RailMap.Line line = lineIndex >= 0 && lineIndex < map.lines().size() ? map.lines().get(lineIndex) : null;
		if (line == null || line.nodes.isEmpty()) return;
		List<Integer> seq = new ArrayList<>(line.nodes);
		if (line.loop) seq.add(seq.get(0)); // a loop counts its first stop again at the end
		// Example: step 10 gives 14, which is below the 24 floor, so slots are 24 apart.
		float spacing = Math.max(gridStep * 1.4f, 24f);
		// Five stops make four gaps; one stop still gets one spacing of width.
		float width = spacing * Math.max(1, seq.size() - 1);
		// Strip centred on the node centroid so it swells out of the same layout.
		double sx = 0, sz = 0;
		for (int i = 0; i < geoX.length; i++) { sx += geoX[i]; sz += geoY[i]; }
		double cx = sx / Math.max(1, geoX.length), cz = sz / Math.max(1, geoY.length);
		for (int i = 0; i < seq.size(); i++)
		{
			int node = seq.get(i);
			// A node met again keeps its first slot, so a loop's repeated first stop leaves the
			// last slot empty. Repeated stops elsewhere are handled the same way.
			if (node < 0 || node >= stripX.length || (onStrip[node] && i > 0)) continue;
			// Slots run left to right from half the width before the centroid, all on the
			// centroid's y.
			stripX[node] = (float) (cx - width * 0.5 + i * spacing);
			stripY[node] = (float) cz;
			onStrip[node] = true;
		}
	}

	// -- edge paths ------------------------------------------------------

	/** Path between two nodes for the current morph state, restoring surveyed curves at Geographic. */
	public int edgePath(RailMap.Edge e, Mode from, Mode to, float t, float[][] scratch)
	{
		float ax = x(e.a, from, to, t), ay = y(e.a, from, to, t);
		float bx = x(e.b, from, to, t), by = y(e.b, from, to, t);
		// Example: GEOGRAPHIC to SCHEMATIC at t = 0.25 gives 0.75.
		float geo = weightOf(Mode.GEOGRAPHIC, from, to, t);
		if (geo > 0.995f && e.surveyed())
		{
			// The surveyed points are copied as stored, without the node positions.
			int n = e.path.length / 2;
			float[] r = ensure(scratch, n * 2);
			System.arraycopy(e.path, 0, r, 0, n * 2);
			return n;
		}
		// Mid-morph the surveyed curve stays (projected onto the node line, weighted
		// toward it), so the corridor flows continuously instead of flashing straight.
		if (geo > 0.02f && e.surveyed()) return blendedSurvey(e, ax, ay, bx, by, geo, scratch);
		// Without a survey, a morph that is mostly geographic draws a straight chord.
		if (geo > 0.5f)
		{
			float[] r = ensure(scratch, 4);
			r[0] = ax; r[1] = ay; r[2] = bx; r[3] = by;
			return 2;
		}
		return octilinear(ax, ay, bx, by, scratch);
	}

	private static float weightOf(Mode target, Mode from, Mode to, float t)
	{
		float w = 0;
		// If both ends are the target the weights add up to 1.
		if (from == target) w += 1 - t;
		if (to == target) w += t;
		return w;
	}

	private int blendedSurvey(RailMap.Edge e, float ax, float ay, float bx, float by, float geo, float[][] scratch)
	{
		int n = e.path.length / 2;
		if (n < 2) return octilinear(ax, ay, bx, by, scratch);
		float[] r = ensure(scratch, n * 2);
		float sx = e.path[0], sy = e.path[1];
		float ex = e.path[(n - 1) * 2], ey = e.path[(n - 1) * 2 + 1];
		float dx = ex - sx, dy = ey - sy, len2 = dx * dx + dy * dy;
		for (int i = 0; i < n; i++)
		{
			float px = e.path[i * 2], py = e.path[i * 2 + 1];
			// Projects the point onto the survey's chord to get a fraction along it; a chord of
			// near zero length spaces the points evenly by index instead.
			float along = len2 < 1e-4f ? i / (float) (n - 1) : clamp01(((px - sx) * dx + (py - sy) * dy) / len2);
			float lx = ax + (bx - ax) * along;
			float ly = ay + (by - ay) * along;
			// geo 1 keeps the survey point and geo 0 puts it on the line between the moving nodes.
			r[i * 2] = lx + (px - lx) * geo;
			r[i * 2 + 1] = ly + (py - ly) * geo;
		}
		return n;
	}

	/** Octilinear routing: one 45-degree dog-leg between two node positions. */
	public static int octilinear(float ax, float ay, float bx, float by, float[][] scratch)
	{
		float[] r = ensure(scratch, 8);
		float dx = bx - ax, dy = by - ay;
		float ax2 = Math.abs(dx), ay2 = Math.abs(dy);
		r[0] = ax;
		r[1] = ay;
		// Runs that are near horizontal, vertical or exactly diagonal need no bend.
		if (ax2 < 0.5f || ay2 < 0.5f || Math.abs(ax2 - ay2) < 0.5f)
		{
			r[2] = bx;
			r[3] = by;
			return 2;
		}
		float sx = Math.signum(dx), sy = Math.signum(dy);
		// Example: from (0,0) to (10,4) gives (3,0), then (7,4), then (10,4): a straight run of 3,
		// a diagonal of 4 and another run of 3, so the bend is centred.
		if (ax2 > ay2)
		{
			r[2] = ax + sx * ((ax2 - ay2) * 0.5f);
			r[3] = ay;
			r[4] = r[2] + sx * ay2;
			r[5] = ay + sy * ay2;
		}
		else
		{
			r[2] = ax;
			r[3] = ay + sy * ((ay2 - ax2) * 0.5f);
			r[4] = ax + sx * ax2;
			r[5] = r[3] + sy * ax2;
		}
		r[6] = bx;
		r[7] = by;
		return 4;
	}

	/** Position and unit heading {px,py,tx,ty} at parameter t (0..1) along a polyline. */
	public static float[] along(float[] path, int nPoints, float t)
	{
		// Needs at least two floats; the fallback heading is +x.
		if (nPoints < 2) return new float[]{path[0], path[1], 1, 0};
		float total = 0;
		for (int i = 0; i < nPoints - 1; i++) total += dist(path, i, i + 1);
		if (total < 1e-4f) return new float[]{path[0], path[1], 1, 0};
		float want = clamp01(t) * total;
		for (int i = 0; i < nPoints - 1; i++)
		{
			float seg = dist(path, i, i + 1);
			// The last segment is always taken, so rounding left over from the total still lands
			// on the path.
			if (want > seg && i != nPoints - 2)
			{
				want -= seg;
				continue;
			}
			float f = seg < 1e-4f ? 0 : want / seg;
			float ax = path[i * 2], ay = path[i * 2 + 1];
			float bx2 = path[(i + 1) * 2], by2 = path[(i + 1) * 2 + 1];
			float tx = bx2 - ax, ty = by2 - ay;
			float tl = Math.max(1e-4f, (float) Math.sqrt(tx * tx + ty * ty));
			return new float[]{ax + tx * f, ay + ty * f, tx / tl, ty / tl};
		}
		return new float[]{path[0], path[1], 1, 0};
	}

	private static float dist(float[] path, int i, int j)
	{
		float dx = path[j * 2] - path[i * 2], dy = path[j * 2 + 1] - path[i * 2 + 1];
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** Renderer-grade polyline offset: averaged miter normals, clamped so sharp bends
	    cannot spike off the line. out must hold nPoints*2 floats. */
	public static void offsetPath(float[] path, int nPoints, float offset, float[] out)
	{
		// out gets a plain copy when there is nothing to offset.
		if (nPoints < 2 || Math.abs(offset) < 1e-4f)
		{
			System.arraycopy(path, 0, out, 0, nPoints * 2);
			return;
		}
		for (int i = 0; i < nPoints; i++)
		{
			float nx = 0, ny = 0;
			if (i > 0)
			{
				float[] n = normal(path, i - 1, i);
				nx += n[0];
				ny += n[1];
			}
			if (i < nPoints - 1)
			{
				float[] n = normal(path, i, i + 1);
				nx += n[0];
				ny += n[1];
			}
			float len = (float) Math.sqrt(nx * nx + ny * ny);
			if (len < 1e-4f)
			{
				out[i * 2] = path[i * 2];
				out[i * 2 + 1] = path[i * 2 + 1];
				continue;
			}
			// At interior points len is the length of the summed unit normals: 2 on a straight run
			// gives factor 1, √2 at a right angle gives about 1.41, and near reversals are capped
			// at 2.5.
			float miter = Math.min(2.5f, (i > 0 && i < nPoints - 1 ? 2f : 1f) / Math.max(0.4f, len));
			out[i * 2] = path[i * 2] + nx / len * offset * miter;
			out[i * 2 + 1] = path[i * 2 + 1] + ny / len * offset * miter;
		}
	}

	private static float[] normal(float[] path, int i, int j)
	{
		float dx = path[j * 2] - path[i * 2], dy = path[j * 2 + 1] - path[i * 2 + 1];
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < 1e-4f) return new float[]{0, 0};
		// Left-hand unit perpendicular; a zero-length segment gives no normal at all.
		return new float[]{-dy / len, dx / len};
	}

	private static float[] ensure(float[][] scratch, int n)
	{
		// The results live in scratch[0], which is reused and grown to at least 16 floats; callers
		// get back a point count, not a float count.
		if (scratch[0] == null || scratch[0].length < n) scratch[0] = new float[Math.max(n, 16)];
		return scratch[0];
	}

	private static float clamp01(float v) { return v < 0 ? 0 : Math.min(v, 1); }
}
