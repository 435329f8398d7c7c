/*
 * Packs an aircraft's cockpit readings into small integers and back. of() scales raw doubles to
 * steps, clamps each to the width it has on the wire, and turns non-finite values into zero.
 * encode() lays those integers out as the 25-byte form, and decode() reads it back, clamping
 * levers and ordinals so a malformed buffer still gives a usable state. The accessors divide by
 * the same scales, so a value survives a round trip only to the resolution of its step.
 */
package com.alsator.vccmk4.air.core;

/**
 * The cockpit readings of an aircraft, quantised to integers so they fit a fixed-size wire form.
 */
public record AerialCockpitState(int flags, int mode, int leave,
                                 int orderQ, int engineQ, int turnQ, int climbQ, int trimQ,
                                 int altQ, int heldQ, int climbRateQ, int airQ,
                                 int headingQ, int heldHeadingQ, int pitchQ, int rollQ, int yawRateQ,
                                 int feelTurn) {

    /**
     * Bit flags for the flags field; each is a distinct power of two so they can be ORed together
     * and tested with has().
     */
    public static final int PILOTED = 1, ON_CRAFT = 2, CAUTION = 4, HELD_ALT = 8, LIVE = 16;

    /** The wire form: twenty-five bytes. */
    public static final int BYTES = 25;

    /** Marks an unset 16-bit heading. */
    public static final int NONE16 = 0xFFFF;

    /** Integer steps for full travel of the order/engine levers and the sticks. */
    private static final int ORDER = 120, STICK = 127;

    /**
     * Steps per unit: altitude and air speed in eighths, climb rate in sixteenths, angles in
     * quarter degrees. An altitude of 100.3 stores round(802.4) = 802 and reads back as 100.25.
     */
    private static final double ALT_STEPS = 8, CLIMB_STEPS = 16, AIR_STEPS = 8, DEG_STEPS = 4;

    /**
     * What decode() returns for a missing or short buffer: LIVE is clear, there is no held
     * heading, and feel-turn is 8, the same default of() uses for a non-finite value.
     */
    public static final AerialCockpitState IDLE =
            new AerialCockpitState(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, NONE16, 0, 0, 0, 8);

    public static AerialCockpitState of(boolean piloted, boolean onCraft, boolean caution,
                                        AerialPilot.Mode mode, LeaveMode leave,
                                        double orderAlong, double engine, double turn, double climb,
                                        double trim, double altitude, double held, double climbRate,
                                        double airSpeed, double heading, double heldHeading,
                                        double pitch, double roll, double yawRate, double holdTurnBlocks) {
        int flags = LIVE;
        if (piloted) flags |= PILOTED;
        if (onCraft) flags |= ON_CRAFT;
        if (caution) flags |= CAUTION;
        // A non-finite held altitude means none is held, so heldQ is stored as 0 and HELD_ALT
        // stays clear; held() then gives NaN rather than zero.
        if (Double.isFinite(held)) flags |= HELD_ALT;
        // The last argument is rounded and kept in 1..127 so it fits the seven bits decode() reads
        // back; 0.3 rounds to 0 and becomes 1.
        return new AerialCockpitState(flags, mode == null ? 0 : mode.ordinal(),
                leave == null ? 0 : leave.ordinal(),
                quantise(orderAlong, ORDER, ORDER), quantise(engine, ORDER, ORDER),
                quantise(turn, STICK, STICK), quantise(climb, STICK, STICK), quantise(trim, STICK, STICK),
                s16(altitude * ALT_STEPS), Double.isFinite(held) ? s16(held * ALT_STEPS) : 0,
                s8(climbRate * CLIMB_STEPS), s8(airSpeed * AIR_STEPS),
                compass(heading), Double.isFinite(heldHeading) ? compass(heldHeading) : NONE16,
                s8(pitch * DEG_STEPS), s8(roll * DEG_STEPS), s8(yawRate * DEG_STEPS),
                (int) Math.max(1, Math.min(127, Math.round(Double.isFinite(holdTurnBlocks) ? holdTurnBlocks : 8))));
    }

    /**
     * With ORDER = 120, an order of 0.5 gives 60, and 1.4 would give 168 but is clamped to 120.
     */
    private static int quantise(double v, int scale, int limit) {
        if (!Double.isFinite(v)) return 0;
        return (int) Math.max(-limit, Math.min(limit, Math.round(v * scale)));
    }

    /**
     * Callers multiply by their step count first, so a climb rate of 9 gives 144, which is clamped
     * to 127 and caps the readable climb at 7.9375.
     */
    private static int s8(double v) {
        if (!Double.isFinite(v)) return 0;
        return (int) Math.max(-127, Math.min(127, Math.round(v)));
    }

    private static int s16(double v) {
        // Clamped to the signed 16-bit range the wire form carries.
        if (!Double.isFinite(v)) return 0;
        // -32768 is never produced; at eight steps, altitude spans about ±4095.9.
        return (int) Math.max(-32767, Math.min(32767, Math.round(v)));
    }

    private static int compass(double degrees) {
        // Hundredths of a degree, folded into [0, 360).
        if (!Double.isFinite(degrees)) return 0;
        // Java's % keeps the dividend's sign, so -90 stays -90 here and the next line lifts it to
        // 270.
        double d = degrees % 360;
        if (d < 0) d += 360;
        // The last modulo handles rounding up to a full turn: 359.9999 gives 35999.99, which
        // rounds to 36000 and wraps to 0.
        return (int) Math.round(d * 100) % 36000;
    }

    public boolean has(int bit) { return (flags & bit) != 0; }

    public boolean live() { return has(LIVE); }

    public boolean piloted() { return has(PILOTED); }

    public boolean onCraft() { return has(ON_CRAFT); }

    public boolean caution() { return has(CAUTION); }

    public AerialPilot.Mode modeValue() { return AerialPilot.Mode.byOrdinal(mode); }

    /** An ordinal out of range falls back to ANCHOR. */
    public LeaveMode leaveValue() {
        LeaveMode[] values = LeaveMode.values();
        return leave >= 0 && leave < values.length ? values[leave] : LeaveMode.ANCHOR;
    }

    public double order() { return orderQ / (double) ORDER; }

    public double engine() { return engineQ / (double) ORDER; }

    public double turn() { return turnQ / (double) STICK; }

    public double climb() { return climbQ / (double) STICK; }

    public double trim() { return trimQ / (double) STICK; }

    public double altitude() { return altQ / ALT_STEPS; }

    /** The altitude being held, or NaN when none is. */
    public double held() { return has(HELD_ALT) ? heldQ / ALT_STEPS : Double.NaN; }

    public double climbRate() { return climbRateQ / CLIMB_STEPS; }

    public double air() { return airQ / AIR_STEPS; }

    /** Compass heading in degrees, [0, 360). */
    public double heading() { return headingQ / 100.0; }

    /** The heading being held, or NaN when none is. */
    public double heldHeading() { return heldHeadingQ == NONE16 ? Double.NaN : heldHeadingQ / 100.0; }

    public double pitch() { return pitchQ / DEG_STEPS; }

    public double roll() { return rollQ / DEG_STEPS; }

    public double yawRate() { return yawRateQ / DEG_STEPS; }

    /**
     * Layout: flags; mode in the low nibble and leave in the high one; five levers; altitude and
     * held altitude as big-endian 16-bit; climb rate and air speed; both headings as big-endian
     * 16-bit; pitch, roll, yaw rate; feel-turn; four zero bytes to reach BYTES.
     */
    public byte[] encode() {
        return new byte[]{
                (byte) flags, (byte) (mode | (leave << 4)),
                (byte) orderQ, (byte) engineQ, (byte) turnQ, (byte) climbQ, (byte) trimQ,
                (byte) (altQ >> 8), (byte) altQ, (byte) (heldQ >> 8), (byte) heldQ,
                (byte) climbRateQ, (byte) airQ,
                (byte) (headingQ >> 8), (byte) headingQ, (byte) (heldHeadingQ >> 8), (byte) heldHeadingQ,
                (byte) pitchQ, (byte) rollQ, (byte) yawRateQ,
                (byte) feelTurn, 0, 0, 0, 0};
    }

    /**
     * The 16-bit altitudes are rebuilt unsigned and then cast to short to restore their sign,
     * while the headings stay unsigned and are wrapped below 36000 unless they hold NONE16.
     */
    public static AerialCockpitState decode(byte[] data) {
        if (data == null || data.length < BYTES) return IDLE;
        // Each nibble is capped at its enum's last ordinal, so an out-of-range value maps to the
        // last constant instead of failing.
        int modes = data[1] & 0xFF;
        int heldHeading = ((data[15] & 0xFF) << 8) | (data[16] & 0xFF);
        int heading = ((data[13] & 0xFF) << 8) | (data[14] & 0xFF);
        return new AerialCockpitState(data[0] & 0xFF,
                Math.min(modes & 0xF, AerialPilot.Mode.values().length - 1),
                Math.min(modes >> 4, LeaveMode.values().length - 1),
                clamp(data[2], ORDER), clamp(data[3], ORDER),
                clamp(data[4], STICK), clamp(data[5], STICK), clamp(data[6], STICK),
                (short) (((data[7] & 0xFF) << 8) | (data[8] & 0xFF)),
                (short) (((data[9] & 0xFF) << 8) | (data[10] & 0xFF)),
                data[11], data[12],
                heading % 36000, heldHeading == NONE16 ? NONE16 : heldHeading % 36000,
                data[17], data[18], data[19], Math.max(1, data[20] & 0x7F));
    }

    /**
     * Affects only the order and engine levers, whose limit of 120 is below a byte's 127; for the
     * sticks it only turns -128 into -127.
     */
    private static int clamp(int v, int limit) { return Math.max(-limit, Math.min(limit, v)); }
}
