/*
 * Holds one console snapshot as quantized integers and converts it to and from a 7-byte wire
 * image. The of factory builds a state from live values, quantizing sticks to ±127 and speed to
 * eighths of a km/h. The decode method rebuilds a state from bytes and clamps to the same ranges.
 * The accessors turn the integers back into doubles and flag tests for the motion code, and with
 * toggles single flags, since of never sets SEATED or GREETING.
 */
package com.alsator.vccmk4.core;

/**
 * A snapshot of the console's state as sent over the wire.
 *
 * <p>Wire image ({@link #BYTES} bytes):
 * {@code [0..1] flags (low byte first)  [2] throttle  [3] steer  [4] brake  [5..6] speed (high byte first)}.
 * Throttle, steer and brake are scaled by 127; speed is km/h × 8.
 */
public record BtaG1State(int flags, int throttleQ, int steerQ, int brakeQ, int speedQ) {
    /**
     * Each flag is its own bit; the highest, SEATED, is bit 10, so all of them fit in the two flag
     * bytes.
     */
    public static final int DRIVING = 1;
    public static final int ROUTE = 2;
    public static final int BRAKING = 4;
    public static final int HOLDING = 8;
    public static final int PARKED = 16;
    public static final int BOOSTING = 32;
    public static final int REVERSING = 64;
    public static final int SIGNAL_LEFT = 128;
    public static final int SIGNAL_RIGHT = 256;
    public static final int GREETING = 512;
    public static final int SEATED = 1024;

    /**
     * Converts blocks per second to km/h: 10 blocks per second is 36 km/h.
     */
    public static final double KMH_PER_BPS = 3.6;
    /** Below this many blocks per second the speed reads as rest. */
    public static final double REST_BPS = 0.05;
    private static final double SPEED_STEPS_PER_KMH = 8; // Q3
    private static final int STICK = 127; // Q7
    public static final int BYTES = 7;

    /** The idle state: no flags set, everything at zero. */
    public static final BtaG1State IDLE = new BtaG1State(0, 0, 0, 0, 0);

    /**
     * Packs a live snapshot. A negative {@code signal} indicates left, a positive one
     * right; {@code speedBps} is in blocks per second.
     */
    public static BtaG1State of(boolean driving, boolean route, boolean braking, boolean holding,
                                boolean parked, boolean boosting, boolean reversing, int signal,
                                double throttle, double steer, double brake, double speedBps) {
        int flags = 0;
        if (driving) flags |= DRIVING;
        if (route) flags |= ROUTE;
        if (braking) flags |= BRAKING;
        if (holding) flags |= HOLDING;
        if (parked) flags |= PARKED;
        if (boosting) flags |= BOOSTING;
        if (reversing) flags |= REVERSING;
        if (signal < 0) flags |= SIGNAL_LEFT;
        if (signal > 0) flags |= SIGNAL_RIGHT;
        // Tiny or non-finite speeds become exactly 0, so the needle shows no creep at rest.
        double bps = Math.abs(speedBps) < REST_BPS || !Double.isFinite(speedBps) ? 0 : speedBps;
        // For example, 10 blocks per second gives 10 × 3.6 × 8 = 288; the clamp below keeps the
        // result within a signed 16-bit value, about ±4096 km/h.
        long sq = Math.round(bps * KMH_PER_BPS * SPEED_STEPS_PER_KMH);
        return new BtaG1State(flags,
                stick(throttle, -STICK), stick(steer, -STICK), stick(brake, 0),
                (int) Math.max(-32768, Math.min(32767, sq)));
    }

    private static int stick(double v, int min) {
        // NaN and infinities become 0 rather than a clamped extreme.
        if (!Double.isFinite(v)) return 0;
        // Rounds, then clamps: 0.5 gives round(63.5) = 64, and brake passes min 0, so a negative
        // brake gives 0.
        return (int) Math.max(min, Math.min(STICK, Math.round(v * STICK)));
    }

    public boolean has(int bit) {
        return (flags & bit) != 0;
    }

    public BtaG1State with(int bit, boolean on) {
        return new BtaG1State(on ? flags | bit : flags & ~bit, throttleQ, steerQ, brakeQ, speedQ);
    }

    public boolean driving() {return has(DRIVING);}
    public boolean seated() {return has(SEATED);}
    public boolean greeting() {return has(GREETING);}
    public boolean route() {return has(ROUTE);}
    public boolean braking() {return has(BRAKING);}
    public boolean holding() {return has(HOLDING);}
    public boolean parked() {return has(PARKED);}
    public boolean boosting() {return has(BOOSTING);}
    public boolean reversing() {return has(REVERSING);}

    /** -1 for a left signal, 1 for a right one, 0 for none; left wins if both are set. */
    public int indicate() {
        return has(SIGNAL_LEFT) ? -1 : has(SIGNAL_RIGHT) ? 1 : 0;
    }

    public double throttle() {return throttleQ / (double) STICK;}
    public double steer() {return steerQ / (double) STICK;}
    public double brake() {return brakeQ / (double) STICK;}
    /**
     * Speed resolves to 0.125 km/h; for example, 288 gives 36.
     */
    public double speedKmh() {return speedQ / SPEED_STEPS_PER_KMH;}

    /** Packs the state into its wire image. */
    public byte[] encode() {
        // Each stick value fits one signed byte because its range is -127..127; speed is written
        // high byte first.
        return new byte[] {
                (byte) flags, (byte) (flags >> 8),
                (byte) throttleQ, (byte) steerQ, (byte) brakeQ,
                (byte) (speedQ >> 8), (byte) speedQ,
        };
    }

    /** Decodes the wire image; short or missing input gives {@link #IDLE}, and stick values are clamped to range. */
    public static BtaG1State decode(byte[] b) {
        if (b == null || b.length < BYTES) return IDLE;
        // Masking with 0xff keeps the flag bytes unsigned while joining them.
        int f = (b[0] & 0xff) | ((b[1] & 0xff) << 8);
        // The short cast restores the sign, so reverse speeds survive the round trip.
        short sp = (short) (((b[5] & 0xff) << 8) | (b[6] & 0xff));
        return new BtaG1State(f,
                clampStick(b[2], -STICK), clampStick(b[3], -STICK), clampStick(b[4], 0), sp);
    }

    private static int clampStick(int q, int min) {
        return Math.max(min, Math.min(STICK, q));
    }
}
