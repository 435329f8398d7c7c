/*
 * Keeps smoothed copies of the HUD readouts and moves them toward each new AerialHudPacket. update
 * is meant to be called once per frame with a nanosecond timestamp. Each reading moves a fraction
 * k of the way to its target, and heading takes the shortest way round the circle. Four glow
 * levels move the same way, each toward ACTIVE or STEADY depending on whether its instrument block
 * needs attention.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.AerialHudPacket;

/** Eases the readouts toward the latest packet so the dials and telegraphs glide instead of stepping. */
final class AviatorHudState {
    static final double STEADY = 0.62, ACTIVE = 1.0, SMOOTH_S = 0.18, ATTENTION_S = 0.25;
    /**
     * A NaN means there is no reading yet, so the first finite target is taken as it is. climb and
     * the others start at 0 and ease up from zero.
     */
    double heading = Double.NaN, altitude = Double.NaN, climb, order, engine, speed, roll, pitch, lift = Double.NaN;
    // Each block of instruments has its own glow: compass, altitude, engine telegraph,
    // and the attitude section. A block that needs attention brightens toward ACTIVE.
    double compassGlow = STEADY, altGlow = STEADY, telegraphGlow = STEADY, attitudeGlow = STEADY;
    private long lastNanos;

    void update(AerialHudPacket frame, long nowNanos) {
        // On the first call lastNanos is 0, so dt is 1 and every value snaps to its target. dt is
        // clamped to 0–1 s, so a long pause cannot overshoot and a clock that steps backward
        // cannot reverse the motion. For example, a 50 ms frame gives dt 0.05 and k = 0.05/0.18 ≈
        // 0.28.
        double dt = lastNanos == 0 ? 1 : Math.min(1, Math.max(0, (nowNanos - lastNanos) / 1_000_000_000.0));
        lastNanos = nowNanos;
        double k = Math.min(1, dt / SMOOTH_S);
        heading = angle(heading, frame.heading(), k);
        altitude = ease(altitude, frame.altitude(), k);
        climb = ease(climb, frame.climb(), k);
        // The telegraph order uses a shorter 0.08 s constant, so it follows faster: a 50 ms frame
        // gives k = 0.625.
        order = ease(order, frame.order(), Math.min(1, dt / 0.08));
        engine = ease(engine, frame.engine(), k);
        speed = ease(speed, frame.speed(), k);
        roll = ease(roll, frame.roll(), k);
        pitch = ease(pitch, frame.pitch(), k);
        lift = ease(lift, frame.lift(), k);
        double ka = Math.min(1, dt / ATTENTION_S);
        compassGlow += ((compassActive(frame) ? ACTIVE : STEADY) - compassGlow) * ka;
        altGlow += ((altActive(frame) ? ACTIVE : STEADY) - altGlow) * ka;
        // The telegraph glows while the ordered setting and the engine differ by more than 0.02.
        telegraphGlow += ((Math.abs(frame.order() - frame.engine()) > 0.02 ? ACTIVE : STEADY) - telegraphGlow) * ka;
        // Attitude needs attention once roll or pitch goes past 4 either way.
        attitudeGlow += (((Math.abs(frame.roll()) > 4 || Math.abs(frame.pitch()) > 4) ? ACTIVE : STEADY) - attitudeGlow) * ka;
    }

    /** Compass block is active with no held heading, off the held heading, or far from the target bearing. */
    static boolean compassActive(AerialHudPacket f) {
        if (Float.isNaN(f.heldHeading())) return true; // no heading held
        if (Math.abs(wrap(f.heading() - f.heldHeading())) > 3) return true; // off the held heading
        // A NaN target bearing means there is no target. Otherwise the compass also lights when
        // the heading is more than 10° off the bearing, measured the short way round.
        return !Float.isNaN(f.targetBearing()) && Math.abs(wrap(f.targetBearing() - f.heading())) > 10;
    }

    /** Altitude block is active while climbing/descending or while away from the held altitude. */
    static boolean altActive(AerialHudPacket f) {
        return Math.abs(f.climb()) > 0.3
                || (!Float.isNaN(f.heldAltitude()) && Math.abs(f.heldAltitude() - f.altitude()) > 1.5);
    }

    private static double ease(double current, double target, double k) {
        // A non-finite target is passed straight through, so a reading that goes NaN blanks at
        // once instead of easing.
        if (!Double.isFinite(target)) return target;
        return Double.isFinite(current) ? current + (target - current) * k : target;
    }

    private static double angle(double current, double target, double k) {
        if (!Double.isFinite(target)) return target;
        if (!Double.isFinite(current)) return target;
        // For example, current 350, target 10, k 0.5: wrap(-340) = 20, so 350 + 10 = 360, which
        // normalises to 0.
        return normalise(current + wrap(target - current) * k);
    }

    /**
     * Maps any angle difference into -180..180, keeping the sign of %. For example, 270 becomes
     * -90 and -270 becomes 90.
     */
    static double wrap(double degrees) {
        double out = degrees % 360.0;
        if (out > 180.0) out -= 360.0;
        else if (out < -180.0) out += 360.0;
        return out;
    }

    /**
     * Maps an angle into 0..360. For example, -30 becomes 330.
     */
    static double normalise(double degrees) {
        double out = degrees % 360.0;
        return out < 0 ? out + 360.0 : out;
    }
}
