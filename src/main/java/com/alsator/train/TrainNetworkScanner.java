/*
 * Builds a TrainMapData snapshot of every station and train in the Create railway network.
 * Stations are collected first, across all track graphs, because every later train lookup resolves
 * names, coordinates and schedule filters against that station list. For each train it fills in
 * position, dimension, destination, the start and end stations of its current segment, progress
 * along that segment and a route key built from its schedule. After a successful scan, a summary
 * of the stations is logged, but only when it differs from the previous one; the static hash field
 * carries that between calls.
 */
package com.alsator.train;

import com.alsator.CreateStats;
import com.alsator.train.TrainMapData.StationEntry;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the train network on the server and produces a {@link TrainMapData} snapshot.
 */
public class TrainNetworkScanner {

    /**
     * Used only for the scan-failure warning; the station diagnostics go through
     * CreateStats.LOGGER instead.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TrainNetworkScanner.class);
    /**
     * Hash of the last station summary that was logged, kept across scans so an unchanged network
     * is not logged again on every call; starts at 0.
     */
    private static int lastStationDiagnosticHash = 0;

    /**
     * Always returns a snapshot, never null. If an exception is thrown part-way, the stations and
     * trains added before it stay in the result.
     */
    public static TrainMapData scan(Level level) {
        TrainMapData data = new TrainMapData();
        // The tick is set before anything can fail or return early, so even an empty snapshot
        // carries a timestamp.
        data.setServerTick(level.getGameTime());

        try {
            GlobalRailwayManager railways = Create.RAILWAYS;
            // Without a railway manager the result holds only the tick, with empty station and
            // train lists.
            if (railways == null) {
                return data;
            }

            // Scan stations across ALL track graphs, skipping station IDs already seen
            Set<UUID> seenStationIds = new HashSet<>();
            // Iterates over a copy of the map's values, so changes to the map during the loop
            // don't affect this pass.
            List<TrackGraph> graphs = new ArrayList<>(railways.trackNetworks.values());
            for (TrackGraph graph : graphs) {
                for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
                    // Set.add returns false for an ID already recorded, so a station reachable
                    // from several graphs is kept once, from the first graph that lists it.
                    if (!seenStationIds.add(station.getId())) continue;

                    // When neither the track geometry nor the block entity gives a position, the
                    // station stays at 0,0 in "overworld"; the diagnostics count such entries as
                    // zeroCoords.
                    double wx = 0, wz = 0;
                    String dim = "overworld";
                    Vec3 worldPos = resolveStationWorldPosition(graph, station);
                    // Prefer world position from track geometry (actual minecraft block coords)
                    if (worldPos != null) {
                        wx = worldPos.x;
                        wz = worldPos.z;
                    } else if (station.getBlockEntityPos() != null) {
                        wx = station.getBlockEntityPos().getX();
                        wz = station.getBlockEntityPos().getZ();
                    }
                    // Get dimension from the track location, falling back to the block entity dimension
                    if (station.edgeLocation != null
                            && station.edgeLocation.getFirst() != null
                            && station.edgeLocation.getFirst().dimension != null) {
                        dim = station.edgeLocation.getFirst().dimension.location().toString();
                    } else if (station.getBlockEntityDimension() != null) {
                        dim = station.getBlockEntityDimension().location().toString();
                    }

                    // A null name is replaced with "Unknown", which matters because sorting,
                    // filter matching and the diagnostics call methods on the name.
                    data.getStations().add(new TrainMapData.StationEntry(
                            station.getId(),
                            station.name != null ? station.name : "Unknown",
                            wx, wz, dim, station.assembling
                    ));
                }
            }

            // Build lookup map: station ID -> station name for train resolution
            Map<UUID, String> stationNameMap = new HashMap<>();
            // Full entries are kept as well as names so train code can read a station's
            // coordinates and dimension by ID.
            Map<UUID, TrainMapData.StationEntry> stationCoordMap = new HashMap<>();
            for (TrainMapData.StationEntry se : data.getStations()) {
                stationNameMap.put(se.id, se.name);
                stationCoordMap.put(se.id, se);
            }

            // Scan trains
            List<Train> allTrains = new ArrayList<>(railways.trains.values());
            for (Train train : allTrains) {
                // Trains flagged invalid are left out of the snapshot entirely.
                if (train.invalid) continue;

                String trainName = train.name != null ? train.name.getString() : "Train";
                String ownerName = resolveOwnerName(level, train.owner);
                double wx = 0, wz = 0;
                String dim = "overworld";
                // rawSpeed keeps the sign of the travel direction and speed drops it: a speed of
                // -0.5 gives rawSpeed -0.5 and speed 0.5.
                float rawSpeed = (float) train.speed;
                float speed = (float) Math.abs(train.speed);
                String destination = "";
                // True whenever the train reports a current station ID, even if that ID is not
                // among the scanned stations.
                boolean isAtStation = train.currentStation != null;
                String currentStationName = "";
                java.util.UUID previousStationId = null;
                java.util.UUID destinationStationId = null;
                java.util.UUID currentSegmentStartId = null;
                java.util.UUID currentSegmentEndId = null;
                TrainMapData.StationEntry currentStationEntry = null;
                boolean onSignal = false;
                int waitingTicks = 0;
                boolean trainHasPosition = false;

                // Destination filters from the train's schedule
                List<String> scheduleFilters = new ArrayList<>();

                // Resolve current station ID and name
                if (train.currentStation != null) {
                    currentStationEntry = stationCoordMap.get(train.currentStation);
                    if (currentStationEntry != null) {
                        // The station the train stands at becomes its previous station, but only
                        // when it was found in this scan.
                        previousStationId = currentStationEntry.id;
                    }
                    String resolvedName = stationNameMap.get(train.currentStation);
                    if (resolvedName != null) {
                        currentStationName = resolvedName;
                    }
                }
                // Signal waiting is reported only when navigation exists and names a signal;
                // waitingTicks stays 0 otherwise.
                if (train.navigation != null && train.navigation.waitingForSignal != null) {
                    onSignal = true;
                    waitingTicks = train.navigation.ticksWaitingForSignal;
                }

                // Get position from carriages — if train is loaded and has position,
                // that overrides the station-based dimension fallback
                if (!train.carriages.isEmpty() && train.graph != null) {
                    // Any exception while reading the carriage is swallowed so one bad train can't
                    // abort the whole scan; the train then keeps 0,0 and trainHasPosition stays
                    // false.
                    try {
                        // The first carriage's leading point stands in for the whole train's
                        // position.
                        Carriage carriage = train.carriages.get(0);
                        TravellingPoint tp = carriage.getLeadingPoint();
                        if (tp != null) {
                            Vec3 pos = tp.getPosition(train.graph);
                            if (pos != null) {
                                wx = pos.x;
                                wz = pos.z;
                                trainHasPosition = true;
                            }
                        }
                        // Get actual dimension from loaded carriage
                        List<net.minecraft.resources.ResourceKey<Level>> dims = carriage.getPresentDimensions();
                        // The dimension is taken from the first dimension the carriage reports and
                        // can be set even when no position was found.
                        if (!dims.isEmpty()) {
                            dim = dims.get(0).location().toString();
                        }
                    } catch (Exception ignored) {
                    }
                }

                // A train with no carriage position but standing at a known station is placed at
                // that station's coordinates and dimension.
                if (!trainHasPosition && currentStationEntry != null) {
                    wx = currentStationEntry.x;
                    wz = currentStationEntry.z;
                    dim = currentStationEntry.dimension;
                    trainHasPosition = true;
                }

                // Resolve destination name
                if (train.navigation != null && train.navigation.destination != null) {
                    String rawDest = train.navigation.destination.name;
                    destination = rawDest != null ? rawDest : "";
                }

                // Filters are collected in schedule order; only destination instructions with a
                // non-empty filter count, so other instructions don't shift the indices used for
                // the previous stop.
                if (train.runtime != null && train.runtime.schedule != null) {
                    for (ScheduleEntry entry : train.runtime.schedule.entries) {
                        if (entry.instruction instanceof DestinationInstruction destInstr) {
                            String filter = destInstr.getFilter();
                            if (filter != null && !filter.isEmpty()) {
                                scheduleFilters.add(filter);
                            }
                        }
                    }
                }

                // Resolved against the train's current dimension, so a same-named station in that
                // dimension wins over one elsewhere.
                StationEntry destinationStation = resolveStationByFilter(data.getStations(), destination, dim);
                // Only a train with no known position takes the destination's dimension; one with
                // a position keeps its own.
                if (!trainHasPosition && destinationStation != null) {
                    dim = destinationStation.dimension;
                }

                // The stop before the destination in the schedule, resolved with the same
                // dimension preference.
                StationEntry previousStation = resolvePreviousScheduleStation(scheduleFilters, destinationStation, destination, data.getStations(), dim);
                destinationStationId = destinationStation != null ? destinationStation.id : null;
                java.util.UUID previousScheduledStationId = previousStation != null ? previousStation.id : null;

                currentSegmentStartId = previousScheduledStationId;
                currentSegmentEndId = destinationStationId;

                // The station the train actually stands at overrides the scheduled previous stop,
                // unless it is the destination itself. Example: at station A heading for B with a
                // schedule C, B, the segment runs A to B.
                if (previousStationId != null && destinationStationId != null && !previousStationId.equals(destinationStationId)) {
                    currentSegmentStartId = previousStationId;
                }

                // Progress is 0 unless both segment ends resolve to scanned stations and the train
                // has a position.
                float segmentProgress = computeSegmentProgress(
                        wx, wz,
                        currentSegmentStartId != null ? stationCoordMap.get(currentSegmentStartId) : null,
                        currentSegmentEndId != null ? stationCoordMap.get(currentSegmentEndId) : null,
                        trainHasPosition
                );

                // Build route key from full schedule
                String routeKey = buildRouteKey(scheduleFilters, data.getStations(), dim);

                data.getTrains().add(new TrainMapData.TrainEntry(
                        train.id, trainName, ownerName, wx, wz, dim, speed,
                        destination, scheduleFilters, isAtStation, currentStationName,
                        onSignal, waitingTicks,
                        trainHasPosition,
                        previousStationId,
                        previousScheduledStationId,
                        destinationStationId,
                        currentSegmentStartId,
                        currentSegmentEndId,
                        segmentProgress,
                        rawSpeed,
                        routeKey
                ));
            }

            // Runs only when the scan completes without an exception.
            logStationDiagnostics(data);
        } catch (Exception e) {
            // Only the message is logged; the partly filled snapshot is still returned below.
            LOG.warn("Train network scan failed: {}", e.getMessage());
        }

