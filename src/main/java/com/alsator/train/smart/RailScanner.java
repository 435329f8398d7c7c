/*
 * Builds a point-in-time picture of the rail network in a RailSnapshot. scan first checksums every
 * track graph and rebuilds the cached stations, station-to-station links and track polylines only
 * when that checksum changes. It then reads every train's live state. The topology lives in static
 * fields shared between calls, so the station ids the train readers resolve always come from the
 * latest rebuild. Each train is read in separate steps for position, navigation, schedule, cargo,
 * charge and formation, and each step catches its own failures. Geometry is reduced to x,z pairs
 * and thinned under point budgets.
 */
package com.alsator.train.smart;

import com.alsator.CreateStats;
import com.alsator.powertrack.PowerTrackService;
import com.alsator.train.power.TrainChargeProbe;
import com.alsator.train.power.TrainChargeReading;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.display.GlobalTrainDisplayData;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Builds a {@link RailSnapshot}: live train state, and - if asked - the whole
 * track network too.
 *
 * <p>Train state is live; the topology is cached by the graphs' checksums and
 * only rebuilt when it changes.
 *
 * <p>Every API read is caught, so one failing read does not lose the rest of
 * the scan.
 */
public final class RailScanner {

	/** Safety bound on any walk. */
	private static final int WALK_BUDGET = 512;

	/**
	 * Cap on points kept in one link path; flatten loosens its tolerance until a path fits, and
	 * otherwise returns an empty path.
	 */
	private static final int MAX_PATH_POINTS = 48;
	/**
	 * Only the first this many carriages get a Car entry and count toward the reported length;
	 * cargo totals still cover every carriage.
	 */
	private static final int MAX_CARS = 24;

	/** A segment steering this much straight is traversed through rather than stopped at (~29deg). */
	private static final double STRAIGHT_ENOUGH = 0.875;

	/** Total point budget shared by all track paths of one topology rebuild. */
	private static final int MAX_TRACK_POINTS = 24000;
	/**
	 * Tolerance, in blocks, for thinning track runs: a point closer than this to the chord between
	 * kept points is dropped.
	 */
	private static final double TRACK_SIMPLIFY = 0.35;

	private RailScanner() {}

	// ---- Topology cache ----

	private static int cachedChecksum = Integer.MIN_VALUE;
	/**
	 * Each list is replaced by an immutable copy at the end of rebuildTopology. They feed the
	 * snapshot and also resolve station ids for trains.
	 */
	private static List<RailSnapshot.Station> cachedStations = List.of();
	private static List<RailSnapshot.Link> cachedLinks = List.of();
	private static List<RailSnapshot.Track> cachedTracks = List.of();
	/**
	 * True when the shared point budget reached zero during the last rebuild, so some runs were
	 * left out.
	 */
	private static boolean cachedTracksTruncated;

	/** Forget the cached topology. */
	public static void reset() {
		// Integer.MIN_VALUE acts as the never-built sentinel, so any other checksum forces a
		// rebuild on the next scan.
		cachedChecksum = Integer.MIN_VALUE;
		cachedStations = List.of();
		cachedLinks = List.of();
		cachedTracks = List.of();
		cachedTracksTruncated = false;
	}

	/**
	 * @param includeTopology attach the track topology as well as train state.
	 */
	public static RailSnapshot scan(Level level, boolean includeTopology) {
		RailSnapshot out = new RailSnapshot();
		if (level == null) return out;
		// The tick is set before the railway check, so even an otherwise empty snapshot is
		// stamped.
		out.serverTick = level.getGameTime();

		GlobalRailwayManager rails = Create.RAILWAYS;
		if (rails == null) return out;

		try {
			// Copies the graph collection so the checksum and the rebuild work over the same list.
			List<TrackGraph> graphs = new ArrayList<>(rails.trackNetworks.values());
			int checksum = checksumOf(graphs);
			// Reported whether or not topology is attached, so it can be compared across scans.
			out.topologyChecksum = checksum;

			// Rebuilds regardless of includeTopology, because the train readers below resolve
			// station ids through the cache.
			if (checksum != cachedChecksum) {
				rebuildTopology(graphs);
				cachedChecksum = checksum;
			}
			if (includeTopology) {
				out.stations().addAll(cachedStations);
				out.links().addAll(cachedLinks);
				out.tracks().addAll(cachedTracks);
				out.tracksTruncated = cachedTracksTruncated;
			}

			// Known stations by id, from the cached topology.
			Map<UUID, RailSnapshot.Station> stationsById = new HashMap<>();
			for (RailSnapshot.Station s : cachedStations) stationsById.put(s.id, s);

			// Trains are read before arrivals and both append to out, so a throw in either keeps
			// whatever was appended before it.
			readTrains(level, rails, stationsById, out);
			readArrivals(out);
		} catch (LinkageError | RuntimeException e) {
			// LinkageError is caught along with runtime failures, so a missing or changed API
			// member ends the scan here instead of escaping; out is returned partly filled.
			CreateStats.LOGGER.warn("Rail network scan failed: {}", e.toString());
		}
		return out;
	}

	// ---- Topology ----

