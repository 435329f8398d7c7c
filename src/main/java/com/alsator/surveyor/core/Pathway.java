/*
 * Describes an immutable route: an ordered list of PathNodes plus display, sharing, speed and
 * comfort settings and a flag bitmask. Every edit returns a new Pathway, usually with version
 * raised by one. Node ids are handed out from nextNodeId and never reused, so ids stay stable
 * while list positions shift; lookups go by id through indexOf. A LOOP only counts as closed with
 * at least three nodes, and delete falls back to ONE_WAY below that.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

public record Pathway(UUID id, String name, int colour, PathKind kind, UUID owner,
        boolean shared, double cruise, Comfort comfort, long version, int nextNodeId,
        List<PathNode> nodes, int flags) {

    /**
     * withCruise keeps cruise within MIN_CRUISE..40 and replaces non-finite speeds with
     * DEFAULT_CRUISE.
     */
    public static final double DEFAULT_CRUISE = 6.0;
    public static final double MIN_CRUISE = 1.0;
    public static final int MAX_NAME = 32;
    public static final int MAX_NODES = 512;
    /**
     * This is a bit in flags; amphibious and withAmphibious test and toggle it.
     */
    public static final int AMPHIBIOUS = 1;

    public Pathway(UUID id, String name, int colour, PathKind kind, UUID owner,
            boolean shared, double cruise, Comfort comfort, long version,
            int nextNodeId, List<PathNode> nodes) {
        this(id, name, colour, kind, owner, shared, cruise, comfort, version, nextNodeId, nodes, 0);
    }

    /**
     * Nulls become defaults, and List.copyOf gives an unmodifiable list that rejects null nodes.
     * Colour and cruise are not clamped here, only in create, withColour and withCruise.
     */
    public Pathway {
        name = name == null ? "" : name;
        kind = kind == null ? PathKind.ONE_WAY : kind;
        comfort = comfort == null ? Comfort.NORMAL : comfort;
        nodes = nodes == null ? List.of() : List.copyOf(nodes);
    }

    public boolean amphibious() {
        return (flags & AMPHIBIOUS) != 0;
    }

    public Pathway withAmphibious(boolean on) {
        return new Pathway(id, name, colour, kind, owner, shared, cruise, comfort,
                version + 1, nextNodeId, nodes, on ? flags | AMPHIBIOUS : flags & ~AMPHIBIOUS);
    }

    public static Pathway create(UUID id, String name, int colour, UUID owner) {
        // Colour wraps into 0..15, so -1 becomes 15 and 17 becomes 1; version and node ids both
        // start at 1.
        return new Pathway(id, name, Math.floorMod(colour, 16), PathKind.ONE_WAY,
                owner, false, DEFAULT_CRUISE, Comfort.NORMAL, 1, 1, List.of());
    }

    public boolean closed() {
        return kind == PathKind.LOOP && nodes.size() >= 3;
    }

    public int indexOf(int nodeId) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).id() == nodeId) return i;
        }
        return -1;
    }

    @Nullable
    public PathNode node(int nodeId) {
        int i = indexOf(nodeId);
        return i < 0 ? null : nodes.get(i);
    }

    public int numberOf(int nodeId) {
        int i = indexOf(nodeId);
        // This is a one-based position, or 0 if the id is missing, and it feeds default labels
        // such as "N3".
        return i < 0 ? 0 : i + 1;
    }

    public String label(int nodeId) {
        PathNode n = node(nodeId);
        if (n == null) return "?";
        return n.name().isEmpty() ? "N" + numberOf(nodeId) : n.name();
    }

    public int stopCount() {
        int c = 0;
        for (PathNode n : nodes) {
            if (n.isStop()) c++;
        }
        return c;
    }

    /**
     * All node edits funnel through here, raising version by one and keeping flags.
     */
    private Pathway withNodesBumped(List<PathNode> next, int nextId) {
        return new Pathway(id, name, colour, kind, owner, shared, cruise, comfort,
                version + 1, nextId, next, flags);
    }

    public Pathway append(double x, double y, double z, boolean atFront) {
        List<PathNode> next = new ArrayList<>(nodes);
        PathNode fresh = new PathNode(nextNodeId, x, y, z, "", 0.0, Corner.SMOOTH, null);
        if (atFront) next.add(0, fresh);
        else next.add(fresh);
        return withNodesBumped(next, nextNodeId + 1);
    }

    public Pathway appendAll(List<double[]> points) {
        List<PathNode> next = new ArrayList<>(nodes);
        int id = nextNodeId;
        for (double[] p : points) {
            next.add(new PathNode(id++, p[0], p[1], p[2], "", 0.0, Corner.SMOOTH, null));
        }
        return withNodesBumped(next, id);
    }

    /**
     * Copies every field of each node but assigns fresh ids, so nodes taken from another pathway
     * cannot clash.
     */
    public Pathway appendNodes(List<PathNode> added) {
        List<PathNode> next = new ArrayList<>(nodes);
        int id = nextNodeId;
        for (PathNode n : added) {
            next.add(new PathNode(id++, n.x(), n.y(), n.z(), n.name(), n.speedLimit(),
                    n.corner(), n.stop()));
        }
        return withNodesBumped(next, id);
    }

    public Pathway insertAfter(int afterIndex, double x, double y, double z) {
        // An invalid index returns this unchanged, without a version bump.
        if (afterIndex < 0 || afterIndex >= nodes.size()) return this;
        List<PathNode> next = new ArrayList<>(nodes);
        next.add(afterIndex + 1, new PathNode(nextNodeId, x, y, z, "", 0.0, Corner.SMOOTH, null));
        return withNodesBumped(next, nextNodeId + 1);
    }

    public Pathway move(int nodeId, double x, double y, double z) {
        return update(nodeId, n -> n.at(x, y, z));
    }

    public Pathway update(int nodeId, UnaryOperator<PathNode> change) {
        int i = indexOf(nodeId);
        if (i < 0) return this;
        List<PathNode> next = new ArrayList<>(nodes);
        // The changed node passes through sane() before it is stored.
        next.set(i, change.apply(next.get(i)).sane());
        return withNodesBumped(next, nextNodeId);
    }

    public Pathway delete(int nodeId) {
        int i = indexOf(nodeId);
        if (i < 0) return this;
        List<PathNode> next = new ArrayList<>(nodes);
        next.remove(i);
        Pathway removed = withNodesBumped(next, nextNodeId);
        // Dropping below three nodes turns a loop one-way without a second bump, so delete always
        // raises version by exactly one.
        return removed.kind == PathKind.LOOP && next.size() < 3
                ? removed.withKindKeepVersion(PathKind.ONE_WAY)
                : removed;
    }

    public Pathway withNodeList(List<PathNode> next, int nextId) {
        // nextId never moves backwards, which keeps future ids unique.
        return withNodesBumped(next, Math.max(nextId, nextNodeId));
    }

    public Pathway withKind(PathKind k) {
        return new Pathway(id, name, colour, k, owner, shared, cruise, comfort,
                version + 1, nextNodeId, nodes, flags);
    }

    private Pathway withKindKeepVersion(PathKind k) {
        return new Pathway(id, name, colour, k, owner, shared, cruise, comfort,
                version, nextNodeId, nodes, flags);
    }

    public Pathway withName(String n) {
        // Names longer than 32 characters keep their first 32.
        String clipped = n == null ? "" : (n.length() > MAX_NAME ? n.substring(0, MAX_NAME) : n);
        return new Pathway(id, clipped, colour, kind, owner, shared, cruise, comfort,
                version + 1, nextNodeId, nodes, flags);
    }

    public Pathway withColour(int c) {
        return new Pathway(id, name, Math.floorMod(c, 16), kind, owner, shared, cruise,
                comfort, version + 1, nextNodeId, nodes, flags);
    }

    public Pathway withShared(boolean s) {
        return new Pathway(id, name, colour, kind, owner, s, cruise, comfort,
                version + 1, nextNodeId, nodes, flags);
    }

    public Pathway withCruise(double speed) {
        double clamped = Double.isFinite(speed)
                ? Math.max(MIN_CRUISE, Math.min(40.0, speed)) : DEFAULT_CRUISE;
        return new Pathway(id, name, colour, kind, owner, shared, clamped, comfort,
                version + 1, nextNodeId, nodes, flags);
    }

    public Pathway withComfort(Comfort c) {
        return new Pathway(id, name, colour, kind, owner, shared, cruise, c,
                version + 1, nextNodeId, nodes, flags);
    }

    /**
     * For nodes [A, B] and points [p1, p2], this gives [p2, p1, A, B], with p1 next to A, and
     * version rises by three.
     */
    public Pathway prependOutward(List<double[]> points) {
        return reversed().appendAll(points).reversed();
    }

    /**
     * Node ids are unchanged; only the order flips.
     */
    public Pathway reversed() {
        ArrayList<PathNode> mirror = new ArrayList<>(nodes);
        Collections.reverse(mirror);
        return withNodesBumped(mirror, nextNodeId);
    }
}
