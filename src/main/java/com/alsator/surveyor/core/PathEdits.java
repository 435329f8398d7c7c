/*
 * Builds replacement Pathway values for structural edits and never modifies the input path. split
 * and join decide which nodes keep their ids and which receive fresh ones, and pass an updated
 * next-id counter to withNodeList so later nodes do not reuse an id. translate and smooth move
 * node positions but keep the node list and ids. duplicate copies a whole path under a new
 * identity. nearestMeeting searches the other paths for a node close enough to form a junction.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Whole-node and structural path editing — split, join, duplicate and the two edit transforms
 * (translate and smooth). Pure functions that build the replacement {@link Pathway}.
 *
 * Nodes a split or join takes into a path are renumbered there rather than carried over with
 * their old ids.
 */
public final class PathEdits {
    /** Join merge distance, metres: ends this close are the same waypoint and one is dropped. */
    public static final double JOIN_MERGE = 1.0;
    /** Join reach, metres: ends farther apart than this do not join. */
    public static final double JOIN_REACH = 8.0;
    /** Default offset for a duplicated path, metres. */
    public static final double DUPLICATE_OFFSET = 3.0;
    /** Smooth selection radius, metres. */
    public static final double BRUSH_RADIUS = 5.0;
    /** Laplacian passes per application. */
    static final int BRUSH_PASSES = 4;
    /** Per-pass relaxation factor; the falloff carries the rest. */
    static final double BRUSH_STRENGTH = 0.5;
    /** Horizontal reach for a node on another path to meet, metres. */
    public static final double JUNCTION_REACH = 4.0;

    private PathEdits() {}

    /**
     * A split result: the first part always exists; the second is absent when a closed path was
     * unrolled.
     */
    public record Split(Pathway first, @Nullable Pathway second) {
    }

    /**
     * Splits {@code pathway} at a node. For an open path the first part keeps the nodes up to and
     * including the split node; the second, a new one-way path with the given id and name, starts
     * with a plain copy of the split node followed by the rest, renumbered from 1. For a closed path
     * the lap is unrolled to start at the split node and end at a plain copy of it, as a one-way path
     * with no second part. {@code null} when the node is missing or is an open path's endpoint.
     */
    @Nullable
    public static Split split(Pathway pathway, int nodeId, UUID newFirstId, String newLastName) {
        int index = pathway.indexOf(nodeId);
        var nodes = pathway.nodes();
        // A missing node id gives a negative index and no split.
        if (index < 0) return null;
        if (pathway.closed()) {
            var lap = new ArrayList<PathNode>(nodes.size() + 1);
            for (int k = 0; k < nodes.size(); k++) {
                // Example: five nodes split at index 2 give the lap 2, 3, 4, 0, 1; the copy of
                // node 2 is appended below.
                lap.add(nodes.get((index + k) % nodes.size()));
            }
            // Close the unrolled lap with a plain copy of the split node under a fresh id.
            var ends = nodes.get(index);
            // The closing copy takes the path's next free id, and the counter passed on is one
            // past it so that id is not handed out again.
            lap.add(new PathNode(pathway.nextNodeId(), ends.x(), ends.y(), ends.z(),
                    "", 0, Corner.SMOOTH, null));
            int afterLap = pathway.nextNodeId() + 1;
            Pathway unrolled = pathway.withNodeList(lap, afterLap)
                    .withKind(PathKind.ONE_WAY);
            return new Split(unrolled, null);
        }
        // Splitting an open path at either end would leave an empty part, so those cases return
        // null.
        if (index == 0 || index == nodes.size() - 1) return null;

        // The first part keeps its original node ids and the original next-id counter.
        var first = pathway.withNodeList(new ArrayList<>(nodes.subList(0, index + 1)), pathway.nextNodeId());

        var second = new ArrayList<PathNode>(nodes.size() - index);
        int nextId = 1;
        // The split node appears in both parts: in the first as it was, and in the second as a
        // plain copy with id 1.
        second.add(plain(nodes.get(index), nextId++));
        for (int k = index + 1; k < nodes.size(); k++) second.add(renumbered(nodes.get(k), nextId++));

        // nextId has already moved past the last renumbered node, so it serves as the new path's
        // next free id.
        var last = new Pathway(newFirstId, newLastName, pathway.colour(), PathKind.ONE_WAY,
                pathway.owner(), pathway.shared(), pathway.cruise(), pathway.comfort(), 1L, nextId, second, pathway.flags());

        return new Split(first, last);
    }

    /** Which end of a path an operation acts on. */
    public enum End { FIRST, LAST }

