/*
 * Turns a rail snapshot into a schematic graph of nodes (single stations or merged complexes),
 * edges between them, and lines (service patterns built from train schedules). build runs a fixed
 * sequence: nodes first (hand-written groups, then automatic complexes, then lone stations), then
 * lines resolved against those nodes, then edges from surveyed links plus inferred ones, then
 * termini. All cross-references are int indices into the nodes, edges and lines lists, which never
 * change after build. refresh swaps in newer station records for existing nodes without re-running
 * any of these steps, and rosterSignature hashes the inputs that grouping and line identity depend
 * on.
 */
package com.alsator.train.map;

import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The schematic rail network model.
 *
 * <p>The model is built from a {@link RailSnapshot} plus the player's group definitions. A
 * {@link #refresh} re-reads station records from a new snapshot without rebuilding nodes or edges.</p>
 */
public final class RailMap {

    /**
     * Horizontal distance within which stations sharing a name stem are merged into one complex.
     */
    public static final double COMPLEX_RADIUS = 48;

    /** A displayed junction: one or more raw stations standing in for one station in reality. */
    public static final class Node {
        /** Stable across rebuilds. */
        public UUID id;
        public String name = "";
        public String dimension = "";
        /**
         * Mean of the members' coordinates, set once in addNode; refresh replaces member records
         * but never recomputes these.
         */
        public double x;
        public double z;
        public double y;

        /** The raw stations collapsed into this node. A single entry for an ordinary station. */
        public final List<RailSnapshot.Station> members = new ArrayList<>();

        /** The group filter that produced this node, or empty for a lone station. */
        public String groupKey = "";

        /** Indices of the {@link Line}s that run through this node. */
        public final List<Integer> lines = new ArrayList<>();

        /**
         * Set by markTermini when this node is the first or last stop of a non-loop line with at
         * least two nodes.
         */
        public boolean terminus;
        public boolean pinned;
        public float pinX;
        public float pinY;

        /**
         * Hand groups and automatic complexes are only kept with two or more stations, so every
         * group node answers true here.
         */
        public boolean isGroup() {
            return members.size() > 1;
        }

        public boolean isInterchange() {
            return lines.size() > 1;
        }

        /**
         * Scans members in order and returns the first train found, so a complex with several
         * occupied platforms reports only one; occupiedPlatforms counts them all.
         */
        public UUID presentTrain() {
            for (var m : members)
                if (m.presentTrain != null) return m.presentTrain;
            return null;
        }

        public UUID imminentTrain() {
            for (var m : members)
                if (m.imminentTrain != null) return m.imminentTrain;
            return null;
        }

        public boolean assembling() {
            for (var m : members)
                if (m.assembling) return true;
            return false;
        }

        /**
         * Sums the members' port counts, so a complex reports the total across its platforms.
         */
        public int packagePorts() {
            int n = 0;
            for (var m : members) n += m.packagePorts;
            return n;
        }

        /** How many of this node's platforms currently have a train in them. */
        public int occupiedPlatforms() {
            int n = 0;
            for (var m : members)
                if (m.presentTrain != null) n++;
            return n;
        }
    }

    /** A link between two nodes, geometry taken from the server's surveyed path when it has one. */
    public static final class Edge {
        /**
         * Node indices; buildEdges always stores the smaller index in a and the larger in b.
         */
        public int a;
        public int b;

        /** Indices of every {@link Line} that travels this edge, in {@code lines} order. */
        public final List<Integer> lines = new ArrayList<>();

        /**
         * Copied from the chosen surveyed link; an inferred edge keeps 0.
         */
        public double length;

        /** Surveyed waypoints in world coordinates, or empty for a link nobody has surveyed. */
        public float[] path = new float[0];

        /**
         * True when this edge was inferred from the roster -- two consecutive scheduled stops -- rather
         * than reported by a surveyed link.
         */
        public boolean inferred;

        /**
         * A path of fewer than four floats counts as unsurveyed, even if a length was copied from
         * a link.
         */
        public boolean surveyed() {
            return path.length >= 4;
        }

        /**
         * Returns a for any argument that is not a, so callers must pass one of the two endpoints.
         */
        int other(int node) {
            return node == a ? b : a;
        }
    }

    /** One service pattern: the unit of "which train is which". */
    public static final class Line {
        public String key = "";
        public String title = "";
        public int colorIndex;
        /**
         * Filled by disambiguateTitles only when another line has the same non-empty title.
         */
        public String disambiguator = "";
        /**
         * Node indices in stop order, with consecutive repeats removed and, for a closed loop, the
         * repeated first stop dropped from the end.
         */
        public final List<Integer> nodes = new ArrayList<>();
        public final List<UUID> trains = new ArrayList<>();
        public boolean loop;

        /**
         * Without a title the label comes from the stops: nodes named Oak, Elm, Ash give "Oak to
         * Ash", or "Oak circular" when loop is set.
         */
        public String label(RailMap map) {
            if (!title.isEmpty()) {
                return disambiguator.isEmpty() ? title : title + "  .  " + disambiguator;
            }
            if (nodes.isEmpty()) return "Unscheduled";
            String first = map.node(nodes.get(0)).name;
            if (nodes.size() == 1) return first;
            return loop ? first + " circular" : first + " to " + map.node(nodes.get(nodes.size() - 1)).name;
        }

        /** How many trains on this line are moving. */
        public int activeTrains(RailSnapshot snapshot) {
            // Trains the snapshot no longer knows are skipped rather than counted.
            int n = 0;
            for (var id : trains) {
                var t = snapshot.train(id);
                if (t != null && t.moving()) n++;
            }
            return n;
        }

        /**
         * The attention a line is owed, highest first. A line with anything moving outranks one whose
         * trains are idle but scheduled, which outranks one whose trains are all off duty.
         */
        public static final int TIER_RUNNING = 0;
        public static final int TIER_IDLE = 1;
        public static final int TIER_DORMANT = 2;

        public int tier(RailSnapshot snapshot) {
            // Starts at dormant and only improves: one moving train returns running at once; a
            // stopped train with an unpaused schedule and a healthy state lowers it to idle;
            // trains missing from the snapshot are ignored.
            int best = TIER_DORMANT;
            for (var id : trains) {
                var t = snapshot.train(id);
                if (t == null) continue;
                if (t.moving()) return TIER_RUNNING;
                if (t.hasSchedule && !t.schedulePaused && !t.unhealthy()) best = Math.min(best, TIER_IDLE);
            }
            return best;
        }
    }

    /**
     * The three lists are filled only by build and their order fixes every index stored in nodes,
     * edges and lines.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();

    /**
     * Station id to node index, written by addNode for every member, so each station maps to
     * exactly one node.
     */
    private final Map<UUID, Integer> nodeByStation = new HashMap<>();

    /**
     * Defaults to the empty snapshot so an unbuilt or null-built map still answers queries.
     */
    private RailSnapshot snapshot = RailSnapshot.EMPTY;

    /** Per-line arc-length indexes, built on first use and reused until the model is replaced. */
    private LineChainage[] chainageCache;

    public List<Node> nodes() {
        return nodes;
    }

    public List<Edge> edges() {
        return edges;
    }

    public List<Line> lines() {
        return lines;
    }

    public RailSnapshot snapshot() {
        return snapshot;
    }

    public Node node(int i) {
        return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /** The arc-length index for a line, built the first time it is asked for. */
    public LineChainage chainage(int line) {
        // An out-of-range index gets the shared empty index instead of an exception.
        if (line < 0 || line >= lines.size()) return LineChainage.EMPTY;
        // The array is reallocated whenever its length no longer matches the line count, which
        // discards every cached entry.
        if (chainageCache == null || chainageCache.length != lines.size()) chainageCache = new LineChainage[lines.size()];
        if (chainageCache[line] == null) chainageCache[line] = LineChainage.of(this, line);
        return chainageCache[line];
    }

    /** Node index containing a station, or -1. */
    public int nodeOfStation(UUID id) {
        var n = nodeByStation.get(id);
        return n == null ? -1 : n;
    }

    /** Node index that a schedule filter refers to, or -1. */
    public int nodeOfFilter(String filter, String hintDimension) {
        // Filter matching is left to the snapshot; a filter that resolves to a station not placed
        // in any node also yields -1.
        var s = snapshot.resolveFilter(filter, hintDimension);
        return s == null ? -1 : nodeOfStation(s.id);
    }

    /**
     * The node a train's <em>recent</em> trip began at -- the schedule entry it last left -- or -1.
     */
    public int originNodeOf(RailSnapshot.TrainState train) {
        if (train == null || train.stops.isEmpty()) return -1;
        int count = train.stops.size();
        // The entry before the current one, wrapping: with four stops and currentEntry 0,
        // floorMod(-1, 4) is 3, the last stop.
        int last = Math.floorMod(train.currentEntry - 1, count);
        return nodeOfFilter(train.stops.get(last), train.dimension);
    }

    public Line lineOf(UUID trainId) {
        // Linear scan; if a train were listed on several lines, the first in list order wins.
        for (var line : lines) if (line.trains.contains(trainId)) return line;
        return null;
    }

    public int lineIndexOf(UUID trainId) {
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).trains.contains(trainId)) return i;
        return -1;
    }

    public Edge edgeBetween(int a, int b) {
        // Edges are unordered pairs, so both orientations are checked; a node is never linked to
        // itself.
        if (a < 0 || b < 0 || a == b) return null;
        for (var edge : edges) {
            if (edge.a == a && edge.b == b || edge.a == b && edge.b == a) return edge;
        }
        return null;
    }

    /** Every edge touching a node, in {@link #edges()} order. */
    public List<Edge> edgesAt(int node) {
        var out = new ArrayList<Edge>();
        for (var edge : edges) if (edge.a == node || edge.b == node) out.add(edge);
        return out;
    }

    /**
     * Build the model from a snapshot and the player's groups. Groups are wildcard filters; a station
     * is claimed by the first group that matches more than one station including it, and any station
     * no group claims stands alone.
     */
    public static RailMap build(RailSnapshot snapshot, List<String> groups, boolean autoGroup, Set<String> suppressed) {
        // A null snapshot gives an empty map with the default empty snapshot.
        var map = new RailMap();
        if (snapshot == null) return map;
        map.snapshot = snapshot;
        // The order is required: buildLines resolves stops through nodeByStation, buildEdges walks
        // the finished lines, and markTermini reads each line's loop flag.
        map.buildNodes(groups, autoGroup, suppressed == null ? Set.of() : suppressed);
        map.buildLines();
        map.buildEdges();
        map.markTermini();
        return map;
    }

    /**
     * The same model, flat — no grouping at all.
     */
    public static RailMap flat(RailSnapshot snapshot) {
        // No groups, no automatic complexes, nothing suppressed, so every station becomes its own
        // node.
        return build(snapshot, List.of(), false, Set.of());
    }

    /**
     * A checksum over the station roster and the trains' stop lists -- what feeds grouping and line
     * identity. Positions and presence are excluded.
     */
    public static int rosterSignature(RailSnapshot snapshot) {
        if (snapshot == null) return 0;
        // Seeds the hash with the snapshot's own topology checksum and the station count; int
        // overflow just wraps, which is fine for a checksum.
        int h = snapshot.topologyChecksum * 31 + snapshot.stations().size();
        // Stations are summed, so their order does not affect the result.
        int stationSum = 0;
        for (var s : snapshot.stations()) {
            stationSum += ((s.id == null ? 0 : s.id.hashCode()) * 31
                    + (s.name == null ? 0 : s.name.hashCode())) * 31 + (s.assembling ? 1 : 0);
        }
        h = h * 31 + stationSum;
        // Trains are folded in sequence, so unlike stations their order changes the result, as
        // does the order of each train's stops.
        for (var t : snapshot.trains()) {
            h = h * 31 + (t.id == null ? 0 : t.id.hashCode());
            h = h * 31 + String.join("|", t.stops).hashCode();
        }
        return h;
    }

    /**
     * Re-read station records from a fresh snapshot without touching nodes or edges.
     */
    public void refresh(RailSnapshot snapshot) {
        // The same snapshot object is skipped; nodes, edges and lines keep their indices because
        // nothing is rebuilt.
        if (snapshot == null || snapshot == this.snapshot) return;
        this.snapshot = snapshot;
        for (var node : nodes) {
            for (int i = 0; i < node.members.size(); i++) {
                // A station missing from the new snapshot keeps its old record, and a station new
                // to it gets no node until the next build.
                var fresh = snapshot.station(node.members.get(i).id);
                if (fresh != null) node.members.set(i, fresh);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Layout.
    // ----------------------------------------------------------------------------------------

    /**
     * Build nodes from raw stations.
     *
     * <p>The player-typed groups are resolved <em>first</em> and claim their stations. Only then does
     * {@link #autoComplexes} look at what is left -- so a station that belongs to a hand-made group is
     * never duplicated into an automatic one.
     *
     * <p>{@code suppressed} holds group names to skip, both for hand groups and for the names
     * {@link #autoComplexes} proposes.
     */
    private void buildNodes(List<String> groups, boolean autoGroup, Set<String> suppressed) {
        var stations = snapshot.stations();
        // No stations means no nodes; buildLines and buildEdges then resolve nothing.
        if (stations.isEmpty()) return;

        // Insertion order decides node order: hand groups in the order given, then automatic
        // complexes, then lone stations in snapshot order.
        var groupNodes = new LinkedHashMap<String, List<RailSnapshot.Station>>();
        var claimed = new HashSet<UUID>();
        if (groups != null) {
            for (var key : groups) {
                if (key == null || key.isBlank() || suppressed.contains(key)) continue;
                var members = new ArrayList<RailSnapshot.Station>();
                for (var station : stations) {
                    // Stations taken by an earlier group are skipped, so the first group in the
                    // list wins any overlap.
                    if (!claimed.contains(station.id) && RailSnapshot.matches(key, station.name)) members.add(station);
                }
                if (members.size() > 1) {
                    for (var m : members) claimed.add(m.id);
                    groupNodes.put(key, members);
                }
                // A group matching one station is a filter, not a complex. Left unclaimed, so the
                // station may still match a later group.
            }
        }

        if (autoGroup) {
            // Only unclaimed stations are offered, and a suppressed proposal leaves its stations
            // unclaimed so they become lone nodes.
            for (var auto : autoComplexes(stations, claimed).entrySet()) {
                if (suppressed.contains(auto.getKey())) continue;
                for (var m : auto.getValue()) claimed.add(m.id);
                groupNodes.put(auto.getKey(), auto.getValue());
            }
        }

        for (var e : groupNodes.entrySet()) addNode(e.getKey(), e.getValue());
        // Every station not claimed by a kept group becomes a one-member node keyed by the empty
        // string.
        for (var station : stations) if (!claimed.contains(station.id)) addNode("", List.of(station));
    }

    /**
     * Find complexes automatically: unclaimed stations whose names share a stem and that sit within
     * {@link #COMPLEX_RADIUS} of one another are grouped. A stem shared by more than one cluster gets
     * the first station's name appended for the later clusters.
     */
    private static Map<String, List<RailSnapshot.Station>> autoComplexes(List<RailSnapshot.Station> stations, Set<UUID> claimed) {
        var byStem = new LinkedHashMap<String, List<RailSnapshot.Station>>();
        for (var station : stations) {
            if (claimed.contains(station.id)) continue;
            var stem = stem(station.name);
            // Stems shorter than MIN_STEM are too generic to group on, such as a name that reduces
            // to "a" or "12".
            if (stem.length() < MIN_STEM) continue;
            byStem.computeIfAbsent(stem, k -> new ArrayList<>()).add(station);
        }

        var out = new LinkedHashMap<String, List<RailSnapshot.Station>>();
        for (var e : byStem.entrySet()) {
            // A stem needs at least two stations before proximity is checked.
            if (e.getValue().size() < 2) continue;
            // Split a stem shared by far-apart stations into its close clusters.
            for (var cluster : clusterByProximity(e.getValue())) {
                if (cluster.size() < 2) continue;
                // The first cluster of a stem takes the bare stem as its key; later clusters
                // append their first station's name to keep keys apart.
                var name = out.containsKey(e.getKey()) ? e.getKey() + " " + nearestName(cluster) : e.getKey();
                out.put(name, cluster);
            }
        }
        return out;
    }

    /**
     * Minimum stem length, in characters, for automatic grouping.
     */
    private static final int MIN_STEM = 3;

    /**
     * Single-link clustering seeded in input order: a station joins a cluster if it is near any
     * member, so with A at 0, B at 40 and C at 80 on one axis all three join even though A and C
     * are 80 apart.
     */
    private static List<List<RailSnapshot.Station>> clusterByProximity(List<RailSnapshot.Station> stations) {
        var clusters = new ArrayList<List<RailSnapshot.Station>>();
        var used = new boolean[stations.size()];
        for (int i = 0; i < stations.size(); i++) {
            if (used[i]) continue;
            var cluster = new ArrayList<RailSnapshot.Station>();
            cluster.add(stations.get(i));
            used[i] = true;
            boolean grew = true;
            // Repeats the sweep until nothing joins, because a station added late can bring in one
            // that was skipped earlier in the same sweep.
            while (grew) {
                grew = false;
                for (int j = 0; j < stations.size(); j++) {
                    if (used[j]) continue;
                    for (var member : cluster) {
                        if (near(member, stations.get(j))) {
                            cluster.add(stations.get(j));
                            used[j] = true;
                            grew = true;
                            // Breaking right after the add leaves the loop over cluster before it
                            // is touched again, so the list is not iterated while being modified.
                            break;
                        }
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static boolean near(RailSnapshot.Station a, RailSnapshot.Station b) {
        // Stations in different dimensions are never grouped, whatever their coordinates.
        if (!a.dimension.equals(b.dimension)) return false;
        double dx = a.x - b.x, dz = a.z - b.z;
        // Compares squared horizontal distance, ignoring y, against 48 squared, 2304.
        return dx * dx + dz * dz <= COMPLEX_RADIUS * COMPLEX_RADIUS;
    }

    /**
     * The part of a station name that repeats across a complex's platforms: lower-cased, with a
     * trailing bracketed annotation, trailing digits or a lone trailing letter, and trailing
     * separators removed -- so "Junction 1" and "Junction-2" both stem to "junction".
     */
    static String stem(String name) {
        // A null name stems to the empty string, which autoComplexes rejects as shorter than
        // MIN_STEM.
        if (name == null) return "";
        var s = name.trim();
        // Drop a bracketed annotation from the comparison -- "Oak (diesel)" and "Oak (electric)"
        // are the same station.
        int paren = Math.max(s.lastIndexOf('('), s.lastIndexOf('['));
        // Only a bracket after the first character is cut, so a name that begins with a bracket is
        // kept whole.
        if (paren > 0) s = s.substring(0, paren).trim();
        // Strip trailing platform/track numbering.
        int end = s.length();
        while (end > 0 && Character.isDigit(s.charAt(end - 1))) end--;
        // Otherwise drop a single trailing letter standing on its own, so "Oak A" and "Oak B" meet at "Oak".
        if (end == s.length() && end > 1 && Character.isLetter(s.charAt(end - 1))
                && !Character.isLetterOrDigit(s.charAt(end - 2))) end--;
        // The single-letter rule only runs when no digits were stripped: "Oak A" becomes "Oak "
        // here, while "Oak Platform 12" becomes "Oak Platform " and keeps its letters.
        s = s.substring(0, end);
        // Remove the separator the numbering hung from.
        while (!s.isEmpty()) {
            char c = s.charAt(s.length() - 1);
            if (c != ' ' && c != '-' && c != '_' && c != '#' && c != '.') break;
            s = s.substring(0, s.length() - 1);
        }
        // After separators are removed, "Oak Platform 12" ends as "oak platform" and "Oak
        // (diesel)" as "oak".
        return s.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The name of a cluster's first station, used to tell apart clusters sharing a stem.
     */
    private static String nearestName(List<RailSnapshot.Station> in) {
        return in.isEmpty() ? "" : in.get(0).name;
    }

    private void addNode(String groupKey, List<RailSnapshot.Station> members) {
        var node = new Node();
        node.groupKey = groupKey;
        node.members.addAll(members);
        // Callers always pass at least one member; the centroid divides by the member count and
        // the dimension comes from the first member.
        double cx = 0, cy = 0, cz = 0;
        for (var m : members) {
            cx += m.x;
            cy += m.y;
            cz += m.z;
        }
        node.x = cx / members.size();
        node.y = cy / members.size();
        node.z = cz / members.size();
        node.dimension = members.get(0).dimension;
        node.name = members.size() == 1 ? members.get(0).name : displayName(groupKey, members);
        // A single station keeps the real station id, so its identity survives a rebuild. A group has
        // no server identity -- derive one from its key.
        node.id = members.size() == 1
                ? members.get(0).id
                : UUID.nameUUIDFromBytes(("group:" + groupKey).getBytes(StandardCharsets.UTF_8));

        // The index is taken before the add, so it is the new node's position in nodes.
        int index = nodes.size();
        nodes.add(node);
        for (var m : members) nodeByStation.put(m.id, index);
    }

    private static String displayName(String groupKey, List<RailSnapshot.Station> members) {
        // A group's name is what its members had in common. Show the shared prefix if it is long
        // enough, otherwise the group key without wildcards.
        var first = members.get(0).name;
        // Prefix matching ignores case but keeps the first member's casing, so "Oak North" and
        // "oak South" share "Oak ".
        for (var m : members) {
            first = commonPrefix(first, m.name);
            if (first.isEmpty()) break;
        }
        first = first.trim();
        // Trailing separators are not a name: "Oak " and "Oak -" should both display as "Oak".
        while (!first.isEmpty() && " -_#.".indexOf(first.charAt(first.length() - 1)) >= 0)
            first = first.substring(0, first.length() - 1);
        // A shared prefix of three or more characters wins; otherwise the key without wildcards,
        // such as "Hub" from "*Hub*", and if that is empty the first member's name.
        if (first.length() >= 3) return first;
        var cleaned = groupKey.replace("*", "").trim();
        return cleaned.isEmpty() ? members.get(0).name : cleaned;
    }

    private static String commonPrefix(String a, String b) {
        // Stops at the first differing character or the end of the shorter string.
        int n = Math.min(a.length(), b.length()), i = 0;
        while (i < n && Character.toLowerCase(a.charAt(i)) == Character.toLowerCase(b.charAt(i))) i++;
        return a.substring(0, i);
    }

    private void buildLines() {
        // Each line from TrainIntel becomes one Line, and its position in lines becomes its index
        // everywhere else.
        for (var l : TrainIntel.lines(snapshot)) {
            var line = new Line();
            line.key = l.key;
            line.title = l.title;
            line.colorIndex = l.colorIndex;
            line.trains.addAll(l.trains);

            // Resolve each stop to its node, skipping a repeat of the previous one.
            var dim = preferredDimension(l.trains);
            int last = -1;
            // Stops are resolved in the dimension most of the line's trains are in; unresolved
            // stops are dropped, and two platforms of one complex in a row collapse to one node.
            for (var stop : l.stops) {
                int node = nodeOfFilter(stop, dim);
                if (node < 0 || node == last) continue;
                line.nodes.add(node);
                last = node;
            }
            // A loop arrives closed back on its first stop.
            if (line.nodes.size() > 2 && line.nodes.get(0).equals(line.nodes.get(line.nodes.size() - 1))) {
                // A stop list that closes back on its first node, such as [A, B, C, A], becomes
                // [A, B, C].
                line.nodes.remove(line.nodes.size() - 1);
                line.loop = true;
            } else if (line.nodes.size() > 2 && !l.stops.isEmpty()) {
                line.loop = true;
            }
            lines.add(line);
        }
        // Runs after every line has its nodes, since distinguish compares each line's nodes with
        // its siblings'.
        disambiguateTitles();

        // Lines are visited in index order, so each node's line list ends up ascending and without
        // repeats.
        for (int i = 0; i < lines.size(); i++) {
            for (int n : lines.get(i).nodes) {
                var node = node(n);
                if (node != null && !node.lines.contains(i)) node.lines.add(i);
            }
        }
    }

    /**
     * Gives lines that share a title a disambiguator. A unique title is left alone.
     */
    private void disambiguateTitles() {
        // Untitled lines are left out, since their labels already come from their stops.
        var byTitle = new HashMap<String, List<Line>>();
        for (var line : lines) {
            if (!line.title.isEmpty()) byTitle.computeIfAbsent(line.title, t -> new ArrayList<>()).add(line);
        }
        for (var group : byTitle.values()) {
            if (group.size() < 2) continue;
            for (var line : group) line.disambiguator = distinguish(line, group);
        }
    }

    /**
     * What sets same-titled lines apart: the first named stop <em>only this line</em> calls at.
     * Failing that, its number of stops.
     */
    private String distinguish(Line line, List<Line> siblings) {
        // Collects every node the other same-titled lines visit.
        var others = new HashSet<Integer>();
        for (var s : siblings) if (s != line) others.addAll(s.nodes);
        // Lines Red [1, 2, 3] and Red [1, 2, 4] become "via" node 3's name and "via" node 4's
        // name; if no stop is unique, the count is used, such as "3 stops".
        for (int n : line.nodes) {
            if (others.contains(n)) continue;
            var node = node(n);
            if (node != null && !node.name.isEmpty()) return "via " + node.name;
        }
        return line.nodes.size() + (line.nodes.size() == 1 ? " stop" : " stops");
    }

    private String preferredDimension(List<UUID> trainIds) {
        var counts = new HashMap<String, Integer>();
        for (var id : trainIds) {
            var t = snapshot.train(id);
            if (t != null && !t.dimension.isEmpty()) counts.merge(t.dimension, 1, Integer::sum);
        }
        // The dimension with the most trains wins; equal counts fall to HashMap iteration order,
        // and no dimension at all gives the empty string.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
    }

    private void buildEdges() {
        // Keyed by the unordered node pair so each pair gets at most one edge; insertion order
        // puts surveyed edges before inferred ones in edges.
        var byPair = new LinkedHashMap<Long, Edge>();

        // Surveyed links first: the server's geometry always beats one we invent.
        for (var link : snapshot.links()) {
            int a = nodeOfStation(link.from);
            int b = nodeOfStation(link.to);
            // Links that end at unknown stations, or join two stations of the same node, produce
            // no edge.
            if (a < 0 || b < 0 || a == b) continue;
            var edge = byPair.computeIfAbsent(pairKey(a, b), k -> {
                var e = new Edge();
                e.a = Math.min(a, b);
                e.b = Math.max(a, b);
                return e;
            });
            // Between several surveyed links joining the same pair of nodes, keep the shortest
            // positive length.
            if (!edge.surveyed() || (link.length > 0 && link.length < edge.length)) {
                // A link replaces the stored geometry while the edge still has no usable path, or
                // when its positive length beats the stored one.
                if (link.hasPath()) edge.path = link.path;
                edge.length = link.length;
            }
        }

        // Infer the rest from consecutive stops on each line.
        for (var line : lines) {
            int n = line.nodes.size();
            // A loop gets one extra segment, from its last node back to its first.
            int segments = line.loop ? n : n - 1;
            for (int i = 0; i < segments; i++) {
                int a = line.nodes.get(i);
                int b = line.nodes.get((i + 1) % n);
                if (a == b) continue;
                long key = pairKey(a, b);
                // A pair already linked, surveyed or inferred, is not inferred again.
                if (byPair.get(key) != null) continue;
                var e = new Edge();
                e.a = Math.min(a, b);
                e.b = Math.max(a, b);
                e.inferred = true;
                byPair.put(key, e);
            }
        }

        // Edge indices are fixed from here on, in byPair insertion order.
        edges.addAll(byPair.values());

        // Record which lines travel each edge.
        for (int li = 0; li < lines.size(); li++) {
            // A second pass, because surveyed edges exist before any line is looked at and still
            // need their lines recorded.
            var line = lines.get(li);
            int n = line.nodes.size();
            int segments = line.loop ? n : n - 1;
            for (int i = 0; i < segments; i++) {
                int a = line.nodes.get(i);
                int b = line.nodes.get((i + 1) % n);
                if (a == b) continue;
                var edge = byPair.get(pairKey(a, b));
                if (edge != null && !edge.lines.contains(li)) edge.lines.add(li);
            }
        }
        // Keeps each edge's lines in ascending line index.
        for (var edge : edges) edge.lines.sort(Comparator.naturalOrder());
    }

    private static long pairKey(int a, int b) {
        // Orders the pair first so (5, 2) and (2, 5) both give (2 << 32) | 5; node indices are
        // never negative, so the mask only guards the low half.
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }

    private void markTermini() {
        for (var line : lines) {
            // Loops have no ends, and a one-node line has no route, so neither marks a terminus.
            if (line.loop || line.nodes.size() < 2) continue;
            var a = node(line.nodes.get(0));
            var b = node(line.nodes.get(line.nodes.size() - 1));
            if (a != null) a.terminus = true;
            if (b != null) b.terminus = true;
        }
    }

    /** Every dimension at least one node is in. */
    public Set<String> dimensions() {
        // Keeps first-seen node order and skips nodes with no dimension.
        var out = new LinkedHashSet<String>();
        for (var n : nodes) if (!n.dimension.isEmpty()) out.add(n.dimension);
        return out;
    }

    /** Group nodes only, sorted by name. */
    public List<Node> groups() {
        var out = new ArrayList<Node>();
        for (var n : nodes) if (n.isGroup()) out.add(n);
        // Sorted by lower-cased name so capitalisation does not affect the order.
        out.sort(Comparator.comparing(n -> n.name.toLowerCase(java.util.Locale.ROOT)));
        return out;
    }

    /**
     * Suggest group filters for stations nobody has grouped: the same heuristic the layout uses, run
     * with nothing player-defined, returned as wildcards.
     */
    public static List<String> suggestGroups(RailSnapshot snapshot, List<String> alreadyConfirmed) {
        // Run the layout's own auto-grouping so the suggestion and the layout agree.
        var map = build(snapshot, List.of(), true, Set.of());
        var out = new ArrayList<String>();
        for (var n : map.nodes) {
            if (!n.isGroup()) continue;
            // The shared display name plus a trailing wildcard, so a complex named "Oak" is
            // suggested as "Oak *".
            var suggestion = n.name + " *";
            // Only exact string matches with already confirmed filters are dropped.
            if (alreadyConfirmed != null && alreadyConfirmed.contains(suggestion)) continue;
            out.add(suggestion);
        }
        return out;
    }
}
