/*
 * Turns a cannon mount's angle error into an RPM command for the governor that drives that axis.
 * A drive law is the mount's own turn in degrees per tick per RPM at its interface (a mount turns
 * at an eighth of the shaft's angular speed, 0.3 / 8 = 0.0375, with a sign that depends on the
 * axis and the contraption's facing). Between governor and mount there may be any gearing, so each
 * Axis learns the governor-to-interface ratio and its sense from observed motion: observe takes
 * one tick's angle change against the governor's steady applied RPM and blends the measured
 * degrees per tick per governor RPM into a running estimate; ratio and sense are published once
 * a few samples agree. A commanded, turning axis whose angle does not move is jammed: the axis
 * reports a fault for a while. command is a proportional law in interface RPM (gain RPM per degree
 * of error, saturating at TOP degrees), converted through the learned ratio and sense and capped
 * at the governor's 256 RPM; an unlearned axis drives slowly on the bare law until it is known.
 */
package com.alsator.battle.core;

/**
 * Learned per-axis gearing and the RPM command law for cannon mount drives.
 */
public final class GunDrive {

    /** Mount degrees per tick per interface RPM. */
    public static final double LAW = 0.0375;
    /** Governor RPM limit, and the limit while an axis is still learning. */
    public static final int MAX_RPM = 256, LEARN_RPM = 16;
    /** Error in degrees at which the command saturates. */
    public static final double TOP = 40;
    /** Error in degrees under which the drive is stopped. */
    public static final double DEADBAND = 0.05;
    /** Samples before a ratio is published; weight of a new sample in the estimate. */
    public static final int SAMPLES = 3;
    public static final double BLEND = 0.3;
    /** Degrees per tick counted as not moving; stalled observations before a fault; fault hold in ticks. */
    public static final double STILL = 1e-3;
    public static final int STALL_TICKS = 40, FAULT_HOLD = 100;

    private GunDrive() {}

    /** One driven axis: the learned ratio and sense plus the running estimate and fault state. */
    public static final class Axis {
        private double ratio;
        private int sense;
        private final boolean yaw;
        /** Running estimate of degrees per tick per governor RPM (signed). */
        private double k;
        private int samples, stall, lastRpm;
        private long faultUntil = Long.MIN_VALUE;

        /** A ratio of 0 means unlearned; a yaw axis wraps its angles at 360. */
        public Axis(double ratio, int sense, boolean yaw) {
            this.ratio = ratio;
            this.sense = sense < 0 ? -1 : 1;
            this.yaw = yaw;
            // A saved calibration counts as settled, so new samples only refine it.
            if (ratio != 0.0) samples = SAMPLES;
        }

        public boolean known() { return ratio != 0.0; }
        public double ratio() { return ratio; }
        public int sense() { return sense; }

        /** Degrees per tick per governor RPM under the given law: law × sense × ratio. */
        public double gain(double law) { return law * sense * ratio; }

        /** True while a jam fault is held. */
        public boolean faulted(long now) { return now < faultUntil; }

        /** Forgets the drive state of the current engagement; the calibration and a held fault stay. */
        public void reset() { stall = 0; lastRpm = 0; }

        /** Throws the calibration away, and any fault with it. */
        public void relearn() {
            ratio = 0.0; sense = 1; k = 0.0; samples = 0;
            faultUntil = Long.MIN_VALUE;
            reset();
        }
    }

    /** The yaw drive law. */
    public static double yawLaw() { return LAW; }

    /** The pitch drive law for a contraption facing a positive direction or not, along X or not. */
    public static double pitchLaw(boolean positive, boolean xAxis) {
        return positive == xAxis ? LAW : -LAW;
    }

    /**
     * Feeds one tick of motion: delta is the angle change since the last tick, rpm the governor's
     * applied RPM, speed the mount interface's RPM. Only a steady command (same RPM as last time) of
     * at least 2 RPM teaches, and an axis at a stop or overstressed teaches nothing. An interface
     * turning at a visible rate (law × speed above 10 × STILL) whose angle stays put for
     * STALL_TICKS observations raises a fault.
     */
    public static void observe(Axis a, double law, double delta, int rpm, float speed, boolean atStop,
                               boolean strained, long now) {
        if (a.yaw) delta = FireSolution.wrap(delta, 0);
        boolean steady = rpm == a.lastRpm;
        a.lastRpm = rpm;
        if (!steady || Math.abs(rpm) < 2 || atStop || strained) { a.stall = 0; return; }
        if (Math.abs(delta) < STILL) {
            // Only an interface turning fast enough to show can be jammed; a still one is a
            // missing rotation instead.
            if (Math.abs(law * speed) > 10 * STILL && ++a.stall >= STALL_TICKS) {
                a.faultUntil = now + FAULT_HOLD;
                a.stall = 0;
            }
            return;
        }
        a.stall = 0;
        double k = delta / rpm;
        // A saved calibration seeds the estimate the first time its law is known.
        if (a.k == 0.0 && a.known()) a.k = a.gain(law);
        a.k = a.samples == 0 ? k : a.k + BLEND * (k - a.k);
        if (++a.samples >= SAMPLES) {
            a.ratio = Math.abs(a.k / law);
            a.sense = a.k / law < 0 ? -1 : 1;
        }
    }

    /**
     * The governor RPM that turns the axis from angle toward out: gain interface RPM per degree of
     * error (saturating at TOP degrees), divided by the learned gearing. Zero inside the deadband,
     * at a stop in the error's direction, or while faulted; otherwise at least 1 RPM. An unlearned
     * axis assumes direct drive and is held to LEARN_RPM. Example: error 10, gain 1.2, law 0.0375,
     * ratio 2 gives 6 RPM.
     */
    public static int command(Axis a, double law, double out, double angle, double gain,
                              boolean atTop, boolean atBottom, long now) {
        double err = a.yaw ? FireSolution.wrap(out, angle) : out - angle;
        if (Math.abs(err) < DEADBAND || err > 0 && atTop || err < 0 && atBottom || a.faulted(now)) return 0;
        double k = a.known() ? a.gain(law) : law;
        double rpm = gain * Math.max(-TOP, Math.min(TOP, err)) * Math.abs(law) / k;
        int cap = a.known() ? MAX_RPM : LEARN_RPM;
        int r = (int) Math.min(cap, Math.max(1, Math.round(Math.abs(rpm))));
        return rpm < 0 ? -r : r;
    }

    /** Degrees per tick the axis turns at its saturated command; 0 while unlearned. */
    public static double fullRate(Axis a, double law, double gain) {
        if (!a.known()) return 0;
        return Math.min(gain * TOP * Math.abs(law), MAX_RPM * Math.abs(a.gain(law)));
    }
}
