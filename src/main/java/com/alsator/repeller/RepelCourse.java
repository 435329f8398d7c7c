/*
 * Pure arithmetic behind the leave goal: signed depth in a dome or column, the exit and progress
 * thresholds, outward headings and points past the edge, push sizing, and a stall tracker. None of
 * it reads the world, so it works the same in any caller.
 */
package com.alsator.repeller;

/**
 * The geometry and thresholds that {@link LeaveVolumeGoal} uses, as plain arithmetic with no
 * world or entity involved.
 */
public final class RepelCourse
{
    /** How far outside the volume a mob has to get before it is left alone. */
    public static final double EXIT_MARGIN = 3.0;

    /** How far past the edge flyers and phantoms are steered. */
    public static final double STEER_BEYOND = 8.0;

    /** How far past the edge a phantom's circling is re-anchored. */
    public static final double ANCHOR_BEYOND = 20.0;

    /** Most momentum a push adds in one tick, blocks per tick. */
    public static final double PUSH_PER_TICK = 0.10;

    /** The outward speed a push tops a mob up to, blocks per tick. */
    public static final double PUSH_SPEED = 0.30;

    /** Depth decrease that counts as progress toward the outside. */
    public static final double PROGRESS_STEP = 0.5;

    /** Ticks without progress after which a mob counts as stalled. */
    public static final int STALL_TICKS = 40;

    /**
     * π·(3 − √5) ≈ 2.39996 radians, about 137.5°.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    private RepelCourse()
    {
    }

    /**
     * How deep a point is inside the volume: positive inside, negative outside. A dome
     * measures 3D distance from the center, a column only the horizontal distance.
     */
    public static double depth(RepellerShape shape, double centerX, double centerY, double centerZ,
                               double radius, double x, double y, double z)
    {
        double dx = x - centerX;
        double dz = z - centerZ;
        double distSq = dx * dx + dz * dz;
        // A column ignores height, so a mob directly above or below the center is still fully
        // inside.
        if (shape == RepellerShape.COLUMN) return radius - Math.sqrt(distSq);
        double dy = y - centerY;
        return radius - Math.sqrt(distSq + dy * dy);
    }

    /** Whether a mob at this depth is still within the exit margin. */
    public static boolean stillLeaving(double depth)
    {
        // With a margin of 3, a depth of -2 keeps the goal running, and a depth of -3.5 ends it.
        return depth > -EXIT_MARGIN;
    }

    /** A candidate point is worth taking if it is at least half a block less deep. */
    public static boolean worthTaking(double currentDepth, double candidateDepth)
    {
        // From a depth of 5, a candidate at 4.5 is taken, and one at 4.6 is not.
        return candidateDepth <= currentDepth - PROGRESS_STEP;
    }

    /**
     * The bearing used when a mob stands at the center and has no outward direction.
     * Golden-angle spacing by {@code entityId}: successive ids land about 137.5° apart, so
     * mobs at the center fan out instead of all heading one way.
     */
    public static double fallbackAngle(int entityId)
    {
        // floorMod keeps the index between 0 and 2^20 - 1 even for negative ids; the final % wraps
        // the product into 0..2π.
        return Math.floorMod(entityId, 1 << 20) * GOLDEN_ANGLE % (2 * Math.PI);
    }

    /** A unit heading. */
    public record Heading(double x, double z)
    {
    }

    /** A horizontal point. */
    public record Spot(double x, double z)
    {
    }

    /** Outward bearing from the center at {@code (originX, originZ)}; the fallback angle when
     *  the point lies within a micrometer of the center. */
    public static Heading outward(double originX, double originZ, double x, double z, double fallbackAngle)
    {
        double dx = x - originX;
        double dz = z - originZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Below a micrometer, dividing by length would give a meaningless or NaN heading.
        if (length < 1.0e-6) return new Heading(Math.cos(fallbackAngle), Math.sin(fallbackAngle));
        return new Heading(dx / length, dz / length);
    }

    /**
     * A horizontal point {@code extra} blocks past the edge of a circle of {@code radius}
     * around {@code (centerX, centerZ)}, on the outward bearing through {@code (x, z)}.
     */
    public static Spot beyond(double centerX, double centerZ, double radius, double x, double z,
                              double extra, double fallbackAngle)
    {
        Heading heading = outward(centerX, centerZ, x, z, fallbackAngle);
        double reach = radius + extra;
        // The point sits at radius + extra from the center. With radius 16 and STEER_BEYOND 8, it
        // is 24 blocks out.
        return new Spot(centerX + heading.x() * reach, centerZ + heading.z() * reach);
    }

    /**
     * Momentum to add along the outward bearing.
     *
     * @param toward the mob's current speed along the outward bearing, blocks per tick
     * @return what is missing to reach {@link #PUSH_SPEED}, capped at {@link #PUSH_PER_TICK},
     *         never negative
     */
    public static double pushStep(double toward)
    {
        // Speeds of 0, 0.25 and 0.4 give boosts of 0.10, 0.05 and 0 (the last one clamped from
        // -0.10).
        return Math.max(0.0, Math.min(PUSH_PER_TICK, PUSH_SPEED - toward));
    }

    /** Tracks progress toward the outside; stalled once no progress was seen for too long. */
    public static final class Watch
    {
        /**
         * Starts at infinity, so an observe before start counts as progress.
         */
        private double best = Double.POSITIVE_INFINITY;
        private long since;

        public void start(long now, double depth)
        {
            this.best = depth;
            this.since = now;
        }

        /** Records progress when the depth dropped by at least {@link #PROGRESS_STEP}. */
        public void observe(long now, double depth)
        {
            // Only a drop of at least PROGRESS_STEP below the best so far resets the clock, so
            // small jitter does not hide a stall.
            if (depth <= this.best - PROGRESS_STEP)
            {
                this.best = depth;
                this.since = now;
            }
        }

        /** More than {@link #STALL_TICKS} ticks since the last progress. */
        public boolean stalled(long now)
        {
            // With progress last seen at tick 100, tick 140 is not a stall yet, but tick 141 is.
            return now - this.since > STALL_TICKS;
        }
    }
}