    /**
     * Joins {@code tail} onto {@code pathway}'s {@code end} at the tail's {@code tailEnd}. The merged
     * path keeps {@code pathway}'s identity; the tail's nodes are renumbered after the path's own and
     * ordered so the walk continues through the joint. When the two ends are within
     * {@link #JOIN_MERGE} the tail's end node is dropped. The result is one-way. {@code null} when
     * either path is closed or empty, both are the same path, or the ends are farther apart than
     * {@link #JOIN_REACH}.
     */
    @Nullable
    public static Pathway join(Pathway pathway, End end, Pathway tail, End tailEnd) {
        if (pathway.closed() || tail.closed() || pathway.id().equals(tail.id())
                || pathway.nodes().isEmpty() || tail.nodes().isEmpty()) return null;
        var headNode = end == End.FIRST ? pathway.nodes().get(0) : pathway.nodes().get(pathway.nodes().size() - 1);
        var tailNode = tailEnd == End.FIRST ? tail.nodes().get(0) : tail.nodes().get(tail.nodes().size() - 1);
        // The reach test is horizontal only; a height difference between the ends does not stop a
        // join.
        double gap = Math.hypot(headNode.x() - tailNode.x(), headNode.z() - tailNode.z());
        if (gap > JOIN_REACH) return null;

        var incoming = new ArrayList<>(tail.nodes());
        // Appending needs the tail to start at its joined end; prepending needs it to finish there.
        boolean append = end == End.LAST;
        // Example: appending at LAST with the tail joined at its LAST end reverses the tail so its
        // last node comes first. Prepending with the tail joined at FIRST reverses it so its first
        // node ends up last.
        if (append ? tailEnd == End.LAST : tailEnd == End.FIRST) Collections.reverse(incoming);
        // A coincident join merges: the head's terminus already stands at the joint.
        if (gap <= JOIN_MERGE) {
            // After the reordering, the tail's joint node sits at the front when appending and at
            // the back when prepending, so that is the one removed.
            if (append) incoming.remove(0); else incoming.remove(incoming.size() - 1);
        }
        int next = pathway.nextNodeId();
        var fromTail = new ArrayList<PathNode>(incoming.size());
        // Example: with nextNodeId 7 and three incoming nodes, the new ids are 7, 8 and 9, and
        // next ends at 10 for the merged path.
        for (var n : incoming) fromTail.add(renumbered(n, next++));
        var combined = new ArrayList<PathNode>(pathway.nodes().size() + fromTail.size());
        if (append) { combined.addAll(pathway.nodes()); combined.addAll(fromTail); }
        else { combined.addAll(fromTail); combined.addAll(pathway.nodes()); }
        var merged = pathway.withNodeList(combined, next);

        return merged.kind() == PathKind.ONE_WAY ? merged : merged.withKind(PathKind.ONE_WAY);
    }

    /** A copy of a node under a new id, keeping its position and all its attributes. */
    private static PathNode renumbered(PathNode n, int id) {
        return new PathNode(id, n.x(), n.y(), n.z(), n.name(), n.speedLimit(), n.corner(), n.stop());
    }

    /** A copy of a node's position under a new id: no name, speed limit or stop, smooth corner. */
    private static PathNode plain(PathNode n, int id) {
        return new PathNode(id, n.x(), n.y(), n.z(), "", 0.0, Corner.SMOOTH, null);
    }

    /**
     * A standalone copy of one path with the given id, name, owner and colour (wrapped into 0..15),
     * moved {@code offsetX}/{@code offsetZ} in plan. The copy is not shared.
     */
    public static Pathway duplicate(Pathway pathway, UUID newId, String newName,
                                    UUID owner, int colour,
                                    double offsetX, double offsetZ) {
        var nodes = new ArrayList<PathNode>(pathway.nodes().size());
        for (var n : pathway.nodes()) {
            // Only the plan position moves; height is kept, and at is expected to keep the node's
            // other attributes.
            nodes.add(n.at(n.x() + offsetX, n.y(), n.z() + offsetZ));
        }
        return new Pathway(newId, newName,
                Math.floorMod(colour, 16), pathway.kind(), owner, false, pathway.cruise(), pathway.comfort(), 1, pathway.nextNodeId(), nodes, pathway.flags());
    }

    /**
     * Shifts the node range {@code i}..{@code j} by {@code phi}/{@code alt}/{@code theta} metres
     * along x/y/z. On a closed path the range is the forward walk from i to j, wrapping the seam
     * (i == j is a single node); on an open path it is the ascending index span. Out-of-range
     * indices leave the path unchanged.
     */
    public static Pathway translate(Pathway pathway, int i, int j,
                                    double phi, double alt, double theta) {
        var nodes = pathway.nodes();
        int count = nodes.size();
        if (count == 0 || i < 0 || j < 0 || i >= count || j >= count) return pathway;
        var result = new ArrayList<PathNode>(nodes);
        // Example: on a closed path of 6 nodes, i=4 and j=1 gives span 4 over nodes 4, 5, 0 and 1.
        // On an open path the same indices give span 1, so only node 4 moves.
        int span = pathway.closed() ? Math.floorMod(j - i, count) + 1 : Math.max(0, j - i) + 1;
        for (int step = 0; step < span; step++) {
            // On an open path i + step never reaches count, because the last index visited is j
            // (or i itself when j < i).
            int index = (i + step) % count;
            var n = result.get(index);
            result.set(index, n.at(n.x() + phi, n.y() + alt, n.z() + theta));
        }
        return pathway.withNodeList(result, pathway.nextNodeId());
    }