	private static int checksumOf(List<TrackGraph> graphs) {
		// Seeded with the graph count, so adding or removing a graph moves the sum even if its own
		// terms are small.
		int sum = graphs.size();
		for (TrackGraph g : graphs) {
			sum = sum * 31 + g.getChecksum();
			// A renamed station changes no track, and thus no graph checksum.
			int nameSum = 0;
			for (GlobalStation s : g.getPoints(EdgePointType.STATION)) {
				// Station terms are added rather than chained, so the result does not depend on
				// station iteration order. A rename or an assembly toggle still changes it.
				nameSum += (s.getId().hashCode() * 31
						+ (s.name == null ? 0 : s.name.hashCode())) * 31
						+ (s.assembling ? 1 : 0);
			}
			sum = sum * 31 + nameSum;
		}
		return sum;
	}

	/**
	 * Builds all three lists from scratch across every graph, then publishes them. A station id
	 * already recorded from an earlier graph is skipped in later ones.
	 */
	private static void rebuildTopology(List<TrackGraph> graphs) {
		List<RailSnapshot.Station> stations = new ArrayList<>();
		List<RailSnapshot.Link> links = new ArrayList<>();
		List<RailSnapshot.Track> tracks = new ArrayList<>();
		// One-element array so buildTracks and simplify can decrement the same budget across all
		// graphs.
		int[] pathBudget = { MAX_TRACK_POINTS };
		Set<UUID> seen = new HashSet<>();

		for (TrackGraph graph : graphs) {
			Collection<GlobalStation> pts = graph.getPoints(EdgePointType.STATION);

			// Record every station; remember which track node each sits on so the
			// links can be walked in terms of nodes.
			Map<TrackNode, GlobalStation> byNode = new HashMap<>();
			for (GlobalStation s : pts) {
				// Skip an id already recorded from another graph.
				if (!seen.add(s.getId())) continue;
				RailSnapshot.Station rec = new RailSnapshot.Station();
				rec.id = s.getId();
				rec.name = s.name == null ? "Unknown" : s.name;
				rec.assembling = s.assembling;
				rec.packagePorts = s.connectedPorts == null ? 0 : s.connectedPorts.size();

				// Map marker sits on the track, not the platform block.
				Vec3 pos = worldPositionOf(graph, s);
				if (pos != null) {
					rec.x = pos.x; rec.y = pos.y; rec.z = pos.z;
				} else if (s.getBlockEntityPos() != null) {
					rec.x = s.getBlockEntityPos().getX();
					rec.y = s.getBlockEntityPos().getY();
					rec.z = s.getBlockEntityPos().getZ();
				}
				rec.dimension = dimensionOf(s);

				Train present = s.getPresentTrain();
				if (present != null) rec.presentTrain = present.id;
				Train imminent = s.getImminentTrain();
				// An imminent train that is already present is not reported twice.
				if (imminent != null && (present == null || !imminent.id.equals(present.id))) {
					rec.imminentTrain = imminent.id;
				}
				stations.add(rec);

				// A station whose node cannot be located still appears in the list but takes part
				// in no link.
				TrackNode node = nodeOf(graph, s);
				if (node != null) byNode.put(node, s);
			}

			// Links are only found within one graph, since the walk follows that graph's
			// connections.
			buildLinks(graph, byNode, links);
			buildTracks(graph, tracks, pathBudget);
		}

		cachedStations = List.copyOf(stations);
		cachedLinks = List.copyOf(links);
		cachedTracks = List.copyOf(tracks);
		// A budget that ends exactly at zero also counts as truncated.
		cachedTracksTruncated = pathBudget[0] <= 0;
	}

	// ---- Track geometry ----

	/**
	 * Every rail run in the graph, drawn point to point.
	 *
	 * <p>Runs are walked rather than single edges: a run continues through
	 * every node with exactly two connections.
	 */
	private static void buildTracks(TrackGraph graph, List<RailSnapshot.Track> out, int[] pathBudget) {
		// Once an earlier graph has spent the shared budget, later graphs add no tracks.
		if (pathBudget[0] <= 0) return;

		List<TrackNode> nodes = new ArrayList<>();
		for (TrackNodeLocation loc : graph.getNodes()) {
			TrackNode node = graph.locateNode(loc);
			if (node != null) nodes.add(node);
		}
		// Sort so the walk order, and thus where the budget runs out, is stable
		// between scans.
		nodes.sort(Comparator.comparingInt(TrackNode::getNetId));

		// Keys of edges already drawn, shared by both passes so each edge belongs to exactly one
		// run.
		Set<Long> walked = new HashSet<>();

		// Start runs at junctions and dead ends first.
		for (TrackNode node : nodes) {
			// Starting at nodes whose degree is not 2 makes each run span from a junction or dead
			// end to the next one, instead of starting mid-run.
			if (degreeOf(graph, node) != 2) traceRunsFrom(graph, node, walked, out, pathBudget);
		}
		// Anything left is a closed loop without a junction.
		for (TrackNode node : nodes) traceRunsFrom(graph, node, walked, out, pathBudget);
	}

