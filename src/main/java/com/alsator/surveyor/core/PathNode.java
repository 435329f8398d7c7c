/*
 * Holds one pathway node's position, name, speed cap, corner shape and optional stop as an
 * immutable record; the at and with methods return altered copies, and sane returns a copy with
 * every field clamped into range.
 */
package com.alsator.surveyor.core;

import javax.annotation.Nullable;

/**
 * One authored node on a {@link Pathway}.
 *
 * <p>{@link Corner} says how the path is shaped through this node.
 */
public record PathNode(int id, double x, double y, double z,
                       String name,
                       /** Speed cap for this segment. {@code 0} = no explicit cap. */
                       double speedLimit,
                       Corner corner,
                       /** Present when this node is a stop; null when it is a waypoint. */
                       @Nullable Stop stop) {

    /** Upper bound {@link #sane} clamps the speed limit to. */
    public static final double MAX_SPEED = 40.0;
    /**
     * Longest name, in characters, that sane keeps.
     */
    public static final int MAX_NAME = 32;

    /** Lenient on null: a missing name becomes empty and a missing corner SMOOTH. */
    public PathNode(int id, double x, double y, double z, String name, double speedLimit,
                    Corner corner, @Nullable Stop stop) {
        // Every copy made by at and the with methods passes through here too, so withName(null)
        // yields an empty name.
        name = name == null ? "" : name;
        corner = corner == null ? Corner.SMOOTH : corner;
        this.id = id; this.x = x; this.y = y; this.z = z;
        this.name = name; this.speedLimit = speedLimit; this.corner = corner; this.stop = stop;
    }

    public boolean isStop() { return stop != null; }

    /** Clamps coordinates, speed limit and name length to sane values. */
    public PathNode sane() {
        // A NaN or infinite limit becomes 0, meaning no cap; otherwise it is clamped, so -5 gives
        // 0 and 55 gives 40.
        double v = Double.isFinite(speedLimit) ? Math.max(0, Math.min(MAX_SPEED, speedLimit)) : 0;
        String n = name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
        return new PathNode(id, finite(x), finite(y), finite(z), n, v, corner,
                stop == null ? null : stop.sane());
    }

    /**
     * These copies apply no clamping beyond the null defaults of the constructor.
     */
    public PathNode at(double nx, double ny, double nz) {
        return new PathNode(id, nx, ny, nz, name, speedLimit, corner, stop);
    }

    public PathNode withName(String n) {
        return new PathNode(id, x, y, z, n, speedLimit, corner, stop);
    }

    public PathNode withSpeedLimit(double v) {
        return new PathNode(id, x, y, z, name, v, corner, stop);
    }

    public PathNode withCorner(Corner c) {
        return new PathNode(id, x, y, z, name, speedLimit, c, stop);
    }

    public PathNode withStop(@Nullable Stop s) {
        return new PathNode(id, x, y, z, name, speedLimit, corner, s);
    }

    /** Squared distance to a point. */
    public double distanceSq(double px, double py, double pz) {
        // Skips the square root; e.g. offsets of 3 and 4 on two axes give 25.
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static double finite(double v) {
        // Non-finite values become 0 and finite ones are held within ±3.0e7.
        return Double.isFinite(v) ? Math.max(-3.0e7, Math.min(3.0e7, v)) : 0;
    }
}