    /**
     * A smooth-brush stroke: every node within {@code radius} (horizontally) of any brush point
     * relaxes toward the midpoint of its neighbours for {@link #BRUSH_PASSES} passes, weighted by a
     * squared falloff from the nearest point. {@link PathFairing#anchor} nodes and an open path's
     * endpoints stay fixed.
     */
    public static Pathway smooth(Pathway pathway, List<double[]> points, double radius) {
        int count = pathway.nodes().size();
        // With fewer than three nodes no node has two neighbours, so the path is returned
        // unchanged.
        if (count < 3 || points.isEmpty() || radius <= 0) return pathway;
        boolean loop = pathway.closed();

        // Per-node strength: the strongest falloff over all brush points.
        double[] pull = new double[count];
        boolean moved = false;
        for (int k = 0; k < count; k++) {
            // Anchored nodes and open-path endpoints keep a pull of 0, which excludes them from
            // every pass.
            if (PathFairing.anchor(pathway, k) || (!loop && (k == 0 || k == count - 1))) continue;
            var n = pathway.nodes().get(k);
            double best = 0;
            for (double[] point : points) {
                double distance = Math.hypot(n.x() - point[0], n.z() - point[2]);
                if (distance < radius) {
                    // Example: a node 2.5 m from a point with radius 5 gets (1 − 0.5)² = 0.25.
                    best = Math.max(best, (1 - distance / radius) * (1 - distance / radius));
                }
            }
            pull[k] = best;
            moved |= best > 0;
        }
        if (!moved) return pathway;

        double[] nx = new double[count], ny = new double[count], nz = new double[count];
        for (int k = 0; k < count; k++) {
            var n = pathway.nodes().get(k);
            nx[k] = n.x(); ny[k] = n.y(); nz[k] = n.z();
        }
        for (int pass = 0; pass < BRUSH_PASSES; pass++) {
            // Every pass reads neighbour positions from a copy of the previous pass, so the result
            // does not depend on the order nodes are visited in.
            double[] cx = nx.clone(), cy = ny.clone(), cz = nz.clone();
            for (int k = 0; k < count; k++) {
                if (pull[k] <= 0) continue;
                // A closed loop has no boundary nodes: the neighbours wrap around the seam.
                int a = loop ? Math.floorMod(k - 1, count) : k - 1;
                int b = loop ? (k + 1) % count : k + 1;
                double mx = (cx[a] + cx[b]) * 0.5, my = (cy[a] + cy[b]) * 0.5, mz = (cz[a] + cz[b]) * 0.5;
                // The step is at most half the way to the neighbour midpoint, reached by a node
                // standing exactly on a brush point.
                double w = BRUSH_STRENGTH * pull[k];
                nx[k] += w * (mx - cx[k]);
                ny[k] += w * (my - cy[k]);
                nz[k] += w * (mz - cz[k]);
            }
        }
        var result = new ArrayList<PathNode>(count);
        for (int k = 0; k < count; k++) {
            // Untouched nodes are kept as they were.
            result.add(pull[k] > 0 ? pathway.nodes().get(k).at(nx[k], ny[k], nz[k]) : pathway.nodes().get(k));
        }
        return pathway.withNodeList(result, pathway.nextNodeId());
    }

    /** A node on another path near a given node. */
    public record Meeting(UUID pathway, int nodeId, double x, double y, double z, double distance) {
    }

    /**
     * The nearest node of any other path within {@link #JUNCTION_REACH} (horizontal) and 3 metres
     * (vertical) of {@code nodeId}, or {@code null}.
     */
    @Nullable
    public static Meeting nearestMeeting(Pathway pathway, int nodeId, List<Pathway> all) {
        // An id that is not on the path gives no meeting.
        var node = pathway.node(nodeId);
        if (node == null) return null;
        Meeting best = null;
        for (var other : all) {
            if (other.id().equals(pathway.id())) continue;
            for (var candidate : other.nodes()) {
                double distance = Math.hypot(candidate.x() - node.x(), candidate.z() - node.z());
                // The negated comparisons also reject NaN distances and heights.
                if (!(distance <= JUNCTION_REACH)) continue;
                if (!(Math.abs(candidate.y() - node.y()) <= 3.0)) continue;
                // The strict comparison keeps the first-found candidate when two are equally near.
                if (best == null || distance < best.distance()) {
                    best = new Meeting(other.id(), candidate.id(), candidate.x(), candidate.y(), candidate.z(), distance);
                }
            }
        }
        return best;
    }
}