	private static void traceRunsFrom(TrackGraph graph, TrackNode node, Set<Long> walked,
		List<RailSnapshot.Track> out, int[] pathBudget) {
		Map<TrackNode, TrackEdge> exits = graph.getConnectionsFrom(node);
		if (exits == null || exits.isEmpty()) return;
		// Each exit starts its own run; the check here stops new runs once the budget is spent.
		for (Map.Entry<TrackNode, TrackEdge> step : new ArrayList<>(exits.entrySet())) {
			if (pathBudget[0] <= 0) return;
			traceRun(graph, node, step.getKey(), step.getValue(), walked, out, pathBudget);
		}
	}

	private static void traceRun(TrackGraph graph, TrackNode start, TrackNode first,
		TrackEdge firstEdge, Set<Long> walked, List<RailSnapshot.Track> out, int[] pathBudget) {
		// Inter-dimensional edges are never drawn; the run is abandoned before sampling.
		if (first == null || firstEdge == null || firstEdge.isInterDimensional()) return;

		long startKey = edgeKey(start, first);
		if (!walked.add(startKey)) return; // already walked, out the other end

		List<float[]> pts = new ArrayList<>();
		// The first edge is sampled in full. Each later edge appends its points minus the joint it
		// shares with the previous edge.
		sample(graph, firstEdge, pts);

		TrackNode previous = start;
		TrackNode current = first;
		int walk = 0;

		// Continue through nodes with exactly two connections; the run ends at a
		// junction or dead end.
		while (degreeOf(graph, current) == 2 && walk++ < WALK_BUDGET) {
			// On a degree-2 node, the exit whose node is not previous (compared by identity) is
			// the only way on. WALK_BUDGET caps a run at 513 edges: the first one plus 512 loop
			// steps.
			Map<TrackNode, TrackEdge> exits = graph.getConnectionsFrom(current);
			TrackNode next = null;
			TrackEdge outbound = null;
			for (Map.Entry<TrackNode, TrackEdge> e : exits.entrySet()) {
				if (e.getKey() != previous) { next = e.getKey(); outbound = e.getValue(); }
			}
			if (next == null || outbound == null || outbound.isInterDimensional()) break;
			if (!walked.add(edgeKey(current, next))) break; // came round a loop
			sample(graph, outbound, pts);
			previous = current;
			current = next;
		}

		RailSnapshot.Track track = new RailSnapshot.Track();
		// The run takes the dimension of its start node.
		track.dimension = dimensionOf(start);
		// This may come back empty when the remaining budget cannot take the whole run.
		track.path = simplify(pts, TRACK_SIMPLIFY, pathBudget);
		if (track.valid()) out.add(track);
	}

	private static int degreeOf(TrackGraph graph, TrackNode node) {
		Map<TrackNode, TrackEdge> exits = graph.getConnectionsFrom(node);
		// A missing connection map counts as degree 0, which is treated like a dead end.
		return exits == null ? 0 : exits.size();
	}

	/** Order-independent key for the edge between two nodes. */
	private static long edgeKey(TrackNode a, TrackNode b) {
		// Example: ids 7 and 3 give lo 3 and hi 7, so the key is (3 << 32) | 7 either way round.
		// Masking hi stops a negative id's sign bits from overwriting lo.
		int lo = Math.min(a.getNetId(), b.getNetId());
		int hi = Math.max(a.getNetId(), b.getNetId());
		return (long) lo << 32 | hi & 0xFFFFFFFFL;
	}

	private static String dimensionOf(TrackNode node) {
		TrackNodeLocation loc = node.getLocation();
		// Nodes with no location or no dimension are treated as overworld.
		return loc == null || loc.dimension == null
			? "minecraft:overworld" : loc.dimension.location().toString();
	}

	/** Ramer-Douglas-Peucker, flattened ({@code x,z,...}); empty when over budget. */
	private static float[] simplify(List<float[]> pts, double epsilon, int[] budget) {
		int n = pts.size();
		// Fewer than two points cannot form a line, so nothing is charged to the budget.
		if (n < 2 || budget[0] <= 0) return new float[0];

		boolean[] keep = new boolean[n];
		keep[0] = true;
		keep[n - 1] = true;
		// An explicit stack of index ranges replaces recursion, so a long run does not deepen the
		// call stack.
		Deque<int[]> stack = new ArrayDeque<>();
		stack.push(new int[]{ 0, n - 1 });
		while (!stack.isEmpty()) {
			int[] seg = stack.pop();
			int a = seg[0], b = seg[1];
			// A range with no interior point needs no split.
			if (b - a < 2) continue;
			float[] pa = pts.get(a), pb = pts.get(b);
			// Starting at epsilon means only a point strictly farther than the tolerance splits
			// the range; of five collinear points, only the two ends survive.
			double worst = epsilon;
			int worstAt = -1;
			for (int i = a + 1; i < b; i++) {
				double d = perpendicular(pts.get(i), pa, pb);
				if (d > worst) { worst = d; worstAt = i; }
			}
			if (worstAt >= 0) {
				keep[worstAt] = true;
				stack.push(new int[]{ a, worstAt });
				stack.push(new int[]{ worstAt, b });
			}
		}

		int kept = 0;
		for (boolean k : keep) if (k) kept++;
		// All or nothing: a path that does not fit in full is dropped and the budget zeroed, which
		// also stops every later run.
		if (kept > budget[0]) {
			budget[0] = 0;
			return new float[0];
		}
		budget[0] -= kept;

		// Output interleaves x and z for the kept points in their original order.
		float[] out = new float[kept * 2];
		int idx = 0;
		for (int i = 0; i < n; i++) {
			if (!keep[i]) continue;
			out[idx * 2] = pts.get(i)[0];
			out[idx * 2 + 1] = pts.get(i)[1];
			idx++;
		}
		return out;
	}