        return data;
    }

    /**
     * Looks the owner up in the server's profile cache and falls back to the first 8 characters of
     * the UUID string, which is its first hex group, when there is no server, cache or cached
     * profile; a null owner gives "Unknown".
     */
    private static String resolveOwnerName(Level level, UUID ownerId) {
        if (ownerId == null) {
            return "Unknown";
        }
        MinecraftServer server = level.getServer();
        if (server != null) {
            GameProfileCache cache = server.getProfileCache();
            if (cache != null) {
                java.util.Optional<GameProfile> profile = cache.get(ownerId);
                if (profile.isPresent()) {
                    return profile.get().getName();
                }
            }
        }
        return ownerId.toString().substring(0, 8);
    }

    /**
     * Turns a station's place on a track edge into world coordinates. It locates both edge nodes
     * and looks the edge up in either direction; if no edge is found it falls back to the midpoint
     * of the two nodes. Returns null when the edge location or either node can't be found, so the
     * caller drops to the block entity position.
     */
    private static Vec3 resolveStationWorldPosition(TrackGraph graph, GlobalStation station) {
        if (graph == null || station == null || station.edgeLocation == null
                || station.edgeLocation.getFirst() == null || station.edgeLocation.getSecond() == null) {
            return null;
        }

        TrackNode node1 = graph.locateNode(station.edgeLocation.getFirst());
        TrackNode node2 = graph.locateNode(station.edgeLocation.getSecond());
        if (node1 == null || node2 == null) {
            return null;
        }

        // Connections are looked up by an ordered node pair, so the reverse order is tried before
        // giving up.
        TrackEdge edge = graph.getConnection(Couple.create(node1, node2));
        if (edge == null) {
            edge = graph.getConnection(Couple.create(node2, node1));
        }
        if (edge == null) {
            Vec3 loc1 = node1.getLocation().getLocation();
            Vec3 loc2 = node2.getLocation().getLocation();
            return loc1.lerp(loc2, 0.5);
        }

        double length = edge.getLength();
        // A near-zero edge length would make the division below blow up, so the midpoint is used
        // instead.
        if (length <= 0.0001) {
            return node1.getLocation().getLocation().lerp(node2.getLocation().getLocation(), 0.5);
        }

        // Convert the station's edge-relative travel distance back into a world position.
        double travelPoint = station.getLocationOn(edge);
        // The station's distance along the edge becomes a fraction of its length: 6 along a
        // 24-long edge gives t = 0.25.
        double t = travelPoint / length;
        return edge.getPosition(graph, t);
    }

    /**
     * Two passes over the stations sorted by name and then ID: exact name equality first, then
     * TrainMapData.matchesStationFilter. In each pass a match in the preferred dimension is
     * returned at once; otherwise the first match in sorted order is kept. A loose exact-name
     * match is returned before the filter pass runs, and an empty destination gives null.
     */
    private static StationEntry resolveStationByFilter(List<StationEntry> stations, String destination, String preferredDimension) {
        if (destination == null || destination.isEmpty()) {
            return null;
        }

        StationEntry firstLooseMatch = null;
        for (StationEntry station : orderedStations(stations)) {
            if (destination.equals(station.name)) {
                if (sameDimension(station.dimension, preferredDimension)) {
                    return station;
                }
                if (firstLooseMatch == null) {
                    firstLooseMatch = station;
                }
            }
        }
        if (firstLooseMatch != null) {
            return firstLooseMatch;
        }
        for (StationEntry station : orderedStations(stations)) {
            if (TrainMapData.matchesStationFilter(destination, station.name)) {
                if (sameDimension(station.dimension, preferredDimension)) {
                    return station;
                }
                if (firstLooseMatch == null) {
                    firstLooseMatch = station;
                }
            }
        }
        return firstLooseMatch;
    }

    private static StationEntry resolvePreviousScheduleStation(List<String> scheduleFilters, StationEntry destinationStation, String destinationName, List<StationEntry> stations, String preferredDimension) {
        // With fewer than two schedule stops there is no distinct previous stop.
        if (scheduleFilters == null || scheduleFilters.size() < 2) {
            return null;
        }

        // The destination's index is the first filter that either resolves to the destination
        // station or matches the destination name as a filter.
        int destinationIndex = -1;
        for (int i = 0; i < scheduleFilters.size(); i++) {
            String filter = scheduleFilters.get(i);
            StationEntry resolved = resolveStationByFilter(stations, filter, preferredDimension);
            if (destinationStation != null && resolved != null && destinationStation.id.equals(resolved.id)) {
                destinationIndex = i;
                break;
            }
            if (destinationName != null && !destinationName.isEmpty() && TrainMapData.matchesStationFilter(filter, destinationName)) {
                destinationIndex = i;
                break;
            }
        }

        if (destinationIndex < 0) {
            return null;
        }

        // Wraps so the stop before the first is the last: with 3 stops and the destination at
        // index 0, (0 - 1 + 3) % 3 = 2.
        int previousIndex = (destinationIndex - 1 + scheduleFilters.size()) % scheduleFilters.size();
        return resolveStationByFilter(stations, scheduleFilters.get(previousIndex), preferredDimension);
    }

    /**
     * Projects the train onto the straight line between the two stations and clamps the result to
     * 0..1, ignoring the track's real shape. Example: previous (0,0), destination (100,0), train
     * (25,10) gives t = 2500 / 10000 = 0.25.
     */
    private static float computeSegmentProgress(double wx, double wz, StationEntry previous, StationEntry destination, boolean trainHasPosition) {
        if (!trainHasPosition || previous == null || destination == null || previous.id.equals(destination.id)) {
            return 0f;
        }

        double dx = destination.x - previous.x;
        double dz = destination.z - previous.z;
        double lenSq = dx * dx + dz * dz;
        // Stations less than one block apart give no usable direction, so the train is reported
        // halfway.
        if (lenSq < 1.0) {
            return 0.5f;
        }

        double px = wx - previous.x;
        double pz = wz - previous.z;
        double t = (px * dx + pz * dz) / lenSq;
        return (float) Math.max(0.0, Math.min(1.0, t));
    }

    /**
     * Joins each stop's station ID, or the raw filter when no station resolves, with '|'; an empty
     * schedule gives an empty key.
     */
    private static String buildRouteKey(List<String> scheduleFilters, List<StationEntry> stations, String preferredDimension) {
        if (scheduleFilters == null || scheduleFilters.isEmpty()) {
            return "";
        }

        StringBuilder routeBuilder = new StringBuilder();
        for (String filter : scheduleFilters) {
            if (!routeBuilder.isEmpty()) {
                routeBuilder.append('|');
            }
            StationEntry resolved = resolveStationByFilter(stations, filter, preferredDimension);
            if (resolved != null) {
                routeBuilder.append(resolved.id);
            } else {
                routeBuilder.append(filter);
            }
        }
        return routeBuilder.toString();
    }

    /**
     * Sorts a copy case-insensitively by name, using the ID to break ties, so which
     * duplicate-named station wins does not depend on scan order; the caller's list is left
     * unsorted.
     */
    private static List<StationEntry> orderedStations(List<StationEntry> stations) {
        List<StationEntry> ordered = new ArrayList<>(stations);
        ordered.sort((a, b) -> {
            int byName = a.name.compareToIgnoreCase(b.name);
            if (byName != 0) {
                return byName;
            }
            return a.id.compareTo(b.id);
        });
        return ordered;
    }

    private static boolean sameDimension(String a, String b) {
        // Null or empty dimension strings never count as equal, even to each other.
        return a != null && b != null && !a.isEmpty() && !b.isEmpty() && a.equals(b);
    }

    /**
     * Summarizes coordinate spread, stations at 0,0, duplicate names and a sample of up to six
     * stations, and logs it only when the station set has changed since the last logged scan.
     */
    private static void logStationDiagnostics(TrainMapData data) {
        if (data.getStations().isEmpty()) {
            return;
        }

        // The train count goes into the hash, so a change in train count alone also triggers a new
        // log line.
        int hash = 31 * data.getStations().size() + data.getTrains().size();
        Set<String> uniqueCoords = new HashSet<>();
        Set<String> uniqueNames = new HashSet<>();
        int zeroZeroCount = 0;
        int duplicateNames = 0;
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        StringBuilder sample = new StringBuilder();
        int sampleCount = 0;

        Map<String, Integer> nameCounts = new HashMap<>();
        for (TrainMapData.StationEntry se : data.getStations()) {
            String coordKey = se.dimension + "|" + se.x + "|" + se.z;
            uniqueCoords.add(coordKey);
            minX = Math.min(minX, se.x);
            maxX = Math.max(maxX, se.x);
            minZ = Math.min(minZ, se.z);
            maxZ = Math.max(maxZ, se.z);
            if (se.x == 0.0 && se.z == 0.0) {
                zeroZeroCount++;
            }
            if (!uniqueNames.add(se.name)) {
                // The merge starts a name at 2, since a second sighting means two stations share
                // it, and adds 1 for each further one.
                duplicateNames += nameCounts.merge(se.name, 2, (a, b) -> a + 1) == 2 ? 2 : 1;
            }
            // Only the first six stations go into the sample, separated by " | ", with coordinates
            // cut to whole numbers.
            if (sampleCount < 6) {
                if (sampleCount > 0) {
                    sample.append(" | ");
                }
                sample.append(se.name).append("@").append((int) se.x).append(",").append((int) se.z).append("[").append(se.dimension).append("]");
                sampleCount++;
            }
            hash = 31 * hash + se.id.hashCode();
            hash = 31 * hash + se.name.hashCode();
            hash = 31 * hash + Double.hashCode(se.x);
            hash = 31 * hash + Double.hashCode(se.z);
            hash = 31 * hash + se.dimension.hashCode();
        }

        // An unchanged hash means the same summary was already logged, so nothing is written.
        if (hash == lastStationDiagnosticHash) {
            return;
        }
        lastStationDiagnosticHash = hash;

        // Suspicious when there are several stations and they all share one coordinate key or all
        // sit at 0,0, which points at position resolution failing.
        boolean suspicious = data.getStations().size() > 1
                && (uniqueCoords.size() <= 1 || zeroZeroCount == data.getStations().size());
        String summary = String.format(
                "stations=%d uniqueCoords=%d zeroCoords=%d bounds=[%.1f..%.1f, %.1f..%.1f] dupNames=%d sample=%s",
                data.getStations().size(), uniqueCoords.size(), zeroZeroCount,
                minX, maxX, minZ, maxZ, duplicateNames, sample
        );
        if (suspicious) {
            CreateStats.LOGGER.warn("[TrainMapDebug] Suspicious station scan: {}", summary);
        } else {
            CreateStats.LOGGER.info("[TrainMapDebug] Station scan: {}", summary);
        }
    }

}
