/*
 * Keeps per-lamp headlight state that callers feed once per tick and read at frame rate. probeDue
 * paces ground probes, and measured and tick ease the height toward the last probe. travelled and
 * heading smooth the speed and turn rate, which bend turns into a lean. aimed, with downAt and
 * leftAt, interpolates aim offsets between ticks. Fields start as NaN to mark that nothing has
 * been fed yet, and each feeder seeds itself from its first input rather than easing from NaN.
 */
package com.alsator.vehiclelight;

/**
 * A headlight's state: its height above the ground from probes ({@link #measured}/{@link #height}),
 * eased by {@link #tick}; the craft's smoothed speed and yaw rate ({@link #travelled}/{@link #heading}),
 * giving the turn lean ({@link #bend}); and the aim offsets, lerped between ticks. Pure, like
 * {@link HailSequence}.
 */
public final class HeadlightState {

    // ---- The probe: how often the ground beneath is probed (ticks). ----
    public static final int PROBE_TICKS = 10;
    /** How far the probe looks down for a surface. */
    public static final double PROBE_DEPTH = 8.0;

    // ---- Easing. ----
    /** Eased height change per tick: about 12% of the remaining gap. */
    private static final double HEIGHT_EASE = 1.0 - Math.exp(-0.125);
    /** Eased yaw-rate change per tick. */
    private static final double RATE_EASE = 0.3;
    /** Velocity smoothing per tick — position deltas are jittery. */
    private static final double SPEED_EASE = 0.5;
    /** Largest lean, degrees. */
    public static final double MAX_BEND = 15.0;
    /** The aim leans into the turn at this fraction of the craft's turn rate. */
    public static final double LOOK_AHEAD = 0.6;
    /** Dead zone: turn rates below this (deg/s) read as straight. */
    public static final double TURN_DEADBAND = 3.0;

    /** Lower clamp of a measured height, blocks. */
    public static final double MIN_HEIGHT = 0.25;
    /** Upper clamp of a measured height, blocks. */
    public static final double MAX_HEIGHT = 6;
    /** Aim easing time, seconds. */
    public static final double EASE_SECONDS = 0.4;

    private double height = Double.NaN;
    private double target = Double.NaN;
    /**
     * Counts down to the next probe; starting at 0 makes the first probeDue call true, then every
     * tenth call after it.
     */
    private int probeIn;

    private double heading = Double.NaN;   // the craft's last yaw, radians
    private double yawRate;                // smoothed turn rate, rad/s

    private double lastX = Double.NaN;
    private double lastY;
    private double lastZ;
    private double speed;                  // smoothed craft speed, blocks/s

    /**
     * Long.MIN_VALUE means no cut is recorded until cut is called.
     */
    private long cutShow = Long.MIN_VALUE;

    /** The current and previous aim offsets, lerped at frame rate. */
    private double down = Double.NaN, left;
    private double prevDown = Double.NaN, prevLeft;

    /** The probe's debounce: true (and re-armed) when this tick owes a ground probe. */
    public boolean probeDue() {
        if (--probeIn > 0) return false;
        probeIn = PROBE_TICKS;
        return true;
    }

    /** Records a probe result: height above the surface, clamped; a non-finite result is ignored. */
    public void measured(double height) {
        if (!Double.isFinite(height)) return;
        target = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, height));
        // The first valid probe sets the height outright instead of easing from NaN.
        if (Double.isNaN(this.height)) this.height = this.target;
    }

    public double height() {
        return height;
    }

    /** Steps the eased height toward the last probe result. */
    public void tick() {
        if (Double.isNaN(target) || Double.isNaN(height)) return;
        // Exponential easing: a 1-block gap closes by about 0.118 blocks this tick, then 11.8% of
        // what remains on each later tick.
        height += (target - height) * HEIGHT_EASE;
    }

    /** Feeds the craft's position each tick: smooths the scalar speed. */
    public void travelled(double x, double y, double z) {
        if (!Double.isNaN(lastX)) {
            // Distance per tick times 20 ticks per second gives blocks/s; the first call only
            // records the position. Example: moving 0.5 blocks a tick reads 10 blocks/s, and from
            // rest the smoothed speed goes 5, then 7.5.
            double d = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ));
            double instant = d * 20.0;
            speed += (instant - speed) * SPEED_EASE;
        }
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    /** The craft's smoothed speed, blocks/s. */
    public double speed() {
        return speed;
    }

    /** Feeds the craft's yaw (radians) each tick and eases the turn rate; NaN resets it. */
    public void heading(double radians) {
        if (Double.isNaN(radians)) {
            heading = Double.NaN;
            yawRate = 0;
            return;
        }
        if (!Double.isNaN(heading)) {
            double diff = radians - heading;
            // Wraps the difference into -π..π, so crossing the seam from 3.1 to -3.1 reads as
            // about +0.083 rad rather than -6.2.
            diff = Math.atan2(Math.sin(diff), Math.cos(diff));
            double target = diff * 20.0;     // rad/s
            yawRate += (target - yawRate) * RATE_EASE;
        }
        heading = radians;
    }

    /**
     * The aim's lean, degrees: 0 below the deadband, otherwise {@link #LOOK_AHEAD} of the turn rate,
     * clamped to {@link #MAX_BEND}. Sign follows the craft's turn.
     */
    public double bend() {
        double turnRate = Math.toDegrees(yawRate);
        if (Math.abs(turnRate) < TURN_DEADBAND) return 0;
        // Example: a turn rate of 0.5 rad/s is about 28.6 deg/s; times 0.6 gives 17.2, which is
        // clamped to 15.
        return Math.max(-MAX_BEND, Math.min(MAX_BEND, turnRate * LOOK_AHEAD));
    }

    /** Marks this lamp as cut for {@code show}. */
    public void cut(long show) {
        cutShow = show;
    }

    /** True while this lamp is cut for {@code show}. */
    public boolean isCut(long show) {
        return cutShow == show;
    }

    /** Stores the new aim offsets, keeping the previous ones (or the new ones, the first time) to lerp from. */
    public void aimed(double down, double left) {
        prevDown = Double.isNaN(this.down) ? down : this.down;
        // Both tests read down, because down and left are always set together here.
        prevLeft = Double.isNaN(this.down) ? left : this.left;
        this.down = down;
        this.left = left;
    }

    /** The down offset between ticks. */
    public double downAt(float partial) {
        // Before the first aimed call both fields are NaN, so this returns NaN.
        return prevDown + (down - prevDown) * partial;
    }

    /** The left offset between ticks, same lerp as {@link #downAt}. */
    public double leftAt(float partial) {
        return prevLeft + (left - prevLeft) * partial;
    }
}
