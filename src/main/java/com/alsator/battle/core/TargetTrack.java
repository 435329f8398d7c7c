/*
 * Tracks one target from timed position samples kept in a five-slot ring buffer. Velocity is
 * estimated from the oldest to the newest held sample. observe is the only writer: it accepts,
 * replaces or drops a sample, may restart the buffer, and then updates position and smoothed
 * velocity. Both unseen and observe start the silence clock that is used before any fix exists.
 * predict extrapolates linearly from the last accepted fix, and lostContact and expired measure
 * silence from that fix, or from the first touch when there is none.
 */
package com.alsator.battle.core;

/**
 * Position and velocity track of one target, fed with timestamped observations.
 *
 * <p>Observations older than the latest are ignored; one at the same tick replaces
 * the latest. A jump farther than {@link #MAX_STEP} blocks per tick, or a gap longer
 * than {@link #MAX_GAP} ticks, restarts the history. The velocity is the finite
 * difference over the held window, blended with the previous velocity by
 * {@link #SMOOTH}.
 *
 * <p>Not thread-safe.
 */
public final class TargetTrack {

    /** Ticks of history kept for the finite difference. */
    public static final int WINDOW = 4;
    /** Weight of the newest finite difference in the velocity blend. */
    public static final double SMOOTH = 0.65;
    /** Farthest a target is believed to move, blocks per tick. */
    public static final double MAX_STEP = 8.0;
    /** Longest gap, in ticks, bridged without restarting the history. */
    public static final int MAX_GAP = 10;
    /** Ticks of silence after which the track expires. */
    public static final int LOST_CLEAR = 1200;

    /**
     * Pruning keeps held ticks at or above the new tick minus TRUST, and ticks strictly increase,
     * so at most four older samples plus the new one are held.
     */
    private static final int CAPACITY = WINDOW + 1;
    private static final int TRUST = 4;
    private static final int LOST = 10;

    private final long[] ticks = new long[CAPACITY];
    private final double[] xs = new double[CAPACITY];
    private final double[] ys = new double[CAPACITY];
    private final double[] zs = new double[CAPACITY];
    /**
     * Index of the oldest held sample; count samples follow it modulo CAPACITY.
     */
    private int tail;
    private int count;
    private boolean fix;
    private long lastSeen = Long.MIN_VALUE;
    private double px, py, pz;
    private double vx, vy, vz;
    /**
     * moving is set once a velocity exists; reseed makes the next velocity replace the old one
     * outright instead of blending, after the buffer restarts.
     */
    private boolean moving, reseed;
    /** Whether {@link #since} holds the first tick this track was touched. */
    private boolean clock;
    private long since;

    /**
     * Observe a coordinate at tick {@code lastSeen}. An older tick than the latest is
     * ignored; the same tick replaces the latest coordinate.
     */
    public void observe(long lastSeen, double px, double py, double pz) {
        startClock(lastSeen);
        if (fix) {
            if (lastSeen < this.lastSeen) return;
            if (lastSeen == this.lastSeen) {
                // Same tick: the newest sample is overwritten in place and the velocity is left
                // untouched.
                int head = (tail + count - 1) % CAPACITY;
                xs[head] = px;
                ys[head] = py;
                zs[head] = pz;
                this.px = px;
                this.py = py;
                this.pz = pz;
                return;
            }
            long gap = lastSeen - this.lastSeen;
            double ex = px - this.px, ey = py - this.py, ez = pz - this.pz;
            double bubble = MAX_STEP * gap;
            // With a gap of 2 ticks the bubble is 16 blocks, so a 20-block move restarts the
            // history, as does any gap over 10 ticks whatever the distance.
            if (gap > MAX_GAP || ex * ex + ey * ey + ez * ez > bubble * bubble) {
                // The emptied history keeps the old velocity until the next sample arrives, so
                // predict meanwhile extrapolates the new position along it.
                count = 0;
                reseed = moving;
            } else while (count > 1 && ticks[tail] < lastSeen - TRUST) {
                tail = (tail + 1) % CAPACITY;
                count--;
            }
        }

        int head = (tail + count) % CAPACITY;
        ticks[head] = lastSeen;
        xs[head] = px;
        ys[head] = py;
        zs[head] = pz;
        count++;
        fix = true;
        this.lastSeen = lastSeen;
        this.px = px;
        this.py = py;
        this.pz = pz;

        // Finite difference from the oldest held sample, blended with the previous
        // velocity unless the history was just restarted.
        if (count >= 2) {
            // dt is positive because buffered ticks strictly increase.
            double dt = lastSeen - ticks[tail];
            double mx = (px - xs[tail]) / dt;
            double my = (py - ys[tail]) / dt;
            double mz = (pz - zs[tail]) / dt;
            // Blend example: a previous vx of 1.0 and a new difference of 2.0 give 0.65 * 2.0 +
            // 0.35 * 1.0 = 1.65.
            if (moving && !reseed) {
                vx = SMOOTH * mx + (1.0 - SMOOTH) * vx;
                vy = SMOOTH * my + (1.0 - SMOOTH) * vy;
                vz = SMOOTH * mz + (1.0 - SMOOTH) * vz;
            } else {
                vx = mx;
                vy = my;
                vz = mz;
            }
            moving = true;
            reseed = false;
        }
    }

    /** Record a tick in which the target was not observed. */
    public void unseen(long tick) {
        startClock(tick);
    }

    /** Has this track ever received a coordinate? */
    public boolean hasFix() {
        return fix;
    }

    /** Has this track got a velocity estimate? */
    public boolean hasVelocity() {
        return moving;
    }

    /** The last accepted coordinate. */
    public double[] position() {
        return new double[] {px, py, pz};
    }

    /** Filtered, finite-difference velocity, in blocks per tick. */
    public double[] velocity() {
        return new double[] {vx, vy, vz};
    }

    /**
     * Position {@code lead} ticks past {@code now}, extrapolated from the last fix
     * along the velocity.
     */
    public double[] predict(long now, double lead) {
        // Without a fix the stored position is returned, which is zeros until the first
        // observation.
        if (!fix) return position();
        // Lead counts from the last fix: seen at 100, now 103 and lead 5 give t = 8.
        double t = now - lastSeen + lead;
        return new double[] {px + vx * t, py + vy * t, pz + vz * t};
    }

    /** When the track was last observed, or {@link Long#MIN_VALUE} if never. */
    public long lastSeen() {
        return lastSeen;
    }

    /** The target has not been seen for too long to trust the fix, but is not yet gone. */
    public boolean lostContact(long now) {
        if (fix) return now - lastSeen > LOST;
        // Without a fix, the clock started by unseen or observe stands in for the last sighting; a
        // track never touched is neither lost nor expired.
        return clock && now - since > LOST;
    }

    /** Silence of at least {@link #LOST_CLEAR} ticks. */
    public boolean expired(long now) {
        if (fix) return now - lastSeen >= LOST_CLEAR;
        return clock && now - since >= LOST_CLEAR;
    }

    /** Forget everything. */
    public void reset() {
        tail = 0;
        count = 0;
        fix = false;
        lastSeen = Long.MIN_VALUE;
        px = 0.0;
        py = 0.0;
        pz = 0.0;
        vx = 0.0;
        vy = 0.0;
        vz = 0.0;
        moving = false;
        reseed = false;
        clock = false;
        since = 0L;
    }

    private void startClock(long since) {
        // Only the first touch since construction or reset sets since.
        if (!clock) {
            clock = true;
            this.since = since;
        }
    }
}