	private static double perpendicular(float[] p, float[] a, float[] b) {
		double dx = b[0] - a[0], dz = b[1] - a[1];
		double lenSq = dx * dx + dz * dz;
		// A chord of near-zero length falls back to the plain distance from a.
		if (lenSq < 1e-6) return Math.hypot(p[0] - a[0], p[1] - a[1]);
		// t is the projection onto the chord, clamped to the segment. With a=(0,0) and b=(10,0),
		// p=(5,3) gives t=0.5 and distance 3, while p=(12,1) clamps t from 1.2 to 1 and gives
		// about 2.24.
		double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dz) / lenSq;
		t = Math.max(0, Math.min(1, t));
		double cx = a[0] + t * dx, cz = a[1] + t * dz;
		return Math.hypot(p[0] - cx, p[1] - cz);
	}

	/**
	 * Walks outward from every station node along each of its exits until another station node is
	 * met. It then records one link per unordered station pair, with the walked length and a
	 * thinned path.
	 */
	private static void buildLinks(TrackGraph graph, Map<TrackNode, GlobalStation> byNode,
		List<RailSnapshot.Link> out) {

		Set<String> seen = new HashSet<>();

		for (Map.Entry<TrackNode, GlobalStation> entry : byNode.entrySet()) {
			TrackNode from = entry.getKey();
			GlobalStation fromStation = entry.getValue();

			Map<TrackNode, TrackEdge> exits = graph.getConnectionsFrom(from);
			for (Map.Entry<TrackNode, TrackEdge> leg : exits.entrySet()) {
				TrackNode previous = from;
				TrackNode current = leg.getKey();
				TrackEdge first = leg.getValue();
				if (current == null || first == null) continue;

				// Length accumulates edge by edge, with the first edge counted before the walk.
				double distance = first.getLength();
				List<float[]> path = new ArrayList<>();
				sample(graph, first, path);

				TrackEdge last = first;
				boolean reached = true;
				int walk = 0;

				// The walk stops at the first station node it lands on, so a link only ever joins
				// stations with no other station node between them.
				while (!byNode.containsKey(current) && walk++ < WALK_BUDGET) {
					Map<TrackNode, TrackEdge> onward = graph.getConnectionsFrom(current);
					// A node with fewer than two connections ends the leg without a link.
					if (onward == null || onward.size() < 2) { reached = false; break; } // dead end

					// No U-turns: pick the connection that carries straightest on.
					TrackNode next = null;
					TrackEdge nextEdge = null;
					// A candidate must beat this threshold, and among those the straightest wins,
					// so at a switch the walk follows the branch closest to its arrival heading.
					double bestDot = STRAIGHT_ENOUGH;

					for (Map.Entry<TrackNode, TrackEdge> candidate : onward.entrySet()) {
						if (candidate.getKey() == previous) continue;
						if (candidate.getValue() == null || candidate.getValue().isInterDimensional()) continue;
						// Compares the heading at the end of the last edge with the heading
						// leaving along the candidate; a dot near 1 means straight on.
						double dot = arrivalDirection(last, previous)
							.dot(departureDirection(candidate.getValue(), current));
						if (dot > bestDot) {
							bestDot = dot;
							next = candidate.getKey();
							nextEdge = candidate.getValue();
						}
					}

					if (next == null || nextEdge == null) { reached = false; break; } // no credible route

					distance += nextEdge.getLength();
					sample(graph, nextEdge, path);
					last = nextEdge;
					previous = current;
					current = next;
				}

				// Legs that hit a dead end, found no credible branch or used up the walk budget
				// are dropped.
				if (!reached || walk >= WALK_BUDGET) continue;
				GlobalStation other = byNode.get(current);
				// A walk that comes back to its own starting station is not a link.
				if (other == null || other.getId().equals(fromStation.getId())) continue;

				// The UUID that compares smaller goes first, so walks from A to B and from B to A
				// produce the same key.
				String key = fromStation.getId().compareTo(other.getId()) < 0
					? fromStation.getId() + ">" + other.getId()
					: other.getId() + ">" + fromStation.getId();
				// Only the first walk to reach a pair is kept, along with its direction and
				// length.
				if (!seen.add(key)) continue;

				RailSnapshot.Link link = new RailSnapshot.Link();
				link.from = fromStation.getId();
				link.to = other.getId();
				link.length = distance;
				link.path = flatten(path);
				out.add(link);
			}
		}
	}

	/** Direction travelled at the far end of {@code edge}, having entered it from {@code from}. */
	private static Vec3 arrivalDirection(TrackEdge edge, TrackNode from) {
		// Both helpers negate the stored direction when the edge runs the other way from the given
		// node, so each returns the direction of travel.
		return edge.node1 == from ? edge.getDirection(false) : edge.getDirection(true).scale(-1);
	}

	/** Direction travelled while leaving {@code from} along {@code edge}. */
	private static Vec3 departureDirection(TrackEdge edge, TrackNode from) {
		return edge.node1 == from ? edge.getDirection(true) : edge.getDirection(false).scale(-1);
	}

	/** Appends a leg's shape, skipping the point shared with the previous leg. */
	private static void sample(TrackGraph graph, TrackEdge edge, List<float[]> out) {
		// Turns get six samples at t = 0, 0.2, ... 1; straight edges get only their two ends.
		int steps = edge.isTurn() ? 6 : 2;
		// On a non-empty list, starting at 1 skips t = 0, which repeats the previous edge's end
		// point.
		for (int i = out.isEmpty() ? 0 : 1; i < steps; i++) {
			Vec3 p = edge.getPosition(graph, i / (double) (steps - 1));
			// Null positions are skipped, leaving a gap in the path.
			if (p != null) out.add(new float[]{ (float) p.x, (float) p.z });
		}
	}

	/** Thins a path, loosening the tolerance until it fits the point cap. */
	private static float[] flatten(List<float[]> pts) {
		// The tolerance doubles on each try (0.2, 0.4, ... up to 25.6), and the unlimited budget
		// means these tries never come back empty for budget reasons.
		double epsilon = 0.2;
		for (int attempt = 0; attempt < 8; attempt++) {
			float[] flat = simplify(pts, epsilon, new int[]{ Integer.MAX_VALUE });
			if (flat.length / 2 <= MAX_PATH_POINTS) return flat;
			epsilon *= 2;
		}
		// The last try runs at 51.2 with a budget of MAX_PATH_POINTS, so it comes back empty if
		// the path still does not fit.
		return simplify(pts, epsilon, new int[]{ MAX_PATH_POINTS });
	}

	private static TrackNode nodeOf(TrackGraph graph, GlobalStation station) {
		// A station maps to the first node of its edge location, or to null when that node is
		// missing or not in this graph.
		if (station.edgeLocation == null || station.edgeLocation.getFirst() == null) return null;
		return graph.locateNode(station.edgeLocation.getFirst());
	}

	/**
	 * World position of a station's marker - the track itself, not the platform
	 * block.
	 */
	private static Vec3 worldPositionOf(TrackGraph graph, GlobalStation station) {
		if (station.edgeLocation == null || station.edgeLocation.getFirst() == null
				|| station.edgeLocation.getSecond() == null) return null;

		TrackNode a = graph.locateNode(station.edgeLocation.getFirst());
		TrackNode b = graph.locateNode(station.edgeLocation.getSecond());
		if (a == null || b == null) return null;

		// The connection is looked up both ways round, since the edge may be stored in either
		// direction.
		TrackEdge edge = graph.getConnection(Couple.create(a, b));
		if (edge == null) edge = graph.getConnection(Couple.create(b, a));
		// With no connection, the midpoint of the two nodes is used.
		if (edge == null) return a.getLocation().getLocation().lerp(b.getLocation().getLocation(), 0.5);

		double length = edge.getLength();
		// A near-zero length would make the fraction below unbounded, so the midpoint is used
		// instead.
		if (length <= 1e-4) return a.getLocation().getLocation().lerp(b.getLocation().getLocation(), 0.5);
		// The station's distance along the edge, divided by the edge length, gives the fraction: 3
		// blocks along a 12-block edge is 0.25.
		return edge.getPosition(graph, station.getLocationOn(edge) / length);
	}

	private static String dimensionOf(GlobalStation station) {
		// Prefers the track node's dimension, then the station block's dimension, then overworld.
		if (station.edgeLocation != null && station.edgeLocation.getFirst() != null
				&& station.edgeLocation.getFirst().dimension != null) {
			return station.edgeLocation.getFirst().dimension.location().toString();
		}
		if (station.getBlockEntityDimension() != null) {
			return station.getBlockEntityDimension().location().toString();
		}
		return "minecraft:overworld";
	}

	// ---- Train state ----

	private static void readTrains(Level level, GlobalRailwayManager rails,
		Map<UUID, RailSnapshot.Station> stationsById, RailSnapshot out) {

		// Iterate a copy of the train list.
		List<Train> trains = new ArrayList<>(rails.trains.values());
		// Iterates a copy of the train list and skips trains flagged invalid.
		for (Train train : trains) {
			if (train.invalid) continue;

			RailSnapshot.TrainState ts = new RailSnapshot.TrainState();
			ts.id = train.id;
			ts.name = train.name == null ? "Train" : train.name.getString();
			ts.owner = ownerName(level, train.owner);

			ts.speed = (float) train.speed;
			ts.throttle = (float) train.throttle;
			ts.carriages = train.carriages == null ? 0 : train.carriages.size();
			ts.derailed = train.derailed;
			ts.fuelTicks = train.fuelTicks;
			ts.occupiedBlocks = train.occupiedSignalBlocks == null ? 0 : train.occupiedSignalBlocks.size();
			ts.reservedBlocks = train.reservedSignalBlocks == null ? 0 : train.reservedSignalBlocks.size();
			ts.mapColor = train.mapColorIndex;
			// The icon id is guarded on its own, so a failure blanks only the icon.
			try {
				ts.iconId = train.icon == null ? "" : String.valueOf(train.icon.getId());
			} catch (RuntimeException | LinkageError e) {
				ts.iconId = "";
			}
			ts.doubleEnded = train.doubleEnded;
			ts.backwards = train.currentlyBackwards;
			ts.manual = train.manualTick;
			ts.targetSpeed = (float) train.targetSpeed;
			try {
				ts.maxSpeed = train.maxSpeed();
			} catch (RuntimeException e) {
				// Leave it unset rather than lose the train.
				ts.maxSpeed = 0f;
			}

			// A set status flag means a problem, so each ok field is its negation; with no status
			// these fields keep their defaults.
			if (train.status != null) {
				ts.navigationOk = !train.status.navigation;
				ts.trackOk = !train.status.track;
				ts.conductorOk = !train.status.conductor;
			}

			// Order matters: readPosition sets the dimension and readNavigation the station ids,
			// and the fallback below needs both.
			readPosition(train, ts);
			readNavigation(train, stationsById, ts);
			readSchedule(level, train, ts);
			readCargo(train, ts);
			readCharge(level, train, ts);
			PowerTrackService.fillRail(train, ts);
			readFormation(train, ts);

			// No dimension from the carriages: fall back to a known station.
			if (ts.dimension.isEmpty()) {
				// The current station wins over the destination; both are only set when the id is
				// in the cached topology.
				RailSnapshot.Station known = stationsById.get(ts.currentStation != null
					? ts.currentStation : ts.destinationStation);
				if (known != null) {
					ts.dimension = known.dimension;
					// Station coordinates are used only when the carriage read gave no position.
					if (!ts.positionValid) { ts.x = known.x; ts.z = known.z; }
				}
			}

			out.trains().add(ts);
		}
	}

	private static void readPosition(Train train, RailSnapshot.TrainState ts) {
		// Without carriages or a graph the train gets no position here, which leaves the station
		// fallback in readTrains to fill it.
		if (train.carriages == null || train.carriages.isEmpty() || train.graph == null) return;
		try {
			Carriage lead = train.carriages.get(0);
			// The lead carriage's leading point gives the map position; only x and z are kept.
			TravellingPoint front = lead.getLeadingPoint();
			if (front != null) {
				Vec3 pos = front.getPosition(train.graph);
				if (pos != null) {
					ts.x = pos.x;
					ts.z = pos.z;
					ts.positionValid = true;
				}
			}
			// A carriage can span two dimensions; the first is enough for a map dot.
			List<ResourceKey<Level>> dims = lead.getPresentDimensions();
			if (!dims.isEmpty()) ts.dimension = dims.get(0).location().toString();
		} catch (RuntimeException e) {
			// Position is best-effort; everything else on the train is still valid.
		}
	}

	private static void readNavigation(Train train, Map<UUID, RailSnapshot.Station> stationsById,
		RailSnapshot.TrainState ts) {

		// Only report stations known to the scan.
		if (train.currentStation != null && stationsById.containsKey(train.currentStation)) {
			ts.currentStation = train.currentStation;
		}

		if (train.navigation == null) return;
		// Distances are copied only when a navigation object exists.
		ts.distanceToDestination = train.navigation.distanceToDestination;
		ts.distanceStartedAt = train.navigation.distanceStartedAt;

		// A watched signal marks the train as waiting and triggers the blocker lookup.
		if (train.navigation.waitingForSignal != null) {
			ts.waitingForSignal = true;
			ts.ticksWaitingForSignal = train.navigation.ticksWaitingForSignal;
			ts.distanceToSignal = train.navigation.distanceToSignal;
			readBlocker(train, ts);
		}

		GlobalStation dest = train.navigation.destination;
		if (dest != null) {
			ts.destinationName = dest.name == null ? "" : dest.name;
			// The destination name is kept even for an unknown station; only the id is filtered.
			if (stationsById.containsKey(dest.getId())) ts.destinationStation = dest.getId();
		}
	}

	private static void readBlocker(Train train, RailSnapshot.TrainState ts) {
		try {
			var watch = train.navigation.waitingForSignal;
			if (watch == null || train.graph == null) return;

			// watch pairs a signal id with a boolean side, and the boundary is looked up in the
			// train's own graph. The side is then inverted to pick a group, with a null side
			// counting as not TRUE.
			SignalBoundary boundary = train.graph.getPoint(EdgePointType.SIGNAL, watch.getFirst());
			if (boundary == null || boundary.groups == null) return;

			// The group on the far side of the watched signal.
			UUID groupId = boundary.groups.get(!Boolean.TRUE.equals(watch.getSecond()));
			if (groupId == null) return;

			// The group is resolved through the railway manager's registry of signal edge groups.
			SignalEdgeGroup group = Create.RAILWAYS.signalEdgeGroups.get(groupId);
			if (group == null || group.trains == null) return;

			// The first other train in the group is reported as the blocker, and the method
			// returns; this train itself is skipped.
			for (Train other : group.trains) {
				if (other == null || other.id.equals(train.id)) continue;
				ts.blockedByTrain = other.id;
				return;
			}
			// With no other train in the group, a reservation is reported instead.
			if (group.reserved != null) ts.blockedAt = "a reserved block";
		} catch (RuntimeException | LinkageError e) {
			// Blocker info is best-effort.
		}
	}

	private static void readSchedule(Level level, Train train, RailSnapshot.TrainState ts) {
		ScheduleRuntime runtime = train.runtime;
		if (runtime == null) return;

		ts.schedulePaused = runtime.paused;
		ts.scheduleCompleted = runtime.completed;
		ts.currentEntry = runtime.currentEntry;
		ts.scheduleTitle = runtime.currentTitle == null ? "" : runtime.currentTitle;
		// NONE is kept for a missing state; every other state maps to its ordinal plus one, so the
		// first state becomes 1.
		ts.phase = runtime.state == null
			? RailSnapshot.SchedulePhase.NONE
			: RailSnapshot.SchedulePhase.of(runtime.state.ordinal() + 1);
		ts.ticksInTransit = runtime.ticksInTransit;
		// -1 means no plan, and only a positive prediction for the current entry replaces it:
		// entry 2 with predictions [40, 100, 300] gives 300.
		ts.legPlannedTicks = -1;
		List<Integer> predicted = runtime.predictionTicks;
		if (predicted != null && runtime.currentEntry >= 0 && runtime.currentEntry < predicted.size()) {
			Integer leg = predicted.get(runtime.currentEntry);
			if (leg != null && leg > 0) ts.legPlannedTicks = leg;
		}

		// Without a schedule the runtime fields above stay filled, but hasSchedule stays false and
		// no stops are added.
		Schedule schedule = runtime.getSchedule();
		if (schedule == null) return;
		ts.hasSchedule = true;

		// Collect the stop names of destination instructions; other instruction
		// types are skipped.
		for (ScheduleEntry entry : schedule.entries) {
			if (entry.instruction instanceof DestinationInstruction dest) {
				String name = dest.getFilter();
				// Empty or null filters add no stop.
				if (name == null || name.isEmpty()) continue;
				ts.stops.add(name);
			}
		}

		try {
			// The waiting status is rendered to plain text; a failure blanks it.
			Component waiting = runtime.getWaitingStatus(level);
			ts.waitingStatus = waiting.getString();
		} catch (RuntimeException e) {
			ts.waitingStatus = "";
		}
	}

	private static void readFormation(Train train, RailSnapshot.TrainState ts) {
		if (train.carriages == null || train.carriages.isEmpty()) return;

		float length = 0f;
		try {
			int n = Math.min(train.carriages.size(), MAX_CARS);
			for (int i = 0; i < n; ++i) {
				Carriage c = train.carriages.get(i);

				RailSnapshot.Car car = new RailSnapshot.Car();
				car.spacing = c.bogeySpacing;
				car.blocked = c.blocked;
				car.stalled = c.stalled;
				car.twoBogeys = c.isOnTwoBogeys();
				car.conductor = c.presentConductors != null && c.presentConductors.either(Boolean::booleanValue);
				car.portal = c.presentInMultipleDimensions();
				readCarStorage(c, car);
				ts.cars.add(car);

				// Each car adds its bogey spacing (at least 1) plus the gap after it when one
				// exists: cars with spacing 3 and 0 and gaps [2] give 3 + 2 + 1 = 6.
				length += Math.max(1, c.bogeySpacing);
				if (train.carriageSpacing != null && i < train.carriageSpacing.size()) {
					Integer gap = train.carriageSpacing.get(i);
					if (gap != null) length += gap.intValue();
				}
			}
		} catch (RuntimeException | LinkageError e) {
			// Formation is best-effort; keep the length counted so far.
		}
		// Written after the try, so a partial count survives an exception.
		ts.length = length;
	}

	private static void readCarStorage(Carriage carriage, RailSnapshot.Car car) {
		if (carriage.storage == null) return;
		try {
			IItemHandlerModifiable items = carriage.storage.getMountedItems();
			car.slots = items.getSlots();
			// usedSlots counts non-empty slots, and items sums their stack sizes.
			for (int s = 0; s < car.slots; s++) {
				ItemStack stack = items.getStackInSlot(s);
				if (!stack.isEmpty()) { car.usedSlots += 1; car.items += stack.getCount(); }
			}
			MountedFluidStorageWrapper tanks = carriage.storage.getFluids();
			// Capacity counts every tank, empty or not.
			for (int t = 0; t < tanks.getTanks(); t++) {
				car.fluidCapacity += tanks.getTankCapacity(t);
				car.fluid += tanks.getFluidInTank(t).getAmount();
			}
		} catch (RuntimeException | LinkageError e) {
			// Storage is best-effort; keep what was read so far.
		}
	}

	/** Stored charge of the train, read through {@link TrainChargeProbe}. */
	private static void readCharge(Level level, Train train, RailSnapshot.TrainState ts) {
		try {
			TrainChargeReading reading = TrainChargeProbe.readAndRecord(level, train, "");
			// Only a reading that reports storage fills the charge fields; otherwise they stay
			// unset.
			if (reading != null && reading.hasStorage()) {
				ts.feStored = reading.stored();
				ts.feCapacity = reading.capacity();
				ts.feReadTick = reading.tick();
			}
		} catch (RuntimeException e) {
			// Charge is best-effort; the train is still valid without it.
		}
	}

	/**
	 * Totals the carried items and fluids and names the most plentiful of each.
	 */
	private static void readCargo(Train train, RailSnapshot.TrainState ts) {
		if (train.carriages == null) return;
		Map<String, Integer> itemCounts = new HashMap<>();
		Map<String, Integer> fluidCounts = new HashMap<>();
		try {
			// Walks every carriage, not only the first MAX_CARS, so totals can cover more cars
			// than the cars list holds.
			for (Carriage c : train.carriages) {
				if (c.storage == null) continue;
				IItemHandlerModifiable items = c.storage.getMountedItems();
				for (int s = 0; s < items.getSlots(); s++) {
					ItemStack stack = items.getStackInSlot(s);
					if (stack.isEmpty()) continue;
					ts.itemCount += stack.getCount();
					// Items are grouped by display name, so stacks with the same name merge across
					// carriages.
					itemCounts.merge(stack.getHoverName().getString(), stack.getCount(), Integer::sum);
				}
				MountedFluidStorageWrapper tanks = c.storage.getFluids();
				for (int t = 0; t < tanks.getTanks(); t++) {
					FluidStack f = tanks.getFluidInTank(t);
					if (f.isEmpty()) continue;
					ts.fluidAmount += f.getAmount();
					fluidCounts.merge(fluidName(f), f.getAmount(), Integer::sum);
				}
			}
		} catch (RuntimeException | LinkageError e) {
			// Storage is best-effort; the train is still valid without it.
			return;
		}
		// A failure returns before this point, which keeps the totals counted so far but sets no
		// top names.
		ts.topItem = largest(itemCounts);
		ts.topFluid = largest(fluidCounts);
	}

	private static String fluidName(FluidStack stack) {
		ResourceLocation id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
		// Uses only the registry path with underscores turned into spaces, so a_b reads as a b; an
		// unregistered fluid reads as fluid.
		return id == null ? "fluid" : id.getPath().replace('_', ' ');
	}

	private static String largest(Map<String, Integer> counts) {
		// An empty map gives an empty string.
		return counts.entrySet().stream()
			.max(Comparator.comparingInt(Map.Entry::getValue))
			.map(Map.Entry::getKey)
			.orElse("");
	}

	private static void readArrivals(RailSnapshot out) {
		try {
			for (Map.Entry<String, Collection<GlobalTrainDisplayData.TrainDeparturePrediction>> entry
					: GlobalTrainDisplayData.statusByDestination.entrySet()) {
				for (GlobalTrainDisplayData.TrainDeparturePrediction p : entry.getValue()) {
					// Skip predictions without a train.
					if (p == null || p.train == null) continue;
					RailSnapshot.Arrival arrival = new RailSnapshot.Arrival();
					arrival.trainId = p.train.id;
					arrival.trainName = p.train.name == null ? "Train" : p.train.name.getString();
					// The map key names the station when the prediction carries none.
					arrival.station = p.destination == null ? entry.getKey() : p.destination;
					arrival.scheduleTitle = p.scheduleTitle == null ? "" : p.scheduleTitle.getString();
					arrival.ticks = p.ticks;
					out.arrivals().add(arrival);
				}
			}
		} catch (LinkageError | RuntimeException e) {
			// Arrivals are best-effort.
			return;
		}
		// A failure above returns before this sort. Example: trains at 50 and 150 ticks share key
		// 0 and are ordered by name, and one at -1 sorts after one at 5000.
		out.arrivals().sort(Comparator
			// Unknown ETAs (negative) go last.
			.comparingInt((RailSnapshot.Arrival a) -> a.ticks < 0 ? Integer.MAX_VALUE
				// ETAs under 10s count as equal, so rows do not swap order every tick.
				: a.ticks < 200 ? 0 : a.ticks)
			.thenComparing(a -> a.trainName));
	}

	private static String ownerName(Level level, UUID owner) {
		if (owner == null) return "";
		MinecraftServer server = level.getServer();
		if (server != null) {
			GameProfileCache cache = server.getProfileCache();
			if (cache != null) {
				// Looks the owner up in the server's profile cache.
				Optional<GameProfile> profile = cache.get(owner);
				if (profile.isPresent()) return profile.get().getName();
			}
		}
		// An owner missing from the cache falls back to the first eight characters of the UUID
		// string, the part before its first hyphen.
		return owner.toString().substring(0, 8);
	}
}
